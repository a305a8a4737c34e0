package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class Settings {
	public static ContextWrapper mContext;
	public static String mSdPath;
	/**
	 * After a load that reaches the tracked values, this always has exactly 25 entries.
	 */
	private static int[] mTrackedValues;
	public static String s3rdLanguage;
	public static boolean sAddBondedToHeader;
	public static boolean sAnimProgressLevel;
	public static int sAnimTypeIt;
	public static int sAnswerButtonLocation;
	public static int sAutoLbl;
	public static boolean sAutoLinkWrong;
	public static int sAutoMultipleChoice;
	public static boolean sAutoRecount;
	public static boolean sBackupAnonym;
	public static String sBetaPassword;
	public static boolean sCacheWeblinks;
	public static int sCardLongTap;
	public static int sCardRightSwipe;
	public static int sCardTap;
	public static int sCollapseLinks;
	public static int sColorBright = 2;
	public static int sColorSchemeAM;
	public static int sColorSchemeBM;
	public static int sColorSchemeEM;
	public static String sCombineWith;
	public static int sCommitOrder;
	public static String[] sCountryVariants;
	public static boolean sCrashReports;
	public static int sCreateTwins;
	public static String sCustomMathJax;
	public static boolean sDebugMode;
	public static String sDefaultUser;
	public static int sDefaultVoice;
	public static int sDelayDuration;
	public static int sDelayedRepeatMode;
	public static boolean sDictsOnlyInLanguageStacks;
	public static int sDiscouragePosRatings;
	public static String sEmphasisStyle;
	public static boolean sEnableAutoRead;
	public static boolean sEnablePlaySteps;
	public static int sExternalBackupMode;
	public static int sFamilyRange;
	public static int sFirstNotification;
	public static String sForeignLanguage;
	public static boolean sFriendsCaseSensitive;
	public static boolean sGenderCoding;
	public static int sGenderColorFemale;
	public static int sGenderColorMale;
	public static int sGenderColorNeutral;
	public static int sInstallDay;
	public static int sItemListFontSize;
	public static int sKeepInherited;
	public static int sKeepProgress;
	public static int sKeyboardSize;
	public static int sLearningModel;
	public static int sMakeTwins;
	public static String sManVoice;
	public static boolean sManualAnswerModes;
	public static int sMaxNewCardsPerDay;
	public static int sMemorionLongTap;
	public static int sMemorionSwipeDown;
	public static int sMemorionTap;
	public static int sMoConfig;
	public static int sMoFamily;
	public static int sMoProgress;
	public static int sMoTM;
	public static int sMoText;
	public static int sMoreMenuLongTap;
	public static int sMoreMenuSwipeCircle;
	public static int sMoreMenuSwipeDown;
	public static String sNativeLanguage;
	public static int sNavMenuLongTap;
	public static int sNavMenuSwipeCircle;
	public static int sNavMenuSwipeDown;
	public static String sNonDefaultLang;
	public static String sNonReadable;
	public static int sNotificationDelay;
	public static int sNumberOfBackups;
	public static String sPSDefLangAct;
	public static String sPSDefLangPass;
	public static String sPSDrawItLang;
	public static String sPSFullKbLang;
	public static String sPSFullSpellMeLang;
	public static String sPSLangOther;
	public static String sPSOther;
	public static String sPSSpellMeLang;
	public static String sPSTypeItLang;
	public static boolean sPinyinCoding;
	public static int sPlayColorScheme = -2;
	public static int sPostponeReview;
	public static String sPreferredLanguages;
	public static boolean sProgFeedback;
	public static int sProgressReport;
	public static String sReadingReplacements;
	public static int sReduceTextSize;
	public static int sReviewButtonMode;
	public static int sReviewOrder;
	public static int sScreenOrientation;
	public static int sSelectionModeColors = 1;
	public static boolean sShortcutsWoIcons;
	public static boolean sShowAwards;
	public static boolean sShowCardDetails;
	public static boolean sShowConjugate;
	public static int sShowLinked;
	public static boolean sShowNextInterval;
	public static boolean sShowStrokeParam;
	public static boolean sShowTimings;
	public static int sSiblingSpacing;
	public static int sStackLongTap;
	public static int sStackRightSwipe;
	public static int sStackTap;
	public static boolean sStopSound;
	public static int sStudyOrder;
	public static int sSyncCondition;
	public static int sSyncMode;
	public static String sSyncPath;
	public static int sTextColorDay;
	public static int sTextColorNight;
	public static String sTokenDelimiter;
	public static int sTransferPrefs;
	public static int sTtsMode;
	public static int sTypeArticles;
	public static int sUserMode;
	public static int sVoiceInsertMode;
	public static boolean sColorDlgs = true;
	public static int sStackIcons = 0;
	public static int sButtonTexts = 0;
	public static int sHapticFeedback = 0;
	public static int sEditBg = 0;
	public static String sDateFormat = "Device Short Format";
	public static boolean sPreviewFormat = false;
	public static String sVolunteersCode = "";
	public static boolean sMergeImport = true;
	public static int sMoTextCM = 4;
	public static String sUserEmail = "";
	public static String sUserId = "";

	/**
	 * Applies a saved tab-separated settings record to the static fields. Version 4 records use a
	 * header of named columns; versions other than 4 and 5 are positional and keyed by the app
	 * version in column 1. Version 5 applies nothing. Returns false only when a parse throws, in
	 * which case every setting assigned before the failing column stays applied.
	 */
	public static boolean analyseSavedString(Context context, String content, String header, int fileVersion) {
		try {
			// The limit of -1 keeps trailing empty strings, so an empty last setting still takes
			// up its position. Without it the trailing empty columns would be dropped and the
			// reads below would run past the array.
			String[] values = content.split("\t", -1);
			int index;
            if (fileVersion == 5) {
                return true;
            }
            if (fileVersion == 4) {
                Tools.isVolkersDevice.booleanValue();
                // An empty header means a version 4 record with no named columns, so nothing is
                // applied and the load counts as successful.
                if (header.equals("")) {
                    return true;
                }
                String[] headers = header.split("\t", -1);
                // Tabs separate columns, so tabs inside this value were stored as newlines and are
                // turned back into tabs here. Case 69 does the same.
                index = Tools.findInStrings(headers, "nextDelays");
                if (index >= 0) {
                    Settings.sNextDelays = values[index].replace("\n", "\t");
                }
                index = Tools.findInStrings(headers, "uniqueDaysUsed");
                if (index >= 0) {
                    // Math.max makes importing unable to lower the day counters; an older record
                    // can only raise them. The same applies to the counters in cases 126 and 117.
                    Settings.sUniqueDaysUsed = Math.max(Settings.sUniqueDaysUsed, Integer.parseInt(values[index]));
                }
                index = Tools.findInStrings(headers, "uniqueStarterDays");
                if (index >= 0) {
                    Settings.sUniqueStarterDays = Math.max(Settings.sUniqueStarterDays, Integer.parseInt(values[index]));
                }
                index = Tools.findInStrings(headers, context.getString(R.string.color_bright_key));
                if (index >= 0) {
                    Settings.sColorBright = Integer.parseInt(values[index]);
                    // initColorScheme runs only after the value has been assigned, so the scheme
                    // is rebuilt from the newly read setting.
                    Settings.initColorScheme();
                    Settings.isMatScheme();
                }
                index = Tools.findInStrings(headers, context.getString(R.string.color_scheme_bm_key));
                if (index >= 0) {
                    Settings.sColorSchemeBM = Integer.parseInt(values[index]);
                    // Only the first of the three scheme values is named in the header. The AM and
                    // EM values must directly follow it.
                    Settings.sColorSchemeAM = Integer.parseInt(values[index+1]);
                    Settings.sColorSchemeEM = Integer.parseInt(values[index+2]);
                    Settings.initColorScheme();
                    Settings.isMatScheme();
                }
                index = Tools.findInStrings(headers, "playColorScheme");
                if (index >= 0) {
                    Settings.sPlayColorScheme = Integer.parseInt(values[index]);
                }
                index = Tools.findInStrings(headers, "bookmarkedList");
                if (index >= 0) {
                    Settings.sBookmarkedList = values[index];
                }
                // This is the same layout as the inline form: the count sits in the named column
                // and the tracked values occupy the columns right after it, so mTrackedValues
                // always ends up with 25 entries.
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
                // arrayOffset is only ever compared with 0. When Tools.isVolkersDevice is true,
                // the device-specific columns (gestures, haptic feedback, default user, transfer
                // prefs, tour step, backup count, EULA, beta password) are not assigned, but index
                // still moves past them so every later column stays aligned.
                int arrayOffset = Tools.isVolkersDevice ? 6 : 0;

                int recentAppVersion = Integer.parseInt(values[1]);
                // A version 109 record whose third header column is singleHanded carries the extra
                // case 110 column, so it is read as 110. Otherwise every later column would shift
                // by one.
                if (recentAppVersion == 109 && header.split("\t")[2].equals("singleHanded")) { recentAppVersion = 110; }

                boolean anonymous = false;
                // Column 0 is not read here and column 1 holds the app version that wrote the
                // file, so the settings start at column 2. Reads inside each case must keep the
                // exact order in which the columns were written, because each read consumes the
                // next column.
                index = 2;
                // The fields of the newest version come first; each case falls through to the fields of older versions.
                switch (recentAppVersion) {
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
                    // The stored value in this column is ignored and sColorDlgs is always set to
                    // true.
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
                    // Values above 2 are clamped to 2.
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
                    Settings.sPreviewFormat = Boolean.parseBoolean(values[index++]);
                case 109:
                    if (arrayOffset == 0) {
                        Settings.sNavMenuSwipeCircle = Integer.parseInt(values[index++]);
                        Settings.sMoreMenuSwipeCircle = Integer.parseInt(values[index++]);
                    } else {
                        index += 2;
                    }
                // Version 108 added no column of its own and reads the same columns as 107.
                case 108:
                case 107:
                    Settings.sColorSchemeBM = Integer.parseInt(values[index++]);
                    Settings.sColorSchemeAM = Integer.parseInt(values[index++]);
                    Settings.sColorSchemeEM = Integer.parseInt(values[index++]);
                    // initColorScheme runs only after all three scheme values have been assigned.
                    Settings.initColorScheme();
                    Settings.isMatScheme();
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
                    // Because of -1, empty variants stay as entries. The comma split in case 95
                    // drops trailing empty entries, although an empty column still gives one empty
                    // entry.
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
                    // index advances outside the check, so the column is consumed on every device.
                    if (arrayOffset == 0) {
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
                // An email column equal to anonym marks the record as anonymous. That later stops
                // case 45 and case 40 from taking the volunteers code and the recommendations. A
                // non-empty saved email is only used when no email is set yet. Records older than
                // 70 count as not anonymous.
                case 70: {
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
                    // This column is consumed but not applied. The same holds for cases 37 and 25.
                    index++;
                case 59: {
                    String nightMode = values[index++];
                    // Boolean.valueOf yields true only for the text true, ignoring case. The text
                    // null becomes null on API 29 and above and false below it.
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
                    // On a flagged device only an earlier install day is accepted; otherwise the
                    // saved day always replaces the current one.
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
                    // The saved starter tables are only kept when their first row has as many
                    // topics as the num_beginner_topics resource. Otherwise both tables are
                    // replaced with defaults.
                    int topicCount = Settings.sStarterNames[0].length;
                    int beginnerTopics = mContext.getResources().getInteger(R.integer.num_beginner_topics);
                    if (topicCount != beginnerTopics) {
                        Settings.sStarterNames = Tools.splitStrings2D(",,,\n,,,", "\n", ",");
                        Settings.sStarterSelection = Tools.stringToBoolean2D("1000,1000");
                    } else {
                        for (int starter = 0; starter < Settings.sStarterNames.length; starter++) {
                            Settings.sStarterSelection[starter] = new boolean[beginnerTopics];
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
                    // Versions 49 and 48 both have this column, but only version 49 and later
                    // records on unflagged devices assign it to sTourStep.
                    if (recentAppVersion >= 49 && arrayOffset == 0) {
                        Settings.sTourStep = Integer.parseInt(values[index]);
                    }
                    index++;
                case 47:
                    Settings.sDelayDuration = Integer.parseInt(values[index++]);
                case 46:
                    // This flag is stored as an integer, and only 1 means enabled.
                    Settings.sEnableAutoRead = Integer.parseInt(values[index++]) == 1;
                case 45: {
                    String volunteersCode = values[index++];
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
                    if (arrayOffset == 0 && !anonymous) {
                        String recommendations = values[index++];
                        // The saved recommendations replace the current ones only when they are
                        // longer. Anonymous records and flagged devices skip the column.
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
                    // Version 34 records have one extra column here. It is skipped and
                    // sFirstNotification is forced to 1, because only version 35 and later store
                    // that value in its own column above.
                    if (recentAppVersion == 34) {
                        Settings.sFirstNotification = 1;
                        index++;
                    }
                    Settings.sNotificationDelay = Integer.parseInt(values[index++]);
                case 33:
                    Settings.sDelayedRepeatMode = Integer.parseInt(values[index++]);
                case 32: {
                    // The count is followed inline by that many values. The loop consumes
                    // min(trackedCount, 25) columns and zero-fills the rest of the fixed 25 slots.
                    // For example, a count of 3 reads 3 columns and leaves slots 3 to 24 at 0,
                    // while a count above 25 would leave surplus columns to be read as the next
                    // settings.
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
                    // This stays true when either the record or getUpgraded() says so.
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
                    // The first column of this oldest block is skipped before mSdPath is read.
                    index++;
                    Settings.mSdPath = values[index++];
                    // Versions below 12 have no stored article list. The built-in list is used and
                    // the column in that position is skipped.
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
                    // initUserMode runs right after sUserMode is set, before the remaining columns
                    // are read.
                    initUserMode();
                    Settings.sMaxNewCardsPerDay = Integer.parseInt(values[index++]);
                    // Up to version 22 this column was a boolean: true maps to 10000 and false to
                    // 100. Later versions store the number itself.
                    if (recentAppVersion > 22) { Settings.sPostponeReview = Integer.parseInt(values[index++]); }
                    else Settings.sPostponeReview = Boolean.parseBoolean(values[index++]) ? 10000 : 100;
                    Settings.sReviewButtonMode = Integer.parseInt(values[index++]);
                    Settings.sAnswerButtonLocation = Integer.parseInt(values[index++]);
                    Settings.sShowNextInterval = Boolean.parseBoolean(values[index++]);
                    Settings.sShowCardDetails = Boolean.parseBoolean(values[index++]);
                    Settings.sCommitOrder = Integer.parseInt(values[index++]);
                    Settings.sReviewOrder = Integer.parseInt(values[index++]);
                    Settings.sStudyOrder = Integer.parseInt(values[index++]);
                    // These four are the last columns, so on a flagged device they can be left
                    // unread without advancing index; nothing after them depends on the position.
                    if (arrayOffset == 0) {
                        Settings.sDebugMode = Boolean.parseBoolean(values[index++]);
                        Settings.sAutoRecount = Boolean.parseBoolean(values[index++]);
                        Settings.sShowStrokeParam = Boolean.parseBoolean(values[index++]);
                        Settings.sShowTimings = Boolean.parseBoolean(values[index++]);
                    }
                    break;
                // Version 0 records carry no settings beyond the version.
                case 0:
                    break;
                // The exception is thrown and caught locally, so an unknown version only logs,
                // appends the message to CardTopNode.sTransactionResult and falls through. No
                // settings are read, but the method still returns true.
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

                // This runs after the switch, so for file versions 1 and 2 it overrides any
                // sTransferPrefs value read in case 69. Other file versions keep the value that
                // was read.
                if (fileVersion == 2) {
                    Settings.sTransferPrefs = 4;
                } else if (fileVersion == 1) {
                    Settings.sTransferPrefs = 0;
                }
            }

            // This runs after both the version 4 path and the positional path, but not after the
            // early returns. A null sNativeLanguage in starter mode throws here and makes the
            // method return false.
            if (Settings.isStarterMode && Settings.sNativeLanguage.equals("German (De)")) {
                setHelpLanguageMode(2);
            }
            return true;
		} catch (Exception e) {
			// Tabs and newlines are replaced with |t_ and |n_ so that the logged record contains
			// no raw separators.
			if (header != null) {
				Tools.logProg(header.replace("\t", "|t_").replace("\n", "|n_"));
			}
			if (content != null) {
				Tools.logProg(content.replace("\t", "|t_").replace("\n", "|n_"));
			}
			Tools.handleException(e);
		}
		return false;
	}
}
