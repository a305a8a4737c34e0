package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class Tools implements DialogInterface.OnDismissListener {

    // Icons
    private static final String[] ICON_CODES = { "new", "fom", "update" };
    private static final String[] ICON_CODE_IDS = { "ic_new_help", "ic_fom", "ic_update_help" };
    private static final String[] ICON_CODES_MODE = { "bm", "am", "em" };
    private static final String[] ICON_CODE_MODE_IDS = { "ic_beginner_small", "ic_advanced_small", "ic_expert_small" };
    private static final String[] ICON_CODE_MODE_LARGE_IDS = { "ic_button_beginner", "ic_button_advanced",
            "ic_button_expert" };
    /**
     * Maps an icon code to two drawable ids: index 0 is the smaller variant and index 1 the larger
     * one. Filled once by initSetTextWithIcons.
     */
    private static HashMap<String, Integer[]> mIcons = null;
    /**
     * Rows 0 and 1 hold the width and height of the "ar" flag at index 0 and 1. Icons loaded from
     * files are scaled to these sizes. Row 2 is a fixed 82x57.
     */
    private static int[][] ICON_WHS = null;
    private static RenderScript rs = null;

    /**
     * "NNN" becomes the number, and "SSS" becomes "s" unless n is 1. For example, "NNN itemSSS"
     * gives "3 items" for 3 and "1 item" for 1. Any exception, such as a null s, yields "Error".
     */
    public static String insertNum(String s, int n) {
        try {
            return s.replace("NNN", String.valueOf(n)).replace("SSS", n == 1 ? "" : "s");
        } catch (Exception e) {
            Tools.handleException(e);
        }
        return "Error";
    }

    public static void initSetTextWithIcons(Context context, boolean splash) {
        // The map is built only once, so the splash flag of the first call decides the variants
        // for every later caller.
        if (mIcons == null) { // Set Icons
            mIcons = new HashMap<String, Integer[]>(50);
            int icon;
            for (int i = 0; i < Tools.ICON_FLAG_CODES.length; i++) {
                Integer[] icons = new Integer[2];
                icons[1] = context.getResources().getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i], "drawable",
                        context.getPackageName());
                if (icons[1] == 0)
                    icons[1] = R.drawable.ic_action_help;

                // For splash, the plain flag becomes the small variant and "_lg" the large one.
                // Otherwise "_sm" is small and the plain flag is large. A missing drawable falls
                // back to the help icon.
                if (splash) {
                    icons[0] = icons[1];
                    icon = context
                            .getResources()
                            .getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i] + "_lg", "drawable",
                                    context.getPackageName());
                    if (icon == 0)
                        icon = R.drawable.ic_action_help;
                    icons[1] = icon;
                } else {
                    icon = context
                            .getResources()
                            .getIdentifier("flag_" + Tools.ICON_FLAG_CODES[i] + "_sm", "drawable",
                                    context.getPackageName());
                    if (icon == 0)
                        icon = R.drawable.ic_action_help;
                    icons[0] = icon;
                }

                mIcons.put(Tools.ICON_FLAG_CODES[i], icons);
            }

            // The "ar" entry must exist in ICON_FLAG_CODES, since its two bitmaps define the
            // target sizes for file icons.
            Integer[] dimen = mIcons.get("ar");
            Bitmap[] bmps = { BitmapFactory.decodeResource(context.getResources(), dimen[0]),
                    BitmapFactory.decodeResource(context.getResources(), dimen[1]) };
            Tools.ICON_WHS = new int[][] { { bmps[0].getWidth(), bmps[0].getHeight() },
                    { bmps[1].getWidth(), bmps[1].getHeight() }, { 82, 57 } };

            String idname;
            for (int i = 0; i < Tools.ICON_CODES.length; i++) {
                Integer[] icons = new Integer[2];
                idname = ICON_CODE_IDS[i] + "_large";
                icon = context.getResources().getIdentifier(idname, "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[1] = icon;

                icon = context.getResources().getIdentifier(ICON_CODE_IDS[i], "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[0] = icon;
                mIcons.put(ICON_CODES[i], icons);
            }

            for (int i = 0; i < Tools.ICON_CODES_MODE.length; i++) {
                Integer[] icons = new Integer[2];
                icon = context.getResources().getIdentifier(Tools.ICON_CODE_MODE_LARGE_IDS[i], "drawable",
                        context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[1] = icon;

                icon = context.getResources()
                        .getIdentifier(ICON_CODE_MODE_IDS[i], "drawable", context.getPackageName());
                if (icon == 0)
                    icon = R.drawable.ic_action_help;
                icons[0] = icon;

                mIcons.put(ICON_CODES_MODE[i], icons);
            }
        }
    }

    public static CharSequence[] addIconsCurly(Context context, String[] strs, int flgSize) {
        CharSequence[] css = new CharSequence[strs.length];
        for (int i = 0; i < strs.length; i++)
            css[i] = addIconsCurly(context, strs[i], flgSize);
        return css;
    }

    /**
     * Replaces each "{code}" with its icon and keeps the braces' text under the span. Returns the
     * input unchanged when it is null, has no '{', or flags are hidden.
     */
    public static CharSequence addIconsCurly(Context context, String strIn, int flgSize) {
        if (strIn != null) {
            if (mIcons == null)
                initSetTextWithIcons(context, false);
            int start = strIn.indexOf("{");
            if (start >= 0 && Settings.sShowFlags) {
                // "{}" is widened to "{qq}" so empty braces still get an icon. Without this, the
                // end > start + 1 test would skip them. The builder is made from the widened
                // string, so span positions match it.
                strIn = strIn.replace("{}", "{qq}");
                SpannableStringBuilder builder = new SpannableStringBuilder(strIn);
                do {
                    // A '{' with no later '}' gives end = -1 and is skipped, as is empty content.
                    int end = strIn.indexOf("}", start + 1);
                    if (end > start + 1) {
                        String str = strIn.substring(start + 1, end).toLowerCase(Locale.US).replace("-", "")
                                .replace('\u00A0', ' ');
                        // '>' and '|' both separate codes. A limit of -1 keeps trailing empties,
                        // so "de>" gives ["de", ""], which counts as two parts.
                        String[] strs = str.split("[>|]", -1);
                        // '>' without '|' marks a direction, which makes makeTwoFlagBmp draw its
                        // arrow (flgPosition 1).
                        boolean rtol = !str.contains("|");
                        ImageSpan iconImageSpan = strs.length == 1 ? getImageSpanFromCode(context, str, flgSize)
                                : makeTwoFlagIcon(context, strs, rtol ? 1 : 0, flgSize);
                        builder.setSpan(iconImageSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while ((start = strIn.indexOf("{", start + 1)) >= 0);
                return builder;
            }
        }
        return strIn;
    }

    /**
     * Collects every code from all "{...}" groups in order, including empty codes left by trailing
     * separators.
     */
    public static String[] getIconsCurly(String strIn) {
        String[] codes = {};
        if (strIn != null) {
            int start = strIn.indexOf("{");
            if (start >= 0) {
                strIn = strIn.replace("{}", "{qq}");
                do {
                    int end = strIn.indexOf("}", start + 1);
                    if (end > start + 1) {
                        String str = strIn.substring(start + 1, end).toLowerCase(Locale.US).replace("-", "")
                                .replace('\u00A0', ' ');
                        String[] strs = str.split("[>|]", -1);
                        codes = appendStrings(codes, strs);
                    }
                } while ((start = strIn.indexOf("{", start + 1)) >= 0);
            }
        }
        return codes;
    }

    public static Bitmap makeTwoFlagBmp(Context context, String[] flgCodes, int flgPosition, int flgSize) {
        return makeTwoFlagBmp(context, flgCodes, flgPosition, flgSize, false, false);
    }

    /**
     * Draws the first flag at the top left and the second at the bottom right, or a third flag
     * further right. Any failure returns the help icon instead.
     */
    public static Bitmap makeTwoFlagBmp(Context context, String[] flgCodes, int flgPosition, int flgSize,
            boolean flgStacked, boolean overlay) {
        try {
            // When the first code is a known language, or a 4-letter code that reads as one once a
            // '-' is inserted after two letters, a leading "" is added. This puts the flags at
            // indices 1 and 2, and index 0 is never drawn.
            if (_ItemListPage.sLanguageGetLongName != null
                    && (_ItemListPage.sLanguageGetLongName.get(flgCodes[0]) != null || flgCodes[0].length() == 4
                            && _ItemListPage.sLanguageGetLongName.get(flgCodes[0].substring(0, 2) + "-"
                                    + flgCodes[0].substring(2)) != null))
                flgCodes = appendStrings("", flgCodes);
            // Padding to three entries means a missing second flag resolves through getBmpFromCode
            // with an empty code.
            while (flgCodes.length < 3)
                flgCodes = appendStrings(flgCodes, "");
            // More than three entries means a third flag. Overlay is then turned off.
            boolean threeFlags = flgCodes.length > 3;
            overlay &= !threeFlags;

            flgCodes[1] = flgCodes[1].replace("-", "").toLowerCase(Locale.US);
            flgCodes[2] = flgCodes[2].replace("-", "").toLowerCase(Locale.US);

            if (mIcons == null)
                initSetTextWithIcons(context, false);
            Bitmap bmpTmp1, bmpTmp2, bmpTmp3 = null;
            bmpTmp1 = getBmpFromCode(context, flgCodes[1], flgSize);
            bmpTmp2 = getBmpFromCode(context, flgCodes[2], flgSize);
            int bmpTmpW = Math.max(bmpTmp1.getWidth(), bmpTmp2.getWidth());
            int bmpTmpH = Math.max(bmpTmp1.getHeight(), bmpTmp2.getHeight());
            Bitmap bmp;
            if (threeFlags) {
                bmpTmp3 = getBmpFromCode(context, flgCodes[3].replace("-", "").toLowerCase(Locale.US), flgSize);
                // Canvas sizes for W=30 and H=20 are: three flags 70x30, overlay 35x26, two flags
                // 50x30. The second flag at (20,10) reaches exactly 50x30.
                bmp = Bitmap.createBitmap(bmpTmpW * 7 / 3, bmpTmpH * 3 / 2, Bitmap.Config.ARGB_8888);
            } else if (overlay) {
                bmp = Bitmap.createBitmap(bmpTmpW * 7 / 6, bmpTmpH * 4 / 3, Bitmap.Config.ARGB_8888);
            } else {
                bmp = Bitmap.createBitmap(bmpTmpW * 5 / 3, bmpTmpH * 3 / 2, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bmp);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            canvas.drawBitmap(bmpTmp1, 0, 0, paint);

            paint.setColor(Color.BLACK);
            paint.setAlpha(160);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            // The third flag is drawn with alpha 160, so it appears partly transparent in the
            // bottom-right corner.
            if (threeFlags)
                canvas.drawBitmap(bmpTmp3, bmp.getWidth() - bmpTmp3.getWidth(), bmp.getHeight() - bmpTmp3.getHeight(),
                        paint);

            paint.setAlpha(255);
            if (overlay) {
                // In overlay mode the second flag is shrunk to 2/3 and placed at (W/2, 2H/3). For
                // W=30 it ends at x=35, the canvas width.
                Bitmap bmpTmp2S = Bitmap.createScaledBitmap(bmpTmp2, bmpTmp2.getWidth() * 2 / 3,
                        bmpTmp2.getHeight() * 2 / 3, false);

                Paint paint2 = new Paint();
                paint2.setColor(Color.BLACK);
                paint2.setAlpha(160);
                paint2.setStrokeWidth(1);
                paint2.setStyle(Paint.Style.FILL);
                // A dark translucent backing with a 2 px margin sits behind the shrunken flag.
                canvas.drawRect(new Rect(bmpTmpW / 2 - 2, 2 * bmpTmpH / 3 - 2, bmpTmpW, bmpTmpH), paint2);

                canvas.drawBitmap(bmpTmp2S, bmpTmpW / 2, 2 * bmpTmpH / 3, paint);
            } else
                canvas.drawBitmap(bmpTmp2, 2 * bmpTmpW / 3, bmpTmpH / 2, paint);

            if (threeFlags) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAlpha(64);
                canvas.drawRect(new Rect(5 * bmpTmpW / 3, bmpTmpH / 2, 31 * bmpTmpW / 18, 3 * bmpTmpH / 2), paint);
            }

            // The direction arrow is a horizontal stroke across the top and then down, ending in a
            // filled downward triangle. For W=30 and H=20, x=41, y=8 and a=5.
            if (flgPosition == 1) {
                paint.setARGB(255, 200, 200, 200);
                int x = bmpTmpW * 11 / 8;
                int y = bmpTmpH * 7 / 16;
                int a = bmpTmpH / 4;
                paint.setStrokeWidth(Math.max(1, bmpTmpW / 10));
                paint.setStyle(Paint.Style.STROKE);
                Path path = new Path();
                path.moveTo(bmpTmpW * 9 / 8, bmpTmpH / 20);
                path.lineTo(x, bmpTmpH / 20);
                path.lineTo(x, y - a / 2);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                path = new Path();
                path.moveTo(x, y);
                path.lineTo(x + a, y - a);
                path.lineTo(x - a, y - a);
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
            }

            if (flgStacked) {
                // Center the icon vertically in a square bitmap
                Bitmap bmpSquare = Bitmap.createBitmap(bmp.getWidth(), bmp.getWidth(), Bitmap.Config.ARGB_8888);
                // The offset is (width - height) / 2, which is negative when the bitmap is taller
                // than it is wide.
                new Canvas(bmpSquare).drawBitmap(bmp, 0, (bmpSquare.getHeight() - bmp.getHeight()) / 2, paint);
                bmp = bmpSquare;
            }
            return bmp;
        } catch (Exception e) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_help);
            Tools.handleException(e, "codes:" + (flgCodes == null ? "null" : flgCodes.length == 0 ? "length==0"
                    : concatStringsCheckNulls(flgCodes, ", ")), false);
            return bmp;
        }
    }

    static Bitmap getBmpFromCode(Context context, String strCode, int flgSize) {
        return getBmpFromCode(context, strCode, flgSize, false);
    }

    /**
     * flgSize % 2 picks the small (0) or large (1) variant. A code not in the map is looked up as
     * "Icons/<code>.png" under the SD path. The context must be an Activity because of the cast.
     */
    static Bitmap getBmpFromCode(Context context, String strCode, int flgSize, boolean noDefault) {
        Bitmap bmp = null;
        Integer[] resIds;
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        resIds = mIcons.get(strCode);
        int dimenIdx = flgSize % 2;
        if (resIds != null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
        } else if (FileIo.getSdState((Activity) context, Boolean.valueOf(false))) {
            File fIcon = new File(Settings.mSdPath + "/Icons/" + strCode + ".png");
            if (fIcon.exists()) {
                bmp = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
                if (bmp != null) {
                    // Blurring by the shrink factor before the unfiltered downscale softens the
                    // result. A 300 px file scaled to 30 gives radius 10.
                    Tools.blurBitmap(context, bmp, bmp.getWidth() / Tools.ICON_WHS[dimenIdx][0]);
                    bmp = Bitmap.createScaledBitmap(bmp, Tools.ICON_WHS[dimenIdx][0], Tools.ICON_WHS[dimenIdx][1],
                            false);
                }
            } else {
                // When no file exists, "ot" is used. With the SD card unavailable, noDefault
                // returns null instead.
                resIds = mIcons.get("ot"); // Other
                bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
            }
        } else if (noDefault) {
            return null;
        } else {
            resIds = mIcons.get("ot"); // Other
            bmp = BitmapFactory.decodeResource(context.getResources(), resIds[dimenIdx]);
        }
        return bmp;
    }

    /**
     * mIcons must already be built, because this method does not initialise it. flgSize 0 and 1
     * align to the baseline and 2 and 3 to the bottom, each small or large by parity.
     */
    static ImageSpan getImageSpanFromCode(Context context, String str, int flgSize) {
        ImageSpan iconImageSpan = null;
        Integer[] resIds;
        resIds = mIcons.get(str);
        boolean alignBottom = flgSize >= 2;
        int dimenIdx = flgSize % 2;
        if (resIds != null) {
            iconImageSpan = new ImageSpan(context, resIds[dimenIdx], alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                    : DynamicDrawableSpan.ALIGN_BASELINE);
        } else if (FileIo.getSdState((Activity) context, Boolean.valueOf(false))) {
            File fIcon = new File(Settings.mSdPath + "/Icons/" + str + ".png");
            if (fIcon.exists()) {
                Tools.tic();
                Bitmap bmp = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
                Log.v("decodeFile:", Tools.toc() + " ms");
                if (bmp != null) {
                    Tools.tic();
                    Tools.blurBitmap(context, bmp, bmp.getWidth() / Tools.ICON_WHS[dimenIdx][0]);
                    bmp = Bitmap.createScaledBitmap(bmp, Tools.ICON_WHS[dimenIdx][0], Tools.ICON_WHS[dimenIdx][1],
                            false);
                    Log.v("Blur and Scale:", Tools.toc() + " ms");

                    iconImageSpan = new ImageSpan(context, bmp, alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                            : DynamicDrawableSpan.ALIGN_BASELINE);
                }
            }
        }
        // Every path that produced no span ends with the "ot" icon, so this method never returns
        // null.
        if (iconImageSpan == null) {
            resIds = mIcons.get("ot"); // Other
            iconImageSpan = new ImageSpan(context, resIds[dimenIdx], alignBottom ? DynamicDrawableSpan.ALIGN_BOTTOM
                    : DynamicDrawableSpan.ALIGN_BASELINE);
        }
        return iconImageSpan;
    }

    /**
     * Blurs dst in place. The RenderScript context is created once and reused.
     */
    public static void blurBitmap(Context context, Bitmap dst, float radius) {
        try {
            if (rs == null)
                rs = RenderScript.create(context);

            // A radius of 0 or less is a no-op, for example when a file is narrower than the
            // target width. A radius of 30 or more is only logged, with the target sizes.
            if (radius > 0 && radius < 30) {
                Allocation input = Allocation.createFromBitmap(rs, dst);
                final Allocation output = Allocation.createTyped(rs, input.getType());
                final ScriptIntrinsicBlur script = ScriptIntrinsicBlur
                        .create(rs, Element.U8_4(rs));
                // Scaling by 0.67 keeps the largest accepted radius near 20, under the intrinsic's
                // limit of 25.
                script.setRadius(radius * 0.67f); // Max 25
                script.setInput(input);
                script.forEach(output);
                output.copyTo(dst);
            } else if (radius >= 30)
                try {
                    throw new Exception("Blur Bitmap");
                } catch (Exception e) {
                    logProg("Radius out of range: " + radius);
                    logProg("ICON_WHS: " + concatIntsToString(ICON_WHS[0], ",") + " / "
                            + concatIntsToString(ICON_WHS[1], ","));
                    handleException(e);
                }
        } catch (Exception e) {
            handleException(e);
        }
    }

    public static ImageSpan makeTwoFlagIcon(Context context, String[] flgCodes, int flgPosition, int flgSize) {
        Bitmap bmp = makeTwoFlagBmp(context, flgCodes, flgPosition, flgSize);
        // Combined flag icons always align to the bottom, whatever flgSize is.
        ImageSpan iconImageSpan = new ImageSpan(context, bmp, DynamicDrawableSpan.ALIGN_BOTTOM);
        return iconImageSpan;
    }

    // This can add icons to a title or status line
    // It processes {..} things.
    public static SpannableStringBuilder addIconsCurly(Context context, SpannableStringBuilder builder, int flgSize) {
        String strIn = builder.toString();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        String str;
        int start = strIn.indexOf("{");
        if (start >= 0 && Settings.sShowFlags) {
            do {
                int end = strIn.indexOf("}", start + 1);
                if (end > start + 1) {
                    str = strIn.substring(start + 1, end).toLowerCase().replace("-", "").replace('\u00A0', ' ');
                    boolean rtol = false;
                    String[] strs = str.split("[>|]", -1);
                    rtol = !str.contains("|");
                    ImageSpan iconImageSpan = strs.length == 1 ? getImageSpanFromCode(context, str, flgSize)
                            : makeTwoFlagIcon(context, strs, rtol ? 1 : 0, flgSize);
                    if (iconImageSpan != null)
                        builder.setSpan(iconImageSpan, start, end + 1, 33); // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                }
            } while ((start = strIn.indexOf("{", start + 1)) >= 0);
        }
        return builder;
    }

    public static CharSequence[] addIconsRound(Context context, String[] strs, int flgSize) {
        CharSequence[] css = new CharSequence[strs.length];
        for (int i = 0; i < strs.length; i++)
            css[i] = addIconsRound(context, strs[i], flgSize);
        return css;
    }

    public static SpannableStringBuilder[] addIconsRoundSsb(Context context, String[] strs, int flgSize) {
        SpannableStringBuilder[] ssbs = new SpannableStringBuilder[strs.length];
        for (int i = 0; i < strs.length; i++)
            ssbs[i] = addIconsRound(context, strs[i], flgSize);
        return ssbs;
    }

    public static CharSequence[] addIconsCurly(Context context, CharSequence[] entries, int flgSize) {
        CharSequence[] css = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++)
            css[i] = addIconsCurly(context, new SpannableStringBuilder(entries[i]), flgSize);
        return css;
    }

    /**
     * When the language appears after position 0, flags use the small size and the text after the
     * language is shrunk to 0.8. Otherwise the large size is used.
     */
    public static CharSequence[] resizePaths(Context context, String[] paths, String language) {
        int i, j;
        SpannableStringBuilder[] titlesNew = new SpannableStringBuilder[paths.length];
        for (i = 0; i < paths.length; i++) {
            j = paths[i].indexOf(language);
            if (j > 0) {
                titlesNew[i] = new SpannableStringBuilder(addIconsCurly(context, paths[i], 0));
                titlesNew[i].setSpan(new RelativeSizeSpan(0.8f), j + language.length(), titlesNew[i].length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                titlesNew[i] = new SpannableStringBuilder(addIconsCurly(context, paths[i], 1));
        } // for i
        return titlesNew;
    }

    /**
     * A valid "(code)" turns the whole string into one icon. With flags hidden or no '(', an empty
     * string becomes "#" and idx + 1, so idx 0 gives "#1". A negative idx gives an empty result.
     */
    public static SpannableStringBuilder roundToShortLanguage(Context context, String str, int flgSize, int idx) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            int end = str.indexOf(")", start + 1);
            if (end > start + 1) {
                String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                builder.append(str);
                builder.setSpan(iconImageSpan, 0, builder.length(), 33); // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            }
        } else {
            if (str.length() == 0) {
                if (idx >= 0)
                    builder.append("#").append(String.valueOf(idx + 1));
            } else
                builder.append(str);
        }
        return builder;
    }

    /**
     * Moves "(code)" to the front and drops the single character before '('. For example, "English
     * (en)" becomes "(en) English", with the icon over "(en)". start > 1 keeps that cut within
     * range.
     */
    public static SpannableStringBuilder addIconsRound(Context context, String str, int flgSize) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            int end = str.indexOf(")", start + 1);
            if (end > start + 1 && start > 1) {
                String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                builder.append(str.substring(start, end + 1)).append(" ").append(str.substring(0, start - 1))
                        .append(str.substring(end + 1));

                builder.setSpan(iconImageSpan, 0, end - start + 1, 33); // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            }
        } else {
            builder.append(str);
        }
        return builder;
    }

    public static SpannableStringBuilder addIconsRoundMultiple(Context context, String str, int flgSize) {
        int start = str.indexOf("(");
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        if (mIcons == null)
            initSetTextWithIcons(context, false);
        if (start >= 0 && Settings.sShowFlags) {
            do {
                int end = str.indexOf(")", start + 1);
                if (end > start + 1) {
                    String language = str.substring(start + 1, end).toLowerCase().replace("-", "");
                    ImageSpan iconImageSpan = getImageSpanFromCode(context, language, flgSize);
                    // Only the code inside the parentheses is covered, so the brackets stay
                    // visible around each icon.
                    builder.setSpan(iconImageSpan, start + 1, end, 33); // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                }
            } while ((start = str.indexOf("(", start + 1)) >= 0);
        }
        return builder;
    }

}
