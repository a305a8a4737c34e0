/*
 * Renders a small preview bitmap of a flow chart given as text. At most the first three node lines
 * are reduced to their label text, measured with a Paint, and laid out left to right. Light-gray
 * boxes are painted on a dark-gray background, then connecting arrows, then the black labels on
 * top. A stored bitmap is returned instead when the preview map is in use and one has been set.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

class FlowChartItem {
    private Context mContext;
    private float mSf;
    private String mInit = "";
    public static HashMap<String,Bitmap> sPreviewMap = new HashMap();
    private boolean mUsePreviewMap = true;
    private Bitmap mCurrResultBitmap = null;
    private static int mSubnodes = 0;

    public FlowChartItem(Context context, float sf) {
        mContext = context;
        mSf = sf;
    }

    public Bitmap draw(String value, int h) {
        // Without a stored bitmap, a new bitmap is built on every call.
        if (mUsePreviewMap && mCurrResultBitmap != null) return mCurrResultBitmap;
        String[] lines = value.split ("\n");
        ArrayList<String> flowNodes = new ArrayList();
        Matcher m;
        // Lines starting with ';' or, after trimming, with "%%" are not treated as nodes.
        for (String line : lines)  if (!line.startsWith(";") && !line.trim().startsWith("%%")) {
            m = Card.CLOZE_PATTERN_W_HINTS.matcher(line);
            // Only the first match on a line is replaced by its second group.
            if (m.find()) {
                StringBuilder sb = new StringBuilder(line);
                sb.replace(m.start(), m.end(), m.group(2));
                line = sb.toString();
            }
            // Everything from the first "--", "==" or "-." after position 0 is cut, so "A[Start]
            // --> B" keeps only "A[Start] ".
            int pos = line.indexOf("--");
            if (pos > 0) line = line.substring(0, pos);
            pos = line.indexOf("==");
            if (pos > 0) line = line.substring(0, pos);
            pos = line.indexOf("-.");
            if (pos > 0) line = line.substring(0, pos);
            // The label definition is replaced by its third group, and asterisks are removed.
            m = Constants.FLOW_CHART_LABEL_DEF_PATTERN.matcher(line);
            if (m.find()) {
                StringBuilder sb = new StringBuilder(line);
                sb.replace (m.start(), m.end(), m.group(3));
                line = sb.toString().replace("*","");
            }
            flowNodes.add (line);
            if (flowNodes.size() == 3) break;
        }
        int left, top, right, bottom;
        Rect[] nodeRects;
        Bitmap bitmap = null;
        // Half of h is used as text height; for example, h = 40 gives 20 px text, a 40 px gap
        // between boxes and 10 px padding.
        h /= 2;
        int textHeight = h;
        int margin = textHeight * 2;
        Paint paint;
        Rect bounds;
        final int chartSize = flowNodes.size();
        if (chartSize > 0) {
            paint = new Paint();
            paint.setTextSize(textHeight);
            paint.setTextAlign(Paint.Align.LEFT);
            bounds  = new Rect();
            bounds.width();
            // x starts at -margin and bounds is still empty on the first pass, so the first node
            // sits at x = 0 and each later node adds the previous label's width plus margin.
            int x = -margin;
            final int ppad = textHeight / 2;
            Point[] flowNodeTextLowerLeft = new Point[flowNodes.size()];
            int[] flowNodeWidth = new int[flowNodes.size()];
            nodeRects = new Rect[flowNodes.size()];
            top = 0;
            for (int i = 0; i < chartSize; ++i) {
                x += bounds.width() + margin;
                flowNodeTextLowerLeft[i] = new Point(x, 0);
                paint.getTextBounds(flowNodes.get(i), 0, flowNodes.get(i).length(), bounds);
                flowNodeWidth[i] = bounds.width();
                // Labels sit on baseline y = 0, so top holds the tallest label height as a
                // negative offset.
                top = Math.min (top, -bounds.height());
            }
            // The bitmap spans from two paddings left of the first node to two paddings right of
            // the last label, and from one padding above the tallest label to two paddings below
            // the baseline.
            left  = 0 - ppad * 2;
            right = x + bounds.width() + ppad * 2;
            top  -= ppad;
            bottom = ppad + ppad;
            bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.DKGRAY);
            for (int i = 0; i < chartSize; ++i) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.LTGRAY);
                nodeRects[i] = new Rect(flowNodeTextLowerLeft[i].x,
                        flowNodeTextLowerLeft[i].y - textHeight,
                        flowNodeTextLowerLeft[i].x + flowNodeWidth[i],
                        flowNodeTextLowerLeft[i].y);
                // A negative inset grows each box by half the text height sideways and a quarter
                // vertically; the offset moves it into bitmap coordinates.
                nodeRects[i].inset(-textHeight / 2, -textHeight / 4);
                nodeRects[i].offset(-left, -top + textHeight / 4);
                canvas.drawRect(nodeRects[i], paint);
            }
            for (int i = 1; i < chartSize; ++i) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(textHeight / 8);
                int nodeLeft = nodeRects[i].left;
                int centery = nodeRects[i].centerY();
                int arrowLength = textHeight / 3;
                // Each connector runs from the previous box's right edge to this box's left edge
                // at its vertical center, in the light gray left from the box pass.
                canvas.drawLine(nodeRects[i - 1].right, centery, nodeLeft, centery, paint);
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                // The arrowhead is a triangle whose tip reaches a quarter arrow length into the
                // box, with a base 9/4 arrow lengths back and two arrow lengths tall.
                path.moveTo(nodeLeft + arrowLength / 4, centery);
                path.rLineTo(-arrowLength * 9 / 4, -arrowLength);
                path.rLineTo(0, arrowLength * 2);
                path.rLineTo(arrowLength * 9 / 4, -arrowLength);
                canvas.drawPath(path, paint);
            }
            for (int i = 0; i < chartSize; ++i) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawText(flowNodes.get(i), flowNodeTextLowerLeft[i].x - left, flowNodeTextLowerLeft[i].y - top, paint);
            }
        }
        // Stays null when no node lines remain.
        return bitmap;
    }
}
