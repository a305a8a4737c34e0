package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Process-wide settings kept in static fields and mirrored to the SharedPreferences from
 * _PrefPage.getPrefs. Each setter assigns the field first, so code in this process sees the new
 * value at once. It then persists it with apply(), which updates the in-memory preferences
 * immediately and writes to disk in the background.
 */
public class Settings {

    /**
     * Setters without a context parameter use this field. So getSyncPath, getEulaAccepted,
     * readInitialContextHelpFlags, setHasDefaultBeginnerStack or setIssuesWithTTSinBM must have
     * run first. Setters with resource keys call mContext.getString and throw a
     * NullPointerException while it is null.
     */
    public static ContextWrapper mContext;
    public static boolean sEnablePlaySteps;
    public static boolean sEnableTips = true;
    public static boolean sUseQuickStart = true;
    public static boolean sEulaAccepted = true;
    public static int sSyncMode;
    public static int sSkipActivationDays = 0;
    public static int sLastReviewDay = -1;
    public static int sReviewAheadDay = -1;
    public static int sReviewBonusLastDay = -1;
    public static int sReviewBonusFirstDay = -1;
    /**
     * Describes the same order as sOrderBy below. setSortConfig and setOrderBy don't update each
     * other, so callers must keep the pair consistent.
     */
    public static String sSortConfig = "NONE=Field1;NONE=Field2;ASC=Parent;ASC=Node";
    /**
     * SQL ORDER BY fragment with case-insensitive collation.
     */
    public static String sOrderBy = "Parent COLLATE NOCASE ASC , Node COLLATE NOCASE ASC";
    public static String sInsertTexts = "";
    static String sClozeHints;
    public static String sSyncPath;
    public static String sArticleList = "";
    public static String sPSDefLangAct;
    public static String sPSDefLangPass;
    public static String sPSTypeItLang;
    public static String sPSSpellMeLang;
    public static String sPSFullKbLang;
    public static String sPSFullSpellMeLang;
    public static String sPSDrawItLang;
    public static String sPSLangOther;
    public static String sPSOther;
    public static int sCommittedToday = 0;
    public static int sManCommittedToday = 0;
    /**
     * Three 64-bit words form one set of 192 help flags: 0-63 here, 64-127 in the second word and
     * 128-191 in the third. -1 has every bit set, so every flag tests true until it is cleared;
     * readInitialContextHelpFlags uses the same default.
     */
    public static long sInitialContextHelpFlags = -1;
    public static long sInitialContextHelpFlags2 = -1;
    public static long sInitialContextHelpFlags3 = -1;
    /**
     * -1 sets all 64 bits, so every general flag tests true until this field is assigned.
     */
    public static long sGeneralFlags = -1;
    public static Boolean sNightMode = null;	// tri-state: null=automatic, true/false=manually set
    public static boolean sSaveNightMode = false;
    public static boolean isStarterMode = false;
    public static boolean isTourModeBMWoTopics = false;
    public static boolean isTourModeBMCore = false;
    public static int sTourStepBM = 0;
    public static boolean sTour2ndSkipBM = false;
    public static String mSdPath;
    public static String sDefLabelImage;
    public static String sDefOccludeImage;
    public static String sDefDragMap;
    public static String sDragMapPrefs;
    public static int sDefaultAnnotation;
    public static String[][] sStarterNames;
    public static boolean[][] sStarterSelection;
    public static String sPupilPassword;
    public static String sPupilEmail;
    static boolean sIssuesWithTTSinBM;
    static boolean sHasDefaultBeginnerStack;
    static int sProgressYesterdayCanHaveGraceCounter;

    /**
     * The mode is stored as a string, so readers of sync_mode_key must parse it back to an int.
     */
    static public void setSyncMode(int syncMode) {
        sSyncMode = syncMode;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.sync_mode_key), String.valueOf(syncMode));
        editor.apply();
    }

    static public void setSyncPath(String path) {
        sSyncPath = path;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.sync_path_key), path);
        editor.apply();
    }
    
    public static String getSyncPath(ContextWrapper context) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        String syncPath = prefs.getString(context.getString(R.string.sync_path_key), "");
		// An empty stored path falls back to mSdPath + "/Sync". The fallback is not written back,
		// so it follows later changes of mSdPath.
		return syncPath.isEmpty()? mSdPath + "/Sync": syncPath;
    }

    /**
     * Normalizes to a leading slash and no single trailing slash, e.g. "Cards/" becomes "/Cards".
     * Only one trailing slash is removed, so "/a//" becomes "/a/", and "/" stays "/". An empty
     * path is returned unchanged; path must not be null.
     */
    public static String checkSyncPath(String path) {
		if (!path.isEmpty()) {
			if (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if (!path.startsWith("/"))
				path = "/" + path;
		}
    	return path;
    }

    public static void setPupilPassword(String pupilPassword) {
        sPupilPassword = pupilPassword;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.pupil_password_key), pupilPassword);
        editor.apply();
    }

    public static void setPupilEmail(String pupilEmail) {
        sPupilEmail = pupilEmail;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.pupil_email_key), pupilEmail);
        editor.apply();
    }

    public static void setLastReviewDay(int day) {
		sLastReviewDay = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // This key and the other literal keys below must match the readers of these preferences.
        // Renaming one orphans the values already stored under the old name.
        editor.putInt("lastReviewDay", day);
        editor.apply();
    }

    public static void setReviewAheadDay(int day) {
		sReviewAheadDay = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("reviewAheadDay", day);
        editor.apply();
    }
    public static void setReviewBonusLastDay(int day) {
		sReviewBonusLastDay = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("reviewBonusLastDay", day);
        editor.apply();
    }

    public static void setReviewBonusFirstDay(int day) {
		sReviewBonusFirstDay = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("reviewBonusFirstDay", day);
        editor.apply();
    }

    public static void setCommittedToday(int day) {
		sCommittedToday = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("committedToday", day);
        editor.apply();
    }

    public static void setManCommittedToday(int day) {
		sManCommittedToday = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("manCommittedToday", day);
        editor.apply();
    }

    public static void setEnablePlaySteps(boolean enablePlaySteps) {
		sEnablePlaySteps = enablePlaySteps;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mContext.getString(R.string.enable_play_steps_key), enablePlaySteps);
        editor.apply();
    }

    /**
     * Sets mContext as a side effect, so later context-free setters can use it.
     */
    public static void setHasDefaultBeginnerStack(ContextWrapper context, boolean hasDefaultBeginnerStack) {
    	mContext = context;
		sHasDefaultBeginnerStack = hasDefaultBeginnerStack;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasDefaultBeginnerStack", hasDefaultBeginnerStack);
        editor.apply();
    }

    /**
     * Sets mContext as a side effect, like setHasDefaultBeginnerStack.
     */
    public static void setIssuesWithTTSinBM(ContextWrapper context, boolean issuesWithTTSinBM) {
    	mContext = context;
		sIssuesWithTTSinBM = issuesWithTTSinBM;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("issuesWithTTSinBM", issuesWithTTSinBM);
        editor.apply();
    }

    public static void setUseQuickStart(boolean useQuickStart) {
		sUseQuickStart = useQuickStart;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mContext.getString(R.string.use_quick_start_key), useQuickStart);
        editor.apply();
    }

    public static void setPSDefLangAct(String defLang) {
		sPSDefLangAct = defLang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_def_lang_act_key), defLang);
        editor.apply();
    }

    public static void setPSDefLangPass(String defLang) {
    	sPSDefLangPass = defLang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_def_lang_pass_key), defLang);
        editor.apply();
    }

    public static void setPSTypeItLang(String defLang) {
    	sPSTypeItLang = defLang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_type_it_lang_key), defLang);
        editor.apply();
    }

    public static void setPSSpellMeLang(String lang) {
    	sPSSpellMeLang = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_spell_me_lang_key), lang);
        editor.apply();
    }

    public static void setPSFullKbLang(String lang) {
    	sPSFullKbLang = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_full_kb_lang_key), lang);
        editor.apply();
    }

    public static void setPSFullSpellMeLang(String lang) {
    	sPSFullSpellMeLang = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_full_spell_me_lang_key), lang);
        editor.apply();
    }

    public static void setPSDrawItLang(String lang) {
    	sPSDrawItLang = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_draw_it_lang_key), lang);
        editor.apply();
    }

    public static void setPSLangOther(String lang) {
    	sPSLangOther = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_lang_other_key), lang);
        editor.apply();
    }

    public static void setPSOther(String lang) {
    	sPSOther = lang;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mContext.getString(R.string.ps_other_key), lang);
        editor.apply();
    }

    public static void setTourStepBM(ContextWrapper context, int step) {
    	sTourStepBM = step;
    	int nBeginTopics = 4;
        // Both flags are derived from isStarterMode as it is at this call, so set starter mode
        // first. Step 3 gives isTourModeBMWoTopics true and isTourModeBMCore false; step 4 and
        // later give both false.
        isTourModeBMWoTopics = (step < nBeginTopics) && isStarterMode;
        isTourModeBMCore = isStarterMode && (step <= 2);
    	sTour2ndSkipBM = false;
        // Uses the passed context and leaves mContext unchanged.
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Stored as a string, not an int, so readers of this key must parse it.
        editor.putString("tourStepBM", String.valueOf(step));
        editor.apply();
    }

    public static void setSkipActivationDays(ContextWrapper context, int skipActivationDays) {
    	sSkipActivationDays = skipActivationDays;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Stored as a string, so readers of this key must parse it back to an int.
        editor.putString(context.getString(R.string.skip_activation_days_key), String.valueOf(skipActivationDays));
        editor.apply();
    }

    /**
     * Evaluated live, so it covers steps 0-2 like isTourModeBMCore but follows later changes of
     * isStarterMode.
     */
    static boolean isStarterDayMode() {
		// starter mode and still before the third tour step
		int nBeginLearn = 3;
        return isStarterMode && (sTourStepBM < nBeginLearn);
    }

    /**
     * With a manual setting, that value wins. With automatic on Android 10 (Q) and later, the
     * current system night mode decides. Earlier versions always give false. The result is also
     * cached in sSaveNightMode.
     */
    public static boolean getNightMode(Context context) {
    	if (sNightMode != null)
    		sSaveNightMode = sNightMode;
    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int currentNightMode = context.getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK;
			// UI_MODE_NIGHT_UNDEFINED matches neither case and keeps the previous sSaveNightMode.
			switch (currentNightMode) {
				case Configuration.UI_MODE_NIGHT_NO:
					sSaveNightMode = false;
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					sSaveNightMode = true;
					break;
			}
		} else
			sSaveNightMode = false;
    	return sSaveNightMode;
    }

    /**
     * Automatic (null) needs the system night mode of Q and later. On older versions it is stored
     * as false instead.
     */
    public static void setNightMode(Boolean nightMode) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && nightMode == null)
    		nightMode = false;
		sNightMode = nightMode;
		// For null, sSaveNightMode keeps its previous value until getNightMode recomputes it.
		if (nightMode != null)
			sSaveNightMode = nightMode;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();

		// store tri-state as string because boolean and int don't accept null
        editor.putString("nightMode2", String.valueOf(nightMode));
        editor.apply();
    }

    public static void setEnableTips(boolean enable) {
		sEnableTips = enable;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mContext.getString(R.string.enable_tips_key), enable);
        editor.apply();
    }

    public static void setSortConfig(String cfg) {
		sSortConfig = cfg;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sortConfig", cfg);
        editor.apply();
	}

    public static void setOrderBy(String orderBy) {
		sOrderBy = orderBy;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("orderBy", orderBy);
        editor.apply();
	}

	public static void setEulaAccepted(boolean eulaAccepted) {
		sEulaAccepted = eulaAccepted;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("eulaAccepted", eulaAccepted);
		editor.apply();
	}

	/**
	 * Reads from storage rather than the cached field. When the key was never written, true is
	 * returned.
	 */
	public static boolean getEulaAccepted(ContextWrapper context) {
		mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sEulaAccepted = prefs.getBoolean("eulaAccepted", true);
		return sEulaAccepted;
	}

	public static void setInsertTexts(String texts) {
		sInsertTexts = texts;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("insertTexts", texts);
        editor.apply();
	}

	public static void setClozeHints(String clozeHints) {
		sClozeHints = clozeHints;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("clozeHints", clozeHints);
        editor.apply();
	}

	public static void setDefLabelImage(String defLabelImage) {
		sDefLabelImage = defLabelImage;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defLabelImage", defLabelImage);
        editor.apply();
    }

    public static void setDefOccludeImage(String defOccludeImage) {
		sDefOccludeImage = defOccludeImage;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defOccludeImage", defOccludeImage);
        editor.apply();
    }

    public static void setDefDragMap(String defDragMap) {
		sDefDragMap = defDragMap;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("defDragMap", defDragMap);
        editor.apply();
    }

    public static void setDragMapPrefs(String dragMapPrefs) {
		sDragMapPrefs = dragMapPrefs;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dragMapPrefs", dragMapPrefs);
        editor.apply();
    }

	public static void setDefaultAnnotation(int defaultAnnotation) {
		sDefaultAnnotation = defaultAnnotation;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("defaultAnnotation", defaultAnnotation);
        editor.apply();
    }

	public static void setProgressYesterdayCanHaveGraceCounter(int counter) {
		sProgressYesterdayCanHaveGraceCounter = counter;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("progressYesterdayCanHaveGraceCounter", counter);
        editor.apply();
    }

    /**
     * Persisted as a single string built by Tools.concatStrings with "\n" and "," as separators.
     */
    public static void setStarterNames(String[][] names) {
		sStarterNames = names;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("beginnerNames", Tools.concatStrings(names, "\n", ","));
        editor.apply();
    } 

    /**
     * Persisted as a single string built by Tools.boolean2DToString.
     */
    public static void setStarterSelection(boolean[][] selections) {
		sStarterSelection = selections;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("beginnerSelection", Tools.boolean2DToString(selections));
        editor.apply();
    } 

    public static void setArticleList(String articleList) {
		sArticleList = articleList;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("articleList", articleList);
        editor.apply();
    }

    /**
     * Maps a flag number to a word and a bit, e.g. 70 is bit 6 of the second word and 130 is bit 2
     * of the third.
     */
    public static boolean testInitialContextHelpFlag(int flag) {
    	boolean run;
    	if (flag < 64)
    		run = (((long)1 << flag) & sInitialContextHelpFlags) != 0;
    	else if (flag < 128)
    		run = (((long)1 << (flag - 64)) & sInitialContextHelpFlags2) != 0;
    	else
    		run = (((long)1 << (flag - 128)) & sInitialContextHelpFlags3) != 0;
        return run;
    }

    /**
     * Tests every entry and ORs the results. An empty array gives false.
     */
    public static boolean testAnyInitialContextHelpFlag(int[] flags) {
    	boolean run = false;
    	for (int f: flags)
    		run |= testInitialContextHelpFlag(f);
        return run;
    }

    /**
     * A negative flag clears all 192 bits at once. All three words are rewritten on every call,
     * whichever one changed.
     */
    public static void clearInitialContextHelpFlag(int flag) {
    	if (flag >= 0) {
	    	if (flag < 64)
	    		sInitialContextHelpFlags &= ~((long)1 << flag);
	    	else if (flag < 128)
	    		sInitialContextHelpFlags2 &= ~((long)1 << (flag - 64));
	    	else
	    		sInitialContextHelpFlags3 &= ~((long)1 << (flag - 128));
    	} else
    		sInitialContextHelpFlags = sInitialContextHelpFlags2 = sInitialContextHelpFlags3 = 0;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("initialContextHelpFlagsLong", sInitialContextHelpFlags);
        editor.putLong("initialContextHelpFlagsLong2", sInitialContextHelpFlags2);
        editor.putLong("initialContextHelpFlagsLong3", sInitialContextHelpFlags3);
        editor.apply();
    }

    /**
     * Needs an array of at least three entries, in word order; entries past the third are ignored.
     */
    public static void setAllInitialContextHelpFlags(long[] flags) {
		sInitialContextHelpFlags = flags[0];
		sInitialContextHelpFlags2 = flags[1];
		sInitialContextHelpFlags3 = flags[2];
	    SharedPreferences prefs = _PrefPage.getPrefs(mContext);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("initialContextHelpFlagsLong", sInitialContextHelpFlags);
	    editor.putLong("initialContextHelpFlagsLong2", sInitialContextHelpFlags2);
	    editor.putLong("initialContextHelpFlagsLong3", sInitialContextHelpFlags3);
	    editor.apply();
    }

    /**
     * Each flag is persisted by its own apply(), so n flags mean n preference writes.
     */
    public static void setInitialContextHelpFlags(int[] flags) {
    	for (int f: flags)
    		setInitialContextHelpFlag(f);
    }

    /**
     * Same per-flag persisting as setInitialContextHelpFlags; a negative entry clears everything.
     */
    public static void clearInitialContextHelpFlags(int[] flags) {
    	for (int f: flags)
    		clearInitialContextHelpFlag(f);
    }

	/**
	 * Uses the same word and bit mapping as testInitialContextHelpFlag.
	 */
	public static void setInitialContextHelpFlag(int flag) {
		if (flag < 64)
			sInitialContextHelpFlags |= ((long)1 << flag);
		else if (flag < 128)
			sInitialContextHelpFlags2 |= ((long)1 << (flag - 64));
		else
			sInitialContextHelpFlags3 |= ((long)1 << (flag - 128));
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("initialContextHelpFlagsLong", sInitialContextHelpFlags);
		editor.putLong("initialContextHelpFlagsLong2", sInitialContextHelpFlags2);
		editor.putLong("initialContextHelpFlagsLong3", sInitialContextHelpFlags3);
		editor.apply();
	}

	/**
	 * A missing key reads as -1, all bits set, matching the static defaults of the three words.
	 */
	public static void readInitialContextHelpFlags(ContextWrapper context) {
		mContext = context;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sInitialContextHelpFlags = prefs.getLong("initialContextHelpFlagsLong", -1L);	// default bit mask: 0xffffffff ffffffff
		sInitialContextHelpFlags2 = prefs.getLong("initialContextHelpFlagsLong2", -1L);	// default bit mask: 0xffffffff ffffffff
		sInitialContextHelpFlags3 = prefs.getLong("initialContextHelpFlagsLong3", -1L);	// default bit mask: 0xffffffff ffffffff
    }

    /**
     * Only one 64-bit word backs these flags, unlike the three words of the context help flags.
     */
    public static boolean testGeneralFlag(int flag) {
        return (sGeneralFlags & ((long)1 << flag)) != 0;
    }

    public static boolean testAnyGeneralFlag(int[] flags) {
    	boolean run = false;
    	for (int f: flags)
    		run |= testGeneralFlag(f);
        return run;
    }

}
