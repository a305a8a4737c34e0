package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.Spanned;
import android.view.Gravity;

/**
 * A plot of histograms over x: one or more data sets (rows of hists) with one value per bin, the
 * bins starting at the values of bins. Drawn as bars or lines, stacked or not (GraphBase flags),
 * optionally with the cumulative sum, in percent, and with linked plots that follow its x range
 * or its auto activation rate. x is a day relative to today (xAxisMode 0), a weekday (1), a
 * difficulty from easy to hard (2) or a plain number (any other mode). Subclasses replace the
 * preparation and the drawing for special plots.
 */
public class PlotBase extends GraphBase {
    /** Days that show a name instead of a date */
    protected static final int[] SPECIAL_DAYS = {-1, 0, 1};
    protected static final String[] SPECIAL_DAYS_NAME = {"Yesterday", "Today", "Tomorrow"};
    /** Day 0 of the weekday axis is Monday, as (day number + 3) % 7 gives */
    private static final String[] WEEKDAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    // Data
    // ====
    /** one row per data set, one count per bin */
    protected int[][] hists;
    /** lower end of each bin */
    protected int[] bins;
    /** width of each bin: counts are divided by it to give values per unit of x; null for 1 */
    protected int[] diffs;
    /** number of data sets drawn; the base plot sets it in preparePlot */
    public int nHists;
    protected int nBins;
    /** further data sets (for example one per answer grade), drawn with hists when it has one row */
    public int[][] data2nd, data3rd, data4th, data5th;
    /** newly activated cards per day: makes this a workload plot of hists (reviews per day) */
    public int[][] commits;
    /** lapses per day; their recent daily mean predicts the reviews of forgotten cards */
    public int[][] lastLapses;
    /** count behind each bin of a rate plot and the count of failures in it, for error bars */
    public int[][] weights, errors;
    /** statistics of the data: 0 mean x10, 2 min, 3 max, 4 count, 5 and 6 means per day x10
     * (over all days and over the last 28 days, -1 when not known); one array per data set */
    protected int[][] maths;

    // Options
    // =======
    /** values in percent: of the bin's sum over the data sets, or of the total for one set */
    public boolean doPercent = false;
    /** no cumulative sum for this plot, even when sCummulative is set */
    public boolean suppressCum = false;
    /** workload in minutes: reviews times sReviewTimePerCard, with the work done before today */
    public boolean doDailyWorkload = false;
    /** workload with scheduled and forgotten cards joined as "old cards" */
    public boolean doSimplifyWorkload = false;
    /** the cumulative sum counts x times the count, for example all recalls of all cards */
    public boolean doProdSum = false;
    /** values are divided by this, for example 60 for seconds to minutes */
    public int verticalUnitScaling = 1;
    /** value at which a dashed line is drawn across the plot, none when not positive */
    public int posHatchedLine = -1;
    /** plots that take over the x range of this plot */
    public PlotBase[] zoomSlaves = null;
    /** plots that take over the auto activation rate of this plot */
    public PlotBase[] autoSlaves = null;
    /** 0 date, 1 weekday, 2 easy to hard, other plain numbers */
    protected int xAxisMode;
    /** digits after the decimal point of the values shown at the cursor */
    protected int decimals;
    /** draw a dot at each value in line mode */
    protected boolean showDots;

    // Texts
    // =====
    protected String xAxisText;
    /** unit appended to x values, for example " Days" */
    public String xUnitText;
    protected String yAxisText;

    // Range and zoom
    // ==============
    public int xMin, xMax;
    protected int xMinTotal, xMaxTotal;
    protected int xMinDown, xMaxDown;
    /** vertical magnification of the values and of the cumulative curve */
    public float zoomValue = 1f, zoomCum = 1f;
    protected float zoomValueDown, zoomCumDown;

    // Prepared for drawing
    // ====================
    /** the values of each data set per bin, in shown units */
    protected float[][] values;
    protected float maxValue;
    /** top of the value axis */
    private float yTop;
    /** running sum in percent of the total, null when not shown */
    private float[] cumValues;
    /** the data sets were split from one row (workload, knowledge) and are always stacked */
    private boolean mSplitSets;
    protected int[] xR;
    protected float[][] yR;
    protected int xCursor;
    protected int xCursorBin = -1;

    /**
     * @param title       title above the plot
     * @param name        name of the plot in the saved graph configuration
     * @param xAxisText   text below the x axis
     * @param xUnitText   unit of x values
     * @param yAxisText   text above the value axis
     * @param hists       one row per data set
     * @param bins        lower end of each bin
     * @param diffs       width of each bin, null for 1
     * @param xMinTotal   lowest x the plot can show
     * @param xMaxTotal   highest x the plot can show
     * @param xMin        lowest x shown at first
     * @param xMax        highest x shown at first
     * @param math        statistics of the data (see maths)
     * @param showDots    1 draws a dot at each value in line mode
     * @param autoRates   cards activated automatically per day, or null
     * @param xAxisMode   0 date, 1 weekday, 2 easy to hard, other plain numbers
     * @param userMode    lowest user mode that sees the plot
     * @param decimals    digits after the decimal point of the values shown at the cursor
     * @param viewIdx     index of the view and bitmap of the plot
     * @param helpId      string id of the help text, -1 for none
     */
    public PlotBase(String title, String name, String xAxisText, String xUnitText, String yAxisText,
                    int[][] hists, int[] bins, int[] diffs, int xMinTotal, int xMaxTotal, int xMin, int xMax,
                    int[] math, int showDots, int[] autoRates, int xAxisMode, int userMode, int decimals,
                    int viewIdx, int helpId) {
        super(title, name, userMode, viewIdx, helpId);
        this.xAxisText = xAxisText;
        this.xUnitText = xUnitText;
        this.yAxisText = yAxisText;
        this.hists = hists;
        this.bins = bins;
        this.diffs = diffs;
        this.nHists = hists.length;
        this.nBins = bins.length;
        this.xMinTotal = xMinTotal;
        this.xMaxTotal = xMaxTotal;
        this.xMin = xMin;
        this.xMax = xMax;
        this.maths = math == null ? null : new int[][] {math};
        this.showDots = showDots != 0;
        this.autoRates = autoRates;
        this.xAxisMode = xAxisMode;
        this.decimals = decimals;
    }

    /** statistics of each data set, in the order of the data sets */
    public void setMath(int[][] maths) {
        this.maths = maths;
    }

    /** the choices of the x range dialog, separated by ", " */
    public void setSpecialRanges(String ranges) {
        specialRanges = ranges.split(", ");
    }

    /**
     * Sets the x range named by one of the special ranges, for example "Last Week" (-7 to 0),
     * "Next 3 Months" (0 to 91), "1 Month" or "1 Month/Review" (0 to 30), or "All", and redraws.
     */
    @Override
    protected void setRange(Context context, String s) {
        if (s.startsWith("All")) {
            xMin = xMinTotal;
            xMax = xMaxTotal;
        } else {
            String[] words = s.split("[ /]");
            int i = words[0].equals("Last") || words[0].equals("Next") ? 1 : 0;
            int n = 1;
            if (i < words.length && words[i].matches("\\d+"))
                n = Integer.parseInt(words[i++]);
            String unit = i < words.length ? words[i] : "";
            int days = unit.startsWith("Year") ? 365 * n : unit.startsWith("Month") ? (n == 3 ? 91 : 30 * n)
                    : unit.startsWith("Week") ? 7 * n : n;
            if (words[0].equals("Last")) {
                xMin = -days;
                xMax = 0;
            } else {
                xMin = 0;
                xMax = days;
            }
        }
        clampRange();
        draw(context);
    }

    /** keeps the shown range inside the total range, at least 1 wide */
    protected void clampRange() {
        if (xMaxTotal <= xMinTotal)
            xMaxTotal = xMinTotal + 1;
        if (xMax <= xMin)
            xMax = xMin + 1;
        int range = Math.min(xMax - xMin, xMaxTotal - xMinTotal);
        if (xMin < xMinTotal)
            xMin = xMinTotal;
        if (xMin + range > xMaxTotal)
            xMin = xMaxTotal - range;
        xMax = xMin + range;
    }

    // Preparation
    // ===========

    private float binWidth(int bin) {
        if (diffs != null && bin < diffs.length && diffs[bin] > 0)
            return diffs[bin];
        return 1f;
    }

    /** upper end of a bin */
    protected int binEnd(int bin) {
        if (bin + 1 < nBins)
            return bins[bin + 1];
        return bins[bin] + (int) Math.max(1, binWidth(bin));
    }

    private static int sumOfRows(int[][] rows, int bin) {
        int sum = 0;
        if (rows != null)
            for (int[] row : rows)
                if (bin < row.length)
                    sum += row[bin];
        return sum;
    }

    /** mean per day over the 28 days before today */
    private float recentDailyMean(int[][] rows) {
        float sum = 0;
        for (int bin = 0; bin < nBins; bin++)
            if (bins[bin] >= -28 && bins[bin] < 0)
                sum += sumOfRows(rows, bin);
        return sum / 28;
    }

    /**
     * The data sets to draw, per bin in values per unit of x. A workload plot splits its one row
     * into work done, scheduled work, reviews of forgotten cards and work from new activations; a
     * knowledge plot into the cards memorized up to today, those kept without reviews, those kept
     * by reviewing and those added by new activations. Otherwise the rows of hists, or with one
     * row also the rows of data2nd to data5th, are the data sets.
     */
    private float[][] makeSets() {
        int auto = autoRates != null && autoRates.length > 0 ? autoRates[0] : 0;
        // Only a plot of one row with the legends of the parts is split.
        mSplitSets = hists.length == 1 && mLegends != null && (commits != null || doKnowledge);
        float[][] sets;
        if (mSplitSets && commits != null) {
            float lapses = recentDailyMean(lastLapses);
            int done = doDailyWorkload ? 1 : 0;
            sets = new float[done + (doSimplifyWorkload ? 2 : 3)][nBins];
            for (int bin = 0; bin < nBins; bin++) {
                float perDay = hists[0][bin] / binWidth(bin);
                if (bins[bin] < 0) {
                    if (done == 1)
                        sets[0][bin] = perDay + sumOfRows(commits, bin) / binWidth(bin);
                } else {
                    sets[done][bin] = perDay;
                    sets[sets.length - 2][bin] += lapses;
                    sets[sets.length - 1][bin] = auto;
                }
            }
            if (doDailyWorkload)
                for (float[] set : sets)
                    for (int bin = 0; bin < nBins; bin++)
                        set[bin] *= sReviewTimePerCard;
        } else if (mSplitSets) {
            int todayBin = Math.max(0, Tools.findBinary(bins, 0));
            float today = hists[0][todayBin] / binWidth(todayBin);
            sets = new float[4][nBins];
            for (int bin = 0; bin < nBins; bin++) {
                float value = hists[0][bin] / binWidth(bin);
                if (bins[bin] <= 0) {
                    sets[0][bin] = value;
                } else {
                    sets[1][bin] = value;
                    sets[2][bin] = Math.max(0, today - value);
                    sets[3][bin] = (float) auto * bins[bin];
                }
            }
        } else {
            int[][] rows = hists;
            if (hists.length == 1 && data2nd != null) {
                int[][][] more = {data2nd, data3rd, data4th, data5th};
                int n = 1;
                while (n <= more.length && more[n - 1] != null)
                    n++;
                rows = new int[n][];
                rows[0] = hists[0];
                for (int i = 1; i < n; i++)
                    rows[i] = more[i - 1][0];
            }
            sets = new float[rows.length][nBins];
            for (int i = 0; i < rows.length; i++)
                for (int bin = 0; bin < nBins && bin < rows[i].length; bin++)
                    sets[i][bin] = rows[i][bin] / binWidth(bin);
        }
        if (verticalUnitScaling > 1)
            for (float[] set : sets)
                for (int bin = 0; bin < nBins; bin++)
                    set[bin] /= verticalUnitScaling;
        return sets;
    }

    @Override
    protected void preparePlot() {
        clampRange();
        values = makeSets();
        nHists = values.length;
        if (enablePlots != null)
            for (int i = 0; i < nHists && i < enablePlots.length; i++)
                if (!enablePlots[i])
                    values[i] = new float[nBins];

        if (doPercent) {
            if (nHists > 1) {
                for (int bin = 0; bin < nBins; bin++) {
                    float sum = 0;
                    for (float[] set : values)
                        sum += set[bin];
                    for (float[] set : values)
                        set[bin] = sum > 0 ? set[bin] * 100 / sum : 0;
                }
            } else {
                float sum = 0;
                for (int bin = 0; bin < nBins; bin++)
                    sum += values[0][bin] * binWidth(bin);
                for (int bin = 0; bin < nBins; bin++)
                    values[0][bin] = sum > 0 ? values[0][bin] * 100 / sum : 0;
            }
        }

        // The cumulative curve runs over all bins in percent of the sum of all data sets.
        cumValues = null;
        if (sCummulative && !suppressCum && !doPercent) {
            cumValues = new float[nBins];
            float cum = 0;
            for (int bin = 0; bin < nBins; bin++) {
                float count = 0;
                for (float[] set : values)
                    count += set[bin] * binWidth(bin);
                cum += doProdSum ? count * Math.max(0, bins[bin]) : count;
                cumValues[bin] = cum;
            }
            for (int bin = 0; bin < nBins; bin++)
                cumValues[bin] = cum > 0 ? cumValues[bin] * 100 / cum : 0;
        }

        maxValue = 0;
        for (int bin = 0; bin < nBins; bin++) {
            if (binEnd(bin) <= xMin || bins[bin] >= xMax)
                continue;
            float sum = 0;
            for (float[] set : values) {
                sum += set[bin];
                maxValue = Math.max(maxValue, isStacked() ? sum : set[bin]);
            }
            if (weights != null && errors != null && nHists == 1)
                maxValue = Math.max(maxValue, values[0][bin] + errorOf(bin));
        }
        if (doPercent && nHists > 1)
            maxValue = Math.max(maxValue, 100);
        yTop = niceStep(Math.max(maxValue, 1) / Math.max(zoomValue, 0.01f) / 4) * 4;
    }

    private boolean isStacked() {
        return sShowDataStacked || mSplitSets;
    }

    /** 1, 2 or 5 times a power of ten, at least the given step */
    private static float niceStep(float step) {
        float power = (float) Math.pow(10, Math.floor(Math.log10(step)));
        for (int f : new int[] {1, 2, 5, 10})
            if (f * power >= step)
                return f * power;
        return 10 * power;
    }

    /** standard error in percent of a rate bin, from its count and its failures */
    private float errorOf(int bin) {
        int n = sumOfRows(weights, bin);
        if (n == 0)
            return 0;
        float p = (float) sumOfRows(errors, bin) / n;
        return (float) (100 * Math.sqrt(p * (1 - p) / n));
    }

    // Drawing
    // =======

    protected float xToPx(float x) {
        // Far outside values are held near the plot so the float coordinates stay small.
        int range = xMax - xMin;
        x = Math.max(xMin - range, Math.min(xMax + range, x));
        return x0 + (x - xMin) * deltaX / range;
    }

    protected float yToPx(float value) {
        return y1 - Math.min(value, 2 * yTop) * deltaY / yTop;
    }

    @Override
    protected void drawData() {
        canvas.save();
        canvas.clipRect(x0, y0, x1, y1);
        paint = new Paint();
        paint.setAntiAlias(doAntiAlias);
        xR = bins.clone();
        yR = values;
        float[] base = new float[nBins];
        for (int i = 0; i < nHists; i++) {
            int color = colLines[i % colLines.length];
            paint.setColor(color);
            float[] tops = new float[nBins];
            for (int bin = 0; bin < nBins; bin++)
                tops[bin] = (isStacked() ? base[bin] : 0) + values[i][bin];
            if (sShowAsBins) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(200);
                for (int bin = 0; bin < nBins; bin++)
                    if (values[i][bin] != 0)
                        canvas.drawRect(xToPx(bins[bin]), yToPx(tops[bin]), xToPx(binEnd(bin)),
                                yToPx(isStacked() ? base[bin] : 0), paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2, Tools.sDm.density * 1.5f));
                Path path = new Path();
                for (int bin = 0; bin < nBins; bin++) {
                    float x = xToPx((bins[bin] + binEnd(bin)) / 2f);
                    if (bin == 0)
                        path.moveTo(x, yToPx(tops[bin]));
                    else
                        path.lineTo(x, yToPx(tops[bin]));
                }
                canvas.drawPath(path, paint);
                if (showDots) {
                    paint.setStyle(Paint.Style.FILL);
                    for (int bin = 0; bin < nBins; bin++)
                        canvas.drawCircle(xToPx((bins[bin] + binEnd(bin)) / 2f), yToPx(tops[bin]),
                                Math.max(2, width / 150), paint);
                }
            }
            base = tops;
        }

        // error bars of a rate
        if (weights != null && errors != null && nHists == 1) {
            paint.setColor(colAxis);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            for (int bin = 0; bin < nBins; bin++) {
                float error = errorOf(bin);
                if (error > 0) {
                    float x = xToPx((bins[bin] + binEnd(bin)) / 2f);
                    canvas.drawLine(x, yToPx(values[0][bin] - error), x, yToPx(values[0][bin] + error), paint);
                }
            }
        }

        if (posHatchedLine > 0 && posHatchedLine < yTop) {
            paint.setColor(colAxis);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setPathEffect(new DashPathEffect(new float[] {6, 6}, 0));
            canvas.drawLine(x0, yToPx(posHatchedLine), x1, yToPx(posHatchedLine), paint);
            paint.setPathEffect(null);
        }

        if (cumValues != null) {
            paint.setColor(colCum);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, Tools.sDm.density * 1.5f));
            Path path = new Path();
            float cumTop = 100 / Math.max(zoomCum, 0.01f);
            for (int bin = 0; bin < nBins; bin++) {
                float y = y1 - Math.min(cumValues[bin], 2 * cumTop) * deltaY / cumTop;
                if (bin == 0)
                    path.moveTo(xToPx(bins[bin]), y);
                path.lineTo(xToPx(binEnd(bin)), y);
            }
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    /** a value with the given number of decimals */
    private static String format(float value, int decimals) {
        if (decimals <= 0)
            return String.valueOf(Math.round(value));
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    /** the text for an x value: a date, a weekday, easy/hard or the number with its unit */
    protected String xLabel(int x) {
        switch (xAxisMode) {
            case 0:
                int special = Tools.findInInts(SPECIAL_DAYS, x);
                return special >= 0 ? SPECIAL_DAYS_NAME[special] : Card.toDateString(CardDatabase.getTodayAsDay() + x);
            case 1:
                return WEEKDAYS[((x % 7) + 7) % 7];
            default:
                return x + xUnitText;
        }
    }

    private boolean hasLegend() {
        String[] legends = mLegends != null ? mLegends : sNodeNames;
        return legends != null && legends.length > 1;
    }

    @Override
    protected void drawAxis(Context context) {
        int textSize1 = textSize * 3 / 4;
        int textSize0 = textSize * 2 / 3;
        paint = new Paint();
        paint.setAntiAlias(doAntiAlias);

        // plot area box
        paint.setColor(colAxis);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x0, y0, x1, y1, paint);

        // value axis: ticks and labels on the left, the cumulative percent on the right
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize0);
        paint.setTextAlign(Paint.Align.RIGHT);
        float step = yTop / 4;
        for (int i = 0; i <= 4; i++) {
            float y = yToPx(step * i);
            canvas.drawLine(x0 - textSize / 4, y, x0, y, paint);
            String label = step < 1 ? format(step * i, step < 0.1f ? 2 : 1) : format(step * i, 0);
            canvas.drawText(label + (doPercent ? "%" : ""), x0 - textSize / 3, y + textSize0 / 3, paint);
        }
        if (cumValues != null) {
            paint.setColor(colCum);
            paint.setTextAlign(Paint.Align.LEFT);
            float cumTop = 100 / Math.max(zoomCum, 0.01f);
            for (int i = 0; i <= 4; i++)
                canvas.drawText(format(cumTop * i / 4, cumTop < 10 ? 1 : 0) + "%", x1 + textSize / 6,
                        y1 - deltaY * i / 4 + textSize0 / 3, paint);
            paint.setColor(colAxis);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize1);
        canvas.drawText(yAxisText, x0, y0 - textSize / 6, paint);

        // x axis: both ends, with arrows when more data lies beyond; numbers and weekdays also
        // get ticks in between
        paint.setTextSize(textSize0);
        paint.setTextAlign(Paint.Align.CENTER);
        float yLabel = y1 + textSize0 + textSize / 6;
        if (xAxisMode == 0 || xAxisMode == 2) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(xAxisMode == 2 ? "Easy" : xLabel(xMin), x0, yLabel, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(xAxisMode == 2 ? "Hard" : xLabel(xMax), x1, yLabel, paint);
        } else {
            int xStep = Math.max(1, (int) niceStep((xMax - xMin) / 5f));
            for (int x = (int) Math.ceil((float) xMin / xStep) * xStep; x <= xMax; x += xStep) {
                float px = xToPx(x);
                canvas.drawLine(px, y1, px, y1 + textSize / 4, paint);
                canvas.drawText(xAxisMode == 1 ? xLabel(x) : String.valueOf(x), px, yLabel, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(xMin > xMinTotal ? "<<<" : "", x0, yLabel + textSize0, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(xMax < xMaxTotal ? ">>>" : "", x1, yLabel + textSize0, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize1);
        canvas.drawText(xAxisText, (x0 + x1) / 2, yLabel + textSize0, paint);

        // icons: percent toggle left above the plot, math bottom left, legend bottom right
        Bitmap percent = mIconBmps[doPercent ? IC_HASH : IC_PERCENT];
        canvas.drawBitmap(percent, 0, y0 - percent.getHeight(), paint);
        if (maths != null)
            canvas.drawBitmap(mIconBmps[IC_MATH], 0, height - mIconBmps[IC_MATH].getHeight(), paint);
        if (hasLegend())
            canvas.drawBitmap(mIconBmps[IC_LEGEND], width - mIconBmps[IC_LEGEND].getWidth(),
                    height - mIconBmps[IC_LEGEND].getHeight(), paint);

        // cursor
        if (inOnLongTapMode) {
            paint.setColor(colCursor);
            paint.setStrokeWidth(2);
            float px = xToPx(xCursor);
            canvas.drawLine(px, y0, px, y1, paint);
        }
    }

    // Touch
    // =====

    /**
     * Regions besides those of GraphBase: 7 the auto activation rate in the title, 0 below the
     * plot (x range), 1 left of the plot (value scale), 2 right of it (cumulative scale), 10 the
     * percent icon, 5 the math icon, 6 the legend icon, -1 the plot itself.
     */
    @Override
    public int getTapRegion(Context context, int tapX, int tapY) {
        int x = tapX * width / 100;
        int y = tapY * height / 100;
        if (!sInSelectionMode && autoRates != null && autoRates.length == 1 && y < y0 && x > x0 && x < x1)
            return 7;
        int region = super.getTapRegion(context, tapX, tapY);
        if (region != -1 || sInSelectionMode)
            return region;
        if (y > y1) {
            if (x < x0)
                return maths != null ? 5 : -1;
            if (x > x1)
                return hasLegend() ? 6 : -1;
            return 0;
        }
        if (x < x0)
            return y < y0 ? 10 : 1;
        if (x > x1)
            return cumValues != null ? 2 : -1;
        return -1;
    }

    /** a tap in the plot shows the values at that place */
    @Override
    public boolean doTap(Context context, int x) {
        super.doTap(context, x);
        calcAndShowCursor(context, x);
        return true;
    }

    /**
     * Moves the cursor to the bin at the x position (in percent of the width) and shows its x
     * and the value of each data set.
     */
    protected void calcAndShowCursor(Context context, int xCursorPercent) {
        if (values == null || nBins == 0)
            return;
        float px = xCursorPercent * width / 100f;
        xCursor = Math.round(xMin + (px - x0) * (xMax - xMin) / deltaX);
        xCursor = Math.max(xMin, Math.min(xMax, xCursor));
        xCursorBin = Tools.findBinary(bins, xCursor);
        if (xCursorBin < 0)
            xCursorBin = xCursor >= bins[nBins - 1] ? nBins - 1 : 0;

        SpannableStringBuilder ssb = new SpannableStringBuilder(xLabel(bins[xCursorBin]));
        if (binEnd(xCursorBin) - bins[xCursorBin] > 1 && xAxisMode != 1)
            ssb.append(" .. ").append(xLabel(binEnd(xCursorBin) - 1));
        String[] legends = mLegends != null ? mLegends : sNodeNames;
        for (int i = 0; i < nHists; i++) {
            ssb.append("\n");
            int start = ssb.length();
            ssb.append("\u25a0 ");
            ssb.setSpan(new ForegroundColorSpan(colLines[i % colLines.length]), start, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (legends != null && i < legends.length && nHists > 1)
                ssb.append(legends[i]).append(": ");
            ssb.append(format(values[i][xCursorBin], decimals)).append(doPercent ? "%" : "");
        }
        if (cumValues != null)
            ssb.append("\nCumulative: ").append(format(cumValues[xCursorBin], 1)).append("%");
        if (weights != null && nHists == 1)
            ssb.append("\nn = ").append(String.valueOf(sumOfRows(weights, xCursorBin)));
        Alerts.longToast(context, ssb, Gravity.TOP);
    }

    @Override
    public void touchDown(int x, int y) {
        super.touchDown(x, y);
        xMinDown = xMin;
        xMaxDown = xMax;
        zoomValueDown = zoomValue;
        zoomCumDown = zoomCum;
        tappedOnSides = x < x0 * 100 / width || x > x1 * 100 / width;
    }

    /**
     * A sideways drag moves the x range with the finger; started on a side of the plot with
     * sDragAndZoom it moves that end of the range instead. An upward or downward drag with
     * sDragAndZoom magnifies or shrinks the values (right of the plot the cumulative curve): a
     * quarter of the height doubles them. Positions are in percent of the view.
     */
    @Override
    public void shiftAndZoom(Context context, int downX, int currX, int downY, int currY) {
        if (Math.abs(currY - downY) > Math.abs(currX - downX)) {
            if (sDragAndZoom) {
                float factor = (float) Math.pow(2, (downY - currY) / 25.0);
                if (downX > x1 * 100 / width && cumValues != null)
                    zoomCum = Math.max(0.1f, Math.min(100, zoomCumDown * factor));
                else
                    zoomValue = Math.max(0.1f, Math.min(100, zoomValueDown * factor));
            }
            return;
        }
        int plotPercent = Math.max(1, deltaX * 100 / width);
        int shift = (downX - currX) * (xMaxDown - xMinDown) / plotPercent;
        if (tappedOnSides && sDragAndZoom) {
            if (downX < x0 * 100 / width)
                xMin = Math.min(xMinDown - shift, xMaxDown - 1);
            else
                xMax = Math.max(xMaxDown - shift, xMinDown + 1);
        } else {
            xMin = xMinDown + shift;
            xMax = xMaxDown + shift;
        }
        clampRange();
    }

    /** linked plots take over the x range and are redrawn when shown */
    public void zoomSlaves(Context context) {
        if (zoomSlaves == null || !sLinkPlots)
            return;
        for (PlotBase slave : zoomSlaves) {
            if (slave == null)
                continue;
            slave.xMin = xMin;
            slave.xMax = xMax;
            slave.clampRange();
            if (slave.getVisible())
                slave.draw(context);
        }
    }

    /** linked plots take over the auto activation rate and are redrawn when shown */
    public void autoSlaves(Context context) {
        if (autoSlaves == null || autoRates == null)
            return;
        for (PlotBase slave : autoSlaves) {
            if (slave == null || slave.autoRates == null || slave.autoRates.length == 0)
                continue;
            slave.autoRates[0] = autoRates[0];
            if (slave.getVisible())
                slave.draw(context);
        }
    }

    /** shows the statistics of the data sets */
    public void showMath(Context context) {
        if (maths == null)
            return;
        StringBuilder sb = new StringBuilder(title);
        for (int i = 0; i < maths.length; i++) {
            int[] m = maths[i];
            if (m == null)
                continue;
            sb.append("\n\n");
            if (maths.length > 1 && mLegends != null && i < mLegends.length)
                sb.append(mLegends[i]).append(":\n");
            if (m[4] <= 0) {
                sb.append("No data");
                continue;
            }
            sb.append("Number: ").append(m[4]);
            sb.append("\nMean: ").append(format(m[0] / 10f, 1)).append(xUnitText);
            sb.append("\nRange: ").append(m[2]).append(" to ").append(m[3]).append(xUnitText);
            if (m[5] >= 0)
                sb.append("\nMean per day: ").append(format(m[5] / 10f, 1));
            if (m[6] >= 0)
                sb.append("\nMean per day, last 28 days: ").append(format(m[6] / 10f, 1));
        }
        Alerts.oneButton(context, (CharSequence) sb.toString());
    }
}
