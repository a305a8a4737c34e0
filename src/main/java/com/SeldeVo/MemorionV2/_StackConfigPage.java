/*
 * Edits the configuration of one node of a card tree, or of several selected sibling nodes at
 * once. onCreate resolves the nodes from the intent's full name and copies their settings into the
 * m* fields with readNodeVarToLocal, which marks values that differ between nodes as ambiguous
 * (the ambiguous string or -3). It also keeps each node's save string as a snapshot for revert,
 * discard and change detection. Taps and long taps set a command code in mComCode and a stage in
 * mComStage and open a dialog; onDismiss dispatches on that pair, writes the choice to every node
 * and calls updateDisplay. updateDisplay saves the tree in a background thread, rebuilds the info
 * rows and reloads three web previews.
 */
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
import java.util.Arrays;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import java.util.regex.Matcher;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;

public class _StackConfigPage extends MemoActivity
	implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
	private final String TAG = "PStackConfig";

	private final int AR_NONE = 0, AR_EDIT_TEXT = 1, AR_SORT_ORDER = 2;
	private final int AR_DATA_FOLDER = 3, AR_COMMIT = 4, AR_EDIT_THEME = 5, AR_EDIT_MAPPING = 6, AR_READING_REPLACEMENTS = 7, AR_PREFS = 8;
	private final int AR_CONFIG = 9;

	/**
	 * Root of the card tree, taken from the list page's static field in onCreate. It is also the
	 * lock that background saves and preview rendering synchronize on, so the two never run over
	 * the tree at once.
	 */
	private CardTopNode mTopNode;
	private Button mNodeButton;
    private TextView[] mWizText;       // text
	private TextView[] mWizInfo, mWizInfo2, mWizInfo3;
    private ViewGroup[] mWizGroup;      // group containing the entire line, including text + separator

    // Properties of Nodes: Private attributes & Wiz-Informations

    private int[] mWizTextImageId;      // image id shown left of the text
    private TextView           mTitleView;         // Text view of the title
	private ImageButton mRedoButton, mUndoButton;

	// Views
	private ViewGroup mTitlebar;
    private CardNode[] mNodes;        //List of nodes that get configured

    /**
     * Number of nodes edited together: 1 unless the intent's selectionMode is nonzero, then the
     * count of selected child names. Every loop that writes a setting runs over the first
     * nNodesToConfig entries of mNodes.
     */
    private int nNodesToConfig;
	private final int MAX_SUBNODES_TO_CONFIG = 3;
	private final int NODE_ALIAS = 3;
	private final boolean COPY_NODES = false;

	private ViewGroup mCreationGroup = null, mPreviewGroup = null;
	/**
	 * Front, back and card-edit WebViews, created in setGroupVisibility on its first call;
	 * mPreviewData holds the HTML that loadPreviews builds for each of them, index for index.
	 */
	private WebView[] mPreviews = new WebView[3];
	private String[] mPreviewData = new String[3];

	/**
	 * mNodeNames holds the selected child names in multi-selection mode, shown in the name row
	 * instead of one name; mOldSubNodeNames is only carried through the saved instance state.
	 */
	private String[] mNodeNames, mOldSubNodeNames;
	/**
	 * mFieldIdx is the zero-based field that a pending field name or style dialog applies to;
	 * mSubNodeIdx picks slot 0, 1 or 2 of the languages, MP3 flags or question/answer prefix for
	 * the pending dialog.
	 */
	private int mFieldN, mFieldIdx, mSubNodeIdx;
	/**
	 * Local copies of node settings, filled by readNodeVarToLocal; -3 marks a value that differs
	 * between the selected nodes and makes updateDisplay print the ambiguous text.
	 */
	private int mDefaultDiff, mFirstIntervals, mEasyBonus, mLearningLevel;
	private String mThemeName, mImageSize, mDataFolder, mThemeColor;
	private int mThemeScaling, mIntervalMod;

	/**
	 * 0 shows family stacks as undefined, 1 shows no family stacks, -3 ambiguous; any other value
	 * is an id shared by siblings of the same family, as case 277 of onDismiss writes it.
	 */
	private long mFamilyStackId;
	/**
	 * Per row, the string resource of the preference key that the top-right shortcut tap opens on
	 * the preference page; 0 when the row has no such link (see initStub).
	 */
	private int[] mPrefLink;
	/**
	 * mEditName false shows the node name on a title button and hides the name row;
	 * mEditNodeNameFirst makes onResume open the name editor once for a single node.
	 */
	private boolean mEditName, mEditNodeNameFirst;
	/**
	 * Field index chosen in stage 2 of the audio map dialog (code 264), read again in stage 3 to
	 * write the chosen target.
	 */
	private int mAudioMapIdx;
	/**
	 * Hint and extras fields hold a field index 0 to 7, or 8 for disabled, which is where the
	 * 'disabled' label sits when updateDisplay appends it behind the eight field names.
	 */
	private int mExtrasField, mExtrasMode, mEnableAutoRead, mHintField, mHintMode, mAutoAwake;

	private String[] m2ndScriptItems, mFieldNames, mFieldStyles;
	private String mAllFieldNames, mAuthor, mInputText, mKeywords, mMappingName, mNodeName;
	private String mOrderBy, mPlaySteps, mPrefix, mReadingReplacements, mSortConfig, mSource;
	/**
	 * Per row index, true when the selected nodes differ in whether the value is inherited. It is
	 * cleared again wherever the values themselves differ, since the row then already reads as
	 * ambiguous. mIsWizardTarget marks rows that get the wizard icon.
	 */
	private boolean[] mAmbigousInheritance, mIsWizardTarget;
    private int[] mGroupMode;           // group mode: from 2 on, info2 and info3 are hidden
	private int mAnswerMode, mCombinedLL, mCommitOrder, mCreationDate, mExtraButtonFlags;
	private int mLastUpDownloadDate, mLearningModel, mSelectionMode;

	/**
	 * Main-thread handler used for the delayed preview query, the highlight blinking, the delayed
	 * name editor and the long BACK press runnable.
	 */
	final Handler mHandler = new Handler();
	/**
	 * FLAG_AMBIGOUS equals the -3 that readNodeVarToLocal writes into int settings that differ
	 * between nodes.
	 */
	private static final int FLAG_AMBIGOUS = -3, LONG_TAP_DURATION = 300;
	/**
	 * Stack type index: 0 to 6 select the tables in wizFieldNames and wizMapping. getWizMod yields
	 * -1 for mapping names it does not know, and -3 marks a type that differs between selected
	 * nodes.
	 */
	private int mWizMod = 0;
	/**
	 * Empty sentinel array: mAudioMap is set to this very instance when nodes differ, and
	 * updateDisplay tests it with ==, so a fresh empty array would read as disabled rather than
	 * ambiguous.
	 */
	private final int FLAG_AMBIGOUS_INTS[] = {};
	String[] mWizModTexts;

	/**
	 * Row indices into the 39-entry mWiz* arrays; they match the first argument of each initStub
	 * call, and the handlers below use the same numbers as literals, e.g. mWizGroup[14] for the
	 * node name row.
	 */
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
	 * Row count; the array sizes and loops elsewhere use the literal 39, so both must change
	 * together.
	 */
	final int N_WIZ = 39;

	private	CardDatabase mDatabase;

	/**
	 * Each entry is the save strings of all configured nodes joined by getCurrentString; the
	 * newest state is last. A new edit clears the redo list.
	 */
	private ArrayList<String>	mUndoList = new ArrayList<String>();
	private ArrayList<String>	mRedoList = new ArrayList<String>();

	private	int mNextTransitionEnter, mNextTransitionExit;

	/**
	 * Shared with the list page; onResume shows its total as a toast when timings are enabled.
	 */
	private Profiler mProfiler = _ItemListPage.mProfiler;
	/**
	 * True while a background save thread runs; saveToNodeDatabase and onPause wait for it to fall
	 * back to false, so two saves never overlap.
	 */
	private volatile boolean mIsSavingToDatabase = false;

	private int mCartoonIdx = 0;
	/**
	 * Lines of 'full name<TAB>auto value' recorded when the auto dialog changes autos above or
	 * below, so restoreOldConfigs can put those nodes back on discard or revert.
	 */
	private String mChangedAutoNodes = "";

	private boolean mFirstEntryAfterCreation = true;

	/**
	 * Set in onResume; onPause adds the milliseconds since then to a tracked statistic.
	 */
	private long mTimeResumed = 0;

	private int mCountCheckedItems = 0;
	private int mReconfigureIdx = 0;
	/**
	 * Scratch card whose fields loadPreviews replaces with headings or a loaded card before
	 * formatting the previews.
	 */
	private Card mCard = new Card("");

	/**
	 * While true, taps, long taps and touches show help for the touched view instead of acting on
	 * it.
	 */
	private boolean	mEnableContextHelp = false;

	/**
	 * -1 previews the node's field headings; 0 to n-1 pick a row of mPreviewCardFields. Horizontal
	 * swipes in onTouch cycle through -1 to n-1 and wrap at both ends.
	 */
	private int mPreviewIdx = -1;

	/**
	 * With the wizard on, changing stack type or direction also rewrites mapping, field names,
	 * sort order and hint field (see setDirection); multi-selection and the top node force it off
	 * or on in readNodeVarToLocal.
	 */
	private boolean mIsWizOn = true;
	private String mDescription, mFeatures = "";
	/**
	 * mDirection indexes the direction lists; mUseMP3sFlag records per language, starting at -1,
	 * the new value after a long tap reset it by inheritance, and is returned to the caller on
	 * save.
	 */
	private int mDirection = 1, mUseMP3s[] = {0, 0, 0}, mUseMP3sFlag[] = {-1, -1, -1};
	/**
	 * mPreviewCardFields holds up to ten cards of eight fields each, loaded after creation; it
	 * stays null when the node has no direct cards.
	 */
	private String mLanguages[] = {"", "", ""}, mLangLong[] = {"", "", ""}, mPreviewCardFields[][] = null;

	private CharSequence[] mCartoonTexts;
	private int mVersion, mComCode, mComStage;

	private DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Named stage values; mBackRunnable writes the first one, which equals the literal 0 that
	 * onBackPressed and the logo long tap write before the keep or discard choice.
	 */
	private final int STAGE_WITH_CARDS_AND_WITH_EXISTING_SUBNODES = 0;
	private final int STAGE_WITHOUT_CARDS_AND_WITH_EXISTING_SUBNODES = 1;
	private final int STAGE_WITHOUT_EXISTING_SUBNODES = 2;
	private final int STAGE_MERGE_INTO_SUBNODES = 3;
	private final int STAGE_RECONFIG_SUBNODES = 4;

	/**
	 * The view last passed to onClick. Dialogs that list an '<Inherit>' entry replay onLongClick
	 * on it, so choosing that entry resets the same row as a long tap would.
	 */
	private View mLastViewClicked = null;
	/**
	 * mNewNodeName is the edited name, only applied by the caller on save through code 1;
	 * mOldNodeName is the name at entry; mNewName is the proposed name of a theme or mapping copy.
	 */
	private String mNewNodeName, mOldNodeName, mNodeFullName, mNewName;


	/**
	 * View whose tap triggered a one-time help; while set, no other one-time help opens, and code
	 * 171 replays the tap on it.
	 */
	private View mInitialContextHelpView = null;

	/**
	 * Time of the last BACK key down, compared in onKeyUp to tell a short press from a held one.
	 */
	private long mBackKeyDown = 0;
	// Saves a valid changed configuration and leaves, or leaves right away if nothing changed
	private Runnable mBackRunnable = new Runnable() { public void run() {
		// Runs when BACK is held for 300 ms (see onKeyDown): it keeps changes without the save
		// question, or leaves when nothing changed.
		Tools.haptic(mPreviewGroup, 1);

		// Stage 0 is the keep or discard step of codes 1 and 141 in onDismiss.
		mComStage = STAGE_WITH_CARDS_AND_WITH_EXISTING_SUBNODES;

		// Computed before the validity check; an invalid configuration shows its error and the
		// page stays open.
		boolean hasAnythingChanged = hasAnythingChanged();
		if( !isConfigValid() )		return;
		if( hasAnythingChanged ){
			// A rename of a single node goes through code 1, which hands the new name to the
			// caller; any other change uses 141.
			if( !mNewNodeName.equals(mOldNodeName) && nNodesToConfig <= 1 )	mComCode = 1;
			else															mComCode = 141;
			// onDismiss(null) forces BUTTON_POSITIVE, which both codes treat as keeping the
			// changes.
			onDismiss(null);
			Alerts.shortToast(mContext, R.string.toast_changes_saved);
		}else{
			Alerts.shortToast(mContext, R.string.info_nothing_to_save);
			onBackPressed();
		}

	}};

	/**
	 * Group modes for initStub: rows with mode 2 or more fetch info2 and info3, and
	 * setGroupVisibility hides those two for such rows before showing them again where needed.
	 */
	private final int	GM_SINGLE_VERTICAL = 0;
	private final int	GM_SINGLE_HORIZONTAL = 1;
	private final int	GM_TRIPLE_HORIZONTAL = 2;
	private final int	GM_TRIPLE_VERTICAL = 3;
	private final int	GM_TRIPLE_CHECK = 4;

	/**
	 * Shows the features row for typed stacks; set by a long tap on the stack type row, or by
	 * readNodeVarToLocal when a single node's features differ from the defaults of its type.
	 */
	private boolean mShowFeatures;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tools.configOrientationChange(this);
		setContentView(R.layout.stack_config_page);
		mActivity = this;
		mContext = this;
		mOnDismissListener = this;

		// The list page must have built the tree; without a top node no path can be resolved, so
		// the page closes at once.
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
		if (mTopNode == null)
		{
			finish();
			return;
		}
		mCartoonTexts = getResources().getTextArray(R.array.expert_config_cartoons);
		Tools.isLargeScreenWidth(mActivity);

		mTopNode.mWidthDivider = 3;
		mTopNode.setIsPortrait(Tools.sIsPortrait);

		// Picks the auto row label in initStub and updateDisplay: auto awake when the model is
		// above 0, auto commit otherwise.
		mLearningModel = Settings.sLearningModel;

		Intent i = getIntent();
		mNodeFullName = i.getStringExtra("nodeFullName");
		mSelectionMode = i.getIntExtra("selectionMode", 0);
		mEditNodeNameFirst = i.getBooleanExtra("editNodeNameFirst", false);
		// The wizardType extra carries the mode times 256, so integer division recovers it: e.g.
		// 768 / 256 gives 3. Without the extra, the default mWizMod * 256 divides back to the
		// current mWizMod.
		mWizMod = i.getIntExtra("wizardType", mWizMod * 256) / 256;
		mEditName = i.getBooleanExtra("editName", true);

		// Logging errors are reported but never stop the page from building.
		try
		{
			Tools.logProg("PStackConfig.onCreate");
			Tools.logProg("nodeFullName: " + mNodeFullName + ", wizMod:" + mWizMod);
			Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode
					+ ", selectionMode: " + mSelectionMode
					+ ", editNodeNameFirst:" + mEditNodeNameFirst + ", editName:" + mEditName);
		}
		catch (Exception e)
		{
			Tools.handleException(mContext, mHandler, e);
		}

		Tools.initColorScheme(mContext);

		((LinearLayout) findViewById(R.id.page)).setBackgroundColor(Tools.sPageColors[0]);

		// titlebar
		
		ViewStub stub = (ViewStub) findViewById(R.id.titlebar_stub);
		// The titlebar comes from a stub so this page can add its own extra buttons below.
		mTitlebar = (ViewGroup) stub.inflate();
		mTitlebar.setBackgroundColor(Tools.sBarColorBg);

		mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
		// A long tap on the logo leaves the page and discards changes (see onLongClick).
		mTitlebar.findViewById(R.id.title_image).setOnLongClickListener(this);

		mNodeButton = (Button) mTitlebar.findViewById(R.id.node_button);
		((ImageButton) mTitlebar.findViewById(R.id.tip_button)).setVisibility(View.VISIBLE);
		((ImageButton) mTitlebar.findViewById(R.id.faq_button)).setVisibility(View.VISIBLE);

		// Buttons
		if (Tools.sEnableTextButtons && Tools.sIsLandscape)
			((ViewStub) findViewById(R.id.config_group_text_stub)).inflate();
		else
			((ViewStub) findViewById(R.id.config_group_text_v_stub)).inflate();
		// The extra titlebar stub holds undo and redo; redo stays hidden until onResume finds
		// something to redo.
		stub = (ViewStub) mTitlebar.findViewById(R.id.titlebar_extra_stub);
		ViewGroup group = (ViewGroup) stub.inflate();

		mUndoButton = (ImageButton) group.findViewById(R.id.undo_button);
		mUndoButton.setVisibility(View.VISIBLE);
		mRedoButton = (ImageButton) group.findViewById(R.id.redo_button);

		// read nodes by full names

		if (mNodeFullName == null)
			mNodes = new CardNode[0];
		else
		{
			// Split with limit -1 keeps empty elements, so the path keeps every part, including an
			// empty last one.
			CardNode node = mTopNode.getNode(mNodeFullName.split("/", -1));
			// In selection mode the named node is the parent, and its selected children are
			// configured together. Copy and swap act on node 0 only, so they are hidden here.
			if (mSelectionMode != 0 && node != null)
			{
				mNodeNames = node.getSelectedNodeNames();
				nNodesToConfig = mNodeNames.length;
				mNodes = new CardNode[nNodesToConfig];

				for (int x = 0; x < mNodeNames.length; x++)
					mNodes[x] = node.getNode(mNodeNames[x]);

				// Multi-selection disables the wizard; readNodeVarToLocal repeats this when more
				// than one node is loaded.
				mIsWizOn = false;
				findViewById(R.id.copy_button).setVisibility(View.INVISIBLE);
				findViewById(R.id.swap_button).setVisibility(View.INVISIBLE);
			}
			else
			{
				// Single-node mode: the named node itself, which may be null when the path is not
				// found.
				mNodes = new CardNode[1];
				nNodesToConfig = 1;
				mNodes[0] = node;
			}
		}

		// A missing node is logged through a thrown and caught exception, so handleException
		// records a trace with the cause, then the page closes.
		if (mNodes == null || mNodes.length == 0 || mNodes[0] == null)
		{
			try
			{
				throw new Exception("StackConfig: Nodes[0] undefined");
			}
			catch (Exception e)
			{
				Tools.logProg(mNodes == null
						? "mNodes == null"
						: (mNodes.length == 0 ? "mNodes.length == 0" : "mNodes[0] == null"));
				Tools.handleException(mContext, mHandler, e);
			}
			finish();
			return;
		}

		// The top node has no name and no wizard row, so that group is removed.
		if (mNodes[0] instanceof CardTopNode)
		{
			mIsWizOn = false;
			findViewById(R.id.name_and_wiz_group).setVisibility(View.GONE);
		}

		if (mNodes.length == 0)
		{
			Alerts.shortToast(mContext, R.string.toast_no_stack_selected_to_be_configured);
			finish();
			return;
		}

		// initStubs must run first: it creates the arrays, including mAmbigousInheritance, that
		// readNodeVarToLocal writes.
		initStubs();
		readNodeVarToLocal();

		// One snapshot per configured node, filled below.
		mOldConfigs = new String[nNodesToConfig];
		// The edited name starts as the loaded name, so hasAnythingChanged sees no rename yet.
		mNewNodeName = mNodeName;

		if (mEditName)
		{
			mNodeButton.setVisibility(View.INVISIBLE);
			mTitleView.setText(R.string.full_config_page);
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else
		{
			// The title is split over two lines when the node name button shares the titlebar.
			mTitleView.setText(getString(R.string.full_config_page).replace(" ", "\n"));
			mNodeButton.setText(Tools.addIconsCurly(mContext, mNodeName, 1));
		}

		mWizModTexts = getResources().getStringArray(R.array.wizard_modifier_entries);

		// Snapshots taken before any edit; hasAnythingChanged, revert and discard compare against
		// or restore these strings.
		for (int x = 0; x < nNodesToConfig; x++)
			mOldConfigs[x] = mNodes[x].generateSaveString(true);

		mOldNodeName = mNodeName;

		// The tip bubble shows only in cartoon mode, while tip flag 94 is set and on screens
		// taller than 2.5 inches.
		if (inCartoonMode() && Settings.testInitialContextHelpFlag(94) && Tools.sScreenHeightInInch > 2.5f) 
			initBubbleGroup();

		// A custom mapping without a defined direction gets a bubble that explains where to fix
		// it.
		if (!mNodes[0].isMappingDirDefined() && !mNodes[0].getMappingName().equals("Undefined"))
		{
			initBubbleGroup();
			mBubbleTextSwitcher
					.setText("Mapping direction not defined in custom mapping.\n\nPlease edit mapping (bottom left of EditMapping page).");
		}

		// After recreation, the values the user had edited overwrite those just read from the
		// nodes, and the snapshots are restored too, so unsaved changes still count as changed.
		if (savedInstanceState != null)
		{
			mComCode = savedInstanceState.getInt("commandCode");
			mComStage = savedInstanceState.getInt("commandStage");
			mOldConfigs = savedInstanceState.getStringArray("oldConfigs");
			mOldNodeName = savedInstanceState.getString("oldNodeName");
			mNewNodeName = savedInstanceState.getString("newNodeName");
			mEditNodeNameFirst = savedInstanceState.getBoolean("editNodeNameFirst");
			mReconfigureIdx = savedInstanceState.getInt("reconfigureIdx");
			mIsWizOn = savedInstanceState.getBoolean("isWizOn");
			mWizMod = savedInstanceState.getInt("wizMod");
			mDirection = savedInstanceState.getInt("direction");
			mFeatures = savedInstanceState.getString("features");
			mLanguages = savedInstanceState.getStringArray("languages");
			mUseMP3s = savedInstanceState.getIntArray("useMP3s");
			mUseMP3sFlag = savedInstanceState.getIntArray("useMP3sFlag");
			m2ndScriptItems = savedInstanceState.getStringArray("2ndScriptItems");
			mFieldN = savedInstanceState.getInt("fieldN");
			mFieldNames = savedInstanceState.getStringArray("fieldNames");
			mSortConfig = savedInstanceState.getString("sortConfig");
			mOrderBy = savedInstanceState.getString("orderBy");
			mFamilyStackId = savedInstanceState.getLong("familyStackId");
			mFieldStyles = savedInstanceState.getStringArray("fieldStyles");

			mAutoAwake = savedInstanceState.getInt("autoAwake");
			mMappingName = savedInstanceState.getString("mappingName");
			mPrefix = savedInstanceState.getString("prefix");
			mThemeName = savedInstanceState.getString("themeName");
			mThemeColor = savedInstanceState.getString("themeColor");
			mThemeScaling = savedInstanceState.getInt("themeScaling");
			mAnswerMode = savedInstanceState.getInt("answerMode");
			mExtraButtonFlags = savedInstanceState.getInt("extraButtonFlags");
			mPlaySteps = savedInstanceState.getString("playSteps");
			mImageSize = savedInstanceState.getString("imageSize");
			mDataFolder = savedInstanceState.getString("dataFolder");

			mCountCheckedItems = savedInstanceState.getInt("countCheckedItems");

			mOldSubNodeNames = savedInstanceState.getStringArray("originalSubNodeNames");

			// defaults from node

			mFirstIntervals = savedInstanceState.getInt("firstIntervals");
			mDefaultDiff = savedInstanceState.getInt("defaultDiff");
			mEasyBonus = savedInstanceState.getInt("easyBonus");
			mIntervalMod = savedInstanceState.getInt("intervalMod");
			mLearningLevel = savedInstanceState.getInt("learningLevel");
			mCommitOrder = savedInstanceState.getInt("commitOrder");

			mAudioMap = savedInstanceState.getIntArray("audioMap");
			mReadingReplacements = savedInstanceState.getString("readingReplacements");

			mEnableAutoRead = savedInstanceState.getInt("enableAutoRead");
			mHintField = savedInstanceState.getInt("hintField");
			mHintMode = savedInstanceState.getInt("hintMode");
			mExtrasField = savedInstanceState.getInt("extrasField");
			mExtrasMode = savedInstanceState.getInt("extrasMode");

			mSource = savedInstanceState.getString("source");
			mAuthor = savedInstanceState.getString("author");
			mDescription = savedInstanceState.getString("description");
			mKeywords = savedInstanceState.getString("keywords");
			mCreationDate = savedInstanceState.getInt("creationDate");
			mLastUpDownloadDate = savedInstanceState.getInt("downloadDate");
			mVersion = savedInstanceState.getInt("version");

			mShowFeatures = savedInstanceState.getBoolean("showFeatures");
			
			// Stops onResume from highlighting the requested row again after a rotation.
			mFirstEntryAfterCreation = false;

			// Empty strings mean no entries; restoring them would add one empty entry each.
			String undoList = savedInstanceState.getString("undoList", "");
			String redoList = savedInstanceState.getString("redoList", "");
			if (!undoList.isEmpty())
				restoreUndoList(undoList);
			if (!redoList.isEmpty())
				restoreRedoList(redoList);
		}

		// Loads sample cards only when the node holds cards directly.
		if (mNodes[0].getnTotalDirect() > 0)
		{
			// load up to 10 cards of the first stack for preview

			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The limit argument caps the rows at 10 or the direct card count, whichever
					// is smaller: e.g. 3 direct cards give the limit '3'.
					Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards",
							new String[] { "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7",
									"Field8" },
							mNodes[0].getSqlFullNameExact(), null, null, null, null,
							String.valueOf(Math.min(10, mNodes[0].getnTotalDirect())));

					int nRows = cursor.getCount();

					// Each row keeps all eight fields in column order; swipes in onTouch pick a
					// row by mPreviewIdx.
					mPreviewCardFields = new String[nRows][8];
					for (int x = 0; x < nRows; x++)
					{
						cursor.moveToPosition(x);
						for (int f = 0; f < 8; f++)
							mPreviewCardFields[x][f] = cursor.getString(f);
					}
					cursor.close();
				}
			}, 200);

		}

		// Warns when extras are in use but the theme lacks their placeholder; code 353 stage 3
		// then offers to modify it.
		checkIfThemeMissesExtras(mThemeName);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Tools.logProg("PStackConfig.onStart");
		// Context help always starts off when the page comes to the front.
		setEnableContextHelp(false, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		mTimeResumed = System.currentTimeMillis();

		Tools.logProg("PStackConfig.onResume");
		// Also builds the previews on its first call and ends in updateDisplay, so the rows show
		// current values.
		setGroupVisibility();

		// The caller can name a row to reveal and blink; only on the first entry, not after
		// returning from other pages.
		if (mFirstEntryAfterCreation)
			highLightView(getIntent().getStringExtra("highlightViewByName"));

		mFirstEntryAfterCreation = false;

		// open name editing first when requested by the caller

		if (mEditNodeNameFirst && nNodesToConfig == 1)
			(mWizGroup[0]).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onClick(mWizGroup[14]);
				}
			}, 50);
		else
			mEditNodeNameFirst = false;

		// The undo button stays usable in context help mode so it can show its own help.
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);

		if (Settings.sShowTimings)
			Toast.makeText(mContext, mProfiler.getTotal(), Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores every value onCreate restores; the key names must match those read there.
		outState.putInt("commandCode", mComCode);
		outState.putInt("commandStage", mComStage);
		outState.putStringArray("oldConfigs", mOldConfigs);
		outState.putString("oldNodeName", mOldNodeName);
		outState.putString("newNodeName", mNewNodeName);
		outState.putBoolean("editNodeNameFirst", mEditNodeNameFirst);
		outState.putInt("reconfigureIdx", mReconfigureIdx);
		outState.putString("source", mSource);
		outState.putString("author", mAuthor);
		outState.putString("description", mDescription);
		outState.putString("keywords", mKeywords);
		outState.putInt("creationDate", mCreationDate);
		outState.putInt("downloadDate", mLastUpDownloadDate);
		outState.putInt("version", mVersion);

		outState.putBoolean("isWizOn", mIsWizOn);
		outState.putInt("wizMod", mWizMod);
		outState.putInt("direction", mDirection);
		outState.putString("features", mFeatures);
		outState.putStringArray("languages", mLanguages);
		outState.putIntArray("useMP3s", mUseMP3s);
		outState.putIntArray("useMP3sFlag", mUseMP3sFlag);
		outState.putStringArray("2ndScriptItems", m2ndScriptItems);

		outState.putInt("fieldN", mFieldN);
		outState.putStringArray("fieldNames", mFieldNames);
		outState.putString("sortConfig", mSortConfig);
		outState.putString("orderBy", mOrderBy);

		outState.putLong("familyStackId", mFamilyStackId);
		outState.putStringArray("fieldStyles", mFieldStyles);

		outState.putInt("autoAwake", mAutoAwake);
		outState.putString("mappingName", mMappingName);

		outState.putString("prefix", mPrefix);
		outState.putString("themeName", mThemeName);
		outState.putString("themeColor", mThemeColor);
		outState.putInt("themeScaling", mThemeScaling);
		outState.putString("imageSize", mImageSize);
		outState.putString("dataFolder", mDataFolder);
		outState.putInt("answerMode", mAnswerMode);
		outState.putInt("extraButtonFlags", mExtraButtonFlags);
		outState.putString("playSteps", mPlaySteps);

		outState.putInt("firstIntervals", mFirstIntervals);
		outState.putInt("defaultDiff", mDefaultDiff);
		outState.putInt("easyBonus", mEasyBonus);
		outState.putInt("intervalMod", mIntervalMod);
		outState.putInt("learningLevel", mLearningLevel);
		outState.putInt("commitOrder", mCommitOrder);
		outState.putIntArray("audioMap", mAudioMap);
		outState.putString("readingReplacements", mReadingReplacements);

		outState.putInt("enableAutoRead", mEnableAutoRead);
		outState.putInt("hintField", mHintField);
		outState.putInt("hintMode", mHintMode);
		outState.putInt("extrasField", mExtrasField);
		outState.putInt("extrasMode", mExtrasMode);

		outState.putInt("countCheckedItems", mCountCheckedItems);
		outState.putStringArray("originalSubNodeNames", mOldSubNodeNames);

		outState.putBoolean("showFeatures", mShowFeatures);

		// Undo and redo lists are joined with a separator of three section signs; restoreUndoList
		// and restoreRedoList split on the same text.
		outState.putString("undoList", getUndoListString());
		outState.putString("redoList", getRedoListString());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Adds the time since onResume to a tracked statistic.
		int duration = (int) (System.currentTimeMillis() - mTimeResumed);
		Settings.incTrackedValue(mContext, 4, duration, true);

		Tools.logProg("PStackConfig.onPause");

		// wait until a running database save has finished
		while (mIsSavingToDatabase)
			;
		// After any background save has ended, the tree is saved once more synchronously, so no
		// change is lost when the page goes away.
		mTopNode.saveToNodeDatabase("StackConfig.onPause");
	}

	@Override
	public void onBackPressed()
	{
		// In context help mode BACK only explains itself.
		if (mEnableContextHelp)
		{
			Alerts.showContextHelp(this, this, R.string.stack_config_back_button_help);
			return;
		}

		// The default result is canceled; only the keep branches of onDismiss replace it with
		// RESULT_OK.
		setResult(RESULT_CANCELED, getIntent());

		boolean hasAnythingChanged = hasAnythingChanged();
		// An invalid configuration shows its error and keeps the page open.
		if (!isConfigValid())
			return;

		// Stage 0 of code 1 or 141 waits for the three-button answer.
		if (hasAnythingChanged)
		{
			mComStage = 0;
			if (!mNewNodeName.equals(mOldNodeName) && nNodesToConfig <= 1)
				mComCode = 1;
			else
				mComCode = 141;

			// onDismiss treats BUTTON_POSITIVE as keep and BUTTON_NEUTRAL as discard; any other
			// answer leaves the page open.
			Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_save_changes,
					R.string.save_button, R.string.discard_button, R.string.cancel_button);
		}
		else
			super.onBackPressed();

	}

	/**
	 * True when the edited name differs from the original or any node's save string differs from
	 * its snapshot; e.g. changing the color of the second of three nodes makes only index 1
	 * differ, which is enough.
	 */
	private boolean hasAnythingChanged()
	{
		boolean changed = false;

		changed |= !mNewNodeName.equals(mOldNodeName);

		for (int x = 0; x < nNodesToConfig; x++)
		{
			mNodes[x].generateSaveString(true);
			changed |= !(mOldConfigs[x].equals(mNodes[x].generateSaveString(true)));
		}

		return changed;
	}

	/**
	 * Joins the save strings of all nodes with '#y§', the text analyseUndoString splits on;
	 * substring(3) drops the leading separator, so two nodes give 'A#y§B'.
	 */
	private String getCurrentString()
	{
		StringBuilder ret = new StringBuilder();
		for (int x = 0; x < nNodesToConfig; x++)
			ret.append("#y§").append(mNodes[x].generateSaveString(true));
		return ret.substring(3);
	}
    /**
     * One save string per configured node, taken in onCreate or restored from the instance state.
     */
    private String             mOldConfigs[];

    @Override
    public void onClick(View vv)
    {
        Tools.logProg("PStackConfig.onClick", this, vv);
        String[]                pStringArray;
        CharSequence[]          pSeqs;


        // This first section is to detect whether to ignore the click, if the previous
        // click was less than 0.6 seconds ago.
        if (SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600)
            return;
        // The time is shared through Settings, so a tap within 600 ms of the last accepted tap on
        // any page is dropped.
        Settings.sLastClickTime = SystemClock.elapsedRealtime();
        if (mEnableContextHelp)  // Context help: one click will give help
        {
            showContextHelp(vv);
            // Code 134 makes the help dialog's dismissal check whether its button that turns
            // context help off was pressed.
            mComCode = 134;    // ************** Remember ****************** //
            return;
        }
        // Remembered so an '<Inherit>' entry in the dialog opened below can replay onLongClick on
        // this view.
        mLastViewClicked = vv;
        switch (vv.getId())
        {
            case R.id.stack_type_group:
                // The top-node check comes before the undo entry, so a refused tap leaves no
                // entry.
                if (checkIsTopNode())
                    return;
                // Each editing branch pushes the current state first, so one undo returns to the
                // state before this tap.
                addCurrentToUndoList();
                mComCode = 140;    // *************** Remember **************** //
                pStringArray = getResources().getStringArray(R.array.wizard_modifier_entries);
                // The pick reaches code 140, which applies the type through setWizMod and resets
                // the features to the type's defaults.
                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.stack_type_label,
                        pStringArray);
                break;
            case R.id.node_name_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // Renaming needs a single node; the result reaches onDismiss under code 137, which
                // stores mNewNodeName. The caller performs the rename on save.
                if (nNodesToConfig == 1)    {
                    mComCode = 137;  // ********** Remember ******** //
                    String[] nodeOldNamesArray = mNodes[0].getParent().getNodeNames(0, 0, mOldNodeName);
                    Tools.setIconAndFlagListInAlerts(mActivity);
                    Alerts.editAndSelectPage(mActivity, 1, true, R.string.node_name_text,
                            getString(R.string.change_name_of, mNewNodeName),
                            mNewNodeName, 1, true, nodeOldNamesArray, R.string.add_name_button,
                            0, true, true, true, false, R.string.node_name_group_help, 0);
                }
                else    Alerts.oneButton(mContext, R.string.warn_no_rename_in_multi_select);
                break;
            case R.id.data_folder_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // Code 52 accepts only paths below Settings.mSdPath and stores the part after it.
                mComCode = 52;    // ******* Remember ****** //
                Alerts.fileSelector(mActivity, R.string.title_browse_to_data_folder,
                        mNodes[0].getDataFolderFull(), "", 17, false, true, 3);
                break;
            case R.id.direction_group:
                mComCode = 220; // ******** Remember ******** //
                addCurrentToUndoList();
                if (mWizMod >= 0)
                {  // Custom stack type doesn't allow custom mapping
                    // Stage 1 skips the warning about changing the direction when the node has no
                    // committed or no direct cards, since onDismiss then goes straight to the
                    // direction list; otherwise stage 0 shows the warning first.
                    mComStage = mNodes[0].getnCommitted(null) <= 0 ||
                            mNodes[0].getnTotalDirect() <= 0 ? 1 : 0;
                    // onDismiss(null) forces BUTTON_POSITIVE, so the first stage runs at once
                    // without a dialog of its own.
                    onDismiss(null);
                }
                else    Alerts.oneButton(mContext,
                        R.string.warn_for_custom_stack_type_change_dir_w_mapping);
                break;
            case R.id.mapping_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 221;    // ******* Remember ****** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field_styles_group:
                addCurrentToUndoList();
                // Styles are listed per field, so the count must be known: an ambiguous count (-3)
                // or 0 is refused.
                if (mFieldN > 0)    {
                    mComCode = 182;    // *** Remember **** //
                    mComStage = 0;
                    onDismiss(null);
                }
                else
                    Alerts.oneButton(mContext, R.string.warn_first_set_ambiguous_n_fields);
                break;
            case R.id.field_names_group:
                addCurrentToUndoList();
                // Opens a list of the field count and names; the chosen field goes to code 89.
                genFieldNamesDialog();
                break;
            case R.id.sort_order_group:
                addCurrentToUndoList();
                // Sorting is edited on a separate page; request code 2 brings the result back.
                genSortAndOrderDialog();
                break;
            case R.id.wiz_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mIsWizOn = !mIsWizOn;
                // Only node 0 is set because the wizard row shows only when selectionMode is 0,
                // which means a single node.
                mNodes[0].setIsWizOn(mIsWizOn);
                setGroupVisibility();
                break;
            case R.id.auto_awake_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // The auto page returns through request 4, where the new count is written to all
                // nodes.
                genAutoAwakeDialog();
                break;
            case R.id.default_diff_group:
                // The first tap may show a one-time help about interval settings instead; code 171
                // replays this tap after it is confirmed.
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 260;    // ********** Remember ********* //
                // Prepends an empty slot that becomes the inherited entry, so list index i + 1
                // maps to value index i.
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.default_diff_entries));
                String[] pStringsDefault = getResources().
                        getStringArray(R.array.default_diff_values);
                CardNode parentDiffNode = mNodes[0].getParent();
                CardNode parentDiffNodeOrSelf = parentDiffNode == null ? mNodes[0] : parentDiffNode;
                int parentDifficulty = parentDiffNodeOrSelf.getDefaultDiff();
                // Slot 0 shows the parent's value: e.g. a parent difficulty found at value index 2
                // copies entry 3, with ' (Default)' removed. A node without parent shows its own
                // value.
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf(parentDifficulty)) + 1].replace(" (Default)", "");
                pSeqs = addInherit(pStringArray);
                // A raw -1 on the node means the value is inherited and preselects slot 0;
                // otherwise the own value's index plus one.
                int idx = mNodes[0].mDefaultDiff == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mDefaultDiff)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.default_diff_text, pSeqs, idx);
                break;
            case R.id.interval_mod_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 262;    // ********* Remember ******* //
                // Same layout as the difficulty list: empty inherited slot, then the entries, with
                // slot 0 showing the parent's modifier.
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.interval_mod_entries));
                String[] pStrings = getResources().getStringArray(R.array.interval_mod_values);
                CardNode parentNode = mNodes[0].getParent();
                pStringArray[0] = pStringArray[Tools.findInStrings(pStrings,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getIntervalMod())) + 1].replace(" (Default)", "");
                pSeqs = addInherit(pStringArray);
                // Inherited (-1) preselects slot 0; e.g. an own modifier at value index 1
                // preselects 2.
                idx = mNodes[0].mIntervalMod == -1 ? 0 : Tools.findInStrings(
                        pStrings, String.valueOf(mIntervalMod)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.interval_mod_text, pSeqs, idx);
                break;
            case R.id.easy_bonus_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 261;    // ********** Remember ********* //
                // Same scheme for the easy bonus; code 261 subtracts one to read the value array.
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.easy_bonus_entries));
                pStringsDefault = getResources().getStringArray(R.array.easy_bonus_values);
                parentNode = mNodes[0].getParent();
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getEasyBonus())) + 1].replace(" (Default)",
                        "");
                pSeqs = addInherit(pStringArray);
                idx = mNodes[0].mEasyBonus == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mEasyBonus)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.easy_bonus_text, pSeqs, idx);
                break;
            case R.id.first_intervals_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 320;    // ********** Remember ********* //
                // Same scheme for the first intervals; code 320 subtracts one to read the value
                // array.
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.first_intervals_entries));
                pStringsDefault = getResources().getStringArray(R.array.first_intervals_values);
                parentNode = mNodes[0].getParent();
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getFirstIntervals())) + 1].replace(" (Default)",
                        "");
                pSeqs = addInherit(pStringArray);
                idx = mNodes[0].mFirstIntervals == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mFirstIntervals)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.first_intervals_text, pSeqs, idx);
                break;
            case R.id.image_size_group:
                addCurrentToUndoList();
                // On the top node the row is refused after the undo entry has already been pushed.
                if (checkIsTopNode())
                    return;
                genImageRescalingDialog();
                break;
            case R.id.info:
            case R.id.info2:
            case R.id.info3:
            case R.id.text:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // info2 and info3 address the second and third slot of a row; text and info
                // address the first.
                switch (vv.getId())    {
                    case R.id.info2:
                        mSubNodeIdx = 1;
                        break;
                    case R.id.info3:
                        mSubNodeIdx = 2;
                        break;
                    case R.id.text:
                        mSubNodeIdx = 0;
                        break;
                    default:
                        mSubNodeIdx = 0;
                        break;
                }
                // The tag set in initStub is the row index: 6 opens the language dialog, 7 the MP3
                // dialog, 13 the prefix dialog; other rows do nothing on these views.
                switch ((int) vv.getTag())    {
                    case 6:
                        genLanguageDialog(mSubNodeIdx);
                        break;
                    case 7:
                        genUseMP3sDialog(mSubNodeIdx);
                        break;
                    case 13:
                        genPrefixDialog(mSubNodeIdx);
                        break;
                }
                break;
            case R.id.color_group:
                addCurrentToUndoList();
                mComCode = 138;    // ********* Remember ********* //
                // Color names come with their display text; slot 0 is added below.
                pSeqs = Tools.genThemeColorTexts(mContext, "");
                CardNode pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                // Prepends the parent's color entry, found by name in THEME_COLOR_NAMES, as the
                // inherited slot.
                pSeqs = Tools.appendCharSequences(
                        pSeqs[Tools.findInStrings(Constants.THEME_COLOR_NAMES,
                                pNode.getThemeColor())], pSeqs);
                pSeqs[0] = addInherit(pSeqs[0]);
                // An empty own color means inherited and preselects slot 0; otherwise the name's
                // index plus one.
                idx = mNodes[0].mThemeColor.isEmpty() ? 0 : 1 + Tools.findInStrings(
                        Constants.THEME_COLOR_NAMES, mThemeColor);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.title_select_theme_color, pSeqs, idx);
                break;
            case R.id.font_size_group:
                addCurrentToUndoList();
                mComCode = 139;    // ******* Remember ********** //
                String[] nameString = Constants.THEME_SCALING_NAMES.clone();
                pNode = mNodes[0].getParent();
                // Slot 0 shows the parent's scaling, e.g. '100% ', and addInherit marks it as
                // inherited.
                pSeqs = addInherit(Tools.appendStrings((pNode == null ?
                        mNodes[0] : pNode).getThemeScaling() + "% ", nameString));
                // -1 means inherited; otherwise the scaling's index in THEME_SCALINGS plus one.
                idx = mNodes[0].mThemeScaling == -1 ? 0 :
                        (1 + Tools.findInInts(Constants.THEME_SCALINGS, mThemeScaling));
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.title_select_theme_scale, pSeqs, idx);
                break;
            case R.id.features_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                if (mDirection >= 0 && !mShowFeatures)
                {  // Only for custom stack type, when feature is hidden
                    Alerts.oneButton(mContext,
                            R.string.warn_features_are_only_visible_for_custom_stack_type);
                }
                else
                {
                    // Code 229 stage 0 opens the feature checklist with the current letters
                    // preselected.
                    mComCode = 229;    // ******* Remember ********** //
                    mComStage = 0;
                    onDismiss(null);
                }
                break;
            case R.id.revert_button:
                // Puts back every snapshot and the changed autos, rereads and redraws; no undo
                // entry is made for the revert itself.
                if (hasAnythingChanged())
                {
                    restoreOldConfigs();
                    readNodeVarToLocal();
                    updateDisplay();
                    Alerts.shortToast(mContext, R.string.toast_reverted_to_original);
                }
                else
                    Alerts.shortToast(mContext, getString(R.string.toast_nothing_to_revert));
                break;
            case R.id.description_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // A description holding a web link opens the link instead of the editor; a link
                // ending in '/' is reported as invalid and the editor opens instead.
                Matcher matcher = Constants.WEB_ANCHOR_PATTERN.matcher(mDescription);
                if (matcher.find())
                {
                    if (FileIo.hasNetworkConnection(mContext))
                    {
                        if (matcher.group(1).endsWith("/"))
                        {
                            Alerts.shortToast(mContext, R.string.toast_internet_link_invalid);
                            mComCode = 219;  // *** Remember this! Then confirm and put code in onDismiss ***//
                            mComStage = 0;
                            onDismiss(null);
                        }
                        else
                        {
                            // Opens the link with any app that handles web addresses.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(matcher.group(1)));
                            mContext.startActivity(intent);
                        }
                    }
                    else    Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
                }
                else
                {
                    mComCode = 219;  // *** Remember this! Then confirm and put code in onDismiss ***//
                    mComStage = 0;
                    onDismiss(null);
                }
                break;
            case R.id.help_button:
                // Turns context help on; the next tap on any view explains it.
                setEnableContextHelp(true, true);
                break;
            case R.id.preview_back:
            case R.id.preview_front:
                Alerts.showContextHelp(this, this, R.string.preview_cardview_help);
                break;
            case R.id.title_view:    // **** Lets the user pick a level of the current stack's path,
                // including the top level
                Alerts.sAnimationId = R.style.action_animation;
                mComCode = 170;  // *** Remember this! Then confirm and put code in onDismiss ***//
                // Lists every level of the node's path, so the user can jump to a parent's
                // configuration.
                String[] nodeNameElements = mNodes[0].getFullNameElements();
                for (int idx3 = 1; idx3 < nodeNameElements.length; idx3++)
                    nodeNameElements[idx3] = "                            ".substring(0, 2 * (idx3 - 1)) +
                            "└─ " + nodeNameElements[idx3];
                // Preselects the current level; code 170 opens the chosen level only if it lies
                // above this node.
                Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level,
                        nodeNameElements, mNodes[0].getNodeLevel());
                break;
            case R.id.hint_field_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 283;  // ************** Remember ****************** //
                mComStage = 0;
                pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                // The parent's hint field and mode fill the inherited slot; a node without parent
                // describes itself.
                int fieldTmp = pNode.getHintField();
                int modeTmp = pNode.getHintMode();
                pStringArray = new String[2];
                // Field 8 reads 'disabled', any other index the field's name.
                pStringArray[0] = (fieldTmp == 8 ? getString(R.string.disabled_label) :
                        mNodes[0].getFieldNames()[fieldTmp]) + ", " +
                        getResources().getStringArray(R.array.hint_mode_entries)[modeTmp];
                pStringArray[1] = getString(R.string.disabled_label);
                pStringArray = Tools.appendStrings(pStringArray, mNodes[0].getFieldNames());
                // List order: 0 inherited, 1 disabled, 2 + i field i; e.g. own hint field 3
                // preselects 5 and field 8 preselects 1.
                idx = mNodes[0].mHintField == -1 ? 0 : (mNodes[0].getHintField() ==
                        8 ? 1 : 2 + mNodes[0].getHintField());
                SpannableStringBuilder buffer = new SpannableStringBuilder(
                        getString(R.string.hint_field_text));
                int length = buffer.length();
                // The title shows the current mode in a second, smaller line.
                buffer.append("\n(Mode: " + getResources().getStringArray(
                        R.array.hint_mode_entries)[Math.min(mNodes[0].getHintMode(), 1)] + ")");
                buffer.setSpan(new RelativeSizeSpan(0.9f), length, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs = addInherit(pStringArray);
                // The middle button opens the hint mode list (stage 1 of code 283); OK or a tapped
                // item stores the field.
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, buffer, pSeqs, idx, 0,
                        R.string.ok_button, R.string.hint_mode_button, R.string.cancel_button);
                // Note: "OK" and "hint Mode" buttons
                break;
            case R.id.extras_field_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 353;  // ************** Remember ****************** //
                mComStage = 0;
                pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                // Same layout as the hint list: inherited, disabled, then one entry per field.
                fieldTmp = pNode.getExtrasField();
                modeTmp = pNode.getExtrasMode();
                pStringArray = new String[2];
                pStringArray[0] = (fieldTmp == 8 ? getString(R.string.disabled_label) :
                        mNodes[0].getFieldNames()[fieldTmp]) + ", " +
                        getResources().getStringArray(R.array.extras_mode_entries)[modeTmp];
                pStringArray[1] = getString(R.string.disabled_label);
                pStringArray = Tools.appendStrings(pStringArray, mNodes[0].getFieldNames());
                // e.g. own extras field 0 preselects 2, disabled (8) preselects 1, inherited
                // preselects 0.
                idx = mNodes[0].mExtrasField == -1 ? 0 : (mNodes[0].getExtrasField() ==
                        8 ? 1 : 2 + mNodes[0].getExtrasField());
                buffer = new SpannableStringBuilder(
                        getString(R.string.extras_field_text));
                length = buffer.length();
                buffer.append("\n(Mode: " + getResources().getStringArray(
                        R.array.extras_mode_entries)[Math.min(mNodes[0].getExtrasMode(), 3)] + ")");
                buffer.setSpan(new RelativeSizeSpan(0.9f), length, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs = addInherit(pStringArray);
                // The middle button opens the extras mode list (stage 1 of code 353).
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, buffer, pSeqs, idx, 0,
                        R.string.ok_button, R.string.extras_mode_button, R.string.cancel_button);
                // Note: "OK" and "extras Mode" buttons
                break;
            case R.id.keywords_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 295;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.reading_replacements_group:
                addCurrentToUndoList();
                // sDownPosX and sDownPosY hold the touch-down point recorded in Tools.onTouch; a
                // touch right of x 80 and above y 50 targets the preference icon that initStub
                // puts on the right of the label.
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        // Opens the preference linked to row 24; request 8 rereads settings and
                        // the inherited values on return.
                        intent1.putExtra("showThisProperty", getString(mPrefLink[24]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                }
                else
                {
                    if (checkIsTopNode())
                        return;
                    // Stage 1 of code 296 opens the replacement editor with the node's current
                    // text.
                    mComCode = 296;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.audio_map_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // Stage 1 of code 264 lists the three audio rows of the node.
                mComCode = 264;  // ************** Remember ****************** //
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.languages_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // The languages row edits the first language; the second and third come from taps
                // on info2 and info3.
                mSubNodeIdx = 0;
                genLanguageDialog(mSubNodeIdx);
                break;
            case R.id.play_steps_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        // Row 37's preference; older platform versions only get a toast.
                        intent1.putExtra("showThisProperty", getString(mPrefLink[37]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                    else    Alerts.longToast(mContext, R.string.toast_android_to_old);
                }
                else
                {
                    // Stage 1 of code 286 opens the play steps dialog on the node's current
                    // pattern.
                    mComCode = 286;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.enable_auto_read_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        intent1.putExtra("showThisProperty", getString(mPrefLink[38]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }

                }
                else
                {
                    if (checkIsTopNode())
                        return;
                    // Stage 1 of code 425 opens the auto read list.
                    mComCode = 425;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.tip_button:
                if (Tools.sScreenHeightInInch > 2.5f)
                    initBubbleGroup();
                break;
            case R.id.plots_text:    // **** Cycles the cartoon texts, or offers to hide them
                // A tap on the left part of the bubble text shows the next tip; a tap further
                // right offers to hide the tips.
                if (Tools.sDownPosX < 80)    {
                    // Wraps around: e.g. with 5 texts, index 4 goes back to 0.
                    mCartoonIdx = (mCartoonIdx + 1) % mCartoonTexts.length;
                    mBubbleTextSwitcher.
                            setText(Tools.enrichText(mContext, mCartoonTexts[mCartoonIdx], !Tools.sIsPhablet));
                }
                else
                {
                    // Hiding is offered only when the mapping is fine; otherwise the bubble
                    // carries the mapping warning from onCreate and is just closed.
                    if (mNodes[0].isMappingDirDefined() || mNodes[0].getMappingName().equals("Undefined"))    {
                        mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        mComCode = 259;  // ************** Remember ****************** //
                        Alerts.threeButtons(mContext, mOnDismissListener,
                                R.string.question_hide_smiley_man, R.string.hide_this_button,
                                R.string.hide_most_button, R.string.cancel_button);
                    }
                    else    mBubbleGroup.setVisibility(View.GONE);
                }
                break;
            case R.id.undo_button:
                // Undo restores the previous joined save strings of all nodes; the toast shows
                // when the list is empty.
                if (!undoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
                break;
            case R.id.redo_button:
                if (!redoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
                break;
            case R.id.node_button:
                Alerts.sAnimationId = R.style.action_animation;
                mComCode = 170;  // *** Remember this! Then confirm and put code in onDismiss ***//
                // Same level list as the title view, with the same indentation.
                nodeNameElements = mNodes[0].getFullNameElements();
                for (int idx2 = 1; idx2 < nodeNameElements.length; idx2++)
                    nodeNameElements[idx2] = "                            ".substring(0, 2 * (idx2 - 1)) +
                            "└─ " + nodeNameElements[idx2];
                Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level,
                        nodeNameElements, mNodes[0].getNodeLevel());
                break;
            case R.id.inherit_button:
                mComCode = 223;  // *** Remember this! Then confirm and put code in onDismiss ***//
                addCurrentToUndoList();
                // With subnodes there are three buttons and OK is dropped (0) on the top node;
                // code 223 passes the neutral choice, labelled propagate, as true to
                // redoNodeInheritance.
                if (mNodes[0].getnSubNodes() > 0)
                    Alerts.threeButtons(mContext, mOnDismissListener,
                            getText(R.string.title_use_inheritance),
                            new SpannableStringBuilder(getText(R.string.sum_use_inheritance)).
                                    append(getText(R.string.sum_use_inheritance_add_on)).
                                    append(getText(R.string.sum_use_inheritance_details)),
                            mNodes[0].getParent() == null ? 0 : R.string.ok_button,
                            R.string.propagate_button, R.string.cancel_button);
                else    Alerts.twoButtons(mContext, mOnDismissListener,
                        getString(R.string.title_use_inheritance),
                        new SpannableStringBuilder(getText(R.string.sum_use_inheritance)).
                                append(getText(R.string.sum_use_inheritance_details)),
                        R.string.ok_button, R.string.cancel_button);
                break;
            case R.id.swap_button:
                // The clipboard here is the database's config clipboard; an empty string means
                // nothing was copied.
                String pStr = mDatabase.getConfigFromClipBoard();
                addCurrentToUndoList();
                if (pStr.equals(""))
                    Alerts.oneButton(mContext, R.string.hint_clipboard_for_configurations_is_empty);
                else
                {
                    // Puts this node's config on the clipboard and then applies the old clipboard
                    // text to the node, so the two swap.
                    mDatabase.writeConfigFromClipBoard(mNodes[0].generateSaveString(false));
                    mNodes[0].analyseSavedString(pStr, true);
                    readNodeVarToLocal();
                    updateDisplay();
                    Alerts.shortToast(mContext, R.string.toast_config_swapped_with_clipboard);
                }

                break;
            case R.id.copy_button:
                // Only node 0 is copied; in multi-selection the button is hidden.
                mDatabase.writeConfigFromClipBoard(mNodes[0].generateSaveString(false));
                Alerts.shortToast(mContext, R.string.toast_config_copied_to_clipboard);
                break;
            case R.id.paste_button:
                String pTmp = mDatabase.getConfigFromClipBoard();
                addCurrentToUndoList();
                if (pTmp.equals(""))
                    Alerts.oneButton(mContext, R.string.hint_clipboard_for_configurations_is_empty);
                else
                {
                    // Code 22 applies the part chosen from the paste entries: all, description,
                    // fields, styles, prefix or data folder.
                    mComCode = 22;  // *** Remember this! Then confirm and put code in onDismiss ***//
                    Alerts.selectionDialog(mContext, mOnDismissListener,
                            R.string.title_paste_from_clipboard,
                            getResources().getStringArray(R.array.paste_entries));
                }
                break;
            case R.id.faq_button:
                _SearchHelpPage.gotoSearchHelp(this, mNodes[0], "PStackConfig", 4,
                        Constants.FAQS_EXPERT_CONFIG, false);
                break;
            case R.id.author_group:
            case R.id.creation_date_group:
            case R.id.source_group:
                // Author, creation date and source are read-only and only toast.
                Alerts.shortToast(mContext, R.string.toast_cannot_be_changed, Gravity.TOP);
                break;
            case R.id.title_image:    // Click on the logo goes back
                onBackPressed();
                break;
            case R.id.answer_mode_group:
                addCurrentToUndoList();
                // Stage 1 of code 306 opens the answer mode dialog with mode and extra button
                // flags.
                mComCode = 306;  // ************** Remember ****************** //
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.cardedit:
                Alerts.showContextHelp(this, this, R.string.preview_cardedit_help);
                break;
            case R.id.commit_order_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        intent1.putExtra("showThisProperty", getString(mPrefLink[30]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                    // The shortcut ends here, so no order list opens after the preference page.
                    break;
                }
                mComCode = 341;  // ************** Remember ****************** //
                pStringArray = getResources().getStringArray(R.array.commit_order_entries);
                // Slot 0 is the global commit order with a second line naming its origin; the
                // spans below make it italic and the second line smaller.
                pSeqs = Tools.stringsToSeqs(Tools.appendStrings(
                        pStringArray[Settings.sCommitOrder].replace(" (Default)", "") +
                                "\n<Inherited from Preferences/LearnMode>", pStringArray));
                // The inherited entry is italic, with its second line smaller
                buffer = new SpannableStringBuilder(pSeqs[0]);
                buffer.setSpan(new StyleSpan(Typeface.ITALIC), 0, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                buffer.setSpan(new RelativeSizeSpan(0.8f), buffer.toString().indexOf("\n"),
                        buffer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs[0] = buffer;
                // The raw own value shifted by one for the inherited slot preselects the list.
                idx = mNodes[0].getCommitOrderDirect() + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.commit_order_text, pSeqs, idx);
                break;
            case R.id.family_stacks_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 277;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.learning_level_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 338;  // ************** Remember ****************** //
                mComStage = 0;
                // Language stacks use their own list of level names.
                boolean isLanguageStack = mNodes[0].isLanguageStack();
                pStringArray = getResources().getStringArray(isLanguageStack
                        ? R.array.language_learning_level_resort_w_icons_entries
                        : R.array.learning_level_resort_w_icons_entries);
                // Prepends an inherited slot and a 'No Learning Level set' slot, so bit b maps to
                // list index b + 2.
                pStringArray = Tools.appendStrings(
                        new String[]{"", "[[R.ic_button_ll_0]] No Learning Level set"}, pStringArray);
                pNode = mNodes[0].getParent();
                int learningLevel = (pNode == null ? mNodes[0] : pNode).getLearningLevel();
                // Index of the highest set bit of the learning level, or -1 if none is set
                pStringArray[0] = pStringArray[(learningLevel == 0 ? -1 :
                        31 - Integer.numberOfLeadingZeros(learningLevel)) + 2];
                pSeqs = Tools.enrichHtmlText(mContext, pStringArray, false);
                pSeqs[0] = addInherit(pSeqs[0]);
                // Enlarges list items 2, 5, 8 and 11.
                for (int idx4 = 2; idx4 < 12; idx4 += 3)
                {
                    buffer = new SpannableStringBuilder(pSeqs[idx4]);
                    buffer.setSpan(new RelativeSizeSpan(1.2f), 0, buffer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pSeqs[idx4] = buffer;
                }
                learningLevel = mNodes[0].getLearningLevel();
                // e.g. own level 8 has its highest bit at 3, so index 5 is preselected; a raw -1
                // means inherited and preselects 0.
                idx = learningLevel == 0 ? -1 : 31 - Integer.numberOfLeadingZeros(learningLevel);
                idx = mNodes[0].mLearningLevel == -1 ? 0 : idx + 2;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        getString(R.string.title_set_stack_learning_level), pSeqs, idx, mComCode,
                        0, 0, R.string.cancel_button);
                break;
            case R.id.theme_group:
                addCurrentToUndoList();
                // Stage 0 of code 123 lists the themes with the parent's theme as inherited entry.
                mComCode = 123;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            default:
                // Any other view id has no action yet.
                Alerts.oneButton(mContext, R.string.info_under_construction);
                break;
        }
    }
	/**
	 * Field-to-audio targets by field index: 8 reads as '<Unchanged>', missing entries count as 8,
	 * and the FLAG_AMBIGOUS_INTS instance marks nodes that differ.
	 */
	private int mAudioMap[];

	/**
	 * A long tap resets a row to its inherited value on every configured node, rereads the
	 * effective value from node 0, clears the row's ambiguity flag and redraws.
	 */
	public boolean onLongClick(View sender) {
		Tools.logProg("PStackConfig.onLongClick", this, sender);

		if (mEnableContextHelp) {
			showContextHelp(sender);
			return true;
		}

		// no inherited value on top level
		if (mNodes[0].getParent() == null
				&& sender.getId() != R.id.color_group
				&& sender.getId() != R.id.title_image
			    && sender.getId() != R.id.help_button) {
			// The top node has no parent to inherit from, so only the color, logo and help views
			// pass this check.
			Alerts.longToast(this, R.string.warning_no_inherited_values_on_top_level);
			return true;
		}

		// The undo entry is pushed even for rows that only show a toast below.
		addCurrentToUndoList();

		switch (sender.getId()) {
		case R.id.answer_mode_group:
			for (int i = 0; i < this.nNodesToConfig; i++) {
				// -1 hands answer mode and extra button flags back to inheritance; the getters
				// then return the parent's values.
				mNodes[i].setAnswerMode(-1);
				mNodes[i].setExtraButtonFlags(-1);
			}
			mAnswerMode = mNodes[0].getAnswerMode();
			mExtraButtonFlags = mNodes[0].getExtraButtonFlags();
			mAmbigousInheritance[12] = false;
			// An ambiguous play steps text is kept; otherwise it is reread, as it is displayed
			// next to the answer mode.
			if (!mPlaySteps.equals(getString(R.string.ambiguous)))
				mPlaySteps = mNodes[0].getPlaySteps();
			updateDisplay();
			return true;

		case R.id.audio_map_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setAudioMap(null);
			mAudioMap = mNodes[0].getAudioMap();
			mAmbigousInheritance[23] = false;
			updateDisplay();
			return true;

		case R.id.auto_awake_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.color_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeColor("");
			mThemeColor = mNodes[0].getThemeColor();
			mAmbigousInheritance[18] = false;
			updateDisplay();
			return true;

		case R.id.commit_order_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setCommitOrder(-1);
			mCommitOrder = mNodes[0].getCommitOrder();
			mAmbigousInheritance[30] = false;
			updateDisplay();
			return true;

		case R.id.data_folder_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDataFolder(null);
			mDataFolder = mNodes[0].getDataFolder();
			mAmbigousInheritance[15] = false;
			updateDisplay();
			return true;

		case R.id.default_diff_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDefaultDiff(-1);
			mDefaultDiff = mNodes[0].getDefaultDiff();
			mAmbigousInheritance[26] = false;
			updateDisplay();
			return true;

		case R.id.description_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDescription(null);
			mDescription = mNodes[0].getDescription();
			mAmbigousInheritance[2] = false;
			updateDisplay();
			return true;

		case R.id.direction_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.easy_bonus_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setEasyBonus(-1);
			mEasyBonus = mNodes[0].getEasyBonus();
			mAmbigousInheritance[27] = false;
			updateDisplay();
			return true;

        case R.id.enable_auto_read_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setEnableAutoRead(-1);
            mEnableAutoRead = mNodes[0].getEnableAutoRead();
            mAmbigousInheritance[38] = false;
            updateDisplay();
            return true;

        case R.id.extras_field_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				// Field and mode are reset together, since the mode is shown under the field.
				mNodes[i].setExtrasField(-1);
                mNodes[i].setExtrasMode(-1);
            }
			mExtrasField = mNodes[0].getExtrasField();
            mExtrasMode = mNodes[0].getExtrasMode();
			mAmbigousInheritance[22] = false;
			updateDisplay();
			return true;

		case R.id.family_stacks_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.features_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.field_names_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				// Names and count are reset together; updateDisplay prints names only up to the
				// count.
				mNodes[i].setFieldNames(null);
				mNodes[i].setFieldsToShow(-1);
			}
			mFieldNames = mNodes[0].getFieldNames();
			mFieldN = mNodes[0].getFieldsToShow();
			mAmbigousInheritance[8] = false;
			updateDisplay();
			return true;

		case R.id.field_styles_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setFieldStyles(null);
			// Styles have no ambiguity flag reset here.
			mFieldStyles = mNodes[0].getFieldStyles();
			updateDisplay();
			return true;

		case R.id.first_intervals_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setFirstIntervals(-1);
			mFirstIntervals = mNodes[0].getFirstIntervals();
			mAmbigousInheritance[25] = false;
			updateDisplay();
			return true;

		case R.id.font_size_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeScaling(-1);
			mThemeScaling = mNodes[0].getThemeScaling();
			mAmbigousInheritance[19] = false;
			updateDisplay();
			return true;

        case R.id.help_button:
            // Long tap on help turns context help on and shows the page's help at once.
            setEnableContextHelp(true, false);
            Alerts.showContextHelp(mContext, mOnDismissListener, R.string.stack_config_page_help);
            break;

            case R.id.hint_field_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				// Resets the hint field and its mode together, like the extras field.
				mNodes[i].setHintField(-1);
				mNodes[i].setHintMode(-1);
			}
			mHintField = mNodes[0].getHintField();
			mHintMode = mNodes[0].getHintMode();
			mAmbigousInheritance[21] = false;
			updateDisplay();
			return true;

		case R.id.image_size_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setImageSize("");
			mImageSize = mNodes[0].getImageSize();
			mAmbigousInheritance[16] = false;
			updateDisplay();
			return true;

		case R.id.info:
		case R.id.info2:
		case R.id.info3:
		case R.id.text: {

			switch (sender.getId()) {
			default:
				mSubNodeIdx = 0;
				break;
			case R.id.info2:
				mSubNodeIdx = 1;
				break;
			case R.id.info3:
				mSubNodeIdx = 2;
				break;
			}

			// The row index from initStub picks the setting: 13 prefix, 6 languages, 7 MP3 use, 11
			// auto.
			int tag = (Integer) sender.getTag();

			switch (tag) {
			case 13:
				for (int i = 0; i < nNodesToConfig; i++)
					mNodes[i].setPrefix("");
				mPrefix = mNodes[0].getPrefix();
				mAmbigousInheritance[13] = false;
				break;

			case 6:
				switch (mSubNodeIdx) {
				case 0:
					// A null language inherits; the last argument names the field when no language
					// is left: native and foreign for types 3 and 4, numbered otherwise.
					setLanguage(0, null, (mWizMod == 3 || mWizMod == 4)? "Native": "Language1");
					break;
				case 1:
					setLanguage(1, null, (mWizMod == 3 || mWizMod == 4)? "Foreign": "Language2");
					break;
				case 2:
					setLanguage(2, null, (mWizMod == 4)? "3rd Lang.": (mWizMod == 3)? "Article": "Language3");
					break;
				}
				mAmbigousInheritance[6] = false;

				break;

			case 7:
				// The old array lets the loop below record, per language, which flags inheriting
				// changed; the caller receives mUseMP3sFlag on save.
				int oldUseMP3s[] = mUseMP3s.clone();
				for (int i = 0; i < nNodesToConfig; i++)
					mNodes[i].setUseMP3s(null);
				mUseMP3s = mNodes[0].getUseMP3s();
				// update flag array
				for (int j = 0; j < oldUseMP3s.length; j++)
					if (oldUseMP3s[j] != mUseMP3s[j])
						mUseMP3sFlag[j] = mUseMP3s[j];
				mAmbigousInheritance[7] = false;
				break;

            case 11:
                Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
                break;
			}
			updateDisplay();
			return true;
		}

		case R.id.interval_mod_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setIntervalMod(-1);
			mIntervalMod = mNodes[0].getIntervalMod();
			mAmbigousInheritance[28] = false;
			updateDisplay();
			return true;

        case R.id.keywords_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setKeywords(null);
            mKeywords = mNodes[0].getKeywords();
            mAmbigousInheritance[36] = false;
            updateDisplay();
            return true;

		case R.id.languages_group: {
            mSubNodeIdx = 0;
            mAmbigousInheritance[6] = false;
            // The languages row resets only the first language.
            setLanguage(0, null, (mWizMod == 3 || mWizMod == 4)? "Native": "Language1");
            break;
            }

		case R.id.learning_level_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setLearningLevel(-1);
			mLearningLevel = mNodes[0].getLearningLevel();
			// The combined level is reread too, since it follows from the node's own level.
			mCombinedLL = mNodes[0].getCombinedLL(null);
			mAmbigousInheritance[29] = false;
			updateDisplay();
			return true;

		case R.id.mapping_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.node_name_group:
			// prefix the node name with the short language names
			if (nNodesToConfig == 1) {
				// Adds short language names in front of the name: e.g. short names A and B in
				// normal direction turn 'Verbs' into '{A>B} Verbs', reverse direction gives '{B>A}
				// Verbs'.
				if (!mLanguages[0].isEmpty()) {
					String lang1Str, lang2Str;

					lang1Str = Tools.getLangShort(mLanguages[0]);
					if (!mLanguages[1].isEmpty()) {
						lang2Str = Tools.getLangShort(mLanguages[1]);

						if (mNodes[0].isMappingNormDir())
							mNewNodeName = "{" + lang1Str + ">" + lang2Str + "} " + mNewNodeName;
						else if (mNodes[0].isMappingRevDir())
							mNewNodeName = "{" + lang2Str + ">" + lang1Str + "} " + mNewNodeName;
						else
							mNewNodeName = "{" + lang1Str + "|" + lang2Str + "} " + mNewNodeName;
					} else if (!mLanguages[2].isEmpty() && mNodes[0].isMapping3rdDir()) {
						// Without a second language, a third language in third direction gives
						// '{C>A} ' with C the third short name.
						lang2Str = Tools.getLangShort(mLanguages[2]);
						mNewNodeName = "{" + lang2Str + ">" + lang1Str + "} " + mNewNodeName;
					}

					updateDisplay();
				} else {
					Alerts.shortToast(this, R.string.toast_define_languages_first);
				}
			} else {
				Alerts.shortToast(this, R.string.toast_adding_flag_icons_only_works_on_single_stacks);
			}
			return true;

        case R.id.play_steps_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setPlaySteps(null);
            mPlaySteps = mNodes[0].getPlaySteps();
            mAmbigousInheritance[37] = false;
            updateDisplay();
            return true;

        case R.id.prefix_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setPrefix("");
			mPrefix = mNodes[0].getPrefix();
			mAmbigousInheritance[13] = false;
			updateDisplay();
			return true;

		case R.id.reading_replacements_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				mNodes[i].setReadingReplacements(null);
				// The compiled replacement patterns are dropped too, so the inherited text is
				// compiled again when needed.
				mNodes[i].mRRPatterns = null;
			}
			mReadingReplacements = mNodes[0].getReadingReplacements();
			mAmbigousInheritance[24] = false;
			updateDisplay();
			return true;

		case R.id.sort_order_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				// Empty strings make sort configuration and ORDER BY inherited.
				mNodes[i].setSortConfig("");
				mNodes[i].setOrderBy("");
			}
			mSortConfig = mNodes[0].getSortConfig();
			mOrderBy = mNodes[0].getOrderBy();
			mAmbigousInheritance[10] = false;
			updateDisplay();
			return true;

		case R.id.stack_type_group:
			// Shows the features row for a single typed stack; multi-selection only toasts.
			if (nNodesToConfig == 1) {
				mShowFeatures = true;
				setGroupVisibility();
			} else {
				Toast.makeText(this, R.string.warning_features_disabled, Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.theme_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeName("");
			mThemeName = mNodes[0].getThemeName();
			mAmbigousInheritance[17] = false;
			updateDisplay();
			return true;

		case R.id.title_image: {
			// The logo long tap leaves at once and discards changes.
			boolean unsavedChanges = hasAnythingChanged();
			if (!isConfigValid())
				return true;

			if (unsavedChanges) {
				mComStage = 0;
				// Same choice as in onBackPressed: code 1 for a single rename, 141 otherwise.
				if (mNewNodeName.equals(mOldNodeName) || nNodesToConfig > 1)
					mComCode = 141;
				else
					mComCode = 1;

				// Forces the discard answer; onDismiss gets a dialog object, so it does not
				// overwrite this with BUTTON_POSITIVE.
				Alerts.sButtonResult = DialogInterface.BUTTON_NEUTRAL;
				onDismiss(Alerts.mDialogInterface);

				Alerts.shortToast(mContext, R.string.hint_changes_discarded);
				break;
			}
			Alerts.shortToast(mContext, R.string.info_nothing_to_save);
			onBackPressed();
			break;
		}

		case R.id.wiz_group: {
			// The wizard row takes the parent's state, and null makes the node inherit it; the row
			// shows only for a single node below the top, so a parent exists.
			mIsWizOn = mNodes[0].getParent().getIsWizOn();
			mNodes[0].setIsWizOn(null);
			setGroupVisibility();
			return true;
		}

		default:
			Alerts.oneButton(this, R.string.info_under_construction);
		}

		return false;
	}

	/**
	 * Maps the view id, or for info rows the tag, to a help text; the help button turns context
	 * help off again.
	 */
	private	void showContextHelp(View sender) {
        String component = "ctxHelp";
		switch (sender.getId()) {
			case R.id.inherit_button:
				Alerts.showContextHelp(this, this, R.string.config_inherit_button_help);
				break;

			case R.id.gesture_help_button:
				Alerts.showContextHelp(this, this, R.string.stack_config_gesture_help);
				break;
			case R.id.revert_button:
				Alerts.showContextHelp(this, this, R.string.config_revert_button_help);
				break;
			case R.id.swap_button:
				Alerts.showContextHelp(this, this, R.string.config_swap_button_help);
				break;
			case R.id.copy_button:
				Alerts.showContextHelp(this, this, R.string.config_copy_button_help);
				break;
			case R.id.paste_button:
				Alerts.showContextHelp(this, this, R.string.config_paste_button_help);
				break;
			case R.id.tip_button:
				Alerts.showContextHelp(this, this, R.string.tip_button_help);
				break;
			case R.id.faq_button:
				Alerts.showContextHelp(this, this, R.string.faq_button_help);
				break;

			case R.id.stack_type_group:
				Alerts.showContextHelp(this, this, R.string.extra_stack_types);
				break;

			case R.id.learning_level_group:
				Alerts.showContextHelp(this, this, R.string.learning_level_group_help);
				break;
			case R.id.direction_group:
				Alerts.showContextHelp(this, this, R.string.direction_group_help);
				break;
			case R.id.reading_replacements_group:
				Alerts.showContextHelp(this, this, R.string.reading_replacements_group_help);
				break;
			case R.id.extras_field_group:
				Alerts.showContextHelp(this, this, R.string.extras_field_group_help);
				break;
			case R.id.hint_field_group:
				Alerts.showContextHelp(this, this, R.string.hint_field_group_help);
				break;
			case R.id.answer_mode_group:
				Alerts.showContextHelp(this, this, R.string.extra_answer_modes);
				break;
			case R.id.sort_order_group:
				Alerts.showContextHelp(this, this, R.string.sort_and_order_group_help);
				break;
			case R.id.interval_mod_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.first_intervals_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.easy_bonus_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.default_diff_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.wiz_group:
				Alerts.showContextHelp(this, this, R.string.wiz_group_help);
				break;
			case R.id.audio_map_group:
				Alerts.showContextHelp(this, this, R.string.audio_map_group_help);
				break;
			case R.id.mapping_group:
				Alerts.showContextHelp(this, this, R.string.mapping_group_help);
				break;
			case R.id.info:
			case R.id.info2:
			case R.id.info3:
			case R.id.text: {
				// Info rows share ids, so the row index from the tag picks the help.
				int tag = (Integer) sender.getTag();
				switch (tag) {
					case 6:
						Alerts.showContextHelp(this, this, R.string.language_group_help);
						break;

					case 7:
						Alerts.showContextHelp(this, this, R.string.use_mp3s_group_help);
						break;

					case 13:
						Alerts.showContextHelp(this, this, R.string.prefix_group_help);
						break;
				}
                break;
            }

			case R.id.title_view:
				Alerts.showContextHelp(this, this, R.string.node_config_title_button_help);
				break;
			case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.memorion_button_help);
				break;
			case R.id.node_button:
				Alerts.showContextHelp(this, this, R.string.node_config_node_button_help);
				break;
			case R.id.cardedit:
				Alerts.showContextHelp(this, this, R.string.preview_cardedit_help);
				break;
			case R.id.preview_front:
			case R.id.preview_back:
				Alerts.showContextHelp(this, this, R.string.preview_cardview_help);
				break;
			case R.id.undo_button:
				Alerts.showContextHelp(this, this, R.string.undo_button_help);
				break;
			case R.id.redo_button:
				Alerts.showContextHelp(this, this, R.string.redo_button_help);
				break;
			case R.id.page_help_button:
				Alerts.showContextHelp(this, this, R.string.stack_config_page_help);
				break;

			case R.id.source_group:
				Alerts.showContextHelp(this, this, R.string.source_group_help);
				break;
			case R.id.description_group:
				Alerts.showContextHelp(this, this, R.string.description_group_help);
				break;
			case R.id.data_folder_group:
				Alerts.showContextHelp(this, this, R.string.data_folder_group_help);
				break;
			case R.id.keywords_group:
				Alerts.showContextHelp(this, this, R.string.keywords_group_help);
				break;
			case R.id.play_steps_group:
				Alerts.showContextHelp(this, this, R.string.play_steps_help);
				break;
			case R.id.commit_order_group:
				Alerts.showContextHelp(this, this, R.string.commit_order_help);
				break;
			case R.id.author_group:
				Alerts.showContextHelp(this, this, R.string.author_group_help);
				break;
			case R.id.creation_date_group:
				Alerts.showContextHelp(this, this, R.string.created_group_help);
				break;
			case R.id.node_name_group:
				Alerts.showContextHelp(this, this, R.string.node_name_group_help);
				break;
			case R.id.auto_awake_group:
				Alerts.showContextHelp(this, this, R.string.auto_awake_group_help);
				break;
            case R.id.enable_auto_read_group:
                Alerts.showContextHelp(this, this, R.string.enable_auto_read_group_help);
                break;
			case R.id.field_names_group:
				Alerts.showContextHelp(this, this, R.string.field_names_group_help);
				break;
			case R.id.field_styles_group:
				Alerts.showContextHelp(this, this, R.string.field_styles_group_help);
				break;
			case R.id.family_stacks_group:
				Alerts.showContextHelp(this, this, R.string.family_stacks_group_help);
				break;
			case R.id.features_group:
				Alerts.showContextHelp(this, this, R.string.features_group_help);
				break;
			case R.id.theme_group:
				Alerts.showContextHelp(this, this, R.string.theme_group_help);
				break;
			case R.id.color_group:
				Alerts.showContextHelp(this, this, R.string.color_group_help);
				break;
			case R.id.font_size_group:
				Alerts.showContextHelp(this, this, R.string.font_size_group_help);
				break;
			case R.id.image_size_group:
				Alerts.showContextHelp(this, this, R.string.image_size_group_help);
				break;

			case R.id.help_button:
				setEnableContextHelp(false, true);
				break;

			default:
				Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);

		}

        // Reports the shown help caption under the 'ctxHelp' component.
        gaHelpEvent(component, Alerts.sHelpCaption);
    }

	/**
	 * Shows a one-time help while its flag is set and no other one is pending, and records the
	 * tapped view; code 171 replays the tap when the help is confirmed.
	 */
	private boolean isShowingInitialContextHelp(View view, int titleId, int helpId) {
		if(Settings.testInitialContextHelpFlag(helpId) && mInitialContextHelpView == null) {
			mComCode = 171;
			mInitialContextHelpView = view;
			Alerts.oneButton(mContext, mOnDismissListener, titleId, 0, helpId, R.string.dont_show_this_again);
			return true;
		}
		return false;
	}
	/**
	 * Shows a warning and returns true for the top node, so callers can return early.
	 */
	private boolean checkIsTopNode() {
		if(mNodes[0] instanceof CardTopNode) {
			Alerts.oneButton(mContext, R.string.warn_function_not_available_in_top_level);
			return true;
		}
		else return false;
	}
	/**
	 * Restores each configured node from its own snapshot, then the auto flags of the nodes changed
	 * meanwhile. Each line of mChangedAutoNodes is "<full name>\t<flag>", and the name is split on
	 * "/" to find the node.
	 */
	private void restoreOldConfigs() {
		// The one-argument analyseSavedString is used here; swap and paste pass a second argument.
		for (int i = 0; i < nNodesToConfig; i++)
			mNodes[i].analyseSavedString(mOldConfigs[i]);
		if (!mChangedAutoNodes.equals("")) {
			String[] lines = mChangedAutoNodes.split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				String[] x = lines[i].split("\t", -1);
				// e.g. the line 'Top/Lang/Verbs<TAB>5' sets auto 5 on that node again.
				mTopNode.getNode(x[0].split("/")).setAuto(Integer.parseInt(x[1]));
			}
		}
	}

	private void setEnableContextHelp(boolean enable, boolean showToast) {
		mEnableContextHelp = enable;
		// Any expanded help text is collapsed when the mode changes.
		Alerts.sShowMore = false;
		enablePageHelp(enable, "ExpertConfigurator");
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
		// The bar turns transparent while context help is on.
		mTitlebar.setBackgroundColor(enable ? 0x00000000 : Tools.sBarColorBg);
		Alerts.setEnableContextHelp(enable, showToast, this, (ViewGroup)findViewById(R.id.page),
			(ImageButton)mTitlebar.findViewById(R.id.help_button), Tools.sPageColors[0]);
		// The previews exist only after setGroupVisibility has run; the edit preview is black
		// outside help mode and transparent inside it, then all previews reload.
		if(mPreviews != null && mPreviews[0] != null) {
			mPreviews[2].setBackgroundColor(!enable ? 0xFF000000 : 0);
			loadPreviews();
		}
	}
	/**
	 * Turns the strings into char sequences and marks entry 0 as the inherited choice.
	 */
	private CharSequence[] addInherit(String words[]) {
		CharSequence words2[] = Tools.stringsToSeqs(words);
		words2[0] = addInherit(words2[0]);
		return words2;
	}
	/**
	 * e.g. 'Blue' becomes '<Inherit>: Blue' in italics, and empty text gives '<Inherit>'. Dialog
	 * handlers test the picked text with startsWith("<Inherit>").
	 */
	private CharSequence addInherit(CharSequence txt) {
		SpannableStringBuilder ssb = new SpannableStringBuilder("<Inherit>");
		if(txt.length() > 0) ssb.append(": ").append(txt);
		// The italic covers "<Inherit>" plus any appended text,
		// and empty text gives plain "<Inherit>".
		ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	private void genLanguageDialog(int nodeIdx) {
		mComCode = 43;
		mSubNodeIdx = nodeIdx;
		// Reads the raw own languages, which may be null or the text 'null' when inherited, unlike
		// the getters used elsewhere.
		final String languages[] = {mNodes[0].mLanguage1, mNodes[0].mLanguage2, mNodes[0].mLanguage3};
		final String language = languages[nodeIdx];
		// Adds the own language only when it is not among the preferred ones; null, empty and
		// 'null' add nothing.
		final String item = language == null || language.isEmpty() || language.equals("null") || Tools.findInStrings(Settings.sPreferredLanguages.split(", ", -1), language) >= 0 ? "" : ", " + language;
		// e.g. preferred 'English, French' and own 'Greek' give [' ', '<None>', 'English',
		// 'French', 'Greek', '<Show All>']; the leading blank becomes the inherited slot.
		final String items[] = (" , <None>, " + Settings.sPreferredLanguages + item + ", <Show All>").split(", ", -1);
		CardNode parent = mNodes[0].getParent();
		if(parent == null)
			parent = mNodes[0];
		String inheritedLangs[] = {parent.getLanguage1(), parent.getLanguage2(), parent.getLanguage3()};
		// Language stacks (types 3 and 4) title the dialog native, foreign or script; other types
		// number the fields.
		final int items4Labels[] = mWizMod == 3 || mWizMod == 4 ? new int[] { R.string.native_label, R.string.foreign_label, R.string.script_label } :
			new int[] { R.string.language_field_1_label, R.string.language_field_2_label, R.string.language_field_3_label };
		if(nodeIdx == 3) nodeIdx = 0;
		// Slot 0 shows the parent's language, or '<None>' when it is empty.
		items[0] = inheritedLangs[nodeIdx];
		if(items[0].isEmpty())
			items[0] = "<None>";
		final CharSequence items2[] = Tools.addIconsRound(mContext, items, 1);
		items2[0] = addInherit(items2[0]);
		// A null or 'null' own value preselects the inherited slot 0, an empty one '<None>' at 1,
		// anything else its index in the list.
		int ii = language == null || language.equals("null") ? 0 : language.isEmpty() ? 1 : Tools.findInStrings(items, language);
		Alerts.selectSingleItemDialog(mContext, mOnDismissListener, items4Labels[nodeIdx], items2, ii);
	}
	private void genUseMP3sDialog(int nodeIdx) {
		mComCode = 46;
		mSubNodeIdx = nodeIdx;
		final String languages[] = {mNodes[0].getLanguage1(), mNodes[0].getLanguage2(), mNodes[0].getLanguage3()};
		// When a premade voice exists for that language, a node with subnodes gets a three-button
		// dialog and a node without gets a warning; otherwise a voice list with the same three
		// buttons opens. Code 46 handles either.
		if(mNodes[0].canHavePremadeMP3Voice() && Tools.isMP3VoiceAvailable(getResources(), languages[nodeIdx])) {
			if(mNodes[0].mNodes.size() > 0)
			Alerts.threeButtons(mContext, mOnDismissListener, 0, R.string.use_mp3s_sum,
				R.string.enable_button, R.string.try_out_button, R.string.disable_button);
			else Alerts.oneButton(mContext, R.string.use_mp3s_warn);
		}
		else Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getText(R.string.title_use_mp3s_w_voice),
			"Conchita, Lucia, Enrique".split(", "), 0, 0, R.string.enable_button, R.string.try_out_button, R.string.disable_button);
	}
	private void genFieldNamesDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		// Builds ['', 'Number of fields', names...]; with a negative (ambiguous) count only the
		// count item follows the inherited slot.
		final String field_names[] = Tools.appendStrings("", mFieldN < 0 ? new String[]{getString(R.string.number_of_fields)} :
			Tools.appendStrings(getString(R.string.number_of_fields), mNodes[0].getValidFieldNames()));
		final String fields[] = Tools.replaceMultipleSpaces(Tools.replaceNewLines(field_names));
		final CharSequence fields2[] = Tools.addIconsCurly(mContext, fields, 1);
		fields2[0] = addInherit(fields2[0]);
		builder.setTitle(R.string.field_names_text);

		builder.setItems(fields2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Slot 0 inherits, slot 1 opens the count list, slot n + 2 edits field n: e.g.
				// which 2 edits field 0.
				mFieldIdx = which - 2;
				if(which >= 2) {
					String field = field_names[which];
					// Only the text after the first ': ' is offered for editing.
					if(field.contains(": "))
						field = field.substring(field.indexOf(": ") + 2);
					mComCode = 89;
					Tools.setIconAndFlagListInAlerts(mActivity);
					// which - 1 is the one-based field number in the prompt; the text comes back
					// through code 89.
					Alerts.editAndSelectPage(mActivity, 1, true, R.string.field_names_button,
						getString(R.string.enter_field_name, which - 1), field,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						true, null, R.string.add_name_button, 0, false, true, true, false, 0, R.string.hint_fieldname);
				}
				else if(which == 0) onLongClick(mLastViewClicked);
				else if(which == 1) genNumFieldsDialog();
				// The list closes itself after any choice.
				dialog.dismiss();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genSortAndOrderDialog() {
		// Sorting refers to fields, so it needs a known count; the page returns through request 2.
		if(mFieldN > 0) {
			Tools.logLineNumber("PStackConfig");
			Intent intent = new Intent(this, _DataAndSortPage.class);
			intent.putExtra("nodeFullName", mNodes[0].getFullName());
			intent.putExtra("filterText", "");
			intent.putExtra("cardListMode", 5);
			intent.putExtra("reason", "stackConfigPage");
			startActivityForResult(intent, 2);
		}
		else Alerts.oneButton(mContext, R.string.warn_first_set_ambiguous_n_fields);
	}
	/**
	 * The auto page returns the count as 'nCards' through request 4.
	 */
	private void genAutoAwakeDialog() {
		mComCode = 38;
		Tools.logLineNumber("PStackConfig");
		Intent intent = new Intent(this, _CommitPage.class);
		intent.putExtra("title", "Activate Cards");
		intent.putExtra("auto", mAutoAwake);
		intent.putExtra("fullPath", mNodes[0].getFullName());
		intent.putExtra("selectionMode", 0);
		intent.putExtra("autoOnly", true);
		startActivityForResultEx(intent, 4, 0);
	}
	private void genAnswerModeDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		final String[] answer_modes = Tools.appendStrings("", getResources().getStringArray(R.array.answer_mode_short_entries));
		CardNode parent = mNodes[0].getParent();
		// Slot 0 copies the parent's mode name, so list index = mode + 1.
		answer_modes[0] = answer_modes[(parent == null ? mNodes[0] : parent).getAnswerMode() + 1];
		final CharSequence[] items2 = addInherit(answer_modes);
		// A raw -1 on the node means inherited and preselects slot 0.
		int checkedItem = mNodes[0].mAnswerMode == -1 ? 0 : mAnswerMode + 1;

		builder.setTitle(R.string.answer_mode_text);

		builder.setSingleChoiceItems(items2, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The inherited slot replays the long tap on the last tapped row.
				if(which == 0) onLongClick(mLastViewClicked);
				else if(which > 0) {
					mAnswerMode = which - 1;

					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setAnswerMode(mAnswerMode);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genImageRescalingDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		CardNode parent = mNodes[0].getParent();
		CardNode node = parent == null ? mNodes[0] : parent;
		final String[] entries = getResources().getStringArray(R.array.image_rescale_items);
		final String[] values = getResources().getStringArray(R.array.image_rescale_values);
		// Math.max falls back to the first entry when the parent's size is not among the values.
		final CharSequence[] items2 = Tools.appendCharSequences(entries[Math.max(0, Tools.findInStrings(values, node.getImageSize()))], entries);
		items2[0] = addInherit(items2[0]);
		// An empty own size means inherited; e.g. own size at value index 2 preselects 3.
		int checkedItem = mNodes[0].mImageSize.isEmpty() ? 0 : Tools.findInStrings(values, mImageSize) + 1;// look for its value
		builder.setTitle(R.string.image_size_text);

		builder.setSingleChoiceItems(items2, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) onLongClick(mLastViewClicked);
				else if(which > 0) {
					// which - 1 maps back to the value array, skipping the inherited slot.
					mImageSize = values[which - 1].toString();

					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setImageSize(mImageSize);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genNumFieldsDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		// Only these field counts are offered; the count applies to all nodes at once.
		final String[] fields = "2\n4\n6\n7\n8".split("\n", -1);
		builder.setTitle(R.string.select_n_fields);
		builder.setItems(fields, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFieldIdx = which;

				if(which >= 0) {
					mFieldN = Integer.parseInt(fields[which]);

					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setFieldsToShow(mFieldN);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genPrefixDialog(int idx) {
		mSubNodeIdx = idx;
		// Split with limit -1 keeps empty parts: e.g. '/&/' gives two empty strings, question and
		// answer.
		String stringsA[] = mNodes[0].getPrefix().split("/&/", -1);
		mComCode = 222;
		// idx 0 edits the question part, 1 the answer part; code 222 writes the part back into the
		// joined prefix.
		Alerts.editInputDialog(mActivity, mOnDismissListener,
			idx == 0 ? R.string.prefix_question_text : R.string.prefix_answer_text,
			idx == 0 ? R.string.hint_prefix_question : R.string.hint_prefix_answer,
			stringsA[idx], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0,
			idx == 0 ? R.string.hint_prefix : R.string.hint_postfix);
	}

	public boolean onTouch(View view, MotionEvent event) {
		// Tools.onTouch returns the event action, -1 for events it skips, or 21 for a horizontal
		// swipe.
		final int eventAction = Tools.onTouch(mContext, view, event);
		if(eventAction != -1) Tools.logProg("PStackConfig.onTouch: " + eventAction, this, view);
		// In help mode the touch-down shows help and all touch events are consumed.
		if(mEnableContextHelp) {
			if(eventAction == MotionEvent.ACTION_DOWN)
				showContextHelp(view);
			return true;
		}

		switch(eventAction) {
		case MotionEvent.ACTION_DOWN:
			// Touching the edit preview opens the field names, with the field names row as the row
			// for inheriting.
			if(view.getId() == R.id.cardedit) {
				mLastViewClicked = findViewById(R.id.field_names_group);
				genFieldNamesDialog();
			}
			else if(view.getId() == R.id.preview_front || view.getId() == R.id.preview_back)
				onClick(findViewById(R.id.color_group));
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case 21:// horizontal swipe over the previews steps through the cards
			if((view.getId() == R.id.cardedit || view.getId() == R.id.preview_front
				|| view.getId() == R.id.preview_back) && Math.abs(Tools.sDownPosX - Tools.sCurrPosX) > 100) {
				if(mPreviewCardFields != null) {
					// With 3 cards, left swipes step -1, 0, 1, 2, -1 and right swipes go back, so
					// -1 wraps to 2.
					if(Tools.sDownPosX - Tools.sCurrPosX > 100)
						mPreviewIdx = ++mPreviewIdx > mPreviewCardFields.length -1 ? -1 : mPreviewIdx;
					else if(Tools.sDownPosX - Tools.sCurrPosX < -100)
						mPreviewIdx = --mPreviewIdx < -1 ? mPreviewCardFields.length -1 : mPreviewIdx;

					// The heading preview (-1) shows no toast; cards show 'i of n'.
					if(mPreviewIdx != -1)
						Alerts.showToast(mContext, getText(R.string.toast_preview_for_card_i_of_n), 48, null, 0,
							new String[] {String.valueOf(mPreviewIdx+1), String.valueOf(mPreviewCardFields.length)});
					loadPreviews();
					mNodeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					return true;
				}
				else Alerts.shortToast(mContext, R.string.toast_no_cards_directly_in_this_stack_to_show);
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK is tracked here; other keys keep the default handling.
		event.getScanCode();
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A held BACK key runs mBackRunnable, a short press is handled in onKeyUp
			event.startTracking();
			// If BACK is still down after 300 ms, mBackRunnable saves or leaves without asking.
			mHandler.postDelayed(mBackRunnable, 300L);
			mBackKeyDown = System.currentTimeMillis();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Cancels the pending long-press action; a release within 300 ms counts as a short
			// press and asks to save.
			mHandler.removeCallbacks(mBackRunnable);
			if(System.currentTimeMillis() - mBackKeyDown < 300L)
				onBackPressed();
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

  //////////////////////////////////////////////////
  // OnDismissListener
  //////////////////////////////////////////////////

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // Internal calls pass a null dialog to move to the next stage without showing anything.
    // Forcing sButtonResult to BUTTON_POSITIVE makes that next
    // stage act as if OK had been pressed.
    if (dialog == null)
      Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;

    // mComCode picks the feature, mComStage the step inside it; each step sets the next stage
    // before opening its dialog.
    Tools.logProg("PStackConfig.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
    switch (mComCode)
    {
      /////////////////////////////////////////////////
      // ****** Parent Stack Config ******
      /////////////////////////////////////////////////
      case 170:
        // open the config page of the chosen parent stack
        if (Alerts.isPositive() && (Alerts.sIntResult < mNodes[0].mNodeLevel))
        {
          // Opens the configuration of the chosen level only when it lies above this node.
          Tools.logLineNumber("PStackConfig");
          String[] fullNameElements = mNodes[0].getFullNameElements();
          // Keeps the path elements up to the chosen level: e.g. level 1 of [Top, A, B] opens
          // 'Top/A'.
          String[] parentElements = new String[Alerts.sIntResult + 1];
          for (int i = 0; i <= Alerts.sIntResult; i++)
            parentElements[i] = fullNameElements[i];

          String parentFullName = Tools.concatStrings(parentElements, "/");
          Intent intent = new Intent(this, _StackConfigPage.class);
          intent.putExtra("nodeFullName", parentFullName);
          intent.putExtra("selectionMode", mSelectionMode);
          // The parent's page always opens in single-node mode with the name row hidden.
          intent.putExtra("selectionMode", 0);
          intent.putExtra("editNodeNameFirst", false);
          intent.putExtra("useSelection", false);
          intent.putExtra("editName", false);
          // Request 9 rereads this node on return, since the parent's values may be inherited
          // here.
          startActivityForResultEx(intent, 9, 45);
        }
        break;
      case 171:
        //////////////////////////////
        Alerts.sShowMore = false;
        // The help's OK replays the tap that showed it.
        if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
          onClick(mInitialContextHelpView);

        mInitialContextHelpView = null;
        break;
      /////////////////////////////////////////////////
      // ****** Keywords ******
      /////////////////////////////////////////////////
      case 295:
        // The first pass runs on the forced positive of onClick; the edit page's answer comes back
        // positive, or undefined with empty text, which then clears the keywords.
        if (Alerts.isPositive() || (Alerts.isUndefined() && Alerts.sTextResult.equals("")))
        {
          if (mComStage == 0)
          {
            // The predefined keywords are split on a comma or space followed by any spaces.
            Alerts.editAndSelectPage(mActivity, 1, true, R.string.keywords_text, "", mKeywords, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false, "Anatomy,Book,Biology,Business,Chemistry,Computer,Electronics,Entertainment,Exams,Geography,History,Languages,Law,Math,Medical,Music,Physics,Programming,Religion,Science,Signs,Sports".split("[, ]\\ *"), R.string.select_button, 0, false, true, true, true, R.string.keywords_group_help, R.string.hint_keywords);
            mComStage = 1;
          }
          else
          {
            // Keywords are normalized before being stored on all nodes.
            mKeywords = Tools.formatKeywords(Alerts.sTextResult);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setKeywords(mKeywords);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Reading Replacements ******
      /////////////////////////////////////////////////
      case 296:
        // Stage 1 opens the editor; stage 2 takes its text.
        if (mComStage == 1)
        {
          mComStage = 2;
          String defaultValues = mNodes[0].getReadingReplacements();
          Alerts.sSelectionComments = getResources().getStringArray(R.array.predefined_rr_entries_comments);
          String more = Settings.sReadingReplacements;
          // The preferences' own replacements are shown as extra text below the editor.
          if (!more.isEmpty())
          {
            more = "<small><b>More replacements (from <i>Preferences\u25BALanguageTTS&amp;Dictionary</i>):</b>\n"
              + more + "</small>";
          }
          else
          {
            more = "<small>No additional replacements from <i>Preferences\u25BALanguageTTS&amp;Dictionary</i></small>";
          }

          Alerts.editAndSelectPage(this, 7, false, getString(R.string.reading_replacements), "", defaultValues, more, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false, getResources().getStringArray(R.array.predefined_rr_entries), R.string.predefined_button, R.string.predefined_button, false, false, false, false, R.string.reading_replacements_help, R.string.reading_replacements_hint);
        }
        else if (mComStage == 2)
        {
          // Replacements are stored as text for every node.
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setReadingReplacements(Alerts.sTextResult);

          mReadingReplacements = Alerts.sTextResult;
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Rename Stack ******
      /////////////////////////////////////////////////
      case 1:
        if (mComStage == 0)
        {
          // Discard puts back the snapshots and the changed autos before leaving.
          if (Alerts.sButtonResult == DialogInterface.BUTTON_NEUTRAL)  // discard the changes
          {
            restoreOldConfigs();

            setResult(RESULT_CANCELED, getIntent());
            finish();
          }
          else if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
          {
            Settings.changeLastEditTime(mNodes[0], "NNN stackSSS renamed");
            Intent intent = getIntent();
            // The node keeps its old name here; the caller gets source, target parent and new name
            // and performs the rename.
            mNodes[0].setNameDirect(mOldNodeName);
            intent.putExtra("comCode", 1);
            intent.putExtra("sourceNodeFullName", mNodes[0].getFullName());
            intent.putExtra("targetNodeParentFullName", mNodes[0].getParent().getFullName());
            intent.putExtra("targetNodeName", mNewNodeName);
            setResult(RESULT_OK, intent);
            finish();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Paste config from clipboard ******
      /////////////////////////////////////////////////
      case 22:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          String config = mDatabase.getConfigFromClipBoard();
          // A temporary node under the same parent parses the clipboard text, so its getters give
          // the pasted values.
          CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
          tmpNode.analyseSavedString(config, true);
          for (int n = 0; n < nNodesToConfig; n++)
          {
            // The picked entry selects the part: 0 the whole config, 1 description, 2 field count
            // and names, 3 styles, 4 prefix, 5 data folder. Arrays are cloned so nodes never share
            // them.
            switch (Alerts.sIntResult)
            {
              case 0:
                mNodes[n].copyConfigFrom(tmpNode, false);
                break;
              case 1:
                mNodes[n].setDescription(tmpNode.getDescription());
                break;
              case 2:
                mNodes[n].setFieldsToShow(tmpNode.getFieldsToShow());
                mNodes[n].setFieldNames(tmpNode.getFieldNames().clone());
                break;
              case 3:
                mNodes[n].setFieldStyles(tmpNode.getFieldStyles().clone());
                break;
              case 4:
                mNodes[n].setPrefix(tmpNode.getPrefix());
                break;
              case 5:
                mNodes[n].setDataFolder(tmpNode.getDataFolder());
                break;
            }
          }

          // Rereads the pasted values and the ambiguity flags.
          readNodeVarToLocal();
          updateDisplay();
        }

        break;
      /////////////////////////////////////////////////
      // ****** Languages ******
      /////////////////////////////////////////////////
      case 43:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // The inherited entry replays the long tap on the last tapped row.
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            if (Alerts.sTextResult.equals("<None>"))
              Alerts.sTextResult = "";
            else if (Alerts.sTextResult.equals("<Add More>"))
            {
              Tools.logLineNumber("PStackConfig");
              Intent intent = new Intent(getBaseContext(), _PrefPage.class);
              intent.putExtra("addLang", true);
              intent.putExtra("gotoSubPage", _PrefPage.LANGUAGES_IDX);
              startActivity(intent);
              Alerts.oneButton(mContext, R.string.hint_add_more_languages_in_non_standard_languages);
              break;
            }
            else if (Alerts.sTextResult.equals("<Show All>"))
            {
              // The full list is shown under the same code, so that pick returns here.
              String[] ttsList = Settings.getAllLanguages(this);
              ttsList = Tools.appendStrings("<None>", ttsList);
              ttsList = Tools.appendStrings(ttsList, "<Add More>");
              String lang0 = (mSubNodeIdx == 0) ? mLanguages[0] : ((mSubNodeIdx == 1) ? mLanguages[1] : mLanguages[2]);
              Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Tools.addIconsRound(mContext, ttsList, 1), Tools.findInStrings(ttsList, lang0));
              break;
            }

            Alerts.sTextResult = Tools.moveRoundToEnd(Alerts.sTextResult);
            if (mSubNodeIdx == 0)
            {
              // The same language in both slots only warns for language stacks (types 3 and 4); it
              // is still set.
              if (Alerts.sTextResult.equals(mLanguages[1]) && (Alerts.sTextResult.length() > 0))
              {
                if ((mWizMod == 3) || (mWizMod == 4))
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(0, Alerts.sTextResult, "Native");
            }
            else if (mSubNodeIdx == 1)
            {
              if (Alerts.sTextResult.equals(mLanguages[0]) && (Alerts.sTextResult.length() > 0))
              {
                if ((mWizMod == 3) || (mWizMod == 4))
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(1, Alerts.sTextResult, "Foreign");
              // Type 3 names the third field after language 2, so that name is rebuilt.
              if (mWizMod == 3)
                setLanguage(2, mLanguages[2], "");
            }
            else
            {
              if (Alerts.sTextResult.equals(mLanguages[1]) && (Alerts.sTextResult.length() > 0))
              {
                if (mWizMod == 4)
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(2, Alerts.sTextResult, "3rd Lang.");
            }

            // Row visibility depends on the languages, e.g. the auto read row.
            setGroupVisibility();
          }
        }

        break;
      case 46:
        //////////////////////////////
        if (Alerts.isPositive() || Alerts.isNegative())
        {
          // Positive enables and negative disables MP3s for the current slot.
          setUseMP3(mSubNodeIdx, Alerts.isPositive() ? 1 : 0);
          setGroupVisibility();
          updateDisplay();
        }
        else if (Alerts.isNeutral())
        {
          Alerts.shortToast(mContext, "Play example sound file");
          // The try-out button reopens the same dialog.
          genUseMP3sDialog(mSubNodeIdx);
        }
        break;
      /////////////////////////////////////////////////
      // ****** Data Folder ******
      /////////////////////////////////////////////////
      case 52:
        if (Alerts.isPositive())
        {
          // Paths outside Settings.mSdPath are refused; inside it, only the part after it is
          // stored.
          if (Alerts.sTextResult.startsWith(Settings.mSdPath))
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDataFolder(Alerts.sTextResult.substring(Settings.mSdPath.length()));

            mDataFolder = mNodes[0].getDataFolder();
            updateDisplay();
          }
          else
          {
            Alerts.oneButton(mContext, R.string.warn_data_folder_has_to_be_within_Memorion_folder);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Field Name ******
      /////////////////////////////////////////////////
      case 89:
        if (Alerts.isPositive())
        {
          // The local array and the nodes get the name at the same index.
          mFieldNames[mFieldIdx] = Alerts.sTextResult;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setFieldName(mFieldIdx, mFieldNames[mFieldIdx]);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme ******
      /////////////////////////////////////////////////
      case 123:
        //////////////////////////////
        if (mComStage == 0)
        {
          // Stage 0 lists the themes and moves to stage 2, where the button pressed decides.
          mComStage = 2;
          if (mDatabase.mThemeList == null)
            mDatabase.createThemesAndMappings();

          String[] names = mDatabase.mThemeList.getNames();
          CardNode parentNode = mNodes[0].getParent();
          if (parentNode == null)
            parentNode = mNodes[0];

          // Slot 0 is the parent's theme name plus a space, so findInStrings below never matches
          // slot 0; addInherit marks it.
          names = Tools.appendStrings(parentNode.getThemeName() + " ", names);
          // Empty own name means inherited and preselects 0; the index already counts slot 0.
          int selectedIdx = mNodes[0].mThemeName.isEmpty() ? 0 : Tools.findInStrings(names, mThemeName);
          // A node-local theme is added last and preselected when no global name matched.
          if (mNodes[0].getCustomTheme() != null)
          {
            names = Tools.appendStrings(names, "[Local: " + mNodes[0].getCustomTheme().name + "]");
            if (selectedIdx < 0)
              selectedIdx = names.length - 1;
          }

          CharSequence[] frameMenu = addInherit(names);
          Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_select_theme_source), frameMenu, selectedIdx, 0, R.string.edit_button, R.string.copy_edit_button, R.string.delete_button);
        }
        else if (mComStage == 2)
        {
          switch (Alerts.sButtonResult)
          {
            case Alerts.ITEM_TAPPED:  // a theme was picked from the list
              if (Alerts.sTextResult.startsWith("<Inherit>"))
              {
                onLongClick(mLastViewClicked);
              }
              else if (Alerts.sTextResult.startsWith("[Local: ") && Alerts.sTextResult.endsWith("]"))
              {
                // Strips '[Local: ' (8 characters) and the final ']': e.g. '[Local: Mine]' gives
                // 'Mine'.
                mThemeName = Alerts.sTextResult.substring(8, Alerts.sTextResult.length() - 1);
                for (int i = 0; i < nNodesToConfig; i++)
                  mNodes[i].setThemeName(mThemeName);

                updateDisplay();
              }
              else
              {
                mThemeName = Alerts.sTextResult;
                for (int i = 0; i < nNodesToConfig; i++)
                  mNodes[i].setThemeName(mThemeName);

                updateDisplay();
              }
              break;
            case DialogInterface.BUTTON_NEUTRAL:  // copy and edit
              if (mThemeName.equals(getString(R.string.ambiguous)))
              {
                Alerts.shortToast(mContext, R.string.toast_cannot_copy_ambiguous_themes);
              }
              else
              {
                mComStage = 3;
                mNewName = mThemeName;
                // Local copies are offered as a neutral 'make local' button, global ones with OK;
                // both lead to stage 3.
                int okButton = !(mNodes[0].useCustomMapping()) ? R.string.ok_button : 0;
                int altButton = !(mNodes[0].useCustomMapping()) ? R.string.make_local_button : R.string.make_global_button;
                Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_name_of_copy), "", mNewName, "", "", okButton, altButton, R.string.cancel_button, InputType.TYPE_CLASS_TEXT, null, false, true, 0, R.string.hint_theme_name, 0);
              }
              break;
            case DialogInterface.BUTTON_NEGATIVE:  // delete
              if (mThemeName.equals(getString(R.string.ambiguous)))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_ambiguous_themes);
              }
              else if (mNodes[0].useCustomTheme())
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_local_theme);
              }
              else if (Tools.findInStrings(Constants.DEFAULT_THEME_NAMES, mThemeName) >= 0)
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_cannot_delete_standard_theme, Gravity.BOTTOM);
              }
              else if (mDatabase.mThemeList.getItem(mThemeName) != null)
              {
                // Lists stacks that use the theme; '\n<None>' means none, giving the shorter
                // question.
                String usage = mTopNode.getNodesWithTheme(mThemeName, "");
                // Stage 5 deletes after confirmation.
                mComStage = 5;
                String message = usage.equals("\n<None>") ? getString(R.string.question_delete_theme, mThemeName) : getString(R.string.question_delete_theme_these_stacks_are_affected, mThemeName) + usage;
                Alerts.twoButtons(mContext, mOnDismissListener, Tools.addIconsCurly(mContext, message, 0), R.string.delete_button, R.string.cancel_button);
              }
              break;
            case DialogInterface.BUTTON_POSITIVE:  // edit
              // The editor works on one node; request 5 writes the edited theme back.
              if (nNodesToConfig == 1)
              {
                Tools.logLineNumber("PStackConfig");
                Intent intent = new Intent(this, _TMEditPage.class);
                intent.putExtra("themeName", mThemeName);
                if (!mNodes[0].useCustomTheme())
                  intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));
                intent.putExtra("mappingName", mMappingName);
                if (mNodes[0].useCustomMapping())
                  intent.putExtra("mapping", mNodes[0].mCustomMapping.generateSaveString(true));
                else
                  intent.putExtra("mapping", mDatabase.mMappingList.getItem(mMappingName).generateSaveString(true));

                if (mNodes[0].useCustomTheme())
                  intent.putExtra("theme", mNodes[0].mCustomTheme.generateSaveString(true));
                else
                  intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));

                intent.putExtra("nodeFullName", mNodes[0].getFullName());
                intent.putExtra("changeTheme", true);
                startActivityForResultEx(intent, 5, 0);
              }
              else
              {
                Alerts.oneButton(mContext, R.string.warn_in_multiselection_theme_cannot_be_edited);
              }
              break;
          }
        }
        else if ((mComStage == 3) && (Alerts.isPositive()))
        {
          // The copy needs a new name; the same name returns an error toast.
          if (!Alerts.sTextResult.equals(mNewName))
          {
            mNewName = Alerts.sTextResult;
            mComStage = 4;

            // Existing names ask before overwriting; a new name goes straight to stage 4.
            if (Tools.findInStrings(Constants.DEFAULT_THEME_NAMES, mNewName) >= 0)
              Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_theme, mNewName), R.string.ok_button, R.string.cancel_button);
            else if (Tools.findInStrings(mDatabase.mThemeList.getNames(), mNewName) >= 0)
              Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_theme, mNewName), R.string.ok_button, R.string.cancel_button);
            else
              onDismiss(null);
          }
          else
          {
            mComStage = 1;
            onDismiss(null);
            Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
          }
        }
        else if (mComStage == 4)
        {
          if (Alerts.isPositive())
          {
            // Copies the parts of the local theme, or of the current global theme for this node.
            if (mNodes[0].useCustomTheme())
              mDatabase.mThemeList.setItemParts(mNewName, mNodes[0].getCustomTheme().getParts());
            else
              mDatabase.mThemeList.setItemParts(mNewName, mDatabase.getThemeParts(mThemeName, mNodes[0]));

            mThemeName = mNewName;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeName(mThemeName);

            updateDisplay();
            // Setting stage 2 and calling onDismiss(null) sends BUTTON_POSITIVE into the stage-2
            // switch. That is the "edit" branch, so the new copy opens in the theme editor
            // straight away.
            mComStage = 2;
            onDismiss(null);
          }
        }
        else if (mComStage == 5)
        {
          if (Alerts.isPositive())
          {
            mDatabase.mThemeList.deleteItem(mThemeName);
            // Stacks that used the deleted theme fall back to the default theme.
            mThemeName = "DefaultTheme";
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeName(mThemeName);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Context Help ******
      /////////////////////////////////////////////////
      case 134:
        Alerts.sShowMore = false;
        // The negative button of a help text turns context help off.
        if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
          setEnableContextHelp(false, false);

        break;
      //////////////////////////////
      // ****** Field Styles ******
      //////////////////////////////
      case 182:
        if (Alerts.isPositive())
        {
          if (mComStage == 0)
          {
            // Labels each valid field '#1: name'; the empty slot 0 added below becomes the
            // inherited entry.
            String[] items = mNodes[0].getValidFieldNames();
            for (int i = 0; i < items.length; i++)
              items[i] = "#" + (i + 1) + ": " + items[i];

            items = Tools.appendStrings("", items);
            CharSequence[] frameMenu = addInherit(items);
            mComStage = 1;
            Alerts.selectionDialog(mContext, mOnDismissListener, R.string.field_styles_text, frameMenu, true);
          }
          else if (mComStage == 1)
          {
            if (Alerts.sTextResult.startsWith("<Inherit>"))
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              // List index 1 is field 0.
              mFieldIdx = Alerts.sIntResult - 1;
              // Letter for each of the twelve options, in list order: G, g, s, r, b, i, u, m, L,
              // C, R, J; the preselection and the rebuilt term use the same order.
              String[] styles = {"Large", "Big", "Small", "Right-To-Left (\u21D0)", "Bold", "Italic", "Underlined", "Marked", "Align left (\u21E4)", "Align center (\u27F7)", "Align right (\u21E5)", "Justify (\u21B9)"};
              // Clamps to the last stored style index.
              mFieldIdx = Math.min(mFieldStyles.length - 1, mFieldIdx);

              String selectedStyles = mFieldStyles[mFieldIdx];
              boolean[] preselection = {selectedStyles.indexOf('G') >= 0, selectedStyles.indexOf('g') >= 0, selectedStyles.indexOf('s') >= 0, selectedStyles.indexOf('r') >= 0,
                                        selectedStyles.indexOf('b') >= 0, selectedStyles.indexOf('i') >= 0, selectedStyles.indexOf('u') >= 0, selectedStyles.indexOf('m') >= 0,
                                        selectedStyles.indexOf('L') >= 0, selectedStyles.indexOf('C') >= 0, selectedStyles.indexOf('R') >= 0, selectedStyles.indexOf('J') >= 0};
              mComStage = 2;
              Alerts.selectMultiItemDialog(mContext, mOnDismissListener, styles, preselection, R.string.ok_button, R.string.cancel_button);
            }
          }
          else if (mComStage == 2)
          {
            // e.g. checking Big, Bold and Align center gives 'gbC'.
            String term = "";
            if (Alerts.sCheckedResults[0])
              term += "G";

            if (Alerts.sCheckedResults[1])
              term += "g";

            if (Alerts.sCheckedResults[2])
              term += "s";

            if (Alerts.sCheckedResults[3])
              term += "r";

            if (Alerts.sCheckedResults[4])
              term += "b";

            if (Alerts.sCheckedResults[5])
              term += "i";

            if (Alerts.sCheckedResults[6])
              term += "u";

            if (Alerts.sCheckedResults[7])
              term += "m";

            if (Alerts.sCheckedResults[8])
              term += "L";

            if (Alerts.sCheckedResults[9])
              term += "C";

            if (Alerts.sCheckedResults[10])
              term += "R";

            if (Alerts.sCheckedResults[11])
              term += "J";

            mFieldStyles[mFieldIdx] = term;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setFieldStyle(mFieldIdx, term);

            updateDisplay();
          }
        }
        break;
      //////////////////////////////
      // ****** Stack Features ******
      //////////////////////////////
      case 229:
        if (Alerts.isPositive())
        {
          if (mComStage == 0)
          {
            mComStage = 1;
            // The letters E, L, A, 3, T, C, V match the checklist entries 0 to 6.
            String[] featureNames = Constants.FEATURE_NAMES.clone();
            boolean[] preselection = new boolean[featureNames.length];
            if (mFeatures.contains("E"))
              preselection[0] = true;

            if (mFeatures.contains("L"))
              preselection[1] = true;

            if (mFeatures.contains("A"))
              preselection[2] = true;

            if (mFeatures.contains("3"))
              preselection[3] = true;

            if (mFeatures.contains("T"))
              preselection[4] = true;

            if (mFeatures.contains("C"))
              preselection[5] = true;

            if (mFeatures.contains("V"))
              preselection[6] = true;

            Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_stack_features, featureNames, preselection, R.string.ok_button, R.string.cancel_button);
          }
          else if (mComStage == 1)
          {
            // Rules: E excludes L, A, 3, T and C; C excludes L, A, 3 and T; A, 3 or T force L; A
            // and 3 exclude each other. E.g. A with 3 gives 'LA', and C with A gives 'C'.
            boolean[] checked = Alerts.sCheckedResults;
            // remove combinations of features that exclude each other
            if (checked[0] && (checked[1] || checked[2] || checked[3] || checked[4] || checked[5]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_extra_questions_cannot_be_combined);
              checked[1] = false;
              checked[2] = false;
              checked[3] = false;
              checked[4] = false;
              checked[5] = false;
            }

            if (checked[5] && (checked[1] || checked[2] || checked[3] || checked[4]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_cloze_text_cannot_be_combined);
              checked[1] = false;
              checked[2] = false;
              checked[3] = false;
              checked[4] = false;
            }

            if (!checked[1] && (checked[2] || checked[3] || checked[4]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_is_language_stack_added_to_this_combination);
              checked[1] = true;
            }

            if (checked[2] && checked[3])
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_article_and_has_3rd_language_cannot_be_combined);
              checked[3] = false;
            }

            StringBuilder features = new StringBuilder();
            if (checked[0])
              features.append("E");

            if (checked[1])
              features.append("L");

            if (checked[2])
              features.append("A");

            if (checked[3])
              features.append("3");

            if (checked[4])
              features.append("T");

            if (checked[5])
              features.append("C");

            if (checked[6])
              features.append("V");

            // Features go to every node as one string of letters.
            setFeatures(features.toString());
            updateDisplay();
          }
        }
        break;
      //////////////////////////////
      // ****** Audio Map ******
      //////////////////////////////
      case 264:
        if (mComStage == 1)
        {
          mComStage = 2;
          // The field names plus '<Unchanged>' at index 8 are the possible targets.
          String[] mapSources = mNodes[0].getFieldNames();
          mapSources = Tools.appendStrings(mapSources, "<Unchanged>");
          int[] fm = mNodes[0].getAudioMap();
          // Always three rows, as showAlways is true.
          String[] items = getAudioMap(mapSources, fm, true);
          items = Tools.appendStrings(items, "Help");
          // An empty slot 0 becomes the inherited entry, and 'Help' closes the list.
          items = Tools.appendStrings("", items);
          CharSequence[] frameMenu = addInherit(items);
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.change_audio_remap_of_field, frameMenu);
        }
        else if (mComStage == 2)
        {
          if (Alerts.isPositive())
          {
            mComStage = 3;
            // Stage 3 waits for a target only when a field row was picked; the other choices end
            // here.
            if (Alerts.sTextResult.startsWith("<Inherit>"))
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              if (Alerts.sTextResult.equals("Help"))
              {
                Alerts.showHelpText(mContext, R.string.audio_map_group_help);
              }
              else
              {
                // List index 1 is field 0.
                mAudioMapIdx = Alerts.sIntResult - 1;
                // A field beyond the stored map counts as unchanged (8).
                int audioTargetOfIdx = mAudioMapIdx < mNodes[0].getAudioMap().length ? mNodes[0].getAudioMap()[mAudioMapIdx] : 8;
                String[] targets = mNodes[0].getFieldNames().clone();
                // Each of the eight field names gets an arrow in front.
                for (int i = 0; i < 8; i++)
                  targets[i] = "\u2192 " + targets[i];

                targets = Tools.appendStrings(targets, "<Unchanged>");
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Change reading of field #" + (mAudioMapIdx + 1) + " to", targets, audioTargetOfIdx, 0);
              }
            }
          }
        }
        else if ((mComStage == 3) && Alerts.isPositive())
        {
          int[] audioMap = mNodes[0].getAudioMap();
          // A short map is padded with 8: e.g. length 1 with field index 2 becomes [x, 8, 8]
          // before the write.
          if (mAudioMapIdx >= audioMap.length)
          {
            int oldLength = audioMap.length;
            audioMap = Arrays.copyOf(audioMap, mAudioMapIdx + 1);
            Arrays.fill(audioMap, oldLength, audioMap.length, 8);
          }
          // A field cannot read as itself; choosing its own index only toasts.
          if (Alerts.sIntResult != mAudioMapIdx)
          {
            audioMap[mAudioMapIdx] = Alerts.sIntResult;
            mAudioMap = audioMap;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAudioMap(mAudioMap.clone());

            updateDisplay();
          }
          else
          {
            Alerts.shortToast(mContext, R.string.toast_field_cannot_target_itself);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Family Stack Settings ******
      /////////////////////////////////////////////////
      case 277:
        if (mComStage == 2)
        {
          // Stage 2 (no siblings): positive stores 1 (no family stacks), neutral 0 (undefined),
          // cancel changes nothing.
          long id = Alerts.isPositive() ? 1 : (Alerts.isNeutral() ? 0 : -1);
          if (id != -1)
          {
            mFamilyStackId = id;
            mNodes[0].setFamilyStackId(mFamilyStackId);
            updateDisplay();
          }
        }
        else if (Alerts.isPositive())
        {
          CardNode thisNode = mNodes[0];
          // The last entry of the sibling list is replaced by the 'undefined' label.
          String[] nodeNames = thisNode.getParent().getNodeNames(0, 1, thisNode.getName());
          nodeNames[nodeNames.length - 1] = getString(R.string.family_stacks_undefined);
          if (mComStage == 0)
          {
            // More than one entry means at least one sibling, so the checklist opens; otherwise
            // the three-button choice.
            if (nodeNames.length > 1)
            {
              mComStage = 1;
              boolean[] preselection = new boolean[nodeNames.length];
              if (thisNode.getFamilyStackId() != 0)
              {
                // Preselects siblings with the same id, but not when the id is 1.
                for (int i = 0; i < nodeNames.length - 1; i++)
                  preselection[i] = (thisNode.getParent().getNode(nodeNames[i]).getFamilyStackId() == thisNode.getFamilyStackId()) && (thisNode.getFamilyStackId() != 1);
              }

              Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_family_stacks, nodeNames, preselection, R.string.ok_button, R.string.cancel_button);
            }
            else
            {
              mComStage = 2;
              Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_choose_family_stacks_status, R.string.no_family_stacks, R.string.family_stacks_undefined, R.string.cancel_button);
            }
          }
          else if (mComStage == 1)
          {
            // Checking the last ('undefined') entry stores 0, whatever else is checked.
            if (Alerts.sCheckedResults[Alerts.sCheckedResults.length - 1])
            {
              mFamilyStackId = 0;
            }
            else
            {
              int nChecked = 0;
              for (boolean b : Alerts.sCheckedResults)
              {
                if (b)
                  nChecked++;
              }

              // No check at all means no family stacks (1).
              if (nChecked == 0)
              {
                mFamilyStackId = 1;
              }
              else
              {
                // A new id derived from the node name is written to every checked sibling and to
                // this node.
                mFamilyStackId = Card.genRandomId(thisNode.getName());
                for (int i = 0; i < nodeNames.length; i++)
                  if (Alerts.sCheckedResults[i])
                    thisNode.getParent().getNode(nodeNames[i]).setFamilyStackId(mFamilyStackId);
              }
            }

            thisNode.setFamilyStackId(mFamilyStackId);
            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Hint Mode ******
      /////////////////////////////////////////////////
      case 283:
        //////////////////////////////
        if (mComStage == 0)
        {
          // OK or a tapped item store the field; the middle button opens the mode list.
          if ((Alerts.isPositive()) || (Alerts.itemTapped()))
          {
            if (Alerts.sIntResult == 0)
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              // Slot 1 is disabled (8), slot i + 2 field i: e.g. slot 4 stores field 2.
              if (Alerts.sIntResult == 1)
                mHintField = 8;
              else
                mHintField = Alerts.sIntResult - 2;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setHintField(mHintField);

              updateDisplay();
            }
          }
          else if (Alerts.isNeutral())
          {
            mComStage = 1;
            String[] labels = getResources().getStringArray(R.array.hint_mode_entries);
            // Clamps the preselection to the list length.
            int cidx = Math.min(mNodes[0].getHintMode(), labels.length - 1);
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_hint_mode, labels, cidx);
          }
        }
        else if (mComStage == 1)
        {
          // A canceled mode list keeps the mode and still redraws.
          if (Alerts.isPositive() && (Alerts.sIntResult >= 0))
          {
            mHintMode = Alerts.sIntResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setHintMode(mHintMode);
          }

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Play Steps ******
      /////////////////////////////////////////////////
      case 286:
        //////////////////////////////
        if (mComStage == 1)
        {
          mComStage = 2;
          getResources().getStringArray(R.array.play_steps_entries);
          String pattern = mNodes[0].getPlaySteps();
          // The current pattern is passed twice, as value and default; the last argument lists the
          // allowed step letters.
          Alerts.selectPlayStepsDialog(mContext, mOnDismissListener, R.string.title_select_play_steps, pattern, "", pattern, "MDT");
        }
        else if ((mComStage == 2) && (Alerts.sTextResult != null))
        {
          // An empty result makes play steps inherited again.
          if (Alerts.sTextResult.isEmpty())
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setPlaySteps(null);
          }
          else
          {
            // A result starting with 'n' is stored as an empty string, not null, so it stays set
            // on the node.
            if (Alerts.sTextResult.startsWith("n"))
              Alerts.sTextResult = "";

            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setPlaySteps(Alerts.sTextResult);
          }

          mPlaySteps = mNodes[0].getPlaySteps();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Answer Mode ******
      /////////////////////////////////////////////////
      case 306:
        if (mComStage == 1)
        {
          mComStage = 2;
          int answerMode = mNodes[0].getAnswerMode();
          int parentFlags = (mNodes[0].getParent() != null) ? mNodes[0].getParent().getExtraButtonFlags() : 0;
          int selectedMode;
          // -2 tells the dialog the mode is inherited.
          if (mNodes[0].isAnswerModeInherited())
          {
            selectedMode = -2;
          }
          else
          {
            CardNode node = mNodes[0];
            selectedMode = answerMode;
            // The dialog also shows the parent's mode.
            if (!(node instanceof CardTopNode))
              answerMode = node.getParent().getAnswerMode();
          }

          Alerts.selectAnswerModeDialog(mContext, mOnDismissListener, selectedMode, answerMode, mExtraButtonFlags, parentFlags, mNodes[0].isExtraButtonFlagsInherited());
        }
        else if ((mComStage == 2) && !((Alerts.sIntResult < 0) && (Alerts.sIntResult != -2) && (Alerts.sIntResult2 < 0) && (Alerts.sIntResult2 != -2)))
        {
          // -2 means: inherit from the parent
          if (Alerts.sIntResult == -2)
          {
            // -2 returns the mode to inheritance; a value of 0 or more sets it.
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAnswerMode(-1);
          }
          else if (Alerts.sIntResult >= 0)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAnswerMode(Alerts.sIntResult);
          }

          // The extra button flags are handled on their own, with the same meaning of -2 and of
          // values 0 or more.
          if (Alerts.sIntResult2 == -2)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtraButtonFlags(-1);
          }
          else if (Alerts.sIntResult2 >= 0)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtraButtonFlags(Alerts.sIntResult2);
          }

          // Rereads effective values, so an inherited choice shows the parent's mode and flags.
          mAnswerMode = mNodes[0].getAnswerMode();
          mExtraButtonFlags = mNodes[0].getExtraButtonFlags();
          if (!mPlaySteps.equals(getString(R.string.ambiguous)))
            mPlaySteps = mNodes[0].getPlaySteps();

          updateDisplay();
        }
        break;
      case 320:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // List index minus one reads the value array, since slot 0 is the inherited entry:
            // e.g. index 3 reads value 2.
            mFirstIntervals = Integer.parseInt(getResources().getStringArray(R.array.first_intervals_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setFirstIntervals(mFirstIntervals);

            updateDisplay();
          }
        }
        break;
      case 338:
        //////////////////////////////
        if (mComStage == 0)
        {
          if (Alerts.isPositive())
          {
            if (Alerts.sTextResult.startsWith("<Inherit>"))
              onLongClick(mLastViewClicked);
            else
            {
              // List index 1 is 'No Learning Level set' and stores 0; index 4 stores 1 << 2 = 4.
              int lls = Alerts.sIntResult - 1;
              mLearningLevel = (lls > 0) ? 1 << (lls - 1) : 0;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setLearningLevel(mLearningLevel);

              // The combined level depends on the own level and is reread.
              mCombinedLL = mNodes[0].getCombinedLL(null);
              updateDisplay();
            }
          }
        }
        break;
      case 341:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // The inherited slot gives -1, which the nodes take as inherited; the getter then
          // returns the effective value.
          mCommitOrder = Alerts.sIntResult - 1;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setCommitOrder(mCommitOrder);

          mCommitOrder = mNodes[0].getCommitOrder();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Extras Mode ******
      /////////////////////////////////////////////////
      case 353:
        //////////////////////////////
        if (mComStage == 0)
        {
          if ((Alerts.isPositive()) || (Alerts.itemTapped()))
          {
            if (Alerts.sIntResult == 0)
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              if (Alerts.sIntResult == 1)
                mExtrasField = 8;
              else
                mExtrasField = Alerts.sIntResult - 2;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setExtrasField(mExtrasField);

              updateDisplay();
              // A changed extras field may need the theme placeholder.
              checkIfThemeMissesExtras(mThemeName);
            }
          }
          else if (Alerts.isNeutral())
          {
            mComStage = 1;
            String[] labels = getResources().getStringArray(R.array.extras_mode_entries);
            int cidx = Math.min(mNodes[0].getExtrasMode(), labels.length - 1);
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_extras_mode, labels, cidx);
          }
        }
        else if (mComStage == 1)
        {
          if (Alerts.isPositive() && (Alerts.sIntResult >= 0))
          {
            mExtrasMode = Alerts.sIntResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtrasMode(mExtrasMode);
          }

          updateDisplay();
          checkIfThemeMissesExtras(mThemeName);
        }
        else if ((mComStage == 3) && (Alerts.isNeutral()))
        {
          // The neutral button of the missing-placeholder question inserts the placeholder and
          // reports the result.
          String msg = modifyThemeForExtras(mThemeName);
          Alerts.oneButton(mContext, msg);
        }
        break;
      /////////////////////////////////////////////////
      // ****** Auto Read ******
      /////////////////////////////////////////////////
      case 425:
        //////////////////////////////
        if (mComStage == 1)
        {
          mComStage = 2;
          String[] labels = getResources().getStringArray(R.array.enable_auto_read_entries);
          // The list starts with the inherited entry, so the value is shifted by one.
          int cidx = mNodes[0].getEnableAutoRead() + 1;
          Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.enable_auto_read_text, labels, cidx);
        }
        else if ((mComStage == 2) && Alerts.isPositive())
        {
          // Slot 0 stores -1, inherited.
          mEnableAutoRead = Alerts.sIntResult - 1;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setEnableAutoRead(mEnableAutoRead);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Node Name ******
      /////////////////////////////////////////////////
      case 137:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // Only stored; onBackPressed or the held BACK key sends it to the caller through code 1.
          mNewNodeName = Alerts.sTextResult;
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme Color ******
      /////////////////////////////////////////////////
      case 138:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else if (Alerts.sTextResult.length() > 3)
          {
            // The entry text holds 3 leading characters before the color name; shorter texts are
            // refused.
            mThemeColor = Alerts.sTextResult.substring(3);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeColor(mThemeColor);

            updateDisplay();
          }
          else
          {
            Alerts.oneButton(mContext, R.string.warn_setting_theme_color_failed);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme Scaling ******
      /////////////////////////////////////////////////
      case 139:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // List index minus one picks the scaling from THEME_SCALINGS.
            mThemeScaling = Constants.THEME_SCALINGS[Alerts.sIntResult - 1];
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeScaling(mThemeScaling);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Stack Type ******
      /////////////////////////////////////////////////
      case 140:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // setWizMod runs the wizard when it is on.
          setWizMod(Alerts.sIntResult);
          // A custom type (negative) uses the first entry of the defaults.
          setFeatures(Constants.STACK_TYPE_FEATURES[Math.max(0, mWizMod)]);
          setGroupVisibility();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Leaving the Config Page ******
      /////////////////////////////////////////////////
      case 141:
        //////////////////////////////
        if (mComStage == 0)
        {
          switch (Alerts.sButtonResult)
          {
            case DialogInterface.BUTTON_NEUTRAL:  // discard the changes
              // Discard: canceled result, snapshots and changed autos restored.
              setResult(RESULT_CANCELED, getIntent());
              // Discarding also puts back the auto flags changed meanwhile.
              restoreOldConfigs();

              finish();
              break;
            case DialogInterface.BUTTON_POSITIVE:  // keep the changes
            {
              Intent intent = getIntent();
              intent.putExtra("useMP3sFlag", mUseMP3sFlag);
              setResult(RESULT_OK, intent);
              CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
              // In multi-selection node 0 takes back the name from its snapshot.
              if (nNodesToConfig > 1)
              {
                tmpNode.analyseSavedString(mOldConfigs[0], false);
                mNodes[0].setName(tmpNode.getName());
              }

              boolean dataChanged = false;
              // Edit times change only for nodes whose config differs from the snapshot; a changed
              // data folder leads to the copy question.
              for (int i = 0; i < nNodesToConfig; i++)
              {
                tmpNode.analyseSavedString(mOldConfigs[i]);
                dataChanged |= !(tmpNode.getDataFolder().equals(mNodes[i].getDataFolder()));
                if (!tmpNode.isConfigEqual(mNodes[i]))  // if config is unchanged: also last edit time remains unchanged
                  Settings.changeLastEditTime(mNodes[i], "NNN stackSSS configured");
              }

              if (dataChanged)
              {
                mComStage = 1;
                Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_copy_files, R.string.copy_files_button, R.string.dont_copy_button);
              }
              else
              {
                finish();
              }
            }
            break;
          }
        }
        else if (mComStage == 1)
        {
          if (Alerts.isPositive())  // copy the files to the new data folders
          {
            CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
            // The first line holds Alerts.isNeutral() as text, then one line per node whose folder
            // changed, as 'full name->old full folder->new full folder'.
            String dataFoldersToChange = "" + Alerts.isNeutral() + "\n";
            for (int i = 0; i < nNodesToConfig; i++)
            {
              tmpNode.analyseSavedString(mOldConfigs[i]);
              if (!tmpNode.getDataFolder().equals(mNodes[i].getDataFolder()))
              {
                if (!dataFoldersToChange.endsWith("\n"))
                  dataFoldersToChange += "\n";
                dataFoldersToChange += mNodes[i].getFullName() + "->" + tmpNode.getDataFolderFull() + "->" + mNodes[i].getDataFolderFull();
              }
            }

            // The caller reads this extra and copies the files.
            getIntent().putExtra("dataFoldersToChange", dataFoldersToChange);
            finish();
          }
          else if (Alerts.isNegative())
          {
            finish();
          }
        }

        break;
      //////////////////////////////
      // ****** Description ******
      //////////////////////////////
      case 219:
        // The first pass opens the editor; its answer comes back positive, or undefined with empty
        // text, which then clears the description.
        if (Alerts.isPositive() || (Alerts.isUndefined() && Alerts.sTextResult.equals("")))
        {
          if (mComStage == 0)
          {
            Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.description_text, mDescription, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0, R.string.hint_description);
            mComStage = 1;
          }
          else
          {
            mDescription = Alerts.sTextResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDescription(mDescription);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Direction ******
      /////////////////////////////////////////////////
      case 220:
        if (Alerts.isPositive())
        {
          // Stage 0 warns, stage 1 lists the directions, stage 2 applies the pick.
          if (mComStage == 0)
          {
            mComStage = 1;
            Alerts.twoButtons(mContext, mOnDismissListener, R.string.warning_changing_direction, R.string.continue_button, R.string.cancel_button);
          }
          else if (mComStage == 1)
          {
            mComStage = 2;
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.direction_label, getDirectionItems(true), mDirection);
          }
          else if (mComStage == 2)
          {
            // setDirection reruns the wizard for mapping, field names, sort and hint.
            setDirection(Alerts.sIntResult);
            setGroupVisibility();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Mapping ******
      /////////////////////////////////////////////////
      case 221:
        //////////////////////////////
        if ((mComStage == 0) || (mComStage == 1))
        {
          if (mComStage == 0)
          {
            mComStage = 1;
            // With several nodes and differing mappings, a warning lists each distinct mapping
            // name once before continuing.
            if ((mSelectionMode > 1) && mMappingName.equals(getString(R.string.ambiguous)))
            {
              StringBuilder mappingNames = new StringBuilder();
              for (int i = 0; i < nNodesToConfig; i++)
              {
                String mappingName = mNodes[i].getMappingName();
                if (Tools.findInStrings(mappingNames.toString().split("\n", -1), mappingName) < 0)
                {
                  mappingNames.append("\n");
                  mappingNames.append(mappingName);
                }
              }

              mappingNames.insert(0, "This might change the learning direction of the selected stacks from different to the same.\nDo you really want to continue?\n\nMappings to be overwritten:");
              Alerts.twoButtons(mContext, mOnDismissListener, getString(R.string.warning), mappingNames, R.string.continue_button, R.string.cancel_button);
              // The warning's answer comes back as stage 1.
              break;
            }
          }

          // Reached at once on stage 0 (forced positive) or after the warning's Continue.
          if (Alerts.isPositive())
          {
            mComStage = 2;
            if (mDatabase.mMappingList == null)
              mDatabase.createThemesAndMappings();

            String[] names = mDatabase.mMappingList.getNames();
            int selectedIdx = Tools.findInStrings(names, mMappingName);
            if (mNodes[0].getCustomMapping() != null)
            {
              names = Tools.appendStrings(names, "[Local: " + mNodes[0].getCustomMapping().name + "]");
              // A local mapping in use is preselected as the last entry.
              if (mNodes[0].useCustomMapping())
                selectedIdx = names.length - 1;
            }

            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_select_mapping_source), names, selectedIdx, 0, R.string.edit_button, R.string.copy_edit_button, R.string.delete_button);
          }
        }
        else if (mComStage == 2)
        {
          switch (Alerts.sButtonResult)
          {
            case Alerts.ITEM_TAPPED:  // a mapping was picked from the list
              // A picked local entry is stripped to its name, like local themes.
              mMappingName = Alerts.sTextResult;
              if (mMappingName.startsWith("[Local: ") && mMappingName.endsWith("]"))
                mMappingName = mMappingName.substring(8, mMappingName.length() - 1);

              // The type follows the chosen mapping name: e.g. a verb mapping sets type 6.
              mWizMod = getWizMod(mMappingName, mWizMod);
              for (int i = 0; i < nNodesToConfig; i++)
              {
                mNodes[i].setMappingName(mMappingName);
                mNodes[i].setWizMod(mWizMod, false);
              }

              setGroupVisibility();
              break;
            case DialogInterface.BUTTON_NEUTRAL:  // copy and edit
              if (mMappingName.equals(getString(R.string.ambiguous)))
              {
                Alerts.shortToast(mContext, R.string.toast_cannot_copy_ambiguous_mappings);
              }
              else
              {
                mComStage = 3;
                mNewName = mMappingName;
                int okButton = !(mNodes[0].useCustomMapping()) ? R.string.ok_button : 0;
                // Global mappings offer 'make local' only when the node has no local mapping yet;
                // a local mapping offers 'make global'.
                int altButton = mNodes[0].useCustomMapping() ? R.string.make_global_button : ((mNodes[0].getCustomMapping() == null) ? R.string.make_local_button : 0);
                Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_name_of_copy), "", mNewName, "", "", okButton, altButton, R.string.cancel_button, InputType.TYPE_CLASS_TEXT, null, false, true, 0, R.string.hint_mapping_name, 0);
              }
              break;
            case DialogInterface.BUTTON_NEGATIVE:  // delete
              if (mMappingName.equals(getString(R.string.ambiguous)))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_ambiguous_mappings);
              }
              else if (mNodes[0].useCustomMapping())
              {
                // Deleting a local mapping asks whether to use the most similar global mapping or
                // pick one.
                mComStage = 5;
                CardNode node = mNodes[0];
                String similarMapping = node.getSimilarMapping(node.getCustomMapping().direction);
                Alerts.threeButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_delete_local_mapping_and_replace_with, similarMapping), R.string.delete_button, R.string.delete_and_select_button, R.string.cancel_button);
              }
              else if ((Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mMappingName) >= 0) && (!Tools.isVolkersDevice || !Settings.sDebugMode))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_cannot_delete_standard_mappings, Gravity.BOTTOM);
              }
              else if (mDatabase.mMappingList.getItem(mMappingName) != null)
              {
                String usage = mTopNode.getNodesWithMapping(mMappingName, "");
                mComStage = 5;
                String message = usage.equals("\n<None>") ? getString(R.string.question_delete_mapping, mMappingName) : getString(R.string.question_delete_mapping_these_nodes_are_affected, mMappingName) + usage;
                mDatabase.readAllMappingsFromDatabaseIfNotExist();
                // The message names the mapping that takes over after deletion.
                message = message + "\n\nThe new mapping will be:\n  " + mNodes[0].getSimilarMapping(((MappingElem) mDatabase.mMappingList.getItem(mNodes[0].getMappingName())).direction) + "\n\nor you select the theme.";
                Alerts.threeButtons(mContext, mOnDismissListener, Tools.addIconsCurly(mContext, message, 0), R.string.delete_button, R.string.delete_and_select_button, R.string.cancel_button);
              }
              break;
            case DialogInterface.BUTTON_POSITIVE:  // edit
              if (nNodesToConfig == 1)
              {
                // A missing theme falls back to the default theme before the editor opens.
                if (mDatabase.mThemeList.getItem(mThemeName) == null)
                {
                  mThemeName = "DefaultTheme";
                  for (int i = 0; i < nNodesToConfig; i++)
                    mNodes[i].setThemeName(mThemeName);
                }

                Tools.logLineNumber("PStackConfig");
                Intent intent = new Intent(this, _TMEditPage.class);
                intent.putExtra("themeName", mThemeName);
                intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));
                intent.putExtra("mappingName", mMappingName);
                if (mNodes[0].useCustomMapping())
                {
                  // The local mapping carries the current name into the editor; request 6 writes
                  // it back.
                  mNodes[0].mCustomMapping.name = mMappingName;
                  intent.putExtra("mapping", mNodes[0].mCustomMapping.generateSaveString(true));
                  intent.putExtra("isCustomMapping", true);
                }
                else
                {
                  intent.putExtra("mapping", mDatabase.mMappingList.getItem(mMappingName).generateSaveString(true));
                }

                intent.putExtra("nodeFullName", mNodes[0].getFullName());
                intent.putExtra("changeTheme", false);
                startActivityForResultEx(intent, 6, 0);
              }
              else
              {
                Alerts.oneButton(mContext, R.string.warn_in_multiselection_mapping_cannot_be_edited);
              }
              break;
          }
        }
        else if (mComStage == 3)
        {
          // OK makes a global copy under the new name, after an overwrite question when the name
          // exists.
          if (Alerts.isPositive())  // copy as a global mapping
          {
            if (!Alerts.sTextResult.equals(mNewName))
            {
              mNewName = Alerts.sTextResult;
              mComStage = 4;

              if (Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mNewName) >= 0)
                Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
              else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) >= 0)
                Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
              else
                onDismiss(null);
            }
            else
            {
              mComStage = 1;
              onDismiss(null);
              Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
            }
          }
          else if (Alerts.isNeutral())  // make global or make local
          {
            if (!Alerts.sTextResult.equals(mNewName))
            {
              mNewName = Alerts.sTextResult;
              // A local mapping becomes global under the new name through stage 4.
              if (mNodes[0].useCustomMapping())
              {
                mComStage = 4;
                if (Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mNewName) >= 0)
                  Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
                else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) >= 0)
                  Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
                else
                  onDismiss(null);
              }
              else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) < 0)
              {
                // A global mapping becomes the node's local mapping under a name not yet used
                // globally.
                MappingElem item = (MappingElem) mDatabase.mMappingList.getItem(mMappingName);
                mMappingName = mNewName;
                mWizMod = getWizMod(mMappingName, mWizMod);
                for (int i = 0; i < nNodesToConfig; i++)
                {
                  mNodes[i].setMappingName(mMappingName);
                  mNodes[i].setCustomMapping(item);
                  mNodes[i].setWizMod(mWizMod, false);
                }

                updateDisplay();
                // Stage 2 plus onDismiss(null) lands in the "edit" branch with BUTTON_POSITIVE,
                // so the renamed mapping opens in the editor straight away.
                mComStage = 2;
                onDismiss(null);
              }
              else
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_give_the_local_mapping_a_new_name, Gravity.BOTTOM);
              }
            }
            else
            {
              mComStage = 1;
              onDismiss(null);
              Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
            }
          }
        }
        else if (mComStage == 4)
        {
          if (Alerts.isPositive())
          {
            // Copies the fields of the local mapping, or of the current global one.
            if (mNodes[0].useCustomMapping())
              mDatabase.mMappingList.setItemParts(mNewName, mNodes[0].getCustomMapping().getMappingFields());
            else
              mDatabase.mMappingList.setItemParts(mNewName, mDatabase.getMappingFields(mMappingName));

            mMappingName = mNewName;
            mWizMod = getWizMod(mMappingName, mWizMod);
            for (int i = 0; i < nNodesToConfig; i++)
            {
              mNodes[i].setMappingName(mMappingName);
              mNodes[i].setWizMod(mWizMod, false);
            }

            updateDisplay();
            // Opens the new copy in the editor through the stage 2 edit branch.
            mComStage = 2;
            onDismiss(null);
          }
        }
        else if ((mComStage == 5) || (mComStage == 6))
        {
          // Stage 5 computes the replacement; the neutral button first lets the user pick it in
          // stage 6.
          if ((mComStage == 5) && (Alerts.isPositive() || Alerts.isNeutral()))
          {
            if (mNodes[0].useCustomMapping())
            {
              CardNode node = mNodes[0];
              Alerts.sTextResult = node.getSimilarMapping(node.getCustomMapping().direction);
            }
            else
            {
              Alerts.sTextResult = mNodes[0].getSimilarMapping(((MappingElem) mDatabase.mMappingList.getItem(mNodes[0].getMappingName())).direction);
            }

            if (Alerts.isNeutral())  // let the user select the replacement
            {
              mComStage = 6;
              Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Select new mapping", mDatabase.mMappingList.getNames(), Tools.findInStrings(mDatabase.mMappingList.getNames(), Alerts.sTextResult), 0);
            }
          }

          // delete the mapping and replace it by the similar or the selected one
          if (Alerts.isPositive())
          {
            // Positive in stage 5 uses the similar mapping; positive in stage 6 uses the picked
            // name.
            String oldMappingName = mNodes[0].getMappingName();
            mMappingName = Alerts.sTextResult;
            boolean useCustomMapping = mNodes[0].useCustomMapping();
            mWizMod = getWizMod(mMappingName, mWizMod);
            for (int i = 0; i < nNodesToConfig; i++)
            {
              mNodes[i].setMappingName(mMappingName);
              mNodes[i].setWizMod(mWizMod, false);
            }

            // A local mapping is dropped from node 0; a global one is deleted from the list.
            if (useCustomMapping)
              mNodes[0].setCustomMapping(null);
            else
              mDatabase.mMappingList.deleteItem(oldMappingName);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Prefix ******
      /////////////////////////////////////////////////
      case 222:
        if (Alerts.isPositive())
        {
          // e.g. prefix 'Q:/&/A:' with slot 1 and text 'Ans' becomes 'Q:/&/Ans'.
          String[] x = mPrefix.split("/&/", -1);
          x[mSubNodeIdx] = Alerts.sTextResult;
          mPrefix = Tools.concatStrings(x, "/&/");
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setPrefix(mPrefix);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Inheritance ******
      /////////////////////////////////////////////////
      case 223:
        if ((Alerts.isPositive()) || (Alerts.isNeutral()))
        {
          // Neutral (propagate) passes true; OK passes false.
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].redoNodeInheritance(Alerts.isNeutral());

          readNodeVarToLocal();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Tips ******
      /////////////////////////////////////////////////
      case 259:
        //////////////////////////////
        if ((Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) || (Alerts.sButtonResult == DialogInterface.BUTTON_NEUTRAL))
        {
          // Positive hides this tip; if other tips are still enabled it stops here, else it goes
          // on to hide all as for neutral.
          if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
          {
            mBubbleGroup.setVisibility(View.GONE);
            Settings.setSmileyManStatus(false);
            Settings.clearInitialContextHelpFlag(94);
            if (Settings.testAnyInitialContextHelpFlag(Constants.SM_TIPS_LIST))
              break;
          }

          Settings.setSmileyManStatus(false);
          // Resets the tip counters so the tips do not come back.
          Settings.sSmileyManUniqueDaysRef = -100;
          Settings.sSmileyManCommittedRef = -100;
          Settings.writeSettingsToContext(this);
          mBubbleGroup.setVisibility(View.GONE);
          Settings.setSmileyManStatus(false);
          Settings.clearInitialContextHelpFlags(Tools.appendInts(Constants.SM_TIPS_LIST_SHORT, new int[]{94}));
        }
        break;
      case 260:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // List index minus one reads the difficulty value.
            mDefaultDiff = Integer.parseInt(getResources().getStringArray(R.array.default_diff_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDefaultDiff(mDefaultDiff);

            updateDisplay();
          }
        }
        break;
      case 261:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // List index minus one reads the easy bonus value.
            mEasyBonus = Integer.parseInt(getResources().getStringArray(R.array.easy_bonus_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setEasyBonus(mEasyBonus);

            updateDisplay();
          }
        }
        break;
      case 262:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // List index minus one reads the interval modifier value.
            mIntervalMod = Integer.parseInt(getResources().getStringArray(R.array.interval_mod_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setIntervalMod(mIntervalMod);

            updateDisplay();
          }
        }
        break;
    }
  }

	private boolean isConfigValid()
	{
		// Only verb stacks are checked: both language fields must hold the same language, else an
		// error shows and false is returned.
		if (mWizMod == 6) { // verbs
			if (!mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2())) {
				Alerts.oneButton(mContext, R.string.error_verb_form_invalid_languages);
				return false;
			}
		}
		return true;
	}

	/**
	 * Erzeugt ein Mapping-String-Array mit: #1 → Field1, #2: ..., usw.
	 * @param showAlways - auch dann alle Einträge liefern, wenn keine Zuordnung definiert ist
	 */
	private String[] getAudioMap(String[] mappingPossibilities, int[] audioMap, boolean showAlways)
	{
		// Always three rows, for field indices 0 to 2.
		String[] ret = new String[3];
		int undefined = 0;
		for (int k=0; k<3; k++) {
			int index;
			if (k < audioMap.length)
				index = audioMap[k];
			else
				index = 8;

			// e.g. map [1] gives '#1 → ' with name 1, then '#2: <Unchanged>' and '#3: <Unchanged>'
			// when entry 8 of the possibilities is '<Unchanged>'.
			if (index >= 8 || index < 0) {
				undefined++;
				index = 8;
			}

			if (index < 8)
				ret[k] = "#" + (k+1) + " \u2192 " + mappingPossibilities[index];
			else
				ret[k] = "#" + (k+1) + ": " + mappingPossibilities[index];
		}
		// With all three undefined and showAlways false, a single 'no audio map' text is returned.
		if (undefined == 3 && !showAlways)
			ret = new String[] { mContext.getString(R.string.no_audio_map_defined) };
		return ret;
	}

	/**
	 * Wenn Extras genutzt werden, muss das Theme einen Platzhalter für das Extras-Feld enthalten,
	 * damit das Feld auch angezeigt wird. Fehlt er, wird gefragt, ob das Theme angepasst werden soll.
	 */
	private void checkIfThemeMissesExtras(String themeName)
	{
		// Extras are in use when the extras field is below 8.
		if (mExtrasField < 8) {
			if (mDatabase.mThemeList == null)
				mDatabase.createThemesAndMappings();

			ThemeElem theme = (ThemeElem) mDatabase.mThemeList.getItem(themeName);
			// An unknown theme name skips the check.
			if (theme == null)
				return;
			if (!theme.getPartsInOne().contains("{{AE}}")) {
				// Stage 3 of code 353 waits for the modify button.
				mComCode = 353;
				mComStage = 3;
				Alerts.threeButtons(mContext, mOnDismissListener,
						Alerts.translate(mContext, R.string.dlg_custom_theme_misses_extras, themeName),
						0,R.string.modify_button,R.string.cancel_button);
			}
		}
	}

	/**
	 * Modifiziert das Theme so, dass es Platzhalter für das Extras-Feld
	 * enthält. Dies wird für Hoch- und Querformat gemacht.
	 * @param themeName - Name des zu ändernden Themes
	 * @return informative String, der anzeigt, ob der Vorgang erfolgreich war
	 */
	private String modifyThemeForExtras(String themeName)
	{
		ThemeElem theme = (ThemeElem) mDatabase.mThemeList.getItem(themeName);
		StringBuilder strBuff = new StringBuilder();
		if (theme != null) {
			String themetyp = theme.getPartsInOne();
			int lenBefore = themetyp.length();
			// The replacement adds the extras paragraph only where the exact portrait markup
			// occurs; an unchanged length means no match.
			themetyp = themetyp.replace("<p class=\"b af ab\">{{A}} </p>\n<p class=\"b f1b\">{{F1}}</p>",
					"<p class=\"b af ab\">{{A}} </p>\n<p class=\"b ae\">{{AE}} </p>\n<p class=\"b f1b\">{{F1}}</p>");
			if (lenBefore == themetyp.length())
				strBuff.append("\n\n- Could not automatically insert Extras placeholder for portrait mode.");

			lenBefore = themetyp.length();
			// The same for the landscape markup.
			themetyp = themetyp.replace("<hr padding=\"0\" style=\"color:#555\"/>\n<div class=\"ex\">\n\t<p class=\"b f1b\">{{F1}}</p>",
					"<hr padding=\"0\" style=\"color:#555\"/>\n<div class=\"ex\">\n\t<p class=\"b ae\">{{AE}} </p>\n\t<p class=\"b f1b\">{{F1}}</p>");
			if (lenBefore == themetyp.length())
				strBuff.append("\n\n- Could not automatically insert Extras placeholder for landscape mode.");

			// The theme is written back even when neither replacement matched.
			theme.setPartsInOne(themetyp);
			mDatabase.mThemeList.writeItemToDb(theme); // write changes

			if (strBuff.length() > 0)
				strBuff.insert(0, "Automatic modification not successful:").append("\n\n" + "Please modify it manually.");
			else
				strBuff.append("Automatic modification successful.");

			// Cached templates are reset so the previews use the changed theme.
			mNodes[0].resetTemplates();
		}
		updateDisplay();
		if (strBuff.length() > 0)
			return strBuff.toString();
		// An empty buffer here means the theme was not found.
		return "Theme '" + themeName + "' not found, could not modify";
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it. The <var>resultCode</var> will be
	 * {@link #RESULT_CANCELED} if the activity explicitly returned that,
	 * didn't return any result, or crashed during its operation.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// request code 207 is handled by the super class only
		if (requestCode == 207) {
			// Request 207 belongs to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			case 0:
				// Request 0 applies the transition pair stored by startActivityForResultEx.
				overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					// An edit page result feeds the pending dialog code as its text.
					Alerts.sTextResult = data.getStringExtra("editText");
					mEditNodeNameFirst = false;
					onDismiss(null);
				}
				break;
			case 2: // sorting
				if (resultCode == RESULT_OK) {
					mSortConfig = data.getStringExtra("sortConfig");
					mOrderBy = data.getStringExtra("orderBy");
					// Sorting goes to every configured node.
					for (int k=0; k<nNodesToConfig; k++) { // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setSortConfig(mSortConfig);
						mNodes[k].setOrderBy(mOrderBy);
					}
					updateDisplay();
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					Alerts.sTextResult = data.getStringExtra("currPath");
					onDismiss(null);
				}
				break;
			case 4: // autos
				if (resultCode == RESULT_OK) {
					mAutoAwake = data.getIntExtra("nCards", 0);
					for (int k=0; k<nNodesToConfig; k++) { // must be done, if subgroups are seen: commit to all of them
						// Before changing autos, the current autos above or below are recorded so
						// a discard can restore them.
						if (mNodes[k].existAutoAbove()) {
							mChangedAutoNodes = mNodes[k].getAutoNodeAbove().substring(1)
									+ "\t" + mNodes[k].getParent().getAuto();
						}
						else if (mNodes[k].existAutosBelow()) {
							if (!mChangedAutoNodes.equals(""))
								mChangedAutoNodes += "\n";
							mChangedAutoNodes += mNodes[k].getAutoNodesBelow(new StringBuilder(),
									"", true, true, false).substring(1).toString();
						}
						// The second argument is true when the count is above 0.
						mNodes[k].setAuto(mAutoAwake, mAutoAwake > 0);
					}
					updateDisplay();
				}
				break;

			case 5: // theme
				if (resultCode == RESULT_OK) {
					ThemeElem themeElem = new ThemeElem(data.getStringExtra("theme"));
					String newTheme = themeElem.name;
					// An edited local theme of the same name stays local; anything else is written
					// to the global list.
					if (mNodes[0].useCustomTheme() && newTheme.equals(mThemeName))
						mNodes[0].setCustomTheme(themeElem);
					else {
						mDatabase.mThemeList.writeItemToDb(themeElem);
					}
					mThemeName = newTheme;
					for (int k=0; k<nNodesToConfig; k++) // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setThemeName(mThemeName);
					updateDisplay();
				}
				break;

			case 6: // mapping
				if (resultCode == RESULT_OK) {
					MappingElem map = new MappingElem(data.getStringExtra("mapping"));
					String newMapping = map.name;
					// An edited local mapping of the same name stays local; anything else is
					// written to the global list.
					if (mNodes[0].useCustomMapping() && newMapping.equals(mMappingName))
						mNodes[0].setCustomMapping(map);
					else {
						mDatabase.mMappingList.writeItemToDb(map);
					}
					mMappingName = newMapping;
					for (int k=0; k<nNodesToConfig; k++) // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setMappingName(mMappingName);
					updateDisplay();
				}

				// A defined direction removes the mapping warning bubble.
				if (mNodes[0].isMappingDirDefined() && mBubbleGroup != null) {
					mBubbleGroup.setVisibility(View.GONE);
				}
				break;

			case 7:
				if (resultCode == RESULT_OK && data != null) {
					// Forces the positive answer, so the pending code takes the text.
					Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
					Alerts.sTextResult = data.getStringExtra("editText");
					onDismiss(null);
				}
				break;

			case 8: // settings
				// read new settings
				Settings.readSettingsFromContext(this);
				if (mNodes[0].isCommitOrderInherited())
					mCommitOrder = mNodes[0].getCommitOrder();
				if (mNodes[0].isReadingReplacementsInherited())
					mReadingReplacements = mNodes[0].getReadingReplacements();
				if (mNodes[0].isPlayStepsInherited())
					mPlaySteps = mNodes[0].getPlaySteps();
				updateDisplay();
				break;

			case 9:
				// The parent's page may have changed inherited values.
				readNodeVarToLocal();
				updateDisplay();
				break;
		}
	}

	private void setWizMod(int wizMod)
	{
		// Stores the type on all nodes; with the wizard on it then fills languages and rebuilds
		// mapping, field names, sort and hint through setDirection.
		mWizMod = wizMod;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setWizMod(mWizMod, true);
		if (!mIsWizOn)
			return;
		// Language types keep set languages; an empty first language becomes the native language
		// from the settings.
		if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4) { // language modes
			if (!mLanguages[0].equals("") && !mLanguages[0].equals(getString(R.string.none)))
				setLanguage(0, mLanguages[0], "Native");
			else
				setLanguage(0, Settings.sNativeLanguage, "Native");
			if (!mLanguages[1].equals("") && !mLanguages[1].equals(getString(R.string.none)))
				setLanguage(1, mLanguages[1], "Foreign");
			if (mWizMod == 4) {
				if (!mLanguages[2].equals("") && !mLanguages[2].equals(getString(R.string.none)))
					setLanguage(2, mLanguages[2], "3rd Lang.");
			}
			else { // no third language
				// Types 2 and 3 clear the third language.
				mLanguages[2] = getString(R.string.none);
				setLanguage(2, mLanguages[2], "");
			}
		}
		setDirection(mDirection); // mapping, field names, sort and hint
	}

	private void setFeatures(String newFeatures)
	{
		mFeatures = newFeatures;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFeatures(mFeatures);
	}

	private void setDirection(int direction)
	{
		mDirection = direction;
		if (!mIsWizOn)
			return;

		// Order matters: wizMapping clamps mDirection to its list, and wizFieldNames then indexes
		// its own table, of the same length, with it.
		wizMapping();
		wizFieldNames();
		wizCardListAndSort();
		wizHint();
	}

	/**
	 * Feldnamen und Anzahl der Felder passend zu Modus und Richtung setzen
	 */
	private void wizFieldNames()
	{
		if (!mIsWizOn || mWizMod < 0)
			return;
		// Field count per type; e.g. type 3 shows 7 fields.
		mFieldN = new int[]{4, 4, 4, 7, 7, 4, 8}[mWizMod];

		String[] names = null;
		switch (mWizMod) {
			case 0:
				names = new String[] {
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Rev.Answer\tRev.Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"3rd Answer\tInfo1\t3rd Question\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6"
				};
				break;
			case 1:
				names = new String[] {
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Rev.Answer\tRev.Question\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"3rd Answer\tExtended\t3rd Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5"
				};
				break;
			case 2:
				names = new String[] {
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6"
				};
				break;
			case 3:
				names = new String[] {
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound" };
				break;
			case 4:
				names = new String[] {
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound" };
				mFieldN = 7;
				break;
			case 5:
				names = new String[] {
						"Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6"
				};
				break;
			case 6:
				names = new String[] {
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
						"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
						"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3"
				};
				mFieldN = 8;
				break;
		}
		// Each table row is one direction: e.g. type 0 with direction 2 gives 'Rev.Answer',
		// 'Rev.Question' and the infos.
		mFieldNames = names[mDirection].split("\t", -1);
		if (mWizMod == 3 || mWizMod == 4) {
			// Types 3 and 4 name the third field after the languages.
			mFieldNames[2] = Tools.get3rdFieldName(mContext, mWizMod, false, mLanguages[1], mLanguages[2]);
		}
		// Language stacks reapply their languages so the fields carry the language names.
		if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
			if (!mNodes[0].getLanguage1().equals(""))
				setLanguage(0, mNodes[0].getLanguage1(), "");
			if (!mNodes[0].getLanguage2().equals("")) {
				setLanguage(1, mNodes[0].getLanguage2(), "");
			}
			if (!mNodes[0].getLanguage3().equals("")) {
				setLanguage(2, mNodes[0].getLanguage3(), "");
			}
		}
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setFieldsToShow(mFieldN);
			mNodes[k].setFieldNames(mFieldNames);
		}
	}

	/**
	 * @param index - 0, 1 oder 2, für language1, language2 oder language3
	 * */
	private void setLanguage(int index, String lang, String langLong)
	{
		// The 'none' label stores an empty language.
		if (lang != null && lang.equals(getString(R.string.none)))
			lang = ""; // but langLong still might be set from caller
		switch (index) {
			case 0:
				// Each loop stores the node's effective value back, so the local copy holds the
				// last node's value.
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage1(lang);
					mLanguages[index] = mNodes[k].getLanguage1();
				}
				break;
			case 1:
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage2(lang);
					mLanguages[index] = mNodes[k].getLanguage2();
				}
				break;
			case 2:
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage3(lang);
					mLanguages[index] = mNodes[k].getLanguage3();
				}
				break;
		} // bei Modus 5 auch language2 setzen:
		// Type 5 copies the first language into the second.
		if (index == 0 && mWizMod == 5) {
			for (int k=0; k<nNodesToConfig; k++) {
				mNodes[k].setLanguage2(lang);
				mLanguages[1] = mNodes[k].getLanguage2();
			}
		}
		lang = mLanguages[index];
		mLangLong[index] = Tools.getLangLong(lang);
		String fieldLang = "";
		// A third slot without a specific long name takes the field name from get3rdFieldName, and
		// fieldLang stays empty so setFieldName uses it.
		if (index == 2 && mLangLong[index].equals("Language")) {
			langLong = Tools.get3rdFieldName(mContext, mWizMod, false, mLanguages[1], mLanguages[2]);
			mLangLong[index] = langLong;
		}
		else
			fieldLang = lang;
		// Only language types with the wizard on rename the field.
		if (mIsWizOn && (mWizMod == 2 || mWizMod == 3 || mWizMod == 4)) {
			setFieldName(index, fieldLang, langLong);
		}
	}

	private void setUseMP3(int index, int used)
	{
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setUseMP3s(index, used);
			int[] map = mNodes[k].getAudioMap().clone();
			// The audio map entry for this slot becomes 7 when MP3s are used and 8 otherwise.
			map[index] = (used == 1) ? 7 : 8;
			mNodes[k].setAudioMap(map);
		}
		mUseMP3s = mNodes[0].getUseMP3s();
		mAudioMap = mNodes[0].getAudioMap().clone();
	}

	private void setnFieldNames(int showFields)
	{
		// Sets the field count on all nodes.
		mFieldN = showFields;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFieldsToShow(mFieldN);
	}

	/**
	 * Change names to language-names or back to Memorion names
	 * @param langLong - name used when no language is set
	 */
	private void setFieldName(int index, String lang, String langLong)
	{
		// No language restores the given fallback name; otherwise the field takes the language's
		// long name.
		if (lang.equals(getString(R.string.none)) || lang.equals(""))
			mFieldNames[index] = langLong; // remove language names
		else
			mFieldNames[index] = mLangLong[index];
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setFieldName(index, mFieldNames[index]);
		}
		if (!mIsWizOn)
			return;

		// The field style follows the language, e.g. right-to-left.
		wizFieldStyle(index); // get correct field style
	}

	private void wizCardListAndSort()
	{
		if (!mIsWizOn)
			return;

		// e.g. direction 2 sorts by field 2 ascending and lists field 1 unsorted.
		switch (mDirection) {
			case 0:
			case 1:
				mSortConfig = "ASC=Field1;NONE=Field2";
				mOrderBy = "Field1 COLLATE NOCASE ASC";
				break;
			case 2:
				mSortConfig = "ASC=Field2;NONE=Field1";
				mOrderBy = "Field2 COLLATE NOCASE ASC";
				break;
			case 3:
				if (mWizMod == 6)
					mSortConfig = "ASC=Field3;NONE=Field2";
				else
					mSortConfig = "ASC=Field3;NONE=Field1";
				mOrderBy = "Field3 COLLATE NOCASE ASC";
				break;
			// Directions 4 and 5 change sorting only for verb stacks; others keep their previous
			// values.
			case 4:
			case 5:
				if (mWizMod == 6) {
					mSortConfig = "ASC=Field2;NONE=Field1";
					mOrderBy = "Field2 COLLATE NOCASE ASC";
				}
				break;
		}

		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setSortConfig(mSortConfig);
			mNodes[k].setOrderBy(mOrderBy);
		}
	}

	/**
	 * wenn 3rd lang
	 */
	private void wizHint()
	{
		if (!mIsWizOn)
			return;

		// 8 disables the hint unless a third language stack sets a field.
		int hint = 8;
		if (mWizMod == 4)	{
			switch (mDirection) {
				case 0:
					hint = -1; // keep the current hint field
					break;
				case 1:
				case 2:
					hint = 2;
					break;
				case 3:
					hint = 1;
					break;
			}
		}

		// -1 leaves the current hint field as it is.
		if (hint >= 0) {
			mHintField = hint;
			for (int k=0; k<nNodesToConfig; k++)
				mNodes[k].setHintField(hint);
		}
	}

	/**
	 * Sets a field's style from its language: larger or largest characters, plus 'r' for
	 * right-to-left; e.g. a right-to-left language in the largest list gets 'Ggr'.
	 */
	private void wizFieldStyle(int index)
	{
		if (!mIsWizOn)
			return;

		// first, check how large the language-specific characters are compared to regular sized fonts
		if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mLanguages[index]) >= 0)
			mFieldStyles[index] = "Gg";
		else if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mLanguages[index]) >= 0)
			mFieldStyles[index] = "G";
		else
			mFieldStyles[index] = "";

		// now the styles for right-to-left-languages
		if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mLanguages[index]) >= 0) {
			mFieldStyles[index] += "r";
		}
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFieldStyle(index, mFieldStyles[index]);
	}

	private void wizFieldStyles()
	{
		if (!mIsWizOn)
			return;

		// Applies the language styles to the first three fields.
		wizFieldStyle(0);
		wizFieldStyle(1);
		wizFieldStyle(2);
	}

    private void wizMapping()
    {
        //Calculates wizard mode & name
        if(mIsWizOn && mWizMod >=0)
        {
            String[] mappings = null;

            //Fills mappings to display as combo box
            switch(mWizMod)
            {
                case 0:
                    mappings = new String[]{"Undefined", "Basic 1»2", "Basic 2»1", "Basic 3»1"};
                    break;
                case 1:
                    mappings = new String[]{"Undefined", "Extended 1,3»2",  "Extended 2,3»1",  "Extended 3,2»1",
                    };
                    break;
                case 2:
                    mappings = new String[]{"Undefined", "Basic 1»2", "Basic 2»1", "Basic 1»2"};
                    break;
                case 3:
                    mappings = new String[]{"Undefined", "Language 1»3+2", "Language 3+2»1", "Language 1»3+2"};
                    break;
                case 4:
                    mappings = new String[]{"Undefined", "Language 1»2,3", "Language 2»1,3", "Language 3»1,2"};
                    break;
                case 5:
                    mappings = new String[]{"Undefined", "Basic 1»2"};
                    break;
                case 6:
                    mappings = new String[]{"Undefined", "Verb 1»7+2", "Verb 7+2»1", "Verb Table", "Verb 4»1,2", "Verb 1,2»4"};
                    break;
            }

            //Sets mapping name
            if(mDirection<0)
                mDirection=1;
            // Clamps to the list: e.g. type 5 with direction 3 gives 1, 'Basic 1»2'; a negative
            // direction becomes 1 first.
            mDirection = Math.min(mDirection, (mappings.length-1));
            // A failed lookup falls back to direction 1 and is reported.
            try {
                mMappingName = mappings[mDirection];
            }
            catch(Exception ex)
            {
                Tools.logProg("mDirection: " + mDirection);
                if(mappings!=null)
                {
                    Tools.logProg("mappings: " + Tools.concatStrings(mappings, ";"));
                    mDirection = 1;
                    mMappingName = mappings[mDirection];
                }
                Tools.handleException(mContext, mHandler, ex);
            }

            // Every node gets the mapping name.
            for(int i=0; i<nNodesToConfig; i++)
                mNodes[i].setMappingName(mMappingName);
        }
    }
    
    private void setGroupVisibility()
    {
        int[] wizVisib;

        //Calculates wizard display values
        wizVisib = new int[39];
        // Every row starts hidden and is shown below by its own rule.
        for(int i=0; i<39; i++)
            wizVisib[i] = View.GONE;

        // An ambiguous type (-3) is kept; otherwise it follows the mapping name.
        if(mWizMod != -3)
            mWizMod=getWizMod(mMappingName, mWizMod);

        // Rows for wizard, stack type and family show only when one node is configured.
        final boolean isBasicMode = mSelectionMode==0;
        wizVisib[1] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
            wizVisib[3] = (mIsWizOn && isBasicMode) ? View.VISIBLE : View.GONE;
            wizVisib[3] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
            wizVisib[4] = mIsWizOn ? View.VISIBLE : View.GONE;

        // The features row shows for a single custom node or when mShowFeatures is set.
        wizVisib[5] = ( (!(mNodes[0] instanceof CardTopNode) && (nNodesToConfig==1) && mWizMod<0) || mShowFeatures) ?  View.VISIBLE : View.GONE;
            wizVisib[8] = View.VISIBLE;
            wizVisib[6] = (mNodes[0] instanceof CardTopNode && (mNodes[0].getLanguage1().equals("") && mNodes[0].getLanguage2().equals("")) ) ? View.GONE : View.VISIBLE;
            mNodes[0].canHavePremadeMP3Voice();
            wizVisib[7] = View.GONE;

        // The name row needs a parent and mEditName.
        wizVisib[14] = (mNodes[0].getParent()!=null && mEditName) ?  View.VISIBLE : View.GONE;
        wizVisib[2] = ((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        wizVisib[9] = wizVisib[6];
        wizVisib[10] = View.VISIBLE;
        wizVisib[31] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
        wizVisib[11] = (mNodes[0].getParent()!=null) ? View.VISIBLE : View.GONE;
        wizVisib[12] = View.VISIBLE;
        wizVisib[15] = ((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        wizVisib[16] = View.VISIBLE;
        wizVisib[17] = View.VISIBLE;
        wizVisib[18] = View.VISIBLE;
        wizVisib[19] = View.VISIBLE;
        wizVisib[20] = (mNodes[0] instanceof CardTopNode && mNodes[0].getMappingName().equals("Basic 1»2")) ? View.GONE : View.VISIBLE;
        wizVisib[13] = (mNodes[0] instanceof CardTopNode && mNodes[0].getPrefix().equals("/&/")) ? View.GONE : View.VISIBLE;
        wizVisib[21] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[22] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[23] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[24] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[38] = (!(mNodes[0] instanceof CardTopNode) && (!mLanguages[0].isEmpty() || !mLanguages[1].isEmpty())) ? View.VISIBLE : View.GONE;
        wizVisib[37] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[25] = View.VISIBLE;
        wizVisib[26] = View.VISIBLE;
        wizVisib[27] = View.VISIBLE;
        wizVisib[28] = View.VISIBLE;
        wizVisib[29] = (mNodes[0] instanceof CardTopNode && mNodes[0].getLearningLevel() == 0) ? View.GONE : View.VISIBLE;
        wizVisib[30] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[36] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;

        //Hide groups with no information
        wizVisib[32] = (mSource.equals("")) ? View.GONE : View.VISIBLE;
        wizVisib[33] = (mAuthor.equals("")) ? View.GONE : View.VISIBLE;
        wizVisib[34] = (mCreationDate <= 0) ? View.GONE : View.VISIBLE;
        wizVisib[35] = (mLastUpDownloadDate <= 0 && mLastUpDownloadDate>-3) ? View.GONE : View.VISIBLE;

        if(mSource.equals("") && mAuthor.equals("") && mCreationDate <= 0)
            mCreationGroup.setVisibility(View.GONE);
        
        //----- Hide or Show groups ------

        findViewById(R.id.audio_group).setVisibility((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        findViewById(R.id.content_group).setVisibility(View.VISIBLE);
        findViewById(R.id.functions_group).setVisibility((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);

        // The four config buttons keep their space on the top node.
        if(mNodes[0] instanceof CardTopNode) {
            //Hide the 4 copy/paste buttons, but reserve space for them
            findViewById(R.id.copy_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.paste_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.swap_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.inherit_button).setVisibility(View.INVISIBLE);
        }

        //----- Wizard Display Mode ------

        //Wiz-Images: choose image ids
        int color_on = mIsWizOn ? R.drawable.ic_wizard_passive: 0;
        int color_od_wizstate_all = mIsWizOn ? R.drawable.ic_wizard_active: 0;

        for(int i=0; i<39; i++)
            if(mIsWizardTarget[i])
                mWizTextImageId[i] = color_on;

        mWizTextImageId[1] = mIsWizOn ? R.drawable.btn_check_on : R.drawable.btn_check_off;
        mWizTextImageId[3] = color_od_wizstate_all;
        mWizTextImageId[4] = color_od_wizstate_all;
        mWizTextImageId[6] = color_od_wizstate_all;

        //----- Wizard display Mode ------
        for(int i=0; i<39; i++)
        {
            //Setting GONE mode
            if(mWizGroup[i].getVisibility() != wizVisib[i])
                mWizGroup[i].setVisibility(wizVisib[i]);

            // Rows with group mode 2 or more hide info2 and info3 here; languages and prefix show
            // theirs again below.
            if(mWizGroup[i].getVisibility() == View.VISIBLE && mGroupMode[i] >= 2)
            {
                mWizInfo2[i].setVisibility(View.GONE);
                mWizInfo3[i].setVisibility(View.GONE);
            }

            //Set the image if the property has a wizard target
            if(mIsWizardTarget[i])
            {
                mWizText[i].setCompoundDrawablesWithIntrinsicBounds(mWizTextImageId[i], 0, 0, 0);
            }
        }

        if (wizVisib[20] == View.VISIBLE)
        {
            mWizTextImageId[20] = color_od_wizstate_all;
            mWizText[20].setCompoundDrawablesWithIntrinsicBounds(color_od_wizstate_all, 0, 0, 0);
        }

        if(wizVisib[13] == View.VISIBLE)
        {

            mWizInfo2[13].setVisibility(View.VISIBLE);
        }

        if(wizVisib[6]==View.VISIBLE)
        {
            mWizInfo2[6].setVisibility(View.VISIBLE);
            // The MP3 slots are enabled only for languages that have a premade voice.
            if (mNodes[0].canHavePremadeMP3Voice()) {
                mWizInfo2[7].setVisibility(View.VISIBLE);
                //Enable each premade voice option only where a voice exists for that language
                mWizInfo[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[0]));
                    mWizInfo2[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[1]));
                    mWizInfo3[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[2]));
            }
        }

        //Creates the preview views on first use
        if(mPreviewGroup==null)
        {
            // Portrait puts the previews below the settings, landscape at the side.
            if(Tools.sIsPortrait)
                mPreviewGroup = (ViewGroup)(((ViewStub)findViewById(R.id.preview_stub)).inflate());
            else
                mPreviewGroup = (ViewGroup)(((ViewStub)findViewById(R.id.preview_stub_side)).inflate());
            mPreviews[0]=mPreviewGroup.findViewById(R.id.preview_front);
            mPreviews[1]=mPreviewGroup.findViewById(R.id.preview_back);
            mPreviews[2]=mPreviewGroup.findViewById(R.id.cardedit);

            mPreviews[0].setOnTouchListener(this);
            mPreviews[1].setOnTouchListener(this);
            mPreviews[2].setOnTouchListener(this);

            mPreviews[0].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mPreviews[1].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mPreviews[2].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mPreviews[0].setBackgroundColor(0);
            mPreviews[1].setBackgroundColor(0);
            mPreviews[2].setBackgroundColor(0xff000000);

            // File access lets the previews load images from the data folder base URL.
            mPreviews[0].getSettings().setAllowFileAccess(true);
            mPreviews[1].getSettings().setAllowFileAccess(true);
            mPreviews[2].getSettings().setAllowFileAccess(true);
        }
        mPreviewGroup.setVisibility(View.VISIBLE);

        //Updates wysiwyg & layout

        updateDisplay();

    }

    public void highLightView(String id)
    //Reveals and highlights the view with the given resource id name
    {
        if(id==null)
            return;
        // Resolves the resource name to an id; unknown names end here.
        int viewRef = getResources().getIdentifier(id, "id", getPackageName());
        if (viewRef == 0)
            return;

        mHandler.postDelayed(
                () ->
                {
                    LinearLayout ll = findViewById(viewRef);
                    // Rows are LinearLayouts; their label view gets the blinking icon.
                    if (ll != null && ll instanceof LinearLayout)
                    {
                        //Discover the text view to tag
                        final View view;
                        view = ll.findViewById(R.id.text);
                        View view_another = view;
                        if (view_another == null)
                            //No view with id "text": take the first TextView child
                            for(int i=0; i<ll.getChildCount(); i++)
                                if(ll.getChildAt(i) instanceof TextView)
                                {
                                    view_another= ll.getChildAt(i);
                                    break;
                                }
                        if(view_another != null && view_another instanceof TextView) {

                            final View view_final = view_another;
                            // Window coordinates: the difference is the row's offset from the top
                            // of the scroll view. With the row at y=900, the scroll view at y=100
                            // and a height of 600, 800 > 600, so it scrolls the row to the top.
                            int[] pom = {0, 0};
                            view_another.getLocationInWindow(pom);
                            ScrollView sv = findViewById(R.id.scroll_group);
                            int[] pom1 = {0, 0};
                            sv.getLocationInWindow(pom1);
                            if (pom[1] - pom1[1] > sv.getHeight())
                                sv.scrollTo(0, sv.getScrollY() + (pom[1] - pom1[1]));

                            //Blinks the highlight image
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);        //Highlight option
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_empty, 0, 0, 0);
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);
                                                }
                                            }, 600);
                                        }
                                    }, 600);

                                }
                            }, 600);

                        }
                        // A hidden row is shown for the demonstration, with a warning.
                        if (ll.getVisibility() != View.VISIBLE) {
                            ll.setVisibility(View.VISIBLE);
                            Alerts.oneButton(mContext, R.string.warn_property_is_only_shown_for_demo_dont_use);
                        }
                    }
                },
                100);
        return;
    }

    // Refreshes the summary of the stack configuration, filling each info row from the
    // current settings and the inheritance flags.
    private void updateDisplay() {
        // Saves first, so every change reaches the node database before the rows are redrawn.
        saveToNodeDatabase("StackConfig.updateDisplay");

        String ambiguous = getString(R.string.ambiguous);
        String ambiguous_inheritance = getString(R.string.ambiguous_inheritance);
        String lang1 = mLanguages[0];
        String lang2 = mLanguages[1];
        String lang3 = mLanguages[2];
        boolean[] ambiguousInheritance = mAmbigousInheritance;

        // Single mode shows the edited name, bold when it differs from the original.
        if (mSelectionMode == 0) {
            mWizInfo[14].setText(Tools.addIconsCurly(mContext, mNewNodeName, 0));
            mWizInfo[14].setTypeface(null, mNewNodeName.equals(mOldNodeName) ? Typeface.NORMAL : Typeface.BOLD);
        } else {
            mWizInfo[14].setText(Tools.addIconsCurly(mContext, Tools.concatStrings(mNodeNames, "\n"), 0));
            mWizInfo[14].setTypeface(null, Typeface.NORMAL);
            mWizInfo[14].setTextColor(getResources().getColor(R.color.button_text_unfocussed));
        }

        // The icons replace characters 0, 10 and 14 of '1 changes 2 & 3', the digits 1, 2 and 3.
        SpannableStringBuilder sb = new SpannableStringBuilder("");
        if (mIsWizOn) {
            sb.append("1 changes 2 & 3");
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_active_small), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_active_small), 10, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_passive_small), 14, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb.append("Change locally");
        }
        mWizInfo[1].setText(sb);
        mWizInfo[1].setTypeface(null, mNodes[0].isIsWizOnInherited() ? Typeface.ITALIC : Typeface.BOLD);

        mWizInfo[3].setText(mWizMod >= 0 ? mWizModTexts[mWizMod]
                : mDirection == -3 ? ambiguous : getString(R.string.hint_unknown_check_mapping));
        // The direction follows type and mapping, unless it is ambiguous.
        if (mDirection != -3) mDirection = _StackConfigPage.this.getDirection(mWizMod, mMappingName);

        mWizInfo[4].setText(mDirection >= 0 ? getDirectionItems(false)[mDirection]
                : mDirection == -3 ? ambiguous : getString(R.string.hint_unknown_check_mapping));

        if (mFeatures.equals(ambiguous)) {
            mWizInfo[5].setText(mFeatures);

        } else {
            String featureText = "<None>";
            if (!mFeatures.isEmpty()) {
                StringBuilder sb2 = new StringBuilder("");
                if (mFeatures.contains("E")) sb2.append(", ").append(Constants.FEATURE_SHORT[0]);
                if (mFeatures.contains("L")) sb2.append(", ").append(Constants.FEATURE_SHORT[1]);
                if (mFeatures.contains("A")) sb2.append(", ").append(Constants.FEATURE_SHORT[2]);
                if (mFeatures.contains("3")) sb2.append(", ").append(Constants.FEATURE_SHORT[3]);
                if (mFeatures.contains("T")) sb2.append(", ").append(Constants.FEATURE_SHORT[4]);
                if (mFeatures.contains("C")) sb2.append(", ").append(Constants.FEATURE_SHORT[5]);
                if (mFeatures.contains("V")) sb2.append(", ").append(Constants.FEATURE_SHORT[6]);
                // substring(2) drops the leading ', ': e.g. 'E' gives the first short feature
                // name.
                featureText = sb2.length() > 2 ? sb2.substring(2) : featureText;
            }
            mWizInfo[5].setText(featureText);
        }
        mWizInfo[5].setTypeface(null, Typeface.NORMAL);
        mWizInfo[5].setTextColor(getResources().getColor(
                (mDirection >= 0) && !mShowFeatures ? R.color.button_text_unfocussed : R.color.config_info
        ));

        if (mWizGroup[6].getVisibility() == View.VISIBLE) {
            // Empty languages show a placeholder that depends on the type.
            if (lang1.equals("")) lang1 = getString(mWizMod == 3 || mWizMod == 4 ? R.string.language1
                    : mWizMod == 2 ? R.string.simple_language1_enclosed : R.string.none);
            if (lang2.equals("")) lang2 = getString(mWizMod == 3 || mWizMod == 4 ? R.string.language2
                    : mWizMod == 2 ? R.string.simple_language2_enclosed : R.string.none);
            if (lang3.equals("")) lang3 = getString(mWizMod == 4 ? R.string.language3 : R.string.none);
            if (ambiguousInheritance[6]) lang1 += ambiguous_inheritance;

            mWizInfo[6].setText(Tools.addIconsRound(mContext, lang1, 0).insert(0, "#1: "));
            mWizInfo2[6].setText(Tools.addIconsRound(mContext, lang2, 0).insert(0, "#2: "));
            mWizInfo[6].setTypeface(null, !mLanguages[0].equals(ambiguous) && !ambiguousInheritance[6] ? mNodes[0].isLanguage1Inherited() ? Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);
            mWizInfo2[6].setTypeface(null, !mLanguages[1].equals(ambiguous) && !ambiguousInheritance[6] ? mNodes[0].isLanguage2Inherited() ? Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);


            boolean canHave2ndScript = Tools.canHave2ndScript(lang2);
            // Types 1 and 4, third direction, verb mappings and feature '3' have a second script
            // slot.
            boolean has2ndScript = mWizMod == 4 || mWizMod == 1
                    || mNodes[0].isMapping3rdDir() || mNodes[0].isMappingWithVerb()
                    || mNodes[0].getFeatures().contains("3");

            if (has2ndScript) {
                if (canHave2ndScript) {
                    if (lang2.startsWith("Arabic")) m2ndScriptItems = getString(R.string.arabic_scripts).split("//", -1);
                    else if (lang2.startsWith("Chinese")) m2ndScriptItems = getString(R.string.chinese_scripts).split("//", -1);
                    else if (lang2.startsWith("Hindi")) m2ndScriptItems = getString(R.string.hindi_scripts).split("//", -1);
                    else if (lang2.startsWith("Korean")) m2ndScriptItems = getString(R.string.korean_scripts).split("//", -1);
                    else if (lang2.startsWith("Nepali")) m2ndScriptItems = getString(R.string.nepali_scripts).split("//", -1);
                    else if (lang2.startsWith("Russian")) m2ndScriptItems = getString(R.string.russian_scripts).split("//", -1);
                    else if (lang2.startsWith("Serbian")) m2ndScriptItems = getString(R.string.serbian_scripts).split("//", -1);
                } else m2ndScriptItems = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
                mWizInfo3[6].setVisibility(View.VISIBLE);
                mWizInfo3[7].setVisibility(View.VISIBLE);
            } else {
                mWizInfo3[6].setText(R.string.none);
                mWizInfo3[6].setVisibility(View.GONE);
                mWizInfo3[7].setVisibility(View.GONE);
            }

            if (mWizInfo3[6].getVisibility() == View.VISIBLE) {
                mWizInfo3[6].setText(Tools.addIconsRound(mContext, lang3.equals("") ? getString(
                        R.string.none) : lang3,
                        0).insert(0, "#3: "));
                mWizInfo3[6].setTypeface(null, !mLanguages[2].equals(ambiguous) &&
                        !ambiguousInheritance[6] ? mNodes[0].isLanguage3Inherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);
            }

            if (mWizGroup[7].getVisibility() == View.VISIBLE) {
                mWizInfo[7].setText(mUseMP3s[0] == -3 ? ambiguous :
                        has2ndScript ? " Use MP3s" : " Use MP3 Voice");
                mWizInfo2[7].setText(mUseMP3s[1] == -3 ? ambiguous :
                        has2ndScript ? " Use MP3s" : " Use MP3 Voice");
                mWizInfo3[7].setText(mUseMP3s[2] == -3 ? ambiguous : " Use MP3s");

                mWizInfo[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[0] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang1) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                mWizInfo2[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[1] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang2) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                mWizInfo3[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[2] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang3) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                mWizInfo[7].setTypeface(null, mUseMP3s[0] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
                mWizInfo2[7].setTypeface(null, mUseMP3s[1] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
                mWizInfo3[7].setTypeface(null, mUseMP3s[2] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
            }
        }

        // e.g. two fields give '#1: Question\n#2: Answer' after the first newline is deleted.
        StringBuilder fieldNamesSb = new StringBuilder();
        for (int f = 0; f < mFieldN; f++)
            fieldNamesSb.append("\n#").append(f + 1).append(": ").append(mFieldNames[f].replace('\n', ' '));
        if (mFieldN > 0) {
            fieldNamesSb.delete(0, 1);
            mWizInfo[8].setTypeface(null, ambiguousInheritance[8] ? Typeface.NORMAL :
                    mNodes[0].isFieldNamesInherited() && mNodes[0].isFieldsToShowInherited() ? Typeface.ITALIC : Typeface.BOLD);
        } else {
            fieldNamesSb = new StringBuilder(ambiguous);
            mWizInfo[8].setTypeface(null, Typeface.NORMAL);
        }
        if (ambiguousInheritance[8]) fieldNamesSb.append(ambiguous_inheritance);
        mWizInfo[8].setText(Tools.addIconsCurly(mContext, fieldNamesSb.toString(), 0));

        if (mWizGroup[10].getVisibility() == View.VISIBLE) {
            String sortConfig = mSortConfig;
            if (!sortConfig.equals(ambiguous)) {
                String[] fields = "Field1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t", -1);
                // e.g. 'ASC=Field1;NONE=Field2' with names Question and Answer shows 'Question'
                // with the ascending label, a new line, then 'Answer' with the none label.
                for (int f = 0; f < mFieldN; f++) sortConfig = sortConfig.replace(fields[f], mFieldNames[f]);
                sortConfig = sortConfig.replace("\n", " ").replace(";", "\n").replace("=", " ")
                        .replace("ASC", CardTopNode.mContext.getString(R.string.sort_asc))
                        .replace("NONE", CardTopNode.mContext.getString(R.string.sort_none))
                        .replace("DESC", CardTopNode.mContext.getString(R.string.sort_desc));
            }
            if (mFieldN > 0) {
                mWizInfo[10].setTypeface(null, (sortConfig.equals(ambiguous) || ambiguousInheritance[10]) ?
                        Typeface.NORMAL : mNodes[0].isSortConfigInherited() ?
                        Typeface.ITALIC : Typeface.BOLD);
            } else {
                sortConfig = getString(R.string.n_fields_ambiguous);
                mWizInfo[10].setTypeface(null, Typeface.NORMAL);
            }
            if (ambiguousInheritance[10]) sortConfig += ambiguous_inheritance;
            mWizInfo[10].setText(Tools.addIconsCurly(mContext, sortConfig, 0));
        }

        if (mWizGroup[31].getVisibility() == View.VISIBLE) {
            long fid = mFamilyStackId;
            StringBuilder sb2 = new StringBuilder();
            // -3 ambiguous, 0 undefined, 1 none; other ids list the siblings that share node 0's
            // id.
            if (fid == -3) {
                sb2.append("\n").append(ambiguous);
            } else if (fid == 0) {
                sb2.append("\n").append(getString(R.string.family_stacks_undefined));
            } else if (fid == 1) {
                sb2.append("\n").append(getString(R.string.no_family_stacks));
            } else {
                CardNode node = mNodes[0];
                for (final String nodename: node.getParent().getNodeNames(0, 0, node.getName()))
                    if (node.getParent().getNode(nodename).getFamilyStackId() == node.getFamilyStackId())
                        sb2.append("\n").append(nodename);
            }
            if (sb2.length() > 0) {
                mWizInfo[31].setText(Tools.addIconsCurly(mContext, sb2.substring(1), 0));
            } else mWizInfo[31].setText(getString(R.string.no_family_stacks));
            mWizInfo[31].setTypeface(null, Typeface.NORMAL);
        }

        if (mNodes[0].useCustomMapping())
            mWizInfo[20].setText("[Local: " + mMappingName + "]");
        else mWizInfo[20].setText(mMappingName);
        mWizInfo[20].setTypeface(null, Typeface.NORMAL);

        // It may contain both prefixes as prefix1/&/prefix2
        String[] prefixes = mPrefix.split("/&/", -1);
        // A prefix without separator is shown as two empty parts.
        if (prefixes.length < 2) prefixes = "/&/".split("/&/", -1);
        mWizInfo[13].setText(Tools.addIconsCurly(mContext, "Q: " + prefixes[0] +
                (ambiguousInheritance[13] ? ambiguous_inheritance : ""), 0));
        mWizInfo[13].setTypeface(null, (mPrefix.equals(ambiguous) || ambiguousInheritance[13]) ?
                Typeface.NORMAL : mNodes[0].isPrefixInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        mWizInfo2[13].setText(Tools.addIconsCurly(mContext, "A: " + prefixes[1], 0));
        mWizInfo2[13].setTypeface(null, (mPrefix.equals(ambiguous) || ambiguousInheritance[13]) ?
                Typeface.NORMAL : mNodes[0].isPrefixInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        mWizInfo[17].setText(mThemeName + (ambiguousInheritance[17] ? ambiguous_inheritance : ""));
        mWizInfo[17].setTypeface(null, (mThemeName.equals(ambiguous) || ambiguousInheritance[17]) ?
                Typeface.NORMAL : mNodes[0].isThemeNameInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        mWizInfo[18].setText(mThemeColor + (ambiguousInheritance[18] ? ambiguous_inheritance : ""));
        mWizInfo[18].setTypeface(null, (mThemeColor.equals(ambiguous) || ambiguousInheritance[18]) ?
                Typeface.NORMAL : mNodes[0].isThemeColorInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        mWizInfo[19].setText((mThemeScaling >= 0 ? mThemeScaling + "% of Normal" : ambiguous) + (ambiguousInheritance[19] ? ambiguous_inheritance : ""));
        mWizInfo[19].setTypeface(null, (mThemeScaling < 0 || ambiguousInheritance[19]) ?
                Typeface.NORMAL : mNodes[0].isThemeScalingInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        final String[] imageResizeValues = getResources().getStringArray(R.array.image_rescale_values);
        final String[] imageResizeItems = getResources().getStringArray(R.array.image_rescale_items);
        // Image sizes not in the value list show the ambiguous text.
        int index = Tools.findInStrings(imageResizeValues, mImageSize);
        String title = index < 0 ? ambiguous : imageResizeItems[index];
        if (ambiguousInheritance[16]) title += (ambiguousInheritance[16] ? ambiguous_inheritance : "");
        mWizInfo[16].setText(title);
        mWizInfo[16].setTypeface(null, (mImageSize.equals(ambiguous) || ambiguousInheritance[16]) ?
                Typeface.NORMAL : mNodes[0].isImageSizeInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        if (mWizGroup[9].getVisibility() == View.VISIBLE) {
            SpannableStringBuilder stylesSb = new SpannableStringBuilder();
            // Each field shows '#n' with its styles: e.g. 'Gb' gives a 1.5 times larger, bold
            // '#1'.
            for (int f = 0; f < mFieldN; f++) {
                SpannableStringBuilder sb2 = new SpannableStringBuilder("#").append(String.valueOf(f + 1));
                if (!mFieldStyles[f].isEmpty()) {
                    if (mFieldStyles[f].indexOf('G') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(1.5f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('g') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(1.28f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('s') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(0.80f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('r') >= 0)
                        sb2.append("\u21D0"); // Arrows pointing left
                    if (mFieldStyles[f].indexOf('b') >= 0)
                        sb2.setSpan(new StyleSpan(Typeface.BOLD), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('i') >= 0)
                        sb2.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('u') >= 0)
                        sb2.setSpan(new UnderlineSpan(), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('m') >= 0)
                        sb2.setSpan(new BackgroundColorSpan(Color.YELLOW), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('L') >= 0)
                        sb2.append("\u21E4");
                    if (mFieldStyles[f].indexOf('C') >= 0)
                        sb2.append("\u27F7");
                    if (mFieldStyles[f].indexOf('R') >= 0)
                        sb2.append("\u21E5");
                    if (mFieldStyles[f].indexOf('J') >= 0)
                        sb2.append("\u21B9");
                }
                stylesSb.append(", ").append(sb2);
            }
            if (mFieldN > 0) {
                stylesSb.delete(0, 2);
                mWizInfo[9].setTypeface(null, ambiguousInheritance[9] ? Typeface.NORMAL :
                        mNodes[0].isFieldStylesInherited() ? Typeface.ITALIC : Typeface.BOLD);
            } else {
                stylesSb = new SpannableStringBuilder(getString(R.string.n_fields_ambiguous));
                mWizInfo[9].setTypeface(null, Typeface.NORMAL);
            }
            if (ambiguousInheritance[9]) stylesSb.append(ambiguous_inheritance);
            mWizInfo[9].setText(stylesSb);
        }

        // Only expert mode shows the data folder.
        if (Settings.isExpertMode) {
            String folder = mDataFolder.equals(ambiguous) ? ambiguous : "/Memorion" + mDataFolder;
            if (ambiguousInheritance[15]) folder += (ambiguousInheritance[15] ? ambiguous_inheritance : "");
            mWizInfo[15].setText(folder);
            mWizInfo[15].setTypeface(null, (mDataFolder.equals(ambiguous) || ambiguousInheritance[15]) ?
                    Typeface.NORMAL : mNodes[0].isDataFolderInherited() ?
                    Typeface.ITALIC : Typeface.BOLD);
        }

        int field = mHintField;
        String[] fieldNames = Tools.appendStrings(mNodes[0].getFieldNames(), getString(R.string.disabled_label));
        SpannableStringBuilder sbHint = new SpannableStringBuilder();
        if (field < 0) {
            sbHint.append(ambiguous);
        } else {
            // e.g. hint field 1 shows '#2: ' and the name; 8 shows the disabled label alone.
            sbHint.append((field < 8 ? "#" + (field + 1) + ": " : "") +
                    fieldNames[field].replace("\n", " "));
            sbHint.setSpan(new StyleSpan(ambiguousInheritance[21] ? Typeface.NORMAL :
                    mNodes[0].isHintFieldInherited() ? Typeface.ITALIC : Typeface.BOLD), 0, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int len = sbHint.length();

        field = mHintMode;
        if (field < 0) {
            // The mode line is left out when the field is disabled or ambiguous and the mode
            // inherited.
            sbHint.append("\nMode: ").append(ambiguous);
        } else if ((mHintField < 0 || mHintField >= 8) && mNodes[0].isHintModeInherited()) {
            // don't append the following if not defined and inherited from a missing field
        } else {
            sbHint.append("\nMode: ").append(getResources().getStringArray(R.array.hint_mode_entries)[Math.min(field, 3)]);
        }
        if (sbHint.length() > len) {
            sbHint.setSpan(new StyleSpan(field < 0 || ambiguousInheritance[21] ? Typeface.NORMAL :
                    mNodes[0].isHintModeInherited() ? Typeface.ITALIC : Typeface.BOLD), len, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbHint.setSpan(new RelativeSizeSpan(0.9f), len, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (ambiguousInheritance[21]) sbHint.append(ambiguous_inheritance);
        mWizInfo[21].setText(sbHint);

        field = mExtrasField;
        fieldNames = Tools.appendStrings(mNodes[0].getFieldNames(), getString(R.string.disabled_label));
        SpannableStringBuilder sbExtras = new SpannableStringBuilder();
        if (field < 0) {
            sbExtras.append(ambiguous);
        } else {
            sbExtras.append((field < 8 ? "#" + (field + 1) + ": " : "") +
                    fieldNames[field].replace("\n", " "));
            sbExtras.setSpan(new StyleSpan(ambiguousInheritance[22] ? Typeface.NORMAL :
                    mNodes[0].isExtrasFieldInherited() ? Typeface.ITALIC : Typeface.BOLD), 0, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        len = sbExtras.length();

        field = mExtrasMode;
        if (field < 0) {
            sbExtras.append("\nMode: ").append(ambiguous);
        } else if ((mExtrasField < 0 || mExtrasField >= 8) && mNodes[0].isExtrasModeInherited()) {
            // don't append the following if not defined and inherited from a missing field
        } else {
            sbExtras.append("\nMode: ").append(getResources().getStringArray(R.array.extras_mode_entries)[Math.min(field, 3)]);
        }
        if (sbExtras.length() > len) {
            sbExtras.setSpan(new StyleSpan(field < 0 || ambiguousInheritance[22] ? Typeface.NORMAL :
                    mNodes[0].isExtrasModeInherited() ? Typeface.ITALIC : Typeface.BOLD), len, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbExtras.setSpan(new RelativeSizeSpan(0.9f), len, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (ambiguousInheritance[22]) sbExtras.append(ambiguous_inheritance);
        mWizInfo[22].setText(sbExtras);

        // The identity test finds the ambiguity sentinel; an empty map of its own shows disabled.
        String audioMapText = mAudioMap == FLAG_AMBIGOUS_INTS ? ambiguous :
                mAudioMap.length == 0 ? getString(R.string.disabled_label) :
                        Tools.concatStrings(getAudioMap(Tools.appendStrings(mNodes[0].getFieldNames(), "<Unchanged>"), mAudioMap, false), "\t")
                                .replace("\n", " ").replace("\t", "\n");
        if (ambiguousInheritance[23]) audioMapText += ambiguous_inheritance;
        mWizInfo[23].setText(audioMapText);
        mWizInfo[23].setTypeface(null, mAudioMap == null ? Typeface.NORMAL :
                ambiguousInheritance[23] ? Typeface.NORMAL :
                        mNodes[0].isAudioMapInherited() ? Typeface.ITALIC : Typeface.BOLD);

        // e.g. 3 lines of replacements show 'Adding 3 replacements'.
        String readingReplacementsText = !mReadingReplacements.isEmpty() ? "Adding " +
                (Tools.countOccurrences(mReadingReplacements, '\n') + 1) +
                (mNodes[0].isReadingReplacementsInherited() ?
                        " replacements from a stack above" : " replacements defined in this stack") :
                "Replacements set in Preferences";
        if (ambiguousInheritance[24]) readingReplacementsText += ambiguous_inheritance;
        mWizInfo[24].setText(readingReplacementsText);
        mWizInfo[24].setTypeface(null, ambiguousInheritance[24] ? Typeface.NORMAL :
                mNodes[0].isReadingReplacementsInherited() ? Typeface.ITALIC : Typeface.BOLD);

        // -1 (inherited) gives index 0, which shows the global auto read state in angle brackets;
        // -3 gives -2, ambiguous.
        int autoReadIndex = mEnableAutoRead + 1;
        String[] autoReadItems = getResources().getStringArray(R.array.enable_auto_read_entries);
        String enableAutoReadText = autoReadIndex < 0 ? ambiguous : autoReadItems[autoReadIndex];
        // An out-of-range TTS mode is reset to 1.
        if (Settings.sTtsMode > getResources().getStringArray(R.array.tts_mode_entries).length - 1)
            Settings.setTtsMode(1);
        // Add the modes in <...> behind the selected auto play mode
        enableAutoReadText = autoReadIndex != 0 ? enableAutoReadText :
                "<" + enableAutoReadText + ": " + (Settings.sEnableAutoRead ?
                        "Enabled, " + getResources().getStringArray(R.array.tts_mode_entries)[
                                Settings.sTtsMode].replace(" (Default)", "") : "Disabled") + ">";
        mWizInfo[38].setText(enableAutoReadText);
        mWizInfo[38].setTypeface(null, mEnableAutoRead == -3 ? Typeface.NORMAL :
                mNodes[0].isEnableAutoReadsInherited() ? Typeface.ITALIC : Typeface.BOLD);

        final String[] answerModeItems = getResources().getStringArray(R.array.answer_mode_short_entries);
        SpannableStringBuilder sb2 = new SpannableStringBuilder(
                (mAnswerMode >= 0 ? answerModeItems[mAnswerMode] : ambiguous) +
                (ambiguousInheritance[12] ? ambiguous_inheritance : ""));
        // Only the first answer mode lists the extra button flags.
        if (sb2.toString().equals(answerModeItems[0])) {
            if (mExtraButtonFlags != -3) {
                CharSequence sb2flags = Alerts.buildOptionsString(mContext, mExtraButtonFlags,
                        mNodes[0].isExtraButtonFlagsInherited(), Color.rgb(234, 192, 96), true, false);
                if (sb2flags.length() > 3 && !(mNodes[0] instanceof CardTopNode)) sb2.append("\n  ");
                sb2.append(" (").append(sb2flags).append(")");
            } else sb2.append(" ").append(ambiguous);
        }
        mWizInfo[12].setText(Tools.enrichText(mContext, sb2, true));
        mWizInfo[12].setTypeface(null, mAnswerMode < 0 || ambiguousInheritance[12]
                ? Typeface.NORMAL : mNodes[0].isAnswerModeInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        // Play steps inherited from the preferences get a small note.
        String action = Tools.expandPlaySteps(mNodes[0].getPlaySteps());
        action = mPlaySteps.equals(ambiguous) ? ambiguous :
                mNodes[0].isPlayStepsInherited() ?
                        action + "<br/><small>(Inherited from Preferences)</small>"
                        : action;
        if (ambiguousInheritance[37]) action += ambiguous_inheritance;
        mWizInfo[37].setText(Html.fromHtml(action));
        mWizInfo[37].setTypeface(null, !mPlaySteps.equals(ambiguous) && !ambiguousInheritance[37] ?
                mNodes[0].isPlayStepsInherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);

        mWizText[11].setText(mLearningModel > 0 ? R.string.auto_awake_text : R.string.auto_commit_text);
        setAutoInfo(mWizInfo[11], mNodes[0], mAutoAwake);

        String[] intervalsValues = getResources().getStringArray(R.array.first_intervals_values);
        String[] intervalsItems = getResources().getStringArray(R.array.first_intervals_entries);
        index = Tools.findInStrings(intervalsValues, String.valueOf(mFirstIntervals));
        mWizInfo[25].setText((index < 0 ? ambiguous : intervalsItems[index].replace(" (Default)", "")) +
                (ambiguousInheritance[25] ? ambiguous_inheritance : ""));
        mWizInfo[25].setTypeface(null, mFirstIntervals < 0 || ambiguousInheritance[25] ?
                Typeface.NORMAL : mNodes[0].isFirstIntervalsInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] diffValues = getResources().getStringArray(R.array.default_diff_values);
        String[] diffItems = getResources().getStringArray(R.array.default_diff_entries);
        index = Tools.findInStrings(diffValues, String.valueOf(mDefaultDiff));
        mWizInfo[26].setText((index < 0 ? ambiguous : diffItems[index]) +
                (ambiguousInheritance[26] ? ambiguous_inheritance : ""));
        mWizInfo[26].setTypeface(null, mDefaultDiff < 0 || ambiguousInheritance[26] ?
                Typeface.NORMAL : mNodes[0].isDefaultDiffInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] bonusValues = getResources().getStringArray(R.array.easy_bonus_values);
        String[] bonusItems = getResources().getStringArray(R.array.easy_bonus_entries);
        index = Tools.findInStrings(bonusValues, String.valueOf(mEasyBonus));
        mWizInfo[27].setText((index < 0 ? ambiguous : bonusItems[index]) +
                (ambiguousInheritance[27] ? ambiguous_inheritance : ""));
        mWizInfo[27].setTypeface(null, mEasyBonus < 0 || ambiguousInheritance[27] ?
                Typeface.NORMAL : mNodes[0].isEasyBonusInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] modValues = getResources().getStringArray(R.array.interval_mod_values);
        String[] modItems = getResources().getStringArray(R.array.interval_mod_entries);
        index = Tools.findInStrings(modValues, String.valueOf(mIntervalMod));
        mWizInfo[28].setText((index < 0 ? ambiguous : modItems[index]) +
                (ambiguousInheritance[28] ? ambiguous_inheritance : ""));
        mWizInfo[28].setTypeface(null, mIntervalMod < 0 || ambiguousInheritance[28] ?
                Typeface.NORMAL : mNodes[0].isIntervalModInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        final boolean isLanguageStack = mNodes[0].isLanguageStack();
        SpannableStringBuilder sb3 = new SpannableStringBuilder(
                getLearningLevelText(mContext, mLearningLevel, mCombinedLL, isLanguageStack));
        // Bold covers the text after the first ': ' up to the first newline, the level name.
        int start = sb3.toString().indexOf(": ");
        int end = sb3.toString().indexOf("\n");
        if (mLearningLevel != -3)
            sb3.setSpan(new StyleSpan(ambiguousInheritance[29] ? Typeface.NORMAL :
                            mNodes[0].isLearningLevelInherited() ? Typeface.ITALIC : Typeface.BOLD),
                    start + 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb3.setSpan(new RelativeSizeSpan(0.8f), end, sb3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ambiguousInheritance[29]) sb3.append(ambiguous_inheritance);
        mWizInfo[29].setText(sb3);

        // Inherited commit order shows the global one with a note.
        action = getResources().getStringArray(R.array.commit_order_entries)[
                mNodes[0].isCommitOrderInherited() ? Settings.sCommitOrder :
                        Math.max(0, mCommitOrder)].replace(" (Default)", "");
        action = mCommitOrder == -3 ? ambiguous : mNodes[0].isCommitOrderInherited() ?
                action + "<br/><small>(Inherited from Preferences)</small>" : action;
        if (ambiguousInheritance[30]) action += ambiguous_inheritance;
        mWizInfo[30].setText(Html.fromHtml(action));
        mWizInfo[30].setTypeface(null, mCommitOrder == -3 || ambiguousInheritance[30]
                ? Typeface.NORMAL : mNodes[0].isCommitOrderInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        // Maps the two-letter source code to a label; unknown codes show '<Unknown Source>'.
        action = mSource.equals("") ? "<Undefined>" :
                mSource.equals("LW") ? "LanguageAssistant" :
                        mSource.equals("DL") ? "DecaleonAssistant" :
                                mSource.equals("MT") ? "MemTab file" :
                                        mSource.equals("SH") ? "Shared file" :
                                                mSource.equals("WD") ? "MS Word" :
                                                        mSource.equals("EX") ? "MS Excel" :
                                                                mSource.equals("QZ") ? "Quizlet" :
                                                                        mSource.equals("MR") ? "Memrise" :
                                                                                mSource.equals("DC") ? "Decks" :
                                                                                        mSource.equals("RC") ? "Reverso" :
                                                                                                mSource.equals("AM") ? "AnyMemo" :
                                                                                                        mSource.equals("AN") ? "Anki" :
                                                                                                                mSource.equals("VX") || mSource.equals("VXA") ? "Verbix" :
                                                                                                                        mSource.equals("CL") ? "Clipboard" :
                                                                                                                                mSource.equals("LB") ? "Memorion Library" :
                                                                                                                                        mSource.equals("TX") ? "Text file" :
                                                                                                                                                mSource.equals("SF") ? "On device" :
                                                                                                                                                        mSource.equals("SM") ? "SuperMemo for PalmOS" :
                                                                                                                                                                mSource.equals("SS") ? "StudyStack" :
                                                                                                                                                                        "<Unknown Source>";
        mWizInfo[32].setText(action);
        mWizInfo[32].setTypeface(null, Typeface.NORMAL);
        mWizInfo[32].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        action = mAuthor.equals("") ? "<Undefined>" : mAuthor;
        mWizInfo[33].setText(action);
        mWizInfo[33].setTypeface(null, Typeface.NORMAL);
        mWizInfo[33].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        action = mCreationDate == 0 ? "<Undefined>" : Card.toDateString(mCreationDate);
        mWizInfo[34].setText(action);
        mWizInfo[34].setTypeface(null, Typeface.NORMAL);
        mWizInfo[34].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        // A positive date means downloaded, negative uploaded; the absolute value is the date.
        action = mLastUpDownloadDate == 0 ? "<Undefined>" :
                mLastUpDownloadDate == -3 ? "" :
                        Card.toDateString(Math.abs(mLastUpDownloadDate));
        action += mLastUpDownloadDate != -3 ?
                " (v" + mVersion + ")" : "";
        mWizText[35].setText(mLastUpDownloadDate > 0 ? "Downloaded" :
                mLastUpDownloadDate < 0 ? "Uploaded" : "Up/Downloaded");
        mWizInfo[35].setText(action);
        mWizInfo[35].setTypeface(null, Typeface.NORMAL);
        mWizInfo[35].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        // Descriptions longer than 200 characters or with more than 3 newlines are shown small.
        action = mDescription.equals("") ? "&lt;Undefined&gt;" : mDescription;
        action = action.length() > 200 || Tools.countOccurrences(action, "\n") > 3 ?
                "<small>" + action + "</small>" : action;
        mWizInfo[2].setSingleLine(false);

        if (ambiguousInheritance[2]) action += ambiguous_inheritance;
        mWizInfo[2].setText(Tools.addIconsCurly(mContext, new SpannableStringBuilder(Html.fromHtml(action.replace("\n", "<br>"))), 0));
        mWizInfo[2].setTypeface(null, (mDescription.equals(ambiguous) || ambiguousInheritance[2] || action.contains("</")) ?
                Typeface.NORMAL : mNodes[0].isDescriptionInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        action = mKeywords.equals("") ? "<Undefined>" : mKeywords;
        if (ambiguousInheritance[36]) action += ambiguous_inheritance;
        mWizInfo[36].setText(Tools.addIconsCurly(mContext, action, 0));
        mWizInfo[36].setTypeface(null, !mKeywords.equals(ambiguous) && !ambiguousInheritance[36] ?
                mNodes[0].isKeywordsInherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);

        // The previews reload after each redraw once they exist.
        if (mPreviews[1] != null) loadPreviews();
    }
  /**
   * Build the Learning Level strings that get displayed in various places.
   *
   * @param context       The current context
   * @param scoreFail     The required score to start the stack
   * @param learningLevel The level bit mask of the stack
   * @param isLanguage    true for language stacks, false otherwise
   * @return One or two Strings that describe the learning level
   */
  public static String getLearningLevelText(Context context, int scoreFail, int learningLevel, boolean isLanguage) {
    // scoreFail is a single-bit level: e.g. 4 shows names[2]. The mask in learningLevel keeps the
    // names of its set bits, e.g. 5 lists names 0 and 2.
    String[] names = context.getResources().getStringArray(isLanguage ? R.array.language_learning_level_entries :
        R.array.learning_level_entries).clone();
    String text1 = "To pass on: ";
    if(scoreFail == 0)
      text1 += "Level not set";
    else
      text1 += (scoreFail == -3) ?  context.getString(R.string.ambiguous) :
        names[31 - Integer.numberOfLeadingZeros(scoreFail)];
    for(int i = 0; i < Constants.LEARNING_LEVEL_BITS; i++) {
      // null out all names whose corresponding bit in learningLevel is 0
      if((learningLevel & (1 << i)) == 0)
        names[i] = null;
    }
    text1 += "\nContains: " + ((scoreFail == -3) ? context.getString(R.string.ambiguous) :
        ((learningLevel == 0) ? "Level not set" : Tools.concatStringsRemoveNulls(names, ", ")));
    return text1;
  }

  /**
   * Preview loader function. Prepares and loads the example-card into the web-views
   */
  private void loadPreviews() {
    // Two columns for the preview backgrounds.
    int columns = 2;
    if(!mEnableContextHelp) {
      // set the backgrounds of the previews
      Card.setBackground(mPreviewGroup, mNodes[0], mPreviews[0], columns, false);
      Card.setBackground(mPreviewGroup, mNodes[0], mPreviews[1], columns, false);
    }
    // the rest is in a separate thread
    new AsyncTask<Void, Void, Void>() {
      public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      @Override
      protected Void doInBackground(Void... params) {
        // Same lock as saveToNodeDatabase, so the tree is not saved while its name is swapped.
        synchronized (mTopNode) {
        // temporarily use the new node name, restored afterwards
        int fontScale = (Settings.sCardViewFontSize * mNodes[0].getThemeScaling() + 300) / 300;
        String oldName  = mNodes[0].getName();
        // The previews show the edited name; the old one is put back at the end.
        mNodes[0].setNameDirect(mNewNodeName);
        // get a card and temporarily set its fields to what we want to see
        if(mPreviewIdx != -1 && mPreviewCardFields != null)
          mCard.fields = mPreviewCardFields[mPreviewIdx];
        else {
          mCard.fields = mNodes[0].getHeadingsWithBraces();
        }
        mCard.setItemPath(mNodes[0].getFullName());
        // turn off night mode while getting the formatted text
        boolean temp_saveNightMode = Settings.sSaveNightMode;
        Boolean temp_nightMode = Settings.sNightMode; 
        // Night mode is switched off while formatting and restored afterwards.
        Settings.sSaveNightMode = false;
        Settings.sNightMode = false;
        mPreviewData[0] = mCard.getFormattedText(mContext, mHandler, mNodes[0], true, true, fontScale, mPreviews[0]);
        mPreviewData[1] = mCard.getFormattedText(mContext, mHandler, mNodes[0], false, true, fontScale, mPreviews[1]);
        mPreviewData[2] = mCard.getCardEditText(mContext, mNodes[0], fontScale);
        Settings.sSaveNightMode = temp_saveNightMode;
        Settings.sNightMode = temp_nightMode;
        mNodes[0].setNameDirect(oldName);
        }
        return null;
      }
      @Override
      protected void onPostExecute(Void result) {
        String pathPrefix;
        // An ambiguous theme gets a dummy base URL; otherwise the data folder is the base, so
        // relative image paths resolve.
        if(mThemeName.equals(getString(R.string.ambiguous))) {
          // for ambiguous themes, use a fake base URL
          pathPrefix = "fake://fake.de";
        }
        else {
          // use the data folder as base URL
          pathPrefix = "file://" + mNodes[0].getDataFolderFull() + "/";
        }
        // and finally load into the web-view
        mPreviews[0].loadDataWithBaseURL(pathPrefix, mPreviewData[0], "text/html", "UTF-8", null);
        mPreviews[1].loadDataWithBaseURL(pathPrefix, mPreviewData[1], "text/html", "UTF-8", null);
        mPreviews[2].loadDataWithBaseURL("fake://fake.de", mPreviewData[2], "text/html", "UTF-8", null);
      }
    }.start();					
  }

  /**
   * Sums bit i for each checked[i], i from 0 to 9: e.g. checked 0 and 3 give 9.
   */
  public static int getLearningLevelFromChecked(boolean[] checked) {
    int level = 0;
    if(checked[0])
      level += 1;
    if(checked[1])
      level += 2;
    if(checked[2])
      level += 4;
    if(checked[3])
      level += 8;
    if(checked[4])
      level += 16;
    if(checked[5])
      level += 32;
    if(checked[6])
      level += 64;
    if(checked[7])
      level += 128;
    if(checked[8])
      level += 256;
    if(checked[9])
      level += 512;
    return level;
  }
  public static boolean[] getLearningLevelChecked(int level) {
    // The inverse: e.g. level 9 checks entries 0 and 3.
    boolean[] checked = new boolean[Constants.LEARNING_LEVEL_BITS];
    if((level & 1) != 0)
      checked[0] = true;
    if((level & 2) != 0)
      checked[1] = true;
    if((level & 4) != 0)
      checked[2] = true;
    if((level & 8) != 0)
      checked[3] = true;
    if((level & 16) != 0)
      checked[4] = true;
    if((level & 32) != 0)
      checked[5] = true;
    if((level & 64) != 0)
      checked[6] = true;
    if((level & 128) != 0)
      checked[7] = true;
    if((level & 256) != 0)
      checked[8] = true;
    if((level & 512) != 0)
      checked[9] = true;
    return checked;
  }

  /**
   * Joins the given values into a tab-separated config line.
   */
  public static String makeConfig(String name, int value, String text, String extra) {
    // e.g. ('a', 1, 'b', null) gives 'a<TAB>1<TAB>b'; a non-null extra adds one more column.
    StringBuilder builder = new StringBuilder(name);
    builder.append("\t");
    builder.append(value);
    builder.append("\t");
    builder.append(text);
    if(extra != null) {
      builder.append("\t");
      builder.append(extra);
    }
    return builder.toString();
  }

  /**
   * Saves the top node to the node database in a background thread.
   *
   * @param reason Reason passed on to the save
   */
  private void saveToNodeDatabase(final String reason) {
    // wait until the last save is done
    while(mIsSavingToDatabase) {
      // Polls every 20 ms until the previous save thread has finished.
      try {
        Thread.sleep(20);
      }
      catch(InterruptedException e) {
        Tools.handleException(mContext, mHandler, e);
      }
    }
    // Set on the calling thread before the thread starts, so a second call waits; finally clears
    // it even when the save throws.
    mIsSavingToDatabase = true;
    new Thread() {
      @Override
      public void run() {
        try {
          synchronized (mTopNode) {
            mTopNode.saveToNodeDatabase(reason);
          }
        }
        finally {
          mIsSavingToDatabase = false;
        }
      }}.
    start();
  }
  private void setAutoInfo(TextView mWizInfo, CardNode node, int ivalLevel) {
    // -3 shows the ambiguous text; otherwise an auto above, none, or the count.
    if(ivalLevel == -3) { // ambiguous
      mWizInfo.setText(this.getString(R.string.ambiguous));
      mWizInfo.setTypeface(mWizInfo.getTypeface(), Typeface.NORMAL);
    }
    else {
      int auto = node.getAuto();
      mWizInfo.setText(node.existAutoAbove() ? this.getString(R.string.auto_set_in_parent) :
        (auto == 0 ? this.getString(R.string.no_auto_awake) :
        this.getString(R.string.auto_awake_info, Integer.valueOf(auto))));
      mWizInfo.setTypeface(mWizInfo.getTypeface(), Typeface.BOLD);
    }
  }

  private String getCommon(String[] strings) {
    // e.g. ['a', 'a', 'b'] gives the ambiguous text; equal strings give that string.
    String ret = strings[0];
    for(int i = 1; i < strings.length; i++) {
      if(!ret.equals(strings[i])) {
        ret = this.getString(R.string.ambiguous);
        break;
      }
    }
    return ret;
  }
  private int getCommon(int[] ints) {
    // Differing ints give -1.
    int ret = ints[0];
    for(int i = 1; i < ints.length; i++) {
      if(ret != ints[i]) {
        ret = -1;
        break;
      }
    }
    return ret;
  }
  private int getMax(int[] ints) {
    // Largest value of a non-empty array.
    int max = ints[0];
    for(int i = 1; i < ints.length; i++) {
      int el = ints[i];
      if(max < el)
        max = el;
    }
    return max;
  }

  /**
   * Inflates all config stubs of the page.
   */
  private void initStubs() {
    // Every row array has 39 slots, one per row index.
    mWizGroup = new ViewGroup[39];
    mWizText = new TextView[39];
    mWizTextImageId = new int[39];
    mWizInfo = new TextView[39];
    mWizInfo2 = new TextView[39];
    mWizInfo3 = new TextView[39];
    mPrefLink = new int[39];
    mGroupMode = new int[39];
    mIsWizardTarget = new boolean[39];
    mAmbigousInheritance = new boolean[39];

    // Arguments: row index, stub, label, group mode, wizard target, preference link, long tap
    // enabled.
    initStub(0,  R.id.wizard_stub,           R.string.wizard_text,                2, true,  0,                 false);
    initStub(1,  R.id.wiz_stub,              R.string.wizard_text,                1, true,  0,                 false);
    initStub(2,  R.id.description_stub,      R.string.description_text,           1, false, 0,                 true);
    initStub(3,  R.id.stack_type_stub,       R.string.wizmod_text,                1, true,  0,                 true);
    initStub(4,  R.id.direction_stub,        R.string.direction_text,             1, true,  0,                 false);
    initStub(5,  R.id.features_stub,         R.string.features_text,              1, true,  0,                 false);
    initStub(6,  R.id.language_stub,         R.string.languages_text,             2, true,  0,                 true);
    initStub(7,  R.id.use_mp3s_stub,         0,                                4, false, 0,                 true);
    initStub(8,  R.id.field_names_stub,      R.string.field_names_text,           1, true,  0,                 true);
    initStub(9,  R.id.field_styles_stub,     R.string.field_styles_text,          1, true,  0,                 true);
    initStub(10, R.id.sort_order_stub,       R.string.sort_order_text,            1, true,  0,                 true);
    initStub(11, R.id.auto_awake_stub,       (mLearningModel > 0) ? R.string.auto_awake_text : R.string.auto_commit_text,
      1, false, 0,                 false);
    initStub(12, R.id.answer_mode_stub,      R.string.answer_mode_text,           1, false, 0,                 true);
    initStub(13, R.id.prefix_stub,           R.string.prefix_qa_text,             2, false, 0,                 true);
    initStub(14, R.id.node_name_stub,        R.string.node_name_text,             1, false, 0,                 true);
    initStub(15, R.id.data_folder_stub,      R.string.data_folder_text,           1, false, 0,                 true);
    initStub(16, R.id.image_size_stub,       R.string.image_size_text,            1, false, 0,                 true);
    initStub(17, R.id.theme_stub,            R.string.theme_text,                 1, false, 0,                 true);
    initStub(18, R.id.color_stub,            R.string.color_text,                 1, false, 0,                 true);
    initStub(19, R.id.font_size_stub,        R.string.font_size_text,             1, false, 0,                 true);
    initStub(20, R.id.mapping_stub,          R.string.mapping_text,               1, true,  0,                 false);
    initStub(21, R.id.hint_field_stub,       R.string.hint_field_text,            1, true,  0,                 true);
    initStub(22, R.id.extras_field_stub,     R.string.extras_field_text,          1, true,  0,                 true);
    // The audio map is a wizard target only when premade voices are possible.
    initStub(23, R.id.audio_map_stub,        R.string.audio_map_text,             1, (mNodes[0].canHavePremadeMP3Voice()),
      0,                 true);
    initStub(24, R.id.reading_replacements_stub, (Tools.sIsTablet) ? R.string.reading_replacements_text :
      R.string.reading_replacements_short_text, 1, false, R.string.reading_replacements_key, true);
    initStub(25, R.id.first_intervals_stub,  R.string.first_intervals_text,       1, false, 0,                 true);
    initStub(26, R.id.default_diff_stub,     R.string.default_diff_text,          1, false, 0,                 true);
    initStub(27, R.id.easy_bonus_stub,       R.string.easy_bonus_text,            1, false, 0,                 true);
    initStub(28, R.id.interval_mod_stub,     R.string.interval_mod_text,          1, false, 0,                 true);
    initStub(29, R.id.learning_level_stub,   R.string.learning_level_text,        1, false, 0,                 true);
    initStub(30, R.id.commit_order_stub,     R.string.commit_order_text,          1, false, R.string.commit_order_key, true);
    initStub(31, R.id.family_stacks_stub,    R.string.family_stacks_text,         1, false, 0,                 false);
    initStub(32, R.id.source_stub,           R.string.source_text,                1, false, 0,                 false);
    initStub(33, R.id.author_stub,           R.string.author_text,                1, false, 0,                 false);
    initStub(34, R.id.creation_date_stub,    R.string.creation_date_text,         1, false, 0,                 false);
    initStub(35, R.id.download_and_version_stub, R.string.download_and_version_text,  1, false, 0,                 false);
    initStub(36, R.id.keywords_stub,         R.string.keywords_text,              1, false, 0,                 true);
    initStub(37, R.id.play_steps_stub,       R.string.play_steps_text,            1, false, R.string.play_steps_cat, true);
    initStub(38, R.id.enable_auto_read_stub, R.string.enable_auto_read_text,      1, false, R.string.auto_read_key, true);

    mCreationGroup = (ViewGroup) findViewById(R.id.creation_group);
  }
  /**
   * Initiate one of the stub TableLayouts that goes into the content region of the config page
   *
   * @param index            The index of the given stub into the appropriate arrays
   * @param layoutID         The ID of the view stub that shall be inflated
   * @param textID           The string Resource ID for the left-aligned text that describes the info, or 0
   * @param groupMode        in how many columns to group the info
   * @param isWizardTarget   stored as wizard target flag for this stub
   * @param prefLink         linked preference resource, or 0
   * @param enableClickText  if true, will enable long-click events
   */
  private void initStub(int index, int layoutID, int textID, int groupMode,
      boolean isWizardTarget, int prefLink, boolean enableClickText) {
    // The tag holds the row index, which onClick and onLongClick read.
    mWizGroup[index] = (ViewGroup) ((ViewStub) findViewById(layoutID)).inflate();
    mWizGroup[index].setTag(index);
    if (textID != 0) {
      mWizText[index] = (TextView) mWizGroup[index].findViewById(R.id.text);
      mWizTextImageId[index] = 0;
      mWizText[index].setText(textID);
      mWizText[index].setTag(index);
      mWizText[index].setOnTouchListener(this);
      // Rows linked to a preference show its icon on platform 26 and above and get touch events
      // for the shortcut.
      if(prefLink != 0 && Build.VERSION.SDK_INT >= 26) {
        mWizText[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_simple_prefs, 0);
        mWizGroup[index].setOnTouchListener(this);
      }
      mPrefLink[index] = prefLink;
    }
    mWizInfo[index] = (TextView) mWizGroup[index].findViewById(R.id.info);
    mWizInfo[index].setTag(index);
    // group modes of 2 and more also have info2 and info3
    if (groupMode >= 2) {
      mWizInfo2[index] = (TextView) mWizGroup[index].findViewById(R.id.info2);
      mWizInfo2[index].setTag(index);
      mWizInfo3[index] = (TextView) mWizGroup[index].findViewById(R.id.info3);
      mWizInfo3[index].setTag(index);
      if(enableClickText) {
        if(mWizText[index] != null)
          mWizText[index].setOnLongClickListener(this);
        mWizInfo[index].setOnLongClickListener(this);
        mWizInfo2[index].setOnLongClickListener(this);
        mWizInfo3[index].setOnLongClickListener(this);
      }
    }
    else if(enableClickText)
      mWizGroup[index].setOnLongClickListener(this);
    mGroupMode[index] = groupMode;
    mIsWizardTarget[index] = isWizardTarget;
  }

  /**
   * Starts an activity for a result with the transitions of the given type.
   */
  private void startActivityForResultEx(Intent intent, int requestCode, int transition) {
    // Stores the return transitions for request 0 and runs this page's exit animation.
    Tools.getTransitions(transition);
    mNextTransitionExit = Tools.sNextExit;
    mNextTransitionEnter = Tools.sNextEnter;
    startActivityForResult(intent, requestCode);
    overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
  }

  /**
   * Get the ideal string representations to use for directions.
   *
   * @param forReplace true to add the description of each direction below it
   * @return Ideal string-set to be used
   */
  private Spanned[] getDirectionItems(boolean forReplace) {
    Spanned[] items;
    String[] itemMods;
    final String NATIVE_IDENTIFIER = "{";
    final String FOREIGN_IDENTIFIER = "}";
    // Language types list language names; -2 adds a third direction when a third language is set.
    if(mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
      boolean showAll = (mWizMod == -2 && !mLanguages[2].equals("")
        && !mLanguages[2].equals(getString(R.string.none))) || mWizMod == 4;
      int len = (showAll) ? 4 : 3;

      items = new Spanned[len];
      // Also clamps mDirection to the list.
      mDirection = Math.min(mDirection, len - 1);
      String lang0 = Tools.getLangShort(mLanguages[0]);
      String lang1 = Tools.getLangShort(mLanguages[1]);
      Tools.getLangLong(mLanguages[1]);
      String lang2 = Tools.getLangShort(mLanguages[2]);
      Tools.getLangLong(mLanguages[2]);
      // set the indicator how the first language will be called
      if (lang0.equals(""))
        lang0 = (mWizMod == 2) ? "<Language 1>" : "<Native>";
      else
        lang0 = NATIVE_IDENTIFIER + lang0 + FOREIGN_IDENTIFIER;

      // set the indicator how the second language will be called
      if(lang1.equals(""))
        lang1 = (mWizMod == 2) ? "<Language 2>" : "<Foreign>";
      else
        lang1 = NATIVE_IDENTIFIER + lang1 + FOREIGN_IDENTIFIER;

      // Names are wrapped in braces for addIconsCurly.
      if(lang2.equals(""))
        lang2 = "<3rd Lang.>";
      else
        lang2 = NATIVE_IDENTIFIER + lang2 + FOREIGN_IDENTIFIER;

      items[0] = new SpannableString(getString(R.string.dir_none));
      items[1] = new SpannableString(Tools.addIconsCurly(mContext, lang0 + " >> " +
        lang1, 1));
      items[2] = new SpannableString(Tools.addIconsCurly(mContext, lang1 + " >> " +
        lang0, 1));
      if(showAll) {
        items[3] = new SpannableString(Tools.addIconsCurly(mContext, lang2 + " >> " +
          lang0, 1));
      }
    }
    else if(mWizMod == 5) {
      // Cloze and verb types take their lists from resources, with descriptions when forReplace.
      String[] clozeNames = getResources().getStringArray(R.array.stack_directions_cloze_config);
      items = new Spanned[clozeNames.length];
      mDirection = Math.min(mDirection, clozeNames.length - 1);
      itemMods = getResources().getStringArray(R.array.stack_directions_mod_cloze);
      for(int i = 0; i < items.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(clozeNames[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(clozeNames[i]);
      }
    }
    else if(mWizMod == 6) {
      String[] clozeNames = getResources().getStringArray(R.array.stack_directions_verb_config);
      items = new Spanned[clozeNames.length];
      mDirection = Math.min(mDirection, clozeNames.length - 1);
      itemMods = getResources().getStringArray(R.array.stack_directions_mod_verb);
      for(int i = 0; i < items.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(clozeNames[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(clozeNames[i]);
      }
    }
    else {
      String[] names = getResources().getStringArray(R.array.stack_directions_config);
      items = new Spanned[names.length];
      // Other types use the general list with simple or extended descriptions.
      itemMods = getResources().getStringArray((mWizMod == 0) ? R.array.stack_directions_mod_simple :
        R.array.stack_directions_mod_ext);
      for(int i = 0; i < names.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(names[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(names[i]);
      }
    }
    return items;
  }
	
	private void readNodeVarToLocal()
	{	// check for ambigous inheritance and improper multiple nodes
		
		String ambiguous = getString(R.string.ambiguous);

		for (int i=0;i<nNodesToConfig;i++)
			if (i==0)
			{
				// Node 0 fills every local value; the other nodes only compare against it.
				mNodeName = mNodes[i].getName();
				mIsWizOn = mNodes[i].getIsWizOn();
				// The top node keeps the wizard on, multi-selection keeps it off.
				if (mNodes[0] instanceof CardTopNode)
					mIsWizOn=true;
				if (nNodesToConfig>1)
					mIsWizOn=false;
				mWizMod = mNodes[i].getWizMod();
				mDirection = getDirection(mWizMod, mNodes[i].getMappingName());
				mFeatures = mNodes[i].getFeatures();
				mLanguages[0] = mNodes[i].getLanguage1();
				mLanguages[1] = mNodes[i].getLanguage2();
				mLanguages[2] = mNodes[i].getLanguage3();
				mUseMP3s = mNodes[i].getUseMP3s()!=null ? mNodes[i].getUseMP3s().clone() : null;
				mFieldN = mNodes[i].getFieldsToShow();
				// Arrays are cloned, so local edits never alias node arrays.
				mFieldNames = mNodes[i].getFieldNames().clone();
				mSortConfig = mNodes[i].getSortConfig();
				mOrderBy = mNodes[i].getOrderBy();
				mFamilyStackId = mNodes[i].getFamilyStackId();
				mMappingName = mNodes[i].getMappingName();
				mPrefix = mNodes[i].getPrefix();
				mThemeName = mNodes[i].getThemeName();
				mThemeColor = mNodes[i].getThemeColor();
				mThemeScaling = mNodes[i].getThemeScaling();
				mImageSize = mNodes[i].getImageSize();
				mFieldStyles = mNodes[i].getFieldStyles().clone();
				mDataFolder = mNodes[i].getDataFolder();
				mHintField = mNodes[i].getHintField();
				mHintMode = mNodes[i].getHintMode();
				mExtrasField = mNodes[i].getExtrasField();
				mExtrasMode = mNodes[i].getExtrasMode();
				mAudioMap = mNodes[i].getAudioMap().clone();
				mReadingReplacements = mNodes[i].getReadingReplacements();
				mEnableAutoRead = mNodes[i].getEnableAutoRead();
				mAnswerMode = mNodes[i].getAnswerMode();
				mExtraButtonFlags = mNodes[i].getExtraButtonFlags();
				mPlaySteps = mNodes[i].getPlaySteps();
				mAutoAwake = mNodes[i].getAuto();
				mFirstIntervals = mNodes[i].getFirstIntervals();
				mDefaultDiff = mNodes[i].getDefaultDiff();
				mEasyBonus = mNodes[i].getEasyBonus();
				mIntervalMod = mNodes[i].getIntervalMod();
				mLearningLevel = mNodes[i].getLearningLevel();
				mCombinedLL = mNodes[i].getCombinedLL(null);
				mCommitOrder = mNodes[i].getCommitOrder();
				mSource = mNodes[i].getSource();
				mAuthor = mNodes[i].getAuthor();
				mDescription = mNodes[i].getDescription();
				mKeywords = Tools.formatKeywords(mNodes[i].getKeywords());
				mCreationDate = mNodes[i].getCreationDate();
				mLastUpDownloadDate = mNodes[i].getLastUpDownloadDate();
				mVersion = mNodes[i].getVersionLibrary();
			}
			else //check for consistent inheritance
			{
				// language
				mAmbigousInheritance[6] |= (
						(mNodes[0].isLanguage1Inherited() != mNodes[i].isLanguage1Inherited()) |
						(mNodes[0].isLanguage2Inherited() != mNodes[i].isLanguage2Inherited()) |
						(mNodes[0].isLanguage3Inherited() != mNodes[i].isLanguage3Inherited()));
				// use MP3s
				mAmbigousInheritance[7] |= 
						(mNodes[0].isUseMP3sInherited() != mNodes[i].isUseMP3sInherited());			
				// field names
				mAmbigousInheritance[8] |= (
						(mNodes[0].isFieldNamesInherited() != mNodes[i].isFieldNamesInherited()) |
						(mNodes[0].isFieldsToShowInherited() != mNodes[i].isFieldsToShowInherited()));
				// sort config
				mAmbigousInheritance[10] |= (
						(mNodes[0].isSortConfigInherited() != mNodes[i].isSortConfigInherited()) |
						(mNodes[0].isOrderByInherited() != mNodes[i].isOrderByInherited()));
				// prefix
				mAmbigousInheritance[13] |=
						(mNodes[0].isPrefixInherited() != mNodes[i].isPrefixInherited());
				// theme name
				mAmbigousInheritance[17] |=
						(mNodes[0].isThemeNameInherited() != mNodes[i].isThemeNameInherited());
				// theme color
				mAmbigousInheritance[18] |=
						(mNodes[0].isThemeColorInherited() != mNodes[i].isThemeColorInherited());
				// theme scaling
				mAmbigousInheritance[19] |=
						(mNodes[0].isThemeScalingInherited() != mNodes[i].isThemeScalingInherited());
				// image size
				mAmbigousInheritance[16] |=
						(mNodes[0].isImageSizeInherited() != mNodes[i].isImageSizeInherited());
				// field styles
				mAmbigousInheritance[9] |=
						(mNodes[0].isFieldStylesInherited() != mNodes[i].isFieldStylesInherited());
				// data folder
				mAmbigousInheritance[15] |=
						(mNodes[0].isDataFolderInherited() != mNodes[i].isDataFolderInherited());
				// hint field
				mAmbigousInheritance[21] |=
						(mNodes[0].isHintFieldInherited() != mNodes[i].isHintFieldInherited()) |
						(mNodes[0].isHintModeInherited() != mNodes[i].isHintModeInherited());
				// extras field
				mAmbigousInheritance[22] |= 
						(mNodes[0].isExtrasFieldInherited() != mNodes[i].isExtrasFieldInherited()) |
						(mNodes[0].isExtrasModeInherited() != mNodes[i].isExtrasModeInherited());
				// audio map
				mAmbigousInheritance[23] |=
						(mNodes[0].isAudioMapInherited() != mNodes[i].isAudioMapInherited());
				// reading replacements
				mAmbigousInheritance[24] |=
						(mNodes[0].isReadingReplacementsInherited() != mNodes[i].isReadingReplacementsInherited());
				// enable auto reads
				mAmbigousInheritance[38] |=
						(mNodes[0].isEnableAutoReadsInherited() != mNodes[i].isEnableAutoReadsInherited());
				// answer mode
				mAmbigousInheritance[12] |=
						(mNodes[0].isAnswerModeInherited() != mNodes[i].isAnswerModeInherited());
				// play steps
				mAmbigousInheritance[37] |=
						(mNodes[0].isPlayStepsInherited() != mNodes[i].isPlayStepsInherited());
				// first intervals
				mAmbigousInheritance[25] |=
						(mNodes[0].isFirstIntervalsInherited() != mNodes[i].isFirstIntervalsInherited());
				// default difficulty
				mAmbigousInheritance[26] |=
						(mNodes[0].isDefaultDiffInherited() != mNodes[i].isDefaultDiffInherited());
				// easy bonus
				mAmbigousInheritance[27] |=
						(mNodes[0].isEasyBonusInherited() != mNodes[i].isEasyBonusInherited());
				// interval modifier
				mAmbigousInheritance[28] |=
						(mNodes[0].isIntervalModInherited() != mNodes[i].isIntervalModInherited());
				// learning level
				mAmbigousInheritance[29] |=
						(mNodes[0].isLearningLevelInherited() != mNodes[i].isLearningLevelInherited());
				// commit order
				mAmbigousInheritance[30] |=
						(mNodes[0].isCommitOrderInherited() != mNodes[i].isCommitOrderInherited());
				// description
				mAmbigousInheritance[2] |=
						(mNodes[0].isDescriptionInherited() != mNodes[i].isDescriptionInherited());
				// keywords
				mAmbigousInheritance[36] |=
						(mNodes[0].isKeywordsInherited() != mNodes[i].isKeywordsInherited());
					
				// Runs after the inheritance flags: every value that differs from node 0 becomes
				// the ambiguous text or -3, and its inheritance flag is cleared, since the row
				// already reads ambiguous.
				mNodeName = ambiguous;
				if (mWizMod != mNodes[i].getWizModDirect())
					mWizMod = -3;
				if (mDirection != getDirection(mNodes[i].getWizModDirect(), mNodes[i].getMappingName()))
					mDirection = -3;
				if (!mFeatures.equals(mNodes[i].getFeatures()))
					mFeatures = ambiguous;
				if (!mLanguages[0].equals(mNodes[i].getLanguage1()))
				{	mLanguages[0] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				if (!mLanguages[1].equals(mNodes[i].getLanguage2()))
				{	mLanguages[1] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				if (!mLanguages[2].equals(mNodes[i].getLanguage3()))
				{	mLanguages[2] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				
				// MP3 flags are compared per slot; one null array only clears the flag.
				int[]thisUseMP3s = mNodes[i].getUseMP3s();
				if ((thisUseMP3s != null) && (mUseMP3s != null))
					for (int j=0;j<mUseMP3s.length;j++)
					{	if (mUseMP3s[j] != thisUseMP3s[j]) mUseMP3s[j] = -3;	
					}
				else if (((thisUseMP3s != null) && (mUseMP3s == null)) ||
						((thisUseMP3s == null) && (mUseMP3s != null)))
					mAmbigousInheritance[7] = false;
				
				if (mFieldN != mNodes[i].getFieldsToShow())
				{	mFieldN = -3;
					mAmbigousInheritance[8] = false;
				}
				// Field names and styles are compared for all eight fields.
				for (int j=0;j<8;j++)
					if (!mFieldNames[j].equals(mNodes[i].getFieldNames()[j]))
					{	mFieldNames[j] = ambiguous;
						mAmbigousInheritance[8] = false;
					}
				if (!mSortConfig.equals(mNodes[i].getSortConfig()))
				{	mSortConfig = ambiguous;
					mAmbigousInheritance[10] = false;
				}
				if (!mOrderBy.equals(mNodes[i].getOrderBy()))
				{	mOrderBy = ambiguous;
					mAmbigousInheritance[10] = false;
				}
					
				if (mFamilyStackId != mNodes[i].getFamilyStackId())
					mFamilyStackId = -3;
					
				if (!mMappingName.equals(mNodes[i].getMappingName()))
					mMappingName = ambiguous;

				if (!mPrefix.equals(mNodes[i].getPrefix()))
				{	mPrefix = ambiguous;
					mAmbigousInheritance[13] = false;
				}
				if (!mThemeName.equals(mNodes[i].getThemeName()))
				{	mThemeName = ambiguous;
					mAmbigousInheritance[17] = false;
				}
				
				if (!mThemeColor.equals(mNodes[i].getThemeColor()))
				{	mThemeColor = ambiguous;
					mAmbigousInheritance[18] = false;
				}

				if (mThemeScaling != mNodes[i].getThemeScaling())
				{	mThemeScaling = -3;
					mAmbigousInheritance[19] = false;
				}

				if (!mImageSize.equals(mNodes[i].getImageSize()))
				{	mImageSize = ambiguous;
					mAmbigousInheritance[16] = false;
				}

				for (int j=0;j<8;j++)
					if (!mFieldStyles[j].equals(mNodes[i].getFieldStyles()[j]))
					{	mFieldStyles[j] = "A";
						mAmbigousInheritance[9] = false;
					}
					
				if (!mDataFolder.equals(mNodes[i].getDataFolder()))
				{	mDataFolder = ambiguous;
					mAmbigousInheritance[15] = false;
				}
				
				if (mHintField != mNodes[i].getHintField())
				{	mHintField = -3;
					mAmbigousInheritance[21] = false;
				}
				if (mHintMode != mNodes[i].getHintMode())
				{	mHintMode = -3;
					mAmbigousInheritance[21] = false;
				}
				
				if (mExtrasField != mNodes[i].getExtrasField())
				{	mExtrasField = -3;
					mAmbigousInheritance[22] = false;
				}
				if (mExtrasMode != mNodes[i].getExtrasMode())
				{	mExtrasMode = -3;
					mAmbigousInheritance[22] = false;
				}
				
				// Audio maps differing in length or any entry become the sentinel instance.
				int[]thisAudioMap = mAudioMap;
				int[]thatAudioMap = mNodes[i].getAudioMap();
				if (thisAudioMap.length != thatAudioMap.length)
				{	mAudioMap = FLAG_AMBIGOUS_INTS;
					mAmbigousInheritance[23] = false;
				}
				else
					for (int j=0;j<thisAudioMap.length;j++)
						if (thisAudioMap[j] != thatAudioMap[j])
						{	mAudioMap = FLAG_AMBIGOUS_INTS;
							mAmbigousInheritance[23] = false;
						}
				
				if (!TextUtils.equals(mReadingReplacements, mNodes[i].getReadingReplacements()))
				{	mReadingReplacements = ambiguous;
					mAmbigousInheritance[24] = false;
				}

				if (mEnableAutoRead != mNodes[i].getEnableAutoRead())
				{	mEnableAutoRead = -3;
					mAmbigousInheritance[38] = false;
				}
				
				if (mAnswerMode != mNodes[i].getAnswerMode())
				{	mAnswerMode = -3;
					mAmbigousInheritance[12] = false;
				}

				if (mExtraButtonFlags != mNodes[i].getExtraButtonFlags())
				{	mExtraButtonFlags = -3;
				}
				
				if (!mPlaySteps.equals(mNodes[i].getPlaySteps()))
				{	mPlaySteps = ambiguous;
					mAmbigousInheritance[37] = false;
				}
				
				if (mAutoAwake != mNodes[i].getAuto())
					mAutoAwake = -3;
					
				if (mFirstIntervals != mNodes[i].getFirstIntervals())
				{	mFirstIntervals = -3;
					mAmbigousInheritance[25] = false;
				}
				
				if (mDefaultDiff != mNodes[i].getDefaultDiff())
				{	mDefaultDiff = -3;
					mAmbigousInheritance[26] = false;
				}
					
				if (mEasyBonus != mNodes[i].getEasyBonus())
				{	mEasyBonus = -3;
					mAmbigousInheritance[27] = false;
				}

				if (mIntervalMod != mNodes[i].getIntervalMod())
				{	mIntervalMod = -3;
					mAmbigousInheritance[28] = false;
				}

				if (mLearningLevel != mNodes[i].getLearningLevel())
				{	mLearningLevel = -3;
					mAmbigousInheritance[29] = false;
				}

				if (mCombinedLL != mNodes[i].getCombinedLL(null))
				{	mCombinedLL = -3;
					mAmbigousInheritance[29] = false;
				}

				if (mCommitOrder != mNodes[i].getCommitOrder())
				{	mCommitOrder = -3;
					mAmbigousInheritance[30] = false;
				}

				if (!mSource.equals(mNodes[i].getSource()))
					mSource = ambiguous;
				
				if (!mAuthor.equals(mNodes[i].getAuthor()))
					mAuthor = ambiguous;
				
				if (mCreationDate != mNodes[i].getCreationDate())
					mCreationDate = -3;

				if (!mDescription.equals(mNodes[i].getDescription()))
				{	mDescription = ambiguous;
					mAmbigousInheritance[2] = false;
				}
				
				if (!mKeywords.equals(Tools.formatKeywords(mNodes[i].getKeywords())))
				{	mKeywords = ambiguous;
					mAmbigousInheritance[36] = false;
				}

				if (mLastUpDownloadDate != mNodes[i].getLastUpDownloadDate())
					mLastUpDownloadDate = -3;
			
				if (mVersion != mNodes[i].getVersionLibrary())
					mVersion = -3;
			}
		
		// A single typed node whose features differ from its type's defaults shows the features
		// row.
		if ((nNodesToConfig==1) && (mWizMod>=0) && (mDirection > 0) &&
				!mNodes[0].getFeatures().equals(Constants.STACK_TYPE_FEATURES[mWizMod]))
			mShowFeatures = true;
	}

	public static int getDirection(int wizMod, String name)
	{
		// Maps a mapping name to a direction for the type: e.g. type 0 with 'Basic 2»1' gives 2,
		// 'Undefined' 0, unknown -1.
		switch (wizMod)
		{
			case 0:
				if (name.equals("Basic 1\u00bb2"))		return 1;
				if (name.equals("Basic 2\u00bb1"))		return 2;
				if (name.equals("Basic 3\u00bb1"))		return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			case 1:
				if (name.equals("Extended 1,3\u00bb2"))	return 1;
				if (name.equals("Extended 2,3\u00bb1"))	return 2;
				if (name.equals("Extended 3,2\u00bb1"))	return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			case 2: 
				if (name.equals("Basic 1\u00bb2"))		return 1;
				if (name.equals("Extended 1,3\u00bb2"))	return 1;
				if (name.equals("Basic 2\u00bb1"))		return 2;
				if (name.equals("Extended 2,3\u00bb1"))	return 2;
				if (name.equals("Undefined"))			return 0;
				return -1;
				
			case 3: 
				if (name.equals("Language 1\u00bb3+2"))	return 1;
				if (name.equals("Language 1\u00bb2,3"))	return 1;
				if (name.equals("Language 3+2\u00bb1"))	return 2;
				if (name.equals("Language 2\u00bb1,3"))	return 2;
				if (name.equals("Undefined"))			return 0;
				return -1;
				
			case 4:
				if (name.equals("Language 1\u00bb2,3"))	return 1;
				if (name.equals("Language 2\u00bb1,3"))	return 2;
				if (name.equals("Language 3\u00bb1,2"))	return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			case 5:
				// every name except "Undefined" gives direction 1
				if (name.equals("Undefined"))			return 0;
				return 1;

			case 6: 
				if (name.equals("Verb 1\u00bb7+2"))		return 1;
				if (name.equals("Verb 7+2\u00bb1"))		return 2;
				if (name.equals("Verb 4\u00bb1,2"))		return 4;
				if (name.equals("Verb 1,2\u00bb4"))		return 5;
				if (name.equals("Verb Table"))			return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			default: return -1;
		}
	}

	public static int getWizMod(String mName, int wizMod)
	{
		// Sets the type from the mapping name: e.g. 'Language 1»2,3' gives 4; basic names and
		// 'Undefined' keep the given type; unknown names give -1.
		if (mName.equals("Language 1\u00bb3+2"))	wizMod=3;
		else if (mName.equals("Language 3+2\u00bb1"))wizMod=3;
		else if (mName.equals("Language 1\u00bb2,3"))wizMod=4;
		else if (mName.equals("Language 2\u00bb1,3"))wizMod=4;
		else if (mName.equals("Language 3\u00bb1,2"))wizMod=4;
		// Basic names and "Undefined" keep the given mode
		else if (mName.equals("Basic 1\u00bb2"))	;
		else if (mName.equals("Basic 2\u00bb1"))	;
		else if (mName.equals("Undefined"))		;
		else if (mName.equals("Basic 3\u00bb1"))	;
		else if (mName.equals("Extended 1,3\u00bb2"))wizMod=1;
		else if (mName.equals("Extended 2,3\u00bb1"))wizMod=1;
		else if (mName.equals("Extended 3,2\u00bb1"))wizMod=1;
		else if (mName.equals("Verb 1\u00bb7+2"))	wizMod=6;
		else if (mName.equals("Verb 7+2\u00bb1"))	wizMod=6;
		else if (mName.equals("Verb 4\u00bb1,2"))	wizMod=6;
		else if (mName.equals("Verb 1,2\u00bb4"))	wizMod=6;
		else if (mName.equals("Verb Table"))		wizMod=6;
		else										wizMod=-1;
		return wizMod;
	}
	
	public void addCurrentToUndoList()
	{
		addCurrentToUndoList(getCurrentString());
	}
	
	public void addCurrentToUndoList(String aStr)
	{
		// Adds only when different from the newest entry, then clears redo.
		if (mUndoList.size() == 0 || !mUndoList.get(mUndoList.size()-1).equals(aStr))
			mUndoList.add(aStr);

		mRedoList=new ArrayList<String>();
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
	}

	public boolean undoLastAction()
	{
		if (mUndoList.size() > 0)
		{
			// e.g. undo [A, B, C] with current C: redo gets C, C is dropped, B is applied, leaving
			// [A].
			int ii=mUndoList.size()-1;
			String aStr=getCurrentString();
			mRedoList.add(aStr);
			while (ii >= 0 && mUndoList.get(ii).equals(aStr))
			{
				mUndoList.remove(ii);
				ii--;
			}
			if (ii >= 0)
			{
				analyseUndoString(mUndoList.get(ii));
				mUndoList.remove(ii);
			}
		
			mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
			mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
			return true;
		} else
		{
			return false;
		}
	}

	public boolean redoLastAction()
	{
		if (mRedoList.size() > 0)
		{
			// Drops redo entries equal to the current state, pushes it to undo and applies the
			// newest different entry.
			int ii=mRedoList.size()-1;
			String aStr=getCurrentString();
			while (ii >= 0 && mRedoList.get(ii).equals(aStr))
			{
				mRedoList.remove(ii);
				ii--;
			}
			
			mUndoList.add(aStr);
			if (ii >= 0)
			{
				analyseUndoString(mRedoList.get(ii));
				mRedoList.remove(ii);
			}
			
			mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
			mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
			return true;
		} else
		{
			return false;
		}
	}

	public String getUndoListString()
	{
		StringBuilder aSb=new StringBuilder();
		for (String aStr:mUndoList)
		{
			aSb.append("\u00A7\u00A7\u00A7");
			aSb.append(aStr);
		}
		// Joins entries with three section signs; no entries give an empty string.
		return (aSb.length() > 0 ? aSb.substring("\u00A7\u00A7\u00A7".length()) :"");
	}

	public String getRedoListString()
	{
		StringBuilder aSb=new StringBuilder();
		for (String aStr:mRedoList)
		{
			aSb.append("\u00A7\u00A7\u00A7");
			aSb.append(aStr);
		}
		return (aSb.length() > 0 ? aSb.substring("\u00A7\u00A7\u00A7".length()):"");
	}

	public void restoreUndoList(String aStr)
	{
		// Splitting drops trailing empty entries.
		String[] aTab = aStr.split("\u00A7\u00A7\u00A7");
		mUndoList=new ArrayList<String>();
		for (String aStr2:aTab)
			mUndoList.add(aStr2);
	}

	public void restoreRedoList(String aStr)
	{
		String[] aTab = aStr.split("\u00A7\u00A7\u00A7");
		mRedoList=new ArrayList<String>();
		for (String aStr2:aTab)
			mRedoList.add(aStr2);
	}

	public void analyseUndoString(String aStr)
	{
		// Needs one part per configured node; each node parses its own save string.
		String Tab[]=aStr.split("#y\u00A7");
		
		for (int ii=0; ii < nNodesToConfig; ii++)
			mNodes[ii].analyseSavedString(Tab[ii]);
		
		readNodeVarToLocal();
		
		updateDisplay();
	}

	private boolean inCartoonMode()
	{
		// The lower 16 bits of the reference count: e.g. 0x10005 gives 5, so cartoon mode lasts
		// below 13 unique days, or always in debug mode.
		return Settings.sUniqueDaysUsed < 8+(Settings.sSmileyManUniqueDaysRef & 0xffff) || Settings.sDebugMode;
	}
	
	@Override
	protected void initBubbleGroup()
	{
		super.initBubbleGroup();
		// The bubble shows the first tip on a crossed background.
		mBubbleTextSwitcher.setBackgroundResource(R.drawable.info_bulb_cross);
		mBubbleTextSwitcher.setText(Tools.enrichText(mContext, mCartoonTexts[0], !Tools.sIsPhablet));
	}
}
