package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import java.util.HashMap;

/**
 * Static cache of preferences. Each setter updates its field and then writes the same value
 * through _PrefPage.getPrefs(mContext), so mContext must be assigned before any setter or
 * no-argument getter runs.
 */
public class Settings {
	public static ContextWrapper mContext;
	/**
	 * Appended to the keys of the change counters, timestamps, edit tasks and sync settings, so
	 * each user gets their own set of stored values. Changing this switches which set is written.
	 */
	public static String sCurrUser;  // shortcut to the 'current' user
	public static boolean sPreviewFormat = false;
	public static String mSdPath;

	// PREFERENCES (see also _PrefPage)
	public static int sMoFamily = 0;
	public static int sMoText;
 	public static int sMoTextCM = 4;
	public static int sMoProgress = 0;
	public static int sMoConfig = 0;
	public static int sMoTM = 0;
	public static int sScreenOrientation = 0;
	public static int sSmileyManUniqueDaysRef = 0;
	public static int sSmileyManCommittedRef = 0;
	public static int sUniqueDaysUsed = 0;
	public static int sUniqueStarterDays = 0;
	public static int sNextUniqueDayToShowFoM = 10;
	public static int sNumberOfRatings = 0;
	public static int sCountDownToShowRating = 0;
	public static int sLWUpdateStatus = 4;
	public static String sLanguageWizardConfig = "";
	public static String sGraphsConfig = "cardStatus,knowledge,dailyWorkload";
	public static boolean sShowBins = true;
	public static boolean sDragAndZoom = false;
	public static boolean sCummulative = false;
	public static boolean sLinkPlots = false;
	public static int sGraphSize = 0;
	public static long sLastChangeLearnTime;
	public static long sLastChangePlayTime;
	public static long sLastChangeEditTime;
	public static int sNChangeLearns;
	public static int sNChangePlays;
	public static int sNChangeEdits;
	public static long sLastChangeTime;
	public static long sLastSyncTo;
	public static long sLastSyncFrom;
	public static long sLastSyncChange;
	public static String sEditTasks;
    public static int sSyncChangeThreshold;
    public static int sNextSyncChangeThreshold;
    public static long sNextSyncChangeTimePoint;
	public static boolean sSingleHanded;

	public static int getMoFamily(Context context) {
		// List-style values are stored as strings, and the setters write them with "" + value so
		// they read back here. A non-numeric stored string makes parseInt throw
		// NumberFormatException.
		sMoFamily = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString(context.getString(R.string.mo_family_key), "0"));
		return sMoFamily;
	}

	public static int getMoConfig(Context context) {
		sMoConfig = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString(context.getString(R.string.mo_config_key), "0"));
		return sMoConfig;
	}

	public static int getMoTM(Context context) {
		// The default is 2, unlike the 0 default of the other getters.
		sMoTM = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString(context.getString(R.string.mo_tm_key), "2"));
		return sMoTM;
	}

	public static void setMoText(int moText) {
		sMoText = moText;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_text_key),"" + moText);
		editor.apply();
	}

	public static void setMoTextCM(int moTextCM) {
		sMoTextCM = moTextCM;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_text_cm_key),"" + moTextCM);
		editor.apply();
	}

	public static void setMoProgress(int moProgress) {
		sMoProgress = moProgress;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_progress_key),"" + moProgress);
		editor.apply();
	}


	public static void setMoFamily(int moFamily) {
		sMoFamily = moFamily;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_family_key),"" + moFamily);
		editor.apply();
	}

	public static void setMoConfig(int moConfig) {
		sMoConfig = moConfig;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_config_key),"" + moConfig);
		editor.apply();
	}

	public static void setMoTM(int moTM) {
		sMoTM = moTM;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString(mContext.getString(R.string.mo_tm_key),"" + moTM);
		editor.apply();
	}

	public static int getScreenOrientation(Context context) {
		// Uses a literal key, unlike the resource keys above. setScreenOrientation must use the
		// same literal.
		sScreenOrientation = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString("screenOrientation", "0"));
		return sScreenOrientation;
	}

	public static void setScreenOrientation(int screenOrientation) {
		sScreenOrientation = screenOrientation;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString("screenOrientation", "" + screenOrientation);
		editor.apply();
	}

	public static int getUniqueStarterDays() {
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		// The cached value never drops below the stored one, so a read cannot lower a counter that
		// has already been raised in memory.
		sUniqueStarterDays = Math.max(sUniqueStarterDays,prefs.getInt("uniqueStarterDays", 0));
		return sUniqueStarterDays;
	}

	public static void incUniqueStarterDays() {
		sUniqueStarterDays = getUniqueStarterDays() + 1;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("uniqueStarterDays", sUniqueStarterDays);
		editor.apply();
	}

	public static int getUniqueDaysUsed() {
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sUniqueDaysUsed = Math.max(sUniqueDaysUsed,prefs.getInt("uniqueDaysUsed", 0));
		return sUniqueDaysUsed;
	}

	public static void incUniqueDaysUsed() {
		sUniqueDaysUsed = getUniqueDaysUsed() + 1;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("uniqueDaysUsed", sUniqueDaysUsed);
		editor.apply();
	}

	public static void setUniqueDaysUsed(int uniqueDaysUsed) {
		// The count only grows. A smaller argument leaves the stored value as it is.
		sUniqueDaysUsed = Math.max(getUniqueDaysUsed(),uniqueDaysUsed);
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("uniqueDaysUsed", sUniqueDaysUsed);
		editor.apply();
	}

	public static int getNextUniqueDayToShowFoM() {
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		// The default of 10 matches the field initialiser.
		sNextUniqueDayToShowFoM = prefs.getInt("nextUniqueDayToShowFoM", 10);
		return sNextUniqueDayToShowFoM;
	}

	public static void incNextUniqueDayToShowFoM(int nFoM) {
		// Counts from the current days used, not from the previous target. For example, 12 days
		// used with nFoM 5 gives 17.
		sNextUniqueDayToShowFoM = getUniqueDaysUsed() + nFoM;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("nextUniqueDayToShowFoM", sNextUniqueDayToShowFoM);
		editor.apply();
	}

	public static void setNumberOfRatings(int ratings) {
		sNumberOfRatings = ratings;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("numberOfRatings", sNumberOfRatings);
		editor.apply();
	}

	public static void setCountDownToShowRating(int count) {
		sCountDownToShowRating = count;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("countDownToShowRating", sCountDownToShowRating);
		editor.apply();
	}

	/**
	 * All working folders sit under mSdPath, which must be set before any of these paths are used.
	 */
	public static String getFilesPath() {
		return mSdPath+"/Files";
	}
	public static String getTempPath() {
		return mSdPath+"/Temp";
	}
	public static String getCachePath() {
		return mSdPath+"/Cache";
	}
	public static String getUnusedPath() {
		return mSdPath+"/Unused";
	}
	public static String getPrivatePath() {
		return mSdPath+"/Private";
	}
	public static String getCopiedPath() {
		return mSdPath+"/Copied";
	}

    public static void setSingleHanded(boolean singleHanded) {
        sSingleHanded = singleHanded;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean(mContext.getString(R.string.single_handed_key),singleHanded);
        editor.apply();
    }

	public static void setPreviewFormat(boolean usePreview) {
		sPreviewFormat = usePreview;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean(mContext.getString(R.string.preview_format_key),usePreview);
		editor.apply();
	}

	public static String getLanguageWizardConfig() {
		sLanguageWizardConfig = _PrefPage.getPrefs(mContext).getString("languageWizardConfig","");
		return sLanguageWizardConfig;
	}

	public static void setLanguageWizardConfig(String config) {
		sLanguageWizardConfig = config;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString("languageWizardConfig",sLanguageWizardConfig);
		editor.apply();
	}

	public static void setLWUpdateStatus(int lWUpdateStatus) {
		sLWUpdateStatus = lWUpdateStatus;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("lwUpdateStatus",sLWUpdateStatus);
		editor.apply();
	}

	public static void setGraphsConfig(String graphsConfig) {
		sGraphsConfig = graphsConfig;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString("graphsConfig",sGraphsConfig);
		editor.apply();
	}

	public static void setShowBins(boolean showBins) {
		sShowBins = showBins;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean("showBins",sShowBins);
		editor.apply();
	}

	public static void setDragAndZoom(boolean dragAndZoom) {
		sDragAndZoom = dragAndZoom;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean("dragAndZoom",sDragAndZoom);
		editor.apply();
	}

	public static void setCummulative(boolean cummulative) {
		sCummulative = cummulative;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean("cummulative",sCummulative);
		editor.apply();
	}

	public static void setLinkPlots(boolean linkPlots) {
		sLinkPlots = linkPlots;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean("linkPlots",sLinkPlots);
		editor.apply();
	}

	public static void setGraphSize(int graphSize) {
		sGraphSize = graphSize;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("graphSize",sGraphSize);
		editor.apply();
	}

	public static void setSmileyManUniqueDaysRef(int nUniqueDaysRef) {
		sSmileyManUniqueDaysRef = nUniqueDaysRef;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("smileyManUniqueDaysRef",sSmileyManUniqueDaysRef);
		editor.apply();
	}

	/**
	 * Only persists the flag. No static field caches it.
	 */
	public static void setSmileyManStatus(boolean status) {
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean(mContext.getString(R.string.smiley_man_key),status);
		editor.apply();
	}

	public static void setSmileyManCommittedRef(int nUniqueDaysRef) {
		sSmileyManCommittedRef = nUniqueDaysRef;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("smileyManCommittedRef",sSmileyManCommittedRef);
		editor.apply();
	}

	// TIME STAMPS TO MONITOR CHANGES
	public static long getLatestChangeTime() {
		// sLastChangeTime is not part of this maximum.
		return Math.max(Math.max(sLastChangeEditTime,sLastChangePlayTime),sLastChangeLearnTime);
	}

	/**
	 * Only bumps the card's version step. A null card does nothing, and no timestamp is written
	 * here.
	 */
	public static void changeLastEditTime(CardNode card, String src) {
		if (card!=null) {
			card.incVersionStep();
		}
	}

	public static void setLastChangeEditTime(long lastChangeEditTime) {
		sLastChangeEditTime = lastChangeEditTime;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastChangeEditTime"+sCurrUser,sLastChangeEditTime);
		editor.apply();
	}

	public static void setNChangeEdits(int nChangeEdits) {
		sNChangeEdits = nChangeEdits;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("nChangeEdits"+sCurrUser,sNChangeEdits);
		editor.apply();
	}

	/**
	 * Empty tasks are ignored. sEditTasks must be non-null here, because the StringBuffer
	 * constructor needs a string. Each task is prefixed with "\n", so the stored text starts with
	 * a newline.
	 */
	public static void appendToEditTasks(String task) {
		if (!task.isEmpty()) {
			sEditTasks = new StringBuffer(sEditTasks).append("\n").append(task).toString();
			setEditTasks(sEditTasks);
		}
	}

	public static void setEditTasks(String tasks) {
		sEditTasks = tasks;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString("editTasks"+sCurrUser,sEditTasks);
		editor.apply();
	}

	/**
	 * Groups identical task lines and passes each one with its count to Tools.insertNum. The
	 * result is one italic block with each item on its own indented line. The order follows the
	 * HashMap, not the order the tasks were added. No tasks give "".
	 */
	public static String getFormattedEditTasks() {
		HashMap<String,Integer> tmp = new HashMap<>();
		for (String ln : sEditTasks.split("\n")) {
			Integer n = tmp.get(ln);
			tmp.put(ln,(n==null)?1:(n+1));
		}
		StringBuilder reply = new StringBuilder();
		for (String s : tmp.keySet()) {
			// Skips the empty line produced by the leading "\n" that appendToEditTasks adds.
			if (!s.isEmpty()) {
				reply.append("\n\u00a0\u00a0\u00a0\u00a0- ").append(Tools.insertNum(s, tmp.get(s).intValue()));
			}
		}
		String reply_s = reply.toString();
		// substring(1) drops the newline that starts the first item.
		return (reply_s.length()>0)?("<i>"+reply_s.substring(1)+"</i>"):reply_s;
	}

	public static void setLastChangePlayTime(long lastChangePlayTime) {
		sLastChangePlayTime = lastChangePlayTime;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastChangePlayTime"+sCurrUser,sLastChangePlayTime);
		editor.apply();
	}

	public static void setNChangePlays(int nChangePlays) {
		sNChangePlays = nChangePlays;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("nChangePlays"+sCurrUser,sNChangePlays);
		editor.apply();
	}

	public static void setLastChangeLearnTime(long lastLearnTime) {
		sLastChangeLearnTime = lastLearnTime;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastChangeLearnTime"+sCurrUser,sLastChangeLearnTime);
		editor.apply();
	}

	public static void setNChangeLearns(int nChangeLearns) {
		sNChangeLearns = nChangeLearns;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("nChangeLearns"+sCurrUser,sNChangeLearns);
		editor.apply();
	}

	public static void setLastChangeTime(long lastChangeTime) {
		sLastChangeTime = lastChangeTime;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastChangeTime"+sCurrUser,sLastChangeTime);
		editor.apply();
	}

	public static void setLastSyncTo(long lastSyncTo) {
		sLastSyncTo = lastSyncTo;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastSyncTo"+sCurrUser,sLastSyncTo);
		editor.apply();
	}

	public static void setLastSyncFrom(long lastSyncFrom) {
		sLastSyncFrom = lastSyncFrom;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastSyncFrom"+sCurrUser,sLastSyncFrom);
		editor.apply();
	}

	public static void setLastSyncChange(long lastSyncChange) {
		sLastSyncChange = lastSyncChange;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putLong("lastSyncChange"+sCurrUser,sLastSyncChange);
		editor.apply();
	}

    // Code to handle modes for sync-on-change
    public static int getNSyncChanges() {
        // The total number of changes used as the base for the sync thresholds in
        // setNextSyncChange.
        return sNChangeEdits + sNChangePlays + sNChangeLearns;
    }

    public static void setNextSyncChangeThreshold(int threshold) {
        sNextSyncChangeThreshold = threshold;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("nextSyncChangeThreshold"+sCurrUser,threshold);
        editor.apply();
    }

    public static void setNextSyncChangeTimePoint(long timePoint) {
        sNextSyncChangeTimePoint = timePoint;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("nextSyncChangeTimePoint"+sCurrUser,timePoint);
        editor.apply();
    }

    public static void setSyncChangeThreshold(int threshold) {
        sSyncChangeThreshold = threshold;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("syncChangeThreshold"+sCurrUser,threshold);
        editor.apply();
    }

    /**
     * Sets the change-count threshold and the time point for the next sync. Integer.MAX_VALUE as a
     * threshold or Long.MAX_VALUE as a time point disables that trigger, so each mode is driven by
     * count or by time, except mode 10, which sets both.
     */
    public static void setNextSyncChange(int mode, boolean immediate) {
        long now = System.currentTimeMillis();
        if (immediate) {
            switch (mode) {
                case 0:
                    setSyncChangeThreshold(50);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 1:
                    setSyncChangeThreshold(100);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 2:
                    setSyncChangeThreshold(200);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 3:
                    setSyncChangeThreshold(500);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 4:
                    setSyncChangeThreshold(1000);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 5:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    // 1*2*60*60*1000 = 7,200,000 ms, which is 2 hours. The next cases give 4 h, 24
                    // h and 48 h, and case 9 gives 7 days (604,800,000 ms). All of these products
                    // fit in an int before being added to the long now.
                    setNextSyncChangeTimePoint(now + 1*2*60*60*1000);
                    break;
                case 6:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 2*2*60*60*1000);
                    break;
                case 7:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 12*2*60*60*1000);
                    break;
                case 8:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 24*2*60*60*1000);
                    break;
                case 9:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 7*24*60*60*1000);
                    break;
                case 10:
                    // A threshold of 1 with a 10,000 ms time point lets either trigger fire almost
                    // at once.
                    setSyncChangeThreshold(1);
                    setNextSyncChangeTimePoint(now + 10000);
                    break;
            }
        }
        else {
            // Outside immediate mode the thresholds are relative to the current total. For
            // example, with 30 changes mode 0 sets 50, which is 30 + 20.
            int nchanges = getNSyncChanges();
            switch (mode) {
                case 0:
                    setSyncChangeThreshold(nchanges + 20);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 1:
                    setSyncChangeThreshold(nchanges + 50);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 2:
                    setSyncChangeThreshold(nchanges + 100);
                    setNextSyncChangeTimePoint(Long.MAX_VALUE);
                    break;
                case 3:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 1*60*60*1000);
                    break;
                case 4:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 2*60*60*1000);
                    break;
                case 5:
                    setSyncChangeThreshold(Integer.MAX_VALUE);
                    setNextSyncChangeTimePoint(now + 4*60*60*1000);
                    break;
                // An unknown mode falls back to setSyncMode(0). In immediate mode an unknown mode
                // changes nothing.
                default:
                    setSyncMode(0);
            }
        }
    }

}
