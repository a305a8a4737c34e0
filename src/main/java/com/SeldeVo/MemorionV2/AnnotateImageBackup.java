/*
 * Parses a line-based description of an annotated image into item lists, lays the items out around
 * the scaled image, and renders either an editor or preview Bitmap or SVG text. An image is
 * described by a file name plus either labels that point at percent positions or rectangular
 * occlusion boxes. parseInit fills four side lists, and rebuildItems joins them into mItems in
 * left, right, top, bottom order. draw walks mItems twice: once to size the borders from the
 * measured tag text, once to place and paint each item. Each setter and each add, remove or
 * relocate call first snapshots the serialized text into history; the option setters then
 * serialize with rebuildInit and parse the result again, so the text form holds the whole state.
 * Touch handling runs selectItemAt, positionSelectedItem and then addNullLabelAtDragPos or
 * relocateSelectedLabelToDragPos, which read the pixel positions the last draw stored on the items
 * and in the layout fields.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class AnnotateImageBackup extends AnnotateImage {

    /**
     * Pixel bounds of the drawn image inside the canvas: imX/imY are its top-left corner and
     * imX2/imY2 its bottom-right corner. The layout pass of draw sets them, and hit testing and
     * drag positioning read them.
     */
    int imX, imX2, imY, imY2;
    /**
     * Space in pixels reserved on each side of the image for tags, margins, the occlusion bar and
     * cloze borders. draw first fills these with the widest or tallest tag on each side, then
     * turns them into the final border sizes.
     */
    int bLeft, bRight, bTop, bBottom;
    /**
     * Running per-side counters used while draw places items. Each counter picks the next evenly
     * spaced slot on its side, and all four are reset to zero at the start of every draw.
     */
    int iLeft, iRight, iTop, iBottom;
    /**
     * Number of items on each side. rebuildItems and the drawn-label helpers set them from the
     * side lists, and draw recounts them from mItems, so a placeholder label takes one slot.
     */
    int nLeft, nRight, nTop, nBottom;

    private final int DEFAULT_FONT_SIZE = 18;

    /**
     * Flat list in left, right, top, bottom order, built from the four side lists below, which own
     * the items. Drawing, serializing, label numbering and hit testing all iterate it, so its
     * order decides output order and label numbers.
     */
    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mLItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mRItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mTItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mBItems = new ArrayList<>();

    public String initStr;

    private String mLineColor;
    private String mBoxColor;
    private String mHighlightColor;
    private String mHighlightTextColor;
    private String mBackgroundColor;
    private boolean mLineColorSet = false;
    private boolean mBoxColorSet = false;
    private boolean mHighlightColorSet = false;
    private boolean mBackgroundColorSet = false;

    public String mFilename = "";
    public boolean mFilenameSet = false;
    /**
     * Lines of the init text that are neither options nor items, such as comments and rejected
     * options. rebuildInit replays them verbatim at the top of its output.
     */
    private String extraInit = "";

    /**
     * Size of the loaded bitmap in pixels. draw maps it into the computed image rectangle and
     * takes the aspect ratio from it.
     */
    private int bmpHeight = 100;
    private int bmpWidth = 100;

    /**
     * Layout results of draw. They start at 1, so the pixel-to-percent divisions in
     * positionSelectedItem do not divide by zero before the first draw.
     */
    int imWidth = 1;
    int imHeight = 1;
    int svgWidth = 1;
    int svgHeight = 1;
    int svgMaxHeight = 1;
    public String svgText = "";
    String fontColor = "black";
    String mFontColor = "";
    String fontHighlightColor = "white";
    boolean nightMode = false;
    String lineType = "--";
    int lineWidth = 2;
    String fontStyle = "normal";
    private int fontSize;
    public int mFontSizeDp;
    public boolean mFontSizeDpSet;

    /**
     * Share of the available width used by the SVG in portrait. Landscape defaults to half of it
     * unless set explicitly, e.g. 90 gives 45.
     */
    int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet = false;
    int mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
    boolean mSvgWidthLandscapePercentSet = false;

    float sf = 1.0f; // scale factor
    Bitmap bmp = null;

    /**
     * Positions of the horizontal and vertical resize handles of a selected occlusion box, set
     * when draw paints them. Null means no handles are shown, and selectItemAt only tests handles
     * while resizeH is set.
     */
    Point resizeH = null;
    Point resizeV = null;
    /**
     * Which handle, if any, the current touch grabbed. draw uses it to let that handle follow the
     * raw touch coordinate.
     */
    int resizeMode = RM_NONE;

    static int RM_NONE = 0;
    static int RM_HOR = 1;
    static int RM_VER = 2;

    /**
     * The selected item, shared between touch handling and drawing. itemReselected becomes true
     * when a touch selects the item that was already selected.
     */
    public AnnotateItem selectedItem = null;
    public boolean itemReselected = false;

    /**
     * Extra pixels added to a side's border when a label on that side carries a cloze marker, so
     * the frame drawn around the tag fits. parseInit sets them and draw adds them to the border
     * widths.
     */
    int clozeLBorder = 0;
    int clozeRBorder = 0;
    int clozeTBorder = 0;
    int clozeBBorder = 0;

    /**
     * Undo stack of full init-text snapshots. The newest entry is last, and undoLastAction parses
     * and pops it.
     */
    public ArrayList<String> history = new ArrayList<>();
    private String mInit = "";
    /**
     * When true, draw returns a cached preview bitmap for identical init text instead of laying
     * out again.
     */
    private boolean mUsePreviewMap = false;
    /**
     * Cached preview found in sPreviewMap for this text, returned by draw as it is.
     */
    private Bitmap mCurrResultBitmap = null;

    /**
     * Rebuilds the state from the init text. It resets the colors, line style, font-size flag,
     * file flag and extraInit to defaults, then reads the text line by line. Lines starting with
     * '-' are options, lines starting with ';' are kept as comments, and other lines are parsed as
     * label or occlusion items or else kept verbatim. Option values that fail to parse are kept as
     * '; ?' comment lines, so rebuildInit writes them back.
     */
    private void parseInit(String init, String path, float SF) {
        mPath = path;
        // sf scales every pixel size derived later: font size, line width, cloze borders and
        // handle sizes.
        sf = SF;

        // Fresh lists are made rather than clearing the old ones, so item objects from an earlier
        // parse are no longer in any list.
        mItems = new ArrayList<>();
        mLItems = new ArrayList<>();
        mRItems = new ArrayList<>();
        mBItems = new ArrayList<>();
        mTItems = new ArrayList<>();

        String[] lines = init.split("\n");

        mLineColor = "blue";
        mBoxColor = "gray";
        mHighlightColor = "#ff8000";
        mHighlightTextColor = "white";
        mBackgroundColor = "";
        mFontColor = "";
        lineType = "--";
        lineWidth = 2;
        fontStyle = "normal";

        extraInit = "";
        mHighlightColorSet = false;
        mBackgroundColorSet = false;
        mLineColorSet = false;
        mBoxColorSet = false;
        mFontSizeDpSet = false;
        mFilenameSet = false;

        // Occlusion items are numbered in reading order starting at 1; label items do not use this
        // counter.
        int occludeNo = 1;
        clozeLBorder = clozeRBorder = clozeTBorder = clozeBBorder = 0;
        for (String line : lines) {
            if (line.startsWith("-")) {
                if (line.startsWith("-im:")) {
                    // An empty name is kept only as a '; ?' comment, and no image is loaded for
                    // it.
                    mFilename = line.substring(4).trim();
                    if (mFilename.isEmpty()) {
                        extraInit += "; ?" + line + "\n";
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        String filename = "";
                        // Resolves the image path. A name already under the storage root is used
                        // as is. A name containing '/' is taken relative to the storage root, with
                        // one separator inserted if missing. A bare file name is looked up in the
                        // card folder mPath. E.g. "img/a.png" becomes root + "/img/a.png", and
                        // "a.png" becomes mPath + "/a.png".
                        if (mFilename.startsWith(Settings.mSdPath)) {
                            filename = mFilename;
                        } else {
                            if (mFilename.contains("/"))
                                filename = Settings.mSdPath + (mFilename.startsWith("/") ? "" : "/") + mFilename;
                            else
                                filename = mPath + "/" + mFilename;
                        }
                        bmp = BitmapFactory.decodeFile(filename, options);
                        // When decoding fails, a blank 100 by 100 bitmap is used, so bmpWidth and
                        // bmpHeight stay nonzero for the aspect-ratio math in draw; mFilenameSet
                        // stays false.
                        if (bmp == null) {
                            extraInit += "; ?" + line + "\n";
                            bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                        } else
                            mFilenameSet = true;
                        bmpWidth = bmp.getWidth();
                        bmpHeight = bmp.getHeight();
                    }
                } else if (line.startsWith("-width:")) {
                    try {
                        mSvgWidthPercent = Integer.parseInt(line.substring(7).trim());
                        mSvgWidthPercentSet = true;
                        // Setting the portrait width also resets the landscape width to half of
                        // it, so a '-wil:' line only takes effect when it comes after the width
                        // line. rebuildInit writes '-wi:' before '-wil:', which keeps both values
                        // across a round trip.
                        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-lineColor:")) {
                    String colorStr = line.substring(11).trim();
                    try {
                        // parseColor is called only to validate the value. It throws
                        // IllegalArgumentException for unknown names, which sends the line to
                        // extraInit and keeps the default.
                        Color.parseColor(colorStr);
                        mLineColor = colorStr;
                        mLineColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-boxColor:")) {
                    String colorStr = line.substring(10).trim();
                    try {
                        Color.parseColor(colorStr);
                        mBoxColor = colorStr;
                        mBoxColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-highlightColor:")) {
                    String colorStr = line.substring(16).trim();
                    try {
                        Color.parseColor(colorStr);
                        mHighlightColor = colorStr;
                        mHighlightColorSet = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            double colorL = Color.luminance(Color.parseColor(colorStr));
                            mHighlightTextColor = colorL > 0.5f ? "black" : "white";
                        }
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-fontSize:")) {
                    try {
                        mFontSizeDp = Integer.parseInt(line.substring(10).trim());
                        mFontSizeDpSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-wi:")) {
                    try {
                        mSvgWidthPercent = Integer.parseInt(line.substring(4).trim());
                        mSvgWidthPercentSet = true;
                        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-wil:")) {
                    try {
                        mSvgWidthLandscapePercent = Integer.parseInt(line.substring(5).trim());
                        mSvgWidthLandscapePercentSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-lc:")) {
                    String colorStr = line.substring(4).trim();
                    try {
                        Color.parseColor(colorStr);
                        mLineColor = colorStr;
                        mLineColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-bc:")) {
                    String colorStr = line.substring(4).trim();
                    try {
                        Color.parseColor(colorStr);
                        mBoxColor = colorStr;
                        mBoxColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-hc:")) {
                    String colorStr = line.substring(4).trim();
                    try {
                        Color.parseColor(colorStr);
                        mHighlightColor = colorStr;
                        mHighlightColorSet = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            double colorL = Color.luminance(Color.parseColor(colorStr));
                            mHighlightTextColor = colorL > 0.5f ? "black" : "white";
                        }
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-bg:")) {
                    String colorStr = line.substring(4).trim();
                    try {
                        Color.parseColor(colorStr);
                        mBackgroundColor = colorStr;
                        mBackgroundColorSet = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            double colorL = Color.luminance(Color.parseColor(colorStr));
                            mFontColor = colorL > 0.5f ? "black" : "white";
                        }
                    } catch (Exception e) {
                        extraInit += "; ?" + line + "\n";
                    }
                } else if (line.startsWith("-fs:")) {
                    try {
                        mFontSizeDp = Integer.parseInt(line.substring(4).trim());
                        mFontSizeDpSet = true;
                    } catch (NumberFormatException e) {
                        extraInit += "; ?" + line + "\n";
                    }
                }
            } else if (line.startsWith(";")) {
                extraInit += line + "\n";
            } else {
                // A line is tested against the label pattern first; the occlusion pattern is tried
                // only when that fails.
                Matcher labelMatcher = Constants.LABEL_IMAGE_LINE_PATTERN.matcher(line);
                if (labelMatcher.find()) {
                    String tag = labelMatcher.group(2);
                    int targetXpc = Integer.parseInt(labelMatcher.group(3));
                    int targetYpc = Integer.parseInt(labelMatcher.group(4));
                    String loc = labelMatcher.group(5);
                    String modify = "";
                    if (labelMatcher.group(6) != null)
                        modify = labelMatcher.group(6);
                    // The text around the item is kept with the marker '°°' where the item body
                    // was, followed by the modifier. rebuildInit can then write the line back with
                    // only the body regenerated. E.g. prefix "A " with modifier "■" gives "A °°■".
                    String surroundings = labelMatcher.group(1) + "°°" + modify;
                    // A label without a side letter goes to the left side.
                    if (loc == null)
                        loc = "l";

                    // A modifier starting with '■' or '□' marks the label as a cloze. '■' also
                    // hides the tag as "[...]" padded with non-breaking spaces, while '□' keeps
                    // the tag text.
                    boolean addBorder = modify.startsWith("■") || modify.startsWith("□");
                    if (addBorder) {
                        hasLabelHighlight = true;
                        if (modify.startsWith("■"))
                            tag = "\u00A0\u00A0[...]\u00A0\u00A0";
                    }

                    // The cloze border is 6*sf pixels, e.g. 12 at sf 2, and the bottom side gets
                    // 7/5 of it, 16 in the same case. Only the first letter of loc decides which
                    // side list receives the label.
                    int lb = Math.round(sf * 6);
                    LabelItem labelItem = new LabelItem(this, tag, targetXpc, targetYpc, loc, 0, surroundings,modify);
                    switch (loc.charAt(0)) {
                        case 'l':
                            mLItems.add(labelItem);
                            if (addBorder) clozeLBorder = lb;
                            break;
                        case 'r':
                            mRItems.add(labelItem);
                            if (addBorder) clozeRBorder = lb;
                        break;
                        case 't':
                            mTItems.add(labelItem);
                            if (addBorder) clozeTBorder = lb;
                            break;
                        case 'b':
                            mBItems.add(labelItem);
                            if (addBorder) clozeBBorder = 7 * lb / 5;
                            break;
                    }
               } else {
                    Matcher occludeMatcher = Constants.OCCLUDE_IMAGE_LINE_PATTERN.matcher(line);
                    if (occludeMatcher.find()) {
                        int targetXpc = Integer.parseInt(occludeMatcher.group(2));
                        int targetYpc = Integer.parseInt(occludeMatcher.group(3));
                        int targetWidthPc = Integer.parseInt(occludeMatcher.group(4));
                        int targetHeightPc = Integer.parseInt(occludeMatcher.group(5));
                        String tag = occludeMatcher.group(7);
                        String modify = "";
                        if (occludeMatcher.group(8) != null)
                            modify = occludeMatcher.group(8);
                        boolean highlight = modify.startsWith("■");
                        String surroundings = occludeMatcher.group(1) + "°°" + modify;

                        // Occlusion boxes always go into the left list, so in mItems they come
                        // before any right, top or bottom labels.
                        OccludeItem oi= new OccludeItem(this, targetXpc, targetYpc, targetWidthPc, targetHeightPc, tag, occludeNo, surroundings, occludeMatcher.group(8));
                        mLItems.add(oi);
                        // During construction, init assigns isLabelImage after this parse, so
                        // there the constructor flag decides. Later parses from setters or undo
                        // set it to false as soon as an occlusion line is read.
                        isLabelImage = false;
                        occludeNo++;
                    } else {
                        // Lines matching neither pattern are kept verbatim so they survive a save.
                        extraInit += line + "\n";
                    }
                }
            }
        }

        // Joins the side lists into mItems and updates the side counts.
        rebuildItems();
    }

    /**
     * Serializes the state back into init text. The output holds the kept extra and comment lines
     * first, then the explicitly set options in short-key form, then one line per item in mItems
     * order. Options at their defaults produce no line, which is why each setter clears its 'Set'
     * flag when given the default.
     */
    @Override
    public String rebuildInit() {
        String init = extraInit;
        if (!mFilename.trim().isEmpty())
            init += "-im:" + mFilename + "\n";
        if (mLineColorSet)
            init += "-lc:" + mLineColor + "\n";
        if (mBoxColorSet)
            init += "-bc:" + mBoxColor + "\n";
        if (mHighlightColorSet)
            init += "-hc:" + mHighlightColor + "\n";
        if (mBackgroundColorSet)
            init += "-bg:" + mBackgroundColor + "\n";
        if (mFontSizeDpSet)
            init += "-fs:" + mFontSizeDp + "\n";
        if (mSvgWidthPercentSet)
            init += "-wi:" + mSvgWidthPercent + "\n";
        if (mSvgWidthLandscapePercentSet)
            init += "-wil:" + mSvgWidthLandscapePercent + "\n";
        for (AnnotateItem item : mItems) {
            if (item instanceof LabelItem) {
                LabelItem labelItem = (LabelItem) item;
                // The label body is the tag, a colon, then "{x, y | side}", with the slot index
                // appended when it is not negative. E.g. tag "Heart" at 40, 55 on side r with slot
                // 4 gives "Heart:{40, 55 | r4}", which replaces the '°°' marker in the kept
                // surroundings.
                init += labelItem.surroundings.replace("°°", "" + labelItem.tag +
                        ":" +
                        "{" + labelItem.targetXpc +
                        ", " + labelItem.targetYpc +
                        " | " + labelItem.loc + (labelItem.locIdx >= 0 ? labelItem.locIdx : "")
                        + "}") + "\n";
            } else {
                // The occlusion body is "{x, y | width, height}" in percents of the image; the tag
                // is not part of it.
                OccludeItem occludeItem = (OccludeItem) item;
                init += occludeItem.surroundings.replace("°°", "{" + occludeItem.targetXpc +
                        ", " + occludeItem.targetYpc +
                        " | " + occludeItem.targetWidthPc +
                        ", " + occludeItem.targetHeightPc +
                        "}") + "\n";
            }
        }
        return init;
    }

    /**
     * Each setter follows the same pattern: snapshot for undo, change the field, then serialize
     * and parse again. The option therefore also appears in the text form, and all items are
     * recreated from it. The new parse also decodes the image file again.
     */
    @Override
    public void setFilename(String filename) {
        addCurrentToHistory();
        mFilename = filename;
        parseInit(rebuildInit(), mPath, sf);
    }

    /**
     * The default of 18 is stored as unset, so no '-fs:' line is written for it.
     */
    @Override
    public void setFontSize(int fontSize) {
        final int DEFAULT_FONTSIZE = 18;
        addCurrentToHistory();
        if (fontSize != DEFAULT_FONTSIZE) {
            mFontSizeDp = fontSize;
            mFontSizeDpSet = true;
        } else mFontSizeDpSet = false;
        parseInit(rebuildInit(), mPath, sf);
    }

    @Override
    public void setLineColor(Integer color) {
        addCurrentToHistory();
        if (color != null) {
            // Converts a packed ARGB int to "#rrggbb": the mask drops alpha and the zero prefix
            // pads short hex strings. E.g. 0xff0000ff gives "ff", padded to "0000ff", then
            // "#0000ff". A null color clears the flag, so rebuildInit leaves the option out and
            // the new parse restores the default.
            String HexString = Integer.toString(color & 0xffffff, 16);
            HexString = "000000".substring(HexString.length()) + HexString;
            mLineColor = "#" + HexString;
            mLineColorSet = true;
        } else
            mLineColorSet = false;
        parseInit(rebuildInit(), mPath, sf);
    }

    @Override
    public void setBoxColor(Integer color) {
        addCurrentToHistory();
        if (color != null) {
            String HexString = Integer.toString(color & 0xffffff, 16);
            HexString = "000000".substring(HexString.length()) + HexString;
            mBoxColor = "#" + HexString;
            mBoxColorSet = true;
        } else
            mBoxColorSet = false;
        parseInit(rebuildInit(), mPath, sf);
    }

    /**
     * The matching highlight text color is not set here. It is derived during the new parse, when
     * the written '-hc:' line is read back and its luminance checked.
     */
    @Override
    public void setHighlightColor(Integer color) {
        addCurrentToHistory();
        if (color != null) {
            mHighlightColorSet = true;
            String HexString = Integer.toString(color & 0xffffff, 16);
            HexString = "000000".substring(HexString.length()) + HexString;
            mHighlightColor = "#" + HexString;
        } else mHighlightColorSet = false;
        parseInit(rebuildInit(), mPath, sf);
    }

    /**
     * Null and the default 90 both count as unset. The landscape width is then set to half, e.g.
     * 80 gives 40, and that half is what gets written if the '-wil:' flag is set.
     */
    @Override
    public void setWidth(Integer w) {
        final int DEFAULT_WIDTH = 90;
        addCurrentToHistory();
        if (w != null && w != DEFAULT_WIDTH) {
            mSvgWidthPercent = w;
            mSvgWidthPercentSet = true;
        } else {
            mSvgWidthPercent = DEFAULT_WIDTH;
            mSvgWidthPercentSet = false;
        }
        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
        parseInit(rebuildInit(), mPath, sf);
    }

    /**
     * Null and 50 count as unset: the field holds 50 and no '-wil:' line is written. If a '-wi:'
     * line is written, reading it during the new parse sets the landscape width to half the
     * portrait width.
     */
    @Override
    public void setWidthLandscape(Integer w) {
        final int DEFAULT_WIDTH = 50;
        addCurrentToHistory();
        if (w != null && w != DEFAULT_WIDTH) {
            mSvgWidthLandscapePercent = w;
            mSvgWidthLandscapePercentSet = true;
        } else {
            mSvgWidthLandscapePercent = DEFAULT_WIDTH;
            mSvgWidthLandscapePercentSet = false;
        }
        parseInit(rebuildInit(), mPath, sf);
    }


    /**
     * The font color follows the background by luminance, black on light backgrounds. Clearing the
     * background also clears it, so draw falls back to the card's default font color.
     */
    @Override
    public void setBackgroundColor(Integer color) {
        addCurrentToHistory();
        if (color != null) {
            mBackgroundColorSet = true;
            String HexString = Integer.toString(color & 0xffffff, 16);
            HexString = "000000".substring(HexString.length()) + HexString;
            mBackgroundColor = "#" + HexString;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                double colorL = Color.luminance(color);
                mFontColor = colorL > 0.5f ? "black" : "white";
            }
        } else {
            mBackgroundColor = "";
            mBackgroundColorSet = false;
            mFontColor = "";
        }
        parseInit(rebuildInit(), mPath, sf);
    }


    /**
     * Static cache shared by all instances and keyed by the complete init text, so images with
     * identical text share one preview bitmap. Entries are added only for downscaled previews, and
     * only when the cache is enabled.
     */
    public static HashMap<String, Bitmap> sPreviewMap = new HashMap<>();

    /**
     * Folder of the card, used to resolve bare image file names.
     */
    public String mPath;
    /**
     * Doubled, darkened move icon painted in the free space below the editor drawing.
     */
    Bitmap moveIcon;

    /**
     * After the base constructor, init parses the text into this class's own fields.
     */
    public AnnotateImageBackup(Context context, String init, String path, float SF, int flags) {
        super(context, init, path, SF, flags);
        // Type 1 is an occlusion image, as in AnnotateImage; the preview cache is not used.
        init(context, init, path, SF, flags != 1, false);
    }

    private int mode;
    private String modeName = "";

    /**
     * With the cache on and a hit, this returns before parsing, so no items, image or icon are
     * loaded, and draw then returns the cached bitmap. Otherwise it parses, records the mode,
     * prepares the move icon and sets the font size to 18 when no font option was given.
     */
    private void init(Context context, String init, String path, float SF, boolean isLabelImage, boolean usePreviewMap) {
        mUsePreviewMap = usePreviewMap;
        mInit = init;
        if (usePreviewMap) {
            mCurrResultBitmap = sPreviewMap.get(init);
            if (mCurrResultBitmap != null)
                return;
        }
        parseInit(init, path, SF);
        this.initStr = init;
        this.isLabelImage = isLabelImage;
        modeName = isLabelImage ? "Labelled Image" : "Occlusion Image";

        // Two steps: Tools darkens the decoded resource, then it is scaled to twice its size with
        // filtering.
        moveIcon = Tools.darkenBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_around));
        moveIcon = Bitmap.createScaledBitmap(moveIcon, moveIcon.getWidth() * 2, moveIcon.getHeight() * 2, true);

        if (!mFontSizeDpSet)
            mFontSizeDp = DEFAULT_FONT_SIZE;
    }


    /**
     * Drag state. positionSelectedItem sets dragLoc to the side letter (' ' means none),
     * dragX/dragY to the clamped point on the image edge relative to the image corner, and dragPc
     * to the position along that side in percent. While draggingLabel is true, draw keeps the
     * previous layout.
     */
    public boolean draggingLabel = false;
    public char dragLoc = ' ';
    private int dragX = 0;
    private int dragY = 0;
    private int dragPc = 0;


    private boolean isLabelImage = true;

    /**
     * Joins the snapshots with "§§§" as separator and cuts the three leading characters of the
     * first separator. One snapshot "A" gives "A"; two give "A§§§B". Snapshots must not contain
     * the separator, or restoreHistory would split them.
     */
    @Override
    public String getHistory() {
        String string = "";
        for (String str : history)
            string += "§§§" + str;
        if (string.length() > 0)
            string = string.substring(3);
        return string;
    }

    /**
     * Replaces the whole undo stack with the pieces of the joined string, in the same oldest-first
     * order that getHistory wrote them.
     */
    @Override
    public void restoreHistory(String restoreString) {
        String[] histItems = restoreString.split("§§§");
        history = new ArrayList<>();
        for (String histItem : histItems)
            history.add(histItem);
    }

    /**
     * Snapshot taken by rememberCurrentState. A later addCurrentToHistory stores this earlier
     * state instead of the current one. An empty string means no snapshot is held.
     */
    public String currentState = "";

    @Override
    public void clearCurrentState() {
        currentState = "";
    }

    @Override
    public void rememberCurrentState() {
        currentState = rebuildInit();
    }

    /**
     * Pushes the remembered snapshot if there is one, else the current serialized state.
     * currentState is not cleared here, so the same snapshot is pushed again on each call until
     * clearCurrentState runs.
     */
    @Override
    public void addCurrentToHistory() {
        if (currentState.isEmpty())
            history.add(rebuildInit());
        else
            history.add(currentState);
    }

    /**
     * Restores the newest snapshot by parsing it, then drops it. The state replaced by the undo is
     * not kept anywhere. Returns false when the stack is empty.
     */
    @Override
    public boolean undoLastAction() {
        if (history.size() > 0) {
            int index = history.size() - 1;
            String hItem = history.get(index);
            parseInit(hItem, mPath, sf);
            history.remove(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shorthand for SVG text mode at scale 1 with no file path; the returned bitmap is null in
     * that mode.
     */
    @Override
    public Bitmap draw(int svgWidth, int svgMaxHeight) {
        return draw(svgWidth, svgMaxHeight, 1, 1, "");
    }

    /**
     * Width in pixels of the resize bar along the right and bottom edges: 20*sf in the editor for
     * occlusion images, 0 otherwise. selectItemAt reuses the value from the last draw.
     */
    int occludeBarWidth = 0;

    /**
     * Set by parseInit once a label with a cloze marker is read.
     */
    boolean hasLabelHighlight = false;

    // drawMode: 0 builds the SVG text, 1 draws the editor bitmap, 2 a preview bitmap, 3 an <img> tag
    @Override
    public Bitmap draw(int svgWidth, int maxHeight, int drawMode, int previewScale, String filePath) {
        // Returns the cached bitmap before any layout when caching is on and init found one.
        Tools.tic();
        if (mUsePreviewMap && mCurrResultBitmap != null)
            return mCurrResultBitmap;

        // The editor and previews use the whole given width; SVG text uses the configured
        // percentage. E.g. 1000 at 90% gives 900, or 450 in landscape with the default 45%.
        this.svgWidth = svgWidth * ( drawMode >= 1 ? 100 : (Tools.sIsLandscape ? mSvgWidthLandscapePercent : mSvgWidthPercent)) / 100;
        svgMaxHeight = maxHeight;
        iLeft = 0;
        iRight = 0;
        iTop = 0;
        iBottom = 0;
        // Font size in pixels is the dp setting times sf, e.g. 18 dp at sf 2 gives 36.
        fontSize = Math.round(mFontSizeDp * sf);
        if (mFontColor.isEmpty()) {
            fontColor = "#" + Tools.getCardFontColor(nightMode);
        } else
            fontColor = mFontColor;

        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        Rect bounds = new Rect();
        // "Gy" spans both ascender and descender, giving a full line height. SVG output adds 30%
        // extra spacing, so 30 becomes 39.
        paint.getTextBounds("Gy", 0, 2, bounds);
        int textHeight = bounds.height() * (drawMode >= 1 ? 100: 130) / 100;

        // Stroke width scales with sf: 2 at sf 1, 4 at sf 2.
        int lineWidth = Math.round(sf * 2);
        // gap is the vertical space per side label, 1.5 line heights; lb is the padding around the
        // image, half a line height.
        int gap = textHeight * 3 / 2;
        int lb = textHeight / 2;
        // Only the editor reserves a one-line margin around the image. Only editor occlusion
        // images get the 20*sf resize bar on the right and bottom.
        int labelMargin = (drawMode == 1) ? textHeight : 0;
        occludeBarWidth = (!isLabelImage && drawMode == 1) ? Math.round(sf * 20) : 0;

        // The measurement pass below recomputes the borders and image placement. It is skipped
        // while a label is dragged, so the image and the other labels keep the positions of the
        // last full layout.
        if (!draggingLabel) {
            bBottom = bTop = bRight = bLeft = nBottom = nTop = nRight = nLeft = 0;
            for (AnnotateItem item : mItems) {

                // Tag font shrinks with tag length. The scale, in 128ths, is 128 minus the length,
                // floored at 90. A 10-character tag gets 118/128, so 36 px becomes 33; tags of 38
                // or more characters all get 90/128.
                int fontSizePc = Math.max(90, DEFAULT_FONT_SIZE * 128 / DEFAULT_FONT_SIZE - item.tag.length());
                item.fontSize = fontSize * fontSizePc >> 7;
                item.fontSizeDp = mFontSizeDp * fontSizePc >> 7;
                item.textHeight = textHeight * fontSizePc >> 7;
                paint.setTextSize(item.fontSize);
                // "//" in a tag splits it into lines. A multi-line tag is as wide as its widest
                // line and as tall as its line heights added up.
                String[] tagLines = item.tag.split("//");
                if (tagLines.length == 1) {
                    // Non-breaking spaces are measured as 'i', so the padding around a hidden
                    // cloze "[...]" adds width. The replacement keeps the string length, so the
                    // index range still matches.
                    paint.getTextBounds(item.tag.replace("\u00A0", "i"), 0, item.tag.length(), bounds);
                    item.tagWidth = bounds.width();
                    item.tagHeight = bounds.height();
                } else {
                    item.tagHeight = 0;
                    item.tagWidth = 0;
                    for (String line : tagLines) {
                        paint.getTextBounds(line, 0, line.length(), bounds);
                        item.tagWidth = Math.max(item.tagWidth, bounds.width());
                        item.tagHeight += bounds.height();
                    }
                }
                // Counts items per side and keeps the widest tag for left and right and the
                // tallest for top and bottom.
                switch (item.loc) {
                    case 'l':
                        nLeft++;
                        bLeft = Math.max(bLeft, item.tagWidth);
                        break;
                    case 'r':
                        nRight++;
                        bRight = Math.max(bRight, item.tagWidth);
                        break;
                    case 't':
                        nTop++;
                        bTop = Math.max(bTop, item.tagHeight);
                        break;
                    case 'b':
                        nBottom++;
                        bBottom = Math.max(bBottom, item.tagHeight);
                        break;
                }
            }

            // Outside the editor, occlusion images reserve no label space at all.
            if (drawMode != 1 && !isLabelImage)
                bBottom = bTop = bRight = bLeft = 0;

            // The left border is the widest left tag scaled by fontSize/textHeight, at least twice
            // the margin, plus the cloze border. E.g. a width of 80 with font 36 and text height
            // 30 gives 96. The right side gets no minimum margin outside the editor or for
            // occlusion images, but it adds the occlusion bar.
            bLeft = Math.max(labelMargin * 2, bLeft * fontSize / textHeight) + clozeLBorder;

            int labelSpaceR = (drawMode != 1 || !isLabelImage) ? 0 : labelMargin * 2;
            bRight = Math.max(labelSpaceR, bRight * fontSize / textHeight);

            bRight = bRight + occludeBarWidth + clozeRBorder;

            // Top and bottom use the tallest tag only when that side has labels, plus the margin.
            // The bottom also holds the occlusion bar.
            bTop = (nTop > 0 ? bTop : 0) + labelMargin + clozeTBorder;
            bBottom = (nBottom > 0 ? bBottom : 0) + labelMargin + occludeBarWidth + clozeBBorder;

            // Height needed to stack the side labels, 1.5 line heights each. E.g. line height 30
            // and four labels on the busier side give 180, and the canvas grows to this when the
            // image is shorter.
            int bSide = (gap) * Math.max(nLeft, nRight);

            // Image width is what remains after both borders and the padding lb on each side. Its
            // height follows the bitmap's aspect ratio, e.g. 600 wide for an 800 by 400 bitmap
            // gives 300.
            int innerSvgWidth = this.svgWidth - bLeft - bRight - 2 * lb;

            imWidth = innerSvgWidth;

            imHeight = bmpHeight > 0 ? innerSvgWidth * bmpHeight / bmpWidth : 100;

            // If the image is too large vertically, reduce horizontal size (and adapt LEFT and RIGHT borders)
            if (drawMode == 1 && imHeight + bTop + bBottom > svgMaxHeight) {
                imHeight = svgMaxHeight - (bTop + bBottom);
                // E.g. with a maximum height of 800 and 100 for top plus bottom, a 900-high image
                // becomes 700. Its width shrinks by the same ratio, and half the saved width goes
                // to each side border, so the image stays centered.
                int imWidthNew = imHeight * bmpWidth / bmpHeight;
                bLeft += (innerSvgWidth - imWidthNew) / 2;
                bRight += (innerSvgWidth - imWidthNew) / 2;
                imWidth = imWidthNew;
            }

            // The image sits inside the borders with lb padding. svgHeight covers the borders, the
            // padding and the taller of the image and the side-label stack.
            imX = this.bLeft + lb;
            imY = this.bTop + lb;
            imX2 = imX + imWidth;
            imY2 = imY + imHeight;

            svgHeight = this.bTop + Math.max(imHeight, bSide) + this.bBottom + 2 * lb;
        }

        Bitmap svgBitmap;
        Canvas canvas;
        if (drawMode >= 1) {
            // The editor bitmap always has the full maximum height, leaving room below the drawing
            // for the move icon and the width notes; previews are cut to svgHeight.
            svgBitmap = Bitmap.createBitmap(this.svgWidth, drawMode == 1 ? svgMaxHeight : svgHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(svgBitmap);
            // An explicit background fills the bitmap in every mode. Without one, only the editor
            // gets a plain night or day fill, and previews keep the transparent pixels of a new
            // ARGB bitmap.
            if (mBackgroundColorSet) {
                canvas.drawColor(Color.parseColor(mBackgroundColor));
            } else {
                if (drawMode == 1)
                    canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
            }
            if (bmp != null) {
                Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
                Rect dst = new Rect(imX, imY, imX2, imY2);
                canvas.drawBitmap(bmp, src, dst, paint);
            }

            // The move icon appears only when the free strip below the drawing is taller than two
            // icons, and it is centered in that strip.
            if (svgMaxHeight - svgHeight > 2 * moveIcon.getHeight()) {
                canvas.drawBitmap(moveIcon, (this.svgWidth - moveIcon.getWidth()) / 2, (svgMaxHeight + svgHeight - moveIcon.getHeight()) / 2, paint);
            }
        } else {
            svgBitmap = null;
            canvas = null;
        }

        // Second pass: places each item and stores its pixel positions on it for hit testing, then
        // either paints it on the canvas or appends SVG elements to itemsSVG.
        String itemsSVG = "";
        int tagX = 0, tagY = 0;
        int linkLineX = 0, linkLineY = 0, linkCX = 0;
        Paint.Align tagAlign = Paint.Align.LEFT;

        // Label numbers shown in the editor follow mItems order, so left labels are numbered
        // first.
        int number = 1;
        for (AnnotateItem item : mItems) {
            String line1 = item.tag;
            String[] tagLines = line1.split("//");
            int lineCount = tagLines.length;
            String color = mLineColor;
            int lineWidth2 = lineWidth;
            String bold = "normal";
            // A tag starting with "**" is drawn bold, without the stars, with a doubled line in
            // the highlight color. A tag containing "…" gets a thin gray line instead.
            if (line1.startsWith("**")) {
                line1 = line1.substring(2);
                bold = "bold";
                lineWidth2 = lineWidth * 2;
                color = mHighlightColor;
            } else if (line1.contains("…")) {
                lineWidth2 = lineWidth / 2;
                color = "#808080";
            }

            // Selected items and the active cloze are outlined in the highlight color, others in
            // the box color.
            String clrBoxStroke = (item.isSelected || item.isActiveCloze) ? mHighlightColor : mBoxColor;

            switch (item.loc) {
                case 'l':
                    tagX = this.bLeft;
                    linkCX = tagX - item.tagWidth / 2;
                    linkLineX = lb / 2 + tagX;
                    // With fewer than three labels on a side and a stored slot index, a label sits
                    // in one of ten fixed slots centered at 5%, 15% ... 95%; slot 4 is at 45% of
                    // the image height. Otherwise the side's labels are spread evenly, e.g. the
                    // second of four sits at 3/8 of the height. Occlusion images always spread
                    // evenly.
                    if (nLeft < 3 && item.locIdx >= 0 && isLabelImage)
                        tagY = imY + imHeight * (item.locIdx * 2 + 1) / 2 / 10 + item.tagHeight / 2;
                    else
                        tagY = imY + imHeight * (iLeft * 2 + 1) / 2 / nLeft + item.tagHeight / 2;
                    linkLineY = tagY - item.tagHeight / 2;
                    tagAlign = Paint.Align.RIGHT;
                    iLeft++;
                    break;
                case 'r':
                    // Right tags start at the inner edge of the right border and are left-aligned;
                    // their link line starts half the padding further in.
                    tagX = this.svgWidth - this.bRight;
                    linkCX = item.tagWidth / 2 + tagX;
                    linkLineX = tagX - lb / 2;
                    if (nRight < 3 && item.locIdx >= 0 && isLabelImage)
                        tagY = imY + imHeight * (item.locIdx * 2 + 1) / 2 / 10 + item.tagHeight / 2;
                    else
                        tagY = imY + imHeight * (iRight * 2 + 1) / 2 / nRight + item.tagHeight / 2;
                    linkLineY = tagY - item.tagHeight / 2;
                    tagAlign = Paint.Align.LEFT;
                    iRight++;
                    break;
                case 't':
                    if (nTop < 3 && item.locIdx >= 0 && isLabelImage)
                        tagX = imX + imWidth * (item.locIdx * 2 + 1) / 2 / 10;
                    else
                        tagX = imX + imWidth * (iTop * 2 + 1) / 2 / nTop;
                    tagY = this.bTop;
                    linkLineY = lb / 2 + tagY;
                    tagAlign = Paint.Align.CENTER;
                    iTop++;
                    linkCX = tagX;
                    linkLineX = linkCX;
                    break;
                case 'b':
                    if (nBottom < 3 && item.locIdx >= 0 && isLabelImage)
                        tagX = imX + imWidth * (item.locIdx * 2 + 1) / 2 / 10;
                    else
                        tagX = imX + imWidth * (iBottom * 2 + 1) / 2 / nBottom;
                    // Bottom tags hang below the image, with the baseline one tag height plus the
                    // padding below its lower edge; the link line starts halfway into that
                    // padding.
                    tagY = imY2 + item.tagHeight + lb;
                    linkLineY = imY2 + lb / 2;
                    tagAlign = Paint.Align.CENTER;
                    iBottom++;
                    linkCX = tagX;
                    linkLineX = linkCX;
                    break;
            }

            // A placeholder still moves its side's counter on above, so it takes a slot and the
            // other labels make room, but nothing is drawn for it and no positions are stored.
            if (item.tag.equals(AnnotateItem.DUMMY))
                continue;

            // Target percents become pixels inside the drawn image, e.g. 25% of a 400-wide image
            // at imX 50 gives 150.
            int targetX = imX + imWidth * item.targetXpc / 100;
            int targetY = imY + imHeight * item.targetYpc / 100;

            // selectItemAt and the drag preview measure against these stored positions;
            // tagCX/tagCY is the visual center of the tag.
            item.targetX = targetX;
            item.targetY = targetY;
            item.tagX = tagX;
            item.tagY = tagY;
            item.tagCX = linkCX;
            item.tagCY = tagY - (item.tagHeight / 2);

            if (drawMode >= 1) {
                paint.setTextSize(item.fontSize);

                // The highlight plate is built in tag-local coordinates according to the
                // alignment: right-aligned for left tags, centered for top and bottom. It is then
                // moved to the baseline and grown by 7*sf on every side, and text on it uses the
                // highlight text color.
                if (item.isSelected || (item.isActiveCloze && isLabelImage)) {
                    Rect selectRect = new Rect();
                    switch (item.loc) {
                        case 'l':
                            selectRect.set(-item.tagWidth, -item.tagHeight, 0, 0);
                            break;
                        case 't':
                            selectRect.set(-item.tagWidth / 2, -item.tagHeight, item.tagWidth / 2, 0);
                            break;
                        case 'r':
                            selectRect.set(0, -item.tagHeight, item.tagWidth, 0);
                            break;
                        case 'b':
                            selectRect.set(-item.tagWidth / 2, -item.tagHeight, item.tagWidth / 2, 0);
                            break;
                    }
                    selectRect.offset(tagX, tagY);
                    selectRect.inset(-Math.round(7 * sf), -Math.round(7 * sf));
                    RectF selectRectF = new RectF(selectRect);
                    paint.setColor(Color.parseColor(mHighlightColor));
                    canvas.drawRoundRect(selectRectF, 7 * sf, 7 * sf, paint);
                    paint.setColor(Color.parseColor(mHighlightTextColor));

                } else {
                    paint.setColor(Color.parseColor(fontColor));
                }
                paint.setTextAlign(tagAlign);

                // Multi-line tags stack upward from the baseline: the last line sits at tagY, and
                // the first line sits lineCount-1 line heights above it.
                for (int pY = lineCount - 1; pY >= 0; pY--) {
                    canvas.drawText(tagLines[lineCount - 1 - pY], tagX, tagY - item.textHeight * pY, paint);
                }

                if (item instanceof LabelItem) {
                    paint.setColor(Color.parseColor(color));
                    paint.setStrokeWidth(lineWidth2);
                    canvas.drawLine(linkLineX, linkLineY, item.targetX, item.targetY, paint);

                    // The editor adds a small "#n" below the center of each label, on a mostly
                    // opaque backdrop in the canvas color.
                    if (drawMode == 1) {
                        paint.setTextSize(10 * sf);
                        paint.setTextAlign(Paint.Align.CENTER);
                        Rect bounds2 = new Rect();
                        String num = "#" + number++;
                        paint.getTextBounds(num, 0, num.length(), bounds2);
                        bounds2.offsetTo(linkCX - bounds2.width() / 2, bounds2.height() / 2 + tagY);
                        bounds2.inset(-Math.round(sf), -Math.round(sf));
                        paint.setColor(nightMode ? Color.BLACK : Color.WHITE);
                        paint.setAlpha(220);
                        canvas.drawRect(bounds2, paint);
                        paint.setAlpha(255);
                        paint.setColor(Color.parseColor(fontColor));
                        canvas.drawText(num, linkCX, tagY + 10 * sf, paint);
                    }
                } else {
                    // Occlusion boxes are centered on their target, and the outline rectangle
                    // reaches half a line width beyond the box on each side. Selected boxes and
                    // the back of the active cloze show only that outline. Other boxes get a faint
                    // gray outline and a solid fill, with "[...]" on the front of the active
                    // cloze.
                    paint.setColor(Color.parseColor(clrBoxStroke));
                    OccludeItem occ = (OccludeItem) item;
                    int boxWidth = occ.targetWidthPc * imWidth / 100;
                    int boxHeight = occ.targetHeightPc * imHeight / 100;
                    Rect selRect = new Rect(item.targetX - (boxWidth / 2) - (lineWidth / 2),
                            item.targetY - (boxHeight / 2) - (lineWidth / 2),
                            item.targetX + (boxWidth / 2) + (lineWidth / 2),
                            item.targetY + (boxHeight / 2) + (lineWidth / 2));
                    paint.setStrokeWidth(lineWidth);
                    if (item.isSelected || item.isActiveClozeBack) {
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(selRect, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.GRAY);
                        paint.setAlpha(64);
                        canvas.drawRect(selRect, paint);
                        paint.setColor(Color.parseColor(clrBoxStroke));
                        paint.setAlpha(255);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(new Rect(item.targetX - (boxWidth / 2),
                                item.targetY - (boxHeight / 2),
                                item.targetX + (boxWidth / 2),
                                item.targetY + (boxHeight / 2)), paint);
                        if (item.isActiveClozeFront) {
                            paint.setColor(Color.parseColor(fontHighlightColor));
                            paint.setTextSize(item.fontSize * 4 / 3);
                            paint.setFakeBoldText(true);
                            paint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText("[...]", item.targetX, item.targetY + (fontSize * 2 / 3), paint);
                            paint.setFakeBoldText(false);
                        }
                    }

                    // Editor caption with the tag, such as "#2", at the box's lower left. Normally
                    // it sits inside the box on a white plate; when the box is selected it goes
                    // just below the box in the highlight color.
                    if (drawMode == 1) {
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);

                        // Label Tag
                        Rect tagRect = new Rect();
                        paint.setTextSize(10 * sf);
                        paint.setTextAlign(Paint.Align.LEFT);
                        if (!item.isSelected) {
                            paint.getTextBounds(line1, 0, line1.length(), tagRect);
                            tagRect.offset(selRect.left + 2 * lineWidth, Math.round(selRect.bottom - 5 * sf));
                            tagRect.inset(-(int) Math.ceil(sf), -(int) Math.ceil(sf));
                            canvas.drawRect(tagRect, paint);
                        }
                        paint.setColor(Color.parseColor(item.isSelected ? mHighlightColor : fontColor));

                        int yShift = -2 * lineWidth;
                        if (item.isSelected)
                            yShift = (int) (14 * sf);

                        canvas.drawText(line1, selRect.left + 2 * lineWidth, selRect.bottom + yShift, paint);
                        paint.setTextSize(item.fontSize);
                    }
                }


                // A selected label gets a circle at its target. A selected occlusion box gets two
                // handles in the resize bar, at the bottom center and the right center, and their
                // positions are kept for hit testing.
                if (item.isSelected) {
                    paint.setColor(Color.parseColor(mHighlightColor));
                    if (item instanceof LabelItem) {
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(item.targetX, item.targetY, 10 * sf, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        paint.setColor(Color.parseColor(mHighlightColor));
                        paint.setStyle(Paint.Style.FILL);
                        resizeH = new Point(this.svgWidth / 2, svgHeight - occludeBarWidth / 2);
                        resizeV = new Point(this.svgWidth - occludeBarWidth / 2, svgHeight / 2);
                        // While resizing, the grabbed handle follows the raw touch coordinate
                        // along its bar. Without a resize, both handles are drawn with
                        // double-headed arrows.
                        if (resizeMode == RM_HOR) {
                            canvas.drawCircle(Tools.sCurrRawX, resizeH.y, occludeBarWidth / 3, paint);
                        } else if (resizeMode == RM_VER) {
                            canvas.drawCircle(resizeV.x, Tools.sCurrRawY, occludeBarWidth / 3, paint);
                        } else if (resizeMode == RM_NONE) {
                            canvas.drawCircle(resizeH.x, resizeH.y, occludeBarWidth / 3, paint);
                            canvas.drawCircle(resizeV.x, resizeV.y, occludeBarWidth / 3, paint);
                            Path path = new Path();
                            // The arrow unit is a third of the bar width, e.g. 13 for a bar of 40.
                            // Each arrow is a three-unit shaft with a small triangular head, drawn
                            // on both sides of each handle.
                            int da = occludeBarWidth / 3;
                            paint.setStyle(Paint.Style.STROKE);
                            path.moveTo(resizeH.x - 3 * da, resizeH.y);
                            path.rLineTo(-3 * da, 0);
                            path.rLineTo(da, -da / 2);
                            path.rLineTo(0, da);
                            path.rLineTo(-da, -da / 2);
                            path.rMoveTo(9 * da, 0);
                            path.rLineTo(3 * da, 0);
                            path.rLineTo(-da, -da / 2);
                            path.rLineTo(0, da);
                            path.rLineTo(da, -da / 2);
                            path.moveTo(resizeV.x, resizeV.y - 3 * da);
                            path.rLineTo(0, -3 * da);
                            path.rLineTo(-da / 2, da);
                            path.rLineTo(da, 0);
                            path.rLineTo(-da / 2, -da);
                            path.rMoveTo(0, 9 * da);
                            path.rLineTo(0, 3 * da);
                            path.rLineTo(-da / 2, -da);
                            path.rLineTo(da, 0);
                            path.rLineTo(-da / 2, da);
                            canvas.drawPath(path, paint);
                            paint.setStyle(Paint.Style.FILL);
                        }
                    }
                }

                paint.setTextSize(fontSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor(fontColor));
                paint.setTextAlign(Paint.Align.LEFT);

                // Explicit width settings are written as text in the area below the drawing.
                if (mSvgWidthPercentSet) {
                    canvas.drawText("Width: " + mSvgWidthPercent + "%", 10, svgHeight + 2 * fontSize, paint);
                }

                if (mSvgWidthLandscapePercentSet) {
                    canvas.drawText("Landscape: " + mSvgWidthLandscapePercent + "%", 10, svgHeight + 3 * fontSize, paint);
                }

            } else { // Render SVG
                if (item instanceof LabelItem) {
                    // The SVG text anchor matches the canvas alignment: end for left tags, start
                    // for right tags, middle otherwise.
                    String tagAnchor = item.loc == 'l' ? "end" :
                            item.loc == 'r' ? "start" :
                                    "middle";

                    String useFontColor = fontColor;
                    String mClr = null;

                    // In SVG output, an active cloze label, front or back, switches to highlight
                    // colors and a doubled link line, and gets a rounded plate behind its text.
                    if (item.modify != null) {
                        if (item.isActiveClozeFront) {
                            mClr = mHighlightColor;
                            lineWidth2 = lineWidth * 2;
                            useFontColor = mHighlightTextColor;
                            color = mClr;
                        } else if (item.isActiveClozeBack) {
                            mClr = mHighlightColor;
                            lineWidth2 = lineWidth * 2;
                            useFontColor = mHighlightTextColor;
                            color = mClr;
                        }
                    }
                    // The plate is as wide as the tag, centered on the tag's midpoint and clipped
                    // at x 0. For a single line it starts one tag height above the baseline, and
                    // it is 120% of the tag height tall. Its stroke is three times the link line
                    // width.
                    if (mClr != null && !mClr.isEmpty()) {

                        itemsSVG += "  <rect " +
                                "x=\"" + (Math.max(0, linkCX - (item.tagWidth / 2))) + "\" " +
                                "y=\"" + (tagY - item.tagHeight * (lineCount + 9) / 10) + "\" " +
                                "width=\"" + (item.tagWidth) + "\" " +
                                "height=\"" + (item.tagHeight * 120 / 100) + "\" " +
                                "fill=\"" + mHighlightColor + "\" " +
                                "stroke=\"" + mHighlightColor + "\" " +
                                "stroke-width=\"" + (2 * lineWidth2 * 3/2) + "\" " +
                                "rx=\"5\" " +
                                "/>\n";
                    }

                    // Tag text is escaped for '&', '<' and '>' before it goes into the SVG. '&' is
                    // replaced first, so the entities added for the other two are not escaped
                    // again.
                    for (int pY = lineCount - 1; pY >= 0; pY--) {
                        itemsSVG += "  <text " +
                                "x=\"" + tagX + "\" " +
                                "y=\"" + (tagY - item.textHeight * pY) + "\" " +
                                "font-size=\"" + item.fontSizeDp + "\" " +
                                "text-anchor=\"" + tagAnchor + "\" " +
                                "fill=\"" + useFontColor + "\" " +
                                "font-weight=\"" + bold + "\">" +
                                tagLines[lineCount - 1 - pY].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
                                "</text>\n";
                    }
                    // The link line runs from the edge of the tag to the target point in the
                    // chosen color and width.
                    itemsSVG += "    <line " +
                            "x1=\"" + linkLineX + "\" " +
                            "y1=\"" + linkLineY + "\" " +
                            "x2=\"" + item.targetX + "\" " + "y2=\"" +
                            item.targetY + "\" " +
                            "stroke=\"" + color +
                            "\" stroke-width=\"" + lineWidth2 + "\"" +
                            "/>\n";

                } else if (item instanceof OccludeItem) {
                    OccludeItem occ = (OccludeItem) item;
                    String clrOccludeFill = mBoxColor;
                    // Box coordinates are computed from the percent values here. The outer frame
                    // is one line width larger than the box.
                    int boxX = imX + occ.targetXpc * imWidth / 100;
                    int boxY = imY + occ.targetYpc * imHeight / 100;
                    int boxWidth = occ.targetWidthPc * imWidth / 100;
                    int boxHeight = occ.targetHeightPc * imHeight / 100;
                    int frameWidth = boxWidth + lineWidth;
                    int frameHeight = boxHeight + lineWidth;
                    int frameStroke = lineWidth + 1;
                    String opacity = "0.3";
                    String clr = "white";
                    // '■' fills the box with the highlight color and labels it "[...]". '□' leaves
                    // the box unfilled and draws only a fully opaque frame in the highlight color.
                    // Without a modifier, the frame is white at 30% opacity around a box-colored
                    // fill.
                    if (occ.modify != null) {
                        if (occ.modify.startsWith("■")) {
                            clrOccludeFill = mHighlightColor;
                            frameStroke = lineWidth;
                        } else if (occ.modify.startsWith("□")) {
                            clr = mHighlightColor;
                            clrOccludeFill = "none";
                            opacity = "1";
                        }
                    }

                    // The x and y values of both rectangles are kept at 0 or more.
                    itemsSVG += "  <rect " +
                            "x=\"" + (Math.max(0, boxX - frameWidth / 2)) + "\" " +
                            "y=\"" + (Math.max(0, boxY - frameHeight / 2)) + "\" " +
                            "width=\"" + frameWidth + "\" " +
                            "height=\"" + frameHeight + "\" " +
                            "fill=\"none\" " +
                            "stroke=\"" + clr + "\" " +
                            "stroke-width=\"" + frameStroke + "\" " +
                            "stroke-opacity=\"" + opacity + "\" " +
                            "rx=\"5\" " +
                            "/>\n";


                    itemsSVG += "  <rect " +
                            "x=\"" + (Math.max(0, boxX - boxWidth / 2)) + "\" " +
                            "y=\"" + (Math.max(0, boxY - boxHeight / 2)) + "\" " +
                            "width=\"" + boxWidth + "\" " +
                            "height=\"" + boxHeight + "\" " +
                            "fill=\"" + clrOccludeFill + "\" " +
                            "stroke=\"none\" " +
                            "rx=\"5\" " +
                            "/>\n";

                    if (occ.modify != null && occ.modify.startsWith("■")) {
                        // Bracket text is 60% of the box height, at most 16, e.g. 12 for a 20 px
                        // box. The baseline drops by a third of that size to center the text
                        // vertically.
                        int fSize = Math.min(boxHeight * 6 / 10, 16);
                        itemsSVG += "  <text " +
                                "x=\"" + boxX + "\" " +
                                "y=\"" + (boxY + (fSize / 3)) + "\" " +
                                "font-size=\"" + fSize + "\" " +
                                "text-anchor=\"middle\" " +
                                "fill=\"" + mHighlightTextColor + "\" " +
                                "font-weight=\"bold\">[...]</text>\n";
                    }
                }
            }
        }

        // During a drag in the editor, a ghost of the selected tag is drawn at the drop point on
        // the chosen side, with a highlight line from that point on the image edge to the item's
        // target.
        if (drawMode == 1 && dragLoc != ' ') {
            if (selectedItem != null) {
                Point dragPt;
                int l = Math.round(2 * sf);
                switch (dragLoc) {
                    case 'l':
                        // dragPt is the text's left baseline. On the left, the tag ends one
                        // padding before the image; on the right, it starts one padding after it;
                        // on top and bottom, it is centered on the drop point.
                        dragPt = new Point(imX - selectedItem.tagWidth - lb, imY + dragY + selectedItem.fontSize / 2);
                        break;
                    case 'r':
                        dragPt = new Point(imX2 + lb, imY + dragY + selectedItem.fontSize / 2);
                        break;
                    case 't':
                        dragPt = new Point(imX + dragX - selectedItem.tagWidth / 2, imY - lb);
                        break;
                    case 'b':
                        dragPt = new Point(imX + dragX - selectedItem.tagWidth / 2, imY2 + selectedItem.fontSize + lb);
                        break;
                    default:
                        dragPt = null;
                }

                // The ghost plate spans from one font size above the baseline to a little below
                // it, padded by 2*sf.
                Rect tagRect = new Rect(dragPt.x - 2 * l, dragPt.y - selectedItem.fontSize - l,
                        dragPt.x + selectedItem.tagWidth + 2 * l, dragPt.y + l);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(lineWidth);
                paint.setAlpha(192);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(tagRect, paint);

                paint.setColor(Color.parseColor(mHighlightColor));
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(imX + dragX, imY + dragY, selectedItem.targetX, selectedItem.targetY, paint);
                canvas.drawRect(tagRect, paint);

                paint.setTextSize(selectedItem.fontSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor(fontColor));
                paint.setTextAlign(Paint.Align.LEFT);

                canvas.drawText(selectedItem.tag, dragPt.x, dragPt.y, paint);
            }
        }

        // svgText holds the result of the SVG and image-tag modes. With no image name it is only a
        // notice that names the mode.
        if (mFilename.isEmpty()) {
            svgText = "\n" + modeName + ": No image defined\n";
        } else {
            // Mode 3 yields an <img> element string pointing at filePath, with the configured
            // width percentage.
            if (drawMode == 3) {
                String imageTag = "<img src=\"file://" + filePath + "\" alt=\"No image defined\" width=\"" + mSvgWidthPercent + "%\" ";
                svgText = imageTag;
            } else {
                String header = "";
                if (mBackgroundColorSet) {
                    header += "  <rect x=\"0\" y=\"0\" width=\"100%\" height=\"100%\" fill=\"" + mBackgroundColor + "\" />\n";
                }
                // The image reference follows the same folder rule as parseInit. A file that does
                // not exist is replaced by an icon from the app assets.
                String path = mPath;
                String filename = mFilename;
                if (filename.contains("/")) {
                    path = Settings.mSdPath;
                    if (mFilename.startsWith("/"))
                        filename = mFilename.substring(1);
                }
                File file = new File(path, filename);
                if (!file.exists()) {
                    path = "file:///android_asset/Icons";
                    filename = "FileNotFoundOrDefined.png";
                }

                svgText = "<svg version=\"1.1\"\n" +
                        "  width=\"" + this.svgWidth + "\" height=\"" + svgHeight + "\"\n" +
                        "  xmlns=\"http://www.w3.org/2000/svg\">\n" +
                        header +

                        "  <image href=\"" + path + "/" + filename;

                svgText += "\" x=\"" + this.imX + "\" y=\"" + imY + "\" height=\"" + imHeight + "\" width=\"" + imWidth + "\"" +
                        "/>\n" + itemsSVG + "</svg>\n\n";
                // An image without items gets a notice appended after the SVG.
                if (mItems.size() == 0)
                    svgText += "\n" + modeName + ": No items defined\n";
            }
        }

        // Only previews are downscaled, by integer division of both sides, e.g. scale 2 turns 900
        // by 600 into 450 by 300. Only these downscaled bitmaps are put in the cache.
        if (drawMode == 2 && previewScale > 1) {
            // Decrease preview scale to reduce memory consumption
            svgBitmap = Bitmap.createScaledBitmap(svgBitmap, svgBitmap.getWidth() / previewScale, svgBitmap.getHeight() / previewScale, true);
            if (mUsePreviewMap)
                sPreviewMap.put(mInit, svgBitmap);
        }
        return svgBitmap;
    }

    /**
     * Results of the last touch-down. directTouch is true when an item was hit, and
     * touchDownInImage and touchDownBelowSvg say where the touch landed. The org* fields keep the
     * selected item's target percents, or the box size when a handle was hit.
     */
    public boolean directTouch = false;
    public boolean touchDownInImage = false;
    public boolean touchDownBelowSvg = false;
    public int orgTargetX = 0;
    public int orgTargetY = 0;
    public int orgWidth = 0;
    public int orgHeight = 0;

    // Find the item or resize handle closest to a touch at (x, y).
    @Override
    public void selectItemAt(int x, int y) {
        // Compares items and resize handles by squared pixel distance. Each item is tested at its
        // target and at sample points every 12 px along the horizontal and vertical center lines
        // of its tag, using the positions stored by the last draw.
        if (mItems.size() == 0)
            return;

        int thisDistance;
        // The start values are larger than any on-screen squared distance, so the first item
        // tested always becomes the closest.
        int closestDistance = 1000000000;
        int selectDistance = 1000000000;
        AnnotateItem closestItem = null;
        AnnotateItem selectedItem = null;
        for (AnnotateItem item : mItems) {
            thisDistance = (item.targetX - x) * (item.targetX - x) + (item.targetY - y) * (item.targetY - y);
            if (thisDistance < closestDistance) {
                closestItem = item;
                closestDistance = thisDistance;
            }
            int delta = 12;
            for (int i = -item.tagWidth / 2; i < item.tagWidth / 2; i += delta) {
                thisDistance = (item.tagCX + i - x) * (item.tagCX + i - x) + (item.tagCY - y) * (item.tagCY - y);
                if (thisDistance < closestDistance) {
                    closestItem = item;
                    closestDistance = thisDistance;
                }
            }
            for (int i = -item.tagHeight / 2; i < item.tagHeight / 2; i += delta) {
                thisDistance = (item.tagCX - x) * (item.tagCX - x) + (item.tagCY + i - y) * (item.tagCY + i - y);
                if (thisDistance < closestDistance) {
                    closestItem = item;
                    closestDistance = thisDistance;
                }
            }
        }
        // Handles are tested only after a selected occlusion box drew them. A touch anywhere in
        // the bottom bar counts as distance 0 for the horizontal handle, and anywhere in the right
        // bar for the vertical one, so either bar can be grabbed along its whole length. If a
        // handle wins, no item is selected.
        resizeMode = RM_NONE;
        if (resizeH != null && y <= svgHeight) {
            thisDistance = (resizeH.x - x) * (resizeH.x - x) + (resizeH.y - y) * (resizeH.y - y);
            if (y > svgHeight - occludeBarWidth && y < svgHeight)
                thisDistance = 0;
            if (thisDistance < closestDistance) {
                resizeMode = RM_HOR;
                closestItem = null;
                closestDistance = thisDistance;
            }
            thisDistance = (resizeV.x - x) * (resizeV.x - x) + (resizeV.y - y) * (resizeV.y - y);
            if (x > svgWidth - occludeBarWidth)
                thisDistance = 0;
            if (thisDistance < closestDistance) {
                resizeMode = RM_VER;
                closestDistance = thisDistance;
            } else
                selectedItem = closestItem;
        } else
            selectedItem = closestItem;
        // Touches below the drawing keep the huge start distance, so they never select an item.
        if (y <= svgHeight)
            selectDistance = closestDistance;
        itemReselected = false;
        if (selectedItem != null) {
            // An item is selected only within 25*sf pixels, since 625 is 25 squared; at sf 2 that
            // is 50 pixels. Selecting records its target percents as the drag origin and clears
            // any pending drag side.
            if (selectDistance < 625 * sf * sf) {
                if (selectedItem != null && selectedItem == this.selectedItem)
                    itemReselected = true;
                for (AnnotateItem item : mItems)
                    item.isSelected = false;
                selectedItem.isSelected = true;
                this.selectedItem = selectedItem;
                directTouch = true;
                orgTargetX = selectedItem.targetXpc;
                orgTargetY = selectedItem.targetYpc;
                dragLoc = ' ';
            } else
                directTouch = false;
        } else {
            // The handle branch reads the box size from the previously selected item, an occlusion
            // box, since only a selected box draws handles.
            orgWidth = ((OccludeItem) this.selectedItem).targetWidthPc;
            orgHeight = ((OccludeItem) this.selectedItem).targetHeightPc;
            directTouch = false;
            dragLoc = ' ';
        }

        // The bounds are exclusive, so a touch exactly on the image edge counts as outside.
        touchDownInImage = x > imX && x < imX + imWidth && y > imY && y < imY + imHeight;
        touchDownBelowSvg = y > svgHeight;
    }

    /**
     * Besides unselecting, this drops the resize handles, so later touches stop testing them.
     */
    @Override
    public void clearSelection() {
        for (AnnotateItem item : mItems)
            item.isSelected = false;
        directTouch = false;
        selectedItem = null;
        resizeV = null;
        resizeH = null;
    }

    /**
     * Tags occlusion boxes "#1", "#2" ... in mItems order; labels are skipped and use up no
     * numbers.
     */
    public void reIndexOccludes() {
        int number = 1;
        for (AnnotateItem item : mItems)
            if (item instanceof OccludeItem) {
                item.tag = "#" + (number++);
            }
    }

    // Determines the side and position a dragged label would be moved to.
    @Override
    public void positionSelectedItem(int x, int y) {
        // Results go into the drag fields. Touches left or right of the image are checked first,
        // so a touch beyond a corner goes to the left or right side. The position is clamped to
        // the image edge and given in percent, e.g. 100 px down a 400 px high image gives 25.
        char loc;
        int dx;
        int dy;
        int pc;

        if (x < imX) {
            loc = 'l';
            dx = 0;
            dy = Math.min(imHeight, Math.max(0, y - imY));
            pc = dy * 100 / imHeight;
            pc = Math.round(pc);
        } else if (x > imX + imWidth) {
            loc = 'r';
            dx = imWidth;
            dy = Math.min(imHeight, Math.max(0, y - imY));
            pc = dy * 100 / imHeight;
            pc = Math.round(pc);
        } else if (y < imY) {
            loc = 't';
            dx = Math.min(imWidth, Math.max(0, x - imX));
            dy = 0;
            pc = dx * 100 / imWidth;
            pc = Math.round(pc);
        } else if (y > imY + imHeight) {
            loc = 'b';
            dx = Math.min(imWidth, Math.max(0, x - imX));
            dy = imHeight;
            pc = dx * 100 / imWidth;
            pc = Math.round(pc);
        } else {
            // Inside the image: the two diagonals split it into four triangles,
            // the triangle containing the point gives the side.
            dx = x - imX;
            dy = y - imY;
            // E.g. for a 100 by 100 image, (90, 50) lies above the falling diagonal (50 < 90) but
            // below the rising one (50 is not under 10), so it goes to the right side at 50%.
            if (dy < imHeight * dx / imWidth) {
                if (dy < (imWidth - dx) * imHeight / imWidth) {
                    loc = 't';
                    pc = (dx * 100) / imWidth;
                    dy = 0;
                } else {
                    loc = 'r';
                    pc = (dy * 100) / imHeight;
                    dx = imWidth;
                }
            } else {
                if (dy < (imWidth - dx) * imHeight / imWidth) {
                    loc = 'l';
                    pc = (dy * 100) / imHeight;
                    dx = 0;
                } else {
                    loc = 'b';
                    pc = (dx * 100) / imWidth;
                    dy = imHeight;
                }
            }
        }
        // These values feed the ghost in draw and the insertion index used by
        // addNullLabelAtDragPos and relocateSelectedLabelToDragPos.
        dragLoc = loc;
        dragX = dx;
        dragY = dy;
        dragPc = pc;
    }

    /**
     * Rebuilds mItems and the side counts without the given item and leaves the side lists
     * unchanged; a null item restores the full list.
     */
    @Override
    public void removeFromDrawnLabels(AnnotateItem item) {
        mItems.clear();

        ArrayList<AnnotateItem> lItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> rItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> tItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> bItemsDrawn = new ArrayList<>();

        lItemsDrawn.addAll(mLItems);
        rItemsDrawn.addAll(mRItems);
        tItemsDrawn.addAll(mTItems);
        bItemsDrawn.addAll(mBItems);

        if (item != null) {
            lItemsDrawn.remove(item);
            rItemsDrawn.remove(item);
            tItemsDrawn.remove(item);
            bItemsDrawn.remove(item);
        }

        nLeft = lItemsDrawn.size();
        nRight = rItemsDrawn.size();
        nTop = tItemsDrawn.size();
        nBottom = bItemsDrawn.size();

        mItems.addAll(lItemsDrawn);
        mItems.addAll(rItemsDrawn);
        mItems.addAll(tItemsDrawn);
        mItems.addAll(bItemsDrawn);
    }

    /**
     * Snapshots for undo, then removes the selected item from whichever side list holds it. With
     * no selection the lists stay as they were and are only joined again.
     */
    @Override
    public void removeSelectedItem() {
        addCurrentToHistory();

        mItems.clear();

        if (selectedItem != null) {
            mLItems.remove(selectedItem);
            mRItems.remove(selectedItem);
            mTItems.remove(selectedItem);
            mBItems.remove(selectedItem);
        }

        clearSelection();

        rebuildItems();
    }

    /**
     * Side counts and mItems are always derived from the four side lists in left, right, top,
     * bottom order; call this after any change to those lists.
     */
    private void rebuildItems() {
        nLeft = mLItems.size();
        nRight = mRItems.size();
        nTop = mTItems.size();
        nBottom = mBItems.size();

        mItems.clear();
        mItems.addAll(mLItems);
        mItems.addAll(mRItems);
        mItems.addAll(mTItems);
        mItems.addAll(mBItems);
    }

    // Inserts a placeholder label at the drag position so the layout shows where the dragged label would go.
    @Override
    public void addNullLabelAtDragPos() {
        // As in removeFromDrawnLabels, only the drawn list and counts change, and the side lists
        // stay intact. dragLoc must be one of l, r, t or b, as positionSelectedItem sets it.
        AnnotateItem selectedLabel = selectedItem;
        AnnotateItem nullLabel = new LabelItem(this, AnnotateItem.DUMMY, 0, 0, " ", 0, "°°", "");

        mItems.clear();
        ArrayList<AnnotateItem> lItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> rItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> tItemsDrawn = new ArrayList<>();
        ArrayList<AnnotateItem> bItemsDrawn = new ArrayList<>();

        lItemsDrawn.addAll(mLItems);
        rItemsDrawn.addAll(mRItems);
        tItemsDrawn.addAll(mTItems);
        bItemsDrawn.addAll(mBItems);

        if (selectedLabel != null) {
            lItemsDrawn.remove(selectedLabel);
            rItemsDrawn.remove(selectedLabel);
            tItemsDrawn.remove(selectedLabel);
            bItemsDrawn.remove(selectedLabel);
        }

        ArrayList<AnnotateItem> targetList = null;
        switch (dragLoc) {
            case 'l':
                targetList = lItemsDrawn;
                break;
            case 'r':
                targetList = rItemsDrawn;
                break;
            case 't':
                targetList = tItemsDrawn;
                break;
            case 'b':
                targetList = bItemsDrawn;
                break;
        }

        // The drop index counts the new entry. With two labels already on the side, N is 3 and 50%
        // gives (3 - 1) / 2 = 1, the middle; 0% gives index 0 and 100% gives index 2.
        int N = targetList.size() + 1;

        int idx = Math.max(0, Math.min(N - 1, Math.round(((N * 2 * dragPc / 100) - 1) / 2)));
        nullLabel.loc = dragLoc;
        targetList.add(idx, nullLabel);

        nLeft = lItemsDrawn.size();
        nRight = rItemsDrawn.size();
        nTop = tItemsDrawn.size();
        nBottom = bItemsDrawn.size();

        mItems.addAll(lItemsDrawn);
        mItems.addAll(rItemsDrawn);
        mItems.addAll(tItemsDrawn);
        mItems.addAll(bItemsDrawn);
    }

    // Moves the selected label to the side and position given by the current drag location.
    @Override
    public void relocateSelectedLabelToDragPos() {
        // Snapshots, then moves the selected item to the drag side at the index derived from
        // dragPc. With no selection or no drag side it only joins the lists again.
        addCurrentToHistory();

        mItems.clear();

        AnnotateItem labelItem = selectedItem;
        if (labelItem == null || dragLoc == ' ') {
            rebuildItems();
            return;
        }

        ArrayList<AnnotateItem> targetList;

        mLItems.remove(labelItem);
        mRItems.remove(labelItem);
        mTItems.remove(labelItem);
        mBItems.remove(labelItem);

        switch (dragLoc) {
            case 'l':
                targetList = mLItems;
                break;
            case 'r':
                targetList = mRItems;
                break;
            case 't':
                targetList = mTItems;
                break;
            case 'b':
                targetList = mBItems;
                break;
            default:
                targetList = null;
        }

        int N = targetList.size() + 1;
        int idx = Math.max(0, Math.min(N - 1, Math.round(((N * 2 * dragPc / 100) - 1) / 2)));
        targetList.add(idx, labelItem);

        // The slot index stores the drop position in tenths: 50% gives (10 - 1) / 2 = 4, drawn
        // centered at 45%; 100% gives 9 and 0% gives 0.
        labelItem.locIdx = Math.max(0, Math.min(9, Math.round(((20 * dragPc / 100) - 1) / 2)));
        labelItem.loc = dragLoc;

        rebuildItems();
    }

    // Add labels and occludes
    public void addLabel(String tag, int clickX, int clickY) {
        // A new label starts on the left side and is selected, after any earlier selection is
        // cleared. The click values are passed as its target position in percent.
        addCurrentToHistory();

        clearSelection();
        LabelItem labelItem = new LabelItem(this, tag, clickX, clickY, "l", 0, "°°", "");
        labelItem.isSelected = true;
        selectedItem = labelItem;
        mLItems.add(labelItem);

        rebuildItems();
    }

    public void addOcclude(int left, int top, int width, int height) {
        addCurrentToHistory();

        clearSelection();
        // A new box is selected, carries number 1 and no tag, and is added to the left list like
        // parsed boxes.
        OccludeItem occ = new OccludeItem(this, left, top, width, height, null, 1, "°°", "");
        occ.isSelected = true;
        selectedItem = occ;
        mLItems.add(occ);

        rebuildItems();
    }

}
