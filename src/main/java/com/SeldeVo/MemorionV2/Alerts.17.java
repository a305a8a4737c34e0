package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.paragon.open.dictionary.api.Dictionary;
import com.paragon.open.dictionary.api.TranslateFormat;
import com.paragon.open.dictionary.api.TranslateMode;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener,
														CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener,
														AbsListView.OnScrollListener, View.OnLongClickListener {

	/**
	 * Must be set before a dialog opens; the dismiss paths set it back to null so the Activity is
	 * not held.
	 */
	public static Context sContext;

	// Methods and fields for all kind of alerts
	public static Alerts mAlerts = new Alerts();

	private static int mWhich;
	private static int mComCode;
	private static String mSearchNodePath;
	private static int mSearchDir;
	private static boolean mInCard;
	private static int mItemListComCode;
	private static DialogInterface.OnDismissListener mOnDismissListener = null;
	public static int sButtonResult;
	public static boolean[] sCheckedResults;
	public static int sIntResult;
	public static String sTextResult;
	public static String sTextResult2;
	private static String[] mExternalSearchNames;
	private static String[] mExternalSearchPackageNames;
	private static EditText mEditText = null;
	private static AlertDialog mAlert = null;
	private static TextView mTitleLabel;
	public static int[] sLinkStart = null;
	public static String sHelpCaption = "";
	public static String sConfigText = "";
	private static CardTopNode mTopNode;
	public static String mLangNat = "";
	private static CheckBox[] sCheckBoxes = new CheckBox[6];
	private static int mInitialContextHelpIdx = -1;
	private static ArrayList<Integer> mBgs;
	public static Dictionary[] sDictionaries;


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = Tools.onTouch(sContext, v, event);

		if (v == mTitleLabel) {
			// Move the cursor left or right when touching near the left or right side.
			String x = mEditText.getText().toString();
			int selStart = mEditText.getSelectionStart();
			int selEnd = mEditText.getSelectionEnd();

			if (action == MotionEvent.ACTION_DOWN) {
				mEditText.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// A touch with x below 35 moves the caret one left, above 65 one right, and
				// nothing in between. Either move collapses a selection, e.g. selStart 3 touched
				// at x 20 leaves the caret at 2.
				if (Tools.sDownPosX < 35) {
					if (selStart > 0)
						mEditText.setSelection(selStart-1);
				} else if (Tools.sDownPosX > 65) {
					if (selStart < x.length())
						mEditText.setSelection(selStart+1);
				}
			}
			// Returning false leaves the touch unconsumed, so the label's normal handling still
			// runs.
			return false;
		}

		// The action codes come from Tools.onTouch. Both codes in each pair give the same result,
		// and 20 is consumed with no effect. The item list command code is restored before
		// dismissing.
		switch (action) {
			case 5: case 22:
				sButtonResult = -6;
				_ItemListPage.mComCode = mItemListComCode;
				mAlert.dismiss();
				releaseStaticBindingsToContextAndTopNode();
				return true;
			case 6: case 23:
				sButtonResult = -7;
				_ItemListPage.mComCode = mItemListComCode;
				mAlert.dismiss();
				releaseStaticBindingsToContextAndTopNode();
				return true;
			case 20: return true;
		}

		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every checkbox using this listener needs an Integer tag, or the cast fails.
		int idx = (Integer)buttonView.getTag();
		if (sCheckedResults != null && idx >= 0 && idx < sCheckBoxes.length) {
			sCheckedResults[idx] = isChecked;
			// The flag is inverted here: checking the box clears the flag.
			if (mInitialContextHelpIdx >= 0) {
				// Set the appropriate flag
				if (isChecked)
					Settings.clearInitialContextHelpFlag(mInitialContextHelpIdx);
				else
					Settings.setInitialContextHelpFlag(mInitialContextHelpIdx);
			}
		}
        // Set even when idx is outside the checkbox range. Unchecking does not reset it, so it
        // keeps the last checked index.
        if (isChecked) sIntResult = idx;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// mComCode is set by whoever opened the dialog and picks the handling on dismissal.
		switch (mComCode) {
		case 57:
			// A negative sIntResult means no choice was made, and the text is left unchanged.
			if (sIntResult >= 0) {
				int selStart = mEditText.getSelectionStart();
				int selEnd = mEditText.getSelectionEnd();
				Editable x = mEditText.getText();
				// Min and max are used because a selection made backwards has its start after its
				// end; an empty selection just inserts at the caret.
				x.replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), sTextResult);

			}
			// The listener receives null instead of the dialog.
			if (mOnDismissListener != null)
				mOnDismissListener.onDismiss(null);
			break;

		case 188:

			switch (sButtonResult) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2&reviewId=0"));
				sContext.startActivity(marketIntent);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				giveEmailFeedback(sContext, "feedback@mail.example", "User Comment", genFeedbackText(sContext, 0), null);
				break;
			}
			// Only the context is released here; the listener and top node stay set.
			sContext = null;
			break;

		case 200:
			// Branches are tested in order on the chosen entry's label; "->" separates a
			// language-pair entry from the plain translate entry.
			if (sTextResult.contains("Google") && !sTextResult.contains("->")) {
				// Open the translate page for the selected node
				String[] searchPath = mSearchNodePath.split("/", -1);
				CardNode parent = mTopNode.getNode(searchPath);
				Tools.logLineNumber("Alerts");
				// If not in card, do normal mode, otherwise in 'searchMode'
				Intent trans = new Intent(_ItemListPage.sContext, _TranslatePage.class);
				trans.putExtra("node", parent.getFullName());
				trans.putExtra("source", sTextResult2);
				// Search direction 2 swaps source and target language.
				String lang1 = mSearchDir == 2 ? parent.getLanguage2() : parent.getLanguage1();
				String lang2 = mSearchDir == 2 ? parent.getLanguage1() : parent.getLanguage2();
				gaFuncEvent(sContext, "GoogleTranslate", lang1 + " >> " + lang2);
				trans.putExtra("sourceLang", lang1);
				trans.putExtra("targetLang", lang2);
				if (mInCard)
					trans.putExtra("mode", 2);
				else if (parent == mTopNode)
					trans.putExtra("mode", 0);
				else
					trans.putExtra("mode", 1);

				((Activity)_ItemListPage.sContext).startActivityForResult(trans, 200);
			}
			else if (sTextResult.contains("Google")) {
				// Read language codes from text
				int x3 = sTextResult.indexOf('{');
				// Expects two {..} pairs, e.g. "Google {en} -> {de}" gives x3=7, x4=10, x5=16,
				// x6=18, so lang1 "en" and lang2 "de". A missing brace yields wrong codes or a
				// StringIndexOutOfBoundsException.
				int x4 = sTextResult.indexOf('}', x3+1);
				int x5 = sTextResult.indexOf('{', x4) + 1;
				int x6 = sTextResult.indexOf('}', x5);
				String lang1 = sTextResult.substring(x3+1, x4);
				String lang2 = sTextResult.substring(x5, x6);
				try {
					// sTextResult2 is overwritten twice, first with the encoded text and then with
					// the whole request URL, so the plain search text is gone afterwards.
					sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
					sTextResult2 = "https://translate.google.com/m?hl=" + mLangNat + "&sl=" + lang1 + "&tl=" + lang2 + "&ie=UTF-8&prev=_m&q=" + sTextResult2;
					new OnlineTranslation(sContext).start("");
				} catch (UnsupportedEncodingException e) {
					Tools.logProg("SearchText: " + sTextResult2);
					Tools.handleException(e);
					shortToast(sContext, "Translation failed");  // Really never get here!
				}
			}
			else if (sTextResult.contains("LEO") || sTextResult.contains("Google")) {
				gaFuncEvent(sContext, sTextResult, null);
				new OnlineTranslation(Alerts.sContext).start("");
			}
			else if (sTextResult.contains("PONS")) {
				// Read language codes from text
				int x3 = sTextResult.indexOf('{');
				int x4 = sTextResult.indexOf('}', x3+1);
				int x5 = sTextResult.indexOf('{', x4) + 1;
				int x6 = sTextResult.indexOf('}', x5);
				String lang1 = sTextResult.substring(x3+1, x4);
				String lang2 = sTextResult.substring(x5, x6);
				try {
					sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Tools.handleException(e);
				}

				// Use the direct method
				String langPair = lang1.replace("zh-cn", "zh") + lang2.replace("zh-cn", "zh");
				String urlAdr = "https://mobile.pons.com/de/dict/search/mobile-results/" + langPair + "/" + sTextResult2;
				Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlAdr));
				sContext.startActivity(myWebLink);
			}
			else if (sTextResult.contains("More...")) {
				// Reset so that dismissing the help dialog does not run the command 200 branch
				// again.
				mComCode = 0;
				CharSequence s = prepareHelpTextWithLink(sContext, R.string.translate_online_help);
				oneButton(sContext, mAlerts, sHelpCaption, s, sConfigText, sLinkStart != null, 0, sContext.getString(R.string.ok_button), null, null);
			}
			releaseStaticBindingsToContextAndTopNode();
			break;
		}
	}

	private static String validate2ndLang(String x, String y) {
		// Returns the native language only when both languages are equal and differ from it. For
		// example, x "de", y "de" and native "en" give "en", while x "en", y "en" give "en"
		// unchanged.
		return y.equals(x) && !y.equals(Settings.sNativeLanguage) ? Settings.sNativeLanguage : x;
	}

	private static void releaseStaticBindingsToContextAndTopNode() {
		// Release context, listener and top node so they can be garbage collected
		sContext = null;
		mOnDismissListener = null;
		mTopNode = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// -4, like -6 and -7 above, lies outside the DialogInterface button constants -1 to -3, so
		// callers can tell these outcomes from a button press.
		sButtonResult = -4;
	}

	// Check if an installed package name starts with the provided package name.
	private static boolean isPackageAvailable(Context ctx, String pkgName) {
		PackageManager pkgMgr = ctx.getPackageManager();
		List<PackageInfo> pkgInfoList = pkgMgr.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		String s;
		boolean found = false;

		for (int i = 0; i < pkgInfoList.size(); i++) {
			s = pkgInfoList.get(i).packageName;  // Speed up
			if (s.startsWith(pkgName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Read the full package name from a provided package name
	private static String getFullPackageName(Context ctx, String name) {
		PackageManager localPackageManager = ctx.getPackageManager();
		List<PackageInfo> pkgInfoList = localPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		String s, found = "";
		for (int i = 0; i < pkgInfoList.size(); i++) {
			s = pkgInfoList.get(i).packageName;  // Speed up
			if (s.startsWith(name)) {
				found = pkgInfoList.get(i).packageName;
				break;
			}
		}
		return found;
	}

	public static boolean isIntentAvailable(Context ctx, Intent intent) {
	    PackageManager packageManager = ctx.getPackageManager();
	    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
	    // startActivity can reach.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	static void searchExternal(final Context context, String searchText, final int dictIdx, final boolean createCard, final int searchDir) {
		String engine = "ColorDict";
		String dir = "";

		// ################################### Start ColorDict stuff
		if (mExternalSearchPackageNames != null) {
			if (mExternalSearchNames[dictIdx].startsWith("Wikipedia")) {
				Tools.logLineNumber("Alerts");
				Intent copyPage = new Intent(sContext, _CopyPage.class);
				copyPage.putExtra("searchText", "");
				copyPage.putExtra("directToCopy", false);
				copyPage.putExtra("copyMode", 2);
				copyPage.putExtra("dictIdx", -1);
				copyPage.putExtra("html", "");
				copyPage.putExtra("createCard", createCard);
				copyPage.putExtra("pageCalledByMemorion", true);
				String mainLanguage = "https://" + mExternalSearchPackageNames[dictIdx];
				String searchString = mainLanguage;
				try {
					searchString = URLEncoder.encode(searchText, "UTF-8");
					searchString = mainLanguage + ".m.wikipedia.org/wiki/" + searchString;
				} catch (UnsupportedEncodingException e) {
					Tools.handleException(e);
				}
				copyPage.putExtra(Intent.EXTRA_TEXT, searchString);
				((Activity)context).startActivityForResult(copyPage, 205);
				engine = "Wikipedia";
			}
			else if (mExternalSearchPackageNames[dictIdx].equals("ColorDict")) {
				Tools.logLineNumber("Alerts");
				// Call the ColorDict intent
				Intent intent = new Intent("colordict.intent.action.PICK_RESULT");
				intent.putExtra("EXTRA_QUERY", sTextResult);
				// float dialog mode. Can be omit.
				intent.putExtra("EXTRA_FULLSCREEN", false);
				// As float dialog, set height
				intent.putExtra("EXTRA_HEIGHT", 400);
				// As float dialog, set gravity
				intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
				// As float dialog, set margin from left side.
				intent.putExtra("EXTRA_MARGIN_LEFT", 100);

				if (isIntentAvailable(context, intent))
					((Activity)context).startActivityForResult(intent, 203);
				else
					oneButton(context, R.string.err_please_install_colordict_first);
			}
			else if (mExternalSearchNames[dictIdx].equals("Fora Dict")) {
				PackageManager manager = context.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(getFullPackageName(context, "com.ngc.fora"));
				engine = mExternalSearchNames[dictIdx];
				if (!searchText.equals("")) {
					i.putExtra("QUERY", searchText);
					i.putExtra("QUERY_ID", 1);
					i.putExtra("MAX_RESULTS", 5);
					if (i != null) {
						try {
							context.startActivity(i);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			else {
				engine = "";
			}
		}
		else {
			engine = "";
		}
		// ############################### stop ColorDict stuff
		if (mExternalSearchPackageNames != null && !mExternalSearchPackageNames[dictIdx].startsWith("ODAA: ")) {
			PackageManager manager = context.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(mExternalSearchPackageNames[dictIdx]);
			engine = mExternalSearchNames[dictIdx];
			// The launched app gets no query in its intent, so the text goes through the
			// clipboard; empty text leaves the clipboard as it was.
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (!searchText.equals("")) {
				clipboard.setText(searchText);
			}
			if (i != null) {
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			// Paragon Open Dictionary API
			if (sDictionaries.length == 0) {
				oneButton(context, "No Dictionaries found.\n\nIf you have suitable dictionaries installed, please report to developer.\nThanks!");
				return;
			}
			else {
				final Dictionary dict = sDictionaries[dictIdx];
				if (dict != null) {
					try {
						engine = dict.getNameShort();
						dir = dict.getLanguagesPairNameShort();
						// Every callback below dismisses this dialog, whichever way the search
						// ends.
						final ProgressDialog progressDialog = getProgressIndicator((Activity)context, null, R.string.progress_translating_word, false);

						// Search for HTML for memorion copy layout
						dict.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.HTML, new Dictionary.TranslateAsTextListener() {

							public void onComplete(String html, TranslateMode mode) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								Tools.logLineNumber("Alerts");

								Intent copyPage = new Intent(context, _CopyPage.class);
								copyPage.putExtra("searchText", searchText);
								copyPage.putExtra("searchDir", searchDir);
								copyPage.putExtra("dictIdx", dictIdx);
								copyPage.putExtra("html", html);
								copyPage.putExtra("createCard", createCard);
								copyPage.putExtra("allowChangeTarget", createCard);
								copyPage.putExtra("directToCopy", false);
								copyPage.putExtra("hasIcon", true);
								_CopyPage.sIcon = dict.getApplicationIcon();

								((Activity)context).startActivityForResult(copyPage, 202);

								// Search in parallel for plain text that will be used for copy, remove unnecessary characters

								_CopyPage.sText = "";
								dict.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.PLAIN, new Dictionary.TranslateAsTextListener() {

									public void onComplete(String s, TranslateMode translatemode) {
										// Strip pronunciation marks and numbering
										_CopyPage.sText = s.replace("pl\u02d0", "")
												.replace("1 ", " ").replace("2 ", " ").replace("3 ", " ").replace("4 ", " ").replace("5 ", " ")
												.replace("1\n", "\n").replace("2\n", "\n").replace("3\n", "\n").replace("4\n", "\n").replace("5\n", "\n");
										_CopyPage.enableCopy();
									}

									public void onError(com.paragon.open.dictionary.api.Error error) {
										oneButton(context, error.getMessage());
									}

									public void onWordNotFound(java.util.ArrayList<String> arraylist) {
										askToGotoDic(context, dict, searchText);
									}

									public void onIPCError(final String error) {
										_ItemListPage.sOpenDicApi = null;  // No longer valid!
										oneButton(context, Html.fromHtml(error));
									}

								});
							}

							public void onError(com.paragon.open.dictionary.api.Error error) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								oneButton(context, error.getMessage() + "\n\nWith the latest update of the Pons dictionaries, some have a bug that prevents searching in one direction.\nThis has been reported to Pons to fix. Sorry for any inconvenience.");
							}

							public void onWordNotFound(java.util.ArrayList<String> arraylist) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								askToGotoDic(context, dict, searchText);
							}

							public void onIPCError(final String error) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								_ItemListPage.sOpenDicApi = null;  // No longer valid!
								oneButton(context, Html.fromHtml(error));
							}

						});

					} catch (Exception e) {
						// Only exceptions thrown while starting the search land here; errors
						// inside the callbacks are reported there.
						Tools.handleException(e, "engine: " + engine + ", dir: " + dir + ", mExternalSearchPackageNames[dictIdx]: " + mExternalSearchPackageNames[dictIdx], false);
					}
				}
			}
		}
		// Logged even when nothing was launched, with an empty engine for unknown entries; the
		// no-dictionaries return above skips it.
		gaFuncEvent(context, engine, dir);
	}

	private static void askToGotoDic(Context ctx, final Dictionary dict, final String searchText) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		// set title
		alertDialogBuilder.setTitle("Word not found!")
			.setMessage("The dictionary app might find similar spelled words.")
			.setCancelable(true)
			.setPositiveButton("Go to Dictionary",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dict.showTranslation(searchText);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel_button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		// Called after show() because the dialog's buttons exist only once it is shown.
		rearrangeButtons(alertDialog, 2);
	}

	/**
	 * A null context, or a context of any other type, logs nothing.
	 */
	static void gaFuncEvent(Context context, String param1, String param2) {
		if (context != null) {
			if (context instanceof _ItemListPage)
				((_ItemListPage)context).gaFuncEvent(param1, param2);
			else if (context instanceof _CardEditPage)
				((_CardEditPage)context).gaFuncEvent(param1, param2);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
		if (mBgs == null) return;

        // mBgs is indexed by absolute adapter position, so it needs an entry for every list item.
        for (int i = 0; i < visibleItemCount; i++) {
        	View v = view.getChildAt(i);
        	int idx = firstVisibleItem + i;
        	v.setBackgroundResource(mBgs.get(idx));
        }
    }

	// Needed only for the AbsListView interface
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View v) {
		// Start code editing SpecialCharDialog here to get results
		Object o = v.getTag();
		if (o != null) {
			// Views without a tag are ignored. Returning false leaves the long click unconsumed.
			mWhich = (Integer)o;
			mComCode = 178;
			editInputDialog((Activity)sContext, mAlerts, R.string.ok_button, "Testing", R.string.ok_button, 0, R.string.cancel_button,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, 0, 0);
		}
		return false;
	}

	public static void noSDAvailable(Context context, String text, boolean silent) {
		text += context.getString(R.string.err_sd_card_not_accessible);
		oneButton(context, text);
	}

    public static void startAppSettings(Context ctx){
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.SeldeVo.MemorionV2"));
            ctx.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            ctx.startActivity(intent);
        }
    }
}
