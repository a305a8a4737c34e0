package com.SeldeVo.MemorionV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.ArrayList;

/**
 * Holds the annotation items plus the image-wide style defaults. Almost every setter first records
 * an undo entry, then changes fields, then rebuilds the init string and reparses it while keeping
 * the selection. Only setNightMode skips undo and the rebuild.
 */
public class AnnotateImage
{

    // the individual annotations
    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    /**
     * In drag maps, index 0 is the root and is shifted together with mItems.get(0) when
     * recentering.
     */
    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();
    /**
     * Items selected in addition to selectedItem. The setThis* methods apply to both.
     */
    protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<>();
    // the default text size
    public float mDefFontSizeDp = 18;
    /**
     * Each style field has a matching *Set flag that records whether the value was chosen or is
     * the default.
     */
    public float mFontSizeDp;
    public boolean mFontSizeDpSet;
    // the default line and border width, arrow, shape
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
    // the fill color of shapes
    protected String mShapeColor;
    public boolean mShapeColorSet = false;
    protected String mBorderColor;
    public boolean mBorderColorSet = false;
    public String mTextColor;
    public boolean mTextColorSet = false;
    public String mLineColor;
    public boolean mLineColorSet = false;
    protected String mBackgroundColor;
    public boolean mBackgroundColorSet = false;
    protected String mHighlightColor;
    public boolean mHighlightColorSet = false;
    public boolean mLineWidthSet = false;
    public boolean mBorderWidthSet = false;
    public boolean mArrowStartSet = false;
    public boolean mArrowEndSet = false;
    public boolean mLineTypeSet = false;
    public boolean mShapeSet = false;
    // the display mode for edit mode
    protected char mVisibilityMode = 'b';
    // the effective background color
    protected int mEffectiveBG = 0;
    public String mFilename = "";
    public boolean mFilenameSet = false;
    boolean nightMode = false;
    int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet = false;
    /**
     * Starts at 45, half the portrait width.
     */
    int mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
    boolean mSvgWidthLandscapePercentSet = false;
    public int bLeftSc = 0;
    public int bRightSc = 0;
    public int bTopSc = 0;
    public int bBottomSc = 0;
    public AnnotateItem selectedItem = null;
    /**
     * Drag map logic below applies only when this is 2.
     */
    public int imageType = 0;  // 2: drag map (has root map)

    /**
     * Only acts on drag maps that have items. If any margin has dropped below -1000, it shifts the
     * first item so that margin ends up 50 inside the limit. It returns true only when something
     * moved.
     */
    public boolean recenterIfDragMapAndNeeded(boolean centerOnFirst)
    {
        if (imageType != 2)
            return false;
        if (!hasItems())
            return false;

        // Example: bLeftSc = -1200 gives marginLeft = -200 and moveLeft = -250. After the shift
        // bLeftSc = -1200 + 250 = -950.
        if (bRightSc < -1000 || bLeftSc < -1000 || bTopSc < -1000 || bBottomSc < -1000)
        {
            int moveLeft = 0;
            int moveUp = 0;
            if (centerOnFirst) {
                moveLeft = 500 - mItems.get(0).targetXSc;
                moveUp = 500 - mItems.get(0).targetYSc;
            }
            else {
                if (bLeftSc < -1000)
                {
                    int marginLeft = bLeftSc + 1000;
                    moveLeft = marginLeft - 50;
                }
                // Example: bRightSc = -1100 gives moveLeft = 150, leaving bRightSc = -950. If both
                // left and right are past the limit, this value overwrites the left one.
                if (bRightSc < -1000)
                {
                    moveLeft = -1000 - bRightSc + 50;
                }
                if (bTopSc < -1000)
                {
                    int marginTop = bTopSc + 1000;
                    moveUp = marginTop - 50;
                }
                if (bBottomSc < -1000)
                {
                    moveUp = -1000 - bBottomSc + 50;
                }
            }
            // Moves only index 0, in both mItems and mBaseItems, so both lists must hold a first
            // item. Each margin then shifts opposite to the move, keeping the sum of left and
            // right (and of top and bottom) unchanged.
            mItems.get(0).targetXSc += moveLeft;
            mItems.get(0).targetYSc += moveUp;
            mBaseItems.get(0).targetXSc += moveLeft;
            mBaseItems.get(0).targetYSc += moveUp;
            bLeftSc -= moveLeft;
            bRightSc += moveLeft;
            bTopSc -= moveUp;
            bBottomSc += moveUp;
            String init = rebuildInit();
            parseInitKeepSelected(init);
            return true;
        }
        return false;
    }

    /**
     * Rotates every descendant's targetXSc/targetYSc about (0,0) by angle radians. The root passed
     * in keeps its own position. Example: (100, 0) rotated by PI/2 becomes (0, 100). Results are
     * rounded to int, so repeated rotations can drift by a unit.
     */
    public void rotateDragMap(DragMapItem root, double angle, boolean doRebuild)
    {
        for (AnnotateItem iter: root.mNodes)
        {
            DragMapItem item = (DragMapItem) iter;
            double a = Math.atan2(item.targetYSc, item.targetXSc);
            double d = Math.sqrt(item.targetYSc * item.targetYSc + item.targetXSc * item.targetXSc);
            double phi = a + angle;
            item.targetXSc = (int) Math.round(Math.cos(phi) * d);
            item.targetYSc = (int) Math.round(Math.sin(phi) * d);
            // Recursion passes false so the rebuild runs once, after the whole tree is rotated.
            rotateDragMap(item, angle, false);
        }
        if (doRebuild)
        {
            String init = rebuildInit();
            parseInitKeepSelected(init);
        }
    }

    public void setFilename(String fn)
    {
        addCurrentToUndoList();
        mFilename = fn;
        mFilenameSet = true;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setShapeColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null) {
            // Drops the alpha byte and pads the hex to six digits. Example: 0xFF00A0FF gives
            // "a0ff", then "#00a0ff". The other color setters use the same format.
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mShapeColor = "#" + "000000".substring(col.length()) + col;
            mShapeColorSet = true;
        }
        else {
            mShapeColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Needs a non-null selectedItem. The color goes to selectedItem and every item in mMultiSel.
     * Null stores "", which clears the item's own value.
     */
    public void setThisShapeColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null) {
            String col = Integer.toString(color & 0xFFFFFF, 16);
            selectedItem.shapeColor = "#" + "000000".substring(col.length()) + col;
            for (AnnotateItem item : mMultiSel) {
                item.shapeColor = "#" + "000000".substring(col.length()) + col;
            }
        }
        else
        {
            selectedItem.shapeColor = "";
            for (AnnotateItem item : mMultiSel) {
                item.shapeColor = "";
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setBorderColor(Integer color, String col)
    {
        addCurrentToUndoList();
        if (col != null)
        {
            mBorderColor = col;
            mBorderColorSet = true;
        }
        else if (color != null) {
            String colStr = Integer.toString(color & 0xFFFFFF, 16);
            mBorderColor = "#" + "000000".substring(colStr.length()) + colStr;
            mBorderColorSet = true;
        }
        else {
            mBorderColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisBorderColor(Integer color, String col)
    {
        addCurrentToUndoList();
        // A literal color string also becomes the image-wide border color. The numeric branch
        // changes only the items.
        if (col != null) {
            mBorderColor = col;
            mBorderColorSet = true;
            selectedItem.borderColor = col;
            for (AnnotateItem item : mMultiSel) {
                item.borderColor = col;
            }
        }
        else if (color != null) {
            String col2 = Integer.toString(color & 0xFFFFFF, 16);
            selectedItem.borderColor = "#" + "000000".substring(col2.length()) + col2;
            for (AnnotateItem item : mMultiSel) {
                item.borderColor = "#" + "000000".substring(col2.length()) + col2;
            }
        }
        else
        {
            selectedItem.borderColor = "";
            for (AnnotateItem item : mMultiSel) {
                item.borderColor = "";
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setLineColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null) {
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mLineColor = "#" + "000000".substring(col.length()) + col;
            mLineColorSet = true;
        }
        else {
            mLineColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisLineColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null) {
            String col = Integer.toString(color & 0xFFFFFF, 16);
            selectedItem.lineColor = "#" + "000000".substring(col.length()) + col;
            for (AnnotateItem item: mMultiSel)
            {
                item.lineColor = "#" + "000000".substring(col.length()) + col;
            }
        }
        else {
            selectedItem.lineColor = "";
            for (AnnotateItem item: mMultiSel)
            {
                item.lineColor = "";
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setTextColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null)
        {
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mTextColor = "#" + "000000".substring(col.length()) + col;
            mTextColorSet = true;
        }
        else
        {
            // Clearing the text color resets it to EQ_AUTO instead of keeping the old value.
            mTextColor = AnnotateItem.EQ_AUTO;
            mTextColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisTextColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null)
        {
            String col = Integer.toString(color & 0xFFFFFF, 16);
            selectedItem.textColor = "#" + "000000".substring(col.length()) + col;
            for (AnnotateItem item: mMultiSel)
            {
                item.textColor = "#" + "000000".substring(col.length()) + col;
            }
        }
        else
        {
            selectedItem.textColor = "";
            for (AnnotateItem item: mMultiSel)
            {
                item.textColor = "";
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setBackgroundColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null)
        {
            mBackgroundColorSet = true;
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mBackgroundColor = "#" + "000000".substring(col.length()) + col;
        }
        else {
            mBackgroundColor = "";
            mBackgroundColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setHighlightColor(Integer color)
    {
        addCurrentToUndoList();
        if (color != null) {
            mHighlightColorSet = true;
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mHighlightColor = "#" + "000000".substring(col.length()) + col;
        }
        else
        {
            mHighlightColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
        setExtraIcons();
    }

    public void setFontSize(float fontSizeDp)
    {
        setFontSize(fontSizeDp, true);
    }

    /**
     * A size of zero or below restores mDefFontSizeDp and marks the size as unset.
     */
    public void setFontSize(float fontSizeDp, boolean doAddCurrentToUndoList)
    {
        if (doAddCurrentToUndoList)
            addCurrentToUndoList();
        float mOldFontSizeDp = mFontSizeDp;
        mFontSizeDp = fontSizeDp;
        if (mFontSizeDp > 0) {
            mFontSizeDpSet = true;
        }
        else {
            mFontSizeDp = mDefFontSizeDp;
            mFontSizeDpSet = false;
        }
        // On drag maps the whole map scales by new/old size. Insetting by w*(1-f)/2 on each side
        // makes rOut's width w*f about its center. Example: w = 200, f = 1.5 gives an inset of -50
        // per side, so the width becomes 300.
        if (imageType == 2 && hasItems()) {
            float factor = mFontSizeDp / mOldFontSizeDp;
            DragMapItem rootItem = (DragMapItem) mBaseItems.get(0);
            if (rootItem.rOut != null) {
                float newWIn = rootItem.rOut.width() * (1 - factor);
                float newHIn = rootItem.rOut.height() * (1 - factor);
                rootItem.rOut.inset(newWIn / 2.0f, newHIn / 2.0f);
            }
            rootItem.scaleAllDistancesAndFontSizes(factor);
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisFontSize(float fontSizeDp)
    {
        setThisFontSize(fontSizeDp, true);
    }

    /**
     * On drag maps a negative size counts as 18 for the scale factor. Example: old -1 (treated as
     * 18), new 27, factor 1.5.
     */
    public void setThisFontSize(float fontSizeDp, boolean doAddCurrentToUndoList)
    {
        if (doAddCurrentToUndoList) {
            addCurrentToUndoList();
        }
        if (imageType == 2) {
            float oldFontSizeDp = selectedItem.fontSizeDp < 0 ? 18 : selectedItem.fontSizeDp;
            selectedItem.fontSizeDp = fontSizeDp;
            float factor = ((fontSizeDp < 0 ? 18 : fontSizeDp) / oldFontSizeDp);
            // With a multi-selection only the items in mMultiSel are scaled. The selected item is
            // scaled only when there is none.
            if (mMultiSel.isEmpty()) {
                selectedItem.fontSizeDp = fontSizeDp;
                ((DragMapItem) selectedItem).scaleAllDistancesAndFontSizes(factor);
            }
            else {
                for (AnnotateItem item : mMultiSel) {
                    item.fontSizeDp = fontSizeDp;
                    ((DragMapItem) item).scaleAllDistancesAndFontSizes(factor);
                }
            }
        }
        // Applies the size on every image type. On drag maps this repeats what the branch above
        // already set.
        selectedItem.fontSizeDp = fontSizeDp;
        for (AnnotateItem item: mMultiSel)
        {
            item.fontSizeDp = fontSizeDp;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * selectedItem always gets the width. Items in the multi-selection get it only if they are
     * vector or frame labels or drag map items.
     */
    public void setThisLineWidth(char width)
    {
        addCurrentToUndoList();
        selectedItem.lineWidth = width;
        for (AnnotateItem item: mMultiSel)
        {
            if ((item instanceof LabelItem && (((LabelItem)item).hasVector || ((LabelItem)item).isFrame))
                    || item instanceof DragMapItem)
                item.lineWidth = width;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * A space means unset and restores the default width. The other image-wide char setters follow
     * the same rule.
     */
    public void setLineWidth(char lineWidthChar)
    {
        addCurrentToUndoList();
        mLineWidthSet = lineWidthChar != ' ';
        mLineWidth = !mLineWidthSet ? mDefLineWidth : lineWidthChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Returns whether a border will show. An empty item border color defers to mBorderColor. With
     * a multi-selection, the result reflects the last qualifying item rather than selectedItem.
     */
    public boolean setThisBorderWidth(char width)
    {
        addCurrentToUndoList();
        selectedItem.borderWidth = width;
        boolean hasBorder = !selectedItem.borderColor.equals(AnnotateItem.EQ_NONE)
                && (!selectedItem.borderColor.isEmpty() || !mBorderColor.equals(AnnotateItem.EQ_NONE));
        for (AnnotateItem item: mMultiSel)
        {
            if ((item instanceof LabelItem && (((LabelItem)item).hasVector || ((LabelItem)item).isFrame))
            || item instanceof DragMapItem)
            {
                item.borderWidth = width;
                hasBorder = !item.borderColor.equals(AnnotateItem.EQ_NONE)
                        && (!item.borderColor.isEmpty() || !mBorderColor.equals(AnnotateItem.EQ_NONE));
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
        return hasBorder;
    }

    public void setBorderWidth(char borderWidthChar)
    {
        addCurrentToUndoList();
        mBorderWidthSet = borderWidthChar != ' ';
        mBorderWidth = !mBorderWidthSet ? mDefBorderWidth : borderWidthChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Arrows, line type and line parameter reach multi-selected items only if they are vector
     * labels.
     */
    public void setThisArrowStart(char arrow)
    {
        addCurrentToUndoList();
        selectedItem.arrowStart = arrow;
        for (AnnotateItem item: mMultiSel)
        {
            if (item instanceof LabelItem && ((LabelItem)item).hasVector)
                item.arrowStart = arrow;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setArrowStart(char arrowStartChar)
    {
        addCurrentToUndoList();
        mArrowStartSet = arrowStartChar != ' ';
        mArrowStart = !mArrowStartSet ? mDefArrowStart : arrowStartChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisArrowEnd(char arrow)
    {
        addCurrentToUndoList();
        selectedItem.arrowEnd = arrow;
        for (AnnotateItem item: mMultiSel)
        {
            if (item instanceof LabelItem && ((LabelItem)item).hasVector)
                item.arrowEnd = arrow;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setArrowEnd(char arrowEndChar)
    {
        addCurrentToUndoList();
        mArrowEndSet = arrowEndChar != ' ';
        mArrowEnd = !mArrowEndSet ? mDefArrowEnd : arrowEndChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisLineType(char type)
    {
        addCurrentToUndoList();
        selectedItem.lineType = type;
        for (AnnotateItem item: mMultiSel)
        {
            if (item instanceof LabelItem && ((LabelItem)item).hasVector)
                item.lineType = type;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setLineType(char lineTypeChar)
    {
        addCurrentToUndoList();
        mLineTypeSet = lineTypeChar != ' ';
        mLineType = !mLineTypeSet ? mDefLineType : lineTypeChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisLineParam(int lineParam)
    {
        addCurrentToUndoList();
        selectedItem.lineParam = lineParam;
        for (AnnotateItem item: mMultiSel)
        {
            if (item instanceof LabelItem && ((LabelItem)item).hasVector)
                item.lineParam = lineParam;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisShape(char shape)
    {
        addCurrentToUndoList();
        selectedItem.shape = shape;
        for (AnnotateItem item: mMultiSel)
        {
            // Labels with labelType above 1 keep their shape. All other items take it.
            if (!(item instanceof LabelItem) || ((LabelItem)item).labelType <= 1)
                item.shape = shape;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setShape(char shapeChar)
    {
        addCurrentToUndoList();
        mShapeSet = shapeChar != ' ';
        mShape =  !mShapeSet ? mDefShape : shapeChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisIcon(String iconText)
    {
        addCurrentToUndoList();
        selectedItem.icon = iconText;
        for (AnnotateItem item : mMultiSel) {
            item.icon = iconText;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setVisibilityMode(char mode)
    {
        addCurrentToUndoList();
        mVisibilityMode = mode;
        String init = rebuildInit();
        parseInitKeepSelected(init);
        setExtraIcons();
    }

    /**
     * Changes only the effective background and icons. It adds no undo entry and does no rebuild.
     */
    public void setNightMode(boolean isNightMode)
    {
        nightMode = isNightMode;
        setEffectiveBG();
        setExtraIcons();
    }

    /**
     * A background that Color.parseColor rejects falls back to black in night mode or white
     * otherwise, and the bad value is logged.
     */
    private void setEffectiveBG()
    {
        try {
            mEffectiveBG = (mBackgroundColorSet) ? Color.parseColor(mBackgroundColor) : nightMode ? 0xFF000000 : 0xFFFFFFFF;
        } catch (Exception e) {
            mEffectiveBG = !nightMode ? 0xFFFFFFFF : 0xFF000000;
            Tools.logProg("mBackgroundColor: " + mBackgroundColor);
            Tools.handleException(e);
        }
    }

    public void setStyle(String styleStr)
    {
        addCurrentToUndoList();
        setPrefsString(styleStr);
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Null or 90 counts as the default and clears the set flag. Any call also resets the landscape
     * width to half, e.g. 80 gives 40, without touching mSvgWidthLandscapePercentSet.
     */
    public void setWidth(Integer width)
    {
        addCurrentToUndoList();
        if (width != null && width != 90) {
            mSvgWidthPercent = width;
            mSvgWidthPercentSet = true;
        }
        else {
            mSvgWidthPercent = 90;
            mSvgWidthPercentSet = false;
        }
        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Null or 50 counts as the default and clears the set flag.
     */
    public void setWidthLandscape(Integer width)
    {
        addCurrentToUndoList();
        if (width != null && width != 50) {
            mSvgWidthLandscapePercent = width;
            mSvgWidthLandscapePercentSet = true;
        }
        else {
            mSvgWidthLandscapePercent = 50;
            mSvgWidthLandscapePercentSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * A cloze index equal to the item's idx marks it as a cloze, and -1 removes it. Labels with
     * labelType above 1 are skipped. The count includes only items whose value actually changed.
     */
    public int changeAllClozes(boolean makeAllClozes)
    {
        addCurrentToUndoList();
        int changedClozes = 0;
        for (AnnotateItem current : mItems)
        {
            if (current instanceof LabelItem) {
                if (((LabelItem) current).labelType > 1)
                    continue;
            }
            int clozeIdx = (makeAllClozes ? current.idx : -1);
            if (current.clozeIdx != clozeIdx)
            {
                current.clozeIdx = clozeIdx;
                changedClozes++;
            }
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);

        return changedClozes;
    }

    /**
     * Unlike changeAllClozes, every eligible item is counted, even if its value was already the
     * target.
     */
    public int setClozeOfSelection(boolean addCloze)
    {
        addCurrentToUndoList();

        int changedClozes = 0;

        if (hasMultiSelect()) {
            for (AnnotateItem current : mMultiSel)
            {
                if (current instanceof LabelItem) {
                    if (((LabelItem) current).labelType > 1)
                        continue;
                }
                current.clozeIdx = (addCloze ? current.idx : -1);
                changedClozes++;
            }
        }
        else if (selectedItem != null)
        {
            if (!(selectedItem instanceof LabelItem) || ((LabelItem)selectedItem).labelType <= 1)
            {
                selectedItem.clozeIdx = (addCloze ? selectedItem.idx : -1);
                changedClozes++;
            }
        }

        String init = rebuildInit();
        parseInitKeepSelected(init);

        return changedClozes;
    }

    /**
     * Labels are toggled only if they have hasLabel set, which is a different filter than the
     * labelType check used by the other cloze methods.
     */
    public int toggleClozeOfSelection()
    {
        addCurrentToUndoList();

        int changedClozes = 0;

        ArrayList<AnnotateItem> sel = new ArrayList<>();

        // sel refers to mMultiSel itself, not a copy. The loop only changes the items, never the
        // list.
        if (hasMultiSelect())
            sel = mMultiSel;
        else if (selectedItem != null)
            sel.add(selectedItem);

        for (AnnotateItem current : sel) {
            if (current instanceof LabelItem)
            {
                if (((LabelItem) current).hasLabel)
                {
                    current.clozeIdx = current.clozeIdx >= 0 ? -1 : current.idx;
                    changedClozes++;
                }
            }
            else
            {
                current.clozeIdx = current.clozeIdx >= 0 ? -1 : current.idx;
                changedClozes++;
            }
        }

        String init = rebuildInit();
        parseInitKeepSelected(init);

        return changedClozes;
    }

    /**
     * Assigns the given idx as is, so several items can share one cloze index.
     */
    public int setClozeIndexTo(int idx)
    {
        addCurrentToUndoList();

        int changedClozes = 0;

        if (hasMultiSelect()) {
            for (AnnotateItem current : mMultiSel)
            {
                if (current instanceof LabelItem) {
                    if (((LabelItem) current).labelType > 1)
                        continue;
                }
                current.clozeIdx = idx;
                changedClozes++;
            }
        }
        else if (selectedItem != null)
        {
            if (!(selectedItem instanceof LabelItem) || ((LabelItem)selectedItem).labelType <= 1)
            {
                selectedItem.clozeIdx = idx;
                changedClozes++;
            }
        }

        String init = rebuildInit();
        parseInitKeepSelected(init);

        return changedClozes;
    }

    /**
     * Uses a scale of 1, 1 and an empty string for the remaining arguments.
     */
    public Bitmap draw(int width, int height)
    {
        return draw(width, height, 1, 1, "");
    }

} // class AnnotateImage
