package com.SeldeVo.MemorionV2;

/**
 * Holds every setting as a process-wide static field. generateSaveString writes them into one
 * tab-separated record whose field order is the format, so readers locate values by position.
 */
public class Settings {
    public static String mSdPath;
    /**
     * May be null. It is written as a count followed by that many values, and null is written as a
     * count of 0.
     */
    private static int[] mTrackedValues;
    /**
     * Set only by generateSaveString. It counts every field of the record, including the leading
     * tag and the constant after it.
     */
    public static int nEntries;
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
    /**
     * Used in initColorScheme as the key into _ItemListPage.sThemeToScheme when a card-view scheme
     * is active.
     */
    public static String sCardViewBackground = "";
    public static int sCollapseLinks;
    public static int sColorBright = 2;
    public static int sColorScheme;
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
    public static boolean sIsCardViewColorScheme;
    public static boolean sIsCardViewLightPopup;
    public static boolean sIsMatScheme;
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
    public static int sStackIcons = 0;
    public static int sButtonTexts = 0;
    public static int sHapticFeedback = 0;
    public static int sEditBg = 0;
    public static boolean isStarterMode = false;
    public static boolean isPupilMode = false;
    public static boolean isExpertMode = false;

    // Schemes 8 to 11 are the non-material ones
    private static void isMatScheme() {
        // Stores the result in sIsMatScheme instead of returning it, so it has to run again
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
     * isMatScheme: starter or pupil uses BM, then expert uses EM, and anything else uses AM.
     */
    public static void initColorScheme() {
        if (sIsCardViewColorScheme) {
            // A light popup is tested first, so it gets scheme 14 even when the map has an entry
            // for the background. Scheme 14 is also used when the map is absent. Otherwise
            // sCardViewBackground must be a key of the map, because the looked-up Integer is
            // unboxed into the int sColorScheme.
            if (sIsCardViewLightPopup || (_ItemListPage.sThemeToScheme == null))
                sColorScheme = 14;
            else sColorScheme = _ItemListPage.sThemeToScheme.get(sCardViewBackground);
        } else if (isStarterMode || isPupilMode) sColorScheme = sColorSchemeBM;
        else if (isExpertMode) sColorScheme = sColorSchemeEM;
        else sColorScheme = sColorSchemeAM;
    }

    // Builds the tab-separated settings record and stores its field count in nEntries
    public static String generateSaveString() {
        // Every value below is positional. Inserting, removing or reordering an append shifts
        // every later field for whoever parses the record, so new values belong in step with the
        // reader.
        StringBuilder _workBuilder = new StringBuilder();
        // The record opens with the tag "Settings" and the constant 131 as its first two fields,
        // ahead of all setting values.
        _workBuilder.append("Settings\t");
        _workBuilder.append(Integer.toString(131));
        _workBuilder.append("\t");
        // StringBuilder.append(boolean) writes "true" or "false", so boolean fields are text, not
        // 0 or 1.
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
        // A constant true occupies this slot. Dropping it would move every later field one
        // position earlier.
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
        // StringBuilder.append writes a null String as the four characters "null", so an unset
        // string setting reads back as that text, not as an empty field.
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
        // No string written here may contain a tab. A tab would split one value into two fields,
        // shift every later position and raise nEntries.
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
        // The list elements are joined with ';' so the whole array stays inside one tab-delimited
        // field.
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
        // Tabs inside sNextDelays become newlines so the value stays one field. sNextDelays must
        // be non-null, because replace is called on it directly.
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
        // The list is joined with newline and comma separators, neither of them a tab, so it stays
        // inside one field.
        _workBuilder.append(Tools.concatStrings(sBuddies, "\n", ","));
        _workBuilder.append("\t");
        _workBuilder.append(sNonReadable);
        _workBuilder.append("\t");
        _workBuilder.append(sReadingReplacements);
        _workBuilder.append("\t");
        _workBuilder.append(sKeyboardSize);

        // Writes a constant 0 as its own field between sKeyboardSize and sNightMode, so both tabs
        // are needed to keep the positions.
        _workBuilder.append("\t0\t");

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
        // isStarterMode is the only one of the three mode flags written to the record.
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
        // Unlike the other booleans, this one is written as 1 or 0, so its field has to be parsed
        // as a number.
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
        // The doubled tab leaves an empty field after sColorBright. String.split keeps empty
        // fields in the middle, so this slot still counts toward nEntries.
        _workBuilder.append("\t\t");
        _workBuilder.append(sExternalBackupMode);
        _workBuilder.append("\t");
        _workBuilder.append(sFirstNotification);
        _workBuilder.append("\t");
        _workBuilder.append(sNotificationDelay);
        _workBuilder.append("\t");
        _workBuilder.append(sDelayedRepeatMode);
        // Variable-length block: the count is followed by that many values. For example, {5, 7}
        // writes "\t2\t5\t7" and null writes "\t0". Every field after this block sits count
        // positions further along, so a reader must use the count to find sDiscouragePosRatings.
        if (mTrackedValues != null) {
            _workBuilder.append("\t");
            _workBuilder.append(mTrackedValues.length);
            for (int i = 0; i < mTrackedValues.length; i++) {
                _workBuilder.append("\t");
                _workBuilder.append(mTrackedValues[i]);
            }
        } else _workBuilder.append("\t0");
        // Fixed-position fields resume here, offset by the length of the tracked-values block.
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
        // Another empty field, here between sBetaPassword and mSdPath, counted like the one after
        // sColorBright.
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
        // Last field. It is a boolean and therefore never empty, which matters for the count
        // below.
        _workBuilder.append(sShowTimings);

        String _workString = _workBuilder.toString();
        // String.split drops trailing empty strings but keeps empty ones in between. For example,
        // "a\t\tb" gives 3 and "a\tb\t" gives 2. The last field here is never empty, so the count
        // covers every field, including the empty slots, the constants and the tracked-values
        // block.
        nEntries = _workString.split("\t").length;
        return _workString;
    }
}
