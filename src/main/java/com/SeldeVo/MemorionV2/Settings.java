package com.SeldeVo.MemorionV2;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Process-wide settings held in public static fields. All initializers run once, when the class is
 * first used. A field initialized from another field keeps that first value until it is assigned
 * again.
 */
public class Settings {

    public static ContextWrapper mContext;
    public static String mSdPath;

    private final static int SETTINGS_VERSION = 131;

    public static int nEntries;
    public static int nHeaders;

    //
    // Stacks/Buddies to start with in beginner mode:
    static final String DEFAULT_BEGINNER_NAMES = ",,,\n,,,";
    /**
     * Starts as an empty array rather than null, so reading it before it is filled yields zero
     * rows.
     */
    public static String[][] sStarterNames = new String[0][0];
    static final String DEFAULT_BEGINNER_SELECTION = "1000,1000";
    /**
     * Starts as an empty array rather than null, like sStarterNames.
     */
    public static boolean[][] sStarterSelection = new boolean[0][0];
    static final String DEFAULT_BUDDIES = "Sample Developer,dev@buddies.example";
    /**
     * Filled during class loading from DEFAULT_BUDDIES, with "\n" passed as the row separator and
     * "," as the field separator. The default is one row with two fields.
     */
    public static String[][] sBuddies = Tools.splitStrings2D(DEFAULT_BUDDIES, "\n", ",");


    //
    public static final String PUPIL_MASTER_PASSWORD = "<PUPIL_MASTER_PASSWORD>";
    static final String DEFAULT_READABLE_LANGUAGES = "";
    static final String DEFAULT_NON_READABLE = "";
    public static String sNonReadable, s3rdLanguage;
    /**
     * Starts empty, never null, so lookups need no null check.
     */
    public static HashSet<String> sNonReadableSet = new HashSet<>();


    //
    // HELP viewer / text: ==============
    static final int DEFAULT_HELP_LANGUAGE_MODE = 1;
    public static int sHelpLanguageMode = DEFAULT_HELP_LANGUAGE_MODE;
    public static boolean sAreTranslatedTextsActive;
    public static int sHelpUpdateFlags;
    public static boolean sIsMatScheme;
    public static String sEmphasisStyle;
    public static int sAutoLbl;
    public static boolean sAutoLinkWrong;
    public static String sDefaultUser;
    static final String DEFAULT_MAN_VOICE = "";
    public static String sManVoice;
    public static boolean sPinyinCoding;
    public static boolean sGenderCoding;
    public static String sCurrUser;
    public static String sPreferredLanguages;
    static final String DEFAULT_AUTO_LBL = "10000";
    static final boolean DEFAULT_PUPIL_MODE = false;
    public static boolean isPupilMode = DEFAULT_PUPIL_MODE;

    static final boolean DEFAULT_STARTER_MODE = false;
    public static boolean isStarterMode = DEFAULT_STARTER_MODE;
    public static boolean isTourModeBMWoTopics = false;
    public static boolean isTourModeBMCore = false;

    public static int sTourStep = 15;
    public static int sTourStepBM = 0;
    public static boolean sTour2ndSkipBM = false;
    /**
     * Computed once, when the class is first loaded, from the initial isStarterMode. Assigning
     * isStarterMode later does not update it, so both fields have to be set together.
     */
    public static boolean notStarterMode = !isStarterMode;
    /**
     * Like notStarterMode, this copies the initial isPupilMode only once. It must be reassigned
     * whenever isPupilMode changes, or the two will disagree.
     */
    public static boolean notPupilMode = !isPupilMode;
    public static boolean isExpertMode = false;
    public static boolean notExpertMode = false;

    public static boolean sMoveCtxHelp = false;
    public static boolean sLandscapeTextButtons = true;
    public static boolean sHighlightNextStep = true;
    public static boolean sHelpTextBoW = false;
    public static int sSyncMode;
    public static String sSyncPath;
    static final int DEFAULT_SYNC_MODE = 0;
    public static int sSyncCondition;
    static final int DEFAULT_SYNC_CONDITION = 6;

    static final String DEFAULT_PREFERRED_LANGUAGES = "English (En), German (De), Spanish (Es)";

    public static int sUserMode;
    public static int mUserMode = -10;
    public static int sInitUserMode = 0;
    public static boolean sUseQuickStart = true;

    // Learning parameters
    public static int sLearningModel;
    public static int sMaxInterval = 2000;
    public static int sForgetDivider = 20;
    public static int sMaxForgetInterval = 30;
    public static int sSkipActivationDays = 0;
    public static int sLimitDailyActivations = 0;
    public static int sColorCorrectness = 1;
    public static int sMaxNewCardsPerDay;
    public static int sStudyOrder;
    public static int sReviewOrder;
    public static int sCommitOrder;
    public static int sReviewButtonMode;
    public static int sPostponeReview;
    public static int sDelayDuration;
    public static int sDelayedRepeatMode;
    public static int sDiscouragePosRatings;
    public static int sKeepInherited;
    public static int sKeepProgress;
    public static int sShiftDate;
    public static int sCreateTwins;
    public static int sMakeTwins;
    public static boolean sAutoRecount;
    public static int sAutoMultipleChoice;

    public static boolean sEulaAccepted = true;


    public static boolean sProgFeedback;
    public static boolean sShowStrokeParam;

    public static boolean sEnableAutoRead;

    public static boolean sEnablePlaySteps;

    public static boolean sEnableTips = true;
    public static boolean sReenableTips = true;

    public static boolean sAnimTurnCard = false;
    public static boolean sAnimPracEditMode = true;
    public static boolean sAnimProgressLevel;
    public static int sAnimTypeIt;

    public static String sAuthor = "";

    public static int sNotificationDelay;

    public static boolean sSingleHanded = false;
    public static boolean sUseShorthand = true;

    /**
     * As a long, -1 has all 64 bits set, so every flag in these words starts set. The initial
     * values equal ICH_DEFAULT, ICH_DEFAULT2, ICH_DEFAULT3 and GENERAL_FLAGS_DEFAULT below.
     */
    public static long sInitialContextHelpFlags = -1L;
    public static long sInitialContextHelpFlags2 = -1L;
    public static long sInitialContextHelpFlags3 = -1L;
    public static long sGeneralFlags = -1L;

    public static int sProgressReport;

    public static int sTtsMode;
    public static String[] sSpeechRates = "".split("\\|");

    public static String sInsertTexts = "";
    public static String sArticleList = "";
    public static int sTypeArticles;
    public static int sHapticFeedback = 0;

    public static int sJingleLoudness;
    public static boolean sStopSound;

    public static boolean sMergeImport = true;
    public static boolean sBackupAnonym;

    public static int sScreenOrientation;
    public static int sKeyboardSize;
    public static int sReduceTextSize;

    public static String sUserId = "";
    public static String sVolunteersCode = "";
    public static int sEmailValidation = 0;
    public static String sUserEmail = "";

    public static int sInstallDay;
    public static int sInstallVersionCode;

    static public boolean sFriendsCaseSensitive;

    public static final int MIN_TAP_SPACING = 600;
    public static long sLastClickTime = 0L;


    // Specifics for TypeIn
    public static boolean sShowTimings;
    public static boolean sShowNextInterval;
    // Pupil mode
    public static int sPupilStrictness = 2;
    public static int sPupilAmActive = 1;
    public static int sPupilAmPassive = 0;
    public static boolean sPupilAllowConfig = false;
    public static boolean sPupilAllowEdit = false;
    public static boolean sPupilAllowStack = false;
    public static boolean sPupilAllowIo = false;
    public static boolean sPupilAllowActivate = false;
    public static boolean sPupilAllowDeactivate = false;
    public static boolean sManualAnswerModes;
    public static String sPupilPassword = "";
    public static String sPupilEmail = "";

    public static boolean sLegacyPre6_5 = false;

    // Debug options
    public static boolean sDebugMode;
    public static boolean sCrashReports;


    //
    // DEFAULT values
    // ==========================================================================================
    static final String DEFAULT_TOKEN_DELIMITER = ",/;/\n";
    public static String sTokenDelimiter;
    /**
     * Semicolon-separated ORDER=Column entries, applied in the order listed.
     */
    public static String sSortConfig = "NONE=Field1;NONE=Field2;ASC=Parent;ASC=Node";
    /**
     * The default ORDER BY clause carries the two ASC entries of sSortConfig in the same order.
     * The NONE entries add no term. COLLATE NOCASE is SQLite's collation, which folds only ASCII
     * letters.
     */
    public static String sOrderBy = "Parent COLLATE NOCASE ASC , Node COLLATE NOCASE ASC";
    /**
     * Has the same value as the sEulaAccepted initializer above.
     */
    static final boolean DEFAULT_EULA_ACCEPTED = true;
    static final String DEFAULT_TOKENS_TO_IGNORE = "\n...\n…\n-a\nno\n*\n1.\na.\nA.\ni.\nI.";
    public static String sTokensToIgnore = DEFAULT_TOKENS_TO_IGNORE;
    /**
     * One link type per line, each written as a single key character, a colon, and a label.
     */
    static final String DEFAULT_LINK_TYPES = "c: (c)rossref\ni: (i)nterference\no: (o)pposite\ns: (s)imilar\nv: (v)erb form identical\nw: (w)ord family\n#: hide bonded card\n•: multiple choice\n∥: split cards";
    public static String sLinkTypes = DEFAULT_LINK_TYPES;
    public static int sDefaultVoice;

    /**
     * The MO defaults are kept as strings while the matching fields are int, so each must be
     * parsed before it can be stored.
     */
    static final String DEFAULT_MO_CONFIG = "0";
    public static int sMoConfig;
    static final String DEFAULT_MO_TEXT = "1";
    public static int sMoText;
    static final String DEFAULT_MO_TM = "2";
    public static int sMoTM;
    static final String DEFAULT_MO_PROGRESS = "0";
    public static int sMoProgress;
    static final String DEFAULT_MO_FAMILY = "0";
    public static int sMoFamily;
    public static String[] sCountryVariants; static final String COUNTRY_VARIANTS_SEPA = ";";
    public static String[] mAllLanguages = null;
    static final String DEFAULT_COUNTRY_VARIANTS = "";
    public static String sNativeLanguage;
    public static String sForeignLanguage;
    public static String sNonDefaultLang;
    public static String sLanguageParent = "";

    // Per-language play settings
    public static String sPSDefLangAct;
    public static String sPSDefLangPass;
    public static String sPSDrawItLang;
    public static String sPSFullKbLang;
    public static String sPSFullSpellMeLang;
    public static String sPSLangOther;
    public static String sPSOther;
    public static String sPSSpellMeLang;
    public static String sPSTypeItLang;

    /**
     * Entries are separated by newlines, with ">>" between the text to find and its replacement.
     * The last entry is a regex; after Java unescaping it reads \{(\+ |kein |no )?[pP]l\.?\}. For
     * example, "{kein Pl.}" matches and captures "kein " as group 1, which the replacement reuses
     * as $1. "{pl}" also matches, and group 1 does not take part in that match.
     */
    static final String DEFAULT_READING_REPLACEMENTS = "sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ";
    public static String sReadingReplacements;
    /**
     * Same all-bits-set value as the initializers of sInitialContextHelpFlags,
     * sInitialContextHelpFlags2, sInitialContextHelpFlags3 and sGeneralFlags. Keep the two sets
     * equal.
     */
    public static final long ICH_DEFAULT = -1;
    public static final long ICH_DEFAULT2 = -1;
    public static final long ICH_DEFAULT3 = -1;
    public static final long GENERAL_FLAGS_DEFAULT = -1;

    // Specifics for SelFromListView:
    public static final int BLOCK_SIZE = 34;
    public static int sItemListFontSize;

    public static boolean sColorDlgs = true;
    public static int sPlayColorScheme = -2;
    public static int sSelectionModeColors = 1;

    public static int sColorScheme;
    public static int sColorSchemeEM;
    public static int sColorBright = 2;
    static final int DEFAULT_HAPTIC_FEEDBACK = 65535;

    public static int sEditBg = 0;
    public static int sGenderColorMale;
    public static int sGenderColorFemale;
    public static int sGenderColorNeutral;
    public static int sTextColorDay;
    public static int sTextColorNight;
    public static int sColorSchemeBM;
    public static int sColorSchemeAM;
    public static int sStackIcons = 0;
    public static int sButtonTexts = 0;
    public static int sNumberModeChoice = 0;

    /**
     * Boxed so it can hold null as a third state. Unboxing it while it is null throws
     * NullPointerException, so test for null before using it as a boolean.
     */
    public static Boolean sNightMode = null;
    public static boolean sSaveNightMode = false;

    // Specifics for (static) Items:
    public static int sCardViewFontSize = 16;
    static final String DEFAULT_DATE_FORMAT = "Device Short Format";
    public static String sDateFormat = DEFAULT_DATE_FORMAT;
    public static boolean sShowFlags = true;
    public static boolean sPreviewFormat = false;
    public static boolean sShowNumbers = false;
    public static boolean sDemoMode;
    public static int sCardTap;
    public static int sStackTap;
    public static int sCardLongTap;
    public static int sStackLongTap;
    public static int sStackRightSwipe;
    public static int sCardRightSwipe;

    public static int sNavMenuSwipeDown;
    public static int sNavMenuSwipeCircle;
    public static int sNavMenuLongTap;

    public static int sMoreMenuSwipeDown;
    public static int sMoreMenuSwipeCircle;
    public static int sMoreMenuLongTap;

    public static int sMemorionTap;
    public static int sMemorionLongTap;
    public static int sMemorionSwipeDown;
    public static boolean sPosButtonOnRight = true;

    public static int sAnswerButtonLocation;
    public static boolean sCacheWeblinks;
    public static String sLastBackup;

    public static boolean sShowConjugate;
    public static boolean sShowAwards;
    public static boolean sAddBondedToHeader;
    public static String sBetaPassword;

    // Specifics for StackImport
    public static boolean sShortcutsWoIcons;
    /**
     * Holds the same value as the initializer of sMoTextCM. Change both together.
     */
    static final String DEFAULT_MO_TEXT_CM = "4";
    public static int sMoTextCM = 4;
    public static String sCardViewBackground = "";
    public static String sCustomMathJax;
    public static final int DEFAULT_CARD_VIEW_SHOW_AS_BUTTONS = 155840;
    public static int sCardViewShowAsButtons = DEFAULT_CARD_VIEW_SHOW_AS_BUTTONS;
    public static boolean sIsCardViewColorScheme = false;
    public static boolean sIsCardViewLightPopup = false;
    public static boolean sShowCardDetails;
    public static int sShowLinked;
    public static boolean sUpgraded = false;
    public static int sStackImportMode = 0;
    public static int sSiblingSpacing;
    public static String sCombineWith;

    // Specifics for ProgressMap
    public static int sFirstNotification;
    /**
     * The days are listed in ascending order.
     */
    static int[] sDaysToAskForNotificationPermission = new int[]{3, 10, 30, 100, 300, 500, 1000};

    // Specifics for StudyCard
    static boolean sIssuesWithTTSinBM = false;

    // Backups
    public static int sExternalBackupMode;
    public static int sNumberOfBackups;
    public static int sNextExternalBackupDay = -1;
    public static int sLastExternalBackupDay = 0;

    public static boolean sDictsOnlyInLanguageStacks;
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
    public static int sLastReviewDay = -1;
    public static int sReviewAheadDay = -1;
    public static int sReviewBonusLastDay = -1;
    public static int sReviewBonusFirstDay = -1;
    public static int sDayToAllowCheckOverdue = -1;
    static int sProgressYesterdayCanHaveGraceCounter = 0;
    /**
     * The two codes start at different values, so comparing them before either is loaded never
     * reads as equal.
     */
    public static int sVersionCode = -2, sOldVersionCode = -3;
    private static final int TRACKING_VERSION = 7;
    /**
     * Null until an array is assigned, so every use must come after that assignment.
     */
    private static int mTrackedValues[];
    /**
     * An int holds 32 bits, so this word can mark at most 32 tracked values.
     */
    private static int mTrackedToBeSavedFlags = 0;
    /**
     * Both stay null until they are assigned.
     */
    static SharedPreferences sTrackPrefs = null;
    static SharedPreferences.Editor sTrackPrefsEdit = null;
    static boolean sHasDefaultBeginnerStack = false;
    public static int sReviewsDone = 0;
    public static int sStudiesDone = 0, sUniqueDaysUsed = 0;
    public static int sUniqueStarterDays = 0, sNextUniqueDayToShowFoM = 10, sNumberOfRatings=0, sCountDownToShowRating=0;
    public static String sRecommendations = "";
    public static String sNextDelays = "";

    // Tips
    public static int sCurrTipMode = 0;
    public static int sCurrTipIndex = 0;

    // Graphs
    public static String sGraphsConfig = "cardStatus,knowledge,dailyWorkload";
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
     * Eight search fields, all enabled by default.
     */
    public static boolean[] sSearchFields = new boolean[]{true, true, true, true, true, true, true, true};
    public static boolean sSearchCaseSensitive = false;
    public static boolean sSearchOnePerFamily = false;
    public static boolean sSearchIgnoreFormat = false;
    public static boolean sSearchIgnoreCustom = false;
    public static String sSearchIgnoreText = "";
    public static boolean sSearchSucceeded = true;

    // Change tracking and sync
    public static long sLastChangeEditTime = 0L;
    public static long sLastChangeLearnTime = 0L;
    public static long sLastChangePlayTime = 0L;
    public static int sNChangeEdits = 0;
    public static int sNChangeLearns = 0;
    public static int sNChangePlays = 0;
    public static long sLastChangeTime = 0L;
    public static long sLastSyncTo = 0L;
    public static long sLastSyncFrom = 0L;
    public static long sLastSyncChange = 0L;
    public static String sEditTasks = "";
    public static int sSyncChangeThreshold = 2;
    public static int sNextSyncChangeThreshold = 2;
    /**
     * No long time value is greater than Long.MAX_VALUE, so a "reached this point" check cannot
     * fire until a real time is stored. Adding to this value overflows to a negative number.
     */
    public static long sNextSyncChangeTimePoint = Long.MAX_VALUE;

    // Selected apps
    public static String sSelAppEmail = "";
    public static String sSelAppShare = "";
    public static String sSelAppBackup = "";

    // Image search and Quizlet import
    public static String sImageSearchConfig = "";
    public static String sImageSearchSites = "";
    public static String sQuizletConfig = "";
    public static String sQuizletAuthor = "";


    //
    // Card language wizard
    // ==========================================================================================
    public static int sLWUpdateStatus = 4;
    public static String sLanguageWizardConfig = "";
    public static boolean sIsShowingCompleted = false;
    public static int sVoiceInsertMode;
    public static int sTransferPrefs;
    public static String[] sLibSubscriptions = null;


    //
    // Bookmarks
    // ==========================================================================================
    public static String sBookmarkedList = "";


    //
    // Media insertion use settings
    // ==========================================================================================
    public static int sMediaFileImportField = -1;
    static String sSafAccessibleFolder = "";
    /**
     * Comma-separated key=value pairs. sDefOccludeImage and sDefDragMap differ from this default
     * only in sc and bc.
     */
    public static String sDefLabelImage = "sc=#e0e0e0,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    public static String sDefOccludeImage = "sc=gray,bc=none,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    public static String sDefDragMap = "sc=gray,bc=line,tc=auto,lc=blue,bg=,hc=#ff8000,fs=18.0,lw=m,bw=m,as=n,ae=n,lt=d,sh=r";
    static final String DEFAULT_DRAG_MAP_PREFS = "cs=1";
    public static String sDragMapPrefs = DEFAULT_DRAG_MAP_PREFS;
    public static int sDefaultAnnotation = 0;
    static String[] sReaderHistory = new String[0];
    static HashMap<String, Boolean> sHasJingleReplacement = new HashMap<>();
    static String sClozeOverlapperDefault = "";
    static boolean sClozeOverlapperMoreSettings = false;
    /**
     * Five groups joined by "cxg", each holding ten hints separated by "</]". Every continuation
     * string starts with "cxg", so no separator trails the last group. The groups are English,
     * German, Spanish, French and Italian. Position n means the same thing in each group, for
     * example who/wer/quien/qui/chi. Keep the positions aligned when editing.
     */
    static String sClozeHints = "who</]where</]when</]what</]why</]how</]number</]distance</]country</]city"
            + "cxgwer</]wo</]wann</]was</]warum</]wie</]Zahl</]Entfernung</]Land</]Stadt"
            + "cxgquien</]dónde</]cuando</]qué</]por qué</]cómo</]número</]distancia</]país</]ciudad"
            + "cxgqui</]où</]quand</]quoi</]pourquoi</]comment</]numéro</]distance</]pays</]ville"
            + "cxgchi</]dove</]quando</]cosa</]perché</]come</]numero</]distanza</]paese</]città";
    static int sLastDownloadCom = -1, sLastFileOpenCom = -1, sLastWizMod = -1, sLastDirection=1;
    static String sLastLang1 = "", sLastLang2="", sLastLang3="";
}
