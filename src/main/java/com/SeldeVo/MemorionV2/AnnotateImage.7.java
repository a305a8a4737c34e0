package com.SeldeVo.MemorionV2;
import java.util.ArrayList;

public class AnnotateImage {
    public String mPath;
    /**
     * Sizes start at 1 so toSCX/toSCY never divide by zero before an image is sized.
     */
    int imX, imY, imWidth = 1, imHeight = 1, imX2, imY2;
    int svgWidth = 1, svgMaxHeight = 1, svgHeight = 1;
    float dip = 1;
    public int minLeftZoomIn, maxRightZoomIn, minTopZoomIn, maxBottomZoomIn;
    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<>(); // other items multi-selected
    public AnnotateItem selectedItem = null;
    public float mFontSizeDp;
    public int imageType = 0;

    public DragMapItem addDragItem(String text, String shapeColor, float textSize, char shape, String icon, boolean keepSelected, String bgColor) {
        int level = 0;
        int x = 500;
        int y = 300;
        int sibIndex = 0;
        int sibCount = 0;
        int i = 0;
        DragMapItem prevItem;
        DragMapItem parent = null;
        addCurrentToUndoList();
        if (hasItems()) parent = (DragMapItem)mBaseItems.get(0);
        double deltaAngle;
        // Must precede clearSelection, which would otherwise lose the selected item as the parent.
        if (selectedItem != null) parent = (DragMapItem)selectedItem;
        if (!keepSelected) clearSelection();
        if (parent != null) {
            level = parent.level + 1;
            sibIndex = mBaseItems.indexOf(parent);
            sibCount = parent.nChildren;
            parent.nChildren++;
            // Runs after nChildren is incremented, so the first child sits at 90°, the second at
            // 135°. Below level 1, the angle is offset by the direction pointing back from the
            // parent toward the origin of its own offset.
            deltaAngle = Math.toRadians(45)*(parent.nChildren+1);
            if (level > 1) deltaAngle += Math.atan2(-parent.targetYSc, -parent.targetXSc);
            i = 1;
            // skip past the existing descendants of the parent; the new item goes after them
            while ((sibIndex + i) < mBaseItems.size() && (((DragMapItem) mBaseItems.get(sibIndex + i)).level > parent.level)) {
                prevItem = (DragMapItem) mBaseItems.get(sibIndex + i);
                // When the parent already has descendants, the angle becomes the last one's angle
                // plus 45°, fanning the new item past them.
                deltaAngle = Math.atan2(prevItem.targetYSc, prevItem.targetXSc) + Math.toRadians(45);
                i++;
            }
            // Distance is twice the parent's outer box in each axis, in thousandths.
            x = Math.round(toSCX((int)parent.rOut.width()*2)*(float)Math.cos(deltaAngle));
            y = Math.round(toSCY((int)parent.rOut.height()*2)*(float)Math.sin(deltaAngle));
        }
        String levelSymbolsLarge = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
        // The level prefix is capped at 42 symbols.
        DragMapItem newItem = new DragMapItem(this, parent, text, x, y, level, sibCount, 1, -1, levelSymbolsLarge.substring(0, Math.min(level, 42)) + "\u00b0\u00b0", "", bgColor);
        if (!keepSelected) {
            newItem.isSelected = true;
            selectedItem = newItem;
        }
        newItem.shapeColor = shapeColor;
        newItem.fontSizeDp = textSize;
        newItem.shape = shape;
        newItem.icon = icon;
        // add new item to mBaseItems
        mBaseItems.add(Math.min(mBaseItems.size(), sibIndex + i), newItem);
        // need to reset selectedItem, mItems
        rebuildItems();
        // Serialising and reparsing replaces the item instances, so selectedItem must be read only
        // after this.
        String state = rebuildInit();
        reIndex();
        parseInitKeepSelected(state);
        return (DragMapItem) selectedItem; // grab new mItems instance
    }

    /**
     * Fits against svgMaxHeight, whereas setZoom(int) fits against svgHeight.
     */
    public void setZoom(boolean zoom4View) {
        // this is zoom to fit, both vertically and horizontally
        DragMapItem singleSelect;
        ArrayList<DragMapItem> items = new ArrayList<>();
        if (zoom4View) {
            for (AnnotateItem item: mBaseItems) {
                items.add((DragMapItem)item);
            }
        }
        else {
            if (mMultiSel.isEmpty()) { // zoom just based on touched object(s)
                // Throws if mItems is empty.
                singleSelect = (DragMapItem) mItems.get(0);
                if (selectedItem != null) singleSelect = (DragMapItem) selectedItem;
                if (singleSelect.parent != null) {
                    items.add(singleSelect.parent); // need to add siblings
                    for (AnnotateItem sAi: singleSelect.parent.mNodes) {
                        items.add((DragMapItem) sAi);
                    }
                }
                else items.add(singleSelect);
                for (AnnotateItem nAi: singleSelect.mNodes) {
                    items.add((DragMapItem) nAi);
                }
            }
            else { // there are multiple objects selected
                for (AnnotateItem ms : mMultiSel) { // loop through all multi-selected objects
                    DragMapItem dmSel = (DragMapItem) ms;
                    if (dmSel.parent != null) {
                        items.add(dmSel.parent);
                        for (AnnotateItem sAi : dmSel.parent.mNodes) {
                            items.add((DragMapItem) sAi); // add siblings
                        }
                    }
                    for (AnnotateItem nAi: dmSel.mNodes) {
                        items.add((DragMapItem) nAi); // add subordinate nodes
                    }
                }
            }
        }
        float fScale; int xTrans; int yTrans;

        // The bounds start inverted, the min past the far edge and the max before the near edge;
        // with no items the span stays negative.
        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // gives initial guestimate of minLeftZoomIn, etc.
            item.doZoomInMinMaxPixel();
        }
        // The smaller ratio makes both axes fit. Example: width 1000/500 = 2, height 600/400 =
        // 1.5, so 1.5 is used, then 0.9 leaves a margin.
        fScale = Math.min((float)svgWidth/(maxRightZoomIn-minLeftZoomIn), (float)svgMaxHeight/(maxBottomZoomIn-minTopZoomIn));
        setFontSize(mFontSizeDp*fScale*0.9f);
        // reset minLeftZoomIn…  based on pixel size at new font size
        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // gives more accurate minLeftZoomIn, etc. based on the actual metrics after font size adjusted
            item.doZoomInMinMaxPixel();
        }
        // Half the leftover space on each side centres the span.
        xTrans = (svgWidth-(maxRightZoomIn-minLeftZoomIn))/2;
        yTrans = (svgMaxHeight-(maxBottomZoomIn-minTopZoomIn))/2;
        mItems.get(0).targetXSc += toSCX(-minLeftZoomIn+xTrans); // centres the zoomed items in the view
        mItems.get(0).targetYSc += toSCY(-minTopZoomIn+yTrans);
        parseInitKeepSelected(rebuildInit()); // re-draw and transform with new font size and location
    }

    /**
     * Integer maths truncates. With imWidth = 800, 400 px gives 500.
     */
    public int toSCX(int pixels) {return (int)(pixels*1000/imWidth);} // converts pixels to thousandths of the image width
    public int toPixelX(int screen) {return screen*imWidth/1000;}
    public int toSCY(int pixels) {return (int)(pixels*1000/imHeight);} // converts pixels to thousandths of the image height
    public int toPixelY(int screen) {return screen*imHeight/1000;}
    /**
     * Returns how many entries were gathered, duplicates included, since siblings contain the item
     * itself. Unknown nZooms values gather nothing.
     */
    public int setZoom(int nZooms) {
        // nZooms selects which items to fit into the view
        DragMapItem singleSelect = (DragMapItem) mItems.get(0);
        ArrayList<DragMapItem> items = new ArrayList<>();
        int tmpMultiSel = Math.max(mMultiSel.size(), 1);
        if (selectedItem != null) {
            singleSelect = (DragMapItem) selectedItem;
            if (hasMultiSelect()) tmpMultiSel++;
        }
        // now remember all items to zoom around...
        ArrayList<DragMapItem> specialItems = new ArrayList<>();
        if (hasMultiSelect()) { // loop through all multi-selected items
            for (AnnotateItem ms: mMultiSel) specialItems.add((DragMapItem) ms);
        }
        else specialItems.add(singleSelect);
        switch(nZooms) {
            case 0: // zoom out to show whole pattern
                for (AnnotateItem item: mBaseItems) items.add((DragMapItem)item); // add everything
                break;
            case 1: // selected items only
                for (DragMapItem dmSel: specialItems) {
                    items.add(dmSel);
                    // Children are added only when exactly one item is being zoomed.
                    if (specialItems.size() == 1) // include first level below selected item, unless multiple nodes selected
                        for (AnnotateItem nAi : dmSel.mNodes) items.add((DragMapItem) nAi);
                }
                break;
            case 4: // parent, siblings and children of specialItems
                for (DragMapItem dmSel: specialItems) {
                    if (dmSel.parent != null) {
                        items.add(dmSel.parent);
                        for (AnnotateItem sAi : dmSel.parent.mNodes) {
                            items.add((DragMapItem) sAi); // add siblings
                        }
                    }
                    else items.add(dmSel); // only happens on root
                    for (AnnotateItem sAi : dmSel.mNodes) {
                        items.add((DragMapItem) sAi); // add children
                    }
                }
                break;
            case 7: // parents and all siblings
                for (DragMapItem dmSel : specialItems) { // loop through all selected objects
                    if (dmSel.parent != null) {
                        items.add(dmSel.parent);
                        for (AnnotateItem sAi : dmSel.parent.mNodes) {
                            items.add((DragMapItem) sAi); // add siblings only
                        }
                    }
                    else items.add(dmSel);
                }
                break;
        }
        float fScale;
        int xTrans, yTrans;

        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // gives initial guestimate of minLeftZoomIn, etc.
            item.doZoomInMinMaxPixel();
        }
        fScale = Math.min((float)svgWidth/(maxRightZoomIn-minLeftZoomIn), (float)svgHeight/(maxBottomZoomIn-minTopZoomIn));
        setFontSize(mFontSizeDp*fScale*0.9f, false);
        // reset minLeftZoomIn…  based on pixel size at new font size
        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // recalculates minLeftZoomIn, etc. after font size adjusted
            item.doZoomInMinMaxPixel();
        }
        xTrans = (svgWidth-(maxRightZoomIn-minLeftZoomIn))/2;
        yTrans = (svgHeight-(maxBottomZoomIn-minTopZoomIn))/2;
        mItems.get(0).targetXSc += toSCX(-minLeftZoomIn+xTrans); // centres the zoomed items in the view
        mItems.get(0).targetYSc += toSCY(-minTopZoomIn+yTrans);
        parseInitKeepSelected(rebuildInit()); // re-draw and transform with new font size and location
        return items.size();
    }
    /**
     * Returns three rows (font size, root targetXSc, root targetYSc) with one column per kept zoom
     * stop, so one to three columns. A later stop is kept only if it gathered fewer items and
     * moves the font by more than 0.01 or the root by more than 100 thousandths.
     */
    public float[][] getZoomRange(int width, int height, int no1, int no2, int no3) {
        String old = rebuildInit();
        float oldFScale = mFontSizeDp;
        int siz1, siz2, siz3;
        ArrayList<float[]> data = new ArrayList<>();

        draw(width, height);
        siz1 = setZoom(no1);
        DragMapItem dmi = (DragMapItem)mBaseItems.get(0);
        data.add(new float[]{mFontSizeDp, dmi.targetXSc, dmi.targetYSc});
        draw(width, height);
        siz2 = setZoom(no2);
        if (siz2 < siz1) {
            DragMapItem dmi2 = (DragMapItem)mBaseItems.get(0);
            if (Math.abs(mFontSizeDp-data.get(data.size()-1)[0]) > 0.01f || Math.abs(dmi2.targetXSc-dmi.targetXSc) > 100 || Math.abs(dmi2.targetYSc-dmi.targetYSc) > 100) {
                data.add(new float[] {mFontSizeDp, dmi2.targetXSc, dmi2.targetYSc});
                dmi = dmi2;
            }
        }
        draw(width, height);
        siz3 = setZoom(no3);
        if (siz3 < siz2 && siz3 > 1) { // no items selected with zoom factor 7 gets 1 back
            DragMapItem dmi2 = (DragMapItem)mBaseItems.get(0);
            if (Math.abs(mFontSizeDp-data.get(data.size()-1)[0]) > 0.01f || Math.abs(dmi2.targetXSc-dmi.targetXSc) > 100 || Math.abs(dmi2.targetYSc-dmi.targetYSc) > 100)
                data.add(new float[] {mFontSizeDp, dmi2.targetXSc, dmi2.targetYSc});
        }
        // The trial zooms change font and layout, so both are put back from the snapshot taken on
        // entry.
        mFontSizeDp = oldFScale;
        parseInitKeepSelected(old); // re-draw and transform with new font size and location
        float[][] ret = new float[3][];
        int nData = data.size();
        for (int i = 0; i < 3; i++) {
            ret[i] = new float[nData];
            for (int j = 0; j < nData; j++) ret[i][j] = data.get(j)[i];
        }
        return ret;
    }
    /**
     * relPos runs 0..1 across the stops from getZoomRange; one stop is constant, two are linear,
     * three are quadratic.
     */
    public float interpolate(float[] range, float relPos) {
        if (range.length == 1) return range[0];
        else if (range.length == 2) return range[0]+relPos*(range[1]-range[0]);
        else if (range.length == 3) { // quadratic model since we fit to three data points
            if (range[1] == range[2]) { // last two points coincide
                if (relPos < 0.5) return range[0] + relPos * 2 * (range[1] - range[0]);
                else return range[1];
            }
            else if (range[0] == range[1]) { // first two points coincide
                if (relPos > 0.5) return range[1] + (relPos-0.5f) * 2 * (range[2] - range[1]);
                else return range[1];
            }
            else { // three distinct points, so we will fit a parabola to them using a closed formula
                // Fits a parabola through (0, range[0]), (0.5, range[1]), (1, range[2]); xTop is
                // its vertex and v0 its value there. Example: {10, 4, 6} gives m1 = -3, xTop =
                // 0.625 and the curve 16x² - 20x + 10.
                float m1 = (range[0]-range[1])/(range[1]-range[2]);
                float xTop = (1f/4f-3f/4f*m1)/(2*(1f/2f+1f/2f*m1-1f*m1));
                float v0 = range[0]-(range[0]-range[1])/(xTop*xTop-(0.5f-xTop)*(0.5f-xTop))*xTop*xTop;
                return v0+(range[0]-range[1])/(xTop*xTop-(0.5f-xTop)*(0.5f-xTop))*(relPos-xTop)*(relPos-xTop);
            }
        }
        return range[0];
    }
    public void setZoomInRange(float[][] range, float relPos) {
        setFontSize(interpolate(range[0], relPos), false);
        mBaseItems.get(0).targetXSc = Math.round(interpolate(range[1], relPos));
        mBaseItems.get(0).targetYSc = Math.round(interpolate(range[2], relPos));
    }

    public void setLayoutOnce(int layout) {
        // Applies only to imageType 2 with more than one item.
        if (mBaseItems.size() > 1 && imageType == 2 && layout > 0) {
            ((DragMapItem)mBaseItems.get(0)).setLayoutOnce(layout);
            parseInitKeepSelected(rebuildInit()); // re-draw and transform with new font size and location
        }
    }

    public ArrayList<String> undoList = new ArrayList<>();
    public ArrayList<String> redoList = new ArrayList<>();
    public String currentState = "";
    public int bookmarkPos = 0;
    public void clearCurrentState() {currentState = "";}
    /**
     * bookmarkPos counts the entries including the bookmarked state, so truncating to it leaves
     * that state on top.
     */
    public void bookmarkCurrentState() {
        addCurrentToUndoList();
        bookmarkPos = undoList.size();
    }
    public void recallBookmarkedState() {
        while (undoList.size() > bookmarkPos) undoList.remove(undoList.size()-1); // remove state beyond bookmark
        setToLastState(true);
    }
    public void rememberCurrentState(){currentState = rebuildInit();}
    /**
     * Uses the snapshot cached by rememberCurrentState if present, otherwise snapshots now. A
     * state equal to the top entry is not pushed twice. The cache is single-use.
     */
    public void addCurrentToUndoList() {
        String last = currentState;
        if (last.isEmpty()) last = rebuildInit();
        if (undoList.size() == 0 || !undoList.get(undoList.size()-1).equals(last))
            undoList.add(last);
        clearCurrentState();
        redoList = new ArrayList<>(); // redo list is cleared after a new edit
    }
    public boolean undoLastAction() {return undoLastAction(false);}
    /**
     * The current state always goes to the redo list. Entries equal to it are dropped first so
     * undo lands on a real change. If nothing differs, false is returned with those entries
     * already removed.
     */
    public boolean undoLastAction(boolean crnSelect) {
        if (undoList.size() > 0) {
            int i = undoList.size() - 1;
            String curState = currentState;
            if (curState.isEmpty()) curState = rebuildInit();
            redoList.add(curState);
            while (i >= 0 && undoList.get(i).equals(curState))
                undoList.remove(i--);
            if (i >= 0) {
                if (crnSelect) parseInitKeepSelected(undoList.get(i));
                else {clearSelection(); parseInit(undoList.get(i), mPath,dip);}
                // The restored state leaves the undo list; a following edit pushes it back via
                // addCurrentToUndoList.
                undoList.remove(i);
                clearCurrentState();
                return true;
            }
        }
        return false;
    }
    /**
     * Restores the top entry without removing it.
     */
    public boolean setToLastState(boolean keepSelect) {
        if (undoList.size() > 0) {
            int i = undoList.size() - 1;
            if (i >= 0) {
                if (keepSelect) parseInitKeepSelected(undoList.get(i));
                else {clearSelection(); parseInit(undoList.get(i), mPath, dip);}
                return true;
            }
        }
        return false;
    }
    public boolean redoLastAction() {
        if (redoList.size() > 0) {
            int i = redoList.size() - 1;
            String curState = rebuildInit();
            // Pushed without the duplicate check used by addCurrentToUndoList.
            undoList.add(curState);
            clearSelection();
            parseInit(redoList.get(i), mPath,dip);
            redoList.remove(i);
            clearCurrentState();
            return true;
        }
        return false;
    }
    public String getUndoListString() {
        StringBuilder ret = new StringBuilder();
        for (String s: undoList) {ret.append("§§§").append(s);}
        // Drops the leading three-character separator. Entries are joined by "§§§", which
        // therefore must not occur inside a state.
        if (ret.length() > 0) return ret.substring(3); else return "";
    }
    public String getRedoListString() {
        StringBuilder ret = new StringBuilder();
        for (String s: redoList) {ret.append("§§§").append(s);}
        if (ret.length() > 0) return ret.substring(3); else return "";
    }
    public int getNClozes() {
        int nCl = 0;
        for (AnnotateItem ai: mBaseItems) if (ai.clozeIdx >= 0) nCl++;
        return nCl;
    }
    public boolean hasMultiSelect() {return mMultiSel.size() > 0;}
    public boolean noMultiSelect() {return mMultiSel.size() == 0;}
    /**
     * True only for two or more multi-selected items, unlike hasMultiSelect.
     */
    public boolean realMultiSelect() {return mMultiSel.size() > 1;}
    public void restoreUndoList(String ul) {
        // String.split drops trailing empty strings, and an empty input yields one empty entry.
        String[] lst = ul.split("§§§");
        undoList = new ArrayList<>();
        for (String s: lst) undoList.add(s);
    }
    public void restoreRedoList(String rl) {
        String[] lst = rl.split("§§§");
        redoList = new ArrayList<>();
        for (String s: lst) redoList.add(s);
    }
    public void clearHalo() {for (AnnotateItem aI: mBaseItems) aI.showHalo = false;}
}
