/*
 * Drives the activity that either creates new card stacks or reconfigures one existing stack, in
 * three broad modes: the built-in wizard (mWizMod -2), which builds language stacks from a chosen
 * topic and wizard source; an add-stack form for stack types 0 to 6; and a basic configuration of
 * a single stack. onCreate reads the intent extras and the static database and top node of
 * _ItemListPage, sets the mode flags and wires the views. The setStacks family then rebuilds up to
 * three draft CardNodes in mNodes from the inputs, and loadPreviews renders them. Every dialog
 * reports back to onDismiss, which dispatches on mComCode and mComStage, so each caller must set
 * those two fields before it opens a dialog or calls onDismiss(null) itself. OK either hands the
 * drafts back through the intent and _ItemListPage.sSubNodes, or starts a LanguageWizardTask that
 * imports, downloads, converts or generates cards in the background, sharing static state such as
 * FileIo.sWizardSource and the TextNode list fields.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewStub;
import android.view.Window;
import java.util.Locale;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import java.util.ArrayList;
import android.text.Spannable;
import android.text.style.ImageSpan;
import java.util.HashMap;
import java.util.Iterator;
import android.app.Activity;
import android.net.Uri;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import java.util.regex.Matcher;
import android.view.HapticFeedbackConstants;
import android.graphics.Color;
import android.text.InputType;
import android.text.style.ForegroundColorSpan;
import android.os.AsyncTask;
import android.text.SpannableString;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

public class _LanguageWizardPage extends MemoListActivity implements
		View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener,
		DialogInterface.OnDismissListener, View.OnFocusChangeListener {

	private final java.lang.String REV_MARKER = " (Rev)";
	private final java.lang.String THIRD_MARKER = " (3rd)";

	private static final java.lang.String ALL_IN_ONE = "All in one Stack";
	
	private final int N_CARDS_WARN = 500;
	private final int MAX_PREVIEWS = 3;
  private DialogInterface.OnDismissListener mOnDismissListener; // pseudo parameter für alerts
  private boolean mModeAddLanguage;                      // we are in mode add language, not in editing definition mode
	private boolean mModeAddVerbix;
	private boolean mModeAddTopic;
	/**
	 * Chapter names from the language_wizard_chapters resource. The field is static, so onCreate
	 * loads them only while the array is still null, and every later instance of the page reuses
	 * the same array.
	 */
	private static java.lang.String[] mChapters;
	private java.lang.String mChapter;
	private boolean mAdvancedAddStack = false;
	private boolean mBasicConfig = false;
	private boolean mUseTopics = false;
	/**
	 * Description copied into every draft the setStacks methods build. onCreate takes it from the
	 * description extra when there is one, otherwise from the opened node. The description label's
	 * link handling also reads it when the label is tapped.
	 */
	private java.lang.String mDescription;
	private java.lang.String mLastCreator;
	/**
	 * Raw languages extra: two or three tab-separated keys. Basic configuration maps each key to a
	 * long name through _ItemListPage.sLanguageGetLongName, and a key without a mapping leaves
	 * that language empty.
	 */
	private java.lang.String mLanguages;
	/**
	 * Set by setStacksLanguage in add-language mode when the top node already holds a stack named
	 * after the chosen foreign language. While it is true no draft is built, and OK answers with a
	 * toast instead of creating anything.
	 */
	private boolean mLanguageExists = false;
	/**
	 * Long language names as the buttons show them. The SELECT placeholder or an empty string
	 * marks an unset language; isLanguageSet treats both as unset, so every completeness check
	 * should go through that method.
	 */
	private java.lang.String mNative = "";
	/**
	 * Becomes true once the direction dialog has been confirmed. In advanced add-stack mode
	 * setWizMod then moves on to the names step instead of clearing mDirection again.
	 */
	private boolean mDirectionIsSet = false;
	private java.lang.String mForeign = "";
	private java.lang.String mThirdLang = "";
	
	/**
	 * Human-readable list of the stacks OK will generate, one per line. The setStacks methods
	 * build it with curly braces stripped, and OK hands it to the caller as the stacksToGen extra.
	 */
	private java.lang.String mStacksToGen = "";
	/**
	 * Three-language option, toggled by the three-way button. When it is on, setStacksLanguage
	 * switches to the seven-field three-language configuration and the third-language group can
	 * appear.
	 */
	private boolean mEnableThirdLanguage = false;
	/**
	 * Direction index into the list from getDirectionItems, or -1 while none is chosen. Every
	 * setStacks method refuses to build drafts while it is negative, and getDirectionItems clamps
	 * it to the number of entries for the current type.
	 */
	private int mDirection = -1;
	/**
	 * Commit order of the stack, where -1 means inherited. The commit-order dialog puts an
	 * inherited entry at index 0, so onDismiss stores the chosen index minus one.
	 */
	private int mCommitOrder = -1;
	private java.lang.String mThemeColor;
	/**
	 * Four learning-level toggles, one for each of the level buttons A1, A2, B1 and B2. checkLL
	 * keeps at least one of them on, and OK turns them into the bits 0x02, 0x04, 0x10 and 0x20 of
	 * a learning level.
	 */
	private boolean mLLChecks[] = new boolean[4];
	/**
	 * Learning level chosen in the learning-level dialog, stored as a single bit; -1 before any
	 * choice. onCreate updates the button only when the value is above 0.
	 */
	private int mLearningLevel = -1;
	private int mCombinedLL = -1;
	
	/**
	 * Page mode. -2 is the built-in wizard with its topic list, -1 means no stack type chosen yet,
	 * and 0 to 6 index the wizard_modifier_entries types. setWizMod keeps the visible groups in
	 * line with it.
	 */
	private int mWizMod = -1;
	/**
	 * Verb object for the foreign language, taken from Tools.sVerbMap. It is null when the
	 * language has no predefined verbs, and both the tense button and the tense dialog report that
	 * case to the user.
	 */
	private Verb mVerb = null;
	/**
	 * Auto-awake value string read from auto_awake_values at index mAutoCommit. The setStacks
	 * methods parse it into the drafts' auto setting, and OK reports hasCommits to the caller when
	 * it is not "0".
	 */
	private java.lang.String mAcValue;
	/**
	 * Text of the selected topic node, set by setStacksLanguage. The background import passes it
	 * as the only chapter to read, and the success message names it.
	 */
	private java.lang.String mTopic;
  private java.lang.String[] mUncompleteLanguages;       // Languages supported with reduced topic lists
	/**
	 * Languages whose part-completed topics still count as available. OK drops the incomplete
	 * warning for a language only when both the topic and that language appear in the
	 * part-completed lists.
	 */
	private java.lang.String[] mPartCompletedLanguages;

	/**
	 * Passed to every positioned dialog through Alerts.prepareDialogPosition; no shown code
	 * changes it from false.
	 */
	private boolean mEnableContextHelp = false;
  private java.lang.String[] mUncompleteTopics;          // topics not complete yet
	private java.lang.String[] mPartCompletedTopics;
	/**
	 * Language lists of the three wizard sources, read from resources in onCreate. setTopics
	 * points mSupportedWizardLanguages and mSupportedNativeWizardLanguages at the lists of the
	 * active source.
	 */
	private java.lang.String[] mVerbixWizardLanguages;
	private java.lang.String[] mLanguageWizardLanguages;
	private java.lang.String[] mDecaleonWizardLanguages;
  private java.lang.String[] mSupportedNativeWizardLanguages; // Languages for native language selection
  private java.lang.String[] mSupportedWizardLanguages;  // Languages fully supported by wizard
    private boolean mIsStartingUpAfterInstall;                      // Whether StarterMode was just installed
	/**
	 * Set when the opened stack cannot be found. onCreate then returns before the views are wired,
	 * and onStart checks it so it skips every step that would touch those views.
	 */
	private boolean mFinish = false;
	/**
	 * Save string of the draft, taken when basic configuration starts and kept across restarts. OK
	 * compares it with a fresh save string to decide whether to record an edit time.
	 */
	private java.lang.String mOldConfig = "";
	/**
	 * Command codes of the selectors. The onDismiss switch and the onClick handlers use the same
	 * numbers as literals, so any change here has to be made there as well.
	 */
	private final int COM_SET_NATIVE   	= 1600;
	private final int COM_SET_FOREIGN  	= 1601;
	private final int COM_SET_SCRIPT   	= 1602;
	private final int COM_SET_CHAPTER  	= 1603;
	private final int COM_SET_DIRECTION	= 1604;
	private final int COM_SET_AUTO_COMMIT = 1605;
	private final int COM_SET_TOPIC		= 1606;
	private final int COM_GEN_VERBS		= 1607;
	/**
	 * Selects which pending command onDismiss handles. Every dialog shares mOnDismissListener, so
	 * the code sets mComCode, and usually mComStage, right before it opens a dialog or calls
	 * onDismiss(null).
	 */
	private int mComCode = 0;
	/**
	 * Step within a multi-dialog command. onDismiss advances it before opening the next dialog, so
	 * the next dismissal runs the next step of the same command.
	 */
	private int mComStage;
	private int mProgressTextId = 0;
	/**
	 * Messages of the last background command. onPostExecute shows mResultText as a long toast
	 * when it is non-empty, and otherwise shows mResultTextDlg in a one-button dialog.
	 */
	private CharSequence mResultText = "";
	private CharSequence mResultTextDlg = "";

	private final boolean CONJUGATE_ALL_LANGUAGES = false;
	private final boolean CONJUGATE_ONLY_ONE_VERB_EACH = false;
	/**
	 * Paths of active conjugation stacks collected for deletion. Each path is preceded by a
	 * newline, so the code reads the list with substring(1) to drop the first separator.
	 */
	private StringBuilder mActiveToDelete;
	/**
	 * Shared database of _ItemListPage. Every draft node is created against it, and the preview
	 * query in onCreate reads its FlashCards table.
	 */
	private CardDatabase mDatabase;

	/**
	 * Root of the stack tree, shared with _ItemListPage; onCreate finishes at once when it is
	 * null.
	 */
	private CardTopNode mTopNode;
	/**
	 * Node the new stacks are added under, or, in basic configuration, the parent of the
	 * configured stack. Its languages, learning level and voice-data flags seed the page.
	 */
	private CardNode mParentNode;
  private TextNode mTextNode;                            // Object with complete translated topic data
	private Button m3WayButton;
	private ImageButton mHelpButton = null;
	private ImageButton mFaqButton;
	private ImageButton mTitleImage;
	private Button mTitleView;
  
  private ListView mListView;                            // List view in wizard page
	private TextView mTopicView;
	/**
	 * Draft stacks built by the setStacks methods. Index 0 is the main stack, index 1 the reverse
	 * stack and index 2 the third stack; the last two exist only for directions that create them.
	 * OK hands the array to _ItemListPage.sSubNodes.
	 */
	CardNode[] mNodes = new CardNode[3];
	static final int EXPAND_ANIMATION_DURATION = 300;
	/**
	 * Makes onCreate apply the highlightViewByName extra only on the first creation, not after a
	 * state restore.
	 */
	private boolean mFirstEntryAfterCreation = true;

	/**
	 * Default per-language tense option string. The first seven characters are option flags, where
	 * any non-blank character counts as on; the rest holds one mark per tense position.
	 */
	private java.lang.String LW_TENSE_DEF_VALUE = "    x  xx                                                                         ";
	/**
	 * Key suffix appended to the foreign language name, so each language keeps its own tense
	 * options in Settings.
	 */
	private java.lang.String LW_TENSE_LABEL     = ":LWcards";
  private java.lang.String SELECT;                       // select your native or learning language
	/**
	 * Field names of the configured stack, cloned from the node so the field dialog edits the
	 * copy. They are saved and restored with the instance state and written into every draft.
	 */
	private java.lang.String[] mFieldNames;

	/**
	 * Number of fields the stack shows. It is restored with the instance state (4 when missing)
	 * and applied to every draft.
	 */
	private int nFields;
	/**
	 * True between onPause and onResume. onPostExecute returns early while it is set, so a result
	 * that arrives while the page is hidden shows no toast or dialog.
	 */
	private boolean mIsPaused = false;
    /**
     * Conjugator state. mLangIdx is the language index (-1 means the foreign language itself),
     * mLineIdx is the next dictionary line, and nVerbs is the count shown on the conjugator
     * button.
     */
    private int mLangIdx = 0;
	private int mFieldIdx;
    private int mLineIdx = 0;
    private int nVerbs = 0;
    /**
     * While set, the extra verbs of the current language are conjugated one per step before the
     * dictionary lines; mExtraVerbs shrinks by one after each step.
     */
    private boolean mExtraVerbsActive = false;
    private java.lang.String[] mExtraVerbs = null;
	/**
	 * Script choices for the third-language dialog, set by enable3rdLangGroup from the foreign
	 * language. When null, the dialog offers the preferred languages instead.
	 */
	private java.lang.String[] mScripts = null;
	/**
	 * Makes mUpdateTimeTask blink the help icon; tapping the help button shows the help and clears
	 * the flag.
	 */
	private boolean mAccentHelp = false;
	private int mAccentFlags = 0;
	/**
	 * Phase of the blinking accents, flipped by mUpdateTimeTask on every run and read by
	 * accentButton.
	 */
	private boolean mAccentToggle = false;
	/**
	 * Index into auto_awake_values. Each setStacks method clamps it to the array bounds before
	 * reading mAcValue.
	 */
	private int mAutoCommit = 0;
	/**
	 * True only when the last setStacks run produced a complete set of drafts. OK with a false
	 * value looks for the first missing requirement and explains it instead of creating anything.
	 */
	private boolean mOkValid = false;
	/**
	 * Index of the topic group that holds the next topic to create. initAdapter scrolls to that
	 * group's header, and the list animation updates the index to the last unfolded group.
	 */
	private int mCurrLevel = 0;
	/**
	 * Card shown in the previews. -1 shows the field headings of the draft, and 0 upward index
	 * mPreviewCardFields; swiping cycles through -1 as well.
	 */
	private int mPreviewIdx = -1;
	/**
	 * Up to ten cards of the configured stack, eight fields each, read after a delay in onCreate
	 * for swiping through the previews. It is null when the stack has no direct cards.
	 */
	private java.lang.String[][] mPreviewCardFields = null;
	
	/**
	 * Cleared while the code itself writes a name edit, so the text watcher copies the name into
	 * the draft without rebuilding the stacks from scratch.
	 */
	private boolean mAllowSetStacks = true;
	private Button mMemorionTab;
	private Button mVerbixTab;
	private Button mDecaleonTab;
	/**
	 * Current topic list adapter. It is replaced by a new TopicArrayAdapter every time the texts
	 * change, and that replacement is how the list animation advances.
	 */
	private BaseAdapter mAdapter = null;
	private ViewGroup mPageGroup;
	/**
	 * Makes the incomplete-topic dialog appear only once per selection, so a second OK goes past
	 * it. Any new language choice or an ordinary topic tap resets it.
	 */
	private boolean mUncompleteMsgShown = false;
	/**
	 * First visible row and pixel offset of the topic list, saved at the tap. The fold and unfold
	 * animation uses them to keep the tapped row in place.
	 */
	private int mLastListTopPos = -1;
	private int mLastListTopFineShift = -1;
	/**
	 * Records whether the second name edit has focus when the watcher fires, so setStacksLanguage
	 * does not overwrite a reverse name the user is typing.
	 */
	private boolean mEdit2ndName = false;

	private ViewGroup mNamesGroup;
	private ViewGroup mDirectionGroup;
	private ViewGroup mLanguagesGroup;
	private ViewGroup mForeignGroup;
	private ViewGroup mNativeGroup;
	private ViewGroup mThirdLangGroup;
	private Button mForeignButton = null;
	private Button mNativeButton = null;
  private Button mThirdLangButton;                       // third language button
	private Button mLearningLevelButton;
	private Button mConvertVoiceMP3sButton;
	private Button mDirectionButton = null;
	private Button mFullConfigButton;
	private ViewGroup mSettingsGroup;
	private ViewGroup mLearningLevelGroup;
	private TextView mNativeLabel;
	private TextView mForeignLabel;
	private TextView mThirdLangLabel;
	private TextView mDescriptionLabel;
	private TextView mLanguagesLabel;
	private EditText mDescriptionEdit;
	private ScrollView mScrollView;
	private TextView mEmptyView;
	private ViewGroup mKeywordsGroup;
	private EditText mKeywordsEdit;
	private ViewGroup mCreatorGroup;
	private EditText mCreatorEdit;
	
	private final int COM_SET_WIZ_MOD   = 1599;
	private ViewGroup mWizModGroup;
	private Button mWizModButton = null;
	private ViewGroup mUploadNameGroup;
	private EditText mUploadNameView;
	private ViewGroup mVoiceMP3sGroup;
	/**
	 * Index of the checkbox whose language is being downloaded. onDismiss, onCancel and the
	 * background task use it to set or clear that checkbox.
	 */
	private int mVoiceMP3LanguageToDownloadIdx = -1;
  private TextView mStacksView;                          // Contains selected stacks for confirmation
	private Button mCopyFromButton;
  private boolean isFoldingIn;                           // current item is folding in

	/**
	 * Running background task; onCancel cancels it when the user aborts a download.
	 */
	private LanguageWizardTask mTask = null;
	
	/**
	 * Lets the description collapse animation start only once per source; setTopics resets it.
	 */
	private boolean mDescriptionCollapseStarted = false;
  private boolean unfolded;                              // current item is unfolded
	private ViewGroup mTitlebar;
	private LinearLayout mBottomGroup;
	private LinearLayout mTenseSelectionGroup;
	private Button mTenseSelectionButton;

	private ViewGroup mLearningLevelChecksGroup = null;
	private Button[] mLLCheckButtons = new Button[4];

	private ViewGroup mWizardSelectorGroup = null;
	private ViewGroup mNameGroup[] = new ViewGroup[3];
	private EditText mNameEdits[] = new EditText[3];
	private TextView mNameLabels[] = new TextView[3];
	private ViewGroup mPreviewGroup[] = new ViewGroup[3];
	private WebView mPreview[][] = new WebView[3][3];
	/**
	 * Long name of the language whose voice data is being downloaded. The task builds the archive
	 * name and the progress text from it, and onPostExecute checks its flag file afterwards.
	 */
	private java.lang.String mVoiceMP3LanguageToDownload = "";
	  
	private CheckBox mVoiceMP3sChecks[] = new CheckBox[3];
  private TextView mSwipeView;                           // Text view for swipe detection
	private ViewGroup mDescriptionGroup;
	private TextView  mWizardDescriptionLabel = null;
private static java.lang.String TAG = "_LanguageWizardPage"; // used for debugging (function names, classes)
	private Button mContinueButton = null;

	private Button mCleanUpButton;

	/**
	 * Flag file names indexed by FileIo.sWizardSource. A flag file in a language's voice folder
	 * marks a finished download for that source.
	 */
	private java.lang.String TTS_FLAG_FILE_NAMES[] =
        {
		 	"LangWiz.flag",
		 	"Decaleon.flag",
		 	"Verbix.flag"
		};

	/**
	 * Folder parts of the voice data archives. Downloads index them by FileIo.sWizardSource, and
	 * conversions index them by the stage value that carries the source.
	 */
	private java.lang.String TTS_FOLDER_INSERTS[] = { "/LangWiz",
		      												"/Decaleon",
		      												"/Verbix",
		      												"/TryOut" };

    /**
     * Estimated card counts per learning level for source 0, one value for each of the four level
     * buttons. updateLearningLevelTexts shows them in add-language mode when the source is not 1.
     */
    private final java.lang.String[][] CARDS_PER_MEMO_TOPIC = 
    	{
    	    "623,387,175,38".split(",")
    	};

    /**
     * Estimated card counts per topic and learning level for source 1. Row 0 serves add-language
     * mode and row nextToCreate + 1 the topic that would be created next; for example, level index
     * 1 of row 0 shows "~2771". Rows of empty strings show a bare "~".
     */
    private final java.lang.String[][] CARDS_PER_DECA_TOPIC = 
    	{
    		"1584,2771,4204,3333".split(","),
    		",,,".split(","),
    		"131,170,194,164".split(","),
    		"92,114,133,123".split(","),
    		"19,28,86,67".split(","),
    		"96,273,607,513".split(","),
    		"50,31,83,11".split(","),
    		"78,130,117,106".split(","),
    		"63,66,98,62".split(","),
    		",,,".split(","),
    		"27,32,48,27".split(","),
    		"29,106,161,97".split(","),
    		"30,101,173,159".split(","),
    		"29,39,47,23".split(","),
    		"44,66,101,91".split(","),
    		"31,136,202,153".split(","),
    		"24,75,148,74".split(","),
    		"25,40,73,34".split(","),
    		",,,".split(","),
    		"26,85,108,109".split(","),
    		"17,61,101,67".split(","),
    		"77,203,283,364".split(","),
    		"40,187,270,279".split(","),
    		",,,".split(","),
    		"104,67,74,42".split(","),
    		"26,30,46,49".split(","),
    		"71,72,43,20".split(","),
    		"172,305,586,488".split(","),
    		"82,110,197,122".split(","),
    		"201,244,225,89".split(",")
    	};
  private CharSequence[] mEntries;                       // content of list
	private ViewGroup mChangeGroup;
	/**
	 * HTML of the front, back and edit views of each preview, kept from the last loadPreviews run.
	 */
	private java.lang.String mPreviewData[][] = new java.lang.String[3][3];
	private TextView mStacksTitleView;
	private Button mOkButton = null;
	private Button mCommitOrderButton;
	/**
	 * UI-thread handler for delayed setup steps and the topic list animation. The blinking accents
	 * run on mAccentHandler instead, so onPause can cancel them without touching anything else.
	 */
	private Handler mHandler  = new Handler();
	private ViewGroup mCommitOrderGroup;

	private Button mCancelButton;
	private Handler mAccentHandler  = new Handler();

	private ViewGroup mField1Group;
	private ViewGroup mField2Group;
	private ViewGroup mField3Group;
	private EditText mField1Edit;
	private EditText mField2Edit;
	private EditText mField3Edit;
	private Button mLanguage1Button;
	private Button mLanguage2Button;
	private Button mLanguage3Button;

	// Blinks the accented buttons and the help icon, then reschedules itself
	private Runnable mUpdateTimeTask = new Runnable() {
		// Alternates a 1000 ms highlighted phase with a 300 ms normal phase. onStart posts it and
		// onPause removes it, so it only runs while the page is visible.
		public void run() {
			// During the guided tour the continue and OK buttons blink an arrow in step with the
			// other accents.
			if (mInTour) {
				mContinueButton.setCompoundDrawablesWithIntrinsicBounds(mAccentToggle ? R.drawable.ic_further_right : R.drawable.ic_button_empty, 0, 0, 0);
				mOkButton.setCompoundDrawablesWithIntrinsicBounds(mAccentToggle ? R.drawable.ic_further_right : R.drawable.ic_button_empty, 0, 0, 0);
			}
			if (mHelpButton != null && mAccentHelp) {
				mHelpButton.setImageResource(mAccentToggle ? R.drawable.ic_action_help_bright : R.drawable.ic_action_help);
			}
			// accentButton only blinks a button whose text is still SELECT, so the blinking moves
			// on to the next choice as the user fills each one in.
			accentButton(mWizModButton);
			accentButton(mNativeButton);
			accentButton(mForeignButton);
			accentButton(mDirectionButton);
			mAccentToggle = !mAccentToggle;
			mAccentHandler.postDelayed(this, mAccentToggle ? 1000L : 300L);
		}
	};
  private java.lang.String itemTapped;                   // last item tapped in list
	// Steps the folding/unfolding animation of the topic list, one item per call
	private Runnable mAnimateList = new Runnable() {
		// Runs once per ANIMATE_DELAY tick and reposts itself until the animation ends. Each step
		// rebuilds the adapter, because TextNode.getTexts returns new texts that reflect the
		// static unfold counters.
		public void run() {
			int pos = mTextNode.getIndexInList(itemTapped);
			// The list shows its third-language icon only when a real third language is set,
			// neither empty nor the none entry.
			boolean showIcon = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none)); 
			// Folding in: the open group loses one visible item per tick until
			// TextNode.mMaxItemsToUnfold reaches 0.
			if (isFoldingIn) {
				if (TextNode.mMaxItemsToUnfold > 0) {
					TextNode.mMaxItemsToUnfold = Math.max(0, TextNode.mMaxItemsToUnfold-1);
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					int newpos = mTextNode.getIndexInList(itemTapped);
					// Keeps the tapped group header on screen while rows disappear above it. The
					// top row may move up to just above the header, but never below row 0.
					mLastListTopPos = Math.max(Math.min(mLastListTopPos, newpos-1),0);
					// The saved fine shift includes half the fading edge, so it is subtracted
					// again together with the divider height to restore the pixel position of the
					// top row.
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
				} else {
					// Folding has finished: the unfold state of all groups is cleared before the
					// runnable decides what to show next.
					mTextNode.resetUnfolded();
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					mLastListTopPos = Math.max(Math.min(mLastListTopPos, pos),0);
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					// The tapped group was closed, so after the other group has folded the
					// runnable unfolds the tapped group on the next ticks.
					if (unfolded == false) {
						isFoldingIn = false;
						mTextNode.setUnfolded(itemTapped, true); 
						mEntries = mTextNode.getTexts();
						mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
					} else {
						// The tapped group was the open one, so the animation ends with everything
						// folded and the empty spacer lines hidden.
						TextNode.mShowEmptyLines = false;
						mEntries = mTextNode.getTexts();
						mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
		       			setListAdapter(mAdapter);
						mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					}
				}
			} else { // unfold
				// Unfolding: one more item becomes visible per tick until all items of the tapped
				// group are shown.
				if (TextNode.mMaxItemsToUnfold < TextNode.nUnfoldedItems) {
					TextNode.mMaxItemsToUnfold = TextNode.mMaxItemsToUnfold+1;
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
				} else {
					// Unfolding has finished: spacer lines are hidden and mCurrLevel is set to the
					// last group that is open.
					TextNode.mShowEmptyLines = false;
					mEntries = mTextNode.getTexts();
					for (int i=0; i<mTextNode.mNodes.size(); i++) {
						if (mTextNode.mNodes.get(i).mUnfolded) {
							mCurrLevel = i;
						}
					}
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
	       			// Scrolls toward the tapped header one row per tick. When the list stops
	       			// following, for example at its bottom end, it jumps straight to the header
	       			// with half a fading edge of margin and stops.
	       			if (pos >= 0) {
	       				if (Math.abs(pos-mLastListTopPos) > 0) {
	       					mLastListTopPos = mLastListTopPos + (pos<=mLastListTopPos ? -1 : 1);
	       					mListView.setSelectionFromTop(pos, 0);
	       					if (mListView.getFirstVisiblePosition() == mLastListTopPos) {
	       						mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
	       					} else {
	       						mListView.setSelectionFromTop(pos, mListView.getVerticalFadingEdgeLength()/2);	       						
	       					}
	       				} else {
	       					mListView.setSelectionFromTop(pos, mListView.getVerticalFadingEdgeLength()/2);	
	       				}
	       			}
				}
			}
		}
	};
	/**
	 * Delay between animation ticks, in milliseconds.
	 */
	private java.lang.Integer ANIMATE_DELAY = 40;
	private Button mConjugatorButton;

	/**
	 * Request codes used with startActivityForResult; onActivityResult matches the same values as
	 * literals.
	 */
	private final int AR_TELL_OTHERS = 1;
	private final int AR_CONJUGATOR = 2;


	/**
	 * Fires on every edit of the three name fields. It copies the names into the drafts and,
	 * outside basic configuration, lets setNamesFromEdits rebuild the stacks.
	 */
	private class NewTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged( Editable s ) {
			setNamesFromEdits( false );
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {}
	}

	/**
	 * Sets up the page from the intent. The mode flags come from the wizMod, basicConfig and node
	 * extras and from which wizard sources support the opened stack's languages; the layout,
	 * views, language buttons, learning levels and voice checkboxes are then prepared to match.
	 * Values restored from savedInstanceState override the computed ones near the end, before the
	 * first stack build and the loading of preview cards.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mOnDismissListener = this;
		// Database and tree come from static fields of the list page, so this page only works
		// after that page has loaded them.
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
        // Tour mode adds blinking arrows and a guide bubble. It lasts while the tour step is below
        // 13 in non-expert mode.
        mInTour = Settings.sTourStep < 13 && Settings.notExpertMode;

        // Without a stack tree there is nothing to configure or add to, so the page closes at
        // once.
        if (mTopNode == null) {
			finish();
			return;
		}

        Tools.initColorScheme(mContext);
		Intent intent = getIntent();

		java.lang.String nodeName = intent.getStringExtra("node");
		mIsStartingUpAfterInstall = intent.getBooleanExtra( "isStartingUpAfterInstall", false );
		// A missing wizMod extra yields -2, so a plain start opens the built-in wizard.
		mWizMod = intent.getIntExtra( "wizMod", -2 );
        mBasicConfig = intent.getBooleanExtra( "basicConfig", false );
		mDescription = intent.getStringExtra("description");
		mLanguages = intent.getStringExtra("languages");
		// allowRename decides whether the first name edit can be changed; allowExpert decides
		// whether the full configuration button is offered.
		boolean allowRename = intent.getBooleanExtra( "allowRename", true );
		boolean allowExpert = intent.getBooleanExtra( "allowExpert", true );
        java.lang.String mp3AssistantToDownload = intent.getStringExtra( "mp3AssistantToDownload" );
        java.lang.String mp3LanguageToDownload = intent.getStringExtra( "mp3LanguageToDownload" );
        boolean useLastConfig = intent.getBooleanExtra( "useLastConfig", false );
        // Advanced add-stack mode is the step-by-step add-stack flow for non-experts: no type
        // chosen yet and not a basic configuration.
        mAdvancedAddStack = Settings.notExpertMode && mWizMod == -1 && ! mBasicConfig;
		// At tour step 5 an unchosen type is preset to type 0 with direction 1, so the tour can go
		// straight on.
		if (Settings.sTourStep == 5 && mWizMod == -1) {
		    mWizMod = 0;
		    mDirection = 1;
        }

        try {
            Tools.logProg(TAG + ".onCreate");
            Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode
				+ ", nodeName: " + nodeName + ", isStartingUpAfterInstall: " + mIsStartingUpAfterInstall
                + ", wizMod: " + mWizMod + ", basicConfig: " + mBasicConfig);
            Tools.logProg( ", languages: " + mLanguages + ", allowRename: " + allowRename
                + ", allowExpert: " + allowExpert);
        } catch (Exception e) {
            Tools.handleException(mContext, mHandler, e);
        }

		SELECT = getString( R.string.select_button );
        CardNode node = null;

        try {
            // The node name is a slash-separated path. A null name throws inside the try and
            // leaves node null, so the not-found dialog below handles that case too.
            node = mTopNode.getNode( nodeName.split("/", -1) );
			mLastCreator = Settings.sAuthor;
        } catch (Exception e) {
			Tools.handleException(mContext, mHandler, e);
		}

        // The stack cannot be found. A dialog offers to send feedback and finishes the page on
        // dismissal, and mFinish makes onStart skip its setup.
        if (node == null) {
            Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Alerts.isPositive())
						Alerts.giveEmailFeedback(mContext, "feedback@support.example",
								"Stack not found", "The stack: '" + nodeName + "' cannot be found." +
										"\n\nCircumstances:" + Alerts.getVersionInfo(mContext), null);
					finish( );
				}
			}, R.string.err_stack_not_found, R.string.email_button, R.string.cancel_button );
			mFinish = true;
			return;
        }

        mLanguageWizardLanguages = getResources().getStringArray(R.array.language_wizard_languages);
        mDecaleonWizardLanguages = getResources().getStringArray(R.array.decaleon_wizard_languages);
        mVerbixWizardLanguages = getResources().getStringArray(R.array.verbix_wizard_languages);
        // Until setTopics picks a source, both supported lists refer to the general wizard list.
        mSupportedNativeWizardLanguages = mSupportedWizardLanguages = mLanguageWizardLanguages;

		// Pairs usable with source 0 need both languages in its list and the two languages to
		// differ; the next test applies the same rule to the source 1 list.
		boolean flottaPair = Tools.findInStrings(mSupportedWizardLanguages, node.getLanguage1()) >= 0
            && Tools.findInStrings( mSupportedWizardLanguages, node.getLanguage2()) >= 0
            && ! node.getLanguage1().equals( node.getLanguage2());

        boolean decaleonPair = Tools.findInStrings( mDecaleonWizardLanguages, node.getLanguage1()) >= 0
            && Tools.findInStrings( mDecaleonWizardLanguages, node.getLanguage2()) >= 0
            && ! node.getLanguage1().equals( node.getLanguage2());

        // Pairs usable with the conjugation source need language 1 to equal language 2, and
        // language 3 and language 2 to differ and both appear in the conjugation list.
        boolean verbixPair = Tools.findInStrings( mVerbixWizardLanguages, node.getLanguage3()) >= 0
            && Tools.findInStrings( mVerbixWizardLanguages, node.getLanguage2()) >= 0
            && node.getLanguage1().equals( node.getLanguage2())
            && ! node.getLanguage3().equals( node.getLanguage2());

		// True when the stack's languages suit any of the three wizard sources.
		boolean memorionStack = flottaPair || decaleonPair || verbixPair;
		// <editor-fold defaultstate="collapsed" desc="SHOW ADD TOPIC MODE">
		mModeAddTopic = mWizMod == -2
			&& ! ( node instanceof CardTopNode )
            && memorionStack;
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="SHOW ADD VERBIX MODE">
		mModeAddVerbix = mWizMod == -2
			&& node.isMappingWithVerb()
			&& node.getLanguage1().equals(node.getLanguage2())
			&& ! node.getLanguage1().equals( node.getLanguage3());
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="SHOW ADD LANGUAGE MODE">
		mModeAddTopic &= ! mModeAddVerbix;
		// In wizard mode the opened stack decides the flow. A non-top stack with a supported pair
		// adds a topic, a conjugation pair adds conjugation cards, and every other case, including
		// the top node, adds a new language.
		mModeAddLanguage = mWizMod == -2 && ! mModeAddTopic;
		// </editor-fold>

		java.lang.String s = "";

        // An unsupported pair with both languages set gets a warning that finishes the page when
        // dismissed. Setup continues meanwhile, so the page is drawn behind the dialog.
        if (mWizMod == -2 && ! mModeAddVerbix && ! flottaPair && ! decaleonPair
            && ! node.getLanguage1().equals(s) && ! node.getLanguage2().equals(s)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(
				Tools.addIconsCurly( mContext, new SpannableStringBuilder(
				Alerts.translateWOFlag( mContext, R.string.warn_this_language_combination_is_not_available_in_lw,
				Tools.getLangLong(node.getLanguage1()), Tools.getLangLong(node.getLanguage2()))), 1 ));

			Alerts.oneButton(mContext, new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish(); }}, ssb.toString(), R.string.ok_button ); }

		// Written into the intent so the caller can read the mode from the returned result.
		intent.putExtra( "addNewLanguage", mModeAddLanguage );

		// The startup layout serves installation, add-language and add-topic; every other mode
		// uses the regular page layout.
		if (mIsStartingUpAfterInstall || mModeAddLanguage || mModeAddTopic)
			setContentView(R.layout.language_wizard_page_startup);
		else
			setContentView(R.layout.language_wizard_page);
		mBottomGroup = (LinearLayout) findViewById( R.id.bottom_group );
        Tools.revertOrderIfNeeded(mBottomGroup);
		Tools.isLargeScreenWidth( this );
		mTopNode.mWidthDivider = 3;
        mTopNode.setIsPortrait(Tools.sIsPortrait);

        // Basic configuration works on a draft: a new CardNode in mNodes[0] takes the opened
        // node's configuration through copyConfigFrom and shares its child list. The page edits
        // that draft and returns it to the caller.
        if (mBasicConfig) {
        	// A null name skips the draft and shows a warning instead. Any exception while copying
        	// is logged and answered with a different warning.
        	if (nodeName != null) try {
        	    mParentNode = node.getParent();
				mNodes[0] = new CardNode( mDatabase, mTopNode, mParentNode,
                node.getName(), true, false);
        	    mNodes[0].copyConfigFrom(node);
        	    mNodes[0].mNodes = node.mNodes;

        	    // The languages extra overrides the node's languages. Two or three keys become
        	    // long names, and the first two or three field names are renamed after them.
        	    if ( mLanguages != null && ! mLanguages.equals( "" )) {
        	    	java.lang.String[] ls = mLanguages.split("\t", -1);
        	    	mNative = _ItemListPage.sLanguageGetLongName.get( ls[0] );
        	    	mForeign = _ItemListPage.sLanguageGetLongName.get( ls[1] );
        	    	if ( ls.length == 3 ) mThirdLang = _ItemListPage.sLanguageGetLongName.get( ls[2] );
        	    	if ( mNative == null ) mNative = "";
        	    	if ( mForeign == null ) mForeign = "";
        	    	if ( mThirdLang == null ) mThirdLang = "";
        	    	mNodes[0].setLanguage1( mNative );
					mNodes[0].setLanguage2( mForeign );
					if ( ls.length == 3 ) mNodes[0].setLanguage3( mThirdLang );
					// All eight field names are reset before the language fields are renamed, so
					// names left over from the copied configuration do not survive.
					mNodes[0].setFieldNames( "Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6".split( "\t", -1 ));
					mNodes[0].setFieldName(0, Tools.getLangLong(mNodes[0].getLanguage1()));
                    mNodes[0].setFieldName(1, Tools.getLangLong(mNodes[0].getLanguage2()));
                    if (ls.length == 3) mNodes[0].setFieldName(2, Tools.getLangLong(mNodes[0].getLanguage3()));
        	    }

        	    // A known type is written into the draft; -1 leaves the copied type untouched.
        	    if (mWizMod != -1) mNodes[0].setWizMod( mWizMod, true );
        	} catch (Exception e) {
				Tools.logProg("nodeName: " + nodeName);
				Tools.handleException(mContext, mHandler, e);
        	    Alerts.oneButton( mContext, R.string.warn_memorion_could_not_configure_a_stack );
        	} else
         	    Alerts.oneButton( mContext, R.string.warn_no_stack_to_config );
		} else if (nodeName != null) {
			// When adding stacks, the named node itself is the parent; without a name, new stacks
			// go under the top node.
			mParentNode = mTopNode.getNode( nodeName.split( "/", -1 ));
		} else mParentNode = mTopNode;

		// An explicit description goes into the draft. Otherwise the opened node's description is
		// remembered for the new stacks.
		if (mDescription != null) {
		    mNodes[0].setDescription( mDescription );
		} else mDescription = node.getDescription();

		// Loaded once and cached in the static field.
		if (mChapters == null)
			mChapters = getResources().getStringArray( R.array.language_wizard_chapters );

		mPageGroup = (ViewGroup) findViewById( R.id.page );
		LinearLayout pageContent = (LinearLayout) mPageGroup.findViewById(R.id.page_content );
		int maxWidth = (int) getResources().getDimension( R.dimen.dialog_max_width );

		// On screens wider than the maximum dialog width, the content column is capped at that
		// width and centered.
		if ( Tools.sDm.widthPixels > maxWidth ) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( maxWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.weight = 1.0f;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			pageContent.setLayoutParams( lp );
        }

		mOkButton = (Button) mBottomGroup.findViewById(R.id.ok_button );
		mCancelButton = (Button) mBottomGroup.findViewById(R.id.cancel_button );
		mContinueButton = (Button) mBottomGroup.findViewById(R.id.continue_button );
		mCleanUpButton = (Button) mBottomGroup.findViewById(R.id.clean_up_button );
		mFullConfigButton = (Button) mBottomGroup.findViewById(R.id.full_config_button );
		mCopyFromButton = (Button) mBottomGroup.findViewById(R.id.copy_from_button );
        m3WayButton = (Button) mBottomGroup.findViewById(R.id.three_way_button );

		// The title bar stub is inflated once, and the node button in it is reused as the title
		// text.
		mTitlebar = (ViewGroup) ((ViewStub) findViewById(R.id.titlebar_stub)).inflate();
		mTitlebar.setBackgroundColor( Tools.sBarColorBg );
		mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
		mTitlebar.findViewById(R.id.node_button).setVisibility(View.GONE);
		mTitleView = (Button) mTitlebar.findViewById(R.id.node_button);
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22 : 18);
		mTitleView.setGravity(Gravity.CENTER );

		mFaqButton = (ImageButton) mTitlebar.findViewById(R.id.faq_button );
		mHelpButton = (ImageButton) mTitlebar.findViewById(R.id.help_button );

        // OK starts with the dark background while no type is chosen; enableOkButton switches to
        // the normal background once the choices are complete.
        mOkButton.setBackgroundResource( mWizMod == -1 ? Tools.sDarkButtonColorIds[2] : Tools.sButtonColorId );
        mCancelButton.setBackgroundResource(Tools.sButtonColorId);
        mCleanUpButton.setBackgroundResource( Tools.sButtonColorId );
        mContinueButton.setBackgroundResource( Tools.sDarkButtonColorIds[2] );
        mFullConfigButton.setBackgroundResource( Tools.sButtonColorId );
        mCopyFromButton.setBackgroundResource( Tools.sButtonColorId );
        m3WayButton.setBackgroundResource( Tools.sButtonColorId );
		if (mModeAddLanguage || mModeAddTopic) {
			mTitleView.setText(R.string.tittle_built_in_language_stacks);
			mTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_language_wizard, 0, 0, 0);
			mFaqButton.setVisibility(View.VISIBLE);
			// Add-language and add-topic import the verb map so the tense selection can look up
			// verbs.
			Tools.sVerbMap.importMap(mContext);
		}

		if (mIsStartingUpAfterInstall) {
			mTitleView.setText(Html.fromHtml( "Memorion's built-in cards<br/>" + "<small>Create a language pair</small>"));
			mFaqButton.setVisibility(View.GONE);
		}
		mTitleImage.setVisibility(View.GONE);
		mScrollView = (ScrollView) findViewById( R.id.scroll_view );
		mWizModGroup = (ViewGroup) findViewById( R.id.stack_type_group );
		mSettingsGroup = (ViewGroup) findViewById( R.id.settings_group );
		mNativeGroup = (ViewGroup) findViewById( R.id.native_group );
		mForeignGroup = (ViewGroup) findViewById( R.id.foreign_group );
		mThirdLangGroup = (ViewGroup) findViewById( R.id.script_group );
		mField1Group = (ViewGroup) findViewById( R.id.lw_field1_group );
		mField2Group = (ViewGroup) findViewById( R.id.lw_field2_group );
		mField3Group = (ViewGroup) findViewById( R.id.lw_field3_group );
		mCommitOrderGroup = (ViewGroup) findViewById( R.id.commit_order_group );
		mLearningLevelGroup = (ViewGroup) findViewById( R.id.learning_level_group );
		mDirectionGroup = (ViewGroup) findViewById( R.id.direction_group );
		mNamesGroup = (ViewGroup) findViewById( R.id.names_group );
		mChangeGroup = (ViewGroup) findViewById( R.id.change_group );
		mWizModButton = (Button) mWizModGroup.findViewById( R.id.stack_type_button );
		mLanguagesGroup = (ViewGroup) findViewById( R.id.languages_group );
		mLanguage1Button = (Button) mLanguagesGroup.findViewById( R.id.language_1_button );
		mLanguage2Button = (Button) mLanguagesGroup.findViewById( R.id.language_2_button );
		mLanguage3Button = (Button) mLanguagesGroup.findViewById( R.id.language_3_button );
		mNativeButton = (Button) mNativeGroup.findViewById( R.id.native_button );
		mForeignButton = (Button) mForeignGroup.findViewById( R.id.foreign_button );

		mDescriptionLabel = (TextView) findViewById( R.id.description_label );
		if (mDescriptionLabel != null) mDescriptionLabel.setOnClickListener( this );

		mLanguagesLabel = (TextView) mLanguagesGroup.findViewById( R.id.languages_label );
		mNativeLabel = (TextView) mNativeGroup.findViewById( R.id.native_label );
		mForeignLabel = (TextView) mForeignGroup.findViewById( R.id.foreign_label );
		mThirdLangLabel = (TextView) mThirdLangGroup.findViewById( R.id.script_label );
		mThirdLangButton = (Button) mThirdLangGroup.findViewById( R.id.script_button );
		mDirectionButton = (Button) mDirectionGroup.findViewById( R.id.direction_button );
		mCommitOrderButton = (Button) mCommitOrderGroup.findViewById( R.id.commit_order_button );
		mLearningLevelButton = (Button) mLearningLevelGroup.findViewById( R.id.learning_level_button );
		// Basic configuration has a separate single-name group; the other modes use the first of
		// three name groups.
		mNameGroup[0] = (ViewGroup) ((mBasicConfig) ? (ViewGroup) findViewById( R.id.lw_name_group)
            : mNamesGroup.findViewById( R.id.lw_name1_group));
		mNameGroup[1] = (ViewGroup) mNamesGroup.findViewById( R.id.lw_name2_group);
		mNameGroup[2] = (ViewGroup) mNamesGroup.findViewById( R.id.lw_name3_group);
		mStacksTitleView = (TextView) findViewById(R.id.stack_title);
        mStacksView = (TextView) findViewById(R.id.stack_view);
		mField1Edit = (EditText) findViewById( R.id.lw_field1_edit );
		mField2Edit = (EditText) findViewById( R.id.lw_field2_edit );
		mField3Edit = (EditText) findViewById( R.id.lw_field3_edit );
        // Each field edit shows a delete icon at its right end. onClick clears the text when the
        // tap's x position, Tools.sDownPosX, is above 80.
        Tools.setEditTextBg(mField1Edit);
        Tools.setEditTextBg(mField2Edit);
        Tools.setEditTextBg(mField3Edit);
        mField1Edit.setOnTouchListener(this);
        mField1Edit.setOnClickListener(this);
        mField1Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
        mField2Edit.setOnTouchListener(this);
        mField2Edit.setOnClickListener(this);
        mField2Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
        mField3Edit.setOnTouchListener(this);
        mField3Edit.setOnClickListener(this);
        mField3Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );

        mNameLabels[0] = mBasicConfig ? (TextView) findViewById( R.id.lw_name_label)
            : (TextView) findViewById( R.id.lw_name1_label);
        mNameLabels[1] = (TextView) findViewById( R.id.lw_name2_label);
        mNameLabels[2] = (TextView) findViewById( R.id.lw_name3_label);

        mNameEdits[0] = mBasicConfig ? (EditText) findViewById( R.id.lw_name_edit)
            : (EditText) findViewById( R.id.lw_name1_edit);
        mNameEdits[1] = (EditText) findViewById( R.id.lw_name2_edit);
        mNameEdits[2] = (EditText) findViewById( R.id.lw_name3_edit);

        // The watcher keeps the drafts' names in line with the edits. The delete icon and click
        // handling work as they do for the field edits.
        for (int i = 0; i < 3; i++) {
        	mNameEdits[ i ].addTextChangedListener( new NewTextWatcher());
            mNameEdits[ i ].setOnClickListener( this );
            mNameEdits[ i ].setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
            mNameEdits[ i ].setOnTouchListener(this);
            Tools.setEditTextBg(mNameEdits[i]);
		}

		// Focus listeners are registered only after the posted delay (500 ms in basic
		// configuration), so focus changes during the initial layout never reach onFocusChange.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					mNameEdits[i].setOnFocusChangeListener(_LanguageWizardPage.this);
				}
			}
		}, mBasicConfig ? 500 : 0);

		mNameEdits[0].setEnabled( allowRename );
		mFullConfigButton.setVisibility( allowExpert ? View.VISIBLE : View.GONE );
        mSwipeView = (TextView) findViewById(R.id.swipe_label);

		// The full configuration button is only offered in basic configuration for experts.
		if ( ! mBasicConfig || Settings.notExpertMode )
			mFullConfigButton.setVisibility( View.GONE );
		// Copy-from needs another stack to copy from. In basic configuration the parent must hold
		// more than the stack itself; when adding, it must hold at least one stack.
		if ( mParentNode != null && ( mBasicConfig && mParentNode.getnNodes() > 1
            || mWizMod == -1 && mParentNode.getnNodes() > 0 ))
			mCopyFromButton.setVisibility( View.VISIBLE );

        if (mBasicConfig) {
        	mStacksTitleView.setVisibility( View.GONE );
        	mFaqButton.setVisibility( View.VISIBLE );
		}

        // Non-experts get an explanatory bubble. Advanced add-stack starts with the type step,
        // plain add-stack relabels the language groups with extended texts, and startup or
        // add-language show an introduction whose touch handling is removed.
        if (Settings.notExpertMode) {
        	if ( mAdvancedAddStack ) {
				if (mBubbleGroup == null) initBubbleGroup();
				mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_stack_type), false));
			} else if ( ! mIsStartingUpAfterInstall && ! mModeAddLanguage ) {
				((TextView) findViewById(R.id.native_label)).setText(R.string.native_label_ext);
				((TextView) findViewById(R.id.foreign_label)).setText(R.string.foreign_label_ext);
				((TextView) findViewById(R.id.script_label)).setText(R.string.third_label_ext);
			} else {
				if (mBubbleGroup == null) initBubbleGroup();
				mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, mIsStartingUpAfterInstall
	                ? getText(R.string.lw_startup_intro) : getText(R.string.lw_advanced_intro), false));
				((TextView) mBubbleTextSwitcher.getCurrentView()).setOnTouchListener( null );
			}
        } else if (mModeAddLanguage) {
			if (mBubbleGroup == null) initBubbleGroup();
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.lw_advanced_intro), false));
			((TextView) mBubbleTextSwitcher.getCurrentView()).setOnTouchListener(null);
		} else if ( mTopNode.getnTotal( null ) == 0) {
			if ( mBubbleGroup == null ) initBubbleGroup();
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext,
				getText( R.string.lw_reinstall_intro ), false) );
		}

		// A one-time hint for one particular language pair. It appears only while context-help
		// flag 107 is set and the stack tree already holds cards, and tapping it later offers to
		// hide it for good.
		if ( Settings.testInitialContextHelpFlag( 107 )
			&& Settings.sNativeLanguage.equals( "German (De)" )
            && mModeAddTopic
            && node != null
			&& node.getLanguage1().equals( "German (De)" )
			&& node.getLanguage2().equals( "Spanish (Es)" )
			&& mTopNode.getnTotal( null ) > 0 ) {
			if ( mBubbleGroup == null ) initBubbleGroup();
            mBubbleTextSwitcher.setBackgroundResource( R.drawable.info_bulb_cross);
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getString( R.string.spanisch_5000_hint ), false));
		}

        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
		mListView.setCacheColorHint( Tools.sPageColors[ 0 ]);
		mPageGroup.setBackgroundColor( Tools.sPageColors[ 0 ]);

        // Wizard mode: list taps arrive through onTouch, which maps the touch to a row and calls
        // onListItemClick.
        if (mWizMod == -2) {
			mListView.setOnTouchListener(this);
			mListView.setDrawSelectorOnTop(false);
            mListView.setVerticalFadingEdgeEnabled(true);
            mListView.setItemsCanFocus(false);

			// Right after installation only source 0 is used, and no source tabs appear.
			if (mIsStartingUpAfterInstall) FileIo.sWizardSource = 0;
			else if (decaleonPair || mModeAddLanguage) {
				// Source tabs appear for pairs supported by source 1 and in add-language mode; the
				// third tab is only visible in add-language mode.
				mWizardSelectorGroup = (ViewGroup) ((ViewStub) findViewById( R.id.wizard_selector_stub)).inflate();
				mMemorionTab = (Button) mWizardSelectorGroup.findViewById( R.id.memorion_tab );
				mDecaleonTab = (Button) mWizardSelectorGroup.findViewById( R.id.decaleon_tab );
                mVerbixTab = (Button) mWizardSelectorGroup.findViewById( R.id.verbix_tab );

				// The third tab's icon is scaled to 42/50 of its size, so 100 px becomes 84 px.
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_verbix);
				Bitmap scaleBm = Bitmap.createScaledBitmap(bm, bm.getWidth() * 42 / 50, bm.getHeight() * 42 / 50, true);
				BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), scaleBm);
				mVerbixTab.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
                mVerbixTab.setVisibility( mModeAddLanguage ? View.VISIBLE : View.GONE );

                // Opening a conjugation stack in add-language mode hides the first two tabs and
                // fixes source 2 with the stack's foreign language.
                if ( mModeAddLanguage && mModeAddVerbix) {
                	mMemorionTab.setVisibility( View.GONE );
                    mDecaleonTab.setVisibility( View.GONE );
                    FileIo.sWizardSource = 2;
                    mForeign = node.getLanguage2();
                }

				// The tense selection group and the conjugator button belong to the tab layout;
				// the conjugator button is shown only when a Tools device check passes.
				mTenseSelectionGroup = (LinearLayout) findViewById( R.id.tense_selection_group );
				mTenseSelectionButton = (Button) mTenseSelectionGroup.findViewById( R.id.tense_selection_button );
				mConjugatorButton = (Button) mTenseSelectionGroup.findViewById( R.id.conjugator_button );
        		if (Tools.isVolkersDevice) mConjugatorButton.setVisibility(View.VISIBLE);

				if ( mModeAddLanguage ) {
					if ( FileIo.sWizardSource == 2) mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext,
                    getText(R.string.lw_verbix_intro), false));
				} else {
					// Outside add-language mode, a source 2 left in the static field falls back to
					// source 0 unless the stack is a conjugation stack.
					if ( ! mModeAddVerbix && FileIo.sWizardSource == 2) {
						FileIo.sWizardSource = 0;
					}

					// A pair supported only by source 1 hides the first tab and uses source 1. A
					// pair supported only by source 0 hides the whole tab row and uses source 0.
					if (decaleonPair && ! flottaPair) {
						mMemorionTab.setVisibility( View.GONE );
						FileIo.sWizardSource = 1;
					} else if (! decaleonPair && flottaPair) {
						mWizardSelectorGroup.setVisibility(View.GONE);
						FileIo.sWizardSource = 0;
					}
				}

				// A pending voice download request picks the source from its assistant name: "LW"
				// means source 0, anything else source 1.
				if ( mp3AssistantToDownload != null )
					FileIo.sWizardSource = ! mp3AssistantToDownload.equals( "LW" ) ? 1 : 0;
				mWizardDescriptionLabel = (TextView) findViewById(R.id.wizard_description_label);
				mWizardDescriptionLabel.setVisibility(View.VISIBLE);
	        }

	        // There are two stubs per group because the startup and regular layouts place the
	        // group differently; the mode decides which one is inflated.
	        mLearningLevelChecksGroup = (ViewGroup) ((ViewStub)
	            findViewById( mModeAddLanguage ? R.id.learning_level_checks_stub_1 : R.id.learning_level_checks_stub_2 )).inflate();
	        mLearningLevelChecksGroup.setBackgroundResource(Tools.sColorBarId[3]);
	        ((TextView) mLearningLevelChecksGroup.findViewById(R.id.ll_label)).setText(
				Tools.enrichText(mContext, getText(R.string.ready_to_activate), true) );
	        mLLCheckButtons[0] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_a1_check);
	        mLLCheckButtons[1] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_a2_check);
	        mLLCheckButtons[2] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_b1_check);
	        mLLCheckButtons[3] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_b2_check);

	        // The level checks start from the parent's learning level bits 0x02, 0x04, 0x10 and
	        // 0x20; the top node or a level of 0 checks all four. For example, a level of 0x06
	        // checks only A1 and A2.
	        if (mParentNode instanceof CardTopNode || mParentNode.getLearningLevel() == 0) {
				mLLChecks[ 0 ] = mLLChecks[ 1 ] = mLLChecks[ 2 ] = mLLChecks[ 3 ] = true;
			} else {
				mLLChecks[ 0 ] = (mParentNode.getLearningLevel() & 0x02) > 0;
				mLLChecks[ 1 ] = (mParentNode.getLearningLevel() & 0x04) > 0;
				mLLChecks[ 2 ] = (mParentNode.getLearningLevel() & 0x10) > 0;
				mLLChecks[ 3 ] = (mParentNode.getLearningLevel() & 0x20) > 0;
			}

	        // Seven icons are listed, but the loop below uses only the first four, one per level
	        // button.
	        int[] checksIconId = { R.drawable.ic_button_ll_a1, R.drawable.ic_button_ll_a2,
	            R.drawable.ic_button_ll_b1, R.drawable.ic_button_ll_b2,
	            R.drawable.ic_button_ll_c1, R.drawable.ic_button_ll_c2,
	            R.drawable.ic_button_ll_ex };

			for ( int i = 0; i < mLLChecks.length; i++ ) {
				mLLCheckButtons[ i ].setBackgroundResource(
					mLLChecks[ i ] ? R.drawable.button_check : R.drawable.bottom_button );

				Bitmap bm = BitmapFactory.decodeResource( getResources(), checksIconId[ i ]);
				mLLCheckButtons[ i ].setCompoundDrawablesWithIntrinsicBounds( null,
	                new BitmapDrawable( getResources(), bm ), null, null );
			}

			// -1 means there is no next topic yet, so the add-language counts are shown.
			updateLearningLevelTexts(-1);
			mVoiceMP3sGroup = (ViewGroup) ((ViewStub) findViewById(mModeAddLanguage ? R.id.enable_voice_mp3s_stub_1
					: R.id.enable_voice_mp3s_stub_2)).inflate();
			mVoiceMP3sGroup.setVisibility(View.VISIBLE);

			mVoiceMP3sChecks[0] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_1 );
			mVoiceMP3sChecks[1] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_2 );
			mVoiceMP3sChecks[2] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_3 );

			mConvertVoiceMP3sButton = (Button) findViewById( mModeAddLanguage ? R.id.convert_voice_mp3s_button_1
					: R.id.convert_voice_mp3s_button_2);
			// The conversion button appears only in add-language and add-topic mode, and only when
			// the device check passes.
			if ((mModeAddLanguage || mModeAddTopic) && Tools.isVolkersDevice)
	            mConvertVoiceMP3sButton.setVisibility( View.VISIBLE );

			mOkButton.setText( R.string.create_button );
			LinearLayout.LayoutParams lpg;

	        // Startup and add-language first show only the language choices. The topic list stays
	        // hidden until Continue, and the scroll view takes all remaining height.
	        if (mIsStartingUpAfterInstall || mModeAddLanguage) {
	        	if (mIsStartingUpAfterInstall) {
	        	    mContinueButton.setVisibility(View.VISIBLE);
	        	    mOkButton.setVisibility(View.GONE);
				} else {
					mOkButton.setText(FileIo.sWizardSource == 2 ? "Create Cards" : "Create Language");
	                mCleanUpButton.setVisibility(FileIo.sWizardSource == 2 ? View.VISIBLE : View.GONE);
	            }
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.GONE);

	            // With no stacks at all, the buttons offer either to use the shown pair or to
	            // create one's own stacks; the forceStack extra removes the second option.
	            if (mTopNode.getnNodes() == 0) {
					mContinueButton.setText(R.string.use_above_pair_button);
					mCancelButton.setText(R.string.create_own_stacks_button);
					mCancelButton.setBackgroundColor(getResources().getColor(R.color.transparent));
					if (getIntent().getBooleanExtra("forceStack", false))
						mCancelButton.setVisibility(View.GONE);
				}

				lpg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
			} else lpg = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT, 0);

	        // Builds the topic tree for the chosen source before the languages are set, so the
	        // later initAdapter has groups to fill.
	        setTopics(FileIo.sWizardSource);
	        mScrollView.setLayoutParams(lpg);
		} else {
		    mListView.setVisibility( View.GONE );
            mEmptyView.setVisibility( View.GONE);
		    LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
            mScrollView.setLayoutParams(lpg);
		}

        // Cleared here so the mode-specific branches below decide the native language from
        // scratch.
        mNative = "";

		// After installation, the device locale's language code is mapped to a long name. Without
		// a mapping English is used; otherwise the name is also stored as the native language.
		if ( mIsStartingUpAfterInstall ) {
			java.lang.String l = Locale.getDefault().getLanguage();
			l = _ItemListPage.sLanguageGetLongName.get( l );

			if (l == null || l.length() == 0) mNative = "English (En)";
			else {
				mNative = l; Settings.mContext = this;
				Settings.setNativeLanguage( mNative );
            }

        } else if (mModeAddTopic) {
        	// Add-topic keeps the stack's languages. The third language is kept only in expert
        	// mode for type 4 stacks, and the three-language option follows from it.
        	mNative = node.getLanguage1();
            mForeign = node.getLanguage2();
            mThirdLang = Settings.notExpertMode || node.getWizMod() != 4 ? "" : node.getLanguage3();
            mEnableThirdLanguage = ! mThirdLang.equals( "" );
        } else if (mWizMod == 3 || mWizMod == 4) mNative = Settings.sNativeLanguage;
		else if (mModeAddLanguage && mModeAddVerbix) {
			mNative = node.getLanguage3();
			mForeign = node.getLanguage2();
			mThirdLang = "";
		}

		mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
		mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
		mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
        // When no branch set a native language, the button's current text is taken over.
        if ( mNative.equals( "" )) mNative = mNativeButton.getText().toString();
		mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));

        // Foreign and third language then come from the buttons' texts, unless the stack already
        // fixed them.
        if ( ! mModeAddTopic && ! mModeAddVerbix) {
        	mForeign = mForeignButton.getText().toString();
        	mThirdLang = mThirdLangButton.getText().toString();
        }

		// Non-experts get fixed defaults. Startup and add-language switch to direction 2 on
		// screens wider than 1.8 inches.
		if ( Settings.notExpertMode ) {
		    mAutoCommit = 0;
		    mChapter = "Start";
		    mDirection = 1;
		    if ( ( mIsStartingUpAfterInstall || mModeAddLanguage) && Tools.sScreenWidthInInch > 1.8) mDirection = 2;
		}

        // Basic configuration fills the page from the draft in mNodes[0].
        if (mBasicConfig) {
        	CardNode tn = mNodes[0];
			java.lang.String n = null;

            if (mFirstEntryAfterCreation) {
                n = getIntent().getStringExtra("highlightViewByName");
				highLightView(n);
                mFirstEntryAfterCreation = false;
            }

			// Snapshot taken before any change, for OK to compare against.
			mOldConfig = mNodes[0].generateSaveString(true);
            mCommitOrderGroup.setVisibility(View.VISIBLE);
            if (mLearningLevelGroup != null && tn != null) {
                // The level group appears only when the stack or its ancestors have a learning
                // level, that is, when the sum is above 0.
                mLearningLevelGroup.setVisibility(tn.getCombinedLL(null)
                    + tn.getLearningLevel() > 0 ? View.VISIBLE : View.GONE);
			}

			// Long descriptions are shortened for the label, and tapping the label shows them in
			// full.
			if ( ! tn.getDescription().equals( "" )) {
				mDescriptionLabel.setVisibility( View.VISIBLE );
				java.lang.String d = tn.getDescription();
				boolean modified = false;

				// More than three line breaks cut the text at the end of the fourth line, so
				// "a\nb\nc\nd\ne" becomes "a\nb\nc\nd...".
				if ( Tools.countOccurrences( d, "\n" ) > 3 ) {
				    int end = d.indexOf( '\n' ) + 1;       // Start of the second line.
					end = d.indexOf( '\n', end ) + 1;      // Start of the third line.
				    end = d.indexOf( '\n', end ) + 1;      // Start of the fourth line.
				    end = d.indexOf( '\n', end );          // Line break ending the fourth line.
					d = d.substring( 0, end ) + "...";
                    modified = true;
                }

                // Anything still longer than 200 characters is cut to 200 characters plus "...".
                if ( d.length() > 200 ) {
                    d = d.substring( 0, 200 ) + "...";
					modified = true;
				}

                // A shortened description is shown smaller with a preview icon. The
                // description_label case of onClick restores the full text when the label ends
                // with "...".
                if (modified) {
                    d = "<small>" + d + "</small>";
					mDescriptionLabel.setCompoundDrawablesWithIntrinsicBounds( 0, 0,
						R.drawable.ic_button_preview, 0 );
				}

                mDescriptionLabel.setText(Html.fromHtml(d.replace("\n", "<br>")));
            }

            // The stack's own type, without inherited values, drives the rest of this block.
            mWizMod = tn.getWizModDirect();
            mNameEdits[0].setText( Tools.addIconsCurly( mContext, tn.getName(),
                ! mBasicConfig ? 1 : 0));

            mThemeColor = tn.getThemeColor();
            mFieldNames = tn.getFieldNames().clone();
            nFields = tn.getFieldsToShow();
            mAutoCommit = tn.getAuto();
            java.lang.String[] vals = getResources().getStringArray(R.array.auto_awake_values);
			// A stored value beyond the end of the array falls back to the last entry.
			mAutoCommit = Math.min( mAutoCommit, vals.length - 1 );
			mAcValue = vals[ mAutoCommit ];
            // The direction is derived from the type and the mapping name. -1 here makes the block
            // below open the full configurator.
            mDirection = _StackConfigPage.getDirection( mWizMod, tn.getMappingName());
            mCommitOrder = tn.mCommitOrder;
            mLearningLevel = tn.getLearningLevel();
            mCombinedLL = tn.getCombinedLL(null);

			setCommitOrderButton();

			// Types 0, 1, 5 and 6 use the compact language buttons, while types 2 to 4 use the
			// separate native, foreign and third buttons. There an empty language shows SELECT,
			// and types 2 and 3 drop the third language.
			switch (mWizMod) {
                case 0:
                case 1:
                    mLanguagesLabel.setText(R.string.languages_label); mNative = tn.getLanguage1();
					mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2();
					mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3();
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;
                case 2:
                    mNativeLabel.setText(R.string.simple_language1_field1);
					mForeignLabel.setText(R.string.simple_language2_field2);
					// falls through to the shared language setup
				case 3:
				case 4:
					if (mWizMod == 3 || mWizMod == 4) {
						mNativeLabel.setText(R.string.native_label_field1);
	                    mForeignLabel.setText(R.string.foreign_label_field2);
	                    mThirdLangLabel.setText(R.string.third_label_field3);
	                }
					mNative = tn.getLanguage1();
	                mNativeButton.setText(Tools.addIconsRound( mContext, mNative.equals( "" ) ? SELECT : mNative, 0 ));
	                mForeign = tn.getLanguage2();
	                mForeignButton.setText(Tools.addIconsRound( mContext, mForeign.equals( "" ) ? SELECT : mForeign, 0 ));
					mThirdLang = tn.getLanguage3();
	                if (mWizMod == 2 || mWizMod == 3)
	                    mThirdLang = "";
	                mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang.equals( "" ) ? SELECT : mThirdLang, 0 ));
	                break;
                case 5:
                    mLanguagesLabel.setText(R.string.languages_label); mNative = tn.getLanguage1();
					mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2();
					mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3();
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;
                case 6:
					mLanguagesLabel.setText(R.string.conjugation_languages_label);
					mNative = tn.getLanguage1(); mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2(); mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3(); mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;

                default:
                    break;
			}

            // A stack without type or direction cannot be configured here, so the full
            // configuration button's action runs and the page finishes with RESULT_FIRST_USER.
            if ( mWizMod == -1 || mDirection == -1) onClick(mFullConfigButton);
            mNameGroup[ 0 ].setVisibility( View.VISIBLE );
			setWizMod(mWizMod);
			mOkValid = true;
		} else {
			// When adding, the label texts depend on whether the user picks languages (startup and
			// add-language) or configures a stack.
			if ( mIsStartingUpAfterInstall || mModeAddLanguage) {
				mNativeLabel.setText(R.string.pick_native_label);
				mForeignLabel.setText(R.string.pick_foreign_label);
				mThirdLangLabel.setText(R.string.pick_third_label);
			} else {
				mNativeLabel.setText(R.string.native_label);
				mForeignLabel.setText(R.string.foreign_label);
				mThirdLangLabel.setText(R.string.third_label);
			}

			// Stored wizard configuration, tab-separated in the layout saveConfig writes: native,
			// foreign and third language, a chapter slot, the direction, and the stacks text at
			// index 9.
			java.lang.String[] config = Settings.getLanguageWizardConfig().split("\t", -1);
            java.lang.String language1 = intent.getStringExtra("language1");

			// Languages passed in the intent take precedence over anything stored.
			if (language1 != null) {
                mNative = language1;
                mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeign = intent.getStringExtra("language2");
                mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mThirdLang = intent.getStringExtra("language3");
                mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));

            } else if (config.length > 1 && mWizMod == -2 || mModeAddTopic) {
                // In wizard mode with a stored configuration, or in add-topic, the parent suggests
                // the languages. Add-topic keeps its own languages and only relabels the cancel
                // button as Exit.
                java.lang.String[] languages = mParentNode.getLanguageWizardLanguages(mTextNode, mUseTopics);

				if (! mModeAddTopic) {
				    if (languages != null) {
				        mNative = languages[0]; mForeign = languages[1]; mThirdLang = languages[2];
				        if ( mNative.equals( "" )) mNative = SELECT;
                        if ( mForeign.equals( "" )) mForeign = SELECT;
                    } else if ( ! mModeAddVerbix) {
                        mNative = Settings.sNativeLanguage; mForeign = SELECT; mThirdLang = "";
                    }
                } else mCancelButton.setText("Exit");

                mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));
			    // A full stored configuration also restores the chapter, the direction and the
			    // stacks text; auto-commit is reset to 0.
			    if ( config.length > 9) {
			        mChapter = config[ 3 ];
					mDirection = java.lang.Integer.parseInt( config[ 4 ]);
                    setDirectionButton(getDirectionCharSeq());
                    mAutoCommit = 0;
					mStacksView.setText(Tools.addIconsCurly(mContext, config[9], 1));
                }

            } else if (useLastConfig && Settings.sLastWizMod != -1) {
				// useLastConfig restores the previous session's choices, which OK stores in
				// Settings outside basic configuration.
				mWizMod = Settings.sLastWizMod;
				mNative = Settings.sLastLang1;
				mForeign = Settings.sLastLang2;
				mThirdLang = Settings.sLastLang3;
				// A stored "None" third language is shown as unset.
				if ( mThirdLang.equals( "None" )) mThirdLang = SELECT;
				mDirection = Settings.sLastDirection;

				mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
				mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));

                if (! mThirdLang.equals( SELECT )) {
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));
                }

				// After 100 ms a synthetic tap is sent to the first name edit so it gets focus,
				// and then the cursor moves to its end.
				mNameEdits[ 0 ].setSelection(0, mNameEdits[0].getText().length() );
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mNameEdits[0].dispatchTouchEvent( MotionEvent.obtain
							( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
						mNameEdits[0].dispatchTouchEvent( MotionEvent.obtain
							( SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0));
						mNameEdits[0].setSelection(mNameEdits[0].getText().length());
					}}, 100 );
			}

	        // Startup always uses the Start chapter.
	        if (mIsStartingUpAfterInstall) mChapter = "Start";
        }

        // Restored state replaces the values computed above, for example after a rotation; the
        // keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            mLastCreator = savedInstanceState.getString("lastCreator");
            mNative = savedInstanceState.getString("native");
            mForeign = savedInstanceState.getString("foreign");
            mThirdLang = savedInstanceState.getString("thirdLang");
            mDirection = savedInstanceState.getInt("direction", -1);
            mCommitOrder = savedInstanceState.getInt("commitOrder", -1);
            mLearningLevel = savedInstanceState.getInt("learningLevel", -1);
            mAutoCommit = savedInstanceState.getInt("autoCommit", 0);
            mWizMod = savedInstanceState.getInt("wizMod", mWizMod);
            mEnableThirdLanguage = savedInstanceState.getBoolean("enableThirdLanguage", mEnableThirdLanguage );
            mThemeColor = savedInstanceState.getString("themeColor");
            mFieldNames = savedInstanceState.getStringArray("fieldNames");
            // A missing field count restores as 4.
            nFields = savedInstanceState.getInt("nFields", 4);
            mDirectionIsSet = savedInstanceState.getBoolean("directionIsSet", false);
            mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
            mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
            mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));

            mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0));
            mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1));
            mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2));
            mChapter = savedInstanceState.getString( "chapter" );

			// Restored theme and field settings are pushed into the drafts that already exist.
			for ( int i = 0; i < 3; i++ ) {
				if (mNodes[ i ] != null) {
					mNodes[ i ].setThemeColor( mThemeColor );
					mNodes[ i ].setFieldNames( mFieldNames );
					mNodes[ i ].setFieldsToShow( nFields );
				}
			}

			mOldConfig = savedInstanceState.getString("oldConfig");
			mFirstEntryAfterCreation = false;
        }

		// Button texts are refreshed only for values that are actually chosen.
		if (mDirection >= 0) setDirectionButton( getDirectionCharSeq());
		if (mLearningLevel > 0) setLearningLevelButton();
        // Voice checkboxes need voice data for the native or foreign language, and source 0 or 1.
        if ( mWizMod == -2 ) {
            boolean isVoiceSupported = ( Tools.isMP3VoiceAvailable( getResources(), mNative )
                || Tools.isMP3VoiceAvailable( getResources(), mForeign ))
                && ( FileIo.sWizardSource == 0 || FileIo.sWizardSource == 1 );

			mVoiceMP3sGroup.setVisibility( isVoiceSupported ? View.VISIBLE : View.GONE );
            if (mModeAddTopic && isVoiceSupported) {
                // Add-topic starts the checkboxes from the parent's per-language voice flags.
                int[] useMP3s = mParentNode.getUseMP3s();
                for ( int i = 0; i < useMP3s.length; i++ )
                    mVoiceMP3sChecks[ i ].setChecked( useMP3s[ i ] > 0 );

				// After 600 ms, the checkbox of the requested download language gets an arrow; the
				// third checkbox only while the three-language option is on.
				if (mp3LanguageToDownload != null) mHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						if ( mNative.equals( mp3LanguageToDownload ))
							mVoiceMP3sChecks[ 0 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
						if ( mForeign.equals( mp3LanguageToDownload ))
							mVoiceMP3sChecks[ 1 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
						if ( mThirdLang.equals( mp3LanguageToDownload ) && mEnableThirdLanguage)
							mVoiceMP3sChecks[ 2 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
					}}, 600 );
			}

			setVoiceMP3sChecks();
		}

        // The three-way button is for experts adding a language with a foreign language set,
        // outside source 2, and only while the option is still off.
        m3WayButton.setVisibility( Settings.isExpertMode && ! mEnableThirdLanguage && mWizMod == -2
            && FileIo.sWizardSource != 2 && isLanguageSet( mForeign ) && mModeAddLanguage
            ? View.VISIBLE : View.GONE );

        // The help icon blinks while the context-help flag of the current mode (15, 5 or 14) is
        // still set, or during the tour.
        if ( Settings.sHighlightNextStep ) {
            if ( mBasicConfig ) {
                if ( Settings.testInitialContextHelpFlag( 15 ) || mInTour ) mAccentHelp = true;
            } else {
                if ( mWizMod == -2 ) {
					if ( Settings.testInitialContextHelpFlag( 5 ) && ! mIsStartingUpAfterInstall ) mAccentHelp = true;
                } else if ( mWizMod >= -2 && Settings.testInitialContextHelpFlag( 14 )) mAccentHelp = true;
                else if (mWizMod >= -1 && mInTour) mAccentHelp = true;
            }
        }

        // Outside wizard mode the title names the add or configure page; setDirectionButton("")
        // only updates the labels.
        if (mWizMod != -2) {
        	if (mBasicConfig) mTitleView.setText(R.string.basic_config_page); else {
				mTitleView.setText(R.string.add_empty_node_page);
				setDirectionButton("");
			}

			mTitleView.setCompoundDrawablesWithIntrinsicBounds( mBasicConfig
                ? R.drawable.ic_button_config : R.drawable.ic_button_add_stack, 0, 0, 0);
        }

        // Tells the user that the previews react to taps; in basic configuration it also points to
        // the expert configurator.
        mSwipeView.setVisibility(View.VISIBLE);
        mSwipeView.setText( "Tap the previews." + (mBasicConfig
            ? "\n\nMore properties in Expert (mode) Configurator" : s ));

        // The topic list can only show statuses once a native language is known.
        if ( mWizMod == -2 && isLanguageSet( mNative ) ) initAdapter();
        // When adding, the drafts are built now. Basic configuration of a stack with cards instead
        // loads sample cards after 200 ms so the previews can be swiped.
        if (! mBasicConfig) setStacks(); else if (mNodes[0].getnTotalDirect() > 0) mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads the eight fields of at most 10 cards of the stack; a stack with 3
                    // cards gives the limit "3".
                    Cursor c = mDatabase.queryCursor(false, false, "FlashCards", new java.lang.String[]
                        {"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8" },
                        mNodes[0].getSqlFullNameExact(), null, null, null, null,
                        java.lang.String.valueOf(Math.min(10, mNodes[0].getnTotalDirect())));

                    int cardCount = c.getCount();
                    mPreviewCardFields = new java.lang.String[cardCount][8];
                    for (int i = 0; i < cardCount; i++) {
                        c.moveToPosition(i);
                        for (int j = 0; j < 8; j++)
                            mPreviewCardFields[i][j] = c.getString(j);
                    }
                    c.close();

                    // Only cards that actually loaded switch the hint to swiping.
                    if (cardCount > 0)
                        mSwipeView.setText("Tap and swipe the previews.");
                }
            }, 200 );
	}

	/**
	 * Rebuilds the topic tree for source ds and brings the tabs, buttons, language lists and
	 * groups in line with it. The static FileIo.sWizardSource changes here, so every later step
	 * uses the new source.
	 */
	private void setTopics(int	ds) {
		// Parents with older wizard subnodes keep the legacy chapter list instead of topics.
		mUseTopics = !mParentNode.hasOldLanguageWizardSubNodes(mContext);
		mTextNode = new TextNode(null, null, "TopLevel");
		// The topic flag is static and shared with FileIo and TextNode, which read it while
		// building names and importing.
		FileIo.sUseTopic = mUseTopics;
		TextNode.sUseTopic = FileIo.sUseTopic;
		FileIo.sWizardSource = ds;
        // Voice data exists only for sources 0 and 1.
        mVoiceMP3sGroup.setVisibility(((FileIo.sWizardSource == 0) || (FileIo.sWizardSource == 1)) ? View.VISIBLE : View.GONE);
        setVoiceMP3sChecks();
		// Each source shows its own description again, and the collapse animation may run once
		// more.
		if (mWizardDescriptionLabel != null) {
			mWizardDescriptionLabel.setVisibility(View.VISIBLE);
			mDescriptionCollapseStarted = false;
			mWizardDescriptionLabel.setText((FileIo.sWizardSource == 1) ? R.string.info_decaleon_wizard : (FileIo.sWizardSource == 2) ? R.string.info_verbix_wizard : R.string.info_memorion_wizard);
		}
		// The OK label depends on source and mode; the clean-up button serves source 2 only.
		mOkButton.setText((FileIo.sWizardSource == 2) ? "Create Cards" : mModeAddLanguage ? "Create Language" : "Create");
		mCleanUpButton.setVisibility((FileIo.sWizardSource == 2) ? View.VISIBLE : View.GONE);
		m3WayButton.setVisibility((Settings.isExpertMode && !mEnableThirdLanguage && (mWizMod == -2) && (FileIo.sWizardSource != 2) && isLanguageSet(mForeign) && mModeAddLanguage) ? View.VISIBLE : View.GONE);
	    mUncompleteLanguages = getResources().getStringArray(R.array.language_wizard_languages_uncomplete);
		mPartCompletedLanguages = getResources().getStringArray(R.array.language_wizard_languages_part_completed);
		// The native list is never the conjugation list: source 2 keeps the general list for
		// native languages.
		mSupportedWizardLanguages = (FileIo.sWizardSource == 1) ? mDecaleonWizardLanguages : (FileIo.sWizardSource == 2) ? mVerbixWizardLanguages : mLanguageWizardLanguages;
		mSupportedNativeWizardLanguages = (FileIo.sWizardSource == 1) ? mDecaleonWizardLanguages : mLanguageWizardLanguages;
		if (mTenseSelectionGroup != null) {
			mTenseSelectionGroup.setVisibility(View.GONE);
		}
		if (FileIo.sWizardSource == 0) {
			if (mUseTopics) {
				// Topic entries are "code:name" strings separated by semicolons and grouped under
				// "n:Group" headers. Right after installation only the first group is offered.
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Group 1", (" 1:Greetings; 2:Food I; 3:Numbers 0-20; 4:Restaurant; 5:Hotel; 6:Time I; 7:Store; 8:Weather; 9:Adjectives I").split(";")));
				if (!mIsStartingUpAfterInstall) {
					mTextNode.addNode(new TextNode(mContext, mTextNode, "1:Group 2", ("11:Food II;12:Numbers >20;13:Verbs I;14:Body;15:House;16:Family;17:Relate Obj;18:City;19:Pronouns;20:Time II").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "2:Group 3", ("21:Adjectives II;22:Opinions;23:Animals;24:Verbs II;24:Exclamations;25:Job;26:Countries;27:Landscape;28:Clothing;29:Particles").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "3:Group 4", ("31:Adjectives III;32:Verbs III;33:Car;34:Country Adj;35:Learning;36:Medical;37:PersParticles;38:Questions;39:Transport").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "4:Group 5", ("41:Communication;42:Conjugated;44:Misc;45:Phrases;46:Plants;47:Verbs IV").split(";")));
				}
				// The incomplete and part-completed topic lists belong to topic mode; legacy mode
				// uses chapter lists and shows a notice view.
				mUncompleteTopics = getResources().getStringArray(R.array.language_wizard_topics_uncomplete);
				mPartCompletedTopics = getResources().getStringArray(R.array.language_wizard_topics_part_completed);
			} else {
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Categories", (" 1:Start; 2:Basic 1; 3:Basic 2; 4:Basic 3; 5:Basic 4; 6:Basic 5; 7:Phrases; 8:Pronouns; 9:Numbers;10:Food;11:Travel").split(";")));
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Extras", ("12:Advanced 1;13:Advanced 2;14:Advanced 3;15:Advanced 4").split(";")));
				mUncompleteTopics = getResources().getStringArray(R.array.language_wizard_chapters_uncomplete);
				mPartCompletedTopics = new java.lang.String[0];
				mTopicView = (TextView) findViewById(R.id.topic_view);
				if (mTopicView != null) {
					mTopicView.setVisibility(View.VISIBLE);
					mTopicView.setOnTouchListener(this);
				}
			}
			// The active tab gets color bar 4, and the other tabs get color bar 5.
			if (mMemorionTab != null) {
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[4]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[5]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[5]);
			}
		} else if (FileIo.sWizardSource == 1) {
			// Source 1 has its own four topic groups and no incomplete topics.
			mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Private Life", ("51:Shopping, Food & Clothing;52:Human Body;53:Health & Medicine;54:Psyche, Mind & Behavior;55:Origin & Languages;56:Living & Household;57:Family & Private Life").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "1:Public Life", ("58:Education;59:Work Environment;60:Entertainment & Sports;61:Travel & Gastronomy;62:Traffic & Transport;63:Government, Law & Society;64:Economics & Finances;65:Communication & Media").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "2:Culture & Sciences", ("66:Art, Music & Literature;67:History, Religion & Philosophy;68:Earth, Nature & Environment;69:Sciences & Engineering").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "3:General", ("70:Space & Time;71:Colors & Shapes;72:Quantities, Numbers & Measures;73:Properties & Modalities;74:Language Constructs;75:Functional Words").split(";")));
			mUncompleteTopics = new java.lang.String[0];
			mPartCompletedTopics = new java.lang.String[0];
			if (mMemorionTab != null) {
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[5]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[4]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[5]);
			}
		} else if (FileIo.sWizardSource == 2) {
			if (mMemorionTab != null) {
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[5]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[5]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[4]);
			}
			// Source 2 has no topic list; it shows the tense selection instead.
			if (mTenseSelectionGroup != null) {
				mTenseSelectionGroup.setVisibility(View.VISIBLE);
			}
			setTenseSelectionButton();
		}
		// Learning-level checks apply only to source 1.
		if (mLearningLevelChecksGroup != null) {
			mLearningLevelChecksGroup.setVisibility((FileIo.sWizardSource == 1) ? View.VISIBLE : View.GONE);
		}
		// The tree starts with every group unfolded.
		mTextNode.setUnfolded(true);
	}

	/**
	 * Shows the tense selection summary for the foreign language and returns the estimated number
	 * of cards OK would generate; callers warn when the estimate is above 500. It returns 0 when
	 * the button is missing or the language has no verbs.
	 */
	private int setTenseSelectionButton() {
		if (mTenseSelectionButton != null) {
			// The verb map is imported before each lookup.
			Tools.sVerbMap.importMap(mContext);
			mVerb = Tools.sVerbMap.getVerb(mForeign);
			if (mVerb != null) {
				// first seven characters are option flags (blank = off), the rest is the tense selection
				java.lang.String	tenseOptions = Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE);
				// Positions 0 to 6 of the stored option string are the flags read below; from
				// position 7 on, the string selects the tenses.
				boolean				addVerbToTen = tenseOptions.charAt(0) != ' ';
				boolean				addTenseToVerb = tenseOptions.charAt(1) != ' ';
				boolean				addPerson_1S = tenseOptions.charAt(2) != ' ';
				boolean				addPerson_2S = tenseOptions.charAt(3) != ' ';
				boolean				addPerson_3S = tenseOptions.charAt(4) != ' ';
				boolean				addPerson_1P = tenseOptions.charAt(5) != ' ';
				boolean				addPerson_2P = tenseOptions.charAt(6) != ' ';
				java.lang.String	tenses = tenseOptions.substring(7);
				// getSelectedTenseText returns HTML with the placeholders mmm and nnn for the verb
				// count and the card count, which are filled in further down.
				java.lang.String	display = mVerb.getSelectedTenseText(tenses, addPerson_2P, false, addVerbToTen, addTenseToVerb, addPerson_1S, addPerson_2S, addPerson_3S, addPerson_1P);
				java.lang.String	lcVerb = Tools.getLangShortLower(mForeign);
				// Verb ids of the foreign language, looked up by its lowercase short code; a
				// language without entries counts 0 verbs.
				ArrayList<Long>		listLanguagIds = Tools.sVerbMap.languageMap.get(lcVerb);
				java.lang.String	dumbForCompilerWarning = "xxxxxxxxx";
				Verb				verb = mVerb;
				java.lang.String	verbEntries = verb.generateCardsToPlay("none", verb.verbLC, tenses, addPerson_2P, dumbForCompilerWarning, false, true, addPerson_1S, true);
				int					nCards = verbEntries.split("\n").length;
				// Cards per verb: the number of generated lines (0 when the only line is empty)
				// times the number of card kinds enabled by flags 0 and 1. For example, 12 lines
				// with both flags set give 24.
				int					nCardsPerLanguage = ((nCards == 1) && verbEntries.split("\n")[0].isEmpty() ? 0 : nCards) * ((addVerbToTen ? 1 : 0) + (addTenseToVerb ? 1 : 0));
				int					nLanguagesPerVerb = listLanguagIds != null ? listLanguagIds.size() : 0;
				// The total for all verbs: 50 verbs at 24 cards each give 1200.
				nCards = nLanguagesPerVerb * nCardsPerLanguage;
				// Flags 3 to 5 change the count per verb, so the estimate is replaced by
				// generating the cards of every verb and summing their counts.
				boolean				allVerbs = addPerson_2S || addPerson_3S || addPerson_1P;
				if (allVerbs) {
					nCards = 0;
					for (Long mId : Tools.sVerbMap.languageMap.get(Tools.getLangShortLower(mForeign))) {
						java.lang.String verbStr = Tools.sVerbMap.verbMap.get(mId);
						if (verbStr != null) {
							Verb verb2 = new Verb();
							verb2.deSerialize(verbStr.replace("¶", "\n"), true, false);
							if (addTenseToVerb || addVerbToTen) {
								verb2.generateCards(mNative, tenses, addPerson_2P, addTenseToVerb, addVerbToTen, addPerson_2S, addPerson_3S, addPerson_1P, addPerson_1S, true);
								nCards += verb2.nGeneratedCards;
							}
						}
					}
				}
				// Fills in the verb count and the card count.
				display = display.replace("mmm", nLanguagesPerVerb + "").replace("nnn", nCards + "");
				// Without cards per verb, the text is cut right after the "table)</small>" marker,
				// which drops the card details.
				if (nCardsPerLanguage == 0) {
					int p = display.indexOf("table)</small>");
					if (p >= 0) {
						display = display.substring(0, p + "table)</small>".length());
					}
				}
				mTenseSelectionButton.setText(Html.fromHtml(display.replace("\n", "<br>")));
				return nCards;
			} else {
				// No verbs for this language: the button says so, and 0 is returned.
				mTenseSelectionButton.setText("Languages has no verbs pre-defined.");
			}
		}
		return 0;
	}

	/**
	 * Updates the stack count label, the first name label and, for non-empty text, the direction
	 * button. For types 0 and 1, directions up to 3 make one stack, 4 makes two and 5 makes three.
	 * Other types make two only for direction 3, except types 5 and 6, which always make one.
	 * Example: type 2 with direction 3 shows two stacks.
	 */
	private void setDirectionButton(CharSequence cs) {
		int newN = ((mWizMod == 0) || (mWizMod == 1)) ? ((mDirection <= 3) ? 1 : (mDirection == 4) ? 2 : 3) :
				((mWizMod == 5) || (mWizMod == 6) || (mDirection != 3)) ? 1 : 2;

		if (newN == 1) {
			mStacksTitleView.setText(R.string.empty_stack_to_be_created_label);
			mNameLabels[0].setText(mBasicConfig && Settings.testInitialContextHelpFlag(42) ? R.string.node_name_text_0 : R.string.node_name_text);
		} else {
			mStacksTitleView.setText(getString(R.string.create_n_empty_stacks_label, newN));
			mNameLabels[0].setText(R.string.node_name_text_1);
		}
		// Empty text keeps the button as it is, so callers can refresh just the labels.
		if (!cs.toString().equals("")) {
			mDirectionButton.setText(cs);
		}
	}

	/**
	 * Shows the commit order. When the draft inherits it, the button shows the global order in
	 * italics with an Inherited note; -1 is read as entry 0.
	 */
	private void setCommitOrderButton() {
		java.lang.String[] commitOrder = getResources().getStringArray(R.array.commit_order_entries);
		java.lang.String commit = commitOrder[mNodes[0].isCommitOrderInherited() ? Settings.sCommitOrder : Math.max(0, mCommitOrder)].replace(" (Default)", "");
		mCommitOrderButton.setText(Html.fromHtml(mNodes[0].isCommitOrderInherited() ? commit + "<br/><small>&lt;Inherited&gt;</small>" : commit));
		mCommitOrderButton.setTypeface(null, mNodes[0].isCommitOrderInherited() ? Typeface.ITALIC : Typeface.NORMAL);
	}

	/**
	 * Shows the level text with everything after its first line at 80 % size.
	 */
	private void setLearningLevelButton() {
		if (mLearningLevelButton != null) {
			mCombinedLL = mNodes[0].getCombinedLL(null);
			SpannableStringBuilder ssb = new SpannableStringBuilder(_StackConfigPage.getLearningLevelText(mContext, mLearningLevel, mCombinedLL, mNodes[0].isLanguageStack()).replaceAll(" +"," "));
			int p = ssb.toString().indexOf("\n");
			ssb.setSpan(new RelativeSizeSpan(0.8f), p, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mLearningLevelButton.setText(ssb);
		}
	}

	/**
	 * Updates the three voice checkboxes. In wizard mode, when none of them has voice data, the
	 * group becomes invisible but keeps its space.
	 */
	private void setVoiceMP3sChecks() {
		setVoiceMP3sCheck(mNative, 0);
		setVoiceMP3sCheck(mForeign, 1);
		setVoiceMP3sCheck(mThirdLang, 2);
		if ((mWizMod == -2)) {
				if ((mVoiceMP3sChecks[0].getVisibility() == View.GONE) && (mVoiceMP3sChecks[1].getVisibility() == View.GONE) && (mVoiceMP3sChecks[2].getVisibility() == View.GONE)) {
					mVoiceMP3sGroup.setVisibility(View.INVISIBLE);
				}
		}
	}

	/**
	 * Shows checkbox idx only when voice data exists for lang, and only while the group is not
	 * gone. Add-language starts unchecked; otherwise the box is checked when the parent asks for
	 * voice data at that index and the flag file of the current source exists.
	 */
	private void setVoiceMP3sCheck(java.lang.String lang, int idx) {
		if ((mVoiceMP3sGroup != null) && (mVoiceMP3sGroup.getVisibility() != View.GONE)) {
			CheckBox pch = mVoiceMP3sChecks[idx];
			if (pch != null) {
				if (Tools.isMP3VoiceAvailable(getResources(), lang)) {
					pch.setVisibility(View.VISIBLE);
					boolean bFlag = mModeAddLanguage ? false : ((mParentNode.getUseMP3s(idx) >= 1) && Tools.isTtsDownloaded(lang, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource]));
					pch.setChecked(bFlag);
					// The label is the language's short code in curly braces, which Tools turns
					// into its icon.
					pch.setText(Tools.addIconsCurly(mContext, "{" + Tools.getLangShortLower(lang) + "}", 3));
					mVoiceMP3sGroup.setVisibility(View.VISIBLE);
				} else {
					pch.setVisibility(View.GONE);
				}
			}
		}
	}


	// Switches playing of downloaded voice data on or off for the language with the given index,
	// offering a download if the data is not there yet.
	private void setVoiceMP3sDialog(java.lang.String mVoiceMP3LanguageToDownload, int mVoiceMP3LanguageToDownloadIdx) {
		// Reacts to a tap on the voice checkbox of the given language and index. An unset language
		// unchecks the box with a warning; the exception thrown and caught there only feeds the
		// log.
		if (!mVoiceMP3LanguageToDownload.equals(SELECT)) {
			if (mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].isChecked()) {
				// Checked and the data is present: a toast confirms playback, and add-topic stores
				// the choice on the parent right away.
				boolean ttsDownloaded = Tools.isTtsDownloaded(mVoiceMP3LanguageToDownload, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource]);
				if (ttsDownloaded) {
					Alerts.shortToast(mContext, R.string.toast_playing_voice_data_on, 17);
					if (mModeAddTopic) {
						mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, 1);
					}
				} else {
					// Checked without data: a download is prepared under command 397, with the
					// language and the index stored in fields for the task.
					mComCode = 397;
					this.mVoiceMP3LanguageToDownload = mVoiceMP3LanguageToDownload;
					this.mVoiceMP3LanguageToDownloadIdx = mVoiceMP3LanguageToDownloadIdx;
					// Right after installation, with a network connection, the download starts
					// directly, with the button result set to positive as if the user had
					// confirmed.
					if (mIsStartingUpAfterInstall && FileIo.hasNetworkConnection(mContext)) {
						Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
						executeCommandInBackground();
					} else {
						// Otherwise the user confirms the download, and case 397 of onDismiss
						// handles the answer.
						Alerts.threeButtons(mContext, mOnDismissListener,
								Alerts.translate(mContext, R.string.dlg_download_voice_mp3, mVoiceMP3LanguageToDownload),
								ttsDownloaded ? R.string.redownload_button : R.string.download_now_button,
								ttsDownloaded ? R.string.enable_existing_button : 0, R.string.cancel_button);
					}
				}
			} else {
				// Unchecked: playback is switched off, and add-topic stores that on the parent.
				Alerts.shortToast(mContext, R.string.toast_playing_voice_data_off, 17);
				if (mModeAddTopic) {
					mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, 0);
				}
			}
		} else {
			try {
				Alerts.oneButton(mContext, Alerts.translate(mContext, R.string.warn_language_n_not_selected,
						"Native|Foreign|Third".split("\\|")[mVoiceMP3LanguageToDownloadIdx]));
				mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				throw new Exception("Language not selected");
			} catch (Exception e) {
				Tools.logProg("idx: " + mVoiceMP3LanguageToDownloadIdx);
				Tools.handleException(e);
			}
		}
	}

	/**
	 * Fills the topic list for the current languages. Existing stacks of the parent mark their
	 * topics, the next topic to create is preselected, and the list scrolls to its group. Source 2
	 * has no topic list, so the method returns at once.
	 */
	private void initAdapter() {
		if (FileIo.sWizardSource == 2) {
			return;
		}
		mTextNode.setLanguages(mContext, mNative, mForeign, mThirdLang);
		// collect the names of all existing topics, merged ones included
		HashMap<java.lang.String, Boolean> map = new HashMap<>();
		// Merged names are newline-separated and count as existing too, so topics merged into
		// other stacks are not offered again.
		Iterator<CardNode> iterator = mParentNode.mNodes.iterator();
		while (iterator.hasNext()) {
			CardNode node = iterator.next();
			map.put(node.getName(), true);
			if (node.getMergedNames().length() > 0) {
				java.lang.String[] mergedNames = node.getMergedNames().split("\n", -1);
				for (int i = 0; i < mergedNames.length; i++) {
					map.put(mergedNames[i], true);
				}
			}
		}
		// Topic statuses are marked from the existing names before the fold state is set.
		mTextNode.calcStatus(map, -1);
		mTextNode.unfoldAll();
		mTextNode.deselectAll();
		// Selects the next topic to create and returns the index of its group.
		mCurrLevel = mTextNode.selectNext(mCurrLevel, true);
		int position = 0;
		// The scroll position counts each earlier group's items plus its header: with groups of 9
		// and 10 items and mCurrLevel 2, it is (9+1)+(10+1) = 21.
		for (int level = 0; level < mCurrLevel; level++) {
			position += mTextNode.mNodes.get(level).mNodes.size() + 1;
		}
		// A large limit shows every item at once, without animation.
		TextNode.mMaxItemsToUnfold = 1000;
		CharSequence[] texts = mEntries = mTextNode.getTexts();
		// The level buttons show the counts for the next topic to create.
		updateLearningLevelTexts(mTextNode.nextToCreate(texts));
		boolean hasThirdLang = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
		setListAdapter(mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, hasThirdLang));
		mListView.setSelection(position);
	}

	/**
	 * Writes the estimated card count onto each level button. Source 1 in add-topic reads the row
	 * of the next topic, add-language reads row 0, and add-language with another source uses the
	 * single source 0 row; other modes leave the buttons unchanged.
	 */
	private void updateLearningLevelTexts(int nextToCreate) {
		java.lang.String[] upToA2 = getResources().getStringArray(R.array.decaleon_wizard_languages_up_to_a2);
		java.lang.String[] upToB1 = getResources().getStringArray(R.array.decaleon_wizard_languages_up_to_b1);
		if (FileIo.sWizardSource == 1 && mModeAddTopic) {
			for (int level = 0; level < mLLChecks.length; level++) {
				// nextToCreate -1 reads row 0, and topic 0 reads row 1.
				java.lang.String s = "~" + CARDS_PER_DECA_TOPIC[nextToCreate + 1][level];
				// Languages that only reach A2 show 0 for B1 and B2 (index above 1), and those
				// that reach B1 show 0 for B2 (index above 2). For example, B1 with an A2-only
				// native language shows "0".
				if ((Tools.findInStrings(upToA2, mNative) >= 0 || Tools.findInStrings(upToA2, mForeign) >= 0) && level > 1
						|| (Tools.findInStrings(upToB1, mNative) >= 0 || Tools.findInStrings(upToB1, mForeign) >= 0) && level > 2) {
					s = "0";
				}
				mLLCheckButtons[level].setText(Tools.enrichText(mContext, s + "[[R.ic_card_small]]", false));
			}
		} else if (mModeAddLanguage) {
			for (int level = 0; level < mLLChecks.length; level++) {
				java.lang.String s = "~" + CARDS_PER_DECA_TOPIC[0][level];
				if ((Tools.findInStrings(upToA2, mNative) >= 0 || Tools.findInStrings(upToA2, mForeign) >= 0) && level > 1
						|| (Tools.findInStrings(upToB1, mNative) >= 0 || Tools.findInStrings(upToB1, mForeign) >= 0) && level > 2) {
					s = "0";
				}
				// Outside source 1 the source 0 counts replace the value, including any zero set
				// above.
				if (FileIo.sWizardSource != 1) {
					s = CARDS_PER_MEMO_TOPIC[0][level];
				}
				mLLCheckButtons[level].setText(Tools.enrichText(mContext, s + "[[R.ic_card_small]]", false));
			}
		}
	}

	/**
	 * Rebuilds the topic list after a status change while keeping the first visible row and its
	 * pixel offset.
	 */
	private void renewAdapter() {
		CharSequence[] texts = mEntries = mTextNode.getTexts();
		int nextToCreate = mTextNode.nextToCreate(texts);
		// Add-topic shows the next topic's counts; startup and add-language keep the row 0 counts.
		if (!mIsStartingUpAfterInstall && !mModeAddLanguage) {
			updateLearningLevelTexts(nextToCreate);
		} else {
			updateLearningLevelTexts(-1);
		}
		// keep the scroll position of the list
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		View firstChild = mListView.getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		boolean hasThirdLang = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
		setListAdapter(mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, hasThirdLang));
		int halfFadingEdge = mListView.getVerticalFadingEdgeLength() / 2;
		// The saved offset minus the divider height puts the row back where it was.
		mListView.setSelectionFromTop(firstVisiblePosition, top - mListView.getDividerHeight());
	}

	/**
	 * A name edit that shows icons turns back into plain text with a trailing space when it gains
	 * focus, so the user edits the braces. When it loses focus, curly markers turn into icons
	 * again.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view.getId() == R.id.lw_name1_edit || view.getId() == R.id.lw_name2_edit || view.getId() == R.id.lw_name3_edit) {
			EditText edit = (EditText) view;
			if (hasFocus) {
				Spannable text = edit.getText();
				if (text.getSpans(0, text.length(), ImageSpan.class).length > 0) {
					// toString drops the spans, so the icons become their text form, and the
					// cursor moves to the end.
					edit.setText(edit.getText().toString() + " ");
					edit.setSelection(edit.getText().length());
				}
			} else {
				edit.setText(Tools.addIconsCurly(mContext, edit.getText().toString(), 1));
			}
		}
	}

	/**
	 * Reapplies the mode, renders the previews and restarts the accent blinking each time the page
	 * becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// onCreate stopped early, so the views these steps use were never set up.
		if (mFinish) {
			return;
		}
		setWizMod(mWizMod);
		loadPreviews();
		if (mBasicConfig) {
			mWizModButton.requestFocus();
		}
		// Value 2 is the soft input state "hidden", so no keyboard appears when the page opens.
		getWindow().setSoftInputMode(2);
		// The callback is removed first, so a restart never runs two blink loops at once.
		mAccentHandler.removeCallbacks(mUpdateTimeTask);
		mAccentHandler.postDelayed(mUpdateTimeTask, 100L);
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsPaused = true;
		// Stops the blinking while the page is hidden; mIsPaused also holds back the task's result
		// messages.
		mAccentHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The keys match what onCreate reads back from savedInstanceState.
		bundle.putString("lastCreator", mLastCreator);
		bundle.putString("native", mNative);
		bundle.putString("foreign", mForeign);
		bundle.putString("thirdLang", mThirdLang);
		bundle.putInt("direction", mDirection);
		bundle.putInt("commitOrder", mCommitOrder);
		bundle.putInt("learningLevel", mLearningLevel);
		bundle.putString("chapter", mChapter);
		bundle.putInt("autoCommit", mAutoCommit);
		bundle.putInt("wizMod", mWizMod);
		bundle.putBoolean("enableThirdLanguage", mEnableThirdLanguage);
		bundle.putString("themeColor", mThemeColor);
		bundle.putStringArray("fieldNames", mFieldNames);
		bundle.putInt("nFields", nFields);
		bundle.putBoolean("directionIsSet", mDirectionIsSet);
		bundle.putString("oldConfig", mOldConfig);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		// Back does nothing right after installation, so the page can only be left through its
		// buttons; otherwise the async flag is cleared before leaving.
		if (!mIsStartingUpAfterInstall) {
			Settings.sAsyncRunning = false;
			super.onBackPressed();
		}
	}
	
	/**
	 * Dispatches every tap on the page. Many cases only set mComCode and mComStage and call
	 * onDismiss(null), which counts as a positive answer, so a multi-step command runs the same
	 * code whether it starts from a tap or from a dialog.
	 */
	@Override
	public void onClick(View view) {
		// Any tap hides the one-time hint bubble while it shows that hint, which is recognised by
		// the first 10 characters of its text.
		if (mBubbleTextSwitcher != null && mBubbleTextSwitcher.getVisibility() == View.VISIBLE &&
				((TextView) mBubbleTextSwitcher.getCurrentView()).getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
			mBubbleTextSwitcher.setVisibility(View.GONE);
		}
		         
		switch (view.getId()) {
		case R.id.cancel_button:
			// Cancel after installation needs confirmation under command 58; at tour step 5 it is
			// refused with a hint.
			if (mIsStartingUpAfterInstall) {
				mComCode = 58;
				Alerts.twoButtons(mContext, mOnDismissListener, getText(R.string.create_own_stacks_button),
						Tools.enrichText(mContext, getText(R.string.lw_startup_cancel), false),
						R.string.create_own_stacks_button, R.string.use_built_in_pair_button);
			} else if (Settings.sTourStep == 5) {
				Alerts.longToast(mContext, R.string.hint_please_create_stack);
			} else { // regular cancel
				// Cancel in add-topic still saves the voice checkboxes on the parent; a hidden
				// checkbox counts as off.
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
			// OK with complete drafts. Otherwise the branches after this block explain what is
			// missing.
			if (mOkValid) {
				if (mWizMod == -2) {
					if (FileIo.sWizardSource != 2) {
						// Wizard mode needs a selected topic; without one, OK does nothing.
						if (!mTextNode.getSelected()) {
							return;
						}
						String topic = TextNode.sNode.getText();
						// A topic below FoM moves the next day to show it forward by the number of
						// days still missing to 7 used days, for example 4 after 3 days.
						if (TextNode.sNode.isBelowFoM()) {
							Settings.incNextUniqueDayToShowFoM(Math.max(0, 7-Settings.getUniqueDaysUsed()));
						}

						// A topic listed as incomplete, together with an incomplete native or
						// foreign language, triggers a one-time dialog. A language drops out of
						// that test when both the topic and the language are in the part-completed
						// lists.
						boolean verbix = Tools.findInStrings(mUncompleteTopics, topic) >= 0;
						boolean foreign0 = Tools.findInStrings(mUncompleteLanguages, mNative) >= 0;
						boolean foreign1 = Tools.findInStrings(mUncompleteLanguages, mForeign) >= 0;
						boolean foreign2 = Tools.findInStrings(mUncompleteLanguages, mThirdLang) >= 0;
						boolean partVerbix = Tools.findInStrings(mPartCompletedTopics, topic) >= 0;
						boolean partForeign0 = Tools.findInStrings(mPartCompletedLanguages, mNative) >= 0;
						boolean partForeign1 = Tools.findInStrings(mPartCompletedLanguages, mForeign) >= 0;
						boolean partForeign2 = Tools.findInStrings(mPartCompletedLanguages, mThirdLang) >= 0;
						foreign0 &= !(partVerbix && partForeign0);
						foreign1 &= !(partVerbix && partForeign1);
						foreign2 &= !(partVerbix && partForeign2);
						// The dialog's neutral button calls onClick(mOkButton) again through
						// command 246 stage 0; mUncompleteMsgShown is set by then, so the second
						// run goes past this check.
						if (!mUncompleteMsgShown && verbix && (foreign0 || foreign1)) {
							mComCode = 246;
							mComStage = 0;
							SpannableStringBuilder helpTxtSb = new SpannableStringBuilder(Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_topics));
							String helpTxt = helpTxtSb.toString();
							int posGgg = helpTxt.indexOf("ggg");
							if (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0) {
								// The language name before its parenthesised code replaces "ggg"
								// in the text, so "German (De)" gives "German".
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
					// The voice choices go to the caller as the useMP3s extra, with 1 for a
					// visible, checked box.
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
					// Outside basic configuration the choices are stored for the next start with
					// useLastConfig.
					Settings.sLastWizMod = mWizMod;
					Settings.sLastLang1 = mNative;
					Settings.sLastLang2 = mForeign;
					Settings.sLastLang3 = mThirdLang;
					Settings.sLastDirection = mDirection;
					Settings.writeSettingsToContext(this);
				}

				// verify that a supported native language is selected in case of wizard usage
				boolean nativeExtra = mNative != null && Tools.findInStrings(mSupportedNativeWizardLanguages, mNative) >= 0;
				// Modes -2 and -1 need a native language supported by the active source; any type
				// from 0 to 6 skips this check.
				boolean wizModSupported = mWizMod == 5
						|| mWizMod == 6
						|| mWizMod == 0
						|| mWizMod == 1
						|| mWizMod == 2
						|| mWizMod == 3
						|| mWizMod == 4;
				if (!wizModSupported && !nativeExtra) {
					Alerts.oneButton(mContext, R.string.warn_this_native_language_is_not_supported_by_lw);
					break;
				}
				// Invalid names are corrected in the edit and OK stops, so the user sees the
				// corrected name before trying again.
				if (!checkNodeNames()) { // check names correctness and uniqueness
					break;
				}
				// Wizard mode saves the choices for the next start and turns the level checks into
				// a learning level: A1 gives 2, A2 4, B1 16 and B2 32, so A1 and A2 together give
				// 6. At top level the value goes to the caller as an extra; below the top it is
				// set on the parent.
				if (mWizMod == -2) {
					saveConfig();
					if (FileIo.sWizardSource == 1 &&
							mParentNode instanceof CardTopNode) {
						Intent i = getIntent();
						i.putExtra("learningLevel", (1*(mLLChecks[0]?2:0) +
								(mLLChecks[1]?4:0) + (mLLChecks[2]?16:0) + (mLLChecks[3]?32:0)));
					} else if (FileIo.sWizardSource == 1) {
						mParentNode.setLearningLevel(1 * (mLLChecks[0]?2:0) +
									(mLLChecks[1]?4:0) + (mLLChecks[2]?16:0) + (mLLChecks[3]?32:0));
					}
					// Each existing draft redoes its inheritance before it is handed over.
					for (int i = 0; i < mNodes.length; i++) {
						if (mNodes[i] != null) {
							mNodes[i].redoNodeInheritance(false);
							mNodes[0].setMappingName(mNodes[0].getMappingName());
							mNodes[0].setAuto(mNodes[0].getAuto());
						}
					}
				}
				Intent i = getIntent();
				// Language stack types also pass the third language and the stack list text.
				if (mWizMod == -2 || mWizMod == 2 ||
					mWizMod == 3 || mWizMod == 4) {
					i.putExtra("3rdLang", mThirdLang);
					i.putExtra("stacksToGen", mStacksToGen);
				}
				// Names are copied into the drafts, trimmed, before the caller reads them.
				setNamesFromEdits(true);
				i.putExtra("autoAwake", mAutoCommit > 0);
				i.putExtra("manualCommit", false);
				if (mAcValue != null) i.putExtra("hasCommits", !mAcValue.equals("0"));
				i.putExtra("wizMod", mWizMod);
				// Source 2 generates conjugation cards through command 1607. Stage -1 first checks
				// for active conjugation stacks, and stage 0 is used instead while
				// Settings.testInitialContextHelpFlag(126) is true. One unchecked entry is
				// prepared because stage 0 reads index 0.
				if (FileIo.sWizardSource == 2) {
					mComCode = 1607;
					mComStage = Settings.testInitialContextHelpFlag(126) ? 0 : -1;
					Alerts.sCheckedResults = new boolean[]{ false };
					onDismiss(null); // execute pseudo-command
					break;
				}
				// Add-topic outside the tour imports the topic itself in the background under
				// command 179. Every other case returns RESULT_OK and hands the drafts to the list
				// page.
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
					_ItemListPage.sSubNodes = mNodes;
					finish();
				}
			} else if (mWizMod == 6 && (!isLanguageSet(mNodes[0].getLanguage1()) ||
					!isLanguageSet(mNodes[0].getLanguage3()) || !mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2()))) {
				// OK without complete drafts reports the first failing requirement, in this order:
				// the type 6 language rule, no type, missing languages, a name already taken, a
				// language stack already present, and otherwise a hint to tap the blinking
				// buttons.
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
		// Taps on these views need no action.
		case R.id.node_button:
		case R.id.swipe_label:
		case R.id.title_image:
		case R.id.title_view:
			break;
		// The tabs switch the wizard source.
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
			// The delete icon of a name edit clears it. An edit still showing icons becomes plain
			// text with a trailing space and the cursor at the end.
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
			if (spans.length > 0) {
				editText.setText(editText.getText().toString() + " ");
				editText.setSelection(editText.getText().length()); // place cursor at the end
			}
			break;
		case R.id.convert_voice_mp3s_button_1:
		case R.id.convert_voice_mp3s_button_2:
			// Conversion needs voice data for the native or foreign language and source 0 or 1;
			// the source travels in mComStage to the task.
			if (!(Tools.isMP3VoiceAvailable(getResources(), mNative) || Tools.isMP3VoiceAvailable(getResources(), mForeign))) break;
			if (FileIo.sWizardSource == 0 ||
					FileIo.sWizardSource == 1) {
				mComCode = 396;
				mComStage = FileIo.sWizardSource;
				// The three checkboxes become Alerts.sCheckedResults 0 to 2, which the task reads
				// as redo, all languages and the starter-mode variant; the third starts checked
				// for source 0.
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
			// A description with a link opens the first link in a browser when there is a network
			// connection and the link does not end with "/". Without a link, a shortened label is
			// expanded instead.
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
		// Commit order dialog. Entry 0 is the inherited global order, so the preselected index is
		// the direct order plus one; for example, -1 (inherited) preselects entry 0.
		case R.id.commit_order_button:
			mComCode = 341;
			mComStage = 0;
			String[] entries1 = getResources().getStringArray(R.array.commit_order_entries);
			String s0 = entries1[Settings.sCommitOrder].replace(" (Default)", "");
			s0 += "\n<Inherited from Preferences/LearnMode>";
			CharSequence[] dts = Tools.stringsToSeqs(Tools.appendStrings(s0, entries1));
			SpannableStringBuilder ssb = new SpannableStringBuilder(dts[0]);
			// The inherited entry is shown in italics, with its second line smaller.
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
			// Opens the tense dialog as stage 0 of command 387.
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
			// Clean-up needs both languages. It starts with the help dialog of command 394 stage
			// 1.
			if (!mNative.equals(SELECT) && !mForeign.equals(SELECT)) {
				mComCode = 394;
				mComStage = 1;
				onDismiss(null); // execute pseudo-command
			} else {
				Alerts.longToast(mContext, R.string.title_select_language_pair_to_clean_up, Gravity.CENTER);
			}
			break;
		case R.id.full_config_button:
			// Hands the drafts to the list page and returns RESULT_FIRST_USER.
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			_ItemListPage.sSubNodes = mNodes;
			finish();
			break;
		case R.id.continue_button:
			// Continue after installation acts as OK. Otherwise, once both languages are set, it
			// swaps the language view for the topic list and makes the page 90 % of the screen
			// height, 1800 px on a 2000 px screen.
			if (mIsStartingUpAfterInstall) {
				onClick(mOkButton);
			} else if (!areBothLanguagesSet()) {
				Alerts.shortToast(mContext, R.string.toast_select_language_above);
			} else {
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
			// The help text depends on the mode. Showing it clears that mode's context-help flag
			// (15, 5 or 14), except during the tour.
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
		// Each level button toggles its own check.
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
			// Toggles the three-language option. Switching it off clears the third language, and
			// the drafts are rebuilt either way.
			mEnableThirdLanguage ^= true;
			m3WayButton.setBackgroundResource(mEnableThirdLanguage ? Tools.sButtonAccentColorId : Tools.sButtonColorId);
			if (!mEnableThirdLanguage) mThirdLang = "";
			setStacksLanguage();
			break;
		case R.id.language_2_button:
		case R.id.foreign_button:
			mComCode = 1601;
			String[] languages;
			// Wizard mode offers the source's supported languages, plus a "more languages" entry
			// for source 0. Other modes offer the preferred languages between None and Show All.
			if (mWizMod == -2) {
				languages = mSupportedWizardLanguages.clone();
				if (FileIo.sWizardSource == 0) {
					languages = Tools.appendStrings(languages, getString(R.string.more_languages));
				}
			} else {
				languages = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
			}
			ViewGroup afterGroup = (view.getId() == R.id.foreign_button) ? mForeignGroup : mLanguagesGroup;
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(afterGroup, 4,
					0, 2, mEnableContextHelp, R.style.pull_down_animation);
			int titleId = 0;
			// There is no title while the languages group is invisible.
			if (mLanguagesGroup.getVisibility() != View.INVISIBLE) {
				titleId = mWizMod == -2 ? R.string.wizard_foreign_label :
						((mWizMod == 3 || mWizMod == 4) ? R.string.foreign_label : R.string.language_field_2_label);
			}
			// The current language is preselected, and the answer comes back as command 1601.
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, titleId,
					Tools.addIconsRound(mContext, languages, 1), Tools.findInStrings(languages, mForeign));
			break;
		case R.id.native_button:
		case R.id.language_1_button:
			mComCode = 1600;
			// Stage 0 for the native button and 1 for the compact button; onDismiss moves them on
			// to 2 or 3.
			mComStage = (view.getId() == R.id.native_button) ? 0 : 1;
			onDismiss(null);
			break;
		case R.id.language_3_button:
		case R.id.script_button:
			mComCode = 1602;
			// The script list of the foreign language is copied before use; without scripts, the
			// preferred languages are offered.
			String[] languages2 = mScripts;
			if (mScripts == null) {
				languages2 = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
			} else {
				languages2 = languages2.clone();
			}
			ViewGroup afterGroup2 = (view.getId() == R.id.script_button) ? mThirdLangGroup : mLanguagesGroup;
			if (Settings.sColorDlgs) Alerts.prepareDialogPosition(afterGroup2, 4,
					0, 2, mEnableContextHelp, R.style.pull_down_animation);
			// In wizard mode the third language can only be chosen after the other two.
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
			// Language stacks use their own level list, and an entry for no level is put in front.
			int wizMod2 = mNodes[0].isLanguageStack() ? R.array.language_learning_level_resort_w_icons_entries :
					R.array.learning_level_resort_w_icons_entries;
			String[] formattedEntries = Tools.appendStrings("[[R.ic_button_ll_0]] No Learning Level set",
					getResources().getStringArray(wizMod2));
			CharSequence[] spEntries = Tools.enrichHtmlText(mContext, formattedEntries, false);
			// Entries 1, 4, 7 and 10 are shown enlarged.
			for (int i = 1; i < 11; i = i + 3) {
				SpannableStringBuilder ssb2 = new SpannableStringBuilder(spEntries[i]);
				ssb2.setSpan(new RelativeSizeSpan(1.2f), 0, ssb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spEntries[i] = ssb2;
			}
			// Preselects the index of the highest set bit, so 0x10 gives 31 - 27 = 4; with no
			// level, nothing is preselected.
			int ll = mNodes[0].getLearningLevel();
			// the highest set bit of the learning level selects the entry
			Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_set_stack_learning_level),
					spEntries, ll != 0 ? 31 - Integer.numberOfLeadingZeros(ll) : -1, mComCode,
					0, 0, R.string.cancel_button);
			break;
		case R.id.topic_view:
			// A tap near the left edge opens the legacy FAQ, and any tap hides the notice.
			if (Tools.sDownPosX < 80) {
				Alerts.showHelpText(mContext, R.string.faq_language_wizard_legacy);
			}
			if (mTopicView != null) mTopicView.setVisibility(View.GONE);
			break;
		case R.id.stack_type_button:
			// Non-experts cannot change a type 6 stack.
			if (!Settings.isExpertMode && mWizMod == 6) {
				Alerts.oneButton(mContext, R.string.warn_for_this_stack_type_you_cannot_change_it_in_am);
			} else {
				mComCode = 1599;
				// Experts get all types; non-experts get a reduced list, or a three-way list for
				// type 4.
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
				// Basic configuration of a stack with committed cards warns first (stage 0);
				// otherwise the list opens directly (stage 1).
				mComStage = !mBasicConfig || mNodes[0].getnCommitted(null) <= 0 ? 1 : 0;
				onDismiss(null);
			}
			break;
		case R.id.copy_from_button:
			mComCode = 61;
			// Stack names of the parent, without the draft's own name once a type is set.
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
			// Basic configuration and other modes open the basic FAQ; the wizard modes open the
			// wizard FAQ.
			int[] startBoxText = mBasicConfig ? Constants.FAQS_BASIC_CONFIG :
					((mModeAddTopic || mModeAddLanguage) ? Constants.FAQS_LANGUAGE_WIZARD : Constants.FAQS_BASIC_CONFIG);
			_SearchHelpPage.gotoSearchHelp(this, mNodes[0], TAG, 4, startBoxText, false);
			}
			break;
		default:
			Alerts.oneButton(this, R.string.info_under_construction);
			break;
		}
	}

  /* Wizard Funktionen */ 
  
  
  private void setWizardTab(int tab) {
    // Switches the wizard source. It rebuilds the topics, the list (or only the level counts in
    // add-language) and the drafts; add-language also resets languages the new source does not
    // support and hides their voice checkboxes.
    setTopics(tab);

    // Aktualisieren der Einheitenliste (Kategorie)
    if (!mModeAddLanguage) {
      // Add-topic and the other modes refill the topic list for the new source.
      initAdapter();
    } else {
      updateLearningLevelTexts(-1);
    }
    setStacks();
    
    if (mModeAddLanguage) {

      // Sprachen zuruecksetzen, wenn der Wizard sie nicht unterstuetzt
      if (Tools.findInStrings(mSupportedNativeWizardLanguages, mNative) < 0) {
        // An unsupported native language falls back to SELECT.
        mNative = SELECT;
        // Dann auch kontrollbox sperren
        if (mVoiceMP3sChecks[0] != null) {
          mVoiceMP3sChecks[0].setVisibility(View.GONE);
        }
      }
      if (Tools.findInStrings(mSupportedWizardLanguages, mForeign) < 0) {
        mForeign = SELECT;
        // Dann auch kontrollbox sperren
        if (mVoiceMP3sChecks[1] != null) {
          mVoiceMP3sChecks[1].setVisibility(View.GONE);
        }
      }
      if (Tools.findInStrings(mSupportedWizardLanguages, mThirdLang) < 0) {
        mThirdLang = SELECT;
        if (mVoiceMP3sChecks[2] != null) {
          mVoiceMP3sChecks[2].setVisibility(View.GONE);
        }
      }
      
      // The buttons show the languages, some of which may have been reset.
      mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
      mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
      mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
      // The bubble explains the chosen source.
      mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, 
          getText(tab == 2 ? R.string.lw_verbix_intro : R.string.lw_advanced_intro), false));
    }
  }
  
  /**
   * Toggles level check n. If that leaves all four off, it is turned back on with a toast, so at
   * least one level stays selected.
   */
  private void checkLL(int n) {
    mLLChecks[n] = ! mLLChecks[n];
    // mindestens eine Lernebene muss aktiviert bleiben
    if (!mLLChecks[0] && !mLLChecks[1] && !mLLChecks[2] && !mLLChecks[3]) {
      Alerts.shortToast(mContext, R.string.toast_at_least_one_level_has_to_be_checked);
      mLLChecks[n] = true;
    }
    mLLCheckButtons[n].setBackgroundResource(mLLChecks[n] ? R.drawable.button_check : R.drawable.bottom_button);
  }
  
  /**
   * Validates the three names with CardNode.validateName. The first name that changes is written
   * back to its edit with a toast and the check fails, so the user sees the correction before
   * retrying.
   */
  private boolean checkNodeNames() {
    java.lang.String s, t;
    for (int i=0; i < 3; i++) {
      if (mNameEdits[i] != null) {
        s = mNameEdits[i].getText().toString();
        t = CardNode.validateName(s);
        if (!s.equals(t)) {
          Alerts.longToast(this, R.string.info_changed_to_valid_node_name);
          mNameEdits[i].setText(t);
          return false;
        }
      }
    }
    return true;
  }
  
  
  /**
   * Writes an edit while mAllowSetStacks is false, so the text watcher copies the name without
   * rebuilding the stacks; a rebuild would come back here.
   */
  private void setNameEditsNonRecursive(EditText editText, CharSequence text) {
    mAllowSetStacks = false;
    editText.setText(text);
    mAllowSetStacks = true;
  }
  
  /**
   * Stores the choices as a tab-separated record that onCreate reads back: native, foreign and
   * third language, an empty chapter slot, the direction, the direction text, three empty slots,
   * and the stacks text at index 9.
   */
  private void saveConfig() {
    Settings.setLanguageWizardConfig(mNative + "\t" + mForeign + "\t" + mThirdLang + "\t" + "" + "\t" + mDirection + "\t" + 
        mDirectionButton.getText().toString() + "\t" + "" + "\t" + "" + "\t" + "" + "\t" + mStacksView.getText().toString());
  }
  
  /**
   * Help accepts the long press; every other view shows the under-construction note and returns
   * false.
   */
  @Override
  public boolean onLongClick(View view) {
    switch (view.getId()) {
    default:
      Alerts.oneButton(this, R.string.info_under_construction);
      return false;
    case R.id.help_button:
      break;
    }
    return true;
  }
    
  /**
   * Handles a tap on the topic list. Group headers fold and unfold through mAnimateList; topic
   * rows select a card column by the x position of the touch and rebuild the drafts.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // mStrings holds the row keys; mType, mActiveStatus and the other status lists are static and
    // indexed by the same row position.
    itemTapped = mTextNode.mStrings[position]; 
    if (TextNode.mType.get(position) == TextNode.TN_LEVEL) {
      mListView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      TextNode.mShowEmptyLines = true;

      // Some group is open, so it has to fold first, and the animation counts down from its
      // visible items.
      isFoldingIn = TextNode.nUnfoldedItems.intValue() > 0;
      unfolded = mTextNode.getUnfolded(itemTapped);
      TextNode.mMaxItemsToUnfold = isFoldingIn ? TextNode.nUnfoldedItems.intValue() : 0;

      mLastListTopPos = mListView.getFirstVisiblePosition();
      View v1 = mListView.getChildAt(0);
      // The saved fine shift includes half the fading edge; mAnimateList subtracts it again.
      mLastListTopFineShift = v1 == null ? 0 : v1.getTop() + mListView.getVerticalFadingEdgeLength() / 2;
      
      // A tapped open group, or another open group, needs the animation. When every group is
      // closed, the tapped group unfolds at once and the animation starts after 200 ms.
      if (unfolded || isFoldingIn) {
        mHandler.post(mAnimateList);
      } else {
        boolean tl = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
        mTextNode.setUnfolded(itemTapped, true);
        mEntries = mTextNode.getTexts();
        setListAdapter(mAdapter = new TopicArrayAdapter(mContext, 
            R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, 
            tl));
        mHandler.postDelayed(mAnimateList, 200);
      }
      
    } else {
      // An incomplete topic with an incomplete native or foreign language offers to ask for more
      // topics under command 246 stage 1.
      if (Tools.findInStrings(mUncompleteTopics, (itemTapped)) >= 0 && 
          (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0 || Tools.findInStrings(mUncompleteLanguages, mForeign) >= 0)) {
        mComCode = 246;
        mComStage = 1;
        CharSequence cs = Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_topics);
        java.lang.String s = cs.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
        int m = s.indexOf("ggg");
        java.lang.String lang;
        if (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0) {
          lang = mNative.substring(0, mNative.indexOf('(') - 1);
        } else {
          lang = mForeign.substring(0, mForeign.indexOf('(') - 1);
        }
        ssb.replace(m, m + 3, lang);
        int n = s.indexOf("zzz");
        ssb.replace(n, n + 3, itemTapped);
        Alerts.threeButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, ssb, 
          Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_button_language_wizard, 
            R.string.email_me_button, 0, R.string.cancel_button);
        mUncompleteMsgShown = true;
      } else {
        // Other rows reset the flag, so the check on OK may show the dialog again.
        mUncompleteMsgShown = false;
      }

      // Spaltengrenzen (x) fuer die Auswahl passiv / aktiv / dritte Sprache
      int[] bounds;
      if (mThirdLang.equals("")) {
        bounds = new int[] {80, 100};
      } else {
        bounds = new int[] {66, 88};
      }
    
      if (TextNode.mActiveStatus.get(position) == TextNode.NS_UNAVAIL) {
        if (mUncompleteMsgShown == false) {
          mComCode = 246;
          mComStage = 1;
          Alerts.threeButtons(mContext, mOnDismissListener, R.string.hint_insufficient_fom, 
              0, R.string.improve_fom_button, R.string.cancel_button);
        }
      } else {
        if (Tools.sDownPosX > bounds[1]) {
        // rechte Spalte (dritte Sprache)
          if (TextNode.mThirdStatus.get(position) == TextNode.NS_UNSELECTED) {
            mTextNode.deselectAll();
            mTextNode.setThirdStat(itemTapped, TextNode.NS_SELECTED);
            renewAdapter ();
            setStacks();
          }
        } else if (Tools.sDownPosX > bounds[0]) {
          if (TextNode.mActiveStatus.get(position) == TextNode.NS_UNSELECTED) {
            mTextNode.deselectAll();
            mTextNode.setActiveStat(itemTapped, TextNode.NS_SELECTED);
            renewAdapter ();
            setStacks();
          }
        } else if (TextNode.mPassiveStatus.get(position) == TextNode.NS_UNSELECTED) {
          mTextNode.deselectAll();
          mTextNode.setPassiveStat(itemTapped, TextNode.NS_SELECTED);
          renewAdapter ();
          setStacks();
        }
      }
    }
  }    
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int n = Tools.onTouch(mContext, v, event);
    if (n != -1) {
      Tools.logProg(TAG + ".onTouch: " + n, this, v);
    }
    switch (n) {
    case 0:
      if (v instanceof ListView) {
        int position = ((ListView)v).pointToPosition((int)Tools.sDownRawX, (int)Tools.sDownRawY);
        if (position >= 0) {
          onListItemClick(mListView, null, position, 0);
        }
        return true;
      } else if (v.getId() == R.id.cardedit) {
        mComCode = 89;
        mComStage = 0;
        java.lang.String[] menu = Tools.appendStrings(this.getString(
            R.string.number_of_fields), mNodes[0].getValidFieldNames());
        Alerts.selectionDialog(mContext, mOnDismissListener, R.string.field_names_button, menu);
        return true;
      } else if (v.getId() == R.id.plots_text || v.getId() == R.id.bubble_text) {
        TextView tv = (TextView)mBubbleTextSwitcher.getCurrentView();
        if (tv.getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
          if (Tools.sDownPosX < 85) {
            Alerts.showHelpText(mContext, R.string.spanisch_5000_help);
          } else {
            Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener(){
              @Override
              public void onDismiss(DialogInterface dialog) {
                if (Alerts.isPositive()) {
                  Settings.clearInitialContextHelpFlag(107);
                }
                mBubbleTextSwitcher.setVisibility(View.GONE);
              }}, R.string.dlg_permanently_hide_this_hint, R.string.hide_button, R.string.cancel_button);
          }
        }
        return true;
        
      // Beim Antippen der Vorschau wird die Themenfarbe ausgewählt
      } else if (v.getId() == R.id.preview_front || v.getId() == R.id.preview_back) {
        mComCode = 138;
        CharSequence[] list = Tools.genThemeColorTexts(mContext, "");
        // dann an Position des Wertes von mNodes[0].getThemeColor setzen
        int m = Tools.findInStrings(Constants.THEME_COLOR_NAMES, mNodes[0].getThemeColor());
        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_theme_color, 
            list, m);
        return true;

      }
      return false;

    case 17:
    case 19:
      // Beschreibung beim Hochschieben der Liste einklappen
      if (v instanceof ListView && mWizardDescriptionLabel != null && Tools.sDownPosY > Tools.sCurrPosY
          && !mDescriptionCollapseStarted) {
        ExpandAnimation ea = new ExpandAnimation(mWizardDescriptionLabel, 300, 1, true);
        ea.setType(1);
        mWizardDescriptionLabel.startAnimation(ea);
        mDescriptionCollapseStarted = true;
      }
      break;
      
    case 21:
      // Wischen ueber die Vorschau blaettert durch die Beispielkarten
      if (v.getId() == R.id.cardedit || v.getId() == R.id.preview_front || v.getId() == R.id.preview_back) {
        if (Math.abs(Tools.sDownPosX - Tools.sCurrPosX) > 100) {
          if (mPreviewCardFields != null) {
            if (Tools.sDownPosX - Tools.sCurrPosX > 100) {
              if (++mPreviewIdx > mPreviewCardFields.length - 1) {
                mPreviewIdx = -1;
              }
            } else if (Tools.sDownPosX - Tools.sCurrPosX < -100) {
              if (--mPreviewIdx < -1) {
                mPreviewIdx = mPreviewCardFields.length - 1;
              }
            }
            if (mPreviewIdx != -1) {
              Alerts.shortToast ( mContext, 
                  Alerts.translateWOFlag(mContext, R.string.toast_preview_for_card_i_of_n, mPreviewIdx + 1, mPreviewCardFields.length), 48);
            }
            loadPreviews ();
            mSwipeView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
          } else {
            Alerts.shortToast(mContext, R.string.toast_no_cards_directly_in_this_stack_to_show);
          }
        }
      }
      break;

    default:
      break;
    }
    return false;
  }

  
  
  /**
  * Called with the result of the other activity
  * @param requestCode
  * @param resultCode
  * @param data
  */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
   switch (requestCode) {
   case 1:
      if (resultCode == RESULT_OK) {
        initAdapter();
        Alerts.shortToast(mContext, R.string.toast_thank_you_for_recommending_memorion, 48);
      }
      break;
     
    case 2:
      if (resultCode == RESULT_OK) {
        mHandler.postDelayed(new Runnable() { @Override public void run() {
          onDismiss(null);
        }}, (int)(30 + Math.random() * 50) * 20);
      }
      break;
    case 207:               // gleich ob ok oder abgebrochen wird
      super.onActivityResult(requestCode, resultCode, data);
      break;
   }
  }

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == null) Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;

		CharSequence text;
		CardNode node;
		java.lang.String s;

		s = "";
		int i;
		switch (mComCode) {
			case 58:
				if (Alerts.isPositive()) {
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
				break;

			//Copy the configuration of another stack
			case 61:
				if (Alerts.isPositive()) {
					node = mParentNode.getNode(Alerts.sTextResult);
					if (mNodes[0] == null) mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, node.getName(), true, false);
					if (node != null) {
						java.lang.String author = mNodes[0].getAuthor();
						java.lang.String authorEmail = mNodes[0].getAuthorEmail();
						java.lang.String source = mNodes[0].getSource();
						mNodes[0].copyConfigFrom(node);
						mNodes[0].setAuthor(author);
						mNodes[0].setAuthorEmail(authorEmail);
						mNodes[0].setSource(source);
					}
					int wizMod = node.getWizMod();
					if (mWizMod == -1 || mParentNode.getNode(mNodes[0].getName()) != null) {
						mNodes[0].setName(mParentNode.getUniqueNodeName(node.getName()));
					}
					mWizMod = wizMod;

					int direction = _StackConfigPage.getDirection(mWizMod, node.getMappingName());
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

					mFieldNames = node.getFieldNames().clone();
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
							java.lang.String[] fieldNumbers = "2\n4\n6\n7\n8".split("\n", -1);
							i = Tools.findInStrings(fieldNumbers, java.lang.String.valueOf(mNodes[0].getFieldsToShow()));
							Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.select_n_fields, fieldNumbers, i);
						} else {
							//Set field name
							mComStage = 2;
							mFieldIdx = Alerts.sIntResult - 1;
							s = Alerts.sTextResult;
							Alerts.editInputDialog(this, mOnDismissListener, getString(R.string.field_names_button), getString(R.string.enter_field_name, Alerts.sIntResult),
									s, R.string.ok_button, -1, R.string.cancel_button,
									InputType.TYPE_CLASS_TEXT, null, true, 0, R.string.hint_fieldname);
						}
					} else if (mComStage == 1) {
						for (i = 0; i < 3; i++) {
							nFields = java.lang.Integer.parseInt(Alerts.sTextResult);
							if (mNodes[i] != null) mNodes[i].setFieldsToShow(nFields);
							loadPreviews();
						}
					} else if (mComStage == 2) {
						for (i = 0; i < 3; i++) {
							if (mFieldNames == null) {
								mFieldNames = mNodes[0].getFieldNames().clone();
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
					FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
					FileIo.preImportCardsFromDicTable(mContext, null);
				}

				if (mComStage != 2) {
					java.lang.String language = mForeign;
					nVerbs = 0;
					mLineIdx = 0;
					mExtraVerbsActive = true;
					java.lang.String conjugatorLang[] = getResources().getStringArray(R.array.verbix_wizard_languages);
					mComStage = 2;

					if (mLangIdx >= conjugatorLang.length) {
						mComStage = 3;
						onDismiss(null);
						break;
					}
					if (mLangIdx >= 0) language = conjugatorLang[mLangIdx];
					FileIo.findIdx(FileIo.sDictHeader, "undef", language, "undef", getResources().getStringArray(R.array.language_wizard_languages));
					mExtraVerbs = FileIo.sExtraVerbMap.get(language);
				}

				if (mExtraVerbsActive && mExtraVerbs != null && mExtraVerbs.length > 0) {
					int conjugated = FileIo.conjugateVerbix(mActivity, 2, 0, mExtraVerbs[0]);
					mExtraVerbs = Tools.remove(mExtraVerbs, 0);
					if (conjugated == 0) onDismiss(null);
					break;
				}

				mLineIdx = FileIo.conjugateVerbix(mActivity, 2, mLineIdx, "");
				nVerbs++;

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
						checkIntFlats.add(0, 0);//"Generate active cards"
						checkIntFlats.add(0, 0);//"Generate passive cards"
						checkIntFlats.add(0, 0);//"Just one card per tense"
						checkIntFlats.add(0, 0);//"Just model forms"
						checkIntFlats.add(0, 0);//"Just irregular forms"
						checkIntFlats.add(0, 0);//"Just suffix forms"

						ArrayList<java.lang.Integer> checkIntFlatIcons = new ArrayList<java.lang.Integer>();
						for (i = 0; i < checkIntFlats.size(); i++) {
							checkIntFlatIcons.add((checkIntFlats.get(i) < 1 && i != 2 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line));
						}

						//grey out options the language doesn't support
						if (Tools.findInStrings(getResources().getStringArray(R.array.verbix_has_model_verbs), mForeign) < 0) {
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
						s = s + (Alerts.sCheckedResults[i] ? "x" : " ");
					}
					Settings.setString(mContext, mForeign + LW_TENSE_LABEL, s);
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
						mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
					}
				} else if (Alerts.isNeutral()) {
					mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(true);
				} else {
					mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				}
				if (mModeAddTopic) {
					mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].isChecked() ? 1 : 0);
				}
				break;

			//Wizard mode
			case 1599:
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					if (!mBasicConfig) {
						switch (Alerts.sIntResult) {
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
						if (mParentNode.getLanguage1().length() > 0) {
							mNative = mParentNode.getLanguage1();
							mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
							mLanguage1Button.setText(Tools.roundToShortLanguage(mContext, mNative, 1, 0));
						}
						if (mParentNode.getLanguage2().length() > 0) {
							mForeign = mParentNode.getLanguage2();
							mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
							mLanguage2Button.setText(Tools.roundToShortLanguage(mContext, mForeign, 1, 1));
						}
						if (mParentNode.getLanguage3().length() > 0) {
							mThirdLang = mParentNode.getLanguage3();
							mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
							mLanguage3Button.setText(Tools.roundToShortLanguage(mContext, mThirdLang, 1, 2));
						}
						if (mAdvancedAddStack) {
							mDirectionIsSet = false;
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
						mComStage += 2;
						if (!mIsStartingUpAfterInstall && (!mModeAddLanguage || isLanguageSet(mNative)) && mWizMod == -2) {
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
						v = mSupportedNativeWizardLanguages.clone();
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
					int i0 = (mLanguagesGroup.getVisibility() != View.INVISIBLE || !Settings.sColorDlgs
							? (mWizMod != 3 && mWizMod != 4
							? R.string.language_field_1_label
							: R.string.native_label)
							: 0);
					Alerts.selectSingleItemDialog(mContext, mOnDismissListener, i0, Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mNative));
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
						Alerts.selectSingleItemDialog(this, mOnDismissListener, R.string.language_field_3_label, Tools.addIconsRound(mContext, v, 1), Tools.findInStrings(v, mThirdLang));
						break;
					} else if (Alerts.sTextResult.equals("<None>")) {
						mThirdLang = "";
					} else if (Tools.moveRoundToEnd(Alerts.sTextResult).equals(mForeign)
							&& mWizMod == -2) {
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
						mDirection = Alerts.sIntResult;
						setDirectionButton(getDirectionCharSeq());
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
							SpannableStringBuilder builder = new SpannableStringBuilder(Alerts.prepareHelpTextWithLink(mContext, R.string.conjugator_active_cards_bug));
							Alerts.threeButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, builder, Alerts.sConfigText, (Alerts.sLinkStart != null),
									R.drawable.ic_action_speak, getString(R.string.continue_button), getString(R.string.delete_active_button), getString(R.string.cancel_button),
									new java.lang.String[]{getString(R.string.dont_show_this_tip_again)}, new boolean[]{false});
							break;
						}
						//no active cards
						Settings.setInitialContextHelpFlag(126);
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

	private void executeCommandInBackground()
	{
		// progress text by command code; other codes keep the previous text
		switch (mComCode)
		{
			case 179:	mProgressTextId = R.string.progress_create_topic; 		break;
			case 394:	mProgressTextId = Alerts.isPositive() ? R.string.progress_suspend : R.string.progress_delete;	break;
			case 1607:	mProgressTextId = R.string.progress_create_verbs; 		break;
			case 396:	mProgressTextId = R.string.progress_convert_mp3s; 		break;
			case 397:	mProgressTextId = R.string.progress_download_mp3s;		break;
		}

		boolean isCancelable = mComCode == 179 || mComCode == 396 || mComCode == 397;
		mTask = new LanguageWizardTask(this, mComCode, mProgressTextId, isCancelable, true, mComCode == 397 ? this : null);
		Settings.sAsyncRunning = true;
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}

	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (mComCode == 397)
		{
			if (mTask != null)
				mTask.cancel(true);

			Alerts.shortToast(mContext, R.string.toast_cancelled);
			Settings.sAsyncRunning = false;
			mHandler.post(()->
			{
				mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				
			});
		}
	}

	public void highLightView(java.lang.String paPropView)
	{
		if (paPropView != null)
		{
			if (paPropView.equals("language_group"))
			{
				paPropView = mNodes[0] != null && !mNodes[0].isLanguageStack() ? "languages_group" : "native_group";
			}

			int lId = getResources().getIdentifier(paPropView, "id", getPackageName());

			if (lId != 0)
			{
				mHandler.postDelayed(()->
				{
					View lLayout = findViewById(lId);

					if (lLayout != null  && lLayout instanceof LinearLayout)
					{
						int lC = 0;
						View lTarget = null;

						while (lC < ((LinearLayout) lLayout).getChildCount() && lTarget == null)
						{
							if (((LinearLayout) lLayout).getChildAt(lC) instanceof TextView)
								lTarget = ((LinearLayout) lLayout).getChildAt(lC);
							lC++;
						}

						if (lTarget != null && (lTarget instanceof TextView))
						{
							final View target = lTarget;

							mHandler.postDelayed(new Runnable() { @Override public void run()
							{
								((TextView) target).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);
							}}, 600);
						}

						if (((LinearLayout) lLayout).getVisibility() != View.VISIBLE)
						{
							((LinearLayout) lLayout).setVisibility(View.VISIBLE);
							Alerts.oneButton(mContext, R.string.warn_property_is_only_shown_for_demo_dont_use);
						}
					}
				}, 100);
			}
		}
	}


	private boolean areBothLanguagesSet()
	{
		return isLanguageSet(mNative) && isLanguageSet(mForeign);
	}

	private boolean isLanguageSet(java.lang.String plLang)
	{
		return plLang.length() > 0 && !plLang.equals(SELECT);
	}


	private void setStacks() 
	{
		if (mWizMod == -2 && FileIo.sWizardSource == 2)
			setStacksVerbixWiz();
		else
			if (mWizMod == 6)
				setStacksVerb();
			else
				if (mWizMod == 0 || mWizMod == 1 || mWizMod == 5)
					setStacksSimple();
				else
					if (mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4)
						setStacksLanguage();

		loadPreviews();
	}

	private void setNamesFromEdits(boolean paTrim)
	{
		int lC;

		for (lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setName(mNameEdits[lC].getText().toString());

		if (!mBasicConfig)
			if (mWizMod != -2  &&  mAllowSetStacks)
			{
				if (mWizMod == 6)
					setStacksVerb();
				else
					if (mWizMod == 0 || mWizMod == 1 || mWizMod == 5)
						setStacksSimple();
					else
						if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4)
						{
							mEdit2ndName = mNameEdits[1].hasFocus();
							setStacksLanguage();
						}
			}

		if (paTrim)
			for (lC = 0; lC < 3; lC++)
				if (mNodes[lC] != null)
					mNodes[lC].setName(mNameEdits[lC].getText().toString().trim());
	}

	private int getNumPreviewVisible()
	{
		int lDirection = mDirection;

		if ((mWizMod == -2 || mWizMod == 2 || mWizMod == 3) && lDirection == 3)
			lDirection++;

		if (lDirection == 0 ||
			lDirection == 1 ||
    		lDirection == 2 ||
    		lDirection == 3)
			return 1;
		else
			if (lDirection == 4)
				return 2;
			else
				if (lDirection == 5)
					return 3;
			return 1;
	}

	private void setNameGroupsVisibility()
	{
		int lDirection = mDirection;

		if ((mWizMod == -2 || mWizMod == 2 || mWizMod == 3) && lDirection == 3)
			lDirection++;

		if (mWizMod == 6 && lDirection > 2 )
			lDirection = 1;

		for (int lC = 0; lC < 3; lC++) mNameGroup[lC].setVisibility(View.VISIBLE);

		if (lDirection == 0 ||
			lDirection == 1 ||
			lDirection == 2 ||
			lDirection == 3)
		{
			mNameGroup[1].setVisibility(View.GONE);
			mField3Group.setVisibility(View.GONE);
			mNameGroup[2].setVisibility(View.GONE);
		}
		else
			if (lDirection == 4)
			{
				mField3Group.setVisibility(View.GONE);
				mNameGroup[2].setVisibility(View.GONE);
			}
			else
				if (lDirection == 5)
					;
				else
				{
					for (int lC = 0; lC < 3; lC++) mNameGroup[lC].setVisibility(View.GONE);
					mField3Group.setVisibility( View.GONE);
				}
	}

	private void setDescriptionFromEdit()
	{
		for (int lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setDescription(mDescriptionEdit.getText().toString());
	}

	private void setKeywordsFromEdit()
	{
		for (int lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setKeywords(mKeywordsEdit.getText().toString());
	}

	private void setStacksVerbixWiz()
	{
		mOkValid = Tools.contains(mVerbixWizardLanguages, mForeign) && Tools.contains(mLanguageWizardLanguages, mNative);
		enableOkButton(mWizMod);
	}

	private void setStacksVerb()
	{
		java.lang.String lStrDirections1st2nd3rd[],
		lStrWordTypes[], 
		lStrTags[],
		lStrSortOrders[],
		lName="",
		lSource="",
		lTmp3, lTmp2, lTmp1,
		lNative, lForeign, lThirdLang,
		lAutoAwakeValues[],
		lAuthor;
		long lFamilyId;
		lTmp1 = mField1Edit.getText().toString().trim();
		lTmp2 = mField2Edit.getText().toString().trim();
		lTmp3 = mField3Edit.getText().toString().trim();

		if (lTmp1.equals(""))
			lTmp1 = "1st";

		if (lTmp2.equals(""))
			lTmp2 = "2nd";

		if (lTmp3.equals(""))
			lTmp3 = "3rd";

		lNative = mNative;
		if (lNative.equals(SELECT)) lNative = "";
		lForeign = mForeign;
		if (lForeign.equals(SELECT)) lForeign = "";
		lThirdLang = mThirdLang;
		if (lThirdLang.equals(SELECT) || lThirdLang.equals(getString(R.string.none))) lThirdLang = "";

		if (mDirection >= 0)
		{
			lStrDirections1st2nd3rd = new java.lang.String[] {
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
				"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
				"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3"};
			lStrWordTypes = new java.lang.String[] {"Undefined", "Verb 1\u00BB7+2", "Verb 7+2\u00BB1", "Verb Table", "Verb 4\u00BB1,2", "Verb 1,2\u00BB4"};
			lStrTags = new java.lang.String[] {"ASC=Field1;NONE=Field2",  "ASC=Field1;NONE=Field2", "ASC=Field2;NONE=Field1", "ASC=Field1;NONE=Field2", "ASC=Field2;NONE=Field1", "ASC=Field2;NONE=Field1"};
			lStrSortOrders = new java.lang.String[]  {"Field1 COLLATE NOCASE ASC", "Field1 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC", "Field1 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC"};

			if (mBasicConfig)
				;
			else
				mNodes = new CardNode[3];

			lFamilyId = mDirection <= 3 ? 1 : Card.randomLongNumber();

			mStacksToGen = "";
			if (mBasicConfig)
				setNamesFromEdits(false);

			switch (mDirection)
			{
				case 0:
					lName = mNameEdits[0].getText().toString();
					mStacksToGen = lTmp1 + " \u00AB\u00BB " + lTmp2;
					break;
				case 1:				
					lName = "{"+Tools.getLangShort(lNative)+"}  (passive)";
					mStacksToGen = lTmp1 + " \u00BB " + lTmp2;
					break;
				case 2:				
					lName = "{"+Tools.getLangShort(lNative)+"}  (active)";
					mStacksToGen = lTmp1 + " \u00AB " + lTmp2;
					break;
				case 3:					
					lName = "Conjugation Cards (for Play)"; 
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
				case 4:		
					lName = "Tense Cards (passive)";			
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
				case 5:				
					lName = "Tense Cards (active)";			
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
			}

			mStacksToGen = mStacksToGen.replace("{","").replace("}","");
			lAutoAwakeValues = getResources().getStringArray(R.array.auto_awake_values);
			mAutoCommit = Math.max(0,Math.min(mAutoCommit, lAutoAwakeValues.length - 1));
			mAcValue = lAutoAwakeValues[mAutoCommit];

			lAuthor = 
				mWizMod == -2 ? "\u00A9 Verbix" :
				mBasicConfig ? "" :
				Settings.sAuthor.length() > 0 ? Settings.sAuthor :
				"me";

			if (!mBasicConfig)
				lSource = mWizMod == -2 ? "VX" : "SF";

			if (!mBasicConfig)
			{
				mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, lName, true, false);									
				if (!mNameEdits[0].getText().toString().equals(lName))
					mNameEdits[0].setText(lName);
			}

			mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(lStrWordTypes[mDirection],
					8, 
					lStrTags[mDirection] + "\t" + lStrSortOrders[mDirection],
					lStrDirections1st2nd3rd[mDirection]));

			mNodes[0].setAuto(java.lang.Integer.parseInt(mAcValue));

			java.lang.String lNewAwakeSuffix = mNodes[0].getFullName();
			mNodes[0].setImageSize(	getResources().getStringArray(R.array.image_rescale_values)[6]); 
			mNodes[0].setWizMod(mWizMod, true);

			if (mThemeColor != null)
				mNodes[0].setThemeColor(mThemeColor);


			mNodes[0].setDescription(mDescription);
			if (lAuthor.length() > 0)
				mNodes[0].setAuthor(lAuthor);
			if (lSource.length() > 0)
				mNodes[0].setSource(lSource);

			mNodes[0].setLanguage1(lNative);
			mNodes[0].setLanguage2(mWizMod != 5 ? lForeign : lNative);
			mNodes[0].setLanguage3(lThirdLang);
			mNodes[0].setFamilyStackId(lFamilyId);

			setDirectionButton(getDirectionCharSeq());

			getIntent().putExtra("awakeNodeName", lNewAwakeSuffix);

			mStacksView.setVisibility (View.GONE);
			_CardViewPage.fillConjugates();
			mOkValid = _CardViewPage.VERBIX_HASHMAP.get(mForeign) != null && _CardViewPage.VERBIX_HASHMAP.get(mNative) != null;
			mOkValid &= isLanguageSet(mNodes[0].getLanguage1()) && isLanguageSet(mNodes[0].getLanguage3()) && mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2());
		}
		else
		{
			mStacksView.setVisibility (View.VISIBLE);
			mStacksView.setText(R.string.hint_configure_wizard_above);
			mOkValid = false;
		}

		enableOkButton(mWizMod);
	}

    // Builds the stack configuration of every node the wizard generates from the current inputs.
    private void setStacksSimple() {
        java.lang.String f1 = mField1Edit.getText().toString().trim();
        if (f1.equals("")) f1 = "1st";
        java.lang.String f2 = mField2Edit.getText().toString().trim();
        if (f2.equals("")) f2 = "2nd";
        java.lang.String f3 = mField3Edit.getText().toString().trim();
        if (f3.equals("")) f3 = "3rd";
        java.lang.String l2 = mNative;
        if (l2.equals(SELECT)) l2 = "";
        java.lang.String l3 = mForeign;
        if (l3.equals(SELECT)) l3 = "";
        java.lang.String l4 = mThirdLang;
        if (l4.equals(SELECT) || l4.equals(getString(R.string.none))) l4 = "";
        if (mDirection >= 0) {
            java.lang.String[] mCreateCmd = new java.lang.String[] {
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Rev.Answer\tRev.Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "3rd Answer\tInfo1\t3rd Question\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
            };

            java.lang.String[] mCreate = new java.lang.String[] {
                    "Undefined",
                    "Basic 1\u00bb2",
                    "Basic 2\u00bb1",
                    "Basic 3\u00bb1",
                    "Basic 1\u00bb2",
                    "Basic 1\u00bb2",
            };
            java.lang.String[] mSort = new java.lang.String[] {
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                    "ASC=Field3;NONE=Field1\tField3 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
            };
            int mFields = 4;
            if (mWizMod == 1) {
                mCreateCmd = new java.lang.String[] {
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Rev.Answer\tRev.Question\tExtended\tInfo1" +
                        "\tInfo2\tInfo3\tInfo4\tInfo5",
                        "3rd Answer\tExtended\t3rd Question" +
                        "\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Extended 1,3\u00bb2",
                        "Extended 2,3\u00bb1",
                        "Extended 3,2\u00bb1",
                        "Extended 1,3\u00bb2",
                        "Extended 1,3\u00bb2",
                };
            }
            if (mWizMod == 5) {
                mCreateCmd = new java.lang.String[]{
                        "Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                        "Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Basic 1\u00bb2",
                };
            }
            if (mWizMod == 6) {
                mCreateCmd = new java.lang.String[] {
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
                        "Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
                        "Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Verb 1\u00bb7+2",
                        "Verb 7+2\u00bb1",
                        "Verb Table",
                        "Verb 4\u00bb1,2",
                        "Verb 1,2\u00bb4",
                };

                mSort = new java.lang.String[] {
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                };

                mFields = 8;
            }

            if (!mBasicConfig) mNodes = new CardNode[3];

            final long familyId = mDirection <= 3 ? 1 : Card.randomLongNumber();

            java.lang.String stackName2 = "";
            java.lang.String stackName3 = "";
            mStacksToGen = "";
            java.lang.String name1;

            if (mBasicConfig) {
                setNamesFromEdits(false);
                name1 = "";
            } else {
                // Wizard set names
                name1 = mNameEdits[0].getText().toString();
                stackName2 = mNameEdits[1].getText().toString();
                stackName3 = mNameEdits[2].getText().toString();

                java.lang.String plusRev = " (Rev)";
                if (stackName2.endsWith(plusRev)
                        && (mDirection == 4 || mDirection == 5)) {
                    final java.lang.String newName = name1 + plusRev;
                    if (!(newName).equals(stackName2)) {
                        stackName2 = newName;
                        mNameEdits[1].setText(Tools.addIconsCurly(mContext, stackName2, 1));
                    }
                }

                plusRev = " (3rd)";
                if (stackName3.endsWith(plusRev)
                        && (mDirection == 5)) {
                    final java.lang.String newName = name1 + plusRev;
                    if (!(newName).equals(stackName3)) {
                        stackName3 = newName;
                        mNameEdits[2].setText(Tools.addIconsCurly(mContext, stackName3, 1));
                    }
                }
            }

            switch (mDirection) {
                case 0:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00ab\u00bb " + f2;
                    break;
                case 1:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    break;
                case 2:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00ab " + f2;
                    break;
                case 3:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f3 + " \u00bb " + f1;
                    break;
                case 4:
                    name1 = mNameEdits[0].getText().toString();
                    stackName2 = mNameEdits[1].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    mStacksToGen += "\n" + f1 + " \u00ab " + f2;
                    break;
                case 5:
                    name1 = mNameEdits[0].getText().toString();
                    stackName2 = mNameEdits[1].getText().toString();
                    stackName3 = mNameEdits[2].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    mStacksToGen += "\n" + f1 + " \u00ab " + f2;
                    mStacksToGen += "\n" + f3 + " \u00ab " + f1;
                    break;
            }
            mStacksToGen = mStacksToGen.replace("{", "").replace("}", "");

            final java.lang.String[] values = getResources().getStringArray(R.array.auto_awake_values);
            mAutoCommit = Math.max(0, Math.min(mAutoCommit, values.length - 1));

            // Imported wizard content is credited to its source
            java.lang.String author;
            if (mWizMod == -2) {
                if (FileIo.sWizardSource == 1) author = "\u00a9 Wordsource Example";
                else if (FileIo.sWizardSource == 2) author = "\u00a9 Verbix";
                else author = "\u00a9 Example Works";
            } else if (mBasicConfig) author = "";
            else author = Settings.sAuthor.length() > 0 ? Settings.sAuthor : "me";
            java.lang.String source = "";
            if (!mBasicConfig) {
                if (mWizMod == -2) {
                    if (FileIo.sWizardSource == 1) source = "DL";
                    else if (FileIo.sWizardSource == 2) source = "VX";
                    else source = "LW";
                } else source = "SF";
            }

            mAcValue = values[mAutoCommit];
            if (!mBasicConfig) {
                mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, name1, true, false);
            }
            mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mCreate[mDirection], mFields,
                    mSort[mDirection], mCreateCmd[mDirection]));
            mNodes[0].setAuto(java.lang.Integer.parseInt(mAcValue));
            final java.lang.String awakeName = mNodes[0].getFullName();

            final java.lang.String[] resValues = getResources().getStringArray(
                    R.array.image_rescale_values);
            mNodes[0].setImageSize(resValues[6]);
            mNodes[0].setWizMod(mWizMod, true);
            if (mThemeColor != null) mNodes[0].setThemeColor(mThemeColor);
            mNodes[0].setDescription(mDescription);

            if (author.length() > 0) mNodes[0].setAuthor(author);
            if (source.length() > 0) mNodes[0].setSource(source);
            mNodes[0].setLanguage1(l2);
            mNodes[0].setLanguage2(mWizMod != 5 ? l3 : l2);
            mNodes[0].setLanguage3(l4);
            mNodes[0].setFamilyStackId(familyId);

            if (mDirection == 4
                    || mDirection == 5) {
                if (mDirection == 5) {
                    final int i = 2;
                    mNodes[i] = new CardNode(mDatabase, mTopNode, mParentNode, stackName3, true, false);
                    mNodes[i].setWizardConfig(_StackConfigPage.makeConfig(mCreate[3], mFields,
                            mSort[3], mCreateCmd[3]));
                    mNodes[i].setAuto(0);

                    mNodes[i].setImageSize(resValues[6]);
                    mNodes[i].setWizMod(mWizMod, true);
                    if (mThemeColor != null) mNodes[i].setThemeColor(mThemeColor);
                    mNodes[i].setDescription(mDescription);

                    if (author.length() > 0) mNodes[i].setAuthor(author);
                    if (source.length() > 0) mNodes[i].setSource(source);
                    mNodes[i].setLanguage1(l2);
                    mNodes[i].setLanguage2(l3);
                    mNodes[i].setLanguage3(l4);
                    mNodes[i].setFamilyStackId(familyId);
                }

                final int i = 1;
                mNodes[i] = new CardNode(mDatabase, mTopNode, mParentNode, stackName2, true, false);
                mNodes[i].setWizardConfig(_StackConfigPage.makeConfig(mCreate[2], mFields,
                        mSort[2], mCreateCmd[2]));
                mNodes[i].setAuto(0);

                mNodes[i].setImageSize(resValues[6]);
                mNodes[i].setWizMod(mWizMod, true);
                if (mThemeColor != null) mNodes[i].setThemeColor(mThemeColor);
                mNodes[i].setDescription(mDescription);

                if (author.length() > 0) mNodes[i].setAuthor(author);
                if (source.length() > 0) mNodes[i].setSource(source);
                mNodes[i].setLanguage1(l2);
                mNodes[i].setLanguage2(l3);
                mNodes[i].setLanguage3(l4);
                mNodes[0].setFieldNames(mCreateCmd[1].split("\t"));
                mNodes[i].setFamilyStackId(familyId);
            }

            setDirectionButton(getDirectionCharSeq());

            getIntent().putExtra("awakeNodeName", awakeName);
            mStacksView.setVisibility(View.GONE);
            mOkValid = true;
        } else {
            mStacksView.setVisibility(View.VISIBLE);
            mStacksView.setText(R.string.hint_configure_wizard_above);
            mOkValid = false;
        }
    }

    private CharSequence getDirectionCharSeq() {
        return mDirection >= 0 ? getDirectionItems(false)[mDirection] : SELECT;
    }
	
	private void setStacksLanguage() {
		mTopic = "";
		String mPrefixOrCode;
		// wizard mode -2: stacks are built from the selected topic node
		if (mWizMod == -2) {
			if (!mTextNode.getSelected())
				return;
			mTopic = TextNode.sNode.getText();
			mPrefixOrCode = TextNode.sNode.getCode();
		} else
			mPrefixOrCode = "";
		String srcLangShrt = Tools.getLangShort(mNative);
		String dstLangShrt = Tools.getLangShort(mForeign);
		String extraLangShrt = Tools.getLangShort(mThirdLang);
		
		if (mWizMod == -2)
			mDirection = TextNode.sNode.mActiveStat == TextNode.NS_SELECTED ? 1 : TextNode.sNode.mPassiveStat == TextNode.NS_SELECTED ? 2 : 3;

		if (!mUseTopics && mWizMod == -2) {
			srcLangShrt = "{" + srcLangShrt + "}";
			dstLangShrt = "{" + dstLangShrt + "}";
		}
		
		if (mWizMod == 2) {
			mNativeLabel.setText(R.string.simple_language1_field1);
			mForeignLabel.setText(R.string.simple_language2_field2);
		} else {
			mNativeLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_native_label : mWizMod == -2 ? R.string.native_label : R.string.native_label_field1);
			mForeignLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_foreign_label : mWizMod == -2 ? R.string.foreign_label : R.string.foreign_label_field2);
			mThirdLangLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_third_label : mWizMod == -2 ? R.string.third_label : R.string.third_label_field3);
		}
		String srcLangLong = Tools.getLangLong(mNative);
		String dstLangLong = Tools.getLangLong(mForeign);
		String thrdLangLong = Tools.get3rdFieldName(mContext, mWizMod, mEnableThirdLanguage, mForeign, mThirdLang);
		boolean enable3rd = (mEnableThirdLanguage || mWizMod == 4 || mWizMod == 6) && Settings.isExpertMode;
		
		boolean largeChars = Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mForeign) >= 0;
		boolean largerChars = Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mForeign) >= 0;
		String mFieldStyle = largeChars ? "gG" : largerChars ? "G" : "";
		boolean mFHasRtl = Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mForeign) >= 0;
		if (mFHasRtl)
			mFieldStyle += "r";
		boolean largeChars3rd = Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mThirdLang) >= 0;
		boolean largerChars3rd = Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mThirdLang) >= 0;
		String mFieldStyle3 = largeChars3rd ? "gG" : largerChars3rd ? "G" : "";
		boolean mFHasRtl3 = Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mThirdLang) >= 0;
		if (mFHasRtl3)
			mFieldStyle3 += "r";
		
		String mPrefixLang = "{" + Tools.getLangShort(mForeign) + "} " + dstLangLong;
		mLanguageExists = mModeAddLanguage && mTopNode.getNode(mPrefixLang) != null;

		enable3rdLangGroup(enable3rd, dstLangLong);
		
		if (isLanguageSet(mNative) && isLanguageSet(mForeign) && mDirection >= 0 && !mLanguageExists) {
			int[] mHintField = { 8, 8, 8, 8 };
			String[] mConfig;
			String[] mQryCmd;
			String[] mFields;
			int mFieldCount;
			if (mWizMod != 3 && (mWizMod != -2 || mEnableThirdLanguage)) {
				if (mWizMod != 4 && !mEnableThirdLanguage) {
					String mFieldNames = "Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6";
					mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
					mConfig = new String[] { "Undefined", "Basic 1»2", "Basic 2»1", "Basic 1»2" };
					mQryCmd = new String[] { "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC" };
					mFieldCount = 4;
				} else {
					String mFieldNames = "Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound";
					mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
					mConfig = new String[] { "Undefined", "Language 1»2,3", "Language 2»1,3", "Language 3»1,2" };
					mHintField = new int[] { 8, 2, 2, 1 };
					mQryCmd = new String[] { "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field3;NONE=Field1\tField3 COLLATE NOCASE ASC" };
					mFieldCount = 7;
				}
			} else {
				String mFieldNames = "Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound";
				mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
				mConfig = new String[] { "Undefined", "Language 1»3+2", "Language 3+2»1", "Language 1»3+2" };
				mQryCmd = new String[] { "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
						"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
						"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
						"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC" };
				mFieldCount = 7;
			}
			
			String mDirectionTitle = "";
			String mRevName = "";
			mStacksToGen = "";
			if (!mUseTopics && mWizMod == -2) {
				String mCategory = mWizMod == -2 ? " (" + mTopic + ")" : "";
				
				if (mDirection == 0 || mDirection == 1) {
					mDirectionTitle = srcLangShrt + " » " + dstLangShrt + mCategory;
					mRevName = "";
					mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
				} else if (mDirection == 2) {
					mDirectionTitle = dstLangShrt + " » " + srcLangShrt + mCategory;
					mRevName = "";
					mStacksToGen =  srcLangShrt + " « " + dstLangShrt + mCategory; 
				} else if (mDirection == 3) {
					if (!mEnableThirdLanguage && mWizMod != 4) {
						mDirectionTitle = srcLangShrt + " » " + dstLangShrt + mCategory;
						mRevName = dstLangShrt + " » " + srcLangShrt +  mCategory;
						mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
						mStacksToGen = mStacksToGen + "\n" + srcLangShrt + " « " + dstLangShrt + mCategory;
					} else {
						mDirectionTitle = extraLangShrt + " » " + srcLangShrt + mCategory;
						mRevName = "";
						mStacksToGen = extraLangShrt + " « " + dstLangShrt + mCategory;
					}
				}
				
				mStacksToGen = mStacksToGen.replace("{", "");
				mStacksToGen = mStacksToGen.replace("}", "");
			} else {
				String mCategory = mWizMod == -2 ? " " + mTopic : "";
				String mPrefill = mWizMod == -2 ? (mPrefixOrCode + ">") : "";
				
				if (mDirection == 0) {
					mDirectionTitle = "{" + dstLangShrt + "} " + dstLangLong;
					mRevName = "";
					mStacksToGen = dstLangShrt + " " + dstLangLong;
				} else if (mDirection == 1) {
					mDirectionTitle = "{" + mPrefill + srcLangShrt + ">" + dstLangShrt + "}" + mCategory;
					mRevName = "";
					mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
				} else if (mDirection == 2) {
					mDirectionTitle = "{" + mPrefill + dstLangShrt + ">" + srcLangShrt + "}" + mCategory;
					mRevName = "";
					mStacksToGen =  dstLangShrt + " « " + srcLangShrt + mCategory;
				} else if (mDirection == 3) {
					if (!mEnableThirdLanguage && mWizMod != 4) {
						mDirectionTitle = "{" + mPrefill + srcLangShrt + ">" + dstLangShrt + "}" + mCategory;
						mRevName = "{" + mPrefill + dstLangShrt + ">" + srcLangShrt +  "}" + mCategory;
						mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
						mStacksToGen = mStacksToGen + "\n" + srcLangShrt + " « " + dstLangShrt + mCategory;
					} else {
						mDirectionTitle = "{" + mPrefill + extraLangShrt + ">" + srcLangShrt + "}" + mCategory;
						mRevName = "";
						mStacksToGen = extraLangShrt + " « " + srcLangShrt + mCategory;
					}
				}
			}
			
			if (mBasicConfig) {
				mDirectionTitle = mNameEdits[0].getText().toString();
				mRevName = mNameEdits[1].getText().toString();
			} else {
				if (mDirectionTitle.length() > 2) {
					int pos = mDirectionTitle.indexOf("}");
					if (pos > 0) {
						String mCheckString = "\\{" + ".?" + "\\d" + ".?" + mDirectionTitle.substring(1, pos) + "\\}.*";
						if (mNameEdits[0].getText().toString().matches(mCheckString))
							mDirectionTitle = mNameEdits[0].getText().toString();
					}						
				}
			}
			if (mRevName.length() > 2) {
				int pos = mRevName.indexOf("}");
				if (pos > 0) {
					String mCheckString = "\\{" + ".?" + "\\d?" + ".?" + mRevName.substring(1, pos) + "\\}.*";
					if (mNameEdits[1].getText().toString().matches(mCheckString))
						mRevName = mNameEdits[1].getText().toString();
				}						
			}
			
			long mFamilyId = mWizMod == -2 ? (srcLangShrt + dstLangShrt + mTopic).hashCode() : mDirection <= 2 ? 1 : Card.randomLongNumber();
			if (!mBasicConfig)
				mNodes = new CardNode[3];
			
			int mMod = mWizMod == -2 ? enable3rd ? 4 : 3 : mWizMod;
			String[] mArray = getResources().getStringArray(R.array.auto_awake_values);
			mAutoCommit = Math.max(0, Math.min(mAutoCommit, mArray.length - 1));
			mAcValue = mArray[mAutoCommit];
			String mAuthor = mWizMod == -2 ? (FileIo.sWizardSource == 1 ? "© Decaleon" : FileIo.sWizardSource == 2 ? "© Verbix" : "© ExampleSoft") : mBasicConfig ? "": Settings.sAuthor.length() > 0 ? Settings.sAuthor : "me";
			String mSource = mBasicConfig ? "" : mWizMod == -2 ? (FileIo.sWizardSource == 1 ? "DL" : FileIo.sWizardSource == 2 ? "VX" : "LW") : "SF";
			StringBuilder sb = new StringBuilder(mDirectionTitle);
			if (mDirection == 3 && mParentNode != null && mParentNode.getNode(mDirectionTitle) != null) {
				sb.append("   (Exists)");
			}
			mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, mDirectionTitle, true, false);
			mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mConfig[mDirection], mFieldCount, mQryCmd[mDirection], mFields[mDirection]));
			mNodes[0].setHintField(mHintField[mDirection]);
			mNodes[0].setLanguage1(mNative);
			mNodes[0].setLanguage2(mForeign);
			mNodes[0].setLanguage3(mThirdLang.equals(getString(R.string.none)) ? "" : mThirdLang);
			mNodes[0].setFieldName(0, srcLangLong);
			mNodes[0].setFieldName(1, dstLangLong);
			mNodes[0].setFieldName(2, thrdLangLong);
			mNodes[0].setAuto(Integer.parseInt(mAcValue));
			String mFullName = mNodes[0].getFullName();
			String[] mRescale = getResources().getStringArray(R.array.image_rescale_values);
			mNodes[0].setImageSize(mRescale[6]);
			if (largeChars || largerChars || largeChars3rd || largerChars3rd) {
				mNodes[0].setFieldStyles(Constants.EMPTY_FIELDS.clone());
				if (largeChars || largerChars) {
					mNodes[0].setFieldStyle(1, mFieldStyle);
				}
				if (largeChars3rd || largerChars3rd) {
					mNodes[0].setFieldStyle(2, mFieldStyle3);
				}
			}
			mNodes[0].setWizMod(mMod, true);
			if (mThemeColor != null)
				mNodes[0].setThemeColor(mThemeColor);
			mNodes[0].setDescription(mDescription);
			if (mAuthor.length() > 0)
				mNodes[0].setAuthor(mAuthor);
			if (mSource.length() > 0)
				mNodes[0].setSource(mSource);
			mNodes[0].setFamilyStackId(mFamilyId);
			if (!mEnableThirdLanguage && mWizMod != 4) {
				if (mDirection != 3) {
					setDirectionButton(getDirectionCharSeq());
					mRevName = this.getString(R.string.unknown_rev_name);
				} else {
					mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mConfig[1], mFieldCount, "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC", mFields[mDirection]));
					mNodes[0].setHintField(mHintField[1]);
					mNodes[0].setFieldName(0, srcLangLong);
					mNodes[0].setFieldName(1, dstLangLong);
					mNodes[0].setFieldName(2, thrdLangLong);
					sb.insert(0, "- ");
					sb.append("\n- ");
					sb.append(mRevName);
					if (mDirection == 3 && mParentNode != null && mParentNode.getNode(mRevName) != null) {
						sb.append("   (Exists)");
					}
					mNodes[1] = new CardNode(mDatabase, mTopNode, mParentNode, mRevName, true, false);
					mNodes[1].setWizardConfig(_StackConfigPage.makeConfig(mConfig[2], mFieldCount, "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC", mFields[mDirection]));
					mNodes[0].setHintField(mHintField[2]);
					mNodes[1].getFullName();
					mNodes[0].setAuto(0);
					mNodes[1].setAuto(Integer.parseInt(mAcValue));
					mNodes[1].setLanguage1(mNative);
					mNodes[1].setLanguage2(mForeign);
					mNodes[1].setLanguage3(mThirdLang.equals(getString(R.string.none)) ? "" : mThirdLang);
					mNodes[1].setFieldName(0, srcLangLong);
					mNodes[1].setFieldName(1, dstLangLong);
					mNodes[1].setFieldName(2, thrdLangLong);	
					mNodes[1].setAuto(Integer.parseInt(mAcValue));
					mFullName = mNodes[0].getFullName();
					mNodes[1].setImageSize(getResources().getStringArray(R.array.image_rescale_values)[6]);
					if (largeChars || largerChars || largeChars3rd || largerChars3rd) {
						mNodes[1].setFieldStyles(Constants.EMPTY_FIELDS.clone());
						if (largeChars || largerChars) {
							mNodes[1].setFieldStyle(1, mFieldStyle);
						}
						if (largeChars3rd || largerChars3rd) {
							mNodes[1].setFieldStyle(2, mFieldStyle3);
						}
					}
					mNodes[1].setWizMod(mMod, true);
					if (mThemeColor != null)
						mNodes[1].setThemeColor(mThemeColor);
					mNodes[1].setDescription(mDescription);
					if (mAuthor.length() > 0)
						mNodes[1].setAuthor(mAuthor);
					if (mSource.length() > 0)
						mNodes[1].setSource(mSource);
					setDirectionButton(getDirectionCharSeq());
					mNodes[1].setFamilyStackId(mFamilyId);
				}
			} else {
				setDirectionButton(getDirectionCharSeq());
				mRevName = this.getString(R.string.unknown_rev_name);
			}
			Intent intent = getIntent();
			intent.putExtra("awakeNodeName", mFullName);
			intent.putExtra("useImages", true);
			intent.putExtra("chapters", mTopic.equals("00;All in one Stack") ? Tools.concatStrings(mTextNode.getAllSubNodes(), "\t") : mTopic);

			if (!mBasicConfig) {
				String mDirectionTitleFromEdit = mNameEdits[0].getText().toString();
				String mRevNameFromEdit = mNameEdits[1].getText().toString();
				if (mDirectionTitleFromEdit.startsWith(this.getString(R.string.unknown_name)) || mWizMod == -2) {
					setNameEditsNonRecursive(mNameEdits[0], Tools.addIconsCurly(mContext, mDirectionTitle, mBasicConfig ? 0 : 1));
				} else {
					if (mDirection == 3 && (mDirectionTitleFromEdit.startsWith(mDirectionTitle) && !mEdit2ndName)) {
						String mNewRevName = mRevName.substring(0, mRevName.indexOf('}') + 1) + mDirectionTitleFromEdit.substring(mDirectionTitle.length());
						mEdit2ndName = false;
						if (!mRevNameFromEdit.equals(mNewRevName)) {
							setNameEditsNonRecursive(mNameEdits[1], Tools.addIconsCurly(mContext, mNewRevName, 1));
							mRevNameFromEdit = mNewRevName;
						}
					}
					mDirectionTitle = mDirectionTitleFromEdit; 
					mNodes[0].setName(mDirectionTitle);
				}
				if (mDirection > 2) {
					if (mRevNameFromEdit.startsWith(this.getString(R.string.unknown_name)) || mWizMod == -2) {
						setNameEditsNonRecursive(mNameEdits[1], Tools.addIconsCurly(mContext, mRevName, 1));
					} else {
						if (mNodes[1] != null)
							mNodes[1].setName(mRevNameFromEdit);
					}
				}
			}
			if (mParentNode != null && mParentNode.getNode(mDirectionTitle) != null && !mBasicConfig) {
				mOkValid = false;
				mStacksView.setText("Stack exists. Please pick other category and/or direction.");
				mStacksView.setTextColor(0xFFFF0000);
			} else {	
				Tools.logProg("sb: " + sb.toString());
				mStacksView.setText(Tools.addIconsCurly(mContext, sb.toString(), 0));
				mStacksView.setTextColor(0xFFFFFFFF);
				mOkValid = true;
			}
		} else {
			mStacksView.setText(R.string.hint_configure_wizard_above);
			mOkValid = false;
		}
		
		enableOkButton(mWizMod);
	}

	private void enable3rdLangGroup(boolean enable, java.lang.String nativeV2) {
		if (enable) {
			// Pick a script
			if (nativeV2.startsWith("Arabic")) {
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
			mThirdLangGroup.setVisibility(mModeAddTopic ? View.GONE : View.VISIBLE);
		} else {
			mThirdLangGroup.setVisibility(View.GONE);
			if (!mModeAddTopic && (mNodes[0] == null || mNodes[0].isLanguageStack())) {
				mScripts = null;
				mThirdLang = getString(R.string.none);
				mThirdLangButton.setText(mThirdLang);
			}
		}
	}

	private void accentButton(Button button) {
		if (button.getText().toString().equals(SELECT)) {
			button.setBackgroundResource(mAccentToggle ? R.drawable.dropdown_bright : R.drawable.btn_dropdown);
		} else {
			button.setBackgroundResource(R.drawable.btn_dropdown);
		}
	}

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
				mDirection = -1;
				mDirectionButton.setText(getDirectionCharSeq());
			}
		}

		setNameGroupsVisibility();

		boolean is3rdScriptAvailable = (wizMod == -2 || wizMod == 2 || wizMod == 3 || mWizMod == 4);

		boolean isLanguageGroupHidden = Settings.notExpertMode && mWizMod == -2;

		boolean showLanguagesGroup = false;
		boolean setLangs = false;

		if (is3rdScriptAvailable) {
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
		if (mDirection < 0 || wizMod == -1 || (wizMod == -2 || wizMod == 2 || wizMod == 3 || mWizMod == 4) && !(isLanguageSet(mNative) && isLanguageSet(mForeign))) {
			mOkButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
			mContinueButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
			mDirectionButton.setVisibility(mDirection < 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			mOkButton.setBackgroundResource(Tools.sButtonColorId);
			mContinueButton.setBackgroundResource(Tools.sButtonColorId);
			mDirectionButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void enableCopyFromButton() {
		mCopyFromButton.setEnabled((mDirection >= 0 && mNameGroup[1].getVisibility() == View.GONE));
	}
	
	private void loadPreviews() {
		final int[] id = { R.id.preview_1_stub, R.id.preview_2_stub, R.id.preview_3_stub, };
		Card card = new Card("");
		int numPreviewVisible = getNumPreviewVisible();
		
		for (int i = 0; i < numPreviewVisible; i++) {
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
		mSwipeView.setVisibility(mNamesGroup != null && !mAdvancedAddStack ? mNamesGroup.getVisibility() : View.GONE);
	}

	private Spanned[] getDirectionItems(boolean useNewLine) {
		Spanned[] items;
		if (mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
			int numItems = (mBasicConfig && (mWizMod != 4)) ? 3 : 4;
			items = new Spanned[numItems];
			CharSequence[] normalItems = new CharSequence[numItems];
			mDirection = Math.min(mDirection, numItems-1);
			java.lang.String shortNative = Tools.getLangShort(mNative);
			java.lang.String shortForeign = Tools.getLangShort(mForeign);
			java.lang.String shortThirdLang = Tools.getLangShort(mThirdLang);
			java.lang.String nativeV2 = shortNative.equals("") ? (mWizMod == 2 ? "<Language 1>" : "<Native>") : "{" + shortNative + "}";
			java.lang.String foreignV2 = shortForeign.equals("") ? (mWizMod == 2 ? "<Language 2>" : "<Foreign>") : "{" + shortForeign + "}"; 
			java.lang.String thirdLangV2 = shortThirdLang.equals("") ? (mWizMod == 2 ? "<Language 3>" : "<3rd Lang.>") : "{" + shortThirdLang + "}"; 
			items[0] = new SpannableString(getString(R.string.dir_none));
			items[1] = new SpannableString(Tools.addIconsCurly(mContext, nativeV2 + " >> " + foreignV2, 1));
			items[2] = new SpannableString(Tools.addIconsCurly(mContext, foreignV2 + " >> " + nativeV2, 1));
			if (mWizMod == 4) {
				items[3] = new SpannableString(Tools.addIconsCurly(mContext, thirdLangV2 + " >> " + nativeV2, 1));
			} else if (numItems == 4) {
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
        @Override
        protected java.lang.String doInBackground(android.content.Context... params) {
            long startTime = SystemClock.currentThreadTimeMillis();

            mResultTextDlg = "";
            mResultText = "";

            long timeOut;

            switch (mComCode) {
                case 397:
                    // Save to SD
                    java.lang.String zipFilePath = Settings.mSdPath + "/Temp/tempTTS" + ".zip";

                    // Download and install
                    _ItemListPage.createDirectoryStructure(mContext);
                    new File(Settings.mSdPath + "/Temp").mkdir();

                    if (new File(Settings.mSdPath + "/Temp").exists()) {
                        // OK
                    } else {
                        mResultTextDlg = "Temporary folder could not be created.";
                        return "Failed";
                    }

                    java.lang.String mLang = mVoiceMP3LanguageToDownload;
                    java.lang.String mDownloadFlagFilename = TTS_FLAG_FILE_NAMES[FileIo.sWizardSource];
                    if (FileIo.sWizardSource == 0
                            && mIsStartingUpAfterInstall) {
                        mDownloadFlagFilename = "StarterMode.flag";
                    }
                    java.lang.String mFolderInsert = TTS_FOLDER_INSERTS[FileIo.sWizardSource];
                    if (FileIo.sWizardSource == 0
                            && mIsStartingUpAfterInstall) {
                        mFolderInsert = "/StarterMode";
                    }

                    try {
                        changeProgressSubTitle("Downloading TTS files: " + mLang.substring(0, mLang.indexOf("(")));

                        if (! new File(Settings.mSdPath + "/TTS/" + mLang + "/" + mDownloadFlagFilename).exists()) {
                            if (FileIo.sWizardSource == 0) {
                                timeOut =  12000000;
                            } else {
                                timeOut = 103000000;
                            }
                            CardTopNode.sTransactionResult = "";
                            FileIo.downloadFileFromUrl("https://www.app-downloads.example/memorion3726/TTS/MP3s" + mFolderInsert +  "/"  + mLang + ".zip", zipFilePath, 2, false, false, (int)timeOut, this);

                            // Unzip
                            if (! isCancelled() && new File(zipFilePath).exists()) {
                                FileIo.unzipFiles(mContext, null, zipFilePath, Settings.mSdPath + "/TTS", true, 0, this);
                            } else {
                                mHandler.post(() -> mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false));
                            }
                            if (new File(zipFilePath).exists()) {
                                new File(zipFilePath).delete();
                            }
                        } else {
                            mResultTextDlg = "Files already exists: " + mLang + "/" + mDownloadFlagFilename;
                            break;
                        }
                    } catch(InterruptedIOException t) {
                        Tools.handleException(mContext, mHandler, t);
                        mResultTextDlg = "Download has been interrupted.\n\nPlease do it again." ;
                    } catch(FileNotFoundException t) {
                        Tools.handleException(mContext, mHandler, t);
                        mResultTextDlg = "File not found:\n" + mFolderInsert + "/"  + mLang + ".zip\n\nPlease contact developer.";
                    } catch(Throwable t) {
                        if (mLang.isEmpty()) {
                            mResultTextDlg = "Language undefined, cannot download.";
                        } else if (mLang.indexOf("(") < 0) {
                            mResultTextDlg = "Language definition is missing the language code in '()': " + mLang;
                        } else {
                            mResultTextDlg = "Something happened during the download:" + t.toString();
                        }
                        Tools.handleException(mContext, mHandler, t, "mVoiceMP3LanguageToDownload: " + mVoiceMP3LanguageToDownload, false);
                    }
                    if (! CardTopNode.sTransactionResult.isEmpty()) {
                        if (! mResultTextDlg.toString().isEmpty()) {
                            mResultTextDlg += "\n\n";
                        }
                        mResultTextDlg += CardTopNode.sTransactionResult;
                    }
                    break;

              case 396:
                  int lang = mComStage;

                  Tools.tic();
                  boolean mIncludeWords = Alerts.sCheckedResults[2];
                  FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();

                  boolean mTypeMP3 = Alerts.isPositive();
                  boolean mRecreate = Alerts.sCheckedResults[0];
                  boolean mAllLanguages = Alerts.sCheckedResults[1];

                  // Retrieve foreign languages to process
                  java.lang.String[] langs = {mForeign};
                  if (mAllLanguages) {
                      if (lang == 1) {
                          langs = getResources().getStringArray(R.array.decaleon_voice_mp3_languages);
                      } else {
                          langs = getResources().getStringArray(R.array.voice_mp3_languages);
                      }
                  }
                  if (langs[0].equals("Select")) {
                      langs = new java.lang.String[0]; // prevent crash when nothing selected
                  }

                  java.lang.String sourceCity;
                  int[] numLangFiles = new int[langs.length];
                  int[] lengthTexts = new int[langs.length];
                  int[] numCreatedFiles = new int[langs.length];
                  int[] numLangFileAll = new int[langs.length];
                  int[] fileSizes = new int[langs.length];
                  java.lang.String voiceId;
                  java.lang.String engine;
                  java.lang.String outputFilename = "";
                  java.lang.String targetCity = "";

                  int sumLengthTextsTotal = 0;
                  int sumLengthOutputFilesTotal = 0;
                  int fileSize;
                  int numRemoved = 0;
                  for (int k = 0; k < langs.length; k++) {
                      ArrayList<java.lang.String> series = new ArrayList<>();

                      // Text section
                      java.lang.String textSection = "0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20\n21\n22\n30\n40\n50\n60\n70\n80\n90\n100\n200\n300\n500\n700\n900\n1 000\n2 000\n1 000 000\n81\n202\n200 000\n200 000 000\n23\n28\n38\n39\n45\n47\n52\n56\n63\n65\n74\n77\n84\n89\n95\n96\n";

                      java.lang.String[] textArray = textSection.split("\n");
                      for (int i = 0; i < textArray.length; i++) {
                          series.add(textArray[i]);
                      }

                      Tools.tic();
                      java.lang.String[] folderInserts = TTS_FOLDER_INSERTS.clone();
                      java.lang.String[] flagFileNames = TTS_FLAG_FILE_NAMES.clone();
                      if (mIncludeWords) {
                          flagFileNames[0] = "StarterMode.flag";
                          folderInserts[0] = "/StarterMode";
                      }

                      setProgressRange(series.size());
                      changeProgressText("Converting texts into MP3");
                      changeProgressSubTitle(k + ": " + langs[k]);

                      // Initialize TTS Polly
                      boolean ttsOK = Tools.initPolly(mContext);

                      // Retrieve default voice parameters per language
                      int yAvailableTTS = Tools.findInStrings(getResources().getStringArray(R.array.voice_mp3_languages), langs[k]);
                      if (yAvailableTTS >= 0) {
                          voiceId = getResources().getStringArray(R.array.voice_mp3_default_voice_id)[yAvailableTTS];
                          engine = getResources().getStringArray(R.array.voice_mp3_engine)[yAvailableTTS];
                      } else {
                          continue;
                      }

                      int i = 0;
                      for (java.lang.String text : series) {
                          numLangFiles[k]++;
                          lengthTexts[k] += text.length();
                          sumLengthTextsTotal += text.length();
                          numLangFileAll[k]++;

                          java.lang.String folder = folderInserts[lang];
                          java.lang.String folderEnd = (engine.equals("neural") ? "_neural" : "");
                          java.lang.String subPath = "/" + voiceId + folderEnd;
                          java.lang.String baseDir = "/_Originals" + folder + subPath;

                          outputFilename = Tools.getTTSFilePath(langs[k], text, baseDir);
                          File outputFile = new File(outputFilename);
                          if (text.startsWith(" ")) {
                              if (outputFile.exists()) {
                                  outputFile.delete();
                                  numRemoved++;
                              }
                              numLangFiles[k]--;
                          } else if (! outputFile.exists() || mRecreate) {
                              numCreatedFiles[k]++;
                              File newOutputFile = new File(outputFilename);
                              newOutputFile.getParentFile().mkdirs();
                              if (ttsOK) {
                                  Tools.genSoundFile(mContext, text, langs[k], baseDir);
                              }
                          }
                          fileSize = (int) new File(outputFilename).length();
                          fileSizes[k] += fileSize;
                          sumLengthOutputFilesTotal += fileSize;
                          int fileProgress = i;
                          doPublishProgress(fileProgress);
                          i++;
                      }

                      // Fill language file
                      int yP4 = outputFilename.lastIndexOf("/");
                      int yP3 = outputFilename.substring(0, yP4).lastIndexOf("/");
                      FileIo.writeToFile(voiceId + (engine.equals("neural") ? "_neural" : "") + "\n1", outputFilename.substring(0, yP3), flagFileNames[mComStage]);

                      // Zip file goes two folder levels above the language folder
                      int x = yP3;
                      x = outputFilename.substring(0, x).lastIndexOf("/");
                      x = outputFilename.substring(0, x).lastIndexOf("/");

                      // Zip new directory
                      sourceCity = outputFilename.substring(0, yP3);
                      targetCity = outputFilename.substring(0, x) + "/" + langs[k] + ".zip";
                      setProgressRange(numLangFiles[k]);
                      if (ttsOK) {
                          try {
                              FileIo.zipDirectory(sourceCity, targetCity, this);
                          } catch (IOException e) {
                              Tools.handleException(mContext, mHandler, e);
                          }
                      }
                  } // k

                  mResultTextDlg = "Conversion Duration: " + Tools.toc() / 6000 / 10f + " min" +
                          "\nSource Total: " + sumLengthTextsTotal / 1024 + " kB" +
                          "\nOutput Total: " + Math.round(sumLengthOutputFilesTotal / 100000f) / 10f + " MB" +
                          "\nType: " + (mTypeMP3 ? "MP3" : "OGG");

                  for (int i = 0; i < langs.length; i++) {
                      mResultTextDlg += "\nLanguage: " + langs[i] +
                              "\n- #files: " + numLangFiles[i] +
                              "\n- #converted: " + numCreatedFiles[i] +
                              "\n- #chars: " + lengthTexts[i] +
                              "\n- Size: " + Math.round(fileSizes[i] / 100000f) / 10f + "MB" +
                              "\n- Rate: " + (lengthTexts[i] > 0 ? Math.round(fileSizes[i] / lengthTexts[i] / 10f) / 100f : -1) + "kB/char";
                  }
                  
                  if (langs.length == 0){
                      mResultTextDlg += "\nNo language selected";
                  }

                  // Message
                  mResultTextDlg += "\n\nFiles deleted: " + numRemoved;
                  break;

              case 394:
              case 1607:
                  // Tense options: each of the first seven characters is "on" unless it is blank
                  java.lang.String tenseSettings = Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE);
                  boolean withActive = tenseSettings.charAt(0) != ' ';
                  boolean withPassive = tenseSettings.charAt(1) != ' ';
                  boolean option2 = tenseSettings.charAt(2) != ' ';
                  boolean option3 = tenseSettings.charAt(3) != ' ';
                  boolean option4 = tenseSettings.charAt(4) != ' ';
                  boolean option5 = tenseSettings.charAt(5) != ' ';
                  boolean option6 = tenseSettings.charAt(6) != ' ';
                  java.lang.String tenseSelection = tenseSettings.substring(7);
                  ArrayList<Long> verbIds = Tools.sVerbMap.languageMap.get(Tools.getLangShortLower(mForeign));
                  StringBuilder cards = new StringBuilder();

                  if (mComCode == 1607) {
                      // Import verbs
                      StringBuilder levels = new StringBuilder("Conjugation Cards (for Play)");
                      try {
                          setProgressRange(verbIds.size());
                      } catch (Exception e) {
                          Tools.logProg("mForeign: " + mForeign);
                          if (Tools.sVerbMap.languageMap != null) {
                              Tools.logProg("languageMap.size: " + Tools.sVerbMap.languageMap.size());
                          }
                          Tools.handleException(mContext, mHandler, e);
                          mHandler.post(() -> Alerts.oneButton(mContext, R.string.something_went_wrong_tell_developer));
                          return "";
                      }
                      int nConjugationCards = 0;
                      int nVerbCards = 0;
                      int nVerbsGenerated = 0;
                      int nProcessed = 0;
                      for (Long verbId : verbIds) {
                          java.lang.String serializedVerb = Tools.sVerbMap.verbMap.get(verbId);
                          boolean verbGenerated;
                          if (serializedVerb != null) {
                              Verb verb = new Verb();
                              verb.deSerialize(serializedVerb.replace("\u00b6", "\n"), true, false);
                              if (!withPassive && !withActive) {
                                  verbGenerated = false;
                              } else {
                                  if (withPassive) {
                                      cards.append(verb.generateCards(mNative, tenseSelection, false, true, false, option3, option4, false, option2, true));
                                      nVerbCards += verb.nGeneratedCards;
                                      levels.append("\n");
                                      levels.append(verb.passiveNodeName);
                                      verbGenerated = verb.mVerbGenerated;
                                  } else {
                                      verbGenerated = false;
                                  }
                                  if (withActive) {
                                      if (withPassive) {
                                          cards.append("\n");
                                      }
                                      cards.append(verb.generateCards(mNative, tenseSelection, false, false, true, option3, option4, false, option2, true));
                                      nVerbCards += verb.nGeneratedCards;
                                      levels.append("\n");
                                      levels.append(verb.activeNodeName);
                                      verbGenerated |= verb.mVerbGenerated;
                                  }
                              }
                              cards.append("\n");
                              cards.append(verb.generateCards(mNative, tenseSelection, option6, false, false, option3, option4, option5, option2, true));
                              nConjugationCards += verb.nGeneratedCards;
                              cards.append("\n\n");
                          } else {
                              verbGenerated = false;
                          }
                          if (verbGenerated) {
                              nVerbsGenerated++;
                          }
                          nProcessed++;
                          doPublishProgress(nProcessed);
                      }

                      FileIo.sFormat = FileIo.DEFAULT_VERB_FORMAT.clone();
                      FileIo.sStackImportMode = 1;
                      FileIo.sMergeOptionsText = 1;
                      FileIo.sMergeOptionsTextCM = 0;
                      FileIo.sMergeOptionsProgress = 0;
                      FileIo.sMergeOptionsFamily = 0;
                      FileIo.sMergeOptionsConfig = 0;
                      CardNode mParent = mTopNode;

                      // Find or create new node (stack)
                      java.lang.String subnodeName = "{" + Tools.getLangShort(mForeign) + "} " + Tools.getLangLong(mForeign) + " Verbs";
                      CardNode mSubNode = mTopNode.searchNodeByNameAndStackType(subnodeName, 6);
                      if (mSubNode == null) {
                          mSubNode = mParent.getNode(subnodeName);
                          if (mSubNode == null) {
                              mSubNode = new CardNode(mParent.mDatabase, mParent.mTopNode, mParent, subnodeName, true, false);
                              mParent.mNodes.add(mSubNode);
                          }
                      }
                      mSubNode.setWizMod(6, true);
                      mSubNode.setMappingName("Undefined");
                      mSubNode.setLanguage1(mForeign);
                      mSubNode.setLanguage2(mForeign);
                      mSubNode.setLanguage3(mNative);

                      boolean mergeImportStorage = Settings.sMergeImport;
                      Settings.sMergeImport = true;
                      FileIo.importCardsFromString(mContext, cards.toString(), mSubNode.getFullName(), "unknown", this);
                      Settings.sMergeImport = mergeImportStorage;

                      // Loop through levels, assign properties and hide cards
                      for (java.lang.String level : levels.toString().split("\n")) {
                          CardNode node = mSubNode.getNode(level);
                          if (node != null) {
                              mTopNode.removeAllVerbLinks(mContext, node.genWhere(0, false, ""), null);

                              if (!level.equals("Conjugation Cards (for Play)") && !level.contains("Tense Cards")) {
                                  mTopNode.linkCardsEqualInOneField(mContext, node, "Field1", "v");
                              }
                              node.setDescription("Generated by <a href='https://www.verbix.com'>Verbix</a>");
                              node.setSource("VX");
                              node.setSelected(false);
                          }
                      }

                      if (nVerbCards > 0) {
                          mResultText = Alerts.translate(mContext, R.string.res_verbs_imported, nConjugationCards, nVerbCards, nVerbsGenerated);
                      } else {
                          mResultText = Alerts.translate(mContext, R.string.res_conjugation_cards_imported, nConjugationCards);
                      }
                  } else {
                      // Clean up verbs
                      int nVerbsCleanedUp = 0;
                      if (verbIds != null) for (Long verbId : verbIds) {
                          java.lang.String serializedVerb = Tools.sVerbMap.verbMap.get(verbId);
                          boolean verbGenerated;
                          if (serializedVerb != null) {
                              Verb verb = new Verb();
                              verb.deSerialize(serializedVerb.replace("\u00b6", "\n"), true, false);
                              if (withPassive || withActive) {
                                  if (withPassive) {
                                      cards.append(",");
                                      cards.append(verb.generateCleanUpIds(mNative, tenseSelection, false, true, false, false, option4, false, option2, true));
                                      verbGenerated = verb.mVerbGenerated;
                                  } else {
                                      verbGenerated = false;
                                  }
                                  if (withActive) {
                                      cards.append(",");
                                      cards.append(verb.generateCleanUpIds(mNative, tenseSelection, false, false, true, false, option4, false, option2, true));
                                      verbGenerated |= verb.mVerbGenerated;
                                  }
                              } else {
                                  verbGenerated = false;
                              }
                          } else {
                              verbGenerated = false;
                          }
                          if (verbGenerated) {
                              nVerbsCleanedUp++;
                          }
                      }
                      if (cards.length() > 0) {
                          java.lang.String idList = cards.substring(1);
                          int nAffected;
                          if (Alerts.isPositive()) {
                              nAffected = mTopNode.suspendWhere(mTopNode, "UniqueId IN (" + idList + ")", false, false, -1, null);
                          } else if (Alerts.isNeutral()) {
                              nAffected = mTopNode.deleteWhere("UniqueId IN (" + idList + ")", false, null, null);
                              mTopNode.invalidateNumbers(256, -2);
                          } else {
                              nAffected = 0;
                          }
                          mResultText = Alerts.translate(mContext, Alerts.isPositive() ? R.string.res_verbs_suspended : R.string.res_verbs_deleted, nAffected, nVerbsCleanedUp);
                      } else {
                          mResultText = getText(R.string.note_nothing_to_cleanup);
                      }
                  }
                  break;

                case 179:
                    // Import from table
                    FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
                    java.lang.String[] lTopic = new java.lang.String[1];
                    lTopic[0] = mTopic;
                    CardNode[] importedNodes;
                    if (mNodes != null) {
                        importedNodes = FileIo.importCardsFromDicTable(mContext, mParentNode, mNodes, lTopic, true, false, this);
                        if (mParentNode == null) {
                            // Alternate emailing method
                            CardTopNode.sEmailSubject = "LanguageAssistant problem due to missing TargetStack";
                            CardTopNode.sAskForEmail = true;
                            CardTopNode.sTransactionResult = "Card import failed.";
                        }
                    } else {
                        // Alternate emailing method
                        CardTopNode.sEmailSubject = "LanguageAssistant problem";
                        CardTopNode.sAskForEmail = true;
                        CardTopNode.sTransactionResult = "Card import failed.";
                        importedNodes = null;
                    }

                    // Confirmation message
                    if (importedNodes != null) {
                        int nTotal = 0;
                        for (int i = 0; i < importedNodes.length; i++) {
                            Settings.changeLastEditTime(importedNodes[i], "NNN LanguageAssistant stackSSS added");

                            if (importedNodes[i] != null) {
                                if (importedNodes[i].getSelected()) {
                                    nTotal += importedNodes[i].getnTotal(null);
                                    importedNodes[i].setSelected(false);
                                }
                            }
                        }
                        mResultText = Alerts.translate(mContext, R.string.res_topic_imported, mTopic, nTotal);
                    }
                    break;
            }
            
            long endTime = SystemClock.currentThreadTimeMillis();
            Settings.sAsyncRunning = false;

            // Return
            return "Done";
        }

        @Override protected void onPostExecute(java.lang.String result) {
            Settings.sAsyncRunning = false;

            super.onPostExecute(result);
            if (mIsPaused ) return;
            setProgressRange(100);

            switch (mComCode) {
                case 179:
                    if (FileIo.sWizardSource != 2)
                    {
                        setTopics(FileIo.sWizardSource);
                        initAdapter();
                        setStacksLanguage();
                    }
                    break;

                case 397:
                    java.lang.String waveMP3InfoFileName =
                            TTS_FLAG_FILE_NAMES[FileIo.sWizardSource];
                    if (FileIo.sWizardSource == 0)
                    {
                        // Right after installation a dedicated flag file is used
                        if (mIsStartingUpAfterInstall)
                            waveMP3InfoFileName = "StarterMode.flag";
                    }

                    if (Tools.isTtsDownloaded(mVoiceMP3LanguageToDownload, waveMP3InfoFileName))
                        mResultText = "Download finished.";
                    else mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);

                    break;
            }

            if (mIsPaused ) return;

            if (!mResultText.toString().isEmpty())
            {
                Alerts.longToast(mContext, mResultText);
            }
            else if (!mResultTextDlg.toString().isEmpty())
                Alerts.oneButton(mContext, mResultTextDlg);
        }
	}

	@Override
	protected void initBubbleGroup() {
		super.initBubbleGroup(mWizMod == -1 ? Gravity.LEFT : Gravity.CENTER);
		mBubbleTextSwitcher.setBackgroundResource(mInTour ? R.drawable.info_guide : R.drawable.info_bulb);
	}
}
