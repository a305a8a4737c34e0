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

    public static int sThisEnter = 0, sThisExit = 0, sNextEnter = 0, sNextExit = 0;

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
	public static float sCurrRawX, sCurrRawY, sCurrRawX2, sCurrRawY2, sDownRawX, sDownRawY, sDownRawX2, sDownRawY2, sDeltaRawX, sDeltaRawY, sDownSpan, sDownSpanX, sDownSpanY, sSpan, sSpanX, sSpanY,
            sLastSpan, sIncrementalScalingFactor;
	public static long sLastDownTime;

    private static int sMaxAngle, sMinAngle, sMaxLength, sMaxLengthMu, sMaxLengthMu2, sAngleAtMaxLength, sCirclePhase;

	public static float sDownFocusX, sDownFocusY, sFocusX, sFocusY, sFocusXChange, sFocusYChange, sLastFocusX, sLastFocusY;

	public static double sDownAngle, sSpanAngle, sLastSpanAngle, sSpanAngleChange;

    private static long mLastUp = 0;

    private static long mLastMove;

    private static boolean sEdgeHit;

    private static int mStarWidth, mStarHeight;

    public static Toast sToast;

    public static String[] sFieldNames, sFieldShows, sExtraNames, sExtraShows, sOrderNames, sOrderShows, sOrderExplanations;

    public static int[] sExtraTypes;

    public static VerbMap sVerbMap = new VerbMap();

    private static int sw = -1;

    private static int rih = -1;

	public static final int MAX_CHANGE_STEPS = 9;

    private static boolean mOOMMessageShown;

    public static boolean sIsIllegalArgumentException;

    private static int sDW, sDH;

    private static final int AR_ATTACH_FILE = 1;
    /**
     * Activity request codes must stay distinct from each other and from AR_ATTACH_FILE (1), or
     * results cannot be told apart.
     */
    static final int AR_TAKE_PHOTO = 115, AR_RECORD_AUDIO = 116, AR_RECORD_VIDEO = 117;

	static Paint meterBg = null, meterFg = null;
    static int lastMor = -1;

    static Boolean isVolkersDevice = null;

	static boolean sPermissionGranted = false;

	private static final String TAG = "Tools";

    static int sButtonAccentColorId, sButtonColorId, sButtonNeutralColorId, sCardListExtraBg, sHeaderGroupBg, sColorSchemeMat, sColorDialogBgId, sBarColorBg, sColorDialogBg,
            sDarkerBgColor, sListTextColor, sDarkerBgColorTopLineId, sDarkerBgColorBottomLineId;

    static int[] sPageColors, sDarkButtonColorIds;

    static String sCardBgColor;

    static int[] sColorBarId;

    static String[] sBarColors, sDlgColors, sDarkerColors;

    static boolean sIsBlackOnWhite;

    public static int sEditBg, sEditBgFocussed, sToastBg;
    public static ColorStateList sEditTextColor;

    public static int[] sButtonColors, sSelColors;

    /**
     * Blank finals: Java requires exactly one assignment during class initialization, and they
     * cannot be reassigned afterwards.
     */
    private static final int[] sFabWideButtons;
    static int sFabWideButtonId;

    private static final int[] sFabButtons;
    static int sFabButtonId;

    public static boolean sDarkerCardDefault;

    /**
     * Opaque grey with all three channels at 0x64 = 100.
     */
    public static final int SEARCH_BG_COL = Color.argb(0xff, 0x64, 0x64, 0x64);

    /**
     * Opaque blue (0,0,200), green (0,150,0) and red (175,0,0). The array is not final, so both
     * the reference and its elements can change.
     */
    private static int[] BG_COLS = {Color.argb(0xff, 0x00, 0x00, 0xc8), Color.argb(0xff, 0x00, 0x96, 0x00), Color.argb(0xff, 0xaf, 0x00, 0x00)};

    public static int[] sSchemeColors, sSchemeDarkerColors;

    public static String sLastRegExFound = null;

    /**
     * The initial capacity of 100 holds about 75 entries at HashMap's default 0.75 load factor
     * before it rehashes.
     */
    private static HashMap<String, Bitmap> enrichBmps = new HashMap<String, Bitmap>(100);

    static int sAlertId = -1;

    /**
     * Matches a run of one or more separators: space, comma, ellipsis, period, colon, brackets,
     * slashes, backslash, quotes, #, +, *, =, ~ or newline. Splitting "a, (b)" on it yields "a"
     * and "b". The field is public and not final, so it can be replaced at runtime.
     */
    public static String PATTERN_PUNCTUATION = "[ ,;\u2026\\.\\:\\(\\)\\{\\[\\]\\}\\\\\\/!?\\\"'#+*=~\\n]+";

    // Optional leading "{...}" block, followed by the remaining text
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

    private static HashMap<String,Integer[]> mIcons = null;

    private static int[][] ICON_WHS = null;

    static String algorithm;

    private static RenderScript rs = null;

    /**
     * Color.rgb always sets alpha to 0xff, so this link color is fully opaque.
     */
    static final int LINK_COLOR = Color.rgb(0x91, 0x90, 0xff);

    private static Pattern mImagePattern = null;

    private static Pattern mAudioPattern = null;

    public static Bitmap[][][] mNodeBmps;

    private static Bitmap[][] mCardBmps;

    private static Drawable[][] mCardDrawable;

    private static Bitmap[] mStarIcons, mStatusBmps, mDecoBmps;

    static Bitmap mProgressBmp;

    static int sTraceWidth = 1, sTraceColor = Color.RED, sTraceType = 0, sTraceGrid = 1, sTraceGridIdx = 0, sTraceGridOriginX = 0, sTraceGridOriginY = 0;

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

    private static String LATEX_REGEX;
    public static String READ_NO_DISPLAY_REGEX;
    public static Pattern[] sRemovePatterns, sRRPatterns;
    public static ArrayList<Map<String, String>> sRRTokens;
    public static final String[] RR_SEPAS;
    public static Pattern sReadNoDisplayPattern;
    private static final Pattern REMOVE_NON_READABLE_WORDS, TABLE_HEADER_PATTERN, LIST_PATTERN;

    private static final String processId;

    private static final byte[] PW;
    private static int[] PWNibble;

    static int sSelectionShift;

    public static String[] EDIT_STYLES_CORE;

    public static HashMap<View, Drawable> sViewBGDrawables;

    private static HashSet<Integer> sExtraGestureViews, sExtraGestureViewsDouble, sExtraGestureViewsRight, sExtraGestureViewsIgnoreFirst, sExtraGestureViewsTransparent;

    public static Bitmap mZoomSelectIcon;
}
