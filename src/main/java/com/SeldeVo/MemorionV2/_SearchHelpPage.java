/*
 * Searches and browses the app's help texts (all help pages, FAQs, glossary, preference help,
 * tips) and hands card, filter and stack searches on to the item list page. onCreate reads the
 * intent extras and calls setType, which fills mToSearchIds and mToShowIds. It then has
 * initHelpTextsToSearch split each string resource into title, config and content before
 * showListWOSearch fills the list. Typing runs searchTexts, which scores entries and passes them
 * to showResults. Tapping a row in onListItemClick either shows the text in the result panel or
 * expands a menu category. Dialog outcomes return through onDismiss, keyed by mComCode, and much
 * state (position, id list, caption, config) is shared through static fields of Alerts.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.lang.Integer;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click, long-click, touch and dismiss listener, so every UI callback
 * lands here. onClick, onLongClick, onListItemClick and the title-drag part of onTouch check
 * mEnableContextHelp first, and while that mode is on they show context help instead of acting.
 */
public class _SearchHelpPage extends MemoListActivity implements
        View.OnClickListener,
		DialogInterface.OnDismissListener,
        View.OnLongClickListener,
		View.OnTouchListener
{
	private static String TAG = "SearchHelpPage";

	/**
	 * Indexed by search type 0 to 8, like EMPTY_TEXT_IDS, HELP_IDS, HELP_HIST_IDS and
	 * TYPE_ICON_IDS, which all hold nine entries in the same order; a zero entry means no hint for
	 * that type.
	 */
	public static final int[] HINT_IDS = {
            R.string.search_in_card_texts_hint,
            0,
            R.string.search_in_stacks_hint,
            R.string.search_in_all_help_texts_hint,
            R.string.search_in_faqs_hint,
            R.string.search_in_glossary_hint,
            R.string.search_in_preferences_hint,
            R.string.beginner_hint,
            R.string.translate_text_hint
    };
    /**
     * For types 3 to 6 this id is both the empty-list text and, through gotoSearchHelp and
     * setType, the fallback help id; zero leaves the current empty text and help id unchanged.
     */
    public static final int[] EMPTY_TEXT_IDS = {
            0,
            0,
            0,
            R.string.hint_search_help,
            R.string.hint_search_faqs,
            R.string.hint_search_glossary,
            R.string.hint_search_prefs,
            0, 0
    };

	/**
	 * String resource ids searched per type. Null rows belong to types that never list texts here,
	 * and setType turns a null row into an empty array. Rows 4 to 6 start with a title id
	 * prepended by Tools.appendInts, which is why the sort in initHelpTextsToSearch leaves index 0
	 * in place. Row 6 is reassigned at runtime by onCreate and gotoSearchHelp to match the user
	 * mode.
	 */
	public static final int[][] HELP_IDS = {
				null,
				null,
				null,
				Constants.ALL_HELP_PAGES,
				Tools.appendInts(R.string.faq_title, Constants.FAQS),
				Tools.appendInts(R.string.glossary_title, Tools.appendInts(Constants.GLOSSARY, Constants.GLOSSARY_INDEX)),
				Tools.appendInts(R.string.prefs_title, Constants.PREF_PAGE_HELP),
				null,
				null
            };
	public static final String[] HELP_HIST_IDS = {
				"ct",
				"fl",
				"st",
				"ah",
				"faq",
				"gl",
				"pr",
				"bh",
				"tr"
            };
	/**
	 * Per-type reduced and full lists for the user-mode toggle; onCreate fills rows 4 to 6, and
	 * the other rows stay empty arrays.
	 */
	public static final int[][] HELP_AM_IDS = new int[HELP_IDS.length][0];
	/**
	 * clone copies only the outer array, so both tables start out holding the same empty inner
	 * arrays; onCreate then assigns rows 4 to 6 of each one separately.
	 */
	public static final int[][] HELP_EM_IDS = HELP_AM_IDS.clone();

	/**
	 * Static, so the full-screen choice and the help-only flag carry over from one opening of the
	 * page to the next within the process; mHelpOnly must be static because the static
	 * getTypeDialog reads it.
	 */
	private static boolean mFullScreen = false;
	private static boolean mHelpOnly = false;

	// Animations
	private static Animation mShiftInFromLeft = null;
	/**
	 * Loaded lazily by initAnimations and kept static, so each pair is created once per process
	 * and then reused.
	 */
	private static Animation mShiftOutToLeft = null;
	private static Animation mShiftInFromRight = null;
	private static Animation mShiftOutToRight = null;

	// UI components
	private DialogInterface.OnDismissListener mOnDismissListener;
	private EditText mSearchEdit;
	private ImageButton mSearchTypeButton;
	private ImageButton mHistoryButton;
	private TextView mEmptyView;
	private TextView mDetailsView;
	private Button mPrefButton;
	private ImageButton mUserModeButton;
	private ImageButton mScreenButton;
	private ImageButton mLanguageButton;
	private ImageButton mHelpButton;
	private ListView mListView;
	private ImageButton mTitleImageButton;
	private LinearLayout mSearchGroup;
	private ScrollView mScrollView;
	private RelativeLayout mResultGroup;
	private TextSwitcher mTextSwitcher;
    protected LinearLayout mPageGroup;
    private RelativeLayout mListGroup;

    private ImageButton mPrevButton;
	private ImageButton mNextButton;

    // Constants
	private static int mResultsMaxHeight = -1;
	private static int mResultsMaxWidth = -1;
	private static int mResultsHeight = -1;
	private static int mResultsWidth = -1;

	private final int AR_MANUAL = 0;

	/**
	 * searchTexts packs a hit into one int as index + (score << SCORE_SHIFT), so ordering the ints
	 * orders by score first, and INDEX_MASK (4095) recovers the index. Example: index 7 with score
	 * 6 gives 7 + 24576 = 24583, and 24583 & 4095 = 7. Indexes must stay below 4096 or they spill
	 * into the score bits.
	 */
	private final int SCORE_SHIFT           = 12;
	private final int INDEX_MASK            = (1<<SCORE_SHIFT)-1;
	/**
	 * Milliseconds used for the fade animations built in initAnimations.
	 */
	private final int SHIFT_DURATION        = 500;
	private final int SHIFT_LONG_DURATION   = 1300;

	/**
	 * Values for mListMode; onCreate picks LM_SEARCH_ITEMS or LM_MAIN_HELP from the
	 * showListWOSearch extra.
	 */
	private final int LM_RESULTS         = 0;
	private final int LM_SEARCH_ITEMS    = 1;
	private final int LM_MAIN_HELP       = 2;
	private final int LM_INTRODUCTION    = 3;
	private final int LM_TUTORIAL        = 4;
	private final int LM_FAQS            = 5;
	private final int LM_GLOSSARY        = 6;
	private final int LM_FEATURES        = 7;
	private final int LM_PAGE_HELP       = 8;
	private final int LM_HELP_VIDEOS    = 9;
	private final int LM_HELP_MANUAL    = 10;
	private final int LM_HELP_DEVELOPER = 11;

    /**
     * Main menu positions as numbered in the "LM" config tags. Position p is row p + 1 of
     * MAIN_HELP_IDS, and HELP_MENU_IDS[p] holds the ids inserted beneath it starting at row p + 2.
     * The named ones are handled separately in onListItemClick and are not expanded inline.
     */
    private final int MS_BASICS = 0;
    private final int MS_FAQ = 2;
    private final int MS_GLOSSARY = 3;
    private final int MS_PREFERENCES = 4;
    private final int MS_USER_MODE_FEATURES = 5;
    private final int MS_PAGE_HELP = 6;
    private final int MS_MANUAL = 8;
    private final int MS_HELP_DEVELOPER = 9;

    /**
     * Row 0 is the menu title. Rows 1 to 10 line up with HELP_MENU_IDS entries 0 to 9: basics,
     * tutorial, FAQs, glossary, preferences, features, page help, videos, manual and developer.
     */
    private final int[] MAIN_HELP_IDS  = {
            R.string.hmi_main_menu,
            R.string.hmi_basics,       R.string.hmi_tutorial,
            R.string.hmi_faqs,         R.string.hmi_glossary,
            R.string.hmi_preferences,  R.string.hmi_features,
            R.string.hmi_page_help,    R.string.hmi_help_videos,
            R.string.hmi_help_manual,  R.string.hmi_help_developer
    };
            
    /**
     * The "TT" branch of onListItemClick acts on numbers 0, 4, 5 and 6 and ignores the rest.
     */
    private final int[] TUTORIAL_HELP_IDS = {
            R.string.hti_step_by_step,
            R.string.tutorial_help,
            R.string.tutorial_2_help,
            R.string.expert_tutorial_help,
            R.string.hti_intro_video,
            R.string.hti_tutorial_video,
            R.string.hti_tips_and_tricks
    };

    private final int[] PAGE_HELP_IDS  = {
            R.string.hpi_0, R.string.hpi_1, R.string.hpi_2, R.string.hpi_3, R.string.hpi_4,
            R.string.hpi_5, R.string.hpi_6, R.string.hpi_7, R.string.hpi_8, R.string.hpi_9,
            R.string.hpi_10,R.string.hpi_11,R.string.hpi_12,R.string.hpi_13,R.string.hpi_14
    };

    private final int[] VIDEO_IDS = {
            R.string.hvi_0, R.string.hvi_1, R.string.hvi_2, R.string.hvi_3, R.string.hvi_4,
            R.string.hvi_5, R.string.hvi_6, R.string.hvi_7, R.string.hvi_8
    };

    /**
     * Sub-lists per main menu position. The manual and developer rows hold null because they act
     * directly instead of expanding.
     */
    private final int[][] HELP_MENU_IDS = new int[][] {
            Constants.HELP_BASICS,
            TUTORIAL_HELP_IDS,
            Constants.FAQS,
            Constants.GLOSSARY,
            Constants.PREF_PAGE_HELP_EM,
            Constants.ALL_FEATURES,
            PAGE_HELP_IDS,
            VIDEO_IDS,
            null,
            null
    };

    /**
     * Image shown on the search type button, by type.
     */
    private final int[] TYPE_ICON_IDS = {
            R.drawable.ic_action_card,
            R.drawable.ic_button_filter,
            R.drawable.ic_button_stack,
            R.drawable.ic_simple_help,
            R.drawable.ic_button_faq,
            R.drawable.ic_button_glos,
            R.drawable.ic_simple_prefs,
            R.drawable.ic_action_beginner,
            R.drawable.ic_button_lookup
    };

	// Runtime data
	private int[] mHelpIds;
	private boolean mAutoSelect;
	private boolean mShowKeyboard;
	private boolean mShowListWOSearch;
	private int mHelpId;
	private int mHintId;
	private CardNode mNode = null;
	private boolean mRemoveSpacesAtEnd;
	private String[] mSelections;
	private String[] mSelectionComments;
	private boolean mBackTurned = false;
	final Handler mHandler = new Handler();
	private String[] mMoreSelections = null;
	private int mHintId2;
	private View mInitialContextHelpView = null;
	private int mContextHelpFlag = 0;
	private int mSearchType = -1;
	private int mListMode = LM_SEARCH_ITEMS;
	/**
	 * -1 outside the help menu, 0 on the main menu, 1 inside a list opened from it (FAQs,
	 * glossary, preferences, tips), 2 inside a page help chapter. onBackPressed uses it to decide
	 * how far to go back.
	 */
	private int mMenuLevel = -1;
	/**
	 * Main menu position whose sub-list is currently expanded inline, or -1 when none is.
	 */
	private int mMenuSelected = -1;
	private boolean mShowAMIds = false;
	/**
	 * Help ids of the current search hits in score order; onListItemClick uses them instead of
	 * mToShowIds while the search text is non-empty.
	 */
	private int[] mResultIds;
	/**
	 * Ids behind the plain list rows, so row n shows mToShowIds[n].
	 */
	private int[] mToShowIds;
	/**
	 * Full and reduced variants of the shown list. Both are null when setType set up no toggle,
	 * and the user mode button then does nothing.
	 */
	private int[] mToShowAMIds;
	private int[] mToShowEMIds;
	/**
	 * Inclusive first and last list positions that prev and next may step through. Null lets them
	 * run over the whole list, but it keeps both buttons hidden, since their visibility tests
	 * require a range.
	 */
	private int[] mHelpIdRange = null;
	private String mSearchText = "";
    private int[] mCustomIds;
    /**
     * Parallel to mTitles, mTitlesForSort, mConfigs, mContents and the second-language arrays.
     * Index i in each refers to the same help entry, so every reordering must swap all of them
     * together.
     */
    private int[] mToSearchIds;
	private String[] mTitles = null;
    private String[] mTitles2 = null;
	private String[] mTitlesForSort = null;
	private String[] mTitles2ForSort = null;
	private String[] mConfigs = null;
	private String[] mContents = null;
	private String[] mContents2 = null;
	private TextView mTitleHelp;
	/**
	 * Filled by the TextSwitcher factory; mTextViewPos counts how many views it has made so far.
	 */
	private TextView[] mTextViews;
	private int mTextViewPos = 0;
	private boolean mHintMissingEmailShown = false;
	private CharSequence mResultText = "";
	private CharSequence mResultTextDlg = "";
	private int nEditClicks = 0;
	/**
	 * Selects what onDismiss does when a dialog closes or code calls it with null: 134 context
	 * help, 198 manual, 279 history pick, 287 video, 419 search type. mComStage numbers the step
	 * within a multi-step code.
	 */
	private int mComCode = 0;
	private int mComStage = 0;
    CharSequence[] mSeqsToAnim = null;
    /**
     * mSeqsToShow is the list's current content; Alerts.mHelpPos indexes it when rows are
     * highlighted and when prev and next are bounded.
     */
    CharSequence[] mSeqsToShow = null;
	private boolean mIsPaused = false;
	private ArrayList<Integer> mBgs = null;
	/**
	 * Raw touch coordinate from the previous title drag step, where -10000 means no drag yet.
	 * Landscape tests >= 0 and portrait tests >= -5000, so both treat the reset value as the start
	 * of a new drag.
	 */
	private int mLastHelpTitlePos = -10000;
	private int mResultTopPos = -1;
	private int mResultLeftPos = -1;
    String[] mToShowConfigs = null;
	private CardDatabase mDatabase;
    private SearchHelpTask mTask = null;
    private int mProgressTextId = 0;
    private boolean ANIMATE_RESULT_GROUP = true;
    private int RESULT_ANIMATION_DURATION = 150;
    /**
     * True while an ExpandAnimation runs; setResultGroupVisibility drops requests until the
     * animation's after-runnable clears it.
     */
    private boolean mAnimationActive = false;
    private boolean mEnableContextHelp = false;

    /**
     * Views are looked up and wired first and setType runs last, because setType sets icons, hints
     * and the edit text and fills the list. Intent extras choose the search type, the ids to show,
     * the summary and help ids, and whether the keyboard opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.configOrientationChange(this);
        Tools.isLargeScreenWidth(mActivity);
        Intent intent = getIntent();

        setContentView(R.layout.search_help_page);
        mContext = this;

        mOnDismissListener = this;
        // The database comes from the item list page's static field, not from the intent.
        mDatabase = _ItemListPage.sDatabase;
        // Builds the full and reduced lists for FAQs and glossary by dropping entries tagged as
        // expert, while preferences use a prepared reduced list. removeExpertIds reads string
        // resources, so it needs the activity context.
        HELP_EM_IDS[4] = HELP_IDS[4];
        HELP_AM_IDS[4] = removeExpertIds(HELP_IDS[4]);
        HELP_EM_IDS[5] = HELP_IDS[5];
        HELP_AM_IDS[5] = removeExpertIds(HELP_IDS[5]);
        HELP_EM_IDS[6] = HELP_IDS[6];
        HELP_AM_IDS[6] = Constants.PREF_PAGE_HELP_AM;
        Tools.isLargeScreenWidth(this);
        // In non-expert mode the preference list shrinks to its reduced form. The user mode button
        // is looked up only here; elsewhere it stays null, which is why later code checks it
        // before use.
        if (Settings.notExpertMode) {
            HELP_IDS[6] = HELP_AM_IDS[6];
            mUserModeButton = findViewById(R.id.user_mode_button);
        }

		mPageGroup = findViewById(R.id.page);
		mListGroup = findViewById(R.id.list_group);
        mListView = mListGroup.findViewById(android.R.id.list);
        mListView.setCacheColorHint(Tools.sPageColors[0]);
        mPageGroup.setBackgroundColor(Tools.sPageColors[0]);
        mListView.setOnTouchListener(this);
        mListView.setVerticalFadingEdgeEnabled(true);
        mEmptyView = mListGroup.findViewById(android.R.id.empty);
        mListView.setEmptyView(mEmptyView);
        mDetailsView = findViewById(R.id.details_view);
        mDetailsView.setBackgroundColor(Tools.sBarColorBg);

        mSearchGroup = findViewById(R.id.search_group);
        mSearchGroup.setBackgroundColor(Tools.sBarColorBg);

		mResultGroup = findViewById(R.id.result_group);
		mScrollView = findViewById(R.id.scroll_view);

		mSearchEdit = mSearchGroup.findViewById(R.id.search_edit);
        Tools.setEditTextBgFocussed(mSearchEdit);
		mSearchEdit.addTextChangedListener(new SearchTextWatcher());
		mLanguageButton = mSearchGroup.findViewById(R.id.language_button);
		setLanguageButton();
        mSelections = intent.getStringArrayExtra("selections");
        mSelectionComments = intent.getStringArrayExtra("selectionComments");
		int[] helpIds      = intent.getIntArrayExtra("helpIds");
        boolean showTranslation = intent.getBooleanExtra("showAMIds", false);
        int summaryId      = intent.getIntExtra("summaryId", 0);
		mAutoSelect       = intent.getBooleanExtra("autoSelect", true);
		mShowKeyboard     = intent.getBooleanExtra("showKeyboard", false);
        mHelpOnly          = intent.getBooleanExtra("helpOnly", false);
		mShowListWOSearch = intent.getBooleanExtra("showListWOSearch", true);
		mListMode = mShowListWOSearch ? LM_SEARCH_ITEMS : LM_MAIN_HELP;
		int helpId         = intent.getIntExtra("helpId", 0);
		int hintId         = intent.getIntExtra("hintId", 0);
		int searchType     = intent.getIntExtra("searchType", -1);
		String nodePath    = intent.getStringExtra("nodePath");
		// Limit -1 keeps empty trailing path elements when the node path is split.
		if (nodePath != null)
			mNode = _ItemListPage.sTopNode.getNode(nodePath.split("/", -1));
		mTitleImageButton = mSearchGroup.findViewById(R.id.title_image);
		mTitleImageButton.setOnLongClickListener(this);
		// Tour step 13 is the boundary for both settings: up to it the title shows another arrow
		// icon, and from it on the search type button may be used.
		mTitleImageButton.setImageResource((Settings.sTourStep <= 13) ?
				R.drawable.ic_further_left : R.drawable.icon_titlebar_back);
		mSearchTypeButton = mSearchGroup.findViewById(R.id.search_type_button);
		mSearchTypeButton.setOnLongClickListener(this);
		mSearchTypeButton.setOnTouchListener(this);
		mSearchTypeButton.setEnabled(Settings.sTourStep >= 13);
		mSearchEdit.setInputType(intent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT));
		mSearchEdit.setOnClickListener(this);
        mSearchEdit.setOnTouchListener(this);
		mHelpButton = mSearchGroup.findViewById(R.id.help_button);
		mHistoryButton = mSearchGroup.findViewById(R.id.history_button);
		mHistoryButton.setOnLongClickListener(this);

		mTitleHelp = mResultGroup.findViewById(R.id.help_text_title);

        mTitleHelp.setOnTouchListener(this);
        if (Tools.sIsPortrait)
            mTitleHelp.setBackgroundResource(Tools.sDarkerBgColorTopLineId);
        else
            mTitleHelp.setBackgroundColor(Tools.sDarkerBgColor);
		mScrollView = mResultGroup.findViewById(R.id.scroll_view);

		mTextSwitcher = mResultGroup.findViewById(R.id.text_switcher);
		// 4 dp converted to pixels, used as padding for both text views.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
            getResources().getDisplayMetrics());
        mTextViews = new TextView[2];
        mTextViewPos = 0;
        // ViewSwitcher.setFactory calls makeView twice right away, filling mTextViews[0] and [1].
        // That pair of views lets setText cross-fade between the old text and the new one.
        mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                mTextViews[mTextViewPos] = new TextView(mContext);
                mTextViews[mTextViewPos].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mTextViews[mTextViewPos].setTextColor(getResources().getColor(R.color.dlg_text));
                mTextViews[mTextViewPos].setBackgroundColor(getResources().getColor(R.color.help_background));
                mTextViews[mTextViewPos].setPadding(padding, padding, padding, padding);
                return mTextViews[mTextViewPos++];
            }
        });
        mScreenButton = mResultGroup.findViewById(R.id.screen_button);
		mPrefButton = mResultGroup.findViewById(R.id.pref_button);
		mPrevButton = mResultGroup.findViewById(R.id.prev_button);
		mNextButton = mResultGroup.findViewById(R.id.next_button);
        // Starter mode shows a plain title instead of the search controls.
        if (Settings.isStarterMode) {
            mSearchTypeButton.setVisibility(View.GONE);
            findViewById(R.id.title_view).setVisibility(View.VISIBLE);
            mSearchEdit.setVisibility(View.GONE);
            mHistoryButton.setVisibility(View.GONE);
            mLanguageButton.setVisibility(View.GONE);
            mHelpButton.setVisibility(View.GONE);
        }

        // Without an explicit help id, the summary id takes its place.
        if (helpId == 0)
            helpId = summaryId;
        if (mAutoSelect)
            mSearchEdit.selectAll();

		// A synthetic down/up touch pair reaches the edit 100 ms after creation, which focuses it
		// as if the user had tapped it.
		if (mShowKeyboard) {
			new Handler().postDelayed(new Runnable(){
				@Override public void run(){
					mSearchEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					mSearchEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 100);
		}
		setType(searchType, helpId, hintId, summaryId, helpIds, showTranslation);
		Alerts.mShowBlackOnWhite = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mIsPaused = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mIsPaused = true;
	}

	@Override
	public void onBackPressed()
	{
		// Back steps out one level at a time. It first closes the result panel, then leaves a
		// sub-list for the main menu, then collapses an expanded menu item, and only then leaves
		// the page. mHelpIdRange is cleared first so prev and next do not keep the old bounds.
		mHelpIdRange = null;
		clearListEntriesBG();
		if (mResultGroup.getVisibility() == View.VISIBLE) {
            // sDownPosX is zeroed so that onClick(search_edit) keeps the search text; it clears
            // the text when the last touch was recorded more than 80 px in.
            Tools.sDownPosX = 0;
            onClick(R.id.search_edit);
        } else
        if (mMenuLevel > 0) {
            mSearchType = -1;
            // Coming back from a page help chapter (level 2) reopens the main menu with the page
            // help entries expanded from row 8, which is the list the user came from.
            boolean makeHelpPageWithVideosAndManual = (mMenuLevel == 2);
            setType(3, 0, 0, 0, null, false);
            if (makeHelpPageWithVideosAndManual) {
                int[] toInsert = HELP_MENU_IDS[MS_PAGE_HELP];
                mToShowIds = Tools.insertInts(mToShowIds = MAIN_HELP_IDS, toInsert, MS_PAGE_HELP + 2);
                mMenuLevel = 1;
            }
            showListWOSearch();
        } else
        if (mMenuSelected >= 0) {
            onListItemClick(mListView, null, mMenuSelected + 1, 0);
        } else
			super.onBackPressed();

		// The current search is saved to history after any back step.
		if ((mSearchType >= 0) && mSearchEdit.getText().length() > 0)
			Settings.addToHelpSearchHistory(mSearchEdit.getText().toString(), mSearchType);
		// The back arrow turns back to its normal direction on the top-level main menu, or when no
		// result panel is open.
		if (((mSearchType == 3) && mToShowIds.length == MAIN_HELP_IDS.length) ||
			((mSearchType != 3) && mResultGroup.getVisibility() == View.GONE))
			handleBackTurned(false);
	}

	@Override
	public void onClick(View v)
	{
		onClick(v.getId());
	}

	/**
	 * While context help mode is on, every click only shows help for the tapped view.
	 */
	public void onClick(final int viewId)
	{
		Intent intent = getIntent();
        if (mEnableContextHelp) {
			showContextHelp(viewId);
			return;
		}
		switch (viewId)
		{
            case R.id.help_button:
                setEnableContextHelp(true, false);
                break;
			case R.id.search_edit:
				mListGroup.setVisibility(View.VISIBLE);
				mDetailsView.setVisibility((mSearchEdit.getText().length() < 1) ? View.GONE : View.VISIBLE);
				setResultGroupVisibility(View.GONE);
                if (Tools.sDownPosX > 80)
                    mSearchEdit.setText("");
				setLanguageButton();
				break;
            case R.id.history_button:
                // Code 279 makes onDismiss copy the chosen history entry into the edit. With
                // coloured dialogs the list drops down under the edit, as wide as the edit plus
                // the history button.
                mComCode = 279;
				if (Settings.sColorDlgs) {
					Alerts.sDialogPosition = new Rect(mSearchEdit.getLeft(), mSearchGroup.getHeight(), -1, -1);
                    Alerts.sDialogWidth = mSearchEdit.getWidth() + mHistoryButton.getWidth();
                    Alerts.sDialogAllowDim = false;
				}
                Alerts.selectionDialog(mContext, mOnDismissListener, "",
                        Settings.getHelpSearchHistory(mSearchType), false, (Settings.sColorDlgs) ? R.style.pull_down_animation : 0);
				break;
            // On the device marked by a flag in Tools, the button cycles four states: mode 1
            // untranslated, mode 1 translated, mode 2, mode 0, then back to mode 1 untranslated.
            // Other devices only toggle translation. Afterwards the texts are split again in the
            // new language (sorted for the glossary), and an active search is repeated.
            case R.id.language_button:
                if (Tools.isVolkersDevice) {
                    if (Settings.sHelpLanguageMode == 1) {
                        if (Settings.sAreTranslatedTextsActive)
                            Settings.setHelpLanguageMode(2);
                        else
                            Settings.setAreTranslatedTextsActive(true);
                    } else
                    if (Settings.sHelpLanguageMode == 2)
                        Settings.setHelpLanguageMode(0);
                    else {
                        Settings.setHelpLanguageMode(1);
                        Settings.setAreTranslatedTextsActive(false);
                    }
                } else
                    Settings.setAreTranslatedTextsActive(!Settings.sAreTranslatedTextsActive);
                setLanguageButton();
                initHelpTextsToSearch((mSearchType == 5) || (mMenuSelected == MS_GLOSSARY));
                if (mSearchEdit.getText().length() >= 1)
                    searchTexts();
                break;
            case R.id.next_button:
                // Next is allowed while the position is below the range end, capped at the last
                // row. Example: range 3 to 9 with 20 rows stops at 9, and without a range it runs
                // to row 19. The list scrolls one row past the shown entry on small portrait
                // screens (under 4 inches), otherwise two. The highlight waits 250 ms when Alerts
                // reports jumped entries.
                if (((mHelpIdRange != null) && (Alerts.mHelpPos < Math.min(mSeqsToShow.length - 1, mHelpIdRange[1]))) ||
                    ((mHelpIdRange == null) && (Alerts.mHelpPos < mSeqsToShow.length - 1))) {
                    Alerts.showNextHelp(mContext, null, true, false, false, mTitleHelp, mTextSwitcher, mTextViews, false, mSearchText);
                    int offsetPos = (Tools.sIsPortrait && (Tools.sScreenHeightInInch < 4)) ? 1 : 2;
                    mListView.smoothScrollToPosition(Alerts.mHelpPos + offsetPos);
					mHandler.postDelayed(() -> setListViewHighlightAndPref(), !Alerts.sHasJumpedEntries ? 0 : 250);
					mPrevButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos > mHelpIdRange[0])) ? View.VISIBLE : View.INVISIBLE);
                    mNextButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos < Math.min(mSeqsToShow.length - 1, mHelpIdRange[1]))) ?
                            View.VISIBLE : View.INVISIBLE);
                }
                break;
            case R.id.prev_button:
                // Mirror of next: it stops at the range start, or at row 0 when there is no range.
                if (((mHelpIdRange != null) && (Alerts.mHelpPos > mHelpIdRange[0])) ||
                    ((mHelpIdRange == null) && (Alerts.mHelpPos > 0))) {
                    Alerts.showNextHelp(mContext, null, false, false, false, mTitleHelp, mTextSwitcher, mTextViews, false, mSearchText);
                    mListView.smoothScrollToPosition(Alerts.mHelpPos - 1);
					mHandler.postDelayed(() -> setListViewHighlightAndPref(), !Alerts.sHasJumpedEntries ? 0 : 250);
					mPrevButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos > mHelpIdRange[0])) ? View.VISIBLE : View.INVISIBLE);
                    mNextButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos < Math.min(mSeqsToShow.length - 1, mHelpIdRange[1]))) ?
                            View.VISIBLE : View.INVISIBLE);
                }
                break;
			case R.id.screen_button:
                // Full screen hides the list and gives the result panel all remaining height
                // through weight 1. Leaving full screen restores the last measured or dragged
                // height.
                mFullScreen = !mFullScreen;
                mScreenButton.setImageResource(
						mFullScreen ?    R.drawable.ic_button_part_of_screen : R.drawable.ic_button_full_screen);
				mListGroup.setVisibility(mFullScreen ? View.GONE : View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mResultGroup.getLayoutParams();
                if (mFullScreen) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.weight = 1;
                } else {
                    lp.height = mResultsHeight;
                    lp.weight = 0;
                }
                mResultGroup.setLayoutParams(lp);
				break;
			case R.id.search_type_button:
				// Code 419 routes the chosen source to onDismiss; the dialog spans the edit and
				// the buttons beside it.
				mComCode = 419;
				getTypeDialog(mContext, mOnDismissListener, mSearchTypeButton.getLeft(), mSearchGroup.getHeight(),
						mSearchEdit.getWidth() + mSearchTypeButton.getWidth() + mHistoryButton.getWidth() * 2,
						mSearchType, true);
				break;
			case R.id.title_image:
				onBackPressed();
				break;
			case R.id.pref_button:
				// Needs API level 26. The preference key is the text between "[[P." and the next
				// "]]" in the current config, so "[[P.sample]]" gives "sample". It must name a
				// string resource, whose text is passed so the preference page can show that
				// entry. This page finishes after starting it.
				if (Build.VERSION.SDK_INT >= 26) {
					try {
						Tools.logLineNumber(TAG);
						intent = new Intent(this, _PrefPage.class);
						int startPos = Alerts.sConfigText.indexOf("[[P.") + 4;
						int endPos   = Alerts.sConfigText.indexOf("]]", startPos);
						String key = Alerts.sConfigText.substring(startPos, endPos);
						intent.putExtra(key, true);
						int resId = getResources().getIdentifier(key, "string", getPackageName());
						if (resId == 0)
							Alerts.oneButton(mContext, R.string.preference_link_invalid);
						else
						{
							intent.putExtra("showThisProperty", mContext.getString(resId));
							startActivity(intent);
							finish();
						}
					} catch (Exception e) {
						Tools.logProg("Caption: " + Alerts.sHelpCaption);
						Tools.logProg("Config: " + Alerts.sConfigText);
						Tools.handleException(mContext, mHandler, e);
					}
				}
				break;
			case R.id.user_mode_button:
				// The toggle is refused during a search and ignored when setType made no reduced
				// list. It keeps the view steady: starting at the first visible row, it looks up
				// that row's full-list id in the new list. It steps back one row at a time until
				// one is found, then restores the row's pixel offset.
				if (mSearchEdit.getText().length() >= 1) {
					Alerts.shortToast(mContext, R.string.toast_not_available_during_search);
					break;
				}
				if (mToShowAMIds == null) // No expert texts
					break;
				mShowAMIds = !mShowAMIds;
				int firstPos = mListView.getFirstVisiblePosition();
				View firstView = mListView.getChildAt(0);
				int firstTop = (firstView == null) ? 0 : firstView.getTop();
				int toShowId = mToShowIds[firstPos];
				// Change ids
				mToShowIds = mShowAMIds ? mToShowAMIds : mToShowEMIds;
                int pos = -1;
				while (pos < 0) try {
					pos = Tools.findInInts(mToShowIds, mToShowEMIds[firstPos--]);
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e);
					break;
				}
				pos = Math.max(0, pos);
                // Rows 1 to the end form the new prev/next range, skipping the title row.
                mHelpIdRange = new int[]{1, (mSeqsToShow = getSeqsToShow()).length - 1};
				ArrayAdapter<CharSequence> adapterX = new ArrayAdapter<>(
						mContext, R.layout.search_list_item, mSeqsToShow);
				mListView.setAdapter(adapterX);
				mListView.setSelectionFromTop(pos, firstTop);
				mUserModeButton.setImageResource(
						mShowAMIds ? R.drawable.ic_action_expert : R.drawable.ic_action_advanced);
				break;
    	}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
        // Tools.onTouch turns the event into a state code; the codes below are used as Tools
        // delivers them.
        int state = Tools.onTouch(mContext, v, event);
		if (state != -1) {
			Tools.logProg(TAG + ".onTouch: " + state, this, v);
			Log.e("ShiftTitle", ".onTouch: " + state);
		}

		// A gesture on the search type button that handleSearchGesture maps to a type fakes a
		// positive dialog result with that type's label. It then runs onDismiss under code 419,
		// just as if the type had been picked from the dialog.
		if (v == mSearchTypeButton) {
			Alerts.sIntResult = handleSearchGesture(state);
            if (Alerts.sIntResult >= 0) {
                Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
                Alerts.sTextResult = getResources().getStringArray(R.array.search_help_texts_entries)[Alerts.sIntResult];
                mComCode = 419;
                onDismiss(null);
                return true;
            }
			return false;
		}
        switch (state) {
            case 16:
			case 18:
				// In landscape, dragging the panel title sideways resizes the panel; mov adds the
				// finger movement since the last step to any shift of the panel's left edge.
				// Example: last x 500, now 480, left edge unchanged gives mov 20, and the width
				// grows by 20 if still below the maximum; shrinking stops at half the maximum.
				// Moves of 10 px or less are not applied and the anchor stays, so small moves add
				// up.
				if (v == mTitleHelp && !mEnableContextHelp && Tools.sIsLandscape) {
					int mov = 0;
					if (mLastHelpTitlePos >= 0) {
						mov = mLastHelpTitlePos - (int) Tools.sCurrRawX + mResultLeftPos - mResultGroup.getLeft();
						if (((mov < -10) && (mResultsWidth + mov > mResultsMaxWidth / 2)) ||
							((mov >  10) && (mResultsWidth + mov < mResultsMaxWidth))) {
							mResultsWidth += mov;
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mResultGroup.getLayoutParams();
							lp.width = mResultsWidth;
							mResultGroup.setLayoutParams(lp);
							mLastHelpTitlePos = (int) Tools.sCurrRawX;
						}
					} else
						mLastHelpTitlePos = (int) Tools.sCurrRawX;
					mResultLeftPos = mResultGroup.getLeft();
				}
				return true;
            case 17:
            case 19:
				// In portrait, a vertical list swipe of more than 30 px closes the result panel
				// the way back does, keeping the search text. The keyboard is hidden after the
				// click has been handled.
				if ((v instanceof ListView) && Tools.sIsPortrait && !mEnableContextHelp &&
						(Math.abs(Tools.sDownPosY - Tools.sCurrPosY) > 30)) {
					clearListEntriesBG();
					Settings.sLastClickTime = 0;
					Tools.sDownPosX = 0;
					onClick(mSearchEdit);
					mHandler.post(() -> Tools.hideKeyboard(mActivity, mSearchEdit));
				} else
				if (v == mTitleHelp && !mEnableContextHelp && Tools.sIsPortrait && !mFullScreen) {
                    int mov = 0;
                    if (mLastHelpTitlePos >= -5000) {
                        mov = mLastHelpTitlePos - (int) Tools.sCurrRawY + mResultTopPos - mResultGroup.getTop();
                        Log.e("ShiftTitle", mov + "px, lhtp: " + mLastHelpTitlePos + ", currY: " + (int) Tools.sCurrRawY +
                                ", rtp: " + mResultTopPos + ", rgl: " + mResultGroup.getTop());
                        if ((mov < -10 && mResultsHeight + mov > mResultsMaxHeight / 3) ||
                            (mov > 10 && mResultsHeight + mov < mResultsMaxHeight * 90 / 100)) {
                            mResultsHeight += mov;
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mResultGroup.getLayoutParams();
                            lp.height = mResultsHeight;
                            mResultGroup.setLayoutParams(lp);
                            mLastHelpTitlePos = (int) Tools.sCurrRawY;
                        }
                    } else
                        mLastHelpTitlePos = (int) Tools.sCurrRawY;
                    mResultTopPos = mResultGroup.getTop();
                }
                return true;
            // For this state, a press on the title either opens context help for the title or
            // records the panel position as the drag baseline. In the context help case, and for
            // other views, control falls through to reset the drag anchor.
            case 20:
                if (v == mTitleHelp) {
                    if (mEnableContextHelp) {
						Alerts.showContextHelp(mContext, mOnDismissListener, R.string.search_help_title_help);
                    } else {
                        mResultTopPos = mResultGroup.getTop();
                        mResultLeftPos = mResultGroup.getLeft();
                        return true;
                    }
                }
            case 21:
                if (v == mTitleHelp)
                    mLastHelpTitlePos = -10000;
                break;
		}
		return false;
	}

	/**
	 * Either shows the tapped help text in the result panel, or, for rows whose config holds a
	 * category marker, opens, expands or collapses that category.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v, int position, long id)
	{
        // In context help mode a row tap explains the results list or the plain list instead of
        // opening anything.
        if (mEnableContextHelp) {
			Alerts.showContextHelp(this, this, (mSearchEdit.getText().length() >= 1) ?
					R.string.search_help_results_help : R.string.search_help_list_help);
            return;
        }
        // onBackPressed passes a null view to simulate a click, so the superclass hears only about
        // real taps.
        if (v != null) // null = simulated click
			super.onListItemClick(l, v, position, id);
		Alerts.mHelpPos = position;

		// Positions refer to search hits while a search text exists, otherwise to the plain list.
		// The chosen list goes to Alerts.mHelpIds for Alerts.getCurrHelpText and for prev and
		// next.
		if (mSearchText.length() >= 1)
			Alerts.mHelpIds = mResultIds;
		else
			Alerts.mHelpIds = mToShowIds;
		if (position < Alerts.mHelpIds.length) {
			int firstPos  = mListView.getFirstVisiblePosition();
			View firstView = mListView.getChildAt(0);
			// Offset of the tapped row from the top of the first visible row; the sub-list
			// animation uses halfHeight to scroll the tapped row to the top.
			int halfHeight = (v == null) ? 0 :
                    v.getTop() - ((firstView == null) ? 0 : firstView.getTop());
			// Alerts.sHelpCaption and Alerts.sConfigText are read after this call for the entry at
			// Alerts.mHelpPos.
			SpannableStringBuilder seq = Alerts.getCurrHelpText(mContext, false, false, false, mSearchText);
			SpannableStringBuilder mCaption = new SpannableStringBuilder(Alerts.sHelpCaption);
			// A category marker in the config such as "-PH12-" gives catPath "PH12": its first two
			// characters pick the branch below, and the rest, 12, is the menu position. No marker
			// means an ordinary help text.
			Pattern pEmpty = Pattern.compile("-((?:LM||TT|PH|VD)(?:\\d{1,2}))-");
			Matcher mEmpty = pEmpty.matcher(Alerts.sConfigText);
			String catPath = (mEmpty.find()) ? mEmpty.group(1) : "";
			if (catPath.isEmpty()) {
				// A row already showing ▼ is the header of an open sub-list, so tapping it acts as
				// back.
				if ((v != null) && (v instanceof TextView) &&
					((TextView) v).getText().toString().contains("\u25bc")) {
					onBackPressed();
					return;
				}
				// After 300 ms the list scrolls so that two rows below the tapped one become
				// visible.
				mHandler.postDelayed(new Runnable() {
                    @Override
					public void run(){
						mListView.smoothScrollToPosition(position + 2);
					}
				}, 300);
                clearListEntriesBG();
				if (v != null)
	                v.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
				Alerts.highlightText(mCaption, mSearchText, false);
				mTitleHelp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				// prepareAlert returns the formatted text, and five characters or fewer counts as
				// no text available.
				CharSequence makeMenu = Alerts.prepareAlert(null, mContext, mOnDismissListener, mCaption, seq, null,
						Alerts.sConfigText, Alerts.sIconId, null, null, null,
						mTitleHelp, "", true);
                if (makeMenu.length() > 5) {
                    SpannableStringBuilder capSeqReal = new SpannableStringBuilder(mCaption);
                    Alerts.formatTranslatedCaption(capSeqReal);
                    Spannable captionDisplay = new SpannableStringBuilder(
                            Tools.addUserModeIcon(mContext, capSeqReal, true, false, null, mTitleHelp, Alerts.sIconId, false));
                    // A caption ending in "**" has its last character drawn small, raised and in
                    // Alerts.MT_COLOR.
                    if (mCaption.toString().endsWith("**")){
						captionDisplay.setSpan(new RelativeSizeSpan(0.85f),
								captionDisplay.length() - 1, captionDisplay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						captionDisplay.setSpan(new SuperscriptSpan(),
								captionDisplay.length() - 1, captionDisplay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						captionDisplay.setSpan(new ForegroundColorSpan(Alerts.MT_COLOR),
								captionDisplay.length() - 1, captionDisplay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
                    mTitleHelp.setText(captionDisplay);

					mListGroup.setVisibility(mFullScreen ? View.GONE : View.VISIBLE);
					mDetailsView.setVisibility(View.GONE);
                    mPrefButton.setVisibility(((Alerts.sConfigText.contains("[[P.") && !Alerts.sConfigText.contains("[[P.]]")) ?
                            View.VISIBLE : View.INVISIBLE));
                    mPrevButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos > mHelpIdRange[0])) ? View.VISIBLE : View.INVISIBLE);
                    mNextButton.setVisibility(((mHelpIdRange != null) && (Alerts.mHelpPos < Math.min(mSeqsToShow.length - 1, mHelpIdRange[1]))) ?
                            View.VISIBLE : View.INVISIBLE);
                    Alerts.initAnimations(mContext, 0);
                    initAnimations(mContext, 0);
                    Alerts.initAnimations(mContext, 1);
                    mTextSwitcher.setInAnimation(mContext, R.anim.fade_enter);
                    mTextSwitcher.setOutAnimation(mContext, R.anim.fade_exit);
					// Five trailing newlines pad the end of the text. setCurrentText swaps without
					// animation while the panel is hidden, and setText cross-fades when the panel
					// is already open.
					SpannableStringBuilder resultMargin = new SpannableStringBuilder(makeMenu).append("\n\n\n\n\n");
                    if (mResultGroup.getVisibility() == View.GONE)
                        mTextSwitcher.setCurrentText(resultMargin);
                    else
                        mTextSwitcher.setText(resultMargin);
					setResultGroupVisibility(View.VISIBLE);
					Alerts.prepareTextView(mContext, mTitleHelp, (TextView) mTextSwitcher.getCurrentView(),
							resultMargin, false, (Alerts.sLinkStart != null), Alerts.sConfigText);

                    mLanguageButton.setVisibility(View.GONE);
                    // Opening a text saves the search to history and turns the back arrow.
                    Settings.addToHelpSearchHistory(mSearchEdit.getText().toString(), mSearchType);
                    mTitleHelp.setOnTouchListener(this);

                    handleBackTurned(true);
				} else
					Alerts.shortToast(mContext, R.string.no_help_text_available);
			} else {
                // For category rows, the result panel closes and the menu returns to level 0
                // before the branch chooses what to open.
                setResultGroupVisibility(View.GONE);
                if (mUserModeButton != null)
                    mUserModeButton.setVisibility(View.GONE);
                mMenuLevel = 0;
				int menuPosition = Integer.parseInt(catPath.substring(2));
                CharSequence[] main = mSeqsToShow;
				switch (catPath.substring(0, 2)) {
					case "LM":
                        mMenuSelected = menuPosition;
                        // Basics, tutorial, features, page help and video rows expand inline under
                        // the tapped row. FAQ, glossary, preference, manual and developer rows are
                        // handled in the switch below.
                        if (menuPosition != MS_FAQ &&
                            menuPosition != MS_GLOSSARY &&
                            menuPosition != MS_PREFERENCES &&
							menuPosition != MS_HELP_DEVELOPER &&
                            menuPosition != MS_MANUAL
                        ) {
                            int[] toInsert  = HELP_MENU_IDS[menuPosition];
                            if (toInsert == null) {
								mToShowIds = MAIN_HELP_IDS;
								showListWOSearch();
								mHelpIdRange = null;
                                break;
                            }
                            // If the sub-list's first id is already in the list, the row is open
                            // and is collapsed. The list is rebuilt with the entries, which are
                            // then removed from last to first within 300 ms so the indexes of the
                            // rest stay valid. Example: 25 entries give step 3; entry 24 goes at 0
                            // ms and entry 0 at 288 ms, and the list redraws whenever x is a
                            // multiple of 3, the last removal included.
                            if (Tools.contains(mToShowIds, toInsert[0])) {
								mToShowIds = Tools.insertInts(mToShowIds = MAIN_HELP_IDS, toInsert, menuPosition + 2);
								int step = (toInsert.length / 10) + 1;
								mHelpIdRange = null;
                                for (int i = toInsert.length - 1; i >= 0; i--) {
                                    final int x = i;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mToShowIds = Tools.removeInt(mToShowIds, menuPosition + 2 + x);
                                            if (x == 0)
                                                mMenuSelected = -1;
                                            if (x % step == 0)
                                                showListWOSearch();
                                        }
                                    }, ((toInsert.length - 1 - i) * 300) / toInsert.length);
                                }
                                handleBackTurned(false);
                            } else {
								// Otherwise the entries are inserted one by one within 300 ms
								// beneath the tapped row. Example: the tutorial row (position 1)
								// with 7 entries gets them at rows 3 to 9, which also becomes the
								// prev/next range. Step is 1 here, so the list redraws after every
								// insertion.
								mToShowIds = MAIN_HELP_IDS;
                                Alerts.mHelpIds = toInsert;
                                mHelpIdRange = new int[]{menuPosition + 2, menuPosition + 2 + toInsert.length - 1};
                                int step = (toInsert.length / 10) + 1;
                                for (int i = 0; i < toInsert.length; i++) {
                                    final int x = i;
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mToShowIds = Tools.insertInt(mToShowIds, toInsert[x],
                                                    menuPosition + 2 + x);
                                            if (x % step == 0 || x == toInsert.length - 1) {
                                                showListWOSearch();
                                            }
                                        }
                                    }, (i * 300) / toInsert.length);
                                }
								handleBackTurned(true);
                            }
                        } else {
                            switch (menuPosition) {
								// mSearchType is reset to -1 so that setType sees type 3 as a new
								// type and splits the texts of the chosen list again. The
								// animation then moves from the main menu into that list.
								case MS_FAQ:
									mSearchType = -1;
									mMenuLevel = 1;
									setType(3, 0, 0, 0, HELP_IDS[4], true);
									removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(main, position, getSeqsToShow(), firstPos, halfHeight);
									break;
								case MS_GLOSSARY:
									mSearchType = -1;
									mMenuLevel = 1;
									setType(3, 0, 0, 0, HELP_IDS[5], true);
									removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(main, position, getSeqsToShow(), firstPos, halfHeight);
									break;
								case MS_PREFERENCES:
									mSearchType = -1;
									mMenuLevel = 1;
									setType(3, 0, 0, 0, HELP_IDS[6], true);
									removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(main, position, getSeqsToShow(), firstPos, halfHeight);
									break;
                                case MS_MANUAL:
									// With storage available, code 198 at stage 0 runs through
									// onDismiss into comGenerateManual. Without storage, the
									// message appears only when file permission was granted.
									if (FileIo.getSdState(mActivity, false)) {
										mComCode = 198;
										mComStage = 0;
										onDismiss(null);
									} else {
										if (FileIo.sPermissionFileGranted)
											Alerts.noSDAvailable(mContext, "Cannot save Help file.\n\n", false);
									}
                                    break;
								case MS_HELP_DEVELOPER:
									Alerts.showHelpText(mContext, R.string.help_developer_help);
									break;
                            }
						}
						break;
                    // The video position goes to stage 1 of comHelpVideo through onDismiss.
                    case "VD":
                        Alerts.sIntResult = menuPosition;
                        mComCode = 287;
                        mComStage = 1;
                        onDismiss(null);
                        break;
                    case "PH":
                        // Level 2 marks a page help chapter, so back later reopens the main menu
                        // with the page help entries expanded.
                        mSearchType = -1;
                        mMenuLevel = 2;
                        setType(3, 0, 0, 0,
                                Constants.PAGES_HELP_CH[menuPosition], false);
						removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(main, position, getSeqsToShow(), firstPos, halfHeight);
                        break;
                    case "TT":
                        switch (menuPosition) {
							default:
								break;
							case 0:    // Step by Step
								// Step by step is offered only outside expert mode. It sets a
								// context help flag and the item list page's start flag, then
								// closes this page.
								if (Settings.notExpertMode) {
									Settings.setInitialContextHelpFlag(117);
									_ItemListPage.sStartStepByStep = true;
									finish();
								} else
									Alerts.shortToast(mContext, R.string.toast_not_available_in_em, Gravity.TOP);
								break;
							case 4:    // Intro Video
                                showYoutubeVideo("BukBnA28Fvs");
                                break;
							case 5:    // Tutorial Video
								showYoutubeVideo("GB3ItR4CCbE");
								break;
							case 6:    // Tips and Tricks
								// Expert mode lists all tips and other modes the reduced set, each
								// headed by the tips title.
								mSearchType = -1;
								mMenuLevel = 1;
								setType(3, 0, 0, 0,
										Tools.appendInts(R.string.title_tips_and_tricks,
												Settings.isExpertMode ? Constants.ALL_TIPS_AND_TRICKS : Constants.AM_TIPS_AND_TRICKS)
										, true);
								removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(main, position, getSeqsToShow(), firstPos, halfHeight);
								break;
						}
                        break;
                }
			}
		} else {
			// A position beyond the id list is reported through the exception handler, together
			// with the search text, list length and position.
			try {
				throw new Exception("HelpIndex out of range");
			} catch (Exception e) {
				Tools.logProg("mSearchText: " + mSearchText);
				Tools.logProg("mHelpIds.length: " + Alerts.mHelpIds.length);
				Tools.logProg("position: " + position);
				Tools.handleException(mContext, mHandler, e);
			}
		}
	}

	/**
	 * Animates the move from the main menu into a sub-list. The old list is shown with the tapped
	 * row replaced by the new list's header, with ▼ inserted at character 4. On each step the
	 * first x rows of a 20-row window take entries from the new list, while later rows still show
	 * old rows from the tapped one on. The last step shows the full new list, and mHelpIdRange
	 * skips the header row.
	 */
	private void removeFirstEntriesSlowlySoUserCanSeeHowTheyAreRemoved(CharSequence[] main, final int position,
															CharSequence[] showInList, int firstPos, int halfHeight) {
		Math.max(90, Math.min(150, 300 / position));
		mHelpIdRange = new int[]{1, showInList.length - 1};
		int totalSteps = 20;
		// Rows further down animate longer: finalTime is 70 ms per row position, at least 500 ms.
		// Example: position 5 gives 500 ms, so steps start at 250 ms and follow every 40 ms, as i
		// grows by 2 and each unit adds 20 ms.
		int finalTime = Math.max(500, position * 70);
		if (main != null) {
            mSeqsToAnim = main;
            Spannable mainXSpan = new SpannableStringBuilder(showInList[0]).insert(4, "\u25bc");
            mainXSpan.setSpan(new RelativeSizeSpan(1.25f), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSeqsToAnim[position] = mainXSpan;
            final CharSequence[] finalSeqs2 = showInList.clone();
            finalSeqs2[0] = mainXSpan;
            // Padding so that entries beyond the end can be read during the animation
            mSeqsToAnim = Tools.appendCharSequences(mSeqsToAnim, new CharSequence[]{
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", ""});
            ArrayAdapter<CharSequence> adapterX = new ArrayAdapter<>(
            		mContext, R.layout.search_list_item, mSeqsToAnim);
			mListView.setAdapter(adapterX);
			// The selection is restored first and the smooth scroll posted for a later pass, so
			// the scroll starts from the old first visible row.
			mHandler.post(() -> {
				mListView.setSelection(firstPos);
				mHandler.post(() ->
						mListView.smoothScrollBy(halfHeight, finalTime));
			});
			// Steps use odd x = 1, 3, 5 and so on, and x jumps to the new list's last index once i
			// reaches 20. Example: a new list of 8 entries gives steps at i = 1, 3, 5, 7, 9, and
			// the last two are final steps that show all 8 rows.
			for (int i = 1; i < Math.min(totalSteps, showInList.length) + 2; i += 2) {
	            final int x             = (i < totalSteps ? i : showInList.length - 1);
	            final boolean isFinalStep = (x >= showInList.length - 1);
	            mHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
                        CharSequence[] finalSeqs = new CharSequence[isFinalStep ? showInList.length : totalSteps];
                        for (int i = 0; i < finalSeqs.length; i++)
                            if ((i < x) || isFinalStep )
                                finalSeqs[i] = (i < finalSeqs2.length ? finalSeqs2[i] : "");
                            else
                                finalSeqs[i] = mSeqsToAnim[position + i];
						ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
	                            mContext, R.layout.search_list_item, finalSeqs);
	                    mListView.setAdapter(adapter);
					}
				}, (finalTime * 3 / 6) + (i - 1) * 20);
			}
        }
        handleBackTurned(true);
	}

	@Override
	public boolean onLongClick(View v)
	{
        // Haptic feedback comes first; in context help mode the long press explains the view
        // instead of acting.
        Tools.haptic(mListView, 1);
        if (mEnableContextHelp) {
            showContextHelp(v.getId());
            return true;
        }
        switch (v.getId()) {
            // A long press on the back icon leaves sub-lists and the panel in one go, since the
            // menu state is cleared before the normal back handling runs.
            case R.id.title_image:
                setResultGroupVisibility(View.GONE);
                mMenuLevel = 0;
                mMenuSelected = -1;
                onBackPressed();
                return true;
            case R.id.history_button:
                // A long press fills the edit with the newest history entry for the current type
                // and moves the cursor to its end 100 ms later.
                if (mSearchType >= 0) {
                    String[] sa = Settings.getHelpSearchHistory(mSearchType);
                    if (sa.length > 0) {
                        mSearchEdit.setText(sa[0]);
                        mHandler.postDelayed(() ->
                                mSearchEdit.setSelection(sa[0].length()), 100);
                    }
                    return true;
                }
                break;
			case R.id.search_type_button:
				// Same recall as on the history button, after which a known stack node switches to
				// card search.
				if (mSearchType >= 0) {
					String[] sa = Settings.getHelpSearchHistory(mSearchType);
					if (sa.length > 0) {
						mSearchEdit.setText(sa[0]);
						mHandler.postDelayed(() ->
								mSearchEdit.setSelection(sa[0].length()), 100);
					}
				}
				if (mNode != null)
					gotoCardSearch(this, mNode, TAG, true);
				return true;
		}
        return false;
	}

    /**
     * Taps within 600 ms of the previous click are ignored. The help button here leaves context
     * help mode, and ids without an entry show a note that no help is available. Each help shown
     * is passed to gaHelpEvent with its caption.
     */
    private void showContextHelp(int viewId) {
        if ((SystemClock.elapsedRealtime() - Settings.sLastClickTime) < 600)
            return;

        Settings.sLastClickTime = SystemClock.elapsedRealtime();

		switch (viewId)
        {
            case R.id.gesture_help_button:
				Alerts.showContextHelp(this, this, R.string.search_help_gesture_help);
                break;
            case R.id.help_button:
                setEnableContextHelp(false, true);
                break;
            case R.id.search_edit:
				Alerts.showContextHelp(this, this, R.string.search_edit_help);
                break;
            case R.id.history_button:
				Alerts.showContextHelp(this, this, R.string.search_history_button_help);
                break;
            case R.id.details_view:
				Alerts.showContextHelp(this, this, R.string.search_help_details_help);
                break;
            case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.search_help_back_button_help);
                break;
            case R.id.search_type_button:
				Alerts.showContextHelp(this, this, R.string.search_type_button_help);
                break;
            case R.id.title_view:
				Alerts.showContextHelp(mContext, this, R.string.search_help_texts_help);
                break;
            case R.id.page_help_button:
				Alerts.showContextHelp(mContext, this, R.string.search_help_texts_help);
                break;
            case R.id.user_mode_button:
				Alerts.showContextHelp(this, this, R.string.search_help_user_mode_help);
				break;
            case R.id.language_button:
				Alerts.showContextHelp(this, this, R.string.search_help_language_button_help);
				break;

            // result layout:
            case R.id.screen_button:
				Alerts.showContextHelp(this, this, R.string.search_help_screen_button_help);
				break;
            case R.id.pref_button:
				Alerts.showContextHelp(this, this, R.string.search_help_pref_button_help);
                break;
            case R.id.prev_button:
            case R.id.next_button:
				Alerts.showContextHelp(this, this, R.string.search_help_prev_next_help);
                break;

            default:
				Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
                break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	    // Only request code 207 reaches the superclass.
	    if (requestCode == 207)
	    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDismiss(DialogInterface dialogInstance)
	{
        // Code calls this with a null dialog to run an action directly, and that counts as a
        // positive answer.
        if (dialogInstance == null)
            Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
		switch (mComCode) {
        case 134:
            Alerts.sShowMore = false;
            // The negative button on the context help dialog ends context help mode.
            if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
                setEnableContextHelp(false, false);
            break;
		case 198:
			comGenerateManual();
			break;
        case 287:
            comHelpVideo();
            break;
        case 279:
            if (Alerts.isPositive()) {
                mSearchEdit.setText(Alerts.sTextResult);
                mSearchEdit.setSelection(Alerts.sTextResult.length());
            }
            break;
		case 419:
			if (Alerts.isPositive()) {
				// Types 0 to 2 leave this page for card, filter or stack search, and card search
				// needs a node. Types 3 to 7 switch the source on this page, with the reduced-list
				// option for every type except 3.
				int type = getTypeFromTextResult(mContext);
				switch (type) {
				case 0:
					if (mNode != null) {
						gotoCardSearch(this, mNode, TAG, true);
						finish();
					} else
						Alerts.shortToast(mContext, "Error: Stack not defined", Gravity.TOP);
					break;
                case 1:
                    gotoFilter(this, mNode, TAG, true);
					finish();
                    break;
                case 2:
					gotoStackSearch(this, mNode, TAG, true);
					break;
				case 3: case 4: case 5: case 6: case 7:
					setType(type, 0, 0, 0, null, type != 3);
					break;
	    		}
			}
			break;
        }
    }

	/**
	 * Highlights each visible row whose text equals the current entry, so rows with identical text
	 * would all be highlighted. The preference button shows only for a real key link, and the text
	 * scrolls back to the top.
	 */
	public void setListViewHighlightAndPref()
    {
        String seqToShow = mSeqsToShow[Alerts.mHelpPos].toString();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			TextView tv = (TextView) mListView.getChildAt(i);
            tv.setBackgroundResource((tv.getText().toString().equals(seqToShow)) ? Tools.sDarkButtonColorIds[2] : 0);
        }
        mPrefButton.setVisibility(((Alerts.sConfigText.contains("[[P.") && !Alerts.sConfigText.contains("[[P.]]") &&
                !Alerts.sConfigText.contains("[[P._key]]")) ?
                View.VISIBLE : View.INVISIBLE));
		mScrollView.setScrollY(0);
    }

	/**
	 * Keeps the ids whose title, the part before "++", lacks "[EM]". Every string must contain
	 * "++", since substring(0, -1) would throw otherwise.
	 */
	private int[] removeExpertIds(int[] ids) {
		ArrayList<Integer> list = new ArrayList<>();
		for (int id : ids) {
			String entry = getString(id);
			if (!entry.substring(0, entry.indexOf("++")).contains("[EM]"))
				list.add(id);
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); i++)
			result[i] = list.get(i);
		return result;
	}

	/**
	 * Rotates the back icon a quarter turn to point up or back. mBackTurned makes repeated calls
	 * with the same value do nothing.
	 */
	private void handleBackTurned(boolean turn) {
		if (turn) {
			if (!mBackTurned) {
				Tools.animateViewToFinalImage(mTitleImageButton, R.anim.rotate_cw_quarter,
						R.drawable.icon_titlebar_up);
				mBackTurned = true;
			}
		} else {
			if (mBackTurned) {
				Tools.animateViewToFinalImage(mTitleImageButton, R.anim.rotate_ccw_quarter,
						(Settings.sTourStep <= 13) ? R.drawable.ic_further_left : R.drawable.icon_titlebar_back);
				mBackTurned = false;
			}
		}
	}

    /**
     * Opens the video in the YouTube app through its URI scheme, and falls back to the web page
     * when no app handles that scheme.
     */
    private void showYoutubeVideo(String videoId) {
        try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
        } catch (ActivityNotFoundException ex) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
        			Uri.parse("http://www.youtube.com/watch?v=" + videoId)));        	
        }
    }

	/**
	 * Stage 1 moves to stage 2 before calling Tools.videoHelper, so the next dismiss under code
	 * 287 runs the launch step. A true result appends the video's id to the recommendations
	 * setting and records an event through gaStatEvent. Stage 2 starts the activity chosen from
	 * Tools.sActivities if the index is in range, then clears that list.
	 */
	private void comHelpVideo()
    {
        switch (mComStage) {
        case 0:
            break;
 		case 1:
 			if (Alerts.sIntResult >= 0) {
 				mComStage = 2;
 	        	if (Tools.videoHelper(mContext, mOnDismissListener, R.string.video_button, _FoMPage.VIDEO_IDS[Alerts.sIntResult])) {
 	        		String videoId = getString(_FoMPage.sVideoIds[Alerts.sIntResult]);
 	    			String recordings = Settings.sRecommendations + "\n" + videoId;
 	        		Settings.setRecommendations(recordings);
 	        		gaStatEvent("recommendation", Alerts.sIntResult, true);
 	     		}
			}
 			break;
 		case 2:
 			if (Tools.sActivities != null && Alerts.sIntResult >= 0 && Alerts.sIntResult < Tools.sActivities.size()) {
 				ResolveInfo mi = Tools.sActivities.get(Alerts.sIntResult);
 			    Tools.sIntent.setClassName(mi.activityInfo.packageName, mi.activityInfo.name);
				startActivity(Tools.sIntent);
 			}
 			Tools.sActivities = null;
 	        break;
        }
 	}

	/**
	 * Stage 0 opens an existing manual file or generates one in the background. Stage 2 launches a
	 * chosen viewer the same way comHelpVideo does.
	 */
	private void comGenerateManual()
    {
		String lc = Tools.getLangShortForTranslation(this);
        switch (mComStage) {
        case 0:
            // The German file is used only when German texts are active (mode 2, or mode 1 with
            // translation on) and the language code is "de"; that gives Help_de.html, else
            // Help.html. The device flag in Tools forces generation every time.
            File helpDir = new File(Settings.mSdPath + "/Help");
            // Decide which help file to read from
            boolean fileIsLocalized = (Settings.sHelpLanguageMode == 2) ? true : (((Settings.sHelpLanguageMode == 1) && Settings.sAreTranslatedTextsActive) ? true : false);
            fileIsLocalized &= (lc.equals("de"));
            String helpFileN = (fileIsLocalized ? "Help_" + lc : "Help") + ".html";
            File mManualFile = new File(Settings.mSdPath + "/Help/" + helpFileN);
    		if (!helpDir.exists() || !mManualFile.exists() || Tools.isVolkersDevice) {
                executeCommandInBackground();
    		} else {
                try {
                    String lcX = (fileIsLocalized ? lc : "");
                    Intent intent = new Intent(mActivity, _ManualPage.class);
                    intent.putExtra("lc", lcX);
                    startActivityForResult(intent, 0);
                    finish();
                } catch (Exception e) {
                	Tools.handleException(mContext, mHandler, e);
					Alerts.oneButton(mContext, R.string.info_could_not_start_html_viewer);
                }
    		}
    		break;
 		case 2:
 			if (Tools.sActivities != null && Alerts.sIntResult >= 0 && Alerts.sIntResult < Tools.sActivities.size()) {
 				ResolveInfo mi = Tools.sActivities.get(Alerts.sIntResult);
 			    Tools.sIntent.setClassName(mi.activityInfo.packageName, mi.activityInfo.name);
				startActivity(Tools.sIntent);
 			}
 			Tools.sActivities = null;
 	        break;
        }
	}

	/**
	 * Shows a one-time help dialog for flag hp if it is still set and none is pending. It
	 * remembers the view and flag for the dismiss handler under code 171 and returns true when the
	 * dialog is shown.
	 */
	private boolean isShowingInitialContextHelp(View v, int buttonCount, int hp) {
		if (Settings.testInitialContextHelpFlag(hp) && (mInitialContextHelpView == null)) {
			mComCode = 171;
			mInitialContextHelpView = v;
			mContextHelpFlag = hp;
			Alerts.oneButton(mContext, mOnDismissListener, buttonCount, 0, hp, R.string.dont_show_this_again);
			return true;
		}
		return false;
	}

	/**
	 * Opens the item list in mode 9 for the node, with a filter that matches no card id and with
	 * empty search texts.
	 */
	public static void gotoCardSearch(Activity activity, CardNode node, String tag, boolean finish)
	{
		Tools.logLineNumber(tag);
		Intent intent = new Intent(activity, _ItemListPage.class);
		intent.putExtra("showLastMode", 9);
		intent.putExtra("searchText", "");
		intent.putExtra("restoreIdx", _ItemListPage.sDatabase.getRestoreIdx());
		intent.putExtra("filterText", "_id IN (-1)");
		intent.putExtra("inText", "");
		intent.putExtra("nodePath", node.getFullNameElements());
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		if (finish)
			activity.finish();
	}

	/**
	 * Opens the lookup page for the node's full name, and does nothing without a node.
	 */
	public static void gotoTranslation(Activity activity, CardNode node, String tag, boolean finish)
	{
		if (node != null) {
			Tools.logLineNumber(tag);
			Intent intent = new Intent(activity, _LookupPage.class);
			intent.putExtra("nodeName", node.getFullName());
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			if (finish)
				activity.finish();
		}
	}

	/**
	 * The shorter overloads fill in null ids and a false showTranslation, and all end in the full
	 * version.
	 */
	public static void gotoSearchHelp(Activity activity, CardNode node, String tag, int type, boolean finish)
    {
        gotoSearchHelp(activity, node, tag, type, null, finish);
    }

	public static void gotoSearchHelp(Activity activity, CardNode node, String tag, int type, boolean showTranslation, boolean finish)
    {
        gotoSearchHelp(activity, node, tag, type, null, showTranslation, finish);
    }

	public static void gotoSearchHelp(Activity activity, CardNode node, String tag, int type, int[] ids, boolean finish)
    {
		gotoSearchHelp(activity, node, tag, type, ids, false, finish);
    }

	/**
	 * Refreshes the preference row of HELP_IDS for the current mode before reading it. A
	 * caller-supplied subset switches the FAQ and preference hints to their "these" wording. Type
	 * 3 passes no ids, so the page starts from the main menu. The empty text id also serves as
	 * summary id.
	 */
	public static void gotoSearchHelp(Activity activity, CardNode node, String tag, int type, int[] ids, boolean showTranslation, boolean finish)
	{
		Tools.logLineNumber(tag);
		HELP_IDS[6] = (Settings.notExpertMode) ?
				Constants.PREF_PAGE_HELP_AM : Tools.appendInts(R.string.prefs_title, Constants.PREF_PAGE_HELP);
        int hintId = HINT_IDS[type];
        int[] toSearchIds = (ids == null) ? HELP_IDS[type] : ids;
        if (ids != null) {
            switch (type) {
                case 4:
                    hintId = R.string.search_in_these_faqs_hint;
                    break;
                case 6:
                    hintId = R.string.search_in_these_preferences_hint;
                    break;
            }
        }
        if (type == 3)
            toSearchIds = null;
		int emptyTextId = EMPTY_TEXT_IDS[type];
        int summaryId = emptyTextId;
        Alerts.searchHelpPage(activity, 0, false, node, "", toSearchIds,
				emptyTextId, R.string.ok_button, R.string.select_button, R.string.cancel_button, 1, false, true,
                true, type, showTranslation, summaryId, hintId);
        activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		if (finish)
			activity.finish();
	}

    /**
     * Needs a node with cards, and the filter defaults to "DayCreated > 1". The newest filter
     * history entry replaces that default when it has at least three space-separated parts, such
     * as "Level = 3". For a node that is not the top node, the filter is wrapped as the node
     * condition AND (filter). The history value is also written into the shared database object.
     */
    public static void gotoFilter(Activity activity, CardNode node, String tag, boolean finish) {
		if (node != null) {
            Tools.logLineNumber(tag);
            if (node.getnTotal(0, false, "") > 0) {
                Tools.logLineNumber(TAG);
                CardDatabase currDatabase = _ItemListPage.sDatabase;
                Intent intent = new Intent(activity, _ItemListPage.class);
                String filterText = String.format("%s > 1", "DayCreated");
				String[] sa = Settings.getHelpSearchHistory(1);
				currDatabase.filterText = "";
				if (sa[0].split(" ", -1).length >= 3)
					currDatabase.filterText = sa[0];
				if (!currDatabase.filterText.equals(""))
					filterText = currDatabase.filterText;

				if (!(node instanceof CardTopNode))
					filterText = node.getSqlFullNameLoose() + " AND (" + filterText + ")";
				intent.putExtra("nodePath", node.getFullNameElements());
                intent.putExtra("filterText", filterText);
                intent.putExtra("searchText", "");
                intent.putExtra("showLastMode", 10);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                if (finish)
                    activity.finish();
            } else
                Alerts.shortToast(activity, R.string.info_nothing_to_filter);
        }
	}

	/**
	 * Needs sub-stacks. A history entry is used when it has at least three space-separated parts
	 * and at most two single quotes, since splitting on "'" must give no more than three pieces.
	 * The item list then opens in mode 11.
	 */
	public static void gotoStackSearch(Activity activity, CardNode node, String tag, boolean finish) {
		if (node != null) {
			Tools.logLineNumber(tag);
			if (node.getnSubNodes() > 0) {
				Tools.logLineNumber(TAG);
				CardDatabase currDatabase = _ItemListPage.sDatabase;
				Intent intent = new Intent(activity, _ItemListPage.class);
				String[] sa = Settings.getHelpSearchHistory(2);
				currDatabase.filterText = "";
				if (sa[0].split(" ", -1).length >= 3 && sa[0].split("'", -1).length <= 3)
					currDatabase.filterText = sa[0];
				String filterText = "Node LIKE '(x()'";
				if (!currDatabase.filterText.equals(""))
					filterText = currDatabase.filterText;

				if (!(node instanceof CardTopNode))
					filterText = node.getSqlFullNameLoose() + " AND (" + filterText + ")";
				intent.putExtra("nodePath", node.getFullNameElements());
				intent.putExtra("filterText", filterText);
				intent.putExtra("searchText", "");
				intent.putExtra("showLastMode", 11);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				if (finish)
					activity.finish();
			} else
				Alerts.shortToast(activity, R.string.info_no_substacks_to_search);
		}
	}

	/**
	 * Gesture icons and backgrounds run parallel to the labels and are trimmed at the same
	 * indexes, highest first, so lower indexes stay valid. Non-expert mode drops entries 6, 2 and
	 * 1, and 0 too in help-only mode. Expert help-only drops 0 to 2 and resets the new first
	 * background to transparent. The current type is found again by label text, since removals
	 * shift positions; a currentType of -2 or less shows a plain selection dialog.
	 */
	public static void getTypeDialog(Context context,
                                     DialogInterface.OnDismissListener listener,
                                     int left, int top , int addWidth, int currentType, boolean isSearchButton) {
		String[] labels = context.getResources().getStringArray(R.array.search_help_texts_entries);
		if (Settings.sColorDlgs) {
            Alerts.sDialogPosition = new Rect(left, top, -1, -1);
            Alerts.sDialogWidth    = addWidth;
            Alerts.sAnimationId    = R.style.pull_down_animation;
            Alerts.sDialogAllowDim = false;
        }
		Alerts.sGestureIcons = new ArrayList<>();
        Alerts.sGestureIcons.add(R.drawable.ic_tap_long);
        Alerts.sGestureIcons.add(null);
        Alerts.sGestureIcons.add(null);
        Alerts.sGestureIcons.add(R.drawable.ic_stroke_down);
        Alerts.sGestureIcons.add(R.drawable.ic_stroke_left);
        Alerts.sGestureIcons.add(null);
        Alerts.sGestureIcons.add(R.drawable.ic_stroke_right);
		ArrayList<Integer> bgs = new ArrayList<>();
		bgs.add(R.drawable.ic_cardlist_transparent);
		bgs.add(R.drawable.ic_cardlist_transparent);
            bgs.add(R.drawable.ic_cardlist_transparent);
			bgs.add(R.drawable.ic_cardlist_top_line);
		bgs.add(R.drawable.ic_cardlist_transparent);
		bgs.add(R.drawable.ic_cardlist_transparent);
		bgs.add(R.drawable.ic_cardlist_transparent);
		String currentPlus = (currentType >= 0) ? labels[currentType].toString() : "";
		if (Settings.notExpertMode) {
			labels = Tools.removeFromStrings(labels, 6);
			labels = Tools.removeFromStrings(labels, 2);
			labels = Tools.removeFromStrings(labels, 1);
            if (mHelpOnly)
				labels = Tools.removeFromStrings(labels, 0);
            Alerts.sGestureIcons.remove(6);
            Alerts.sGestureIcons.remove(2);
            Alerts.sGestureIcons.remove(1);
            if (mHelpOnly)
                Alerts.sGestureIcons.remove(0);
            bgs.remove(6);
			bgs.remove(2);
			bgs.remove(1);
            if (mHelpOnly)
                bgs.remove(0);
        } else
		if (mHelpOnly) {
			labels = Tools.removeFromStrings(labels, 2);
			labels = Tools.removeFromStrings(labels, 1);
			labels = Tools.removeFromStrings(labels, 0);
            Alerts.sGestureIcons.remove(2);
            Alerts.sGestureIcons.remove(1);
            Alerts.sGestureIcons.remove(0);
			bgs.remove(2);
			bgs.remove(1);
            bgs.remove(0);
            bgs.set(0, R.drawable.ic_cardlist_transparent);
		}
		CharSequence[] list = Tools.enrichHtmlText(context, labels, false);
		int result = currentType;
		if (currentType > -2) {
			for (int i = 0; i < list.length; i++)
				if (list[i].toString().equals(currentPlus)) {
					result = i;
					break;
				}
			Alerts.selectSingleItemDialog(context, listener,
					"Search Source", list, result, 0, 0, 0, 0, bgs);
		} else
			Alerts.selectionDialog(context, listener,
					"Search Source", list, false, 0, 0, 0, 0, bgs);
	}

	/**
	 * Looks the chosen label up in the full resource array, so the result matches the type
	 * numbering even when the dialog showed a trimmed list.
	 */
	public static int getTypeFromTextResult(Context ctx) {
		return Tools.findInStrings(ctx.getResources().getStringArray(R.array.search_help_texts_entries), Alerts.sTextResult);
	}

	/**
	 * The language mode counts only when the native language is German, and is treated as 0
	 * otherwise. On ordinary devices mode 1 shows the flag of the active language, while modes 0
	 * and 2 hide the button. The device-flag path shows one or two flags per mode. The button is
	 * made visible only for a non-empty flag code outside starter mode.
	 */
	private void setLanguageButton() {
		int mode = Tools.contains(new String[]{"German (De)"}, Settings.sNativeLanguage) ? Settings.sHelpLanguageMode : 0;
		String flags = "";
		if (Tools.isVolkersDevice) {
			switch (mode) {
			case 0:
				flags = "en";
				break;
			case 1:
                flags = Settings.sAreTranslatedTextsActive ? "de>en" : "en>qq";
				break;
			case 2:
                flags = "de";
				break;
			default:
				break;
			}
        } else {
            switch (mode) {
            case 1:
                flags = Settings.sAreTranslatedTextsActive ? "de" : "en";
                break;
            case 0:
				mLanguageButton.setVisibility(View.GONE);
                break;
            case 2:
				mLanguageButton.setVisibility(View.GONE);
                break;
            }
        }
		if (!flags.isEmpty() && Settings.notStarterMode) {
            if (flags.contains(">"))
			    mLanguageButton.setImageBitmap(Tools.makeTwoFlagBmp(mContext, flags.split(">"), 0, 1, false, true));
            else
                mLanguageButton.setImageBitmap(Tools.getBmpFromCode(mContext, flags, 1));
            mLanguageButton.setVisibility(View.VISIBLE);
        }

	}

	/**
	 * Each level loads its fade pair once; later calls find the animations non-null and skip
	 * loading.
	 */
	private void initAnimations(Context context, int recursionLevel) {
        switch (recursionLevel) {
        case 0:
            if (mShiftInFromRight == null) {
                mShiftOutToLeft    = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                mShiftInFromRight  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                mShiftOutToLeft.setDuration(SHIFT_DURATION);
                mShiftInFromRight.setDuration(SHIFT_DURATION);
            }
            break;
        case 1:
            if (mShiftInFromLeft == null) {
                mShiftInFromLeft  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                mShiftOutToRight  = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                mShiftInFromLeft.setDuration(SHIFT_DURATION);
                mShiftOutToRight.setDuration(SHIFT_DURATION);
            }
            break;
        }
    }
    
	/**
	 * Each resource string is split into the title before "++", the config between "::" and "**"
	 * and the content after "**". A string without "++" becomes untitled content. A config shorter
	 * than 3 characters blanks the entry, and searchTexts then skips it because its content is
	 * empty.
	 */
	private void initHelpTextsToSearch(boolean sortThem)
	{
		int length = mToSearchIds.length;
        mTitles = new String[length];
        mTitlesForSort = new String[length];
        mConfigs = new String[length];
        mContents = new String[length];

		boolean hasOtherLanguage = false;
        int lh = Settings.sHelpLanguageMode;
        if (Settings.sHelpLanguageMode != 0 && Settings.sNativeLanguage.equals("German (De)"))
			hasOtherLanguage = true;
        hasOtherLanguage = ((lh == 2) ||
                           (Settings.sHelpLanguageMode == 1) && Settings.sAreTranslatedTextsActive);
        if (hasOtherLanguage) {
			mTitles2 = new String[length];
			mTitles2ForSort = new String[length];
			mContents2 = new String[length];
		} else {
			mTitles2 = null;
			mTitles2ForSort = null;
			mContents2 = null;
        }
		String lc = Tools.getLangShortForTranslation(this);

		// Second-language texts come from a resource named by the translation key found through
		// the entry's hash, plus "_" and the language code; key "k" and code "de" give "k_de".
		// Entries without such a resource keep null second-language slots.
		if (hasOtherLanguage)
			Alerts.readInTranslations(mContext, lc, 8);

	       Tools.tic();
	       // Sort keys drop the <i>, <b> and <u> tags and the "[BM] ", "[AM] " and "[EM] "
	       // markers.
	       Pattern pAll = Pattern.compile("(<\\/?[ibu]>|\\[[BAE]M\\] )");
        for (int i = 0; i < length; i++) {
            String entry = getString(mToSearchIds[i]);
			if (hasOtherLanguage) {
                long hash = Tools.getLongHash(entry);
				String hashKey = String.valueOf(hash);
				String transKey = Alerts.mHashTranslations.get(hashKey);
            	int resId = getResources().getIdentifier(transKey + "_" + lc, "string", getPackageName());
                if (resId != 0) {
					String tEntry = getString(resId);
                    int p = tEntry.indexOf("++");
                    if (p > 0) {
                        mTitles2[i] = tEntry.substring(0, p);
						mTitles2ForSort[i] = pAll.matcher(mTitles2[i]).replaceAll("");
						mContents2[i] = tEntry.substring(tEntry.indexOf("**") + 2);
                    } else {
                        mTitles2[i] = "";
						mTitles2ForSort[i] = "";
						mContents2[i] = tEntry;
                    }
                }
			}
            int p = entry.indexOf("++");
            if (p > 0) {
                mTitles[i] = entry.substring(0, p);
				mContents[i] = entry.substring(entry.indexOf("**") + 2);
				mConfigs[i] = entry.substring(entry.indexOf("::") + 2, entry.indexOf("**"));
				if (mConfigs[i].length() < 3) {
					mTitles[i] = "";
					mContents[i] = "";
					if (hasOtherLanguage) {
						mTitles2[i] = "";
						mContents2[i] = "";
					}
                }
				mTitlesForSort[i] = pAll.matcher(mTitles[i]).replaceAll("");
				// One-character titles are copied to the second language, so both languages sort
				// and show them the same way.
				if (mTitles[i].length() == 1 && mTitles2 != null) {
					mTitles2[i] = mTitles[i];
					mTitles2ForSort[i] = mTitlesForSort[i];
				}
            } else {
				mTitles[i] = "";
                mTitlesForSort[i] = "";
				mContents[i] = entry;
            }
        }

		// Sorts by the second-language key when one exists, else by the first; null keys fall back
		// to the first-language key. The swap-based selection sort starts at index 1 so the header
		// stays first, and mToShowIds follows the new order.
		if (sortThem) {
			String[] titles = (hasOtherLanguage) ? mTitles2ForSort : mTitlesForSort;
			for (int i = 0; i < length; i++)
				if (titles[i] == null)
					titles[i] = mTitlesForSort[i];
			// The first entry stays in place
			for (int i = 1; i < length; i++) {
				for (int j = i + 1; j < length; j++)
					if (titles[j].compareToIgnoreCase(titles[i]) < 0) {
						swap(mTitles, j, i);
						swap(mTitlesForSort, j, i);
						swap(mConfigs, j, i);
						swap(mContents, j, i);
						swap(mToSearchIds, j, i);
						if (mTitles2 != null) {
							swap(mTitles2, j, i);
							swap(mTitles2ForSort, j, i);
							swap(mContents2, j, i);
						}
					}
			}
			mToShowIds = mToSearchIds.clone();
        }

		// Mode 2 makes the translation primary and drops the second set, so display and search use
		// the translation alone.
		if (Settings.sHelpLanguageMode == 2) {  // swap languages
			mTitles = mTitles2;
			mContents = mContents2;
			mTitles2 = null;
			mContents2 = null;
		}

		Tools.toc();
		showListWOSearch();
	}
	
	public static void swap(String[] input, int pos1, int pos2) {
		String temp = input[pos1];
		input[pos1] = input[pos2];
		input[pos2] = temp;
	}

	public static void swap(int[] input, int pos1, int pos2) {
		int temp = input[pos1];
		input[pos1] = input[pos2];
		input[pos2] = temp;
	}

	/**
	 * mToShowConfigs receives each entry's config. When a main menu row is expanded, its title
	 * loses its first 8 characters and gets a spacer line and ▼ in front.
	 */
	private CharSequence[] getSeqsToShow() {
        mToShowConfigs = new String[mToShowIds.length];
        String[] titles = Alerts.extractHelpTitles(mContext, mToShowIds, false, true, true, mToShowConfigs);

        if (mMenuLevel == 0 && mMenuSelected >= 0 && mToShowIds.length > MAIN_HELP_IDS.length) {
            titles[mMenuSelected + 1] = "\u00a0 \u00a0<br/>\u25bc " + titles[mMenuSelected + 1].substring(8);
        }
        CharSequence[] result = Tools.enrichHtmlText(mContext, titles, true);
        result = Tools.handleSmallLinesBeforeAndAfter(result);
		CharSequence[] result2 = Tools.addUserModeIcon(mContext, result);
		result2 = Tools.addIconsCurly(mContext, result2, 1);
		return result2;
	}

	private void showListWOSearch() {
        mSeqsToShow = getSeqsToShow();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
				mContext, R.layout.search_list_item, mSeqsToShow);
		mListView.setAdapter(adapter);
	}

	/**
	 * Text over 150 characters is cut and the cursor clamped; the cut calls afterTextChanged
	 * again, now within the limit. A non-empty text searches on a later handler pass and shows the
	 * hit count, while empty text restores the plain list. The icon at the end shows delete
	 * whenever text is present.
	 */
	private class SearchTextWatcher implements TextWatcher
	{
		String preSearch = "";
		String preTest = "";
        final int MAX_SEARCH_LENGTH = 150;

		@Override
		public void afterTextChanged(Editable s)
		{
			if (mSearchEdit.getText().length() > MAX_SEARCH_LENGTH) {
				int pos = mSearchEdit.getSelectionStart();
				mSearchEdit.setText(mSearchEdit.getText().subSequence(0, MAX_SEARCH_LENGTH));
				mSearchEdit.setSelection(Math.min(pos, MAX_SEARCH_LENGTH));
				Alerts.shortToast(mContext, R.string.toast_search_text_too_long_shortened);
			} else {
				mSearchText = mSearchEdit.getText().toString();
				mSearchEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						(mSearchText.length() > 0 ? R.drawable.ic_thumbs_delete : R.drawable.ic_button_empty_v),
						0);
				if (mSearchText.length() >= 1)
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							searchTexts();
							mDetailsView.setVisibility(View.VISIBLE);
						}
					});
				else {
					mDetailsView.setVisibility(View.GONE);
					showListWOSearch();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	/**
	 * The pattern matches the quoted text case-insensitively at a word start, so "map" hits "Map"
	 * and "mapping" but not "bitmap". A title hit scores 5 and a content hit 1, in both languages,
	 * and each id counts once. Hits stay in descending packed order: a value below the last one is
	 * appended, otherwise it goes before the first smaller one. Example: scores 2, 3, 2 at indexes
	 * 0, 1, 2 give the order 1, 2, 0, so ties put later indexes first.
	 */
	private void searchTexts()
	{
		Tools.tic();
		
		ArrayList<Integer> toolsInt = new ArrayList<>();

        Pattern pWholeWord = Pattern.compile("(?i)(^|\\W)" + Pattern.quote(mSearchText));
	    Matcher mTool = pWholeWord.matcher("");
		HashSet<Integer> isInserted = new HashSet<>();
        for (int i = 0; i < mToSearchIds.length; i++) {
        	int score = 0;
        	if (mTitles[i] != null && mContents[i] != null && !mContents[i].trim().isEmpty()) {
                mTool = pWholeWord.matcher(mTitles[i]);
                while (mTool.find())
                	score += 5;
	        	mTool.reset(mContents[i]);
	        	while (mTool.find())
                	score++;
        	}
			// Test 2nd language or first if aux not avail
            if (mTitles2 != null && mTitles2[i] != null && mContents2[i] != null && !mContents2[i].trim().isEmpty()) {
	        	mTool.reset(mTitles2[i]);
	        	while (mTool.find())
                	score += 5;
	        	mTool.reset(mContents2[i]);
	        	while (mTool.find())
                	score++;
			}
			if (score > 0 && !isInserted.contains(mToSearchIds[i])) {
				isInserted.add(mToSearchIds[i]);
		        int val = i + (score << SCORE_SHIFT);
		        int size = toolsInt.size();
		        if (size == 0 || val < toolsInt.get(size - 1))
		        	toolsInt.add(val);
		        else { // val >= toolsInt.get(size - 1)
			        for (int j = 0; j < size; j++)
			        	if (toolsInt.get(j) < val) {
			        		toolsInt.add(j, val);
			        		break;
		        		}
		        }
			}
		}
		// Any open panel closes and old highlights clear before the new list appears.
		setResultGroupVisibility(View.GONE);
		clearListEntriesBG();
		showResults(toolsInt);
	}

	private void clearListEntriesBG() {
		for (int i = 0; i < mListView.getChildCount(); i++)
			mListView.getChildAt(i).setBackgroundResource(0);
	}

	/**
	 * For a type of 0 or more it sets icon, hint and empty text, and without explicit ids it loads
	 * that type's ids, with type 3 showing the main menu at level 0. A negative type hides the
	 * type and history buttons. Texts are split again only when the type changes or the split
	 * arrays no longer match the ids. The history button is enabled when history holds more than
	 * one entry or a non-empty first one.
	 */
	private void setType(int type, int helpId, int hintId, int emptyTextId, int[] ids, boolean showTranslation) {
		if (type >= 0) {
			if (Settings.getHelpSearchHistory(type).length < 1)
				mHistoryButton.setVisibility(View.GONE);
			mSearchTypeButton.setImageResource(TYPE_ICON_IDS[type]);
			mSearchEdit.setHint(HINT_IDS[type]);
			if (emptyTextId == 0)
				emptyTextId = EMPTY_TEXT_IDS[type];
            if (ids == null) {
                int[] typeIds = (HELP_IDS[type] != null) ? HELP_IDS[type] : new int[0];
                mToSearchIds = typeIds.clone();
                mToShowIds = typeIds.clone();
                mHelpIds = typeIds.clone();
                if (type == 3) {
                    mMenuLevel = 0;
                    mToShowIds = MAIN_HELP_IDS;
                } else
                    mMenuLevel = -1;
                mMenuSelected = -1;
            }
			if (helpId == 0)
				helpId = EMPTY_TEXT_IDS[type];
		} else {
			mSearchTypeButton.setVisibility(View.GONE);
			mHistoryButton.setVisibility(View.GONE);
		}
		if (hintId != 0)
			mSearchEdit.setHint(hintId);
		if (emptyTextId != 0)
			mEmptyView.setText(emptyTextId);
		if (helpId != 0)
			mHelpId = helpId;
		mShowListWOSearch = (type > 3);
        mToShowEMIds = null;
        mToShowAMIds = null;
        if (mUserModeButton != null)
            mUserModeButton.setVisibility(View.GONE);
        mShowAMIds = false;
        if (type != mSearchType) {
            if (ids != null) {
                mToSearchIds = ids.clone();
                mToShowIds = ids.clone();
                mHelpIds = ids.clone();
            }
			initHelpTextsToSearch((type == 5) || (mMenuSelected == MS_GLOSSARY));
            // In non-expert mode with showTranslation, the reduced list is shown first and the
            // user mode button offers the full one.
            if (Settings.notExpertMode && showTranslation) {
                mToShowEMIds = mToShowIds;
                mToShowAMIds = removeExpertIds(mToShowEMIds);
                mToShowIds = mToShowAMIds;
                mShowAMIds = true;
                if (mUserModeButton != null)
                    mUserModeButton.setVisibility(View.VISIBLE);
            }
			// Clearing the edit drops any old search text for the new source.
			mSearchEdit.setText("");
			mSearchType = type;

        } else
        if (Settings.notExpertMode && showTranslation) {
            mToShowEMIds = mToShowIds;
            mToShowAMIds = removeExpertIds(mToShowEMIds);
            mToShowIds = mToShowAMIds;
            mShowAMIds = true;
            if (mUserModeButton != null)
                mUserModeButton.setVisibility(View.VISIBLE);
        }
        if ((mTitles != null) && (mToSearchIds!= null) && (mTitles.length != mToSearchIds.length)) {
			initHelpTextsToSearch((type == 5) || (mMenuSelected == MS_GLOSSARY));
		}
        mHistoryButton.setEnabled((Settings.getHelpSearchHistory(mSearchType).length > 1) ||
				!(Settings.getHelpSearchHistory(mSearchType)[0].isEmpty()));
    }

	/**
	 * Unpacks each hit's index with INDEX_MASK and maps it to its id. Hits have no header row, so
	 * prev and next may use rows 0 to the last.
	 */
	private void showResults(ArrayList<Integer> toolsInt) {
		int nResults = toolsInt.size();
        mResultIds = new int[nResults];
		for (int i = 0; i < nResults; i++)
            mResultIds[i] = mToSearchIds[toolsInt.get(i) & INDEX_MASK];
		mDetailsView.setText("Help texts found: " + mResultIds.length);
        mToShowConfigs = new String[mResultIds.length];
        String[] sa  = Alerts.extractHelpTitles(mContext, mResultIds, false, true, true, mToShowConfigs);
        CharSequence[] sa2 = Alerts.highlightText(Tools.enrichHtmlText(mContext, sa, true), mSearchText, false);
		sa2 = Tools.addUserModeIcon(mContext, sa2);
		sa2 = Tools.addIconsCurly(mContext, sa2, 1);
        mSeqsToShow = sa2;
        mHelpIdRange = new int[]{0, mSeqsToShow.length - 1};
        ArrayAdapter<CharSequence> adapterX = new ArrayAdapter<>(
                this, R.layout.search_list_item, mSeqsToShow);
		mListView.setAdapter(adapterX);
	}

	/**
	 * Codes 179, 396 and 397 ask the task for a backup. The thread pool executor runs the task
	 * alongside other AsyncTasks, and sAsyncRunning is set before the start.
	 */
	private void executeCommandInBackground()
	{
        if (mComCode == 198)
    		mProgressTextId = R.string.progress_generate_help;

		boolean doBackup = (mComCode == 179 || mComCode == 396 || mComCode == 397);
    	mTask = new SearchHelpTask(this, mComCode, mProgressTextId, doBackup, true, null);
  		Settings.sAsyncRunning = true;
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[0]);
	}

	/**
	 * Cancels only the task started under code 397.
	 */
	public void onCancel(DialogInterface dialog) {
		if (mComCode == 397) {
			if (mTask != null) 
				mTask.cancel(true);
			Alerts.shortToast(mContext, R.string.toast_cancelled);
			Settings.sAsyncRunning = false;
		}
	}

	/**
	 * Worker for code 198. It generates the HTML manual for all manual pages, with a language code
	 * only when the neutral dialog button was chosen, and passes itself to the generator. Missing
	 * storage is noted in CardTopNode.sTransactionResult, which onPostExecute checks.
	 */
	private class SearchHelpTask extends AsyncTaskEx<Context, Integer, String>
	{
		SearchHelpTask(Activity activity, int code, int progressTextId, boolean doBackup,
				boolean dialogShows, DialogInterface.OnCancelListener oc) {
			super(activity, oc, code, progressTextId, doBackup, dialogShows, true);
		}

		@Override
		protected String doInBackground(Context...arg0) {
			mResultTextDlg = "";
			mResultText = "";
	        switch (mComCode) {
				case 198:
					if (FileIo.getSdState(mActivity, false)) {
						try {
							_ItemListPage.createDirectoryStructure(mContext);
							String lc = "";
							if (Alerts.isNeutral())
								lc = Tools.getLangShortForTranslation((ContextWrapper) mContext);
							Alerts.generateHtmlFromHelp(mContext, Constants.ALL_MANUAL_PAGES, lc, this);
						} catch (Exception e) {
							Alerts.oneButton(mContext, R.string.err_could_not_generate_manual);
							Tools.handleException(mContext, mHandler, e);
						}
					} else {
						CardTopNode.sTransactionResult += "Flash memory not accessible.\n\nMissing permission?";
						if (FileIo.sPermissionFileGranted)
							Alerts.noSDAvailable(mContext, "", true);
					}
					break;
	        }

			Settings.sAsyncRunning = false;
			return "Done";
		}

		/**
		 * Skips UI work while paused. With no transaction error it opens the manual viewer and
		 * closes this page. After that, a result text appears as a long toast, or else the dialog
		 * text in a one-button dialog.
		 */
		@Override
		protected void onPostExecute(String result) {
	  		Settings.sAsyncRunning = false;
			super.onPostExecute(result);
	        if (mIsPaused)
	        	return;
        	setProgressRange(100);
			String lc = "";
			switch (mComCode) {
	            case 198:
					if (CardTopNode.sTransactionResult.equals("")) try {
						if (Alerts.isNeutral())
								lc = Tools.getLangShortForTranslation((ContextWrapper) mContext);
						Intent intent = new Intent(mActivity, _ManualPage.class);
						intent.putExtra("lc", lc);
						mContext.startActivity(intent);
						_SearchHelpPage.this.finish();
					} catch (Exception e) {
                        Tools.handleException(mContext, mHandler, e);
						Alerts.oneButton(mContext, null, R.string.err_could_not_start_html_viewer_to_show_manual);
                    }

	            	break;
	        }
	        if (mIsPaused)
	        	return;
            
            if (mResultText.toString().isEmpty() == false)
            	Alerts.longToast(mContext, mResultText);
            else
            if (mResultTextDlg.toString().isEmpty() == false) {
            	Alerts.oneButton(mContext, mResultTextDlg);
            }
		}
	}

	/**
	 * Requests that match the current visibility, or that arrive mid-animation, are dropped. On
	 * first use, portrait expands vertically to 70% of the page height, up to the list group's
	 * height, and landscape to 66% of the page width, up to 80%. Example: a 1000 px wide page
	 * gives 660 px, with a maximum of 800 px. The collapsed state fades to 0.2 alpha.
	 */
	private void setResultGroupVisibility(int visibility) {
        if (visibility == mResultGroup.getVisibility() || mAnimationActive)
            return;
        if (ANIMATE_RESULT_GROUP) {
			boolean expand  = visibility == View.VISIBLE;
			ExpandAnimation a;
			if (Tools.sIsPortrait) {
				a = new ExpandAnimation(mResultGroup, RESULT_ANIMATION_DURATION, 0, true);
				if (mResultsHeight == -1) {
					mResultsHeight = mPageGroup.getHeight() * 70 / 100;
					mResultsMaxHeight = mListGroup.getHeight();
				}
				a.setWidth(mListView.getWidth());
				a.setHeight(mResultsHeight);
			} else {
				a = new ExpandAnimation(mResultGroup, RESULT_ANIMATION_DURATION, 0, false);
                if (mResultsWidth == -1) {
                    mResultsWidth = mPageGroup.getWidth() * 66 / 100;
                    mResultsMaxWidth = mPageGroup.getWidth() * 80 / 100;
                }
				a.setWidth(mResultsWidth);
				a.setHeight(mPageGroup.getHeight());
			}
			a.setType(expand ? 0 : 1);
			a.mCollapsedAlpha = 0.2f;
			a.setAfterAnimation(new Runnable() {
	            public void run() { mAnimationActive = false; }
	        });
			a.setLayoutWeight(0);
			mAnimationActive = true;
            mResultGroup.startAnimation(a);
        } else
        	mResultGroup.setVisibility(visibility);
	}
    
    /**
     * Code 134 lets the dismiss handler end the mode when a context help dialog is closed with its
     * negative button. Turning the mode on hides the keyboard and clears the text background;
     * turning it off restores a transparent or dialog background.
     */
    private void setEnableContextHelp(boolean setEnable, boolean setToListMode) {
        mComCode = 134;
        mEnableContextHelp = setEnable;
        if (setEnable) {
            Tools.hideKeyboard(mActivity);
            mTextSwitcher.getCurrentView().setBackgroundResource(0);
        } else
        if (Settings.sColorDlgs)
            mTextSwitcher.getCurrentView().setBackgroundColor(Color.argb(0, 0, 0, 0));
        else
            mTextSwitcher.getCurrentView().setBackgroundColor(getResources().getColor(R.color.dlg_background));
		enablePageHelp(setEnable, "HelpSearch");
        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(setEnable, setToListMode, this, mPageGroup,
                (ImageButton) findViewById(R.id.help_button), Tools.sPageColors[0]);
	}

	/**
	 * Maps button gestures to sources: 4 or 24 give all help (3), 5 or 22 give FAQs (4), 6 or 23
	 * give preferences (6), and any other state gives -1, meaning no action.
	 */
	public static int handleSearchGesture(int state) {
        switch (state) {
			case 4:
			case 24:
				return 3;
			case 5:
			case 22:
				return 4;
			case 6:
			case 23:
				return 6;
			default:
				return -1;
        }
    }
}
