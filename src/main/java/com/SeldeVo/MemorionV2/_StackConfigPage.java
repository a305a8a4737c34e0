package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;

public class _StackConfigPage extends MemoActivity
	implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
	private final String TAG = "PStackConfig";

	/**
	 * The request codes across these three declarations must stay distinct, or two results would
	 * be handled as one.
	 */
	private final int AR_NONE = 0, AR_EDIT_TEXT = 1, AR_SORT_ORDER = 2;
	private final int AR_DATA_FOLDER = 3, AR_COMMIT = 4, AR_EDIT_THEME = 5, AR_EDIT_MAPPING = 6, AR_READING_REPLACEMENTS = 7, AR_PREFS = 8;
	private final int AR_CONFIG = 9;

	private CardTopNode mTopNode;
	private Button mNodeButton;

	private TextView[] mWizText;
	private TextView[] mWizInfo, mWizInfo2, mWizInfo3;
	private ViewGroup[] mWizGroup;
	private int[] mWizTextImageId;
	private TextView mTitleView;
	private ImageButton mRedoButton, mUndoButton;
	private ViewGroup mTitlebar;

	private CardNode[] mNodes;
	private int nNodesToConfig;
	private final int MAX_SUBNODES_TO_CONFIG = 3;
	private final int NODE_ALIAS = 3;
	private final boolean COPY_NODES = false;

	private ViewGroup mCreationGroup = null, mPreviewGroup = null;
	private WebView[] mPreviews = new WebView[3];
	private String[] mPreviewData = new String[3];

	private String[] mNodeNames, mOldSubNodeNames;
	private int mFieldN, mFieldIdx, mSubNodeIdx;
	private int mDefaultDiff, mFirstIntervals, mEasyBonus, mLearningLevel;
	private String mThemeName, mImageSize, mDataFolder, mThemeColor;
	private int mThemeScaling, mIntervalMod;

	private long mFamilyStackId;
	private int[] mAudioMap, mPrefLink;
	private boolean mEditName, mEditNodeNameFirst;
	private int mAudioMapIdx;
	private int mExtrasField, mExtrasMode, mEnableAutoRead, mHintField, mHintMode, mAutoAwake;

	private String[] m2ndScriptItems, mFieldNames, mFieldStyles, mOldConfigs;
	private String mAllFieldNames, mAuthor, mInputText, mKeywords, mMappingName, mNodeName;
	private String mOrderBy, mPlaySteps, mPrefix, mReadingReplacements, mSortConfig, mSource;
	private boolean[] mAmbigousInheritance, mIsWizardTarget;
	private int[] mGroupMode;
	private int mAnswerMode, mCombinedLL, mCommitOrder, mCreationDate, mExtraButtonFlags;
	private int mLastUpDownloadDate, mLearningModel, mSelectionMode;

	final Handler mHandler = new Handler();
	private static final int FLAG_AMBIGOUS = -3, LONG_TAP_DURATION = 300;
	private int mWizMod = 0;
	private final int FLAG_AMBIGOUS_INTS[] = {};
	String[] mWizModTexts;

	private final int IDX_WIZARD = 0;
	private final int IDX_WIZ_ON = 1;
	private final int IDX_DESCRIPTION = 2;
	private final int IDX_WIZMOD = 3;
	private final int IDX_DIRECTION = 4;
	private final int IDX_FEATURES = 5;
	private final int IDX_LANGUAGE = 6;
	private final int IDX_USE_MP3S = 7;
	private final int IDX_FIELD_NAMES = 8;
	private final int IDX_FIELD_STYLES = 9;
	private final int IDX_SORT_AND_ORDER = 10;
	private final int IDX_AUTO = 11;
	private final int IDX_ANSWER_MODE = 12;
	private final int IDX_PREFIX = 13;
	private final int IDX_NODE_NAME = 14;
	private final int IDX_DATA_FOLDER = 15;
	private final int IDX_IMAGE_SIZE = 16;
	private final int IDX_THEME = 17;
	private final int IDX_COLOR = 18;
	private final int IDX_FONT_SIZE = 19;
	private final int IDX_MAPPING = 20;
	private final int IDX_HINT_FIELD = 21;
	private final int IDX_EXTRAS_FIELD = 22;
	private final int IDX_AUDIO_MAP = 23;
	private final int IDX_READING_REPLACEMENTS = 24;
	private final int IDX_FIRST_INTERVALS = 25;
	private final int IDX_DEFAULT_DIFF = 26;
	private final int IDX_EASY_BONUS = 27;
	private final int IDX_INTERVAL_MOD = 28;
	private final int IDX_LEARNING_LEVEL = 29;
	private final int IDX_COMMIT_ORDER = 30;
	private final int IDX_FAMILY_STACKS = 31;
	private final int IDX_SOURCE = 32;
	private final int IDX_AUTHOR = 33;
	private final int IDX_CREATION_DATE = 34;
	private final int IDX_DOWNLOAD_AND_VERSION = 35;
	private final int IDX_KEYWORDS = 36;
	private final int IDX_PLAY_STEPS = 37;
	private final int IDX_ENABLE_AUTO_READ = 38;
	/**
	 * The IDX_ values run 0 to 38 without gaps, so this count is one past the last. A new entry
	 * must take the next number and raise this.
	 */
	final int N_WIZ = 39;

	private	CardDatabase mDatabase;

	private ArrayList<String>	mUndoList = new ArrayList<String>();
	private ArrayList<String>	mRedoList = new ArrayList<String>();

	private	int mNextTransitionEnter, mNextTransitionExit;

	/**
	 * The reference is copied once, when the page is built. If the static field on _ItemListPage
	 * is reassigned later, this page keeps the old profiler.
	 */
	private Profiler mProfiler = _ItemListPage.mProfiler;
	private boolean mIsSavingToDatabase = false;

	private int mCartoonIdx = 0;
	private String mChangedAutoNodes = "";

	private boolean mFirstEntryAfterCreation = true;

	private long mTimeResumed = 0;

	private int mCountCheckedItems = 0;
	private int mReconfigureIdx = 0;
	private Card mCard = new Card("");

	private boolean	mEnableContextHelp = false;

	private int mPreviewIdx = -1;

	private boolean mIsWizOn = true;
	private String mDescription, mFeatures = "";
	/**
	 * These hold three slots each, like mPreviews and mPreviewData. Keep the lengths in step.
	 */
	private int mDirection = 1, mUseMP3s[] = {0, 0, 0}, mUseMP3sFlag[] = {-1, -1, -1};
	private String mLanguages[] = {"", "", ""}, mLangLong[] = {"", "", ""}, mPreviewCardFields[][] = null;

	private CharSequence[] mCartoonTexts;
	private int mVersion, mComCode, mComStage;

	private DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Stages are numbered 0 to 4 without gaps.
	 */
	private final int STAGE_WITH_CARDS_AND_WITH_EXISTING_SUBNODES = 0;
	private final int STAGE_WITHOUT_CARDS_AND_WITH_EXISTING_SUBNODES = 1;
	private final int STAGE_WITHOUT_EXISTING_SUBNODES = 2;
	private final int STAGE_MERGE_INTO_SUBNODES = 3;
	private final int STAGE_RECONFIG_SUBNODES = 4;

	private View mLastViewClicked = null;
	private String mNewNodeName, mOldNodeName, mNodeFullName, mNewName;


	private View mInitialContextHelpView = null;

	private long mBackKeyDown = 0;
	// Saves a valid changed configuration and leaves, or leaves right away if nothing changed
	private Runnable mBackRunnable = new Runnable() { public void run() {
		Tools.haptic(mPreviewGroup, 1);

		// Committing always restarts at the first stage, whatever stage an earlier commit stopped
		// at.
		mComStage = STAGE_WITH_CARDS_AND_WITH_EXISTING_SUBNODES;

		boolean hasAnythingChanged = hasAnythingChanged();
		// An invalid configuration stops here, so the page stays open and nothing is saved or
		// reported.
		if( !isConfigValid() )		return;
		if( hasAnythingChanged ){
			// Code 1 only for a rename of at most one node; every other change, renames across
			// several nodes included, uses 141. mNewNodeName must be non-null here.
			if( !mNewNodeName.equals(mOldNodeName) && nNodesToConfig <= 1 )	mComCode = 1;
			else															mComCode = 141;
			// Commits through the same path as a closing dialog, with no dialog passed. The toast
			// follows, so it shows even while saving is still under way.
			onDismiss(null);
			Alerts.shortToast(mContext, R.string.toast_changes_saved);
		}else{
			Alerts.shortToast(mContext, R.string.info_nothing_to_save);
			onBackPressed();
		}

	}};

	/**
	 * Grouping modes 0 to 4, one value per entry of mGroupMode.
	 */
	private final int	GM_SINGLE_VERTICAL = 0;
	private final int	GM_SINGLE_HORIZONTAL = 1;
	private final int	GM_TRIPLE_HORIZONTAL = 2;
	private final int	GM_TRIPLE_VERTICAL = 3;
	private final int	GM_TRIPLE_CHECK = 4;
}
