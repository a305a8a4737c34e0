package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * Static app settings backed by shared preferences, together with the tracked values
 * and their compact block-data encoding.
 */
public class Settings {
	public static ContextWrapper mContext;

	public static int sUserMode, sColorScheme, sColorSchemeAM, sColorSchemeBM, sColorSchemeEM, sPlayColorScheme = -2,
			sProgressReport, sLearningModel, sAutoLbl, sColorBright = 2, sShowLinked, sDiscouragePosRatings;
	public static boolean sColorDlgs = true;
	public static String sDateFormat = "Device Short Format", mSdPath;

	private static int[] mTrackedValues;
	public static int mUserMode = -10;

	/**
	 * Read-modify-write on the cached value. A missing key counts as 0 before the delta is added.
	 */
	static void incTrackedValue(Context context, int valueId, int delta, boolean saveImmediately) {
		System.currentTimeMillis();
		int val = getTrackedValue(context, valueId);
		setTrackedValue(context, valueId, val + delta, saveImmediately);
	}

	static void saveTrackedValues(Context context) {
		saveTrackedValues(context, "");
	}

	/**
	 * Without a prefix, only flagged values are written. With a prefix, every value is copied
	 * under the prefixed keys. Either way all flags are cleared afterwards, so pending unprefixed
	 * changes are no longer written by a later save.
	 */
	static void saveTrackedValues(Context context, String prefix) {
		System.currentTimeMillis();
		if (sTrackPrefsEdit == null) {
			sTrackPrefsEdit = _PrefPage.getPrefs((ContextWrapper) context).edit();
		}
		if (mTrackedValues == null)
			getTrackedValue(context, 0);
		if (!prefix.isEmpty()) // with a prefix, all tracked values are saved
			mTrackedToBeSavedFlags = -1;
		int size = mTrackedValues.length;
		for (int i = 0; i < size; i++) {
			if ((mTrackedToBeSavedFlags & (1 << i)) != 0) {
				sTrackPrefsEdit.putString(prefix + "trackedValues_" + i, String.valueOf(mTrackedValues[i]));
			}
		}
		sTrackPrefsEdit.apply();
		mTrackedToBeSavedFlags = 0;
	}

	/**
	 * Every slot is zeroed with deferred saving, then all of them are written in one apply.
	 */
	static void resetTrackedValues(Context context) {

		if (mTrackedValues == null) mTrackedValues = new int[25];

		int size = mTrackedValues.length;
		for (int i = 0; i < size; i++) {
			setTrackedValue(context, i, 0, false);
		}
		saveTrackedValues(context);
	}

	/**
	 * Replaces the cache with the values under the prefixed keys without setting any flags. The
	 * unprefixed keys keep their old values until those slots are set and saved.
	 */
	static void restoreTrackedValues(Context context, String prefix) {

		if (sTrackPrefs == null) sTrackPrefs = _PrefPage.getPrefs((ContextWrapper) context);

		mTrackedValues = new int[25];
		for (int i = 0; i < 25; i++) {
			mTrackedValues[i] = Integer.parseInt(sTrackPrefs.getString(prefix + "trackedValues_" + i, "0"));
		}
	}

	/**
	 * Loads all 25 values on first use from keys trackedValues_0 to trackedValues_24. They are
	 * stored as strings and a missing key reads as 0. Later calls return the cached array.
	 */
	static int getTrackedValue(Context context, int valueId) {
		System.currentTimeMillis();
		if (mTrackedValues == null || valueId >= mTrackedValues.length) {
			if (sTrackPrefs == null) sTrackPrefs = _PrefPage.getPrefs((ContextWrapper) context);
			// Pending deferred values are written before the cache is replaced, so they are not
			// lost.
			if (mTrackedValues != null && valueId >= mTrackedValues.length)
				saveTrackedValues(context);
			mTrackedValues = new int[25];
			for (int i = 0; i < 25; i++) {
				mTrackedValues[i] = Integer.parseInt(sTrackPrefs.getString("trackedValues_" + i, "0"));
			}
		}
		return mTrackedValues[valueId];
	}

	static SharedPreferences sTrackPrefs;
	static SharedPreferences.Editor sTrackPrefsEdit;
	/**
	 * An int has 32 bits, which covers all 25 slots. A set bit means the value still has to be
	 * written by saveTrackedValues.
	 */
	private static int mTrackedToBeSavedFlags; // bit 0 represents valueId #0, etc.

	static void setTrackedValue(Context context, int valueId, int val, boolean saveImmediately) {
		// Index 24 is the last slot; this makes sure the 25-slot array exists before the write.
		getTrackedValue(context, 24); // initialize values

		mTrackedValues[valueId] = val;
		if (sTrackPrefsEdit == null)
			sTrackPrefsEdit = _PrefPage.getPrefs((ContextWrapper) context).edit();
		// An immediate save writes only this value's key and leaves other pending flags untouched.
		if (saveImmediately) {
			sTrackPrefsEdit.putString("trackedValues_" + valueId, String.valueOf(val));
			sTrackPrefsEdit.apply();
		} else {
			mTrackedToBeSavedFlags |= 1 << valueId;
		}
	}

	static int[] getTrackedValues(Context context) {
		getTrackedValue(context, 0); // make sure values are initialized
		return mTrackedValues.clone();
	}

	public static byte[] genBlockData(Context context, boolean isEndless) {
		getTrackedValue(context, 0); // make sure values are initialized
		return genBlockData(mTrackedValues, isEndless);
	}

	/**
	 * Packs the 25 tracked values into 34 bytes, so the caller's array needs at least 25 entries.
	 * Byte 0 is the format version and the rest must stay in the order analyseBlockData reads them
	 * back. Index 4 is capped at 2000000 in the caller's array itself, so the cap persists there.
	 */
	public static byte[] genBlockData(int[] pageValues, boolean isEndless) {
		pageValues[4] = Math.min(pageValues[4], 2000000);

		byte[] blockData = new byte[34];
		// In endless mode values 0 to 4 are stored in thousands, rounded half up: 2500 gives (2500
		// + 500) / 1000 = 3. After rounding they are capped at 65000 so each fits two big-endian
		// bytes.
		int div = isEndless ? 1000 : 1;

		blockData[0] = (byte) 7; // data block version
		int i_ = 0;
		int maxMin = 65000;
		int val = Math.min(maxMin, (pageValues[i_] + (div >> 1)) / div);
		i_++;
		blockData[1] = (byte) (val >> 8 & 0xff);
		blockData[2] = (byte) (val & 0xff);
		val = Math.min(maxMin, (pageValues[i_] + (div >> 1)) / div);
		i_++;
		blockData[3] = (byte) (val >> 8 & 0xff);
		blockData[4] = (byte) (val & 0xff);
		val = Math.min(maxMin, (pageValues[i_] + (div >> 1)) / div);
		i_++;
		blockData[5] = (byte) (val >> 8 & 0xff);
		blockData[6] = (byte) (val & 0xff);
		val = Math.min(maxMin, (pageValues[i_] + (div >> 1)) / div);
		i_++;
		blockData[7] = (byte) (val >> 8 & 0xff);
		blockData[8] = (byte) (val & 0xff);
		val = Math.min(maxMin, (pageValues[i_] + (div >> 1)) / div);
		i_++;
		blockData[9] = (byte) (val >> 8 & 0xff);
		blockData[10] = (byte) (val & 0xff);
		blockData[11] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[12] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[13] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[14] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[15] = (byte) (val >> 8 & 0xff);
		blockData[16] = (byte) (val & 0xff);
		blockData[17] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[18] = (byte) (val >> 8 & 0xff);
		blockData[19] = (byte) (val & 0xff);
		// Three values share one byte, using bits 0-2, 3-5 and 6-7. For example 5, 2 and 1 give 5
		// + (2 << 3) + (1 << 6) = 85.
		blockData[20] = (byte) ((Math.min(7, pageValues[i_++]) & 7) + ((Math.min(7, pageValues[i_++]) & 7) << 3) + ((Math.min(3, pageValues[i_++]) & 3) << 6));
		blockData[21] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);

		val = Math.min(maxMin, pageValues[i_++]);
		blockData[22] = (byte) (val >> 8 & 0xff);
		blockData[23] = (byte) (val & 0xff);

		// Low nibble holds value 17. A negative value masks to 15, and 15 decodes as -1.
		int nibbleVal1 = Math.min(15, pageValues[i_++]) & 15;
		// High nibble holds value 18 plus one, so -2 becomes -1, masks to 15 and decodes back to
		// -2. A 3 is stored as 4.
		int nibbleVal2 = Math.min(15, pageValues[i_++] /*smallest val == -2 */ + 1) & 15;
		blockData[24] = (byte) (nibbleVal2 << 4 | nibbleVal1);

		val = Math.min(maxMin, pageValues[i_++]);
		blockData[25] = (byte) (val >> 8 & 0xff);
		blockData[26] = (byte) (val & 0xff);
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[27] = (byte) (val >> 8 & 0xff);
		blockData[28] = (byte) (val & 0xff);
		blockData[29] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[30] = (byte) (val >> 8 & 0xff);
		blockData[31] = (byte) (val & 0xff);
		blockData[32] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[33] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		return blockData;
	}

	/**
	 * Each version adds fields at the end, so the version byte decides how many bytes are read.
	 * Fields missing from older blocks get defaults. Reads must follow the write order in
	 * genBlockData.
	 */
	public static void analyseBlockData(byte[] blockData, int[] pageValues) {
		int i_ = 0;
		int version = blockData[i_++];
		int val;
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[0] = val;
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[1] = val;
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[2] = val;
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[3] = val;
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[4] = val;
		pageValues[5] = (blockData[i_++] & 0xff);
		pageValues[6] = (blockData[i_++] & 0xff);
		pageValues[7] = (blockData[i_++] & 0xff);
		pageValues[8] = (blockData[i_++] & 0xff);
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[9] = val;
		pageValues[10] = (blockData[i_++] & 0xff);
		val = (blockData[i_++] & 0xff) << 8;
		val += blockData[i_++] & 0xff;
		pageValues[11] = val;
		int formattedValue = blockData[i_++] & 0xff;
		pageValues[12] = (formattedValue & 7);
		pageValues[13] = ((formattedValue >> 3) & 7);
		pageValues[14] = ((formattedValue >> 6) & 3);
		pageValues[15] = (blockData[i_++] & 0xff);
		if (version < 2) {
			pageValues[16] = 0;
		} else {
			val = (blockData[i_++] & 0xff) << 8;
			val += blockData[i_++] & 0xff;
			pageValues[16] = val;
		}
		if (version < 3) {
			pageValues[17] = -1;
			pageValues[18] = -2;
		} else {
			int nibbleVal = blockData[i_++] & 0xff;
			pageValues[17] = nibbleVal & 0xf;
			pageValues[18] = (nibbleVal >> 4) & 0xf;

			// 15 in either nibble is the marker for the lowest value. Otherwise value 18 loses the
			// offset of one it was stored with.
			pageValues[17] = pageValues[17] == 15 ? -1 : pageValues[17];
			pageValues[18] = pageValues[18] == 15 ? -2 : pageValues[18] - 1;


		}
		if (version < 4) {
			pageValues[19] = -1; // set invalid
			pageValues[20] = -1; // set invalid
		} else {
			val = (blockData[i_++] & 0xff) << 8;
			val += blockData[i_++] & 0xff;
			pageValues[19] = val;
			val = (blockData[i_++] & 0xff) << 8;
			val += blockData[i_++] & 0xff;
			pageValues[20] = val;
		}
		if (version < 5) {
			pageValues[21] = 0;
		} else {
			pageValues[21] = (blockData[i_++] & 0xff);
		}
		if (version < 6) {
			pageValues[22] = 0;
			pageValues[23] = 0;
		} else {
			val = (blockData[i_++] & 0xff) << 8;
			val += blockData[i_++] & 0xff;
			pageValues[22] = val;
			pageValues[23] = (blockData[i_++] & 0xff);
		}
		if (version < 7) {
			pageValues[24] = 0;
		} else {
			pageValues[24] = (blockData[i_++] & 0xff);
		}
	}

	/**
	 * Sums the decoded fields one by one and re-encodes them at the current version. Totals are
	 * clamped again to 65000 or 255. Encoding uses div 1, so values 0 to 4 are not divided a
	 * second time.
	 */
	public static byte[] addToBlockData(byte[] target, byte[] source) {
		int[] targetValues = new int[25];
		int[] sourceValues = new int[25];
		analyseBlockData(target, targetValues);
		analyseBlockData(source, sourceValues);
		for (int i = 0; i < 25; i++) {
			targetValues[i] += sourceValues[i];
		}
		// Summed values 17 and 18 have no meaning, so they are reset to the values that encode as
		// nibble 15.
		targetValues[17] = -1;
		targetValues[18] = -2;

		return genBlockData(targetValues, false);
	}

	public static void setString(Context context, String key, String setting) {
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs((ContextWrapper) context).edit();
		prefsEditor.putString(key, setting);
		prefsEditor.apply();
	}

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences settings = _PrefPage.getPrefs((ContextWrapper) context);
		return settings.getString(key, defValue);
	}

	public static int sTourStep = 15;

	/**
	 * This setter and the ones like it use the static mContext. It must first be set, for example
	 * by getColorDlgs or getSdPath.
	 */
	public static void setTourStep(int setting) {
		sTourStep = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("tourStep", setting);
		prefsEditor.apply();
	}

	/**
	 * The field is incremented before it is stored, so the saved step is the new one.
	 */
	public static void incTourStep() {
		setTourStep(++sTourStep);
	}

	public static int sCurrTipMode = 0;

	public static void setCurrTipMode(int setting) {
		sCurrTipMode = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("currTipMode2", setting);
		prefsEditor.apply();
	}

	public static int sCurrTipIndex = 0;

	public static void setCurrTipIndex(int setting) {
		sCurrTipIndex = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("currTipIndex2", setting);
		prefsEditor.apply();
	}

	public static void setProgressReport(int setting) {
		sProgressReport = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.progress_report_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	public static void setLearningModel(int setting) {
		sLearningModel = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.learning_model_key), String.valueOf(setting));
		prefsEditor.apply();

	}

	public static void setAutoLbl(int setting) {
		sAutoLbl = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.auto_lbl_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	/**
	 * Starter and pupil flags are not changed here; only the expert flags follow the new mode.
	 */
	public static void setUserMode(int setting) {
		sUserMode = setting;
		mUserMode = setting;
		initUserMode();
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.user_mode_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	public static boolean isStarterMode = false; // update by getUserMode
	public static boolean notStarterMode = true, isPupilMode = false, notPupilMode = true, isExpertMode = false, notExpertMode = false;

	/**
	 * Expert mode comes from the stored user mode being 1. Starter and pupil come from their own
	 * boolean preferences.
	 */
	public static int getUserMode() {
		SharedPreferences settings = _PrefPage.getPrefs(mContext);
		int mode = sUserMode = Integer.parseInt(settings.getString(mContext.getString(R.string.user_mode_key), "0"));
		isStarterMode = settings.getBoolean("isStarterMode", false);    // update by getUserMode
		isPupilMode = settings.getBoolean("isPupilMode", false);    // update by getUserMode
		initUserMode();
		return mode;
	}

	private static void initUserMode() {
		isExpertMode = sUserMode == 1;
		notExpertMode = sUserMode != 1;
		notStarterMode = !isStarterMode;
		notPupilMode = !isPupilMode;
	}

	public static void setDiscouragePosRatings(int setting) {
		sDiscouragePosRatings = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.discourage_pos_ratings_key), String.valueOf(setting));
		prefsEditor.apply();
	}


	/**
	 * An empty mode writes the general scheme key. For other modes only the first letter counts,
	 * and an unrecognized letter writes nothing.
	 */
	public static void setColorScheme(int setting, String mode) {
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		if (mode.isEmpty()) {
			sColorScheme = setting;
			isMatScheme();

			prefsEditor.putString(mContext.getString(R.string.color_scheme_key), String.valueOf(setting));
		} else {
			switch (mode.charAt(0)) {
				case 'B':
				case 'P':
					sColorSchemeBM = setting;
					prefsEditor.putString(mContext.getString(R.string.color_scheme_bm_key), String.valueOf(setting));
					break;
				case 'A':
					sColorSchemeAM = setting;
					prefsEditor.putString(mContext.getString(R.string.color_scheme_am_key), String.valueOf(setting));
					break;
				case 'E':
					sColorSchemeEM = setting;
					prefsEditor.putString(mContext.getString(R.string.color_scheme_em_key), String.valueOf(setting));
					break;
			}
			isMatScheme();
		}
		prefsEditor.apply();
	}

	/**
	 * The key depends on the mode: starter reads the B/P scheme, expert the E scheme, and any
	 * other mode the A scheme. The current sColorScheme is the fallback when that key is missing.
	 */
	public static int getColorScheme(ContextWrapper context) {
		SharedPreferences prefs = _PrefPage.getPrefs(context);
		sColorScheme = Integer.parseInt(prefs.getString((context.getString(isStarterMode ? R.string.color_scheme_bm_key : (isExpertMode ? R.string.color_scheme_em_key : R.string.color_scheme_am_key))), String.valueOf(sColorScheme)));
		return sColorScheme;
	}

	public static void setPlayColorScheme(int setting) {
		sPlayColorScheme = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString("playColorScheme", String.valueOf(setting));
		prefsEditor.apply();
	}

	/**
	 * Also stores the context for the static setters.
	 */
	public static boolean getColorDlgs(ContextWrapper context) {
		mContext = context;
		_PrefPage.getPrefs(context);
		sColorDlgs = true; // colored dialogs are always enabled
		return sColorDlgs;
	}

	public static void setColorDlgs(boolean setting) {
		setting = true; // colored dialogs are always enabled
		sColorDlgs = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putBoolean(mContext.getString(R.string.color_dlgs_key), setting);
		prefsEditor.apply();
	}

	public static void setColorBright(int setting) {
		sColorBright = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.color_bright_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	public static void setShowLinked(int setting) {
		sShowLinked = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.show_linked_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	public static boolean sUpgraded = false;

	/**
	 * The flag is written to both preference stores. getUpgraded reads only the card database
	 * store.
	 */
	public static void setUpgraded(boolean setting) {
		sUpgraded = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putBoolean("upgraded", setting);
		prefsEditor.apply();
		SharedPreferences.Editor dbPrefs = CardDatabase.getCardDatabasePrefs((ContextWrapper) _ItemListPage.sContext).edit();
		dbPrefs.putBoolean("upgraded", setting);
		dbPrefs.apply();
	}

	private static boolean getUpgraded() {
		SharedPreferences dbPrefs = CardDatabase.getCardDatabasePrefs(mContext);
		boolean upgraded = dbPrefs.getBoolean("upgraded", false);
		return upgraded;
	}

	public static void setDateFormat(String setting) {
		sDateFormat = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.date_format_key), setting);
		prefsEditor.apply();
	}

	public static String sNextDelays = "";
	public static int sNextExternalBackupDay = -1;
	public static int sLastExternalBackupDay = 0;
	public static int sDayToAllowCheckOverdue = -1;

	public static void setNextDelays(String setting) {
		sNextDelays = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString("nextDelays", setting);
		prefsEditor.apply();
	}

	public static void setLastExternalBackupDay(int setting) {
		sLastExternalBackupDay = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("lastExternalBackupDay", setting);
		prefsEditor.apply();
	}

	public static void setNextExternalBackupDay(int setting) {
		sNextExternalBackupDay = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("nextBackupDay", setting);
		prefsEditor.apply();
	}

	public static void setDayToAllowCheckOverdue(int setting) {
		sDayToAllowCheckOverdue = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("dayToAllowCheckOverdue", setting);
		prefsEditor.apply();
	}

	public static void setSdPath(String setting) {
		mSdPath = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString("sdPath", setting);
		prefsEditor.apply();
	}


	public static String getSdPath(ContextWrapper context) {
		mContext = context;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		// If nothing is saved, the default is the app's external files directory with /Memorion
		// appended.
		mSdPath = prefs.getString("sdPath", mContext.getExternalFilesDir(null).getAbsolutePath() + "/Memorion");
		return mSdPath;
	}

	/**
	 * Normalizes to a leading slash and a trailing /Memorion segment. Only one trailing slash is
	 * removed, so "sdcard/" becomes "/sdcard/Memorion" and "/x/Memorion/" becomes "/x/Memorion".
	 */
	public static String checkSdPath(String param) {
		if (param.endsWith("/")) {
			param = param.substring(0, param.length() - 1);
		}
		if (!param.startsWith("/")) {
			param = "/" + param;
		}
		if (!param.endsWith("/Memorion")) {
			param += "/Memorion";
		}
		return param;
	}

}
