/*
 * Activity where the user picks the text format (column break, column divider, line divider, lines
 * to skip, encoding and, in mode 1, a file extension) for turning text into card rows or back, and
 * sees the result as an HTML table in a WebView. Every settings button carries a command code as
 * its tag. onClick stores that code and opens a selection or input dialog, and onDismiss uses the
 * same code with the static Alerts results to update the matching field and call genPreview again.
 * Before each preview, genPreview copies the current settings into the static FileIo.sFormat,
 * which the FileIo import calls then read. OK writes all settings back onto the launching intent
 * as the result. When the activity is started with shared text, it only forwards that text to
 * _ItemListPage and closes once that page returns.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements both listener interfaces, so one instance handles every button click and every dialog
 * dismissal; mComCode is what links the two.
 */
public class _TextFormatPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener {
	
	/**
	 * Prefix for the log lines written through Tools.logLineNumber and Tools.logProg.
	 */
	private static String TAG = "_TextFormatPage";

	@SuppressWarnings("unused")
	private int mFileType;
	@SuppressWarnings("unused")
	private String mFileName;
	/**
	 * Holds an entry of Constants.COLUMN_BREAK_VALUES; the default is "///".
	 */
	private String mColumnBreak; 
	/**
	 * Holds an entry of Constants.COLUMN_DIVIDER_VALUES; the default is a tab.
	 */
	private String mColumnDivider;
	@SuppressWarnings("unused")
	private String mFilePath;
	/**
	 * Holds an entry of Constants.LINE_DIVIDER_VALUES; the default is a newline.
	 */
	private String mLineDivider;
	/**
	 * Encoding name chosen from Constants.ENCODINGS; it is only used when reading a preview file.
	 */
	private String mEncoding;
	@SuppressWarnings("unused")
	private String mFileExt;
	@SuppressWarnings("unused")
	private String mFileTypeExtension;
	@SuppressWarnings("unused")
	private int mTextFormatMode;
	
	/**
	 * When non-null, the page forwards this text and skips its own form; onStart also skips the
	 * preview.
	 */
	private String mSendText;
	private String mSendSubject;

	/**
	 * Request code for the forward to _ItemListPage; onActivityResult finishes this page when it
	 * comes back.
	 */
	final private int AR_SHARE_STACK 	= 0;
	
	/**
	 * Command codes stored as button tags; they choose which dialog onClick opens and which field
	 * onDismiss writes.
	 */
	final private int COM_FILE_EXT	 		= 0;
	final private int COM_COLUMN_DIVIDER 	= 1;
	final private int COM_LINE_DIVIDER	 	= 2; 
	final private int COM_ENCODING	 		= 3; 
	final private int COM_IGNORE_LINES	 	= 4; 
	final private int COM_COLUMN_BREAK	 	= 5; 
	/**
	 * Set in onClick just before a dialog opens and read in onDismiss, so it must not change while
	 * a dialog is showing.
	 */
	private int mComCode;
		
	private Button mFileExtButton;
	private Button mColumnBreakButton;
	private Button mColumnDividerButton;
	private Button mLineDividerButton;
	private Button mIgnoreLinesButton;
	private Button mEncodingButton;
	
	private TextView mFileExtLabel;
	private TextView mColumnBreakLabel;
	private TextView mColumnDividerLabel;
	private TextView mLineDividerLabel;
	private TextView mIgnoreLinesLabel;
	private TextView mEncodingLabel;

	private ViewGroup mFileExtGroup;
	private ViewGroup mColumnBreakGroup;
	private ViewGroup mColumnDividerGroup;
	private ViewGroup mLineDividerGroup;
	private ViewGroup mIgnoreLinesGroup;
	private ViewGroup mEncodingGroup;
	
	private WebView mPreviewView;
	private CheckBox mLastColumnIsStackNameCheck;
	private CheckBox mFirstColumnIsCardID;
	
	/**
	 * Number of leading lines left out of the preview; onDismiss raises negative input to 0 and
	 * genPreview clamps it to the available line count.
	 */
	private int mIgnoreLines = 0;
	/**
	 * Mirrors the hidden checkbox; genPreview sets both from the content of the first shown line.
	 */
	private boolean mLastFieldIsStackName = false;
	
	/**
	 * Preview source used when no file name is given.
	 */
	private String mPreviewText;
	private String mPreviewPath;
	/**
	 * A non-empty name makes genPreview read from mPreviewPath instead of mPreviewText and shows
	 * the encoding row.
	 */
	private String mPreviewFilename;

	private Activity mActivity;
	
	/**
	 * Always this activity; it is passed to the Alerts dialogs so their dismissal reaches
	 * onDismiss.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * Given to Tools.handleException when errors are reported.
	 */
	final Handler mHandler = new Handler();
	
    private CardTopNode mTopNode;
	private InputStream mFileInputStream = null;
	private boolean mFileDirect = false;

    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Tools.configOrientationChange(this);
        setContentView(R.layout.text_format_page);

        mActivity = this;
        mContext = this;
        mOnDismissListener = this;

		Intent intent = getIntent();
		mSendText = intent.getStringExtra(Intent.EXTRA_TEXT);
		mSendSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

		if(Settings.sColorDlgs) {
			findViewById(R.id.page).setBackgroundResource(Tools.sColorDialogBgId);
		}		
		
		Tools.revertOrderIfNeeded((LinearLayout)findViewById(R.id.bottom_group));
			
		// if text was shared with Memorion, hand it over to the item list page
		if(mSendText != null) {

			Tools.logLineNumber(TAG);
			
			Intent askSendStackIntent = new Intent(this, _ItemListPage.class);
			
			askSendStackIntent.putExtra(Intent.EXTRA_SUBJECT, mSendSubject);
			askSendStackIntent.putExtra(Intent.EXTRA_TEXT, mSendText);
	        askSendStackIntent.putExtra("shareStack", true);
	        
	        // The answer arrives in onActivityResult under AR_SHARE_STACK, which closes this page,
	        // so the format form is never built in this branch.
	        startActivityForResult(askSendStackIntent, AR_SHARE_STACK);

		} else { //else use standard config
			
			// Without the top node the page closes at once; the return keeps the view setup below
			// from running.
			if(_ItemListPage.sTopNode == null) { finish(); return; }
			
			mColumnBreak 	= Constants.FILETYPE_EXTENSIONS[2];
	
			// Settings passed in by the caller; if any one of the four is missing, all four are
			// replaced by defaults below.
			mColumnBreak = intent.getStringExtra("columnBreak");
			mColumnDivider = intent.getStringExtra("columnDivider");
			mLineDivider = intent.getStringExtra("lineDivider");
			mEncoding = intent.getStringExtra("encoding");
			mPreviewText = intent.getStringExtra("previewText");
			mPreviewPath = intent.getStringExtra("previewPath");
			mPreviewFilename = intent.getStringExtra("previewFilename");
			mTextFormatMode = intent.getIntExtra("textFormatMode", 0);
			
			TextView helpTextView = (TextView)findViewById(R.id.help_button);
			helpTextView.setText(R.string.text_format_page);
			
			// Set default values
			if(mColumnBreak == null || mColumnDivider == null || mLineDivider == null || mEncoding == null) {

				// In this branch mSendText is null, so the preview text is cleared and the file
				// name emptied; genPreview then shows its no-content message.
				mColumnBreak 	= "///";
				mColumnDivider = "\t";
				mLineDivider = "\n";
				mEncoding = "UTF-8";
				
				mPreviewText = mSendText;
				mPreviewFilename = "";
				mTextFormatMode = 0; 
			}
			
			((Button)findViewById(R.id.ok_button)).setOnClickListener(this);	
			((Button)findViewById(R.id.cancel_button)).setOnClickListener(this);
			
			// Restore
			if(savedInstanceState != null) {
				// Runs after the intent and default values, so settings saved on recreation
				// override them; the preview source fields are not saved and come from the intent
				// again.
				mFileExt = savedInstanceState.getString("fileExt");
				mColumnBreak = savedInstanceState.getString("columnBreak");
				mColumnDivider = savedInstanceState.getString("columnDivider");
				mLineDivider = savedInstanceState.getString("lineDivider");
				mEncoding = savedInstanceState.getString("encoding");
				mIgnoreLines = savedInstanceState.getInt("ignoreLines");
				mLastFieldIsStackName = savedInstanceState.getBoolean("lastFieldIsStackName");
			}

	    	// Every settings row is inflated from a stub that uses the same ids, R.id.label and
	    	// R.id.button, which is why onClick tells the rows apart by tag and not by id.
	    	mFileExtGroup = (ViewGroup)((ViewStub)findViewById(R.id.file_ext_stub)).inflate();
			mFileExtLabel = (TextView)mFileExtGroup.findViewById(R.id.label); 
			mFileExtLabel.setText(R.string.column_break_label);			
			mFileExtButton = (Button)mFileExtGroup.findViewById(R.id.button); 
			mFileExtButton.setOnClickListener(this);
			mFileExtButton.setText(mFileExt);
			mFileExtButton.setTag(Integer.valueOf(COM_FILE_EXT));
	    	
	    	mColumnBreakGroup = (ViewGroup)((ViewStub)findViewById(R.id.column_break_stub)).inflate();
			mColumnBreakLabel = (TextView)mColumnBreakGroup.findViewById(R.id.label); 
			mColumnBreakLabel.setText(R.string.column_break_label);			
			mColumnBreakButton = (Button)mColumnBreakGroup.findViewById(R.id.button); 
			mColumnBreakButton.setOnClickListener(this);
			// Looks up the stored value's index in the VALUES array and shows the ENTRIES label at
			// that index; Math.max turns a negative lookup result into the first entry.
			mColumnBreakButton.setText(Constants.COLUMN_BREAK_ENTRIES[Math.max(0, Tools.findInStrings(Constants.COLUMN_BREAK_VALUES, mColumnBreak))]);
			mColumnBreakButton.setTag(Integer.valueOf(COM_COLUMN_BREAK));
			mColumnBreakGroup.setVisibility(View.VISIBLE);
			
	    	mColumnDividerGroup = (ViewGroup)((ViewStub)findViewById(R.id.column_divider_stub)).inflate();
			mColumnDividerLabel = (TextView)mColumnDividerGroup.findViewById(R.id.label); 
			mColumnDividerLabel.setText(R.string.column_divider_label);			
			mColumnDividerButton = (Button)mColumnDividerGroup.findViewById(R.id.button); 
			mColumnDividerButton.setOnClickListener(this);
			mColumnDividerButton.setText(Constants.COLUMN_DIVIDER_ENTRIES[Math.max(0, Tools.findInStrings(Constants.COLUMN_DIVIDER_VALUES, mColumnDivider))]);
			mColumnDividerButton.setTag(Integer.valueOf(COM_COLUMN_DIVIDER));
			mColumnDividerGroup.setVisibility(View.VISIBLE);
			
	    	mLineDividerGroup = (ViewGroup)((ViewStub)findViewById(R.id.line_divider_stub)).inflate();
			mLineDividerLabel = (TextView)mLineDividerGroup.findViewById(R.id.label); 
			mLineDividerLabel.setText(R.string.line_divider_label);			
			mLineDividerButton = (Button)mLineDividerGroup.findViewById(R.id.button); 
			mLineDividerButton.setOnClickListener(this);
			mLineDividerButton.setText(Constants.LINE_DIVIDER_ENTRIES[Math.max(0, Tools.findInStrings(Constants.LINE_DIVIDER_VALUES, mLineDivider))]);
			mLineDividerButton.setTag(Integer.valueOf(COM_LINE_DIVIDER));
			mLineDividerGroup.setVisibility(View.VISIBLE);
			
	    	mIgnoreLinesGroup = (ViewGroup)((ViewStub)findViewById(R.id.ignore_lines_stub)).inflate();
			mIgnoreLinesLabel = (TextView)mIgnoreLinesGroup.findViewById(R.id.label); 
			mIgnoreLinesLabel.setText(R.string.ignore_lines_label);			
			mIgnoreLinesButton = (Button)mIgnoreLinesGroup.findViewById(R.id.button); 
			mIgnoreLinesButton.setOnClickListener(this);
			mIgnoreLinesButton.setText(String.valueOf(mIgnoreLines));
			mIgnoreLinesButton.setTag(Integer.valueOf(COM_IGNORE_LINES));
			mIgnoreLinesGroup.setVisibility(View.VISIBLE);
			
			mLastColumnIsStackNameCheck = (CheckBox)findViewById(R.id.last_field_is_stack_name); 
			// Stays hidden, but genPreview still sets its checked state, and that state feeds
			// mLastFieldIsStackName.
			mLastColumnIsStackNameCheck.setVisibility(View.GONE);
			
			mFirstColumnIsCardID = (CheckBox)findViewById(R.id.first_column_is_stack_id); 
			// The card ID option is offered only when the caller's "function" extra is
			// "exportToTextfile".
			if(getIntent().getStringExtra("function").equals("exportToTextfile")) { 
				mFirstColumnIsCardID.setVisibility(View.VISIBLE);
			} else {
				mFirstColumnIsCardID.setVisibility(View.GONE);
			}
			
	    	mEncodingGroup = (ViewGroup)((ViewStub)findViewById(R.id.encoding_stub)).inflate();
			mEncodingLabel = (TextView)mEncodingGroup.findViewById(R.id.label); 
			mEncodingLabel.setText(R.string.encoding_label);			
			mEncodingButton = (Button)mEncodingGroup.findViewById(R.id.button); 
			mEncodingButton.setOnClickListener(this);
			mEncodingButton.setText(mEncoding);
			mEncodingButton.setTag(Integer.valueOf(COM_ENCODING));
			
			// if there is a file to preview, display the encoding option
			if(mPreviewFilename != null && !mPreviewFilename.equals("")) {
				mEncodingGroup.setVisibility(View.VISIBLE);
			}			
			
			mPreviewView = (WebView)findViewById(R.id.preview_view);
			mPreviewView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			
			// Mode 1 keeps only the settings rows, including the file extension row, and hides the
			// ignore-lines row and the preview; genPreview also returns at once in this mode. Any
			// other mode hides the file extension row.
			if(mTextFormatMode == 1) {
				
				mIgnoreLinesGroup.setVisibility(View.GONE);
				mLastColumnIsStackNameCheck.setVisibility(View.GONE);
				
				((TextView)findViewById(R.id.preview_label)).setVisibility(View.GONE);
				mPreviewView.setVisibility(View.GONE);
			
			} else {
				
				mFileExtGroup.setVisibility(View.GONE);
			}

		}	
    }

    @Override
	public void onStart() {
    	// no preview while shared text is being handed over
		if(mSendText == null) {
			// Runs each time the page becomes visible, so the preview reflects settings restored
			// in onCreate.
			genPreview();
		}
		
		super.onStart();
    }
    
    @Override
    public void onPause() {
    	
    	super.onPause();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Only the settings are saved; the preview source and mode are taken from the intent again
		// on recreation.
		savedInstanceState.putString("fileExt", mFileExt);
		savedInstanceState.putString("columnBreak", mColumnBreak);
		savedInstanceState.putString("columnDivider", mColumnDivider);
		savedInstanceState.putString("lineDivider", mLineDivider);
		savedInstanceState.putString("encoding", mEncoding);
		savedInstanceState.putInt("ignoreLines", mIgnoreLines);
		savedInstanceState.putBoolean("lastFieldIsStackName", mLastFieldIsStackName);

		super.onSaveInstanceState(savedInstanceState);
   }
    
	/**
	 * Shared handler for the help, OK and cancel buttons, the checkbox and every settings row
	 * button, told apart first by view id.
	 */
	public void onClick(View v) {

		Intent intent = getIntent();
		int id = v.getId();
		
		switch(id) {

			case R.id.help_button:
				Alerts.showHelpText(this, R.string.text_format_page_help);
				break;
				
			case R.id.cancel_button:

				// Returns the launching intent without adding the current settings.
				setResult(RESULT_CANCELED, intent);
				finish();
				
				break;
				
			case R.id.ok_button:

				// save back the current values
				intent.putExtra("fileExt", mFileExt);
				// The settings are written onto the same intent that started this page and
				// returned with RESULT_OK.
				intent.putExtra("columnBreak", mColumnBreak);
				intent.putExtra("columnDivider", mColumnDivider);
				intent.putExtra("lineDivider", mLineDivider);
				intent.putExtra("encoding", mEncoding);
				intent.putExtra("ignoreLines", mIgnoreLines);
				intent.putExtra("lastFieldIsStackName", mLastFieldIsStackName);
				// Read from the checkbox at this moment rather than from a field.
				intent.putExtra("firstColumnIsCardId", mFirstColumnIsCardID.isChecked());
			
				setResult(RESULT_OK, intent);
				finish();
				
				break;
				
			case R.id.last_field_is_stack_name:
				
				mLastFieldIsStackName = mLastColumnIsStackNameCheck.isChecked();
	
				break;
				
			case R.id.button:

				// The tag set in onCreate tells which settings row was tapped, since all row
				// buttons share R.id.button.
				mComCode = ((Integer)(v.getTag())).intValue();

				switch(mComCode) {

					case COM_FILE_EXT:
						// The limit of -1 keeps empty entries between consecutive dashes.
						String entries[] = Constants.FILETYPE_EXTENSIONS[18].split("-", -1);
						int selectedIndex = Tools.findInStrings(entries, mFileExt);
						
						// The chosen entry comes back through Alerts.sTextResult in onDismiss,
						// with mComCode telling which setting it is for.
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, entries, selectedIndex);
						break;

					case COM_COLUMN_BREAK:
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Constants.COLUMN_BREAK_ENTRIES,
								Tools.findInStrings(Constants.COLUMN_BREAK_VALUES, mColumnBreak));
						break;
						
					case COM_COLUMN_DIVIDER:
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Constants.COLUMN_DIVIDER_ENTRIES,
								Tools.findInStrings(Constants.COLUMN_DIVIDER_VALUES, mColumnDivider));
						break;
				
					case COM_LINE_DIVIDER:
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Constants.LINE_DIVIDER_ENTRIES,
								Tools.findInStrings(Constants.LINE_DIVIDER_VALUES, mLineDivider));
						break;

					case COM_ENCODING:
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Constants.ENCODINGS,
								Tools.findInStrings(Constants.ENCODINGS, mEncoding));
						break;

					case COM_IGNORE_LINES:
						// Number-only input dialog that starts with the current count; the typed
						// text is parsed in onDismiss.
						Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.title_edit_ignore_lines, String.valueOf(mIgnoreLines), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL , true, 0, 0);
						break;
				
				}
				break;
		}
	}
	

	
	/**
	 * Applies a dialog result only when the dialog was closed with the positive button; any other
	 * button leaves every setting unchanged and skips the preview.
	 */
	public void onDismiss(DialogInterface dialog) {
		
		if(Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
			try {
				
				switch(mComCode) {
	
					case COM_FILE_EXT:
						mFileExt = Alerts.sTextResult;
						mFileExtButton.setText(Alerts.sTextResult);
						break;

					case COM_COLUMN_BREAK:
						// Maps the chosen display label back to its value by index. For example,
						// choosing the label at index 2 of COLUMN_BREAK_ENTRIES stores
						// COLUMN_BREAK_VALUES[2]; an unknown label falls back to index 0.
						mColumnBreak = Constants.COLUMN_BREAK_VALUES[Math.max(0, 
								Tools.findInStrings(Constants.COLUMN_BREAK_ENTRIES, Alerts.sTextResult))];
						mColumnBreakButton.setText(Alerts.sTextResult);
						break;
						
					case COM_COLUMN_DIVIDER:
						mColumnDivider = Constants.COLUMN_DIVIDER_VALUES[Math.max(0, 
								Tools.findInStrings(Constants.COLUMN_DIVIDER_ENTRIES, Alerts.sTextResult))];
						mColumnDividerButton.setText(Alerts.sTextResult);
						break;
					
					case COM_LINE_DIVIDER:
						mLineDivider = Constants.LINE_DIVIDER_VALUES[Math.max(0, 
								Tools.findInStrings(Constants.LINE_DIVIDER_ENTRIES, Alerts.sTextResult))];
						mLineDividerButton.setText(Alerts.sTextResult);
						break;
					
					case COM_ENCODING:
						// Encoding names are shown and stored as the same string, so no index
						// mapping is needed.
						mEncoding = Alerts.sTextResult;
						mEncodingButton.setText(Alerts.sTextResult);
						break;
	
					case COM_IGNORE_LINES:
						// parseInt throws on empty or non-numeric text; the catch below then keeps
						// the old count. A typed "-3" is stored as 0.
						mIgnoreLines = Integer.parseInt(Alerts.sTextResult);
						if(mIgnoreLines < 0) { mIgnoreLines = 0; }
						mIgnoreLinesButton.setText(String.valueOf(mIgnoreLines));
						break;
					
				}
			
			} catch(Exception ex) {
		    	// Reports the failure along with the text that caused it; the preview is still
		    	// regenerated afterwards.
		    	Tools.handleException(mContext, mHandler, ex, "sTextResult: " + Alerts.sTextResult, false); 
		    }
		
			genPreview();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Logs the request and result codes of every returning activity.
		Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
		
		switch(requestCode) {
		
			case AR_SHARE_STACK:
				// Finishes whatever the share result was, because this page only served to forward
				// the text.
				finish();
				break;

			case 207:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	
	/**
	 * Builds the HTML preview. It copies the settings into FileIo.sFormat, loads rows from the
	 * file or from mPreviewText, re-derives the stack-name flag from the first shown line, and
	 * renders the rows after the skipped ones as table cells.
	 */
	private void genPreview() {

		if(mTextFormatMode == 1) { return; }
		
		ArrayList<String>lines = new ArrayList<String>(0);
		
		// Cloning keeps DEFAULT_FORMAT itself unchanged; index 3 keeps its default value, and the
		// FileIo calls below read this static array, so it must be filled first.
		FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
		FileIo.sFormat[0] = mColumnBreak;
		FileIo.sFormat[1] = mColumnDivider;
		FileIo.sFormat[2] = mLineDivider;
		FileIo.sFormat[4] = String.valueOf(mIgnoreLines);
		// A non-empty string turns the card-ID flag on; an empty string leaves it off.
		FileIo.sFormat[5] = (mFirstColumnIsCardID.isChecked()) ? "true" : "";
		
		// if there is a file, preview its content
		if(mPreviewFilename != null && !mPreviewFilename.equals("")) {
	
			String newPreviewText = FileIo.previewCardsFromTextFile(mPreviewFilename, mPreviewPath, mEncoding, 1000);
			
			// A null result means the file could not be read; the line list then stays empty.
			if(newPreviewText == null) {
				Alerts.oneButton(mContext, "Error: file is empty or not accessible.");
			} else if(mLineDivider == null) {
				Alerts.oneButton(mContext, "Error: Line divider not properly set.");
			} else {

				// Only the first list of the returned nested list is shown.
				ArrayList<ArrayList<String>> node = FileIo.importCardsFromStringIntoList(mContext, newPreviewText, null);
				
				if(node.size() > 0) {
					lines = node.get(0);
				}
				
				if(lines.size() == 0) {
					lines.add("Nothing to preview, the file is empty.");
				} else {
							
					boolean modified = false;

					// After a line starting with "#fcicid", the leading number of each following
					// data line is shown as "ID". For example, "123\tdog\tHund" becomes
					// "ID\tdog\tHund". The first data line whose first field is not a number ends
					// this replacement.
					for(int i = 0; i < lines.size(); ++i) {
						
						String lineText = lines.get(i);
						
						if(lineText.startsWith("#")) {
							if(lineText.startsWith("#fcicid")) {
								modified = true;
							}
						} else {
							if(modified) {
								String [] fields = lineText.split("\t", -1);
								try {
									Long.parseLong(fields[0]);
									fields[0] = "ID";
									lines.remove(i);
									// Removing and then adding at the same index replaces the line
									// in place, so the loop index stays valid.
									lines.add(i, Tools.concatStrings(fields, "\t"));
								} catch(NumberFormatException nfe) {
									modified = false;
								}
							}
						}
					}
				}
			}
		} // Use Clipboard as Text source	
		else {
			try {
				if(mPreviewText == null) {
					Alerts.oneButton(mContext, "No content to preview available.\n\nIf you where sharing a text file" +
							" with Memorion, try to open it by just tapping it (instead of" +
							" sharing).\n\nIf this also does not work, please inform the" +
							" developer about it.");
				} else {
					// Splits the text with the settings just copied into FileIo.sFormat.
					ArrayList<ArrayList<String>> node = FileIo.importCardsFromStringIntoList(mContext, mPreviewText, null);
					
					if(node.size() > 0) {
						lines = node.get(0);
					}
					
					if(lines.size() == 0) {
						lines.add("Nothing to preview, the clipboard is empty.");
					}
				}
			} catch(Exception e) {
				Tools.logProg("mPreviewText: " + mPreviewText + ", mLineDivider: " + mLineDivider);
				Tools.logProg(getIntent().getStringExtra("function"));
				
				Tools.handleException(mContext, mHandler, e);
			}
		}
	
		// --- RUNS ALIKE FOR BOTH CASES ---
		StringBuilder html = new StringBuilder();
		
		html.append(
				"<head>\n" + 
				"<style>\n" + 
				"body {background-color:gray}\n" +
				"th {color:white}\n" + 
				"td {color:white}\n" + 
				"</style>\n" + 
				"</head>\n");
		
		html.append("\n<table align=\"left\">\n");
		
		if(lines != null) {
			
			// make sure ignore lines is within the count of lines
			mIgnoreLines = Math.max(Math.min(mIgnoreLines, lines.size() - 1), 0);
			
			try{
				
				String tempLine[] = (lines.size() > mIgnoreLines) ? lines.get(mIgnoreLines).split("\t") : new String[]{""};
				// Checks the last tab field of the first shown line against a word, a comma or
				// slash, "Level", digits and optional whitespace; "Spanish/Level3" matches,
				// "Spanish" does not.
				mLastColumnIsStackNameCheck.setChecked(tempLine[tempLine.length - 1].matches("\\w+?[,\\/]Level\\d+\\s?"));
			
			} catch(Exception ex) {
				
				mLastColumnIsStackNameCheck.setChecked(false);
				Tools.handleException(mContext, mHandler, ex);
			}
			
			mLastFieldIsStackName = mLastColumnIsStackNameCheck.isChecked();
	
			// Math.max(1, ...) makes the loop emit at least one row.
			for(int i = mIgnoreLines; i < Math.max(1, lines.size()); ++i) {
		
				html.append("<tr>\n");
			
				String [] fields = {""};
				
				try {
					fields = lines.get(i).split("\t", -1);
				} catch(Exception ex) {
					Tools.handleException(mContext, mHandler, ex);
				}
				
				// Shows at most 8 columns per row; each field is trimmed and HTML-escaped so
				// characters such as < and & show as text.
				for(int j = 0; j < Math.min(8, fields.length); ++j) {	
					html.append(String.format("<td>%s</td>\n", TextUtils.htmlEncode(fields[j].trim())));
				}
				
				html.append("</tr>\n");
			}
		} else {
			html.append(
					"<tr>\n" + 
					"<td>Nothing to preview.</td>\n" + 
					"</tr>\n");
		}
		html.append("</table>\n");	
		
		// Loads the HTML string directly as UTF-8 data.
		mPreviewView.loadDataWithBaseURL("fake://fake.de", 
				html.toString(),
				"text/html", 
				"UTF-8", 
				null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
