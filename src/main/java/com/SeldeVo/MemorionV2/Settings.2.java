package com.SeldeVo.MemorionV2;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * Settings live in public static fields, so one set exists per process and any code can read or
 * change it. writeSettingsToContext copies them into the shared preferences. Fields without an
 * initializer start at the Java defaults (0, false, null) until something assigns them.
 */
public class Settings {

    public static ContextWrapper mContext;
    public static String mSdPath;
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
    /**
     * One of the few ints with a non-zero start value. It is written as "2" if nothing changes it
     * first.
     */
    public static int sColorBright = 2;
    public static int sColorSchemeAM;
    public static int sColorSchemeBM;
    public static int sColorSchemeEM;
    /**
     * Written with putString unchanged, so null here removes the key from the preferences.
     */
    public static String sCombineWith;
    public static int sCommitOrder;
    /**
     * Each element becomes one piece of the joined string written under the country variants key.
     * A null array is handed to the join helper as it is.
     */
    public static String[] sCountryVariants;
    public static boolean sCrashReports;
    public static int sCreateTwins;
    /**
     * sCurrUser and sDefaultUser are stored under literal keys, "currUser" and "defaultUser". Null
     * removes the entry.
     */
    public static String sCurrUser;
    public static String sCustomMathJax;
    public static boolean sDebugMode;
    public static String sDefaultUser;
    public static int sDefaultVoice;
    public static int sDelayDuration;
    public static int sDelayedRepeatMode;
    public static boolean sDemoMode;
    public static boolean sDictsOnlyInLanguageStacks;
    public static int sDiscouragePosRatings;
    public static String sEmphasisStyle;
    public static boolean sEnableAutoRead;
    public static int sExternalBackupMode;
    public static int sFamilyRange;
    public static int sFirstNotification;
    public static String sForeignLanguage;
    public static boolean sFriendsCaseSensitive;
    public static boolean sGenderCoding;
    public static int sGenderColorFemale;
    public static int sGenderColorMale;
    public static int sGenderColorNeutral;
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
    public static int sPostponeReview;
    public static String sPreferredLanguages;
    public static boolean sProgFeedback;
    public static int sProgressReport;
    public static String sReadingReplacements;
    public static int sReduceTextSize;
    public static int sReviewButtonMode;
    public static int sReviewOrder;
    public static int sScreenOrientation;
    /**
     * Starts at 1, so it is written as "1" if never loaded or changed.
     */
    public static int sSelectionModeColors = 1;
    public static int sShiftDate;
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
    /**
     * The default is a plain label string. Whatever reads the date format must accept this exact
     * text as well as real patterns.
     */
    public static String sDateFormat = "Device Short Format";
    public static boolean sPreviewFormat = false;
    /**
     * The empty-string defaults here and below make sure the key is written even before a value is
     * set. A null would make putString drop the key instead.
     */
    public static String sVolunteersCode = "";
    public static boolean sMergeImport = true;
    /**
     * Starts at 4 rather than 0, so an unloaded value is written as "4".
     */
    public static int sMoTextCM = 4;
    public static String sUserEmail = "";
    public static int sEmailValidation = 0;
    public static String sUserId = "";
    public static boolean sEnableTips = true;
    public static String sArticleList = "";

    public static void writeSettingsToContext(ContextWrapper iContext) {
        // The context given here stays referenced in a static field after this method returns.
        // Each call replaces the one kept before.
        mContext = iContext;
        // Every put goes into this one editor. The whole set is therefore committed together by
        // the single apply at the end rather than key by key.
        SharedPreferences.Editor editor = _PrefPage.getPrefs(iContext).edit();
        editor.putBoolean(iContext.getString(R.string.prevent_doublet_import_key), sMergeImport);
        // Choice-like int settings are stored as strings, the form list-type preferences keep
        // their values in. Reading one back must use getString and parse it. getInt on such a key
        // throws ClassCastException.
        editor.putString(iContext.getString(R.string.keep_progress_key), String.valueOf(sKeepProgress));
        editor.putBoolean(iContext.getString(R.string.single_handed_key), sSingleHanded);
        editor.putBoolean(iContext.getString(R.string.preview_format_key), sPreviewFormat);
        editor.putBoolean(iContext.getString(R.string.show_awards_key), sShowAwards);
        editor.putString(iContext.getString(R.string.make_twins_key), String.valueOf(sMakeTwins));
        editor.putString(iContext.getString(R.string.keep_inherited_key), String.valueOf(sKeepInherited));
        editor.putString(iContext.getString(R.string.native_language_key), sNativeLanguage);
        editor.putString("foreignLanguage", sForeignLanguage);
        editor.putString("3rdLanguage", s3rdLanguage);
        editor.putString("languageParent", String.valueOf(sLanguageParent));
        editor.putString(iContext.getString(R.string.preferred_languages_key), sPreferredLanguages);
        editor.putString(iContext.getString(R.string.non_default_lang_key), sNonDefaultLang);
        // The array is flattened into one string with ";" passed as separator. The reading side
        // has to split on the same character to rebuild sCountryVariants.
        editor.putString(iContext.getString(R.string.country_variants_key), Tools.concatStrings(sCountryVariants, ";"));
        // String.valueOf on a String field goes through the Object overload, so a null here is
        // stored as the four-letter text "null", not as a missing key. The same holds for
        // sReadingReplacements, sManVoice, sEmphasisStyle and sCustomMathJax. A reader has to
        // treat "null" as unset. The plain putString calls instead pass null straight through, and
        // the editor then removes the key.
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
        // sAddBondedToHeader is stored under the add-linked-to-header key, so the field and key
        // names differ.
        editor.putBoolean(iContext.getString(R.string.add_linked_to_header_key), sAddBondedToHeader);
        editor.putBoolean(iContext.getString(R.string.cache_weblinks_key), sCacheWeblinks);
        editor.putBoolean(iContext.getString(R.string.prog_feedback_key), sProgFeedback);
        editor.putBoolean(iContext.getString(R.string.crash_reports_key), sCrashReports);
        // The field sVolunteersCode is stored under the bonus code key, not a key matching its own
        // name.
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
        // The user email goes under the literal key "acra.user.email", which the ACRA crash-report
        // library reads.
        editor.putString("acra.user.email", sUserEmail);
        // Unlike the string-encoded ints above, this key and the colour and day counters below
        // hold real ints. They must be read with getInt, and getString on them throws.
        editor.putInt("emailValidation2", sEmailValidation);
        editor.putString("userId", sUserId);
        // mSdPath is a plain string and is stored as it is. Null removes the key.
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
        // Always stored as true, whatever the user chose before. No field backs this key.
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
        // Colours are stored as raw ints, so the full 32-bit value including alpha is kept. A
        // value of 0 is written like any other.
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
        // Keys given as literals have no string resource. Reader and writer must spell them
        // identically, and a rename leaves the old value orphaned under its former key.
        editor.putBoolean("isStarterMode", isStarterMode);
        editor.putString("tourStepBM", String.valueOf(sTourStepBM));
        editor.putBoolean("isPupilMode", isPupilMode);
        editor.putString(iContext.getString(R.string.user_mode_key), String.valueOf(sUserMode));
        editor.putString(iContext.getString(R.string.progress_report_key), String.valueOf(sProgressReport));
        editor.putString(iContext.getString(R.string.screen_orientation_key), String.valueOf(sScreenOrientation));
        editor.putString(iContext.getString(R.string.shift_date_key), String.valueOf(sShiftDate));
        editor.putString("maxNewCardsPerDay", String.valueOf(sMaxNewCardsPerDay));
        editor.putString(iContext.getString(R.string.beta_password_key), sBetaPassword);
        editor.putBoolean("debugMode", sDebugMode);
        editor.putBoolean("demoMode", sDemoMode);
        editor.putBoolean("autoRecount", sAutoRecount);
        editor.putBoolean("showStrokeParam", sShowStrokeParam);
        editor.putBoolean("backupAnonym", sBackupAnonym);
        editor.putBoolean("showTimings", sShowTimings);
        // The key is spelled exactly as it stands. Values already stored on devices are found only
        // under this exact spelling.
        editor.putBoolean("eulaAccecpted", sEulaAccepted);
        editor.putBoolean("upgraded", sUpgraded);
        editor.putString("insertTexts", sInsertTexts);
        editor.putString("articleList", sArticleList);
        // The version code is stored as an int, so it must be read with getInt.
        editor.putInt("versionCode", sVersionCode);
        editor.putInt("lastReviewDay", sLastReviewDay);
        editor.putInt("reviewAheadDay", sReviewAheadDay);
        editor.putInt("reviewBonusLastDay", sReviewBonusLastDay);
        editor.putInt("reviewBonusFirstDay", sReviewBonusFirstDay);
        editor.putString("sortConfig", sSortConfig);
        editor.putString("orderBy", sOrderBy);
        // The flag words are stored as longs, so all 64 bits survive. They must be read back with
        // getLong. The "Long" in the key names is part of the stored key and must stay as written.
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
        // Stored as a string under this key, so a reader must use getString even where the field
        // itself is numeric.
        editor.putString("nightMode2", String.valueOf(sNightMode));
        editor.putInt("tourStep", sTourStep);
        // Two separators are passed, newline and comma. The reader must split with the same pair,
        // in the same roles, to get the names back.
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
        editor.putInt("cardViewShowAsButtons", sCardViewShowAsButtons);
        // The field name and the stored key differ, so search by the key text when tracing where
        // this value is read.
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
        // The int array is written as one comma-joined string. The reader must split on commas and
        // parse each part.
        editor.putString("daysToAskForNotificationPermission", Tools.concatIntsToString(sDaysToAskForNotificationPermission, ","));
        editor.putString("defLabelImage", sDefLabelImage);
        editor.putString("defOccludeImage", sDefOccludeImage);
        editor.putString("defDragMap", sDefDragMap);
        editor.putString("dragMapPrefs", sDragMapPrefs);
        editor.putInt("defaultAnnotation", sDefaultAnnotation);
        editor.putString(iContext.getString(R.string.saf_accessible_folder_key), sSafAccessibleFolder);
        editor.putInt("progressYesterdayCanHaveGraceCounter", sProgressYesterdayCanHaveGraceCounter);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Later reads in this process already see the new values, but a process killed right away
        // can lose them. Every put above must come before this call, or it lands in no write.
        editor.apply();
        // mark every tracked value as to be saved
        mTrackedToBeSavedFlags = -1;
        // This runs after apply, so the tracked values are stored through their own path and are
        // not part of the editor batch above.
        saveTrackedValues(iContext);

    }

}
