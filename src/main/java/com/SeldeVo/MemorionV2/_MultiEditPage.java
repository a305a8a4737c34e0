/*
 * Shows a batch-edit page that applies one chosen operation (swap, rotate, set, add, split, merge,
 * extract article, lower case, trim, tags, remove or convert HTML) to the cards under one node of
 * the shared card tree. The operation index mCommand picks the visible inputs in setOp and maps to
 * a command code mComCode = mCommand + 87. The execute button starts a RotationAwareTask: it
 * copies the input texts on the UI thread, runs the matching CardTopNode or CardNode call in the
 * background, and then shows the result count. The running task outlives a screen rotation through
 * detach, onRetainNonConfigurationInstance and reinitTask. Dialog results come back through the
 * shared onDismiss, which uses mDismissCode to tell which dialog closed.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One instance handles clicks, long clicks, touches and dialog dismissals for its own views and
 * dialogs, and branches on view id or mDismissCode.
 */
public class _MultiEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, 
		DialogInterface.OnDismissListener {
	private static String TAG = _MultiEditPage.class.getSimpleName();
	/**
	 * Request code for the article-list editor; onActivityResult matches it when that page
	 * returns.
	 */
	private final int AR_EDIT_AND_SELECT_TEXT = 0;
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	protected DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Command code 87..99, equal to mCommand + 87 once setOp has run; setOp, doInBackground and
	 * setProgressTextId all branch on it.
	 */
	private int mComCode;
	private int mProgressTextId;
    private RotationAwareTask mTask = null;
	
	private CardNode mNode;
	/**
	 * Tells onDismiss which dialog closed: 97 remove-HTML options, 98 convert-HTML options, 58
	 * result popup.
	 */
	private int mDismissCode;
	private String mNodeName;
	private String mNodeFullName;
	/**
	 * Written by doInBackground and read by onPostExecute, which runs after it, to build the
	 * result popup.
	 */
	private String mResultText;
	/**
	 * Newline-joined labels of the chosen remove-HTML options, built by setHtmlButton and passed
	 * to removeHtml.
	 */
	private String mHtmlTxt;
	private String mFilterText;	

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tools.configOrientationChange(this);
		setContentView(R.layout.multi_edit_page);
		mContext = this;
		mOnDismissListener = this;

		// Determine intent data
		final Intent intent = getIntent();
		// The value read here is replaced when setOp sets mComCode from mCommand further down.
		mComCode = intent.getIntExtra("op", 87);
		mNodeFullName = intent.getStringExtra("nodeFullName");
		mSelectionMode = intent.getIntExtra("selectionMode", 0);
		mLookExact = intent.getBooleanExtra("lookExact", true);
		mFilterText = intent.getStringExtra("filterText");
		// resolve the reference to the database here.
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
		if (mTopNode == null){
			finish();
			return;
		}
		// A limit of -1 keeps empty trailing parts, so "a/b/" gives three parts; an empty full
		// name leaves mNode null.
		if (!mNodeFullName.equals(""))
			mNode = mTopNode.getNode(mNodeFullName.split("/", -1));
		LinearLayout layout = (LinearLayout) findViewById(R.id.page);
		layout.setBackgroundColor(Tools.sPageColors[0]);
		TextView bar = (TextView) findViewById(R.id.help_button);
		bar.setBackgroundColor(Tools.sBarColorBg);

		// Fills Tools.sFieldShows with the field labels for this node; the field buttons and field
		// dialogs show these labels.
		Tools.initStrings(this, 4, mNode);
		mFieldShows = Tools.sFieldShows; 
		
		// Init indices:
		initIndices();
		
		//Read array of operator string values from strings.xml: 
		mOpNames = getResources().getStringArray(R.array.field_ops);

		// Restore info if onConfigChange/recreate
		if (savedInstanceState != null){
			// After a rotation or recreate, the saved command, field choices and remove-HTML flags
			// replace the defaults set above.
			mCommand = savedInstanceState.getInt("command", 0);
			mFieldIdx = savedInstanceState.getIntArray("fieldIdx");
			mRemoveHtmlSelected = savedInstanceState.getBooleanArray("htmlSelected");
		}
		
		// Keeps a restored index inside the operator list so setOp can index mOpNames.
		if (mCommand < 0 || mCommand >= mOpNames.length)
			mCommand = 0;
		
		// Init buttons
		initButtons();
		// initButtons() runs again after each execution, so the bar is reversed here, once.
		Tools.revertOrderIfNeeded((LinearLayout) findViewById(R.id.bottom_group));
		
		// Set op
		setOp();
		setHtmlButton();

		// Runs after the views exist, because a reattached task may show its progress dialog at
		// once.
		reinitTask();
	}

	public void onStart(){
		super.onStart();
	}

	public void onPause(){
		super.onPause();
	}

	public void onSaveInstanceState(Bundle outState){
		outState.putBooleanArray("htmlSelected", mRemoveHtmlSelected);
		outState.putIntArray("fieldIdx", mFieldIdx);	
		outState.putInt("command", mCommand);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching keeps the task from holding the old activity; reinitTask in the new instance
		// reattaches the returned task.
		if (mTask != null) mTask.detach();
		return mTask;
	}


	public void onClick(View v){
		int id = v.getId();
		switch (id){
		case R.id.execute_button:
			// Execute the active command
			Settings.changeLastEditTime(mNode, "NNNx MultiEdit");
			executeCommandInBackground();
			break;
		case R.id.cancel_button:
			// discard and finish
			finish();
			break;
		case R.id.help_button:
			Alerts.showHelpText(this, R.string.multi_edit_page_help);
			break;
		case R.id.html_button:
			// Each dialog gets a copy of the flags, so nothing changes until onDismiss copies
			// Alerts.sCheckedResults after OK.
			if (mComCode == 97){
				// remove HTML
				mDismissCode = 97;
				Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
						getResources().getStringArray(R.array.remove_html_options),
						mRemoveHtmlSelected.clone(),
						R.string.ok_button, R.string.cancel_button);
			}else{
				// convert HTML
				mDismissCode = 98;
				Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
						getResources().getStringArray(R.array.convert_html_entries),
						mConvertHtmlSelected.clone(),
						R.string.ok_button, R.string.cancel_button);
			}
			break;
		case R.id.op_button:
			// Generate dialog for operator selection
			genSelOpDialog(false);
			break;
		case R.id.field_1_button:
			// Generate dialog for 1st field
			genSelFieldDialog(0);
			break;
		case R.id.field_2_button:
			// Generate dialog for 2nd field
			genSelFieldDialog(1);
			break;
		case R.id.field_3_button:
			// Generate dialog for 3rd field
			genSelFieldDialog(2);
			break;
		case R.id.field_4_button:
			// Generate dialog for 4th field
			genSelFieldDialog(3);
			break;
		case R.id.field_5_button:
			// Edit list of articles; one selectable example list per language, separated by "!"
			String[] exampleStringArray = "el ;la ;los ;las ;un ;una !der ;die ;das ;ein ;eine !il ;lo ;la ;i ;gli ;le ;l';un ;uno ;una !o ;a ;os ;as ;um ;uma ;uns ;umas !le ;la ;les ;l' ;un ;une ;des !the ;to "
					.split("!", -1);
			Alerts.editAndSelectPage(this, AR_EDIT_AND_SELECT_TEXT, true, R.string.title_edit_articles, 
						getString(R.string.sum_edit_articles), Settings.sArticleList, 1, exampleStringArray, R.string.select_button, R.string.title_sel_articles,
						false, true, false);

		default:
			break;
		}

	}

	public boolean onLongClick(View v){
		switch (v.getId()){
		case R.id.op_button:
			genSelOpDialog(true);
			return true;
		}
		// Any view other than the op button, such as the help button, shows an info alert and
		// returns false, so the long click counts as not consumed.
		Alerts.oneButton(this, R.string.info_under_construction);
		return false;
	}

	@Override
	public boolean onTouch (View v, MotionEvent event){
		int button = Tools.onTouch(mContext, v, event);
		// Logs each recognised touch code except codes 16 to 19.
		if (button != -1 && (button < 16 || button > 19))
			Tools.logProg(TAG + ".onTouch: " + button, this, v);
		// Returning false lets the normal click and long-click handling go ahead.
		return false;
	}	

	private void genSelOpDialog(boolean fromLongClick){
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		// Reloads the names on each call so the list matches the current resources.
		mOpNames = getResources().getStringArray(R.array.field_ops);
		
		builder.setSingleChoiceItems(mOpNames, mCommand, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item >= 0){
					// 96 = add field to tags
					if (item + 87 == 96 && mNode.getnSelectedNodes() > 0)
						Alerts.oneButton(mContext, R.string.warn_add_to_tags_only_works_with_selected_cards);
					else{
						mCommand = item;
						setOp();
					}
					dialog.dismiss();
				}
			}            
		});
		// Set the dialog title
		builder.setTitle("Select function");
        	
		AlertDialog alert = builder.create();
		alert.show();
		Alerts.changeDialogBg(alert);
	}

	private void genSelFieldDialog(final int idx){
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		
		// Preselects the field chosen now for this button.
		builder.setSingleChoiceItems(mFieldShows, mFieldIdx[idx], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item >= 0){
					// Only the index and the label change here; doInBackground reads mFieldIdx
					// when it runs.
					mFieldIdx[idx] = item;
					mFieldButtons[idx].setText(mFieldShows[item]);
					dialog.dismiss();
				}
			}            
		});
		// Set the dialog title
		builder.setTitle("Select field");
        	
		AlertDialog alert = builder.create();
		alert.show();
		Alerts.changeDialogBg(alert);
	}


	/**
	 * For each of the five buttons, an index into mFieldShows; most commands map it to a column
	 * through Constants.CARD_COLUMNS. The fifth button shows the article list instead.
	 */
	private int[] mFieldIdx = new int[5];
	private String[] mOpNames;

	private String[] mFieldShows;

	private int mCommand = 0;
	private CheckBox mCheckBox1;
	private EditText mEdit1, mEdit2;
	private EditText mEditBefore;
	private EditText mEditAfter;
	private TextView mLabelBefore;
	private TextView mLabelAfter;
	private TextView mLabelHtml;
	private TextView mLabel2, mLabel3, mLabel4;
	private Button mOpButton;
	private Button mHtmlButton;
	private boolean mLookExact;
	private int mSelectionMode;

	private int[] mFieldButtonIds = new int[5];
	private Button[] mFieldButtons = new Button[5];

	/**
	 * Twelve flags each, one per entry of the remove_html_options and convert_html_entries arrays;
	 * onDismiss treats the last entry as exclusive.
	 */
	private boolean[] mRemoveHtmlSelected = {false, true, false, false, false, false, false, false, false, false, false, false};
	private boolean[] mConvertHtmlSelected = {true, false, false, false, false, false, false, false, false, false, false, false};
	private boolean mEnableContextHelp = false;

	/**
	 * Runs the chosen operation off the UI thread. onPreExecute reads the input views,
	 * doInBackground changes the cards and stores the text, and onPostExecute refreshes the page
	 * and reports.
	 */
	class RotationAwareTask extends AsyncTaskEx<Context, Integer, String> {
		boolean check1;
		String text1, text2, textBefore, textAfter;
		
		RotationAwareTask(Activity activity, int comCode, int progressTextId, boolean summary){
			super(activity, null, comCode, progressTextId, summary, true, true);
		}
		
		public void start(Context applicationContext) {
			// Runs on the thread-pool executor, so the task does not wait behind other AsyncTasks
			// on the serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, applicationContext);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// Get input parameters here, before execution in separate thread
			check1 = mCheckBox1.isChecked();
			// Turns a typed backslash followed by n into a real newline, e.g. the four characters
			// a, \, n, b become a, newline, b.
			text1 = mEdit1.getText().toString().replace("\\n", "\n");
			text2 = mEdit2.getText().toString().replace("\\n", "\n");
			textBefore = mEditBefore.getText().toString().replace("\\n", "\n");
			textAfter = mEditAfter.getText().toString().replace("\\n", "\n");
		}
		
		@Override
		protected String doInBackground(Context... params){
			long startTime = SystemClock.elapsedRealtime();
			String result = "";
			// Clears the static messages and the exception flag, so onPostExecute sees only what
			// this run produced.
			CardTopNode.sTransactionResult = "";
			CardTopNode.sTransactionCharSeqResult = "";
			CardTopNode.sExceptionHappened = false;

			// Branches on the command code given to the constructor; any code not listed leaves
			// the result empty.
			switch (comCode){

			case 87: // swap fields
				// Swaps the columns of buttons 1 and 2; check1 is the checkbox setOp labels for
				// swapping field names.
				int nChanges = mTopNode.swapFields(mNode, 
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], Constants.CARD_COLUMNS[mFieldIdx[1]],
						check1, this);

				result = getString(R.string.res_swap_fields, nChanges);						
				break;

			case 88: // rotate fields
				// Unlike the other cases, rotation gets the raw field indices, not the column
				// names.
				nChanges = mTopNode.rotateFields(mNode, 
						mSelectionMode, mLookExact, mFilterText, 
						mFieldIdx[0], mFieldIdx[1],
						check1, this);

				result = getString(R.string.res_swap_fields, nChanges);						
				break;
			case 89: // set to fixed value
				// Writes text2, the fixed value typed in mEdit2, into the column of button 1.
				nChanges = mTopNode.setField(mNode, 
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], text2, this);

				result = getString(R.string.res_set_field, nChanges);						
				break;
			case 97: // remove HTML
				// Passes the option labels as joined text, while convert HTML below passes the
				// flag array itself.
				nChanges = mTopNode.removeHtml(mNode, 
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]],
						mHtmlTxt, this
				);

				result = getString(R.string.res_remove_html, nChanges);						
				break;
			case 98: // convert HTML
				nChanges = mTopNode.convertHtml(mNode, 
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]],
						mConvertHtmlSelected,
						this);

				result = getString(R.string.res_remove_html, nChanges);						
				break;

			case 91: // split field
				// Splits the column of button 1 at separator text1 into the columns of buttons 3
				// and 4.
				nChanges = mTopNode.splitField(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], Constants.CARD_COLUMNS[mFieldIdx[2]], Constants.CARD_COLUMNS[mFieldIdx[3]],
						text1,
						this);

				result = getString(R.string.res_split_fields, nChanges);
				break;
			case 92: // merge fields
				// Joins the columns of buttons 1 and 2 into the column of button 4, with
				// textBefore, text1 and textAfter placed before, between and after.
				nChanges = mTopNode.mergeFields(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], Constants.CARD_COLUMNS[mFieldIdx[1]], Constants.CARD_COLUMNS[mFieldIdx[3]],
						textBefore, text1, textAfter,
						this);

				result = getString(R.string.res_merge_fields, nChanges);
				break;
			case 90: // add to field
				// Reuses mergeFields with no second field and button 1's column as both source and
				// target, so only the before and after texts are added.
				nChanges = mTopNode.mergeFields(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], null, Constants.CARD_COLUMNS[mFieldIdx[0]],
						textBefore, "", textAfter,
						this);

				result = getString(R.string.res_add_to_field, nChanges);
				break;
			case 93: // extract article
				// Uses the stored article list, which the fifth field button edits.
				String articlePart = Settings.sArticleList;

				nChanges = mTopNode.extractArticle(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]], Constants.CARD_COLUMNS[mFieldIdx[2]], Constants.CARD_COLUMNS[mFieldIdx[3]],
						articlePart,
						check1,
						this);

				result = getString(R.string.res_extract_article, nChanges);
				break;
			case 96: // add field to tags
				// Called on the node itself, not on the top node, with true and an empty string in
				// place of the page's lookExact and filter text.
				nChanges = mNode.addFieldToTags(
						mSelectionMode, true, "",
						Constants.CARD_COLUMNS[mFieldIdx[0]],
						this);

				result = getString(R.string.res_add_to_tags, nChanges);
				break;
			case 94: // to lower case
				nChanges = mTopNode.toLowercase(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]],
						this);

				result = getString(R.string.res_to_lowercase, nChanges);
				break;
			case 95: // trim field
				nChanges = mTopNode.trimField(mNode,
						mSelectionMode, mLookExact, mFilterText, 
						Constants.CARD_COLUMNS[mFieldIdx[0]],
						this);

				result = getString(R.string.res_trim_field, nChanges);
				break;
			default:
				break;
			}

			// With timings on, a start of 1000 ms and a stop of 1250 ms append "\nDuration 250 ms"
			// to the result.
			if (Settings.sShowTimings){
				long stopTime = SystemClock.elapsedRealtime();
				double duration = (stopTime-startTime);
				result = result + String.format("\nDuration %d ms", (long)duration);
			}

			mResultText = result;
			// The returned string only marks the end; the text to show travels in mResultText.
			return "Done";
		}


		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);

			// Clear running status
			Settings.sAsyncRunning = false;

			// Reinit title etc (needed when field names have been changed)
			Tools.initStrings(mContext, 4, mNode);
			mFieldShows = Tools.sFieldShows; 

			// Init indices:
			initIndices();
			initButtons();

			// test if empty result, if so show popup otherwise show error messages
			if (CardTopNode.sTransactionResult.equals("") && CardTopNode.sTransactionCharSeqResult.toString().equals("")  &&
					! CardTopNode.sExceptionHappened){
				mDismissCode = 58;
				Alerts.twoButtons(mContext, mOnDismissListener, mResultText, R.string.continue_button, R.string.exit_button);
			}

			else{
				// If there were messages, the shared helper shows them instead of the popup.
				Tools.handlePostExecuteMessages(mContext, "", 0, Gravity.BOTTOM);
			}
		}

	}
	
	/**
	 * Maps the command code to the progress text the task shows; codes 96 and 99 have no entry and
	 * get the undefined text.
	 */
	public void setProgressTextId(){
		switch (mComCode){
			case 87:
			{
				mProgressTextId = R.string.progress_swap_fields;
				return;
			}
			case 88:
			{
				mProgressTextId = R.string.progress_rotate_fields;
				return;
			}
			case 89:
			{
				mProgressTextId = R.string.progress_set_field;
				return;
			}
			case 91:
			{
				mProgressTextId = R.string.progress_split_field;
				return;
			}
			case 92:
			{
				mProgressTextId = R.string.progress_merge_fields;
				return;
			}
			case 90:
			{
				mProgressTextId = R.string.progress_add_to_field;
				return;
			}
			case 93:
			{
				mProgressTextId = R.string.progress_extract_article;
				return;
			}
			case 94:
			{
				mProgressTextId = R.string.progress_lower_case;
				return;
			}
			case 95:
			{
				mProgressTextId = R.string.progress_trim_field;
				return;
			}
			case 97:
			{
				mProgressTextId = R.string.progress_remove_html;
				return;
			}
			case 98:
			{
				mProgressTextId = R.string.progress_convert_html;
				return;
			}
			default:
			{
				mProgressTextId = R.string.progress_undefined;
				return;
			}
		
		}
	}

	/**
	 * Runs after any dialog this page opened; the button pressed and the checked items come from
	 * static fields of Alerts.
	 */
	public void onDismiss(DialogInterface dialog){
		switch(mDismissCode){
		case 97: // remove HTML options selected
			if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE){
				mRemoveHtmlSelected = Alerts.sCheckedResults.clone();
				// When the last option is checked, every other flag is cleared, e.g. ticking
				// entries 2 and 11 leaves only 11.
				if (mRemoveHtmlSelected[mRemoveHtmlSelected.length-1])
					mRemoveHtmlSelected = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, true};
				setHtmlButton();
			}
			break;
		case 98: // convert HTML options selected
			if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE){
				mConvertHtmlSelected = Alerts.sCheckedResults.clone();
				if (mConvertHtmlSelected[mConvertHtmlSelected.length-1])
					mConvertHtmlSelected = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, true};
				setHtmlButton();
			}
			break;
		case 58: // result popup after execution: continue or exit
			// Exit finishes the page; continue leaves it open for another run.
			Alerts.sShowMore = false;
			if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
				finish();
			break;
		}
	}

	/**
	 * Builds the HTML button label from the options that are now selected and keeps it in
	 * mHtmlTxt.
	 */
	private void setHtmlButton(){
		int res = (mComCode == 97) 
				? R.array.remove_html_options
				: R.array.convert_html_entries;
		String[] options = getResources().getStringArray(res);
		boolean[] selected = (mComCode == 97) 
				? mRemoveHtmlSelected
				: mConvertHtmlSelected;
		
		String text = "";
			// The flag array must be at least as long as the options array read from resources.
			for(int i = 0; i < options.length; i++)
				if (selected[i])
					text += "\n" + options[i];
		// With nothing selected, the label falls back to the first option and a default flag is
		// set again: index 1 for remove, index 0 for convert.
		if (text.equals("") ){
			text = options[0];
		    if (mComCode == 97)
		    	mRemoveHtmlSelected[1] = true;
		    else
		    	mConvertHtmlSelected[0] = true;
		}else
			text = text.substring(1);
		
		mHtmlButton.setText(text);

		mHtmlTxt = text;	
	}

	/**
	 * Picks up a task kept over a rotation and attaches it to this activity.
	 */
	private void reinitTask() {
		mTask = (RotationAwareTask) getLastNonConfigurationInstance();
	    if(mTask != null) {
	        // Reattach the task to this new activity
	        mTask.attach(this);
	        // Progress of 100 or more means the run has ended, so the task is dropped; otherwise
	        // its progress dialog shows again.
	        if (mTask.getProgress() >= 100){
	    		mTask.detach();
	    		mTask = null;
	        }else{
	        	mTask.showProgressDialog();
	        }
	    }
	}

	private void executeCommandInBackground() {
		setProgressTextId();
		// Raised here and cleared in onPostExecute.
		Settings.sAsyncRunning = true;
		// A new task for each run; its command code and progress text are fixed when it is
		// created.
		mTask = new RotationAwareTask(this, mComCode, mProgressTextId, true);
		mTask.start(mContext);
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent   data) {
		Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	 	switch(requestCode){
		case AR_EDIT_AND_SELECT_TEXT:
			if(resultCode == RESULT_OK && data != null){
				// Stores the edited article list, shows it on the fifth button, then runs
				// onDismiss with whatever dismiss code is set now.
				Settings.setArticleList(data.getStringExtra("editText"));
				mFieldButtons[4].setText(Settings.sArticleList);
				onDismiss(null);
			}
			break;
		case 207:
			// Request code 207 goes to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void setOp() {
		mOpButton.setText(mOpNames[mCommand]);
		// Command codes start at 87 (swap fields)
		mComCode = mCommand + 87;
		
		// Hides all optional widgets first, so each case below only turns on what it needs.
		mCheckBox1.setVisibility(View.GONE);
		mEditBefore.setVisibility(View.GONE);
		mEditAfter.setVisibility(View.GONE);
		mLabelBefore.setVisibility(View.GONE);
		mLabelAfter.setVisibility(View.GONE);
		
		mLabelHtml.setVisibility(View.GONE);
		mHtmlButton.setVisibility(View.GONE);

		switch (mComCode){

		case 87: // swap fields
		case 88: // rotate fields
			mLabel3.setVisibility(View.VISIBLE);
			mLabel3.setText((mComCode == 87) ? R.string.and_label : R.string.towards_label);
			mFieldButtons[1].setVisibility(View.VISIBLE);
			mFieldButtons[2].setVisibility(View.GONE);
			mEdit2.setVisibility(View.GONE);
			mLabel4.setVisibility(View.GONE);
			mFieldButtons[3].setVisibility(View.GONE);
			mLabel2.setVisibility(View.GONE);
			mEdit1.setVisibility(View.GONE);
			mFieldButtons[4].setVisibility(View.GONE);
			// The name checkbox appears only outside selection mode or when no cards are selected;
			// inside this branch the checked expression always gives true.
			if(mSelectionMode == 0 || mNode.getnCardsSelected(true) == 0){
				mCheckBox1.setText((mComCode == 87) ? R.string.swap_field_names_check : 
					R.string.rotate_field_names_check);
				mCheckBox1.setVisibility(View.VISIBLE);
				mCheckBox1.setChecked((mSelectionMode != 0 && mNode.getnCardsSelected(true) != 0) ? false : true);
			}
			break;

		case 89: // set to fixed value
			mLabel3.setVisibility(View.VISIBLE);
			mLabel3.setText(R.string.to_label);
			mFieldButtons[1].setVisibility(View.GONE);
			mEdit2.setVisibility(View.VISIBLE);
			mFieldButtons[2].setVisibility(View.GONE);
			mLabel4.setVisibility(View.GONE);
			mFieldButtons[3].setVisibility(View.GONE);
			mLabel2.setVisibility(View.GONE);
			mEdit1.setVisibility(View.GONE);
			mEdit1.setText("");
			mFieldButtons[4].setVisibility(View.GONE);
			break;
		case 91: // split field
			mLabel3.setVisibility(View.VISIBLE);
			mLabel3.setText(R.string.into_label);
			mFieldButtons[1].setVisibility(View.GONE);
			mEdit2.setVisibility(View.GONE);
			mFieldButtons[2].setVisibility(View.VISIBLE);
			mLabel4.setVisibility(View.VISIBLE);
			mLabel4.setText(R.string.and_label);
			mFieldButtons[3].setVisibility(View.VISIBLE);
			mLabel2.setVisibility(View.VISIBLE);
			mLabel2.setText(R.string.split_by_label);
			mEdit1.setVisibility(View.VISIBLE);
			mEdit1.setText("");
			mFieldButtons[4].setVisibility(View.GONE);
			break;

		case 90: // add to field
		case 92: // merge fields
			mLabel3.setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mLabel3.setText(R.string.and_label);
			mFieldButtons[1].setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mEdit2.setVisibility(View.GONE);
			// INVISIBLE keeps the third field button's space in the merge layout, while GONE
			// removes it for add to field.
			mFieldButtons[2].setVisibility((mComCode == 92) ? View.INVISIBLE : View.GONE);
			mLabel4.setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mLabel4.setText(R.string.into_label);
			mFieldButtons[3].setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mLabelBefore.setVisibility(View.VISIBLE);
			mLabelBefore.setText(R.string.add_before_label);
			mEditBefore.setVisibility(View.VISIBLE);
			mEditBefore.setText("");
			mLabel2.setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mLabel2.setText(R.string.add_between_label);
			mEdit1.setVisibility((mComCode == 92) ? View.VISIBLE : View.GONE);
			mEdit1.setText("");
			mLabelAfter.setVisibility(View.VISIBLE);
			mLabelAfter.setText(R.string.add_after_label);
			mEditAfter.setVisibility(View.VISIBLE);
			mEditAfter.setText("");
			mFieldButtons[4].setVisibility(View.GONE);
			break;

		case 93: // extract article
			mLabel3.setVisibility(View.VISIBLE);
			mLabel3.setText(R.string.into_label);
			mFieldButtons[1].setVisibility(View.GONE);
			mEdit2.setVisibility(View.GONE);
			mFieldButtons[2].setVisibility(View.VISIBLE);
			mLabel4.setVisibility(View.VISIBLE);
			mLabel4.setText(R.string.and_label);
			mFieldButtons[3].setVisibility(View.VISIBLE);
			mLabel2.setVisibility(View.VISIBLE);
			mLabel2.setText(R.string.article_list_label);
			mEdit1.setVisibility(View.GONE);
			mFieldButtons[4].setVisibility(View.VISIBLE);
			mFieldButtons[4].setText(Settings.sArticleList);
			mCheckBox1.setText(R.string.trim_results_check);
			mCheckBox1.setVisibility(View.VISIBLE);
			mCheckBox1.setChecked(true);
			break;

		case 94: // to lower case
		case 95: // trim field
		case 96: // add field to tags
		case 97: // remove HTML
		case 98: // convert HTML
			mLabel3.setVisibility(View.GONE);
			mFieldButtons[1].setVisibility(View.GONE);
			mEdit2.setVisibility(View.GONE);
			mFieldButtons[2].setVisibility(View.GONE);
			mLabel4.setVisibility(View.GONE);
			mFieldButtons[3].setVisibility(View.GONE);
			mLabel2.setVisibility(View.GONE);
			mEdit1.setVisibility(View.GONE);
			mEdit1.setText("");
			mFieldButtons[4].setVisibility(View.GONE);
			// Only the two HTML commands show the options button, and its label is refreshed for
			// the current code.
			if (mComCode == 97 || mComCode == 98){
				mLabelHtml.setVisibility(View.VISIBLE);
				mHtmlButton.setVisibility(View.VISIBLE);
				setHtmlButton();
			}

			break;

		case 99: // regex replace
			// Regex replace does not run here: an alert points to Search & Replace, then the page
			// falls back to command 0 and sets up swap fields again.
			Alerts.oneButton(mContext, "To do replacements with regular expressions, leave the MultiEdit page and do a Search & Replace with 'Regular Expressions' selected in the Search settings.");
			mCommand = 0;
			setOp();
			return;
		}

	}

	/**
	 * Sets the default mapping of each field button i to field i.
	 */
	private void initIndices() {
		mFieldIdx[0] = 0;
		mFieldIdx[1] = 1;
		mFieldIdx[2] = 2;
		mFieldIdx[3] = 3;
		mFieldIdx[4] = 4;
	}
	
	/**
	 * Looks up the page views and sets their listeners; onCreate calls it before setOp, which
	 * needs these views, and onPostExecute calls it again after each run.
	 */
	private void initButtons(){
		// Buttons:
		// Op button:
		mOpButton = (Button)findViewById(R.id.op_button);
		mOpButton.setOnClickListener(this);
		mOpButton.setOnLongClickListener(this);
	
		//init ids
		mFieldButtonIds[0] = R.id.field_1_button;
		mFieldButtonIds[1] = R.id.field_2_button;
		mFieldButtonIds[2] = R.id.field_3_button;
		mFieldButtonIds[3] = R.id.field_4_button;
		mFieldButtonIds[4] = R.id.field_5_button;
		
		// Labels
		mLabel2 = ((TextView)findViewById(R.id.label_2));
		mLabel3 = ((TextView)findViewById(R.id.label_3));
		mLabel4 = ((TextView)findViewById(R.id.label_4));
		mLabelBefore = ((TextView)findViewById(R.id.label_before));
		mLabelAfter = ((TextView)findViewById(R.id.label_after));
		mLabelHtml = ((TextView)findViewById(R.id.label_html));

		// HTML button
		mHtmlButton = ((Button)findViewById(R.id.html_button));
		
		// Edit fields
		mEdit1 = ((EditText) findViewById(R.id.edit_1));
		mEdit2 = ((EditText) findViewById(R.id.edit_2));
		mEditBefore = ((EditText) findViewById(R.id.edit_before));
		mEditAfter = ((EditText) findViewById(R.id.edit_after));
		Tools.setEditTextBg(mEdit1);
		Tools.setEditTextBg(mEdit2);
		Tools.setEditTextBg(mEditBefore);
		Tools.setEditTextBg(mEditAfter);

		// Field Buttons
		for (int i = 0; i < 5; i++){
			mFieldButtons[i] = (Button)findViewById(mFieldButtonIds[i]);
			mFieldButtons[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Clamps the index to the node's shown field count, e.g. with three fields shown,
			// buttons 4 and 5 take the label of mFieldIdx[2]; mNode must not be null here.
			mFieldButtons[i].setText(mFieldShows[mFieldIdx[Math.min(mNode.getFieldsToShow()-1, i)]]);
			mFieldButtons[i].setOnClickListener(this);
		}
		
		// Help Button:
		findViewById(R.id.help_button).setOnLongClickListener(this);
		// Touches on the help button go to onTouch, which only logs them.
		findViewById(R.id.help_button).setOnTouchListener(this);
		// Execute Button
		findViewById(R.id.execute_button).setOnClickListener(this);
		// Cancel Button
		findViewById(R.id.cancel_button).setOnClickListener(this);
		// Checkbox
		mCheckBox1 = ((CheckBox) findViewById(R.id.checkbox_1));

	}

}
