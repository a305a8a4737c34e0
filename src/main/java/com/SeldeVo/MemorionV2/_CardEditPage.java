package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * One instance serves as the listener for clicks, long clicks, keys, touches, focus changes,
 * animations, dialog dismissals and speech recognition callbacks, so each handler has to tell its
 * sources apart by view or object identity.
 */
public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener, RecognitionListener {

	/**
	 * Blank final: Java requires every constructor to assign it exactly once, and it cannot change
	 * afterwards.
	 */
	final String TAG;

	public static final String DUF = "MS4eb";
	private static final int MAX_EXERCISES = 15;
	/**
	 * Static, so both voice offsets are shared by every instance of this page and keep their
	 * values across activity recreation while the process lives; they start at 0 again only when
	 * the process restarts.
	 */
	private static int mVoiceStartOffset = 0;
	private static int mVoiceEndOffset = 0;
	/**
	 * The literal is split once at class load into 28 entries, each of the form "<n>x<m>". Code
	 * that indexes this array must stay within 0 to 27.
	 */
	private static final String[] TABLE_SIZES = "1x1,2x1,3x1,4x1,1x2,2x2,3x2,4x2,3x1,3x2,3x3,3x4,4x1,4x2,4x3,4x4,5x1,5x2,5x3,5x4,6x1,6x2,6x3,6x4,7x1,7x2,7x3,7x4"
			.split(",");
	/**
	 * Static, so the last recorded edit click time is shared by all instances rather than reset
	 * per page.
	 */
	private static long sLastEditClickTime = 0;
	/**
	 * Public and static, so any code in the process can read or replace this adapter, and it
	 * outlives a single page instance.
	 */
	public static ArrayAdapter<String> editListAdapter;

	ArrayList<Integer> mIdxsAll;
	ArrayList<Boolean> mChecksAll;
	ArrayList<Boolean> mMarksAll;
	ArrayList<CharSequence> mSeqsAll;
	ArrayList<Integer> mBgsAll;
	ArrayList<Integer> mDependsAll;

	ArrayList<Integer> mIdxs;
	ArrayList<Boolean> mChecks;
	ArrayList<Boolean> mMarks;
	ArrayList<CharSequence> mSeqs;
	ArrayList<Integer> mBgs;
	ArrayList<Integer> mDepends;
	ArrayList<Integer> mIdxOfCards;

	private CardTopNode mTopNode;
	private CardNode mNode;
	private Card mCard;
	private int mCardIdx;
	private CardDatabase mDatabase;

	private ImageButton mUndoButton;
	private ImageButton mRedoButton;
	private ImageButton mNextButton;
	private ImageButton mLookupButton;
	private ImageButton mSearchButton;
	private ImageButton mMoreMenuButton;
	private ImageButton mDelButton;
	private ImageButton mCreateNewButton;
	private ImageButton mLearningLevelButton;
	private ImageButton mPhraseButton;
	private ImageButton mLanguageButton;
	private ImageButton mBookmarkedButton;
	private ImageButton mDoneButton;
	private ImageButton mOrderButton;
	private ImageButton mTitleImage;
	private ImageButton mDownButton;
	private ImageButton mUpButton;
	private ImageButton mPeerMoreButton;
	private ImageButton mTogglePreviewButton;
	private ImageButton mAddCardButton;
	private ImageButton mAddFamilyButton;
	private Button mStartButton;
	private Button mAltButton;
	private Button mTagsButton;
	private CheckBox mEditHintsCheckbox;

	private View mRecordAudioButton;
	private ImageButton mStopButton;

	private ImageButton mSimilarCardsButton;
	private View mOkButton;
	private Button mAnswerModeButton;
	private Button mNextCardButton;
	private Button mCreateNextButton;
	private Button mNodeButton;
	private Button mCardSwitchButton;
	private Button mFitCumulativeButton;
	private Button mFitMinutesSetsButton;
	private Button mFitSplitByWorkoutButton;

	private ViewGroup mTitlebar;
	private ViewGroup mFitnessGroup;
	private RelativeLayout mRelGroup;
	private ViewGroup mEditHintsGroup;
	private ViewGroup mAddClozeGroup;
	private ViewGroup mAddMediaGroup;
	private ViewGroup mAddVoiceGroup;
	private ViewGroup mAddStyleGroup;
	private ViewGroup[] mFieldGroups;
	private ViewFlipper mTextBlocksSwitcher;
	private ViewGroup mEditsGroup;
	private LinearLayout mScrollGroup;
	private ViewGroup mAddSymbolGroup;
	private ViewGroup mNavigateGroup;
	private ViewGroup mNavigateOverlayGroup;
	private ViewGroup mFunctionsGroup;
	private ViewGroup mBottomGroup;

	private EditText mEditText;
	private TextView mTitleView;
	private TextView mPeerLabel;
	private TextView mTagsLabel;
	private TextView[] mFieldLabels;
	private EditText[] mFieldEdits;
	private ProgressBar mRmsView;

	private View mAddStyleButton;
	private View mAddMediaButton;
	private View mAddVoiceButton;
	private View mAddSymbolButton;
	private View mTakePhotoButton;
	private View mAddMmfButton;
	private View mRenameButton;
	private View mDriveButton;
	private View mSwapButton;

	private View mClozeAssistantButton;

	private View mWebSearchButton;

	private View mMoreButton;
	private View mTextBlocksButton;
	private View mCropButton;
	private View mBufferButton;

	private Button[] mPeerButtons;

	private View mHelpButton;
	private View mDiscardButton;

	private String[] mSelectedParts;

	private ArrayList<String> mUndoList;
	private ArrayList<String> mRedoList;

	private WebView[] mPreview;
	private String[] mPreviewData;

	private ScrollView mScrollView;

	private String mPeerCardsIdxs;

	private int mNumPeers;
	private int mNumTwins;
	private int mNumSiblings;
	private int mNumLinks;
	private int mNumFriends;

	private String mTargetTagsUnchanged;
	private String mTargetTagsChanged;
	private String[] mTargetUnchanged;
	private String[] mTargetChanged;
	private String[] mTargetChangedViaIdx;
	private int mTargetAnswerModeUnchanged;
	private int mTargetAnswerModeChanged;
	private int mTargetAnswerModeDirectUnchanged;
	private int mTargetAnswerModeDirectChanged;
	private int mTargetLearningLevelUnchanged;
	private int mTargetLearningLevelChanged;
	private int mTargetLearningLevelDirectUnchanged;
	private int mTargetLearningLevelDirectChanged;
	private int mTargetPos;
	private int[] mTargetIdx;
	private boolean mIsTargetAnswerModeInheritedChanged;
	private boolean mIsTargetAnswerModeInheritedUnchanged;
	private boolean mIsTargetLearningLevelInheritedChanged;
	private boolean mIsTargetLearningLevelInheritedUnchanged;

	private int nFieldsToShow;


	private int mRestoreIdx;
	private boolean mRestoreCardInvalid;
	private boolean mCardHasBeenRemoved;

	private int mNavigateDirection;
	private int mCardSwitchLeftId;
	private int mCardSwitchRightId;

	private int mCardMode;

	private boolean mLargeWidth;

	private boolean mInEditMode;

	private boolean mKeyboardVisible;

	private boolean mHasLongFields;
	private boolean[] mFieldIsLong;

	private String mTitle;

	private String mOrderBy;
	private String mFilterText;
	private String mSearchPatternText;
	private Pattern mSearchPattern;
	private String[] mFields;

	private CharSequence[] mCartoonTexts;
	private int mCartoonIdx;
	private String mJumpTitle;
	private boolean mCopyStickyFields;
	private boolean mIgnoreFocusChange;

	private boolean mIgnoreWordType;

	private int[] mLastCursorPosition;

	private int[] mPeerLevels;
	private Card[] mPeerCards;

	/**
	 * A database cursor holds resources until close() is called, so whoever replaces or drops this
	 * reference is responsible for closing the previous one.
	 */
	private Cursor mCursor;

	private int mTextBlockMode;
	private int mViewFlipperPos;

	/**
	 * Bits that were never set read as false, and the set grows on demand, so any non-negative
	 * flag index can be queried without prior sizing.
	 */
	private BitSet mCardChangeFlags;
	private boolean[] mKeepAsTwinFields;
	private boolean[] mEnforceFieldToBeTwin;

	private boolean mEnableContextHelp;
	private View mInitialContextHelpView;
	private MotionEvent mLastMotionEvent;
	private int mContextHelpFlag;

	private boolean mShowMore;

	private GraphBase[] mGraphs;
	private ImageView[] mPlotViews;
	private int mGraphIdx;

	private int mPreviousCardIdx;

	private boolean mIsNewCard;
	private boolean mILGotoCloze;

	private ViewGroup mPreviewGroup;

	private int mAutoClozeOperation;

	private int mAutoClozeIdx;

	private boolean mIsPlayCard;

	private boolean mIsTotalFitness;

	private boolean mCommitThisCard;

	private boolean mIsWizardGenerated;

	private String[] mDefFields;

	private int mPreviousIntResult;

	private char mPreviousCharResult;

	private String mPreviousTextResult;

	/**
	 * These fitness display switches are static, so a choice made on one page instance carries
	 * over to the next while the process lives.
	 */
	private static boolean mShowSets = false;
	private static boolean mSplitByWorkout = false;

	private _CardEditPage mCardEditPage;

	private final String FROM_PH;

	private final String TABLE_CONFIG;

	/** Pattern to detect empty style spans */
	private final Pattern PATTERN_EMPTY_STYLES;

	private boolean mDirectQuit;

	private boolean mDoInsertText;

	private boolean mNewClozeCardsAdded;

	private String[] mReplaceFieldsFromAR;
	private String[] mAppendToFieldsFromAR;

	private boolean mHasClozeAssistantChanges;

	private HashMap<String, String> mClozeContentIdxMap;

	private TableRow[] mFitnessExerciseRows;
	private TextView[][] mFitnessExerciseEdits;
	private TextView[] mFitnessWorkoutEdits;
	private TextView[] mFitnessOtherEdits;
	private TextView[] mFitnessWorkoutLabels;
	private TextView[] mFitnessOtherLabels;
	private TextView[] mFitnessExerciseLabels;
	private ViewGroup[] mFitnessTitles;
	private ImageButton[] mFitnessExerciseButtons;

	private final String[] GRAPH_TITLES;

	private String[] mBookmarkedList;

	private int mFilterPos;
	private int mFilterMaxPos;

	final int EXTRA_GROUP_DURATION;

	private String mChangeReport;
	private String mChangeReportHtml;
	private int mComCode;
	private int mComStage;

	private boolean mStage1stTime;

	private String mFileName;
	private String mFullName;
	private String mFileExt;

	private String mNewText;

	private int mSelStart;
	private int mSelEnd;
	private int mSelectionStart;
	private int mSelectionEnd;

	private int mIconId;

	private SpeechRecognizer mRecognizer;
	private boolean mIsRecognizerRunning;

	private boolean mIsRecognizerStopped;
	private int N_ALTERNATIVES;
	private String[] mRecognizerAlternatives;

	/**
	 * Starts as null and stays null until something assigns it. It is public and static, so every
	 * reader must handle the null case.
	 */
	public static HashMap<Integer, Integer> mMapToGraph = null;

	/**
	 * Static with a starting value of 0, so the plot mode is kept across page instances and
	 * returns to 0 only on process restart.
	 */
	private static int mFitPlotMode = 0;

	private int[] mSearchMarkPositions;

	/**
	 * Blank final, so it must be set in every constructor and stays fixed afterwards.
	 */
	private final int MULT_FIELD_IDX;

	/**
	 * Boxed Boolean, so it has three states: null, true and false. Unboxing it while null throws
	 * NullPointerException, so test for null before using it as a condition.
	 */
	private Boolean mMoveSelEnd;

	private float mEditTextSize;

	private long mBackKeyDown;

	private Runnable mBackRunnable;

	private boolean SHOW_TABLE_VIEW = false;

	private int WO_PLOT_IDX;

	private int WO_PIE_IDX;

	private String[] mNodeNames;

	private boolean[] mSurroundingStyles;
	private boolean[] mIsStyleBoundary;

	private View[] mStyleButtons;

	private final int INSERT_SPAN_FLAGS;

	final int COM_TAP_NAME;

	/**
	 * C-style array declaration. It is the same type as CharSequence[].
	 */
	private CharSequence MORE_TEXTS[];

	/**
	 * All these menu indices are blank finals and must each be assigned in every constructor.
	 */
	private final int MT_INSERT, MT_BUFFER, MT_SWAP, MT_ADD_MMF, MT_TAKE_PHOTO, MT_RECORD_AUDIO,
			MT_LATEX, MT_CLOZE, MT_SEARCH, MT_CONFIG, MT_PREFS, MT_ADD_STYLE,
			MT_ADD_MEDIA, MT_CTX_HELP, MT_LOOKUP, MT_TIPS, MT_FAQ, MT_SYMBOL;
	private final int MT_ALL_HELP;

	private int[] mMtViewIds;

	final int TM_TWIN;
	final int TM_SIBLING;
	final int TM_LINK;
	final int TM_FRIEND;
	final int TM_CURR;
	final int TM_CURR_NEW;

	private ClickableSpan mTextBlockClickable, mYouTubeClickable;

	private boolean mAllowOnTextListener;
	private Runnable mPreviewTask;
	private boolean mTextAdded;

	private final int PREVIEW_DELAY;
	private HashMap<Integer, Integer> mIdxLevelMap;
	private boolean mWordsInsteadOrParts;
	private int mPreviousState;
	private boolean mAccentToggle;

	private Runnable mResetMoveSelTask;
	private Runnable mAccentTask;

	boolean mHasSearchResults;

	private boolean mIsLatexInsertText;
	/**
	 * Boxed Boolean, so null is a distinct third state. Unboxing it while null throws
	 * NullPointerException.
	 */
	private Boolean mDeleteClozeCardWithOutClozeIdx;
	private boolean mConvertLinks;

	private Profiler mProfiler;
	private long mTimeResumed;
	private long mLastResume;

	/**
	 * Blank final, so the same Handler stays in place for the whole life of the instance, and
	 * tasks posted to it can be removed from it later.
	 */
	final Handler mHandler;

	private Animation mBottomExtraGroupIn;
	private Animation mBottomExtraGroupReturn;
	private Animation mBottomExtraGroupOut;
	private Animation mBottomExtraGroupUp;
	private Animation mShiftOutToRight;
	private Animation mShiftOutToLeft;
	private Animation mShiftOutToLeftNew;

	private int mBottomExtraGroupVisibleId;
	private boolean mDiscardAll;
	private boolean mShowIconsOnLeft;

	private Intent mRecognizerIntent;
	private boolean mIsTipsMode;
	private boolean mShowConfirmationDlg;
	private int mDisplayOrientation;
	private int mNextTransitionExit;
	private int mNextTransitionEnter;

	private DialogInterface.OnDismissListener mOnDismissListener;

	private final int SC_DIALOG;
	private final int SC_ACCEPT_WO_DIALOG;
	private int mOriginalTextIdx;
	private int mSelIdx;
	private int mWebSearchIdx;
	private int mPhotoIdx;
	private int mAudioIdx;

	final int AR_PREFS;
	final int AR_FAMILY_JUMP;
	private final int SC_DISCARD_WO_DIALOG;
	private final int SC_ACCEPT_AND_CREATE_NEXT;

	private final int AR_SEARCH;
	final int AR_FRIENDS_LIST;
	final int AR_CONJUGATE;
	private final int AR_LOOKUP;

	final int AR_FILE_SELECTOR;
	final int AR_INSERT_TEXT;
	private final int AR_EDIT_TEXT;
	private final int AR_MULTI_LINE_CLIPBOARD;
	private final int AR_TOTAL_FITNESS;
	final int AR_CLOZE_ASSISTANT;
	final int AR_EDIT_IMAGE;
	final int AR_ANNOTATE_IMAGE;

	final int NUM_LINK_BUTTONS_WITH_ICON_ABOVE;

	final int NUM_LINK_BUTTONS;

	final int IDX_ACTIVATE_CARD;
	final int IDX_ACTIVATE_ALL_CARDS;

	final int IDX_ANSWER_MODE;
	final int IDX_LEARNING_LEVEL;
	final int IDX_TAGS;

	private int[] mFieldNameIds;
	private int[] mFieldEditIds;
	private int[] mFieldGroupIds;

	private Bitmap mMicTraceBmp;
	private Canvas mMicCanvas;
	private int mMicWidth;
	private int mMicPos;
	private int mMicStep;
	private int mMicX0;
	private int mMicY0;
	private int mMicHeight;
	private ArrayList<Integer> mMicAmplTrace;
	private int displayMax;
	private int displayIdx;
	private boolean mRestartRms;
	private boolean mRewound;

	/**
	 * Blank finals holding the voice states. Each must be assigned in every constructor and cannot
	 * change afterwards.
	 */
	final int VS_READY;
	final int VS_PREPARE;
	final int VS_RECORDING;
	final int VS_BUSY;
	final int VS_REDO;
	final int VS_ERROR;
	final String[] STATE_TEXTS;

	private View mViewToHideAfterAnimation;
	private View mViewToSqueezeInAfterAnimation;
	private ArrayList<String> mLinksToLoad;

	private static final int LONG_TAP_DURATION = 300;
	
}
