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
import android.os.Bundle;
import android.util.Log;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.Toast;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.speech.RecognizerIntent;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.animation.AnimationUtils;
import android.view.KeyEvent;
import android.widget.TableLayout;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import java.util.Locale;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.content.ContentValues;
import java.io.File;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.text.InputType;
import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import android.app.Activity;
import android.text.Html;
import android.os.Build;
import android.os.LocaleList;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.view.inputmethod.InputMethodManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.webkit.JavascriptInterface;
import java.io.IOException;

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
     * This is static, so the 1000 ms double-tap window is shared by every field and every instance
     * of this page.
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
    /**
     * Each "All" list and its plain counterpart are parallel: one index is one row. mSeqs and
     * friends list only changed entries; the "All" lists list every field that is non-empty
     * somewhere.
     */
    ArrayList<CharSequence> mSeqsAll;
	ArrayList<Integer> mBgsAll;
	ArrayList<Integer> mDependsAll;
	/**
	 * Each row of the confirmation list maps to a code. 1000 to 1004 are card settings. A negative
	 * code is a whole card: -1 is this card and -2 onward are its peers. 0 to 7 is a field of this
	 * card, and 8 or more is field idx % 8 of peer idx / 8 - 1.
	 */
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

		// Widgets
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

	// GUI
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
	
	// Field edits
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

	private ArrayList<String> mUndoList = new ArrayList<String>();
	private ArrayList<String> mRedoList = new ArrayList<String>();

	private WebView[] mPreview = new WebView[1];
	private String[] mPreviewData = new String[1];

	private ScrollView mScrollView;

	private String mPeerCardsIdxs;

	private int mNumPeers;
	private int mNumTwins;
	private int mNumSiblings;
	private int mNumLinks;
	private int mNumFriends;

	private String mTargetTagsUnchanged;
	private String mTargetTagsChanged;
    /**
     * Both arrays hold 8 slots per card. Field i of card m sits at m * 8 + i, so card 2, field 3
     * is slot 19.
     */
    private String[] mTargetUnchanged;
	/**
	 * Field texts of this card and its peers, 8 entries per card, with this card first. Card c
	 * starts at c * 8.
	 */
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

    private int nFieldsToShow;       // points to the first unused field


	private int mRestoreIdx;
	private boolean mRestoreCardInvalid = true;
	private boolean mCardHasBeenRemoved;

	private int mNavigateDirection;
	private int mCardSwitchLeftId = 0;
	private int mCardSwitchRightId = 0;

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

	private int[] mLastCursorPosition = new int[8];

    /**
     * Parallel to mPeerCards and indexed the same way.
     */
    private int[] mPeerLevels;
	private Card[] mPeerCards;

	/**
	 * A database cursor holds resources until close() is called, so whoever replaces or drops this
	 * reference is responsible for closing the previous one.
	 */
	private Cursor mCursor;
    private int mTextBlockMode;     // 0=Table, 1=List, 2=LaTeX
	private int mViewFlipperPos;

	/**
	 * Bits that were never set read as false, and the set grows on demand, so any non-negative
	 * flag index can be queried without prior sizing.
	 */
	private BitSet mCardChangeFlags = new BitSet();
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
	/**
	 * mComCode picks the dialog flow that onDismiss handles, and mComStage is the step within that
	 * flow. Both are set before a dialog opens, so the dismissal lands in the right branch.
	 */
	private int mComCode;
	private int mComStage;

	private boolean mStage1stTime = true;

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
	 * Maps a view's Integer tag to an index in mGraphs. Unboxing into int throws
	 * NullPointerException if the tag has no entry or the map is still null.
	 */
	public static HashMap<Integer, Integer> mMapToGraph = null;

	/**
	 * Static with a starting value of 0, so the plot mode is kept across page instances and
	 * returns to 0 only on process restart.
	 */
	private static int mFitPlotMode = 0;
    /**
     * Each hit is stored as fieldIndex * 1000000 + offset, so one ascending list covers every
     * field. Example: offset 37 in field 2 is stored as 2000037. Offsets must stay below 1000000
     * for the field part to decode correctly.
     */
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

	private int WO_PIE_IDX = 1;

	private String[] mNodeNames;

	private boolean[] mSurroundingStyles = new boolean[10];
	private boolean[] mIsStyleBoundary = new boolean[10];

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
	/**
	 * While false, programmatic setText calls on the fields are not treated as user edits.
	 */
	private boolean mAllowOnTextListener;
	/** Refreshes the side preview from the fields as they are in the views. */
	private Runnable mPreviewTask = new Runnable() {
		public void run() {
			if (mPreviewGroup == null) return;
			readoutViewsToCard();
			loadPreviews();
		}
	};
	private boolean mTextAdded;

	private final int PREVIEW_DELAY;

    /** maps card indices to their peer level */
    private HashMap<Integer, Integer> mIdxLevelMap = new HashMap<>();
	private boolean mWordsInsteadOrParts;
	private int mPreviousState;
	private boolean mAccentToggle;

	private Runnable mResetMoveSelTask;
	private Runnable mAccentTask;

    // Search and Replace
    boolean mHasSearchResults;

	private boolean mIsLatexInsertText;
	/**
	 * Tri-state. Null means the user has not yet been asked about a cloze card with an empty
	 * second field. True means delete the card, and false means keep it.
	 */
	private Boolean mDeleteClozeCardWithOutClozeIdx;
	private boolean mConvertLinks;

	private Profiler mProfiler;
	private long mTimeResumed;
	private long mLastResume;

    final Handler mHandler = new Handler();

	private Animation mBottomExtraGroupIn;
	private Animation mBottomExtraGroupReturn;
	private Animation mBottomExtraGroupOut;
	private Animation mBottomExtraGroupUp;
	private Animation mShiftOutToRight;
	private Animation mShiftOutToLeft;
	
	/* ++++++++++++++++++++++ animations ++++++++++++++++++++ */
	
	private Animation mShiftOutToLeftNew;

	// Id of the visible extra button row, 0 if none is visible
	private int mBottomExtraGroupVisibleId;
	private boolean mDiscardAll;
													// currently visible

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
	private int mWebSearchIdx = -1;
	private int mPhotoIdx = -1;
	private int mAudioIdx = -1;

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
	private ArrayList<String> mLinksToLoad = new ArrayList<String>();

	private static final int LONG_TAP_DURATION = 300;

	/**
	 * Assigns every blank final above once. The values are the ones the code spells out where it
	 * uses them: the request codes of onActivityResult, the stages of command 141, the rows of
	 * R.array.more_items_edit, the merge modes of updateTargetAppend and the voice states.
	 */
	public _CardEditPage() {
		TAG = "CardEditPage";
		// The sender part of a change report, replaced by "<email> has" before mailing.
		FROM_PH = "I have";
		// Table format letters: "##[...]" holds a subset of them.
		TABLE_CONFIG = "HFLGSClcr";
		// An opening style tag directly followed by its closing tag.
		PATTERN_EMPTY_STYLES = Pattern.compile("<(b|i|big|small|sup|sub|u|s|mark|font|span|fs|fc|mc)\\b[^>]*></\\1>");
		// The workout plot and the workout pie.
		GRAPH_TITLES = new String[] { "Workout Duration", "Workouts" };
		EXTRA_GROUP_DURATION = 200;
		// Rows of the change list: field f of card c (0 = this card) is c * 8 + f.
		MULT_FIELD_IDX = 8;
		INSERT_SPAN_FLAGS = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
		COM_TAP_NAME = 1600;

		// positions in R.array.more_items_edit and mMtViewIds
		MT_INSERT = 0;
		MT_BUFFER = 1;
		MT_SWAP = 2;
		MT_ADD_MMF = 3;
		MT_TAKE_PHOTO = 4;
		MT_RECORD_AUDIO = 5;
		MT_LATEX = 6;
		MT_CLOZE = 7;
		MT_SEARCH = 8;
		MT_CONFIG = 9;
		MT_PREFS = 10;
		MT_ADD_STYLE = 11;
		MT_ADD_MEDIA = 12;
		MT_CTX_HELP = 13;
		MT_LOOKUP = 14;
		MT_TIPS = 15;
		MT_FAQ = 16;
		MT_SYMBOL = 17;
		MT_ALL_HELP = 18;

		// merge modes of updateTargetAppend; links are merged as friends
		TM_TWIN = 0;
		TM_SIBLING = 1;
		TM_FRIEND = 2;
		TM_CURR = 3;
		TM_CURR_NEW = 4;
		TM_LINK = 5;

		PREVIEW_DELAY = 500;

		// stages of command 141 (save changes and leave the card)
		SC_DIALOG = 0;
		SC_ACCEPT_WO_DIALOG = 2;
		SC_ACCEPT_AND_CREATE_NEXT = 5;
		SC_DISCARD_WO_DIALOG = 7;

		// request codes; 115, 116, 201, 207 and 208 are taken by the camera, the recorder, the
		// image page, MemoActivity and the app picker
		AR_FILE_SELECTOR = 0;
		AR_FRIENDS_LIST = 1;
		AR_FAMILY_JUMP = 2;
		AR_INSERT_TEXT = 3;
		AR_PREFS = 4;
		AR_SEARCH = 5;
		AR_EDIT_TEXT = 6;
		AR_LOOKUP = 7;
		AR_MULTI_LINE_CLIPBOARD = 8;
		AR_TOTAL_FITNESS = 9;
		AR_CONJUGATE = 10;
		AR_CLOZE_ASSISTANT = 11;
		AR_EDIT_IMAGE = 12;
		AR_ANNOTATE_IMAGE = 13;

		// mPeerButtons has four entries; from three peers on the icon sits above the name
		NUM_LINK_BUTTONS_WITH_ICON_ABOVE = 3;
		NUM_LINK_BUTTONS = 4;

		// change list rows for card settings
		IDX_ACTIVATE_CARD = 1000;
		IDX_ACTIVATE_ALL_CARDS = 1001;
		IDX_ANSWER_MODE = 1002;
		IDX_LEARNING_LEVEL = 1003;
		IDX_TAGS = 1004;

		VS_READY = 0;
		VS_PREPARE = 1;
		VS_RECORDING = 2;
		VS_BUSY = 3;
		VS_REDO = 4;
		VS_ERROR = 5;
		STATE_TEXTS = new String[] { "Start", "Wait", "Speak", "Busy", "Redo", "Retry" };
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CardEditPage", "onCreate.start");
        super.onCreate(savedInstanceState);

        final Intent intent;

        {
            // requestWindowFeature must run before setContentView, or Android throws
            // AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Tools.configOrientationChange(this); //before setContentView
            setContentView(R.layout.card_edit_page);

            mDisplayOrientation = getResources().getConfiguration().orientation;

            mContext = this;
            mActivity = this;
            mOnDismissListener = this;
            mCardEditPage = this;

            intent = getIntent();

            mCardIdx = intent.getIntExtra("cardIdx", 0);
            mTitle = intent.getStringExtra("title");

            mRestoreIdx   = intent.getIntExtra("restoreIdx", 0);
            mIsWizardGenerated = intent.getBooleanExtra("isWizardGenerated", false);
            mPreviousCardIdx = intent.getIntExtra("previousCardIdx", 2000000000);
            mIsNewCard = intent.getBooleanExtra("isNewCard", false);
            mILGotoCloze = intent.getBooleanExtra("IL2Cloze", false);
            mIsPlayCard = intent.getBooleanExtra("isPlayCard", false);
            mDefFields = intent.getStringArrayExtra("fields");

            mIsTotalFitness = intent.getBooleanExtra("TotalFitness", false);

            mFilterText = intent.getStringExtra("filterText");
            mOrderBy = intent.getStringExtra("orderBy");
            mFilterPos = intent.getIntExtra("filterPos", 0);
            mFilterMaxPos = intent.getIntExtra("filterMaxPos", -1);
            // When the extra is absent, mCardMode keeps the value it already holds.
            mCardMode = intent.getIntExtra("cardMode", mCardMode);

            mSearchPatternText = intent.getStringExtra("searchPattern");
            // Only new cards start by copying sticky fields.
            mCopyStickyFields = mIsNewCard;

            // Logging is wrapped so that a failure in it is reported instead of ending onCreate.
            try {
                Tools.logProg("CardEditPage.onCreate");
                Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode + ", cardIndex: " + mCardIdx + ", title:" + mTitle + ", restoreIndex:" + mRestoreIdx);
                Tools.logProg("isWizardGenerated: " + mIsWizardGenerated + ", previousCardIndex:" + mPreviousCardIdx + ", isNewCard:" + mIsNewCard + ", cardMode:" + mCardMode);
                if (mDefFields!=null) {
                    Tools.logProg("defFields: " + Tools.concatStringsCheckNulls(mDefFields, "+++"));
                }
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
            }
        }

        mDatabase = _ItemListPage.sDatabase;
        // The page reuses the database and top node held statically by _ItemListPage. When they
        // are absent, both are rebuilt here and stored back so that later pages share them.
        if ((mTopNode = _ItemListPage.sTopNode)==null) {
            try {
                mDatabase = new CardDatabase(this);
                mTopNode = new CardTopNode(mDatabase, null, "Database", false);
                mTopNode.setContext(this);
                FileIo.mTopNode = mTopNode;
                // The node database is read only when no async job is running. Otherwise the
                // rebuilt top node is left unread.
                if (!Settings.sAsyncRunning) {
                    mTopNode.readFromNodeDatabase();
                }
                _ItemListPage.sTopNode = mTopNode;
                _ItemListPage.sDatabase = mDatabase;
                Settings.readSettingsFromContext(getApplication());
                Tools.isLargeScreenWidth(this);
                // This throw is caught just below. The top node and database have already been
                // rebuilt and published to _ItemListPage, so the exception only reports that this
                // page started without a shared top node, and onCreate then carries on.
                throw new Exception("CardEditPage.onCreate: mTopNode==null");
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
            }
        }

        // This is reached when the shared database was null and no new one was made, for example
        // because the CardDatabase constructor threw above. The page reports the problem and
        // closes, since nothing below can work without a database.
        if (mDatabase==null) {
            try {
                throw new Exception("CardEditPage.onCreate: mDatabase==null");
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
                finish();
                return;
            }
        }

        {
            Tools.isLargeScreenWidth(mActivity);
            mTopNode.mWidthDivider = 3;
            mTopNode.setIsPortrait(Tools.sIsPortrait);

            {
                long randSeed = Card.randSeed;
                // The new seed is (nanoTime << k) ^ oldSeed, because << binds tighter than ^. The
                // shift k comes from bits 6 to 10 of the old seed, so it is 0 to 31. For example,
                // if (oldSeed >> 6) & 0x1f is 3, nanoTime is shifted left by 3 before the XOR.
                Card.randSeed = System.nanoTime()<<(int)((randSeed>>6)&0x1f)^randSeed;
            }
            mCartoonTexts = getResources().getTextArray(Settings.notExpertMode ? R.array.edit_cartoons : R.array.edit_expert_cartoons);

            // These six arrays run in parallel: index i refers to the same field slot, 0 to 7, in
            // each of them.
            mFieldGroupIds = new int [8];
            mFieldNameIds = new int [8];
            mFieldEditIds = new int [8];

            mFieldGroups = new ViewGroup [8];
            mFieldLabels = new TextView [8];
            mFieldEdits = new EditText [8];

            mPeerButtons = new Button [4];

            {
                mFieldGroupIds[0] = R.id.edit1_group;
                mFieldGroupIds[1] = R.id.edit2_group;
                mFieldGroupIds[2] = R.id.edit3_group;
                mFieldGroupIds[3] = R.id.edit4_group;
                mFieldGroupIds[4] = R.id.edit5_group;
                mFieldGroupIds[5] = R.id.edit6_group;
                mFieldGroupIds[6] = R.id.edit7_group;
                mFieldGroupIds[7] = R.id.edit8_group;

                mFieldNameIds[0] = R.id.head1_label;
                mFieldNameIds[1] = R.id.head2_label;
                mFieldNameIds[2] = R.id.head3_label;
                mFieldNameIds[3] = R.id.head4_label;
                mFieldNameIds[4] = R.id.head5_label;
                mFieldNameIds[5] = R.id.head6_label;
                mFieldNameIds[6] = R.id.head7_label;
                mFieldNameIds[7] = R.id.head8_label;

                mFieldEditIds[0] = R.id.field1_edit;
                mFieldEditIds[1] = R.id.field2_edit;
                mFieldEditIds[2] = R.id.field3_edit;
                mFieldEditIds[3] = R.id.field4_edit;
                mFieldEditIds[4] = R.id.field5_edit;
                mFieldEditIds[5] = R.id.field6_edit;
                mFieldEditIds[6] = R.id.field7_edit;
                mFieldEditIds[7] = R.id.field8_edit;
            }

            {
                Tools.initColorScheme(mContext);
                mEditsGroup = (ViewGroup)findViewById(R.id.left_over);

                // All eight group, label and edit ids must exist in card_edit_page. A missing one
                // makes findViewById return null, and the next call on it throws.
                for (int i=0; i<8; ++i) {
                    mFieldGroups[i] = (ViewGroup)mEditsGroup.findViewById(mFieldGroupIds[i]);
                    mFieldLabels[i] = (TextView)mFieldGroups[i].findViewById(mFieldNameIds[i]);
                    mFieldLabels[i].setOnClickListener(this);
                    // Labels get tags -1 to -8 and edits get tags 1 to 8. The sign tells a label
                    // from an edit, zero is never used, and the slot is -tag-1 for a label or
                    // tag-1 for an edit.
                    mFieldLabels[i].setTag(-i-1);

                    mFieldEdits[i] = (EditText)mFieldGroups[i].findViewById(mFieldEditIds[i]);
                    mFieldEdits[i].setOnFocusChangeListener(this);
                    mFieldEdits[i].setTag(i+1);
                    registerForContextMenu(mFieldEdits[i]);
                    mFieldEdits[i].addTextChangedListener(new NewInputTextWatcher());
                    mFieldEdits[i].setOnClickListener(this);
                    mFieldEdits[i].setOnTouchListener(this);
                    mFieldEdits[i].setOnKeyListener(this);

                    Tools.setEditTextBg(mFieldEdits[i]);

                    if (mIsTotalFitness) {
                        mFieldEdits[i].setBackgroundResource(R.drawable.none);
                        mFieldEdits[i].setTextColor(mContext.getResources().getColorStateList(R.color.edit_text_color));
                    }

                    mFieldLabels[i].setTextColor(getResources().getColorStateList(Tools.sIsBlackOnWhite ? R.color.edit_text_color_dark : R.color.edit_text_color));
                }
                // The text size is read from the first edit only, so all eight edits are expected
                // to share one size.
                mEditTextSize = mFieldEdits[0].getTextSize();

                mDownButton = (ImageButton)findViewById(R.id.down_button);
                mUpButton   = (ImageButton)findViewById(R.id.up_button);
                mDownButton.setOnLongClickListener(this);
                mUpButton.setOnLongClickListener(this);
                mOrderButton = (ImageButton)findViewById(R.id.order_button);

                mAnswerModeButton = (Button)findViewById(R.id.answer_mode_button);
                // The learning level button comes from a different view id in expert mode than in
                // other modes.
                mLearningLevelButton = (ImageButton)findViewById(Settings.isExpertMode ? R.id.learning_level_button : R.id.learning_level_button_2);
                mBookmarkedButton = (ImageButton)findViewById(R.id.bookmark_button);

                mPeerButtons[0] = (Button)mEditsGroup.findViewById(R.id.peer_1_button);
                mPeerButtons[1] = (Button)mEditsGroup.findViewById(R.id.peer_2_button);
                mPeerButtons[2] = (Button)mEditsGroup.findViewById(R.id.peer_3_button);
                mPeerButtons[3] = (Button)mEditsGroup.findViewById(R.id.peer_4_button);

                for (Button peerButton : mPeerButtons) {
                    peerButton.setBackgroundResource(Tools.sButtonColorId);
                }

                mPageGroup = (LinearLayout)findViewById(R.id.page);
                mPageGroup.setBackgroundColor(Tools.sPageColors[0]);

                // A ViewStub can be inflated only once, because it removes itself from its parent.
                // Each stub here is therefore inflated exactly once per onCreate.
                mTitlebar = (ViewGroup)((ViewStub)findViewById(R.id.titlebar_stub)).inflate();
                mTitlebar.setBackgroundColor(Tools.sBarColorBg);
                mTitleImage = (ImageButton)mTitlebar.findViewById(R.id.title_image);

                mTitleImage.setOnLongClickListener(this);
                mTitleImage.setOnClickListener(this);
                mTitleImage.setOnTouchListener(this);

                mTitleView = (TextView)mTitlebar.findViewById(R.id.title_view);
                mRelGroup = (RelativeLayout)findViewById(R.id.rel_group);
                mRelGroup.setOnTouchListener(this);
                mScrollView = (ScrollView)findViewById(R.id.scroll_view);
                mScrollView.setOnTouchListener(this);
                mNodeButton = (Button)mTitlebar.findViewById(R.id.node_button);
                mNodeButton.setOnLongClickListener(this);

                mSearchButton = (ImageButton)mTitlebar.findViewById(R.id.search_button);
                mLookupButton = (ImageButton)mTitlebar.findViewById(R.id.lookup_button);
                mSearchButton.setOnLongClickListener(this);
                mHelpButton = mTitlebar.findViewById(R.id.help_button);
                if (Settings.sMoveCtxHelp) {
                    mHelpButton.setVisibility(View.GONE);
                }
                mMoreMenuButton = (ImageButton)mTitlebar.findViewById(R.id.more_menu_button);
                mLookupButton.setOnLongClickListener(this);

                ViewGroup titlebarExtra = (ViewGroup)((ViewStub)mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();
                mUndoButton = (ImageButton)titlebarExtra.findViewById(R.id.undo_button);
                mUndoButton.setVisibility(View.VISIBLE);
                mRedoButton = (ImageButton)titlebarExtra.findViewById(R.id.redo_button);

                mTagsLabel = (TextView)findViewById(R.id.tags_label);
                mTagsButton = (Button)findViewById(R.id.tags_button);
                if (Settings.isExpertMode) {
                    mTagsLabel.setVisibility(View.VISIBLE);
                    mTagsButton.setVisibility(View.VISIBLE);
                }

                mAddFamilyButton = (ImageButton)findViewById(R.id.add_family_button);
                mSimilarCardsButton = (ImageButton)findViewById(R.id.similar_cards_button);
                mSimilarCardsButton.setOnLongClickListener(this);
                if (Settings.isExpertMode) {
                    mSimilarCardsButton.setVisibility(View.VISIBLE);
                }
                mPeerLabel = (TextView)findViewById(R.id.peer_label);
                if (Settings.isExpertMode) {
                    mPeerLabel.setOnLongClickListener(this);
                }
                mPeerMoreButton = (ImageButton)findViewById(R.id.peer_more_button);

                mAddFamilyButton.setBackgroundResource(Tools.sButtonColorId);
                mSimilarCardsButton.setBackgroundResource(Tools.sButtonColorId);
                mPeerMoreButton.setBackgroundResource(Tools.sButtonColorId);

                if (Settings.notExpertMode && !mIsTotalFitness) {
                    mEditHintsGroup = (ViewGroup)findViewById(R.id.edit_hints_group);
                    mEditHintsGroup.setVisibility(View.VISIBLE);
                    mEditHintsCheckbox = (CheckBox)findViewById(R.id.edit_hints_checkbox);
                    mEditHintsCheckbox.setChecked(Settings.testInitialContextHelpFlag(24));
                }

                if (Settings.isExpertMode) {
                    // The null check keeps the overlay stub from being inflated a second time.
                    if (mNavigateOverlayGroup==null) {
                        mNavigateOverlayGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_navigate_overlay)).inflate();
                        mCardSwitchButton = (Button)mNavigateOverlayGroup.findViewById(R.id.card_switch_button);
                        mAddCardButton = (ImageButton)mNavigateOverlayGroup.findViewById(R.id.add_card_button);
                        mNextCardButton = (Button)mNavigateOverlayGroup.findViewById(R.id.next_card_button);
                        mCardSwitchButton.setOnLongClickListener(this);
                        mCardSwitchButton.setOnTouchListener(this);
                        mDoneButton = (ImageButton)mNavigateOverlayGroup.findViewById(R.id.done_button);
                        mDoneButton.setOnLongClickListener(this);
                    }
                    // Of the two navigation buttons, a new card shows the next-card button and an
                    // existing card shows the switch button.
                    if (mIsNewCard) {
                        mNextCardButton.setVisibility(View.VISIBLE);
                    } else {
                        mCardSwitchButton.setVisibility(View.VISIBLE);
                    }
                    // Without a filter, the switch button is hidden again whatever was set above,
                    // and the add button shows only for existing cards.
                    if (mFilterText==null) {
                        mCardSwitchButton.setVisibility(View.GONE);
                        mAddCardButton.setVisibility(mIsNewCard ? View.GONE : View.VISIBLE);
                    } else {
                        mDoneButton.setImageResource(R.drawable.fab_edit_learn);
                    }
                    // Total fitness mode hides the done button in every case.
                    mDoneButton.setVisibility(mIsTotalFitness ? View.GONE : View.VISIBLE);
                }

                // Left-side icons need all three flags at once: the setting, landscape orientation
                // and text buttons enabled. This choice selects the voice and cloze button
                // backgrounds below.
                mShowIconsOnLeft = Settings.sLandscapeTextButtons && Tools.sIsLandscape && Tools.sEnableTextButtons;
                mFunctionsGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_text)).inflate();
                mFunctionsGroup.setBackgroundColor(Tools.sBarColorBg);
                mTextBlocksButton = mFunctionsGroup.findViewById(R.id.text_blocks_button);
                mAddSymbolButton = mFunctionsGroup.findViewById(R.id.add_symbol_button);
                mBufferButton = mFunctionsGroup.findViewById(R.id.buffer_button);
                mClozeAssistantButton = mFunctionsGroup.findViewById(R.id.cloze_assistant_button);
                mAddStyleButton = mFunctionsGroup.findViewById(R.id.add_style_button);
                mAddMediaButton = mFunctionsGroup.findViewById(R.id.add_media_button);
                mAddVoiceButton = mFunctionsGroup.findViewById(R.id.add_voice_button);
                mSwapButton = mFunctionsGroup.findViewById(R.id.swap_button);
                mMoreButton = mFunctionsGroup.findViewById(R.id.more_button);

                // In non-expert mode these lookups replace the text-function references taken from
                // mFunctionsGroup with the copies in the bottom group. The listeners and
                // backgrounds set below must come after this block so that they attach to the
                // buttons actually used.
                if (Settings.notExpertMode) {
                    mBottomGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_bottom_group)).inflate();
                    Tools.revertOrderIfNeeded(mBottomGroup);
                    mOkButton = mBottomGroup.findViewById(R.id.ok_button);
                    mDiscardButton = mBottomGroup.findViewById(R.id.cancel_button);
                    mCreateNewButton = (ImageButton)mBottomGroup.findViewById(R.id.create_new_button);
                    mCreateNextButton = (Button)mBottomGroup.findViewById(R.id.create_next_button);
                    mTextBlocksButton = mBottomGroup.findViewById(R.id.text_blocks_button);
                    mAddSymbolButton = mBottomGroup.findViewById(R.id.add_symbol_button);
                    mAddStyleButton = mBottomGroup.findViewById(R.id.add_style_button);
                    mAddMediaButton = mBottomGroup.findViewById(R.id.add_media_button);
                    mAddVoiceButton = mBottomGroup.findViewById(R.id.add_voice_button);
                    mClozeAssistantButton = mBottomGroup.findViewById(R.id.cloze_assistant_button);

                    mOkButton.setBackgroundResource(Tools.sButtonColorId);
                    mDiscardButton.setBackgroundResource(Tools.sButtonColorId);
                    mCreateNewButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
                    mCreateNextButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
                    mCreateNextButton.setVisibility(mIsNewCard ? View.VISIBLE : View.GONE);
                    mTitleImage.setImageResource(R.drawable.ic_tab_edit);
                }

                mTextBlocksButton.setOnClickListener(this);
                mAddSymbolButton.setOnClickListener(this);
                mAddSymbolButton.setOnLongClickListener(this);
                if (Settings.isExpertMode) {
                    mAddSymbolButton.setOnTouchListener(this);
                }
                mAddStyleButton.setOnLongClickListener(this);

                mAddVoiceButton.setVisibility(View.VISIBLE);
                mAddVoiceButton.setBackgroundResource(Settings.isExpertMode ? (mShowIconsOnLeft ? R.drawable.w_black_left_line_button : R.drawable.bottom_button) : Tools.sButtonColorId);

                mAddVoiceButton.setOnLongClickListener(this);
                mClozeAssistantButton.setOnLongClickListener(this);
                mClozeAssistantButton.setBackgroundResource(Settings.isExpertMode ? (mShowIconsOnLeft ? R.drawable.w_black_left_line_button : R.drawable.bottom_button) : Tools.sButtonColorId);

                if (mIsTotalFitness) {
                    setFitnessMode(true);
                    showFitnessStat();
                }

                // && binds tighter than ||, so this reads as (cartoon mode, flag 99 and not
                // expert) or (fewer than 100 days past the reference, flag 106 and expert mode).
                // Either branch also needs a screen taller than 2.5 inches and a tour step of at
                // least 15.
                if ((inCartoonMode() && Settings.testInitialContextHelpFlag(99) && Settings.notExpertMode
                      || Settings.sUniqueDaysUsed<Settings.sSmileyManUniqueDaysRef+100
                        && Settings.testInitialContextHelpFlag(106) && Settings.isExpertMode)
                 && Tools.sScreenHeightInInch>2.5f && Settings.sTourStep>=15
                ) {
                    initBubbleGroup(null);
                }
                // With the bubble group needing step 15 or more, tour steps 13 and 14 get neither
                // the bubble group nor this delayed accent task.
                if (Settings.sTourStep<13) {
                    mHandler.postDelayed(mAccentTask, 100);
                }

                if (Tools.sIsTablet || Tools.sIsLandscape) {
                    if (Tools.sScreenWidthInInch>4) {
                        mPreviewGroup = (ViewGroup)((ViewStub)findViewById(R.id.preview_stub_side)).inflate();
                        mPreview[0] = (WebView)mPreviewGroup.findViewById(R.id.edit_preview_back);
                        mPreview[0].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        mPreview[0].setBackgroundColor(0x00000000); // transparency
                        mPreview[0].getSettings().setAllowFileAccess(true);
                        WebSettings settings = mPreview[0].getSettings();
                        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);

                        settings.setJavaScriptEnabled(true);
                        mPreview[0].setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                        // Media in the preview may start without a tap from the user.
                        settings.setMediaPlaybackRequiresUserGesture(false);
                    }
                }
                setButtonVisibility(true);

                // Peer and family buttons stay enabled only for card mode 0, a missing title, or
                // one of the two default page titles. Any other titled mode disables them.
                if (mCardMode==0 || mTitle==null || mTitle.equals(getString(R.string.card_edit_page)) || mTitle.equals(getString(R.string.add_card_button))) {
                    if (mTitle==null) {
                        try {
                            // The throw and catch only report the missing title. The title is then
                            // set to an empty string so that later uses of it do not hit null.
                            throw new Exception("mTitle == null");
                        } catch (Exception ex) {
                            mTitle = "";
                            Tools.handleException(mContext, mHandler, ex);
                        }
                    }
                } else {
                    // NUM_LINK_BUTTONS must not exceed the four entries of mPeerButtons, or this
                    // loop throws ArrayIndexOutOfBoundsException.
                    for (int i=0; i<NUM_LINK_BUTTONS; ++i) {
                        mPeerButtons[i].setEnabled(false);
                    }
                    mPeerMoreButton.setEnabled(false);
                    mAddFamilyButton.setEnabled(false);
                }
            }

            mLargeWidth = Tools.isLargeScreenWidth(mActivity);
            // Restored state overrides the intent values read above. Keys read without a default
            // come back as 0 when missing, so filterMaxPos becomes 0 here even though the intent
            // default was -1.
            if (savedInstanceState!=null) {
                mRestoreCardInvalid = savedInstanceState.getBoolean("restoreCardInvalid", true);
                mSelStart   = savedInstanceState.getInt("selStart", 0);
                mSelEnd     = savedInstanceState.getInt("selEnd", 0);
                mSelIdx     = savedInstanceState.getInt("selIdx", 0);
                mPhotoIdx   = savedInstanceState.getInt("photoIdx", -1);
                mAudioIdx   = savedInstanceState.getInt("audioIdx", -1);
                mFileName   = savedInstanceState.getString("filename");
                mFields     = savedInstanceState.getStringArray("fields");
                mComCode    = savedInstanceState.getInt("commandCode");
                mComStage   = savedInstanceState.getInt("commandStage");
                mBottomExtraGroupVisibleId = savedInstanceState.getInt("bottomExtraGroupVisibleId");
                mFilterPos  = savedInstanceState.getInt("filterPos");
                mFilterMaxPos = savedInstanceState.getInt("filterMaxPos");
                mInEditMode = savedInstanceState.getBoolean("inEditMode");
                mHasClozeAssistantChanges = savedInstanceState.getBoolean("hasClozeAssistantChanges");
                // A restored page must not copy sticky fields again, even when it was opened as a
                // new card.
                mCopyStickyFields = false;
                String [] clozeContentStrings = savedInstanceState.getStringArray("clozeContents");
                String [] clozeContentIdxStrings = savedInstanceState.getStringArray("clozeCardIdxs");
                mDirectQuit = savedInstanceState.getBoolean("directQuit", false);
                mNewClozeCardsAdded = savedInstanceState.getBoolean("newClozeCardsAdded", false);
                if (clozeContentStrings!=null) {
                    // The capacity of 1.5 times the entry count keeps the map under the 0.75 load
                    // factor. For example, 10 entries give 15, which rounds up to 16 with a
                    // threshold of 12, so no rehash happens while filling.
                    mClozeContentIdxMap = new HashMap<>(clozeContentStrings.length*3/2);
                    // Filling runs from the last entry to the first, so for a duplicate content
                    // string the lowest index wins. clozeCardIdxs must be at least as long as
                    // clozeContents.
                    for (int i=clozeContentStrings.length-1; i>=0; --i) {
                        mClozeContentIdxMap.put(clozeContentStrings[i], clozeContentIdxStrings[i]);
                    }
                }

                mEnforceFieldToBeTwin = savedInstanceState.getBooleanArray("enforceFieldToBeTwin");

                // The empty default also stands in for a null value, so the isEmpty checks never
                // see null.
                String undoList = savedInstanceState.getString("undoList", "");
                String redoList = savedInstanceState.getString("redoList", "");
                if (!undoList.isEmpty()) {
                    restoreUndoList(undoList);
                }
                if (!redoList.isEmpty()) {
                    restoreRedoList(redoList);
                }

                // After a restore, the saved pattern text replaces the one from the intent. When
                // none was saved, the empty default means no pattern is compiled.
                mSearchPatternText = savedInstanceState.getString("searchPatternText", "");
                if (mFields!=null) {
                    Log.d("CardEditPage", "FieldsOC: " + Tools.concatStringsCheckNulls(mFields, "+++"));
                }
            }
            if (mSearchPatternText!=null && !mSearchPatternText.isEmpty()) {
                // Pattern.compile throws PatternSyntaxException for invalid text, and nothing here
                // catches it.
                mSearchPattern = Pattern.compile(mSearchPatternText);
            }

            mEditsGroup.setOnTouchListener(this);

            // Only when the caller asks for the keyboard does the first field take focus.
            // Otherwise the soft keyboard starts hidden.
            if (intent.getBooleanExtra("enableKeyboard", false)) {
                mFieldEdits[0].requestFocus();
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            {
                TextView saveHint = (TextView)findViewById(R.id.save_hint);
                saveHint.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CardEditPage", "onStart.start");
        Tools.logProg("CardEditPage.onStart");
        // setEnableContextHelp runs between saving and restoring mComCode, so any pending command
        // code survives the call unchanged.
        int comCodeSaved = mComCode;

        setEnableContextHelp(false, false);
        mComCode = comCodeSaved;

        mCard = new Card("cardForEdit");
        String[] arOrHe = { "Arabic (Ar)", "Hebrew (He)" };

        if (Settings.isExpertMode) {
            if (mFilterText != null) {
                Log.v("CardEdit", "mFilterPos: " + mFilterPos);

                // In filtered mode the card index comes from column 0 of the cursor row at
                // mFilterPos; with no cursor or an out-of-range position, the previous mCardIdx is
                // kept.
                if (mCursor != null && mCursor.moveToPosition(mFilterPos))
                    mCardIdx = mCursor.getInt(0);

                // The left arrow is dropped on the first filter result (position 0 or less) and
                // for a new card.
                mCardSwitchLeftId = mFilterPos <= 0 || mIsNewCard ? 0
                        : R.drawable.ic_button_prev;
                mCardSwitchRightId = (mFilterPos >= mFilterMaxPos - 1 && mFilterMaxPos != -1 || mIsNewCard)
                                && (!Settings.isExpertMode || !mIsNewCard) ? 0 : R.drawable.ic_button_next;
                mCardSwitchButton.setCompoundDrawablesWithIntrinsicBounds(
                        mCardSwitchLeftId, 0, mCardSwitchRightId, 0
                );
                mCardSwitchButton.setVisibility(
                        mCardSwitchLeftId != 0 || mCardSwitchRightId != 0 ? !mIsNewCard ? View.VISIBLE
                                : View.GONE
                                : View.GONE
                );
            }

            Settings.getBookmarkedList();
            // Bookmarks are a comma-separated list of card indexes; the icon shows whether the
            // current index is in it.
            mBookmarkedList = Settings.sBookmarkedList.split(",");
            mBookmarkedButton.setVisibility(View.VISIBLE);
            mBookmarkedButton.setImageResource(
                    Tools.findInStrings(mBookmarkedList, String.valueOf(mCardIdx)) >= 0
                            ? R.drawable.ic_flash_marked
                            : R.drawable.ic_flash_non_marked
            );
        }

        // Everything below reads mCard, so a failed read stops setup after the alert.
        if (!mCard.readCard(mDatabase, mCardIdx)) {
            Alerts.oneButton(mContext, R.string.error_card_cannot_be_read);
            return;
        }

        mNode = mTopNode.getNode(mCard.itemPathElems);

        if (mNode == null) {
            Tools.logProg("mNode == null, itemPath: "
                    + Tools.concatStrings(mCard.itemPathElems, "/"));
            Settings.setGeneralFlag(2);
            // The exception is thrown and caught at once so Tools.handleException receives a real
            // exception for the missing node before the page closes.
            try {
                throw new Exception("CardEdit: mNode is null");
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
                finish();
            }
            return;
        }


        // Fields past the node's visible count are still shown when they hold text: a node showing
        // 3 fields whose field at index 5 is filled ends with nFieldsToShow = 6. Eight fields are
        // assumed.
        nFieldsToShow = mNode.getFieldsToShow();
        for (int i = nFieldsToShow; i < 8; i++) {
            if (!mCard.fields[i].isEmpty()) {

                nFieldsToShow = i + 1;
            }
            mLastCursorPosition[i] = mCard.fields[i].length();
        }

        if (Settings.isExpertMode || mCard.answerMode >= 0) {
            findViewById(R.id.answer_mode_label).setVisibility(View.VISIBLE);
            mAnswerModeButton.setVisibility(View.VISIBLE);
            mAnswerModeButton.setOnLongClickListener(this);
        }

        if (Settings.isExpertMode || mCard.learningLevel >= 0) {
            mLearningLevelButton.setOnLongClickListener(this);
        }

        if (mCard.fields != null)
            Log.d("CardEditPage", "cFieldsOS: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        // Fields kept from an earlier pass replace those just read from the database; otherwise a
        // copy of the database fields becomes the baseline. The arrays are cloned so edits to one
        // never change the other.
        if (mFields != null) {
            mCard.fields = mFields.clone();
            Log.d("CardEditPage", "mFieldsOS: " + Tools.concatStringsCheckNulls(mFields, "+++"));
        } else
            mFields = mCard.fields.clone();

        hintMerges();

        // Edits 1 to 3 follow the node's three languages; only the exact names "Arabic (Ar)" and
        // "Hebrew (He)" switch a field to right-to-left.
        mFieldEdits[0].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage1()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        mFieldEdits[1].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage2()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        mFieldEdits[2].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage3()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);

        // The restore slot takes the card's current state, and an earlier slot holding the same
        // card gets a copy of those fields. The flag is cleared so this runs once.
        if (mRestoreCardInvalid && mRestoreIdx >= 0) {
            mDatabase.cardsForRestore[mRestoreIdx].fields = mCard.fields.clone();
            mDatabase.cardsForRestore[mRestoreIdx].cardIdx = mCard.cardIdx;
            mDatabase.cardsForRestore[mRestoreIdx].answerMode = mCard.answerMode;
            mDatabase.cardsForRestore[mRestoreIdx].learningLevel = mCard.learningLevel;
            mDatabase.cardsForRestore[mRestoreIdx].tags = mCard.tags;

            for (int i = 0; i < mRestoreIdx - 1; i++) {
                if (mDatabase.cardsForRestore[i].cardIdx == mCard.cardIdx) {
                    mDatabase.cardsForRestore[i].fields = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                    mDatabase.cardsForRestore[i].answerMode = mCard.answerMode;
                    mDatabase.cardsForRestore[i].learningLevel = mCard.learningLevel;
                    mDatabase.cardsForRestore[i].tags = mCard.tags;
                    break;
                }
            }

            mRestoreCardInvalid = false;
        }

        if (Settings.notExpertMode || mIsTotalFitness) {

            setEditHints();
        }

        if (mAddVoiceGroup != null)
            initVoice(Math.max(0, mSelIdx));

        if (mNode.isMappingWithArticleIn3() && _ItemListPage.sLanguageArticles.get(mNode.getLanguage2()) != null) {
            ImageButton btn = (ImageButton) findViewById(R.id.field3_button);
            btn.setVisibility(View.VISIBLE);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_play_gender_me);
            // The icon is scaled to 42/56 of its size, so 56 px becomes 42 px.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*42/56, bitmap.getHeight()*42/56, false);
            btn.setImageBitmap(bitmap);
        }

        _CardViewPage.fillConjugates();
        handleVerbixButton(mCard.fields[4]);
        // && binds tighter than ||: the button shows when the node maps a conjugation table and
        // field 4 is empty, or whenever field 4 starts with "v1".
        if (mNode.isMappingWithConjugationTable() && mFieldEdits[3].getText().length() == 0
                || mFieldEdits[3].getText().toString().startsWith("v1")
        ) {
            ImageButton button = (ImageButton) findViewById(R.id.field4_button);
            button.setVisibility(View.VISIBLE);
            button.setOnLongClickListener(this);
        }

        if (mNode.getFeatures().contains("T")) {
            View btn = findViewById(R.id.field5_button);
            btn.setVisibility(View.VISIBLE);
            btn.setOnLongClickListener(this);
        }
        String[] stickyFields = mNode.getStickyFields();

        if (mCopyStickyFields) {
            StringBuilder message = new StringBuilder();
            // Sticky values fill only empty fields. With fields at index 1 and 4 filled, the
            // message grows to ", #2, #5" and is finished as "Field #2, #5 set to sticky value".
            for (int i = 0; i < 8; i++)
                if (stickyFields[i].length() > 0 && mCard.fields[i].length() == 0) {
                    mCard.fields[i] = stickyFields[i];
                    message.append(", #").append(i + 1);
                }
            if (message.length() > 0) {
                message.delete(0, 1).insert(0, "Field").append(" set to sticky value");
                Alerts.shortToast(mContext, message);
            }
        }
        for (int i = 0; i < nFieldsToShow; i++)
            setStickyIcon(i, stickyFields[i].length() > 0);

        mAnswerModeButton.setTag(mCard.answerMode);
        mLearningLevelButton.setTag(mCard.learningLevel);

        if (mFields == null) {
            // The placeholder tells a missing "fields" entry from a stored empty string; the -1
            // limit keeps trailing empty fields, so "a\t\t" yields three entries.
            String placeholer = "uNdEf";
            String fieldsJoined = getCardPrefs().getString("fields", placeholer);
            if (!fieldsJoined.equals(placeholer))
                mFields = fieldsJoined.split("\t", -1);

            if (mFields != null)
                Log.d("CardEditPage", "mFieldsOS: " + fieldsJoined);
            Log.v("CardEditPage", "mFieldsOR: " + Tools.concatStringsCheckNulls(mFields, "+++"));
        }


        if (mDefFields != null) {
            // A single default value, or one with an empty second part, goes into the first empty
            // of fields 1 and 2, else is appended to field 1 after a space.
            if (mDefFields.length < 2
                    || mDefFields[1].equals("") && mDefFields.length == 2)
                if (mCard.fields[0].equals(""))
                    mCard.fields[0] = mDefFields[0];
                else if (mCard.fields[1].equals(""))
                    mCard.fields[1] = mDefFields[0];
                else
                    mCard.fields[0] = mCard.fields[0] + " " + mDefFields[0];
            else {
                for (int i = 0; i < mDefFields.length; i++) {
                    // A default already at the end of its field is not added again, so "big" with
                    // "cat" becomes "big cat" while "cat" stays "cat".
                    if (!mCard.fields[i].endsWith(mDefFields[i])) {
                        if (mCard.fields[i].equals(""))
                            mCard.fields[i] = mDefFields[i];
                        else
                            mCard.fields[i] = mCard.fields[i] + " " + mDefFields[i];
                    }

                }
            }
        }

        // The share target path has the form itemPath/cardIdx.
        Settings.setLatestShareTargetPath(mCard.itemPath + "/" + mCard.cardIdx);

        if (mNode == null) {
            mComCode = 58;
            Alerts.oneButton(mContext,
                    mOnDismissListener,
                    R.string.err_lost_card,
                    R.string.ok_button,
                    new String[]{mCard.itemPath});
            return;
        }

        setEditVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume within 700 ms of the last handled one is ignored; mLastResume moves only on
        // handled resumes.
        if (System.currentTimeMillis() - mLastResume < 700)
            return;
        mLastResume = System.currentTimeMillis();

        Log.d("CardEditPage", "onResume.start");
        mTimeResumed = System.currentTimeMillis();
        // Text listeners stay disabled while the fields are filled from code, so these changes are
        // not taken as user edits; they are re-enabled only after all fields and inserts are
        // loaded.
        mAllowOnTextListener = false;
        Tools.logProg("CardEditPage.onResume");

        if (mNode == null) {
            finish();
            return;
        }

        mNodeButton.setText(Tools.addIconsCurly(mContext, mCard.nodeName, 1));
        mNodeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        mFieldIsLong = new boolean[8];
        mHasLongFields = false;
        mHasSearchResults = false;

        Log.v("CardEditPage", "card.fieldsOR: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        int selStart = 0;
        int selEnd = 0;

        for (int i = 0; i < 8; i++) {
            mFieldLabels[i].setText(Tools.addIconsCurly(mContext,
                    mNode.getFieldNames()[i].replace("<br>", "\n"), 0));

            mAllowOnTextListener = false;

            // The focused field's selection is read before setText replaces its content and put
            // back only when it still lies inside the new text.
            if (mFieldEdits[i].hasFocus()) {
                selStart = mFieldEdits[i].getSelectionStart();
                selEnd = mFieldEdits[i].getSelectionEnd();
            }

            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[i], mSelectionStart));

            if (mSearchPattern != null)
                addSearchMarks(mFieldEdits[i]);

            // A field with more than 10 line breaks counts as long and brings up the scroll
            // buttons.
            mFieldIsLong[i] = Tools.countOccurrences(mCard.fields[i], '\n') > 10;
            mHasLongFields = mHasLongFields || mFieldIsLong[i];

            // Text of 500 or more characters starts at 80% size; style letters then multiply it,
            // so "Gs" on a 40 px base gives 40 × 1.4 × 0.85 = 47.6 px.
            float textSize = mCard.fields[i].length() < 500 ? mEditTextSize : mEditTextSize * 0.8f;
            String styles = mNode.getFieldStyles()[i];
            if (styles.contains("G")) textSize *= 1.4f;
            if (styles.contains("g")) textSize *= 1.2f;
            if (styles.contains("s")) textSize *= 0.85f;
            mFieldEdits[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            if (mFieldEdits[i].hasFocus() && selStart < mFieldEdits[i].getText().length() && selEnd < mFieldEdits[i].getText().length())
                mFieldEdits[i].setSelection(selStart, selEnd);
        }

        // An advanced text block in field 1 sets it to 80% size, replacing whatever the style
        // letters gave.
        if (Constants.ANY_ADV_TEXT_BLOCK.matcher(mCard.fields[0]).find())
            mFieldEdits[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditTextSize * 0.8f);

        mDownButton.setVisibility(mHasLongFields || mHasSearchResults ? View.VISIBLE : View.GONE);
        mUpButton.setVisibility(mHasLongFields || mHasSearchResults ? View.VISIBLE : View.GONE);

        if (mHasSearchResults) {
            getSearchMarkPositions();
            initBubbleGroup(mSearchMarkPositions.length + " result(s) found");
        }

        if (mHasLongFields || mHasSearchResults)
            mHandler.postDelayed(this::setSaveViewHeight, 1000);

        if (mIsTotalFitness) {
            setFitnessMode(true);
        }

        if (mNode.getFeatures().contains("T")) {
            String wt = mFieldEdits[4].getText().toString();
            View btn = findViewById(R.id.field5b_button);
            // The word-type button appears only for non-empty field 5 text that is neither a known
            // word type nor "[Info]".
            if (!mIgnoreWordType && mNode.getFeatures().contains("T")
                    && !wt.isEmpty() && !Constants.WORD_TYPE_PATTERN.matcher(wt).matches() && !wt.equals("[Info]"))
                btn.setVisibility(View.VISIBLE);
            else
                btn.setVisibility(View.GONE);
        }

        setTitleString();
        setButtonVisibility(true);
        setLinkButton();

        if (mDoInsertText) {
            if (mAppendToFieldsFromAR == null && mReplaceFieldsFromAR == null) {
                // The selection covers the inserted file name, skipping a leading space: mSelStart
                // 10 with " a.jpg" selects 11 to 16. If that range fails, the name is taken to end
                // the text.
                mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, mNewText, mSelectionStart));
                try {
                    mFieldEdits[mSelIdx].setSelection(mSelStart + (mFileName.startsWith(" ") ? 1 : 0),
                            mSelStart + mFileName.length());
                } catch (Exception ex) {
                    try {
                        mSelStart = mFieldEdits[mSelIdx].length() - mFileName.length();
                        mFieldEdits[mSelIdx].setSelection(mSelStart, mSelStart + mFileName.length());
                    } catch (Exception e) {
                        Tools.logProg("mFieldEdits[mSelIdx]: " + mFieldEdits[mSelIdx]);
                        Tools.logProg("mFileName: " + mFileName);
                        Tools.handleException(mContext, mHandler, e);
                    }
                }
            } else {
                // Appended text is set apart from existing content by a newline; only the first
                // four fields take part, and append wins over replace.
                if (mAppendToFieldsFromAR != null) {
                    mFields = mCard.fields.clone();
                    for (int i = 0; i < 4; i++) {
                        if (mAppendToFieldsFromAR[i] != null && !mAppendToFieldsFromAR[i].isEmpty()) {
                            if (!mFields[i].isEmpty()) {
                                mFields[i] += "\n";
                            }
                            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mFields[i] +
                                    mAppendToFieldsFromAR[i], mSelectionStart));
                        }
                    }
                } else if (mReplaceFieldsFromAR != null) {
                    for (int i = 0; i < mReplaceFieldsFromAR.length; i++) {
                        // A null replacement leaves that field as it is.
                        if (mReplaceFieldsFromAR[i] != null)
                            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext,
                                    mReplaceFieldsFromAR[i], mSelectionStart));
                    }
                }
            }
            // The pending insert is cleared so it is applied only once.
            mDoInsertText = false;
        }

        if (mConvertLinks) {
            convertLinks();
        }

        // A direct quit is run as a dismissal with command 141, stage 2, then cleared so it fires
        // once.
        if (mDirectQuit && !isFinishing()) {
            mComCode = 141;
            mComStage = 2;
            onDismiss(null);
            mDirectQuit = false;
        }

        if (Settings.testInitialContextHelpFlag(36))
            mFieldLabels[0].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_top_tip, 0, 0);
        mAllowOnTextListener = true;
        setAnswerModeFromCard();
        setTagsFromCard();
        setLearningLevelFromCard();
        loadPreviews();

        // A bottom panel open before whose view is not built yet is reopened by resetting the id
        // and replaying its button click; an existing voice panel gets a fresh recognizer in place
        // of the old one.
        if (mBottomExtraGroupVisibleId == R.id.add_voice_group) {
            if (mAddVoiceGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddVoiceButton);
            } else {
                destroyRecognizer();
                mRecognizer = SpeechRecognizer
                        .createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(this);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.add_media_group) {
            if (mAddMediaGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddMediaButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.text_blocks_group) {
            if (mTextBlocksSwitcher == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mTextBlocksButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.special_group) {
            if (mTextBlocksSwitcher == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddSymbolButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.add_style_group) {
            if (mAddStyleGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddStyleButton);
            }

        }

        if (mILGotoCloze) {
            onClick(R.id.cloze_assistant_button);
        }

        mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
        mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp
                ? View.VISIBLE : View.GONE);

        if (Settings.sShowTimings)
            Toast.makeText(mContext, mProfiler.getTotal(), Toast.LENGTH_SHORT).show();

        Settings.sLastClickTime = SystemClock.elapsedRealtime();
    }


	@Override
	public void onPause() {

        super.onPause();
        Log.d("CardEditPage", "onPause.start");

        // This records the time spent since onResume.
        int timeSearched = (int) (System.currentTimeMillis() - mTimeResumed);
        Settings.incTrackedValue(mContext, 3, timeSearched, true);

        /* Log for debug. */
        Tools.logProg("CardEditPage.onPause");

        if (mNode != null) {
            SharedPreferences.Editor prefsEditor = getCardPrefs().edit();

            // The current state goes onto the undo list before the per-card preferences are
            // written or cleared.
            addCurrentToUndoList(readoutViewsToCard());
            // A finishing page with no default fields drops its saved draft. Otherwise the fields
            // are kept tab-joined for a later restore.
            if (isFinishing() && mDefFields == null) {
                prefsEditor.clear();
                Log.d("CardEditPage", "FieldsOP: clear");
            } else {
                prefsEditor.putString("fields", Tools.concatStrings(mCard.fields, "\t"));
                if (mCard.fields != null)
                    Log.d("CardEditPage", "FieldsOP: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
                if (mCard.fields != null)
                    mFields = mCard.fields.clone();
                if (mFields != null)
                    Log.d("CardEditPage", "mFieldsOP: " + Tools.concatStringsCheckNulls(mFields, "+++"));
            }
            prefsEditor.apply();

            // The database check is skipped when nothing differs from the restore copy.
            if (!mCardChangeFlags.isEmpty()) {
                rewriteCardIfChanged();
            }
        }

        mTopNode.saveToNodeDatabase("_CardEditPage.onPause");

        mDatabase.addToLastCardsEdited(mCard.cardIdx);

        destroyRecognizer();
    }

	private void destroyRecognizer() {
		if (mRecognizer != null) {
            try {
                stopListening();
                mRecognizer.cancel();
                mRecognizer.destroy();
            } catch (IllegalArgumentException e) {
                // A "Service not registered" failure is swallowed. Anything else is reported, and
                // the recognizer is dropped either way.
                if (!e.getMessage().contains("Service not registered: android.speech.SpeechRecognizer")) {
                    Tools.handleException(mContext, mHandler, e);
                }
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
            }
        	mRecognizer = null;
        }
	}
	
    private final SharedPreferences getCardPrefs() {
    	// Each card gets its own preferences file, keyed by cardIdx, so drafts of different cards
    	// never mix.
    	return getSharedPreferences(getPackageName() + "_cardIdx_" + mCard.cardIdx,
                MODE_PRIVATE);
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putBoolean("restoreCardInvalid", mRestoreCardInvalid);
        outState.putInt("selStart", mSelStart);
        outState.putInt("selEnd", mSelEnd);
        outState.putInt("selIdx", mSelIdx);
        outState.putInt("photoIdx", mPhotoIdx);
        outState.putInt("audioIdx", mAudioIdx);
        outState.putString("filename", mFileName);
        outState.putStringArray("fields", mCard.fields);
        if (mCard.fields != null)
            Log.d("CardEditPage", "FieldsOSIS: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        outState.putInt("commandCode", mComCode);
        outState.putInt("commandStage", mComStage);
        outState.putInt("bottomExtraGroupVisibleId", mBottomExtraGroupVisibleId);
        outState.putInt("filterPos", mFilterPos);
        outState.putInt("filterMaxPos", mFilterMaxPos);
        outState.putBoolean("inEditMode", mInEditMode);
        outState.putBoolean("hasClozeAssistantChanges", mHasClozeAssistantChanges);
        if (mClozeContentIdxMap != null) {
        	// The cloze map is split into two parallel arrays filled in the same loop, so index n
        	// in both arrays belongs to the same entry.
        	String[] cloze = new String[mClozeContentIdxMap.size()];
        	String[] idxs = new String[mClozeContentIdxMap.size()];
        	int n = 0;
        	for (String key : mClozeContentIdxMap.keySet()) {
        		cloze[n] = key;
        		idxs[n] = mClozeContentIdxMap.get(key);
        		n++;
        	}
            outState.putStringArray("clozeContents", cloze);
            outState.putStringArray("clozeCardIdxs", idxs);
        }
        outState.putBoolean("directQuit", mDirectQuit);
        outState.putBoolean("newClozeCardsAdded", mNewClozeCardsAdded);
        
        outState.putBooleanArray("enforceFieldToBeTwin", mEnforceFieldToBeTwin);
        outState.putString("undoList", getUndoListString());
        outState.putString("redoList", getRedoListString());
		super.onSaveInstanceState(outState);
	}

	@Override
    public boolean onSearchRequested() {
        onClick(R.id.search_button);
        // The page runs its own search, and returning false starts no system search UI.
        return false;
    }

	@Override
	public void onBackPressed() {

        // In context help mode, Back only shows help and does not leave the page.
        if (mEnableContextHelp) {
            Alerts.showContextHelp(_CardEditPage.this, this, R.string.card_edit_back_button_help);
        }
        else
        {
            if (mCardMode == 0) {
                _ItemListPage.mInEditMode = true;
            }
            // Leaving goes through onDismiss with command 141 at stage 0, the same path a dialog
            // dismissal takes.
            mComCode = 141;
            mComStage = 0;
            onDismiss(null);
        }
    }


	private void togglePreview(int selIdx) {
        mSelIdx = selIdx;
        if (mSelIdx >= 0) {
            setEditTextStartEnd(mSelIdx);
        }
        // The views must be read back before the format flips, so the text is converted with the
        // format it was shown in.
        readoutViewsToCard();
        Settings.setPreviewFormat (!Settings.sPreviewFormat);
        setViewsFromCard();
        // The selection is restored only when it still fits the converted text, because switching
        // format can change the text length.
        if (mSelIdx >= 0  &&  mSelectionStart >= 0  &&  mSelectionStart <= mEditText.getText().length()) {
        	if (mSelectionEnd >= 0  &&  mSelectionEnd <= mEditText.getText().length()) {
        		mEditText.setSelection(mSelectionStart, mSelectionEnd);
        	}
        }
        if (mTogglePreviewButton != null)
          mTogglePreviewButton.setImageResource (Settings.sPreviewFormat
                  ?   R.drawable.ic_button_preview
                  :   R.drawable.ic_button_html);
        else
        {
            Alerts.shortToast(mContext,
            		Settings.sPreviewFormat ? "Show Preview" : "Show HTML");
        }
    }

	@Override
	public void onClick(View v) {
		/* Log. */
		Tools.logProg("CardEditPage.onClick", this, v);
		onClick(v.getId());
	}
	
	private String readoutViewsToCard() {
		return 	readoutViewsToCard(false);
	}
	/**
	 * With doGenerateOnly, the views are read into a scratch Card, so mCard and mCardChangeFlags
	 * stay untouched. The undo string then describes that scratch card.
	 */
	private String readoutViewsToCard(boolean doGenerateOnly) {
        String s;

        boolean fieldNamesInherited = mNode.isFieldNamesInherited() || mIsTotalFitness;

    	Card card;
    	if (doGenerateOnly) {
    		card = new Card("");
    	} else {
    		card = mCard;
    	}
        for (int i = 0; i < nFieldsToShow; i++) {
            s = mFieldLabels[i].getText().toString().replace("\t", " ");
            if (!fieldNamesInherited) {
                if (!mNode.getFieldNames()[i].equals(s)) {
                    mNode.setFieldName(i, s);
                }
            }
            // The shift must be reset before each conversion. Only the shift produced by the
            // selected field is applied to the stored selection.
            Tools.sSelectionShift = 0;
            s = Tools.convertBackIfNeeded(mFieldEdits[i]);
            s = removeEmptyTags(s);
            if (i == mSelIdx) {
				mSelectionStart += Tools.sSelectionShift;
				mSelectionEnd += Tools.sSelectionShift;
            }
            /* Cut last spaces to prevent "jumping" spaces in notes. */
            while (s.endsWith(" ")) {
                s = s.substring(0, s.length()-1);
            }
            card.fields[i] = s;
            if (!doGenerateOnly ) {
	            // With no restore copy (mRestoreIdx < 0), every field counts as changed, so
	            // onPause will attempt a rewrite.
	            if (mRestoreIdx >= 0  &&  mCard.fields[i].equals(mDatabase.cardsForRestore[mRestoreIdx].fields[i])) {
	                mCardChangeFlags.clear(i);
	            }
	            else  {
	                mCardChangeFlags.set(i);
	            }
        	}
        }
        // A button without a tag stores -1.
        card.answerMode = (mAnswerModeButton.getTag() != null) ? (Integer) mAnswerModeButton.getTag() : -1;
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) {
			    // Change flags use bits 0 to 7 for fields, 8 for answer mode, 9 for learning level
			    // and 10 for tags. Field indexes must stay below 8 to avoid clashing with these
			    // bits.
			    mCardChangeFlags.clear(8);
			}
			else {
			    mCardChangeFlags.set(8);
					// The throw only reports a missing restore copy through handleException. The
					// readout continues and the flag stays set.
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}
        card.learningLevel = (mLearningLevelButton.getTag() != null) ? (Integer) mLearningLevelButton.getTag() : -1;
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) {
			    mCardChangeFlags.clear(9);
			}
			else {
			    mCardChangeFlags.set(9);
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}
        // The button shows tags joined by " | ". They are stored joined by a single space.
        card.tags = mTagsButton.getText().toString().replace(" | ", " ");
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.tags.equals(mDatabase.cardsForRestore[mRestoreIdx].tags)) {
			    mCardChangeFlags.clear(10);
			}
			else {
			    mCardChangeFlags.set(10);
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}

        return (doGenerateOnly) ? generateUndoString(card) : generateUndoString(mCard);
    }

	private void setViewsFromCard() {
		setViewsFromCard(null);
	}
	private void setViewsFromCard(Card card) {
		if (card == null) {
			card = mCard;
		}
    	// The text listener is disabled while fields are set from code, so filling the views is
    	// not treated as user editing.
    	mAllowOnTextListener = false;
        Log.v("CardEditPage", "card.fields svfc: " + Tools.concatStringsCheckNulls(card.fields, "+++"));
        for (int i = 0; i < nFieldsToShow; i++) {
            Tools.sSelectionShift = 0;
            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, card.fields[i], mSelectionStart));
            if (i == mSelIdx) {
				mSelectionStart += Tools.sSelectionShift;
				mSelectionEnd += Tools.sSelectionShift;
            }
        }
        if (mConvertLinks)
          convertLinks();
        mAllowOnTextListener = true;
        loadPreviews();
    }

	/**
	 * Removes the colour spans that mark search hits in the given field.
	 */
	private void removeSearchMarks(EditText field) {
		try {
			Editable text = field.getEditableText();  
			int len = text.length();
			ForegroundColorSpan[] spans;
			spans = text.getSpans(0, len, ForegroundColorSpan.class);
			for (ForegroundColorSpan span : spans) {  
			    // Only spans with the exact colours used by addSearchMarks are removed. Other
			    // colour spans in the field survive, so both colour values must stay in step.
			    if (span.getForegroundColor() == 0xff000002)
			    	text.removeSpan(span);
			} 
			BackgroundColorSpan[] spansBack;
			spansBack = text.getSpans(0, text.length(), BackgroundColorSpan.class);
			for (BackgroundColorSpan span : spansBack) {  
			    if (span.getBackgroundColor() == 0xC0FFF000)
			    	text.removeSpan(span);
			}  
		} catch (Exception e) {
			Tools.logProg("text: " + field.getText().toString());
			Tools.logProg("pattern: " + mSearchPattern.pattern());
			Tools.handleException(e);
		}
	}

	/**
	 * Marks every match of the search pattern in the given field with colour spans.
	 */
	private void addSearchMarks(EditText field) {
		try {
			Editable text = field.getEditableText();  
			// Offsets from the plain string are used on the Editable, which holds the same
			// characters.
			Matcher m = mSearchPattern.matcher(field.getText().toString());
			while (m.find()) {
				text.setSpan(new ForegroundColorSpan(0xFF000002), 
						m.start(), 
						m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new BackgroundColorSpan(0xC0FFF000), 
						m.start(), 
						m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// This flag is only ever set here, never cleared, so the caller has to reset it
				// before a new search.
				mHasSearchResults = true;
			}
		} catch (Exception e) {
			Tools.logProg("text: " + field.getText().toString());
			Tools.logProg("pattern: " + mSearchPattern.pattern());
			Tools.handleException(e);
		}
	}

	/**
	 * Collects the search mark starts as fieldIndex * 1000000 + offset, sorted.
	 */
	private void getSearchMarkPositions() {
		// Each entry packs field and offset as field * 1000000 + offset, so field 2 at offset 15
		// gives 2000015. Sorting then orders marks by field first and by offset second. This only
		// holds while field offsets stay below 1000000.
		mSearchMarkPositions = new int[0];
		ForegroundColorSpan[] spans;
		for (int i = 0; i < 8; i++) {
			spans = mFieldEdits[i].getEditableText().getSpans(0, mFieldEdits[i].getText().length(), ForegroundColorSpan.class);
			for (ForegroundColorSpan span : spans) {  
			    if (span.getForegroundColor() == 0xff000002)
			    	mSearchMarkPositions = Tools.appendInts(mSearchMarkPositions, 
			    			  (i*1000000)
			    			+ mFieldEdits[i].getEditableText().getSpanStart(span)
			    			 );
			}  
		}
		Arrays.sort(mSearchMarkPositions);
	}
    
    
    private void rewriteCardIfChanged() {
		  SQLiteDatabase dbw = mDatabase.getWritableDatabase();
		  Card card = new Card("");
		  // The stored copy is read first, and the card is only written when that read succeeds
		  // and the content actually differs.
		  if(    card.readCard(mDatabase, mCard.cardIdx, !mCardHasBeenRemoved)  
			  &&  mCard.hasDifferentFieldsOrProps(card) ) {
	      	  mCard.rewriteCard(dbw, 0);
		  }
    }

    /**
     * Dispatches a tap by view id. It is rate-limited, and it is bypassed by context-help mode.
     */
    public void onClick(int id) {
        // Taps less than 600 ms after the previous one are dropped, except for the up and down
        // buttons, which may repeat. Example: a tap at t=1000 ms followed by one at t=1400 ms is
        // ignored. The timestamp lives in Settings, so this debounce is shared with other pages.
        if ((SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600) && (id != R.id.up_button && id != R.id.down_button)) {
            return;
        }
        // A zero timestamp marks a call that reset Settings.sLastClickTime on purpose before
        // re-entering onClick, so no haptic pulse is given for that nested call.
        if (Settings.sLastClickTime != 0) {
            Tools.haptic(mTitleView, HapticFeedbackConstants.LONG_PRESS);
        }
        // The time is stored before the dispatch. Any case below that calls onClick again must
        // first set Settings.sLastClickTime to 0, or the nested call is swallowed by the 600 ms
        // check.
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        // In context-help mode a tap shows help for the button instead of running it. The
        // more-menu button is exempt so the menu stays reachable.
        if (mEnableContextHelp && id != R.id.more_menu_button) {
            showContextHelp(id);
            return;
        }

        // Below, a negative value is treated as "no field focused".
        int nCurField = getFocusedIdx();
        View v = getCurrentFocus();
        EditText fieldEdit = null;
        if (v != null && v instanceof EditText) {
            fieldEdit = (EditText) v;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // This default is replaced only in the text-block branch, by an image file name found
        // inside a new block.
        String newText = "\n";
        EditText edit;
        switch (id) {
            // The default case sits first, but that has no effect on Java switch matching.
            default:
                Alerts.oneButton(this, R.string.info_under_construction);
                break;
            case R.id.help_button:
                if (mIsTotalFitness) {
                    Alerts.showHelpText(mContext, R.string.total_fitness_help);
                } else {
                    setEnableContextHelp(true, true);
                }
                break;
            case R.id.prefs_button:
                Tools.logLineNumber("CardEditPage");
                Intent prefsIntent = new Intent(getBaseContext(), _PrefPage.class);
                prefsIntent.putExtra("cardEdit", true);
                prefsIntent.putExtra("gotoSubPage", _PrefPage.APPEARANCE_IDX);
                startActivityForResult(prefsIntent, 4);
                break;
            // Only card mode 0 clears the list page's edit mode.
            case R.id.done_button:
                if (mCardMode == 0) {
                    _ItemListPage.mInEditMode = false;
                }
                // The code and stage are set before onDismiss(null) is called directly, with no
                // dialog shown. The same order is used in every case below that calls it.
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.title:
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.title_image:
            case R.id.title_view:
                onBackPressed();
                break;
            // This lists the peers that did not fit on the NUM_LINK_BUTTONS peer buttons. The
            // array size is mNumPeers - NUM_LINK_BUTTONS, so this expects more peers than buttons.
            // Example: 7 peers and 4 buttons give 3 entries, taken from mPeerCards[4..6].
            case R.id.peer_more_button: {
                gaUiEvent("btPeerMore");
                mComCode = 49;
                int mNumMorePeers = mNumPeers - NUM_LINK_BUTTONS;
                SpannableStringBuilder[] peerStrings = new SpannableStringBuilder[mNumMorePeers];
                int linkIconId = 0;
                for (int i = 0; i < mNumMorePeers; i++) {
                    // Two leading spaces: the first character is covered by the icon span over
                    // [0,1), and the second separates the icon from the name.
                    peerStrings[i] = new SpannableStringBuilder("  ");
                    peerStrings[i].append(mPeerCards[i + NUM_LINK_BUTTONS].nodeName);
                    switch (mPeerLevels[i + NUM_LINK_BUTTONS]) {
                        case 0:
                            linkIconId = R.drawable.ic_twins_small;
                            break;
                        case 1:
                            linkIconId = R.drawable.ic_siblings_small;
                            break;
                        case 2:
                            linkIconId = R.drawable.ic_friends_small;
                            break;
                        case 3:
                            linkIconId = R.drawable.ic_bond_small;
                            break;
                    }
                    // Level-3 peers get a bitmap generated from the link type they share with this
                    // card, not a fixed drawable.
                    if (mPeerLevels[i + NUM_LINK_BUTTONS] == 3) {
                        // split with limit -1 keeps trailing empty ids, so both lists keep their
                        // full length.
                        Bitmap iconBitmap = Tools.genLinkIcon(mContext,
                                CardLink.getCommonType(mDatabase, mCard.linkIds.split(",", -1),
                                        mPeerCards[i + NUM_LINK_BUTTONS].linkIds.split(",", -1)), false);
                        peerStrings[i].setSpan(new ImageSpan(mContext, iconBitmap), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        peerStrings[i].setSpan(new ImageSpan(mContext, linkIconId), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    peerStrings[i] = Tools.addIconsCurly(mContext, peerStrings[i], 1);
                }
                Alerts.selectionDialog(mContext, mOnDismissListener, peerStrings);
                break;
            }
            case R.id.function_2_button:
                Alerts.showHelpText(this, R.string.text_blocks_latex_button_help);
                break;
            case R.id.function_3_button:
                Alerts.showHelpText(this, R.string.text_blocks_mind_map_button_help);
                break;
            case R.id.function_4_button:
                Alerts.showHelpText(this, R.string.text_blocks_flow_chart_button_help);
                break;
            case R.id.function_5_button:
                Alerts.showHelpText(this, R.string.text_blocks_pie_chart_button_help);
                break;
            case R.id.function_6_button:
                Alerts.showHelpText(this, R.string.text_blocks_label_image_button_help);
                break;
            case R.id.function_7_button:
                Alerts.showHelpText(this, R.string.text_blocks_occlude_image_button_help);
                break;
            case R.id.function_button:
                Alerts.showHelpText(this, mTextBlockMode == 0 ? R.string.text_blocks_table_button_help :
                        R.string.text_blocks_list_button_help);
                break;
            case R.id.faq_button:
                _SearchHelpPage.gotoSearchHelp(this, mNode, "CardEditPage", 4, Constants.FAQS_CARD_EDIT, false);
                break;
            case R.id.menu_help_button:
                _SearchHelpPage.gotoSearchHelp(this, mNode, "CardEditPage", 3, true, false);
                break;
            case R.id.more_button:
                mShowMore ^= true;
                setButtonVisibility(false);
                break;
            case R.id.more_menu_button:
                mComCode = 274;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.edit_hints_checkbox:
                if (mEditHintsCheckbox.isChecked()) {
                    Settings.setInitialContextHelpFlag(24);
                } else {
                    Settings.clearInitialContextHelpFlag(24);
                }
                setEditHints();
                break;
            case R.id.search_button:
            case R.id.lookup_button:
                try {
                    gaUiEvent("btSearch");
                    if (nCurField >= 0) {
                        mSelIdx = nCurField;
                        // The selection is read before prepareSearchCards, and these saved values
                        // are what mSelStart and mSelEnd end up holding.
                        int savStart = mFieldEdits[nCurField].getSelectionStart();
                        int savEnd = mFieldEdits[nCurField].getSelectionEnd();
                        prepareSearchCards(nCurField, id == R.id.lookup_button, 0, false);
                        mSelStart = savStart;
                        mSelEnd = savEnd;
                    } else {
                        prepareSearchCards(nCurField, id == R.id.lookup_button, 0, false);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Alerts.oneButton(mContext, R.string.info_select_a_text_field_first);
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                }
                break;
            case R.id.field1_edit:
            case R.id.field2_edit:
            case R.id.field3_edit:
            case R.id.field4_edit:
            case R.id.field5_edit:
            case R.id.field6_edit:
            case R.id.field7_edit:
            case R.id.field8_edit:
                edit = findViewById(id);
                if (edit.hasFocus()) {
                    // A field that holds ImageSpans is not given the double-tap text selection. If
                    // tag 0 is set and non-empty the tap does nothing; otherwise it is handled as
                    // a focus gain.
                    if (edit.getText().getSpans(0, edit.getText().length(), ImageSpan.class).length > 0) {
                        if (edit.getTag(0) != null && !edit.getTag(0).equals("")) {
                            break;
                        } else {
                            onFocusChange(edit, true);
                        }
                    } else { // text fields: a second tap within a second selects a bracket or a line
                        long timeNow = SystemClock.elapsedRealtime();
                        long deltaTime = ((timeNow - sLastEditClickTime));
                        String sEdit = edit.getText().toString();
                        int txtLen = sEdit.length();
                        // The stored selection may come from longer text, so it is clamped into
                        // 0..txtLen before any charAt. Example: mSelStart 40 with 25 characters
                        // becomes 25.
                        int prevSelStart = mSelStart;
                        int prevSelEnd = mSelEnd;
                        prevSelStart = Math.max(0, Math.min(prevSelStart, txtLen));
                        prevSelEnd = Math.max(0, Math.min(prevSelEnd, txtLen));
                        mSelStart = edit.getSelectionStart();
                        mSelEnd = edit.getSelectionEnd();
                        try {
                            // True when the previous selection ran from a line start to the text
                            // end, or to one character before a newline. A quick second tap then
                            // does not select again.
                            boolean isFormattedNL = (prevSelStart == 0 || sEdit.charAt(prevSelStart - 1) == '\n')
                                    && (prevSelEnd == txtLen || (prevSelEnd < txtLen - 1 && sEdit.charAt(prevSelEnd + 1) == '\n'));

                            // True when the previous selection began with an opening bracket and
                            // ended with a closing one, i.e. an earlier double tap already
                            // selected a bracket group.
                            boolean mHasBrackets = (prevSelStart < txtLen && "({[".indexOf(sEdit.charAt(prevSelStart)) >= 0)
                                    && (prevSelEnd <= txtLen) && (prevSelEnd > 0)
                                    && ("}])".indexOf(sEdit.charAt(Math.max(0, prevSelEnd - 1))) >= 0);
                            // A bracket or line is selected only on a second tap within 1000 ms,
                            // and only when the previous selection was not already such a
                            // selection.
                            if (deltaTime < 1000 && !isFormattedNL && !mHasBrackets) {
                                // This finds the nearest opening bracket of any of the three kinds
                                // at or before mSelStart + 1. Example: in "a (b [c] d)" with the
                                // cursor at 6, q is 5, the '['.
                                int q = Math.max(sEdit.lastIndexOf('(', mSelStart + 1), Math.max(sEdit.lastIndexOf('{', mSelStart + 1), sEdit.lastIndexOf('[', mSelStart + 1)));
                                if (q >= 0) {
                                    mSelStart = q;
                                    char c = sEdit.charAt(q);
                                    // The opening bracket is mapped to its closing partner by its
                                    // position in the two parallel strings "({[" and ")}]".
                                    c = ")}]".charAt("({[".indexOf(c));
                                    // The + 1 puts the closing bracket inside the selection.
                                    mSelEnd = Tools.getNextIncident(sEdit, String.valueOf(c), mSelEnd) + 1;
                                    // q1 is the next bracket of the same opening kind after
                                    // mSelStart. If it lies inside the range, the group is nested.
                                    int q1 = sEdit.indexOf(sEdit.charAt(mSelStart), mSelStart + 1);
                                    // Setting mSelEnd to 0 cancels the bracket selection in three
                                    // cases: the range runs to the end of the text without the
                                    // last character being the closer, the range crosses a
                                    // newline, or a same-kind opening bracket lies inside it. Only
                                    // single-line, unnested groups get selected.
                                    if (mSelEnd >= txtLen && txtLen > 1 && sEdit.charAt(txtLen - 1) != c || sEdit.substring(mSelStart, mSelEnd - 1).indexOf('\n') >= 0
                                            || q1 > 0 && q1 < mSelEnd) {
                                        mSelEnd = 0;                      // prevent over selection
                                    }
                                    if (mSelStart < mSelEnd) {
                                        mHasBrackets = true;
                                        mSelEnd = Math.min(mSelEnd, sEdit.length());
                                        edit.setSelection(mSelStart, mSelEnd);
                                    }
                                    // The stored values go back to the previous tap's selection.
                                    // If no bracket group was set, the line selection below starts
                                    // from these values.
                                    mSelStart = prevSelStart;
                                    mSelEnd = prevSelEnd;
                                }

                                if (!mHasBrackets) { // select the line without its list prefix or tabs
                                    // This is the line start. lastIndexOf returns -1 on the first
                                    // line, so + 1 gives 0.
                                    mSelStart = sEdit.lastIndexOf("\n", mSelStart) + 1;
                                    mSelEnd = Tools.getNextIncident(sEdit, "\n", mSelEnd);
                                    if (mSelStart < mSelEnd) {
                                        Pattern mPattern = Pattern.compile("^([1aAiI]\\. |\\* |\u2684 |\u21e5+)");
                                        Matcher mMatcher = mPattern.matcher(sEdit.substring(mSelStart, mSelEnd));
                                        if (mMatcher.find()) {
                                            String listKeyword = mMatcher.group(1);
                                            mSelStart += listKeyword.length();
                                        }
                                        edit.setSelection(mSelStart, mSelEnd);
                                    }
                                }
                            }
                            // The tap time is recorded whenever no exception occurred, whether or
                            // not a selection was made. That starts the next 1000 ms window.
                            sLastEditClickTime = timeNow;
                        } catch (Exception e) {
                            Log.e("clozeEdit", "txtLen: " + txtLen + ", prevSelStart: " + prevSelStart
                                    + ", prevSelStart: " + prevSelStart + ", mSelStart: " + mSelStart + ", mSelEnd: " + mSelEnd);
                            Tools.logProg("txtLen: " + txtLen + ", prevSelStart: " + prevSelStart
                                    + ", prevSelStart: " + prevSelStart + ", mSelStart: " + mSelStart + ", mSelEnd: " + mSelEnd);
                            Tools.handleException(mContext, mHandler, e);
                        }
                    }
                }
                break;
            // Each field button saves the current state to the undo list before its action.
            case R.id.field2_button:
                addCurrentToUndoList();
                mComCode = 382;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field3_button:
                addCurrentToUndoList();
                mComCode = 316;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field4_button:
                addCurrentToUndoList();
                mComCode = 389;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field5_button:
                addCurrentToUndoList();
                mComCode = 313;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field5b_button:
                Alerts.threeButtons(mContext, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Alerts.isNeutral()) {
                            // replace removes every "T" from the node's features. The neutral
                            // choice hides both buttons, the negative one only this button.
                            mNode.setFeatures(mNode.getFeatures().replace("T", ""));
                            findViewById(R.id.field5_button).setVisibility(View.GONE);
                            findViewById(R.id.field5b_button).setVisibility(View.GONE);
                        }
                        if (Alerts.isNegative()) {
                            findViewById(R.id.field5b_button).setVisibility(View.GONE);
                        }
                    }
                }, R.string.card_edit_word_type_format_help, 0, R.string.change_field_5_button,
                        R.string.disable_button, R.string.cancel_button);
                break;
            case R.id.head1_label:
                if (!isShowingInitialContextHelp(mFieldLabels[0], R.string.field_name_label_help, 36)) {
                    tapFieldName(0);
                }
                break;
            case R.id.head2_label:
                tapFieldName(1);
                break;
            case R.id.head3_label:
                tapFieldName(2);
                break;
            case R.id.head4_label:
                tapFieldName(3);
                break;
            case R.id.head5_label:
                tapFieldName(4);
                break;
            case R.id.head6_label:
                tapFieldName(5);
                break;
            case R.id.head7_label:
                tapFieldName(6);
                break;
            case R.id.head8_label:
                tapFieldName(7);
                break;
            case R.id.node_button:
                if (mNode == null) {
                    Alerts.oneButton(mContext, "Path of card not defined: " + mCard.itemPath);
                    return;
                }
                // The stack dialog is offered in card mode 0 or when this is the plain edit or add
                // page. Otherwise the card's path is shown as a toast.
                if (mCardMode == 0 || mTitle.equals(getString(R.string.card_edit_page)) || mTitle.equals(getString(R.string.add_card_button))) {
                    gaUiEvent("btStack");
                    mComCode = 170;
                    String[] nodeNames = mNode.getFullNameElements();
                    nodeNames = Tools.appendStrings(nodeNames, "Edit Card...");
                    // Each level is indented by 2 * (i - 1) spaces cut from a 14-space string, so
                    // at most index 8 fits. Example: i = 3 gives 4 spaces before "└ ".
                    for (int i = 1; i < nodeNames.length; i++) {
                        nodeNames[i] = "              ".substring(0, 2 * (i - 1)) + "└ " + nodeNames[i];
                    }
                    Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level, nodeNames, mNode.getNodeLevel() + 1);
                } else {
                    Alerts.shortToast(mContext, mCard.itemPath, Gravity.TOP);
                }
                break;
            case R.id.peer_1_button:
                gotoLinkedCard(0);
                break;
            case R.id.peer_3_button:
                gotoLinkedCard(2);
                break;
            case R.id.peer_2_button:
                gotoLinkedCard(1);
                break;
            case R.id.peer_4_button:
                gotoLinkedCard(3);
                break;
            case R.id.peer_label:
                break;
            case R.id.add_button:
                if (nCurField >= 0) {
                    mComStage = 0;
                    setEditTextStartEnd();
                    // For tables, a bare cursor moves to the next line and opens the size picker.
                    // A selection is split into columns by a chosen divider (stage 6).
                    if (mTextBlockMode == 0) { // for tables only
                        mComCode = 351;
                        if (mSelectionStart == mSelectionEnd) {
                            if (!moveCursorToNextLineAndCheckIfOutsideTable(true)) {
                                return;
                            }
                            Alerts.showTablePicker(mContext, mOnDismissListener, "Full Table Size", 0,
                                    TABLE_SIZES, 4, 0, 0, 0);
                        } else {
                            mComStage = 6;
                            String[] dividerChars = getResources().getStringArray(R.array.table_column_divider_entries);
                            Alerts.twoButtons(mContext, mOnDismissListener, "", "Split Columns by",
                                    R.string.ok_button, R.string.cancel_button,
                                    dividerChars, new boolean[]{true, true, true, true});
                        }
                    } else { // for LISTs only
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        mComCode = 352;
                        char type = moveCursorToEOLAndReturnType();
                        // A new list is allowed only when the cursor is not in an existing list,
                        // which is what type ' ' means.
                        if (type == ' ') {
                            Alerts.selectionDialog(mContext, mOnDismissListener, "New List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        } else {
                            Alerts.oneButton(mContext, R.string.cannot_create_a_new_list_within_old_one);
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.add_to_button:
                if (nCurField >= 0) {
                    mComStage = 3;
                    if (mTextBlockMode == 0) { // for tables only
                        if (!moveCursorToNextLineAndCheckIfOutsideTable(false)) {
                            return;
                        }
                        mComCode = 351;
                        Alerts.showTablePicker(mContext, mOnDismissListener, "Table Size to Add", 0,
                                TABLE_SIZES, 4, 0, 0, 0);
                    } else { // for LISTs only
                        mComCode = 352;
                        char type = moveCursorToEOLAndReturnType();
                        if (type == ' ') {
                            Alerts.selectionDialog(mContext, mOnDismissListener, "New List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        } else {
                            // Inside an existing list, its type character is mapped to an index
                            // and preset as the dialog result, so new lines follow the same list
                            // type. Any other character leaves sIntResult unchanged.
                            switch (type) {
                                case '*':
                                    Alerts.sIntResult = 0;
                                    break;
                                case '1':
                                    Alerts.sIntResult = 1;
                                    break;
                                case 'a':
                                    Alerts.sIntResult = 2;
                                    break;
                                case 'A':
                                    Alerts.sIntResult = 3;
                                    break;
                                case 'i':
                                    Alerts.sIntResult = 4;
                                    break;
                                case 'I':
                                    Alerts.sIntResult = 5;
                                    break;
                                case '\u2684':
                                    Alerts.sIntResult = 6;
                                    break;
                            }
                            onDismiss(null);
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.add_card_button: {
                // A single random peer id is shared by the new card and by the new card of every
                // peer node in the same family stack.
                long newPeerId = Card.randomLongNumber();
                CardNode parentNode = mNode.getParent();
                String[] peerNames = parentNode.getNodeNames(0, 0, mNode.getName());
                int nPeers = peerNames.length;

                if (mNode.hasFamilyId()) {
                    // Family peers get a new card holding the current fields. The current node's
                    // own new card is inserted empty.
                    for (int i = 0; i < nPeers; i++) {
                        CardNode peerNode = parentNode.getNode(peerNames[i]);
                        if (peerNode.getFamilyStackId() == mNode.getFamilyStackId()) {
                            peerNode.insertNewCard(mFields, newPeerId);
                            peerNode.setFamilyStackId(mNode.getFamilyStackId());
                        }
                    }
                }
                long idx = mNode.insertNewCard(null, newPeerId);
                Tools.logLineNumber("CardEditPage");
                Intent intent = new Intent(this, _CardEditPage.class);
                // The index is cut to int to fit the "cardIdx" extra.
                intent.putExtra("cardIdx", (int) idx);
                intent.putExtra("title", getString(R.string.add_card_button));
                intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
                intent.putExtra("isNewCard", true);
                startActivity(intent);
                break;
            }
            case R.id.answer_mode_button:
                if (!isShowingInitialContextHelp(mAnswerModeButton, R.string.answer_mode_button_help, 39)) {
                    mComCode = 306;
                    int answerMode = mNode.getAnswerMode();
                    int parentExtraButtonFlags = mNode.getParent().getExtraButtonFlags();
                    int cardAnswerMode;
                    // When both the card and its node inherit, -2 is passed. When only the card
                    // inherits, the node's mode is shown as the card's mode and the parent's as
                    // the stack default.
                    if (mCard.isAnswerModeInherited()) {
                        if (mNode.isAnswerModeInherited()) {
                            cardAnswerMode = -2;
                        } else {
                            cardAnswerMode = answerMode;
                            answerMode = mNode.getParent().getAnswerMode();
                        }
                    } else {
                        cardAnswerMode = mCard.answerMode;
                    }
                    Alerts.selectAnswerModeDialog(mContext, mOnDismissListener, cardAnswerMode, answerMode,
                            mNode.getExtraButtonFlags(), parentExtraButtonFlags,
                            mNode.isExtraButtonFlagsInherited());
                }
                break;
            case R.id.ok_button:
                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                break;
            case R.id.cancel_button:
                mComCode = 141;
                mComStage = 7;
                onDismiss(null);
                break;
            case R.id.redo_button:
                if (!redoLastAction()) {
                    Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
                }
                break;
            case R.id.undo_button:
                if (!undoLastAction()) {
                    Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
                }
                break;
            case R.id.card_switch_button:
                mDatabase.addToLastCardsEdited(mCard.cardIdx);

                // If a side has no card, the move goes to the other side. Otherwise a tap with x
                // below 50 picks direction 1, anything else direction 2.
                if (mCardSwitchLeftId == 0 || (mCardSwitchRightId == 0)) {
                    mNavigateDirection = mCardSwitchLeftId == 0 ? 2 : 1;
                } else {
                    mNavigateDirection = Tools.sDownPosX < 50 ? 1 : 2;
                }
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.bookmark_button:
                int idxAt = Tools.findInStrings(mBookmarkedList, String.valueOf(mCard.cardIdx));

                if (idxAt >= 0) {
                    // A removed bookmark is nulled in place. The list written to Settings drops
                    // nulls and empty entries.
                    mBookmarkedList[idxAt] = null;
                    mBookmarkedButton.setImageResource(R.drawable.ic_flash_non_marked);
                } else {
                    mBookmarkedList = Tools.appendStrings(mBookmarkedList, String.valueOf(mCard.cardIdx));
                    mBookmarkedButton.setImageResource(R.drawable.ic_flash_marked);
                    Alerts.shortToast(mContext, R.string.toast_card_has_been_bookmarked);
                }
                Settings.setBookmarkedList(Tools
                        .concatStringsRemoveNullsAndEmpties(mBookmarkedList, ","));
                break;
            case R.id.buffer_button:
                mComCode = 239;
                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_card_buffer, getResources().getStringArray(R.array.buffer_functions));
                break;
            case R.id.create_new_button:
            case R.id.create_next_button:
            case R.id.next_card_button:
                mDatabase.addToLastCardsEdited(mCard.cardIdx);

                // Moving to the next card needs text in this card first. The card is recorded as
                // last edited either way.
                if (mTextAdded) {
                    mComCode = 141;
                    mComStage = 5;
                    mNavigateDirection = 3;
                    onDismiss(null);
                } else {
                    Alerts.shortToast(mContext, R.string.toast_fill_out_this_card_before_creating_next);
                }
                break;
            case R.id.add_style_button:
                boolean isClosing = mAddStyleGroup != null && mAddStyleGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // Closing sets mBottomExtraGroupVisibleId to this group's id just for the
                    // showOrExchangeBottomBars call, then resets it to 0.
                    mBottomExtraGroupVisibleId = R.id.add_style_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddStyleButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddStyleButton.setVisibility(View.VISIBLE);
                    if (mAddStyleGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_add_style_stub);
                        mAddStyleGroup = (ViewGroup) stub.inflate();
                        mAddStyleGroup.setBackgroundResource(Tools.sButtonColorId);
                        // Ten style buttons; only big, small and mark get long-click handling.
                        mStyleButtons = new View[10];
                        mStyleButtons[0] = mAddStyleGroup.findViewById(R.id.bold_button);
                        mStyleButtons[1] = mAddStyleGroup.findViewById(R.id.italic_button);
                        mStyleButtons[2] = mAddStyleGroup.findViewById(R.id.big_button);
                        mStyleButtons[3] = mAddStyleGroup.findViewById(R.id.small_button);
                        mStyleButtons[4] = mAddStyleGroup.findViewById(R.id.super_button);
                        mStyleButtons[5] = mAddStyleGroup.findViewById(R.id.sub_button);
                        mStyleButtons[6] = mAddStyleGroup.findViewById(R.id.underline_button);
                        mStyleButtons[7] = mAddStyleGroup.findViewById(R.id.strike_button);
                        mStyleButtons[8] = mAddStyleGroup.findViewById(R.id.mark_button);
                        mStyleButtons[9] = mAddStyleGroup.findViewById(R.id.color_button);
                        mStyleButtons[2].setOnLongClickListener(this);
                        mStyleButtons[3].setOnLongClickListener(this);
                        mStyleButtons[8].setOnLongClickListener(this);

                        mTogglePreviewButton = mAddStyleGroup.findViewById(R.id.toggle_preview_button);
                        mTogglePreviewButton.setVisibility(View.VISIBLE);
                        mTogglePreviewButton.setOnTouchListener(this);
                        updateSurroundingStyles();
                        mTogglePreviewButton.setImageResource(Settings.sPreviewFormat ? R.drawable.ic_button_preview : R.drawable.ic_button_html);
                    } else {
                        mAddStyleGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Style' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddStyleGroup, mAddStyleButton);
                }
                break;
            case R.id.add_symbol_button:
                isClosing = mAddSymbolGroup != null && mAddSymbolGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    mBottomExtraGroupVisibleId = R.id.special_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddSymbolButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddSymbolButton.setVisibility(View.VISIBLE);
                    if (mAddSymbolGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_special_stub_text);
                        mAddSymbolGroup = (ViewGroup) stub.inflate();
                        mAddSymbolGroup.setBackgroundResource(Tools.sButtonColorId);
                    } else {
                        mAddSymbolGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Symbol' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddSymbolGroup, mAddSymbolButton);
                }
                break;
            case R.id.bold_button:
                styleText(nCurField, 0, false);
                break;
            case R.id.italic_button:
                styleText(nCurField, 1, false);
                break;
            case R.id.big_button:
                styleText(nCurField, 2, false);
                break;
            case R.id.small_button:
                styleText(nCurField, 3, false);
                break;
            case R.id.super_button:
                styleText(nCurField, 4, false);
                break;
            case R.id.sub_button:
                styleText(nCurField, 5, false);
                break;
            case R.id.underline_button:
                styleText(nCurField, 6, false);
                break;
            case R.id.strike_button:
                styleText(nCurField, 7, false);
                break;
            case R.id.mark_button:
                styleText(nCurField, 8, false);
                break;
            // Colour uses style index 15, not the next index in the button array.
            case R.id.color_button:
                styleText(nCurField, 15, false);
                break;
            case R.id.toggle_preview_button:
                togglePreview(nCurField);
                break;
            case R.id.list_button:
            case R.id.table_button:
                // Tables and lists cannot be started inside another text block.
                if (isWithinTextBlockOtherThan("")) {
                    return;
                }
                // One showNext moves the flipper from page 0 to page 1. The mode is 0 for table
                // and 1 for list, and the button labels follow it.
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 1;
                mTextBlockMode = id == R.id.table_button ? 0 : 1;
                ((ImageButton) mTextBlocksSwitcher.findViewById(R.id.function_button)).setImageResource(mTextBlockMode == 0 ? R.drawable.ic_button_table : R.drawable.ic_button_list);
                ((TextView) mTextBlocksSwitcher.findViewById(R.id.add_button)).setText(mTextBlockMode == 0 ? R.string.new_table_button : R.string.new_list_button);
                ((TextView) mTextBlocksSwitcher.findViewById(R.id.add_to_button)).setText(mTextBlockMode == 0 ? R.string.add_rows_button : R.string.add_lines_button);
                break;
            case R.id.exercise_config:
                Alerts.selectionDialog(mContext, mOnDismissListener, "Exercise", getResources().getStringArray(R.array.config_ops));
                break;
            case R.id.config_button:
                if (Settings.isExpertMode) {
                    Tools.logLineNumber("CardEditPage");
                    Intent statsPageIntent = new Intent(this, _StackConfigPage.class);
                    statsPageIntent.putExtra("nodeFullName", mCard.itemPath);
                    statsPageIntent.putExtra("editNodeNameFirst", false);
                    statsPageIntent.putExtra("useSelection", false);
                    statsPageIntent.putExtra("editName", false);
                    startActivity(statsPageIntent);
                }
                break;
            case R.id.convert_button:
                if (nCurField >= 0) {
                    setEditTextStartEnd();
                    if (mTextBlockMode == 0) {
                        String nfValue = extractTableConfig();
                        // Without a table config at the cursor, a selection is turned into a new
                        // table through the add button. A bare cursor only shows a hint.
                        if (nfValue == null) {
                            if (mSelectionStart != mSelectionEnd) {
                                Settings.sLastClickTime = 0; // Allow immediate consecutive call
                                onClick(R.id.add_button);
                            } else {
                                Alerts.oneButton(mContext, R.string.info_please_move_cursor_to_first_line_of_table);
                            }
                            return;
                        }
                        mComCode = 358;
                        String[] tableFormatChars = getResources().getStringArray(R.array.table_form_entries);
                        tableFormatChars = Tools.remove(tableFormatChars, 0);
                        boolean[] selection = new boolean[tableFormatChars.length];
                        for (int i = 0; i < tableFormatChars.length; i++) {
                            // Each checkbox is pre-checked if nfValue contains the character at
                            // the same position in "FLGSClcr". This relies on table_form_entries,
                            // after its first entry is removed, being in that order and having at
                            // most 8 entries. Example: nfValue "FC" checks the first and fifth
                            // boxes.
                            selection[i] = nfValue.contains("FLGSClcr".substring(i, i + 1));
                        }
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, "Change Table Format",
                                tableFormatChars, selection, R.string.ok_button, 0, R.string.cancel_button);
                    } else { // for lists
                        // These three arrays run in parallel, index for index. The first two are
                        // patterns handed with the list to convertListIntoStandard, and convertTo
                        // holds the standard prefix for each.
                        String[] convertedElements = {
                                "(?ms).*^[2-9][.):] .*",
                                "(?ms).*^[b-h][.):] .*",
                                "(?ms).*^[B-H][.):] .*",
                                "(?ms).*^(ii|iii)[.):] .*",
                                "(?ms).*^[2-9][.):] .*"};
                        String[] convertPatterns = {
                                "(?m)^[1-9][.):] ",
                                "(?m)^[a-h][.):] ",
                                "(?m)^[A-H][.):] ",
                                "(?m)^[iv]+?[.):] ",
                                "(?m)^[IV]+?[.):] "};
                        String[] convertTo = {
                                "1. ",
                                "a. ",
                                "A. ",
                                "i. ",
                                "I. ",};
                        boolean wasConverted = convertListIntoStandard(convertedElements, convertPatterns, convertTo);
                        if (wasConverted) {
                            Alerts.shortToast(mContext, R.string.toast_list_format_has_been_adapted);
                        } else {
                            mComCode = 359;
                            Alerts.selectionDialog(mContext, mOnDismissListener, "Change List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.smiley_man_view:
                // A tap in the top 75 px shows help. Lower down it offers to hide the figure.
                if (Tools.sDownPosY < 75) {
                    Alerts.showContextHelp(this, this, R.string.cartoon_text_button_help);
                } else {
                    mComCode = 259;
                    Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_hide_smiley_man, R.string.hide_this_button, R.string.hide_most_button, R.string.cancel_button);
                }
                break;
            case R.id.del_button:
                // Deletes the selected text in the field mSelIdx points to. With an empty
                // selection nothing changes.
                @SuppressWarnings("deprecation")
                Editable strBuilder = mFieldEdits[mSelIdx].getText();
                int defStart = mFieldEdits[mSelIdx].getSelectionStart();
                int defEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                strBuilder.replace(defStart, defEnd, "");
                initVoice(mSelIdx);
                break;
            case R.id.next_button:
                defEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                mFieldEdits[mSelIdx].setSelection(defEnd);
                // manually advance to next field
                mSelIdx = (mSelIdx + 1) % nFieldsToShow;
                mFieldEdits[mSelIdx].requestFocus();
                Tools.hideKeyboard(this);
                // Below voice insert mode 2 the cursor goes to the end of the next field.
                // Otherwise the whole field is selected so dictation replaces it.
                if (Settings.sVoiceInsertMode < 2) {
                    mFieldEdits[mSelIdx].setSelection(mFieldEdits[mSelIdx].length());
                } else { // Select to replace field contents
                    mFieldEdits[mSelIdx].setSelection(0, mFieldEdits[mSelIdx].length());
                }
                initVoice(mSelIdx);
                break;
            case R.id.up_button:
                if (!mHasSearchResults) {
                    mScrollView.pageScroll(View.FOCUS_UP);
                    if (mScrollView.getScrollY() == 0) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_top, Gravity.CENTER);
                    }
                } else { // search active
                    if (fieldEdit == null) {
                        mFieldEdits[0].requestFocus();
                        nCurField = 0;
                    }
                    getSearchMarkPositions();
                    // The cursor is encoded the same way as the hits (field * 1000000 + offset) so
                    // it can be compared with them directly. If no field had focus, field 0 was
                    // just focused and nCurField set to 0.
                    int curSelStart = ((EditText) getCurrentFocus()).getSelectionStart() + nCurField * 1000000;
                    if ((mSearchMarkPositions.length > 0) && (curSelStart <= mSearchMarkPositions[0])) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_top, Gravity.CENTER);
                    } else {
                        int sarchHitIdx;
                        // This scans backwards for the last hit before the cursor. It stops at
                        // index 0 without testing it, so if no earlier hit is found it jumps to
                        // the first hit. An empty list leaves the index at -1, and nothing moves.
                        for (sarchHitIdx = mSearchMarkPositions.length - 1; sarchHitIdx > 0; sarchHitIdx--) {
                            if (curSelStart > mSearchMarkPositions[sarchHitIdx]) {
                                break;
                            }
                        }
                        if (sarchHitIdx >= 0) {
                            EditText ed = mFieldEdits[mSearchMarkPositions[sarchHitIdx] / 1000000];
                            final int pos2 = sarchHitIdx;
                            final EditText cView = ed;
                            boolean hasFocus = ed.hasFocus();
                            if (!hasFocus) {
                                ed.requestFocus();
                            }
                            // The selection is applied after a delay and then again 50 ms later.
                            // Setting it at once could be overridden while the field is still
                            // taking focus.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // % 1000000 strips the field part of the encoded hit and
                                    // leaves the offset within that field.
                                    cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                    // set the selection once more after a short delay
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                        }
                                    }, 50);
                                }
                            }, hasFocus ? 150 : 500);  // longer delay if the field has to get the focus first
                        }
                    }
                }
                break;
            case R.id.down_button:
                if (!mHasSearchResults) {
                    mScrollView.pageScroll(View.FOCUS_DOWN);
                } else { // search active
                    if (fieldEdit == null) {
                        mFieldEdits[0].requestFocus();
                        nCurField = 0;
                    }
                    getSearchMarkPositions();
                    int curSelStart = ((EditText) getCurrentFocus()).getSelectionStart() + nCurField * 1000000;
                    // A cursor at or past the last hit only shows a toast. The "already at the
                    // top" check above mirrors this for the first hit.
                    if ((mSearchMarkPositions.length > 0) && (curSelStart >= mSearchMarkPositions[mSearchMarkPositions.length - 1])) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_bottom, Gravity.CENTER);
                    } else {
                        int sarchHitIdx;
                        // This scans forward for the first hit after the cursor. If none is found
                        // the index ends at the array length, and the guard below skips the move.
                        for (sarchHitIdx = 0; sarchHitIdx < mSearchMarkPositions.length; sarchHitIdx++) {
                            if (curSelStart < mSearchMarkPositions[sarchHitIdx]) {
                                break;
                            }
                        }
                        if (sarchHitIdx < mSearchMarkPositions.length) {
                            EditText ed = mFieldEdits[mSearchMarkPositions[sarchHitIdx] / 1000000];
                            final int pos2 = sarchHitIdx;
                            final EditText cView = ed;
                            boolean hasFocus = ed.hasFocus();
                            if (!hasFocus) {
                                ed.requestFocus();
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                    // set the selection once more after a short delay
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                        }
                                    }, 50);
                                }
                            }, hasFocus ? 150 : 500);  // longer delay if the field has to get the focus first
                        }
                    }
                }
                break;
            case R.id.start_button:
                try {
                    // The start button toggles listening: a second tap while running stops it.
                    if (mIsRecognizerRunning) {
                        stopListening();
                        mIsRecognizerRunning = false;
                    } else {
                        // If permission is not yet granted nothing starts; the user has to tap
                        // again.
                        if (Tools.requestPermissionRecordAudio(mActivity, R.string.warn_need_access_to_audio_recording_for_dictation)) {
                            gaUiEvent("btVoiceRecognize");
                            mSelIdx = nCurField;
                            String voiceLanguage = getLanguageCode(nCurField);
                            mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            // A language code holding ">" lists several languages. The first is
                            // the main one and all of them are passed as additional languages.
                            // Example: "de-DE>en-US" sets de-DE as main and both as additional. A
                            // single code also restricts results to that language.
                            if (!voiceLanguage.isEmpty()) {
                                if (voiceLanguage.contains(">")) {
                                    mRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", voiceLanguage.split(">"));
                                    voiceLanguage = voiceLanguage.split(">")[0];
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, voiceLanguage);
                                } else {
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
                                    mRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{voiceLanguage});
                                }
                            }
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            // Asks for the best result plus N_ALTERNATIVES alternatives.
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, N_ALTERNATIVES + 1);
                            // The recognizer is created only once and reused, but the listener is
                            // set again before every start.
                            if (mRecognizer == null) {
                                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                            }
                            mRecognizer.setRecognitionListener(this);
                            mRecognizer.startListening(mRecognizerIntent);
                            setVoiceState(1);
                            mIsRecognizerRunning = true;
                        }
                    }
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                    Alerts.oneButton(mContext, R.string.err_voice_recognition);
                }
                break;
            case R.id.stop_button:
                if (mIsRecognizerRunning) {
                    stopListening();
                }
                setVoiceState(0);
                break;
            case R.id.alt_button:
                if (mRecognizerAlternatives.length > 0) {
                    mComCode = 315;
                    Alerts.selectionDialog(mContext, mOnDismissListener, "Alternative Texts",
                            mRecognizerAlternatives, false, 0, R.string.redo_button, 0, R.string.cancel_button);
                }
                break;
            // The && pairs bind before ||, so each button checks only its own initial help. If
            // that help is shown, the tap does nothing else.
            case R.id.take_photo_button:
            case R.id.record_audio_button:
                gaUiEvent("bt" + (id == R.id.take_photo_button ? "TakePhoto" : "RecordAudio"));
                // check if SDCard is available or mounted before showing the file selection dialog.
                if (FileIo.getSdState(mActivity, false)) {
                    if (id == R.id.take_photo_button && !isShowingInitialContextHelp(mTakePhotoButton, R.string.take_photo_button_help, 45) ||
                            id == R.id.record_audio_button && !isShowingInitialContextHelp(mRecordAudioButton, R.string.record_audio_button_help, 46)) {
                        mComCode = 174;
                        mComStage = id == R.id.take_photo_button ? 2 : 3; // 2=jpg, 3= 3gpp
                        mFileExt = id == R.id.take_photo_button ? ".jpg" : ".3gpp";
                        // The file name comes from the word under the cursor, with spaces turned
                        // into underscores. With no such word, the name is asked for, and stage 0
                        // or 1 is used instead of 2 or 3.
                        mFileName = getWordUnderCursor(nCurField, true, mFileExt, false);
                        mFileName = mFileName.replace(' ', '_');
                        if (!mFileName.equals("")) {
                            extentSelectedWordWithExtension(nCurField, mFileExt);
                            onDismiss(null);
                        } else {
                            mComStage = id == R.id.take_photo_button ? 0 : 1;
                            Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.title_edit_filename, "", true, 0, R.string.hint_filename);
                        }
                        setButtonVisibility(true);
                    }
                } else if (FileIo.sPermissionFileGranted) {
                    Alerts.noSDAvailable(mContext, "", false);
                }
                break;
            case R.id.add_media_button:
                isClosing = mAddMediaGroup != null && mAddMediaGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    mBottomExtraGroupVisibleId = R.id.add_media_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddMediaButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddMediaButton.setVisibility(View.VISIBLE);
                    if (mAddMediaGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_add_media_stub_text);
                        mAddMediaGroup = (ViewGroup) stub.inflate();
                        mAddMediaGroup.setBackgroundResource(Tools.sButtonColorId);
                        mAddMmfButton = mAddMediaGroup.findViewById(R.id.add_mmf_button);
                        mWebSearchButton = mAddMediaGroup.findViewById(R.id.web_search_button);
                        mDriveButton = mAddMediaGroup.findViewById(R.id.drive_button);
                        mTakePhotoButton = mAddMediaGroup.findViewById(R.id.take_photo_button);
                        mRecordAudioButton = mAddMediaGroup.findViewById(R.id.record_audio_button);
                        mRenameButton = mAddMediaGroup.findViewById(R.id.rename_button);
                        mCropButton = mAddMediaGroup.findViewById(R.id.crop_button);
                    } else {
                        mAddMediaGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Media' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddMediaGroup, mAddMediaButton);
                }
                break;
            case R.id.add_mmf_button:
                gaUiEvent("btAddMmf");

                if (nCurField >= 0) {
                    mSelIdx = nCurField;
                    mSelStart = mFieldEdits[nCurField].getSelectionStart();
                    mSelEnd = mFieldEdits[nCurField].getSelectionEnd();

                    // If cursor in annotation block for mmf image or annotations: replace full line.
                    int[] gr = isWithinTextBlock(new String[]{"Annotation", "Occlusion"}, "-im:");
                    // When the cursor is on a -im: line inside an Annotation or Occlusion block,
                    // the new selection runs from gr[1] to the end of that line.
                    if (gr != null) {
                        int[] linerange = extendToFullLines(mFieldEdits[nCurField]);
                        if (linerange[1] == gr[1]) {
                            @SuppressWarnings("deprecation")
                            Editable ed = mFieldEdits[nCurField].getText();
                            ed.insert(gr[1], "");
                            linerange[1] += 1;
                        }
                        mSelStart = gr[1];
                        mSelEnd = linerange[1];
                    }
                    mComCode = 36;
                    Alerts.fileSelector(mActivity, R.string.title_select_mmf,
                            mNode.getDataFolderFull(), "", 26, mNode.getDataFolderFull(), false, false,
                            0, false, 0);
                    setButtonVisibility(true);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.web_search_button:
                gaUiEvent("btImageSearch");

                Tools.logLineNumber("CardEditPage");
                if (nCurField >= 0) {
                    mSelIdx = nCurField;

                    int idx = mWebSearchIdx;
                    mComStage = 1;
                    mComCode = 408;
                    // A stored web search index is reused directly, preset as the dialog result.
                    // Otherwise the user picks the field, with the media field preselected.
                    if (idx >= 0) {
                        Alerts.sIntResult = idx;
                        onDismiss(null);
                    } else {
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_field_to_add_to, mNode.getFieldNames(), mNode.getMediaIdx());
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            case R.id.drive_button:
                if (!isShowingInitialContextHelp(mDriveButton, R.string.edit_drive_button_help, 41)) {
                    gaUiEvent("btDrive");
                    Tools.logLineNumber("CardEditPage");
                    try {
                        PackageManager pkm = getApplicationContext().getPackageManager();
                        String appName = "com.google.android.apps.docs";
                        // getLaunchIntentForPackage returns null when the app is not installed.
                        // addFlags then throws, and the catch shows the not-installed message.
                        Intent appInfo = pkm.getLaunchIntentForPackage(appName);
                        appInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (nCurField >= 0) {
                            if (nCurField < 0) {
                                nCurField = mNode.getMediaIdx();
                            }
                            mSelIdx = nCurField;

                            mSelStart = mFieldEdits[nCurField].getSelectionStart();
                            mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                            // With an empty selection, the result is inserted at the end of the
                            // field.
                            if (mSelStart == mSelEnd) { // empty selection: insert at end
                                mSelStart = mSelEnd = mFieldEdits[mSelIdx].getText().length();
                            }
                            EditText cEdit = mFieldEdits[mSelIdx];
                            // Scrolls the target field into view before the other app opens.
                            cEdit.requestRectangleOnScreen(new Rect(0, 0, 0, cEdit.getHeight()));
                            startActivityForResult(appInfo, 208);
                        } else {
                            Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                            return;
                        }
                    } catch (Exception e) {
                        Alerts.oneButton(mContext, R.string.err_drive_not_installed);
                    }
                }
                break;
            case R.id.phrase_button:
                makeSelectionPhrase();
                break;
            case R.id.language_button:
                Alerts.showHelpText(this, R.string.voice_language_button_help);
                break;
            case R.id.voice_prefs_button:
                Tools.logLineNumber("CardEditPage");
                Intent prefsIntent2 = new Intent(getBaseContext(), _PrefPage.class);
                prefsIntent2.putExtra("gotoSubPage", _PrefPage.LANGUAGES_IDX);
                prefsIntent2.putExtra("voice", true);
                startActivityForResult(prefsIntent2, 4);
                break;
            case R.id.add_voice_button:
                isClosing = mAddVoiceGroup != null && mAddVoiceGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // A running recognizer is stopped through the start button's toggle before the
                    // group closes.
                    if (mIsRecognizerRunning) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(mStartButton);
                    }
                    mBottomExtraGroupVisibleId = R.id.add_voice_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddVoiceButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    if (mAddVoiceGroup == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.card_edit_voice_stub);
                        mAddVoiceGroup = (ViewGroup) stub.inflate();
                        mAddVoiceGroup.setBackgroundResource(Tools.sButtonColorId);
                        mPhraseButton = mAddVoiceGroup.findViewById(R.id.phrase_button);
                        mLanguageButton = mAddVoiceGroup.findViewById(R.id.language_button);
                        mRmsView = mAddVoiceGroup.findViewById(R.id.rms_view);
                        mStartButton = mAddVoiceGroup.findViewById(R.id.start_button);
                        mStopButton = mAddVoiceGroup.findViewById(R.id.stop_button);
                        mAltButton = mAddVoiceGroup.findViewById(R.id.alt_button);
                        mNextButton = mAddVoiceGroup.findViewById(R.id.next_button);
                        mDelButton = mAddVoiceGroup.findViewById(R.id.del_button);
                        mNextButton.setOnLongClickListener(this);
                    } else {
                        mAddVoiceGroup.setVisibility(View.VISIBLE);
                    }
                    // Every time the group opens, the recognizer is destroyed and created anew.
                    destroyRecognizer();
                    mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                    mRecognizer.setRecognitionListener(this);
                    if (nCurField < 0) { // in case we use 'Add Voice' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    Tools.hideKeyboard(this);
                    Tools.initSetTextWithIcons(this, Tools.sHasLargeScreenSize);
                    initVoice(mSelIdx);
                    showOrExchangeBottomBars(mAddVoiceGroup, mAddVoiceButton);
                }
                break;
            case R.id.text_blocks_button:
                isClosing = mTextBlocksSwitcher != null && mTextBlocksSwitcher.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // Closing first steps the flipper back to page 0. Only a tap while already on
                    // page 0 hides the group.
                    if (mViewFlipperPos > 0) {
                        while (mViewFlipperPos > 0) {
                            mTextBlocksSwitcher.showPrevious();
                            mViewFlipperPos--;
                        }
                    } else {
                        mBottomExtraGroupVisibleId = R.id.text_blocks_group;
                        showOrExchangeBottomBars(null, null);
                        mBottomExtraGroupVisibleId = 0;
                    }
                } else { // expand group
                    mSelIdx = nCurField;
                    mTextBlocksButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mTextBlocksButton.setVisibility(View.VISIBLE);
                    // The stub is inflated on first use, and later taps only toggle visibility.
                    // The same pattern holds for the style, symbol, media and voice groups.
                    if (mTextBlocksSwitcher == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.card_edit_text_blocks_stub_text);
                        mTextBlocksSwitcher = (ViewFlipper) stub.inflate();
                        mTextBlocksSwitcher.setBackgroundResource(Tools.sButtonColorId);
                        Animation enlargeIn = AnimationUtils.loadAnimation(this, R.anim.enlarge_enter);
                        mTextBlocksSwitcher.setInAnimation(enlargeIn);

                        // The extra block buttons are shown only in expert mode, and only when the
                        // stub is first inflated.
                        if (Settings.isExpertMode) {
                            mTextBlocksSwitcher.findViewById(R.id.mind_map_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.mind_map_tabs_button).setOnLongClickListener(this);
                            mTextBlocksSwitcher.findViewById(R.id.flow_chart_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.label_image_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.occlude_image_button).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mTextBlocksSwitcher.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Text Blocks' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mTextBlocksSwitcher, mTextBlocksButton);

                    // Sub-bar indexes 6 to 9 hand over to the matching button, and 10 asks whether
                    // to add an annotation or an occlusion. Any other index steps the flipper
                    // forward to that page and becomes the text block mode. The loop only moves
                    // forward.
                    int textBlockSubBarIdx = getTextBlockSubBarIdx();

                    if (textBlockSubBarIdx == 6) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.label_image_button);
                    } else if (textBlockSubBarIdx == 7) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.occlude_image_button);
                    } else if (textBlockSubBarIdx == 8) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.drag_map_button);
                    } else if (textBlockSubBarIdx == 9) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.mind_map_button);
                    } else if (textBlockSubBarIdx == 10) {
                        mComCode = 442;
                        Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_ask_to_add_annotation_or_occlusion,
                                R.string.add_annotation_button,
                                R.string.add_occlusion_button,
                                R.string.cancel_button);
                    } else {
                        while (mViewFlipperPos < textBlockSubBarIdx) {
                            mTextBlocksSwitcher.showNext();
                            mViewFlipperPos++;
                        }
                        mTextBlockMode = textBlockSubBarIdx;
                    }
                }
                break;
            // A tap in the left 80 px cycles the bubble texts, wrapping around. Example: with 5
            // texts, index 4 goes to 0.
            case R.id.plots_text:
                if (Tools.sDownPosX < 80) {
                    mCartoonIdx = ++mCartoonIdx % mCartoonTexts.length;
                    mBubbleTextSwitcher.setText(Tools.enrichText(mContext, mCartoonTexts[mCartoonIdx], !Tools.sIsPhablet));
                } else {
                    // The hide question appears only outside tips mode and with no search pattern.
                    // Otherwise the bubble just closes.
                    if (!mIsTipsMode && (mSearchPatternText == null || mSearchPatternText.isEmpty())) {
                        mComCode = 259;
                        Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_hide_smiley_man,
                                R.string.hide_this_button, R.string.hide_most_button, R.string.only_now_button);
                    } else {
                        mBubbleGroup.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.tip_button: {
                mCartoonTexts = getResources().getTextArray(R.array.edit_expert_tips);
                // The tips are followed by the cartoon texts minus their first entry, starting
                // again from index 0.
                CharSequence[] cartoons = Tools.removeFirstCharSequence(getResources().getTextArray(R.array.edit_expert_cartoons));
                mCartoonTexts = Tools.appendCharSequences(mCartoonTexts, cartoons);
                mIsTipsMode = true;
                mCartoonIdx = 0;
                initBubbleGroup(null);
                break;
            }
            case R.id.save_hint:
                Settings.clearInitialContextHelpFlag(53);
                TextView hint = findViewById(R.id.save_hint);
                hint.setVisibility(View.GONE);
                break;
            case R.id.rename_button:
                // This expects a focused field; a negative nCurField would index mFieldEdits out
                // of range. The crop case below has the same need.
                mSelIdx = nCurField;
                mSelStart = mFieldEdits[nCurField].getSelectionStart();
                mSelEnd = mFieldEdits[nCurField].getSelectionEnd();
                mComCode = 1;
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.crop_button:
                mSelIdx = nCurField;
                mSelStart = mFieldEdits[nCurField].getSelectionStart();
                mSelEnd = mFieldEdits[nCurField].getSelectionEnd();
                mComCode = 457;
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.similar_cards_button:
                // This is expert-only. The list page's edit mode is saved before the similar-cards
                // page opens.
                if (Settings.isExpertMode) {
                    if (!isShowingInitialContextHelp(mAddFamilyButton, R.string.card_edit_similar_cards_button_help, 6)) {
                        mInEditMode = _ItemListPage.mInEditMode;
                        Tools.startFamilarCardsPage(this, mDatabase, mNode, mCard.cardIdx, mPeerCardsIdxs, mIdxLevelMap, 2);
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.toast_needs_em);
                }
                break;
            case R.id.add_family_button:
                if (!isShowingInitialContextHelp(mAddFamilyButton, R.string.add_family_button_help, 49)) {
                    gaUiEvent("btAddFamily");
                    mComCode = 59;
                    CardNode topNode = mNode.getParent();
                    if (topNode != null) {
                        mNodeNames = topNode.getNodeNames();
                        Alerts.selectionDialog(mContext, mOnDismissListener,
                                R.string.title_select_add_family_member, mNodeNames);
                    }
                }
                break;
            case R.id.swap_button: {
                gaUiEvent("btSwap");
                if (mNode == null) {
                    Alerts.oneButton(mContext, R.string.no_stacks_defined_reenter_cardedit);
                    return;
                }
                // Names are joined and split on tabs with limit -1, so empty field names keep
                // their places.
                String[] swapFieldNames = Tools.concatStrings(mNode.getFieldNames(), nFieldsToShow, nCurField, "\t")
                        .split("\t", -1);
                mSelIdx = nCurField;
                if (nCurField >= 0) {
                    mComCode = 87;
                    Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                            getString(R.string.title_select_swap_field_with, mNode.getFieldNames()[nCurField]),
                            swapFieldNames, -1, 0);
                    setButtonVisibility(true);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            }
            case R.id.drag_map_button:
            case R.id.flow_chart_add_button:
            case R.id.flow_chart_cloze_assistant_button:
            case R.id.label_image_add_button:
            case R.id.label_image_assistant_button:
            case R.id.label_image_button:
            case R.id.label_image_move_line_down_button:
            case R.id.label_image_move_line_up_button:
            case R.id.label_image_sample_button:
            case R.id.mind_map_add_button:
            case R.id.mind_map_indent_button:
            case R.id.mind_map_tabs_button:
            case R.id.occlude_image_add_button:
            case R.id.occlude_image_assistant_button:
            case R.id.occlude_image_button:
            case R.id.occlude_image_move_line_down_button:
            case R.id.occlude_image_move_line_up_button:
            case R.id.occlude_image_sample_button:
            case R.id.pie_chart_add_button:
            case R.id.symbol_icon_button:
            case R.id.user_1_button:
            case R.id.user_2_button:
                if (nCurField >= 0) {
                    switch (id) {
                        case R.id.drag_map_button:
                        case R.id.label_image_button:
                        case R.id.label_image_add_button:
                        case R.id.label_image_assistant_button:
                        case R.id.occlude_image_button:
                        case R.id.occlude_image_add_button:
                        case R.id.occlude_image_assistant_button:
                            mComCode = 436;
                            int type = 0;
                            mReplaceFieldsFromAR = null;
                            if (id == R.id.label_image_button || id == R.id.label_image_add_button || id == R.id.label_image_assistant_button) {
                                type = 1;
                            }
                            if (id == R.id.drag_map_button) {
                                type = 2;
                            }
                            // Clozes are offered only from the first field, and only when the
                            // second field is at most one character or a "c" followed by 1 to 3
                            // digits, e.g. "c12".
                            boolean isClozable = nCurField == 0 && (mFieldEdits[1].getText().length() <= 1 || mFieldEdits[1].getText().toString().matches("c[0-9]{1,3}"));
                            // Inside an existing block, that block's inner range is selected and
                            // edited. Otherwise a new block is inserted first and then located.
                            int[] gr = isWithinTextBlock(new String[]{
                                            "Annotation",
                                            "Occlusion",
                                            "DragMap",
                                            "MindMap"},
                                    "[inner}");
                            mSelIdx = nCurField;
                            if (gr != null) {
                                addCurrentToUndoList();
                                boolean word = isWithinTextBlock(new String[]{"Annotation"}, "[inner}") != null;
                                fieldEdit.setSelection(gr[0], gr[1]);
                                mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
                                mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                                Intent intent1 = new Intent(this, _AnnotateImagePage.class);
                                // imageType is 2 for the drag map, 0 for an Annotation block, and
                                // 1 otherwise.
                                intent1.putExtra("imageType", !word || type == 2 ? (type == 2 ? 2 : 1) : 0);
                                intent1.putExtra("text", fieldEdit.getText().toString().substring(gr[0], gr[1]));
                                intent1.putExtra("path", mNode.getDataFolderFull());
                                intent1.putExtra("isClozeable", isClozable);
                                // Clipboard text, if any, is handed to the image page together
                                // with the block text.
                                if (clipboard.hasText()) {
                                    intent1.putExtra("clipboard", clipboard.getText().toString());
                                }
                                startActivityForResult(intent1, 13);
                            } else {
                                // Text blocks may not be nested, so inserting inside a different
                                // block is refused.
                                if (isWithinTextBlockOtherThan("")) {
                                    Alerts.shortToast(mContext, R.string.toast_no_text_blocks_nesting);
                                    return;
                                }
                                startTextBlockInsert(type == 1 ? "#Annotation\n\u00b0\u00b0\n/Annotation" :
                                        type == 2 ? "#MindMap\n\u00b0\u00b0\n/MindMap" : "#Occlusion\n\u00b0\u00b0\n/Occlusion", false);
                                // The template was just inserted, so its inner range is looked up
                                // again to select it.
                                gr = isWithinTextBlock(new String[]{
                                                "Annotation",
                                                "Occlusion",
                                                "MindMap"},
                                        "[inner}");
                                fieldEdit.setSelection(gr[0], gr[1]);
                                mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
                                mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                                String sText = fieldEdit.getText().toString().substring(gr[0], gr[1]);
                                // The inner text is passed on only if it is an image file name.
                                // Otherwise newText keeps its "\n" default.
                                if (Tools.isImageFileName(sText.trim())) {
                                    newText = sText;
                                }
                                mComCode = 436;

                                Intent i1 = new Intent(this, _AnnotateImagePage.class);
                                i1.putExtra("imageType", type == 1 ? 0 : type == 2 ? 2 : 1); // 0 = annotation, 1 = occlusion, 2 = mind map
                                i1.putExtra("text", newText);
                                i1.putExtra("path", mNode.getDataFolderFull());
                                i1.putExtra("isClozeable", isClozable);
                                startActivityForResult(i1, 13);
                            }
                            break;
                        case R.id.flow_chart_cloze_assistant_button:
                        case R.id.mind_map_cloze_assistant_button:
                            mComCode = 302;
                            mComStage = id == R.id.mind_map_cloze_assistant_button ? 0 : 1;
                            mSelIdx = 0; // cloze idx has to be in first field.
                            onDismiss(null);
                            break;
                        case R.id.occlude_image_move_line_up_button:
                        case R.id.label_image_move_line_up_button:
                            moveLineUp(true);
                            break;
                        case R.id.occlude_image_move_line_down_button:
                        case R.id.label_image_move_line_down_button:
                            moveLineUp(false);
                            break;
                        case R.id.occlude_image_sample_button:
                            startTextBlockInsert("  {50, 50: 10, 10}", false);
                            break;
                        case R.id.label_image_sample_button:
                            startTextBlockInsert("  Example:[50, 50]", false);
                            break;
                        case R.id.mind_map_indent_button:
                            addTabs();
                            break;
                        case R.id.mind_map_tabs_button:
                            handleTabs(true);
                            break;
                        case R.id.mind_map_add_button:
                            startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
                            addTabs();
                            break;
                        case R.id.flow_chart_add_button:
                            startTextBlockInsert("#FlowChart \n\u00b0\u00b0\n/FlowChart", false);
                            break;
                        case R.id.pie_chart_add_button:
                            startTextBlockInsert("#PieChart\n\u00b0\u00b0\n/PieChart", false);
                            break;
                        case R.id.symbol_icon_button:
                            prepareTextBlocks(5, 6);
                            break;
                        case R.id.user_1_button:
                            prepareTextBlocks(0, -1);
                            break;
                        case R.id.user_2_button:
                            prepareTextBlocks(3, -1);
                            break;
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            // A MindMap block is inserted only when the cursor is not already in one. The drag map
            // button is then run to open the editor.
            case R.id.mind_map_2_button:
            case R.id.mind_map_button:
                if (fieldEdit != null) {
                    if (isWithinTextBlockOtherThan("MindMap")) {
                        return;
                    }
                    if (isWithinTextBlock(new String[]{"MindMap"}, "") == null) {
                        startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
                    }
                    Settings.sLastClickTime = 0; // Allow immediate consecutive call
                    onClick(R.id.drag_map_button);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.flow_chart_button:
                if (isWithinTextBlockOtherThan("FlowChart")) {
                    return;
                }
                if (isWithinTextBlock(new String[]{"FlowChart"}, "") == null) {
                    startTextBlockInsert("#FlowChart \n\u00b0\u00b0\n/FlowChart", false);
                }
                // Four showNext calls reach page 4 only if the flipper starts at page 0.
                // ViewFlipper wraps around, so from another page this lands elsewhere. The pie
                // chart case uses five steps for page 5.
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 4;
                mTextBlockMode = 4;
                break;
            case R.id.pie_chart_button:
                if (isWithinTextBlockOtherThan("PieChart")) {
                    return;
                }
                if (isWithinTextBlock(new String[]{"PieChart"}, "") == null) {
                    startTextBlockInsert("#PieChart \n\u00b0\u00b0\n/PieChart", false);
                }
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 5;
                mTextBlockMode = 5;
                break;
            case R.id.flow_chart_connect_button:
            case R.id.flow_chart_sample_button:
            case R.id.flow_chart_shapes_button:
            case R.id.mind_map_sample_button:
            case R.id.mind_map_shape_button: {
                if (fieldEdit == null) {
                    break;
                }
                mIsLatexInsertText = false;
                mComCode = 431;
                String[] entries = null;
                String title = "";
                boolean multiLineAllowed;
                switch (id) {
                    case R.id.flow_chart_connect_button:
                        entries = getResources().getStringArray(R.array.flow_chart_line_entries);
                        title = "Add Connection";
                        multiLineAllowed = false;
                        break;
                    case R.id.flow_chart_sample_button:
                        entries = getResources().getStringArray(R.array.flow_chart_add_entries);
                        title = "Add";
                        multiLineAllowed = true;
                        break;
                    case R.id.flow_chart_shapes_button:
                        entries = getResources().getStringArray(R.array.flow_chart_shape_entries);
                        title = "Add Shape";
                        multiLineAllowed = false;
                        break;
                    case R.id.mind_map_sample_button:
                        entries = getResources().getStringArray(R.array.mind_map_add_entries);
                        title = "Add";
                        multiLineAllowed = true;
                        break;
                    case R.id.mind_map_shape_button:
                        entries = getResources().getStringArray(R.array.mind_map_format_entries);
                        title = "Add Shape";
                        multiLineAllowed = false;
                        break;
                    default:
                        multiLineAllowed = false;
                        break;
                }

                CharSequence[] entrySequences = new CharSequence[entries.length];

                // The text after the first newline is shrunk more the longer it is. patternLength
                // counts from the newline itself. Example: 30 characters from the newline give
                // 0.65. Entries with no newline, or one at index 0, stay unstyled.
                for (int i = entries.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(entries[i]);
                    int pos = entries[i].indexOf("\n");

                    int patternLength = ssmb.length() - pos;

                    if (ssmb.length() > 0 && pos > 0) {
                        float relSize;
                        if (patternLength < 25) {
                            relSize = 0.8f;
                        } else if (patternLength < 40) {
                            relSize = 0.65f;
                        } else if (patternLength < 70) {
                            relSize = 0.5f;
                        } else {
                            relSize = 0.4f;
                        }
                        ssmb.setSpan(new RelativeSizeSpan(relSize), pos, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    entrySequences[i] = ssmb;
                }

                String sText = fieldEdit.getText().toString();
                // A selection that spans lines is silently ignored for inserts that allow only one
                // line.
                if (sText.substring(fieldEdit.getSelectionStart(), fieldEdit.getSelectionEnd()).indexOf('\n') >= 0 && !multiLineAllowed) {
                    break;
                }
                if (id == R.id.mind_map_shape_button) {
                    int start = fieldEdit.getSelectionStart();
                    if (start > 0 && sText.charAt(start - 1) != '\u21e5'
                            && sText.charAt(start - 1) != '\n') {
                        start -= 1;
                    }
                    int sol = Math.max(sText.lastIndexOf('\u21e5', start) + 1, sText.lastIndexOf('\n', start) + 1);
                    int eol = sText.indexOf('\n', fieldEdit.getSelectionEnd());
                    eol = eol < 0 ? sText.length() : eol;
                    fieldEdit.setSelection(Math.min(sol, eol), eol);
                }
                if (id == R.id.flow_chart_connect_button) {
                    Alerts.showTablePicker(mContext, mOnDismissListener, title, 0,
                            entrySequences, 3, 0, 0, 0);
                } else {
                    Alerts.selectionDialog(mContext, mOnDismissListener, title, entrySequences, false);
                }
                break;
            }
            case R.id.latex_basic_button:
                mComCode = 355;
                String[] specials = getResources().getStringArray(R.array.latex_general_entries);
                CharSequence[] charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(specials[i]);
                    ssmb.setSpan(new RelativeSizeSpan(0.8f), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    charSequences[i] = ssmb;
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 4, 0, 0, 0);
                break;
            case R.id.latex_op_button:
                mComCode = 356;
                mComStage = 0;
                specials = getResources().getStringArray(R.array.latex_op_entries);
                charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(specials[i]);
                    ssmb.setSpan(new RelativeSizeSpan(ssmb.length() > 12 ? 0.7f : 0.8f), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    charSequences[i] = ssmb;
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 4, 0, 0, 0);
                break;
            case R.id.latex_special_button:
            case R.id.symbol_special_button:
            case R.id.latex_math_button:
            case R.id.symbol_math_button:
            case R.id.latex_greek_button:
            case R.id.symbol_greek_button:
            case R.id.symbol_arrow_button:
                mIsLatexInsertText = false;
                mComCode = 357;
                boolean doClear = true;
                switch (id) {
                    case R.id.latex_special_button:
                    case R.id.symbol_special_button:
                        specials = getResources().getStringArray(R.array.special_entries);
                        break;
                    case R.id.latex_math_button:
                    case R.id.symbol_math_button:
                        specials = getResources().getStringArray(R.array.latex_math_entries);
                        break;
                    case R.id.latex_greek_button:
                    case R.id.symbol_greek_button:
                        specials = getResources().getStringArray(R.array.greek_entries);
                        doClear = false;
                        break;
                    case R.id.symbol_arrow_button:
                        specials = getResources().getStringArray(R.array.arrow_entries);
                        doClear = false;
                        break;
                    default:
                        specials = new String[0];
                        break;
                }
                charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb;
                    // Entries longer than 2 characters: with doClear only the first character is
                    // kept; otherwise the first character is drawn at 1.3x and the text from index
                    // 2 at 0.65x. Example: a 4-character Greek entry gets the 1.3x span on [0,1)
                    // and 0.65x on [2,4).
                    if (specials[i].length() > 2) { // long strings as icons only
                        ssmb = new SpannableStringBuilder(specials[i]);
                        if (doClear) {
                            ssmb.delete(1, ssmb.length());
                        }
                        // After doClear the builder has length 1, so 1.6x is used and the second
                        // span below is skipped.
                        float rel = ssmb.length() > 2 ? 1.3f : 1.6f;
                        ssmb.setSpan(new RelativeSizeSpan(rel), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (ssmb.length() > 1) {
                            ssmb.setSpan(new RelativeSizeSpan(0.65f), 2, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        charSequences[i] = ssmb;
                    } else {
                        Spannable span = new SpannableString(specials[i]);
                        span.setSpan(new RelativeSizeSpan(1.6f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        charSequences[i] = span;
                    }
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 5, 0, 0, 0);
                break;
            case R.id.latex_button:     // latex table active
                if (isWithinTextBlockOtherThan("")) {
                    return;
                }
                // Two showNext calls reach page 2 under the same rule: the flipper must start at
                // page 0.
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 2;
                mTextBlockMode = 2;
                setEditTextStartEnd();

                if (mEditText != null) {
                    String sEdit = mEditText.getText().toString();
                    // No environment is offered when any LaTeX opener ($$, \begin{, \(, \[) occurs
                    // before the cursor and the matching kind of closer occurs after it. The two
                    // need not belong to the same pair.
                    if ((sEdit.lastIndexOf("$$", mSelectionStart) >= 0 && sEdit.indexOf("$$", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\begin{", mSelectionStart) >= 0 && sEdit.indexOf("\\end{", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\(", mSelectionStart) >= 0 && sEdit.indexOf("\\)", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\[", mSelectionStart) >= 0 && sEdit.indexOf("\\]", mSelectionStart) >= 0)) {
                        break;
                    }

                    mComCode = 360;
                    mComStage = 1;
                    String[] environments = getResources().getStringArray(R.array.latex_environment_entries);
                    // indexOf(int) with 160 searches for U+00A0, the no-break space. Text from
                    // there to the end is shown smaller and italic, so every entry must contain
                    // that character or setSpan gets -1.
                    final int space = 160;
                    SpannableStringBuilder[] strings = new SpannableStringBuilder[environments.length];
                    for (int i = 0; i < environments.length; i++) {
                        strings[i] = new SpannableStringBuilder(environments[i]);
                        strings[i].setSpan(new RelativeSizeSpan(0.8f), environments[i].indexOf(space), environments[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        strings[i].setSpan(new StyleSpan(Typeface.ITALIC), environments[i].indexOf(space), environments[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    Alerts.selectionDialog(mContext, mOnDismissListener, "Add LaTeX Environment", strings, false, 0, 0, 0, R.string.skip_button);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            case R.id.start_fitness_button: {
                // The views are read back into the card first, so the fitness page gets the
                // current field text.
                readoutViewsToCard();
                Intent intent = new Intent(this, _TotalFitnessPage.class);
                intent.putExtra("fields", mCard.fields);
                startActivityForResult(intent, 9);
                break;
            }
            case R.id.fitness_video_button:
                // The third field is split on ';' and its second part is taken as the link. Every
                // "https" becomes "http", only YouTube watch links are accepted, and the rest of
                // the link is the video id.
                String[] list = mFieldEdits[2].getText().toString().split(";");
                if (list.length > 1) {
                    String address = list[1].trim();
                    address = address.replace("https", "http");
                    if (address.startsWith("http://www.youtube.com/watch?v=")) {
                        address = address.substring("http://www.youtube.com/watch?v=".length());
                        mComCode = 287;
                        Tools.videoHelper(mContext, mOnDismissListener, R.string.video_button, address);
                    } else {
                        Alerts.shortToast(mContext, R.string.toast_no_valid_video_link);
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.toast_no_video_in_other);
                }
                break;
            case R.id.fitness_minutes_sets_button:
                // These toggles are static, so they persist across instances of this page. Only
                // the split toggle calls updateFitness with true.
                mShowSets = !mShowSets;
                mFitMinutesSetsButton.setText(mShowSets ? "Sets" : "Minutes");
                updateFitness(false);
                break;
            case R.id.fitness_spilt_by_workout:
                mSplitByWorkout = !mSplitByWorkout;
                mFitSplitByWorkoutButton.setBackgroundResource(mSplitByWorkout ?
                        R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                updateFitness(true);
                break;
            case R.id.fitness_cumulative:
                GraphBase.sCummulative = !GraphBase.sCummulative;
                mFitCumulativeButton.setBackgroundResource(GraphBase.sCummulative ?
                        R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                updateFitness(false);
                break;
            case R.id.fitness_examples_button:
                String[] exampleNames = getResources().getStringArray(R.array.total_fitness_example_names);
                mComCode = 362;
                Alerts.selectionDialog(mContext, mOnDismissListener,
                        "Example Workouts", exampleNames);
                break;
            // Each "[...]" in the first field is replaced, in order, by one line of the second
            // field as a c1 cloze, and the index then becomes "c1". Example: "A [...] B [...]"
            // with "x\ny" gives "A [c1::x] B [c1::y]". Lines beyond the number of placeholders
            // change nothing.
            case R.id.cloze_assistant_button: {
                if (areClozesAllowed()) {
                    if (mClozeAssistantButton != null) {
                        mClozeAssistantButton.setVisibility(View.VISIBLE);
                    }
                    String cloze = Tools.convertBackIfNeeded(mFieldEdits[0]);
                    String clozeIdxr = Tools.convertBackIfNeeded(mFieldEdits[1]);
                    if (cloze.contains("[...]") && !clozeIdxr.isEmpty()) {
                        String clozeIdxrs[] = clozeIdxr.split("\n");
                        for (int i = 0; i < clozeIdxrs.length; i++) {
                            // quoteReplacement keeps any $ or \ in the line literal in the
                            // replacement.
                            cloze = cloze.replaceFirst("\\[\\.\\.\\.]", "[c1::" + Matcher.quoteReplacement(clozeIdxrs[i]) + "]");
                        }
                        clozeIdxr = "c1";
                    }
                    mClozeContentIdxMap = new HashMap<String, String>();

                    // For family cards, the map is keyed by each row's Card.sCloze2nd. Cloze rows
                    // append their id to a comma-joined list, while a non-cloze row overwrites the
                    // key with its own id.
                    if (mCard.familyId != 0) { // card has family members
                        Cursor cItmPath = null;
                        try {
                            cItmPath = mDatabase.queryCursor(false, false, "FlashCards", new String[]{"_id",
                                            "Field1", "Field2"},
                                    "PeerId = " + mCard.familyId, null, null, null, null, null);
                            int itmPathSize = cItmPath.getCount();
                            for (int i = 0; i < itmPathSize; i++) {
                                cItmPath.moveToNext();
                                String idx = cItmPath.getString(0);
                                String f1 = cItmPath.getString(1);
                                String f2 = cItmPath.getString(2);
                                // Card.sHasCloze is cleared before every row, and Card.sCloze2nd
                                // is read straight after isClozeCard for the same row.
                                Card.sHasCloze = null;
                                boolean isHClozeCard = Card.isClozeCard(f1, f2, 2);
                                String idxs = mClozeContentIdxMap.get(Card.sCloze2nd);
                                if (isHClozeCard) {
                                    if (idxs == null) {
                                        mClozeContentIdxMap.put(Card.sCloze2nd, idx);
                                    } else {
                                        mClozeContentIdxMap.put(Card.sCloze2nd, idxs + "," + idx);
                                    }
                                } else {
                                    mClozeContentIdxMap.put(Card.sCloze2nd, idx);
                                }
                            }
                        } catch (Exception e) {
                            Tools.handleException(mContext, mHandler, e);
                        } finally {
                            // The cursor is closed in finally, so it is released even when a row
                            // fails.
                            if (cItmPath != null) {
                                cItmPath.close();
                            }
                        }
                    }

                    Tools.logLineNumber("CardEditPage");
                    Intent intent = new Intent(this, _ClozeAssistantPage.class);
                    intent.putExtra("selText", cloze);
                    intent.putExtra("clozeIdx", clozeIdxr);
                    intent.putExtra("cardIdx", mCard.cardIdx);
                    intent.putExtra("IL2Cloze", mILGotoCloze);
                    intent.putExtra("autoClozeOperation", mAutoClozeOperation);
                    intent.putExtra("numSiblings", mNumSiblings);
                    intent.putExtra("isSimpleCloze", mNode.mWizMod != 5);
                    intent.putExtra("isSimpleCloze", mNode.mWizMod == 5 ? false : true);
                    intent.putExtra("nodeFullPath", mNode.getFullName());
                    startActivityForResult(intent, 11);
                }
                // The jump-to-cloze flag is used once. It is cleared on every tap of this button,
                // even when clozes are not allowed.
                mILGotoCloze = false;
                break;
            }
            case R.id.order_button:
                // Tags are taken from the button's text, split on " | ".
                String[] tags = mTagsButton.getText().toString().split(" \\| ");
                String[] tagNames = new String[tags.length];
                Arrays.fill(tagNames, "");
                mComCode = 447;
                Alerts.dragNDropDialog(mContext, mOnDismissListener, R.string.title_change_order_tags, tags, tagNames, tags, true,
                        R.string.order_tags_button_help);
                break;
            case R.id.tags_button:
                addCurrentToUndoList();
                mComStage = 0;
                // If prepareSelectTags returns true, the node's tags are reloaded from the
                // database and saved, and this case runs again to show the selection. The outer
                // call then returns without a dialog.
                if (Alerts.prepareSelectTags(mNode.tags, mCard.tags.split(" "))) {
                    Tools.tic();
                    mNode.getTagsFromDB(null);
                    mTopNode.saveToNodeDatabase("tags");
                    if (Settings.sLastClickTime > 100) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.tags_button);
                        Log.v("getTagsDur", Tools.toc() + " ms");
                    }
                    return;
                }
                mComCode = 456;
                // The boolean results are copied element by element into a Boolean tri-state array
                // of the same length.
                Alerts.sTriStateResults = new Boolean[Alerts.sCheckedResults.length];
                for (int i = 0; i < Alerts.sCheckedResults.length; i++) {
                    Alerts.sTriStateResults[i] = Alerts.sCheckedResults[i];
                }

                // When there are no tags at all, the first one is asked for (stage 2). Otherwise
                // onDismiss continues with the prepared selection.
                if (Alerts.sStringsResult.length == 0) {
                    mComStage = 2;
                    Alerts.editInputDialog(this, this, "Add Tag", "", true, R.string.card_edit_select_tags_button_help, R.string.hint_tag);
                } else {
                    onDismiss(null);
                }
                break;
            case R.id.learning_level_button:
            case R.id.learning_level_button_2:
                mComCode = 338;
                boolean isLanguage = mNode.isLanguageStack();
                String[] elements = getResources().getStringArray(
                        isLanguage ? R.array.language_learning_level_resort_w_icons_entries :
                                R.array.learning_level_resort_w_icons_entries);
                // A "Level not set" entry is added at index 0, which moves every listed level down
                // by one.
                elements = Tools.appendStrings("[[R.ic_button_ll_0]] Level not set", elements);
                CharSequence[] charSeq = Tools.enrichHtmlText(mContext, elements, false);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.learning_level_text,
                        charSeq, Card.getLearningLevelIdx(mCard.getLearningLevel(mNode)));
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Tools.logProg("CardEditPage.onLongClick", this, view);

        // Any tap within 600 ms of the last recorded one is swallowed. Callers that chain taps
        // reset sLastClickTime to 0 first so the chained call gets through.
        if ((SystemClock.elapsedRealtime() - Settings.sLastClickTime) < 600L)
            return true;

        // A reset time of 0 marks a chained call, so no haptic feedback is given for it.
        if (Settings.sLastClickTime != 0) Tools.haptic(mTitleView, 1);
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        if (mEnableContextHelp) {
            showContextHelp(view);
            return true;
        }

        int idx = getFocusedIdx();

        boolean refreshPage = true;
        // This runs before the id is checked, so every long tap, including unhandled ids, pushes
        // the current field contents onto the undo list.
        addCurrentToUndoList(readoutViewsToCard());

        int id = view.getId();
        switch (id) {

            case R.id.mind_map_tabs_button:
                handleTabs(false);

                return true;

            case R.id.card_switch_button:
                gaUiEvent("ltSwitchCard");

                // With neighbours on both sides, a touch-down x below 50 picks left (1) and
                // anything else picks right (2). Otherwise the one non-zero side is used.
                if (mCardSwitchLeftId != 0 && mCardSwitchRightId != 0) { // we switch with touchpoint
                    mNavigateDirection = Tools.sDownPosX < 50 ? 1 : 2;
                } else { // one of them equals 0, so we take the other one
                    mNavigateDirection = mCardSwitchLeftId != 0 ? 1 : 2;
                }

                mComCode = 141;
                mComStage = 2;
                onDismiss(null);

                return true;

            case R.id.similar_cards_button:
            case R.id.peer_label:

                mWordsInsteadOrParts = !mWordsInsteadOrParts;
                setLinkButton();

                Alerts.showToast(mContext,
                        getString(R.string.toast_friends_based_on),
                        48, null, 1,
                        new String[]{mWordsInsteadOrParts ? "Words" : "Parts"});

                return true;

            case R.id.text_blocks_button:
                if (idx >= 0) {
                    prepareTextBlocks(0, 2);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                return true;

            case R.id.help_button:
                setEnableContextHelp(true, false);
                Alerts.showContextHelp(mContext, mOnDismissListener, R.string.card_edit_page_help);
                break;

            case R.id.title_image:
                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                return true;

            case R.id.done_button:
                gaUiEvent("ltDone");

                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                return true;

            case R.id.node_button:
                if (Settings.sNavMenuLongTap == 6) {
                    gaUiEvent("ltCardEditTitle");
                    Alerts.sIntResult = 0;
                    startCom(170, 0);
                } else {
                    Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
                }
                return true;

            case R.id.cloze_assistant_button:
                EditText editField = mFieldEdits[0];
                Editable editable = editField.getText();
                String fullText = editable.toString();
                String fullTextReverted = Tools.convertBackIfNeeded(editField);
                String clozeTextReverted = Tools.convertBackIfNeeded(mFieldEdits[1]);
                String[] clozeAnswersArray = clozeTextReverted.split("\n");
                if (fullText.contains("[...]")) { // already written simple clozes
                    // The -1 limit keeps trailing empty parts, so length - 1 is the marker count
                    // even when the text ends in a marker. Example: "a [...] b [...]" gives 3
                    // parts, 2 markers.
                    String[] occurrences = fullText.split("\\[\\.\\.\\.]", -1);
                    // Conversion only runs when there is exactly one answer line in the second
                    // field for each marker.
                    if (occurrences.length - 1 == clozeAnswersArray.length && !clozeTextReverted.isEmpty()) {
                        for (int i = 0; i < clozeAnswersArray.length; i++)
                            fullTextReverted = fullTextReverted.replaceFirst("\\[\\.\\.\\.]", "[c1::"+Matcher.quoteReplacement(clozeAnswersArray[i])+"]");

                        editField.setText(Tools.convertToSpansIfNeeded(mContext, fullTextReverted, 0));
                        mFieldEdits[1].setText("c1");
                    } else {
                        Alerts.oneButton(mContext, R.string.simple_cloze_cannot_be_reverted);
                    }
                } else {
                    if (idx == 0) {
                        mSelectionStart = mFieldEdits[idx].getSelectionStart();
                        mSelectionEnd = mFieldEdits[idx].getSelectionEnd();

                        if (mSelectionStart == mSelectionEnd) {
                            getWordUnderCursor(idx, true, "", false);
                            mSelectionStart = mFieldEdits[idx].getSelectionStart();
                            mSelectionEnd = mFieldEdits[idx].getSelectionEnd();
                        }
                        if (mSelectionStart < mSelectionEnd) {
                            // Start >= 5 keeps substring in range. This branch removes an existing
                            // "[c1::" … "]" wrapper around the selection.
                            if (mSelectionStart >= 5 && fullText.substring(mSelectionStart - 5, mSelectionStart).equals("[c1::")
                                    && mSelectionEnd < fullText.length() - 2 && fullText.substring(mSelectionEnd, mSelectionEnd + 1).equals("]")) {
                                // The closing bracket is deleted first so the start offsets before
                                // it stay valid.
                                editable.delete(mSelectionEnd, mSelectionEnd + 1);
                                editable.delete(mSelectionStart - 5, mSelectionStart);
                            } else {
                                // Wrapping is only allowed when the second field is empty or holds
                                // just a tag such as "c1" or "c12" (c plus 1 to 3 digits). Any
                                // other text there would be overwritten.
                                if (clozeTextReverted.isEmpty() || clozeTextReverted.matches("c\\d{1,3}")) {
                                    // "]" goes in at the end before "[c1::" goes in at the start,
                                    // so the end offset is not shifted. The selection then moves
                                    // by 5, the length of "[c1::".
                                    editable.insert(mSelectionEnd, "]");
                                    editable.insert(mSelectionStart, "[c1::");
                                    mFieldEdits[idx].setSelection(mSelectionStart + 5, mSelectionEnd + 5);
                                    if (clozeTextReverted.isEmpty()) mFieldEdits[1].setText("c1");
                                } else {
                                    Alerts.oneButton(mContext, R.string.clozes_will_overwrite_answer);
                                }
                            }
                        } else {
                            Alerts.longToast(mContext, R.string.info_no_text_selected);
                        }
                    } else {
                        Alerts.longToast(mContext, R.string.err_place_cursor_in_first_field);
                    }
                }

                return true;

            case R.id.lookup_button:
                gaUiEvent("ltLookUp");

                if (mNode.getLanguage1().isEmpty() || mNode.getLanguage2().isEmpty()) {
                    Alerts.oneButton(mContext, R.string.warn_both_languages_need_to_be_defined);
                    break;
                }

                if (idx >= 0) {
                    int sideToCheck = 0;
                    // Focus in field 0 checks side 1 and field 1 checks side 2. Any other field
                    // uses 0.
                    if (idx == 0) sideToCheck = 1;
                    if (idx == 1) sideToCheck = 2;
                    prepareSearchCards(idx, true, sideToCheck, true);
                }
                break;

            case R.id.field2_button:
                startConjugatePage(true);
                refreshPage = false;
                break;

            case R.id.field5_button:
                mComCode = 313;
                mComStage = 2;
                onDismiss(null);
                refreshPage = false;
                break;

            case R.id.search_button:
                mComCode = 455;
                Alerts.editInputDialog(this, this, R.string.title_search_on_card, mSearchPatternText, true, 0, R.string.hint_text_to_search);
                refreshPage = false;
                break;

            case R.id.bold_button:
                styleText(idx, 0, true);
                return true;

            case R.id.italic_button:
                styleText(idx, 1, true);
                return true;

            case R.id.underline_button:
                styleText(idx, 6, true);
                return true;

            case R.id.strike_button:
                styleText(idx, 7, true);
                return true;

            case R.id.mark_button:
                styleText(idx, 16, false);
                return true;

            case R.id.super_button:
                styleText(idx, 4, true);
                return true;

            case R.id.sub_button:
                styleText(idx, 5, true);
                return true;

            case R.id.color_button:
                styleText(idx, 15, false);
                return true;

            case R.id.big_button:
                styleText(idx, 13, false);
                return true;

            case R.id.small_button:
                styleText(idx, 14, false);
                return true;

            case R.id.up_button:
                int scrollY = mScrollView.getScrollY();
                int translatedY = (int) mEditsGroup.getY() + (int) mFieldGroups[0].getY();
                if (translatedY < scrollY) {
                    mScrollView.smoothScrollTo(0, translatedY);
                }
                return true;

            case R.id.down_button:
                setSaveViewHeight();
                scrollY = mScrollView.getScrollY();
                // This needs getFieldsToShow() >= 1. The layout height is set before positions are
                // read.
                translatedY = (int) mEditsGroup.getY() + (int) mFieldGroups[mNode.getFieldsToShow()-1].getY();
                if (translatedY > scrollY) {
                    mScrollView.smoothScrollTo(0, translatedY);
                }
                return true;

            case R.id.learning_level_button:
            case R.id.learning_level_button_2:
                mCard.learningLevel = -1;
                try {
                    // Flag 9 is kept equal to "differs from the restore copy". It flips only when
                    // it disagrees with the new comparison. An out-of-range mRestoreIdx lands in
                    // the catch.
                    if (mRestoreIdx >= 0
                            && (mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) == mCardChangeFlags.get(9)) {
                        mCardChangeFlags.flip(9);
                    }
                } catch (Exception e) {
                    Tools.logProg("mRestoreIdx: "+mRestoreIdx);
                    Tools.logProg("learningLevel: "+mCard.learningLevel);
                    Tools.handleException(mContext, mHandler, e);
                }
                setLearningLevelFromCard();
                return true;

            case R.id.answer_mode_button:
                mCard.answerMode = -1;
                try {
                    // Same rule as learning level, using flag 8 for answerMode.
                    if (mRestoreIdx >= 0
                            && (mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) == mCardChangeFlags.get(8)) {
                        mCardChangeFlags.flip(8);
                    }
                } catch (Exception e) {
                    Tools.logProg("mRestoreIdx: "+mRestoreIdx);
                    Tools.logProg("answerMode: "+mCard.answerMode);
                    Tools.handleException(mContext, mHandler, e);
                }
                setAnswerModeFromCard();
                return true;

            case R.id.add_style_button:
                togglePreview(idx);
                return true;

            case R.id.add_voice_button:
                // The click time is cleared before each chained onClick so neither call is
                // measured against the click just recorded.
                Settings.sLastClickTime = 0;
                onClick(mAddVoiceButton);
                Settings.sLastClickTime = 0;
                onClick(mStartButton);
                return true;

            case R.id.next_button:
                Settings.sLastClickTime = 0;
                onClick(mNextButton);
                Settings.sLastClickTime = 0;
                onClick(mStartButton);
                return true;

            default:
                return false;

        }

        // Only cases that break reach here. Cases that return early skip the refresh. Field2,
        // field5 and search are handled but still return false.
        if (refreshPage) setViewsFromCard();

        return refreshPage;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        event.getScanCode();

        switch (keyCode) {

            case 4: // back
                // A back press arms mBackRunnable after 300 ms. onKeyUp cancels it, so only a hold
                // of 300 ms or more lets it run.
                event.startTracking();
                mHandler.postDelayed(mBackRunnable, 300);
                mBackKeyDown = System.currentTimeMillis();
                return true;

            case 24: // volume up
            case 25: // volume down

                // While voice input is shown, volume keys step through fields for dictation.
                // Otherwise they move the cursor or a selection end.
                if (mAddVoiceGroup != null && mAddVoiceGroup.getVisibility() == View.VISIBLE) {
                    if (mIsRecognizerRunning) stopListening();

                    int idx = getFocusedIdx();
                    if (idx < 0) {
                        // With no focused field, dictation starts at field 0.
                        idx = 0;
                        mFieldEdits[idx].requestFocus();
                    }
                    mSelIdx = idx;

                    // An empty field starts recognition at once and does not switch fields.
                    if (mFieldEdits[mSelIdx].getText().toString().isEmpty()) {
                        Settings.sLastClickTime = 0;
                        if (mStartButton != null) onClick(mStartButton);

                    } else {
                        if (keyCode == 25) {
                            Settings.sLastClickTime = 0;
                            // Volume down acts as a long tap on Next. The zeroed click time lets
                            // it pass the 600 ms guard.
                            if (mNextButton != null) onLongClick(mNextButton);
                        } else {  // previous field, wrapping around to the last one
                            // The selection collapses to its end so the field being left keeps no
                            // highlighted range.
                            int end = mFieldEdits[mSelIdx].getSelectionEnd();
                            mFieldEdits[mSelIdx].setSelection(end);
                            mSelIdx--;
                            // Wraps to the last shown field. Example: with 4 fields, 0 - 1 = -1
                            // becomes 3.
                            if (mSelIdx < 0) mSelIdx += nFieldsToShow;
                            mFieldEdits[mSelIdx].requestFocus();
                            Tools.hideKeyboard(this);

                            // Modes below 2 put the cursor at the end so dictation appends. Higher
                            // modes select all so dictation replaces.
                            if (Settings.sVoiceInsertMode < 2) {
                                mFieldEdits[mSelIdx].setSelection(mFieldEdits[mSelIdx].length()); // keep old text
                            } else {
                                mFieldEdits[mSelIdx].setSelection(0, mFieldEdits[mSelIdx].length()); // prepared for replace
                            }
                            initVoice(mSelIdx);

                            Settings.sLastClickTime = 0;
                            if (mStartButton != null) onClick(mStartButton); // press again
                        }
                    }
                } else { // move cursor left or right
                    // mSelIdx stays negative until a field has been picked in voice mode, so keys
                    // do nothing before then.
                    if (mSelIdx < 0) return true;
                    mEditText = mFieldEdits[mSelIdx];
                    int start = mEditText.getSelectionStart();
                    int end = mEditText.getSelectionEnd();
                    int length = mEditText.getText().length();
                    boolean moveRight = keyCode == 25;

                    if (start == end) { // no selection, move simple cursor
                        mMoveSelEnd = null;
                        if (moveRight) {
                            // Cursor moves are clamped to 0..length, so pressing at either end
                            // does nothing.
                            start = Math.min(length, ++start);
                            end = start;
                        } else {
                            start = Math.max(0, --start);
                            end = start;
                        }
                    } else { // there is a selection, so move one of its ends
                        mHandler.removeCallbacks(mResetMoveSelTask);
                        // The first key pressed on a selection decides which end moves. Later
                        // presses keep moving that same end.
                        if (mMoveSelEnd == null) mMoveSelEnd = moveRight;
                        if (mMoveSelEnd) {
                            if (moveRight) end = Math.min(length, ++end);
                            else end = Math.max(0, --end);
                        } else {
                            if (moveRight) start = Math.min(length, ++start);
                            else start = Math.max(0, --start);
                        }
                        // Each press pushes the pending reset back by one second.
                        mHandler.postDelayed(mResetMoveSelTask, 1000);
                    }

                    mEditText.setSelection(start, end);

                }
                return true;

            case 61: // tab key
                // move to next field
                int idx = getFocusedIdx();
                // Tab stops at the last shown field and does not wrap.
                if (idx >= 0 && idx < mNode.mNumFieldsToShow - 1)
                    mFieldEdits[idx + 1].requestFocus();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.removeCallbacks(mBackRunnable);
            // A release within 300 ms counts as a normal back press. Longer holds are left to
            // mBackRunnable.
            if ((System.currentTimeMillis() - mBackKeyDown) < 300 ) {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showContextHelp(View view) {
        int id = view.getId();
        showContextHelp(id);
    }

	/**
	 * Shows the help text for the pressed view while context help mode is on. Ids that share a
	 * case share one text, and any id not listed gets a "no help available" alert instead. Every
	 * branch, including the one for the help button, ends with the help event being logged.
	 */
	private void showContextHelp(int viewId) {
		switch (viewId) {
			case R.id.add_card_button:
				Alerts.showContextHelp(this, this, R.string.edit_add_card_button_help);
				break;
			case R.id.add_family_button:
				Alerts.showContextHelp(this, this, R.string.add_family_button_help);
				break;
			case R.id.tags_button:
			case R.id.tags_label:
				Alerts.showContextHelp(this, this, R.string.tags_button_help);
				break;
			case R.id.swap_button:
				Alerts.showContextHelp(this, this, R.string.swap_button_help);
				break;
			case R.id.order_button:
				Alerts.showContextHelp(this, this, R.string.order_tags_button_help);
				break;
			case R.id.language_button:
				Alerts.showContextHelp(this, this, R.string.voice_language_button_help);
				break;
			case R.id.edit_hints_checkbox:
				Alerts.showContextHelp(this, this, R.string.edit_hints_button_help);
				break;
			case R.id.undo_button:
				Alerts.showContextHelp(this, this, R.string.undo_button_help);
				break;
			case R.id.redo_button:
				Alerts.showContextHelp(this, this, R.string.redo_button_help);
				break;
			case R.id.similar_cards_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_similar_cards_button_help);
				break;
			case R.id.drive_button:
				Alerts.showContextHelp(this, this, R.string.edit_drive_button_help, true);
				break;
			case R.id.search_button:
				Alerts.showContextHelp(this, this, R.string.edit_search_button_help);
				break;
			case R.id.crop_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_crop_button_help);
				break;
			case R.id.learning_level_button:
			case R.id.learning_level_button_2:
				Alerts.showContextHelp(this, this, R.string.card_edit_learning_level_button_help);
				break;
			case R.id.help_button:
				// Pressing the help button while in help mode leaves help mode rather than showing
				// a text about it.
				setEnableContextHelp(false, true);
				break;
			case R.id.gesture_help_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_gesture_help);
				break;
			case R.id.rename_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_rename_button_help);
				break;
			case R.id.page_help_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_page_help);
				break;

			// Title view and title view button 

			case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.edit_title_back_help);
				break;
			case R.id.title_view:
				Alerts.showContextHelp(this, this, R.string.edit_card_title_help);
				break;
			case R.id.take_photo_button:
				Alerts.showContextHelp(this, this, R.string.take_photo_button_help);
				break;
			case R.id.record_audio_button:
				Alerts.showContextHelp(this, this, R.string.record_audio_button_help);
				break;
			case R.id.buffer_button:
				Alerts.showContextHelp(this, this, R.string.buffer_button_help);
				break;

			// Fields
			case R.id.field1_edit:
			case R.id.field2_edit:
			case R.id.field3_edit:
			case R.id.field4_edit:
			case R.id.field5_edit:
			case R.id.field6_edit:
			case R.id.field7_edit:
			case R.id.field8_edit:
				Alerts.showContextHelp(this, this, R.string.field_edit_help);
				break;

			// Node button and node label
			case R.id.node_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_node_button_help);
				break;
			case R.id.peer_1_button:
			case R.id.peer_2_button:
			case R.id.peer_3_button:
			case R.id.peer_4_button:
				Alerts.showContextHelp(this, this, R.string.peer_button_help);
				break;
			case R.id.peer_more_button:
				Alerts.showContextHelp(this, this, R.string.peer_more_button_help);
				break;
			case R.id.peer_label:
				Alerts.showContextHelp(this, this, R.string.peer_label_help);
				break;

			case R.id.field2_button:
				Alerts.showContextHelp(this, this, R.string.conjugate_button_help);
				break;
			case R.id.field3_button:
				Alerts.showContextHelp(this, this, R.string.article_wizard_button_help);
				break;
			case R.id.field4_button:
				Alerts.showContextHelp(this, this, R.string.conjugate_table_assistant_button_help);
				break;
			case R.id.field5_button:
				Alerts.showContextHelp(this, this, R.string.kind_wizard_button_help);
				break;

			// Create and switch cards buttons

			case R.id.create_next_button:
			case R.id.create_new_button:
			case R.id.ok_button:
			case R.id.cancel_button:
				Alerts.showContextHelp(this, this, R.string.ok_next_cancel_help);
				break;
			case R.id.next_card_button:
				Alerts.showContextHelp(this, this, R.string.create_next_card_button_help);
				break;
			case R.id.card_switch_button:
				Alerts.showContextHelp(this, this, R.string.prev_next_card_button_help);
				break;

			// Field names

			case R.id.head1_label:
			case R.id.head2_label:
			case R.id.head3_label:
			case R.id.head4_label:
			case R.id.head5_label:
			case R.id.head6_label:
			case R.id.head7_label:
			case R.id.head8_label:
				Alerts.showContextHelp(this, this, R.string.field_name_label_help);
				break;

			// Text blocks and voice buttons

			case R.id.user_1_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_user_1_button_help);
				break;
			case R.id.user_2_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_user_2_button_help);
				break;
			case R.id.mark_button:
			case R.id.small_button:
			case R.id.big_button:
			case R.id.underline_button:
			case R.id.color_button:
			case R.id.bold_button:
			case R.id.italic_button:
			case R.id.strike_button:
			case R.id.super_button:
			case R.id.sub_button:
				Alerts.showContextHelp(this, this, R.string.style_button_help);
				break;
			case R.id.symbol_icon_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_icon_button_help);
				break;
			case R.id.table_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_table_button_help);
				break;
			case R.id.function_button:
				// The text depends on the text block mode: 0 gives the table text, any other value
				// gives the list text. The add, add-to and convert buttons below follow the same
				// rule.
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
					? R.string.text_blocks_table_button_help
					: R.string.text_blocks_list_button_help);
				break;
			case R.id.text_blocks_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_button_help);
				break;
			case R.id.answer_mode_button:
				Alerts.showContextHelp(this, this, R.string.answer_mode_button_help);
				break;
			case R.id.tip_button:
				Alerts.showContextHelp(this, this, R.string.tip_button_help);
				break;
			case R.id.alt_button:
				Alerts.showContextHelp(this, this, R.string.voice_alt_button_help);
				break;
			case R.id.next_button:
				Alerts.showContextHelp(this, this, R.string.voice_next_line_button_help);
				break;
			case R.id.phrase_button:
				Alerts.showContextHelp(this, this, R.string.voice_phrase_button_help);
				break;
			case R.id.start_button:
				Alerts.showContextHelp(this, this, R.string.voice_start_button_help);
				break;
			case R.id.del_button:
				Alerts.showContextHelp(this, this, R.string.voice_del_button_help);
				break;
			case R.id.voice_prefs_button:
				Alerts.showContextHelp(this, this, R.string.voice_prefs_button_help);
				break;
			case R.id.lookup_button:
				Alerts.showContextHelp(this, this, R.string.lookup_button_help, true);
				break;
			case R.id.web_search_button:
				Alerts.showContextHelp(this, this, R.string.image_search_button_help, true);
				break;
			case R.id.bookmark_button:
				Alerts.showContextHelp(this, this, R.string.card_view_bookmark_button_help);
				break;
			case R.id.add_media_button:
				Alerts.showContextHelp(this, this, R.string.add_media_button_help);
				break;
			case R.id.add_mmf_button:
				Alerts.showContextHelp(this, this, R.string.add_mmf_button_help);
				break;
			case R.id.add_voice_button:
				Alerts.showContextHelp(this, this, R.string.add_voice_button_help);
				break;
			case R.id.add_style_button:
				Alerts.showContextHelp(this, this, R.string.add_style_button_help);
				break;
			case R.id.add_symbol_button:
				Alerts.showContextHelp(this, this, R.string.add_symbol_button_help);
				break;
			case R.id.prefs_button:
				Alerts.showContextHelp(this, this, R.string.edit_prefs_button_help);
				break;
			case R.id.done_button:
				// In card mode 0, an existing card gets the edit mode text for this button. New
				// cards, and every other mode, get the done text.
				Alerts.showContextHelp(this, this,
						mCardMode == 0 && !mIsNewCard
								? R.string.edit_mode_button_help
								: R.string.edit_done_button_help);
				break;
			case R.id.symbol_math_button:
			case R.id.latex_math_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_math_button_help);
				break;
			case R.id.symbol_special_button:
			case R.id.latex_special_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_special_button_help);
				break;
			case R.id.symbol_greek_button:
			case R.id.latex_greek_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_greek_button_help);
				break;
			case R.id.function_2_button:
			case R.id.latex_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_button_help);
				break;
			case R.id.function_3_button:
			case R.id.mind_map_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_drag_map_button_help);
				break;
			case R.id.function_4_button:
			case R.id.flow_chart_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_flow_chart_button_help);
				break;
			case R.id.function_5_button:
			case R.id.pie_chart_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_pie_chart_button_help);
				break;
			case R.id.function_6_button:
			case R.id.label_image_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_label_image_button_help);
				break;
			case R.id.function_7_button:
			case R.id.occlude_image_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_occlude_image_button_help);
				break;
			case R.id.latex_op_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_ops_button_help);
				break;
			case R.id.latex_basic_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_basic_button_help);
				break;
			case R.id.cloze_assistant_button:
				Alerts.showContextHelp(this, this, R.string.cloze_assistant_button_help);
				break;
			case R.id.up_button:
			case R.id.down_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_up_down_help);
				break;
			case R.id.add_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_new_table_button_help
						: R.string.text_blocks_new_list_button_help);
				break;
			case R.id.add_to_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_add_rows_button_help
						: R.string.text_blocks_add_lines_button_help);
				break;
			case R.id.list_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_list_button_help);
				break;
			case R.id.convert_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_convert_table_button_help
						: R.string.text_blocks_convert_list_button_help);
				break;
			case R.id.faq_button:
				Alerts.showContextHelp(this, this, R.string.faq_button_help);
				break;
			case R.id.toggle_preview_button:
				Alerts.showContextHelp(this, this, R.string.toggle_preview_button_help);
				break;
			case R.id.menu_help_button:
				Alerts.showContextHelp(this, this, R.string.all_help_button_help);
				break;
			default:
				Alerts.oneButton(this, R.string.warning_not_help_available,
						R.string.in_the_future_button);
				break;
		}
		mComCode = 134;
		gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
	}

	// Switches the context help overlay on or off
	private void setEnableContextHelp(boolean enableContextHelp, boolean cancelVisible) {
		mComCode = 134;
		mEnableContextHelp = enableContextHelp;
		enablePageHelp(enableContextHelp, "CardEdit");
		if (enableContextHelp) {
			// The keyboard is hidden when help mode starts so it does not cover the controls that
			// can be tapped for help.
			Tools.hideKeyboard(mActivity);
		}

		// Undo and redo stay reachable in help mode
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp
				? View.VISIBLE : View.GONE);

		Alerts.sShowMore = false;
		Alerts.setEnableContextHelp(enableContextHelp, cancelVisible,
			this, mPageGroup, (ImageButton)mTitlebar.findViewById(R.id.help_button),
			Tools.sPageColors[0]);

		// In help mode the help button is always shown, otherwise only if it
		// was not moved elsewhere
		mHelpButton.setVisibility(enableContextHelp || !Settings.sMoveCtxHelp
				? View.VISIBLE : View.GONE);
		
		// A color value of 0 is fully transparent, so the title bar takes on the help overlay
		// background while help mode is on.
		mTitlebar.setBackgroundColor(enableContextHelp
				? 0 : Tools.sBarColorBg);
	}

	/**
	 * Runs one of three transitions. With no extra row visible, viewToShow slides in. With a row
	 * visible and a new one given, the current row is squeezed away and the new row appears when
	 * the animation ends. With a row visible and viewToShow null, the current row moves out. When
	 * nothing is visible, viewToShow must be non-null.
	 */
	private void showOrExchangeBottomBars(View viewToShow, View button) {
	
		// In non-expert mode, a new card shows the create-new button in place of create-next.
		if (Settings.notExpertMode && mCreateNewButton != null && mIsNewCard) {
			mCreateNewButton.setVisibility(View.VISIBLE);
			mCreateNextButton.setVisibility(View.GONE);		
		}
	
		// The highlight uses the accent color unless expert mode is on with the icons not on the
		// left.
		int currentBackground = Settings.isExpertMode && !mShowIconsOnLeft
				? Tools.sButtonColorId
				: Tools.sButtonAccentColorId;

		if (viewToShow != null) {
			viewToShow.setPadding(0, 0, 0, 0);
		}
	
		final boolean isMatScheme = Settings.sIsMatScheme;
	
		if (mBottomExtraGroupVisibleId != 0) {

			// Determine the visible extra group view and its button
			View newGroupView = null, newGroupButton = null;
			// mBottomExtraGroupVisibleId must be one of these five group ids. Otherwise no button
			// is found for the reset below.
			switch (mBottomExtraGroupVisibleId) {
				case R.id.text_blocks_group:
					newGroupView = mTextBlocksSwitcher;
					newGroupButton = mTextBlocksButton;
					break;
				case R.id.special_group:
					newGroupView = mAddSymbolGroup;
					newGroupButton = mAddSymbolButton;
					break;
				case R.id.add_voice_group:
					newGroupView = mAddVoiceGroup;
					newGroupButton = mAddVoiceButton;
					break;
				case R.id.add_style_group:
					newGroupView = mAddStyleGroup;
					newGroupButton = mAddStyleButton;
					break;
				case R.id.add_media_group:
					newGroupView = mAddMediaGroup;
					newGroupButton = mAddMediaButton;
					break;
			}
	
			// Kept so that the animation listener (this activity) can hide the row once its
			// animation has ended.
			mViewToHideAfterAnimation = newGroupView;
	
			// Reset the highlighted background of this group's button
			newGroupButton.setBackgroundResource(Settings.isExpertMode
					? mShowIconsOnLeft
					? R.drawable.w_black_left_line_button : R.drawable.bottom_button
					: Tools.sButtonColorId);

			// With another group to show, squeeze the current one away and show
			// the new one afterwards, otherwise just move the current one out
			if (viewToShow != null) {

				// Each animation is loaded once and reused at 200 ms. The in and out animations
				// pick their resource by the scheme that is active when they are first loaded, and
				// later calls reuse that choice.
				if (mBottomExtraGroupUp == null) {
					mBottomExtraGroupUp = AnimationUtils.loadAnimation(
							this, R.anim.vertical_squeeze_in);
					mBottomExtraGroupUp.setDuration(200L);
					mBottomExtraGroupUp.setAnimationListener(this);
				}
	
				newGroupView.startAnimation(mBottomExtraGroupUp);

				// The next group is shown when the animation has ended
				mViewToSqueezeInAfterAnimation = viewToShow;	
				// The new row stays gone during the squeeze. The listener shows it when the
				// animation ends, so the two rows never show at the same time.
				mViewToSqueezeInAfterAnimation.setVisibility(View.GONE);
	
				// Highlight the button of the new group
				if (button != null) {
					button.setBackgroundResource(currentBackground);
				}
			}
	
			else { 

				if (mBottomExtraGroupOut == null) {
					mBottomExtraGroupOut = AnimationUtils.loadAnimation(
							this, isMatScheme ? R.anim.shift_out_to_bottom
							: R.anim.vertical_squeeze_out_to_bottom);
					mBottomExtraGroupOut.setDuration(200L);
					mBottomExtraGroupOut.setAnimationListener(this);
				}
	
				if (newGroupView != null) {
					newGroupView.startAnimation(mBottomExtraGroupOut);
				}
			}
		}
		else {

			// Unlike the other two animations, no listener is attached here.
			if (mBottomExtraGroupIn == null) {
				mBottomExtraGroupIn = AnimationUtils.loadAnimation(
						this, isMatScheme ? R.anim.shift_in_from_bottom
						: R.anim.vertical_squeeze_in_from_botton);
				mBottomExtraGroupIn.setDuration(200L);
			}

			viewToShow.startAnimation(mBottomExtraGroupIn);
	
			// Recorded so the next call can tell which row to move out. It must match a case of
			// the switch above.
			mBottomExtraGroupVisibleId = viewToShow.getId();
	
			// Highlight the button of the new group
			if (button != null) {
				button.setBackgroundResource(currentBackground);
			}
		}	
	}

	/**
	 * Runs the checks in order and stops at the first one that fails. That check shows a single
	 * alert and the method returns false, so only the first failing reason is ever shown. Returns
	 * true only when every check passes.
	 */
	private boolean areClozesAllowed() {
		if (!mNode.isMappingNormDir()) {
			Alerts.oneButton(mContext, R.string.cloze_only_work_in_stack_with_right_query_direction);
		}
		else if (mDatabase.getRestoreIdx() > 1) {
			Alerts.oneButton(mContext, R.string.no_cloze_assistant_after_jump);
		}
		else if (mFieldEdits[0].getText().toString().contains("[...]") && mNumSiblings > 0) {
			Alerts.oneButton(mContext, R.string.multiple_simple_cloze_cannot_be_converted);
		}
		else if (mFieldEdits[1].getText().toString().equals("ci") || mFieldEdits[1].getText().toString().equals("c0")) {
			Alerts.oneButton(mContext, R.string.changing_ci_c0_cards_not_allowed);			
		}
		else if(mFieldEdits[1].getText().length() > 1 && !mFieldEdits[1].getText().toString()
				.matches("c\\d{1,3}")) { // Longer than one character and not
						// "c" followed by 1-3 digits
			Alerts.oneButton(mContext, R.string.clozes_will_overwrite_answer);
		}
		// The field must not be empty
		else if (mFieldEdits[0].getText().length() == 0) {
			// The empty first field is checked last, so any earlier reason takes precedence over
			// it.
			Alerts.oneButton(mContext, R.string.clozes_wont_work_on_empty_field);
		}
		else {
			return true;
		}
		return false;
	}


		private void setEditHints() {
			if (mEditHintsGroup != null  &&  mEditHintsCheckbox.isChecked()  ) {
				String[] labels= new String[mFieldEdits.length];
				int fld;
				for(int i=0; i<mFieldEdits.length; ++i) {
					labels[i]= null;
				}
				// When no mode or mapping name matches, labels keeps its all-null entries and
				// every hint is cleared.
				switch (mNode.getWizMod()) {
				case 0:
					if (mNode.getMappingName().equals("Basic 1»2")) {
						// The -1 limit keeps trailing empty entries, so every literal in this
						// switch yields exactly 8 labels, including the verb tables that end in
						// empty columns. The loop below reads one label per field edit, so this
						// relies on no more than 8 field edits.
						labels= "show as question\tshow as answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					} else if(mNode.getMappingName().equals("Basic 2»1")) {
						labels= "show as answer\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					} else if (mNode.getMappingName().equals("Basic 3»1")) {
						labels= "show as answer\tbelow answer\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					}
					break;

				case 1:
					if (mNode.getMappingName().equals("Extended 1,3»2")) {
						labels= "show as question\tshow as answer\t2nd line of question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					} else if (mNode.getMappingName().equals("Extended 2,3»1")) {
						labels= "show as answer\tshow as question\t2nd line of question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					} else if (mNode.getMappingName().equals("Extended 3,2»1")) {
						labels= "show as answer\t2nd line of question\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					}
					break;

				case 2:
					labels= "language 1 text\tlanguage 2 text\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					break;

				case 3:
					if (mNode.getMappingName().equals("Language 1»3+2") || mNode.getMappingName().equals("Language 3+2»1")) {
						labels= "native text\tforeign text\tforeign article\tsimilar words, a phrases, ...\tWordType (NVAS...)\tbook, book chapter, etc.\timage link\tsound link".split("\t",-1);
					}
					break;

				case 4:
					if (mNode.getMappingName().equals("Language 1»2,3") || mNode.getMappingName().equals("Language 2»1,3") || mNode.getMappingName().equals("Language 3»1,2")) {
						labels= "native text\tforeign text\t3rd language text\tsimilar words, a phrases, ...\tWordType (NVAS...)\tbook, book chapter, etc.\timage link\tsound link".split("\t",-1);
					}
					break;

				case 5:
					labels= "text with cloze deletions\tindex of cloze to be used (c1, c2...)\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					break;

				case 6:
					if (mNode.getMappingName().equals("Verb Table")) {
						labels= "has to be 'Conjugation Card'\tinfinitive of conjugated verb\ttranslation\tthe full conjugation table, see help for details\tWordType V\tSource of conjugation\t\t".split("\t",-1);
					} else if (mNode.isTenseMapping()) {
						labels= "define tense and mood of form\tinfinitive of conjugated verb\tinfinitive of translation\tall forms of this tense\tWordType (NVAS...)\t\t\t".split("\t",-1);
					} else {
						labels= "has to be 'Conjugation Card'\tinfinitive of conjugated verb\ttranslation\tthe full conjugation table, see help for details\tWordType V\tSource of conjugation\t\t".split("\t",-1);
					}
					break;

				}

				int len = mFieldEdits.length;
				for(fld=0; fld < len; ++fld) {
					mFieldEdits[fld].setHint(labels[fld]);
				}
				return;
				
			}
			// Reached when there is no hints group or its checkbox is unchecked.
			if (mIsTotalFitness) {
				// The leading separator yields an empty first element, so field 0 gets an empty
				// hint and the four texts go to fields 1 to 4. Later fields keep whatever hint
				// they had. The bar is escaped because split takes a regular expression.
				String [] fitnessHelp = "|Add workout|Add exercises|Optional|Optional".split("\\|");
				int len = fitnessHelp.length;
				for (int i = 0; i < len; ++i) {
					mFieldEdits[i].setHint(fitnessHelp[i]);
				}
			}
			else {
				for (int i = 0; i < mFieldEdits.length; ++i) {
					mFieldEdits[i].setHint(null);
				}
			}
		}


        private void gotoLinkedCard(int targetNum) {
            // A first tap may show context help instead of navigating. Targets beyond the peer
            // buttons skip this check.
            if (targetNum < mPeerButtons.length && isShowingInitialContextHelp(mPeerButtons[targetNum],
                    R.string.peer_button_help, 48))
                return;
            gaUiEvent("btGotoLinkedCard");
            // The current view contents go to the undo list before anything is written or
            // replaced.
            addCurrentToUndoList(readoutViewsToCard());
            int recursionDepth = mDatabase.getRestoreIdx();
            // getRestoreIdx acts as the depth of chained edits. At 10 the jump is refused with an
            // alert.
            if (recursionDepth < 10) {
                // rewrite current card first
                if (!mCardChangeFlags.isEmpty())
                    mCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                mTargetPos = targetNum;
                mComCode = 177;
                // mComCode and mComStage tell onDismiss what to continue. A false result continues
                // at once through onDismiss with stage 1 and no dialog. On true the stage is 0 and
                // nothing more happens here.
                if (updateTargetAll(targetNum, targetNum + 1, false)) {
                    mComStage = 0;
                } else {
                    mComStage = 1;
                    onDismiss(null);
                }
            } else {
                Alerts.oneButton(mContext, R.string.err_max_edit_recursion_depth_reached, R.string.ok_button);
            }
        }

		/**
		 * Replace the field edit rows with specific fitness programming rows.
		 */
		private void setFitnessMode(boolean isOn) {
			mIsTotalFitness = true;
			if (mBottomGroup != null)
				mBottomGroup.setVisibility(View.GONE);
			if (mFunctionsGroup != null)
				mFunctionsGroup.setVisibility(View.GONE);
			findViewById(R.id.answer_mode_group).setVisibility(View.GONE);
			findViewById(R.id.peer_group).setVisibility(View.GONE);
			// Inflated only once; a later lookup would no longer find the stub.
			if (mFitnessGroup == null)
				mFitnessGroup = (ViewGroup) ((ViewStub) findViewById(R.id.card_edit_stub_fitness_group)).inflate();
			mSearchButton.setVisibility(View.GONE);
			mLookupButton.setVisibility(View.GONE);
			mMoreMenuButton.setVisibility(View.GONE);
			mFitnessGroup.setBackgroundColor(Tools.sBarColorBg);
			mNodeButton.setText("TotalFitness");
			mNodeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
			String[] subLabels = getResources().getStringArray(R.array.total_fitness_sub_labels);
			// nFieldsToShow is only set when the first field label exists.
			if (mFieldLabels[0] != null) {
				nFieldsToShow = subLabels.length;
				setEditVisibility();
			}
			mTitleImage.setImageResource(R.drawable.ic_button_total_fitness);
			int[] textIds = {R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4, R.id.text_5, R.id.text_6};
			// Index 0 maps to row 2, because row 1 of every table holds the labels.
			int[] rowStubIds = {R.id.fitness_row_2_stub, R.id.fitness_row_3_stub, R.id.fitness_row_4_stub, R.id.fitness_row_5_stub,
					R.id.fitness_row_6_stub, R.id.fitness_row_7_stub, R.id.fitness_row_8_stub, R.id.fitness_row_9_stub,
					R.id.fitness_row_10_stub, R.id.fitness_row_11_stub, R.id.fitness_row_12_stub, R.id.fitness_row_13_stub,
					R.id.fitness_row_14_stub, R.id.fitness_row_15_stub, R.id.fitness_row_16_stub};
			// A ViewStub can be inflated only once. All fitness views are built on the first call
			// and reused afterwards, with mFitnessTitles as the marker.
			if (mFitnessTitles == null) {
				((ViewStub) findViewById(R.id.card_edit_stub_fitness_examples)).inflate();
				mFitnessTitles = new ViewGroup[4];
				mFitnessTitles[0] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title1_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[1] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title2_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[2] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title3_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[3] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title4_stub)).inflate()
						.findViewById(R.id.title_group);
				((TextView) mFitnessTitles[0].findViewById(R.id.label)).setText("Workout");
				((TextView) mFitnessTitles[1].findViewById(R.id.label)).setText("Exercises");
				((TextView) mFitnessTitles[2].findViewById(R.id.label)).setText("Other");
				mFitnessTitles[3].findViewById(R.id.title).setVisibility(View.GONE);
				((TextView) mFitnessTitles[3].findViewById(R.id.label)).setText("Comment");
				if (SHOW_TABLE_VIEW) {
					mFitnessWorkoutLabels = new TextView[6];
					mFitnessWorkoutEdits = new EditText[6];
					mFitnessExerciseRows = new TableRow[15];
					mFitnessExerciseLabels = new TextView[6];
					mFitnessExerciseEdits = new EditText[][]{new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6], new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6], new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6]};
					mFitnessExerciseButtons = new ImageButton[15];
					mFitnessOtherLabels = new TextView[6];
					mFitnessOtherEdits = new EditText[6];

					// workout table: label row and edit row
					TableLayout workoutTable = (TableLayout) mFitnessTitles[0].findViewById(R.id.fitness_table);
					TableRow workoutLabelRow = (TableRow) ((ViewStub) workoutTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					for (int i = 0; i < 6; i++) {
						mFitnessWorkoutLabels[i] = (TextView) workoutLabelRow.findViewById(textIds[i]);
						mFitnessWorkoutLabels[i].setText(
								getResources().getStringArray(R.array.total_fitness_sub_labels)[0].split(";")[i].trim());
						mFitnessWorkoutLabels[i].setTextColor(getResources().getColor(R.color.config_info));
					}
					TableRow workoutEditRow = (TableRow) ((ViewStub) workoutTable.findViewById(R.id.fitness_row_2_stub)).inflate();
					String[] workoutDefaults = FitWorkout.DEFAULTS;
					for (int i = 0; i < 6; i++) {
						mFitnessWorkoutEdits[i] = (TextView) workoutEditRow.findViewById(textIds[i]);
						mFitnessWorkoutEdits[i].setHint(workoutDefaults[i]);
					}

					// exercise table: label row and 15 edit rows
					TableLayout exerciseTable = (TableLayout) mFitnessTitles[1].findViewById(R.id.fitness_table);
					TableRow exerciseLabelRow = (TableRow) ((ViewStub) exerciseTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					String[] exerciseLabels = getResources().getStringArray(R.array.total_fitness_sub_labels)[1].split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessExerciseLabels[i] = (TextView) exerciseLabelRow.findViewById(textIds[i]);
						if (i < exerciseLabels.length) {
							mFitnessExerciseLabels[i].setText(exerciseLabels[i].trim());
							mFitnessExerciseLabels[i].setTextColor(getResources().getColor(R.color.config_info));
						} else {
							mFitnessExerciseLabels[i].setVisibility(View.GONE);
						}
					}
					String[] exerciseDefaults = FitExercise.DEFAULTS;
					for (int row = 0; row < 15; row++) {
						mFitnessExerciseRows[row] = (TableRow) ((ViewStub) exerciseTable.findViewById(rowStubIds[row])).inflate();
						for (int col = 0; col < 6; col++) {
							mFitnessExerciseEdits[row][col] = (TextView) mFitnessExerciseRows[row].findViewById(textIds[col]);
							if (col < exerciseLabels.length) {
								// Only columns with a label get a hint, so FitExercise.DEFAULTS
								// must hold at least as many entries as there are exercise labels.
								mFitnessExerciseEdits[row][col].setHint(exerciseDefaults[col]);
							} else {
								mFitnessExerciseEdits[row][col].setVisibility(View.GONE);
							}
						}
						mFitnessExerciseRows[row].findViewById(R.id.exercise_config).setVisibility(View.VISIBLE);
					}

					// other table: label row and edit row
					TableLayout otherTable = (TableLayout) mFitnessTitles[2].findViewById(R.id.fitness_table);
					TableRow otherLabelRow = (TableRow) ((ViewStub) otherTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					String[] otherLabels = getResources().getStringArray(R.array.total_fitness_sub_labels)[2].split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessOtherLabels[i] = (TextView) otherLabelRow.findViewById(textIds[i]);
						if (i < otherLabels.length) {
							mFitnessOtherLabels[i].setText(otherLabels[i].trim());
							mFitnessOtherLabels[i].setTextColor(getResources().getColor(R.color.config_info));
						} else {
							mFitnessOtherLabels[i].setVisibility(View.GONE);
						}
					}
					TableRow otherEditRow = (TableRow) ((ViewStub) otherTable.findViewById(R.id.fitness_row_2_stub)).inflate();
					// There are only 2 defaults, so the other section must have at most 2 labels.
					String[] otherDefaults = "50;Optional".split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessOtherEdits[i] = (TextView) otherEditRow.findViewById(textIds[i]);
						if (i < otherLabels.length) {
							mFitnessOtherEdits[i].setHint(otherDefaults[i]);
						} else {
							mFitnessOtherEdits[i].setVisibility(View.GONE);
						}
					}
				}
			}
			String[] titleSubLabels = getResources().getStringArray(R.array.total_fitness_sub_labels);
			for (int i = 0; i < titleSubLabels.length; i++) {
				// In table view the first three sections are edited through their tables, so their
				// sub-label and the plain field edit are hidden. The fourth section keeps its
				// text. mFitnessTitles has 4 entries, so this expects no more than 4 sub-labels.
				if (SHOW_TABLE_VIEW && (i == 0 || i == 1 || i == 2)) {
					mFitnessTitles[i].findViewById(R.id.sub_label).setVisibility(View.GONE);
					mFieldEdits[i].setVisibility(View.GONE);
				} else {
					((TextView) mFitnessTitles[i].findViewById(R.id.sub_label)).setText(titleSubLabels[i]);
				}
			}
			for (int i = 0; i < titleSubLabels.length; i++) {
				mFieldLabels[i].setVisibility(View.GONE);
			}
			if (SHOW_TABLE_VIEW && mCard != null) {
				// fill the tables from the card fields
				String[] workoutValues = mCard.fields[0].split(";");
				for (int i = 0; i < mFitnessWorkoutEdits.length; i++) {
					mFitnessWorkoutEdits[i].setText(i < workoutValues.length ? workoutValues[i] : "");
				}
				// One exercise per line, with columns separated by ';'. An empty field still
				// splits to one element, so at least one row stays visible. Rows past the line
				// count, up to the fixed 15, are hidden. split drops trailing empty strings, so
				// missing cells are set to empty text.
				String[] exerciseLines = mCard.fields[1].split("\n");
				for (int row = 0; row < 15; row++) {
					String[] exerciseValues;
					if (row < exerciseLines.length) {
						exerciseValues = exerciseLines[row].split(";");
					} else {
						exerciseValues = new String[0];
					}
					for (int col = 0; col < mFitnessExerciseEdits[0].length; col++) {
						mFitnessExerciseEdits[row][col].setText(col < exerciseValues.length ? exerciseValues[col] : "");
					}
					mFitnessExerciseRows[row].setVisibility(row < exerciseLines.length ? View.VISIBLE : View.GONE);
				}
				String[] otherValues = mCard.fields[2].split(";");
				// Both arrays hold 6 entries in table view, so the workout length also bounds the
				// other edits.
				for (int i = 0; i < mFitnessWorkoutEdits.length; i++) {
					mFitnessOtherEdits[i].setText(i < otherValues.length ? otherValues[i] : "");
				}
			}
		}

		/**
		 * Moves the selected lines of the focused edit field one line up or down.
		 */
		private void moveLineUp(boolean up) {
			View focus = getCurrentFocus();
			if (focus != null && focus instanceof EditText) {
				EditText currentFocus = (EditText) focus;
				SpannableStringBuilder builder = new SpannableStringBuilder(currentFocus.getText());
				String text = builder.toString();
				int[] lineRange = extendToFullLines(currentFocus);
				int selectionStart = currentFocus.getSelectionStart();
				int selectionEnd = currentFocus.getSelectionEnd();
				int insertPos = 0;
				int start = lineRange[0];
				int end = lineRange[1];
				// An empty range, such as a caret on an empty line, has nothing to move.
				if (end > start) {
					if (up) {
						// Moving up needs a preceding line. insertPos becomes the newline before
						// the previous line, or 0 when the previous line is the first.
						if (start > 2) {
							int lastIndexOf = text.lastIndexOf('\n', start - 2);
							if (lastIndexOf >= 0) {
								insertPos = lastIndexOf;
							}
							// shift is how far the block moves left. It is applied to the
							// selection so that the selection stays on the moved text.
							int shift = start - insertPos;
							CharSequence lines = builder.subSequence(start, end);
							if (end < text.length()) {
								// The newline after the block is removed before the block itself,
								// while end still points at it. Deleting the block first would
								// shift that position.
								builder.delete(end, end + 1);
							}
							builder.delete(start, end);
							builder.insert(insertPos, lines);
							// At insertPos 0 the block becomes the first line and needs no leading
							// newline.
							if (insertPos > 0) {
								builder.insert(insertPos, "\n");
							}
							currentFocus.setText(builder);
							currentFocus.setSelection(selectionStart - shift, selectionEnd - shift);
						} else {
							Alerts.shortToast(mContext, R.string.toast_cannot_move_further_up);
						}
					} else if (end < text.length()) {
						// Skips the newline that ends the block.
						int nextLineStart = end + 1;
						int nextLineEnd = text.indexOf('\n', nextLineStart);
						if (nextLineEnd < 0) {
							nextLineEnd = text.length();
						}
						// shift is the next line's length plus one for its newline.
						int shift = nextLineEnd - end;
						// The block and then a newline are both inserted at nextLineEnd, so the
						// newline lands in front of the block. Both insertions sit after start, so
						// the delete that follows still uses valid indices. Example: "ab\ncd" with
						// the caret in "ab" gives start 0, end 2, nextLineEnd 5 and shift 3. After
						// the inserts and delete(0, 3) the text is "cd\nab", and a caret at 1
						// moves to 4.
						builder.insert(nextLineEnd, builder.subSequence(start, end));
						builder.insert(nextLineEnd, "\n");
						builder.delete(start, nextLineStart);
						currentFocus.setText(builder);
						currentFocus.setSelection(selectionStart + shift, selectionEnd + shift);
					} else {
						Alerts.shortToast(mContext, R.string.toast_cannot_move_further_down);
					}
				} else {
					Alerts.shortToast(mContext, R.string.toast_no_line_to_move);
				}
			}
		}

		/**
		 * Returns start and end of the selection widened to whole lines.
		 */
		private int[] extendToFullLines(EditText text) {
			String s = text.getText().toString();
			int selectionStart = text.getSelectionStart();
			int selectionEnd = text.getSelectionEnd();
			int length = s.length();
			// With no selection the caret's line is used. The end is the index of the line's
			// closing newline or the text length, never past that newline. Empty text gives 0 and
			// 0.
			if (selectionStart == selectionEnd) {
				if (selectionEnd != length && s.charAt(selectionEnd) != '\n') {
					if (selectionStart != 0 && s.charAt(selectionStart - 1) != '\n') {
						selectionStart = s.lastIndexOf("\n", selectionStart) + 1;
						selectionEnd = s.indexOf("\n", selectionEnd);
						if (selectionEnd == -1) {
							selectionEnd = s.length();
						}
					} else {
						// With the caret at the start of a non-empty line, the search for the
						// closing newline begins at the next character.
						selectionEnd++;
						selectionEnd = s.indexOf("\n", selectionEnd);
						if (selectionEnd == -1) {
							selectionEnd = s.length();
						}
					}
				} else if (selectionStart != 0) {
					int before = selectionStart - 1;
					if (s.charAt(before) != '\n') {
						selectionStart = s.lastIndexOf("\n", before) + 1;
					}
				}
			} else {
				// A real selection is widened from the start of its first line to the end of its
				// last.
				selectionStart = s.lastIndexOf("\n", selectionStart) + 1;
				selectionEnd = s.indexOf("\n", selectionEnd);
				if (selectionEnd == -1) {
					selectionEnd = s.length();
				}
			}
			return new int[]{selectionStart, selectionEnd};
		}

    private void handleTabs(boolean addTab) {
        final EditText input = (EditText) getCurrentFocus();

        if (input != null) {
            if (!(input instanceof EditText)) return;
        } else {
            return;
        }

        Editable fieldData = input.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(fieldData);
        String fieldText = builder.toString();

        int[] lineIdxs = extendToFullLines(input);
        int lineEnd = lineIdxs[1];

        int boundarySkip = 1;
        int boundaryIncrement = 0;

        int cursorStart = input.getSelectionStart();
        int cursorEnd = input.getSelectionEnd();
        char tabChar = '⇥';
        if (addTab) {
            // An empty range gets a single tab at lineEnd instead of one per line. The start then
            // moves by the initial boundarySkip of 1.
            if (lineIdxs[0] == lineEnd) {
                builder.insert(lineEnd, String.valueOf(tabChar));
                boundaryIncrement++;
            } else {
                boundarySkip = 0;
                while (lineEnd > lineIdxs[0]) {
                    int pos = lineEnd - 1;//previous line
                    // Lines are walked from the selection's end back to its start, and fieldText
                    // stays the unedited text. Because each insert lands before all earlier ones,
                    // the offsets from fieldText still match builder. For "ab\ncd" with range
                    // [0,5], tabs go in at 3 and then at 0.
                    lineEnd = fieldText.lastIndexOf("\n", pos);
                    int lineStart = lineEnd + 1;
                    builder.insert(lineStart, String.valueOf(tabChar));
                    boundaryIncrement++;
                    // boundarySkip counts only the tabs inserted at or before the selection start,
                    // because only those move the start. boundaryIncrement counts every tab, and
                    // every tab moves the end.
                    if (lineStart <= cursorStart) boundarySkip++;
                }
            }
            //update state
            input.setText(builder);
            if (cursorStart != cursorEnd) {
                input.setSelection(cursorStart + boundarySkip, cursorEnd + boundaryIncrement);
            } else {
                input.setSelection(cursorStart + boundarySkip);
            }
        } else {
            if (lineEnd > lineIdxs[0]) {
                boundarySkip = 0;
                while (lineEnd > lineIdxs[0]) {
                    int pos = lineEnd - 1;//previous line
                    // When there is no earlier newline, lastIndexOf gives -1, so lineStart is 0
                    // and the loop ends after the first line.
                    lineEnd = fieldText.lastIndexOf("\n", pos);
                    int lineStart = lineEnd + 1;
                    // Only lines that begin with the tab mark lose a character. Unmarked lines
                    // leave both counters unchanged.
                    if (fieldText.charAt(lineStart) == tabChar) {
                        builder.delete(lineStart, lineStart + 1);
                        boundaryIncrement++;
                        if (lineStart <= cursorStart) boundarySkip++;
                    }
                }
                //update state
                input.setText(builder);
                if (cursorStart != cursorEnd) {
                    input.setSelection(cursorStart - boundarySkip, cursorEnd - boundaryIncrement);
                } else {
                    input.setSelection(cursorStart - boundarySkip);
                }
            }
        }
    }

    //add tabs based on mind map structure
    private void addTabs() {
        final EditText input = (EditText) getCurrentFocus();

        if (input == null) return;
        if (!(input instanceof EditText)) return;

        Editable fieldData = input.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(fieldData);

        String fieldText = builder.toString();
        Matcher map = Constants.MIND_MAP_PATTERN.matcher(fieldText);

        if (map.find()) {
            int startSub = map.start(3);
            // The last character of group 3 stays outside the rewritten range.
            int endSub = map.end(3) - 1;
            String subText = fieldText.substring(startSub, endSub);
            String[] lines = subText.split("\n", -1);
            //collect the distinct widths of leading spaces, sorted ascending
            java.util.List<Integer> indexToSpaces = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int lengthOfSpaces = 0;
                while (line.length() > lengthOfSpaces && (line.charAt(lengthOfSpaces) == ' ' || line.charAt(lengthOfSpaces) == '\u00a0')){
                    lengthOfSpaces++;
                }
                int indexOfInsertion = 0;
                while (indexToSpaces.size() > indexOfInsertion && indexToSpaces.get(indexOfInsertion) < lengthOfSpaces)
                    indexOfInsertion++;
                if (indexOfInsertion >= indexToSpaces.size())
                    indexToSpaces.add(lengthOfSpaces);
                else if (indexToSpaces.get(indexOfInsertion) > lengthOfSpaces)
                    indexToSpaces.add(indexOfInsertion, lengthOfSpaces);
            }
            // split with -1 always yields at least one line, so the list is never empty. A single
            // width of 0 means nothing is indented.
            if (indexToSpaces.size() > 1 || indexToSpaces.get(0) != 0) {
                // Widths are converted from widest to narrowest. A converted line starts with ⇥
                // rather than a space, so narrower patterns no longer take a part of its indent.
                // Width index i becomes i+1 marks.
                for (int i = indexToSpaces.size() - 1; i >= 0; i--) {
                    // A width of 0 sits at index 0 and is handled last. Its pattern matches every
                    // line, including converted ones, so each line then gains one more ⇥.
                    Pattern pattern = Pattern.compile("^[ \u00a0]{" + indexToSpaces.get(i) + "}");
                    for (int x = 0; x < lines.length; x++) {
                        Matcher m = pattern.matcher(lines[x]);
                        if (m.find()) {
                            // The mark string holds 16 characters, so this covers up to 16
                            // distinct indent widths.
                            lines[x] = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5".substring(0, i+1) + lines[x].substring(indexToSpaces.get(i));
                        }
                    }
                }

                String newText = Tools.concatStrings(lines, "\n");
                // This edits the field's live Editable in place rather than calling setText.
                fieldData.replace(startSub, endSub, newText);
            } else {
                Alerts.shortToast(mContext, R.string.note_nothing_to_do, Gravity.TOP);
            }
        }
    }

    private boolean isWithinTextBlockOtherThan(String canInTypeString) {

        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(editField.getText().toString());
            int cursorStart = editField.getSelectionStart();
            int cursorEnd = editField.getSelectionEnd();
            while (matcher.find()) {
                // The comparisons are strict, so a cursor on a block's first or last character
                // counts as outside.
                if (matcher.start() < cursorStart && matcher.end() > cursorEnd) {
                    if (matcher.group(2).equals(canInTypeString)) {
                        // Returns true when the caller should stop: there is no edit field, or the
                        // cursor is inside a block of another type. Being inside a block of the
                        // same type, or in no block, returns false.
                        return false;
                    } else {
                        Alerts.shortToast(mContext, R.string.toast_no_text_blocks_nesting, Gravity.CENTER);
                        return true;
                    }
                }
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
            return true;
        }
        return false;
    }

    private int[] isWithinTextBlock(String[] canInTypeStrings, String canInside) {
        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            String fieldText = editField.getText().toString();
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldText);
            int cursorStart = editField.getSelectionStart();
            int cursorEnd = editField.getSelectionEnd();
            while (matcher.find()) {
                // Unlike isWithinTextBlockOtherThan, a cursor at the block's start counts as
                // inside here.
                if (matcher.start() <= cursorStart && cursorEnd < matcher.end()) {
                    if (Tools.contains(canInTypeStrings, matcher.group(2))) {
                        if (canInside == null || canInside.isEmpty()) {
                            return new int[]{matcher.start(), matcher.end()};
                        } else if (canInside.equals("[inner}")) {
                            return new int[]{matcher.start(3), matcher.end(3)};
                        } else {
                            cursorStart = fieldText.indexOf(canInside, matcher.start());
                            // The first occurrence after the block start is used only if it lies
                            // before the block end.
                            if (cursorStart > 0 && cursorStart < matcher.end()) {
                                return new int[]{cursorStart, cursorStart + canInside.length()};
                            }
                        }
                    }
                }
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
        }
        // null means there is no edit field, no matching block, or no occurrence inside it.
        return null;
    }

    private int getTextBlockSubBarIdx() {
        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(editField.getText().toString());
            int cursorStart = Math.max(0, editField.getSelectionStart());
            cursorStart = Math.min(editField.getText().length(), cursorStart);
            int cursorEnd = Math.max(0, editField.getSelectionEnd());
            // After clamping, cursorEnd never exceeds cursorStart, so a forward selection
            // collapses to its start before any block is tested.
            cursorEnd = Math.min(cursorStart, cursorEnd);
            editField.setSelection(cursorStart, cursorEnd);
            while (matcher.find()) {

                if (matcher.start() <= cursorStart && matcher.end() >= cursorEnd) {
                    // MindMap and DragMap both map to sub-bar 8.
                    if (matcher.group(2).equals("MindMap")) {
                        return 8;
                    } else if (matcher.group(2).equals("FlowChart")) {
                        return 4;
                    } else if (matcher.group(2).equals("PieChart")) {
                        return 5;
                    } else if (matcher.group(2).equals("Annotation")) {
                        return 6;
                    } else if (matcher.group(2).equals("Occlusion")) {
                        return 7;
                    } else if (matcher.group(2).equals("DragMap")) {
                        return 8;
                    }
                }
            }
            String selectedString = editField.getText().toString().substring(cursorStart, cursorEnd);
            if (Tools.isImageFileName(selectedString))
                return 10;
            Object tagStart = editField.getTag();
            // The field tag holds an Integer position, and the word just before it is tested for
            // an image file name.
            if (tagStart != null && Tools.isImageFileName(getWordUnderCursor((Integer) tagStart - 1, true, "", false, true))) {
                return 10;
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
        }
        return 0;
    }

    private void showFitnessStat() {
        // These GraphBase statics are shared, so each opening resets them to binned,
        // non-cumulative plots.
        GraphBase.sShowAsBins = true;
        GraphBase.sCummulative = false;
        GraphBase.setGraphSize(mContext, 0, 1);
        int howMany;
        howMany = GRAPH_TITLES.length;
        mPlotViews = new ImageView[howMany];
        mPlotViews[0] = (ImageView) findViewById(R.id.plot_1_view);
        mPlotViews[1] = (ImageView) findViewById(R.id.plot_2_view);

        mFitMinutesSetsButton = (Button) findViewById(R.id.fitness_minutes_sets_button);
        mFitCumulativeButton = (Button) findViewById(R.id.fitness_cumulative);
        mFitSplitByWorkoutButton = (Button) findViewById(R.id.fitness_spilt_by_workout);
        mFitMinutesSetsButton.setText(mShowSets ? "Sets" : "Minutes");
        mFitMinutesSetsButton.setBackgroundResource(mShowSets ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
        // sCummulative was just set to false above, so this always shows the unpressed background.
        mFitCumulativeButton.setBackgroundResource(GraphBase.sCummulative ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
        mFitSplitByWorkoutButton.setBackgroundResource(mSplitByWorkout ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);

        // Plot view index maps to the same graph index. Twice the capacity keeps the map from
        // resizing.
        mMapToGraph = new HashMap<>(2 * GRAPH_TITLES.length);
        for (int nowAt = 0; nowAt < mPlotViews.length; nowAt++) {

            mMapToGraph.put(nowAt, nowAt);
            mPlotViews[nowAt].setTag(nowAt);
            mPlotViews[nowAt].setOnTouchListener(this);
        }
        mGraphs = new GraphBase[GRAPH_TITLES.length];
        GraphBase.sImageViews = mPlotViews;
        GraphBase.sBitmaps = new Bitmap[GRAPH_TITLES.length];
        updateFitness(true);
    }

    private void updateFitness(boolean checkMax) {
        String stats = FileIo.readFromFile(Settings.mSdPath, "TotalFitness.txt");
        FitList workouts = new FitList(stats);
        // With no workouts, no plot or pie is drawn.
        if (workouts.workouts.size() > 0) {
            // Modes 0 to 2 plot by day, week or 30-day month. Higher modes plot by hour of day or
            // by weekday.
            if (mFitPlotMode < 3) {
                updateFitnessPlot(workouts, checkMax);
            } else {
                updateFitnessPlot2(workouts);
            }
            updateFitnessPie(workouts);
        }
    }

    private void updateFitnessPlot(FitList workouts, boolean checkMax) {
        String perWeek = "/Day";
        String durationOrSets = " Duration";
        String yAxis = "Minutes";
        int maxWeeks = -29;
        int latestWeek = -14;
        int daysPerWeek = 1;
        switch (mFitPlotMode) {
            case 0:
                daysPerWeek = 1;
                durationOrSets = " Duration";
                perWeek = "/Day";
                maxWeeks = -29;
                latestWeek = -14;
                break;
            case 1:
                daysPerWeek = 7;
                durationOrSets = " Duration";
                perWeek = "/Week";
                maxWeeks = -52;
                latestWeek = -12;
                break;
            case 2:
                daysPerWeek = 30;
                durationOrSets = " Duration";
                perWeek = "/Month";
                maxWeeks = -48;
                latestWeek = -12;
                break;
        }
        if (mShowSets) durationOrSets = " Sets";
        if (mShowSets) yAxis = "Sets";
        int currentWeek = CardDatabase.getTodayAsDay() + 1;
        // Bucket of the first workout relative to tomorrow. Zero or below is expected, and
        // workouts.get(0) must be the earliest entry. With weekly buckets and the first workout 14
        // days back, it is -2.
        int firstWeek = (int) Math.floor((workouts.workouts.get(0).dateTime - currentWeek) / daysPerWeek);
        String[] names;
        if (mSplitByWorkout) {
            names = workouts.getWorkoutNames(mShowSets, false);
        } else {
            names = new String[]{""};
        }
        GraphBase.sNodeNames = names;
        int howMany = names.length;
        int[][] results = new int[howMany][];
        // Bucket count from firstWeek up to 0 inclusive. For -2 this is 3 buckets, with dates
        // {-14, -7, 0}.
        int isEmpty = 1 - firstWeek;
        for (int i = 0; i < howMany; i++) {
            results[i] = new int[isEmpty];
        }
        int[] dates = new int[isEmpty];
        for (int i = 0; i < isEmpty; i++) {
            dates[i] = (firstWeek + i) * daysPerWeek;
            for (int z = 0; z < howMany; z++) {
                results[z][i] = 0;
            }
        }
        for (FitWorkout today : workouts.workouts) {
            int id = mSplitByWorkout ? Tools.findInStrings(names, today.title) : 0;
            // Maps each workout to 0..isEmpty-1. This holds only if no workout is earlier than
            // get(0) or later than today.
            int index = (int) Math.floor((today.dateTime - currentWeek) / daysPerWeek) - firstWeek;
            results[id][index] += mShowSets ? today.sets : today.totalMin * 60 + today.totalSec;
        }
        //seconds to rounded minutes
        if (!mShowSets) for (int i = 0; i < isEmpty; i++) {
            for (int z = 0; z < howMany; z++) {
                // Seconds are summed per bucket and then rounded to the nearest minute: 89 s gives
                // 1, 90 s gives 2.
                results[z][i] = (results[z][i] + 30) / 60;
            }
        }

        int plotNum = WO_PLOT_IDX;
        String title = "Workout" + durationOrSets + perWeek;
        String till = "Date";
        String measure = " Days";
        // This clamps the window start to between maxWeeks and latestWeek buckets back. In mode 0
        // with firstWeek -5, it shows 14 days: max(-29, -5) = -5, then min(-14, -5) = -14.
        int minL = Math.max(maxWeeks, firstWeek);
        minL = Math.min(latestWeek, minL);
        int maxL = 0;
        int showDots = 1;
        int[] plotParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        int ignoreSlopeBelow = 0;
        int roundTo = 0;
        int firstDay = firstWeek * daysPerWeek;
        mGraphs[plotNum] = new PlotBase(title, "wd", till, measure, yAxis, results, dates, null, firstDay, maxL, firstDay, 0, plotParams, showDots, null, ignoreSlopeBelow, 3, roundTo, plotNum, 0);
        if (checkMax) {
            ((PlotBase) mGraphs[plotNum]).xMin = minL * daysPerWeek;
            ((PlotBase) mGraphs[plotNum]).xMax = 0;
        }
        mGraphs[plotNum].setViewIdx(plotNum);
        mPlotViews[plotNum].setVisibility(View.VISIBLE);
        mGraphs[plotNum].draw(mContext);
    }

    private void updateFitnessPlot2(FitList workouts) {
        boolean hourPlot = mFitPlotMode == 3;
        int elements = hourPlot ? 25 : 8;
        String[] names;
        if (mSplitByWorkout)
            names = workouts.getWorkoutNames(mShowSets, false);
        else
            names = new String[]{""};
        GraphBase.sNodeNames = names;
        int howMany = names.length;
        int[][] results = new int[howMany][];
        int[] dates = new int[elements];
        for (int i = 0; i < howMany; i++) {
            results[i] = new int[elements];
        }
        for (int i = 0; i < elements; i++) {
            dates[i] = i;
            for (int z = 0; z < howMany; z++) {
                results[z][i] = 0;
            }
        }
        for (FitWorkout workout : workouts.workouts) {
            int id = mSplitByWorkout ? Tools.findInStrings(names, workout.title) : 0;
            int add = mShowSets ? workout.sets : workout.totalMin * 60 + workout.totalSec;
            if (hourPlot) {
                // The fractional part of dateTime selects an hour slot from 0 to 23. The 25th slot
                // stays 0 and ends the 0..24 axis.
                int index = (int) Math.floor(24. * (workout.dateTime - Math.floor(workout.dateTime)));
                results[id][index] += add;
            } else {
                // Gives 0..6 for non-negative dateTime. The 8th slot stays 0 and ends the 0..7
                // axis.
                int index = (int) Math.floor(Math.floor(workout.dateTime + 3.)) % 7;
                results[id][index] += add;
            }
        }
        //seconds to rounded minutes
        if (!mShowSets) for (int i = 0; i < elements; i++) {
            for (int z = 0; z < howMany; z++) {
                results[z][i] = (results[z][i] + 30) / 60;
            }
        }
        int plotNum = WO_PLOT_IDX;
        String title = hourPlot ? "Hour of Workout" : "Day of Week";
        String till = hourPlot ? "Time of Day" : "Week Day";
        String measure = "";
        String yAxis = mShowSets ? "Sets" : "Minutes";
        int maxL = hourPlot ? 24 : 7;
        int showDots = 1;
        int[] plotParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        int roundTo = 0;
        mGraphs[plotNum] = new PlotBase(title, "wtod", till, measure, yAxis, results, dates, null, 0, maxL, 0, maxL, plotParams, showDots, null, hourPlot ? -1 : 1, 2, roundTo, plotNum, 0);
        mGraphs[plotNum].setViewIdx(plotNum);
        mPlotViews[plotNum].setVisibility(View.VISIBLE);
        mGraphs[plotNum].draw(mContext);
    }

    private void updateFitnessPie(FitList workouts) {
        String[] names = workouts.getWorkoutNames(mShowSets, true);
        int[] results = new int[names.length];
        for (FitWorkout workout : workouts.workouts)
            results[Tools.findInStrings(names, workout.title)] += mShowSets ? workout.sets : workout.totalMin * 60 + workout.totalSec;
        int graphIdx = WO_PIE_IDX;
        String[] passFail = names;
        String measure = "workouts";
        mGraphs[graphIdx] = new GraphPie("Workouts", measure, passFail, null, new int[][]{results}, false, true, 0, graphIdx, Color.BLACK, R.string.grades_chart_help);
        mGraphs[graphIdx].setViewIdx(graphIdx);
        mPlotViews[graphIdx].setVisibility(View.VISIBLE);
        mGraphs[graphIdx].draw(mContext);
    }

    private void setSaveViewHeight() {
        int viewHidden = (int) (mUpButton.getY() - 10 * Tools.sDm.density);
        int statusHeight = mScrollView.getHeight();
        // The spacer fills the scroll view below a point 10 dp above the up button.
        int viewHeight = statusHeight - viewHidden;
        View saveView = findViewById(R.id.card_edit_bottom_space);
        saveView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
    }

    private void extentSelectedWordWithExtension(int idx, String whichWordEnds) {
        // Requires mSelStart <= mSelEnd <= text length. When the suffix follows the selection, the
        // selection is widened over it. Otherwise, unless the selection already ends with the
        // suffix, the selection collapses to its end.
        if (mFieldEdits[idx].getText().toString().substring(mSelEnd).startsWith(whichWordEnds)) {
            mSelEnd += whichWordEnds.length();
            mFieldEdits[idx].setSelection(mSelStart, mSelEnd);
        } else if (!mFieldEdits[idx].getText().toString().substring(mSelStart, mSelEnd).endsWith(whichWordEnds)) {
            mFileName = " " + mFileName;
            mSelStart = mSelEnd;
        }
    }
    private String getWordUnderCursor(int idx, boolean wideScope, String prefExc, boolean includingEnd) {
        // Same as the five-argument form with the last flag false.
        return getWordUnderCursor(idx, wideScope, prefExc, includingEnd, false);
    }

	// Finds (and optionally selects) the word around the cursor of the given field;
	// with asFileName set, dots and dashes belong to the word and a known file extension is included
	private String getWordUnderCursor(int fieldIdx, boolean selectWord, String skipText, boolean keepCursorAtEnd,
			boolean asFileName) {
		int extIdx = 0;
		this.mSelStart = 0;
		this.mSelEnd = 0;
		String word = "";
		if (fieldIdx >= 0) {
			String fieldText = mFieldEdits[fieldIdx].getText().toString();
			if (!mFieldEdits[fieldIdx].hasSelection()) {
				String delimiters;
				if (asFileName) {
					delimiters = " \n,;[]!?+~\\\"'";
				} else {
					delimiters = " \n,;.:-()[]!?+~/\\\"'";
				}
				int cursor = mFieldEdits[fieldIdx].getSelectionStart();
				int wordEnd;
				int wordStart;
				do {
					String text = mFieldEdits[fieldIdx].getText().toString();
					wordEnd = text.length();
					wordStart = 0;
					for (int d = 0; d < delimiters.length(); d++) {
						// lastIndexOf with cursor - 1 = -1 returns -1, so a cursor at 0 starts the
						// word at 0; e.g. "ab cd.txt" at cursor 4 gives "cd", or "cd.txt" in file
						// name mode.
						wordStart = Math.max(wordStart, text.lastIndexOf(delimiters.charAt(d), cursor - 1) + 1);
						int indexOf = text.indexOf(delimiters.charAt(d), cursor);
						if (indexOf >= 0) {
							wordEnd = Math.min(wordEnd, indexOf);
						}
					}
					if (wordStart >= 0 && wordEnd >= 0 && wordStart <= wordEnd) {
						word = text.substring(wordStart, wordEnd);
					} else {
						word = "";
					}
					// step back to the previous word while the found word matches the text to skip
					if (skipText.length() > 1 && word.equals(skipText.substring(1)) && wordStart > 0) {
						cursor = wordStart - 1;
					}
				} while (skipText.length() > 1 && word.equals(skipText.substring(1)) && wordStart > 0);
				// With keepCursorAtEnd and the cursor already at the word's end, the cursor stays
				// there and nothing is selected.
				if (selectWord && (!keepCursorAtEnd || wordEnd != cursor)) {
					mFieldEdits[fieldIdx].setSelection(wordStart, wordEnd);
					this.mSelStart = wordStart;
					this.mSelEnd = wordEnd;
					this.mSelIdx = fieldIdx;
				} else {
					mFieldEdits[fieldIdx].setSelection(wordEnd);
					this.mSelStart = wordEnd;
					this.mSelEnd = wordEnd;
					this.mSelIdx = fieldIdx;
				}
			} else {
				this.mSelStart = mFieldEdits[fieldIdx].getSelectionStart();
				this.mSelEnd = mFieldEdits[fieldIdx].getSelectionEnd();
				// Clamped so that 0 <= start <= end <= text length before substring.
				int start = this.mSelStart = Math.min(Math.max(0, this.mSelStart), fieldText.length());
				int end = this.mSelEnd = Math.min(Math.max(this.mSelEnd, start), fieldText.length());
				this.mSelIdx = fieldIdx;
				word = fieldText.substring(this.mSelStart, end);
			}
			if (!word.isEmpty() && asFileName) {
				String[] extensions = Constants.FILETYPE_EXTENSIONS[9].split("-");
				String text = mFieldEdits[fieldIdx].getText().toString();
				if (Tools.contains(extensions, word.toLowerCase(Locale.US))) {
					int start = this.mSelStart;
					// A word that is itself a listed extension right after a dot: put the cursor
					// before the dot and search again, now selecting the word.
					if (start > 1 && text.charAt(start - 1) == '.') {
						mEditText.setSelection(this.mSelStart - 1);
						return getWordUnderCursor(fieldIdx, true, skipText, false, true);
					}
				}
				int count = extensions.length;
				for (; extIdx < count; extIdx++) {
					String extension = "." + extensions[extIdx];
					// Checked first so the substring below cannot run past the text.
					if (text.length() >= this.mSelEnd + extension.length()) {
						int end = this.mSelEnd;
						// The text is lowercased but the list entry is not, so only lowercase
						// entries can match; e.g. "notes" followed by ".TXT" matches an entry
						// "txt".
						if (text.substring(end, extension.length() + end).toLowerCase(Locale.US).equals(extension)) {
							int newEnd = this.mSelEnd += extension.length();
							mFieldEdits[fieldIdx].setSelection(this.mSelStart, newEnd);
							return text.substring(this.mSelStart, this.mSelEnd);
						}
					}
				}
			}
		}
		return word;
	}

	private String prepareSearchCards(int fieldIdx, boolean lookup, int direction, boolean isLongClick) {
		String wordUnderCursor;
		if (fieldIdx >= 0) {
			wordUnderCursor = getWordUnderCursor(fieldIdx, false, "", false);
		} else {
			wordUnderCursor = "";
		}
		// An empty word leaves the stored lookup or search text unchanged.
		if (!wordUnderCursor.isEmpty()) {
			if (lookup) {
				Settings.setLookupText(wordUnderCursor);
			} else {
				Settings.setSearchText(wordUnderCursor);
			}
		}
		if (lookup) {
			mComCode = 55;
			Tools.logLineNumber("CardEditPage");
			Intent intent = new Intent(this, _LookupPage.class);
			Tools.sLastRegExFound = null;
			intent.putExtra("nodeName", mNode.getFullName());
			intent.putExtra("fieldIdx", fieldIdx);
			intent.putExtra("directDirection", direction);
			intent.putExtra("isLongClick", isLongClick);
			startActivityForResultEx(intent, 7, 44);
		} else {
			Tools.logLineNumber("CardEditPage");
			mInEditMode = _ItemListPage.mInEditMode;
			Intent intent = new Intent(this, _ItemListPage.class);
			intent.putExtra("showLastMode", 9);
			intent.putExtra("nodePath", mNode.getFullNameElements());
			intent.putExtra("filterText", "_id IN (-1)");
			intent.putExtra("inText", "");
			intent.putExtra("searchText", "");
			intent.putExtra("restoreIdx", mDatabase.getRestoreIdx());
			intent.putExtra("fromCardEdit", true);
			startActivityForResultEx(intent, 5, 44);
		}
		return wordUnderCursor;
	}

	private void startActivityForResultEx(Intent intent, int requestCode, int transition) {
		Tools.logProg("CardEditPage.startActForEx, AR:" + requestCode);
		Tools.getTransitions(transition);
		mNextTransitionExit = Tools.sNextExit;
		mNextTransitionEnter = Tools.sNextEnter;
		startActivityForResult(intent, requestCode);
		// Android applies this only if it is called right after startActivityForResult.
		overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
	}

	private void prepareTextBlocks(int blockIdx, int columns) {
		mComCode = 57;
		mComStage = 0;
		// The -1 limit keeps trailing empty blocks; a stored "" splits to one block, and appending
		// three separators raises it to four.
		String[] blocks = Settings.sInsertTexts.split("cxg", -1);
		if (blocks.length < 4) {
			Settings.setInsertTexts(Settings.sInsertTexts + "cxgcxgcxg");
			blocks = Settings.sInsertTexts.split("cxg", -1);
		}
		int blockCount = blocks.length;
		String empty = "";
		if (blockCount < 6) {
			if (blocks.length < 5) {
				blocks = Tools.appendStrings(blocks, "");
			}
			blocks = Tools.appendStrings(blocks,
					Tools.concatStrings(getResources().getStringArray(R.array.annotate_icon_entries), "</]"));
		}
		// merge the second and third block into the first one
		if (!blocks[1].isEmpty()) {
			// The second and third blocks are folded into the first, then all blocks are stored
			// again.
			blocks[0] = blocks[0] + "\n" + blocks[1];
			blocks[1] = "";
		}
		if (!blocks[2].isEmpty()) {
			blocks[0] = blocks[0] + "\n" + blocks[2];
			blocks[2] = "";
		}
		Settings.setInsertTexts(Tools.concatStrings(blocks, "cxg"));
		this.mSelIdx = blockIdx;
		// Blocks below 6 get the localized edit entry as their last item; any other index yields
		// one empty entry.
		String[] entries = (blockIdx < 6 ? blocks[blockIdx] + "</]" + getString(R.string.edit_insert_texts) : empty)
				.split("</]", -1);
		setEditTextStartEnd(-1);
		mIsLatexInsertText = blockIdx == 3;
		// Blocks 2 and 4 show the fixed table or list entries instead of stored text, and
		// mComStage records which.
		if (blockIdx == 2 || blockIdx == 4) {
			mComStage = blockIdx;
			entries = blockIdx == 2 ? Constants.TABLE_ENTRIES : Constants.LIST_ENTRIES;
		}
		// Column count follows the entry count, e.g. 15 entries give 2 columns and 25 give 3.
		if (columns == -1) {
			if (entries.length < 11) {
				columns = 1;
			} else if (entries.length < 21) {
				columns = 2;
			} else {
				columns = 3;
			}
		}
		CharSequence[] sequences = new CharSequence[entries.length];
		for (int idx = entries.length - 1; idx >= 0; idx--) {
			SpannableStringBuilder builder = new SpannableStringBuilder(entries[idx]);
			int entryLength = entries[idx].length();
			float columnFactor = 0.8F;
			float size = 1.0F;
			float lengthFactor = entryLength < 3 ? 1.7F
					: entryLength < 5 ? 1.2F
							: entryLength < 9 ? 1.0F : entryLength < 13 ? 0.9F : entryLength < 20 ? 0.8F : 0.7F;
			if (columns != 1) {
				if (columns == 2) {
					columnFactor = 1.0F;
				} else if (columns == 3) {
					columnFactor = 0.9F;
				}
				// A single column keeps size 1.0; otherwise a 2-character entry in 3 columns gets
				// 1.7 * 0.9 = 1.53.
				size = lengthFactor * columnFactor;
			}
			if (entries[idx].length() < 3) {
				builder.setSpan(new RelativeSizeSpan(size), 0, entryLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (columns > 1) {
				builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, entryLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			sequences[idx] = builder;
		}
		Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, sequences, columns, 0, 0, 0);
	}

	private void tapFieldName(int fieldIdx) {
		this.mSelIdx = fieldIdx;
		mComCode = 1600;
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.change_number_of_fields));
		builder.append("\n");
		builder.append(getString(R.string.change_field_name));
		boolean hasSelection = mFieldEdits[fieldIdx].hasSelection();
		Spannable text = mFieldEdits[fieldIdx].getText();
		String fieldText = text.toString();
		ImageSpan[] spans = text.getSpans(0, fieldText.length(), ImageSpan.class);
		if (!fieldText.equals(mDatabase.cardForCopyPaste.fields[fieldIdx])) {
			builder.append("\n");
			builder.append(getString(R.string.replace_with_buffer_menu));
		}
		if (!mDatabase.cardForCopyPaste.fields[fieldIdx].equals("")) {
			builder.append("\n");
			builder.append(getString(R.string.insert_buffer_menu));
		}
		if (!fieldText.equals(mDatabase.cardsForRestore[mRestoreIdx].fields[fieldIdx])) {
			builder.append("\n");
			builder.append(getString(R.string.revert_changes_menu));
		}
		if (hasSelection) {
			builder.append("\n");
			builder.append(getString(R.string.copy_button));
			builder.append("\n");
			builder.append(getString(R.string.cut_button));
			builder.append("\n");
			builder.append(getString(R.string.delete_button));
		} else {
			builder.append("\n");
			builder.append(getString(R.string.copy_field_button));
			builder.append("\n");
			builder.append(getString(R.string.cut_field_button));
			builder.append("\n");
			builder.append(getString(R.string.delete_field_button));
		}
		if (Tools.hasChangeMarks(fieldText)) {
			builder.append("\n");
			builder.append(getString(R.string.accept_change_marks_menu));
			builder.append("\n");
			builder.append(getString(R.string.discard_change_marks_menu));
		}
		builder.append("\n");
		if (mNode.getStickyFields()[fieldIdx].length() > 0) {
			builder.append("Disable Sticky Field\nUpdate Sticky Field");
		} else {
			builder.append("Enable Sticky Field");
		}
		if (fieldIdx == 4 && (mNode.mWizMod == 3 || mNode.mWizMod == 4 || mNode.hasWordType())) {
			builder.append("\n");
			builder.append(getString(R.string.change_word_type_feature_menu));
		}
		// The options are joined and split on newlines, so no label may hold one; the sticky
		// literal above yields two options. Options appear conditionally, so an option's position
		// depends on the field's state.
		Alerts.selectionDialog(mContext, mOnDismissListener, 0, builder.toString().split("\n"));
	}

	private void tapFieldEdit(int fieldIdx) {
		Drawable[] compoundDrawables = mFieldEdits[fieldIdx].getCompoundDrawables();
		this.mSelIdx = fieldIdx;
		// tap on the right-hand drawable of the field
		if (Tools.sDownRawX > mFieldEdits[fieldIdx].getWidth() - mTitleImage.getWidth()
				&& Math.abs(mFieldEdits[fieldIdx].getHeight() / 2 - Tools.sDownRawY) < mTitleImage.getHeight() / 2
				&& compoundDrawables != null && compoundDrawables.length >= 4 && compoundDrawables[2] != null) {
			mComCode = 304;
			mComStage = 1;
			// Runs the drawable command directly, with no dialog.
			onDismiss(null);
		} else {
			// Styles are read 200 ms after the tap, once the field has handled it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_CardEditPage.this.updateSurroundingStyles();
					boolean[] styles = _CardEditPage.this.mSurroundingStyles;
					boolean anyStyle = false;
					for (boolean style : styles) {
						anyStyle |= style;
					}
					Settings.sLastClickTime = 0L;
					// open the style bar when the cursor is inside a styled section
					if (anyStyle && (_CardEditPage.this.mAddStyleGroup == null
							|| _CardEditPage.this.mAddStyleGroup.getVisibility() == 8)
							&& _CardEditPage.this.mBottomExtraGroupVisibleId == 0) {
						_CardEditPage page = _CardEditPage.this;
						page.onClick(page.mAddStyleButton);
					}
				}
			}, 200L);
		}
	}

	/**
	 * Marks which styles enclose the cursor of the focused field, from spans in preview mode or
	 * from text tags otherwise, and highlights their buttons.
	 */
	private void updateSurroundingStyles() {
		if (getCurrentFocus() instanceof EditText) {
			int selectionStart = (mEditText = (EditText) getCurrentFocus()).getSelectionStart();
			boolean isCursor = selectionStart == mEditText.getSelectionEnd();
			Editable text = mEditText.getText();
			if (Settings.sPreviewFormat) {
				for (int styleIdx = 0; styleIdx <= 9; styleIdx++) {
					this.mSurroundingStyles[styleIdx] = false;
					mIsStyleBoundary[styleIdx] = false;
					if (mAddStyleGroup != null) {
						mStyleButtons[styleIdx].setBackgroundResource(R.drawable.bottom_button);
					}
				}
				for (CharacterStyle style : text.getSpans(selectionStart, selectionStart, CharacterStyle.class)) {
					// skip composing spans
					if ((text.getSpanFlags(style) & 0x100) == 0) {
						boolean isStyleSpan = style instanceof StyleSpan;
						int styleIdx = 2;
						if (isStyleSpan) {
							StyleSpan span = (StyleSpan) style;
							// 1 and 2 are Typeface.BOLD and ITALIC; other StyleSpan styles are not
							// counted.
							if (span.getStyle() == 1) {
								styleIdx = 0;
							} else if (span.getStyle() == 2) {
								styleIdx = 1;
							} else {
								styleIdx = -1;
							}
						} else if (style instanceof RelativeSizeSpan) {
							RelativeSizeSpan span = (RelativeSizeSpan) style;
							// Enlarged text maps to 2 and other sizes to 3, but a factor of
							// exactly 0.89 is not counted.
							if (!(span.getSizeChange() > 1.0F)) {
								styleIdx = span.getSizeChange() != 0.89F ? 3 : -1;
							}
						} else if (style instanceof SuperscriptSpan) {
							styleIdx = 4;
						} else if (style instanceof SubscriptSpan) {
							styleIdx = 5;
						} else if (style instanceof UnderlineSpan) {
							styleIdx = 6;
						} else if (style instanceof StrikethroughSpan) {
							styleIdx = 7;
						} else if (style instanceof BackgroundColorSpan) {
							styleIdx = 8;
						} else if (style instanceof ForegroundColorSpan
								&& ((ForegroundColorSpan) style).getForegroundColor() != -16777215) {
							styleIdx = 9;
						} else {
							styleIdx = -1;
						}
						if (styleIdx > -1) {
							this.mSurroundingStyles[styleIdx] = true;
							// cursor on a span boundary that typed text would not extend
							if (isCursor && (text.getSpanStart(style) == selectionStart
									&& (text.getSpanFlags(style) & 0x30) == 32
									|| text.getSpanEnd(style) == selectionStart && (text.getSpanFlags(style) & 3) == 1)) {
								this.mSurroundingStyles[styleIdx] = false;
								mIsStyleBoundary[styleIdx] = true;
							} else if (mAddStyleGroup != null) {
								mStyleButtons[styleIdx].setBackgroundResource(R.drawable.bottom_button_accent);
							}
						}
					}
				}
			} else {
				String plainText = mEditText.getText().toString();
				this.mSelectionStart = mEditText.getSelectionStart();
				this.mSelectionEnd = mEditText.getSelectionEnd();
				int length = plainText.length();
				Tools.setEditStyleCore();
				for (int styleIdx = 0; styleIdx < Constants.EDIT_STYLES.length; styleIdx++) {
					// Each entry holds the opening and closing tag separated by "°°".
					String[] tags = Tools.EDIT_STYLES_CORE[styleIdx].split("\u00b0\u00b0");
					int openLength = tags[0].length();
					tags[1].length();
					int lastOpen;
					if (this.mSelectionStart >= openLength) {
						lastOpen = plainText.lastIndexOf(tags[0], this.mSelectionStart - openLength);
					} else {
						lastOpen = -1;
					}
					int lastClose = this.mSelectionStart >= openLength
							? plainText.lastIndexOf(tags[1], this.mSelectionStart - openLength) : -1;
					int searchFrom = this.mSelectionEnd;
					int lastIdx = length - 1;
					int nextOpen;
					if (searchFrom < lastIdx) {
						searchFrom++;
						nextOpen = plainText.indexOf(tags[0], searchFrom);
					} else {
						// A missing next opening tag counts as one at the text's end, so any later
						// closing tag still encloses the selection.
						nextOpen = length;
					}
					if (nextOpen < 0) {
						nextOpen = length;
					}
					int nextClose;
					if (this.mSelectionEnd < lastIdx) {
						nextClose = plainText.indexOf(tags[1], this.mSelectionEnd);
					} else {
						nextClose = -1;
					}
					int baseStyle = getBaseStyle(styleIdx);
					boolean isVariant = styleIdx != baseStyle;
					// the selection is enclosed by an opening and a closing tag of this style
					boolean inside;
					// Inside means the last tag before the selection opens and the next tag after
					// it closes.
					if (lastOpen >= 0 && lastClose < lastOpen && nextClose >= 0 && nextOpen > nextClose) {
						inside = true;
					} else {
						inside = false;
					}
					if (isVariant) {
						int afterOpen = lastOpen + tags[0].length();
						if (afterOpen < plainText.length() - 4) {
							// These variants also need a '%' at a fixed offset after the opening
							// tag.
							if (styleIdx == 10) {
								inside &= plainText.charAt(afterOpen + 4) == '%';
							}
							if (styleIdx == 11) {
								inside &= plainText.charAt(afterOpen + 3) == '%';
							}
							if (styleIdx == 13) {
								inside &= plainText.charAt(afterOpen + 4) == '%';
							}
							if (styleIdx == 14) {
								inside &= plainText.charAt(afterOpen + 3) == '%';
							}
						}
						// Variants only OR into their base entry while the base assigns it
						// outright, so a variant is only kept if the loop reaches its base before
						// it.
						this.mSurroundingStyles[baseStyle] = inside || this.mSurroundingStyles[baseStyle];
					} else {
						this.mSurroundingStyles[baseStyle] = inside;
					}
					if (mAddStyleGroup != null) {
						mStyleButtons[baseStyle]
								.setBackgroundResource(this.mSurroundingStyles[baseStyle]
										? R.drawable.bottom_button_accent : R.drawable.bottom_button);
					}
				}
			}
		}
	}

  /**
   * add style encloser to a text
   * @param i field#
   * @param aStyle style # in Constants.EDIT_STYLES
   * @param overwriteStyle force set new style
   */
  private void styleText(int i, int aStyle, boolean overwriteStyle) {
    if (i >= 0) {
      mEditText = mFieldEdits[i];
      int baseStyle = getBaseStyle(aStyle);
      // When the base style already surrounds the cursor and overwriteStyle is false, the call
      // toggles the style off instead of nesting a second one.
      if (mSurroundingStyles[baseStyle] && !overwriteStyle) {
        unstyleText(i, baseStyle);

      } else {                // normal style setting
        setEditTextStartEnd();
        mIsLatexInsertText = false;
        // Preset with the style's encloser before any dialog opens, so the dismiss handler picked
        // by mComCode can use it.
        Alerts.sTextResult = Constants.EDIT_STYLES[aStyle];
        if (aStyle == 9 || aStyle == 15) {           // font color
          mComCode = 381;
          Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0,
            MemoColorPicker.CM_FONT, Settings.sSaveNightMode, true, -1, 0,
            Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode, R.string.cancel_button);

        } else if (aStyle == 10 || aStyle == 13) {   // font size bigger
          mComCode = 422;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_font_size,
            getResources().getStringArray(R.array.font_size_bigger_entries));

        } else if (aStyle == 11 || aStyle == 14) {   // font size smaller
          mComCode = 423;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_font_size,
            getResources().getStringArray(R.array.font_size_smaller_entries));

        } else if (aStyle == 12) {                   // mark background
          mComCode = 424;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_mark_background,
            getResources().getStringArray(R.array.mark_background_entries));

        } else if (aStyle == 16) {                   // mark background by color picker
          // Shares code 424 with the list dialog above, so both mark-background paths end in the
          // same dismiss branch.
          mComCode = 424;
          String[] markColors = getResources().getStringArray(R.array.mark_background_values);
          // The resource values carry no leading '#'. The static array is rebuilt on every call,
          // so it always matches the resource.
          MemoColorPicker.sMarkColors = new int[markColors.length];
          for (int j = 0; j < markColors.length; j++) {
            MemoColorPicker.sMarkColors[j] = Color.parseColor("#" + markColors[j]);
          }
          Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_mark_background), 0,
            MemoColorPicker.CM_MARK, false, true, -1, 0, 0, R.string.cancel_button);

        } else {
          // bold, italic, size, super-/subscript, underline, crossed out, mark
          boolean previewFormat = Settings.sPreviewFormat;
          Object[] spans = null;
          if (previewFormat) {
            Editable selectedText = mEditText.getText();
            switch (aStyle) {
            case 0:
              spans = new Object[] {new StyleSpan(Typeface.BOLD)};
              break;

            case 1:
              spans = new Object[] {new StyleSpan(Typeface.ITALIC)};
              break;

            case 2:
              spans = new Object[] {new RelativeSizeSpan(1.25f)};
              break;

            case 3:
              spans = new Object[] {new RelativeSizeSpan(0.85f)};
              break;

            case 4:
              spans = new Object[] {
                new SuperscriptSpan(), new RelativeSizeSpan(0.89f)
              };
              break;

            case 5:
              spans = new Object[] {
                new SubscriptSpan(), new RelativeSizeSpan(0.89f)
              };
              break;

            case 6:
              spans = new UnderlineSpan[] {
                new UnderlineSpan()
              };
              break;

            case 7:
              spans = new StrikethroughSpan[] {
                new StrikethroughSpan()
              };
              break;

            case 8:
              spans = new Object[] {
                new BackgroundColorSpan(0xfffffe00),
                new ForegroundColorSpan(0xff000001)
              };
              break;

            default:
              break;
            }
            for (Object spObj : spans) {
              try {
                // INCLUSIVE_INCLUSIVE lets text typed at either edge of the selection inherit the
                // style.
                selectedText.setSpan(spObj, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
              } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
              }
            }

          } else {            // insert style tags into the text
            // Without preview formatting no dialog is shown. The dismiss handler is called
            // directly with code 57, stage 0 and index 0 preset.
            Alerts.sIntResult = 0;
            Alerts.sItems = Constants.EDIT_STYLES;
            mComCode = 57;
            mComStage = 0;
            mEditText = mFieldEdits[i];
            onDismiss(null);
          }
          updateSurroundingStyles();
        }
      }
    } else { // no focused edittext
      Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
    }
  }

  /**
   * remove style encloser from a text
   * @param i field#
   * @param aStyle style # in Constants.EDIT_STYLES
   */
  private void unstyleText(int i, int aStyle) {
    if (i >= 0) {
      mEditText = (EditText) getCurrentFocus();
      Editable editable = mEditText.getText();
      String sText = mEditText.getText().toString();
      int selStart = mEditText.getSelectionStart();
      int selEnd = mEditText.getSelectionEnd();
      boolean atPoint = (selStart == selEnd);
      CharacterStyle[] spans = null;
      if (mSurroundingStyles[aStyle]) { // found style tag
        if (Settings.sPreviewFormat) { // remove format spans
          // Only spans covering the cursor start are looked up. Spans touching just the selection
          // end are left alone.
          spans = editable.getSpans(
            selStart, selStart, CharacterStyle.class);
          for (CharacterStyle span : spans) {
            // Spans still flagged SPAN_INTERMEDIATE are skipped.
            if ((editable.getSpanFlags(span) & Spanned.SPAN_INTERMEDIATE) == 0) {
              if ((span instanceof StyleSpan &&
                   ((((StyleSpan) span).getStyle() == Typeface.BOLD &&
                     aStyle == 0)
                    || (((StyleSpan) span).getStyle() == Typeface.ITALIC &&
                        aStyle == 1))) ||
                  (span instanceof RelativeSizeSpan &&
                   (((((RelativeSizeSpan) span).getSizeChange() > 1.0f &&
                      aStyle == 2)) ||
                    ((((RelativeSizeSpan) span).getSizeChange() == 0.89f) &&
                     (aStyle == 5 ||
                      aStyle == 4)) ||
                    ((((RelativeSizeSpan) span).getSizeChange() < 1.0f) &&
                     aStyle == 3))) ||
                  (span instanceof SuperscriptSpan &&
                   aStyle == 4) ||
                  (span instanceof SubscriptSpan &&
                   aStyle == 5) ||
                  (span instanceof UnderlineSpan &&
                   aStyle == 6) ||
                  (span instanceof StrikethroughSpan &&
                   aStyle == 7) ||
                  (span instanceof BackgroundColorSpan &&
                   (aStyle == 8)) ||
                  (span instanceof ForegroundColorSpan &&
                   ((((ForegroundColorSpan) span).getForegroundColor() != 0xff000001 &&
                     aStyle == 9) ||
                    aStyle == 8))) {
                // With the cursor at a span's end, the span is cut to end before an inserted hair
                // space. Text typed next then falls outside the style, while the text to the left
                // keeps it.
                if (editable.getSpanEnd(span) == selEnd &&
                    editable.getSpanStart(span) < selEnd &&
                    atPoint) { // point at span end: keep left part tagged
                  int newSpanStart = editable.getSpanStart(span);
                  editable.removeSpan(span);
                  editable.insert(selEnd, "\u200a");
                  editable.setSpan(span, newSpanStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  // The inserted character shifts the cursor one place right.
                  ++selStart;
                } else { // remove tag
                  editable.removeSpan(span);
                }
              }
            }
          }

        } else {                // remove style tags from the text
          // Styles 2, 3, 8 and 9 each have a second encloser variant, so both kinds of tag are
          // stripped.
          int[] enclCodes = {
            aStyle
          };
          switch (aStyle) {
          case 2:
            enclCodes = new int[] {
              2, 13
            };
            break;

          case 3:
            enclCodes = new int[] {
              3, 14
            };
            break;

          case 8:
            enclCodes = new int[] {
              8, 16
            };
            break;

          case 9:
            enclCodes = new int[] {
              9, 15
            };
            break;
          }
          Tools.setEditStyleCore();
          for (int j = 0; j < enclCodes.length; j++) {
            // Each encloser holds an opening part [0] and a closing part [1] split on "°°".
            String[] enclosers = Tools.EDIT_STYLES_CORE[enclCodes[j]].split("\u00b0\u00b0");
            // Backs the search up by the closing length, so a cursor inside or at the closing tag
            // still finds it. Example: selEnd 10 with a 4-character closing tag searches from 6.
            int searchStart = Math.max(0, selEnd - enclosers[1].length());
            selEnd = sText.indexOf(enclosers[1], searchStart); // encloser after selection
            // enclEnd is found before the closing tag is cut. The closing tag lies after the
            // cursor, so cutting it does not move this index.
            int enclEnd = sText.lastIndexOf(enclosers[0], selStart); // encloser before selection
            if (selEnd >= 0) { // encloser found
              sText = sText.substring(0, selEnd) + sText.substring(enclosers[1].length() + selEnd);
              if (selStart > selEnd) { // keep selection position
                selStart = selEnd;
              }
            }
            if (enclEnd >= 0) { // encloser found
              // Codes of 9 and up, except 13 to 16, end their opening tag with a quote followed by
              // '>'.
              String encloserSeparator =
                enclCodes[j] >= 9 &&
                enclCodes[j] != 15 &&
                enclCodes[j] != 13 &&
                enclCodes[j] != 14 &&
                enclCodes[j] != 16
                ? "\">"
                : ">";
              selEnd = sText.indexOf(encloserSeparator, enclEnd);
              if (selEnd >= 0) {
                sText = sText.substring(0, enclEnd) + sText.substring(encloserSeparator.length() + selEnd);
                // keep selection position
                if (selStart > encloserSeparator.length() + selEnd) {
                  // Shifts the cursor left by the removed opening tag. Example: tag from 5 with
                  // separator at 20 and length 2 removes 17 characters, so 30 becomes 13. A cursor
                  // inside the tag lands at its start.
                  selStart = Math.max(0, selStart - (encloserSeparator.length() + selEnd - enclEnd));
                } else {
                  selStart = enclEnd;
                }
              }
            }
          }
          mEditText.setText(sText);
        }
        // The text may have shrunk, so the cursor is set only while it still fits.
        if (selStart >= 0 && selStart <= mEditText.getText().length()) {
          mEditText.setSelection(selStart);
        }
        updateSurroundingStyles();
      } else { // style not found
        Alerts.shortToast(mContext, R.string.toast_style_not_set);
      }
    } else { // no focused edittext
      Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
    }
  }

  private String removeEmptyTags(String text) {
    Matcher matcher = PATTERN_EMPTY_STYLES.matcher(text);
    return matcher.replaceAll("");
  }

  /**
   * Only key-up events act. Ctrl combinations are consumed on key-up whether or not the key is
   * mapped.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (event.isCtrlPressed()) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        switch (keyCode) {
          case KeyEvent.KEYCODE_S:
            if (mDoneButton != null) {
              onLongClick(mDoneButton);
            }
            break;

          case KeyEvent.KEYCODE_R:
            if (mTitleImage != null) {
              onClick(mTitleImage);
            }
            break;

          case KeyEvent.KEYCODE_I:
            onClick(R.id.web_search_button);
            break;

          case KeyEvent.KEYCODE_D:
            onLongClick(mSearchButton);
            break;

          case KeyEvent.KEYCODE_P:
            if (mCardSwitchButton != null && mCardSwitchButton.getVisibility() == View.VISIBLE && mCardSwitchLeftId != 0) {
              // 0 and 100 make the card switch long-click act on its left or right target, each
              // guarded by that side's id being set.
              Tools.sDownPosX = 0;
              onLongClick(mCardSwitchButton);
            }
            break;

          // Ctrl+N tries each of the three forward buttons, and every visible one fires.
          case KeyEvent.KEYCODE_N:
            if (mNextCardButton != null && mNextCardButton.getVisibility() == View.VISIBLE) {
              onLongClick(mNextCardButton);
            }
            if (mAddCardButton != null && mAddCardButton.getVisibility() == View.VISIBLE) {
              onLongClick(mAddCardButton);
            }
            if (mCardSwitchButton != null && mCardSwitchButton.getVisibility() == View.VISIBLE && mCardSwitchRightId != 0) {
              Tools.sDownPosX = 100;
              onLongClick(mCardSwitchButton);
            }
            break;
        }
        return true;
      }
    } else if (event.isShiftPressed()) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        if (keyCode == KeyEvent.KEYCODE_TAB) {
          int j = getFocusedIdx();
          // The first field has no previous field, so Shift+Tab there only consumes the key.
          if (j > 0) {
            mLastCursorPosition[j] = mFieldEdits[j].getSelectionStart();
            mFieldEdits[j - 1].requestFocus();
            // Restores the left field's cursor, clamped to its current length, after focus moves
            // away.
            mFieldEdits[j].setSelection(Math.min(mLastCursorPosition[j], mFieldEdits[j].getText().length()));
          }
          return true;
        }
      }
    } else {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        if (keyCode == KeyEvent.KEYCODE_TAB) {
          int j = getFocusedIdx();
          // Tab stops at the last shown field, and on that field the key is consumed without
          // moving.
          if (j >= 0 && j < mNode.getFieldsToShow() - 1) { // next field
            mLastCursorPosition[j] = mFieldEdits[j].getSelectionStart();
            mFieldEdits[j + 1].requestFocus();
            mFieldEdits[j].setSelection(Math.min(mLastCursorPosition[j], mFieldEdits[j].getText().length()));
          } else if (j == -1) { // no focused editfield:
            mFieldEdits[0].requestFocus();
          }
          return true;
        }
      }
    }
    return false;
  }
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = Tools.onTouch(mContext, view, event);
		if (action != -1)
			Tools.logProg("CardEditPage.onTouch: " + action, this, view);
		// Field tags are 1-based, so idx stays -1 when the focused view has no tag.
		int idx = -1;
		View oFld = getCurrentFocus();
		if (oFld != null && oFld.getTag() != null)
			idx = (Integer) oFld.getTag() - 1;
		// With context help on, action 20 shows help for every view except the add-symbol button.
		if (mEnableContextHelp && action == 20 && view != mAddSymbolButton) {
			showContextHelp(view);
			return true;
		}
		if (!mEnableContextHelp) {
			int id = view.getId();
			if (id == R.id.title_image) {
				if (action == 0) {
					onClick(view);
					return true;
				}
				if (action == 1) onLongClick(view);
			} else if (id == R.id.rel_group) {
				// For scrolling:
				ScrollView scrollView = mScrollView;
				View view1 = scrollView.getChildAt(scrollView.getChildCount() - 1);
				// Diff is how far the content may be scrolled:
		        int diff = (view1.getBottom() - mRelGroup.getHeight());
				if (Tools.contains(new int[] {16, 17, 19, 20}, action)) {
					mScrollView.smoothScrollTo(0, diff * Tools.sCurrPosY / 100);
					return true;
				}
			}
		}
		mLastMotionEvent = event;
		// ImageViews other than the text-blocks button are graph views. All other views use the
		// switch below.
		if (view instanceof ImageView && view != mTextBlocksButton) {
			switch(action) {
			case 18:
				view.getParent().requestDisallowInterceptTouchEvent(true);
				// falls through to shifting and zooming
			case 16:
			case 19:
				// Without sDragAndZoom, action 19 breaks out and the method returns false, so the
				// event is not consumed.
				if (action == 19 && !GraphBase.sDragAndZoom) break;
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].shiftAndZoom(mContext, Tools.sDownPosX, Tools.sCurrPosX,
							Tools.sDownPosY, Tools.sCurrPosY);
					mGraphs[graphIdx].draw(mContext);
					// Linked plots are zoomed after the redraw so they follow the master's new
					// range.
					if (mGraphs[graphIdx] instanceof PlotBase) {
						PlotBase plot = (PlotBase) mGraphs[graphIdx];
						plot.zoomSlaves(mContext);
					}
				}
				return true;
			case 0:
				if (view.getId() == R.id.toggle_preview_button) {
					togglePreview(idx);
					return true;
				}
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					// Stored before any dialog opens so the dismissal can find the graph. Case 12
					// relies on it matching graphIdx.
					mGraphIdx = graphIdx;
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					int regionId = mGraphs[graphIdx].getTapRegion(mContext, 
							Tools.sDownPosX, Tools.sDownPosY);
					switch (regionId) {
					case 4: // to filter the graph
						if (mGraphs[graphIdx].filterTexts == null) {
							Alerts.shortToast(mContext, getString(R.string.under_construction),
									Gravity.TOP);
							break;
						}
						// Code and stage are set before the dialog so its result is routed by
						// them.
						mComCode = 204;
						// Pies filter by legend entry. Any other graph with filterTexts must be a
						// PlotBase or the cast fails.
						if (mGraphs[graphIdx] instanceof GraphPie) {
							mComStage = 0;
							Alerts.selectionDialog(mContext, mOnDismissListener,
									R.string.title_filter_by_category, 
									((GraphPie) mGraphs[graphIdx]).legends);
						} else {
							mComStage = 1;
							Alerts.twoButtons(mContext, mOnDismissListener,
									"Filter " + mGraphs[graphIdx].title + " by",
									"Range: " + ((PlotBase) mGraphs[graphIdx]).xMin + " to " + 
									((PlotBase) mGraphs[graphIdx]).xMax + 
									((PlotBase) mGraphs[graphIdx]).xUnitText,
									R.string.ok_button, R.string.cancel_button);
						}
						break;
					case 1:
					case 2: // to select different scaling option 
						mComCode = 203;
						// Regions 1 and 2 share the same entries. Only the stage tells vertical
						// from cumulative scaling.
						mComStage = regionId == 1 ? 1 : 2;
						int titleId = regionId == 1 ?
								R.string.title_select_vertical_scaling :
									R.string.title_select_cumulative_scaling;
						Alerts.selectionDialog(mContext, mOnDismissListener, titleId,
								getResources().getStringArray(R.array.vertical_ranges_entries));
						break;
					case 0: // to select special range
						// Without special ranges this region is ignored.
						if (mGraphs[graphIdx].specialRanges != null) {
							mComCode = 203;
							mComStage = 0;
							mGraphIdx = graphIdx;
							Alerts.selectionDialog(mContext, mOnDismissListener,
									R.string.title_select_horizontal_range,
									mGraphs[graphIdx].specialRanges);
						}
						break;
						
					case 11: 
						{
							mGraphs[graphIdx].setToggleVisible();
							mGraphs[graphIdx].draw(mContext);
						}
						break;
					case 10:
						PlotBase pplot = (PlotBase) mGraphs[graphIdx];
						pplot.doPercent = ! pplot.doPercent;
						mGraphs[graphIdx].draw(mContext);
						break;
					case 5:
						((PlotBase) mGraphs[graphIdx]).showMath(mContext);
						break;
					case 12:
						// The flag is static, so it changes every pie, not just this one.
						GraphPie.showLastMonth = !GraphPie.showLastMonth;
						mGraphs[mGraphIdx].draw(mContext);
						((GraphPie) mGraphs[mGraphIdx]).rangeSlaves(mContext);
						break;
					case 13:
						mComCode = 363;
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
								"Select Plot",
								"Workout per Day|Workout per Week|Workout per Month|Time of Day|Day of Week".split("\\|", -1),
								mFitPlotMode);
						break;
					case 6:
						Spannable legend = mGraphs[graphIdx].getLegend(mNode.getSelectedNodeNames());
						// An empty legend shows nothing.
						if (legend.length() > 0) {
							Alerts.longToast(mContext, 
									Tools.addIconsCurly(mContext, (SpannableStringBuilder) legend, 1),
									Gravity.TOP);
						}
						break;
					default:
						// Only region -1 is a plain tap. Other unlisted regions do nothing.
						if (regionId == -1) {
							mGraphs[graphIdx].doTap(mContext, Tools.sDownPosX);
							mGraphs[graphIdx].draw(mContext);
						} 
						break;
					}
				}
				return true;
			case 1:
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].getTapRegion(mContext, Tools.sDownPosX, Tools.sDownPosY);
					// Each long press flips long-tap mode, then the tap is re-run at the current
					// X.
					mGraphs[graphIdx].inOnLongTapMode ^= true;
					mGraphs[graphIdx].doTap(mContext, Tools.sCurrPosX);
					mGraphs[graphIdx].draw(mContext);
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				return true;
			case 20:
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].touchDown(Tools.sDownPosX, Tools.sDownPosY);
					// keep the parent from scrolling while dragging on the sides of the graph
					view.getParent().requestDisallowInterceptTouchEvent(
							mGraphs[graphIdx].tappedOnSides && GraphBase.sDragAndZoom);
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				return true;
			case 21:
				if (view.getId() == R.id.toggle_preview_button) {
					togglePreview(idx);
					return true;
				}
				break;
			}
		} else 
			switch(action) {
		case 0:
			switch(view.getId()) {
			case R.id.toggle_preview_button:
				return true;
			// Field ids map to 0-based field indices 0 to 7.
			case R.id.field1_edit:
				tapFieldEdit(0);
				break;
			case R.id.field2_edit:
				tapFieldEdit(1);
				break;
			case R.id.field3_edit:
				tapFieldEdit(2);
				break;
			case R.id.field4_edit:
				tapFieldEdit(3);
				break;
			case R.id.field5_edit:
				tapFieldEdit(4);
				break;
			case R.id.field6_edit:
				tapFieldEdit(5);
				break;
			case R.id.field7_edit:
				tapFieldEdit(6);
				break;
			case R.id.field8_edit:
				tapFieldEdit(7);
				break;
			case R.id.add_symbol_button:
				Settings.sLastClickTime = 0;
				view.performClick();
				return true;
			}
			break;
		// These actions only act on the add-symbol button. Other views fall through and return
		// false.
		case 6:
		case 23:
		case 27:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				Tools.haptic(mTitleView, 2);
				Settings.sLastClickTime = 0;
				onClick(R.id.symbol_math_button);
				return true;
			}
			break;
		case 3:
		case 25:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				onClick(R.id.symbol_greek_button);
				return true;
			}
			break;
		case 5:
		case 22:
		case 26:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				onClick(R.id.symbol_special_button);
				return true;
			}
			break;
		case 20:
		case 21:
			if (view.getId() == R.id.toggle_preview_button) {
				togglePreview(idx);
				return true;
			}
			break;
		case 4:
			// Needs a focused field. The paste replaces the whole field and then moves the cursor
			// to the start.
			if (view.getId() == R.id.paste_button && idx >= 0) {
				gaUiEvent("swPasteDown");
				Tools.haptic(mTitleView, 2);
				EditText pasted = doContextItem(idx, true);
				if (pasted != null)
					pasted.setSelection(0, 0);
				Alerts.shortToast(this, R.string.toast_buffer_line_inserted);
				return true;
			}
			if (view.getId() == R.id.title_image) {
				int swipeItem = Settings.sNavMenuSwipeDown;
				if (swipeItem == 3) {	
					gaUiEvent("swCardEditNav");
					Alerts.sIntResult = 0;
					startCom(170, 0);
				} else {
					Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
				}
				return true;
			}
			if (view.getId() == R.id.node_button) {
				int swipeItem = Settings.sMemorionSwipeDown;
				if (swipeItem == 6) {	
					gaUiEvent("swCardEditTitle");
					Alerts.sIntResult = 0;
					startCom(170, 0);
				} else {
					Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
				}
			}
			// Action 4 is consumed for every view, even without a shortcut.
			return true;
		}
		return false;
	}
	
	// KONTEXTMENÜ
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// Show append / restore / copy paste option only if long tap on EditText:
		if (view.getClass().toString().endsWith(".EditText")) {
			// The class-name test only matches plain EditText, not subclasses.
			getMenuInflater().inflate(R.menu.card_edit_field_cmenu, menu);
		}
		// Focus is requested first so getCurrentFocus returns the long-pressed view.
		view.requestFocus();
	    View oFld = getCurrentFocus();
	    if (oFld != null && oFld.getTag() != null) {
			int idx = (Integer) oFld.getTag() - 1;
			Spannable focusText = mFieldEdits[idx].getText();
			String fullEntry = focusText.toString();
			// Revert is offered only if the text differs from the restore copy. Replace is offered
			// only if it differs from the copy buffer.
			boolean currOrig = fullEntry.equals(mDatabase.cardsForRestore[mRestoreIdx].fields[idx]);
			if (currOrig)
				menu.removeItem(R.id.revert_changes_cmenu);
			boolean isCurrTarget = fullEntry.equals(mDatabase.cardForCopyPaste.fields[idx]);
			if (isCurrTarget)
				menu.removeItem(R.id.replace_with_cmenu);
			ImageSpan spans[] = focusText.getSpans(0, fullEntry.length(), ImageSpan.class);
			if (spans.length == 0)
				menu.removeItem(R.id.show_weblink_cmenu);
			if (!Tools.hasChangeMarks(fullEntry)) {
				menu.removeItem(R.id.accept_change_marks_cmenu);
				menu.removeItem(R.id.discard_change_marks_cmenu);
			}
			EditText edt = (EditText)oFld;
			menu.removeItem(R.id.gen_cards_cmenu);
		}
	    super.onCreateContextMenu(menu, view, info);
	}

	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int oFldIdx = getFocusedIdx();
		View oFld = getCurrentFocus();
		switch (item.getItemId()) {
		case R.id.gen_cards_cmenu:
			EditText editText = (EditText)oFld;
			editText.clearComposingText();
			SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText()
					.subSequence(editText.getSelectionStart(), editText.getSelectionEnd()));
			String editText2 = Tools.convertBackIfNeeded(mContext, ssb, mSelectionStart);
			String[] parts = editText2.split("\n");
			String[] lines = new String[0];
			for (String part: parts) {
				part = part.trim();
				int pos = part.indexOf(':');
				// Keeps lines whose colon is neither first nor last, e.g. "a:b" is kept while ":b"
				// and "a:" are dropped.
				if (pos > 0 && pos < part.length() - 1)
					lines = Tools.appendStrings(lines, part);
			}
			if (lines.length > 0) {
				mSelectedParts = lines;
				mComCode = 217;
				mComStage = 0;
				// Dispatched straight through onDismiss, without showing a dialog.
				onDismiss(null);
			} else 
				Alerts.shortToast(mContext, R.string.toast_no_colons_inside_selection);
			return true;
		case R.id.replace_with_cmenu:
			doContextItem(oFldIdx, true);
			return true;
		case R.id.revert_changes_cmenu:
			if (oFldIdx >= 0)
				((EditText) oFld).setText(mDatabase.cardsForRestore[mRestoreIdx].fields[oFldIdx]);
			return true;
		case R.id.show_weblink_cmenu:
			if (oFldIdx >= 0) {
				Editable focusText = mFieldEdits[oFldIdx].getText();
				// Removing every ImageSpan and setting the text again shows the raw text behind
				// the icons.
				ImageSpan[] spans = focusText.getSpans(0, focusText.length(), ImageSpan.class);
				for (ImageSpan span: spans)
					focusText.removeSpan(span);
				mFieldEdits[oFldIdx].setText(focusText);
			}
			return true;
		}
		// Any unhandled item shows the under-construction notice before the default handling runs.
		Alerts.oneButton(this, R.string.info_under_construction);
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Runs a command through the same onDismiss path a closing dialog uses.
	 */
	private void startCom(int com, int stage) {
		mComCode = com;
		mComStage = stage;
		onDismiss(null);
	}
	
	
	/**
	 * newIdx selects the copy-buffer field, but the text goes into whichever edit has focus. With
	 * replace the whole text is set. Without it the buffer is inserted at the cursor. Returns null
	 * for a negative index, an empty buffer field or no focus.
	 */
	private EditText doContextItem(int newIdx, boolean replace) {
		if (newIdx >= 0) {
			if (!mDatabase.cardForCopyPaste.fields[newIdx].equals("")) {
				EditText editText = (EditText)getCurrentFocus();
				if (editText != null) {
					if (replace) {
						editText.setText(mDatabase.cardForCopyPaste.fields[newIdx]);
					} else {
						Editable s = editText.getText();
						s.insert(editText.getSelectionStart(), mDatabase.cardForCopyPaste.fields[newIdx]);
						editText.setText(s);
					}
					return editText;
				} else {
					try {
						// Thrown and caught at once so handleException gets a stack trace from
						// this point.
						throw new Exception("CardEditPage.doContextItem");
					} catch (Exception e) {
						Tools.logProg("idx: " + newIdx);
						Tools.handleException(mContext, mHandler, e);
						Alerts.oneButton(this, R.string.err_do_context_item_not_working);
					}
				}
			} else 
				Alerts.shortToast(this, R.string.warning_paste_buffer_empty);
		}
		return null;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Tools.logProg("CardEdit, AR.requestCode: " + requestCode +", resultCode: " + resultCode);
		switch (requestCode) {

		case 0:
			if ((resultCode == RESULT_OK) && (data != null)) {
				Alerts.sTextResult = data.getStringExtra("currName");
				Alerts.sTextResult2 = data.getStringExtra("currPath");
				onDismiss(null);
			}
			break;

		case 1:
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("updatePreviousCard") != null)) {
				// The limit -1 keeps trailing empty fields, so "a\t\t" gives three fields rather
				// than one and field indices stay aligned.
				mFields = data.getStringExtra("updatePreviousCard").split("\t", -1).clone();
			}
			// The sub-screen may have deleted this card; the page is closed when its row is gone.
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}
			break;

		case 2:
			_ItemListPage.mInEditMode = mInEditMode;
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("updatePreviousCard") != null)) {
				mFields = data.getStringExtra("updatePreviousCard").split("\t", -1).clone();
			}
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}

			break;
		case 3:
			_ItemListPage.mInEditMode = false;
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("editText") != null)) {
				// The limit -1 keeps empty entries so that mSelIdx still indexes the right entry.
				// An out-of-range mSelIdx lands in the catch below and is logged.
				String[] insertTexts = Settings.sInsertTexts.split("cxg", -1);
				try {
					// Newlines are stored as "</]" because the entries are joined into one
					// "cxg"-separated setting.
					insertTexts[mSelIdx] = data.getStringExtra("editText").replace("\n", "</]");
					Settings.setInsertTexts(Tools.concatStrings(insertTexts, "cxg"));
				} catch (Exception e) {
					Tools.logProg("mSelIdx: " + mSelIdx);
					Tools.logProg("editText: " + data.getStringExtra("editText"));
					Tools.handleException(mContext, mHandler, e);
				}
			}
			break;

		case 4:
			readoutViewsToCard();
			Settings.readSettingsFromContext(this);
			setViewsFromCard();
			// The old background is remembered so that a change from a set background to none can
			// be detected after the colour scheme is reloaded.
			int oldEditBg = Tools.sEditBg;
			Tools.initColorScheme(mContext);
			for (int i = 0; i < 8; i++) {
				Tools.setEditTextBg(mFieldEdits[i]);
			}
			if ((oldEditBg != 0) && (Tools.sEditBg == 0)) {
				Alerts.oneButton(mContext, R.string.hint_reenter_cardedit_for_background_update);
			}
			break;

		case 5:
			_ItemListPage.mInEditMode = mInEditMode;
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode == RESULT_OK) && (data != null)) {
				mFieldEdits[mSelIdx].setSelection(mSelStart);

				// Cloned so the shared EMPTY_FIELDS constant is never modified.
				String[] appendFields = Constants.EMPTY_FIELDS.clone();
				appendFields[mSelIdx] = data.getStringExtra("searchText");
				mAppendToFieldsFromAR = appendFields;
				mDoInsertText = true;
			}
			break;

		case 6:
			if (resultCode == RESULT_OK) {
				Alerts.sTextResult = data.getStringExtra("editText");
				Alerts.sTextResult2 = data.getStringExtra("editText2");
				onDismiss(null);
			}
			break;

		case 9:
			if (resultCode == RESULT_OK) {
				mAppendToFieldsFromAR = getResources().getStringArray(R.array.total_fitness_demo_fields);
				mDoInsertText = true;
			}
			break;

		case 10:
			_ItemListPage.mInEditMode = mInEditMode;
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode == RESULT_OK) && (data != null)) {	
				
				// With a conjugation-table mapping, the database copy of the card wins and nothing
				// is appended. The break leaves the switch.
				if (mNode.isMappingWithConjugationTable()) { // take over the fields as stored in the database
					Card tempCard = new Card("");
					tempCard.readCard(mDatabase, mCard.cardIdx);
					mFields = tempCard.fields.clone();
					break;
				}

				String[] appendFields = Constants.EMPTY_FIELDS.clone();
				appendFields[3] = data.getStringExtra("append"); // general case
				mAppendToFieldsFromAR = appendFields;
				mDoInsertText = true;
			}
			break;

		case 12:
			if ((resultCode != RESULT_CANCELED) && (requestCode == 1)) {
				Bundle extras = data.getExtras();
				data.getData(); 
				new File(mNode.getDataFolderFull(), "startup_unicorn_edited.jpg");
				if (extras != null) {
					extras.getBoolean("bitmap-changed");
				}
			}

			break;

		case 13:
			if ((resultCode != RESULT_CANCELED) && (data != null)) {
				String result = data.getStringExtra("result");
				if (result != null) {
					if (mEnforceFieldToBeTwin == null) {
						// Allocated lazily, one flag for each of the eight fields.
						mEnforceFieldToBeTwin = new boolean[8];
					}
					mEnforceFieldToBeTwin[mSelIdx] = true;

					mFileName = "";
					Alerts.sTextResult = result;
					Alerts.sTextResult2 = data.getStringExtra("autoClozeSettings");
					mAutoClozeOperation = data.getIntExtra("autoClozeOperation", 0);
					mAutoClozeIdx = data.getIntExtra("autoClozeIdx", -1);
					
					// restore card and node if they are not set
					if (mNode == null) { 
						mCard = new Card("cardForEdit");		
						mCard.readCard(mDatabase, mCardIdx);
						mNode = mTopNode.getNode(mCard.itemPathElems);
						
					}			
					onDismiss(null);
					onFocusChange(mFieldEdits[mSelIdx], false);
					// Returning here keeps the text result from running into the cloze processing
					// of case 11.
					return;
				}
				// without a result, the returned cloze data is processed below
			} else {
				// On cancel, the last action is undone and the redo list is cleared. Any other
				// result without data changes nothing.
				if (resultCode == RESULT_CANCELED) {
					undoLastAction();
					clearRedoList();
				}
				return;
			}
			//$FALL-THROUGH$
		case 11:
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode != RESULT_OK) || (data == null)) {
				return;
			}

			String newText = data.getStringExtra("newText");
			String orgText = data.getStringExtra("orgText");
			data.getBooleanExtra("recreate", false);
			boolean nClozesChanged = data.getBooleanExtra("nClozesChanged", true);
			boolean createInfoCard = data.getBooleanExtra("createInfoCard", false);
			boolean createFullyClozed = data.getBooleanExtra("createFullyClozed", true); 
			boolean suspendFullyClozed = data.getBooleanExtra("suspendFullyClozed", true);
			boolean listIsPoem = data.getBooleanExtra("listIsPoem", false);
			boolean clozeOverlapper = data.getBooleanExtra("clozeOverlapper", false);
			mDirectQuit = data.getBooleanExtra("directQuit", false);
			int[] clozesUsed = data.getIntArrayExtra("clozesUsed");
			int nClozeIdx = data.getIntExtra("nClozeIdx", 0);
			if (clozesUsed == null) {
				// Without an explicit list, clozes are numbered 1..nClozeIdx; for example, 3 gives
				// {1, 2, 3}.
				clozesUsed = new int[nClozeIdx];
				for (int i = 0; i < nClozeIdx; i++) {
					clozesUsed[i] = i + 1;
				}
			}
			mNewClozeCardsAdded = false;
			
			
			String[] newFields = Constants.EMPTY_FIELDS.clone();
			String clozedField = Tools.convertBackIfNeeded(mFieldEdits[0]) ;
			newFields[0] = clozedField.replace(orgText, newText);
			newFields[1] = mFieldEdits[1].getText().toString();
			Card.isClozeCardWithReset(clozedField, mFieldEdits[1].getText().toString(), 2);
			String cloze2nd = Card.sCloze2nd;
			
			String thisCardIdx = String.valueOf(mCard.cardIdx);
			if (mClozeContentIdxMap == null) {
				mClozeContentIdxMap = new HashMap<String, String>();			
			}

			// Finds the cloze number in the edited text whose content matches this card's current
			// cloze. That number, such as "c2", becomes field 1.
			if ((nClozeIdx != 0) && (!cloze2nd.isEmpty())) {
				
				newFields[1] = ""; // filled below in this branch
				for (int i = 0; i < nClozeIdx; i++) {
					String clozePrefix = "c" + clozesUsed[i];				
					Card.isClozeCardWithReset(newFields[0], clozePrefix, 2);
					if (Card.sCloze2nd.equals(cloze2nd)) {
						newFields[1] = clozePrefix;
						String aliasCards = mClozeContentIdxMap.get(cloze2nd);
						
						if (aliasCards != null) {
							String[] aliasCardIdxs = aliasCards.split(",");
							int idx = Tools.findInStrings(aliasCardIdxs, thisCardIdx);
							if (idx > 1) {
								aliasCardIdxs[idx] = aliasCardIdxs[0];
								aliasCardIdxs[0] = thisCardIdx;
							}
						}						
					}
				}
				if (newFields[1].isEmpty()) { // this can happen if content has changed
					// No cloze kept this card's content, so it gets a number that matches none of
					// the generated ones.
					newFields[1] = "c999";
				}
			} else {
				// remove this card from the content idx map
				for (String keyStr: mClozeContentIdxMap.keySet()) {
					String aliasCards = mClozeContentIdxMap.get(keyStr);
					String[] aliasCardIdxs = aliasCards.split(",");
					int idx = Tools.findInStrings(aliasCardIdxs, thisCardIdx);
					if (idx >= 0) { // remove this subValue 
						String[] remaining = Tools.remove(aliasCardIdxs, idx);
						if (remaining.length > 0) {
							mClozeContentIdxMap.put(keyStr, Tools.concatStrings(remaining, ","));
						} else {
							mClozeContentIdxMap.remove(keyStr);
						}
						break;
					}
				}	
			} 
			if (newFields[1].isEmpty()) {
				newFields[1] = "c1";
			}
			// Without clozes the card becomes a plain card: field 1 is cleared, progress is reset,
			// and it is unsuspended.
			if (nClozeIdx == 0) {
				newFields[1] = "";
				mCard.resetProgress();
				mCard.setSuspended(false);
				mCard.rewriteCard(mDatabase.getWritableDatabase(), 2); 
				
			}
			
			mCard.isSuspended();
			// Every card written in the loop gets this start plus the elapsed time in days
			// (8.64e13 ns per day), so later cards get a larger DayCreated and creation order is
			// kept. One millisecond adds about 1.2e-8 days.
			double nextDayCreatedStart = CardDatabase.getTodayAsDay() + CardDatabase.getTime();
			long nanoTimeStart =  System.nanoTime();
			boolean[] orders = data.getBooleanArrayExtra("orders");
			if (orders != null) {
				if (orders[0]) {
					mNode.setCommitOrder(0);
				}
				if (orders[1]) {
					mNode.setOrderBy("DayCreated ASC");
				}
			}
			if (clozeOverlapper) {
				mNode.setCommitOrder(0);
				mNode.setOrderBy("DayCreated ASC");
			}

			mReplaceFieldsFromAR = newFields; 
			mDoInsertText = true;

			// One card per cloze, plus the fully clozed "c0" card. For example, 3 clozes with
			// createFullyClozed give 4, and an info card makes 5 loop passes.
			int clozeCardCount = nClozeIdx + (createFullyClozed ? 1 : 0);
			if (nClozeIdx == 0) {
				createInfoCard = false;
				clozeCardCount = 0;
			}
			// Nothing changed, so the staged replacement is withdrawn before returning.
			if (newText.equals(orgText) && !nClozesChanged) {
				Alerts.shortToast(mContext, R.string.info_nothing_to_save);
				
				mReplaceFieldsFromAR = null;
				mDoInsertText = false;
				return;
			}

			mNode.getFamilyRangeNode().genWhere(0, false, "PeerId = " + mCard.familyId + " AND _id <> " + mCard.cardIdx);
			// familyId 0 means the card has no family yet. A new id is stored first so the family
			// cards below can copy it.
			if (mCard.familyId == 0) {
				mCard.familyId = Card.genRandomId(mNode.getFullNameElements());
				mCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
			}

			Card familyCard = new Card("family");
			// copy update to the version on stack for proper re-display
			mDatabase.cardsForRestore[mRestoreIdx].fields[0] = mReplaceFieldsFromAR[0];
			mDatabase.cardsForRestore[mRestoreIdx].fields[1] = mReplaceFieldsFromAR[1];
			mHasClozeAssistantChanges = true;
			
			// updates existing family cards and inserts missing ones
			int itemCount = clozeCardCount + (createInfoCard ? 1 : 0);
			for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
				double nextDayCreatedEnd = nextDayCreatedStart + (System.nanoTime() - nanoTimeStart)/(24d * 60d * 60L * 1000L * 1000L * 1000L);

				String clozeField = "c"; 
				if (itemIdx < nClozeIdx) {
					clozeField += clozesUsed[itemIdx];
				} else if (itemIdx == nClozeIdx) {
					clozeField += "0";
				} else {
					clozeField += "i";
				}
				
				Card.sHasCloze = null;
				Card.isClozeCard(mReplaceFieldsFromAR[0], clozeField, 2);
				// The map holds the comma-separated ids of cards with the same cloze content. The
				// first id is reused here; a single id removes the entry.
				String cloze2ndOfAliasCard = mClozeContentIdxMap.get(Card.sCloze2nd);
				if (cloze2ndOfAliasCard != null) {
					String[] aliasCardIdxs = cloze2ndOfAliasCard.split(",");
					if (aliasCardIdxs.length > 1) {
						cloze2ndOfAliasCard = aliasCardIdxs[0];
						mClozeContentIdxMap.put(Card.sCloze2nd, Tools.concatStrings(aliasCardIdxs, aliasCardIdxs.length, 0, ","));
					} else {
						mClozeContentIdxMap.remove(Card.sCloze2nd);
					}
				}
			
				// The pass whose cloze equals this card's own field 1 is the edited card itself,
				// and only its DayCreated is updated.
				if (!clozeField.equals(mReplaceFieldsFromAR[1])) { // the other cloze cards

					int newCardIdx;
					if (cloze2ndOfAliasCard != null) { // update existing card
						newCardIdx = Integer.parseInt(cloze2ndOfAliasCard);									
					} else {
						// No card with this content exists, so a new one is inserted and filled
						// below.
						newCardIdx = (int)mNode.insertNewCard(new String[]{""}); // insert this card
						mNewClozeCardsAdded = true;
					}

					familyCard.readCard(mDatabase, newCardIdx);

					// All fields come from the edited card; fields 0 and 1 are then overwritten
					// for this family member.
					familyCard.copyFieldsFrom(mCard);

					familyCard.fields[0] = mReplaceFieldsFromAR[0]; 
					familyCard.dayCreated = nextDayCreatedEnd;
					if ((itemIdx == nClozeIdx) && createFullyClozed) {
						familyCard.fields[1] = "c0";
						if (suspendFullyClozed) {
							familyCard.setSuspended(true);
						}
					} else if (itemIdx == clozeCardCount) { // the info card in the end
						familyCard.fields[1] = "ci";
						familyCard.answerMode = 15;
						familyCard.isInStudy = CardNode.constIsInStudy() + 1536;
						// 0.001 days is about 86 seconds, which places the info card before every
						// cloze card of this edit.
						familyCard.dayCreated = nextDayCreatedStart - 0.001;
						if (!listIsPoem) {
							familyCard.fields[6] = "";
						} else {
							String scrollingRangesDescription = Tools.convertSpansBackIntoHtml(mContext, new SpannableStringBuilder(Alerts.translate(mContext, R.string.learning_of_poems_tips)), 0).replace("§\n", "");
							familyCard.fields[6] = scrollingRangesDescription;
						}
					} else { // cloze but not full round 0
						familyCard.fields[1] = clozeField;
					}

					familyCard.familyId = mCard.familyId;
					familyCard.setCardFlag(0, clozeOverlapper);
					familyCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
				} else {
					// for the main card
					ContentValues entry = new ContentValues();
					entry.put("DayCreated", nextDayCreatedEnd);
					mCard.dayCreated = nextDayCreatedEnd;
					mDatabase.getWritableDatabase().update("FlashCards", entry, "_id = " + mCardIdx, null);
				}
			}
			// remaining alias cards are no longer needed
			if (mClozeContentIdxMap.size() > 0) {
				String aliasCardIdxList =  Tools.concatStrings(mClozeContentIdxMap.values().toArray(new String[0]), ",");
				String whereClause = "_id IN (" + aliasCardIdxList + ")";

				mDatabase.getWritableDatabase().delete("FlashCards", whereClause, null);
			}
			mClozeContentIdxMap = null;
			// The card may have been deleted along with the alias cards; the page is closed then.
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}
			break;

		case 208:
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// A Drive link on the clipboard is handled as if a target had been picked.
			if (clipboardManager.hasText() && clipboardManager.getText().toString().contains("drive.google.com")) {
				data = new Intent();
				data.putExtra("target", clipboardManager.getText().toString());
				resultCode = RESULT_OK;
			}
			//$FALL-THROUGH$
		case 7:
		case 8:
		case 201:
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if (requestCode == 201) {
				// For web search results, the cursor goes to the end of the search field. A
				// negative mWebSearchIdx falls back to field 0.
				int startIdx = Math.max(0, mWebSearchIdx);
				mSelIdx = startIdx;
				int mEndIdx = Math.max(0, mFieldEdits[startIdx].getText().length());
				mSelEnd = mEndIdx;
				mSelStart = mEndIdx;
			}
			
			// With no field selected, insertion goes to the start of field 0.
			if (mSelIdx < 0) {
				mSelIdx = 0;
				mSelStart = 0;
				mSelEnd = 0;
			}
			EditText eT = mFieldEdits[mSelIdx];
			int length = eT.getText().length();
			// The stored selection may exceed the current text; for example, 50 with 20 characters
			// gives 20.
			int selStart = Math.max(0, Math.min(mSelStart, length));
			eT.setSelection(selStart);

			if (resultCode == RESULT_OK) {
				if (data != null) {
					String[] appendFields = data.getStringArrayExtra("fields");
					if (appendFields != null) {
						mAppendToFieldsFromAR = appendFields;
						mDoInsertText = true;
					} else {
						mFileName = data.getStringExtra("target");
						if (!mFileName.isEmpty()) {
							if (requestCode == 201) {
								for (String link : mFileName.split("\n")) cacheWebLinkIfNeeded(link);
							}

							if ((requestCode == 201 || requestCode == 208) && (mFieldEdits[mSelIdx].getText().length() > 0)) {
								mFileName = "\n" + mFileName;  // add a new line if there already was text in field
							} else {
								if (mSelStart > 0) {
									if (mFieldEdits[mSelIdx].getText().charAt(mSelStart - 1) != ' ') {
										mFileName = " " + mFileName; // add a space before
									}
								}
							}
							mDoInsertText = true;
							mFieldEdits[mSelIdx].getText().replace(mSelStart, mSelEnd, mFileName);
							View currentFocus = getCurrentFocus();
							if (currentFocus != mFieldEdits[mSelIdx]) {
								mFieldEdits[mSelIdx].requestFocus();
							}
						}
					}

				}
				mNewText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
				mDoInsertText = true;
			}
			
			break;

		case 116:
			if (resultCode != RESULT_OK) {
				return;
			}
			String src = "";
			try {
				src = Tools.getRealPathFromURI(mActivity, data, mNode.getDataFolderFull());
			} catch (Exception e) {
				Tools.logProg("data" + ((data == null) ?  " == null" : " != null"));
				if (data != null) {
					Tools.logProg("getData" + ((data.getData() == null) ?  " == null" : " != null"));
				}
				Tools.handleException(mContext, mHandler, e);
				Alerts.oneButton(mContext, R.string.err_something_is_wrong_with_audio_data);
				return;
			}
			String dst = mNode.getDataFolderFull() + "/" + mFileName.trim();
			// The picked file is moved into the node's data folder under mFileName unless it is
			// already there.
			if (!src.equals(dst)) {
				File renameImg = new File(src);
				try {
					renameImg.renameTo(new File(dst));
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e);
					Alerts.longToast(this, "Error:" + e.getMessage());
				}
			}
			int firstValidAudioField = mNode.getFirstValidAudioField();
			if (firstValidAudioField < 8) { // have audio
				mFileName = mFileName.trim();
				String appendFields = Tools.convertBackIfNeeded(mFieldEdits[firstValidAudioField]);
				// A file name already listed in the audio field is not added twice.
				if (!appendFields.contains(mFileName)) {
					if (appendFields.length() > 0) {
						appendFields += "\n";
					}
					// The cursor is placed after the existing text and newline, where the file
					// name starts.
					mSelStart = appendFields.length();
					mNewText = appendFields + mFileName;
					mSelIdx = firstValidAudioField;
					mDoInsertText = true;
				}
				return;
			}
			// no audio field: insert the file name at the selection
			//$FALL-THROUGH$
		case 115:
			if (resultCode == RESULT_OK) {
				int filedIdx = requestCode == 115 ? mPhotoIdx : mAudioIdx;

				mFileName = mFileName.trim();
				if (requestCode == 115) {
					mFullName = mNode.getDataFolderFull() + "/" + mFileName;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The decode fills outWidth and outHeight. A zero size means the file could
					// not be read as an image, and the import stops.
					Bitmap bm = BitmapFactory.decodeFile(mFullName, options);
					int wid = options.outWidth;
					int hgh = options.outHeight;
					if ((wid == 0) || (hgh == 0)) {
						String message = "Something went wrong with importing the photo, the size is 0.\n\n"
								+ "Please contact the developer if this happens repeatedly.";
						Alerts.oneButton(mContext, message);
						return;
					}
					bm = BitmapFactory.decodeFile(mFullName);
					// The bitmap is turned 90 degrees when its orientation differs from the
					// screen's.
					if ((((wid > hgh) && Tools.sIsPortrait) || ((wid < hgh) && Tools.sIsLandscape))) {
						bm = Tools.rotateBitmap(bm, 90);
					}
					// copy(..., true) gives an ARGB_8888 bitmap that can be modified, for the crop
					// dialog.
					Bitmap immutableInputBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

					Alerts.cropImageDialog(this, this, "Crop Image", immutableInputBitmap, R.string.ok_button, 0, R.string.cancel_button);
				}
				// An index of 8 or more means no field is assigned to the media. Case 116 only
				// gets here when there is no audio field, so the name goes in at the selection.
				if ((filedIdx >= 8) || (requestCode == 116)) {
					mFieldEdits[mSelIdx].getText().replace(mSelStart, mSelEnd, mFileName);
					mNewText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
					mDoInsertText = true;
				}
			}
			break;

		case 207:
			// This request is handled by MemoActivity.
			super.onActivityResult(requestCode, resultCode, data);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			Tools.logProg("CardEditPage.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
			// a programmatic call counts as a positive answer
			if (dialog == null) {
				Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
			}

			switch (mComCode) {

			case 1: { // rename a media file and all references to it
				// Stage 1 takes the filename under the cursor. Stage 2 checks the new name. Stage
				// 3 renames the file and its references. Stage 10 restarts after an invalid name
				// when the user chooses to change it.
				int stage = mComStage;
				if (stage == 1) {
					if (mSelIdx >= 0) {
						getWordUnderCursor(mSelIdx, true, "", false, true);
						String fileName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						// The selection must be a single non-space token that ends in one of the
						// listed image, audio or video extensions.
						if (fileName.matches("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)")) {
							mComStage = 2;
							Alerts.editInputDialog(this, this, R.string.rename_file_button, R.string.rename_media_file_summary,
									fileName.replace("%20", " "), InputType.TYPE_CLASS_TEXT, true, 0, 0);
							break;
						}
						Alerts.shortToast(mContext, R.string.warn_select_a_filename_to_rename);
					}
				} else if (stage == 2) {
					mComStage = 3;
					if (Alerts.isPositive()) {
						// Names are stored with spaces written as %20, so the existence check uses
						// the encoded form.
						if (new File(mNode.getDataFolderFull(), Alerts.sTextResult.replace(" ", "%20")).exists()) {
							Alerts.twoButtons(this, this, R.string.warn_filename_exists, R.string.overwrite_button, R.string.cancel_button);
							break;
						}
						String oldName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						String extension = oldName.substring(oldName.lastIndexOf('.'));
						String newName = Alerts.sTextResult.replace(" ", "%20");
						// The old extension is added only when the new name lacks it, so both
						// "photo" and "photo.jpg" pass as "photo.jpg". A valid name re-enters at
						// stage 3 directly.
						if ((!newName.endsWith(extension) ? newName + extension : newName)
								.matches("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)")) {
							onDismiss(null);
							break;
						}
						mComStage = 10;
						Alerts.twoButtons(this, this, R.string.warn_not_a_valid_filename, R.string.change_button, R.string.cancel_button);
					}
				} else if (stage == 3) {
					if (Alerts.isPositive()) {
						String oldName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						String extension = oldName.substring(oldName.lastIndexOf('.'));
						String newName = Alerts.sTextResult;
						if (!newName.endsWith(extension)) {
							newName = newName + extension;
						}
						// The first character of the returned node list is dropped before the list
						// goes into the SQL IN clause.
						String selection = "ItemPath IN (" + mTopNode.getNodesWithThisDataFolder(mNode.getDataFolder()).substring(1) + ")";
						// References in stored cards are rewritten before the file itself is
						// renamed.
						int changedCards = mTopNode.changeFilenamesInCards(oldName, newName, selection, null);
						new File(mNode.getDataFolderFull(), oldName).renameTo(new File(mNode.getDataFolderFull(), newName));
						Pattern pattern = Pattern.compile("(?mi)(\\s|^|\\A|:)(\\Q" + oldName + "\\E)(?=\\s|$|\\Z)");
						for (int i = 0; i < 8; i++) {
							// The matcher is rebuilt after every replacement because the
							// replacement changes the text length. The loop ends only when the old
							// name no longer occurs after whitespace, a line start or a colon.
							for (Matcher matcher = pattern.matcher(mFieldEdits[i].getText().toString()); matcher.find(); matcher = pattern
									.matcher(mFieldEdits[i].getText().toString())) {
								mFieldEdits[i].getEditableText().replace(matcher.start(2), matcher.end(2), newName);
							}
						}
						Alerts.longToast(mContext, changedCards + " cards changed.");
					}
				} else if (stage == 10 && Alerts.isPositive()) {
					mComStage = 1;
					onDismiss(null);
				}
				break;
			}

			case 36: {
				// An empty result means nothing was picked, and the field stays untouched.
				if (!Alerts.sTextResult.equals("")) {
					if (Alerts.sTextResult.contains("%20"))
						Alerts.oneButton(mContext, R.string.warn_a_file_with_html_space_might_cause_problems);

					String dataFolder = Alerts.sTextResult2;
					if (!dataFolder.startsWith("/"))
						dataFolder = "/" + dataFolder;
					// Several picked files arrive separated by '|'. Each becomes its own line in
					// the field.
					String[] files = Alerts.sTextResult.replace(" ", "%20").split("\\|");

					if (!dataFolder.equals(mNode.getDataFolderFull())) { // not the current stack
						String folder = dataFolder.replace(" ", "%20");
						for (int i = 0; i < files.length; i++)
							files[i] = "file://" + folder + "/" + files[i];
					}

					mFileName = Tools.concatStrings(files, "\n");

					EditText editText = mFieldEdits[mSelIdx];
					// A newline is put before the names so they never join existing text on the
					// same line.
					if (editText.getText().length() > 0)
						mFileName = "\n" + mFileName;

					mSelStart = editText.getSelectionStart();
					mSelEnd = editText.getSelectionEnd();
					if (mSelStart == mSelEnd) // no selection: append at the end
						mSelStart = mSelEnd = editText.getText().length();

					editText.getText().replace(mSelStart, mSelEnd, mFileName);
					mNewText = Tools.convertBackIfNeeded(editText);
					mDoInsertText = true;
					// Widens the visible field count when the media went into a field beyond the
					// ones shown.
					if (mSelIdx + 1 > nFieldsToShow)
						mNode.setFieldsToShow(mSelIdx + 1);
					readoutViewsToCard();
				}
				break;
			}

			case 49: {
				if (Alerts.isPositive()) {
					// The selected index counts only the links beyond the fixed link buttons, so
					// NUM_LINK_BUTTONS is added back.
					gotoLinkedCard(Alerts.sIntResult + NUM_LINK_BUTTONS);
				}
				break;
			}

			case 54: {
				if (Alerts.isPositive()) {
					mFieldLabels[mSelIdx].setText(Tools.addIconsCurly(mContext, Alerts.sTextResult, 0));
					// The full name list is stored again before the single entry changes. This
					// order is kept on purpose.
					mNode.setFieldNames(mNode.getFieldNames());
					mNode.setFieldName(mSelIdx, Alerts.sTextResult);
				}
				break;
			}

			case 57: { // insert text templates
				if (Alerts.isPositive() || Alerts.sIntResult >= 0) {
					int stage = mComStage;
					// Stage 2 is the answer to the "LaTeX environment" hint. Stage 0 or 1 with the
					// last list item opens the template editor. Any other choice inserts a
					// template.
					if (stage != 0 && stage != 1) {
						if (stage == 2 && Alerts.isPositive()) {
							mSelectionStart = 0;
							mSelectionEnd = mEditText.getText().toString().length();
							mEditText.setSelection(mSelectionStart, mSelectionEnd);

							// Switches to code 360. After a pick, that branch cuts the label at
							// the no-break space and re-enters this case with the environment
							// text.
							mComCode = 360;
							mComStage = 1;
							String[] environments = getResources().getStringArray(R.array.latex_environment_entries);
							SpannableStringBuilder[] entries = new SpannableStringBuilder[environments.length];
							for (int i = 0; i < environments.length; i++) {
								entries[i] = new SpannableStringBuilder(environments[i]);
								// Each environment entry must contain a no-break space. The text
								// after it is shown smaller and in italics. If the no-break space
								// is missing, indexOf returns -1 and setSpan fails.
								entries[i].setSpan(new RelativeSizeSpan(0.8f), environments[i].indexOf('\u00a0'), environments[i].length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								entries[i].setSpan(new StyleSpan(Typeface.ITALIC), environments[i].indexOf('\u00a0'), environments[i].length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							Alerts.selectionDialog(mContext, mOnDismissListener, "Add LaTeX Environment", entries, false, 0, 0, 0, R.string.skip_button);
						}
					} else if (stage <= 0 && Alerts.sIntResult >= Alerts.sItems.length - 1) { // last item: edit the templates
						// Templates for all fields are stored in one string separated by "cxg",
						// indexed by field. "</]" stands for a line break inside a template.
						String[] items = Settings.sInsertTexts.split("cxg", -1);
						String[] examples = {
								"<i>\u00b0\u00b0</i></]<b>\u00b0\u00b0</b></]<big>\u00b0\u00b0</big></]<small>\u00b0\u00b0</small></]<sup>\u00b0\u00b0</sup></]<span style=\"color:red\">\u00b0\u00b0</span></]<span style=\"color:green\">\u00b0\u00b0</span></]<span style=\"color:blue\">\u00b0\u00b0</span></]<span style=\"background-color:lightgrey\">\u00b0\u00b0</span></]"
										.replace("</]", "\n"),
								"<table>//\u00a0\u00a0<tr>//\u00a0\u00a0\u00a0\u00a0<td>\u00b0\u00b0</td>//\u00a0\u00a0\u00a0\u00a0<td></td>//\u00a0\u00a0</tr>//</table></]\u00a0\u00a0<tr>//\u00b0\u00b0//\u00a0\u00a0</tr>//</]\u00a0\u00a0\u00a0\u00a0<th>\u00b0\u00b0</th>//</]\u00a0\u00a0\u00a0\u00a0<td>\u00b0\u00b0</td>//</]## | // |  | // |  | </] |  |  | </]"
										.replace("</]", "\n"),
								"\\( \u00b0\u00b0 \\)</]\\[ \u00b0\u00b0 \\]</]{\u00b0\u00b0}</]\\frac{\u00b0\u00b0}{}</]\\sqrt{\u00b0\u00b0}</]\\tilde{\u00b0\u00b0}</]\\vec{\u00b0\u00b0}</]\\dot{\u00b0\u00b0}</]\\overline{\u00b0\u00b0}</]\\int_0^\\infty</]\\sum_{i=0}^n</]\\lim_{n \\rightarrow \\infty</]\\infty</]\\alpha</]\\beta</]\\gamma"
										.replace("</]", "\n") };
						Alerts.editAndSelectPage(mActivity, 3, false, R.string.title_edit_insert_texts, "", items[mSelIdx].replace("</]", "\n"),
								InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, examples, R.string.examples_button,
								R.string.examples_button, false, false, false);
					} else {
						// "//" in a template becomes a line break, and an escaped "\/\/" becomes a
						// literal "//". Example: "a//b" gives "a", a newline, then "b".
						String newLine = Alerts.sTextResult.replace("//", "\n").replace("\\/\\/", "//");
						// "°°" marks where the current selection goes. For example "<b>°°</b>"
						// with "cat" selected gives "<b>cat</b>", and the cursor is placed where
						// "cat" starts.
						int markPos = newLine.indexOf("\u00b0\u00b0");
						SpannableStringBuilder builder = new SpannableStringBuilder(newLine);
						if (markPos >= 0) {
							builder.replace(markPos, markPos + 2, mEditText.getText().subSequence(mSelectionStart, mSelectionEnd));
						}
						// The selection may run backwards, so min and max give the range to
						// replace.
						mEditText.getText().replace(Math.min(mSelectionStart, mSelectionEnd), Math.max(mSelectionStart, mSelectionEnd), builder);
						if (markPos >= 0)
							mEditText.setSelection(mSelectionStart + markPos);

						if (mIsLatexInsertText) {
							String fullText = mEditText.getText().toString();
							int startIndex = mEditText.getSelectionStart();
							// Checks only that an opening delimiter lies before the cursor and a
							// closing one lies after it, for each of \( \), \[ \], $$ and \begin{
							// \end{. Nesting is not checked.
							if ((fullText.lastIndexOf("\\(", startIndex) < 0 || fullText.indexOf("\\)", startIndex) < 0)
									&& (fullText.lastIndexOf("\\[", startIndex) < 0 || fullText.indexOf("\\]", startIndex) < 0)
									&& (fullText.lastIndexOf("$$", startIndex) < 0 || fullText.indexOf("$$", startIndex) < 0)
									&& (fullText.lastIndexOf("\\begin{", startIndex) < 0 || fullText.indexOf("\\end{", startIndex) < 0)) {
								mComStage = 2;
								Alerts.twoButtons(mContext, mOnDismissListener, R.string.hint_dont_forget_latex_environment, R.string.add_now_button,
										R.string.not_now_button);
							}
						}
					}
				}
				// Reset on every exit, so the LaTeX check runs only for the insertion that
				// requested it.
				mIsLatexInsertText = false;
				break;
			}

			case 58:
				finish();
				break;

			case 59:
			case 303: {
				if (Alerts.isPositive()) {
					// With a family range of zero or less, a family card may not be created in the
					// same stack.
					if (Settings.sFamilyRange <= 0 && !Alerts.sTextResult.equals(mNode.getName())) {
						Alerts.oneButton(mContext, R.string.warn_family_range_set_to_same_stack);
						break;
					}
					int restoreIdx = mDatabase.getRestoreIdx();
					// Caps nested edit pages at 10 restore slots. Code 303 opens no new page, so
					// it is exempt.
					if (restoreIdx >= 10 && mComCode != 303) {
						Alerts.oneButton(mContext, R.string.err_max_edit_recursion_depth_reached, R.string.ok_button);
						break;
					}
					readoutViewsToCard();
					CardNode parent = mNode.getParent();
					if (parent != null) {
						int newCardIdx = (int) parent.getNode(Alerts.sTextResult).insertNewCard(new String[] { "" });
						// The family id is created on first use, so this card and the new card
						// share it.
						if (mCard.familyId == 0L)
							mCard.familyId = Card.genRandomId(mNode.getFullNameElements());

						Card card = new Card("family");
						card.readCard(mDatabase, newCardIdx);
						card.copyFieldsFrom(mCard);
						card.familyId = mCard.familyId;
						card.rewriteCard(mDatabase.getWritableDatabase(), 0);

						if (mComCode == 59) {
							Tools.logLineNumber("CardEditPage");
							Intent intent = new Intent(this, _CardEditPage.class);
							intent.putExtra("cardIdx", newCardIdx);
							intent.putExtra("title", getString(R.string.page_title_twin_edit));
							// The new page gets its own restore slot, and the counter advances for
							// the next nesting level.
							intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
							intent.putExtra("cardMode", 8);
							startActivity(intent);
						}
					}
				}
				break;
			}

			case 87: { // swap the contents of two fields
				if (Alerts.sButtonResult != DialogInterface.BUTTON_POSITIVE)
					break;
				// The choice list leaves out the current field, so picks at or after it shift up
				// by one. Example: with field 2 selected, item 2 means field 3.
				if (Alerts.sIntResult >= mSelIdx)
					Alerts.sIntResult++;
				// Listeners are muted so the swap is not seen as two separate user edits.
				mAllowOnTextListener = false;
				Editable text = mFieldEdits[mSelIdx].getText();
				mFieldEdits[mSelIdx].setText(mFieldEdits[Alerts.sIntResult].getText());
				mFieldEdits[Alerts.sIntResult].setText(text);
				mAllowOnTextListener = true;
				loadPreviews();
				break;
			}

			case 100: {
				if (Alerts.isPositive()) {
					nFieldsToShow = Integer.parseInt(Alerts.sTextResult);
					mNode.setFieldsToShow(nFieldsToShow);
					setEditVisibility();
					mTopNode.saveToNodeDatabase("PEditCard");
					String[] stickyFields = mNode.getStickyFields();
					// Assumes the node holds a sticky entry for each shown field, up to
					// nFieldsToShow.
					for (int i = 0; i < nFieldsToShow; i++)
						setStickyIcon(i, stickyFields[i].length() > 0);
				}
				break;
			}

			case 105: {
				int buttonResult = Alerts.sButtonResult;
				// Neutral swaps the card with the copy buffer. Positive replaces the card's fields
				// with the buffer.
				if (buttonResult == DialogInterface.BUTTON_NEUTRAL) {
					Tools.haptic(mTitleView, 0);
					mCard.swapFieldsWith(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_swapped);
					setViewsFromCard();
				} else if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
					Tools.haptic(mTitleView, 0);
					mCard.copyFieldsFrom(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_pasted);
					setViewsFromCard();
					readoutViewsToCard();
				}
				break;
			}

			case 134:
				Alerts.sShowMore = false;
				if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
					setEnableContextHelp(false, false);
				break;

			case 141: { // save changes and leave the card
				Intent intent = getIntent();
				// These extras start neutral and are changed only by a successful commit.
				intent.putExtra("cardIdx", mCard.cardIdx);
				intent.putExtra("updateCardRestore", false);
				intent.putExtra("updatePreviousCard", (String) null);
				Tools.logProg("COM_SAVE_CHANGES, stage: " + mComStage);
				// Without a node, nothing can be saved. The user is offered an error mail instead,
				// handled by code 246.
				if (mNode == null) {
					mComCode = 246;
					Alerts.twoButtons(mContext, mOnDismissListener, R.string.dlg_please_help_me_by_emailing_me_the_circumstances,
							R.string.email_me_button, R.string.finish_button);
					return;
				}
				readoutViewsToCard();
				boolean createNextCard = true;
				// Stages 0, 2 and 7 never create a next card. Stage 7 discards the changes. These
				// three share the checks of stage 5, which keeps createNextCard true.
				switch (mComStage) {
				case 0:
				case 2:
				case 7:
					createNextCard = false;
				// Falls through on purpose. Stages 0, 2 and 7 only clear createNextCard before
				// running the shared checks.
				case 5:
					if (Alerts.isUndefined() || Alerts.isItemUnset())
						return;
					// The checks run once. After the friend warning, mStage1stTime is false and
					// the next dismissal goes straight to saving.
					if (mStage1stTime) {
						if (mComStage == 7) {
							// Discarding restores the snapshot into the card before the checks
							// look at it.
							mCard.copyFieldsFrom(mDatabase.cardsForRestore[mRestoreIdx]);
							setViewsFromCard();
						}
						mCardHasBeenRemoved = false;
						// A cloze card with text but an empty second field gets one question,
						// whose answer stage 6 stores. Later passes skip the question because the
						// flag is no longer null.
						if (mNode.isClozeNode() && mFieldEdits[0].getText().length() > 0 && mFieldEdits[1].getText().length() == 0
								&& mDeleteClozeCardWithOutClozeIdx == null) {
							mComStage = 6;
							Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_this_card_has_no_cloze_add_one, R.string.delete_button,
									R.string.keep_button, R.string.cancel_button);
							return;
						}
						// && binds tighter than ||. The page leaves without saving when an
						// existing card has no changes at all, or when a new or wizard card is
						// still empty.
						if (mCardChangeFlags.isEmpty() && !mHasClozeAssistantChanges && !mIsNewCard
								|| mCard.isEmpty() && (mIsWizardGenerated || mIsNewCard)) {
							if (mCard.isEmpty()) {
								mCard.removeCardFromDatabase();
								mCardHasBeenRemoved = true;
								mNode.invalidateNumbers(256, -1);
								intent.putExtra("cardIdx", -1);
								// Only twins (level 0) of a removed empty card are removed with
								// it.
								for (int i = 0; i < mNumPeers; i++) {
									if (mPeerLevels[i] == 0) {
										mPeerCards[i].removeCardFromDatabase();
										mTopNode.getNode(mPeerCards[i].itemPathElems).invalidateNumbers(256, -1);
									}
								}
								Alerts.shortToast(mContext, mIsNewCard ? R.string.info_not_create_card : R.string.info_delete_card);
							} else {
								Alerts.shortToast(mContext, mComStage == 7 ? R.string.info_changes_discarded : R.string.info_nothing_to_save);
							}
							finishOrSwitchCard(-1);
							return;
						}
						if (mIsNewCard) {
							if (mCard.isEmpty())
								mComStage = 2;
							int[] peers = new int[0];
							try {
								// A failed peer search is logged and treated as having no peers,
								// so saving continues.
								peers = mCard.searchPeers(mCard.fields, false, false);
							} catch (Throwable e) {
								if (mCard != null && mCard.fields != null)
									Tools.logProg(Tools.concatStrings(mCard.fields, "___"));
								Tools.handleException(mContext, mHandler, e);
							}
							mNode.invalidateNumbers(256, -1);
							int numFriends = 0;
							for (int peer : peers) {
								// A peer whose low two bits equal 2 counts as a friend card.
								if ((peer & 3) == 2)
									numFriends++;
							}
							// No warning when discarding changes or in total-fitness mode.
							if (numFriends > 0 && mComStage != 7 && !mIsTotalFitness) {
								mStage1stTime = false;
								Alerts.threeButtons(mContext, mOnDismissListener,
										numFriends == 1 ? R.string.warn_this_new_card_has_friend_card : R.string.warn_this_new_card_has_friend_cards,
										R.string.continue_button, R.string.show_friends_button, 0, new String[] { String.valueOf(numFriends) });
								return;
							}
						} else {
							mStage1stTime = true;
						}
						// Forces a positive result so the code after the switch carries on to
						// saving.
						Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
					}
					break;

				case 1:
					createNextCard = false;
					break;

				case 3: { // commit the selected changes
					SQLiteDatabase db = mDatabase.getWritableDatabase();
					// Discarding everything is passed on as list result -3.
					if (mDiscardAll)
						Alerts.sIntResult = -3;
					// For a new card, neutral means save and then create the next card.
					if (mIsNewCard && Alerts.sButtonResult == DialogInterface.BUTTON_NEUTRAL) {
						Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
						intent.putExtra("createNextCard", true);
						Alerts.shortToast(mContext, R.string.info_saving_changes_and_create_new);
					}
					int buttonResult = Alerts.sButtonResult;

					if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
						mAllowOnTextListener = false;
						boolean stickyChanged = false;
						// A sticky text is cleared for each shown field left empty.
						for (int i = 0; i < nFieldsToShow; i++) {
							String stickyField = mNode.getStickyFields()[i];
							if (mCard.fields[i].length() == 0) {
								mNode.setStickyField(i, "");
								stickyChanged = true;
							}
						}
						mIdxOfCards = new ArrayList<>();
						// Collects the rows for whole cards. Position c in this list is the row of
						// card c, where 0 is this card.
						for (int i = 0; i < mIdxs.size(); i++) {
							if (mIdxs.get(i) < 0)
								mIdxOfCards.add(i);
						}
						if (stickyChanged)
							mTopNode.saveToNodeDatabase("sticky");

						db.beginTransaction();
						boolean anyFieldChanged = false;
						boolean mainFieldChanged = false;
						int numPeers = -2;
						try {
							try {
								int size = mSeqs.size();
								// The card starts again from a copy of the snapshot, and only
								// checked rows are applied on top. Cloning keeps the snapshot
								// unchanged.
								mCard.fields = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
								// mTargetChanged holds 8 entries per card, so length / 8 - 1 is
								// the number of peers it covers. A length of 24 gives 2. A length
								// of 0 gives -1, and then no card is written.
								numPeers = Math.min(mNumPeers, mTargetChanged.length / 8 - 1);
								if (mHasClozeAssistantChanges)
									numPeers = Math.max(0, numPeers);
								if (mHasClozeAssistantChanges && (mIsNewCard || mNewClozeCardsAdded))
									numPeers = mNumPeers;
								int numCards = numPeers + 1;
								// At least one slot exists whenever there are rows, so the flags
								// for this card can be set even if numCards is 0.
								boolean[] changed = new boolean[Math.max(size > 0 ? 1 : 0, numCards)];
								for (int i = 0; i < numCards; i++)
									changed[i] = false;

								// apply the checked rows of the confirmation dialog
								for (int row = 0; row < size; row++) {
									int idx = mIdxs.get(row);
									if (idx == 1000) { // activate card
										if (Settings.isExpertMode) {
											mDatabase.setActivateNewCard(Alerts.sCheckedResults[row]);
											if (Alerts.sCheckedResults[row] != (mCard.isInStudy != 0)) {
												if (Alerts.sCheckedResults[row]) {
													mCard.isInStudy = CardNode.constIsInStudy();
													Settings.setCommittedToday(Settings.sCommittedToday + 1);
													Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
												} else {
													mCard.isInStudy = 0;
												}
												changed[0] = true;
											}
										}
									} else if (idx == 1001) { // commit family
										if (Settings.isExpertMode) {
											// Only cards never committed (dayCommitted -1) and not
											// yet in study are put into study.
											for (int c = 0; c < numCards; c++) {
												Card card = c == 0 ? mCard : mPeerCards[c - 1];
												if (card.dayCommitted == -1 && card.isInStudy == 0) {
													card.isInStudy = CardNode.constIsInStudy();
													Settings.setCommittedToday(Settings.sCommittedToday + 1);
													Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
													changed[c] = true;
												}
											}
										}
									} else if (idx == 1002) { // answer mode
										if (Settings.isExpertMode) {
											mCard.answerMode = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).answerMode;
											changed[0] |= Alerts.sCheckedResults[row];
										}
									} else if (idx == 1004) { // tags
										if (Settings.isExpertMode) {
											mCard.tags = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
											changed[0] |= Alerts.sCheckedResults[row];
											for (int c = 1; c < numCards; c++) {
												Card card = mPeerCards[c - 1];
												// Peers without a row of their own are skipped.
												if (c >= mIdxOfCards.size())
													continue;
												int peerRow = mIdxOfCards.get(c);
												boolean peerChecked = Alerts.sCheckedResults[row] && Alerts.sCheckedResults[peerRow];
												card.tags = (peerChecked ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
												changed[c] |= peerChecked;
											}
										}
									} else if (idx == 1003) { // learning level
										mCard.learningLevel = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).learningLevel;
										changed[0] |= Alerts.sCheckedResults[row];
										for (int c = 1; c < numCards; c++) {
											Card card = mPeerCards[c - 1];
											// Peers without a row of their own are skipped.
											if (c >= mIdxOfCards.size())
												continue;
											int peerRow = mIdxOfCards.get(c);
											boolean peerChecked = Alerts.sCheckedResults[row] && Alerts.sCheckedResults[peerRow];
											card.learningLevel = (peerChecked ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).learningLevel;
											changed[c] |= peerChecked;
										}
									} else if (idx < 0) { // a whole card: -1 is this card, -2.. its peers
										int peerNumber = -idx - 1;
										if (peerNumber == 0) {
											// Of the 8 fields, only 0, 1, 2 and 4 count as main
											// fields for the error report.
											for (int f = 0; f < 8; f++) {
												mCard.fields[f] = Alerts.sCheckedResults[row] ? mTargetChanged[f] : mTargetUnchanged[f];
												if (f < 3 || f == 4)
													mainFieldChanged |= !mTargetChanged[f].equals(mTargetUnchanged[f]);
												anyFieldChanged |= !mTargetChanged[f].equals(mTargetUnchanged[f]);
												mFieldEdits[f].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[f], mSelectionStart));
											}
										} else {
											for (int f = 0; f < 8; f++) {
												mPeerCards[peerNumber - 1].fields[f] = Alerts.sCheckedResults[row] ? mTargetChanged[peerNumber * 8 + f]
														: mTargetUnchanged[peerNumber * 8 + f];
											}
										}
									} else if (idx < 8) { // a single field of this card
										mCard.fields[idx] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
										mFieldEdits[idx].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[idx], mSelectionStart));
										if (idx < 3 || idx == 4)
											mainFieldChanged |= !mTargetChanged[idx].equals(mTargetUnchanged[idx]);
										anyFieldChanged |= !mTargetChanged[idx].equals(mTargetUnchanged[idx]);
									} else { // a single field of a peer card
										// Example: idx 19 is field 3 of mPeerCards[1], the second
										// peer.
										mPeerCards[idx / 8 - 1].fields[idx % 8] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
									}
								}

								// write the changed cards
								for (int c = 0; c < numCards; c++) {
									intent.putExtra("updateCardRestore", true);
									if (mTargetUnchanged != null && mTargetUnchanged.length >= 8) {
										for (int f = 0; f < 8; f++) {
											// The non-short-circuit | keeps a change already
											// flagged by the settings rows while the fields are
											// compared with the snapshot.
											changed[c] = !(c == 0 ? mCard.fields[f].equals(mTargetUnchanged[f])
													: mPeerCards[c - 1].fields[f].equals(mTargetUnchanged[c * 8 + f])) | changed[c];
										}
									}
									// Marked changes or cloze-assistant changes force this card to
									// be written even when its fields match the snapshot.
									if (c == 0 && (mCommitThisCard || mHasClozeAssistantChanges))
										changed[c] = true;
									if (!changed[c]) {
										// An unchanged peer created for a new card is removed
										// while it is still empty.
										if (mIsNewCard && c > 0 && mPeerCards[c - 1].isEmpty())
											mPeerCards[c - 1].removeCardFromDatabase();
										continue;
									}
									Card card;
									if (c == 0) {
										card = mCard;
										// The user chose to delete the cloze card without a cloze,
										// so its fields are emptied and the card is removed
										// further down.
										if (mDeleteClozeCardWithOutClozeIdx != null && mDeleteClozeCardWithOutClozeIdx) {
											card.fields = new String[8];
											for (int f = 0; f < 8; f++)
												card.fields[f] = "";
										}
										// An emptied main card reports cardIdx -1 and a cancelled
										// result to the caller.
										if (card.isEmpty()) {
											intent.putExtra("cardIdx", -1);
											setResult(RESULT_CANCELED, intent);
										} else {
											setResult(RESULT_OK, intent);
										}
									} else {
										card = mPeerCards[c - 1];
									}
									// The page that opened this one receives the card's updated
									// fields, joined with tabs.
									if (mPreviousCardIdx == card.cardIdx)
										intent.putExtra("updatePreviousCard", Tools.concatStrings(card.fields, "\t"));
									if (!card.isEmpty()) {
										if (mTargetUnchanged != null && mTargetUnchanged.length >= 8) {
											String[] original = new String[8];
											for (int f = 0; f < 8; f++)
												original[f] = mTargetUnchanged[c * 8 + f];
											// The modification flag is computed against the fields
											// as they were before editing.
											card.updateInfo = Card.setModFlag(card.updateInfo, original);
										}
										card.rewriteCard(db, 0);
										if (c == 0) {
											gaUiEvent("edCard");
											Settings.changeLastEditTime(mNode, "NNN cardSSS edited");
										} else {
											gaUiEvent("edFamily");
										}
										continue;
									}
									Settings.changeLastEditTime(mNode, "NNN CardSSS deleted");
									card.removeCardFromDatabase();
									mCardHasBeenRemoved |= c == 0;
									try {
										mTopNode.getNode(card.itemPathElems).invalidateNumbers(256, -1);
									} catch (Exception e) {
										Tools.logProg("card.itemPath: " + card.itemPath);
										Tools.logProg("mCard.itemPath: " + card.itemPath);
										Tools.handleException(mContext, mHandler, e);
									}
								}
								// Marked successful only after every card is written. Any
								// exception rolls the whole batch back in the finally block.
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Tools.logProg("mIsNewCard: " + mIsNewCard);
								if (mCardChangeFlags != null)
									Tools.logProg("mNumPeers: " + mCardChangeFlags.toString());
								Tools.logProg("mNumPeers: " + mNumPeers);
								Tools.logProg("numPeers: " + numPeers);
								if (mSeqs != null) {
									Tools.logProg("mSeqs.size: " + mSeqs.size());
									Tools.logProg("mSeqs: " + Tools.concatStringsCheckNull(mSeqs, " >>> "));
								}
								Tools.logProg("fields: " + Tools.concatStringsCheckNulls(mCard.fields, ">>>"));
								if (mTargetUnchanged != null)
									Tools.logProg("mTargetUnchanged.len: " + mTargetUnchanged.length);
								else
									Tools.logProg("mTargetUnchanged == null ");
								if (mTargetChanged != null)
									Tools.logProg("mTargetChanged.len: " + mTargetChanged.length);
								else
									Tools.logProg("mTargetChanged == null ");
								Tools.handleException(mContext, mHandler, e);
							}
						} finally {
							db.endTransaction();
							mAllowOnTextListener = true;
						}

						boolean isConjugationCard = mCard.fields[0].startsWith("Conjugation Card") && mNode.isMappingWithConjugationTable();
						boolean isVerbixCard = mCard.updateInfo.startsWith("VXA");

						// offer to report corrections of generated cards
						if (mainFieldChanged && (mCard.updateInfo.startsWith("LW") || mCard.updateInfo.startsWith("DC"))) {
							mComStage = 4;
							mChangeReport = mCard.updateInfo.substring(0, mCard.updateInfo.indexOf(",", 7));
							mChangeReport = mChangeReport + "\n\nChange:\n" + mTargetUnchanged[0] + "\n" + mTargetUnchanged[1] + "\n" + mTargetUnchanged[2]
									+ "\n\nInto:\n" + mTargetChanged[0] + "\n" + mTargetChanged[1] + "\n" + mTargetChanged[2];
							String[] parts = mCard.updateInfo.split("<EnG>", -1);
							mChangeReport = mChangeReport + "\n\nLanguage #1: " + mNode.getLanguage1() + "\nLanguage #2: " + mNode.getLanguage2();
							if (!mNode.getLanguage3().isEmpty())
								mChangeReport = mChangeReport + "\nLanguage #3: " + mNode.getLanguage3();
							if (parts.length > 1)
								mChangeReport = mChangeReport + "\n\nEnglish original:\n" + parts[1];
							if (!mTargetUnchanged[4].equals(mTargetChanged[4]))
								mChangeReport = mChangeReport + "\n\nWordType: " + mTargetUnchanged[4] + " -> " + mTargetChanged[4];
							boolean isDecaleon = mCard.updateInfo.startsWith("DC");
							String[] referenceLanguages = { "German (De)", "English (En)" };
							boolean referenceChanged = false;
							// Set when a field in a reference language was changed. It is cleared
							// again when both language 1 and language 2 are reference languages.
							for (int k = 0; k < 3; k++) {
								referenceChanged |= Tools.findInStrings(referenceLanguages,
										k == 0 ? mNode.getLanguage1() : k == 1 ? mNode.getLanguage2() : mNode.getLanguage3()) >= 0
										&& !mTargetChanged[k].equals(mTargetUnchanged[k]);
							}
							referenceChanged &= !(Tools.findInStrings(referenceLanguages, mNode.getLanguage1()) >= 0
									&& Tools.findInStrings(referenceLanguages, mNode.getLanguage2()) >= 0);
							mChangeReport = mChangeReport.replace("\n\n\n", "\n\n");
							mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
							Alerts.threeButtons(mContext, mOnDismissListener,
									isDecaleon ? R.string.question_report_decaleon_bug
											: referenceChanged ? R.string.question_report_lw_bug_ref_changed : R.string.question_report_lw_bug,
									R.string.send_mail_button, R.string.dont_send_button,
									referenceChanged && !isDecaleon ? R.string.correct_other_button : 0);
							return;
						}
						// offer to report corrections of library cards to their author
						if (anyFieldChanged && !mNode.getAuthorEmail().isEmpty() && !mCard.updateInfo.startsWith("LW")
								&& !mCard.updateInfo.startsWith("DC") && !mNode.getAuthor().equals(Settings.sAuthor)) {
							mComStage = 8;
							String before = Tools.concatStrings(mTargetUnchanged, nFieldsToShow, -1, "\n");
							String after = Tools.concatStrings(mTargetChanged, nFieldsToShow, -1, "\n");
							DiffMatchPatch patch = new DiffMatchPatch();
							LinkedList<DiffMatchPatch.Diff> diffs = patch.diffMain(before, after);
							patch.diffCleanupSemantic(diffs);
							mChangeReport = patch.diffPrettyHtml(diffs).replace("\n\n\n\n", "\n\n").replace("\n\n\n", "\n\n");
							mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
							Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_report_library_bug, R.string.send_mail_button,
									R.string.dont_send_button);
							return;
						}
						// Ordinary cards finish here. Conjugation and generated verb cards are
						// checked below first.
						if (!isConjugationCard && !isVerbixCard) {
							finishOrSwitchCard(0);
							return;
						}
						if (isConjugationCard) {
							Verb verb = new Verb(Tools.getLangShortLower(mNode.getLanguage2()), mCard.fields[1],
									Tools.getLangShortLower(mNode.getLanguage3()), mCard.fields[2]);
							String table = mCard.fields[3];
							// If the table cannot be parsed, the user may correct it or accept it.
							// Only the negative button, accept, leaves the page.
							String error = verb.deSerialize(table, false, true);
							if (!error.isEmpty()) {
								Alerts.twoButtons(mContext, di -> {
									if (Alerts.isNegative())
										finishOrSwitchCard(0);
								}, Alerts.translate(mContext, R.string.warn_syntax_of_verb_conjugation_not_correct) + "\n\n" + error,
										R.string.correct_it_button, R.string.accept_button);
								return;
							}
							String serialized = verb.serialize(false, false, true);
							String cleaned = Constants.REMOVE_EXTRA_LINES.matcher(table).replaceAll("\n").replace("\n\n", "\n");
							// Parsing and rewriting must reproduce the table with blank lines and
							// spaces around pipes removed. Otherwise the page stays open with a
							// warning.
							if (!serialized.equals(Constants.REMOVE_EXTRA_SPACES_AROUND_PIPES.matcher(cleaned).replaceAll("|"))) {
								Alerts.oneButton(mContext, R.string.warn_syntax_of_verb_conjugation_not_correct);
								return;
							}
						}
						if (isVerbixCard) {
							// The conjugation table in field 3 is compared for conjugation cards
							// and for nodes named "Tense Cards". Field 0 is compared otherwise.
							int fieldIdx = !isConjugationCard && !mNode.getName().contains("Tense Cards") ? 0 : 3;
							if (!mTargetChanged[fieldIdx].equals(mTargetUnchanged[fieldIdx])) {
								mChangeReport = "Verb: " + mTargetUnchanged[1] + "\nLanguage: " + mNode.getLanguage2() + "\n\n";
								if (fieldIdx == 3) {
									DiffMatchPatch patch = new DiffMatchPatch();
									LinkedList<DiffMatchPatch.Diff> diffs = patch.diffMain(mTargetUnchanged[fieldIdx], mTargetChanged[fieldIdx]);
									patch.diffCleanupSemantic(diffs);
									mChangeReport = mChangeReport + DiffFormat.prettyHtmlColored(diffs);
								} else {
									mChangeReport = mChangeReport + "\n\nChange:\n" + mTargetUnchanged[0] + "\n" + mTargetUnchanged[1] + "\n"
											+ mTargetUnchanged[2] + "\n\nInto:\n" + mTargetChanged[0] + "\n" + mTargetChanged[1] + "\n" + mTargetChanged[2];
								}
								mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
								mComStage = 10;
								Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_report_verbix_bug, R.string.send_mail_button,
										R.string.dont_send_button);
								return;
							}
						}
						finishOrSwitchCard(0);
						return;
					}

					if (buttonResult == DialogInterface.BUTTON_NEGATIVE) { // discard all changes
						// Discarding restores the snapshot fields and settings and writes them
						// back inside one transaction.
						mCard.copyFieldsFrom(mDatabase.cardsForRestore[mRestoreIdx]);
						mAllowOnTextListener = false;
						for (int i = 0; i < nFieldsToShow; i++)
							mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[i], mSelectionStart));
						mCard.answerMode = mDatabase.cardsForRestore[mRestoreIdx].answerMode;
						mCard.learningLevel = mDatabase.cardsForRestore[mRestoreIdx].learningLevel;
						db.beginTransaction();
						try {
							try {
								for (int c = 0; c < mNumPeers + 1; c++) {
									// Peers above level 1 are never touched when discarding.
									if (c > 0 && mPeerLevels[c - 1] > 1)
										continue;
									Card card;
									if (c == 0) {
										card = mCard;
										if (card.isEmpty() || mIsNewCard)
											intent.putExtra("cardIdx", -1);
									} else {
										card = mPeerCards[c - 1];
									}
									boolean empty = card.isEmpty();
									// A card created with this new card is removed, that is the
									// main card or a peer below level 2. So is any card left
									// empty. Other cards are kept.
									if (!empty && !(mIsNewCard && (c == 0 || mPeerLevels[c - 1] < 2))) {
										// Starts false for this card, so the main card is always
										// rewritten. Peers are rewritten only when they differ
										// from the snapshot.
										boolean unchanged = c != 0;
										for (int f = 0; f < 8; f++)
											unchanged &= card.fields[f].equals(mTargetUnchanged[c * 8 + f]);
										if (!unchanged)
											card.rewriteCard(db, 0);
										continue;
									}
									card.removeCardFromDatabase();
									mCardHasBeenRemoved |= c == 0;
									try {
										mTopNode.getNode(card.itemPathElems).invalidateNumbers(256, -1);
									} catch (Exception e) {
										Tools.logProg("card.itemPath: " + card.itemPath);
										Tools.logProg("mCard.itemPath: " + card.itemPath);
										Tools.handleException(mContext, mHandler, e);
									}
								}
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Tools.handleException(mContext, mHandler, e);
							}
						} finally {
							db.endTransaction();
							mAllowOnTextListener = true;
						}
						finishOrSwitchCard(0);
						return;
					}

					if (buttonResult != DialogInterface.BUTTON_NEUTRAL)
						return;
					// Reads as (not expert and no family) or (only cloze-assistant changes with no
					// card flags). Either way the detailed list is not offered.
					if (!Settings.isExpertMode && mNumTwins + mNumSiblings <= 0 || mHasClozeAssistantChanges && mCardChangeFlags.isEmpty())
						return;
					int size = mSeqsAll.size();
					CharSequence[] items = new CharSequence[size];
					boolean[] checks = new boolean[size];
					mTargetIdx = new int[size];
					mTargetChangedViaIdx = new String[size];
					for (int i = 0; i < size; i++) {
						mTargetIdx[i] = mIdxsAll.get(i);
						if (mTargetIdx[i] >= 0)
							mTargetChangedViaIdx[i] = mTargetChanged[mTargetIdx[i]];
						items[i] = mSeqsAll.get(i);
						checks[i] = mChecksAll.get(i);
					}
					Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0, getString(R.string.save_changes_in), R.string.save_changes_help,
							items, checks, R.string.ok_button, R.string.discard_button, 0, mDependsAll, mBgsAll, mChecksAll);
					// From here on the confirmation rows are the full list.
					mSeqs = mSeqsAll;
					mIdxs = mIdxsAll;
					return;
				}

				case 4: { // mail report for generated cards
					String name = mNode.getName();
					// Titles over 12 characters are cut and end in an ellipsis. Example: "Spanish
					// Verbs Basic" becomes "Spanish Verb…".
					String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
					String original = mTargetUnchanged[0];
					String shortOriginal = original.length() > 12 ? original.substring(0, 12) + "\u2026" : original;
					boolean isLw = mCard.updateInfo.startsWith("LW");
					String address = isLw ? "developer@mail.example" : "partner@mail.example";
					String salutation = isLw ? "Dear Alex from Memorion." : "Dear Sam from Decaleon.";
					String subject = (isLw ? "LanguageAssistant error report" : "Decaleon error report.") + ": " + shortName + " -> " + shortOriginal;
					boolean mailSent = false;
					if (Alerts.isPositive()) {
						Alerts.giveEmailFeedback(mContext, null, address, subject,
								salutation + "\n\nI changed the following card:\n\n" + mChangeReport, null, mNavigateDirection == 0);
						mailSent = true;
					} else if (!Alerts.isNeutral()) {
						return;
					}
					// Neutral, don't send, also finishes. Any other result keeps the page open.
					finishOrSwitchCard(0, !mailSent);
					return;
				}

				case 6:
					if (!Alerts.isPositive() && !Alerts.isNeutral())
						return;
					// Positive means delete and neutral means keep. Saving then restarts at stage
					// 0.
					mDeleteClozeCardWithOutClozeIdx = Alerts.isPositive();
					mComStage = 0;
					onDismiss(null);
					return;

				case 8:
					if (Alerts.isPositive()) {
						mComStage = 9;
						String name = mNode.getName();
						// The parent's name is prefixed only when the parent has a download date.
						String stackName = mNode.getParent().getLastUpDownloadDate() > 0 ? mNode.getParent().getName() + "/" + name : name;
						Alerts.editInputPage(mActivity, 6, false, "Memorion Library Card Change", "Text to send",
								"Dear " + mNode.getAuthor() + ".\nI have changed a card in the stack:\n<b>" + stackName + "</b>\n\n" + mChangeReport,
								"Your email (optional, allows author to contact you, e.g. in case of faulty corrections)", Settings.sUserEmail,
								R.string.send_button, 0, R.string.cancel_button, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
								true, true, 0, 0, R.string.add_email_button);
						return;
					}
					finishOrSwitchCard(0);
					return;

				case 9:
					if (Alerts.isPositive()) {
						String userEmail = Alerts.sTextResult2;
						String name = mNode.getName();
						String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
						String original = mTargetUnchanged[0];
						String shortOriginal = (original.length() > 20 ? original.substring(0, 20) + "\u2026" : original).replace("\n", " ");
						String subject = "Memorion Library Card Change: " + shortName + " -> " + shortOriginal
								+ (userEmail.isEmpty() ? " (Do not reply)" : "");
						new Tools.SendEmailTask().start(mContext, subject,
								Alerts.sTextResult.replace("I have", (userEmail.isEmpty() ? "Anonymous" : userEmail) + " has"),
								"developer@mail.example", userEmail, userEmail, mNode.getAuthorEmail());
					}
					finishOrSwitchCard(0);
					return;

				case 10:
					if (Alerts.isPositive()) {
						mComStage = 11;
						mNode.getName();
						if (mNode.getParent().getLastUpDownloadDate() > 0)
							mNode.getParent().getName();
						Alerts.editInputPage(mActivity, 6, false, "Verbix Card Change", "Text to send",
								"Dear Developer.\nI have changed a Verbix card:\n\n" + mChangeReport,
								"Your email (optional, allows the developer to contact you, e.g. in case of faulty corrections)", Settings.sUserEmail,
								R.string.send_button, 0, R.string.cancel_button, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
								true, true, 0, 0, R.string.add_email_button);
						return;
					}
					finishOrSwitchCard(0);
					return;

				case 11:
					if (Alerts.isPositive()) {
						String userEmail = Alerts.sTextResult2;
						String name = mNode.getName();
						String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
						String original = mTargetUnchanged[1];
						String shortOriginal = (original.length() > 20 ? original.substring(0, 20) + "\u2026" : original).replace("\n", " ");
						String subject = "Verbix Card Change: " + shortName + " -> " + shortOriginal + (userEmail.isEmpty() ? " (Do not reply)" : "");
						new Tools.SendEmailTask().start(mContext, subject,
								Alerts.sTextResult.replace("I have", (userEmail.isEmpty() ? "Anonymous" : userEmail) + " has"),
								"developer@mail.example", userEmail, userEmail, "developer@mail.example");
					}
					finishOrSwitchCard(0);
					return;

				default:
					return;
				}

				Tools.logProg("COM_SAVE_CHANGES, stage: " + mComStage + ", sButtonResult: " + Alerts.sButtonResult);
				mCommitThisCard = false;
				int buttonResult = Alerts.sButtonResult;
				if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
					int stage = mComStage;
					mShowConfirmationDlg = stage != 2 && stage != 5 && stage != 7;
					mDiscardAll = stage == 7;
					// False means nothing needs saving, so the page leaves with an OK result.
					if (!updateTargetAll(-1, mNumPeers, stage == 7)) {
						setResult(RESULT_OK, intent);
						finishOrSwitchCard(-1);
						return;
					}
					mComStage = 3;
					// Without a confirmation dialog, stages 2, 5 and 7 commit at once through
					// stage 3 while the button result is still positive.
					if (!mShowConfirmationDlg) {
						// Set before the commit so that setResult at stage 3 carries the flag.
						if (createNextCard && mIsNewCard)
							intent.putExtra("createNextCard", true);
						onDismiss(null);
						if (createNextCard && mIsNewCard) {
							Alerts.shortToast(mContext, R.string.info_saving_changes_and_create_new);
							break;
						}
						if (mNumTwins + mNumSiblings > 0) {
							Alerts.showToast(mContext, getString(R.string.info_saving_changes_with_family), 1,
									new String[] { String.valueOf(mNumTwins + mNumSiblings) });
							break;
						}
						Alerts.shortToast(mContext, R.string.info_saving_changes);
					}
				} else if (buttonResult == DialogInterface.BUTTON_NEGATIVE) {
					// Answers to the friend warning. Negative moves focus to the first peer, and
					// neutral also opens the similar-cards view.
					setLinkButton();
					if (mNumPeers > 0)
						mPeerButtons[0].requestFocus();
				} else if (buttonResult == DialogInterface.BUTTON_NEUTRAL) {
					setLinkButton();
					if (mNumPeers > 0) {
						mPeerButtons[0].requestFocus();
						onClick(mSimilarCardsButton);
					}
				}
				break;
			}

			case 170: {
				// Only levels up to the node's own level are accepted. The request then goes
				// through saving at stage 0.
				if (Alerts.isPositive() && Alerts.sIntResult <= mNode.mNodeLevel) {
					_ItemListPage.mInEditMode = true;
					Intent intent = getIntent();
					intent.putExtra("targetLevel", Alerts.sIntResult);
					setResult(RESULT_OK, intent);
					mComCode = 141;
					mComStage = 0;
					onDismiss(null);
				}
				break;
			}

			case 171:
				Alerts.sShowMore = false;
				try {
					if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
						onClick(mInitialContextHelpView);
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e, "mContextHelpFlag: " + mContextHelpFlag, false);
				}
				mInitialContextHelpView = null;
				break;

			case 174: { // take a photo or record audio into a field
				// Stage 0 is a photo and stage 1 is audio. Each step adds 2: choose the target
				// field, capture, and for photos the crop result at stage 8.
				switch (mComStage) {
				case 0:
				case 1:
					if (Alerts.isPositive()) {
						mFileName = Alerts.sTextResult;
						mComStage += 2;
						onDismiss(null);
					}
					break;
				case 2:
				case 3: {
					if (!mFileName.endsWith(mFileExt))
						mFileName = mFileName + mFileExt;
					int stage = mComStage;
					int targetIdx = stage == 2 ? mPhotoIdx : mAudioIdx;
					mComStage = stage + 2;
					String text = mFieldEdits[mSelIdx].getText().toString();
					boolean empty = text.isEmpty();
					// A field that is not empty, with no media name selected, needs a target
					// field. The field chosen last time is reused when there is one.
					if (!text.substring(mSelStart, mSelEnd).endsWith(mFileExt) && !empty) {
						if (targetIdx >= 0) {
							Alerts.sIntResult = targetIdx;
							onDismiss(null);
							break;
						}
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_field_to_add_to, mNode.getFieldNames(),
								mNode.getMediaIdx());
						break;
					}
					Alerts.sIntResult = mSelIdx;
					onDismiss(null);
					break;
				}
				case 4:
				case 5:
					if (Alerts.isPositive()) {
						if (mComStage == 4)
							mPhotoIdx = Alerts.sIntResult;
						else
							mAudioIdx = Alerts.sIntResult;
						mComStage += 2;
						onDismiss(null);
					}
					break;
				case 6:
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					Tools.capturePhoto(mActivity, mNode, mFileName.trim());
					mComStage = 8;
					break;
				case 7:
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					Tools.recordAudio(mActivity, mNode, mFileName.trim());
					break;
				case 8:
					if (Alerts.isPositive()) {
						Bitmap croppedImage = Alerts.sCropImage.getCroppedImage();
						int width = croppedImage.getWidth();
						int height = croppedImage.getHeight();
						// limit the longer edge to 1000 pixels
						if (width > height && width > 1000) {
							// Example: 4000 x 3000 becomes 1000 x 750, and 3000 x 4000 becomes 750
							// x 1000. Integer division rounds down.
							height = height * 1000 / width;
							width = 1000;
						} else if (height > 1000) {
							width = width * 1000 / height;
							height = 1000;
						}
						Bitmap bitmap = Bitmap.createScaledBitmap(croppedImage, width, height, true);
						FileIo.writeBitmapToFile(mContext, bitmap, mFullName);
						Alerts.sBmpResult = null;
						String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mPhotoIdx]);
						String fileName = mFileName.replace(" ", "%20");
						if (!fieldText.contains(mFileName)) {
							if (fieldText.length() > 0)
								fieldText = fieldText + "\n";
							mSelStart = fieldText.length();
							String newText = fieldText + fileName;
							mSelIdx = mPhotoIdx;
							mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, newText, mSelStart));
							try {
								// A leading space is kept out of the selection.
								mFieldEdits[mSelIdx].setSelection(mSelStart + (fileName.startsWith(" ") ? 1 : 0), mSelStart + fileName.length());
							} catch (Exception e) {
								try {
									// Fallback: selects the last fileName.length() characters of
									// the field.
									int start = mFieldEdits[mSelIdx].length() - fileName.length();
									mSelStart = start;
									mFieldEdits[mSelIdx].setSelection(start, fileName.length() + start);
								} catch (Exception e1) {
									Tools.logProg("mFieldEdits[mSelIdx]: " + mFieldEdits[mSelIdx]);
									Tools.logProg("filename: " + fileName);
									Tools.handleException(mContext, mHandler, e1);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				break;
			}

			case 177: { // go to a family card, optionally saving the selected changes first
				if (Alerts.isPositive()) {
					// Declared outside the try so the error report can name the row and field
					// being handled.
					int row = 0;
					int fieldIdx = 0;
					try {
						mAllowOnTextListener = false;
						// Stage 0 saves the checked changes of the target peer before its page
						// opens.
						if (mComStage == 0) {
							int size = mSeqs.size();
							boolean changed = false;
							for (row = 0; row < size; row++) {
								int idx = mIdxs.get(row);
								if (idx == 1000) {
									if (Settings.isExpertMode) {
										mDatabase.setActivateNewCard(Alerts.sCheckedResults[row]);
										if (Alerts.sCheckedResults[row]) {
											mCard.isInStudy = CardNode.constIsInStudy();
											Settings.setCommittedToday(Settings.sCommittedToday + 1);
											Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
											changed = true;
										}
									}
								} else if (idx == 1002) {
									if (Settings.isExpertMode) {
										mCard.answerMode = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).answerMode;
										changed |= Alerts.sCheckedResults[row];
									}
								} else if (idx == 1004) {
									if (Settings.isExpertMode) {
										mCard.tags = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
										changed |= Alerts.sCheckedResults[row];
									}
								} else if (idx != 1003) {
									// A whole-card row sets all 8 fields of the target peer, whose
									// entries start at (mTargetPos + 1) * 8.
									if (idx < 0) {
										for (fieldIdx = 0; fieldIdx < 8; fieldIdx++) {
											mPeerCards[mTargetPos].fields[fieldIdx] = Alerts.sCheckedResults[row]
													? mTargetChanged[(mTargetPos + 1) * 8 + fieldIdx]
													: mTargetUnchanged[(mTargetPos + 1) * 8 + fieldIdx];
										}
									} else {
										mPeerCards[mTargetPos].fields[idx % 8] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
									}
								} else {
									mCard.learningLevel = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).learningLevel;
									changed |= Alerts.sCheckedResults[row];
								}
								// Any checked row counts as a change, including field rows.
								changed = changed || Alerts.sCheckedResults[row];
							}
							if (changed) {
								String[] original = new String[8];
								for (int f = 0; f < 8; f++)
									original[f] = mTargetUnchanged[(mTargetPos + 1) * 8 + f];
								Card card = mPeerCards[mTargetPos];
								card.updateInfo = Card.setModFlag(card.updateInfo, original);
								mPeerCards[mTargetPos].rewriteCard(mDatabase.getWritableDatabase(), 0);
							}
						}
						Tools.logLineNumber("CardEditPage");
						Intent intent = new Intent(this, _CardEditPage.class);
						intent.putExtra("cardIdx", mPeerCards[mTargetPos].cardIdx);
						int level = mPeerLevels[mTargetPos];
						// The title follows the peer level: 0 twin, 1 sibling, 3 link, anything
						// else friend.
						if (level == 0)
							intent.putExtra("title", getString(R.string.page_title_twin_edit));
						else if (level == 1)
							intent.putExtra("title", getString(R.string.page_title_sibling_edit));
						else if (level == 3)
							intent.putExtra("title", getString(R.string.page_title_link_edit));
						else
							intent.putExtra("title", getString(R.string.page_title_friend_edit));
						intent.putExtra("previousCardIdx", mCard.cardIdx);
						intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
						intent.putExtra("cardMode", 8);
						startActivityForResult(intent, 1);
						mAllowOnTextListener = true;
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e, "mTargetPos: " + mTargetPos + ", ri" + row + ", fi" + fieldIdx, false);
					}
					break;
				}
				if (Alerts.isNeutral()) {
					mAllowOnTextListener = false;
					int size = mSeqsAll.size();
					CharSequence[] items = new CharSequence[size];
					boolean[] checks = new boolean[size];
					mTargetIdx = new int[size];
					mTargetChangedViaIdx = new String[size];
					for (int i = 0; i < size; i++) {
						mTargetIdx[i] = mIdxsAll.get(i);
						if (mTargetIdx[i] >= 0)
							mTargetChangedViaIdx[i] = mTargetChanged[mTargetIdx[i]];
						items[i] = mSeqsAll.get(i);
						checks[i] = mChecksAll.get(i);
					}
					Alerts.selectMultiItemDialog(mContext, mOnDismissListener, mIconId, mJumpTitle, R.string.goto_family_help, items, checks,
							R.string.ok_button, 0, R.string.cancel_button, null, mBgsAll, mChecksAll);
					mSeqs = mSeqsAll;
					mIdxs = mIdxsAll;
					mAllowOnTextListener = true;
					break;
				}
				mAllowOnTextListener = true;
				break;
			}

			case 183: { // cut fields to the buffer or empty the card
				int buttonResult = Alerts.sButtonResult;
				if (buttonResult == DialogInterface.BUTTON_NEUTRAL || buttonResult == DialogInterface.BUTTON_POSITIVE) {
					// Positive cuts the fields into the buffer. Neutral only empties the card.
					if (buttonResult == DialogInterface.BUTTON_POSITIVE)
						mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
					mCard.eraseFields();
					setViewsFromCard();
					readoutViewsToCard();
					if (Alerts.isPositive())
						Alerts.shortToast(this, R.string.info_fields_cut);
					else
						Alerts.shortToast(this, R.string.info_card_emptied);
				}
				break;
			}

			case 217: {
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					// The family option is offered only when the parent holds more than one node.
					if (mNode.getParent().getnNodes() > 1) {
						Alerts.threeButtons(mContext, mOnDismissListener, R.string.generate_cards_from_selection, R.string.ok_button,
								R.string.add_family_button, R.string.cancel_button);
						break;
					}
					Alerts.twoButtons(mContext, mOnDismissListener, R.string.generate_cards_from_selection_short, R.string.ok_button,
							R.string.cancel_button);
				} else if (stage == 1) {
					mComStage = 2;
					String[] nodeNames = mNode.getParent().getNodeNames(0, 0, mNode.getName());
					boolean[] checks = new boolean[nodeNames.length];
					if (Alerts.isPositive()) {
						// Positive without the family list means no other nodes are chosen.
						Alerts.sCheckedResults = checks;
						onDismiss(null);
					} else if (Alerts.isNeutral()) {
						Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.add_family_button, nodeNames, checks, R.string.ok_button,
								R.string.cancel_button);
					}
				} else if (stage == 2 && Alerts.isPositive()) {
					generateCardsFromSelection();
				}
				break;
			}

			case 229: // word type feature
				if (Alerts.isPositive()) {
					// The flag is removed first so "T" appears only once.
					mNode.setFeatures(mNode.getFeatures().replace("T", "") + "T");
					findViewById(R.id.field5_button).setVisibility(View.VISIBLE);
				}
				if (Alerts.isNeutral()) {
					mNode.setFeatures(mNode.getFeatures().replace("T", ""));
					findViewById(R.id.field5_button).setVisibility(View.GONE);
				}
				break;

			case 239: { // buffer menu
				readoutViewsToCard();
				// Item 1 copies into the buffer and falls through to item 0, which empties the
				// card. Both then fall into item 2, whose copy runs only when the card is not
				// empty.
				switch (Alerts.sIntResult) {
				case 1:
					gaUiEvent("ltEmpty");
					mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
				case 0:
					gaUiEvent("ltCut");
					mCard.eraseFields();
					setViewsFromCard();
					if (Alerts.sIntResult == 1)
						Alerts.shortToast(this, R.string.info_fields_cut);
					else
						Alerts.shortToast(this, R.string.info_card_emptied);
				case 2:
					gaUiEvent("ltCopy");
					if (!mCard.isEmpty()) {
						readoutViewsToCard();
						if (mCard.areFieldsEqual(mDatabase.cardForCopyPaste)) {
							Alerts.shortToast(this, R.string.info_fields_and_buffer_identical);
							break;
						}
						mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
						Alerts.shortToast(this, R.string.info_fields_copied);
					}
					break;
				case 3:
					gaUiEvent("ltPaste");
					Tools.haptic(mTitleView, 0);
					mCard.copyFieldsFrom(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_pasted);
					setViewsFromCard();
					readoutViewsToCard();
					break;
				case 4:
					gaUiEvent("ltSwap");
					Tools.haptic(mTitleView, 0);
					mCard.swapFieldsWith(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_swapped);
					setViewsFromCard();
					break;
				case 5: {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						gaUiEvent("btMultiLineClip");
						Tools.haptic(mTitleView, 0);
						Tools.logLineNumber("CardEditPage");
						Intent intent = new Intent(mContext, _CopyPage.class);
						intent.putExtra("searchText", "");
						intent.putExtra("directToCopy", true);
						intent.putExtra("copyMode", 0);
						intent.putExtra("dictIdx", -1);
						intent.putExtra("html", "");
						intent.putExtra("createCard", true);
						intent.putExtra("text", clipboard.getText());
						mActivity.startActivityForResult(intent, 8);
					}
					break;
				}
				default:
					break;
				}
				break;
			}

			case 246:
				if (Alerts.isPositive()) {
					Alerts.giveEmailFeedback(mContext, "developer@mail.example", "Stack undefined in CardEdit on exit",
							"Dear Developer,\n\nI encontered this error above.\n\nCircumstances:" + Alerts.getVersionInfo(mContext), null);
					break;
				}
				if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
					finish();
				break;

			case 259: { // hide the smiley tips
				int buttonResult = Alerts.sButtonResult;
				// Neutral hides all tips. Negative hides only the bubble. Positive hides this tip,
				// and hides all when no tips from the list remain.
				if (buttonResult != DialogInterface.BUTTON_NEUTRAL) {
					if (buttonResult == DialogInterface.BUTTON_NEGATIVE) {
						mBubbleGroup.setVisibility(View.GONE);
						break;
					}
					if (buttonResult != DialogInterface.BUTTON_POSITIVE)
						break;
					gaUiEvent("hideSmileySingle");
					mBubbleGroup.setVisibility(View.GONE);
					if (mAddStyleGroup != null && mAddStyleGroup.getVisibility() == View.VISIBLE)
						Settings.clearInitialContextHelpFlag(40);
					Settings.clearInitialContextHelpFlag(Settings.notExpertMode ? 99 : 106);
					Settings.setSmileyManStatus(false);
					if (Settings.testAnyInitialContextHelpFlag(Constants.SM_TIPS_LIST))
						break;
				}
				gaUiEvent("hideSmileyAll");
				Settings.sSmileyManUniqueDaysRef = -100;
				Settings.sSmileyManCommittedRef = -100;
				Settings.writeSettingsToContext(this);
				mBubbleGroup.setVisibility(View.GONE);
				Settings.setSmileyManStatus(false);
				Settings.clearInitialContextHelpFlags(Tools.appendInts(Constants.SM_TIPS_LIST_SHORT, new int[] { Settings.notExpertMode ? 99 : 106 }));
				break;
			}

			case 274:
				comMoreMenu();
				break;

			case 287: {
				if (Tools.sActivities != null && Alerts.sIntResult >= 0 && Alerts.sIntResult < Tools.sActivities.size()) {
					ResolveInfo item = Tools.sActivities.get(Alerts.sIntResult);
					Tools.sIntent.setClassName(item.activityInfo.packageName, item.activityInfo.name);
					startActivity(Tools.sIntent);
				}
				// Cleared on every result, so a stale list is never reused.
				Tools.sActivities = null;
				break;
			}

			case 302: { // cloze settings for mind maps and flow charts
				String[] values = getResources().getStringArray(R.array.cloze_helper_values);
				String text = mFieldEdits[mSelIdx].getText().toString();
				int stage = mComStage;
				// Stages 0 and 1 pick a setting for a mind map or a flow chart. Stage 5 applies
				// the dialog result.
				if (stage != 0 && stage != 1) {
					if (stage != 5 || !Alerts.isNonNegativeButton())
						break;
					mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
					String setting = "";
					if (Alerts.isPositive()) {
						setting = values[Alerts.sIntResult];
						// Item 4 opens the cloze assistant without changing the settings line.
						if (Alerts.sIntResult == 4) {
							Settings.sLastClickTime = 0L;
							onClick(mClozeAssistantButton);
							mAutoClozeOperation = 0;
							return;
						}
						// 1 means mind map, 2 means flow chart and 3 means the settings are
						// deleted. The value is read while the assistant runs and reset to 0
						// afterwards.
						mAutoClozeOperation = text.contains("FlowChart") ? 2 : 1;
					} else if (Alerts.isNeutral()) {
						mAutoClozeOperation = 3;
					}
					if (!setting.isEmpty())
						setting = "\n" + "<small><fc:#b3b3b3>\u00b0\u00b0</fc></small>".replace("\u00b0\u00b0", setting);
					String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
					// An existing "[Settings::" block is replaced. Otherwise the new setting is
					// appended.
					if (fieldText.contains("[Settings::"))
						fieldText = _ClozeAssistantPage.PATTERN_CLOZE_SETTINGS_FORMAT.matcher(fieldText).replaceFirst(setting);
					else if (!setting.isEmpty())
						fieldText = fieldText + setting;
					mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(this, fieldText, mSelStart));
					Settings.sLastClickTime = 0L;
					onClick(mClozeAssistantButton);
					mAutoClozeOperation = 0;
					break;
				}
				if (areClozesAllowed()) {
					// preselect the setting already present in the text
					int preset = text.contains("FlowChart") ? 0 : 4;
					preset = text.contains("[Settings::") ? preset : 0;
					preset = !text.contains(values[1]) ? preset : 1;
					preset = text.contains(values[2]) ? 2 : preset;
					preset = text.contains(values[3]) ? 3 : preset;
					Alerts.threeButtonsWithHelp(mContext, mOnDismissListener, mComStage == 0 ? R.string.dlg_mind_map_cloze : R.string.dlg_flow_chart_cloze,
							R.string.add_update_button, R.string.delete_button, R.string.cancel_button,
							getResources().getTextArray(R.array.cloze_helper_items), null, preset);
					mComStage = 5;
				}
				break;
			}

			case 304: { // sticky field
				String[] stickyFields = mNode.getStickyFields();
				String stickyText = stickyFields[mSelIdx];
				String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
				switch (mComStage) {
				case 0:
					if (stickyText.length() == 0) {
						if (fieldText.length() == 0) {
							Alerts.shortToast(mContext, "Field is empty, cannot make sticky");
							break;
						}
						mNode.setStickyField(mSelIdx, fieldText);
						setStickyIcon(mSelIdx, true);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Enable sticky field");
						break;
					}
					mNode.setStickyField(mSelIdx, "");
					setStickyIcon(mSelIdx, false);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Disable sticky field");
					break;
				case 1:
					// With a sticky text, the user chooses between update and disable. Without
					// one, the field becomes sticky.
					mComStage = !stickyText.isEmpty() ? 5 : 0;
					onDismiss(null);
					break;
				case 2:
					mNode.setStickyField(mSelIdx, "");
					setStickyIcon(mSelIdx, false);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Disable sticky field");
					break;
				case 5:
					mComStage = 6;
					Alerts.threeButtons(this, this, R.string.dlg_ask_update_disable_sticky, R.string.update_button, R.string.disable_button,
							R.string.cancel_button);
					break;
				case 6:
					if (Alerts.isPositive()) {
						mNode.setStickyField(mSelIdx, fieldText);
						setStickyIcon(mSelIdx, true);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Update sticky field");
						break;
					}
					if (Alerts.isNeutral()) {
						mNode.setStickyField(mSelIdx, "");
						setStickyIcon(mSelIdx, false);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Disable sticky field");
					}
					break;
				case 7:
					mNode.setStickyField(mSelIdx, fieldText);
					setStickyIcon(mSelIdx, true);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Update sticky field");
					break;
				default:
					break;
				}
				break;
			}

			case 306: { // answer mode
				// Proceeds when either result is 0 or more, or -2. -2 resets the answer mode to -1
				// or the button flags to -1.
				if (Alerts.sIntResult < 0 && (Alerts.sIntResult != -2 && Alerts.sIntResult2 < 0 && Alerts.sIntResult2 != -2))
					break;
				addCurrentToUndoList(readoutViewsToCard(true));

				if (Alerts.sIntResult == -2)
					mCard.answerMode = -1;
				else
					mCard.answerMode = Alerts.sIntResult;

				if (Alerts.sIntResult2 == -2)
					mNode.setExtraButtonFlags(-1);
				else if (Alerts.sIntResult2 >= 0)
					mNode.setExtraButtonFlags(Alerts.sIntResult2);

				try {
					if (mRestoreIdx >= 0)
						if ((mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) == mCardChangeFlags.get(8)) {
							mCardChangeFlags.flip(8);
						}
				} catch (Exception e) {
					Tools.logProg("mRestoreIdx: " + mRestoreIdx);
					Tools.logProg("answerMode: " + mCard.answerMode);
					Tools.handleException(mContext, mHandler, e);
				}

				setAnswerModeFromCard();
				break;
			}

			case 313: { // word type
				int stage = mComStage;
				// Stages 0 and 2 ask for the main word type. Stage 2 goes on to the family word
				// types at stage 4.
				if (stage == 0 || stage == 2) {
					mComStage = stage + 1;
					Alerts.selectionDialog(mContext, mOnDismissListener, getString(R.string.title_set_main_word_type),
							getResources().getTextArray(R.array.main_word_type_entries), false, R.string.word_type_button, R.string.more_tips_button,
							R.string.cancel_button);
				} else if (stage == 1 || stage == 3) {
					if (Alerts.isNeutral()) {
						// Both help buttons reopen the same dialog and show the help on top of it.
						mComStage--;
						onDismiss(null);
						Alerts.showHelpText(mContext, R.string.kind_wizard_button_help);
						break;
					}
					if (Alerts.isPositive()) {
						mComStage--;
						onDismiss(null);
						Alerts.showHelpText(mContext, R.string.glos_word_type);
						break;
					}
					if (Alerts.sIntResult >= 0) {
						String wordType = getResources().getStringArray(R.array.main_word_type_values)[Alerts.sIntResult];
						mFieldEdits[4].setText(wordType);
						if (mComStage == 3) {
							mComStage = 4;
							CharSequence[] entries = getResources().getTextArray(R.array.family_word_type_entries);
							boolean[] checks = new boolean[entries.length];
							Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_set_family_word_type, entries, checks,
									R.string.ok_button, 0);
							// For English cards from wizard mode 3, an empty article field is
							// filled according to the word type.
							if (mNode.getWizMod() == 3 && mNode.getLanguage2().equals("English (En)")
									&& mFieldEdits[2].getText().toString().isEmpty()) {
								if (wordType.equals("N"))
									mFieldEdits[2].setText("the");
								if (wordType.equals("V"))
									mFieldEdits[2].setText("to");
							}
						}
					}
				} else if (stage == 4 && Alerts.isPositive()) {
					String familyTypes = "";
					for (int i = 0; i < Alerts.sCheckedResults.length; i++) {
						if (Alerts.sCheckedResults[i])
							familyTypes = familyTypes + getResources().getStringArray(R.array.family_word_type_values)[i];
					}
					if (familyTypes.length() > 0) {
						EditText editText = mFieldEdits[4];
						editText.setText(editText.getText().append(" / ").append(familyTypes));
					}
				}
				break;
			}

			case 315:
				if (Alerts.isPositive()) {
					Settings.sLastClickTime = 0L;
					onClick(mStartButton);
					break;
				}
				if (Alerts.isNeutral()) {
					makeSelectionPhrase();
					break;
				}
				if (Alerts.itemTapped()) {
					int selectionStart = mFieldEdits[mSelIdx].getSelectionStart();
					int selectionEnd = mFieldEdits[mSelIdx].getSelectionEnd();
					mFieldEdits[mSelIdx].getText().replace(selectionStart, selectionEnd, " " + Alerts.sTextResult + " ");
					mFieldEdits[mSelIdx].setSelection(selectionStart, Alerts.sTextResult.length() + selectionStart + 2);
				}
				break;

			case 316: { // article
				int stage = mComStage;
				if (stage != 0) {
					if (stage != 1 || !Alerts.isPositive())
						break;
					// A result with "{" is appended to field 1. Other results replace the article
					// in field 2.
					if (Alerts.sTextResult.contains("{")) {
						EditText editText = mFieldEdits[1];
						editText.setText(editText.getText().append(" ").append(Alerts.sTextResult));
						if ((mNode.getLanguage2().equals("Italian (It)") || mNode.getLanguage2().equals("French (Fr)"))
								&& !mFieldEdits[2].getText().toString().contains("l'")) {
							mFieldEdits[2].getText().insert(0, "l'");
						}
					} else {
						mFieldEdits[2].setText(Alerts.sTextResult);
					}
					// An article implies a noun, so "N" is added to the word type when missing.
					if (!mFieldEdits[4].getText().toString().contains("N")) {
						EditText editText = mFieldEdits[4];
						editText.setText(editText.getText().insert(0, "N"));
					}
					break;
				}
				_ItemListPage.sLanguageArticles.get(mNode.getLanguage2());
				mComStage = 1;
				// Spaces and dots are removed. The empty alternative in the group matches nothing,
				// so only ",," goes. Empty groups are merged.
				String articles = _ItemListPage.sLanguageArticles.get(mNode.getLanguage2()).replaceAll("( |\\.||,,)", "").replace(";;", ";");
				String[] groups = articles.split(";");
				String[][] table = new String[groups.length][0];
				for (int i = 0; i < groups.length; i++)
					table[i] = groups[i].split(",");
				StringBuilder builder = new StringBuilder();
				// Column by column, so the options list the first article of every group, then the
				// second, and so on. Empty cells are skipped.
				for (int col = 0; col < table[0].length; col++) {
					for (int row = 0; row < groups.length; row++) {
						if (!table[row][col].isEmpty()) {
							builder.append(",");
							builder.append(table[row][col]);
						}
					}
				}
				String title = getString(R.string.title_set_article);
				String dialogTitle = articles.contains("{") ? title + " ({} -> #2)" : title;
				String options = builder.substring(1);
				Alerts.selectionDialog(mContext, mOnDismissListener, dialogTitle, options.split(","), false, 0);
				break;
			}

			case 338: { // learning level
				if (Alerts.sIntResult >= 0) {
					addCurrentToUndoList(readoutViewsToCard(true));
					// Item 0, 1 and 2 give that level. From item 3 the levels double, so item i
					// gives 2^(i-1) up to 512. Example: item 5 gives 16.
					switch (Alerts.sIntResult) {
					case 0:
						mCard.learningLevel = 0;
						break;
					case 1:
						mCard.learningLevel = 1;
						break;
					case 2:
						mCard.learningLevel = 2;
						break;
					case 3:
						mCard.learningLevel = 4;
						break;
					case 4:
						mCard.learningLevel = 8;
						break;
					case 5:
						mCard.learningLevel = 16;
						break;
					case 6:
						mCard.learningLevel = 32;
						break;
					case 7:
						mCard.learningLevel = 64;
						break;
					case 8:
						mCard.learningLevel = 128;
						break;
					case 9:
						mCard.learningLevel = 256;
						break;
					case 10:
						mCard.learningLevel = 512;
						break;
					default:
						break;
					}
					try {
						if (mRestoreIdx >= 0)
							if ((mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) == mCardChangeFlags.get(9)) {
								mCardChangeFlags.flip(9);
							}
					} catch (Exception e) {
						Tools.logProg("mRestoreIdx: " + mRestoreIdx);
						Tools.logProg("learningLevel: " + mCard.learningLevel);
						Tools.handleException(mContext, mHandler, e);
					}
					setLearningLevelFromCard();
				}
				break;
			}

			case 351: { // insert a table
				setEditTextStartEnd();
				if (mEditText == null) {
					Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
					break;
				}
				int stage = mComStage;
				// Stage 0 leads to stage 1, a table with a header. Stage 3 leads to stage 4,
				// without a header. Stage 6 leads to stage 7, which converts the selected lines.
				if (stage == 0 || stage == 3 || stage == 6) {
					if (stage == 6) { // convert the selected lines into a table
						if (!Alerts.isPositive())
							break;
						String sep = Alerts.sCheckedResults[0] ? "|," : "";
						if (Alerts.sCheckedResults[1])
							sep = sep + "|;";
						if (Alerts.sCheckedResults[2])
							sep = sep + "|\\|";
						// The regex needs a double backslash as the divider, escaped once for Java
						// and once for the regex.
						if (Alerts.sCheckedResults[3])
							sep = sep + "|\\\\\\\\";
						if (sep.isEmpty())
							Alerts.oneButton(mContext, R.string.warn_at_least_one_column_divider_has_to_be_selected);
						else
							sep = "\\ ?(" + sep.substring(1) + ")\\ ?";
						String[] lines = mEditText.getText().toString().substring(mSelectionStart, mSelectionEnd).split("\n");
						if (lines[0].startsWith("##"))
							lines[0] = lines[0].substring(2);
						int maxLen = 0;
						for (String l : lines)
							maxLen = Math.max(maxLen, l.split(sep).length);
						for (int i = 0; i < lines.length; i++) {
							int actLen = lines[i].split(sep).length;
							// Short lines are padded with empty cells, 3 characters each. The
							// padding string holds only 3 of them, so a line may lack at most 3
							// cells.
							lines[i] = lines[i].replaceAll(sep, " | ") + " |  |  | ".substring(0, (maxLen - actLen) * 3);
						}
						mPreviousTextResult = Tools.concatStrings(lines, "\n");
						// Encodes the size as cols - 1 + (rows - 1) * 4. Example: 3 lines with up
						// to 3 columns give 10.
						Alerts.sIntResult = maxLen - 1 + (lines.length - 1) * 4;
					}
					if (!Alerts.isPositive())
						break;
					mComStage++;
					mPreviousIntResult = Alerts.sIntResult;
					if (mComStage == 1 || mComStage == 7) {
						Alerts.selectMultiItemDialog(mContext, mOnDismissListener, "Table Features",
								getResources().getStringArray(R.array.table_form_entries),
								new boolean[] { true, true, false, false, false, false, false, false, false }, R.string.ok_button, 0, 0);
						break;
					}
				} else if (stage != 1 && stage != 4 && stage != 7) {
					break;
				}
				if (Alerts.isPositive()) {
					boolean withHeader = mComStage == 1 || mComStage == 7;
					boolean[] bools = Alerts.sCheckedResults;
					// Decodes the size index. Example: 9 gives 3 rows and 1 column. The column
					// count is 0 to 3.
					int rows = mPreviousIntResult / 4 + 1;
					int cols = mPreviousIntResult % 4;
					StringBuilder sb = new StringBuilder();
					boolean useShort = Settings.sUseShorthand;
					String line = " |  |  | ".substring(0, cols * 3);

					int pos = -1;
					if (withHeader) {
						String shape = "";
						for (int i = 1; i < bools.length; i++)
							if (bools[i])
								shape += "HFLGSClcr".charAt(i);
						sb.append("##");
						if (!shape.isEmpty()) {
							sb.append("[");
							sb.append(shape);
							sb.append("] ");
						} else
							sb.append(" ");
						int headerLength = sb.length();
						// Stage 7 puts the converted lines after the header and adds no empty
						// rows.
						if (mComStage == 7)
							sb.append(mPreviousTextResult);
						else if (bools[0]) {
							sb.append(line);
							// The cursor mark goes into the header row when it has cells.
							// Otherwise it goes after the header's trailing space.
							pos = headerLength;
						} else
							pos = headerLength + 1;
						sb.append("\n");
					} else {
						pos = 0;
					}
					if (mComStage != 7)
						for (int i = 0; i < rows; i++) {
							sb.append(line);
							sb.append("\n");
						}

					// cursor mark
					if (pos >= 0)
						sb.insert(pos, "\u00b0\u00b0");
					startTextBlockInsert(sb.toString(), false);
					// No mark was inserted, so the cursor is put back at the old selection start.
					if (pos < 0)
						mEditText.setSelection(mSelectionStart);
				}
				break;
			}

			case 352: { // insert a list
				// Each prefix starts with a newline. The index matches the list-type dialog.
				String[] prefixes = "\n* ,\n1. ,\na. ,\nA. ,\ni. ,\nI. ,\n\u2684 ".split(",");
				int stage = mComStage;
				if (stage == 0 || stage == 3) {
					if (Alerts.isPositive()) {
						mComStage++;
						mPreviousIntResult = Alerts.sIntResult;
						Alerts.selectionDialog(mContext, mOnDismissListener, "#Lines to add in List",
								getResources().getStringArray(R.array.list_line_entries));
					}
				} else if (stage == 1 || stage == 4) {
					if (Alerts.isPositive()) {
						boolean withListTags = mComStage == 1;
						int lineCount = Alerts.sIntResult + 1;
						int idx = mPreviousIntResult;
						StringBuilder sb = new StringBuilder();
						int pos;
						if (Settings.sUseShorthand) {
							String prefix = prefixes[idx];
							pos = prefix.length();
							for (int i = 0; i < lineCount; i++)
								sb.append(prefix);
							if (((EditText) getCurrentFocus()).getText().toString().length() == 0
									|| ((EditText) getCurrentFocus()).getSelectionStart() == 0) {
								// At the start of an empty field, or with the cursor at position
								// 0, the leading newline is dropped and the mark moves back by
								// one.
								pos--;
								sb.delete(0, 1);
							}
						} else {
							String closing = "";
							int start;
							if (withListTags) {
								String opening;
								// A dice list (6) has no HTML ordered type, so it opens as
								// bullets.
								if (idx != 0 && idx != 6) {
									opening = "<ol type=\"" + " 1aAiI".charAt(idx) + "\">\n";
									closing = "</ol>\n";
								} else {
									opening = "<ul>\n";
									closing = "</ul>";
								}
								// 6 is the length of "  <li>", so the mark lands inside the first
								// item.
								start = opening.length() + 6;
								sb.append(opening);
							} else {
								start = 6;
							}
							for (int i = 0; i < lineCount; i++)
								sb.append("  <li></li>\n");
							if (withListTags)
								sb.append(closing);
							pos = start;
						}
						sb.insert(pos, "\u00b0\u00b0");
						startTextBlockInsert(sb.toString(), false);
					}
				}
				break;
			}

			case 355:
				if (Alerts.isPositive())
					startTextBlockInsert(Alerts.sTextResult, true);
				break;

			case 356: { // LaTeX formula with boundaries, argument and differentials
				if (!Alerts.isPositive() && (Alerts.sIntResult < 0 || Alerts.sTextResult.isEmpty()))
					break;
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					String result = Alerts.sTextResult;
					// The first line of the chosen entry is a label and is dropped.
					mPreviousTextResult = result.substring(result.indexOf('\n') + 1);
					// "⋮" marks where boundaries go and "…" marks the argument. Boundaries are
					// asked for first.
					if (mPreviousTextResult.contains("\u22ee")) {
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Boundaries", getResources().getStringArray(R.array.latex_boundary_entries),
								false, 0, R.string.skip_button, 0, 0);
						break;
					}
					if (mPreviousTextResult.contains("\u2026")) {
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Argument", getResources().getStringArray(R.array.latex_arg_entries), false,
								0, R.string.skip_button, 0, 0);
						break;
					}
					Alerts.sTextResult = mPreviousTextResult;
				} else if (stage == 1) {
					if (mPreviousTextResult.contains("\u22ee"))
						Alerts.sTextResult = mPreviousTextResult.replace("\u22ee", Alerts.sTextResult);
					else if (mPreviousTextResult.contains("\u2026"))
						Alerts.sTextResult = mPreviousTextResult.replace("\u2026", Alerts.sTextResult);
					// Any formula containing "int" also asks for differentials.
					if (Alerts.sTextResult.contains("int")) {
						mComStage = 2;
						mPreviousTextResult = Alerts.sTextResult;
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Differentials",
								getResources().getStringArray(R.array.latex_differential_entries), false, 0, R.string.skip_button, 0, 0);
						break;
					}
				} else if (stage == 2) {
					Alerts.sTextResult = mPreviousTextResult + " \u00b0\u00b0 " + Alerts.sTextResult;
				}
				startTextBlockInsert(Alerts.sTextResult, true);
				break;
			}

			case 357:
				if (Alerts.isPositive()) {
					// Results longer than 2 characters keep only the first character.
					if (Alerts.sTextResult.length() > 2)
						Alerts.sTextResult = Alerts.sTextResult.substring(0, 1);
					startTextBlockInsert(Alerts.sTextResult, mIsLatexInsertText);
				}
				break;

			case 358:
				if (Alerts.isPositive()) {
					boolean[] bools = Alerts.sCheckedResults;
					String config = "";
					for (int i = 0; i < bools.length; i++) {
						if (bools[i])
							config = config + "HFLGSClcr".charAt(i + 1);
					}
					insertTableConfig(config);
				}
				break;

			case 359: { // change the list type
				if (Alerts.isPositive()) {
					mEditText = (EditText) getCurrentFocus();
					Editable text = mEditText.getText();
					String content = text.toString();
					char listType = moveCursorToEOLAndReturnType();
					// an html list is converted to shorthand first
					if (Pattern.compile("(?s)<([ou])l[^>]*?>(.*)<\\/\\1l>").matcher(content).find()) {
						// An HTML list is first turned into "* " lines, so the prefix swap below
						// works on shorthand.
						content = content.replaceAll("(?s)<([ou])l[^>]*?>(.*)<\\/\\1l>", "$2").replaceAll("<li[^>]*?>(.+?)<\\/li>\\s*?", "* $1\n");
						mEditText.getSelectionStart();
						mEditText.getSelectionEnd();
						text.replace(0, text.length(), content);
						listType = '*';
					}
					String oldPrefix = "\n" + (listType != '*' && listType != '\u2684' ? listType + "." : String.valueOf(listType));
					String newPrefix = "\n" + (Alerts.sIntResult == 0 ? "*"
							: Alerts.sIntResult == 6 ? "\u2684" : "*1aAiI".charAt(Alerts.sIntResult) + ".");
					int selectionStart = mEditText.getSelectionStart();
					int selectionEnd = mEditText.getSelectionEnd();
					int from = 0;
					// Without a selection, the whole text from the start is converted.
					if (selectionStart == selectionEnd)
						selectionEnd = text.length();
					else
						from = selectionStart;
					// Walks backwards so earlier offsets in the original text stay valid after
					// prefixes of different length are replaced.
					for (int pos = content.lastIndexOf(oldPrefix, selectionEnd); pos >= from; pos--, pos = content.lastIndexOf(oldPrefix, pos)) {
						text.replace(pos, oldPrefix.length() + pos, newPrefix);
					}
					// A list line at the start of the range has no newline before it, so it is
					// handled separately.
					if (content.substring(from).startsWith(oldPrefix.substring(1)))
						text.replace(from, oldPrefix.length() + from - 1, newPrefix.substring(1));
				}
				break;
			}

			case 360:
				if (!Alerts.isPositive() && !Alerts.itemTapped())
					break;
				// Keeps the environment text before the no-break space and re-enters code 57 to
				// insert it.
				Alerts.sTextResult = Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('\u00a0'));
				mComCode = 57;
				onDismiss(null);
				break;

			case 362:
				if (Alerts.isPositive()) {
					// Entries are tab-separated, one value per field from field 0.
					String[] content = getResources().getStringArray(R.array.total_fitness_example_content)[Alerts.sIntResult].split("\t");
					for (int i = 0; i < content.length; i++)
						mFieldEdits[i].setText(content[i]);
				}
				break;

			case 363:
				if (Alerts.isPositive()) {
					mFitPlotMode = Alerts.sIntResult;
					updateFitness(true);
				}
				break;

			case 381: // font color
				if (Alerts.itemTapped()) {
					try {
						if (Settings.sPreviewFormat) {
							// With preview formatting, the style is applied as a span. Otherwise
							// markup is inserted through the template branch of code 57.
							ForegroundColorSpan span = new ForegroundColorSpan(Alerts.sColorResult);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// The alpha is dropped and six hex digits remain. Example: 0xFF3366CC
							// becomes "3366cc".
							Alerts.sTextResult = Constants.EDIT_STYLES[15].replace("([0-9a-fA-F]{3,8})",
									String.format("%06x", Alerts.sColorResult & 0xffffff));
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				} else if (Alerts.isNeutral()) {
					// Neutral switches between day and night mode and reopens the picker.
					Settings.setNightMode(!Settings.getNightMode(this));
					Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0, MemoColorPicker.CM_FONT,
							Settings.sSaveNightMode, true, -1, 0, Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode,
							R.string.cancel_button);
				}
				updateSurroundingStyles();
				break;

			case 382:
				if (mComStage == 0)
					startConjugatePage(false);
				break;

			case 389: { // conjugation table assistant
				int stage = mComStage;
				if (stage == 0) {
					Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards", new String[] { "Field4" },
							"ItemPath = " + DatabaseUtils.sqlEscapeString(mNode.getFullName())
									+ " AND Field1 GLOB 'Conjugation Card*' AND Field4 GLOB 'v*'",
							null, null, null, null, null);
					if (cursor.moveToFirst()) {
						String template = cursor.getString(0);
						Verb verb = new Verb("xx", "dummy1", "yy", "dummy2");
						String error = verb.deSerialize(template, false, false);
						if (error.isEmpty()) {
							verb.clearForms();
							String serialized = verb.serialize(false, true, false);
							mFieldEdits[0].setText("Conjugation Card");
							mFieldEdits[3].setText(serialized);
							break;
						}
						Alerts.oneButton(mContext, R.string.err_could_not_read_template_card, new String[] { error });
						break;
					}
				} else if (stage == 2) {
					if (!Alerts.isPositive())
						break;
					String[] pronouns = Alerts.sTextResult.split("\n");
					if (pronouns.length == 6) {
						Settings.setPronouns(this, Alerts.sTextResult, Tools.getLangShortLower(mNode.getLanguage2()));
						String table = "\n\n##[FSC] \n1 | \u00b0\u00b0 | \n2 | \u00b0\u00b0 | \n3 | \u00b0\u00b0 | \n4 | \u00b0\u00b0 | \n5 | \u00b0\u00b0 | \n6 | \u00b0\u00b0 | ";
						for (int i = 0; i < pronouns.length; i++)
							table = table.replaceFirst("\u00b0\u00b0", pronouns[i]);
						String addition = mFieldEdits[3].getText().toString().isEmpty() ? "v1\n\nM | " + table : table;
						mFieldEdits[0].setText("Conjugation Card");
						mFieldEdits[3].setText(mFieldEdits[3].getText() + addition);
						break;
					}
					mComStage = 1;
					onDismiss(null);
					Alerts.shortToast(mContext, R.string.warn_not_6_pronouns);
					break;
				} else if (stage != 1) {
					break;
				}
				mComStage = 2;
				String pronouns = Settings.getPronouns(this, Tools.getLangShortLower(mNode.getLanguage2()));
				Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.title_conjugation_table_assistant, R.string.sum_simple_conjugator_assistant,
						pronouns, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0, R.string.hint_simple_conjugator_assistant);
				break;
			}

			case 408: { // web image search
				if (mComStage != 1 || !Alerts.isPositive())
					break;
				int fieldIdx = Alerts.sIntResult;
				mWebSearchIdx = fieldIdx;
				mSelStart = mSelEnd = mFieldEdits[fieldIdx].getText().length();
				mFieldEdits[fieldIdx].requestRectangleOnScreen(new Rect(0, 0, 0, mFieldEdits[fieldIdx].getHeight()));
				Intent intent = new Intent(this, _SelectImagePage.class);
				_SelectItemPage.cleanStatic();
				intent.putExtra("source", getWordUnderCursor(mSelIdx, false, "", false));
				intent.putExtra("canMultiSel", true);
				startActivityForResult(intent, 201);
				break;
			}

			case 422: // bigger font
				if (Alerts.isPositive()) {
					try {
						float size = getResources().getIntArray(R.array.font_size_bigger_values)[Alerts.sIntResult] / 100.0F;
						// 125 % and 85 % use the plain big and small styles instead of an explicit
						// size.
						if (Math.abs(size - 1.25F) < 0.01F) {
							styleText(getFocusedIdx(), 2, false);
							return;
						}
						if (Settings.sPreviewFormat) {
							RelativeSizeSpan span = new RelativeSizeSpan(size);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// String.replace is literal, so the style template must contain the
							// exact text ":\d{3}%". Example: 150 gives ":150%".
							Alerts.sTextResult = Constants.EDIT_STYLES[13].replace(":\\d{3}%", ":" + Math.round(size * 100.0F) + "%");
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				}
				updateSurroundingStyles();
				break;

			case 423: // smaller font
				if (Alerts.isPositive()) {
					try {
						float size = getResources().getIntArray(R.array.font_size_smaller_values)[Alerts.sIntResult] / 100.0F;
						if (Math.abs(size - 0.85F) < 0.01F) {
							styleText(getFocusedIdx(), 3, false);
							return;
						}
						if (Settings.sPreviewFormat) {
							RelativeSizeSpan span = new RelativeSizeSpan(size);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// As above, the template must contain the literal ":\d{2}%".
							Alerts.sTextResult = Constants.EDIT_STYLES[14].replace(":\\d{2}%", ":" + Math.round(size * 100.0F) + "%");
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				}
				updateSurroundingStyles();
				break;

			case 424: // background color
				if (Alerts.itemTapped()) {
					try {
						int color = Alerts.sColorResult;
						if (Settings.sPreviewFormat) {
							BackgroundColorSpan span = new BackgroundColorSpan(color);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(-16777215);
							mEditText.getText().setSpan(foregroundSpan, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							Alerts.sTextResult = Constants.EDIT_STYLES[16].replace("([0-9a-fA-F]{3,8})", String.format("%06x", color & 0xffffff));
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				} else if (Alerts.isNeutral()) {
					Settings.setNightMode(!Settings.getNightMode(this));
					Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0, MemoColorPicker.CM_FONT,
							Settings.sSaveNightMode, true, -1, 0, Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode,
							R.string.cancel_button);
				}
				updateSurroundingStyles();
				break;

			case 431: { // insert a cloze template, removing brackets around the selection
				if (Alerts.isPositive()) {
					EditText currentFocus = (EditText) getCurrentFocus();
					String selection = currentFocus.getText().toString().substring(currentFocus.getSelectionStart(), currentFocus.getSelectionEnd());
					int bracketLength = 0;
					if (selection.startsWith("[\"`") && selection.endsWith("`\"]"))
						bracketLength = 3;
					else if (selection.startsWith("((") && selection.endsWith("))") || selection.startsWith("))") && selection.endsWith("(("))
						bracketLength = 2;
					else if (selection.startsWith("(") && selection.endsWith(")") || selection.startsWith(")") && selection.endsWith("(")
							|| selection.startsWith("[") && selection.endsWith("]"))
						bracketLength = 1;
					if (bracketLength > 0) {
						// The closing brackets are deleted first so the start offset is still
						// valid for the opening ones.
						currentFocus.getEditableText().delete(currentFocus.getSelectionEnd() - bracketLength, currentFocus.getSelectionEnd());
						currentFocus.getEditableText().delete(currentFocus.getSelectionStart(), currentFocus.getSelectionStart() + bracketLength);
					}
					String template = Alerts.sTextResult;
					// The first line of a template is its label. "//" becomes a line break.
					int lineEnd = template.indexOf('\n');
					if (lineEnd > 0)
						template = template.substring(lineEnd + 1).replace("//", "\n");
					if (Alerts.isPositive() && !template.isEmpty()) {
						startTextBlockInsert(template.replace(";\u25baClozeHelp\n", "; \u25ba ClozeAssistant for the other cards\n").replace(
								";\u25baFlowClozeHelp",
								"; define labels for clozes in the beginning, otherwise Memorion cannot fill-in the clozes correctly\n; each label needs to have its own shape, the brackets form the cloze do not count"),
								mIsLatexInsertText);
					}
				}
				break;
			}

			case 436: {
				if (!Alerts.sTextResult.equals("")) {
					EditText editText = mFieldEdits[mSelIdx];
					editText.getText().replace(mSelStart, mSelEnd, Alerts.sTextResult);
					mNewText = Tools.convertBackIfNeeded(editText);
					mDoInsertText = true;
					readoutViewsToCard();
					if (mAutoClozeOperation != 0) {
						// After 300 ms the cloze settings flow re-enters at stage 5 and reopens
						// the assistant.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Alerts.sIntResult = _CardEditPage.this.mAutoClozeIdx;
								_CardEditPage.this.mComCode = 302;
								_CardEditPage.this.mComStage = 5;
								_CardEditPage.this.onDismiss(null);
							}
						}, 300L);
					}
				}
				break;
			}

			case 439:
				if (Alerts.isPositive()) {
					onClick(R.id.drag_map_button);
					break;
				}
				if (isWithinTextBlock(new String[] { "MindMap" }, "") == null)
					startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
				onClick(R.id.mind_map_2_button);
				break;

			case 442:
				if (Alerts.isPositive()) {
					onClick(R.id.label_image_button);
					break;
				}
				if (Alerts.isNeutral())
					onClick(R.id.occlude_image_button);
				break;

			case 447:
				if (Alerts.isPositive()) {
					mCard.tags = Tools.concatStrings(Alerts.sStringsResult, " ");
					setTagsFromCard();
				}
				break;

			case 452: { // YouTube link with start time and options
				if (Alerts.isPositive()) {
					String url = Alerts.sTextResult;
					Matcher matcher = Constants.YOUTUBE_PATTERN.matcher(url);
					if (matcher.find()) {
						String link = "https://www.youtu.be/LINK".replace("LINK", matcher.group(1));
						// Only non-zero parts are added. Example: 0 h, 2 m and 5 s give "?t=2m5s".
						if (Alerts.sIntResults[0] + Alerts.sIntResults[1] + Alerts.sIntResults[2] > 0) {
							link = link + "?t=";
							if (Alerts.sIntResults[0] != 0)
								link = link + Alerts.sIntResults[0] + "h";
							if (Alerts.sIntResults[1] != 0)
								link = link + Alerts.sIntResults[1] + "m";
							if (Alerts.sIntResults[2] != 0)
								link = link + Alerts.sIntResults[2] + "s";
						}
						String options = "";
						if (Alerts.sCheckedResults[0])
							options = "A";
						if (Alerts.sCheckedResults[1])
							options = options + "M";
						if (Alerts.sCheckedResults[2])
							options = options + "L";
						if (Alerts.sCheckedResults[3])
							options = options + "c";
						String replacement = !options.isEmpty() ? link + " [" + options + "]" : link;
						EditText editText = mFieldEdits[mSelIdx];
						// The entered URL must still be present in the field. If it is not, start
						// is -1 and replace throws.
						int start = editText.getText().toString().indexOf(url);
						editText.getEditableText().replace(start, url.length() + start, replacement);
					}
				}
				break;
			}

			case 455: { // search in the fields
				if (Alerts.isPositive()) {
					String searchText = Alerts.sTextResult;
					mSearchPatternText = searchText;
					// Matching is literal and case-insensitive. An empty text clears the search.
					if (searchText != null && !searchText.isEmpty())
						mSearchPattern = Pattern.compile("(?i)" + Pattern.quote(mSearchPatternText));
					else
						mSearchPattern = null;
					mHasSearchResults = false;
					for (int i = 0; i < 8; i++) {
						removeSearchMarks(mFieldEdits[i]);
						addSearchMarks(mFieldEdits[i]);
					}
					if (mSearchPatternText.isEmpty()) {
						mBubbleGroup.setVisibility(View.GONE);
					} else {
						getSearchMarkPositions();
						initBubbleGroup("Searching for: " + mSearchPatternText + "\n" + mSearchMarkPositions.length + " result(s) found");
					}
					// The scroll arrows show when fields are long or the search found something.
					mDownButton.setVisibility(!mHasLongFields && !mHasSearchResults ? View.GONE : View.VISIBLE);
					mUpButton.setVisibility(!mHasLongFields && !mHasSearchResults ? View.GONE : View.VISIBLE);
				}
				break;
			}

			case 456: { // tags
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					Alerts.selectTags(this, this, "Tags", Alerts.sStringsResult, Alerts.sTriStateResults, false, true, R.string.ok_button, 0,
							R.string.cancel_button, R.string.card_edit_select_tags_button_help);
				} else if (stage == 1) {
					if (Alerts.isPositive()) {
						String[] oldTags = mCard.tags.split(" ");
						StringBuilder builder = new StringBuilder();
						boolean nodeTagsChanged = false;
						for (int i = 0; i < Alerts.sTriStateResults.length; i++) {
							String tag = Alerts.sStringsResult[i];
							// null keeps the previous state of the card
							if (Alerts.sTriStateResults[i] == null && Tools.contains(oldTags, tag)
									|| Alerts.sTriStateResults[i] != null && Alerts.sTriStateResults[i]) {
								builder.append(" ");
								builder.append(tag);
								if (!Tools.contains(mNode.tags, tag)) {
									String[] nodeTags = Tools.appendStrings(mNode.tags, tag);
									mNode.setTags(nodeTags);
									nodeTagsChanged = true;
								}
							}
						}
						if (builder.length() > 0)
							builder.delete(0, 1);
						mCard.tags = builder.toString();
						setTagsFromCard();
						String[] newTags = mCard.tags.split(" ");
						String[] removedTags = new String[0];
						for (String tag : oldTags) {
							if (!Tools.contains(newTags, tag))
								removedTags = Tools.appendStrings(removedTags, tag);
						}
						String[] tags = mNode.tags;
						// A tag removed from this card is dropped from the node only when no other
						// card uses it.
						if (removedTags.length > 0) {
							String[] unusedTags = mNode.findUnusedTagsFromDB(removedTags, mCardIdx, null);
							for (String tag : unusedTags) {
								int found = Tools.findInStrings(tags, tag);
								if (found >= 0) {
									tags = Tools.removeFromStrings(tags, found);
									nodeTagsChanged = true;
								}
							}
						}
						if (nodeTagsChanged) {
							mNode.setTags(tags);
							CardNode[] familyNodes = mNode.getFamilyNodes();
							if (familyNodes != null) {
								for (CardNode node : familyNodes)
									node.setTags(tags);
							}
						}
						// Flips bit 10 exactly when its state no longer matches "tags differ from
						// the snapshot".
						if (mRestoreIdx >= 0 && mCard.tags.equals(mDatabase.cardsForRestore[mRestoreIdx].tags) == mCardChangeFlags.get(10))
							mCardChangeFlags.flip(10);
						break;
					}
					if (Alerts.sButtonResult == -14) { // add tag
						mComStage = 2;
						if (Alerts.sTextResult.isEmpty()) {
							Alerts.editInputDialog(this, this, "Add Tag", "", true, 0, R.string.hint_tag);
							break;
						}
						onDismiss(null);
					}
				} else if (stage == 2 && Alerts.isPositive()) {
					// Punctuation is stripped. Words already in the list are dropped, and new ones
					// are added at the front, checked.
					String[] words = Alerts.sTextResult.replaceAll("[.,:;()\\[\\]{}!/=#+*]", "").split(" ");
					String[] tags = mNode.getTags();
					boolean nodeTagsChanged = false;
					for (int i = words.length - 1; i >= 0; i--) {
						int found = Tools.findInStrings(Alerts.sStringsResult, words[i]);
						if (found >= 0) {
							words = Tools.remove(words, i);
						} else if (!Tools.contains(tags, words[i])) {
							tags = Tools.appendStrings(words[i], tags);
							nodeTagsChanged = true;
						}
					}
					if (nodeTagsChanged) {
						mNode.setTags(tags);
						CardNode[] familyNodes = mNode.getFamilyNodes();
						if (familyNodes != null) {
							for (CardNode node : familyNodes)
								node.setTags(tags);
						}
					}
					Boolean[] states = new Boolean[words.length];
					Arrays.fill(states, Boolean.TRUE);
					if (words.length > 0) {
						Alerts.sStringsResult = Tools.appendStrings(words, Alerts.sStringsResult);
						Alerts.sTriStateResults = Tools.appendBooleans(states, Alerts.sTriStateResults);
					}
					mComStage = 0;
					onDismiss(null);
				}
				break;
			}

			case 457: { // crop an image
				int stage = mComStage;
				if (stage == 1) {
					if (mSelIdx >= 0) {
						getWordUnderCursor(mSelIdx, true, "", false, true);
						mFileName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						// The name must be a single token ending in an image extension, standing
						// alone between spaces or line breaks.
						if (mFileName.matches("(?mi)(?<=^| |\n)([^\\n\\ >]+?)\\.(jpg|png|jpeg|gif|tif|bmp|webp|svg)(?=( |\\n|$))")) {
							mComStage = 2;
							mFullName = mNode.getDataFolderFull() + "/" + mFileName.replace("%20", " ");
							if (new File(mFullName).exists()) {
								Alerts.cropImageDialog(this, this, "Crop Image", BitmapFactory.decodeFile(mFullName), R.string.ok_button, 0,
										R.string.cancel_button);
								break;
							}
							Alerts.shortToast(mContext, R.string.warn_image_file_does_not_exist);
							break;
						}
						Alerts.shortToast(mContext, R.string.warn_select_an_image_to_crop);
					}
				} else if (stage == 2) {
					mComStage = 3;
					if (Alerts.isPositive()) {
						Bitmap croppedImage = Alerts.sCropImage.getCroppedImage();
						// The cropped image overwrites the original file.
						FileIo.writeBitmapToFile(mContext, croppedImage, mFullName);
						Alerts.sBmpResult = null;
					}
				}
				break;
			}

			case 1600: { // field context menu
				if (Alerts.isPositive() && mSelIdx >= 0) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					EditText editText = mFieldEdits[mSelIdx];
					// The first two items are matched by index and the rest by their label text.
					if (Alerts.sIntResult == 0) {
						gaUiEvent("btNFields");
						String[] counts = "2\n4\n6\n7\n8".split("\n", -1);
						Alerts.selectionDialog(mContext, mOnDismissListener, R.string.select_n_fields, counts);
						mComCode = 100;
						break;
					}
					if (Alerts.sIntResult == 1) {
						gaUiEvent("btFieldName");
						mComCode = 54;
						if (Settings.notExpertMode) {
							Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_edit_field_name, mSelIdx + 1),
									mFieldLabels[mSelIdx].getText().toString(), true, 0, R.string.hint_fieldname);
							break;
						}
						Tools.setIconAndFlagListInAlerts(mActivity);
						Alerts.editAndSelectPage(mActivity, 6, true, R.string.field_names_button, getString(R.string.enter_field_name, mSelIdx + 1),
								mFieldLabels[mSelIdx].getText().toString(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, null,
								R.string.add_name_button, 0, false, true, true, false, 0, R.string.hint_fieldname);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.replace_with_buffer_menu))) {
						gaUiEvent("btReplaceWBuffer");
						doContextItem(mSelIdx, true);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.insert_buffer_menu))) {
						gaUiEvent("btInsertBuffer");
						doContextItem(mSelIdx, false);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.copy_field_button))) {
						gaUiEvent("btCopyAll");
						clipboard.setText(editText.getText());
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.cut_field_button))) {
						gaUiEvent("btCutAll");
						clipboard.setText(editText.getText());
						editText.setText("");
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.delete_field_button))) {
						gaUiEvent("btDeleteAll");
						editText.setText("");
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.copy_button))) {
						gaUiEvent("btCopyAll");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						clipboard.setText(editText.getText().subSequence(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.cut_button))) {
						gaUiEvent("btCutAll");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						Editable text = editText.getText();
						clipboard.setText(text.subSequence(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						editText.setText(text.delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.delete_button))) {
						gaUiEvent("btDeleteEdit");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						editText.setText(editText.getText().delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.revert_changes_menu))) {
						gaUiEvent("btRevertChanges");
						editText.setText(Tools.convertToSpansIfNeeded(mContext, mDatabase.cardsForRestore[mRestoreIdx].fields[mSelIdx], mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.accept_change_marks_menu))) {
						gaUiEvent("btAcceptChangeMarks");
						String text = Tools.acceptOrDiscardMarks(Tools.convertBackIfNeeded(editText), true);
						editText.setText(Tools.convertToSpansIfNeeded(mContext, text, mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.discard_change_marks_menu))) {
						gaUiEvent("btDiscardChangeMarks");
						String text = Tools.acceptOrDiscardMarks(Tools.convertBackIfNeeded(editText), false);
						mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, text, mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.contains("Sticky Field")) {
						gaUiEvent("btSticky");
						mComCode = 304;
						// A label containing "Disable" leads to stage 2. Any other sticky label
						// updates the field through stage 7.
						mComStage = Alerts.sTextResult.contains("Disable") ? 2 : 7;
						onDismiss(null);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.change_word_type_feature_menu))) {
						mComCode = 229;
						Alerts.threeButtonsWithHelp(mContext, mOnDismissListener, R.string.card_edit_word_type_help, 0, R.string.enable_button,
								R.string.disable_button, R.string.cancel_button);
					}
				}
				break;
			}

			default:
				// Any code without a branch shows this message instead of failing silently.
				Alerts.oneButton(mContext, "OnDismiss: Com not implemented: " + mComCode, "OK");
				break;
			}
		} catch (Throwable t) {
			throw CardNode.rethrow$(t);
		}
	}

	private void finishOrSwitchCard (int result) {
		finishOrSwitchCard(result, true);
	}
	
	/**
	 * Only RESULT_CANCELED skips setResult. With mNavigateDirection 0, or with no cursor, the page
	 * finishes; otherwise it animates to a neighbouring row of the filtered list.
	 */
	private void finishOrSwitchCard (int result, boolean finish) {
		if (result != Activity.RESULT_CANCELED)
			setResult(result, getIntent());
		Settings.setLatestShareTargetPath(mCard.itemPath + "/");
		if (mNavigateDirection > 0)
			if (mNavigateDirection == 3) {
				// Delay in ms before the slide-out animation starts.
				final int STAY = 100; 
				mHandler.postDelayed(new Runnable() { public void run() {
					if (mShiftOutToLeft == null)
						initAnimations();
					mScrollView.startAnimation(mShiftOutToLeftNew);
					mNavigateDirection = 0;
				}}, STAY);
			}
			else {
				if (mCursor != null)
					mCursor.close();
				mCursor = mDatabase.queryCursor(false, false, 
						"FlashCards", new String[] { "_id" }, 
						mFilterText, null, null, null, mOrderBy, null);
				mFilterMaxPos = mCursor.getCount();
				// The position is clamped to the last row. With an empty result it becomes -1, and
				// moveToPosition below then fails, so nothing is animated.
				mFilterPos = Math.min(mFilterPos, mFilterMaxPos-1); // sicher ist sicher
				if (mShiftOutToLeft == null)
					initAnimations();
				if (mCursor.moveToPosition(mFilterPos) && (mFilterMaxPos > 0)) {
					// This branch runs unless expert mode is on and the row at mFilterPos still
					// holds the edited card.
					if ( ! ((mCursor.getInt(0) == mCardIdx) && Settings.isExpertMode)) {
						mCursor.moveToFirst();
						int i;
						// The loop looks for the edited card only among the rows before
						// mFilterPos. If it is not found, i becomes -1.
						for (i=0; i<mFilterPos; ++i)
							if (mCursor.getInt(0) == mCardIdx)
								break;
							else
								mCursor.moveToNext();
						if (i == mFilterPos)
							i = -1;
						// Direction 1 steps back and direction 2 steps forward. The position moves
						// only when the card was found before mFilterPos, and it is clamped to the
						// valid rows either way.
						if (mNavigateDirection == 1) {
							if (i != -1)
								--mFilterPos;
							mFilterPos = Math.max(mFilterPos, 0);
							mScrollView.startAnimation(mShiftOutToRight);
						}
						else if (mNavigateDirection == 2) {
							if (i != -1)
								++mFilterPos;
							mFilterPos = Math.min(mFilterPos, mFilterMaxPos-1);
							mScrollView.startAnimation(mShiftOutToLeft);
						}
					}
					else {
						// In expert mode the arrow at a list edge is dropped. For example,
						// stepping back from row 0 gives -1 and clears the left icon.
						mCardSwitchLeftId  = R.drawable.ic_button_prev;
						mCardSwitchRightId = R.drawable.ic_button_next;
						if (mNavigateDirection == 1) {
							--mFilterPos;
							if (mFilterPos >= 0)
								mScrollView.startAnimation(mShiftOutToRight);
							else
								mCardSwitchLeftId  = 0;
						}
						else if (mNavigateDirection == 2) {
							++mFilterPos;
							if (mFilterPos < mFilterMaxPos)
								mScrollView.startAnimation(mShiftOutToLeft);
							else
								mCardSwitchRightId = 0;
						}
						mCardSwitchButton.setCompoundDrawablesWithIntrinsicBounds(mCardSwitchLeftId, 0, mCardSwitchRightId, 0);
						// The switch button is hidden when neither arrow remains, or for a new
						// card.
						mCardSwitchButton.setVisibility(((mCardSwitchLeftId == 0) && (mCardSwitchRightId == 0)) || mIsNewCard ? View.GONE : View.VISIBLE);
					}
				}
			}	
		if ((mCursor == null) || (mNavigateDirection == 0)) {
			mDatabase.decRestoreIdx();
			if (mIsPlayCard)
				Alerts.longToast(mContext, R.string.info_edit_will_have_effect_later);
			Settings.setLatestShareTargetPath(mCard.itemPath + "/");
			if (finish)
				finish();
		}
		mNavigateDirection = 0;
	}

	private void startConjugatePage(boolean isBatchConjugate) {
		Tools.logLineNumber("CardEditPage");
		Class<?> nextPage = _ConjugatorPage.class;
		Intent intent = new Intent(this, nextPage);
		String verb = Html.fromHtml(mFieldEdits[1].getText().toString()).toString();
		// Non-greedy removal of {...}, (...) and [...] groups. For example, "go (went) [irr]"
		// becomes "go  ".
		verb = verb.replaceAll("(\\{.+?\\}|\\(.+?\\)|\\[.+?\\])", "");
		// Only the part before the first comma, semicolon or newline is kept. For example, "run,
		// ran" gives "run".
		verb = verb.split(",")[0].split(";")[0].split("\n")[0];
		// A selection overrides the cleaned verb. It is cut from the raw field text, without HTML
		// or bracket stripping.
		if (mFieldEdits[1].getSelectionStart() != mFieldEdits[1].getSelectionEnd())
			verb = mFieldEdits[1].getText().toString().substring(mFieldEdits[1].getSelectionStart(), mFieldEdits[1].getSelectionEnd());
		String lang2 = mNode.getLanguage2();
		intent.putExtra("verb", lang2.equals("Arabic (Ar)") ? Tools.transliterateForArabic(verb) : verb);
		intent.putExtra("language", lang2);
		if (mNode.isMappingWithVerb()) {
			// Verb mapping needs language 1 equal to language 2, a language 3 that is set and
			// differs from language 1, and a non-empty third field.
			if ( ! mNode.getLanguage1().equals(lang2)
					|| mNode.getLanguage3().isEmpty()
					|| mNode.getLanguage3().equals(mNode.getLanguage1())
					|| mFieldEdits[2].getText().toString().isEmpty()	) {
					Alerts.oneButton(mContext, R.string.warn_verb_form_requirements_missed);
					return;
				}
			intent.putExtra("translation", mFieldEdits[2].getText().toString());
			intent.putExtra("translationLanguage", mNode.getLanguage3());
		} else {
			intent.putExtra("translation", mFieldEdits[0].getText().toString());
			intent.putExtra("translationLanguage", mNode.getLanguage1());			
		}
		intent.putExtra("nodeFullPath", mNode.getFullName());
		intent.putExtra("batchConjugate", isBatchConjugate);
		startActivityForResult(intent, 10);
	}
	

	/**
	 * Returns false only when a list item is requested inside a table line, which is a line
	 * containing "|".
	 */
	private boolean moveCursorToNextLineAndCheckIfOutsideTable(boolean isForListItem) {
		mEditText = (EditText) getCurrentFocus();
		String text = mEditText.getText().toString();
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start == end) {
			end = text.indexOf("\n", start);
			if (end == -1) {
				end = text.length();
				if (end > 0)
					mEditText.getEditableText().append("\n");
			}
			if (isForListItem) {
				// The line starts after the previous newline. When there is none, -1 + 1 gives 0.
				String line = text.substring(text.lastIndexOf("\n", start-1) + 1, end);
				if (line.contains("|")) {
					Alerts.oneButton(mContext, R.string.warn_cannot_create_table_within_table);
					return false;
				}
			}
			// text is the snapshot taken before the newline append, so this clamp uses the old
			// length.
			mEditText.setSelection(Math.min(end+1, text.length()));
		}
		return true;
	}
	
	
	private char moveCursorToEOLAndReturnType () {
		mEditText = (EditText) getCurrentFocus();
		String text = mEditText.getText().toString();
		int len = text.length();
		int posEOL = mEditText.getSelectionStart();
		int pos = posEOL;
		while ((pos > 0) && (text.charAt(pos-1) != '\n'))
			--pos;
		char ret = ' ';
		String next = text.substring(pos);
		if (next.matches("(?s)(\\*|\u2684|[1aAiI]\\.) .*"))
			ret = text.charAt(pos);
		else if (pos > 0) {
			int prevEOL = pos-1;
			while ((pos > 0) && (text.charAt(pos-1) != '\n'))
				--pos;
			next = text.substring(pos);
			if (next.matches("(?s)(\\*|\u2684|[1aAiI]\\.) .*")) {
				ret = text.charAt(pos);
				posEOL = prevEOL;
			}
		}
		while ((posEOL < len) && (text.charAt(posEOL) != '\n'))
			++posEOL;
		mEditText.setSelection(posEOL);
		return ret;

	}
	
	private String extractTableConfig() {
		mEditText = (EditText) getCurrentFocus();
		String curr = mEditText.getText().toString();
		int start = curr.length();
		start = mEditText.getSelectionStart();
		while ((start > 0) && (curr.charAt(start-1) != '\n'))
			--start;
		// For a line "##[3,l]\n" starting at 0, the selection goes to 2 (the '[') and "3,l" is
		// returned. The ']' must come before a newline on the same line.
		if (curr.substring(start).startsWith("##[")) {
			int stop  = curr.indexOf(']', start);
			int nl    = curr.indexOf('\n', start);
			if ((stop > 0) && (nl > stop)) {
				mEditText.setSelection(start + 3-1);
				return curr.substring(start + 3-1 + 1, stop);
			}
		}
		else if (curr.substring(start).startsWith("##")) {
			// A bare "##" puts the cursor after it and returns "". Any other line returns null.
			mEditText.setSelection(start + 2-1 + 1);
			return "";
		}
		return null;
	}

	/**
	 * Counterpart of extractTableConfig. With the cursor on '[', the old "[...]" up to ']' is
	 * replaced, and an empty config removes it. Otherwise the config is inserted at the cursor.
	 */
	private void insertTableConfig(String config) {
		mEditText = (EditText) getCurrentFocus();
		String curr = mEditText.getText().toString();
		// -2 shows up in the log if reading the selection throws.
		int start = -2;
		try {
			int selStart = mEditText.getSelectionStart();
			if ( ! config.isEmpty())
				config = "[" + config + "]";
			start = selStart;
			int stop = start;
			if (start < curr.length() && curr.charAt(start) == '[')
				stop = curr.indexOf(']', start) + 1;
			mEditText.getEditableText().replace(start, stop, config);
		}
		catch (Exception e) {
			Tools.logProg("curr: " + curr);
			Tools.logProg("config: " + config);
			Tools.logProg("start: " + start);
			Tools.handleException(mContext, mHandler, e);
		}
	}	
	
	/**
	 * The three arrays are parallel. Only the first condition that matches the whole text is
	 * applied, and its replacement follows Matcher group syntax such as $1.
	 */
	private boolean convertListIntoStandard (String[] conditions, String[] find, String[] replace) {
		String text = mEditText.getText().toString();
		for (int i=0; i<conditions.length; ++i)
			if (text.matches(conditions[i])) {
				Pattern p = Pattern.compile(find[i]);
				Matcher m = p.matcher(text);
				StringBuffer sb = new StringBuffer();
				while (m.find())
					m.appendReplacement(sb, replace[i]);
				m.appendTail(sb);
				mEditText.setText(sb);
				return true;
			}
		return false;
	}

	
	private void startTextBlockInsert (String text, boolean isLatex) {
		// The undo state is saved before the text changes.
		addCurrentToUndoList();
		Alerts.sTextResult = text;
		setEditTextStartEnd();
		if (mEditText != null) {
			mIsLatexInsertText = isLatex;
			mComCode  = 57;
			mComStage = 1;
			// Calls the dismiss handler directly, so stage 1 of command 57 runs as if a dialog had
			// closed.
			onDismiss(null);
		}
		else
			Alerts.shortToast(mContext, "Cursor not in edit field");
	
	}
	
	private void setEditTextStartEnd () {
		setEditTextStartEnd(-1);
	}
	
	private void setEditTextStartEnd (int pos) {
		mEditText = pos == -1 ? (EditText) getCurrentFocus() : mFieldEdits[pos];
		if (mEditText != null) {
			mSelectionStart = mEditText.getSelectionStart();	
			mSelectionEnd = mEditText.getSelectionEnd();
			int textLen = mEditText.getText().length();
			// Selection positions can be -1 and can be outside the text. They are clamped to [0,
			// length] with end >= start. For example, -1/-1 on length 5 gives 0/0.
			mSelectionStart = Math.min(Math.max(0, mSelectionStart), textLen);
			mSelectionEnd   = Math.min(Math.max(mSelectionEnd, mSelectionStart), textLen);
		}
	}
	
	private void makeSelectionPhrase() {
		int start = mFieldEdits[mSelIdx].getSelectionStart();
		int end   = mFieldEdits[mSelIdx].getSelectionEnd();
		// At least two characters must be selected.
		if ((end - start) > 1) {
			String text = mFieldEdits[mSelIdx].getText().toString().substring(start, end).trim();
			Locale loc = _ItemListPage.getLanguageLocale(getLanguageVoice(mSelIdx));
			if (loc == null)
				loc = Locale.US;
			// The first letter is uppercased with the field's voice locale, or US, and a period is
			// appended. For example, "hello world" becomes "Hello world.".
			String first = text.substring(0, 1).toUpperCase(loc);
			text = first + text.substring(1) + ".";
			String html = addSpacesIfNeeded(mFieldEdits[mSelIdx].getText().toString(), text, start, end); 
			mFieldEdits[mSelIdx].getText().replace(start, end, html);
			mFieldEdits[mSelIdx].setSelection(start, start + html.length());
			// Wizard mode 3 (first two fields) or 4 (first three) adds the "S" flag to field 4
			// once.
			if ((mNode.getWizMod() == 3 && mSelIdx < 2) || (mNode.getWizMod() == 4 && mSelIdx < 3)) {
				if ( ! mFieldEdits[4].getText().toString().contains("S"))
					mFieldEdits[4].setText(mFieldEdits[4].getText().insert(0, "S"));
			}
		} 
		else      
			Alerts.shortToast (mContext, "Nothing selected, no phrase conversion..");
	}
	
	private String addSpacesIfNeeded (String text, String html, int start, int end) {
		// A space is prepended when the selection directly follows a non-space, non-newline
		// character.
		if ((start > 0) && (text.charAt(start-1) != ' ') && (text.charAt(start-1) != '\n'))
			html = " " + html;
		if ((end < text.length()-1) && (text.charAt(end+1) != ' ') && (text.charAt(end+1) != '\n')
				&& (text.charAt(end+1) != '.') && (text.charAt(end+1) != ',')
				&& (text.charAt(end+1) != ':') && (text.charAt(end+1) != ';'))
			html = html + " ";
		return html;
	}
	
	private int getFocusedIdx () {
		View focus = getCurrentFocus();
		// View tags are 1-based, so this returns the 0-based field index, or -1 when nothing is
		// focused or the focused view has no tag.
		return (focus != null) && (focus.getTag() != null) ? ((Integer) focus.getTag()).intValue()-1 : -1;
	}

	private void comMoreMenu () {
		// The enriched menu texts are built once and then reused.
		if (MORE_TEXTS == null) {
			MORE_TEXTS = getResources().getTextArray(R.array.more_items_edit);
			for (int i=0; i<MORE_TEXTS.length; ++i)
				MORE_TEXTS[i] = Tools.enrichText(mContext, MORE_TEXTS[i], false);
		}
		switch (mComStage) {
			case 0:
				ArrayList<CharSequence> contentList = new ArrayList<>();
				contentList.add(MORE_TEXTS[16]);
				if (Settings.notExpertMode) {
					contentList.add(MORE_TEXTS[0]);
					contentList.add(MORE_TEXTS[17]);
					contentList.add(MORE_TEXTS[11]);
					contentList.add(MORE_TEXTS[12]);
					contentList.add(MORE_TEXTS[2]);
					contentList.add(MORE_TEXTS[7]);
					if (Settings.sMoveCtxHelp)
						contentList.add(MORE_TEXTS[13]);
					contentList.add(MORE_TEXTS[18]);
					contentList.add(MORE_TEXTS[10]);
				} 
				else {
					contentList.add(MORE_TEXTS[15]);
					if (Settings.sMoveCtxHelp)
						contentList.add(MORE_TEXTS[13]);
					contentList.add(MORE_TEXTS[18]);
					contentList.add(MORE_TEXTS[9]);
					contentList.add(MORE_TEXTS[10]);
				}
				contentList.add(MORE_TEXTS[1]);
				CharSequence[] content = new CharSequence[contentList.size()]; 
				for (int i=0; i<contentList.size(); ++i)
					content[i] = contentList.get(i);
			// mMtViewIds must follow the order of R.array.more_items_edit, because the chosen
			// index i below maps to mMtViewIds[i].
			mMtViewIds = new int[] { 
					R.id.text_blocks_button,
					R.id.buffer_button,
					R.id.swap_button,
					R.id.add_mmf_button,
					R.id.take_photo_button,
					R.id.record_audio_button,
					R.id.text_blocks_button,
					R.id.cloze_assistant_button,
					R.id.search_button,				
					R.id.config_button,
					R.id.prefs_button,				
					R.id.add_style_button,
					R.id.add_media_button,
					R.id.help_button,
					R.id.lookup_button,
					R.id.tip_button,
					R.id.faq_button,
					R.id.add_symbol_button,
					R.id.menu_help_button,
					};
				mComStage = 1;
				if (Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mTitlebar, 2, mEnableContextHelp, R.style.pull_down_animation);
				else
					Alerts.sAnimationId = R.style.more_menu_animation;
				Alerts.selectionDialog(mContext, mOnDismissListener, mEnableContextHelp ? getString(R.string.title_show_context_help_of) : "", content, false);
				Tools.rotateView(mMoreMenuButton, true, false);
				break;
			case 1:
				Tools.rotateView(mMoreMenuButton, false, false);
				if (Alerts.isPositive()) {
					String[] item = getResources().getStringArray(R.array.more_items_edit);
					for (int i=0; i<item.length; ++i)
						try {
							// The chosen item is found by suffix match against the raw array
							// strings.
							if (item[i].endsWith(Alerts.sTextResult.trim())) {
								onClick(mMtViewIds[i]);
								if (mEnableContextHelp)
									mComCode = 134;
								break;
							}
						} 
						catch (Exception e) {
							Tools.handleException(mContext, mHandler, e, "item: " + item[i], false);
						}
				}
				break;
		}
	}
	
	
	private void setStickyIcon (int idx, boolean on) {
		if (on)
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_button_sticky, 0);
		else if (Tools.sIsTablet)
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_non_sticky, 0);
		else
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}


    /**
     * Builds the change list for the save dialog and opens the matching dialog. A negative
     * countFrom is the pass for this card; countFrom >= 0 is a peer pass, whose title and icon
     * come from mPeerLevels[countFrom]. Returns true when there is something to save; with no
     * change flags, no new card and no cloze assistant changes it touches nothing and returns
     * false.
     */
    private boolean updateTargetAll(
            int countFrom, int countTo,
            boolean noChecksPreset) {
        boolean
            success = false;
        // Only the own-card pass of a new card counts as new; peer passes never offer activation.
        boolean
            isNewCard =
                mIsNewCard && countFrom < 0;
        // All list fields are replaced on every call, so entries from an earlier call never leak
        // into this dialog.
        if (! mCardChangeFlags.isEmpty()) {
            mSeqs = new ArrayList<>(16);
            mIdxs = new ArrayList<>(16);
            mChecks = new ArrayList<>(16);
            mDepends = new ArrayList<>(16);
            mBgs = new ArrayList<>(16);
            mMarks = new ArrayList<>(16);
            mSeqsAll = new ArrayList<>(16);
            mIdxsAll = new ArrayList<>(16);
            mChecksAll = new ArrayList<>(16);
            mDependsAll = new ArrayList<>(16);
            mBgsAll = new ArrayList<>(16);
            mMarksAll = new ArrayList<>(16);

            // Eight field slots per card: slot block 0 for this card and block i + 1 for peer i.
            // This matches the i + 1 passed to updateTargetAppend. Example: 2 peers give 24 slots.
            // The changed copy starts as all nulls of the same size.
            mTargetUnchanged =
                new String[(mNumPeers + 1) * 8];
            mTargetChanged =
                mTargetUnchanged.clone();
            mTargetTagsUnchanged =
                mDatabase.cardsForRestore[mRestoreIdx].tags;
            mTargetTagsChanged =
                mCard.tags;
            // The Direct values decide below whether a change entry is added. The effective
            // values, which take mNode into account, and the inherited flags are only used for the
            // displayed text.
            mTargetAnswerModeDirectUnchanged = mDatabase.cardsForRestore[mRestoreIdx].answerMode;
            mTargetAnswerModeDirectChanged = mCard.answerMode;
            mTargetAnswerModeUnchanged = mDatabase.cardsForRestore[mRestoreIdx].getAnswerMode(mNode);
            mTargetAnswerModeChanged = mCard.getAnswerMode(mNode);
            mIsTargetAnswerModeInheritedChanged = mCard.isAnswerModeInherited();
            mIsTargetAnswerModeInheritedUnchanged = mDatabase.cardsForRestore[mRestoreIdx].isAnswerModeInherited();
            mTargetLearningLevelDirectUnchanged =
                mDatabase.cardsForRestore[mRestoreIdx].learningLevel;
            mTargetLearningLevelDirectChanged =
                mCard.learningLevel;
            mTargetLearningLevelUnchanged = mDatabase.cardsForRestore[mRestoreIdx].getLearningLevel(mNode);
            mTargetLearningLevelChanged = mCard.getLearningLevel(mNode);
            mIsTargetLearningLevelInheritedChanged = mCard.isLearningLevelInherited();
            mIsTargetLearningLevelInheritedUnchanged = mDatabase.cardsForRestore[mRestoreIdx].isLearningLevelInherited();

            CardNode
                workNode = mNode;
            int
                level;
            int
                i = countFrom;
            try {
                for (; i < countTo; i++) {
                    // i = -1 stands for this card, treated as level 3. A peer stored as level 3 is
                    // mapped to 2, which neither branch below handles, so such peers are skipped
                    // through the null check.
                    level =
                        i < 0 ? 3 :
                            mPeerLevels[i] == 3 ?
                                2 :
                            mPeerLevels[i];
                    String[]
                        targetChangedClone = null,
                        targetUnchangedClone = null,
                        peerCloneUnchanged = null;
                    // levels 0 and 1 take the peer card's fields, levels 3 and 4 this card's
                    if (level == 0 ||
                            level == 1) {
                        targetUnchangedClone = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                        targetChangedClone = mCard.fields;
                        peerCloneUnchanged = mPeerCards[i].fields.clone();
                        // Where a field is forced to be a twin, the peer's old value is replaced
                        // by this card's old value, so the peer is treated as having matched this
                        // card.
                        if(mEnforceFieldToBeTwin != null) {
                            for (int ii = 0; ii < 8; ii++) {
                                peerCloneUnchanged[ii] =
                                    ! mEnforceFieldToBeTwin[ii] ? peerCloneUnchanged[ii] :
                                        targetUnchangedClone[ii];
                            }
                        }
                        workNode =
                            mTopNode.getNode(mPeerCards[i].itemPathElems);
                    }
                    if (level == 3 ||
                            level == 4) {
                        targetUnchangedClone = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                        targetChangedClone = mCard.fields;
                        peerCloneUnchanged = targetUnchangedClone.clone();
                        workNode = mNode;
                    }
                    // An unreachable peer ends the whole loop through the catch below; later peers
                    // are not processed. The tags, level and mode entries and the dialog still
                    // follow with what was collected so far.
                    if (workNode == null) {
                        Alerts.oneButton(mContext, R.string.warn_one_of_the_cards_to_be_updated_was_not_accessible);
                        Settings.setGeneralFlag(2);
                        throw new Exception("updateTargetAll: card not accessible");
                    }
                    if (targetChangedClone == null) {
                        continue;
                    }
                    updateTargetAppend(
                        level,
                        targetUnchangedClone,
                        targetChangedClone,
                        peerCloneUnchanged, workNode,
                        i + 1, countFrom >= 0,
                        isNewCard);
                }
            }
            catch (Exception ex) {
                // Logs the index of the card that failed: -1 is this card, otherwise the peer
                // index.
                Tools.logProg("cardIdx: " + i);
                Tools.handleException(mContext, mHandler, ex);
            }
            // The three entries are each inserted at the end of the first group, so they appear in
            // the order learning level, answer mode, tags.
            if (mTargetLearningLevelDirectUnchanged !=
                        mTargetLearningLevelDirectChanged) {
                addLearningLevelChange();
            }
            if (mTargetAnswerModeDirectUnchanged !=
                        mTargetAnswerModeDirectChanged) {
                addAnswerModeChange();
            }
            if (! mTargetTagsUnchanged.equals(
                mTargetTagsChanged)) {
                addTagsChange();
            }
            if (mSeqs.size() > 0) {
                if (isNewCard) {
                    addCardActivation();
                }
                int
                    cnt = mSeqs.size();
                CharSequence[]
                    changeSeqs = new CharSequence[cnt];
                boolean[]
                    changeChecks = new boolean[cnt];
                boolean[]
                    checkDeps = new boolean[cnt];
                mTargetIdx = new int[cnt];
                mTargetChangedViaIdx = new String[cnt];
                // 1004 marks the tags entry, 1003 the learning level entry
                boolean
                    forceCheck =
                        mIdxs.contains(1004)
                            || mIdxs.contains(1003);
                for (int j = 0; j < cnt; j++) {
                    // Indices of 1000 and above are the non-field entries added in this class
                    // (activation 1000/1001, mode 1002, level 1003, tags 1004). For those entries,
                    // mTargetChangedViaIdx stays null.
                    mTargetIdx[j] = mIdxs.get(j);
                    // indices below 1000 refer to card fields
                    if (mTargetIdx[j] >= 0 && mTargetIdx[j] < 1000) {
                        mTargetChangedViaIdx[j] = mTargetChanged[mTargetIdx[j]];
                    }
                    changeSeqs[j] = mSeqs.get(j);
                    // noChecksPreset clears every tick. Otherwise, entries with a negative index
                    // are also ticked when tags or learning level changed.
                    changeChecks[j] =
                        ! noChecksPreset && (mChecks.get(j) ||
                            mIdxs.get(j) < 0 && forceCheck);
                }
                // The "show all" button is offered only when there are twins or siblings, or in
                // expert mode; otherwise it is cancel.
                boolean
                    isSingle = (mNumTwins + mNumSiblings) == 0;
                boolean
                    hasFamily = Settings.isExpertMode || ! isSingle;
                int
                    alternateTextResId = hasFamily
                        ? R.string.show_all_button : R.string.cancel_button;
                // Assigned even when no dialog opens below.
                Alerts.sCheckedResults = changeChecks;
                if (hasFamily) {
                    // The own-card dialog depends on mShowConfirmationDlg; the peer dialog opens
                    // regardless of it.
                    if (countFrom < 0) {
                        if (mShowConfirmationDlg) {
                            if (isNewCard) {
                                mCommitThisCard = true;
                                Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    0,
                                    getString(isSingle
                                        ? R.string.save_new_card : R.string.save_new_cards),
                                    R.string.save_changes_help, changeSeqs, changeChecks,
                                    R.string.ok_button, R.string.create_next_button, R.string.discard_button,
                                    mDepends, mBgs, mChecks);
                            }
                            else {
                                Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    0,
                                    getString(R.string.save_changes_in), R.string.save_changes_help,
                                    changeSeqs, changeChecks, R.string.ok_button, alternateTextResId, R.string.discard_button,
                                    mDepends, mBgs, mChecks);
                            }
                        }
                    }
                    else {
                        mJumpTitle =
                            getString(mPeerLevels[countFrom] ==
                                1 ? R.string.title_update_sibling_in
                                : R.string.title_update_twin_in);
                        mIconId =
                            mPeerLevels[countFrom] ==
                                1 ?
                                    R.drawable.ic_button_siblings :
                                    R.drawable.ic_button_twins;
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                            mIconId,
                            mJumpTitle, R.string.goto_family_help, changeSeqs, changeChecks,
                            R.string.ok_button, R.string.cancel_button, R.string.show_all_button,
                            mDepends, mBgs, mChecks);
                    }
                }
                else {
                    if (mShowConfirmationDlg) {
                        // Uses mIsNewCard rather than isNewCard. With no confirmation dialog,
                        // mCommitThisCard keeps its previous value.
                        mCommitThisCard =
                            mIsNewCard ? true : false;
                        Alerts.threeButtons(mContext, mOnDismissListener,
                            R.string.save_changes, R.string.ok_button,
                            mIsNewCard ? R.string.create_next_button
                                : alternateTextResId, R.string.discard_button);
                    }
                }
            }
            else {
                Alerts.shortToast(mContext, R.string.info_nothing_to_save);
            }
            success = mSeqs.size() > 0;
        }
        else if (isNewCard || mHasClozeAssistantChanges) {
            Tools.logProg("isNewCard in updateTargetAll");
            int
                idx = 0;
            mSeqs = new ArrayList<>(idx);
            mIdxs = new ArrayList<>(idx);
            mChecks = new ArrayList<>(idx);
            mDepends = new ArrayList<>();
            mBgs = new ArrayList<>();
            mTargetChanged = new String[0];
            mTargetUnchanged = mTargetChanged.clone();
            if (isNewCard) {
                addCardActivation();
            }
            // "Activate all" needs cloze assistant changes and either a new card or newly added
            // cloze cards. It lands after the single activation entry because both insert at the
            // end of the list.
            if (isNewCard || mNewClozeCardsAdded) {
                if (mHasClozeAssistantChanges) {
                    addCardActivationAll();
                }
            }
            CharSequence[]
                changeSeqs = new CharSequence[0];
            boolean[]
                changeChecks = new boolean[0];
            mTargetIdx = new int[0];
            mTargetChangedViaIdx = new String[0];
            // At most two entries are shown; only the first has a preset tick and an index, and
            // its changed value stays null.
            if (mSeqs.size() > 0) {
                changeSeqs = new CharSequence[1];
                changeChecks = new boolean[1];
                changeSeqs[0] =
                    mSeqs.get(0);
                changeChecks[0] =
                    ! noChecksPreset && mChecks.get(0);
                mTargetIdx = new int[1];
                mTargetIdx[0] = mIdxs.get(0);
                mTargetChangedViaIdx = new String[1];
            }
            if (mSeqs.size() > 1) {
                changeSeqs =
                    Tools.appendCharSequences(changeSeqs, mSeqs.get(1));
                changeChecks =
                    new boolean[]{changeChecks[0], false};
            }
            // Always commits on this path and always returns true, even when no entry was added
            // and the dialog lists nothing.
            mCommitThisCard = true;
            if (mShowConfirmationDlg) {
                if (isNewCard || mNewClozeCardsAdded) {
                    if (changeSeqs.length > 1) {
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0,
                            getString(R.string.keep_new_card),
                            R.string.save_changes_help, changeSeqs, changeChecks, R.string.ok_button,
                            R.string.create_next_button, R.string.discard_button, mDepends, mBgs, mChecks);
                    }
                    else {
                        Alerts.threeButtons(mContext, mOnDismissListener, getText(R.string.keep_new_card), "",
                            R.string.ok_button, R.string.create_next_button, R.string.discard_button,
                            changeSeqs, changeChecks);
                    }
                }
                else {
                    if (changeSeqs.length > 1) {
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0,
                            getString(R.string.save_changes_in), R.string.save_changes_help,
                            changeSeqs, changeChecks, R.string.ok_button, R.string.cancel_button, 0,
                            mDepends, mBgs, mChecks);
                    }
                    else {
                        Alerts.threeButtons(mContext, mOnDismissListener, getText(R.string.leave_card_edit), "",
                            R.string.ok_button, R.string.cancel_button, 0, changeSeqs, changeChecks);
                    }
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Inserts the "activate this card" entry (index 1000). It is ticked by default only when the
     * database activates new cards and expert mode is on.
     */
    private void addCardActivation() {
        CharSequence
            changeText;
        int
            idx = searchEndOfFirstIdx();
        int
            activationIdx = 1000;
        changeText =
            Tools.enrichHtmlText(mContext,
                "[[r.ic_button_commit]] Activate this card",
                false);
        mSeqs.add(idx, changeText);
        mIdxs.add(idx, activationIdx);
        mChecks.add(idx,
            mDatabase.getActivateNewCard() && Settings.isExpertMode);
        mDepends.add(idx, 0);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Same as addCardActivation, for all cards, under index 1001.
     */
    private void addCardActivationAll() {
        CharSequence
            changeText;
        int
            idx = searchEndOfFirstIdx();
        int
            activationIdx = 1001;
        String
            target = "all";
        changeText =
            Tools.enrichHtmlText(mContext,
                "[[r.ic_button_commit]] Activate " + target + " cards",
                false);
        mSeqs.add(idx, changeText);
        mIdxs.add(idx, activationIdx);
        mChecks.add(idx,
            mDatabase.getActivateNewCard() && Settings.isExpertMode);
        mDepends.add(idx, 0);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the tags entry (1004) as a colored diff of the old against the new tag string.
     */
    private void addTagsChange() {
        SpannableStringBuilder
            changeSeq;
        String
            targetTagNameUnchanged = mTargetTagsUnchanged.replace(" ", " | "),
            targetTagNameChanged = mTargetTagsChanged.replace(" ", " | ");
        DiffMatchPatch
            dmp;
        LinkedList<DiffMatchPatch.Diff>
            diffs;
        dmp = new DiffMatchPatch();
        diffs = dmp.diffMain(
            targetTagNameUnchanged, targetTagNameChanged);
        // Merges character-level edits into whole-word chunks so the diff stays readable.
        dmp.diffCleanupSemantic(diffs);
        changeSeq =
            new SpannableStringBuilder(Html.fromHtml(DiffFormat.prettyHtmlColored(diffs)));
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1004);
        mChecks.add(idx, true);
        // Also ticks the first entry of the list. The list is never empty here because of the
        // insert just above.
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the answer mode entry (1002): the old value in grey with strikethrough, the new
     * value on the next line. Each value is italic when inherited and bold when set directly. The
     * effective modes must be valid indices into the short-name array.
     */
    private void addAnswerModeChange() {
        SpannableStringBuilder
            changeSeq;
        String
            targetUnchanged,
            targetChanged;
        final String[]
            answerModeShort = getResources().getStringArray(R.array.answer_mode_short_entries);
        targetUnchanged = answerModeShort[mTargetAnswerModeUnchanged];
        changeSeq = new SpannableStringBuilder(targetUnchanged);
        int
            endIndex = changeSeq.length();
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetAnswerModeInheritedUnchanged ? Typeface.ITALIC : Typeface.BOLD),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new StrikethroughSpan(), 0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new ForegroundColorSpan(Color.rgb(180, 180, 180)),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        targetChanged =
            answerModeShort[mTargetAnswerModeChanged];
        changeSeq.append("\n").append(targetChanged);
        // endIndex + 1 skips the newline, so only the new value gets this style.
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetAnswerModeInheritedChanged ? Typeface.ITALIC : Typeface.BOLD),
            endIndex + 1, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shrinks the whole two-line entry, old and new value alike.
        changeSeq.setSpan(
            new RelativeSizeSpan(0.8F), 0, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1002);
        mChecks.add(idx, true);
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the learning level entry (1003), laid out like the answer mode entry.
     */
    private void addLearningLevelChange() {
        SpannableStringBuilder
            changeSeq;
        int
            endIndex;
        String
            targetUnchanged,
            targetChanged;
        boolean
            isLanguageStack = mNode.isLanguageStack();
        String[]
            items = getResources().getStringArray(
                isLanguageStack ?
                    R.array.language_learning_level_entries :
                    R.array.learning_level_entries);
        // "Level not set" becomes element 0, shifting the resource entries up by one for the
        // indices from Card.getLearningLevelIdx.
        items =
            Tools.appendStrings("Level not set", items);
        targetUnchanged = items[Card.getLearningLevelIdx(mTargetLearningLevelUnchanged)];
        changeSeq = new SpannableStringBuilder(targetUnchanged);
        endIndex = changeSeq.length();
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetLearningLevelInheritedUnchanged ? Typeface.ITALIC : Typeface.BOLD),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new StrikethroughSpan(), 0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new ForegroundColorSpan(Color.rgb(180, 180, 180)),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        targetChanged =
            items[Card.getLearningLevelIdx(mTargetLearningLevelChanged)];
        changeSeq.append("\n").append(targetChanged);
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetLearningLevelInheritedChanged ? Typeface.ITALIC : Typeface.BOLD),
            endIndex + 1, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new RelativeSizeSpan(0.8F), 0, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1003);
        mChecks.add(idx, true);
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    // position of the first entry with depend style 2, or the end of the list
    private int searchEndOfFirstIdx() {
        // Returns the list size when no entry has style 2. Example: depends [0, -1, 2, 2] gives 2,
        // so a new entry goes between the -1 and the first 2.
        int
            idx = mDepends.size();
        for (int i = 0; i < mDepends.size(); i++) {
            if (mDepends.get(i) == 2) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Appends the header and field rows of card masterIdx to both row lists and fills its 8 target
     * slots. The pending flags make sure each card header is added at most once per list.
     */
    private void updateTargetAppend(int mergeMode, final String[] uniseDefaults, final String[] unisedContents,
                                    String[] masterFields, CardNode node, int masterIdx, boolean mode, boolean yes) {
        int LIGHT_GREEN = Color.rgb(150, 255, 150);
        int MED_GREEN = Color.rgb(100, 255, 100);
        int DARK_GREEN = Color.rgb(0, 80, 0);

        int LIGHT_BLUE = Color.rgb(200, 200, 255);
        int MED_BLUE = Color.rgb(150, 150, 255);
        int DARK_BLUE = Color.rgb(0, 0, 128);

        int LIGHT_PURPLE = Color.rgb(255, 150, 255);
        int MED_PURPLE = Color.rgb(255, 100, 255);
        int DARK_PURPLE = Color.rgb(64, 0, 64);

        int LIGHT_RED = Color.rgb(255, 150, 150);
        int MED_RED = Color.rgb(255, 100, 100);
        int DARK_RED = Color.rgb(128, 0, 0);

        // colors for fields taken over without merging
        int colorDark = DARK_GREEN;
        // Modes 0 and 1 use blue with a dark blue text colour. Modes 3 and 4 use green. Any other
        // mode passes 0 for all three colours.
        int colorLight = LIGHT_BLUE;
        int colorMed = MED_BLUE;

        if (mergeMode != 0 && mergeMode != 1) {
            if (mergeMode != 3 && mergeMode != 4) {
                colorLight = 0;
                colorMed = 0;
                colorDark = 0;
            } else {
                colorLight = LIGHT_GREEN;
                colorMed = MED_GREEN;
            }
        } else {
            colorDark = DARK_BLUE;
        }

        DiffMatchPatch dmp = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> diffsMore;
        String name = mergeMode == 3 ? "This Card" : node.getName();
        SpannableStringBuilder last = null;
        SpannableStringBuilder seq;
        SpannableStringBuilder seqAll;
        int lastIdxAll = 0;
        int lastIdx = 0;
        boolean allEmpty = true;
        boolean headerPending = true;
        boolean changedAdded = false;
        boolean headerAllPending = true;
        boolean fieldAllAdded = false;
        for (int i = 0; i < 8; i++) {
            // merge
            int finalIdx = masterIdx * 8 + i;
            // Both targets start as the master value. A field skipped below keeps it unchanged.
            mTargetUnchanged[finalIdx] = masterFields[i];
            mTargetChanged[finalIdx] = masterFields[i];
            boolean deleteField = false;
            if (mNode.isClozeNode()) {
                // This sets change flag 0 before the flag test below, so the cleared first field
                // still goes through the diff branch.
                if (i == 0 && masterIdx == 0 &&
                        mDeleteClozeCardWithOutClozeIdx != null && mDeleteClozeCardWithOutClozeIdx &&
                        unisedContents[1].equals("")) {
                    // delete first field of first card when no fill in first blank yet
                    mTargetChanged[finalIdx] = "";
                    mCardChangeFlags.set(0);
                    deleteField = true;
                }
                // For every card but the first, field 1 is skipped entirely: no target change, no
                // row, and no effect on allEmpty.
                if (i == 1 && masterIdx != 0) continue;
            }
            String header = node.getFieldNames()[i];
            boolean merged = false;

            // compare & merge
            if (mCardChangeFlags.get(i)) {
                // The diff runs from defaults to the new content, which is "" when the field is
                // being deleted.
                diffsMore = dmp.diffMain(uniseDefaults[i], deleteField ? "" : unisedContents[i]);
                dmp.diffCleanupSemantic(diffsMore);
                if (masterFields[i].equals(uniseDefaults[i])) {
                    // master unchanged; just take slave
                    seq = DiffFormat.prettySpannable(diffsMore, colorDark, colorLight, colorMed, true);
                    seqAll = DiffFormat.prettySpannable(diffsMore, colorDark, colorLight, colorMed, false);
                    // no merging
                    mTargetChanged[finalIdx] = unisedContents[i];
                } else if (!unisedContents[i].equals(masterFields[i])) {
                    // Both changed differently --> patch master with override
                    // leads to slave target with possible merge conflicts
                    Object[] results = dmp.patchApply(dmp.patchMake(uniseDefaults[i], diffsMore), masterFields[i]);
                    // patch_apply returns the patched text and one success flag per patch. Any
                    // false flag makes the result a conflict.
                    boolean allApplied = true;
                    for (boolean b : (boolean[]) results[1]) {
                        allApplied &= b;
                    }
                    String targetWithConflictMarks = (String) results[0];
                    // This must run before the overwrite below. At this point the slot still holds
                    // the master value, or "" when the field is being deleted. True means patching
                    // left that value untouched.
                    boolean mergesUnchanged = targetWithConflictMarks.equals(mTargetChanged[finalIdx]);
                    mTargetChanged[finalIdx] = targetWithConflictMarks;
                    // The display is re-diffed against the master rather than the defaults, so the
                    // rows show what the merge changes in the master.
                    diffsMore = dmp.diffMain(masterFields[i], targetWithConflictMarks);
                    dmp.diffCleanupSemantic(diffsMore);
                    if (allApplied) {
                        // merged without conflicts
                        seq = DiffFormat.prettySpannable(diffsMore, DARK_PURPLE, LIGHT_PURPLE, MED_PURPLE, true);
                        seqAll = DiffFormat.prettySpannable(diffsMore, DARK_PURPLE, LIGHT_PURPLE, MED_PURPLE, false);
                    } else {
                        // merge conflicts
                        seq = DiffFormat.prettySpannable(diffsMore, DARK_RED, LIGHT_RED, MED_RED, true);
                        seqAll = DiffFormat.prettySpannable(diffsMore, DARK_RED, LIGHT_RED, MED_RED, false);
                        // When no patch landed, the diff would show nothing, so the whole entry is
                        // painted red instead.
                        if (mergesUnchanged) {
                            seq.setSpan(new ForegroundColorSpan(DARK_RED), 0, seq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seq.setSpan(new BackgroundColorSpan(LIGHT_RED), 0, seq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seqAll.setSpan(new ForegroundColorSpan(DARK_RED), 0, seqAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seqAll.setSpan(new BackgroundColorSpan(LIGHT_RED), 0, seqAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    merged = true;
                } else {
                    // Both changed but same values
                    seq = new SpannableStringBuilder(masterFields[i]);
                    seqAll = new SpannableStringBuilder(seq);
                    // no merging
                }
            } else {
                seq = new SpannableStringBuilder(masterFields[i]);
                seqAll = new SpannableStringBuilder(seq);
            }   //if (cardChanged)

            // track whether all target fields of this card are empty
            if (allEmpty && mTargetChanged[finalIdx].equals("")) {
                allEmpty = true;
            } else {
                allEmpty = false;
            }

            // card header
            last = formatCardName(name, mergeMode);
            // A header is rebuilt on every pass so that last always points at a fresh copy. Only
            // the first one is stored.
            if (headerPending) {
                mSeqs.add(last);
                // Header rows use negative indices, -1 - masterIdx, so card 0 is -1. Field rows
                // use finalIdx, which is 0 or more. In mDepends a header gets masterIdx + 1 and
                // its fields get -(masterIdx + 1), which links them by magnitude.
                mIdxs.add(-1 - masterIdx);
                mChecks.add(yes);
                mDepends.add(masterIdx + 1);
                mBgs.add(mBgs.size() == 0 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line);
                lastIdx = mChecks.size() - 1;
                headerPending = false;
            }

            // changed entries
            boolean yesCur = !masterFields[i].equals(mTargetChanged[finalIdx]) || merged;
            // Read as (yesCur && !yes) || merged. A merged field is always listed. Another changed
            // field is listed only when the card itself is not preselected by yes.
            if (yesCur && !yes || merged) {
                mShowConfirmationDlg |= merged || masterIdx > 0;
                formatEntry(seq, header, name, mergeMode, yesCur);
                mSeqs.add(seq);
                mIdxs.add(finalIdx);
                mChecks.add(true);
                mChecks.set(lastIdx, true);
                mDepends.add(-masterIdx - 1);
                // The first changed entry decides the line on the row before it. Every later entry
                // clears the line on its predecessor.
                mBgs.set(mBgs.size() - 1, !changedAdded && mBgs.size() > 1 ? R.drawable.ic_cardlist_top_line : R.drawable.ic_cardlist_transparent);
                mBgs.add(R.drawable.ic_cardlist_transparent);
                changedAdded = true;
            }

            // all fields
            if (masterFields[i].equals("") && unisedContents[i].equals("") &&
                    uniseDefaults[i].equals("")) continue;
            // copy of header in separate array
            if (headerAllPending) {
                mSeqsAll.add(last);
                mIdxsAll.add(-1 - masterIdx);
                mChecksAll.add(false);
                lastIdxAll = mChecksAll.size() - 1;
                mDependsAll.add(masterIdx + 1);
                mBgsAll.add(mBgs.size() == 0 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line);
            }
            // copy of field in separate array
            formatEntry(seqAll, header, name, mergeMode, yesCur);
            // Unchanged fields are shown grey at 0.8 size. Changed fields are shown at 0.9.
            if (!yesCur) {
                seqAll.setSpan(new ForegroundColorSpan(Color.rgb(0xa8, 0xa8, 0xa8)), 0, seqAll.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                seqAll.setSpan(new RelativeSizeSpan(0.8f), 0, seqAll.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                seqAll.setSpan(new RelativeSizeSpan(0.9f), 0, seqAll.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            mSeqsAll.add(seqAll);
            mIdxsAll.add(finalIdx);
            mChecksAll.add(yesCur);
            if (yesCur) mChecksAll.set(lastIdxAll, true);
            mDependsAll.add(-masterIdx - 1);
            // The first field row of the card gives the row before it, its header, the top
            // background.
            mBgsAll.set(mBgsAll.size() - 1, !fieldAllAdded ? R.drawable.ic_cardlist_top : R.drawable.ic_cardlist_transparent);
            mBgsAll.add(R.drawable.ic_cardlist_transparent);
            headerAllPending = false;
            fieldAllAdded = true;
        }   //for fields

        // mark card header with delete icon when all its fields end up empty
        if (allEmpty) {
            // The delete icon replaces the last trailing space of the header. Because last is a
            // newer copy than the stored header, both stored rows are replaced with it.
            int pos = last.length();
            last.setSpan(new ImageSpan(mContext, R.drawable.ic_button_delete), pos - 1, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSeqs.remove(lastIdx);
            mSeqs.add(lastIdx, last);
            mSeqsAll.remove(lastIdxAll);
            mSeqsAll.add(lastIdxAll, last);
        }
    }

    private SpannableStringBuilder formatCardName(String name, int mergeMode) {
        // Produces " [mode icon] " + name + "  ". Mode 1 gets the siblings icon, mode 0 the twins
        // icon, and any other mode the edit icon.
        CharSequence nameWithIcons = Tools.addIconsCurly(mContext, name, 1);
        int COLOR_HEADER = Color.rgb(0xc8, 0xc8, 0xc8);
        int COLOR_HEADER_ICON = Color.rgb(0xf0, 0xf0, 0xf0);
        String pre = "    ";
        SpannableStringBuilder str = new SpannableStringBuilder(pre);
        int icon = mergeMode == 1 ? R.drawable.ic_siblings_small :
                mergeMode == 0 ? R.drawable.ic_twins_small : R.drawable.ic_edit_small;
        str.setSpan(new ImageSpan(mContext, icon), 0, pre.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The first space carries the icon and the name goes after the second space. The two
        // trailing spaces remain, and the last one can later carry the delete icon.
        str.insert(2, nameWithIcons);
        str.setSpan(new RelativeSizeSpan(0.90f), pre.length() - 3, name.length() + pre.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, name.length() + (pre.length() - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(COLOR_HEADER_ICON), 0, name.length() + (pre.length() - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Prefixes str in place with " header " and a separator. With header "Front" and text "abc"
     * the result is " Front \nabc" (11 chars). The label spans 0..7 and the size span 0..8. rowIdx
     * and name are not read.
     */
    private void formatEntry(SpannableStringBuilder str, String header, String name, int rowIdx, boolean yes) {
        String post = "  ";
        // The threshold scales with screen width at 13 chars per inch, so a 2.5 inch screen gives
        // 33.
        int MAX_CHARS_ONE_LINE = Math.round(13 * Tools.sScreenWidthInInch);
        int COLOR_HEADER = Color.rgb(64, 64, 64);
        if (yes) COLOR_HEADER = Color.rgb(42, 42, 42);
        int COLOR_HEADER_ICON = Color.rgb(240, 240, 240);
        int start = str.length();
        // An empty field gets a space instead of a line break, so the label is not followed by a
        // blank line.
        str.insert(0, str.length() == 0 ? " " : "\n");
        str.insert(0, post).insert(1, header);
        str.setSpan(new RelativeSizeSpan(0.75f), 0, post.length() + header.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BackgroundColorSpan(COLOR_HEADER), 0, post.length() + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(COLOR_HEADER_ICON), 0, post.length() + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // len is the length of the inserted prefix, so the size span below starts at the original
        // text.
        int len = str.length() - start;
        float relSize = len < MAX_CHARS_ONE_LINE ? 0.80f : len < MAX_CHARS_ONE_LINE * 2 ? 0.70f : 0.60f;
        if (relSize != 1.0) str.setSpan(new RelativeSizeSpan(relSize), len, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BulletSpan(mLargeWidth ? 6 : 4), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setTitleString() {
        // Narrow screens put each word of the title on its own line. This changes mTitle itself.
        if (!mLargeWidth) {
            mTitle = mTitle.replace(" ", "\n");
        }
        mTitleView.setText(mTitle);
        if (mCardMode == 0 && Settings.isExpertMode) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitle);
        }
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // Any focus change cancels a pending move of the selection to the end.
        mMoveSelEnd = null;
        if (v.getId() == R.id.done_button && hasFocus) {
            return;
        }
        if (hasFocus) {
            // Field tags are 1-based and field indices are 0-based.
            mOriginalTextIdx = (Integer) v.getTag() - 1;
            mKeyboardVisible = true;
            int idx = getFocusedIdx();
            String language = mNode != null
                    ? idx == 0 ? mNode.getLanguage1()
                    : idx == 1 ? mNode.getLanguage2()
                    : idx == 2 ? mNode.getLanguage3()
                    : ""
                    : "";
            // Only fields 0 to 2 have a language. IME hint locales need API 24. restartInput makes
            // the open keyboard pick up the new locale.
            if (!language.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale locale = _ItemListPage.getLanguageLocale(language);
                // check if locale is available
                if (locale != null) {
                    EditText textView = (EditText) v;
                    textView.setImeHintLocales(new LocaleList(locale));
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.restartInput(v);
                }
            }
        } else {
            if (v == mFieldEdits[4]) {
                handleVerbixButton(mFieldEdits[4].getText().toString());
            }
        }
        // Views without a tag give -1 and skip all field handling.
        final int fieldIdx = v != null && v.getTag() != null ? (Integer) v.getTag() - 1 : -1;
        if (fieldIdx >= 0) {
            Editable fieldText = mFieldEdits[fieldIdx].getText();
            final int selStart = mFieldEdits[fieldIdx].getSelectionStart();
            final int selEnd = mFieldEdits[fieldIdx].getSelectionEnd();
            if (hasFocus) {
                // The list margins added on focus loss are stripped again so the field can be
                // edited as plain text.
                LeadingMarginSpan[] marginSpans = fieldText.getSpans(0, fieldText.length(),
                        LeadingMarginSpan.class);
                for(LeadingMarginSpan span: marginSpans) {
                    fieldText.removeSpan(span);
                }
            }
            if (hasFocus && !mIgnoreFocusChange) {
                if (mBottomExtraGroupVisibleId == R.id.add_voice_group && mAddVoiceGroup != null) {
                    Tools.hideKeyboard(this);
                    initVoice(fieldIdx);
                    mSelIdx = fieldIdx;
                }
                // remove icons
                ImageSpan[] imageSpans = fieldText.getSpans(0, fieldText.length(), ImageSpan.class);
                for (ImageSpan span: imageSpans) {
                    fieldText.removeSpan(span);
                }
                final int idxFinal = fieldIdx;
                // Text-block links are removed after 300 ms, not right away. The selection
                // captured above is clamped to the new length, because setText resets it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Editable fieldText = mFieldEdits[idxFinal].getText();
                        // remove ClickableSpans for text blocks
                        for (ClickableSpan span : fieldText.getSpans(0, fieldText.length(), ClickableSpan.class)) {
                            if (span == mTextBlockClickable) {
                                fieldText.removeSpan(span);
                            }
                        }
                        mFieldEdits[idxFinal].setText(fieldText);
                        int len = fieldText.length();
                        mFieldEdits[idxFinal].setSelection(Math.min(selStart, len), Math.min(selEnd, len));
                    }   //run
                }, 300);
                // setText applies the span removals and resets the selection, so the selection is
                // restored right after.
                mFieldEdits[fieldIdx].setText(fieldText);
                mFieldEdits[fieldIdx].setSelection(selStart, selEnd);
            } else {
                // On focus loss the field is decorated for reading: preview images, list formats,
                // annotations, media, YouTube, web and drive icons. A single setText then applies
                // them.
                int lineHeight = mFieldEdits[fieldIdx].getLineHeight();
                Tools.addPreviewImages(fieldText, mFieldEdits[fieldIdx], mNode, 1,
                        1, -1, 50, true);

                if (!hasFocus) {
                    Tools.addListFormats(mFieldEdits[fieldIdx]);
                }
                mFieldEdits[fieldIdx].setTag(R.id.text_blocks_button, "");

                Tools.addPreviewAnnotations(fieldText, mFieldEdits[fieldIdx],
                        mNode, -1, 50, true,
                        true, false,
                        Settings.sEditBg != 2,
                        1, mTextBlockClickable);

                Tools.addAudioVideoPath(mContext, fieldText, mFieldEdits[fieldIdx], lineHeight);

                Tools.addYouTubeIcon(mContext, mFieldEdits[fieldIdx],
                        lineHeight, true, mYouTubeClickable);
                Tools.addWwwAndDriveIcon(mContext, fieldText, lineHeight);
                mFieldEdits[fieldIdx].setText(fieldText);

                // With feature "T", the word-type button next to field index 4 shows only for
                // non-empty text that does not match the word-type pattern and is not "[Info]".
                if (mNode != null && mNode.getFeatures().contains("T") && fieldIdx == 4) {
                    String text = mFieldEdits[fieldIdx].getText().toString();
                    View word_type_button = findViewById(R.id.field5b_button);
                    if (!mIgnoreWordType && !text.isEmpty() &&
                            !Constants.WORD_TYPE_PATTERN.matcher(text).matches() &&
                            !text.equals("[Info]")) {
                        word_type_button.setVisibility(View.VISIBLE);
                    } else {
                        word_type_button.setVisibility(View.GONE);
                    }
                }   //word type
            }   //hasFocus
            // mIgnoreFocusChange suppresses only one focus gain and is reset after every tagged
            // view.
            mIgnoreFocusChange = false;
        }   //fail-safe
    }   //onFocusChange

    /**
     * Shows the conjugation button only for nodes with a word type, text containing "V", and
     * either a VERBIX_HASHMAP entry for language 2 or a conjugation mapping.
     */
    private void handleVerbixButton(String text) {
        boolean verbix = _CardViewPage.VERBIX_HASHMAP.get(mNode.getLanguage2()) != null;
        ImageButton verbixButton = (ImageButton) findViewById(R.id.field2_button);
        if (mNode.hasWordType() &&
                text.contains("V") && (verbix || mNode.isMappingWithConjugationTable())) {
            verbixButton.setVisibility(View.VISIBLE);
            Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_verbix);
            // Scales by 42/56 with multiplication first, so a 112 px image becomes 84 px.
            verbixButton.setImageBitmap(Bitmap.createScaledBitmap(img, 42 * img.getWidth() / 56,
                                                                   42 * img.getHeight() / 56,
                                                                   false));
            verbixButton.setOnLongClickListener(this);
        } else {
            verbixButton.setVisibility(View.GONE);
        }
    }

    private void loadPreviews() {
        if (mPreviewGroup == null) return;

        // set preview background
        Card.setBackground(mPreviewGroup, mNode, mPreview[0], 2, Settings.sSaveNightMode);

        // The preview is rendered in a posted task, not inline.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division: a font size of 100 with scaling 100 gives (10000 + 250) /
                    // 250 = 41.
                    int fontSize = (Settings.sCardViewFontSize * mNode.getThemeScaling() + 250) / 250;
                    boolean saveNightMode = Settings.sSaveNightMode;
                    Boolean nightMode = Settings.sNightMode;
                    // Night mode is forced off while formatting and restored afterwards.
                    Settings.sSaveNightMode = false;
                    Settings.sNightMode = false;
                    // use copy of mCard so original does not get changed
                    Card tempCard = mCard.clone();
                    // This sets static cloze state on Card, which the next lines read at once.
                    // That is why the clone, not mCard, receives the substituted fields.
                    tempCard.checkIfClozeCard(false, true);
                    if (Card.sHasCloze) {
                        tempCard.fields[0] = Card.sCloze1st;
                        tempCard.fields[1] = Card.sCloze2nd;
                    }
                    mPreviewData[0] = tempCard.getFormattedText(mContext, mHandler, mNode, false, true, fontSize, mPreview[0]);
                    Settings.sSaveNightMode = saveNightMode;
                    Settings.sNightMode = nightMode;
                    // The data folder is the base URL, so relative media paths in the HTML
                    // resolve.
                    String path = "file://" + mNode.getDataFolderFull() + "/";
                    mPreview[0].loadDataWithBaseURL(path, mPreviewData[0], "text/html", "UTF-8", null);
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                    mPreviewData[0] = "Could not generate preview.\n\nPlease contact developer if this bothers you.";
                }   //try-catch
            }
        });
    }

    private void hintMerges() {
        // Fields are joined with tabs so a single check finds change marks in any field.
        String allFields = Tools.concatStrings(mCard.fields, "\t");
        if (Tools.hasChangeMarks(allFields)) {
            Alerts.shortToast(mContext, R.string.hint_tap_field_names_to_accept_discards_merges, Gravity.CENTER);
        }
    }

    /** determine the link buttons in the 'links' group */
    private void setLinkButton() {
        long mLinkTime = SystemClock.elapsedRealtime();

        int[] peerIds = {};
        // Peers are searched only when the card's item path is deep enough: more than one element
        // if the family is in the first level, otherwise more than two. Shallower cards get zero
        // peers.
        if (mCard.itemPathElems.length > (Settings.sFamilyIn1stLevel ? 1 : 2))
            try {
                peerIds = mCard.searchPeers(mCard.fields, false,
                        mWordsInsteadOrParts);
            } catch (Throwable t) { // Out of memory or no such field etc.
                if (mCard != null && mCard.fields != null)
                    Tools.logProg(Tools.concatStrings(mCard.fields, "___"));
                Tools.handleException(mContext, mHandler, t);
            }

        mPeerLevels = new int[mNumPeers = peerIds.length];
        mPeerCards = new Card[mNumPeers];
        mNumTwins = mNumSiblings = mNumLinks = mNumFriends = 0;
        int L = 5;
        mPeerCardsIdxs = "";
        mIdxLevelMap.clear();
        for (int i = 0; i < mNumPeers; ++i) {
            // Each peer id packs a card index and a peer level as index * 4 + level, so 70 is card
            // 17 at level 2 (friend). Dividing by 4 gives the index and the low two bits give the
            // level.
            mPeerCardsIdxs += "," + peerIds[i] / 4;
            mPeerCards[i] = new Card("");
            mPeerLevels[i] = peerIds[i] & 0x3;
            mPeerCards[i].readCard(mDatabase, peerIds[i] / 4);
            int l;
            // Levels map to ranks 0, 1, 3 and 4, so friends rank ahead of links and rank 2 is
            // never used. The default branch cannot be reached because the level is masked to
            // 0..3.
            switch (mPeerLevels[i]) {
                case 0:
                    ++mNumTwins;
                    l = 0;
                    break;
                case 1:
                    ++mNumSiblings;
                    l = 1;
                    break;
                case 2:
                    ++mNumFriends;
                    l = 3;
                    break;
                case 3:
                    ++mNumLinks;
                    l = 4;
                    break;
                default:
                    l = 5;
            }
            L = Math.min(L, l);
            mIdxLevelMap.put(mPeerCards[i].cardIdx, l);
        }
        // The current card takes the best rank among its peers. With no peers L stays 5 and the
        // card is stored as rank 0.
        mIdxLevelMap.put(mCard.cardIdx, L == 5 ? 0 : L);
        // Drops the leading comma from the list built above, so ",17,23" becomes "17,23". An empty
        // list stays empty.
        if (mPeerCardsIdxs.length() > 0)
            mPeerCardsIdxs = mPeerCardsIdxs.substring(1);

        int iconId = -1;
        int minHeight = (int) Tools.convertDpToPixel(48, mContext);

        // Taller buttons are used only when the peer count overflows the available buttons.
        if (mNumPeers > NUM_LINK_BUTTONS) {
            mPeerMoreButton.setVisibility(View.VISIBLE);
            minHeight = (int) Tools.convertDpToPixel(96, mContext);
        } else mPeerMoreButton.setVisibility(View.GONE);

        // Only the first NUM_LINK_BUTTONS peers get a button. Unused buttons are hidden, and the
        // more button set above covers the rest.
        for (int i = 0; i < NUM_LINK_BUTTONS; ++i) {
            if (i < mNumPeers) {
                switch (mPeerLevels[i]) {
                    case 0:
                        iconId = R.drawable.ic_button_twins;
                        break;
                    case 1:
                        iconId = R.drawable.ic_button_siblings;
                        break;
                    case 2:
                        iconId = R.drawable.ic_button_friends;
                        break;
                    case 3:
                        iconId = R.drawable.ic_button_bond_general;
                }
                // Link buttons get an icon generated from the link type the two cards share. split
                // with -1 keeps trailing empty entries.
                if (mPeerLevels[i] == 3) { // draw Bond Type Icon
                    Bitmap bitmap = Tools.genLinkIcon(mContext,
                            CardLink.getCommonType(mDatabase,
                                    mCard.linkIds.split(",", -1),
                                    mPeerCards[i].linkIds.split(",", -1)),
                            false);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(
                            getResources(), bitmap);
                    // With few peers the icon sits left of the text. From
                    // NUM_LINK_BUTTONS_WITH_ICON_ABOVE peers on, it sits above the text.
                    if (mNumPeers < NUM_LINK_BUTTONS_WITH_ICON_ABOVE)
                        mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                                bitmapDrawable, null, null, null);
                    else
                        mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                                null, bitmapDrawable, null, null);
                } else if (mNumPeers < NUM_LINK_BUTTONS_WITH_ICON_ABOVE)
                    mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(iconId), null, null,
                            null);
                else
                    mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(iconId), null,
                            null);
                mPeerButtons[i].setText(Tools.addIconsCurly(mContext,
                        mPeerCards[i].nodeName,
                        mNumPeers < 3 ? 1 : 0));
                mPeerButtons[i].setMinimumHeight(minHeight);
                mPeerButtons[i].setVisibility(View.VISIBLE);
            } else mPeerButtons[i].setVisibility(View.GONE);
        }

        if (mNumPeers == 0 && Settings.notExpertMode) {
            mPeerLabel.setVisibility(View.GONE);
            mAddFamilyButton.setVisibility(View.GONE);
            findViewById(R.id.peer_group).setVisibility(View.GONE);
        } else {
            StringBuilder labelBuilder = new StringBuilder();
            if (mNumPeers == 0)
                labelBuilder.append("\n")
                        .append(getString(R.string.no_peers_label));

            else {
                if (mNumTwins == 1)
                    labelBuilder.append("\n1 Twin");
                else if (mNumTwins > 1) labelBuilder.append(
                        String.format("\n%d twins", mNumTwins));
                if (mNumSiblings == 1)
                    labelBuilder.append("\n1 Sibling");
                else if (mNumSiblings > 1) labelBuilder.append(
                        String.format("\n%d Siblings", mNumSiblings));
                if (mNumLinks == 1)
                    labelBuilder.append("\n1 Link");
                else if (mNumLinks > 1) labelBuilder
                        .append(String.format("\n%d Links", mNumLinks));
                if (mNumFriends == 1)
                    labelBuilder.append("\n1 Friend");
                else if (mNumFriends > 1) labelBuilder
                        .append(String.format("\n%d Friends", mNumFriends));
                // " (Words)" attaches to the friends line, because it is the last line appended.
                if (mNumFriends >= 1 && mWordsInsteadOrParts)
                    labelBuilder.append(" (Words)");
            }
            // substring(1) removes the leading newline. The builder is never empty here: with no
            // peers it holds the no-peers label, and otherwise at least one counter is 1 or more.
            mPeerLabel.setText(labelBuilder.substring(1).toString());
            if (mNode.getWizMod() == 5)
                mAddFamilyButton.setVisibility(View.GONE);
        }
        // In non-expert mode the add-family button is always hidden, whatever the branches above
        // decided.
        if (Settings.notExpertMode) mAddFamilyButton.setVisibility(View.GONE);
        mLinkTime = SystemClock.elapsedRealtime() - mLinkTime;
    }

    private void setButtonVisibility(boolean all) {
        // Button text is shown on screens wider than 2 inches unless landscape text buttons are
        // turned off while in landscape. Screens wider than 6 inches always show it. For example,
        // a 4-inch screen in landscape with sLandscapeTextButtons set shows no text.
        boolean btnTxt = Tools.sScreenWidthInInch > 2
                && (!Settings.sLandscapeTextButtons || Tools.sIsPortrait)
                || Tools.sScreenWidthInInch > 6;

        // Passing all = true always clears mShowMore. Passing false keeps its current value.
        mShowMore = !all & mShowMore;

        // Without room for button texts, any open bottom extra bar is closed.
        if (!btnTxt && mBottomExtraGroupVisibleId != 0)
            showOrExchangeBottomBars(null, null);

        // In non-expert mode a group's button stays visible only while its group exists and is not
        // GONE. In expert mode it is always visible.
        int visibTB = Settings.notExpertMode && (mTextBlocksSwitcher == null
                || mTextBlocksSwitcher.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAS = Settings.notExpertMode && (mAddSymbolGroup == null
                || mAddSymbolGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAT = Settings.notExpertMode && (mAddStyleGroup == null
                || mAddStyleGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAM = Settings.notExpertMode && (mAddMediaGroup == null
                || mAddMediaGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibCL = !Settings.notExpertMode
                || mClozeAssistantButton.getVisibility() != View.GONE
                ? View.VISIBLE : View.GONE;
        int visibLookTrans = Settings.notExpertMode ? View.GONE : View.VISIBLE;
        int visibMore = View.GONE;
        // search, lookup and menu buttons are hidden only in total fitness mode
        int visibFit = View.VISIBLE;
        // Total fitness mode hides the functions group, search, lookup and the more-menu button.
        if (mIsTotalFitness) {
            visibLookTrans = View.GONE;
            visibFit = View.GONE;
        }

        // Each visibility is set only when it differs, which avoids redundant layout requests.
        if (mFunctionsGroup != null && mFunctionsGroup.getVisibility() != visibLookTrans)
            mFunctionsGroup.setVisibility(visibLookTrans);
        if (mSearchButton != null && mSearchButton.getVisibility() != visibFit)
            mSearchButton.setVisibility(visibFit);
        if (mLookupButton != null && mLookupButton.getVisibility() != visibFit)
            mLookupButton.setVisibility(visibFit);
        if (mTextBlocksButton != null && mTextBlocksButton.getVisibility() != visibTB)
            mTextBlocksButton.setVisibility(visibTB);
        if (mBufferButton != null && mBufferButton.getVisibility() != View.VISIBLE)
            mBufferButton.setVisibility(View.VISIBLE);
        if (mClozeAssistantButton != null && mClozeAssistantButton.getVisibility() != visibCL)
            mClozeAssistantButton.setVisibility(visibCL);
        if (mAddSymbolButton != null && mAddSymbolButton.getVisibility() != visibAS)
            mAddSymbolButton.setVisibility(visibAS);
        if (mAddStyleButton != null && mAddStyleButton.getVisibility() != visibAT)
            mAddStyleButton.setVisibility(visibAT);
        if (mAddMediaButton != null && mAddMediaButton.getVisibility() != visibAM)
            mAddMediaButton.setVisibility(visibAM);
        if (mAddVoiceButton != null && mAddVoiceButton.getVisibility() != View.VISIBLE)
            mAddVoiceButton.setVisibility(View.VISIBLE);
        if (mSwapButton != null && mSwapButton.getVisibility() != View.VISIBLE)
            mSwapButton.setVisibility(View.VISIBLE);
        if (mMoreButton != null && mMoreButton.getVisibility() != visibMore)
            mMoreButton.setVisibility(visibMore);
        if (mMoreMenuButton != null && mMoreMenuButton.getVisibility() != visibFit)
            mMoreMenuButton.setVisibility(visibFit);
    }

    private void setEditVisibility() {
        int i = 0;
        while (i < nFieldsToShow) {
            mFieldLabels[i].setVisibility(View.VISIBLE);
            mFieldEdits[i].setVisibility(View.VISIBLE);
            ++i;
        }
        // There are always 8 field slots, so nFieldsToShow must be at most 8. Slots past it are
        // hidden.
        while (i < 8) {
            mFieldLabels[i].setVisibility(View.GONE);
            mFieldEdits[i].setVisibility(View.GONE);
            ++i;
        }
    }


    /** adds preview images, annotations and media icons to the field texts */
    private void convertLinks() {
        // Keeps the text change listener from reacting to the setText calls below.
        mAllowOnTextListener = false;
        int selStart = 0, selEnd = 0;
        for (int i = 0; i < nFieldsToShow; ++i) {

            // setText deselects, so the selection of the focused field is restored afterwards
            if (mFieldEdits[i].hasFocus()) {
                selStart = mFieldEdits[i].getSelectionStart();
                selEnd = mFieldEdits[i].getSelectionEnd();
            }

            Editable inputText = mFieldEdits[i].getText();
            int lineHeight = mFieldEdits[i].getLineHeight();

            Tools.addPreviewImages(inputText, mFieldEdits[i], mNode,
                    1, 1,
                    -1, 50, true);

            // List formats are added only to fields not being edited.
            if (!mFieldEdits[i].hasFocus())
                Tools.addListFormats(mFieldEdits[i]);

            mFieldEdits[i].setTag(R.id.text_blocks_button, "");
            Tools.addPreviewAnnotations(inputText, mFieldEdits[i], mNode,
                    -1, 50, true, true, false,
                    Settings.sEditBg != 2,
                    1, mTextBlockClickable);

            // add video or sound icons:
            Tools.addAudioVideoPath(mContext, inputText, mFieldEdits[i], lineHeight);
            Tools.addYouTubeIcon(mContext, mFieldEdits[i], lineHeight,
                    true, mTextBlockClickable);
            Tools.addWwwAndDriveIcon(mContext, inputText, lineHeight);

            // Writes the spans added above back into the field.
            mFieldEdits[i].setText(inputText);
            if (mFieldEdits[i].hasFocus())
                mFieldEdits[i].setSelection(selStart, selEnd);
        }
    }

    private boolean isShowingInitialContextHelp(
            View view,
            int contextHelpId,
            int contextHelpFlag) {
        // Only one initial help dialog is shown at a time. Another is refused while
        // mInitialContextHelpView is set. Returns true only when a dialog was opened.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)
                && mInitialContextHelpView == null) {
            mComCode = 171;
            mInitialContextHelpView = view;
            mContextHelpFlag = contextHelpFlag;
            Alerts.oneButton(mContext, mOnDismissListener, contextHelpId,
                    0, contextHelpFlag,
                    R.string.dont_show_this_again);
            return true;
        }
        return false;
    }

    private boolean inCartoonMode() {
        // Cartoon mode lasts 8 unique usage days past the low 16 bits of the reference. With a
        // reference of 10 it holds while fewer than 18 days are used. Debug mode always enables
        // it.
        return Settings.sUniqueDaysUsed <
                (Settings.sSmileyManUniqueDaysRef & 0xffff) + 8
                || Settings.sDebugMode;
    }

    /**
     * initializes the info bubble of the CardEdit Activity with the given
     * text, or with the first cartoon text if none is given.
     */
    protected void initBubbleGroup(String cartoon) {
        // The bubble switcher is created on first use.
        if (mBubbleTextSwitcher == null) super.initBubbleGroup();

        if (cartoon != null) {
            mBubbleTextSwitcher.setBackgroundResource(
                    R.drawable.info_bulb_cross);
            mBubbleTextSwitcher.setText(cartoon);
        } else {
            mBubbleTextSwitcher.setBackgroundResource(
                    R.drawable.info_bulb_cross);

            mBubbleTextSwitcher.setText(Tools.enrichText(mContext,
                    mCartoonTexts[0], !Tools.sIsPhablet));
        }
    }


    private void setColorScheme() {
        Tools.initColorScheme(mContext);
        mPageGroup.setBackgroundColor(Tools.sPageColors[0]);

        // All 8 slots are styled, including hidden ones, so fields shown later already match the
        // scheme.
        for (int i = 0; i < 8; ++i) {
            Tools.setEditTextBg(mFieldEdits[i]);
            mFieldLabels[i].setTextColor(getResources().getColorStateList(
                    Tools.sIsBlackOnWhite ? R.color.edit_text_color_dark
                            : R.color.edit_text_color));
        }
    }

    private void setAnswerModeFromCard() {
        // The tag keeps the card's own answer mode. The text shows the mode in effect for the
        // node, in italics when inherited.
        mAnswerModeButton.setTag(mCard.answerMode);
        mAnswerModeButton.setText(getResources().getStringArray(R.array
                .answer_mode_short_entries)[mCard.getAnswerMode(mNode)]);
        mAnswerModeButton.setTypeface(null, mCard.isAnswerModeInherited()
                ? Typeface.ITALIC : Typeface.BOLD);
    }

    private void setTagsFromCard() {
        mTagsButton.setText(mCard.tags.replace(" ", " | "));
        mAnswerModeButton.setTypeface(null, Typeface.BOLD);
        // The order button appears only when tags are space-separated, that is, when there is more
        // than one tag.
        mOrderButton.setVisibility(mCard.tags.contains(" ")
                ? View.VISIBLE : View.GONE);
    }

    private void setLearningLevelFromCard() {
        mLearningLevelButton.setTag(mCard.learningLevel);
        // Shown in expert mode, or when the card's restore copy has a learning level above 0.
        mLearningLevelButton.setVisibility(Settings.isExpertMode
                || mDatabase.cardsForRestore[mRestoreIdx].learningLevel > 0
                ? View.VISIBLE : View.GONE);
        int idx = Card.getLearningLevelIdx(mCard.getLearningLevel(mNode));
        // The icon reflects the effective level and uses the inherited variant when the level
        // comes from the node.
        mLearningLevelButton.setImageResource(mCard.isLearningLevelInherited()
                ? Constants.LEARNING_LEVEL_INHERITED_IDS[idx]
                : Constants.LEARNING_LEVEL_IDS[idx]);
    }

    /**
     * @param idx field index
     * @return language-voice code
     */
    private String getLanguageVoice(int idx) {
        String language = Settings.sNativeLanguage;
        try {
            // sDefaultVoice picks the base language. Values outside 0..5 keep the native language.
            switch (Settings.sDefaultVoice) {
                case 0:
                    language = "";
                    break;
                case 1:
                    language = Settings.sNativeLanguage;
                    break;
                case 2:
                    language = Settings.sManVoice;
                    break;
                case 3:
                    language = mNode.getLanguage1();
                    break;
                case 4:
                    language = mNode.getLanguage2();
                    break;
                case 5:
                    language = mNode.getLanguage3();
                    break;
            }

            // Fields 0 to 2 use their node language when it is set. Later fields only use the
            // default.
            if (idx == 0 && !mNode.getLanguage1().isEmpty())
                language = mNode.getLanguage1();
            if (idx == 1 && !mNode.getLanguage2().isEmpty())
                language = mNode.getLanguage2();
            if (idx == 2 && !mNode.getLanguage3().isEmpty())
                language = mNode.getLanguage3();
            // For field 2, article mapping overrides language 3 with language 2.
            if (idx == 2 && mNode.isMappingWithArticleIn3())
                language = mNode.getLanguage2();

        } catch (Exception e) {
            Tools.logProg("idx: " + idx);
            if (mNode == null) Tools.logProg("mNode == null");
            Tools.handleException(mContext, mHandler, e);
        }
        return language;
    }

	private String getLanguageCode(int fieldIdx) {
		String lv = Tools.getLangShortLower(getLanguageVoice(fieldIdx));
		if (lv == null) lv = "";
		if (lv.length() >= 2) lv = lv.substring(0, 2) + lv.substring(2);
		return lv;
	}

	private void initVoice(int fieldIdx) { // resets voice state and shows the language flag
		setVoiceState(0);
		mAltButton.setText(R.string.no_alt_button);

		String lc = getLanguageCode(fieldIdx);
		// No voice language falls back to the "ot" flag.
		if (lc.isEmpty()) lc = "ot";
		// A ">" joins two language codes, shown as two flags.
		if (lc.contains(">")) {
			mLanguageButton.setImageBitmap(Tools.makeTwoFlagBmp(mContext, lc.split(">"), 1, 1));
		} else {
			mLanguageButton.setImageBitmap(Tools.getBmpFromCode(mContext, lc, 1));
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		if (mRecognizer != null) {
			setVoiceState(2);
			displayIdx = 0;
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Log.i("CardEditPage", "onBufferReceived: " + buffer);
	}

	@Override
	public void onEndOfSpeech() {
		if (mRecognizer != null) {
			setVoiceState(3);
			mRmsView.setProgress(0);
			mIsRecognizerRunning = false;
			mRestartRms = true;
		}
	}

	@Override
	public void onError(int error) { // shows a retry dialog
		// After a user stop, the error that follows is not shown. The flag is cleared below so the
		// next run reports errors again.
		if ((mRecognizer != null) && (!mIsRecognizerStopped)) {
			mRmsView.setIndeterminate(false);
			String msg = getErrorText(error);

			Log.d("CardEditPage", "FAILED " + msg);

			Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Alerts.isPositive()) {
						// Retry acts as if the start button had been pressed.
						onClick(mStartButton);
					}
				}
			}, msg, R.string.retry_button, R.string.cancel_button);

			setVoiceState(5);
			mIsRecognizerRunning = false;
			mAltButton.setText("No " + getString(R.string.alt_button));
		}
		mRestartRms = true;
		mIsRecognizerStopped = false;
	}

	public static String getErrorText(int errorCode) {
		String msg;
		switch (errorCode) { // need to capture speech recognition errors
			case SpeechRecognizer.ERROR_AUDIO: // = 3
				msg = "Audio recording error";
				break;
			case SpeechRecognizer.ERROR_CLIENT: // = 5
				msg = "Client side error";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // = 9
				msg = "Insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK: // = 2
				msg = "Network error";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // = 1
				msg = "Network timeout";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH: // = 7
				msg = "No match";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // = 8
				msg = "RecognitionService busy";
				break;
			case SpeechRecognizer.ERROR_SERVER: // = 4
				msg = "error from server";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // = 6
				msg = "No speech input";
				break;
			default:
				msg = "Didn't understand, please try again.";
				break;
		}
		return msg;
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.i("CardEditPage", "onEvent");
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Log.i("CardEditPage", "onPartialResults");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		setVoiceState(2);
		mRestartRms = true;
	}

	@Override
	public void onResults(Bundle results) {
		Log.i("CardEditPage", "onResults");
		if (mRecognizer != null) { // may be null when destroying activity
			ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if ((strlist != null) && (strlist.size() > 0)) {
				String res = strlist.get(0);

				// Holds every result except the first, which is inserted. A single result gives an
				// empty array.
				mRecognizerAlternatives = new String[strlist.size() - 1];
				for (int i = 1; i <= mRecognizerAlternatives.length; i++) {
					mRecognizerAlternatives[i - 1] = (i < strlist.size()) ? strlist.get(i) : "";
				}

				int ss = mFieldEdits[mSelIdx].getSelectionStart();
				int se = mFieldEdits[mSelIdx].getSelectionEnd();
				// Mode 1 appends at the end when nothing is selected. Mode 2 replaces the whole
				// field. Otherwise the result replaces the selection or goes in at the cursor.
				switch (Settings.sVoiceInsertMode) {
					case 1:
						if (ss == se) {
							ss = mFieldEdits[mSelIdx].getText().length();
							se = ss;
						}
						break;
					case 2:
						ss = 0;
						se = mFieldEdits[mSelIdx].getText().length();
						break;
					default:
						break;
				}
				res = addSpacesIfNeeded(mFieldEdits[mSelIdx].getText().toString(), res, ss, se);
				// Selection start can be greater than end, hence min and max.
				mFieldEdits[mSelIdx].getText().replace(Math.min(ss, se), Math.max(ss, se), res);
				mFieldEdits[mSelIdx].setSelection(ss, ss + res.length());
			}

			mIsRecognizerRunning = false;
			mIsRecognizerStopped = false;
			mRestartRms = true;
			setVoiceState(4);

			String txt = "No"; // no alternatives
			if ((strlist != null) && (strlist.size() > 1)) txt = String.valueOf(strlist.size() - 1);
			txt += " " + getString(R.string.alt_button);
			mAltButton.setText(txt);
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		updateRmsMeter(rmsdB);
	}

	private void stopListening() {
		// Set before stopping so that the resulting onError is suppressed.
		mIsRecognizerStopped = true;
		mIsRecognizerRunning = false;
		mRecognizer.stopListening();
	}

	private void updateRmsMeter(float rmsdB) {
		// The bitmap is sized from the button, so nothing is drawn before it has a width.
		if ((mStopButton == null) || (mStopButton.getWidth() <= 0)) return;

		// Maps the level to a 0-based bar percentage, e.g. rmsdB 10 gives 10*12/1.2 = 100, and
		// anything at or below -2 gives 0.
		int progress = Math.max(Math.round((10 * (rmsdB + 2) / 1.2f)), 0);
		displayMax = Math.max(displayMax, progress);

		Paint paint = new Paint();

		// A fresh trace is started after speech ends, on error, on ready, or once the previous
		// trace reached the right edge.
		if ((mMicTraceBmp == null) || mRestartRms) {
			mRestartRms = false;
			mMicTraceBmp = Bitmap.createBitmap(mStopButton.getWidth(), mStopButton.getHeight(), Bitmap.Config.ARGB_8888);
			mMicCanvas = new Canvas(mMicTraceBmp);
			mMicCanvas.drawColor(Color.argb(0, 255, 255, 255));

			// The trace spans x from 1/16 to 15/16 of the width. Steps are at least 2 px, e.g. a
			// 160 px button gives width 140 and step 2.
			mMicX0 = mStopButton.getWidth() / 16;
			mMicWidth = mStopButton.getWidth() * 7 / 8;
			mMicStep = Math.max(2, mMicWidth / 400);
			mMicPos = mMicX0;
			// The baseline sits at 14/16 of the height with a 6/8 tall box, so the box top is at
			// 2/16.
			mMicY0 = mMicTraceBmp.getHeight() * 14 / 16;
			mMicHeight = mMicTraceBmp.getHeight() * 6 / 8;

			paint.setARGB(255, 220, 220, 220);
			paint.setStyle(Paint.Style.STROKE);
			mMicCanvas.drawRect(mMicPos, mMicY0 - mMicHeight, mMicPos + mMicWidth, mMicY0, paint);

			paint.setTextSize(mMicHeight * 5 / 8);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			mMicCanvas.drawText("Stop", 0, 4, mMicX0 + mMicWidth / 2, mMicHeight * 14 / 16, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(255, 220, 220, 220));
		// Each call draws one column whose height is at least one step, so silence still leaves a
		// visible tick.
		mMicCanvas.drawRect(mMicPos, mMicY0 - Math.max(mMicStep, displayMax * mMicHeight / 100), mMicPos + mMicStep, mMicY0, paint);
		mMicPos += mMicStep;
		mStopButton.setImageBitmap(mMicTraceBmp);
		displayMax = 0;
		// Past the right edge the position wraps, and the next call redraws the bitmap from
		// scratch.
		if (mMicPos > mMicX0 + mMicWidth) {
			mMicCanvas.drawARGB(0, 0, 0, 0);
			mMicPos = mMicX0;
			mRestartRms = true;
			mRewound = true;
		}
		displayIdx = (displayIdx + 1) % mMicWidth;
	}

	/**
	 * The state indexes STATE_TEXTS. In states 1 and 2 the stop button with the level trace
	 * replaces the start button. Only state 4 (results present) enables phrase, alternatives and
	 * delete.
	 */
	private void setVoiceState(int state) {
		Log.v("CardEditPage", "state: " + state);
		mStartButton.setText(STATE_TEXTS[state]);
		int micVis = (state == 2) || (state == 1) ? View.VISIBLE : View.GONE;
		int progressVis = (state == 2) || (state == 1) ? View.GONE : View.VISIBLE;
		int othersVis = state == 4 ? View.VISIBLE : View.GONE;
		mStopButton.setVisibility(micVis);
		mStartButton.setVisibility(progressVis);

		// Small screens hide these buttons instead of disabling them, to save room.
		if (Tools.sScreenWidthInInch < 3) {
			mPhraseButton.setVisibility(othersVis);
			mAltButton.setVisibility(othersVis);
			mDelButton.setVisibility(othersVis);
		} else {
			mPhraseButton.setEnabled(state == 4);
			mAltButton.setEnabled(state == 4);
			mDelButton.setEnabled(state == 4);
		}
		mRmsView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mViewToHideAfterAnimation != null) {
			mViewToHideAfterAnimation.setVisibility(View.GONE);
			// Rewinds the flipper to its first child so it opens there next time.
			if (mViewToHideAfterAnimation instanceof ViewFlipper) {
				while (mViewFlipperPos > 0) {
					mTextBlocksSwitcher.showPrevious();
					mViewFlipperPos--;
				}
			}
			mViewToHideAfterAnimation = null;

			// open the view for media buttons and extras
			if (mViewToSqueezeInAfterAnimation != null) { // restore bottom expander
				if (mBottomExtraGroupReturn == null) {
					mBottomExtraGroupReturn = AnimationUtils.loadAnimation(this, R.anim.vertical_squeeze_out);
					mBottomExtraGroupReturn.setDuration(200);
				}
				mViewToSqueezeInAfterAnimation.setVisibility(View.VISIBLE);
				mViewToSqueezeInAfterAnimation.startAnimation(mBottomExtraGroupReturn);
				mBottomExtraGroupVisibleId = mViewToSqueezeInAfterAnimation.getId();
				mViewToSqueezeInAfterAnimation = null;
			} else mBottomExtraGroupVisibleId = 0;
		} else if ((animation == mShiftOutToLeft) || (animation == mShiftOutToRight)) {
			mNavigateDirection = 0;
			mRestoreCardInvalid = true;
			// Posted so that onStart and onResume run after this callback returns. Clearing
			// mFields forces the card to be read again.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFields = null; // allow update
					onStart();
					onResume();
				}
			});
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private void initAnimations() {
		mShiftOutToLeftNew = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
		mShiftOutToLeft = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
		mShiftOutToRight = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_right);
		mShiftOutToLeftNew.setAnimationListener(this);
		mShiftOutToLeft.setAnimationListener(this);
		mShiftOutToRight.setAnimationListener(this);
		mShiftOutToLeftNew.setDuration(800);
		mShiftOutToLeft.setDuration(200);
		mShiftOutToRight.setDuration(200);
		AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
		mShiftOutToLeftNew.setInterpolator(interpolator);
		mShiftOutToLeft.setInterpolator(interpolator);
		mShiftOutToRight.setInterpolator(interpolator);
	}

	public void addCurrentToUndoList() {
		addCurrentToUndoList(getCurrentString());
	}

	/**
	 * Consecutive duplicates are not stored. Any new edit invalidates redo history.
	 */
	public void addCurrentToUndoList(String txt) {
		if ((mUndoList.size() == 0) || // there is none
			(!mUndoList.get(mUndoList.size() - 1).equals(txt))) // or this is different from last edit
			mUndoList.add(txt); // add to undo list
		mRedoList = new ArrayList<String>(); // empty redo list
		mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
		mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The current state goes to redo first. Trailing undo entries equal to it are dropped, because
	 * restoring them would change nothing. The entry found is applied and then removed.
	 */
	public boolean undoLastAction() {
		if (mUndoList.size() > 0) { // find last but one undo item
			int idx = mUndoList.size() - 1;
			String id = getCurrentString();
			mRedoList.add(id); // remember current state again for redo
			while ((idx >= 0) && (mUndoList.get(idx).equals(id))) mUndoList.remove(idx--);
			if (idx >= 0) { // properly restore state of given last undo string
				int[] resPara = analyseUndoString(mUndoList.get(idx));
				if (resPara != null) {
					setViewsFromCard(); // re-read card, set as edited
					setAnswerModeFromCard();
					setTagsFromCard();
					setLearningLevelFromCard();
					if (resPara[0] >= 0) {
						int tl = mFieldEdits[resPara[0]].getText().length();
						// Lets the focus change below pass without being treated as a user edit.
						mAllowOnTextListener = false; // ignore setting focus
						mFieldEdits[resPara[0]].requestFocus();
						// Selection values are clamped to the text length, because the stored
						// offsets may exceed the restored text.
						mFieldEdits[resPara[0]].setSelection(Math.min(resPara[1], tl), Math.min(resPara[2], tl));
					}
				}
				mUndoList.remove(idx);
			}
			mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
			mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
			return true;
		} else return false;
	}

	public boolean redoLastAction() {
		if (mRedoList.size() > 0) { // find last exactly fitting redo item
			int idx = mRedoList.size() - 1;
			String id = getCurrentString();
			while ((idx >= 0) && (mRedoList.get(idx).equals(id))) mRedoList.remove(idx--);
			// Unlike undo, the current state is pushed after equal entries are dropped, so that it
			// lands on the undo list.
			mUndoList.add(id); // remember current state again for undo
			if (idx >= 0) { // properly restore state
				int[] resPara = analyseUndoString(mRedoList.get(idx));
				if (resPara != null) {
					setViewsFromCard(); // re-read card, set as edited
					setAnswerModeFromCard();
					setTagsFromCard();
					setLearningLevelFromCard();
					if (resPara[0] >= 0) {
						int tl = mFieldEdits[resPara[0]].getText().length();
						mAllowOnTextListener = false; // ignore setting focus
						mFieldEdits[resPara[0]].requestFocus();
						mFieldEdits[resPara[0]].setSelection(Math.min(resPara[1], tl), Math.min(resPara[2], tl));
					}
				}
				mRedoList.remove(idx);
			}
			mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
			mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
			return true;
		} else return false;
	}

	public String getUndoListString() {
		StringBuilder sb = new StringBuilder();
		for (String sa : mUndoList) sb.append("§§§").append(sa);
		// Skips the leading 3-character separator, e.g. "§§§a§§§b" becomes "a§§§b".
		if (sb.length() > 0) return sb.substring(3);
		return "";
	}

	public String getRedoListString() {
		StringBuilder sb = new StringBuilder();
		for (String sa : mRedoList) sb.append("§§§").append(sa);
		if (sb.length() > 0) return sb.substring(3);
		return "";
	}

	public void restoreUndoList(String str) {
		// An empty input yields one empty entry, and entries that contain the separator are split
		// apart.
		String[] sl = str.split("§§§");
		mUndoList = new ArrayList<String>();
		for (String s : sl) mUndoList.add(s);
	}

	public void restoreRedoList(String str) {
		String[] sl = str.split("§§§");
		mRedoList = new ArrayList<String>();
		for (String s : sl) mRedoList.add(s);
	}

	private void clearRedoList() {
		mRedoList = new ArrayList<String>();
		mRedoButton.setVisibility(View.GONE);
	}

	private String getCurrentString() {
		return readoutViewsToCard(true);
	}


	/**
	 * The last three values are the focus index and selection, or -1 -1 -1 when no field has
	 * focus.
	 */
	public String generateUndoString(Card card) {
		StringBuilder sb = new StringBuilder(Tools.concatStrings(card.fields, "\t"));
		sb.append("\t").append(card.answerMode);
		sb.append("\t").append(card.tags);
		sb.append("\t").append(card.learningLevel);

		int idx = getFocusedIdx(); // -1 if nothing is focussed
		if (idx >= 0)
			sb.append("\t").append(idx).append("\t").append(mFieldEdits[idx].getSelectionStart()).append("\t").append(mFieldEdits[idx].getSelectionEnd());
		else sb.append("\t").append(idx).append("\t").append(idx).append("\t").append(idx);
		return sb.toString();
	}

	/**
	 * Layout written by generateUndoString: the card fields, then answerMode, tags, learningLevel,
	 * focused index, selection start and selection end, all tab separated. The fixed indexes 8 to
	 * 13 assume exactly 8 fields. Tags containing a tab shift every later value. Any parse failure
	 * is logged and returns null.
	 */
	public int[] analyseUndoString(String txt) {
		try {
			int[] ret = new int[3];
			String[] s = txt.split("\t");
			mCard.answerMode = Integer.parseInt(s[8]);
			mCard.tags = s[9];
			mCard.learningLevel = Integer.parseInt(s[10]);
			ret[0] = Integer.parseInt(s[11]);
			ret[1] = Integer.parseInt(s[12]);
			ret[2] = Integer.parseInt(s[13]);
			// Drops the six trailing values so that only the card fields remain.
			String[] cardFront = Tools.removeLastNStrings(s, 6);
			mCard.fields = cardFront;
			return ret;
		} catch (Exception e) {
			Tools.logProg("txt: " + txt.replace("\t", "<TaB>").replace("\n", "<ReT>"));
			Tools.handleException(e);
		}
		return null;
	}

	private void cacheWebLinkIfNeeded(String url) {
		// The extension comes from the last dot, and the file name is a hash of the lower-cased
		// URL plus that extension.
		String ext = url.substring(Math.max(0, url.lastIndexOf(".")));
		String hash = FileIo.getHashFromString(url.toLowerCase()) + ext;
		String fn = Settings.mSdPath + "/Cache/" + hash;
		if (Tools.hasPermissionWriteExternal(this)) { // permission has been granted previously
			File file = new File(fn);
			if (!file.exists() || (file.length() == 0)) {
				if (FileIo.getSdState(this, false) && FileIo.hasNetworkConnection(this)) {
					int uniqueId = (int) Math.round(Math.random() * 1e9);
					// Queue entries are tab separated: URL, target file, and a random id.
					mLinksToLoad.add(url + "\t" + fn + "\t" + uniqueId);
					// The download task is started only for the first queued entry. Later entries
					// are just appended.
					if (mLinksToLoad.size() == 1) new WebLinkDownloadTask().start("");
				}
			}
		}
	}

	private void generateCardsFromSelection() {
	}

	/**
	 * Styles 10 to 16 are mapped onto base styles, and all others pass through unchanged.
	 */
	private int getBaseStyle(int memBaseStyle) {
		switch (memBaseStyle) {
			case 10:
			case 13:
				return 2;
			case 11:
			case 14:
				return 3;
			case 12:
			case 16:
				return 8;
			case 15:
				return 9;
		}
		return memBaseStyle;
	}

	protected void gaUiEvent(String action) {
	}

	protected void onPostExecute(Long result) {
	}

	private class WebLinkDownloadTask extends AsyncTask<String, Integer, Long> {
		private boolean mSearchOk = false;

		/**
		 * THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
		 * the serial default.
		 */
		public void start(String url) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		protected Long doInBackground(String... urls) {
			while(mLinksToLoad.size() > 0) {
				// Each entry is "link<TAB>fileName". The -1 limit keeps trailing empty fields, and
				// an entry without a tab throws at csvs[1].
				String[] csvs = mLinksToLoad.get(0).split("\t", -1);
				String link = csvs[0];
				String fileName = csvs[1];

				boolean isImageFile = false;
				// MMF_ENDINGS lists image endings first, then sound, then video, so the video
				// range starts after the image and sound counts.
				for (int i=0; i < Constants.NUM_IMAGE_TYPES; i++)
					isImageFile = isImageFile || fileName.endsWith(Constants.MMF_ENDINGS[i]);
				boolean isVideoFile = false;
				for (int i=Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES;
						i < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES +
                                Constants.NUM_VIDEO_TYPES); i++)
					isVideoFile = isVideoFile || fileName.endsWith(Constants.MMF_ENDINGS[i]);

				boolean sdWasAvailable = FileIo.getSdState(false);
				if (sdWasAvailable) {
					int fileLength = 0;
					int attempt = 0;
					// on failure retry once with the other protocol (http <-> https)
					do {
						try {
							fileLength = FileIo.downloadFileFromUrl(link, fileName,
                                    5, isImageFile, false);
							if (fileLength == -1)
								if(link.startsWith("https"))
									link = "http"+link.substring(5);
								else
									link = "https"+link.substring(4);
						} catch (IOException e) {
							// An IOException gives up on this link without the scheme retry; the
							// link is still removed below.
							break;
						}
						// attempt goes 0 to 1 after the first try and back to 0 after the second,
						// so each link is tried at most twice.
						attempt = (attempt == 0) ? 1 : 0;
					} while ((fileLength == -1) && (attempt != 0));
				}
                // The head entry is removed whether the download worked, failed or the SD state
                // check returned false, so the loop always ends.
                mLinksToLoad.remove(0);
                mLinksToLoad.trimToSize();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
		}
	}

	private class NewInputTextWatcher implements TextWatcher {
    	Editable lastArg = null;
        int mStart, mCount, mAfter;

        @Override
        public void afterTextChanged(Editable arg0) {
            try {
                /* check newly entered char and add spaces according to formatting rules */
                if (arg0.toString().substring(mStart, mStart + mAfter).equals("\n")) {
                    String str = arg0.toString();

                    int prevNewline = str.lastIndexOf('\n', mStart-1);
                    String previousLine = str.substring(prevNewline+1, mStart);

                    // A line without a listed prefix comes back unchanged. Then it equals
                    // previousLine and nothing is added, which also happens for a line holding
                    // only a prefix, such as "* ".
                    String spaces = previousLine.replaceFirst(
                            "^(⇥*[1aAiI]\\. |⇥*\\* |⚄ | +|⇥+)(.+)?", "$1");
                    // Continue the previous line's prefix if it starts with one of
                    //      i. I. 1. a. A. * ⚄ [spaces] [tabs]
                    int nextNewline = str.indexOf('\n', mStart+1);
                    // The newline must be typed at the end of the text or just before an existing
                    // newline.
                    boolean insertAtEndOfLine = (nextNewline == -1) || (nextNewline == mStart+1);
                    boolean tableAlreadyAdded = false;
                    if (prevNewline + 1 < mStart) {
                        int countColumns = Tools.countOccurrences(previousLine, '|');
                        if (countColumns > 0) {
                            boolean continueTable;
                            if (prevNewline > 0) {
                                // check if previous multiline has the same columns
                                int prevButOneNewline = str.lastIndexOf('\n', prevNewline-1);
                                String linebeforePrevLine = str.substring(prevButOneNewline+1, prevNewline);
                                continueTable = Tools.countOccurrences(linebeforePrevLine, '|') == countColumns;
                            } else {
                                // check header enabler if first line is checked
                                continueTable = previousLine.startsWith("##");
                            }
                            if (continueTable) {
                                if (insertAtEndOfLine) {
                                    // Each column gets three characters, e.g. 3 pipes give " |  |
                                    // | ". The template covers up to 18 columns.
                                    String newLine = " |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |".substring(0, countColumns * 3);
                                    arg0.insert(mStart+1, newLine);
                                    tableAlreadyAdded = true;
                                    final String lineToInsert = newLine;
                                    // After the delay, the cursor is moved back by the row length,
                                    // to the start of the inserted row.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EditText et = (EditText) getCurrentFocus();
                                            int pos = Math.max(et.getSelectionStart()-lineToInsert.length(), 0);
                                            et.setSelection(pos);
                                        }
                                    }, 100);
                                }
                            }
                        }
                    }
                    if (!previousLine.equals(spaces) && !tableAlreadyAdded
                            && insertAtEndOfLine && spaces.length() > 0) {
                        EditText etSender = (EditText)getCurrentFocus();
                        // This insert calls this watcher again, and the nested beforeTextChanged
                        // overwrites mStart, mCount and mAfter.
                        arg0.insert(mStart+1, spaces);
                        // Enlarges one prefix character to 1.5 times the text size, e.g. 20px
                        // becomes 30px.
                        arg0.setSpan(
                                new AbsoluteSizeSpan(Math.round(etSender.getTextSize()*1.5f)),
                                mStart+spaces.length()-1,
                                mStart+spaces.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Keeps the flag equal to "text differs from the restore copy" by flipping it
                // whenever it disagrees.
                if (mOriginalTextIdx >= 0 && mRestoreIdx >= 0) {
                    if ((arg0.toString().equals(mDatabase
                            .cardsForRestore[mRestoreIdx].fields[mOriginalTextIdx]))
                            == mCardChangeFlags.get(mOriginalTextIdx)) {
                        mCardChangeFlags.flip(mOriginalTextIdx);
                    }
                }
                if (arg0.toString().length() > 0) {
                    if (mCreateNewButton != null)
                        mCreateNewButton.setBackgroundResource(Tools.sButtonColorId);
                    if (mCreateNextButton != null)
                        mCreateNextButton.setBackgroundResource(Tools.sButtonColorId);
                    mTextAdded = true;
                }
            } catch (Exception e) {
                Tools.logProg("mRestoreIdx: " + mRestoreIdx + ", mOriginalTextIdx: " + mOriginalTextIdx);
                Tools.logProg("fields: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
                Tools.handleException(mContext, mHandler, e);
            }

            // Debounces the preview: each edit cancels the pending run, so it runs 500 ms after
            // the last change. This also happens after an exception.
            mHandler.removeCallbacks(mPreviewTask);
            if (mAllowOnTextListener)
                mHandler.postDelayed(mPreviewTask, 500);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int start, int count,
                int after) {
            mStart = start;
            mCount = count;
            mAfter = after;
        }

        @Override
        public void onTextChanged(CharSequence arg0, int start, int before,
                int count) {
        }
    }

	class MyJavaScriptInterface {
        private TextView contentView;

        public MyJavaScriptInterface(TextView context) {
            contentView = context;
        }

        @JavascriptInterface
        public void processContent(final String aContent) {
            // JavaScript interface calls arrive off the UI thread, so the TextView update is
            // posted to it.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.setText(aContent);
                }
            });
        }
    }
	
}
