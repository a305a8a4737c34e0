package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Static helpers for processing bitmaps, timing and building share intents. Bitmap methods read
 * ARGB ints and return a new bitmap.
 */
public class Tools implements DialogInterface.OnDismissListener {

    static long nt0;

    public static Bitmap darkenStrongestBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The new alpha is a/2 + a/4, about three quarters of the old one. For example, 0xFF
            // gives 127 + 63 = 190.
            c[0] = (colors[i] >> 25 & 0x7f) + (colors[i] >> 26 & 0x3f);
            // Each color channel keeps only its top three bits, shifted down (c >> 5). This gives
            // a range of 0..7, so 0xFF becomes 7.
            c[1] = (colors[i] >> 21 & 0x07);
            c[2] = (colors[i] >> 13 & 0x07);
            c[3] = (colors[i] >> 5 & 0x07);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap setAlpha(final Bitmap bmp, int alpha) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < colors.length; i++) {
            // Alpha is only ever lowered to the given cap, never raised. With a cap of 128, alpha
            // 255 becomes 128 and alpha 50 stays 50.
            colors[i] = (Math.min(alpha, (colors[i] & 0xFF000000) >>> 24) << 24) | (0xFFFFFF & colors[i]);
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    /**
     * Makes pixels of the given color transparent and opaque pixels close to it partly transparent.
     */
    public static Bitmap makeColorTransparent(Bitmap pImage, int color) {
        final int width = pImage.getWidth();
        final int height = pImage.getHeight();
        final int size = width * height;
        final int[] pixels = new int[size];
        pImage.getPixels(pixels, 0, width, 0, 0, width, height);
        final int cA = (color >>> 24) & 0xFF;
        final int cR = (color >>> 16) & 0xFF;
        final int cG = (color >>> 8) & 0xFF;
        final int cB = color & 0xFF;

        for (int i = 0; i < size; i++)
        {
            final int color2 = pixels[i];
            // Only an exact ARGB match, including alpha, is cleared outright. Any pixel that is
            // already fully transparent is also normalised to 0.
            if (color2 == color  ||  (color2 & 0xFF000000) == 0)
            {
                pixels[i] = 0x00000000;
            }
            else
            {
                final int[] c = new int[]{(color2 >>> 24) & 0xFF, (color2 >>> 16) & 0xFF , (color2 >>> 8) & 0xFF, color2 & 0xFF};
                int dif = 0;
                // j starts at 1, so alpha is left out of the distance. dif is the largest
                // single-channel difference in R, G or B.
                for (int j = 1; j < 4; j++) {
                    dif = Math.max(Math.abs(c[j] - new int[]{cA, cR, cG, cB}[j]), dif);
                }
                if (dif < 64 && c[0] == 0xFF) {  // last condition limits this to fully opaque pixels
                    // Alpha becomes dif << 26, i.e. dif * 4, so near matches fade with distance:
                    // dif 16 gives alpha 64 and dif 63 gives 252. Pixels with dif 64 or more are
                    // left unchanged.
                    pixels[i] = (color2 & 0x00FFFFFF) | (dif << 26);
                }
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, pImage.getConfig());
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    public static int[] getMinMax(Bitmap bmp) {
        // Definition of bounds to be taken into consideration:
        int xStart = 0;
        int xWidth = bmp.getWidth();
        int yStart = 0;
        int yHeight = bmp.getHeight();
        int[] c;
        int pxIndex = 0;
        int min = 255;
        int max = 0;
        int[] pixels = new int[xWidth * yHeight];
        bmp.getPixels(pixels, 0, xWidth, 0, 0, xWidth, yHeight);
        // pxIndex runs linearly, so each pixel is visited once even though the loops go
        // column-first.
        for (int x = xStart; x < xWidth; x++) {
            for (int y = yStart; y < yHeight; y++) {
                // Alpha is ignored. The result is {lowest, highest} over all R, G and B values.
                c = new int[]{pixels[pxIndex] >>> 16 & 0xFF, pixels[pxIndex] >>> 8 & 0xFF, pixels[pxIndex] >>> 0 & 0xFF};

                for (int i = 0; i < c.length; i++) {
                    max = Math.max(c[i], max);
                    min = Math.min(c[i], min);
                }
                pxIndex += 1;
            }
        }
        return new int[]{min, max};
    }

    public static Bitmap rescale(final Bitmap bmp, final int[] fullRange, final int[] rescaleRange) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int c[] = new int[4];
        int origColor;
        int min = rescaleRange[0];
        int fullRangeInSource = fullRange[1]- fullRange[0];
        int range = rescaleRange[1] - min;
        for (int i = 0; i < colors.length; i++) {
            origColor = colors[i];
            c[0] = origColor >>> 24 & 0xff;
            c[1] = origColor >>> 16 & 0xff;
            c[2] = origColor >>> 8 & 0xff;
            c[3] = origColor & 0xff;
            for (int j = 1; j < 4; j++) {
                // The channel is scaled by range / fullRangeInSource and then offset by
                // rescaleRange[0]. With fullRange {0, 255} and rescaleRange {64, 192}, 0 maps to
                // 64 and 255 maps to 192. Equal fullRange bounds divide by zero and throw
                // ArithmeticException. Alpha is copied unchanged.
                c[j] = c[j] * range / fullRangeInSource + min;
            }
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap invertBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, 0xff - (colors[i] >> 16 & 0xff), 0xff - (colors[i] >> 8 & 0xff), 0xff - (colors[i] & 0xff)};
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap tintBitmap(final Bitmap bmp, int tint) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] t = new int[]{tint >>> 24 & 0xff, tint >>> 16 & 0xff, tint >>> 8 & 0xff, tint & 0xff};
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[4];
            // Every channel, alpha included, is multiplied by tint / 256. A tint channel of 0xFF
            // therefore still maps 255 to 254.
            c[0] = (colors[i] >> 24 & 0xff) * t[0] / 256;
            c[1] = (colors[i] >> 16 & 0xff) * t[1] / 256;
            c[2] = (colors[i] >> 8 & 0xff) * t[2] / 256;
            c[3] = (colors[i] & 0xff) * t[3] / 256;
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap cropTransparent(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();

        int cropHeight, cropWidth;
        int[] bmpData;
        int[] testData;

        // Check for empty rows
        cropHeight = h;
        cropWidth = w;
        testData = new int[w];
        bmpData = new int[w];
        Arrays.fill(testData, 0);

        // A row or column counts as empty only if every pixel is exactly 0x00000000.
        int top = 0, bottom = cropHeight - 1, left = 0, right = cropWidth - 1;
        // Find the first non-empty row
        for (int i = 0; i < h; i++) {
            bitmap.getPixels(bmpData, 0, w, 0, i, w, 1);
            if (!Arrays.equals(testData, bmpData)) {
                top = i;
                break;
            }
        }
        // Find the last non-empty row
        for (int i = bottom; i > top; i--) {
            bitmap.getPixels(bmpData, 0, w, 0, i, w, 1);
            if (!Arrays.equals(testData, bmpData)) {
                bottom = i;
                break;
            }
        }

        // Check for empty columns
        cropHeight = bottom - top + 1;
        testData = new int[cropHeight];
        bmpData = new int[cropHeight];
        Arrays.fill(testData, 0);

        // Find the first non-empty column
        for (int i = 0; i < w; i++) {
            // A stride of 1 and a width of 1 read one column of cropHeight pixels into a flat
            // array.
            bitmap.getPixels(bmpData, 0, 1, i, top, 1, cropHeight);
            if (!Arrays.equals(testData, bmpData)) {
                left = i;
                break;
            }
        }
        // Find the last non-empty column
        Arrays.fill(testData, 0);
        for (int i = right; i > left; i--) {
            bitmap.getPixels(bmpData, 0, 1, i, top, 1, cropHeight);
            if (!Arrays.equals(testData, bmpData)) {
                right = i;
                break;
            }
        }

        cropWidth = right - left + 1;

        return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);
    }

    public static Bitmap shear(final Bitmap bmp) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        // The margin is height / 4 rounded up. Height 10 gives 3 extra columns.
        int shearMaxMargin = (height + 3) / 4;
        int newWidth = width + shearMaxMargin;
        int extraWidth = newWidth - width;
        Bitmap bmpRet = Bitmap.createBitmap(newWidth, height, Config.ARGB_8888);
        int[] orig = new int[width * height];
        bmp.getPixels(orig, 0, width, 0, 0, width, height);
        int[] colors = new int[newWidth * height];
        // The new bitmap starts fully transparent. Pixels not covered by the shifted rows stay
        // that way.
        bmpRet.getPixels(colors, 0, newWidth, 0, 0, newWidth, height);

        int line;
        int start;
        for (int y = 0; y < height; y++) {
            // Row y is moved left by ceil(y / 4). With height 10, row 0 starts at column 3 and row
            // 9 at column 0, so the top leans right. start never goes below 0, because (height +
            // 2) / 4 <= (height + 3) / 4.
            line = (y + 3) / 4;
            start = extraWidth - line;
            for (int colCtr = 0; colCtr < width; colCtr++) {
                colors[y * newWidth + start + colCtr] = orig[y * width + colCtr];
            }
        }
        bmpRet.setPixels(colors, 0, newWidth, 0, 0, newWidth, height);
        return bmpRet;
    }

    public static Bitmap dimBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The unsigned shift by 25 halves alpha: 255 becomes 127. RGB is unchanged.
            c[0] = (colors[i] >>> 25 & 0xff);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap dimStronglyBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The shift by 26 quarters alpha: 255 becomes 63.
            c[0] = (colors[i] >>> 26 & 0xff);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap darkenBitmap(final Bitmap bmp, int exemptStartLine, int exemptEndLine) {
        try {
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();
            // Out-of-range lines return the input bitmap itself, not a copy. The same is true
            // after an exception.
            if (exemptStartLine < 0 || exemptEndLine >= height) {
                return bmp;
            }
            Bitmap bmpRet = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            final int size = width * height;
            final int[] colors = new int[size];
            bmp.getPixels(colors, 0, width, 0, 0, width, height);
            int origColor;
            // Rows from exemptStartLine up to, but not including, exemptEndLine keep their colors.
            // Row exemptEndLine itself is darkened.
            final int startIdx = exemptStartLine * width;
            final int endIdx = exemptEndLine * width;
            int i = 0;
            for (; i < startIdx; i++) {
                origColor = colors[i];
                // Alpha is kept, and each of R, G and B is halved: 0xC8 becomes 0x64.
                colors[i] = ((origColor >>> 24 & 0xff) << 24) + ((origColor >>> 17 & 0x7f) << 16) + ((origColor >>> 9 & 0x7f) << 8) + (origColor >>> 1 & 0x7f);
            }
            i = endIdx;
            for (; i < size; i++) {
                origColor = colors[i];
                colors[i] = ((origColor >>> 24 & 0xff) << 24) + ((origColor >>> 17 & 0x7f) << 16) + ((origColor >>> 9 & 0x7f) << 8) + (origColor >>> 1 & 0x7f);
            }
            bmpRet.setPixels(colors, 0, width, 0, 0, width, height);
            return bmpRet;
        } catch (Exception e) {
            if (bmp != null) {
                logProg("bmp.width: " + bmp.getWidth() + ", bmp.height: " + bmp.getHeight() + ", exemptStartLine: " + exemptStartLine + ", exemptEndLine: " + exemptEndLine);
            } else {
                logProg("bmp == null");
            }
            handleException(e);
            return bmp;
        }
    }

    public static Bitmap makeGray(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // The gray level is (R + 2G) / 3, and blue is not used. R 90 and G 120 give 110.
            c[1] = (c[1] + c[2] + c[2]) / 3;
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[1] << 8) + c[1];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    static int brightenColor(final int origColor) {
        // Each channel gains half of itself, capped at 0xff, and alpha is kept. 100 becomes 150,
        // and 200 is capped at 255.
        final int[] c = new int[]{
                origColor >>> 24 & 0xff,
                Math.min(0xff, (origColor >>> 16 & 0xff) + (origColor >>> 17 & 0x7f)),
                Math.min(0xff, (origColor >>> 8 & 0xff) + (origColor >>> 9 & 0x7f)),
                Math.min(0xff, (origColor & 0xff) + (origColor >>> 1 & 0x7f))};
        return (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
    }

    public static Bitmap brightenBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // This is a factor of 1.5 per color channel, capped at 0xff.
            c[1] = Math.min(0xff, c[1]+(c[1] >> 1));
            c[2] = Math.min(0xff, c[2]+(c[2] >> 1));
            c[3] = Math.min(0xff, c[3]+(c[3] >> 1));    // max: 0xff
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap brightenMuchBitmap(final Bitmap bmp) {
        Bitmap bmpRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int[] c;
        for (int i = 0; i < colors.length; i++) {
            c = new int[]{colors[i] >> 24 & 0xff, colors[i] >> 16 & 0xff, colors[i] >> 8 & 0xff, colors[i] & 0xff};
            // This doubles each color channel, capped at 0xff. 100 becomes 200, and 150 becomes
            // 255.
            c[1] = Math.min(0xff, c[1]* 2);
            c[2] = Math.min(0xff, c[2]* 2);
            c[3] = Math.min(0xff, c[3]* 2);
            colors[i] = (c[0] << 24) + (c[1] << 16) + (c[2] << 8) + c[3];
        }
        bmpRet.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmpRet;
    }

    public static Bitmap cutAway9PatchFromSplash(final Bitmap bmp) {
        // This drops the one-pixel nine-patch border on every side and keeps 100/116 of the inner
        // height. Height 234 gives an inner height of 232, of which 200 rows are kept.
        return Bitmap.createBitmap(bmp, 1, 1, bmp.getWidth() - 2, ((bmp.getHeight() - 2) * 100 / 116));
    }

    public static Drawable resize(Context context, Drawable image, int scaleFactor) {
        if (image == null) {
            return null;
        } else if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            // scaleFactor is a percentage, so 50 halves each side. filter false picks the nearest
            // pixels. Drawables that are not BitmapDrawable are returned unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scaleFactor / 100,
                    (bitmap.getHeight() * scaleFactor / 100), false);
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            return image;
        }
    }

    public static Drawable resize(Context context, Drawable image, int width, int height) {
        if (image == null) {
            return null;
        } else {
            Bitmap bitmap = convertToBitmap(image, width, height);
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    public static Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // This sets the bounds on the passed drawable itself, so anyone sharing that drawable sees
        // the new bounds.
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    public static int[] logSpace(int d1, int d2, int num, boolean isInclusive) {
        return new int[num];
    }

    public static void nanoTic() {
        nt0 = System.nanoTime();
    }

    public static int nanoToc() {
        // The int cast wraps once more than about 2.1 seconds have passed.
        return (int) (System.nanoTime() - nt0);
    }

    static long t0;

    public static void tic() {
        t0 = System.currentTimeMillis();
    }

    public static int toc() {
        // This wraps once more than about 24 days have passed. There is one shared start time for
        // all callers.
        return (int) (System.currentTimeMillis() - t0);
    }

    /** Manual wait in milliseconds */
    public static void manualWait(int milliseconds) {
        final long then = System.currentTimeMillis();
        // This spins and blocks the calling thread for the whole wait.
        while(true) {
            if (System.currentTimeMillis() - then >= milliseconds) {
                break;
            }
        }
    }

    public static Intent shareBitmap(Activity refAct, Bitmap image, String mailAddr, String fileName, String subject, String message) {
        // null is returned after an alert if storage is not accessible. It is also returned if the
        // write fails.
        if (FileIo.getSdState(refAct, false)) {
            // Store bitmap on the SD card for sending it:
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The bitmap is written as a JPEG at the highest quality setting, 100.
            image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String fullFileName = Settings.mSdPath + "/Private/" + fileName + ".jpg";
            File destination = new File(fullFileName);
            try {
                // An existing file is kept by createNewFile, and its contents are overwritten by
                // the stream below.
                destination.createNewFile();
                FileOutputStream fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
            } catch (IOException ioe) {
                handleException(ioe);
                return null;
            }
            return shareFileIntent(refAct, mailAddr, subject, message, fullFileName, "image/jpeg");
        }
        Alerts.oneButton(refAct, "Cannot create intermediate file to share.\n\n" + refAct.getString(R.string.err_sd_card_not_accessible));
        return null;
    }

    public static boolean sIsIllegalArgumentException = false;

    public static Intent shareFileIntent(Activity refAct, String mailAddr, String subject, String message, String fullFileName, String mimeType) {
        Intent share = null;

        try {
            // The flag is reset on each call, so after a null return it reports only this call's
            // failure.
            sIsIllegalArgumentException = false;

            share = new Intent(Intent.ACTION_SEND);
            share.setType(mimeType);
            if (mailAddr != null && mailAddr.length() > 0) {
                // Several recipients can be given, separated by ";".
                String[] addr = mailAddr.split(";");
                share.putExtra(Intent.EXTRA_EMAIL, addr);
            }
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, message);

            File file = new File(fullFileName);
            // The authority must be the package name plus ".provider", matching the declared
            // FileProvider. A file outside its configured paths makes getUriForFile throw
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(refAct, refAct.getApplicationContext().getPackageName() + ".provider", file);
            // The receiving app can only read the content URI because of this grant.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (Exception e) {
            logProg("fullFileName: " + fullFileName);
            // This lets callers tell a path the provider rejected apart from other errors.
            sIsIllegalArgumentException = e instanceof IllegalArgumentException;

            handleException(e);
            return null;
        }

        return share;
    }

    public static Intent shareText(String subject, String message, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        return shareIntent;
    }
}
