package com.SeldeVo.MemorionV2;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;

public class AnnotateImage {

    int imX, imX2, imY, imY2, nLeft;

    public String mPath;

    private Rect selAllRect;

    /**
     * mBaseItems is the stored order; mItems is the drawn list rebuilt from it and may hold a
     * placeholder that mBaseItems does not.
     */
    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<>();

    int imHeight = 1;
    int svgWidth = 1;
    float dip = 1.0F;

    public int touchMode = 0;

	/**
	 * Distance hits in selectItemAt must stay below this, so it has to be set before taps can
	 * select items by distance.
	 */
	int MAX_DIST_SQR = 0;

    /**
     * Returns {armax, xMin, xMax, yMin, yMax} for the zoom step given by fraction, 0 being the
     * full extent.
     */
    public int[] getZoomParams(float fraction) {

    	// calculate an aspect ratio to preserve aspect ratio of imageview

    	int xMin = 0;
    	int xMax = 0;
    	int yMin = 0;
    	int yMax = 0;
    	// With a two-step region the first half of fraction moves from the full extent to the
    	// cloze box, the second half from the cloze box to the core box. E.g. fraction 0.75
    	// becomes 0.5, halfway between cloze and core.
    	if (mHasTwoStepZoomRegion) {
    		if (fraction < 0.5f) {
    			fraction *= 2;
    			xMin = Math.round(minLeft * (1 - fraction) + minLeftCloze * fraction);
    			xMax = Math.round(maxRight * (1 - fraction) + maxRightCloze * fraction);
    			yMin = Math.round(minTop * (1 - fraction) + minTopCloze * fraction);
    			yMax = Math.round(maxBottom * (1 - fraction) + maxBottomCloze * fraction);				
    		} else {
    			fraction *= 2; fraction -= 1;
    			xMin = Math.round(minLeftCloze * (1 - fraction) + minLeftCore * fraction);
    			xMax = Math.round(maxRightCloze * (1 - fraction) + maxRightCore * fraction);
    			yMin = Math.round(minTopCloze * (1 - fraction) + minTopCore * fraction);
    			yMax = Math.round(maxBottomCloze * (1 - fraction) + maxBottomCore * fraction);
    		}
    	} else {
			xMin = Math.round(minLeft * (1 - fraction) + minLeftCloze * fraction);
			xMax = Math.round(maxRight * (1 - fraction) + maxRightCloze * fraction);
			yMin = Math.round(minTop * (1 - fraction) + minTopCloze * fraction);
			yMax = Math.round(maxBottom * (1 - fraction) + maxBottomCloze * fraction);				
		}

    	float ar = 0;
    	ar = (float) (xMax - xMin) / (yMax - yMin);
    	Log.v("AspectRatios", "ar(region):" + ar);
    	// Height that keeps the region's aspect at svgWidth, e.g. a 400x200 region with svgWidth
    	// 800 gives ar 2 and armax 400.
    	int armax = Math.round(svgWidth / ar);

    	return new int[] {armax, xMin, xMax, yMin, yMax};

    }
    
    // --------------------------------------------------------

    private boolean CCW(Point A, Point B, Point C) {
      return (B.y - A.y) * (C.x - B.x) - (B.x - A.x) * (C.y - B.y) < 0;
    }

    // this returns a path for a convex hull; null if there are fewer than three points
    public Path convexHull(ArrayList<Point> mapPoints) {

    	int count = mapPoints.size();
    	Point[] mPoints = new Point[count];
        for (int i = 0; i < count; i++) {
        	mPoints[i] = mapPoints.get(i);
        }
        
        int V = mPoints.length;
        if (V < 3) return null;

        int[] next = new int[V];
        Arrays.fill(next, -1);

        // find point with smallest x value
        int l = 0;
        for (int i = 1; i < V; i++)
            if (mPoints[i].x < mPoints[l].x)
                l = i;

        int p = l, q;
        // This local Path hides the String field mPath, which stays untouched.
        Path mPath = new Path();
        do
        {
            // Search for a point 'q' such that orientation(p, i, q) 
            // is counterclockwise for all points 'i'
            q = (p + 1) % V;
            // Gift wrapping: q ends up as the point that no other point lies on the CCW side of,
            // seen from p.
            for (int i = 0; i < V; i++) {
               if (CCW(mPoints[p], mPoints[i], mPoints[q]))
            	  q = i; 
            }
            p = q;  // Set p as q for next iteration

            // The path starts at the hull point after the leftmost one; the last lineTo reaches
            // the leftmost point, and close() joins it to the start.
            if (mPath.isEmpty()) {
            	mPath.moveTo(mPoints[q].x, mPoints[q].y);
            } else {
            	mPath.lineTo(mPoints[q].x, mPoints[q].y);
            }
            
        } while (p != l);
        mPath.close();

        return mPath;

    }
 

	// positions ending in Sc are scaled to 0..1000 of the image extent

	public int touchOffX = 0;
	public int touchOffY = 0;

	public int touchDownXSc = 0;
    public int touchDownYSc = 0;

    public boolean touchDownInImage = false;

    public boolean touchDownClosedCross = false;
    public boolean touchDownOpenCross = false;
    public boolean touchDownLineParamArrow = false;

    public boolean itemReselected = false;

    public boolean centerRetapped = false;

    public int orgDragOpenXSc = 0;  // image touch position
    public int orgDragOpenYSc = 0;
    public int orgDragClosedXSc = 0;  // label or element pointed to
    public int orgDragClosedYSc = 0;
    public int orgDragLineParamSc = 0;

    public int orgWidth = 0;   // occlusion box size
    public int orgHeight = 0;
    
    Rect mTipRect;
	Bitmap moveIcon;
	
	int dragOpenIconX;
	int dragOpenIconY;
	int dragClosedIconX;
	int dragClosedIconY;
	int dragLineParamIconX;
	int dragLineParamIconY;
	
    public char dragLoc = ' ';
    
    private int dragY = 0;
    private int dragSc = 0;
    
	public int imageType = 0;

	public boolean mShowOrder = false;
	
	protected int defaultX = -10000;
	protected int defaultY = -1;
	

    public int minLeft, minTop, maxRight, maxBottom;
    public int minLeftCloze, minTopCloze, maxRightCloze, maxBottomCloze;
    public int minLeftCore, minTopCore, maxRightCore, maxBottomCore;
    
	public boolean mHasTwoStepZoomRegion = false;
	public boolean mMoveCenter = true;
	
	public boolean directTouch = false; // did this tap select an item?
	public boolean hadTMCenter = false;
    
    public void selectItemAt(int xSc, int ySc)
    {
		int imW = imX2 - imX;
		int imH = imY2 - imY;
		touchOffX = 0;
		touchOffY = 0;
		hadTMCenter = (touchMode == 4);
		touchMode = 0;
		// Maps to 0..1000 of the image, e.g. imX 100, imX2 600, xSc 350 gives 500. imX2 must
		// exceed imX and imY2 must exceed imY, or the integer division throws.
		touchDownXSc = 1000 * (xSc - imX) / imW;
		touchDownYSc = 1000 * (ySc - imY) / imH;
		touchDownInImage 	= ((xSc > imX) && (xSc < imX2) && (ySc > imY) && (ySc < imY2))
				|| ((ySc > imY2) && (imageType == 2));
		touchDownLineParamArrow = false;
		touchDownOpenCross = false;
		touchDownClosedCross = false;
		
		// The touch state above is reset first, so an empty list leaves touchMode 0 and all cross
		// flags false.
		if (mItems.size() == 0) return;

        int distN;
        int minDist = 1000000000;
		AnnotateItem touched = null;

		// tap on the tip area
		if (mTipRect.contains(xSc, ySc)) {
        	touchMode = 15;
        	touchDownInImage = false;
			return;
		}

        // tap near the default position
		if (AnnotateItem.distanceSqr(defaultX, defaultY, xSc, ySc) < 9*MAX_DIST_SQR) {
        	touchMode = 21;
        	touchDownInImage = false;
        	return;
		}

        // find the closest item
        for (AnnotateItem mItem : mItems) {
        	if (mShowOrder && noMultiSelect()) {
        		// check for tag positions of all elements (even unselected)
        		if ((xSc > mItem.tagCX - mItem.tagWidth / 2) && (xSc < mItem.tagCX + mItem.tagWidth / 2)
        			 && (ySc > mItem.tagCY - mItem.tagHeight / 2) && (ySc < mItem.tagCY + mItem.tagHeight / 2)){
        				touchMode = 1;
        				touched = mItem;
        				// A tag hit sets minDist to 0, so the distance checks below can no longer
        				// pick another item; a later tag hit still overwrites touched.
        				minDist = 0;
        			}
        		// check all items in the row if tap had been outside
        		if ((xSc < imX) && (minDist > 0)) {
        			// Squared vertical distance from the tap to the nearer of the tag's top and
        			// bottom edges.
        			int distT = Math.min((mItem.tagCY + mItem.tagHeight / 2 - ySc) * (mItem.tagCY + mItem.tagHeight / 2 - ySc),
        									(mItem.tagCY - mItem.tagHeight / 2 - ySc) * (mItem.tagCY - mItem.tagHeight / 2 - ySc));
        			if (distT < Math.min(MAX_DIST_SQR, minDist)) {
        				touchMode = 1; minDist = distT; touched = mItem;
        			}
        		}
        	}
        	
            distN = mItem.selectItemAt(xSc, ySc);
        	// Strict comparison: on equal distances the earlier item keeps the hit.
        	if (distN < Math.min(MAX_DIST_SQR, minDist)) {
        		touchMode =  (mItem.touchMode != 0) ?
        			mItem.touchMode    				
        			: (mItem.targetTouched ? 2
        			: (mItem.centerTouched ? 4
        			: (mItem.frameTouched ? 18
                	: 	(mItem instanceof OccludeItem ? 5
        			: 	(mItem instanceof LabelItem ? 3 :
        				6 ))))); 
    			saveOrgPositions(mItem);
    			touchOffX = mItem.touchOffX;
    			touchOffY = mItem.touchOffY;
        		minDist = distN;
        		touched = mItem; 
        	}
        }

        // now give the selected item another chance

        if (selectedItem != null) {
        	distN = selectedItem.selectItemAt(xSc, ySc);
    		// The selected item wins over a closer item as long as it lies within the threshold
    		// itself.
    		if (distN <= MAX_DIST_SQR)
        	{
        		touchMode =  (selectedItem.touchMode != 0) ?
        			selectedItem.touchMode    				
        			: (selectedItem.targetTouched ? 2
        			: (selectedItem.centerTouched ? 4
        			: (selectedItem instanceof OccludeItem ? 5
        				: (selectedItem instanceof LabelItem ? 3 :
        				6 )))); 
    			saveOrgPositions(selectedItem);
        		touchOffX = selectedItem.touchOffX;
        		touchOffY = selectedItem.touchOffY;
        		touched = selectedItem;
        		minDist = distN;
    		}

        }

        // A select-all box is present only while selAllX is positive; touched may then be null.
        if ((selAllX > 0) && (selAllRect.contains(xSc, ySc))) {
        	touched = selectedItem;
        	touchMode = 20;
        	minDist = 0;
        }
        
        itemReselected = false;
        centerRetapped = false;
		// Captured before selectedItem may change below.
		prevSelectedItem = selectedItem;
        if ((touched != null)) {   
        	if ((minDist <= MAX_DIST_SQR)) 
        	{
        		if ((touched != null) && (touched == selectedItem)) {
                	if (((touchMode == 3) || (touchMode == 1)) 
                			&& (touched instanceof LabelItem)
                			&& (((LabelItem) touched).labelType <= 1)) {
	                	itemReselected = true;
                	}
                	else if (touched instanceof DragMapItem) {
                    		if ((touchMode == 1) || (touchMode == 6) || (touchMode == 12)) {
                        		itemReselected = true;
                   		}
                	}
                	if ((touchMode == 4) && (touched instanceof LabelItem) && ((LabelItem) touched).hasParam) {
                		centerRetapped = true;
                	}
                }
        		for (AnnotateItem mItem : mItems) {
        		    mItem.isSelected = false;
        		}
        		touchDownInImage = false;  // the tap went to an item, not to the image
        		if ((touched instanceof LabelItem) && (!((LabelItem) touched).hasParam)) {
        			mMoveCenter = true;
        		}
        		touched.isSelected = true;
        		selectedItem = touched;
	    		directTouch = true;
    			saveOrgPositions(touched);
    			dragLoc = ' ';
        	} else {
	    		directTouch = false;  // item is rather far away - no selection
        	}
        } 
        
        // click somewhere but not on a shape - nothing visible is selected, just dragged (nothing is "directTouch")
        else if (selectedItem != null) {
        	if (selectedItem instanceof OccludeItem) {
            	// Keeps the occlusion size so a drag started off the shape can resize from it.
            	orgWidth = ((OccludeItem) selectedItem).targetWidthSc;
            	orgHeight = ((OccludeItem) selectedItem).targetHeightSc;
            }
	    	directTouch = false;
		    dragLoc = ' ';
        }
        
        // Drag icons are tested after item selection, so they override touchMode; half the icon
        // width is the hit radius, and an icon counts only while its stored position is positive.
        int oc3 = moveIcon.getWidth() / 2;
        if ((dragOpenIconX > 0) && (Math.abs(xSc - dragOpenIconX) < oc3) && (Math.abs(ySc - dragOpenIconY) < oc3)) {
            touchMode = 2;
            touchDownOpenCross = true;
        }
        if ((dragClosedIconX > 0) && (Math.abs(xSc - dragClosedIconX) < oc3) && (Math.abs(ySc - dragClosedIconY) < oc3)) {
            touchMode = (selectedItem instanceof LabelItem) ? 3 : (selectedItem instanceof OccludeItem) ? 5 : 6;
            if (hadTMCenter) {
            	touchMode = 4;
        		selectedItem.centerTouched = true;
            }
        	touchDownClosedCross = true;
		}
        if (dragLineParamIconY > 0) {
            if (Math.abs(xSc - dragLineParamIconX) < oc3 && Math.abs(ySc - dragLineParamIconY) < oc3) {
                if (hadTMCenter) {
                	touchMode = 4;
            		selectedItem.centerTouched = true;
                }
            	touchDownLineParamArrow = true;
		    }
        }
        // A tap on a drag icon is not a tap on the image.
        touchDownInImage &= !touchDownOpenCross && !touchDownClosedCross && !touchDownLineParamArrow;
       
    }

    
    // nearest item regardless of the selection distance
    public AnnotateItem getClosestItemTo(int xSc, int ySc) {
    	
    	// Ignores MAX_DIST_SQR; on equal distances the earlier item wins, and an empty list gives
    	// null.
    	if (mItems.size() == 0) return null;

        int minDist = 1000000000;
        AnnotateItem touched = null;
    	
    	for (AnnotateItem mItem : mItems) {
        	int distN = mItem.getClosestItemTo(xSc, ySc);
    		if (distN < minDist)
        	{
        		minDist = distN;
        		touched = mItem;
        	}
        }

    	return touched;
    	
    }
    
    /**
     * orgDragClosed holds the label position for labels, the box size for occlusions and the
     * target for map items.
     */
    public void saveOrgPositions(AnnotateItem touched) {
		orgDragOpenXSc = touched.targetXSc;
		orgDragOpenYSc = touched.targetYSc;
		if (touched instanceof LabelItem) {
			orgDragClosedXSc = ((LabelItem) touched).labelXSc;
			orgDragClosedYSc = ((LabelItem) touched).labelYSc;
			if (touchMode == 4) {
				orgDragOpenXSc = touched.targetXSc;
				orgDragOpenYSc = touched.targetYSc;
			}
			orgDragLineParamSc = touched.lineParam;
    	}
    	if (touched instanceof OccludeItem) {
    		orgDragClosedXSc = ((OccludeItem) touched).targetWidthSc;
    		orgDragClosedYSc = ((OccludeItem) touched).targetHeightSc;
    	}
    	if (touched instanceof DragMapItem) {
    		orgDragClosedXSc = touched.targetXSc;
    		orgDragClosedYSc = touched.targetYSc;
        }
    }

    
    public boolean orderCanBeShown() {
    	return ((mBaseItems.size() > 1) && (getNClozes() > 1));
    }

    public boolean hasItems() {
    	return (mBaseItems.size() > 0);
    }

    public void clearSelection() {
        for (AnnotateItem mItem : mItems) mItem.isSelected = false;
        for (AnnotateItem mItem : mBaseItems) mItem.isSelected = false;
        mMultiSel.clear();
    	directTouch = false;
    	selectedItem = null;
    }

    /**
     * Tags follow the drawn order, starting at #1.
     */
    public void reIndex() {
    	int i=1;
        for (AnnotateItem mItem : mItems) {
            mItem.tag = "#" + i;
            i++;
        }
    }

    public void moveItemBelowOtherItem(AnnotateItem item, AnnotateItem baseItem, boolean doRecursive) {
    	mBaseItems.remove(item);
    	// After the removal; if baseItem is absent, indexOf gives -1 and item goes to the front.
    	int pos = mBaseItems.indexOf(baseItem);
    	mBaseItems.add(pos+1, item);
    	DragMapItem dItem = (DragMapItem) item;
    	
    	// fix the level parameter of that item and the children
    	item.level = baseItem.level+1;
    	
    	String sur = item.surroundings.replace("\u21e5", "");
    	String allTabs = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
    	// The prefix holds one tab mark per level, so level must not exceed the length of allTabs.
    	item.surroundings = allTabs.substring(0, item.level) + sur;
    	// Children are moved last to first, each directly below item, so they end up in their old
    	// order and every subtree stays contiguous right under its parent.
    	for (int i=dItem.mNodes.size()-1; i >= 0; i--) {
    		moveItemBelowOtherItem((DragMapItem) dItem.mNodes.get(i), item, false);
    	}

    	if (doRecursive) {
    		// Scales the target vector to length 100 in the 0..1000 system, e.g. (300, 400) has
    		// length 500 and becomes (60, 80). Only the top call does this and then rebuilds, so
    		// recursion into children rebuilds once.
    		float baseL = (float) Math.sqrt(item.targetXSc * item.targetXSc + item.targetYSc * item.targetYSc);
    		item.targetXSc = Math.round(1000 * item.targetXSc / 10 / baseL);
    		item.targetYSc = Math.round(1000 * item.targetYSc / 10 / baseL);
    		
    		// rebuild all items
    		rebuildItems();
    		
    		// now rebuild the entire init and set it
    		String initP = rebuildInit();
    		reIndex();
    		parseInitKeepSelected(initP);
    	}
    	
    	
    }
    
    public void positionSelectedItem(int xSc, int ySc) {
    	// Clamps to the image height and scales to 0..1000, e.g. imHeight 800 and 200 below the
    	// image top give 250. The integer division truncates before Math.round.
    	int ySc0 = Math.min(imHeight, Math.max(0, ySc - imY));
    	int ySc1 = Math.round(ySc0 * 1000 / imHeight); 
    	dragLoc = 'l';
    	dragY = ySc0;
    	dragSc = ySc1;
    }
	/**
	 * Only the drawn list changes; mBaseItems keeps excItem.
	 */
	public void removeFromDrawnLabels(AnnotateItem excItem) {
		mItems.clear();
        ArrayList<AnnotateItem> baseItems = new ArrayList<>();
        baseItems.addAll(mBaseItems);
        if (excItem != null) baseItems.remove(excItem);
		nLeft = baseItems.size();
		mItems.addAll(baseItems);
	}
	
    public void deleteSelectedItem() {
   		
   		addCurrentToUndoList();
   		
   		mItems.clear();
    	
   		AnnotateItem selItem = selectedItem;
    	int myIndex = mBaseItems.indexOf(selItem);
    	if (selItem != null) {
	    	
	    	mBaseItems.remove(selItem);
	
	    	if (selItem instanceof DragMapItem) {
	        	
	        	// deletes all children
	        	int level = ((DragMapItem) selItem).level;
	    		// myIndex was taken before the removal, so it now points at the entry that
	    		// followed the deleted item; following entries are removed while deeper than it,
	    		// which drops its whole subtree. Every entry reached here is cast to DragMapItem.
	    		while ((myIndex < mBaseItems.size()) && (((DragMapItem) mBaseItems.get(myIndex)).level > level)) {
	    			mBaseItems.remove(myIndex);
	    		}
	        	
	    	}
    	}
    	
    	clearSelection();
    	rebuildItems();
    	
    	// re-set the parameters according to new item number and positions
    	parseInit(rebuildInit(), mPath, dip);
    	
    }
    
    // rebuild the drawn item list from the base items
    private void rebuildItems() {
		nLeft = mBaseItems.size();
		mItems.clear();
		mItems.addAll(mBaseItems);
    }

    /**
     * Builds a placeholder copy of the selection tagged DUMMY in the drawn list only; mBaseItems
     * is unchanged. A selected item is required, since its level is read.
     */
    public void addNullLabelAtDragPos() {
    	
    	AnnotateItem selItem = selectedItem;
    	AnnotateItem currentItem;
    	
    	if (selItem instanceof LabelItem) {
    		currentItem = new LabelItem(this, selItem.label, 
    				((LabelItem) selItem).labelXSc, ((LabelItem) selItem).labelYSc, 
    				selItem.targetXSc, selItem.targetYSc, 0, selItem.clozeIdx, "\u00b0\u00b0", "", "");
    	} else {
    		if (selItem instanceof OccludeItem) {
        		currentItem = new OccludeItem(this,
        				selItem.targetXSc, 
        				selItem.targetYSc, 
        				((OccludeItem) selItem).targetWidthSc, 
        				((OccludeItem) selItem).targetHeightSc, 0, selItem.clozeIdx, "\u00b0\u00b0", "", "");
    		} else {
    			// DragMapItem
    			currentItem = new DragMapItem(this, ((DragMapItem) selItem).parent, selItem.label, 
        				selItem.targetXSc, 
        				selItem.targetYSc,
        				((DragMapItem) selItem).level, 
        				((DragMapItem) selItem).idxChild, 0, selItem.clozeIdx, "\u00b0\u00b0", "", "");
    		}
    	}
    	
    	mItems.clear();
        currentItem.tag = AnnotateItem.DUMMY;
        currentItem.level = selectedItem.level;
		ArrayList<AnnotateItem> baseItems = new ArrayList<>();
        baseItems.addAll(mBaseItems);
        if (selItem != null) {
        	baseItems.remove(selItem);
	        currentItem.isSelected = true;        	
        }
		int n = baseItems.size() + 1;
		// E.g. dragSc 500 with n 5 gives slot 2; clamped to 0..n-1.
		int pos = Math.round(dragSc * n / 1000);
		pos = Math.max(0, Math.min(n-1, pos));
		Log.v("Annotate","Sc:" + dragSc + ", idx: " + pos + ", n: " + n);
		currentItem.loc = dragLoc; 
		baseItems.add(pos, currentItem);	
		nLeft = baseItems.size();
		mItems.addAll(baseItems);
		
	}


    public void relocateSelectedLabelToDragPos() {
    	
    	addCurrentToUndoList();
    	
    	mItems.clear();
    	AnnotateItem selItem = selectedItem;
    	if ((selItem == null) || (dragLoc == ' ')) return;
		mBaseItems.remove(selItem);
        int n = mBaseItems.size();
        // Slots run 0..n because the item was removed first.
        int pos = Math.round(dragSc * (n+1) / 1000);
		pos = Math.max(0, Math.min(n, pos));
    	mBaseItems.add(pos, selItem);
    	// Maps dragSc to 0..20 and then to 0..9, e.g. 500 gives 10 and then 4; 0 gives -1/2, which
    	// is 0 in Java.
    	int locPos = Math.round(dragSc * 20 / 1000);
    	locPos = Math.round((locPos - 1) / 2);
    	locPos = Math.max(0, Math.min(9, locPos));
    	
    	selItem.locIdx = locPos;
    	
		selItem.loc = dragLoc;
		rebuildItems();
    }
    

	
	public LabelItem addLabel(String label, int dragLoadedX, int dragLoadedY,
			int dragOpenXSc, int dragOpenYSc, String shapeColor,
			String textColor, String lineColor,
			float fontSizeDp, char arrowStart, char arrowEnd,
			char borderWidth, char lineWidth, char shape, int lineParamSc,
			char lineType, boolean afterSelected, String metaData) {

		addCurrentToUndoList();
		
		// By default the new item goes to the end; afterSelected puts it right after the
		// selection, or at the front if nothing is selected.
		int pos = mBaseItems.size() - 1;
		if (afterSelected) {
			pos = mBaseItems.indexOf(selectedItem);
		}
		// pos is taken before this, since clearSelection nulls selectedItem.
		clearSelection();
		LabelItem newLabel = new LabelItem(this, label, dragLoadedX, dragLoadedY, 
				dragOpenXSc, dragOpenYSc, 0, -1, "\u00b0\u00b0", "", metaData);
		newLabel.isSelected = true;
		newLabel.shapeColor = shapeColor;
		newLabel.textColor = textColor;
		newLabel.lineColor = lineColor;
		newLabel.fontSizeDp = fontSizeDp;
		newLabel.arrowStart = arrowStart;
		newLabel.arrowEnd = arrowEnd;
		newLabel.borderWidth = borderWidth;
		newLabel.lineWidth = lineWidth;
		newLabel.shape = shape;
		newLabel.lineParam = lineParamSc;
		newLabel.lineType = lineType;
		selectedItem = newLabel; 
		mBaseItems.add(pos+1, newLabel);
		
		rebuildItems();
		
		// now rebuild the entire init and set it
		String initP = rebuildInit();
		reIndex();
		parseInitKeepSelected(initP);
				
		
		// Returns selectedItem as it stands after reparsing, not the newLabel reference.
		return (LabelItem) selectedItem;
		
	}

	public OccludeItem addOcclude(int dragOpenXSc, int dragOpenYSc, int dragWidth,
			int dragHeight, String shapeColor, String borderColor, 
			float fontSizeDp, char borderWidth, char shape, boolean afterSelected, String metaData) {

		addCurrentToUndoList();
		
		int pos = mBaseItems.size() - 1;
		if (afterSelected) {
			pos = mBaseItems.indexOf(selectedItem);
		}
		clearSelection();
		OccludeItem newLabel = new OccludeItem(this, dragOpenXSc, dragOpenYSc, 
				dragWidth, dragHeight, 1, -1, "\u00b0\u00b0", "", metaData);
		newLabel.shapeColor = shapeColor;
		newLabel.borderColor = borderColor;
		newLabel.fontSizeDp = fontSizeDp;
		newLabel.borderWidth = borderWidth;
		newLabel.shape = shape;
		newLabel.isSelected = true;
		selectedItem = newLabel; 
		mBaseItems.add(pos+1, newLabel);

		rebuildItems();
		
		// now rebuild the entire init and set it
		String initP = rebuildInit();
		reIndex();
		parseInitKeepSelected(initP);
		
		return (OccludeItem) selectedItem;
		
	}
		
	/**
	 * Not positive means no select-all box, see selectItemAt.
	 */
	protected int selAllX = -10000;
	
	public AnnotateItem selectedItem = null;
	public AnnotateItem prevSelectedItem = null;
}
