/*
 * Plots a rating history: each date becomes a point on a horizontal time axis, and each rating
 * falls into one of five horizontal bands marked by an icon. The constructor fixes the date range
 * so that day 0 is always inside it. preparePlot sets the five band heights in yPos, and drawData
 * computes xPos for every date and draws the connecting line; drawData2 and drawAxis then reuse
 * xPos and yPos for dots, grid lines and labels. Icons are loaded once in draw before super.draw
 * runs, and calcAndShowCursor turns a touch position into the nearest date and shows it with its
 * rating icon in a toast.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;

/**
 * Draws the ratings of a card over time as a line plot with rating icons.
 */

public class PlotCard extends PlotBase {
    // Replot delays.
    final int REDRAW_DELAY_DRAG   = 1*1000;
    final int REDRAW_DELAY_CURSOR = 4*1000;

    /**
     * Shared by all instances and filled on the first draw; icon i belongs to rating row i, the
     * same index as yPos[i].
     */
    static Bitmap[] icons = null;

    protected float[] xPos;
    protected float[] yPos;

    public PlotCard(String title, String xAxisText, String xUnitText, int[] data, int[] dates, int xAxisMode, int textSize) {
        super(title, "" , xAxisText, xUnitText, "", new int[][]{data}, dates, null, dates[0], 0, dates[0], 0, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, null, xAxisMode, 0, 0, 0, textSize);

        // Both bounds start outside the expected range so that the first date replaces them.
        xMin    = 10000;
        xMax    =-10000;
        for (int x: dates) {
            xMin = Math.min(xMin, x);
            xMax = Math.max(xMax, x);
        }
        // Widening the range to include 0 keeps day 0 in view; dates -30, -10 and -2 give xMin -30
        // and xMax 0. An all-zero range becomes 0..1, so the later divisions by xMax - xMin never
        // divide by zero.
        xMin = Math.min(xMin, 0);
        xMax = Math.max(xMax, 0);
        if (xMin == 0 && xMax == 0) {xMax = 1;}
        // xMin and xMax can later narrow to a visible window, and drawAxis compares them with
        // these totals to decide whether to show the arrows.
        xMinTotal = xMin;
        xMaxTotal = xMax;
    }

    @Override
    protected void initPlot() {
        super.initPlot();
        // Widens the left margin by half so the rating icons, drawn at x0/3 in drawAxis, fit
        // beside the plot. deltaX has to be recomputed after x0 moves.
        x0 = x0 * 3/2;
        deltaX = x1 - x0;     // Adjust the plotting width to the labels.
    }

    @Override
    protected void preparePlot() {
        values = new float[nHists][nBins];

        yPos = new float[5];
        maxValue = 4;
        for (int i = 0; i <= maxValue; i++) {
            // These are the centres of five equal bands, counted up from the bottom edge y1; with
            // deltaY 100, row 0 sits at y1 - 10 and row 4 at y1 - 90.
            yPos[i] = y1 - deltaY * (2*i+1) / ((int)maxValue + 1) / 2;
        }
    }

    @Override
    protected void drawData() {
        canvas.save();
        canvas.clipRect( x0,  y0,  x1,  y1 );
        paint = new Paint();

        Path path = new Path();
        xR = new int[nBins];
        yR = new float[1][nBins];
        xPos = new float[nBins];
        for(int i = 0; i < nBins; i++) {
            xR[i] = bins[i];

            // Each date is clamped to the full range, then mapped linearly from the window
            // xMin..xMax onto x0..x0+deltaX. With xMin -40, xMax 0 and deltaX 80, date -10 lands
            // at x0 + 60. Points outside the window fall beyond the plot edges and are cut off by
            // the clip above.
            xPos[i] = x0 + (float)(Math.max( xMinTotal, Math.min( xMaxTotal, bins[i]))- xMin) / ( xMax -  xMin) * deltaX;
            // Stored ratings are shifted by one so they index yPos and icons directly; a stored -1
            // becomes row 0.
            yR[0][i]  = hists[0][i] + 1;
        }

        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(200);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        // Needs at least one date, and each vertex uses the same shifted row index as yR.
        path.moveTo(xPos[0], yPos[hists[0][0]+1]);
        for(int i = 1; i < nBins; i++) {
            path.lineTo(xPos[i], yPos[hists[0][i]+1]);
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    protected void drawData2() {
        paint = new Paint();

        paint = new Paint();
        paint.setColor(colLines[0]);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(200);

        Paint paint1 = new Paint();
        paint1.setColor(colLines[0]);
        paint1.setStrokeWidth(1);
        paint1.setStyle(Paint.Style.STROKE);

        int r = width/100; // Radius of the drawn point
        for(int i = 0; i < nBins; i++) {
            // The dots are drawn without clipping, so only points inside the plot area are
            // painted. Each dot is a translucent filled circle with a thin outline of the same
            // colour on top.
            if(xPos[i]>=x0 && xPos[i]<=x1 ) {
                canvas.drawCircle(xPos[i], yPos[hists[0][i] + 1], r, paint);
                canvas.drawCircle(xPos[i], yPos[hists[0][i] + 1], r, paint1);
            }
        }
    }

    @Override
    protected void drawAxis(Context context) {
        int textSize1 = textSize*3/4; // Text size at main points
        int textSize0 = textSize*2/3; // Text size in between

        paint = new Paint();
        Path path = new Path();

        // Draw plot area box
        paint.setColor(colAxis);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        canvas.drawRect(x0, y0, x1, y1, paint);

        // Vertical line at 0
        path.reset();
        // Day 0 maps to x, and the line is skipped when it lies on or outside either border.
        float x = x0 + (float)(0-xMin) / (xMax-xMin) * deltaX;
        if (x > x0 && x < x1) {
            path.moveTo(x, y0);
            path.lineTo(x0 + (float)(0-xMin) / (xMax-xMin) * deltaX, y1);
            paint.setColor(colAxis);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(path, paint);
        }

        // Axis ticks, labels & text
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize1);
        paint.setColor(nHists > 1 ? colAxis : colLines[0]);

        path.reset();
        int smallTickLength = textSize/3;
        int labelAndTickDis = textSize/3;

        // Draw a thin horizontal line with its icon for each rating level.
        paint.setColor(Color.GRAY);
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        for (int i = 0; i < 5; ++i) {
            canvas.drawLine(x0, yPos[i], x1, yPos[i], paint);
            // The icons sit left of the plot at x0/3, centred vertically on their grid line, so
            // they must already have been loaded by draw.
            canvas.drawBitmap(icons[i], x0/3, yPos[i] - icons[i].getHeight()/2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize0);
        paint.setColor(colAxis);

        // Title ----------------------------------
        paint.setTextSize(textSize1);
        canvas.drawText(xAxisText, (x0 + x1) / 2, y1 + textSize + labelAndTickDis, paint);

        // X-axis labels ----------------------------------
        paint.setTextSize(textSize0);
        switch (xAxisMode) {
            case 0:
                int dateIntervalIndex = Tools.findInInts(SPECIAL_DAYS, xMin);
                // In date mode each end is labelled with its day relative to today, or with the
                // name from SPECIAL_DAYS_NAME when the value is found in SPECIAL_DAYS.
                canvas.drawText(dateIntervalIndex<0 ? Card.toDateString( CardDatabase.getTodayAsDay()+ xMin) : SPECIAL_DAYS_NAME[dateIntervalIndex],
                        x0, y1 + textSize / 2 + labelAndTickDis, paint);
                dateIntervalIndex = Tools.findInInts(SPECIAL_DAYS, xMax);
                canvas.drawText(dateIntervalIndex<0 ? Card.toDateString( CardDatabase.getTodayAsDay()+ xMax) : SPECIAL_DAYS_NAME[dateIntervalIndex],
                        x1, y1 + textSize / 2 + labelAndTickDis, paint);
                // Arrows on a second line show that more data lies beyond that side of the visible
                // window.
                canvas.drawText(xMin <= xMinTotal?"":"<<< ",
                        x0, y1 + textSize / 2 + labelAndTickDis + textSize0, paint);
                canvas.drawText(xMax >= xMaxTotal?"":" >>>",
                        x1, y1 + textSize / 2 + labelAndTickDis + textSize0, paint);
                break;
            case 2:
                // The numeric modes put the arrows inline with the value, and mode 2 also labels
                // the left end Easy and the right end Hard.
                canvas.drawText(xMin <= xMinTotal?String.valueOf(xMin):"<<< "+xMin,
                        x0, y1 + textSize / 2 + labelAndTickDis, paint);
                canvas.drawText(xMax >= xMaxTotal?String.valueOf(xMax):xMax+" >>>",
                        x1, y1 + textSize / 2 + labelAndTickDis, paint);
                canvas.drawText("Easy",
                        x0, y1 + textSize / 2 + labelAndTickDis + textSize0, paint);
                canvas.drawText("Hard",
                        x1, y1 + textSize / 2 + labelAndTickDis + textSize0, paint);
                break;
            default:
                canvas.drawText(xMin <= xMinTotal?String.valueOf(xMin):"<<< "+xMin,
                        x0, y1 + textSize / 2 + labelAndTickDis, paint);
                canvas.drawText(xMax >= xMaxTotal?String.valueOf(xMax):xMax+" >>>",
                        x1, y1 + textSize / 2 + labelAndTickDis, paint);
                break;
        }

        // Cursor ----------------------------------
        if (inOnLongTapMode) {
            path.reset();
            // With no matched bin the raw cursor value is used; otherwise the line snaps to the
            // bin's date, using the same mapping as drawData.
            x = x0 + (xCursorBin < 0?(xCursor-xMin):(xR[xCursorBin]-xMin))*deltaX / (xMax-xMin);
            path.moveTo(x, y0);
            path.lineTo(x, y1);
            paint.setColor(colCursor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void draw(Context context) {
        // Loaded once for all instances, and each bitmap is brightened before caching. The array
        // order must match the rating rows, because yR and yPos use the same index.
        if (icons == null) {
        int[] iconCodes = new int[]{R.drawable.ic_thumbs_commit_small, R.drawable.ic_thumbs_down_small, R.drawable.ic_thumbs_neutral_small, R.drawable.ic_thumbs_up_small,
                R.drawable.ic_thumbs_up_double_small};
        icons = new Bitmap[5];
        for (int i = 0; i < 5; i++) {icons[i] = Tools.brightenBitmap(BitmapFactory.decodeResource(context.getResources(), iconCodes[i]));}
      }

      super.draw(context);
    }


    @Override
    public void touchDown (int x, int y) {
        super.touchDown(x, y);
        // Saves the window and zoom state at the moment of the press.
        xMinDown = xMin;  xMaxDown = xMax; zoomValueDown = zoomValue; zoomCumDown = zoomCum;
        // x0 and x1 are converted to percent of width here, so x is compared as a percentage; a
        // touch in either margin sets tappedOnSides.
        tappedOnSides = x < x0*100/width || x > x1*100/width;
    }

    @Override
    protected void calcAndShowCursor(Context context, int xCursorPercent){
        // Maps a percentage of the whole view, margins included, to a date. The left edge lies x0
        // pixels' worth of data before xMin, and the right edge lies (width - x1) pixels' worth
        // after xMax. For example, width 100, x0 10, x1 90, xMin -40 and xMax 0 give edges -45 and
        // 5, so 50 percent maps to -20.
        int xRight = (xMax + (width-x1)*(xMax-xMin)/(x1-x0) - (xMin - x0*(xMax-xMin)/(x1-x0)))*xCursorPercent /100 + (xMin - x0*(xMax-xMin)/(x1-x0));

        // Find bin at the cursor position.
        xCursor = xRight;
        xCursor = Math.max( xMin, Math.min( xMax, xCursor));
        xCursorBin = Tools.findBinary(xR, xCursor);
        // A negative result means no bin matched. A cursor past the last date then snaps to the
        // last bin; otherwise no toast is shown.
        if (xCursorBin < 0 ) {               // If cursor after last bin, use last bin.
            if (xCursor > xR[xR.length-1]) {xCursorBin = xR.length-1;} else {return;}
        }
        // Snapping to the bin's exact date keeps the toast and the cursor line in agreement.
        xCursor = xR[xCursorBin];

        // Compose string with date and symbol.
       SpannableStringBuilder ss = new SpannableStringBuilder();
        if (xAxisMode == 0) {                                      // xAxis is a date
            int dateIntervalIndex = Tools.findInInts(SPECIAL_DAYS, xCursor);
            ss.append(dateIntervalIndex<0 ? Card.toDateString( CardDatabase.getTodayAsDay()+ xCursor) : SPECIAL_DAYS_NAME[dateIntervalIndex]);
            ss.append(":  ");
            // The trailing space of ":  " is replaced by the rating icon, chosen by the same
            // shifted index that picked the row.
            ImageSpan is = new ImageSpan(context, icons[(int)yR[0][xCursorBin]]);
            ss.setSpan(is, ss.length()-1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            ss.append(String.valueOf(xCursor));
            ss.append(xUnitText);
        }

        // The toast appears at the top of the screen.
        Alerts.longToast(context, ss, Gravity.TOP);
    }
}
