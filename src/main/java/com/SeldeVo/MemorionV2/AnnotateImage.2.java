package com.SeldeVo.MemorionV2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class AnnotateImage {

    public String mPath;

    /**
     * Both are set in parseInit from dip. The squared value lets hit tests skip the square root.
     */
    int MAX_DIST_LIN = 0;
    int MAX_DIST_SQR = 0;

    public int imageType = 0;

    protected String mShapeColor;
    protected String mBorderColor;
    public String mTextColor;
    public String mLineColor;
    protected String mBackgroundColor;
    protected String mHighlightColor;
    protected String mTextDefaultColor;
    protected String mHighlightTextColor;

    public float mFontSizeDp;             // font size of label text (Dp, not Sp).
    public boolean mFontSizeDpSet;


    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();  // annotation items corresponding to original lines

    /**
     * Filled by getFromDefaultString for the image type; the current values are reset from these
     * on every parseInit.
     */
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
    public char mLineWidth = 'm';
    public char mBorderWidth = 'm';
    public char mArrowStart = 'n';
    public char mArrowEnd = 'n';
    public char mLineType = 'd';
    public char mShape = 'r';

    // These are true if the corresponding property is set by a parameter line.
    public boolean mShapeColorSet = false, mBorderColorSet = false, mTextColorSet = false, mLineColorSet = false, mBackgroundColorSet = false, mHighlightColorSet = false;
    public boolean mLineWidthSet = false, mBorderWidthSet = false, mArrowStartSet = false, mArrowEndSet = false, mLineTypeSet = false, mShapeSet = false;
    public boolean mPrefsSet = false;  // true if a "-pf:" line is set.

    protected char mVisibilityMode = 'b';

    public String mFilename = "";
    private String mCachedFilename = "";

    public boolean mFilenameSet=false;
    private String extraInit = "";
    String fontStyle = "normal";
    private int bmpHeight= 100,
                bmpWidth= 100;
    int unitSc = 2;
    int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet;
    /**
     * The landscape width defaults to half the portrait width.
     */
    int mSvgWidthLandscapePercent = 90 / 2;
    boolean mSvgWidthLandscapePercentSet;

    float dip = 1;
    Bitmap mBmpRead = null;

    public int bLeftSc = 0, bRightSc = 0;
    public int bTopSc = 0,  bBottomSc = 0;

    boolean hasLabelHighlight = false;                           // true if at least one item has a highlighted cloze

    int clozeLBorder=0;  // line width in px.
    boolean mHasColoredBorders = true;

    char mConnectionType = 'd';

    /**
     * Parses the annotation text line by line after resetting all state. "-" lines set parameters,
     * ";" lines are comments, and other lines become items for the current imageType. A bad
     * parameter never throws; it is appended to extraInit as "; ?" plus the line. dpiF scales the
     * pixel distances.
     */
    public void parseInit (String annotations, String path, float dpiF) {

        // New lists on every call, so items from an earlier parse never carry over.
        mItems = new ArrayList<AnnotateItem>();
        mBaseItems = new ArrayList<AnnotateItem>();

        String[] lines = annotations.split("\n");

        DragMapItem parentItem = null;
        // Nesting levels index this array directly, so levels must stay within 0..39.
        DragMapItem[] lastRank = new DragMapItem[40];   // lastRank[r] stores the last item on level r.
        Matcher m;

        int webFlag;
        String filename;
        mPath = path;   // The base path

        // Tap tolerance scales with density, e.g. dip 1.5 gives 30 px and a squared limit of 900,
        // so squared distances can be compared without a square root.
        dip = dpiF;
        MAX_DIST_LIN = Math.round(20 * dip);  // The tap has to be within this distance around the line.
        MAX_DIST_SQR = MAX_DIST_LIN * MAX_DIST_LIN;

        // No default branch: any other imageType keeps whatever mDef values are already there.
        switch (imageType) {   // setting values to the real defaults
            case 2:
                getFromDefaultString(Settings.sDefDragMap);
                break;
            case 1:
                getFromDefaultString(Settings.sDefOccludeImage);
                break;
            case 0:
                getFromDefaultString(Settings.sDefLabelImage);
        }
        // Current values start from the defaults, so each parameter line overrides only its own
        // property.
        mShapeColor = mDefShapeColor;
        mBorderColor = mDefBorderColor;
        mTextColor = mDefTextColor;
        mLineColor = mDefLineColor;
        mBackgroundColor = mDefBackgroundColor;
        mHighlightColor = mDefHighlightColor;
        mFontSizeDp = mDefFontSizeDp;
        mLineWidth = mDefLineWidth;
        mBorderWidth = mDefBorderWidth;
        mArrowStart = mDefArrowStart;
        mArrowEnd = mDefArrowEnd;
        mLineType = mDefLineType;
        mShape = mDefShape;

        // Label images default to black text, other types to white. A -sc: line may change this by
        // luminance.
        mTextDefaultColor = imageType == 0 ? "black" : "white";
        mHighlightTextColor = "white";

        mVisibilityMode = 'b';
        mConnectionType = 'd';

        setPrefsString("");
        unitSc = 2;
        fontStyle = "normal";

        extraInit = "";
        mFilenameSet = false;

        resetAllSetValues(false);
        mPrefsSet = false;

        // baseindex numbers accepted item lines from 1. Parameter, comment and non-matching lines
        // don't advance it.
        int baseindex = 1;
        for (String sIn : lines) {

            // A "-" line with an unknown prefix is dropped without a note.
            if (sIn.startsWith("-")) {  // a parameter

                if (sIn.startsWith("-im:")) {
                    // Only the "%20" escape is turned back into a space; no other escapes are
                    // decoded.
                    mFilename = sIn.substring(4).trim().replace("%20", " ");
                    if (mFilename.isEmpty()) {
                        extraInit += "; ?" + sIn + "\n";
                    } else {
                        // fileEnding keeps the dot, e.g. "a/b.png" gives ".png". Without a dot,
                        // Math.max makes it the whole name.
                        int ppos = mFilename.lastIndexOf(".");
                        String fileEnding = mFilename.substring(Math.max(0, ppos));

                        BitmapFactory.Options options0 = new BitmapFactory.Options();
                        // A full decode, not bounds only, because the bitmap is kept in mBmpRead.
                        options0.inJustDecodeBounds = false;

                        // Web images are never downloaded here. They are read from a cache file
                        // named by the hash of the lower-cased URL plus the extension, so URLs
                        // that differ only in case share one file.
                        webFlag = (mFilename.startsWith("http://") || mFilename.startsWith("https://")) ? 1 : 0;
                        if (webFlag != 0) {
                            filename = Settings.mSdPath + "/Cache/" + FileIo.getHashFromString(mFilename.toLowerCase()) +
                                    fileEnding;
                        }
                        else  if (mFilename.startsWith("file://")) {
                            filename = mFilename.substring(7);
                        }
                        else if (mFilename.startsWith(Settings.mSdPath)) {
                            filename = mFilename;
                        }
                        else if (mFilename.contains("/")) {      // relative path below the SD path
                            filename = Settings.mSdPath + mFilename;
                        }
                        else {                                                          // normal case: immediate filename
                            filename = path + "/" + mFilename;
                        }

                        // Cleared first so that a failed read never leaves an earlier cache name
                        // behind.
                        mCachedFilename = "";
                        mBmpRead = BitmapFactory.decodeFile(filename, options0);
                        if (mBmpRead == null) {
                            extraInit += "; ?" + sIn + "\n";
                            if (webFlag != 0) extraInit += "; weblink not cached yet.\n";
                            // After a failed read a blank 100x100 bitmap stands in, so width and
                            // height below are always defined. mFilenameSet stays false, and the
                            // failure is noted in extraInit.
                            mBmpRead = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                        } else {
                            // Only web images record the cache path; local files leave it empty.
                            mCachedFilename = (webFlag != 0) ? filename : "";
                            mFilenameSet = true;
                        }

                        bmpWidth = mBmpRead.getWidth();
                        bmpHeight = mBmpRead.getHeight();

                    }
                } else if (sIn.startsWith("-wi:")) {
                    try {
                        mSvgWidthPercent = Integer.parseInt(sIn.substring(4).trim());
                        mSvgWidthPercentSet = true;
                        // -wi: also resets the landscape width to half its value, e.g. -wi:80
                        // gives 40. A -wil: line only sticks if it comes after -wi:.
                        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-wil:")) {
                    try {
                        mSvgWidthLandscapePercent = Integer.parseInt(sIn.substring(5).trim());
                        mSvgWidthLandscapePercentSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-sc:")) {   // Shape color; the default text color follows its brightness
                    String scs = sIn.substring(4).trim();
                    try {
                        int scss = Color.parseColor(scs);
                        mShapeColor = scs;
                        mShapeColorSet = true;
                        // Color.luminance needs API 24. On older devices the default text is
                        // always black. A shape with luminance below 0.5 gets white default text.
                        mTextDefaultColor = (Build.VERSION.SDK_INT >= 24 && Color.luminance(scss) < 0.5) ? "white" : "black";


                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-bc:")) {   // border color
                    String bcs = sIn.substring(4).trim();
                    try {
                        // EQ_NONE and EQ_LINE are allowed for -bc, anything else must be a valid color
                        if (!Tools.contains(new String[]{AnnotateItem.EQ_NONE, AnnotateItem.EQ_LINE },bcs)) {
                            // The parse only validates. Its result is discarded, and an invalid
                            // colour throws into the catch, leaving mBorderColor unchanged.
                            Color.parseColor(bcs);
                        }
                        mBorderColor = bcs;
                        mBorderColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-tc:")) {   // text color
                    String tcs = sIn.substring(4).trim();
                    try {
                        // EQ_AUTO is accepted as a text colour without parsing.
                        if (!tcs.equals(AnnotateItem.EQ_AUTO))
                            Color.parseColor(tcs);
                        mTextColor = tcs;
                        mTextColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-lc:")) {   // line or arrow color
                    String lcs = sIn.substring(4).trim();
                    try {
                        Color.parseColor(lcs);
                        mLineColor = lcs;
                        mLineColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-bg:")) {   // Background color
                    String bgs = sIn.substring(4).trim();
                    try {
                        // Any string is accepted as a background colour; nothing here can throw.
                        mBackgroundColor = bgs;
                        mBackgroundColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-hc:")) {    // Highlight color
                    String hcs = sIn.substring(4).trim();
                    try {
                        int hcss = Color.parseColor(hcs);
                        mHighlightColor = hcs;
                        mHighlightColorSet = true;
                        // The highlight text colour follows the same luminance rule as the shape
                        // colour.
                        mHighlightTextColor = (Build.VERSION.SDK_INT >= 24 && Color.luminance(hcss) < 0.5) ? "white" : "black";
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-fs:")) {    // Font size, in DP!
                    try {
                        mFontSizeDp = Float.parseFloat(sIn.substring(4).trim());
                        mFontSizeDpSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-lw:") || sIn.startsWith("-th:")) {   // (line) thickness, a letter
                    String lws = sIn.substring(4).trim();
                    try {
                        // Only the first character is kept. An empty value makes charAt throw, so
                        // the line is reported rather than stored. The same applies to -bw:, -as:,
                        // -ae: and -lt:.
                        mLineWidth = lws.charAt(0);
                        mLineWidthSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }

                } else if (sIn.startsWith("-bw:")) {      // border width
                    String bws = sIn.substring(4).trim();
                    try {
                        mBorderWidth = bws.charAt(0);
                        mBorderWidthSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-as:")) {      // arrow start
                    String as = sIn.substring(4).trim();
                    try {
                        mArrowStart = as.charAt(0);
                        mArrowStartSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-ae:")) {    // arrow end
                    String ae = sIn.substring(4).trim();
                    try {
                        mArrowEnd = ae.charAt(0);
                        mArrowEndSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-lt:")) {    // line type
                    String lt = sIn.substring(4).trim();
                    try {
                        mLineType = lt.charAt(0);
                        mLineTypeSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-sh:")) {    // shape
                    String sh = sIn.substring(4).trim();
                    // The shape must start with one of the listed letters; anything else is
                    // reported and the current shape stays.
                    if (sh.isEmpty() || "rbohtpO48sBSTun".indexOf(sh.charAt(0)) < 0) {
                        extraInit += "; ?" + sIn + "\n";
                    } else {
                        mShape = sh.charAt(0);
                        mShapeSet = true;
                    }
                } else if (sIn.startsWith("-pf:")) {
                    try {
                        setPrefsString(sIn.substring(4));
                        mPrefsSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                    // Runs after every -pf: line, even one whose value failed to parse. A -bc:
                    // line before -pf: is therefore overwritten, while a -bc: line after it wins.
                    if (!mHasColoredBorders) mBorderColor = AnnotateItem.EQ_NONE;
                } else if (sIn.startsWith("-vm:")) {  // Visibility mode
                    try {
                        // Takes the character at index 4 without trimming, so "-vm: b" stores a
                        // space. An empty value throws and is reported.
                        mVisibilityMode = sIn.charAt(4);
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-bd:")) {      // borders: left, right, top, bottom
                    try {
                        // Splits on a comma plus an optional single space, e.g. "10, 20,5,0". With
                        // fewer than four numbers the values before the failure are already
                        // assigned when the line is reported.
                        String[] sxs = sIn.substring(4).trim().split(", ?");
                        bLeftSc = Integer.parseInt(sxs[0]);
                        bRightSc = Integer.parseInt(sxs[1]);
                        bTopSc = Integer.parseInt(sxs[2]);
                        bBottomSc = Integer.parseInt(sxs[3]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                }
            } else {    // not starting with "-", usually an annotation text line describing a label item
                if (sIn.startsWith(";")) {   // a comment line
                    // Comment lines are kept verbatim in extraInit, interleaved with the "; ?"
                    // notes for rejected lines.
                    extraInit += sIn + "\n";
                } else {        // a regular line

                    switch (imageType) {
                        case 0:     // -------------------------- Label image
                            m = Constants.LABEL_IMAGE_LINE_PATTERN.matcher(sIn);
                            // Lines that don't match the pattern are dropped silently and use no
                            // baseindex.
                            if (m.find()) {

                                int clozeIndex = -1;
                                if (m.group(2) != null) clozeIndex = Integer.parseInt(m.group(2));
                                String labelString = m.group(3);         // Text (Label)
                                int cx = Integer.parseInt(m.group(4));
                                int cy = Integer.parseInt(m.group(5));
                                int sc1 = Integer.parseInt(m.group(6));
                                int sc2 = Integer.parseInt(m.group(7));

                                String clozeHighlighter = (m.group(21) != null) ? m.group(21) : "";
                                String clozeAnswer =  m.group(22);

                                // Rebuilds the cloze prefix as group 1 + "[c" + index + "::" + two
                                // degree signs + highlighter, e.g. prefix "", index 3, no
                                // highlighter gives "[c3::" plus the degree signs. Without a
                                // cloze, only the two degree signs are used.
                                String clozeStart = (clozeIndex >= 0) ? m.group(1) + "[c" + clozeIndex + "::\u00b0\u00b0" + clozeHighlighter : "\u00b0\u00b0";      // Cloze start index

                                // A filled or empty square in the highlighter marks a bordered
                                // cloze and sets hasLabelHighlight. Only the filled square hides
                                // the label: it becomes "[...]" padded with non-breaking spaces,
                                // or shows the answer in place of "...", e.g. answer "Paris" gives
                                // "[Paris]".
                                boolean clozeBorder = clozeHighlighter.contains("\u25a0") || clozeHighlighter.contains("\u25a1");
                                if (clozeBorder) {
                                    hasLabelHighlight = true;
                                    if (clozeHighlighter.contains("\u25a0")) {
                                        labelString = "\u00a0\u00a0[...]\u00a0\u00a0";
                                        if (clozeAnswer != null && !clozeAnswer.isEmpty()) {
                                            labelString = "\u00a0\u00a0[...]\u00a0\u00a0".replace("...", clozeAnswer);
                                        }
                                    }

                                }

                                LabelItem labelItem = new LabelItem(this, labelString, cx, cy, sc1, sc2, baseindex, clozeIndex, clozeStart, clozeHighlighter, clozeAnswer);

                                if (m.group(8) != null)  labelItem.shapeColor = m.group(8);
                                if (m.group(9) != null)  labelItem.borderColor = m.group(9);
                                if (m.group(10) != null) labelItem.textColor = m.group(10);
                                if (m.group(11) != null) labelItem.lineColor = m.group(11);
                                if (m.group(12) != null) labelItem.fontSizeDp = Float.parseFloat(m.group(12));
                                if (m.group(13) != null) labelItem.arrowStart = m.group(13).charAt(0);
                                if (m.group(14) != null) labelItem.arrowEnd = m.group(14).charAt(0);
                                if (m.group(15) != null) labelItem.borderWidth = m.group(15).charAt(0);
                                if (m.group(16) != null) labelItem.lineWidth = m.group(16).charAt(0);
                                if (m.group(17) != null) labelItem.shape = m.group(17).charAt(0);
                                if (m.group(19) != null) labelItem.lineParam = Integer.parseInt(m.group(19));
                                if (m.group(20) != null) labelItem.lineType = m.group(20).charAt(0);

                                // Arrow labels become plain line items drawn with a box-drawing
                                // dash: a right arrow gets an arrowhead at the end, a double arrow
                                // at both ends.
                                if (labelString.equals("\u2192")) {
                                    labelItem.setLabel("\u2500");
                                    labelItem.arrowStart = 'n';
                                    labelItem.arrowEnd = 'm';
                                }
                                if (labelString.equals("\u2194")) {
                                    labelItem.setLabel("\u2500");
                                    labelItem.arrowStart = 'm';
                                    labelItem.arrowEnd = 'm';
                                }
                                // Shorthand letters for arrowStart: t gives an arrow at the end
                                // only, l at the start only, b at both ends. These run after the
                                // group overrides, so they replace any arrowEnd taken from group
                                // 14.
                                if (labelItem.arrowStart == 't') {labelItem.arrowStart = 'n';labelItem.arrowEnd='m';}
                                if (labelItem.arrowStart == 'l') {labelItem.arrowStart = 'm';labelItem.arrowEnd='n';}
                                if (labelItem.arrowStart == 'b'){labelItem.arrowStart = 'm';labelItem.arrowEnd='m';}

                                mBaseItems.add(labelItem);      // add the new object to the list

                                // An active cloze reserves a 6 dp border, e.g. 9 px at dip 1.5.
                                if (labelItem.isActiveCloze) clozeLBorder = Math.round(6 * dip);

                                baseindex++;

                            }
                            break;

                        case 1:     // ---------------------- Occlusion mask image
                            m = Constants.OCCLUDE_IMAGE_LINE_PATTERN.matcher(sIn);
                            if (imageType != 0) {
                                if (m.find()) {

                                    int clozeIndex = -1;
                                    if (m.group(2) != null) clozeIndex = Integer.parseInt(m.group(2));
                                    String labelString = m.group(3);         // Text (Label)

                                    int cx1 = Integer.parseInt(m.group(4));
                                    int cy1 = Integer.parseInt(m.group(5));
                                    int sc1 = Integer.parseInt(m.group(6));
                                    int sc2 = Integer.parseInt(m.group(7));

                                    String clozeHighlighter = (m.group(21) != null) ? m.group(21) : "";
                                    String clozeStart = (clozeIndex >= 0) ? m.group(1) + "[c" + clozeIndex + "::\u00b0\u00b0" + clozeHighlighter : "\u00b0\u00b0";      // Cloze start index
                                    String clozeAnswer = m.group(22);       // the Hint

                                   // No label text means an occlusion mask. A line with text
                                   // becomes a LabelItem instead, and only that path reads line
                                   // parameters and line type from groups 19 and 20.
                                   if (labelString == null) {   // = OccludeItem
                                       if (clozeHighlighter.contains("\u25a0") || clozeHighlighter.contains("\u25a1")) {
                                           hasLabelHighlight = true;
                                           if (clozeHighlighter.contains("\u25a0")) {
                                               labelString = "\u00a0\u00a0[...]\u00a0\u00a0";
                                               if (clozeAnswer != null && !clozeAnswer.isEmpty()) {
                                                   labelString = "\u00a0\u00a0[...]\u00a0\u00a0".replace("...", clozeAnswer);
                                               }
                                           }
                                       }
                                        OccludeItem occludeItem = new OccludeItem(this, cx1, cy1, sc1, sc2, baseindex, clozeIndex, clozeStart, clozeHighlighter, clozeAnswer);
                                        mBaseItems.add(occludeItem);      // add the new object to the list

                                        if (m.group(8) != null)  occludeItem.shapeColor = m.group(8);
                                        if (m.group(9) != null)  occludeItem.borderColor = m.group(9);
                                        if (m.group(10) != null) occludeItem.textColor = m.group(10);
                                        if (m.group(11) != null) occludeItem.lineColor = m.group(11);
                                        if (m.group(12) != null) occludeItem.fontSizeDp = Float.parseFloat(m.group(12));
                                        if (m.group(13) != null) occludeItem.arrowStart = m.group(13).charAt(0);
                                        if (m.group(14) != null) occludeItem.arrowEnd = m.group(14).charAt(0);
                                        if (m.group(15) != null) occludeItem.borderWidth = m.group(15).charAt(0);
                                        if (m.group(16) != null) occludeItem.lineWidth = m.group(16).charAt(0);
                                        if (m.group(17) != null) occludeItem.shape = m.group(17).charAt(0);
                                    }
                                    else {
                                            LabelItem labelItem = new LabelItem(this, labelString, cx1, cy1, sc1, sc2, baseindex, clozeIndex, clozeStart, clozeHighlighter, clozeAnswer);

                                            if (m.group(8) != null)  labelItem.shapeColor = m.group(8);
                                            if (m.group(9) != null)  labelItem.borderColor = m.group(9);
                                            if (m.group(10) != null) labelItem.textColor = m.group(10);
                                            if (m.group(11) != null) labelItem.lineColor = m.group(11);
                                            if (m.group(12) != null) labelItem.fontSizeDp = Float.parseFloat(m.group(12));
                                            if (m.group(13) != null) labelItem.arrowStart = m.group(13).charAt(0);
                                            if (m.group(14) != null) labelItem.arrowEnd = m.group(14).charAt(0);
                                            if (m.group(15) != null) labelItem.borderWidth = m.group(15).charAt(0);
                                            if (m.group(16) != null) labelItem.lineWidth = m.group(16).charAt(0);
                                            if (m.group(17) != null) labelItem.shape = m.group(17).charAt(0);
                                            if (m.group(19) != null) labelItem.lineParam = Integer.parseInt(m.group(19));
                                            if (m.group(20) != null) labelItem.lineType = m.group(20).charAt(0);

                                            mBaseItems.add(labelItem);      // add the new object to the list
                                    }

                                    baseindex++;
                                }
                            }
                            break;

                        case 2: // ---------------------- drag map

                            m = Constants.DRAG_MAP_LINE_PATTERN.matcher(sIn);
                            if (m.find()) {

                                // The nesting level is the length of the prefix in group 1. An
                                // item with no prefix is level 0.
                                int nestingLevel = m.group(1).length();
                                int clozeIndex = -1;
                                if (m.group(2) != null) clozeIndex = Integer.parseInt(m.group(2));
                                String labelString = m.group(3);
                                int cx = Integer.parseInt(m.group(4));
                                int cy = Integer.parseInt(m.group(5));
                                String clozePartialFront = (m.group(19) != null) ? m.group(19) : "";
                                String clozeAnswer = m.group(20);
                                String clozeStart = (clozeIndex >= 0) ? m.group(1) + "[c" + clozeIndex + "::\u00b0\u00b0" + clozePartialFront : "\u00b0\u00b0";      // Cloze start index

                                boolean clozeBorder = clozePartialFront.contains("\u25a0") || clozePartialFront.contains("\u25a1");
                                if (clozeBorder) {
                                    hasLabelHighlight = true;
                                    if (clozePartialFront.contains("\u25a0")) {
                                        labelString = "\u00a0\u00a0[...]\u00a0\u00a0";
                                        if (clozeAnswer != null && !clozeAnswer.isEmpty()) {
                                            labelString = "\u00a0\u00a0[...]\u00a0\u00a0".replace("...", clozeAnswer);
                                        }
                                    }
                                }
                                // Computed for every line but stored in clozeLBorder only for
                                // bordered clozes.
                                int clozeBorderPixels = Math.round(6 * dip);

                                DragMapItem dragItem;
                                int cindex = 0;
                                if (nestingLevel > 0) {
                                    // Indentation went back to a shallower level: walk up the
                                    // parent chain until the parent is above the new level. The
                                    // parent's nChildren is not incremented on this path.
                                    if (nestingLevel != 1 && nestingLevel < parentItem.level + 1) { // indentation goes back: climb up to the matching ancestor
                                        while (parentItem != null && nestingLevel <= parentItem.level) {
                                            parentItem = parentItem.parent;
                                        }
                                    }
                                    else {    // the parent is the last item on the next lower level
                                        parentItem = lastRank[nestingLevel - 1];
                                        parentItem.nChildren++;
                                    }
                                }
                                if (parentItem != null) {
                                    cindex = parentItem.nChildren - 1; // index of the direct child in its parent, starting with 0
                                }
                                dragItem = new DragMapItem(this, parentItem, labelString, cx, cy, nestingLevel, cindex, baseindex, clozeIndex, clozeStart, clozePartialFront, clozeAnswer);
                                // Overwritten on every line, so later deeper lines always attach
                                // to the most recent item of each level.
                                lastRank[nestingLevel] = dragItem;    // remember the last item of this level
                                if (parentItem != null) {
                                    parentItem.add(dragItem);
                                }

                                mBaseItems.add(dragItem);      // add the new object to the list
                                if (clozeBorder) {
                                    clozeLBorder = clozeBorderPixels;
                                }

                                if (m.group(6) != null) dragItem.shapeColor = m.group(6);
                                if (m.group(7) != null) dragItem.borderColor = m.group(7);
                                if (m.group(8) != null) dragItem.textColor = m.group(8);
                                if (m.group(9) != null) dragItem.lineColor = m.group(9);
                                if (m.group(10) != null) dragItem.fontSizeDp = Float.parseFloat(m.group(10));
                                if (m.group(13) != null) dragItem.borderWidth = m.group(13).charAt(0);
                                if (m.group(14) != null) dragItem.lineWidth = m.group(14).charAt(0);
                                if (m.group(15) != null) dragItem.shape = m.group(15).charAt(0);
                                // The icon text is trimmed; the other overrides are stored as
                                // written.
                                if (m.group(16) != null) dragItem.icon = m.group(16).trim();
                                baseindex++;

                            }
                            break;
                    }
                }
            }
        }

        // For drag maps the first base item spreads the cloze region. An empty map gets a
        // TAP_TO_EDIT placeholder, so it is never left empty.
        if (imageType == 2) {

            if (hasItems()) {
                mBaseItems.get(0).spreadClozeRegion();
            } else {  // empty drag map: add a placeholder item

                addDragItem(LabelItem.TAP_TO_EDIT, "", -1f, ' ', "", false, "");
            }
        }

        // Runs after all lines so that every parameter and item is already known.
        setEffectiveBG();

        rebuildItems();
    }

}
