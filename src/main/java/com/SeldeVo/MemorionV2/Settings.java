/*
 * Keeps the app's user settings in public static fields and mirrors them into the
 * SharedPreferences returned by _PrefPage.getPrefs. readSettingsFromContext loads nearly every
 * field, writeSettingsToContext writes them back in one batch, and most setX methods change one
 * field and persist it at once. generateSaveString and generateHeaderString build a tab-separated
 * backup record and its column names, which analyseSavedString reads back either by name or by
 * position. A cached array of 25 tracked counters is kept under numbered keys and packed into 34
 * bytes by genBlockData. Setters without a context argument use mContext, so a method that assigns
 * it must run first.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.content.Context;
import android.text.TextUtils;
import java.util.Collections;
import android.content.res.Configuration;

/**
 * Every member is static, so the class is one process-wide store. A value survives a restart only
 * after a setter, writeSettingsToContext or saveTrackedValues has handed it to the preferences; a
 * field changed directly from outside stays in memory only until then.
 */
public class Settings {

    /** context the preferences were read from */
    public static ContextWrapper mContext = null;
    /** storage path */
    public static String mSdPath;

    /**
     * 131 is also the version literal that generateSaveString writes, the "v131" in
     * generateHeaderString and the top case of the switch in analyseSavedString, so adding a saved
     * field means raising all of them together.
     */
    private final static int SETTINGS_VERSION = 131;
    /**
     * Set by generateSaveString to the number of tab-separated columns in the record it just
     * built; generateHeaderString sets nHeaders the same way, so the two can be compared once both
     * have run.
     */
    public static int nEntries;
    public static int
            nHeaders;

    //
    // Stacks/Buddies to start with in beginner mode:
    static final String DEFAULT_BEGINNER_NAMES = ",,,\n,,,";
    /**
     * Rows of names parsed from the "beginnerNames" preference by Tools.splitStrings2D, with
     * newline as the row separator and comma as the column separator; readSettingsFromContext and
     * analyseSavedString replace this empty initial array.
     */
    public static String[][] sStarterNames = new String[0][0];
    /**
     * Has two comma-separated parts, like the two rows of DEFAULT_BEGINNER_NAMES, and is parsed by
     * Tools.stringToBoolean2D into sStarterSelection.
     */
    static final String DEFAULT_BEGINNER_SELECTION = "1000,1000";
    /**
     * One boolean row per starter row. readSettingsFromContext cuts rows that are longer than the
     * num_beginner_topics resource, and analyseSavedString resizes every row to that count with
     * Arrays.copyOf.
     */
    public static boolean[][] sStarterSelection = new boolean[0][0];
    static final String DEFAULT_BUDDIES = "Sample Developer,dev@buddies.example";
    /**
     * Filled at class load from DEFAULT_BUDDIES, then replaced in readSettingsFromContext from the
     * "buddies" key, whose fallback there is a different literal; both are split on newlines into
     * rows and on commas into columns.
     */
    public static String[][] sBuddies = Tools.splitStrings2D(DEFAULT_BUDDIES, "\n", ",");


    //
    public static final String PUPIL_MASTER_PASSWORD = "<PUPIL_MASTER_PASSWORD>";
    static final String DEFAULT_READABLE_LANGUAGES = "";
    static final String DEFAULT_NON_READABLE = "";
    /**
     * sNonReadable holds names separated by ", "; whenever it changes, fillNonReadableSet must run
     * so that sNonReadableSet matches it. s3rdLanguage is stored under the literal key
     * "3rdLanguage".
     */
    public static String sNonReadable, s3rdLanguage;
    /**
     * Rebuilt as a new set by fillNonReadableSet from sNonReadable; empty names are left out, so
     * an empty sNonReadable gives an empty set.
     */
    public static HashSet<String> sNonReadableSet = new HashSet<>();


    //
    // HELP viewer / text: ==============
    static final int DEFAULT_HELP_LANGUAGE_MODE = 1;
    /**
     * Values read from preferences or backups are capped at 2 with Math.min, and
     * analyseSavedString sets it to 2 through setHelpLanguageMode for starter mode with "German
     * (De)" as native language.
     */
    public static int sHelpLanguageMode = DEFAULT_HELP_LANGUAGE_MODE;
    /**
     * Stored under "useNativeResources"; when that key is missing, readSettingsFromContext
     * defaults it to true exactly when sNativeLanguage is "German (De)".
     */
    public static boolean sAreTranslatedTextsActive;
    /** flags to control which introductory text was shown already */
    public static int sHelpUpdateFlags = 0;
    /**
     * Derived, not stored: updateIsMatScheme sets it false only when the scheme index for the
     * current mode lies between 8 and 11, so index 9 gives false and index 14 gives true.
     */
    public static boolean sIsMatScheme;
    /** style used to mark emphasized text */
    public static String sEmphasisStyle;
    /**
     * Kept as an int but stored as a string preference with default "10000", and parsed with
     * Integer.parseInt on every read.
     */
    public static int sAutoLbl;
    public static boolean sAutoLinkWrong;
    /**
     * Restored from a backup record only when the device flag in Tools is off; otherwise its
     * column is skipped.
     */
    public static String sDefaultUser;
    static final String DEFAULT_MAN_VOICE = "";
    /** voice for male nouns */
    public static String sManVoice;
    public static boolean sPinyinCoding;
    public static boolean sGenderCoding;
    /**
     * Suffix of every change-tracking and sync key, such as "lastChangeEditTime" plus this name.
     * readSettingsFromContext reads it before those keys, and the setters for them use its current
     * value, so switching users must go through setCurrUser first.
     */
    public static String sCurrUser;
    /**
     * Comma-separated language names; the fallback matches DEFAULT_PREFERRED_LANGUAGES and is
     * repeated as a literal in readSettingsFromContext and getPreferredLanguages.
     */
    public static String sPreferredLanguages;
    static final String DEFAULT_AUTO_LBL = "10000";
    static final boolean DEFAULT_PUPIL_MODE = false;
    /**
     * Stored under the literal key "isPupilMode"; every method here that assigns it also refreshes
     * notPupilMode, directly or through initUserMode.
     */
    public static boolean isPupilMode = DEFAULT_PUPIL_MODE;

    static final boolean DEFAULT_STARTER_MODE = false;

	/**
	 * Methods that assign it also refresh notStarterMode. The two tour flags below are derived
	 * from it and sTourStepBM, but only readSettingsFromContext, getIsStarterMode and
	 * setTourStepBM recompute them.
	 */
	public static boolean isStarterMode = false; // update by getUserMode
    /**
     * True only in starter mode while sTourStepBM is below 4; step 3 gives true and step 4 gives
     * false.
     */
    public static boolean isTourModeBMWoTopics = false;
    /**
     * True only in starter mode while sTourStepBM is at most 2, so it is a subset of
     * isTourModeBMWoTopics: step 2 sets both flags, step 3 only the other one.
     */
    public static boolean isTourModeBMCore = false;

    /**
     * Stored with putInt under "tourStep", unlike sTourStepBM, which is stored as a string;
     * readSettingsFromContext falls back to 15.
     */
    public static int sTourStep = 15;
    /**
     * Stored as a string under "tourStepBM" and parsed with Integer.parseInt; isStarterDayMode
     * compares it with 3.
     */
    public static int sTourStepBM = 0;
    /**
     * Reset to false by every call of setTourStepBM; it is not persisted.
     */
    public static boolean sTour2ndSkipBM = false;
    /**
     * Computed from the initializers above, so both complements start true; each later change of
     * isStarterMode or isPupilMode must refresh them.
     */
    public static boolean notStarterMode = !isStarterMode;
    public static boolean notPupilMode = !isPupilMode;
    /**
     * Both start false; initUserMode sets isExpertMode when sUserMode is 1 and notExpertMode as
     * its complement, so they are only complements once it has run.
     */
    public static boolean isExpertMode = false;
    public static boolean notExpertMode = false;

    public static boolean sMoveCtxHelp = false;
    public static boolean sLandscapeTextButtons = true;
    public static boolean sHighlightNextStep = true;
    public static boolean sHelpTextBoW = false;
    /**
     * Stored as a string under sync_mode_key; setNextSyncChange calls setSyncMode(0) when its
     * non-immediate branch gets a mode it has no case for.
     */
    public static int sSyncMode;
    /** sync path */
    public static String sSyncPath;
    static final int DEFAULT_SYNC_MODE = 0;
    /**
     * Stored as a string with fallback 6, the value of DEFAULT_SYNC_CONDITION, and saved in the
     * backup record next to sSyncMode.
     */
    public static int sSyncCondition;
    static final int DEFAULT_SYNC_CONDITION = 6;

    static final String DEFAULT_PREFERRED_LANGUAGES = "English (En), German (De), Spanish (Es)";

    /**
     * The value 1 marks expert mode in initUserMode; readSettingsFromContext only resets the tip
     * index when the stored mode differs from this field.
     */
    public static int sUserMode;
    /**
     * Written only by setUserMode, so it stays -10 until setUserMode runs in this process.
     */
    public static int mUserMode = -10;
    /**
     * Stored as a string under "initUserMode" by setInitUserMode and read back in
     * readSettingsFromContext.
     */
    public static int sInitUserMode = 0;
    /**
     * Starts true here, but readSettingsFromContext replaces it with the stored value, whose
     * fallback is false.
     */
    public static boolean sUseQuickStart = true;
    /** learning model */
    public static int sLearningModel;
    /**
     * Starts at 2000, but readSettingsFromContext falls back to 1000 when nothing is stored; the
     * next two fields use 20 and 30 both here and as read fallbacks.
     */
    public static int sMaxInterval = 2000;
    public static int sForgetDivider = 20;
    public static int sMaxForgetInterval = 30;
    public static int sSkipActivationDays = 0;
    /**
     * Starts at 0 here but falls back to 50 when read from the preferences.
     */
    public static int sLimitDailyActivations = 0;
    public static int sColorCorrectness = 1;
    /**
     * Stored as a string under the literal key "maxNewCardsPerDay", with "10" as read fallback.
     */
    public static int sMaxNewCardsPerDay;
    /**
     * The three order settings are stored as strings; the read fallbacks are 0 for the study order
     * and 1 for the review and commit orders.
     */
    public static int sStudyOrder;
    public static int sReviewOrder;
    public static int sCommitOrder;
    /** review button mode */
    public static int sReviewButtonMode;
    /**
     * Backup records older than version 23 hold a boolean here, which analyseSavedString maps to
     * 10000 for true and 100 for false; newer records and the preferences hold the number, with
     * 10000 as read fallback.
     */
    public static int sPostponeReview;
    public static int sDelayDuration;
    /** delayed repeat mode and duration */
    public static int sDelayedRepeatMode;
    public static int sDiscouragePosRatings;
    public static int sKeepInherited;
    /** keep progress when importing */
    public static int sKeepProgress = 0;
    public static int sShiftDate;
    public static int sCreateTwins;
    public static int sMakeTwins;
    public static boolean sAutoRecount;
    /**
     * Stored as a string; the read fallback is 5.
     */
    public static int sAutoMultipleChoice;

    /**
     * Stored under "eulaAccepted" by setEulaAccepted and read with true as fallback in
     * readSettingsFromContext and getEulaAccepted.
     */
    public static boolean sEulaAccepted = true;


    /**
     * Read inside a try block in readSettingsFromContext that repairs a value stored with another
     * type by rewriting it as true.
     */
    public static boolean sProgFeedback;
    public static boolean sShowStrokeParam;
    /** automatically read text */
    public static boolean sEnableAutoRead;

    /**
     * Set through setEnablePlaySteps; writeSettingsToContext does not include it, but the backup
     * record does.
     */
    public static boolean sEnablePlaySteps;

    /**
     * Both tip flags fall back to true when read from the preferences.
     */
    public static boolean sEnableTips = true;
    public static boolean sReenableTips = true;

    /**
     * Starts false here; readSettingsFromContext falls back to true.
     */
    public static boolean sAnimTurnCard = false;
    public static boolean sAnimPracEditMode = true;
    /**
     * Falls back to true when read, like sAnimTurnCard.
     */
    public static boolean sAnimProgressLevel;
    /** animations */
    public static int sAnimTypeIt;

    /**
     * Stored under "author"; setAuthor writes the preference before updating the field.
     */
    public static String sAuthor = "";
    /** notification delay */
    public static int sNotificationDelay;

    public static boolean sSingleHanded = false;
    /**
     * Changed only through setUseShorthand, which writes synchronously with commit;
     * readSettingsFromContext does not load it.
     */
    public static boolean sUseShorthand = true;
    /**
     * Three 64-bit help masks: flag numbers 0 to 63 address this one, 64 to 127 the second and 128
     * upward the third. The initial -1 has every bit set, so every flag tests true until it is
     * cleared.
     */
    public static long sInitialContextHelpFlags = -1;
    public static long sInitialContextHelpFlags2 = -1L;
    public static long sInitialContextHelpFlags3 = -1L;
    /**
     * A single 64-bit mask; -1 sets all bits, the same value readSettingsFromContext falls back
     * to.
     */
    public static long sGeneralFlags = -1;
    /** progress report */
    public static int sProgressReport;
    /** standard tts mode for the app */
    public static int sTtsMode;
    /**
     * Splitting the empty string yields a one-element array holding "", so this array is never
     * null at start.
     */
    public static String[] sSpeechRates = "".split("\\|");

    /**
     * readSettingsFromContext's fallback is a list of entries separated by "</]"; setInsertTexts
     * replaces it.
     */
    public static String sInsertTexts = "";
    /**
     * readSettingsFromContext's fallback keeps only the part before the first "!", while
     * analyseSavedString gives records older than version 12 the full list of groups.
     */
    public static String sArticleList = "";
    public static int sTypeArticles;
    /**
     * Starts at 0 here; readSettingsFromContext falls back to 0xffff, the same 65535 as
     * DEFAULT_HAPTIC_FEEDBACK.
     */
    public static int sHapticFeedback = 0;

    /**
     * Loaded only by getPlayJingleLoudness, with fallback 75, and set by setPlayJingleLoudness.
     */
    public static int sJingleLoudness;
    /** stop sound */
    public static boolean sStopSound;

    /**
     * Stored under prevent_doublet_import_key with true as read fallback.
     */
    public static boolean sMergeImport = true;
    public static boolean sBackupAnonym;
	public static int sScreenOrientation = 0;
    public static int sKeyboardSize;
    /** Reduce text size */
    public static int sReduceTextSize;

    /**
     * Generated as two groups of three digits joined by a dot, such as "123.456"; see getUserId.
     */
    public static String sUserId = "";
    /**
     * Compared against Constants.BONUS_CODES in getRecommendations; analyseSavedString overwrites
     * it only with a non-empty code from a record whose e-mail column is not "anonym".
     */
    public static String sVolunteersCode = "";
    /**
     * Stored with putInt under "emailValidation2", both here and in setEmailValidation.
     */
    public static int sEmailValidation = 0;
    /**
     * analyseSavedString fills it only while it is empty, and getUserIdEx returns it in place of
     * the user id whenever it is not empty.
     */
    public static String sUserEmail = "";

    /**
     * A day number as returned by CardDatabase.getTodayAsDay; readSettingsFromContext records it
     * on the first day, and analyseSavedString with the device flag set only accepts an earlier
     * day.
     */
    public static int sInstallDay;
    /**
     * The package version code stored together with the install day; it keeps its read value when
     * the package lookup fails.
     */
    public static int sInstallVersionCode;

    /**
     * Falls back to true when read from the preferences.
     */
    static public boolean sFriendsCaseSensitive;

    public static final int MIN_TAP_SPACING = 600;
    public static long sLastClickTime = 0L;


    // Specifics for TypeIn
    public static boolean sShowTimings;
    /** show next interval time */
    public static boolean sShowNextInterval;
    // Pupil mode
    public static int sPupilStrictness = 2;
    /**
     * The pupil settings are stored as strings or booleans under their resource keys; the read
     * fallbacks 2, 1 and 0 equal these initializers.
     */
    public static int sPupilAmActive = 1;
    public static int sPupilAmPassive = 0;
    public static boolean sPupilAllowConfig = false;
    public static boolean sPupilAllowEdit = false;
    public static boolean sPupilAllowStack = false;
    /**
     * Unlike the other pupil permissions, it is restored from backup records but neither written
     * by writeSettingsToContext nor read by readSettingsFromContext.
     */
    public static boolean sPupilAllowIo = false;
    public static boolean sPupilAllowActivate = false;
    public static boolean sPupilAllowDeactivate = false;
    /** allow manual selection of answer modes */
    public static boolean sManualAnswerModes;
    /**
     * Written verbatim into the backup record and restored from it in the version 107 block.
     */
    public static String sPupilPassword = "";
    public static String sPupilEmail = "";

    public static boolean sLegacyPre6_5 = false;

    // Debug options
    public static boolean sDebugMode;
    /**
     * First data column of the backup record, right after the version, because it is the newest
     * saved field.
     */
    public static boolean sCrashReports;


    //
    // DEFAULT values
    // ==========================================================================================
    static final String DEFAULT_TOKEN_DELIMITER = ",/;/\n";
    /** token delimiters */
    public static String sTokenDelimiter;
    /**
     * Semicolon-separated "ORDER=field" pairs; readSettingsFromContext falls back to
     * "ASC=Field1;NONE=Field2", not to this initializer.
     */
    public static String sSortConfig = "NONE=Field1;NONE=Field2;ASC=Parent;ASC=Node";
    /**
     * An SQL ORDER BY fragment kept next to sSortConfig; its read fallback is "Field1 COLLATE
     * NOCASE ASC".
     */
    public static String sOrderBy = "Parent COLLATE NOCASE ASC , Node COLLATE NOCASE ASC";
    static final boolean DEFAULT_EULA_ACCEPTED = true;
    /**
     * Entries are separated by newlines; because the text begins with "\n", the first entry is
     * empty.
     */
    static final String DEFAULT_TOKENS_TO_IGNORE = "\n...\n…\n-a\nno\n*\n1.\na.\nA.\ni.\nI.";
    public static String sTokensToIgnore = "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.";
    static final String DEFAULT_LINK_TYPES = "c: (c)rossref\ni: (i)nterference\no: (o)pposite\ns: (s)imilar\nv: (v)erb form identical\nw: (w)ord family\n#: hide bonded card\n•: multiple choice\n∥: split cards";
     /**
      * Same text as DEFAULT_LINK_TYPES with the two non-ASCII markers escaped; getBondTypes and
      * readSettingsFromContext use it again as fallback.
      */
     public static String sLinkTypes = "c: (c)rossref\n" +
            "i: (i)nterference\n" +
            "o: (o)pposite\n" +
            "s: (s)imilar\n" +
            "v: (v)erb form identical\n" +
            "w: (w)ord family\n" +
            "#: hide bonded card\n" +
            "\u2022: multiple choice\n" +
            "\u2225: split cards";
    /** default voice */
    public static int sDefaultVoice;

    /**
     * These defaults are strings because the matching preferences are string values parsed with
     * Integer.parseInt; some field initializers differ, as sMoTM starts at 0 while DEFAULT_MO_TM
     * is "2".
     */
    static final String DEFAULT_MO_CONFIG = "0";
	public static int sMoConfig = 0;
    static final String DEFAULT_MO_TEXT = "1";
    public static int sMoText;
    static final String DEFAULT_MO_TM = "2";
	public static int sMoTM = 0;
    static final String DEFAULT_MO_PROGRESS = "0";
	public static int sMoProgress = 0;
    static final String DEFAULT_MO_FAMILY = "0";

	// PREFERENCES (see also _PrefPage)
	public static int sMoFamily = 0;
    /**
     * Split from the stored text on ";" with limit -1, so empty entries survive; an empty
     * preference gives a one-element array holding "".
     */
    public static String[] sCountryVariants = null; static final String COUNTRY_VARIANTS_SEPA = ";";
    /**
     * Cache for getAllLanguages; readSettingsFromContext, analyseSavedString and setNonDefaultLang
     * set it to null so the next call rebuilds it from the new sNonDefaultLang.
     */
    public static String mAllLanguages[] = null;
    static final String DEFAULT_COUNTRY_VARIANTS = "";
    public static String sNativeLanguage;
    public static String sForeignLanguage;
    /** explicitly selected non-standard language */
    public static String sNonDefaultLang;
    /**
     * setForeignLanguage builds it as "{", the short name, "} " and the long name, using
     * Tools.getLangShort and Tools.getLangLong.
     */
    public static String sLanguageParent = "";

    // Per-language play settings
    public static String sPSDefLangAct;
    /**
     * Strings of code letters with per-key fallbacks in readSettingsFromContext such as "MDT" and
     * "Mi"; each has its own setter and all nine go into the backup record.
     */
    public static String sPSDefLangPass;
    public static String sPSDrawItLang;
    public static String sPSFullKbLang;
    public static String sPSFullSpellMeLang;
    public static String sPSLangOther;
    public static String sPSOther;
    public static String sPSSpellMeLang;
    public static String sPSTypeItLang;

    /**
     * One rule per line with ">>" between pattern and replacement; the last default rule is a
     * regular expression with a capturing group that its replacement refers to as $1.
     */
    static final String DEFAULT_READING_REPLACEMENTS = "sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ";
    /** replacement rules for TTS */
    public static String sReadingReplacements;
    /**
     * Masks with every bit set; readSettingsFromContext and readInitialContextHelpFlags use -1
     * literals of the same value.
     */
    public static final long ICH_DEFAULT = -1;
    public static final long ICH_DEFAULT2 = -1;
    public static final long ICH_DEFAULT3 = -1;
    public static final long GENERAL_FLAGS_DEFAULT = -1;

    // Specifics for SelFromListView:
    public static final int BLOCK_SIZE = 34;
    /**
     * Stored as a string with "18" as read fallback.
     */
    public static int sItemListFontSize;
    /**
     * Every assignment in this class sets it to true, and writeSettingsToContext and setColorDlgs
     * both store true.
     */
    public static boolean sColorDlgs = true;
    /** color scheme for play mode */
    public static int sPlayColorScheme = -2;
    public static int sSelectionModeColors = 1;

    /**
     * The current scheme index, derived by initColorScheme; getColorScheme and setColorScheme with
     * an empty mode also write it.
     */
    public static int sColorScheme;
    /**
     * Falls back to 0 when read, like the other two per-mode schemes.
     */
    public static int sColorSchemeEM;
    /**
     * Starts at 2, but readSettingsFromContext falls back to "1".
     */
    public static int sColorBright = 2;
    static final int DEFAULT_HAPTIC_FEEDBACK = 65535;
    /** edit background */
    public static int sEditBg = 0;
    /**
     * The gender and text colors are ARGB ints from android.graphics.Color, stored with putInt and
     * falling back to Color.WHITE.
     */
    public static int sGenderColorMale;
    public static int sGenderColorFemale;
    public static int sGenderColorNeutral;
    public static int sTextColorDay;
    public static int sTextColorNight;
    /**
     * The starter scheme applies in starter or pupil mode, the expert scheme when the user mode is
     * 1, and this one otherwise, in initColorScheme and updateIsMatScheme alike.
     */
    public static int sColorSchemeBM;
    public static int sColorSchemeAM;
    /** icons shown on stacks */
    public static int sStackIcons = 0;
    /** button texts */
    public static int sButtonTexts = 0;
    public static int sNumberModeChoice = 0;

    /**
     * Tri-state: null follows the system night mode, which is only possible on API 29 and later,
     * while true and false force the choice. It is stored as the text "null", "true" or "false"
     * under "nightMode2".
     */
    public static Boolean sNightMode = null;
    /**
     * The resolved boolean that getNightMode computes from sNightMode and, when that is null, from
     * the configuration's uiMode.
     */
    public static boolean sSaveNightMode = false;

    // Specifics for (static) Items:
    public static int sCardViewFontSize = 16;
    /**
     * Also the initial value of sDateFormat and its read fallback under date_format_key.
     */
    static final String DEFAULT_DATE_FORMAT = "Device Short Format";
    public static String sDateFormat = "Device Short Format";
    public static boolean sShowFlags = true;
    public static boolean sPreviewFormat = false;
    public static boolean sShowNumbers = false;
    public static boolean sDemoMode;
    /**
     * The tap and swipe actions are ints stored as strings, all with "0" as read fallback.
     */
    public static int sCardTap;
    public static int sStackTap;
    public static int sCardLongTap;
    public static int sStackLongTap;
    public static int sStackRightSwipe;
    public static int sCardRightSwipe;

    public static int sNavMenuSwipeDown;
    public static int sNavMenuSwipeCircle;
    /** gestures on navigation and more menus */
    public static int sNavMenuLongTap;

    public static int sMoreMenuSwipeDown;
    public static int sMoreMenuSwipeCircle;
    public static int sMoreMenuLongTap;

    public static int sMemorionTap;
    public static int sMemorionLongTap;
    public static int sMemorionSwipeDown;
    public static boolean sPosButtonOnRight = true;
    /** Answer Button Location */
    public static int sAnswerButtonLocation;
    /**
     * Falls back to true when read.
     */
    public static boolean sCacheWeblinks;
    public static String sLastBackup;
    /** Show conjugated forms */
    public static boolean sShowConjugate;
    /** whether to show awards */
    public static boolean sShowAwards;
    public static boolean sAddBondedToHeader;
    /**
     * Restored from a backup record only when the device flag in Tools is off.
     */
    public static String sBetaPassword;
    /** shortcuts without icons */
    public static boolean sShortcutsWoIcons;
    /**
     * "4" matches the initializer of sMoTextCM.
     */
    static final String DEFAULT_MO_TEXT_CM = "4";
    public static int sMoTextCM = 4;
    /**
     * Looked up in _ItemListPage.sThemeToScheme by initColorScheme while a card-view scheme is
     * active and no light popup is requested.
     */
    public static String sCardViewBackground = "";
    /** Custom MathJax setting */
    public static String sCustomMathJax;
    /**
     * readSettingsFromContext repeats this number as its fallback for "cardViewShowAsButtons",
     * which is stored with putInt.
     */
    public static final int DEFAULT_CARD_VIEW_SHOW_AS_BUTTONS = 155840;
    public static int sCardViewShowAsButtons = DEFAULT_CARD_VIEW_SHOW_AS_BUTTONS;
    /**
     * When true, initColorScheme ignores the per-mode schemes; with sIsCardViewLightPopup also
     * true it picks scheme 14.
     */
    public static boolean sIsCardViewColorScheme = false;
    public static boolean sIsCardViewLightPopup = false;
    /** show card details */
    public static boolean sShowCardDetails;
    /** define which bonded cards are shown */
    public static int sShowLinked;
    /**
     * Also mirrored into the CardDatabase preferences by setUpgraded; readSettingsFromContext and
     * analyseSavedString OR their own value with that copy.
     */
    public static boolean sUpgraded = false;
    public static int sStackImportMode = 0;
    public static int sSiblingSpacing;
    /**
     * Falls back to "," when read from the preferences.
     */
    public static String sCombineWith;

    // Specifics for ProgressMap
    public static int sFirstNotification;
    /**
     * readSettingsFromContext replaces these seven days with the stored comma list, falling back
     * to "3,10,30,100", or to {300, 1000, 3000, 10000000} when parsing throws.
     */
    static int[] sDaysToAskForNotificationPermission = new int[]{3, 10, 30, 100, 300, 500, 1000};

    // Specifics for StudyCard
    static boolean sIssuesWithTTSinBM = false;

    // Backups
    public static int sExternalBackupMode;
    /** maximum number of backup files to keep */
    public static int sNumberOfBackups;
    /**
     * Stored with putInt under "nextBackupDay"; -1 is also the read fallback.
     */
    public static int sNextExternalBackupDay = -1;
    /**
     * Stored with putInt under "lastExternalBackupDay", with 0 as read fallback.
     */
    public static int sLastExternalBackupDay = 0;

    public static boolean sDictsOnlyInLanguageStacks;
    /**
     * Stored as a string with "2" as read fallback.
     */
    public static int sCollapseLinks;

    //
    // Other "constants" having no place elsewhere:
    // ==========================================================================================
    public static int sFamilyRange;
    public static boolean sFamilyIn1stLevel = true;
    public static boolean sAsyncRunning = false;
    public static String mTrialError = "";
    public static long sLastNagTime = 0L;
    public static int sCommittedToday = 0;
    public static int sManCommittedToday = 0;
    public static int sSmileyManUniqueDaysRef = 0;
    public static int sSmileyManCommittedRef = 0;
    /**
     * These days start at -1, the same fallback readSettingsFromContext uses, and are written with
     * putInt by their setters.
     */
    public static int sLastReviewDay = -1;
    public static int sReviewAheadDay = -1;
    public static int sReviewBonusLastDay = -1;
    public static int sReviewBonusFirstDay = -1;
    public static int sDayToAllowCheckOverdue = -1;
    /**
     * Stored under "progressYesterdayCanHaveGraceCounter" by its setter and by
     * writeSettingsToContext.
     */
    static int sProgressYesterdayCanHaveGraceCounter = 0;
    /**
     * sVersionCode holds the last stored package version code, with -3 as read fallback;
     * hasVersionCodeChanged copies it to sOldVersionCode before replacing it.
     */
    public static int sVersionCode = -2, sOldVersionCode = -3;
    /**
     * Same number that genBlockData writes into byte 0 of each block.
     */
    private static final int TRACKING_VERSION = 7;


    /**
     * Cached tracked counters, always 25 entries when set by this class, loaded lazily by
     * getTrackedValue from the keys "trackedValues_0" to "trackedValues_24", each stored as a
     * string.
     */
    private static int[]
            mTrackedValues;
    /**
     * Bit i set means mTrackedValues[i] changed without being written; -1 marks all 25, and
     * saveTrackedValues clears it.
     */
    private static int mTrackedToBeSavedFlags = 0;
    /**
     * Preferences and editor for the tracked values, created on first use and reused; the same
     * editor is applied again after each batch of puts.
     */
    static SharedPreferences sTrackPrefs = null;
    static SharedPreferences.Editor sTrackPrefsEdit = null;
    /**
     * Set through setHasDefaultBeginnerStack, loaded in readSettingsFromContext and written into
     * the backup record.
     */
    static boolean sHasDefaultBeginnerStack = false;
    public static int sReviewsDone = 0;
    public static int sStudiesDone = 0, sUniqueDaysUsed = 0;
    /**
     * getNextUniqueDayToShowFoM reloads it with fallback 10; incNextUniqueDayToShowFoM sets it
     * relative to the days used so far.
     */
    public static int sUniqueStarterDays = 0, sNextUniqueDayToShowFoM = 10, sNumberOfRatings=0, sCountDownToShowRating=0;
    /**
     * Newline-separated entries with "0\n0\n0" as fallback in getRecommendations;
     * analyseSavedString keeps whichever of the local and restored texts is longer.
     */
    public static String sRecommendations = "";
    /**
     * Tabs inside are saved as newlines in the backup record and turned back into tabs on restore.
     */
    public static String sNextDelays = "";

    // Tips
    public static int sCurrTipMode = 0;
    /**
     * Stored under "currTipIndex2" and reset to 0 by readSettingsFromContext when the user mode
     * changes.
     */
    public static int sCurrTipIndex = 0;

    // Graphs
    public static String sGraphsConfig = "cardStatus,knowledge,dailyWorkload";
    /**
     * The graph options use literal keys; sLinkPlots starts false here, but its read fallback is
     * true.
     */
    public static boolean sShowBins = true;
    public static boolean sDragAndZoom = false;
    public static boolean sCummulative = false;
    public static boolean sLinkPlots = false;
    public static int sGraphSize = 0;

    // Search
    public static String sLookupText = "";
    public static String sSearchText = "";
    public static int sSearchMode = 2;
    /**
     * Eight flags persisted by setSearchFields as one int with bit i for entry i; the read
     * fallback 255 sets all eight.
     */
    public static boolean[] sSearchFields = new boolean[]{true, true, true, true, true, true, true, true};
    /**
     * Its read fallback comes from a device constant in Constants.
     */
    public static boolean sSearchCaseSensitive = false;
    public static boolean sSearchOnePerFamily = false;
    public static boolean sSearchIgnoreFormat = false;
    public static boolean sSearchIgnoreCustom = false;
    public static String sSearchIgnoreText = "";
    /**
     * Written with commit, so the value is on disk when setSearchSucceeded returns.
     */
    public static boolean sSearchSucceeded = true;

    // Change tracking and sync
    public static long sLastChangeEditTime = 0L;
    /**
     * The change timestamps are stored with putLong under keys that end with sCurrUser.
     */
    public static long sLastChangeLearnTime = 0L;
    public static long sLastChangePlayTime = 0L;
    /**
     * The three change counters are summed by getNSyncChanges, and setNextSyncChange builds
     * thresholds on that sum.
     */
    public static int sNChangeEdits = 0;
    public static int sNChangeLearns = 0;
    public static int sNChangePlays = 0;
    public static long sLastChangeTime = 0L;
    public static long sLastSyncTo = 0L;
    public static long sLastSyncFrom = 0L;
    public static long sLastSyncChange = 0L;
    public static String sEditTasks = "";
    /**
     * Starts at 2 here; the read fallback is 20.
     */
    public static int sSyncChangeThreshold = 2;
    /**
     * Starts at 2 here; the read fallback is 2100000000.
     */
    public static int sNextSyncChangeThreshold = 2;
    /**
     * Long.MAX_VALUE is what setNextSyncChange stores for modes that react to the change count
     * only.
     */
    public static long sNextSyncChangeTimePoint = Long.MAX_VALUE;

    // Selected apps
    public static String sSelAppEmail = "";
    /**
     * The selected app names use literal keys and "" as read fallback.
     */
    public static String sSelAppShare = "";
    public static String sSelAppBackup = "";

    // Image search and Quizlet import
    public static String sImageSearchConfig = "";
    /**
     * The image-search and import settings are stored under literal keys that their getters read
     * with "" as fallback.
     */
    public static String sImageSearchSites = "";
    public static String sQuizletConfig = "";
    public static String sQuizletAuthor = "";


    //
    // Card language wizard
    // ==========================================================================================
    public static int sLWUpdateStatus = 4;
    /**
     * Stored under "languageWizardConfig"; it is not part of writeSettingsToContext or the backup
     * record.
     */
    public static String sLanguageWizardConfig = "";
    /**
     * Stored under "isShowingCompleted" with false as read fallback.
     */
    public static boolean sIsShowingCompleted = false;
    /** voice insert mode */
    public static int sVoiceInsertMode;
    /**
     * Stored as a string with fallback 4; analyseSavedString sets it to 4 for fileVersion 2 and to
     * 0 for fileVersion 1 after parsing.
     */
    public static int sTransferPrefs;
    /**
     * Split on commas from "libSubscriptions"; an empty preference still gives one entry holding
     * "".
     */
    public static String[] sLibSubscriptions = null;


    //
    // Bookmarks
    // ==========================================================================================
    public static String sBookmarkedList = "";


    //
    // Media insertion use settings
    // ==========================================================================================
    public static int sMediaFileImportField = -1;
    /**
     * Stored under saf_accessible_folder_key with "" as read fallback.
     */
    static String sSafAccessibleFolder = "";
    /**
     * Comma-separated key=value lists; each has its own setter and goes both into
     * writeSettingsToContext and into the backup record.
     */
    public static String sDefLabelImage = "sc=#e0e0e0,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    public static String sDefOccludeImage = "sc=gray,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    public static String sDefDragMap = "sc=gray,bc=line,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    /**
     * Same key=value form as the image defaults above, stored under "dragMapPrefs".
     */
    static final String DEFAULT_DRAG_MAP_PREFS = "cs=1";
    public static String sDragMapPrefs = DEFAULT_DRAG_MAP_PREFS;
    public static int sDefaultAnnotation = 0;
    /**
     * Stored newline-separated under "readerHistory" by setReaderHistory.
     */
    static String[] sReaderHistory = new String[0];
    static HashMap<String, Boolean> sHasJingleReplacement = new HashMap<>();
    /**
     * getClozeOverlapperDefault falls back to _ClozeAssistantPage.DEFAULT_W_OVERLAPPER when
     * nothing is stored.
     */
    static String sClozeOverlapperDefault = "";
    static boolean sClozeOverlapperMoreSettings = false;
    /**
     * Five language groups separated by "cxg", each a list of hints separated by "</]";
     * readSettingsFromContext's fallback is the same text.
     */
    static String sClozeHints = "who</]where</]when</]what</]why</]how</]number</]distance</]country</]city"
            + "cxgwer</]wo</]wann</]was</]warum</]wie</]Zahl</]Entfernung</]Land</]Stadt"
            + "cxgquien</]dónde</]cuando</]qué</]por qué</]cómo</]número</]distancia</]país</]ciudad"
            + "cxgqui</]où</]quand</]quoi</]pourquoi</]comment</]numéro</]distance</]pays</]ville"
            + "cxgchi</]dove</]quando</]cosa</]perché</]come</]numero</]distanza</]paese</]città";
    /**
     * The last used choices are stored with putInt; the direction falls back to 1 and the others
     * to -1.
     */
    static int sLastDownloadCom = -1, sLastFileOpenCom = -1, sLastWizMod = -1, sLastDirection=1;
    static String sLastLang1 = "", sLastLang2="", sLastLang3="";

    /**
     * Writes the in-memory settings into the preferences in one batch and then flushes every
     * tracked counter. Integer settings go in as strings because readSettingsFromContext reads
     * them back with getString and Integer.parseInt, and getString on a value stored as an int
     * throws ClassCastException; counters and flags read with getInt, getLong or getBoolean are
     * written with the matching put method.
     */
    public static void writeSettingsToContext(ContextWrapper iContext) {
        // Assigned first so that saveTrackedValues and any setter called afterwards have a
        // context.
        mContext = iContext;
        // One editor collects all puts, so the single apply at the end publishes them together.
        SharedPreferences.Editor editor = _PrefPage.getPrefs(iContext).edit();
        editor.putBoolean(iContext.getString(R.string.prevent_doublet_import_key), sMergeImport);
        editor.putString(iContext.getString(R.string.keep_progress_key), String.valueOf(sKeepProgress));
        editor.putBoolean(iContext.getString(R.string.single_handed_key), sSingleHanded);
        editor.putBoolean(iContext.getString(R.string.preview_format_key), sPreviewFormat);
        editor.putBoolean(iContext.getString(R.string.show_awards_key), sShowAwards);
        editor.putString(iContext.getString(R.string.make_twins_key), String.valueOf(sMakeTwins));
        editor.putString(iContext.getString(R.string.keep_inherited_key), String.valueOf(sKeepInherited));
        editor.putString(iContext.getString(R.string.native_language_key), sNativeLanguage);
        // The foreign and third language use literal keys, the same ones setForeignLanguage and
        // set3rdLanguage write.
        editor.putString("foreignLanguage", sForeignLanguage);
        editor.putString("3rdLanguage", s3rdLanguage);
        editor.putString("languageParent", String.valueOf(sLanguageParent));
        editor.putString(iContext.getString(R.string.preferred_languages_key), sPreferredLanguages);
        editor.putString(iContext.getString(R.string.non_default_lang_key), sNonDefaultLang);
        // Joined with ";" to match the split(";", -1) in readSettingsFromContext.
        editor.putString(iContext.getString(R.string.country_variants_key), Tools.concatStrings(sCountryVariants, ";"));
        editor.putString(iContext.getString(R.string.non_readable_key), String.valueOf(sNonReadable));
        editor.putString(iContext.getString(R.string.tts_mode_key), String.valueOf(sTtsMode));
        editor.putBoolean(iContext.getString(R.string.auto_read_key), sEnableAutoRead);
        editor.putString(iContext.getString(R.string.reading_replacements_key), String.valueOf(sReadingReplacements));
        editor.putBoolean(iContext.getString(R.string.stop_sound_key), sStopSound);
        editor.putString(iContext.getString(R.string.default_voice_key), String.valueOf(sDefaultVoice));
        editor.putString(iContext.getString(R.string.man_voice_key), String.valueOf(sManVoice));
        editor.putString(iContext.getString(R.string.voice_insert_mode_key), String.valueOf(sVoiceInsertMode));
        editor.putBoolean(iContext.getString(R.string.dicts_only_in_language_stacks_key), sDictsOnlyInLanguageStacks);
        editor.putString(iContext.getString(R.string.create_twins_key), String.valueOf(sCreateTwins));
        editor.putString(iContext.getString(R.string.sibling_spacing_key), String.valueOf(sSiblingSpacing));
        editor.putString(iContext.getString(R.string.family_range_key), String.valueOf(sFamilyRange));
        editor.putString(iContext.getString(R.string.token_delimiter_key), sTokenDelimiter);
        editor.putString(iContext.getString(R.string.tokens_to_ignore_key), sTokensToIgnore);
        editor.putString(iContext.getString(R.string.combine_with_key), sCombineWith);
        editor.putBoolean(iContext.getString(R.string.friends_case_sensitive_key), sFriendsCaseSensitive);
        editor.putString(iContext.getString(R.string.link_types_key), sLinkTypes);
        editor.putString(iContext.getString(R.string.show_linked_key), String.valueOf(sShowLinked));
        editor.putBoolean(iContext.getString(R.string.add_linked_to_header_key), sAddBondedToHeader);
        editor.putBoolean(iContext.getString(R.string.cache_weblinks_key), sCacheWeblinks);
        editor.putBoolean(iContext.getString(R.string.prog_feedback_key), sProgFeedback);
        editor.putBoolean(iContext.getString(R.string.crash_reports_key), sCrashReports);
        // The volunteer code goes under bonus_code_key, which readSettingsFromContext reads back
        // with the current field as fallback.
        editor.putString(iContext.getString(R.string.bonus_code_key), sVolunteersCode);
        editor.putString(iContext.getString(R.string.mo_text_key), String.valueOf(sMoText));
        editor.putString(iContext.getString(R.string.mo_text_cm_key), String.valueOf(sMoTextCM));
        editor.putString(iContext.getString(R.string.mo_progress_key), String.valueOf(sMoProgress));
        editor.putString(iContext.getString(R.string.mo_family_key), String.valueOf(sMoFamily));
        editor.putString(iContext.getString(R.string.mo_config_key), String.valueOf(sMoConfig));
        editor.putString(iContext.getString(R.string.mo_tm_key), String.valueOf(sMoTM));
        editor.putString(iContext.getString(R.string.external_backup_mode_key), String.valueOf(sExternalBackupMode));
        editor.putString(iContext.getString(R.string.number_of_backups_key), String.valueOf(sNumberOfBackups));
        editor.putString(iContext.getString(R.string.transfer_prefs_key), String.valueOf(sTransferPrefs));
        // getUserEmail, setUserEmail and the backup header use this same literal key.
        editor.putString("acra.user.email", sUserEmail);
        // putInt here matches the getInt in readSettingsFromContext and setEmailValidation.
        editor.putInt("emailValidation2", sEmailValidation);
        editor.putString("userId", sUserId);
        editor.putString(iContext.getString(R.string.sd_path_key), mSdPath);
        editor.putString(iContext.getString(R.string.sync_path_key), sSyncPath);
        editor.putString(iContext.getString(R.string.sync_mode_key), String.valueOf(sSyncMode));
        editor.putString(iContext.getString(R.string.sync_condition_key), String.valueOf(sSyncCondition));
        editor.putString(iContext.getString(R.string.haptic_feedback_key), String.valueOf(sHapticFeedback));
        editor.putString(iContext.getString(R.string.learning_model_key), String.valueOf(sLearningModel));
        editor.putString(iContext.getString(R.string.delayed_repeat_mode_key), String.valueOf(sDelayedRepeatMode));
        editor.putString(iContext.getString(R.string.delay_duration_key), String.valueOf(sDelayDuration));
        editor.putBoolean(iContext.getString(R.string.use_quick_start_key), sUseQuickStart);
        editor.putString(iContext.getString(R.string.ps_def_lang_act_key), sPSDefLangAct);
        editor.putString(iContext.getString(R.string.ps_def_lang_pass_key), sPSDefLangPass);
        editor.putString(iContext.getString(R.string.ps_lang_other_key), sPSLangOther);
        editor.putString(iContext.getString(R.string.ps_type_it_lang_key), sPSTypeItLang);
        editor.putString(iContext.getString(R.string.ps_spell_me_lang_key), sPSSpellMeLang);
        editor.putString(iContext.getString(R.string.ps_full_kb_lang_key), sPSFullKbLang);
        editor.putString(iContext.getString(R.string.ps_full_spell_me_lang_key), sPSFullSpellMeLang);
        editor.putString(iContext.getString(R.string.ps_draw_it_lang_key), sPSDrawItLang);
        editor.putString(iContext.getString(R.string.ps_other_key), sPSOther);
        editor.putString(iContext.getString(R.string.notification_delay_key), String.valueOf(sNotificationDelay));
        editor.putString(iContext.getString(R.string.first_notification_key), String.valueOf(sFirstNotification));
        editor.putString(iContext.getString(R.string.max_interval_key), String.valueOf(sMaxInterval));
        editor.putString(iContext.getString(R.string.forget_divider_key), String.valueOf(sForgetDivider));
        editor.putString(iContext.getString(R.string.max_forget_interval_key), String.valueOf(sMaxForgetInterval));
        editor.putString(iContext.getString(R.string.skip_activation_days_key), String.valueOf(sSkipActivationDays));
        editor.putString(iContext.getString(R.string.limit_daily_activations_key), String.valueOf(sLimitDailyActivations));
        editor.putString(iContext.getString(R.string.commit_order_key), String.valueOf(sCommitOrder));
        editor.putString(iContext.getString(R.string.review_order_key), String.valueOf(sReviewOrder));
        editor.putString(iContext.getString(R.string.study_order_key), String.valueOf(sStudyOrder));
        editor.putString(iContext.getString(R.string.auto_multiple_choice_key), String.valueOf(sAutoMultipleChoice));
        editor.putString(iContext.getString(R.string.auto_lbl_key), String.valueOf(sAutoLbl));
        editor.putString(iContext.getString(R.string.keyboard_size_key), String.valueOf(sKeyboardSize));
        editor.putString(iContext.getString(R.string.color_correctness_key), String.valueOf(sColorCorrectness));
        editor.putString(iContext.getString(R.string.type_articles_key), String.valueOf(sTypeArticles));
        editor.putString(iContext.getString(R.string.discourage_pos_ratings_key), String.valueOf(sDiscouragePosRatings));
        editor.putBoolean(iContext.getString(R.string.auto_link_wrong_key), sAutoLinkWrong);
        editor.putString(iContext.getString(R.string.postpone_reviews_key), String.valueOf(sPostponeReview));
        editor.putString(iContext.getString(R.string.node_list_font_size_key), String.valueOf(sItemListFontSize));
        editor.putString(iContext.getString(R.string.color_scheme_bm_key), String.valueOf(sColorSchemeBM));
        editor.putString(iContext.getString(R.string.color_scheme_am_key), String.valueOf(sColorSchemeAM));
        editor.putString(iContext.getString(R.string.color_scheme_em_key), String.valueOf(sColorSchemeEM));
        // The colored-dialog flag is stored as true regardless of sColorDlgs, as setColorDlgs
        // does.
        editor.putBoolean(iContext.getString(R.string.color_dlgs_key), true);
        editor.putString(iContext.getString(R.string.color_bright_key), String.valueOf(sColorBright));
        editor.putString(iContext.getString(R.string.selection_mode_colors_key), String.valueOf(sSelectionModeColors));
        editor.putString(iContext.getString(R.string.stack_icons_key), String.valueOf(sStackIcons));
        editor.putString(iContext.getString(R.string.button_texts_key), String.valueOf(sButtonTexts));
        editor.putString(iContext.getString(R.string.edit_bg_key), String.valueOf(sEditBg));
        editor.putString(iContext.getString(R.string.date_format_key), sDateFormat);
        editor.putString(iContext.getString(R.string.reduce_text_size_key), String.valueOf(sReduceTextSize));
        editor.putBoolean(iContext.getString(R.string.show_conjugate_key), sShowConjugate);
        editor.putString(iContext.getString(R.string.emphasis_style_key), String.valueOf(sEmphasisStyle));
        editor.putString(iContext.getString(R.string.collapse_links_key), String.valueOf(sCollapseLinks));
        editor.putString(iContext.getString(R.string.custom_mathjax_key), String.valueOf(sCustomMathJax));
        editor.putInt(iContext.getString(R.string.text_color_day_key), sTextColorDay);
        editor.putInt(iContext.getString(R.string.text_color_night_key), sTextColorNight);
        editor.putBoolean(iContext.getString(R.string.gender_coding_key), sGenderCoding);
        editor.putInt(iContext.getString(R.string.gender_color_male_key), sGenderColorMale);
        editor.putInt(iContext.getString(R.string.gender_color_female_key), sGenderColorFemale);
        editor.putInt(iContext.getString(R.string.gender_color_neutral_key), sGenderColorNeutral);
        editor.putBoolean(iContext.getString(R.string.pinyin_coding_key), sPinyinCoding);
        editor.putString(iContext.getString(R.string.review_button_mode_key), String.valueOf(sReviewButtonMode));
        editor.putString(iContext.getString(R.string.answer_button_location_key), String.valueOf(sAnswerButtonLocation));
        editor.putBoolean(iContext.getString(R.string.show_next_interval_key), sShowNextInterval);
        editor.putBoolean(iContext.getString(R.string.show_card_details_key), sShowCardDetails);
        editor.putBoolean(iContext.getString(R.string.manual_answer_modes_key), sManualAnswerModes);
        editor.putString(iContext.getString(R.string.pupil_strictness_key), String.valueOf(sPupilStrictness));
        editor.putString(iContext.getString(R.string.pupil_am_active_key), String.valueOf(sPupilAmActive));
        editor.putString(iContext.getString(R.string.pupil_am_passive_key), String.valueOf(sPupilAmPassive));
        editor.putBoolean(iContext.getString(R.string.pupil_config_key), sPupilAllowConfig);
        editor.putBoolean(iContext.getString(R.string.pupil_edit_key), sPupilAllowEdit);
        editor.putBoolean(iContext.getString(R.string.pupil_stack_key), sPupilAllowStack);
        editor.putBoolean(iContext.getString(R.string.pupil_activate_key), sPupilAllowActivate);
        editor.putBoolean(iContext.getString(R.string.pupil_deactivate_key), sPupilAllowDeactivate);
        editor.putString(iContext.getString(R.string.pupil_password_key), sPupilPassword);
        editor.putString(iContext.getString(R.string.pupil_email_key), sPupilEmail);
        editor.putBoolean(iContext.getString(R.string.enable_tips_key), sEnableTips);
        editor.putString(iContext.getString(R.string.stack_tap_key), String.valueOf(sStackTap));
        editor.putString(iContext.getString(R.string.stack_long_tap_key), String.valueOf(sStackLongTap));
        editor.putString(iContext.getString(R.string.stack_right_swipe_key), String.valueOf(sStackRightSwipe));
        editor.putString(iContext.getString(R.string.card_tap_key), String.valueOf(sCardTap));
        editor.putString(iContext.getString(R.string.card_long_tap_key), String.valueOf(sCardLongTap));
        editor.putString(iContext.getString(R.string.card_right_swipe_key), String.valueOf(sCardRightSwipe));
        editor.putBoolean(iContext.getString(R.string.shortcuts_wo_icons_key), sShortcutsWoIcons);
        editor.putString(iContext.getString(R.string.memorion_tap_key), String.valueOf(sMemorionTap));
        editor.putString(iContext.getString(R.string.memorion_long_tap_key), String.valueOf(sMemorionLongTap));
        editor.putString(iContext.getString(R.string.memorion_swipe_down_key), String.valueOf(sMemorionSwipeDown));
        editor.putString(iContext.getString(R.string.nav_menu_long_tap_key), String.valueOf(sNavMenuLongTap));
        editor.putString(iContext.getString(R.string.nav_menu_swipe_down_key), String.valueOf(sNavMenuSwipeDown));
        editor.putString(iContext.getString(R.string.nav_menu_swipe_circle_key), String.valueOf(sNavMenuSwipeCircle));
        editor.putString(iContext.getString(R.string.more_menu_long_tap_key), String.valueOf(sMoreMenuLongTap));
        editor.putString(iContext.getString(R.string.more_menu_swipe_down_key), String.valueOf(sMoreMenuSwipeDown));
        editor.putString(iContext.getString(R.string.more_menu_swipe_circle_key), String.valueOf(sMoreMenuSwipeCircle));
        editor.putString(iContext.getString(R.string.anim_type_it_key), String.valueOf(sAnimTypeIt));
        editor.putBoolean(iContext.getString(R.string.anim_progress_level_key), sAnimProgressLevel);
        editor.putBoolean(iContext.getString(R.string.anim_turn_card_key), sAnimTurnCard);
        editor.putString(iContext.getString(R.string.help_language_mode_key), String.valueOf(sHelpLanguageMode));
        editor.putBoolean(iContext.getString(R.string.reenable_tips_key), sReenableTips);
        editor.putBoolean(iContext.getString(R.string.move_ctx_help_key), sMoveCtxHelp);
        editor.putBoolean(iContext.getString(R.string.landscape_text_buttons_key), sLandscapeTextButtons);
        editor.putBoolean(iContext.getString(R.string.highlight_next_step_key), sHighlightNextStep);
        // The mode flags use literal keys; getUserMode, getIsStarterMode and getIsPupilMode read
        // the same keys.
        editor.putBoolean("isStarterMode", isStarterMode);
        editor.putString("tourStepBM", String.valueOf(sTourStepBM));
        editor.putBoolean("isPupilMode", isPupilMode);
        // The user mode goes out as a string; getUserMode and readSettingsFromContext parse it
        // back with Integer.parseInt.
        editor.putString(iContext.getString(R.string.user_mode_key), String.valueOf(sUserMode));
        editor.putString(iContext.getString(R.string.progress_report_key), String.valueOf(sProgressReport));
        editor.putString(iContext.getString(R.string.screen_orientation_key), String.valueOf(sScreenOrientation));
        editor.putString(iContext.getString(R.string.shift_date_key), String.valueOf(sShiftDate));
        // A literal key again, read back as a string with "10" as fallback.
        editor.putString("maxNewCardsPerDay", String.valueOf(sMaxNewCardsPerDay));
        editor.putString(iContext.getString(R.string.beta_password_key), sBetaPassword);
        editor.putBoolean("debugMode", sDebugMode);
        editor.putBoolean("demoMode", sDemoMode);
        editor.putBoolean("autoRecount", sAutoRecount);
        editor.putBoolean("showStrokeParam", sShowStrokeParam);
        editor.putBoolean("backupAnonym", sBackupAnonym);
        editor.putBoolean("showTimings", sShowTimings);
        editor.putBoolean("eulaAccecpted", sEulaAccepted);
        editor.putBoolean("upgraded", sUpgraded);
        editor.putString("insertTexts", sInsertTexts);
        editor.putString("articleList", sArticleList);
        // Stored as an int so hasVersionCodeChanged can compare it with the installed package's
        // code.
        editor.putInt("versionCode", sVersionCode);
        editor.putInt("lastReviewDay", sLastReviewDay);
        editor.putInt("reviewAheadDay", sReviewAheadDay);
        editor.putInt("reviewBonusLastDay", sReviewBonusLastDay);
        editor.putInt("reviewBonusFirstDay", sReviewBonusFirstDay);
        editor.putString("sortConfig", sSortConfig);
        editor.putString("orderBy", sOrderBy);
        // The help masks are stored as longs under the keys with the "Long" suffix that
        // readInitialContextHelpFlags reads.
        editor.putLong("initialContextHelpFlagsLong", sInitialContextHelpFlags);
        editor.putLong("initialContextHelpFlagsLong2", sInitialContextHelpFlags2);
        editor.putLong("initialContextHelpFlagsLong3", sInitialContextHelpFlags3);
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.putString("webSearchConfig", sImageSearchConfig);
        editor.putString("webSearchSites", sImageSearchSites);
        editor.putString("quizletConfig", sQuizletConfig);
        editor.putString("quizletUser", sQuizletAuthor);
        editor.putInt("lwUpdateStatus", sLWUpdateStatus);
        editor.putString("graphsConfig", sGraphsConfig);
        editor.putBoolean("showBins", sShowBins);
        editor.putBoolean("dragAndZoom", sDragAndZoom);
        editor.putBoolean("cummulative", sCummulative);
        editor.putBoolean("linkPlots", sLinkPlots);
        editor.putInt("graphSize", sGraphSize);
        editor.putString("nextDelays", sNextDelays);
        editor.putInt("nextBackupDay", sNextExternalBackupDay);
        editor.putInt("lastExternalBackupDay", sLastExternalBackupDay);
        editor.putInt("dayToAllowCheckOverdue", sDayToAllowCheckOverdue);
        editor.putInt("smileyManUniqueDaysRef", sSmileyManUniqueDaysRef);
        editor.putInt("smileyManUniqueCommittedRef", sSmileyManCommittedRef);
        editor.putBoolean("legacyPre6_5", sLegacyPre6_5);
        // String.valueOf on the Boolean yields "null", "true" or "false", the three texts
        // readSettingsFromContext parses.
        editor.putString("nightMode2", String.valueOf(sNightMode));
        editor.putInt("tourStep", sTourStep);
        // The 2D arrays are joined with newlines between rows and commas between columns, the
        // inverse of the splitStrings2D calls on read.
        editor.putString("beginnerNames", Tools.concatStrings(sStarterNames, "\n", ","));
        editor.putString("beginnerSelection", Tools.boolean2DToString(sStarterSelection));
        editor.putString("recommendations", sRecommendations);
        editor.putString("buddies", Tools.concatStrings(sBuddies, "\n", ","));
        editor.putString("author", sAuthor);
        editor.putString("libSubscriptions", Tools.concatStrings(sLibSubscriptions, ","));
        editor.putString("currUser", sCurrUser);
        editor.putString("defaultUser", sDefaultUser);
        editor.putString("bookmarkedList", sBookmarkedList);
        editor.putInt("uniqueDaysUsed", sUniqueDaysUsed);
        editor.putInt("numberOfRatings", sNumberOfRatings);
        editor.putInt("countDownToShowRating", sCountDownToShowRating);
        editor.putString("selAppEmail", sSelAppEmail);
        editor.putString("selAppShare", sSelAppShare);
        editor.putString("selAppBackup", sSelAppBackup);
        // Stored with putInt, matching the getInt with fallback 155840 in readSettingsFromContext.
        editor.putInt("cardViewShowAsButtons", sCardViewShowAsButtons);
        editor.putBoolean("useNativeResources", sAreTranslatedTextsActive);
        editor.putBoolean("isShowingCompleted", sIsShowingCompleted);
        editor.putString("clozeHints", sClozeHints);
        editor.putInt("lastDownloadCom", sLastDownloadCom);
        editor.putInt("lastFileOpenCom", sLastFileOpenCom);
        editor.putInt("lastWizMod", sLastWizMod);
        editor.putString("lastLang1", sLastLang1);
        editor.putString("lastLang2", sLastLang2);
        editor.putString("lastLang3", sLastLang3);
        editor.putInt("lastDirection", sLastDirection);
        editor.putInt("mediaFileImportField", sMediaFileImportField);
        // Joined with commas for Tools.splitStringIntoInts on the next read.
        editor.putString("daysToAskForNotificationPermission", Tools.concatIntsToString(sDaysToAskForNotificationPermission, ","));
        editor.putString("defLabelImage", sDefLabelImage);
        editor.putString("defOccludeImage", sDefOccludeImage);
        editor.putString("defDragMap", sDefDragMap);
        editor.putString("dragMapPrefs", sDragMapPrefs);
        editor.putInt("defaultAnnotation", sDefaultAnnotation);
        editor.putString(iContext.getString(R.string.saf_accessible_folder_key), sSafAccessibleFolder);
        editor.putInt("progressYesterdayCanHaveGraceCounter", sProgressYesterdayCanHaveGraceCounter);
        // apply returns at once and writes to disk in the background.
        editor.apply();
        // mark every tracked value as to be saved
        mTrackedToBeSavedFlags = -1;
        saveTrackedValues(iContext);

    }

    /**
     * Reads all saved user preferences from Android SharedPreferences and
     * initializes the settings fields.
     */
    public static void readSettingsFromContext(ContextWrapper cppApp) {
        // base to read preferences from
        mContext = cppApp;
        // The preferences are fetched once; every read below uses this object with a fallback, so
        // a missing key just gives the default.
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);

        // prevent importing doublets
        sMergeImport = prefs.getBoolean(cppApp.getString(R.string.prevent_doublet_import_key), true);

        // keep progress when importing
        sKeepProgress = Integer.parseInt(prefs.getString(cppApp.getString(R.string.keep_progress_key), "0"));

        // Booleans are read with getBoolean and string-stored numbers with Integer.parseInt on
        // getString.
        sSingleHanded = prefs.getBoolean(cppApp.getString(R.string.single_handed_key), false);

        // Falls back to true when nothing is stored.
        sPreviewFormat = prefs.getBoolean(cppApp.getString(R.string.preview_format_key), true);

        // show awards
        sShowAwards = prefs.getBoolean(cppApp.getString(R.string.show_awards_key), false);

        // A stored text that is not a decimal number makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        sMakeTwins = Integer.parseInt(prefs.getString(cppApp.getString(R.string.make_twins_key), "0"));
        sKeepInherited = Integer.parseInt(prefs.getString(cppApp.getString(R.string.keep_inherited_key), "0"));

        // e-mail address of the user
        sUserEmail = prefs.getString("acra.user.email", sUserEmail);
        sEmailValidation = prefs.getInt("emailValidation2", 0);

        // random id of this user
        String newId = Math.random() + "000000000";
        // The generated id is only used when "userId" is missing: Math.random() giving 0.123456789
        // makes "0.123456789000000000", and the two substrings give "123.456". The nine zeros pad
        // short random strings so both substrings exist. The id is not written back here;
        // writeSettingsToContext stores it.
        sUserId = prefs.getString("userId", newId.substring(2, 5) + "." + newId.substring(5, 8));

        // language settings
        sNativeLanguage = prefs.getString(cppApp.getString(R.string.native_language_key), "");
        sForeignLanguage = prefs.getString("foreignLanguage", "");
        s3rdLanguage = prefs.getString("3rdLanguage", "");
        sPreferredLanguages = prefs.getString(cppApp.getString(R.string.preferred_languages_key), "English (En), German (De), Spanish (Es)");
        sNonDefaultLang = prefs.getString(cppApp.getString(R.string.non_default_lang_key), "");
        // Cleared so that getAllLanguages rebuilds its list with the sNonDefaultLang just read.
        mAllLanguages = null;

        sLanguageParent = prefs.getString("languageParent", "");
        sTtsMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.tts_mode_key), "1"));
        // Limit -1 keeps trailing empty entries, so "a;;" gives three entries and "" gives one
        // empty entry.
        sCountryVariants = prefs.getString(cppApp.getString(R.string.country_variants_key), "").split(";", -1);

        // gather settings related to text to speech mode
        sNonReadable = prefs.getString(cppApp.getString(R.string.non_readable_key), "");
        // Must follow the assignment of sNonReadable, since fillNonReadableSet splits that field.
        fillNonReadableSet();
        // getBoolean throws ClassCastException when the key holds another type; the catch replaces
        // the key with the boolean true so the next read succeeds, and passes the exception to
        // Tools.handleException.
        try {
            sEnableAutoRead = prefs.getBoolean(cppApp.getString(R.string.auto_read_key), true);
        } catch (Exception e) {
            sEnableAutoRead = true;
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.remove(cppApp.getString(R.string.auto_read_key));
            editor.putBoolean(cppApp.getString(R.string.auto_read_key), sEnableAutoRead);
            editor.apply();
            Tools.handleException(e);
        }
        sReadingReplacements = prefs.getString(cppApp.getString(R.string.reading_replacements_key),
                "sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ");

        // sound effects
        sStopSound = prefs.getBoolean(cppApp.getString(R.string.stop_sound_key), true);

        // voice settings of the sound engine
        sDefaultVoice = Integer.parseInt(prefs.getString(cppApp.getString(R.string.default_voice_key), "0"));
        sManVoice = prefs.getString(cppApp.getString(R.string.man_voice_key), "");
        sVoiceInsertMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.voice_insert_mode_key), "0"));
        sDictsOnlyInLanguageStacks = prefs.getBoolean(cppApp.getString(R.string.dicts_only_in_language_stacks_key), false);

        sCreateTwins = Integer.parseInt(prefs.getString(cppApp.getString(R.string.create_twins_key), "1"));
        sSiblingSpacing = Integer.parseInt(prefs.getString(cppApp.getString(R.string.sibling_spacing_key), "1"));
        sFamilyRange = Integer.parseInt(prefs.getString(cppApp.getString(R.string.family_range_key), "1"));
        sTokenDelimiter = prefs.getString(cppApp.getString(R.string.token_delimiter_key), ",/;/\n");
        // Trailing spaces are stripped one at a time, so ", " becomes ","; getTokenDelimiter
        // repeats this on every read.
        while (sTokenDelimiter.endsWith(" "))
            sTokenDelimiter = sTokenDelimiter.substring(0, sTokenDelimiter.length() - 1);
        sTokensToIgnore = prefs.getString(cppApp.getString(R.string.tokens_to_ignore_key), "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.");
        sCombineWith = prefs.getString(cppApp.getString(R.string.combine_with_key), ",");
        sFriendsCaseSensitive = prefs.getBoolean(cppApp.getString(R.string.friends_case_sensitive_key), true);
        sLinkTypes = prefs.getString(cppApp.getString(R.string.link_types_key), "c: (c)rossref\ni: (i)nterference\no: (o)pposite\ns: (s)imilar\nv: (v)erb form identical\nw: (w)ord family\n#: hide bonded card\n\u2022: multiple choice\n\u2225: split cards");
        sShowLinked = Integer.parseInt(prefs.getString(cppApp.getString(R.string.show_linked_key), String.valueOf(2)));
        sAddBondedToHeader = prefs.getBoolean(cppApp.getString(R.string.add_linked_to_header_key), true);
        sCacheWeblinks = prefs.getBoolean(cppApp.getString(R.string.cache_weblinks_key), true);

        // Same repair as for auto-read: a value of the wrong type is removed and rewritten as
        // true.
        try {
            sProgFeedback = prefs.getBoolean(cppApp.getString(R.string.prog_feedback_key), true);
        } catch (Exception e) {
            sProgFeedback = true;
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.remove(cppApp.getString(R.string.prog_feedback_key));
            editor.putBoolean(cppApp.getString(R.string.prog_feedback_key), sProgFeedback);
            editor.apply();
            Tools.handleException(e);
        }
        // Crash reporting defaults to true and is repaired the same way when stored with another
        // type.
        try {
            sCrashReports = prefs.getBoolean(cppApp.getString(R.string.crash_reports_key), true);
        } catch (Exception e) {
            sCrashReports = true;
            SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
            editor.remove(cppApp.getString(R.string.crash_reports_key));
            editor.putBoolean(cppApp.getString(R.string.crash_reports_key), sCrashReports);
            editor.apply();
            Tools.handleException(e);
        }
        sLandscapeTextButtons = prefs.getBoolean(cppApp.getString(R.string.landscape_text_buttons_key), true);
        sVolunteersCode = prefs.getString(cppApp.getString(R.string.bonus_code_key), sVolunteersCode);
        // Falls back to 4; analyseSavedString may later override it depending on the file version.
        sTransferPrefs = Integer.parseInt(prefs.getString(cppApp.getString(R.string.transfer_prefs_key), String.valueOf(4)));

        // 0xffff is 65535, the same as DEFAULT_HAPTIC_FEEDBACK.
        sHapticFeedback = Integer.parseInt(prefs.getString(cppApp.getString(R.string.haptic_feedback_key), String.valueOf(0xffff)));
        sItemListFontSize = Integer.parseInt(prefs.getString(cppApp.getString(R.string.node_list_font_size_key), "18"));
        sColorSchemeBM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_bm_key), "0"));
        sColorSchemeAM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_am_key), "0"));
        sColorSchemeEM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_em_key), "0"));
        // Colored dialogs are switched on without reading their key.
        sColorDlgs = true;
        // initColorScheme and updateIsMatScheme use isStarterMode, isPupilMode and isExpertMode,
        // which this method reads further down, so here they still hold the values from before
        // this call.
        initColorScheme();
        updateIsMatScheme();
        sColorBright = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_bright_key), "1"));
        sSelectionModeColors = Integer.parseInt(prefs.getString(cppApp.getString(R.string.selection_mode_colors_key), "1"));
        sStackIcons = Integer.parseInt(prefs.getString(cppApp.getString(R.string.stack_icons_key), String.valueOf(0)));
        sButtonTexts = Integer.parseInt(prefs.getString(cppApp.getString(R.string.button_texts_key), String.valueOf(0)));
        sEditBg = Integer.parseInt(prefs.getString(cppApp.getString(R.string.edit_bg_key), "0"));
        sDateFormat = prefs.getString(cppApp.getString(R.string.date_format_key), "Device Short Format");
        // The fallback for the text size reduction is 250.
        sReduceTextSize = Integer.parseInt(prefs.getString(cppApp.getString(R.string.reduce_text_size_key), "250"));
        sShowConjugate = prefs.getBoolean(cppApp.getString(R.string.show_conjugate_key), false);
        // The default emphasis style wraps a °° marker in bold, italic and font tags.
        sEmphasisStyle = prefs.getString(cppApp.getString(R.string.emphasis_style_key), "<b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b>");
        sCollapseLinks = Integer.parseInt(prefs.getString(cppApp.getString(R.string.collapse_links_key), "2"));

        sCustomMathJax = prefs.getString(cppApp.getString(R.string.custom_mathjax_key), "");

        // The colors are stored as ints with putInt, unlike most numbers here, and default to
        // Color.WHITE.
        sTextColorDay = prefs.getInt(cppApp.getString(R.string.text_color_day_key), Color.WHITE);
        sTextColorNight = prefs.getInt(cppApp.getString(R.string.text_color_night_key), Color.WHITE);
        sGenderCoding = prefs.getBoolean(cppApp.getString(R.string.gender_coding_key), false);
        sGenderColorMale = prefs.getInt(cppApp.getString(R.string.gender_color_male_key), Color.WHITE);
        sGenderColorFemale = prefs.getInt(cppApp.getString(R.string.gender_color_female_key), Color.WHITE);
        sGenderColorNeutral = prefs.getInt(cppApp.getString(R.string.gender_color_neutral_key), Color.WHITE);
        sPinyinCoding = prefs.getBoolean(cppApp.getString(R.string.pinyin_coding_key), false);

        // gather settings related to training modes
        sReviewButtonMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.review_button_mode_key), "0"));
        sAnswerButtonLocation = Integer.parseInt(prefs.getString(cppApp.getString(R.string.answer_button_location_key), "0"));
        sShowNextInterval = prefs.getBoolean(cppApp.getString(R.string.show_next_interval_key), false);
        sShowCardDetails = prefs.getBoolean(cppApp.getString(R.string.show_card_details_key), false);
        sManualAnswerModes = prefs.getBoolean(cppApp.getString(R.string.manual_answer_modes_key), false);
        sLearningModel = Integer.parseInt(prefs.getString(cppApp.getString(R.string.learning_model_key), "0"));
        sDelayedRepeatMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.delayed_repeat_mode_key), "2"));
        sDelayDuration = Integer.parseInt(prefs.getString(cppApp.getString(R.string.delay_duration_key), "0"));
        // Falls back to false when nothing is stored.
        sEnablePlaySteps = prefs.getBoolean(cppApp.getString(R.string.enable_play_steps_key), false);
        sUseQuickStart = prefs.getBoolean(cppApp.getString(R.string.use_quick_start_key), false);
        sPSDefLangAct = prefs.getString(cppApp.getString(R.string.ps_def_lang_act_key), "MDT");
        sPSDefLangPass = prefs.getString(cppApp.getString(R.string.ps_def_lang_pass_key), "Mi");
        sPSTypeItLang = prefs.getString(cppApp.getString(R.string.ps_type_it_lang_key), "MD");
        sPSSpellMeLang = prefs.getString(cppApp.getString(R.string.ps_spell_me_lang_key), "MP");
        sPSFullKbLang = prefs.getString(cppApp.getString(R.string.ps_full_kb_lang_key), "MDT");
        sPSFullSpellMeLang = prefs.getString(cppApp.getString(R.string.ps_full_spell_me_lang_key), "MPS");
        sPSDrawItLang = prefs.getString(cppApp.getString(R.string.ps_draw_it_lang_key), "MTT");
        sPSLangOther = prefs.getString(cppApp.getString(R.string.ps_lang_other_key), "M");
        sPSOther = prefs.getString(cppApp.getString(R.string.ps_other_key), "M");
        sNotificationDelay = Integer.parseInt(prefs.getString(cppApp.getString(R.string.notification_delay_key), "1"));
        sFirstNotification = Integer.parseInt(prefs.getString(cppApp.getString(R.string.first_notification_key), "1"));
        // The interval fallbacks here are 1000, 20 and 30.
        sMaxInterval = Integer.parseInt(prefs.getString(cppApp.getString(R.string.max_interval_key), "1000"));
        sForgetDivider = Integer.parseInt(prefs.getString(cppApp.getString(R.string.forget_divider_key), "20"));
        sMaxForgetInterval = Integer.parseInt(prefs.getString(cppApp.getString(R.string.max_forget_interval_key), "30"));
        sSkipActivationDays = Integer.parseInt(prefs.getString(cppApp.getString(R.string.skip_activation_days_key), "0"));
        // The fallback here is 50, while the field starts at 0.
        sLimitDailyActivations = Integer.parseInt(prefs.getString(cppApp.getString(R.string.limit_daily_activations_key), "50"));

        sCommitOrder = Integer.parseInt(prefs.getString(cppApp.getString(R.string.commit_order_key), "1"));
        sReviewOrder = Integer.parseInt(prefs.getString(cppApp.getString(R.string.review_order_key), "1"));
        sStudyOrder = Integer.parseInt(prefs.getString(cppApp.getString(R.string.study_order_key), "0"));
        sAutoMultipleChoice = Integer.parseInt(prefs.getString(cppApp.getString(R.string.auto_multiple_choice_key), "5"));
        sAutoLbl = Integer.parseInt(prefs.getString(cppApp.getString(R.string.auto_lbl_key), "10000"));
        sKeyboardSize = Integer.parseInt(prefs.getString(cppApp.getString(R.string.keyboard_size_key), "0"));
        sColorCorrectness = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_correctness_key), "1"));
        sTypeArticles = Integer.parseInt(prefs.getString(cppApp.getString(R.string.type_articles_key), "0"));
        sDiscouragePosRatings = Integer.parseInt(prefs.getString(cppApp.getString(R.string.discourage_pos_ratings_key), "1"));
        sAutoLinkWrong = prefs.getBoolean(cppApp.getString(R.string.auto_link_wrong_key), true);
        sPostponeReview = Integer.parseInt(prefs.getString(cppApp.getString(R.string.postpone_reviews_key), "10000"));
        sPupilStrictness = Integer.parseInt(prefs.getString(cppApp.getString(R.string.pupil_strictness_key), "2"));
        sPupilAmActive = Integer.parseInt(prefs.getString(cppApp.getString(R.string.pupil_am_active_key), "1"));
        sPupilAmPassive = Integer.parseInt(prefs.getString(cppApp.getString(R.string.pupil_am_passive_key), "0"));
        sPupilAllowConfig = prefs.getBoolean(cppApp.getString(R.string.pupil_config_key), false);
        sPupilAllowEdit = prefs.getBoolean(cppApp.getString(R.string.pupil_edit_key), false);
        sPupilAllowStack = prefs.getBoolean(cppApp.getString(R.string.pupil_stack_key), false);
        sPupilAllowActivate = prefs.getBoolean(cppApp.getString(R.string.pupil_activate_key), false);
        sPupilAllowDeactivate = prefs.getBoolean(cppApp.getString(R.string.pupil_deactivate_key), false);
        sPupilPassword = prefs.getString(cppApp.getString(R.string.pupil_password_key), "");
        sPupilEmail = prefs.getString(cppApp.getString(R.string.pupil_email_key), "");

        sMoText = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_text_key), "1"));
        sMoTextCM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_text_cm_key), "4"));
        sMoProgress = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_progress_key), "0"));
        sMoFamily = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_family_key), "0"));
        sMoConfig = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_config_key), "0"));
        // The fallback here is "2", while the field starts at 0.
        sMoTM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.mo_tm_key), "2"));

        // external backup mode
        sExternalBackupMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.external_backup_mode_key), "1"));

        // maximum number of backup files to keep
        sNumberOfBackups = Integer.parseInt(prefs.getString(cppApp.getString(R.string.number_of_backups_key), "10"));

        // storage path
        mSdPath = checkSdPath(prefs.getString(cppApp.getString(R.string.sd_path_key), FileIo.getDefaultSdPath(mContext)));

        // sync path
        sSyncPath = prefs.getString(cppApp.getString(R.string.sync_path_key), "");

        // sync mode and condition
        sSyncMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.sync_mode_key), String.valueOf(0)));
        sSyncCondition = Integer.parseInt(prefs.getString(cppApp.getString(R.string.sync_condition_key), String.valueOf(6)));

        // actions for taps and swipes on stacks and cards
        sStackTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.stack_tap_key), "0"));
        sStackLongTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.stack_long_tap_key), "0"));
        sStackRightSwipe = Integer.parseInt(prefs.getString(cppApp.getString(R.string.stack_right_swipe_key), "0"));
        sCardTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.card_tap_key), "0"));
        sCardLongTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.card_long_tap_key), "0"));
        sCardRightSwipe = Integer.parseInt(prefs.getString(cppApp.getString(R.string.card_right_swipe_key), "0"));

        sShortcutsWoIcons = prefs.getBoolean(cppApp.getString(R.string.shortcuts_wo_icons_key), false);

        // actions for taps and swipes on the Memorion button
        sMemorionTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.memorion_tap_key), "0"));
        sMemorionLongTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.memorion_long_tap_key), "0"));
        sMemorionSwipeDown = Integer.parseInt(prefs.getString(cppApp.getString(R.string.memorion_swipe_down_key), "0"));

        // navigation menu gestures
        sNavMenuLongTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.nav_menu_long_tap_key), "0"));
        sNavMenuSwipeDown = Integer.parseInt(prefs.getString(cppApp.getString(R.string.nav_menu_swipe_down_key), "0"));
        sNavMenuSwipeCircle = Integer.parseInt(prefs.getString(cppApp.getString(R.string.nav_menu_swipe_circle_key), "0"));

        // more menu gestures
        sMoreMenuLongTap = Integer.parseInt(prefs.getString(cppApp.getString(R.string.more_menu_long_tap_key), "0"));
        sMoreMenuSwipeDown = Integer.parseInt(prefs.getString(cppApp.getString(R.string.more_menu_swipe_down_key), "0"));
        sMoreMenuSwipeCircle = Integer.parseInt(prefs.getString(cppApp.getString(R.string.more_menu_swipe_circle_key), "0"));

        // animations
        sAnimTypeIt = Integer.parseInt(prefs.getString(cppApp.getString(R.string.anim_type_it_key), "1"));
        sAnimProgressLevel = prefs.getBoolean(cppApp.getString(R.string.anim_progress_level_key), true);
        sAnimTurnCard = prefs.getBoolean(cppApp.getString(R.string.anim_turn_card_key), true);

        // help and tips
        sHelpLanguageMode = Math.min(Integer.parseInt(prefs.getString(cppApp.getString(R.string.help_language_mode_key), "1")), 2);
        sEnableTips = prefs.getBoolean(cppApp.getString(R.string.enable_tips_key), true);
        sReenableTips = prefs.getBoolean(cppApp.getString(R.string.reenable_tips_key), true);
        sMoveCtxHelp = prefs.getBoolean(cppApp.getString(R.string.move_ctx_help_key), false);
        sHighlightNextStep = prefs.getBoolean(cppApp.getString(R.string.highlight_next_step_key), true);
        // The inner assignment stores the starter flag and the outer one its complement in one
        // expression.
        notStarterMode = !(isStarterMode = prefs.getBoolean("isStarterMode", false));
        sTourStepBM = Integer.parseInt(prefs.getString("tourStepBM", String.valueOf(0)));
        // For example step 3 in starter mode gives true here and false in the next line; outside
        // starter mode both flags are false.
        isTourModeBMWoTopics = (isStarterMode && sTourStepBM < 4);
        isTourModeBMCore = (isStarterMode && sTourStepBM <= 2);
        // Same double assignment for the pupil flag and its complement.
        notPupilMode = !(isPupilMode = prefs.getBoolean("isPupilMode", false));

        // Held in a local until the other fields are read; further down it replaces sUserMode only
        // when it differs.
        int userMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.user_mode_key), "0"));
        // The progress report falls back to 3.
        sProgressReport = Integer.parseInt(prefs.getString(cppApp.getString(R.string.progress_report_key), "3"));
        sScreenOrientation = Integer.parseInt(prefs.getString(cppApp.getString(R.string.screen_orientation_key), "0"));

        // how many new cards maximum to work with per day
        sMaxNewCardsPerDay = Integer.parseInt(prefs.getString("maxNewCardsPerDay", "10"));

        sBetaPassword = prefs.getString(cppApp.getString(R.string.beta_password_key), "");

        // The debug options use literal keys with false as fallback.
        sDebugMode = prefs.getBoolean("debugMode", false);
        sDemoMode = prefs.getBoolean("demoMode", false);
        sAutoRecount = prefs.getBoolean("autoRecount", false);

        sShowStrokeParam = prefs.getBoolean("showStrokeParam", false);

        sBackupAnonym = prefs.getBoolean("backupAnonym", false);

        sShowTimings = prefs.getBoolean("showTimings", false);

        // accept EULA?
        sEulaAccepted = prefs.getBoolean("eulaAccepted", true);

        // was upgrade bought yet
        sUpgraded = prefs.getBoolean("upgraded", false) || getUpgraded();

        // texts for the insertion menu
        sInsertTexts = prefs.getString("insertTexts", "" +
                " / </]~cxgcxgcxg" +
                "\\( °° \\)</]" +
                "\\[ °° \\]</]" +
                "{°°}</]" +
                "\\frac{°°}{}</]" +
                "\\sqrt{°°}</]" +
                "\\tilde{°°}</]" +
                "\\vec{°°}</]" +
                "\\dot{°°}</]" +
                "\\overline{°°}</]" +
                "\\int_0^\\infty</]" +
                "\\sum_{i=0}^n</]" +
                "\\lim_{n \\rightarrow \\infty</]" +
                "\\infty</]" +
                "\\alpha</]" +
                "\\beta</]" +
                "\\gamma" +
                "");

        // articles; the default holds only those of the first language
        sArticleList = prefs.getString("articleList",
                ("el ;la ;los ;las ;un ;una " +
                        "!der ;die ;das ;ein ;eine " +
                        "!il ;lo ;la ;i ;gli ;le ;l';un ;uno ;una " +
                        "!o ;a ;os ;as ;um ;uma ;uns ;umas " +
                        "!le ;la ;les ;l' ;un ;une ;des " +
                        "!the ;to ")
                .split("!", -1)[0]);

        // date shift
        sShiftDate = Integer.parseInt(prefs.getString(cppApp.getString(R.string.shift_date_key), "0"));

        // help flags
        sInitialContextHelpFlags = prefs.getLong("initialContextHelpFlagsLong", -1);
        sInitialContextHelpFlags2 = prefs.getLong("initialContextHelpFlagsLong2", -1);
        sInitialContextHelpFlags3 = prefs.getLong("initialContextHelpFlagsLong3", -1);
        sGeneralFlags = prefs.getLong("generalFlagsLong", -1);

        // web search and quizlet definitions
        sImageSearchConfig = prefs.getString("webSearchConfig", "");
        sImageSearchSites = prefs.getString("webSearchSites", "");
        sQuizletConfig = prefs.getString("quizletConfig", "");
        sQuizletAuthor = prefs.getString("quizletUser", "");

        // which introductory text was shown already
        sHelpUpdateFlags = prefs.getInt("helpUpdateFlags", 0);

        sNextDelays = prefs.getString("nextDelays", "");

        // next / last offsite backup day
        sNextExternalBackupDay = prefs.getInt("nextBackupDay", -1);
        sLastExternalBackupDay = prefs.getInt("lastExternalBackupDay", 0);

        sDayToAllowCheckOverdue = prefs.getInt("dayToAllowCheckOverdue", -1);

        sLegacyPre6_5 = prefs.getBoolean("legacyPre6_5", false);

        // "null" means: follow the system (Android 10 and later only)
        String nightMode = prefs.getString("nightMode2", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "null" : "false");
        // "null" becomes null only on API 29 and later and false before; any other text goes
        // through Boolean.valueOf, so only "true" in any letter case gives true.
        sNightMode = nightMode.equals("null") ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? null : Boolean.valueOf(false) : Boolean.valueOf(nightMode);
        // Resolves the tri-state into sSaveNightMode right after it is loaded.
        sSaveNightMode = getNightMode(cppApp);

        // tour step
        sTourStep = prefs.getInt("tourStep", 15);

        // starter topics; selections are cut to the number of topics
        int nBeginnerStacks = cppApp.getResources().getInteger(R.integer.num_beginner_topics);
        sStarterNames = Tools.splitStrings2D(prefs.getString("beginnerNames", ",,,\n,,,"), "\n", ",");
        sStarterSelection = Tools.stringToBoolean2D(prefs.getString("beginnerSelection", "1000,1000"));
        // Rows longer than the num_beginner_topics resource are cut to that length, and shorter
        // rows are left as they are: with 3 topics a row of 4 flags keeps its first 3.
        for (int i = 0; i < sStarterSelection.length; i++)
            if (nBeginnerStacks < sStarterSelection[i].length) {
                // The old row is cloned before a shorter row replaces it, so its first entries can
                // still be copied.
                boolean[] temp = sStarterSelection[i].clone();
                sStarterSelection[i] = new boolean[nBeginnerStacks];
                for (int j = 0; j < nBeginnerStacks; j++) sStarterSelection[i][j] = temp[j];
            }

        // A changed user mode also resets the tip index to 0, which setCurrTipIndex persists at
        // once through mContext.
        if (sUserMode != userMode) {
            sUserMode = userMode;
            setCurrTipIndex(0);
        }
        // Runs in every case so isExpertMode and the complement flags match the modes just read.
        initUserMode();

        sInitUserMode = Integer.parseInt(prefs.getString("initUserMode", "0"));
        sAuthor = prefs.getString("author", "");

        // split(",") drops trailing empty strings, but an empty preference still gives one entry
        // holding "".
        sLibSubscriptions = prefs.getString("libSubscriptions", "").split(",");
        sCurrUser = prefs.getString("currUser", "");
        sDefaultUser = prefs.getString("defaultUser", "");
        sBookmarkedList = prefs.getString("bookmarkedList", "");
        // Stored as a string under a literal key with "-2" as fallback.
        sPlayColorScheme = Integer.parseInt(prefs.getString("playColorScheme", "-2"));
        // This fallback differs from DEFAULT_BUDDIES, which only fills the field at class load.
        sBuddies = Tools.splitStrings2D(prefs.getString("buddies", "App Developer,developer@mail.example"), "\n", ",");

        // installation details
        sInstallDay = prefs.getInt("installDate", CardDatabase.getTodayAsDay());
        sInstallVersionCode = prefs.getInt("installVersionCode", 0);
        // The fallback for "installDate" is today, so on a first run the comparison is true and
        // today is written; on later days the stored day differs and is kept. A stored -1 is also
        // replaced by today.
        if (sInstallDay == CardDatabase.getTodayAsDay() || sInstallDay == -1) {
            sInstallDay = CardDatabase.getTodayAsDay();
            SharedPreferences.Editor editor = _PrefPage.getPrefs(cppApp).edit();
            editor.putInt("installDate", sInstallDay);
            try {
                // On NameNotFoundException the version code stays as read from the preferences,
                // and both values are still written.
                sInstallVersionCode = cppApp.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            editor.putInt("installVersionCode", sInstallVersionCode);
            editor.apply();
        }
        sVersionCode = prefs.getInt("versionCode", -3);

        // day of last review and review bonus days
        sLastReviewDay = prefs.getInt("lastReviewDay", -1);
        sReviewAheadDay = prefs.getInt("reviewAheadDay", -1);
        sReviewBonusLastDay = prefs.getInt("reviewBonusLastDay", -1);
        sReviewBonusFirstDay = prefs.getInt("reviewBonusFirstDay", -1);
        // The sort fallbacks here differ from the field initializers.
        sSortConfig = prefs.getString("sortConfig", "ASC=Field1;NONE=Field2");
        sOrderBy = prefs.getString("orderBy", "Field1 COLLATE NOCASE ASC");
        sCommittedToday = prefs.getInt("committedToday", 0);
        sManCommittedToday = prefs.getInt("manCommittedToday", 0);
        sUniqueDaysUsed = prefs.getInt("uniqueDaysUsed", 0);
        sUniqueStarterDays = prefs.getInt("uniqueStarterDays", 0);
        // A value of another type makes getInt throw; both rating counters then fall back to 0
        // without the keys being rewritten.
        try {
            sNumberOfRatings = prefs.getInt("numberOfRatings", 0);
            sCountDownToShowRating = prefs.getInt("countDownToShowRating", 0);
        } catch (Exception e) {
            sNumberOfRatings = 0;
            sCountDownToShowRating = 0;
        }
        sLWUpdateStatus = prefs.getInt("lwUpdateStatus", 4);
        sGraphsConfig = prefs.getString("graphsConfig", "cardStatus,knowledge,dailyWorkload");
        sShowBins = prefs.getBoolean("showBins", true);
        sDragAndZoom = prefs.getBoolean("dragAndZoom", false);
        sCummulative = prefs.getBoolean("cummulative", false);
        sLinkPlots = prefs.getBoolean("linkPlots", true);
        sGraphSize = prefs.getInt("graphSize", 0);
        sCurrTipMode = prefs.getInt("currTipMode2", 0);
        sCurrTipIndex = prefs.getInt("currTipIndex2", 0);

        // Uses the sUniqueDaysUsed read a few lines above as fallback, so these reads must stay in
        // this order.
        sSmileyManUniqueDaysRef = prefs.getInt("smileyManUniqueDaysRef", sUniqueDaysUsed);
        // When the key is missing, the fallback is the committed count of _ItemListPage.sTopNode,
        // 0 when that node is null, and never negative.
        sSmileyManCommittedRef = prefs.getInt("smileyManUniqueCommittedRef", Math.max(0, (_ItemListPage.sTopNode == null) ? (0) : (_ItemListPage.sTopNode.getnCommitted(null))));

        // Every key here carries the sCurrUser suffix read above; for a user "u1" the first key is
        // "lastChangeEditTimeu1". If a read throws, only the three change counters are reset to 0,
        // while fields read before the failure keep their new values and the rest keep their old
        // ones.
        try {
        sLastChangeEditTime = prefs.getLong("lastChangeEditTime" + sCurrUser, 0);
        sLastChangeLearnTime = prefs.getLong("lastChangeLearnTime" + sCurrUser, 0);
        sLastChangePlayTime = prefs.getLong("lastChangePlayTime" + sCurrUser, 0);
        sNChangeEdits = prefs.getInt("nChangeEdits" + sCurrUser, 0);
        sNChangeLearns = prefs.getInt("nChangeLearns" + sCurrUser, 0);
        sNChangePlays = prefs.getInt("nChangePlays" + sCurrUser, 0);

        sLastChangeTime = prefs.getLong("lastChangeTime" + sCurrUser, 0);
        sLastSyncTo = prefs.getLong("lastSyncTo" + sCurrUser, 0);
        sLastSyncFrom = prefs.getLong("lastSyncFrom" + sCurrUser, 0);
        sLastSyncChange = prefs.getLong("lastSyncChange" + sCurrUser, 0);
        sEditTasks = prefs.getString("editTasks" + sCurrUser, "");
        sSyncChangeThreshold = prefs.getInt("syncChangeThreshold" + sCurrUser, 20);
        // The fallbacks 20 and 2100000000 differ from the field initializers.
        sNextSyncChangeThreshold = prefs.getInt("nextSyncChangeThreshold" + sCurrUser, 2100000000);
        sNextSyncChangeTimePoint = prefs.getLong("nextSyncChangeTimePoint" + sCurrUser, Long.MAX_VALUE);

        } catch (Exception e) {
            sNChangeEdits = 0;
            sNChangeLearns = 0;
            sNChangePlays = 0;
        }
        sSelAppEmail = prefs.getString("selAppEmail", "");
        sSelAppShare = prefs.getString("selAppShare", "");
        sSelAppBackup = prefs.getString("selAppBackup", "");
        // The fallback equals DEFAULT_CARD_VIEW_SHOW_AS_BUTTONS.
        sCardViewShowAsButtons = prefs.getInt("cardViewShowAsButtons", 155840);

        // The fallback depends on sNativeLanguage, which is read further up.
        sAreTranslatedTextsActive = prefs.getBoolean("useNativeResources", sNativeLanguage.equals("German (De)"));

        // show completed cards
        sIsShowingCompleted = prefs.getBoolean("isShowingCompleted", false);

        // default cloze hints per language
        sClozeHints = prefs.getString("clozeHints", "" +
                "who</]" +
                "where</]" +
                "when</]" +
                "what</]" +
                "why</]" +
                "how</]" +
                "number</]" +
                "distance</]" +
                "country</]" +
                "city" +
                "cxg" +
                "wer</]" +
                "wo</]" +
                "wann</]" +
                "was</]" +
                "warum</]" +
                "wie</]" +
                "Zahl</]" +
                "Entfernung</]" +
                "Land</]" +
                "Stadt" +
                "cxg" +
                "quien</]" +
                "dónde</]" +
                "cuando</]" +
                "qué</]" +
                "por qué</]" +
                "cómo</]" +
                "número</]" +
                "distancia</]" +
                "país</]" +
                "ciudad" +
                "cxg" +
                "qui</]" +
                "où</]" +
                "quand</]" +
                "quoi</]" +
                "pourquoi</]" +
                "comment</]" +
                "numéro</]" +
                "distance</]" +
                "pays</]" +
                "ville" +
                "cxg" +
                "chi</]" +
                "dove</]" +
                "quando</]" +
                "cosa</]" +
                "perché</]" +
                "come</]" +
                "numero</]" +
                "distanza</]" +
                "paese</]" +
                "città");

        sLastDownloadCom = prefs.getInt("lastDownloadCom", -1);
        sLastFileOpenCom = prefs.getInt("lastFileOpenCom", -1);
        sLastWizMod = prefs.getInt("lastWizMod", -1);
        sLastLang1 = prefs.getString("lastLang1", "");
        sLastLang2 = prefs.getString("lastLang2", "");
        sLastLang3 = prefs.getString("lastLang3", "");
        sLastDirection = prefs.getInt("lastDirection", 1);
        sMediaFileImportField = prefs.getInt("mediaFileImportField", -1);
        sIssuesWithTTSinBM = prefs.getBoolean("issuesWithTTSinBM", false);
        sHasDefaultBeginnerStack = prefs.getBoolean("hasDefaultBeginnerStack", false);

        // days on which to ask for notification permission
        try { sDaysToAskForNotificationPermission = Tools.splitStringIntoInts(prefs.getString("daysToAskForNotificationPermission", "3,10,30,100"), ","); } catch (Exception e) { sDaysToAskForNotificationPermission = new int[] { 300, 1000, 3000, 10000000 }; }

        sDefLabelImage = prefs.getString("defLabelImage", "sc=#e0e0e0,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r");
        sDefOccludeImage = prefs.getString("defOccludeImage", "sc=gray,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r");
        sDefDragMap = prefs.getString("defDragMap", "sc=gray,bc=line,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r");
        sDragMapPrefs = prefs.getString("dragMapPrefs", "cs=1");
        sDefaultAnnotation = prefs.getInt("defaultAnnotation", 0);
        sSafAccessibleFolder = prefs.getString(cppApp.getString(R.string.saf_accessible_folder_key), "");

        sProgressYesterdayCanHaveGraceCounter = prefs.getInt("progressYesterdayCanHaveGraceCounter", 0);
    }

    // Schemes 8 to 11 are the non-material ones
    private static void updateIsMatScheme() {
        // Stores the result in sIsMatScheme, so it has to run again
        // whenever a mode flag or one of the three per-mode schemes changes. Starter and pupil are
        // tested before expert, so if isExpertMode is set together with either of them,
        // sColorSchemeBM decides.
        if (isStarterMode || isPupilMode)
            sIsMatScheme = (Settings.sColorSchemeBM < 8 || Settings.sColorSchemeBM > 11);
        else if (isExpertMode)
            sIsMatScheme = (Settings.sColorSchemeEM < 8 || Settings.sColorSchemeEM > 11);
        else
            sIsMatScheme = (Settings.sColorSchemeAM < 8 || Settings.sColorSchemeAM > 11);
    }

    /**
     * A card-view scheme takes precedence over the per-mode schemes. The mode precedence matches
     * updateIsMatScheme: starter or pupil uses BM, then expert uses EM, and anything else uses AM.
     */
    public static void initColorScheme() {
        if (sIsCardViewColorScheme) {
            // Scheme 14 is used for the light popup or while _ItemListPage.sThemeToScheme is still
            // null; otherwise sCardViewBackground is looked up in that map.
            if (sIsCardViewLightPopup || (_ItemListPage.sThemeToScheme == null))
                sColorScheme = 14;
            else sColorScheme = _ItemListPage.sThemeToScheme.get(sCardViewBackground);
        } else if (isStarterMode || isPupilMode) sColorScheme = sColorSchemeBM;
        else if (isExpertMode) sColorScheme = sColorSchemeEM;
        else sColorScheme = sColorSchemeAM;
    }

    // Builds the tab-separated settings record and stores its field count in nEntries
    public static String generateSaveString() {
        // The record starts with the tag "Settings" and the version, and the fields then follow in
        // exactly the order analyseSavedString consumes them from case 131 downward: newest field
        // first, oldest at the end. A new field therefore goes right after the version, together
        // with a new top case in the parser and a new name at the same position in
        // generateHeaderString.
        StringBuilder _workBuilder = new StringBuilder();
        _workBuilder.append("Settings\t");
        // Becomes values[1], which analyseSavedString uses to pick the switch case; it matches
        // SETTINGS_VERSION.
        _workBuilder.append(Integer.toString(131));
        _workBuilder.append("\t");
        _workBuilder.append(sCrashReports);
        _workBuilder.append("\t");
        _workBuilder.append(sDefaultAnnotation);
        _workBuilder.append("\t");
        _workBuilder.append(sDefLabelImage);
        _workBuilder.append("\t");
        _workBuilder.append(sDefOccludeImage);
        _workBuilder.append("\t");
        _workBuilder.append(sDefDragMap);
        _workBuilder.append("\t");
        _workBuilder.append(sDragMapPrefs);
        _workBuilder.append("\t");
        _workBuilder.append(sPinyinCoding);
        _workBuilder.append("\t");
        _workBuilder.append(sManualAnswerModes);
        _workBuilder.append("\t");
        _workBuilder.append(sInitialContextHelpFlags3);
        _workBuilder.append("\t");
        _workBuilder.append(sUniqueStarterDays);
        _workBuilder.append("\t");
        _workBuilder.append(sHasDefaultBeginnerStack);
        _workBuilder.append("\t");
        _workBuilder.append(sTourStepBM);
        _workBuilder.append("\t");
        _workBuilder.append(sSkipActivationDays);
        _workBuilder.append("\t");
        _workBuilder.append(sCollapseLinks);
        _workBuilder.append("\t");
        // A fixed true fills the colored-dialogs column; analyseSavedString skips its value.
        _workBuilder.append(true);
        _workBuilder.append("\t");
        _workBuilder.append(sLastExternalBackupDay);
        _workBuilder.append("\t");
        _workBuilder.append(sTextColorDay);
        _workBuilder.append("\t");
        _workBuilder.append(sTextColorNight);
        _workBuilder.append("\t");
        _workBuilder.append(sClozeHints);
        _workBuilder.append("\t");
        _workBuilder.append(sUniqueDaysUsed);
        _workBuilder.append("\t");
        _workBuilder.append(sEnablePlaySteps);
        _workBuilder.append("\t");
        _workBuilder.append(sUseQuickStart);
        _workBuilder.append("\t");
        _workBuilder.append(sPSTypeItLang);
        _workBuilder.append("\t");
        _workBuilder.append(sPSSpellMeLang);
        _workBuilder.append("\t");
        _workBuilder.append(sPSFullKbLang);
        _workBuilder.append("\t");
        _workBuilder.append(sPSFullSpellMeLang);
        _workBuilder.append("\t");
        _workBuilder.append(sPSDrawItLang);
        _workBuilder.append("\t");
        _workBuilder.append(sPSOther);
        _workBuilder.append("\t");
        _workBuilder.append(sPSDefLangAct);
        _workBuilder.append("\t");
        _workBuilder.append(sPSDefLangPass);
        _workBuilder.append("\t");
        _workBuilder.append(sPSLangOther);
        _workBuilder.append("\t");
        _workBuilder.append(sHelpLanguageMode);
        _workBuilder.append("\t");
        _workBuilder.append(sShowConjugate);
        _workBuilder.append("\t");
        _workBuilder.append(sLimitDailyActivations);
        _workBuilder.append("\t");
        _workBuilder.append(sGenderColorMale);
        _workBuilder.append("\t");
        _workBuilder.append(sGenderColorFemale);
        _workBuilder.append("\t");
        _workBuilder.append(sGenderColorNeutral);
        _workBuilder.append("\t");
        _workBuilder.append(sSingleHanded);
        _workBuilder.append("\t");
        _workBuilder.append(sNavMenuSwipeCircle);
        _workBuilder.append("\t");
        _workBuilder.append(sMoreMenuSwipeCircle);
        _workBuilder.append("\t");
        _workBuilder.append(sColorSchemeBM);
        _workBuilder.append("\t");
        _workBuilder.append(sColorSchemeAM);
        _workBuilder.append("\t");
        _workBuilder.append(sColorSchemeEM);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilStrictness);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAmActive);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAmPassive);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowConfig);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowEdit);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowStack);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowIo);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowActivate);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilAllowDeactivate);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilPassword);
        _workBuilder.append("\t");
        _workBuilder.append(sPupilEmail);
        _workBuilder.append("\t");
        _workBuilder.append(sCardViewShowAsButtons);
        _workBuilder.append("\t");
        _workBuilder.append(sButtonTexts);
        _workBuilder.append("\t");
        _workBuilder.append(sMoTextCM);
        _workBuilder.append("\t");

        _workBuilder.append(sSyncMode);
        _workBuilder.append("\t");
        _workBuilder.append(sSyncCondition);
        _workBuilder.append("\t");
        _workBuilder.append(sSyncPath);
        _workBuilder.append("\t");

        _workBuilder.append(sMaxInterval);
        _workBuilder.append("\t");
        _workBuilder.append(sForgetDivider);
        _workBuilder.append("\t");
        _workBuilder.append(sMaxForgetInterval);
        _workBuilder.append("\t");
        _workBuilder.append(sAutoLbl);
        _workBuilder.append("\t");
        // Joined with ";" and split back with limit -1 on restore.
        _workBuilder.append(Tools.concatStrings(sCountryVariants, ";"));
        _workBuilder.append("\t");
        _workBuilder.append(sMoTM);
        _workBuilder.append("\t");
        _workBuilder.append(sMoText);
        _workBuilder.append("\t");
        _workBuilder.append(sMoProgress);
        _workBuilder.append("\t");
        _workBuilder.append(sMoFamily);
        _workBuilder.append("\t");
        _workBuilder.append(sMoConfig);
        _workBuilder.append("\t");
        _workBuilder.append(Settings.sDateFormat);
        _workBuilder.append("\t");
        _workBuilder.append(sAnimTurnCard);
        _workBuilder.append("\t");
        _workBuilder.append(Tools.concatStrings(sLibSubscriptions, ","));
        _workBuilder.append("\t");
        _workBuilder.append(sEmailValidation);
        _workBuilder.append("\t");
        _workBuilder.append(sReviewBonusFirstDay);
        _workBuilder.append("\t");
        _workBuilder.append(sReviewAheadDay);
        _workBuilder.append("\t");
        _workBuilder.append(sReviewBonusLastDay);
        _workBuilder.append("\t");
        _workBuilder.append(sFriendsCaseSensitive);
        _workBuilder.append("\t");
        _workBuilder.append(sColorCorrectness);
        _workBuilder.append("\t");
        _workBuilder.append(sUserId);
        _workBuilder.append("\t");
        _workBuilder.append(sMoveCtxHelp);
        _workBuilder.append("\t");
        _workBuilder.append(sDayToAllowCheckOverdue);
        _workBuilder.append("\t");
        _workBuilder.append(sNonDefaultLang);
        _workBuilder.append("\t");
        _workBuilder.append(sAutoLinkWrong);
        _workBuilder.append("\t");
        _workBuilder.append(sBookmarkedList);
        _workBuilder.append("\t");
        _workBuilder.append(sSortConfig);
        _workBuilder.append("\t");
        _workBuilder.append(sOrderBy);
        _workBuilder.append("\t");
        _workBuilder.append(sMergeImport);
        _workBuilder.append("\t");
        _workBuilder.append(sAnimTypeIt);
        _workBuilder.append("\t");
        _workBuilder.append(sAnimProgressLevel);
        _workBuilder.append("\t");
        _workBuilder.append(sEmphasisStyle);
        _workBuilder.append("\t");
        _workBuilder.append(sMoreMenuLongTap);
        _workBuilder.append("\t");
        _workBuilder.append(sMoreMenuSwipeDown);
        _workBuilder.append("\t");
        _workBuilder.append(sPreviewFormat);
        _workBuilder.append("\t");
        _workBuilder.append(sVoiceInsertMode);
        _workBuilder.append("\t");
        _workBuilder.append(sManVoice);
        _workBuilder.append("\t");
        _workBuilder.append(sDefaultVoice);
        _workBuilder.append("\t");
        _workBuilder.append(sReduceTextSize);
        _workBuilder.append("\t");
        _workBuilder.append(sMemorionSwipeDown);
        _workBuilder.append("\t");
        _workBuilder.append(sNavMenuLongTap);
        _workBuilder.append("\t");
        _workBuilder.append(sNavMenuSwipeDown);
        _workBuilder.append("\t");
        _workBuilder.append(sBackupAnonym);
        _workBuilder.append("\t");
        _workBuilder.append(sHapticFeedback);
        _workBuilder.append("\t");
        _workBuilder.append(s3rdLanguage);
        _workBuilder.append("\t");
        _workBuilder.append(sDefaultUser);
        _workBuilder.append("\t");
        _workBuilder.append(sUserEmail);
        _workBuilder.append("\t");
        _workBuilder.append(sInitialContextHelpFlags);
        _workBuilder.append("\t");
        _workBuilder.append(sInitialContextHelpFlags2);
        _workBuilder.append("\t");
        _workBuilder.append(sGeneralFlags);
        _workBuilder.append("\t");
        _workBuilder.append(sShowBins);
        _workBuilder.append("\t");
        _workBuilder.append(sDragAndZoom);
        _workBuilder.append("\t");
        _workBuilder.append(sCummulative);
        _workBuilder.append("\t");
        _workBuilder.append(sLinkPlots);
        _workBuilder.append("\t");
        _workBuilder.append(sGraphSize);
        _workBuilder.append("\t");
        // Tabs inside sNextDelays would split the column, so they are saved as newlines;
        // analyseSavedString turns newlines back into tabs.
        _workBuilder.append(sNextDelays.replace("\t", "\n"));
        _workBuilder.append("\t");
        _workBuilder.append(sNextExternalBackupDay);
        _workBuilder.append("\t");
        _workBuilder.append(sTransferPrefs);
        _workBuilder.append("\t");
        _workBuilder.append(sMemorionTap);
        _workBuilder.append("\t");
        _workBuilder.append(sMemorionLongTap);
        _workBuilder.append("\t");
        _workBuilder.append(sLastReviewDay);
        _workBuilder.append("\t");
        _workBuilder.append(sCustomMathJax);
        _workBuilder.append("\t");
        _workBuilder.append(sEditBg);
        _workBuilder.append("\t");
        _workBuilder.append(sTypeArticles);
        _workBuilder.append("\t");
        _workBuilder.append(sAuthor);
        _workBuilder.append("\t");
        // Rows joined by newline and columns by comma, matching the splitStrings2D call on
        // restore.
        _workBuilder.append(Tools.concatStrings(sBuddies, "\n", ","));
        _workBuilder.append("\t");
        _workBuilder.append(sNonReadable);
        _workBuilder.append("\t");
        _workBuilder.append(sReadingReplacements);
        _workBuilder.append("\t");
        _workBuilder.append(sKeyboardSize);

        // A constant "0" fills a column that case 60 of analyseSavedString skips; the header names
        // it with an empty string.
        _workBuilder.append("\t0\t");

        // Appends "null", "true" or "false", which case 59 parses back.
        _workBuilder.append(sNightMode);
        _workBuilder.append("\t");
        _workBuilder.append(sPlayColorScheme);
        _workBuilder.append("\t");
        _workBuilder.append(sShortcutsWoIcons);
        _workBuilder.append("\t");
        _workBuilder.append(sInstallDay);
        _workBuilder.append("\t");
        _workBuilder.append(sSelectionModeColors);
        _workBuilder.append("\t");
        _workBuilder.append(sStackIcons);
        _workBuilder.append("\t");
        _workBuilder.append(sLanguageParent);
        _workBuilder.append("\t");
        // The starter flag, foreign language, names and selection sit together because case 53
        // reads them as one group and checks the topic count.
        _workBuilder.append(isStarterMode);
        _workBuilder.append("\t");
        _workBuilder.append(sForeignLanguage);
        _workBuilder.append("\t");
        _workBuilder.append(Tools.concatStrings(sStarterNames, "\n", ","));
        _workBuilder.append("\t");
        _workBuilder.append(Tools.boolean2DToString(sStarterSelection));
        _workBuilder.append("\t");
        _workBuilder.append(sStackRightSwipe);
        _workBuilder.append("\t");
        _workBuilder.append(sCardRightSwipe);
        _workBuilder.append("\t");
        _workBuilder.append(sStopSound);
        _workBuilder.append("\t");
        _workBuilder.append(sStackTap);
        _workBuilder.append("\t");
        _workBuilder.append(sStackLongTap);
        _workBuilder.append("\t");
        _workBuilder.append(sCardTap);
        _workBuilder.append("\t");
        _workBuilder.append(sCardLongTap);
        _workBuilder.append("\t");
        _workBuilder.append(sTourStep);
        _workBuilder.append("\t");
        _workBuilder.append(sDelayDuration);
        _workBuilder.append("\t");
        // Written as 1 or 0 rather than a boolean; case 46 compares the number with 1.
        _workBuilder.append(sEnableAutoRead ? 1 : 0);
        _workBuilder.append("\t");
        _workBuilder.append(sVolunteersCode);
        _workBuilder.append("\t");
        _workBuilder.append(sNumberOfBackups);
        _workBuilder.append("\t");
        _workBuilder.append(sShowLinked);
        _workBuilder.append("\t");
        _workBuilder.append(sCombineWith);
        _workBuilder.append("\t");
        _workBuilder.append(sAddBondedToHeader);
        _workBuilder.append("\t");
        _workBuilder.append(sTokensToIgnore);
        _workBuilder.append("\t");
        _workBuilder.append(sLinkTypes);
        _workBuilder.append("\t");
        _workBuilder.append(sRecommendations);
        _workBuilder.append("\t");
        _workBuilder.append(sSiblingSpacing);
        _workBuilder.append("\t");
        _workBuilder.append(sFamilyRange);
        _workBuilder.append("\t");
        _workBuilder.append(sTokenDelimiter);
        _workBuilder.append("\t");
        _workBuilder.append(sColorBright);
        // The doubled tab leaves an empty column that case 37 skips; the header names it with the
        // color-scheme key.
        _workBuilder.append("\t\t");
        _workBuilder.append(sExternalBackupMode);
        _workBuilder.append("\t");
        _workBuilder.append(sFirstNotification);
        _workBuilder.append("\t");
        _workBuilder.append(sNotificationDelay);
        _workBuilder.append("\t");
        _workBuilder.append(sDelayedRepeatMode);
        // The tracked block is the count followed by one column per value, or just a count of 0
        // when the array was never loaded; case 32 reads the count and then that many values,
        // padding to 25.
        if (mTrackedValues != null) {
            _workBuilder.append("\t");
            _workBuilder.append(mTrackedValues.length);
            for (int i = 0; i < mTrackedValues.length; i++) {
                _workBuilder.append("\t");
                _workBuilder.append(mTrackedValues[i]);
            }
        } else _workBuilder.append("\t0");
        _workBuilder.append("\t");
        _workBuilder.append(sDiscouragePosRatings);
        _workBuilder.append("\t");
        _workBuilder.append(sAutoMultipleChoice);
        _workBuilder.append("\t");
        _workBuilder.append(sProgFeedback);
        _workBuilder.append("\t");
        _workBuilder.append(sTtsMode);
        _workBuilder.append("\t");
        _workBuilder.append(sShowAwards);
        _workBuilder.append("\t");
        _workBuilder.append(sGraphsConfig);
        _workBuilder.append("\t");
        _workBuilder.append(sHelpTextBoW);
        _workBuilder.append("\t");
        _workBuilder.append(sDictsOnlyInLanguageStacks);
        _workBuilder.append("\t");
        _workBuilder.append(sLWUpdateStatus);
        _workBuilder.append("\t");
        _workBuilder.append(sVersionCode);
        _workBuilder.append("\t");
        _workBuilder.append(sGenderCoding);
        _workBuilder.append("\t");
        _workBuilder.append(sCreateTwins);
        _workBuilder.append("\t");
        _workBuilder.append(sScreenOrientation);
        _workBuilder.append("\t");
        _workBuilder.append(sCacheWeblinks);
        _workBuilder.append("\t");
        _workBuilder.append(sImageSearchConfig);
        _workBuilder.append("\t");
        _workBuilder.append(sImageSearchSites);
        _workBuilder.append("\t");
        _workBuilder.append(sNativeLanguage);
        _workBuilder.append("\t");
        _workBuilder.append(sPreferredLanguages);
        _workBuilder.append("\t");
        _workBuilder.append(sProgressReport);
        _workBuilder.append("\t");
        _workBuilder.append(sHighlightNextStep);
        _workBuilder.append("\t");
        _workBuilder.append(sLearningModel);
        _workBuilder.append("\t");
        _workBuilder.append(sInsertTexts);
        _workBuilder.append("\t");
        _workBuilder.append(sLandscapeTextButtons);
        _workBuilder.append("\t");
        _workBuilder.append(sKeepProgress);
        _workBuilder.append("\t");
        _workBuilder.append(sMakeTwins);
        _workBuilder.append("\t");
        _workBuilder.append(sKeepInherited);
        _workBuilder.append("\t");
        _workBuilder.append(sUpgraded);
        _workBuilder.append("\t");
        _workBuilder.append(sEulaAccepted);
        _workBuilder.append("\t");
        _workBuilder.append(sBetaPassword);
        // The doubled tab leaves an empty column before the storage path, skipped by the first
        // index++ in case 1.
        _workBuilder.append("\t\t");
        _workBuilder.append(mSdPath);
        _workBuilder.append("\t");
        _workBuilder.append(sArticleList);
        _workBuilder.append("\t");
        _workBuilder.append(sItemListFontSize);
        _workBuilder.append("\t");
        _workBuilder.append(sEnableTips);
        _workBuilder.append("\t");
        _workBuilder.append(sReenableTips);
        _workBuilder.append("\t");
        _workBuilder.append(sUserMode);
        _workBuilder.append("\t");
        _workBuilder.append(sMaxNewCardsPerDay);
        _workBuilder.append("\t");
        _workBuilder.append(sPostponeReview);
        _workBuilder.append("\t");
        _workBuilder.append(sReviewButtonMode);
        _workBuilder.append("\t");
        _workBuilder.append(sAnswerButtonLocation);
        _workBuilder.append("\t");
        _workBuilder.append(sShowNextInterval);
        _workBuilder.append("\t");
        _workBuilder.append(sShowCardDetails);
        _workBuilder.append("\t");
        _workBuilder.append(sCommitOrder);
        _workBuilder.append("\t");
        _workBuilder.append(sReviewOrder);
        _workBuilder.append("\t");
        _workBuilder.append(sStudyOrder);
        _workBuilder.append("\t");
        _workBuilder.append(sDebugMode);
        _workBuilder.append("\t");
        _workBuilder.append(sAutoRecount);
        _workBuilder.append("\t");
        _workBuilder.append(sShowStrokeParam);
        _workBuilder.append("\t");
        _workBuilder.append(sShowTimings);

        String _workString = _workBuilder.toString();
        // String.split drops trailing empty strings, but the last column is a boolean and never
        // empty, so this counts every column, including empty ones in the middle.
        nEntries = _workString.split("\t").length;
        return _workString;
    }

    // Builds the tab-separated header line that names the stored preference keys and
    // records how many fields it has.
    public static String generateHeaderString(Context context) {
        // Column names in the same order as generateSaveString writes values, with "header" and
        // "v131" in the tag and version columns; the fileVersion 4 path of analyseSavedString
        // finds columns by these names. The tracked part repeats "trackedValues[i]" once per
        // element of mTrackedValues at call time, so the header only lines up with a record built
        // while the array had the same length.
        StringBuilder ret = new StringBuilder("header\tv131\t" +
                context.getString(R.string.crash_reports_key) +
                "\tdefaultAnnotation\tdefLabelImage\tdefOccludeImage\tdefDragMap\tdragMapPrefs\t" +
                context.getString(R.string.pinyin_coding_key) + "\t" +
                context.getString(R.string.manual_answer_modes_key) + "\tinitialContextHelpFlags3" +
                "\tuniqueStarterDays\thasDefaultBeginnerStack" +
                "\ttourStepBM\t" +
                context.getString(R.string.skip_activation_days_key) + "\t" +
                context.getString(R.string.collapse_links_key) + "\t" +
                context.getString(R.string.color_dlgs_key) + "\tlastExternalBackupDay\t" +
                context.getString(R.string.text_color_day_key) + "\t" +
                context.getString(R.string.text_color_night_key) + "\tclozeHints\tuniqueDaysUsed\t" +
                context.getString(R.string.enable_play_steps_key) + "\t" +
                context.getString(R.string.use_quick_start_key) + "\t" +
                context.getString(R.string.ps_type_it_lang_key) + "\t" +
                context.getString(R.string.ps_spell_me_lang_key) + "\t" +
                context.getString(R.string.ps_full_kb_lang_key) + "\t" +
                context.getString(R.string.ps_full_spell_me_lang_key) + "\t" +
                context.getString(R.string.ps_draw_it_lang_key) + "\t" +
                context.getString(R.string.ps_other_key) + "\t" +
                context.getString(R.string.ps_def_lang_act_key) + "\t" +
                context.getString(R.string.ps_def_lang_pass_key) + "\t" +
                context.getString(R.string.ps_lang_other_key) + "\t" +
                context.getString(R.string.help_language_mode_key) + "\t" +
                context.getString(R.string.show_conjugate_key) + "\t" +
                context.getString(R.string.limit_daily_activations_key) + "\t" +
                context.getString(R.string.gender_color_male_key) + "\t" +
                context.getString(R.string.gender_color_female_key) + "\t" +
                context.getString(R.string.gender_color_neutral_key) + "\t" +
                context.getString(R.string.single_handed_key) + "\t" +
                context.getString(R.string.nav_menu_swipe_circle_key) + "\t" +
                context.getString(R.string.more_menu_swipe_circle_key) + "\t" +
                context.getString(R.string.color_scheme_bm_key) + "\t" +
                context.getString(R.string.color_scheme_am_key) + "\t" +
                context.getString(R.string.color_scheme_em_key) + "\t" +
                context.getString(R.string.pupil_strictness_key) + "\t" +
                context.getString(R.string.pupil_am_active_key) + "\t" +
                context.getString(R.string.pupil_am_passive_key) + "\t" +
                context.getString(R.string.pupil_config_key) + "\t" +
                context.getString(R.string.pupil_edit_key) + "\t" +
                context.getString(R.string.pupil_stack_key) + "\t" +
                context.getString(R.string.pupil_io_key) + "\t" +
                context.getString(R.string.pupil_activate_key) + "\t" +
                context.getString(R.string.pupil_deactivate_key) + "\t" +
                context.getString(R.string.pupil_password_key) + "\t" +
                context.getString(R.string.pupil_email_key) + "\t" +
                "cardViewShowAsButtons" + "\t" +
                context.getString(R.string.button_texts_key) + "\t" + context.getString(R.string.mo_text_cm_key) + "\t" +
                context.getString(R.string.sync_mode_key) + "\t" + context.getString(R.string.sync_condition_key) + "\t" +
                context.getString(R.string.sync_path_key) + "\t" + context.getString(R.string.max_interval_key) + "\t" +
                context.getString(R.string.forget_divider_key) + "\t" + context.getString(R.string.max_forget_interval_key) + "\t" +
                context.getString(R.string.auto_lbl_key) + "\t" + context.getString(R.string.country_variants_key)  + "\t" +
                context.getString(R.string.mo_tm_key) + "\t" + context.getString(R.string.mo_text_key) + "\t" +
                context.getString(R.string.mo_progress_key) + "\t" + context.getString(R.string.mo_family_key)  + "\t" +
                context.getString(R.string.mo_config_key) + "\t" + context.getString(R.string.date_format_key)  + "\t" +
                context.getString(R.string.anim_turn_card_key) + "\tlibSubscriptions" +
                "\temailValidation\treviewBonusFirstDay\treviewAheadDay\treviewBonusLastDay\t" +
                context.getString(R.string.friends_case_sensitive_key)  + "\t" +
                context.getString(R.string.color_correctness_key) + "\tuserId\t" +
                context.getString(R.string.move_ctx_help_key) + "\tdayToAllowCheckOverdue\t" +
                context.getString(R.string.non_default_lang_key) + "\t" +
                context.getString(R.string.auto_link_wrong_key) + "\tbookmarkedList\tsortConfig\torderBy\t" +
                context.getString(R.string.prevent_doublet_import_key) + "\t" +
                context.getString(R.string.anim_type_it_key) + "\t" +
                context.getString(R.string.anim_progress_level_key) + "\t" +
                context.getString(R.string.emphasis_style_key) + "\t" +
                context.getString(R.string.more_menu_long_tap_key) + "\t" +
                context.getString(R.string.more_menu_swipe_down_key)  + "\t" +
                context.getString(R.string.preview_format_key) + "\t" +
                context.getString(R.string.voice_insert_mode_key) + "\t" +
                context.getString(R.string.man_voice_key)  + "\t" +
                context.getString(R.string.default_voice_key)  + "\t" +
                context.getString(R.string.reduce_text_size_key)  + "\t" +
                context.getString(R.string.memorion_swipe_down_key)  + "\t" +
                context.getString(R.string.nav_menu_long_tap_key)  + "\t" +
                context.getString(R.string.nav_menu_swipe_down_key) + "\tbackupAnonym\thapticFeedback" +
                "\t3rdLanguage\tdefaultUser\tacra.user.email" +
                "\tinitialContextHelpFlags\tinitialContextHelpFlags2" +
                "\tgeneralFlags\tshowBins\tdragAndZoom" +
                "\tcummulative\tlinkPlots" +
                "\tgraphSize" + "\tnextDelays" + "\tnextBackupDay" + "\t" +
                context.getString(R.string.transfer_prefs_key) + "\t" +
                context.getString(R.string.memorion_tap_key) + "\t" +
                context.getString(R.string.memorion_long_tap_key) + "\tlastReviewDay" + "\t" +
                context.getString(R.string.custom_mathjax_key) + "\t" +
                context.getString(R.string.edit_bg_key) + "\t" + context.getString(R.string.type_articles_key) + "\tauthor" +
                "\tbuddies\t" + context.getString(R.string.non_readable_key) + "\t" +
                context.getString(R.string.reading_replacements_key)  + "\t" +
                context.getString(R.string.keyboard_size_key)  + "\t" + "" + "\tnightMode" +
                "\tplayColorScheme\t" +
                context.getString(R.string.shortcuts_wo_icons_key) + "\tid\t" +
                context.getString(R.string.selection_mode_colors_key) + "\t" +
                context.getString(R.string.stack_icons_key) +
                "\tlanguageParent\tisStarterMode\tforeignLanguage\tbeginnerNames\tbeginnerSelection\t" +
                context.getString(R.string.stack_right_swipe_key)  + "\t" +
                context.getString(R.string.card_right_swipe_key)  + "\t" +
                "stopSound" + "\t" +
                context.getString(R.string.stack_tap_key)  + "\t" +
                context.getString(R.string.stack_long_tap_key)  + "\t" +
                context.getString(R.string.card_tap_key)  + "\t" +
                context.getString(R.string.card_long_tap_key)  + "\t" +
                "tourStep" + "\t" +
                context.getString(R.string.delay_duration_key)  + "\t" +
                context.getString(R.string.auto_read_key)  + "\t" +
                context.getString(R.string.bonus_code_key)  + "\t" +
                context.getString(R.string.number_of_backups_key)  + "\t" +
                context.getString(R.string.show_linked_key)  + "\t" +
                context.getString(R.string.combine_with_key) + "\t" +
                context.getString(R.string.add_linked_to_header_key) + "\t" +
                context.getString(R.string.tokens_to_ignore_key) + "\t" +
                context.getString(R.string.link_types_key) + "\t" +
                "recommendations" + "\t" +
                context.getString(R.string.sibling_spacing_key)  + "\t" +
                context.getString(R.string.family_range_key)  + "\t" +
                context.getString(R.string.token_delimiter_key)  + "\t" +
                context.getString(R.string.color_bright_key)  + "\t" +
                context.getString(R.string.color_scheme_key)  + "\t" +
                context.getString(R.string.external_backup_mode_key)  + "\t" +
                context.getString(R.string.first_notification_key)  + "\t" +
                context.getString(R.string.notification_delay_key)  + "\t" +
                context.getString(R.string.delayed_repeat_mode_key) +
                ("\ttrackedValues.length") +
                // one column per tracked value
                (mTrackedValues != null ?
                        TextUtils.join("", Collections.nCopies(mTrackedValues.length, "\ttrackedValues[i]")) : "") + "\t" +
                context.getString(R.string.discourage_pos_ratings_key)  + "\t" +
                context.getString(R.string.auto_multiple_choice_key)  + "\t" +
                context.getString(R.string.prog_feedback_key)  + "\t" +
                context.getString(R.string.tts_mode_key)  + "\t" +
                context.getString(R.string.show_awards_key)  + "\t" +
                "graphsConfig" + "\t" +
                context.getString(R.string.help_text_bow_key) + "\t" +
                context.getString(R.string.dicts_only_in_language_stacks_key) +
                "\tlwUpdateStatus" + "\tversionCode\t" +
                context.getString(R.string.gender_coding_key)  + "\t" + context.getString(R.string.create_twins_key)  + "\t" +
                context.getString(R.string.screen_orientation_key)  + "\t" +
                context.getString(R.string.cache_weblinks_key) + "\t" +
                "webSearchConfig" + "\twebSearchSites\t" +
                context.getString(R.string.native_language_key)  + "\t" +
                context.getString(R.string.preferred_languages_key)  + "\tprogressInfo\t" +
                context.getString(R.string.highlight_next_step_key) + "\t" +
                context.getString(R.string.learning_model_key)  + "\tinsertTexts" + "\t" +
                context.getString(R.string.landscape_text_buttons_key) + "\t" +
                context.getString(R.string.keep_progress_key)  + "\t" + context.getString(R.string.make_twins_key)  + "\t" +
                context.getString(R.string.keep_inherited_key)  + "\tupgraded" + "\teulaAccepted\t" +
                context.getString(R.string.beta_password_key)  + "\t" + "" + "\t" +
                context.getString(R.string.sd_path_key)  + "\tarticleList\t" +
                context.getString(R.string.node_list_font_size_key)  + "\t" +
                context.getString(R.string.enable_tips_key)  + "\t" + context.getString(R.string.reenable_tips_key)  +
                "\tuserMode\tmaxNewCardsPerDay\tignoreLongOverdue\t" + context.getString(R.string.review_button_mode_key)  + "\t" +
                context.getString(R.string.answer_button_location_key) + "\t" + context.getString(R.string.show_next_interval_key) + "\t" +
                context.getString(R.string.show_card_details_key) + "\t" + context.getString(R.string.commit_order_key) + "\t" +
                context.getString(R.string.review_order_key) + "\t" + context.getString(R.string.study_order_key) + "" +
                "\tdebugMode" +
                "\tautoRecount" +
                "\tshowStrokeParam" +
                "\tshowTimings"
        );

        // The last name is never empty, so this counts every column; comparing it with nEntries
        // shows whether header and record have the same width.
        nHeaders = ret.toString().split("\t").length;
        return ret.toString();
    }

	/**
	 * Restores settings from one backup record and returns whether parsing finished without an
	 * exception. fileVersion 5 changes nothing, fileVersion 4 restores a fixed set of columns
	 * found by name in the header, and any other fileVersion parses values by position, starting
	 * from the record's own version in values[1]. On an exception the header and record are logged
	 * and false is returned.
	 */
	public static boolean analyseSavedString(Context context, String content, String header, int fileVersion) {
		try {
			// Limit -1 keeps empty columns, trailing ones included, so positions stay aligned:
			// "a\t\tb\t" gives four entries.
			String[] values = content.split("\t", -1);
			int index;
            if (fileVersion == 5) {
                return true;
            }
            if (fileVersion == 4) {
                Tools.isVolkersDevice.booleanValue();
                // An empty header gives nothing to look up, which still counts as success.
                if (header.equals("")) {
                    return true;
                }
                // Also split with -1 so that header indexes match value indexes.
                String[] headers = header.split("\t", -1);
                // A negative index means the header lacks that column and the setting is left
                // alone, so an older header restores what it has.
                index = Tools.findInStrings(headers, "nextDelays");
                if (index >= 0) {
                    // Reverses the newline-for-tab swap that generateSaveString applies to this
                    // column.
                    Settings.sNextDelays = values[index].replace("\n", "\t");
                }
                index = Tools.findInStrings(headers, "uniqueDaysUsed");
                if (index >= 0) {
                    // The day counters only grow on restore: with 40 days locally and 25 in the
                    // record, 40 stays.
                    Settings.sUniqueDaysUsed = Math.max(Settings.sUniqueDaysUsed, Integer.parseInt(values[index]));
                }
                index = Tools.findInStrings(headers, "uniqueStarterDays");
                if (index >= 0) {
                    Settings.sUniqueStarterDays = Math.max(Settings.sUniqueStarterDays, Integer.parseInt(values[index]));
                }
                // Each color change recomputes the derived scheme and the material flag at once.
                index = Tools.findInStrings(headers, context.getString(R.string.color_bright_key));
                if (index >= 0) {
                    Settings.sColorBright = Integer.parseInt(values[index]);
                    Settings.initColorScheme();
                    Settings.updateIsMatScheme();
                }
                // The three per-mode schemes come from this column and the two after it, relying
                // on their fixed order in the header.
                index = Tools.findInStrings(headers, context.getString(R.string.color_scheme_bm_key));
                if (index >= 0) {
                    Settings.sColorSchemeBM = Integer.parseInt(values[index]);
                    Settings.sColorSchemeAM = Integer.parseInt(values[index+1]);
                    Settings.sColorSchemeEM = Integer.parseInt(values[index+2]);
                    Settings.initColorScheme();
                    Settings.updateIsMatScheme();
                }
                index = Tools.findInStrings(headers, "playColorScheme");
                if (index >= 0) {
                    Settings.sPlayColorScheme = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "bookmarkedList");
                if (index >= 0) {
                    Settings.sBookmarkedList = values[index];
                }
                // The count column is followed by that many value columns, and the array is
                // rebuilt with 25 zero-padded entries: with a count of 3, values[index+1] to
                // values[index+3] fill entries 0 to 2, and a count above 25 reads only the first
                // 25.
                index = Tools.findInStrings(headers, "trackedValues.length");
                if (index >= 0) {
                    int j = index+1;
                    int trackedCount = Integer.parseInt(values[index]);
                    Settings.mTrackedValues = new int[25];
                    for (int ti = 0; ti < 25; ti++) {
                        Settings.mTrackedValues[ti] = ti < trackedCount ? Integer.parseInt(values[j++]) : 0;
                    }
                }
                index = Tools.findInStrings(headers, "lwUpdateStatus");
                if (index >= 0) {
                    Settings.sLWUpdateStatus = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "nextBackupDay");
                if (index >= 0) {
                    Settings.sNextExternalBackupDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "lastExternalBackupDay");
                if (index >= 0) {
                    Settings.sLastExternalBackupDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "lastReviewDay");
                if (index >= 0) {
                    Settings.sLastReviewDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "reviewAheadDay");
                if (index >= 0) {
                    Settings.sReviewAheadDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "reviewBonusLastDay");
                if (index >= 0) {
                    Settings.sReviewBonusLastDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "reviewBonusFirstDay");
                if (index >= 0) {
                    Settings.sReviewBonusFirstDay = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "versionCode");
                if (index >= 0) {
                    Settings.sVersionCode = Integer.parseInt(values[index]);
                }
            } else {
                // Only compared with 0 below: a non-zero value, set when the device flag in Tools
                // is on, skips certain columns while index still advances past them.
                int arrayOffset = Tools.isVolkersDevice ? 6 : 0;

                // values[0] holds the "Settings" tag, so the record's version sits in column 1.
                int recentAppVersion = Integer.parseInt(values[1]);
                // A record labelled 109 whose first data column is named "singleHanded" already
                // has the 110 layout, so it is parsed as 110.
                if (recentAppVersion == 109 && header.split("\t")[2].equals("singleHanded")) { recentAppVersion = 110; }

                // Set from the e-mail column in case 70; the later volunteer-code and
                // recommendation steps skip restoring when it is true. Records older than version
                // 70 leave it false.
                boolean anonymous = false;
                // Columns 0 and 1 hold the tag and version, so the data starts at 2.
                index = 2;
                // The fields of the newest version come first; each case falls through to the fields of older versions.
                switch (recentAppVersion) {
                // A record of version v enters at case v, so its first data column is the newest
                // field that v has; a version 120 record, for example, starts with
                // lastExternalBackupDay at index 2.
                case 131:
                    Settings.sCrashReports = Boolean.parseBoolean(values[index++]);
                case 130:
                    Settings.sDefaultAnnotation = Integer.parseInt(values[index++]);
                case 129:
                    Settings.sDefLabelImage = values[index++];
                    Settings.sDefOccludeImage = values[index++];
                    Settings.sDefDragMap = values[index++];
                case 128:
                    Settings.sDragMapPrefs = values[index++];
                case 127:
                    Settings.sPinyinCoding = Boolean.parseBoolean(values[index++]);
                    Settings.sManualAnswerModes = Boolean.parseBoolean(values[index++]);
                case 126:
                    Settings.sInitialContextHelpFlags3 = Long.parseLong(values[index++]);
                    Settings.sUniqueStarterDays = Math.max(Settings.sUniqueStarterDays, Integer.parseInt(values[index++]));
                case 125:
                    Settings.sHasDefaultBeginnerStack = Boolean.parseBoolean(values[index++]);
                case 124:
                    Settings.sTourStepBM = Integer.parseInt(values[index++]);
                case 123:
                    Settings.sSkipActivationDays = Integer.parseInt(values[index++]);
                case 122:
                    Settings.sCollapseLinks = Integer.parseInt(values[index++]);
                case 121:
                    // The column only holds the fixed true written by generateSaveString, so its
                    // value is skipped.
                    Settings.sColorDlgs = true;
                    index++;
                case 120:
                    Settings.sLastExternalBackupDay = Integer.parseInt(values[index++]);
                case 119:
                    Settings.sTextColorDay = Integer.parseInt(values[index++]);
                    Settings.sTextColorNight = Integer.parseInt(values[index++]);
                case 118:
                    Settings.sClozeHints = values[index++];
                case 117:
                    Settings.sUniqueDaysUsed = Math.max(Settings.sUniqueDaysUsed, Integer.parseInt(values[index++]));
                case 116:
                    Settings.sEnablePlaySteps = Boolean.parseBoolean(values[index++]);
                    Settings.sUseQuickStart = Boolean.parseBoolean(values[index++]);
                    Settings.sPSTypeItLang = values[index++];
                    Settings.sPSSpellMeLang = values[index++];
                    Settings.sPSFullKbLang = values[index++];
                    Settings.sPSFullSpellMeLang = values[index++];
                    Settings.sPSDrawItLang = values[index++];
                    Settings.sPSOther = values[index++];
                case 115:
                    Settings.sPSDefLangAct = values[index++];
                    Settings.sPSDefLangPass = values[index++];
                    Settings.sPSLangOther = values[index++];
                case 114:
                    Settings.sHelpLanguageMode = Math.min(Integer.parseInt(values[index++]), 2);
                case 113:
                    Settings.sShowConjugate = Boolean.parseBoolean(values[index++]);
                case 112:
                    Settings.sLimitDailyActivations = Integer.parseInt(values[index++]);
                case 111:
                    Settings.sGenderColorMale = Integer.parseInt(values[index++]);
                    Settings.sGenderColorFemale = Integer.parseInt(values[index++]);
                    Settings.sGenderColorNeutral = Integer.parseInt(values[index++]);
                case 110:
                    Settings.sSingleHanded = Boolean.parseBoolean(values[index++]);
                case 109:
                    // With the device flag set the two gesture columns are skipped, but index
                    // still moves past both so later columns stay aligned.
                    if (arrayOffset == 0) {
                        Settings.sNavMenuSwipeCircle = Integer.parseInt(values[index++]);
                        Settings.sMoreMenuSwipeCircle = Integer.parseInt(values[index++]);
                    } else {
                        index += 2;
                    }
                // Version 108 added no column, so it shares the reads of 107.
                case 108:
                case 107:
                    Settings.sColorSchemeBM = Integer.parseInt(values[index++]);
                    Settings.sColorSchemeAM = Integer.parseInt(values[index++]);
                    Settings.sColorSchemeEM = Integer.parseInt(values[index++]);
                    // Recomputed as soon as the schemes arrive; the mode flags used here are those
                    // in memory, since the starter flag comes later in case 53 and the user mode
                    // in case 1.
                    Settings.initColorScheme();
                    Settings.updateIsMatScheme();
                    Settings.sPupilStrictness = Integer.parseInt(values[index++]);
                    Settings.sPupilAmActive = Integer.parseInt(values[index++]);
                    Settings.sPupilAmPassive = Integer.parseInt(values[index++]);
                    Settings.sPupilAllowConfig = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilAllowEdit = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilAllowStack = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilAllowIo = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilAllowActivate = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilAllowDeactivate = Boolean.parseBoolean(values[index++]);
                    Settings.sPupilPassword = values[index++];
                    Settings.sPupilEmail = values[index++];
                    Settings.sCardViewShowAsButtons = Integer.parseInt(values[index++]);
                case 106:
                    Settings.sButtonTexts = Integer.parseInt(values[index++]);
                case 105:
                    Settings.sMoTextCM = Integer.parseInt(values[index++]);
                case 104:
                    Settings.sSyncMode = Integer.parseInt(values[index++]);
                    Settings.sSyncCondition = Integer.parseInt(values[index++]);
                case 103:
                    Settings.sSyncPath = values[index++];
                case 102:
                    Settings.sMaxInterval = Integer.parseInt(values[index++]);
                    Settings.sForgetDivider = Integer.parseInt(values[index++]);
                    Settings.sMaxForgetInterval = Integer.parseInt(values[index++]);
                case 101:
                    Settings.sAutoLbl = Integer.parseInt(values[index++]);
                case 100:
                    Settings.sCountryVariants = values[index++].split(";", -1);
                case 99:
                    Settings.sMoTM = Integer.parseInt(values[index++]);
                case 98:
                    Settings.sMoText = Integer.parseInt(values[index++]);
                    Settings.sMoProgress = Integer.parseInt(values[index++]);
                    Settings.sMoFamily = Integer.parseInt(values[index++]);
                    Settings.sMoConfig = Integer.parseInt(values[index++]);
                case 97:
                    Settings.sDateFormat = values[index++];
                case 96:
                    Settings.sAnimTurnCard = Boolean.parseBoolean(values[index++]);
                case 95:
                    Settings.sLibSubscriptions = values[index++].split(",");
                case 94:
                    Settings.sEmailValidation = Integer.parseInt(values[index++]);
                case 93:
                    Settings.sReviewBonusFirstDay = Integer.parseInt(values[index++]);
                case 92:
                    Settings.sReviewAheadDay = Integer.parseInt(values[index++]);
                    Settings.sReviewBonusLastDay = Integer.parseInt(values[index++]);
                case 91:
                    Settings.sFriendsCaseSensitive = Boolean.parseBoolean(values[index++]);
                case 90:
                    Settings.sColorCorrectness = Integer.parseInt(values[index++]);
                case 89:
                    Settings.sUserId = values[index++];
                case 88:
                    Settings.sMoveCtxHelp = Boolean.parseBoolean(values[index++]);
                case 87:
                    Settings.sDayToAllowCheckOverdue = Integer.parseInt(values[index++]);
                case 86:
                    Settings.sNonDefaultLang = values[index++];
                    // Drops the cached language list so it is rebuilt with the restored
                    // non-default languages.
                    Settings.mAllLanguages = null;
                case 85:
                    Settings.sAutoLinkWrong = Boolean.parseBoolean(values[index++]);
                case 84:
                    Settings.sBookmarkedList = values[index++];
                    Settings.sSortConfig = values[index++];
                    Settings.sOrderBy = values[index++];
                case 83:
                    Settings.sMergeImport = Boolean.parseBoolean(values[index++]);
                case 82:
                    Settings.sAnimTypeIt = Integer.parseInt(values[index++]);
                    Settings.sAnimProgressLevel = Boolean.parseBoolean(values[index++]);
                case 81:
                    Settings.sEmphasisStyle = values[index++];
                case 80:
                    if (arrayOffset == 0) {
                        Settings.sMoreMenuLongTap = Integer.parseInt(values[index++]);
                        Settings.sMoreMenuSwipeDown = Integer.parseInt(values[index++]);
                    } else {
                        index += 2;
                    }
                case 79:
                    Settings.sPreviewFormat = Boolean.parseBoolean(values[index++]);
                case 78:
                    Settings.sVoiceInsertMode = Integer.parseInt(values[index++]);
                case 77:
                    Settings.sManVoice = values[index++];
                case 76:
                    Settings.sDefaultVoice = Integer.parseInt(values[index++]);
                case 75:
                    Settings.sReduceTextSize = Integer.parseInt(values[index++]);
                    if (arrayOffset == 0) {
                        Settings.sMemorionSwipeDown = Integer.parseInt(values[index++]);
                        Settings.sNavMenuLongTap = Integer.parseInt(values[index++]);
                        Settings.sNavMenuSwipeDown = Integer.parseInt(values[index++]);
                    } else {
                        index += 3;
                    }
                case 74:
                    Settings.sBackupAnonym = Boolean.parseBoolean(values[index++]);
                case 73:
                    if (arrayOffset == 0) {
                        // The value is only taken without the device flag; the index++ after the
                        // if runs either way.
                        Settings.sHapticFeedback = Integer.parseInt(values[index]);
                    }
                    index++;
                case 72:
                    Settings.s3rdLanguage = values[index++];
                case 71:
                    if (arrayOffset == 0) {
                        Settings.sDefaultUser = values[index];
                    }
                    index++;
                case 70: {
                    // Either marks the record as anonymous or fills the local e-mail while that is
                    // still empty; a non-empty local address is not overwritten.
                    String savedEmail = values[index++];
                    if (savedEmail.equals("anonym")) {
                        anonymous = true;
                    } else {
                        if (!savedEmail.equals("") && Settings.sUserEmail.equals("")) {
                            Settings.sUserEmail = savedEmail;
                        }
                        anonymous = false;
                    }
                }
                case 69:
                    Settings.sInitialContextHelpFlags = Long.parseLong(values[index++]);
                    Settings.sInitialContextHelpFlags2 = Long.parseLong(values[index++]);
                    Settings.sGeneralFlags = Long.parseLong(values[index++]);
                    Settings.sShowBins = Boolean.parseBoolean(values[index++]);
                    Settings.sDragAndZoom = Boolean.parseBoolean(values[index++]);
                    Settings.sCummulative = Boolean.parseBoolean(values[index++]);
                    Settings.sLinkPlots = Boolean.parseBoolean(values[index++]);
                    Settings.sGraphSize = Integer.parseInt(values[index++]);
                    // Newlines are turned back into tabs, reversing generateSaveString.
                    Settings.sNextDelays = values[index++].replace("\n", "\t");
                    Settings.sNextExternalBackupDay = Integer.parseInt(values[index++]);
                    if (arrayOffset == 0) {
                        Settings.sTransferPrefs = Integer.parseInt(values[index]);
                    }
                    index++;
                case 68:
                    if (arrayOffset == 0) {
                        Settings.sMemorionTap = Integer.parseInt(values[index++]);
                        Settings.sMemorionLongTap = Integer.parseInt(values[index++]);
                    } else {
                        index += 2;
                    }
                case 67:
                    Settings.sLastReviewDay = Integer.parseInt(values[index++]);
                case 66:
                    Settings.sCustomMathJax = values[index++];
                case 65:
                    Settings.sEditBg = Integer.parseInt(values[index++]);
                case 64:
                    Settings.sTypeArticles = Integer.parseInt(values[index++]);
                case 63:
                    Settings.sAuthor = values[index++];
                case 62:
                    Settings.sBuddies = Tools.splitStrings2D(values[index++], "\n", ",");
                case 61:
                    Settings.sNonReadable = values[index++];
                    Settings.fillNonReadableSet();
                    Settings.sReadingReplacements = values[index++];
                    Settings.sKeyboardSize = Integer.parseInt(values[index++]);
                case 60:
                    // Skips the constant "0" column.
                    index++;
                case 59: {
                    // Same tri-state parsing as readSettingsFromContext, where 29 is the API level
                    // of Build.VERSION_CODES.Q.
                    String nightMode = values[index++];
                    Settings.sNightMode = nightMode.equals("null")
                            ? Build.VERSION.SDK_INT >= 29 ? null : Boolean.valueOf(false)
                            : Boolean.valueOf(nightMode);
                    Settings.sSaveNightMode = getNightMode(context);
                }
                case 58:
                    Settings.sPlayColorScheme = Integer.parseInt(values[index++]);
                case 57:
                    Settings.sShortcutsWoIcons = Boolean.parseBoolean(values[index++]);
                case 56: {
                    int installDay = Integer.parseInt(values[index++]);
                    // Without the device flag the saved day is always taken; with it, only an
                    // earlier day replaces the current one.
                    if (installDay < Settings.sInstallDay || arrayOffset == 0) {
                        Settings.sInstallDay = installDay;
                    }
                }
                case 55:
                    Settings.sSelectionModeColors = Integer.parseInt(values[index++]);
                    Settings.sStackIcons = Integer.parseInt(values[index++]);
                case 54:
                    Settings.sLanguageParent = values[index++];
                case 53: {
                    Settings.isStarterMode = Boolean.parseBoolean(values[index++]);
                    Settings.notStarterMode = !Settings.isStarterMode;
                    Settings.sForeignLanguage = values[index++];
                    Settings.sStarterNames = Tools.splitStrings2D(values[index++], "\n", ",");
                    Settings.sStarterSelection = Tools.stringToBoolean2D(values[index++]);
                    // The topic count comes from the first name row; an empty names array makes
                    // this throw, and the outer catch returns false.
                    int topicCount = Settings.sStarterNames[0].length;
                    // Reads the resource through mContext, so mContext must be set before
                    // restoring a record of version 53 or newer.
                    int beginnerTopics = mContext.getResources().getInteger(R.integer.num_beginner_topics);
                    // When the counts differ, names and selections fall back to their defaults;
                    // when they match, each selection row is resized to the topic count, padding
                    // with false or truncating, so a row of 3 flags with 4 topics gains one false.
                    if (topicCount != beginnerTopics) {
                        Settings.sStarterNames = Tools.splitStrings2D(",,,\n,,,", "\n", ",");
                        Settings.sStarterSelection = Tools.stringToBoolean2D("1000,1000");
                    } else {
                        for (int starter = 0; starter < Settings.sStarterSelection.length; starter++) {
                            Settings.sStarterSelection[starter] = Arrays.copyOf(Settings.sStarterSelection[starter], beginnerTopics);
                        }
                    }
                }
                case 52:
                    Settings.sStackRightSwipe = Integer.parseInt(values[index++]);
                    Settings.sCardRightSwipe = Integer.parseInt(values[index++]);
                case 51:
                    Settings.sStopSound = Boolean.parseBoolean(values[index++]);
                case 50:
                    Settings.sStackTap = Integer.parseInt(values[index++]);
                    Settings.sStackLongTap = Integer.parseInt(values[index++]);
                    Settings.sCardTap = Integer.parseInt(values[index++]);
                    Settings.sCardLongTap = Integer.parseInt(values[index++]);
                case 49:
                case 48:
                    // Versions 48 and 49 share this column, but only 49 and newer hold the tour
                    // step in it; version 48 and the device flag both skip it.
                    if (recentAppVersion >= 49 && arrayOffset == 0) {
                        Settings.sTourStep = Integer.parseInt(values[index]);
                    }
                    index++;
                case 47:
                    Settings.sDelayDuration = Integer.parseInt(values[index++]);
                case 46:
                    // The column holds 1 or 0, as generateSaveString writes it.
                    Settings.sEnableAutoRead = Integer.parseInt(values[index++]) == 1;
                case 45: {
                    String volunteersCode = values[index++];
                    // An empty code or an anonymous record leaves the local code untouched.
                    if (!volunteersCode.equals("") && !anonymous) {
                        Settings.sVolunteersCode = volunteersCode;
                    }
                }
                case 44:
                    if (arrayOffset == 0) {
                        Settings.sNumberOfBackups = Integer.parseInt(values[index]);
                    }
                    index++;
                case 43:
                    Settings.sShowLinked = Integer.parseInt(values[index++]);
                case 42:
                    Settings.sCombineWith = values[index++];
                    Settings.sAddBondedToHeader = Boolean.parseBoolean(values[index++]);
                    Settings.sTokensToIgnore = values[index++];
                case 41:
                    Settings.sLinkTypes = values[index++];
                case 40:
                    // The longer of the local and saved text wins: local "0\n0\n0" of 5 characters
                    // is replaced by "3\n12\n7" of 6 characters but not by "1\n1\n1".
                    if (arrayOffset == 0 && !anonymous) {
                        String recommendations = values[index++];
                        if (recommendations.length() > Settings.sRecommendations.length()) {
                            Settings.sRecommendations = recommendations;
                        }
                    } else {
                        index++;
                    }
                case 39:
                    Settings.sSiblingSpacing = Integer.parseInt(values[index++]);
                    Settings.sFamilyRange = Integer.parseInt(values[index++]);
                    Settings.sTokenDelimiter = values[index++];
                case 38:
                    Settings.sColorBright = Integer.parseInt(values[index++]);
                case 37:
                    index++;
                case 36:
                    Settings.sExternalBackupMode = Integer.parseInt(values[index++]);
                case 35:
                    Settings.sFirstNotification = Integer.parseInt(values[index++]);
                case 34:
                    // In a version 34 record this slot holds a column that is skipped, and the
                    // first-notification setting is set to 1; newer records read it in case 35.
                    if (recentAppVersion == 34) {
                        Settings.sFirstNotification = 1;
                        index++;
                    }
                    Settings.sNotificationDelay = Integer.parseInt(values[index++]);
                case 33:
                    Settings.sDelayedRepeatMode = Integer.parseInt(values[index++]);
                case 32: {
                    // Same tracked-value layout as in the fileVersion 4 path: count, then values,
                    // padded to 25.
                    int trackedCount = Integer.parseInt(values[index++]);
                    Settings.mTrackedValues = new int[25];
                    for (int ti = 0; ti < 25; ti++) {
                        Settings.mTrackedValues[ti] = ti < trackedCount ? Integer.parseInt(values[index++]) : 0;
                    }
                }
                case 31:
                    Settings.sDiscouragePosRatings = Integer.parseInt(values[index++]);
                case 30:
                    Settings.sAutoMultipleChoice = Integer.parseInt(values[index++]);
                case 29:
                    Settings.sProgFeedback = Boolean.parseBoolean(values[index++]);
                case 28:
                    Settings.sTtsMode = Integer.parseInt(values[index++]);
                case 27:
                    Settings.sShowAwards = Boolean.parseBoolean(values[index++]);
                case 26:
                    Settings.sGraphsConfig = values[index++];
                case 25:
                    // The column written from sHelpTextBoW is skipped, so that setting is not
                    // restored.
                    index++;
                case 24:
                    Settings.sDictsOnlyInLanguageStacks = Boolean.parseBoolean(values[index++]);
                case 23:
                case 22:
                    Settings.sLWUpdateStatus = Integer.parseInt(values[index++]);
                case 21:
                    Settings.sVersionCode = Integer.parseInt(values[index++]);
                case 20:
                    Settings.sGenderCoding = Boolean.parseBoolean(values[index++]);
                case 19:
                    Settings.sCreateTwins = Integer.parseInt(values[index++]);
                case 18:
                    Settings.sScreenOrientation = Integer.parseInt(values[index++]);
                case 17:
                    Settings.sCacheWeblinks = Boolean.parseBoolean(values[index++]);
                case 16:
                    Settings.sImageSearchConfig = values[index++];
                    Settings.sImageSearchSites = values[index++];
                case 15:
                    Settings.sNativeLanguage = values[index++];
                    Settings.sPreferredLanguages = values[index++];
                case 14:
                    Settings.sProgressReport = Integer.parseInt(values[index++]);
                case 13:
                    Settings.sHighlightNextStep = Boolean.parseBoolean(values[index++]);
                case 12:
                case 11:
                case 10:
                    // Versions 10 to 12 added no columns between them.
                    Settings.sLearningModel = Integer.parseInt(values[index++]);
                case 9:
                    Settings.sInsertTexts = values[index++];
                case 8:
                    Settings.sLandscapeTextButtons = Boolean.parseBoolean(values[index++]);
                case 7:
                case 6:
                case 5:
                    Settings.sKeepProgress = Integer.parseInt(values[index++]);
                    Settings.sMakeTwins = Integer.parseInt(values[index++]);
                    Settings.sKeepInherited = Integer.parseInt(values[index++]);
                case 4:
                    // Stays true when the database preferences already record the upgrade,
                    // whatever the record says.
                    Settings.sUpgraded = Boolean.parseBoolean(values[index++]) || getUpgraded();
                case 3:
                    if (arrayOffset == 0) {
                        Settings.sEulaAccepted = Boolean.parseBoolean(values[index]);
                    }
                    index++;
                case 2:
                    if (arrayOffset == 0) {
                        Settings.sBetaPassword = values[index];
                    }
                    index++;
                case 1:
                    // Skips the empty column that generateSaveString writes after the beta
                    // password.
                    index++;
                    Settings.mSdPath = values[index++];
                    // Records before version 12 take the full multi-group article list instead of
                    // their column, which is skipped.
                    if (recentAppVersion >= 12) {
                        Settings.sArticleList = values[index++];
                    } else {
                        Settings.sArticleList = "el ;la ;los ;las ;un ;una !der ;die ;das ;ein ;eine !il ;lo ;la ;i ;gli ;le ;l';un ;uno ;una !o ;a ;os ;as ;um ;uma ;uns ;umas !le ;la ;les ;l' ;un ;une ;des !the ;to ";
                        index++;
                    }
                    Settings.sItemListFontSize = Integer.parseInt(values[index++]);
                    Settings.sEnableTips = Boolean.parseBoolean(values[index++]);
                    Settings.sReenableTips = Boolean.parseBoolean(values[index++]);
                    Settings.sUserMode = Integer.parseInt(values[index++]);
                    // Refreshes the expert and complement flags right after the user mode is
                    // restored.
                    initUserMode();
                    Settings.sMaxNewCardsPerDay = Integer.parseInt(values[index++]);
                    // Version 22 and older hold a boolean here: true maps to 10000 and false to
                    // 100.
                    if (recentAppVersion > 22) { Settings.sPostponeReview = Integer.parseInt(values[index++]); }
                    else Settings.sPostponeReview = Boolean.parseBoolean(values[index++]) ? 10000 : 100;
                    Settings.sReviewButtonMode = Integer.parseInt(values[index++]);
                    Settings.sAnswerButtonLocation = Integer.parseInt(values[index++]);
                    Settings.sShowNextInterval = Boolean.parseBoolean(values[index++]);
                    Settings.sShowCardDetails = Boolean.parseBoolean(values[index++]);
                    Settings.sCommitOrder = Integer.parseInt(values[index++]);
                    Settings.sReviewOrder = Integer.parseInt(values[index++]);
                    Settings.sStudyOrder = Integer.parseInt(values[index++]);
                    // The last four columns are read only without the device flag; nothing follows
                    // them, so index needs no catch-up.
                    if (arrayOffset == 0) {
                        Settings.sDebugMode = Boolean.parseBoolean(values[index++]);
                        Settings.sAutoRecount = Boolean.parseBoolean(values[index++]);
                        Settings.sShowStrokeParam = Boolean.parseBoolean(values[index++]);
                        Settings.sShowTimings = Boolean.parseBoolean(values[index++]);
                    }
                    break;
                case 0:
                    break;
                // An unknown version is logged and reported through
                // CardTopNode.sTransactionResult, but nothing is restored and the method still
                // returns true.
                default:
                    try {
                        Tools.logProg(_ItemListPage.sContext.getString(R.string.err_unknown_prefs_version));
                        Tools.logProg(content);
                        throw new Exception("Incompatible Backup file");
                    } catch (Exception versionError) {
                        CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\n"
                                + _ItemListPage.sContext.getString(R.string.err_unknown_prefs_version);
                        Tools.handleException(versionError);
                    }
                    break;
                }

                // After parsing, the file version overrides the restored transfer setting: 4 for
                // version 2 files and 0 for version 1 files.
                if (fileVersion == 2) {
                    Settings.sTransferPrefs = 4;
                } else if (fileVersion == 1) {
                    Settings.sTransferPrefs = 0;
                }
            }

            // Runs for every parsed record, the fileVersion 4 path included, and persists mode 2
            // through setHelpLanguageMode.
            if (Settings.isStarterMode && Settings.sNativeLanguage.equals("German (De)")) {
                setHelpLanguageMode(2);
            }
            return true;
		} catch (Exception e) {
			if (header != null) {
				// Tabs and newlines are replaced by "|t_" and "|n_" so each logged record stays on
				// one line.
				Tools.logProg(header.replace("\t", "|t_").replace("\n", "|n_"));
			}
			if (content != null) {
				Tools.logProg(content.replace("\t", "|t_").replace("\n", "|n_"));
			}
			Tools.handleException(e);
		}
		return false;
	}

	/**
	 * Reads through getTrackedValue, which loads the array if needed, and writes the sum back;
	 * with saveImmediately false the change is only marked and waits for saveTrackedValues.
	 */
	static void incTrackedValue(Context context, int valueId, int delta, boolean saveImmediately) {
		System.currentTimeMillis();
		int val = getTrackedValue(context, valueId);
		setTrackedValue(context, valueId, val + delta, saveImmediately);
	}

	/**
	 * Writes only the values marked as changed, under the unprefixed keys.
	 */
	static void saveTrackedValues(Context context) {
		saveTrackedValues(context, "");
	}

	/**
	 * With a non-empty prefix all 25 values are written under prefix + "trackedValues_" + i,
	 * giving a copy that restoreTrackedValues can load later; with an empty prefix only marked
	 * values go to the main keys.
	 */
	static void saveTrackedValues(Context context, String prefix) {
		System.currentTimeMillis();
		// The editor is created once and reused for later saves and by setTrackedValue.
		if (sTrackPrefsEdit == null) {
			sTrackPrefsEdit = _PrefPage.getPrefs((ContextWrapper) context).edit();
		}
		// Loads the array so that the loop below has values to write.
		if (mTrackedValues == null)
			getTrackedValue(context, 0);
		if (!prefix.isEmpty()) // with a prefix, all tracked values are saved
			mTrackedToBeSavedFlags = -1;
		int size = mTrackedValues.length;
		for (int i = 0; i < size; i++) {
			// Bit i of the int mask marks entry i; the 25 entries fit in its 32 bits.
			if ((mTrackedToBeSavedFlags & (1 << i)) != 0) {
				sTrackPrefsEdit.putString(prefix + "trackedValues_" + i, String.valueOf(mTrackedValues[i]));
			}
		}
		sTrackPrefsEdit.apply();
		// Cleared in both modes, so after a prefixed save earlier marks are gone; the unprefixed
		// form has to run first when pending changes must reach the main keys.
		mTrackedToBeSavedFlags = 0;
	}

	/**
	 * Zeroes every entry with deferred writes and then saves them in one pass; a null array is
	 * first replaced by 25 zeros.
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
	 * Replaces the cached array with the 25 values stored under the prefix, missing keys giving 0;
	 * nothing is marked, so the main keys keep their old values until entries are set or
	 * writeSettingsToContext saves them all.
	 */
	static void restoreTrackedValues(Context context, String prefix) {

		if (sTrackPrefs == null) sTrackPrefs = _PrefPage.getPrefs((ContextWrapper) context);

		mTrackedValues = new int[25];
		for (int i = 0; i < 25; i++) {
			mTrackedValues[i] = Integer.parseInt(sTrackPrefs.getString(prefix + "trackedValues_" + i, "0"));
		}
	}

	/**
	 * Loads all 25 values on first use. valueId must lie between 0 and 24: a larger id makes it
	 * save the current array and reload it, and the indexing below still fails.
	 */
	static int getTrackedValue(Context context, int valueId) {
		System.currentTimeMillis();
		if (mTrackedValues == null || valueId >= mTrackedValues.length) {
			if (sTrackPrefs == null) sTrackPrefs = _PrefPage.getPrefs((ContextWrapper) context);
			if (mTrackedValues != null && valueId >= mTrackedValues.length)
				saveTrackedValues(context);
			mTrackedValues = new int[25];
			for (int i = 0; i < 25; i++) {
				// Values are stored as strings, missing keys read as "0"; a stored non-number
				// makes parseInt throw.
				mTrackedValues[i] = Integer.parseInt(sTrackPrefs.getString("trackedValues_" + i, "0"));
			}
		}
		return mTrackedValues[valueId];
	}

	static void setTrackedValue(Context context, int valueId, int val, boolean saveImmediately) {
		// Asking for the last index makes sure the array exists with all 25 entries before one is
		// assigned.
		getTrackedValue(context, 24); // initialize values

		// valueId must lie between 0 and 24, the same range as in getTrackedValue.
		mTrackedValues[valueId] = val;
		if (sTrackPrefsEdit == null)
			sTrackPrefsEdit = _PrefPage.getPrefs((ContextWrapper) context).edit();
		if (saveImmediately) {
			// Writes only this key at once; a mark set earlier for the same entry stays and is
			// written again at the next save.
			sTrackPrefsEdit.putString("trackedValues_" + valueId, String.valueOf(val));
			sTrackPrefsEdit.apply();
		} else {
			mTrackedToBeSavedFlags |= 1 << valueId;
		}
	}

	static int[] getTrackedValues(Context context) {
		getTrackedValue(context, 0); // make sure values are initialized
		// A copy, so callers can change it without touching the cache.
		return mTrackedValues.clone();
	}

	public static byte[] genBlockData(Context context, boolean isEndless) {
		getTrackedValue(context, 0); // make sure values are initialized
		// The live cache is passed, so the cap on entry 4 inside genBlockData changes the cached
		// value too.
		return genBlockData(mTrackedValues, isEndless);
	}

	/**
	 * Packs 25 counters into a 34-byte block: byte 0 is the version 7, entries 0 to 4 take two
	 * bytes each, high byte first, and the rest take one or two bytes or share bytes as bit
	 * fields. Larger values are cut to the cap of their slot; negative values are not clamped and
	 * keep only their low bits, so -1 in a one-byte slot reads back as 255.
	 */
	public static byte[] genBlockData(int[] pageValues, boolean isEndless) {
		// Entry 4 is capped at 2,000,000 in the caller's own array before encoding.
		pageValues[4] = Math.min(pageValues[4], 2000000);

		byte[] blockData = new byte[34];
		// div 1000 stores entries 0 to 4 in thousands, rounded half up by adding div >> 1, which
		// is 500: 12,499 gives 12 and 12,500 gives 13. With div 1 the shift adds 0 and values pass
		// unchanged.
		int div = isEndless ? 1000 : 1;

		blockData[0] = (byte) 7; // data block version
		int i_ = 0;
		// 65000 is the cap for every two-byte slot, below the 65535 that two bytes can hold.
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
		// Entries 5 to 8 get one byte each, capped at 255.
		blockData[11] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[12] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[13] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		blockData[14] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		// Entry 9 goes into bytes 15 and 16, entry 10 into byte 17 and entry 11 into bytes 18 and
		// 19.
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[15] = (byte) (val >> 8 & 0xff);
		blockData[16] = (byte) (val & 0xff);
		blockData[17] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[18] = (byte) (val >> 8 & 0xff);
		blockData[19] = (byte) (val & 0xff);
		// Entries 12 and 13 take three bits each and entry 14 two bits: values 5, 2 and 1 give 5 +
		// 16 + 64 = 85.
		blockData[20] = (byte) ((Math.min(7, pageValues[i_++]) & 7) + ((Math.min(7, pageValues[i_++]) & 7) << 3) + ((Math.min(3, pageValues[i_++]) & 3) << 6));
		blockData[21] = (byte) (Math.min(255, pageValues[i_++]) & 0xff);

		// Entry 16 goes into bytes 22 and 23.
		val = Math.min(maxMin, pageValues[i_++]);
		blockData[22] = (byte) (val >> 8 & 0xff);
		blockData[23] = (byte) (val & 0xff);

		// Entry 17 fills the low nibble, -1 becoming 15; entry 18 is raised by one, so -2 becomes
		// 15 after masking. analyseBlockData undoes both, which also means entry 17 values of 15
		// or more and entry 18 values of 14 or more come back as -1 and -2.
		int nibbleVal1 = Math.min(15, pageValues[i_++]) & 15;
		int nibbleVal2 = Math.min(15, pageValues[i_++] /*smallest val == -2 */ + 1) & 15;
		blockData[24] = (byte) (nibbleVal2 << 4 | nibbleVal1);

		// Entries 19 and 20 take bytes 25 to 28, entry 21 byte 29, entry 22 bytes 30 and 31, and
		// entries 23 and 24 bytes 32 and 33.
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
	 * Reverses genBlockData into pageValues, which needs at least 25 slots. Fields that older
	 * block versions lack get fixed values of 0, -1 or -2 and consume no bytes. Entries 0 to 4
	 * come back in the stored units, so they stay in thousands for blocks encoded with isEndless.
	 */
	public static void analyseBlockData(byte[] blockData, int[] pageValues) {
		int i_ = 0;
		// Read as a signed byte; the version genBlockData writes, 7, is positive.
		int version = blockData[i_++];
		int val;
		// Two bytes combine high byte first: bytes 0x01 and 0x2C give 256 + 44 = 300.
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
		// The packed byte splits into 3, 3 and 2 bits: 85 gives 5, 2 and 1.
		pageValues[12] = (formattedValue & 7);
		pageValues[13] = ((formattedValue >> 3) & 7);
		pageValues[14] = ((formattedValue >> 6) & 3);
		pageValues[15] = (blockData[i_++] & 0xff);
		// Version 1 blocks have no bytes for entry 16, so it is set to 0 and nothing is consumed.
		if (version < 2) {
			pageValues[16] = 0;
		} else {
			val = (blockData[i_++] & 0xff) << 8;
			val += blockData[i_++] & 0xff;
			pageValues[16] = val;
		}
		// Before version 3 the nibble byte is absent, and entries 17 and 18 get -1 and -2, the
		// same values that nibble 15 decodes to.
		if (version < 3) {
			pageValues[17] = -1;
			pageValues[18] = -2;
		} else {
			int nibbleVal = blockData[i_++] & 0xff;
			pageValues[17] = nibbleVal & 0xf;
			pageValues[18] = (nibbleVal >> 4) & 0xf;

			pageValues[17] = pageValues[17] == 15 ? -1 : pageValues[17];
			// Nibble 15 means -2 for entry 18; any other nibble is reduced by one, undoing the
			// raise in genBlockData, so nibble 4 gives 3.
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
	 * Adds two blocks field by field and re-encodes the sums without scaling, so entries 0 to 4
	 * keep the units of the inputs; sums above a slot's cap are cut, so 40,000 + 30,000 in a
	 * two-byte slot becomes 65,000. Entries 17 and 18 are overwritten with -1 and -2 after
	 * summing.
	 */
	public static byte[] addToBlockData(byte[] target, byte[] source) {
		int[] targetValues = new int[25];
		int[] sourceValues = new int[25];
		analyseBlockData(target, targetValues);
		analyseBlockData(source, sourceValues);
		for (int i = 0; i < 25; i++) {
			targetValues[i] += sourceValues[i];
		}
		targetValues[17] = -1;
		targetValues[18] = -2;

		return genBlockData(targetValues, false);
	}

	/**
	 * Writes an arbitrary string key into the same preferences, for callers that manage their own
	 * keys.
	 */
	public static void setString(Context context, String key, String setting) {
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs((ContextWrapper) context).edit();
		prefsEditor.putString(key, setting);
		prefsEditor.apply();
	}

	/**
	 * Reads an arbitrary string key with the caller's fallback, the counterpart of setString.
	 */
	public static String getString(Context context, String key, String defValue) {
		SharedPreferences settings = _PrefPage.getPrefs((ContextWrapper) context);
		return settings.getString(key, defValue);
	}

	/**
	 * Uses mContext and apply; the field changes at once, even while the write is pending.
	 */
	public static void setTourStep(int setting) {
		sTourStep = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("tourStep", setting);
		prefsEditor.apply();
	}

	/**
	 * Pre-increment, so the stored value is the new step: 15 becomes 16 in memory and in the
	 * preferences.
	 */
	public static void incTourStep() {
		setTourStep(++sTourStep);
	}

	/**
	 * The keys with suffix "2" match those readSettingsFromContext loads.
	 */
	public static void setCurrTipMode(int setting) {
		sCurrTipMode = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("currTipMode2", setting);
		prefsEditor.apply();
	}

	public static void setCurrTipIndex(int setting) {
		sCurrTipIndex = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putInt("currTipIndex2", setting);
		prefsEditor.apply();
	}

	/**
	 * Stored as a string because readSettingsFromContext parses this key with Integer.parseInt.
	 */
	public static void setProgressReport(int setting) {
		sProgressReport = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.progress_report_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	/**
	 * Stored as a string for the same reason; the read fallback is "0".
	 */
	public static void setLearningModel(int setting) {
		sLearningModel = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.learning_model_key), String.valueOf(setting));
		prefsEditor.apply();

	}

	/**
	 * Also string-stored; the read fallback is "10000".
	 */
	public static void setAutoLbl(int setting) {
		sAutoLbl = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.auto_lbl_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	/**
	 * Sets sUserMode and mUserMode, recomputes the expert flags and then persists the mode; the
	 * starter and pupil flags are untouched.
	 */
	public static void setUserMode(int setting) {
		sUserMode = setting;
		mUserMode = setting;
		initUserMode();
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.user_mode_key), String.valueOf(setting));
		prefsEditor.apply();
	}

	/**
	 * Re-reads the user mode and the starter and pupil flags from the preferences, overwriting the
	 * fields, and recomputes the complements and expert flags; the tour flags are not recomputed
	 * here.
	 */
	public static int getUserMode() {
		SharedPreferences settings = _PrefPage.getPrefs(mContext);
		int mode = sUserMode = Integer.parseInt(settings.getString(mContext.getString(R.string.user_mode_key), "0"));
		isStarterMode = settings.getBoolean("isStarterMode", false);    // update by getUserMode
		isPupilMode = settings.getBoolean("isPupilMode", false);    // update by getUserMode
		initUserMode();
		return mode;
	}

	/**
	 * Only derives flags: expert mode means user mode 1, and each not-flag is the complement of
	 * its mode flag.
	 */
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
	 * An empty mode sets sColorScheme itself and stores it under color_scheme_key; otherwise the
	 * first letter picks the field, 'B' or 'P' the starter scheme and 'A' or 'E' the other two,
	 * and any other letter stores nothing. The mode branch leaves sColorScheme unchanged, so it
	 * only follows after initColorScheme runs; mode must not be null.
	 */
	public static void setColorScheme(int setting, String mode) {
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		if (mode.isEmpty()) {
			sColorScheme = setting;
			updateIsMatScheme();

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
			updateIsMatScheme();
		}
		prefsEditor.apply();
	}

	/**
	 * The key depends on the mode: starter or pupil reads the B/P scheme, expert the E scheme, and any
	 * other mode the A scheme. The current sColorScheme is the fallback when that key is missing.
	 */
	public static int getColorScheme(ContextWrapper context) {
		SharedPreferences prefs = _PrefPage.getPrefs(context);
		sColorScheme = Integer.parseInt(prefs.getString((context.getString((isStarterMode || isPupilMode) ? R.string.color_scheme_bm_key : (isExpertMode ? R.string.color_scheme_em_key : R.string.color_scheme_am_key))), String.valueOf(sColorScheme)));
		return sColorScheme;
	}

	public static void setPlayColorScheme(int setting) {
		sPlayColorScheme = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString("playColorScheme", String.valueOf(setting));
		prefsEditor.apply();
	}

	public static boolean getColorDlgs(ContextWrapper context) {
		// Also records the context for later setters.
		mContext = context;
		_PrefPage.getPrefs(context);
		sColorDlgs = true; // colored dialogs are always enabled
		return sColorDlgs;
	}

	public static void setColorDlgs(boolean setting) {
		// The argument is overwritten, so true is stored whatever the caller passes.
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

	/**
	 * Writes to the app preferences and to the CardDatabase preferences, the latter through
	 * _ItemListPage.sContext, which must therefore be set; getUpgraded reads that second copy.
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

	/**
	 * Read by readSettingsFromContext and case 4 of analyseSavedString and ORed with their own
	 * value, so true in this copy wins.
	 */
	private static boolean getUpgraded() {
		SharedPreferences dbPrefs = CardDatabase.getCardDatabasePrefs(mContext);
		return dbPrefs.getBoolean("upgraded", false);
	}

	public static void setDateFormat(String setting) {
		sDateFormat = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString(mContext.getString(R.string.date_format_key), setting);
		prefsEditor.apply();
	}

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

	/**
	 * Stores the path as given, without checkSdPath, under the literal key "sdPath" that getSdPath
	 * reads.
	 */
	public static void setSdPath(String setting) {
		mSdPath = setting;
		SharedPreferences.Editor prefsEditor = _PrefPage.getPrefs(mContext).edit();
		prefsEditor.putString("sdPath", setting);
		prefsEditor.apply();
	}


	/**
	 * Also sets mContext and mSdPath. getExternalFilesDir(null) can return null when shared
	 * storage is unavailable, and the call on it then throws NullPointerException.
	 */
	public static String getSdPath(ContextWrapper context) {
		mContext = context;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		mSdPath = prefs.getString("sdPath", mContext.getExternalFilesDir(null).getAbsolutePath() + "/Memorion");
		return mSdPath;
	}

	/**
	 * Normalizes a storage path: one trailing slash is removed, a leading slash is added if
	 * missing, and the app folder suffix is appended unless already there, so a second call
	 * changes nothing. "sdcard/data/" becomes "/sdcard/data" plus the suffix; an empty string
	 * gives a slash followed by the suffix, which starts with its own slash.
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
    
    /**
     * Reads the stored sync path without changing sSyncPath; an empty one falls back to mSdPath
     * plus "/Sync", so mSdPath must be set first.
     */
    public static String getSyncPath(ContextWrapper context) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        String syncPath = prefs.getString(context.getString(R.string.sync_path_key), "");
		return syncPath.isEmpty()? mSdPath + "/Sync": syncPath;
    }

    /**
     * Empty paths stay empty; others lose one trailing slash and gain a leading one, so "backup/"
     * becomes "/backup".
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

    /**
     * The day setters update the field and write it with putInt under the same key
     * readSettingsFromContext reads.
     */
    public static void setLastReviewDay(int day) {
		sLastReviewDay = day;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Stored with putInt under "committedToday", read back with fallback 0.
     */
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
     * Takes a context and records it in mContext before writing, so it also works before other
     * setters are usable.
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
     * Same pattern: records the context, then stores the flag with putBoolean.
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

    /**
     * Recomputes both tour flags from the new step, with 4 as the number of starter topics, and
     * clears sTour2ndSkipBM; step 2 in starter mode sets both flags and step 5 clears both. The
     * flags use the current isStarterMode, so when both change, setIsStarterMode must come first.
     */
    public static void setTourStepBM(ContextWrapper context, int step) {
    	sTourStepBM = step;
    	int nBeginTopics = 4;
        isTourModeBMWoTopics = (step < nBeginTopics) && isStarterMode;
        isTourModeBMCore = isStarterMode && (step <= 2);
    	sTour2ndSkipBM = false;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("tourStepBM", String.valueOf(step));
        editor.apply();
    }

    public static void setSkipActivationDays(ContextWrapper context, int skipActivationDays) {
    	sSkipActivationDays = skipActivationDays;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(context.getString(R.string.skip_activation_days_key), String.valueOf(skipActivationDays));
        editor.apply();
    }

    static boolean isStarterDayMode() {
		// starter mode and still before the third tour step
		int nBeginLearn = 3;
        // Step 2 in starter mode gives true and step 3 gives false.
        return isStarterMode && (sTourStepBM < nBeginLearn);
    }

    /**
     * An explicit sNightMode wins. With null on API 29 and later the configuration's night bits
     * decide, and an undefined night mode leaves sSaveNightMode as it was; below API 29 the result
     * is false.
     */
    public static boolean getNightMode(Context context) {
    	if (sNightMode != null)
    		sSaveNightMode = sNightMode;
    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int currentNightMode = context.getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK;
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

    public static void setNightMode(Boolean nightMode) {
    	// Below API 29 null is turned into false, so following the system is only kept where
    	// getNightMode can read it.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && nightMode == null)
    		nightMode = false;
		sNightMode = nightMode;
		// A null choice leaves sSaveNightMode unchanged until getNightMode resolves it.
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

	/**
	 * Stored under "eulaAccepted", the key readSettingsFromContext and getEulaAccepted read.
	 */
	public static void setEulaAccepted(boolean eulaAccepted) {
		sEulaAccepted = eulaAccepted;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("eulaAccepted", eulaAccepted);
		editor.apply();
	}

	/**
	 * Falls back to true when nothing is stored, and records the context in mContext.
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
     * The names are joined with newlines between rows and commas between columns, the format
     * readSettingsFromContext splits again.
     */
    public static void setStarterNames(String[][] names) {
		sStarterNames = names;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("beginnerNames", Tools.concatStrings(names, "\n", ","));
        editor.apply();
    } 

    /**
     * Stored through Tools.boolean2DToString, the inverse of the stringToBoolean2D call on read.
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
     * Flags 0 to 63 test the first mask, 64 to 127 the second and 128 upward the third; flag 70
     * tests bit 6 of the second mask. Java uses only the low six bits of a long shift count, so
     * flag 192 tests bit 0 of the third mask.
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
     * ORs the results, so one set flag is enough; an empty array gives false.
     */
    public static boolean testAnyInitialContextHelpFlag(int[] flags) {
    	boolean run = false;
    	for (int f: flags)
    		run |= testInitialContextHelpFlag(f);
        return run;
    }

    /**
     * A negative flag clears all three masks at once; in every case all three are written back.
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
     * The array must hold at least three masks, first to third in order.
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
     * Each flag is persisted by its own setInitialContextHelpFlag call, so n flags mean n apply
     * calls.
     */
    public static void setInitialContextHelpFlags(int[] flags) {
    	for (int f: flags)
    		setInitialContextHelpFlag(f);
    }

    public static void clearInitialContextHelpFlags(int[] flags) {
    	for (int f: flags)
    		clearInitialContextHelpFlag(f);
    }

	/**
	 * Same routing as testInitialContextHelpFlag; all three masks are written each time.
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
	 * Also records the context in mContext for later setters.
	 */
	public static void readInitialContextHelpFlags(ContextWrapper context) {
		mContext = context;
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sInitialContextHelpFlags = prefs.getLong("initialContextHelpFlagsLong", -1L);	// default bit mask: 0xffffffff ffffffff
		sInitialContextHelpFlags2 = prefs.getLong("initialContextHelpFlagsLong2", -1L);	// default bit mask: 0xffffffff ffffffff
		sInitialContextHelpFlags3 = prefs.getLong("initialContextHelpFlagsLong3", -1L);	// default bit mask: 0xffffffff ffffffff
    }

    /**
     * One 64-bit mask; the bit number counts modulo 64 under Java's shift rules.
     */
    public static boolean testGeneralFlag(int flag) {
        return (sGeneralFlags & ((long)1 << flag)) != 0;
    }

    /**
     * ORs the results, so an empty array gives false.
     */
    public static boolean testAnyGeneralFlag(int[] flags) {
    	boolean run = false;
    	for (int f: flags)
    		run |= testGeneralFlag(f);
        return run;
    }


    /**
     * Reloads the starter flag and tour step from the preferences and recomputes the tour flags
     * and the complement, with the same thresholds as readSettingsFromContext.
     */
    public static boolean getIsStarterMode(ContextWrapper context) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        isStarterMode = prefs.getBoolean("isStarterMode", false);
        sTourStepBM = Integer.parseInt(prefs.getString("tourStepBM", String.valueOf(0)));
        isTourModeBMWoTopics = isStarterMode &&  (sTourStepBM < 4);
        isTourModeBMCore = isStarterMode && (sTourStepBM <= 2);
        notStarterMode = !isStarterMode;
        return isStarterMode;
    }

    /**
     * Updates the flag and its complement only; setTourStepBM or getIsStarterMode afterwards
     * refreshes the tour flags.
     */
    public static void setIsStarterMode(boolean isStarterMode) {
        Settings.isStarterMode = isStarterMode;
        notStarterMode = !isStarterMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("isStarterMode", isStarterMode);
        editor.apply();
    }

    /**
     * A float under the literal key "1230UpdateDate"; get1230UpdateDate falls back to 0.
     */
    public static void set1230UpdateDate(ContextWrapper context, float zDate) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(context).edit();
        editor.putFloat("1230UpdateDate", zDate);
        editor.apply();
    }

    public static float get1230UpdateDate(ContextWrapper context) {
        mContext = context;
        return _PrefPage.getPrefs(context).getFloat("1230UpdateDate", 0);
    }


    public static void setIsPupilMode(boolean isPupilMode){
        Settings.isPupilMode = isPupilMode;
        notPupilMode = !isPupilMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("isPupilMode", isPupilMode);
        editor.apply();
    }
    public static boolean getIsPupilMode(ContextWrapper context) {
        mContext = context;
        isPupilMode = _PrefPage.getPrefs(context).getBoolean("isPupilMode", false);
        notPupilMode = !isPupilMode;
        return isPupilMode;
    }

    public static void setNativeLanguage(String zLang) {
        sNativeLanguage = zLang;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.native_language_key), sNativeLanguage);
        editor.apply();
    }
    public static String getNativeLanguage(ContextWrapper context) {
        mContext = context;
        sNativeLanguage = _PrefPage.getPrefs(context).getString(context.getString(R.string.native_language_key), "");
        return sNativeLanguage;
    }

    public static String getLanguageParent(ContextWrapper context) {
        mContext = context;
        sLanguageParent = _PrefPage.getPrefs(context).getString("languageParent", "");
        return sLanguageParent;
    }

    /**
     * Also derives and stores sLanguageParent as "{", short name, "} " and long name of the new
     * foreign language, so the two stay consistent.
     */
    public static void setForeignLanguage(String zLang) {
        sForeignLanguage = zLang;
        sLanguageParent = "{" +Tools.getLangShort(sForeignLanguage) + "} " + Tools.getLangLong(sForeignLanguage);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("foreignLanguage", Settings.sForeignLanguage);
        editor.putString("languageParent", Settings.sLanguageParent);
        editor.apply();
    }

    public static void set3rdLanguage(String zLang) {
        s3rdLanguage = zLang;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("3rdLanguage", Settings.s3rdLanguage);
        editor.apply();
    }

    public static void setLanguageParent(String zLangParent)
    {
        sLanguageParent = zLangParent;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit()
                .putString("languageParent", Settings.sLanguageParent);
        editor.apply();
    }

    public static void setPreferredLanguages(String zLangs)
    {
        sPreferredLanguages = zLangs;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.preferred_languages_key), sPreferredLanguages);
        editor.apply();
    }
    /**
     * Reads back with the same fallback list as readSettingsFromContext.
     */
    public static String getPreferredLanguages()
    {
        sPreferredLanguages = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.preferred_languages_key), "English (En), German (De), Spanish (Es)");
        return sPreferredLanguages;
    }

    /**
     * Clears the language cache after storing, so the next getAllLanguages includes the new names.
     */
    public static void setNonDefaultLang(String zLangs)
    {
        sNonDefaultLang = zLangs;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.non_default_lang_key), sNonDefaultLang);
        editor.apply();
        mAllLanguages = null;
    }
    public static String getNonDefaultLang()
    {
        sNonDefaultLang = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.non_default_lang_key), "");
        return sNonDefaultLang;
    }

    /**
     * Builds the list once and caches it: a clone of the languages resource, with the ",
     * "-separated names of sNonDefaultLang inserted by Tools.insertAlphabetic when that text is
     * not empty. If sNonDefaultLang is still null it is loaded first, which needs mContext.
     */
    public static String[] getAllLanguages(Context context) {
        if (mAllLanguages == null) {
            String[] languages = context.getResources().getStringArray(R.array.languages).clone();
            if (sNonDefaultLang == null) getNonDefaultLang();
            mAllLanguages = !sNonDefaultLang.isEmpty()
                    ? Tools.insertAlphabetic(languages, sNonDefaultLang.split(", "))
                    : languages;
        }
        return mAllLanguages;
    }


    public static void setCountryVariants(String[] countryVariants) {
        sCountryVariants = countryVariants;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.country_variants_key), Tools.concatStrings(sCountryVariants, ";"));
        editor.apply();
    }
    /**
     * Reads with split(";", -1), matching readSettingsFromContext.
     */
    public static String[] getCountryVariants() {
        sCountryVariants = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.country_variants_key), "").split(";", -1);
        return sCountryVariants;
    }

    /**
     * The lookup set is rebuilt before the write, so it is current even while apply is pending.
     */
    public static void setNonReadable (String zNonReadable) {
        sNonReadable = zNonReadable;
        fillNonReadableSet();
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.non_readable_key), sNonReadable);
        editor.apply();
    }
    public static String getNonReadable() {
        sNonReadable = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.non_readable_key), "");
        return sNonReadable;
    }

    public static void setManVoice(String zManVoice) {
        sManVoice = zManVoice;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.man_voice_key), sManVoice);
        editor.apply();
    }
    public static String getManVoice() {
        sManVoice = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.man_voice_key), "");
        return sManVoice;
    }

    public static void setEmphasisStyle(String zEmphasisStyle) {
        sEmphasisStyle = zEmphasisStyle;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.emphasis_style_key), sEmphasisStyle);
        editor.apply();
    }
    public static String getEmphasisStyle() {
        sEmphasisStyle = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.emphasis_style_key), "");
        return sEmphasisStyle;
    }

    public static void setCustomMathJax(String zMathJaxRegex) {
        sCustomMathJax = zMathJaxRegex;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.custom_mathjax_key), sCustomMathJax);
        editor.apply();
    }
    public static String getCustomMathJax() {
        sCustomMathJax = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.custom_mathjax_key), "");
        return sCustomMathJax;
    }

    /**
     * Also sets Tools.sRRPatterns to null whenever the rules change.
     */
    public static void setReadingReplacements(String zReplacements) {
        sReadingReplacements = zReplacements;
        Tools.sRRPatterns = null;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.reading_replacements_key), sReadingReplacements);
        editor.apply();
    }
    public static String getReadingReplacements() {
        sReadingReplacements = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.reading_replacements_key),
                "sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand" +
                        "\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral" +
                        "\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ");
        return sReadingReplacements;
    }

    public static void setTokenDelimiter(String zTokenDelimiter) {
        sTokenDelimiter = zTokenDelimiter;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.token_delimiter_key), sTokenDelimiter);
        editor.apply();
    }
    /**
     * Strips trailing spaces from the stored value on every read, as readSettingsFromContext does.
     */
    public static String getTokenDelimiter() {
        sTokenDelimiter = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.token_delimiter_key), ",/;/\n");
        while (  sTokenDelimiter.endsWith(" ")) {
            sTokenDelimiter = sTokenDelimiter.substring(0, sTokenDelimiter.length()-1);
        }
        return sTokenDelimiter;
    }
    /**
     * Turns the stored delimiter codes into display names: each value from token_delimiter_values
     * is replaced by the entry at the same index, an empty value standing for a single space, then
     * slashes get spaces around them and " (Default)" is removed. If the arrays paired "," with
     * "Comma (Default)", ",/;" would become "Comma / ;".
     */
    public static String getTokenDelimiterFullText() {
        getTokenDelimiter();
        String sTDEntries[] = mContext.getResources().getStringArray(R.array.token_delimiter_entries);
        String sTDValues[] = mContext.getResources().getStringArray(R.array.token_delimiter_values);
        String result = sTokenDelimiter;
        for (int i = 0; i < sTDValues.length; i++) {
            if (sTDValues[i].isEmpty()) sTDValues[i] = " ";
            result = result.replace(sTDValues[i], sTDEntries[i]);
        }
        return result
                .replace("/", " / ")
                .replace(" (Default)", "");
    }

    public static void setTokensToIgnore(String zTokensToIgnore) {
        sTokensToIgnore = zTokensToIgnore;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.tokens_to_ignore_key), sTokensToIgnore);
        editor.apply();
    }
    public static String getTokensToIgnore() {
        sTokensToIgnore = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.tokens_to_ignore_key), "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.");
        return sTokensToIgnore;
    }

    public static boolean getFriendsCaseSensitive() {
        sFriendsCaseSensitive = _PrefPage.getPrefs(mContext).getBoolean(mContext.getString(R.string.friends_case_sensitive_key), true);
        return sFriendsCaseSensitive;
    }
    public static void setFriendsCaseSensitive(boolean zCaseSensitive) {
        sFriendsCaseSensitive = zCaseSensitive;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean(mContext.getString(R.string.friends_case_sensitive_key), sFriendsCaseSensitive);
        editor.apply();
    }

    public static void setLinkTypes(String zLinkTypes) {
        sLinkTypes = zLinkTypes;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.link_types_key), sLinkTypes);
        editor.apply();
    }
    /**
     * Reads the link types with the same fallback text as readSettingsFromContext.
     */
    public static String getBondTypes() {
        sLinkTypes = _PrefPage.getPrefs(mContext)
                .getString(mContext.getString(R.string.link_types_key),
                        "c: (c)rossref\n" +
                                "i: (i)nterference\n" +
                                "o: (o)pposite\n" +
                                "s: (s)imilar\n" +
                                "v: (v)erb form identical\n" +
                                "w: (w)ord family\n" +
                                "#: hide bonded card\n" +
                                "\u2022: multiple choice\n" +
                                "\u2225: split cards");
        return sLinkTypes;
    }


    public static void setDateVersionReminder(int zDateVersion) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("dateVersionReminder", zDateVersion);
        editor.apply();
    }
    public static int  getDateVersionReminder() {
        return _PrefPage.getPrefs(mContext).getInt("dateVersionReminder", 0);
    }

    public static String getImageSearchSites() {
        sImageSearchSites = _PrefPage.getPrefs(mContext).getString("webSearchSites", "");
        return sImageSearchSites;
    }
    public static void setImageSearchSites(String zSites) {
        sImageSearchSites = zSites;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("webSearchSites", sImageSearchSites);
        editor.apply();
    }

    public static String getImageSearchConfig() {
        sImageSearchConfig = _PrefPage.getPrefs(mContext).getString("webSearchConfig", "");
        return sImageSearchConfig;
    }
    public static void setWebSearchConfig(String zConfig) {
        sImageSearchConfig = zConfig;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("webSearchConfig", sImageSearchConfig);
        editor.apply();
    }

    public static String getQuizletConfig() {
        sQuizletConfig = _PrefPage.getPrefs(mContext).getString("quizletConfig", "");
        return sQuizletConfig;
    }
    public static void setQuizletConfig(String zConfig) {
        sQuizletConfig = zConfig;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("quizletConfig", sQuizletConfig);
        editor.apply();
    }

    public static String getQuizletAuthor() {
        sQuizletAuthor = _PrefPage.getPrefs(mContext).getString("quizletUser", "");
        return sQuizletAuthor;
    }
    public static void setQuizletAuthor(String zAuthor) {
        sQuizletAuthor = zAuthor;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("quizletUser", sQuizletAuthor);
        editor.apply();
    }
    /**
     * Each bit is set and persisted separately.
     */
    public static void setGeneralFlags(int[] zFlagArray) {
        for (Integer zFlagBit:zFlagArray) {
            setGeneralFlag(zFlagBit);
        }
    }
    public static void clearGeneralFlags(int[] zFlagArray) {
        for (Integer zFlagBit:zFlagArray) {
            clearGeneralFlag(zFlagBit);
        }
    }
    /**
     * A negative bit resets the whole mask to 0.
     */
    public static void clearGeneralFlag(int zBit) {
        if (zBit >= 0) {
            sGeneralFlags &= ~(1L << zBit);
        } else {
            sGeneralFlags = 0; // Reset everything
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }

    public static void setAllGeneralFlags(long flags) {
        sGeneralFlags = flags;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }
    /**
     * The shift count is taken modulo 64, so bit 64 sets bit 0.
     */
    public static void setGeneralFlag(int zBit) {
        sGeneralFlags |=  (1L << zBit);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }



    public static int getMoText(Context zContext)
    {
        // The context is cast to ContextWrapper, so callers must pass one; the stored text is
        // parsed with Integer.parseInt.
        String moTextString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_text_key), "1");
        sMoText = Integer.parseInt(moTextString);
        return sMoText;
    }
    public static int getMoTextCM(Context zContext)
    {
        String moTextString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_text_cm_key), "4");
        sMoTextCM = Integer.parseInt(moTextString);
        return sMoTextCM;
    }
    public static int getMoProgress(Context zContext)
    {
        String moProgressString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_progress_key), "0");
        sMoProgress = Integer.parseInt(moProgressString);
        return sMoProgress;
    }
    /**
     * Reads the preference directly and does not update sUserEmail.
     */
    public static String getUserEmail() {
        return _PrefPage.getPrefs(mContext).getString("acra.user.email", "");
    }
    public static void setUserEmail(String zEmail) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("acra.user.email", zEmail);
        editor.apply();
        sUserEmail = zEmail;
    }
    public static void setEmailValidation(int zValidation) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("emailValidation2", zValidation);
        editor.apply();
        sEmailValidation = zValidation;
    }
    public static void setAuthor(String zAuthor) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("author", zAuthor);
        editor.apply();
        sAuthor = zAuthor;
    }
    public static void setLibSubscriptions(String[] zSubscriptions) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("libSubscriptions", Tools.concatStrings(zSubscriptions, ","));
        editor.apply();
        sLibSubscriptions = zSubscriptions;
    }

    /**
     * @param zContext Context for the preferences; falls back to mContext when null
     * @return Stored user ID, generated and saved on first use
     */
    public static String getUserId(ContextWrapper zContext){
        // Falls back to mContext, which may still be null early in startup.
        if (zContext == null) zContext = mContext;
        SharedPreferences prefs;
        // Computed on every call, even when not needed: 0.987654 gives "0.987654000000000" and the
        // id "987.654".
        String rnd = (Math.random() + "000000000");
        String generatedString = rnd.substring(2,5)+"."+rnd.substring(5,8);
        // Only fills an empty id: first from "userId", then by generating and storing a new one.
        if (sUserId.isEmpty()) {
            if (zContext != null) {
                prefs = _PrefPage.getPrefs(zContext);
                sUserId = prefs.getString("userId", "");
                if (sUserId.isEmpty()) {
                    sUserId = generatedString;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userId", sUserId);
                    editor.apply();
                }
            } else { // Before Context is set
                // Without a context the generated id is kept only in memory; since sUserId is then
                // not empty, later calls return it without storing it.
                sUserId = generatedString;
            }
        }
        return sUserId;
    }

    /**
     * Prefers the e-mail address whenever one is known.
     */
    public static String getUserIdEx(ContextWrapper zContext) {
        return sUserEmail.isEmpty() ? getUserId(zContext) : sUserEmail;
    }


    public static String getLatestShareTargetPath() {
        return _PrefPage.getPrefs(mContext).getString("latestShareTargetPath", "");
    }
    public static void setLatestShareTargetPath(String zPath) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("latestShareTargetPath", zPath);
        editor.apply();
    }

    /**
     * Returns the stored value before incrementing, so the first call gives 0 and leaves 1 stored.
     */
    public static int getDebugCounter() {
        int debugCounter = _PrefPage.getPrefs(mContext).getInt("debugCounter", 0);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("debugCounter", debugCounter+1);
        editor.apply();
        return debugCounter;
    }

    static boolean getHelpUpdateFlags(int zPosition) {
        // Tests bit zPosition of the help update flags
        return (sHelpUpdateFlags & (1 << zPosition)) != 0;
    }

    /**
     * Bits are positions in an int, so positions 0 to 31; the write also removes the key
     * "helpUpdateFlags3".
     */
    public static void setHelpUpdateFlags(int zPosition, boolean zSet){
        if (zSet) {
            sHelpUpdateFlags |= (1 << zPosition);
        } else {
            sHelpUpdateFlags &= ~ (1 << zPosition);
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("helpUpdateFlags", sHelpUpdateFlags);
        editor.remove("helpUpdateFlags3");
        editor.apply();
    }

	/**
	 * These getters parse string preferences, refresh the matching field and cast the context to
	 * ContextWrapper.
	 */
	public static int getMoFamily(Context context) {
		sMoFamily = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString(context.getString(R.string.mo_family_key), "0"));
		return sMoFamily;
	}

	public static int getMoConfig(Context context) {
		sMoConfig = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString(context.getString(R.string.mo_config_key), "0"));
		return sMoConfig;
	}

	public static int getMoTM(Context context) {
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
		sScreenOrientation = Integer.parseInt(_PrefPage.getPrefs((ContextWrapper) context).getString("screenOrientation", "0"));
		return sScreenOrientation;
	}

	public static void setScreenOrientation(int screenOrientation) {
		sScreenOrientation = screenOrientation;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putString("screenOrientation", "" + screenOrientation);
		editor.apply();
	}

	/**
	 * Takes the larger of memory and storage, so the count never drops on reload.
	 */
	public static int getUniqueStarterDays() {
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sUniqueStarterDays = Math.max(sUniqueStarterDays,prefs.getInt("uniqueStarterDays", 0));
		return sUniqueStarterDays;
	}

	/**
	 * Adds 1 to that larger value and stores it.
	 */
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

	/**
	 * Never lowers the count: setting 10 when 12 is known keeps 12.
	 */
	public static void setUniqueDaysUsed(int uniqueDaysUsed) {
		sUniqueDaysUsed = Math.max(getUniqueDaysUsed(),uniqueDaysUsed);
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("uniqueDaysUsed", sUniqueDaysUsed);
		editor.apply();
	}

	/**
	 * Falls back to 10 when nothing is stored.
	 */
	public static int getNextUniqueDayToShowFoM() {
		SharedPreferences prefs = _PrefPage.getPrefs(mContext);
		sNextUniqueDayToShowFoM = prefs.getInt("nextUniqueDayToShowFoM", 10);
		return sNextUniqueDayToShowFoM;
	}

	/**
	 * Counts from the current days used: 37 days and nFoM 10 store 47.
	 */
	public static void incNextUniqueDayToShowFoM(int nFoM) {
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
	 * The path helpers append a fixed subfolder to mSdPath, which must be set first; otherwise the
	 * result starts with "null".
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
	 * Writes only the preference under smiley_man_key; no field here keeps this status.
	 */
	public static void setSmileyManStatus(boolean status) {
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putBoolean(mContext.getString(R.string.smiley_man_key),status);
		editor.apply();
	}

	public static void setSmileyManCommittedRef(int nUniqueDaysRef) {
		sSmileyManCommittedRef = nUniqueDaysRef;
		SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
		editor.putInt("smileyManUniqueCommittedRef",sSmileyManCommittedRef);
		editor.apply();
	}

	// TIME STAMPS TO MONITOR CHANGES
	public static long getLatestChangeTime() {
		// The latest of the edit, play and learn change times.
		return Math.max(Math.max(sLastChangeEditTime,sLastChangePlayTime),sLastChangeLearnTime);
	}

	/**
	 * Only bumps the card's version step; a null card does nothing.
	 */
	public static void changeLastEditTime(CardNode card, String src) {
		if (card!=null) {
			card.incVersionStep();
		}
	}

	/**
	 * The change setters write under their key plus sCurrUser, so the values belong to whoever is
	 * current at the call.
	 */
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
	 * Empty tasks are ignored; each task is appended after a newline, so text that started empty
	 * begins with "\n", and getFormattedEditTasks drops that empty line.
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
	 * Counts identical lines and lists each distinct non-empty line once with its count inserted
	 * by Tools.insertNum, wrapped in <i> tags: "\nA\nB\nA" gives A with 2 and B with 1. HashMap
	 * iteration gives no fixed order, and a text without non-empty lines returns "".
	 */
	public static String getFormattedEditTasks() {
		HashMap<String,Integer> tmp = new HashMap<>();
		for (String ln : sEditTasks.split("\n")) {
			Integer n = tmp.get(ln);
			tmp.put(ln,(n==null)?1:(n+1));
		}
		StringBuilder reply = new StringBuilder();
		for (String s : tmp.keySet()) {
			if (!s.isEmpty()) {
				reply.append("\n\u00a0\u00a0\u00a0\u00a0- ").append(Tools.insertNum(s, tmp.get(s).intValue()));
			}
		}
		String reply_s = reply.toString();
		// substring(1) drops the newline in front of the first list entry.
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
     * With immediate set, modes 0 to 4 use fixed thresholds of 50 to 1000 changes without a time
     * point, modes 5 to 9 only a time point, and mode 10 a threshold of 1 with a point 10 seconds
     * ahead; other modes change nothing. Otherwise modes 0 to 2 put the threshold 20, 50 or 100
     * changes above the current sum, modes 3 to 5 set a time point, and any other mode resets the
     * sync mode to 0.
     */
    public static void setNextSyncChange(int mode, boolean immediate) {
        // Time points are milliseconds counted from this moment.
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
                    setSyncChangeThreshold(1);
                    setNextSyncChangeTimePoint(now + 10000);
                    break;
            }
        }
        else {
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
                default:
                    setSyncMode(0);
            }
        }
    }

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
    public static void setHelpLanguageMode(int mode) {
        sHelpLanguageMode = mode;
        SharedPreferences prefs        = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor= prefs.edit();
        editor.putString(mContext.getString(R.string.help_language_mode_key), String.valueOf(mode));
        editor.apply();
    }
    public static void setAreTranslatedTextsActive(boolean active) {
        sAreTranslatedTextsActive = active;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useNativeResources", active);
        editor.apply();
    }
    public static void setIsShowingCompleted(boolean show) {
        sIsShowingCompleted = show;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isShowingCompleted", show);
        editor.apply();
    }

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

    public static void setCrashReports(Context context, boolean set) {
        sCrashReports = set;
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.crash_reports_key), set);
        editor.apply();
    }

    public static boolean hasVersionCodeChanged() {
        boolean hasChanged = false;
        sOldVersionCode = sVersionCode;
        int versionCode;
        try {
            versionCode  = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.handleException(e);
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
        String[] presets = prefs.getString("playPresets","").split("\n");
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
    public static int getPlayJingleLoudness() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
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
        String[] parts = prefs.getString("playSurpriseMeList", "").split("\t", -1);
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
        String[] parts = prefs.getString("playHighScores"+gameId+forPra, "0").split("\n", -1);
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
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScores"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreDifficulties(boolean forPra, int gameId, int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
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
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScoreDifficulties"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreRounds(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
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
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playHighScoreRounds"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static int[] getPlayGameStats(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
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
        for (int i=0; i<list.length && i<nr; i++) {
            sb.append("\n").append(list[i]);
        }
        editor.putString("playGameStats"+gameId+forPra, sb.substring(1));
        editor.apply();
    }

    public static String[] getPlayHighScoreNames(boolean forPra, int gameId,int nr) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String[] ret = prefs.getString("playHighScoreNames"+gameId+forPra, "").split("\n", -1);
        while (ret.length<nr) {
            ret = Tools.appendStrings(ret, ""); }
        return ret;
    }

    public static void setPlayHighScoreNames(boolean playMirror, int userMode, String[] names, int num) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        String joinedNames = "";
        for (int i = 0; i < names.length ; i ++) {
            if (i >= num) break;
            joinedNames += "\n" + names[i];
        }
        editor.putString("playHighScoreNames"+userMode + playMirror, joinedNames.substring(1));
        editor.apply();
    }

    public static int[] getPlayHighScoreDates(boolean playMirror, int userMode, int num) {
        String sRecord = _PrefPage.getPrefs(mContext).getString("playHighScoreDates"+userMode +playMirror, "0");
        String[] recordBreakdown = sRecord.split("\n", -1);
        int[] record = new int[num];
        for (int j=0; j < num; j++) {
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
        editor.putString("playHighScoreDates"+userMode + playMirror, joinedDates.substring(1));
        editor.apply();
    }

    public static String getAutoCommitsFulfilled() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        return prefs.getString("autoCommitsFulfilled", "");
    }

    public static void addToAutoCommitsFulfilled(String autoCommit) {
        String autoCommitsFulfilled = getAutoCommitsFulfilled();
        if (autoCommitsFulfilled.indexOf(autoCommit + "\n") < 0 && !autoCommitsFulfilled.endsWith(autoCommit)) {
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
        editor.putString(mContext.getString(R.string.tts_mode_key), String.valueOf(sTtsMode));
        editor.apply();
    }

    public static void setInitUserMode(int sInitUserMode) {
        Settings.sInitUserMode = sInitUserMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("initUserMode", String.valueOf(sInitUserMode));
        editor.apply();
    }

    public static void setRecommendations(String sRecommendations) {
        Settings.sRecommendations = sRecommendations;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("recommendations", sRecommendations);
        editor.apply();
    }

    public static String[] getRecommendations(boolean runPlayback) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);

        sRecommendations = prefs.getString("recommendations", "0\n0\n0");

        String[] recs = sRecommendations.split("\n", -1);
        if (recs.length > 2 && runPlayback) {
            int splashIndex = Integer.parseInt(recs[1]);
            // Holders of a bonus code get a later splash, capped at the last one.
            if (Tools.findInStrings(Constants.BONUS_CODES, sVolunteersCode) >= 0) {
                splashIndex += 4;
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
        sReaderHistory = prefs.getString("readerHistory", "").split("\n");
        sReaderHistory = Tools.removeFromStrings(sReaderHistory, " ");
        return sReaderHistory;
    }

    public static int getStackIcons() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String sStackIcons1 = prefs.getString(mContext.getString(R.string.stack_icons_key), String.valueOf(0));
        sStackIcons = Integer.parseInt(sStackIcons1);
        return sStackIcons;
    }

    public static int getButtonTexts() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String sButtonTexts1 = prefs.getString(mContext.getString(R.string.button_texts_key), String.valueOf(0));
        sButtonTexts = Integer.parseInt(sButtonTexts1);
        return sButtonTexts;
    }

    public static void setHapticFeedback(int sHapticFeedback1) {
        sHapticFeedback = sHapticFeedback1;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.haptic_feedback_key), String.valueOf(sHapticFeedback));
        editor.apply();
    }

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


    private static void fillNonReadableSet() {

        sNonReadableSet = new HashSet<>();

        for (String name : sNonReadable.split(", ", -1)) {
            if (!name.isEmpty()) {
                sNonReadableSet.add(name);
            }
        }
    }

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

    public static void setSearchMode(int sSearchMode) {
        Settings.sSearchMode = sSearchMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("searchMode", sSearchMode);
        editor.apply();
    }

    public static int getSearchMode() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchMode = prefs.getInt("searchMode", 2);
        return sSearchMode;
    }

    public static void setSearchFields(boolean[] sSearchFields) {
        Settings.sSearchFields = sSearchFields;
        // The eight flags are stored as one bit mask.
        int sSearchFieldsSum = 0;
        for (int i = 0; i < 8; i++) {
            sSearchFieldsSum += sSearchFields[i] ? 1 << i : 0;
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("searchFields", sSearchFieldsSum);
        editor.apply();
    }

    public static boolean[] getSearchFields() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        int sSearchFieldsSum = prefs.getInt("searchFields", 255);
        sSearchFields = new boolean[8];
        for (int i = 0; i < 8; i++) {
            sSearchFields[i] = (sSearchFieldsSum & 1 << i) != 0;
        }
        return sSearchFields;
    }

    public static void setSearchCaseSensitive(boolean sSearchCaseSensitive) {
        Settings.sSearchCaseSensitive = sSearchCaseSensitive;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("caseSensitive", sSearchCaseSensitive);
        editor.apply();
    }

    public static boolean getSearchCaseSensitive() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchCaseSensitive = prefs.getBoolean("caseSensitive", Constants.IS_LG_DEVICE);
        return sSearchCaseSensitive;
    }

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

    public static void setSearchSucceeded(boolean sSearchSucceeded) {
        Settings.sSearchSucceeded = sSearchSucceeded;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("searchSucceeded", sSearchSucceeded);
        editor.commit();
    }

    public static boolean getSearchSucceeded() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        sSearchSucceeded = prefs.getBoolean("searchSucceeded", true);
        return sSearchSucceeded;
    }

    public static void setUseShorthand(boolean sUseShorthand) {
        Settings.sUseShorthand = sUseShorthand;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("useShorthand", sUseShorthand);
        editor.commit();
    }

    public static void addToHelpSearchHistory(String searchText2, int helpID) {
        String[] helpSearchHist = getHelpSearchHistory(helpID);

        String[] helpSearchHistNew;
        int futureIndexInHist = Tools.findInStrings(helpSearchHist, searchText2);
        if (futureIndexInHist < 0) { // not already in history
            helpSearchHistNew = Tools.insert(helpSearchHist, searchText2, 0);
            while (helpSearchHistNew.length > 10) {
                helpSearchHistNew = Tools.removeLastString(helpSearchHistNew);
            }
        } // end if not already in history
        else { // item already in history
            helpSearchHistNew = Tools.remove(helpSearchHist, futureIndexInHist);
            helpSearchHistNew = Tools.insert(helpSearchHistNew, searchText2, 0);
        } // end else
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], Tools.concatStrings(helpSearchHistNew, "\t"));
        editor.commit();
    } // end addToHelpSearchHistory

    public static void clearHelpSearchHistory(int helpID) {
        String[] helpSearchHist = {""};
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], Tools.concatStrings(helpSearchHist, "\t"));
        editor.commit();
    }

    public static String[] getHelpSearchHistory(int helpID) {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
        String[] helpSearchHist = Tools.concatStringsRemoveNullsAndEmpties(prefs.getString("helpSearchHistory_" + _SearchHelpPage.HELP_HIST_IDS[helpID], "").split("\t"), "\t").split("\t");

        return helpSearchHist;
    } // end getHelpSearchHistory

    static void fixStarterItems(int oldNumber) {
        try {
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
            try {
                Tools.logProg(Tools.concatStringsChecksNull(sStarterNames, "_n_", "_t_"));
                Tools.logProg(Tools.boolean2DToString(sStarterSelection));
            } catch (Exception e2) {
            }
            Tools.handleException(e);
        }
    } // end fixStarterItems

    public static void setClozeOverlapperDefault(String sClozeOverlapperDefault) {
        Settings.sClozeOverlapperDefault = sClozeOverlapperDefault;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("clozeOverlapperDefault", sClozeOverlapperDefault);
        editor.apply();
    }

    public static String getClozeOverlapperDefault() {
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);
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
