package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class Tools implements DialogInterface.OnDismissListener {

    public static DisplayMetrics sDm = new DisplayMetrics();
    public static float sScreenWidthInInch = 2.5f;
    public static float sScreenHeightInInch = 2.5f;
    public static float sScreenDiag = 4.0f;
    public static boolean sHasLargeScreenSize = false;
    public static boolean sIsPortrait = true;
    public static boolean sIsLandscape = false;
    public static boolean sIsPhablet = false;
    public static boolean sIsSmallScreen = false;
    public static boolean sIsWideDisplay = false;
    public static boolean sIsTablet = false;
    public static boolean sIsLargeTablet = false;
    public static boolean sEnableTextButtons = true;
    public static int sSmallDimension = 1;
    public static int sLargeDimension = 1;
    public static Bitmap mNodeBmps[][][] = new Bitmap[6][3][10];
    private static Bitmap[][] mCardBmps = new Bitmap[5][7];
    private static Drawable[][] mCardDrawable = new Drawable[5][7];
    private static Bitmap[] mDecoBmps = new Bitmap[4];
    private static Bitmap[] mStarIcons = null;
    private static Bitmap[] mStatusBmps = new Bitmap[7];
    private static int sDW = -1;
    private static int sDH = -1;
    private static boolean mOOMMessageShown = false;
    public static boolean sIsIllegalArgumentException = false;
    static int sButtonAccentColorId = R.drawable.ic_green_button_accent;
    static int sButtonColorId = R.drawable.green_button;
    static int sButtonNeutralColorId = R.drawable.gray_button;
    static int sDarkButtonColorIds[] = new int[]{
            R.drawable.dkgray_button, R.drawable.ic_dkgreen_button_accent, R.drawable.ic_dkgreen_button_accent};
    static int sPageColors[] = new int[]{
            Color.BLACK, Color.BLACK, Color.rgb(0, 20, 0), Color.rgb(0, 30, 0), Color.rgb(0, 45, 0), Color.rgb(0, 60, 0)};
    static String sCardBgColor = "Gray";
    static int sColorBarId[] = new int[]{
            R.drawable.ic_green_bg_left, R.drawable.ic_green_bg_top, R.drawable.ic_green_bg_right,
            R.drawable.ic_green_bg_bottom, R.drawable.ic_green_bg_on, R.drawable.ic_green_bg_off,
            R.drawable.ic_green_bottom_bg_on, R.drawable.ic_green_bottom_bg_off, R.drawable.ic_green_line_below};
    static String[] sBarColors = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    static String[] sDlgColors = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    static String[] sDarkerColors = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    static int sCardListExtraBg = Color.rgb(50, 50, 50);
    static int sHeaderGroupBg = Color.rgb(30, 30, 30);
    static int sColorSchemeMat = 6;
    static int sColorDialogBgId = R.drawable.ic_gray_dialog;
    static int sBarColorBg = Color.DKGRAY;
    static int sColorDialogBg = Color.DKGRAY;
    static int sDarkerBgColor = Color.DKGRAY;
    static int sListTextColor = Color.WHITE;
    static int sDarkerBgColorTopLineId = R.drawable.ic_bluegray_mt_darker_bg_w_top_line;
    static int sDarkerBgColorBottomLineId = R.drawable.ic_bluegray_mt_darker_bg_w_bottom_line;
    static boolean sIsBlackOnWhite = false;
    public static int sEditBg = 0;
    public static int sEditBgFocussed = 0;
    public static int sToastBg = 0;
    public static ColorStateList sEditTextColor = null;
    public static int[] sButtonColors = new int[]{Color.rgb(96, 126, 139), Color.rgb(55, 72, 80), Color.rgb(69, 90, 100)};
    public static int[] sSelColors = new int[]{Color.rgb(13, 73, 161), Color.argb(64, 0, 115, 155)}; // blue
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
    public static int[] sSchemeColors = new int[]{
            Constants.THEME_COLORS[5], Constants.THEME_COLORS[8], Constants.THEME_COLORS[11], Constants.THEME_COLORS[14],
            Constants.THEME_COLORS[16], Constants.THEME_COLORS[18], Constants.THEME_COLORS[22], Constants.THEME_COLORS[25],
            Constants.THEME_COLORS[1], Constants.THEME_COLORS[6], Constants.THEME_COLORS[12], Constants.THEME_COLORS[20],
            Constants.THEME_COLORS[8], Constants.THEME_COLORS[14]};
    public static int[] sSchemeDarkerColors = new int[]{
            Constants.THEME_COLORS[4], Constants.THEME_COLORS[7], Constants.THEME_COLORS[10], Constants.THEME_COLORS[13],
            Constants.THEME_COLORS[15], Constants.THEME_COLORS[17], Constants.THEME_COLORS[21], Constants.THEME_COLORS[24],
            Constants.THEME_COLORS[0], Constants.THEME_COLORS[6], Constants.THEME_COLORS[12], Constants.THEME_COLORS[20],
            Constants.THEME_COLORS[7], Constants.THEME_COLORS[13]};
    static Bitmap mProgressBmp = null;
    private static String LATEX_REGEX = "";
    public static String READ_NO_DISPLAY_REGEX = "";
    public static Pattern[] sRemovePatterns = null;
    public static Pattern[] sRRPatterns = null;
    public static ArrayList<Map<String, String>> sRRTokens = new ArrayList<>();
    public static final String[] RR_SEPAS = "".split(",");
    public static Pattern sReadNoDisplayPattern = null;
    private static final Pattern REMOVE_NON_READABLE_WORDS = Pattern.compile("");
    private static final Pattern TABLE_HEADER_PATTERN = Pattern.compile("");
    private static final Pattern LIST_PATTERN = Pattern.compile("");
    private static final String processId = Integer.toString(android.os.Process.myPid());
    static String algorithm = "DESede";
    private static final byte[] PW = "".getBytes();
    private static int[] PWNibble = null;
    static int sSelectionShift = 0;
    public static String[] EDIT_STYLES_CORE = null;
    public static HashMap<View, Drawable> sViewBGDrawables = new HashMap<>();
    private static HashSet<Integer> sExtraGestureViews = null;
    private static HashSet<Integer> sExtraGestureViewsDouble = null;
    private static HashSet<Integer> sExtraGestureViewsRight = null;
    private static HashSet<Integer> sExtraGestureViewsIgnoreFirst = null;
    private static HashSet<Integer> sExtraGestureViewsTransparent = null;
    public static Bitmap mZoomSelectIcon = null;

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
        Settings.sCardViewFontSize = (int) Math.round((52.367f + 12.481f * screenDiag)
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

}
