package com.SeldeVo.MemorionV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import com.paragon.open.dictionary.api.Dictionary;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewSwitcher;
import java.util.Locale;
import java.util.regex.Matcher;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.DynamicDrawableSpan;
import android.view.animation.AnimationUtils;
import java.io.File;
import java.io.IOException;
import android.content.ContextWrapper;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;
import java.util.Arrays;
import java.util.Iterator;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;
import java.util.Comparator;
import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import java.util.Map;
import java.util.TreeMap;
import android.util.Log;
import java.util.HashSet;
import org.apache.commons.text.StringEscapeUtils;
import java.net.URLEncoder;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import android.os.SystemClock;
import android.text.InputType;
import com.paragon.open.dictionary.api.Direction;
import com.paragon.open.dictionary.api.Language;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;
import android.app.ProgressDialog;
import android.view.WindowManager;
import android.view.Window;
import android.text.SpannedString;
import android.annotation.SuppressLint;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.text.ClipboardManager;
import android.text.Editable;
import com.paragon.open.dictionary.api.TranslateFormat;
import com.paragon.open.dictionary.api.TranslateMode;
import java.io.UnsupportedEncodingException;
import android.os.AsyncTask;
import android.text.TextWatcher;

public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener, View.OnLongClickListener {

    static final String BROKEN_TAG_MARK = "[||]";

    public static final String PICK_RESULT_ACTION = "colordict.intent.action.PICK_RESULT";

    public static final String SEARCH_ACTION_COLORDICT = "colordict.intent.action.SEARCH";
    public static final String SEARCH_ACTION_FORA = "com.ngc.fora.action.QUERY";
    public static final String SEARCH_ACTION2 = "slovoed.intent.action.SEARCH";
    public static final String DICT_CC = "dict.cc";
    public static final String DICT_CC_PACKAGE_NAME = "cc.dict.dictcc";
    public static final String COLORDICT = "ColorDict";
    public static final String COLORDICT_PACKAGE_NAME = "com.socialnmobile.colordict";
    public static final String FORADICT = "Fora Dict";
    public static final String FORA_PACKAGE_NAME = "com.ngc.fora";
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    public static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
    public static final String EXTRA_GRAVITY = "EXTRA_GRAVITY";
    public static final String EXTRA_HEIGHT = "EXTRA_HEIGHT";
    public static final String EXTRA_WIDTH = "EXTRA_WIDTH";
    public static final String EXTRA_MARGIN_BOTTOM = "EXTRA_MARGIN_BOTTOM";
    public static final String EXTRA_MARGIN_LEFT = "EXTRA_MARGIN_LEFT";
    public static final String EXTRA_MARGIN_RIGHT = "EXTRA_MARGIN_RIGHT";
    public static final String EXTRA_MARGIN_TOP = "EXTRA_MARGIN_TOP";
    public static final String LEO_WEB = "LEO online";
    public static final String PONS_WEB = "PONS online";
    public static final String WIKIPEDIA = "Wikipedia";

    public static final int FM_CONTACT_DEVELOPER = 0;
    public static final int FM_ERROR = 1;
    public static final int FM_BUG_WEEK = 2;
    public static final int IM_EMAIL = 0;
    public static final int IM_SHARE = 1;
    public static final int IM_BACKUP = 2;
    /**
     * These codes sit below -3 so they cannot be confused with the platform dialog button values
     * held in sButtonResult.
     */
    public static final int BUTTON_SET_NEUTRAL = -8;
    public static final int BUTTON_SET_NEGATIVE = -9;
    public static final int ITEM_TAPPED = -10;
    public static final int BUTTON_UNDEFINED = -4;
    public static final int LINK_CLICKED = -5;
    public static final int SWIPE_LEFT = -6;
    public static final int SWIPE_RIGHT = -7;

	public static List<ResolveInfo> sActivities = null;

	private static final String TAG = "Alerts";
    private static final boolean DO_MANUAL_TRANSLATED_RESOURCES_ONLY = false;
    private static final boolean DEEPL = true;
    private static final boolean ALLOW_FILL_INS = false;
    /**
     * Tied to DEEPL, so switching DEEPL off also disables the glossary.
     */
    private static final boolean ALLOW_GLOSSARY = DEEPL;
    private static final boolean ALWAYS_SHOW_MARKS = true;
    private static final int AR_PREFS = 0;

    private static final String MACHINE_TRANSLATION = "*MTT";
    private static final String EMAIL_START = "email:";
    private static final String FILLER = "\u00a0\u00a0\u00a0\u00a0";
    private static final String ODAA_MARKER = "ODAA: ";
    private static final String REPORT_BUG = "Report\u00a0bug";
    private static final String TRANSLATE = "Translate_this";
    private static final String TAP_TO_COLLAPSE_ALL = "Tap to collapse all x";
    private static final String TAP_TO_EXPAND_ALL = "Tap to expand all x";
    static final String HAS_BEEN_PRECLEANED_MARKER = ">__";
    static final int EXCLUDE_FROM_CLEANUP = 4;
    static final int TAG_OFFSET = 10;

    private static final String HELP_NL = "\n";
    private static final String HELP_NL_ESC = "\n";
    private static final String HELP_NL_PREP = " [] ";
    /**
     * Regex-escaped form of HELP_NL_PREP. Keep the two in step when either changes.
     */
    private static final String HELP_NL_PREP_ESC = " \\[\\] ";
    private static final String HELP_NL_SHORT = "\n";
    private static final String HELP_NL_SHORT_ESC = "\n";

    private static final int SHIFT_DURATION = 500;
    private static final int SHIFT_LONG_DURATION = 1300;
    private static final int SQUEEZE_DURATION = 1300;

    private static final int IDX_HAS_CHANGED = 0;
	private static final int IDX_BLOCK_IDX = 1;
	private static final int IDX_TAGS = 3;
	private static final int IDX_ENGLISH = 4;
	private static final int IDX_1ST_TRANSLATION = 6;
    /**
     * This shared instance acts as the listener object for the static methods, for example for
     * touches on the message view.
     */
    public static Alerts mAlerts = new Alerts();
    private static DialogInterface.OnDismissListener mOnDismissListener = null;
    private static EditText mEditText = null;
    private static EditText mEditText2 = null;
    private static TextView mTextExample = null;
    private static TextView mTextFrom = null;
    private static TextView mTextTo = null;
    /**
     * Fixed capacity: at most 10 buttons, 6 check boxes and 5 radio buttons can be held.
     */
    private static Button[] mButtons = new Button[10];
    private static ImageButton mConfigButton = null;
    private static CheckBox mCaseSensitiveCheck = null;
    private static Button mSearchModeButton = null;
    private static Button mFieldsButton = null;
    public static boolean mConfigVisible = false;
    public static int mSearchMode = 2;
    public static boolean mCaseSensitive = false;
    public static int mSearchField = -1;

	// Currently shown alert
	private static AlertDialog mAlert = null;
    private static AlertDialog mAlert2 = null;
    private static AlertDialog mWizardAlert = null;
    public static boolean sShowMore = false;
	public static int sLinkStart[] = null;
    public static int[] sLinkEnd = null;
    public static int sLinkResult = BUTTON_UNDEFINED;
    public static Context sContext = null;
    public static Context sToastContext;
    public static int sButtonResult = 0;
    public static int sIntResult = 0;
    public static int sColorResult = 0;
    public static String sTextResult = null;
    public static String sTextResult2 = null;
    public static String sPathResult = null;
    public static Dictionary[] sDictionaries = null;
    public static boolean[] sCheckedResults = null;
    public static int[] sPackageIdxs = null;
    public static String sHelpCaption = "";
    public static int sHelpId = 0;
	public static String sConfigText = "";  // Config section of the last processed help text
    public static String sHelpLink = null;
    public static int sIconId = 0;
    private static int mTextViewPos = 0;
    public static String[] mLangPairsGoogle = null;
    public static String[] mLangPairsLeo = null;
    public static String mLangNat = "";
    public static String[] mLangPairsPons = null;
    private static HashMap<String, String> mLanguageNames = null;

	private static CheckBox sCheckBoxes[] = new CheckBox[6];
	private static RadioButton sRadioButtons[] = new RadioButton[5];
    private static RadioGroup sRadioGroup = null;
    public static Toast sLastToast = null;
    private static ArrayList<Integer> mBgs = null;
    private static ArrayList<Boolean> mMarks = null;
    private static int mInitialContextHelpIdx = -1;
    public static int sHelpUpdateIdx;
    public static int sHelpUpdates = 0;
public static long mLastHelpLinkTime = 0L;
    private static Animation mAnimation = null;
    public static int sLastContextHelpId;
    static int mHelpPos = 0;
    private static Animation mShiftInFromLeft = null;
    private static Animation mShiftOutToLeft = null;
    private static Animation mShiftInFromRight = null;
    private static Animation mShiftOutToRight = null;
    private static Animation mHorizontalSqueezeIn = null;
    private static Animation mHorizontalSqueezeOut = null;
    private static Animation mFadeback = null;
    private static int mComCode;
    private static int mItemListComCode;
    private static int mSearchDir;
    private static String mSearchNodePath = null;
    private static TextSwitcher mTextSwitcher;
    private static TextView mTextView;
    private static CardTopNode mTopNode;
    private static TextView[] mTextViews = null;
    private static TextView mTitleView = null;
    private static HashMap<Long, String[]> mOriginalTranslations = null;
    private static HashMap<Long, String[]> mExistingTranslations = null;
    private static HashMap<String, String[]> mExistingResources;
    private static String[] mExternalSearchNames = null;
    private static String[] mExternalSearchPackageNames = null;
    private static ArrayList<Drawable> mDictDrawables = null;
    private static int mFileType;
    private static int mWhich = 0;
    public static String[] sItems = null;
	private static final String BILINGUAL = "Bi_lingual";
    private static final String EULA = "Eula";
    private static final String EULA_LINK = "EULA";
    private static final String HAS_LINKS = "Links";
    static int[] mHelpIds = null;
    private static int mHelpTextsId = 0;
    private static boolean mInCard = false;
    private static boolean mShowNextTitle = false;
    private static TextView mTitleLabel = null;
    private static final int MIN_NEW_DLG_VERSION = 40;

    public static String mAllPackageNames = "";
    /**
     * Created during class initialisation, so the first use of Alerts must happen on a thread that
     * has a Looper (normally the main thread); the no-argument Handler constructor binds to that
     * thread's Looper and throws if there is none.
     */
    static final Handler mHandler = new Handler();
    static boolean mShowBlackOnWhite = false;

    /*
     * mExpandFlag can have 3 values:
     * 0: Expand or collapse
     * 1: only expand
     * -1: only collapse
     */
    static int mExpandFlag = 0;
    /** Placeholder dialog interface whose cancel and dismiss do nothing. */
    static DialogInterface mDialogInterface = new DialogInterface() {
        @Override
        public void cancel() {}

        @Override
        public void dismiss() {}
    };

    public static TextView sToastView = null;

    /** Forgets the current toast and its view, so that the next toast is built anew. */
    private static Runnable mClearToastViewRunnable = new Runnable() {
        @Override
        public void run() {
            sLastToast = null;
            sToastView = null;
        }
    };
/**
 * Processed help bitmaps, keyed by the prefixed drawable name including any mode suffix.
 */
private static HashMap<String, Bitmap> helpTextBmps = new HashMap<>(200);
    public static String sSimplifiedHelpText = "";
    public static boolean sSuppressBugReporting = false;
    public static boolean sSuppressTranslation = false;
    static final int MT_COLOR = Color.rgb(130, 250, 130);
	private static HashMap<String,String> mGlossaryMaps[] = null;
	private static HashMap<String,String> mHashGlossaryLinks = null; // Word -> Link
    private static String ASSETS_TRANSLATIONS_FOLDER = "Translations/";
    private static Pattern PATTERN_TAG_TO_DEEPL = Pattern.compile("\\[(L\\d{0,2}|P\\d{1,2}|I\\d{1,2})\\]");
    private static String PATTERN_TAG_TO_DEEPL_REPL = "<$1/>";
    /**
     * Exact inverse of PATTERN_TAG_TO_DEEPL, so "<P3/>" becomes "[P3]". The two digit rules must
     * stay identical.
     */
    private static Pattern PATTERN_DEEPL_TO_TAG = Pattern.compile("<(L\\d{0,2}|P\\d{1,2}|I\\d{1,2})/>");
    private static String PATTERN_DEEPL_TO_TAG_REPL = "[$1]";
    private static Pattern PATTERN_TAG_BILINGUAL = Pattern.compile("<bl>(.+?)<\\/bl>");
    /**
     * "<bl>word</bl>" becomes "<bl>word (<i>word</i>)</bl>". The Google variant wraps the repeated
     * word in "__" markers.
     */
    private static String PATTERN_DEEPL_TAG_BILINGUAL_REPL = "<bl>$1 (<i>$1</i>)</bl>";
    private static String PATTERN_GOOGLE_TAG_BILINGUAL_REPL = "<bl>$1 (<i>__$1__</i>)</bl>";
    private static Pattern PATTERN_TAG_BILINGUAL_REV = Pattern.compile("<BL>(.+?)<\\/BL>");
    /**
     * "<BL>word</BL>" becomes "<bl><x>word</x> (<tt>word</tt>)</bl>".
     */
    private static String PATTERN_DEEPL_TAG_BILINGUAL_REPL_REV = "<bl><x>$1</x> (<tt>$1</tt>)</bl>";
    private static String PATTERN_GOOGLE_TAG_BILINGUAL_REPL_REV = "<bl>__$1__ (<tt>$1</tt>)</bl>";
    /**
     * Entry i is encoded as the tag "<Si/>" at the same index in DEEPL_TAGS_TO, so both arrays
     * must keep the same length (21) and order. "<small>[sm]" precedes "<small>" and "[sm]" so
     * that, when applied in order, the combined form is replaced before its parts.
     */
    private static String[] DEEPL_TAGS_FROM = {"<li>", "</li>", "<small>[sm]", "<small>", "</small>", "\u00bb",
            "\u00ab", "'\\\\'", "[BM]", "[AM]", "[EM]", "(BM)", "(AM)", "(EM)", "[sm]", "<big>", "</big>", "<sup>",
            "</sup>", "<sub>", "</sub>"};
    private static String[] DEEPL_TAGS_TO = {"<S0/>", "<S1/>", "<S2/>", "<S3/>", "<S4/>", "<S5/>", "<S6/>", "<S7/>",
            "<S8/>", "<S9/>", "<S10/>", "<S11/>", "<S12/>", "<S13/>", "<S14/>", "<S15/>", "<S16/>", "<S17/>", "<S18/>",
            "<S19/>", "<S20/>"};
    private static int mBlocksTranslatedSaved = 0;
    private static int mBytesTranslatedSaved = 0;

	static HashMap<String,String> mHashTranslations = null;		// only one language pack can be cached
    private static HashMap<String, String> mHashGlosFillIns = null;
    static final String[] FORMAT_TAGS = {"<li>", "</li>", "<small>", "</small>", "<b>", "</b>", "<big>", "</big>",
            "<i>", "</i>", "<u>", "</u>", "<x>", "</x>", "<g>", "</g>", "<tt>", "</tt>", "<sub>", "</sub>", "<sup>",
            "</sup>", "<mark>", "</mark>", "<bl>", "</bl>", "<BL>", "</BL>", "<strike>", "</strike>", "[sm]", "&amp;",
            "&lt;", "&gt;"};
    /**
     * Holds one pattern per entry of FORMAT_TAGS (34 entries), so the indexes of the two arrays
     * correspond.
     */
    static final Pattern[] FORMAT_TAG_PATTERNS_IN_OUT = new Pattern[FORMAT_TAGS.length];
    static final Pattern PATTERN_TT_TAGS = Pattern.compile("<tt>(.+?)</tt>");
    /**
     * The backreference \1 requires matching open and close tags, so "<i>a</i>" and "<f>a</f>"
     * match but "<i>a</f>" does not.
     */
    static final Pattern PATTERN_FILL_IN_TAGS = Pattern.compile("<([if])>(.+?)<\\/\\1>");
    static final Pattern PATTERN_ESCAPE_LEADING_APOSTROPHES = Pattern.compile("^'");
    static final int N_FORMATS = FORMAT_TAGS.length;
    private static Pattern REV_IMAGE_OR_FORMAT_TAG_PATTERN = Pattern.compile("\\[([PF]\\d+)\\]");
    private static Pattern REV_FORMAT_TAG_PATTERN = Pattern.compile("\\[([F]\\d+)\\]");
    /**
     * Matches a numbered link tag such as "[L4]", together with an optional leading whitespace
     * character and an optional preceding "[L]" with text that contains no bracket or newline.
     */
    private static Pattern REV_LINK_TAG_PATTERN = Pattern.compile("(\\s)?(\\[L\\][^\\[\\n]+? ?)?\\[(L\\d+)\\]");
    /**
     * SWAP_L_P_REPL moves "[L]" behind the picture tag while keeping any "<li>" or "<b>" in
     * between. For example, " [L]<b>[P3]" becomes " <b>[P3][L]". Group 6 is not used in the
     * replacement.
     */
    private static Pattern SWAP_L_P_PATTERN = Pattern.compile("(\\s)?(\\[L\\])(<li>)?(<b>)?(\\[(P\\d+)\\])");
    private static String SWAP_L_P_REPL = "$1$3$4$5$2";
    private static Pattern PATTERN_ADD_SPACE_BEFORE_START_TAG = Pattern.compile("([^\\\\n \u00a0*>\"'\\()}:;c\\]])<([ibu]|small)>");
    private static Pattern PATTERN_ADD_SPACE_BEFORE_LT = Pattern.compile("([^'\u2026(\\]\\n])(&lt;)");
    /**
     * Matches an opening bracket followed by digits and a space, for example "[12 ", which is a
     * tag whose closing bracket was lost.
     */
    private static Pattern PATTERN_MARK_BROKEN_TAGS = Pattern.compile("(\\[\\d+ )");
    private static Pattern PATTERN_LINK_TAG_WITH_SPACE_BEFORE = Pattern.compile(" (\\[L\\d+?\\])");
    /**
     * Matches "[L]" followed by one space-free word and a numbered link tag, for example
     * "[L]word[L3]".
     */
    private static Pattern PATTERN_LINK_TAGS_WITH_A_SINGLE_WORD_INSIDE = Pattern.compile("\\[L\\]([^ ]+?\\[L\\d\\d?\\])");
    /**
     * Accepts a stray space on either side and a doubled closing bracket. For example, "[ P3 ]]"
     * yields "P3" in group 1.
     */
    private static Pattern PATTERN_TAG_WITH_SPACES_INSIDE = Pattern.compile("\\[ ?([LPF]\\d+) ?\\]\\]?");
    /**
     * Case-insensitive and tolerant of spaces around the dot, so "* . DOCX" matches as well as
     * "*.docx".
     */
    private static Pattern PATTERN_WILDCARD_FILENAME_WITH_SPACES = Pattern.compile("(?i)\\* ?\\. ?(mtbx|memx|docx|xlsx|apkg|txt|csv|tsv|jpg|jpeg|png|mp3)");
    private static Pattern PATTERN_CAMELBACK = Pattern.compile("\\b([A-Z][a-z]+?\u25ba?[A-Z][a-z]+?\u25ba?)([A-Z][a-z]+?\u25ba?)*\\b");
    private static Pattern PATTERN_TAGS_TO_REMOVE = Pattern.compile("<\\/?(bl|x)>");
    /**
     * (?s) lets a string value span lines, and the lazy body stops at the first closing tag, so
     * each <string> element is matched separately. Group 1 holds the name and group 2 the value.
     */
    private static Pattern PATTERN_PARSE_RESOURCE = Pattern.compile("(?s)<string name=\"(\\w+?)\">(.*?)<\\/string>");
    /**
     * With "$3", "[+new+]" keeps "new". "[-old-]" leaves group 3 unmatched, which Java's
     * replacement inserts as empty, so deleted text disappears.
     */
    private static Pattern PATTERN_REMOVE_CORRECTIONS = Pattern.compile("((\\[\\+(.+?)\\+\\])|(\\[\\-(.+?)\\-\\]))");
    private static String PATTERN_REMOVE_CORRECTIONS_REPL = "$3";
/**
 * These markers enclose the English caption inside a translated caption.
 */
public static String TRANSLATION_START_MARKER = "-[(";
    public static String TRANSLATION_END_MARKER = ")]-";

	/**
	 * Matches the mode tags "[BM] ", "[AM] " and "[EM] " including the trailing space.
	 */
	private static Pattern PATTERN_MODE_BRACKETS = Pattern.compile("\\[[BAE]M\\] ");
    static String lastSearchLang1 = "";
    static String lastSearchLang2 = "";
    static int lastSearchDir = -2;
    private static String HINT_OFFLINE_DIC = "You can add offline dictionaries here.";
	
	//additional selections handed once to the next edit page
	public static String[] sMoreSelections = null;
	/**
	 * Title and button are only sent together with sMoreSelections. They are not reset after
	 * sending, so set them each time sMoreSelections is set.
	 */
	public static int sMoreSelectionsButton = 0;
    public static int sMoreSelectionsTitle = 0;
    static int sAnimationId = 0;
    public static boolean sDismissOnItemClick = true;
    public static boolean sEnforcePosButtonOnRight = false;
    static int tries = 0;
    public static int sBg = Color.argb(255, 64, 0, 0);
    /** Dialogs with one value per row (linePropsDialog) report the rows here, in row order. */
    public static int[] sIntResults = null;
    /**
     * A second int result next to sIntResult, e.g. the extra button flags of
     * selectAnswerModeDialog: -2 means inherit, -1 no change.
     */
    public static int sIntResult2 = -1;
    /** Strings handed to or returned by a dialog, e.g. the tags of selectTags or dragNDropDialog. */
    public static String[] sStringsResult = null;
    /** Tri-state checks parallel to sStringsResult: true, false, or null for "mixed". */
    public static Boolean[] sTriStateResults = null;
    /** The bitmap cropImageDialog works on; callers release it when done. */
    public static Bitmap sBmpResult = null;
    /** The crop frame of the last cropImageDialog, read with getCroppedImage() after OK. */
    public static CropImage sCropImage = null;
    /** Title of the dialog that set sTextResult, e.g. of horButtonsDialog. */
    public static String sTitle = "";
    /** Number of Alerts dialogs open on top of each other. The activities reset it to 0. */
    public static int sAlertDepth = 0;
    /** One-shot: comments shown with the selections of the next editAndSelectPage. */
    public static String[] sSelectionComments = null;
    /** One-shot: the next single-choice list or table marks its preselected entry. */
    public static boolean sUseSingleSelectHighlights = false;
    /**
     * One-shot: gesture icons drawn at the right end of the rows of the next list dialog with row
     * backgrounds; null entries draw none.
     */
    public static ArrayList<Integer> sGestureIcons = null;
    private static ArrayList<Integer> mGestureIcons = null;
    private static int mHighlightRow = -1;
    /**
     * One-shot placement of the next dialog in screen pixels: left and top, or right and bottom
     * measured from the right and bottom edges; -1 leaves a side free.
     */
    public static Rect sDialogPosition = null;
    /** One-shot width of the next dialog in pixels; 0 or less keeps the default width. */
    public static int sDialogWidth = 0;
    /** Whether the next dialog dims the screen behind it; set back to true after each dialog. */
    public static boolean sDialogAllowDim = true;
    /** Set by showNextHelp when it skipped help texts without content. */
    public static boolean sHasJumpedEntries = false;
    /**
     * Dependency code of a master item in selectMultiItemDialog: toggling it sets every item that
     * has a dependency code.
     */
    public static final int CHANGE_ALL_DEPENDENT = 1000;

    /**
     * getText keeps styling spans from the resource, which getString would drop.
     */
    public static void longToast(Context context, int resId) {
        longToast(context, context.getText(resId), Gravity.BOTTOM, null);
    }

    public static void longToast(Context context, CharSequence text) {
        longToast(context, text, Gravity.BOTTOM, null);
    }

    public static void longToast(Context context, CharSequence text, int gravity) {
        longToast(context, text, gravity, null);
    }

    public static void shortToast(Context context, int resId) {
        shortToast(context, context.getText(resId), Gravity.BOTTOM, null);
    }

    public static void shortToast(Context context, CharSequence text) {
        shortToast(context, text, Gravity.BOTTOM, null);
    }

    public static void shortToast(Context context, CharSequence text, TextView textView) {
        shortToast(context, text, Gravity.BOTTOM, textView);
    }

    public static void shortToast(Context context, CharSequence text, int gravity) {
        shortToast(context, text, gravity, null);
    }

    public static void shortToast(Context context, int resId, int gravity) {
        shortToast(context, context.getText(resId), gravity, null);
    }

    public static void longToast(Context context, int resId, int gravity) {
        longToast(context, context.getText(resId), gravity, null);
    }

    public static void longToast(Context context, CharSequence text, int gravity, TextView toastView) {
        // On large screens the whole text is wrapped in a span at 1.8 times normal size. text must
        // not be null, since its length is read.
        if (Tools.sHasLargeScreenSize) {
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			sb.setSpan(new RelativeSizeSpan(1.8f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text = sb;
		}
		// The existing toast is reused only when both the context and the view are the same
		// objects as last time, compared by reference. Any mismatch rebuilds the toast through
		// setToastView.
		if (sLastToast != null && context == sToastContext && toastView == sToastView) {
            if (toastView == null) {
                sLastToast.setText(text);
            } else {
                toastView.setText(text);
            }
        } else {
            setToastView(context, toastView, text, Toast.LENGTH_LONG);
        }
        // sLastToast is non-null here on both paths, because setToastView creates it when missing.
        // The y offset of 70 lifts the toast away from the chosen edge.
        sLastToast.setGravity(gravity, 0, 70);
        sLastToast.show();
    }

    public static void shortToast(Context context, CharSequence text, int gravity, TextView toastView) {
		// Short toasts are enlarged slightly more than long ones on large screens: 2.0 against
		// 1.8.
		if (Tools.sHasLargeScreenSize) {
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			sb.setSpan(new RelativeSizeSpan(2.0f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text = sb;
		}
        if (sLastToast != null && context == sToastContext && toastView == sToastView) {
            if (toastView == null) {
                sLastToast.setText(text);
            } else {
                toastView.setText(text);
            }
        } else {
            setToastView(context, toastView, text, Toast.LENGTH_SHORT);
        }
        sLastToast.setGravity(gravity, 0, 70);
        sLastToast.show();
    }

    public static void setToastView(Context context, TextView toastView, CharSequence text, int length) {
        if (sLastToast == null) {
            sLastToast = new Toast(context);
        }
        if (toastView != null) {
            // The pending clear is removed before a new one is posted, so repeated toasts with a
            // caller-supplied view restart the one-second window instead of stacking clears. Once
            // it runs, the next toast builds a fresh Toast and view.
            mHandler.removeCallbacks(mClearToastViewRunnable);
            mHandler.postDelayed(mClearToastViewRunnable, 1000L);
        }
        // A view is adopted only when none is remembered, so a caller-supplied view replaces the
        // default only after the clear runnable has reset sToastView.
        if (sToastView == null) {
            if (toastView == null) {
                toastView = new TextView(context);
                toastView.setTextSize(15.0f);
                int c = context.getResources().getColor(R.color.button_text);
				toastView.setTextColor(c);
				toastView.setText(text);
                toastView.setBackgroundResource(R.drawable.ic_toast_background);
            }
            sToastView = toastView;
        }
        sToastView.setText(text);
		sLastToast.setView(sToastView);
        sLastToast.setDuration(length);
        sToastContext = context;
    }

	public static void cancelToast() {
		if (sLastToast != null) {
			sLastToast.cancel();
		}
	}

    public static void showToast(Context context, CharSequence text, int duration, String[] args) {
        showToast(context, text, Gravity.BOTTOM, null, duration, args);
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). args fill the format
     * specifiers of text as in String.format, so the text must take strings (%s) there.
     */
    public static void showToast(Context context, CharSequence text, int gravity, TextView toastView, int duration, String[] args) {
        if (args != null && args.length > 0)
            text = String.format(Locale.getDefault(), text.toString(), (Object[]) args);
        if (duration == Toast.LENGTH_LONG)
            longToast(context, text, gravity, toastView);
        else
            shortToast(context, text, gravity, toastView);
    }

    /** A builder for the plain dialogs that pages build themselves; see changeDialogBg. */
    public static AlertDialog.Builder getAlertDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** Gives a shown dialog the background of the colour scheme when coloured dialogs are on. */
    public static void changeDialogBg(AlertDialog dialog) {
        if (Settings.sColorDlgs && dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(Tools.sColorDialogBgId);
    }

    public static void prepareDialogPosition(ViewGroup anchor, int nCols, boolean enableContextHelp, int animationId) {
        prepareDialogPosition(anchor, 0, 0, nCols, enableContextHelp, animationId);
    }

    /**
     * Places the next dialog at anchor (coloured dialogs). The screen width is cut into six
     * columns: the dialog spans nCols of them (all for 0 or less), its right edge xCol columns
     * from the right screen edge. side 1 puts it above the anchor, side 4 over it (top edges
     * aligned), 0 below the anchor when the anchor is in the upper half of the screen and above it
     * otherwise. With context help on, the screen behind stays dimmed, as taps then show help.
     * animationId is the window animation of the dialog.
     */
    public static void prepareDialogPosition(ViewGroup anchor, int side, int xCol, int nCols, boolean enableContextHelp, int animationId) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        android.util.DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        int colWidth = dm.widthPixels / 6;
        if (side == 0)
            side = loc[1] + anchor.getHeight() / 2 < dm.heightPixels / 2 ? 2 : 1;
        int top = side == 1 ? -1 : side == 4 ? loc[1] : loc[1] + anchor.getHeight();
        int bottom = side == 1 ? dm.heightPixels - loc[1] : -1;
        sDialogPosition = new Rect(-1, top, Math.max(0, xCol) * colWidth, bottom);
        sDialogWidth = (nCols > 0 && nCols < 6) ? nCols * colWidth : dm.widthPixels;
        sDialogAllowDim = enableContextHelp;
        sAnimationId = animationId;
    }

    /**
     * Applies the one-shot placement (sDialogPosition, sDialogWidth, sDialogAllowDim, sAnimationId)
     * to a dialog about to be shown, then clears it.
     */
    private static void applyDialogPosition(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            Rect r = sDialogPosition;
            if (r != null) {
                lp.gravity = (r.left >= 0 ? Gravity.LEFT : r.right >= 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)
                        | (r.top >= 0 ? Gravity.TOP : r.bottom >= 0 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
                lp.x = Math.max(0, r.left >= 0 ? r.left : r.right);
                lp.y = Math.max(0, r.top >= 0 ? r.top : r.bottom);
            }
            if (sDialogWidth > 0)
                lp.width = sDialogWidth;
            if (sAnimationId != 0)
                lp.windowAnimations = sAnimationId;
            window.setAttributes(lp);
            if (!sDialogAllowDim)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        sDialogPosition = null;
        sDialogWidth = 0;
        sDialogAllowDim = true;
        sAnimationId = 0;
    }

    /**
     * -1, -2 and -3 are the platform's DialogInterface button codes for positive, negative and
     * neutral. The custom result codes above stay at -4 and below so they never collide with
     * these.
     */
    public static boolean isPositive() {
        return sButtonResult == DialogInterface.BUTTON_POSITIVE;
    }

    public static boolean isNegative() {
        return sButtonResult == DialogInterface.BUTTON_NEGATIVE;
    }

    public static boolean isNeutral() {
        return sButtonResult == DialogInterface.BUTTON_NEUTRAL;
    }

    /** The dialog closed without a button or an item, for example by back or an outside tap. */
    public static boolean isUndefined() {
        return sButtonResult == BUTTON_UNDEFINED;
    }

    /** One of the three dialog buttons was pressed. */
    public static boolean isAnyButton() {
        return isPositive() || isNeutral() || isNegative();
    }

    /** The positive or the neutral button was pressed. */
    public static boolean isNonNegativeButton() {
        return isPositive() || isNeutral();
    }

    /** An item of a list or grid was tapped, rather than a button. */
    public static boolean itemTapped() {
        return sButtonResult == ITEM_TAPPED;
    }

    /** An item tap was reported, but no item index came with it. */
    public static boolean isItemUnset() {
        return itemTapped() && sIntResult < 0;
    }

    public static void oneButton(Context context, int resId) {
        oneButton(context, null, context.getText(resId), context.getString(R.string.ok_button));
    }

    public static void oneButton(Context context, CharSequence title) {
        oneButton(context, title, R.string.ok_button);
    }

    /** args fill the format specifiers of the message resId as in String.format. */
    public static void oneButton(Context context, int resId, String[] args) {
        oneButton(context, String.format(Locale.getDefault(), context.getString(resId), (Object[]) args));
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener onDismissListener, int resId, int okButton, String[] args) {
        oneButton(context, onDismissListener, String.format(Locale.getDefault(), context.getString(resId), (Object[]) args), okButton);
    }

    /** A message under a title. */
    public static void oneButton(Context context, String title, CharSequence message) {
        oneButton(context, null, title, message, "", false, 0, context.getString(R.string.ok_button), null, null);
    }

    public static void oneButton(Context context, int resId, int okButton) {
        oneButton(context, null, context.getString(resId), context.getString(okButton));
    }

    public static void oneButton(Context context, CharSequence title, int okButton) {
        oneButton(context, null, title, context.getString(okButton));
    }

    public static void oneButton(Context context, String title, String okButton) {
        oneButton(context, null, title, okButton);
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener onDismissListener, int resId, int okButton) {
        oneButton(context, onDismissListener, context.getText(resId), context.getString(okButton));
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, int idStrOK) {
        // The string resource is resolved here; an id of 0 is not handled and throws.
        oneButton(context, dismissListener, message, context.getString(idStrOK));
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, String strOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgIntface, int id) {
                        sButtonResult = DialogInterface.BUTTON_POSITIVE;
                        dlgIntface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // Without a listener the dialog closes with only sButtonResult recorded.
        if (dismissListener != null)
            dialog.setOnDismissListener(dismissListener);
        applyDialogPosition(dialog);
        dialog.show();
        // The message view exists only after show() has built the dialog's content. Looking it up
        // on the dialog before show() would return null, and the links would stay inert.
        mTextView = dialog.findViewById(android.R.id.message);
        if (mTextView != null) {
            // LinkMovementMethod lets clickable spans in the message react to taps; without it,
            // links render but do nothing.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        rearrangeButtons(dialog, 1);
    }

    public static boolean oneButton(Context context, final DialogInterface.OnDismissListener dismissListener, int idStr, int configText,
                                    final int contextHelpFlag, int noGoodOddsMore) {
        // Returns false when the help dialog was shown and true when the flag says no help is due.
        // A true result lets the caller go straight on.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            // Only the first of the three config texts is filled. The other two stay empty, and
            // all boxes start unticked.
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            // prepareHelpTextWithLink is called before the arguments below are read, so
            // sHelpCaption, sConfigText and the sLinkStart check reflect the state after this
            // call.
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            oneButton(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText,
                    sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button),
                    configTextStrings,
                    configTextChecks);
            // This records which help flag produced the dialog now on screen, and it is set only
            // when the dialog was shown.
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static boolean oneButton(Context context, final View view, int idStr,
                                    int configText,
                                    final int contextHelpFlag,
                                    int noGoodOddsMore) {
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            oneButton(context, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        // Only the first check box is read. When it is ticked, the view is hidden
                        // and the flag is cleared, so this help is not offered again. If the box
                        // is left unticked, the help shows again next time.
                        if (sCheckedResults[0]) {
                            view.setVisibility(View.GONE);
                            Settings.clearInitialContextHelpFlag(contextHelpFlag);
                        }
                    } catch (Exception ex) {
                        // Any exception from reading sCheckedResults or hiding the view is
                        // reported with the help text as context instead of escaping from the
                        // dismiss callback.
                        Tools.handleException(ex, txt.toString(), false);
                    }
                }
            }, sHelpCaption, txt, sConfigText, sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button),
                    configTextStrings,
                    configTextChecks);
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, String titleStr, CharSequence message, String txtId,
                                 boolean hasLinks,
                                 int question,
                                 String buttonText,
                                 String[] answers, boolean[] answersChecked) {
        // Neutral and negative are passed as empty strings, so at most the positive button
        // appears; an empty buttonText gives a dialog with no buttons.
        threeButtons(context, dismissListener, titleStr, message, txtId, hasLinks,
                question, buttonText, "", "", answers, answersChecked);
    }

    public static void oneButtonHtml(final Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, final String html,
                                     int idOK,
                                     int idNeutral,
                                     int idCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        Activity activity = (Activity) context;
        View layout = (activity.getLayoutInflater().inflate(R.layout.dgl_web_view,
                (ViewGroup) activity.findViewById(R.id.root_dialog)));

        mTitleView = layout.findViewById(R.id.title);
        // The title view is shown only for a non-empty message; otherwise it keeps the visibility
        // set in the layout. A null message throws here.
        if (message.length() > 0) {
            mTitleView.setText(message);
            mTitleView.setVisibility(View.VISIBLE);
        }

        WebView webView = layout.findViewById(R.id.preview_web);
        // Scroll bars are drawn over the page content instead of taking width from it.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The base URL is used to resolve relative references in the html. The last argument is
        // the history URL recorded for the page.
        webView.loadDataWithBaseURL("http://dummy.com", html, "text/html", "UTF-8", "file:///");

        builder.setView(layout);
        builder.setCancelable(true);
        // The positive button is always added, so idOK must be a valid string resource. A neutral
        // or cancel id of 0 leaves that button out.
        builder.setPositiveButton(idOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgIntface, int id) {
                sButtonResult = DialogInterface.BUTTON_POSITIVE;
            }
        });
        if (idNeutral != 0) {
            builder.setNeutralButton(idNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                }
            });
        }
        if (idCancel != 0) {
            builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                }
            });
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        applyDialogPosition(mAlert);
        mAlert.show();
        rearrangeButtons(mAlert, 1);
        // This runs after show() returns, and button clicks arrive later through the UI message
        // loop, so any button press overwrites the value. A back press or an outside tap leaves it
        // at BUTTON_UNDEFINED, because the dialog is cancelable and has no cancel handler here.
        sButtonResult = BUTTON_UNDEFINED;
    }

    public static void oneButtonBmp(Context context, final DialogInterface.OnDismissListener dismissListener,
                                    CharSequence message, String txtId,
                                    Bitmap bitmap,
                                    int idOK,
                                    int idNeutral,
                                    int idCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Activity activity = (Activity) context;
        View layout = (activity.getLayoutInflater().inflate(R.layout.dgl_image_view,
                (ViewGroup) activity.findViewById(R.id.root_dialog)));

        mTitleView = layout.findViewById(R.id.title);
        if (message.length() > 0) {
            mTitleView.setText(message);
            mTitleView.setVisibility(View.VISIBLE);
        }
        TextView textView = layout.findViewById(R.id.preview_text);
        // txtId is shown as literal text under the image, not looked up as a resource.
        textView.setText(txtId);
        ImageView picView = layout.findViewById(R.id.preview_image);
        picView.setImageBitmap(bitmap);

        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(idOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgIntface, int id) {
                sButtonResult = DialogInterface.BUTTON_POSITIVE;
            }
        });
        if (idNeutral != 0) {
            builder.setNeutralButton(idNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                }
            });
        }
        if (idCancel != 0) {
            builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                }
            });
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        applyDialogPosition(mAlert);
        mAlert.show();
        rearrangeButtons(mAlert, 1);
        // As in oneButtonHtml, this is set after show(), so it survives only when no button was
        // pressed.
        sButtonResult = BUTTON_UNDEFINED;
    }

    public static void twoButtons(Context context, DialogInterface.OnDismissListener dismissListener, int idMessage, int idStrOK, int idStrCancel) {
        twoButtons(context, dismissListener, context.getText(idMessage),
                (idStrOK!=0) ? context.getString(idStrOK) :"",
                (idStrCancel!=0) ? context.getString(idStrCancel): "");
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  int text, int idOKText, int idStrOK, int idStrCancel) {
        // text becomes the message and idOKText becomes the body text; an id of 0 gives an empty
        // body.
        twoButtons(context, dismissListener, context.getString(text), (idOKText != 0) ? context.getText(idOKText) : "", "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  CharSequence message,
                                  int idStrOK,
                                  int idStrCancel) {
        // Overloads without a hasLinks argument derive it from sLinkStart being non-null, which
        // holds whatever the last call that set it left there.
        twoButtons(context, dismissListener, "", message, "", sLinkStart != null, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                  int idStrOK,
                                  int idStrCancel,
                                  boolean hasLinks) {
        twoButtons(context, dismissListener, "", message, "",
                hasLinks, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                null, null);
    }
    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, String title,
                                  int idStrOK,
                                  int idStrCancel) {
        // The title string is passed on as the message, because it resolves to the (message,
        // strOK, strCancel) overload.
        twoButtons(context, dismissListener, title,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "");
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  CharSequence message,
                                  int idStrOK,
                                  int idStrCancel,
                                  String[] configTexts, boolean[] configTextChecks) {
        twoButtons(context, dismissListener, "", message, "", sLinkStart != null, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                  String strOK, String strCancel) {
        twoButtons(context, dismissListener, "", message,
                "",
                false, 0, strOK, strCancel, null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                  int idStrOK,
                                  int idStrCancel) {
        twoButtons(context, dismissListener, message, txt, "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                  int idStrOK,
                                  int idStrCancel,
                                  String[] configTexts, boolean[] configTextChecks) {
        twoButtons(context, dismissListener, message, txt, "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, CharSequence txt,
                                  String titleStr, boolean hasLinks,
                                  int configText,
                                  int strOK, int strCancel) {
        twoButtons(context, dismissListener, message, txt, titleStr, hasLinks,
                configText,
                (strOK != 0) ? context.getString(strOK) : "",
                (strCancel != 0) ? context.getString(strCancel) : "", null, null);
    }

    public static boolean twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idStr,
                                     int configText,
                                     final int contextHelpFlag, String configTrue) {
        // configTrue is used as the first check-box label, and the other two labels stay empty.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {configTrue, "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            twoButtons(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText,
                    sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button), context.getString(R.string.cancel_button),
                    configTextStrings,
                    configTextChecks);
            // As in the other help variants, this is stored only when the dialog was actually
            // shown.
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idStrUri,
                                  int idStrOK,
                                  int idStrCancel, String[] configTexts, boolean[] configTextChecks) {
        // The text is prepared before sHelpCaption, sConfigText and sLinkStart are read, so the
        // dialog uses the values that call left behind.
        CharSequence txt = prepareHelpTextWithLink(context, idStrUri);
        twoButtons(context, dismissListener, sHelpCaption,
                txt,
                sConfigText,
                sLinkStart != null,
                0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  final CharSequence message, final CharSequence txt, String titleStr,
                                  boolean hasLinks,
                                  int configText,
                                  String strOK, String strCancel, String[] configTexts, boolean[] configTextChecks) {
        // The neutral label is empty, so only the positive and negative buttons can appear.
        threeButtons(context, dismissListener, message, txt, titleStr, hasLinks,
                configText, strOK, "", strCancel, configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  int titleId,
                                  View layout,
                                  int strOK,
                                  int strCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId)
                .setView(layout)
                .setIcon(R.drawable.ic_one_pixel)
                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgIntface, int id) {
                        sButtonResult = DialogInterface.BUTTON_POSITIVE;
                        dlgIntface.dismiss();
                    }
                });
        // The count starts at 1 because the positive button is always added. A strCancel of 0
        // leaves the negative button out.
        int nButtons = 1;
        if (strCancel != 0) {
            builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                    // cancel() is used here as well, so the dismiss listener still runs after the
                    // negative button.
                    dlgIntface.cancel();
                }
            });
            nButtons++;
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        applyDialogPosition(mAlert);
        mAlert.show();
        rearrangeButtons(mAlert, nButtons);
    }

    public static void threeButtons(Context context, DialogInterface.OnDismissListener dismissListener, int idMessage, int idStrText,
                                    int idStrPositive,
                                    int idStrNeutral, int idStrNegative) {
        threeButtons(context, dismissListener, context.getString(idMessage),
                (idStrText != 0) ? context.getText(idStrText) : "",
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, message,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    /** args fill the format specifiers of the message as in String.format. */
    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int message,
                                    int idStrPositive, int idStrNeutral, int idStrNegative, String[] args) {
        threeButtons(context, dismissListener, String.format(Locale.getDefault(), context.getString(message), (Object[]) args),
                idStrPositive, idStrNeutral, idStrNegative);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, context.getText(message),
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // The title is empty and hasLinks comes from sLinkStart.
        threeButtons(context, dismissListener, "", message, "", sLinkStart != null,
                0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idUrl,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // As in the help variants, the text is prepared first so that the caption and the link
        // check below match it.
        CharSequence txt = prepareHelpTextWithLink(context, idUrl);
        threeButtons(context, dismissListener, sHelpCaption, txt, "", sLinkStart != null,
                0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        threeButtons(context, dismissListener, message, txt,
                "",
                sLinkStart != null, 0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    int idStrPositive, int idStrNeutral, int idStrNegative,
                                    CharSequence[] configTexts, boolean[] configTextChecks) {
        threeButtons(context, dismissListener, message, txt, idStrPositive, idStrNeutral, idStrNegative,
                toStrings(configTexts), configTextChecks);
    }

    private static String[] toStrings(CharSequence[] texts) {
        if (texts == null)
            return null;
        String[] strings = new String[texts.length];
        for (int i = 0; i < texts.length; i++)
            strings[i] = texts[i].toString();
        return strings;
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    int idStrPositive, int idStrNeutral, int idStrNegative) {
        threeButtons(context, dismissListener, message, txt,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String titleText,
                                    boolean hasLinks, int configText,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, message, txt, titleText, hasLinks, configText,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "", null, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message,
                                    String strPositive,
                                    String strNeutral, String strNegative) {
        // The message given here is passed on as the body text, with an empty string in the
        // message position.
        threeButtons(context, dismissListener, "", message, strPositive, strNeutral, strNegative);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String strPositive,
                                    String strNeutral, String strNegative) {
        // Links are off and no config texts or checks are passed.
        threeButtons(context, dismissListener, message, txt, "",
                false, 0, strPositive, strNeutral, strNegative, null, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String titleText, boolean hasLinks,
                                    int configText,
                                    String strPositive,
                                    String strNeutral,
                                    String strNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // No detail arrows are requested.
        threeButtons(context, dismissListener, message, txt, titleText, hasLinks, configText,
                strPositive, strNeutral, strNegative, configTexts, configTextChecks, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message,
                                    final CharSequence txt, String titleText, boolean hasLinks,
                                    int configText,
                                    String strPositive,
                                    String strNeutral,
                                    String strNegative,
                                    String[] configTexts, boolean[] configTextChecks,
                                    Integer detailArrows) {
        // This keeps the most recent caller's context and is overwritten on every call.
        sContext = context;
        // The current _ItemListPage command code is captured when the dialog opens. Every button
        // writes it back before closing, so changes made while the dialog was up are undone.
        // Cancelling with back or an outside tap runs no button handler and restores nothing.
        mItemListComCode = _ItemListPage.mComCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence detail = prepareAlert(builder, context, dismissListener, message, txt, null, titleText, configText, configTexts, configTextChecks, detailArrows, null, null);
        builder.setCancelable(true);
        // The count includes only buttons whose label is non-empty.
        int nButtons = 0;
        // An empty label means the button is left out. The int overloads map a resource id of 0 to
        // "", so passing 0 drops that button. For example, twoButtons(ctx, l, msg,
        // R.string.ok_button, 0) shows only the positive button.
        if (!strPositive.equals("")) {
            builder.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_POSITIVE;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
            nButtons++;
        }
        if (!strNeutral.equals("")) {
            builder.setNeutralButton(strNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
            nButtons++;
        }
        if (!strNegative.equals("")) {
            builder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                    _ItemListPage.mComCode = mItemListComCode;
                    // cancel() notifies the cancel listener and then dismisses, so the dismiss
                    // listener still runs for the negative button just as for the others.
                    dlgIntface.cancel();
                }
            });
            nButtons++;
        }
        // The last flag is true when all three buttons are present or when the positive button is
        // absent. With labels "OK", "", "Cancel" the count is 2 and positive is present, so it is
        // false.
        buildAndInitAlert(builder, context, dismissListener, message, detail, hasLinks, titleText, configTexts, detailArrows, null, nButtons == 3 || strPositive.equals(""));
    }

    public static AlertDialog threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final View layout,
                                           int configText,
                                           int strPositive, int strNeutral, int strNegative) {
        sContext = context;
        mItemListComCode = _ItemListPage.mComCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // Config texts, checks and detail arrows are all null here; only configText and the custom
        // layout are passed on.
        prepareAlert(builder, context, dismissListener, message, "", layout, "", configText, null, null, null, null);
        builder.setCancelable(true);
        // Buttons are added only for non-zero resource ids.
        if (strPositive != 0) {
            builder.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_POSITIVE;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
        }
        if (strNeutral != 0) {
            builder.setNeutralButton(strNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
        }
        if (strNegative != 0) {
            builder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.cancel();
                }
            });
        }
        // The message view gets no link handling here because hasLinks is false.
        buildAndInitAlert(builder, context, dismissListener, message, "", false, "", null, null, true);
        // only for these item list command codes the message text reacts to touches
        if (mItemListComCode == 35 || mItemListComCode == 135) {
            if (mTextView != null) {
                mTextView.setOnTouchListener(mAlerts);
            }
        }
        // This returns the static mAlert as it stands after buildAndInitAlert, and the next dialog
        // built here replaces it.
        return mAlert;
    }

    public static boolean threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int id, int configText,
                                       final int contextHelpFlag, int noGoodOddsMore,
                                       int idStrOK, int idStrNo, int idStrCancel) {
        // Same contract as the help oneButton: false means the help dialog was shown, true means
        // it was skipped.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, id);
            threeButtons(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText, sLinkStart != null,
                    configText,
                    context.getString(idStrOK), context.getString(idStrNo), context.getString(idStrCancel),
                    configTextStrings,
                    configTextChecks);
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    /** The help text helpId as message, with the icon iconId (0 for the default) in the title. */
    public static void threeButtonsWithHelp(Context context, DialogInterface.OnDismissListener dismissListener, int helpId, int iconId,
                                            int idStrPositive, int idStrNeutral, int idStrNegative) {
        // The text is prepared first, so that caption, config text and link check match it.
        CharSequence txt = prepareHelpTextWithLink(context, helpId);
        threeButtons(context, dismissListener, sHelpCaption, txt, sConfigText, sLinkStart != null, iconId,
                idStrPositive, idStrNeutral, idStrNegative);
    }

    /**
     * The help text helpId with items below it: check boxes preset by checks, or, with checks
     * null, radio buttons with radioIdx selected. Results in sCheckedResults or sIntResult.
     */
    public static void threeButtonsWithHelp(Context context, DialogInterface.OnDismissListener dismissListener, int helpId,
                                            int idStrPositive, int idStrNeutral, int idStrNegative,
                                            CharSequence[] items, boolean[] checks, Integer radioIdx) {
        CharSequence txt = prepareHelpTextWithLink(context, helpId);
        threeButtons(context, dismissListener, sHelpCaption, txt, sConfigText, sLinkStart != null, 0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                toStrings(items), checks, radioIdx);
    }


	static void showColorPicker(final Context context, DialogInterface.OnDismissListener dialogInterface, CharSequence title, int titleId,
								int init_color, boolean colorDaltonization, boolean darkFont, int nCols, int cancelButtonText, int buttonPositive, int buttonNegative) {

		GridView gridView = (GridView) MemoColorPicker.getColorPicker(context, init_color, colorDaltonization, darkFont, nCols);
		threeButtons(context, dialogInterface, title, gridView,
				titleId, cancelButtonText, buttonPositive, buttonNegative);

		// Stays -1 if the dialog closes without a cell being picked.
		sIntResult = -1;
		gridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						sIntResult = position;
						// Adapter items must be Integer colors.
						sColorResult = (Integer)parent.getItemAtPosition(position);
						// A picked cell is told apart from the buttons, which carry their own
						// choices (for example "none" or day/night).
						sButtonResult = ITEM_TAPPED;
						mAlert.dismiss();
					}
				}
		);
	}

	static void showTablePicker(final Context context, DialogInterface.OnDismissListener dialogInterface, CharSequence title, int titleId, CharSequence[] items,
								int nCols, int cancelButtonText, int buttonPositive, int buttonNegative) {
		showTablePicker(context, dialogInterface, title, titleId, items, nCols, cancelButtonText, buttonPositive, buttonNegative, -1);
	}

	/** nCols is the number of columns; the cell preSel (-1 for none) is marked. */
	static void showTablePicker(final Context context, DialogInterface.OnDismissListener dialogInterface, CharSequence title, int titleId, CharSequence[] items,
								int nCols, int cancelButtonText, int buttonPositive, int buttonNegative, int preSel) {

		// The table always marks its preselected cell, so the one-shot highlight request is used up.
		sUseSingleSelectHighlights = false;
		GridView gridView = (GridView) TablePicker.getTablePicker(context, items, nCols, preSel);
		// sItems holds string copies of the items, overwriting any from an earlier picker.
		sItems = new String[items.length];
		for (int i = sItems.length-1; i >= 0; i--)
			sItems[i] = items[i].toString();
		threeButtons(context, dialogInterface, title, gridView,
				titleId, cancelButtonText, buttonPositive, buttonNegative);

		// Stays -1 if the dialog closes without a cell being picked. A picked cell reports
		// BUTTON_POSITIVE and closes the dialog.
		sIntResult = -1;
		gridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						sIntResult = position;
						sTextResult = ((TextView)v).getText().toString();
						sButtonResult = DialogInterface.BUTTON_POSITIVE;
						mAlert.dismiss();
					}
				}
		);

	}

    public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface,
								final int[] helpIds, int currentIndex, boolean showTitleNext, final boolean noUserMode, int buttonTextId) {
		helpList(context, dialogInterface, helpIds, currentIndex, showTitleNext, noUserMode, buttonTextId, false, "");
	}

	public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface,
								final int[] helpIds, int currentIndex, boolean showTitleNext, final boolean noUserMode, int buttonTextId, String highlightText) {
		helpList(context, dialogInterface, helpIds, currentIndex, showTitleNext, noUserMode, buttonTextId, false, highlightText);
	}

    /**
     * Shows a list of help texts in a dialog, paged with Previous and Next
     *
     * @param context  Context
     * @param dialogInterface  Listener called when the dialog is dismissed
     * @param helpIds  IDs of the help texts
     * @param currentIndex  Index of the text shown first
     */
    public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface, final int[] helpIds, int currentIndex,
								boolean showTitleNext, final boolean noUserMode, int buttonTextId, boolean showBlackOnWhite, String highlightText) {

		sContext = context;
		// The item list com code saved here is written back only when the negative button is
		// pressed.
		mItemListComCode = _ItemListPage.mComCode;
 		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		mHelpPos = currentIndex;
		mHelpIds = helpIds;
		mShowNextTitle = showTitleNext;
		boolean showBlackOnWhiteBool;
		if (Settings.sHelpTextBoW || showBlackOnWhite)
			showBlackOnWhiteBool = true;
		else
			showBlackOnWhiteBool = false;

		Activity a = (Activity)context;
		LayoutInflater inflater = a.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.help_with_switcher_dialog, (ViewGroup)a.findViewById(R.id.root_dialog));

		mTitleView = (TextView) layout.findViewById(R.id.title);
		mTitleView.setBackgroundResource(R.drawable.none);
		mTitleView.setTextColor(context.getResources().getColor(R.color.dlg_title));
		if (mTitleView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Before Android O the caption shrinks with its length. With a 44 px title size:
				// under 40 chars 44 px, under 60 chars 38 px, otherwise 34 px.
				mTitleView.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, 2);
			} else {
				int textSize = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
				int nTextChars = sHelpCaption.length();
				if (nTextChars < 40)
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				else if (nTextChars < 60)
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((textSize*19)/22f));
				else
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((textSize*17)/22f));
			}
		}

		mTextSwitcher = (TextSwitcher)layout.findViewById(R.id.textswitcher);
		SpannableStringBuilder helpText = getCurrHelpText(context, noUserMode, noUserMode, showBlackOnWhiteBool, highlightText);
		// mShowBlackOnWhite is true only while prepareAlert and buildAndInitAlert run, and is
		// reset below.
		mShowBlackOnWhite = true;
		SpannableStringBuilder titleText = new SpannableStringBuilder(sHelpCaption);
		highlightText(titleText, highlightText, showBlackOnWhiteBool);
		CharSequence alertText = prepareAlert(builder, context, dialogInterface, titleText, helpText,
                null, sConfigText, 0, null, null, mTitleView, runningIdx());
		builder.setView(layout);
		builder.setCancelable(true);

		// Same label rule as in showNextHelp and the neutral handler below. At either end the
		// neutral button closes instead of going back, so all three must stay in sync.
		int btnTextId = (currentIndex == 0 || currentIndex == helpIds.length-1) ? R.string.cancel_button : R.string.prev_button;
		final boolean showBlackOnWhitePrivate = showBlackOnWhiteBool;
		builder
				.setNeutralButton(btnTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_NEUTRAL;
					}
				})
				.setPositiveButton(R.string.next_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_POSITIVE;
					}
				})
				.setNegativeButton(buttonTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_NEGATIVE;
						_ItemListPage.mComCode = mItemListComCode;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						sButtonResult = 0;
					}
				})
		;

		// The factory stores views at mTextViewPos, so the index must be 0 before setFactory.
		// Otherwise a second helpList would write past the two-slot array.
		mTextViews = new TextView[2];
		mTextViewPos = 0;

		// 4 dp in pixels, for example 8 px at density 2.0.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				mTextViews[mTextViewPos] = new TextView(context);
				mTextViews[mTextViewPos].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mTextViews[mTextViewPos].setTextColor(showBlackOnWhitePrivate ? Color.BLACK : context.getResources().getColor(R.color.dlg_text));
				mTextViews[mTextViewPos].setBackgroundColor(showBlackOnWhitePrivate ? Color.WHITE : context.getResources().getColor(R.color.dlg_background));
				mTextViews[mTextViewPos].setPadding(padding, padding, padding, padding);
				mTextViews[mTextViewPos].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int retval = Tools.onTouch(context, v, event, false);
						// Result codes of Tools.onTouch: 5 and 22 page forward, 6 and 23 page back
						switch (retval) {
							case 5:
							case 22:
								showNextHelp(context, mAlert, true, noUserMode, mTitleView, mTextViews,
										showBlackOnWhitePrivate, highlightText);
								return true;
							case 6:
							case 23:
								showNextHelp(context, mAlert, false, noUserMode, mTitleView, mTextViews,
										showBlackOnWhitePrivate, highlightText);
								return true;
						}
						return false;
					}
				});
				return mTextViews[mTextViewPos++];
			}
		});
		initAnimations(context, 0);
		sEnforcePosButtonOnRight = true;
		buildAndInitAlert(builder, context, dialogInterface,
				sHelpCaption, alertText, sLinkStart != null, sConfigText,
				null, null, mTextViews[1], mTextSwitcher, true);
		mShowBlackOnWhite = false;
		mTextSwitcher.setInAnimation(mShiftInFromRight);
		mTextSwitcher.setOutAnimation(mShiftOutToLeft);

		// The handlers below keep this instance even if mAlert is replaced later.
		final AlertDialog dialog1 = mAlert;

		final TextView[] textViews = mTextViews;
		final TextView titleView = mTitleView;

		mTextSwitcher.setText(helpText);
		final boolean cNoUserMode = noUserMode;
		prepareTextView(context, titleView, (TextView)mTextSwitcher.getCurrentView(), helpText, showBlackOnWhitePrivate, sLinkStart != null, sConfigText);

		// Replacing the button's View.OnClickListener also replaces the default handler. The
		// dialog then stays open, and the builder listeners for this button do not run, so
		// sButtonResult is not set here.
		dialog1.getButton(DialogInterface.BUTTON_NEUTRAL)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If this is the first note or the last Tip
						// ... don't start the animation but close instead
						if (mHelpPos == 0 || mHelpPos == helpIds.length-1)
							dialog1.dismiss();
						else
							showNextHelp(context, dialog1, false, cNoUserMode, titleView, textViews, showBlackOnWhitePrivate, highlightText);
					}
				});

		dialog1.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextHelp(context, dialog1, true, cNoUserMode, titleView, textViews,
								showBlackOnWhitePrivate, highlightText);
					}
				});

		// Stays BUTTON_UNDEFINED until a handler overwrites it. Negative sets BUTTON_NEGATIVE, and cancel sets
		// 0.
		sButtonResult = BUTTON_UNDEFINED;
    }

    private static void showNextHelp(Context context, AlertDialog dialog, boolean next, boolean noUserMode, TextView titleView,
									 TextView []textViews, boolean showBlackOnWhite, String highlightText) {
		showNextHelp(context, dialog, next, noUserMode, noUserMode, titleView, mTextSwitcher, textViews, showBlackOnWhite, highlightText);
	}

	/**
	 * Pages to the next or previous help text in textSwitcher. dialog is null when the texts are
	 * shown on a page; there texts without content are skipped, which sets sHasJumpedEntries.
	 */
	static void showNextHelp(Context context, AlertDialog dialog, boolean next, boolean noUserMode, boolean suppressBugReporting,
							 TextView titleView, TextSwitcher textSwitcher, TextView []textViews, boolean showBlackOnWhite, String highlightText) {
		int duration = 500;
		// At either end the animation runs the other way, the position still wraps around
		boolean animateForward = next;
		// Next on the last page or Previous on the first wraps to the other end. The slide then
		// runs the opposite way and takes longer, 1300 ms instead of 500.
		if (next && mHelpPos == mHelpIds.length-1 || !next && mHelpPos == 0) {
			duration = 1300;
			animateForward = !next;
		}
		initAnimations(context, 0);
		if (animateForward) {
			mShiftInFromRight.setDuration(duration);
			mShiftOutToLeft.setDuration(duration);
			textSwitcher.setInAnimation(mShiftInFromRight);
			textSwitcher.setOutAnimation(mShiftOutToLeft);
		}
		else {
			initAnimations(context, 1);
			mShiftInFromLeft.setDuration(duration);
            mShiftOutToRight.setDuration(duration);
			textSwitcher.setInAnimation(mShiftInFromLeft);
			textSwitcher.setOutAnimation(mShiftOutToRight);
		}

		CharSequence text;
		sHasJumpedEntries = false;
		// On a page, texts without content (5 characters or fewer) are passed over, for at most
		// one round.
		for (int tries = 0; ; tries++) {
			if (next)
				mHelpPos = ++mHelpPos % mHelpIds.length;
			else {
				// Java's % keeps the sign of the dividend, so stepping back from 0 gives -1 % n == -1
				// and needs the correction below. With 5 pages, 0 becomes -1 and then 4.
				mHelpPos = --mHelpPos % mHelpIds.length;
				if (mHelpPos < 0)
					mHelpPos += mHelpIds.length;
			}
			text = getCurrHelpText(context, noUserMode, suppressBugReporting, showBlackOnWhite, highlightText);
			if (dialog != null || text.length() > 5 || tries >= mHelpIds.length)
				break;
			sHasJumpedEntries = true;
		}

		if (dialog != null) {
			Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			int resourceID = mHelpPos == 0 || mHelpPos == mHelpIds.length-1 ? R.string.cancel_button : R.string.prev_button;
			button.setText(resourceID);
			button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// On the last page Next wraps to the first, hence the rewind label.
			resourceID = mHelpPos == mHelpIds.length-1 ? R.string.rewind_button : R.string.next_button;
			button.setText(resourceID);
		}

		// Factory calls left mTextViewPos at 2 after the two switcher views were made, so % 2
		// alternates between them. The view that is not on screen gets the next page.
		TextView textView = textViews[mTextViewPos++ % 2];
		text = prepareTextView(context, titleView, textView, text, showBlackOnWhite, sLinkStart != null, sConfigText);

		if (titleView != null)
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		updateHelpAlert(context, dialog, text, titleView, textSwitcher, sConfigText, true, sIconId, showBlackOnWhite, highlightText);
	}

	/**
	 * 1-based position, so index 2 of 5 gives " (3/5)".
	 */
	private static CharSequence runningIdx() {
		return " (" + String.valueOf(mHelpPos + 1) + "/" + String.valueOf(mHelpIds.length) + ")";
	}

	static CharSequence prepareTextView(final Context context, TextView titleView, TextView textView, CharSequence text,
												final boolean bRedOnBlack, boolean linkifyText, final String configText) {
		if (bRedOnBlack) {
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundColor(Color.WHITE);
			mAlert.setInverseBackgroundForced(true);
		}
		else {
			textView.setTextColor(context.getResources().getColor(R.color.dlg_text));
			textView.setBackgroundColor(context.getResources().getColor(R.color.dlg_background));
		}

		// Only a SpannableStringBuilder gets linkified. Clearing sLinkStart also stops the next
		// page from being linkified, since callers pass sLinkStart != null.
		if (!(text instanceof SpannableStringBuilder)) {
            linkifyText = false;
			sLinkStart = null;
        }
		if (linkifyText) {
			Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

			// The spans are looked up on the original builder, not on the Spannable copy that is
			// set as the text.
			final SpannableStringBuilder shortText = (SpannableStringBuilder)text;
			// The next page is linkified only if sLinkStart is set again before that call.
			sLinkStart = null;
			text = spannable;
			// Long click expands or collapses all clickable spans at once
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				boolean expandAll = true;

				@Override
				public boolean onLongClick(View v) {
					textView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// mExpandFlag is nonzero only while the spans are clicked. It is 1 and -1 on
					// alternate long clicks and 0 otherwise.
					mExpandFlag = expandAll ? 1 : -1;
					MyClickableSpan[] myClickableSpans = shortText.getSpans(0, shortText.length(), MyClickableSpan.class);
					for (int i = 0; i < myClickableSpans.length; i++)
						myClickableSpans[i].onClick(textView);
					expandAll = !expandAll;
					mExpandFlag = 0;
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
		}

		// Links become clickable when the text was linkified or configText contains "Links".
		if (linkifyText || configText.contains("Links")) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			if (bRedOnBlack) {
				textView.setLinkTextColor(Color.rgb(80, 0, 90));
			}
			else
				textView.setLinkTextColor(context.getResources().getColorStateList(R.color.dlg_button_text));
		}
		if (configText.indexOf("SmallFont") >= 0)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		// Stored again on the shown view in updateHelpAlert, so each switcher view carries the
		// title view under key_title_view.
		textView.setTag(R.id.key_title_view, titleView);
		return text;
	}

	private static void updateHelpAlert(Context context, AlertDialog dialog, CharSequence text, TextView title,
										TextSwitcher textSwitcher, String configText, boolean bRedOnBlack, int iconId, boolean showBlackOnWhite, String highlightText) {
		textSwitcher.setText(text);
		textSwitcher.getCurrentView().setTag(R.id.key_title_view, title);

		int resourceId = 0;
		// "[[D.name]]" in configText selects the drawable by name, so "[[D.foo]]" gives name
		// "foo". An unknown name or a missing "]]" falls back to ic_action_help_accent. Without
		// the marker resourceId stays 0.
		if (configText.indexOf("[[D.") >= 0) {
			int posID1 = configText.indexOf("[[D.");
			int posID2 = configText.indexOf("]]", posID1);
			if (posID2 >= 0) {
				String name = configText.substring(posID1+4, posID2);
				resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				if (resourceId == 0)
					resourceId = R.drawable.ic_action_help_accent;
			}
			else
				resourceId = R.drawable.ic_action_help_accent;
		}

		String captionToSet = sHelpCaption;
		if (title != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			int textSize = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
			int nTextChars = sHelpCaption.length();
			// Page changes use looser length limits (80/120) than the first page (40/60).
			if (nTextChars < 80)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			else if (nTextChars < 120)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((textSize * 19) / 22f));
			else
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((textSize * 17) / 22f));

		}

		// Example: "Intro" (5 chars) becomes "----  Intro  ----". Captions with a translation
		// marker are left unchanged.
		if (configText.contains("h4") && !captionToSet.contains(TRANSLATION_START_MARKER)) {
			if (captionToSet.length() < 15)
				captionToSet = "----  " + captionToSet + "  ----";
			else if (captionToSet.length() < 22)
				captionToSet = "---  " + captionToSet + "  ---";
			else
				captionToSet = "-- " + captionToSet + " --";
		}
		Spannable spannable = (Spannable) Tools.addUserModeIcon(context, captionToSet,
				true, false, new AlertDialog.Builder(context), title, resourceId, false);

		if (title != null && spannable != null) {
			SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spannable);
			formatTranslatedCaption(spannableBuilder);
			highlightText(spannableBuilder, highlightText, showBlackOnWhite);

			title.setText(Tools.addIconsCurly(context, spannableBuilder, 1));
		}
	}

	/**
	 * Only runs when "**" occurs after index 0. The end marker is deleted before the start marker
	 * is replaced, so pos2 is still valid. pos is taken before these edits, so the spans at pos
	 * line up only when "**" precedes the start marker. Example: "Word** -[(Wort)]-" becomes
	 * "Word* " + newline + "Wort".
	 */
	static void formatTranslatedCaption(SpannableStringBuilder spannableBuilder) {
		String captionText = spannableBuilder.toString();
		if (captionText.indexOf("**") > 0) {
			boolean bDone = false;
			int pos = captionText.indexOf("**");
			int pos1 = captionText.lastIndexOf(TRANSLATION_START_MARKER), pos2 = captionText.lastIndexOf(TRANSLATION_END_MARKER);
			if (pos1 > 0 && pos2 > pos1) {
				spannableBuilder.setSpan(new RelativeSizeSpan(0.8f), pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableBuilder.setSpan(new StyleSpan(Typeface.ITALIC), pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableBuilder.delete(pos2, TRANSLATION_END_MARKER.length() + pos2);
				spannableBuilder.replace(pos1, TRANSLATION_START_MARKER.length() + pos1, "\n");
				bDone = true;
			}
			spannableBuilder.setSpan(new RelativeSizeSpan(0.85f), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (!bDone)
				spannableBuilder.setSpan(new SuperscriptSpan(), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableBuilder.setSpan(new ForegroundColorSpan(MT_COLOR), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// One of the two asterisks is dropped, and the spans now cover only the remaining one.
			// The superscript is applied only when there is no translation part.
			spannableBuilder.delete(pos, pos + 1);

		}
	}

	static void highlightText(SpannableStringBuilder spannableBuilder, String highlightText, boolean showBlackOnWhite) {
		//Highlight words found in the search text
		if (!highlightText.isEmpty()) {
			// Only one pass of double-space removal is made.
			highlightText = highlightText.trim().replace("\n", " ").replace("  ", " ");
			if (!highlightText.equals("")) {

				String[] keywords = highlightText.toLowerCase(Locale.getDefault()).split(" ");

				for (String keyword : keywords) {
					// Pattern.quote makes regex characters in the keyword literal. Only the start is
					// anchored with \b, so "cat" also highlights the start of "category".
					Matcher matches = Pattern.compile("\\b" + Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(spannableBuilder.toString());
					int backgroundColor;
					if (showBlackOnWhite)
						backgroundColor = Color.rgb(250, 125, 0);
					else
						backgroundColor = Color.rgb(250, 250, 50);

					while (matches.find()) {
						spannableBuilder.setSpan(new StyleSpan(Typeface.BOLD), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableBuilder.setSpan(new BackgroundColorSpan(backgroundColor), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	/**
	 * The array is changed in place and returned. Every element becomes a SpannableStringBuilder.
	 */
	public static CharSequence[] highlightText(CharSequence[] captions, String highlightText, boolean showBlackOnWhite) {
		for (int i = 0; i < captions.length; i++) {
			SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(captions[i]);
			highlightText(spannableBuilder, highlightText, showBlackOnWhite);
			captions[i] = spannableBuilder;
		}
		return captions;
	}

    static SpannableStringBuilder getCurrHelpText(Context context, boolean small, boolean suppressBugReporting, boolean addMarkedText, String textToHighlight) {
        // Requires mHelpIds to be set and mHelpPos to be within it.
        SpannableStringBuilder helpText = new SpannableStringBuilder(context.getText(mHelpIds[mHelpPos]));
        // Sets both static flags, which are read while the link and translation text is prepared
        // next.
        sSuppressBugReporting = sSuppressTranslation = suppressBugReporting;
        helpText = prepareHelpTextWithLinkAndTranslation(context, helpText, addMarkedText);

        highlightText(helpText, textToHighlight, addMarkedText);

        if (mShowNextTitle) {
            // The modulo makes the last page point back to the first.
            CharSequence text = context.getText(mHelpIds[(mHelpPos+1) % mHelpIds.length]);
            String nextText = text.toString();
            // Only the part before "++" is used as the next page's title. Without the separator
            // the whole text is used.
            int sepPos = nextText.indexOf("++");
            if (sepPos >= 0)
                text = Tools.addUserModeIcon(context, nextText.substring(0, sepPos), false, true, false);

            // The counter is 1-based and wraps. With 5 pages and mHelpPos 4, the next index is 0
            // and the text shows "(1/5)".
            SpannableStringBuilder nextText2 = new SpannableStringBuilder(Html.fromHtml("<small><br><br>Next:\u00a0\u00a0\u00a0("
                    + ((mHelpPos + 1) % mHelpIds.length + 1)
                    + "/" + mHelpIds.length
                    + ")</small>"));
            // Offset 9 depends on the fixed prefix built just above. With each <br> as one
            // character, "\n\nNext:" is 7 characters plus two non-breaking spaces, so the next
            // title lands before the last space and the "(n/m)" counter. Editing the prefix moves
            // this point.
            nextText2.insert(9, text);

            helpText.append(nextText2);
        }
        if (small)
            helpText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, helpText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return helpText;
    }

    /**
     * Each direction loads its pair once into shared statics. Direction values other than 0 to 2
     * load nothing.
     */
    static void initAnimations(Context context, int direction) {
        switch (direction) {
            case 0:     // right to left
                if (mShiftInFromRight == null){
                    mShiftOutToLeft = AnimationUtils.loadAnimation(context, R.anim.shift_out_to_left);
                    mShiftInFromRight = AnimationUtils.loadAnimation(context, R.anim.shift_in_from_right);
                    mShiftOutToLeft.setDuration(500);
                    mShiftInFromRight.setDuration(500);
                }
                break;
            case 1:     // left to right
                if (mShiftInFromLeft == null){
                    mShiftInFromLeft = AnimationUtils.loadAnimation(context, R.anim.shift_in_from_left);
                    mShiftOutToRight = AnimationUtils.loadAnimation(context, R.anim.shift_out_to_right);
                    mShiftInFromLeft.setDuration(500);
                    mShiftOutToRight.setDuration(500);
                }
                break;
            case 2:     // horizontal squeeze
                if (mHorizontalSqueezeIn == null){
                    mHorizontalSqueezeIn = AnimationUtils.loadAnimation(context, R.anim.horizontal_squeeze_in);
                    mHorizontalSqueezeOut = AnimationUtils.loadAnimation(context, R.anim.horizontal_squeeze_out);
                    mHorizontalSqueezeIn.setDuration(1300);
                    mHorizontalSqueezeOut.setDuration(1300);
                }
                break;
            }
    }

    private static CharSequence prepareAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                                             CharSequence title, CharSequence message, View numberPickerLayout,
                                                             String helpTextIDs, int defaultIconID,
                                                             String[] items, boolean[] initCheckedItems, TextView titleView, CharSequence extraMessage) {
        // Same as the full overload, with no unchecking.
        return prepareAlert(alertDlgBuilder, context, onDismissListener, title, message, numberPickerLayout, helpTextIDs, defaultIconID, items, initCheckedItems, null, titleView, extraMessage);
    }
    private static CharSequence prepareAlert(AlertDialog.Builder alertDlgBuilder, Context context,
                                                         DialogInterface.OnDismissListener onDismissListener,
                                                         CharSequence title, CharSequence message, View numberPickerLayout,
                                                         String helpTextIDs, int defaultIconID,
                                                         String[] items, boolean[] initCheckedItems, Integer uncheck, TextView titleView, CharSequence extraMessage) {
        return prepareAlert(alertDlgBuilder, context, onDismissListener, title, message, numberPickerLayout, helpTextIDs, defaultIconID,
                items, initCheckedItems, uncheck, titleView, extraMessage, false);
    }

    /**
     * onPage: the help text goes to the views of a page (titleView), no dialog is built, and
     * alertDlgBuilder may be null.
     */
    static CharSequence prepareAlert(AlertDialog.Builder alertDlgBuilder, Context context,
                                     DialogInterface.OnDismissListener onDismissListener,
                                     CharSequence title, CharSequence message, View numberPickerLayout,
                                     String helpTextIDs, int defaultIconID,
                                     String[] items, boolean[] initCheckedItems, Integer uncheck, TextView titleView, CharSequence extraMessage,
                                     boolean onPage) {
        SpannableStringBuilder title2 = new SpannableStringBuilder(title);
        formatTranslatedCaption(title2);

        // Only the last character of the formatted title is shrunk, raised and coloured MT_COLOR.
        if (title.toString().endsWith("**")) {
            title2.setSpan(new RelativeSizeSpan(0.85f), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title2.setSpan(new SuperscriptSpan(), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title2.setSpan(new ForegroundColorSpan(MT_COLOR), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Any of these switches to the custom title view in the inflated layout instead of the
        // builder's title.
        boolean beautyTitle = mShowBlackOnWhite || Tools.sIsBlackOnWhite || message.toString().startsWith("Bi_lingual") || title.toString().contains(TRANSLATION_START_MARKER) || title.toString().contains("**");

        // Add checkboxes
        View v = null;
        // Order matters: a non-null uncheck clears sCheckedResults even when initial check states
        // were given.
        if (initCheckedItems != null) {
            sCheckedResults = initCheckedItems;

        }
        if (uncheck != null) {
            sCheckedResults = null;

        }

        if (onPage) {
            // no dialog views
        } else if (items != null) { // list with checkboxes or radio buttons
            if (initCheckedItems != null) {
                // Inflating requires context to be an Activity.
                Activity activity = ((Activity) context);
                v = activity.getLayoutInflater().inflate(beautyTitle?
                        R.layout.label_and_checkboxes_dialog_w_title
                        : R.layout.label_and_checkboxes_dialog,
                            (ViewGroup) activity.findViewById(R.id.root_dialog));
                alertDlgBuilder.setView(v);
            }
            else {
                Activity activity = ((Activity) context);
                v = activity.getLayoutInflater().inflate(
                        beautyTitle?
                        R.layout.label_and_radioboxes_dialog_w_title
                        : R.layout.label_and_radioboxes_dialog,
                            (ViewGroup) activity.findViewById(R.id.root_dialog));
                alertDlgBuilder.setView(v);
            }
        }
        else if (beautyTitle) { // help dialog
            Activity activity = ((Activity) context);
            v = activity.getLayoutInflater().inflate(
                    R.layout.help_dialog, (ViewGroup) activity.findViewById(R.id.root_dialog));
            alertDlgBuilder.setView(v);
        }

        // Reset before the dialog is shown, so a value left from an earlier dialog is not read as
        // this one's answer.
        if (!onPage)
            sButtonResult = BUTTON_UNDEFINED;
        // "[[" followed by R, D or B: icon resource name given in the help text
        int posCardIDsStart = helpTextIDs.indexOf("[[");
        // Reads the character after "[[", so "[[" must not end the string. The resource name
        // starts two characters further on. If the closing "]]" or the drawable is missing, the
        // help accent icon is used.
        if (posCardIDsStart >= 0 && "RrDdBb".indexOf(helpTextIDs.charAt(posCardIDsStart + 2)) >= 0) {
            defaultIconID = R.drawable.ic_action_help_accent;
            int posCardIDsEnd = helpTextIDs.indexOf("]]", posCardIDsStart);
            if (posCardIDsEnd >= 0) {
                String cardIDStr = helpTextIDs.substring(posCardIDsStart + 4, posCardIDsEnd);
                int cardID = context.getResources().getIdentifier(cardIDStr, "drawable", context.getPackageName());
                if (cardID != 0) {
                    defaultIconID = cardID;
                }
            }
        }

        if (items == null && numberPickerLayout == null && !mShowBlackOnWhite && !onPage)
            alertDlgBuilder.setMessage("");

        if (beautyTitle && !title.equals("")) {
            // When beautyTitle is true, a layout was always inflated above, so v is non-null here
            // whenever no titleView is passed.
            TextView titleView2 = titleView != null? titleView : (TextView) v.findViewById(R.id.title);
            // Kept only while a custom title view is in use, otherwise null.
            mTitleView = titleView2;
            // Make Title sz smaller for larger text
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                titleView2.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 23, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                int titleLen = title2.length();
                final int baseDim = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
                int newSz = baseDim;
                // Integer scaling. With a 44 px base, 40 to 59 characters gives 44*19/22 = 38 px,
                // and 60 or more gives 44*17/22 = 34 px.
                if (titleLen >= 40) {
                    if (titleLen < 60)
                        // somewhat smaller for medium-length titles
                        newSz = (baseDim * 19) / 22;
                    else
                        // use smaller size when title gets longer
                        newSz = (baseDim * 17) / 22;
                }
                titleView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSz);
            }
            CharSequence titleWithIcon =
                    Tools.addUserModeIcon(context, title2, true, false, alertDlgBuilder, titleView2, defaultIconID, false);
            SpannableStringBuilder titleText = new SpannableStringBuilder(titleWithIcon);

            titleText = Tools.addIconsCurly(context, titleText, 1);
            titleView2.setText(titleText);
        }
        else {
            mTitleView = null;
            if (!title.equals("")) {
                // The icon flag is set only for a non-zero, non-info icon and a title starting
                // with "[".
                CharSequence titleWithIcon = Tools.addUserModeIcon(context, title2, true, defaultIconID != 0 && defaultIconID != R.drawable.ic_dialog_info && title2.toString().startsWith("["),
                        alertDlgBuilder, null, defaultIconID, false);

                title2 = new SpannableStringBuilder(titleWithIcon);

                title2 = Tools.addIconsCurly(context, title2, 1);
                // The extra message is appended to the title, and only in the plain-title branch.
                if (extraMessage != null)
                    title2.append(extraMessage);
                if (alertDlgBuilder != null)
                    alertDlgBuilder.setTitle(title2);
                else if (titleView != null)
                    titleView.setText(title2);
            }
        }
        return message;
    }

    public static String genFeedbackText(Context context, int appQuest) {
        String mailText;
        String mainText;
        switch (appQuest) {
            case 0:
                mainText = context.getString(R.string.user_feedback_email_text);
                break;
            case 1:
                mainText = context.getString(R.string.user_error_email_text);
                break;
            case 2:
                mainText = context.getString(R.string.bug_hunting_email_text);
                break;
            default:
                mainText = "";
        }
        // An unknown appQuest yields only the version block. It is empty when the package info
        // can't be read.
        mailText = mainText + getVersionInfo(context);
        return mailText;
    }

    static String getVersionInfo(Context context) {
        String userModeTxt;
        String apkVersion;
        String mailText;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            apkVersion = pInfo.versionName;
            // Starter mode takes precedence over notExpertMode.
            userModeTxt = Settings.isStarterMode? "Beginner" : Settings.notExpertMode? "Advanced" : "Expert";
            mailText = "\n" +
                    "\n"
                    + "..."
                    + "\nMemorion: " + apkVersion
                    + "\nUserMode: " + userModeTxt
                    + "\nAndroid: " + Build.VERSION.RELEASE
            ;
            return mailText;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.handleException(e);
            return "";
        }
    }

    /**
     * @param intentMode: 0 : init for email-app; 1: init for share-app; 2: init for backup-app
     * @param doStartIntent : do start the intent
     * @param finishOnEnd   : finish activity after dialog dismissed
     */
    public static void startSelectIntent(final Context context, final DialogInterface.OnDismissListener onDismissListener,
                                         final Intent intent, final int intentMode, final boolean doStartIntent, final boolean finishOnEnd) {
        // Stays empty unless an app is chosen in the picker.
        sTextResult = "";
        int startButton = doStartIntent? R.string.this_time_button : R.string.pre_select_button;
        int manuallyButton = doStartIntent? R.string.cancel_button : R.string.clear_button;
        int makeDefaultButton;
        // apps never offered in the list
        String[] skipTitles = new String[]{"Memorion"};
        String title;
        String targetText;
        switch (intentMode) {
            case 0:
                title = context.getString(R.string.title_select_email);
                targetText = Settings.sSelAppEmail;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"Drive", "WhatsApp", "Bluetooth Share", "NFC Service"});
                makeDefaultButton = R.string.make_default_button;
                break;
            case 1:
                title = context.getString(R.string.title_select_share);
                targetText = Settings.sSelAppShare;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"WhatsApp"});
                startButton = 0;
                makeDefaultButton = 0;
                manuallyButton = 0;
                break;
            case 2:
                title = context.getString(R.string.title_select_backup);
                targetText = Settings.sSelAppBackup;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"WhatsApp"});
                makeDefaultButton = R.string.make_default_button;
                break;
            default:
                title = "";
                makeDefaultButton = R.string.make_default_button;
                targetText = "";
        }

        if (intent == null) {
            oneButton(context, "No app for this task could be found.\n\nPlease tell the developer, if this happens again.");
            return;
        }

        // The stored choice has the form "package|activity|label". A leading '-' means the app was
        // picked without being made the default. Launching directly happens only for a default and
        // only when no dismiss listener waits for a result.
        if (!targetText.isEmpty() && !targetText.startsWith("-") && onDismissListener == null) {
            try {
                Intent intent2 = new Intent(intent);
                String pack[] = targetText.split("\\|", -1);
                intent2.setClassName(pack[0], pack[1]);
                context.startActivity(intent2); // launch the default app directly
                return;
            }
            catch (Exception e) {
                switch (intentMode) {
                    case 0:
                        Settings.setSelAppEmail("");
                        break;
                    case 1:
                        Settings.setSelAppShare("");
                        break;
                    case 2:
                        Settings.setSelAppBackup("");
                        break;
                }
                targetText = "";
            }
        }

        final List<String> titles = new ArrayList<String>();
        final ArrayList<Drawable> icons = new ArrayList<Drawable>();
        PackageManager pm = context.getPackageManager();
        sActivities = pm.queryIntentActivities(intent, 0);
        // a leading '-' marks an app chosen without making it the default
        if (targetText.startsWith("-"))
            targetText = targetText.substring(1);
        // A non-empty stored choice must contain '|' (code 124), or substring(0, -1) throws. The
        // part before it is the package name that gets moved to the top of the list.
        String theTargetPackage = !targetText.isEmpty()?
                targetText.substring(0, targetText.indexOf(124)) : "";
        int theIntentIx = -1;
        for (int i = 0; i < sActivities.size(); i++) {
            String title2;
            ApplicationInfo ai;
            try {
                String packName = sActivities.get(i).activityInfo.packageName;
                ai = pm.getApplicationInfo(packName, 0);
                title2 = ai.loadLabel(context.getPackageManager()).toString();
                if (Tools.findInStrings(skipTitles, title2) >= 0
                        || titles.contains(title2)) {
                    // Decrementing i keeps the loop on the element that moved into this slot.
                    // Skipped and duplicate-label entries are removed from sActivities, so the
                    // indices of the remaining entries match titles and icons.
                    sActivities.remove(i--);
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    Tools.logProg(sActivities.get(i).activityInfo.packageName);
                }
                catch (Exception e2) {}
                Tools.handleException(e);
                continue;
            }
            // the preselected app goes to the top of the list
            boolean toAttach = false;
            int iTitle;
            if (sActivities.get(i).activityInfo.packageName.equals(theTargetPackage)) {
                toAttach = true;
                iTitle = 0;
            }
            else {
                iTitle = titles.size();
            }
            titles.add(iTitle, title2);
            icons.add(iTitle, Tools.loadIcon(context, ai, context.getPackageManager()));
            if (toAttach) {
                // The entry is moved to index 0 in sActivities as well. The dialog result
                // (sIntResult) indexes sActivities, so both lists must stay in the same order.
                sActivities.add(0, sActivities.remove(i));
                theIntentIx = 0;
            }
        }

        SpannableStringBuilder[] titleArray3 = new SpannableStringBuilder[titles.size()];
        for (int i = 0; i < titles.size(); i++) {
            // The first space is later covered by the icon span. The second separates icon and
            // label.
            titleArray3[i] = (new SpannableStringBuilder("  "))
                    .append(titles.get(i)); // "  " space for icon+title addition
        }

        // Every icon is scaled to the width of one fixed drawable, so all rows line up.
        int imgSz = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_add_card).getWidth();
        for (int i = 0; i < titles.size(); i++) {
            Bitmap b = Tools.getBitmapFromDrawable(icons.get(i));
            b = Bitmap.createScaledBitmap(b, imgSz, imgSz, false);
            ImageSpan imageSpan = new ImageSpan(context, b);
            titleArray3[i].setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        selectSingleItemDialog(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean exiting = false;
                if ((isPositive() || isNeutral() || itemTapped()) && sActivities != null) {
                    if (Alerts.sIntResult >= 0) {
                        ResolveInfo theActivity = sActivities.get(Alerts.sIntResult);
                        intent.setClassName(theActivity.activityInfo.packageName, theActivity.activityInfo.name);
                        String packName = theActivity.activityInfo.packageName;

                        // Neutral (make default) stores the choice without '-', so the next call
                        // launches that app directly. Other confirmations store it with '-', which
                        // only preselects it.
                        String newText = (isNeutral()? "" : "-")
                                +packName
                                +"|"+theActivity.activityInfo.name
                                +"|"+theActivity.loadLabel(context.getPackageManager()).toString();
                        switch (intentMode) {
                            case 0:
                                Settings.setSelAppEmail(newText);
                                break;
                            case 1:
                                Settings.setSelAppShare(newText);
                                break;
                            case 2:
                                Settings.setSelAppBackup(newText);
                                break;
                        }
                        // Cleared once used; the list is rebuilt on every call.
                        sActivities = null;
                        sTextResult = newText;
                        if (doStartIntent)
                            context.startActivity(intent);
                        if (onDismissListener != null)
                            onDismissListener.onDismiss(null);
                        exiting = true;
                    }
                }
                else {
                    // Only the "Clear" variant of the negative button forgets the stored app. With
                    // doStartIntent the same button is "Cancel" and keeps it.
                    if (isNegative() && !doStartIntent) {
                        switch (intentMode) {
                            case 0:
                                Settings.setSelAppEmail("");
                                break;
                            case 1:
                                Settings.setSelAppShare("");
                                break;
                            case 2:
                                Settings.setSelAppBackup("");
                                break;
                        }
                    }
                    exiting = true;
                }
                if (finishOnEnd)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)context).finish();
                    }
                }, exiting ? 0 : 1000);

            }}, title, (CharSequence[])titleArray3, theIntentIx, 0, startButton,
            makeDefaultButton, manuallyButton);
        // Set after the dialog is built. Holds the preselected index, 0 for the stored app, or -1
        // when none was found.
        sIntResult = theIntentIx;
        // Share mode (intentMode 1) has no buttons, so tapping an item must pick it and close the
        // dialog.
        sDismissOnItemClick = startButton == 0;
    }
    public static void selAppShare(Context context, DialogInterface.OnDismissListener onDismissListener, boolean backup) {
        // The picker needs a real file path to build the share intent. The file is deleted as soon
        // as the picker is shown, before any choice is made. Without write permission nothing
        // happens.
        File file = new File(Settings.mSdPath, "txtxtxt.tax");
        if (Tools.hasPermissionWriteExternal((Activity) context)) {
            try {
                file.createNewFile();
                startSelectIntent(context, onDismissListener, Tools.shareFileIntent((Activity) context, null, "", "", Settings.mSdPath + "/txtxtxt.tax", "application/octet-stream"), backup? 2 : 1, onDismissListener == null, false);
                file.delete();
            } catch (IOException e) {
                oneButton(context, R.string.err_sd_card_not_accessible_but_has_permission);
            }
        }
    }
    public static void shareFile(Context context, DialogInterface.OnDismissListener onDismissListener, Intent theIntent, boolean backup) {
        startSelectIntent(context, onDismissListener, theIntent, backup ? 2 : 1, onDismissListener == null, false);
    }
    public static void selAppEmail(Context context, final DialogInterface.OnDismissListener onDismissListener) {
        String email = "feedback@mail.example";
        String subject = "Dummy";
        String text = "Dummy";
        giveEmailFeedback(context, onDismissListener, email, subject, text, null, false);
    }
    public static void giveEmailFeedback(Context context, String email, String subject, String text, ArrayList<Uri> filenames) {
        giveEmailFeedback(context, null, email, subject, text, filenames, false);
    }
    public static void giveEmailFeedback(Context context, final DialogInterface.OnDismissListener onDismissListener, String email, String subject, String text, ArrayList<Uri> uris, boolean finish) {
        // create intent to send the e-mail:
        Intent theIntent = uris == null || uris.size() <= 1?
                new Intent(Intent.ACTION_SEND)
                : new Intent(Intent.ACTION_SEND_MULTIPLE);
        theIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email, ""});
        theIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        theIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (uris != null) {
            if (uris.size() > 1)
                theIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else if (uris.size() == 1)
                theIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        // Lets the receiving app read the attached content URIs.
        theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The mail MIME type limits the candidates to mail apps.
        theIntent.setType("message/rfc822");
        startSelectIntent(context, onDismissListener, theIntent, 0, onDismissListener == null, finish);
    }

    private static void buildAndInitAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                          CharSequence title, CharSequence message, boolean cancelable,
                                          String helpTextIDs, String[] stringArray, TextView titleView, boolean flag) {
        // Passes a null uncheck down the overload chain.
        buildAndInitAlert(alertDlgBuilder, context, onDismissListener, title, message, cancelable, helpTextIDs, stringArray, null, titleView, flag);
    }

    private static void buildAndInitAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                          CharSequence title, CharSequence message, boolean cancelable,
                                          String helpTextIDs, String[] stringArray, Integer uncheck, TextView titleView, boolean flag) {
        // Passes a null extra message.
        buildAndInitAlert(alertDlgBuilder, context, onDismissListener, title, message, cancelable, helpTextIDs, stringArray, uncheck, titleView, null, flag);
    }

	private static void buildAndInitAlert(final AlertDialog.Builder builder, final Context context,
										  final DialogInterface.OnDismissListener dismListener, CharSequence tmpText,
										  CharSequence title, final boolean defaultCancelable,
										  String buttonText, String buttonTexts[], final Integer radioIdx,
										  TextView mTextView2, TextSwitcher mTextSwitcher2, boolean moveLeft) {

		// The previous dialog stays reachable in mAlert2 before mAlert is replaced.
		mAlert2 = mAlert;
		mAlert = builder.create();
		// The dismiss listener also keeps sAlertDepth, the number of these dialogs on screen.
		sAlertDepth++;
		mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				sAlertDepth = Math.max(0, sAlertDepth - 1);
				if (dismListener != null)
					dismListener.onDismiss(dialog);
			}
		});
		applyDialogPosition(mAlert);
		// show() must come first: the dialog's views and buttons exist only after it, so the
		// lookups and rearrangeButtons below depend on this order.
		mAlert.show();

		Alerts.rearrangeButtons(mAlert, 3);

		if (mShowBlackOnWhite && Tools.sIsTablet) {
			android.view.WindowManager.LayoutParams params = mAlert.getWindow().getAttributes();
			params.width = context.getResources().getDimensionPixelSize(R.dimen.help_dialog_width);
			mAlert.getWindow().setLayout(params.width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		}

		if (buttonTexts == null) {
			// A caller-supplied TextView wins; with a text switcher the platform message view is
			// always used.
			if (mTextSwitcher2 == null)
				if (mTextView2 != null) {
					mTextView = mTextView2;
				} else if ((mShowBlackOnWhite || Tools.sIsBlackOnWhite) && Build.VERSION.SDK_INT < 40 ||
						(tmpText.toString().contains(TRANSLATION_START_MARKER) || tmpText.toString().contains("**")) &&
								Build.VERSION.SDK_INT >= 26) {
					mTextView = mAlert.findViewById(R.id.message);
				} else
					mTextView = mAlert.findViewById(android.R.id.message);
			else
				mTextView = mAlert.findViewById(android.R.id.message);
		}
		// checkbox dialog
		else if (radioIdx == null) {
			mTextView = mAlert.findViewById(R.id.message);
			View mCheckGroup = mAlert.findViewById(R.id.check_group);
			sCheckBoxes[0] = mCheckGroup.findViewById(R.id.checkbox_1);
			sCheckBoxes[1] = mCheckGroup.findViewById(R.id.checkbox_2);
			sCheckBoxes[2] = mCheckGroup.findViewById(R.id.checkbox_3);
			sCheckBoxes[3] = mCheckGroup.findViewById(R.id.checkbox_4);
			sCheckBoxes[4] = mCheckGroup.findViewById(R.id.checkbox_5);
			sCheckBoxes[5] = mCheckGroup.findViewById(R.id.checkbox_6);

			// Assumes buttonTexts has at most 6 entries and sCheckedResults at least as many as
			// buttonTexts.
			for (int i = 0; i < buttonTexts.length; i++) {
				sCheckBoxes[i].setOnCheckedChangeListener(mAlerts);
				sCheckBoxes[i].setTag(Integer.valueOf(i));
				sCheckBoxes[i].setChecked(sCheckedResults[i]);

				// An empty text leaves that checkbox's visibility untouched.
				if (!buttonTexts[i].equals("")) {
					// A leading space marks an entry shown disabled and unchecked; the space is
					// stripped from the label.
					if (buttonTexts[i].startsWith(" ")) {
						sCheckBoxes[i].setText(buttonTexts[i].substring(1));
						sCheckBoxes[i].setEnabled(false);
						sCheckBoxes[i].setChecked(false);
					} else
						sCheckBoxes[i].setText(buttonTexts[i]);

					if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite)
						mCheckGroup.setBackgroundColor(context.getResources().getColor(R.color.dlg_background_darker));
					else {
						mCheckGroup.setBackgroundColor(Color.rgb(220, 220, 220));
						sCheckBoxes[i].setTextColor(Color.BLACK);
					}

					sCheckBoxes[i].setVisibility(View.VISIBLE);
				}
			}
		} else {
			mTextView = mAlert.findViewById(R.id.message);
			sRadioGroup = mAlert.findViewById(R.id.radio_group);
			sRadioButtons[0] = mAlert.findViewById(R.id.radio_1);
			sRadioButtons[1] = mAlert.findViewById(R.id.radio_2);
			sRadioButtons[2] = mAlert.findViewById(R.id.radio_3);
			sRadioButtons[3] = mAlert.findViewById(R.id.radio_4);
			sRadioButtons[4] = mAlert.findViewById(R.id.radio_5);

			boolean blackOnWhite;
			if (mShowBlackOnWhite || Tools.sIsBlackOnWhite)
				blackOnWhite = true;
			else
				blackOnWhite = false;

			// At most 5 entries fit sRadioButtons. Listeners and tags are set even for entries
			// with empty text.
			for (int i = 0; i < buttonTexts.length; i++) {
				sRadioButtons[i].setOnCheckedChangeListener(mAlerts);
				sRadioButtons[i].setTag(Integer.valueOf(i));

				if (!buttonTexts[i].equals("")) {
					sRadioButtons[i].setText(buttonTexts[i]);
					if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite)
						sRadioGroup.setBackgroundColor(context.getResources().getColor(R.color.dlg_background_darker));
					else {
						sRadioGroup.setBackgroundColor(Color.rgb(220, 220, 220));
						sRadioButtons[i].setTextColor(Color.BLACK);
					}

					sRadioButtons[i].setVisibility(View.VISIBLE);
				}
			}
			// A radioIdx outside the shown buttons throws here; sIntResult then becomes -1 and the
			// inputs are logged.
			try {
				sRadioButtons[radioIdx.intValue()].setChecked(true);
				sIntResult = radioIdx.intValue();
			} catch (Exception e) {
				sIntResult = -1;

				Tools.logProg("radioIdx: " + radioIdx);
				Tools.logProg("buttonTexts: " + Tools.concatStrings(buttonTexts, ", "));
				Tools.handleException(e);
			}
		}

		if (mTextView != null) {
			// An empty title hides the message view entirely; the text is set only when a title is
			// present.
			if (title.length() > 0) {
				tmpText = prepareTextView(context, mTitleView, mTextView, title,
						mShowBlackOnWhite || Tools.sIsBlackOnWhite, defaultCancelable, buttonText);

				mTextView.setText(tmpText);
			} else {
				mTextView.setVisibility(View.GONE);
			}

			// The title view travels with the message view as a tag for later lookup.
			mTextView.setTag(R.id.key_title_view, mTitleView);
		}

		// The black-on-white flag and the help index apply to one dialog only and are reset after
		// each build.
		mShowBlackOnWhite = false;
		mInitialContextHelpIdx = -1;
	}

	/**
	 * Code 250 gives a single Back button, since no dismiss listener is passed.
	 */
	public static void showHelpText(final Context context, final int resId) {

		sLastContextHelpId = resId;
		showContextHelp(context, null, new SpannableStringBuilder(context.getText(resId)), 250, false);
	}

	/** The help text resId with three buttons. */
	public static void showHelpText(final Context context, DialogInterface.OnDismissListener dismListener, final int resId,
									int idStrPositive, int idStrNeutral, int idStrNegative) {
		sLastContextHelpId = resId;
		threeButtonsWithHelp(context, dismListener, resId, 0, idStrPositive, idStrNeutral, idStrNegative);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, final int resId) {

		showContextHelp(context, dismListener, resId, false);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, final int resId, boolean addFooter) {

		sLastContextHelpId = resId;
		showContextHelp(context, dismListener, new SpannableStringBuilder(context.getText(resId)), 134, addFooter);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, SpannableStringBuilder tmpText, int comCode, boolean addFooter) {

		// The command code is recorded only when a dismiss listener is given.
		if (dismListener != null)
			_ItemListPage.mComCode = comCode;

		SpannableStringBuilder text = prepareHelpTextWithLinkAndTranslation(context, tmpText, Settings.sHelpTextBoW);
		// With addFooter, everything from the first newline followed by four em dashes to the end
		// is removed. Bullets are handled on that range before the text is deleted.
		if (addFooter) {
			String tmpString = text.toString();
			int posOfLine = tmpString.indexOf("\n\u2014\u2014\u2014\u2014");
			if (posOfLine >= 0) {
				int posEnd = tmpString.length();
				Alerts.removeBullets(text, posOfLine, posEnd);
				text.delete(posOfLine, posEnd);
			}
		}

		// Replace the "nnnn" placeholder by the app's version name.
		if (comCode == 144) {
			try {
				String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).versionName;
				// Only the first "nnnn" is replaced; 4 is its length.
				int posVersion = text.toString().indexOf("nnnn");
				text.delete(posVersion, posVersion + 4);
				text.insert(posVersion, versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Tools.handleException(context, mHandler, e);
			}
		}

		int help_icon = R.drawable.ic_dialog_info;
		int positiveButton = R.string.ok_button, middleButton = 0, negativeButton = R.string.cancel_button;
		boolean usesLinks = sLinkStart != null;

		switch (comCode) {
			case 60:
			case 154:
				help_icon = 0;
				negativeButton = R.string.manual_connect_button;
				positiveButton = R.string.auto_connect_button;
				middleButton = R.string.cancel_button;
				break;
			case 134:
				negativeButton = R.string.exit_help_button;
				positiveButton = R.string.back_button;
				break;
			case 144:
				negativeButton = R.string.privacy_button;
				middleButton = R.string.change_log_menu;
				help_icon = R.drawable.icon;
				break;
			case 145:
				if (!Settings.isStarterMode)
					negativeButton = R.string.tutorial_button;
				else
					negativeButton = 0;
				break;
			case 153:
				positiveButton = R.string.quizlet_button;
				break;
			case 156:
				positiveButton = R.string.studystack_button;
				break;
			case 157:
				positiveButton = R.string.fce_button;
				break;
			case 161:
				help_icon = 0;
				break;
			case 171:
				positiveButton = R.string.continue_button;
				negativeButton = R.string.back_button;
				break;
			case 186:
				negativeButton = 0;
				break;
			case 215:
				negativeButton = R.string.attach_file_button;
				middleButton = Settings.isExpertMode ? R.string.set_email_button : R.string.five_stars_button;
				help_icon = R.drawable.icon;
				positiveButton = R.string.email_me_button;
				break;
			case 225:
				positiveButton = R.string.prev_button;
				negativeButton = R.string.next_button;
				middleButton = R.string.concepts_button;
				break;
			case 231:
				help_icon = R.drawable.ic_warn;
				positiveButton = R.string.share_button;
				break;
			case 250:
				positiveButton = R.string.back_button;
				negativeButton = 0;
				break;
			case 347:
				positiveButton = R.string.memrise_button;
				break;
			default:
				negativeButton = R.string.features_button;
				break;
		}

		// Without a dismiss listener there is never a second button, so a single-button dialog is
		// shown.
		if (dismListener == null)
			negativeButton = 0;

		// Button count follows the ids: no negative button gives one, no middle button gives two,
		// otherwise three.
		if (negativeButton == 0)
			oneButton(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					context.getString(positiveButton), null, null);
		else if (middleButton == 0)
			twoButtons(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					positiveButton, negativeButton);
		else
			threeButtons(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					positiveButton, negativeButton, middleButton);
	}

	private static SpannableStringBuilder prepareHelpTextWithLinkAndTranslation(Context context, SpannableStringBuilder tmpText, boolean blackOnWhite) {
		SpannableStringBuilder text;
		// && binds tighter than ||: mode 2 always translates, mode 1 only while native texts are
		// active.
		if (Settings.sHelpLanguageMode == 1 && Settings.sAreTranslatedTextsActive || Settings.sHelpLanguageMode == 2) {
			// The English text's hash keys mHashTranslations, which yields a base name; the string
			// resource "<name>_<language>" is the translation. An unknown hash gives a null name,
			// so the lookup is for "null_<language>".
			long hashValue = getHelpHash(tmpText.toString());
			String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
			int targetLang = 5;
			readInTranslations(context, language, targetLang);
			String textName = mHashTranslations.get(String.valueOf(hashValue));
			int resId = context.getResources().getIdentifier(textName + "_" + language, "string", context.getPackageName());
			// getIdentifier returns 0 when no such resource exists; the untranslated text is then
			// used.
			if (resId != 0) {
				SpannableStringBuilder translatedText = new SpannableStringBuilder();
				translatedText.append(context.getText(resId));
				translatedText = prepareHelpTextwithLink(context, translatedText, tmpText, false, false, false);
				text = new SpannableStringBuilder();
				text.append(translatedText);
			} else
				text = prepareHelpTextwithLink(context, tmpText);
		} else
			text = prepareHelpTextwithLink(context, tmpText, false, false, blackOnWhite);
		return text;
	}

	public static CharSequence[] getTranslatedArray(Context context, CharSequence[] sequences) {

		// Translates the array in place and returns the same array; mode 0 leaves it unchanged.
		if (Settings.sHelpLanguageMode != 0) {
			String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = getTranslatedText(context, sequences[i], language);
			}
		}
		return sequences;
	}

	/**
	 * The string resource in the help language when a translation exists, headed by the tappable
	 * flag that switches to the original (getTranslatedText, liveSwitch 1), with args filled in as
	 * by String.format. Filling in args yields plain text, so the flag is kept only without args.
	 */
	public static CharSequence translate(Context context, int resId, Object... args) {
		return translate(context, resId, args.length == 0 ? 1 : 0, args);
	}

	/** As translate, but never with the flag. */
	public static CharSequence translateWOFlag(Context context, int resId, Object... args) {
		return translate(context, resId, 0, args);
	}

	private static CharSequence translate(Context context, int resId, int liveSwitch, Object[] args) {
		CharSequence text = context.getText(resId);
		// The translation is looked up by the hash of the unformatted English resource text.
		if (Settings.sHelpLanguageMode != 0)
			text = getTranslatedText(context, text, liveSwitch);
		if (args.length == 0)
			return text;
		return String.format(Locale.getDefault(), text.toString(), args);
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString) {
		return getTranslatedText(context, tmpString, Tools.getLangShortForTranslation(((ContextWrapper) context)), 0);
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString, int liveSwitch) {
		return getTranslatedText(context, tmpString, Tools.getLangShortForTranslation(((ContextWrapper) context)), liveSwitch);
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString, String language) {
		return getTranslatedText(context, tmpString, language, 0);
	}

	/**
	 * liveSwitch 0 returns the plain translation. 1 returns the translation headed by a tappable
	 * flag, and any other value returns the original headed by its flag. Tapping a flag swaps the
	 * TextView to the other text. Without a translation resource, origString comes back unchanged.
	 */
	private static CharSequence getTranslatedText(Context context, CharSequence origString, String language, int liveSwitch) {
		long hashValue = getHelpHash(origString.toString());

		int targetLang = 5;
		readInTranslations(context, language, targetLang);
		String textName = mHashTranslations.get(String.valueOf(hashValue));
		int resId = context.getResources().getIdentifier(textName + "_" + language, "string", context.getPackageName());
		if (resId != 0) {
			if (liveSwitch == 0)
				return context.getText(resId);
			else {
				// Mode liveSwitch.
				final SpannableStringBuilder ssbE = new SpannableStringBuilder("E");
				// One placeholder character that the ImageSpan below renders as the flag.
				final int flagLengthE = ssbE.length();
				ssbE.append("\n").append(context.getText(resId));
				ssbE.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, flagLengthE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssbE.setSpan(new ImageSpan(context, R.drawable.flag_en_sm), 0, flagLengthE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final SpannableStringBuilder ssb = new SpannableStringBuilder("T");
				final int flagLengthT = ssb.length();
				ssb.append("\n").append(origString);
				ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ImageSpan(context, R.drawable.flag_de_sm), 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Tapping the flag switches between both texts.
				ssbE.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						((TextView) view).setText(ssb);
					}
				}, 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						((TextView) view).setText(ssbE);
					}
				}, 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (liveSwitch == 1)
					return ssbE;
				else
					return ssb;
			}
		}
		return origString;
	}

	/**
	 * helpIds[0] is the intro text; every later id must hold "heading++...::link**body" with "++",
	 * "::" and "**" present, or the substring calls throw. The body runs from after "**" up to but
	 * not including the last character.
	 */
	static CharSequence prepareHelpTextwithLink(Context context, int helpIds[], boolean addAvailabilityEtc) {

		CharSequence englishString = context.getText(helpIds[0]);
		SpannableStringBuilder tmpNativeText = new SpannableStringBuilder();
		SpannableStringBuilder tmpEnglishText = new SpannableStringBuilder();
		String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
		if (Settings.sHelpLanguageMode == 1 && Settings.sAreTranslatedTextsActive || Settings.sHelpLanguageMode == 2) {
			tmpNativeText.append(getTranslatedText(context, englishString, language));
			tmpEnglishText.append(englishString);
		} else
			tmpNativeText.append(englishString);
		tmpNativeText.append("\n");

		String heading = "";
		for (int i = 1; i < helpIds.length; i++) {
			CharSequence helpLinkText = context.getText(helpIds[i]);
			String helpLinkTmp = helpLinkText.toString();
			String translation = "";
			if (Settings.sHelpLanguageMode == 1 && Settings.sAreTranslatedTextsActive || Settings.sHelpLanguageMode == 2) {
				String headingTmp = helpLinkTmp.toString();
				headingTmp = headingTmp.substring(0, headingTmp.indexOf("++")).toString();
				// Keeps the English heading without its mode tag so it can be shown in italics
				// under the translated heading.
				translation = PATTERN_MODE_BRACKETS.matcher(headingTmp).replaceAll("");
				helpLinkText = getTranslatedText(context, helpLinkText, language);
			}
			helpLinkTmp = helpLinkText.toString();
			heading = helpLinkTmp.substring(0, helpLinkTmp.indexOf("++")).toString();
			String link = helpLinkTmp.substring(helpLinkTmp.indexOf("::") + 2, helpLinkTmp.indexOf("**")).toString();
			// Strips the mode tags so they never show in the heading.
			heading = heading.replace("[BM] ", "");
			heading = heading.replace("[AM] ", "");
			heading = heading.replace("[EM] ", "");
			int atPos = link.indexOf("[[");
			int atEnd = link.indexOf("]]");
			if (addAvailabilityEtc)
				tmpNativeText.append("\n");
			int attPos = tmpNativeText.length();
			// A "[[" ... "]]" marker in the link part is copied ahead of the heading, its first
			// four characters lowercased in the compact form. Example: "[[A.x]]" becomes "[[a.x]]
			// ".
			if (atPos >= 0 && atEnd >= 0) {
				String abc = link.substring(atPos, atPos + 4);
				if (!addAvailabilityEtc) {
					abc = abc.toLowerCase(Locale.ENGLISH);
				}
				tmpNativeText.append(abc).append(link.substring(atPos + 4, atEnd + 2)).append(" ");
			}
			if (addAvailabilityEtc) {
				// Non-breaking spaces keep the heading from wrapping mid-phrase.
				tmpNativeText.append(heading.replace(" ", "\u00A0"));
				tmpNativeText.setSpan(new RelativeSizeSpan(1.2f), attPos, tmpNativeText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tmpNativeText.setSpan(new UnderlineSpan(), attPos, tmpNativeText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (translation.length() > 0) {
					attPos = tmpNativeText.length();
					tmpNativeText.append("\n").append(translation.replace(" ", "\u00A0"));
					tmpNativeText.setSpan(new RelativeSizeSpan(0.9f), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tmpNativeText.setSpan(new StyleSpan(Typeface.ITALIC), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tmpNativeText.setSpan(new UnderlineSpan(), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Drops the last character of the entry after the "**" body start.
				tmpNativeText.append("\n").append(helpLinkText.subSequence(helpLinkTmp.indexOf("**") + 2,
						helpLinkText.length() - 1)).append("\n");
			} else
				tmpNativeText.append(heading.replace(" ", "\u00A0")).append("[[L.")
						.append(context.getResources().getResourceEntryName(helpIds[i])).append("]]\n");
		}
		// The English text is passed only when a translation was appended; otherwise null.
		tmpNativeText = prepareHelpTextwithLink(context, tmpNativeText, tmpEnglishText.length() > 0 ? tmpEnglishText : null);
		return tmpNativeText;
	}

	/**
	 * Inserts the glossary link tag (e.g. "[[L.name]]") after the first occurrence of each glossary
	 * term in ssb (plural "s" included), as prepareHelpTextwithLink does for marked terms. Links
	 * already in the text, links naming linkToSkip (the text's own entry) and places inside a tag
	 * are left alone. Needs the glossary links read in (readInTranslations mode 5).
	 */
	static SpannableStringBuilder autoLinkGlosTerms(SpannableStringBuilder ssb, String linkToSkip) {
		if (mHashGlossaryLinks == null)
			return ssb;
		String text = ssb.toString();
		// insert position -> link; inserting from the end keeps the positions valid
		TreeMap<Integer, String> inserts = new TreeMap<>();
		for (Map.Entry<String, String> entry : mHashGlossaryLinks.entrySet()) {
			String link = entry.getValue();
			if (text.contains(link) || !linkToSkip.isEmpty() && link.contains("." + linkToSkip + "]"))
				continue;
			Matcher m = Pattern.compile("\\b" + Pattern.quote(entry.getKey()) + "s?\\b",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
			while (m.find()) {
				int open = text.lastIndexOf("[[", m.start());
				if (open >= 0 && text.indexOf("]]", open) >= m.start())
					continue;
				if (!inserts.containsKey(m.end()))
					inserts.put(m.end(), link);
				break;
			}
		}
		for (Integer pos : inserts.descendingKeySet())
			ssb.insert(pos, inserts.get(pos));
		return ssb;
	}

	/** The icon span of a direct link, brightened on dark and darkened on light dialogs. */
	static ImageSpan addDirectLinkImageSpan(Context context, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return new ImageSpan(context, !mShowBlackOnWhite && !Tools.sIsBlackOnWhite
				? Tools.brightenBitmap(bitmap) : Tools.darkenBitmap(bitmap));
	}

	static CharSequence prepareHelpTextWithLink(Context context, int resId) {

		SpannableStringBuilder tmpText;
		try {
			tmpText = new SpannableStringBuilder(context.getText(resId));
		} catch (Exception e) {
			try {
				Tools.logProg(context.getString(resId));
			} catch (Exception e2) {
				Tools.handleException(e2);
			}
			// Shown instead of the resource when reading it fails, so a dialog still appears.
			tmpText = new SpannableStringBuilder("Text could not be converted.\n\nPlease contact developer.");
			Tools.handleException(e);
		}
		return prepareHelpTextWithLinkAndTranslation(context, tmpText, Settings.sHelpTextBoW);
	}

	static CharSequence prepareHelpTextwithLink(Context context, int resId, boolean blackOnWhite) {

		return prepareHelpTextWithLinkAndTranslation(context, new SpannableStringBuilder(context.getText(resId)), blackOnWhite);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText, boolean blackOnWhite) {

		return prepareHelpTextwithLink(context, tmpText, false, false, blackOnWhite);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText) {

		return prepareHelpTextwithLink(context, tmpText, false, false, Settings.sHelpTextBoW);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder canLinkText, SpannableStringBuilder nativeText) {

		return prepareHelpTextwithLink(context, canLinkText, nativeText, false, false, Settings.sHelpTextBoW);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText, boolean showInternLinks,
																 boolean mayBeSplit, boolean blackOnWhite) {
		return prepareHelpTextwithLink(context, tmpText, null, showInternLinks, mayBeSplit, blackOnWhite);
	}

/**
 * Turns a help text ("caption++link::config**body") into the displayed body with glossary links,
 * user-mode colours and icons, [[...]] links and images, and the bug-report / translation footer.
 * With forTxtTest set, null is returned unless a problem was found in the text.
 */
public static SpannableStringBuilder prepareHelpTextwithLink(final Context ctx,
		SpannableStringBuilder outBuilder, final CharSequence origSequence, boolean isLinking,
		boolean forTxtTest, boolean showBlackOnWhite) {
	int COMMENT_C = Color.rgb(220, 220, 220);
	int BODY_C = ctx.getResources().getColor(R.color.dlg_text);
	int TOOLTIP_C = Color.rgb(222, 222, 255);
	int POWER_PART_C = Color.rgb(50, 25, 0);
	int BODY_BACK_C = Color.rgb(50, 50, 50);
	int POWER_PART_BACK = Color.rgb(0, 0, 180);

	// Without a "caption++link::config**" header this aliases outBuilder, so the caller's builder
	// receives every insert, delete and span below. fullText is the unmodified copy that the click
	// handlers fall back on.
	SpannableStringBuilder boldTxt2help = outBuilder;
	final SpannableStringBuilder fullText = new SpannableStringBuilder(outBuilder);
	String textInput = outBuilder.toString();
	mShowBlackOnWhite = showBlackOnWhite;
	long   shortTextHash = 0;
	String shortTextXlated = "";
	// ctx must be a ContextWrapper, which any Activity is.
	final String translLang = Tools.getLangShortForTranslation((ContextWrapper)ctx);
	// Runs before any lookup in mHashTranslations below. The map keys are help hashes written as
	// decimal strings.
	readInTranslations(ctx, translLang, 5);
	if (Settings.sHelpLanguageMode > 0) {
		// The hash comes from the English original when one is passed, so a translated text and
		// its source share a key.
		shortTextHash = getHelpHash((origSequence != null) ? origSequence.toString() : textInput);
		String sKey = mHashTranslations.get(String.valueOf(shortTextHash));
		if (sKey != null) shortTextXlated = sKey;
	}
	
	// A header needs a non-empty caption (index > 0), and "::" and "**" must follow "++".
	// Otherwise a subSequence bound becomes -1 and the call throws.
	if (textInput.indexOf("++") > 0) {
		sHelpCaption = outBuilder.subSequence(0, textInput.indexOf("++")).toString();
		sHelpLink = outBuilder.subSequence(textInput.indexOf("++") + 2, textInput.indexOf("::")).toString();
		sConfigText = outBuilder.subSequence(textInput.indexOf("::") + 2, textInput.indexOf("**")).toString();
		outBuilder.subSequence(0, textInput.indexOf("**") + 2);
		boldTxt2help = new SpannableStringBuilder(
				outBuilder.subSequence(textInput.indexOf("**") + 2, outBuilder.length()));
	} else {
		sHelpCaption = "";
		sHelpLink = "";
		sConfigText = "";
	}
	// This is the same object as boldTxt2help until the bilingual header replaces it, so edits
	// made through either name show in both up to that point.
	SpannableStringBuilder helpBody = boldTxt2help;
	
	// With "-nbl-" in the config the caption is left without the English part.
	boolean noBorders = sConfigText.contains("-nbl-");
	
	// Appends the English caption between the translation markers. The " {...}" mode tag stays at
	// the end, e.g. "Lernen {new}" with English "Learning {new}" becomes "Lernen-[(Learning)]-
	// {new}".
	if (origSequence != null && Settings.sHelpLanguageMode > 0 && !noBorders) {
		String sHelpTitle, shTitEn = "";
		String sHelpTextEn = origSequence.toString();
		int endOfCapEn = sHelpTextEn.indexOf("++");
		if (endOfCapEn >= 0) shTitEn = sHelpTextEn.substring(0, endOfCapEn);
		
		sHelpTitle = sHelpCaption;
		// cut away help-mode extensions
		int sHelpIdx = sHelpTitle.indexOf(" {");
		String modeTag = ""; 
		if (sHelpIdx > 0) {
			modeTag = sHelpTitle.substring(sHelpIdx);
			sHelpTitle = sHelpTitle.substring(0, sHelpIdx);
		}
		
		sHelpIdx = shTitEn.indexOf(" {");
		if (sHelpIdx > 0) shTitEn = shTitEn.substring(0, sHelpIdx);
		if (!shTitEn.equals(sHelpTitle) && !sHelpTitle.contains(shTitEn)) {
			// cut away directional help-mode attributes
			String shTtEn_blank = PATTERN_MODE_BRACKETS.matcher(shTitEn).replaceAll("");
			sHelpTitle += TRANSLATION_START_MARKER + shTtEn_blank + TRANSLATION_END_MARKER + modeTag;
		} else {
			sHelpTitle += modeTag;
		}
		sHelpCaption = sHelpTitle;
	}
	
	StyleSpan[] styleSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), StyleSpan.class);
	TypefaceSpan[] typefaceSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), TypefaceSpan.class);
	MetricAffectingSpan[] types2 = new MetricAffectingSpan[styleSpans.length + typefaceSpans.length];
	for (int idx = 0; idx < styleSpans.length; idx++) {
		types2[idx] = styleSpans[idx];
	}
	for (int idx = 0; idx < typefaceSpans.length; idx++) {
		types2[idx + styleSpans.length] = typefaceSpans[idx];
	}
	String unModHelpText = boldTxt2help.toString();
	HashMap<String, Integer> bkmHashMap = new HashMap<>();
	for (int idx=types2.length-1; idx>=0; idx--) {
		
		if (types2[idx] instanceof StyleSpan && ((StyleSpan) types2[idx]).getStyle() == Typeface.ITALIC 
				|| types2[idx] instanceof TypefaceSpan) {
			
			int sS = boldTxt2help.getSpanStart(types2[idx]);
			int sE = boldTxt2help.getSpanEnd(types2[idx]);
			String gloss = unModHelpText.substring(sS, sE).toLowerCase(Locale.ENGLISH);
			String link = mHashGlossaryLinks.get(gloss);
			// glossary term plural
			if (link == null) link = mHashGlossaryLinks.get(gloss.substring(0, gloss.length() - 1));
			int glEPrevIdx;
			// A link that already occurs in the text is not added again. When a translation key is
			// known, a link naming that key is skipped.
			if (link != null && !unModHelpText.contains(link) && 
					(!link.contains("."+shortTextXlated+"]") || shortTextXlated.isEmpty())) {
				// Keeps the smallest end per link, so a term used several times gets its link only
				// after its first occurrence.
				if (bkmHashMap.get(link) == null || (glEPrevIdx = bkmHashMap.get(link)) > sE) bkmHashMap.put(link, sE);
			}
		}
	}
	
	// glossary links sorted by descending position, so inserting does not shift the later ones
	ArrayList<Integer> bkmIdx = new ArrayList<>();
	ArrayList<String>  glossary = new ArrayList<>();
	int bkmNum;
	Iterator<String> ite = bkmHashMap.keySet().iterator();
	while (ite.hasNext()) {
		String keys = ite.next();
		int glEnd = bkmHashMap.get(keys);
		bkmNum = -1;
		// bkmIdx stays in descending order. bkmNum is the last entry larger than glEnd, and the
		// new one goes right after it, e.g. [40, 12] with glEnd 20 gives [40, 20, 12].
		for (int ix=0; ix<bkmIdx.size(); ix++) {
			if (glEnd < bkmIdx.get(ix)) {
				bkmNum = ix;
				continue;
			}
			break;
		}
		if (bkmNum+1 == bkmIdx.size()) {
			bkmIdx.add(glEnd);
			glossary.add(keys);
		} else {
			bkmIdx.add(bkmNum+1, glEnd);
			glossary.add(bkmNum+1, keys);
		}
	}
	for (int ix=0; ix<bkmIdx.size(); ix++) {
		boldTxt2help.insert(bkmIdx.get(ix), glossary.get(ix));
	}
	// This must come after glossary detection, which looks for TypefaceSpans; afterwards they show
	// as italics only.
	for (TypefaceSpan typefaceSpan : boldTxt2help.getSpans(0, boldTxt2help.length(), TypefaceSpan.class)) {
		int sStart = boldTxt2help.getSpanStart(typefaceSpan);
		int sEnd = boldTxt2help.getSpanEnd(typefaceSpan);
		boldTxt2help.setSpan(new StyleSpan(Typeface.ITALIC), sStart, sEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		boldTxt2help.removeSpan(typefaceSpan);
	}
	// A snapshot taken after the glossary inserts. Span positions read from boldTxt2help below
	// index into it.
	String boldHelpText = boldTxt2help.toString();
	
	// set on too short texts and on missing resources; reported when forTxtTest is set
	boolean hasProblem = boldTxt2help.length() < 10 && !sConfigText.equals("H1p");
	
	sSuppressTranslation = sSuppressTranslation || sConfigText.contains("NT");
	
	// fontColor must be taken before COMMENT_C is overwritten on the next line. On black-on-white,
	// the light colours are replaced by dark ones.
	int fontColor = (mShowBlackOnWhite || Tools.sIsBlackOnWhite) ? POWER_PART_C : COMMENT_C;
	if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) COMMENT_C = BODY_BACK_C;
	if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) BODY_C = BODY_BACK_C;
	int fontPwrColor = (mShowBlackOnWhite || Tools.sIsBlackOnWhite) ? POWER_PART_BACK : TOOLTIP_C;
	
	int lastBegIdx = boldHelpText.length();

	// Parallel arrays indexed by mode: 0 beginner, 1 advanced, 2 expert. Only expert sections need
	// user mode 1 or higher to show expanded.
	String[] modeTags = "[BM],[AM],[EM]".split(",");
	String[] modeBraces = "{BM},{AM},{EM}".split(",");
	String[] modeParens = "(BM),(AM),(EM)".split(",");
	int[] modeColors = {BODY_C, BODY_C, fontPwrColor};
	int[] modeIcons = {R.drawable.ic_beginner_small, R.drawable.ic_advanced_small, R.drawable.ic_expert_small};
	int[] modeAddIcons = {R.drawable.ic_circ_add, R.drawable.ic_circ_add, R.drawable.ic_circ_add_blue};
	int[] modeMinUserMode = {0, 0, 1};

	if (!forTxtTest) {
		// colour the small-print parts according to their user-mode tag
		RelativeSizeSpan[] sizeSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), RelativeSizeSpan.class);
		for (int idx = sizeSpans.length - 1; idx >= 0; idx--) {
			// Only small or normal print (size change 1.0 or less) is coloured. Parts containing
			// "[sm]" get COMMENT_C instead of a mode colour.
			if (!(sizeSpans[idx].getSizeChange() > 1.0F)) {
				int sStart = boldTxt2help.getSpanStart(sizeSpans[idx]);
				int sEnd = boldTxt2help.getSpanEnd(sizeSpans[idx]);
				String part = boldHelpText.substring(sStart, sEnd);
				if (part.indexOf("[sm]") < 0) {
					boolean modeFound = false;
					for (int mode = 0; mode < modeTags.length; mode++) {
						if (part.indexOf(modeTags[mode]) < 0 && part.indexOf(modeBraces[mode]) < 0
								&& part.indexOf(modeParens[mode]) < 0) {
							continue;
						}
						boldTxt2help.setSpan(new ForegroundColorSpan(modeColors[mode]), sStart, sEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						int tagIdx = part.indexOf(modeTags[mode]);
						if (tagIdx < 0) {
							tagIdx = part.indexOf(modeParens[mode]);
						}
						if (part.indexOf(modeBraces[mode]) < 0) {
							ImageSpan iconSpan;
							if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite) {
								iconSpan = new ImageSpan(ctx, modeIcons[mode]);
							} else {
								Bitmap bitmap = Tools.darkenBitmap(BitmapFactory.decodeResource(ctx.getResources(),
										modeIcons[mode]));
								iconSpan = new ImageSpan(ctx, bitmap);
							}
							int iconStart = tagIdx + sStart;
							// All mode tags are 4 characters long, so the icon covers exactly
							// "[BM]", "[AM]", "[EM]" or the parenthesised form. Brace tags get no
							// icon here; they are hidden further down.
							boldTxt2help.setSpan(iconSpan, iconStart, iconStart + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						modeFound = true;
						break;
					}
					if (!modeFound) {
						boldTxt2help.setSpan(new ForegroundColorSpan(fontColor), sStart, sEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					continue;
				}
				boldTxt2help.setSpan(new ForegroundColorSpan(COMMENT_C), sStart, sEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	// resolve [[...]] links and images, scanning backwards through the text
	String linkText = boldTxt2help.toString();
	boolean hasLinks = false;
	while (true) {
		// The scan walks from the end toward the start, and every edit below happens at or after
		// lastBegIdx. Positions before the cursor are therefore the same in linkText and
		// boldTxt2help. linkText is never refreshed, so it must only be indexed before the cursor.
		int closeIdx = linkText.lastIndexOf("]]", lastBegIdx);
		if (closeIdx < 0) {
			break;
		}
		// Without a matching "[[" lastBegIdx becomes -1, and the next lastIndexOf from -1 finds
		// nothing, so a stray "]]" ends the scan.
		lastBegIdx = linkText.lastIndexOf("[[", closeIdx);
		if (lastBegIdx >= 0) {
			final String name = linkText.substring(lastBegIdx + 2, closeIdx);
			// These prefixes name drawables, handled in the last branch. Names with none of the
			// prefixes below are treated as asset images.
			if (!name.startsWith("R.") && !name.startsWith("r.") && !name.startsWith("q.") && !name.startsWith("B.")
					&& !name.startsWith("b.") && !name.startsWith("D.") && !name.startsWith("d.")) {
				if (name.matches("(L\\.|K\\.|k\\.|l\\.|I\\.|a\\.|Y\\.|p\\.|P\\.|http:\\/\\/|https:\\/\\/|email:).*")) {
					int prevIdx = lastBegIdx - 1;
					int spaceStart = Math.max(linkText.lastIndexOf(" ", prevIdx) + 1, 0);
					int wordStart = Math.max(linkText.lastIndexOf("\n", lastBegIdx) + 1, spaceStart);
					// Web links keep their marker text, but an external-link icon is drawn over
					// the whole "[[...]]". The email, a., and Y. forms delete the marker instead.
					if (name.matches("https?:\\/\\/.*")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								if (FileIo.hasNetworkConnection(ctx)) {
									try {
										Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(name));
										ctx.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Alerts.oneButton(ctx,
												"No suitable app found.\n\nMay be Wikipedia is not installed?");
										Tools.handleException(e);
									} catch (Exception e) {
										Tools.handleException(e);
									}
								} else {
									Alerts.oneButton(ctx, R.string.sorry_network_connection_needed);
								}
							}
						}, wordStart, lastBegIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_external_link);
						Bitmap linkBitmap = !mShowBlackOnWhite && !Tools.sIsBlackOnWhite
								? Tools.brightenBitmap(bitmap) : Tools.darkenBitmap(bitmap);
						ImageSpan span = new ImageSpan(ctx, linkBitmap);
						closeIdx += 2;
						boldTxt2help.setSpan(span, lastBegIdx, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (name.startsWith("email:")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Alerts.giveEmailFeedback(ctx, name.substring(6), "User Comment",
										Alerts.genFeedbackText(ctx, 0), null);
							}
						}, wordStart, lastBegIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("a.")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								String action = name.substring(2);
								try {
									Intent intent = new Intent();
									intent.setAction(action);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Alerts.oneButton(ctx, "No suitable app found:\n" + action);
									Tools.handleException(e);
								} catch (Exception e) {
									Tools.handleException(e);
								}
							}
						}, wordStart, lastBegIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("Y")) {
						final String link = name.substring(2);
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Tools.videoHelper(ctx, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (Alerts.sIntResult >= 0) {
											ResolveInfo info = Tools.sActivities.get(Alerts.sIntResult);
											Tools.sIntent.setClassName(info.activityInfo.packageName,
													info.activityInfo.name);
											ctx.startActivity(Tools.sIntent);
											Tools.sActivities = null;
										}
									}
								}, R.string.video_button, link);
							}
						}, wordStart, lastBegIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("p.")) {
						final String link = name.substring(2);
						try {
							// In test mode a missing asset stays visible in red and marks a
							// problem instead of being made playable.
							if (forTxtTest && !Arrays.asList(ctx.getResources().getAssets().list("")).contains(link)) {
								ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
								closeIdx += 2;
								boldTxt2help.setSpan(span, lastBegIdx, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								hasProblem = true;
							} else {
								ClickableSpan playSpan = new ClickableSpan() {
									@Override
									public void onClick(View view) {
										Tools.playAssetOrReplacement(ctx, null, link, 100, false);
									}
								};
								int textStart = lastBegIdx + 4;
								boldTxt2help.setSpan(playSpan, textStart, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								boldTxt2help.delete(closeIdx, closeIdx + 2);
								// The later "]]" is deleted before the earlier "[[p.", so the
								// second range is still at its original position. The visible,
								// clickable text is the asset name.
								boldTxt2help.delete(lastBegIdx, textStart);
							}
						} catch (IOException e) {
							Tools.handleException(e);
						}
					} else if (name.startsWith("P.")) {
						final String link = name.substring(2);
						// Directly after "(" only the marker is clickable, not the preceding word.
						if (linkText.charAt(prevIdx) == '(') {
							wordStart = lastBegIdx;
						}
						int identifier = ctx.getResources().getIdentifier(link, "string", ctx.getPackageName());
						// In test mode a preference name must end in "_key" or "Prefs", and a
						// "_key" name must exist as a string resource.
						if ((identifier == 0 && !link.endsWith("Prefs")
								|| !link.endsWith("_key") && !link.endsWith("Prefs")) && forTxtTest) {
							hasProblem = true;
						}
						ClickableSpan prefSpan = new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Tools.logLineNumber("Alerts");
								// ctx must be an Activity for this link to work. "...Prefs" names
								// open a sub-page; any other name is looked up as a string
								// resource, and its value is passed as the property to show.
								Intent intent = new Intent(((Activity) ctx).getBaseContext(), _PrefPage.class);
								intent.putExtra(link, true);
								switch (link) {
									case "learnModePrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.LEARN_MODE_IDX});
										break;
									case "importExportPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.IMPORT_EXPORT_IDX});
										break;
									case "syncPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.IMPORT_EXPORT_IDX});
										break;
									case "helpPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.HELP_IDX});
										break;
									case "pupilModePrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.PUPIL_MODE_IDX});
										break;
									default:
										int prefId = ctx.getResources()
												.getIdentifier(link, "string", ctx.getPackageName());
										if (prefId == 0) {
											Alerts.oneButton(ctx, R.string.preference_link_invalid);
											return;
										}
										intent.putExtra("showThisProperty", ctx.getString(prefId));
										break;
								}
								((Activity) ctx).startActivityForResult(intent, 0);
							}
						};
						closeIdx += 2;
						boldTxt2help.setSpan(prefSpan, wordStart, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (identifier == 0 && !link.endsWith("Prefs")) {
							boldTxt2help.setSpan(new ForegroundColorSpan(Color.RED), lastBegIdx, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(),
									R.drawable.ic_further_right_top);
							// Shrinks the icon to 60%, e.g. 40×40 px becomes 24×24.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 6 / 10,
									bitmap.getHeight() * 6 / 10, false);
							if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) {
								scaledBitmap = Tools.darkenBitmap(scaledBitmap);
							}
							boldTxt2help.setSpan(new ImageSpan(ctx, scaledBitmap), lastBegIdx, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if (name.startsWith("I")) {
						if (Tools.isVolkersDevice && forTxtTest && ctx.getResources()
								.getIdentifier(name.substring(2), "string", ctx.getPackageName()) == 0) {
							hasProblem = true;
						}
						int identifier = ctx.getResources()
								.getIdentifier(name.substring(2), "string", ctx.getPackageName());
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
						// The named string must exist, since ctx.getString throws for id 0. The
						// marker is replaced by that text.
						String insertText = ctx.getString(identifier);
						int insertLen = insertText.length();
						boldTxt2help.insert(lastBegIdx, insertText);
						if (insertLen > 0) {
							lastBegIdx--;
						}
					} else {
						// A trailing "_" selects the expert or advanced variant of the linked help
						// text.
						final String linkName = name + (name.endsWith("_") ? (Settings.isExpertMode ? "em" : "am") : "");
						int insertedLen;
						int spanEnd;
						if (name.startsWith("l.")) {
							// link text is the caption of the linked help text
							int identifier;
							// The translated caption "<name>_<lang>" is tried first, but only when
							// this text is itself a translation.
							if (origSequence != null) {
								identifier = ctx.getResources().getIdentifier(linkName.substring(2) + "_" + translLang,
										"string", ctx.getPackageName());
							} else {
								identifier = -1;
							}
							if (identifier == 0 || identifier == -1) {
								identifier = ctx.getResources()
										.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
							}
							if (identifier != 0) {
								SpannableStringBuilder titleSeq = new SpannableStringBuilder(ctx.getText(identifier));
								String title = titleSeq.toString();
								// Linked help texts must contain "++"; only the caption before it
								// is inserted as link text.
								titleSeq.delete(title.indexOf("++"), title.length());
								insertedLen = titleSeq.length();
								for (TypefaceSpan span : titleSeq.getSpans(0, insertedLen, TypefaceSpan.class)) {
									wordStart = titleSeq.getSpanStart(span);
									// Each italic title part gets a "[sm]" prefix so the later
									// small-print pass hides the tag instead of colouring it.
									// insertedLen grows by those 4 characters.
									titleSeq.insert(wordStart, "[sm]");
									insertedLen += 4;
									int typefaceEnd = titleSeq.getSpanEnd(span);
									titleSeq.setSpan(new StyleSpan(Typeface.ITALIC), wordStart, typefaceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									titleSeq.setSpan(new RelativeSizeSpan(0.8F), wordStart, typefaceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									titleSeq.removeSpan(span);
								}
								try {
									boldTxt2help.insert(lastBegIdx, titleSeq);
								} catch (Exception e) {
									Tools.logProg("titleSeq: " + titleSeq.toString());
									Tools.logProg("name: " + name);
								}
								int modeIcon;
								if (title.startsWith("[BM]")) {
									modeIcon = R.drawable.ic_beginner_small;
								} else if (title.startsWith("[AM]")) {
									modeIcon = R.drawable.ic_advanced_small;
								} else if (title.startsWith("[EM]")) {
									modeIcon = R.drawable.ic_expert_small;
								} else {
									modeIcon = 0;
								}
								if (modeIcon != 0) {
									boldTxt2help.setSpan(new ImageSpan(ctx, modeIcon), lastBegIdx, lastBegIdx + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								// " {new}" is 6 characters and " {updated}" 10; both are covered
								// by an invisible image.
								if (title.endsWith(" {new}")) {
									ImageSpan span = new ImageSpan(ctx, R.drawable.invisible_pixel);
									int tagEnd = wordStart + insertedLen;
									boldTxt2help.setSpan(span, tagEnd - 6, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								if (title.endsWith(" {updated}")) {
									ImageSpan span = new ImageSpan(ctx, R.drawable.invisible_pixel);
									int tagEnd = wordStart + insertedLen;
									boldTxt2help.setSpan(span, tagEnd - 10, tagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								spanEnd = lastBegIdx + insertedLen;
								// The marker now sits insertedLen characters further right.
								closeIdx += insertedLen;
							} else {
								spanEnd = lastBegIdx;
								lastBegIdx = wordStart;
								if (forTxtTest) {
									hasProblem = true;
								}
								insertedLen = 0;
							}
						} else {
							spanEnd = lastBegIdx;
							lastBegIdx = wordStart;
							insertedLen = 0;
						}
						// K. and k. links also take in the preceding word (k. two words)
						if (name.startsWith("K") || name.startsWith("k")) {
							int searchIdx = lastBegIdx - 2;
							int spaceIdx = linkText.lastIndexOf(" ", searchIdx) + 1;
							int prevWordStart = Math.max(linkText.lastIndexOf("\n", searchIdx) + 1, spaceIdx);
							if (prevWordStart > 0) {
								lastBegIdx = prevWordStart;
							}
						}
						if (name.startsWith("k")) {
							int searchIdx = lastBegIdx - 2;
							int spaceIdx = linkText.lastIndexOf(" ", searchIdx) + 1;
							int prevWordStart = Math.max(linkText.lastIndexOf("\n", searchIdx) + 1, spaceIdx);
							if (prevWordStart > 0) {
								lastBegIdx = prevWordStart;
							}
						}
						Resources resources = ctx.getResources();
						resources.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								int helpId = ctx.getResources()
										.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
								if (helpId == 0) {
									Alerts.oneButton(ctx,
											"HelpText with the following name not found:  " + linkName.substring(2)
											+ "\n\nPlease tell developer via support@helpdesk.example.");
									return;
								}
								SpannableStringBuilder linkedHelp = new SpannableStringBuilder(ctx.getText(helpId));
								Alerts.getHelpHash(linkedHelp.toString());
								SpannableStringBuilder linkedText = new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
										linkedHelp, null, false, false, false));
								if (origSequence != null) {
									long linkedHash = Alerts.getHelpHash(linkedHelp.toString());
									if (Alerts.mHashTranslations.get(String.valueOf(linkedHash)) != null) {
										int translatedId = ctx.getResources()
												.getIdentifier(linkName.substring(2) + "_" + translLang, "string",
												ctx.getPackageName());
										if (translatedId != 0) {
											linkedText = new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
													new SpannableStringBuilder(ctx.getText(translatedId)),
													linkedHelp, false, false, false));
										}
									}
								}
								if (helpId == 0) {
									Alerts.oneButton(ctx, "Unknown link: " + linkName);
								} else if (System.currentTimeMillis() - Alerts.mLastHelpLinkTime > 700L) {
									// ignore repeated taps on the same link
									Alerts.mLastHelpLinkTime = System.currentTimeMillis();
									// Set before the linked help dialog opens.
									Alerts.mComCode = 35;
									Alerts.oneButton(ctx, Alerts.mAlerts, Alerts.sHelpCaption, linkedText,
											Alerts.sConfigText, Alerts.sLinkStart != null,
											R.drawable.ic_dialog_info, ctx.getString(R.string.back_menu), null,
											null);
									Alerts.sLinkStart = null;
								}
							}
						}, lastBegIdx, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Removes the marker itself. For l. links the marker was pushed right by
						// insertedLen, which closeIdx already accounts for.
						boldTxt2help.delete(spanEnd, closeIdx + 2);
						if (insertedLen > 0) {
							spanEnd -= insertedLen;
						}
						// Puts the cursor back where this marker's "[[" stood in linkText, so the
						// next search only looks at text in front of it.
						lastBegIdx = spanEnd;
					}
					hasLinks = true;
				} else {
					ImageSpan span;
					// A missing asset shows the help icon over "[[" only, so the unknown name
					// stays readable and the text is flagged.
					if (getAssetBitmap(ctx, name) != null) {
						span = new ImageSpan(ctx, getAssetBitmap(ctx, name));
					} else {
						span = new ImageSpan(ctx, R.drawable.ic_action_help_accent);
						closeIdx = lastBegIdx;
						hasProblem = true;
					}
					boldTxt2help.setSpan(span, lastBegIdx, closeIdx + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				// drawable images, scaled and tinted according to their prefix
				String bmpKey;
				// A trailing "_" picks a mode variant; learning_steps_ follows the learning model
				// instead of the user mode.
				if (name.endsWith("_")) {
					if (name.endsWith("learning_steps_")) {
						bmpKey = name + (Settings.sLearningModel == 0 ? "bm" : "am");
					} else {
						bmpKey = name + (Settings.isStarterMode ? "bm" : Settings.notExpertMode ? "am" : "em");
					}
				} else {
					bmpKey = name;
				}
				String drawableName = bmpKey.substring(2);
				// Bitmaps are cached under the full prefixed name, because the prefix decides
				// scaling and tint.
				Bitmap bitmap = helpTextBmps.get(bmpKey);
				if (bitmap == null) {
					int identifier = ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
					if (identifier == 0) {
						identifier = R.drawable.ic_action_help_accent;
						hasProblem = true;
					}
					bitmap = BitmapFactory.decodeResource(ctx.getResources(), identifier);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_action_help_accent);
					}
					if ((mShowBlackOnWhite || Tools.sIsBlackOnWhite) && (drawableName.startsWith("ic_action")
							|| drawableName.startsWith("ic_beginner") || drawableName.startsWith("ic_advanced")
							|| drawableName.startsWith("ic_expert"))) {
						bitmap = Tools.darkenBitmap(bitmap);
					}
					boolean tabletThumb = Tools.sIsTablet && name.contains("ic_thumb");
					if (name.startsWith("r.") || name.startsWith("d.") || name.startsWith("b.")) {
						// r., d. and b. are scaled to 80% (60% for tablet thumbs), e.g. 100 px
						// becomes 80 px. q. is scaled to 60% (30%).
						int scale = tabletThumb ? 6 : 8;
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale / 10,
								bitmap.getHeight() * scale / 10, false);
					}
					if (name.startsWith("q.")) {
						int scale = tabletThumb ? 3 : 6;
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale / 10,
								bitmap.getHeight() * scale / 10, false);
					}
					// On light backgrounds D., d. and q. are strongly darkened, and tablet thumbs
					// are halved again.
					if ((name.startsWith("D.") || name.startsWith("d.") || name.startsWith("q."))
							&& (mShowBlackOnWhite || Tools.sIsBlackOnWhite)) {
						bitmap = Tools.darkenStrongBitmap(bitmap);
						if (tabletThumb) {
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
									bitmap.getHeight() / 2, false);
						}
					}
					if (name.startsWith("B.") || name.startsWith("b.")) {
						if (tabletThumb) {
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
									bitmap.getHeight() / 2, false);
						}
						bitmap = !mShowBlackOnWhite && !Tools.sIsBlackOnWhite ? Tools.brightenBitmap(bitmap)
								: Tools.darkenBitmap(bitmap);
					}
					helpTextBmps.put(bmpKey, bitmap);
				}
				ImageSpan span = new ImageSpan(ctx, bitmap);
				closeIdx += 2;
				boldTxt2help.setSpan(span, lastBegIdx, closeIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
	if (hasLinks) {
		sConfigText = sConfigText + ", Links";
	}
	if (!forTxtTest) {
		sLinkStart = null;
		sLinkEnd = null;
		sLinkResult = BUTTON_UNDEFINED;
		// The bilingual header needs a non-English native language, more than 50 characters, and
		// help language mode other than 0 and 2. The translate mark appears only on texts that are
		// translations.
		boolean showBilingual = !sSuppressTranslation && Settings.sNativeLanguage != null
				&& !Settings.sNativeLanguage.equals("English (En)") && boldTxt2help.length() > 50
				&& Settings.sHelpLanguageMode != 0 && Settings.sHelpLanguageMode != 2;
		boolean showTranslate = !sSuppressTranslation && Settings.sNativeLanguage != null
				&& !Settings.sNativeLanguage.equals("English (En)") && boldTxt2help.length() > 50
				&& origSequence != null;
		boolean showBugReport = !sSuppressBugReporting && Settings.notStarterMode
				&& (Settings.isExpertMode || Settings.sUniqueDaysUsed > 7) && boldTxt2help.length() > 50;
		final int TRANSLATE_COLOR = MT_COLOR;
		// Leaves exactly one newline before the footer so it starts on its own line.
		if (boldTxt2help.charAt(boldTxt2help.length() - 1) == '\n') {
			boldTxt2help.delete(boldTxt2help.length() - 1, boldTxt2help.length());
		}
		if ((showBugReport || showTranslate) && boldTxt2help.charAt(boldTxt2help.length() - 1) != '\n') {
			boldTxt2help.append("\n");
		}
		if (showBilingual) {
			// "Bi_lingual" spans 0–10, four non-breaking spaces 10–14, "Translate_this" 14–28, and
			// the newline sits at 28; the spans set below rely on these offsets.
			SpannableStringBuilder header = new SpannableStringBuilder("Bi_lingual\u00a0\u00a0\u00a0\u00a0Translate_this\n");
			header.append(helpBody);
			helpBody = header;
		}
		int footerStart = helpBody.length();
		int bugStart = helpBody.length();
		if (showBugReport) {
			// The non-breaking space keeps the label on one line; the bug icon is drawn over all
			// 10 characters.
			helpBody.append("Report\u00a0bug");
		}
		int bugEnd = helpBody.length();
		if (showBugReport && showTranslate) {
			helpBody.append("\u00a0\u00a0\u00a0\u00a0");
		}
		int translateStart = helpBody.length();
		if (showTranslate) {
			// "*" becomes a small superscript mark, and only "MTT" is clickable.
			helpBody.append("*MTT");
			// When the translate mark is shown, the caption always ends up containing "**".
			sHelpCaption = sHelpCaption.replace(TRANSLATION_START_MARKER, "**" + TRANSLATION_START_MARKER);
			if (!sHelpCaption.contains("**")) {
				sHelpCaption = sHelpCaption + "**";
			}
		}
		int translateEnd = helpBody.length();
		int footerEnd = helpBody.length();
		sLinkStart = new int[0];
		// Captured now because opening other help texts overwrites the static caption. The
		// handlers restore it from here.
		final String caption = sHelpCaption;
		final SpannableStringBuilder reportText = helpBody;
		if (showBugReport) {
			ClickableSpan bugSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					CharSequence text = ctx.getText(R.string.what_kind_of_bug_to_report);
					Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (Alerts.isPositive()) {
								Alerts.sHelpCaption = caption;
								if (origSequence != null) {
									Alerts.sHelpCaption = "Language: " + translLang + "\n\n" + Alerts.sHelpCaption;
								}
								Alerts.getSimplifiedHelpText(Alerts.sHelpCaption, reportText, true, true);
								Alerts.editInputPage((Activity) ctx, 207, false,
										"Memorion Help Bug Report",
										"Change help text for typos, grammar or inaccurate content or describe what is wrong or unclear.",
										Alerts.sSimplifiedHelpText,
										"Your email (optional, allows developer to contact you)",
										Settings.sUserEmail, R.string.send_button, 0, R.string.cancel_button,
										131073, false, true, false, R.string.report_bug_help, 0, 0);
							} else if (Alerts.isNegative()) {
								Alerts.giveEmailFeedback(ctx, "support@helpdesk.example", "Bug Report",
										Alerts.genFeedbackText(ctx, 1), null);
							}
						}
					}, text, R.string.help_bug_button, R.string.app_bug_button);
				}
			};
			helpBody.setSpan(bugSpan, bugStart, bugEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new ImageSpan(ctx, R.drawable.icon_report_bug, DynamicDrawableSpan.ALIGN_CENTER), bugStart, bugEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (showTranslate) {
			ClickableSpan mtSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					SpannableStringBuilder infoText = Alerts.prepareHelpTextWithLinkAndTranslation(ctx,
							new SpannableStringBuilder(ctx.getText(R.string.is_machine_translation_help)),
							Alerts.mShowBlackOnWhite);
					Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (Alerts.isNegative()) {
								Alerts.giveEmailFeedback(ctx, "support@helpdesk.example", "Volunteer to Proof-Read",
										"I would like to help improve Memorion by proof-reading the help-texts.\n\nBest regards\n",
										null);
							}
						}
					}, Alerts.sHelpCaption, infoText, "", true, 0, R.string.ok_button, R.string.email_me_button);
				}
			};
			int mtStart = translateStart + 1;
			helpBody.setSpan(mtSpan, mtStart, translateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), translateStart, translateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new RelativeSizeSpan(0.85F), translateStart, mtStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new SuperscriptSpan(), translateStart, mtStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (showBilingual) {
			final long hashShortText = shortTextHash;
			ClickableSpan toggleSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Alerts.sHelpCaption = caption;
					CharSequence sequence = origSequence;
					if (sequence == null) {
						sequence = fullText;
					}
					String translKey = Alerts.mHashTranslations.get(String.valueOf(hashShortText));
					int translatedId = ctx.getResources()
							.getIdentifier(translKey + "_" + translLang, "string", ctx.getPackageName());
					if (translatedId == 0 && origSequence == null) {
						// no stored translation: hand the text to Google Translate
						if (FileIo.hasNetworkConnection(ctx)) {
							String sequenceStr = sequence.toString();
							CharSequence bodySeq = sequenceStr.indexOf("**") >= 0
									? sequence.subSequence(sequenceStr.indexOf("**") + 2, sequence.length()) : sequence;
							Alerts.getSimplifiedHelpText(caption, new SpannableStringBuilder(bodySeq), true, true);
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.putExtra("android.intent.extra.TEXT", Alerts.sSimplifiedHelpText);
								intent.putExtra("key_text_input", Alerts.sSimplifiedHelpText);
								intent.putExtra("key_text_output", "");
								intent.putExtra("key_language_from", "en");
								intent.putExtra("key_language_to", Tools.getLangShortLower(Settings.sNativeLanguage));
								intent.putExtra("key_suggest_translation", "");
								intent.putExtra("key_from_floating_window", true);
								intent.setComponent(new ComponentName("com.google.android.apps.translate",
										"com.google.android.apps.translate.TranslateActivity"));
								ctx.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (Alerts.isPositive()) {
											try {
												Intent storeIntent = new Intent("android.intent.action.VIEW")
														.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.translate"));
												ctx.startActivity(storeIntent);
											} catch (Exception e2) {
												Alerts.oneButton(ctx, "Could not install");
												Tools.handleException(e2);
											}
										}
									}
								}, "To translate the help text the 'Google Translate' app needs to be installed",
										R.string.install_button, R.string.cancel_button);
							}
						} else {
							Alerts.oneButton(ctx, R.string.sorry_network_connection_needed);
						}
					} else {
						// switch between English and native help text
						Settings.setAreTranslatedTextsActive(!Settings.sAreTranslatedTextsActive);
						SpannableStringBuilder otherText = origSequence != null
								? new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
								new SpannableStringBuilder(origSequence), null, false, false, false))
								: new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
								new SpannableStringBuilder(ctx.getText(translatedId)), fullText, false, false,
								false));
						TextView titleView = (TextView) view.getTag(R.id.key_title_view);
						if (view instanceof TextView && titleView != null) {
							((TextView) view).setText(otherText);
							try {
								SpannableStringBuilder titleText = new SpannableStringBuilder(Tools.addUserModeIcon(ctx,
										Alerts.sHelpCaption, true, true, null, titleView, Alerts.sIconId, false));
								Alerts.formatTranslatedCaption(titleText);
								titleView.setText(titleText);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						} else {
							if (Alerts.mAlert != null) {
								Alerts.mAlert.dismiss();
							}
							Alerts.twoButtons(ctx, null, Alerts.sHelpCaption, otherText, Alerts.sConfigText,
									true, 0, R.string.back_button, 0);
						}
					}
				}
			};
			boolean hasTranslation = origSequence != null;
			if (!hasTranslation) {
				String translKey = mHashTranslations.get(String.valueOf(shortTextHash));
				hasTranslation = ctx.getResources().getIdentifier(translKey + "_" + translLang, "string",
						ctx.getPackageName()) != 0;
			}
			if (hasTranslation) {
				helpBody.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						// English and translated text line by line
						Alerts.sHelpCaption = caption;
						String englishText;
						String translatedText;
						if (origSequence != null) {
							englishText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(origSequence), false, true);
							translatedText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(fullText), false, true);
						} else {
							englishText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(fullText), false, true);
							String translKey = Alerts.mHashTranslations.get(String.valueOf(hashShortText));
							int translatedId = ctx.getResources()
									.getIdentifier(translKey + "_" + translLang, "string", ctx.getPackageName());
							CharSequence text = ctx.getText(translatedId);
							translatedText = Alerts.getSimplifiedHelpText("", new SpannableStringBuilder(text),
									false, true);
						}
						String englishPlain = englishText.replace("[sm]", "");
						String translatedPlain = translatedText.replace("[sm]", "");
						String translatedNoLinks = Constants.DIRECT_LINK_TAG_PATTERN.matcher(translatedPlain)
								.replaceAll("[Link not translated]");
						SpannableStringBuilder bilingual = new SpannableStringBuilder();
						SpannableStringBuilder translatedOnly = new SpannableStringBuilder();
						String[] englishLines = englishPlain.split("\n");
						String[] translatedLines = translatedNoLinks.split("\n");
						bilingual.append(Tools.addUserModeIcon(ctx, englishLines[0], false, false)).append("\n");
						bilingual.setSpan(new RelativeSizeSpan(1.2F), 0, bilingual.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						int titleEnd = bilingual.length();
						bilingual.append(Tools.addUserModeIcon(ctx, translatedLines[0], false, true)).append("\n\n");
						bilingual.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), titleEnd, bilingual.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						bilingual.setSpan(new UnderlineSpan(), 0, bilingual.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.append(Tools.addUserModeIcon(ctx, translatedLines[0], false, false)).append("*\n\n");
						translatedOnly.setSpan(new RelativeSizeSpan(1.2F), 0, translatedOnly.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.setSpan(new UnderlineSpan(), 0, translatedOnly.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), translatedOnly.length() - 3,
								translatedOnly.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.setSpan(new SuperscriptSpan(), translatedOnly.length() - 3,
								translatedOnly.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						int lineCount = Math.min(englishLines.length - 1, translatedLines.length - 1);
						int line = 0;
						while (line < lineCount) {
							line++;
							bilingual.append(Alerts.toHtmlLine(ctx, englishLines[line], false));
							int lineStart = bilingual.length();
							bilingual.append(Alerts.toHtmlLine(ctx, translatedLines[line].trim(), true));
							bilingual.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), lineStart, bilingual.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							bilingual.setSpan(new RelativeSizeSpan(0.9F), lineStart, bilingual.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							translatedOnly.append(Alerts.toHtmlLine(ctx, translatedLines[line].trim(), false));
						}
						int noteStart = translatedOnly.length();
						translatedOnly.append("\n*Text machine-translated (not perfect)");
						translatedOnly.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), noteStart,
								translatedOnly.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.setSpan(new RelativeSizeSpan(0.8F), noteStart, translatedOnly.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						translatedOnly.setSpan(new SuperscriptSpan(), noteStart + 1, noteStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Alerts.twoButtons(ctx, null, bilingual, R.string.back_button, 0, true);
					}
				}, 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				Bitmap bitmap = Tools.makeTwoFlagBmp(ctx, new String[]{"en", translLang}, 0, 0);
				helpBody.setSpan(new ImageSpan(ctx, bitmap, DynamicDrawableSpan.ALIGN_CENTER), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// Without a translation, "Bi_lingual" and the spaces after it are hidden behind an
				// invisible image.
				helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel, DynamicDrawableSpan.ALIGN_CENTER), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			helpBody.setSpan(toggleSpan, 14, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int flagIcon = hasTranslation
					? ctx.getResources().getIdentifier(origSequence == null ? "flag_" + translLang : "flag_en",
					"drawable", ctx.getPackageName()) : R.drawable.icon_translate;
			helpBody.setSpan(new ImageSpan(ctx, flagIcon, DynamicDrawableSpan.ALIGN_CENTER), 14, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (showBugReport || showTranslate) {
			helpBody.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), footerStart, footerEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			helpBody.setSpan(new LineHeightSpan.WithDensity() {
				@Override
				public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
						Paint.FontMetricsInt fm) {}

				@Override
				public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
						Paint.FontMetricsInt fm, TextPaint paint) {}
			}, footerStart, footerEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Suppression flags hold for one call only and are cleared here.
		sSuppressBugReporting = false;
		sSuppressTranslation = false;
		String bodyText = helpBody.toString();
		RelativeSizeSpan[] sizeSpans = helpBody.getSpans(0, helpBody.length(), RelativeSizeSpan.class);
		int lastIdx = sizeSpans.length - 1;
		// order the size spans by their start
		for (int outer = 0; outer < lastIdx; outer++) {
			int next;
			for (int inner = outer; inner < lastIdx; inner = next) {
				int spanStart = helpBody.getSpanStart(sizeSpans[inner]);
				next = inner + 1;
				if (spanStart > helpBody.getSpanStart(sizeSpans[next])) {
					RelativeSizeSpan span = sizeSpans[inner];
					sizeSpans[inner] = sizeSpans[next];
					sizeSpans[next] = span;
				}
			}
		}
		boolean hideLeadingSm = false;
		for (int idx = lastIdx; idx >= 0; idx--) {
			// The 0.84 threshold leaves out the 0.85 "*" of the translate mark. Smaller parts are
			// collapsible sections.
			if (!(sizeSpans[idx].getSizeChange() >= 0.84)) {
				int spanStart = helpBody.getSpanStart(sizeSpans[idx]);
				int spanEnd = helpBody.getSpanEnd(sizeSpans[idx]);
				if (spanStart >= 0 && spanEnd >= 0) {
					String part = bodyText.substring(spanStart, spanEnd);
					// Parts without beginner, expert or "[sm]" tags get an add icon. A
					// parenthesised mode tag picks that mode's icon.
					if (part.indexOf("[BM]") < 0 && part.indexOf("{BM}") < 0 && part.indexOf("[EM]") < 0
							&& part.indexOf("{EM}") < 0 && part.indexOf("[sm]") < 0) {
						int addIcon = R.drawable.ic_circ_add;
						for (int mode = 0; mode < modeTags.length; mode++) {
							if (part.indexOf(modeParens[mode]) >= 0) {
								addIcon = modeAddIcons[mode];
							}
						}
						MyClickableSpan span = mAlerts.new MyClickableSpan(ctx, spanStart, spanEnd, helpBody, addIcon);
						helpBody.setSpan(span, spanStart, span.code.length() + spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (part.indexOf("[sm]") < 0) {
						for (int mode = 0; mode < modeTags.length; mode++) {
							String modeTag = modeTags[mode];
							String modeBrace = modeBraces[mode];
							if (part.indexOf(modeTag) < 0 && part.indexOf(modeBrace) < 0) {
								continue;
							}
							// A section above the user's mode stays collapsed unless sShowMore is
							// set.
							if (Settings.sUserMode < modeMinUserMode[mode] && !sShowMore) {
								// section above the user's mode: collapse it behind a "more" icon
								int braceIdx = part.indexOf(modeBrace);
								if (braceIdx >= 0) {
									int braceStart = braceIdx + spanStart;
									helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), braceStart,
											modeBrace.length() + braceStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								MyClickableSpan span = mAlerts.new MyClickableSpan(ctx, spanStart, spanEnd, helpBody,
										modeAddIcons[mode]);
								helpBody.setSpan(span, spanStart, span.code.length() + spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							}
							if (part.indexOf(modeBrace) >= 0) {
								int braceStart = bodyText.indexOf(modeBrace, spanStart);
								int braceEnd = modeBrace.length() + braceStart;
								helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), braceStart, braceEnd,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							break;
						}
					} else {
						int smStart = bodyText.indexOf("[sm]", spanStart);
						int smEnd = smStart + 4;
						if (smStart == 0 && idx == lastIdx) {
							hideLeadingSm = true;
						} else {
							helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), smStart, smEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				} else {
					// A span that is no longer attached reports -1; the text then gets a red
					// marker.
					int errorStart = helpBody.length();
					helpBody.append("   Ill-formated Text!!   ");
					helpBody.setSpan(new BackgroundColorSpan(Color.RED), errorStart, helpBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		if (hideLeadingSm) {
			helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	// In test mode null means no problem was found.
	if (forTxtTest && !hasProblem) {
		return null;
	}
	return helpBody;
}

    /**
     * Trimming first means a trailing space or newline cannot hide a closing list tag from the
     * endsWith checks below.
     */
    private static CharSequence toHtmlLine(final Context context, String textIn, boolean copiedPhraseBook) {

        textIn = textIn.trim();

        if (!textIn.endsWith("</li>")  &&  ! textIn.endsWith("</ul>")) {
            textIn += "<br>";
        } // For spacing between lines when using html (as opposed to only line breaks).

        // For spacing between lists and lines.
        if (textIn.endsWith("</li>")  ||  textIn.endsWith("</ul>")) {
            // A list end gets a short spacer instead of a full break, so the gap after a list
            // stays small.
            textIn += "<div style=\"line-height:30%;\"><br></div>";
        }

        CharSequence textOut = Tools.fromHtml(textIn, Html.FROM_HTML_MODE_COMPACT);

        textOut = Tools.enrichText(context, textOut, copiedPhraseBook);

        return textOut;
    }

    /**
     * Turns spanned help text into plain text (simplify) or HTML-like tags. The result is also
     * stored in sSimplifiedHelpText, which keeps only the latest call's output.
     */
    static String getSimplifiedHelpText(String groupName
            , final Spannable help, final boolean simplify, final boolean makwaTaba) {

        String helpString = help.toString();
        Spannable spannable = help;

        // The group name is the text before "++", and the help text starts after "**". If "++" is
        // missing, substring(0, -1) throws. If "**" is missing, indexOf gives -1, so only the
        // first character is deleted.
        if (groupName.isEmpty()  &&  makwaTaba) {

            groupName = helpString.substring(0, helpString.indexOf("++"));

            final int startInclusive = helpString.indexOf("**") + 2;
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(help).delete(0, startInclusive);

            helpString = spannableStringBuilder.toString();
            spannable = spannableStringBuilder;
        }

        final StringBuilder sb = new StringBuilder(helpString);

        final BulletSpan[] bulletSpans = spannable.getSpans(0, spannable.length(), BulletSpan.class);
        final RelativeSizeSpan[] relSpans = spannable.getSpans(0, spannable.length(), RelativeSizeSpan.class);
        final StyleSpan[] boldSpans =
                spannable.getSpans(0, spannable.length(), StyleSpan.class);
        final UnderlineSpan[] underlineSpans
                = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
        final StrikethroughSpan[] strikethroughSpans =
                spannable.getSpans(0, spannable.length(), StrikethroughSpan.class);

        // Positions in descending order, so inserting tags does not shift the positions still to come.
        final Map<Integer, String> map =
                new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return o2.compareTo(o1);
            }
        });

        if (simplify) {
            for (int i = bulletSpans.length - 1; i >= 0 ; i--) {
                final int startInclusive = spannable.getSpanStart(bulletSpans[i]);
                map.put(startInclusive, "\u2022 ");
            }
        } else {
            for (int i = bulletSpans.length - 1; i >= 0 ; i--) {
                int startIn = spannable.getSpanStart(bulletSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "<li>");
                }
                // The end is clamped to the text length. If the item ends with a newline, the
                // closing tag moves before it so the newline stays outside the item.
                startIn = Math.min(spannable.getSpanEnd(bulletSpans[i]), spannable.length());
                if (sb.charAt(startIn - 1) == '\n') {
                    --startIn;
                }
                r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "</li>");
                } else {
                    map.put(startIn, r + "</li>");
                }
            }
            for (int i = relSpans.length - 1; i >= 0 ; i--) {
                // Only shrinking spans (factor below 1) become small text; enlarging ones are
                // dropped.
                if (relSpans[i].getSizeChange() < 1) {
                    int startIn = spannable.getSpanStart(relSpans[i]);
                    String r = map.get(startIn);
                    boolean isInList = false;
                    if (r == null) {
                        map.put(startIn, "<small>");
                    } else {
                        // A bare "<li>" at the same spot gets "<small>" in front of it. Any other
                        // existing tag gets "<small>" after it and counts as being in a list.
                        if (r.equals("<li>")) {
                            map.put(startIn, "<small>" + r);
                        } else {
                            map.put(startIn, r + "<small>");
                        }
                        isInList = true;
                    }
                    final int endIn = spannable.getSpanEnd(relSpans[i]);
                    // If a list item opens strictly inside this span, "</small>" goes after the
                    // tags already at the end, so it closes outside the item.
                    for (final Integer key : map.keySet()) {
                        isInList |=
                                key > startIn  &&  key < endIn  &&  map.get(key).equals("<li>");
                    }
                    r = map.get(endIn);
                    if (r == null) {
                        map.put(endIn, "</small>");
                    } else {
                        if (isInList) {
                            map.put(endIn, r + "</small>");
                        } else {
                            map.put(endIn, "</small>" + r);
                        }
                    }
                }
            }
            // At a shared start, a later span opens inside the existing tags. At a shared end, it
            // closes before them, which keeps the tags nested.
            for (int i = underlineSpans.length - 1; i >= 0 ; i--) {
                final int startIn = spannable.getSpanStart(underlineSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "<u>");
                } else {
                    map.put(startIn, r + "<u>");
                }
                final int endIn = spannable.getSpanEnd(underlineSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, "</u>");
                } else {
                    map.put(endIn, "</u>" + r);
                }
            }
            String s = "<strike>";
            String e = "</strike>";
            for (int i = strikethroughSpans.length - 1; i >= 0 ; i--) {
                final int startIn = spannable.getSpanStart(strikethroughSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, s);
                } else {
                    map.put(startIn, r + s);
                }
                final int endIn = spannable.getSpanEnd(strikethroughSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, e);
                } else {
                    map.put(endIn, e + r);
                }
            }
            for (int i = boldSpans.length - 1; i >= 0 ; i--) {
                if (boldSpans[i].getStyle() == Typeface.BOLD) {
                    s = "<b>";
                    e = "</b>";
                } else if (boldSpans[i].getStyle() == Typeface.ITALIC) {
                    s = "<i>";
                    e = "</i>";
                }
                final int startIn = spannable.getSpanStart(boldSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, s);
                } else {
                    map.put(startIn, r + s);
                }
                final int endIn = spannable.getSpanEnd(boldSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, e);
                } else {
                    map.put(endIn, e + r);
                }
            }
        }
        // Because the map is descending, each insert happens behind the positions still to come,
        // so their offsets stay valid.
        for (final Map.Entry<Integer, String> entry : map.entrySet()) {
            sb.insert(entry.getKey(), entry.getValue());
        }
        sSimplifiedHelpText = sb.toString();
        if (simplify) {
            // Without DOTALL or MULTILINE, the "Next:" part is removed only when it runs to the
            // end of the text on one line.
            sSimplifiedHelpText = sSimplifiedHelpText.
                    replaceAll("(\\[sm\\]|\\*0\\.\\d+?\\*|\\n\\nNext:.+$)", "");

            sSimplifiedHelpText = Constants.IMAGE_TAG_PATTERN
                    .matcher(sSimplifiedHelpText).replaceAll("[image]");

            sSimplifiedHelpText = sSimplifiedHelpText.replaceAll("\\[\\[[^]]+\\]\\]", "");
        } else {
            // These swaps repair tag order where small text and list items share a boundary.
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small></small>", "");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small></li>", "</li><small>");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small>[sm]</li>", "</li><small>[sm]");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<li></small>", "</small><li>");
        }

        sSimplifiedHelpText = sSimplifiedHelpText.replace("Tap to collapse all x", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Tap to expand all x", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Bi_lingual", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Report\u00a0bug", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("*MTT", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("\u00a0\u00a0\u00a0\u00a0", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Translate_this", "");
        // Each match covers at most 10 newlines. A run of 12 becomes "\n\n" plus the 2 left over,
        // so 4 newlines remain.
        sSimplifiedHelpText = sSimplifiedHelpText.replaceAll("\n{3,10}", "\n\n");
        sSimplifiedHelpText = sSimplifiedHelpText.trim();
        while (sSimplifiedHelpText.endsWith("\n")) {
            sSimplifiedHelpText = sSimplifiedHelpText.substring(0, sSimplifiedHelpText.length() - 1);
            sSimplifiedHelpText = sSimplifiedHelpText.trim();
        }
        while (sSimplifiedHelpText.startsWith("\n")) {
            sSimplifiedHelpText = sSimplifiedHelpText.substring(1);
            sSimplifiedHelpText = sSimplifiedHelpText.trim();
        }

        // The separator line is added only to simplified text. The group name is added only when
        // makwaTaba is set.
        return sSimplifiedHelpText = (makwaTaba ? groupName + "\n" : "")
                + (simplify ? "----------------------------\n\n" : "")
                + sSimplifiedHelpText;
    }

    /**
     * Three-way merge. If remote is unchanged, local wins. If only remote changed, remote wins. If
     * both made the same change, local is returned.
     */
    private static String diffMatchPatch(final String old, String local, final String remote) {

        String mergedStr = local;
        final DiffMatchPatch diffMatchPatch = new DiffMatchPatch();
        if ( ! remote.equals(old)) {
            if (old.equals(local)) {
                mergedStr = remote;
            } else if ( ! remote.equals(local)) {

                // Apply the local changes (old -> local) onto remote.
                final LinkedList<DiffMatchPatch.Diff> diffs = diffMatchPatch.diffMain(old, local);
                diffMatchPatch.diffCleanupSemantic(diffs);
                final LinkedList<DiffMatchPatch.Patch> patches = diffMatchPatch.patchMake(old, diffs);
                // res[0] is the patched text and res[1] holds one success flag per patch. Patches
                // that fail are left out of res[0].
                final Object[] res = diffMatchPatch.patchApply(patches, remote);

                for (final boolean b : (boolean[]) res[1]) {
                    if ( ! b) {
                        break;
                    }
                }

                final LinkedList<DiffMatchPatch.Diff> patchedStrLined =
                        diffMatchPatch.diffMain(remote, (String) res[0]);

                // Mark what the local changes altered in remote.
                diffMatchPatch.diffCleanupSemantic(patchedStrLined);
                // The result is remote with the local edits marked by brackets, not plain merged
                // text.
                mergedStr = DiffFormat.textWithBracketMarking(patchedStrLined);
            }
        }

        return mergedStr;
    }

    private static String makeResource(final String languageCode,
                                       final String key,
                                       final String text,
                                       final String text1) {

        // String.replace is literal, so "a\nb" becomes a\\nb in the resource line.
        return "<string name=\"" + languageCode + "_" + key + "_" + text + "\">"
                + text1.replace("\n", "\\\\n") + "</string>\n";
    }

    /**
     * Collects the help strings and string arrays, splits them into blocks, looks up their translations (mode 2 also
     * fetches missing ones via the API) and writes the resulting resource and working files to the Temp folder.
     * Mode 0 only writes the statistics of untranslated tags.
     */
    static String translateHelp(final Context context, int mode, AsyncTaskEx<Context, Integer, String> task) {
        final String[] languages = { "de" };

        String resultMessage = "Translation did not work.";

        try {
            // read in the strings to translate
            String helpFile;
            // Modes 0 to 3 read the text from the assets. Any other mode reads help.xml from the
            // Temp folder, and an empty text there yields no entries.
            if (mode != 2 && mode != 3 && mode != 0 && mode != 1) {
                File file = new File(Settings.mSdPath + "/Temp", "help.xml");
                if (file.exists()) {
                    helpFile = FileIo.readFromFile(file.getPath());
                } else {
                    helpFile = "";
                }
            } else {
                helpFile = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "to_translate.txt");
            }
            final StringBuilder resourceUnequalSample = new StringBuilder();
            final StringBuilder helpResult = new StringBuilder();
            final StringBuilder hashResult[] = new StringBuilder[5];
            for (int i = 0; i < hashResult.length; i++) {
                hashResult[i] = new StringBuilder();
            }

            task.setProgressRange(Tools.countOccurrences(helpFile, '\n'));

            Tools.nanoTic();
            Tools.tic();

            // parse the strings
            Pattern stringPat = Pattern.compile("(?ms)^\\s*(<string name=\"(\\w+?)\">(.+?)<\\/string>|(<!--###.+?-->))");
            Matcher stringMatch = stringPat.matcher(helpFile);
            int resourceTooShort = 0;
            int resourceUnequal = 0;
            int resourceNonEnglish = 0;
            int stringCount = 0;
            int resourceMissing = 0;
            int publishCounter = 0;
            int stringsProcessed = 0;
            int resourceSuppressed = 0;
            while (stringMatch.find()) {
                String id = stringMatch.group(2);
                // A match without an id is a "<!--###" section comment. It is copied into the line
                // list so the section shows in the outputs.
                if (id != null) {
                    stringCount++;
                    // suppress most button names or short abbreviations
                    if (id.endsWith("_button") || id.endsWith("_menu") ||
                        id.endsWith("_page") || id.endsWith("_screen") || id.endsWith("_cat") || id.endsWith("_key") ||
                        id.endsWith("_sum") || id.endsWith("_sum_alt") || id.startsWith("progress_") ||
                        id.startsWith("res_") || id.startsWith("title_") || id.startsWith("page_title_"))
                    {
                        resourceSuppressed++;
                        continue;
                    }
                    Log.e("unescape", stringMatch.group(3));
                    // remove xml comments from the text
                    String translation = StringEscapeUtils.unescapeJava(stringMatch.group(3).replaceAll("<!--[0-9.]+-->", "").replace("\n", ""));
                    // Strings with format placeholders are left out.
                    if (translation.contains("%d") || translation.contains("%s") || translation.contains("%1$")) {
                        resourceSuppressed++;
                        continue;
                    }
                    // get the original resource string for comparison
                    final int resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
                    if (resId == 0) {
                        resourceMissing++;
                        continue;
                    }
                    CharSequence str = context.getText(resId);
                    // The hash is taken from the app's own resource text, not from the assets
                    // text.
                    long hash = getHelpHash(str.toString());

                    // text may be split into "prefix ++ correction ** main text"
                    boolean translated = translation.indexOf("++") > 0 && translation.indexOf("**") > 0 && translation.indexOf("**") > 0;
                    String prefix;
                    String correction;
                    String mainText;
                    // This expects "**" after "++". For example, "Intro ++ fix ** Body" gives
                    // prefix "Intro ", correction " fix " and main text " Body".
                    if (translation.indexOf("++") > 0) {
                        prefix = translation.substring(0, translation.indexOf("++"));
                        correction = translation.substring(translation.indexOf("++") + 2, translation.indexOf("**"));
                        mainText = translation.substring(translation.indexOf("**") + 2);
                    } else {
                        mainText = translation;
                        correction = "";
                        prefix = "";
                    }
                    // strip the HTML and white space for comparison
                    String translationStripped = Html.fromHtml(translation).toString().replaceAll("\\s", "").trim();
                    String originalStringStripped = str.toString().replaceAll("\\s", "").trim();
                    // A correction containing "NT" marks a non-English text, which is skipped
                    // before any comparison.
                    if (correction.contains("NT")) {
                        resourceNonEnglish++;
                        continue;
                    }
                    if (!translationStripped.equals(originalStringStripped)) {
                        resourceUnequal++;
                        resourceUnequalSample.append("\n");
                        resourceUnequalSample.append(id);
                    }
                    // Too-short texts are skipped only after the mismatch check, so they still
                    // appear in the unequal count.
                    if (mainText.length() < 10) {
                        resourceTooShort++;
                        continue;
                    }
                    // put everything together in one line, newlines become block separators
                    String txtFinal = new StringBuilder().append(prefix).append(translated ? "\n" : "")
                            .append(mainText.trim()).toString().replace("\n", " [] ");
                    int codeInt = txtFinal.hashCode();
                    // Line format: resource hash ## id ## correction ## text hash ## split flag ##
                    // text. It is parsed again field by field in the loop over helpLines.
                    helpResult.append(hash);
                    helpResult.append(" ## ");
                    helpResult.append(id);
                    helpResult.append(" ## ");
                    helpResult.append(correction);
                    helpResult.append(" ## ");
                    helpResult.append(codeInt);
                    helpResult.append(" ## ");
                    helpResult.append(translated ? 1 : 0);
                    helpResult.append(" ## ");
                    helpResult.append(txtFinal);
                    helpResult.append("\n");

                    // Entries go to the first of the five builders that is still at most 20000
                    // chars long, so a chunk can exceed that size by its last entry.
                    int pos = 0;
                    while (hashResult[pos].length() > 20000) {
                        pos++;
                    }
                    // "\\t" appends a literal backslash and t, which is the tab escape inside an
                    // Android string resource.
                    hashResult[pos].append(hash).append("\\t").append(id).append("\n");
                    stringsProcessed++;
                } else if (stringMatch.group(1).trim().startsWith("<!--###")) {
                    helpResult.append(stringMatch.group(1).trim());
                    helpResult.append("\n");
                }
                // Progress is published on every fifth match, with the count after that match.
                int nextCounter = publishCounter + 1;
                if (publishCounter % 5 == 0 && task != null) {
                    task.doPublishProgress(nextCounter);
                }
                publishCounter = nextCounter;
            }

            // parse the string arrays
            final Pattern arrayPat = Pattern.compile("(?ms)^\\s*(<string-array name=\"(\\w+?)\">(.+?)<\\/string-array>)");
            final Pattern itemsPat = Pattern.compile("<item>(.+?)<\\/item>");
            Matcher arrayMatch;
            arrayMatch = arrayPat.matcher(helpFile);

            while (arrayMatch.find()) {
                String id = arrayMatch.group(2);
                String itemBlock = arrayMatch.group(3);
                if (id != null && itemBlock != null) {
                    final Matcher itemsMatch = itemsPat.matcher(itemBlock);
                    int resId = context.getResources().getIdentifier(id, "array", context.getPackageName());
                    if (resId == 0) {
                        resourceMissing++;
                        continue;
                    }
                    // Item texts are matched to the app's array by position, so the assets array
                    // must not have more items than the resource array.
                    CharSequence[] items = context.getResources().getTextArray(resId);
                    int itemCounter = 0;
                    while (itemsMatch.find()) {
                        stringCount++;
                        Log.e("unescape", itemsMatch.group(1));
                        String translation = StringEscapeUtils.unescapeJava(itemsMatch.group(1)).trim().replace("\n", " [] ");
                        int codeInt = translation.hashCode();
                        long hash = getHelpHash(items[itemCounter].toString());
                        // The position gives the item id, for example "colors_2" for the third
                        // item of "colors".
                        String itemId = id + "_" + itemCounter;

                        helpResult.append(hash);
                        helpResult.append(" ## ");
                        helpResult.append(itemId);
                        helpResult.append(" ##  ## ");
                        helpResult.append(codeInt);
                        helpResult.append(" ## ");
                        helpResult.append(0);
                        helpResult.append(" ## ");
                        helpResult.append(translation);
                        helpResult.append("\n");

                        int pos = 0;
                        while (hashResult[pos].length() > 20000) {
                            pos++;
                        }
                        hashResult[pos].append(hash).append("\\t").append(itemId).append("\n");

                        itemCounter++;
                        stringsProcessed++;
                        int nextCounter = publishCounter + 1;
                        if (publishCounter % 5 == 0 && task != null) {
                            task.doPublishProgress(nextCounter);
                        }
                        publishCounter = nextCounter;
                    }
                }
            }
            // count the contents of <i> and <x> tags
            Matcher fMatch = Pattern.compile("<[ix]>(.+?)<\\/[ix]>").matcher(helpFile);
            HashMap<String, Integer> fMap = new HashMap<String, Integer>();
            while (fMatch.find()) {
                String tag = fMatch.group(1);
                Integer count = fMap.get(tag);
                if (count == null) {
                    count = 0;
                }
                count++;
                fMap.put(tag, count);
            }

            StringBuilder fResult = new StringBuilder();
            // list the most frequent ones first
            int minOcc = 80;
            // Thresholds run from 80 down to 5. Each tag is listed once, at the first threshold it
            // reaches, and then removed. Tags seen fewer than 5 times never appear, and tags at or
            // above 80 are not ordered among themselves.
            for (int i = minOcc; i >= 5; i--) {
                // The keys are copied into an array so that tags can be removed from the map while
                // looping.
                String items[] = fMap.keySet().toArray(new String[fMap.size()]);
                for (String tag : items) {
                    int count = fMap.get(tag);
                    if (count >= i) {
                        fResult.append("\n");
                        fResult.append(count);
                        fResult.append("\t");
                        fResult.append(tag);
                        fMap.remove(tag);
                    }
                }
            }
            if (fResult.length() > 0) {
                // The file is written only when some tag reached 5 occurrences, so an older file
                // stays otherwise.
                FileIo.writeToFile(fResult.toString(), Settings.mSdPath + "/Temp", "non-translated.txt");
            }

            // Mode 0 stops here, before any caches are reloaded or resource files written.
            if (mode == 0) {
                return "";
            }

            if (mode == 2 || mode == 3) {
                mHashTranslations = null;
            }

            // The caches are cleared so that the read-in calls below fill them for this run.
            mExistingTranslations = null;
            mExistingResources = null;
            mOriginalTranslations = null;
            readInExistingTranslationsAndResources(context);

            readInTranslations(context, null, 5);
            readInGlossaries(context);

            final int PROGRESS_IMPROVEMENT = 1;

            final String[] oldHelpStrings = new String[languages.length];
            final HashMap<String, String>[] helpFromAssets = new HashMap[languages.length];
            final StringBuilder resultForDb[] = new StringBuilder[languages.length];
            final StringBuilder resultForHash[] = new StringBuilder[languages.length];
            final StringBuilder resultForTranslationsDb[] = new StringBuilder[languages.length];
            for (int i = 0; i < languages.length; i++) {
                resultForDb[i] = new StringBuilder();
                resultForHash[i] = new StringBuilder();
                resultForTranslationsDb[i] = new StringBuilder();
                // Entries are keyed by the name without the language suffix. Each stores the whole
                // element with line breaks and the whitespace around them removed.
                oldHelpStrings[i] = FileIo.readFromFile(Settings.mSdPath + "/Temp", "help_" + languages[i] + ".xml");
                helpFromAssets[i] = new HashMap<String, String>(2000);
                Matcher helpPat = Pattern.compile("(?s)<string name=\"([a-z][a-z_0-9]*)_" + languages[i] + "\">.*?<\\/string>").matcher(oldHelpStrings[i]);
                while (helpPat.find()) {
                    String actual = helpPat.group(1);
                    helpFromAssets[i].put(actual, helpPat.group().replaceAll("\\s*?\n\\s*?", ""));
                }
            }
            // Only the even indices from 4 get a pattern, matching either [Fp] or [Fp+1]. The
            // first four slots, the odd slots and the last four stay null.
            for (int p = 4; p < FORMAT_TAGS.length - 4; p += 2) {
                String tag1 = "\\[F" + p + "\\]";
                String tag2 = "\\[F" + (p + 1) + "\\]";
                FORMAT_TAG_PATTERNS_IN_OUT[p] = Pattern.compile("(" + tag1 + "|" + tag2 + ")");
            }

            long timePrepareStrings = Tools.nanoToc();

            int[] stringsExisting = new int[languages.length];
            int[] stringsModified = new int[languages.length];
            int[] valuesChanged = new int[languages.length];
            int[] preTranslationChanged = new int[languages.length];
            int[] stringsUnfinished = new int[languages.length];
            int[] resourcesMissing = new int[languages.length];
            int[] stringsMissing = new int[languages.length];
            int[] blocksToLookUp = new int[languages.length];
            int[] blocksExisted = new int[languages.length];
            int[] blocksCorrected = new int[languages.length];
            int[] bytesExisted = new int[languages.length];
            int[] stringsWithTranslations = new int[languages.length];
            int[] blocksTranslated = new int[languages.length];
            int[] blocksMissing = new int[languages.length];
            int[] translationsFailed = new int[languages.length];
            int[] bytesMissing = new int[languages.length];
            int[] bytesTranslated = new int[languages.length];
            // The saved counters are static and are reset for each run.
            mBlocksTranslatedSaved = 0;
            mBytesTranslatedSaved = 0;

            // The progress range is reset to one step per processed string. Progress is then
            // published once per line.
            task.setProgressRange(stringsProcessed * PROGRESS_IMPROVEMENT);

            final StringBuilder builderAllPreTranslations = new StringBuilder();
            final StringBuilder builderOriginalToTranslate = new StringBuilder();
            final StringBuilder builderChangedBlocks = new StringBuilder();
            final StringBuilder builderTranslatedAndCorrected = new StringBuilder();
            final StringBuilder builderAllResources = new StringBuilder();
            final StringBuilder builderForCaptions = new StringBuilder();
            // These two files are emptied first because the results below are appended to them.
            FileIo.writeToFile("", Settings.mSdPath + "/Temp", "changed_blocks.txt");
            FileIo.writeToFile("", Settings.mSdPath + "/Temp", "rebuildTranslations.txt");
            HashSet<Long> uniqueHashes = new HashSet<Long>(6000);
            HashSet<String> originalUniques = new HashSet<String>();
            String[] helpLines = helpResult.toString().split("\n");
            long timeLookup = 0;
            long timePreCleanUp = 0;
            long timePrepare = 0;
            long timeCleanUp = 0;
            long timeTranslate = 0;
            int blockCounter = 0;
            int uniqueBlocks = 0;
            int reusedBlocks = 0;
            int lineCounter = 0;
            int inc = 1000;
            for (String line : helpLines) {
                if (!line.startsWith("<!--###")) {
                    builderAllResources.append("\n");
                    builderAllResources.append("\n\t-------\t-------\t-------\t-------\t-------\t-------\t-------");

                    // split the line at its five "##" separators
                    int pos1 = line.indexOf("##");
                    if (pos1 < 0) {
                        continue;
                    }
                    int pos2 = line.indexOf("##", pos1 + 1);
                    if (pos2 < 0) {
                        continue;
                    }
                    int pos3 = line.indexOf("##", pos2 + 1);
                    if (pos3 < 0) {
                        continue;
                    }
                    int pos4 = line.indexOf("##", pos3 + 1);
                    if (pos4 < 0) {
                        continue;
                    }
                    int pos5 = line.indexOf("##", pos4 + 1);
                    if (pos5 < 0) {
                        continue;
                    }
                    String id2 = line.substring(pos1 + 2, pos2).trim();
                    String flag = line.substring(pos2 + 2, pos3).trim();
                    // The text hash is String.hashCode of the final text. It is compared with the
                    // first comma-separated value of the "<id>_<lang>_hashes" resource.
                    String checkString = line.substring(pos3 + 2, pos4).trim();
                    // This is the split flag written above. Array items always write 0, so they
                    // never go to the captions file.
                    boolean addToCaptions = line.substring(pos4 + 2, pos5).trim().equals("1");
                    String[] blocks = line.substring(pos5 + 2).trim().split(" \\[\\] ");
                    long blockHashes[] = new long[blocks.length];
                    ArrayList<Long> saveTranslations = new ArrayList<Long>();
                    Log.e("String to translate", id2);
                    for (int lg = 0; lg < 1; lg++) {
                        final String language = languages[lg];
                        String[] savedOriginalHash = new String[] { "", "", "" };
                        // If the resource is absent, the three empty defaults stand in for it, and
                        // savedOriginalHash[2] is passed on as "".
                        int resourceId = context.getResources().getIdentifier(id2 + "_" + language + "_hashes", "string", context.getPackageName());
                        if (resourceId != 0) {
                            savedOriginalHash = context.getString(resourceId).split(",");
                            if (savedOriginalHash[0].equals(checkString)) {
                                Tools.nanoTic();
                                timeLookup += Tools.nanoToc();
                            } else {
                                preTranslationChanged[lg]++;
                            }
                        } else {
                            resourcesMissing[lg]++;
                        }
                        StringBuilder translationBuilder = new StringBuilder();
                        StringBuilder correctionBuilder = new StringBuilder();
                        if (lg == 0) {
                            builderAllPreTranslations.append("\n");
                            // When the running block count passes the next multiple of 1000, a
                            // heavier separator is written; the check runs once per line.
                            if (blockCounter > inc) {
                                builderAllPreTranslations.append("\n===================================\n");
                                inc += 1000;
                            } else {
                                builderAllPreTranslations.append("-----------------------------------");
                            }
                        }
                        boolean allBlocksExist = true;
                        boolean addNewToTranslate = false;
                        int bl = 0;
                        boolean hasNewTranslatedBlock = false;
                        for (String block : blocks) {
                            // Blank blocks, a no-break space and "&#160;" are copied unchanged and
                            // get hash 0.
                            if (!block.trim().isEmpty() && !block.equals("\u00A0") && !block.trim().equals("&#160;")) {
                                Log.e("   Block to process", block);
                                blocksToLookUp[lg]++;
                                Tools.nanoTic();
                                String[] p = prepareBlockForTranslation(block, id2, mGlossaryMaps[lg]);
                                timePrepare += Tools.nanoToc();
                                String toTranslatePrep = p[0];
                                String originalPrep = p[1];
                                if (lg == 0) {
                                    builderAllPreTranslations.append("\n");
                                    builderAllPreTranslations.append(originalPrep);
                                }
                                // The hash covers both prepared texts, so identical blocks in
                                // different strings share one cached row and are translated once.
                                long hash1 = getHelpHash(toTranslatePrep + originalPrep);
                                blockHashes[bl] = hash1;
                                String[] bData = mExistingTranslations.get(hash1);
                                String[] originalData = mOriginalTranslations.get(hash1);
                                if (bData == null) {
                                    // new block: register it with an empty translation
                                    originalUniques.add(toTranslatePrep + originalPrep);
                                    Tools.nanoTic();
                                    StringBuilder newEntry = new StringBuilder();
                                    newEntry.append(blocksTranslated[lg]);
                                    newEntry.append("\t");
                                    newEntry.append(Card.toDateStringReverse(CardDatabase.getTodayAsDay()));
                                    newEntry.append("\t");
                                    newEntry.append(toTranslatePrep);
                                    newEntry.append("\t");
                                    newEntry.append(originalPrep);
                                    newEntry.append("\t");
                                    newEntry.append(preCleanUpTranslationBlock(originalPrep, originalPrep));
                                    builderOriginalToTranslate.append("\n");
                                    builderOriginalToTranslate.append(hash1);
                                    builderOriginalToTranslate.append("\t");
                                    builderOriginalToTranslate.append(newEntry);
                                    // After the leading "0" is inserted, the row reads: 0, running
                                    // count, date, text to translate, original text, pre-cleaned
                                    // original. These are columns 0 to 5, with no translation
                                    // columns yet. The to-translate list gets the same fields with
                                    // the hash in place of the "0".
                                    newEntry.insert(0, "0\t");
                                    bData = newEntry.toString().split("\t");
                                    mExistingTranslations.put(hash1, bData);
                                    originalPrep.length();
                                    addNewToTranslate = true;
                                }
                                // For language lg, the row keeps the machine translation at column
                                // 6 + 2*lg and its correction in the next column; for lg 0 these
                                // are columns 6 and 7.
                                int orgTrIndex1 = lg * 2 + 6;
                                int newTrIndex1 = orgTrIndex1 + 1;
                                // A block counts as existing only when the row reaches the
                                // correction column and the translation column is not empty.
                                if (bData.length > newTrIndex1 && !bData[orgTrIndex1].isEmpty()) {
                                    blocksExisted[lg]++;
                                    bytesExisted[lg] += originalPrep.length();
                                } else {
                                    blocksTranslated[lg]++;
                                    bytesTranslated[lg] += originalPrep.length();
                                    // Only mode 2 calls the API. Modes 1 and 3 just count the
                                    // blocks and bytes that would need translating.
                                    if (mode == 2) {
                                        Tools.nanoTic();
                                        String translatedBlock = translateViaApi(originalPrep, toTranslatePrep, language, lg);
                                        timeTranslate += Tools.nanoToc();
                                        Tools.nanoTic();
                                        // An empty API result is still stored. Its translation
                                        // column stays empty, so the string is reported as
                                        // unfinished.
                                        if (translatedBlock.isEmpty()) {
                                            translationsFailed[lg]++;
                                        }
                                        if (!saveTranslations.contains(hash1)) {
                                            saveTranslations.add(hash1);
                                        }
                                        String corrected = preCleanUpTranslationBlock(originalPrep, translatedBlock);
                                        timePreCleanUp += Tools.nanoToc();
                                        // Rows created above have only columns 0 to 5, so they are
                                        // padded with empty strings until the correction column
                                        // exists.
                                        while (bData.length <= newTrIndex1) {
                                            bData = Tools.appendStrings(bData, "");
                                        }
                                        bData[orgTrIndex1] = corrected;
                                        // An existing correction is kept; it is only seeded from
                                        // the new translation when it is still empty.
                                        if (bData[newTrIndex1].isEmpty()) {
                                            bData[newTrIndex1] = corrected;
                                        }
                                        mExistingTranslations.put(hash1, bData);
                                        // From here on mExistingTranslations and
                                        // mOriginalTranslations hold the same array object, so
                                        // later writes to this row through one map also show
                                        // through the other.
                                        mOriginalTranslations.put(hash1, bData);
                                        hasNewTranslatedBlock = true;
                                    }
                                    addNewToTranslate = true;
                                }
                                if (bData.length > newTrIndex1 && !bData[orgTrIndex1].isEmpty()) {
                                    String bNew = bData[orgTrIndex1];
                                    String bCorr = bData[newTrIndex1];
                                    if (!bNew.equals(bCorr)) {
                                        blocksCorrected[lg]++;
                                    }
                                    translationBuilder.append("\n");
                                    translationBuilder.append(bNew);
                                    correctionBuilder.append("\n");
                                    correctionBuilder.append(bCorr);
                                } else {
                                    allBlocksExist = false;
                                }
                            } else {
                                translationBuilder.append(block);
                                translationBuilder.append("\n");
                                correctionBuilder.append(block);
                                correctionBuilder.append("\n");
                                blockHashes[bl] = 0;
                            }
                            bl++;
                        }
                        String translation;
                        if (allBlocksExist && translationBuilder.length() > 0) {
                            translation = translationBuilder.substring(1);
                            if (correctionBuilder.length() > 0) {
                                String correction = correctionBuilder.substring(1);
                                String pieces_old[] = translation.split("\n");
                                String pieces_cor[] = correction.split("\n");
                                builderTranslatedAndCorrected.append(makeResource(id2, language, "translated", translation));
                                builderTranslatedAndCorrected.append(makeResource(id2, language, "corrected", correction));
                                // Merging runs only when a block was newly translated in this call
                                // and an existing resource pair for this id and language was read
                                // in.
                                if (hasNewTranslatedBlock) {
                                    String captionParts[] = mExistingResources.get(id2 + "_" + language);
                                    if (captionParts != null) {
                                        Log.e("String translated", translation);
                                        String combinedResource = diffMatchPatch(captionParts[0], captionParts[1], translation);
                                        if (!combinedResource.equals(translation)) {
                                            // take over the changed segments as corrections of the new translations
                                            String[] combinedParts = combinedResource.split("\n");
                                            // The merged text and the old translation are compared
                                            // line by line, and each line index is taken as the
                                            // block index into blockHashes.
                                            for (int i = 0; i < pieces_old.length; i++) {
                                                if (!pieces_old[i].equals(combinedParts[i])) {
                                                    long hash = blockHashes[i];
                                                    // Only blocks translated during this call take over
                                                    // the merged line as their correction.
                                                    if (saveTranslations.contains(hash)) {
                                                        String[] tData = mExistingTranslations.get(hash);
                                                        tData[lg * 2 + 6 + 1] = combinedParts[i];
                                                        if (!saveTranslations.contains(hash)) {
                                                            saveTranslations.add(hash);
                                                        }
                                                        mExistingTranslations.put(hash, tData);
                                                        pieces_cor[i] = combinedParts[i];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                StringBuilder correctedBuilder = new StringBuilder();
                                // The final text is rebuilt from the stored corrections of each
                                // block; pieces_cor is used only for blank blocks, whose hash is
                                // 0.
                                for (int i = 0; i < pieces_cor.length; i++) {
                                    long hash = blockHashes[i];
                                    Tools.nanoTic();
                                    String cleanUpString;
                                    if (hash != 0) {
                                        String[] tData = mExistingTranslations.get(hash);
                                        String theOriginal = tData[3];
                                        String theCorrection = tData[lg * 2 + 6 + 1];
                                        // remove the correction markers [- -] and keep the contents of [+ +]
                                        cleanUpString = cleanUpTranslationBlock(PATTERN_REMOVE_CORRECTIONS.matcher(theCorrection)
                                                .replaceAll(PATTERN_REMOVE_CORRECTIONS_REPL), theOriginal, false);
                                    } else {
                                        cleanUpString = pieces_cor[i];
                                    }
                                    correctedBuilder.append("\n");
                                    correctedBuilder.append(cleanUpString);
                                    timeCleanUp += Tools.nanoToc();
                                }
                                if (correctedBuilder.length() > 0) {
                                    translation = correctedBuilder.substring(1);
                                }
                            }
                        } else {
                            translation = "";
                        }
                        // The hash of the final text is passed along with the saved values when
                        // the resource string is written.
                        String hash = String.valueOf(translation.hashCode());
                        valuesChanged[lg]++;
                        if (addNewToTranslate && hasNewTranslatedBlock) {
                            stringsWithTranslations[lg]++;
                        }
                        String extraLine = "";
                        // only write strings whose blocks all have a translation
                        if ((!translation.isEmpty() && allBlocksExist) || !extraLine.isEmpty()) {
                            if (appendResourceString(resultForDb[lg], checkString, hash, savedOriginalHash[2], id2, language, flag, addToCaptions, translation, extraLine)) {
                                stringsExisting[lg]++;
                            }
                        } else {
                            stringsUnfinished[lg]++;
                        }
                    }
                    for (int ch = 0; ch < saveTranslations.size(); ch++) {
                        String bData[] = mExistingTranslations.get(saveTranslations.get(ch));
                        // insert hash code as new first item
                        bData[0] = String.valueOf(saveTranslations.get(ch));
                        builderChangedBlocks.append("\n");
                        builderChangedBlocks.append(Tools.concatStrings(bData, "\t"));
                    }
                    int blockIndex = 0;
                    // Second pass: every distinct block hash is written once to the rebuild file,
                    // numbered by the running blockCounter. Repeats only increase reusedBlocks.
                    for (String block : blocks) {
                        if (!block.trim().isEmpty() && !block.equals("\u00A0") && !block.trim().equals("&#160;")) {
                            // mGlossaryMaps[0] matches the language 0 preparation above, so the
                            // same hashes are found.
                            String[] p = prepareBlockForTranslation(block, id2, mGlossaryMaps[0]);
                            long hash1 = getHelpHash(p[0] + p[1]);
                            String[] bData = mExistingTranslations.get(hash1);
                            if (bData != null) {
                                if (uniqueHashes.contains(hash1)) {
                                    reusedBlocks++;
                                } else {
                                    uniqueBlocks++;
                                    // Cloned so that the running position written into column 1
                                    // and the hash written into column 0 change only the output
                                    // row, not the cached entry.
                                    String[] rowData = bData.clone();
                                    rowData[1] = String.valueOf(blockCounter);
                                    Tools.nanoTic();
                                    if (rowData[5].isEmpty()) {
                                        rowData[5] = preCleanUpTranslationBlock(rowData[4], rowData[4]);
                                    }
                                    timePreCleanUp += Tools.nanoToc();
                                    rowData[0] = String.valueOf(hash1);
                                    builderAllResources.append("\n");
                                    builderAllResources.append(Tools.concatStrings(rowData, "\t"));
                                    // Only the first block position of a flagged string goes to
                                    // captions. If that first block is blank, the string adds
                                    // nothing.
                                    if (addToCaptions && blockIndex == 0) {
                                        builderForCaptions.append("\n");
                                        builderForCaptions.append(Tools.concatStrings(rowData, "\t"));
                                    }
                                    bData[4].length();
                                    uniqueHashes.add(hash1);
                                    blockCounter++;
                                }
                            }
                        }
                        blockIndex++;
                    }
                } else {
                    builderAllResources.append("\n");
                    builderAllResources.append(line);
                    builderAllResources.append("\t");
                    builderAllResources.append(blockCounter);
                    builderOriginalToTranslate.append("\n");
                    builderOriginalToTranslate.append(line);
                    builderChangedBlocks.append("\n");
                    builderChangedBlocks.append(line);
                    builderAllPreTranslations.append("\n\n\n<!--############################################-->\n");
                    builderAllPreTranslations.append(line);
                    builderAllPreTranslations.append("\n<!--############################################-->\n\n");
                    blockCounter++;
                }
                task.doPublishProgress(lineCounter++);
            }
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 1; i++) {
                if (resultForDb[i].length() > 0) {
                    result.append(resultForDb[i]);
                    result.append("\n\n\n");
                }
            }
            // Each builder becomes its own resource, hash_to_name1 to hash_to_name5, even when it
            // is empty. Newlines are escaped as \n.
            for (int i = 0; i < hashResult.length; i++) {
                hashResult[i].insert(0, "<string name=\"hash_to_name" + (i + 1) + "\">").append("</string>");
                result.append(hashResult[i].toString().replace("\n", "\\n"));
                result.append("\n");
            }
            // In the glossary links, newlines become \n and "|" becomes the \t escape.
            result.append("<string name=\"glossary_links\">" + readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary_links.txt").replace("\n", "\\n").replace("|", "\\t") + "</string>\n\n");
            int bytesUsed = 0;
            // The header and resources root go around everything, so help_int.txt is a complete
            // resource file.
            result.insert(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n").append("\n</resources>");
            FileIo.writeToFile(result.toString(), Settings.mSdPath + "/Temp", "help_int.txt");
            if (builderTranslatedAndCorrected.length() > 0) {
                FileIo.writeToFile(builderTranslatedAndCorrected.toString(), Settings.mSdPath + "/Temp", "translated_and_corrected.txt");
            }
            if (builderChangedBlocks.length() > 0) {
                FileIo.appendToFile(builderChangedBlocks.toString() + "\n\n\n", Settings.mSdPath + "/Temp", "changed_blocks.txt");
            }
            if (builderAllResources.length() > 0) {
                FileIo.appendToFile(builderAllResources.toString(), Settings.mSdPath + "/Temp", "rebuildTranslations.txt");
            }
            if (builderForCaptions.length() > 0) {
                FileIo.appendToFile(builderForCaptions.toString(), Settings.mSdPath + "/Temp", "rebuildCaptions.txt");
            }
            // The cache is dropped after each run.
            mHashTranslations = null;

            resultMessage = "Strings to process: " + stringCount;
            resultMessage += "\nStrings processed: " + stringsProcessed;
            if (resourceMissing > 0) resultMessage +=
                                    "\nStrings missing: " + resourceMissing;
            if (resourceUnequal > 0) resultMessage +=
                                    "\nStrings unequal: " + resourceUnequal;
            if (resourceNonEnglish > 0) resultMessage +=
                                    "\nNon-English: " + resourceNonEnglish;
            if (resourceSuppressed > 0) resultMessage +=
                                    "\nStrings suppressed: " + resourceSuppressed;
            if (resourceTooShort > 0) resultMessage +=
                                    "\nStrings TooShort: " + resourceTooShort;
            if (uniqueBlocks > 0) resultMessage +=
                                    "\nBlocks unique: " + uniqueBlocks;
            if (reusedBlocks > 0) resultMessage +=
                                    "\nBlocks reused: " + reusedBlocks;

            for (int i = 0; i < 1; i++) {
                resultMessage += "\n\nLanguage: " + languages[i];
                if (stringsExisting[i] > 0) resultMessage +=
                                          "\nStrings use existing XML: " + stringsExisting[i];
                if (stringsModified[i] > 0) resultMessage +=
                                          "\nStrings use modified XML: " + stringsModified[i];
                if (valuesChanged[i] > 0) resultMessage +=
                                          "\nStrings transl. changed: " + valuesChanged[i];
                if (preTranslationChanged[i] > 0) resultMessage +=
                                          "\nStrings change preTransl: " + preTranslationChanged[i];
                if (stringsWithTranslations[i] > 0) resultMessage +=
                                          "\nStrings with translations: " + stringsWithTranslations[i];
                if (stringsUnfinished[i] > 0) resultMessage +=
                                          "\nStrings unfinished: " + stringsUnfinished[i];
                if (stringsMissing[i] > 0) resultMessage +=
                                          "\nStrings missing: " + stringsMissing[i];
                if (blocksToLookUp[i] > 0) resultMessage +=
                                          "\nBlocks to lookup: " + blocksToLookUp[i];
                if (blocksExisted[i] > 0) resultMessage +=
                                          "\nBlocks existed: " + blocksExisted[i];
                if (blocksCorrected[i] > 0) resultMessage +=
                                          "\nBlocks corrected: " + blocksCorrected[i];
                if (bytesExisted[i] > 0) resultMessage +=
                                          "\nBytes existed: " + bytesExisted[i];
                if (blocksTranslated[i] > 0) resultMessage +=
                                          "\nBlocks translated: " + blocksTranslated[i];
                if (bytesTranslated[i] > 0) resultMessage +=
                                          "\nBytes translated: " + bytesTranslated[i];
                if (blocksMissing[i] > 0) resultMessage +=
                                          "\nBlocks missing: " + blocksMissing[i];
                if (translationsFailed[i] > 0) resultMessage +=
                                          "\nTranslations failed: " + translationsFailed[i];
                if (bytesMissing[i] > 0) resultMessage +=
                                          "\nBytes missing: " + bytesMissing[i];
                bytesUsed += bytesTranslated[i];
            }
            // Mode 3 translates nothing, so the byte total is only an estimate there.
            resultMessage += "\n\n" + (mode == 3 ? "Total translation bytes to be used: " : "Total translation bytes used: ") + bytesUsed;
            if (mBlocksTranslatedSaved > 0) resultMessage +=
                                          "\nOf which translation blocks were saved: " + mBlocksTranslatedSaved;
            if (mBytesTranslatedSaved > 0) resultMessage +=
                                          "\nOf which translation bytes were saved: " + mBytesTranslatedSaved;
            long tac = Tools.toc();
            resultMessage += "\n\nTotal Duration: " + tac + " ms";
            resultMessage += "\nPrepare Strings: " + timePrepareStrings / 1000000L + " ms";
            resultMessage += "\nCheck Resources: " + timeLookup / 1000000L + " ms";
            resultMessage += "\nPrepare Blocks: " + timePrepare / 1000000L + " ms";
            resultMessage += "\nTranslate: " + timeTranslate / 1000000L + " ms";
            resultMessage += "\nPreCleanUp: " + timePreCleanUp / 1000000L + " ms";
            resultMessage += "\nCleanUp: " + timeCleanUp / 1000000L + " ms";
            // The timers are in nanoseconds and the total is in milliseconds, so the timer sum is
            // converted before subtracting.
            resultMessage += "\nRest: " + (tac - (timePrepareStrings + timePrepare + timeTranslate + timeLookup + timeCleanUp + timePreCleanUp) / 1000000L) + " ms";
            if (resourceUnequal > 0) {
                final String caption = "Strings between Resources and Assets unequal: " + resourceUnequal + resourceUnequalSample;
                // The dialog is posted through mHandler instead of being shown from this method.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Alerts.oneButton(context, caption);
                    }
                }, 200L);
            }
        }
        catch (Exception ex) {
            Tools.handleException(ex);
        }
        return resultMessage;
    }

	static String translateViaApi(String originalText, String sourceLanguage, String targetLanguage, int nIndexGlossaryMap)
	{
		Log.e("Translation", originalText);
		try
		{
			// Glossary tags without a translation in the chosen glossary are replaced by the plain word
			Matcher m = Constants.GLOSSARY_TAG_PATTERN.matcher(originalText);
			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				String word = m.group(1);
				// nIndexGlossaryMap must be 0..9 and readInGlossaries must have run first. Tags
				// with a translation are not replaced, so the next appendReplacement or appendTail
				// copies them unchanged.
				String translation = mGlossaryMaps[nIndexGlossaryMap].get(word);
				if (translation == null || translation.isEmpty())
					m.appendReplacement(sb, word);
			}
			m.appendTail(sb);
			originalText = sb.toString();
			// Bracket tags become self-closing XML, e.g. [P3] becomes <P3/>, so DeepL's XML
			// handling keeps them. They are converted back after the response.
			originalText = PATTERN_TAG_TO_DEEPL.matcher(originalText).replaceAll(PATTERN_TAG_TO_DEEPL_REPL);
			for (int i = 0; i < DEEPL_TAGS_FROM.length; i++)
				originalText = originalText.replace(DEEPL_TAGS_FROM[i], DEEPL_TAGS_TO[i]);
			// With tag_handling=xml and ignore_tags=x,i, the <i> copy stays untranslated. For
			// example, <bl>Deck</bl> becomes <bl>Deck (<i>Deck</i>)</bl>, so the output shows the
			// translation followed by the original.
			originalText = PATTERN_TAG_BILINGUAL.matcher(originalText).replaceAll(PATTERN_DEEPL_TAG_BILINGUAL_REPL);
			// The reverse form keeps the <x> copy untranslated and lets the <tt> copy be
			// translated.
			originalText = PATTERN_TAG_BILINGUAL_REV.matcher(originalText).replaceAll(PATTERN_DEEPL_TAG_BILINGUAL_REPL_REV);
			StringBuilder urlString = new StringBuilder("https://api.deepl.com/v2/translate");
			urlString.append("?auth_key=").append("YOUR_DEEPL_AUTH_KEY");
			urlString.append("&text=").append(URLEncoder.encode(originalText, "UTF-8"));
			urlString.append("&source_lang=").append("EN");
			urlString.append("&target_lang=").append(targetLanguage);
			urlString.append("&tag_handling=xml&ignore_tags=x%2Ci&outline_detection=0");
			String formalLanguages = "de,fr";				// DeepL language codes
			// formality=less is requested only for de and fr.
			if (Tools.findInStrings(formalLanguages.split(","), targetLanguage) >= 0)
				urlString.append("&formality=less");			// informal form of address

			String json = FileIo.downloadStringFromUrl(urlString.toString(),2,"");
			String lead = "\"text\":\"";
			int nI = json.indexOf(lead);
			if (nI >= 0)
			{
				nI += lead.length();
				int nI2 = json.indexOf("\"}]}", nI);
				if (nI2 >= 0)
				{
					// Only the first "text" value is taken, by plain string search. JSON escapes
					// inside it are not decoded.
					String translatedString = json.substring(nI, nI2);
					for (int i = 0; i < DEEPL_TAGS_FROM.length; i++)
						translatedString = translatedString.replace(DEEPL_TAGS_TO[i], DEEPL_TAGS_FROM[i]);
					translatedString = PATTERN_DEEPL_TO_TAG.matcher(translatedString).replaceAll(PATTERN_DEEPL_TO_TAG_REPL);
					// Before translation a leading apostrophe was escaped to \' and the JSON
					// response doubles that backslash, so "\\'" at the start is turned back into
					// "\'".
					translatedString = translatedString.replaceFirst("^\\\\\\\\'", "\\\\'");		// Collapse a leading double-escaped apostrophe
					return translatedString;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.handleException(ex);
		}
		// Any exception or unexpected response yields "", never null.
		return "";
	}

	// Read in a file (or resource) with another language
	// Parameters:
	// sLanguageCode Language prefix
	// nMode:		1 = raw text from the SD card, 4 = help from assets (falling back to the SD card), 5 = resource strings and glossary links
	static void readInTranslations(Context context, String sLanguageCode, int nMode)
	{
		// The language code is stored as a marker key. Loading another language replaces the whole
		// map.
		if (mHashTranslations == null || mHashTranslations.get(sLanguageCode) == null)
		{
			String string = "";
			String mainPageTranslation = "";
			String[] strings = new String[] { };
			String[] words = null;
			if (nMode == 4)
			{
				strings = readHelpFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + sLanguageCode + "_help.txt");
				// Fall back to the copy on the SD card if the assets hold no translation
				if (strings.length == 0)
				{
					File fileM = new File(Settings.mSdPath + "/Temp", sLanguageCode + "_help.txt");
					if (fileM.exists())
						strings = FileIo.readFromFile(fileM.getPath()).split("\n");
				}
			}
			else if (nMode == 1)
			{
				File fileM = new File(Settings.mSdPath + "/Temp", sLanguageCode + "_raw.txt");
				if (fileM.exists())
					strings = FileIo.readFromFile(fileM.getPath()).split("\n");
			}
			else if (nMode == 5)
			{
				// Read in link information related to a short list of resource words
				string = context.getString(R.string.hash_to_name1) + "\n" +
						context.getString(R.string.hash_to_name2) + "\n" +
						context.getString(R.string.hash_to_name3) + "\n" +
						context.getString(R.string.hash_to_name4) + "\n" +
						context.getString(R.string.hash_to_name5);
				strings = string.split("\n");
				mainPageTranslation = context.getString(R.string.glossary_links);
				words = mainPageTranslation.split("\n");
			}
			// Mode 5 lines are tab-separated, other modes use "##".
			String delim = (nMode == 5) ? "\t" : "##";
			if (sLanguageCode != null)
			{
				mHashTranslations = new HashMap<>();
				mHashTranslations.put(sLanguageCode, "marker for language in this Hashmap");
				for (String line : strings)
				{
					int n = line.indexOf(delim);
					if (n >= 0)
					{
						String key = line.substring(0, n).trim();
						String translation = line.substring(n + delim.length()).trim();
						mHashTranslations.put(key, translation);
					}
				}
			}
			// words is only set in mode 5, so the glossary links are rebuilt only then.
			if (words != null)
			{
				mHashGlossaryLinks = new HashMap<>();
				for (String line : words)
				{
					int n = line.indexOf(delim);
					if (n >= 0)
					{
						String word = line.substring(0, n).trim();
						StringBuilder sbUrl = new StringBuilder(line.substring(n + delim.length()).trim());
						switch (Tools.countOccurrences(word, ' '))
						{
							case 1: sbUrl.insert(0, "K."); break;		// 2-words
							case 2: sbUrl.insert(0, "k."); break;		// 3-words
							default: sbUrl.insert(0, "L."); break;		// 1-word or more than three
						}
						// For example, word "deck list" with link "x" becomes "[[K.x]]".
						sbUrl.insert(0, "[[").append("]]");
						mHashGlossaryLinks.put(word.toLowerCase(Locale.US), sbUrl.toString());
					}
				}
			}
		}
	}

	// Read in existing translations and resources from assets, once
	private static void readInExistingTranslationsAndResources(Context context)
	{
		// Loaded once per process. Later calls keep the cached maps.
		if (mExistingTranslations == null)
		{
			mExistingTranslations = new HashMap<>();
			mOriginalTranslations = new HashMap<>();
			String translations = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "translations.txt");
			// Apply corrections: keep the text of [+...+], drop the text of [-...-]
			translations = PATTERN_REMOVE_CORRECTIONS.matcher(translations).replaceAll(PATTERN_REMOVE_CORRECTIONS_REPL);
			String[] lines = translations.split("\n");
			for (String line : lines)
			{
				Long key;
				int n = line.indexOf("\t");
				// Lines starting with '#' or a tab are skipped.
				if (n >= 0 && !line.startsWith("#") && !line.startsWith("\t"))
				{
					try
					{
						key = Long.parseLong(line.substring(0, n).trim());
						// The key column is replaced by "0" so that indices match the file's
						// columns. Splitting with -1 keeps trailing empty fields, so those indices
						// stay stable.
						line = "0\t" + line.substring(n + 1);
						String[] strings = line.split("\t", -1);
						String[] existingStrings = mExistingTranslations.get(key);
						if (existingStrings == null)
							mExistingTranslations.put(key, strings);
						else
						{
							// For a repeated key, columns 0-5 come from the first line. Later
							// lines only overwrite non-empty columns from 6 on.
							for (int i = 6; i < strings.length; i++)
							{
								if (!strings[i].isEmpty())
								{
									// The stored row is padded with empty strings until index i
									// exists.
									while (existingStrings.length < i + 1)
										existingStrings = Tools.appendStrings(existingStrings, "");
									existingStrings[i] = strings[i];
								}
							}
							mExistingTranslations.put(key, existingStrings);
						}
					}
					catch (NumberFormatException nfe)
					{
						// lines without a numeric key are skipped
					}
				}
			}
			mExistingResources = new HashMap<>();
			Matcher matcher = PATTERN_PARSE_RESOURCE.matcher(translations);
			String strings = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "translated_and_corrected.txt");
			matcher = PATTERN_PARSE_RESOURCE.matcher(strings);
			while (matcher.find())
			{
				String name = matcher.group(1);
				String value = matcher.group(2);
				// The key is the name without its last "_" suffix; the _translated entry must come before the other one.
				String key = name.substring(0, name.lastIndexOf('_'));
				if (name.endsWith("translated"))
					mExistingResources.put(key, new String[] { value });
				else
				{
					String[] values = mExistingResources.get(key);
					if (values != null)
						mExistingResources.put(key, new String[] { values[0], value });
				}
			}
		}
	}

	private static void readInGlossaries(Context context)
	{
		if (mGlossaryMaps == null)
		{
			// Column i of glossary.txt (i >= 1) goes into map i - 1. More than ten translation
			// columns would overflow this array.
			mGlossaryMaps = new HashMap[10];
			for (int i = 0; i < mGlossaryMaps.length; i++)
				mGlossaryMaps[i] = new HashMap<>();

			// Read in glossary entries from assets
			String[] strings = readHelpFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary.txt");
			for (String line : strings)
			{
				String[] elements = line.split("\t");
				for (int i = 1; i < elements.length; i++)
				{
					if (!elements[0].isEmpty() && !elements[i].isEmpty())
						mGlossaryMaps[i - 1].put(elements[0], elements[i]);
				}
			}
		}
		// Read in all glossary word/link pairs
		mHashGlossaryLinks = new HashMap<>();
		// Files need this simple format: word|link per line.
		String line = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary_links.txt");
		String[] lines = line.split("\n");
		for (String wordAndLink : lines)
		{
			String[] elements = wordAndLink.split("\\|");
			// A line with more '|' separators uses only its first two fields.
			if (elements.length > 1 && !elements[0].isEmpty() && !elements[1].isEmpty())
			{
				String word = elements[0].trim();
				StringBuilder sbUrl = new StringBuilder(elements[1].trim());
				switch (Tools.countOccurrences(word, ' '))
				{
					case 1: sbUrl.insert(0, "K."); break;		// 2-words
					case 2: sbUrl.insert(0, "k."); break;		// 3-words
					default: sbUrl.insert(0, "L."); break;		// 1-word or more than three
				}
				sbUrl.insert(0, "[[").append("]]");
				mHashGlossaryLinks.put(word.toLowerCase(Locale.US), sbUrl.toString());
			}
		}
	}

	// Method to prepare the text content of a block for translation by translation API and insert additional glossary jump links
	static String[] prepareBlockForTranslation(String originalBlock, String targetLanguageCode, HashMap<String,String> hashMapGlossary)
	{
		StringBuilder sbPictures = new StringBuilder();
		// The <x> wrapper keeps {new} and {update} out of translation.
		String originalBlockMarked = originalBlock.replace("{new}", "<x>{new}</x>").replace("{update}", "<x>{update}</x>");
		Integer nGlossaryLink = 0, nPictures = 0;
		HashMap<String, Integer> hashMapPicturesLinks = new HashMap<>();
		Matcher m = PATTERN_TT_TAGS.matcher(originalBlockMarked);
		int nAdditionalGlossaryLinksToSet = 0;
		// Collect additional glossary links for the words in "<tt>" sections
		HashMap<String, Integer> linkPosToInsert = new HashMap<>();
		while (m.find())
		{
			int nEnd = m.end();
			String word = m.group(1).toLowerCase(Locale.US);
			String gloLink = mHashGlossaryLinks.get(word);
			if (gloLink == null)
				gloLink = mHashGlossaryLinks.get(word.substring(0, word.length() - 1));
			// Links already in the block are skipped, and so are links ending in "." plus the
			// target code before "]]".
			if (gloLink != null && !originalBlockMarked.contains(gloLink) && !gloLink.contains("." + targetLanguageCode + "]"))
			{
				Integer nLinkPosXX = linkPosToInsert.get(gloLink);
				if (nLinkPosXX == null || nLinkPosXX > nEnd)
					linkPosToInsert.put(gloLink, nEnd);			// only store the smallest position of all
				// This counts every match, including repeated words, so it can exceed the number
				// of links inserted.
				nAdditionalGlossaryLinksToSet++;
			}
		}
		// Insert additional glossary tags into temp
		if (nAdditionalGlossaryLinksToSet > 0)
		{
			// Sort by descending position so that each insert leaves the earlier positions valid
			ArrayList<Integer> positions = new ArrayList<>();
			ArrayList<String> links = new ArrayList<>();
			for (String sLink : linkPosToInsert.keySet())
			{
				Integer nPos = linkPosToInsert.get(sLink);
				int nIndex = -1;
				for (int i = 0; i < positions.size(); i++)
				{
					if (nPos >= positions.get(i))
						break;
					nIndex = i;
				}
				// Positions stay in descending order: nIndex ends on the last entry greater than
				// nPos. For example, positions [40, 10] and nPos 25 give nIndex 0, so the list
				// becomes [40, 25, 10]. An equal position goes before the existing one.
				if (nIndex + 1 == positions.size())
				{
					positions.add(nPos);
					links.add(sLink);
				}
				else
				{
					positions.add(nIndex + 1, nPos);
					links.add(nIndex + 1, sLink);
				}
			}

			StringBuilder originalBlockWithGlo = new StringBuilder(originalBlockMarked);
			for (int i = 0; i < positions.size(); i++)
			{
				int nGloPos = positions.get(i);
				String sLinkText = links.get(i);
				originalBlockWithGlo.insert(nGloPos, sLinkText);
			}
			originalBlockMarked = originalBlockWithGlo.toString();
			Log.v("HelpStats", "GlosLinksToSet: " + nAdditionalGlossaryLinksToSet);
		}

		// Replace image tags with [P<n>]
		// Collect occurences in sbPictures
		m = Constants.IMAGE_TAG_PATTERN.matcher(originalBlockMarked);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String s1 = m.group(1);
			// Check whether S1 occurred already
			Integer nWord = hashMapPicturesLinks.get(s1);
			// A repeated image source reuses its first number, so [P0] can appear several times.
			if (nWord != null)
				m.appendReplacement(sb, "[P" + nWord + "]");
			else
			{
				m.appendReplacement(sb, "[P" + nPictures + "]");
				sbPictures.append("|P" + nPictures + "=" + s1);
				hashMapPicturesLinks.put(s1, nPictures);
				nPictures++;
			}
		}
		m.appendTail(sb);
		String originalBlockTransformed = sb.toString();

		// Replace single-word link tags with [L<n>]
		// Collect occurences in sbPictures
		m = Constants.SINGLE_WORD_LINK_TAG_PATTERN.matcher(originalBlockTransformed);
		sb = new StringBuffer();
		while (m.find())
		{
			String sBefore = m.group(1);
			String s1 = m.group(2);
			// Check whether S1 occurred already
			Integer nWord = hashMapPicturesLinks.get(s1);
			if (sBefore == null)
				sBefore = "";
			// Text containing a non-breaking space gets a leading [L]
			if (sBefore.contains("\u00A0"))
				sBefore = "[L]" + sBefore;
			if (nWord != null)
				m.appendReplacement(sb, sBefore + "[L" + nWord + "]");
			else
			{
				m.appendReplacement(sb, sBefore + "[L" + nGlossaryLink + "]");
				sbPictures.append("|L" + nGlossaryLink + "=" + s1);
				hashMapPicturesLinks.put(s1, nGlossaryLink);
				nGlossaryLink++;
			}
		}
		m.appendTail(sb);
		originalBlockTransformed = sb.toString();

		// Replace multi-word link tags with their text followed by [L<n>]
		// Collect occurences in sbPictures
		m = Constants.MULTI_WORD_LINK_TAG_PATTERN.matcher(originalBlockTransformed);
		sb = new StringBuffer();
		while (m.find())
		{
			String sBefore = m.group(1) != null ? m.group(1) : "";
			String mGroup2 = m.group(2) != null ? m.group(2) : "";
			String sAfter = m.group(3) != null ? m.group(3) : "";
			String sLinkText = m.group(4);
			// Where the [L] marker goes depends on the link's type prefix
			switch (sLinkText.charAt(0))
			{
				case 'K':
					if (mGroup2.isEmpty())
						sBefore = "[L]" + sBefore;
					else
						sBefore = sBefore + "[L]" + mGroup2;
					break;
				case 'k':
					sBefore = "[L]" + sBefore + mGroup2;
					break;
				case 'L':
					// The [L] marker is omitted when the text after the link holds an <i> or <x>
					// tag.
					if (sAfter.contains("<i>") || sAfter.contains("<x>"))
						sBefore = sBefore + mGroup2;
					else
						sBefore = sBefore + mGroup2 + "[L]";
					break;
				default:
					sBefore = sBefore + mGroup2;
					break;
			}
			Integer nWord = hashMapPicturesLinks.get(sLinkText);
			if (nWord != null)
				m.appendReplacement(sb, sBefore + sAfter + "[L" + nWord + "]");
			else
			{
				m.appendReplacement(sb, sBefore + sAfter + "[L" + nGlossaryLink + "]");
				sbPictures.append("|L" + nGlossaryLink + "=" + sLinkText);
				hashMapPicturesLinks.put(sLinkText, nGlossaryLink);
				nGlossaryLink++;
			}
		}
		m.appendTail(sb);

		originalBlockTransformed = sb.toString();
		// A leading apostrophe is escaped as \'.
		originalBlockTransformed = PATTERN_ESCAPE_LEADING_APOSTROPHES.matcher(originalBlockTransformed).replaceAll("\\\\'");
		// Returns { mapping, text }, with the mapping like "P0=a.png|L0=..." minus its leading
		// '|'. The mapping is "" when nothing was collected.
		return new String[]{ sbPictures.length() > 0 ? sbPictures.substring(1) : "", originalBlockTransformed };
	}

    static String preCleanUpTranslationBlock(String googleRequest, String translatedBlock) {
        // A block starting with ">__" is returned without its marker
        if (translatedBlock.startsWith(">__")) {
            return translatedBlock.substring(3);
        }

        String block = translatedBlock.replace("\\u003c", "<").replace("\\u003e", ">").replace("&#39;", "'");
        // For example, "[ L12 ]]" becomes "[L12]".
        block = PATTERN_TAG_WITH_SPACES_INSIDE.matcher(block).replaceAll("[$1]");
        // For example, "* . TXT" becomes "*.TXT".
        block = PATTERN_WILDCARD_FILENAME_WITH_SPACES.matcher(block).replaceAll("*.$1");

        HashMap<String, String> tags = new HashMap<>();
        // For example, "word [L3]" becomes "word[L3]".
        block = PATTERN_LINK_TAG_WITH_SPACE_BEFORE.matcher(block).replaceAll("$1");
        block = block.replace("[L] ", "[L]");

        for (int i = 0; i < FORMAT_TAGS.length; i++) {
            tags.put("F" + i, FORMAT_TAGS[i]);
        }

        Matcher matcher = REV_FORMAT_TAG_PATTERN.matcher(block);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String tagValue = tags.get(matcher.group(1));
            if (tagValue != null) {
                matcher.appendReplacement(result, tagValue);
            } else {
                // An F index with no entry in FORMAT_TAGS is kept as written.
                matcher.appendReplacement(result, matcher.group());
            }
        }
        matcher.appendTail(result);
        block = result.toString();

        block = block.replace(" [sm]", "[sm]").replace("<i> ", "<i>").replace(" </i>", "</i>").replace("<b> ", "<b>").replace(" </b>", "</b>")
                .replace("<small> ", "<small>").replace(" </small>", "</small>").replace(" <small>:", "<small>:")
                .replace("</ ins> ", "</ins>").replace(" </ del>", "</del>")
                .replace("<li> ", "<li>").replace(" </li>", "</li>");
        block = block.replace("&lt; ", "&lt;").replace("( ", "(").replace(" )", ")")
                .replaceAll("# (\\d)", "#$1");

        block = PATTERN_ADD_SPACE_BEFORE_START_TAG.matcher(block).replaceAll("$1 <$2>");
        block = PATTERN_ADD_SPACE_BEFORE_LT.matcher(block).replaceAll("$1 $2");

        // For example, "[12 " becomes "[12 [||]", which marks a tag that lost its closing bracket.
        block = PATTERN_MARK_BROKEN_TAGS.matcher(block).replaceAll("$1[||]");
        // For example, "[L]word[L3]" becomes "word[L3]". The marker is dropped when the label has
        // no space.
        block = PATTERN_LINK_TAGS_WITH_A_SINGLE_WORD_INSIDE.matcher(block).replaceAll("$1");
        return block;
    }

    /**
     * Replace tags in the block:
     * 1. Image tags to string
     * 2. Add label values
     * 3. < and > to &lt; and &gt;
     * In a strict mode replace also others
     *
     *
     * @param translatedBlock - translated text
     * @param tags - mapping of tags (imageTag1=value1|imageTag2=value2|imageTag3=value3)
     * @return cleaned block
     */

    static String cleanUpTranslationBlock(final String translatedBlock, String tags, boolean strict) {
        // Move link markers behind the image tags that follow them
        String block = Alerts.SWAP_L_P_PATTERN.matcher(translatedBlock).replaceAll(Alerts.SWAP_L_P_REPL);
        // replace standard tags with our tags
        for (int i = 0; i < Alerts.FORMAT_TAGS.length - 4; i++) {
            block = block.replace(Alerts.FORMAT_TAGS[i], "[F" + i + "]");
        }
        // This must run after format tags become [F<i>] and before they are restored below.
        // Otherwise real markup would be escaped too, and only known format tags should survive as
        // raw markup.
        block = block.replace("<", "&lt;").replace(">", "&gt;").replaceAll(" & ", " &amp; ");
        if (strict) {
            block = block.replace("\\u003c", "&lt;").replace("\\u003e", "&gt;").replace("&#39;", "'").replaceAll("\\[ ?([LPF]\\d+) ?\\]\\]?", "[$1]");
            block = block.replaceAll("(?i)\\* ?\\. ?(mtbx|memx|docx|xlsx|apkg|txt|csv|tsv|jpg|jpeg|png|mp3)", "*.$1");
        }

        HashMap<String, String> imageTags = new HashMap<>();
        // Empty pairs and pairs without '=' are skipped. For "a=b=c" only "b" is kept, and a
        // repeated id keeps its last value.
        String[] pairs = tags.split("\\|");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] tagIdValue = pair.split("=");
            if (tagIdValue.length > 1) {
                imageTags.put(tagIdValue[0], tagIdValue[1]);
            }
        }
        // These entries go in after the caller's pairs, so F ids always map to FORMAT_TAGS even if
        // tags defines them.
        for (int i = 0; i < Alerts.FORMAT_TAGS.length; i++) {
            imageTags.put("F" + i, Alerts.FORMAT_TAGS[i]);
        }

        Matcher matcher = REV_IMAGE_OR_FORMAT_TAG_PATTERN.matcher(block);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group(1);
            String tagValue = imageTags.get(tag);
            if (tagValue != null) {
                // Format tags are restored as raw markup, and other known ids are wrapped as
                // "[[value]]". Unknown ids stay in their bracket form.
                if (tag.startsWith("F")) {
                    matcher.appendReplacement(result, tagValue);
                } else {
                    matcher.appendReplacement(result, "[[" + tagValue +  "]]");
                }
            } else {
                matcher.appendReplacement(result, matcher.group());
            }
        }
        matcher.appendTail(result);
        block = result.toString();


        // Cleaning up links
        matcher = Alerts.REV_LINK_TAG_PATTERN.matcher(block);
        result = new StringBuffer();

        while (matcher.find()) {
            String prefix = "";
            if (matcher.group(1) != null) {
                prefix = matcher.group(1);
            }
            String label = "";
            if (matcher.group(2) != null) {
                label = matcher.group(2);
            }
            // Convert link tag into original values
            String linkId = imageTags.get(matcher.group(3));
            if (linkId != null) {
                // The label comes from the optional "[L]..." group, so substring(3) removes the
                // leading "[L]" marker. For the first letter set, a label with three or more
                // spaces keeps its marker and its ordinary spaces.
                if (label.contains("[L]")) {
                    if ("haeIpYP".indexOf(linkId.charAt(0)) >= 0) {
                        if (Tools.countOccurrences(label, " ") < 3) {
                            label = label.substring(3).trim();
                            label = label.replace(" ", "\u00A0");
                        }
                    } else {
                        label = label.substring(3).trim();
                        // The first letter of linkId is replaced according to how many spaces the
                        // label has, capped at 3: 0 gives 'L', 1 'K', 2 'k', 3 or more 'X'. For
                        // example, label "[L]two words " with linkId "y42" becomes "two words" and
                        // "K42".
                        linkId = "LKkX".charAt(Math.min(3, Tools.countOccurrences(label, " "))) + linkId.substring(1);
                        if (prefix.isEmpty()) {
                            prefix = " ";
                        }
                    }
                } else {
                    // A link without a label drops the whitespace before it. Ids starting with L,
                    // K or k are normalised to L, so "K7" becomes "L7".
                    if ("LKk".indexOf(linkId.charAt(0)) >= 0) {
                        linkId = "L" + linkId.substring(1);
                        prefix = "";
                    } else if ("haeYP".indexOf(linkId.charAt(0)) >= 0) {
                        prefix = "";
                    }
                }
                // quoteReplacement keeps any '$' or '\' in labels and ids literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(prefix + label + "[[" + linkId +  "]]"));
            } else matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
        }
        matcher.appendTail(result);
        block = result.toString();

        if (strict) {
            block = block.replace("<i> ", "<i>").replace(" </i>", "</i>").replace("<b> ", "<b>").replace(" </b>", "</b>").replace("<small> ", "<small>").replace(" </small>", "</small>")
                    .replace("</ ins> ", "</ins>").replace(" </ del>", "</del>")
                    .replace("<li> ", "<li>").replace(" </li>", "</li>");
            block = block.replace("&lt; ", "&lt;").replace("( ", "(").replace(" )", ")")
                    .replaceAll("([^\\\\n \u00a0*>\"'\\()}:;c\\]])<([ibu]|small)>", "$1 <$2>")
                    .replaceAll("([^'…(\\]\\n])(&lt;)", "$1 $2").replaceAll("(\\[\\d+ )", "$1[||]");

            StringBuilder newText = new StringBuilder(block);
            ArrayList<Integer> marks = new ArrayList<>();
            // FORMAT_TAGS is read in pairs: the even index opens, the odd index closes. <small>
            // and <li> are not balance-checked. The last four entries are skipped here and in the
            // replacement above, but they are still restored from [F<i>] below.
            for (int i = 0; i < Alerts.FORMAT_TAGS.length - 4; i+=2) {
                if (Alerts.FORMAT_TAGS[i].equals("<small>") || Alerts.FORMAT_TAGS[i].equals("<li>")) {
                    continue;
                }
                Pattern p = Pattern.compile("("+Alerts.FORMAT_TAGS[i]+"|"+Alerts.FORMAT_TAGS[i+1]+")");
                Matcher m = p.matcher(block);
                int openings = 0;
                // position of previous tag
                int prevPos = 0;
                while (m.find()) {
                    if (m.group().equals(Alerts.FORMAT_TAGS[i])) {
                        openings++;
                    }
                    if (m.group().equals(Alerts.FORMAT_TAGS[i+1])) {
                        openings--;
                    }
                    // A closing tag with no open tag is marked at its own position. A second
                    // opening while one is already open is marked at the previous tag. In both
                    // cases the count is reset to 0 or 1.
                    if (openings < 0) {
                        marks.add(m.start());
                        openings += 1;
                    }
                    if (openings > 1) {
                        marks.add(prevPos);
                        openings -= 1;
                    }
                    // A tag starting right after the previous tag's text, as in "<b><b>" or
                    // "<b></b>", is also marked.
                    if (prevPos + Alerts.FORMAT_TAGS[i].length() == m.start()) {
                        marks.add(m.start());
                    }
                    prevPos = m.start();

                }
            }
            for (int i = marks.size() - 1; i >= 0; i--) {
                newText.insert(marks.get(i), "[||]");
            }
            block = newText.toString();
        }

        // For example, " [[E-mail: " becomes "[[email:".
        block = block.replace(" & ", " &amp; ").replace("'\\\\'", "\\'\\\\\\\\\\'").replace(" [[E-mail: ", "[[email:");
        // Removes <bl>, </bl>, <x> and </x> wherever they occur.
        block = PATTERN_TAGS_TO_REMOVE.matcher(block).replaceAll("");

        // Shield ' and "
        StringBuilder newText = new StringBuilder(block);
        int position = block.length();
        // The scan runs backwards over block while inserting into newText. Inserting at a later
        // offset never shifts an earlier one, so offsets from block stay valid. A quote that
        // already has a backslash before it is left as is, so "it's" becomes "it\'s" and "it\'s"
        // is unchanged.
        while ((position = block.lastIndexOf('\'', position)) >= 0) {
            if (position > 0 && block.charAt(position - 1) != '\\' || position == 0) {
                newText.insert(position, '\\');
            }
            position--;
        }
        position = block.length();
        while ((position = block.lastIndexOf('"', position)) >= 0) {
            if (position > 0 && block.charAt(position - 1) != '\\') {
                newText.insert(position, '\\');
            }
            position--;
        }
        return newText.toString();
    }

    private static long getHelpHash(String text) {
        return (  text.substring(0, text.length() / 2).hashCode() +
                ((long) text.substring(text.length() / 2).hashCode()) << 32);

    }

    static boolean appendResourceString(StringBuilder resourceString, String currentHash, String oldHash, String oldHash2, final String resourceName, final String curLang,
                                        final String timeStamp, final  boolean isReadOnly, final String originalText, final String existingTranslations) {
        boolean updated;
        StringBuilder translations = new StringBuilder();
        if (existingTranslations.isEmpty()) {
            if (isReadOnly) {
                // In read-only mode originalText must contain a newline, because its first line is
                // the string id. Without one, substring(0, -1) throws.
                String stringId = originalText.substring(0, originalText.indexOf("\n")).trim();
                // A line break with at most one space on each side becomes a literal "\n". For
                // example, "a \n b" becomes "a\nb".
                String text = originalText.substring(originalText.indexOf("\n") + 1).replaceAll(" ?\n ?", "\\\\n").trim();
                translations.append("<string name=\"").append(resourceName).append("_").append(curLang).append("\">").append(stringId).append("++").append(timeStamp).append("**").append(text)
                        .append("\\n</string>");
            } else {
                String text = originalText.replaceAll(" ?\n ?", "\\\\n").trim();
                translations.append("<string name=\"").append(resourceName).append("_").append(curLang).append("\">").append(text).append("</string>");
            }
        } else {
            translations.append(existingTranslations);
        }
        translations.append("\n");

        // The hash covers the trailing "\n" appended above. The result is true only when it equals
        // oldHash2.
        String curHash = String.valueOf(translations.toString().hashCode());
        resourceString.append("<string name=\"").append(resourceName).append("_").append(curLang).append("_hashes\">").append(currentHash)
                .append(",").append(oldHash).append(",").append(curHash).append("</string>\n");
        resourceString.append(translations);
        updated = curHash.equals(oldHash2);
        return updated;
    }

    private static String[] readHelpFromAssets(Context context, String fileName) {
        StringBuilder buf=new StringBuilder();
        String[] lines = new String[0];
        BufferedReader in=null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            String str;

            while ((str=in.readLine()) != null) {
                buf.append("\n").append(str);
            }
            // Each line is prefixed with "\n" and the first one is cut off. An empty or unreadable
            // asset therefore yields an empty array.
            if (buf.length() > 0) {
                lines = buf.substring(1).split("\n");
            }

        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Tools.handleException(e);
                }
            }
        }
        return lines;
    }

    private static String readFileFromAssets(Context context, String fileName) {
        return readFileFromAssets(context, fileName, true);
    }

    /** reportErrors false is for callers with a fallback: a missing asset then just gives "". */
    static String readFileFromAssets(Context context, String fileName, boolean reportErrors) {
        StringBuilder buf=new StringBuilder();
        String text = "";
        BufferedReader in=null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            String str;

            while ((str=in.readLine()) != null) {
                buf.append("\n").append(str);
            }
            // An empty or unreadable asset yields "". Line endings become "\n", and a trailing
            // line break is dropped.
            if (buf.length() > 0) {
                text = buf.substring(1);
            }

        } catch (Exception e) {
            if (reportErrors)
                Tools.handleException(e);
        } finally {
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Tools.handleException(e);
                }
            }
        }
        return text;
    }


	/**
	 * Generates an html manual from the help texts
	 * @param context - activity context needed for resources
	 * @param idArray - int-Array with all resource-ids in the order the should be displayed
	 * @param task - optional: use a asyncTaskDialog for displaying the progress of the generation
	 */
	static void generateHtmlFromHelp(Context context, int[] idArray, AsyncTaskEx<Context, Integer, String>  task) {
		generateHtmlFromHelp(context, idArray, "", task);
	}

	/**
	 * languageCode "" gives the English manual Help.html; otherwise the texts are taken in that
	 * language where translated, into Help_<languageCode>.html.
	 */
	static void generateHtmlFromHelp(Context context, int[] idArray, String languageCode, AsyncTaskEx<Context, Integer, String>  task) {
		StringBuilder tocBuilder = new StringBuilder();  // TOC builder
		StringBuilder strBuilder = new StringBuilder(); // To-string Builder
		String stringItem;
		
		int countId = 0;
		// -1 means the width of ic_tap has not been measured yet; genImageFile returns it and it
		// is passed through every call.
		int width = -1;
		
		try {
			final int count = idArray.length;
			
			// Images and Help.html go into this folder. If it cannot be made, the FileOutputStream
			// below throws and the IOException is handled.
			new File(Settings.mSdPath+"/Help/").mkdir();

			boolean listOpen = false;
			for (int resId : idArray) {
				CharSequence helpText = languageCode.isEmpty() ? context.getText(resId)
						: getTranslatedText(context, context.getText(resId), languageCode);
				stringItem = helpText.toString();

				SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(helpText);

				Object[] spanArray = spannableBuilder.getSpans(0, spannableBuilder.length(), Object.class);
				for (int iSpan = spanArray.length - 1; iSpan >= 0; iSpan--) {
					Object mySpan = spanArray[iSpan];
					int mySpanStart = spannableBuilder.getSpanStart(mySpan);
					int mySpanEnd = spannableBuilder.getSpanEnd(mySpan);

					String prefix = "";
					String suffix = "";

					if (mySpan instanceof RelativeSizeSpan) {
						prefix = "{]small[}";
						suffix = "{]/small[}";
					} else if (mySpan instanceof BulletSpan) {
						prefix = "\u2022 ";
					} else if (mySpan instanceof StyleSpan) {
						int styleOrdinal = ((StyleSpan) mySpan).getStyle();
						if ((styleOrdinal & Typeface.BOLD) != 0) {
							prefix += "{]b[}";
							suffix = "{]/b[}" + suffix;
						}
						if ((styleOrdinal & Typeface.ITALIC) != 0) {
							prefix += "{]i[}";
							suffix = "{]/i[}" + suffix;
						}
					}

					// Mark the span with placeholder tags that become html tags after Html.toHtml
					spannableBuilder = spannableBuilder.replace(mySpanEnd, mySpanEnd, suffix)
							.replace(mySpanStart, mySpanStart, prefix);
					// Removing the span keeps Html.toHtml from emitting its own tags next to the
					// placeholders. The suffix went in at the span end before the prefix at the
					// start, so mySpanStart was still valid.
					spannableBuilder.removeSpan(mySpan);
				}
				// A help text is expected as "caption++link::config**body". Texts without "++", or
				// starting with it, produce no output but still count for progress. Once "++" is
				// found, "::" and "**" must follow, or substring throws, and only IOException is
				// caught here.
				if (stringItem.indexOf("++") > 0) {
					sHelpCaption = stringItem.substring(0, stringItem.indexOf("++"));
					sHelpCaption = sHelpCaption.replace("\u00f3", "&oacute;");
					sHelpLink = stringItem.substring(stringItem.indexOf("++") + 2, stringItem.indexOf("::"));
					sConfigText = stringItem.substring(stringItem.indexOf("::") + 2, stringItem.indexOf("**"));

					// The "**" position comes from the plain string. It matches the marked-up
					// builder only when no placeholder was inserted in front of it, i.e. no styled
					// span in the caption, link or config.
					spannableBuilder = new SpannableStringBuilder(spannableBuilder.subSequence(stringItem.indexOf("**") + 2, spannableBuilder.length()));
					int lastCheckPos;
					Alerts.replaceAll(spannableBuilder, "[sm]", "");

					String helpHtml = Html.toHtml(spannableBuilder);
					// Html.toHtml escapes '<' and '>', so the span markers are written as "{]" and
					// "[}" and only become tags after conversion.
					helpHtml = helpHtml.replace("{]", "<").replace("[}", ">");
					lastCheckPos = helpHtml.length();

					StringBuilder stringBuilderAdd = new StringBuilder(helpHtml);

					// Tokens "[[...]]" are handled from the end backwards. Every edit to
					// stringBuilderAdd then lies after the next token, so positions found in the
					// unchanged helpHtml still fit. The loop ends when no "]]" or "[[" remains
					// before lastCheckPos.
					while (lastCheckPos > 0) {
						String outString;
						String inString = helpHtml;

						int end = inString.lastIndexOf("]]", lastCheckPos);
						if (end < 0) break;
						int start = inString.lastIndexOf("[[", end);
						lastCheckPos = start;
						if (start >= 0) {
							inString = inString.substring(start + 2, end);

							if (inString.startsWith("R.") || inString.startsWith("r.") ||
									inString.startsWith("q.") || inString.startsWith("B.") || inString.startsWith("b.")
									|| inString.startsWith("D.") || inString.startsWith("d.")) {
								outString = ".png\">";
								if (inString.endsWith("_")) {
									outString = "em" + outString;
									inString += "em";
								}
								// The prefix letter picks the scale in genImageFile: r, b and d
								// give 7, q gives 5, upper case 10. d and D are also darkened.
								String theExt = inString.substring(0, 1);  // Prefix letter selects size and shading
								inString = inString.substring(2);  // Remove prefix
								// "]]" is replaced before "[[X." so start is not shifted. Example:
								// "[[R.ic_x_]]" becomes "<img src=\"ic_x_em.png\">", and
								// ic_x_em.png is generated from drawable ic_x_em.
								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
								stringBuilderAdd = stringBuilderAdd.replace(start, start + 4, "<img src=\"");
								width = genImageFile(context, null, Settings.mSdPath + "/Help/" + inString + ".png", inString, theExt, width);
							} else if (inString.startsWith("I.")) {
								outString = "..";
								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
							} else if (inString.startsWith("L.") || inString.startsWith("K.") || inString.startsWith("k.")
									|| inString.startsWith("l.") || inString.startsWith("http://") || inString.startsWith("https://")) {
								int outStart;
								outStart = Math.max(helpHtml.lastIndexOf(" ", start) + 1, 0);
								outStart = Math.max(helpHtml.lastIndexOf("]", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf(":", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf("\n", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf("(", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf(">", start) + 1, outStart);
								if ((inString.startsWith("K") || inString.startsWith("k")) && outStart > 0) {
									// Take one more word into the link text
									int searchPos = outStart - 1;
									outStart = Math.max(helpHtml.lastIndexOf(" ", searchPos) + 1, 0);
									outStart = Math.max(helpHtml.lastIndexOf("]", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(":", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("\n", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("(", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(">", searchPos) + 1, outStart);
								}
								if (inString.startsWith("k") && outStart > 0) {
									// Take yet another word into the link text
									int searchPos = outStart - 1;
									outStart = Math.max(helpHtml.lastIndexOf(" ", searchPos) + 1, 0);
									outStart = Math.max(helpHtml.lastIndexOf("]", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(":", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("\n", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("(", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(">", searchPos) + 1, outStart);
								}
								// The link text is the word right before "[[", delimited by space,
								// "]", ":", newline, "(" or ">". Example: "open
								// Settings[[L.settings]]" becomes "open <a
								// href=\"#settings\">Settings</a>".
								outString = helpHtml.substring(outStart, start);
								// If the word begins right after a "]", or at position 0 with no
								// "]" before it, the text "Link" is used instead.
								if (outStart == helpHtml.lastIndexOf("]", start) + 1) {
									outString = "Link";
								}
								outString = "\">" + outString + "</a>";

								String imgName = "ic_external_link";
								if (inString.startsWith("http://") || inString.startsWith("https://")) {
									// Created once; genImageFile leaves an existing file alone.
									width = genImageFile(context, null, Settings.mSdPath + "/Help/" + imgName + ".png", imgName, "", width);
									outString = outString + "<img src=\"" + imgName + ".png" + "\">";
								}

								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
								// For URLs only "[[" is removed. For letter prefixes the four
								// characters "[[L." go too, along with the word that became the
								// link text.
								if (inString.startsWith("http://") || inString.startsWith("https://")) {
									stringBuilderAdd = stringBuilderAdd.replace(outStart, start + 2, "<a href=\"#");
								} else {
									stringBuilderAdd = stringBuilderAdd.replace(outStart, start + 4, "<a href=\"#");
								}
							}  // L.
						}  // Start was found
					}  // While


					replaceWithImage(stringBuilderAdd, "[AM]", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "(AM)", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "{AM}", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "[EM]", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(stringBuilderAdd, "(EM)", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(stringBuilderAdd, "{EM}", "<img src=\"ic_expert_small.png\">");

                    StringBuilder linkBuilder = new StringBuilder(sHelpCaption);
                    // Small icons for the index entry, larger ones for the heading
					StringBuilder captionBuilder = new StringBuilder(sHelpCaption);
					replaceWithImage(linkBuilder, "[BM]", "<img src=\"ic_beginner_small.png\">");
					replaceWithImage(linkBuilder, "[AM]", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(linkBuilder, "[EM]", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(captionBuilder, "[BM]", "<img src=\"ic_action_beginner.png\">");
					replaceWithImage(captionBuilder, "[AM]", "<img src=\"ic_action_advanced.png\">");
					replaceWithImage(captionBuilder, "[EM]", "<img src=\"ic_action_expert.png\">");

					String helpName = context.getResources().getResourceEntryName(resId);
					// Without H1/h1 in the config, the caption becomes an h2 and gets an index
					// entry only with "h2". With H1 it becomes an h1 and always gets an entry.
					// "H1p" closes the open sub-list before the entry and opens one after it, so
					// following h2 entries nest beneath.
					if (sConfigText.indexOf("H1") < 0 && sConfigText.indexOf("h1") < 0) {
						strBuilder.append("<h2 style=\"background-color: #eee; padding: 10px 3px\"> <a name=\"");
						strBuilder.append(helpName);
						strBuilder.append("\">");
						strBuilder.append(captionBuilder);
						strBuilder.append("</a></h2>\n");
						if (sConfigText.indexOf("h2") >= 0) {
							tocBuilder.append("<li> <a href=\"#");
							tocBuilder.append(helpName);
							tocBuilder.append("\">");
							tocBuilder.append(linkBuilder);
							tocBuilder.append("</a></li>\n");
						}
					} else {
						strBuilder.append("<br><h1 style=\"background-color: #bbb; padding: 20px 5px\"> <a name=\"");
						strBuilder.append(helpName);
						strBuilder.append("\">");
						strBuilder.append(captionBuilder);
						strBuilder.append("</a></h1>\n");

						if (sConfigText.indexOf("H1p") >= 0) {
							if (listOpen) {
								tocBuilder.append("</ul>");
								listOpen = false;
							}
						}
						tocBuilder.append("<li> <a href=\"#");
						tocBuilder.append(helpName);
						tocBuilder.append("\">");
						tocBuilder.append(linkBuilder);
						tocBuilder.append("</a></li>\n");
						if (sConfigText.indexOf("H1p") >= 0) {
							if (!listOpen) {
								tocBuilder.append("<ul>");
								listOpen = true;
							}
						}
					}  // NOT (sConfigText.indexOf("H1")
					// A body of 30 characters or fewer is treated as empty: heading only, no "Back
					// to index" link.
					if (stringBuilderAdd.length() > 30) {
						strBuilder.append(stringBuilderAdd);
						strBuilder.append("<br><br><a href=\"#content\">Back to index</a>\n");

						strBuilder.append("\n");
					} else {
						strBuilder.append("\n");
					}
				}

				countId++;
				// Progress is published for the 1st, 6th, 11th... id. Example: 20 ids, the 6th
				// gives 99*6/20 = 29.
				if ((countId-1) % 5 == 0 && task != null) {
					task.doPublishProgress(99* countId /count);
				}
			}  // for resId in idArray

			tocBuilder.insert(0, "<h1> <a name=\"content\">Memori&oacute;n Manual</a></h1>\n<ul>");
			// The second "</ul>" closes a sub-list an "H1p" entry may have left open.
			tocBuilder.append("</ul></ul>");

			strBuilder.insert(0, tocBuilder);
			// Inserted at 0 after the index, so the file reads style, index, then the texts.
			strBuilder.insert(0, "<style type=\"text/css\">\n" +
					"h1 {font-size:30px;\t}\n" + "h2 {font-size:22px;\t}\n" + "p {font-size:15px;\t}\n" +
					"li {font-size:13px;\t}\n" +
					"</style>\n");

			String theAnswer = strBuilder.toString();
			OutputStream fileBitmap = new FileOutputStream(Settings.mSdPath+ "/Help/Help" + (languageCode.isEmpty() ? "" : "_" + languageCode) + ".html");
			fileBitmap.write(theAnswer.getBytes());
			fileBitmap.flush();
			fileBitmap.close();
		} catch (IOException e) {
			Tools.handleException(e);
		}
	}  //generateHtmlFromHelp


	/**
	 * Writes drawable resName as PNG to absPathName unless that file already exists. Existing
	 * files are never regenerated, so scaling changes only show after they are deleted.
	 * fileBitmapHelp is replaced by a new stream. The returned width is measured from ic_tap at
	 * most once per -1 passed in.
	 */
	static int genImageFile(Context context, OutputStream fileBitmapHelp, String absPathName, String resName, String theExt, int width) throws IOException {
		// create file
		File testFile = new File(absPathName);

		int myResId;
		Bitmap bitmap;

		if (!testFile.exists()) {
			myResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
			// getIdentifier returns 0 for an unknown name, so the help icon is used instead.
			if (myResId == 0) {
				myResId = R.drawable.ic_action_help_accent;
			}
			bitmap = BitmapFactory.decodeResource(context.getResources(), myResId);

			int scale = 10;
			if (theExt.equals("d") || theExt.equals("r")||theExt.equals("b")) scale = 7;
			if (theExt.equals("q")) scale = 5;

			// Integer arithmetic. Example: a 400px bitmap at scale 10 becomes 400*3*10/50 = 240px;
			// a 48px action icon becomes 48*2*10/30 = 32px.
			if (bitmap.getWidth() > 300) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 * scale / 50,
						bitmap.getHeight() * 3 * scale / 50, true);
			} else if (resName.startsWith("ic_action") || resName.startsWith("ic_beginner")
					|| resName.startsWith("ic_advanced") || resName.startsWith("ic_expert")
					|| resName.startsWith("ic_tab") || resName.startsWith("icon_")) {
				// dark and small!
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
						bitmap.getHeight() * 2 *scale / 30, true);
				bitmap = Tools.darkenBitmap(bitmap);
			} else if (resName.startsWith("ic_tap") || resName.startsWith("ic_stroke") || resName.startsWith("ic_award")
					|| resName.startsWith("flag") || resName.startsWith("ic_external_link")) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
						bitmap.getHeight() * 2 * scale / 30, true);
			} else if (resName.startsWith("ic_button") || resName.startsWith("ic_simple") || resName.startsWith("ic_thumbs")
					|| resName.startsWith("ic_stack") || resName.startsWith("ic_commit") || resName.endsWith("_large")) {
				if (width == -1) {
					width = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tap).getWidth();
				}
				if (resName.endsWith("_large")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
							bitmap.getHeight() * 2 * scale / 30, true);
				} else {
					// Medium icons are made square with edge scale*width/10, whatever the source's
					// aspect ratio. Example: width 96 at scale 7 gives 67.
					bitmap = Bitmap.createScaledBitmap(bitmap, scale * width / 10, scale * width / 10, true);  // Size "medium"
				}
			}
			if (theExt.equals("d") || theExt.equals("D")) {
				bitmap = Tools.darkenStrongBitmap(bitmap);
			}

			fileBitmapHelp = new FileOutputStream(absPathName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileBitmapHelp);
			fileBitmapHelp.close();
		}  // Not exists testFile
		return width;
	}  // genImageFile



	/**
	 * Scans backward in a snapshot, so positions before each replacement stay valid and an "after"
	 * text containing "before" is never matched again.
	 */
	private static void replaceWithImage(StringBuilder stringBuilder, String before, String after) {
		int start; // LastCheckPos
		start = stringBuilder.length();
		String helpString = stringBuilder.toString();

		while (true) {
			String theString = helpString;
			start = theString.lastIndexOf(before, start - 1);
			if (start < 0) break;
			stringBuilder = stringBuilder.replace(start, start + before.length(), after);
		}
	}

	/**
	 * Same backward scan as replaceWithImage; replace keeps the builder's other spans.
	 */
	private static void replaceAll(SpannableStringBuilder spannableBuilder, String before, String after) {
		String theString;
		int lastCheckPos;
		int start;
		lastCheckPos = spannableBuilder.length();
		theString = spannableBuilder.toString();
		while (true) {
			start = theString.lastIndexOf(before, lastCheckPos - 1);
			if (start < 0) break;
			lastCheckPos = start;
			spannableBuilder = spannableBuilder.replace(start, start + before.length(), after);
		}
	}  // replaceAll

	/*
	 * Removes the bullet spans lying within the given range. Returns their start and end positions relative to the range start
	 */
	static ArrayList<Integer> removeBullets(SpannableStringBuilder sb, int orignal_start, int orignal_end)
	{
		ArrayList<Integer> results = new ArrayList<Integer>();
		//locate all bullet spans in the given range
		BulletSpan[] bullets = sb.getSpans(orignal_start, orignal_end, BulletSpan.class);
		//if results are returned, make note of their locations and then remove them
		if (bullets != null)
		{
			for (int i = 0; i < bullets.length; i++)
			{
				//only remove bullets within the given start/end range
				if(sb.getSpanStart(bullets[i]) >= orignal_start && sb.getSpanEnd(bullets[i]) <= orignal_end){
					// Bullets only overlapping the range, which getSpans also returns, stay in
					// place. Results come in start/end pairs.
					results.add(sb.getSpanStart(bullets[i]) - orignal_start);
					results.add(sb.getSpanEnd(bullets[i]) - orignal_start);
					sb.removeSpan(bullets[i]);
				}
			}
		}
		return results;
	}

	/**
	 * Returns null, after a dialog, when "<fileName>.png" cannot be opened from the assets.
	 */
	private static Drawable getAssetDrawable (Context context, String fileName) {
		Drawable drawable;
		try {
			TypedValue value = new TypedValue ();
			InputStream inputStream = context.getResources ().getAssets ().open (fileName+".png");
			drawable = Drawable.createFromResourceStream (context.getResources (), value, inputStream, null);
		} catch (IOException ex) {
			oneButton(context, "Unknown Asset:" + fileName+".png");
			Tools.handleException(ex);
			return null;
		}
		return drawable;
	}

	/**
	 * @param fileName Asset name without the .png extension
	 */
	public static Bitmap getAssetBitmap(Context context, String fileName){
		// Returns null, after a dialog, when the asset cannot be opened.
		Bitmap returnBitmap;
		try {
			returnBitmap = BitmapFactory.decodeStream(context.getAssets().open(fileName+".png"));
		} catch (IOException ex) {
			Tools.handleException(ex);
			oneButton(context, "Unknown Asset:" + fileName+".png");
			return null;
		}
		return returnBitmap;
	}
	
	/**
	 * Titles keep their mode brackets and get no icons.
	 */
	public static String [] extractHelpTitles(Context context, int [] sourceIdArray) {
		return extractHelpTitles(context, sourceIdArray, false, false);
	}
	/**
	 * Extracts the titles of the help texts
	 * @param onlyText - remove the mode brackets like [BM] from the titles
	 * @param withIcons - prefix the titles with the icons of their config section
	 * @return the completed titles
	 *
	 */
	public static String [] extractHelpTitles(Context context, int [] sourceIdArray, boolean onlyText, boolean withIcons) {
		return extractHelpTitles(context, sourceIdArray, onlyText, withIcons, true, null);
	}

	/**
	 * As above; translated captions are used only with withTranslations, and configTexts (may be
	 * null) receives the config section of each text, "" where there is none.
	 */
	public static String [] extractHelpTitles(Context context, int [] sourceIdArray, boolean onlyText, boolean withIcons,
											  boolean withTranslations, String[] configTexts) {
		Matcher patternModeMatcher;
		String[] retValList = new String[sourceIdArray.length];
		String helpString;
		sHelpUpdates = 0;
		int helpLine=0;

		// context must be a ContextWrapper, or the cast throws.
		String replaceLang = Tools.getLangShortForTranslation((ContextWrapper)context);

		readInTranslations(context, replaceLang, 5);
		for (helpLine = 0; helpLine<sourceIdArray.length; helpLine++) {
			helpString=context.getString(sourceIdArray[helpLine]);

			String configText = "";

			int captionIndex = helpString.indexOf("++");
			int configIndex = helpString.indexOf("::");
			int helpIndex = helpString.indexOf("**");
			if (configTexts != null)
				configTexts[helpLine] = captionIndex >= 0 ? helpString.substring(configIndex, helpIndex) : "";
			// With "++" present, "::" and "**" must be there too, or substring throws. configText
			// keeps the leading "::".
			if (captionIndex >= 0) {
				// Config-Section
				configText = helpString.substring(configIndex,helpIndex);
				boolean includeEn = configText.contains("-bl-");
				boolean suppressEn = configText.contains("-nbl-");

				// Get the target-language text (which represents the native text)
				String translatedText = "";
				// && binds tighter than ||. The native text is sought in mode 2 when the config
				// has "-bl-", or in mode 1 when native texts are active.
				boolean isNative = withTranslations && (Settings.sHelpLanguageMode == 2 && includeEn || Settings.sHelpLanguageMode == 1 && Settings.sAreTranslatedTextsActive);
				if (isNative) {
					long hashCode = getHelpHash(helpString);
					String keyId = String.valueOf(hashCode);
					// mHashTranslations must be non-null here. Keys are the decimal getHelpHash of
					// the whole help text; values are the base name of a string resource, suffixed
					// with "_" and the language.
					String translatedKey = mHashTranslations.get(keyId);
					if (translatedKey != null) {
						int translatedStringId = context.getResources().getIdentifier(
								translatedKey + "_" + replaceLang, "string", context.getPackageName());
						if (translatedStringId != 0) {
							String translatedString = context.getString(translatedStringId);
							int captionEndIndex = translatedString.indexOf("++");
							if (captionEndIndex >= 0) {
								translatedText = translatedString.substring(0, captionEndIndex);
							}
						}
					}
				}
				String helpOriginalString = helpString.substring(0, captionIndex);
				// Measured before the subpriority " {..." is split off, so the h4 padding counts
				// it.
				int captionLen = helpOriginalString.length();
				String helpOriginalSubpriority;
				int subpriorityPos;
				subpriorityPos = helpOriginalString.indexOf(" {");
				if (subpriorityPos > 0) {
					helpOriginalSubpriority = helpOriginalString.substring(subpriorityPos);
					helpOriginalString = helpOriginalString.substring(0, subpriorityPos);
				} else {
					helpOriginalSubpriority = "";
				}
				// Only the original subpriority is kept; the translation's own one is dropped.
				subpriorityPos = translatedText.indexOf(" {");
				if (subpriorityPos > 0) {
					translatedText = translatedText.substring(0, subpriorityPos);
				}
				// An identical translation counts as none.
				if (translatedText.equals(helpOriginalString)) translatedText = "";  // Skip if identical strings

				if (!translatedText.isEmpty()) {
					// In mode 2, or with "-nbl-", the translation replaces the caption. The
					// original, without mode brackets, is appended between the translation markers
					// only when the config has "-bl-" and not "-nbl-".
					if (Settings.sHelpLanguageMode == 2 || suppressEn) {
						if (includeEn && !suppressEn) {
							patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
							String textEn = patternModeMatcher.replaceAll("");
							helpOriginalString = translatedText + helpOriginalSubpriority + TRANSLATION_START_MARKER + textEn + TRANSLATION_END_MARKER;
						} else {
							helpOriginalString = translatedText + helpOriginalSubpriority;
						}
					} else {
						if (Settings.sAreTranslatedTextsActive) {
							// Translated text with the original text in brackets
							patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
							String textEn = patternModeMatcher.replaceAll("");
							helpOriginalString = translatedText + helpOriginalSubpriority + TRANSLATION_START_MARKER + textEn+TRANSLATION_END_MARKER;
						} else {
							helpOriginalString += helpOriginalSubpriority;
						}
					}
				}
				if (onlyText) {
					patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
					helpOriginalString = patternModeMatcher.replaceAll("");
				}
				retValList[helpLine] = helpOriginalString;
				int pos;
				// Prefix the icons of the config section
				if (withIcons && (pos=configText.indexOf("[[")) >= 0) {
					// Everything from the first "[[" in the config is put in front, with D icons
					// turned into R icons. Example: config "::h2 [[D.ic_x]]" gives "[[R.ic_x]]
					// Title".
					retValList[helpLine] = (configText.substring(pos)).replace("[[D", "[[R") + " " + retValList[helpLine];
				}
				if (configText.contains("h4")) {
					String dashes = "------------------------------";
					// The dash count is (34 - captionLen)/2, none from 34 on. Example: a
					// 14-character caption gets 10 dashes on each side. With translation markers,
					// the trailing dashes go before the original text.
					String myPaddedCaption = dashes.substring(0,Math.max(0,dashes.length() + 4 - captionLen)/2);
					retValList[helpLine] = myPaddedCaption + "&nbsp;&nbsp;" + retValList[helpLine];
					if (retValList[helpLine].contains(TRANSLATION_START_MARKER)) {
						retValList[helpLine] = retValList[helpLine].replace(TRANSLATION_START_MARKER, "&nbsp;&nbsp;" + myPaddedCaption + TRANSLATION_START_MARKER);
					} else {
						retValList[helpLine] = retValList[helpLine] + "&nbsp;&nbsp;" + myPaddedCaption;
					}
				} else if (helpString.substring(configIndex,helpIndex).contains("h5")) {
					retValList[helpLine] = "<small>-&nbsp;" + retValList[helpLine] + "</small>";
				}
			} else {
				// Texts without "++" get "Text 1", "Text 2"... by position.
				retValList[helpLine] = "Text " + (helpLine + 1);
			}
		}  // for helpLine all

		int priority = 0;

		boolean isPriorityList = false;
		// Skipped only for onlyText without icons. If any title starts with "[", entries starting
		// with "[" or "--" stay as they are, h5 entries get "[  ] " and all others "[* ] ".
		if (onlyText && withIcons || !onlyText) {
			for (priority = 0; priority < sourceIdArray.length; priority++) {
				// The assignment leaves isPriorityList true only if the loop stopped on a "["
				// title.
				if (isPriorityList = retValList[priority].startsWith("["))
					break;
			}
			if (isPriorityList) {
				for (priority = 0; priority < sourceIdArray.length; priority++) {
					if (retValList[priority].startsWith("[") || retValList[priority].startsWith("--")) {
						continue;
					} else if (retValList[priority].startsWith("<small>-&nbsp;")) {
						retValList[priority] = "[  ] " + retValList[priority];
					} else {
						retValList[priority] = "[* ] " + retValList[priority];
					}
				}
			}
		}

		return retValList;
	} // extractHelpTitles

	private class SearchHit implements Comparable<SearchHit> {
		public int score; 
        public int id;       // One search id and its score

        public SearchHit(int score1, int id1) {
            this.score = score1;
            this.id = id1;
        }

		@Override
		public int compareTo(SearchHit another) {
			// Higher scores sort first, so Arrays.sort yields best hits at the front.
			if (score < another.score) {
				return 1;
				}
			else
			if (score > another.score){
				return -1;
				}
			else
				return 0;
			}
		}


	public static int[] findHelpWithErrors(Context context, int[] selectedIds){
		int selectedLen=selectedIds.length;
		for (int i=0; i<selectedIds.length;i++){
				if (selectedIds[i]!=0){
				CharSequence helpText= context.getText(selectedIds[i]);
				if (helpText==null){
					// Dropped entries are zeroed in the caller's array as well, not only left out
					// of the result.
					selectedIds[i]=0;
					selectedLen--;
					continue;
					}
				// An id is dropped when this returns null, unless sConfigText then holds a "[[R."
				// with no closing "]]" or a name that resolves to no drawable; such ids are kept.
				if (prepareHelpTextwithLink(context, new SpannableStringBuilder(helpText), false, true, false)==null){
					int pos=sConfigText.indexOf("[[R.");
					if (pos>=0){
						int pos2=sConfigText.indexOf("]]",pos);
						if (pos2<0){
							continue;
							}
						// pos+4 skips "[[R.", so "[[R.icon]]" looks up the drawable "icon".
						if (0==context.getResources().getIdentifier(sConfigText.substring(pos+4, pos2), "drawable", context.getPackageName())){
							continue;
							}
						}
					selectedIds[i]=0;
					selectedLen--;
					continue;
					}
				}
			else{
				// empty entries are dropped from the result as well
				selectedLen--;
				}
			}
		// Every non-zero entry left is copied in order, so the result is sized by selectedLen.
		int[] newSelectedIds = new int[selectedLen];
		int p=0;
		for (int i=0; i<selectedIds.length;i++){
			if (selectedIds[i]!=0){
				newSelectedIds[p]=selectedIds[i];
				p++;
				}
			}
		return newSelectedIds;
		}
	
	public static int[] searchHelpTexts(Context context, int[] helpIds, String searchText){
		SearchHit[] searchHits = new SearchHit[helpIds.length];
		int n=helpIds.length;
		// Only one pass of double-space replacement is made. "a   b" becomes "a  b" and splits
		// into "a", "" and "b", so empty search strings can occur and are counted as found.
		String trimmedText=searchText.trim().replace("\n", " ").replace("  "," ");
		if (trimmedText.equals("")){
			return new int[0];
			}
		String[] searchStrs=trimmedText.toLowerCase(Locale.getDefault()).split(" ");
		if (searchStrs.length>1){
			searchStrs=Tools.appendStrings(trimmedText.toLowerCase(Locale.getDefault()),searchStrs);
			}
		int allSearchStrs= searchStrs.length;
		boolean[] oneStringFoundInText=new boolean[allSearchStrs];
		int maxPos=0;
		String langShort= Tools.getLangShortForTranslation((ContextWrapper) context);
		for (int i=0; i<helpIds.length; i++){
			// Every slot gets a SearchHit, even for id 0, so the later loops never meet null. Zero
			// ids keep score 0 and are filtered out.
			searchHits[i]=mAlerts.new SearchHit(0, helpIds[i]);
			if (helpIds[i]==0){
				n--;
				continue;
				}
			String helpText= context.getString(helpIds[i]);
			int plusspos=helpText.indexOf("++");
			if (Settings.sHelpLanguageMode >=1){
				String translatedText= getTranslatedText(context, helpText, langShort).toString();
				int transPlusPos=translatedText.indexOf("++");
				int asterisk=translatedText.indexOf("**");
				if (transPlusPos>=0){
					// put the translated head in front of the original head and append the translated rest
					StringBuilder sb=new StringBuilder(helpText);
					// Result: original head, a space, translated head, then "++" and the original
					// rest, followed by the translated text after "**".
					sb.insert(plusspos, translatedText.substring(0, transPlusPos));
					sb.append(translatedText.substring(asterisk+2));
					sb.insert(plusspos, " ");
					// Moves plusspos past the inserted head and space so it still points at "++".
					// For example, 10 with a translated head of 6 becomes 17.
					plusspos+=transPlusPos+1;
					helpText=sb.toString();
					}
				}
			helpText=helpText.toLowerCase(Locale.getDefault());
			for(int j=0; j<oneStringFoundInText.length; j++){
				int points=(i==0)?5:1;
				oneStringFoundInText[j]=false;
				if (searchStrs[j].equals("")){
					oneStringFoundInText[j]=true;
					continue;
					}
				int pos=-1;
				while ( 0 <= (pos=helpText.indexOf(searchStrs[j], pos+1))){
					char before=(pos==0?' ':helpText.charAt(pos-1));
					if (before==' ' || before=='\n' || before=='(' || before=='-' || before=='*'){
						// A match counts only at a word start (text start, space, newline, '(',
						// '-' or '*'). It scores 10 before the "++" marker and 1 after it, times 5
						// for the first id. For example, a head match in the first id adds 50.
						// With no "++", plusspos is -1, so every match gets the lower weight.
						searchHits[i].score+=((pos>=plusspos)?1:10)*points;
						oneStringFoundInText[j]=true;
						}
					}
				}
			// allSearchStrs is reused as an AND flag. If any search string is missing, the whole
			// entry scores 0. If several strings are all found, it gets a 100 bonus.
			allSearchStrs=1;
			for(int j=0; j< oneStringFoundInText.length; j++){
				allSearchStrs&=oneStringFoundInText[j]?1:0;
				}
			if (allSearchStrs!=0){
				if (oneStringFoundInText.length>1){
					searchHits[i].score+=100;
					}
				}
			else{
				searchHits[i].score=0;
				}
			// n ends as the count of entries with a positive score, which sizes someHits.
			if (searchHits[i].score==0){
				n--;
				}
			}
		SearchHit[] someHits= new SearchHit[n];
		maxPos=0;
		for (int i=0; i<helpIds.length; i++){
			if (searchHits[i].score>0){
				someHits[maxPos]=mAlerts.new SearchHit(searchHits[i].score, searchHits[i].id);
				maxPos++;
				}
			}
		Arrays.sort(someHits);
		int resultCount=n;
		// Only equal ids that sit next to each other after sorting are merged. The earlier one is
		// zeroed and the later one is kept.
		for (int i=1;i<n; i++){
			if (someHits[i-1].id==someHits[i].id){
				someHits[i-1].id=0;
				resultCount--;
				}
			}
		int[] searchedResultIds = new int[resultCount];
		maxPos=0;
		for (int i=0; i<n; i++){
			if (someHits[i].id!=0){
				searchedResultIds[maxPos]=someHits[i].id;
				maxPos++;
				}
			}
		return searchedResultIds; 
		}

	public static boolean prepareTextSearch(Activity activity,
			DialogInterface.OnDismissListener theOnDismissListener,
			String text,
			int dir,	//0 both, 1 forward, 2 backward
			CardTopNode topNode,
			String nodePath,
			String searchNodePath,
			int maxLength,
			boolean inCard,
			boolean activateDialog){
		sContext=activity;
		mOnDismissListener=theOnDismissListener;
		mSearchNodePath=searchNodePath;
		mTopNode=topNode;
		mInCard=inCard;
		mComCode=55;
		mSearchDir=dir;
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		// Same non-native language on both sides: search from the native language instead,
		// backward only. getOdaaDictionaries and appendNonOdaaDictionaries repeat this rule and
		// must stay in step.
		if (lang1.equals(lang2) && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			dir=2;	// reverse dir
			}
		// Dictionary lists are rebuilt only when languages or direction differ from the last call.
		// lastSearchDir starts at -2, so the first call always rebuilds. On a cache hit,
		// activateDialog is not changed by getOdaaDictionaries.
		if (lang1.equals(lastSearchLang1) && lang2.equals(lastSearchLang2) && dir== lastSearchDir){
			}
		else{
			lastSearchLang1=lang1;
			lastSearchLang2=lang2;
			lastSearchDir=dir;
			StringBuilder names = new StringBuilder();
			StringBuilder packageNames=new StringBuilder();
			long startTime= SystemClock.elapsedRealtime();
			// Icons are collected in the same order as the names appended by both collectors, so
			// both lists must be filled through this one list.
			mDictDrawables = new ArrayList<Drawable>();
			activateDialog=getOdaaDictionaries(activity, topNode, nodePath, activateDialog, dir, names, packageNames);
			
			appendNonOdaaDictionaries(activity, topNode, nodePath, names, packageNames);
			
			// Every entry starts with "\n", so substring(1) drops the first one before splitting.
			// appendNonOdaaDictionaries always adds Wikipedia, so both builders are non-empty
			// after it.
			if (names.length()>1 && packageNames.length()>0){
				mExternalSearchNames=names.substring(1).toString().split("\n", -1);
				mExternalSearchPackageNames=packageNames.substring(1).toString().split("\n", -1);
				for (int i=0; i< mExternalSearchNames.length; i++){
					}
				}
			else{
				mExternalSearchNames= new String[0];
				mExternalSearchPackageNames=null;
				mDictDrawables = new ArrayList<Drawable>();
				}
			}
		
		if (activateDialog){
			int topButtonTextId=mSearchNodePath.equals(topNode.getName())?0:R.string.search_database_button;
			String footer="";
			if (mExternalSearchNames==null || mExternalSearchNames.equals("")){
				if (!Settings.sDictsOnlyInLanguageStacks){
					footer=HINT_OFFLINE_DIC;
					}
				}
			editInputDialog(activity, mAlerts,
					activity.getString(R.string.title_edit_search_text),
					"",
					text,
					footer,
					"",
					maxLength,	//max Len
					topButtonTextId,
					R.string.translate_online_button,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				, mExternalSearchNames
				, true
				, !text.equals("")
				, 0
				, R.string.hint_text_to_search
				, 0
				);
			}
		return activateDialog;
		}

	private static boolean getOdaaDictionaries(Activity activity, CardTopNode topNode,
			String nodePath, boolean activateDialog, int dir, StringBuilder names,
			StringBuilder packageNames) {
		if (_ItemListPage.sOpenDicApi==null){
			_ItemListPage.sOpenDicApi = new OpenDictionaryAPI(activity);
			}
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		if (lang1.equals(lang2) && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			dir=2;	// reverse dir
			}
		
		HashSet<Dictionary> dicSet;
		Language dicLang1= _ItemListPage.sDicLanguage.get(lang1);
		Language dicLang2=_ItemListPage.sDicLanguage.get(lang2);
		boolean suppRes;
		suppRes= dicLang1!=null && dicLang2!=null;
			// check support of languages by OpenDictionary
		if (Settings.sDictsOnlyInLanguageStacks && !suppRes){
			sDictionaries=new Dictionary[0];
			return activateDialog;
			}
		// The database node and unsupported languages list every installed dictionary and always
		// open the dialog.
		if (nodePath.equals("Database") || !suppRes){
			dicSet=_ItemListPage.sOpenDicApi.getDictionaries();
			activateDialog=true;
			}
		else{
			switch (dir){
				case 0:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang1, dicLang2));
					// Direction 0 merges both directions into the set returned for the first one.
					dicSet.addAll(_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang2, dicLang1)));
					break;
				case 1:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang1, dicLang2));
					break;
				case 2:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang2, dicLang1));
					break;
				default:
					dicSet= new HashSet<Dictionary>(0);
					break;
				}
			}
		sDictionaries=new Dictionary[dicSet.size()];
		// Index of the last dictionary found for each direction (lang1 to lang2, then lang2 to
		// lang1), or -1 if there is none.
		sPackageIdxs = new int[]{-1,-1};
		int i=0;
		for (Dictionary dic : dicSet) {
			try{
				String author = dic.getAuthorName();
				String name = dic.getName();
				String prodName = dic.getProductName();
				String nameShort = dic.getNameShort();
				String LangPair = dic.getLanguagesPairName();
				String LangPairShort = dic.getLanguagesPairNameShort();
				String language = dic.getLanguageName();
				Log.v("Dictionaries", "author: " + author);
				Log.v("Dictionaries", "name: " + name);
				Log.v("Dictionaries", "prodName: " + prodName);
				Log.v("Dictionaries", "nameShort: " + nameShort);
				Log.v("Dictionaries", "LangPair: " + LangPair);
				Log.v("Dictionaries", "LangPairShort: " + LangPairShort);
				Log.v("Dictionaries", "language: " + language);
	
				if (dic.getDirection().from.equals(dicLang1)){
					if (dic.getDirection().to.equals(dicLang2)){
						sPackageIdxs[0]=i;
						}
					}
				if (dic.getDirection().from.equals(dicLang2)){
					if (dic.getDirection().to.equals(dicLang1)){
						sPackageIdxs[1]=i;
						}
					}

				sDictionaries[i]=dic;
				try{
					mDictDrawables.add(dic.getApplicationIcon());
				}catch (Exception e){
					mDictDrawables.add(activity.getResources().getDrawable(R.drawable.none));
					Tools.handleException(e, "dict: " + dic.getName(), false);
					}
				String pairName=dic.getLanguagesPairName()!=null? dic.getLanguagesPairName().replace("-", "»" ):dic.getDirection().from + " » "  + dic.getDirection().to;
				if (names!=null){
					names.append("\n"); names.append(pairName);
					packageNames.append("\n"); packageNames.append("ODAA: ");packageNames.append(dic.getName());
					}
				// i advances only on success. A dictionary that throws leaves a trailing null slot
				// in sDictionaries.
				i++;
				}catch(Exception e){
					Tools.logProg("dict: "+dic.getName());
					Tools.logProg("LPN: "+ dic.getLanguagesPairName());
					Tools.handleException(e);
					}
			}
		return activateDialog;
		}


	public static void appendNonOdaaDictionaries(Activity activity,
			CardTopNode topNode, String nodePath,
			StringBuilder names, StringBuilder packageNames) {
		StringBuilder packageNamesAll = new StringBuilder();
			// check support of non-ODAA languages
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		if (lang1.equals(lang2)  && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			}
		lang1=Tools.getLangShortLower(lang1);
		lang2=Tools.getLangShortLower(lang2);
		boolean pairExists = !lang1.equals("") && !lang2.equals("");
		String nativeLang = Tools.getLangShortLower(Settings.sNativeLanguage);
		// Wikipedia uses the pair's non-native language: lang2 if it differs from native, else
		// lang1.
		if (pairExists){ // choose the non-native language to be used with wikipedia:
			if (!lang2.equals(nativeLang)){
				nativeLang=lang2;
			}else{
				if (!lang1.equals(nativeLang)){
					nativeLang=lang1;
					}
				}
			}
		int pos;
		// Keeps the part from the dash on, so "pt-br" becomes "-br".
		if ( (pos=nativeLang.indexOf("-"))>0){
			nativeLang=nativeLang.substring(pos);
			}

		if ( !Settings.sDictsOnlyInLanguageStacks || (pairExists) ) {
		    for (ApplicationInfo appInfo : apps) {
		        String packageName = appInfo.packageName;
				packageNamesAll.append("\n");packageNamesAll.append(packageName);
	
	        	if (packageName.startsWith("com.slovoed.") && !packageName.endsWith(".widget")){
			        Log.v("Dictionaries", "packageName: " + packageName);
			        boolean excluded=false;
			        for (String name : ("pons,deluxe,classic,compact").split(",")){
			        	if (packageName.contains(name)){
			        		excluded=true;
			        		break;
			        		}
			        	}
			        if (!excluded)
			            {
			    		// The display name comes from the last two package segments. For example,
			    		// "com.slovoed.foo_bar.en_de" gives "Foo Bar: En-De".
			    		String[] strs= packageName.split("\\.", -1);
			    		 String[] str=strs[strs.length-2].split("_",-1);
			    		 for (int j=0; j<str.length; j++){
			    			 names.append(j==0?"\n":" ");
			    			 names.append(str[j].substring(0,1).toUpperCase(Locale.getDefault()) + str[j].substring(1));
							}
						 str=strs[strs.length-1].split("_",-1);
						Drawable icon = Tools.loadIcon(activity, appInfo, pm);
						 mDictDrawables.add(icon);
						 for (int j=0; j<str.length; j++){
			    			 names.append(j==0?": ":"-");
			    			 names.append(str[j].substring(0,1).toUpperCase(Locale.getDefault()) 
			    					 + str[j].substring(1));
							}
			    		 packageNames.append("\n");packageNames.append(packageName);
			    	     Log.v("Dictionaries", "packageName: " + packageName);
			            }
	                }
		    	}
	
			try{
	    	    ApplicationInfo applinfo = pm.getApplicationInfo("cc.dict.dictcc", 0);
				Drawable icon = Tools.loadIcon(activity, applinfo, pm);
				 mDictDrawables.add(icon);
				 names.append("\n");
				 names.append("dict.cc");
				 packageNames.append("\n");packageNames.append(applinfo.name);
			}catch(PackageManager.NameNotFoundException e){
				}
			}
		// Filled only when the installed-app loop ran; otherwise it is empty.
		mAllPackageNames=packageNamesAll.toString();
	    try{
		    	ApplicationInfo applinfo = pm.getApplicationInfo("com.socialnmobile.colordict", 0);
				Drawable icon = Tools.loadIcon(activity, applinfo, pm);
				 mDictDrawables.add(icon);
				 names.append("\n");
				 names.append("ColorDict");
				 packageNames.append("\n");packageNames.append("ColorDict");
	    	}catch(PackageManager.NameNotFoundException e){
				}
		 Drawable icon = activity.getResources().getDrawable(R.drawable.wikipedia);
		 mDictDrawables.add(icon);
		 names.append("\n");
		names.append("Wikipedia {");names.append(nativeLang);names.append("}");
		packageNames.append("\n");
		packageNames.append(nativeLang);
		String[] prefLang=null;
		if (pairExists){
			prefLang = new String[]{lang2};
			}
		else{
			lang1 = Tools.getLangShortLower(Settings.sNativeLanguage);
			prefLang = Settings.sPreferredLanguages.split(", ",-1);
			for (int m = 0; m<prefLang.length; m++){
				prefLang[m]=Tools.getLangShortLower(prefLang[m]);
				}
			}
		StringBuilder sb = new StringBuilder();
		StringBuilder sbl = new StringBuilder();
		StringBuilder sbg = new StringBuilder();
		// These stay null when no pair is found.
		mLangPairsLeo=null;
		mLangPairsPons=null;
		mLangPairsGoogle=null;
		for (int m = 0; m<prefLang.length; m++){
			String langstr2=prefLang[m];
			// The pair key is tried as lang1+target first, then reversed. Each entry gets a
			// leading comma that substring(1) strips later.
			if (_ItemListPage.sPonsLanguagePairs.get(lang1 + langstr2)!=null){
				sb.append(",PONS online  {").append(lang1).append("} <-> {").append(langstr2).append("}");
				}
			else{
				if (_ItemListPage.sPonsLanguagePairs.get(langstr2 + lang1)!=null){
					sb.append(",PONS online  {").append(langstr2).append("} <-> {").append(lang1).append("}");
					}
				}
			if (_ItemListPage.sLeoLanguagePairs.get(lang1 + langstr2)!=null){
				sbl.append(",LEO online  {").append(lang1).append("} <-> {").append(langstr2).append("}");
				}
			else{
				if (_ItemListPage.sLeoLanguagePairs.get(langstr2 + lang1)!=null){
					sbl.append(",LEO online  {").append(langstr2).append("} <-> {").append(lang1).append("}");
					}
				}
			// Google pairs are offered in both directions, and only when there is exactly one
			// target language.
			if (prefLang.length == 1){
				sbg.append(",Google " + " {").append(lang1).append("} -> {").append(langstr2).append("}");
				sbg.append(",Google " + " {").append(langstr2).append("} -> {").append(lang1).append("}");
				}
			}
		
		if (sb.length()>0){
			mLangPairsPons = sb.substring(1).toString().split(",");
			}
		if (sbl.length()>0){
			mLangPairsLeo = sbl.substring(1).toString().split(",");
			}
		if (sbg.length()>0){
			mLangPairsGoogle = sbg.substring(1).toString().split(",");
			}
		mLangNat=lang1;
		}

	public static void fileSelector(Activity activity, int textId, String path, String ext, int initialNavMode, boolean showDownloads, boolean multiSelect, int permissionCode) {
		fileSelector(activity, textId, path,  ext,  initialNavMode,  showDownloads, multiSelect, permissionCode, false, -1);
		}
	
	//start a new activity for selecting a file
	public static void fileSelector(Activity activity, int title, String defPath, String defName,
			int fileType, boolean canEdit, boolean giveWarning, 
			final int activityResult, final boolean hasDriveEmail, final int hintText) {
		fileSelector(activity, title, defPath, defName, fileType, null, canEdit, giveWarning, activityResult, hasDriveEmail, hintText);
	}

	/** targetFilePath (may be null) is where the selected file is to go. */
	public static void fileSelector(Activity activity, int title, String defPath, String defName,
			int fileType, String targetFilePath, boolean canEdit, boolean giveWarning,
			final int activityResult, final boolean hasDriveEmail, final int hintText) {

		// If storage is unavailable and file permission is not granted, nothing is shown and
		// sIntResult keeps its old value.
		if (FileIo.getSdState(activity, true)) {
			Tools.logLineNumber("Alerts");
			
			// Only these file types allow selecting several files.
			final boolean canMultiSel = fileType == 25 || 
					fileType == 34 || fileType == 27 ||
					fileType == 26 || fileType == 4;
			
			Intent intent = new Intent(activity, _SelectFilePage.class);
			intent.putExtra("titleId", title);
			intent.putExtra("defaultPath", defPath);
			intent.putExtra("defaultName", defName);
			intent.putExtra("fileType", fileType);
			intent.putExtra("targetFilePath", targetFilePath);
			intent.putExtra("canEdit", canEdit);
			intent.putExtra("giveWarning", giveWarning);
			intent.putExtra("hintTextId", hintText);
			intent.putExtra("hasDriveEmail", hasDriveEmail);
			intent.putExtra("canMultiSel", canMultiSel);
			
			// Runs before the selector starts, never after.
			_SelectItemPage.cleanStatic();
			startActivityForResultEx(activity, intent, activityResult, 48);
		}
		else if (FileIo.sPermissionFileGranted) {
			noSDAvailable(activity, "", false);
			sIntResult = -1;
		}//if
	}//fileSelector

	//starts an activity expecting a result. Sets the transition correctly 
	public static void startActivityForResultEx(Activity activity, Intent intent,
			int reqCode, int transType) 
	{
		Tools.logProg("Alerts.startActForEx, AR:" + reqCode);
		// Fills Tools.sThisEnter and Tools.sThisExit, which are read below, so it must run first.
		Tools.getTransitions(transType);
		activity.startActivityForResult(intent, reqCode);
		// Android applies a pending transition only when it is called right after the activity is
		// started.
		activity.overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
	}//startActivityForResultEx
	
	//show a progress dialog; returns null if it could not be shown
	public static ProgressDialog getProgressIndicator(Context context,
			DialogInterface.OnCancelListener ocl, int msgText, boolean horizontal) {
		return getProgressIndicator(context, ocl, context.getString(msgText), horizontal);
	}//getProgressIndicator
	
	//show a progress dialog; returns null if it could not be shown
	public static ProgressDialog getProgressIndicator(Context context,
			DialogInterface.OnCancelListener ocl, String msgText, boolean horizontal) {
		
		ProgressDialog pd = new ProgressDialog(context);
		try {
			pd.setMessage(msgText);
			// With no cancel listener the dialog cannot be dismissed by the user.
			pd.setCancelable(ocl != null);
			if (ocl != null) {
				pd.setOnCancelListener(ocl);
			}//if
			if (horizontal)
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
		}//try
		catch (Exception e) {
			// BadTokenException arises when the window can no longer be shown, for example when
			// the activity is finishing. It is swallowed silently; other errors are reported.
			if(e instanceof WindowManager.BadTokenException) {
				//not reported
			}
			else {
				Tools.handleException(e, "message: " + msgText, false);
			}
			// Callers must handle null, which means no dialog is on screen.
			pd = null;
		}//catch

		return pd;
	}//getProgressIndicator

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			int editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeFirstMinus) {
		
		editAndSelectPage(activity,  reqCode, selectAll, activity.getString(editTitleText),
				summaryText, editText, editLowercase, 
				selections, midButtonText, 
				selTitleText, nodeName, 
				showWhiteBoard, removeFirstMinus, false, 0, 0);
	}//editAndSelectPage

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			int editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeFirstMinus,
			boolean removeSpacesAtEnd, int helpText, int hintText) {
		
		editAndSelectPage(activity,  reqCode, selectAll, activity.getString(editTitleText),
				summaryText, editText, editLowercase, 
				selections, midButtonText, 
				selTitleText, nodeName, 
				showWhiteBoard, removeFirstMinus, removeSpacesAtEnd, helpText, hintText);
	}//editAndSelectPage

	//call editAndSelectPage with specific parameters
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			String editTitleText, String summaryText, String editText, int editLowercase, 
			String[] selections, int midButtonText, 
			int selTitleText, boolean nodeName, 
			boolean showWhiteBoard, boolean removeSpacesAtEnd,
			boolean ignoreDoubleDegree, int helpText, int hintText) {
		// selectAll drives both makeDialog and autoSelect.
		editAndSelectPage(activity, reqCode, selectAll, editTitleText, summaryText, editText, null, null,
				editLowercase, selectAll, selections, midButtonText, selTitleText, nodeName,
				showWhiteBoard, removeSpacesAtEnd, ignoreDoubleDegree, helpText, hintText);
	}

	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			int editTitleText, String summaryText, String editText, int inputType, boolean makeDialog,
			String[] selections, int midButtonText, int selTitleText, boolean nodeName,
			boolean showKeyboard, boolean removeSpacesAtEnd, boolean ignoreDoubleDegree, int helpText, int hintText) {
		editAndSelectPage(activity, reqCode, selectAll, activity.getString(editTitleText), summaryText, editText, null, null,
				inputType, makeDialog, selections, midButtonText, selTitleText, nodeName,
				showKeyboard, removeSpacesAtEnd, ignoreDoubleDegree, helpText, hintText);
	}

	/**
	 * The edit page with a second text (summaryText2 and editText2, may be null); makeDialog shows
	 * it as a dialog. The one-shot sSelectionComments go with the selections.
	 */
	public static void editAndSelectPage(Activity activity, int reqCode, boolean selectAll,
			String editTitleText, String summaryText, String editText, String summaryText2, String editText2,
			int editLowercase, boolean makeDialog, String[] selections, int midButtonText, int selTitleText,
			boolean nodeName, boolean showWhiteBoard, boolean removeSpacesAtEnd,
			boolean ignoreDoubleDegree, int helpText, int hintText) {
		
		Tools.logLineNumber("Alerts");
		Intent intent = new Intent(activity, _EditAndSelectPage.class);
		intent.putExtra("makeDialog", makeDialog);
		intent.putExtra("editText", editText);
		intent.putExtra("summaryText2", summaryText2);
		intent.putExtra("editText2", editText2);
		intent.putExtra("selectionComments", sSelectionComments);
		sSelectionComments = null;
		intent.putExtra("inputType", editLowercase);
		intent.putExtra("selections", selections);
		intent.putExtra("titleText", editTitleText);
		intent.putExtra("summaryText", summaryText);
		intent.putExtra("buttonNeutId", midButtonText);
		intent.putExtra("selectionTitle", selTitleText);
		intent.putExtra("ignoreDoubleDegree", ignoreDoubleDegree);
		intent.putExtra("isNodeName", nodeName);
		intent.putExtra("autoSelect", selectAll);
		intent.putExtra("showKeyboard", showWhiteBoard);
		intent.putExtra("removeSpacesAtEnd", removeSpacesAtEnd);
		intent.putExtra("helpId", helpText);
		intent.putExtra("hintId", hintText);
		
		if (sMoreSelections != null) {
			// The intent gets its own copy, so later writes into the shared array do not reach it.
			intent.putExtra("moreSelections", sMoreSelections.clone());
			intent.putExtra("moreSelectionsTitle", sMoreSelectionsTitle);
			intent.putExtra("moreSelectionsButton", sMoreSelectionsButton);
		}//if

		activity.startActivityForResult(intent, reqCode);
		
		// Clearing after the start makes the extra selections a one-shot hand-over; the next edit
		// page gets none unless the caller sets them again.
		Alerts.sMoreSelections = null;//has been sent
	}//editAndSelectPage(flex)

	/** Starts the search page for help texts (_SearchHelpPage) with the given settings. */
	public static void searchHelpPage(Activity activity, int reqCode, boolean selectAll, CardNode node, String searchText,
			int[] helpIds, int helpId, int buttonPosId, int buttonNeutId, int buttonNegId, int inputType,
			boolean showKeyboard, boolean helpOnly, boolean showListWOSearch, int searchType, boolean showTranslation,
			int summaryId, int hintId) {
		Tools.logLineNumber("Alerts");
		Intent intent = new Intent(activity, _SearchHelpPage.class);
		intent.putExtra("autoSelect", selectAll);
		if (node != null)
			intent.putExtra("nodePath", node.getFullName());
		intent.putExtra("searchText", searchText);
		intent.putExtra("helpIds", helpIds);
		intent.putExtra("helpId", helpId);
		intent.putExtra("buttonPosId", buttonPosId);
		intent.putExtra("buttonNeutId", buttonNeutId);
		intent.putExtra("buttonNegId", buttonNegId);
		intent.putExtra("inputType", inputType);
		intent.putExtra("showKeyboard", showKeyboard);
		intent.putExtra("helpOnly", helpOnly);
		intent.putExtra("showListWOSearch", showListWOSearch);
		intent.putExtra("searchType", searchType);
		intent.putExtra("showAMIds", showTranslation);
		intent.putExtra("summaryId", summaryId);
		intent.putExtra("hintId", hintId);
		activity.startActivityForResult(intent, reqCode);
	}

	//start the edit page for one or two input texts
	public static void editInputPage(Activity activity, int reqCode, boolean selectAll,
			CharSequence editTitleText, String summaryText, String editText,  
			String summaryText2, String editText2,
			int posButtonText, int midButtonText, int negButtonText, int editLowercase,
			boolean lineBreaks, boolean askForEmail,
			boolean showKeyboard, int helpId, int hintText, int hint2Text) {
				
		final boolean nodeName = false; 
		final boolean removeFirstMinus = false;
		final boolean removeSpacesAtEnd = false;
		
		Tools.logLineNumber("Alerts");
		Intent intent = new Intent(activity, _EditAndSelectPage.class);
		intent.putExtra("makeDialog", selectAll);
		intent.putExtra("editText", editText);
		intent.putExtra("editText2", editText2);
		intent.putExtra("inputType", editLowercase);
		intent.putExtra("titleText", editTitleText);
		intent.putExtra("summaryText", summaryText);
		intent.putExtra("summaryText2", summaryText2);
		// Always false on this page.
		intent.putExtra("ignoreDoubleDegree", removeFirstMinus);
		intent.putExtra("isNodeName", nodeName);
		intent.putExtra("editIsHtml", lineBreaks);
		intent.putExtra("autoSelect", false);
		intent.putExtra("askForEmail", askForEmail);
		intent.putExtra("showKeyboard", showKeyboard);
		intent.putExtra("removeSpacesAtEnd", removeSpacesAtEnd);
		intent.putExtra("buttonPosId", posButtonText);
		intent.putExtra("buttonNeutId", midButtonText);
		intent.putExtra("buttonNegId", negButtonText);
		intent.putExtra("helpId", helpId);
		intent.putExtra("hintId", hintText);
		intent.putExtra("hintId2", hint2Text);

		activity.startActivityForResult(intent, reqCode);
		
		// This page never sends sMoreSelections but still drops them, so pending selections do not
		// leak into a later editAndSelectPage call.
		sMoreSelections = null;//has been used up
		
	}//editInputPage

	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity, 
			final DialogInterface.OnDismissListener dList, int title, String editText, 
			boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, -1, editText, 
				InputType.TYPE_CLASS_TEXT, lineBreaks, helpId, hintId);
	}//editInputDialog one string
	
	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity, 
			final DialogInterface.OnDismissListener dList, CharSequence title, String editText, 
			boolean lineBreaks, int helpId, int hintId) {
		// -1 for diary and a null selections array mean no middle button and no list.
		editInputDialog(activity, dList, title, "", editText,
				R.string.ok_button, -1, R.string.cancel_button,
				InputType.TYPE_CLASS_TEXT, null, lineBreaks, helpId, hintId);
	}//editInputDialog one string

	//distribute the work among the parameters
	public static void editInputDialog (final Activity activity,
			final DialogInterface.OnDismissListener dList, int title, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, -1, editText,
				lowerCase, lineBreaks, helpId, hintId);
	}//editInputDialog one string
	
	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, CharSequence title, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		editInputDialog(activity, dList, title, "", editText,
				R.string.ok_button, -1, R.string.cancel_button,
				lowerCase, null, lineBreaks, helpId, hintId);
	}//editInputDialog one string

	//distribute the work among the parameters
	static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title, int message, String editText, 
			int lowerCase, boolean lineBreaks, int helpId, int hintId) {
		
		// A negative message id gives an empty summary. The overloads above pass -1 for this.
		final String msg = (message < 0) ? "" : activity.getString(message);
		editInputDialog(activity, dList, activity.getText(title), msg, editText,
				R.string.ok_button, -1, R.string.cancel_button,
				lowerCase, null, lineBreaks, helpId, hintId);
	}//editInputDialog two strings and two ints, without summary and line 2

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, CharSequence title, String message, String editText, 
			int ok, int diary, int cancel, int lowerCase, String selections[], 
			boolean lineBreaks, int helpId, int hintId) {
		
		editInputDialog(activity, dList, title, message, editText, "", "", ok, diary, cancel, 
				lowerCase, selections, false, lineBreaks, helpId, hintId, 0);
	}//editInputDialog two strings and four ints, without line 2

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title,  String editText,
			int message2, String editText2, int ok, int diary, int lowerCase,
			boolean lineBreaks, int helpId, int hintId, int hint2Id) {
		
		// -1 gives a single space here, not an empty string.
		final String msg2 = message2 != -1 ? activity.getString(message2) : " ";
		editInputDialog(activity, dList, activity.getText(title), "", editText,
				msg2, editText2, ok, diary, R.string.cancel_button,
				lowerCase, null, false, lineBreaks, helpId, hintId, hint2Id);
	}//editInputDialog with line 2, without summary
	
	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity,
			final DialogInterface.OnDismissListener dList, int title,  String editText,
			int ok, int diary, int cancel, int lowerCase,
			String[] selections, int helpId, int hintId) {
		
		// A title of -1 gives an empty title. onSponsor is true only on this path.
		editInputDialog(activity, dList, title == -1 ? "" : activity.getText(title), "", editText,
				"", "", ok, diary, cancel, lowerCase, selections, true, false, helpId, hintId, 0);
	}//editInputDialog with selections

	//distribute the work among the parameters
	public static void editInputDialog(final Activity activity, 
			final DialogInterface.OnDismissListener dList,
			CharSequence title, String text1,  String editText,
			String text2, String editText2,
			int ok, int diary, int cancel, int lowerCase,
			String[] selections, boolean onSponsor, 
			boolean lineBreaks, int helpId, int hintId, int hint2Id) {
		// Adds an empty string after editText2; every editInputDialog overload ends up here.
		editInputDialog(activity, dList, title, text1, editText, text2, editText2, "",
				ok, diary, cancel, lowerCase, selections, onSponsor, lineBreaks, helpId, hintId, hint2Id);
	}//editInputDialog two lines

    /**
     * Shows a text input dialog with an optional second field and optional item buttons and search
     * config. The result is left in sButtonResult, sTextResult and sTextResult2 for
     * onDismissListener. Button texts of 0 or less omit the positive and neutral buttons.
     */
    public static void editInputDialog(final Activity activity, DialogInterface.OnDismissListener onDismissListener,
                                       CharSequence title, String summary, String text1, String extraText,
                                       String text2, String fromWhat, int positiveButtonText, int neutralButtonText,
                                       int negativeButtonText, int inputType, final String[] items,
                                       boolean showConfig, boolean selectAll, final int helpId,
                                       int hint1, int hint2) {
        // sButtonResult holds BUTTON_UNDEFINED until a button sets it.
        sContext = activity; sButtonResult = BUTTON_UNDEFINED;
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // fill dialog with controls
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;

        if (showConfig && items != null) {
            layout = inflater.inflate(R.layout.edit_and_buttons_dialog, (ViewGroup)activity.findViewById(R.id.root_dialog));
            mConfigButton = (ImageButton)layout.findViewById(R.id.button_config);
            mCaseSensitiveCheck = (CheckBox)layout.findViewById(R.id.case_sensitive_check);
            mSearchModeButton = (Button)layout.findViewById(R.id.search_mode_button);
            mFieldsButton = (Button)layout.findViewById(R.id.fields_to_search_button);
            // fill UI
            mCaseSensitiveCheck.setChecked(mCaseSensitive);
            mSearchModeButton.setText(activity.getResources().getStringArray(R.array.search_mode_entries)[mSearchMode]);
            // A negative mSearchField is shown as entry 8 of sel_in_fields; any other value is
            // used as the index directly.
            mFieldsButton.setText(activity.getResources().getStringArray(R.array.sel_in_fields)[(mSearchField < 0 ? 8 : mSearchField)]);
            // While the config row stays hidden, the loop below makes the item buttons visible.
            boolean hideButtons = true;
            if (mConfigVisible) {
                hideButtons = false;
                mCaseSensitiveCheck.setVisibility(View.VISIBLE);
                mSearchModeButton.setVisibility(View.VISIBLE);
                mFieldsButton.setVisibility(View.VISIBLE);
            }
            // prepare buttons
            switch (items.length) {
            // Deliberate fall-through: a length of 10 or more enters at default and looks up
            // button_10 down to button_2, a length of 5 looks up button_5 down to button_2, and 1
            // only needs button_1 (fetched after the switch). A length of 0 also takes default,
            // but the loop below then touches nothing.
            case 1:
                break;
            default:
                mButtons[9] = (Button)layout.findViewById(R.id.button_10);
            case 9:
                mButtons[8] = (Button)layout.findViewById(R.id.button_9);
            case 8:
                mButtons[7] = (Button)layout.findViewById(R.id.button_8);
            case 7:
                mButtons[6] = (Button)layout.findViewById(R.id.button_7);
            case 6:
                mButtons[5] = (Button)layout.findViewById(R.id.button_6);
            case 5:
                mButtons[4] = (Button)layout.findViewById(R.id.button_5);
            case 4:
                mButtons[3] = (Button)layout.findViewById(R.id.button_4);
            case 3:
                mButtons[2] = (Button)layout.findViewById(R.id.button_3);
            case 2:
                mButtons[1] = (Button)layout.findViewById(R.id.button_2);
                break;
            }
            mButtons[0] = (Button)layout.findViewById(R.id.button_1);
            Alerts alerts = Alerts.mAlerts;
            Tools.tic();
            // At most ten item buttons exist, so items beyond index 9 are never shown. Each
            // button's tag is its item index 0..9, which stays apart from the tags 100..103 used
            // for the config controls.
            for (int i = 0; i < mButtons.length && i < items.length; i++) {
                mButtons[i].setOnClickListener(alerts);
                mButtons[i].setTag(Integer.valueOf(i));
                mButtons[i].setText(Tools.addIconsCurly(activity, items[i], 1));
                if (hideButtons) { mButtons[i].setVisibility(View.VISIBLE); }
                // Labels longer than 24 characters drop to 12 sp.
                if (items[i].length() > 24) { mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f); }
                try {
                    Drawable dr;
                    if (mDictDrawables != null && i < mDictDrawables.size() && (dr = mDictDrawables.get(i)) != null) {
                        // On screens under 6 inches the dictionary icon is resized to 60 before it
                        // is attached.
                        if (Tools.sScreenDiag < 6.0f) { dr = Tools.resize(activity, dr, 60); }
                        mButtons[i].setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                    }
                } catch (Exception e) {
                    // If loading the icon fails, the drawable is cleared so the button shows text
                    // only.
                    mButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    Tools.handleException(e, "item: "+items[i], false);
                }
            }
            Tools.toc(activity, "addButtons");
            mConfigButton.setVisibility(View.VISIBLE);
            mConfigButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The config controls and the item buttons are shown alternately. Closing the
                    // config resets case sensitivity, mode 2 and field -1, and brings the buttons
                    // back. Opening it hides the buttons.
                    boolean hideButtons = true;
                    if (mCaseSensitiveCheck != null && mCaseSensitiveCheck.getVisibility() == View.VISIBLE) {
                        hideButtons = false;
                        mCaseSensitiveCheck.setVisibility(View.GONE);
                        mCaseSensitiveCheck.setChecked(false);
                        mSearchModeButton.setVisibility(View.GONE);
                        mSearchModeButton.setText(R.string.part_of_field_button);
                        mFieldsButton.setVisibility(View.GONE);
                        mFieldsButton.setText(R.string.in_all_fields);
                        mSearchField = -1;
                        mSearchMode = 2;
                    } else {
                        mCaseSensitiveCheck.setVisibility(View.VISIBLE);
                        mSearchModeButton.setVisibility(View.VISIBLE);
                        mFieldsButton.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < mButtons.length && i < items.length; i++) {
                        mButtons[i].setVisibility(hideButtons ? View.GONE : View.VISIBLE);
                    }
                }
            });
            // Tags 100 to 103 mark the config button, checkbox, search mode button and fields
            // button.
            mConfigButton.setTag(Integer.valueOf(100));
            mCaseSensitiveCheck.setTag(Integer.valueOf(101));
            mSearchModeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // show search mode text
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(R.array.search_mode_entries, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Negative positions are ignored. The list dialog is dismissed either
                            // way.
                            if (item >= 0) {
                                mSearchMode = item;
                                mSearchModeButton.setText(activity.getResources().getStringArray(R.array.search_mode_entries)[item]);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.title_select_search_mode);
                    AlertDialog alertDialog = builder.create(); alertDialog.show();
                    // Must run after show() for the same reason.
                    rearrangeButtons(alertDialog, 1);
                }
            });
            mSearchModeButton.setTag(Integer.valueOf(102));
            mFieldsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // select fields
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(R.array.sel_in_fields, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item >= 0) {
                                mSearchField = (item < 8 ? item : -1);
                                mFieldsButton.setText(activity.getResources().getStringArray(R.array.sel_in_fields)[item]);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.title_select_fields);
                    AlertDialog alertDialog = builder.create(); alertDialog.show();
                    rearrangeButtons(alertDialog, 1);
                }
            });
            mFieldsButton.setTag(Integer.valueOf(103));
        } else {
            layout = inflater.inflate(R.layout.edit_dialog, (ViewGroup)activity.findViewById(R.id.root_dialog));
        }
        // add edits captions and content
        // title and icons
        mTitleLabel = (TextView)layout.findViewById(R.id.title_view);
        mTitleLabel.setOnTouchListener(Alerts.mAlerts);
        TextView summaryLabel = (TextView)layout.findViewById(R.id.summary_view);
        mEditText = (EditText)layout.findViewById(R.id.search_text);
        Tools.setEditTextBg(mEditText);
        mEditText.addTextChangedListener(new InputTextWatcher());
        mTitleLabel.setText(title);
        if (helpId != 0) {
            mTitleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_help, 0);
            mTitleLabel.setOnClickListener(new TextView.OnClickListener() {
                public void onClick(View v) {
                    CharSequence text = activity.getText(helpId);
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);
                    builder = prepareHelpTextWithLinkAndTranslation(activity, builder, mShowBlackOnWhite);
                    final boolean setOffline = sLinkStart != null;
                    twoButtons(activity, null, sHelpCaption, builder, sConfigText, setOffline, 0, R.string.ok_button, R.string.cancel_button);
                }
            });
        }
        // summary and extraText must not be null. An empty summary hides its label.
        if (!summary.equals("")) {
            summaryLabel.setText(summary);
        } else {
            summaryLabel.setVisibility(View.GONE);
        }
        // text 1
        mEditText.setText(text1); mEditText.setInputType(inputType);
        if (hint1 != 0) { mEditText.setHint(hint1); }
        // sTextResult starts as text1, so it has a value before any edit.
        sTextResult =text1; mEditText.requestFocus();
        // text 2
        final EditText editToSelect;
        if (!extraText.equals("")) {
            final View group = layout.findViewById(R.id.extra_group);
            if (group != null) { group.setVisibility(View.VISIBLE); }
            final TextView extra2Label = (TextView)layout.findViewById(R.id.extra_view);
            // Whitespace-only extraText still opens the extra group and the second field but
            // leaves its label hidden.
            if (extraText.trim().length() > 0) {
                extra2Label.setVisibility(View.VISIBLE);
                extra2Label.setText(extraText);
            }
            // The offline-dictionary hint shows only the label. No second field is created, and
            // selection stays on the first field.
            if (!extraText.equals(HINT_OFFLINE_DIC)) {
                mEditText2 = (EditText) layout.findViewById(R.id.replace_text);
                mEditText2.addTextChangedListener(new InputTextWatcher());
                Tools.setEditTextBg(mEditText2);
                mEditText2.setVisibility(View.VISIBLE);
                mEditText2.setInputType(inputType); sTextResult2 = text2;
                if (hint2 != 0) { mEditText2.setHint(hint2); }
                editToSelect = mEditText2;
                // keep the focus on the first text field
                mEditText.postDelayed(new Runnable() {
                    public void run() {
                        mEditText.requestFocus();
                    }
                }, 100);
                // show the example views
                if (!fromWhat.isEmpty() && Tools.sLastRegExFound != null) {
                    String replaceWhat = mEditText.getText().toString();
                    if (layout.findViewById(R.id.example_group) != null) {
                        group.setVisibility(View.VISIBLE);
                    }
                    mTextExample = (TextView) layout.findViewById(R.id.example_view);
                    mTextFrom = (TextView) layout.findViewById(R.id.from_view);
                    mTextTo = (TextView) layout.findViewById(R.id.to_view);
                    mTextFrom.setText(fromWhat);
                    mTextExample.setVisibility(View.VISIBLE);
                    mTextFrom.setVisibility(View.VISIBLE);
                    mTextTo.setVisibility(View.VISIBLE);
                    mEditText2.setText(text2);
                    // disable text field
                    mEditText.setEnabled(false);
                } else {
                    mEditText2.setText(text2);
                }
            } else {
                editToSelect = mEditText;
            }
        } else {
            // no other text field ->
            // select all in 1st text field
            editToSelect = mEditText;
        }
        // Text is selected at once only when selectAll is false and there is initial text, or in
        // demo mode. Otherwise, 50 ms after show, a synthetic down/up tap at (0,0) is sent to the
        // field before selecting, so the dialog is on screen when the tap arrives.
        if (!selectAll && (!text1.equals("") || Settings.sDemoMode)) {
            editToSelect.selectAll();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    long startTime = System.currentTimeMillis();
                    MotionEvent event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
                    editToSelect.dispatchTouchEvent(event);
                    event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                    editToSelect.dispatchTouchEvent(event);
                    editToSelect.selectAll();
                }
            }, 50);
        }
        builder.setView(layout).setCancelable(true);
        int countButtons = 0;
        // buttons
        if (positiveButtonText > 0) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Tools.hideKeyboard(activity);
                    // An empty text gives BUTTON_UNDEFINED even after the positive button, so the dismiss
                    // listener sees the same result as no choice. Otherwise only trailing spaces
                    // are stripped, not tabs or newlines. For example, "abc  " becomes "abc".
                    if (sTextResult.equals("")) {
                        sButtonResult = BUTTON_UNDEFINED;
                    } else {
                        sButtonResult = DialogInterface.BUTTON_POSITIVE;
                        while (sTextResult.endsWith(" ")) {
                            sTextResult = sTextResult.substring(0, sTextResult.length() - 1);
                        }
                        if (sTextResult2 != null) {
                            while (sTextResult2.endsWith(" ")) {
                                sTextResult2 = sTextResult2.substring(0, sTextResult2.length() - 1);
                            }
                        }
                    }
                }
            });
            ++countButtons;
        }
        if (neutralButtonText > 0) {
            // Without items the neutral button reports -3 and cancels. With the config row it only
            // reports -3 and relies on the default dismiss. Otherwise it opens a selection over
            // the items under command code 57 and keeps the caller's dismiss listener for that
            // next step.
            if (items == null) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                        dialog.cancel();
                    }
                });
            } else if (showConfig) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                    }
                });
            } else {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        mComCode = 57;
                        mOnDismissListener = onDismissListener;
                        Alerts.selectionDialog(activity, Alerts.mAlerts, 0, items, true);
                    }
                });
            }
            ++countButtons;
        }
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Tools.hideKeyboard(activity);
                sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                dialog.cancel();
            }
        });
        ++countButtons;
        // The dismiss listener runs for every way of closing, so it has to read sButtonResult and
        // sTextResult rather than learn which button was pressed.
        mAlert = builder.create(); mAlert.setOnDismissListener(onDismissListener);
        // With the config row and more than two item buttons, the dialog is pinned to the top of
        // the screen.
        if (showConfig && items != null && items.length > 2) {
          Window window = mAlert.getWindow();
          WindowManager.LayoutParams wlp = window.getAttributes();
          wlp.gravity = Gravity.TOP;
          window.setAttributes(wlp);
        }
        mAlert.show();
        // Dialog buttons exist only after show(), so rearranging has to follow it. countButtons is
        // 1 to 3, because the negative button is always added.
        rearrangeButtons(mAlert, countButtons);
    }

    /**
     * Shows the card wizard with web, photo, audio and translation buttons for node. Its dialog is
     * kept in mWizardAlert, apart from mAlert.
     */
    public static void cardWizardDialog(final Activity activity, DialogInterface.OnDismissListener onDismissListener,
            CardTopNode rootNode, CardNode node) {
        // Set here so the help for this dialog is the card wizard text.
        sContext = activity; sHelpId = R.string.card_wizard_help;
        sButtonResult = BUTTON_UNDEFINED;
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); mExternalSearchPackageNames = null;
        // fill dialog with controls
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.card_wizard_dialog,(ViewGroup)activity.findViewById(R.id.root_dialog));
        ImageButton addCardButton = (ImageButton)layout.findViewById(R.id.add_card_button);
        ImageButton webButton = (ImageButton)layout.findViewById(R.id.web_button);
        webButton.setOnClickListener(Alerts.mAlerts);
        ImageButton cameraButton = (ImageButton)layout.findViewById(R.id.take_photo_button);
        cameraButton.setOnClickListener(Alerts.mAlerts);
        ImageButton recordButton = (ImageButton)layout.findViewById(R.id.record_audio_button);
        recordButton.setOnClickListener(Alerts.mAlerts);
        // A fresh list, so icons from an earlier call are not matched by index to item buttons.
        mDictDrawables = new ArrayList<Drawable>();
        // get the dictionaries
        getOdaaDictionaries(activity, rootNode, node.getFullName(), false, 0, null, null);
        final ImageButton dictionaryButton = (ImageButton)layout.findViewById(R.id.translate_button);
        final ImageButton nativeButton = (ImageButton)layout.findViewById(R.id.translate_native_button);
        final ImageButton foreignButton = (ImageButton)layout.findViewById(R.id.translate_foreign_button);
        final String lang1 = node.getLanguage1(), lang2 = node.getLanguage2(),
                lang2checked = validate2ndLang(lang2, lang1);
        try {
            @SuppressWarnings("unused")
            int numDicts = Alerts.sDictionaries.length;
            // Separate direction buttons need a non-top node, both languages, wizMod of at least 2
            // and exactly two dictionaries. Anything else keeps the single dictionary button with
            // tag 15.
            if (node instanceof CardTopNode || lang1.equals("") || lang2checked.equals("") ||
                    node.getWizMod() < 2 || Alerts.sDictionaries == null ||
                    Alerts.sDictionaries.length != 2) {
                // "normal" translation dictionaries
                dictionaryButton.setOnClickListener(Alerts.mAlerts);
                dictionaryButton.setTag(Integer.valueOf(15));
            } else {
                // separate buttons for both translation directions
                nativeButton.setOnClickListener(Alerts.mAlerts);
                foreignButton.setOnClickListener(Alerts.mAlerts);
                dictionaryButton.setVisibility(View.GONE);
                nativeButton.setTag(Integer.valueOf(16));
                foreignButton.setTag(Integer.valueOf(17));
                // sPackageIdxs must have at least two entries. Index 0 gates lang1 to lang2, index
                // 1 the reverse. A negative index leaves that button hidden.
                if (Alerts.sPackageIdxs[0] >= 0) {
                    nativeButton.setVisibility(View.VISIBLE);
                    nativeButton.setImageBitmap(getTranslationIcon(activity, lang1, lang2checked));
                }
                if (Alerts.sPackageIdxs[1] >= 0) {
                    foreignButton.setVisibility(View.VISIBLE);
                    foreignButton.setImageBitmap(getTranslationIcon(activity, lang2checked, lang1));
                }
            }
        } catch (Exception e) {
            // Builds a log line recording which of node, lang1 and lang2checked were null when the
            // failure happened.
            String text;
            if (node != null) {
                if (lang1 != null) {
                    text = "node != null, Lang1 != null, ";
                } else {
                    text = "node != null, Lang1 == null, ";
                }
                if (lang2checked != null) {
                    text += "Lang2 != null, ";
                } else {
                    text += "Lang2 == null, ";
                }
            } else {
                text = "node == null";
            }
            Tools.logProg(text);
            Tools.handleException(e);
        }
        // Tags 10 and 12 to 17 identify the wizard controls handled by the shared Alerts listener.
        webButton.setTag(Integer.valueOf(12));
        cameraButton.setTag(Integer.valueOf(13));
        recordButton.setTag(Integer.valueOf(14));
        mTitleLabel = (TextView)layout.findViewById(R.id.title_view);
        mTitleLabel.setOnClickListener(Alerts.mAlerts); mTitleLabel.setTag(Integer.valueOf(10));
        mTitleLabel.setOnTouchListener(Alerts.mAlerts);
        TextView summaryLabel = (TextView)layout.findViewById(R.id.summary_view);
        mEditText = (EditText)layout.findViewById(R.id.search_text);
        mEditText.setHint("first text field");
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        Tools.setEditTextBg(mEditText);
        // The wizard starts with an empty result, unlike editInputDialog, which starts from text1.
        sTextResult = "";
        // Taps the field once it is shown; unlike editInputDialog nothing is selected afterwards.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // tap into the text field
                long startTime = System .currentTimeMillis();
                MotionEvent event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, 0.0f ,0.0f, 0);
                mEditText.dispatchTouchEvent(event);
                event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                mEditText.dispatchTouchEvent(event);
            }
        }, 50);
        builder.setView(layout).setCancelable(true);
        mWizardAlert = builder.create();
        mWizardAlert.setOnDismissListener(onDismissListener);
        mWizardAlert.show();
    }

    /** Returns a bitmap with the flag for the given language code. */
    private static Bitmap getTranslationIcon(Context context, String langCode, String memoLang) {
        // For example, if Tools.getLangShortLower returns "de", the drawable looked up is
        // "flag_de_lg".
        String sIdentifier = "flag_" + Tools.getLangShortLower(langCode) + "_lg";
        // getIdentifier yields 0 when no drawable of that name exists.
        int resourceId = context.getResources().getIdentifier(sIdentifier, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /** The view tag holds the button code; 10 opens the help, 11..17 close the wizard dialog */
    @Override
    public void onClick(View view) {
        // The tag must be an Integer. The unboxing runs before the try block, so a view without a
        // tag throws out of this handler.
        int buttonCode = (Integer) view.getTag();
        sButtonResult = buttonCode;
        try {
            if (sContext != null) {
                // Code 10 opens the help on top and returns early, so mAlert is left open.
                if (buttonCode == 10) {
                    SpannableStringBuilder helpText = new SpannableStringBuilder(prepareHelpTextWithLink(sContext,
                            sHelpId));
                    oneButton(sContext, mAlerts, sHelpCaption, helpText, sConfigText, sLinkStart != null, 0,
                            sContext.getString(R.string.back_menu), null, null);
                    return;
                }
                // Codes 11..17 read mEditText and close mWizardAlert, so both must be set by
                // whoever showed the wizard.
                if (buttonCode > 10 && buttonCode < 18) {
                    sTextResult = mEditText.getText().toString();
                    if (sTextResult.equals("")) {
                        // these buttons need a non-empty input
                        if (sButtonResult > 11 && sButtonResult < 15 || sButtonResult > 15 && sButtonResult < 18) {
                            shortToast(sContext, R.string.info_edit_is_empty);
                            // Resets to "no result" while the wizard stays open for another try.
                            sButtonResult = BUTTON_UNDEFINED;
                            return;
                        }
                    }
                    mWizardAlert.dismiss();
                    return;
                }
            } else {
                // With no context, the dialog is not rebuilt. Control falls through to dismiss
                // mAlert below.
                mEditText.setText("Re-enter this dialog please...");
            }
            if (mAlert != null) {
                mAlert.dismiss();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /** Start a SelectionPage Activity */
    public static void selectionPage(Activity callingActivity, int titleId, int iconId, int helpId, String[] items, int requestCode) {
        Tools.logLineNumber("Alerts");
        Intent startIntent = new Intent(callingActivity, _SelectionPage.class);
        startIntent.putExtra("titleId", titleId);
        startIntent.putExtra("helpId", helpId);
        startIntent.putExtra("iconId", iconId);
        // The page lists the "selections" extra; its result text is read from the static sItems.
        startIntent.putExtra("selections", items);
        sItems = items;
        callingActivity.startActivityForResult(startIntent, requestCode);
    }

    /** Simple selection dialog with a title resource */
    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener alerts, int titleId, CharSequence[] items) {
        // A title id of 0 becomes an empty title, and the dialog is then shown without one.
        return selectionDialog(context, alerts, titleId == 0 ? "" : context.getString(titleId), items, true, 0);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                       SpannableStringBuilder[] items) {
        selectionDialog(context, dismissListener, "", items, true, 0);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                       CharSequence[] items, int animationId) {
        selectionDialog(context, dismissListener, titleId == 0 ? "" : context.getString(titleId), items, true, animationId);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                       CharSequence[] items, boolean spannable) {
        selectionDialog(context, dismissListener, titleId == 0 ? "" : context.getString(titleId), items, spannable, 0);
    }

    /** Copies the texts into sItems and inserts icons */
    private static CharSequence[] modifyTexts(Context context, CharSequence[] items, boolean spannable) {
        if (items == null) {
            return null;
        }

        int len = items.length;
        CharSequence[] modifiedTexts = new CharSequence[len];
        // Each call replaces sItems with a new array of plain strings, overwriting any list left
        // there by selectionPage.
        sItems = new String[len];

        // Only the first item decides. If it is already spanned, no item gets curly-brace icons.
        // An empty array leaves both arrays empty.
        boolean processIcons = (items.length > 0 && !(items[0] instanceof SpannableStringBuilder)
                && !(items[0] instanceof SpannedString));

        for (int i = 0; i < len; i++) {
            // A null element throws here.
            sItems[i] = items[i].toString();
            if (processIcons) {
                modifiedTexts[i] = Tools.addIconsCurly(context, sItems[i], 1);
            } else {
                modifiedTexts[i] = items[i];
            }

            // paint the label white
            if (spannable) {
                SpannableStringBuilder text = new SpannableStringBuilder(modifiedTexts[i]);
                // Opaque white in ARGB, covering the whole label.
                text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                modifiedTexts[i] = text;
            }
        }
        return modifiedTexts;
    }

    /** Use this alert box if only a simple selection is needed */
    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                       CharSequence title, String[] items) {
        // Unlike modifyTexts, a null array throws here.
        int len = items.length;
        CharSequence[] charItems = new CharSequence[len];
        for (int i = 0; i < len; i++) {
            charItems[i] = items[i];
        }
        selectionDialog(context, dismissListener, title, charItems, true, 0, 0, 0, 0, null);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                CharSequence[] items, boolean spannable) {
        selectionDialog(context, dismissListener, title, items, spannable, 0);
    }

    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                               String title, CharSequence[] items, boolean spannable, int animationId) {
        return selectionDialog(context, dismissListener, title, items, spannable, animationId, 0, 0, 0);
    }

    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              String title, CharSequence[] items, boolean spannable,
                                              int textButtonPosId, int textButtonNeutId, int textButtonNegId) {
        return selectionDialog(context, dismissListener, title, items, spannable, 0, textButtonPosId, textButtonNeutId, textButtonNegId, null);
    }

    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              String title, CharSequence[] items, boolean spannable, int animationId,
                                              int textButtonPosId, int textButtonNeutId, int textButtonNegId) {
        return selectionDialog(context, dismissListener, title, items, spannable, animationId, textButtonPosId, textButtonNeutId, textButtonNegId, null);
    }

    /**
     * Simple selection dialog, result in sIntResult and sTextResult. bgIds, when not null, holds
     * one background per row, drawn together with sGestureIcons.
     */
    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              CharSequence title, CharSequence[] items, boolean spannable, int animationId,
                                              int textButtonPosId, int textButtonNeutId, int textButtonNegId,
                                              ArrayList<Integer> bgIds) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        // Defaults stay in place when the dialog is cancelled or dismissed without a choice.
        sButtonResult = BUTTON_UNDEFINED;
        sTextResult = "";
        sIntResult = -1;
        // Called without white paint. It still refreshes sItems even when the raw items are shown.
        CharSequence[] modifiedItems = modifyTexts(context, items, false);
        int buttonCount = 0;

        if (textButtonPosId != 0) {
            alertbox.setPositiveButton(textButtonPosId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = DialogInterface.BUTTON_POSITIVE;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        if (textButtonNeutId != 0) {
            alertbox.setNeutralButton(textButtonNeutId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        if (textButtonNegId != 0) {
            alertbox.setNegativeButton(textButtonNegId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = DialogInterface.BUTTON_NEGATIVE;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        final boolean hasButtons = buttonCount > 0;

        // With spannable false, the raw items are shown and the icon-expanded copies are not used.
        alertbox.setItems(spannable ? modifiedItems : items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    sIntResult = which;
                    sTextResult = spannable ? modifiedItems[which].toString() : items[which].toString();
                    // ITEM_TAPPED lets the dismiss listener tell an item click apart from the positive
                    // button when buttons exist.
                    sButtonResult = hasButtons ? ITEM_TAPPED : DialogInterface.BUTTON_POSITIVE;
                } else {
                    sTextResult = "";
                }
                if (dismissListener != mAlerts) {
                    dialog.dismiss();
                }
            }
        });

        // A null title throws here. An empty one leaves the title bar out.
        if (title.length() > 0) {
            alertbox.setTitle(title);
        }

        // Handle dismiss event
        AlertDialog alert = alertbox.create();
        alert.setOnDismissListener(dismissListener);
        applyDialogPosition(alert);
        if (animationId != 0) {
            // Set before show so that the show animation already uses it.
            alert.getWindow().getAttributes().windowAnimations = animationId;
        }
        alert.show();

        if (buttonCount > 0) {
            // Runs after show, because the dialog buttons exist only once the dialog is shown.
            rearrangeButtons(alert, buttonCount);
        }
        decorateListRows(alert, bgIds, -1);

        return alert;
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                              CharSequence[] items, final int preSelection) {
        // As in selectionDialog, a title id of 0 gives a dialog without title.
        selectSingleItemDialog(context, dismissListener, titleId == 0 ? "" : context.getString(titleId), items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, CharSequence title,
                                              CharSequence[] items, final int preSelection) {
        selectSingleItemDialog(context, dismissListener, title, items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              CharSequence[] items, final int preSelection) {
        selectSingleItemDialog(context, dismissListener, "", items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              CharSequence[] items, final int preSelection, int comCode) {
        selectSingleItemDialog(context, dismissListener, "", items, preSelection, comCode, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                              CharSequence[] items, final int preSelection, int comCode) {
        selectSingleItemDialog(context, dismissListener, title, items, preSelection, comCode, 0, 0, 0);
    }

    public static void selectSingleItemDialog(final Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence title,
                                              final CharSequence[] items, final int preSelection, final int comCode, final int textButtonPosId,
                                              int textButtonNeutId, int textButtonNegId) {
        selectSingleItemDialog(context, dismissListener, title, items, preSelection, comCode, textButtonPosId, textButtonNeutId, textButtonNegId, null);
    }

    /**
     * bgIds, when not null, holds one background per row, drawn together with sGestureIcons. After
     * sUseSingleSelectHighlights the preselected row is highlighted.
     */
    public static void selectSingleItemDialog(final Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence title,
                                              final CharSequence[] items, final int preSelection, final int comCode, final int textButtonPosId,
                                              int textButtonNeutId, int textButtonNegId, ArrayList<Integer> bgIds) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        sButtonResult = BUTTON_UNDEFINED;
        sTextResult = "";
        sIntResult = -1;
        final CharSequence[] modifiedItems = modifyTexts(context, items, false);
        // Reset on every call. A caller may set it to false after this method returns, so that
        // item clicks keep the dialog open and the buttons report the clicked item.
        sDismissOnItemClick = true;
        alertbox.setCancelable(true);
        // A preSelection of -1 shows no item checked.
        alertbox.setSingleChoiceItems(modifiedItems, preSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    sIntResult = which;
                    sTextResult = modifiedItems[which].toString();
                    // Only the positive button decides between BUTTON_POSITIVE and ITEM_TAPPED.
                    sButtonResult = textButtonPosId == 0 ? DialogInterface.BUTTON_POSITIVE : ITEM_TAPPED;
                } else {
                    sTextResult = "";
                }
                if (comCode != 0) {
                    // A comCode of 0 leaves _ItemListPage.mComCode unchanged.
                    _ItemListPage.mComCode = comCode;
                }
                if (sDismissOnItemClick) {
                    dialog.dismiss();
                }
            }
        });

        if (!title.equals("")) {
            CharSequence spannText = Tools.addIconsCurly(context, new SpannableStringBuilder(title), 0);
            alertbox.setTitle(spannText);
        }

        final AlertDialog dialog;
        int buttonCount = 0;
        if (textButtonPosId != 0) {
            // Null listeners here and real ones attached in onShow stop the buttons from closing
            // the dialog on their own, so a handler can keep it open with a toast.
            alertbox.setPositiveButton(textButtonPosId, null);
            buttonCount++;
        }

        if (textButtonNeutId != 0) {
            alertbox.setNeutralButton(textButtonNeutId, null);
            buttonCount++;
        }

        if (textButtonNegId != 0) {
            alertbox.setNegativeButton(textButtonNegId, null);
            buttonCount++;
        }

        dialog = alertbox.create();
        dialog.setOnDismissListener(dismissListener);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (textButtonPosId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When item clicks dismiss the dialog, a button press can only happen
                            // before any item click, so it reports preSelection. Otherwise it
                            // reports the last clicked item.
                            sIntResult = sDismissOnItemClick ? preSelection : sIntResult;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            // With no item known, the button still closes the dialog, but with BUTTON_UNDEFINED
                            // instead of its own code.
                            sButtonResult = sIntResult >= 0 ? DialogInterface.BUTTON_POSITIVE : BUTTON_UNDEFINED;

                            if (!sDismissOnItemClick && sIntResult < 0) {
                                longToast(context,"Select item first.");
                            } else {
                                dialog.dismiss();
                            }

                        }
                    });
                }
                if (textButtonNeutId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sIntResult = sDismissOnItemClick ? preSelection : sIntResult;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            sButtonResult = sIntResult >= 0 ? DialogInterface.BUTTON_NEUTRAL : BUTTON_UNDEFINED;

                            if (!sDismissOnItemClick && sIntResult < 0) {
                                longToast(context, "Select item first.");
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                if (textButtonNegId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The negative button always reports preSelection and ignores any item
                            // clicked meanwhile.
                            sIntResult = preSelection;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            sButtonResult = sIntResult >= 0 ? DialogInterface.BUTTON_NEGATIVE : BUTTON_UNDEFINED;

                            // A negative button labelled with the cancel text may close without a
                            // selection.
                            if (!sDismissOnItemClick && sIntResult < 0 && textButtonNegId != R.string.cancel_button) {
                                longToast(context, "Select item first.");
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // sAnimationId applies to the next single-choice dialog only and is cleared once used.
        if (sAnimationId != 0) {
            dialog.getWindow().getAttributes().windowAnimations = sAnimationId;
            sAnimationId = 0;
        }
        applyDialogPosition(dialog);
        dialog.show();

        if (buttonCount > 0) {
            rearrangeButtons(dialog, buttonCount);
        }
        decorateListRows(dialog, bgIds, sUseSingleSelectHighlights ? preSelection : -1);
        sUseSingleSelectHighlights = false;
    }

    /**
     * Row decorations of a shown list dialog, drawn by onScroll: bgIds (one background per row, or
     * null), the one-shot sGestureIcons, and the highlight of row highlightRow (-1 for none).
     */
    private static void decorateListRows(final AlertDialog dialog, final ArrayList<Integer> bgIds, int highlightRow) {
        mBgs = bgIds;
        mGestureIcons = sGestureIcons;
        sGestureIcons = null;
        mHighlightRow = highlightRow;
        if (bgIds == null && mGestureIcons == null && highlightRow < 0)
            return;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                ListView lw = dialog.getListView();
                if (lw == null)
                    return;
                lw.setOnScrollListener(mAlerts);
                if (bgIds != null)
                    lw.setDivider(null);
            }
        }, 100);
    }


  public static void reuseCardsConfigDialog(final Context context, DialogInterface.OnDismissListener nextAction, int moText,
                                            final int moTextCM, final int moProgress, final int moFamily, final int moConfig, final int moTM,
                                            final boolean setPrefs) {
    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(context);
    sButtonResult = BUTTON_UNDEFINED;
    sTextResult = "";
    sIntResult = -1;
    @SuppressLint("InflateParams") View v = ((Activity) context).getLayoutInflater().
            inflate(R.layout.reuse_cards_config_dialog, (ViewGroup) ((Activity) context).findViewById(R.id.root_dialog));

    mTitleView = v.findViewById(R.id.title);

    // Edits are applied live as the radios change. setPrefs selects the persisted settings;
    // otherwise the FileIo merge-option fields are used. The incoming values are written first so
    // both targets start from the same state.
    if (setPrefs) {
      Settings.setMoText(moText);
      Settings.setMoTextCM(moTextCM);
      Settings.setMoProgress(moProgress);
      Settings.setMoFamily(moFamily);
      Settings.setMoConfig(moConfig);
      Settings.setMoTM(moTM);
    } else {
      FileIo.sMergeOptionsText = moText;
      FileIo.sMergeOptionsTextCM = moTextCM;
      FileIo.sMergeOptionsProgress = moProgress;
      FileIo.sMergeOptionsFamily = moFamily;
      FileIo.sMergeOptionsConfig = moConfig;
      FileIo.sMergeOptionsTM = moTM;
    }

    v.findViewById(R.id.help_button).setOnClickListener(view -> showHelpText(context, R.string.reuse_help));

    RadioGroup textGroup = v.findViewById(R.id.merge_text_radio_group);
    final ViewGroup mergeTextCmGroup = v.findViewById(R.id.merge_text_cm_group);
    final Button mergeTextCmButton = mergeTextCmGroup.findViewById(R.id.merge_text_cm_button);
    RadioGroup progressGroup = v.findViewById(R.id.merge_progress_radio_group);
    RadioGroup familyGroup = v.findViewById(R.id.update_family_radio_group);
    RadioGroup configGroup = v.findViewById(R.id.update_config_radio_group);
    RadioGroup groupTM = v.findViewById(R.id.update_tm_radio_group);
    if (setPrefs) {
      v.findViewById(R.id.update_tm_label).setVisibility(View.GONE);
      groupTM.setVisibility(View.GONE);
    }

    // Stored values are positions in these arrays, since the initial check uses each value as an
    // index. Valid ranges are 0..2, except config, which is 0..1.
    final int[] radiosText = {R.id.text1, R.id.text2, R.id.text3};
    final int[] radiosProgress = {R.id.progress1, R.id.progress2, R.id.progress3};
    final int[] radiosFamily = {R.id.family1, R.id.family2, R.id.family3};
    final int[] radiosConfig = {R.id.config1, R.id.config2};
    final int[] radiosTM = {R.id.tm1, R.id.tm2, R.id.tm3};

    textGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        int val = Tools.findInInts(radiosText, checkedId);
        if (setPrefs)
          Settings.setMoText(val);
        else
          FileIo.sMergeOptionsText = val;
        // The change-marks button only applies to text option 2.
        mergeTextCmGroup.setVisibility(val == 2 ? View.VISIBLE : View.GONE);
      }
    });

    mergeTextCmButton.setOnClickListener(view -> Alerts.selectSingleItemDialog(context,
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                if (Alerts.isPositive()) {
                  // sIntResult is an index into mo_text_cm_entries and is set by the single-item
                  // dialog just closed.
                  mergeTextCmButton.setText(context.getResources().getStringArray(R.array.mo_text_cm_entries)[sIntResult]);
                  if (setPrefs)
                    Settings.setMoTextCM(sIntResult);
                  else
                    FileIo.sMergeOptionsTextCM = sIntResult;
                }
              }
            }, R.string.gen_change_marks_text, context.getResources().getStringArray(R.array.mo_text_cm_entries),
            setPrefs ? Settings.getMoTextCM(context) : FileIo.sMergeOptionsTextCM));

    progressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoProgress(Tools.findInInts(radiosProgress, checkedId));
        else
          FileIo.sMergeOptionsProgress = Tools.findInInts(radiosProgress, checkedId);
      }
    });

    familyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoFamily(Tools.findInInts(radiosFamily, checkedId));
        else
          FileIo.sMergeOptionsFamily = Tools.findInInts(radiosFamily, checkedId);
      }
    });

    configGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoConfig(Tools.findInInts(radiosConfig, checkedId));
        else
          FileIo.sMergeOptionsConfig = Tools.findInInts(radiosConfig, checkedId);
      }
    });

    groupTM.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoTM(Tools.findInInts(radiosTM, checkedId));
        else
          FileIo.sMergeOptionsTM = Tools.findInInts(radiosTM, checkedId);
      }
    });

    ((RadioButton) v.findViewById(radiosText[moText])).setChecked(true);
    mergeTextCmButton.setText(context.getResources().getStringArray(R.array.mo_text_cm_entries)[moTextCM]);
    // Visibility is also set directly here, because the listener only runs when the checked radio
    // changes.
    mergeTextCmGroup.setVisibility(moText == 2 ? View.VISIBLE : View.GONE);
    ((RadioButton) v.findViewById(radiosProgress[moProgress])).setChecked(true);
    ((RadioButton) v.findViewById(radiosFamily[moFamily])).setChecked(true);
    ((RadioButton) v.findViewById(radiosConfig[moConfig])).setChecked(true);
    ((RadioButton) v.findViewById(radiosTM[moTM])).setChecked(true);

    int positive = 0;
    int neutral = 0;
    int negative = 0;
    int numButtons = 0;
    positive = setPrefs ? R.string.ok_button : R.string.continue_button;
    // Defaults are only offered in settings mode; merge mode has no neutral button.
    neutral = setPrefs ? R.string.default_button : 0;
    negative = R.string.cancel_button;

    if (positive != 0) {
      numButtons++;
      alertDialogBuilder1.setPositiveButton(positive, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_POSITIVE;
          dialog.dismiss();
        }
      });
    }

    if (neutral != 0) {
      numButtons++;
      alertDialogBuilder1.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEUTRAL;
          if (setPrefs) {
            // Default values are text 1, change marks 4, progress 0, family 0, config 0 and TM 2.
            Settings.setMoText(Integer.parseInt("1"));
            Settings.setMoTextCM(Integer.parseInt("4"));
            Settings.setMoProgress(Integer.parseInt("0"));
            Settings.setMoFamily(Integer.parseInt("0"));
            Settings.setMoConfig(Integer.parseInt("0"));
            Settings.setMoTM(Integer.parseInt("2"));
          }
          dialog.dismiss();
        }
      });
    }

    if (negative != 0) {
      numButtons++;
      alertDialogBuilder1.setNegativeButton(negative, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEGATIVE;
          // Cancel writes back the values passed in, undoing every live edit made while the dialog
          // was open.
          if (setPrefs) {
            Settings.setMoText(moText);
            Settings.setMoTextCM(moTextCM);
            Settings.setMoProgress(moProgress);
            Settings.setMoFamily(moFamily);
            Settings.setMoConfig(moConfig);
            Settings.setMoTM(moTM);
          } else {
            FileIo.sMergeOptionsText = moText;
            FileIo.sMergeOptionsTextCM = moTextCM;
            FileIo.sMergeOptionsProgress = moProgress;
            FileIo.sMergeOptionsFamily = moFamily;
            FileIo.sMergeOptionsConfig = moConfig;
            FileIo.sMergeOptionsTM = moTM;
          }
          dialog.dismiss();
        }
      });
    }

    alertDialogBuilder1.setView(v);
    AlertDialog dialog1 = alertDialogBuilder1.create();
    // nextAction runs on every dismissal, including cancel. It tells the cases apart through
    // sButtonResult.
    dialog1.setOnDismissListener(nextAction);
    dialog1.show();
    // The buttons exist only after show(), so rearranging must come after it.
    if (numButtons > 0) rearrangeButtons(dialog1, numButtons);
  }

  /** A help icon for a custom dialog view; the help text helpId opens on top of the dialog. */
  private static ImageButton helpButton(final Context context, final int helpId) {
    ImageButton button = new ImageButton(context);
    button.setImageResource(R.drawable.ic_action_help);
    button.setBackgroundResource(R.drawable.none);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The help dialog leaves its own button result and command code behind; the dialog
        // underneath gets its values back.
        final int buttonResult = sButtonResult;
        final int comCode = _ItemListPage.mComCode;
        showContextHelp(context, new DialogInterface.OnDismissListener() {
          public void onDismiss(DialogInterface dialog) {
            sButtonResult = buttonResult;
            _ItemListPage.mComCode = comCode;
          }
        }, helpId);
      }
    });
    return button;
  }

  /** The numbers (from 1) of the extra buttons set in flags: 27 gives "1245", or "1, 2, 4, 5" when not compact. */
  public static CharSequence buildOptionsString(Context context, int flags, boolean inherited, int color,
                                                boolean compact, boolean inBrackets) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      if ((flags & (1 << i)) != 0)
        sb.append(sb.length() > 0 && !compact ? ", " : "").append(i + 1);
    }
    if (sb.length() == 0)
      sb.append(context.getString(R.string.none_button));
    if (inBrackets)
      sb.insert(0, '(').append(')');
    // Drawn in color, and in italics when the flags are inherited.
    SpannableStringBuilder result = new SpannableStringBuilder(sb);
    result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (inherited)
      result.setSpan(new StyleSpan(Typeface.ITALIC), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return result;
  }

  /**
   * Answer mode and extra button flags in one dialog. selectedMode -2 means inherited; the first
   * row then names answerMode, the mode that is inherited. After OK, sIntResult holds the mode
   * (-2 for inherited) and sIntResult2 the flags (-2 for inherited); otherwise both are -1.
   */
  public static void selectAnswerModeDialog(Context context, final DialogInterface.OnDismissListener dismissListener,
                                            int selectedMode, int answerMode, int extraButtonFlags,
                                            int parentFlags, boolean flagsInherited) {
    String[] modes = context.getResources().getStringArray(R.array.answer_mode_entries);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    final RadioGroup group = new RadioGroup(context);
    // Radio button ids: 1 is the inherited row, mode m has id m + 2.
    for (int i = -1; i < modes.length; i++) {
      RadioButton radioButton = new RadioButton(context);
      radioButton.setId(i + 2);
      radioButton.setText(i >= 0 ? modes[i] : "Inherited: " + (answerMode >= 0 && answerMode < modes.length ? modes[answerMode] : ""));
      group.addView(radioButton);
    }
    group.check(selectedMode == -2 ? 1 : selectedMode + 2);
    layout.addView(group);

    final CheckBox inheritBox = new CheckBox(context);
    inheritBox.setText(new SpannableStringBuilder("Inherited extra buttons ").append(
            buildOptionsString(context, parentFlags, true, context.getResources().getColor(R.color.dlg_text), true, true)));
    inheritBox.setChecked(flagsInherited);
    layout.addView(inheritBox);
    final CheckBox[] flagBoxes = new CheckBox[7];
    for (int i = 0; i < flagBoxes.length; i++) {
      flagBoxes[i] = new CheckBox(context);
      flagBoxes[i].setText("Extra button " + (i + 1));
      flagBoxes[i].setChecked((extraButtonFlags & (1 << i)) != 0);
      flagBoxes[i].setEnabled(!flagsInherited);
      layout.addView(flagBoxes[i]);
    }
    inheritBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (CheckBox box : flagBoxes)
          box.setEnabled(!isChecked);
      }
    });
    android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
    scrollView.addView(layout);

    threeButtons(context, new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        sIntResult = -1;
        sIntResult2 = -1;
        if (isPositive()) {
          int id = group.getCheckedRadioButtonId();
          sIntResult = id == 1 ? -2 : id >= 2 ? id - 2 : -1;
          int flags = 0;
          for (int i = 0; i < flagBoxes.length; i++)
            if (flagBoxes[i].isChecked())
              flags |= 1 << i;
          sIntResult2 = inheritBox.isChecked() ? -2 : flags;
        }
        if (dismissListener != null)
          dismissListener.onDismiss(dialog);
      }
    }, context.getString(R.string.answer_mode_text), scrollView, 0, R.string.ok_button, 0, R.string.cancel_button);
  }

  /**
   * Composes play steps from the step letters of Tools.expandPlaySteps. steps is shown first,
   * letters in excludedSteps are not offered, the reset arrow goes back to originalSteps, and the
   * neutral button chooses the inherited steps defaultSteps. sTextResult after OK: the steps, "n"
   * for none; after neutral: ""; otherwise null.
   */
  public static void selectPlayStepsDialog(Context context, final DialogInterface.OnDismissListener dismissListener, int titleId,
                                           String steps, String excludedSteps, final String originalSteps, String defaultSteps) {
    final StringBuilder current = new StringBuilder(steps == null ? "" : steps);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    final TextView stepsView = new TextView(context);
    stepsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    stepsView.setText(Html.fromHtml(Tools.expandPlaySteps(current.toString())));
    layout.addView(stepsView);
    TextView defaultView = new TextView(context);
    defaultView.setText(Html.fromHtml("<small>" + context.getString(R.string.default_button) + ": "
            + Tools.expandPlaySteps(defaultSteps == null ? "" : defaultSteps) + "</small>"));
    layout.addView(defaultView);

    String letters = "TtSsPRWipMQID\u232b\u21ba";
    LinearLayout row = null;
    int n = 0;
    for (int i = 0; i < letters.length(); i++) {
      final char letter = letters.charAt(i);
      if (excludedSteps != null && excludedSteps.indexOf(letter) >= 0)
        continue;
      if (n++ % 3 == 0) {
        row = new LinearLayout(context);
        layout.addView(row);
      }
      Button button = new Button(context);
      button.setAllCaps(false);
      // The last two keys delete the last step and go back to the original steps.
      button.setText(letter == '\u232b' || letter == '\u21ba' ? String.valueOf(letter)
              : Html.fromHtml(Tools.expandPlaySteps(String.valueOf(letter))));
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (letter == '\u232b') {
            if (current.length() > 0)
              current.setLength(current.length() - 1);
          } else if (letter == '\u21ba') {
            current.setLength(0);
            current.append(originalSteps == null ? "" : originalSteps);
          } else
            current.append(letter);
          stepsView.setText(Html.fromHtml(Tools.expandPlaySteps(current.toString())));
        }
      });
      row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }
    android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
    scrollView.addView(layout);

    sTextResult = null;
    threeButtons(context, new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        if (isPositive())
          sTextResult = current.length() == 0 ? "n" : current.toString();
        else
          sTextResult = isNeutral() ? "" : null;
        if (dismissListener != null)
          dismissListener.onDismiss(dialog);
      }
    }, context.getString(titleId), scrollView, 0, R.string.ok_button, R.string.default_button, R.string.cancel_button);
  }

  /**
   * Picks one of the extra columns (Tools.sExtraShows), current preselected, alphabetically
   * sorted behind the first entry when sortItems is set. The choice comes back as text in
   * sTextResult (and its row in sIntResult); it stays "" when the dialog is left otherwise.
   */
  public static void selectFilterOperationDialog(final Context context, DialogInterface.OnDismissListener dismissListener,
                                                 String title, String current, boolean sortItems, final int helpId) {
    final String[] items = Tools.sExtraShows.clone();
    if (sortItems && items.length > 1)
      Arrays.sort(items, 1, items.length, String.CASE_INSENSITIVE_ORDER);
    sTextResult = "";
    sIntResult = -1;
    sButtonResult = BUTTON_UNDEFINED;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (title != null && !title.isEmpty())
      builder.setTitle(title);
    builder.setSingleChoiceItems(items, Tools.findInStrings(items, current), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
          sIntResult = which;
          sTextResult = items[which];
          sButtonResult = ITEM_TAPPED;
          dialog.dismiss();
        }
      }
    });
    if (helpId != 0) {
      builder.setNeutralButton(R.string.help_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          sButtonResult = DialogInterface.BUTTON_NEUTRAL;
          showHelpText(context, helpId);
        }
      });
    }
    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        sButtonResult = DialogInterface.BUTTON_NEGATIVE;
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(dismissListener);
    applyDialogPosition(dialog);
    dialog.show();
    changeDialogBg(dialog);
  }

  /**
   * Line properties, one row each: line width, border width, arrow start, arrow end, line type,
   * and (per item) the line parameter. A row with value -2 is left out, the parameter row also
   * with -1000. A row counts only when its box is ticked; unticked, it shows its default from
   * defaultValues. Every change is reported in sIntResults and sCheckedResults and previewed with
   * runnable; the caller keeps or undoes it after the dialog.
   */
  public static void linePropsDialog(final Context context, final DialogInterface.OnDismissListener dismissListener,
                                     final Runnable runnable, Spanned title, int[] actualValues, final int[] defaultValues,
                                     boolean[] defaultValuesFlags, boolean perItem, int helpId) {
    final String[] names = {"Line Width", "Border Width", "Arrow Start", "Arrow End", "Line Type", "Line Shape"};
    final String[][] entries = {
            context.getResources().getStringArray(R.array.annotate_border_width_entries),
            context.getResources().getStringArray(R.array.annotate_border_width_entries),
            context.getResources().getStringArray(R.array.annotate_arrow_start_entries),
            context.getResources().getStringArray(R.array.annotate_arrow_end_entries),
            context.getResources().getStringArray(R.array.annotate_line_type_entries)};
    sIntResults = new int[names.length];
    sCheckedResults = new boolean[names.length];
    sIntResult = 0;
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    if (helpId != 0)
      layout.addView(helpButton(context, helpId));
    for (int r = 0; r < names.length; r++) {
      final int row = r;
      if (row >= actualValues.length || actualValues[row] == -2 || row == 5 && (!perItem || actualValues[row] == -1000))
        continue;
      boolean isDefault = defaultValuesFlags != null && row < defaultValuesFlags.length && defaultValuesFlags[row];
      sIntResults[row] = Math.max(0, actualValues[row]);
      sCheckedResults[row] = !isDefault;
      LinearLayout line = new LinearLayout(context);
      line.setGravity(Gravity.CENTER_VERTICAL);
      final CheckBox box = new CheckBox(context);
      box.setText(names[row]);
      box.setChecked(!isDefault);
      line.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
      if (row < 5) {
        final Button value = new Button(context);
        value.setAllCaps(false);
        value.setText(entries[row][sIntResults[row] % entries[row].length]);
        value.setTypeface(null, isDefault ? Typeface.ITALIC : Typeface.NORMAL);
        // A tap steps to the next entry and ticks the box.
        value.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            sIntResults[row] = (sIntResults[row] + 1) % entries[row].length;
            value.setText(entries[row][sIntResults[row]]);
            value.setTypeface(null, Typeface.NORMAL);
            box.setChecked(true);
            runnable.run();
          }
        });
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sCheckedResults[row] = isChecked;
            if (!isChecked && defaultValues != null && row < defaultValues.length && defaultValues[row] >= 0) {
              sIntResults[row] = defaultValues[row] % entries[row].length;
              value.setText(entries[row][sIntResults[row]]);
              value.setTypeface(null, Typeface.ITALIC);
            }
            runnable.run();
          }
        });
        line.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
      } else {
        // The line parameter bends the line by -100 to 100 percent.
        android.widget.SeekBar seekBar = new android.widget.SeekBar(context);
        seekBar.setMax(200);
        seekBar.setProgress(Math.max(-100, Math.min(100, actualValues[row])) + 100);
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              sIntResults[row] = progress - 100;
              box.setChecked(true);
            }
          }
          public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
          }
          public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            runnable.run();
          }
        });
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sCheckedResults[row] = isChecked;
          }
        });
        line.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
      }
      layout.addView(line);
    }
    threeButtons(context, dismissListener, title, layout, 0, R.string.ok_button, 0, R.string.cancel_button);
  }

  /**
   * A row of buttons, one per name, each showing its value: a colour such as "#ff0000" as its
   * background, other values as text; iconIds (may be null) put an icon on the buttons, and
   * values flagged in defaultValuesFlags are inherited and shown in italics. A tap reports the
   * name in sTextResult, its index in sIntResult and the title in sTitle (ITEM_TAPPED);
   * otherwise sTextResult stays "".
   */
  public static void horButtonsDialog(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence title,
                                      final String[] names, String[] values, int[] iconIds, boolean[] defaultValuesFlags, int helpId) {
    sTextResult = "";
    sIntResult = -1;
    sTitle = title.toString();
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    final AlertDialog[] dialog = new AlertDialog[1];
    for (int i = 0; i < names.length; i++) {
      final int idx = i;
      Button button = new Button(context);
      button.setAllCaps(false);
      String value = values != null && i < values.length ? values[i] : "";
      SpannableStringBuilder text = new SpannableStringBuilder(names[i]);
      try {
        int color = Color.parseColor(value);
        button.setBackgroundColor(color);
        // Dark colours get white text, light ones black.
        button.setTextColor(Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000 ? Color.WHITE : Color.BLACK);
      } catch (Exception e) {
        if (!value.isEmpty())
          text.append("\n").append(value);
      }
      if (defaultValuesFlags != null && i < defaultValuesFlags.length && defaultValuesFlags[i])
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      button.setText(text);
      if (iconIds != null && i < iconIds.length && iconIds[i] != 0)
        button.setCompoundDrawablesWithIntrinsicBounds(0, iconIds[i], 0, 0);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          sIntResult = idx;
          sTextResult = names[idx];
          sButtonResult = ITEM_TAPPED;
          dialog[0].dismiss();
        }
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
      params.setMargins(4, 4, 4, 4);
      layout.addView(button, params);
    }
    if (helpId != 0)
      layout.addView(helpButton(context, helpId));
    dialog[0] = threeButtons(context, dismissListener, title, layout, 0, 0, 0, R.string.cancel_button);
  }

  /**
   * Reorders items by dragging them up and down (names, when not empty, are shown after the
   * items; numbered puts the position in front). After OK, sStringsResult holds the values in
   * the new order and sIntResults the original index of each row.
   */
  public static void dragNDropDialog(Context context, final DialogInterface.OnDismissListener dismissListener, int titleId,
                                     final String[] items, final String[] names, final String[] values, final boolean numbered, int helpId) {
    final ArrayList<Integer> order = new ArrayList<>();
    final LinearLayout list = new LinearLayout(context);
    list.setOrientation(LinearLayout.VERTICAL);
    final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
    for (int i = 0; i < items.length; i++) {
      order.add(i);
      TextView row = new TextView(context);
      row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
      row.setPadding(padding, padding, padding, padding);
      row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_move_vert_shadow, 0);
      list.addView(row);
    }
    // Row texts follow the order; rebuilt after every move.
    final Runnable showRows = new Runnable() {
      public void run() {
        for (int i = 0; i < order.size(); i++) {
          int idx = order.get(i);
          String name = names != null && idx < names.length && !names[idx].isEmpty() ? "  (" + names[idx] + ")" : "";
          ((TextView) list.getChildAt(i)).setText((numbered ? (i + 1) + ". " : "") + items[idx] + name);
        }
      }
    };
    showRows.run();
    list.setOnTouchListener(new View.OnTouchListener() {
      int dragged = -1;

      public boolean onTouch(View v, MotionEvent event) {
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
          View child = list.getChildAt(i);
          if (event.getY() >= child.getTop() && event.getY() < child.getBottom())
            row = i;
        }
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            dragged = row;
            if (row >= 0) {
              // The scroll view must not take over the drag.
              list.getParent().requestDisallowInterceptTouchEvent(true);
              list.getChildAt(row).setBackgroundResource(Tools.sButtonColorId);
            }
            return true;
          case MotionEvent.ACTION_MOVE:
            if (dragged >= 0 && row >= 0 && row != dragged) {
              View child = list.getChildAt(dragged);
              list.removeViewAt(dragged);
              list.addView(child, row);
              order.add(row, order.remove(dragged));
              dragged = row;
              showRows.run();
            }
            return true;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            if (dragged >= 0)
              list.getChildAt(dragged).setBackgroundResource(0);
            dragged = -1;
            return true;
        }
        return false;
      }
    });
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    if (helpId != 0)
      layout.addView(helpButton(context, helpId));
    android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
    scrollView.addView(list);
    layout.addView(scrollView);

    threeButtons(context, new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        sStringsResult = new String[order.size()];
        sIntResults = new int[order.size()];
        for (int i = 0; i < order.size(); i++) {
          sIntResults[i] = order.get(i);
          sStringsResult[i] = values[order.get(i)];
        }
        if (dismissListener != null)
          dismissListener.onDismiss(dialog);
      }
    }, context.getString(titleId), layout, 0, R.string.ok_button, 0, R.string.cancel_button);
  }

  /**
   * Shows bitmap with the frame of a CropImage, whose markers are dragged to crop. The frame is
   * kept in sCropImage and the bitmap in sBmpResult; after OK the caller takes
   * sCropImage.getCroppedImage().
   */
  public static void cropImageDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                     Bitmap bitmap, int idStrPositive, int idStrNeutral, int idStrNegative) {
    sBmpResult = bitmap;
    sCropImage = new CropImage(context, bitmap);
    final ImageView imageView = new ImageView(context);
    // CropImage maps touches as if its drawing filled the whole view.
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    imageView.setAdjustViewBounds(true);
    imageView.setImageBitmap(sCropImage.draw(imageView));
    imageView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            sCropImage.updateTouchIndex(v, event.getX(), event.getY());
            return true;
          case MotionEvent.ACTION_MOVE:
            sCropImage.moveMarker(imageView, event.getX(), event.getY());
            return true;
          case MotionEvent.ACTION_UP:
            // Redrawn without the magnifier of the dragged marker.
            imageView.setImageBitmap(sCropImage.draw(imageView));
            return true;
        }
        return false;
      }
    });
    threeButtons(context, dismissListener, title, imageView, 0, idStrPositive, idStrNeutral, idStrNegative);
  }

  /**
   * Prepares selectTags for the tags of a card: sStringsResult gets the tags of the stack and
   * sCheckedResults which of them the card has. Returns true instead when the stack's tag list
   * is missing or lacks a tag of the card, so that the caller reloads it first.
   */
  public static boolean prepareSelectTags(String[] nodeTags, String[] cardTags) {
    if (nodeTags == null)
      return true;
    for (String tag : cardTags) {
      if (!tag.isEmpty() && !Tools.contains(nodeTags, tag))
        return true;
    }
    sStringsResult = nodeTags.clone();
    sCheckedResults = new boolean[nodeTags.length];
    for (int i = 0; i < nodeTags.length; i++)
      sCheckedResults[i] = Tools.contains(cardTags, nodeTags[i]);
    return false;
  }

  /**
   * Tags with tri-state boxes: ticked, unticked, or mixed (null, offered only where it was the
   * start state). The states come back in sTriStateResults, parallel to tags. sorted lists the
   * tags alphabetically. With canAdd, the typed text and sButtonResult -14 ask for a new tag.
   */
  public static void selectTags(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                String[] tags, final Boolean[] states, boolean sorted, boolean canAdd,
                                int idStrPositive, int idStrNeutral, int idStrNegative, int helpId) {
    sStringsResult = tags;
    sTriStateResults = states;
    sTextResult = "";
    Integer[] rows = new Integer[tags.length];
    for (int i = 0; i < rows.length; i++)
      rows[i] = i;
    if (sorted) {
      final String[] t = tags;
      Arrays.sort(rows, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          return t[a].compareToIgnoreCase(t[b]);
        }
      });
    }
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    final AlertDialog[] dialog = new AlertDialog[1];
    if (canAdd || helpId != 0) {
      LinearLayout addRow = new LinearLayout(context);
      addRow.setGravity(Gravity.CENTER_VERTICAL);
      if (canAdd) {
        final EditText edit = new EditText(context);
        edit.setHint(R.string.hint_tag);
        edit.setSingleLine(true);
        addRow.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button addButton = new Button(context);
        addButton.setText("+");
        addButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            sTextResult = edit.getText().toString().trim();
            sButtonResult = -14;
            dialog[0].dismiss();
          }
        });
        addRow.addView(addButton);
      }
      if (helpId != 0)
        addRow.addView(helpButton(context, helpId));
      layout.addView(addRow);
    }
    for (final int i : rows) {
      final boolean mixedAllowed = states[i] == null;
      final CheckBox box = new CheckBox(context);
      final String tag = tags[i];
      box.setChecked(states[i] != null && states[i]);
      box.setText(mixedAllowed ? tag + " (?)" : tag);
      // A tap steps mixed -> ticked -> unticked -> mixed (if mixed was the start state).
      box.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (states[i] == null)
            states[i] = Boolean.TRUE;
          else if (states[i])
            states[i] = Boolean.FALSE;
          else
            states[i] = mixedAllowed ? null : Boolean.TRUE;
          box.setChecked(states[i] != null && states[i]);
          box.setText(states[i] == null ? tag + " (?)" : tag);
        }
      });
      layout.addView(box);
    }
    android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
    scrollView.addView(layout);
    dialog[0] = threeButtons(context, dismissListener, title, scrollView, 0, idStrPositive, idStrNeutral, idStrNegative);
  }

  /**
   * The style options of a drag map as check boxes, with a preview drawn from init (in nightMode,
   * on background bg). After OK, sTextResult holds the options as a prefs string for
   * AnnotateImage.setStyle; the entries that are not check boxes are kept from prefs.
   */
  public static void selectDragMapStyle(final Context context, DialogInterface.OnDismissListener dismissListener, String prefs,
                                        final String init, final boolean nightMode, int bg) {
    final String[] keys = {"cs", "cb", "ct", "af", "df", "cf", "dl", "vs", "li"};
    String[] labels = {"Coloured shapes", "Coloured borders", "Coloured text", "Adaptive font size", "Decreasing font size",
            "Fading colours", "Decreasing line width", "Varied shapes", "Lighter colours"};
    final String[] prefsArray = (prefs == null ? "" : prefs.trim()).split(",");
    final CheckBox[] boxes = new CheckBox[keys.length];
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    final ImageView preview = new ImageView(context);
    preview.setAdjustViewBounds(true);
    preview.setBackgroundColor(bg);
    layout.addView(preview);
    final int width = context.getResources().getDisplayMetrics().widthPixels * 2 / 3;
    // The prefs string of the boxes plus the kept entries, as AnnotateImage.genPrefs writes it.
    final Runnable update = new Runnable() {
      public void run() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++)
          sb.append(',').append(keys[i]).append('=').append(boxes[i].isChecked() ? '1' : '0');
        for (String pref : prefsArray) {
          int eq = pref.indexOf('=');
          if (eq > 0 && Tools.findInStrings(keys, pref.substring(0, eq)) < 0)
            sb.append(',').append(pref);
        }
        sTextResult = sb.substring(1);
        try {
          AnnotateImage image = new AnnotateImage(context, init, "", Tools.sDm.density, 2);
          image.setNightMode(nightMode);
          image.setStyle(sTextResult);
          preview.setImageBitmap(image.draw(width, width));
          preview.setVisibility(View.VISIBLE);
        } catch (Exception e) {
          // Without a preview the options can still be chosen.
          preview.setVisibility(View.GONE);
        }
      }
    };
    for (int i = 0; i < keys.length; i++) {
      boxes[i] = new CheckBox(context);
      boxes[i].setText(labels[i]);
      for (String pref : prefsArray)
        if (pref.startsWith(keys[i] + "="))
          boxes[i].setChecked(pref.endsWith("1"));
      layout.addView(boxes[i]);
    }
    for (CheckBox box : boxes) {
      box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          update.run();
        }
      });
    }
    update.run();
    android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
    scrollView.addView(layout);
    threeButtons(context, dismissListener, "Drag Map Style", scrollView, 0, R.string.ok_button, 0, R.string.cancel_button);
  }

  static void rearrangeButtons(final AlertDialog dlg, int buttons) { //verdreht Reihenfolge der Buttons
    final Button bt[] = new Button[3];
    bt[0] = dlg.findViewById(android.R.id.button1);
    bt[1] = dlg.findViewById(android.R.id.button2);
    bt[2] = dlg.findViewById(android.R.id.button3);

    // At least one of the three standard buttons must exist, because their shared parent is the
    // bar that gets rebuilt.
    final ViewGroup p = (ViewGroup) (bt[0] != null ? bt[0] : bt[1] != null ? bt[1] : bt[2]).getParent();
    // Everything in the bar is removed and only the three buttons are added back, in the computed
    // order.
    p.removeAllViews();
    ((LinearLayout) p).setMeasureWithLargestChildEnabled(false);

    // Indices are 0 = positive (button1), 1 = negative (button2), 2 = neutral (button3). Read left
    // to right this order is negative, neutral, positive, so with positive-on-right the positive
    // button ends up last.
    int[] sorting = {1, 2, 0};
    if (Build.VERSION.SDK_INT < 21) {
      if (bt[1].getVisibility() == View.GONE && bt[1].getText().length() == 0) {
        bt[1].setVisibility(View.INVISIBLE);
      }
      if (bt[2].getVisibility() == View.GONE && bt[2].getText().length() == 0) {
        bt[2].setVisibility(View.INVISIBLE);
        // Before API 21 an absent neutral button stays in the row as an invisible placeholder.
        // Swapping gives {2, 1, 0}, which puts that empty slot at the far end away from positive.
        int t = sorting[0];
        sorting[0] = sorting[1];
        sorting[1] = t;
      }
      // When positive is absent, the order is rotated or swapped so that the invisible
      // placeholders end up together. For example, {1, 2, 0} with a visible negative button
      // rotates to {0, 1, 2}.
      if (bt[0].getVisibility() == View.GONE && bt[0].getText().length() == 0) {
        bt[0].setVisibility(View.INVISIBLE);
        if (bt[sorting[0]].getVisibility() == View.VISIBLE) {
          int t = sorting[2];
          sorting[2] = sorting[1];
          sorting[1] = sorting[0];
          sorting[0] = t;
        } else {
          int t = sorting[1];
          sorting[1] = sorting[2];
          sorting[2] = t;
        }
      }
    }
    if (Settings.sPosButtonOnRight || sEnforcePosButtonOnRight) {
      p.addView(bt[sorting[0]]);
      p.addView(bt[sorting[1]]);
      p.addView(bt[sorting[2]]);
    } else {
      p.addView(bt[sorting[2]]);
      p.addView(bt[sorting[1]]);
      p.addView(bt[sorting[0]]);
    }
    // The override applies to one dialog only and is cleared after each rearrangement.
    sEnforcePosButtonOnRight = false;
    ((LinearLayout) p).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    // Widths are only known after the dialog has been laid out, so the check for buttons that are
    // too narrow waits 100 ms after show().
    mHandler.postDelayed(new Runnable() {
      public void run() {
        ((LinearLayout) p).setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout) p).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= 21) {
          // If positive is narrower than the minimum width, spaces in the negative and neutral
          // labels become line breaks. Those labels then wrap by word instead of squeezing the
          // row.
          if (bt[0].getWidth() < bt[0].getContext().getResources().getDimension(R.dimen.dlg_button_min_width) &&
                  bt[0].getVisibility() == View.VISIBLE) {
            bt[1].setText(bt[1].getText().toString().replace(' ', '\n'));
            bt[2].setText(bt[2].getText().toString().replace(' ', '\n'));
          }
        } else {//3 Buttons nicht genug Platz zum anzeigen
          if (p.getChildAt(2).getWidth() < bt[0].getContext().getResources().getDimension(R.dimen.dlg_button_min_width) &&
                  p.getChildAt(2).getVisibility() == View.VISIBLE) {
            // An invisible placeholder in the first slot is dropped entirely to free its width.
            // Labels are wrapped only when there is no such slot.
            if (p.getChildAt(0).getVisibility() == View.INVISIBLE)
              p.getChildAt(0).setVisibility(View.GONE);
            else {
              bt[1].setText(bt[1].getText().toString().replace(' ', '\n'));
              bt[2].setText(bt[2].getText().toString().replace(' ', '\n'));
            }
          }
        }
      }
    }, 100);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           int title, CharSequence[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, cContext.getString(title), 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           int title, CharSequence[] selections, boolean[] preselection, int pos, int neu, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, cContext.getString(title), 0, selections, preselection, pos, neu, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction, String title,
                                           CharSequence[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, title, 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction, String title,
                                           CharSequence[] selections, boolean[] preselection, int pos, int neu, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, title, 0, selections, preselection, pos, neu, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           String[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, "", 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static AlertDialog selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                                  int icon, String title, int mHelpCode, CharSequence[] selections,
                                                  boolean[] preselection, int pos, int neu, int neg, ArrayList<Integer> dependencies,
                                                  ArrayList<Integer> bgIds, ArrayList<Boolean> marks) {
    return selectMultiItemDialog(cContext, nextAction, icon, title, mHelpCode, selections, preselection, pos, neu, neg,
            dependencies, false, bgIds, marks);
  }

  /**
   * dependencies: see the item listener below. With twoWay, a master item also follows its
   * dependents: it is checked exactly when all of them are.
   */
  public static AlertDialog selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                                  int icon, String title, int mHelpCode, CharSequence[] selections,
                                                  boolean[] preselection, int pos, int neu, int neg, final ArrayList<Integer> dependencies,
                                                  final boolean twoWay, ArrayList<Integer> bgIds, ArrayList<Boolean> marks) {
    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(cContext);
    sContext = cContext;
    // Starts at 1 because the positive button is always added.
    int numButtons = 1;
    sTextResult = "";
    // This keeps the caller's preselection array itself, so checking items updates that array in
    // place.
    sCheckedResults = preselection;
    selections = modifyTexts(cContext, selections, selections != null && selections.length == 1);
    mBgs = bgIds;
    mGestureIcons = null;
    mHighlightRow = -1;
    mMarks = marks;
    sButtonResult = BUTTON_UNDEFINED;

    // A single selection is shown as a three-button dialog instead, and null is returned. Callers
    // must accept a null dialog.
    if (selections != null && selections.length == 1) {
      threeButtons(cContext, nextAction, title, selections[0], pos, neu, neg);
      return null;
    }


    alertDialogBuilder1.setCancelable(true);
    alertDialogBuilder1.setMultiChoiceItems(selections, preselection,
            new DialogInterface.OnMultiChoiceClickListener() {
              public void onClick(DialogInterface dialog, int which, boolean val) {
                sCheckedResults[which] = val;
                if (dependencies != null) {
                  // dependencies needs one entry per item. A positive value p makes every item
                  // marked -p follow this item's checked state. For example, with [3, 0, -3],
                  // toggling item 0 sets item 2 the same way, but toggling item 2 leaves item 0
                  // alone.
                  // CHANGE_ALL_DEPENDENT makes every item with a non-zero code follow.
                  int pairing = dependencies.get(which);
                  ListView lw = ((AlertDialog) dialog).getListView();
                  if (pairing > 0) {
                    for (int i = 0; i < dependencies.size(); i++) {
                      int code = dependencies.get(i);
                      if ((code == -pairing || pairing == CHANGE_ALL_DEPENDENT && code != 0 && i != which)
                              && sCheckedResults[which] != sCheckedResults[i]) {
                        // The list view is updated too, otherwise the checkbox on screen would
                        // disagree with sCheckedResults.
                        lw.setItemChecked(i, sCheckedResults[which]);
                        sCheckedResults[i] = sCheckedResults[which];
                      }
                    }
                  }
                  if (twoWay) {
                    // Masters, the all-item last, are checked exactly when all their dependents are.
                    for (int pass = 0; pass < 2; pass++) {
                      for (int m = 0; m < dependencies.size(); m++) {
                        int master = dependencies.get(m);
                        if (master <= 0 || (master == CHANGE_ALL_DEPENDENT) != (pass == 1))
                          continue;
                        boolean all = true, any = false;
                        for (int i = 0; i < dependencies.size(); i++) {
                          int code = dependencies.get(i);
                          if (i != m && (code == -master || master == CHANGE_ALL_DEPENDENT && code != 0)) {
                            any = true;
                            all &= sCheckedResults[i];
                          }
                        }
                        if (any && sCheckedResults[m] != all) {
                          lw.setItemChecked(m, all);
                          sCheckedResults[m] = all;
                        }
                      }
                    }
                  }
                }
              }
            });
    alertDialogBuilder1.setPositiveButton(pos, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        sButtonResult = DialogInterface.BUTTON_POSITIVE;
        dialog.dismiss();
      }
    });
    if (neu != 0) {
      numButtons++;
      alertDialogBuilder1.setNeutralButton(neu, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEUTRAL;
          dialog.dismiss();
        }
      });
    }
    if (neg != 0) {
      numButtons++;
      alertDialogBuilder1.setNegativeButton(neg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEGATIVE;
          dialog.dismiss();
        }
      });
    }
    alertDialogBuilder1.setOnCancelListener(mAlerts);
    // title must not be null; an empty string means no title.
    if (!title.equals("")) {
      alertDialogBuilder1.setTitle(title);
    }
    if (icon != 0) {
      alertDialogBuilder1.setIcon(icon);
    }
    // A help code replaces the plain title with a clickable label carrying a help icon. Tag 10 and
    // sHelpId tell the shared listener which help to open.
    if (mHelpCode != 0) {
      mTitleLabel = new TextView(sContext);
      mTitleLabel.setOnClickListener(mAlerts);
      mTitleLabel.setTag(10);
      mTitleLabel.setTextColor(sContext.getResources().getColor(R.color.dlg_title));
      mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
      mTitleLabel.setCompoundDrawablePadding(10);
      mTitleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_help, 0);
      mTitleLabel.setText("  " + title);
      sHelpId = mHelpCode;
      alertDialogBuilder1.setCustomTitle(mTitleLabel);
    }

    final AlertDialog dlg = alertDialogBuilder1.create();
    dlg.setOnDismissListener(nextAction);
    applyDialogPosition(dlg);
    dlg.show();
    if (numButtons > 0) rearrangeButtons(dlg, numButtons);
    if (mBgs != null)
      new Handler().postDelayed(new Runnable() {
        public void run() {
          // list item backgrounds are handled while scrolling, so the default divider is removed
          ListView lw = dlg.getListView();
          lw.setOnScrollListener(mAlerts);
          lw.setDivider(null);
        }
      }, 100);
    return dlg;
  }

  /**
   * Ten backgrounds, one per learning level. A top line is drawn above items 3, 6 and 9, splitting
   * the list into groups of three after the first three.
   */
  public static ArrayList<Integer> getLearningLevelBGs(boolean fetch) {
    ArrayList<Integer> bgs = new ArrayList<Integer>();
    final int trsp = R.drawable.ic_cardlist_transparent;
    final int line = R.drawable.ic_cardlist_top_line;
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    return bgs;
  }


  public static void selectionHelpPages(Context cContext, int stringsId, int strId) {
    sContext = cContext;
    mHelpTextsId = strId;
    String[] pages = sContext.getResources().getStringArray(stringsId);

    // Code 35 marks that the selection made in this dialog opens a help text from mHelpTextsId.
    mComCode = 35;
    selectionDialog(cContext, mAlerts, R.string.title_help, pages);
  }

  /**
   * Toasts appear only when shout is set and expert mode is off. The enabling toast is also
   * skipped during the tour. A null iconView or tile is left untouched.
   */
  static void setEnableContextHelp(boolean enabled, boolean shout, Context context, View tile,
                                   ImageView iconView, int clrBG) {
    if (shout) {
      if (enabled) {
        if (Settings.notExpertMode && !_ItemListPage.inTourMode()) {
          longToast(context, R.string.info_enable_context_help);
        }
      } else {
        if (Settings.notExpertMode) shortToast(context, R.string.info_disable_context_help);
      }
    }
    if (enabled) {
      if (iconView != null)
        iconView.setImageResource(R.drawable.ic_action_help_accent);
      if (tile != null)
        tile.setBackgroundResource(R.drawable.help_tile);
    } else {
      if (iconView != null)
        iconView.setImageResource(R.drawable.ic_action_help);
      if (tile != null) tile.setBackgroundColor(clrBG);
    }
  }


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = Tools.onTouch(sContext, v, event);

		if (v == mTitleLabel) {
			// Move the cursor left or right when touching near the left or right side.
			String x = mEditText.getText().toString();
			int selStart = mEditText.getSelectionStart();
			int selEnd = mEditText.getSelectionEnd();

			if (action == MotionEvent.ACTION_DOWN) {
				mEditText.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// A touch with x below 35 moves the caret one left, above 65 one right, and
				// nothing in between. Either move collapses a selection, e.g. selStart 3 touched
				// at x 20 leaves the caret at 2.
				if (Tools.sDownPosX < 35) {
					if (selStart > 0)
						mEditText.setSelection(selStart-1);
				} else if (Tools.sDownPosX > 65) {
					if (selStart < x.length())
						mEditText.setSelection(selStart+1);
				}
			}
			// Returning false leaves the touch unconsumed, so the label's normal handling still
			// runs.
			return false;
		}

		// The action codes come from Tools.onTouch. Both codes in each pair give the same result,
		// and 20 is consumed with no effect. The item list command code is restored before
		// dismissing.
		switch (action) {
			case 5: case 22:
				sButtonResult = SWIPE_LEFT;
				_ItemListPage.mComCode = mItemListComCode;
				mAlert.dismiss();
				releaseStaticBindingsToContextAndTopNode();
				return true;
			case 6: case 23:
				sButtonResult = SWIPE_RIGHT;
				_ItemListPage.mComCode = mItemListComCode;
				mAlert.dismiss();
				releaseStaticBindingsToContextAndTopNode();
				return true;
			case 20: return true;
		}

		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every checkbox using this listener needs an Integer tag, or the cast fails.
		int idx = (Integer)buttonView.getTag();
		if (sCheckedResults != null && idx >= 0 && idx < sCheckBoxes.length) {
			sCheckedResults[idx] = isChecked;
			// The flag is inverted here: checking the box clears the flag.
			if (mInitialContextHelpIdx >= 0) {
				// Set the appropriate flag
				if (isChecked)
					Settings.clearInitialContextHelpFlag(mInitialContextHelpIdx);
				else
					Settings.setInitialContextHelpFlag(mInitialContextHelpIdx);
			}
		}
        // Set even when idx is outside the checkbox range. Unchecking does not reset it, so it
        // keeps the last checked index.
        if (isChecked) sIntResult = idx;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// mComCode is set by whoever opened the dialog and picks the handling on dismissal.
		switch (mComCode) {
		case 57:
			// A negative sIntResult means no choice was made, and the text is left unchanged.
			if (sIntResult >= 0) {
				int selStart = mEditText.getSelectionStart();
				int selEnd = mEditText.getSelectionEnd();
				Editable x = mEditText.getText();
				// Min and max are used because a selection made backwards has its start after its
				// end; an empty selection just inserts at the caret.
				x.replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd), sTextResult);

			}
			// The listener receives null instead of the dialog.
			if (mOnDismissListener != null)
				mOnDismissListener.onDismiss(null);
			break;

		case 188:

			switch (sButtonResult) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2&reviewId=0"));
				sContext.startActivity(marketIntent);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				giveEmailFeedback(sContext, "feedback@mail.example", "User Comment", genFeedbackText(sContext, 0), null);
				break;
			}
			// Only the context is released here; the listener and top node stay set.
			sContext = null;
			break;

		case 200:
			// Branches are tested in order on the chosen entry's label; "->" separates a
			// language-pair entry from the plain translate entry.
			if (sTextResult.contains("Google") && !sTextResult.contains("->")) {
				// Open the translate page for the selected node
				String[] searchPath = mSearchNodePath.split("/", -1);
				CardNode parent = mTopNode.getNode(searchPath);
				Tools.logLineNumber("Alerts");
				// If not in card, do normal mode, otherwise in 'searchMode'
				Intent trans = new Intent(_ItemListPage.sContext, _TranslatePage.class);
				trans.putExtra("node", parent.getFullName());
				trans.putExtra("source", sTextResult2);
				// Search direction 2 swaps source and target language.
				String lang1 = mSearchDir == 2 ? parent.getLanguage2() : parent.getLanguage1();
				String lang2 = mSearchDir == 2 ? parent.getLanguage1() : parent.getLanguage2();
				gaFuncEvent(sContext, "GoogleTranslate", lang1 + " >> " + lang2);
				trans.putExtra("sourceLang", lang1);
				trans.putExtra("targetLang", lang2);
				if (mInCard)
					trans.putExtra("mode", 2);
				else if (parent == mTopNode)
					trans.putExtra("mode", 0);
				else
					trans.putExtra("mode", 1);

				((Activity)_ItemListPage.sContext).startActivityForResult(trans, 200);
			}
			else if (sTextResult.contains("Google")) {
				// Read language codes from text
				int x3 = sTextResult.indexOf('{');
				// Expects two {..} pairs, e.g. "Google {en} -> {de}" gives x3=7, x4=10, x5=16,
				// x6=18, so lang1 "en" and lang2 "de". A missing brace yields wrong codes or a
				// StringIndexOutOfBoundsException.
				int x4 = sTextResult.indexOf('}', x3+1);
				int x5 = sTextResult.indexOf('{', x4) + 1;
				int x6 = sTextResult.indexOf('}', x5);
				String lang1 = sTextResult.substring(x3+1, x4);
				String lang2 = sTextResult.substring(x5, x6);
				try {
					// sTextResult2 is overwritten twice, first with the encoded text and then with
					// the whole request URL, so the plain search text is gone afterwards.
					sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
					sTextResult2 = "https://translate.google.com/m?hl=" + mLangNat + "&sl=" + lang1 + "&tl=" + lang2 + "&ie=UTF-8&prev=_m&q=" + sTextResult2;
					new OnlineTranslation(sContext).start("");
				} catch (UnsupportedEncodingException e) {
					Tools.logProg("SearchText: " + sTextResult2);
					Tools.handleException(e);
					shortToast(sContext, "Translation failed");  // Really never get here!
				}
			}
			else if (sTextResult.contains("LEO") || sTextResult.contains("Google")) {
				gaFuncEvent(sContext, sTextResult, null);
				new OnlineTranslation(Alerts.sContext).start("");
			}
			else if (sTextResult.contains("PONS")) {
				// Read language codes from text
				int x3 = sTextResult.indexOf('{');
				int x4 = sTextResult.indexOf('}', x3+1);
				int x5 = sTextResult.indexOf('{', x4) + 1;
				int x6 = sTextResult.indexOf('}', x5);
				String lang1 = sTextResult.substring(x3+1, x4);
				String lang2 = sTextResult.substring(x5, x6);
				try {
					sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Tools.handleException(e);
				}

				// Use the direct method
				String langPair = lang1.replace("zh-cn", "zh") + lang2.replace("zh-cn", "zh");
				String urlAdr = "https://mobile.pons.com/de/dict/search/mobile-results/" + langPair + "/" + sTextResult2;
				Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlAdr));
				sContext.startActivity(myWebLink);
			}
			else if (sTextResult.contains("More...")) {
				// Reset so that dismissing the help dialog does not run the command 200 branch
				// again.
				mComCode = 0;
				CharSequence s = prepareHelpTextWithLink(sContext, R.string.translate_online_help);
				oneButton(sContext, mAlerts, sHelpCaption, s, sConfigText, sLinkStart != null, 0, sContext.getString(R.string.ok_button), null, null);
			}
			releaseStaticBindingsToContextAndTopNode();
			break;
		}
	}

	private static String validate2ndLang(String x, String y) {
		// Returns the native language only when both languages are equal and differ from it. For
		// example, x "de", y "de" and native "en" give "en", while x "en", y "en" give "en"
		// unchanged.
		return y.equals(x) && !y.equals(Settings.sNativeLanguage) ? Settings.sNativeLanguage : x;
	}

	private static void releaseStaticBindingsToContextAndTopNode() {
		// Release context, listener and top node so they can be garbage collected
		sContext = null;
		mOnDismissListener = null;
		mTopNode = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		sButtonResult = BUTTON_UNDEFINED;
	}

	// Check if an installed package name starts with the provided package name.
	private static boolean isPackageAvailable(Context ctx, String pkgName) {
		PackageManager pkgMgr = ctx.getPackageManager();
		List<PackageInfo> pkgInfoList = pkgMgr.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		String s;
		boolean found = false;

		for (int i = 0; i < pkgInfoList.size(); i++) {
			s = pkgInfoList.get(i).packageName;  // Speed up
			if (s.startsWith(pkgName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	// Read the full package name from a provided package name
	private static String getFullPackageName(Context ctx, String name) {
		PackageManager localPackageManager = ctx.getPackageManager();
		List<PackageInfo> pkgInfoList = localPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		String s, found = "";
		for (int i = 0; i < pkgInfoList.size(); i++) {
			s = pkgInfoList.get(i).packageName;  // Speed up
			if (s.startsWith(name)) {
				found = pkgInfoList.get(i).packageName;
				break;
			}
		}
		return found;
	}

	public static boolean isIntentAvailable(Context ctx, Intent intent) {
	    PackageManager packageManager = ctx.getPackageManager();
	    // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
	    // startActivity can reach.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}

	static void searchExternal(final Context context, String searchText, final int dictIdx, final boolean createCard, final int searchDir) {
		String engine = "ColorDict";
		String dir = "";

		// ################################### Start ColorDict stuff
		if (mExternalSearchPackageNames != null) {
			if (mExternalSearchNames[dictIdx].startsWith("Wikipedia")) {
				Tools.logLineNumber("Alerts");
				Intent copyPage = new Intent(sContext, _CopyPage.class);
				copyPage.putExtra("searchText", "");
				copyPage.putExtra("directToCopy", false);
				copyPage.putExtra("copyMode", 2);
				copyPage.putExtra("dictIdx", -1);
				copyPage.putExtra("html", "");
				copyPage.putExtra("createCard", createCard);
				copyPage.putExtra("pageCalledByMemorion", true);
				String mainLanguage = "https://" + mExternalSearchPackageNames[dictIdx];
				String searchString = mainLanguage;
				try {
					searchString = URLEncoder.encode(searchText, "UTF-8");
					searchString = mainLanguage + ".m.wikipedia.org/wiki/" + searchString;
				} catch (UnsupportedEncodingException e) {
					Tools.handleException(e);
				}
				copyPage.putExtra(Intent.EXTRA_TEXT, searchString);
				((Activity)context).startActivityForResult(copyPage, 205);
				engine = "Wikipedia";
			}
			else if (mExternalSearchPackageNames[dictIdx].equals("ColorDict")) {
				Tools.logLineNumber("Alerts");
				// Call the ColorDict intent
				Intent intent = new Intent("colordict.intent.action.PICK_RESULT");
				intent.putExtra("EXTRA_QUERY", sTextResult);
				// float dialog mode. Can be omit.
				intent.putExtra("EXTRA_FULLSCREEN", false);
				// As float dialog, set height
				intent.putExtra("EXTRA_HEIGHT", 400);
				// As float dialog, set gravity
				intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
				// As float dialog, set margin from left side.
				intent.putExtra("EXTRA_MARGIN_LEFT", 100);

				if (isIntentAvailable(context, intent))
					((Activity)context).startActivityForResult(intent, 203);
				else
					oneButton(context, R.string.err_please_install_colordict_first);
			}
			else if (mExternalSearchNames[dictIdx].equals("Fora Dict")) {
				PackageManager manager = context.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(getFullPackageName(context, "com.ngc.fora"));
				engine = mExternalSearchNames[dictIdx];
				if (!searchText.equals("")) {
					i.putExtra("QUERY", searchText);
					i.putExtra("QUERY_ID", 1);
					i.putExtra("MAX_RESULTS", 5);
					if (i != null) {
						try {
							context.startActivity(i);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			else {
				engine = "";
			}
		}
		else {
			engine = "";
		}
		// ############################### stop ColorDict stuff
		if (mExternalSearchPackageNames != null && !mExternalSearchPackageNames[dictIdx].startsWith("ODAA: ")) {
			PackageManager manager = context.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(mExternalSearchPackageNames[dictIdx]);
			engine = mExternalSearchNames[dictIdx];
			// The launched app gets no query in its intent, so the text goes through the
			// clipboard; empty text leaves the clipboard as it was.
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (!searchText.equals("")) {
				clipboard.setText(searchText);
			}
			if (i != null) {
				try {
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Application not found!", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			// Paragon Open Dictionary API
			if (sDictionaries.length == 0) {
				oneButton(context, "No Dictionaries found.\n\nIf you have suitable dictionaries installed, please report to developer.\nThanks!");
				return;
			}
			else {
				final Dictionary dict = sDictionaries[dictIdx];
				if (dict != null) {
					try {
						engine = dict.getNameShort();
						dir = dict.getLanguagesPairNameShort();
						// Every callback below dismisses this dialog, whichever way the search
						// ends.
						final ProgressDialog progressDialog = getProgressIndicator((Activity)context, null, R.string.progress_translating_word, false);

						// Search for HTML for memorion copy layout
						dict.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.HTML, new Dictionary.TranslateAsTextListener() {

							public void onComplete(String html, TranslateMode mode) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								Tools.logLineNumber("Alerts");

								Intent copyPage = new Intent(context, _CopyPage.class);
								copyPage.putExtra("searchText", searchText);
								copyPage.putExtra("searchDir", searchDir);
								copyPage.putExtra("dictIdx", dictIdx);
								copyPage.putExtra("html", html);
								copyPage.putExtra("createCard", createCard);
								copyPage.putExtra("allowChangeTarget", createCard);
								copyPage.putExtra("directToCopy", false);
								copyPage.putExtra("hasIcon", true);
								_CopyPage.sIcon = dict.getApplicationIcon();

								((Activity)context).startActivityForResult(copyPage, 202);

								// Search in parallel for plain text that will be used for copy, remove unnecessary characters

								_CopyPage.sText = "";
								dict.getTranslationAsText(searchText, TranslateMode.FULL, TranslateFormat.PLAIN, new Dictionary.TranslateAsTextListener() {

									public void onComplete(String s, TranslateMode translatemode) {
										// Strip pronunciation marks and numbering
										_CopyPage.sText = s.replace("pl\u02d0", "")
												.replace("1 ", " ").replace("2 ", " ").replace("3 ", " ").replace("4 ", " ").replace("5 ", " ")
												.replace("1\n", "\n").replace("2\n", "\n").replace("3\n", "\n").replace("4\n", "\n").replace("5\n", "\n");
										_CopyPage.enableCopy();
									}

									public void onError(com.paragon.open.dictionary.api.Error error) {
										oneButton(context, error.getMessage());
									}

									public void onWordNotFound(java.util.ArrayList<String> arraylist) {
										askToGotoDic(context, dict, searchText);
									}

									public void onIPCError(final String error) {
										_ItemListPage.sOpenDicApi = null;  // No longer valid!
										oneButton(context, Html.fromHtml(error));
									}

								});
							}

							public void onError(com.paragon.open.dictionary.api.Error error) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								oneButton(context, error.getMessage() + "\n\nWith the latest update of the Pons dictionaries, some have a bug that prevents searching in one direction.\nThis has been reported to Pons to fix. Sorry for any inconvenience.");
							}

							public void onWordNotFound(java.util.ArrayList<String> arraylist) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								askToGotoDic(context, dict, searchText);
							}

							public void onIPCError(final String error) {
								if(progressDialog != null) {
									progressDialog.dismiss();
								}
								_ItemListPage.sOpenDicApi = null;  // No longer valid!
								oneButton(context, Html.fromHtml(error));
							}

						});

					} catch (Exception e) {
						// Only exceptions thrown while starting the search land here; errors
						// inside the callbacks are reported there.
						Tools.handleException(e, "engine: " + engine + ", dir: " + dir + ", mExternalSearchPackageNames[dictIdx]: " + mExternalSearchPackageNames[dictIdx], false);
					}
				}
			}
		}
		// Logged even when nothing was launched, with an empty engine for unknown entries; the
		// no-dictionaries return above skips it.
		gaFuncEvent(context, engine, dir);
	}

	private static void askToGotoDic(Context ctx, final Dictionary dict, final String searchText) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		// set title
		alertDialogBuilder.setTitle("Word not found!")
			.setMessage("The dictionary app might find similar spelled words.")
			.setCancelable(true)
			.setPositiveButton("Go to Dictionary",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dict.showTranslation(searchText);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel_button,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		// Called after show() because the dialog's buttons exist only once it is shown.
		rearrangeButtons(alertDialog, 2);
	}

	/**
	 * A null context, or a context of any other type, logs nothing.
	 */
	static void gaFuncEvent(Context context, String param1, String param2) {
		if (context != null) {
			if (context instanceof _ItemListPage)
				((_ItemListPage)context).gaFuncEvent(param1, param2);
			else if (context instanceof _CardEditPage)
				((_CardEditPage)context).gaFuncEvent(param1, param2);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
		if (mBgs == null && mGestureIcons == null && mHighlightRow < 0) return;

        // mBgs is indexed by absolute adapter position, so it needs an entry for every list item.
        for (int i = 0; i < visibleItemCount; i++) {
        	View v = view.getChildAt(i);
        	int idx = firstVisibleItem + i;
        	if (v == null) continue;
        	v.setBackgroundResource(idx == mHighlightRow ? Tools.sButtonColorId : mBgs != null ? mBgs.get(idx) : 0);
        	if (mGestureIcons != null && v instanceof TextView) {
        		Integer icon = idx < mGestureIcons.size() ? mGestureIcons.get(idx) : null;
        		((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, icon != null ? icon : 0, 0);
        	}
        }
    }

	// Needed only for the AbsListView interface
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View v) {
		// Start code editing SpecialCharDialog here to get results
		Object o = v.getTag();
		if (o != null) {
			// Views without a tag are ignored. Returning false leaves the long click unconsumed.
			mWhich = (Integer)o;
			mComCode = 178;
			editInputDialog((Activity)sContext, mAlerts, R.string.ok_button, "Testing", R.string.ok_button, 0, R.string.cancel_button,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, 0, 0);
		}
		return false;
	}

	public static void noSDAvailable(Context context, String text, boolean silent) {
		text += context.getString(R.string.err_sd_card_not_accessible);
		oneButton(context, text);
	}

    public static void startAppSettings(Context ctx){
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.SeldeVo.MemorionV2"));
            ctx.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            ctx.startActivity(intent);
        }
    }

    /**
     * A collapsible section. Collapsed, the text holds one marker with the expand icon. Expanded,
     * it holds the marker with a one-pixel image, then the hidden text, then the marker with the
     * delete icon.
     */
    class MyClickableSpan extends ClickableSpan {

        public TextView textView = null;
        final Context mContext;
        final SpannableStringBuilder mText;
        final ArrayList<Integer> bullets;
        final CharSequence textRemoved; 
        final String code; 
        final int mId; 
        ImageSpan mIsVis;
        ImageSpan mIsInVis;
        
        public MyClickableSpan(Context context, int codeStartIn, int SpanEndIn, SpannableStringBuilder text, int id) {
          mContext = context;
          mText = text;
          mId = id;																//    Expand icon
          
          textRemoved = text.subSequence(codeStartIn, SpanEndIn);   			// Save removed text 
          bullets = removeBullets(text, codeStartIn, SpanEndIn);			// Remove contained bullets
		  text.delete(codeStartIn, SpanEndIn);            						// Delete text
		  // The marker must be unique so that indexOf finds this span's marker and not another
		  // section's; the surrounding text must never contain the same string.
		  code = "*" + Math.random() + "*"; 									// Random code to identify this span later                 
          text.insert(codeStartIn, code);										// Insert code
          text.setSpan(mIsVis = new ImageSpan(context, id), codeStartIn, codeStartIn + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void onClick(View widget) {            
          // Haptic feedback only on a toggle click; calls with mExpandFlag set to 1 or -1 run
          // without it.
          if (mExpandFlag == 0) ((TextView) widget).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

          String str = mText.toString();
          int codeStart = str.indexOf(code);									// Find spans     
          // A second match exists only while expanded, so a negative result means collapsed.
          int codeSpanEnd = str.indexOf(code, codeStart + 1);

          int codeLen = code.length();
          int textLen = textRemoved.length();

          if (codeStart >= 0) {
	          if (codeSpanEnd < 0) {											// Text is collapsed       
	              if (mExpandFlag != -1) {										// If expand is allowed          
		              mText.removeSpan(mIsVis);
		              // Order matters. The icon is set on the existing marker first. The following
		              // inserts at codeStart push that marker and its span to the right, so it
		              // ends up after the text and the new marker lands before it.
		              mText.setSpan(mIsVis = new ImageSpan(mContext, R.drawable.ic_circ_delete), 
		            		  	codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 	// New Span: Delete icon (shown)
		              mText.insert(codeStart, textRemoved);
		              mText.insert(codeStart, code);
		              mText.setSpan(mIsInVis = new ImageSpan(mContext, R.drawable.ic_one_pixel), 
		            		  	codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	// Invisible one-pixel span
	              }
	          } else {														// Text is expanded               
        	      if (mExpandFlag != 1) {										// If collapse is allowed              
		              mText.removeSpan(mIsVis);
		              mText.removeSpan(mIsInVis);
		              removeBullets(mText, codeStart, codeStart + codeLen + textLen); 	// Remove spans and bullets
		              // Removes the leading marker and the text. The trailing marker stays at
		              // codeStart and takes the expand icon again.
		              mText.delete(codeStart, codeStart + codeLen + textLen);            	// Delete first code and text
		              mText.setSpan(mIsVis = new ImageSpan(mContext, mId), 
		            		  codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	// New Span: Expand icon (hidden)
	        	  }
	          }
	
	          try {
	        	  ((TextView) widget).setText(mText);
	          } catch (Exception e) {
	        	  Tools.logProg(mText.toString());
		          Tools.handleException(e);		          
	          }          
		  }
        else {
	         // The marker is gone from the text, for example after the text was replaced.
	         shortToast(mContext, "Text cannot be expanded.");
	      }
      }
    }

    public static class InputTextWatcher implements TextWatcher {
        final int thisChangeColorBg = Color.rgb(150, 255, 150);         // Background Color for inserted text
        final int thisDarkerBg =      Color.rgb(100, 255, 100);         // Background Color
        final int thisChangeColor =   Color.rgb(0, 80, 00);             // Foreground Color

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the static fields and not s, so mEditText must be set before any watcher
            // fires.
            sTextResult = mEditText.getText().toString(); 
            if (mEditText2 != null) sTextResult2 = mEditText2.getText().toString(); 
            if (mTextExample != null && mTextExample.getVisibility() == View.VISIBLE) {
                DiffMatchPatch diff_match_patch = new DiffMatchPatch();
                String textFrom = mTextFrom.getText().toString();
                // The inline flag makes the match case-insensitive, e.g. "ab" becomes "(?i)ab",
                // which also matches "AB".
                String search = (mCaseSensitive ? "" : "(?i)") + sTextResult; 	
                String replace = sTextResult2; 

                try {                  
                    Pattern patternFrom = Pattern.compile(search);      // Set textFrom & textTo
                    // The replacement is a regex replacement string, so "$1" or a backslash has
                    // special meaning. An invalid pattern or group reference lands in the catch.
                    String textTo = textFrom.replaceAll(search, replace);
                    mTextFrom.setText(Tools.addRegExMarks(textFrom, patternFrom));
                    LinkedList<DiffMatchPatch.Diff> diff_to = diff_match_patch.diffMain(textFrom, textTo);
                    diff_match_patch.diffCleanupSemantic(diff_to);    			    // for better recognition
                    mTextTo.setText(				                                // Set mTextTo and show
                    DiffFormat.prettySpannable(diff_to, thisChangeColor, thisChangeColorBg, thisDarkerBg, false));                   
                } 
                catch (Exception e) {               // If replacement is wrong, leave the original text instead
                    // Shows the source text without regex marks.
                    mTextFrom.setText(textFrom);
                    mTextTo.setText("Error in replacement");  
                }
            }
        }
    }
    
    private class OnlineTranslation extends AsyncTask<String, String, String> {

        public void start(String inp) {
            // Runs in parallel with other tasks instead of on the serial default executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inp);
         }

        Context context;
        String html;

        public OnlineTranslation(Context context1) {
            super();
            this.context = context1;
        }

        @Override
        protected void onPreExecute() {
            // The constructor's context is overwritten here. sContext must be an Activity, or the
            // cast below throws.
            context = sContext;
            html = "";
            _CopyPage.sText = "";                    // Reset static variable to avoid showing old content
            Tools.logLineNumber("Alerts");        // For testing

            Intent intent = new Intent(context, _CopyPage.class);              // Create Translator page
            intent.putExtra("searchText", sTextResult2);
            intent.putExtra("searchDir", -1);
            intent.putExtra("html", html);
            if (sTextResult.contains("Google")) intent.putExtra("url", sTextResult2);  // Google: search text is a URL
            intent.putExtra("createCard", false);
            intent.putExtra("isLeo", sTextResult.contains("LEO"));
            intent.putExtra("allowCopy", false);            // Allow copy of translated texts
            intent.putExtra("directToCopy", false);        // Open in Copy mode

            ((Activity) context).startActivityForResult(intent, 202);
        }

        @Override
        protected String doInBackground(String... inp) {
            try {
                String startLang;					// e.g. de          --> German  
                String endLang;						// e.g. en          --> English
                // For "{de}{en}Haus": idx1=1, idx2=3, idx3=5, idx4=7, giving "de" and "en".
                // Without braces idx2 is -1, substring throws and html stays "".
                int idx1 = sTextResult.indexOf('{') + 1;	     // e.g. {de}{en}text
                int idx2 = sTextResult.indexOf('}', idx1); 
                int idx3 = sTextResult.indexOf('{', idx2) + 1;
                int idx4 = sTextResult.indexOf('}', idx3); 

                startLang = sTextResult.substring(idx1, idx2);  
                endLang = sTextResult.substring(idx3, idx4);

                // LEO is checked before Google, so text containing both takes the LEO branch.
                if (sTextResult.contains("LEO")) { 
                	// Overwrites the static sTextResult2 with its encoded form, e.g. a space
                	// becomes '+'.
                	sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");         // Handling of special chars like Umlaute
                    String start = startLang + endLang;                               // Find language pair and do lookup
                    html = FileIo.downloadStringFromUrl("https://pda.leo.org/" + Constants.LEO_LANGUAGE_PAIRS_CONV[Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, start)] + "/" 
                                    + sTextResult2, 1, "Word or Page not found");
                }
                else if (sTextResult.contains("Google")) {
                	// The search text is used unencoded as the full URL.
                	html = FileIo.downloadStringFromUrl((sTextResult2), 1, "Page not found");
                }
                else { // Not LEO
                    sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
                    startLang = startLang.replace("zh-cn", "zh");          // Replace Chinese codes
                    endLang = endLang.replace("zh-cn", "zh");
                    String url =  startLang + endLang;
                    html = FileIo.downloadStringFromUrl("https://mobile.pons.com/de/dict/search/mobile-results/" + url + "/" 
                		+ sTextResult2, 1, "Page not found");
                    // Remove other dictionaries
                    int currentLeft = html.indexOf("<div data-role");
                    int nextRight = html.indexOf("<div class=\"result_list\"");
                    // An index of 0 counts as not found, as does -1.
                    if (currentLeft > 0 && nextRight > 0) {
                        html = html.substring(0, currentLeft) + html.substring(nextRight);
                        currentLeft  = html.indexOf("<div id=\"ma_content\"");
                        nextRight = html.indexOf("</body>");
                        if (currentLeft > 0 && nextRight > 0) {
                            // The cut stops before "</body>", so the closing tag is kept.
                            html = html.substring(0, currentLeft) + html.substring(nextRight);
                        }
                    }
                }
            }
            catch (Exception e) {
                Tools.handleException(e);
            }
            // The page is passed through the html field, not through the result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, so html holds the downloaded page, or ""
            // if it failed early.
            _CopyPage.setHtlm(html);           // Sets html
        }
    }
}
// class Alerts
