package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;

/**
 * Language wizard activity. Dialog results are handled in onDismiss according
 * to the pending command code, updating the language, direction, tense and
 * field settings.
 */
public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener,
		DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener,
		View.OnFocusChangeListener {

	private static java.lang.String TAG = "_LanguageWizardPage";
	private java.lang.String SELECT;
	private Button m3WayButton;
	private StringBuilder mActiveToDelete;
	private java.lang.String mChapter;
	/**
	 * Command code of the dialog currently open, used by onDismiss to route its result.
	 */
	private int mComCode;
	/**
	 * Step within the current command, and its meaning differs per command.
	 */
	private int mComStage;
	private Button mConjugatorButton;
	private CardDatabase mDatabase;
	private Button mDirectionButton;
	private ViewGroup mDirectionGroup;
	private int mFieldIdx;
	private java.lang.String[] mFieldNames;
	private Button mForeignButton;
	private boolean mIsStartingUpAfterInstall;
	private Button mLanguage1Button;
	private Button mLanguage2Button;
	private Button mLanguage3Button;
	private ViewGroup mLanguagesGroup;
	private ListView mListView;
	private boolean mModeAddLanguage;
	private boolean mModeAddTopic;
	private ViewGroup mNamesGroup;
	private Button mNativeButton;
	private ViewGroup mNativeGroup;
	private Button mOkButton;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private CardNode mParentNode;
	private java.lang.String[] mSupportedNativeWizardLanguages;
	private TextNode mTextNode;
	private java.lang.String mThemeColor;
	private Button mThirdLangButton;
	private CardTopNode mTopNode;
	private int nFields;
	private java.lang.String LW_TENSE_DEF_VALUE;
	private java.lang.String LW_TENSE_LABEL;
	private boolean mEnableContextHelp;
	private int mWizMod;
	private boolean mBasicConfig;
	private boolean mAdvancedAddStack;
	private boolean mDirectionIsSet;
	/**
	 * -1 selects the foreign language, and 0 and up index the conjugator language list.
	 */
	private int mLangIdx;
	private int mLineIdx;
	private int nVerbs;
	private java.lang.String mExtraVerbs[];
	private boolean mExtraVerbsActive;
	private java.lang.String mNative;
	private java.lang.String mForeign;
	private java.lang.String mThirdLang;
	/**
	 * -1 means no direction has been chosen yet.
	 */
	private int mDirection;
	private int mCommitOrder;
	private int mLearningLevel;
	CardNode[] mNodes;
	private Verb mVerb;
	private int mVoiceMP3LanguageToDownloadIdx;
	private CheckBox mVoiceMP3sChecks[];
	private EditText[] mNameEdits;
	private boolean mUncompleteMsgShown;
	private boolean mAllowSetStacks;

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A null dialog means this method was called directly to advance a multi-step command. The
		// button result is forced to positive so that the checks on sButtonResult below go on as
		// if OK had been pressed.
		if (dialog == null) Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;

		CharSequence text;
		CardNode node;
		java.lang.String s;

		s = "";
		int i;
		// mComCode selects the command whose dialog was dismissed, and mComStage is the step
		// within that command. A step usually opens the next dialog with mOnDismissListener, so
		// its result comes back here with the stage already moved on.
		switch (mComCode) {
			case 58:
				if (Alerts.isPositive()) {
					// Leaving the wizard on confirmation reports RESULT_CANCELED to the caller.
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
				break;

			//Copy the configuration of another stack
			case 61:
				if (Alerts.isPositive()) {
					node = mParentNode.getNode(Alerts.sTextResult);
					// The existing stack, or a new one named after the source stack, receives the
					// copied configuration.
					if (mNodes[0] == null) mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, node.getName(), true, false);
					if (node != null) {
						// Author, author email and source are kept from the target stack and not
						// taken from the copied one.
						java.lang.String author = mNodes[0].getAuthor();
						java.lang.String authorEmail = mNodes[0].getAuthorEmail();
						java.lang.String source = mNodes[0].getSource();
						mNodes[0].copyConfigFrom(node);
						mNodes[0].setAuthor(author);
						mNodes[0].setAuthorEmail(authorEmail);
						mNodes[0].setSource(source);
					}
					int wizMod = node.getWizMod();
					// A new name is generated in mode -1, or when the current name is already
					// taken under the parent.
					if (mWizMod == -1 || mParentNode.getNode(mNodes[0].getName()) != null) {
						mNodes[0].setName(mParentNode.getUniqueNodeName(node.getName()));
					}
					mWizMod = wizMod;

					int direction = _StackConfigPage.getDirection(mWizMod, node.getMappingName());
					// A direction of -1 from getDirection falls back to 1.
					if (direction == -1) direction = 1;
					mDirection = direction;
					setWizMod(mWizMod);
					mNative = node.getLanguage1();
					mForeign = node.getLanguage2();
					mThirdLang = node.getLanguage3();
					mDirection = direction;
					if (mAdvancedAddStack) {
						//continue with the direction selection
						Alerts.sIntResult = direction;
						mComCode = 1604;
						mComStage = 2;
						// Jumps straight to step 2 of the direction selector (1604), with the
						// copied direction as the choice. mComCode stays 1604 afterwards.
						onDismiss(null);
					} else {
						mDirectionButton.setVisibility(View.VISIBLE);
						mDirectionButton.setText(getDirectionCharSeq());
					}
					mLanguage1Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
					mLanguage2Button.setText(Tools.roundToShortLanguage(mContext, mForeign, 1, 1));
					mLanguage3Button.setText(Tools.roundToShortLanguage(mContext, mThirdLang, 1, 2));
					mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
					mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
					mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
					mNameEdits[0].setText(Tools.addIconsCurly(mContext, mNodes[0].getName(), mBasicConfig ? 0 : 1));
					mOkButton.setBackgroundResource(Tools.sButtonColorId);

					mFieldNames = (java.lang.String[]) node.getFieldNames().clone();
					nFields = node.getFieldsToShow();
					if (node != null) {
						java.lang.String author = mNodes[0].getAuthor();
						java.lang.String authorEmail = mNodes[0].getAuthorEmail();
						java.lang.String source = mNodes[0].getSource();
						mNodes[0].copyConfigFrom(node);
						mNodes[0].setAuthor(author);
						mNodes[0].setAuthorEmail(authorEmail);
						mNodes[0].setSource(source);
					}
					loadPreviews();
					// Further setStacks calls are suppressed until the user picks a language or
					// direction again.
					mAllowSetStacks = false;
				}
				break;

			//Field count and field names
			case 89:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					if (mComStage == 0) {
						if (Alerts.sIntResult == 0) {
							//Select the number of fields
							mComStage = 1;
							// The limit of -1 keeps every entry of the split. The current field
							// count, if it is among them, is preselected.
							java.lang.String[] fieldNumbers = "2\n4\n6\n7\n8".split("\n", -1);
							i = Tools.findInStrings(fieldNumbers, java.lang.String.valueOf(mNodes[0].getFieldsToShow()));
							Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.select_n_fields, fieldNumbers, i);
						} else {
							//Set field name
							mComStage = 2;
							// Item 0 is the "number of fields" entry, so item 1 edits field index
							// 0.
							mFieldIdx = Alerts.sIntResult - 1;
							s = Alerts.sTextResult;
							Alerts.editInputDialog(this, mOnDismissListener, getString(R.string.field_names_button), getString(R.string.enter_field_name, Alerts.sIntResult),
									s, R.string.ok_button, -1, R.string.cancel_button,
									InputType.TYPE_CLASS_TEXT, null, true, 0, R.string.hint_fieldname);
						}
					} else if (mComStage == 1) {
						for (i = 0; i < 3; i++) {
							// The chosen text is the count itself, for example "6", and it is
							// applied to each of the three nodes that exists.
							nFields = java.lang.Integer.parseInt(Alerts.sTextResult);
							if (mNodes[i] != null) mNodes[i].setFieldsToShow(nFields);
							loadPreviews();
						}
					} else if (mComStage == 2) {
						for (i = 0; i < 3; i++) {
							if (mFieldNames == null) {
								// The array is cloned so that editing mFieldNames does not change
								// the array held by the node.
								mFieldNames = (java.lang.String[]) mNodes[0].getFieldNames().clone();
							}
							mFieldNames[mFieldIdx] = Alerts.sTextResult;
							if (mNodes[i] != null) {
								mNodes[i].setFieldName(mFieldIdx, Alerts.sTextResult);
							}
							loadPreviews();
						}
					}
				}
				break;

			case 134: {
				Alerts.sShowMore = false;
				break;
			}

			//Select background color theme
			case 138:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					//the selected text starts with a 3 character prefix
					mThemeColor = Alerts.sTextResult.substring(3);
					for (i = 0; i < 3; i++) {
						if (mNodes[i] != null) {
							mNodes[i].setThemeColor(mThemeColor);
						}
					}
					loadPreviews();
				}
				break;

			//Request more languages
			case 246:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					Alerts.giveEmailFeedback(mContext, "feedback@mail.example",
							getString(R.string.title_volunteer_to_translate),
							getString(R.string.email_volunteer_to_translate), null);
					break;
				}
				if (Alerts.isNeutral()) {
					// At stage 0 the neutral button acts like the OK button, and at other stages
					// it opens _FoMPage.
					if (mComStage == 0) {
						onClick(mOkButton);
					} else {
						Tools.logLineNumber(TAG);
						startActivityForResult(new Intent(this, _FoMPage.class), 1);
					}
				}
				break;

			case 338:
				if (mComStage == 0 && Alerts.isPositive()) {
					int bit = Alerts.sIntResult;
					// Turns the 1-based item into a single bit, and item 0 into 0. For example,
					// item 3 gives 1 << 2 = 4.
					if (bit > 0) bit = 1 << (bit - 1);
					else bit = 0;
					mLearningLevel = bit;
					if (mBasicConfig) {
						mNodes[0].setLearningLevel(bit);
						setLearningLevelButton();
					}
				}
				break;

			case 341:
				if (mComStage == 0 && Alerts.isPositive()) {
					// Items are shifted down by one, so item 0 stores -1.
					mCommitOrder = Alerts.sIntResult - 1;

					if (mBasicConfig) {
						mNodes[0].setCommitOrder(mCommitOrder);
						setCommitOrderButton();
					}
				}
				break;

			//Conjugator: conjugate and import verbs step by step
			case 382:
				if (mComStage == 3) {
					Alerts.shortToast(mContext, R.string.toast_conjugator_finished);
					break;
				}
				if (mComStage < 0 || mComStage > 2) break;

				if (mComStage == 0) {
					mLangIdx = -1;
					FileIo.sFormat = (java.lang.String[]) FileIo.DEFAULT_FORMAT.clone();
					FileIo.preImportCardsFromDicTable(mContext, null);
				}

				if (mComStage != 2) {
					java.lang.String language = mForeign;
					nVerbs = 0;
					mLineIdx = 0;
					mExtraVerbsActive = true;
					java.lang.String conjugatorLang[] = getResources().getStringArray(R.array.verbix_wizard_languages);
					// Set before the bounds check, so later calls skip this per-language setup and
					// go on conjugating.
					mComStage = 2;

					// A language index past the end of the conjugator list ends the run. The
					// starting value of -1 never does.
					if (mLangIdx >= conjugatorLang.length) {
						mComStage = 3;
						onDismiss(null);
						break;
					}
					// An index of -1 means the foreign language itself.
					if (mLangIdx >= 0) language = conjugatorLang[mLangIdx];
					FileIo.findIdx(FileIo.sDictHeader, "undef", language, "undef", getResources().getStringArray(R.array.language_wizard_languages));
					mExtraVerbs = FileIo.sExtraVerbMap.get(language);
				}

				// The extra verbs of the language are conjugated first, one per call, each taken
				// off the front of the array.
				if (mExtraVerbsActive && mExtraVerbs != null && mExtraVerbs.length > 0) {
					int conjugated = FileIo.conjugateVerbix(mActivity, 2, 0, mExtraVerbs[0]);
					mExtraVerbs = Tools.remove(mExtraVerbs, 0);
					// A return of 0 moves on at once to the next verb, instead of waiting for the
					// next dismiss.
					if (conjugated == 0) onDismiss(null);
					break;
				}

				// The returned value is the dictionary line to continue from.
				mLineIdx = FileIo.conjugateVerbix(mActivity, 2, mLineIdx, "");
				nVerbs++;

				// Reaching the end of sDictData finishes the run. The button text below is still
				// updated with the final counts.
				if (mLineIdx >= FileIo.sDictData.size()) {
					mComStage = 3;
					onDismiss(null);
				}
				mConjugatorButton.setText("nLang: " + mLangIdx + ", nVerbs: " + nVerbs + ", Doing " + mLineIdx + " of " + FileIo.sDictData.size());
				break;

			//Conjugator: select tenses
			case 387:
				if (mComStage == 0) {
					mVerb = Tools.sVerbMap.getVerb(mForeign);

					if (mVerb != null) {
						mComStage = 1;
						ArrayList<java.lang.Integer> checkIntFlats = new ArrayList<>();
						CharSequence[] items = mVerb.generateCheckboxTexts(checkIntFlats);
						CharSequence items2[] = Tools.appendCharSequences(Html.fromHtml("<big>All Tenses</big>"), items);
						// Entries are inserted at the front, so after the six zeros below this
						// flag sits at index 6, next to "All Tenses". Rows 0 to 5 are the six
						// options, row 6 is "All Tenses", and the tenses start at row 7.
						checkIntFlats.add(0, Alerts.CHANGE_ALL_DEPENDENT);
						CharSequence addItems[] = Tools.appendCharSequences(
								new java.lang.String[]{
										"Generate active cards",
										"Generate passive cards",
										"Just one card per tense",
										"Just model forms",
										"Just irregular forms",
										"Just suffix forms"
								}, items2);
						items2 = addItems;
						items2[0] = new SpannableStringBuilder(items2[0]);
						// Each option row gets a flag of 0.
						checkIntFlats.add(0, 0);//"Generate active cards"
						checkIntFlats.add(0, 0);//"Generate passive cards"
						checkIntFlats.add(0, 0);//"Just one card per tense"
						checkIntFlats.add(0, 0);//"Just model forms"
						checkIntFlats.add(0, 0);//"Just irregular forms"
						checkIntFlats.add(0, 0);//"Just suffix forms"

						ArrayList<java.lang.Integer> checkIntFlatIcons = new ArrayList<java.lang.Integer>();
						for (i = 0; i < checkIntFlats.size(); i++) {
							// Row 2 and rows with a positive flag get the top-line icon, and all
							// other rows the transparent one.
							checkIntFlatIcons.add((checkIntFlats.get(i) < 1 && i != 2 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line));
						}

						//grey out options the language doesn't support
						if (Tools.findInStrings(getResources().getStringArray(R.array.verbix_has_model_verbs), mForeign) < 0) {
							// Row 3 is "Just model forms" and row 5 "Just suffix forms". They are
							// greyed out when the foreign language is not in the supporting list.
							SpannableStringBuilder sString = new SpannableStringBuilder(items2[3]);
							sString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							items2[3] = sString;
						}
						if (Tools.findInStrings(getResources().getStringArray(R.array.verbix_has_suffix_verbs), mForeign) < 0) {
							SpannableStringBuilder sString = new SpannableStringBuilder(items2[5]);
							sString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							items2[5] = sString;
						}

						java.lang.String tenseSetting = Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE);
						boolean[] initialSelections = new boolean[items2.length];
						for (i = 0; i < items2.length; i++) {
							// The stored setting has one character per row, and a space means
							// unchecked. Rows past its end start checked, so "xx x" checks rows 0,
							// 1 and 3, unchecks row 2 and checks every later row.
							initialSelections[i] = i >= tenseSetting.length() || tenseSetting.charAt(i) != ' ';
						}
						Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
								0, "Select tenses", 0,
								items2, initialSelections, R.string.select_button, 0, R.string.cancel_button,
								checkIntFlats, true, checkIntFlatIcons, null);
					} else {
						Alerts.oneButton(mContext, R.string.hint_first_select_suitable_language_to_learn);
					}
				} else if (mComStage == 1 && Alerts.isPositive()) {
					mComStage = 3;
					// An option the language does not support is unchecked even if ticked, and a
					// help text explains why.
					if (Tools.findInStrings(getResources().getStringArray(R.array.verbix_has_model_verbs), mForeign) < 0
							&& Alerts.sCheckedResults[3]) {
						Alerts.sCheckedResults[3] = false;
						Alerts.showHelpText(mContext, R.string.verbix_missing_model_help);
					}
					if (Tools.findInStrings(getResources().getStringArray(R.array.verbix_has_suffix_verbs), mForeign) < 0
							&& Alerts.sCheckedResults[5]) {
						Alerts.sCheckedResults[5] = false;
						Alerts.showHelpText(mContext, R.string.verbix_missing_suffix_help);
					}
					//store the selection as a string of 'x' and ' '
					for (i = 0; i < Alerts.sCheckedResults.length; i++) {
						// s starts out empty at the top of the method, so it ends with one
						// character per row.
						s = s + (Alerts.sCheckedResults[i] ? "x" : " ");
					}
					Settings.setString(mContext, mForeign + LW_TENSE_LABEL, s);
					if (FileIo.sWizardSource == 2) {//verbix source
						// The count returned by setTenseSelectionButton triggers a warning above
						// 500.
						if (setTenseSelectionButton() > 500) {
							Alerts.showHelpText(mContext, R.string.verbix_n_cards_warn);
						}
						if (Tools.contains(new java.lang.String[]{"Danish (Da)", "Swedish (Sv)", "Norwegian (No)"}, mForeign)) {
							// Position 2 of the stored setting holds the state of row 2, and a
							// space there means unchecked.
							if (Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE).charAt(2/*index of Active Passive*/) == ' ') {
								Alerts.showHelpText(mContext, R.string.verbix_prefer_tense_cards_warn);
							}
						}
					}
				}
				break;

			case 394:
				if (mComStage == 1) {
					mComStage = 2;
					Alerts.showHelpText(mContext, mOnDismissListener, R.string.conjugator_clean_up_tenses_help,
							R.string.suspend_button, R.string.delete_button, R.string.cancel_button);
				} else if (mComStage == 2 && (Alerts.isPositive() || Alerts.isNeutral())) {
					executeCommandInBackground();
				}
				break;

			case 396:
				if (Alerts.isPositive() || Alerts.isNeutral()) {
					executeCommandInBackground();
				}
				break;

			//Download voice MP3s
			case 397:
				if (Alerts.isPositive()) {//OK
					if (FileIo.hasNetworkConnection(mContext)) {
						executeCommandInBackground();
					} else {
						Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
						// Without a network the download is not started and the checkbox is
						// unchecked.
						mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
					}
				} else if (Alerts.isNeutral()) {
					// The neutral button checks the box without starting a download.
					mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(true);
				} else {
					mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				}
				if (mModeAddTopic) {
					// When adding a topic the checkbox state is stored on the parent node as 1 or
					// 0.
					mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].isChecked() ? 1 : 0);
				}
				break;

			//Wizard mode
			case 1599:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					if (!mBasicConfig) {
						switch (Alerts.sIntResult) {
							// Modes 3 and 4 take the native language from the settings and then
							// fall through to direction 2.
							case 3:
							case 4:
								mNative = Settings.sNativeLanguage;
								mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
								mNativeButton.setBackgroundResource(R.drawable.btn_dropdown);
								mLanguage1Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
								//a fall through
							case -2:
							case 2:
								mDirection = 2;
								break;
							case 0:
							case 1:
							case 5:
							case 6:
								mDirection = 1;
								break;
							default:
								break;
						}
						// Non-empty languages of the parent node override whatever was set above.
						if (mParentNode.getLanguage1().length() > 0) {
							mNative = mParentNode.getLanguage1();
							mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
							mLanguage1Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
						}
						if (mParentNode.getLanguage2().length() > 0) {
							mForeign = mParentNode.getLanguage2();
							mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
							mLanguage2Button.setText(Tools.roundToShortLanguage(mContext, mForeign, 1, 0));
						}
						if (mParentNode.getLanguage3().length() > 0) {
							mThirdLang = mParentNode.getLanguage3();
							mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
							mLanguage3Button.setText(Tools.roundToShortLanguage(mContext, mThirdLang, 1, 0));
						}
						if (mAdvancedAddStack) {
							mDirectionIsSet = false;
							// In the advanced add-stack flow a direction of -1 marks it as unset,
							// so it has to be chosen again.
							mDirection = -1;
						}
					}
					setWizMod(Alerts.sIntResult);
					setDirectionButton(getDirectionCharSeq());
					setStacks();
				}
				break;

			//Native language selector
			case 1600:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					mAllowSetStacks = true;
					if (mComStage == 1 || mComStage == 0) {
						// Stage 0 becomes 2 and stage 1 becomes 3. The language list below slides
						// from mNativeGroup for 2 and from mLanguagesGroup for 3.
						mComStage += 2;
						if (!mIsStartingUpAfterInstall && (!mModeAddLanguage || isLanguageSet(mNative)) && mWizMod == -2) {
							// After this confirmation, the next dismiss arrives with stage 2 or 3
							// and falls through to the language list.
							Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_change_native_language, R.string.change_button, R.string.cancel_button);
							break;
						}
					} else if (mComStage == 4) {
						//a language was selected
						if (Alerts.sTextResult.equals("<Show All>")) {
							java.lang.String[] v = Settings.getAllLanguages(this);
							Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
									mWizMod != 3 && mWizMod != 4 ? R.string.language_field_1_label : R.string.native_label,
									Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mNative));
							break;
						}
						if (Alerts.sTextResult.equals("<None>")) {
							mNative = (mWizMod == 2 || mWizMod == 3 || mWizMod == 4 ? SELECT : "");
							if (mVoiceMP3sChecks[0] != null) mVoiceMP3sChecks[0].setVisibility(View.GONE);
						} else if (Alerts.sTextResult.equals(getString(R.string.more_languages))) {
							// Hands the dismiss of the email dialog to case 246. mComStage is left
							// as it is, and case 246 uses it to choose what the neutral button
							// does.
							mComCode = 246;
							text = Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_languages);
							Alerts.twoButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, text,
									Alerts.sConfigText, (Alerts.sLinkStart != null), R.drawable.ic_button_language_wizard, R.string.email_me_button,
									R.string.cancel_button);
							break;
						} else if (Tools.moveRoundToEnd(Alerts.sTextResult).equals(mForeign) && mWizMod == -2) {//exchange Languages
							mNative = Tools.moveRoundToEnd(Alerts.sTextResult);
							mForeign = SELECT;
							mForeignButton.setText(mForeign);
							setVoiceMP3sCheck(mNative, 0);
							setVoiceMP3sCheck(mForeign, 1);
						} else {
							mNative = Tools.moveRoundToEnd(Alerts.sTextResult);
							if (mWizMod == 5) {
								// In mode 5 the foreign language always mirrors the native one.
								mForeign = mNative;
								mForeignButton.setText(Tools.addIconsRound(mContext, mNative, 0));
								mLanguage2Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
							}
							if (mWizMod == -2) {
								Settings.mContext = this;
								Settings.setNativeLanguage(mNative);
								if (mWizMod == -2) {
									initAdapter();
									if (mIsStartingUpAfterInstall || mModeAddLanguage) mListView.setVisibility(View.GONE);
								}
							}
							if (mAdvancedAddStack && isLanguageSet(mForeign)) {
								mDirectionGroup.setVisibility(View.VISIBLE);
								mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_directions), false));
							}
							setVoiceMP3sCheck(mNative, 0);
						}
						mUncompleteMsgShown = false;
						mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
						mLanguage1Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
						setStacks();
						break;
					} else if (mComStage != 2 && mComStage != 3) {
						break;
					}

					//show the language list
					java.lang.String[] v;
					if (mWizMod == -2) {
						v = (java.lang.String[]) mSupportedNativeWizardLanguages.clone();
						if (FileIo.sWizardSource == 0) {
							v = Tools.appendStrings(v, getString(R.string.more_languages));
						}
					} else {
						v = ("<None>" + ", " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
					}

					ViewGroup slidingbox = (mComStage == 2 ? mNativeGroup : mLanguagesGroup);
					if (Settings.sColorDlgs) {
						Alerts.prepareDialogPosition(slidingbox, 4, 0, 2, mEnableContextHelp, R.style.pull_down_animation);
					}
					// The dialog gets a title unless coloured dialogs are on and the languages
					// group is invisible. In that case 0 is passed.
					int i0 = (mLanguagesGroup.getVisibility() != View.INVISIBLE || !Settings.sColorDlgs
							? (mWizMod != 3 && mWizMod != 4
							? R.string.language_field_1_label
							: R.string.native_label)
							: 0);
					Alerts.selectSingleItemDialog(mContext, mOnDismissListener, i0, Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mNative));
					// The next dismiss with a positive result is taken as a language choice.
					mComStage = 4;
				}
				break;

			//Foreign language selector
			case 1601:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					mAllowSetStacks = true;
					if (Alerts.sTextResult.equals("<Show All>")) {
						java.lang.String[] v = Settings.getAllLanguages(this);
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
								mWizMod != 3 && mWizMod != 4 ? R.string.language_field_2_label : R.string.foreign_label,
								Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mForeign));
						break;
					} else if (Alerts.sTextResult.equals("<None>")) {
						s = (mWizMod == 2 || mWizMod == 3 || mWizMod == 4
								? SELECT
								: "");
						mForeign = s;
						m3WayButton.setVisibility(View.GONE);
						if (mVoiceMP3sChecks[1] != null) mVoiceMP3sChecks[1].setVisibility(View.GONE);
					} else if (Alerts.sTextResult.equals(getString(R.string.more_languages))) {
						mComCode = 246;
						text = Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_languages_foreign);
						Alerts.twoButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, text,
								Alerts.sConfigText, (Alerts.sLinkStart != null), R.drawable.ic_button_language_wizard, R.string.email_me_button,
								R.string.cancel_button);
						break;
					} else if (Tools.moveRoundToEnd(Alerts.sTextResult).equals(mNative)
							&& mWizMod == -2) {//change Language: exchange Languages
						mForeign = Tools.moveRoundToEnd(Alerts.sTextResult);
						mNative = SELECT;
						mNativeButton.setText(mNative);
						setVoiceMP3sCheck(mNative, 0);
						setVoiceMP3sCheck(mForeign, 1);
					} else {
						mForeign = Tools.moveRoundToEnd(Alerts.sTextResult);
						if (mWizMod == -2) {
							initAdapter();
							if (mIsStartingUpAfterInstall || mModeAddLanguage) mListView.setVisibility(View.GONE);
						}

						if (mForeign.equals(Settings.sForeignLanguage)) Alerts.longToast(mContext, R.string.toast_you_might_be_learning_this_language, Gravity.BOTTOM);
						if (mWizMod == -2) {
							if (Settings.isExpertMode && FileIo.sWizardSource != 2)
								m3WayButton.setVisibility(View.VISIBLE);
						}
						if (mAdvancedAddStack && isLanguageSet(mNative)) {
							mDirectionGroup.setVisibility(View.VISIBLE);
							mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_directions), false));
						}

						setVoiceMP3sCheck(mForeign, 1);
					}

					if (FileIo.sWizardSource == 2) {//verbix source
						if (setTenseSelectionButton() > 500) {
							Alerts.showHelpText(mContext, R.string.verbix_n_cards_warn);
						}
						if (Tools.contains(new java.lang.String[]{"Danish (Da)", "Swedish (Sv)", "Norwegian (No)"}, mForeign)) {
							if (Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE).charAt(2/*index of Active Passive*/) == ' ') {
								Alerts.showHelpText(mContext, R.string.verbix_prefer_tense_cards_warn);
							}
						}
					}

					mUncompleteMsgShown = false;
					mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
					mLanguage2Button.setText(Tools.roundToShortLanguage(mContext, mForeign, 1, 1));

					// A third language is kept only in mode 4 in expert mode, and even then it is
					// cleared if it equals the newly chosen foreign language.
					if (mWizMod == 4 && Settings.isExpertMode) {
						if (Tools.moveRoundToEnd(Alerts.sTextResult).equals(mThirdLang)) {
							mThirdLang = getString(R.string.none);
							Alerts.shortToast(mContext, R.string.language_already_chosen);
						}
					} else mThirdLang = getString(R.string.none);

					mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
					setVoiceMP3sCheck(mThirdLang, 2);
					setStacks();
				}
				break;

			//Third language selector
			case 1602:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					mAllowSetStacks = true;
					if (Alerts.sTextResult.equals("<Show All>")) {
						java.lang.String[] v = Settings.getAllLanguages(this);
						Alerts.selectSingleItemDialog(this, mOnDismissListener, R.string.language_field_3_label, Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mNative));
						break;
					} else if (Alerts.sTextResult.equals("<None>")) {
						mThirdLang = "";
					} else if (Tools.moveRoundToEnd(Alerts.sTextResult).equals(mForeign)
							&& mWizMod == -2) {
						// In mode -2 the third language may not repeat the foreign one.
						mThirdLang = SELECT;
						Alerts.shortToast(mContext, R.string.language_already_chosen);
					} else {
						mThirdLang = Tools.moveRoundToEnd(Alerts.sTextResult);
					}
					mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
					mLanguage3Button.setText(Tools.roundToShortLanguage(mContext, mThirdLang, 1, 2));
					setVoiceMP3sCheck(mThirdLang, 2);
					setStacks();
				}
				break;

			//Direction selector
			case 1604:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					mAllowSetStacks = true;
					if (mComStage == 0) {
						mComStage = 1;
						Alerts.twoButtons(mContext, mOnDismissListener, R.string.warning_changing_direction,
								R.string.continue_button, R.string.cancel_button);
					} else if (mComStage == 1) {
						mComStage = 2;
						if (Settings.sColorDlgs) {
							Alerts.prepareDialogPosition(mDirectionGroup, 4, 0, 2, mEnableContextHelp, R.style.pull_down_animation);
						}
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
								!Settings.sColorDlgs ? R.string.direction_label : 0, getDirectionItems(true), mDirection);
					} else if (mComStage == 2) {
						// The chosen item index is used as the direction itself, matching the
						// preselection by mDirection.
						mDirection = Alerts.sIntResult;
						setDirectionButton(getDirectionCharSeq());
						// Outside basic config the stack names are reset to placeholders, because
						// they depend on the direction.
						if (!mBasicConfig) {
							mNameEdits[0].setText(R.string.unknown_name);
							mNameEdits[1].setText(R.string.unknown_rev_name);
							mNameEdits[2].setText(R.string.unknown_3rd_name);
						}
						setNameGroupsVisibility();
						mDirectionIsSet = true;
						if (mAdvancedAddStack) {
							mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_names), false, true));
							mNamesGroup.setVisibility(View.VISIBLE);
						} else {
							setWizMod(mWizMod);
						}
						setStacks();
						enableOkButton(mWizMod);
						enableCopyFromButton();
					}
				}
				break;

			//Topic selector
			case 1606:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					mTextNode.hasSubNodes(Alerts.sIntResult);
					// Choosing an entry with sub-entries only folds or unfolds it and reopens the
					// list. Returning keeps mComCode, so the next choice lands here again.
					if (mTextNode.hasSubNodes(Alerts.sIntResult)) {
						mTextNode.toggleUnfolded(Alerts.sIntResult);
						java.lang.String[] strings = mTextNode.getStrings();
						Alerts.selectionDialog(mContext, mOnDismissListener, R.string.topic_label, strings);
						return;
					}
					//the chapter name follows a non-breaking space
					mChapter = Alerts.sTextResult.substring(Alerts.sTextResult.indexOf('\u00A0') + 1);
					setStacks();
				}
				break;

			//Active conjugator stacks
			case 1607: {
				switch (mComStage) {
					case -1:
						mComStage = 0;
						if (mTopNode.hasActiveVerbixStacks()) {
							// Existing active conjugator stacks first get a dialog with continue,
							// delete and cancel buttons. Its dismiss returns at stage 0.
							SpannableStringBuilder builder = new SpannableStringBuilder(Alerts.prepareHelpTextWithLink(mContext, R.string.conjugator_active_cards_bug));
							Alerts.threeButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, builder, Alerts.sConfigText, (Alerts.sLinkStart != null),
									R.drawable.ic_action_speak, getString(R.string.continue_button), getString(R.string.delete_active_button), getString(R.string.cancel_button),
									new java.lang.String[]{getString(R.string.dont_show_this_tip_again)}, new boolean[]{false});
							break;
						}
						//no active cards
						Settings.setInitialContextHelpFlag(126);
						// A one-element result keeps the stage 0 check of sCheckedResults[0]
						// valid, since no dialog filled it.
						Alerts.sCheckedResults = new boolean[]{false};
					//a fall through
					case 0:
						if (Alerts.isPositive()) {//Continue
							if (Alerts.sCheckedResults[0])
								Settings.setInitialContextHelpFlag(126);
							executeCommandInBackground();
						} else if (Alerts.isNeutral()) {//Delete Active
							mActiveToDelete = new StringBuilder();
							mTopNode.getVerbixStackPathsWith(mActiveToDelete, "(active)", false);
							if (mActiveToDelete.length() > 0) {
								mComStage = 1;
								// The first character of the collected paths is dropped before
								// splitting them into lines.
								java.lang.String[] paths = mActiveToDelete.substring(1).split("\n");
								i = mTopNode.getnTotalPaths(paths);
								Alerts.twoButtons(this, this, Tools.addIconsCurly(mContext,
												new SpannableStringBuilder(Alerts.translate(mContext, R.string.dlg_delete_active_verbix, i, mActiveToDelete.substring(1).replace("Database/", ""))), 0),
										R.string.delete_button, R.string.cancel_button);
							} else {
								Alerts.oneButton(mContext, R.string.info_nothing_to_delete);
							}
						}
						break;
					case 1:
						if (Alerts.isPositive()) {
							java.lang.String stacksToDelete = mActiveToDelete.substring(1);
							java.lang.String[] paths = stacksToDelete.split("\n");

							//delete the cards
							java.lang.String where = mNodes[0].getWhereLegacyActiveVerbixCards(this, stacksToDelete);
							mTopNode.deleteWhere(where, false, null, null);
							mTopNode.invalidateNumbers(256, -2);

							//remove the stacks left empty
							for (java.lang.String path : paths) {
								node = mTopNode.getNode(path.split("/"));
								// Only stacks left with no direct cards after the deletion are
								// removed.
								if (node != null && node.getnTotalDirect() == 0) {
									node.getParent().removeNode(node);
								}
							}
							Alerts.shortToast(mContext, R.string.done_button);
						}
						break;
				}
				break;
			}

			default:
				break;
		}
	}
}
