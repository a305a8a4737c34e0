package com.SeldeVo.MemorionV2;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * Holds each setting in a static field and writes it through to the SharedPreferences returned by
 * _PrefPage.getPrefs(mContext). Most getters re-read storage and refresh the field, so mContext
 * must be set before any method here is called.
 */
public class Settings {

    public static int sStackIcons = 0;
    public static int sButtonTexts = 0;
    public static int sHapticFeedback = 0;
    public static int sTtsMode;
    public static boolean sEnableAutoRead;
    public static String sCurrUser;
    public static String sDefaultUser;
    public static ContextWrapper mContext;
    public static String sVolunteersCode = "";

    public static String sBookmarkedList;

    static String[] sReaderHistory;

    public static void setPlayHighScoreNames(boolean playMirror, int userMode, String[] names, int num) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        String joinedNames = "";
        for (int i = 0; i < names.length ; i ++) {
            if (i >= num) break;
            joinedNames += "\n" + names[i];
        }
        // substring(1) drops the leading "\n" from the first entry, so at least one name must be
        // joined. Empty names or num <= 0 makes substring(1) throw. The key combines mode and
        // flag, for example userMode 2 and playMirror true give "playHighScoreNames2true".
        editor.putString("playHighScoreNames"+userMode + playMirror, joinedNames.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreDates(boolean playMirror, int userMode, int num) {
        // A missing key reads as "0", so every slot comes back 0.
        String sRecord = _PrefPage.getPrefs(mContext).getString("playHighScoreDates"+userMode +playMirror, "0");
        String[] recordBreakdown = sRecord.split("\n", -1);
        int[] record = new int[num];
        for (int j=0; j < num; j++) {
            // Slots past the stored count are filled with 0. For example, stored "5\n7" with num 4
            // gives [5, 7, 0, 0].
            if (j < recordBreakdown.length) {
                record[j] = Integer.parseInt(recordBreakdown[j]);
            } else {
                record[j] = 0;
            }
        }
        return record;
    }

    public static void setPlayHighScoreDates(boolean playMirror, int userMode, int[] dateVals, int num) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        String joinedDates = "";
        for (int i = 0; i < dateVals.length; i ++) {
            if (i >= num) break;
            joinedDates += "\n" + dateVals[i];
        }
        // Same leading-separator rule as the names: dateVals must be non-empty and num at least 1.
        editor.putString("playHighScoreDates"+userMode + playMirror, joinedDates.substring(1));
        editor.apply();
    }

    public static String getAutoCommitsFulfilled() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getString("autoCommitsFulfilled", "");
    }

    public static void addToAutoCommitsFulfilled(String autoCommit) {
        String autoCommitsFulfilled = getAutoCommitsFulfilled();
        // Entries are newline-separated. A value counts as present when it is followed by "\n"
        // (any non-last entry) or ends the string (the last entry), so it is not appended twice.
        if (autoCommitsFulfilled.indexOf(autoCommit + "\n") < 0 && !autoCommitsFulfilled.endsWith(autoCommit)) {
            // The first entry gets no separator, so the stored list never starts with "\n".
            String autoCommitsNew = autoCommitsFulfilled.equals("") ? autoCommit : autoCommitsFulfilled + "\n" + autoCommit;
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.putString("autoCommitsFulfilled", autoCommitsNew);
            editor.apply();
        }
    }

    public static void setAutoCommitsFulfilled(String sAutoCommitsFulfilled) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("autoCommitsFulfilled", sAutoCommitsFulfilled);
        editor.apply();
    }

    public static boolean getEnableAutoRead() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        try {
            // getBoolean throws if the key holds a non-boolean value. The handler removes it and
            // stores true, the same default used when the key is absent.
            sEnableAutoRead = prefs.getBoolean(mContext.getString(R.string.auto_read_key), true);
        } catch (Exception e) {
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.remove(mContext.getString(R.string.auto_read_key));
            editor.apply();
            setEnableAutoRead(true);
        }
        return sEnableAutoRead;
    }

        public static void setEnableAutoRead(boolean sEnableAutoRead1) {
            sEnableAutoRead = sEnableAutoRead1;
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.putBoolean(mContext.getString(R.string.auto_read_key), sEnableAutoRead1);
            editor.apply();
        }

    public static void setTtsMode(int sTtsMode1) {
        sTtsMode = sTtsMode1;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        // Stored as a string, not an int. Whoever reads this key must parse it, as getStackIcons
        // does for its key.
        editor.putString(mContext.getString(R.string.tts_mode_key), String.valueOf(sTtsMode));
        editor.apply();
    }

    public static int sInitUserMode;

    public static void setInitUserMode(int sInitUserMode) {
        Settings.sInitUserMode = sInitUserMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("initUserMode", String.valueOf(sInitUserMode));
        editor.apply();
    }
    public static String sRecommendations = "";

    public static void setRecommendations(String sRecommendations) {
        Settings.sRecommendations = sRecommendations;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("recommendations", sRecommendations);
        editor.apply();
    }

    public static String[] getRecommendations(boolean runPlayback) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);

        // The default has three entries, so a fresh install passes the length check below.
        sRecommendations = prefs.getString("recommendations", "0\n0\n0");

        String[] recs = sRecommendations.split("\n", -1);
        // recs[1] is the splash index. Three entries are required before it is read.
        if (recs.length > 2 && runPlayback) {
            int splashIndex = Integer.parseInt(recs[1]);
            // Holders of a bonus code get a later splash, capped at the last one.
            if (Tools.findInStrings(Constants.BONUS_CODES, sVolunteersCode) >= 0) {
                splashIndex += 4;
                // Only the returned array changes; the stored string and sRecommendations keep the
                // unadjusted index. For example, stored 3 becomes 7, then is lowered to
                // SPLASH_IDS.length - 1 if that is smaller.
                recs[1] = String.valueOf(Math.min(splashIndex, Constants.SPLASH_IDS.length - 1));
            }
        }
        return recs;
    }

    public static void setReaderHistory(String[] sReaderHistory) {
        Settings.sReaderHistory = sReaderHistory;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("readerHistory", Tools.concatStrings(sReaderHistory, "\n"));
        editor.apply();
    }

    public static String[] getReaderHistory() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // split without a limit drops trailing empty entries. An empty stored string still yields
        // a one-element array holding "".
        sReaderHistory = prefs.getString("readerHistory", "").split("\n");
        sReaderHistory = Tools.removeFromStrings(sReaderHistory, " ");
        return sReaderHistory;
    }

    public static int getStackIcons() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String sStackIcons1 = prefs.getString(mContext.getString(R.string.stack_icons_key), String.valueOf(0));
        // The value is kept as a string, so a non-numeric entry makes parseInt throw
        // NumberFormatException.
        sStackIcons = Integer.parseInt(sStackIcons1);
        return sStackIcons;
    }

    public static int getButtonTexts() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String sButtonTexts1 = prefs.getString(mContext.getString(R.string.button_texts_key), String.valueOf(0));
        // Same string-stored, parseInt-read rule as stack icons.
        sButtonTexts = Integer.parseInt(sButtonTexts1);
        return sButtonTexts;
    }

    public static void setHapticFeedback(int sHapticFeedback1) {
        sHapticFeedback = sHapticFeedback1;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.haptic_feedback_key), String.valueOf(sHapticFeedback));
        editor.apply();
    }

    public static HashSet<String> sNonReadableSet = new HashSet<>();

    public static void setCurrUser(String sCurrUser1) {
        sCurrUser = sCurrUser1;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("currUser", sCurrUser);
        editor.apply();
    }

    public static String getCurrUser() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sCurrUser = prefs.getString("currUser", "");
        return sCurrUser;
    }

    public static void setDefaultUser(String sDefaultUser1) {
        sDefaultUser = sDefaultUser1;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("defaultUser", sDefaultUser);
        editor.apply();
    }

    public static String getDefaultUser() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sDefaultUser = prefs.getString("defaultUser", "");
        return sDefaultUser;
    }

    public static void setBookmarkedList(String sBookmarkedList) {
        Settings.sBookmarkedList = sBookmarkedList;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("bookmarkedList", sBookmarkedList);
        editor.apply();
    }

    public static String getBookmarkedList() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sBookmarkedList = prefs.getString("bookmarkedList", "");
        return sBookmarkedList;
    }


    /**
     * Builds a new set instead of clearing the old one, so a reader holding the previous set never
     * sees it change. Splitting with -1 keeps empty pieces, and the check below drops them, so an
     * empty list gives an empty set.
     */
    private static void fillNonReadableSet() {

        sNonReadableSet = new HashSet<>();

        for (String name : getNonReadable().split(", ", -1)) {
            if (!name.isEmpty()) {
                sNonReadableSet.add(name);
            }
        }
    }

    public static String sLookupText;

    public static void setLookupText(String sLookupText) {
        Settings.sLookupText = sLookupText;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("lookupText", sLookupText);
        editor.apply();
    }

    public static String getLookupText() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sLookupText = prefs.getString("lookupText", "");
        return sLookupText;
    }

    public static String sSearchText;

    public static void setSearchText(String sSearchText) {
        Settings.sSearchText = sSearchText;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("searchText", sSearchText);
        editor.apply();
    }

    public static String getSearchText() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchText = prefs.getString("searchText", "");
        return sSearchText;
    }

    public static int sSearchMode;

    public static void setSearchMode(int sSearchMode) {
        Settings.sSearchMode = sSearchMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("searchMode", sSearchMode);
        editor.apply();
    }

    public static int getSearchMode() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // With no saved mode, 2 is used.
        sSearchMode = prefs.getInt("searchMode", 2);
        return sSearchMode;
    }

    public static boolean[] sSearchFields;

    public static void setSearchFields(boolean[] sSearchFields) {
        Settings.sSearchFields = sSearchFields;
        // The eight flags are stored as one bit mask.
        int sSearchFieldsSum = 0;
        // Bit i holds field i. For example, {true, false, true, false, ...} stores 1 + 4 = 5. The
        // array must have at least eight elements.
        for (int i = 0; i < 8; i++) {
            sSearchFieldsSum += sSearchFields[i] ? 1 << i : 0;
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("searchFields", sSearchFieldsSum);
        editor.apply();
    }

    public static boolean[] getSearchFields() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The default 255 has all eight bits set, so every field is searched until the user
        // changes it.
        int sSearchFieldsSum = prefs.getInt("searchFields", 255);
        sSearchFields = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // << binds tighter than &, so this tests sum & (1 << i).
            sSearchFields[i] = (sSearchFieldsSum & 1 << i) != 0;
        }
        return sSearchFields;
    }

    public static boolean sSearchCaseSensitive;

    public static void setSearchCaseSensitive(boolean sSearchCaseSensitive) {
        Settings.sSearchCaseSensitive = sSearchCaseSensitive;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("caseSensitive", sSearchCaseSensitive);
        editor.apply();
    }

    public static boolean getSearchCaseSensitive() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // With no saved value, the default follows Constants.IS_LG_DEVICE.
        sSearchCaseSensitive = prefs.getBoolean("caseSensitive", Constants.IS_LG_DEVICE);
        return sSearchCaseSensitive;
    }


    public static boolean sSearchOnePerFamily;

    public static void setSearchOnePerFamily(boolean sSearchOnePerFamily) {
        Settings.sSearchOnePerFamily = sSearchOnePerFamily;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("onePerFamily", sSearchOnePerFamily);
        editor.apply();
    }

    public static boolean getSearchOnePerFamily() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchOnePerFamily = prefs.getBoolean("onePerFamily", false);
        return sSearchOnePerFamily;
    }

    public static boolean sSearchIgnoreFormat;

    public static void setSearchIgnoreFormat(boolean sSearchIgnoreFormat) {
        Settings.sSearchIgnoreFormat = sSearchIgnoreFormat;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("ignoreFormat", sSearchIgnoreFormat);
        editor.apply();
    }

    public static boolean getSearchIgnoreFormat() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchIgnoreFormat = prefs.getBoolean("ignoreFormat", false);
        return sSearchIgnoreFormat;
    }

    public static boolean sSearchIgnoreCustom;

    public static void setSearchIgnoreCustom(boolean sSearchIgnoreCustom) {
        Settings.sSearchIgnoreCustom = sSearchIgnoreCustom;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("ignoreCustom", sSearchIgnoreCustom);
        editor.apply();
    }

    public static boolean getSearchIgnoreCustom() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchIgnoreCustom = prefs.getBoolean("ignoreCustom", false);
        return sSearchIgnoreCustom;
    }

    public static String sSearchIgnoreText;

    public static void setSearchIgnoreText(String sSearchIgnoreText) {
        Settings.sSearchIgnoreText = sSearchIgnoreText;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("ignoreText", sSearchIgnoreText);
        editor.apply();
    }

    public static String getSearchIgnoreText() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchIgnoreText = prefs.getString("ignoreText", "");
        return sSearchIgnoreText;
    }


    public static boolean sSearchSucceeded;

    public static void setSearchSucceeded(boolean sSearchSucceeded) {
        Settings.sSearchSucceeded = sSearchSucceeded;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("searchSucceeded", sSearchSucceeded);
        // commit() writes synchronously, so the value is stored before this method returns, unlike
        // the apply() calls elsewhere.
        editor.commit();
    }

    public static boolean getSearchSucceeded() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchSucceeded = prefs.getBoolean("searchSucceeded", true);
        return sSearchSucceeded;
    }

    public static boolean sUseShorthand;

    public static void setUseShorthand(boolean sUseShorthand) {
        Settings.sUseShorthand = sUseShorthand;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("useShorthand", sUseShorthand);
        // Synchronous write, as with searchSucceeded.
        editor.commit();
    }

    /**
     * Keeps one history per help page, newest first, separated by tabs. A search text containing a
     * tab would come back as two entries.
     */
    public static void addToHelpSearchHistory(String searchText2, int helpID) {
        String[] helpSearchHist = getHelpSearchHistory(helpID);

        String[] helpSearchHistNew;
        int futureIndexInHist = Tools.findInStrings(helpSearchHist, searchText2);
        // A new text goes to the front. The oldest entries are then dropped until at most ten
        // remain.
        if (futureIndexInHist < 0) { // not already in history
            helpSearchHistNew = Tools.insert(helpSearchHist, searchText2, 0);
            while (helpSearchHistNew.length > 10) {
                helpSearchHistNew = Tools.removeLastString(helpSearchHistNew);
            }
        } // end if not already in history
        else { // item already in history
            // A repeated text moves to the front, so the length stays the same and the entry is
            // never duplicated.
            helpSearchHistNew = Tools.remove(helpSearchHist, futureIndexInHist);
            helpSearchHistNew = Tools.insert(helpSearchHistNew, searchText2, 0);
        } // end else
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        // The key suffix comes from HELP_HIST_IDS, so helpID must be a valid index into it.
        editor.putString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], Tools.concatStrings(helpSearchHistNew, "\t"));
        editor.commit();
    } // end addToHelpSearchHistory

    public static void clearHelpSearchHistory(int helpID) {
        // Clearing stores a single empty entry. The reader drops empty entries, so the history
        // reads back as empty.
        String[] helpSearchHist = {""};
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], Tools.concatStrings(helpSearchHist, "\t"));
        editor.commit();
    }

    public static String[] getHelpSearchHistory(int helpID) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // The join-then-split round trip discards empty pieces. A list with nothing left still
        // splits to a one-element array holding "".
        String[] helpSearchHist = Tools.concatStringsRemoveNullsAndEmpties(prefs.getString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], "").split("\t"), "\t").split("\t");

        return helpSearchHist;
    } // end getHelpSearchHistory

    public static String[][] sStarterNames;
    public static boolean[][] sStarterSelection;

    /**
     * Cuts every row of the starter names and selections down to oldNumber columns. Only the first
     * row's length decides whether trimming happens, so every row must have at least oldNumber
     * entries.
     */
    static void fixStarterItems(int oldNumber) {
        try {
            // sStarterNames must already be loaded; a null array lands in the catch below.
            if (sStarterNames.length > 0 && sStarterNames[0].length > oldNumber) {
                String[][] namesNew = new String[sStarterNames.length][];
                for (int j = 0; j < sStarterNames.length; j++) {
                    namesNew[j] = new String[oldNumber];
                    for (int i = 0; i < oldNumber; i++) {
                        namesNew[j][i] = sStarterNames[j][i];
                    }
                }
                setStarterNames(namesNew);
            }

            if (sStarterSelection.length > 0 && sStarterSelection[0].length > oldNumber) {
                boolean[][] sStarterSelectionNew = new boolean[sStarterSelection.length][];
                for (int j = 0; j < sStarterSelection.length; j++) {
                    sStarterSelectionNew[j] = new boolean[oldNumber];
                    for (int i = 0; i < oldNumber; i++) {
                        sStarterSelectionNew[j][i] = sStarterSelection[j][i];
                    }
                }
                setStarterSelection(sStarterSelectionNew);
            }
        } catch (Exception e) {
            // The arrays are logged before the exception is handled. A failure while logging is
            // ignored so that handleException still runs.
            try {
                Tools.logProg(Tools.concatStringsChecksNull(sStarterNames, "_n_", "_t_"));
                Tools.logProg(Tools.boolean2DToString(sStarterSelection));
            } catch (Exception e2) {
            }
            Tools.handleException(e);
        }
    } // end fixStarterItems

    static String sClozeOverlapperDefault;
    static boolean sClozeOverlapperMoreSettings;

    public static void setClozeOverlapperDefault(String sClozeOverlapperDefault) {
        Settings.sClozeOverlapperDefault = sClozeOverlapperDefault;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("clozeOverlapperDefault", sClozeOverlapperDefault);
        editor.apply();
    }

    public static String getClozeOverlapperDefault() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        // With no saved value, the default comes from _ClozeAssistantPage.DEFAULT_W_OVERLAPPER.
        sClozeOverlapperDefault = prefs.getString("clozeOverlapperDefault", _ClozeAssistantPage.DEFAULT_W_OVERLAPPER);
        return sClozeOverlapperDefault;
    }

    public static void setClozeOverlapperMoreSettings(boolean sClozeOverlapperMoreSettings) {
        Settings.sClozeOverlapperMoreSettings = sClozeOverlapperMoreSettings;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("clozeOverlapperMoreSettings", sClozeOverlapperMoreSettings);
        editor.apply();
    }

    public static boolean getClozeOverlapperMoreSettings() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sClozeOverlapperMoreSettings = prefs.getBoolean("clozeOverlapperMoreSettings", false);
        return sClozeOverlapperMoreSettings;
    }


    public static void changeLastPlayTime() {
    }

    public static void changeLastLearnTime(CardNode cn) {
    }


}
