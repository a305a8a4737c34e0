/*
 * Shows a lookup page that sends the entered word to an installed dictionary app or to an online
 * translation page. onCreate takes the current stack node from _ItemListPage.sTopNode and the
 * intent extras, and from the node's two languages it picks a search direction. prepareTextSearch
 * then builds the app targets through getOdaaDictionaries and appendNonOdaaDictionaries, and
 * appendNonOdaaDictionaries also builds the online language pairs. setActiveTab puts the list of
 * the chosen tab onto a row of buttons, and doButton sends a tap either to searchExternal or to
 * translateOnline. Those two methods start other activities with request codes that
 * onActivityResult handles. The static mLastActiveTab and mLastActiveButton outlive each instance,
 * so a page started by a long click can repeat the last choice.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.paragon.open.dictionary.api.Dictionary;
import com.paragon.open.dictionary.api.Direction;
import com.paragon.open.dictionary.api.Language;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;
import com.paragon.open.dictionary.api.TranslateFormat;
import com.paragon.open.dictionary.api.TranslateMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class _LookupPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
	/**
	 * Shared by every instance. The value -1 means no button has been used yet in this process.
	 * doButton sets both fields, and onCreate replays them when the page is started by a long
	 * click.
	 */
	private static int mLastActiveTab = -1;
	private static int mLastActiveButton = -1;

	/**
	 * Root layout of the page. It is hidden when a direct direction opens the first dictionary at
	 * once.
	 */
	private LinearLayout mPage;
	private ViewGroup mTitlebar;
	private EditText mSearchEdit;
	private ImageButton mTypeButton;
	private ImageButton mLanguageButton;
	private ImageButton mHistoryButton;
	private TextView mMessageText;

	private Button mAppsTab;
	private Button mOnlineTab;

	private SharedPreferences mPrefs;
	private DialogInterface.OnDismissListener mOnDismissListener;

	private CardTopNode mTopNode;
	
	/**
	 * This array and mExternalSearchPackageNames are parallel: index i holds a button label and
	 * its action string. The action string is an ODAA_MARKER-prefixed dictionary name, a package
	 * name, the COLORDICT constant or a Wikipedia language code.
	 */
	private String[] mExternalSearchNames;
	private String[] mExternalSearchPackageNames;
	/**
	 * Button icons. They are appended in step with the names as the two lists are built, so index
	 * i normally belongs to button i on the apps tab.
	 */
	private ArrayList<Drawable> mDictDrawables;

	private String mNodeName;
	private CardNode mBaseNode;
	private CardNode mNode;

	private int[] mSearchModeRadioIds = {R.id.equals_radio, R.id.start_of_radio, R.id.part_of_radio, R.id.end_of_radio, R.id.regex_radio};
	/**
	 * Chooses which dialog result onDismiss acts on. Set it just before a dialog opens. mComStage
	 * is only written to the log.
	 */
	private int mComCode = 0;
	private int mComStage = 0;

	private CardDatabase mDatabase;

	/**
	 * A value above 0 forces the search direction, and onCreate then opens the first dictionary at
	 * once with the page hidden.
	 */
	private int mDirectDirection = -1;
	
	private String mLanguage1;
	private String mLanguage2;

	final Handler mHandler = new Handler();

	/**
	 * Starts with the ten buttons of the layout. addMoreButtons replaces this array with one of 30
	 * once the extra row is inflated.
	 */
	private Button mButtons[] = new Button[10];
	/**
	 * 0 is the apps tab and 1 is the online tab. The value is saved in preferences as
	 * "searchActiveTab".
	 */
	private int mActiveTab = 0;
	private String mSearchText = "";
	/**
	 * Search direction: 0 searches both ways, 1 searches from language1 to language2, and 2
	 * searches the reverse way. getOdaaDictionaries, setLanguageIcon and the online pairs all read
	 * it.
	 */
	private int mSearchDir = 0;
	private boolean mInCard = false;
	private boolean mAllowRegEx = false;

	/**
	 * Dictionaries from the open dictionary API. Their order matches the first entries of
	 * mExternalSearchNames, because those entries are appended first, so searchExternal can use
	 * the button index for both arrays.
	 */
	public Dictionary[] sDictionaries;
	private static String TAG = "SearchAndTranslatePage";

	/**
	 * Put in front of each dictionary entry in the action list, so searchExternal can tell API
	 * dictionaries from plain package names.
	 */
	private final String ODAA_MARKER = "ODAA: ";
	public final String SEARCH_ACTION_FORA      = "com.ngc.fora.action.QUERY";
	public final String FORA_PACKAGE_NAME       = "com.ngc.fora";
	public final String FORADICT                = "Fora Dict";

	public final String SEARCH_ACTION_COLORDICT = "colordict.intent.action.SEARCH";
	public final String COLORDICT               = "ColorDict";
	public final String COLORDICT_PACKAGE_NAME  = "com.socialnmobile.colordict";

	public final String DICT_CC                 = "dict.cc";
	public final String DICT_CC_PACKAGE_NAME    = "cc.dict.dictcc";

	public final String WIKIPEDIA               = "Wikipedia";
	public final String LEO_WEB                 = "LEO online";
	public final String PONS_WEB                = "PONS online";
	public final String SEARCH_ACTION2          = "slovoed.intent.action.SEARCH";

	public final String EXTRA_QUERY = "EXTRA_QUERY";

	public final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
	public final String EXTRA_HEIGHT = "EXTRA_HEIGHT";
	public final String EXTRA_WIDTH  = "EXTRA_WIDTH";
	public final String EXTRA_GRAVITY = "EXTRA_GRAVITY";
	public final String EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";
	public final String EXTRA_MARGIN_TOP = "EXTRA_MARGIN_TOP";
	public final String EXTRA_MARGIN_BOTTOM = "EXTRA_MARGIN_BOTTOM";
	public final String EXTRA_MARGIN_RIGHT  = "EXTRA_MARGIN_RIGHT";

	/**
	 * Every installed package name, each preceded by a newline. appendNonOdaaDictionaries rebuilds
	 * it.
	 */
	public String mAllPackageNames = "";
	public String[] mLangPairsGoogle = null;
	public String[] mLangPairsLeo = null;
	public String mLangNat = "";
	/**
	 * Index into sDictionaries of a dictionary whose direction is exactly language1 to language2
	 * ([0]) or the reverse ([1]). The value is -1 when there is none.
	 */
	public int[] sPackageIdxs;
	public String[] mLangPairsPons = null;
	/**
	 * Set by the "More..." online button. The online pairs are then built from the full language
	 * resource array instead of the preferred languages, and "More..." is no longer offered.
	 */
	private boolean mShowMoreOnlineLanguage = false;
	private boolean mAllowMoreOnlineLanguage = true;
	private boolean mStartedByLongClick = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Tools.configOrientationChange(this);

		setContentView(R.layout.search_and_translate_page);

		int fieldIdx;

		mContext = this;
		mOnDismissListener = this;

		{
			// The node tree comes from a static field of the list page. If that field is empty the
			// page cannot resolve its node, so it closes at once.
			mTopNode = _ItemListPage.sTopNode;
			if (mTopNode == null) {
				finish();
				return;
			}
		}

		Intent intent = getIntent();
		mNodeName = intent.getStringExtra("nodeName");
		fieldIdx = intent.getIntExtra("fieldIdx", -1);
		mInCard = intent.getBooleanExtra("inCard", false);

		mDirectDirection = intent.getIntExtra("directDirection", 0);
		mStartedByLongClick = intent.getBooleanExtra("isLongClick", false);

		// nodeName is a path separated by slashes. For example, "Lang/Verbs" resolves through
		// getNode(["Lang", "Verbs"]).
		if (mNodeName == null) {
			mNode = mTopNode;
		} else {
			mNode = mTopNode.getNode(mNodeName.split("/"));
		}

		// A direction is chosen only when both languages are set. fieldIdx 0 gives 1, fieldIdx 1
		// gives 2, and any other value keeps 0. For example, a tap on the second field of a
		// two-language stack gives 2, unless getWizMod() is below 2, which resets it to 0.
		mSearchDir = 0;
		if ( !mNode.getLanguage1().equals("") && ! mNode.getLanguage2().equals("") ) {
			if (fieldIdx == 0) {
				mSearchDir = 1;
			} else if (fieldIdx == 1) {
				mSearchDir = 2;
			}
		}
		if (mNode.getWizMod() < 2) {
			mSearchDir = 0;
		}
		// Regular expressions are allowed only when no field index was passed.
		mAllowRegEx = (fieldIdx < 0); // default=false

		// set mSearchDir depending on languages but ...
		mLanguage1 = mNode.getLanguage1();
		mLanguage2 = mNode.getLanguage2();
		// When both stack languages are equal and differ from the native language, the page
		// searches from the stack language toward the native one. For example, two French fields
		// and native German give language1 German, language2 French and direction 2.
		if (mLanguage1.equals(mLanguage2) && ! mLanguage1.equals(Settings.sNativeLanguage)) {
			mSearchDir = 2;
			mLanguage1 = Settings.sNativeLanguage;
		}
		// An explicit direct direction overrides every rule above.
		if (mDirectDirection > 0) {
			mSearchDir = mDirectDirection;
		}

		// This first call scans the dictionaries. It must come before initViews and setActiveTab,
		// because they read the name and drawable lists it fills.
		prepareTextSearch(mInCard, true, mLanguage1, mLanguage2);

		// reset the last found regular expression marker
		Tools.sLastRegExFound = null;

		if (Settings.mContext == null) {
			Settings.mContext = this;
		}
		// Restores the tab that onPause saved.
		mActiveTab = _PrefPage.getPrefs(this).getInt("searchActiveTab", 0); // or 1 online translation

		if (mDirectDirection > 0) {
			// start without showing our GUI
			mActiveTab = 0;
		}

		// Caps the stored tab at 1, the highest tab index.
		mActiveTab = Math.min(1, mActiveTab);
		mSearchText = Settings.getLookupText();

		initViews();
		setActiveTab(mActiveTab);
		setLanguageIcon();

		// Cancel is the default result. Only the success branch for request 206 replaces it with
		// RESULT_OK and the chosen fields.
		setResult(Activity.RESULT_CANCELED, getIntent());

		// Direct mode opens the entry of button 0 with the forced direction and hides the page.
		// The result comes back as request 206 and closes the page.
		if ((mDirectDirection > 0) && (sDictionaries != null) && (sDictionaries.length > 0)) {
			//--- start selected dict as one time action
			searchExternal(mContext, mSearchText, mButtons[0].getText().toString(), 0, false, mDirectDirection);
			mPage.setVisibility(View.GONE);
			// on return, see onActivityResult(...
			return;
		}

		// In portrait, 100 ms later, a synthetic touch down and touch up at (0,0) go to the search
		// field, and then its whole text is selected.
		if (Tools.sIsPortrait) {

			//--- simulate click to position cursor after search string and
			//    show cursor properly

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();
					int x = 0;
					int y = 0;

					MotionEvent motionEvent = MotionEvent.obtain(
							downTime,
							eventTime,
							MotionEvent.ACTION_DOWN,
							x,
							y,
							0
					);
					// Dispatch touch event to view
					mSearchEdit.dispatchTouchEvent(motionEvent);

					motionEvent = MotionEvent.obtain(
							downTime,
							eventTime,
							MotionEvent.ACTION_UP,
							x,
							y,
							0
					);

					mSearchEdit.dispatchTouchEvent(motionEvent);

					mSearchEdit.setSelection(0, mSearchText.length());
				}
			}, 100);
		}

		// On a fresh start the whole text is selected, so typing replaces it.
		if (savedInstanceState == null) {
			// select search text for deletion
			mSearchEdit.setSelection(0, mSearchText.length());
		}

		// A long-click start repeats the last tab and button 100 ms later, after onCreate has
		// returned. doButton does nothing but show a toast if the field is empty.
		if ((mLastActiveTab >= 0) && mStartedByLongClick) {
			// long click activates the last active icon
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setActiveTab(mLastActiveTab);
					doButton(mLastActiveButton);
				}
			}, 100);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Reads the field directly and stores the text and the active tab, so the next instance
		// starts with the same word and tab.
		mSearchText = mSearchEdit.getText().toString();
		Settings.setLookupText(mSearchText);
		SharedPreferences.Editor editor = _PrefPage.getPrefs((ContextWrapper)mContext).edit();
		editor.putInt("searchActiveTab", mActiveTab);
		editor.apply();
	}

	@Override
	public void onBackPressed () {
		finish();
	}

	@Override
	public void onClick(View view) {
		getIntent();
		switch (view.getId()) {
			case R.id.help_button:
				switch (mActiveTab) {
					case 0: Alerts.showHelpText(mContext, R.string.more_search_apps_help); break;
					case 1: Alerts.showHelpText(mContext, R.string.translate_online_help); break;
				}
				break;
			case R.id.title_image:
				finish();
				break;
			case R.id.language_button:
				// Switches between 1 and 2, and a direction of 0 becomes 2. prepareTextSearch sees
				// the changed direction and rebuilds the lists, and the buttons and flag icon are
				// then redrawn.
				mSearchDir = (mSearchDir == 2) ? 1 : 2;
				prepareTextSearch(mInCard, false, mLanguage1, mLanguage2);
				setActiveTab(mActiveTab);
				setLanguageIcon();
				break;
			case R.id.search_edit:
				// Clears the field only when the last recorded touch-down x is above 80.
				if (Tools.sDownPosX > 80) {
					mSearchEdit.setText("");
				}
				break;
			case R.id.search_type_button:
				Alerts.shortToast(mContext, R.string.translate_text_hint);
				break;
			case R.id.history_button:
				// 279 tells onDismiss to copy the chosen history entry into the field.
				mComCode = 279;
				if (Settings.sColorDlgs) {
					// With coloured dialogs the history list drops down under the title bar, lined
					// up with the field and as wide as the field plus the history button.
					Alerts.sDialogPosition = new Rect(mSearchEdit.getLeft(), mTitlebar.getHeight(), -1, -1 );
					Alerts.sDialogWidth = mSearchEdit.getWidth() + mHistoryButton.getWidth();
					Alerts.sDialogAllowDim = false;
				}
				Alerts.selectionDialog(mContext, mOnDismissListener, "", Settings.getHelpSearchHistory(8), false,
						Settings.sColorDlgs ? R.style.pull_down_animation : 0);
				break;
			case R.id.message_text:
				Alerts.showHelpText(mContext, R.string.pons_is_missing_help);
				break;
			case R.id.apps_tab:
				setActiveTab(0);
				break;
			case R.id.online_tab:
				setActiveTab(1);
				break;
			// The ids button_1 to button_30 map to indices 0 to 29. Ids from button_11 on exist
			// only after addMoreButtons has inflated the extra row.
			case R.id.button_1:
				//--- start search in first in apps
				doButton(0);
				break;
			case R.id.button_2:
				doButton(1);
				break;
			case R.id.button_3:
				doButton(2);
				break;
			case R.id.button_4:
				doButton(3);
				break;
			case R.id.button_5:
				doButton(4);
				break;
			case R.id.button_6:
				doButton(5);
				break;
			case R.id.button_7:
				doButton(6);
				break;
			case R.id.button_8:
				doButton(7);
				break;
			case R.id.button_9:
				doButton(8);
				break;
			case R.id.button_10:
				doButton(9);
				break;
			// only shown after add more
			case R.id.button_11:
				doButton(10);
				break;
			case R.id.button_12:
				doButton(11);
				break;
			case R.id.button_13:
				doButton(12);
				break;
			case R.id.button_14:
				doButton(13);
				break;
			case R.id.button_15:
				doButton(14);
				break;
			case R.id.button_16:
				doButton(15);
				break;
			case R.id.button_17:
				doButton(16);
				break;
			case R.id.button_18:
				doButton(17);
				break;
			case R.id.button_19:
				doButton(18);
				break;
			case R.id.button_20:
				doButton(19);
				break;
			case R.id.button_21:
				doButton(20);
				break;
			case R.id.button_22:
				doButton(21);
				break;
			case R.id.button_23:
				doButton(22);
				break;
			case R.id.button_24:
				doButton(23);
				break;
			case R.id.button_25:
				doButton(24);
				break;
			case R.id.button_26:
				doButton(25);
				break;
			case R.id.button_27:
				doButton(26);
				break;
			case R.id.button_28:
				doButton(27);
				break;
			case R.id.button_29:
				doButton(28);
				break;
			case R.id.button_30:
				doButton(29);
				break;
		}
	}
		
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Passes the touch to Tools first. Returning false lets the click listener still run on
		// the search field.
		Tools.onTouch(mContext, view, event);

		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		int type;

		// A dismissal without a dialog counts as a positive answer.
		if (dialog == null) {
			Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
		}

		Tools.logProg(TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage);
		switch (mComCode) {
			// 211 holds a direction choice: index 0 gives direction 1, any other non-negative
			// index gives 2, and a negative index leaves everything unchanged.
			case 211:
				if (Alerts.sIntResult >= 0) {
					mSearchDir = (Alerts.sIntResult == 0) ? 1 : 2;
					prepareTextSearch(mInCard, false, mLanguage1, mLanguage2);
					setActiveTab(mActiveTab);
					setLanguageIcon();
				}
				break;
			case 279:
				if (Alerts.isPositive()) {
					// Puts the chosen history text in the field and the cursor at its end.
					mSearchEdit.setText(Alerts.sTextResult);
					mSearchEdit.setSelection(mSearchEdit.getText().length());
				}
				break;
			case 419:
				if (Alerts.isPositive()) {
					type = _SearchHelpPage.getTypeFromTextResult(mContext);
					// The chosen search type picks the next page. Types 0, 1 and 3 to 6 close this
					// page after starting the next one, and type 2 leaves it open.
					switch (type) {
						case 0:
							if (mNode != null) {
								_SearchHelpPage.gotoCardSearch(this, mNode, TAG, true);
								finish();
							} else {
								Alerts.shortToast(mContext, "Error: Stack not defined", Gravity.TOP);
							}
							break;
						case 2:
							_SearchHelpPage.gotoStackSearch(this, mNode, TAG, true);
							break;
						case 1:
							_SearchHelpPage.gotoFilter(this, mNode, TAG, true);
							finish();
							break;
						case 3:
						case 4:
						case 5:
						case 6:
							_SearchHelpPage.gotoSearchHelp(this, mNode, TAG, type, true);
							finish();
							break;
					}
				}
				break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String[] fields;
		Intent intent;

		switch (requestCode) {
			// Request 200 comes back from the translate page or a browser. A page started by a
			// long click then closes, so it returns straight to the caller.
			case 200:
				if (mStartedByLongClick) {
					finish();
				}
				break;
			case 206:
				// A _CopyPage that returns OK with fields passes them back to this page's caller
				// through the original intent. On any other outcome, only direct mode closes the
				// page, because its own view is hidden.
				if ((resultCode == Activity.RESULT_OK) && (data != null)) {
					fields = data.getStringArrayExtra("fields");

					intent = getIntent();
					intent.putExtra("fields", fields);

					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {			
					if (mDirectDirection > 0) {
						finish();
					}
				}
				break;
			case 203:
				// A dictionary pick for request 203 returns its subject and text. They are shown
				// in _CopyPage in copy mode, started as request 206 so that its result goes
				// through the handler above.
				if ((resultCode == Activity.RESULT_OK) && (data != null)) {
					Tools.logLineNumber(TAG);
					intent = new Intent(mContext, _CopyPage.class);
					intent.putExtra("searchText", data.getStringExtra(Intent.EXTRA_SUBJECT));
					intent.putExtra("directToCopy", true);
					intent.putExtra("allowChangeTarget", false); // cannot copy again via Download
					intent.putExtra("dictIdx", -1); // index of search app
					intent.putExtra("html", "");
					intent.putExtra("text", data.getStringExtra(Intent.EXTRA_SUBJECT) + "\n" + data.getStringExtra(Intent.EXTRA_TEXT) );
					intent.putExtra("createCard", false);
					mActivity.startActivityForResult(intent, 206);
				}
				break;
			case 207:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	private void setActiveTab(int tab) {
		String[] leoLanguages;
		String[] ponsLanguages;
		String[] googleLanguages;

		mActiveTab = tab;

		// Hides every button first, so buttons past the end of the new list stay hidden.
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i].setVisibility(View.GONE); // hide now, show when selected
		}
		// Both tabs get bar colour 5, then the active tab is set to colour 4.
		mAppsTab.setBackgroundResource(Tools.sColorBarId[5]);
		mOnlineTab.setBackgroundResource(Tools.sColorBarId[5]);

		mLanguageButton.setVisibility(View.VISIBLE);
		mMessageText.setVisibility(View.GONE);

		if (tab == 0) {
			mAppsTab.setBackgroundResource(Tools.sColorBarId[4]);

			// "More..." is always the last entry of the apps list.
			String[] externalPlus = Tools.appendStrings(mExternalSearchNames, "More...");

			// The extra row is inflated only when the list is longer than the buttons and the stub
			// is still in the layout. For example, 12 names plus "More..." make 13 entries, more
			// than 10 buttons, so the row is inflated. Entries past the 30th get no button.
			if ((externalPlus.length > mButtons.length) && (findViewById(R.id.more_buttons_stub) != null)) {
				addMoreButtons();
			}

			for (int i = 0; i < mButtons.length; i++) {
				if (i < externalPlus.length) {

					// The tag is the list index. On the online tab it is shifted by
					// mButtons.length.
					mButtons[i].setTag(i);
					mButtons[i].setText(Tools.addIconsCurly(this, externalPlus[i], 1));
					mButtons[i].setVisibility((i < externalPlus.length) ? View.VISIBLE : View.GONE);
					// Labels longer than 24 characters are drawn at 12sp.
					if (externalPlus[i].length() > 24) mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

					try {
						if ((mDictDrawables != null) && (i < mDictDrawables.size())) {
							Drawable dictDrawable = mDictDrawables.get(i);
							if (dictDrawable != null) {
								// The icon side is the functions_height dimension, cut to 60
								// percent on screens under 6 inches diagonal, so 100 px becomes 60
								// px.
								int heightL = getResources().getDimensionPixelSize(R.dimen.functions_height);
								if (Tools.sScreenDiag < 6.0f) {
									heightL = heightL * 60 / 100;
								}

								Drawable drawable = Tools.resize(this, dictDrawable, heightL, heightL);
								mButtons[i].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							}
						}
					} catch (Exception e) {
						// If an icon fails, that button loses its icon, the error is reported, and
						// the loop goes on.
						mButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						Tools.handleException(mContext, mHandler, e, "item: " + externalPlus[i], false);
					}
				}
			}
			mMessageText.setVisibility(View.VISIBLE);
		} else if (tab == 1) { // online translation
			mOnlineTab.setBackgroundResource(Tools.sColorBarId[4]);

			// Without Google pairs, one plain "Google Translate" entry stands in. Each
			// appendStrings call puts the new group in front, so PONS [P], LEO [L] and Google [G]
			// end up ordered P, L, G and then "More...".
			googleLanguages = (mLangPairsGoogle != null) ? mLangPairsGoogle : new String[] { "Google Translate" };
			leoLanguages = mLangPairsLeo;
			ponsLanguages = mLangPairsPons;

			if (leoLanguages != null) {
				// LEO pairs have priority
				googleLanguages = Tools.appendStrings(leoLanguages, googleLanguages);
			}
			if (ponsLanguages != null) {
				// PONS pairs have top priority
				googleLanguages = Tools.appendStrings(ponsLanguages, googleLanguages);
			}

			if (mAllowMoreOnlineLanguage) {
				googleLanguages = Tools.appendStrings(googleLanguages, "More...");
			}

			CharSequence[] googleLanguages2 = Tools.addIconsCurly(mContext, googleLanguages, 1);

			if ((googleLanguages2.length > mButtons.length) && (findViewById(R.id.more_buttons_stub) != null)) {
				addMoreButtons();
			}

			for (int i = 0; i < mButtons.length; i++) {
				if (i < googleLanguages2.length) {
					// Online buttons carry the index plus the button count, and they have no
					// icons.
					mButtons[i].setTag(i + mButtons.length);
					mButtons[i].setText(googleLanguages2[i]);
					mButtons[i].setVisibility((i < googleLanguages2.length) ? View.VISIBLE : View.GONE);
					if (googleLanguages2[i].length() > 24) mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

					mButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
		}
	}

	private void addMoreButtons() {
		// A ViewStub can be inflated only once, so setActiveTab calls this method only while the
		// stub can still be found.
		ViewStub buttonStub = (ViewStub) findViewById(R.id.more_buttons_stub);
		LinearLayout addedButtons = (LinearLayout) buttonStub.inflate();
		// The first ten buttons are looked up again, and the twenty new ones come from the
		// inflated row. The array length then tells setActiveTab and doButton how many buttons
		// exist.
		mButtons = new Button[30];

		mButtons[0] = (Button) findViewById(R.id.button_1);
		mButtons[1] = (Button) findViewById(R.id.button_2);
		mButtons[2] = (Button) findViewById(R.id.button_3);
		mButtons[3] = (Button) findViewById(R.id.button_4);
		mButtons[4] = (Button) findViewById(R.id.button_5);
		mButtons[5] = (Button) findViewById(R.id.button_6);
		mButtons[6] = (Button) findViewById(R.id.button_7);
		mButtons[7] = (Button) findViewById(R.id.button_8);
		mButtons[8] = (Button) findViewById(R.id.button_9);
		mButtons[9] = (Button) findViewById(R.id.button_10);
		mButtons[10] = (Button) addedButtons.findViewById(R.id.button_11);
		mButtons[11] = (Button) addedButtons.findViewById(R.id.button_12);
		mButtons[12] = (Button) addedButtons.findViewById(R.id.button_13);
		mButtons[13] = (Button) addedButtons.findViewById(R.id.button_14);
		mButtons[14] = (Button) addedButtons.findViewById(R.id.button_15);
		mButtons[15] = (Button) addedButtons.findViewById(R.id.button_16);
		mButtons[16] = (Button) addedButtons.findViewById(R.id.button_17);
		mButtons[17] = (Button) addedButtons.findViewById(R.id.button_18);
		mButtons[18] = (Button) addedButtons.findViewById(R.id.button_19);
		mButtons[19] = (Button) addedButtons.findViewById(R.id.button_20);
		mButtons[20] = (Button) addedButtons.findViewById(R.id.button_21);
		mButtons[21] = (Button) addedButtons.findViewById(R.id.button_22);
		mButtons[22] = (Button) addedButtons.findViewById(R.id.button_23);
		mButtons[23] = (Button) addedButtons.findViewById(R.id.button_24);
		mButtons[24] = (Button) addedButtons.findViewById(R.id.button_25);
		mButtons[25] = (Button) addedButtons.findViewById(R.id.button_26);
		mButtons[26] = (Button) addedButtons.findViewById(R.id.button_27);
		mButtons[27] = (Button) addedButtons.findViewById(R.id.button_28);
		mButtons[28] = (Button) addedButtons.findViewById(R.id.button_29);
		mButtons[29] = (Button) addedButtons.findViewById(R.id.button_30);
	}

	private void initViews() {
		mPage = (LinearLayout)findViewById(R.id.page);
		mPage.setBackgroundColor(Tools.sPageColors[0]);

		mTitlebar = (ViewGroup)findViewById(R.id.title_bar);
		mTitlebar.setBackgroundColor(Tools.sBarColorBg);

		mLanguageButton = (ImageButton) mTitlebar.findViewById(R.id.language_button);
		mTypeButton = (ImageButton) mTitlebar.findViewById(R.id.search_type_button);

		mSearchEdit = (EditText)findViewById(R.id.search_edit);
		Tools.setEditTextBg(mSearchEdit);
		mSearchEdit.setText(mSearchText);
		// The watcher keeps mSearchText equal to the field text.
		mSearchEdit.addTextChangedListener(new InputTextWatcher());
		mSearchEdit.setOnClickListener(this);
		mSearchEdit.setOnTouchListener(this);
		mSearchEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);

		mHistoryButton = (ImageButton) mTitlebar.findViewById(R.id.history_button);

		mMessageText = (TextView) findViewById(R.id.message_text);

		mAppsTab = (Button) findViewById(R.id.apps_tab);
		mOnlineTab = (Button) findViewById(R.id.online_tab);

		mButtons[0] = (Button) findViewById(R.id.button_1);
		mButtons[1] = (Button) findViewById(R.id.button_2);
		mButtons[2] = (Button) findViewById(R.id.button_3);
		mButtons[3] = (Button) findViewById(R.id.button_4);
		mButtons[4] = (Button) findViewById(R.id.button_5);
		mButtons[5] = (Button) findViewById(R.id.button_6);
		mButtons[6] = (Button) findViewById(R.id.button_7);
		mButtons[7] = (Button) findViewById(R.id.button_8);
		mButtons[8] = (Button) findViewById(R.id.button_9);
		mButtons[9] = (Button) findViewById(R.id.button_10);
	}

	private void setLanguageIcon() {
		String flags[];
		Bitmap bmp;

		String lang1 = Tools.getLangShort(mLanguage1);
		String lang2 = Tools.getLangShort(mLanguage2);

		// The flag order follows the direction: with direction 2, language2 is drawn first. The
		// first slot is always empty.
		if (mSearchDir == 2) {
			flags = new String[] {"", lang2, lang1};
		} else {
			flags = new String[] {"", lang1, lang2};
		}

		bmp = Tools.makeTwoFlagBmp(mContext, flags, 1, 1);
		mLanguageButton.setImageBitmap(bmp);
	}

	/**
	 * Cache of the inputs of the last rebuild. The direction -2 can never match a real one, so the
	 * first call always rebuilds.
	 */
	private String lastSearchLang1 = "", lastSearchLang2 = "";
	private int lastSearchDir = -2; // < 0 is invalid
	private String HINT_OFFLINE_DIC = "You can add offline dictionaries here.";

	/**
	 * Rebuilds the target lists only when a language or the direction has changed since the last
	 * rebuild, and otherwise returns scanDicts unchanged. Names and actions are collected as
	 * entries each preceded by a newline, in two builders. substring(1) drops the first newline
	 * before the split, so "\nA\nB" becomes ["A", "B"]. The value returned is the value
	 * getOdaaDictionaries returns for scanDicts.
	 */
	public boolean prepareTextSearch(boolean inCard, boolean scanDicts, String language1, String language2) {
		mInCard = inCard;

		if (!lastSearchLang1.equals(language1) || !lastSearchLang2.equals(language2) || (mSearchDir != lastSearchDir) ){
			// if something changed, do new search
			lastSearchLang1 = language1;
			lastSearchLang2 = language2;
			lastSearchDir = mSearchDir;

			StringBuilder searchNames = new StringBuilder();
			StringBuilder actions = new StringBuilder();

			SystemClock.elapsedRealtime();

			// Fresh icon list. Both builders below append one drawable per name they add.
			mDictDrawables = new ArrayList<Drawable>();

			scanDicts = getOdaaDictionaries(scanDicts, mSearchDir, searchNames, actions, language1, language2);
			appendNonOdaaDictionaries(searchNames, actions,language1, language2);

			// With no names, the apps tab shows only "More...", and a null action array sends
			// searchExternal to the dictionary branch.
			if ((searchNames.length() > 1) && (actions.length() > 0)) {
				mExternalSearchNames = searchNames.substring(1).toString().split("\n", -1);
				mExternalSearchPackageNames = actions.substring(1).toString().split("\n", -1);

				for (int i = 0; i < mExternalSearchNames.length; i++) {
				}
			} else {
				mExternalSearchNames = new String[0];
				mExternalSearchPackageNames = null;
				mDictDrawables = new ArrayList<Drawable>();
			}
		}

		return scanDicts;
	}

	/**
	 * Loads a translation page in the background while a _CopyPage already opened shows it. The
	 * result is passed through the html field, not through the return value.
	 */
	private class OnlineTranslation extends AsyncTask<String, String, String> {
		public void start(String text) {
			// Runs on the thread pool, so it does not wait behind other tasks on the default
			// serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
		}

		String html;
		String buttonText;

		public OnlineTranslation(String buttonText) {
			this.buttonText = buttonText;
		}

		@Override
		protected void onPreExecute() {
			// Opens _CopyPage at once with empty html, so the page appears before the download
			// ends.
			html = "";

			_CopyPage.sText = "";

			Tools.logLineNumber(TAG);
			Intent intent = new Intent(mContext, _CopyPage.class);
			intent.putExtra("searchText", mSearchText);
			intent.putExtra("searchDir", -1); // no dir
			intent.putExtra("html", html);
			if (buttonText.contains("Google")) {
				intent.putExtra("url", mSearchText);
			}
			intent.putExtra("createCard", false);
			intent.putExtra("isLeo", buttonText.contains("LEO"));
			intent.putExtra("allowCopy", false);
			intent.putExtra("directToCopy", false);

			((Activity)mContext).startActivityForResult(intent, 202);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Reads the two codes in braces from the label. For example, "LEO  {de} <-> {en}"
				// gives lang1 "de" and lang2 "en".
				int leftIdx = buttonText.indexOf('{') + 1;
				int rightIdx = buttonText.indexOf('}', leftIdx);
				int leftIdx2 = buttonText.indexOf('{', rightIdx) + 1;
				int rightIdx2 = buttonText.indexOf('}', leftIdx2);
				String lang1 = buttonText.substring(leftIdx, rightIdx);
				String lang2 = buttonText.substring(leftIdx2, rightIdx2);

				String request = URLEncoder.encode(mSearchText, "UTF-8");
				if (buttonText.contains("LEO")) {
					// A LEO pair is looked up in both orders. Its index selects the URL path in
					// LEO_LANGUAGE_PAIRS_CONV.
					int idx = Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, lang1 + lang2);
					if (idx < 0) {
						idx = Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, lang2 + lang1);
					}
					if (idx >= 0) {
						html = FileIo.downloadStringFromUrl("https://pda.leo.org/" + Constants.LEO_LANGUAGE_PAIRS_CONV[idx] + "/" + request  , 1, "Word or Page not found");
					} else {
						html = "Invalid language pair for LEO, please contact support@lookup-app.example.";
					}
				} else if (buttonText.contains("Google")) {
					try {
						html = FileIo.downloadStringFromUrl("https://translate.google.com/m/translate#view=home&op=translate&sl=" + lang1 + "&tl=" + lang2 + "&text=" + request, 3, "Page not found");
					} catch (UnsupportedEncodingException e) {
						Tools.logProg("SearchText: " + mSearchText);
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_translation_failed);
					}
				} else {
					// The PONS URL needs "zh" in place of "zh-cn", and it takes the two codes
					// joined with no separator.
					lang1 = lang1.replace( "zh-cn", "zh");
					lang2 = lang2.replace( "zh-cn", "zh");
					String langPair = lang1 + lang2;
					html = FileIo.downloadStringFromUrl("https://mobile.pons.com/de/dict/search/mobile-results/" + langPair + "/" + request  , 1, "Page not found");
					// Removes the page part from the first "<div data-role" up to the result list.
					// Then, if both marks are found, it removes everything from the "ma_content"
					// div up to "</body>". Each cut happens only when both of its marks are found
					// after position 0.
					int idx1 = html.indexOf("<div data-role");
					int idx2 = html.indexOf("<div class=\"result_list\"");
					// cut the page part between the header and the result list
					if ( (idx1 > 0)  && (idx2 > 0) ) {
						html = html.substring(0, idx1) + html.substring(idx2);
						idx1 = html.indexOf("<div id=\"ma_content\"");
						idx2 = html.indexOf("</body>");
						if ((idx1 > 0) && (idx2 > 0)) {
							html = html.substring(0, idx1) + html.substring(idx2);
						}
					}
				}
			} catch (Exception e) {
				Tools.handleException(mContext, mHandler, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// If _CopyPage cannot take the html yet, the call is retried once after one second.
			if (!_CopyPage.setHtlm(html)) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_CopyPage.setHtlm(html);
					}
				}, 1000);
			}
		}
	}

	private void doButton(int index) {
		// Reads the field again, because the button may be hit before the watcher has run.
		mSearchText = mSearchEdit.getText().toString();

		String action = mButtons[index].getText().toString();
		if (mSearchText.isEmpty()) {
			Alerts.longToast(mContext, R.string.info_edit_is_empty);
		} else {
			// Only a search that is actually started is stored for the long-click replay.
			mLastActiveTab = mActiveTab;
			mLastActiveButton = index;

			switch (mActiveTab) {
				case 0:
					// The negation of mInCard is passed as the inCard argument of searchExternal.
					searchExternal(mContext, mSearchText, action, index, !mInCard, mSearchDir); // index -> selected App
					break;
				case 1:
					translateOnline(action, mSearchText);
					break;
				default:
					Alerts.shortToast(mContext, R.string.toast_invalid_button);
			}
		}
	}

	private void translateOnline(String action, String searchText) {
		// The plain "Google Translate" entry has no "->". It opens the in-app translate page with
		// the node's languages in the order of the direction.
		if (action.contains("Google")  && !action.contains("->")) {
			//--- translate with our translate page
			CardNode node = mNode;
			String sourceLang;
			String targetLang;
			int mode;
			Intent intent;

			Tools.logLineNumber(TAG);
			intent = new Intent(mContext, _TranslatePage.class);
			intent.putExtra("node", node.getFullName());
			intent.putExtra("source", searchText);

			if (mSearchDir == 2) {
				sourceLang = node.getLanguage2();
				targetLang = node.getLanguage1();
			} else {
				sourceLang = node.getLanguage1();
				targetLang = node.getLanguage2();
			}
			gaFuncEvent("GoogleTranslate", sourceLang + " >> " + targetLang);
			intent.putExtra("sourceLang", sourceLang);
			intent.putExtra("targetLang", targetLang);
			// Mode 2 is used inside a card, 0 on the top node and 1 on any other node.
			if (mInCard) {
				mode = 2;
			} else {
				if (node == mTopNode) {
					mode = 0;
				} else {
					mode = 1;
				}
			}
			intent.putExtra("mode", mode);
			((Activity)_ItemListPage.sContext).startActivityForResult(intent, 200);
		} else if (action.contains("Google")) {
			int leftIdx = action.indexOf('{') + 1;
			int rightIdx = action.indexOf('}', leftIdx);
			int leftIdx2 = action.indexOf('{', rightIdx) + 1;
			int rightIdx2 = action.indexOf('}', leftIdx2);
			String lang1 = action.substring(leftIdx, rightIdx);
			String lang2 = action.substring(leftIdx2, rightIdx2);
			String url = searchText;
			try {
				String request = URLEncoder.encode(searchText, "UTF-8");
				url = "https://translate.google.com/m/translate#view=home&op=translate&sl="+ lang1 + "&tl=" + lang2 + "&text=" + request;

				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 200);
			} catch (android.content.ActivityNotFoundException e) {
				Tools.logProg("SearchText: " + url);
				Tools.handleException(mContext, mHandler, e);
				Alerts.shortToast(mContext, R.string.toast_activity_not_found);
			} catch (Exception e) {
				Tools.logProg("SearchText: " + url);
				Tools.handleException(mContext, mHandler, e);
				Alerts.shortToast(mContext, R.string.toast_translation_failed);
			}
		} else if (action.contains("LEO")) {
			gaFuncEvent(action, null);
			// LEO pairs are matched in both orders. An unknown pair shows a dialog instead of
			// opening a browser.
			int leftIdx = action.indexOf('{') + 1;
			int rightIdx = action.indexOf('}', leftIdx);
			int leftIdx2 = action.indexOf('{', rightIdx) + 1;
			int rightIdx2 = action.indexOf('}', leftIdx2);
			String lang1 = action.substring(leftIdx, rightIdx);
			String lang2 = action.substring(leftIdx2, rightIdx2);
			String request = searchText;
			try {
				request = URLEncoder.encode(mSearchText, "UTF-8");
				int idx = Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, lang1 + lang2);
				if (idx < 0) {
					idx = Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, lang2 + lang1);
				}
				if (idx >= 0) {
					String url = "https://pda.leo.org/" + Constants.LEO_LANGUAGE_PAIRS_CONV[idx] + "/" + request;
					startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 200);
				} else {
					Alerts.oneButton(mContext, R.string.dlg_invalid_language_pair_for_leo);
				}
			} catch (android.content.ActivityNotFoundException e) {
				Tools.logProg("SearchText: " + request);
				Tools.handleException(mContext, mHandler, e);
				Alerts.shortToast(mContext, R.string.toast_activity_not_found);
			} catch (Exception e) {
				Tools.handleException(mContext, mHandler, e);
			}
		} else if (action.contains("PONS")) {
			int leftIdx = action.indexOf('{') + 1;
			int rightIdx = action.indexOf('}', leftIdx);
			int leftIdx2 = action.indexOf('{', rightIdx) + 1;
			int rightIdx2 = action.indexOf('}', leftIdx2);
			String lang1 = action.substring(leftIdx, rightIdx);
			String lang2 = action.substring(leftIdx2, rightIdx2);
			String request = searchText;
			try {
				request = URLEncoder.encode(searchText, "UTF-8");
				// Same code changes as the PONS download: "zh-cn" becomes "zh", and the two codes
				// are joined.
				lang1 = lang1.replace( "zh-cn", "zh");
				lang2 = lang2.replace( "zh-cn", "zh");
				String langPair = lang1 + lang2;
				String url = "https://mobile.pons.com/de/dict/search/mobile-results/" + langPair + "/" + request  ;
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 200);
			} catch (ActivityNotFoundException e) {
				Tools.logProg("SearchText: " + request);
				Tools.handleException(mContext, mHandler, e);
				Alerts.shortToast(mContext, R.string.toast_activity_not_found);
			} catch (Exception e)  {
				Tools.handleException(mContext, mHandler, e);
			}
		} else if (action.contains("More...")) {
			// Setting lastSearchLang1 to a value no language has forces prepareTextSearch to
			// rebuild, this time with the full language list.
			mShowMoreOnlineLanguage = true;
			lastSearchLang1 = "unvalid";
			prepareTextSearch(mInCard, false, mLanguage1, mLanguage2);
			setActiveTab(mActiveTab);
			Alerts.oneButton(mContext, R.string.hint_lang_combination_based_on_preferred_langs);
		}
	}
	
	private void searchExternal(Context context, String searchText, String searchName, int idx, boolean inCard, int dirMode) {
		String action = "";
		String label = "";

		// "More..." only shows help and logs no event.
		if (searchName.contains("More...")) {
			Alerts.showHelpText(mContext, R.string.more_search_apps_help);
			return;
		} else {
			if (mExternalSearchPackageNames != null) {
				// The label is taken from the list by index, because the button text may differ
				// from the stored name.
				searchName = mExternalSearchNames[idx];
				if (searchName.startsWith(WIKIPEDIA)) {
					action = WIKIPEDIA;
					Tools.logLineNumber(TAG);
					Intent intent = new Intent(mContext, _CopyPage.class);
					intent.putExtra("searchText", "");
					intent.putExtra("directToCopy", false);
					intent.putExtra("copyMode", 2);
					intent.putExtra("dictIdx", -1);
					intent.putExtra("html", "");
					intent.putExtra("createCard", inCard);
					intent.putExtra("pageCalledByMemorion", true);
					String url = "https://" + mExternalSearchPackageNames[idx];
					try {
						url += ".m.wikipedia.org/wiki/" + URLEncoder.encode(searchText, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Tools.handleException(mContext, mHandler, e);
					}
					intent.putExtra(Intent.EXTRA_TEXT, url);
					((Activity)context).startActivityForResult(intent, 206);
				} else if (mExternalSearchPackageNames[idx].equals(COLORDICT)) {
					action =  COLORDICT;
					Tools.logLineNumber(TAG);
					Intent intent = new Intent("colordict.intent.action.PICK_RESULT");
					// The query is the search text. The picked result returns as request 203.
					intent.putExtra("EXTRA_QUERY", searchText);
					intent.putExtra("EXTRA_FULLSCREEN", false);
					intent.putExtra("EXTRA_HEIGHT", 400);
					intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
					intent.putExtra("EXTRA_MARGIN_LEFT", 100);
					// Starts only if some activity resolves the pick intent, and the result
					// returns as request 203.
					boolean intentAvailable = isIntentAvailable(intent);
					if (intentAvailable) {
						((Activity)context).startActivityForResult(intent, 203);
					} else {
						Alerts.oneButton(context, R.string.err_please_install_colordict_first);
					}
				} else	if (mExternalSearchNames[idx].equals(FORADICT)) {

					// Opens the first installed package whose name begins with FORA_PACKAGE_NAME,
					// with the search text passed as query extras.
					Intent dicIntent = context.getPackageManager().getLaunchIntentForPackage(getFullPackageName(FORA_PACKAGE_NAME));
					action = mExternalSearchNames[idx];

					if (! searchText.equals("")) {
						dicIntent.putExtra("QUERY", searchText);
						dicIntent.putExtra("QUERY_ID", 1);
						dicIntent.putExtra("MAX_RESULTS", 5);
						if (dicIntent != null) {
							try {
								context.startActivity(dicIntent);
							} catch (android.content.ActivityNotFoundException e) {
								Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
			// Dictionary entries come first in the lists, so the button index also indexes
			// sDictionaries. This branch also runs when there are no action names at all.
			if ((mExternalSearchPackageNames == null) || mExternalSearchPackageNames[idx].startsWith(ODAA_MARKER)) {
				if (sDictionaries.length == 0) {
					Alerts.oneButton(context, R.string.warn_no_dictionaries_found);
					return;
				} else if (sDictionaries[idx] != null) {
					final Dictionary dic = sDictionaries[idx];
					try {
						// action and label feed the log message in the catch block and the event
						// sent at the end.
						action = dic.getNameShort();
						label = dic.getLanguagesPairNameShort();

						final ProgressDialog progressDialog = Alerts.getProgressIndicator((Activity)context, null, R.string.progress_translating_word, false);
						final Context finalContext = context;
						final int finalIdx = idx;
						// Two steps. The HTML translation opens _CopyPage as request 206, then a
						// plain-text request fills _CopyPage.sText and turns copying on.
						dic.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.HTML, new Dictionary.TranslateAsTextListener() {

							@Override
							public void onError(com.paragon.open.dictionary.api.Error error) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// The progress dialog is closed in every callback before any
								// message is shown.
								Alerts.oneButton(finalContext, Alerts.translate(mContext, R.string.warn_problem_with_pons_dict, error.getMessage()));
							}

							@Override
							public void onComplete(String result, TranslateMode mode) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}

								Tools.logLineNumber(TAG);
								Intent intent = new Intent(finalContext, _CopyPage.class);

								intent.putExtra("searchText", searchText);
								intent.putExtra("searchDir", dirMode);
								intent.putExtra("dictIdx", finalIdx);
								intent.putExtra("html", result);
								intent.putExtra("createCard", inCard);
								intent.putExtra("allowChangeTarget", inCard);
								intent.putExtra("directToCopy", false);
								intent.putExtra("hasIcon", true);
								_CopyPage.sIcon = dic.getApplicationIcon();

								((Activity) context).startActivityForResult(intent, 206);

								_CopyPage.sText = "";

								dic.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.PLAIN, new Dictionary.TranslateAsTextListener() {

									@Override
									public void onError(com.paragon.open.dictionary.api.Error error) {
										Alerts.oneButton(finalContext, error.getMessage());
									}

									@Override
									public void onComplete(String result, TranslateMode mode) {
										// special signs (pl:, 1, ...)
										result = result.replace("pl\u02D0", "").replace("1 ", " ").replace("2 ", " ").replace("3 ", " ").replace("4 ", " ").replace("5 ", " ").replace("1\n", "\n").replace("2\n", "\n").replace("3\n", "\n").replace("4\n", "\n").replace("5\n", "\n");
										_CopyPage.sText = result;
										_CopyPage.enableCopy();
									}

									@Override
									public void onIPCError(String content) {
										// Clearing the shared API object makes the next
										// getOdaaDictionaries call create a new one.
										_ItemListPage.sOpenDicApi = null;
										Alerts.oneButton(finalContext, Html.fromHtml(content));
									}

									@Override
									public void onWordNotFound(ArrayList<String> arrayList) {
										askToGotoDic(finalContext, dic, searchText);
									}
								});
							}

							@Override
							public void onWordNotFound(ArrayList<String> arrayList) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								askToGotoDic(finalContext, dic, searchText);
							}

							@Override
							public void onIPCError(String content) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								_ItemListPage.sOpenDicApi = null;
								Alerts.oneButton(finalContext, Html.fromHtml(content));
							}
						});
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e, "engine: " + action + ", dir: " + label + ", mExternalSearchPackageNames[idx]: " + mExternalSearchPackageNames[idx], false);
					}
				}
			} else if (action.equals("")) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(mExternalSearchPackageNames[idx]);
				action = mExternalSearchNames[idx];

				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
				if (! searchText.equals("")) {
					clipboard.setText(searchText);
				}

				if (intent != null) {
					try {
						context.startActivity(intent);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// Sends the event for whatever target was used. The action stays empty if no branch
		// matched.
		gaFuncEvent(action, label);
	}

	private void askToGotoDic(Context context, final Dictionary dic, final String searchText) {
		AlertDialog.Builder alertDialogBuilder = Alerts.getAlertDialog(context);

		alertDialogBuilder
				.setTitle("Word not found!")
				.setMessage("The dictionary app might find similar spelled words.")
				.setCancelable(true)
				.setPositiveButton("Go to Dictionary",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Hands the word to the dictionary app's own view, which may list
								// words with similar spelling.
								dic.showTranslation(searchText);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		Alerts.changeDialogBg(alertDialog);
	}

	/*
	 * From the start of a package name return the full name of the first
	 * installed package beginning with it, or "" if there is none.
	 * Example:
	 * name "com.myCompany.SuperApp1"
	 * full name may be "com.myCompany.SuperApp1-2"
	 */
	private String getFullPackageName(String name){
		List<PackageInfo> colorDictPackageInfo = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);

		for (int i = 0; i < colorDictPackageInfo.size(); i++){
			if( colorDictPackageInfo.get(i).packageName.startsWith(name))
				return colorDictPackageInfo.get(i).packageName;
		}
		return "";
	}

	private boolean getOdaaDictionaries(boolean inCard, int searchDir, StringBuilder searchNames, StringBuilder actions, String language1, String language2) {
		HashSet<Dictionary> dictionaries = null;
		String dictName;

		// Creates the shared API object on first use. If that fails, the method returns false and
		// leaves sDictionaries as it was.
		if (_ItemListPage.sOpenDicApi == null) {
			try {
				_ItemListPage.sOpenDicApi = new OpenDictionaryAPI(this);
			} catch (Exception e) {
				Alerts.longToast(mContext, R.string.toast_could_not_initialize_ODAA);
				Tools.handleException(mContext, mHandler, e);
				return false;
			}
		}

		// Both stack languages must map to API languages before any direction filter can be
		// applied.
		Language frStackLang = _ItemListPage.sDicLanguage.get(language1);
		Language toStackLang = _ItemListPage.sDicLanguage.get(language2);
		boolean stacksHaveValidDicLang = (frStackLang != null) && (toStackLang != null);

		// When dictionaries are limited to language stacks and this stack has no valid pair, no
		// dictionaries are offered.
		if (Settings.sDictsOnlyInLanguageStacks && !stacksHaveValidDicLang) {
			sDictionaries = new Dictionary[0];
		} else {
			// On the top node, or without a valid pair, every dictionary is listed and true is
			// returned.
			if ((mNode instanceof CardTopNode) || !stacksHaveValidDicLang) {
				inCard = true;
				dictionaries = _ItemListPage.sOpenDicApi.getDictionaries();
			} else {
				switch (searchDir) {
					case 1:
						dictionaries  =_ItemListPage.sOpenDicApi.getDictionaries(new Direction(frStackLang, toStackLang));
						break;
					case 2:
						dictionaries  =_ItemListPage.sOpenDicApi.getDictionaries(new Direction(toStackLang, frStackLang));
						break;
					case 0:
						dictionaries =_ItemListPage.sOpenDicApi.getDictionaries(new Direction(frStackLang, toStackLang));
						// Direction 0 joins both directions in one set, so a dictionary listed for
						// both appears once.
						dictionaries.addAll(_ItemListPage.sOpenDicApi.getDictionaries(new Direction(toStackLang, frStackLang)));
						break;
					default:
						dictionaries = new HashSet<Dictionary>(0);
				}
			}

			// The array is as long as the set. When a dictionary's data throws, next does not
			// advance, so the slots at the end stay null.
			sDictionaries = new Dictionary[dictionaries.size()];

			sPackageIdxs = new int[2];
			sPackageIdxs[0] = -1; // default: no package for this direction
			sPackageIdxs[1] = -1;

			int next = 0;
			String author, packName, prodName, nameShort, lPname, lPnameShort, lang;

			for (Dictionary dictionary : dictionaries) {
				try {
					author = dictionary.getAuthorName();
					packName = dictionary.getName();
					prodName = dictionary.getProductName();
					nameShort = dictionary.getNameShort();
					lPname = dictionary.getLanguagesPairName();
					lPnameShort = dictionary.getLanguagesPairNameShort();
					lang = dictionary.getLanguageName();

					Log.v("Dictionaries", "author: " + author);
					Log.v("Dictionaries", "name: " + packName);
					Log.v("Dictionaries", "prodName: " + prodName);
					Log.v("Dictionaries", "nameShort: " + nameShort);
					Log.v("Dictionaries", "LangPair: " + lPname);
					Log.v("Dictionaries", "LangPairShort: " + lPnameShort);
					Log.v("Dictionaries", "language: " + lang);

					// Remembers the index of a dictionary with exactly the forward or the reverse
					// direction.
					if (    (dictionary.getDirection().from.equals(frStackLang)) &&
							(dictionary.getDirection().to.equals(toStackLang))   ) {
						sPackageIdxs[0] = next;
					}
					if (    dictionary.getDirection().from.equals(toStackLang) &&
							dictionary.getDirection().to.equals(frStackLang)    ) {
						sPackageIdxs[1] = next;
					}

					sDictionaries[next] = dictionary;

					try {
						mDictDrawables.add(dictionary.getApplicationIcon());
					} catch (Exception e) {
						mDictDrawables.add(getResources().getDrawable(R.drawable.none));
						Tools.handleException(mContext, mHandler, e, "dict: " + dictionary.getName(), false);
					}

					// The label is the pair name with "-" turned into "»", so "English-German"
					// becomes "English»German". Without a pair name, "from » to" is used.
					dictName = (dictionary.getLanguagesPairName() != null) ? dictionary.getLanguagesPairName().replace("-", "\u00bb") : (dictionary.getDirection().from + " \u00bb " +  dictionary.getDirection().to);
					if (searchNames != null) {
						searchNames.append("\n");
						searchNames.append(dictName);
						actions.append("\n");
						actions.append(ODAA_MARKER); // for identification
						actions.append(dictionary.getName());
					}
					next++;
				} catch(Exception e) {
					Tools.logProg("dict: " + dictionary.getName());
					Tools.logProg("LPN: " + dictionary.getLanguagesPairName());
					Tools.handleException(mContext, mHandler, e);
				}
			}
		}

		// Returns true when the whole-list case ran, and otherwise returns the argument unchanged.
		return inCard;
	}

	public boolean isIntentAvailable(Intent intent) {
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one default-category activity can handle the intent.
		return list.size() > 0;
	}

	public void appendNonOdaaDictionaries(StringBuilder searchNames, StringBuilder actions, String language1, String language2) {
		StringBuilder buildMyPackageNames = new StringBuilder();
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// Lower-case short codes of the two stack languages. A language that has none gives an
		// empty code.
		String frLang = Tools.getLangShort(language1).toLowerCase(Locale.US);
		String toLang = Tools.getLangShort(language2).toLowerCase(Locale.US);
		boolean langPairDic = ((frLang.equals("") == false) && (toLang.equals("") == false));
		String langWiki = Tools.getLangShort(Settings.sNativeLanguage).toLowerCase(Locale.US);

		// The Wikipedia language is the target language for direction 2, otherwise the source
		// language, and the native language when neither applies.
		if ( (mSearchDir == 2) && ! toLang.isEmpty() ) {
			langWiki = toLang;
		} else if (! frLang.isEmpty()) {
			langWiki = frLang;
		}
		// reduce the language code to its main part for Wikipedia
		if (langWiki.indexOf("-") > 0) {
			langWiki = langWiki.substring(0, langWiki.indexOf("-"));
		}

		// Installed apps and DICT_CC are scanned unless dictionaries are limited to language
		// stacks and the stack has no pair.
		if ((Settings.sDictsOnlyInLanguageStacks == false) || langPairDic) {
			for( ApplicationInfo packageInfo : packages ) {
				String packageName = packageInfo.packageName;
				buildMyPackageNames.append("\n");
				buildMyPackageNames.append(packageName);
				String ignore = "pons,deluxe,classic,compact";
				String[] ignoreNames = ignore.split(",");
				// Takes packages with the "com.slovoed." prefix, except widgets and names that
				// contain a word from the ignore list.
				if (packageName.startsWith("com.slovoed.") && ! packageName.endsWith(".widget") )  {
					Log.v("Dictionaries", "packageName: " + packageName);
					// mauthor_mdictname-pack.min
					boolean doIt = true;
					for (String ignoreName : ignoreNames) {
						if (packageName.contains(ignoreName)) {
							doIt = false;
							continue;
						}
					}
					if (doIt) {
						// The label comes from the last two dotted segments, with each "_" part
						// capitalised. For example, "com.slovoed.noun_dict.en_de" gives "Noun
						// Dict: En-De".
						String[] parts1 = packageName.split("\\.", -1);
						String[] parts2 = parts1[parts1.length - 2].split("_", -1);
						// first "\n"
						for (int i = 0; i < parts2.length; i++) {
							searchNames.append(i == 0 ? "\n" : " ");
							searchNames.append(parts2[i].substring(0, 1).toUpperCase(Locale.US) + parts2[i].substring(1));
						}

						parts2 = parts1[parts1.length - 1].split("_", -1);
						Drawable icon = Tools.loadIcon(this, packageInfo, pm);
						mDictDrawables.add(icon);

						for (int i = 0; i < parts2.length; i++) {
							searchNames.append(i == 0 ? ": " : "-");
							searchNames.append(parts2[i].substring(0, 1).toUpperCase(Locale.US) + parts2[i].substring(1));
						}

						actions.append("\n");
						actions.append(packageName);
						Log.v("Dictionaries", "packageName: " + packageName);
					}
				}
			}

			try {
				ApplicationInfo packageInfo = getPackageManager().getApplicationInfo(DICT_CC_PACKAGE_NAME, 0);
				Drawable icon = Tools.loadIcon(this, packageInfo, pm);
				mDictDrawables.add(icon);

				searchNames.append("\n");
				searchNames.append(DICT_CC);
				actions.append("\n");
				actions.append(packageInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				// nothing to append
			}
		}
		mAllPackageNames = buildMyPackageNames.toString();

		// The COLORDICT entry ignores the stack limit. Its action is "ColorDict", the value
		// searchExternal compares against COLORDICT.
		try {
			ApplicationInfo packageInfo = getPackageManager().getApplicationInfo(COLORDICT_PACKAGE_NAME, 0);
			Drawable icon = Tools.loadIcon(this, packageInfo, pm);
			mDictDrawables.add(icon);

			searchNames.append("\n");
			searchNames.append(COLORDICT);
			actions.append("\n");
			actions.append("ColorDict");
		} catch (PackageManager.NameNotFoundException e) {
			// nothing to append
		}

		{
			// The Wikipedia entry is always added last, so it sits just before "More...".
			Drawable icon = getResources().getDrawable(R.drawable.wikipedia);
			mDictDrawables.add(icon);

			searchNames.append("\n");
			searchNames.append(WIKIPEDIA + " {" + langWiki + "}");
			actions.append("\n");
			actions.append(langWiki);
		}

		// Online pairs use only the main code of each language.
		if (frLang.contains("-")) { // pons requires "de" instead of "de-de"
			frLang = frLang.substring(0, frLang.indexOf('-'));
		}
		if (toLang.contains("-")) {
			toLang = toLang.substring(0, toLang.indexOf('-'));
		}
		String[] fromLang = {frLang};
		String[] toLangs = {toLang};
		String[] moreLangs;

		mAllowMoreOnlineLanguage = ! mShowMoreOnlineLanguage;
		if (mShowMoreOnlineLanguage) {
			moreLangs = getResources().getStringArray(R.array.languages);
		} else {
			// The preferred languages are one string separated by ", ".
			moreLangs = Settings.sPreferredLanguages.split(", ", -1);
		}
		// convert to lower case short notation
		for (int i = 0; i < moreLangs.length; i++) {
			String obj = Tools.getLangShort(moreLangs[i]).toLowerCase(Locale.US);
			if (obj.contains("-")) {
				obj = obj.substring(0, obj.indexOf('-'));
			}
			// only replace if the short code is not in the list yet
			if (Tools.findInStrings(moreLangs, obj) < 0) {
				moreLangs[i] = obj;
			}
		}
		// With both languages set, only that one pair is offered and "More..." is left out.
		// Without a source language every listed language becomes a source, and otherwise every
		// listed language becomes a target.
		if (langPairDic) {
			mAllowMoreOnlineLanguage = false;
		} else if (frLang.isEmpty()) {
			fromLang = moreLangs;
		} else {
			toLangs = moreLangs;
		}

		StringBuilder pons = new StringBuilder();
		StringBuilder leo = new StringBuilder();
		StringBuilder google = new StringBuilder();

		mLangPairsLeo = null;
		mLangPairsPons = null;
		mLangPairsGoogle = null;
		for (int i = 0; i < fromLang.length; i++) {
			for (int j = 0; j < toLangs.length; j++) {
				String from;
				String to;
				// Direction 2 swaps source and target. PONS and LEO pairs are looked up in both
				// orders, and a Google entry is made only when there is exactly one pair. For
				// example, de and en with direction 1 can give "PONS  {de} -> {en}", "LEO  {de}
				// <-> {en}" and "Google  {de} -> {en}".
				if (mSearchDir == 2) {
					to = fromLang[i];
					from = toLangs[j];
				} else {
					from = fromLang[i];
					to = toLangs[j];
				}
				if ((_ItemListPage.sPonsLanguagePairs.get(from + to) != null) || (_ItemListPage.sPonsLanguagePairs.get(to + from) != null)) {
					pons.append(",PONS  {");
					pons.append(from);
					pons.append("} -> {");
					pons.append(to);
					pons.append("}");
				}
				if ((_ItemListPage.sLeoLanguagePairs.get(from + to) != null) || (_ItemListPage.sLeoLanguagePairs.get(to + from) != null)) {
					leo.append(",LEO  {");
					leo.append(from);
					leo.append("} <-> {");
					leo.append(to);
					leo.append("}");
				}
				if ((fromLang.length == 1) && (toLangs.length == 1)) {
					google.append(",Google  {");
					google.append(from);
					google.append("} -> {");
					google.append(to);
					google.append("}");
				}
			}
		}
		// Drops the first comma and splits. A group without entries stays null, and setActiveTab
		// then skips it.
		if (pons.length() > 0) {
			mLangPairsPons = pons.substring(1).toString().split(",");
		}
		if (leo.length() > 0) {
			mLangPairsLeo = leo.substring(1).toString().split(",");
		}
		if (google.length() > 0) {
			mLangPairsGoogle = google.substring(1).toString().split(",");
		}

		// default language
		mLangNat = Tools.getLangShort(Settings.sNativeLanguage).toLowerCase(Locale.US);
	}

	private class InputTextWatcher implements TextWatcher {

		/**
		 * Keeps mSearchText current, so code that reads the field later gets the latest typed
		 * text.
		 */
		public void afterTextChanged(Editable text) {
			mSearchText = mSearchEdit.getText().toString();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing			
		}
	}	
}
