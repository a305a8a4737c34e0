package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import java.io.File;
import java.io.FileInputStream;
import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.Locale;
import java.util.regex.Matcher;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Set;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.style.IconMarginSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.os.Handler;
import android.view.Gravity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;
import androidx.core.content.FileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.FileOutputStream;
import java.io.InputStream;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.style.DynamicDrawableSpan;
import android.graphics.drawable.VectorDrawable;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.style.UnderlineSpan;
import android.content.pm.ActivityInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Bitmap.Config;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.text.style.TypefaceSpan;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

public class Tools implements DialogInterface.OnDismissListener {
    static long nt0, t0;

    static MediaPlayer mediaPlayer;

	public static final int ZOOM_HEIGHT = 5;

	public static List<ResolveInfo> sActivities;
	public static Intent sIntent;

    /**
     * Alpha values out of 255: 0xf0 = 240, about 94% opaque; 0xb4 = 180, about 71% opaque.
     */
    static final int ALPHA_ELSE = 0xf0;
    static final int ALPHA_DARK_NIGHT_MODE = 0xb4;

    public static boolean sLongTapProcessed = false;

    /**
     * Tools implements DialogInterface.OnDismissListener, so this shared instance can be
     * registered as a dismiss listener from static code.
     */
    public static Tools mTools = new Tools();

    private static int mComStage, mComCode;
    private static final int COM_EXCEPTION = 1;

	public static boolean mLongTapDetected;

    static Uri mImageUri;

    public static int sThisEnter= 0, sThisExit = 0, sNextEnter = 0, sNextExit = 0;

    private static final int TAP_MAX_LENGTH_MU = 1000;

    private static final int TAP_MAX_LENGTH = 3, TAP_LONG_DUR = 500;

    private static final int STROKE_MIN_LENTH = 10;

    private static final int STROKE_MIN_LENTH_MM = 8;

    private static final int RE_STROKE_MIN_LENGTH = 40;

    private static final int RE_STROKE_MAX_FINAL_LENGTH = 25;

    private static final int RE_STROKE_MAX_DUR = 800;

    private static final int ANGLE_TOL = 30;

    private static final int CIRCLE_MAX_DUR = 1200;

    private static final int CIRCLE_MIN_LENGTH = 15;

    private static final int CIRCLE_MIN_ANGLE_RANGE = 60;

    private static final int CIRCLE_MIN_DIAMETER = 40;

    private static final int MIN_STROKE_SPEED = 80;

    private static final int MIN_STROKE_SPEED_MMS = 70;

    private static final int MIN_VIEW_SIZE = 70;
	
	/**
	 * These codes are not contiguous: no constant has the value 2, and GR_UNDEFINED is -1. Compare
	 * against the constants rather than treating the codes as array indices.
	 */
	static final int GR_UNDEFINED = -1, GR_TAP = 0, GR_LONG_TAP = 1, GR_SWIPE_UP = 3, GR_SWIPE_DOWN = 4, GR_SWIPE_LEFT = 5, GR_SWIPE_RIGHT = 6, GR_SWIPE_UP_EDGE = 7, 
			GR_SWIPE_DOWN_EDGE = 8, GR_SWIPE_LEFT_EDGE = 9, GR_SWIPE_RIGHT_EDGE = 10, GR_SWIPE_LEFT_RIGHT = 11, GR_SWIPE_RIGHT_LEFT = 12, GR_SWIPE_UP_DOWN = 13, GR_SWIPE_DOWN_UP = 14, 
            GR_SWIPE_CIRCLE = 15, GR_MOVE = 16, GR_MOVE_Y_SLOW = 17, GR_MOVE_X = 18, GR_MOVE_Y = 19, GR_TOUCH_DOWN = 20, GR_TOUCH_UP = 21, GR_SWIPE_LEFT_SLOW = 22,
			GR_SWIPE_RIGHT_SLOW = 23, GR_SWIPE_DOWN_SLOW = 24, GR_SWIPE_UP_SHORT = 25, GR_SWIPE_LEFT_SHORT = 26, GR_SWIPE_RIGHT_SHORT = 27,
			GR_SWIPE_DOWN_SHORT = 28, GR_TAP_TWO_FINGERS = 29, GR_TAP_THREE_FINGERS = 30, GR_TAP_LONG_TWO_FINGERS = 31, GR_PINCH_END = 32;

    private static final int DECO_FULLFILLED = 0, DECO_AUTOS_BELOW = 1, DECO_AUTO_ABOVE = 2, DECO_EMPTY = 3;

    private static final int NUM_ERROR_REPORTS = 40;

    private static final String LOG_FILE = "ErrorLog.txt";

    public static ArrayList<PointFEx> sTrace = new ArrayList<PointFEx>();

    private static final int THEME_VERSION = 1;

    private static final int MAPPING_VERSION = 1;

    public static int sExceptionCount = 0;

    public static Random random = new Random();

    /**
     * Status codes run contiguously from 0 to 6.
     */
    static final int STATUS_NONE = 0, STATUS_IN_STUDY = 1,
			STATUS_DELAY = 2,
			STATUS_IN_REVIEW = 3,
			STATUS_CRAM = 4,
			STATUS_SUSPENDED = 5,
			STATUS_AUTO_SUSPEND = 6;

    public static DisplayMetrics sDm = new DisplayMetrics();

    public static float sScreenWidthInInch = 2.5f, sScreenHeightInInch = 2.5f, sScreenDiag = 4.0f;
    public static boolean sHasLargeScreenSize = false;

    public static boolean sIsPortrait = true, sIsLandscape = false, sIsPhablet = false, sIsSmallScreen = false, sIsWideDisplay = false, sIsTablet = false, sIsLargeTablet = false;

    public static boolean sEnableTextButtons = true;

    public static int sSmallDimension = 1, sLargeDimension = 1;

    public static int sCurrPosX, sCurrPosY, sDownPosX, sDownPosY, sLengthRaw, sLength, sLengthMu, sLengthRaw2, sLengthMu2, sAngle, sNFingers;
	public static float sCurrRawX, sCurrRawY, sCurrRawX2, sCurrRawY2, sDownRawX, sDownRawY, sDownRawX2, sDownRawY2, sDeltaRawX, sDeltaRawY, sDownSpan, sDownSpanX, sDownSpanY, sSpan, sSpanX, sSpanY, sLastSpan, sIncrementalScalingFactor;
    public static long sLastDownTime = 0; // use System.currentTimeMillis()

    private static int sMaxAngle, sMinAngle, sMaxLength, sMaxLengthMu, sMaxLengthMu2, sAngleAtMaxLength, sCirclePhase = 0;

	public static float sDownFocusX, sDownFocusY, sFocusX, sFocusY, sFocusXChange, sFocusYChange, sLastFocusX, sLastFocusY;

	public static double sDownAngle, sSpanAngle, sLastSpanAngle, sSpanAngleChange;

    private static long mLastUp = 0;
    private static long mLastMove = 0;
    private static boolean sEdgeHit = false;

    private static int mStarWidth, mStarHeight;

    public static Toast sToast;

    public static String[] sFieldNames, sFieldShows, sExtraNames, sExtraShows, sOrderNames, sOrderShows, sOrderExplanations;
	public static int[] sExtraTypes;  // extra types

    public static VerbMap sVerbMap = new VerbMap();

    private static int sw = -1;

    private static int rih = -1;

	public static final int MAX_CHANGE_STEPS = 9;
    private static boolean mOOMMessageShown = false;
    public static boolean sIsIllegalArgumentException = false;

    private static int sDW = -1, sDH = -1;

    private static final int AR_ATTACH_FILE = 1;
    /**
     * Activity request codes must stay distinct from each other and from AR_ATTACH_FILE (1), or
     * results cannot be told apart.
     */
    static final int AR_TAKE_PHOTO = 115, AR_RECORD_AUDIO = 116, AR_RECORD_VIDEO = 117;

	static Paint meterBg = null, meterFg = null;
    static int lastMor = -1;

    static Boolean isVolkersDevice = null;

	//*** PERMISSION STUFF ***
	static boolean sPermissionGranted = false;

	private static final String TAG = "Tools";

    static int sButtonAccentColorId = R.drawable.ic_green_button_accent, sButtonColorId = R.drawable.green_button, sButtonNeutralColorId = R.drawable.gray_button, sCardListExtraBg = Color.rgb(50, 50, 50), sHeaderGroupBg = Color.rgb(30, 30, 30), sColorSchemeMat = 6, sColorDialogBgId = R.drawable.ic_gray_dialog, sBarColorBg = Color.DKGRAY, sColorDialogBg = Color.DKGRAY, sDarkerBgColor = Color.DKGRAY, sListTextColor = Color.WHITE, sDarkerBgColorTopLineId = R.drawable.ic_bluegray_mt_darker_bg_w_top_line, sDarkerBgColorBottomLineId = R.drawable.ic_bluegray_mt_darker_bg_w_bottom_line;
    static int sPageColors[] = new int[]{
            Color.BLACK, Color.BLACK, Color.rgb(0, 20, 0), Color.rgb(0, 30, 0), Color.rgb(0, 45, 0), Color.rgb(0, 60, 0)};
    static String sCardBgColor = "Gray";
    static int sColorBarId[] = new int[]{
            R.drawable.ic_green_bg_left, R.drawable.ic_green_bg_top, R.drawable.ic_green_bg_right,
            R.drawable.ic_green_bg_bottom, R.drawable.ic_green_bg_on, R.drawable.ic_green_bg_off,
            R.drawable.ic_green_bottom_bg_on, R.drawable.ic_green_bottom_bg_off, R.drawable.ic_green_line_below};

    static String[] sBarColors = {"#455A64", "#1565C0", "#00796B", "#2E7D32", "#FF8F00", "#C62828", "#AD1457", "#6A1B9A", "#424242", "#1A3A6A", "#1E4D1E", "#5E2750", "#90CAF9", "#A5D6A7", "#BDBDBD"}, sDlgColors = {"#37474F", "#0D47A1", "#004D40", "#1B5E20", "#E65100", "#B71C1C", "#880E4F", "#4A148C", "#303030", "#102A50", "#143814", "#45203C", "#BBDEFB", "#C8E6C9", "#E0E0E0"}, sDarkerColors = {"#263238", "#0A2A5C", "#00332B", "#0F3311", "#4D2600", "#4D0E0E", "#4D0826", "#2A0B52", "#1E1E1E", "#0A1A33", "#0A260A", "#2E1028", "#E3F2FD", "#E8F5E9", "#F5F5F5"};
    static boolean sIsBlackOnWhite = false;

    public static int sEditBg = 0, sEditBgFocussed = 0, sToastBg = 0;
    public static ColorStateList sEditTextColor = null;

    public static int[] sButtonColors = new int[]{Color.rgb(96, 126, 139), Color.rgb(55, 72, 80), Color.rgb(69, 90, 100)}, sSelColors = new int[]{Color.rgb(13, 73, 161), Color.argb(64, 0, 115, 155)};
    private static final int[] sFabWideButtons = new int[]{
            R.drawable.fab_blue_gray_mt_wide_button, R.drawable.fab_blue_mt_wide_button,
            R.drawable.fab_teal_mt_wide_button, R.drawable.fab_green_mt_wide_button,
            R.drawable.fab_amber_mt_wide_button, R.drawable.fab_red_mt_wide_button,
            R.drawable.fab_pink_mt_wide_button, R.drawable.fab_purple_mt_wide_button,
            R.drawable.fab_transparent_wide_button, R.drawable.fab_blue_wide_button,
            R.drawable.fab_green_wide_button, R.drawable.fab_plum_wide_button,
            R.drawable.fab_blue_lt_wide_button, R.drawable.fab_green_lt_wide_button, R.drawable.fab_gray_lt_wide_button};
    static int sFabWideButtonId = sFabWideButtons[0];
    private static final int[] sFabButtons = new int[]{
            R.drawable.fab_blue_gray_mt_button, R.drawable.fab_blue_mt_button,
            R.drawable.fab_teal_mt_button, R.drawable.fab_green_mt_button,
            R.drawable.fab_amber_mt_button, R.drawable.fab_red_mt_button,
            R.drawable.fab_pink_mt_button, R.drawable.fab_purple_mt_button,
            R.drawable.fab_transparent_button, R.drawable.fab_blue_button,
            R.drawable.fab_green_button, R.drawable.fab_plum_button,
            R.drawable.fab_blue_lt_button, R.drawable.fab_green_lt_button, R.drawable.fab_gray_lt_button};
    static int sFabButtonId = sFabButtons[0];
    public static boolean sDarkerCardDefault = true;

    /**
     * Opaque grey with all three channels at 0x64 = 100.
     */
    public static final int SEARCH_BG_COL = Color.argb(0xff, 0x64, 0x64, 0x64);

    /**
     * Opaque blue (0,0,200), green (0,150,0) and red (175,0,0). The array is not final, so both
     * the reference and its elements can change.
     */
    private static int[] BG_COLS = {Color.argb(0xff, 0x00, 0x00, 0xc8), Color.argb(0xff, 0x00, 0x96, 0x00), Color.argb(0xff, 0xaf, 0x00, 0x00)};

    public static int[] sSchemeColors = new int[]{
            Constants.THEME_COLORS[5], Constants.THEME_COLORS[8], Constants.THEME_COLORS[11], Constants.THEME_COLORS[14],
            Constants.THEME_COLORS[16], Constants.THEME_COLORS[18], Constants.THEME_COLORS[22], Constants.THEME_COLORS[25],
            Constants.THEME_COLORS[1], Constants.THEME_COLORS[6], Constants.THEME_COLORS[12], Constants.THEME_COLORS[20],
            Constants.THEME_COLORS[8], Constants.THEME_COLORS[14]}, sSchemeDarkerColors = new int[]{
            Constants.THEME_COLORS[4], Constants.THEME_COLORS[7], Constants.THEME_COLORS[10], Constants.THEME_COLORS[13],
            Constants.THEME_COLORS[15], Constants.THEME_COLORS[17], Constants.THEME_COLORS[21], Constants.THEME_COLORS[24],
            Constants.THEME_COLORS[0], Constants.THEME_COLORS[6], Constants.THEME_COLORS[12], Constants.THEME_COLORS[20],
            Constants.THEME_COLORS[7], Constants.THEME_COLORS[13]};

	/**
	 * Set to the searched text whenever at least one match was marked; left as it was otherwise.
	 */
	public static String sLastRegExFound = null;

    /**
     * The initial capacity of 100 holds about 75 entries at HashMap's default 0.75 load factor
     * before it rehashes.
     */
    private static HashMap<String, Bitmap> enrichBmps = new HashMap<String, Bitmap>(100);
    /**
     * Resource id of the current alert, read by "email:" links. enrichSSB sets it back to -1.
     */
    static int sAlertId = -1;

    /**
     * Matches a run of one or more separators: space, comma, ellipsis, period, colon, brackets,
     * slashes, backslash, quotes, #, +, *, =, ~ or newline. Splitting "a, (b)" on it yields "a"
     * and "b". The field is public and not final, so it can be replaced at runtime.
     */
    public static String PATTERN_PUNCTUATION = "[ ,;\u2026\\.\\:\\(\\)\\{\\[\\]\\}\\\\\\/!?\\\"'#+*=~\\n]+";
    /**
     * Group 1 is an optional leading "{...}" with its trailing spaces; group 2 is the rest.
     */
    private static Pattern REMOVE_CURLY = Pattern.compile("(\\{[^}]+\\}\\ *)?(.*)");

    static Animation mRotateCWAnimation = null, mRotateCCWAnimation = null;

    /**
     * Some codes occur more than once, such as "pt", "sw", "ta" and "ot", so an index-of search
     * returns the first position.
     */
    public static final String[] ICON_FLAG_CODES = new String[] {"", "af", "ar", "arg", "arlt", "bg", "bn", "bnia", "ca", "can", "che", "chl", "col", "cs", "cub", "da", "de", "dza", "ecu", "ee", "egy", "el", "ellt", "en", "eo", "es", "eu", "fa", "falt", "fi", "fr", "ga",
            "gu", "haw", "he", "helt", "hi", "hiia", "hr", "hu", "hy", "id", "is", "it", "ja", "jv", "klingon", "km", "kn", "ko", "kolt", "la", "lb", "lby", "lg", "lv", "lt",
            "mar", "mex", "mn", "ml", "ms", "my", "nds", "nl", "no", "np", "npia", "ot", "per", "pl", "pt", "pry", "pt", "ptbr", "ptpt", "ro", "ru", "rult",
            "sgn", "sk", "sl", "sr", "srlt", "sw", "ta", "talt", "th", "tl", "tr", "sv", "sw", "ta", "talt", "th", "tl", "tr", "tun", "uk", "ur", "urlt", "ury", "us", "ven", "vi", "yo",
            "zh", "zhcn", "zhip", "zhpi", "zhhk", "zhjp", "zu", "qq", "ot"};

    /**
     * Parallel arrays: ICON_CODES[i] pairs with ICON_CODE_IDS[i], and ICON_CODES_MODE[i] pairs
     * with both ICON_CODE_MODE_IDS[i] and ICON_CODE_MODE_LARGE_IDS[i]. Keep each group the same
     * length and order, or codes map to the wrong drawable names.
     */
    private static final String[] ICON_CODES = new String[] {"new", "fom", "update"}, ICON_CODE_IDS = new String[] {"ic_new_help", "ic_fom", "ic_update_help"},
            ICON_CODES_MODE = new String[] {"bm", "am", "em"}, ICON_CODE_MODE_IDS = new String[] {"ic_beginner_small", "ic_advanced_small", "ic_expert_small"},
            ICON_CODE_MODE_LARGE_IDS = new String[] {"ic_button_beginner", "ic_button_advanced", "ic_button_expert"};
    /**
     * Maps an icon code to two drawable ids: index 0 is the smaller variant and index 1 the larger
     * one. Filled once by initSetTextWithIcons.
     */
    private static HashMap<String, Integer[]> mIcons = null;
    /**
     * Rows 0 and 1 hold the width and height of the "ar" flag at index 0 and 1. Icons loaded from
     * files are scaled to these sizes. Row 2 is a fixed 82x57.
     */
    private static int[][] ICON_WHS = null;
    static String algorithm = "DESede";

    private static RenderScript rs = null;

    /**
     * Color.rgb always sets alpha to 0xff, so this link color is fully opaque.
     */
    static final int LINK_COLOR = Color.rgb(0x91, 0x90, 0xff);

    private static Pattern mImagePattern = null;

    private static Pattern mAudioPattern = null;
    public static Bitmap mNodeBmps[][][] = new Bitmap[6][3][10];
    private static Bitmap[][] mCardBmps = new Bitmap[5][7];
    private static Drawable[][] mCardDrawable = new Drawable[5][7];

    private static Bitmap[] mStarIcons = null, mStatusBmps = new Bitmap[7], mDecoBmps = new Bitmap[4];
    static Bitmap mProgressBmp = null;

    static int sTraceWidth = 1, sTraceColor = 0xFFFF0000, sTraceType = 0, sTraceGrid = 1, sTraceGridIdx = 0, sTraceGridOriginX = 0, sTraceGridOriginY = 0;

    static int sMaxFingers = 0;

    private static AudioManager mAudioManager = null;

    private static int sErrorReportIdx = 0;

    /**
     * Fixed at NUM_ERROR_REPORTS (40) slots, so any index into it, such as sErrorReportIdx, must
     * stay within 0..39.
     */
    private static String[] mErrorLogs = new String[NUM_ERROR_REPORTS];
    public static String sLastExceptionMessage = "";
    public static int sLastExceptionRepeatCounter = 0, sLastExceptionRepeatCounterThreshold = 2;
    public static long sLastExceptionTime = 0;

    public static Context mContext = null;

    /**
     * Requires at least one non-newline character, so empty lines produce no match.
     */
    public static final String NON_EMPTY_LINE_REG_EX = "[^\\n]+";

    private static final int RR_REG_EX_IDX = 0, RR_DIRECT_IDX = 1, RR_NORMAL_IDX = 2;
    private static String LATEX_REGEX = "";
    public static String READ_NO_DISPLAY_REGEX = "";
    public static Pattern[] sRemovePatterns = null, sRRPatterns = null;
    public static ArrayList<Map<String, String>> sRRTokens = new ArrayList<>();
    public static final String[] RR_SEPAS = "".split(",");
    public static Pattern sReadNoDisplayPattern = null;
    private static final Pattern REMOVE_NON_READABLE_WORDS = Pattern.compile(""), TABLE_HEADER_PATTERN = Pattern.compile(""), LIST_PATTERN = Pattern.compile("");
    private static final String processId = Integer.toString(android.os.Process.myPid());
    private static final byte[] PW = "".getBytes();
    private static int[] PWNibble = null;
    static int sSelectionShift = 0;
    public static String[] EDIT_STYLES_CORE = null;
    public static HashMap<View, Drawable> sViewBGDrawables = new HashMap<>();

    private static HashSet<Integer> sExtraGestureViews = null, sExtraGestureViewsDouble = null, sExtraGestureViewsRight = null, sExtraGestureViewsIgnoreFirst = null, sExtraGestureViewsTransparent = null;
    public static Bitmap mZoomSelectIcon = null;
    static int sDarkButtonColorIds[] = new int[]{
            R.drawable.dkgray_button, R.drawable.ic_dkgreen_button_accent, R.drawable.ic_dkgreen_button_accent};

    /**
     * test screen id for potential large screen size
     *
     * @param abstractMainActivity the mainactivity
     * @return true, if is large screen size
     */
    public static boolean isLargeScreenWidth(Activity abstractMainActivity) {
        abstractMainActivity.getWindowManager().getDefaultDisplay().getMetrics(sDm);
        sScreenWidthInInch = sDm.widthPixels * 1.0f / sDm.densityDpi;
        sScreenHeightInInch = sDm.heightPixels * 1.0f / sDm.densityDpi;
        float screenDiag = (float) Math.sqrt(sScreenWidthInInch * sScreenWidthInInch + sScreenHeightInInch * sScreenHeightInInch);
        sScreenDiag = screenDiag;
        sHasLargeScreenSize = screenDiag > 6.0f;
        sIsPortrait = sScreenWidthInInch < sScreenHeightInInch;
        sIsLandscape = !sIsPortrait;
        sIsPhablet = screenDiag > 6.3f;
        sIsSmallScreen = screenDiag < 4.3f;
        sIsWideDisplay = sScreenWidthInInch > 4.0f;
        sIsTablet = screenDiag > 7.2f;
        sIsLargeTablet = screenDiag > 9.5f;
        Settings.sCardViewFontSize = Math.round((52.367f + 12.481f * screenDiag)
                * 16f / 100f);
        sEnableTextButtons = sScreenWidthInInch > 3.2f;
        sSmallDimension = Math.min(sDm.widthPixels, sDm.heightPixels);
        sLargeDimension = Math.max(sDm.widthPixels, sDm.heightPixels);
        return sScreenWidthInInch > 3.0f && (sScreenHeightInInch > sScreenWidthInInch || !Settings.sLandscapeTextButtons
                || sScreenWidthInInch > 6.0f);
    }

    public static String durationToString(long duration) {
        int s[] = new int[10];
        boolean isFuture = duration < 0;
        int seconds = (int) (Math.abs(duration) / 1000);
        s[1] = seconds % 60;
        s[2] = seconds / 60 % 60;
        s[3] = seconds / 3600 % 24;
        s[4] = seconds / 3600 / 24 % 7;
        s[5] = seconds / 3600 / 24 / 7 % 4;
        s[6] = seconds / 3600 / 24 / 30 % 12;
        s[7] = seconds / 3600 / 24 / 365;
        String yeaS = s[7] == 1 ? "" : "s";
        String weekUnit = s[5] == 1 ? "" : " weeks";
        String mS = s[6] == 1 ? "" : "s";
        String dS = s[4] == 1 ? "" : "s";
        String hS = s[3] == 1 ? "" : "s";
        String future = "";
        if (isFuture)
            future = " in the future";

        if (duration - System.currentTimeMillis() > 500)
            return "DB does not exist";
        if (Math.abs(duration - System.currentTimeMillis()) < 100)
            return "Unknown";

        String result = "";
        if (s[7] > 0) {
            result += String.valueOf(s[7]) + " year" + yeaS;
            if (s[6] > 0)
                result += ", " + String.valueOf(s[6]) + " month" + mS;
            result += future;
        } else if (s[6] > 0) {
            result += String.valueOf(s[6]) + " month" + mS;
            if (s[5] > 0)
                result += ", " + String.valueOf(s[5]) + weekUnit;
            result += future;
        } else if (s[5] > 0) {
            result += String.valueOf(s[5]) + weekUnit;
            if (s[4] > 0)
                result += ", " + String.valueOf(s[4]) + " day" + dS;
            result += future;
        } else if (s[4] > 0) {
            result += String.valueOf(s[4]) + " day" + dS;
            if (s[3] > 0)
                result += ", " + String.valueOf(s[3]) + " hour" + hS;
            result += future;
        } else if (s[3] > 0) {
            result += String.valueOf(s[3]) + " hour" + hS;
            if (s[2] > 0)
                result += ", " + String.valueOf(s[2]) + " min";
            result += future;
        } else if (s[2] > 0) {
            result += String.valueOf(s[2]) + " min";
            if (s[1] > 0)
                result += ", " + String.valueOf(s[1]) + " sec";
            result += future;
        } else
            result += String.valueOf(s[1]) + " sec" + future;
        return result;
    }

    /** A simple access to asset sounds */
    public static MediaPlayer playAssetOrReplacement(Context context,
            MediaPlayer.OnCompletionListener completionListener, String fName, int volume) {
        return playAssetOrReplacement(context, completionListener, fName, volume, true);
    }
    public static MediaPlayer playAssetOrReplacement(Context context,
            MediaPlayer.OnCompletionListener completionListener, String fName, int volume,
                                                     boolean testAppearance) {
        MediaPlayer mp = null;
        try {
            if (volume > 0) {
                // only handed out once it has started playing
                MediaPlayer player = new MediaPlayer();
                if (Settings.sHasJingleReplacement.get(fName) == null)
                    Settings.sHasJingleReplacement.put(fName, new File(Settings.mSdPath, fName).exists());

                if (Settings.sHasJingleReplacement.get(fName) != null && Settings.sHasJingleReplacement.get(fName) && context != null && testAppearance) {
                    player.setDataSource(new FileInputStream(new File(Settings.mSdPath, fName)).getFD());
                }
                else {
                    AssetFileDescriptor afd = context.getAssets().openFd(fName);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                if (completionListener != null)
                    player.setOnCompletionListener(completionListener);
                float volumeFloat = volume / 70f + 0.2f;
                player.setVolume(volumeFloat, volumeFloat);
                player.start();
                mp = player;
            }
        } catch (Exception e) {
            logProg("asset: " + fName);
            handleException(context, null, e);
        }
        return mp;
    }

    public static float getSmileyScaling() {
        if (Tools.sScreenDiag < 4.1f)
            return 0.78f;
        else
            return 0.85f;
    }

	/**
	 * Draws a colored meter with a smiley icon at its end
	 * @param currentView view whose width is used to size the meter
	 * @param iconId drawable resource id of the icon drawn at the end of the meter
	 * @param correctAnswers how many correct answers there are currently
	 * @param cardCount how many questions are there totally available
	 * @param chartXAdj horizontal icon offset, in percent of the icon width
	 * @param chartYAdj vertical icon offset, in percent of the icon height - positive values go higher
	 * @param smileyType selects how the icon is scaled
	 * @return the final bitmap to draw on the canvas of a view
	 */
	static Bitmap drawProgressMeter(View currentView, int iconId, int correctAnswers, int cardCount, int chartXAdj, int chartYAdj, int smileyType, String[] smileyIds, int smileyXAdj, boolean boxEditView) {
		Bitmap smiley = BitmapFactory.decodeResource(currentView.getContext().getResources(), iconId);

		try {
			// Reference sizes are measured once per process and reused; -1 marks them as not yet
			// read.
			if (sw == -1) {
				sw = BitmapFactory.decodeResource(currentView.getContext().getResources(), R.drawable.ic_smiley_m1).getWidth();
				rih = BitmapFactory.decodeResource(currentView.getContext().getResources(), R.drawable.ic_simple_review).getHeight();
			}

			int smileyW = smiley.getWidth();
			int smileyH = smiley.getHeight();
			int reducedW, reducedH;
			// Heights shrink by type, e.g. a 40x40 icon becomes 40x32 for type 1 and 40x1 for type
			// 3; types 6 to 8 enlarge both sides.
			switch (smileyType) {
				case 1:
					reducedW = smileyW;
					reducedH = smileyH * 8 / 10;
					break;

				case 2:
					reducedW = smileyW;
					reducedH = smileyH * 5 / 10;
					break;

				case 3:
					reducedW = smileyW;
					reducedH = 1;
					break;

				case 4:
					reducedW = smileyW;
					reducedH = smileyH * 5 / 10;
					break;

				case 5:
					reducedW = smileyW;
					reducedH = smileyH * 9 / 10;
					break;

				case 6:
					reducedW = smileyW * 11 / 10;
					reducedH = smileyH * 11 / 10;
					break;

				case 7:
					reducedW = smileyW * 12 / 10;
					reducedH = smileyH * 12 / 10;
					break;

				case 8:
					reducedW = smileyW * 11 / 10;
					reducedH = smileyH * 11 / 10;
					break;

				default:
					reducedW = smileyW;
					reducedH = smileyH;
					break;
			}

			// Types 0 or below draw the decoded bitmap unscaled.
			if (smileyType > 0)
				smiley = Bitmap.createScaledBitmap(smiley, reducedW, reducedH, false);

			int targetX = currentView.getWidth();
			// One and a half review icons high, e.g. rih 40 gives 60, cut to 48 outside the box
			// edit view.
			int targetY = rih * 3 / 2;
			// A view not yet laid out reports width 0, and a zero-sized bitmap cannot be created,
			// so a 10x10 placeholder is returned.
			if (targetY == 0 || targetX == 0)
				return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

			if (!boxEditView)
				targetY = targetY * 8 / 10;
			else if (sIsLandscape) {
				targetY = targetY * 7 / 10;
				targetX = targetX * 4 / 10;
			}

			int outerRad, innerRad, startAngle;
			float endAngle;
			// The radius leaves room for the icon beside and above the dial and never drops below
			// 5 px. E.g. width 400, height 48 and sw 20 give min(160, 18) = 18, and an inner
			// radius of 12.
			outerRad = Math.min(targetX * 9 / 20 - sw, targetY - sw * 15 / 10);
			outerRad = Math.max(outerRad, 5);
			innerRad = outerRad * 7 / 10;

			int x1 = targetX / 2;
			int y1 = targetY - sw * 2 / 3;
			RectF oval = new RectF(x1 - outerRad, y1 - outerRad, x1 + outerRad, y1 + outerRad);
			RectF oval2 = new RectF(x1 - innerRad, y1 - innerRad, x1 + innerRad, y1 + innerRad);
			startAngle = 180;
			// Filled share of the half circle, e.g. 3 of 12 correct gives 45 degrees. cardCount
			// must be above zero; zero makes the integer division below throw, and the catch
			// returns the 10x10 placeholder.
			endAngle = (float) ((double) correctAnswers / cardCount * startAngle);
			Bitmap output = Bitmap.createBitmap(targetX, targetY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Path path = new Path();
			// Canvas angles run clockwise from three o'clock, so negative angles lie on the upper
			// half. This segment spans from -(180 - endAngle) to 0, the right-hand part of the
			// dial not yet reached; the inner arc runs back to close the ring.
			path.arcTo(oval, -(startAngle - endAngle), startAngle - endAngle, true);
			path.arcTo(oval2, 0, -(startAngle - endAngle));
			// The paints live in static fields and are rebuilt only when the outer radius differs
			// from the previous call, so the gradient centers come from the call that built them.
			if (lastMor != outerRad) {
				meterBg = new Paint();
				meterBg.setStyle(Paint.Style.FILL);
				meterBg.setAlpha(255);
				meterBg.setAntiAlias(true);
				// First stop at the inner edge, second a quarter of the way out through the ring,
				// e.g. outer 18 and inner 12 give 0.667, 0.75 and 1.
				RadialGradient gradient = new RadialGradient((float) (x1 - (outerRad - innerRad) / 2), (float) y1, (float) outerRad,
					new int[] { Color.parseColor("#ff747674"), Color.parseColor("#ff5a5d5a"), Color.parseColor("#ff9d9e9d") },
					new float[] { ((float) innerRad / (float) outerRad), ((float) outerRad + (float) innerRad * 3) / (4 * (float) outerRad), 1 }, Shader.TileMode.MIRROR);
				meterBg.setShader(gradient);
				meterFg = new Paint();
				meterFg.setAntiAlias(true);
				meterFg.setColor(Color.GRAY);
				meterFg.setStyle(Paint.Style.FILL);
				meterFg.setAlpha(255);
				RadialGradient gradient2 = new RadialGradient((float) (x1 - (outerRad - innerRad) / 3), (float) y1, (float) outerRad,
					new int[] { Color.parseColor("#ff107000"), Color.parseColor("#ff109000"), Color.parseColor("#ff30ff10") },
					new float[] { (float) outerRad / 2, ((float) innerRad / (float) outerRad), 1 }, Shader.TileMode.MIRROR);
				meterFg.setShader(gradient2);

				lastMor = outerRad;
			}

			canvas.drawPath(path, meterBg);

			path.reset();
			// The filled part starts at the left end (-180) and sweeps endAngle clockwise, meeting
			// the background segment at the needle angle.
			path.arcTo(oval, -startAngle, endAngle, true);
			path.arcTo(oval2, -(startAngle - endAngle), -endAngle);
			int p = 100 - correctAnswers * 200 / cardCount;
			paint.setColor(Color.argb(255, Math.max(0, p), 100 + 100 * correctAnswers / cardCount, 0));
			canvas.drawPath(path, meterFg);

			path.reset();
			// Needle base half-width is a tenth of the radius and its tip reaches 1.2 radii, e.g.
			// radius 18 gives 1 and 21 px.
			int smiwm = outerRad / 10;
			int smihw = 12 * outerRad / 10;
			// The needle points at the border between filled and remaining arcs, e.g. 45 degrees
			// filled gives 135 degrees; screen y grows downward, hence y1 minus the sine.
			float theta1 = (float) Math.toRadians(startAngle - endAngle);
			// Offsets are percentages of the unscaled icon size, e.g. 10 on a 40 px icon shifts it
			// 4 px.
			int dx = chartXAdj * smileyW / 100;
			int dy = chartYAdj * smileyH / 100;
			// near the start of the meter the needle tip is lifted a little
			int tipDy = 0;
			if (endAngle < 20)
				tipDy = dy / 3;

			path.moveTo((float) (x1 - smiwm * Math.cos(theta1)), (float) (y1    + smiwm * Math.sin(theta1)));
			path.lineTo((float) (x1 - smiwm * Math.cos(theta1 + Math.PI / 2)), (float) (y1 + smiwm * Math.sin(theta1 + Math.PI / 2)));
			// The tip is two points one degree either side of the needle angle, giving it a narrow
			// flat end.
			path.lineTo((float) (x1 + smihw * Math.cos(theta1 - Math.PI / 180)), (float) (y1 - tipDy - smihw * Math.sin(theta1 - Math.PI / 180)));
			path.lineTo((float) (x1 + smihw * Math.cos(theta1 + Math.PI / 180)), (float) (y1 - tipDy - smihw * Math.sin(theta1 + Math.PI / 180)));
			path.lineTo((float) (x1 - smiwm * Math.cos(theta1 - Math.PI / 2)), (float) (y1 + smiwm * Math.sin(theta1 - Math.PI / 2)));
			paint.setColor(Color.LTGRAY);
			canvas.drawPath(path, paint);

			smihw = outerRad + sw / 2;
			// The icon sits half a reference width outside the dial, centered on its scaled size;
			// subtracting smileyH - sw lines up icons taller than the reference, and a positive dy
			// moves it up.
			canvas.drawBitmap(smiley, (float) (x1 + smihw * Math.cos(theta1)) - reducedW / 2 + dx, (float) (y1 - smihw * Math.sin(theta1)) - reducedH / 2 - (smileyH - sw) - dy, paint);

			return output;
		} catch (Exception e) {
			if (smiley != null) {
				logProg("tw: " + currentView.getWidth() + "th: " + currentView.getHeight() + "iw: " + smiley.getWidth() + "ih: " + smiley.getHeight() +
						"sw: " + sw + "rih: " + rih
						);
			} else {
				logProg("iconId: " + iconId);
			}
			handleException(e);
		}

		return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Follows the chain of base contexts until an Activity turns up; a context that is neither an
	 * Activity nor a wrapper ends the search with null.
	 */
	public static Activity getActivity(Context context) {
		if(context == null)
			return null;

		if(context instanceof ContextWrapper) {
			if(context instanceof Activity)
				return (Activity)context;

			ContextWrapper cw = (ContextWrapper)context;
			return getActivity(cw.getBaseContext());
		}

		return null;
	}

	public static boolean hasPermissionNotification(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermissionRecordAudio(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean requestPermissionNotification(Activity activity) {
		return requestPermission(activity, 123, Manifest.permission.POST_NOTIFICATIONS, R.string.rationale_for_notifications);
	}

	public static boolean requestPermissionRecordAudio(Activity activity, int rationaleResId) {
		return requestPermission(activity, 123, Manifest.permission.RECORD_AUDIO, rationaleResId);
	}

	public static boolean requestPermissionWriteExternal(Activity activity) {
		return requestPermission(activity, 123, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.warn_need_access_to_flash_for_backups_downloads_share);
	}

	public static boolean requestPermissionWriteExternal(Activity activity, int rationaleId) {
		return requestPermission(activity, 123, Manifest.permission.WRITE_EXTERNAL_STORAGE, rationaleId);
	}

	/**
	 * Returns true only when the permission is already held or the check fails; false means a
	 * request or rationale dialog was started, and the answer arrives later through the activity's
	 * permission callback with requestCode. WRITE_EXTERNAL_STORAGE counts as held without asking.
	 */
	public static boolean requestPermission(final Activity activity, final int requestCode, final String permission, final int rationaleInt) {
		try {
			int permissionCheck
				= permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED
				: ContextCompat.checkSelfPermission(activity, permission);
			// Cleared first so it reflects only this call's check.
			sPermissionGranted = false;
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					// The rationale dialog runs on the UI thread, and the system prompt follows
					// only if the user confirms it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Alerts.sDialogAllowDim = true;
							Alerts.twoButtons(activity, new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									try {
										if (Alerts.isPositive())
											ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
									} catch (Exception e) { Tools.handleException(e, "permission(inner): " + permission, false); }
								}
							}, rationaleInt, R.string.continue_button, R.string.cancel_button);
						}
					});
					return false;
				} else
					ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
				return false;
			} else
				sPermissionGranted = true;
			return true;
		} catch (Exception e) { handleException(e, "permission(outer): " + permission, false); }
		return true;
	}
	//*** /PERMISSION STUFF ***

	public static int logLineNumber(String mess) {
		tic();
		logProg("-- Called from: " + mess + ", @line: " + callerLineNumber());
		return toc();
	}

	// returns the line number of the stack frame two above this method
	private static int callerLineNumber() {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		boolean nextIsOneAboveNecessary = false;
		int ret = 1;
		for (StackTraceElement e : stElements) {
			String meth = e.getMethodName();
			int line = e.getLineNumber();
			if (nextIsOneAboveNecessary && ret == 0)
				return line;
			if (nextIsOneAboveNecessary)
				ret--;
			// The frame is found by this method's own name, so renaming it needs this string
			// changed too; frames of getStackTrace itself come first and are passed over. Returns
			// -1 when the frames run out.
			if (meth.equals("callerLineNumber"))
				nextIsOneAboveNecessary = true;
		}
		return -1;
	}
	
	//**********************************************************************************************************************************************************************
	/**
	 * Produces the search regular expression for a given search 'what' and 'how' params
	 * @param whatToSearch text to search for
	 * @param howToSearch defines search begin and end modes (see array initialization in code)
	 * @param caseSensitive if false, then search is case insensitive
	 * @return the produced pattern to be used with Matcher class for sequential match attempts and results
	 */
	public static Pattern getPatternForSearch(String whatToSearch, int howToSearch, boolean caseSensitive) {
		Pattern ourPattern;
		try {
			// Modes by index: 0 whole text, 1 starts with, 2 anywhere, 3 ends with, 4 word start,
			// 5 whole word. Pattern.quote makes the text literal, e.g. "c.t" in mode 5 matches
			// only the word "c.t".
			String[] regStart = new String[] { "\\A", "\\A", "", "", "\\b", "\\b" };
			String[] regEnd = new String[] { "\\z", "", "", "\\z", "", "\\b" };
			// unknown modes use the search text as a regular expression
			String final2RegEx = whatToSearch;
			if (howToSearch >= 0 && howToSearch < regStart.length)
				final2RegEx = regStart[howToSearch] + Pattern.quote(whatToSearch) + regEnd[howToSearch];
			if (!caseSensitive)
				final2RegEx = "(?i)" + final2RegEx;
			// If compiling fails, the empty pattern is used instead; it matches with zero width at
			// every position.
			ourPattern = Pattern.compile(final2RegEx);
		} catch (Exception e) { ourPattern = Pattern.compile(""); }

		return ourPattern;
	}
	//**********************************************************************************************************************************************************************

	public static long getLongHash(String _str) {
		int mid = _str.length() / 2;
		String lefty = _str.substring(0, mid);
		String righty = _str.substring(mid);
		// Addition binds tighter than the shift, so the two halves' hashes are summed and the sum
		// moved into the upper 32 bits; the lower 32 bits are always zero. An empty string gives
		// 0, a null one throws.
		return (((long) lefty.hashCode()) + ((long) righty.hashCode()) << 32);
	}

	/**
	 * Builds a SpannableStringBuilder out of a String, marking the matches of <code>pattern</code> with <code>BackgroundColorSpan</code> and <code>ForegroundColorSpan</code> instances
	 * @param text String whose content will be processed and turned into a SpannableStringBuilder instance
	 * @param pattern a Pattern instance to match against <code>text</code>
	 * @return the marked SpannableStringBuilder, or the whole <code>text</code> as-is on errors
	 */
	public static SpannableStringBuilder addRegExMarks(String text, Pattern pattern) {
		return addRegExMarks(text, pattern, true);
	}

	/**
	 * Builds a SpannableStringBuilder out of a String, marking the matches of <code>pattern</code> with <code>BackgroundColorSpan</code> and <code>ForegroundColorSpan</code> instances
	 * @param text String whose content will be processed and turned into a SpannableStringBuilder instance
	 * @param pattern a Pattern instance to match against <code>text</code>
	 * @param setRelativeBig if true then whole matches are also enlarged by a <code>RelativeSizeSpan</code>
	 * @return the marked SpannableStringBuilder, or the whole <code>text</code> as-is on errors
	 */
	public static SpannableStringBuilder addRegExMarks(String text, Pattern pattern, boolean setRelativeBig) {
		SpannableStringBuilder ssb = null;
		StringBuffer sb = new StringBuffer();
		// Outside the try, so a null text or pattern throws to the caller.
		Matcher m = pattern.matcher(text);
		ArrayList<int[]> poses = new ArrayList<int[]>();
		int idxLastEnd;
		try {
			while (m.find()) {
				int[] boundaries = new int[3];
				idxLastEnd = 0;
				String grpNeedle = m.group();
				// The matched text serves as the replacement string, so a '$' or '\' inside it is
				// read as a group reference or escape; if that throws, the catch returns the text
				// without marks.
				m.appendReplacement(sb, grpNeedle);

				// Because each match is replaced by itself, sb repeats text exactly up to here, so
				// offsets in sb and in text are interchangeable; the group offsets found with
				// text.indexOf below rely on this.
				int thisHaystackPos = sb.length() - grpNeedle.length(); // record occurrence boundaries for whole group search
				boundaries[0] = thisHaystackPos;
				boundaries[1] = sb.length();
				boundaries[2] = SEARCH_BG_COL;

				poses.add(boundaries);
				String grpNeedlePrev = "";
				// Each group is located by searching its text from the end of the previous group,
				// so the first occurrence at or after that point is marked. A group that took no
				// part in the match yields null, which makes indexOf throw and ends in the
				// unmarked fallback.
				for (int grp = 0; grp < m.groupCount(); grp++) {
					grpNeedle = m.group(grp + 1); //get the group number groupIdx...
					thisHaystackPos = text.indexOf(grpNeedle, thisHaystackPos); //from thisHaystackPos and on will find this needle whithin these boundaries...

					if (grp > 0) { // mark the previous group's text again if it lies before this group's match
						int idx = text.indexOf(grpNeedlePrev, idxLastEnd);
						if (idx > 0 && idx + grpNeedlePrev.length() < thisHaystackPos) {
							boundaries = new int[3];
							idxLastEnd = idx + grpNeedlePrev.length();
							boundaries[0] = idx;
							boundaries[1] = idxLastEnd;
							boundaries[2] = BG_COLS[grp % BG_COLS.length] * 2;
							poses.add(boundaries);
						}
					}

					boundaries = new int[3];
					idxLastEnd = thisHaystackPos + grpNeedle.length();
					boundaries[0] = thisHaystackPos;
					boundaries[1] = idxLastEnd;
					boundaries[2] = BG_COLS[grp % BG_COLS.length];
					poses.add(boundaries);
					grpNeedlePrev = grpNeedle;
					thisHaystackPos = idxLastEnd; // the next group is searched after this one
				}
			}
			m.appendTail(sb);

			//***
			int pos1, pos21, bgCol;
			ssb = new SpannableStringBuilder(sb);
			for (int[] idxPair : poses) {
				sLastRegExFound = text;
				pos1 = idxPair[0];
				pos21 = idxPair[1];
				bgCol = idxPair[2];
				// The third entry is compared only against SEARCH_BG_COL to tell whole matches
				// from groups; every entry gets the same yellow background.
				boolean isTotalHighlight = (bgCol == Tools.SEARCH_BG_COL);
				ssb.setSpan(new BackgroundColorSpan(Color.YELLOW), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //doc highlight
				if (isTotalHighlight) {
					if (setRelativeBig)
						ssb.setSpan(new RelativeSizeSpan(1.2f), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //doc scaling
					ssb.setSpan(new ForegroundColorSpan(Color.BLACK), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// color each returned doc in highlight color
				}
			}
		} catch (Exception e) {
			logProg("text: " + text);
			if (pattern != null)
				logProg("pattern: " + pattern.pattern());
			handleException(e);
			ssb = new SpannableStringBuilder(text);
		}
		
		return ssb;
	}

	// **************************************************************************************************************

	/**
	 * Removes all non-breaking spaces in the provided <code>Strings</code>
	 * @param strings an array of Strings to be checked for non-breaking spaces
	 * @return the check and corrected array
	 */
	static String[] removeFixedSpaces(String[] strings) {
		// Splitting on the joining separator restores the entries only if none contains ":_;";
		// String.split also drops trailing empty strings, so empty entries at the end are lost.
		String tempStr = concatStrings(strings, ":_;");
		// '\u00a0' is non-breaking space
		// '\u0020' is a regular space
		tempStr = tempStr.replace('\u00a0', '\u0020');
		return tempStr.split(":_;");
	}

	/**
	 * Converts a path to a file to use lower case for its extension
	 * @param path to modify if needed
	 * @return new path with lower case extension
	 */
	static String toLowerCaseExt(String path) {
		String ret = path;
		if (ret != null) {
			int i = ret.lastIndexOf('.');
			int j = ret.lastIndexOf('/');
			// i > 0 skips a leading dot and i > j ignores dots in directory names, e.g. "a.b/file"
			// has no extension while "a/Photo.JPG" becomes "a/Photo.jpg".
			if (i > 0 && i > j)
				ret = ret.substring(0, i) + ret.substring(i).toLowerCase(Locale.US);
		}
		return ret;
	}

	/**
	 * Adds an extension to the provided path value, and if the path already has an extension it replaces it with the provided one
	 * @param path to modify if needed
	 * @param extension new extension to add (if not exists) or replace with (if exists)
	 * @return new path with the extension
	 */
	static String enforceExt(String path, String extension) {
		String ret = path;
		if (ret != null) {
			int i = ret.lastIndexOf('.');
			int j = ret.lastIndexOf('/');
			// Only a replaced extension is lowercased; one appended keeps the caller's case, e.g.
			// "notes.TXT" with "Csv" gives "notes.csv" but "notes" gives "notes.Csv".
			if (i > 0 && i > j)
				return ret.substring(0, i + 1) + extension.toLowerCase(Locale.US);
			return ret + "." + extension;
		}
		return ret;
	}

	/**
	 * Parses a path to extract only its 'extension' part (everything after the last dot ['.'])
	 * @param path file path to parse its extension
	 * @return extension in lower case or empty String if none
	 */
	static String getExt(String path) {
		String ret = "";
		if (path != null) {
			int i = path.lastIndexOf('.');
			int j = path.lastIndexOf('/');
			// "archive.tar.gz" gives "gz".
			if (i > 0 && i > j)
				ret = path.substring(i + 1).toLowerCase(Locale.US);
		}
		return ret;
	}

	/**
	 * Parses a path to extract only its 'file name' part (everything after the last slash ['/'])
	 * @param path file path to parse
	 * @return file name or empty String if path is null
	 */
	static String getFileName(String path) {
		String ret = "";
		// Without a slash the whole path is returned; a trailing slash gives an empty name.
		if (path != null)
			ret = path.substring(path.lastIndexOf('/') + 1);
		return ret;
	}

	// **************************************

	/**
	 * Evaluates the conditional parts of a mapping string
	 * @param text the string to be parsed for the condition(s)
	 * @param fields the field contents tested by the conditions
	 * @param tags the tags tested by Tags conditions
	 * @param insert if true then [FieldN] placeholders are first replaced with the field contents
	 * @param ignorePlacement selects the side tested by isFrontSide and isBackSide conditions
	 * @return the evaluated and trimmed string
	 */
	public static String parseCond(String text, String[] fields, String tags, boolean insert, boolean ignorePlacement) {
		StringBuffer resBuf = new StringBuffer();
		try {
			// Placeholders are filled first, so field contents become part of the text the
			// conditions are parsed from.
			if (insert) {
				for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++)
					text = text.replace("[Field" + (fieldIdx + 1) + "]", fields[fieldIdx]);
			}

			Matcher matcher = Constants.PATTERN_HAS_CONDITIONAL_MAPPING.matcher(text);
			while (matcher.find()) {
				String hasCond = matcher.group(1);
				boolean preferAbsenceCond = (hasCond.charAt(0) == '#');
				String condInside = matcher.group(2);
				String valueTrue = matcher.group(3);
				String valueFalse = matcher.group(6);
				// The else part is optional; without it a failed condition leaves nothing.
				if (valueFalse == null)
					valueFalse = "";

				// The true value is kept when the '#' flag and the tested state agree: without
				// '#', isFrontSide needs ignorePlacement false, isBackSide needs it true, and Tags
				// or a field must be empty; '#' inverts each.
				String replacement = valueTrue;
				if (condInside.equals("isFrontSide")) {
					if ((!preferAbsenceCond || !ignorePlacement) && (preferAbsenceCond || ignorePlacement))
						replacement = valueFalse;
				} else if (condInside.equals("isBackSide")) {
					if ((!preferAbsenceCond || ignorePlacement) && (preferAbsenceCond || !ignorePlacement))
						replacement = valueFalse;
				} else if (condInside.equals("Tags")) {
					if ((!preferAbsenceCond || tags.isEmpty()) && (preferAbsenceCond || !tags.isEmpty()))
						replacement = valueFalse;
				} else {
					// Any other name is read as five characters followed by a 1-based field
					// number; a non-number or out-of-range index throws, and the catch keeps the
					// text unevaluated.
					int fieldIdx = Integer.parseInt(condInside.substring(5));
					fieldIdx--;
					if ((!preferAbsenceCond || fields[fieldIdx].isEmpty()) && (preferAbsenceCond || !fields[fieldIdx].isEmpty()))
						replacement = valueFalse;
				}

				// appends inner contents
				matcher.appendReplacement(resBuf, replacement);
			}

			// appends after inner contents, and sets text to result when done
			matcher.appendTail(resBuf);
			text = resBuf.toString();

		} catch (Exception e) {
			logProg("mapField: " + text + ", fields: " + concatStringsCheckNulls(fields, "++") + ", insertFields: " + insert);
			handleException(e, false);
			// On failure the text after placeholder insertion is returned trimmed, and a note is
			// added to the transaction result.
			CardTopNode.sTransactionResult += "\nEvaluating conditional insert failed for a card\n";
		}

		return text.trim();
	}

	public static boolean hasAnyCond(String[] strings) {
		boolean ret = false;
		for (String str : strings) {
			Matcher m = Constants.PATTERN_HAS_CONDITIONAL_MAPPING.matcher(str);
			if (m.find()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Retrieves the save string of a theme
	 * @param cardDbase a CardDatabase instance to read the Theme from
	 * @param themeLang key of the Theme to use
	 * @param add256Tabs passed on to TMElem.generateSaveString
	 * @return the Theme's save string, or empty String if it is not found
	 */
	public static String generateThemeSaveString(CardDatabase cardDbase, String themeLang, boolean add256Tabs) {
		String ret = "";
		// Themes are loaded on first use; a missing key gives an empty string.
		cardDbase.readAllThemesFromDatabaseIfNotExist();
		TMElem currTheme = cardDbase.mThemeList.getItem(themeLang);
		if (currTheme != null)
			ret = currTheme.generateSaveString(add256Tabs);
		return ret;
	}

	public static String generateMappingSaveString(CardDatabase cardDbase, String typeLang, boolean add256Tabs) {
		String ret = "";
		cardDbase.readAllMappingsFromDatabaseIfNotExist();
		TMElem currMapping = cardDbase.mMappingList.getItem(typeLang);
		if (currMapping != null)
			ret = currMapping.generateSaveString(add256Tabs);
		return ret;
	}

	/**
	 * Mode 4 or supportedCV names the field after the additional language unless that is empty or
	 * the "none" string; otherwise mode 2 gives "Extra1" and the rest "Article" or "Unused" by
	 * language.
	 */
	public static String get3rdFieldName(Context context, int this_mode, boolean supportedCV, String lang, String sAdditionalLang) {
		String retName;
		if (this_mode != 4 && !supportedCV) {
			boolean hasArticle = _ItemListPage.sHasArticleField.contains(lang);
			if (this_mode != 2) {
				if (hasArticle)
					retName = "Article";
				else
					retName = "Unused";
			} else
				retName = "Extra1";
		} else {
			if (!sAdditionalLang.equals(context.getString(R.string.none)) && !sAdditionalLang.isEmpty()) {
				retName = getLangLong(sAdditionalLang);
			} else {
				retName = "3rd Lang.";
			}
		}
		return retName;
	}

    /**
     * Builds the icon and flag choice list from the PNG files in the Icons folder plus
     * ICON_FLAG_CODES. Nothing changes when storage is unavailable or the folder is missing.
     */
    public static void setIconAndFlagListInAlerts(Activity act) {
        if (!FileIo.getSdState(act, true))
            return;

        File dir = new File(Settings.mSdPath + "/Icons");
        if (dir.exists()) {
            String[] fileNames = dir.list();
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].endsWith(".png")) {
                    String name = fileNames[i];
                    // "star.png" becomes "{star}"; the last four characters are the ".png" suffix.
                    fileNames[i] = "{" + name.substring(0, name.length() - 4) + "}";
                } else
                    fileNames[i] = null;
            }

            String names = concatStringsRemoveNulls(fileNames, "öüö");
            String[] ffc0 = appendStrings(names.split("öüö"), (concatStrings(ICON_FLAG_CODES, "},{") + "}").substring(2).split(","));
            names = concatStrings(ffc0, ",");
            // Each "{name}" becomes "{name}: name", so "{star}" gives "{star}: star".
            names = names.replaceAll("\\{([^}]*)\\}", "{$1}: $1");

            // The list starts with "<Import Icons>", "{}" and "{>}", followed by the entries.
            Alerts.sMoreSelections = appendStrings("<Import Icons>", appendStrings(new String[] {"{}", "{>}"}, names.split(",")));
            Alerts.sMoreSelectionsButton = R.string.icon_and_flag_button;
            Alerts.sMoreSelectionsTitle = R.string.icon_and_flag_button;
        }
    }

    public static CharSequence[] enrichHtmlText(Context context, String[] strings, boolean condensedFor2Cols) {

        CharSequence[] sequences = new CharSequence[strings.length];

        for (int i = 0; i < strings.length; i++) {
            sequences[i] = enrichText(context, Html.fromHtml(strings[i]), condensedFor2Cols);
        }

        return sequences;
    }

    public static CharSequence enrichHtmlText(Context context, String string, boolean condensedFor2Cols) {
        CharSequence sequence = Html.fromHtml(string);

        return enrichText(context, sequence, condensedFor2Cols);
    }

    public static CharSequence enrichText(Context context, CharSequence sequence, boolean condensedFor2Cols) {
        return enrichText(context, sequence, condensedFor2Cols, false);
    }

    public static CharSequence enrichText(Context context, CharSequence sequence, boolean condensedFor2Cols, boolean isBig) {
        // An existing SpannableStringBuilder is changed in place, so the caller's object receives
        // the spans. Any other sequence is copied first.
        final SpannableStringBuilder ssb = sequence instanceof SpannableStringBuilder ? (SpannableStringBuilder) sequence : new SpannableStringBuilder(sequence);
        enrichSSB(context, ssb, condensedFor2Cols, isBig);
        return ssb;
    }

    public static void enrichSSB(final Context context, SpannableStringBuilder ssb, boolean condensedFor2Cols, boolean isBig) {
        // Get the current language to load the right translation file and read it in
        Alerts.readInTranslations(context, getLangShortForTranslation((ContextWrapper) context), 8);

        SpannableStringBuilder result = ssb;
        if (isBig)
            result = Alerts.autoLinkGlosTerms(ssb, "");

        String str = result.toString();
        if (str.startsWith("[ ]")) {
            result.insert(1, " ");
            // str is refreshed so its indices match result after the insert.
            str = result.toString();
        }

        // Replace "[[...]]" tags, from the end of the text backwards, by images and links
        for (int pos = str.length(); ; ) {
            int to = str.lastIndexOf("]]", pos);
            if (to < 0)
                break;
            int from = str.lastIndexOf("[[", to);
            // Without a matching "[[", from becomes -1, so the next lastIndexOf returns -1 and the
            // scan ends. Any earlier tags stay plain text.
            if (from >= 0) {

                final String name = str.substring(from + 2, to);

                if (name.startsWith("R.") || name.startsWith("r.") ||
                        name.startsWith("q.") ||
                        name.startsWith("S.") || name.startsWith("s.") ||
                        name.startsWith("T.") || name.startsWith("t.") ||
                        name.startsWith("D.") || name.startsWith("d.") ||
                        name.startsWith("B.") || name.startsWith("b.") ||
                        name.startsWith("C.") || name.startsWith("c.") ||
                        name.startsWith("Z.")) {

                    // The cache is static and keyed by the whole tag name with its prefix, because
                    // the prefix decides size and effect. The key holds neither condensedFor2Cols
                    // nor sIsTablet, so the first bitmap made for a name is reused in every later
                    // layout.
                    Bitmap bitmap = enrichBmps.get(name);
                    if (bitmap == null) {

                        // Load icon out of resources
                        int nr = context.getResources().getIdentifier(name.substring(2), "drawable", context.getPackageName());
                        // getIdentifier returns 0 for an unknown name; the help icon is shown
                        // instead.
                        if (nr == 0)
                            nr = R.drawable.ic_action_help;
                        try {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), nr);
                            // Scale down by 30% if condensed display
                            int factor = condensedFor2Cols ? 70 : 100;
                            // Factors multiply with integer division. Condensed "T." gives 70 *
                            // 143 / 100 = 100, so no scaling happens; plain "s." gives 35 and
                            // condensed "s." gives 24.
                            if (name.startsWith("T."))
                                factor = factor * 143 / 100;
                            if (name.startsWith("t."))
                                factor = factor * 120 / 100;
                            if (name.startsWith("r.") || name.startsWith("d.") || name.startsWith("b."))
                                factor = factor * 80 / 100;
                            if (name.startsWith("q."))
                                factor = factor * 60 / 100;
                            if (name.startsWith("S."))
                                factor = factor * 70 / 100;
                            if (name.startsWith("s."))
                                factor = factor * 35 / 100;
                            if (sIsTablet && name.contains("ic_thumb"))
                                factor /= 2;
                            if (bitmap.getWidth() >= 0) {
                                if (factor != 100)
                                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * factor / 100, bitmap.getHeight() * factor / 100, factor > 100);
                                if (name.startsWith("D.") || name.startsWith("d.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = darkenStrongBitmap(b0);
                                }
                                if (name.startsWith("B.") || name.startsWith("b.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = brightenBitmap(b0);
                                }
                                if (name.startsWith("C.") || name.startsWith("c.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = brightenMuchBitmap(b0);
                                }
                                if (name.startsWith("Z.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = dimStronglyBitmap(b0);
                                }
                                // The bitmap is cached after the effects, so a reused one is not
                                // darkened or brightened again.
                                enrichBmps.put(name, bitmap);
                            } else
                                bitmap = null;
                        } catch (Exception ex) {
                            logProg("str: " + str);
                            handleException(ex, "identifier: " + name.substring(2), false);
                            bitmap = null;
                        }
                    }
                    if (bitmap != null)
                        result.setSpan(new ImageSpan(context, bitmap), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (name.startsWith("L.") || name.startsWith("K.") || name.startsWith("k.") || name.startsWith("l.") || name.startsWith("a.") ||
                        name.startsWith("Y.") || name.startsWith("P.") || name.startsWith("C.") ||
                        name.startsWith("http://") || name.startsWith("https://") || name.startsWith("email:")) {
                    // Start of the word in front of the tag
                    int lastSpaceInd = Math.max(str.lastIndexOf(" ", from) + 1, 0);
                    // lastIndexOf returns -1 when there is no separator, which gives index 0. This
                    // word becomes the clickable text.
                    lastSpaceInd = Math.max(str.lastIndexOf("\n", from) + 1, lastSpaceInd);
                    if (name.startsWith("http://") || name.startsWith("https://")) {
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                // Start external application e.g. browser
                                if (FileIo.hasNetworkConnection(context)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
                                    context.startActivity(intent);
                                } else
                                    Alerts.oneButton(context, R.string.sorry_network_connection_needed);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.setSpan(new ImageSpan(context, R.drawable.ic_external_link), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (name.startsWith("a.")) {
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                String name1 = name.substring(2);
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(name1);
                                    // Starting an activity from a context that is not an Activity
                                    // requires a new task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anf) {
                                    Alerts.oneButton(context, "No suitable app found:\n" + name1);
                                    handleException(anf);
                                } catch (Exception ex) {
                                    handleException(ex);
                                }
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The span ends at from, so deleting the tag behind it leaves the span on
                        // the word alone.
                        result.delete(from, to + 2);
                    } else if (name.startsWith("email:")) {
                        // sAlertId is read now because it is set back to -1 at the end of this
                        // method, before any click can happen.
                        final int alertId = sAlertId;
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                String contextTxt = alertId != -1 ? " (context: " + context.getResources().getResourceEntryName(alertId) + ")" : "";
                                Alerts.giveEmailFeedback(context, name.substring(6), "User feedback" + contextTxt, Alerts.genFeedbackText(context, 2), null);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.delete(from, to + 2);
                    } else if (name.startsWith("Y")) {
                        final String link = name.substring(2);
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                videoHelper(context, new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        // Start the video app chosen by the user
                                        if (Alerts.sIntResult >= 0) {
                                            // sIntResult is an index into sActivities. Both it and
                                            // sIntent must be set by the time the dialog closes,
                                            // and sActivities is cleared after the launch.
                                            ResolveInfo info = sActivities.get(Alerts.sIntResult);
                                            sIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                            context.startActivity(sIntent);
                                            sActivities = null;
                                        }
                                    }
                                }, R.string.video_button, link);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.delete(from, to + 2);
                    } else if (name.startsWith("P")) {
                        final String link = name.substring(2);

                        // When the tag directly follows "(", only the tag itself is clickable, not
                        // the word before the bracket.
                        if (from > 0 && str.charAt(from - 1) == '(')
                            lastSpaceInd = from;
                        context.getResources().getIdentifier(link, "string", context.getPackageName());
                        ClickableSpan action = new ClickableSpan()
                        {
                            @Override
                            public void onClick(View v) {
                                logLineNumber("Tools");
                                // This cast needs context to be an Activity.
                                Intent intent = new Intent(((Activity) context).getBaseContext(), _PrefPage.class);
                                intent.putExtra(link, true); // to mark this intent from "normal" Alerts user

                                switch (link) {
                                    case "learnModePrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.LEARN_MODE_IDX});
                                        break;
                                    case "importExportPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.IMPORT_EXPORT_IDX});
                                        break;
                                    case "syncPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.IMPORT_EXPORT_IDX});
                                        break;
                                    case "helpPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.HELP_IDX});
                                        break;
                                    case "pupilModePrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.PUPIL_MODE_IDX});
                                        break;
                                    default:
                                        int res = context.getResources().getIdentifier(link, "string", context.getPackageName());
                                        if (res != 0)
                                            intent.putExtra("showThisProperty", context.getString(res));
                                        else {
                                            // An unknown name shows an alert and opens nothing.
                                            Alerts.oneButton(context, R.string.preference_link_invalid);
                                            return;
                                        }
                                }
                                ((Activity) context).startActivity(intent);
                            }
                        };
                        // Unlike the other link kinds, this tag is not deleted. The click area
                        // runs from the word start through the tag, and an icon is drawn over the
                        // tag.
                        result.setSpan(action, lastSpaceInd, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.setSpan(Alerts.addDirectLinkImageSpan(context, R.drawable.ic_simple_prefs), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Link to a help text
                        int end;
                        int res;
                        if (name.startsWith("l.") && (res = context.getResources().getIdentifier(name.substring(2), "string", context.getPackageName())) != 0) {
                            // Insert the first line of the linked help text
                            String newStr = context.getString(res);
                            // The help string must contain "++". Only the text before it is
                            // inserted in front of the tag, and that text becomes the link.
                            int firstLineEnd = newStr.indexOf("++");
                            newStr = newStr.substring(0, firstLineEnd);
                            int len = newStr.length();
                            result.insert(from, newStr);
                            end = from + len;
                            while (result.charAt(end) == 0)
                                result.delete(end, end + 1);

                            int res2 = 0;
                            if (newStr.startsWith("[BM]"))
                                res2 = R.drawable.ic_beginner_small;
                            else if (newStr.startsWith("[AM]"))
                                res2 = R.drawable.ic_advanced_small;
                            else if (newStr.startsWith("[EM]"))
                                res2 = R.drawable.ic_expert_small;
                            if (res2 != 0)
                                result.setSpan(new ImageSpan(context, res2), lastSpaceInd, lastSpaceInd + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (newStr.endsWith(" {new}")) {
                                int newEnd = lastSpaceInd + len;
                                result.setSpan(new ImageSpan(context, R.drawable.invisible_pixel), newEnd - 6, newEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // to moves by the inserted length so that to + 2 still marks the end
                            // of the tag.
                            to += len;
                        } else {
                            // Without inserted text, the link covers the word in front and ends
                            // where the tag starts.
                            end = from;
                            from = lastSpaceInd;
                        }
                        // "K." covers one more word in front, "k." two more words
                        if (name.startsWith("K.") || name.startsWith("k.")) {
                            // from - 2 steps over the separator in front of the current word. In
                            // "see the help[[K.x]]" the word "help" starts at 8 and the search
                            // from 6 finds the space at 3, so the link becomes "the help". A word
                            // that starts the text at index 0 is never added.
                            int lastSpaceInd1 = Math.max(str.lastIndexOf(" ", from - 2) + 1, 0);
                            lastSpaceInd1 = Math.max(str.lastIndexOf("\n", from - 2) + 1, lastSpaceInd1);
                            if (lastSpaceInd1 > 0)
                                from = lastSpaceInd1;
                            if (name.startsWith("k.")) {
                                int lastSpaceInd2 = Math.max(str.lastIndexOf(" ", from - 2) + 1, 0);
                                lastSpaceInd2 = Math.max(str.lastIndexOf("\n", from - 2) + 1, lastSpaceInd2);
                                if (lastSpaceInd2 > 0)
                                    from = lastSpaceInd2;
                            }
                        }
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                int res1 = context.getResources().getIdentifier(name.substring(2), "string", context.getPackageName());
                                if (res1 == 0)
                                    Alerts.oneButton(context, "Unknown link: " + name);
                                else if (System.currentTimeMillis() - Alerts.mLastHelpLinkTime > 700L) {
                                    // Ignore repeated clicks in quick succession
                                    Alerts.mLastHelpLinkTime = System.currentTimeMillis();
                                    CharSequence helpText = Alerts.prepareHelpTextWithLink(context, res1);
                                    Tools.mComCode = 35;
                                    Alerts.oneButton(context, Alerts.mAlerts, Alerts.sHelpCaption, helpText,
                                            Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_dialog_info,
                                            context.getString(R.string.back_menu), null, null);
                                }
                            }
                        }, from, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // str must be refreshed here because the inserted first line shifted
                        // everything after from.
                        result.delete(end, to + 2);
                        str = result.toString();
                        // Resuming at end instead of from also scans the inserted first line, so
                        // tags inside it are expanded too.
                        pos = end;
                        continue;
                    }
                } else {
                    // Image from the assets, help icon if missing
                    ImageSpan span;
                    if (Alerts.getAssetBitmap(context, name) != null)
                        span = new ImageSpan(context, Alerts.getAssetBitmap(context, name));
                    else {
                        span = new ImageSpan(context, R.drawable.ic_action_help);
                        // A missing asset puts the help icon over "[[" only; the name and "]]"
                        // stay visible.
                        to = from;
                    }
                    result.setSpan(span, from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            pos = from;
        }

        // Show icons for the mode markers
        str = result.toString();
        final String[] phStarts = new String[] {"[BM]", "[PM]", "[AM]", "[EM]"};
        final int[] resIds = new int[] {R.drawable.ic_beginner_small, R.drawable.ic_pupil_small, R.drawable.ic_advanced_small, R.drawable.ic_expert_small};
        for (int i = 0; i < phStarts.length; i++)
            for (int pos = -1; (pos = str.indexOf(phStarts[i], pos + 1)) > 0; ) {
                result.setSpan(new ImageSpan(context, resIds[i]), pos, pos + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        // A later call without a new sAlertId therefore gives email links no context text.
        sAlertId = -1; // reset
    }

    // Create filename for audio story file
    public static String genFilenameFromText(String line) {
        return line.replace(" ", "_")
                .replace(".", "_").replace(",", "_").replace(":", "")
                .replace(";", "").replace("*", "").replace("!", "")
                .replace("?", "").replace("-", "").replace("_", "")
                .replace("\\", "").replace("/", "").replace("", "")
                + ".wav";
    }

    /**
     * Splits str into trimmed blocks at the delimiters, or at any run matching PATTERN_PUNCTUATION
     * when quickSearch is set, and drops blocks found in removeStrings. When trim is set the text
     * is lower-cased with the default locale. With quickSearch and trim, "Hello, world!" becomes
     * "hello,world," and yields the blocks "hello", "world" and "".
     */
    public static String[] getBlocks(String str, String[] delims, boolean returnEmpty, boolean trim, boolean quickSearch, HashSet<String> removeStrings) {
        if (trim)
            str = str.toLowerCase(Locale.getDefault());

        String str1;
        if (quickSearch) {
            str1 = str.trim().replaceAll(PATTERN_PUNCTUATION, ",");
        } else {
            str1 = str;
            for (String delim0 : delims)
                str1 = str1.replace(delim0, ",");
            // Adjacent delimiters collapse into one comma, so no empty block arises between them.
            str1 = str1.replaceAll(",+", ",");
        }
        // The limit -1 keeps trailing empty blocks.
        String[] block = str1.split(",", -1);

        // A text without any separator comes back as one untrimmed block, and removeStrings is not
        // consulted.
        if (!returnEmpty && block.length <= 1)
            return new String[] {str1};

        // Walking backwards lets remove() shorten the array without skipping entries.
        // removeStrings must not be null on this path.
        for (int i = block.length - 1; i >= 0; i--) {
            block[i] = block[i].trim();
            if (removeStrings.contains(block[i]))
                block = remove(block, i);
        }

        return block;
    }

    /**
     * Counts each non-empty delimiter by how much removing it shortens str. For "a;b;c" with ";"
     * that is (5 - 3) / 1 = 2. Ties go to the earlier delimiter. Since cnt0 starts at -1, the
     * first non-empty delimiter wins even when none occurs; with no non-empty delimiter "" is
     * returned.
     */
    static String getMostFrequentDelimiter(String str, String[] delims) {
        int id = -1, cnt0 = -1;
        for (int i = 0; i < delims.length; i++)
            if (delims[i].length() > 0) {
                int cnt = (str.length() - str.replace(delims[i], "").length()) / delims[i].length();
                if (cnt > cnt0) {
                    id = i;
                    cnt0 = cnt;
                }
            }
        if (id < 0)
            return "";

        return delims[id];
    }

    // Wrapper method for different Android SDK levels: the options are only used from SDK 24 on
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, int options) {
        if (html == null)
            return new SpannableString("");

        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(html, options);
        else
            return Html.fromHtml(html);
    }

    public static String removeAll(String line, String sstart, String send) {
        return removeAll(new StringBuilder(line), sstart, send).toString();
    }

    /**
     * Removes every section from sstart to the next send, both included. "a<b>c<d>" with "<" and
     * ">" gives "ac". An sstart with no send after it is skipped and kept.
     */
    public static StringBuilder removeAll(StringBuilder line, String sstart, String send) {
        int lenM = send.length();
        for (int pos = 0; ; ) {
            pos = line.indexOf(sstart, pos);
            if (pos <= 0)
                break; // a match at the very start of the line is not removed
            int pos2 = line.indexOf(send, pos);
            int from = pos, to = pos2 + lenM;
            // After a deletion pos stays put, because the following text has moved onto it.
            if (pos2 > 0)
                line.delete(from, to);
            else
                pos++; // avoid infinite loop
        }
        return line;
    }

    // Remove first curly encapsulated section if it has anything following
    public static String removeFirstCurly(String line) {
        // REMOVE_CURLY always finds a match, since both groups may be empty. "{flag} Hello" gives
        // "Hello", while "{flag}" alone is returned unchanged.
        Matcher m0 = REMOVE_CURLY.matcher(line);
        boolean isSeparate = m0.find();
        if (isSeparate && !m0.group(2).isEmpty())
            return m0.group(2);

        return line;
    }

    // Remove textual curly encapsulated sections
    static String removeAllCurly(String line) {
        int from, to;

        String str0 = line;
        StringBuilder sb = new StringBuilder(line);
        // Walking from the end lets deletions in sb leave the earlier indices of str0 valid.
        // "a{b}c{d}" gives "ac", and a "{" with no "}" after it is kept.
        for (int pos = str0.length(); ; ) {
            from = str0.lastIndexOf("{", pos);
            if (from < 0)
                break;
            to = str0.lastIndexOf("}", pos);
            if (to > from) {
                to++;
                sb.delete(from, to);
            }

            pos = from - 1;
        }

        return sb.toString();
    }

    /**
     * Cuts each section running from the first character of dels to the next occurrence of the
     * second out of sb, in place, and returns the cut sections in order. "a(b)c(d)" with "()"
     * leaves "ac" and returns "(b)" and "(d)". dels needs at least two characters.
     */
    static String[] removeWithin(StringBuilder sb, String dels) {
        String str0 = sb.toString();
        int fromD, toD;
        // remove sections enclosed by the two delimiter characters and return them
        StringBuilder cc = new StringBuilder();
        for (int pos = -1; ; ) {
            pos = str0.indexOf(dels.charAt(0), pos + 1);
            if (pos < 0)
                break;
            fromD = pos;
            toD = str0.indexOf(dels.charAt(1), fromD + 1);
            if (toD >= 0) {
                cc.append("\t");
                toD++; // include the closing delimiter as well
                cc.append(sb.substring(fromD, toD));
                sb.delete(fromD, toD);
                str0 = sb.toString();

                // The next search starts at fromD, which now holds the text that followed the cut
                // section.
                pos = fromD - 1; // because sb was shortened
            }
        }
        // Sections are joined with tabs and split again; substring(1) drops the leading tab.
        if (cc.length() > 0)
            return cc.toString().substring(1).split("\t");
        else
            return new String[0];
    }

    /**
     * Recurses only into nested LinearLayouts, so children of other containers keep their color.
     * EditText fields are left unchanged.
     */
    public static void setChildTextColors(LinearLayout lay, int color) {
        for (int i = 0, len = lay.getChildCount(); i < len; i++) {
            View b = lay.getChildAt(i);
            if (b instanceof TextView && !(b instanceof EditText))
                ((TextView) b).setTextColor(color);
            else if (b instanceof Button)
                ((Button) b).setTextColor(color);
            else if (b instanceof LinearLayout) {
                setChildTextColors((LinearLayout) b, color);
            }
        }

    }

    public static StringBuilder replaceAll(StringBuilder text, String begTag, String endTag, String replaceWith)
    {

        // not used further, but fails early on a null end tag
        int endTagLen = endTag.length();
        int pos = 0;
        while(pos >= 0)
        {
            // find the next beg tag
            pos= text.indexOf(begTag, pos);
            // stop when the tag is not found or found at the very start
            if(pos <= 0) return text;
            int pos_beg = pos;
            int pos_end = text.indexOf(endTag, pos_beg);
            if(pos_end > 0)
            {

                // The replaced range runs from the start of begTag through the first character of
                // the matching endTag, since the end index is exclusive.
                text.replace(pos_beg, pos_end + 1, replaceWith);
            }
            // Without this step, a begin tag with no end tag after it would be found again at the
            // same spot forever. The search resumes one position past the last match.
            pos++; // must increment pos
        }
        return text;
    }


    public static String boolean2DToString(boolean[][] bool2D)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< bool2D.length; i++)
        {
            if(i>0) sb.append(",");
            for(int j=0; j< bool2D[i].length; j++) sb.append(bool2D[i][j] ? "1" : "0");
        }
        return sb.toString();
    }

    public static boolean[][] stringToBoolean2D(String strBool)
    {
        // The limit -1 keeps empty rows, including trailing ones, so rows of length zero survive.
        // An empty string gives one empty row, so zero rows written by boolean2DToString come back
        // as one row.
        String[] arrStrBool = strBool.split(",", -1);
        boolean[][] bool = new boolean[arrStrBool.length][];
        for(int i=0; i< arrStrBool.length; i++)
        {
            bool[i] = new boolean[arrStrBool[i].length()];
            for(int j=0; j< arrStrBool[i].length(); j++) bool[i][j] = arrStrBool[i].charAt(j)=='1';
        }
        return bool;
    }

    public static boolean contains(int[] ints, int toFind)
    {
        return (findInInts(ints, toFind)>=0);
    }

    public static boolean contains(String[] strings, String toFind)
    {
        return (findInStrings(strings, toFind) >= 0);
    }

    public static int findInStrings(String[] strings, String toFind)
    {
        return findInStrings(strings, toFind, strings.length);
    }

    // search up to len
    public static int findInStrings(String[] strings, String toFind, int len)
    {
        // if any is null then return -1 as not found
        if(toFind==null || strings==null) return -1; // -1 as not found
        for(int i=0;i< len;i++) if(strings[i]!=null) if(strings[i].equals(toFind)) return i;
        return -1; // -1 means not found
    }

    /**
     * Every prefix must be non-null.
     */
    public static boolean startsWithAny(String searchIn, String[] prefixes)
    {
        if(searchIn == null || prefixes==null) return false;
        for(String prefix:prefixes)
        {
            if(searchIn.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean haveSameElements(String[] arr1, String[] arr2)
    {
        final int len = arr1.length;
        if(len!=arr2.length)
        {
            return false;
        }
        for(int i=0;i< len;i++)
        {
            if(!arr1[i].equals(arr2[i])) return false;
        }
        return true;
    }

    public static boolean haveSameElements(int[] arr1, int[] arr2)
    {
        final int len = arr1.length;
        if(len!=arr2.length)
        {
            return false;
        }
        for(int i=0;i< len;i++)
        {
            if(arr1[i]!=arr2[i]) return false;
        }
        return true;
    }

    /**
     * Only checks that each element of the first list occurs somewhere in the second. Counts and
     * the reverse direction are not checked, so "a;a" against "a;b" gives true.
     */
    public static boolean haveSameElements(String arr1, String arr2, String delimiter)
    {
        // splitting both strings by the delimiter, then looking up
        // each element of the first on the list of the second
        // will provide for finding of elements even if they are not ordered same way
        String[]f = arr1.split(delimiter, -1);
        String[]pf = arr2.split(delimiter, -1);
        for(String s : f)
        {
            // if we can find that the element is in array
            // then follow with next element, otherwise return false as the 2 arrays are too different
            if(findInStrings(pf, s)<0) return false;
        }
        return true;
    }

    public static boolean findAnyStringInSet(String[] list, HashSet<String> set)
    {
        for(String s : list)
        {
            if(set.contains(s))
            {
                return true;
            }
        }
        return false;
    }

    // first element is the highest one, last element is the lowest one
    // each element in array will represent consecutive number
    // bounds of each number are the middle numbers between it and its neighbours
    public static int findClosestIdx(String[] elems, float val)
    {
        final int len = elems.length;
        float[] floatElems = new float[len];
        // first we convert the elements of string array to float array
        for(int i=0;i< len;i++)
        {
            floatElems[i] = Float.parseFloat(elems[i]);
        }
        // then we call findClosestIdx() on the float array
        return findClosestIdx(floatElems, val);
    }

    // first element is the highest one, last element is the lowest one
    // each element in array will represent consecutive number
    // bounds of each number are the middle numbers between it and its neighbours
    public static int findClosestIdx(float[] floatElems, float val)
    {
        // Elements must run from highest to lowest and there must be at least two, since index 1
        // is read. Each slot spans the midpoints to its neighbours. For {10, 5, 0}, the value 8
        // gives 0, 7 gives 1, 2 gives 2, and 10.5 gives -1 because it lies 0.01 or more above the
        // first element.
        final int len = floatElems.length;
        final int lastLenIdx=len-1;
        // the value must not be above the first element by 0.01 or more
        if (val < floatElems[0] + 0.01f)
        {
            // if the value is not less than average of first and second elements, then first element is most apropriate
            if (val >= (floatElems[0] + floatElems[1]) / 2.0f)
            {
                return 0;
            }
        }
        // the value must not be below the last element by 0.01 or more
        if (val > floatElems[lastLenIdx] - 0.01f)
        {
            // if the value is less than average of last and last -1 elements, than last is most apropriate
            if (val < (floatElems[lastLenIdx] + floatElems[lastLenIdx-1]) / 2.0f)
            {
                return lastLenIdx;
            }
        }
        // anywhere else between items find aprox indx
        for (int i = 1; i < lastLenIdx; i++)
        {
            // The value belongs to slot i when it lies below the midpoint with the previous
            // element and at or above the midpoint with the next. For {10, 5, 0} and i=1, that is
            // 2.5 <= val < 7.5.
            if (val < (floatElems[i - 1] + floatElems[i]) / 2.0f)
            {
                // if the value is not smaller than average of current and next elements, than slot moust be current
                if (val >= (floatElems[i] + floatElems[i + 1]) / 2.0f)
                {
                    return i;
                }
            }
        }
        // this should only be returned when it doens't fit anywhere
        return -1;
    }

    public static String concatStringsRemoveNulls(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI]!=null)
            {
                sb.append(separator);
                sb.append(strings[strI]);
            }
        }
        if(sb.length()>0)
        {
            // Each kept element was preceded by the separator, so cutting its length removes only
            // the first one.
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    // avoid outputing empty ones as well - support NULL elements in array
    public static String concatStringsRemoveNullsAndEmpties(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI] != null && !strings[strI].isEmpty())
            {
                sb.append(separator);
                sb.append(strings[strI]);
            }
        }
        if(sb.length()>0)
        {
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    // support NULL elements in array
    public static String concatStringsCheckNulls(String[] strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int strI=0;strI< strings.length; strI++)
        {
            if(strings[strI] != null)
            {
                sb.append(separator);
                sb.append(strings[strI]);
            } else
                // if the element is NULL - just append separator for uniformity (as well as preserving numerosity)
            {
                sb.append(separator);
            }
        }
        if(sb.length()>0)
        {
            return sb.toString().substring(separator.length());
        }
        return "";
    }

    public static String[][] splitStrings2D(String toSplit, String separator, String separator2)
    {
        String[] parsedHist = toSplit.split(separator, -1);
        // create 2D array
        String[][] arrHist = new String[parsedHist.length][];
        for(int i=0; i< parsedHist.length; i++)
        {
            arrHist[i] = parsedHist[i].split(separator2, -1);
        }
        return arrHist;
    }

    public static String concatStrings(String[][]arrStrings, String separator1, String separator2)
    {
        // Needs at least one row, since row 0 starts the buffer.
        StringBuilder sb = new StringBuilder(concatStrings(arrStrings[0], separator2)); // cause a few strings are involved we can use a buffer
        for(int i = 1; i< arrStrings.length; i++)
        {
            sb.append(separator1);
            sb.append(concatStrings(arrStrings[i], separator2));
        }
        return sb.toString();
    }

    public static String concatStringsChecksNull(String[][]arrStrings, String separator1, String separator2)
    {
        // A null row becomes an empty field between the row separators, and null elements inside a
        // row become empty fields too.
        StringBuilder sb = new StringBuilder(arrStrings[0] != null ? concatStringsCheckNulls(arrStrings[0], separator2) : ""); // cause a few strings are involved we can use a buffer
        for(int i = 1; i< arrStrings.length; i++)
        {
            sb.append(separator1);
            sb.append(arrStrings[i] != null ? concatStringsCheckNulls(arrStrings[i], separator2) : "");
        }
        return sb.toString();
    }

    public static String concatIntsToString(int[] array, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int iInt=0;iInt< array.length; iInt++)
        {
            sb.append(separator);
            sb.append(array[iInt]);
        }
        if(sb.length()>0)
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    public static int[] splitStringIntoInts(String str, String delimiter)
    {
        // Without a limit, trailing empty parts are dropped. An empty string still splits into one
        // empty part, which makes parseInt throw. This means the "" that concatIntsToString gives
        // for an empty array cannot be read back.
        String[] strArr = str.split(delimiter);
        int[] ints = new int[strArr.length];
        for(int i=0; i< strArr.length; i++)
        {
            ints[i] = Integer.parseInt(strArr[i]);
        }
        return ints;
    }

    public static boolean[] extractBooleansFromString(String strAllVals, String delimiter)
    {
        String[] strBools = strAllVals.split(delimiter, -1);
        boolean[] bools = new boolean[strBools.length];
        for (int valI = 0; valI < strBools.length; valI++)
        {
            // Only the exact text "true" counts as true. This matches what concatBooleansToString
            // writes.
            bools[valI] = strBools[valI].equals("true");
        }
        return bools;
    }

    public static String concatBooleansToString(boolean[] array, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int i=0;i< array.length; i++)
        {
            sb.append(separator);
            sb.append(array[i]);
        }
        if(sb.length()>0)
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    static public String concatStringsCheckNull(ArrayList<CharSequence> strings, String separator)
    {
        if(strings.size()>0)
        {
            // Null entries become empty fields, so the number of separators always equals size
            // minus one.
            StringBuilder sb = new StringBuilder(strings.get(0) != null ? strings.get(0) : ""); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.size();i++)
            {
                sb.append(separator);
                if(strings.get(i) != null) sb.append(strings.get(i));
            }
            return sb.toString();
        }
        return "";
    }

    public static String concat(ArrayList<String> strings, String separator)
    {
        if(strings.size()>0)
        {
            StringBuilder sb = new StringBuilder(strings.get(0)); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.size();i++)
            {
                sb.append(separator);
                sb.append(strings.get(i));
            }
            return sb.toString();
        }
        return "";
    }

    public static String concatStrings(String[] strings, String separator)
    {
        if(strings.length>0)
        {
            StringBuilder sb = new StringBuilder(strings[0]); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.length;i++)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
            return sb.toString();
        }
        return "";
    }

    public static String concatCharSeqAsStrings(CharSequence[] strings, String separator)
    {
        if(strings.length>0)
        {
            StringBuilder sb = new StringBuilder(strings[0]); // cause a few strings are involved we can use a buffer
            for(int i=1;i<strings.length;i++)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * The order follows the set's iterator.
     */
    public static String concatIntSet(Set<Integer> integers, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(Integer iEl : integers)
        {
            if(sb.length()>0) sb.append(separator);
            sb.append(iEl);
        }
        return sb.toString();
    }

    public static String concatStringSet(Set<String> strings, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        // The iteration order of the set decides the output order. A separator is added only once
        // the buffer is non-empty, so empty strings seen before the first non-empty one leave no
        // trace.
        for(String strEl : strings)
        {
            if(sb.length()>0) sb.append(separator);
            sb.append(strEl);
        }
        return sb.toString();
    }

    public static String concatStrings(String[] strings, int len, int omitting, String separator)
    {
        StringBuilder sb = new StringBuilder(); // cause a few strings are involved we can use a buffer
        for(int i=0;i<len;i++)
        {
            if(i != omitting)
            {
                sb.append(separator);
                sb.append(strings[i]);
            }
        }
        // One empty element gives a buffer holding only the separator. That case, like no elements
        // at all, returns "".
        if(sb.length()>separator.length())
        {
            return sb.substring(separator.length());
        }
        return "";
    }

    /**
     * Returns a new array with item placed in front of the existing elements.
     */
    public static SpannableStringBuilder[] concatSpannableStringBuilder(SpannableStringBuilder item, SpannableStringBuilder[] arr)
    {
        SpannableStringBuilder[] res = new SpannableStringBuilder[arr.length+1];
        for(int i=0; i< arr.length; i++)
        {
            res[i+1] = arr[i];
        }
        res[0] = item;
        return res;
    }

    // returns sub array on specified indeces, inclusive left side, exclusive right side: [from, to)
    public static String[] subArray(String[] arr, int from, int to)
    {
        final int len = arr.length;
        final int sublen = to - from;
        // Returns an empty array unless 0 <= from <= to < arr.length. So `to` has to point at an
        // existing index, even though it is exclusive.
        if(sublen<0 || from<0 || to>=len)
        {
            return new String[0];
        }
        String[] res = new String[sublen];
        for(int i=0;i< sublen;i++)
        {
            res[i] = arr[from + i];
        }
        return res;
    }

    // this function is good for merging tags, names of people, or any other combined strings as long as there is unique separator for such strings that never is part of the string
    static String mergeStrings(String sCurrentTags, String sSearchInTags, String separator)
    {
        // only if the string are not NULL
        if (sCurrentTags != null && sSearchInTags != null)
        {
            HashSet<String> hsTags = new HashSet<>();
            // just combile all existing and new tags into same string again
            String[] allTags = (sCurrentTags + separator + sSearchInTags).split(separator);
            // buffer to hold new tags one by one
            StringBuilder sbTags= new StringBuilder();

            // go from the old to the new string tags, adding all tags, one by one, without doubling any
            for(String tag : allTags)
            {
                // if it's emptu - don't make it count, it's just separator in the begining or the end of separators
                if(!tag.isEmpty() && !hsTags.contains(tag))
                {
                    hsTags.add(tag);

                    sbTags.append(separator);
                    sbTags.append(tag);
                }
            }
            // return the merged tags without the leading separator
            if(sbTags.length()>0)
            {
                return sbTags.substring(separator.length());
            }
            return "";
        } else
        {
            // When only one input is non-null, it is returned as given, without removing
            // duplicates.
            if(sCurrentTags != null) return sCurrentTags;   // the one that is not NULL
            if(sSearchInTags != null) return sSearchInTags; // the one that is not NULL
            return "";                                      // both are NULL
        }
    }

    /**
     * Swaps in place and returns the same array.
     */
    public static String[] swapStrings(String[] arr, int pos1, int pos2)
    {
        String tmp = arr[pos1];
        arr[pos1] = arr[pos2];
        arr[pos2] = tmp;
        return arr;
    }

    // moves arr[posFrom] to arr[posTo] effectively moving forward all other elements in between
    public static String[] moveForwardTo(String[] arr, int posFrom, int posTo)
    {
        String val = arr[posFrom];
        for(int i=posFrom-1;i>=posTo;i--)
        {
            arr[i+1] = arr[i];
        }
        arr[posTo] = val;
        return arr;
    }

    /**
     * Always returns a new array, even when one side is empty. The copy is shallow.
     */
    public static String[] appendStrings(String[] strings1, String[] strings2)
    {
        int len1 = strings1.length;
        int len2 = strings2.length;
        // if neither is empty
        if(len1>0 && len2>0)
        {
            String[] both = new String[len1+len2];
            for(int i=0;i<len1;i++)
            {
                both[i] = strings1[i];
            }
            for(int i=0;i<len2;i++)
            {
                both[len1+i] = strings2[i];
            }
            return both;
        } else
        if(len1==0)
        {
            return strings2.clone();
        } else
        {
            return strings1.clone();
        }
    }

    public static CharSequence[] stringsToSeqs(String[] strings)
    {
        int len = strings.length;
        CharSequence[] sequnces = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sequnces[i] = strings[i];
        }
        return sequnces;
    }

    public static String[] replaceNewLines(String[] strings)
    {
        int len = strings.length;
        String[] sequnces = new String[len];
        for(int i=0;i<len;i++)
        {
            sequnces[i] = strings[i].replace('\n',' ');
        }
        return sequnces;
    }

    public static String[] replaceMultipleSpaces(String[] strings)
    {
        int len = strings.length;
        String[] sequnces = new String[len];
        for(int i=0;i<len;i++)
        {
            // Runs of 2 to 5 spaces become one space in a single pass, so longer runs are not
            // fully collapsed. Seven spaces become two: five become one, and the remaining two
            // become one.
            sequnces[i] = strings[i].replaceAll(" {2,5}", " ");
        }
        return sequnces;
    }

    public static CharSequence[] appendCharSequences(CharSequence arr, CharSequence[] seqs)
    {
        int len = seqs.length;
        CharSequence[] sr = new CharSequence[len+1];
        sr[0] = arr;
        for(int i=0;i<len;i++)
        {
            sr[i+1] = seqs[i];
        }
        return sr;
    }

    public static CharSequence[] appendCharSequences(CharSequence[] seqs, CharSequence arr)
    {
        int len = seqs.length;
        CharSequence[] sr = new CharSequence[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i] = seqs[i];
        }
        sr[len] = arr;
        return sr;
    }

    public static CharSequence[] appendCharSequences(CharSequence[] seqs, CharSequence[] arr)
    {
        int len = seqs.length;
        int len2 = arr.length;
        CharSequence[] sr = new CharSequence[len+len2];
        for(int i=0;i<len;i++)
        {
            sr[i] = seqs[i];
        }
        for(int i=0;i<len2;i++)
        {
            sr[i+len] = arr[i];
        }
        return sr;
    }

    public static String[] appendStrings(String[] strings, String str)
    {
        int len = strings.length;
        String[] sr = new String[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        sr[len] = str;
        return sr;
    }

    public static String[] appendStrings(String str, String[] strings)
    {
        int strL = strings.length;
        String[] arrNew = new String[strL +1];
        for (int i = 0; i < strL; i++)
        {
            arrNew[i+1] = strings[i];
        }
        arrNew[0] = str;
        return arrNew;
    }

    /**
     * len must not exceed the array length, or the array size turns negative.
     */
    public static String[] removeLastNStrings(String[] strings, int len)
    {
        int destL = strings.length - len;
        String[] sr = new String[destL];
        for(int i=0;i<destL;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    /**
     * The array must not be empty, or the array size turns negative.
     */
    public static String[] removeLastString(String[] strings)
    {
        int len = strings.length-1;
        String[] sr = new String[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    // this will remove the last element from array
    public static CharSequence[] removeLastCharSequence(CharSequence[] strings)
    {
        int len = strings.length-1;
        CharSequence[] sr = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i];
        }
        return sr;
    }

    public static String[] removeFirstString(String[] strings)
    {
        int len = strings.length-1;
        String[] sr = new String[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i+1];
        }
        return sr;
    }

    public static String[] removeFirstNStrings(String[] strings, int len)
    {
        int destL = strings.length - len;
        String[] sr = new String[destL];
        for(int i=0;i<destL;i++)
        {
            sr[i] = strings[i+len];
        }
        return sr;
    }

    public static CharSequence[] removeFirstCharSequence(CharSequence[] strings)
    {
        int len = strings.length-1;
        CharSequence[] sr = new CharSequence[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = strings[i+1];
        }
        return sr;
    }

    public static String[][] remove(String[][] arr, int remI)
    {
        int len = arr.length;
        // remI must be a valid index. Otherwise the loop tries to keep every row in an array one
        // shorter.
        String[][] arrNew = new String[len-1][0];
        int arrNewI=0;
        for(int i=0;i<len;i++)
        {
            if(i!=remI){arrNew[arrNewI++] = arr[i];}
        }
        return arrNew;
    }

    public static String[] remove(String[] arr, int remI)
    {
        int len = arr.length;
        String[] arrNew = new String[len-1];
        for(int i=0;i<remI;i++)
        {
            arrNew[i] = arr[i];
        }
        for(int i=remI+1;i<len;i++)
        {
            arrNew[i-1] = arr[i];
        }
        return arrNew;
    }

    public static String[] insert(String[] arr, String str, int insI)
    {
        int len = arr.length;
        String[] arrNew = new String[len+1];
        for(int i=0;i<insI;i++)
        {
            arrNew[i] = arr[i];
        }
        arrNew[insI] = str;
        for(int i=insI;i<len;i++)
        {
            arrNew[i+1] = arr[i];
        }
        return arrNew;
    }

    /**
     * Expects arr already sorted by String.compareTo. The new string goes before the first element
     * that is not less than it, so it lands ahead of an equal element. For {"a","c"} plus "b", the
     * result is {"a","b","c"}.
     */
    public static String[] insertAlphabetic(String[] arr, String str)
    {
        int len = arr.length;
        String[] arrNew = new String[len+1];
        boolean done = false;
        for(int i=0;i<len+1;i++)
        {
            if(i<len)
            {
                if(done)
                {
                    // After the insertion point every remaining element shifts one slot to the
                    // right.
                    arrNew[i+1] = arr[i];
                } else
                {
                    int res = arr[i].compareTo(str);
                    if(res < 0)
                    {
                        arrNew[i] = arr[i];
                    } else
                    {
                        arrNew[i] = str;
                        arrNew[i + 1] = arr[i];
                        done = true;
                    }
                }
            } else
            {
                // Reached only at the extra last slot. If nothing compared greater or equal, the
                // string goes at the end.
                if(!done)
                {
                    arrNew[i] = str;
                }
            }
        }
        return arrNew;
    }

    public static String[] insertAlphabetic(String[] arr, String[] str)
    {
        for (String s : str)
        {
            arr = insertAlphabetic(arr, s);
        }
        return arr;
    }

    // remove common articles of the card's languages from the words
    public static String removeArticles(String sOfWords, CardNode cn)
    {
        StringBuilder sb = new StringBuilder();
        // All three languages must be non-null, because their length is read. Only those with an
        // entry in _ItemListPage.sLanguageArticles add to the pattern.
        String[]langs = new String[] { cn.getLanguage1(), cn.getLanguage2(), cn.getLanguage3() };
        for(int i=0;i<3;i++)
        {
            String sw = langs[i];

            if(sw.length()>0)
            {
                String w = _ItemListPage.sLanguageArticles.get(sw);
                if (w != null)
                {
                    sb.append(";");
                    sb.append(w);
                }
            }
        }
        if(sb.length()>0)
        {
            sb.append(";.l',.les ,.the ,.a ");
            String articles=sb.substring(1);
            // in case there are commas twice acidental at the boundary - make them single commas
            articles=articles.replace(";;", ";eqewqeqew;");
            // Runs of commas are collapsed so the alternation built below has no empty
            // alternative, which would match at every position.
            articles=articles.replace(",,,", ",");
            articles=articles.replace(",,", ",");
            // ";" and "," both turn into regex alternatives. A leading "." anchors an article to
            // the start of the text, and "{" may be preceded by one optional space. This pass
            // deletes the matches.
            sOfWords=sOfWords.replaceAll("("+articles.replace(';','|').replace(',','|').replace(".","^").replace("{"," ?\\{").replace("}","\\}")+")","");
            // The second pass repeats the patterns with "." standing for a newline, and puts the
            // newline back, so articles at the start of later lines go too.
            sOfWords=sOfWords.replaceAll("("+articles.replace(';','|').replace(',','|').replace(".","\\n").replace("{"," ?\\{").replace("}","\\}")+")","\n");
        }
        return sOfWords;
    }

    /**
     * addHere must lie between 0 and arrArr.length. Inserting {x} at 1 into {A, B} gives {A, {x},
     * B}.
     */
    public static String[][] add(String[][] arrArr, String[] arr, int addHere)
    {
        String[][] arrNewArr = new String[arrArr.length+1][];
        int fromOldI=0;
        for(int ai=0;ai<arrNewArr.length;ai++)
        {
            boolean add = ai!=addHere;
            arrNewArr[ai] = add ? arrArr[fromOldI++] : arr;
        }
        return arrNewArr;
    }


    public static SpannableStringBuilder[] removeFirstSpannableStringBuilder(SpannableStringBuilder[] arr)
    {
        int len = arr.length-1;
        SpannableStringBuilder[] sr = new SpannableStringBuilder[len];
        for(int i=0;i<len;i++)
        {
            sr[i] = arr[i+1];
        }
        return sr;
    }

    /**
     * Removes only the first equal element. When nothing matches, the given array itself is
     * returned.
     */
    public static String[] removeFromStrings(String[] strings, String str)
    {
        int ind = findInStrings(strings, str);
        if(ind>=0)
        {
            String[] sr = new String[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    /**
     * An out-of-range index returns the given array itself rather than a copy.
     */
    public static String[] removeFromStrings(String[] strings, int ind)
    {
        if(ind>=0 && ind<strings.length)
        {
            String[] sr = new String[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    public static CharSequence[] removeFromCharSequences(CharSequence[] strings, int ind)
    {
        if(ind>=0 && ind<strings.length)
        {
            CharSequence[] sr = new CharSequence[strings.length-1];
            int sri=0;
            for(int i=0;i<strings.length;i++)
            {
                if(i!=ind) sr[sri++] = strings[i];
            }
            return sr;
        }
        return strings;
    }

    public static boolean[] appendBooleans(boolean arr, boolean[] bools)
    {
        int len = bools.length;
        boolean[] sr = new boolean[len+1];
        for(int i=0;i<len;i++)
        {
            sr[i+1] = bools[i];
        }
        sr[0] = arr;
        return sr;
    }

	public static boolean[] appendBooleans(boolean[] a, boolean[] b)
	{
		boolean[] r = new boolean[a.length + b.length];
		for (int i=0;i<a.length; i++)
		{
			r[i] = a[i];
		}
		for (int i=0;i<b.length; i++)
		{
			r[i+a.length] = b[i];
		}
		return r;
	}

	public static Boolean[] appendBooleans(Boolean[] a, Boolean[] b)
	{
		Boolean[] r = new Boolean[a.length + b.length];
		for (int i=0;i<a.length; i++)
		{
			r[i] = a[i];
		}
		for (int i=0;i<b.length; i++)
		{
			r[i+a.length] = b[i];
		}
		return r;
	}

	public static boolean[] appendBooleans(boolean[] list, boolean value) {
		int len = list.length;
		boolean[] r = new boolean[len + 1];
		for (int i=0; i < len; i++) {
			r[i] = list[i];
		}
		r[len] = value;
		return r;
	}

	/**
	 * Prepends value, unlike the other overloads, which append.
	 */
	public static Boolean[] appendBooleans(Boolean value, Boolean[] list) {
		int len = list.length;
		Boolean[] r = new Boolean[len + 1];
		for (int i=0; i < len; i++) {
			r[i+1] = list[i];
		}
		r[0] = value;
		return r;
	}

	public static int countTrueValues(boolean[] b) {
		int n = 0;
		for (int i=0; i<b.length; i++) {
			if (b[i])
				n++;
		}
		return n;
	}

	public static int countOccurrences(String source, char charToFind) {
		int count = 0;
		for (int i=0; i<source.length(); i++) {
			if (source.charAt(i) == charToFind)
				count++;
		}
		return count;

	}

	public static int countOccurrences(String source, String subString) {
		// An empty substring would divide by zero, so it counts as 0.
		if (subString.isEmpty()) {
			return 0;
		}
		// Counts non-overlapping matches from the left: "aaaa" with "aa" loses 4 characters, 4/2 =
		// 2.
		int lengthWithOccurrences = source.length();
		int lengthWithoutOccurrences = source.replace(subString, "").length();
		return ((lengthWithOccurrences - lengthWithoutOccurrences) / subString.length());
	}

	public static int nNonEmptyLines(String text) {
		// Splits on runs of non-newline text. With limit -1 trailing pieces are kept, so pieces
		// minus one equals the number of runs. "a\n\nb" gives 3 pieces, so 2; "" gives 0.
		String regex = "[^\\n]+";
		return text.split(regex, -1).length - 1;
	}

	/**
	 * Builds a new array; elements are shared, not copied.
	 */
	public static String [] reverseStringVector(String [] source)
	{
		int len = source.length;
		String [] dest = new String[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static SpannableStringBuilder [] reverseSpannableStringBuilderVector(SpannableStringBuilder [] source)
	{
		int len = source.length;
		SpannableStringBuilder [] dest = new SpannableStringBuilder[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static boolean [] reverseBooleanVector(boolean [] source)
	{
		int len = source.length;
		boolean [] dest = new boolean[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static int [] reverseIntVector(int [] source)
	{
		int len = source.length;
		int [] dest = new int[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}


    public static int[] appendInts(int[] a, int[] b)
    {
        int[] r = new int[a.length + b.length];
        for (int i=0;i<a.length; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+a.length] = b[i];
        }
        return r;
    }

    /**
     * startPos must lie within 0..a.length. a=[1,2,3], b=[9], startPos 1 gives [1,9,2,3].
     */
    public static int[] insertInts(int[] a, int[] b, int startPos)
    {
        int[] r = new int[a.length + b.length];
        for (int i=0; i<startPos; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+startPos] = b[i];
        }
        for (int i=startPos; i<a.length; i++)
        {
            r[i+b.length] = a[i];
        }
        return r;
    }

    public static int [] insertInt(int [] input, int insertValue, int position) {
		int len = input.length;
		int [] output = new int[len + 1];
		for (int i=0; i < position; i++) {
			output[i] = input[i];
		}
		output[position] = insertValue;
		for (int i=position; i < len; i++) {
			output[i+1] = input[i];
		}
		return output;
	}

    /**
     * Rows are shared with a and b, not copied.
     */
    public static int[][] append2DInts(int[][] a, int[][] b)
    {
        int[][] r = new int[a.length + b.length][];
        for (int i=0;i<a.length; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+a.length] = b[i];
        }
        return r;
    }

    public static int[] appendIntNTimes(int[] list, int value, int n) {
		int len = list.length;
		int[] r = new int[len + n];
		for (int i=0; i < len; i++) {
			r[i] = list[i];
		}
		for (int i=0; i < n; i++) {
			r[i+len] = value;
		}
		return r;
	}

    public static int[] appendInts(int[] list, int value)
    {
        int len = list.length;
        int[] r = new int[len + 1];
        for (int i=0; i < len; i++) {
            r[i] = list[i];
        }
        r[len] = value;
        return r;
    }

    public static int[] appendInts(int value, int[] list) {
        int len = list.length;
        int[] r = new int[len + 1];
        r[0] = value;
        for (int i=0; i < len; i++) {
            r[i+1] = list[i];
        }
        return r;
    }

    public static int [] removeInt(int [] source, int index)
	{
		int newindex=0;
		int insindex=0;
		// A negative index returns the same array, not a copy.
		if (index < 0) return source;
		int [] result = new int[source.length-1];
		for (insindex=0; insindex <= source.length-1; insindex++)
		{
			if (insindex != index)  // do not insert index row
			{
				result[newindex] = source[insindex];
				newindex++;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first match, or -1.
	 */
	public static int findInInts(int[] cardids, int cardid) {
		int i = -1;
		for (int n=0; n < cardids.length; n++) {
			if (cardids[n] == cardid) {
				i = n;
				break;
			}
		}
		return i;
	}

    public static int [] removeIntValue(int [] source, int value)
    {
		// Removes only the first occurrence. When value is absent, the same array is returned.
		int index = findInInts(source, value);
		if (index < 0) return source;

        int newindex=0;
        int insindex=0;
        int [] result = new int[source.length-1];
        for (insindex=0; insindex <= source.length-1; insindex++)
        {
            if (insindex != index)  // do not insert index row
            {
                result[newindex] = source[insindex];
                newindex++;
            }
        }
        return result;
    }

	/**
	 * Linear scan, not a binary search: returns the index just before the first element from index
	 * 1 on that is greater than key. It returns -1 when no such element exists, including when key
	 * is at or above the last element or the array has fewer than two elements.
	 */
	public static int findBinary(int [] source, int key) {
		int retVal = -1;
		int len = source.length;

		for (int i=1; i<len; i++) {
			if (source[i] > key) {
				retVal = i-1;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Expects source sorted ascending. On a miss it returns the index of the largest element below
	 * key, or -1 when key is below every element. Example: [10,20,30] with key 25 ends at mid 2
	 * with 30 > 25, so it returns 1.
	 */
	public static int searchBinary(int [] source, int key) {
		int low = 0;
		int high = source.length - 1;
		int mid = 0;

		while (low <= high) {
			mid = (high + low) >> 1;
			int t = source[mid];
			if (t == key) {
				return mid;
			}
			else if (t > key) {
				high = mid - 1;
			}
			else {
				low = mid + 1;
			}
		}

		if (key >= source[mid]) {
			return mid;
		}
		else {
			return mid - 1;
		}
	}

	/**
	 * Matches on the start of the long language name, so variants with a suffix also count.
	 */
	static boolean canHave2ndScript(String langShort) {
		if (langShort.startsWith("Arabic")) return true;
		if (langShort.startsWith("Chinese")) return true;
		if (langShort.startsWith("Hindi")) return true;
		if (langShort.startsWith("Korean")) return true;
		if (langShort.startsWith("Nepali")) return true;
		if (langShort.startsWith("Russian")) return true;
		if (langShort.startsWith("Serbian")) return true;
		return false;
	}

	static CharSequence addUserModeIcon(Context context, String input, boolean asTitle, boolean asSmallImage, boolean grayscale) {
		CharSequence csInput = input;
		return addUserModeIcon(context, csInput, asTitle, asSmallImage, null, null, 0, grayscale);
	}

	static CharSequence addUserModeIcon(Context context, CharSequence input, boolean asTitle, boolean asSmallImage) {
		return addUserModeIcon(context, input, asTitle, asSmallImage, null, null, 0, false);
	}

	static CharSequence addUserModeIcon(Context context, CharSequence input, boolean asTitle, boolean asSmallImage, AlertDialog.Builder adb, TextView tv, int imgId, boolean grayscale) {
		String uri = "";
		int masterImageId = 0;
		int id = 0;
		int offset = 7;
		Bitmap bmp = null;
		String line = input.toString();
		
		SpannableStringBuilder sb = new SpannableStringBuilder(input);
		// All these prefixes are four characters. The small size takes precedence over the title
		// size.
		if (line.startsWith("[BM]")) masterImageId = (asSmallImage) ? R.drawable.ic_beginner_small : (asTitle) ? R.drawable.ic_beginner_large : R.drawable.ic_button_beginner;
		else if (line.startsWith("[AM]")) masterImageId = (asSmallImage) ? R.drawable.ic_advanced_small : (asTitle) ? R.drawable.ic_advanced_large : R.drawable.ic_button_advanced;
		else if (line.startsWith("[EM]")) masterImageId = (asSmallImage) ? R.drawable.ic_expert_small : (asTitle) ? R.drawable.ic_expert_large : R.drawable.ic_button_expert;
		else if (line.startsWith("{qq}")) masterImageId = (asSmallImage) ? R.drawable.ic_help_small : (asTitle) ? R.drawable.ic_action_help_large : R.drawable.ic_action_help;
		else if (line.startsWith("[* ]")) masterImageId = (asSmallImage) ? R.drawable.ic_bullet_small : (asTitle) ? R.drawable.ic_button_bullet : R.drawable.ic_bullet_large;
		else if (line.startsWith("[  ]")) masterImageId = R.drawable.ic_button_empty;
		else if (line.startsWith("[[")) {
			// An "[[name]] " prefix is only handled when tv is null. The drawable is looked up by
			// the text from index 4 up to "]] ", the prefix is stripped and the small image size
			// is forced.
			int pos = line.indexOf("]] ");
			boolean internalUri = (pos>0) && (tv == null);

			if (pos > 0) {
				int m = 4, n = pos;  // drawable name ends right before "]] "
				if (internalUri) {
					uri = line.substring(m,n);
					imgId = context.getResources().getIdentifier(uri,"drawable",context.getPackageName());
					sb.delete(0, pos +3);  // drop the "[[...]] " prefix
					asSmallImage = true;
				}
			}
		}
		if (masterImageId != 0)
		{
			ImageSpan span;
			if (asSmallImage && grayscale) {
				bmp = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), masterImageId));
				span = new ImageSpan(context, bmp);
			} else
				span = new ImageSpan(context, masterImageId);
			if (asTitle) {
				sb.delete(0, 4);
				// Without an icon of its own, the mode image becomes the dialog icon or the left
				// drawable of tv.
				if ((imgId == 0 || imgId == R.drawable.ic_dialog_info) && adb != null) {
					if (tv == null) {
						// in dialog without text view use master image as icon
						if (adb != null)
							adb.setIcon(masterImageId);
					} else {
						// with text view show master image on the left
						tv.setCompoundDrawablesWithIntrinsicBounds(masterImageId, 0, 0, 0);
					}
				}
				// icon set: use imgId on start, masterImageId on end
				else {
					if (tv == null) {
						// in dialog without text view append the master image after the title
						sb.append("  ");
						sb.setSpan(span,
								sb.length() - 1, sb.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (adb != null) adb.setIcon(imgId);
					} else if (grayscale) {
						Bitmap imgIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), imgId));
						BitmapDrawable topIcon = new BitmapDrawable(context.getResources(), imgIcon);
						Bitmap xMarkIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), masterImageId));
						BitmapDrawable bottomIcon = new BitmapDrawable(context.getResources(), xMarkIcon);
						tv.setCompoundDrawablesWithIntrinsicBounds(
								topIcon, null, bottomIcon, null);
					}
					else tv.setCompoundDrawablesWithIntrinsicBounds(
							imgId, 0, masterImageId, 0);
				}
			}
			else {
				line = sb.toString();
				// Strips the four-character bracket prefix plus the character after it. A "{qq}"
				// prefix does not start with "[" and is kept.
				if (line.startsWith("[") && line.charAt(3) == ']') sb.delete(0, 5);  // remove icon prefix
				bmp = BitmapFactory.decodeResource(context.getResources(), masterImageId);
				// The margin is in dp scaled by sDm.density. sDm starts unfilled, so it has to be
				// set up before these spans are built.
				sb.setSpan(new IconMarginSpan(bmp, (int) (offset * sDm.density)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		else if (imgId != 0) {
			if (tv == null) {  // no text view: show the image as margin icon of the text
				bmp = BitmapFactory.decodeResource(context.getResources(), imgId);
				if (asSmallImage) {
					// Shrinks to 20/28 of the size, multiplying before dividing: 56x56 becomes
					// 40x40.
					bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() *20/28, bmp.getHeight() *20/28, false);
					if (grayscale) bmp = darkenStrongBitmap(bmp);
				}
				offset = 10;
				sb.setSpan(new IconMarginSpan(bmp, (int) (offset * sDm.density)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			else if (tv != null) {
				if (grayscale) {
					Bitmap imgIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), imgId));
					BitmapDrawable topIcon = new BitmapDrawable(context.getResources(), imgIcon);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							topIcon, null, null, null);
				}
				else
					tv.setCompoundDrawablesWithIntrinsicBounds(
							imgId, 0, 0, 0);
			}
		}

		line = sb.toString();
		
		// Only the first "[new]" is covered by an icon; its 5 characters stay in the text under
		// the image. The same applies to the 8 characters of "[update]".
		if ((id=line.indexOf("[new]"))>=0) {
			sb.setSpan(new ImageSpan(context, R.drawable.ic_new_help),
	                   id, id+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if ((id=line.indexOf("[update]"))>=0) {
			sb.setSpan(new ImageSpan(context, R.drawable.ic_update_help),
	                   id, id+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Only acts when the start marker sits after index 0. The text from the end of the start
		// marker up to the last end marker becomes 0.8 size and italic.
		if ((id=line.indexOf(Alerts.TRANSLATION_START_MARKER))>0) {
			int id2=id+Alerts.TRANSLATION_START_MARKER.length();
			if ((id=line.lastIndexOf(Alerts.TRANSLATION_END_MARKER))>0) {
				sb.setSpan(new RelativeSizeSpan(0.8f), id2, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.ITALIC), id2, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The later end marker is deleted before the earlier start marker is replaced, so
				// the index id2 still points into unshifted text. The spans set above move with
				// these edits.
				sb.delete(id, id+Alerts.TRANSLATION_START_MARKER.length());

				// The start marker becomes a line break; lines beginning with "-" and a
				// non-breaking space get three spaces of indent after it.
				if (line.startsWith("-\u00a0")) sb.replace(id2-Alerts.TRANSLATION_START_MARKER.length(), id2, "\n   ");
				else sb.replace(id2-Alerts.TRANSLATION_START_MARKER.length(), id2, "\n");
			}
		}

		return sb;
	}

	static CharSequence[] handleSmallLinesBeforeAndAfter(CharSequence [] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			String line = input[i].toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(input[i]);

			// The leading spacer and the character after it are drawn at half size. A trailing
			// spacer is drawn at 0.3 size.
			if (line.startsWith("\u00A0 \u00A0")) {
				sb.setSpan(new RelativeSizeSpan(0.5f),0,4,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (line.endsWith("\u00A0 \u00A0")) {
				sb.setSpan(new RelativeSizeSpan(0.3f),line.length()-3,line.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			output[i] = sb;
		}
		return output;
	}

	static CharSequence[] addUserModeIcon(Context context, CharSequence[] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			output[i] = addUserModeIcon(context, input[i], false, true);
		}
		return output;
	}

	static CharSequence[] htlmFrom(Context context, String[] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			output[i] = Html.fromHtml(input[i]);
		}
		return output;
	}

    public static String getLangShortForTranslation(ContextWrapper mContext) {
        String retVal = "";

        if (null == Settings.sNativeLanguage || Settings.sNativeLanguage.isEmpty()) {
            Settings.getNativeLanguage(mContext);
        }

        // Returns "de" only when the short code of the native language starts with "de", otherwise
        // "".
        try {
            String lang = getLangShort(Settings.sNativeLanguage).toLowerCase(Locale.US).substring(0,2);
            if (lang.equals("de")) retVal = lang;
        }
        catch (Exception e) {
            // Reached when the native language has no short code of at least two letters. The
            // native language is then set from the device language, including the legacy codes
            // "iw" and "in". A match in sLanguageGetLongName overrides the fixed mappings above.
            // Errors here are dropped and "" is returned.
            try {
                logProg("Native Language: " + Settings.sNativeLanguage);
                String deviceLang = Locale.getDefault().getLanguage();
                logProg("Device Language: " + deviceLang);
                Settings.mContext = mContext;
                if (deviceLang.toLowerCase(Locale.US).equals("pt")) Settings.setNativeLanguage("Portuguese (Pt)");
                if (deviceLang.toLowerCase(Locale.US).equals("zh")) Settings.setNativeLanguage("Chinese (Zh-CN)");
                if (deviceLang.toLowerCase(Locale.US).equals("en")) Settings.setNativeLanguage("English (En)");
                if (deviceLang.toLowerCase(Locale.US).equals("iw")) Settings.setNativeLanguage("Hebrew (He)");
                if (deviceLang.toLowerCase(Locale.US).equals("in")) Settings.setNativeLanguage("Indonesian (Id)");
                if (deviceLang.toLowerCase(Locale.US).equals("uz")) Settings.setNativeLanguage("Uzbek (Uz)");

				String longName = _ItemListPage.sLanguageGetLongName.get(deviceLang.toLowerCase(Locale.US));
				if (null != longName) Settings.setNativeLanguage(longName);
				else handleException(e);
            }
            catch (Exception exc) {
            }
            return retVal;
        }
        return retVal;
    }

    public static String getLangShortLower(String lang) {
        return getLangShort(lang).toLowerCase(Locale.US);
    }

    public static String getLangShort(String lang) {
        String result = "";

        // Returns the text between the first "(" and the first ")". Returns "" when "(" is missing
        // or at index 0. "Portuguese (Pt)" gives "Pt".
        int start = lang.indexOf('(');
        int end = lang.indexOf(')');
        if (start > 0) {
            result = lang.substring(start + 1, end);
        }
        return result;
    }

    public static String getLangLong(String lang) {
        return getLangLong(lang, true);
    }

    public static String getLangLong(String lang, boolean hasDefault) {
        int n = lang.indexOf('(');
        // Drops the character before "(": "English (En)" gives "English".
        if (n > 0) return lang.substring(0, n - 1);
        else return hasDefault ? "Language" : "";
    }

	
	/**
	 * Fills the field and extra tables for the given ExtraType. The same index in sExtraShows,
	 * sExtraNames and sExtraTypes describes one extra.
	 */
	public static void initStrings(Context c, int ExtraType, CardNode node){
		String[] tempNames = Constants.CARD_COLUMNS.clone();
		// first the fields
		switch(ExtraType){
		case 0:
		case 4:
			// only the fields, no extras
			if (node != null){
				// The count must not exceed the length of CARD_COLUMNS or of node.getFieldNames().
				int Entries = node.getFieldsToShow();
				sFieldNames = new  String[Entries];
				sFieldShows = new  String[Entries];
				for(int i= 0; i < Entries; i++){
					sFieldNames[i] = tempNames[i];
					sFieldShows[i] = node.getFieldNames()[i];
			}}
			else{
				// Without a node, the first eight columns are shown under their raw names.
				// CARD_COLUMNS must have at least 8 entries.
				sFieldNames = new  String[8];
				sFieldShows = new  String[8];
				for(int i= 0; i < 8; i++){
					sFieldNames[i] = tempNames[i];
					sFieldShows[i] = tempNames[i];
				}
			}
			// Types 0 and 4 return here, so the extra and order arrays keep the values of the
			// previous call, or stay null if none was made.
			return;
			
		case 1:
		case 2:
		case 3:
		case 7:
		case 9:
			sFieldNames = new  String[8];
			sFieldShows = new  String[8];
			for(int i= 0; i < 8; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = "Field"+ (i+1);
			}
			// 29 fits types 1, 3, 7 and 9 exactly. Type 2 fills only 28 and leaves the last slot
			// unset.
			sExtraShows = new String[29];
			sExtraNames = new String[29];
			sExtraTypes = new int[29];
			break;
		case 5:
			// The node must not be null for type 5.
			int Entries = node.getFieldsToShow();
			sFieldNames = new  String[Entries];
			sFieldShows = new  String[Entries];
			for(int i= 0; i < Entries; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = node.getFieldNames()[i];
			}
			sExtraShows = new String[28];
			sExtraNames = new String[28];
			sExtraTypes = new int[28];
			break;
		default:
			sFieldNames = new  String[8];
			sFieldShows = new  String[8];
			for(int i= 0; i < 8; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = "Field"+ (i+1);
			}
			// 30 fits types 6 and 8 exactly. Other unlisted types fill 28.
			sExtraShows = new String[30];
			sExtraNames = new String[30];
			sExtraTypes = new int[30];
			break;
		}
	
		// Then everything else

		boolean hasRealNode = false; // whether the node and parent columns are offered

		// Node and Parent take slots 1 and 2 and shift every later extra by two.
		if(ExtraType == 3 || ExtraType == 6 || ExtraType == 7 || ExtraType == 8 || ExtraType == 9)
			hasRealNode = true;

		String normalExtra = "Select..."; // depending on search type, perhaps override name
		// This condition must stay identical to the family-id conditions below, or the three
		// arrays fall out of step.
		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9))
			normalExtra = c.getString(R.string.col_undefined);
		sExtraShows[0] = normalExtra;

		// Slots fill in this order: 0, node pair, 12 review columns, family id, 4 more, the two
		// type-1 extras, then 10 final ones. Example: type 6 uses 1+2+12+1+4+10 = 30, and type 1
		// uses 1+12+4+2+10 = 29.
		int extraDelta = 1;

		if(hasRealNode){
			extraDelta += 2;
			sExtraShows[1] = c.getString(R.string.col_node);
			sExtraShows[2] = c.getString(R.string.col_parent);
		}


		sExtraShows[extraDelta] = c.getString(R.string.col_day_created);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_day_committed);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_last_review);
		sExtraShows[extraDelta+3] = c.getString(R.string.col_next_review);
		sExtraShows[extraDelta+4] = c.getString(R.string.col_interval);
		sExtraShows[extraDelta+5] = c.getString(R.string.col_prev_int);
		sExtraShows[extraDelta+6] = c.getString(R.string.col_difficulty);
		sExtraShows[extraDelta+7] = c.getString(R.string.col_prev_diff);
		sExtraShows[extraDelta+8] = c.getString(R.string.col_recalls);
		sExtraShows[extraDelta+9] = c.getString(R.string.col_lapses);
		sExtraShows[extraDelta+10] = c.getString(R.string.col_is_in_review);
		sExtraShows[extraDelta+11] = c.getString(R.string.col_is_in_study);
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraShows[extraDelta] = c.getString(R.string.col_family_id);
			extraDelta++;}
		sExtraShows[extraDelta] = c.getString(R.string.col_last_grade);
		extraDelta++;
		sExtraShows[extraDelta] = c.getString(R.string.col_game_score);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_answer_mode);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_learning_level);
		extraDelta+=3;

		if(ExtraType == 1){
			sExtraShows[extraDelta] = c.getString(R.string.col_is_suspended);	
			sExtraShows[extraDelta+1] = c.getString(R.string.col_is_in_cram);
			extraDelta+=2;
		}

		sExtraShows[extraDelta] = c.getString(R.string.col_card_stage);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_remembrance);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_next_review);
		sExtraShows[extraDelta+3] = c.getString(R.string.col_tag);
		sExtraShows[extraDelta+4] = c.getString(R.string.col_word_type);
		sExtraShows[extraDelta+5] = c.getString(R.string.col_day_changed);
		sExtraShows[extraDelta+6] = c.getString(R.string.col_has_tags);
		sExtraShows[extraDelta+7] = c.getString(R.string.col_has_links);
		sExtraShows[extraDelta+8] = c.getString(R.string.col_has_word_type);
		sExtraShows[extraDelta+9] = c.getString(R.string.col_is_bookmarked);

		 
		///////////++++++++++++++/////// extra name
		sExtraNames[0] = "Undefined";
		// Each of the three passes must advance the offset by the same amounts. The display pass
		// adds 1 then 3 where this one adds 4 at once.
		extraDelta = 1;
		if(hasRealNode){
			extraDelta+=2;
			sExtraNames[1] = "Node";
			sExtraNames[2] = "Parent";
		}
		// For type 1 the day is truncated in the query, e.g. 12.7 becomes round(12.2) = 12.
		sExtraNames[extraDelta ] =(ExtraType == 1)? "round(DayCreated-0.5)":"DayCreated";
		sExtraNames[extraDelta +1] = "DayCommmited";
		sExtraNames[extraDelta +2] = "DayLastReview";
		sExtraNames[extraDelta +3] = "DayNextReview";
		sExtraNames[extraDelta +4] = "CurrInt";
		sExtraNames[extraDelta +5] = "PrevInt";
		sExtraNames[extraDelta +6] = "CurrDiff";
		sExtraNames[extraDelta +7] = "PrevDiff";
		sExtraNames[extraDelta +8] = "Recalls";
		sExtraNames[extraDelta +9] = "Lapses";
		sExtraNames[extraDelta +10] = "DayNextReview";
		sExtraNames[extraDelta +11] = "InDrill";
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraNames[extraDelta] ="PeerId";
			extraDelta++;
		}
		sExtraNames[extraDelta] ="LastGrade";
		sExtraNames[extraDelta+1] ="GameScore";
		sExtraNames[extraDelta+2] ="AnswerMode";
		sExtraNames[extraDelta+3] ="LearningLevel";
		extraDelta+=4;
		if(ExtraType == 1){
			sExtraNames[extraDelta] ="DayCommmited";
			sExtraNames[extraDelta+1] = "InDrill";
			extraDelta+=2;
		}
		sExtraNames[extraDelta] ="CurrInt";
		sExtraNames[extraDelta+1] ="CurrInt";
		sExtraNames[extraDelta+2] ="DayNextReview";
		sExtraNames[extraDelta+3] ="Tags";
		sExtraNames[extraDelta+4] = "Field5";
		sExtraNames[extraDelta+5] = "DayChanged";
		sExtraNames[extraDelta+6] ="Tags";
		sExtraNames[extraDelta+7] ="BondId";
		sExtraNames[extraDelta+8] = "Field5";
		sExtraNames[extraDelta+9] = "isBookMarked";
		
		/////////////////**************///////////// ExtraTypes
		sExtraTypes[0] = 0;

		extraDelta = 1;
		if(hasRealNode){
			sExtraTypes[1] = 0; // node
			sExtraTypes[2] = 0; // parent
			extraDelta+=2;
		}

		sExtraTypes[extraDelta] = 1; // day created
		sExtraTypes[extraDelta+1] = 1; // day committed
		sExtraTypes[extraDelta+2] = 1; // last review
		sExtraTypes[extraDelta+3] = 1; // due	
		sExtraTypes[extraDelta+4] = 8; // interval
		sExtraTypes[extraDelta+5] = 8; // prev int
		sExtraTypes[extraDelta+6] = 7; // difficulty
		sExtraTypes[extraDelta+7] = 7; // prev diff
		sExtraTypes[extraDelta+8] = 4; // recalls
		sExtraTypes[extraDelta+9] = 4; // lapses
		sExtraTypes[extraDelta+10] = 3; // is in review
		sExtraTypes[extraDelta+11] = 3; // is in study
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraTypes[extraDelta] = 2; extraDelta++; // family id
		}
		sExtraTypes[extraDelta] = 6; //Last Grade
		sExtraTypes[extraDelta+1] = 2; //Game score
		sExtraTypes[extraDelta+2] = 10; // answer mode
		sExtraTypes[extraDelta+3] = 11; // learning level
		extraDelta+=4;
		if(ExtraType == 1){
			sExtraTypes[extraDelta] = 3; // is suspended
			sExtraTypes[extraDelta+1] = 3; // in drill
			extraDelta+=2;
		}
		sExtraTypes[extraDelta] = 12; // card stage
		sExtraTypes[extraDelta+1] = 13; // remembrance
		sExtraTypes[extraDelta +2] = 1; // due
		sExtraTypes[extraDelta +3] = 15; // tags
		sExtraTypes[extraDelta +4] = 14; // word types
		sExtraTypes[extraDelta +5] = 1; // day changed
		sExtraTypes[extraDelta +6] = 3; // has tags
		sExtraTypes[extraDelta +7] = 3; // has links
		sExtraTypes[extraDelta +8] = 3; // has word types
		sExtraTypes[extraDelta +9] = 3; // is bookMarked
	
		// These three arrays are parallel as well: index 0 ascending, 1 descending, 2 unsorted.
		sOrderNames = new String[3];
		sOrderNames[0] = "ASC";
		sOrderNames[1] = "DESC";
		sOrderNames[2] = "NONE";
		sOrderShows =new String[3];
		sOrderShows[0] = c.getString(R.string.sort_asc);
		sOrderShows[1] = c.getString(R.string.sort_desc);
		sOrderShows[2] = c.getString(R.string.sort_none);
		sOrderExplanations =new String[3];
		sOrderExplanations[0] = c.getString(R.string.sort_ascending);
		sOrderExplanations[1] = c.getString(R.string.sort_descending);
		sOrderExplanations[2] = c.getString(R.string.sort_unsorted);		

	}
	/**
	 * fullCircle only matters on the first call for each direction. Later calls reuse the
	 * animation loaded then, whatever they pass.
	 */
	public static void rotateView (View v, boolean direction, boolean fullCircle){
		if (direction){
			if (mRotateCWAnimation == null)
				mRotateCWAnimation = AnimationUtils.loadAnimation(v.getContext(),
						fullCircle?R.anim.rotate_cw_full:R.anim.rotate_cw_half);
			v.startAnimation(mRotateCWAnimation);
		}
		else {
			if (mRotateCCWAnimation == null)
				mRotateCCWAnimation = AnimationUtils.loadAnimation(v.getContext(),
						fullCircle?R.anim.rotate_ccw_full:R.anim.rotate_ccw_half);
			v.startAnimation(mRotateCCWAnimation);
		}
	}
	public static void animateViewToFinalImage(final ImageButton v,int anim, int resource){

		// The new image is set before the animation starts, so the animation plays on the final
		// image.
		v.setImageResource(resource);
		final Animation animationx =
				AnimationUtils.loadAnimation(v.getContext(), anim);
		v.startAnimation(animationx);
	}
	
	public static void animateViewY(final View v, float fromY, 
			float toY, float pivotY,int time){
		Animation animationy =
				new ScaleAnimation(1.0f, 1.0f, fromY, toY, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,pivotY );
		animationy.setDuration(time);
		// Keeps the end scale after the animation finishes; without it the view snaps back to full
		// height.
		animationy.setFillAfter(true);
		v.startAnimation(animationy); 
	}

	public static int onTouch(Context c, View b , MotionEvent event){
		return onTouch(c,b,event,true);
	}
	public static void getTransitions(int type){
		// unknown types leave sThisEnter and sNextExit as they were
		sThisExit = R.anim.fade_exit;
		sNextEnter = R.anim.fade_enter;
		switch(type){
		// For types 1 to 34, types 2k-1 and 2k share the enter animation list_(5k+5), e.g. 13 and
		// 14 both use list_40. Odd types use the matching belittle exit and even types use
		// fade_exit.
		case 0:
			sThisEnter = R.anim.enlarge_enter;
			sNextExit= R.anim.belittle_exit;
			break;
		case 1:
			sThisEnter = R.anim.enlarge_enter_list_10;
			sNextExit = R.anim.belittle_exit_list_10;
			break;
		case 2:
			sThisEnter = R.anim.enlarge_enter_list_10;
			sNextExit = R.anim.fade_exit;
			break;
		case 3:
			sThisEnter = R.anim.enlarge_enter_list_15;
			sNextExit = R.anim.belittle_exit_list_15;
			break;
		case 4:
			sThisEnter = R.anim.enlarge_enter_list_15;
			sNextExit = R.anim.fade_exit;		
			break;
		case 5:
			sThisEnter = R.anim.enlarge_enter_list_20;
			sNextExit = R.anim.belittle_exit_list_20;	
			break;
		case 6:
			sThisEnter = R.anim.enlarge_enter_list_20;
			sNextExit = R.anim.fade_exit;		
			break;
		case 7:
			sThisEnter = R.anim.enlarge_enter_list_25;
			sNextExit = R.anim.belittle_exit_list_25;	
			break;
		case 8:
			sThisEnter = R.anim.enlarge_enter_list_25;
			sNextExit = R.anim.fade_exit;	
			break;
		case 9:
			sThisEnter = R.anim.enlarge_enter_list_30;
			sNextExit = R.anim.belittle_exit_list_30;	
			break;
		case 10:
			sThisEnter = R.anim.enlarge_enter_list_30;
			sNextExit = R.anim.fade_exit;	
			break;
		case 11:
			sThisEnter = R.anim.enlarge_enter_list_35;
			sNextExit = R.anim.belittle_exit_list_35;	
			break;
		case 12:
			sThisEnter = R.anim.enlarge_enter_list_35;
			sNextExit = R.anim.fade_exit;	
			break;
		case 13:
			sThisEnter = R.anim.enlarge_enter_list_40;
			sNextExit = R.anim.belittle_exit_list_40;	
			break;
		case 14:
			sThisEnter = R.anim.enlarge_enter_list_40;
			sNextExit = R.anim.fade_exit;	
			break;
		case 15:
			sThisEnter = R.anim.enlarge_enter_list_45;
			sNextExit = R.anim.belittle_exit_list_45;	
			break;
		case 16:
			sThisEnter = R.anim.enlarge_enter_list_45;
			sNextExit = R.anim.fade_exit;	
			break;
		case 17:
			sThisEnter = R.anim.enlarge_enter_list_50;
			sNextExit = R.anim.belittle_exit_list_50;	
			break;
		case 18:
			sThisEnter = R.anim.enlarge_enter_list_50;
			sNextExit = R.anim.fade_exit;	
			break;
		case 19:
			sThisEnter = R.anim.enlarge_enter_list_55;
			sNextExit = R.anim.belittle_exit_list_55;	
			break;
		case 20:
			sThisEnter = R.anim.enlarge_enter_list_55;
			sNextExit = R.anim.fade_exit;	
			break;
		case 21:
			sThisEnter = R.anim.enlarge_enter_list_60;
			sNextExit = R.anim.belittle_exit_list_60;	
			break;
		case 22:
			sThisEnter = R.anim.enlarge_enter_list_60;
			sNextExit = R.anim.fade_exit;	
			break;
		case 23:
			sThisEnter = R.anim.enlarge_enter_list_65;
			sNextExit = R.anim.belittle_exit_list_65;	
			break;
		case 24:
			sThisEnter = R.anim.enlarge_enter_list_65;
			sNextExit = R.anim.fade_exit;	
			break;
		case 25:
			sThisEnter = R.anim.enlarge_enter_list_70;
			sNextExit = R.anim.belittle_exit_list_70;	
			break;
		case 26:
			sThisEnter = R.anim.enlarge_enter_list_70;
			sNextExit = R.anim.fade_exit;	
			break;
		case 27:
			sThisEnter = R.anim.enlarge_enter_list_75;
			sNextExit = R.anim.belittle_exit_list_75;	
			break;
		case 28:
			sThisEnter = R.anim.enlarge_enter_list_75;
			sNextExit = R.anim.fade_exit;	
			break;
		case 29:
			sThisEnter = R.anim.enlarge_enter_list_80;
			sNextExit = R.anim.belittle_exit_list_80;	
			break;
		case 30:
			sThisEnter = R.anim.enlarge_enter_list_80;
			sNextExit = R.anim.fade_exit;	
			break;
		case 31:
			sThisEnter = R.anim.enlarge_enter_list_85;
			sNextExit = R.anim.belittle_exit_list_85;	
			break;
		case 32:
			sThisEnter = R.anim.enlarge_enter_list_85;
			sNextExit = R.anim.fade_exit;	
			break;
		case 33:
			sThisEnter = R.anim.enlarge_enter_list_90;
			sNextExit = R.anim.belittle_exit_list_90;	
			break;
		case 34:
			sThisEnter = R.anim.enlarge_enter_list_90;
			sNextExit = R.anim.fade_exit;	
			break;			

		case 35:
			sThisEnter = R.anim.enlarge_enter_bottom_right;
			sNextExit = R.anim.belittle_exit_bottom_right;	
			break;
		case 38:
			sThisEnter = R.anim.enlarge_enter_bottom_left;
			sNextExit = R.anim.belittle_exit_bottom_left;	
			break;
		case 36:
			sThisEnter = R.anim.enlarge_enter_bottom_mid;
			sNextExit = R.anim.belittle_exit_bottom_mid;	
			break;
		case 46:
			sThisEnter = R.anim.enlarge_enter_top_mid;
			sNextExit = R.anim.belittle_exit_top_mid;	
			break;
		case 47:
			sThisEnter = R.anim.enlarge_enter_top_mid;
			sNextExit = R.anim.fade_exit;
			break;
		case 45:
			sThisEnter = R.anim.enlarge_enter_top_left;
			sNextExit = R.anim.belittle_exit_top_left;	
			break;
		case 40:
			sThisEnter = R.anim.enlarge_enter_right_mid_button;
			sNextExit = R.anim.belittle_exit_right_mid_button;	
			break;
		case 41:
			sThisEnter = R.anim.enlarge_enter_right_bottom_button;
			sNextExit = R.anim.belittle_exit_right_bottom_button;	
			break;
		case 39:
			sThisEnter = R.anim.enlarge_enter_right_top_button;
			sNextExit = R.anim.belittle_exit_right_top_button;	
			break;
		case 48:
			sThisEnter  = R.anim.shift_in_from_right;
			sThisExit  = R.anim.shift_out_to_left;
			sNextEnter	= R.anim.shift_in_from_left;
			sNextExit	= R.anim.shift_out_to_right;
			break;
		case 42:
			sThisEnter = R.anim.enlarge_enter_card_edit;
			sNextExit = R.anim.belittle_exit_card_edit;	
			break;
		
		case 43:
			sThisEnter = R.anim.shift_in_from_top;
			sNextExit = R.anim.shift_out_to_top;	
			break;
		case 44:
			sThisEnter = R.anim.fade_enter;
			sNextExit = R.anim.fade_exit;	
			break;
		default:
			break;
		}		
	}
	
	public static String getCombinations(String[] fieldNames, int[] fields, String delim) {
		final StringBuilder builder = new StringBuilder();
		// Each fields[i] must be a valid index into fieldNames.
		for (int i = 0; i < fields.length; i++) {
			builder.append(delim);
			builder.append(fieldNames[fields[i]]);
		}
		// Strips the leading delimiter, e.g. fieldNames {"A","B","C"}, fields {2,0}, ", " gives
		// "C, A". An empty fields array throws here unless delim is empty.
		return builder.substring(delim.length()).toString();
	}
	
	/**
	 * Builds an HTML table whose cells hold append followed by row and column, e.g. append "x",
	 * row 1, column 2 gives "x12".
	 */
	public static String generateTable(int verticalSize, int horizontalSize, String append){

		StringBuilder sb = new StringBuilder();
		sb.append("<head>\n"+
				"<style>\n" + 
				"body {background-color:black}"+
				"\nth {"+
				"color:white}"+
				"\ntd {color:white}\n"+
				"</style>\n"+ 
		"</head>\n\n<table align=\"center\">\n");
		// Placeholders stay unique only while both sizes are at most 10. Row 1 column 12 and row
		// 11 column 2 both give "x112".
		for (int i = 0 ; i < verticalSize;i++){
			sb.append("<tr>\n");
			for (int j = 0; j < horizontalSize;j++){
				// The first column is a right-aligned header and the rest are left-aligned data
				// cells.
				if (j == 0)
					sb.append(String.format("<th align=\"right\">%s%d%d</th>\n",append,i,j));
				else
					sb.append(String.format("<td align=\"left\">   %s%d%d</td>\n",append,i,j));
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}
	
	/**
	 * Classifies the event into an integer code, or -1 when there is nothing to report. The
	 * measures below are recomputed from the first pointer on every event before the action switch
	 * reads them.
	 */
	public static int onTouch(Context context, View v, MotionEvent event, boolean speakSwipe) {
		
        sCurrRawX = event.getX(0);
        sCurrRawY = event.getY(0);
        sDeltaRawX = sCurrRawX - sDownRawX;
        // Y is inverted so that upward motion is positive; an angle of 90 means up.
        sDeltaRawY = sDownRawY - sCurrRawY;
        float deltaX = sDeltaRawX;
        float deltaY = sDeltaRawY;


        // Floored at 10 so the percent positions below never divide by zero.
        int l = Math.max(10, v.getWidth());
        int w = Math.max(10, v.getHeight());

        // The diagonal uses at least 70 px per side, which keeps sLength small on tiny views.
        int lAdj = Math.max(l, 70);

        int wAdj = Math.max(w, 70);
        
        // On a WebView, only touches inside its bounds update the stroke measures
        if ( (!v.getClass().getName().endsWith(".WebView")) ||
             (sCurrRawX > 0 && sCurrRawX < l && sCurrRawY > 0 && sCurrRawY < w) ) {
            double hypnuse = Math.sqrt(lAdj * lAdj + wAdj * wAdj);

            // Degrees in -180..180, where 0 is right, 90 is up and -90 is down.
            sAngle = (int) Math.round((Math.atan2((double) deltaY, deltaX) * 180) / Math.PI);

            double length = Math.sqrt((double)(deltaX * deltaX + deltaY * deltaY));

            sLengthRaw = (int)Math.round(length);

            // Micrometres are 25400 per inch divided by dpi. Example: 160 px at 160 dpi gives
            // 25400 µm, which is 25.4 mm.
            float intermediateMicroLengthResult = sLengthRaw * 25400.0f;
            try {
                sLengthMu = Math.round( intermediateMicroLengthResult / sDm.densityDpi );
            } catch (Exception e) {
                // If the conversion throws, 250 dpi is assumed.
                sLengthMu = Math.round( sLengthRaw * 25400.0f / 250.0f );
                handleException(e);
            }


            // Percent of the view diagonal. Example: 500 px on a 600x800 view (diagonal 1000)
            // gives 50.
            sLength = (int) Math.round(sLengthRaw * 100 / hypnuse);

        }

        // Snaps down to the grid measured from its origin. Example: grid 10, origin 0, x 37.6
        // gives 30.6. A grid of 1 leaves the value unchanged.
        float traceX = sCurrRawX - (((int)sCurrRawX - sTraceGridOriginX) % sTraceGrid);
        float traceY = sCurrRawY - (((int)sCurrRawY - sTraceGridOriginY) % sTraceGrid);

        sNFingers = event.getPointerCount();

        if (sNFingers > 1) {
            sMaxFingers = Math.max(sMaxFingers, sNFingers);

            sCurrRawX2 = event.getX(1);
            sCurrRawY2 = event.getY(1);

            // The second-finger baseline is taken only when pointer index 1 is the one going down.
            if (event.getActionIndex() == 1 &&
                    event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                sDownRawX2 = event.getX(1);
                sDownRawY2 = event.getY(1);

                sDownSpanX = Math.abs(sCurrRawX - sCurrRawX2);
                sDownSpanY = Math.abs(sCurrRawY - sCurrRawY2);

                sDownFocusX = (sCurrRawX + sCurrRawX2) / 2;
                sDownFocusY = (sCurrRawY + sCurrRawY2) / 2;

                sDownAngle = Math.atan2((double) sDownSpanY, sDownSpanX);

                sLastSpan = (float) Math.sqrt(sDownSpanX * sDownSpanX + sDownSpanY * sDownSpanY);

                sLastSpanAngle = sDownAngle;

                sFocusX = sDownFocusX;
                sFocusY = sDownFocusY;
            }

            sSpanX = Math.abs(sCurrRawX - sCurrRawX2);
            sSpanY = Math.abs(sCurrRawY - sCurrRawY2);
            sSpan = (float) Math.sqrt(sSpanX * sSpanX + sSpanY * sSpanY);

            sSpanAngle = Math.atan2((double) (sCurrRawY - sCurrRawY2), sCurrRawX - sCurrRawX2);

            // The divisor is floored at 1 so a zero previous span cannot divide by zero.
            sIncrementalScalingFactor = sSpan / Math.max(1.0f, sLastSpan);

            sSpanAngleChange = sSpanAngle - sLastSpanAngle;

            // The last values must be saved before the current ones overwrite them, or the deltas
            // become zero.
            sLastFocusX = sFocusX;
            sLastFocusY = sFocusY;

            sLastSpan = sSpan;
            sLastSpanAngle = sSpanAngle;

            sFocusX = (sCurrRawX + sCurrRawX2) / 2;
            sFocusY = (sCurrRawY + sCurrRawY2) / 2;

            sFocusXChange = sFocusX - sLastFocusX;
            sFocusYChange = sFocusY - sLastFocusY;

            float dx2 = sCurrRawX2 - sDownRawX2;
            float dy2 = sCurrRawY2 - sDownRawY2;

            double length2 = Math.sqrt((double) (dx2 * dx2 + dy2 * dy2));

            sLengthRaw2 = (int) Math.round(length2);
            // Integer math with dpi floored at 100. Example: 100 px at 400 dpi gives 6350 µm.
            sLengthMu2 = Math.round(sLengthRaw2 * 25400 / Math.max(100, sDm.densityDpi));

            sMaxLengthMu2 = Math.max(sMaxLengthMu2, sLengthMu2);

        }

        // getAction() is not masked, so pointer-down and pointer-up events carry index bits and
        // fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sLastDownTime = System.currentTimeMillis();
                sDownRawX = sCurrRawX;
                sDownRawY = sCurrRawY;
                mLongTapDetected = false;
                // Per-gesture maxima and extremes are reset on each new down.
                sMaxLength = 0;
                sMaxLengthMu = 0;
                sMaxLengthMu2 = 0;
                sEdgeHit = false;

                sDownPosX = (int)sCurrRawX * 100 / l;
                sDownPosY = (int)sCurrRawY * 100 / w;

                sCurrPosX = sDownPosX;
                sCurrPosY = sDownPosY;

                sAngleAtMaxLength = 0;
                // Sentinels outside -180..180 so the first tracked angle sets both.
                sMinAngle = 1000;
                sMaxAngle = -1000;

                sLongTapProcessed = false;
                sCirclePhase = 0;

                // A new list rather than clear(), so a reference to the previous stroke's list is
                // left untouched.
                sTrace = new ArrayList<PointFEx>();
                sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));

                // Otherwise sMaxFingers keeps the highest count seen.
                if(sNFingers == 1)
                    sMaxFingers = 1;

                return 20;
            case MotionEvent.ACTION_MOVE:
                if(sTrace.size() > 0){
                    PointFEx ptLast = sTrace.get(sTrace.size() - 1);

                    float fDx = (ptLast.x - sCurrRawX);
                    float fDy = ptLast.y - sCurrRawY;

                    float fDist2 = fDx * fDx + fDy * fDy;
                    // Adds a point only after moving more than 0.6 grid cells (36/100 of grid²).
                    // Because of integer math, grid 1 gives a threshold of 0 and grid 10 gives 36
                    // (6 px).
                    if (fDist2 > sTraceGrid * sTraceGrid * 36 / 100) {
                        sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                    }
                }else{
                    sTrace = new ArrayList<PointFEx>();
                    sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                }

                if (sLength > sMaxLength) {
                    sMaxLength = sLength;
                    sAngleAtMaxLength = sAngle;
                }

                if (sLengthMu > sMaxLengthMu) {
                    sMaxLengthMu = sLengthMu;
                }

                // Phase 0 means not started, 1 means the stroke went past 15% of the diagonal, and
                // 2 means it came back under 10%. The gap between 10 and 15 keeps it from
                // toggling.
                if(sLength > 15){
                    if(sCirclePhase == 0)
                        sCirclePhase = 1;
                    if(sCirclePhase == 1){
                        sMaxAngle = Math.max(sAngle, sMaxAngle);
                        sMinAngle = Math.min(sAngle, sMinAngle);
                    }
                }else{
                    if(sLength < 10) if(sCirclePhase == 1) sCirclePhase = 2;
                }

                // Long press is held more than 500 ms while never moving 1 mm. It is reported once
                // per gesture: 29 with two fingers, 1 otherwise.
                if ((event.getEventTime() - event.getDownTime()) > 500) {

                    if(sMaxLengthMu < 1000) {
                        if (!mLongTapDetected && !sLongTapProcessed) {
                            mLongTapDetected = true;

                            if (sMaxFingers == 2)
                                return 29;
                            else
                                return 1;
                        }
                    }
                }

                // sLongTapProcessed is public. Once set, the remaining moves are swallowed.
                if (sLongTapProcessed) {
                    return -1;
                }

                // Position codes are emitted at most every 30 ms.
                if (event.getEventTime() - mLastMove > 30) {
                    mLastMove = event.getEventTime();

                    boolean sameX = false;
                    boolean sameY = false;

                    int oldX = sCurrPosX;
                    int oldY = sCurrPosY;

                    // Positions are whole percents, so "same" means the position changed by less
                    // than one percentage point.
                    sCurrPosX = (int) sCurrRawX * 100 / l;
                    sCurrPosY = (int) sCurrRawY * 100 / w;

                    if (Math.abs(oldX - sCurrPosX) < 1)
                        sameX = true;

                    if (Math.abs(sCurrPosY - oldY) < 1)
                        sameY = true;

                    if (sameX || (Math.abs(deltaX) < Math.abs(deltaY))) {
                        return sameY ? 17 : 19;
                    } else {
                        return sameY ? 18 : 16;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mLastUp = event.getEventTime();
                // Floored at 10 ms so the velocities below never divide by zero.
                long duration = Math.max(10, mLastUp - event.getDownTime());

                // Multi-finger results return here, before the trace and stroke toast. Two fingers
                // give 32 for more than 3 mm combined travel, 31 for a long hold (or -1 if the
                // long tap was already reported), and 29 otherwise. Three or more fingers give 30.
                if (sMaxFingers == 2) {
                    if (sMaxLengthMu + sMaxLengthMu2 > 3000)
                        return 32;

                    if (duration > 500) {
                        return mLongTapDetected ? -1 : 31;
                    } else
                        return 29;
                } else if (sMaxFingers > 2)
                    return 30;

                // -1 marks that there is no second-finger baseline.
                sDownRawX2 = -1;
                sDownRawY2 = -1;

                sCurrPosX = (int) sCurrRawX * 100 / l;
                sCurrPosY = (int) sCurrRawY * 100 / w;

                if (sTrace.size() > 0) {
                    PointFEx ptLast = sTrace.get(sTrace.size() - 1);

                    float fDx = (ptLast.x - sCurrRawX);
                    float fDy = ptLast.y - sCurrRawY;

                    float fDist2 = fDx * fDx + fDy * fDy;
                    if (fDist2 > sTraceGrid * sTraceGrid * 36 / 100) {
                        sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                    }
                } else {
                    sTrace = new ArrayList<PointFEx>();
                    sTrace.add(new PointFEx(traceX, traceY, sTraceWidth, sTraceColor));
                }

                // µm per ms equals mm per s. Example: 20000 µm in 200 ms gives 100 mm/s. The
                // second line is percent of the diagonal per second; dividing by 100 gives
                // screens/s.
                int velocityMilimetersPerSecond = (int) (sLengthMu / duration);
                long velocityScreensPerSecond = (sLength * 1000 / duration);

                if(Settings.sShowStrokeParam) {
                    Alerts.longToast(context, String.format("Stroke length: %d%% / %dmm\nStroke angle: %d\u00B0\nSpeed: %.2f screens/s / %dmm/s\nDuration: %dms ",
                            sLength, (sLengthMu / 1000), sAngle, (velocityScreensPerSecond / 100.0), velocityMilimetersPerSecond, duration), 80);
                }

                if (sLongTapProcessed)
                    return -1;

                // A tap stays under 1 mm. Under 500 ms it returns 0. Longer holds return 1 unless
                // the long tap was already reported, in which case they end as 21.
                if (sLengthMu < 1000 && sMaxLengthMu < 1000) {
                    if(!sLongTapProcessed) {
                        if (duration < 500)
                            return 0;
                        else if (!mLongTapDetected)
                            return 1;
                    }
                }
                else {
                    // Out-and-back stroke: it reached 40% of the diagonal, ended under 25%, took
                    // under 800 ms, kept a narrow angle range (below 30, or above 330 when
                    // wrapping at ±180), and returned to circle phase 2. Direction comes from the
                    // angle at maximum length: right 12, up 13, left 11, down 14, otherwise 21.
                    if(sMaxLength > 40 && sLength < 25 && duration < 800 &&
                            (sMaxAngle - sMinAngle < 30 || sMaxAngle - sMinAngle > 330) && sCirclePhase == 2){
                        if(Math.abs(sAngleAtMaxLength) < 30)
                            return 12;
                        if(Math.abs(sAngleAtMaxLength - 90) < 30)
                            return 13;
                        if(180 - Math.abs(sAngleAtMaxLength) < 30)
                            return 11;
                        if(Math.abs(-90 - sAngleAtMaxLength) < 30)
                            return 14;
                        else
                            return 21;
                    }
                    else if(sMaxLength > 40 && sMaxAngle - sMinAngle > 60 && duration < 1200)
                        return 15;
                    else if(velocityMilimetersPerSecond > 70 && sMaxLength < sLength * 3 / 2){
                        // sEdgeHit is set by OUTSIDE or SCROLL events. Fast, mostly straight
                        // swipes over 8 mm give 7–10 after an edge hit and 3–6 otherwise.
                        if(sEdgeHit){
                            if(sLengthMu > 8000){
                                if(Math.abs(sAngle) < 30)
                                    return 10;
                                else if(Math.abs(sAngle - 90) < 30)
                                    return 7;
                                else if(180 - Math.abs(sAngle) < 30)
                                    return 9;
                                else if(Math.abs(-90 - sAngle) < 30)
                                    return 8;
                            }
                        }
                        else{
                            if(sLengthMu > 8000){
                                if(Math.abs(sAngle) < 30)
                                    return 6;
                                else if(Math.abs(sAngle - 90) < 30)
                                    return 3;
                                else if(180 - Math.abs(sAngle) < 30)
                                    return 5;
                                else if(Math.abs(-90 - sAngle) < 30)
                                    return 4;
                            }
                        }
                    }
                    else if(velocityMilimetersPerSecond > 23 && sMaxLength * 2 / 4 < sLength){
                        // Slower swipes that kept at least half their maximum length. There is no
                        // upward code here; other cases fall to the checks below.
                        if(sLengthMu > 8000){
                            if(Math.abs(sAngle) < 30)
                                return 23;
                            if(180 - Math.abs(sAngle) < 30)
                                return 22;
                            if(Math.abs(-90 - sAngle) < 30)
                                return 24;
                        }
                    }
                    //Else here to check looser
                    if(Math.abs(sAngle - 90) < 30 && sLengthMu > 1000)
                        return 25;
                    // Looser direction checks for any stroke over 1 mm: up 25, right 27, left 26,
                    // down 28.
                    if(Math.abs(sAngle) < 30 && sLengthMu > 1000)
                        return 27;
                    if(180 - Math.abs(sAngle) < 30 && sLengthMu > 1000)
                        return 26;
                    if(Math.abs(-90 - sAngle) < 30 && sLengthMu > 1000)
                        return 28;
                }
                // 21 means the stroke was not classified.
                return 21;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_SCROLL:
                sEdgeHit = true;
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Volume changes only when vertical travel exceeds 100 percentage points of view height.
     * Example: 150 gives 8, so the volume is set to 8% of the maximum and auto-read is enabled.
     */
    public static int handleSpeakSwipeVertical(Context context, boolean playSound){
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)context.getSystemService (Context.AUDIO_SERVICE);
        }
        int volume = Math.abs(sCurrPosY - sDownPosY);
        volume = (volume - 100) * 16 / 100;
        if(volume > 0){
            Settings.setEnableAutoRead(true);

            int maxVolume = mAudioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC);

            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (maxVolume * volume / 100),
                    AudioManager.FLAG_PLAY_SOUND * (playSound ? 1 : 0) + AudioManager.FLAG_SHOW_UI);
        }
        return volume;
    }

    public static void initToast(Context c){
        sToast = new Toast(c);
        sToast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        sToast.setDuration(Toast.LENGTH_SHORT);
    }

    public static void updateToast(String text){
        // Cancels any showing toast before the text is replaced.
        sToast.cancel();
        sToast.setText(text);
    }

    public static void logProg(String msg){
        if (msg != null) {
            // A 40-slot ring buffer. Each entry is prefixed with its running count; null messages
            // are dropped.
            mErrorLogs[sErrorReportIdx % 40] = sErrorReportIdx + " = " + msg;

            sErrorReportIdx++;
        }
    }

    public static void logProg(String msg, Context c, View v){
        logProg(msg + ", " +
                ((c!= null && v !=null && v.getId() != View.NO_ID && v.getId() != 0) ? c.getResources().getResourceEntryName(v.getId()) : ""));
    }

    public static String concatStackTraceElement(StackTraceElement[] stElems){
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < stElems.length; i ++){
            ret.append(stElems[i].toString());
            ret.append("\n");
        }
        return ret.toString();
    }

    /**
     * Requires mContext to be set.
     */
    private static String getErrorLog() {
        StringBuilder st = new StringBuilder();
        try {
            st.append("Memorion Version: ");
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            st.append(versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            handleException(ex);
        }

        String androidVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String phoneModel = Build.MODEL;

        st.append("\nAndroid Version: ").append(androidVersion).append("\nManufacturer: ").append(manufacturer)
                .append("\nBrand: ").append(brand).append("\nPhone Model: ").append(phoneModel).append("\n\n");

        // Walk the ring buffer backwards, newest entry first
        int tmpIdx = sErrorReportIdx % 40;
        for(int i = 0; i < 40; i ++){
            // Adding 39 mod 40 steps back one slot, so the newest entry is printed first and
            // labelled 00.
            tmpIdx = (tmpIdx + 39) % 40;
            if (mErrorLogs[tmpIdx] != null) {
                String idxStr = String.valueOf(i);
                if (idxStr.length() == 1) {
                    idxStr = "0" + idxStr;
                }
                st.append(idxStr).append(": ").append(mErrorLogs[tmpIdx]).append("\n");
            }
        }
        return st.toString();
    }

    /**
     * These overloads log msg first, pass a null context and handler when none is given, and
     * submit by default.
     */
    public static void handleException(Throwable th, String msg, boolean submit) {
        logProg(msg);
        handleException(null, null, th, submit);
    }

    public static void handleException(Context c, Handler h, Throwable th, String msg, boolean submit) {
        logProg(msg);
        handleException(c, h, th, submit);
    }

	public static void handleException(Throwable th){
        handleException(null, null, th, true);
    }

	public static void handleException(Context c, Handler h, Throwable th){
        handleException(c, h, th, true);
    }

    public static void handleException(Throwable th, boolean submit){
        handleException(null, null, th, submit);
    }

    public static void handleException (Context context, Handler handler, Throwable throwable, boolean addMessage) {

      String exMsg;
      boolean isTextMsg = true;
      int i;
      if (throwable != null && throwable.getMessage() != null) {
         exMsg = throwable.getMessage();
         // A message containing ENOSPC is replaced by a user-facing disk-full text.
         isTextMsg = exMsg.contains("ENOSPC") == false;
         if (isTextMsg == false) {
            exMsg = "SD card or flash memory is full.\n\nPlease free up space before repeating the function.";
         }
      } else {
         exMsg = "Unknown Error";
      }

      // store results into one String, to make it available for the bug report
      if (addMessage) {
         CardTopNode.sTransactionResult += exMsg + "\n";
         if (throwable != null) {
            logProg(throwable.getMessage());
         }

      }


      // A repeat of the same message within 360000 ms (6 minutes) of the last reported one is only
      // counted while the counter is below the threshold. Starting at threshold 2, occurrences 1,
      // 3, 5, 9, 17 and so on are reported, and the ones in between are skipped.
      if (exMsg.equals(sLastExceptionMessage) && sLastExceptionTime >= System.currentTimeMillis() - 360000 && sLastExceptionRepeatCounter < sLastExceptionRepeatCounterThreshold) {
            sLastExceptionRepeatCounter++;
      } else {
         // On reaching the threshold it logs the repeat count, doubles the threshold and reports
         // again. A different message, or the 6-minute window running out below the threshold,
         // resets the counter to 1 and the threshold to 2.
         if (sLastExceptionRepeatCounter >= sLastExceptionRepeatCounterThreshold && exMsg.equals(sLastExceptionMessage)) {
            logProg(("Exception repeated " + sLastExceptionRepeatCounter + " times!!"));
            sLastExceptionRepeatCounterThreshold *= 2;
            sLastExceptionRepeatCounter++;
         } else {
            sLastExceptionRepeatCounter = 1;
            sLastExceptionRepeatCounterThreshold = 2;  // Reset this threshold
         }
         if (throwable != null) {
            if (_ItemListPage.sTopNode != null) {
               // Saved here so that onDismiss can append it to the error log it attaches.
               _ItemListPage.sTopNode.mAttachToErrorLog = concatStackTraceElement(throwable.getStackTrace());
            }
            throwable.printStackTrace();
         }

         // add last ErrorReporter[s] to bug report, if there are any
         i = sErrorReportIdx % 40;
         for (int ii = 0; ii < 40; ii++) {
            if (--i < 0) {
               i += 40;
            }
            if (mErrorLogs[i] != null) {
               if (mErrorLogs[i].contains("http")) {
                  mErrorLogs[i] = mErrorLogs[i].replaceAll("http(s)?:\\/\\/", "[tp$1]").replace(".", "[dot]").replace("@", "[at]");
               }
               // Zero-padding keeps the keys "00" to "39" in numeric order when sorted as text.
               String num = String.valueOf(ii);
               if (num.length() == 1) {
                  num = "0" + num;
               }
               FirebaseCrashlytics.getInstance().setCustomKey(num, mErrorLogs[i]);
            }
         }

         try {
            isVolkersDevice = new File(Settings.mSdPath, "isJorinsDevice.flag").exists() && Constants.IS_VOLKERS_MODEL;
         } catch (Exception ex) {
            handleException(ex);
         }


         if (isVolkersDevice && context != null && handler != null) {
            try {
               final CharSequence msg;
               StringBuilder sb = new StringBuilder("<big>Jorin's caught Exception</big><br><br>");
               if (throwable != null) {
                  sb.append(throwable.getMessage());
                  sb.append("<br><br><small>");
                  // An empty stack trace throws here, and the catch below then drops both the
                  // alert and the file.
                  sb.append(throwable.getStackTrace()[0].toString().replace("com.SeldeVo.MemorionV2.", "").replace("(", "\n("));
                  sb.append("<br><br>");
               }
               i = sErrorReportIdx % 40;
               for (int ii = 0; ii < 10; ii++) {
                  if (--i < 0) {
                     i += 40;
                  }
                  if (mErrorLogs[i] != null) {
                     // Shows the 10 most recent entries, keeping only the text after the first
                     // '='. An entry without '=' is shown whole.
                     sb.append("• ").append(mErrorLogs[i].substring(mErrorLogs[i].indexOf('=') + 1)).append("<br>");
                  }
               }
               sb.append("</small>");
               msg = enrichHtmlText(context, sb.toString(), true);
               final Context ctx = context;
               // The alert is posted through the handler instead of being shown directly from this
               // method.
               handler.post(() -> {
                  Alerts.oneButton(ctx, msg);
               });
               FileIo.writeToFile(sb.toString().replace("<br>", "\n"), Settings.mSdPath, "Last Caught Exception.txt");
            } catch (Exception ee) {
               // Nothing to do about this
            }
         }

         // ----- Upload Exception Stack to Firebase:
         FirebaseCrashlytics.getInstance().setUserId(Settings.getUserIdEx((ContextWrapper) context));
         FirebaseCrashlytics.getInstance().setCustomKey("_userMode", Settings.isStarterMode ? "BM" : (Settings.isExpertMode ? "EM" : "AM"));   // beginner | advanced | expert
         FirebaseCrashlytics.getInstance().setCustomKey("_userId", Settings.getUserIdEx((ContextWrapper) context));
         if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            Log.e("Memorion", "I got an error", throwable);
         }

         // These are only updated when an exception is reported, so the 6-minute window counts
         // from the last reported occurrence, not from the last skipped one.
         sLastExceptionMessage = exMsg;
         sLastExceptionTime = System.currentTimeMillis();
      }

      // The report dialog is only requested when addMessage is set and the error is not the
      // disk-full case. The disk-full text still goes into sTransactionResult, so it later shows
      // in a plain one-button dialog.
      CardTopNode.sExceptionHappened = addMessage && isTextMsg;   // CardTopNode.sExceptionHappened = true triggers a Dialog to report the last messages.
      sExceptionCount++;
   }




    /**
     * Because all three result fields are cleared first, the delegate always takes the success
     * branch, so this overload only shows nameString as a short toast.
     */
    public static void handlePostExecuteMessages (Context context, String nameString) {
      // reset the results of the last transaction
      CardTopNode.sTransactionResult = "";
      CardTopNode.sTransactionCharSeqResult = "";
      CardTopNode.sExceptionHappened = false;
      handlePostExecuteMessages(context, nameString, 0, Gravity.BOTTOM);
   }

   public static void handlePostExecuteMessages (Context context, String nameString, int displayMode, int gravity) {
      // On success, displayMode 2 shows a dialog, and mode 0 with fewer than 25 characters shows a
      // short toast. Anything else shows a long toast, and an empty nameString shows nothing.
      if (CardTopNode.sTransactionResult.isEmpty() && CardTopNode.sTransactionCharSeqResult.toString().equals("") && CardTopNode.sExceptionHappened == false) {    // everything went well
         if (nameString.isEmpty() == false) {
            if (displayMode == 2) {
               Alerts.oneButton(context, nameString);
            }
            else if (nameString.length() < 25 && displayMode == 0) {
               Alerts.shortToast(context, nameString, gravity);
            } else {
               Alerts.longToast(context, nameString, gravity);
            }
         }
         return;
      } else {
         Alerts.cancelToast();
      }

      // Priority order: the exception report dialog, then the rich-text result, then the
      // plain-text result.
      if (CardTopNode.sExceptionHappened) {
         // onDismiss reads these statics through the shared mTools listener, so they must be set
         // before the dialog is shown.
         mComCode = 1;
         mComStage = 0;
         mContext = context;   // used by onDismiss
         Alerts.twoButtons(context, mTools,
         "Unexpected Program Status, help me eliminating this by sending an error report.\nPlease include the circumstances, thanks.\n\n",
         CardTopNode.sTransactionResult, R.string.email_me_button, R.string.cancel_button);
      } else if (CardTopNode.sTransactionCharSeqResult.toString().isEmpty() == false) {
         Alerts.showContextHelp(context, null, new SpannableStringBuilder(CardTopNode.sTransactionCharSeqResult), 186, false);
      } else {
         Alerts.oneButton(context, CardTopNode.sTransactionResult, R.string.ok_button);
      }
    }

   @Override
    public void onDismiss (DialogInterface dialog) {
      if ( mComCode == 1 ) {
         int buttonResult = Alerts.sButtonResult;
         // Neutral opens a file chooser for an attachment, positive composes the report email, and
         // any other result does nothing.
         if ( buttonResult == DialogInterface.BUTTON_NEUTRAL ) {
            // let the user choose a file to attach
            mComStage = 1;
            Alerts.fileSelector((Activity) mContext, R.string.title_file_to_attach, Settings.mSdPath, "", 0, false, false, 1);
         } else if ( buttonResult == DialogInterface.BUTTON_POSITIVE ) {
            Activity activity = (Activity)mContext;
            ArrayList<Uri> refStringUris = null;
            // If the storage check fails, refStringUris stays null and the email is sent without
            // attachments.
            if (FileIo.getSdState(activity, false)) {
               // Create or overwrite error log file
               try {
                  File file = new File(mContext.getFilesDir(), "ErrorLog.txt");
                  FileOutputStream outputStream = new FileOutputStream(file);
                  // The log file is overwritten on every report, not appended to.
                  outputStream.write((getErrorLog() + _ItemListPage.sTopNode.mAttachToErrorLog).getBytes());
                  outputStream.flush();
                  outputStream.close();
                  refStringUris = new ArrayList<>();
                  refStringUris.add(FileProvider.getUriForFile(mContext, "com.SeldeVo.MemorionV2.provider",file));

                  if (!_ItemListPage.sCrashingFilePath.isEmpty()) {
                     // substring(1) drops the leading '|', and the limit -1 keeps trailing empty
                     // entries. For example, "|a|b|" gives ["a", "b", ""].
                     String[] filePaths = _ItemListPage.sCrashingFilePath.substring(1).split("\\|", -1);   // Remove first | and and avoid to delete the last elements if they are empty
                     for (int i = 0; i < filePaths.length; i++) {
                        String fp = filePaths[i];
                        file = new File(fp);
                        if (findInStrings(filePaths, fp) == i) {
                           try {
                              refStringUris.add(FileProvider.getUriForFile(mContext, "com.SeldeVo.MemorionV2.provider", file));
                           } catch (Exception ex) {
                              // One unreadable attachment aborts the whole email, not just that
                              // file.
                              Alerts.oneButton(mContext,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
                              handleException(ex);
                              return;
                           }

                        }
                     }
                  }
               } catch (Exception e) {
                  Alerts.oneButton(mContext,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
                  handleException(e);
                  return;
               }
            }
            Alerts.giveEmailFeedback(mContext,"feedback@mail.example","Bug Report",Alerts.genFeedbackText(mContext, 1), refStringUris);
         }
      }
    }

   public static void capturePhoto (Activity activity, CardNode selectedNode, String fileName) {
      //create an intent and set the action(ACTION_IMAGE_CAPTURE)
      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      //ensure all the image files should be stored in one folder
      File filePath = new File(selectedNode.getDataFolderFull(), fileName);

      // Keeps the plain file Uri of the target, while the camera receives the content Uri. Being
      // static, it only remembers the latest capture.
      mImageUri = Uri.fromFile(filePath);

      Uri uri;

      // Wrap the File object into a content URI using the method getUriForFile().
      try {
         uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);
      } catch (Exception e) {
         Alerts.oneButton(activity,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
         handleException(e);
         return;
      }
      cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

      if (activity.getPackageManager().resolveActivity(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

         // The request codes 115, 116 and 117 identify these results when they come back.
         activity.startActivityForResult(cameraIntent, 115);  // self-defined value can be between 0 and 65535
      } else {
         Alerts.oneButton(activity,"Sorry.\n\nImage acquisition not available on your device");
      }
   }

   /**
    * srcPoly holds four x,y corners: top-left, top-right, bottom-right, bottom-left. The quad is
    * cropped to its bounding box and then stretched so the corners fill that box. On success the
    * returned bitmap has the cropped size, and srcBitmap has been recycled, so the caller must not
    * use it afterwards.
    */
   public static Bitmap expandPolygon (Bitmap srcBitmap, float[] srcPoly) {

      int srcWidth = srcBitmap.getWidth();
      int srcHeight = srcBitmap.getHeight();
      float srcLeft = Math.min(srcPoly[0], srcPoly[6]);
      float srcRight = Math.max(srcPoly[2], srcPoly[4]);
      float srcTop = Math.min(srcPoly[1], srcPoly[3]);
      float srcBottom = Math.max(srcPoly[5], srcPoly[7]);

      float srcCroppedWidth = srcRight - srcLeft;
      float srcCroppedHeight = srcBottom - srcTop;

      // Optionally crop & fit the image first
      float[] finalPoly = srcPoly.clone();
      for (int i = 0; i < srcPoly.length; i += 2) {   // we are aware that there are 4 points
         finalPoly[i] = srcPoly[i] - srcLeft;
         finalPoly[i+1] = srcPoly[i+1] - srcTop;
      }

      // The rounded bounding box must lie inside srcBitmap, or createBitmap throws.
      Bitmap croppedBitmap = Bitmap.createBitmap(srcBitmap, Math.round(srcLeft), Math.round(srcTop), Math.round(srcCroppedWidth), Math.round(srcCroppedHeight), null, false);
      int finalWidth = croppedBitmap.getWidth();
      int finalHeight = croppedBitmap.getHeight();

      float right = finalWidth;
      float bottom = finalHeight;
      float[] dstPoly = {
         0,0,
         right,0,
         right,bottom,
         0,bottom
      };

      Matrix newMatrix = new Matrix();
      // setPolyToPoly returns false when no mapping can be computed, for example for a degenerate
      // quad. In that case srcBitmap is returned unchanged.
      boolean s2d = newMatrix.setPolyToPoly(finalPoly, 0, dstPoly, 0, 4);
      float[] destPoly = {0,0};
      newMatrix.mapPoints(destPoly);
      int cropX = Math.round(destPoly[0]);
      int cropY = Math.round(destPoly[1]);
      destPoly = new float[] {right,0};
      newMatrix.mapPoints(destPoly);
      int cropHeight = Math.round(destPoly[1]);

      destPoly = new float[] {0,bottom};
      newMatrix.mapPoints(destPoly);
      // The transformed bitmap is shifted so its mapped bounds start at 0,0. The left and top
      // offsets therefore come from the most negative mapped coordinates of the crop's corners.
      // For example, if (0,0) maps to x -12 and (0,bottom) maps to x -20, cropLeft is 20.
      int cropLeft = Math.max(-cropX, -Math.round(destPoly[0]));
      int cropTop = Math.max(-cropHeight, -cropY);

      if (s2d) {
         Bitmap addedFrameBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, finalWidth, finalHeight, newMatrix, true);
         Bitmap returnBitmap = Bitmap.createBitmap(addedFrameBitmap, cropLeft, cropTop, finalWidth, finalHeight, null, true);
         // createBitmap may hand back its source, which must not be recycled then
         if (addedFrameBitmap != returnBitmap) {
            addedFrameBitmap.recycle();
         }
         if (srcBitmap != returnBitmap) {
            srcBitmap.recycle();
         }
         System.gc();
         return returnBitmap;
      }

      return srcBitmap;

   }


   //create a function to create a recording
   public static void recordAudio (Activity activity, CardNode selectedNode, String fileName) {
      //create an intent and set the action(Media_recorder)
      Intent recorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

      //ensure all the audio files should be stored in one folder

      File filePath = new File(selectedNode.getDataFolderFull(), fileName);
      Uri uri;

      try {
         uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);
      } catch (Exception e) {
         Alerts.oneButton(activity,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
         handleException(e);
         return;
      }        recorderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      recorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      if (activity.getPackageManager().resolveActivity(recorderIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

         activity.startActivityForResult(recorderIntent, 116);  // self-defined value can be between 0 and 65535
      } else {
         Alerts.oneButton(activity,"Sorry.\n\nRecording audio not available on your device");
      }

   }

   //create a function to create a video. Similar structure to the audio;
   public static void recordVideo (Activity activity, CardNode selectedNode, String fileName) {
      Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      File filePath = new File(selectedNode.getDataFolderFull(), fileName);
      Uri videoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);

      recordVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
      activity.startActivityForResult(recordVideoIntent, 117);
   }


   //this function returns the recorded file path
   public static String getRealPathFromURI (Activity activity, Intent data, String dataFolder) {
      Uri contentUri = data.getData();
      String filePath;

      if (contentUri.toString().startsWith("content://")) {
         ContentResolver cr = activity.getContentResolver();
         if( data.getScheme().compareTo( "content" ) == 0 )
         {
            String filename = null;
            try {
               filename = FileIo.getContentName(cr, data.getData(), true);
               // A name starting with "SecurityException\t" is treated as refused access. A null
               // name still goes on, so the open error can be reported.
               if(filename == null || filename.startsWith("SecurityException\t") == false) {
                  InputStream input;
                  try {
                     input = cr.openInputStream(data.getData());
                  } catch (Exception e) {
                     input = null;
                     if (filename == null) {
                        handleException(activity, null, e, "filename: " + filename, false);
                     }
                  }
                  if (filename != null) {
                     // the display name is used as a plain file name inside the data folder
                     filename = new File(filename).getName();
                     if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                        filename = null;
                     }
                  }
                  if (filename != null && input != null) {
                     // copy the shared content into the data folder
                     FileIo.copyStreamToFile (input, filename, dataFolder + '/' + filename);
                     return dataFolder + '/' + filename;
                  } else {
                     Alerts.oneButton(activity,"Error while sharing\n\nCould not resolve filename");
                  }
               } else {
                  Alerts.oneButton(activity, R.string.this_link_cannot_be_opened_text);
               }
            }
            catch(SecurityException sx) {
               handleException(activity, null, sx);
               Alerts.oneButton(activity,"Error while sharing\n\nMemorion does not have the permission to open this.\n\n" + sx.getMessage());
            }
         }
         // Every content URI ends here with "" unless the copy above succeeded.
         return "";
      }

      // Non-content URIs are resolved through the MediaStore DATA column. If that column is
      // missing, column 0 is read instead.
      Cursor cursor = activity.managedQuery(contentUri, new String[] {MediaStore.Video.Media.DATA}, null, null, null);
      int column_index;
      try {
         column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
      }
      catch (IllegalArgumentException x) {
         if (cursor.getColumnNames() != null) {
            logProg("columns: " + concatStrings(cursor.getColumnNames(),", "));
         }
         else {
            logProg("cursor.getColumnNames() = null");
         }
         Alerts.oneButton(activity,"Somethings is wrong with the audio data.\n\nIf it happens again, contact me via feedback@mail.example to solve the problem.");
         handleException(x);
         column_index = 0;
      }
      cursor.moveToFirst();
      filePath = cursor.getString(column_index);

      cursor.close();
      return filePath;
   }

    public static String extractSoundLink (String cellText, boolean splitByLines) {
       // Returns the whole cell only when it is split by lines and ends in an audio extension. The
       // check is case-sensitive.
       if (splitByLines && (cellText.endsWith(".mp3") || cellText.endsWith(".ogg") || cellText.endsWith(".wav") || cellText.endsWith(".3gpp"))) {
          return cellText;
       }
       return "";
    }

   public static String extractImage (String cellText) {
      Matcher matcher = Constants.IMAGE_PATTERN.matcher(cellText);
      return matcher.find() ? matcher.group(1) + '.' + matcher.group(2) : "";
   }

    public static String extractAudio (String cellText) {
       if (mAudioPattern == null) {
          // The pattern is compiled once and then reused. It is case-insensitive, unlike isAudio.
          // For example, "say hi.MP3 now" gives "hi.MP3".
          mAudioPattern = Pattern.compile("(?mi)(\\s|^|\\A)(\\S+)\\.(mp3|ogg|3gpp|wav)(\\s|$|\\Z)");
       }
       Matcher matcher = mAudioPattern.matcher(cellText);
       return matcher.find() ? matcher.group(2) + '.' + matcher.group(3) : "";
    }

   public static boolean isAudio (String actual) {
      return actual.endsWith(".mp3") || actual.endsWith(".ogg") || actual.endsWith(".wav") || actual.endsWith(".3gpp");
   }

   public static boolean isWebAudioLink (String link) {
      return (link.startsWith("http://") || link.startsWith("https://")) && isAudio(link);
   }


   public static String[] extractAudioLinks (String[] cellText, CardNode selectedNode, boolean enableSound, boolean preventAutoUnifyingMap) {
      // Always three entries. Without sound or without an audio map, all three stay empty.
      String[] ret = {"", "", ""};
      int[] occurrenceCounters = {0, 0, 0, 0, 0, 0, 0, 0};
      int[] audioLinkMap = selectedNode.getAudioMap();
      if (enableSound == false || audioLinkMap == null) {
         return ret;
      }
      boolean[] autoUnifiedInModel = new boolean[audioLinkMap.length];
      int[] autoUnifiedIndices = new int[audioLinkMap.length];
      for (int i = 0; i < audioLinkMap.length; i++) {
         autoUnifiedInModel[i] = false;
      }

      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         // Map values 0 to 7 are cell columns, and 8 marks an unmapped position, which stands in
         // for its own index here.
         autoUnifiedIndices[i] = x == 8 ? i : x;
      }

      // for auto-unified cards take the audio link of an unmapped column from another column
      if (preventAutoUnifyingMap == false) {
         // For these wizard modes and mapping names, an unmapped position borrows another
         // position's column. Its link is then prefixed with "+/+".
         if (selectedNode.getWizMod() == 4) {
            if (selectedNode.getMappingName().equals("Language 1\u00bb2,3")) {
               if (audioLinkMap[1] == 8) {
                  audioLinkMap[1] = autoUnifiedIndices[2];
                  autoUnifiedInModel[1] = true;
               }
            } else if (selectedNode.getMappingName().equals("Language 2\u00bb1,3")) {
               if (audioLinkMap[0] == 8) {
                  audioLinkMap[0] = autoUnifiedIndices[2];
                  autoUnifiedInModel[0] = true;
               }
            } else if (selectedNode.getMappingName().equals("Language 3\u00bb1,2")) {
               if (audioLinkMap[2] == 8) {
                  audioLinkMap[2] = autoUnifiedIndices[1];
                  autoUnifiedInModel[2] = true;
               }
            }
         } else if (selectedNode.getWizMod() == 1) {
            if (selectedNode.getMappingName().equals("Extended 1,3\u00bb2")) {
               if (audioLinkMap[0] == 8) {
                  audioLinkMap[0] = autoUnifiedIndices[2];
                  autoUnifiedInModel[0] = true;
               }
            } else if (selectedNode.getMappingName().equals("Extended 2,3\u00bb1")) {
               if (audioLinkMap[1] == 8) {
                  audioLinkMap[1] = autoUnifiedIndices[2];
                  autoUnifiedInModel[1] = true;
               }
            } else if (selectedNode.getMappingName().equals("Extended 3,2\u00bb1")) {
               if (audioLinkMap[2] == 8) {
                  audioLinkMap[2] = autoUnifiedIndices[1];
                  autoUnifiedInModel[2] = true;
               }
            }
         }
      }

      int[] audioLinkMap2 = new int[8];
      for (int i = 0; i < 8; i++) {
         audioLinkMap2[i] = 0;
      }
      // Counts how many positions share each column. Values outside 0 to 7 are ignored.
      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         if (x >= 0 && x < 8) {
            audioLinkMap2[x]++;
         }
      }

      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         if (x >= 0 && x < 8) {
            String autoUnified = autoUnifiedInModel[i] ? "+/+" : "";
            String[] links =  new String[]{cellText[x]};
            // A column used more than once is split by lines, and the n-th user takes line n,
            // clamped to the last line. For example, with "a.mp3\nb.mp3" shared by three
            // positions, they get a.mp3, b.mp3 and b.mp3.
            if (audioLinkMap2[x] > 1) {
               links = links[0].split("\n", -1);
            }
            String link = links[Math.min(occurrenceCounters[x], links.length  - 1)];
            ++occurrenceCounters[x];
            String l = "";
            switch (x) {
               case 0:
                  l = selectedNode.getLanguage1();
                  break;
               case 1:
                  l = selectedNode.getLanguage2();
                  break;
               case 2:
                  l = selectedNode.getLanguage3();
                  break;
            }
            if (isWebAudioLink(link)) {
               String ext = link.substring(link.lastIndexOf("."));
               // Stands for the locally cached copy. The name is the hash of the lowercased link,
               // with the extension kept exactly as written in the link.
               String cachedLink = Settings.mSdPath + "/Cache/" + FileIo.getHashFromString(link.toLowerCase()) + ext;   // cached copy of the web audio file
               ret[i] = autoUnified + "file://" + cachedLink;
            } else if (isAudio(link)) {
               ret[i] = autoUnified + link;
            } else if (x < 3 && l.length() > 0) {
               // text to speech, depending on the TTS mode and the language of the cell
               if (Settings.sTtsMode == 0 ||
               (Settings.sTtsMode == 1 && (l.equals(Settings.sNativeLanguage) == false && l.isEmpty() == false)) ||
               (Settings.sTtsMode == 2 && Settings.sNonReadableSet.contains(l) == false)) {
                  ret[i] = autoUnified + link + "+//+" + l;
               }
            } else {
                // Text is kept only if something remains after removing media file names. For
                // example, "cat.png" alone leaves the entry empty.
                if (link.replaceAll("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)", "").trim().length() > 0) {   // non-audio remains
                  ret[i] = autoUnified + link;
                }
            }
         }
      }

      // hack replace %20 by space in audio links
      for (int i = 0; i < 3; i++) {
         ret[i] = ret[i].replace("%20", " ");
      }

      // Audio Links defined inline, must override the distributed audio links
      for (int i = 0; i < 3; i++) {
         // Indexed by position, not by map column, so cellText needs at least three entries. The
         // inline link replaces the whole entry, including any "+/+" prefix.
         String extractedFromString = Tools.extractAudio(cellText[i]);
         if (extractedFromString.isEmpty() == false) {
            ret[i] = extractedFromString;
         }
      }

      return ret;
   }

    /**
     * "NNN" becomes the number, and "SSS" becomes "s" unless n is 1. For example, "NNN itemSSS"
     * gives "3 items" for 3 and "1 item" for 1. Any exception, such as a null s, yields "Error".
     */
    public static String insertNum(String s, int n) {
        try {
            return s.replace("NNN", String.valueOf(n)).replace("SSS", n == 1 ? "" : "s");
        } catch (Exception e) {
            Tools.handleException(e);
        }
        return "Error";
    }

    public static void initSetTextWithIcons(Context context, boolean splash) {
        // The map is built only once, so the splash flag of the first call decides the variants
        // for every later caller.
        if (mIcons == null) { // Set Icons
            mIcons = new HashMap<String, Integer[]>(50);
            int icon;
            for (int i = 0; i < Tools.ICON_FLAG_CODES.length; i++) {
                Integer[] icons = new Integer[2];
                icons[1] = context.getResources().getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i], "drawable",
                        context.getPackageName());
                if (icons[1] == 0)
                    icons[1] = R.drawable.ic_action_help;

                // For splash, the plain flag becomes the small variant and "_lg" the large one.
                // Otherwise "_sm" is small and the plain flag is large. A missing drawable falls
                // back to the help icon.
                if (splash) {
                    icons[0] = icons[1];
                    icon = context
                            .getResources()
                            .getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i] + "_lg", "drawable",
                                    context.getPackageName());
                    if (icon == 0)
                        icon = R.drawable.ic_action_help;
                    icons[1] = icon;
                } else {
                    icon = context
                            .getResources()
                            .getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i] + "_sm", "drawable",
                                    context.getPackageName());
                    if (icon == 0)
                        icon = R.drawable.ic_action_help;
                    icons[0] = icon;
                }

                mIcons.put(Tools.ICON_FLAG_CODES[i], icons);
            }

            // The "ar" entry must exist in ICON_FLAG_CODES, since its two bitmaps define the
            // target sizes for file icons.
            Integer[] dimen = mIcons.get("ar");
            Bitmap[] bmps = { BitmapFactory.decodeResource(context.getResources(), dimen[0]),
                    BitmapFactory.decodeResource(context.getResources(), dimen[1]) };
            Tools.ICON_WHS = new int[][] { { bmps[0].getWidth(), bmps[0].getHeight() },
                    { bmps[1].getWidth(), bmps[1].getHeight() }, { 82, 57 } };

            String idname;
            for (int i = 0; i < Tools.ICON_CODES.length; i++) {
                Integer[] icons = new Integer[2];
                idname = ICON_CODE_IDS[i] + "_large";
                icon = context.getResources().getIdentifier(idname, "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[1] = icon;

                icon = context.getResources().getIdentifier(ICON_CODE_IDS[i], "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[0] = icon;
                mIcons.put(ICON_CODES[i], icons);
            }

            for (int i = 0; i < Tools.ICON_CODES_MODE.length; i++) {
                Integer[] icons = new Integer[2];
                icon = context.getResources().getIdentifier(Tools.ICON_CODE_MODE_LARGE_IDS[i], "drawable",
                        context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[1] = icon;

                icon = context.getResources()
                        .getIdentifier(ICON_CODE_MODE_IDS[i], "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[0] = icon;

                mIcons.put(ICON_CODES_MODE[i], icons);
            }
        }
    }

    public static CharSequence[] addIconsCurly(Context context, String[] strs, int flgSize) {
        CharSequence[] css = new CharSequence[strs.length];
        for (int i = 0; i < strs.length; i++)
            css[i] = addIconsCurly(context, strs[i], flgSize);
        return css;
    }

    /**
     * Replaces each "{code}" with its icon and keeps the braces' text under the span. Returns the
     * input unchanged when it is null, has no '{', or flags are hidden.
     */
    public static CharSequence addIconsCurly(Context context, String strIn, int flgSize) {
        if (strIn != null) {
            if (mIcons == null)
                initSetTextWithIcons(context, false);
            int start = strIn.indexOf("{");
            if (start >= 0 && Settings.sShowFlags) {
                // "{}" is widened to "{qq}" so empty braces still get an icon. Without this, the
                // end > start + 1 test would skip them. The builder is made from the widened
                // string, so span positions match it.
                strIn = strIn.replace("{}", "{qq}");
                SpannableStringBuilder builder = new SpannableStringBuilder(strIn);
                do {
                    // A '{' with no later '}' gives end = -1 and is skipped, as is empty content.
                    int end = strIn.indexOf("}", start + 1);
                    if (end > start + 1) {
                        String str = strIn.substring(start + 1, end).toLowerCase(Locale.US).replace("-", "")
                                .replace('\u00A0', ' ');
                        // '>' and '|' both separate codes. A limit of -1 keeps trailing empties,
                        // so "de>" gives ["de", ""], which counts as two parts.
                        String[] strs = str.split("[>|]", -1);
                        // '>' without '|' marks a direction, which makes makeTwoFlagBmp draw its
                        // arrow (flgPosition 1).
                        boolean rtol = !str.contains("|");
                        ImageSpan iconImageSpan = strs.length == 1 ? getImageSpanFromCode(context, str, flgSize)
                                : makeTwoFlagIcon(context, strs, rtol ? 1 : 0, flgSize);
                        builder.setSpan(iconImageSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while ((start = strIn.indexOf("{", start + 1)) >= 0);
                return builder;
            }
        }
        return strIn;
    }

    /**
     * Collects every code from all "{...}" groups in order, including empty codes left by trailing
     * separators.
     */
    public static String[] getIconsCurly(String strIn) {
        String[] codes = {};
        if (strIn != null) {
            int start = strIn.indexOf("{");
            if (start >= 0) {
                strIn = strIn.replace("{}", "{qq}");
                do {
                    int end = strIn.indexOf("}", start + 1);
                    if (end > start + 1) {
                        String str = strIn.substring(start + 1, end).toLowerCase(Locale.US).replace("-", "")
                                .replace('\u00A0', ' ');
                        String[] strs = str.split("[>|]", -1);
                        codes = appendStrings(codes, strs);
                    }
                } while ((start = strIn.indexOf("{", start + 1)) >= 0);
            }
        }
        return codes;
    }

    public static Bitmap makeTwoFlagBmp(Context context, String[] flgCodes, int flgPosition, int flgSize) {
        return makeTwoFlagBmp(context, flgCodes, flgPosition, flgSize, false, false);
    }

    /**
     * Draws the first flag at the top left and the second at the bottom right, or a third flag
     * further right. Any failure returns the help icon instead.
     */
    public static Bitmap makeTwoFlagBmp(Context context, String[] flgCodes, int flgPosition, int flgSize,
            boolean flgStacked, boolean overlay) {
        try {
            // When the first code is a known language, or a 4-letter code that reads as one once a
            // '-' is inserted after two letters, a leading "" is added. This puts the flags at
            // indices 1 and 2, and index 0 is never drawn.
            if (_ItemListPage.sLanguageGetLongName != null
                    && (_ItemListPage.sLanguageGetLongName.get(flgCodes[0]) != null || flgCodes[0].length() == 4
                            && _ItemListPage.sLanguageGetLongName.get(flgCodes[0].substring(0, 2) + "-"
                                    + flgCodes[0].substring(2)) != null))
                flgCodes = appendStrings("", flgCodes);
            // Padding to three entries means a missing second flag resolves through getBmpFromCode
            // with an empty code.
            while (flgCodes.length < 3)
                flgCodes = appendStrings(flgCodes, "");
            // More than three entries means a third flag. Overlay is then turned off.
            boolean threeFlags = flgCodes.length > 3;
            overlay &= !threeFlags;

            flgCodes[1] = flgCodes[1].replace("-", "").toLowerCase(Locale.US);
            flgCodes[2] = flgCodes[2].replace("-", "").toLowerCase(Locale.US);

            if (mIcons == null)
                initSetTextWithIcons(context, false);
            Bitmap bmpTmp1, bmpTmp2, bmpTmp3 = null;
            bmpTmp1 = getBmpFromCode(context, flgCodes[1], flgSize);
            bmpTmp2 = getBmpFromCode(context, flgCodes[2], flgSize);
            int bmpTmpW = Math.max(bmpTmp1.getWidth(), bmpTmp2.getWidth());
            int bmpTmpH = Math.max(bmpTmp1.getHeight(), bmpTmp2.getHeight());
            Bitmap bmp;
            if (threeFlags) {
                bmpTmp3 = getBmpFromCode(context, flgCodes[3].replace("-", "").toLowerCase(Locale.US), flgSize);
                // Canvas sizes for W=30 and H=20 are: three flags 70x30, overlay 35x26, two flags
                // 50x30. The second flag at (20,10) reaches exactly 50x30.
                bmp = Bitmap.createBitmap(bmpTmpW * 7 / 3, bmpTmpH * 3 / 2, Bitmap.Config.ARGB_8888);
            } else if (overlay) {
                bmp = Bitmap.createBitmap(bmpTmpW * 7 / 6, bmpTmpH * 4 / 3, Bitmap.Config.ARGB_8888);
            } else {
                bmp = Bitmap.createBitmap(bmpTmpW * 5 / 3, bmpTmpH * 3 / 2, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bmp);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            canvas.drawBitmap(bmpTmp1, 0, 0, paint);

            paint.setColor(Color.BLACK);
            paint.setAlpha(160);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            // The third flag is drawn with alpha 160, so it appears partly transparent in the
            // bottom-right corner.
            if (threeFlags)
                canvas.drawBitmap(bmpTmp3, bmp.getWidth() - bmpTmp3.getWidth(), bmp.getHeight() - bmpTmp3.getHeight(),
                        paint);

            paint.setAlpha(255);
            if (overlay) {
                // In overlay mode the second flag is shrunk to 2/3 and placed at (W/2, 2H/3). For
                // W=30 it ends at x=35, the canvas width.
                Bitmap bmpTmp2S = Bitmap.createScaledBitmap(bmpTmp2, bmpTmp2.getWidth() * 2 / 3,
                        bmpTmp2.getHeight() * 2 / 3, false);

                Paint paint2 = new Paint();
                paint2.setColor(Color.BLACK);
                paint2.setAlpha(160);
                paint2.setStrokeWidth(1);
                paint2.setStyle(Paint.Style.FILL);
                // A dark translucent backing with a 2 px margin sits behind the shrunken flag.
                canvas.drawRect(new Rect(bmpTmpW / 2 - 2, 2 * bmpTmpH / 3 - 2, bmpTmpW, bmpTmpH), paint2);

                canvas.drawBitmap(bmpTmp2S, bmpTmpW / 2, 2 * bmpTmpH / 3, paint);
            } else
                canvas.drawBitmap(bmpTmp2, 2 * bmpTmpW / 3, bmpTmpH / 2, paint);

            if (threeFlags) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAlpha(64);
                canvas.drawRect(new Rect(5 * bmpTmpW / 3, bmpTmpH / 2, 31 * bmpTmpW / 18, 3 * bmpTmpH / 2), paint);
            }

            // The direction arrow is a horizontal stroke across the top and then down, ending in a
            // filled downward triangle. For W=30 and H=20, x=41, y=8 and a=5.
            if (flgPosition == 1) {
                paint.setARGB(255, 200, 200, 200);
                int x = bmpTmpW * 11 / 8;
                int y = bmpTmpH * 7 / 16;
                int a = bmpTmpH / 4;
                paint.setStrokeWidth(Math.max(1, bmpTmpW / 10));
                paint.setStyle(Paint.Style.STROKE);
                Path path = new Path();
                path.moveTo(bmpTmpW * 9 / 8, bmpTmpH / 20);
                path.lineTo(x, bmpTmpH / 20);
                path.lineTo(x, y - a / 2);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                path = new Path();
                path.moveTo(x, y);
                path.lineTo(x + a, y - a);
                path.lineTo(x - a, y - a);
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
            }

            if (flgStacked) {
                // Center the icon vertically in a square bitmap
                Bitmap bmpSquare = Bitmap.createBitmap(bmp.getWidth(), bmp.getWidth(), Bitmap.Config.ARGB_8888);
                // The offset is (width - height) / 2, which is negative when the bitmap is taller
                // than it is wide.
                new Canvas(bmpSquare).drawBitmap(bmp, 0, (bmpSquare.getHeight() - bmp.getHeight()) / 2, paint);
                bmp = bmpSquare;
            }
            return bmp;
        } catch (Exception e) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_help);
            Tools.handleException(e, "codes:" + (flgCodes == null ? "null" : flgCodes.length == 0 ? "length==0"
                    : concatStringsCheckNulls(flgCodes, ", ")), false);
            return bmp;
        }
    }

    static Bitmap getBmpFromCode(Context context, String strCode, int flgSize) {
        return getBmpFromCode(context, strCode, flgSize, false);
    }

    /**
     * flgSize % 2 picks the small (0) or large (1) variant. A code not in the map is looked up as
     * "Icons/<code>.png" under the SD path. The context must be an Activity because of the cast.
     */
    static Bitmap getBmpFromCode(Context context, String strCode, int flgSize, boolean noDefault) {
        Bitmap bmp = null;
        Integer[] resIds;
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        resIds = mIcons.get(strCode);
        int dimenIdx = flgSize % 2;
        if (resIds != null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
        } else if (FileIo.getSdState((Activity) context, Boolean.valueOf(false))) {
            File fIcon = new File(Settings.mSdPath + "/Icons/" + strCode + ".png");
            if (fIcon.exists()) {
                bmp = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
                if (bmp != null) {
                    // Blurring by the shrink factor before the unfiltered downscale softens the
                    // result. A 300 px file scaled to 30 gives radius 10.
                    Tools.blurBitmap(context, bmp, bmp.getWidth() / Tools.ICON_WHS[dimenIdx][0]);
                    bmp = Bitmap.createScaledBitmap(bmp, Tools.ICON_WHS[dimenIdx][0], Tools.ICON_WHS[dimenIdx][1],
                            false);
                }
            } else {
                // When no file exists, "ot" is used. With the SD card unavailable, noDefault
                // returns null instead.
                resIds = mIcons.get("ot"); // Other
                bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
            }
        } else if (noDefault) {
            return null;
        } else {
            resIds = mIcons.get("ot"); // Other
            bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
        }
        return bmp;
    }

    /**
     * mIcons must already be built, because this method does not initialise it. flgSize 0 and 1
     * align to the baseline and 2 and 3 to the bottom, each small or large by parity.
     */
    static ImageSpan getImageSpanFromCode(Context context, String str, int flgSize) {
        ImageSpan iconImageSpan = null;
        Integer[] resIds;
        resIds = mIcons.get(str);
        boolean alignBottom = flgSize >= 2;
        int dimenIdx = flgSize % 2;
        if (resIds != null) {
            iconImageSpan = new ImageSpan(context, resIds[dimenIdx], alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                    : DynamicDrawableSpan.ALIGN_BASELINE);
        } else if (FileIo.getSdState((Activity) context, Boolean.valueOf(false))) {
            File fIcon = new File(Settings.mSdPath + "/Icons/" + str + ".png");
            if (fIcon.exists()) {
                Tools.tic();
                Bitmap bmp = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
                Log.v("decodeFile:", Tools.toc() + " ms");
                if (bmp != null) {
                    Tools.tic();
                    Tools.blurBitmap(context, bmp, bmp.getWidth() / Tools.ICON_WHS[dimenIdx][0]);
                    bmp = Bitmap.createScaledBitmap(bmp, Tools.ICON_WHS[dimenIdx][0], Tools.ICON_WHS[dimenIdx][1],
                            false);
                    Log.v("Blur and Scale:", Tools.toc() + " ms");

                    iconImageSpan = new ImageSpan(context, bmp, alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                            : DynamicDrawableSpan.ALIGN_BASELINE);
                }
            }
        }
        // Every path that produced no span ends with the "ot" icon, so this method never returns
        // null.
        if (iconImageSpan == null) {
            resIds = mIcons.get("ot"); // Other
            iconImageSpan = new ImageSpan(context, resIds[dimenIdx], alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                    : DynamicDrawableSpan.ALIGN_BASELINE);
        }
        return iconImageSpan;
    }

    /**
     * Blurs dst in place. The RenderScript context is created once and reused.
     */
    public static void blurBitmap(Context context, Bitmap dst, float radius) {
        try {
            if (rs == null)
                rs = RenderScript.create(context);

            // A radius of 0 or less is a no-op, for example when a file is narrower than the
            // target width. A radius of 30 or more is only logged, with the target sizes.
            if (radius > 0 && radius < 30) {
                Allocation input = Allocation.createFromBitmap(rs, dst);
                final Allocation output = Allocation.createTyped(rs, input.getType());
                final ScriptIntrinsicBlur script = ScriptIntrinsicBlur
                        .create(rs, Element.U8_4(rs));
                // Scaling by 0.67 keeps the largest accepted radius near 20, under the intrinsic's
                // limit of 25.
                script.setRadius(radius * 0.67f); // Max 25
                script.setInput(input);
                script.forEach(output);
                output.copyTo(dst);
            } else if (radius >= 30)
                try {
                    throw new Exception("Blur Bitmap");
                } catch (Exception e) {
                    logProg("Radius out of range: " + radius);
                    logProg("ICON_WHS: " + concatIntsToString(ICON_WHS[0], ",") + " / "
                            + concatIntsToString(ICON_WHS[1], ","));
                    handleException(e);
                }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public static ImageSpan makeTwoFlagIcon(Context context, String[] flgCodes, int flgPosition, int flgSize) {
        Bitmap bmp = makeTwoFlagBmp(context, flgCodes, flgPosition, flgSize);
        // Combined flag icons always align to the bottom, whatever flgSize is.
        return new ImageSpan(context, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    // This can add icons to a title or status line
    // It processes {..} things.
    public static SpannableStringBuilder addIconsCurly(Context context, SpannableStringBuilder builder, int flgSize) {
        String strIn = builder.toString();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        String str;
        int start = strIn.indexOf("{");
        if (start >= 0 && Settings.sShowFlags) {
            do {
                int end = strIn.indexOf("}", start + 1);
                if (end > start + 1) {
                    str = strIn.substring(start + 1, end).toLowerCase().replace("-", "").replace('\u00A0', ' ');
                    boolean rtol = false;
                    String[] strs = str.split("[>|]", -1);
                    rtol = !str.contains("|");
                    ImageSpan iconImageSpan = strs.length == 1 ? getImageSpanFromCode(context, str, flgSize)
                            : makeTwoFlagIcon(context, strs, rtol ? 1 : 0, flgSize);
                    if (iconImageSpan != null)
                        builder.setSpan(iconImageSpan, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } while ((start = strIn.indexOf("{", start + 1)) >= 0);
        }
        return builder;
    }

    public static CharSequence[] addIconsRound(Context context, String[] strs, int flgSize) {
        CharSequence[] css = new CharSequence[strs.length];
        for (int i = 0; i < strs.length; i++)
            css[i] = addIconsRound(context, strs[i], flgSize);
        return css;
    }

    public static SpannableStringBuilder[] addIconsRoundSsb(Context context, String[] strs, int flgSize) {
        SpannableStringBuilder[] ssbs = new SpannableStringBuilder[strs.length];
        for (int i = 0; i < strs.length; i++)
            ssbs[i] = addIconsRound(context, strs[i], flgSize);
        return ssbs;
    }

    public static CharSequence[] addIconsCurly(Context context, CharSequence[] entries, int flgSize) {
        CharSequence[] css = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++)
            css[i] = addIconsCurly(context, new SpannableStringBuilder(entries[i]), flgSize);
        return css;
    }

    /**
     * When the language appears after position 0, flags use the small size and the text after the
     * language is shrunk to 0.8. Otherwise the large size is used.
     */
    public static CharSequence[] resizePaths(Context context, String[] paths, String language) {
        int i, j;
        SpannableStringBuilder[] titlesNew = new SpannableStringBuilder[paths.length];
        for (i = 0; i < paths.length; i++) {
            j = paths[i].indexOf(language);
            if (j > 0) {
                titlesNew[i] = new SpannableStringBuilder(addIconsCurly(context, paths[i], 0));
                titlesNew[i].setSpan(new RelativeSizeSpan(0.8f), j + language.length(), titlesNew[i].length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                titlesNew[i] = new SpannableStringBuilder(addIconsCurly(context, paths[i], 1));
        } // for i
        return titlesNew;
    }

    /**
     * A valid "(code)" turns the whole string into one icon. With flags hidden or no '(', an empty
     * string becomes "#" and idx + 1, so idx 0 gives "#1". A negative idx gives an empty result.
     */
    public static SpannableStringBuilder roundToShortLanguage(Context context, String str, int flgSize, int idx) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            int end = str.indexOf(")", start + 1);
            if (end > start + 1) {
                String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                builder.append(str);
                builder.setSpan(iconImageSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            if (str.length() == 0) {
                if (idx >= 0)
                    builder.append("#").append(String.valueOf(idx + 1));
            } else
                builder.append(str);
        }
        return builder;
    }

    /**
     * Moves "(code)" to the front and drops the single character before '('. For example, "English
     * (en)" becomes "(en) English", with the icon over "(en)". start > 1 keeps that cut within
     * range.
     */
    public static SpannableStringBuilder addIconsRound(Context context, String str, int flgSize) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            int end = str.indexOf(")", start + 1);
            if (end > start + 1 && start > 1) {
                String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                builder.append(str.substring(start, end + 1)).append(" ").append(str.substring(0, start - 1))
                        .append(str.substring(end + 1));

                builder.setSpan(iconImageSpan, 0, end - start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            builder.append(str);
        }
        return builder;
    }

    public static SpannableStringBuilder addIconsRoundMultiple(Context context, String str, int flgSize) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            do {
                int end = str.indexOf(")", start + 1);
                if (end > start + 1) {
                    String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                    ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                    // Only the code inside the parentheses is covered, so the brackets stay
                    // visible around each icon.
                    builder.setSpan(iconImageSpan, start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } while ((start = str.indexOf("(", start + 1)) >= 0);
        }
        return builder;
    }

    public static String moveRoundToEnd(String answer) {
        int iRs = answer.indexOf("(");
        if (iRs == 0) {
            iRs++;
            int iLs = answer.indexOf(")", iRs);
            if (iLs >= 0) {
                iLs++;
                answer = answer.substring(iLs).trim() + " " + answer.substring(0, iLs);
            }
        }
        return answer;
    }

    /**
     * Each "{code}" is replaced from the last "}" backwards, so edits made in sb only shift text
     * after positions still to be handled, and offsets taken from the unchanged text stay valid in
     * sb.
     */
    public static String convertLangCodeToHtmlFlag(Context context, String text, CardNode node, int cardStyle) {
        int i_off2, iLs;
        int i_off1 = 1;   // Could be changed in next lines
        int textScaling;
        int imgScaling18;
        String fullFilename;
        int iRs = text.lastIndexOf("}");
        if (iRs >= 0) {
            StringBuilder sb = new StringBuilder(text);
            do {
                iLs = text.lastIndexOf("{", iRs);
                if (iLs >= 0) {
                    String langCode = text.substring(iLs + 1, iRs);
                    // The code is lowercased and hyphens are dropped, e.g. "EN-us" becomes "enus",
                    // to match the flag file names.
                    langCode = langCode.toLowerCase(Locale.US).replace("-", "");
                    // The limit -1 keeps empty trailing parts, so "en>" still gives two entries.
                    String[] langCodes = langCode.split("[>|]", -1);
                    // The '|' separator gives offset 0 and '>' gives 1 when the pair image is
                    // drawn.
                    i_off2 = langCode.contains("|") ? 0 : 1;

                    // Flag icon:
                    if (langCodes.length == 1) {
                        // mIcons is dereferenced here without a null check; an asset flag is
                        // chosen only for codes listed in it, then an SD icon, then the generic
                        // one.
                        if (mIcons.get(langCode) != null) {  // Icon contained in asset folder?
                            fullFilename = "/android_asset/Flags/flag_" + langCode + ".png";
                        } else {  // SD flag icon?
                            fullFilename = Settings.mSdPath + "/Icons/" + langCode + ".png";
                            if (!new File(fullFilename).exists()) {  // Other icon?
                                fullFilename = "/android_asset/Flags/flag_ot.png";
                            }
                        }
                        // The integer steps truncate from left to right; with densityDpi 420,
                        // theme scaling 100, cardStyle 100 and widthPixels 1080 this gives 3888,
                        // then 38, then 5.
                        i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 7;
                        textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                        if (findInStrings("bm,am,em".split(","), langCode) >= 0) {
                            // Integer math, e.g. a width of 40 becomes 30.
                            textScaling = textScaling * 3/4;
                        }
                        imgScaling18 = textScaling;
                        fullFilename = "<img class=\"header_img\" src=\"file://" + fullFilename
                                + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                        sb.delete(iLs, iRs + 1);
                        sb.insert(iLs, fullFilename);
                        // Combined dual-flag icon:
                    } else {
                        // With three codes only the last two are used for the pair.
                        if (langCodes.length == 3) {
                            langCodes = removeFirstString(langCodes);
                        }

                        // The pair image is cached under the joined codes, e.g. "en_de.png", and
                        // is drawn only when that file is missing.
                        String flagFile = Settings.mSdPath + "/Cache/" + concatStrings(langCodes, "_") + ".png";

                        Activity act = getActivity(context);
                        boolean IsWritePermitted = hasPermissionWriteExternal(act);
                        // Save combined flag image to cache, if necessary:
                        if (IsWritePermitted) {
                            IsWritePermitted = FileIo.getSdState(act, false);
                            if (IsWritePermitted && !new File(flagFile).exists()) {
                                Bitmap flagBmp = makeTwoFlagBmp(context, langCodes, i_off2, 1);
                                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                                flagBmp.compress(Bitmap.CompressFormat.PNG, 100, bytestream);
                                // Write data to file and save to SD card:
                                File fos = new File(flagFile);
                                try {
                                    fos.createNewFile();
                                    FileOutputStream stream = new FileOutputStream(fos);
                                    stream.write(bytestream.toByteArray());
                                } catch (IOException e) {
                                    // On a failed write the two separate asset flags are used
                                    // instead of the cached pair.
                                    IsWritePermitted = false;
                                }
                            }
                        }

                        // Display flag pair
                        if (IsWritePermitted) {
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 7;
                            textScaling = node.getThemeScaling() * 50 * cardStyle / sDm.widthPixels / 100;
                            imgScaling18 = textScaling;
                            fullFilename = flagFile;
                            fullFilename = "<img class=\"header_img\" src=\"file://" + fullFilename
                                    + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                            sb.delete(iLs, iRs + 1);
                            sb.insert(iLs, fullFilename);
                            // Use two separate flag shadow symbols
                        } else {
                            sb.delete(iLs, iRs + 1);
                            fullFilename = "<img class=\"header_img\" src=\"file:///android_asset/Flags/flag_" + langCodes[1].toLowerCase(Locale.US).replace("-", "");
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 8;
                            textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                            fullFilename = fullFilename + ".png" + "\" width=\"" + textScaling + "\">";
                            sb.insert(iLs, fullFilename);
                            // All three parts are inserted at iLs in reverse, so the result reads
                            // first flag, " » ", second flag.
                            sb.insert(iLs, " \u00bb ");
                            fullFilename = "<img class=\"header_img\" src=\"file:///android_asset/Flags/flag_" + langCodes[0].toLowerCase(Locale.US).replace("-", "");
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 8;
                            textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                            imgScaling18 = textScaling;
                            fullFilename = fullFilename + ".png" + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                            sb.insert(iLs, fullFilename);
                        }
                    }
                }
                // Searching from iRs - 1 in the original text moves to the previous closing brace;
                // a "}" with no "{" before it is left as it is.
                iRs = text.lastIndexOf("}", iRs - 1);
            } while (iRs >= 0);

            text = sb.toString();
        }
        return text;
    }


    /**
     * The thresholds use integer division; with nNodes 25 they are 2, 8 and 16. With fewer than 10
     * nodes nNodes / 10 is 0, so level 1 is never reached.
     */
    public static void addStackIcon(Context context, ImageView iconView, CardNode pNode, int nNodes, int cNodes, int nStars) {
        int nIcon;
        if (cNodes == 0) {
            nIcon = 0;
        } else if (cNodes < nNodes / 10) {
            nIcon = 1;  // less than 10%
        } else if (cNodes < nNodes / 3) {
            nIcon = 2;  // less than 33%
        } else if (cNodes < nNodes * 2 / 3) {
            nIcon = 3;  // less than 66%
        } else if (cNodes < nNodes) {
            nIcon = 4;  // less than 100%
        } else {
            nIcon = 5;
        }

        // The collection icon is used only when stack icons are in mode 0 and the node has
        // children.
        boolean isCollectionStack = _ItemListPage.sStackIcons == 0 && pNode.getnNodes() != 0;
        iconView.setImageBitmap(getNodeBitmap(context,
                nIcon, isCollectionStack ? 1 : 0, nStars, Settings.sShowAwards ? pNode.getnStars() : 0));
    }

    public static void addCardIcon(Context context, ImageView imgLtme, boolean isUpdate, boolean selected,
                                   boolean isPlayCard, int state, int nReviews, int repeatMode) {
        int nIcon;
        // Review counts fall into levels 0, 1 to 20, 21 to 99, 100 to 999, and 1000 or more.
        if (nReviews < 1) {
            nIcon = 0;
        } else if (nReviews < 21) {
            nIcon = 1;
        } else if (nReviews < 100) {
            nIcon = 2;
        } else if (nReviews < 1000) {
            nIcon = 3;
        } else {
            nIcon = 4;
        }

        // Card state is kept in the lowest 3 bits, the due time (in seconds) from bit 14 on
        int cardState = state & 7;
        // The unsigned shift keeps bit 31 as part of the due time; getTime() is multiplied by
        // 86400 so both sides are in seconds.
        boolean nIconDate = (state >>> 14) > (int) (CardDatabase.getTime() * 86400.0);
        int nIconState = 0;
        // Later assignments override earlier ones: update beats delayed, delayed beats selected,
        // selected beats plain state.
        if (cardState != 0) {
            nIconState = 1;
        }
        if (selected) {
            nIconState = 4;
        }
        if (Settings.sDelayedRepeatMode != 0 && nIconDate
                && (cardState == 2 || cardState == 3 || cardState == 4 || cardState == 6 || cardState == 7)) {
            nIconState = 2;
        }
        if (isUpdate) {  // special icon
            nIconState = 3;
        }

        if (repeatMode == 0 && state != 0 && !selected) {
            if (nIconState == 1) {
                nIconState = 3;
            }
            if (nReviews < 1) {
                nIcon = 1;
            }
        }

        Drawable dr;
        // Play cards ignore the state: icon set 6 when selected, 5 otherwise.
        if (selected && isPlayCard) {
            dr = getCardDrawable(context, nIcon, 6);
        } else if (isPlayCard) {
            dr = getCardDrawable(context, nIcon, 5);
        } else {
            dr = getCardDrawable(context, nIcon, nIconState);
        }
        imgLtme.setImageDrawable(dr);
    }

    /**
     * The strings are joined with ":_;" so they are colored in one pass; split drops trailing
     * empty entries, and an entry holding ":_;" comes back as several.
     */
    static String[] replaceRGBTags(String[] strings, int nightMode) {
        String str = replaceRGBTags(concatStrings(strings, ":_;"), nightMode, true);
        strings = str.split(":_;");
        return strings;
    }

    public static String replaceRGBTags(String s, int nightMode, boolean NativeHTML) {
        String[] rgb = null;
        // rgb is set only for nightMode 0 to 3; any other value makes the first color tag throw.
        switch (nightMode) {
            case 0:
                rgb = Constants.CG_COLORS_DAY.clone();
                rgb = appendStrings(rgb, "d0a000");
                break;
            case 1:
                rgb = Constants.CG_COLORS_NIGHT.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
            case 2:
                rgb = Constants.CG_COLORS_PLAY_BRIGHT.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
            case 3:
                rgb = Constants.CG_COLORS_PLAY.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
        }

        StringBuffer sb = new StringBuffer();
        Matcher matcher = Constants.PATTERN_COLOR_TAGS.matcher(s);
        while (matcher.find()) {
            int color;
            String tag = matcher.group(1);
            String content = matcher.group(2);

            // red and irr map to color 1, green and old to 2, yellow to 3, and blue, ortho and any
            // other tag to 0.
            if (tag.equals("red") || tag.equals("irr")) {
                color = 1;
            } else if (tag.equals("green") || tag.equals("old"))
                color = 2;
            else if (tag.equals("blue") || tag.equals("ortho"))
                color = 0;
            else if (tag.equals("yellow"))
                color = 3;
            else
                color = 0;

            if (NativeHTML) {
                String font = "<span style=\"color:#" + rgb[color] + "\"><b>";
                String tags = "</b></span>";
                // quoteReplacement keeps '$' and '\' in the tag content literal instead of reading
                // them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(font + content + tags));
            } else {
                String font = "<fc:#" + rgb[color] + "><b>";
                String tags = "</b></fc>";
                matcher.appendReplacement(sb, Matcher.quoteReplacement(font + content + tags));
            }
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    // Add image format to HTML string ALSO for new Android text widget method:
    public static void addPreviewImages(Editable htmlTextE, TextView tView, CardNode node, int tFlagResize,
                                        int margin, int maxPictureWidth, int maxPictureHeight, boolean addFlatCoat) {
        String fullFilename = "", name = "";
        String htmlText = htmlTextE.toString();
        if (htmlText.contains(".") && node != null) {

            try {
                // The matcher is shared and reset to this text, so it must not be used elsewhere
                // while this loop runs.
                Constants.IMAGE_MATCHER.reset(htmlText);
                while (Constants.IMAGE_MATCHER.find()) {
                    name = Constants.IMAGE_MATCHER.group(1) + "." + Constants.IMAGE_MATCHER.group(2);
                    // Absolute path as reference:
                    boolean isImage;  // True for local or off-line images
                    if (name.startsWith("file:///")) {
                        fullFilename = name.substring(8);
                        isImage = true;
                        // Web URL:
                    } else if (name.startsWith("http")) {  // Allows also for https
                        // Web images are read from the cache under a hash of the lowercased URL; a
                        // missing one is drawn as one pixel, not as the missing-image icon.
                        String hashedName = FileIo.getHashFromString(name.toLowerCase()) + "." + Constants.IMAGE_MATCHER.group(2);
                        fullFilename = Settings.mSdPath + "/Cache/" + hashedName;
                        isImage = false;
                        // Relative path as reference:
                    } else {
                        if (name.startsWith("/")) {
                            fullFilename = Settings.mSdPath + "/" + name;
                        } else {
                            fullFilename = node.getDataFolderFull() + "/" + name;
                        }
                        isImage = true;
                    }

                    // Resize mode 2 only if the text consists of the image alone:
                    if (tFlagResize == 2 && !htmlText.equals(name)) tFlagResize = 1;
                    // Decode escaped spaces:
                    fullFilename = fullFilename.replace("%20", " ");

                    // Check if external filename exists at SD card:
                    if (!new File(fullFilename).exists()) {
                        // A file that is not there gets no span, and its reference stays as text.
                        continue;
                    }
                    // Load image with size downscaling for resource saving, also avoiding Out-of-memory errors:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fullFilename, options);
                    options.inJustDecodeBounds = false;
                    //   Find suitable scaling factor:
                    float imgFactor = sDm.density * 1.5f;
                    float fontScaling = Math.max(tView.getTextSize(), 8) * sDm.density * 1.5f;  // Added 50%
                    // Ratio of image height to 1.5 times the scaled font size; with text size 40,
                    // density 2.625 and height 630 it is 4. Mode 1 then divides by sqrt(3.94 * 4 /
                    // 9), giving 3.
                    float gifScaling = options.outHeight / fontScaling;
                    if (tFlagResize == 1) {
                        gifScaling /= Math.sqrt(Math.max(imgFactor * gifScaling / 9, 1));
                    } else if (tFlagResize == 2) {  // Match the card picture size, preserving the picture ratio
                        if (maxPictureWidth <= 0) {
                            gifScaling = (options.outHeight / (maxPictureHeight * sDm.density));
                        } else {
                            gifScaling = Math.max((float) options.outHeight / (maxPictureHeight * sDm.density), (float) options.outWidth / (maxPictureWidth * sDm.density));
                        }
                        // Dividing by 0.9 makes the image about 10% smaller than the box, so it
                        // keeps a margin.
                        gifScaling /= 0.9f;                    // 10% margin
                    } // => else no resize
                    // A sample size below 1 would be invalid, so it is kept at least 1.
                    options.inSampleSize = Math.max(Math.round(gifScaling), 1);
                    // Create image brick:
                    Bitmap resBitmap;
                    if (tFlagResize == 2) {
                        // Mode 2 decodes at full size and scales by the exact factor; inSampleSize
                        // is not used here.
                        Bitmap b = BitmapFactory.decodeFile(fullFilename);
                        if (b == null) {
                            b = BitmapFactory.decodeResource(tView.getResources(), isImage ? R.drawable.ic_image_missing : R.drawable.ic_one_pixel);
                        }
                        resBitmap = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() / gifScaling), Math.round(b.getHeight() / gifScaling), false);
                    } else {
                        resBitmap = BitmapFactory.decodeFile(fullFilename, options);
                        if (resBitmap == null) {
                            resBitmap = BitmapFactory.decodeResource(tView.getResources(), isImage ? R.drawable.ic_image_missing : R.drawable.ic_one_pixel, options);
                        }
                    }

                    // Dim image brick:
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    // Insert image brick:
                    int start = htmlText.indexOf(name), end = start + Constants.IMAGE_MATCHER.group(0).length();
                    // Widens the span over a size suffix of a space, 'w' or 'r', and one or two
                    // digits before '%', e.g. " w75%"; a suffix with three digits, such as "
                    // w100%", stays outside the span.
                    if ((htmlText.length() >= end + 4) && htmlText.charAt(end) == ' ' && (htmlText.charAt(end + 1) == 'w' || htmlText.charAt(end + 1) == 'r') && Character.isDigit(htmlText.charAt(end + 2))) {
                        int endPctCharIdx = htmlText.indexOf('%', end + 3);
                        if (endPctCharIdx > 0 && endPctCharIdx < end + 5) {
                            end = endPctCharIdx + 1;
                        }
                    }
                    htmlTextE.setSpan(new ImageSpan(resBitmap), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Adding advanced pronoun text elements after word components:
                final Matcher PATTERN_PP_REPLACE = Constants.PATTERN_PP_REPLACE.matcher(htmlText);
                while (PATTERN_PP_REPLACE.find()) {
                    String ppArm = PATTERN_PP_REPLACE.group();
                    // A match not found in PP_ELEMS gives a negative index, and the Throwable
                    // handler below catches the resulting exception.
                    int ppIr = findInStrings(Constants.PP_ELEMS, ppArm);
                    Context mCtx = tView.getContext();
                    InputStream istr = mCtx.getAssets().open("Pronouns/" + Constants.PP_IRS[ppIr] + "_Bar.png");
                    Bitmap resBitmap = BitmapFactory.decodeStream(istr);
                    resBitmap = Bitmap.createScaledBitmap(resBitmap, 3 * resBitmap.getWidth() / 2, 3 * resBitmap.getHeight() / 2, false);
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    ImageSpan is = new ImageSpan(mCtx, resBitmap);
                    htmlTextE.setSpan(is, PATTERN_PP_REPLACE.start(), PATTERN_PP_REPLACE.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } catch (Throwable t) {
                logProg("name: " + name);
                logProg("fullName: " + fullFilename);
                handleException(t);
            }
        } // End-if
    }

    public static void addListFormats(EditText tV) {
        Editable htmlTextE = tV.getEditableText();
        String s = htmlTextE.toString();
        Matcher PATTERN = Card.ANY_LIST_LINE_BEGIN.matcher(s);
        while (PATTERN.find()) {
            // Existing spans are checked first so repeated calls do not stack sizes or margins.
            if (htmlTextE.getSpans(PATTERN.start(), PATTERN.end(), AbsoluteSizeSpan.class).length == 0) {
                // Enlarge list marker
                htmlTextE.setSpan(new AbsoluteSizeSpan(Math.round(tV.getTextSize() * 1.5f)), PATTERN.end() - 1, PATTERN.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (htmlTextE.getSpans(PATTERN.start(), PATTERN.end(), LeadingMarginSpan.class).length == 0) {
                // A two-character marker gets the narrower indent, 0.8 text sizes instead of 1.2.
                float multiplier = PATTERN.end() - PATTERN.start() == 2 ? 0.8f : 1.2f;
                // Indent Span
                htmlTextE.setSpan(new LeadingMarginSpan.Standard(0, Math.round(tV.getTextSize() * multiplier)), PATTERN.start(), PATTERN.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }


    public static void addPreviewAnnotations(Editable htmlTextE, TextView tView, CardNode node, int minPictureHeight, int maxPictureHeight, boolean addFlatCoat,
                                             boolean inTextMode, boolean plainText, boolean nighttimeEdit,
                                             int viewType, ClickableSpan tabSpan) {
        String htmlText = htmlTextE.toString();
        // Both '#' and '/' are needed for any annotation block, so other texts skip the regex.
        if (!htmlText.contains("#") || !htmlText.contains("/") || node == null) {
            return;  // Text construct not fit for fast annotation check
        }

        try {
            final java.util.regex.Matcher PATTERN = (plainText ? Constants.ANY_ANNOTATION_BLOCK : Constants.ANY_ADV_TEXT_BLOCK).matcher(htmlText);
            while (PATTERN.find()) {
                // Get device screen size:
                int deviceScreenWidth = sDm.widthPixels;
                int deviceScreenHeight = sDm.heightPixels;

                // Draw annotation image:
                Bitmap resBitmap;
                if (PATTERN.group(2).equals("MindMap")) {
                    AnnotateImage annIm = new AnnotateImage(tView.getContext(), PATTERN.group(3), node.getDataFolderFull(), sDm.density, 2, !inTextMode, viewType);
                    annIm.nightMode = nighttimeEdit;
                    resBitmap = annIm.draw(deviceScreenWidth, deviceScreenHeight, 2, plainText ? 1 : inTextMode ? 3 : 6, "");
                    // Flow chart diagram:
                } else if (PATTERN.group(2).equals("FlowChart")) {
                    FlowChartItem fcd = new FlowChartItem(tView.getContext(), 1f);
                    resBitmap = fcd.draw(PATTERN.group(3), 50);
                    // Image annotation or occlusion:
                } else {
                    // Initialize annotation image renderer and load an image file or a blank image.
                    int editorMode = PATTERN.group(2).contains("Annotation") ? 0 : PATTERN.group(2).contains("Occlusion") ? 1 : 2;
                    AnnotateImage annotateImage = new AnnotateImage(tView.getContext(), PATTERN.group(3), node.getDataFolderFull(), sDm.density, editorMode, !inTextMode, viewType);
                    annotateImage.nightMode = nighttimeEdit;

                    if (annotateImage.mFilenameSet) {
                        resBitmap = annotateImage.draw(deviceScreenWidth, deviceScreenHeight, 2, plainText ? 1 : inTextMode ? 3 : 6, "");
                    } else {
                        resBitmap = null;
                    }
                }
                // A block with an empty body or no drawable image gets no span.
                if (resBitmap == null || PATTERN.group(3).trim().isEmpty()) {
                    continue;
                }

                int textLength = htmlText.length();
                // Block fills the whole text: fit the image to the view
                if (plainText && PATTERN.start() == 0 && PATTERN.end() == textLength && tView.getWidth() > 0) {
                    int newWidth, newHeight;
                    // The side that limits the fit is taken at 90%; a 400x400 image in a 1000x500
                    // view becomes 450x450.
                    if ((float) tView.getWidth() / tView.getHeight() > (float) resBitmap.getWidth() / resBitmap.getHeight()) {
                        newHeight = tView.getHeight() * 90 / 100;
                        newWidth = (resBitmap.getWidth() * tView.getHeight() * 90 / 100) / resBitmap.getHeight();
                    } else {
                        newWidth = tView.getWidth() * 90 / 100;
                        newHeight = (resBitmap.getHeight() * tView.getWidth() * 90 / 100) / resBitmap.getWidth();
                    }
                    resBitmap = Bitmap.createScaledBitmap(resBitmap, newWidth, newHeight, true);
                }

                // Annotation with optional side caption?             // Start to add bitmap element into output image text
                int start = plainText ? PATTERN.start() : PATTERN.start(3), end = plainText ? PATTERN.end() : PATTERN.end(3);
                if (inTextMode) {
                    // In text mode the image covers the text up to the first newline, and the
                    // caption after it is hidden behind a one-pixel image.
                    int iRs = htmlText.indexOf('\n', start);
                    if (iRs > 0 && iRs < end) {
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, iRs, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), R.drawable.ic_one_pixel), iRs, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    // Separate annotation image from side caption - by replacing newline with tab character:
                    int aLength = end - start;
                    if (aLength > 0) {
                        char[] wSemiSpacer = new char[aLength];
                        Arrays.fill(wSemiSpacer, ' ');
                        String caption = htmlText.substring(start, end);
                        // A tab replaces each newline one for one, so the text keeps its length
                        // and the match offsets from htmlText still fit htmlTextE for later
                        // blocks.
                        caption = caption.replace('\n', '\t');
                        htmlTextE.replace(start, end, caption);
                    }

                    // Dim image copy:
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    // Finally add image to output text:
                    htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // Also add clickable span:
                if (inTextMode) if (tabSpan != null) {
                    tView.setTag(R.id.text_blocks_button, PATTERN.group(2));
                    htmlTextE.setSpan(tabSpan, start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    tView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } // End-while annotation block matches
        } catch (Throwable t) {
            logProg("name: ");
            logProg("fullName: ");
            handleException(t);
        }
    }



    /**
     * The intrinsic width and height must be positive, or the bitmap cannot be created.
     */
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        Log.e("Tools", "getBitmap: 1");
        return bitmap;
    }

    public static Bitmap getBitmap(Context context, String fullFilename) {
        Log.e("Tools", "getBitmap: 2");
        Drawable drawable = Drawable.createFromPath(fullFilename);
        // Only vector drawables are accepted; any other type, or a file that cannot be read,
        // throws.
        if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public static void displayAudioFiles(Editable htmlTextE, TextView tView, CardNode node, boolean cleanup) {
        String htmlText = htmlTextE.toString();
        if (!htmlText.contains(".") || node == null) {
            return;  // Text construct not fit for fast annotation check
        }
        try {
            Constants.AUDIO_WITH_WS_MATCHER.reset(htmlText);
            ArrayList<Integer[]> positions = new ArrayList<>();
            while (Constants.AUDIO_WITH_WS_MATCHER.find()) {
                String match = Constants.AUDIO_WITH_WS_MATCHER.group();
                // Full text match:
                if (match.equals(htmlText)) {
                    htmlTextE.setSpan(new ImageSpan(tView.getContext(), R.drawable.ic_action_speak_3), 0, htmlTextE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                } else {
                    int iRs = htmlText.indexOf(match);
                    Integer[] aRs = {iRs, iRs + match.length()};
                    positions.add(aRs);
                }
            }
            // Deleting from the last range backwards keeps the earlier offsets valid.
            for (int i = positions.size() - 1; i >= 0; --i) {
                htmlTextE.delete(positions.get(i)[0], positions.get(i)[1]);
            }
        } catch (Throwable t) {
            handleException(t);
        }
    }

	public static void addAudioVideoPath(Context ctx, Editable editable, TextView tView, int sizePx) {
		String s= editable.toString();

		if (s.contains(".")) {  // any parseable string must contain a .
			try {
				// The matcher is shared static state, and reset binds it to this text before
				// searching.
				Constants.AUDIO_VIDEO_MATCHER.reset(s);
				while (Constants.AUDIO_VIDEO_MATCHER.find()) {
					String audioVideoPath= Constants.AUDIO_VIDEO_MATCHER.group(2) + "." + Constants.AUDIO_VIDEO_MATCHER.group(3);
					// indexOf finds the first occurrence, so a repeated path is marked only there.
					// end is an offset inside the path, which is why the span ends at start + end,
					// before the file name.
					int start= s.indexOf(audioVideoPath);
					int end= audioVideoPath.lastIndexOf('/');

					if (start >= 0 && end >= 0) {
						Drawable d= ctx.getResources().getDrawable(R.drawable.ic_path_link);
						// Multiplying before dividing keeps the aspect ratio in integer
						// arithmetic. For example, a 48x24 drawable with sizePx 30 becomes 60x30.
						d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
						ImageSpan span= new ImageSpan(d);
						editable.setSpan(span, start, start + end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			} catch (Throwable e) {
				Tools.handleException(e);
			}
		}
	}

	public static void addPreviewLinks(Context ctx, Editable editable, boolean color) {
		String s= editable.toString();
		if(s.contains("](")) {
			try {
				Constants.HELP_MATCHER.reset(s);
				while (Constants.HELP_MATCHER.find()) {
					// getIdentifier returns 0 when no string resource has that name.
					int id= ctx.getResources().getIdentifier(Constants.HELP_MATCHER.group(2), "string", ctx.getPackageName());
					// only known string resources and web addresses are treated as links
					if (id != 0 || Constants.HELP_MATCHER.group(2).startsWith("http")) {
						String expr= Constants.HELP_MATCHER.group(0);

						// Identical expressions all resolve to their first occurrence.
						int start= s.indexOf(expr);
						// hide the opening bracket
						editable.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						if (color) {
							// The group(1) length + 1 covers the hidden bracket plus the link
							// text. With group(1) of length 4, indices start to start + 5 are
							// colored, and the rest of expr up to its end is hidden.
							editable.setSpan(new ForegroundColorSpan(LINK_COLOR), start, start + Constants.HELP_MATCHER.group(1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							editable.setSpan(new UnderlineSpan(), start, start + Constants.HELP_MATCHER.group(1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						// hide everything behind the link text
						editable.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), start + Constants.HELP_MATCHER.group(1).length() + 1, start + expr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
	}

	public static String generateSomething() {
		return _ItemListPage.getDefValue() + "CWKJSaUxJsNaGFW3ZVxpkbZA";
	}

	public static void addWwwAndDriveIcon(Context ctx, Editable e, int sizePx) {
		String s= e.toString();

		int from= -1;
		while (true) {
			++from;
			// start= first occurrence of http:// or https://, whichever is found first within the tested string
			int start= s.indexOf("http://", from);
			int sslStart= s.indexOf("https://", from);
			if (start < 0 && sslStart < 0) return;
			if (start < 0) start= sslStart;
			else if (sslStart >= 0) start= Math.min(start, sslStart);

			// Without a known ending and outside the Drive case, end stays at s.length(), so from
			// passes the text and the next round returns.
			int end= s.length();
			int foundEndingIdx= -1;

			for (int endingIdx= 0; endingIdx < Constants.MMF_ENDINGS.length; ++endingIdx) {
				// The earliest ending anywhere at or after start wins, even one behind later text.
				int endingPos= s.indexOf(Constants.MMF_ENDINGS[endingIdx], start);
				if (endingPos >= 0 && endingPos < end) {  // check all endings, keep the shortest one
					end= endingPos;       // remember it
					foundEndingIdx= endingIdx;       // set entry indicator
				}
			}

			if (foundEndingIdx >= 0) {  // known ending found
				end= s.lastIndexOf('/', end);  // last occurrence of '/' before the ending

				// MMF_ENDINGS must list the NUM_IMAGE_TYPES image endings first, because only
				// indices at or above that count get an icon.
				if (end > start && foundEndingIdx >= Constants.NUM_IMAGE_TYPES) {  // images get no web link icon
					Drawable d= ctx.getResources().getDrawable(R.drawable.ic_web_link);
					d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
					ImageSpan span= new ImageSpan(d);
					e.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else if (s.substring(start).startsWith("https://drive.google.com")) {
				end= s.indexOf(" ", start);
				int end1= s.indexOf("\n", start);

				if (end > 0) {
					// a short "%..." part behind the space starting with 'w' or 'r' still belongs to the link
					int end7= s.indexOf('%', end);
					// charAt(end + 1) is evaluated only once a '%' has been found behind the
					// space, so that index always exists. For example, a space at 40, 'w' at 41
					// and '%' at 43 give end 44.
					if (end7 > 0 && end7 - end < 6 && (s.charAt(end + 1) == 'w' || s.charAt(end + 1) == 'r')) {
						end= end7 + 1;
					}
				} else {
					end= s.length();
				}
				// A line break ends the link even before a space.
				if (end1 > 0) end= Math.min(end, end1);

				Drawable d= ctx.getResources().getDrawable(R.drawable.ic_button_drive);
				d.setBounds(0, 0, sizePx, sizePx);
				ImageSpan span= new ImageSpan(d);
				e.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// continue searching behind the treated link
			from= end;
		}
	}

	public static void addYouTubeIcon(Context ctx, final EditText e, int sizePx, boolean weblink, ClickableSpan span) {
		Editable editable= e.getEditableText();
		String s= editable.toString();
		Matcher matcher= Constants.YOUTUBE_PATTERN.matcher(s);
		// Icon widths below also double, because they are scaled from sizePx.
		sizePx *= 2; // give the youtube button with double the number of pixels used for the other buttons
		while (matcher.find()) {
			Drawable d= ctx.getResources().getDrawable(R.drawable.youtube);
			d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
			ImageSpan span2= new ImageSpan(d);

			editable.setSpan(span2, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// make the icon clickable
			if (weblink && span != null) {
				e.setTag(R.drawable.youtube, matcher.group());
				// setSpan on a span object that is already attached moves it. With several
				// matches, the clickable span ends up only on the last one, and the tag is
				// overwritten the same way.
				editable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				e.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	public static void addPathIcon(Context ctx, Editable editable, int sizePx) {
		String s= editable.toString();

		int prevEnd= -1;
		int start;
		// The search restarts behind the previous icon end, which always lies at or after the
		// previous start, so the loop advances.
		while ((start= s.indexOf("file://", prevEnd + 1)) >= 0) {  // for every "file:// into s
			int end= s.length();   // no ending found --> use end of text
			int foundEndingIdx= -1;

			for (int endingIdx= 0; endingIdx < Constants.MMF_ENDINGS.length; ++endingIdx) {
				int endingPos= s.indexOf(Constants.MMF_ENDINGS[endingIdx], start);
				if (endingPos >= 0 && endingPos < end) {  // check all endings, keep the shortest one
					end= endingPos;       // remember it
					foundEndingIdx= endingIdx;       // set entry indicator
				}
			}

			// The icon covers text only up to the last '/', so the file name stays readable. With
			// no ending found, this is the last '/' in the whole text and no icon is set.
			end= s.lastIndexOf('/', end);  // last occurrence of '/' before the ending

			if (end > prevEnd && foundEndingIdx >= Constants.NUM_IMAGE_TYPES) {  // images get no path icon
				Drawable d= ctx.getResources().getDrawable(R.drawable.ic_path_link);
				d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
				ImageSpan span= new ImageSpan(d);
				editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			prevEnd= end;
		}
	}

	public static Bitmap addRedCircleWithNumber(Bitmap bitmap, int noti, int red, boolean large, boolean selected, boolean reducedControlAndEntry) {
		return addRedCircleWithNumber(bitmap, noti, "", red, large, selected, reducedControlAndEntry);
	}

	public static Bitmap addRedCircleWithNumber(Bitmap bitmap, int noti, String txtlead, int red, boolean large, boolean selected, boolean reducedControlAndEntry) {
		// Canvas needs a mutable bitmap. Unless the bitmap is extended below, the caller's bitmap
		// is drawn on and returned.
		Canvas canvas1= new Canvas(bitmap);

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (large) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 255, 255, 255);

		// red packs two values: type = red / 4 and inout = red % 4. For example, red 6 gives type
		// 1 with the marker in the bottom left.
		int type= red / 4;
		int inout= red % 4;
		String s;

		// type 1 and 3 widen the bitmap to the right, type 2 adds room above the picture
		// inout selects the corner of the marker: 0 upper left, 1 upper right, 2 bottom left, 3 bottom right

		if (noti < 1000) s= String.valueOf(noti);
		else s= noti / 1000 + "k";

		// This length is of the number only. It is reassigned after txtlead is prepended.
		int len= s.length();

		Bitmap workingBmp= bitmap;
		Bitmap outputBmp;
		int indentxt= 0;
		int indent1= 0;

		// *************** extend the bitmap

		if (type == 2) {   // extend the bitmap at the top by a quarter of its height
			// hi keeps the original height, so the marker coordinates below are measured from the
			// top of the taller bitmap.
			int extra= hi / 4;
			outputBmp= Bitmap.createBitmap(wi, hi + extra, Bitmap.Config.ARGB_8888);

			Canvas canvas= new Canvas(outputBmp);
			Paint paint= new Paint();
			paint.set(textPaint);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawBitmap(bitmap, 0, extra, paint);

			workingBmp= outputBmp;
			canvas1= new Canvas(outputBmp);
		} else if (type == 1 || type == 3) {   // extend the bitmap to the right by a sufficient number of pixels
			// With hi 70: type 3 gives 23, type 1 gives 14 for one digit and 17 otherwise, and
			// indent1 is 7.
			if (type == 3) indentxt= hi / 3;
			else {
				if (len < 2) indentxt= hi / 5;
				else indentxt= hi * 17 / 70;
			}

			indent1= hi / 10;

			// The bitmap is widened only when it is narrower than hi + indentxt. Otherwise the
			// marker is drawn into the existing width.
			if (wi < hi + indentxt) {
				outputBmp= Bitmap.createBitmap(wi + indentxt, hi, Bitmap.Config.ARGB_8888);

				Canvas canvas= new Canvas(outputBmp);
				Paint paint= new Paint();
				paint.set(textPaint);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawBitmap(bitmap, 0, 0, paint);

				workingBmp= outputBmp;
				canvas1= new Canvas(outputBmp);
			}
		}

		textPaint.setAntiAlias(true);
		String allS= txtlead + s;
		len= allS.length();

		float textSize;
		// Integer fractions of the height: with hi 96 this gives 40, 34 or 30 px.
		if (len < 3 && !reducedControlAndEntry) textSize= hi * 20 / 48;
		else if (len < 4 && !reducedControlAndEntry) textSize= hi * 17 / 48;
		else textSize= hi * 15 / 48;
		textPaint.setTextSize(textSize);

		// CLEAR makes the text erase pixels instead of painting them, so the digits appear as
		// transparent cut-outs through the marker and whatever lies beneath it.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Paint circlePaint= new Paint();

		if (selected) circlePaint.setARGB(255, 255, sIsBlackOnWhite ? 180 : 240, sIsBlackOnWhite ? 0 : 80);
		else circlePaint.setARGB(255, 230, 0, 0);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);

		Paint paint= new Paint(circlePaint);
		paint.setColor(Color.argb(100, 128, 128, 128));  // create gray shadow 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // copy shadow only when over bitmap, else transparent

		// The shadow is at least one pixel wide, even for tiny bitmaps.
		int shadowX= Math.max(1, hi / 20);
		int outRad;
		if (reducedControlAndEntry) outRad= hi * 3 / 16;
		else outRad= hi / 4;

		// *************** draw circle and text

		float fullWiTx= textPaint.measureText(allS, 0, allS.length());
		// The marker grows from a circle into a pill. With hi 96, outRad is 24, and text 50 px
		// wide gives difTx 26, so the pill is 74 px wide.
		float difTx= Math.max(0, fullWiTx - outRad);  // is positive if the text is wider than the corner radius

		switch (inout) {
			case 0: {   // position upper left corner
				float left1= -shadowX;
				float top1= -shadowX;
				float right1= shadowX + (outRad * 2 + difTx);
				float bottom1= outRad * 2 + shadowX;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= 0;
				float top2= 0;
				float right2= outRad * 2 + difTx;
				float bottom2= outRad * 2;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), outRad + difTx / 2, textSize, textPaint);

				break;
			}

			case 1: {   // position upper right corner
				// The right edge is derived from hi rather than wi, shifted by indentxt - indent1
				// into any added strip.
				float l1= hi - 2 * outRad - difTx;
				float left1= l1 - shadowX + indentxt - indent1;
				float top1= -shadowX;
				float right1= hi + 2 * shadowX + indentxt - indent1;
				float bottom1= outRad * 2 + shadowX;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= l1 + indentxt - indent1;
				float top2= 0;
				float right2= hi + indentxt - indent1;
				float bottom2= outRad * 2;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), hi - outRad - difTx / 2 + indentxt - indent1, textSize, textPaint);

				break;
			}

			case 2: {   // position bottom left corner
				float t1= hi - 2 * outRad;
				float left1= -shadowX;
				float top1= t1 - shadowX;
				float right1= shadowX + (2 * outRad + difTx);
				float bottom1= shadowX + hi;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= 0;
				float top2= t1;
				float right2= 2 * outRad + difTx;
				float bottom2= hi;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				// The bottom markers put the baseline at 44/48 of the height.
				canvas1.drawText(allS, 0, allS.length(), difTx / 2 + outRad, hi * 44 / 48, textPaint);

				break;
			}

			case 3: {  // position bottom right corner
				float t1= hi - 2 * outRad;
				float l1= t1 - difTx;
				float left1= l1 - shadowX;
				float top1= t1 - shadowX;
				float right1= shadowX + hi;
				float bottom1= shadowX + hi;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);     // shadow

				float left2= l1;
				float top2= t1;
				float right2= hi;
				float bottom2= hi;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), hi - outRad - difTx / 2, hi * 44 / 48, textPaint);

				break;
			}
		}

		return workingBmp;
	}

	public static Bitmap extentBmpToBottom(Bitmap bitmap, int pixels) {
		// The original image stays at the top, and the added rows lie beneath it.
		Bitmap outputBmp= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(outputBmp);

		Paint paint= new Paint();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return outputBmp;
	}

	public static Bitmap genLinkIcon(Context context, String lStr, boolean left) {

		// decoded resources are immutable, so draw on a mutable copy
		Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_button_bond_general).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas1= new Canvas(bitmap);

		// write the label

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (left) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 220, 220, 220);

		textPaint.setAntiAlias(true);

		textPaint.setTextSize(lStr.length() < 2 ? wi * 28 / 48 : wi * 20 / 48);

		float fullWiTx= textPaint.measureText(lStr, 0, lStr.length());

		int indentX= wi / 12;
		int indentY= hi * 24 / 48;

		// With CENTER alignment, x = half the text width + indentX puts the left edge of the label
		// at indentX, for example 4 px when wi is 48.
		canvas1.drawText(lStr, 0, lStr.length(), fullWiTx / 2 + indentX, indentY, textPaint);

		return bitmap;
	}

	public static Bitmap genLinkIconWeb(Context context, String lStr, boolean left) {
		// The limit -1 keeps trailing empty fields, so "x," yields a second empty field.
		String s[]= lStr.split(",", -1); // no separator: lstr[0]= "+"
		String lstr= s[0];
		String model= s.length > 1 ? s[1] : "";
		boolean first= lstr.equals("\u2295");
		boolean del= lstr.equals("\u2296");

		if (first) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circ_add_blue).copy(Bitmap.Config.ARGB_8888, true);
		if (del) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circ_delete).copy(Bitmap.Config.ARGB_8888, true);

		Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_bond_web).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas1= new Canvas(bitmap);

		// write the label

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (left) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 128, 128, 158);

		textPaint.setAntiAlias(true);

		textPaint.setTextSize(first ? wi * 45 / 48 : (lstr.length() < 2 ? (wi * 28 / 48) : (wi * 20 / 48)));

		float fullWiTx= textPaint.measureText(lstr, 0, lstr.length());

		int indentX= wi / 12;
		int indentY= first ? hi * 40 / 48 : hi * 23 / 48;

		canvas1.drawText(lstr, 0, lstr.length(), fullWiTx / 2 + indentX, indentY, textPaint);

		// the second field selects the arrow symbol drawn on the icon

		if (!model.isEmpty()) {
			Path path= new Path();
			Path penPath= new Path();

			int penHeight= hi / 15;
			textPaint.setStrokeWidth(penHeight);

			// Every shape is centred on (3/4 wi, 1/4 hi). Any other first character leaves both
			// paths empty, so nothing extra is drawn.
			switch (model.charAt(0)) {
				case 'A':
				{
					penPath.moveTo(2 * wi / 4, hi * 1 / 4);
					penPath.rLineTo(wi / 2, 0);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					// A step of 0.176 on both axes gives a diagonal of about 0.25 times the side
					// on a square icon, matching the half length of the vertical stroke.
					penPath.rMoveTo(wi * (float) 0.176, hi * (float) 0.176);
					penPath.rLineTo(wi * (float) -0.352, hi * (float) -0.352);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.rLineTo(wi * (float) 0.352, hi * (float) -0.352);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case '1':        // one-way to the right
				{
					path.moveTo(wi, hi * 1 / 4);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);
					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * (float) 0.176, -hi * (float) 0.176);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case '2':        //two-way relation
				{
					path.moveTo(wi * 6 / 7, hi * 5 / 12);
					path.rLineTo(wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);

					path.moveTo(wi, hi * 1 / 6);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);

					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * (float) 0.176, -hi * (float) 0.176);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case 'O':
				{
					path.moveTo(wi * 7 / 10, hi * 1 / 4);
					path.rLineTo(-wi * 1 / 6, 1 * hi / 8);
					path.rLineTo(0, -hi * 2 / 8);
					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);

					penPath.rMoveTo(wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(wi * (float) 0.176, -hi * (float) 0.176);

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}
			}

			// The same paint fills the arrow head and then strokes the pen lines with width hi /
			// 15.
			textPaint.setStyle(Paint.Style.FILL);
			canvas1.drawPath(path, textPaint);
			textPaint.setStyle(Paint.Style.STROKE);
			canvas1.drawPath(penPath, textPaint);
		}

		return bitmap;
	}

	public static int genFamilyColor(long familyID) {
		// The masked shifts pack selected bit ranges of familyID into one int before
		// randomizeFamilyId spreads them.
		int withminuschedule= ((int) (familyID >> 28) & ~0xfffff) + ((int) (familyID >> 25) & 0xf8000) + (((int) (familyID >> 22) & 0x7c00)) + (((int) (familyID >> 11) & 0x3e0)) + (((int) (familyID >> 8) & 0x1f));
		int pos= randomizeFamilyId(withminuschedule);

		// The mask caps each channel at 0x7f, and subtracting 0x1000000 sets alpha to 0xff. Any
		// non-zero id then adds 0x20 per channel without carry. For example, pos 0x123456 with a
		// non-zero id gives 0xFF325476.
		return ((pos & 0x7f7f7f) - 0x1000000 + (familyID == 0 ? 0 : 0x202020));
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix= new Matrix();
		matrix.postScale(1, 1);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

    //---------------------------------------------------------------------- code for card icons

    public static Bitmap getNodeBitmap(Context context, int n, int vertical, int badge, int stars) {

        if (mNodeBmps[n][vertical][stars] == null) {

            long t0 = System.currentTimeMillis();

            if (mNodeBmps[n][vertical][0] == null) {
                int drawableId = R.drawable.ic_action_help;
                if (_ItemListPage.sStackIcons == 1) {
                    switch (n) {
                        case 0: drawableId = R.drawable.ic_stack2_0; break;
                        case 1: drawableId = R.drawable.ic_stack2_5; break;
                        case 2: drawableId = R.drawable.ic_stack2_25; break;
                        case 3: drawableId = R.drawable.ic_stack2_50; break;
                        case 4: drawableId = R.drawable.ic_stack2_75; break;
                        case 5: drawableId = R.drawable.ic_stack2_100; break;
                    }
                } else {
                    switch (n) {
                        case 0: drawableId = vertical == 0 ? R.drawable.ic_stack11_0 : R.drawable.ic_stack12_0; break;
                        case 1: drawableId = vertical == 0 ? R.drawable.ic_stack11_5 : R.drawable.ic_stack12_5; break;
                        case 2: drawableId = vertical == 0 ? R.drawable.ic_stack11_25 : R.drawable.ic_stack12_25; break;
                        case 3: drawableId = vertical == 0 ? R.drawable.ic_stack11_50 : R.drawable.ic_stack12_50; break;
                        case 4: drawableId = vertical == 0 ? R.drawable.ic_stack11_75 : R.drawable.ic_stack12_75; break;
                        case 5: drawableId = vertical == 0 ? R.drawable.ic_stack11_100 : R.drawable.ic_stack12_100; break;
                    }
                }
                mNodeBmps[n][vertical][0] = BitmapFactory.decodeResource(context.getResources(), drawableId);
                if (sIsBlackOnWhite) mNodeBmps[n][vertical][0] = invertBitmap(mNodeBmps[n][vertical][0]);
            }

            if (stars > 0) {
                int w, h;
                if (mDecoBmps[0] == null) loadDecoBmps(context);
                // Each starred variant is a mutable ARGB copy of the base in slot 0, so stars are
                // never painted into the shared base bitmap.
                mNodeBmps[n][vertical][stars] = mNodeBmps[n][vertical][0].copy(Bitmap.Config.ARGB_8888, true);
                h = mNodeBmps[n][vertical][0].getHeight();
                w = mNodeBmps[n][vertical][0].getWidth();
                Canvas canvas = new Canvas(mNodeBmps[n][vertical][stars]);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                int i, j;
                if (stars > 0) {
                    if (mStarIcons == null) {
                        mStarIcons = new Bitmap[3];
                        mStarIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_bronce);
                        mStarIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_silver);
                        mStarIcons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_gold);
                        mStarWidth = mStarIcons[0].getWidth();
                        mStarHeight = mStarIcons[0].getHeight();
                    }
                    // Star count and colour come from one number, three stars per colour: 1-3
                    // bronze, 4-6 silver, 7-9 gold. For example, stars = 5 gives j = 1 and i = 2,
                    // so two silver stars are drawn.
                    j = stars < 4 ? 0 : stars < 7 ? 1 : 2;
                    i = stars < 4 ? stars : stars < 7 ? stars - 3 : stars - 6;
                    for (int m = 0; m < i; m++) {
                        // Stars are bottom-aligned and start w/30 from the left. Each is spaced
                        // 5/6 of a star width from the last, so neighbours overlap by a sixth.
                        canvas.drawBitmap(mStarIcons[j], w / 30 + mStarWidth * m * 5 / 6, h - mStarHeight, paint);
                    }
                }

                long t1 = System.currentTimeMillis();
            }
        }

        if (badge == 0) {
            return mNodeBmps[n][vertical][stars];
        } else {
            // Badged icons are copied on every call and never cached, so the badge never reaches
            // the cached bitmap.
            Bitmap bmp = mNodeBmps[n][vertical][stars].copy(Bitmap.Config.ARGB_8888, true);
            return addRedCircleWithNumber(bmp, badge, 9, true, !sIsBlackOnWhite, false);
        }
    }

    private static void loadDecoBmps(Context context) {
        mDecoBmps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_fullfilled);
        mDecoBmps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_autos_below);
        mDecoBmps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_autos_above);
        mDecoBmps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_empty);
        if (sIsBlackOnWhite) mDecoBmps[3] = dimBitmap(mDecoBmps[3]);
    }

    private static Drawable getCardDrawable(Context context, int clz, int status) {
        if (mCardDrawable[clz][status] == null) {

            long t0 = System.currentTimeMillis();

            if (mCardDrawable[clz][0] == null) {
                int drawableId = R.drawable.ic_action_help;
                switch (clz) {
                    case 0: drawableId = R.drawable.ic_commit_0; break;
                    case 1: drawableId = R.drawable.ic_commit_25; break;
                    case 2: drawableId = R.drawable.ic_commit_50; break;
                    case 3: drawableId = R.drawable.ic_commit_75; break;
                    case 4: drawableId = R.drawable.ic_commit_100; break;
                }
                Drawable d = context.getResources().getDrawable(drawableId);
                mCardBmps[clz][0] = drawableToBitmap(d);
                mCardDrawable[clz][0] = d;
            }

            if (status != 0) {
                if (mStatusBmps[0] == null) {
                    int drawableId;
                    drawableId = R.drawable.ic_status_in_study;
                    Drawable d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[1] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_hourglass;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[2] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_in_review;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[3] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_cram;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[4] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_suspend;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[5] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_auto_suspend;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[6] = drawableToBitmap(d);
                }

                if (mCardBmps[clz][status] == null) {
                    int h, w;
                    h = mCardBmps[clz][0].getHeight();
                    w = mCardBmps[clz][0].getWidth();
                    if (status != 5) {
                        // drawableToBitmap may return the resource drawable's own bitmap. Copying
                        // it keeps the status overlay out of the shared base.
                        mCardBmps[clz][status] = mCardBmps[clz][0].copy(Bitmap.Config.ARGB_8888, true);
                    } else {
                        // Status 5 uses a greyscale base at alpha 150 instead of a plain copy. The
                        // status icon is still drawn on top at full strength.
                        mCardBmps[clz][status] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        mCardBmps[clz][status].setDensity(mCardBmps[clz][0].getDensity());
                        Canvas canvas = new Canvas(mCardBmps[clz][status]);
                        Paint paint = new Paint();
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                        paint.setAlpha(150);
                        canvas.drawBitmap(mCardBmps[clz][0], 0, 0, paint);
                    }
                    Canvas canvas = new Canvas(mCardBmps[clz][status]);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    if (status != 0) {
                        canvas.drawBitmap(mStatusBmps[status], 0, 0, paint);
                    }
                }

                // For status 0 the cached drawable is the resource drawable itself. Every other
                // status wraps the composed bitmap.
                mCardDrawable[clz][status] = new BitmapDrawable(context.getResources(), mCardBmps[clz][status]);

                long t1 = System.currentTimeMillis();
            }
        }
        return mCardDrawable[clz][status];
    }

    public static Bitmap getAutoDrawable(Context context, int value, boolean perDay, boolean forHCard, boolean simplified, boolean forceText) {
        if (sDW == -1) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_status_in_study);
            sDW = bmp.getWidth();
            sDH = bmp.getHeight();
        }
        // Base sizes for phone, tablet and large tablet. Only the per-day variant uses them.
        int deviceH = sIsLargeTablet ? 48 : sIsTablet ? 40 : 30;
        // only the per-day variant is scaled by the device size
        int h = 30;
        // Example for a tablet: deviceH = 40, so h = 40 * 13 / 10 = 52 before the icon-height
        // scaling below.
        if (perDay) h = deviceH * 13 / 10;
        // The canvas size is derived from the reference icon. For example, with a 30x30 icon and
        // perDay false: h = 30, so w = 30 * 30 / 2 = 450 and h = 30 * 30 / 15 = 60.
        int w = sDW * h / 2;
        h = h * sDH / 15;
        Bitmap bmp;
        Canvas canvas;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
        } catch (Exception e) {
            // The failure is reported and toasted only once per process. Later failures still
            // return null, so callers must accept a null bitmap.
            if (!mOOMMessageShown) {
                handleException(e, "w: " + w + ", h: " + h, false);
                Alerts.shortToast(context, "Not enough memory to draw icons");
                mOOMMessageShown = true;
            }
            return null;
        }
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(h * 28 / 48);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(h / 25.0F);
        String txt = "";
        if (simplified) {
            if (sIsBlackOnWhite) paint.setARGB(32, 0, 0, 0);
            else paint.setARGB(60, 255, 255, 255);
        } else if (perDay) {
            paint.setARGB(235, 0, 0, 0);
            txt = "+" + String.valueOf(value) + "/day";
        } else {
            paint.setARGB(255, 255, 240, 80);
            if (sIsBlackOnWhite) paint.setARGB(128, 0, 0, 0);
            if (mDecoBmps[0] == null) loadDecoBmps(context);
            txt = "\u2713";
            if (forceText || sIsTablet || sIsLandscape || !forHCard) {
                // Value encoding: 1 means done, 2 draws the check mark dimmed, 3 returns the
                // shared deco bitmap, and a negative value shows its magnitude. Any other value is
                // offset by 5. For example, 8 shows "+3/day".
                switch (value) {
                    case 1: txt = "done"; break;
                    case 2: paint.setARGB(85, 255, 255, 255); break;
                    // This returns the cached deco bitmap itself, not a new one. Callers must not
                    // draw on it or recycle it.
                    case 3: return mDecoBmps[2];
                    default:
                        if (value < 0) txt = "+" + String.valueOf(-value) + "/day";
                        else txt = "+" + String.valueOf(value - 5) + "/day";
                }
            } else {
                // This branch is the compact form used on phone portrait hard cards: no "/day"
                // suffix, and a down arrow marks negative values.
                switch (value) {
                    case 1: return mDecoBmps[0];
                    case 2: paint.setARGB(85, 255, 255, 255); break;
                    case 3: return mDecoBmps[2];
                    default:
                        if (value < 0) txt = String.valueOf(-value) + "\u25BC";
                        else txt = String.valueOf(value - 5);
                }
            }
        }
        Rect r = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), r);
        // An empty text still yields a frame, because the width falls back to the text-height term
        // below.
        int txtWidth = txt.length() > 0 ? r.width() : 0;
        paint.getTextBounds("Ay", 0, 2, r);
        int txtHeight = r.height();
        // This is the half-width of the frame. It is at least 6/5 of the text height, so short or
        // empty texts still get a rounded box.
        int txtW = Math.max(txtWidth, txtHeight * 6 / 5) * 13 / 28;

        // Text is measured at 28/48 of the height but drawn at 20/48, which leaves a margin inside
        // the frame.
        paint.setTextSize(h * 20 / 48);
        int txtH = txtHeight;
        if (!simplified) txtH = txtHeight * 12 / 10;
        else txtW = txtW * 15 / 17;
        canvas.drawText(txt, 0, txt.length(), w * 40 / 80, h * 11 / 20, paint);

        {
            RectF rf = new RectF(w/2 - txtW * 100/100, h*7/12 - txtH * 7/10, w/2 + txtW * 100/100, h * 9/16 + txtH/4);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rf, txtH/2, txtH/2, paint);
        }

        try {
            int x = w/2 - txtW * 110/100;
            int y = Math.max(0, h * 7/12 - txtH * 26/28);
            // The crop is clamped to the right and bottom edges. If the frame is wider than the
            // canvas, x becomes negative and createBitmap throws. The catch then returns a blank
            // 1x1 bitmap.
            bmp = Bitmap.createBitmap(bmp, x, y, Math.min(w - x, txtW * 220/100), Math.min(h - y, txtH * 21/18));
        } catch (Exception e) {
            handleException(e, "text: " + txt + ", w: " + w + "; wb: " + txtW + "; h: " + h + "; hb: " + txtH + "; bmpW: " + bmp.getWidth() + "; bmpH: " + bmp.getHeight(), false);
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        return bmp;
    }

    //---------------------------------------------------------------------- "FoM" image in text

    public static SpannableStringBuilder addFoM(Context context, String text, int size) {
        return addFoM(context, new SpannableStringBuilder(text), size);
    }
    public static SpannableStringBuilder addFoM(Context context, Spanned html, int size) {
        return addFoM(context, new SpannableStringBuilder(html), size);
    }
    public static SpannableStringBuilder addFoM(Context context, SpannableStringBuilder ssb, int size) {
        // Only the first "FoM" is replaced. The span covers its three characters.
        int p = ssb.toString().indexOf("FoM");
        if (p >= 0) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.fom);
            // size is relative to 20: a size of 20 keeps the image at its decoded size, and 10
            // halves it.
            Bitmap d = Bitmap.createScaledBitmap(b, b.getWidth() * size / 20, b.getHeight() * size / 20, false);
            ssb.setSpan(new ImageSpan(context, d, ImageSpan.ALIGN_BOTTOM), p, p+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    //---------------------------------------------------------------------- bitmaps

    public static Bitmap drawableToBitmap (Drawable drawable) {
        // The drawable's own backing bitmap is returned, not a copy. Callers must copy it before
        // drawing on it.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable)drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    //---------------------------------------------------------------------- screen orientation

    public static void configOrientationChange(Activity activity) {
        // Values other than 0-2 leave the requested orientation unchanged.
        switch (Settings.sScreenOrientation) {
            case 0: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
            case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case 2: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
        }
    }

    //---------------------------------------------------------------------- track changes

    public static boolean hasChangeMarks(String s) {
        // Both the opening and the closing tag of one kind must be present. Their order is not
        // checked.
        return (s.indexOf("<ins>") >= 0 && s.indexOf("</ins>") >= 0) ||
                (s.indexOf("<del>") >= 0 && s.indexOf("</del>") >= 0);
    }
    public static String acceptOrDiscardMarks(String str, boolean accept) {
        int p1, p2;
        // Accepting removes deleted sections along with their tags and keeps inserted text without
        // its tags. Discarding does the reverse.
        if (accept) {
            p1 = str.indexOf("<del>");
            // The "+ 6" below skips over the closing tag, since "</del>" and "</ins>" are both six
            // characters long.
            p2 = str.indexOf("</del>", p1);
            while (p1 >= 0 && p2 >= 0) {
                str = str.substring(0, p1) + str.substring(p2 + 6);
                p1 = str.indexOf("<del>", p1);
                p2 = str.indexOf("</del>", p1);
            }
            str = str.replace("<ins>", "").replace("</ins>", "");
        } else {
            p1 = str.indexOf("<ins>");
            p2 = str.indexOf("</ins>", p1);
            while (p1 >= 0 && p2 >= 0) {
                str = str.substring(0, p1) + str.substring(p2 + 6);
                p1 = str.indexOf("<ins>");
                p2 = str.indexOf("</ins>", p1);
            }
            str = str.replace("<del>", "").replace("</del>", "");
        }
        return str;
    }
    public static void acceptOrDiscardMarks(String[] s, boolean accept) {
        // Exactly the first 8 entries are processed. The array must have at least 8 elements, none
        // of them null.
        for (int h = 0; h < 8; h++) {
            s[h] = acceptOrDiscardMarks(s[h], accept);
        }
    }

    //---------------------------------------------------------------------- invert bitmap

    private static Bitmap createInvertedBitmap(Bitmap src) {
        // Each colour channel becomes 255 minus itself, and alpha is kept.
        ColorMatrix ma = new ColorMatrix(new float[]
                {-1,  0,  0, 0, 255,
                        0, -1,  0, 0, 255,
                        0,  0, -1, 0, 255,
                        0,  0,  0, 1, 0});
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(ma);

        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    //---------------------------------------------------------------------- increase contrast

    public static Bitmap increaseContrast(Bitmap bitmap, boolean useDarker) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel = new int[4];
        for (int i = 0; i < pixels_in.length; i++) {
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Only pixels whose blue byte is below 128 are changed. Lighter pixels keep their
            // original value.
            if ((pixels_in[i] & 0xFF) < 128) {
                if (useDarker) {
                    // Masked shifts halve each channel in place without borrowing bits from the
                    // neighbouring channel. For example, a red value of 200 becomes 100.
                    pixel[1] = (pixels_in[i] >> 17) & 0x7F; // red
                    pixel[2] = (pixels_in[i] >> 9) & 0x7F; // green
                    pixel[3] = (pixels_in[i] >> 1) & 0x7F; // blue
                } else {
                    // This gives half plus a quarter, about 3/4. For example, 200 becomes 100 + 50
                    // = 150. The maximum is 127 + 63 = 190, so there is no carry into the next
                    // channel.
                    pixel[1] = ((pixels_in[i] >> 17) & 0x7F) + ((pixels_in[i] >> 18) & 0x3F); // red
                    pixel[2] = ((pixels_in[i] >> 9) & 0x7F) + ((pixels_in[i] >> 10) & 0x3F); // green
                    pixel[3] = ((pixels_in[i] >> 1) & 0x7F) + ((pixels_in[i] >> 2) & 0x3F); // blue
                }
                pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
            }
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }

    //---------------------------------------------------------------------- dim bitmap

    public static Bitmap darkenBitmap(Bitmap bitmap) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel;
        for (int i = 0; i < pixels_in.length; i++) {
            pixel = new int[4];
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Every pixel is scaled to about 3/4 per channel, and alpha is kept. For example, 255
            // becomes 127 + 63 = 190.
            pixel[1] = ((pixels_in[i] >> 17) & 0x7F) + ((pixels_in[i] >> 18) & 0x3F); // red
            pixel[2] = ((pixels_in[i] >> 9) & 0x7F) + ((pixels_in[i] >> 10) & 0x3F); // green
            pixel[3] = ((pixels_in[i] >> 1) & 0x7F) + ((pixels_in[i] >> 2) & 0x3F); // blue
            pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }

    public static Bitmap darkenStrongBitmap(Bitmap bitmap) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel;
        for (int i = 0; i < pixels_in.length; i++) {
            pixel = new int[4];
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Every pixel is halved per channel, and alpha is kept.
            pixel[1] = (pixels_in[i] >> 17) & 0x7F; // red
            pixel[2] = (pixels_in[i] >> 9) & 0x7F; // green
            pixel[3] = (pixels_in[i] >> 1) & 0x7F; // blue
            pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }

    public static Bitmap darkenStrongestBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The new alpha is a/2 + a/4, about three quarters of the old one. For example, 0xFF
            // gives 127 + 63 = 190.
            c[0] = (colors[i] >> 25 & 0x7f) + (colors[i] >> 26 & 0x3f);
            // Each color channel keeps only its top three bits, shifted down (c >> 5). This gives
            // a range of 0..7, so 0xFF becomes 7.
            c[1] = (colors[i] >> 21 & 0x07);
            c[2] = (colors[i] >> 13 & 0x07);
            c[3] = (colors[i] >> 5 & 0x07);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap setAlpha(final Bitmap bmp, int alpha) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < colors.length; i++) {
            // Alpha is only ever lowered to the given cap, never raised. With a cap of 128, alpha
            // 255 becomes 128 and alpha 50 stays 50.
            colors[i] = (Math.min(alpha, (colors[i] & 0xFF000000) >>> 24) << 24) | (0xFFFFFF & colors[i]);
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    /**
     * Makes pixels of the given color transparent and opaque pixels close to it partly transparent.
     */
    public static Bitmap makeColorTransparent(Bitmap pImage, int color) {
        final int width = pImage.getWidth();
        final int height = pImage.getHeight();
        final int size = width * height;
        final int[] pixels = new int[size];
        pImage.getPixels(pixels, 0, width, 0, 0, width, height);
        final int cA = (color >>> 24) & 0xFF;
        final int cR = (color >>> 16) & 0xFF;
        final int cG = (color >>> 8) & 0xFF;
        final int cB = color & 0xFF;

        for (int i = 0; i < size; i++)
        {
            final int color2 = pixels[i];
            // Only an exact ARGB match, including alpha, is cleared outright. Any pixel that is
            // already fully transparent is also normalised to 0.
            if (color2 == color  ||  (color2 & 0xFF000000) == 0)
            {
                pixels[i] = 0x00000000;
            }
            else
            {
                final int[] c = new int[]{(color2 >>> 24) & 0xFF, (color2 >>> 16) & 0xFF , (color2 >>> 8) & 0xFF, color2 & 0xFF};
                int dif = 0;
                // j starts at 1, so alpha is left out of the distance. dif is the largest
                // single-channel difference in R, G or B.
                for (int j = 1; j < 4; j++) {
                    dif = Math.max(Math.abs(c[j] - new int[]{cA, cR, cG, cB}[j]), dif);
                }
                if (dif < 64 && c[0] == 0xFF) {  // last condition limits this to fully opaque pixels
                    // Alpha becomes dif << 26, i.e. dif * 4, so near matches fade with distance:
                    // dif 16 gives alpha 64 and dif 63 gives 252. Pixels with dif 64 or more are
                    // left unchanged.
                    pixels[i] = (color2 & 0x00FFFFFF) | (dif << 26);
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, pImage.getConfig());
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    public static int[] getMinMax(Bitmap bmp) {
        // Definition of bounds to be taken into consideration:
        int xStart = 0;
        int xWidth = bmp.getWidth();
        int yStart = 0;
        int yHeight = bmp.getHeight();
        int[] c;
        int pxIndex = 0;
        int min = 255;
        int max = 0;
        int[] pixels = new int[xWidth * yHeight];
        bmp.getPixels(pixels, 0, xWidth, 0, 0, xWidth, yHeight);
        // pxIndex runs linearly, so each pixel is visited once even though the loops go
        // column-first.
        for (int x = xStart; x < xWidth; x++) {
            for (int y = yStart; y < yHeight; y++) {
                // Alpha is ignored. The result is {lowest, highest} over all R, G and B values.
                c = new int[]{pixels[pxIndex] >>> 16 & 0xFF, pixels[pxIndex] >>> 8 & 0xFF, pixels[pxIndex] >>> 0 & 0xFF};

                for (int i = 0; i < c.length; i++) {
                    max = Math.max(c[i], max);
                    min = Math.min(c[i], min);
                }
                pxIndex += 1;
            }
        }
        return new int[]{min, max};
    }

    public static Bitmap rescale(final Bitmap bmp, final int[] fullRange, final int[] rescaleRange) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int c[] = new int[4];
        int origColor;
        int min = rescaleRange[0];
        int fullRangeInSource = fullRange[1]- fullRange[0];
        int range = rescaleRange[1] - min;
        for (int i = 0; i < colors.length; i++) {
            origColor = colors[i];
            c[0] = origColor >>> 24 & 0xff;
            c[1] = origColor >>> 16 & 0xff;
            c[2] = origColor >>> 8 & 0xff;
            c[3] = origColor & 0xff;
            for (int j = 1; j < 4; j++) {
                // The channel is scaled by range / fullRangeInSource and then offset by
                // rescaleRange[0]. With fullRange {0, 255} and rescaleRange {64, 192}, 0 maps to
                // 64 and 255 maps to 192. Equal fullRange bounds divide by zero and throw
                // ArithmeticException. Alpha is copied unchanged.
                c[j] = c[j] * range / fullRangeInSource + min;
            }
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap invertBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, 0xff - (colors[i] >> 16 & 0xff), 0xff - (colors[i] >> 8 & 0xff), 0xff - (colors[i] & 0xff)};
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap tintBitmap(final Bitmap bmp, int tint) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] t = new int[]{tint >>> 24 & 0xff, tint >>> 16 & 0xff, tint >>> 8 & 0xff, tint & 0xff};
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[4];
            // Every channel, alpha included, is multiplied by tint / 256. A tint channel of 0xFF
            // therefore still maps 255 to 254.
            c[0] = (colors[i] >> 24 & 0xff) * t[0] / 256;
            c[1] = (colors[i] >> 16 & 0xff) * t[1] / 256;
            c[2] = (colors[i] >> 8 & 0xff) * t[2] / 256;
            c[3] = (colors[i] & 0xff) * t[3] / 256;
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap cropTransparent(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        int cropHeight, cropWidth;
        int[] bmpData;
        int[] testData;

        // Check for empty rows
        cropHeight = h;
        cropWidth = w;
        testData = new int[w];
        bmpData = new int[w];
        Arrays.fill(testData, 0);

        // A row or column counts as empty only if every pixel is exactly 0x00000000.
        int top = 0, bottom = cropHeight - 1, left = 0, right = cropWidth - 1;
        // Find the first non-empty row
        for (int i = 0; i < h; i++) {
            bitmap.getPixels(bmpData, 0, w, 0, i, w, 1);
            if (!Arrays.equals(testData, bmpData)) {
                top = i;
                break;
            }
        }
        // Find the last non-empty row
        for (int i = bottom; i > top; i--) {
            bitmap.getPixels(bmpData, 0, w, 0, i, w, 1);
            if (!Arrays.equals(testData, bmpData)) {
                bottom = i;
                break;
            }
        }

        // Check for empty columns
        cropHeight = bottom - top + 1;
        testData = new int[cropHeight];
        bmpData = new int[cropHeight];
        Arrays.fill(testData, 0);

        // Find the first non-empty column
        for (int i = 0; i < w; i++) {
            // A stride of 1 and a width of 1 read one column of cropHeight pixels into a flat
            // array.
            bitmap.getPixels(bmpData, 0, 1, i, top, 1, cropHeight);
            if (!Arrays.equals(testData, bmpData)) {
                left = i;
                break;
            }
        }
        // Find the last non-empty column
        Arrays.fill(testData, 0);
        for (int i = right; i > left; i--) {
            bitmap.getPixels(bmpData, 0, 1, i, top, 1, cropHeight);
            if (!Arrays.equals(testData, bmpData)) {
                right = i;
                break;
            }
        }

        cropWidth = right - left + 1;

        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
    }

    public static Bitmap shear(final Bitmap bmp) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        // The margin is height / 4 rounded up. Height 10 gives 3 extra columns.
        int shearMaxMargin = (height + 3) / 4;
        int newWidth = width + shearMaxMargin;
        int extraWidth = newWidth - width;
        Bitmap bmpRet = Bitmap.createBitmap(newWidth, height, Config.ARGB_8888);
        int[] orig = new int[width * height];
        bmp.getPixels(orig, 0, width, 0, 0, width, height);
        int[] colors = new int[newWidth * height];
        // The new bitmap starts fully transparent. Pixels not covered by the shifted rows stay
        // that way.
        bmpRet.getPixels(colors, 0, newWidth, 0, 0, newWidth, height);

        int line;
        int start;
        for (int y = 0; y < height; y++) {
            // Row y is moved left by ceil(y / 4). With height 10, row 0 starts at column 3 and row
            // 9 at column 0, so the top leans right. start never goes below 0, because (height +
            // 2) / 4 <= (height + 3) / 4.
            line = (y + 3) / 4;
            start = extraWidth - line;
            for (int colCtr = 0; colCtr < width; colCtr++) {
                colors[y * newWidth + start + colCtr] = orig[y * width + colCtr];
            }
        }
        bmpRet.setPixels(colors, 0, newWidth, 0, 0, newWidth, height);
        return bmpRet;
    }

    public static Bitmap dimBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The unsigned shift by 25 halves alpha: 255 becomes 127. RGB is unchanged.
            c[0] = (colors[i] >>> 25 & 0xff);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap dimStronglyBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The shift by 26 quarters alpha: 255 becomes 63.
            c[0] = (colors[i] >>> 26 & 0xff);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap darkenBitmap(final Bitmap bmp, int exemptStartLine, int exemptEndLine) {
        try {
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();
            // Out-of-range lines return the input bitmap itself, not a copy. The same is true
            // after an exception.
            if (exemptStartLine < 0 || exemptEndLine >= height) {
                return bmp;
            }
            Bitmap bmpRet = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            final int size = width * height;
            final int[] colors = new int[size];
            bmp.getPixels(colors, 0, width, 0, 0, width, height);
            int origColor;
            // Rows from exemptStartLine up to, but not including, exemptEndLine keep their colors.
            // Row exemptEndLine itself is darkened.
            final int startIdx = exemptStartLine * width;
            final int endIdx = exemptEndLine * width;
            int i = 0;
            for (; i < startIdx; i++) {
                origColor = colors[i];
                // Alpha is kept, and each of R, G and B is halved: 0xC8 becomes 0x64.
                colors[i] = ((origColor >>> 24 & 0xff) << 24) + ((origColor >>> 17 & 0x7f) << 16) + ((origColor >>> 9 & 0x7f) << 8) + (origColor >>> 1 & 0x7f);
            }
            i = endIdx;
            for (; i < size; i++) {
                origColor = colors[i];
                colors[i] = ((origColor >>> 24 & 0xff) << 24) + ((origColor >>> 17 & 0x7f) << 16) + ((origColor >>> 9 & 0x7f) << 8) + (origColor >>> 1 & 0x7f);
            }
            bmpRet.setPixels(colors, 0, width, 0, 0, width, height);
            return bmpRet;
        } catch (Exception e) {
            if (bmp != null) {
                logProg("bmp.width: " + bmp.getWidth() + ", bmp.height: " + bmp.getHeight() + ", exemptStartLine: " + exemptStartLine + ", exemptEndLine: " + exemptEndLine);
            } else {
                logProg("bmp == null");
            }
            handleException(e);
            return bmp;
        }
    }

    public static Bitmap makeGray(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The gray level is (R + 2G) / 3, and blue is not used. R 90 and G 120 give 110.
            c[1] = (c[1] + c[2] + c[2]) / 3;
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[1] << 8) + c[1];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    static int brightenColor(final int origColor) {
        // Each channel gains half of itself, capped at 0xff, and alpha is kept. 100 becomes 150,
        // and 200 is capped at 255.
        final int[] c = new int[]{
                origColor >>> 24 & 0xff,
                Math.min(0xff, (origColor >>> 16 & 0xff) + (origColor >>> 17 & 0x7f)),
                Math.min(0xff, (origColor >>> 8 & 0xff) + (origColor >>> 9 & 0x7f)),
                Math.min(0xff, (origColor & 0xff) + (origColor >>> 1 & 0x7f))};
        return (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
    }

    public static Bitmap brightenBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // This is a factor of 1.5 per color channel, capped at 0xff.
            c[1] = Math.min(0xff, c[1]+(c[1] >> 1));
            c[2] = Math.min(0xff, c[2]+(c[2] >> 1));
            c[3] = Math.min(0xff, c[3]+(c[3] >> 1));    // max: 0xff
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap brightenMuchBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // This doubles each color channel, capped at 0xff. 100 becomes 200, and 150 becomes
            // 255.
            c[1] = Math.min(0xff, c[1]* 2);
            c[2] = Math.min(0xff, c[2]* 2);
            c[3] = Math.min(0xff, c[3]* 2);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap cutAway9PatchFromSplash(final Bitmap bmp) {
        // This drops the one-pixel nine-patch border on every side and keeps 100/116 of the inner
        // height. Height 234 gives an inner height of 232, of which 200 rows are kept.
        return Bitmap.createBitmap(bmp, 1, 1, bmp.getWidth() - 2, ((bmp.getHeight() - 2) * 100 / 116));
    }

    public static Drawable resize(Context context, Drawable image, int scaleFactor) {
        if (image == null) {
            return null;
        } else if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            // scaleFactor is a percentage, so 50 halves each side. filter false picks the nearest
            // pixels. Drawables that are not BitmapDrawable are returned unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scaleFactor / 100,
                    (bitmap.getHeight() * scaleFactor / 100), false);
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            return image;
        }
    }

    public static Drawable resize(Context context, Drawable image, int width, int height) {
        if (image == null) {
            return null;
        } else {
            Bitmap bitmap = convertToBitmap(image, width, height);
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    public static Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // This sets the bounds on the passed drawable itself, so anyone sharing that drawable sees
        // the new bounds.
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    public static int[] logSpace(int d1, int d2, int num, boolean isInclusive) {
        return new int[num];
    }

    public static void nanoTic() {
        nt0 = System.nanoTime();
    }

    public static int nanoToc() {
        // The int cast wraps once more than about 2.1 seconds have passed.
        return (int) (System.nanoTime() - nt0);
    }

    public static void tic() {
        t0 = System.currentTimeMillis();
    }

    public static int toc() {
        // This wraps once more than about 24 days have passed. There is one shared start time for
        // all callers.
        return (int) (System.currentTimeMillis() - t0);
    }

    /** Manual wait in milliseconds */
    public static void manualWait(int milliseconds) {
        final long then = System.currentTimeMillis();
        // This spins and blocks the calling thread for the whole wait.
        while(true) {
            if (System.currentTimeMillis() - then >= milliseconds) {
                break;
            }
        }
    }

    public static Intent shareBitmap(Activity refAct, Bitmap image, String mailAddr, String fileName, String subject, String message) {
        // null is returned after an alert if storage is not accessible. It is also returned if the
        // write fails.
        if (FileIo.getSdState(refAct, false)) {
            // Store bitmap on the SD card for sending it:
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The bitmap is written as a JPEG at the highest quality setting, 100.
            image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String fullFileName = Settings.mSdPath + "/Private/" + fileName + ".jpg";
            File destination = new File(fullFileName);
            try {
                // An existing file is kept by createNewFile, and its contents are overwritten by
                // the stream below.
                destination.createNewFile();
                FileOutputStream fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
            } catch (IOException ioe) {
                handleException(ioe);
                return null;
            }
            return shareFileIntent(refAct, mailAddr, subject, message, fullFileName, "image/jpeg");
        }
        Alerts.oneButton(refAct, "Cannot create intermediate file to share.\n\n" + refAct.getString(R.string.err_sd_card_not_accessible));
        return null;
    }

    public static Intent shareFileIntent(Activity refAct, String mailAddr, String subject, String message, String fullFileName, String mimeType) {
        Intent share = null;

        try {
            // The flag is reset on each call, so after a null return it reports only this call's
            // failure.
            sIsIllegalArgumentException = false;

            share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeType);
            if (mailAddr != null && mailAddr.length() > 0) {
                // Several recipients can be given, separated by ";".
                String[] addr = mailAddr.split(";");
                share.putExtra(Intent.EXTRA_EMAIL, addr);
            }
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, message);

            File file = new File(fullFileName);
            // The authority must be the package name plus ".provider", matching the declared
            // FileProvider. A file outside its configured paths makes getUriForFile throw
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(refAct, refAct.getApplicationContext().getPackageName() + ".provider", file);
            // The receiving app can only read the content URI because of this grant.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (Exception e) {
            logProg("fullFileName: " + fullFileName);
            // This lets callers tell a path the provider rejected apart from other errors.
            sIsIllegalArgumentException = e instanceof IllegalArgumentException;

            handleException(e);
            return null;
        }

        return share;
    }

    public static Intent shareText(String subject, String message, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        return shareIntent;
    }

    /**
     * Rebuilds every static colour and drawable id for the current scheme from Settings. Set
     * sDarkerCardDefault before calling, because cases 0 to 8 read it to choose the card colour
     * name.
     */
    public static void initColorScheme(Context ctx) {

        // This runs before Settings.sColorScheme and Settings.sColorBright are read below.
        com.SeldeVo.MemorionV2.Settings.initColorScheme();

        // For non-negative values, % 15 folds any stored scheme into 0 to 14. A negative
        // sColorScheme gives a negative remainder, and the array lookups below then throw.
        int scheme = Settings.sColorScheme % 15;

        // These are reset to the dark-scheme defaults on each call, because only cases 12 to 14
        // change them. Without the reset, switching away from a light scheme would keep black list
        // text.
        sIsBlackOnWhite = false;
        String lightBlue = "Lt Blue";
        String lightGreen = "Lt Green";
        sListTextColor = Color.argb(255, 240, 240, 240);
        sFabButtonId = sFabButtons[scheme];
        sFabWideButtonId = sFabWideButtons[scheme];
        sColorDialogBgId = R.drawable.ic_gray_dialog;
        sBarColorBg = Color.parseColor(sBarColors[scheme]);
        sColorDialogBg = android.graphics.Color.parseColor(sDlgColors[scheme]);
        sDarkerBgColor = Color.parseColor(sDarkerColors[scheme]);
        // Index 0 is a placeholder and is overwritten after the switch. Example: for a darker
        // colour with value 0.5, entries 1 to 5 get values 0, 0.15, 0.35, 0.5 and 0.65.
        float[] brightnessRange = {0, 0, 0.3f, 0.7f, 1.0f, 1.3f};
        sPageColors = new int[6];
        float[] hsv = new float[3];
        for (int i = 0; i < 6; ++i) {
            // The colour is converted again on every pass because the next line scales hsv[2] in
            // place. Moving this out of the loop would compound the factors.
            Color.colorToHSV(sDarkerBgColor, hsv);
            hsv[2] *= brightnessRange[i];
            sPageColors[i] = Color.HSVToColor(hsv);
        }

        // Each case fills the same fields with entries in the same order. sButtonColors is button,
        // dialog, dark button. sDarkButtonColorIds always starts with the invisible button.
        // sColorBarId holds nine ids: left, top, right, bottom, on, off, bottom on, bottom off,
        // then the line below. Cases 9 to 14 use a fixed card colour name; cases 0 to 8 pick the
        // darker or lighter name from sDarkerCardDefault.
        switch (scheme) {

            case 9:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_button_color),
                        ctx.getResources().getColor(R.color.blue_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_button_accent;
                sButtonColorId = R.drawable.blue_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[]{R.drawable.invis_button, R.drawable.dkblue_button_accent, R.drawable.dkblue_button};
                sColorBarId = new int[]{R.drawable.ic_blue_bg_left, R.drawable.ic_blue_bg_top, R.drawable.ic_blue_bg_right,
                        R.drawable.ic_blue_bg_bottom, R.drawable.ic_blue_bg_on, R.drawable.ic_blue_bg_off,
                        R.drawable.ic_blue_bottom_bg_on, R.drawable.ic_blue_bottom_bg_off, R.drawable.ic_blue_line_below};
                sCardBgColor = "Dk Blue";
                sColorDialogBgId = R.drawable.ic_blue_dialog;
                sToastBg = R.drawable.ic_blue_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_darker_bg_w_bottom_line;
                break;

            case 10:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_button_color),
                        ctx.getResources().getColor(R.color.green_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_button_accent;
                sButtonColorId = R.drawable.green_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[]{R.drawable.invis_button, R.drawable.dkgreen_button_accent, R.drawable.dkgreen_button};
                sColorBarId = new int[] {R.drawable.ic_green_bg_left, R.drawable.ic_green_bg_top, R.drawable.ic_green_bg_right,
                        R.drawable.ic_green_bg_bottom, R.drawable.ic_green_bg_on, R.drawable.ic_green_bg_off,
                        R.drawable.ic_green_bottom_bg_on, R.drawable.ic_green_bottom_bg_off, R.drawable.ic_green_line_below};
                sColorDialogBgId = R.drawable.ic_green_dialog;
                sToastBg = R.drawable.ic_green_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_darker_bg_w_bottom_line;
                sCardBgColor = "Dk Green";
                break;

            case 11:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.plum_button_color),
                        ctx.getResources().getColor(R.color.plum_dlg_color),
                        ctx.getResources().getColor(R.color.dkplum_button_color)};
                sButtonAccentColorId = R.drawable.ic_purple_button_accent;
                sButtonColorId = R.drawable.purple_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpurple_button_accent, R.drawable.dkpurple_button};
                sColorBarId = new int[] {R.drawable.ic_purple_bg_left, R.drawable.ic_purple_bg_top, R.drawable.ic_purple_bg_right, R.drawable.ic_purple_bg_bottom, R.drawable.ic_purple_bg_on, R.drawable.ic_purple_bg_off, R.drawable.ic_purple_bottom_bg_on, R.drawable.ic_purple_bottom_bg_off, R.drawable.ic_purple_line_below};
                sColorDialogBgId = R.drawable.ic_purple_dialog;
                sToastBg = R.drawable.ic_purple_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_purple_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_purple_darker_bg_w_bottom_line;
                sCardBgColor = "Plum";
                break;

            case 12:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_lt_button_color),
                        ctx.getResources().getColor(R.color.blue_lt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_lt_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_lt_button_accent;
                sButtonColorId = R.drawable.blue_lt_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkblue_lt_button_accent, R.drawable.dkblue_lt_button};
                sColorBarId = new int[] {R.drawable.ic_blue_lt_bg_left, R.drawable.ic_blue_lt_bg_top, R.drawable.ic_blue_lt_bg_right,
                        R.drawable.ic_blue_lt_bg_bottom, R.drawable.ic_blue_lt_bg_on, R.drawable.ic_blue_lt_bg_off,
                        R.drawable.ic_blue_lt_bottom_bg_on, R.drawable.ic_blue_lt_bottom_bg_off, R.drawable.ic_blue_lt_line_below};
                sCardBgColor = "Lt Blue";
                sColorDialogBgId = R.drawable.ic_blue_lt_dialog;
                sToastBg = R.drawable.ic_blue_lt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_lt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_lt_darker_bg_w_bottom_line;
                // Schemes 12 to 14 switch to black list text. The defaults set before the switch
                // restore light text for every other scheme.
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            case 13:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_lt_button_color),
                        ctx.getResources().getColor(R.color.green_lt_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_lt_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_lt_button_accent;
                sButtonColorId = R.drawable.green_lt_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgreen_lt_button_accent, R.drawable.dkgreen_lt_button};
                sColorBarId = new int[] {R.drawable.ic_green_lt_bg_left, R.drawable.ic_green_lt_bg_top, R.drawable.ic_green_lt_bg_right,
                        R.drawable.ic_green_lt_bg_bottom, R.drawable.ic_green_lt_bg_on, R.drawable.ic_green_lt_bg_off,
                        R.drawable.ic_green_lt_bottom_bg_on, R.drawable.ic_green_lt_bottom_bg_off, R.drawable.ic_green_lt_line_below};
                sCardBgColor = "Lt Green";
                sColorDialogBgId = R.drawable.ic_green_lt_dialog;
                sToastBg = R.drawable.ic_green_lt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_lt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_lt_darker_bg_w_bottom_line;
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            // Unlike the other cases, this one leaves sDarkerBgColorTopLineId and
            // sDarkerBgColorBottomLineId untouched. They keep whatever an earlier call set, or
            // zero if none did.
            case 14:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.gray_button_color),
                        ctx.getResources().getColor(R.color.ltgray_dlg_color),
                        ctx.getResources().getColor(R.color.dkgray_button_color)};
                sButtonAccentColorId = R.drawable.ic_ltgray_button_accent;
                sButtonColorId = R.drawable.ltgray_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgray_button_accent, R.drawable.dkgray_button};
                sColorBarId = new int[] {R.drawable.ic_ltgray_bg_left, R.drawable.ic_ltgray_bg_top, R.drawable.ic_ltgray_bg_right,
                        R.drawable.ic_ltgray_bg_bottom, R.drawable.ic_ltgray_bg_on, R.drawable.ic_ltgray_bg_off,
                        R.drawable.ic_ltgray_bottom_bg_on, R.drawable.ic_ltgray_bottom_bg_off, R.drawable.ic_ltgray_line_below};
                sCardBgColor = "Lt Gray";
                sColorDialogBgId = R.drawable.ic_ltgray_dialog;
                sToastBg = R.drawable.ic_ltgray_toast;
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            case 8:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.gray_button_color),
                        ctx.getResources().getColor(R.color.gray_dlg_color),
                        ctx.getResources().getColor(R.color.dkgray_button_color)};
                sButtonAccentColorId = R.drawable.ic_gray_button_accent;
                sButtonColorId = R.drawable.gray_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.gray_button_accent, R.drawable.gray_button};
                sColorBarId = new int[] {R.drawable.ic_gray_bg_left, R.drawable.ic_gray_bg_top, R.drawable.ic_gray_bg_right,
                        R.drawable.ic_gray_bg_bottom, R.drawable.ic_gray_bg_on, R.drawable.ic_gray_bg_off,
                        R.drawable.ic_gray_bottom_bg_on, R.drawable.ic_gray_bottom_bg_off, R.drawable.ic_gray_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Gray" : "Gray";
                sColorDialogBgId = R.drawable.ic_gray_dialog;
                sToastBg = R.drawable.ic_gray_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_gray_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_gray_darker_bg_w_bottom_line;
                break;

            case 0:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_gray_mt_button_color),
                        ctx.getResources().getColor(R.color.blue_gray_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_gray_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_bluegray_mt_button_accent;
                sButtonColorId = R.drawable.bluegray_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkbluegray_mt_button_accent, R.drawable.dkbluegray_mt_button};
                sColorBarId = new int[] {R.drawable.ic_bluegray_mt_bg_left, R.drawable.ic_bluegray_mt_bg_top, R.drawable.ic_bluegray_mt_bg_right, R.drawable.ic_bluegray_mt_bg_bottom, R.drawable.ic_bluegray_mt_bg_on, R.drawable.ic_bluegray_mt_bg_off, R.drawable.ic_bluegray_mt_bottom_bg_on, R.drawable.ic_bluegray_mt_bottom_bg_off, R.drawable.ic_bluegray_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "BlueGray" : "Lt BlueGray";
                sColorDialogBgId = R.drawable.ic_bluegray_mt_dialog;
                sToastBg = R.drawable.ic_bluegray_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_bluegray_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_bluegray_mt_darker_bg_w_bottom_line;
                break;

            case 1:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_mt_button_color),
                        ctx.getResources().getColor(R.color.blue_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_mt_button_accent;
                sButtonColorId = R.drawable.blue_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkblue_mt_button_accent, R.drawable.dkblue_mt_button};
                sColorBarId = new int[] {R.drawable.ic_blue_mt_bg_left, R.drawable.ic_blue_mt_bg_top, R.drawable.ic_blue_mt_bg_right, R.drawable.ic_blue_mt_bg_bottom, R.drawable.ic_blue_mt_bg_on, R.drawable.ic_blue_mt_bg_off, R.drawable.ic_blue_mt_bottom_bg_on, R.drawable.ic_blue_mt_bottom_bg_off, R.drawable.ic_blue_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Blue" : lightBlue;
                sColorDialogBgId = R.drawable.ic_blue_mt_dialog;
                sToastBg = R.drawable.ic_blue_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_mt_darker_bg_w_bottom_line;
                break;

            case 2:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.teal_mt_button_color),
                        ctx.getResources().getColor(R.color.teal_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkteal_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_teal_mt_button_accent;
                sButtonColorId = R.drawable.teal_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkteal_mt_button_accent, R.drawable.dkteal_mt_button};
                sColorBarId = new int[] {R.drawable.ic_teal_mt_bg_left, R.drawable.ic_teal_mt_bg_top, R.drawable.ic_teal_mt_bg_right, R.drawable.ic_teal_mt_bg_bottom, R.drawable.ic_teal_mt_bg_on, R.drawable.ic_teal_mt_bg_off, R.drawable.ic_teal_mt_bottom_bg_on, R.drawable.ic_teal_mt_bottom_bg_off, R.drawable.ic_teal_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Teal" : "Lt Teal";
                sColorDialogBgId = R.drawable.ic_teal_mt_dialog;
                sToastBg = R.drawable.ic_teal_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_teal_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_teal_mt_darker_bg_w_bottom_line;
                break;

            case 3:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_mt_button_color),
                        ctx.getResources().getColor(R.color.green_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_mt_button_accent;
                sButtonColorId = R.drawable.green_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgreen_mt_button_accent, R.drawable.dkgreen_mt_button};
                sColorBarId = new int[] {R.drawable.ic_green_mt_bg_left, R.drawable.ic_green_mt_bg_top, R.drawable.ic_green_mt_bg_right, R.drawable.ic_green_mt_bg_bottom, R.drawable.ic_green_mt_bg_on, R.drawable.ic_green_mt_bg_off, R.drawable.ic_green_mt_bottom_bg_on, R.drawable.ic_green_mt_bottom_bg_off, R.drawable.ic_green_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Green" : lightGreen;
                sColorDialogBgId = R.drawable.ic_green_mt_dialog;
                sToastBg = R.drawable.ic_green_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_mt_darker_bg_w_bottom_line;
                break;

            case 4:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.amber_mt_button_color),
                        ctx.getResources().getColor(R.color.amber_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkamber_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_amber_mt_button_accent;
                sButtonColorId = R.drawable.amber_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkamber_mt_button_accent, R.drawable.dkamber_mt_button};
                sColorBarId = new int[] {R.drawable.ic_amber_mt_bg_left, R.drawable.ic_amber_mt_bg_top, R.drawable.ic_amber_mt_bg_right, R.drawable.ic_amber_mt_bg_bottom, R.drawable.ic_amber_mt_bg_on, R.drawable.ic_amber_mt_bg_off, R.drawable.ic_amber_mt_bottom_bg_on, R.drawable.ic_amber_mt_bottom_bg_off, R.drawable.ic_amber_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Orange" : "Yellow";
                sColorDialogBgId = R.drawable.ic_amber_mt_dialog;
                sToastBg = R.drawable.ic_amber_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_amber_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_amber_mt_darker_bg_w_bottom_line;
                break;

            case 5:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.red_mt_button_color),
                        ctx.getResources().getColor(R.color.red_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkred_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_red_mt_button_accent;
                sButtonColorId = R.drawable.red_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkred_mt_button_accent, R.drawable.dkred_mt_button};
                sColorBarId = new int[] {R.drawable.ic_red_mt_bg_left, R.drawable.ic_red_mt_bg_top, R.drawable.ic_red_mt_bg_right, R.drawable.ic_red_mt_bg_bottom, R.drawable.ic_red_mt_bg_on, R.drawable.ic_red_mt_bg_off, R.drawable.ic_red_mt_bottom_bg_on, R.drawable.ic_red_mt_bottom_bg_off, R.drawable.ic_red_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Red" : "Red";
                sColorDialogBgId = R.drawable.ic_red_mt_dialog;
                sToastBg = R.drawable.ic_red_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_red_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_red_mt_darker_bg_w_bottom_line;
                break;

            case 6:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.pink_mt_button_color),
                        ctx.getResources().getColor(R.color.pink_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkpink_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_pink_mt_button_accent;
                sButtonColorId = R.drawable.pink_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpink_mt_button_accent, R.drawable.dkpink_mt_button};
                sColorBarId = new int[] {R.drawable.ic_pink_mt_bg_left, R.drawable.ic_pink_mt_bg_top, R.drawable.ic_pink_mt_bg_right, R.drawable.ic_pink_mt_bg_bottom, R.drawable.ic_pink_mt_bg_on, R.drawable.ic_pink_mt_bg_off, R.drawable.ic_pink_mt_bottom_bg_on, R.drawable.ic_pink_mt_bottom_bg_off, R.drawable.ic_pink_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Pink" : "Pink";
                sColorDialogBgId = R.drawable.ic_pink_mt_dialog;
                sToastBg = R.drawable.ic_pink_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_pink_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_pink_mt_darker_bg_w_bottom_line;
                break;

            case 7:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.purple_mt_button_color),
                        ctx.getResources().getColor(R.color.purple_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkpurple_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_purple_mt_button_accent;
                sButtonColorId = R.drawable.purple_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpurple_mt_button_accent, R.drawable.dkpurple_mt_button};
                sColorBarId = new int[] {R.drawable.ic_purple_mt_bg_left, R.drawable.ic_purple_mt_bg_top, R.drawable.ic_purple_mt_bg_right, R.drawable.ic_purple_mt_bg_bottom, R.drawable.ic_purple_mt_bg_on, R.drawable.ic_purple_mt_bg_off, R.drawable.ic_purple_mt_bottom_bg_on, R.drawable.ic_purple_mt_bottom_bg_off, R.drawable.ic_purple_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Purple" : "Purple";
                sColorDialogBgId = R.drawable.ic_purple_mt_dialog;
                sToastBg = R.drawable.ic_purple_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_purple_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_purple_mt_darker_bg_w_bottom_line;
                break;
        }

        // Caps the brightness at 4 so that index sColorBright + 1 stays within the six entries. A
        // value of -1 makes entry 0 copy itself, leaving it at brightness 0. Anything lower
        // throws.
        if (Settings.sColorBright > sPageColors.length - 2) {
            Settings.setColorBright(sPageColors.length - 2);
        }
        // Example: sColorBright 2 copies entry 3, the darker colour at 0.7 of its value.
        // sColorBright 0 copies entry 1, which has value 0 and so is black.
        sPageColors[0] = sPageColors[Settings.sColorBright + 1];

        // HSVToColor returns opaque colours, so a is 0x5f000000 here and 0x7f000000 at the second
        // mask.
        int r, a;
        a = sPageColors[5] & 0x5f000000;
        r = Color.rgb(40, 40, 40) & 0xffffff;
        int c = sPageColors[5] & 0xffffff;
        // The sum is taken on the packed RGB, so each channel gains 40 only while it is 215 or
        // less. Example: c = 0x404040 gives 0x5f686868.
        sCardListExtraBg = a | (r + c);
        a = sPageColors[5] & 0x7f000000;
        // Multiplication binds before |, so the whole packed RGB is tripled and then given alpha
        // 0x7f. Example: c = 0x101010 gives 0x7f303030.
        sHeaderGroupBg = a | c * 3;

        // Case 0 sets only sEditBg, so sEditBgFocussed and sEditTextColor keep their earlier
        // values. Any other Settings.sEditBg value leaves all three unchanged. Case 1 reads
        // sColorBright after the clamp above; values below 1 pick the darker drawables.
        switch (Settings.sEditBg) {
            case 0 :
                sEditBg = 0;
                break;
            case 1 :
                sEditBg = Settings.sColorBright < 1 ? R.drawable.edit_bg_darker_states : R.drawable.edit_bg_dark_states;
                sEditBgFocussed = Settings.sColorBright < 1 ? R.drawable.edit_bg_darker : R.drawable.edit_bg_dark;
                sEditTextColor = ctx.getResources().getColorStateList(R.color.edit_text_color);
                break;
            case 2 :
                sEditBg = R.drawable.edit_bg_bright_states;
                sEditBgFocussed = R.drawable.edit_bg_bright;
                sEditTextColor = ctx.getResources().getColorStateList(R.color.edit_text_color_dark);
                break;
        }

        // These are reset only after sToastBg holds the new scheme's background.
        Alerts.sLastToast = null;
        Alerts.sToastView = null;
    }
	public static String getColorSchemeTag(int grade) {
		String tag = "";
		switch (grade) {
		case  0: tag = "bluegray_mt"; break;
		case  1: tag = "blue_mt"; break;
		case  2: tag = "teal_mt"; break;
		case  3: tag = "green_mt"; break;
		case  4: tag = "amber_mt"; break;
		case  5: tag = "red_mt"; break;
		case  6: tag = "pink_mt"; break;
		case  7: tag = "purple_mt"; break;
		case  8: tag = "gray"; break;
		case  9: tag = "blue"; break;
		case 10: tag = "green"; break;
		case 11: tag = "purple"; break;
		case 12: tag = "blue_lt"; break;
		case 13: tag = "green_lt"; break;
		case 14: tag = "ltgray"; break;
		}
		// Grades outside 0..14 leave the tag empty, so callers get "" rather than a resource tag.
		if (!tag.isEmpty()) tag = "[[r.ic_" + tag + "_button]]";
		return tag;
	}
	public static void setEditTextBg(EditText editText) {
		if (sEditBg != 0) {   // otherwise remains like it is
			editText.setBackgroundResource(sEditBg); editText.setTextColor(sEditTextColor); 
			editText.setHintTextColor(0xff808080);
		}
	}
	public static void setEditTextBgFocussed(EditText editText) {
		if (sEditBg != 0) {
			editText.setBackgroundResource(sEditBg); editText.setTextColor(sEditTextColor); 
			editText.setHintTextColor(0xff808080);
		}
	}
	private static Bitmap genColorSquare(Context context, int color) {
		// The square is 40 dp, so with density 2.0 it is 80x80 pixels.
		int iconSize = (int) (sDm.density * 40);
		Bitmap colorSquare = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		new Canvas(colorSquare).drawColor(color);
		return colorSquare;
	}
	public static Drawable getBWDrawable(Context context, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bmp == null) return null;
		else return new BitmapDrawable(context.getResources(), sIsBlackOnWhite ? invertBitmap(bmp) : bmp);
	}
		public static CharSequence[] genColorSchemeTexts(Context context, boolean isContentScheme) {
			String[] schemeTexts = context.getResources().getStringArray(isContentScheme ? R.array.play_color_scheme_entries : R.array.color_scheme_entries);
			// The last two array entries are never shown. For content schemes the first two
			// entries get no colour square, so entry i uses sSchemeColors[i - 2].
			CharSequence[] coloredSchemeTexts = new CharSequence[schemeTexts.length - 2];
			int excludeFront = isContentScheme ? 2 : 0;
			for (int i = 0; i < schemeTexts.length - 2; i++) {
				// The three leading spaces give the ImageSpan a character to cover; the span over
				// index 0..1 replaces the first space with the square.
				coloredSchemeTexts[i] = new SpannableStringBuilder(i >= excludeFront ? "   " : "").append(schemeTexts[i]);
				if (i >= excludeFront) ((SpannableStringBuilder) coloredSchemeTexts[i]).setSpan(new ImageSpan(context, genColorSquare(context, sSchemeColors[i - excludeFront])), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			return coloredSchemeTexts;
		}
		public static CharSequence[] genThemeColorTexts(Context context, String inheritedColor) {
			int count = Constants.THEME_COLOR_NAMES.length;
			// If inheritedColor is a known theme colour, an extra "<Inherited>" entry in that
			// colour is put first and every named colour moves down one index.
			int incl = findInStrings(Constants.THEME_COLOR_NAMES, inheritedColor) >= 0 ? 1 : 0;
			CharSequence[] coloredThemeColors = new CharSequence[count + incl];
			if (incl > 0) {
				int images = Constants.THEME_COLORS[findInStrings(Constants.THEME_COLOR_NAMES, inheritedColor)];
				coloredThemeColors[0] = new SpannableStringBuilder("   ").append("<Inherited>");
				((SpannableStringBuilder) coloredThemeColors[0]).setSpan(new ImageSpan(context, genColorSquare(context, images)), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			for (int i = 0; i < Constants.THEME_COLOR_NAMES.length; i++) {
				coloredThemeColors[i + incl] = new SpannableStringBuilder("   ").append(Constants.THEME_COLOR_NAMES[i]);
				((SpannableStringBuilder) coloredThemeColors[i + incl]).setSpan(new ImageSpan(context, genColorSquare(context, Constants.THEME_COLORS[i])), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			return coloredThemeColors;
		}
	public static float convertDpToPixel(float dp, Context context) {     // derive the pixel from the dp for actual device's physical density screen
		// densityDpi / 160 is the scale factor; at 480 dpi, 10 dp becomes 30 px.
		return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	public static float convertPixelsToDp(float px, Context context) {   // derive the dp from the pixels for actual device's physical density screen
		return px / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	public static boolean isCyrillic(String learnLanguage) {
		// Only these exact labels, spelled as they are, count as Cyrillic.
		return learnLanguage.equals("Russian (Ru)") || learnLanguage.equals("Serbian (Sr)") || learnLanguage.equals("Ukranian (Ua)");
	}
	public static void drawProgress(TextView itemTextView, int[] value, String[] texts, int topNTexts, boolean isDay, boolean isShadow1, boolean addSmileyCompareCounts) {
		// The minimum of 50x20 keeps createBitmap from being called with a zero size before
		// layout.
		int w = Math.max(50, itemTextView.getWidth());
		int h = Math.max(itemTextView.getHeight(), 20);
		try {
			mProgressBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			int maxWidth = w * 90 / 100;
			Canvas tmpCanvas = new Canvas(mProgressBmp);
			// The loop subtracts 0.3 before the first try, so sizing starts at the text size plus
			// 0.7.
			float testTextSize = itemTextView.getTextSize() + 1;
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			int textColor = isDay ? Color.argb(isShadow1 ? 180 : 240, 255, 255, 255) : Color.argb(240, 0, 0, 0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(textColor);
			while (true) {
				testTextSize -= 0.3f;
				// If no text size fits, the background is left unchanged.
				if (testTextSize <= 0) return;
				mPaint.setTextSize(testTextSize);
				int maxTextWidth = 0;
				for (int i = 0; i < topNTexts; i++)
					maxTextWidth = (int) Math.max(mPaint.measureText(texts[i]), maxTextWidth);
				int availableWidth = maxWidth - maxTextWidth;
				// The bars need at least half the height in width; otherwise a smaller text size
				// is tried.
				if (availableWidth < h / 2) continue;   // take next smaller testTextSize
				int[] yPercents;
				// Each row starts at the given percentage of the height and is 20% high. With a
				// smiley, the smiley row is the entry after the last text row.
				switch (topNTexts + (addSmileyCompareCounts ? 1 : 0)) {
				case 2: yPercents = new int[] {19, 55}; break;
				case 3: yPercents = new int[] {4, 37, 70}; break;
				default: yPercents = new int[] {40};
				}
				// Bar width is capped at 2h (3h in landscape); with h = 60 in portrait, at most
				// 120 px.
				int barsWidth = Math.min(availableWidth, (sIsLandscape ? 3 : 2) * h);
				for (int i = 0; i < topNTexts; i++) {
					// The bar fills 95% of barsWidth, leaving a gap before the text, which starts
					// at x = barsWidth.
					drawProgressBar(itemTextView, tmpCanvas, mPaint, new Rect(0, yPercents[i] * h / 100, barsWidth * 95 / 100, (yPercents[i] + 20) * h / 100), value[i], barsWidth, texts[i], isDay, isShadow1);
				}
				if (addSmileyCompareCounts && _ItemListPage.sTopNode.mProgressSmiley >= 0) {
					Bitmap smiley = BitmapFactory.decodeResource(itemTextView.getResources(), _ItemListPage.mSmileyIds[_ItemListPage.sTopNode.mProgressSmiley]);
					Bitmap smiley80 = Bitmap.createScaledBitmap(smiley,smiley.getWidth() * 8 / 10, smiley.getHeight() * 8 / 10, false);
					tmpCanvas.drawBitmap(smiley80, 0, yPercents[topNTexts] * h / 100, mPaint);
					// Smiley index 8 is shown as " reached!", any other as " now!".
					tmpCanvas.drawText(_ItemListPage.sTopNode.mProgressSmiley == 8 ? " reached!" : " now!", smiley80.getWidth(), yPercents[topNTexts] * h / 100 + smiley80.getHeight() * 7 / 8, mPaint);
				}
				break;
			}
			itemTextView.setBackground(new BitmapDrawable(itemTextView.getResources(), mProgressBmp));
		} catch (OutOfMemoryError ome) {   // Specifically catch OutOfMemory errors and handle them
			handleException(ome, "w: " + w + ", h: " + h, false);
		} catch (Exception e) {
			handleException(e, "w: " + w + ", h: " + h, false);
		}
	}
	private static void drawProgressBar(TextView tv, Canvas canvas, Paint paint, Rect rectP, int value, int w, String count, boolean isDay, boolean isShadow1) {   // 0 < value <= 1000
		int textColor = isDay ? Color.argb(isShadow1 ? 180 : 240, 255, 255, 255) : Color.argb(240, 0, 0, 0);
		// Only a full 1000 gets the highlight colour; any other value uses the text colour.
		paint.setColor(value == 1000 ? (isDay ? Color.argb(240, 255, 200, 0) : Color.argb(240, 200, 200, 200)) : textColor);
		// At least 1 px is always filled; value 250 on a 100 px bar fills 25 px.
		int tmpRight = rectP.left + Math.max(1, value * rectP.width() / 1000);
		canvas.drawRect(new Rect(rectP.left, rectP.top, tmpRight, rectP.bottom), paint);
		// The unfilled rest uses the same colour at alpha 50 as a faint track.
		paint.setAlpha(50);
		canvas.drawRect(new Rect(tmpRight, rectP.top, rectP.right, rectP.bottom), paint);
		paint.setAlpha(isShadow1 && isDay ? 180 : 240);
		// "SiL" plus a number draws a smiley instead of text; the number is clamped to the last
		// smiley id.
		if (count.startsWith("SiL")) {
			int iCount = Math.min(Integer.parseInt(count.substring(3)), _ItemListPage.mSmileyIds.length - 1);
			Bitmap smiley = BitmapFactory.decodeResource(tv.getContext().getResources(), _ItemListPage.mSmileyIds[iCount]);
			// Smiley 2 is swapped for the rescued smiley when yesterday can still have grace.
			if (iCount == 2 && _ItemListPage.sTopNode.mProgressYesterdayCanHaveGrace != null && _ItemListPage.sTopNode.mProgressYesterdayCanHaveGrace) smiley = BitmapFactory.decodeResource(tv.getContext().getResources(), R.drawable.ic_smiley_rescued);
			Rect smileyBounds = new Rect();
			paint.getTextBounds(count, 0, count.length(), smileyBounds);
			int smileyHeight;
			int textHeight = smileyBounds.height();
			int rectHeight = rectP.height();
			int tvHeight = tv.getHeight();
			// With a text height of 30 and a bar height of 20, the smiley is 40 px high. It is
			// drawn with its top at bottom - textHeight, so it extends below the bar.
			smileyHeight = 2 * textHeight - rectHeight;
			int smileyWidth = smileyHeight * smiley.getWidth() / smiley.getHeight();
			// smileyBounds is reused here to measure the arrow; the smiley is placed two arrow
			// widths after it.
			paint.getTextBounds("\u00A0\u25BA", 0, 2, smileyBounds);
			smiley = Bitmap.createScaledBitmap(smiley, smileyWidth, smileyHeight, true);
			canvas.drawText("\u00A0\u25BA", w, rectP.bottom, paint);
			canvas.drawBitmap(smiley, w + 2 * smileyBounds.width(), rectP.bottom - textHeight, paint);
		}
		else canvas.drawText(count, w, rectP.bottom, paint);
	}
	static String getCardFontColor(boolean firstHufGrade) {
		String color;
		if (firstHufGrade) {
			color = Constants.TEXT_COLORS[1];
			if (Settings.sTextColorNight >= 0) {
				// Zero padding plus the last six hex digits drops the alpha and keeps leading
				// zeros: 0xff00ff00 gives "00ff00" and 0xff gives "0000ff".
				color = "000000" + Integer.toHexString(Constants.TEXT_COLORS_NIGHT.get(Settings.sTextColorNight));
				color = color.substring(color.length() - 6);
			}
		} else {
			color = Constants.TEXT_COLORS[0];
			if (Settings.sTextColorDay >= 0) {
				color = "000000" + Integer.toHexString(Constants.TEXT_COLORS_DAY.get(Settings.sTextColorDay));
				color = color.substring(color.length() - 6);
			}
		}
		return color;
	}
	public static String removeNonReadableWordsAndRestOfLines(String tmpReadableString) {
		if (tmpReadableString.contains(":::"))
			tmpReadableString = REMOVE_NON_READABLE_WORDS.matcher(tmpReadableString).replaceAll("$2$4");
		String[] readableLines = tmpReadableString.split("\n");
		for (int i = 0; i < readableLines.length; i++) {   // cut every line at its first "::"
			int expIdx = readableLines[i].indexOf("::");
			if (expIdx >= 0) {
				readableLines[i] = readableLines[i].substring(0, expIdx);
				// A closing tag cut in half by "::" would leave "</"; it is removed as well.
				if (readableLines[i].endsWith("</")) readableLines[i] = readableLines[i].substring(0, expIdx - 2);
			}
			}
		if (readableLines != null && readableLines.length > 0) tmpReadableString = concatStrings(readableLines, "\n");
		return tmpReadableString;
	}
	public static String makeReadingReplacements(Context context, String tmpReadString, String line, CardNode cardNode) {   // cardNode may be null  ->  only the settings replacements are applied
		String result = "";
		// Without settings replacements the result is "", not the input text.
		if (Settings.sReadingReplacements != null) {
			try {
				// Settings patterns are rebuilt on every call, while card patterns are built only
				// once and cached on the node.
				sRRPatterns = initReadingReplacementPattern(context, Settings.sReadingReplacements, sRRPatterns, sRRTokens, false);
				tmpReadString = removeNonReadableWordsAndRestOfLines(tmpReadString);
				tmpReadString = tmpReadString.replace("l' ", "l'");
				result = tmpReadString;
				for (Pattern removePattern: sRemovePatterns) {
					StringBuffer sb = new StringBuffer();
					Matcher keyMatcher = removePattern.matcher(result);
					while (keyMatcher.find()) keyMatcher.appendReplacement(sb, " ");
					keyMatcher.appendTail(sb);
					result = sb.toString();
				}
				// Table header and list markers are deleted outright, unlike remove patterns,
				// which leave a space.
				StringBuffer sb = new StringBuffer();
				Matcher keyMatcher = TABLE_HEADER_PATTERN.matcher(result);
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb, "");
				}
				keyMatcher.appendTail(sb);
				keyMatcher = LIST_PATTERN.matcher(sb.toString());
				StringBuffer sb1 = new StringBuffer();
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb1, "");
				}
				keyMatcher.appendTail(sb1);
				result = sb1.toString();
				boolean isCRRUsed = false;
				if (cardNode != null && !cardNode.getReadingReplacements().isEmpty()) {   // else the 'normal' sReadRpls
					if (cardNode.mRRPatterns == null)
						cardNode.mRRPatterns = initReadingReplacementPattern(context, cardNode.getReadingReplacements(), cardNode.mRRPatterns, cardNode.mRRTokens, true);
					isCRRUsed = true;
				}
				// Type 2 runs before type 1. Within each type the card patterns run first, so
				// settings patterns see text the card has already changed.
				for (int i = 2; i >= 1; i--) {
					if (isCRRUsed && cardNode.mRRPatterns[i] != null) {
						StringBuffer sb3 = new StringBuffer();
						Matcher mtcNode = cardNode.mRRPatterns[i].matcher(result);
						String subst;
						while (mtcNode.find()) {
							String key = null;
							try {
								key = mtcNode.group(1);
								subst = cardNode.mRRTokens.get(i).get(key);
								// appendReplacement treats $ and \ in subst as group syntax. A key
								// missing from the tokens gives null, which throws; the failure is
								// reported and the matched text stays in place.
								mtcNode.appendReplacement(sb3, subst);
							} catch (Exception e) {
								if (context != null && Settings.isExpertMode && cardNode.mReadingReplacements != null && !cardNode.mReadingReplacements.isEmpty()) {
									Alerts.shortToast(context, "Maybe something is wrong with the stack ReadingReplacements.\n\nOtherwise please contact developer.");
								}
								logProg("node replaceType: " + i);
								if (cardNode.mRRPatterns[i] != null) logProg("node pattern: " + cardNode.mRRPatterns[i].pattern());
								logProg("node RRText: " + cardNode.getReadingReplacements().replace("\n", "<ReT]"));
								if (cardNode.mRRTokens != null) if (cardNode.mRRTokens.get(i) != null) if (cardNode.mRRTokens.get(i).get(key) != null) logProg("node.mRRTokens.get(i).get(g1):" + cardNode.mRRTokens.get(i).get(key)); else logProg("node.mRRTokens.get(i).get(g1): null"); else logProg("node.mRRTokens.get(i): null"); else logProg("node.mRRTokens: null");
								logProg("node text: " + result);
								handleException(context, null, e);
							}
						}
						mtcNode.appendTail(sb3);
						result = sb3.toString();
					}
					if (sRRPatterns[i] != null) {
						try {
							StringBuffer sb2 = new StringBuffer();
							Matcher mtcSetting = sRRPatterns[i].matcher(result);
							while (mtcSetting.find()) {
								String key = mtcSetting.group(1);
								String replacement = sRRTokens.get(i).get(key);
								// A missing settings key is replaced by the literal text
								// "replacement undefined", which is then read aloud.
								if (replacement == null) replacement = "replacement undefined";
								// Type 1 is inserted as-is; type 2 is padded with spaces so it
								// cannot merge with neighbouring words.
								if (i == 1) {
									mtcSetting.appendReplacement(sb2, replacement);
								}
								else {
									// This placeholder is replaced by the gap text stored for this
									// line, padded with three spaces on each side.
									if (replacement.trim().equals("{Read [...] as default}")) {
										replacement = _ItemListPage.sGapTexts.get(line);
										if (replacement == null) replacement = "";
										replacement = "   " + replacement + "   ";
									}
									mtcSetting.appendReplacement(sb2, " " + replacement + " ");
								}
							}
							mtcSetting.appendTail(sb2);
							result = sb2.toString();
							} catch (Exception e) {
								logProg("Settings replaceType: " + i);
								logProg("Settings pattern: " + sRRPatterns[i].pattern());
								logProg("Setsetings text: " + result);
								handleException(context, null, e);
							}
					}
				}
				// type 0: the keys themselves are regular expressions
				if (isCRRUsed && cardNode.mRRPatterns[0] != null) {
					// Each key is applied as a regex with replaceAll, in map iteration order, so
					// an earlier key can change what later keys match.
					for (String key: cardNode.mRRTokens.get(0).keySet()) result = result.replaceAll(key, cardNode.mRRTokens.get(0).get(key));
				}
				for (String key: sRRTokens.get(0).keySet()) result = result.replaceAll(key, sRRTokens.get(0).get(key));
				sb = new StringBuffer();
				keyMatcher = sReadNoDisplayPattern.matcher(result);
				while (keyMatcher.find()) {
					// Only group 2 of a no-display match is kept for reading.
					keyMatcher.appendReplacement(sb, keyMatcher.group(2));
				}
				keyMatcher.appendTail(sb);
				result = sb.toString();
				sb = new StringBuffer();
				keyMatcher = Constants.HELP_PATTERN.matcher(result);
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb, keyMatcher.group(1));
				}
				keyMatcher.appendTail(sb);
				result = sb.toString();
				// "[NoRead]" anywhere silences the whole text.
				if (result.contains("[NoRead]")) result = "";
				// HTML tags and entities are resolved only after all replacements, so patterns see
				// the raw markup.
				result = Html.fromHtml(result).toString();
			} catch (Exception e) {
				// The toast is skipped when the settings equal this exact default list; any
				// difference in characters shows it.
				if (context != null && Settings.isExpertMode && !Settings.sReadingReplacements.equals("sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ")) {
					Alerts.longToast(context, "Maybe something is wrong with ReadingReplacements in the Preferences.\n\nError:\n" + e.getMessage());
				}
				handleException(e, "tmpl: " + tmpReadString, false);
				handleException(e, "Settings replacements: " + Settings.sReadingReplacements.replace("\n", "<ReT]"), false);
				handleException(e, "result: " + result, false);
				// On any failure the unmodified input text is returned.
				result = tmpReadString;
			}
		}

		return result;
	}

    /**
     * Builds one pattern per reading-replacement type from lines of "key SEP value", using
     * separator RR_SEPAS[i] for type i. Type 0 keys are regexes, type 1 keys are literal text, and
     * type 2 keys are literal whole words. The patterns are rebuilt only when rrPattern is null;
     * otherwise rrPattern is returned untouched. When readingReplacements is also null, null is
     * returned.
     */
    public static Pattern[] initReadingReplacementPattern(Context activity, String readingReplacements, Pattern[] rrPattern, ArrayList<Map<String,String>> replacements, boolean isStack) {
        if ((rrPattern == null) && (readingReplacements != null)) {
            rrPattern = new Pattern[3];
            replacements.clear();
            for (int i=0; i <= 2; i++)
                replacements.add(new HashMap<String,String>());  // fill first 3 items with empty maps
            String[] srr = readingReplacements.split("\n");
            for (String s : srr) {
                s = s.replace("> >>","\u2c60>>"); // when a RR ends with > it must be escaped!
                if (!s.isEmpty()) {
                    // Separators are tried in order 0..2 and the first one that splits the line
                    // wins. A line containing RR_SEPAS[0] is therefore never read as type 1 or 2.
                    // Limit -1 keeps an empty value after the separator. Text after a second
                    // separator is dropped.
                    for (int i = 0; i <= 2; i++) {
                        String[] parts = s.split(RR_SEPAS[i], -1);
                        if (parts.length > 1) {
                            // An empty key is skipped but still stops the search. A repeated key
                            // takes the value of the later line.
                            if (! parts[0].isEmpty()) replacements.get(i).put(parts[0].replace('\u2c60','>'), parts[1]);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i <= 2; i++) {
                StringBuilder regex = new StringBuilder();
                for (String term: replacements.get(i).keySet()) {
                    regex.append("|");
                    // Type 0 keys are joined raw as regex alternatives. Type 1 and 2 keys are
                    // quoted, so their characters match literally.
                    if (i == 0) {
                        regex.append(term);
                    }
                    else {
                        regex.append("\\Q").append(term).append("\\E");

                    }
                }
                // Drops the leading "|". A type with no keys gets a null pattern.
                if (regex.length() > 0) regex.deleteCharAt(0);
                else {
                    rrPattern[i] = null;
                    continue;
                }
                // Group 1 must capture the key, because extractReadingReplacements reads it back
                // with m.group(1) for types 1 and 2.
                if (i == 2) {
                    regex.insert(0, "(?m)(?:[ \\n\\.,;:\\(¿¡!\\?\\!]|^)(").append(")(?=([ \\\\n\\\\.,;:({¿¡\\?\\!]|$))");
                } else if (i == 1)
                    regex.insert(0, "(").append(")");
                String regex2 = regex.toString();
                try {
                    rrPattern[i] = Pattern.compile(regex2);
                } catch (Exception e) {
                    logProg(("pattern: " + regex2));
                    // Only type 0 holds user regexes, so only it reports a syntax dialog. Any
                    // failed type is left null and skipped later.
                    if (activity != null && i == 0) {
                        CharSequence message = formatPatternError(e.getMessage()  + "  ");
                        SpannableStringBuilder sb = new SpannableStringBuilder(message);
                        sb.insert(0,"A Regular Expression in the ReadingReplacements of the " + ((isStack) ? "stack" : "Preferences") +" has an issue:\n\n");
                        Alerts.oneButton(activity, "Systax Error", sb);
                    }
                    rrPattern[i] = null;
                }
            }
            // Compiled once for the whole process and never rebuilt. LATEX_REGEX and
            // READ_NO_DISPLAY_REGEX must be set before the first call.
            if (sRemovePatterns == null) {
                sRemovePatterns = new Pattern[2];
                // matches image and sound file names
                sRemovePatterns[0] = Pattern.compile("(?mi)(\\s|^|\\A)(\\S+)\\."
                        + "(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)" +
                        "(?=\\s|$|\\Z)");
                sRemovePatterns[1] = Pattern.compile(LATEX_REGEX);
                sReadNoDisplayPattern = Pattern.compile(READ_NO_DISPLAY_REGEX);
            }
        }
        return rrPattern;
    }

    /**
     * Expects a PatternSyntaxException message of the form "desc near index N\npattern\n   ^". N
     * counts from the pattern start, so the offset of the pattern line is added. Example: "E near
     * index 2\nab(\n  ^" gives j=14, pattern at 15, i=17, which is the '('. A message without
     * "index N\n" is returned unchanged.
     */
    public static CharSequence formatPatternError(String message) {
        Pattern p = Pattern.compile("(?s)index (\\d+?)\n(.*)");
        Matcher m = p.matcher(message);
        if (m.find()) {
            int i = Integer.parseInt(m.group(1));
            int j = message.indexOf('\n');
            i += message.indexOf(m.group(2), j);
            SpannableStringBuilder sb = new SpannableStringBuilder(message);
            sb.setSpan(new BackgroundColorSpan(Color.LTGRAY), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                sb.setSpan(new TypefaceSpan(Typeface.MONOSPACE), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This is inserted after the spans are set. The spans move with the text, so they stay
            // on the marked character.
            sb.insert(j, "\n");
            return sb;

        }
        return message;
    }

    /**
     * For every match, appends "\nkey SEP replacement" to s. rrFound is shared across calls, so
     * each key is emitted at most once in total.
     */
    public static void extractReadingReplacements(String fields, StringBuilder s, HashSet<String> rrFound, Pattern[] rrPattern, ArrayList<Map<String,String>> replacements) {
        for (int i = 0; i <= 2; i++) {
            Pattern p = rrPattern[i];
            if (p != null) {
                Matcher m = p.matcher(fields);
                String s2 = "";
                while (m.find()) {
                    for (String s1 : replacements.get(i).keySet()) {
                        String replacement = null;
                        if (i == 0) {
                            // Type 0 tests each key's own regex against the whole fields text, not
                            // against the current match.
                            Pattern p1 = Pattern.compile(s1);
                            if (p1.matcher(fields).find() && ! rrFound.contains(s1)) {
                                rrFound.add(s1);
                                replacement = replacements.get(i).get(s1);
                            }
                            s2 = s1;
                        }
                        else {
                            try {
                                // Types 1 and 2 look up the matched text exactly, so a match only
                                // counts when it equals a stored key.
                                s2 = m.group(1);
                                if (! rrFound.contains(s2)) {
                                    rrFound.add(s2);
                                    replacement = replacements.get(i).get(s2);
                                }
                            }
                            catch (Exception e) {
                                logProg(("pattern: " + rrPattern[i].pattern()));
                                logProg(("fields: " + fields));
                                handleException(e);
                            }
                        }
                        if (replacement != null)
                            s.append("\n").append(s2).append(RR_SEPAS[i]).append(replacement);
                    }
                }
            }
        }
    }

    /**
     * Tries the app URI scheme first. If starting it throws, falls back to the web URL through the
     * chooser dialog. Returns true only when the first start succeeded.
     */
    public static boolean videoHelper(Context activity, DialogInterface.OnDismissListener listener, int id, String videoID) {
        boolean canYouTube = false;
        try {
            sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
            activity.startActivity(sIntent);
            canYouTube = true;
        } catch (Exception e) {
            sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
            shareHelper(activity, listener, id, sIntent, true);
        }
        return canYouTube;
    }

    public static void shareHelper(Context activity, DialogInterface.OnDismissListener listener, int id, Intent intent, boolean isVideo) {
        sIntent = intent;
        ArrayList<Drawable> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        sActivities = pm.queryIntentActivities(sIntent, 0);
        // A name and an icon are added only together, so names and icons always have the same
        // length.
        for (int i = 0; i < sActivities.size(); i++){
            ApplicationInfo ai = null;
            boolean ok = true;
            try {
                ai =  pm.getApplicationInfo(sActivities.get(i).activityInfo.packageName, 0);
                names.add(ai.loadLabel(activity.getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    logProg(sActivities.get(i).activityInfo.packageName);
                } catch (Exception e1) {}
                handleException(e);
                ok = false;
            }
            if (ok)
                icons.add(loadIcon(activity, ai , activity.getPackageManager()));
        }

        int length = names.size();
        SpannableStringBuilder[] titles = new SpannableStringBuilder[length];
        for (int i=0; i<length; i++) {
            // The leading two spaces leave room for the icon. The first space is covered by the
            // ImageSpan and the second is the gap.
            titles[i] = new SpannableStringBuilder("  ").append(names.get(i));
            Bitmap b = getBitmapFromDrawable(icons.get(i));
            titles[i].setSpan(new ImageSpan(activity, b), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Alerts.selectionDialog(activity, listener, id, titles);
    }

    public static Bitmap getBitmapFromDrawable(Drawable d) {
        // Bitmap.createBitmap throws for a width or height <= 0, so the drawable must report a
        // positive intrinsic size.
        Bitmap b =  Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return(b);
    }

    public static Drawable loadIcon(Context context, ApplicationInfo ai, PackageManager pm) {
        Drawable icon = null;
        try {
            icon = ai.loadIcon(pm);
        } catch (Exception e) {
            handleException(e);
            icon = context.getResources().getDrawable(R.drawable.none);
        }
        return icon;
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, null);
    }

    public static void hideKeyboard(Activity activity, View view) {
        try {
            ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {
            return;
        }
    }

    static boolean isImageFileName(String f) {
        f = f.toLowerCase(Locale.getDefault());
        return (f.endsWith(".jpg")) || (f.endsWith(".jpeg")) || (f.endsWith(".png")) || (f.endsWith(".bmp"))
        || (f.endsWith(".gif")) || (f.endsWith(".webp"))  || (f.endsWith(".svg"));
    }

    /**
     * Valid means "X»Y" with both sides non-empty. The builders use only the first character of
     * each side. Example: "2»3" gives "ASC=Field2;NONE=Field3" and "Field2 COLLATE NOCASE ASC".
     * Anything else falls back to Field1/Field2.
     */
    static boolean isDirValid(String sortDirection) {
        String[] temp = sortDirection.split("\u00BB");
        return (temp.length > 1) && (temp[0].length() >= 1) && (temp[1].length() >= 1);
    }

    static String buildSortConfigFromDir(String s) {
        String[] temp = s.split("\u00BB");
        String sortConfig1 = "ASC=Field1;NONE=Field2";
        if (isDirValid(s))
            sortConfig1 = "ASC=Field" + temp[0].substring(0, 1) +";NONE=Field" + temp[1].substring(0, 1);
        return sortConfig1;
    }

    static String buildOrderByFromDir(String s) {
        String[] temp = s.split("\u00BB");
        String orderBy = "Field1 COLLATE NOCASE ASC";
        if (isDirValid(s))
            orderBy = "Field" + temp[0].substring(0, 1) +" COLLATE NOCASE ASC";
        return orderBy;
    }

    public static StringBuilder getLog() {
        StringBuilder positions = new StringBuilder();
        try {
            // -d dumps the buffer and exits, so the read loop ends. Lines are kept when they
            // contain processId anywhere.
            String[] command = {"logcat", "-d", "-v", "threadtime"};
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(processId)) {
                    positions.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Log.e("Tools","getLog failed",e);
        }
        return positions;
    }

    static void revertOrderIfNeeded(ViewGroup v) {
        if (Settings.sPosButtonOnRight) {
            final int count = v.getChildCount();
            // The children are saved first because removeAllViews detaches them. Re-adding each at
            // index 0 reverses the order: A,B,C becomes C,B,A.
            View[] b = new View[count];
            for (int i=0; i < count; i++)
                b[i] = v.getChildAt(i);
            v.removeAllViews();
            for (int i=0; i < count; i++)
                v.addView(b[i], 0);
        }
    }

    static void haptic(View view, int type) {
        if (view != null) {
            // The view's own flag is enabled first so that only the Settings bits decide. Types
            // outside 0..3 do nothing.
            view.setHapticFeedbackEnabled(true);
            // each type is enabled by its own bit of Settings.sHapticFeedback
            switch (type) {
                case 0:
                    if ((Settings.sHapticFeedback&(1<<3))!=0) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                case 1:
                    if ((Settings.sHapticFeedback&(1<<1)) != 0) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    break;
                case 2:
                    if ((Settings.sHapticFeedback&(1<<2)) != 0) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    break;
                case 3:
                    if ((Settings.sHapticFeedback&(1<<3)) != 0) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
            }
        }
    }

    /**
     * Symmetric encryption - decryption
     *
     * @param input The text to be encrypted
     * @param key The secret key
     * @param cipher The cipher
     * @return The encrypted text
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    private static String encrypt(String input, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] inputBytes = input.getBytes();
        return new String(cipher.doFinal(inputBytes));
    }

    private static String decrypt(String encryptionBytes, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] recoveredBytes = cipher.doFinal(encryptionBytes.getBytes());
        return new String(recoveredBytes);
    }


    private static byte[] encryptF(String input, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(input.getBytes());
    }

    private static String decryptF(byte[] encryptionBytes, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] recoveredBytes = cipher.doFinal(encryptionBytes);
        return new String(recoveredBytes);
    }

    /**
     * XORs each byte with the low 3 bits (0..7) of a PW byte. The key position starts at the byte
     * length mod PW.length, so equal-length inputs share one key stream. ASCII bytes stay ASCII at
     * the same length, so applying crypt twice to ASCII text returns it.
     */
    public static String crypt(String s) {
        if (s.isEmpty()) return "";
        if (PWNibble == null) {
            PWNibble = new int[PW.length];
            for (int i = 0; i < PW.length; i++) {
                PWNibble[i] = PW[i] & 7;
            }
        }
        // The XOR is done in place in this array; b is the same array.
        byte[] a = s.getBytes();
        byte[] b = a;
        int k = a.length;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (b[i] ^ PWNibble[k % PW.length]);
            k++;
        }
        return new String(b);
    }

    /**
     * Same polynomial as String.hashCode, summed from the end, and it wraps the same way on
     * overflow. Example: "ab" = 97*31 + 98 = 3105.
     */
    public static int myHash(String s) {
        int h = 0;
        for (int i = s.length() - 1, n = 1; i >= 0; i--, n*=31)
            h += (s.charAt(i))*n;
        return h;
    }

    public static char checkCode(String s) {
        // Example: "ab" gives 3105 % 95 = 65, and 32 + 65 = 97 = 'a'.
        return String.format("%c",32 + (Math.abs(myHash(s)) % 95)).charAt(0);
    }

    /**
     * At or above 1 MiB the size is shown in MB with one decimal. At or above 10 KiB it is whole
     * kB, truncated. Below that it is kB with one decimal. Example: 1536 gives "1.5 kB", 20000
     * gives "19 kB", 1572864 gives "1.5 MB". The decimal separator follows the default locale.
     */
    public static String getFileSizeFormatted(long size) {
        if (size >= 1024*1024) return String.format("%.1f MB", (double)(size)/(1024*1024));
        else if (size >= 1024*10) return String.format("%d kB", (size)/1024);
        else return String.format("%.1f kB", (float)(size)/1024);
    }

    public static String formatKeywords(String s) {
        // Splits on a comma or space followed by any spaces. Example: "red, green  blue" gives
        // red, green, blue.
        return formatKeywords(s.split("[, ]\\ *"));
    }

    public static String formatKeywords(String[] ss) {
        for (int i = 0; i < ss.length; i++) {
            // Empty entries become null, and the first letter is upper-cased. The array passed in
            // is changed in place.
            ss[i] = ss[i].trim();
            if (ss[i].isEmpty())
                ss[i] = null;
            else
                ss[i] = (ss[i].substring(0, 1)).toUpperCase() + ss[i].substring(1);
        }
        return concatStringsRemoveNulls(ss, ", ");
    }

    public static boolean isMP3VoiceAvailable(final Resources r, String language) {
        return isMP3VoiceAvailable(r, language, false);
    }

    public static boolean isMP3VoiceAvailable(final Resources r,String language, boolean both) {
        int res_id = (both) ? R.array.decaleon_voice_mp3_languages: R.array.voice_mp3_languages;
        return contains(r.getStringArray(res_id), language);
    }

    public static boolean isTtsDownloaded(String ttsLanguage, String fileName) {
        return (new File(Settings.mSdPath + "/TTS/" + ttsLanguage, fileName).exists());
    }

    /**
     * Splits the word into 1 to 4 pieces by comparing its length to multiples of limit, then joins
     * the base-36 hashCode of each piece. Pieces can carry a '-' sign. Example: limit 4 with
     * length 6 hashes two halves of 3 characters.
     */
    public static String getCompactHash(String word, int limit) {
        String hash;
        int length = word.length();
        if (length <= limit)
            hash = Integer.toString(word.hashCode(), 36);
        else if (length <= 2 * limit)
            hash = Integer.toString(word.substring(0, length / 2).hashCode(), 36)
                    + Integer.toString(word.substring(length / 2).hashCode(), 36);
        else if (length <= 3 * limit)
            hash = Integer.toString(word.substring(0, length / 3).hashCode(), 36)
                    + Integer.toString(word.substring(length / 3, length * 2 / 3).hashCode(), 36)
                    + Integer.toString(word.substring(length * 2 / 3).hashCode(), 36);
        else
            hash = Integer.toString(word.substring(0, length / 4).hashCode(), 36)
                    + Integer.toString(word.substring(length / 4, length / 2).hashCode(), 36)
                    + Integer.toString(word.substring(length / 2, length * 3 / 4).hashCode(), 36)
                    + Integer.toString(word.substring(length * 3 / 4).hashCode(), 36);
        return hash;
    }

    public static String getTTSFilePath(String language, String word, String folder) {
        String filePath = Settings.mSdPath + "/TTS";
        // Chinese uses limit 2, so shorter words are already split into several pieces.
        String h = getCompactHash(word, language.equals("Chinese (Zh-CN)") ? 2 : 4);
        filePath += folder + "/" + language + "/";
        // folder must start with "/". Outside "/TryOut", files are bucketed into a subfolder named
        // by the last hash character.
        if (! folder.equals("/TryOut")) filePath += h.substring(h.length()-1) + "/";
        filePath += h + ".mp3";
        return filePath;
    }

    public static String getTTSPath(String filePath) {
        return Settings.mSdPath + "/TTS/" + filePath;
    }

    static String transliterateForArabic(String word) {
        // searchFor, replaceWith and rplcd are parallel by index. A character found in either of
        // the first two maps to the rplcd entry at the same index.
        String[] searchFor = "\u0621\t\u0627\t\u0628\t\u062A\t\u062B\t\u062C\t\u062D\t\u062E\t\u062F\t\u0630\t\u0631\t\u0632\t\u0633\t\u0634\t\u0635\t\u0636\t\u0637\t\u0638\t\u0639\t\u063A\t\u0641\t\u0642\t\u0643\t\u0644\t\u0645\t\u0646\t\u0647\t\u0648\t\u064A\t\u0622\t\u0629\t\u0649\t\uFEFB\t\u0627\u0644".split("\t");
        String[] replaceWith = "\uFE80\t\uFE8D\t\uFE8F\t\uFE95\t\uFE99\t\uFE9D\t\uFEA1\t\uFEA5\t\uFEA9\t\uFEAB\t\uFEAD\t\uFEAF\t\uFEB1\t\uFEB5\t\uFEB9\t\uFEBD\t\uFEC1\t\uFEC5\t\uFEC9\t\uFECD\t\uFED1\t\uFED5\t\uFED9\t\uFEDD\t\uFEE1\t\uFEE5\t\uFEE9\t\uFEED\t\uFEF1\t\uFE81\t\uFE93\t\uFEEF\t\uFEFB\t\u0627\u0644".split("\t");
        String[] rplcd = "'\tA\tb\tt\tv\tj\tH\tx\td\t*\tr\tz\ts\t$\tS\tD\tT\tZ\tE\tg\tf\tq\tk\tl\tm\tn\th\tw\ty\tA`\tä\tÿ\tla\tAl".split("\t");
        StringBuilder result = new StringBuilder();
        String s1;
        String s2;
        int k;
        for(int i = 0; i < word.length();) {
            k = i + 1;
            // Compares one character at a time. Characters found in neither table are dropped.
            s1 = word.substring(i, k);
            i = k;
            k = findInStrings(searchFor, s1);
            if (k < 0)
                k = findInStrings(replaceWith, s1);
            if (k >= 0) {
                s2 = rplcd[k];
                result.append(s2);
            }
        }
        return result.toString();
    }

    public static String expandPlaySteps(String steps) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < steps.length(); i++) {
            switch (steps.charAt(i)) {
                case 't': sb.append(" \u25BA Full KB");             break;
                case 'T': sb.append(" \u25BA TypeIt");              break;
                case 's': sb.append(" \u25BA Full SpellMe");        break;
                case 'S': sb.append(" \u25BA SpellMe");             break;
                case 'P': sb.append(" \u25BA PronounceMe");         break;
                case 'R': sb.append(" \u25BA RedrawMe");            break;
                case 'W': sb.append(" \u25BA DrawIt");              break;
                case 'i': sb.append(" \u25BA ListenUp");            break;
                case 'p': sb.append(" \u25BA RepeatMe");            break;
                case 'M': sb.append(" \u25BA PickOne");             break;
                case 'Q': case 'L': sb.append(" \u25BA StandardMode");        break;
                case 'I': sb.append(" \u25BA HearIt");              break;
                case 'D': sb.append(" \u25BA DictateIt");           break;
            }
        }
        String playSteps = sb.toString();
        // substring(3) strips the first " ► " separator. Unknown step letters add nothing, and the
        // empty text is HTML-escaped.
        return playSteps.isEmpty() ? "&lt;No PlaySteps&gt;" : playSteps.substring(3);
    }

    public static void main (String[] args) throws Exception {
        SecretKey key = KeyGenerator.getInstance(algorithm).generateKey();
        Cipher cipher = Cipher.getInstance(algorithm);
        String plainText = "texttoencrypt";
        String cipherText = encrypt(plainText, key, cipher);
        plainText = decrypt(cipherText, key, cipher);
        System.out.println("Decrypted: " + plainText);
    }


// =============================================================================
// === Extern Dialogs:
//


    static String getIdxLevel (CardDatabase db, Card card, HashMap<Integer, Integer> idxLevelMap) {

        // Collects the card's peers into idxLevelMap and returns their indexes as a list with a
        // leading comma, such as ",7,12". The map is cleared first, so on an exception it holds
        // only the peers read so far.
        String helper = "";
        try {
            String[] fields = card.fields;
            int idx;
            int card1Idx;
            int level = 4;
            int cardLevel = 5;
            // Each peer packs a card index and a kind: the low two bits are the kind and the rest
            // is the index. For example, 29 gives kind 1 and card 7.
            int[] peers = card.searchPeers (fields, false, false);
            idxLevelMap.clear();
            Card card1 = new Card ("");
            for (int i: peers) {
                idx = i & 3;
                card1Idx = i / 4;
                card1.readCard (db, card1Idx);
                // The kinds 0, 1, 2 and 3 become levels 0, 1, 3 and 4. Level 2 is never produced.
                if (idx == 0) level = 0;
                if (idx == 1) level = 1;
                if (idx == 2) level = 3;
                if (idx == 3) level = 4;
                cardLevel = Math.min (cardLevel, level);
                idxLevelMap.put (card1.cardIdx, level);
                helper = helper + "," + card1Idx;
            }
            // The card itself gets the lowest peer level. A card without peers keeps the starting
            // value 5 and is stored as 0.
            idxLevelMap.put (card.cardIdx, cardLevel == 5 ? 0 : cardLevel);
        } catch (Exception e) {
            handleException (e);
        }

        return helper;

    }


    static void startFamilarCardsPage (Activity activity, CardDatabase db, CardNode chCurrentNode,
            int restoreIdx, String idxList, HashMap<Integer, Integer> idxLevelMap, int requestCode)
    {

        Intent intent = new Intent (activity, _ItemListPage.class);

        // Puts the highlighted card first and drops the leading comma that getIdxLevel leaves.
        // With restoreIdx 5 and ",7,12" this gives "5,7,12" and the filter "_id IN (5,7,12)".
        if (idxList.startsWith (",")) idxList = idxList.substring (1);
        idxList = restoreIdx + (idxList.isEmpty() ? "" : "," + idxList);

        StringBuilder strBuilder = new StringBuilder();
        CardNode familyRange = null;
        if (chCurrentNode != null) {
            familyRange = chCurrentNode.getFamilyRangeNode();
        }

        // Without a family range node the page is not opened and only a toast is shown.
        if (familyRange == null) {
            Alerts.shortToast (activity, R.string.toast_stack_undefined_function_doesnt_work);
            return;
        } else {
            familyRange.getAllSubNodePaths (strBuilder);
        }

        // Drops the first character, the separator in front of the first path. Null when there are
        // no sub node paths.
        String allSubNodePathsStr = (strBuilder.length() > 0 ? strBuilder.substring (1).toString() : null);
        String[] nodePath = familyRange.getFullNameElements();
        String mFilterVal = "_id IN (" + idxList + ")";

        intent.putExtra ("showLastMode", -3);
        intent.putExtra ("nodePath", nodePath);
        intent.putExtra ("filterText", mFilterVal);
        intent.putExtra ("inText", idxList);
        intent.putExtra ("restoreIdx", db.getRestoreIdx());
        intent.putExtra ("searchText", "");
        intent.putExtra ("highlightedCardIdx", restoreIdx);
        intent.putExtra ("allSubNodePaths", allSubNodePathsStr);
        intent.putExtra ("title", "Card ↔ Family Range");

        // The level map is handed to the next page through a static field, so it must be set
        // before the activity starts.
        CardTopNode.sIdxLevelMap = idxLevelMap;

        activity.startActivityForResult (intent, requestCode);

    }


// =============================================================================
// === Basics:
//


    public static int getNextIncident (String theStr, String theCharacters, int searchStart)
    {

        // Returns the earliest position of any of the characters at or after searchStart, or
        // theStr.length() when none occurs. An empty character list also gives the length. For
        // "a,b;c" with ",;" from 0 the result is 1.
        int incident, lowestIncident = theStr.length();

        for (int i = 0; i < theCharacters.length(); i++) {
            incident = theStr.indexOf (theCharacters.charAt (i), searchStart);
            if (incident > -1) {
                lowestIncident = Math.min (lowestIncident, incident);
            }
        }

        return lowestIncident;
    }

    public static int getPrevIncident (String theStr, String theCharacters, int searchStart)
    {

        // Returns the latest position of any of the characters at or before searchStart, or -1
        // when none occurs.
        int incident, highestIncident = -1;

        for (int i = 0; i < theCharacters.length(); i++) {
            incident = theStr.lastIndexOf (theCharacters.charAt (i), searchStart);
            if (incident > -1) {
                highestIncident = Math.max (highestIncident, incident);
            }
        }

        return highestIncident;
    }

    public static String convertBackIfNeeded (EditText editText)
    {

        Editable editable = editText.getText();
        if (Settings.sPreviewFormat) {
            Context context = editText.getContext();
            // The conversion inserts tags into a copy, so the editor's text and spans stay
            // unchanged.
            return convertSpansBackIntoHtml (context, new SpannableStringBuilder (editable), editText.getSelectionStart());
        }
        else {
            return editable.toString();
        }

    }

    public static String convertBackIfNeeded (Context context, Editable editable, int selectionStart)
    {

        if (Settings.sPreviewFormat) {
            return convertSpansBackIntoHtml (context, new SpannableStringBuilder (editable), selectionStart);
        }
        else {
            return editable.toString();
        }

    }

    /**
     * Rewrites each recognised span as its opening and closing tag from Constants.EDIT_STYLES
     * ("open°°close") and removes the span. Every tag inserted before the cursor is added to
     * sSelectionShift. Neither conversion resets that field, so callers must reset it before
     * converting and read it afterwards.
     */
    public static String convertSpansBackIntoHtml (Context context, SpannableStringBuilder sb, int selectionStart)
    {

        int start = 0, end = 0, spanColor = 0, i = 0;
        float spanColorFloat = 0F;
        CharacterStyle[] span = sb.getSpans (0, sb.length(), CharacterStyle.class);
        // Spans are fetched again after every change, because the inserts move all later
        // positions. A span that was handled or cleared is removed, so the same index then points
        // to the next span. Only a span that is kept advances i.
        while (span.length > 0 + i) {
            int s = -1;
            boolean clear = false;
            // Spans with flag bit 0x100 set are skipped and keep their style.
            if ((sb.getSpanFlags (span[0 + i]) & 0x100) == 0) {
                if (span[0 + i] instanceof StyleSpan) {
                    int styleConstant = ((StyleSpan)span[0 + i]).getStyle();
                    if (styleConstant == Typeface.BOLD) {
                        s = 0;
                    }
                    else if (styleConstant == Typeface.ITALIC) {
                        s = 1;
                    }
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof RelativeSizeSpan) {
                    spanColorFloat = ((RelativeSizeSpan)span[0 + i]).getSizeChange();
                    if (spanColorFloat == 1.25F) {
                        s = 2;
                    }
                    else if (spanColorFloat == 0.85F) {
                        s = 3;
                    }
                    else if (spanColorFloat > 1F) {
                        s = 13;
                    }
                    else if (!(spanColorFloat < 1F) || spanColorFloat == 0.89F) {
                        clear = true;
                    }
                    else {
                        s = 14;
                    }
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof SuperscriptSpan) {
                    s = 4;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof SubscriptSpan) {
                    s = 5;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof UnderlineSpan) {
                    s = 6;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof StrikethroughSpan) {
                    s = 7;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof BackgroundColorSpan) {
                    spanColor = ((BackgroundColorSpan)span[0 + i]).getBackgroundColor();
                    // This one background color is left as a span with no tag. -512 becomes style
                    // 8 and any other color becomes style 16 with its value.
                    if (spanColor != -1056968704) {
                        s = spanColor == -512 ? 8 : 16;
                        start = sb.getSpanStart (span[0 + i]);
                        end = sb.getSpanEnd (span[0 + i]);
                    }
                    else {
                        s = -1;
                    }
                }
                else if (span[0 + i] instanceof ForegroundColorSpan) {
                    spanColor = ((ForegroundColorSpan)span[0 + i]).getForegroundColor();
                    if (spanColor != -16777214) {
                        // This foreground color is the one convertHtmlIntoSpan pairs with styles
                        // 8, 12 and 16, so it is dropped without a tag.
                        if (spanColor != -16777215) {
                            s = 15;
                        }
                        else {
                            clear = true;
                        }
                        start = sb.getSpanStart (span[0 + i]);
                        end = sb.getSpanEnd (span[0 + i]);
                    }
                    else {
                        s = -1;
                    }
                }
                if (s > -1) {
                    int stringLength = 0;
                    int stringLength2 = 0;
                    String[] str = Constants.EDIT_STYLES[s].split ("°°");
                    // String.replace is literal, so the placeholder text must appear verbatim in
                    // the style's opening tag. An opaque color is written with 6 digits and any
                    // other with 8. For example, 0xFF3366CC gives "3366cc" and 0x803366CC gives
                    // "803366cc".
                    if (s == 9 || s == 12 || s == 15 || s == 16) {
                        String hexFormat = "%08x";
                        if ((spanColor & 0xFF000000) == 0xFF000000) {
                            spanColor = spanColor & 0x00FFFFFF;
                            hexFormat = "%06x";
                        }
                        str[0] = str[0].replace ("([0-9a-fA-F]{3,8})", String.format (hexFormat, spanColor));
                    }
                    else if (s == 10 || s == 13) {
                        // The size factor is written as a percentage, so 1.3 gives ":130%". Style
                        // 14 does the same with the two-digit placeholder, so 0.7 gives ":70%".
                        str[0] = str[0].replace (":\\d{3}%", ":" + Math.round (spanColorFloat * 100F) + "%");
                    }
                    else if (s == 11 || s == 14) {
                        str[0] = str[0].replace (":\\d{2}%", ":" + Math.round (spanColorFloat * 100F) + "%");
                    }
                    // The closing tag goes in first so that start is still valid. Empty spans get
                    // no tags but are still removed.
                    if (end > start) {
                        sb.insert (end, str[1]);
                        sb.insert (start, str[0]);
                        stringLength = str[0].length();
                        stringLength2 = str[1].length();
                        // A closing tag exactly at the cursor stays after it. An opening tag at
                        // the cursor (start <= cursor) ends up before it.
                        if (end < selectionStart + sSelectionShift) sSelectionShift += stringLength2;
                        if (start < selectionStart + sSelectionShift + 1) sSelectionShift += stringLength;
                    }
                }
            }
            if (s > -1 || clear) sb.removeSpan (span[0 + i]);
            else i++;
            span = sb.getSpans (0, sb.length(), CharacterStyle.class);
        }
        // Remove hair spaces and keep the selection shift in step.
        while (true) {
            end = sb.toString().indexOf ("\u200A");
            if (end < 0) break;
            sb.replace (end, end + 1, "");
            if (end < selectionStart) sSelectionShift--;
        }

        return sb.toString();
    }

    public static void setEditStyleCore()
    {

        // Copy the styles and remove the parameter part of the opening tags.
        if (EDIT_STYLES_CORE == null) {
            // Each opening tag loses its placeholder together with the ">", "\">" or "%>" that
            // ends it.
            EDIT_STYLES_CORE = Constants.EDIT_STYLES.clone();
            EDIT_STYLES_CORE[9] = EDIT_STYLES_CORE[9].replace ("([0-9a-fA-F]{3,8})\">", "");
            EDIT_STYLES_CORE[10] = EDIT_STYLES_CORE[10].replace (":\\d{3}%>", "");
            EDIT_STYLES_CORE[11] = EDIT_STYLES_CORE[11].replace (":\\d{2}%>", "");
            EDIT_STYLES_CORE[12] = EDIT_STYLES_CORE[12].replace ("([0-9a-fA-F]{3,8})\">", "");
            EDIT_STYLES_CORE[13] = EDIT_STYLES_CORE[13].replace (":\\d{3}%>", "");
            EDIT_STYLES_CORE[14] = EDIT_STYLES_CORE[14].replace (":\\d{2}%>", "");
            EDIT_STYLES_CORE[15] = EDIT_STYLES_CORE[15].replace ("([0-9a-fA-F]{3,8})>", "");
            EDIT_STYLES_CORE[16] = EDIT_STYLES_CORE[16].replace ("([0-9a-fA-F]{3,8})>", "");
        }

    }

    public static CharSequence convertToSpansIfNeeded (Context context, String str, int selectionStart)
    {

        if (Settings.sPreviewFormat) {
            return convertHtmlIntoSpans (context, str, selectionStart);
        }
        else {
            return str;
        }

    }

    public static Spannable convertHtmlIntoSpans (Context context, String str, int selectionStart)
    {

        SpannableStringBuilder ssb = new SpannableStringBuilder (str);

        // Text marked with "[html]" is returned without any spans.
        if (str.startsWith ("[html]")) return ssb;

        int s = 0;
        int pStart = 0;
        setEditStyleCore();

        for (int i = 0; i < Constants.EDIT_STYLES.length; i++) {
            int j = 0;
            String[] theStrings = EDIT_STYLES_CORE[i].split ("°°");
            while (true) {
                // Styles are handled in index order. The text is read again after each tag pair
                // because removing tags shortens it. The returned position carries the search past
                // the content just converted. When a tag is unclosed, the returned text length
                // ends the search for that style.
                pStart = str.indexOf (theStrings[0], j);
                if (pStart < 0) break;
                s = i;
                j = convertHtmlIntoSpan (context, ssb, pStart, theStrings, s, selectionStart);
                str = ssb.toString();
            }
        }

        return ssb;
    }

    public static int convertHtmlIntoSpan (Context context, SpannableStringBuilder ssb, int pStart, String[] theStrings, int s, int selectionStart)
    {

        String str = ssb.toString();
        // Finds the first closing tag after this opening tag. next is the next opening tag of the
        // same style and is used for nesting.
        int pEnd = str.indexOf (theStrings[1], pStart);

        int next = str.indexOf (theStrings[0], pStart + 1);
        int stringLength = theStrings[0].length();
        int stringLength2 = theStrings[1].length();
        // Length of the opening tag including its parameter
        int pEndClosingTag = stringLength;
        Object[] span = null;
        boolean fontColor = (s == 9 || s == 15);
        boolean bothColorsRequired = (fontColor || s == 12 || s == 16);
        float spanColorFloat = 1F;
        int spanColor = 0;
        if (bothColorsRequired) {
            int paramStart = pStart + stringLength;
            int paramEnd = str.indexOf (s == 9 ? "\">" : ">", paramStart);
            int paramLength = paramEnd - paramStart;
            // The color must have 3 to 8 hex digits up to "\">" (style 9) or ">". paramEnd -1
            // means no end was found. If the value is rejected, the tags stay as text and the
            // search continues after the closing tag.
            if (paramLength < 3 || paramEnd <= 0 || paramLength > 8) {
                Alerts.shortToast (context, fontColor ? R.string.toast_invalid_font_color : R.string.toast_invalid_mark_color);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
            paramEnd = Math.min (paramStart + 8, paramEnd);
            try {
                // The value is parsed as a long so that 8 digits above 0x7FFFFFFF fit before the
                // cast. "ff0000" gives 0xFFFF0000 once alpha is added, while "f00" gives
                // 0xFF000F00 because short forms are not expanded.
                spanColor = (int)Long.parseLong (str.substring (paramStart, paramEnd), 16);
                if ((spanColor & 0xFF000000) == 0) {
                    spanColor |= 0xFF000000;    // add full alpha value
                }
                // Length from pStart to the end of the opening tag. For a prefix of length P with
                // 6 digits and style 9, this is P + 8.
                pEndClosingTag = paramEnd + (s == 9 ? 2 : 1) - pStart;
            } catch (NumberFormatException e) {
                Alerts.shortToast (context, fontColor ? R.string.toast_invalid_font_color : R.string.toast_invalid_mark_color);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
        }
        else if (s == 10 || s == 11 || s == 13 || s == 14) {
            // Skips the one character between the prefix and the 2 or 3 digits that end with "%>".
            // For example, 120 gives a factor of 1.2.
            int paramStart = pStart + stringLength + 1;
            int paramEnd = str.indexOf ("%>", paramStart);
            int paramLength = paramEnd - paramStart;
            if (paramLength < 2 || paramLength > 3) {
                Alerts.shortToast (context, R.string.toast_invalid_font_size);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
            try {
                int percent = Integer.parseInt (str.substring (paramStart, paramEnd));
                pEndClosingTag = paramEnd + 2 - pStart;
                spanColorFloat = percent / 100F;
            } catch (NumberFormatException e) {
                Alerts.shortToast (context, R.string.toast_invalid_font_size);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
        }
        if (pEnd >= 0) {
            // A second opening tag of the same style before the closing tag is converted first. It
            // uses up that closing tag, so this tag's closing tag is searched again after it.
            if (next >= 0 && next < pEnd) {         // Restart nested tags
                next = convertHtmlIntoSpan (context, ssb, next, theStrings, s, selectionStart);
                str = ssb.toString();
                pEnd = str.indexOf (theStrings[1], next);
            }
            if (pEnd >= 0) {
                switch(s) {
                    case 0:
                        span = new Object[] {new StyleSpan (Typeface.BOLD)};
                        break;
                    case 1:
                        span = new Object[] {new StyleSpan (Typeface.ITALIC)};
                        break;
                    case 2:
                        span = new Object[] {new RelativeSizeSpan (1.25F)};
                        break;
                    case 3:
                        span = new Object[] {new RelativeSizeSpan (0.85F)};
                        break;
                    case 4:
                        span = new Object[] {new SuperscriptSpan(), new RelativeSizeSpan (0.89F)};
                        break;
                    case 5:
                        span = new Object[] {new SubscriptSpan(), new RelativeSizeSpan (0.89F)};
                        break;
                    case 6:
                        span = new Object[] {new UnderlineSpan()};
                        break;
                    case 7:
                        span = new Object[] {new StrikethroughSpan()};
                        break;
                    case 8:
                        span = new Object[] {new BackgroundColorSpan (-512), new ForegroundColorSpan (-16777215)};
                        break;
                    case 9:
                        span = new Object[] {new ForegroundColorSpan (spanColor)};
                        break;
                    case 10:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 11:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 12:
                        span = new Object[] {new BackgroundColorSpan (spanColor), new ForegroundColorSpan (-16777215)};
                        break;
                    case 13:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 14:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 15:
                        span = new Object[] {new ForegroundColorSpan (spanColor)};
                        break;
                    case 16:
                        span = new Object[] {new BackgroundColorSpan (spanColor), new ForegroundColorSpan (-16777215)};
                        break;
                }
                if (span != null) {
                    if (span == null) {
                        Log.v ("convertHtmlIntoSpan", "str: " + str);
                        Log.v ("convertHtmlIntoSpan", "pStart: " + pStart);
                        Log.v ("convertHtmlIntoSpan", "Span: " + s);
                    }
                    // A span is set only when there is content between the tags, but the tags are
                    // always removed.
                    if (pEnd > pStart + pEndClosingTag) {
                        for (Object spans : span) {
                            ssb.setSpan (spans, pStart + pEndClosingTag, pEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // The closing tag is removed first so that pEnd still points to it.
                    ssb.replace (pEnd, pEnd+stringLength2, "");
                    ssb.replace (pStart, pStart + pEndClosingTag, "");
                    // The cursor moves back by the length of each tag that lay before it.
                    if (selectionStart + sSelectionShift > pStart) sSelectionShift -= pEndClosingTag;
                    if (selectionStart + sSelectionShift > pEnd) sSelectionShift -= stringLength2;
                }
                return pEnd - pEndClosingTag;   // Position after the span content once both tags are removed
            }
        }
        else return str.length();
        // Reached when the nested tag used up the last closing tag. The text length ends the
        // search for this style.
        return str.length();

    }

    public static void fillExtraGestureViews (boolean searching)
    {

        // All sets are rebuilt on every call.
        sExtraGestureViews = new HashSet<Integer> (30);
        sExtraGestureViews.add (R.id.head1_label);
        sExtraGestureViews.add (R.id.field1_edit);
        sExtraGestureViews.add (R.id.head5_label);
        sExtraGestureViews.add (R.id.field5_edit);
        sExtraGestureViews.add (R.id.cardedit);
        sExtraGestureViews.add (R.id.preview_front);
        sExtraGestureViews.add (R.id.preview_back);
        sExtraGestureViews.add (R.id.card_list_status);
        sExtraGestureViews.add (R.id.text12_group);
        sExtraGestureViews.add (R.id.text34_group);
        sExtraGestureViews.add (R.id.card_list_study);
        sExtraGestureViews.add (R.id.speak_button);
        sExtraGestureViews.add (R.id.select_range_button);
        sExtraGestureViews.add (R.id.cloze_edit);
        sExtraGestureViews.add (R.id.help_text_title);

        sExtraGestureViewsDouble = new HashSet<Integer>();
        sExtraGestureViewsDouble.add (R.id.text12_group);

        sExtraGestureViewsRight = new HashSet<Integer>();
        sExtraGestureViewsRight.add (R.id.speak_button);

        sExtraGestureViewsIgnoreFirst = new HashSet<Integer>();
        // The set stays empty unless searching. Two ids are added only outside expert mode.
        if (searching) {
            sExtraGestureViewsIgnoreFirst.add (R.id.card_list_status);
            sExtraGestureViewsIgnoreFirst.add (R.id.text12_group);
            sExtraGestureViewsIgnoreFirst.add (R.id.text34_group);
            sExtraGestureViewsIgnoreFirst.add (R.id.card_list_study);
            if (Settings.notExpertMode) {
                sExtraGestureViewsIgnoreFirst.add (R.id.title_image);
                sExtraGestureViewsIgnoreFirst.add (R.id.more_menu_button);
            }
        }

        sExtraGestureViewsTransparent = new HashSet<Integer>();
        sExtraGestureViewsTransparent.add (R.id.simple_play_button);
        sExtraGestureViewsTransparent.add (R.id.simple_study_button);
        sExtraGestureViewsTransparent.add (R.id.simple_review_button);
        sExtraGestureViewsTransparent.add (R.id.simple_recall_button);
        sExtraGestureViewsTransparent.add (R.id.simple_progress_button);
        sExtraGestureViewsTransparent.add (R.id.simple_commit_button);
        sExtraGestureViewsTransparent.add (R.id.simple_update_button);
        sExtraGestureViewsTransparent.add (R.id.simple_start_tour_button);
        sExtraGestureViewsTransparent.add (R.id.title_group);
        sExtraGestureViewsTransparent.add (R.id.bottom_group);
        sExtraGestureViewsTransparent.add (R.id.search_group);
        sExtraGestureViewsTransparent.add (R.id.progress_report_view);
        sExtraGestureViewsTransparent.add (R.id.getting_started_group);
        sExtraGestureViewsTransparent.add (R.id.edit_more_group);
        sExtraGestureViewsTransparent.add (R.id.edit_more_group_text);
        sExtraGestureViewsTransparent.add (R.id.learn_more_group);
        sExtraGestureViewsTransparent.add (R.id.learn_more_group_text);
        sExtraGestureViewsTransparent.add (R.id.edit_group);
        sExtraGestureViewsTransparent.add (R.id.edit_group_text);
        sExtraGestureViewsTransparent.add (R.id.learn_group);
        sExtraGestureViewsTransparent.add (R.id.learn_group_text);

    }	

	/**
	 * Walks the tree and replaces each qualifying view's background with a badged bitmap. The old
	 * background is saved in sViewBGDrawables, which must already exist. Does nothing below API
	 * 30, because View.hasOnLongClickListeners only exists from there.
	 */
	public static void markAllViewsWithGesturesOrHotKeys(Context context, ViewGroup viewGroup) {
		if (android.os.Build.VERSION.SDK_INT < 30)
			return;
		int numItems = viewGroup.getChildCount();
		Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tap_long_core);
		// Badge is shrunk to two thirds, e.g. 48x48 becomes 32x32.
		bg = Bitmap.createScaledBitmap(bg, bg.getWidth()*2/3, bg.getHeight()*2/3, true);
		for (int i = 0; i < numItems; i++) {
			View view = viewGroup.getChildAt(i);
            int id = view.getId();
            try {
                String resName = context.getResources().getResourceEntryName(id);
                Log.v("markAll", resName);
            } catch (Resources.NotFoundException e) {
                // Views without a resource entry name count as id -1, so a long-click listener
                // alone won't mark them.
                id=-1;
            }
            boolean isLayout = view instanceof ViewGroup;
			if (isLayout) {
                // Children are handled before their parent, so a parent's snapshot already shows
                // their badges.
                markAllViewsWithGesturesOrHotKeys(context, (ViewGroup)view);
			}
			// Zero-sized views have not been laid out yet and cannot be turned into a bitmap, so
			// they are skipped, as are extremely tall ones.
			if (view.getWidth()>0 && view.getHeight()>0 && view.getHeight()<20000 && 
					(view instanceof Button || view instanceof ImageButton || view instanceof ToggleButton || view instanceof TextView || isLayout || view instanceof ImageView || view instanceof ListView || view instanceof WebView)) {
                String hotKey = (String)view.getTag(R.id.hot_key_id);
                int gesture = ((view.hasOnLongClickListeners() && id!=-1) || sExtraGestureViews.contains(id))? 1:0;
				if ( gesture!=0 || hotKey!=null) {
                    // An id in this set is skipped the first time it qualifies and removed, so
                    // only later passes mark it.
                    if (sExtraGestureViewsIgnoreFirst.contains(id)) {
                        sExtraGestureViewsIgnoreFirst.remove(id);
                        continue;
                    }

                    Drawable bgDr = view.getBackground();
                    Tools.sViewBGDrawables.put(view, bgDr);
                    boolean extra = sExtraGestureViewsRight.contains(id);
                    Bitmap bm;
                    if (id == R.id.add_study_button) {
                        // This button gets a blank transparent bitmap instead of a snapshot of
                        // itself.
                        bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bm = createBitmapFromView(view);
                        if (bgDr instanceof StateListDrawable)
                            bgDr = ((StateListDrawable) bgDr).getCurrent();
                        if (bgDr instanceof BitmapDrawable)
                            bm = ((BitmapDrawable) bgDr).getBitmap();
                        if (bm==null)
                            bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        // Canvas only draws into mutable bitmaps, and decoded resource bitmaps are
                        // usually immutable.
                        if (!bm.isMutable())
                            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
                    }
					Canvas canvas = new Canvas(bm);
					Paint pDash;
                    // Inset by one density unit on every side, e.g. 2px at density 2.0.
                    Rect rect = new Rect((int)sDm.density, (int)sDm.density,
                            bm.getWidth()-(int)sDm.density, bm.getHeight()-(int)sDm.density);
					if (id!=R.id.help_button) {
					    // Draw rectangle around the view
					    Paint p = new Paint();
					    p.setStyle(Paint.Style.FILL);
					    p.setColor(Color.BLACK);
                        p.setAlpha(0x20);
					    canvas.drawRect(rect, p);
					    p.setStyle(Paint.Style.STROKE);
					    p.setColor(Color.WHITE);
					    p.setStrokeWidth(1);
					    p.setAlpha(0xc0);
					    canvas.drawRect(rect, p);
					}
                    pDash = new Paint();
					if (gesture!=0) {
						if (!extra)
                            canvas.drawBitmap(bg, sDm.density*3/2, sDm.density*3/2, pDash);
						if (sExtraGestureViewsDouble.contains(id) || extra) {
                            // Second badge on the right unless a visible text34_group sibling exists
                            for (int j = 0; j < numItems; j++) {
                                View v = viewGroup.getChildAt(j);
                                if (v.getId() == R.id.text34_group && v.getVisibility() == View.VISIBLE) {
                                    break;
                                }
                                if (j + 1 == numItems)
                                    canvas.drawBitmap(bg, bm.getWidth() - sDm.density*3/2 - bg.getWidth(), sDm.density*3/2, pDash);
                            }
                        }
					}
					if (hotKey!=null) {
					    Paint p = new Paint();
					    p.setStyle(Paint.Style.FILL);
					    p.setColor(Color.YELLOW);
					    p.setAntiAlias(true);
					    p.setTextSize(bg.getHeight());
                        Rect r = new Rect();
                        p.getTextBounds(hotKey, 0, hotKey.length(), r);
                        // With a right badge, the key is pushed down by the badge height to sit
                        // below it.
                        if (extra)
                            canvas.drawText(hotKey, bm.getWidth()-r.width()-r.height()*4/10, r.height()*12/10+bg.getHeight(), p);
                        else
                            canvas.drawText(hotKey, bm.getWidth()-r.width()-r.height()*4/10, r.height()*12/10, p);
                    }
					view.setBackground(new BitmapDrawable(context.getResources(), bm));
                    // A forced gesture entry is used up once it has been drawn.
                    Tools.sExtraGestureViews.remove(id);
                }
			}
		}
	}

	public static String makeColorString(String text, int color) {
	    float[] hsv = new float[3];
	    Color.colorToHSV(color, hsv);
	    // Hue is 0-360, saturation and value 0-1, e.g. pure red gives "x (  0,  1.00,  1.00)".
	    return String.format("%s (%3.0f,  %3.2f,  %3.2f)\n", text, hsv[0], hsv[1], hsv[2]);
	}
	
	/*  Take the view as parameter then return a bitmap*/
	public static Bitmap createBitmapFromView(View view) {
	    // Needs a prior measure pass. A zero measured size makes createBitmap throw, and the view
	    // is moved to 0,0.
	    view.layout(0, 0,
	    		view.getMeasuredWidth(),
	    		view.getMeasuredHeight());
	    //Define a bitmap with the same size as the view
	    Bitmap returnedBitmap = Bitmap.createBitmap(
	             view.getMeasuredWidth(),
	             view.getMeasuredHeight(),
	            Bitmap.Config.ARGB_8888); // Bitmap.Config.ARGB_8888 makes bitmaps mutable!
	    //Bind a canvas to it
	    Canvas canvas = new Canvas(returnedBitmap);
	    //Get the view's background
	    Drawable bgDrawable = view.getBackground();
	    if (bgDrawable!=null) 
	        //has background drawable, then draw it on the canvas
	        bgDrawable.draw(canvas);
	    // draw the view on the canvas
	    view.draw(canvas);
	    //return the bitmap
	    return returnedBitmap;
	}

	public static void restoreAllViewBackgrounds() {
		Set<View> keys = sViewBGDrawables.keySet();
		for (View view: keys)
			view.setBackground(sViewBGDrawables.get(view));		
	}
	
	/**
	 * Reaches only children and grandchildren, not deeper levels.
	 */
	public static void enableGroup(LinearLayout group, boolean enable) {
		for (int i=0; i<group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			view.setEnabled(enable);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int j=0; j<viewGroup.getChildCount(); j++) {
					viewGroup.getChildAt(j).setEnabled(enable);
				}
			}
		}
	}

    /** Input 0<=fraction<=1
     * Will set the icon for the ImageButton.
     */
    public static void setZoomSelectIcon(ImageButton btn, float fraction, boolean dark) {
        // E.g. a 48px dimension gives w=24, r=12, s=2, d1=7, len=120, y0=30, y1=90, b=5.
        int w = Math.round(btn.getResources().getDimension(R.dimen.functions_top_height))*2/4;
        int r = w/2;
        int s = w/12;  // stroke width
        int d1 = r*8/10 - s;
        int len = w*5;
        int y0 = w+s*3;
        int y1 = len-y0;
        int b = Math.round(2.5f*s);
        // Draw rectangular icon with magnifying glasses symbol with rectangle behind for visibility
        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s);
        p.setAntiAlias(true);
        int col0 = Color.argb(0xa0, dark?0:0xff, dark?0:0xff, dark?0:0xff);
        // Rebuilt when missing or when the dark flag changed. This is read from the mid-left
        // pixel, which the rounded corners don't reach.
        if (Tools.mZoomSelectIcon==null || Tools.mZoomSelectIcon.getPixel(0, len/2)!=col0) {
            Bitmap bm = Tools.mZoomSelectIcon = Bitmap.createBitmap(w, len, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint fill = new Paint();
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(col0);
            canvas.drawRoundRect(0, 0, w, len, r, r, fill);
            // Draw symbol
            canvas.drawCircle(r, r, d1, p);
            canvas.drawCircle(r, len-r, d1, p);
            canvas.drawLine(r, y0, r, y1, p);
            canvas.drawLine(r-b, r, r+b, r, p);
            canvas.drawLine(r, r-b, r, r+b, p);
            canvas.drawLine(r-b, len-r, r+b, len-r, p);
        }
        Bitmap bm = Bitmap.createBitmap(Tools.mZoomSelectIcon);
        Canvas canvas = new Canvas(bm);
        // fraction 0 puts the marker at y1, near the bottom (minus) glass. 1 puts it at y0, near
        // the top (plus) glass. 0.5 gives 60 in the example above.
        float sy = y1 - (y1-y0)*fraction;
        canvas.drawLine(r-s*3, sy, r+s*3, sy, p);
        btn.setImageBitmap(bm);
        btn.setVisibility(View.VISIBLE);
    }

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel, e.g. 10dp at density 2.625 gives 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(float sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    static void genSoundFile(Context context, String language, String sex, String text) {
        // Do nothing.
    }

	/**
	 * Sends one email off the UI thread. The result is 1 on success and 0 on any exception.
	 */
	public static class SendEmailTask extends AsyncTask<Void, Void, Long> {
		Context context;
		String subject, body, sender, from, replyTo, target;
		 
		public void start(Context context, String subject, String body, String sender, String from, String replyTo, String target) {
	    	this.context = context;
	    	this.subject = subject;
	    	this.body = body;
	    	this.sender = sender;
	    	this.from = from;
	    	this.replyTo = replyTo;
	    	this.target = target;
	    	// Runs on the thread pool, so several sends can run in parallel.
	    	this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		@Override
		protected void onPreExecute() {
	        Alerts.shortToast(context, "Preparing email.", Gravity.TOP);
		}
		@Override
		protected Long doInBackground(Void... params) {
			try {
				MailSender mailSender = new MailSender("mailer@mail.example", "YOUR_MAIL_PASSWORD");
				// A null body throws here and is reported as a failure.
				mailSender.sendMail(context, subject, body.replace("\n", "<br>"), sender, from, replyTo, target);
			} catch (Exception e) {
				logProg("subject:" + subject + ", sender:" + sender + ", from:" + from +
						", replyTo: " + replyTo + ", target: " + target);
				handleException(e);
			    return 0l;
			}
			return 1l;
		}
		@Override
		protected void onPostExecute(Long result) {
			try {
	    		String str = result>0? "Email sent." : "Could not send email.";
	    		Alerts.shortToast(context, str, Gravity.TOP);
			} catch (Exception e) {
				handleException(context, null, e);
			}
	    	// Drops the context once the result is shown.
	    	this.context = null;
		}
	}

	public static void toc(Context context, String str) {
	}

    void initPollyClient(Activity activity) {
    }

    static boolean initPolly(Context context) {
        return false;
    }

    static void getVoices() {
    }

    static boolean isBetween(float x, float y, float c) {
        // Strictly between, in either order. The ends are excluded, e.g. (2,2,3) is false.
        return x < y && y < c || c < y && y < x;
    }

    // Xorshift step
    private static int randomizeFamilyId(int id) {
        // Shifts bind tighter than ^, so this is id ^ (id << 13). >> is arithmetic, and 0 maps to
        // 0.
        int x = id ^ id << 13;
        x = x ^ x >> 17;
        return x ^ x << 5;
    }

    public static boolean hasPermissionWriteExternal(Activity activity) {
        return true;
    }
}
