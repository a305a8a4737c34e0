package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

@SuppressWarnings("ALL")
public class Tools implements DialogInterface.OnDismissListener {

    public static boolean sIsLandscape = false,
            sIsTablet = false,
            sIsLargeTablet = false;

    /**
     * Layout is [n 0..5][vertical][stars]. Slot 0 of the last index holds the undecorated base.
     * The arrays are indexed without null checks, so they must be allocated before the first call.
     */
    public static Bitmap[][][] mNodeBmps;

    private static Bitmap[][] mCardBmps;
    private static Drawable[][] mCardDrawable;

    private static Bitmap[] mDecoBmps;
    private static Bitmap[] mStarIcons;
    private static Bitmap[] mStatusBmps;

    private static int mStarWidth, mStarHeight;
    private static int sDW, sDH;

    private static boolean mOOMMessageShown;

    /**
     * Inversion and dimming are applied when a bitmap is first cached. Changing this flag later
     * does not affect bitmaps that are already cached.
     */
    static boolean sIsBlackOnWhite;

    //---------------------------------------------------------------------- code for card icons

    public static Bitmap getNodeBitmap(Context context, int n, int vertical, int badge, int stars) {

        if (mNodeBmps[n][vertical][stars] == null) {

            long t0 = System.currentTimeMillis();

            if (mNodeBmps[n][vertical][0] == null) {
                int drawableId = R.drawable.ic_action_help;
                if (_ItemListPage.sStackIcons == 1) {
                    switch (n) {
                        case 0: drawableId = R.drawable.ic_stack2_0; break;
                        case 1: drawableId = R.drawable.ic_stack2_5; break;
                        case 2: drawableId = R.drawable.ic_stack2_25; break;
                        case 3: drawableId = R.drawable.ic_stack2_50; break;
                        case 4: drawableId = R.drawable.ic_stack2_75; break;
                        case 5: drawableId = R.drawable.ic_stack2_100; break;
                    }
                } else {
                    switch (n) {
                        case 0: drawableId = vertical == 0 ? R.drawable.ic_stack11_0 : R.drawable.ic_stack12_0; break;
                        case 1: drawableId = vertical == 0 ? R.drawable.ic_stack11_5 : R.drawable.ic_stack12_5; break;
                        case 2: drawableId = vertical == 0 ? R.drawable.ic_stack11_25 : R.drawable.ic_stack12_25; break;
                        case 3: drawableId = vertical == 0 ? R.drawable.ic_stack11_50 : R.drawable.ic_stack12_50; break;
                        case 4: drawableId = vertical == 0 ? R.drawable.ic_stack11_75 : R.drawable.ic_stack12_75; break;
                        case 5: drawableId = vertical == 0 ? R.drawable.ic_stack11_100 : R.drawable.ic_stack12_100; break;
                    }
                }
                mNodeBmps[n][vertical][0] = BitmapFactory.decodeResource(context.getResources(), drawableId);
                if (sIsBlackOnWhite) mNodeBmps[n][vertical][0] = invertBitmap(mNodeBmps[n][vertical][0]);
            }

            if (stars > 0) {
                int w, h;
                if (mDecoBmps[0] == null) loadDecoBmps(context);
                // Each starred variant is a mutable ARGB copy of the base in slot 0, so stars are
                // never painted into the shared base bitmap.
                mNodeBmps[n][vertical][stars] = mNodeBmps[n][vertical][0].copy(Bitmap.Config.ARGB_8888, true);
                h = mNodeBmps[n][vertical][0].getHeight();
                w = mNodeBmps[n][vertical][0].getWidth();
                Canvas canvas = new Canvas(mNodeBmps[n][vertical][stars]);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                int i, j;
                if (stars > 0) {
                    if (mStarIcons == null) {
                        mStarIcons = new Bitmap[3];
                        mStarIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_bronce);
                        mStarIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_silver);
                        mStarIcons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_gold);
                        mStarWidth = mStarIcons[0].getWidth();
                        mStarHeight = mStarIcons[0].getHeight();
                    }
                    // Star count and colour come from one number, three stars per colour: 1-3
                    // bronze, 4-6 silver, 7-9 gold. For example, stars = 5 gives j = 1 and i = 2,
                    // so two silver stars are drawn.
                    j = stars < 4 ? 0 : stars < 7 ? 1 : 2;
                    i = stars < 4 ? stars : stars < 7 ? stars - 3 : stars - 6;
                    for (int m = 0; m < i; m++) {
                        // Stars are bottom-aligned and start w/30 from the left. Each is spaced
                        // 5/6 of a star width from the last, so neighbours overlap by a sixth.
                        canvas.drawBitmap(mStarIcons[j], w / 30 + mStarWidth * m * 5 / 6, h - mStarHeight, paint);
                    }
                }

                long t1 = System.currentTimeMillis();
            }
        }

        if (badge == 0) {
            return mNodeBmps[n][vertical][stars];
        } else {
            // Badged icons are copied on every call and never cached, so the badge never reaches
            // the cached bitmap.
            Bitmap bmp = mNodeBmps[n][vertical][stars].copy(Bitmap.Config.ARGB_8888, true);
            return addRedCircleWithNumber(bmp, badge, 9, true, !sIsBlackOnWhite, false);
        }
    }

    private static void loadDecoBmps(Context context) {
        mDecoBmps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_fullfilled);
        mDecoBmps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_autos_below);
        mDecoBmps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_autos_above);
        mDecoBmps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_deco_empty);
        if (sIsBlackOnWhite) mDecoBmps[3] = dimBitmap(mDecoBmps[3]);
    }

    private static Drawable getCardDrawable(Context context, int clz, int status) {
        if (mCardDrawable[clz][status] == null) {

            long t0 = System.currentTimeMillis();

            if (mCardDrawable[clz][0] == null) {
                int drawableId = R.drawable.ic_action_help;
                switch (clz) {
                    case 0: drawableId = R.drawable.ic_commit_0; break;
                    case 1: drawableId = R.drawable.ic_commit_25; break;
                    case 2: drawableId = R.drawable.ic_commit_50; break;
                    case 3: drawableId = R.drawable.ic_commit_75; break;
                    case 4: drawableId = R.drawable.ic_commit_100; break;
                }
                Drawable d = context.getResources().getDrawable(drawableId);
                mCardBmps[clz][0] = drawableToBitmap(d);
                mCardDrawable[clz][0] = d;
            }

            if (status != 0) {
                if (mStatusBmps[0] == null) {
                    int drawableId;
                    drawableId = R.drawable.ic_status_in_study;
                    Drawable d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[1] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_hourglass;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[2] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_in_review;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[3] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_cram;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[4] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_suspend;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[5] = drawableToBitmap(d);
                    drawableId = R.drawable.ic_status_auto_suspend;
                    d = context.getResources().getDrawable(drawableId);
                    mStatusBmps[6] = drawableToBitmap(d);
                }

                if (mCardBmps[clz][status] == null) {
                    int h, w;
                    h = mCardBmps[clz][0].getHeight();
                    w = mCardBmps[clz][0].getWidth();
                    if (status != 5) {
                        // drawableToBitmap may return the resource drawable's own bitmap. Copying
                        // it keeps the status overlay out of the shared base.
                        mCardBmps[clz][status] = mCardBmps[clz][0].copy(Bitmap.Config.ARGB_8888, true);
                    } else {
                        // Status 5 uses a greyscale base at alpha 150 instead of a plain copy. The
                        // status icon is still drawn on top at full strength.
                        mCardBmps[clz][status] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        mCardBmps[clz][status].setDensity(mCardBmps[clz][0].getDensity());
                        Canvas canvas = new Canvas(mCardBmps[clz][status]);
                        Paint paint = new Paint();
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                        paint.setAlpha(150);
                        canvas.drawBitmap(mCardBmps[clz][0], 0, 0, paint);
                    }
                    Canvas canvas = new Canvas(mCardBmps[clz][status]);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    if (status != 0) {
                        canvas.drawBitmap(mStatusBmps[status], 0, 0, paint);
                    }
                }

                // For status 0 the cached drawable is the resource drawable itself. Every other
                // status wraps the composed bitmap.
                mCardDrawable[clz][status] = new BitmapDrawable(context.getResources(), mCardBmps[clz][status]);

                long t1 = System.currentTimeMillis();
            }
        }
        return mCardDrawable[clz][status];
    }

    public static Bitmap getAutoDrawable(Context context, int value, boolean perDay, boolean forHCard, boolean simplified, boolean forceText) {
        if (sDW == -1) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_status_in_study);
            sDW = bmp.getWidth();
            sDH = bmp.getHeight();
        }
        // Base sizes for phone, tablet and large tablet. Only the per-day variant uses them.
        int deviceH = sIsLargeTablet ? 48 : sIsTablet ? 40 : 30;
        // only the per-day variant is scaled by the device size
        int h = 30;
        // Example for a tablet: deviceH = 40, so h = 40 * 13 / 10 = 52 before the icon-height
        // scaling below.
        if (perDay) h = deviceH * 13 / 10;
        // The canvas size is derived from the reference icon. For example, with a 30x30 icon and
        // perDay false: h = 30, so w = 30 * 30 / 2 = 450 and h = 30 * 30 / 15 = 60.
        int w = sDW * h / 2;
        h = h * sDH / 15;
        Bitmap bmp;
        Canvas canvas;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
        } catch (Exception e) {
            // The failure is reported and toasted only once per process. Later failures still
            // return null, so callers must accept a null bitmap.
            if (!mOOMMessageShown) {
                handleException(e, "w: " + w + ", h: " + h, false);
                Alerts.shortToast(context, "Not enough memory to draw icons");
                mOOMMessageShown = true;
            }
            return null;
        }
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(h * 28 / 48);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(h / 25.0F);
        String txt = "";
        if (simplified) {
            if (sIsBlackOnWhite) paint.setARGB(32, 0, 0, 0);
            else paint.setARGB(60, 255, 255, 255);
        } else if (perDay) {
            paint.setARGB(235, 0, 0, 0);
            txt = "+" + String.valueOf(value) + "/day";
        } else {
            paint.setARGB(255, 255, 240, 80);
            if (sIsBlackOnWhite) paint.setARGB(128, 0, 0, 0);
            if (mDecoBmps[0] == null) loadDecoBmps(context);
            txt = "\u2713";
            if (forceText || sIsTablet || sIsLandscape || !forHCard) {
                // Value encoding: 1 means done, 2 draws the check mark dimmed, 3 returns the
                // shared deco bitmap, and a negative value shows its magnitude. Any other value is
                // offset by 5. For example, 8 shows "+3/day".
                switch (value) {
                    case 1: txt = "done"; break;
                    case 2: paint.setARGB(85, 255, 255, 255); break;
                    // This returns the cached deco bitmap itself, not a new one. Callers must not
                    // draw on it or recycle it.
                    case 3: return mDecoBmps[2];
                    default:
                        if (value < 0) txt = "+" + String.valueOf(-value) + "/day";
                        else txt = "+" + String.valueOf(value - 5) + "/day";
                }
            } else {
                // This branch is the compact form used on phone portrait hard cards: no "/day"
                // suffix, and a down arrow marks negative values.
                switch (value) {
                    case 1: return mDecoBmps[0];
                    case 2: paint.setARGB(85, 255, 255, 255); break;
                    case 3: return mDecoBmps[2];
                    default:
                        if (value < 0) txt = String.valueOf(-value) + "\u25BC";
                        else txt = String.valueOf(value - 5);
                }
            }
        }
        Rect r = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), r);
        // An empty text still yields a frame, because the width falls back to the text-height term
        // below.
        int txtWidth = txt.length() > 0 ? r.width() : 0;
        paint.getTextBounds("Ay", 0, 2, r);
        int txtHeight = r.height();
        // This is the half-width of the frame. It is at least 6/5 of the text height, so short or
        // empty texts still get a rounded box.
        int txtW = Math.max(txtWidth, txtHeight * 6 / 5) * 13 / 28;

        // Text is measured at 28/48 of the height but drawn at 20/48, which leaves a margin inside
        // the frame.
        paint.setTextSize(h * 20 / 48);
        int txtH = txtHeight;
        if (!simplified) txtH = txtHeight * 12 / 10;
        else txtW = txtW * 15 / 17;
        canvas.drawText(txt, 0, txt.length(), w * 40 / 80, h * 11 / 20, paint);

        {
            RectF rf = new RectF(w/2 - txtW * 100/100, h*7/12 - txtH * 7/10, w/2 + txtW * 100/100, h * 9/16 + txtH/4);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rf, txtH/2, txtH/2, paint);
        }

        try {
            int x = w/2 - txtW * 110/100;
            int y = Math.max(0, h * 7/12 - txtH * 26/28);
            // The crop is clamped to the right and bottom edges. If the frame is wider than the
            // canvas, x becomes negative and createBitmap throws. The catch then returns a blank
            // 1x1 bitmap.
            bmp = Bitmap.createBitmap(bmp, x, y, Math.min(w - x, txtW * 220/100), Math.min(h - y, txtH * 21/18));
        } catch (Exception e) {
            handleException(e, "text: " + txt + ", w: " + w + "; wb: " + txtW + "; h: " + h + "; hb: " + txtH + "; bmpW: " + bmp.getWidth() + "; bmpH: " + bmp.getHeight(), false);
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        return bmp;
    }

    //---------------------------------------------------------------------- "FoM" image in text

    public static SpannableStringBuilder addFoM(Context context, String text, int size) {
        return addFoM(context, new SpannableStringBuilder(text), size);
    }
    public static SpannableStringBuilder addFoM(Context context, Spanned html, int size) {
        return addFoM(context, new SpannableStringBuilder(html), size);
    }
    public static SpannableStringBuilder addFoM(Context context, SpannableStringBuilder ssb, int size) {
        // Only the first "FoM" is replaced. The span covers its three characters.
        int p = ssb.toString().indexOf("FoM");
        if (p >= 0) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.fom);
            // size is relative to 20: a size of 20 keeps the image at its decoded size, and 10
            // halves it.
            Bitmap d = Bitmap.createScaledBitmap(b, b.getWidth() * size / 20, b.getHeight() * size / 20, false);
            ssb.setSpan(new ImageSpan(context, d, ImageSpan.ALIGN_BOTTOM), p, p+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    //---------------------------------------------------------------------- bitmaps

    public static Bitmap drawableToBitmap (Drawable drawable) {
        // The drawable's own backing bitmap is returned, not a copy. Callers must copy it before
        // drawing on it.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable)drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    //---------------------------------------------------------------------- screen orientation

    public static void configOrientationChange(Activity activity) {
        // Values other than 0-2 leave the requested orientation unchanged.
        switch (Settings.sScreenOrientation) {
            case 0: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
            case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case 2: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
        }
    }

    //---------------------------------------------------------------------- track changes

    public static boolean hasChangeMarks(String s) {
        // Both the opening and the closing tag of one kind must be present. Their order is not
        // checked.
        return (s.indexOf("<ins>") >= 0 && s.indexOf("</ins>") >= 0) ||
                (s.indexOf("<del>") >= 0 && s.indexOf("</del>") >= 0);
    }
    public static String acceptOrDiscardMarks(String str, boolean accept) {
        int p1, p2;
        // Accepting removes deleted sections along with their tags and keeps inserted text without
        // its tags. Discarding does the reverse.
        if (accept) {
            p1 = str.indexOf("<del>");
            // The "+ 6" below skips over the closing tag, since "</del>" and "</ins>" are both six
            // characters long.
            p2 = str.indexOf("</del>", p1);
            while (p1 >= 0 && p2 >= 0) {
                str = str.substring(0, p1) + str.substring(p2 + 6);
                p1 = str.indexOf("<del>", p1);
                p2 = str.indexOf("</del>", p1);
            }
            str = str.replace("<ins>", "").replace("</ins>", "");
        } else {
            p1 = str.indexOf("<ins>");
            p2 = str.indexOf("</ins>", p1);
            while (p1 >= 0 && p2 >= 0) {
                str = str.substring(0, p1) + str.substring(p2 + 6);
                p1 = str.indexOf("<ins>");
                p2 = str.indexOf("</ins>", p1);
            }
            str = str.replace("<del>", "").replace("</del>", "");
        }
        return str;
    }
    public static void acceptOrDiscardMarks(String[] s, boolean accept) {
        // Exactly the first 8 entries are processed. The array must have at least 8 elements, none
        // of them null.
        for (int h = 0; h < 8; h++) {
            s[h] = acceptOrDiscardMarks(s[h], accept);
        }
    }

    //---------------------------------------------------------------------- invert bitmap

    private static Bitmap createInvertedBitmap(Bitmap src) {
        // Each colour channel becomes 255 minus itself, and alpha is kept.
        ColorMatrix ma = new ColorMatrix(new float[]
                {-1,  0,  0, 0, 255,
                        0, -1,  0, 0, 255,
                        0,  0, -1, 0, 255,
                        0,  0,  0, 1, 0});
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(ma);

        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    //---------------------------------------------------------------------- increase contrast

    public static Bitmap increaseContrast(Bitmap bitmap, boolean useDarker) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel = new int[4];
        for (int i = 0; i < pixels_in.length; i++) {
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Only pixels whose blue byte is below 128 are changed. Lighter pixels keep their
            // original value.
            if ((pixels_in[i] & 0xFF) < 128) {
                if (useDarker) {
                    // Masked shifts halve each channel in place without borrowing bits from the
                    // neighbouring channel. For example, a red value of 200 becomes 100.
                    pixel[1] = (pixels_in[i] >> 17) & 0x7F; // red
                    pixel[2] = (pixels_in[i] >> 9) & 0x7F; // green
                    pixel[3] = (pixels_in[i] >> 1) & 0x7F; // blue
                } else {
                    // This gives half plus a quarter, about 3/4. For example, 200 becomes 100 + 50
                    // = 150. The maximum is 127 + 63 = 190, so there is no carry into the next
                    // channel.
                    pixel[1] = ((pixels_in[i] >> 17) & 0x7F) + ((pixels_in[i] >> 18) & 0x3F); // red
                    pixel[2] = ((pixels_in[i] >> 9) & 0x7F) + ((pixels_in[i] >> 10) & 0x3F); // green
                    pixel[3] = ((pixels_in[i] >> 1) & 0x7F) + ((pixels_in[i] >> 2) & 0x3F); // blue
                }
                pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
            }
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }

    //---------------------------------------------------------------------- dim bitmap

    public static Bitmap darkenBitmap(Bitmap bitmap) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel;
        for (int i = 0; i < pixels_in.length; i++) {
            pixel = new int[4];
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Every pixel is scaled to about 3/4 per channel, and alpha is kept. For example, 255
            // becomes 127 + 63 = 190.
            pixel[1] = ((pixels_in[i] >> 17) & 0x7F) + ((pixels_in[i] >> 18) & 0x3F); // red
            pixel[2] = ((pixels_in[i] >> 9) & 0x7F) + ((pixels_in[i] >> 10) & 0x3F); // green
            pixel[3] = ((pixels_in[i] >> 1) & 0x7F) + ((pixels_in[i] >> 2) & 0x3F); // blue
            pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }

    public static Bitmap darkenStrongBitmap(Bitmap bitmap) {
        Bitmap dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int [] pixels_in = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[] pixel;
        for (int i = 0; i < pixels_in.length; i++) {
            pixel = new int[4];
            pixel[0] = (pixels_in[i] >> 24) & 0xFF; // alpha
            // Every pixel is halved per channel, and alpha is kept.
            pixel[1] = (pixels_in[i] >> 17) & 0x7F; // red
            pixel[2] = (pixels_in[i] >> 9) & 0x7F; // green
            pixel[3] = (pixels_in[i] >> 1) & 0x7F; // blue
            pixels_in[i] = (pixel[0] << 24) + (pixel[1] << 16) + (pixel[2] << 8) + pixel[3];
        }
        dst.setPixels(pixels_in, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return dst;
    }
}
