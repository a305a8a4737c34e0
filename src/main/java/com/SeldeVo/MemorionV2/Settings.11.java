package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Static holder for app settings kept in the SharedPreferences returned by _PrefPage.getPrefs.
 * Most accessors take no context and read or write through mContext, so mContext must be set
 * before any of them is called. Setters that also have an s-field update the field before saving,
 * so readers of the field see the new value at once, while apply() writes to disk in the
 * background.
 */
public class Settings {
    /**
     * Set by any method below that takes a ContextWrapper. The context-free accessors all use
     * whichever context was stored last.
     */
    public static ContextWrapper mContext;
    public static boolean sProgFeedback;
    public static boolean sCrashReports;
    /**
     * Starts at -2, which neither a real version code nor the -1 failure value can equal. The
     * first hasVersionCodeChanged() call in a process therefore always reports a change unless
     * this field is loaded elsewhere first.
     */
    public static int sVersionCode = -2;
    /**
     * Starts at -3 so it differs from both the -2 start value and the -1 failure value until
     * hasVersionCodeChanged() copies the previous code into it.
     */
    public static int sOldVersionCode = -3;
    public static String sSelAppEmail;
    public static String sSelAppShare;
    public static String sSelAppBackup;
    public static int sTextColorDay;
    public static int sTextColorNight;
    public static int sCardViewShowAsButtons;

    public static void setSelAppEmail(String app) {
        sSelAppEmail = app;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selAppEmail", app);
        editor.apply();
    }

    public static void setSelAppShare(String app) {
        sSelAppShare = app;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selAppShare", app);
        editor.apply();
    }

    public static void setSelAppBackup(String app) {
        sSelAppBackup = app;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selAppBackup", app);
        editor.apply();
    }

    public static void setCardViewShowAsButtons(int show) {
        sCardViewShowAsButtons = show;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cardViewShowAsButtons", show);
        editor.apply();
    }

    public static int sGenderColorMale;
    public static int sGenderColorFemale;
    public static int sGenderColorNeutral;
    /**
     * Suffix 0 selects male and 1 selects female. Every other value, including negatives, falls
     * through to neutral.
     */
    public static int getGenderColorIdx(int suffix) {
        return suffix == 0 ? sGenderColorMale : suffix == 1 ? sGenderColorFemale : sGenderColorNeutral; }

    public static void setTextColorDay(int color) {
        sTextColorDay = color;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mContext.getString(R.string.text_color_day_key), color);
        editor.apply();
    }

    public static void setTextColorNight(int color) {
        sTextColorNight = color;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mContext.getString(R.string.text_color_night_key), color);
        editor.apply();
    }

    public static void setGenderColorMale(int color) {
        sGenderColorMale = color;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mContext.getString(R.string.gender_color_male_key), color);
        editor.apply();
    }

    public static void setGenderColorFemale(int color) {
        sGenderColorFemale = color;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mContext.getString(R.string.gender_color_female_key), color);
        editor.apply();
    }

    public static void setGenderColorNeutral(int color) {
        sGenderColorNeutral = color;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mContext.getString(R.string.gender_color_neutral_key), color);
        editor.apply();
    }

    public static int sHelpLanguageMode;
    /**
     * The mode is stored as a String, e.g. 2 becomes "2", so anything reading this key must parse
     * it back to an int.
     */
    public static void setHelpLanguageMode(int mode) {
        sHelpLanguageMode = mode;
        SharedPreferences prefs        = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor= prefs.edit();
        editor.putString(mContext.getString(R.string.help_language_mode_key), String.valueOf(mode));
        editor.apply();
    }

    public static boolean sAreTranslatedTextsActive;
    public static void setAreTranslatedTextsActive(boolean active) {
        sAreTranslatedTextsActive = active;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // The preference key is "useNativeResources", not the field name. Keep the key unchanged
        // or the saved value is lost.
        editor.putBoolean("useNativeResources", active);
        editor.apply();
    }

    public static boolean sIsShowingCompleted;
    public static void setIsShowingCompleted(boolean show) {
        sIsShowingCompleted = show;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isShowingCompleted", show);
        editor.apply();
    }

    /**
     * The context must be a ContextWrapper, or the cast throws ClassCastException. If the key has
     * never been written, the result is true.
     */
    public static boolean getProgFeedback(Context context) {
        SharedPreferences prefs = _PrefPage.getPrefs((ContextWrapper) context);
        sProgFeedback = prefs.getBoolean(context.getString(R.string.prog_feedback_key),true);
        return sProgFeedback;
    }

    public static boolean getCrashReports(Context context) {
        SharedPreferences prefs = _PrefPage.getPrefs((ContextWrapper) context);
        sCrashReports = prefs.getBoolean(context.getString(R.string.crash_reports_key),true);
        return sCrashReports;
    }

    /**
     * The key comes from the context passed in, but the preferences come from mContext. mContext
     * must therefore already be set.
     */
    public static void setCrashReports(Context context, boolean set) {
        sCrashReports = set;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.crash_reports_key), set);
        editor.apply();
    }

    /**
     * Compares the installed version code with the one held in memory. Only a difference is saved
     * and reported. The previous in-memory value is kept in sOldVersionCode before any update, so
     * callers can see what it was.
     */
    public static boolean hasVersionCodeChanged() {
        boolean hasChanged = false;
        sOldVersionCode = sVersionCode;
        int versionCode;
        try {
            versionCode  = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.handleException(e);
            // A lookup failure is treated as version -1. Because -1 never equals the -2 start
            // value, the failure is saved and reported as a change.
            versionCode = -1;
        }
        if (versionCode != sVersionCode) {
            sVersionCode = versionCode;
            SharedPreferences prefs = _PrefPage.getPrefs(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("versionCode", sVersionCode);
            editor.apply();
            hasChanged = true;
        }
        return hasChanged;
    }

    public static String getPronouns(ContextWrapper context, String partOfSpeech) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        // The key is "pronouns_" plus the part of speech, e.g. "pronouns_subject". The result is
        // "" if nothing has been saved under that key.
        return prefs.getString("pronouns_"+partOfSpeech, "");
    }

    public static void setPronouns(ContextWrapper context, String pronouns, String partOfSpeech) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pronouns_"+partOfSpeech, pronouns);
        editor.apply();
    }

    public static String[] getPlayPresets(ContextWrapper context) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        // Presets are stored one per line. split without a limit drops trailing empty entries, and
        // an empty stored string splits into [""].
        String[] presets = prefs.getString("playPresets","").split("\n");
        // Turns the [""] produced by an empty stored string into an empty array, so callers never
        // see a single blank preset.
        if(presets[0].isEmpty()) presets = new String[]{};
        return presets; }

    public static void setPlayPresets(String[] parts) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playPresets", Tools.concatStrings(parts, "\n"));
        editor.apply();
    }

    public static String getPlayGamesToday() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getString("playGamesToday","");
    }

    public static void setPlayGamesToday(String games) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playGamesToday", games);
        editor.apply();
    }

    public static int getPlaySubSelectionMode() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The mode defaults to 1 when nothing is stored, unlike the other int play settings, which
        // default to 0.
        return prefs.getInt("playSubSelectionMode", 1);
    }

    public static void setPlaySubSelectionMode(int mode) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playSubSelectionMode", mode);
        editor.apply();
    }

    public static String getPlayTenseSelection(ContextWrapper context, String subL, String def) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        // The key is the fixed prefix plus subL, so each subL keeps its own selection. The def
        // value is returned when that key is unset.
        return prefs.getString("playTenseSelection"+subL, def);
    }

    public static void setPlayTenseSelection(ContextWrapper context, String selection, String subL) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playTenseSelection" + subL, selection);
        editor.apply();
    }

    public static String getPlayPersonSelection(ContextWrapper context, String subL, String def) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        return prefs.getString("playPersonSelection"+subL, def);
    }

    public static void setPlayPersonSelection(ContextWrapper context, String selection, String subL) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playPersonSelection" + subL, selection);
        editor.apply();
    }

    public static boolean getPlayShowScore() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playShowScore",true);
    }

    public static boolean getPlayJustIrregular() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playJustIrregular",false);
    }

    public static boolean getPlayColorIrregular() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playColorIrregular",true);
    }

    public static boolean getPlayShowInfinitive() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playShowInfinitive",false);
    }

    public static boolean getPlayExclSoonDue() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playExclSoonDue",false);
    }

    public static boolean getPlayAllowLongCards() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playAllowLongCards",false);
    }

    public static int getPlayEnableAutoRead() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playEnableAutoRead",0);
    }

    public static void setPlayEnableAutoRead(int set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playEnableAutoRead", set);
        editor.apply();
    }

    public static void setPlayShowScore(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playShowScore",set);
        editor.apply();
    }

    public static void setPlayJustIrregular(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playJustIrregular",set);
        editor.apply();
    }

    public static void setPlayColorIrregular(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playColorIrregular",set);
        editor.apply();
    }

    public static void setPlayShowInfinitive(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playShowInfinitive",set);
        editor.apply();
    }

    public static void setPlayExclSoonDue(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playExclSoonDue",set);
        editor.apply();
    }

    public static void setPlayAllowLongCards(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playAllowLongCards",set);
        editor.apply();
    }

    public static void setPlaySameWordType(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playSameWordType",set);
        editor.apply();
    }

    public static int getPlayDirection() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playDirection",0);
    }

    public static void setPlayDirection(int direction) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playDirection",direction);
        editor.apply();
    }

    public static int getPlayGrouping() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playGrouping",0);
    }

    public static void setPlayGrouping(int grouping) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playGrouping",grouping);
        editor.apply();
    }

    public static int getPlayAnswerDelay() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playAnswerDelay",0);
    }

    public static void setPlayAnswerDelay(int delay) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playAnswerDelay",delay);
        editor.apply();
    }

    public static int getPlayListenDelay() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playListenDelay",15);
    }

    public static void setPlayListenDelay(int delay) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playListenDelay",delay);
        editor.apply();
    }

    public static int sJingleLoudness;
    public static int getPlayJingleLoudness() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // Reading also refreshes the cached sJingleLoudness. The value defaults to 75 when unset.
        sJingleLoudness = prefs.getInt("playJingleLoudness",75);
        return sJingleLoudness;
    }

    public static void setPlayJingleLoudness(int loud) {
        sJingleLoudness = loud;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playJingleLoudness",loud);
        editor.apply();
    }

    public static int getPlayFlipLoudness() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playFlipLoudness",75);
    }

    public static void setPlayFlipLoudness(int loud) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playFlipLoudness",loud);
        editor.apply();
    }

    public static int getPlayRounds() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playRounds",0);
    }

    public static void setPlayRounds(int mode) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playRounds",mode);
        editor.apply();
    }

    public static int getPlayDifficulty() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playDifficulty",0);
    }

    public static void setPlayDifficulty(int dif) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playDifficulty",dif);
        editor.apply();
    }

    public static int getPlayNumberMeDifficulty() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playNumberMeDifficulty",0);
    }

    public static void setPlayNumberMeDifficulty(int dif) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playNumberMeDifficulty",dif);
        editor.apply();
    }

    public static int getPlayFontSize() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The default is the fifth entry (index 4) of node_list_font_size_values. That array must
        // have at least five entries, and that entry must parse as an int, or a
        // NumberFormatException or an index exception is thrown.
        return prefs.getInt("playFontSize", Integer.parseInt(mContext.getResources().getStringArray(R.array.node_list_font_size_values)[4]));
    }

    public static void setPlayFontSize(int size) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playFontSize",size);
        editor.apply();
    }

    public static boolean getPlayShowFlagsInCorner() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getBoolean("playShowFlagsInCorner",false);
    }

    public static void setPlayShowFlagsInCorner(boolean set) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playShowFlagsInCorner",set);
        editor.apply();
    }

    public static int getPlayGameSelected() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getInt("playGameSelected",0);
    }

    public static void setPlayGameSelected(int game) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("playGameSelected",game);
        editor.apply();
    }

    public static int[] getPlaySurpriseMeList() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The stored list is tab-separated. The -1 limit keeps empty fields, so any empty field
        // other than the first reaches parseInt and throws NumberFormatException.
        String[] parts = prefs.getString("playSurpriseMeList", "").split("\t", -1);
        // Nothing stored means an empty string, which splits into [""]. In that case the default
        // list {0,1} is returned.
        if(parts[0].equals("")) {return new int[]{0,1}; }
        int[] ret = new int[parts.length];
        for (int i=0; i<parts.length; i++) {
            ret[i] = Integer.parseInt(parts[i]); }
        return ret;
    }

    public static void setPlaySurpriseMeList(int[] list) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // Each entry is written with a leading tab, and substring(1) removes the first one, e.g.
        // {2,5} becomes "2\t5". An empty list leaves nothing to remove, so callers pass at least
        // one game.
        for(int game: list) {
            sb.append("\t").append(game); }
        editor.putString("playSurpriseMeList", sb.substring(1));
        editor.apply();
    }

    public static String getPlayLanguage() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getString("playLanguage","");
    }

    public static void setPlayLanguage(String lang) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("playLanguage",lang);
        editor.apply();
    }

    public static int[] getPlayHighScores(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The key combines the prefix, gameId and forPra, e.g. gameId 3 with forPra true gives
        // "playHighScores3true". The default "0" gives one zero score.
        String[] parts = prefs.getString("playHighScores"+gameId+forPra, "0").split("\n", -1);
        // The result always has exactly nr entries. Extra stored values are ignored, and missing
        // ones become 0. For example, stored "90\n40" with nr 3 gives {90,40,0}.
        int[] ret = new int[nr];
        for (int i=0; i<nr; i++) {
            if (i < parts.length) {
                ret[i] = Integer.parseInt(parts[i]);
            } else {
                ret[i] = 0; } }
        return ret;
    }

    public static void setPlayHighScores(boolean forPra, int gameId,int[] list,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // At most nr entries are saved, and each is prefixed with "\n" before the first newline is
        // cut off. An empty list or nr of 0 or less leaves nothing to cut.
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScores"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreDifficulties(boolean forPra, int gameId, int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The same key scheme and "0" default as the high scores apply. Index i here lines up with
        // index i of the scores list.
        String[] parts = prefs.getString("playHighScoreDifficulties"+gameId+forPra, "0").split("\n", -1);
        int[] ret = new int[nr];
        for (int i=0; i<nr; i++) {
            if (i < parts.length) {
                ret[i] = Integer.parseInt(parts[i]);
            } else {
                ret[i] = 0; } }
        return ret;
    }

    public static void setPlayHighScoreDifficulties(boolean forPra, int gameId, int[] list, int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // Entries are written in the same newline format and with the same nr limit as
        // setPlayHighScores, so scores and difficulties stay aligned by index.
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScoreDifficulties"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreRounds(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The same key scheme, default and padding to nr as the other per-game lists apply. A
        // non-numeric entry throws NumberFormatException.
        String[] parts = prefs.getString("playHighScoreRounds"+gameId+forPra, "0").split("\n", -1);
        int[] ret = new int[nr];
        for (int i=0; i<nr; i++) {
            if (i < parts.length) {
                ret[i] = Integer.parseInt(parts[i]);
            } else {
                ret[i] = 0; } }
        return ret;
    }

    public static void setPlayHighScoreRounds(boolean forPra, int gameId, int[] list, int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // At most nr entries are saved, newline-separated, with the same prefix-and-cut step as
        // the score setters.
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScoreRounds"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayGameStats(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // Stats use the same per-game key scheme and are padded with zeros or truncated to exactly
        // nr entries.
        String[] parts = prefs.getString("playGameStats"+gameId+forPra, "0").split("\n", -1);
        int[] ret = new int[nr];
        for (int i=0; i<nr; i++) {
            if (i < parts.length) {
                ret[i] = Integer.parseInt(parts[i]);
            } else {
                ret[i] = 0; } }
        return ret;
    }

    public static void setPlayGameStats(boolean forPra, int gameId,int[] list,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        StringBuilder sb = new StringBuilder();
        // At most nr stats are written, joined by "\n", with the leading separator removed by
        // substring(1).
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playGameStats"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static String[] getPlayHighScoreNames(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // Names default to "", which splits into [""]. The -1 limit keeps empty names, so blank
        // entries keep their index.
        String[] ret = prefs.getString("playHighScoreNames"+gameId+forPra, "").split("\n", -1);
        // Shorter lists are padded with "" up to nr. Unlike the int lists, a stored list longer
        // than nr is returned in full rather than truncated.
        while (ret.length<nr) {
            ret = Tools.appendStrings(ret, ""); }
        return ret;
    }
}
