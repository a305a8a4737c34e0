/*
 * Base for the items drawn over an annotated image: each item holds its label text, cloze flags,
 * shape and color settings, and the geometry computed while drawing. setLabel picks a font-size
 * factor from the label length. prepareDraw then measures the label into lines and, for
 * DragMapItem, into rIn. drawShape needs lines, rIn and rOut already set: it enlarges rOut around
 * the text, draws the outline on a Canvas or appends it as SVG polygons, and merges rOut into
 * rSel, which drawMultiSelect later uses. Subclasses supply hit testing and border keeping;
 * several shared methods branch on DragMapItem, LabelItem or OccludeItem.
 */
package com.SeldeVo.MemorionV2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;

// representation of one item of the image map
public abstract class	AnnotateItem 
	{
	private static final String TAG = "AnnotateElem";

	/**
	 * Owning image; supplies scale factors (dip, sf), colors, font defaults, the item lists and
	 * the SVG buffer used by every drawing method here.
	 */
	protected AnnotateImage ai;
			
	public int idx;
	public int clozeIdx;
	/**
	 * Color keywords written into SVG; EQ_NONE replaces an empty fill color in the SVG drawShape.
	 */
	public static String EQ_AUTO 		= "auto";
	public static String EQ_NONE 		= "none";
	public static String EQ_LINE 		= "line";
	public static String DUMMY 			= "dUmMy";
	/**
	 * Shown in place of an empty label; its "//" makes prepareDraw split it into two lines.
	 */
	public static String TAP_TO_EDIT 	= "Double-tap//to edit";
	/**
	 * Alpha used for the translucent background-colored halo passes in the disk and arrow helpers.
	 */
	public static int BG_ALPHA = 128;

	public boolean 	labelTouched = false;	// is the label touched (selected)
	public boolean 	targetTouched = false;	// is the target touched (selected)
	public boolean 	centerTouched = false;	// is a center of a circle, box of arrow touched
	public boolean	frameTouched = false;	// if parent DragMapItem - region is tapped
	char 	loc = 'l';
	int		locIdx = -1;
	
	public boolean containsCloze;
	public boolean isActiveClozeFront = false;
	public boolean isActiveClozeBack = false;
	public boolean isActiveCloze = false;
	public boolean isClozeRegion = false;
	
	/**
	 * Scanned by the constructor for marker characters that set the active-cloze and cloze-region
	 * flags.
	 */
	public String modify; // cloze active indicator
	String hint = ""; // cloze hint 

	String tag = ""; 
	String label = "";
	String surroundings;
	/**
	 * Set by setLabel to a value between 90/128 and 1, then multiplied into fontSize by
	 * prepareDraw.
	 */
	protected float 	lenTextMult = 1;		// lowers the font size for long labels
	public float		fontSize;
	public float    	fontSizeDp = -1;
	public boolean	showHalo = false;

	public boolean	isSelected = false;
	public char		borderWidth = ' ';
	public char		lineWidth = ' ';
	public int		touchMode = 0;
	protected int	lineParam;
	public int		touchOffX = 0;
	public int		touchOffY = 0;
	protected int	targetX;
	protected int	targetY;
	/**
	 * Icon anchor positions; an x of -10000 means the icon is not shown, and the base draw resets
	 * all of them to that.
	 */
	public boolean	touchBottomRight = true; // true if a selection point touched is at the bottom right pt (rOut) so height needs to be adjusted
	
	public char		shape = ' ';
	public char		arrowStart = ' ', arrowEnd = ' ';			// begining or end of a line
	public String 	shapeColor = "", borderColor = "", textColor = "";
	public String 	icon = "";
	public String 	lineColor = "";
	protected char	lineType = ' ';

	public int labelCX = 0, labelBY = 0, labelWidth = 0, labelHeight = 0;
	public int centerX = 0, centerY = 0;
	protected int targetXSc, targetYSc;
	public int labelXSc = 0, labelYSc = 0;

	// icon positions, x = -10000 means off-screen
	protected int deleteY = -1, deleteX = -10000;
	protected int addY = -1, addX = -10000;
	protected int nextY = -1, nextX = -10000;
	protected int selSibY = -1, selSibX = -10000;
	protected int selBelowY = -1, selBelowX = -10000;
	protected int cloneY = -1, cloneX = -10000;
	protected int iconY = -1, iconX = -10000, iconRad = 0;


	/**
	 * Returned by the base getClosestItemTo as a sentinel larger than any squared distance a
	 * subclass expects to compare.
	 */
	public static final int START_DIST_SQR = 1000000000;
	/**
	 * Height of the tallest measured line; prepareDraw sets it and the 'O' shape steps text lines
	 * by it.
	 */
	public int		textHeight;		// max height of text

	/**
	 * Label split at "//" by prepareDraw; drawShape reads its length to decide if the label is
	 * multi-line.
	 */
	protected String[] lines = null;
	/**
	 * Measured text rectangle; drawShape sizes ovals, stars, bubbles and pointer anchors from it.
	 */
	protected Rect rIn = null;
	/**
	 * Outline rectangle; drawShape enlarges it in place for each shape, so it must be reset before
	 * each call or it keeps growing.
	 */
	protected RectF rOut = null;
	/**
	 * Union of every rOut drawn since it was last cleared; drawMultiSelect frames it.
	 */
	protected RectF rSel = null;
	protected int tagX, tagY, tagWidth, tagHeight;
	protected int tagCX, tagCY; // center of the tag

	private final int N_OVAL_SEGM = 17;
	private final int N_STAR_SPIKES = 17;
	private final int N_BUBBLE_BUBBLES = 10;
	/**
	 * Cosine (row 0) and sine (row 1) tables, built lazily per instance on the first use of the
	 * matching shape; the star table is shared by the Canvas and SVG paths.
	 */
	private float TRIG_LUT_OVAL[][] = null;
	private float TRIG_LUT_STAR[][] = null;
	private float TRIG_LUT_BUBBLE[][] = null;

	/**
	 * Luminance cut-off: a background above it gets black contrast strokes, one below it gets
	 * white.
	 */
	static float LUM_THRES = 0.33f;

	/**
	 * Nesting depth set by setLevel; level 0 gets the boxed underline and the contrast outline
	 * pass in drawShape.
	 */
	protected int level = -1;
	protected boolean mIsRightSide = false;
	/**
	 * Vertical icon offset set by drawShape to half the text height, and raised by half again for
	 * the level-0 outline.
	 */
	protected float iconVOff = 0;

	/**
	 * When set on an OccludeItem, drawShape makes the fill transparent (or faint when selected)
	 * and outlines it in the highlight color instead.
	 */
	protected boolean mRevealOcclousion = false;

	//*****************************************************************************
	// Constructor
	//*****************************************************************************
	public AnnotateItem(AnnotateImage ai, int targetX, int targetY, int idx, int clozeIdx, String surroundings, String modify, String hint)
		{
		// Stores the arguments; surroundings must not be null because it is searched right below.
		this.ai 			= ai;
		//***********************************************
		// default values
		//***********************************************
		this.targetXSc		= targetX;
		// The passed target coordinates go into the scaled fields targetXSc/targetYSc, not into
		// targetX/targetY.
		this.targetYSc		= targetY;
		this.idx			= idx;
		this.clozeIdx		= clozeIdx;
		this.surroundings = surroundings;
		this.modify			= modify;
		// Null hint becomes an empty string so later string use needs no null check.
		this.hint			= hint==null?"":hint;
		
		//***********************************************
		// set active values
		//***********************************************
		containsCloze = !(surroundings.indexOf("[c")==-1);
		// Front and back markers are separate characters in modify; either one makes the item an
		// active cloze.
		isActiveClozeFront = modify!=null && modify.indexOf("\u25A0")!=-1;
		isActiveClozeBack = modify!=null && modify.indexOf("\u25A1")!=-1;
		isActiveCloze = isActiveClozeFront || isActiveClozeBack;
		// Since && binds tighter than ||, this reads (modify has the region marker) ||
		// isActiveCloze, so every active cloze is also a cloze region.
		isClozeRegion = modify!=null && modify.indexOf("\u2591")!=-1 || isActiveCloze;

		}//AnnotateItem()


	@Override
	public String toString()
		{
		// Returns the tag, so list views or logs show the tag rather than the label.
		return tag;
		}//toString()

	//*****************************************************************************
	// base implementation moves all icons off-screen
	//*****************************************************************************
	public void draw(Canvas canvasWrk, int iParent, boolean bTransform) 
		{
		// Subclasses call this first and then place the icons they show; any icon they skip stays
		// at -10000 and is therefore treated as off-screen.
		deleteY = -10000;
		deleteX = -10000;
		addY = -10000;
		addX = -10000;
		nextY = -10000;
		nextX = -10000;
		selSibY = -10000;
		selSibX = -10000;
		selBelowY = -10000;
		selBelowX = -10000;
		cloneY = -10000;
		cloneX = -10000;
		iconY = -10000;
		iconX = -10000;
		iconRad = 0;

		}//draw()

	//*****************************************************************************
	//
	//	returns the label and target positions together with a timestamp
	//*****************************************************************************
	public int[] getPositions()
		{
		// The fifth element is the uptime in milliseconds cut to int, read back by the restoring
		// overload below.
		return new int[]{labelXSc, labelYSc, targetXSc, targetYSc, (int)SystemClock.uptimeMillis()};
		}//getPositions()


	//*****************************************************************************
	//
	// sets back the positions if less than 200ms passed since getting them
	//*****************************************************************************
	public void getPositions(int[] iCoord) 
		{
		// Restores the saved label and target positions only if the snapshot is under 200 ms old;
		// e.g. saved at 5000 and called at 5150 restores, called at 5250 does nothing. The array
		// must hold at least five elements.
		if ((int)SystemClock.uptimeMillis() - iCoord[4] < 200) 
			{
			labelXSc = iCoord[0]; 
			labelYSc = iCoord[1]; 
			targetXSc = iCoord[2]; 
			targetYSc = iCoord[3]; 
			}
		}//getPositions()
	
	//****************************************************************************************
	// general routine that returns the distance
	//****************************************************************************************
	public float distanceSqrt(int x1, int y1, int x2, int y2) 
		{
		// Int arithmetic: the squared sum has to fit in an int, so coordinate differences must
		// stay within about 46000.
		int idx = x1 - x2;
		int idy = y1 - y2; 
	     return (float) Math.sqrt(idx * idx + idy * idy);
		}//distanceSqrt()
	
	//****************************************************************************************
	// general routine that returns square of the distance
	//****************************************************************************************
	public static int distanceSqr(int x1, int y1, int x2, int y2) 
		{
		// Same int range rule as above; no square root, so it is cheaper for comparing distances.
		int idx = x1 - x2;
		int idy = y1 - y2; 
	     return idx * idx + idy * idy;
		}//distanceSqr()
	
	//****************************************************************************************
	// general routine that returns square of the distance
	//****************************************************************************************
	public float distanceSqr(float x1, float y1, float x2, float y2) 
		{
		float fdx = x1 - x2;
		float fdy = y1 - y2; 
	     return fdx * fdx + fdy * fdy;
		}//distanceSqr()
	//****************************************************************************************
	// general routine that returns the distance
	//****************************************************************************************
	public float distanceSqrt(float x1, float y1, float x2, float y2) 
		{
		float fdx = x1 - x2;
		float fdy = y1 - y2; 
	     return (float) Math.sqrt(fdx * fdx + fdy * fdy);
		}//distanceSqrt()
	
	//****************************************************************************************
	public float distanceSqrt(PointF pt1, PointF pt2)
		{
		return (float)Math.sqrt((pt1.x - pt2.x)*(pt1.x - pt2.x) + (pt1.y - pt2.y)*(pt1.y - pt2.y));
		}//distanceSqrt()
	
	//****************************************************************************************
	// check if somewhere else is found an item
	//****************************************************************************************
	public AnnotateItem getOthersItemAt(float fX, float fY)
		{
		try
			{
			// Scans the image's base items in list order and returns the first other item whose
			// rOut holds the point.
			for (AnnotateItem mapItem : ai.mBaseItems)
				{
				// An item whose rOut is still null throws here; the catch below turns any such
				// failure into a null result.
				if (mapItem != this && mapItem.rOut.contains(fX, fY))
					return mapItem;
				}
			}
		catch (Exception e) {}

		return null;
		}//getOthersItemAt()
	//*****************************************************************************
	// initialize the label 
	//*****************************************************************************
	public void setLabel(String lab)
		{
		label = lab;

			// adaptive font size for labels
		lenTextMult = ai.mHasAdaptiveFontSize ? Math.max(90, 128 - label.length()) / 128f: 1;
		}//setLabel()
	//*****************************************************************************
	public abstract int selectItemAt(int xx, int yy);

	//*****************************************************************************
	// returns the idx of the item closest to this one (>1000000000) if not limited
	//*****************************************************************************
	public int getClosestItemTo(int x, int y)
		{
		// Base items never take part in closest-item searches; the sentinel is larger than any
		// real squared distance.
		return START_DIST_SQR;
		}//getClosestItemTo()
	
	//*****************************************************************************
	// keeps the item within the borders
	//*****************************************************************************
	public abstract void checkBorder();
	
	//*****************************************************************************
	// draws a point as a blob with border
	//*****************************************************************************
	protected void 
	drawClosedDisk(Canvas canvasWrk, int x, int y)
		{
		// Default disk radius is 8 dip.
		drawClosedDisk(canvasWrk, x, y, ai.dip * 8);
		}//drawClosedDisk()
	
	//*****************************************************************************
	// draws a point as a blob with border
	//*****************************************************************************
	protected void drawClosedDisk(Canvas canvasWrk, int x, int y, float fRad)
		{
		// Two passes: a thin translucent ring in the background color, then a filled highlight
		// disk of the same radius, which covers the inner half of the ring so only a faint outer
		// edge stays visible.
		Paint pt = new Paint(); 
		pt.setAntiAlias(true);
				
		pt.setColor(ai.mEffectiveBG);		// color for surrounding
		pt.setStyle(Paint.Style.STROKE); 
		pt.setAlpha(BG_ALPHA);
		pt.setStrokeWidth(1f * ai.sf); 
		    
		canvasWrk.drawCircle(x, y, fRad, pt);

		pt.setAlpha(255);
		
		pt.setColor(Color.parseColor(ai.mHighlightColor));
		pt.setStyle(Paint.Style.FILL);
		
		canvasWrk.drawCircle(x, y, fRad, pt);
		}//drawClosedDisk()

	//*****************************************************************************
	// draws a disk with two arrow heads
	//*****************************************************************************
	protected void drawArrowedDisk(Canvas canvasWrk, int x, int y)
		{
		// Draws a 10-dip highlight disk, then cuts two background-colored triangles and a diagonal
		// into it.
		drawClosedDisk(canvasWrk, x, y, ai.dip * 10);
		Paint pt = new Paint(); 
		pt.setAntiAlias(true);
		pt.setColor(ai.mEffectiveBG);

		// Triangles are built around the origin (top-left and bottom-right corners at ±6 dip) and
		// shifted to (x, y) afterwards by offset.
		Path pathWrk = new Path();
		pathWrk.moveTo(-6 * ai.dip, -6 * ai.dip);
		pathWrk.lineTo(-6 * ai.dip, 1 * ai.dip);
		pathWrk.lineTo(1 * ai.dip, -6 * ai.dip);

		// The trailing moveTo calls only start new contours; they add no visible segments.
		pathWrk.moveTo(-6 * ai.dip, -6 * ai.dip);

		pathWrk.moveTo(6 * ai.dip, 6 * ai.dip);
		pathWrk.lineTo(6 * ai.dip, -1 * ai.dip);
		pathWrk.lineTo(-1 * ai.dip, 6 * ai.dip);
		pathWrk.moveTo(6 * ai.dip, 6 * ai.dip);

		pathWrk.offset(x,y);

		pt.setStyle(Paint.Style.FILL);

		canvasWrk.drawPath(pathWrk, pt);

		pt.setStyle(Paint.Style.STROKE);
		pt.setStrokeWidth(2 * ai.dip);
		// The diagonal joins the two triangles, from (-4,-4) to (+4,+4) dip around the center.
		canvasWrk.drawLine(x-4*ai.dip, y-4*ai.dip, x+4*ai.dip, y+4*ai.dip, pt);
		}//drawArrowedDisk()

	//*****************************************************************************
	// draws an empty disk
	//*****************************************************************************
	protected void drawOpenCircle(Canvas canvasWrk, int x, int y) 
		{
		// Same two-pass scheme as drawClosedDisk, but both passes are strokes, so the inside stays
		// see-through; the wider translucent stroke shows as a 0.25-dip halo on each side of the
		// 2-dip ring.
		float fRad = ai.dip * 8;
		Paint pt = new Paint(); 
		pt.setAntiAlias(true);
		pt.setColor(ai.mEffectiveBG);		// color for surrounding
		pt.setStyle(Paint.Style.STROKE); 
		pt.setAlpha(BG_ALPHA);
		pt.setStrokeWidth(ai.dip * 2.5f); 
		    
		canvasWrk.drawCircle(x, y, fRad, pt);

		pt.setAlpha(255);

		pt.setColor(Color.parseColor(ai.mHighlightColor));
		pt.setStrokeWidth(ai.dip * 2);

		canvasWrk.drawCircle(x, y, fRad, pt);
		}//drawOpenCircle()

	//*****************************************************************************
	// draws a thick border
	//*****************************************************************************
	protected void drawDiskWHole(Canvas canvasWrk, int x, int y) 
		{
		// A very wide stroke (6 dip) on a 7-dip radius gives a thick ring with a small hole; the
		// 6.75-dip translucent pass gives its halo.
		float fRad = ai.dip * 7;
		Paint pt = new Paint(); 
		pt.setAntiAlias(true);
		pt.setColor(ai.mEffectiveBG);		// color for surrounding
		pt.setStyle(Paint.Style.STROKE); 
		pt.setAlpha(BG_ALPHA);
		pt.setStrokeWidth(ai.dip * 6.75f); 
		    
		canvasWrk.drawCircle(x, y, fRad, pt);
		
		pt.setAlpha(255);

		pt.setColor(Color.parseColor(ai.mHighlightColor));
		pt.setStrokeWidth(ai.dip * 6);

		canvasWrk.drawCircle(x, y, fRad, pt);
		}//drawDiskWHole()
	//*****************************************************************************
	//
	// breaks long labels at word boundaries into lines separated by "//"
	//*****************************************************************************
	protected String breakLongLines(String lab)
		{
		// Only labels longer than mWordWrap are wrapped. Example with wrap 10 and "one two three
		// four": "one two" reaches length 8, adding "three" would make 13, so a newline starts a
		// new line at index 9; "four" fits (14+4-9 = 9), giving "one two//three four".
		if (lab.length() > ai.mWordWrap)
			{
			String[] split = lab.split(" ");
			StringBuilder sb = new StringBuilder();

			int iLineStart = 0;
			for (String sNext : split
					)
				{
				// iLineStart marks where the current line begins in sb, so the length of the
				// current line is sb.length() - iLineStart.
				if (sb.length() + sNext.length() - iLineStart >  ai.mWordWrap)
					{
					sb.append("\n");
					iLineStart = sb.length();
					sb.append(sNext);
					}
				else
					{
					sb.append(" ");
					sb.append(sNext);
					}
				}

			// Each word is preceded by a space or newline, so the first character is dropped; a
			// first word longer than the wrap limit gets a leading newline, which this also
			// removes. Newlines then become the "//" separator that prepareDraw splits on.
			lab = sb.substring(1).replace("\n", "//");
			}
		return lab;
		}//eof breakLongLines()
	//*****************************************************************************
	// draw the arrows
	//*****************************************************************************
	protected void drawLPArrows(Canvas canvasWrk, int x, int y, float fLen, float fAlpha)
		{
		// Defaults to the filled variant of the arrow heads.
		drawLPArrows(canvasWrk, x, y, fLen, fAlpha, true);
		}//drawLPArrows()
	//*****************************************************************************
	// draw the arrows
	//*****************************************************************************
	protected void drawLPArrows(Canvas canvasWrk, int x, int y, float fLen, float fAlpha, boolean bOverlayColor)
		{
		Path pathWrk = new Path();
		
		float fWid = 2;
		// Two triangles pointing outward along the x axis: tips at ±fLen, bases at ±fLen/2,
		// half-width fLen/4. With fLen 20, a tip is at (20,0) and its base runs from (10,-5) to
		// (10,5).
		float fHead = fLen / 2;
		pathWrk.moveTo(fLen, 0);
		pathWrk.rLineTo(-fHead,-fHead/2); pathWrk.rLineTo(0,fHead);
		pathWrk.close();

		pathWrk.moveTo(-fLen, 0);
		pathWrk.rLineTo(fHead,-fHead/2); pathWrk.rLineTo(0,fHead);
		pathWrk.close();

		Paint pt = new Paint(); 
		pt.setAntiAlias (true);
		pt.setColor(ai.mEffectiveBG);		// color for surrounding
		
		pt.setStyle(Paint.Style.STROKE); 
		pt.setAlpha(BG_ALPHA);
		// Filled heads get a 1-dip halo stroke; outlined heads get a 2-dip one so the later 1-dip
		// highlight stroke sits inside it.
		pt.setStrokeWidth((bOverlayColor?1:fWid)*ai.dip); 
		    
		Matrix matrix = new Matrix();
		// Rotation is set first, around the origin that is the arrow center, and translation is
		// applied after it, so the pair turns in place before moving to (x, y); the reverse order
		// would swing it around the canvas origin.
		matrix.setRotate(fAlpha, 0, 0);
		matrix.postTranslate(x, y);
		pathWrk.transform(matrix);
		
 		canvasWrk.drawPath(pathWrk, pt);

		pt.setAlpha(255);
	
		pt.setColor(Color.parseColor(ai.mHighlightColor));
 		if (bOverlayColor)
 			pt.setStyle(Paint.Style.FILL);
 		else
 			pt.setStrokeWidth(ai.dip); 
		canvasWrk.drawPath(pathWrk, pt);
		}//drawLPArrows()
		
	//*****************************************************************************
	// Draw a shape
	//*****************************************************************************
	protected void drawShape(Canvas canvasWrk, char shape, int colFill, Integer colFrame, float strokeWidth, int colText, float fBaseTextHeight, Paint pt) 
		{
		// With no canvas, the SVG overload writes the same shape into the image's SVG buffer.
		if (canvasWrk==null)
			{
			drawShape(ai.sbSVG, shape, colFill, colFrame, strokeWidth, colText, fBaseTextHeight);
			return;
			}
		
		boolean bLeaveFillTransparent = false;

		// Underlined labels fill with the background color and never get a frame.
		if (shape =='u')
			{
			colFill = ai.mEffectiveBG;
			colFrame = null;
			}
		
		Path pathWrk = null;
		float fDimMarg;
		float fTextH;
		
		// Image type 2 uses the image-wide dp font size scaled by sf; others use the item's
		// fontSize from prepareDraw.
		if (ai.imageType == 2)
			fTextH = ai.mFontSizeDp*ai.sf;
		else
			fTextH = fontSize;
		iconVOff = fTextH / 2;

		// Thresholds are 1.5 text heights: with fTextH 30 the label counts as multi-line above 45
		// px height and as wide above 45 px width; these choose extra notches in shape '8'.
		boolean isMultiLine = (lines.length > 1) || (rOut.height() > fTextH * 3 / 2); // relevant if no underline
		boolean isLine = (rOut.width() > fTextH * 3 / 2); // relevant if no underline
		
		pt.setColor(colFill);

		switch (shape)
			{
			case '4':
				// A negative inset grows rOut by a third of the text height on every side; the
				// sign is then flipped so fDimMarg serves as a positive offset for the corners.
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg, fDimMarg);
				fDimMarg = -fDimMarg;
				pathWrk = new Path();
				// Corners stick out one margin beyond the enlarged rOut while edge midpoints stay
				// on it, giving a four-pointed outline with inward-curving sides.
				pathWrk.moveTo(rOut.left - fDimMarg, rOut.top - fDimMarg); 
				pathWrk.lineTo(rOut.centerX(), rOut.top);
				pathWrk.lineTo(rOut.right + fDimMarg, rOut.top - fDimMarg); 
				pathWrk.lineTo(rOut.right, rOut.centerY());
				pathWrk.lineTo(rOut.right + fDimMarg, rOut.bottom + fDimMarg);
				pathWrk.lineTo(rOut.centerX(), rOut.bottom);
				pathWrk.lineTo(rOut.left - fDimMarg, rOut.bottom + fDimMarg);
				pathWrk.lineTo(rOut.left, rOut.centerY());
				pathWrk.close();
				break;
			case '8':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg, fDimMarg);
				fDimMarg = -fDimMarg;
				pathWrk = new Path();
				// Corners and edge midpoints stick out by the margin; the conditional points add
				// notches around the midpoints only on wide (top and bottom) or tall (left and
				// right) labels.
				pathWrk.moveTo(rOut.left - fDimMarg, rOut.top - fDimMarg); 
				pathWrk.lineTo(rOut.left + fDimMarg, rOut.top);
				if (isLine)
					pathWrk.lineTo (rOut.centerX() - fDimMarg, rOut.top);		// move inside to make change
				pathWrk.lineTo (rOut.centerX(), rOut.top - fDimMarg);	// move bottom up
				if (isLine)
					pathWrk.lineTo (rOut.centerX() + fDimMarg, rOut.top);		// move inside to make change
				pathWrk.lineTo (rOut.right - fDimMarg, rOut.top); 
				pathWrk.lineTo (rOut.right + fDimMarg, rOut.top - fDimMarg); 
				pathWrk.lineTo (rOut.right  , rOut.top + fDimMarg);
				if (isMultiLine)
					pathWrk.lineTo (rOut.right  , rOut.centerY() - fDimMarg);	// move inside to make change
				pathWrk.lineTo (rOut.right + fDimMarg , rOut.centerY());		// move bottom up
				if (isMultiLine)
					pathWrk.lineTo (rOut.right  , rOut.centerY() + fDimMarg);	// move inside to make change
				pathWrk.lineTo (rOut.right  , rOut.bottom - fDimMarg); 
				pathWrk.lineTo (rOut.right + fDimMarg, rOut.bottom + fDimMarg);
				pathWrk.lineTo (rOut.right - fDimMarg, rOut.bottom);
				if (isLine)
					pathWrk.lineTo (rOut.centerX() + fDimMarg,rOut.bottom);
				pathWrk.lineTo (rOut.centerX(), rOut.bottom + fDimMarg);
				if (isLine)
					pathWrk.lineTo (rOut.centerX() - fDimMarg,rOut.bottom);
				pathWrk.lineTo (rOut.left + fDimMarg, rOut.bottom); 
				pathWrk.lineTo (rOut.left - fDimMarg, rOut.bottom + fDimMarg);
				pathWrk.lineTo (rOut.left , rOut.bottom  - fDimMarg);
				if (isMultiLine)
					pathWrk.lineTo (rOut.left  , rOut.centerY() + fDimMarg); 	// move inside to make change
				pathWrk.lineTo (rOut.left  - fDimMarg, rOut.centerY());		// move bottom up
				if (isMultiLine)
					pathWrk.lineTo (rOut.left  , rOut.centerY() - fDimMarg); 	// move inside to make change
				pathWrk.lineTo (rOut.left , rOut.top + fDimMarg); 
				pathWrk.lineTo (rOut.left - fDimMarg, rOut.top - fDimMarg);

				pathWrk.close();

				break;
			case 'B':
				{
				// The table has N_BUBBLE_BUBBLES*2+1 entries so the loop below may read index i+2
				// up to the last one.
				if (TRIG_LUT_BUBBLE==null)
					{
					TRIG_LUT_BUBBLE = new float[2][N_BUBBLE_BUBBLES*2+1]; 
					for (int i = 0; i <= N_BUBBLE_BUBBLES*2; i++)
						{
						double angle = i * 6.282f / (N_BUBBLE_BUBBLES*2);
						TRIG_LUT_BUBBLE[0][i] = (float) Math.cos(angle);
						TRIG_LUT_BUBBLE[1][i] = (float) Math.sin(angle);
						}
					}	
				// Example with rIn 100×40 and fTextH 30: margin 5, rxIn ≈ 75.7, ryIn ≈ 33.3,
				// fBubble = max(21.8, 12.5) = 21.8, so rOut grows by about 21.8 on each side.
				fDimMarg = fTextH / 6;
				float rxIn = rIn.width() * 0.707f + fDimMarg;
				float ryIn = rIn.height() * 0.707f + fDimMarg;
				float fBubble = Math.max((rxIn + ryIn) / 5, 2.5f * fDimMarg);
				float rxOt = rxIn + fBubble;
				float ryOt = ryIn + fBubble;
				rOut.inset(-fBubble, -fBubble);

				pathWrk = new Path();
				// outline made of quadratic bulges
				for (int i = 0; i < N_BUBBLE_BUBBLES*2; i += 2)
					{
					// x uses sine and y cosine, so the outline starts at (0, ryIn) below the
					// center; each quadTo ends on the inner ellipse with its control point on the
					// outer one, making one bulge per two table steps, ten in all.
					if (i == 0) pathWrk.moveTo(rxIn * TRIG_LUT_BUBBLE[1][i], ryIn * TRIG_LUT_BUBBLE[0][i]);
					pathWrk.quadTo(rxOt * TRIG_LUT_BUBBLE[1][i + 1], ryOt * TRIG_LUT_BUBBLE[0][i + 1],
							rxIn * TRIG_LUT_BUBBLE[1][i + 2], ryIn * TRIG_LUT_BUBBLE[0][i + 2]);
					}
				pathWrk.close();
				// The outline is built around the origin and only then moved to rOut's center.
				pathWrk.offset(rOut.centerX(), rOut.centerY());
				break;
				}
			case 'T':
				{
					fDimMarg = fTextH / 4;
					float rxIn = rIn.width() * 0.707f + fDimMarg;
					float ryIn = rIn.height() * 0.707f + fDimMarg;
					// Sets rOut's half-width and half-height to rxIn and ryIn around rIn's center
					// before the oval is added.
					rOut.inset((rIn.width() / 2f) - rxIn, (rIn.height() / 2f) - ryIn);
 
	 				pathWrk = new Path();
	 				pathWrk.addOval(rOut, Path.Direction.CW);

					float xFrom, yFrom, xTo, yTo;
					// A LabelItem whose labelType is not 1 trails from its target point to the
					// label center; anything else gets a short trail below and to the right of the
					// oval.
					if (this instanceof LabelItem && ((LabelItem)this).labelType != 1)
						{
						xFrom = targetX;
						yFrom = targetY;
						xTo = ((LabelItem)this).labelCX;
						yTo = rIn.centerY();
						}
					else
						{
						xFrom = (rOut.left + rOut.right * 4) / 5;
						yFrom = (1.5f * rOut.bottom - 0.5f * rIn.bottom) + rOut.height() / 10;
						xTo = (rIn.left * 3 + rIn.right * 2) / 5;
						yTo = 2 * rIn.bottom - 1 * rOut.bottom;
						}
					float fLen = (float) Math.sqrt((xFrom - xTo) * (xFrom - xTo) + (yFrom - yTo) * (yFrom - yTo));
					float fBubMrg = 5;
					float fRadMax = Math.max(fDimMarg * 2.5f, fBubMrg);
					Path pathWrk2 = new Path();
					// trail of growing bubbles from the target to the oval
					float fRad;
					// Circles grow linearly from radius 5 at the start to fRadMax at the end, and
					// each step moves three radii forward, leaving gaps about one radius wide. A
					// zero-length trail draws no circles.
					for (float fPos = 0; fPos < fLen; fPos += fRad * 3)
						{
						fRad = fBubMrg + (fRadMax - fBubMrg)*fPos/fLen;
						pathWrk2.addCircle(xFrom + (xTo - xFrom)*fPos/fLen,
															 yFrom + (yTo - yFrom)*fPos/fLen, fRad, Path.Direction.CW); 
						}
					// The circles are merged into the oval so fill and frame treat them as one
					// outline.
					pathWrk.op(pathWrk2, Path.Op.UNION);
				
				break;
				}
			case 'S':
				{
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);
					
					// Corner radius equals the margin.
					float rx = fDimMarg * -1;
					float ry = fDimMarg * -1;

					pathWrk = new Path();
					pathWrk.addRoundRect(rOut, rx, ry, Path.Direction.CW);

					// speech bubble pointer
					float xFrom, yFrom, xTo, yTo;
					if (this instanceof LabelItem && ((LabelItem)this).labelType != 1)
						{
						xFrom = targetX;
						yFrom = targetY;
						xTo = ((LabelItem)this).labelCX;
						yTo = rIn.centerY();
						}
					else
						{
						xFrom = (rIn.left + rIn.right * 4) / 5;
						yFrom = (3 * rOut.bottom - 2 * rIn.bottom) + rOut.height() / 5;
						xTo = (rIn.left * 3 + rIn.right * 2) / 5;
						yTo = 1 * rIn.bottom - 0 * rOut.bottom;
						}
					float fLen = (float) Math.sqrt((xFrom - xTo) * (xFrom - xTo) + (yFrom - yTo) * (yFrom - yTo));

					Matrix matrWrk = new Matrix();
					// atan2 gives radians; the factor turns them into the degrees that setRotate
					// expects.
					float ratio = (float) Math.atan2(yFrom - yTo, xFrom - xTo) * 57.2957f;
					Path pathNew = new Path();
					// Triangle with its apex at the origin and a base of height 2*rx at distance
					// fLen along -x: (0,0), (-fLen, rx), (-fLen, -rx), since fDimMarg is -rx here.
					pathNew.moveTo(0 , 0);
					pathNew.rLineTo(-fLen, rx);
					pathNew.rLineTo(0 , fDimMarg * 2);
					pathNew.close();

					// After rotation the -x axis points from the pointer start toward the label,
					// and translation puts the apex at (xFrom, yFrom), so the base lies at the
					// label where the union hides it.
					matrWrk.setRotate(ratio, 0, 0);
	 				matrWrk.postTranslate(xFrom, yFrom);
	 				pathNew.transform(matrWrk);
	 				pathWrk.op(pathNew, Path.Op.UNION);

				break;
				}
			case 't':
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);

					fDimMarg = -fDimMarg;
					pathWrk = new Path();
					// Trapezoid: the top edge is pulled in by the margin and the bottom pushed out
					// by it.
					pathWrk.moveTo(rOut.left + fDimMarg, rOut.top); 
					pathWrk.lineTo (rOut.right - fDimMarg, rOut.top); 
					pathWrk.lineTo (rOut.right + fDimMarg, rOut.bottom); 
					pathWrk.lineTo (rOut.left - fDimMarg, rOut.bottom);
					pathWrk.close();
				break;
			case 'h':
					fDimMarg = - fTextH / 3;
					// Multi-line labels get a double margin, so the side points of the hexagon
					// stand further out.
					if (isMultiLine)
	 					fDimMarg *= 2;
					rOut.inset(fDimMarg,fDimMarg);

					fDimMarg = -fDimMarg;
					pathWrk = new Path();
					// Top and bottom edges end halfway between the inner and outer rectangle; the
					// side points lie one margin beyond rOut at its vertical center.
					pathWrk.moveTo((rOut.left+rIn.left) / 2, rOut.top-0); // middle
					pathWrk.lineTo ((rOut.right+rIn.right) / 2, rOut.top-0); 
					pathWrk.lineTo (rOut.right + fDimMarg, rOut.centerY());
					pathWrk.lineTo ((rOut.right+rIn.right) / 2, rOut.bottom+0);
					pathWrk.lineTo ((rOut.left	+rIn.left) / 2, rOut.bottom+0); // middle
					pathWrk.lineTo (rOut.left - fDimMarg, rOut.centerY());
					pathWrk.close();
				break;


			case 'r':
				{
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);
					
					float rx = - fDimMarg;
					float ry = - fDimMarg;

					pathWrk = new Path();
					pathWrk.addRoundRect(rOut, rx, ry, Path.Direction.CW);
				break;
				}
			case 'p':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				fDimMarg = -fDimMarg;
				pathWrk = new Path();
				// Parallelogram: the top is shifted right by the margin and the bottom left by it.
				pathWrk.moveTo(rOut.left + fDimMarg, rOut.top); 
				pathWrk.lineTo (rOut.right + fDimMarg, rOut.top); 
				pathWrk.lineTo (rOut.right - fDimMarg, rOut.bottom); 
				pathWrk.lineTo (rOut.left - fDimMarg, rOut.bottom);
				pathWrk.close();
			break;
			case 'b':
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);
					
					pathWrk = new Path();
					pathWrk.addRect(rOut, Path.Direction.CW);
				break;
			case 'o':
				{
					fDimMarg = fTextH / 4;
					float rxIn = rIn.width() * 0.707f + fDimMarg;
					float ryIn = rIn.height() * 0.707f + fDimMarg;
					// Same oval sizing as for the 'T' shape, but without the bubble trail.
					rOut.inset((rIn.width() / 2f) - rxIn, (rIn.height() / 2f) - ryIn);
 
	 				pathWrk = new Path();
	 				pathWrk.addOval(rOut, Path.Direction.CW);
				break;
				}
			case 'O':
					// outlined text only, no shape path
					pt.setTextAlign(Paint.Align.CENTER);
					pt.setStyle(Paint.Style.STROKE); 
					if (this.showHalo)
						{
						pt.setColor(Color.parseColor(ai.mHighlightColor));
						pt.setAlpha(96);
						// The halo is an oval stroke 20 times the stroke width at alpha 96, drawn
						// behind the text.
						pt.setStrokeWidth(strokeWidth * 20); 
						if (canvasWrk != null) canvasWrk.drawOval(rOut, pt);
						pt.setAlpha(255);
						}

					pt.setColor(colFrame==null?colText:colFrame); 
					pt.setFakeBoldText(true);
					pt.setStrokeWidth(strokeWidth);
					// Lines are drawn bottom-up: with three lines, r = 2 draws lines[0] two text
					// heights above rIn.bottom and r = 0 draws lines[2] on it.
					for (int r = lines.length-1; r >= 0 ; r--)
						{
						if (canvasWrk != null) canvasWrk.drawText(lines[lines.length-1 - r], rIn.centerX(), rIn.bottom - textHeight*r, pt);
						}
					pt.setStyle(Paint.Style.FILL); 
				break;
			case 'n':
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);

					pathWrk = new Path();
				// An empty path: rOut still grows, so selection and icons use the enlarged box,
				// but fill and frame draw nothing visible.
				break;
			case 's':
				{
					if (TRIG_LUT_STAR==null)
						{
						TRIG_LUT_STAR = new float[2][N_STAR_SPIKES*2+1];
						for (int i = 0; i <= N_STAR_SPIKES*2; i++)
							{
							double angle = i * 6.282f / (N_STAR_SPIKES*2);
							TRIG_LUT_STAR[0][i] = (float) Math.cos(angle);
							TRIG_LUT_STAR[1][i] = (float) Math.sin(angle);
							}
						}	
					fDimMarg = fTextH / 4;
					float rxIn = rIn.width() * 0.707f + fDimMarg;
					float ryIn = rIn.height() * 0.707f + fDimMarg;
					float rxOt = rxIn + fDimMarg * 1.5f;
					float ryOt = ryIn + fDimMarg * 1.5f;
					// rOut grows by two margins, enough to hold the outer spike radius of 1.5
					// margins beyond rxIn and ryIn.
					rOut.inset(-2*fDimMarg, -2*fDimMarg);

	 				pathWrk = new Path();

					// alternate inner and outer points
					for (int i = 0; i < N_STAR_SPIKES*2; i += 2)
						{
						if (i == 0)
							pathWrk.moveTo(rxIn * TRIG_LUT_STAR[1][i], ryIn * TRIG_LUT_STAR[0][i]);
						else
							pathWrk.lineTo(rxIn * TRIG_LUT_STAR[1][i], ryIn * TRIG_LUT_STAR[0][i]);
						pathWrk.lineTo(rxOt * TRIG_LUT_STAR[1][i + 1], ryOt * TRIG_LUT_STAR[0][i + 1]);
						}
					pathWrk.close();
	 				pathWrk.offset(rOut.centerX(), rOut.centerY());
				break;
				}
			case 'u': // underlined
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				pathWrk = new Path();
				// Only top-level underlined items get a rectangle; deeper levels get just the line
				// drawn further below.
				if (level == 0)
					pathWrk.addRect(rOut, Path.Direction.CW);

				// A frameless underline leaves the fill unused and requests the separator line.
				bLeaveFillTransparent = colFrame==null; // draw the underline below
				break;
		} // switch
		
		if (pathWrk!=null) // otherwise it may be a line
			{
			
			if (this instanceof OccludeItem && mRevealOcclousion)
				{
				// With reveal on, an unselected occluder gets a fully transparent fill and a
				// selected one a faint fill.
				pt.setAlpha(isSelected?64:0); // if not selected reveal wholly
				}
			if (this instanceof DragMapItem && showHalo) // draw border halo for illustration of parent DragMapItem
				{
				// The fill color is saved because the halo pass changes color, alpha, width and
				// style; all are restored before the real fill.
				int tempFillCol = pt.getColor();
				
				pt.setColor(Color.parseColor(ai.mHighlightColor));
				pt.setAlpha(96);
				pt.setStrokeWidth(15 * fBaseTextHeight); 
				pt.setStyle(Paint.Style.STROKE);
				canvasWrk.drawPath(pathWrk, pt);
				pt.setAlpha(255);

				pt.setColor(tempFillCol);
				pt.setStrokeWidth(fBaseTextHeight);
				pt.setStyle(Paint.Style.FILL);
				}	
		
			// Fill pass with the paint as set above; the frame, if any, is then stroked on top at
			// strokeWidth.
			canvasWrk.drawPath(pathWrk, pt);

			if (colFrame!=null)
				{
				pt.setStyle(Paint.Style.STROKE); 
				pt.setStrokeWidth(strokeWidth); 
				pt.setColor(colFrame);
				canvasWrk.drawPath(pathWrk, pt);
				pt.setStyle(Paint.Style.FILL); // restore
				}	

				
			// Outlines the transparent occluder in the highlight color so it can still be seen and
			// tapped.
			if (this instanceof OccludeItem && mRevealOcclousion) // draw mask rect for easier deselection
				{
				pt.setAlpha(255);
				pt.setStyle(Paint.Style.STROKE); 
				pt.setColor(Color.parseColor(ai.mHighlightColor));
				canvasWrk.drawPath(pathWrk, pt);
				pt.setStyle(Paint.Style.FILL);
				}
			}
		// On API 29 and above, top-level items get two more strokes: a thick one (a third of the
		// text height) in the fill color, then a thin one (a ninth) in the background color, or in
		// black or white if the fill equals the background.
		if (level == 0 && pathWrk != null && Build.VERSION.SDK_INT >= 29)
			{
			pt.setStrokeWidth(fTextH/3);
			pt.setStyle(Paint.Style.STROKE);
			pt.setColor(colFill);
			canvasWrk.drawPath(pathWrk, pt);
			pt.setStrokeWidth(fTextH/9);
			if (ai.mEffectiveBG != colFill)
				pt.setColor(ai.mEffectiveBG);
			else
				pt.setColor((Color.luminance(ai.mEffectiveBG) > LUM_THRES) ? Color.BLACK : Color.WHITE);
			canvasWrk.drawPath(pathWrk, pt);
			pt.setStyle(Paint.Style.FILL);
			// The extra outline pushes icons further out, so their offset grows from half to three
			// quarters of the text height.
			iconVOff*= 1.5;
			}


		if (bLeaveFillTransparent && level != 0)
			{
			// The underline sits half a unit above the enlarged rOut's bottom, drawn in the text
			// color.
			float fSepHeight = ai.unitSc / 2f;

			pt.setStrokeWidth(strokeWidth);
			pt.setStyle(Paint.Style.STROKE);
			pt.setColor(colText);
 			canvasWrk.drawLine(rOut.left + 0, rOut.bottom - fSepHeight,
 					rOut.right - 0, rOut.bottom - fSepHeight, pt);
			pt.setStyle(Paint.Style.FILL); // restore
			}

		// rSel starts as a copy of the first rOut and then only widens to cover later ones; it is
		// never reset in this method.
		if (rSel==null)
			{
			rSel = new RectF(rOut);
			} 
		else
			{
			rSel.left 	= Math.min(rSel.left,rOut.left);
			rSel.top 	= Math.min(rSel.top,rOut.top);
			rSel.right 	= Math.max(rSel.right,rOut.right);
			rSel.bottom = Math.max(rSel.bottom,rOut.bottom);
			}
		}//drawShape()
	
	protected void 
		drawShape(StringBuilder sbSVG, char shape, int colFillT, Integer colFrameT, float strokeWidth, int colText, float fBaseTextHeight) 
		{
		
		// Same geometry as the Canvas version, but points are collected and written as SVG
		// polygons. Shapes with no points here ('B', 'T', 'n', 'O') add nothing but still enlarge
		// rSel, and 'u' emits only its underline.
		boolean bLeaveFillTransparent = false;
		int colFill = colFillT;
		Integer colFrame = colFrameT; 

		if (shape =='u')
			{
			colFill = ai.mEffectiveBG;
			colFrame = null;
			}

		ArrayList<PointF> ptFrame = new ArrayList<PointF>();
		ArrayList<PointF> ptArrow = new ArrayList<PointF>();
		
		float fTextH;
		if (ai.imageType == 2)
			fTextH = ai.mFontSizeDp*ai.sf;
		else
			fTextH = fontSize;
		iconVOff = fTextH / 2;
		
		boolean isMultiLine = (lines.length > 1) || (rOut.height() > fTextH * 3 / 2); // relevant if no underline
		boolean isLine = (rOut.width() > fTextH * 3 / 2); // relevant if no underline

		float fDimMarg;

		// getColStr drops alpha; a fill of exactly 0 becomes an empty string and later the keyword
		// none.
		String colStr = getColStr(colFill);
		if (colFill == 0) colStr = "";
		
		switch (shape) 
			{
			case '8':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg, fDimMarg);
				float mX;
				mX = -fDimMarg;
				ptFrame.add(new PointF(rOut.left - mX, rOut.top - mX)); 
				ptFrame.add(new PointF(rOut.left + mX, rOut.top));
				if (isLine) 
	 					ptFrame.add (new PointF(rOut.centerX() - mX, rOut.top));
				ptFrame.add (new PointF(rOut.centerX(), rOut.top - mX));
				if (isLine)
					ptFrame.add (new PointF(rOut.centerX() + mX, rOut.top));
				ptFrame.add (new PointF(rOut.right - mX, rOut.top)); 
				ptFrame.add (new PointF(rOut.right + mX, rOut.top - mX)); 
				ptFrame.add (new PointF(rOut.right  , rOut.top + mX));
				if (isMultiLine)
					ptFrame.add (new PointF(rOut.right  , rOut.centerY() - mX));
				ptFrame.add (new PointF(rOut.right + mX , rOut.centerY()));
				if (isMultiLine)
					ptFrame.add (new PointF(rOut.right  , rOut.centerY() + mX));
				ptFrame.add (new PointF(rOut.right  , rOut.bottom - mX)); 
				ptFrame.add (new PointF(rOut.right + mX, rOut.bottom + mX));
				ptFrame.add (new PointF(rOut.right - mX, rOut.bottom));
				if (isLine)
					ptFrame.add (new PointF(rOut.centerX() + mX,rOut.bottom));
				ptFrame.add (new PointF(rOut.centerX(), rOut.bottom + mX));
				if (isLine)
					ptFrame.add (new PointF(rOut.centerX() - mX,rOut.bottom));
				ptFrame.add (new PointF(rOut.left + mX, rOut.bottom)); 
				ptFrame.add (new PointF(rOut.left - mX, rOut.bottom + mX));
				ptFrame.add (new PointF(rOut.left , rOut.bottom  - mX));
				if (isMultiLine)
					ptFrame.add (new PointF(rOut.left  , rOut.centerY() + mX)); 
				ptFrame.add (new PointF(rOut.left  - mX, rOut.centerY()));
				if (isMultiLine)
					ptFrame.add (new PointF(rOut.left  , rOut.centerY() - mX)); 
				ptFrame.add (new PointF(rOut.left , rOut.top + mX)); 
				ptFrame.add (new PointF(rOut.left - mX, rOut.top - mX));

			break;
			case 'p':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				mX = -fDimMarg;
				ptFrame.add (new PointF(rOut.left + mX, rOut.top)); 
				ptFrame.add (new PointF(rOut.right + mX, rOut.top)); 
				ptFrame.add (new PointF(rOut.right - mX, rOut.bottom)); 
				ptFrame.add (new PointF(rOut.left - mX, rOut.bottom));

			break;
			case 't':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				mX = -fDimMarg;
				ptFrame.add (new PointF(rOut.left + mX, rOut.top)); 
				ptFrame.add (new PointF(rOut.right - mX, rOut.top)); 
				ptFrame.add (new PointF(rOut.right + mX, rOut.bottom)); 
				ptFrame.add (new PointF(rOut.left - mX, rOut.bottom));

			break;
			case 'b':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				ptFrame.add (new PointF(rOut.left, rOut.top)); 
				ptFrame.add (new PointF(rOut.right, rOut.top)); 
				ptFrame.add (new PointF(rOut.right, rOut.bottom)); 
				ptFrame.add (new PointF(rOut.left, rOut.bottom));

			break;
			case 'h':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);

				mX = -fDimMarg;
				// Unlike the Canvas version, rOut is grown by the single margin and only the
				// side-point offset is doubled for multi-line labels.
				if (isMultiLine)
 					mX *= 2;
				ptFrame.add ( new PointF((rOut.left+rIn.left) / 2, rOut.top-0)); // middle
				ptFrame.add ( new PointF((rOut.right+rIn.right) / 2, rOut.top-0));
				ptFrame.add ( new PointF(rOut.right + mX, rOut.centerY()));
				ptFrame.add ( new PointF((rOut.right+rIn.right) / 2, rOut.bottom+0));
				ptFrame.add ( new PointF((rOut.left	+rIn.left) / 2, rOut.bottom+0)); // middle
				ptFrame.add ( new PointF(rOut.left - mX, rOut.centerY()));

			break;
			case 'o':
				{
					if (TRIG_LUT_OVAL==null)
						{
						TRIG_LUT_OVAL = new float[2][N_OVAL_SEGM*2+1]; 
						for (int i = 0; i <= N_OVAL_SEGM*2; i++)
							{
							double angle = i * 6.282f / (N_OVAL_SEGM*2);
							TRIG_LUT_OVAL[0][i] = (float) Math.cos(angle);
							TRIG_LUT_OVAL[1][i] = (float) Math.sin(angle);
							}
						}	
					fDimMarg = fTextH / 4;
					// fHeight holds the horizontal radius (from rIn's width) and fWidth the
					// vertical one, as the point formula below uses them.
					float fHeight = rIn.width() * 0.707f + fDimMarg;
					float fWidth = rIn.height() * 0.707f + fDimMarg;
					rOut.inset((rIn.width() / 2f) - fHeight, (rIn.height() / 2f) - fWidth);
 
					float cx = rOut.centerX();
					float cy = rOut.centerY();

 					// Emits 34 evenly spaced points on the ellipse; the table's last entry is not
 					// used because the polygon closes itself.
 					for (int i = 0; i < N_OVAL_SEGM*2; i++)
 						{
 						ptFrame.add(new PointF(fHeight * TRIG_LUT_OVAL[1][i] + cx, fWidth * TRIG_LUT_OVAL[0][i] + cy));
 						}
	 		break;
				}
			case 's':
				{
					if (TRIG_LUT_STAR==null)
						{
						TRIG_LUT_STAR = new float[2][N_STAR_SPIKES*2+1];
						for (int i = 0; i <= N_STAR_SPIKES*2; i++)
							{
							double angle = i * 6.282f / (N_STAR_SPIKES*2);
							TRIG_LUT_STAR[0][i] = (float) Math.cos(angle);
							TRIG_LUT_STAR[1][i] = (float) Math.sin(angle);
							}
						}	
					fDimMarg = fTextH / 4;
					float rxIn = rIn.width() * 0.707f + fDimMarg;
					float ryIn = rIn.height() * 0.707f + fDimMarg;
					float rxOt = rxIn + fDimMarg * 1.5f;
					float ryOt = ryIn + fDimMarg * 1.5f;
					rOut.inset(-2*fDimMarg, -2*fDimMarg);

					float cx = rOut.centerX();
					float cy = rOut.centerY();

					for (int i = 0; i < N_STAR_SPIKES*2; i += 2)
						{
						// Alternating inner point and outer tip, the same order as the Canvas
						// star.
						ptFrame.add(new PointF(cx + rxIn * TRIG_LUT_STAR[1][i], ryIn * TRIG_LUT_STAR[0][i] + cy));
						ptFrame.add(new PointF(cx + rxOt * TRIG_LUT_STAR[1][i + 1], ryOt * TRIG_LUT_STAR[0][i + 1] + cy));
						}
			break;
				}
			case '4':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				
				mX = -fDimMarg;
				ptFrame.add(new PointF(rOut.left - mX, rOut.top - mX)); 
				ptFrame.add(new PointF(rOut.centerX(), rOut.top));
				ptFrame.add (new PointF(rOut.right + mX, rOut.top - mX)); 
				ptFrame.add (new PointF(rOut.right  , rOut.centerY()));
				ptFrame.add (new PointF(rOut.right + mX, rOut.bottom + mX));
				ptFrame.add (new PointF(rOut.centerX(), rOut.bottom));
				ptFrame.add (new PointF(rOut.left - mX, rOut.bottom + mX));
				ptFrame.add (new PointF(rOut.left , rOut.centerY()));
			break;
			case 'u':
				fDimMarg = - fTextH / 3;
				rOut.inset(fDimMarg,fDimMarg);
				if (colFrame==null)
					bLeaveFillTransparent = true; // draw the underline below
			break;
			case 'r':
			case 'S':
				{
					fDimMarg = - fTextH / 3;
					rOut.inset(fDimMarg,fDimMarg);
					
					mX = -fDimMarg;

					// rounded corners approximated by points
					float dx = 0.617f * mX;
					float dy = 0.29f * mX;
					float dz = 0.076f * mX;

					ptFrame.add (new PointF(rOut.left, rOut.top + mX));
					ptFrame.add (new PointF(rOut.left + dz, rOut.top +  dx));
					ptFrame.add (new PointF(rOut.left + dy, rOut.top +  dy));
					ptFrame.add (new PointF(rOut.left + dx, rOut.top +  dz));
					ptFrame.add (new PointF(rOut.left + mX, rOut.top));
					ptFrame.add (new PointF(rOut.right - mX, rOut.top)); 
					ptFrame.add (new PointF(rOut.right - dx, rOut.top + dz)); 
					ptFrame.add (new PointF(rOut.right - dy, rOut.top + dy)); 
					ptFrame.add (new PointF(rOut.right - dz, rOut.top + dx)); 
					ptFrame.add (new PointF(rOut.right  , rOut.top + mX));
					ptFrame.add (new PointF(rOut.right  , rOut.bottom - mX)); 
					ptFrame.add (new PointF(rOut.right - dz, rOut.bottom  - dx));
					ptFrame.add (new PointF(rOut.right - dy, rOut.bottom  - dy));
					ptFrame.add (new PointF(rOut.right - dx, rOut.bottom  - dz));
					ptFrame.add (new PointF(rOut.right - mX, rOut.bottom));
					ptFrame.add (new PointF(rOut.left + mX,rOut.bottom));
					ptFrame.add (new PointF(rOut.left + dx, rOut.bottom  - dz)); 
					ptFrame.add (new PointF(rOut.left + dy, rOut.bottom  - dy)); 
					ptFrame.add (new PointF(rOut.left + dz, rOut.bottom  - dx)); 
					ptFrame.add (new PointF(rOut.left , rOut.bottom  - mX)); 

					if (shape =='S')
						{
						// speech bubble pointer
						float x1, y1, x2, y2;
						// Pointer endpoints chosen as in the Canvas 'S' case.
						if (this instanceof LabelItem && ((LabelItem)this).labelType != 1)
							{
							x1 = targetX;
							y1 = targetY;
							x2 = ((LabelItem)this).labelCX;
							y2 = rIn.centerY();
							}
						else
							{
							x1 = (rIn.left + rIn.right * 4) / 5;
							y1 = (3 * rOut.bottom - 2 * rIn.bottom) + rOut.height() / 5;
							x2 = (rIn.left * 3 + rIn.right * 2) / 5;
							y2 = 1 * rIn.bottom - 0 * rOut.bottom;
							}
						float fLen = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
						// The offsets are the unit direction turned by 90 degrees and scaled by
						// mX. Example: (x1,y1) = (0,100) and (x2,y2) = (0,0) give offX = mX and
						// offY = 0, so the base points are (mX,0) and (-mX,0) around the pointer
						// end.
						float offX = (y1 - y2) / fLen * mX;
						float offY = (x1 - x2) / fLen * mX;
						ptArrow.add (new PointF(x1, y1)); 
						ptArrow.add (new PointF(x2 + offX, y2 - offY)); 
						ptArrow.add (new PointF(x2 - offX, y2 + offY)); 
						}

			break;
				}
		} // switch
		
		if (ptFrame.size()>0) 
			{
			// Reveal mode drops the fill and uses the highlight color for the outline, as in the
			// Canvas version.
			if (this instanceof OccludeItem && mRevealOcclousion)
				colStr = "";

			if (colStr.isEmpty())
				colStr = EQ_NONE;
			
			String colStrFrame = (colFrame==null)?"":getColStr(colFrame);
			if (this instanceof OccludeItem && mRevealOcclousion) // draw mask rect for easier deselection
				colStrFrame = ai.mHighlightColor;

			// The pointer polygon is written first so the frame polygon is painted over it.
			if (ptArrow.size()>0)
				svgPoly(sbSVG, ptArrow, colStr, colStrFrame, strokeWidth/2, false);
			svgPoly(sbSVG, ptFrame, colStr, colStrFrame, strokeWidth/2, false);
			}
		
		if (bLeaveFillTransparent && level != 0)
			{
			// Half the stroke width is used for polygons above, but the underline gets the full
			// width.
			svgLine(sbSVG, rOut.left + 0, rOut.bottom - ai.unitSc/2, rOut.right - 0, rOut.bottom - ai.unitSc/2, getColStr(colText), 100, strokeWidth);
			}		
		
		if (rSel==null)
			{
			rSel = new RectF(rOut);
			} 
		else
			{
			rSel.left 	= Math.min(rSel.left,rOut.left);
			rSel.top 	= Math.min(rSel.top,rOut.top);
			rSel.right 	= Math.max(rSel.right,rOut.right);
			rSel.bottom = Math.max(rSel.bottom,rOut.bottom);
			}
		}//drawShape()
	//*****************************************************************************
	// draw corner marks around the item when it is part of a multiple selection
	//*****************************************************************************
	protected void drawMultiSelect(Canvas canvasWrk, float strokeWidth)
		{
		// Only items in the image's multi-selection get marks; rSel must already be set by
		// drawShape.
		if (ai.mMultiSel.contains(this))
			{
			Path pathWrk = new Path();
			float fStroke = Math.max (strokeWidth, ai.dip);
			// Arm lengths are capped at 8 dip or a third of the rectangle side, so small items get
			// short arms; fPen pushes each bracket outward from the edges.
			float fLen = Math.min(8 * ai.dip,rSel.height() / 3);
			float fWid = Math.min(8 * ai.dip,rSel.width() / 3);
			float fPen = Math.min ( 2.5f * fStroke, 3 * ai.dip);
			 
			// Four L-shaped brackets, one per corner of rSel.
			pathWrk.moveTo(rSel.left - fPen, rSel.top + fLen);
			pathWrk.lineTo(rSel.left - fPen, rSel.top - fPen);
			pathWrk.lineTo(rSel.left + fWid, rSel.top - fPen); 

			pathWrk.moveTo(rSel.right + fPen, rSel.top + fLen);
			pathWrk.lineTo(rSel.right + fPen, rSel.top - fPen);
			pathWrk.lineTo(rSel.right - fWid, rSel.top - fPen); 

			pathWrk.moveTo(rSel.left - fPen, rSel.bottom - fLen);
			pathWrk.lineTo(rSel.left - fPen, rSel.bottom + fPen);
			pathWrk.lineTo(rSel.left + fWid, rSel.bottom + fPen); 

			pathWrk.moveTo(rSel.right + fPen, rSel.bottom - fLen);
			pathWrk.lineTo(rSel.right + fPen, rSel.bottom + fPen);
			pathWrk.lineTo(rSel.right - fWid, rSel.bottom + fPen); 
			
			// A wide translucent white stroke first, then a narrower highlight stroke on top, so
			// the marks stand out on any background.
			Paint pt = new Paint(); 
			pt.setColor (Color.WHITE);
			pt.setAlpha(190);
			pt.setStrokeWidth(2 * fStroke); 
			pt.setStyle(Paint.Style.STROKE);

			canvasWrk.drawPath(pathWrk, pt);

			pt.setColor (Color.WHITE);
			pt.setColor(Color.parseColor(ai.mHighlightColor));
			pt.setAlpha(255);
			pt.setStrokeWidth( 1.5f * fStroke); 
			pt.setStyle(Paint.Style.STROKE); 

			canvasWrk.drawPath(pathWrk, pt);
			}
		}//drawMultiSelect()

	// Utility functions for handling indentation
	
	public void setLevel(int i)
		{
		// Only valid on DragMapItem instances, because of the cast below, and i must not exceed
		// the length of ALL_TABS or substring throws.
		level = i;

		final String ALL_TABS = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";

		// All existing level markers are removed first, then exactly i are put in front, so
		// calling again with another level replaces the prefix rather than adding to it.
		surroundings = surroundings.replace("\u21E5" , "");
		surroundings = ALL_TABS.substring(0, i) + surroundings;
		
		// set recursively all children
		for (DragMapItem mji : ((DragMapItem)this).mNodes)
			{
			mji.setLevel(i+1);
			}
		}

	public float getFontSizeDp()
	{
		// A DragMapItem falls back to 18 when its own size is not positive; other items fall back
		// to the image default only when it is negative, so a size of 0 is returned as 0.
		if (this instanceof DragMapItem)
			return fontSizeDp > 0 ? fontSizeDp : 18;
		else
			return fontSizeDp < 0 ? ai.mFontSizeDp : fontSizeDp;
	}

	public void prepareDraw()
		{
		// Occluders have no label to measure.
		if (this instanceof OccludeItem)
			return;

		Paint tP = new Paint();

		Rect boundsWrk = new Rect();

		if (this instanceof DragMapItem)
			{
			// The lone-ellipsis labels are drawn at 1.5 times the size.
			fontSize = ((DragMapItem)this).getFontSize() * lenTextMult;
			if (label.equals("\u2026") || label.equals("[\u2026]"))
				fontSize *= 1.5f;
			}
		else
			fontSize = ((fontSizeDp > 0)? fontSizeDp * ai.sf : ai.fontSize) * lenTextMult;

		// Rounding gives a whole-pixel text size, so measured bounds match what is drawn.
		fontSize = (float) Math.round(fontSize);

		// Shape 'O' draws with fake bold, so measuring with it keeps the bounds equal to the drawn
		// text.
		if (shape == 'O')
			tP.setFakeBoldText(true);

		tP.setTextSize(fontSize);

		// ****** place the label in bounding rect ***************
		String sLab = label.trim().isEmpty()? TAP_TO_EDIT:label;
		
		lines = breakLongLines(sLab).split("//");
		
		if (lines.length == 1)
			{
			tP.getTextBounds(sLab.replace('\u00A0', 'i'), 0, sLab.length(), boundsWrk);
			labelWidth = boundsWrk.width();
			labelHeight = textHeight = boundsWrk.height(); // may be needed for lines
			
			if (sLab.equals("\u2026"))
				{
				// The lone ellipsis is given three times the width and four times the height of
				// its measured box.
				labelWidth *= 3;
				labelHeight = textHeight *= 4;
				}
			}
		else
			{
			labelWidth = labelHeight = textHeight = 0;
			for (String line : lines)
				{
				tP.getTextBounds(line, 0, line.length(), boundsWrk);
				labelWidth = Math.max(labelWidth, boundsWrk.width());
				textHeight = Math.max(textHeight, boundsWrk.height());
				}
			// Example: three lines with a tallest line of 30 give 90; in draw mode 0 the step
			// below subtracts 10, giving 80.
			labelHeight = lines.length * textHeight; // includes descents
			}
		
		
		if (ai.mDrawMode == 0)
			labelHeight -= textHeight / 3;
		
		if (this instanceof DragMapItem)
			{
			DragMapItem mdr = ((DragMapItem)this);
			mIsRightSide = mdr.getIsRightSide();

			// Target coordinates are in thousandths of the image: with imX 0, imWidth 800 and
			// targetXSc 500, labelCX is 400.
			labelCX = ai.imX + ai.imWidth * mdr.getTargetXSc() / 1000;
			// The bottom sits half a label height below the target, so rIn is vertically centered
			// on it.
			labelBY = ai.imY + ai.imHeight * mdr.getTargetYSc() / 1000 + labelHeight/2;
			
			rIn = new Rect(-labelWidth/2, -labelHeight, labelWidth/2, 0);
			rIn.offset(labelCX, labelBY);
			
			if (isClozeRegion || isActiveCloze) // update global bounding rect
				{
				// The list is created on first use and only added to here, so each call adds four
				// corner points.
				if (ai.mClozePoints ==null)
					ai.mClozePoints = new ArrayList<Point>();
				
				ai.mClozePoints.add(new Point(rIn.left, rIn.top));
				ai.mClozePoints.add(new Point(rIn.right, rIn.top));
				ai.mClozePoints.add(new Point(rIn.right, rIn.bottom));
				ai.mClozePoints.add(new Point(rIn.left, rIn.bottom));
				}
			}
		}//prepareDraw()
	
	// an active cloze marks its parent and siblings as cloze region


	public void spreadClozeRegion()
		{
		// Children are processed first, so each active cloze in the subtree marks its own parent
		// and siblings; requires a DragMapItem because of the cast.
		for (DragMapItem mji : ((DragMapItem)this).mNodes)
			{
			mji.spreadClozeRegion();
			}

		if (isActiveCloze)
			{
			if (((DragMapItem)this).parent!=null)
				{
				((DragMapItem)this).parent.isClozeRegion = true;
				// All of the parent's children are marked, which includes this item itself.
				for (DragMapItem mji : ((DragMapItem)this).parent.mNodes)
					{
					mji.isClozeRegion = true;
					}
				}
			}
		} // spreadClozeRegion()
	
	/** Converts a color int into #RRGGBB notation for SVG **/
	public String getColStr(int colTest)
		{
		// Takes the low 24 bits as lowercase hex: 0xFF3366CC gives "#3366cc".
		return String.format("#%02x%02x%02x", (colTest>>16)&0x000000ff, (colTest>>8)&0x000000ff, colTest&0x000000ff);
		}//eof getColStr()

	/** Converts a color int into #AARRGGBB notation **/
	public String getColStrAlpha(int colTest)
		{
		// Alpha comes first: 0xFF3366CC gives "#ff3366cc".
		return String.format("#%02x%02x%02x%02x", (colTest >> 24) & 0x000000ff, (colTest >> 16) & 0x000000ff, (colTest >> 8) & 0x000000ff, colTest & 0x000000ff);
		}//eof getColStrAlpha()

	/** Returns SVG for a polygon*/
	public void svgPolyInt(StringBuilder sbSVG, ArrayList<Integer> polyPoints, String colFill, String colStroke, float colStrokeWidth, boolean isPolyline)
		{
		int i;
		int pLen = polyPoints.size();
		
		if (isPolyline) sbSVG.append("    <polyline points=\"");
		else sbSVG.append("    <polygon points=\"");
		
		// polyPoints holds x and y values in turn, so the list needs an even size; an odd one
		// throws at get(i+1).
		for (i=0;i<pLen;i+=2)
			{
			sbSVG.append(" " + polyPoints.get(i) + "," + polyPoints.get(i+1));
			}
		sbSVG.append("\"  style=\"fill:" + colFill + ";" +
				" stroke:" + colStroke + ";" +
				" stroke-width:" + colStrokeWidth +
				"\"/>\n");
		}//eof svgPolyInt()
	
	/** Returns SVG for a polygon*/
	public void svgPoly(StringBuilder sbSVG, ArrayList<PointF> polyPoints, String colFill, String colStroke, float colStrokeWidth, boolean isPolyline)
		{
		int i;
		int pLen = polyPoints.size();
		
		if (isPolyline) sbSVG.append("    <polyline points=\"");
		else sbSVG.append("    <polygon points=\"");
		
		for (i=0;i<pLen;i++)
			{
			sbSVG.append(" " + polyPoints.get(i).x + "," + polyPoints.get(i).y);
			}
		sbSVG.append("\"  style=\"");
		// An empty fill or stroke string leaves that attribute out of the style.
		if (!colFill.isEmpty())
			sbSVG.append("fill:" + colFill + ";");
		if (!colStroke.isEmpty())
			sbSVG.append(" stroke:" + colStroke + ";" +
				" stroke-width:" + colStrokeWidth);
		sbSVG.append("\"/>\n");
		}//eof svgPoly()

	/** Returns SVG for a polygon*/
	public void svgPoly(StringBuilder sbSVG, ArrayList<PointF> polyPoints, String colFill, int colStroke, float colStrokeWidth, boolean isPolyline)
		{
		String colStrokeStr = "";
		// For 0xfffffffe the stroke string stays empty, so no stroke is written.
		if (colStroke != 0xfffffffe)
			{
			// Pads with zeros and keeps the last six hex digits, which drops alpha: 0xFF00FF00
			// gives "#00ff00", and 0xABC gives "#000abc".
			colStrokeStr = "000000" + Integer.toHexString(colStroke);
			colStrokeStr = "#" + colStrokeStr.substring(colStrokeStr.length()-6);
			}
		svgPoly(sbSVG, polyPoints, colFill, colStrokeStr, colStrokeWidth, isPolyline);
		}

	/** Returns SVG fragment for a line */
	public void svgLine(StringBuilder sbSVG, int p1x, int p1y, int p2x, int p2y, String colStroke, int colStrokeOpacity, int colStrokeWidth)
		{
		// Opacity is written as a percentage, so 100 means fully opaque.
		sbSVG.append("    <line " +
		"x1=\"" + p1x + "\"" +
		" y1=\"" + p1y + "\"" +
		" x2=\"" + p2x + "\"" +
		" y2=\"" + p2y + "\"" +
		" stroke=\"" + colStroke + "\"" +
		" stroke-opacity=\"" + colStrokeOpacity + "%\"" +
		" stroke-width=\"" + colStrokeWidth + "\"" +
		"/>\n");
		}

	/** Returns SVG fragment for a line */
	public void svgLine(StringBuilder sbSVG, float p1x, float p1y, float p2x, float p2y, String colStroke, int colStrokeOpacity, float colStrokeWidth)
		{
		sbSVG.append("    <line " +
		"x1=\"" + p1x + "\"" +
		" y1=\"" + p1y + "\"" +
		" x2=\"" + p2x + "\"" +
		" y2=\"" + p2y + "\"" +
		" stroke=\"" + colStroke + "\"" +
		" stroke-opacity=\"" + colStrokeOpacity + "%\"" +
		" stroke-width=\"" + colStrokeWidth + "\"" +
		"/>\n");
		}

	/** Appends an SVG text element */
	public void svgText(StringBuilder sbSVG, String txt, int x, int y, int sizeText, String col, String weight)
		{
    sbSVG.append("  <text");
    sbSVG.append(" x=\"" + x + "\"");
    sbSVG.append(" y=\"" + y + "\"");
    sbSVG.append(" font-size=\"" + sizeText + "\"");
    // Anchor depends on the image's alignCenter setting.
    sbSVG.append(" text-anchor=\"" + (ai.alignCenter?"middle":"left") + "\"");
    sbSVG.append(" fill=\"" + col + "\""); 
  	sbSVG.append(" font-weight=\"" + weight + "\"");
  	// The text is inserted between the tags as given.
  	sbSVG.append(">" + txt);
    sbSVG.append("</text>\n");
		}

	/** Appends a centered SVG text element */
	public void svgText(StringBuilder sbSVG, String txt, float x, float y, int sizeText, String col, String weight)
		{
    sbSVG.append("  <text");
    // Coordinates are rounded to whole units and the anchor is always middle, whatever alignCenter
    // is.
    sbSVG.append(" x=\"" + Math.round(x) + "\"");
    sbSVG.append(" y=\"" + Math.round(y) + "\"");
    sbSVG.append(" font-size=\"" + sizeText + "\"");
    sbSVG.append(" text-anchor=\"middle\"");
    sbSVG.append(" fill=\"" + col + "\""); 
  	sbSVG.append(" font-weight=\"" + weight + "\"");
  	sbSVG.append(">" + txt);
    sbSVG.append("</text>\n");
		}
	
	}//class AnnotateItem
