package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {
	private ViewGroup[] mPreviewGroup;
	private WebView[][] mPreview;
	private java.lang.String[][] mPreviewData;
	
	private TextView mStacksTitleView;
	private TextView mStacksView;
	private TextView mSwipeView;
	private ListView mListView;

	private Button mWizModButton;
	private Button mDirectionButton;
	private Button mContinueButton;
	private Button mCopyFromButton;
	private Button mOkButton;
	private ViewGroup mNamesGroup;
	private ViewGroup mWizModGroup;
	private ViewGroup mDirectionGroup;
	private ViewGroup mNativeGroup;
	private ViewGroup mForeignGroup;
	private ViewGroup mThirdLangGroup;
	private Button mThirdLangButton;
	private ViewGroup mLanguagesGroup;
	
	private Handler mHandler;

	private boolean mModeAddTopic;  
	private boolean mModeAddLanguage;  
	private boolean mIsStartingUpAfterInstall;
	private boolean mBasicConfig;
	private boolean mAdvancedAddStack;
	private boolean mEnableThirdLanguage;
	private boolean mDirectionIsSet;

	private java.lang.String mNative;
	private java.lang.String mForeign;
	private java.lang.String mThirdLang;

	private int mWizMod;
	private int mDirection;
	
	private boolean mAccentToggle;
	
	private java.lang.String SELECT;
	private java.lang.String[] mScripts;
	CardNode[] mNodes;
	private java.lang.String[][] mPreviewCardFields;
	private int mPreviewIdx;
	private ViewGroup[] mNameGroup;

	/**
	 * Chooses the script list from the start of the given language name. Languages without a
	 * listed prefix get no scripts.
	 */
	private void enable3rdLangGroup(boolean enable, java.lang.String nativeV2) {
		if (enable) {
			// Pick a script
			if (nativeV2.startsWith("Arabic")) {
				// The -1 limit keeps trailing empty entries.
				mScripts = getString(R.string.arabic_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Chinese")) {
				mScripts = getString(R.string.chinese_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Hindi")) {
				mScripts = getString(R.string.hindi_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Korean")) {
				mScripts = getString(R.string.korean_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Nepali")) {
				mScripts = getString(R.string.nepali_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Russian")) {
				mScripts = getString(R.string.russian_scripts).split("//", -1);
			} else if (nativeV2.startsWith("Serbian")) {
				mScripts = getString(R.string.serbian_scripts).split("//", -1);
			} else {
				mScripts = null;
			}
		}
		if (enable) {
			// When adding a topic the group stays hidden even if enabled.
			mThirdLangGroup.setVisibility(mModeAddTopic ? View.GONE : View.VISIBLE);
		} else {
			mThirdLangGroup.setVisibility(View.GONE);
			// The third language is reset to "none" only outside add-topic mode, and only when the
			// first node is absent or is a language stack.
			if (!mModeAddTopic && (mNodes[0] == null || mNodes[0].isLanguageStack())) {
				mScripts = null;
				mThirdLang = getString(R.string.none);
				mThirdLangButton.setText(mThirdLang);
			}
		}
	}

	private void accentButton(Button button) {
		// The bright drawable appears only while the button still reads SELECT and the toggle is
		// set.
		if (button.getText().toString().equals(SELECT)) {
			button.setBackgroundResource(mAccentToggle ? R.drawable.dropdown_bright : R.drawable.btn_dropdown);
		} else {
			button.setBackgroundResource(R.drawable.btn_dropdown);
		}
	}

	/**
	 * Mode -2 shows the topic list, and -1 means no main function is chosen yet. Modes 0 to 6
	 * index wizard_modifier_entries, which needs at least seven entries.
	 */
	private void setWizMod(int wizMod) {
		mWizMod = wizMod;

		// The topic list is only shown for mode -2
		if (mListView != null) {
			mListView.setVisibility(wizMod == -2 ? View.VISIBLE : View.GONE);
		}

		// Hide choice of main function 
		mWizModGroup.setVisibility(wizMod == -2 ? View.GONE : View.VISIBLE);

		// Names are hidden for modes -1 and -2 and in advanced add-stack mode
		mNamesGroup.setVisibility((wizMod != -1 && wizMod != -2 && !mAdvancedAddStack) ? View.VISIBLE : View.GONE);

		// Directions are hidden for modes -1 and -2, and in advanced add-stack mode for modes 2..4 until both languages are set
		mDirectionGroup.setVisibility((wizMod != -1 && wizMod != -2 && (areBothLanguagesSet() || !mAdvancedAddStack || wizMod < 2 || wizMod > 4)) ? View.VISIBLE : View.GONE);

		mStacksView.setVisibility(View.GONE);

		if (mAdvancedAddStack) {
			if (mDirectionIsSet) {
				mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_names), false));
				mNamesGroup.setVisibility(View.VISIBLE);
			} else {
				if (areBothLanguagesSet()) {
					mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_directions), false));
				} else {
					switch (mWizMod) {
					case 0:
					case 1:
						mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_directions), false));
						break;
					case 2:
					case 3:
						mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_languages), false));
						break;
					case 6:
						mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_verb_languages), false));
						break;
					}
				}
				mStacksTitleView.setVisibility(View.GONE);
				mSwipeView.setVisibility(View.GONE);
				// In advanced add-stack mode the direction stays unset until chosen. That keeps OK
				// and Continue dark through enableOkButton.
				mDirection = -1;
				mDirectionButton.setText(getDirectionCharSeq());
			}
		}

		setNameGroupsVisibility();

		// mWizMod already equals wizMod here. Only modes -2, 2, 3 and 4 offer a third script.
		boolean is3rdScriptAvailable = (wizMod == -2 || wizMod == 2 || wizMod == 3 || mWizMod == 4);

		boolean isLanguageGroupHidden = Settings.notExpertMode && mWizMod == -2;

		boolean showLanguagesGroup = false;
		boolean setLangs = false;

		if (is3rdScriptAvailable) {
			// A hidden language group still shows the pickers at first start after install and
			// when adding a language, but never when adding a topic.
			if ((!isLanguageGroupHidden || mIsStartingUpAfterInstall || mModeAddLanguage) && !mModeAddTopic) {
				setLangs = true;
			}
		} else {
			if (wizMod == 0 || wizMod == 1 || wizMod == 5 || wizMod == 6) { 
				showLanguagesGroup = true;
			} 
		}		
		mLanguagesGroup.setVisibility(showLanguagesGroup ? View.VISIBLE : View.GONE);
		mForeignGroup.setVisibility(setLangs ? View.VISIBLE : View.GONE);
		mNativeGroup.setVisibility(setLangs ? View.VISIBLE : View.GONE);

		enable3rdLangGroup(is3rdScriptAvailable && (mEnableThirdLanguage || mWizMod == 4 || mWizMod == 6) && !isLanguageGroupHidden && !mModeAddTopic, Tools.getLangLong(mForeign));
		
		switch (wizMod) {
		case -2:
			// At first start and when adding a language, mode -2 shows only the language pickers.
			if (mIsStartingUpAfterInstall || mModeAddLanguage) {
				mListView.setVisibility(View.GONE);
				mDirectionGroup.setVisibility(View.GONE);
				mNamesGroup.setVisibility(View.GONE);
			}
			break;
		case -1:
			mWizModButton.setText(R.string.select_button);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			mWizModButton.setText(getResources().getStringArray(R.array.wizard_modifier_entries)[wizMod]);
			break;
		default:
		}
		
		enableOkButton(wizMod);
	}

	private void enableOkButton(int wizMod) {
		// && binds tighter than ||, so the language check applies only to modes -2, 2, 3 and 4. OK
		// and Continue look dark while no direction is chosen, in mode -1, or in those modes while
		// either language is unset.
		if (mDirection < 0 || wizMod == -1 || (wizMod == -2 || wizMod == 2 || wizMod == 3 || mWizMod == 4) && !(isLanguageSet(mNative) && isLanguageSet(mForeign))) {
			mOkButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
			mContinueButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
			// While the direction is unset the direction button stays visible. Otherwise it turns
			// invisible and keeps its layout space.
			mDirectionButton.setVisibility(mDirection < 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			mOkButton.setBackgroundResource(Tools.sButtonColorId);
			mContinueButton.setBackgroundResource(Tools.sButtonColorId);
			mDirectionButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void enableCopyFromButton() {
		// Copying is possible only once a direction is chosen and the second name group is hidden.
		mCopyFromButton.setEnabled((mDirection >= 0 && mNameGroup[1].getVisibility() == View.GONE));
	}
	
	private void loadPreviews() {
		// Only three stubs exist, so getNumPreviewVisible must not exceed 3. Each stub is inflated
		// once and its group is reused on later calls.
		final int[] id = { R.id.preview_1_stub, R.id.preview_2_stub, R.id.preview_3_stub, };
		Card card = new Card("");
		int numPreviewVisible = getNumPreviewVisible();
		
		for (int i = 0; i < numPreviewVisible; i++) {
			// A failure in one preview is reported and the loop goes on with the next.
			try {
				if (mNameGroup[i].getVisibility() == View.VISIBLE && mNodes != null && mNodes[i] != null) {
					if (mPreviewGroup[i] == null) {
						ViewStub stub = (ViewStub) mNamesGroup.findViewById(id[i]);
						mPreviewGroup[i] = (ViewGroup) stub.inflate();
						mPreview[i][0] = (WebView) mPreviewGroup[i].findViewById(R.id.preview_front);
						mPreview[i][1] = (WebView) mPreviewGroup[i].findViewById(R.id.preview_back);
						mPreview[i][2] = (WebView) mPreviewGroup[i].findViewById(R.id.cardedit);
						for (int w = 0; w < 3; w++) {
						    mPreview[i][w].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						    mPreview[i][w].setOnTouchListener(this);
						}
					    mPreview[i][0].setBackgroundResource(R.drawable.card_boundary_small);
					    mPreview[i][1].setBackgroundResource(R.drawable.card_boundary_small);
					    mPreview[i][2].setBackgroundColor(Color.BLACK);
					    
					}
					if (mNodes[i].getThemeColor() != null) {
						Card.setBackground(mPreviewGroup[i], mNodes[i], mPreview[i][0], 2, false);
						Card.setBackground(mPreviewGroup[i], mNodes[i], mPreview[i][1], 2, false);
					}
					mPreviewGroup[i].setVisibility(View.VISIBLE);
					// Scaled font size, rounded to the nearest integer
					int cardScale = ((Settings.sCardViewFontSize * mNodes[i].getThemeScaling()) + 330 / 2) / 330;

					java.lang.String dataPath = "fake://fake.de";
					// With a preview card selected, the base URL is the first node's data folder,
					// so relative links in its fields resolve there. Otherwise only the headings
					// are shown and a placeholder base is used.
					if (mPreviewIdx != -1 && mPreviewCardFields != null) {
						card.fields = mPreviewCardFields[mPreviewIdx];
						dataPath = "file://" + mNodes[0].getDataFolderFull() + "/";
					} else {
						card.fields = mNodes[i].getHeadingsWithBraces();
					}
					card.setItemPath(mNodes[i].getFullName());
					// Previews are always rendered without night mode
					boolean saveNightMode = Settings.sSaveNightMode;
					Boolean nightMode = Settings.sNightMode;
					Settings.sSaveNightMode = false;
					Settings.sNightMode = false;
					mPreviewData[i][0] = card.getFormattedText(mContext, mHandler, mNodes[i], true, true, cardScale, mPreview[i][0]);
					mPreviewData[i][1] = card.getFormattedText(mContext, mHandler, mNodes[i], false, true, cardScale, mPreview[i][1]);
					mPreviewData[i][2] = card.getCardEditText(mContext, mNodes[i], cardScale);
					mPreview[i][0].loadDataWithBaseURL(dataPath, mPreviewData[i][0], "text/html", "UTF-8", null);
					mPreview[i][1].loadDataWithBaseURL(dataPath, mPreviewData[i][1], "text/html", "UTF-8", null);
					mPreview[i][2].loadDataWithBaseURL(dataPath, mPreviewData[i][2], "text/html", "UTF-8", null);
					// Restores both night-mode flags once the three previews are built, so the
					// global settings keep their values.
					Settings.sSaveNightMode = saveNightMode;
					Settings.sNightMode = nightMode;
				} else {
					if (mPreviewGroup[i] != null) {
						mPreviewGroup[i].setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Tools.handleException(mContext, mHandler, e);
			}
		}
		// The swipe hint follows the names group, and is hidden in advanced add-stack mode.
		mSwipeView.setVisibility(mNamesGroup != null && !mAdvancedAddStack ? mNamesGroup.getVisibility() : View.GONE);
	}

	private Spanned[] getDirectionItems(boolean useNewLine) {
		Spanned[] items;
		if (mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
			int numItems = (mBasicConfig && (mWizMod != 4)) ? 3 : 4;
			items = new Spanned[numItems];
			CharSequence[] normalItems = new CharSequence[numItems];
			// Also clamps mDirection into the list's range: in basic config outside mode 4 there
			// are three items, so a stored direction of 3 becomes 2.
			mDirection = Math.min(mDirection, numItems-1);
			java.lang.String shortNative = Tools.getLangShort(mNative);
			java.lang.String shortForeign = Tools.getLangShort(mForeign);
			java.lang.String shortThirdLang = Tools.getLangShort(mThirdLang);
			// An empty short name becomes a placeholder. Mode 2 numbers them, and other modes name
			// them by role.
			java.lang.String nativeV2 = shortNative.equals("") ? (mWizMod == 2 ? "<Language 1>" : "<Native>") : "{" + shortNative + "}";
			java.lang.String foreignV2 = shortForeign.equals("") ? (mWizMod == 2 ? "<Language 2>" : "<Foreign>") : "{" + shortForeign + "}"; 
			java.lang.String thirdLangV2 = shortThirdLang.equals("") ? (mWizMod == 2 ? "<Language 3>" : "<3rd Lang.>") : "{" + shortThirdLang + "}"; 
			items[0] = new SpannableString(getString(R.string.dir_none));
			items[1] = new SpannableString(Tools.addIconsCurly(mContext, nativeV2 + " >> " + foreignV2, 1));
			items[2] = new SpannableString(Tools.addIconsCurly(mContext, foreignV2 + " >> " + nativeV2, 1));
			if (mWizMod == 4) {
				items[3] = new SpannableString(Tools.addIconsCurly(mContext, thirdLangV2 + " >> " + nativeV2, 1));
			} else if (numItems == 4) {
				// The fourth item covers both directions; "(2 stacks)" appears only in the
				// two-line form.
				items[3] = new SpannableString(Tools.addIconsCurly(mContext, nativeV2 + " << >> " + foreignV2 + (useNewLine ? " (2 stacks)" : ""), 1));
			}
			if (mDirection > 3) {
				mDirection = 3;
			}
		} else if (mWizMod == 6) {
			final java.lang.String[] verbConfigDirections = getResources().getStringArray(R.array.stack_directions_verb_config);
			int numItems = verbConfigDirections.length; 
			items = new Spanned[numItems];
			mDirection = Math.min(mDirection, numItems-1);
			java.lang.String[] verbConfigDirMods = getResources().getStringArray(R.array.stack_directions_mod_verb);
			for (int i = 0; i < numItems; i++) {
				if (useNewLine) { // Add the description in small text
					// The description array must be at least as long as the direction array.
					items[i] = Html.fromHtml(verbConfigDirections[i].toString() + "<br><small><small>" + verbConfigDirMods[i] + "</small></small>");
				} else {
					items[i] = new SpannableString(verbConfigDirections[i]);
				}
			}
		} else if (mWizMod == 5) {
			final java.lang.String[] clozeConfigDirections = getResources().getStringArray(R.array.stack_directions_cloze_config);
			int numItems = clozeConfigDirections.length; 
			items = new Spanned[numItems];
			mDirection = Math.min(mDirection, numItems-1);
			java.lang.String[] clozeConfigDirMods = getResources().getStringArray(R.array.stack_directions_mod_cloze);
			for (int i = 0; i < numItems; i++) {
				if (useNewLine) { // Add the description in small text
					items[i] = Html.fromHtml(clozeConfigDirections[i].toString() + "<br><small><small>" + clozeConfigDirMods[i] + "</small></small>");
				} else {
					items[i] = new SpannableString(clozeConfigDirections[i]);
				}
			}
		} else {
			final java.lang.String[] normalConfigDirections = getResources().getStringArray(mBasicConfig ? R.array.stack_directions_config : R.array.stack_directions);
			int numItems = normalConfigDirections.length; 
			items = new Spanned[numItems];
			// Mode 0 and non-expert mode get the short descriptions.
			int index = (mWizMod == 0 || Settings.notExpertMode) ? R.array.stack_directions_mod_simple : R.array.stack_directions_mod_ext;
			java.lang.String[] normalConfigDirMods = getResources().getStringArray(index);
			for (int i = 0; i < numItems; i++) {
				if (useNewLine) { // Add the description in small text
					items[i] = Html.fromHtml(normalConfigDirections[i].toString() + "<br><small><small>" + normalConfigDirMods[i] + "</small></small>");
				} else {
					items[i] = new SpannableString(normalConfigDirections[i]);
				}
			}
		}
		return items;
	}
	
	private class LanguageWizardTask extends AsyncTaskEx<android.content.Context, java.lang.Integer, java.lang.String> {
		LanguageWizardTask(Activity context, int title, int acquired, boolean horizontal, boolean tile, DialogInterface.OnCancelListener onCancelListener) {
			super(context, onCancelListener, title, acquired, horizontal, tile, true);
		}
	}

	@Override
	protected void initBubbleGroup() {
		// The bubble text is left-aligned only in mode -1.
		super.initBubbleGroup(mWizMod == -1 ? Gravity.LEFT : Gravity.CENTER);
		mBubbleTextSwitcher.setBackgroundResource(mInTour ? R.drawable.info_guide : R.drawable.info_bulb);
	}
}
