/*
 * Runs a translation page that sends the user's text to the Google Translate v2 web API and hands
 * the result back to the calling activity or to the clipboard. onCreate reads the caller's intent
 * (node path, direction, mode, languages, text) and wires every button to onClick. If text and a
 * target language are already present, it starts a translation at once. The Go branch of onClick
 * runs TranslateTask: onPreExecute builds the URL on the UI thread, doInBackground downloads and
 * parses the answer into mTranslation, and onPostExecute shows it. The language buttons open
 * selection dialogs whose choice onDismiss applies, with mComCode telling it which button was
 * asked.
 */
package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.text.StringEscapeUtils;

public class _TranslatePage extends MemoActivity 
                     implements  View.OnClickListener, 
                     			 View.OnLongClickListener, 
                     			 DialogInterface.OnDismissListener
{
	// Class _TranslatePage displays and controls the translation page.
	// It has Java-References to the source EditText, the language Buttons, 
	// the target EditText, and few other buttons.
	// 
	// Components:
	// ______________________
	// SourceButton, TargetButton, SwapButton, GoButton, ToLowerButton, CopyButton
	//
	
    private static String TAG = "_TranslatePage";
    private boolean mEnableContextHelp = false;
    private ProgressBar mProgress;
    private Button mSourceButton, mTargetButton, mGoButton, 
                   mSwapButton, mToLowerButton, mCopyButton,
                   mInsertButton, mAddCardButton, mEditCardButton;
    private EditText mSourceEdit, mTargetEdit;
    private CardTopNode mTopNode;
    private CardDatabase mDatabase;
    private CardNode mNode;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Created on the UI thread, so Tools.handleException can post error reports there even when
     * called from the background thread.
     */
    final Handler mHandler = new Handler();
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread;
     * AsyncTask makes sure the write happens before the read.
     */
    private String mTranslation = "";
    /**
     * Set just before a selection dialog opens, so onDismiss knows whether the choice belongs to
     * the source or the target button.
     */
    private int mComCode;            // Communications code to handle Alert-Dialog results
    /**
     * Flipped by the swap button and by dialog choices that swap the languages, and returned to
     * the caller with the card buttons.
     */
    private boolean mTranslate1To2 = true;  // =false: translate from 2nd to 1st, or swapped a second time, so = true
    /**
     * Caption meaning no language has been chosen yet; onClick refuses to translate while either
     * button shows it.
     */
    private String SELECT;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tools.configOrientationChange(this);
		setContentView(R.layout.translate_page);
		mContext = this;
		mOnDismissListener = this;
		// The database and top node come from static fields of _ItemListPage, so that page must
		// have set them first; a null top node closes this page at once.
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
	    Intent callerIntent = getIntent();
	    String nodeName = callerIntent.getStringExtra("node");
	    mTranslate1To2 = callerIntent.getBooleanExtra("translate1To2", true);
	    if ((mTopNode == null)||(nodeName == null))
	    {
	    	finish();
	    	return;
	    }
	    // The "node" extra is a slash-separated path, and the limit -1 keeps empty trailing parts,
	    // e.g. "a/b/" gives ["a", "b", ""].
	    mNode = mTopNode.getNode(nodeName.split("/", -1));
	    SELECT = this.getString(R.string.select_button);
		findViewById(R.id.page).setBackgroundColor(Tools.sColorDialogBg);
		findViewById(R.id.help_button).setBackgroundColor(Tools.sBarColorBg);

		String[] captionElements = mNode.getFullNameElements();
		String captionText = captionElements[0];
		for(int i= 1; i < captionElements.length; i++)
		{
			captionText = captionText +
					"\n                                      ".substring(0,(i-1)*3+1) + "\u2514 " + captionElements[i];
		}
       
        Tools.revertOrderIfNeeded((LinearLayout)findViewById(R.id.bottom_group));

		mSourceButton = (Button) findViewById(R.id.source_button);
		mSourceEdit = (EditText)findViewById(R.id.source_edit);
		Tools.setEditTextBg(mSourceEdit);
		mTargetButton = (Button) findViewById(R.id.target_button);
		mTargetEdit = (EditText)findViewById(R.id.target_edit);
		Tools.setEditTextBg(mTargetEdit);
		mGoButton = (Button) findViewById(R.id.go_button);
		mToLowerButton = (Button) findViewById(R.id.to_lower_button);
		mSwapButton = (Button) findViewById(R.id.swap_button);
		mProgress = (ProgressBar) findViewById(R.id.translate_progress);
		mCopyButton = (Button) findViewById(R.id.copy_button);
		mInsertButton = (Button) findViewById(R.id.insert_button);
		mAddCardButton = (Button) findViewById(R.id.add_card_button);
		mEditCardButton = (Button) findViewById(R.id.edit_card_button);

		mGoButton.setOnClickListener(this);
		mToLowerButton.setOnClickListener(this);
		mSwapButton.setOnClickListener(this);
		mCopyButton.setOnClickListener(this);
		mInsertButton.setOnClickListener(this);
		mAddCardButton.setOnClickListener(this);
		mEditCardButton.setOnClickListener(this);
		mSourceButton.setOnClickListener(this);
		mTargetButton.setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);

		// Mode 1 shows the add and edit card buttons and hides copy, mode 2 shows insert, and 0 or
		// any other value keeps the layout's defaults.
		int mode = callerIntent.getIntExtra("mode", 0);
		switch(mode)
		{
		case 0:
			break;
		case 1:			// Card add/edit functions allowed
			mAddCardButton.setVisibility(View.VISIBLE);
			mEditCardButton.setVisibility(View.VISIBLE);
			mCopyButton.setVisibility(View.GONE);
			break;
		case 2:			// Insertion request -> insert function allowed
			mInsertButton.setVisibility(View.VISIBLE);
			break;
		default:
		}
		if(savedInstanceState != null)
		{	// Set language buttons from previous instance
			// The keys must match those written in onSaveInstanceState.
			mTranslate1To2 = savedInstanceState.getBoolean("translate1To2");
			mSourceButton.setText(savedInstanceState.getString("sourceButton"));
			mTargetButton.setText(savedInstanceState.getString("targetButton"));
			// mSourceEdit and mTargetEdit is set by framework
		}
		else
		{	// Normal start -> get language buttons from caller
			mSourceButton.setText(callerIntent.getStringExtra("sourceLang"));
			mSourceEdit.setText(callerIntent.getStringExtra("source"));
			mTargetButton.setText(callerIntent.getStringExtra("targetLang"));
			// Try defaults if languages are not specified by caller
			if(mSourceButton.getText().toString().equals(""))
				mSourceButton.setText(Settings.sNativeLanguage);
			if(mTargetButton.getText().toString().equals(""))
				mTargetButton.setText(SELECT);
		}
		// Starts the translation the same way a Go click does, so the network and language checks
		// in onClick still apply.
		if((! mSourceEdit.getText().toString().equals(""))&&
			(! mTargetButton.getText().toString().equals(SELECT)))
				this.onClick(mGoButton);
	}   		

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
    @Override
    public void onSaveInstanceState(Bundle bundle) // Called before onStop() to save parameter
    {
    	// mSourceEdit and mTargetEdit saved by framework
    	bundle.putBoolean("translate1To2",  mTranslate1To2);
    	bundle.putString("sourceButton", mSourceButton.getText().toString());
    	bundle.putString("targetButton", mTargetButton.getText().toString());
    	super.onSaveInstanceState(bundle);
    }

	/**
	 * Runs one translation request: onPreExecute and onPostExecute on the UI thread,
	 * doInBackground on a pool thread.
	 */
	private class TranslateTask extends AsyncTask<Context, Integer, Long>
	{  
		/**
		 * Read from the views here because views belong to the UI thread; an empty value tells
		 * doInBackground that building the URL failed.
		 */
		String url;  // Extract the URL components in the Gui thread

		public void start(Context context) 
		{  
		  // The thread pool lets this task run alongside other AsyncTasks instead of waiting in
		  // the default serial queue.
		  executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		}

		@Override  
		protected void onPreExecute() 
		{  
			// Inputs stay disabled while the request runs, so text and languages can't change
			// under it; onPostExecute enables them again.
			mProgress.setVisibility(View.VISIBLE);
			mGoButton.setVisibility(View.GONE);
			mSourceButton.setEnabled(false);
			mSourceEdit.setEnabled(false);
			mTargetButton.setEnabled(false);
			mTargetEdit.setEnabled(false);
			mSwapButton.setEnabled(false);
			mToLowerButton.setEnabled(false);
			try
			{
				// The language code is the text between the parentheses, e.g. "German (de)" gives
				// "de". A caption without parentheses gives substring(0, -1), which throws and is
				// caught below. Only the source caption is trimmed.
				String sourceLanguage = mSourceButton.getText().toString().trim();
				sourceLanguage = sourceLanguage.substring( sourceLanguage.indexOf('(') + 1, 
						sourceLanguage.indexOf(')'));
				String targetLanguage = mTargetButton.getText().toString();
				targetLanguage = targetLanguage.substring( targetLanguage.indexOf('(') + 1, 
						targetLanguage.indexOf(')'));
		        // Only the query text is URL-encoded, using the platform's default charset; the
		        // language codes go in as they are.
		        url = 	"https://www.googleapis.com/language/translate/v2?key="
		        		+ Tools.generateSomething()
		                + "&source=" + sourceLanguage
		                + "&target=" + targetLanguage
		                + "&q=" + URLEncoder.encode(mSourceEdit.getText().toString());
			}
			catch (Exception e)
			{
				// Leaving the URL empty makes doInBackground skip the download and show an error
				// text instead.
				url = "";
				try
				{
					Tools.logProg("sourceLanguage: " + mSourceButton.getText().toString());
					Tools.logProg("targetLanguage: " + mTargetButton.getText().toString());
					Tools.logProg("sourceEdit: " + mSourceEdit.getText().toString());
				}
				catch (Exception ee)
				{
					Tools.logProg("one of three fails: ");
				}
				Tools.handleException(mContext, mHandler, e);
			}
		}
		
		@Override
		protected Long doInBackground(Context... params) 
		{
			try
			{	
				// Every branch below ends with some text in mTranslation, so onPostExecute always
				// has something to show.
				if(url.isEmpty())
				{
					mTranslation = "Languages or text produce an error";
				}
				else
				{	// Pattern of returned Translation etc to parse for the translation
					// \"data\": {
					// \"translations\": [
					// {            \"translatedText\": \"...\"  
					// }         ]      }
					// This identifier must be contained in the answer
			        mTranslation = FileIo.downloadStringFromUrl(url, 3, "nOt fOunD");
			        // The download returns this marker string when it fails, so it must match the
			        // third argument passed above.
			        if(mTranslation.equals("nOt fOunD"))
			        {
			        	mTranslation = "Translation not successful";
			        	// timeout or connection fail
			        }
			        else
			        {	// search like in a HTML document
				        // The answer is scanned as plain text rather than parsed as JSON, and only
				        // the first translatedText value is used.
				        String identifier = "translatedText\": \"";
				        int start = mTranslation.indexOf(identifier);
				        if(start >= 0)
				        {    // Translation is between quotes
				        	start = start + identifier.length();
					        int end = start;
					        // A backslash skips two characters, so an escaped quote does not end
					        // the value. For the value a\"b" the scan steps over \" and stops at
					        // the quote after b. A missing closing quote runs the scan to the end,
					        // and the answer is treated as unexpected.
					        while(end < mTranslation.length() && mTranslation.charAt(end) != '"')
					        	end += (mTranslation.charAt(end) == '\\') ? 2 : 1;
					        if(end >= mTranslation.length())
					        	end = -1;
					        if(end >= 0)
					        {
						        // The raw value still contains JSON escapes and HTML entities, so
						        // it is decoded before it is shown.
						        mTranslation = decodeTranslation(mTranslation.substring(start, end));
						        if(mTranslation.equals(""))
						        	mTranslation = "No translation found";
					        }
					        else
					        	mTranslation = "Unexpected Answer";
				        }
				        else
				        	mTranslation = "Unexpected Answer";
			        }
			        
				}
			}
			catch(IOException e)
			{
				// The error is reported through the handler and also written into the target
				// field, so the user sees it where the translation would go.
				Tools.handleException(mContext, mHandler, e);
				mTranslation = "Error during translation, try again.";
			}
			
			// The result value is not used; onPostExecute reads mTranslation instead.
			return null;
		}	
		
		// onPostExecute invoked on the UI thread after the background computation finishes.
		@Override protected void onPostExecute(Long ll)  
		{
			mProgress.setVisibility(View.GONE);
			mSourceButton.setEnabled(true);
			mSourceEdit.setEnabled(true);
			mTargetButton.setEnabled(true);
			mTargetEdit.setEnabled(true);
			mGoButton.setVisibility(View.VISIBLE);
			mToLowerButton.setEnabled(true);
			mSwapButton.setEnabled(true);
			// The whole result is selected, so typing replaces it at once.
			mTargetEdit.setText(mTranslation);
			mTargetEdit.setSelection(0, mTranslation.length());
			mTargetEdit.requestFocus();
			// The copy, insert, add and edit buttons are enabled only when the target language
			// caption is not empty.
			boolean enableButtons = ! mTargetButton.getText().toString().equals("");
			mCopyButton.setEnabled(enableButtons);
			mInsertButton.setEnabled(enableButtons);
			mAddCardButton.setEnabled(enableButtons);
			mEditCardButton.setEnabled(enableButtons);
		}
	}
	
	// Turns JSON escape sequences and the common HTML entities of the answer into plain text.
	private String decodeTranslation(String s)
	{
		// JSON escapes are removed first, then the entities. &amp; is replaced last, so "&amp;lt;"
		// becomes "&lt;" and not "<".
		return StringEscapeUtils.unescapeJson(s).replace("&#39;", "'").replace("&quot;", "\"")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private final int COM_SEL_SOURCE = 10;
	private final int COM_SEL_TARGET = 11;
	
	@Override
	public void onClick(View v) // Parameter kann Button sein
	{
	    Intent intent;
		switch (v.getId())
		{
		case R.id.go_button:
			// Without a network connection the user gets a dialog and no task starts.
			if(! FileIo.hasNetworkConnection(mContext))
			{
				Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
				return;
			}
			// Translation needs source text, two chosen languages, and two different languages;
			// otherwise only a toast is shown.
			if(mSourceEdit.getText().toString().equals("")||
			   (mSourceButton.getText().toString().equals(SELECT))||
			   (mTargetButton.getText().toString().equals(SELECT))||
			   (mTargetButton.getText().toString().equals(mSourceButton.getText().toString())))
			{
				Alerts.shortToast(mContext, R.string.warn_cannot_translate);
				return;
			}
			new TranslateTask().start(mContext);
			break;
		case R.id.to_lower_button:
			// Uses the device's default locale for lowercasing.
			mTargetEdit.setText(mTargetEdit.getText().toString().toLowerCase());
			break;
		case R.id.swap_button:
			// Swaps both the language captions and the two texts, so the last translation becomes
			// the new source.
			String buttonText = mSourceButton.getText().toString();
			mSourceButton.setText(mTargetButton.getText().toString());
			mTargetButton.setText(buttonText);
			buttonText = mSourceEdit.getText().toString();
			mSourceEdit.setText(mTargetEdit.getText().toString());
			mTargetEdit.setText(buttonText);
			mTranslate1To2 = ! mTranslate1To2;
			break;
		case R.id.source_button:
			// The preferred languages are stored as one ", "-separated string; the current
			// caption's index is passed to the dialog as the preselected entry.
			String[] languages = Settings.sPreferredLanguages.split(", ", -1);
			int source_index = Tools.findInStrings(languages,mSourceButton.getText().toString());
			mComCode = COM_SEL_SOURCE;
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, languages, source_index);
			break;
		case R.id.copy_button:
			intent = getIntent();
			// Returns an empty target to the caller, while the translation itself goes to the
			// clipboard.
			intent.putExtra("target", "");
			setResult(RESULT_OK, intent);
		    ClipboardManager clipboard = 
		    		(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mTargetEdit.getText().toString());
			finish();
			break;
		case R.id.add_card_button:
		case R.id.edit_card_button:
		case R.id.insert_button:
			intent = getIntent();
			// The add, edit and insert buttons return the trimmed texts and the direction;
			// editCard is true only for the edit button.
			intent.putExtra("source", mSourceEdit.getText().toString().trim());
			intent.putExtra("target", mTargetEdit.getText().toString().trim());
			intent.putExtra("translate1To2", mTranslate1To2);
			intent.putExtra("editCard", (v.getId() == R.id.edit_card_button) ? true : false );
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancel_button:
			// Returns the caller's own intent unchanged, flagged as cancelled.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		case R.id.target_button:
			languages = Settings.sPreferredLanguages.split(", ", -1);
			source_index = Tools.findInStrings(languages,mTargetButton.getText().toString());
			mComCode = COM_SEL_TARGET;
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, languages, source_index);
			break;
		case R.id.help_button:
			CharSequence message = Alerts.prepareHelpTextWithLink(mContext, R.string.translate_page_help);
			Alerts.oneButton(mContext, this, Alerts.sHelpCaption, message, Alerts.sConfigText, 
     						(Alerts.sLinkStart != null) ? true : false, // convert the label to a hyperlink
     						R.drawable.ic_button_translate, 
     						mContext.getString(R.string.ok_button), null, null); 
     		break;

		default:
			Alerts.oneButton(this, R.string.info_under_construction);
		}	
	}

	@Override
	public boolean onLongClick(View v) // Parameter kann Button sein
	{
		switch (v.getId())
		{
		default:
			Alerts.oneButton(this, R.string.info_under_construction);
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) 
	{
		// Returning false leaves the touch event to the view's normal handling.
		return false;  // false if we didn't consume the event, true if we did
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) 
	{
	    Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	    // Only this request code is passed on to the superclass; every result is logged.
	    switch (requestCode)
	    {
	    case 0xcf:
	      super.onActivityResult(requestCode, resultCode, extras);     
	      break;
	    }
	}

	@Override
    public void onDismiss(DialogInterface dialog) 
	{
		// The dialog's choice is read from Alerts' static result fields, which hold the values of
		// the dialog just dismissed.
		switch(mComCode)
		{
		case COM_SEL_SOURCE:
			if(Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
			{
				// Picking the current target as the new source swaps the two. For example, source
				// "English (en)" and target "German (de)": choosing German for the source moves
				// English to the target and flips the direction.
				if(mTargetButton.getText().toString().equals(Alerts.sTextResult))
				{	// New source is equal to last target, so swap
					mTargetButton.setText(mSourceButton.getText().toString());
					mTranslate1To2 = ! mTranslate1To2;
				}
				mSourceButton.setText(Alerts.sTextResult);
			}
			break;
		case COM_SEL_TARGET:
			if(Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
			{
				// Mirrors the source case: picking the current source as the new target swaps the
				// two and flips the direction.
				if(mSourceButton.getText().toString().equals(Alerts.sTextResult))
				{	// New target is equal to last source, so swap
					mSourceButton.setText(mTargetButton.getText().toString());
					mTranslate1To2 = ! mTranslate1To2;
				}
				mTargetButton.setText(Alerts.sTextResult);
			}
			break;
		case 134:
			Alerts.sShowMore = false;
			break;
		}
	}
}
