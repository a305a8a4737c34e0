package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;

/**
 * Static holder for the settings header. The header text and its field count are produced together
 * so that callers can read the width from nHeaders after building the line.
 */
public class Settings {
    /**
     * Holds zero until generateHeaderString has run at least once. Each later call overwrites it
     * with the width of the newest header, including any change in mTrackedValues since the
     * previous call.
     */
    public static int
            nHeaders;


    /**
     * Only its length is read here, and it decides how many "trackedValues[i]" columns the header
     * gets. The header width therefore depends on the array in place at the moment the header is
     * built.
     */
    private static int[]
            mTrackedValues;

    // Builds the tab-separated header line that names the stored preference keys and
    // records how many fields it has.
    public static String generateHeaderString(Context context) {
        // Fields are separated by single tabs, with no tab before the first field or after the
        // last. The position of each name is its column index, so inserting or removing a name
        // shifts every later column and changes nHeaders. The "trackedValues.length" column is
        // always present, even when there are no tracked values.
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

        // The count is taken from the finished text, so it always matches the returned line. It
        // includes the leading "header" field and the one empty-named field after the keyboard
        // size key. Interior empty fields still count because split only drops trailing empty
        // strings, and the line ends with "showTimings". If a resource key itself contained a tab,
        // it would be counted as two fields.
        nHeaders = ret.toString().split("\t").length;
        // The text returned here is identical to the one counted above. Resource keys are resolved
        // through the given Context on every call, so the result follows the resource values of
        // that Context.
        return ret.toString();
    }

}
