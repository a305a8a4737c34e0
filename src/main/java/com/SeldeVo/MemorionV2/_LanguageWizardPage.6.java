package com.SeldeVo.MemorionV2;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.regex.Matcher;

public class _LanguageWizardPage extends MemoListActivity
		implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener,
		View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {
	static private String TAG = "_LanguageWizardPage";
	
	private ViewGroup mPageGroup;
	private ViewGroup mWizModGroup;
	private ViewGroup mLanguagesGroup;
	private ViewGroup mForeignGroup;
	private ViewGroup mThirdLangGroup;
	private ViewGroup mVoiceMP3sGroup;
	private ViewGroup mCommitOrderGroup;
	private ScrollView mScrollView;
	private ListView mListView;
	private LinearLayout mBottomGroup;
	
	private TextView mTopicView;
	private TextView mDescriptionLabel;
	private String mDescription;
	private EditText mField1Edit;
	private EditText mField2Edit;
	private EditText mField3Edit;
	
	private String SELECT;
	
	private Button mOkButton;
	private Button mContinueButton;
	private Button mThirdLangButton;
	private Button m3WayButton;
	
	private DialogInterface.OnDismissListener mOnDismissListener;
	private boolean mUncompleteMsgShown;
	private int     mComCode;
	private int     mComStage;
	private boolean mIsStartingUpAfterInstall;
	private boolean mEnableThirdLanguage;
	private int     mAutoCommit;
	private String  mAcValue;

	private int mWizMod;
	private String mNative;
	private String mForeign;
	private String mThirdLang;
	private String mStacksToGen;
	private boolean[] mLLChecks;
	
	private boolean
		mBasicConfig,
		mModeAddTopic,
		mModeAddLanguage,
		mLanguageExists;
	private CardNode mParentNode;
	CardNode[] mNodes;
	private TextNode mTextNode; // remember chosen Topic
	private String mOldConfig;
	private int mDirection;
	
	private String[] mSupportedNativeWizardLanguages;
	private String[] mSupportedWizardLanguages;
	private String[] mPartCompletedLanguages;
	private String[] mUncompleteLanguages;
	private String[] mPartCompletedTopics;
	private String[] mUncompleteTopics;
	private String mScripts[];
	private String[] TTS_FLAG_FILE_NAMES;
	
	private CheckBox[] mVoiceMP3sChecks;
	private EditText[] mNameEdits;
	private boolean mOkValid;
	private boolean mEnableContextHelp;
	private boolean mAccentHelp;
	
	@Override
	public void onClick(View view) {
		// The bubble is hidden only while it shows the Spanish hint. Just the hint's first 10
		// characters are compared, so this needs that string to be at least 10 characters long.
		if (mBubbleTextSwitcher != null && mBubbleTextSwitcher.getVisibility() == View.VISIBLE &&
				((TextView) mBubbleTextSwitcher.getCurrentView()).getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
			mBubbleTextSwitcher.setVisibility(View.GONE);
		}
		         
		switch (view.getId()) {
		case R.id.cancel_button:
			// Right after install, cancel does not close the page. It asks whether to create own
			// stacks or use the built-in pair, and onDismiss handles the answer under command 58.
			if (mIsStartingUpAfterInstall) {
				mComCode = 58;
				Alerts.twoButtons(mContext, mOnDismissListener, getText(R.string.create_own_stacks_button),
						Tools.enrichText(mContext, getText(R.string.lw_startup_cancel), false),
						R.string.create_own_stacks_button, R.string.use_built_in_pair_button);
			} else if (Settings.sTourStep == 5) {
				Alerts.longToast(mContext, R.string.hint_please_create_stack);
			} else { // regular cancel
				// Even on cancel, the voice MP3 choices are stored in the parent node when adding
				// a topic. A hidden checkbox always counts as 0.
				if (mModeAddTopic && mVoiceMP3sGroup != null && mVoiceMP3sGroup.getVisibility() == View.VISIBLE &&
						(FileIo.sWizardSource == 0 || FileIo.sWizardSource == 1)) {
					int length = mVoiceMP3sChecks.length;
					int[] useMP3s = new int[length];
					for (int i = 0; i < length; i++) {
						useMP3s[i] = (mVoiceMP3sChecks[i].getVisibility() == View.VISIBLE && mVoiceMP3sChecks[i].isChecked()) ? 1 : 0;
					}
					mParentNode.setUseMP3s(useMP3s);
				}
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
			}
			break;
		case R.id.ok_button:
			// When OK is not valid, the else-if chain below shows the first unmet requirement
			// instead.
			if (mOkValid) {
				if (mWizMod == -2) {
					if (FileIo.sWizardSource != 2) {
						if (!mTextNode.getSelected()) {
							return;
						}
						String topic = TextNode.sNode.getText();
						if (TextNode.sNode.isBelowFoM()) {
							// This pushes the next FoM day by the days left in the first week.
							// With 3 unique days used it adds 4; from day 7 on it adds 0.
							Settings.incNextUniqueDayToShowFoM(Math.max(0, 7-Settings.getUniqueDaysUsed()));
						}

						boolean verbix = Tools.findInStrings(mUncompleteTopics, topic) >= 0;
						boolean foreign0 = Tools.findInStrings(mUncompleteLanguages, mNative) >= 0;
						boolean foreign1 = Tools.findInStrings(mUncompleteLanguages, mForeign) >= 0;
						boolean foreign2 = Tools.findInStrings(mUncompleteLanguages, mThirdLang) >= 0;
						boolean partVerbix = Tools.findInStrings(mPartCompletedTopics, topic) >= 0;
						boolean partForeign0 = Tools.findInStrings(mPartCompletedLanguages, mNative) >= 0;
						boolean partForeign1 = Tools.findInStrings(mPartCompletedLanguages, mForeign) >= 0;
						boolean partForeign2 = Tools.findInStrings(mPartCompletedLanguages, mThirdLang) >= 0;
						// A language stays flagged as incomplete unless both the topic and that
						// language appear in the part-completed lists.
						foreign0 &= !(partVerbix && partForeign0);
						foreign1 &= !(partVerbix && partForeign1);
						foreign2 &= !(partVerbix && partForeign2);
						// The incomplete-topic message is shown at most once per page. Returning
						// here leaves the user's answer to onDismiss under command 246.
						if (!mUncompleteMsgShown && verbix && (foreign0 || foreign1)) {
							mComCode = 246;
							mComStage = 0;
							SpannableStringBuilder helpTxtSb = new SpannableStringBuilder(Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_topics));
							String helpTxt = helpTxtSb.toString();
							int posGgg = helpTxt.indexOf("ggg");
							if (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0) {
								// This keeps the language name up to the space before '(', so
								// "Spanish (es)" becomes "Spanish". Names without a parenthesised
								// suffix after a space do not fit this rule.
								helpTxtSb.replace(posGgg, posGgg + 3, mNative.substring(0, mNative.indexOf('(') - 1));
							} else {
								helpTxtSb.replace(posGgg, posGgg + 3, mForeign.substring(0, mForeign.indexOf('(') - 1));
							}
							int posZzz = helpTxt.indexOf("zzz");
							helpTxtSb.replace(posZzz, posZzz + 3, topic);
							Alerts.threeButtons(mContext, mOnDismissListener,
									Alerts.sHelpCaption, helpTxtSb, Alerts.sConfigText, Alerts.sLinkStart != null,
									R.drawable.ic_button_language_wizard, R.string.email_me_button, R.string.create_button, R.string.cancel_button);
							mUncompleteMsgShown = true;
							return;
						}
					}
					// On OK the MP3 choices go into the result intent, not into the node as on
					// cancel.
					if (mVoiceMP3sGroup != null && mVoiceMP3sGroup.getVisibility() == View.VISIBLE &&
							(FileIo.sWizardSource == 0 || FileIo.sWizardSource == 1)) {
						int length = mVoiceMP3sChecks.length;
						int[] useMP3s = new int[length];
						for (int i = 0; i < length; i++) {
							useMP3s[i] = (mVoiceMP3sChecks[i].getVisibility() == View.VISIBLE && mVoiceMP3sChecks[i].isChecked()) ? 1 : 0;
						}
						getIntent().putExtra("useMP3s", useMP3s);
					}
				} else if (mBasicConfig &&
						!mNodes[0].generateSaveString(true).equals(mOldConfig)) {
					// remember last edit time
					Settings.changeLastEditTime(mNodes[0], "NNN stackSSS configured");
				} else if (!mBasicConfig) {
					// The last wizard choices are remembered only outside basic configuration, so
					// the next wizard can start from them.
					Settings.sLastWizMod = mWizMod;
					Settings.sLastLang1 = mNative;
					Settings.sLastLang2 = mForeign;
					Settings.sLastLang3 = mThirdLang;
					Settings.sLastDirection = mDirection;
					Settings.writeSettingsToContext(this);
				}

				// verify that a supported native language is selected in case of wizard usage
				boolean nativeExtra = mNative != null && Tools.findInStrings(mSupportedNativeWizardLanguages, mNative) >= 0;
				boolean wizModSupported = mWizMod == 5
						|| mWizMod == 6
						|| mWizMod == 0
						|| mWizMod == 1
						|| mWizMod == 2
						|| mWizMod == 3
						|| mWizMod == 4;
				// A failed check uses break rather than return, so the page stays open for
				// correction.
				if (!wizModSupported && !nativeExtra) {
					Alerts.oneButton(mContext, R.string.warn_this_native_language_is_not_supported_by_lw);
					break;
				}
				if (!checkNodeNames()) { // check names correctness and uniqueness
					break;
				}
				if (mWizMod == -2) {
					saveConfig();
					if (FileIo.sWizardSource == 1 &&
							mParentNode instanceof CardTopNode) {
						Intent i = getIntent();
						// The learning level is a bit set: A1=2, A2=4, B1=16, B2=32. Choosing A1
						// and B1 gives 18.
						i.putExtra("learningLevel", (1*(mLLChecks[0]?2:0) +
								(mLLChecks[1]?4:0) + (mLLChecks[2]?16:0) + (mLLChecks[3]?32:0)));
					} else if (FileIo.sWizardSource == 1) {
						mParentNode.setLearningLevel(1 * (mLLChecks[0]?2:0) +
									(mLLChecks[1]?4:0) + (mLLChecks[2]?16:0) + (mLLChecks[3]?32:0));
					}
					// Null slots in mNodes are skipped. After each node's inheritance is redone,
					// the mapping name and auto flag of mNodes[0] are set again from their current
					// values.
					for (int i = 0; i < mNodes.length; i++) {
						if (mNodes[i] != null) {
							mNodes[i].redoNodeInheritance(false);
							mNodes[0].setMappingName(mNodes[0].getMappingName());
							mNodes[0].setAuto(mNodes[0].getAuto());
						}
					}
				}
				Intent i = getIntent();
				// Only the wizard and types 2 to 4 pass the third language and the stacks to
				// generate.
				if (mWizMod == -2 || mWizMod == 2 ||
					mWizMod == 3 || mWizMod == 4) {
					i.putExtra("3rdLang", mThirdLang);
					i.putExtra("stacksToGen", mStacksToGen);
				}
				setNamesFromEdits(true);
				// hasCommits is set only when mAcValue is known; "0" means no commits.
				i.putExtra("autoAwake", mAutoCommit > 0);
				i.putExtra("manualCommit", false);
				if (mAcValue != null) i.putExtra("hasCommits", !mAcValue.equals("0"));
				i.putExtra("wizMod", mWizMod);
				// The Verbix source does not finish here. It runs command 1607 straight through
				// onDismiss, starting at stage 0 only while context help flag 126 is set, with one
				// preset unchecked result.
				if (FileIo.sWizardSource == 2) {
					mComCode = 1607;
					mComStage = Settings.testInitialContextHelpFlag(126) ? 0 : -1;
					Alerts.sCheckedResults = new boolean[]{ false };
					onDismiss(null); // execute pseudo-command
					break;
				}
				// Adding a topic outside the tour goes through background command 179 instead of
				// returning right away.
				if (mModeAddTopic && !mInTour) {
					boolean[] isAvailables = { (Tools.isMP3VoiceAvailable(getResources(), mNative) &&
							!Tools.isTtsDownloaded(mNative, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource])),
							(Tools.isMP3VoiceAvailable(getResources(), mForeign) &&
									!Tools.isTtsDownloaded(mForeign, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource]))
					};
					for (int k = 0; k < 2; k++) {
						if (mParentNode.getUseMP3s(k) >= 1 && isAvailables[k]) {
						}
					}
					mComCode = 179;
					executeCommandInBackground();
				} else 	{
					setResult(Activity.RESULT_OK, getIntent());
					// The nodes are handed to the list page through a static field before
					// finishing.
					_ItemListPage.sSubNodes = mNodes;
					finish();
				}
			} else if (mWizMod == 6 && (!isLanguageSet(mNodes[0].getLanguage1()) ||
					!isLanguageSet(mNodes[0].getLanguage3()) || !mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2()))) {
				Alerts.oneButton(mContext, R.string.warn_verb_form_language_requirements);
			} else if (mWizMod == -1) {
				Alerts.shortToast(mContext, R.string.toast_select_stack_type_above);
			} else if (!areBothLanguagesSet()) {
				Alerts.shortToast(mContext, R.string.toast_select_language_above);
			} else if (mParentNode != null && mParentNode.getNode(mNameEdits[0].getText().toString()) != null &&
					(mWizMod != -2 || !mNameEdits[0].getText().toString().equals(getString(R.string.unknown_name)))) {
				Alerts.shortToast(mContext, R.string.toast_stack_exists_rename);
			} else if (mModeAddLanguage && mLanguageExists) {
				Alerts.longToast(mContext, R.string.toast_this_language_stack_already_exists, Gravity.BOTTOM);
			} else {
				Alerts.shortToast(mContext, R.string.toast_tap_blinking_buttons_first);
			}
			break;
		case R.id.node_button:
		case R.id.swipe_label:
		case R.id.title_image:
		case R.id.title_view:
			break;
		case R.id.verbix_tab:
			setWizardTab(2);
			break;
		case R.id.decaleon_tab:
			setWizardTab(1);
			break;
		case R.id.memorion_tab:
			setWizardTab(0);
			break;
		// a touch beyond x = 80 clears the edit
		case R.id.lw_field1_edit:
			if (Tools.sDownPosX > 80) mField1Edit.setText("");
			break;
		case R.id.lw_field2_edit:
			if (Tools.sDownPosX > 80) mField2Edit.setText("");
			break;
		case R.id.lw_field3_edit:
			if (Tools.sDownPosX > 80) mField3Edit.setText("");
			break;
		case R.id.lw_name_edit:
		case R.id.lw_name1_edit:
		case R.id.lw_name2_edit:
		case R.id.lw_name3_edit:
			if (view.getId() == R.id.lw_name2_edit) {
				if (Tools.sDownPosX > 80) mNameEdits[1].setText("");
			} else if (view.getId() == R.id.lw_name3_edit) {
				if (Tools.sDownPosX > 80) mNameEdits[2].setText("");
			} else {
				if (Tools.sDownPosX > 80) mNameEdits[0].setText("");
			}
			EditText editText = (EditText)view;
			final Spannable inString = editText.getText();
			ImageSpan[] spans = inString.getSpans(0, inString.length(), ImageSpan.class);
			// If the name holds image spans, it is rewritten as plain text plus a space, which
			// drops the spans. The cursor then goes to the end.
			if (spans.length > 0) {
				editText.setText(editText.getText().toString() + " ");
				editText.setSelection(editText.getText().length()); // place cursor at the end
			}
			break;
		case R.id.convert_voice_mp3s_button_1:
		case R.id.convert_voice_mp3s_button_2:
			// Conversion is offered only when the native or the foreign language has an MP3 voice.
			if (!(Tools.isMP3VoiceAvailable(getResources(), mNative) || Tools.isMP3VoiceAvailable(getResources(), mForeign))) break;
			if (FileIo.sWizardSource == 0 ||
					FileIo.sWizardSource == 1) {
				mComCode = 396;
				// The stage carries the wizard source; the StarterMode box is preset only for
				// source 0.
				mComStage = FileIo.sWizardSource;
				Alerts.threeButtons(mContext, mOnDismissListener, "Convert",
					"Generate sound files for the reading of texts", "",
					false, 0, "MP3s",
					"", "Cancel", new String[] {"Redo files", "Do all languages",
					"Do StarterMode"}, new boolean[] {false,false, mComStage == 0});
			} else {
				Alerts.shortToast(mContext, "Conversion not available.");
			}
			break;
		case R.id.description_label:
			Matcher matcher = Constants.WEB_ANCHOR_PATTERN.matcher(mDescription);
			if (matcher.find()) { // hyperlink <a>xxx</a>
				if (!FileIo.hasNetworkConnection(mContext)) {
					Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
				} else if (!matcher.group(1).endsWith("/")) {
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(matcher.group(1)));
					mContext.startActivity(viewIntent);
				} else {
					Alerts.shortToast(mContext, R.string.toast_internet_link_invalid);
				}
			} else if (mDescriptionLabel.getText().toString().endsWith("...")) {
				mDescriptionLabel.setText(Html.fromHtml(mNodes[0].getDescription().replace("\n", "<br>")));
				mDescriptionLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			break;
		case R.id.wizard_description_label:
			Alerts.showHelpText(mContext, FileIo.sWizardSource == 2 ?
					R.string.verbix_assistant_help : R.string.compare_wizards_help);
			break;
		case R.id.commit_order_button:
			mComCode = 341;
			String[] entries1 = getResources().getStringArray(R.array.commit_order_entries);
			// The entry for the global commit order becomes an extra first entry, marked as
			// inherited. The whole entry is italic and the part from the line break on is shown at
			// 80% size.
			String s0 = entries1[Settings.sCommitOrder].replace(" (Default)", "");
			s0 += "\n<Inherited from Preferences/LearnMode>";
			CharSequence[] dts = Tools.stringsToSeqs(Tools.appendStrings(s0, entries1));
			SpannableStringBuilder ssb = new SpannableStringBuilder(dts[0]);
			ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.8f), ssb.toString().indexOf("\n"), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			dts[0] = ssb;
			int currentOrder = mNodes[0].getCommitOrderDirect();
			currentOrder += 1; // entry 0 is the inherited default
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(mCommitOrderGroup, 4,
					2, 2, mEnableContextHelp, R.style.pull_down_animation);
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
					Settings.sColorDlgs ? 0 : R.string.commit_order_text,
					dts, currentOrder);
			break;
		case R.id.tense_selection_button:
			mComCode = 387;
			mComStage = 0;
			onDismiss(null);
			break;
		case R.id.conjugator_button:
			mComCode = 382;
			mComStage = 0;
			onDismiss(null); // execute pseudo-command
			break;
		case R.id.clean_up_button:
			// Clean-up needs both languages chosen, not left at the SELECT placeholder.
			if (!mNative.equals(SELECT) && !mForeign.equals(SELECT)) {
				mComCode = 394;
				mComStage = 1;
				onDismiss(null); // execute pseudo-command
			} else {
				Alerts.longToast(mContext, R.string.title_select_language_pair_to_clean_up, Gravity.CENTER);
			}
			break;
		case R.id.full_config_button:
			// RESULT_FIRST_USER tells the caller to open the full configuration with these nodes.
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			_ItemListPage.sSubNodes = mNodes;
			finish();
			break;
		case R.id.continue_button:
			// At startup Continue acts exactly like OK.
			if (mIsStartingUpAfterInstall) {
				onClick(mOkButton);
			} else if (!areBothLanguagesSet()) {
				Alerts.shortToast(mContext, R.string.toast_select_language_above);
			} else {
				// Continue swaps the scroll view for the topic list and the Continue button for
				// OK.
				mOkButton.setVisibility(View.VISIBLE);
				mContinueButton.setVisibility(View.GONE);
				mScrollView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
						(int)getResources().getDimension(R.dimen.dialog_width), 90 * Tools.sDm.heightPixels / 100); // 90% of screen height
				mPageGroup.setLayoutParams(scrollParams);

				if (mModeAddLanguage) {
					mBubbleTextSwitcher.setCurrentText(getText(R.string.lw_startup_topic));
				}
			}
			break;
		case R.id.help_button:
			CharSequence helpTxt;
			if (mBasicConfig) {
				helpTxt = Alerts.prepareHelpTextWithLink(mContext, R.string.config_button_help);
				Settings.clearInitialContextHelpFlag(15);
			} else if (mWizMod == -2) {
				helpTxt = Alerts.prepareHelpTextWithLink(mContext, (mIsStartingUpAfterInstall || mInTour) ?
					R.string.language_wizard_startup_help_new : R.string.language_wizard_page_help);
				if (!mInTour) Settings.clearInitialContextHelpFlag(5);
			} else {
				helpTxt = Alerts.prepareHelpTextWithLink(mContext, R.string.add_node_button_help);
				Settings.clearInitialContextHelpFlag(14);
			}
			Alerts.oneButton(mContext, null, Alerts.sHelpCaption, helpTxt,
				Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_action_help, getString(R.string.ok_button), null, null);
			mAccentHelp = false;
			break;
		case R.id.ll_a1_check:
			checkLL(0);
			break;
		case R.id.ll_a2_check:
			checkLL(1);
			break;
		case R.id.ll_b1_check:
			checkLL(2);
			break;
		case R.id.ll_b2_check:
			checkLL(3);
			break;
		case R.id.three_way_button:
			// Turning the third language off also clears it before the stack language is
			// recomputed.
			mEnableThirdLanguage ^= true;
			m3WayButton.setBackgroundResource(mEnableThirdLanguage ? Tools.sButtonAccentColorId : Tools.sButtonColorId);
			if (!mEnableThirdLanguage) mThirdLang = "";
			setStacksLanguage();
			break;
		case R.id.language_2_button:
		case R.id.foreign_button:
			mComCode = 1601;
			String[] languages;
			if (mWizMod == -2) {
				// The wizard list is copied, so appending "more languages" leaves the field
				// unchanged.
				languages = mSupportedWizardLanguages.clone();
				if (FileIo.sWizardSource == 0) {
					languages = Tools.appendStrings(languages, getString(R.string.more_languages));
				}
			} else {
				// Splitting with -1 keeps empty parts. If there are no preferred languages, the
				// list is "<None>", "", "<Show All>".
				languages = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
			}
			ViewGroup afterGroup = (view.getId() == R.id.foreign_button) ? mForeignGroup : mLanguagesGroup;
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(afterGroup, 4,
					0, 2, mEnableContextHelp, R.style.pull_down_animation);
			int titleId = 0;
			// The dialog gets a title only when the languages group is not INVISIBLE.
			if (mLanguagesGroup.getVisibility() != View.INVISIBLE) {
				titleId = mWizMod == -2 ? R.string.wizard_foreign_label :
						((mWizMod == 3 || mWizMod == 4) ? R.string.foreign_label : R.string.language_field_2_label);
			}
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, titleId,
					Tools.addIconsRound(mContext, languages, 1), Tools.findInStrings(languages, mForeign));
			break;
		case R.id.native_button:
		case R.id.language_1_button:
			mComCode = 1600;
			// Stage 0 means the native button and stage 1 means the language 1 button.
			mComStage = (view.getId() == R.id.native_button) ? 0 : 1;
			onDismiss(null);
			break;
		case R.id.language_3_button:
		case R.id.script_button:
			mComCode = 1602;
			String[] languages2 = mScripts;
			if (mScripts == null) {
				languages2 = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
			} else {
				languages2 = languages2.clone();
			}
			ViewGroup afterGroup2 = (view.getId() == R.id.script_button) ? mThirdLangGroup : mLanguagesGroup;
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(afterGroup2, 4,
					0, 2, mEnableContextHelp, R.style.pull_down_animation);
			if (mWizMod == -2) {
				if (!areBothLanguagesSet()) {
					Alerts.longToast(mContext, R.string.toast_select_native_and_foreign_first);
				} else {
					Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
							mLanguagesGroup.getVisibility() != View.INVISIBLE || !Settings.sColorDlgs ? R.string.script_label : 0,
							Tools.addIconsRound(mContext, languages2, 1), Tools.findInStrings(languages2, mThirdLangButton.getText().toString()));
				}
			} else {
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
						(mLanguagesGroup.getVisibility() != View.INVISIBLE || !Settings.sColorDlgs) ?
								(mWizMod == 4 ? R.string.script_label : R.string.language_field_3_label) : 0,
						Tools.addIconsRound(mContext, languages2, 1), Tools.findInStrings(languages2, mThirdLangButton.getText().toString()));
			}
			break;
		case R.id.learning_level_button:
			mComCode = 338;
			mComStage = 0;
			int wizMod2 = mNodes[0].isLanguageStack() ? R.array.language_learning_level_resort_w_icons_entries :
					R.array.learning_level_resort_w_icons_entries;
			String[] formattedEntries = Tools.appendStrings("[[R.ic_button_ll_0]] No Learning Level set",
					getResources().getStringArray(wizMod2));
			CharSequence[] spEntries = Tools.enrichHtmlText(mContext, formattedEntries, false);
			// Entries 1, 4, 7 and 10 are enlarged by 20%, so at least 11 entries are needed.
			for (int i = 1; i < 11; i = i + 3) {
				SpannableStringBuilder ssb2 = new SpannableStringBuilder(spEntries[i]);
				ssb2.setSpan(new RelativeSizeSpan(1.2f), 0, ssb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spEntries[i] = ssb2;
			}
			int ll = mNodes[0].getLearningLevel();
			// the highest set bit of the learning level selects the entry
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_set_stack_learning_level),
					spEntries, ll != 0 ? 31 - Integer.numberOfLeadingZeros(ll) : -1, mComCode,
					0, 0, R.string.cancel_button);
			break;
		case R.id.topic_view:
			// A touch left of x = 80 opens the legacy FAQ. Any touch hides the topic view.
			if (Tools.sDownPosX < 80) {
				Alerts.showHelpText(mContext, R.string.faq_language_wizard_legacy);
			}
			if (mTopicView != null) mTopicView.setVisibility(View.GONE);
			break;
		case R.id.stack_type_button:
			// Outside expert mode, stack type 6 cannot be changed.
			if (!Settings.isExpertMode && mWizMod == 6) {
				Alerts.oneButton(mContext, R.string.warn_for_this_stack_type_you_cannot_change_it_in_am);
			} else {
				mComCode = 1599;
				// Expert mode lists every type; type 4 gets the three-way list instead of the
				// standard one.
				String[] entries2 = getResources().getStringArray(
					(Settings.isExpertMode ? R.array.wizard_modifier_entries :
						(mWizMod == 4 ? R.array.wizard_modifier_3way_entries :
							R.array.wizard_modifier_am_entries)));
				if (Settings.sColorDlgs) Alerts.prepareDialogPosition(mWizModGroup, 4,
						0, 2, mEnableContextHelp, R.style.pull_down_animation);
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, (Settings.sColorDlgs ? 0 : R.string.stack_type_label),
						entries2, mWizMod);
			}
			break;
		case R.id.stack_type_label:
			CharSequence helpText = Alerts.prepareHelpTextWithLink(mContext, R.string.extra_stack_types);
			Alerts.oneButton(mContext, null, Alerts.sHelpCaption, helpText,
				Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_action_help, getString(R.string.ok_button), null, null);
			break;
		case R.id.direction_button:
			if (!Settings.isExpertMode && mWizMod == 6) {
				Alerts.oneButton(mContext, R.string.warn_for_this_stack_type_you_cannot_change_it_in_am);
			} else {
				mComCode = 1604;
				// Stage 1 applies unless a basic configuration already has committed cards.
				mComStage = !mBasicConfig || mNodes[0].getnCommitted(null) <= 0 ? 1 : 0;
				onDismiss(null);
			}
			break;
		case R.id.copy_from_button:
			mComCode = 61;
			String[] names = mParentNode.getNodeNames();
			if (mWizMod != -1) { // hide the current stack
				CardNode firstNode = mNodes[0];
				if (firstNode != null) names = Tools.removeFromStrings(names, firstNode.getName());
			}
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(mBottomGroup, 1, 2,
					4, mEnableContextHelp, R.style.pull_up_animation);
			Alerts.selectionDialog(mContext, mOnDismissListener, "Copy Configuration from",
					Tools.addIconsCurly(mContext, names, 1), false);
			break;
		case R.id.plots_text:
			break;
		case R.id.voice_mp3s_check_1:
			setVoiceMP3sDialog(mNative, 0);
			break;
		case R.id.voice_mp3s_check_2:
			setVoiceMP3sDialog(mForeign, 1);
			break;
		case R.id.voice_mp3s_check_3:
			setVoiceMP3sDialog(mThirdLang, 2);
			break;
		case R.id.faq_button: {
			String startBoxText = mBasicConfig ? Constants.FAQS_BASIC_CONFIG :
					((mModeAddTopic || mModeAddLanguage) ? Constants.FAQS_LANGUAGE_WIZARD : Constants.FAQS_BASIC_CONFIG);
			_SearchHelpPage.gotoSearchHelp(this, mNodes[0], TAG, 4, startBoxText, false);
			}
			break;
		default:
			Alerts.oneButton(this, R.string.info_under_construction);
			break;
		}
	}
}
