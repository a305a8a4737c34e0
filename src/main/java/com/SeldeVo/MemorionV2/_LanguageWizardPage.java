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

/**
 * The activity itself is the click, long-click, touch, focus-change, cancel and dismiss listener,
 * so every view or dialog it is registered on reports to the same method of each kind.
 */
public class _LanguageWizardPage extends MemoListActivity implements
		View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener,
		DialogInterface.OnDismissListener, View.OnFocusChangeListener {

	/**
	 * Blank finals. Java requires each one to be assigned exactly once on every constructor path
	 * and never afterwards.
	 */
	private final java.lang.String REV_MARKER;
	private final java.lang.String THIRD_MARKER;

	private static final java.lang.String ALL_IN_ONE = "All in one Stack";

	private final int N_CARDS_WARN;
	private final int MAX_PREVIEWS;

	private DialogInterface.OnDismissListener mOnDismissListener;
	private boolean mModeAddLanguage;
	private boolean mModeAddVerbix;
	private boolean mModeAddTopic;
	/**
	 * Static, so every instance shares one chapter list, and it outlives a recreated activity for
	 * as long as the process runs.
	 */
	private static java.lang.String[] mChapters;
	private java.lang.String mChapter;
	private boolean mAdvancedAddStack;
	private boolean mBasicConfig;
	private boolean mUseTopics;
	private java.lang.String mDescription;
	private java.lang.String mLastCreator;
	private java.lang.String mLanguages;
	private boolean mLanguageExists;
	private java.lang.String mNative;
	private boolean mDirectionIsSet;
	private java.lang.String mForeign;
	private java.lang.String mThirdLang;
	private java.lang.String mStacksToGen;
	private boolean mEnableThirdLanguage;
	private int mDirection;
	private int mCommitOrder;
	private java.lang.String mThemeColor;
	/**
	 * Stays null until an array is allocated, so indexing it before then throws a
	 * NullPointerException.
	 */
	private boolean[] mLLChecks;
	private int mLearningLevel;
	private int mCombinedLL;
	private int mWizMod;
	private Verb mVerb;
	private java.lang.String mAcValue;
	private java.lang.String mTopic;
	private java.lang.String[] mUncompleteLanguages;
	private java.lang.String[] mPartCompletedLanguages;
	private boolean mEnableContextHelp;
	private java.lang.String[] mUncompleteTopics;
	private java.lang.String[] mPartCompletedTopics;
	private java.lang.String[] mVerbixWizardLanguages;
	private java.lang.String[] mLanguageWizardLanguages;
	private java.lang.String[] mDecaleonWizardLanguages;
	private java.lang.String[] mSupportedNativeWizardLanguages;
	private java.lang.String[] mSupportedWizardLanguages;
	private boolean mIsStartingUpAfterInstall;
	private boolean mFinish;
	private java.lang.String mOldConfig;

	private final int COM_SET_NATIVE;
	private final int COM_SET_FOREIGN;
	private final int COM_SET_SCRIPT;
	private final int COM_SET_CHAPTER;
	private final int COM_SET_DIRECTION;
	private final int COM_SET_AUTO_COMMIT;
	private final int COM_SET_TOPIC;
	private final int COM_GEN_VERBS;
	private int mComCode;
	private int mComStage;
	private int mProgressTextId;
	private CharSequence mResultText;
	private CharSequence mResultTextDlg;
	private final boolean CONJUGATE_ALL_LANGUAGES;
	private final boolean CONJUGATE_ONLY_ONE_VERB_EACH;
	private StringBuilder mActiveToDelete;
	private CardDatabase mDatabase;

	private CardTopNode mTopNode;
	private CardNode mParentNode;
	private TextNode mTextNode;
	private Button m3WayButton;
	private ImageButton mHelpButton;
	private ImageButton mFaqButton;
	private ImageButton mTitleImage;
	private Button mTitleView;
	private ListView mListView;
	private TextView mTopicView;
	/**
	 * Package-private, unlike the fields around it, so other classes in this package can read or
	 * replace the node array directly.
	 */
	CardNode[] mNodes;
	/**
	 * Static and package-visible, so a change here applies to every instance and to any class in
	 * the package that reads it.
	 */
	static final int EXPAND_ANIMATION_DURATION = 300;
	private boolean mFirstEntryAfterCreation;
	private java.lang.String LW_TENSE_DEF_VALUE;
	private java.lang.String LW_TENSE_LABEL;
	private java.lang.String SELECT;
	private java.lang.String[] mFieldNames;

	private int nFields;
	private boolean mIsPaused;
	private int mLangIdx;
	private int mFieldIdx;
	private int mLineIdx;
	private int nVerbs;
	private boolean mExtraVerbsActive;
	private java.lang.String[] mExtraVerbs;
	private java.lang.String[] mScripts;
	private boolean mAccentHelp;
	private int mAccentFlags;
	private boolean mAccentToggle;
	private int mAutoCommit;

	private boolean mOkValid;
	private int mCurrLevel;

	private int mPreviewIdx;
	private java.lang.String[][] mPreviewCardFields;
	private boolean mAllowSetStacks;
	private Button mMemorionTab;
	private Button mVerbixTab;
	private Button mDecaleonTab;
	private BaseAdapter mAdapter;
	private ViewGroup mPageGroup;
	private boolean mUncompleteMsgShown;
	private int mLastListTopPos;
	private int mLastListTopFineShift;
	private boolean mEdit2ndName;

	private ViewGroup mNamesGroup;
	private ViewGroup mDirectionGroup;
	private ViewGroup mLanguagesGroup;
	private ViewGroup mForeignGroup;
	private ViewGroup mNativeGroup;
	private ViewGroup mThirdLangGroup;
	private Button mForeignButton;
	private Button mNativeButton;
	private Button mThirdLangButton;
	private Button mLearningLevelButton;
	private Button mConvertVoiceMP3sButton;
	private Button mDirectionButton;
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
	private final int COM_SET_WIZ_MOD;
	private ViewGroup mWizModGroup;
	private Button mWizModButton;
	private ViewGroup mUploadNameGroup;
	private EditText mUploadNameView;
	private ViewGroup mVoiceMP3sGroup;
	private int mVoiceMP3LanguageToDownloadIdx;
	private TextView mStacksView;
	private Button mCopyFromButton;

	private boolean isFoldingIn;
	private LanguageWizardTask mTask;
	private boolean mDescriptionCollapseStarted;
	private boolean unfolded;
	private ViewGroup mTitlebar;
	private LinearLayout mBottomGroup;
	private LinearLayout mTenseSelectionGroup;
	private Button mTenseSelectionButton;
	private ViewGroup mLearningLevelChecksGroup;
	private Button[] mLLCheckButtons;
	private ViewGroup mWizardSelectorGroup;
	private ViewGroup[] mNameGroup;
	private EditText[] mNameEdits;
	private TextView[] mNameLabels;
	private ViewGroup[] mPreviewGroup;
	private WebView[][] mPreview;
	private java.lang.String mVoiceMP3LanguageToDownload;
	private CheckBox[] mVoiceMP3sChecks;
	private TextView mSwipeView;
	private ViewGroup mDescriptionGroup;
	private TextView mWizardDescriptionLabel;
	private static java.lang.String TAG = "_LanguageWizardPage";
	private Button mContinueButton;

	private Button mCleanUpButton;
	private java.lang.String[] TTS_FLAG_FILE_NAMES;
	private java.lang.String[] TTS_FOLDER_INSERTS;
	/**
	 * Final fixes only these outer array references; the inner arrays and their strings can still
	 * be replaced element by element.
	 */
	private final java.lang.String[][] CARDS_PER_MEMO_TOPIC;
	private final java.lang.String[][] CARDS_PER_DECA_TOPIC;

	private CharSequence[] mEntries;
	private ViewGroup mChangeGroup;
	private java.lang.String[][] mPreviewData;
	private TextView mStacksTitleView;
	private Button mOkButton;
	private Button mCommitOrderButton;
	private Handler mHandler;
	private ViewGroup mCommitOrderGroup;

	private Button mCancelButton;
	private Handler mAccentHandler;

	private ViewGroup mField1Group;
	private ViewGroup mField2Group;
	private ViewGroup mField3Group;
	private EditText mField1Edit;
	private EditText mField2Edit;
	private EditText mField3Edit;
	private Button mLanguage1Button;
	private Button mLanguage2Button;
	private Button mLanguage3Button;

	private Runnable mUpdateTimeTask;
	private java.lang.String itemTapped;
	private Runnable mAnimateList;
	/**
	 * A boxed Integer, so it stays null until assigned; unboxing it for arithmetic or a delay
	 * before then throws a NullPointerException.
	 */
	private java.lang.Integer ANIMATE_DELAY;
	private Button mConjugatorButton;
	private final int AR_TELL_OTHERS;
	private final int AR_CONJUGATOR;
}
