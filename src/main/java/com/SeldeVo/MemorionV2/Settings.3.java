package com.SeldeVo.MemorionV2;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

/**
 * Central settings manager.  Reads user preferences from SharedPreferences into
 * static fields used throughout the application.
 */
public class Settings {

    /** context the preferences were read from */
    public static ContextWrapper mContext = null;
    /** storage path */
    public static String mSdPath;
    /** color schemes for different appearance modes */
    public static int sColorSchemeBM, sColorSchemeAM, sColorSchemeEM;
    /** color brightness level */
    public static int sColorBright = 2;
    /** colors used in selection mode */
    public static int sSelectionModeColors = 1;
    /** icons shown on stacks */
    public static int sStackIcons = 0;
    /** button texts */
    public static int sButtonTexts = 0;
    /** edit background */
    public static int sEditBg = 0;
    /** date format: "Device Short Format" or user-defined pattern */
    public static String sDateFormat = "Device Short Format";
    /** Reduce text size */
    public static int sReduceTextSize;
    /** Show conjugated forms */
    public static boolean sShowConjugate;
    /** style used to mark emphasized text */
    public static String sEmphasisStyle;
    public static boolean sPreviewFormat = false;
    /** Answer Button Location */
    public static int sAnswerButtonLocation;
    public static int sCollapseLinks;
    /** Custom MathJax setting */
    public static String sCustomMathJax;
    /** Font colors for day and night mode */
    public static int sTextColorDay, sTextColorNight;
    /** gender and pinyin color coding */
    public static boolean sGenderCoding, sPinyinCoding;
    /** Gender coding color choices */
    public static int sGenderColorMale, sGenderColorFemale, sGenderColorNeutral;
    /**
     * Never read from the preferences; readSettingsFromContext sets it back to true on every call.
     */
    public static boolean sColorDlgs = true;
    /** color scheme for play mode */
    public static int sPlayColorScheme = -2;
    /** review button mode */
    public static int sReviewButtonMode;
    /** play step settings */
    public static String sPSTypeItLang, sPSSpellMeLang, sPSDrawItLang, sPSLangOther, sPSOther, sPSFullKbLang, sPSFullSpellMeLang;
    /** notification delay */
    public static int sNotificationDelay;
    /** learning model */
    public static int sLearningModel;
    /** delayed repeat mode and duration */
    public static int sDelayedRepeatMode;
    public static int sDelayDuration;
    /** allow manual selection of answer modes */
    public static boolean sManualAnswerModes;
    /** show next interval time */
    public static boolean sShowNextInterval;
    /** show card details */
    public static boolean sShowCardDetails;
    public static boolean sEnablePlaySteps;
    /** keep progress when importing */
    public static int sKeepProgress = 0;
    public static int sPostponeReview;
    /** order of commits, reviews and study */
    public static int sCommitOrder, sReviewOrder, sStudyOrder;
    public static int sAutoMultipleChoice, sAutoLbl, sKeyboardSize;
    public static boolean sShowStrokeParam, sBackupAnonym, sShowTimings;
    public static int sMaxNewCardsPerDay;
    public static String sBetaPassword;
    public static int sCreateTwins;
    public static int sMakeTwins;
    public static int sKeepInherited;
    /** whether to show awards */
    public static boolean sShowAwards;
    /** shortcuts without icons */
    public static boolean sShortcutsWoIcons;
    public static int sSiblingSpacing;
    public static int sFamilyRange;
    /** token delimiters */
    public static String sTokenDelimiter;
    public static String sCombineWith;
    public static boolean sFriendsCaseSensitive;
    /** define which bonded cards are shown */
    public static int sShowLinked;
    public static boolean sAddBondedToHeader;
    public static boolean sCacheWeblinks;
    /** preferred, native, foreign and third language */
    public static String sPreferredLanguages, sNativeLanguage, sForeignLanguage, s3rdLanguage;
    /** country variants */
    public static String[] sCountryVariants;
    /** explicitly selected non-standard language */
    public static String sNonDefaultLang;
    /** standard tts mode for the app */
    public static int sTtsMode;
    /** stop sound */
    public static boolean sStopSound;
    /** words that should not be spoken */
    public static String sNonReadable;
    /** default voice */
    public static int sDefaultVoice;
    /** voice for male nouns */
    public static String sManVoice;
    /** voice insert mode */
    public static int sVoiceInsertMode;
    /** automatically read text */
    public static boolean sEnableAutoRead;
    public static boolean sDictsOnlyInLanguageStacks;
    public static int sDiscouragePosRatings;
    public static boolean sAutoRecount;
    public static boolean sDemoMode;
    public static boolean sDebugMode;
    public static int sTypeArticles;
    public static boolean sAutoLinkWrong;
    /** replacement rules for TTS */
    public static String sReadingReplacements;
    public static int sFirstNotification;
    /** flags to control which introductory text was shown already */
    public static int sHelpUpdateFlags = 0;
    public static int sSyncMode, sSyncCondition, sExternalBackupMode;
    /** sync path */
    public static String sSyncPath;
    /** maximum number of backup files to keep */
    public static int sNumberOfBackups;
    public static String sPSDefLangAct, sPSDefLangPass;
    /** gestures on stacks, cards and the Memorion button */
    public static int sStackTap, sStackLongTap, sStackRightSwipe;
    public static int sCardTap, sCardLongTap, sCardRightSwipe;
    public static int sMemorionTap, sMemorionLongTap, sMemorionSwipeDown;
    /** gestures on navigation and more menus */
    public static int sNavMenuLongTap;
    public static int sNavMenuSwipeDown;
    public static int sNavMenuSwipeCircle;
    public static int sMoreMenuLongTap;
    public static int sMoreMenuSwipeDown;
    public static int sMoreMenuSwipeCircle;
    public static int sMoText, sMoProgress, sMoFamily, sMoTM, sMoConfig;
    /** animations */
    public static int sAnimTypeIt;
    public static boolean sAnimProgressLevel;
    /** current user mode and screen orientation */
    public static int sUserMode, sScreenOrientation;
    /** progress report */
    public static int sProgressReport;
    public static int sShiftDate;
    public static boolean sProgFeedback, sCrashReports;
    public static int sTransferPrefs;
    /**
     * Holds 0 only until the first read; after that, a missing key gives 65535.
     */
    public static int sHapticFeedback = 0;
    public static int sItemListFontSize;
    public static String sVolunteersCode = "";
    /**
     * Per-user change and sync keys are built as the key name followed by sCurrUser.
     */
    public static String sCurrUser, sDefaultUser;
    /** installation date and version codes */
    public static int sInstallDay, sInstallVersionCode;

    /**
     * Reads all saved user preferences from Android SharedPreferences and
     * initializes the settings fields.
     */
    public static void readSettingsFromContext(ContextWrapper cppApp) {
        // base to read preferences from
        mContext = cppApp;
        // Numeric choices are stored as strings and parsed with Integer.parseInt. A stored value
        // that is not a number throws NumberFormatException out of this method, and every field
        // read after it keeps its previous value.
        SharedPreferences prefs = _PrefPage.getPrefs(mContext);

        // prevent importing doublets
        sMergeImport = prefs.getBoolean(cppApp.getString(R.string.prevent_doublet_import_key), true);

        // keep progress when importing
        sKeepProgress = Integer.parseInt(prefs.getString(cppApp.getString(R.string.keep_progress_key), "0"));

        sSingleHanded = prefs.getBoolean(cppApp.getString(R.string.single_handed_key), false);

        // Read with a default of true, although the field initializer is false. The initializer
        // holds only until the first read.
        sPreviewFormat = prefs.getBoolean(cppApp.getString(R.string.preview_format_key), true);

        // show awards
        sShowAwards = prefs.getBoolean(cppApp.getString(R.string.show_awards_key), false);

        sMakeTwins = Integer.parseInt(prefs.getString(cppApp.getString(R.string.make_twins_key), "0"));
        sKeepInherited = Integer.parseInt(prefs.getString(cppApp.getString(R.string.keep_inherited_key), "0"));

        // e-mail address of the user
        sUserEmail = prefs.getString("acra.user.email", sUserEmail);
        sEmailValidation = prefs.getInt("emailValidation2", 0);

        // random id of this user
        String newId = Math.random() + "000000000";
        // The default id is built from a fresh random number on every call, and this method does
        // not write it back. Without a stored "userId", each call can give a different id. The
        // appended zeros keep the string at least eight characters long for the two substrings.
        // For example, 0.123456789 gives "0.123456789000000000" and the id "123.456", while 0.5
        // gives "500.000".
        sUserId = prefs.getString("userId", newId.substring(2, 5) + "." + newId.substring(5, 8));

        // language settings
        sNativeLanguage = prefs.getString(cppApp.getString(R.string.native_language_key), "");
        sForeignLanguage = prefs.getString("foreignLanguage", "");
        s3rdLanguage = prefs.getString("3rdLanguage", "");
        sPreferredLanguages = prefs.getString(cppApp.getString(R.string.preferred_languages_key), "English (En), German (De), Spanish (Es)");
        sNonDefaultLang = prefs.getString(cppApp.getString(R.string.non_default_lang_key), "");
        mAllLanguages = null;

        sLanguageParent = prefs.getString("languageParent", "");
        sTtsMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.tts_mode_key), "1"));
        // With limit -1, empty entries are kept, including trailing ones. For example, "a;;b;"
        // yields four entries, and an empty setting gives a one-element array holding "".
        sCountryVariants = prefs.getString(cppApp.getString(R.string.country_variants_key), "").split(";", -1);

        // gather settings related to text to speech mode
        sNonReadable = prefs.getString(cppApp.getString(R.string.non_readable_key), "");
        // Called right after sNonReadable is reloaded, so anything it derives from that field sees
        // the new value.
        fillNonReadableSet();
        // getBoolean throws ClassCastException when the key holds a value of another type. The
        // handler falls back to true and rewrites the key as a boolean, so the next read succeeds
        // instead of failing again.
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
        // Only trailing spaces are stripped, so ", " becomes ",". Other whitespace such as a
        // trailing newline is kept, as in the default ",/;/\n".
        while (sTokenDelimiter.endsWith(" "))
            sTokenDelimiter = sTokenDelimiter.substring(0, sTokenDelimiter.length() - 1);
        sTokensToIgnore = prefs.getString(cppApp.getString(R.string.tokens_to_ignore_key), "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.");
        sCombineWith = prefs.getString(cppApp.getString(R.string.combine_with_key), ",");
        sFriendsCaseSensitive = prefs.getBoolean(cppApp.getString(R.string.friends_case_sensitive_key), true);
        sLinkTypes = prefs.getString(cppApp.getString(R.string.link_types_key), "c: (c)rossref\ni: (i)nterference\no: (o)pposite\ns: (s)imilar\nv: (v)erb form identical\nw: (w)ord family\n#: hide bonded card\n\u2022: multiple choice\n\u2225: split cards");
        // The default is the string "2", the same as the literal defaults elsewhere.
        sShowLinked = Integer.parseInt(prefs.getString(cppApp.getString(R.string.show_linked_key), String.valueOf(2)));
        sAddBondedToHeader = prefs.getBoolean(cppApp.getString(R.string.add_linked_to_header_key), true);
        sCacheWeblinks = prefs.getBoolean(cppApp.getString(R.string.cache_weblinks_key), true);

        // Same recovery as for auto read: a stored value that is not a boolean is replaced by true
        // and saved back.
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
        // Same recovery again: a wrongly typed crash report flag becomes true and is saved back as
        // a boolean.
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
        // Falls back to the field's current value, so a missing key keeps the code from an earlier
        // read. On the first read it is "".
        sVolunteersCode = prefs.getString(cppApp.getString(R.string.bonus_code_key), sVolunteersCode);
        sTransferPrefs = Integer.parseInt(prefs.getString(cppApp.getString(R.string.transfer_prefs_key), String.valueOf(4)));

        // The default is the string "65535", which has all low 16 bits set.
        sHapticFeedback = Integer.parseInt(prefs.getString(cppApp.getString(R.string.haptic_feedback_key), String.valueOf(0xffff)));
        sItemListFontSize = Integer.parseInt(prefs.getString(cppApp.getString(R.string.node_list_font_size_key), "18"));
        sColorSchemeBM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_bm_key), "0"));
        sColorSchemeAM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_am_key), "0"));
        sColorSchemeEM = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_scheme_em_key), "0"));
        // sColorDlgs is not stored in the preferences. It is forced back to true on every read,
        // before the color scheme is initialized.
        sColorDlgs = true;
        // Called before sColorBright, sSelectionModeColors and the other appearance values below
        // are read. These two calls therefore see the new schemes together with the previous
        // values of those fields, or the field initializers on the first call.
        initColorScheme();
        isMatScheme();
        sColorBright = Integer.parseInt(prefs.getString(cppApp.getString(R.string.color_bright_key), "1"));
        sSelectionModeColors = Integer.parseInt(prefs.getString(cppApp.getString(R.string.selection_mode_colors_key), "1"));
        sStackIcons = Integer.parseInt(prefs.getString(cppApp.getString(R.string.stack_icons_key), String.valueOf(0)));
        sButtonTexts = Integer.parseInt(prefs.getString(cppApp.getString(R.string.button_texts_key), String.valueOf(0)));
        sEditBg = Integer.parseInt(prefs.getString(cppApp.getString(R.string.edit_bg_key), "0"));
        sDateFormat = prefs.getString(cppApp.getString(R.string.date_format_key), "Device Short Format");
        sReduceTextSize = Integer.parseInt(prefs.getString(cppApp.getString(R.string.reduce_text_size_key), "250"));
        sShowConjugate = prefs.getBoolean(cppApp.getString(R.string.show_conjugate_key), false);
        sEmphasisStyle = prefs.getString(cppApp.getString(R.string.emphasis_style_key), "<b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b>");
        sCollapseLinks = Integer.parseInt(prefs.getString(cppApp.getString(R.string.collapse_links_key), "2"));

        sCustomMathJax = prefs.getString(cppApp.getString(R.string.custom_mathjax_key), "");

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
        sMaxInterval = Integer.parseInt(prefs.getString(cppApp.getString(R.string.max_interval_key), "1000"));
        sForgetDivider = Integer.parseInt(prefs.getString(cppApp.getString(R.string.forget_divider_key), "20"));
        sMaxForgetInterval = Integer.parseInt(prefs.getString(cppApp.getString(R.string.max_forget_interval_key), "30"));
        sSkipActivationDays = Integer.parseInt(prefs.getString(cppApp.getString(R.string.skip_activation_days_key), "0"));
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
        // The assignment inside the expression stores the flag in isStarterMode and its negation
        // in notStarterMode, so the two are always opposite. The pupil mode pair below is set the
        // same way.
        notStarterMode = !(isStarterMode = prefs.getBoolean("isStarterMode", false));
        // Tour step thresholds: steps below 4 set isTourModeBMWoTopics, and steps up to 2 also set
        // isTourModeBMCore. For example, step 3 sets only the first. Both stay false outside
        // starter mode.
        sTourStepBM = Integer.parseInt(prefs.getString("tourStepBM", String.valueOf(0)));
        isTourModeBMWoTopics = (isStarterMode && sTourStepBM < 4);
        isTourModeBMCore = (isStarterMode && sTourStepBM <= 2);
        notPupilMode = !(isPupilMode = prefs.getBoolean("isPupilMode", false));

        int userMode = Integer.parseInt(prefs.getString(cppApp.getString(R.string.user_mode_key), "0"));
        sProgressReport = Integer.parseInt(prefs.getString(cppApp.getString(R.string.progress_report_key), "3"));
        sScreenOrientation = Integer.parseInt(prefs.getString(cppApp.getString(R.string.screen_orientation_key), "0"));

        // how many new cards maximum to work with per day
        sMaxNewCardsPerDay = Integer.parseInt(prefs.getString("maxNewCardsPerDay", "10"));

        sBetaPassword = prefs.getString(cppApp.getString(R.string.beta_password_key), "");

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
        // -1 as a long has all 64 bits set, so missing flag words start with every bit set.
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
        // "null" maps to null (follow the system) only on Android 10 and later; older versions get
        // false. Any other string goes through Boolean.valueOf, which yields true only for "true"
        // in any letter case, so unknown text means false. Users of sNightMode must handle null.
        sNightMode = nightMode.equals("null") ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? null : Boolean.valueOf(false) : Boolean.valueOf(nightMode);
        // Runs after sNightMode is set, so it works on the value just read.
        sSaveNightMode = getNightMode(cppApp);

        // tour step
        sTourStep = prefs.getInt("tourStep", 15);

        // starter topics; selections are cut to the number of topics
        int nBeginnerStacks = cppApp.getResources().getInteger(R.integer.num_beginner_topics);
        // The default is two lines of three commas each.
        sStarterNames = Tools.splitStrings2D(prefs.getString("beginnerNames", ",,,\n,,,"), "\n", ",");
        sStarterSelection = Tools.stringToBoolean2D(prefs.getString("beginnerSelection", "1000,1000"));
        // Rows with more entries than there are beginner topics are cut to the topic count; for
        // example, six entries with four topics keep the first four. Shorter rows are left as they
        // are, so a row can hold fewer entries than there are topics.
        for (int i = 0; i < sStarterSelection.length; i++)
            if (nBeginnerStacks < sStarterSelection[i].length) {
                boolean[] temp = sStarterSelection[i].clone();
                sStarterSelection[i] = new boolean[nBeginnerStacks];
                for (int j = 0; j < nBeginnerStacks; j++) sStarterSelection[i][j] = temp[j];
            }

        // userMode is applied only here, after sCurrTipIndex was loaded from the preferences. A
        // changed user mode therefore resets the tip index to 0 and overrides the stored index. On
        // the first call sUserMode is still 0, so a stored mode of 0 counts as unchanged.
        if (sUserMode != userMode) {
            sUserMode = userMode;
            setCurrTipIndex(0);
        }
        // Runs on every read, even when the mode did not change. It runs before sInitUserMode and
        // the values below are loaded, so it sees their previous values.
        initUserMode();

        // Read after initUserMode has run, so that call saw the value from the previous read (0 on
        // the first one).
        sInitUserMode = Integer.parseInt(prefs.getString("initUserMode", "0"));
        sAuthor = prefs.getString("author", "");

        // Without a limit, trailing empty entries are dropped, unlike the country variants above.
        // An empty setting still gives a single empty string.
        sLibSubscriptions = prefs.getString("libSubscriptions", "").split(",");
        sCurrUser = prefs.getString("currUser", "");
        sDefaultUser = prefs.getString("defaultUser", "");
        sBookmarkedList = prefs.getString("bookmarkedList", "");
        // The default "-2" matches the field initializer, so a missing key leaves the value
        // unchanged.
        sPlayColorScheme = Integer.parseInt(prefs.getString("playColorScheme", "-2"));
        sBuddies = Tools.splitStrings2D(prefs.getString("buddies", "App Developer,developer@mail.example"), "\n", ",");

        // installation details
        sInstallDay = prefs.getInt("installDate", CardDatabase.getTodayAsDay());
        sInstallVersionCode = prefs.getInt("installVersionCode", 0);
        // A missing "installDate" defaults to today. On a fresh install, and on every later call
        // that same day, the install day and the current version code are therefore written. A
        // stored -1 is also replaced by today.
        if (sInstallDay == CardDatabase.getTodayAsDay() || sInstallDay == -1) {
            sInstallDay = CardDatabase.getTodayAsDay();
            SharedPreferences.Editor editor = _PrefPage.getPrefs(cppApp).edit();
            editor.putInt("installDate", sInstallDay);
            try {
                // If the package lookup fails, the exception is ignored. sInstallVersionCode then
                // keeps the value read above, which is 0 when nothing was stored.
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
        sSortConfig = prefs.getString("sortConfig", "ASC=Field1;NONE=Field2");
        sOrderBy = prefs.getString("orderBy", "Field1 COLLATE NOCASE ASC");
        sCommittedToday = prefs.getInt("committedToday", 0);
        sManCommittedToday = prefs.getInt("manCommittedToday", 0);
        sUniqueDaysUsed = prefs.getInt("uniqueDaysUsed", 0);
        sUniqueStarterDays = prefs.getInt("uniqueStarterDays", 0);
        // Unlike the boolean reads above, a wrongly typed value here is not rewritten. Both
        // counters fall back to 0 on every call until the keys are saved as ints again.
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

        sSmileyManUniqueDaysRef = prefs.getInt("smileyManUniqueDaysRef", sUniqueDaysUsed);
        // The references default to the current totals, so a missing reference starts counting
        // from now. With no top node the committed count is 0, and Math.max keeps it from going
        // negative. The default expression is evaluated even when the key exists.
        sSmileyManCommittedRef = prefs.getInt("smileyManUniqueCommittedRef", Math.max(0, (_ItemListPage.sTopNode == null) ? (0) : (_ItemListPage.sTopNode.getnCommitted(null))));

        // Every key in this block ends with sCurrUser, so the block must stay after sCurrUser is
        // read. An empty user name reads the plain keys. If one read throws, only the three change
        // counters are reset. Fields read before the failing line keep their new values, and those
        // after it keep whatever they held before.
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
        // The defaults lie at or near the type maximum. 2100000000 is just below Integer.MAX_VALUE
        // (2147483647), and the time point defaults to Long.MAX_VALUE, so until real values are
        // stored both lie beyond any reachable count or time.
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
        sCardViewShowAsButtons = prefs.getInt("cardViewShowAsButtons", 155840);

        // The default depends on sNativeLanguage, so this line must stay after the language
        // settings are read. Only the exact text "German (De)" turns it on when the key is
        // missing.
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


}
