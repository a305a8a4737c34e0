package com.SeldeVo.MemorionV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.ArrayList;

/**
 * Holds the annotation items together with default and current style values, and writes them out
 * as an init string: optional "-xx:" header lines first, then one line per item.
 */
public class AnnotateImage {

    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();

    /** Default values, color codes kept as text strings */
    public String mDefShapeColor = "";
    public String mDefBorderColor = "";
    public String mDefTextColor = "";
    public String mDefLineColor = "";
    public String mDefBackgroundColor = "";
    public String mDefHighlightColor = "";
    public float mDefFontSizeDp = 18f;
    public char mDefLineWidth = 'm';
    public char mDefBorderWidth = 'm';
    public char mDefArrowStart = 'n';
    public char mDefArrowEnd = 'n';
    public char mDefLineType = 'd';
    public char mDefShape = 'r';


    /** Current values, color codes kept as text strings */
    protected String mShapeColor;
    protected String mBorderColor;
    public String mTextColor;
    public String mLineColor;
    protected String mBackgroundColor;
    protected String mHighlightColor;
    /** Font size (dp) */
    public float mFontSizeDp;
    public char mLineWidth = 'm';
    public char mBorderWidth = 'm';
    public char mArrowStart = 'n';
    public char mArrowEnd = 'n';
    public char mLineType = 'd';
    public char mShape = 'r';

    /**
     * Flags telling which values are written to the init string
     */
    public boolean mShapeColorSet = false;
    public boolean mBorderColorSet = false;
    public boolean mTextColorSet = false;
    public boolean mLineColorSet = false;
    public boolean mBackgroundColorSet = false;
    public boolean mHighlightColorSet = false;
    public boolean mFontSizeDpSet = false;
    public boolean mLineWidthSet = false;
    public boolean mBorderWidthSet = false;
    public boolean mArrowStartSet = false;
    public boolean mArrowEndSet = false;
    public boolean mLineTypeSet = false;
    public boolean mShapeSet = false;
    public boolean mPrefsSet = false;

    /** Visibility mode; only written to the init string when it differs from 'b' */
    protected char mVisibilityMode = 'b';

    protected int mEffectiveBG = 0;
    public String mFilename = "";

    /** Whether the file name is written to the init string */
    public boolean mFilenameSet = false;
    /** Text placed at the beginning of the rebuilt init string */
    private String extraInit= "";

    int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet = false;
    /**
     * This is computed once, when the object is built: 90 / 2 = 45. Later changes to
     * mSvgWidthPercent do not update it.
     */
    int mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
    boolean mSvgWidthLandscapePercentSet = false;
    float dip = 1;

    /** Border widths in screen coordinates */
    public int bLeftSc = 0;
    public int bRightSc = 0;
    public int bTopSc = 0;
    public int bBottomSc = 0;

    public int imageType = 0;

    boolean mHasColoredShape = true;
    boolean mHasColoredBorders = true;
    boolean mHasColoredText = false;
    boolean mHasAdaptiveFontSize = false;
    boolean mHasDecreasingFontSize = false;
    boolean mHasFadingColors = true;
    boolean mHasVariedShape = true;
    boolean mHasLighterColors = false;
    char mConnectionType = 'd';
    int mWordWrap = 20;
    boolean mHasDecreasingLineWidth = true;
    String mStyle = "Oc";

    public Bitmap mDeleteIcon = null;
    public Bitmap mAddIcon = null;
    public Bitmap mNextIcon = null;
    public Bitmap mCloneIcon = null;
    public Bitmap mSelSibIcon = null;
    public Bitmap mSelBelowIcon = null;
    public Bitmap mSelAllIcon = null;
    private Rect selAllRect;

    /**
     * Clears all "set" flags; when update is true, the init string is rebuilt and parsed again.
     */
    public void resetAllSetValues(boolean update) {
        mShapeColorSet = false;
        mBorderColorSet = false;
        mTextColorSet = false;
        mLineColorSet = false;
        mBackgroundColorSet = false;
        mHighlightColorSet = false;
        mFontSizeDpSet = false;
        mLineWidthSet = false;
        mBorderWidthSet = false;
        mArrowStartSet = false;
        mArrowEndSet = false;
        mLineTypeSet = false;
        mShapeSet = false;
        if (update){
            parseInitKeepSelected(rebuildInit());
        }
    }

    /**
     * Sets all "set" flags; when update is true, the init string is rebuilt and parsed again.
     */
    public void setAllSetValues(boolean update) {
        mShapeColorSet = true;
        mBorderColorSet = true;
        mTextColorSet = true;
        mLineColorSet = true;
        mBackgroundColorSet = true;
        mHighlightColorSet = true;
        mFontSizeDpSet = true;
        mLineWidthSet = true;
        mBorderWidthSet = true;
        mArrowStartSet = true;
        mArrowEndSet = true;
        mLineTypeSet = true;
        mShapeSet = true;
        if (update){
            parseInitKeepSelected(rebuildInit());
        }
    }

    /**
     *  Draws the bitmaps of the action icons
     */
    public void setExtraIcons() {
        // The base size is never below 1 pixel. For example, with dip = 2: baseSize = 21, size =
        // 42, range = 21, radius = 21 - 3 = 18.
        int baseSize = Math.max(1, Math.round(10.5f *dip));
        int size = 2*baseSize;
        float range = baseSize;
        float radius = range - 1.5f*dip;
        mDeleteIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        mSelAllIcon = Bitmap.createBitmap(baseSize *4, baseSize *4, Bitmap.Config.ARGB_8888);
        Canvas deleteBitmap = new Canvas(mDeleteIcon);
        Canvas selAllBitmap  = new Canvas(mSelAllIcon);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(mEffectiveBG);
        p.setAlpha(AnnotateItem.BG_ALPHA);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dip);
        // The background-colored ring is drawn before the fill. The fill then covers its inner
        // half, leaving a thin halo outside the disc.
        deleteBitmap.drawCircle(range, range, radius + 0.1f * dip, p);
        // The select-all bitmap is 4 * baseSize wide, so (size, size) is its center, and its disc
        // uses twice the radius.
        selAllBitmap.drawCircle((float) size, (float) size, 2*(radius + 0.1f * dip), p);
        p.setAlpha(255);
        p.setColor(Color.parseColor(mHighlightColor));
        p.setStyle(Paint.Style.FILL);
        deleteBitmap.drawCircle(range, range, radius, p);
        selAllBitmap.drawCircle((float) size, (float) size, 2*radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mEffectiveBG);
        p.setStrokeWidth(2*dip);
        // These copies are taken after the disc is drawn but before any glyph. Each icon starts as
        // a plain disc. Moving this below the cross would put the cross on every icon.
        mAddIcon = Bitmap.createBitmap(mDeleteIcon);
        mNextIcon = Bitmap.createBitmap(mDeleteIcon);
        mCloneIcon = Bitmap.createBitmap(mDeleteIcon);
        mSelSibIcon = Bitmap.createBitmap(mDeleteIcon);
        mSelBelowIcon = Bitmap.createBitmap(mDeleteIcon);
        Path diagLine = new Path();
        float br = 5*dip;
        diagLine.moveTo(range-br, range-br);
        diagLine.lineTo(range+br, range+br);
        diagLine.moveTo(range-br, range+br);
        diagLine.lineTo(range+br, range-br);
        deleteBitmap.drawPath(diagLine, p);
        float br2 = 6*dip;
        Canvas addBitmap = new Canvas(mAddIcon);
        diagLine.reset();
        diagLine.moveTo(range, range - br2);
        diagLine.lineTo(range, range + br2);
        diagLine.moveTo(range - br2, range);
        diagLine.lineTo(range + br2, range);
        addBitmap.drawPath(diagLine, p);
        Canvas nextBitmap = new Canvas(mNextIcon);
        diagLine.reset();
        diagLine.moveTo(range,range);
        diagLine.lineTo(range, range+br2);
        diagLine.moveTo(range,range);
        diagLine.lineTo(range+br2, range);
        // br2 shrinks partway through the path, so the diagonal strokes are shorter than the
        // horizontal and vertical ones.
        br2 = 4.3f * dip;
        diagLine.moveTo(range,range);
        diagLine.lineTo(range+br2, range+br2);
        diagLine.moveTo(range-br2, range+br2);
        diagLine.lineTo(range+br2, range-br2);
        diagLine.moveTo(range-6*dip, range-3*dip);
        diagLine.lineTo(range-0*dip, range-3*dip);
        diagLine.moveTo(range-3*dip, range-6*dip);
        diagLine.lineTo(range-3*dip, range-0*dip);
        // The thinner stroke applies only to this icon; the width goes back to 2 dip right after.
        p.setStrokeWidth(1.5f*dip);
        nextBitmap.drawPath(diagLine, p);
        p.setStrokeWidth(2*dip);
        Canvas cloneBitmap = new Canvas(mCloneIcon);
        p.setColor(mEffectiveBG);
        p.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(range-5*dip,range-6*dip,range+2*dip,range+3*dip);
        cloneBitmap.drawRoundRect(rect, dip/2, dip/2,p);
        rect = new RectF(range-2*dip,range-3*dip,range+5*dip,range+6*dip);
        cloneBitmap.drawRoundRect(rect, dip/2, dip/2,p);
        // The inset and the stroke width just below are in raw pixels, not scaled by dip. The
        // highlight-colored outline separates the front rectangle from the one behind it.
        rect.inset(-1.5f, -1.5f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(Color.parseColor(mHighlightColor));
        cloneBitmap.drawRoundRect(rect, dip / 2, dip / 2, p);

        Canvas selSibBitmap = new Canvas(mSelSibIcon);
        diagLine.reset();
        p.setColor(mEffectiveBG);
        br2 = 6*dip;
        diagLine.moveTo(range, range - br2);
        diagLine.lineTo(range, range + br2);
        diagLine.moveTo(range - br2, range);
        diagLine.lineTo(range + br2, range);
        br2 = 4.3f*dip;
        diagLine.moveTo(range - br2, range - br2);
        diagLine.lineTo(range + br2, range + br2);
        diagLine.moveTo(range - br2, range + br2);
        diagLine.lineTo(range + br2, range - br2);
        selSibBitmap.drawPath(diagLine, p);

        Canvas selBelowBitmap = new Canvas(mSelBelowIcon);
        diagLine.reset();
        p.setColor(mEffectiveBG);
        float br2bis1 = 6*dip;
        float br2bis2 = 3*dip;
        diagLine.moveTo(range, range - br2bis1 - 2*dip);
        diagLine.lineTo(range, range + 4.3f*dip);

        diagLine.moveTo(range - br2bis1, range + dip);
        diagLine.lineTo(range - br2bis1, range - br2bis2);
        diagLine.lineTo(range + br2bis1, range - br2bis2);
        diagLine.lineTo(range + br2bis1, range + dip);

        diagLine.moveTo(range - br2bis2, range + 4.3f*dip);
        diagLine.lineTo(range - br2bis2, range);
        diagLine.lineTo(range + br2bis2, range);
        diagLine.lineTo(range + br2bis2, range + 4.3f*dip);

        // The whole glyph is built around the center first and then moved down 2 dip in a single
        // step.
        diagLine.offset(0,2*dip);
        p.setStyle(Paint.Style.STROKE);
        selBelowBitmap.drawPath(diagLine, p);

        // four squares around the center of the select-all icon
        diagLine.reset();
        // The four squares sit around the center with a 2 dip gap. For example, with dip = 1: size
        // = 22, item = 9.46, the squares span 12.54–21 and 23–31.46 on each axis.
        float item = 9.460001f * dip;
        float top = size - item;
        float bottom = size - dip;
        diagLine.addRect(top, top, bottom, bottom, Path.Direction.CW);
        float top2 = dip + size;
        float bottom2 = size + item;
        diagLine.addRect(top2, top, bottom2, bottom, Path.Direction.CW);
        diagLine.addRect(top2, top2, bottom2, bottom2, Path.Direction.CW);
        diagLine.addRect(top, top2, bottom, bottom2, Path.Direction.CW);
        p.setStyle(Paint.Style.FILL);
        selAllBitmap.drawPath(diagLine, p);
        // The hit rectangle covers the full select-all bitmap.
        selAllRect = new Rect(0, 0, baseSize * 4, baseSize * 4);
    }


    /** Builds the init string from the current settings and items */
    public String rebuildInit() {
        // extraInit always comes first, before any header line.
        StringBuilder res = new StringBuilder(extraInit);
        boolean isSVG = imageType == 2;
        // Spaces become %20 so the file name stays a single token on its line.
        if (!mFilename.trim().isEmpty() && mFilenameSet) {
            res.append("-im:" + mFilename.replace(" ", "%20"));
            res.append("\n");
        }
        if (mShapeColorSet) {
            res.append("-sc:" + mShapeColor);
            res.append("\n");
        }
        if (mBorderColorSet) {
            res.append("-bc:" + mBorderColor);
            res.append("\n");
        }
        if (mTextColorSet) {
            res.append("-tc:" + mTextColor);
            res.append("\n");
        }
        if (mLineColorSet) {
            res.append("-lc:" + mLineColor);
            res.append("\n");
        }
        if (mBackgroundColorSet) {
            res.append("-bg:" + mBackgroundColor);
            res.append("\n");
        }
        if (mHighlightColorSet) {
            res.append("-hc:" + mHighlightColor);
            res.append("\n");
        }
        if (mFontSizeDpSet) {
            // SVG images keep one decimal, others whole dp. For example, 18.26 is written as
            // "18.3" for SVG and "18" otherwise.
            res.append("-fs:" + (isSVG ? String.valueOf(Math.round(mFontSizeDp * 10) / 10f) : String.valueOf(Math.round(mFontSizeDp))));
            res.append("\n");
        }
        if (mLineWidthSet) {
            res.append("-lw:" + mLineWidth);
            res.append("\n");
        }
        if (mBorderWidthSet) {
            res.append("-bw:" + mBorderWidth);
            res.append("\n");
        }
        if (mArrowStartSet) {
            res.append("-as:" + mArrowStart);
            res.append("\n");
        }
        if (mArrowEndSet) {
            res.append("-ae:" + mArrowEnd);
            res.append("\n");
        }
        if (mLineTypeSet) {
            res.append("-lt:" + mLineType);
            res.append("\n");
        }
        if (mShapeSet) {
            res.append("-sh:" + mShape);
            res.append("\n");
        }
        if (mPrefsSet) {
            res.append("-pf:" + genPrefs());
            res.append("\n");
        }
        if (mVisibilityMode != 'b') {
            res.append("-vm:" + mVisibilityMode);
            res.append("\n");
        }
        if (mSvgWidthPercentSet) {
            res.append("-wi:" + mSvgWidthPercent);
            res.append("\n");
        }
        if (mSvgWidthLandscapePercentSet) {
            res.append("-wil:" + mSvgWidthLandscapePercent);
            res.append("\n");
        }
        // Borders are written when any side is positive. For SVG they are also written whenever
        // the left value is anything other than -2000.
        if (bLeftSc > 0 || bRightSc > 0 || bTopSc > 0 || bBottomSc > 0
            || isSVG && bLeftSc != -2000) {
            res.append("-bd:" + bLeftSc + ", " + bRightSc + ", " + bTopSc + ", " + bBottomSc);
            res.append("\n");
        }

        // Each known item type overwrites lineStr, and the optional fields below are appended to
        // it.
        String lineStr = "";
        for (AnnotateItem item : mItems) {
            if (item instanceof LabelItem) {
                LabelItem labelItem = (LabelItem) item;
                // Example label line: "A:{10, 20 | 30, 40", with the label position first and the
                // target after the bar.
                lineStr = labelItem.label + ":{" + labelItem.labelXSc + ", " + labelItem.labelYSc + " | "
                         + labelItem.targetXSc + ", " + labelItem.targetYSc;
            } else if (item instanceof OccludeItem) {
                OccludeItem occludeItem = (OccludeItem) item;
                lineStr = "{" + occludeItem.targetXSc + ", " + occludeItem.targetYSc + " | "
                     + occludeItem.targetWidthSc + ", " + occludeItem.targetHeightSc;
            } else if (item instanceof DragMapItem){
                DragMapItem dragMapItem = (DragMapItem) item;
                lineStr =  dragMapItem.label + ":{" + dragMapItem.targetXSc + ", " + dragMapItem.targetYSc;
            }
            // An empty string, a 0 or a space char means the item has no value of its own, and
            // nothing is written for it.
            if (!item.shapeColor.isEmpty()) {
                lineStr = lineStr + " | sc:" + item.shapeColor;
            }
            if (!item.borderColor.isEmpty()) {
                lineStr = lineStr + " | bc:" + item.borderColor;
            }
            if (!item.textColor.isEmpty()) {
                lineStr = lineStr + " | tc:" + item.textColor;
            }
            if (!item.lineColor.isEmpty()) {
                lineStr = lineStr + " | lc:" + item.lineColor;
            }
            // A font size of zero or less is treated as unset.
            if (item.fontSizeDp > 0) {
                lineStr = lineStr + " | fs:" +
                    (isSVG ? String.valueOf(Math.round(item.fontSizeDp * 10) / 10f) : String.valueOf(Math.round(item.fontSizeDp)));
            }
            if (item.arrowStart != ' ') {
                lineStr = lineStr + " | as:" + item.arrowStart;
            }
            if (item.arrowEnd != ' ') {
                lineStr = lineStr + " | ae:" + item.arrowEnd;
            }
            if (item.borderWidth != ' ') {
                lineStr = lineStr + " | bw:" + item.borderWidth;
            }
            if (item.lineWidth != ' ') {
                lineStr = lineStr + " | lw:" + item.lineWidth;
            }
            if (item.shape != ' ') {
                lineStr = lineStr + " | sh:" + item.shape;
            }
            if (!item.icon.isEmpty()) {
                lineStr = lineStr + " | ic:" + item.icon;
            }
            if (item.lineParam != 0) {
                lineStr = lineStr + " | lp:" + item.lineParam;
            }
            if (item.lineType != ' ') {
                lineStr = lineStr + " | lt:" + item.lineType;
            }
            lineStr = lineStr + "}";
            // drag map items are indented by one tab arrow per level
            String drag = item instanceof DragMapItem ? "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5".substring(0,Math.min(((DragMapItem) item).level, 42)) : "";
            if (item.clozeIdx >= 0){
                // "°°" holds the place of the item text and is replaced only after the hint is
                // added. Example: clozeIdx 2 with hint "x" gives "[c2::" + lineStr + "::x]".
                String clozeStr = drag + "[c" + item.clozeIdx + "::" + "°°";
                if (item.hint != null && !"".equals(item.hint)){
                    clozeStr = clozeStr + "::" + item.hint;
                }
                clozeStr = clozeStr + "]";
                res.append(clozeStr.replace("°°", lineStr));
            } else {
                res.append(drag + lineStr);
            }
            res.append("\n");
        }
        return res.toString();
    }


    /** Reads the comma separated preference entries */
    private void setPrefsString(String prefsString) {
        // A flag is true only when its entry ends in '1'; any other ending gives false. Unknown
        // keys are ignored, and a repeated key keeps its last value. A non-numeric ww makes
        // parseInt throw NumberFormatException. xt takes only the last character.
        prefsString = prefsString.trim();
        String[] prefsArray = prefsString.split(",");
        for (String pref : prefsArray) {
            if (pref.startsWith("cs=")) {
                mHasColoredShape = pref.endsWith("1");
            }
            if (pref.startsWith("cb=")) {
                mHasColoredBorders = pref.endsWith("1");
            }
            if (pref.startsWith("ct=")) {
                mHasColoredText = pref.endsWith("1");
            }
            if (pref.startsWith("af=")) {
                mHasAdaptiveFontSize = pref.endsWith("1");
            }
            if (pref.startsWith("df=")) {
                mHasDecreasingFontSize = pref.endsWith("1");
            }
            if (pref.startsWith("cf=")) {
                mHasFadingColors = pref.endsWith("1");
            }
            if (pref.startsWith("dl=")) {
                mHasDecreasingLineWidth = pref.endsWith("1");
            }
            if (pref.startsWith("vs=")) {
                mHasVariedShape = pref.endsWith("1");
            }
            if (pref.startsWith("xt=")) {
                mConnectionType = pref.charAt(pref.length() - 1);
            }
            if (pref.startsWith("ww=")) {
                mWordWrap = Integer.parseInt(pref.substring(pref.indexOf('=') + 1));
            }
            if (pref.startsWith("st=")) {
                mStyle = pref.substring(pref.indexOf('=') + 1);
            }
            if (pref.startsWith("li=")) {
                mHasLighterColors = pref.endsWith("1");
            }
        }
        // This is set even when nothing matched, so the next rebuild writes a "-pf:" line.
        mPrefsSet = true;
    }


    /**
     * Gets a prefs String (no header) from class active variables
     * @return a comma separated String for the current set of prefs
     */
    public String genPrefs() {
        // Every entry starts with a comma, and the first one is cut off at the end. The keys match
        // those read in setPrefsString, so the output reads back unchanged.
        return (",cs=" + (mHasColoredShape ? "1" : "0") + ",cb=" + (mHasColoredBorders ? "1" : "0") + ",ct=" + (mHasColoredText ? "1" : "0")
                + ",af=" + (mHasAdaptiveFontSize ? "1" : "0") + ",df=" + (mHasDecreasingFontSize ? "1" : "0")
                + ",cf=" + (mHasFadingColors ? "1" : "0") + ",dl=" + (mHasDecreasingLineWidth ? "1" : "0")
                + ",vs=" + (mHasVariedShape ? "1" : "0") + ",xt=" + mConnectionType + ",ww=" + mWordWrap
                + ",st=" + mStyle + ",li=" + (mHasLighterColors ? "1" : "0"))
                .substring(1);
    }


    /** Reads the comma separated default values */
    private void getFromDefaultString(String init) {
        // Each field must have at least one character after "=". "lw=" alone makes charAt(3)
        // throw, and a bad "fs=" value makes parseFloat throw.
        init = init.trim();
        String[] fields = init.split(",");
        for (String field : fields) {
            if (field.startsWith("sc=")) {
                mDefShapeColor = field.substring(3);
            }
            if (field.startsWith("bc=")) {
                mDefBorderColor = field.substring(3);
            }
            if (field.startsWith("tc=")) {
                mDefTextColor = field.substring(3);
            }
            if (field.startsWith("lc=")) {
                mDefLineColor = field.substring(3);
            }
            if (field.startsWith("bg=")) {
                mDefBackgroundColor = field.substring(3);
            }
            if (field.startsWith("hc=")) {
                mDefHighlightColor = field.substring(3);
            }
            if (field.startsWith("fs=")) {
                mDefFontSizeDp = Float.parseFloat(field.substring(3));
            }
            if (field.startsWith("lw=")) {
                mDefLineWidth = field.charAt(3);
            }
            if (field.startsWith("bw=")) {
                mDefBorderWidth = field.charAt(3);
            }
            if (field.startsWith("as=")) {
                mDefArrowStart = field.charAt(3);
            }
            if (field.startsWith("ae=")) {
                mDefArrowEnd = field.charAt(3);
            }
            if (field.startsWith("lt=")) {
                mDefLineType = field.charAt(3);
            }
            if (field.startsWith("sh=")) {
                mDefShape = field.charAt(3);
            }
        }
    }


    /**
     * Gets a DefaultString (no header)
     * @return a comma separated String for the current set of properties
     */
    public String genDefaultString() {
        // This writes the current values, not the mDef ones. The keys match getFromDefaultString,
        // so parsing the result turns the current values into defaults. The font size is written
        // as a float, for example "18.0", which parseFloat reads back.
        return (",sc=" + mShapeColor + ",bc=" + mBorderColor + ",tc=" + mTextColor
                + ",lc=" + mLineColor + ",bg=" + mBackgroundColor
                + ",hc=" + mHighlightColor + ",fs=" + mFontSizeDp + ",lw=" + mLineWidth
                + ",bw=" + mBorderWidth + ",as=" + mArrowStart + ",ae=" + mArrowEnd
                + ",lt=" + mLineType + ",sh=" + mShape)
                .substring(1);
    }

}
