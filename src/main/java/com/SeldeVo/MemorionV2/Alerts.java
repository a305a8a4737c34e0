package com.SeldeVo.MemorionV2;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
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
    private static AlertDialog mAlert = null;
    private static AlertDialog mAlert2 = null;
    private static AlertDialog mWizardAlert = null;
    public static boolean sShowMore = false;
    public static int[] sLinkStart = null;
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
    public static String sConfigText = "";
    public static String sHelpLink = null;
    public static int sIconId = 0;
    private static int mTextViewPos = 0;
    public static String[] mLangPairsGoogle = null;
    public static String[] mLangPairsLeo = null;
    public static String mLangNat = "";
    public static String[] mLangPairsPons = null;
    private static HashMap<String, String> mLanguageNames = null;
    private static CheckBox[] sCheckBoxes = new CheckBox[6];
    private static RadioButton[] sRadioButtons = new RadioButton[5];
    private static RadioGroup sRadioGroup = null;
    public static Toast sLastToast = null;
    private static ArrayList<Integer> mBgs = null;
    private static ArrayList<Boolean> mMarks = null;
    private static int mInitialContextHelpIdx = -1;
    public static int sHelpUpdateIdx;
    public static int sHelpUpdates = 0;
    public static long mLastHelpLinkTime = 0;
    private static Animation mAnimation = null;
    public static int sLastContextHelpId;
    private static int mHelpPos = 0;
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
    private static int[] mHelpIds = null;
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
     * Sized for about 200 bitmaps before the map has to rehash.
     */
    private static HashMap<String, Bitmap> helpTextBmps = new HashMap<>(200);
    public static String sSimplifiedHelpText = "";
    public static boolean sSuppressBugReporting = false;
    public static boolean sSuppressTranslation = false;
    static final int MT_COLOR = Color.rgb(130, 250, 130);
    private static HashMap<String, String>[] mGlossaryMaps = null;
    private static HashMap<String, String> mHashGlossaryLinks = null;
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
    private static HashMap<String, String> mHashTranslations = null;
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
    public static String TRANSLATION_START_MARKER = "-[(";
    public static String TRANSLATION_END_MARKER = ")]-";
    private static Pattern PATTERN_MODE_BRACKETS = Pattern.compile("\\[[BAE]M\\] ");
    static String lastSearchLang1 = "";
    static String lastSearchLang2 = "";
    static int lastSearchDir = -2;
    private static String HINT_OFFLINE_DIC = "You can add offline dictionaries here.";
    public static String[] sMoreSelections = null;
    public static int sMoreSelectionsButton = 0;
    public static int sMoreSelectionsTitle = 0;
    static int sAnimationId = 0;
    public static boolean sDismissOnItemClick = true;
    public static boolean sEnforcePosButtonOnRight = false;
    static int tries = 0;
    public static int sBg = Color.argb(255, 64, 0, 0);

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

    /**
     * -1, -2 and -3 are the platform's DialogInterface button codes for positive, negative and
     * neutral. The custom result codes above stay at -4 and below so they never collide with
     * these.
     */
    public static boolean isPositive() {
        return sButtonResult == -1;
    }

    public static boolean isNegative() {
        return sButtonResult == -2;
    }

    public static boolean isNeutral() {
        return sButtonResult == -3;
    }

    public static void oneButton(Context context, int resId) {
        oneButton(context, null, context.getText(resId), context.getString(R.string.ok_button));
    }

    public static void oneButton(Context context, CharSequence title) {
        oneButton(context, title, R.string.ok_button);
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
}
