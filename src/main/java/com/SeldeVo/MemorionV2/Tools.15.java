package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;

// Colour scheme setup and the resource ids tied to it.
public class Tools implements DialogInterface.OnDismissListener {

    // colors
    public static int[] sButtonColors;
    /**
     * sPageColors has six entries. Entries 1 to 5 are sDarkerBgColor at brightness factors 0, 0.3,
     * 0.7, 1.0 and 1.3. Entry 0 is a copy of the entry chosen by Settings.sColorBright.
     * sColorBarId and sDarkButtonColorIds are rebuilt on every call, in an order that every scheme
     * shares.
     */
    static int[] sDarkButtonColorIds, sPageColors, sColorBarId;
    static int sListTextColor, sBarColorBg, sHeaderGroupBg, sColorDialogBg, sColorDialogBgId, sDarkerBgColor;
    static int sButtonColorId, sButtonAccentColorId, sButtonNeutralColorId;
    public static int sToastBg;
    /**
     * These are parsed with Color.parseColor and indexed by scheme. Each array needs 15 entries in
     * a form parseColor accepts, or initColorScheme throws.
     */
    static String[] sBarColors, sDlgColors, sDarkerColors;
    static int sDarkerBgColorTopLineId, sDarkerBgColorBottomLineId, sCardListExtraBg;
    static boolean sIsBlackOnWhite;

    public static int sEditBg, sEditBgFocussed;
    public static ColorStateList sEditTextColor;

    /**
     * Indexed by scheme (0 to 14), like sFabWideButtons, so it needs an entry for each of the 15
     * schemes.
     */
    private static final int[] sFabButtons;
    static int sFabButtonId;
    private static final int[] sFabWideButtons;
    static int sFabWideButtonId;
    static String sCardBgColor;
    public static boolean sDarkerCardDefault;

    /**
     * Rebuilds every static colour and drawable id for the current scheme from Settings. Set
     * sDarkerCardDefault before calling, because cases 0 to 8 read it to choose the card colour
     * name.
     */
    public static void initColorScheme(Context ctx) {

        // This runs before Settings.sColorScheme and Settings.sColorBright are read below.
        com.SeldeVo.MemorionV2.Settings.initColorScheme();

        // For non-negative values, % 15 folds any stored scheme into 0 to 14. A negative
        // sColorScheme gives a negative remainder, and the array lookups below then throw.
        int scheme = Settings.sColorScheme % 15;

        // These are reset to the dark-scheme defaults on each call, because only cases 12 to 14
        // change them. Without the reset, switching away from a light scheme would keep black list
        // text.
        sIsBlackOnWhite = false;
        String lightBlue = "Lt Blue";
        String lightGreen = "Lt Green";
        sListTextColor = Color.argb(255, 240, 240, 240);
        sFabButtonId = sFabButtons[scheme];
        sFabWideButtonId = sFabWideButtons[scheme];
        sColorDialogBgId = R.drawable.ic_gray_dialog;
        sBarColorBg = Color.parseColor(sBarColors[scheme]);
        sColorDialogBg = android.graphics.Color.parseColor(sDlgColors[scheme]);
        sDarkerBgColor = Color.parseColor(sDarkerColors[scheme]);
        // Index 0 is a placeholder and is overwritten after the switch. Example: for a darker
        // colour with value 0.5, entries 1 to 5 get values 0, 0.15, 0.35, 0.5 and 0.65.
        float[] brightnessRange = {0, 0, 0.3f, 0.7f, 1.0f, 1.3f};
        sPageColors = new int[6];
        float[] hsv = new float[3];
        for (int i = 0; i < 6; ++i) {
            // The colour is converted again on every pass because the next line scales hsv[2] in
            // place. Moving this out of the loop would compound the factors.
            Color.colorToHSV(sDarkerBgColor, hsv);
            hsv[2] *= brightnessRange[i];
            sPageColors[i] = Color.HSVToColor(hsv);
        }

        // Each case fills the same fields with entries in the same order. sButtonColors is button,
        // dialog, dark button. sDarkButtonColorIds always starts with the invisible button.
        // sColorBarId holds nine ids: left, top, right, bottom, on, off, bottom on, bottom off,
        // then the line below. Cases 9 to 14 use a fixed card colour name; cases 0 to 8 pick the
        // darker or lighter name from sDarkerCardDefault.
        switch (scheme) {

            case 9:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_button_color),
                        ctx.getResources().getColor(R.color.blue_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_button_accent;
                sButtonColorId = R.drawable.blue_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[]{R.drawable.invis_button, R.drawable.dkblue_button_accent, R.drawable.dkblue_button};
                sColorBarId = new int[]{R.drawable.ic_blue_bg_left, R.drawable.ic_blue_bg_top, R.drawable.ic_blue_bg_right,
                        R.drawable.ic_blue_bg_bottom, R.drawable.ic_blue_bg_on, R.drawable.ic_blue_bg_off,
                        R.drawable.ic_blue_bottom_bg_on, R.drawable.ic_blue_bottom_bg_off, R.drawable.ic_blue_line_below};
                sCardBgColor = "Dk Blue";
                sColorDialogBgId = R.drawable.ic_blue_dialog;
                sToastBg = R.drawable.ic_blue_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_darker_bg_w_bottom_line;
                break;

            case 10:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_button_color),
                        ctx.getResources().getColor(R.color.green_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_button_accent;
                sButtonColorId = R.drawable.green_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[]{R.drawable.invis_button, R.drawable.dkgreen_button_accent, R.drawable.dkgreen_button};
                sColorBarId = new int[] {R.drawable.ic_green_bg_left, R.drawable.ic_green_bg_top, R.drawable.ic_green_bg_right,
                        R.drawable.ic_green_bg_bottom, R.drawable.ic_green_bg_on, R.drawable.ic_green_bg_off,
                        R.drawable.ic_green_bottom_bg_on, R.drawable.ic_green_bottom_bg_off, R.drawable.ic_green_line_below};
                sColorDialogBgId = R.drawable.ic_green_dialog;
                sToastBg = R.drawable.ic_green_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_darker_bg_w_bottom_line;
                sCardBgColor = "Dk Green";
                break;

            case 11:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.plum_button_color),
                        ctx.getResources().getColor(R.color.plum_dlg_color),
                        ctx.getResources().getColor(R.color.dkplum_button_color)};
                sButtonAccentColorId = R.drawable.ic_purple_button_accent;
                sButtonColorId = R.drawable.purple_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpurple_button_accent, R.drawable.dkpurple_button};
                sColorBarId = new int[] {R.drawable.ic_purple_bg_left, R.drawable.ic_purple_bg_top, R.drawable.ic_purple_bg_right, R.drawable.ic_purple_bg_bottom, R.drawable.ic_purple_bg_on, R.drawable.ic_purple_bg_off, R.drawable.ic_purple_bottom_bg_on, R.drawable.ic_purple_bottom_bg_off, R.drawable.ic_purple_line_below};
                sColorDialogBgId = R.drawable.ic_purple_dialog;
                sToastBg = R.drawable.ic_purple_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_purple_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_purple_darker_bg_w_bottom_line;
                sCardBgColor = "Plum";
                break;

            case 12:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_lt_button_color),
                        ctx.getResources().getColor(R.color.blue_lt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_lt_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_lt_button_accent;
                sButtonColorId = R.drawable.blue_lt_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkblue_lt_button_accent, R.drawable.dkblue_lt_button};
                sColorBarId = new int[] {R.drawable.ic_blue_lt_bg_left, R.drawable.ic_blue_lt_bg_top, R.drawable.ic_blue_lt_bg_right,
                        R.drawable.ic_blue_lt_bg_bottom, R.drawable.ic_blue_lt_bg_on, R.drawable.ic_blue_lt_bg_off,
                        R.drawable.ic_blue_lt_bottom_bg_on, R.drawable.ic_blue_lt_bottom_bg_off, R.drawable.ic_blue_lt_line_below};
                sCardBgColor = "Lt Blue";
                sColorDialogBgId = R.drawable.ic_blue_lt_dialog;
                sToastBg = R.drawable.ic_blue_lt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_lt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_lt_darker_bg_w_bottom_line;
                // Schemes 12 to 14 switch to black list text. The defaults set before the switch
                // restore light text for every other scheme.
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            case 13:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_lt_button_color),
                        ctx.getResources().getColor(R.color.green_lt_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_lt_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_lt_button_accent;
                sButtonColorId = R.drawable.green_lt_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgreen_lt_button_accent, R.drawable.dkgreen_lt_button};
                sColorBarId = new int[] {R.drawable.ic_green_lt_bg_left, R.drawable.ic_green_lt_bg_top, R.drawable.ic_green_lt_bg_right,
                        R.drawable.ic_green_lt_bg_bottom, R.drawable.ic_green_lt_bg_on, R.drawable.ic_green_lt_bg_off,
                        R.drawable.ic_green_lt_bottom_bg_on, R.drawable.ic_green_lt_bottom_bg_off, R.drawable.ic_green_lt_line_below};
                sCardBgColor = "Lt Green";
                sColorDialogBgId = R.drawable.ic_green_lt_dialog;
                sToastBg = R.drawable.ic_green_lt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_lt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_lt_darker_bg_w_bottom_line;
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            // Unlike the other cases, this one leaves sDarkerBgColorTopLineId and
            // sDarkerBgColorBottomLineId untouched. They keep whatever an earlier call set, or
            // zero if none did.
            case 14:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.gray_button_color),
                        ctx.getResources().getColor(R.color.ltgray_dlg_color),
                        ctx.getResources().getColor(R.color.dkgray_button_color)};
                sButtonAccentColorId = R.drawable.ic_ltgray_button_accent;
                sButtonColorId = R.drawable.ltgray_button;
                sButtonNeutralColorId = R.drawable.ltgray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgray_button_accent, R.drawable.dkgray_button};
                sColorBarId = new int[] {R.drawable.ic_ltgray_bg_left, R.drawable.ic_ltgray_bg_top, R.drawable.ic_ltgray_bg_right,
                        R.drawable.ic_ltgray_bg_bottom, R.drawable.ic_ltgray_bg_on, R.drawable.ic_ltgray_bg_off,
                        R.drawable.ic_ltgray_bottom_bg_on, R.drawable.ic_ltgray_bottom_bg_off, R.drawable.ic_ltgray_line_below};
                sCardBgColor = "Lt Gray";
                sColorDialogBgId = R.drawable.ic_ltgray_dialog;
                sToastBg = R.drawable.ic_ltgray_toast;
                sIsBlackOnWhite = true;
                sListTextColor = Constants.LIST_TEXT_COLOR_BLACK;
                break;

            case 8:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.gray_button_color),
                        ctx.getResources().getColor(R.color.gray_dlg_color),
                        ctx.getResources().getColor(R.color.dkgray_button_color)};
                sButtonAccentColorId = R.drawable.ic_gray_button_accent;
                sButtonColorId = R.drawable.gray_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.gray_button_accent, R.drawable.gray_button};
                sColorBarId = new int[] {R.drawable.ic_gray_bg_left, R.drawable.ic_gray_bg_top, R.drawable.ic_gray_bg_right,
                        R.drawable.ic_gray_bg_bottom, R.drawable.ic_gray_bg_on, R.drawable.ic_gray_bg_off,
                        R.drawable.ic_gray_bottom_bg_on, R.drawable.ic_gray_bottom_bg_off, R.drawable.ic_gray_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Gray" : "Gray";
                sColorDialogBgId = R.drawable.ic_gray_dialog;
                sToastBg = R.drawable.ic_gray_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_gray_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_gray_darker_bg_w_bottom_line;
                break;

            case 0:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_gray_mt_button_color),
                        ctx.getResources().getColor(R.color.blue_gray_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_gray_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_bluegray_mt_button_accent;
                sButtonColorId = R.drawable.bluegray_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkbluegray_mt_button_accent, R.drawable.dkbluegray_mt_button};
                sColorBarId = new int[] {R.drawable.ic_bluegray_mt_bg_left, R.drawable.ic_bluegray_mt_bg_top, R.drawable.ic_bluegray_mt_bg_right, R.drawable.ic_bluegray_mt_bg_bottom, R.drawable.ic_bluegray_mt_bg_on, R.drawable.ic_bluegray_mt_bg_off, R.drawable.ic_bluegray_mt_bottom_bg_on, R.drawable.ic_bluegray_mt_bottom_bg_off, R.drawable.ic_bluegray_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "BlueGray" : "Lt BlueGray";
                sColorDialogBgId = R.drawable.ic_bluegray_mt_dialog;
                sToastBg = R.drawable.ic_bluegray_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_bluegray_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_bluegray_mt_darker_bg_w_bottom_line;
                break;

            case 1:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.blue_mt_button_color),
                        ctx.getResources().getColor(R.color.blue_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkblue_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_blue_mt_button_accent;
                sButtonColorId = R.drawable.blue_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkblue_mt_button_accent, R.drawable.dkblue_mt_button};
                sColorBarId = new int[] {R.drawable.ic_blue_mt_bg_left, R.drawable.ic_blue_mt_bg_top, R.drawable.ic_blue_mt_bg_right, R.drawable.ic_blue_mt_bg_bottom, R.drawable.ic_blue_mt_bg_on, R.drawable.ic_blue_mt_bg_off, R.drawable.ic_blue_mt_bottom_bg_on, R.drawable.ic_blue_mt_bottom_bg_off, R.drawable.ic_blue_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Blue" : lightBlue;
                sColorDialogBgId = R.drawable.ic_blue_mt_dialog;
                sToastBg = R.drawable.ic_blue_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_blue_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_blue_mt_darker_bg_w_bottom_line;
                break;

            case 2:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.teal_mt_button_color),
                        ctx.getResources().getColor(R.color.teal_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkteal_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_teal_mt_button_accent;
                sButtonColorId = R.drawable.teal_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkteal_mt_button_accent, R.drawable.dkteal_mt_button};
                sColorBarId = new int[] {R.drawable.ic_teal_mt_bg_left, R.drawable.ic_teal_mt_bg_top, R.drawable.ic_teal_mt_bg_right, R.drawable.ic_teal_mt_bg_bottom, R.drawable.ic_teal_mt_bg_on, R.drawable.ic_teal_mt_bg_off, R.drawable.ic_teal_mt_bottom_bg_on, R.drawable.ic_teal_mt_bottom_bg_off, R.drawable.ic_teal_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Teal" : "Lt Teal";
                sColorDialogBgId = R.drawable.ic_teal_mt_dialog;
                sToastBg = R.drawable.ic_teal_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_teal_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_teal_mt_darker_bg_w_bottom_line;
                break;

            case 3:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.green_mt_button_color),
                        ctx.getResources().getColor(R.color.green_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkgreen_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_green_mt_button_accent;
                sButtonColorId = R.drawable.green_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkgreen_mt_button_accent, R.drawable.dkgreen_mt_button};
                sColorBarId = new int[] {R.drawable.ic_green_mt_bg_left, R.drawable.ic_green_mt_bg_top, R.drawable.ic_green_mt_bg_right, R.drawable.ic_green_mt_bg_bottom, R.drawable.ic_green_mt_bg_on, R.drawable.ic_green_mt_bg_off, R.drawable.ic_green_mt_bottom_bg_on, R.drawable.ic_green_mt_bottom_bg_off, R.drawable.ic_green_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Green" : lightGreen;
                sColorDialogBgId = R.drawable.ic_green_mt_dialog;
                sToastBg = R.drawable.ic_green_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_green_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_green_mt_darker_bg_w_bottom_line;
                break;

            case 4:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.amber_mt_button_color),
                        ctx.getResources().getColor(R.color.amber_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkamber_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_amber_mt_button_accent;
                sButtonColorId = R.drawable.amber_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkamber_mt_button_accent, R.drawable.dkamber_mt_button};
                sColorBarId = new int[] {R.drawable.ic_amber_mt_bg_left, R.drawable.ic_amber_mt_bg_top, R.drawable.ic_amber_mt_bg_right, R.drawable.ic_amber_mt_bg_bottom, R.drawable.ic_amber_mt_bg_on, R.drawable.ic_amber_mt_bg_off, R.drawable.ic_amber_mt_bottom_bg_on, R.drawable.ic_amber_mt_bottom_bg_off, R.drawable.ic_amber_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Orange" : "Yellow";
                sColorDialogBgId = R.drawable.ic_amber_mt_dialog;
                sToastBg = R.drawable.ic_amber_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_amber_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_amber_mt_darker_bg_w_bottom_line;
                break;

            case 5:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.red_mt_button_color),
                        ctx.getResources().getColor(R.color.red_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkred_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_red_mt_button_accent;
                sButtonColorId = R.drawable.red_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkred_mt_button_accent, R.drawable.dkred_mt_button};
                sColorBarId = new int[] {R.drawable.ic_red_mt_bg_left, R.drawable.ic_red_mt_bg_top, R.drawable.ic_red_mt_bg_right, R.drawable.ic_red_mt_bg_bottom, R.drawable.ic_red_mt_bg_on, R.drawable.ic_red_mt_bg_off, R.drawable.ic_red_mt_bottom_bg_on, R.drawable.ic_red_mt_bottom_bg_off, R.drawable.ic_red_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Red" : "Red";
                sColorDialogBgId = R.drawable.ic_red_mt_dialog;
                sToastBg = R.drawable.ic_red_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_red_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_red_mt_darker_bg_w_bottom_line;
                break;

            case 6:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.pink_mt_button_color),
                        ctx.getResources().getColor(R.color.pink_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkpink_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_pink_mt_button_accent;
                sButtonColorId = R.drawable.pink_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpink_mt_button_accent, R.drawable.dkpink_mt_button};
                sColorBarId = new int[] {R.drawable.ic_pink_mt_bg_left, R.drawable.ic_pink_mt_bg_top, R.drawable.ic_pink_mt_bg_right, R.drawable.ic_pink_mt_bg_bottom, R.drawable.ic_pink_mt_bg_on, R.drawable.ic_pink_mt_bg_off, R.drawable.ic_pink_mt_bottom_bg_on, R.drawable.ic_pink_mt_bottom_bg_off, R.drawable.ic_pink_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Pink" : "Pink";
                sColorDialogBgId = R.drawable.ic_pink_mt_dialog;
                sToastBg = R.drawable.ic_pink_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_pink_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_pink_mt_darker_bg_w_bottom_line;
                break;

            case 7:
                sButtonColors = new int[] {ctx.getResources().getColor(R.color.purple_mt_button_color),
                        ctx.getResources().getColor(R.color.purple_mt_dlg_color),
                        ctx.getResources().getColor(R.color.dkpurple_mt_button_color)};
                sButtonAccentColorId = R.drawable.ic_purple_mt_button_accent;
                sButtonColorId = R.drawable.purple_mt_button;
                sButtonNeutralColorId = R.drawable.gray_button;
                sDarkButtonColorIds = new int[] {R.drawable.invis_button, R.drawable.dkpurple_mt_button_accent, R.drawable.dkpurple_mt_button};
                sColorBarId = new int[] {R.drawable.ic_purple_mt_bg_left, R.drawable.ic_purple_mt_bg_top, R.drawable.ic_purple_mt_bg_right, R.drawable.ic_purple_mt_bg_bottom, R.drawable.ic_purple_mt_bg_on, R.drawable.ic_purple_mt_bg_off, R.drawable.ic_purple_mt_bottom_bg_on, R.drawable.ic_purple_mt_bottom_bg_off, R.drawable.ic_purple_mt_line_below};
                sCardBgColor = sDarkerCardDefault ? "Dk Purple" : "Purple";
                sColorDialogBgId = R.drawable.ic_purple_mt_dialog;
                sToastBg = R.drawable.ic_purple_mt_toast;
                sDarkerBgColorTopLineId = R.drawable.ic_purple_mt_darker_bg_w_top_line;
                sDarkerBgColorBottomLineId = R.drawable.ic_purple_mt_darker_bg_w_bottom_line;
                break;
        }

        // Caps the brightness at 4 so that index sColorBright + 1 stays within the six entries. A
        // value of -1 makes entry 0 copy itself, leaving it at brightness 0. Anything lower
        // throws.
        if (Settings.sColorBright > sPageColors.length - 2) {
            Settings.setColorBright(sPageColors.length - 2);
        }
        // Example: sColorBright 2 copies entry 3, the darker colour at 0.7 of its value.
        // sColorBright 0 copies entry 1, which has value 0 and so is black.
        sPageColors[0] = sPageColors[Settings.sColorBright + 1];

        // HSVToColor returns opaque colours, so a is 0x5f000000 here and 0x7f000000 at the second
        // mask.
        int r, a;
        a = sPageColors[5] & 0x5f000000;
        r = Color.rgb(40, 40, 40) & 0xffffff;
        int c = sPageColors[5] & 0xffffff;
        // The sum is taken on the packed RGB, so each channel gains 40 only while it is 215 or
        // less. Example: c = 0x404040 gives 0x5f686868.
        sCardListExtraBg = a | (r + c);
        a = sPageColors[5] & 0x7f000000;
        // Multiplication binds before |, so the whole packed RGB is tripled and then given alpha
        // 0x7f. Example: c = 0x101010 gives 0x7f303030.
        sHeaderGroupBg = a | c * 3;

        // Case 0 sets only sEditBg, so sEditBgFocussed and sEditTextColor keep their earlier
        // values. Any other Settings.sEditBg value leaves all three unchanged. Case 1 reads
        // sColorBright after the clamp above; values below 1 pick the darker drawables.
        switch (Settings.sEditBg) {
            case 0 :
                sEditBg = 0;
                break;
            case 1 :
                sEditBg = Settings.sColorBright < 1 ? R.drawable.edit_bg_darker_states : R.drawable.edit_bg_dark_states;
                sEditBgFocussed = Settings.sColorBright < 1 ? R.drawable.edit_bg_darker : R.drawable.edit_bg_dark;
                sEditTextColor = ctx.getResources().getColorStateList(R.color.edit_text_color);
                break;
            case 2 :
                sEditBg = R.drawable.edit_bg_bright_states;
                sEditBgFocussed = R.drawable.edit_bg_bright;
                sEditTextColor = ctx.getResources().getColorStateList(R.color.edit_text_color_dark);
                break;
        }

        // These are reset only after sToastBg holds the new scheme's background.
        Alerts.sLastToast = null;
        Alerts.sToastView = null;
    }
}
