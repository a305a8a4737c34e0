package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;

/**
 * Static helpers that open pages and dialogs. The public static fields are shared between all
 * calls, so a value set for one page stays until something overwrites or clears it.
 */
public class Alerts 
	implements DialogInterface.OnDismissListener,
	View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
	DialogInterface.OnCancelListener, AbsListView.OnScrollListener, View.OnLongClickListener {

	/**
	 * Set to -1 when the file selector cannot open because storage is unavailable.
	 */
	public static int sIntResult;
	
	//additional selections handed once to the next edit page
	public static String[] sMoreSelections = null;
	/**
	 * Title and button are only sent together with sMoreSelections. They are not reset after
	 * sending, so set them each time sMoreSelections is set.
	 */
	public static int sMoreSelectionsButton = 0;
	public static int sMoreSelectionsTitle = 0;
	
	//start a new activity for selecting a file
	public static void fileSelector(Activity activity, int title, String defPath, String defName,
			int fileType, boolean canEdit, boolean giveWarning, 
			final int activityResult, final boolean hasDriveEmail, final int hintText) {

		// If storage is unavailable and file permission is not granted, nothing is shown and
		// sIntResult keeps its old value.
		if (FileIo.getSdState(activity, true)) {
			Tools.logLineNumber("Alerts");
			
			// Only these file types allow selecting several files.
			final boolean canMultiSel = fileType == 25 || 
					fileType == 34 || fileType == 27 ||
					fileType == 26 || fileType == 4;
			
			Intent intent = new Intent(activity, _SelectFilePage.class);
			intent.putExtra("titleId", title);
			intent.putExtra("defaultPath", defPath);
			intent.putExtra("defaultName", defName);
			intent.putExtra("fileType", fileType);
			intent.putExtra("canEdit", canEdit);
			intent.putExtra("giveWarning", giveWarning);
			intent.putExtra("hintTextId", hintText);
			intent.putExtra("hasDriveEmail", hasDriveEmail);
			intent.putExtra("canMultiSel", canMultiSel);
			
			// Runs before the selector starts, never after.
			_SelectItemPage.cleanStatic();
			startActivityForResultEx(activity, intent, activityResult, 48);
		}
		else if (FileIo.sPermissionFileGranted) {
			noSDAvailable(activity, "", false);
			sIntResult = -1;
		}//if
	}//fileSelector

	//starts an activity expecting a result. Sets the transition correctly 
	public static void startActivityForResultEx(Activity activity, Intent intent,
			int reqCode, int transType) 
	{
		Tools.logProg("Alerts.startActForEx, AR:" + reqCode);
		// Fills Tools.sThisEnter and Tools.sThisExit, which are read below, so it must run first.
		Tools.getTransitions(transType);
		activity.startActivityForResult(intent, reqCode);
		// Android applies a pending transition only when it is called right after the activity is
		// started.
		activity.overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
	}//startActivityForResultEx
	
	//show a progress dialog; returns null if it could not be shown
	public static ProgressDialog getProgressIndicator(Context context,
			DialogInterface.OnCancelListener ocl, int msgText, boolean horizontal) {
		return getProgressIndicator(context, ocl, context.getString(msgText), horizontal);
	}//getProgressIndicator
	
	//show a progress dialog; returns null if it could not be shown
	public static ProgressDialog getProgressIndicator(Context context,
			DialogInterface.OnCancelListener ocl, String msgText, boolean horizontal) {
		
		ProgressDialog pd = new ProgressDialog(context);
		try {
			pd.setMessage(msgText);
			// With no cancel listener the dialog cannot be dismissed by the user.
			pd.setCancelable(ocl != null);
			if (ocl != null) {
				pd.setOnCancelListener(ocl);
			}//if
			if (horizontal)
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
		}//try
		catch (Exception e) {
			// BadTokenException arises when the window can no longer be shown, for example when
			// the activity is finishing. It is swallowed silently; other errors are reported.
			if(e instanceof WindowManager.BadTokenException) {
				//not reported
			}
			else {
				Tools.handleException(e, "message: " + msgText, false);
			}
			// Callers must handle null, which means no dialog is on screen.
			pd = null;
		}//catch

		return pd;
	}//getProgressIndicator

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			int editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeFirstMinus) {
		
		editAndSelectPage(activity,  reqCode, selectAll, activity.getString(editTitleText),
				summaryText, editText, editLowercase, 
				selections, midButtonText, 
				selTitleText, nodeName, 
				showWhiteBoard, removeFirstMinus, false, 0, 0);
	}//editAndSelectPage

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			int editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeFirstMinus,
			boolean removeSpacesAtEnd, int helpText, int hintText) {
		
		editAndSelectPage(activity,  reqCode, selectAll, activity.getString(editTitleText),
				summaryText, editText, editLowercase, 
				selections, midButtonText, 
				selTitleText, nodeName, 
				showWhiteBoard, removeFirstMinus, removeSpacesAtEnd, helpText, hintText);
	}//editAndSelectPage

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			String editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeSpacesAtEnd,
			boolean ignoreDoubleDegree, int helpText, int hintText) {
		
		Tools.logLineNumber("Alerts");
		Intent intent = new Intent(activity, _EditAndSelectPage.class);
		// selectAll drives both makeDialog and autoSelect.
		intent.putExtra("makeDialog", selectAll);
		intent.putExtra("editText", editText);
		intent.putExtra("inputType", editLowercase);
		intent.putExtra("selections", selections);
		intent.putExtra("titleText", editTitleText);
		intent.putExtra("summaryText", summaryText);
		intent.putExtra("buttonNeutId", midButtonText);
		intent.putExtra("selectionTitle", selTitleText);
		intent.putExtra("ignoreDoubleDegree", ignoreDoubleDegree);
		intent.putExtra("isNodeName", nodeName);
		intent.putExtra("autoSelect", selectAll);
		intent.putExtra("showKeyboard", showWhiteBoard);
		intent.putExtra("removeSpacesAtEnd", removeSpacesAtEnd);
		intent.putExtra("helpId", helpText);
		intent.putExtra("hintId", hintText);
		
		if (sMoreSelections != null) {
			// The intent gets its own copy, so later writes into the shared array do not reach it.
			intent.putExtra("moreSelections", sMoreSelections.clone());
			intent.putExtra("moreSelectionsTitle", sMoreSelectionsTitle);
			intent.putExtra("moreSelectionsButton", sMoreSelectionsButton);
		}//if

		activity.startActivityForResult(intent, reqCode);
		
		// Clearing after the start makes the extra selections a one-shot hand-over; the next edit
		// page gets none unless the caller sets them again.
		Alerts.sMoreSelections = null;//has been sent
	}//editAndSelectPage(flex)

	//start the edit page for one or two input texts
	public static void editInputPage(Activity activity, int reqCode, boolean selectAll,
			CharSequence editTitleText, String summaryText, String editText,  
			String summaryText2, String editText2,
			int posButtonText, int midButtonText, int negButtonText, int editLowercase,
			boolean lineBreaks, boolean askForEmail,
			boolean showKeyboard, int helpId, int hintText, int hint2Text) {
				
		final boolean nodeName = false; 
		final boolean removeFirstMinus = false;
		final boolean removeSpacesAtEnd = false;
		
		Tools.logLineNumber("Alerts");
		Intent intent = new Intent(activity, _EditAndSelectPage.class);
		intent.putExtra("makeDialog", selectAll);
		intent.putExtra("editText", editText);
		intent.putExtra("editText2", editText2);
		intent.putExtra("inputType", editLowercase);
		intent.putExtra("titleText", editTitleText);
		intent.putExtra("summaryText", summaryText);
		intent.putExtra("summaryText2", summaryText2);
		// Always false on this page.
		intent.putExtra("ignoreDoubleDegree", removeFirstMinus);
		intent.putExtra("isNodeName", nodeName);
		intent.putExtra("editIsHtml", lineBreaks);
		intent.putExtra("autoSelect", false);
		intent.putExtra("askForEmail", askForEmail);
		intent.putExtra("showKeyboard", showKeyboard);
		intent.putExtra("removeSpacesAtEnd", removeSpacesAtEnd);
		intent.putExtra("buttonPosId", posButtonText);
		intent.putExtra("buttonNeutId", midButtonText);
		intent.putExtra("buttonNegId", negButtonText);
		intent.putExtra("helpId", helpId);
		intent.putExtra("hintId", hintText);
		intent.putExtra("hintId2", hint2Text);

		activity.startActivityForResult(intent, reqCode);
		
		// This page never sends sMoreSelections but still drops them, so pending selections do not
		// leak into a later editAndSelectPage call.
		sMoreSelections = null;//has been used up
		
	}//editInputPage

	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity, 
			final DialogInterface.OnDismissListener dList, int title, String editText, 
			boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, -1, editText, 
				InputType.TYPE_CLASS_TEXT, lineBreaks, helpId, hintId);
	}//editInputDialog one string
	
	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity, 
			final DialogInterface.OnDismissListener dList, CharSequence title, String editText, 
			boolean lineBreaks, int helpId, int hintId) {
		// -1 for diary and a null selections array mean no middle button and no list.
		editInputDialog(activity, dList, title, "", editText,
				R.string.ok_button, -1, R.string.cancel_button,
				InputType.TYPE_CLASS_TEXT, null, lineBreaks, helpId, hintId);
	}//editInputDialog one string

	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity,
			final DialogInterface.OnDismissListener dList, int title, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, -1, editText,
				lowerCase, lineBreaks, helpId, hintId);
	}//editInputDialog one string
	
	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, CharSequence title, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, "", editText,
				R.string.ok_button, -1, R.string.cancel_button,
				lowerCase, null, lineBreaks, helpId, hintId);
	}//editInputDialog one string

	//distribute the work among the parameters
	static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title, int message, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		
		// A negative message id gives an empty summary. The overloads above pass -1 for this.
		final String msg = (message < 0) ? "" : activity.getString(message);
		editInputDialog(activity, dList, activity.getText(title), msg, editText,
				R.string.ok_button, -1, R.string.cancel_button,
				lowerCase, null, lineBreaks, helpId, hintId);
	}//editInputDialog two strings and two ints, without summary and line 2

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, CharSequence title, String message, String editText, 
			int ok, int diary, int cancel, int lowerCase, String selections[], 
			boolean lineBreaks, int helpId, int hintId) {
		
		editInputDialog(activity, dList, title, message, editText, "", "", ok, diary, cancel, 
				lowerCase, selections, false, lineBreaks, helpId, hintId, 0);
	}//editInputDialog two strings and four ints, without line 2

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title,  String editText,
			int message2, String editText2, int ok, int diary, int lowerCase,
			boolean lineBreaks, int helpId, int hintId, int hint2Id) {
		
		// -1 gives a single space here, not the empty string used at 249.
		final String msg2 = message2 != -1 ? activity.getString(message2) : " ";
		editInputDialog(activity, dList, activity.getText(title), "", editText,
				msg2, editText2, ok, diary, R.string.cancel_button,
				lowerCase, null, false, lineBreaks, helpId, hintId, hint2Id);
	}//editInputDialog with line 2, without summary
	
	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title,  String editText,
			int ok, int diary, int cancel, int lowerCase,
			String[] selections, int helpId, int hintId) {
		
		// A title of -1 gives an empty title. onSponsor is true only on this path.
		editInputDialog(activity, dList, title == -1 ? "" : activity.getText(title), "", editText,
				"", "", ok, diary, cancel, lowerCase, selections, true, false, helpId, hintId, 0);
	}//editInputDialog with selections

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity, 
			final DialogInterface.OnDismissListener dList,
			CharSequence title, String text1,  String editText,
			String text2, String editText2,
			int ok, int diary, int cancel, int lowerCase,
			String[] selections, boolean onSponsor, 
			boolean lineBreaks, int helpId, int hintId, int hint2Id) {
		// Adds an empty string after editText2; every editInputDialog overload ends up here.
		editInputDialog(activity, dList, title, text1, editText, text2, editText2, "",
				ok, diary, cancel, lowerCase, selections, onSponsor, lineBreaks, helpId, hintId, hint2Id);
	}//editInputDialog two lines
}
