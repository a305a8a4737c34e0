/*
 * Renders a preview bitmap of a mind map from indented outline text. draw picks the first line at
 * the shallowest indent as the root label and counts the lines one level deeper to get up to six
 * branches. It places the branch end points on an ellipse around the label, sizes a bitmap to fit
 * them, then paints branch boxes, stems and the labelled root. Each result goes into the shared
 * static sPreviewMap under mInit, and draw returns mCurrResultBitmap directly when preview caching
 * is on and that field is set.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.regex.Matcher;

class MindMapItem { // a mind map consists of several branches ending in a leaf
    private Context mContext;
    private float mSf;
    private static int mSubnodes = 0;

    private boolean mUsePreviewMap = true;
    private Bitmap mCurrResultBitmap = null;
    private String mInit = "";

    /**
     * Static, so it is shared by every instance and keyed by each instance's mInit.
     */
    public static HashMap<String, Bitmap> sPreviewMap = new HashMap<>();


    public MindMapItem(Context context, float sf) {
        mContext = context;
        mSf = sf;
    }

    public Bitmap draw(String ctxt, int sizeCtl) { // top level function / entry point
        // first color is used for the root label, the others for the branches
        int [] clrs = new int[] {
                Color.argb(0xFF, 0x00, 0x00, 0xE2), // deep blue
                Color.rgb(0xFF, 0xFF, 0x8B), // light yellow
                Color.rgb(0x32, 0xFF, 0x32), // green
                Color.rgb(0xFF, 0x32, 0x80),
                Color.rgb(0xC8, 0x32, 0xC8),
                Color.rgb(0x80, 0x32, 0xFF),
                Color.rgb(0xC8, 0x32, 0x32)};
        // Indexed by the branch count k: the start angle in degrees and the step between branches,
        // e.g. k = 3 gives 90, 210 and 330 degrees, and k = 2 gives 0 and 180.
        int [] ang0 = {0,0,0,90,20,20,10};
        int [] angSteps = {0,0,180,120,-90,-72,-60};

        if (mUsePreviewMap && mCurrResultBitmap != null) return mCurrResultBitmap;

        String [] lines = ctxt.split("\n");

        // kMin starts above the deepest counted level
        int i, j = -1, ls = lines.length, kMin = 4, kkMin;
        // ks counts lines per indent depth 0 to 3; j stays -1 when no line qualifies as a root.
        int [] ks = {0,0,0,0};
        for (i = 0; i < ls; i++) { // get the top-most (lowest level) items
            String l = lines[i];
            // Lines with four or more tab marks are deeper than any counted level and are ignored,
            // as are lines starting with ';' or '%%'.
            if (l.startsWith("⇥⇥⇥⇥"))
                continue;
            else if (l.startsWith("⇥⇥⇥")) {
                ks[3]++;
                kkMin = 3;
            } else if (l.startsWith("⇥⇥")) {
                ks[2]++;
                kkMin = 2;
            } else if (l.startsWith("⇥")) {
                ks[1]++;
                kkMin = 1;
            } else if (l.startsWith(";") || l.startsWith("%%"))
                continue;
            else {
                ks[0]++;
                kkMin = 0;
            }
            // The strict comparison keeps the first line found at the shallowest level as root,
            // e.g. with two unindented lines the earlier one wins.
            if (kMin > kkMin) {
                kMin = kkMin;
                j = i;
            }
        }

        // Without any root line, two branches and the fixed label below are drawn.
        int k = 2;
        String l;
        if (j >= 0) {
            // Counts every line one level deeper anywhere in the text, not only the root's
            // children; a root at depth 3 has no counted deeper level and so gets zero branches.
            k = kMin + 1 < ks.length ? ks[kMin+1] : 0; // number of items one level below the top
            k = Math.min(6, k); // at most 6 branches have colors and angles
            l = lines[j].replace("⇥", "");
            // Only the first match is replaced by its second group; the label pattern below
            // likewise keeps its third group, and asterisks are then removed.
            Matcher matcher = Card.CLOZE_PATTERN_W_HINTS.matcher(l);
            if (matcher.find()) {
                StringBuilder ll = new StringBuilder(l);
                ll.replace(matcher.start(), matcher.end(), matcher.group(2));
                l = ll.toString();
            }

            matcher = Constants.MIND_MAP_LABEL_DEF_PATTERN.matcher(l);
            if (matcher.find()) {
                StringBuilder ll = new StringBuilder(l);
                ll.replace(matcher.start(), matcher.end(), matcher.group(3));
                l = ll.toString().replace("*","");
            }
        } else l = "Root Entry";
        // All sizes derive from sizeCtl, e.g. 60 gives r 30, outer radius ro 40, box half size ri
        // 20 and stem width 15.
        int r = sizeCtl / 2;
        int ro = 4 * r / 3;
        int ri = ro / 2;
        int wStem = r / 2;

        // measure the root label
        Paint p = new Paint();
        p.setTextSize(r);
        Rect tBr = new Rect();
        p.getTextBounds(l, 0, l.length(), tBr);
        int w2 = tBr.width() / 2;

        float xoutL = w2 + wStem; // half label width plus stem
        float youtL = tBr.height() / 2;

        Point [] pa = new Point[k]; // branch end points
        int xMin = -w2, xMax = w2, yMin = -tBr.height(), yMax = wStem;
        for (i = 0; i < k; i++) {
            double ang = (ang0[k] + angSteps[k] * i) * 3.141527 / 180;
            // Canvas y grows downwards, so positive sines put branches below the root; the radius
            // is stretched by half the label width plus stem horizontally and half the label
            // height vertically so the ends clear the label.
            pa[i] = new Point(Math.round((float) Math.cos(ang) * (ro + xoutL)), Math.round((float) Math.sin(ang) * (ro + youtL)));
            // Tracks the extent of every branch box, which spans ri left and right and ri above
            // its end point, to size the bitmap.
            xMin = Math.min(xMin, pa[i].x - ri);
            xMax = Math.max(xMax, pa[i].x + ri);
            yMin = Math.min(yMin, pa[i].y - ri);
            yMax = Math.max(yMax, pa[i].y);
        }

        // The offsets move the most negative coordinates inside a margin of two stem widths left
        // and right and one stem width top and bottom.
        int xOff = -xMin + 2 * wStem, yOff = -yMin + wStem;
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(xMax - xMin + 4 * wStem, yMax - yMin + 2 * wStem, Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas(bitmap);
        canv.drawColor(Color.DKGRAY);

        for (i = 0; i < k; i++) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(clrs[i + 1]);
            Rect rr = new Rect(pa[i].x - ri, pa[i].y - ri, pa[i].x + ri, pa[i].y);
            rr.offset(xOff, yOff);
            canv.drawRect(rr, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(r/5);
            // Each stem runs from the root origin to the vertical middle of its branch box.
            canv.drawLine(xOff, yOff, xOff + pa[i].x, yOff + pa[i].y - ri/2, p);
        }
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);

        p.setColor(clrs[0]);
        // Pads the text bounds by r/2 on the sides and r/4 above and below, then shifts them by
        // the root offset so they sit behind the label.
        tBr.inset(-r/2, -r/4);
        tBr.offset(xOff - tBr.width() / 2 + wStem, yOff);
        canv.drawRect(tBr, p);

        p.setColor(Color.WHITE);
        canv.drawText(l, xOff - w2, yOff, p);

        // A later draw with the same mInit overwrites the earlier entry.
        if (mUsePreviewMap)
            sPreviewMap.put(mInit, bitmap);

        return bitmap;
    }

}
