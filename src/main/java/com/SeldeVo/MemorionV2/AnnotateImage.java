/*
 * Parses a line-based annotation text (the "init string") into labels, occlusion boxes or nested
 * drag-map nodes, draws them over an image into a bitmap or SVG text, and maps taps back to items
 * and handles. Every editing method follows the same cycle: push the current init string onto the
 * undo list, change fields or items, rebuild the init string with rebuildInit and parse it again
 * with parseInitKeepSelected. mBaseItems holds the items in parsed order and mItems is the drawn
 * list copied from it. Positions ending in Sc are thousandths of the image extent; draw converts
 * them to pixels and writes the borders back. The undo and redo lists store whole init strings.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.HashMap;
import android.graphics.Color;
import android.os.Build;
import java.util.regex.Matcher;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import java.io.File;
import java.util.Arrays;

/**
 * Shared state: the header values (colors, widths, shape) apply to every item whose own field is
 * blank, the *Set flags decide which of them survive a rebuild, and draw recomputes the pixel
 * layout fields that selectItemAt later reads.
 */
public class AnnotateImage {

	/**
	 * Used by init before parseInit runs; parseInit then replaces mFontSizeDp with the default
	 * font size read from the settings string for the image type.
	 */
	public final static float DEFAULT_FONT_SIZE = 18;
    public float mFontSizeDp;
    public boolean mFontSizeDpSet = false;
	/**
	 * A run of tab-arrow characters, one per nesting level; taking substring(0, level) gives the
	 * indentation prefix of a drag-map line.
	 */
	static final String LEVEL_TABS = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
    // icons of the default annotation types, the last one stands for "none"
    public static final int[] ANNOTATION_ICON_IDS = {R.drawable.ic_button_label_w_arrow, R.drawable.ic_button_label, R.drawable.ic_button_line, R.drawable.ic_button_marker, R.drawable.ic_button_frame, R.drawable.ic_button_crop, R.drawable.ic_button_none};

	/**
	 * Filled from a string-array resource in init.
	 */
	String[] STYLE_CODES;
	
	/**
	 * Static and shared by all instances: one map per preview mode, so previewMode must be 0, 1 or
	 * 2; each map is keyed by the hash of the init string plus the mode, and holds finished
	 * preview bitmaps.
	 */
	public static HashMap<Integer, Bitmap>[] sPreviewMap = null;

    /**
     * Tap tolerance in pixels, 20 dip; with dip 2.0 this is 40 px.
     */
    int MAX_DIST_LIN = 0;

	/**
	 * Square of MAX_DIST_LIN, compared against squared distances so no square root is needed; 40
	 * px gives 1600.
	 */
	int MAX_DIST_SQR = 0;
	static final int IU = 1000;

    /**
     * The list that is drawn and hit-tested; rebuildItems refills it from mBaseItems, and
     * addNullLabelAtDragPos puts a temporary copy of the selection into it without touching
     * mBaseItems.
     */
    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();
    /**
     * Items in parsed order; rebuildInit writes mItems, so both lists must hold the same items in
     * the same order when a rebuild happens.
     */
    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();
    /**
     * Additional selected items; many setters apply their change to selectedItem and to every
     * entry here.
     */
    protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<>();
	/**
	 * Recreated empty at the start of each drag-map draw; later in draw each entry and its child
	 * nodes get doClozeMinMax calls to find the cloze zoom region.
	 */
	public ArrayList<AnnotateItem> mClozeItems;
	/**
	 * May be empty when no background is set; setEffectiveBG turns it into mEffectiveBG and falls
	 * back when it cannot be parsed.
	 */
	protected String mBackgroundColor;


    /** Current values, color codes kept as text strings */
    protected String mShapeColor;
	protected String mBorderColor;
	public String mTextColor;
	/**
	 * Black for label images and white otherwise, unless a "-sc:" line switches it by the
	 * brightness of the shape color.
	 */
	protected String mTextDefaultColor;
	public String mLineColor;
	protected String mHighlightColor;
	/**
	 * White or black depending on the brightness of a "-hc:" highlight color; white when none is
	 * given.
	 */
	protected String mHighlightTextColor;

    /**
     * Defaults read by getFromDefaultString from the settings string of the image type; parseInit
     * copies them into the current values before it reads any line.
     */
    public String mDefShapeColor = "";
	public String mDefBorderColor = "";
	public String mDefTextColor = "";
	public String mDefLineColor = "";
	public String mDefBackgroundColor = "";
	public String mDefHighlightColor = "";
    // the default text size
    public float mDefFontSizeDp = 18;
    // the default line and border width, arrow, shape
    public char mDefLineWidth = 'm';
	public char mDefBorderWidth = 'm';
	public char mDefArrowStart = 'n';
	public char mDefArrowEnd = 'n';
	public char mDefLineType = 'd';
	public char mDefShape = 'r';

	/**
	 * Current header values; each one reaches the rebuilt init string only when its matching *Set
	 * flag is true.
	 */
	public char mLineWidth = 'm';
	public char mBorderWidth = 'm';
	public char mArrowStart = 'n';
	public char mArrowEnd = 'n';
	public char mLineType = 'd';
	public char mShape = 'r';

	/**
	 * Set by a parsed header line or a setter; rebuildInit writes the header line only when its
	 * flag is true, so a cleared flag makes the next parse fall back to the default.
	 */
	public boolean mShapeColorSet = false;
	public boolean mBorderColorSet = false;
	public boolean mTextColorSet = false;
	public boolean mLineColorSet = false;
	public boolean mBackgroundColorSet = false;
	public boolean mHighlightColorSet = false;

	public boolean mLineWidthSet = false;
	public boolean mBorderWidthSet = false;
	public boolean mArrowStartSet = false;
	public boolean mArrowEndSet = false;
	public boolean mLineTypeSet = false;
	public boolean mShapeSet = false;
    public boolean mPrefsSet = false;  // true if a "-pf:" line is set.
    public int mDefaultAnnotation = 0;      // index into ANNOTATION_ICON_IDS; -1 selects the last one.

    /** Visibility mode; only written to the init string when it differs from 'b' */
    protected char mVisibilityMode = 'b';
    // the effective background color
    protected int mEffectiveBG = 0;
	public String mFilename = "";
	/**
	 * The local cache path of a web image that decoded, or empty; the SVG output uses it when the
	 * file path built from the name does not exist.
	 */
	private String mCachedFilename = "";

    /** Whether the file name is written to the init string */
    public boolean mFilenameSet = false;

    public boolean mShowFrontSide = false;      // needed for visibility mode
    /** Text placed at the beginning of the rebuilt init string */
    private String extraInit= "";

	/**
	 * The drawMode of the most recent draw call.
	 */
	public int mDrawMode = 1;
	
	public boolean mHasClozes = false;

	/**
	 * Pixel size of the decoded image; 100 by 100 matches the placeholder bitmap made when
	 * decoding fails.
	 */
	private int bmpHeight = 100;
	private int bmpWidth = 100;

    int imWidth = 1;  // at least 1, because we later divide through those numbers.
	int imHeight = 1;
	int imX;
	int imY;
	int imX2;
	int imY2;
	/**
	 * Pixel size of the drawn result; svgMaxHeight is the height passed to draw, svgHeight the
	 * height the layout needs.
	 */
	int svgWidth = 1;
	int svgHeight = 1;
	int svgMaxHeight = 1;

	public String svgText = "";
	public StringBuilder sbSVG;
	public String mPath;
	public String initStr;
	private Context mContext;
	boolean nightMode = false;
	int unitSc = 2;
	int lineWidth = 2;
	String fontStyle = "normal";
	protected float fontSize;

	/**
	 * Pixel borders around the image computed by draw; nLeft counts the items laid out in the tag
	 * column.
	 */
	int bLeft;
	int bRight;
	int bTop;
	int bBottom;
	int nLeft;

	int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet = false; // if set to true, the width is shown below the image.
    /**
     * Starts at half the portrait width, 45; a "-wi:" line resets it to half of the new value, and
     * a "-wil:" line sets it directly.
     */
    int mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
    boolean mSvgWidthLandscapePercentSet = false; // if set to true, the landscape width is shown below the image.


    /**
     * Pixels per thousandth-based unit scaled for drawing; draw sets it to imWidth * 2.75 / 1000.
     */
    float sf = 1.0F;
    /**
     * Screen density factor passed in as pixDensity; all dip-based sizes multiply by it.
     */
    float dip = 1.0F;

    /**
     * The decoded image, or a blank 100 by 100 bitmap when the file could not be read.
     */
    Bitmap mBmpRead = null;  // the original bitmap

	int tagMaxHeight = 0;
	public int touchMode = 0;
    public int bLeftSc = 0;      // stores the bLeft-border in thousandth of the image width
	public int bRightSc = 0;
	public int bTopSc = 0;
	public int bBottomSc = 0;
	public boolean mEnableContextHelp = false;
	public boolean mClozeZoomIntoRegion = false;

    public float mClozeZoomPos = 0.0F;
	public boolean mHasClozeZoomRegion = false;
	public boolean mHasTwoStepZoomRegion = false;
		
	/**
	 * -10000 until the first draw; draw sets both to -1 and, when the select-all icon is shown, to
	 * its center, and selectItemAt only tests the select-all area while selAllX is positive.
	 */
	protected int selAllX = -10000;
	protected int selAllY = -1;
	private Rect selAllRect;

	public int minLeft;
	public int minTop;

	public int maxRight;
	public int maxBottom;

	public int minLeftCloze;
	public int minTopCloze;

	public int maxRightCloze;
	public int maxBottomCloze;

	public int minLeftCore;
	public int minTopCore;

	public int maxRightCore;
	public int maxBottomCore;

	public int minLeftZoomIn;
	public int minTopZoomIn;

	public int maxRightZoomIn;
	public int maxBottomZoomIn;

	/**
	 * The single selected item; most setThis* methods and selectItemAt read it without a null
	 * check, so they need a selection.
	 */
	public AnnotateItem selectedItem = null;
	public AnnotateItem prevSelectedItem = null;
	public boolean itemReselected = false;
	public boolean centerRetapped = false;
	public boolean mMoveCenter = true;
	
	public boolean directTouch = false; // did this tap select an item?

	public boolean touchDownInImage = false;

	public int touchDownXSc = 0;
    public int touchDownYSc = 0;
	public boolean touchDownClosedCross = false;
	public boolean touchDownOpenCross = false;
	public boolean touchDownLineParamArrow = false;

    public int orgDragOpenXSc = 0;  // image touch position
	public int orgDragOpenYSc = 0;
    public int orgDragClosedXSc = 0;  // label or element pointed to
	public int orgDragClosedYSc = 0;
	public int orgDragLineParamSc = 0;

    public int orgWidth = 0;   // occlusion box size
	public int orgHeight = 0;

	public boolean draggingLabel = false;
	public char dragLoc = ' ';
	private int dragY = 0;
	/**
	 * Pixel and thousandth positions of the label drag, written by positionSelectedItem and read
	 * when the dragged label is placed.
	 */
	private int dragSc = 0;
 

	// positions ending in Sc are scaled to 0..1000 of the image extent

	public int touchOffX = 0;
	public int touchOffY = 0;
    public int imageType = 0;  // 2: drag map (has root map)
	/**
	 * modeName is the readable name of imageType used in the SVG placeholder text.
	 */
	private int mode = 0;
	private String modeName = "";

    boolean hasLabelHighlight = false;                           // true if at least one item has a highlighted cloze
	Rect mTipRect;
	int iLeft;

    int clozeLBorder=0;  // line width in px.

    public boolean mShowOrder = false;        // run-time only, not stored
	public boolean mOrderEnabled = false;
	public int mExtraBoundary = 0;

	/**
	 * Each entry is a complete init string; undo and redo swap whole states rather than single
	 * edits.
	 */
	public ArrayList<String> undoList = new ArrayList<String>();
	public ArrayList<String> redoList = new ArrayList<String>();
    private String mInit = "";
    private boolean mUsePreviewMap = false;
    /**
     * The last drawMode 1 result; when the preview map is in use, draw returns it unchanged.
     */
    public Bitmap mCurrResultBitmap = null;
	public Bitmap mCurrResultAccentBitmap = null;

	public boolean alignCenter = true;
	float spanX = 1;
	float spanY = 1;
	float focusX = 1;
	float focusY = 1;

	float lastSpanX = 1;
	float lastSpanY = 1;
	float lastFocusX = 1;
	float lastFocusY = 1;

    // if hasPinch is true, the drawn image no longer shows the move and scale handles.
    boolean hasPinch = false;
	
	Bitmap moveIcon;
	Bitmap vertIcon;
	Bitmap pinchIcon;
	Bitmap pinchRotateIcon;
	Bitmap tipIcon;
	Bitmap moveIconShadow;
	Bitmap vertIconShadow;
	
	/**
	 * Centers of the drag handles drawn by draw; -1000 means the handle is hidden and selectItemAt
	 * then ignores it.
	 */
	int dragLineParamIconX = 0;
	int dragLineParamIconY = 0;
	int dragOpenIconY = 0;
	int dragOpenIconX = 0;
	int dragClosedIconX = 0;
	int dragClosedIconY = 0;

	/**
	 * Center of the default-annotation icon; draw sets it for label images, and the far-off start
	 * value keeps selectItemAt from matching it before that.
	 */
	protected int defaultX = -10000;
	protected int defaultY = -1;
	
	/**
	 * Style preferences read from and written to the "-pf:" line by setPrefsString and genPrefs
	 * under two-letter keys.
	 */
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
	/**
	 * Reset to null at each draw; a drag map with more than four cloze points gets their convex
	 * hull painted behind the items.
	 */
	Path mClozePaths = null;
	ArrayList<Point> mClozePoints = null;
	public boolean mHasClozeChanges = false;
	public int mLayoutType = 0;

    /**
     * Small round action icons painted by setExtraIcons in the highlight and background colors.
     */
    public Bitmap mDeleteIcon = null;
    public Bitmap mAddIcon = null;
    public Bitmap mNextIcon = null;
    public Bitmap mCloneIcon = null;
    public Bitmap mSelSibIcon = null;
    public Bitmap mSelBelowIcon = null;
	public Bitmap mSelAllIcon = null;
	public int mPreviewMode = -1;

    /**
     * Zoom points in thousandths; -1 in mZoomInXSc turns the magnifier off, a non-negative
     * mZoomInXSc2 adds a second magnifier, and mZoomInXSc3 replaces the first point as its corner.
     */
    public int mZoomInXSc = -1;
    public int mZoomInYSc = -1;
    public int mZoomInXSc2 = -1;
    public int mZoomInYSc2 = -1;
    public int mZoomInXSc3 = -1;
    public int mZoomInYSc3 = -1;
	public boolean mZoomOnRight = false;
	public int mZoomAlpha = 128;
	
    /**
     * Key of this drawing in sPreviewMap, the hash of the init string plus the preview mode.
     */
    int mHashCode = 0;
    public boolean hadTMCenter = false;
    /**
     * A snapshot set by rememberCurrentState; addCurrentToUndoList and undoLastAction use it
     * instead of rebuilding when it is not empty.
     */
    public String currentState = "";
    /**
     * Size of the undo list at the moment bookmarkCurrentState ran; recallBookmarkedState trims
     * the list back to it.
     */
    public int bookmarkPos = 0;
	
    /**
     * Builds an instance that never uses the preview cache.
     */
    public AnnotateImage(Context context, String strInit, String path, float pixDensity, int type) {
		init(context, strInit, path, pixDensity, type, false, -1);
	}
    
	public AnnotateImage(Context context, String strInit, String path, float pixDensity, int type, boolean usePreviewMap, int previewMode) {
		init(context, strInit, path, pixDensity, type, usePreviewMap, previewMode);
	}

	/**
	 * When a cached preview exists, setup stops early: no parsing, no icons, only the bitmap and
	 * mFilenameSet are set.
	 */
	private void init(Context context, String strInit, String path, float pixDensity, int type, boolean usePreviewMap, int previewMode) {
        // The static map array is created once and its slots filled lazily, so later instances
        // reuse the stored previews.
        if (sPreviewMap == null) {
            sPreviewMap = new HashMap[3];
        }
        for (int i = 0; i < sPreviewMap.length; i++) {
            if (sPreviewMap[i] == null) {
                sPreviewMap[i] = new HashMap<Integer, Bitmap>();
            }
        }
        Resources res = context.getResources();
        STYLE_CODES = res.getStringArray(R.array.mind_map_style_tags);
        this.mUsePreviewMap = usePreviewMap;
        this.mPreviewMode = previewMode;
        this.mInit = strInit;

        mContext = context;
        // a cached preview for the same init string and mode skips all further setup
        if (usePreviewMap && previewMode >= 0) {
            // The hash covers the whole init string and the mode, so any edit to the text yields a
            // different key.
            mHashCode = Tools.myHash(strInit + previewMode);
            mCurrResultBitmap = sPreviewMap[mPreviewMode].get(mHashCode);
            if (mCurrResultBitmap != null) {
                mFilenameSet = true;
                return;
            }
        }
		// imageType must be set before parseInit, because parseInit chooses the defaults and the
		// line pattern by it.
		imageType = type;
		mFontSizeDp = DEFAULT_FONT_SIZE;
		parseInit(strInit, path, pixDensity);
		initStr = strInit;
		modeName = imageType == 0 ? "AnnotationImage" : imageType == 1 ? "OcclusionImage" : "Drag Map";
		
		// The shadow variants are the strongly darkened shadow with the plain icon drawn on top;
		// the plain icons are darkened only afterwards, so the composite keeps the undarkened
		// icon.
		moveIconShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_around_shadow);
		moveIconShadow = Tools.darkenStrongBitmap(moveIconShadow);
		vertIconShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_vert_shadow);
		vertIconShadow = Tools.darkenStrongBitmap(vertIconShadow);
		
		moveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_around_big);
		vertIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_vert_big);
		
		Paint lPaint = new Paint();
		Canvas lCanvas1 = new Canvas(moveIconShadow);
	    lCanvas1.drawBitmap(moveIcon, 0, 0, lPaint);

		Canvas lCanvas2 = new Canvas(vertIconShadow);
	    lCanvas2.drawBitmap(vertIcon, 0, 0, lPaint);
		
	    moveIcon = Tools.darkenBitmap(moveIcon);
		vertIcon = Tools.darkenBitmap(vertIcon);
		
		pinchIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_pinch_big);
		pinchIcon = Tools.darkenBitmap(pinchIcon);
		
		pinchRotateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_pinch_rotate_big);
		pinchRotateIcon = Tools.darkenBitmap(pinchRotateIcon);

		tipIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_tip_bright);
		tipIcon = Tools.darkenBitmap(tipIcon);

		// Needs mEffectiveBG and mHighlightColor, which parseInit has just set.
		setExtraIcons();
        
	}

	/**
	 * Selection survives a re-parse only by position: the index of the last selected item and the
	 * indices of multi-selected items are recorded, and after parsing the items at those indices
	 * are selected; a recorded index of 4 is dropped when the new list has only 4 items.
	 */
	public void parseInitKeepSelected(String strInit) {
		ArrayList<Integer> oldMulti = new ArrayList<Integer>();
		int s = -1;
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).isSelected) {
				s = i;
			}
			if (mMultiSel.contains(mItems.get(i))) {
				oldMulti.add(i);
			}
		}
		parseInit(strInit, mPath, dip);
		int sz = mItems.size();
		if (s >= 0 && s < sz) {
			selectedItem = mItems.get(s);
			selectedItem.isSelected = true;
		}
		// Writes the new item over the i-th entry of mMultiSel; the loop stops at the first
		// recorded index that lies past the end of the new list.
		for (int i = 0; i < oldMulti.size() && oldMulti.get(i) < sz; i++) {
			mMultiSel.set(i, mItems.get(oldMulti.get(i)));
		}
	}

    /**
     * Resets every header value to the defaults, reads the lines in order so a later header line
     * overrides an earlier one, builds one item per matching annotation line, and finally copies
     * the items into mItems.
     */
    public void parseInit (String annotations, String path, float dpiF) {

        // Fresh lists, so items from an earlier parse are no longer reachable from here; selection
        // must be restored by the caller.
        mItems = new ArrayList<AnnotateItem>();
        mBaseItems = new ArrayList<AnnotateItem>();

        String[] lines = annotations.split("\n");

        DragMapItem parentItem = null;
        // Indexed by nesting level, so indentation deeper than 39 levels does not fit.
        DragMapItem[] lastRank = new DragMapItem[40];   // lastRank[r] stores the last item on level r.
        Matcher m;

        int webFlag;
        String filename;
        mPath = path;   // The base path

        dip = dpiF;
        // Example: dip 2.0 gives a tolerance of 40 px and a squared tolerance of 1600.
        MAX_DIST_LIN = Math.round(20 * dip);  // The tap has to be within this distance around the line.
        MAX_DIST_SQR = MAX_DIST_LIN * MAX_DIST_LIN;

        // No default branch: another imageType keeps the defaults from the previous parse.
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

        // Black text suits the label images, white the other kinds, until a shape color changes
        // it.
        mTextDefaultColor = imageType == 0 ? "black" : "white";
        mHighlightTextColor = "white";

        mVisibilityMode = 'b';
        mConnectionType = 'd';

        // An empty string matches no key, so the preference flags keep their previous values; only
        // mPrefsSet is set, and it is cleared again below.
        setPrefsString("");
        mSvgWidthPercent = 90;
        mSvgWidthPercentSet = false;
        mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
        mSvgWidthLandscapePercentSet = false;
        unitSc = 2;
        fontStyle = "normal";

        extraInit = "";
        mFilenameSet = false;

        // false avoids rebuilding and re-parsing from inside the parse.
        resetAllSetValues(false);
        mPrefsSet = false;

        // Counts matched annotation lines from 1 and is passed to each item as its index.
        int baseindex = 1;
        for (String sIn : lines) {

            if (sIn.startsWith("-")) {  // a parameter

                if (sIn.startsWith("-im:")) {
                    // "%20" in the stored name stands for a space; rebuildInit encodes spaces the
                    // same way.
                    mFilename = sIn.substring(4).trim().replace("%20", " ");
                    if (mFilename.isEmpty()) {
                        // An empty "-im:" line is kept as a "; ?" comment and no image is loaded.
                        extraInit += "; ?" + sIn + "\n";
                    } else {
                        int ppos = mFilename.lastIndexOf(".");
                        // Everything from the last dot; "photo.png" gives ".png", while a name
                        // without a dot gives the whole name, because the index -1 is raised to 0.
                        String fileEnding = mFilename.substring(Math.max(0, ppos));

                        BitmapFactory.Options options0 = new BitmapFactory.Options();
                        options0.inJustDecodeBounds = false;

                        // Web images are read from a cache file named by a hash of the lowercased
                        // URL plus the original ending.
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
                            filename = Settings.mSdPath + (mFilename.startsWith("/") ? "" : "/") + mFilename;
                        }
                        else {                                                          // normal case: immediate filename
                            filename = path + "/" + mFilename;
                        }

                        mCachedFilename = "";
                        mBmpRead = BitmapFactory.decodeFile(filename, options0);
                        // On failure the line is kept as a "; ?" comment and mFilenameSet stays
                        // false, so rebuildInit writes no "-im:" line; the blank bitmap keeps
                        // later divisions by the image size away from zero.
                        if (mBmpRead == null) {
                            extraInit += "; ?" + sIn + "\n";
                            if (webFlag != 0) extraInit += "; weblink not cached yet.\n";
                            mBmpRead = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                        } else {
                            // Only a decoded web image records its cache path; local files leave
                            // it empty.
                            mCachedFilename = (webFlag != 0) ? filename : "";
                            mFilenameSet = true;
                        }

                        bmpWidth = mBmpRead.getWidth();
                        bmpHeight = mBmpRead.getHeight();

                    }
                } else if (sIn.startsWith("-wi:")) {
                    // Also resets the landscape width to half, e.g. 80 gives 40; a later "-wil:"
                    // line overrides that.
                    try {
                        mSvgWidthPercent = Integer.parseInt(sIn.substring(4).trim());
                        mSvgWidthPercentSet = true;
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
                        mTextDefaultColor = (Build.VERSION.SDK_INT >= 24 && Color.luminance(scss) < 0.5) ? "white" : "black";


                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-bc:")) {   // border color
                    String bcs = sIn.substring(4).trim();
                    try {
                        // EQ_NONE and EQ_LINE are allowed for -bc, anything else must be a valid color
                        if (!Tools.contains(new String[]{AnnotateItem.EQ_NONE, AnnotateItem.EQ_LINE },bcs)) {
                            Color.parseColor(bcs);
                        }
                        mBorderColor = bcs;
                        mBorderColorSet = true;
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-tc:")) {   // text color
                    // EQ_AUTO is accepted without parsing; any other value must be a color
                    // Color.parseColor accepts.
                    String tcs = sIn.substring(4).trim();
                    try {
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
                    // The first letter must be one of the listed shape codes, otherwise the line
                    // is kept as a "; ?" line.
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
                    // Turning colored borders off forces the border color to EQ_NONE; a "-bc:"
                    // line later in the text sets it again.
                    if (!mHasColoredBorders) mBorderColor = AnnotateItem.EQ_NONE;
                } else if (sIn.startsWith("-vm:")) {  // Visibility mode
                    try {
                        // Takes the character right after the colon without trimming; "-vm:" with
                        // nothing after it throws and is marked.
                        mVisibilityMode = sIn.charAt(4);
                    } catch (Exception e) {
                        extraInit += "; ?" + sIn + "\n";
                    }
                } else if (sIn.startsWith("-bd:")) {      // borders: left, right, top, bottom
                    try {
                        // Four numbers separated by a comma and an optional space; "-bd:10, 20"
                        // sets the left and right values and then fails on the third, so it is
                        // marked while the first two stay.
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
                // Comment lines are kept verbatim in extraInit.
                if (sIn.startsWith(";")) {   // a comment line
                    extraInit += sIn + "\n";
                } else {        // a regular line

                    switch (imageType) {
                        case 0:     // -------------------------- Label image
                            // Lines that do not match the pattern are dropped and do not come back
                            // after a rebuild.
                            m = Constants.LABEL_IMAGE_LINE_PATTERN.matcher(sIn);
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

                                // Prefix text, then "[c<index>::" and the "°°" placeholder, then
                                // the highlighter; index 2 with no prefix or highlighter gives
                                // "[c2::°°".
                                String clozeStart = (clozeIndex >= 0) ? m.group(1) + "[c" + clozeIndex + "::\u00b0\u00b0" + clozeHighlighter : "\u00b0\u00b0";      // Cloze start index

                                // A filled or hollow square in the highlighter marks a bordered
                                // cloze; the filled one also replaces the label by "[...]" padded
                                // with non-breaking spaces, or by the answer in brackets, so
                                // answer "Paris" shows "[Paris]".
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

                                // A label that is only a right arrow becomes a plain line with an
                                // arrow at the end; a double arrow gets arrows at both ends.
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
                                // Single-letter arrowStart codes are spread into a start and end
                                // pair: 't' gives an end arrow only, 'l' a start arrow only, 'b'
                                // both.
                                if (labelItem.arrowStart == 't') {labelItem.arrowStart = 'n';labelItem.arrowEnd='m';}
                                if (labelItem.arrowStart == 'l') {labelItem.arrowStart = 'm';labelItem.arrowEnd='n';}
                                if (labelItem.arrowStart == 'b'){labelItem.arrowStart = 'm';labelItem.arrowEnd='m';}

                                mBaseItems.add(labelItem);      // add the new object to the list

                                // An active cloze reserves 6 dip on the left for its border line.
                                if (labelItem.isActiveCloze) clozeLBorder = Math.round(6 * dip);

                                baseindex++;

                            }
                            break;

                        case 1:     // ---------------------- Occlusion mask image
                            // In the occlusion pattern a missing text group means a plain
                            // occlusion box; a text turns the line into a label with its own line
                            // fields.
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
                                        // An occlusion box has no line-bend or line-type fields;
                                        // only groups 8 to 17 are applied to it.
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

                                // The length of the leading indentation is the nesting level; 0 is
                                // a top-level node.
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
                                int clozeBorderPixels = Math.round(6 * dip);

                                DragMapItem dragItem;
                                int cindex = 0;
                                // Example with levels 0, 1, 2, 3, 2: the last line starts from the
                                // level-2 parent of the level-3 node and climbs while 2 <= parent
                                // level, stopping at the level-1 node, which gains a child.
                                if (nestingLevel > 0) {
                                    // Indentation went back to a shallower level: walk up the
                                    // parent chain until the parent is above the new level. The
                                    // parent's nChildren is incremented on this path too.
                                    if (nestingLevel != 1 && nestingLevel < parentItem.level + 1) { // indentation goes back: climb up to the matching ancestor
                                        while (parentItem != null && nestingLevel <= parentItem.level) {
                                            parentItem = parentItem.parent;
                                        }
                                        parentItem.nChildren++;
                                    }
                                    else {    // the parent is the last item on the next lower level
                                        // Going one level deeper, or arriving at level 1, makes
                                        // the last item seen on the next lower level the parent.
                                        parentItem = lastRank[nestingLevel - 1];
                                        parentItem.nChildren++;
                                    }
                                }
                                if (parentItem != null) {
                                    // Children are counted as they are read, so the n-th child of
                                    // a parent gets cindex n-1.
                                    cindex = parentItem.nChildren - 1; // index of the direct child in its parent, starting with 0
                                }
                                dragItem = new DragMapItem(this, parentItem, labelString, cx, cy, nestingLevel, cindex, baseindex, clozeIndex, clozeStart, clozePartialFront, clozeAnswer);
                                // Later lines at this level+1 take this item as their parent.
                                lastRank[nestingLevel] = dragItem;    // remember the last item of this level
                                if (parentItem != null) {
                                    parentItem.add(dragItem);
                                }

                                mBaseItems.add(dragItem);      // add the new object to the list
                                // A bordered cloze anywhere in the map reserves the 6 dip left
                                // border.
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
                                if (m.group(16) != null) dragItem.icon = m.group(16).trim();
                                baseindex++;

                            }
                            break;
                    }
                }
            }
        }

        if (imageType == 2) {

            if (hasItems()) {
                // The first base item is the root of the map.
                mBaseItems.get(0).spreadClozeRegion();
            } else {  // empty drag map: add a placeholder item

                // addDragItem rebuilds the init string and parses it again, so this nested parse
                // ends with one placeholder node.
                addDragItem(LabelItem.TAP_TO_EDIT, "", -1f, ' ', "", false, "");
            }
        }

        // The icons and the drag-map text color depend on the effective background, so it is
        // updated before the items are copied.
        setEffectiveBG();

        rebuildItems();
    }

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
        // Rebuilding with all flags cleared drops every header value line, so the re-parse brings
        // back the defaults.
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
        // With every flag set, the rebuild writes each current header value, so they stay fixed
        // even if the defaults change.
        if (update){
            parseInitKeepSelected(rebuildInit());
        }
    }

    /**
     *  Draws the bitmaps of the action icons
     */
    public void setExtraIcons() {
        // At least 1 px; with dip 2.0, baseSize is 21, the round icons are 42 px and the
        // select-all icon is 84 px.
        int baseSize = Math.max(1, Math.round(10.5f *dip));
        int size = 2*baseSize;
        float range = baseSize;
        // Leaves 1.5 dip between the disk and the bitmap edge; 21 - 3 = 18 px at dip 2.0.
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
        // A thin ring in the background color sits just outside each disk before the filled
        // highlight disk is painted.
        deleteBitmap.drawCircle(range, range, radius + 0.1f * dip, p);
        selAllBitmap.drawCircle((float) size, (float) size, 2*(radius + 0.1f * dip), p);
        p.setAlpha(255);
        p.setColor(Color.parseColor(mHighlightColor));
        p.setStyle(Paint.Style.FILL);
        deleteBitmap.drawCircle(range, range, radius, p);
        selAllBitmap.drawCircle((float) size, (float) size, 2*radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(mEffectiveBG);
        p.setStrokeWidth(2*dip);
        // The copies are taken after the disk is painted but before the cross, so every other icon
        // starts from the bare disk.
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
        // The smaller value draws the diagonal strokes of the next icon; the short cross drawn
        // after them lies up and to the left of the center.
        br2 = 4.3f * dip;
        diagLine.moveTo(range,range);
        diagLine.lineTo(range+br2, range+br2);
        diagLine.moveTo(range-br2, range+br2);
        diagLine.lineTo(range+br2, range-br2);
        diagLine.moveTo(range-6*dip, range-3*dip);
        diagLine.lineTo(range-0*dip, range-3*dip);
        diagLine.moveTo(range-3*dip, range-6*dip);
        diagLine.lineTo(range-3*dip, range-0*dip);
        p.setStrokeWidth(1.5f*dip);
        nextBitmap.drawPath(diagLine, p);
        p.setStrokeWidth(2*dip);
        Canvas cloneBitmap = new Canvas(mCloneIcon);
        p.setColor(mEffectiveBG);
        p.setStyle(Paint.Style.FILL);
        // Two overlapping rounded squares; the second is outlined in the highlight color so it
        // stands apart from the first.
        RectF rect = new RectF(range-5*dip,range-6*dip,range+2*dip,range+3*dip);
        cloneBitmap.drawRoundRect(rect, dip/2, dip/2,p);
        rect = new RectF(range-2*dip,range-3*dip,range+5*dip,range+6*dip);
        cloneBitmap.drawRoundRect(rect, dip/2, dip/2,p);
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

        diagLine.offset(0,2*dip);
        p.setStyle(Paint.Style.STROKE);
        selBelowBitmap.drawPath(diagLine, p);

        // four squares around the center of the select-all icon
        diagLine.reset();
        // Four squares whose inner edges sit dip away from the center; at dip 2.0, size 42 and
        // item 18.92 give squares from 23.08 to 40 and from 44 to 60.92, a 4 px gap.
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
        // Covers the whole select-all icon, which draw paints at the top left corner; selectItemAt
        // tests taps against it.
        selAllRect = new Rect(0, 0, baseSize * 4, baseSize * 4);
    }


    /** Builds the init string from the current settings and items */
    public String rebuildInit() {
        // Comment lines and unreadable header lines go first, then header values, then one line
        // per item.
        StringBuilder res = new StringBuilder(extraInit);
        boolean isSVG = imageType == 2;
        // A name is written only when an image was loaded or set; spaces become "%20", matching
        // the decoding in parseInit.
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
            // Drag maps keep one decimal, other images a whole number: 18.25 becomes 18.3 for a
            // drag map, and 18.6 becomes 19 otherwise.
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
        // Borders are written when any is positive, and for drag maps whenever the left border is
        // not -2000.
        if (bLeftSc > 0 || bRightSc > 0 || bTopSc > 0 || bBottomSc > 0
            || isSVG && bLeftSc != -2000) {
            res.append("-bd:" + bLeftSc + ", " + bRightSc + ", " + bTopSc + ", " + bBottomSc);
            res.append("\n");
        }

        String lineStr = "";
        // Uses mItems, the drawn order, not mBaseItems.
        for (AnnotateItem item : mItems) {
            if (item instanceof LabelItem) {
                LabelItem labelItem = (LabelItem) item;
                // Labels store label and target positions, occlusion boxes a position and a size,
                // drag-map nodes only their target.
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
            // Item fields are written only when they differ from their blank form: empty string,
            // size 0 or less, space char, or line bend 0.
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
            // The item line replaces the "°°" placeholder inside the cloze wrapper: a level-1 node
            // with cloze 2 and line "A:{10, 20}" becomes the tab arrow plus "[c2::A:{10, 20}]".
            if (item.clozeIdx >= 0){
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
                // The connection type is the last character of the entry.
                mConnectionType = pref.charAt(pref.length() - 1);
            }
            if (pref.startsWith("ww=")) {
                // Throws NumberFormatException on a non-number; the "-pf:" branch in parseInit
                // catches it.
                mWordWrap = Integer.parseInt(pref.substring(pref.indexOf('=') + 1));
            }
            if (pref.startsWith("st=")) {
                mStyle = pref.substring(pref.indexOf('=') + 1);
            }
            if (pref.startsWith("li=")) {
                mHasLighterColors = pref.endsWith("1");
            }
        }
        mPrefsSet = true;
    }


    /**
     * Gets a prefs String (no header) from class active variables
     * @return a comma separated String for the current set of prefs
     */
    public String genPrefs() {
        // Every entry starts with a comma and substring(1) drops the first one, giving
        // "cs=1,cb=1,..." in the order setPrefsString reads.
        return (",cs=" + (mHasColoredShape ? "1" : "0") + ",cb=" + (mHasColoredBorders ? "1" : "0") + ",ct=" + (mHasColoredText ? "1" : "0")
                + ",af=" + (mHasAdaptiveFontSize ? "1" : "0") + ",df=" + (mHasDecreasingFontSize ? "1" : "0")
                + ",cf=" + (mHasFadingColors ? "1" : "0") + ",dl=" + (mHasDecreasingLineWidth ? "1" : "0")
                + ",vs=" + (mHasVariedShape ? "1" : "0") + ",xt=" + mConnectionType + ",ww=" + mWordWrap
                + ",st=" + mStyle + ",li=" + (mHasLighterColors ? "1" : "0"))
                .substring(1);
    }


    /** Reads the comma separated default values */
    private void getFromDefaultString(String init) {
        // Unknown keys are skipped; a non-number after "fs=" or an empty value after a letter key
        // throws, and nothing here catches it.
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
        // Written from the current values, not the defaults, in the format getFromDefaultString
        // reads; the font size appears as a float such as "18.0".
        return (",sc=" + mShapeColor + ",bc=" + mBorderColor + ",tc=" + mTextColor
                + ",lc=" + mLineColor + ",bg=" + mBackgroundColor
                + ",hc=" + mHighlightColor + ",fs=" + mFontSizeDp + ",lw=" + mLineWidth
                + ",bw=" + mBorderWidth + ",as=" + mArrowStart + ",ae=" + mArrowEnd
                + ",lt=" + mLineType + ",sh=" + mShape)
                .substring(1);
    }

    /**
     * Shifts a drag map only when some border is below -1000; returns false for other image types
     * and empty maps.
     */
    public boolean recenterIfDragMapAndNeeded(boolean centerOnFirst)
    {
        if (imageType != 2)
            return false;
        if (!hasItems())
            return false;

        if (bRightSc < -1000 || bLeftSc < -1000 || bTopSc < -1000 || bBottomSc < -1000)
        {
            int moveLeft = 0;
            int moveUp = 0;
            // With centerOnFirst the root moves to 500, 500: a root at x 700 moves by -200.
            if (centerOnFirst) {
                moveLeft = 500 - mItems.get(0).targetXSc;
                moveUp = 500 - mItems.get(0).targetYSc;
            }
            else {
                // A left border of -1200 gives a margin of -200 and a move of -250; a right border
                // of -1100 gives a move of 150 and, being checked later, overrides the left
                // result.
                if (bLeftSc < -1000)
                {
                    int marginLeft = bLeftSc + 1000;
                    moveLeft = marginLeft - 50;
                }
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
            mItems.get(0).targetXSc += moveLeft;
            mItems.get(0).targetYSc += moveUp;
            mBaseItems.get(0).targetXSc += moveLeft;
            mBaseItems.get(0).targetYSc += moveUp;
            // The borders move opposite to the root, so the drawn content keeps its place relative
            // to them.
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
     * Each child's target values are rotated about the origin by angle radians, so (100, 0) turned
     * by a quarter turn becomes (0, 100); descendants are rotated through the recursion, which
     * never rebuilds.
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
            rotateDragMap(item, angle, false);
        }
        // Only the outer call rebuilds and parses again.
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
            // The alpha byte is masked off and the hex text padded to six digits: 0xFF00FF00 gives
            // "ff00" and then "#00ff00". The other color setters format the same way.
            String col = Integer.toString(color & 0xFFFFFF, 16);
            mShapeColor = "#" + "000000".substring(col.length()) + col;
            mShapeColorSet = true;
        }
        else {
            // The old value stays in memory but is no longer written, so the next parse returns to
            // the default.
            mShapeColorSet = false;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    /**
     * Needs a selected item; an empty color makes rebuildInit leave the item's sc field out.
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
        // A ready color text, such as EQ_NONE, takes precedence over the numeric color.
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
        // A given color text is also made the image-wide border color and marked set.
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
            // EQ_AUTO is stored, but with the flag cleared no "-tc:" line is written.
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
            // The empty string together with the cleared flag makes setEffectiveBG fall back to
            // white or black.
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
        // The action icons are painted in the highlight color, so they are redrawn after the
        // change.
        setExtraIcons();
    }

    public void setFontSize(float fontSizeDp)
    {
        setFontSize(fontSizeDp, true);
    }

    public void setFontSize(float fontSizeDp, boolean doAddCurrentToUndoList)
    {
        if (doAddCurrentToUndoList)
            addCurrentToUndoList();
        float mOldFontSizeDp = mFontSizeDp;
        mFontSizeDp = fontSizeDp;
        // Zero or less restores the default size and clears the flag.
        if (mFontSizeDp > 0) {
            mFontSizeDpSet = true;
        }
        else {
            mFontSizeDp = mDefFontSizeDp;
            mFontSizeDpSet = false;
        }
        // For drag maps the root's outer rectangle is resized about its center and all distances
        // scaled: old 18 and new 27 give factor 1.5, and a 100 px wide rectangle is inset by -25
        // per side to 150 px.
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

    public void setThisFontSize(float fontSizeDp, boolean doAddCurrentToUndoList)
    {
        if (doAddCurrentToUndoList) {
            addCurrentToUndoList();
        }
        if (imageType == 2) {
            // A negative item size counts as 18 for the ratio: going from -1 to 24 gives factor 24
            // / 18, about 1.33.
            float oldFontSizeDp = selectedItem.fontSizeDp < 0 ? 18 : selectedItem.fontSizeDp;
            selectedItem.fontSizeDp = fontSizeDp;
            float factor = ((fontSizeDp < 0 ? 18 : fontSizeDp) / oldFontSizeDp);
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
        // Runs for every image type, so drag-map items also end with the new size.
        selectedItem.fontSizeDp = fontSizeDp;
        for (AnnotateItem item: mMultiSel)
        {
            item.fontSizeDp = fontSizeDp;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setThisLineWidth(char width)
    {
        addCurrentToUndoList();
        selectedItem.lineWidth = width;
        for (AnnotateItem item: mMultiSel)
        {
            // Multi-selected labels change only if they have a line or a frame; drag-map nodes
            // always change; the selected item changes regardless.
            if ((item instanceof LabelItem && (((LabelItem)item).hasVector || ((LabelItem)item).isFrame))
                    || item instanceof DragMapItem)
                item.lineWidth = width;
        }
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setLineWidth(char lineWidthChar)
    {
        addCurrentToUndoList();
        // A space clears the flag and restores the default width.
        mLineWidthSet = lineWidthChar != ' ';
        mLineWidth = !mLineWidthSet ? mDefLineWidth : lineWidthChar;
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public boolean setThisBorderWidth(char width)
    {
        addCurrentToUndoList();
        selectedItem.borderWidth = width;
        // Reports whether a border will show: the item color is not EQ_NONE and either the item
        // has its own color or the image-wide color is not EQ_NONE; a qualifying multi-selected
        // item processed last decides the result.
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

    public void setThisArrowStart(char arrow)
    {
        addCurrentToUndoList();
        selectedItem.arrowStart = arrow;
        for (AnnotateItem item: mMultiSel)
        {
            // Arrow changes reach multi-selected labels only when they have a line.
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
            // Labels of type 2 or higher keep their shape; all other items take the new one.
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
        // The icons are painted again after the change.
        setExtraIcons();
    }

    public void setNightMode(boolean isNightMode)
    {
        // No re-parse: only the background and the icons follow the new mode.
        nightMode = isNightMode;
        setEffectiveBG();
        setExtraIcons();
    }

    private void setEffectiveBG()
    {
        try {
            // An unset background becomes black in night mode and white otherwise; a color that
            // cannot be parsed is logged and falls back the same way.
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
        // Entries are merged into the current flags; keys that are not named keep their values.
        setPrefsString(styleStr);
        String init = rebuildInit();
        parseInitKeepSelected(init);
    }

    public void setWidth(Integer width)
    {
        addCurrentToUndoList();
        // Null or 90 clears the setting; either way the landscape width becomes half of the new
        // width.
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

    public void setWidthLandscape(Integer width)
    {
        addCurrentToUndoList();
        // Null or 50 clears the setting and stores 50.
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
     * Makes every item a cloze with its own index, or removes all clozes; labels of type 2 or
     * higher are skipped, and only items that actually changed are counted.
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
                // Counted even when the item already had that state.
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

    public int toggleClozeOfSelection()
    {
        addCurrentToUndoList();

        int changedClozes = 0;

        ArrayList<AnnotateItem> sel = new ArrayList<>();

        if (hasMultiSelect())
            sel = mMultiSel;
        else if (selectedItem != null)
            sel.add(selectedItem);

        // Labels toggle only when they have text; other items always toggle between no cloze and
        // their own index.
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

    public Bitmap draw(int width, int height)
    {
        // Full-width on-screen drawing, drawMode 1, no downscale and no file path.
        return draw(width, height, 1, 1, "");
    }


    /**
     * Lays out the image and borders, paints background, magnifiers, handles, tags and items, then
     * works out crop or viewBox regions. drawMode 1 makes the interactive bitmap, 0 only SVG text
     * and returns no bitmap, 2 a downscaled bitmap that may enter the preview cache.
     */
    public Bitmap draw(int maxWidth, int maxHeight, int drawMode, int resultDownscale, String path) {

        mDrawMode = drawMode;

        // Drag maps are aligned to the left, other images centered.
        alignCenter = ( imageType != 2 );

        sbSVG = new StringBuilder();
        mClozePaths = null;
        mClozePoints = null;

        // A cached preview found in init is returned before any layout runs.
        if (mUsePreviewMap && (mCurrResultBitmap != null)) {   // the illustration has not changed, so the present result is taken.
            return mCurrResultBitmap;
        }

        mCurrResultBitmap = null;

        // Modes 1 and up use the full width; mode 0 uses the portrait or landscape percentage, so
        // maxWidth 1000 at 90 % gives 900.
        svgWidth = (Tools.sIsLandscape ? ((drawMode>=1)? 100: mSvgWidthLandscapePercent) : ((drawMode>=1)? 100: mSvgWidthPercent))*maxWidth/100;
        svgMaxHeight = maxHeight;

        iLeft = ( imageType == 2)?(mItems.size() - 1) : 0;     // used to display the items in the left order (reversed for clozes)

        // Tag text is 16 dip; line spacing is the text height, or 130 % of it in mode 0.
        float textSize = (dip * 16);
        int altHeight = (drawMode>=1)?100:130;

        String textColor = "#"+Tools.getCardFontColor(nightMode);


        setEffectiveBG(); // updates mEffectiveBG
        if ((imageType == 2)) {
            // For drag maps with a set background the packed color int is compared with LUM_THRES
            // to pick black or white text.
            if ((Build.VERSION.SDK_INT >= 24) && (mBackgroundColorSet)) {
                textColor =  (mEffectiveBG > AnnotateItem.LUM_THRES)? "Black" : "White";
            }
        }

        Bitmap newbmp = null;
        Canvas canvas = null;
        Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT);
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        Rect rText = new Rect();
        // The end index 1 measures only "G"; a 24 px glyph gives dy 24 in modes 1 and up and 31 in
        // mode 0.
        p.getTextBounds("Gy", 0, 1, rText);  // the height of this string determines the line height

        int dy = rText.height()*altHeight/100;
        mShowOrder = ((orderCanBeShown()) && (mOrderEnabled));
        int orderedDX = dy*3/2;

        int yLowerLimit = dy/2;
        int xLowerLimit = (drawMode == 1)&&(mShowOrder)?dy:0;
        boolean maxEnlargement = false;
        // While a label is dragged the layout from the previous draw is reused.
        if (!draggingLabel) {

            nLeft = 0;
            bLeft = 0;
            bRight = 0;
            bTop = 0;
            bBottom = 0;
            tagMaxHeight = 0;
            if ((drawMode == 1) && (mShowOrder)) {
                for (AnnotateItem item : mItems) {

                        p.setTextSize(textSize);
                        // Non-breaking spaces are measured as "i" so padded tags get a width.
                        p.getTextBounds(item.tag.replace("\u00A0","i") , 0, item.tag.length(), rText);
                        item.tagWidth = rText.width();
                        item.tagHeight = rText.height();
                        nLeft++;
                        bLeft = Math.max(bLeft, item.tagWidth);
                        tagMaxHeight = Math.max(tagMaxHeight, item.tagHeight);
                }

            }

            // 1. we first care for left area width:
            if (drawMode != 1) bLeft = 0;

            if (drawMode != 1) {
                // Borders are shares of the width: left and right of 100 each with svgWidth 1200
                // give 1200 * 100 / 1200 = 100 px.
                bLeft = (bLeftSc * svgWidth / (bLeftSc + 1000 + bRightSc));
                bRight = (bRightSc * svgWidth / (bLeftSc + 1000 + bRightSc));
                bTop = (bTopSc * svgWidth / (bTopSc + 1000 + bBottomSc));
                bBottom = (bBottomSc * svgWidth / (bTopSc + 1000 + bBottomSc));

                // Top and bottom use the horizontal total, because both directions share one pixel
                // unit.
                bTop = (bTopSc * svgWidth / (bLeftSc + 1000 + bRightSc)); // we divide by svgWidth, as top & bottom have the same pixel unit.
                bBottom = (bBottomSc * svgWidth / (bLeftSc + 1000 + bRightSc));
            }

            if (drawMode == 1) {
                // In mode 1 the measured tag column is rescaled from line height to text size and
                // kept at least twice the left margin, plus the cloze border.
                bLeft = Math.max(xLowerLimit * 2, Math.round(bLeft * textSize / dy))+clozeLBorder;
            } else {
                bLeft = Math.max(xLowerLimit * 2, bLeft) + clozeLBorder;
            }

            bRight = Math.max(((drawMode == 1) && (imageType == 0)) ? (xLowerLimit * 2) : 0, bRight);
            bTop = Math.max(xLowerLimit, bTop);
            bBottom = Math.max(xLowerLimit, bBottom);

            int labelsHeightEstimate = orderedDX * nLeft;

            // 3. we can already compute imW and imH
            imWidth = svgWidth - bLeft - bRight - yLowerLimit * 2;
            // Keeps the image aspect: an 800 by 600 image at imWidth 1000 gets imHeight 750.
            imHeight = (bmpHeight > 0) ? (imWidth * bmpHeight / bmpWidth) : 100;

            if (drawMode==1) {

                // Example: svgMaxHeight 800 with 100 px of borders and imHeight 900 gives imHeight
                // 700 and width 700 * 800 / 600 = 933; the 67 px saved are split between the left
                // and right borders.
                if ((imHeight + bTop + bBottom) > svgMaxHeight) {   // scale-down required.

                    imHeight = svgMaxHeight - (bTop + bBottom);
                    int imw = imHeight * bmpWidth / bmpHeight;
                    bLeft += (imWidth - imw) / 2;
                    bRight += (imWidth - imw) / 2;
                    imWidth = imw;
                    maxEnlargement = true;

                }
            }

            imX = bLeft + yLowerLimit;
            imY = bTop + yLowerLimit;
            imX2 = imX + imWidth;
            imY2 = imY + imHeight;
            // Drag maps start with inverted extremes, so any real extent recorded during drawing
            // replaces them.
            if (imageType == 2) {      // cloze
                minLeft = imX2 + imWidth;
                maxRight = imX - imWidth;
                minTop = imY2 + imHeight*2;
                maxBottom = imY - imHeight;
                minLeftCloze = minLeft;
                maxRightCloze = maxRight;
                minTopCloze = minTop;
                maxBottomCloze = maxBottom;
                mClozeItems = new ArrayList<>();
                mHasClozeZoomRegion = false;
                mHasTwoStepZoomRegion = false;
            } else {
                minLeft = imX;
                maxRight = imX2;
                minTop = imY;
                maxBottom = imY2;
            }

            svgHeight = imHeight;

            // Tall enough for the image or the tag column, whichever is larger, plus borders and
            // margins.
            svgHeight = Math.max(svgHeight, labelsHeightEstimate) + bTop + bBottom + yLowerLimit * 2;

        }

        float dpScaleFactor = 2.75f;

        // imWidth 1000 gives sf 2.75, font size 18 dp gives 49.5 px and the line width round(8.25)
        // = 8 px.
        this.sf = imWidth*dpScaleFactor/1000;

        // lineWidth is relative to the font size, because otherwise the lines for the arrows are too fine
        fontSize = mFontSizeDp * sf;
        lineWidth = Math.max(1, Math.round(sf * mFontSizeDp / 6f));

        if (drawMode >= 1) {

            // In mode 1 the bitmap fills the whole allowed height so handles fit below the image;
            // mode 0 makes no bitmap and leaves canvas null.
            newbmp = Bitmap.createBitmap(svgWidth, (drawMode == 1)?svgMaxHeight:svgHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newbmp);

            if (drawMode == 1) {
                // Context-help mode tints the whole canvas red.
                if (mEnableContextHelp) {
                    canvas.drawColor(nightMode ? Color.rgb(60, 0, 0) : Color.rgb(255, 200, 200));
                }
                else {
                    canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
                }
            }
            if (mBackgroundColorSet) {
                setEffectiveBG();

                p.setColor(mEffectiveBG);

                // Drag maps fill the canvas; in mode 1 other images fill only the image rectangle,
                // otherwise the whole layout area.
                if (imageType == 2) {
                    canvas.drawColor(mEffectiveBG);
                } else {
                    if (drawMode == 1) {
                        canvas.drawRect(new Rect(imX, imY, imX2, imY2), p);
                    } else {
                        canvas.drawRect(new Rect(0, 0, svgWidth, svgHeight), p);
                    }
                }

            }

            if (mBmpRead != null) {
                // first draw the magnifier if we have one
                if (mZoomInXSc != -1) {
                    p.setAlpha(mZoomAlpha);
                    // The source square spans 4 % of the image width on each side: a 1000 by 800
                    // image with the zoom point at 500, 500 gives center 500, 400 and source 460,
                    // 360 to 540, 440.
                    int ZoomSc = Math.round(0.04f*mBmpRead.getWidth());
                    int xImage = mZoomInXSc*mBmpRead.getWidth()/1000;
                    int yImage = mZoomInYSc*mBmpRead.getHeight()/1000;
                    boolean isDoubleZoom = (mZoomInXSc2>=0);
                    Rect source = new Rect(xImage - ZoomSc, yImage - ZoomSc, xImage + ZoomSc, yImage + ZoomSc);

                    // out-of-bounds parts of the requested portion are filled with the background color:
                    int deltaLeftM = Math.max(0, -source.left);
                    int deltaTopM = Math.max(0, -source.top);
                    int deltaRightM = Math.max(0, source.right - mBmpRead.getWidth());
                    int deltaBottomM = Math.max(0, source.bottom - mBmpRead.getHeight());
                    Bitmap mBmpEffectiveRead = mBmpRead;
                    if (deltaLeftM + deltaTopM + deltaRightM + deltaBottomM > 0) {
                        mBmpEffectiveRead = Bitmap.createBitmap(mBmpRead.getWidth() + deltaLeftM + deltaRightM, mBmpRead.getHeight() + deltaTopM + deltaBottomM, Bitmap.Config.ARGB_8888);
                        Canvas canvasPar = new Canvas(mBmpEffectiveRead);
                        int bg = Color.WHITE;
                        if (nightMode) {
                            bg = Color.BLACK;
                        }

                        canvasPar.drawColor(bg);
                        canvasPar.drawBitmap(mBmpRead, deltaLeftM, deltaTopM, new Paint());
                        source.offset(deltaLeftM, deltaTopM);
                    }

                    int arrowHeadLength = Math.round(4 * sf);
                    // At least 10 sf, or a third of the free space below the image: svgMaxHeight
                    // 1500 and svgHeight 900 give 200; when the image was scaled down to fit, it
                    // is at least a third of svgHeight but no wider than imX.
                    int magnifierSize = Math.max(Math.round(10*sf), (svgMaxHeight - svgHeight)/3);
                    if (maxEnlargement) magnifierSize = Math.min(Math.max(magnifierSize, svgHeight/3),imX);
                    // Portrait places the magnifier below the image; landscape at the top, on the
                    // right only for a single magnifier with mZoomOnRight.
                    int startY = svgHeight + arrowHeadLength;
                    int startX = arrowHeadLength;
                    if (Tools.sIsLandscape) {
                        if ((!mZoomOnRight)||(isDoubleZoom)) startX = arrowHeadLength;
                        else {
                            startX = svgWidth - magnifierSize - arrowHeadLength;
                        }
                        startY = arrowHeadLength;
                    }

                    Rect dest = new Rect(startX, startY, startX + magnifierSize, startY + magnifierSize);

                    canvas.drawBitmap(mBmpEffectiveRead, source, dest, p);

                    p.setColor(Color.parseColor(mHighlightColor));
                    p.setAlpha(mZoomAlpha);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth((float) 1.5 * sf);
                    // a cross in the middle of the magnifier and its frame
                    Path myPath = new Path();
                    myPath.moveTo(startX+magnifierSize/2, startY+magnifierSize/2);
                    myPath.rMoveTo(-magnifierSize/6, 0);
                    myPath.rLineTo(magnifierSize/3, 0);
                    myPath.rMoveTo(-magnifierSize/6, -magnifierSize/6);
                    myPath.rLineTo(0, magnifierSize/3);
                    myPath.addRect(new RectF(dest), Path.Direction.CW);
                    canvas.drawPath(myPath, p);

                    if (isDoubleZoom) {
                        // the second magnifier shows the region spanned by the zoom points
                        int mZX1 = mZoomInXSc;
                        int mZY1 = mZoomInYSc;
                        int mZX2 = mZoomInXSc2;
                        int mZY2 = mZoomInYSc2;

                        if (mZoomInXSc3 >= 0) {
                            mZX1 = mZoomInXSc3;
                            mZY1 = mZoomInYSc3;
                        }

                        // Corners are sorted and kept at least 1 apart, so the second magnifier
                        // never divides by zero.
                        if (mZX1 > mZX2) {
                            int dummy = mZX1;
                            mZX1 = mZX2;
                            mZX2 = dummy;
                        }
                        if (mZY1 > mZY2) {
                            int dummy = mZY1;
                            mZY1 = mZY2;
                            mZY2 = dummy;
                        }

                        mZX2 = Math.max(mZX2, mZX1 + 1);
                        mZY2 = Math.max(mZY2, mZY1 + 1);

                        Rect originalSource = new Rect(mBmpRead.getWidth() * mZX1 / 1000, mBmpRead.getHeight() * mZY1 / 1000, mBmpRead.getWidth() * mZX2 / 1000, mBmpRead.getHeight() * mZY2 / 1000);

                        int startY2 = startY;
                        int magnifierSize2 = magnifierSize;
                        // Height follows the region's aspect in thousandths: x from 100 to 300 and
                        // y from 200 to 300 give half of magnifierSize.
                        int shiftY2 = (mZY2 - mZY1) * magnifierSize2 / (mZX2 - mZX1);

                        int startX2 = svgWidth - arrowHeadLength - magnifierSize2;

                        Rect targetRect = new Rect(startX2, startY2, startX2 + magnifierSize2, startY2 + shiftY2);

                        canvas.drawBitmap(mBmpRead, originalSource, targetRect, p);

                        Path myPath2 = new Path();
                        myPath2.addRect(new RectF(targetRect), Path.Direction.CW);
                        canvas.drawPath(myPath2, p);

                    }
                    p.setAlpha(255);

                }
                // The whole decoded image is scaled into the image rectangle.
                canvas.drawBitmap(mBmpRead, new Rect(0, 0, bmpWidth, bmpHeight), new Rect(imX, imY, imX2, imY2), p);

            }

            if ((drawMode == 1) && (imageType != 2)) {
                p.setColor(Color.GRAY);
                if (!mFilenameSet) {
                    p.setStyle(Paint.Style.FILL);
                    p.setTextSize((sf * 30));
                    p.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("No image selected.", (imX + imX2) / 2, (imY + imY2) / 2, p);
                }
                p.setStyle(Paint.Style.STROKE);     // the line which separates the image from the area below
                p.setStrokeWidth(sf / 2);
                canvas.drawLine(0, imY2 + bBottom + sf * 4, svgWidth, imY2 + bBottom + sf * 4, p);
            }


            // The tip icon sits 7 dip in from the bottom left; its tap rectangle is then grown by
            // 7 dip per side for selectItemAt.
            mTipRect = new Rect(0, svgMaxHeight - tipIcon.getHeight(), tipIcon.getWidth(), svgMaxHeight);
            mTipRect.offset(Math.round(7* dip), Math.round(-7* dip));
            canvas.drawBitmap(tipIcon, mTipRect.left, mTipRect.top, p);
            mTipRect.inset(Math.round(-7*dip), Math.round(-7*dip));

            // Hidden by default; only the handles drawn below get real positions.
            dragOpenIconX = dragOpenIconY = dragClosedIconX = dragClosedIconY = dragLineParamIconX = dragLineParamIconY = -1000;
            int dx = moveIcon.getWidth() / 2;     // half the icon width

            // Handles appear only for a single selection, while no pinch is active and for layout
            // types up to 2.
            if ((selectedItem != null) && !hasPinch && noMultiSelect() && (mLayoutType <= 2)){
                // draw the move icons
                boolean showOpenIcon = (selectedItem instanceof OccludeItem) || ((selectedItem instanceof LabelItem) && (((LabelItem) selectedItem).labelType != 1) && (touchMode != 4)) || ((selectedItem instanceof DragMapItem) && (((DragMapItem) selectedItem).nChildren > 0));

                boolean showParamIcon = (selectedItem instanceof LabelItem) && (((LabelItem)selectedItem).hasParam) && Settings.isExpertMode;
                // Handles sit at one third, two thirds and three quarters of the width; with one
                // handle it moves to the middle, e.g. 450 for svgWidth 900.
                int closedIconCenterX = svgWidth/3;
                int colsedIconCenterHigherX = svgWidth*2/3;
                int colsedIconCenterVertX = svgWidth*3/4;

                if (!showOpenIcon) {    // two -> one icon.
                    if (!showParamIcon) {
                        closedIconCenterX = (closedIconCenterX + colsedIconCenterHigherX) / 2;
                    }
                    colsedIconCenterVertX = colsedIconCenterHigherX;
                    colsedIconCenterHigherX = closedIconCenterX;
                } else if (showParamIcon) {
                    closedIconCenterX = svgWidth/4;
                    colsedIconCenterHigherX = svgWidth/2;
                }

                boolean fineAdjust = true;
                // True when the free space below the image is more than twice the icon width.
                boolean canCenterIconsAsTwo = ((svgMaxHeight - svgHeight)> dx*4);

                int fixedIconCenterY =(svgMaxHeight + svgHeight)/2;
                int actualCenterTarget = selectedItem.targetY+selectedItem.labelBY;

                // not enough room below the image: put the icons on the side away from the target
                if (!maxEnlargement && !canCenterIconsAsTwo){
                    // Without that room the handles go to the edge away from the selected target,
                    // at the bottom for a target in the upper half.
                    fixedIconCenterY=((actualCenterTarget<svgMaxHeight/2)?(svgMaxHeight-dx*2):(dx*2));
                    fineAdjust = false;
                }

                int paramIconCenterY = fixedIconCenterY;
                // A scaled-down image leaves room at the sides, so the handles go beside it; fine
                // adjustment needs a right border wider than twice the icon.
                if (maxEnlargement) { // the icons are placed beside the image
                    closedIconCenterX = Math.max(bLeft/2, dx);
                    colsedIconCenterHigherX = Math.min(bRight/2+imX2, svgWidth-dx);
                    colsedIconCenterVertX = svgWidth - dx;
                    if (!showOpenIcon) closedIconCenterX = colsedIconCenterHigherX;
                    fixedIconCenterY =(imY + imY2)/2;
                    fineAdjust = (bRight > dx*4);
                    paramIconCenterY = fixedIconCenterY;

                    if (!fineAdjust) {
                        paramIconCenterY = dx * 2;
                        if (bRight < dx * 2) {
                            paramIconCenterY = Math.min(fixedIconCenterY + dx * 3, svgMaxHeight - dx * 2);
                        } else if (actualCenterTarget >= svgMaxHeight / 2) {
                            fixedIconCenterY = dx * 2;
                        } else {
                            fixedIconCenterY = svgMaxHeight - dx * 2;
                            paramIconCenterY = fixedIconCenterY;
                        }
                    }
                }

                // offsets of the icons while they are dragged
                int dmlX = 0, dmlY = 0;
                int dmmX = 0, dmmY = 0;
                int dmvY = 0;
                // While a handle is dragged it follows the raw finger movement; the y movement is
                // negated.
                if (((touchMode == 3) || (touchMode == 5) || (touchMode == 6)) && (!directTouch)) {
                    dmlX = (int) Tools.sDeltaRawX;
                    dmlY = -(int) Tools.sDeltaRawY;
                }
                if ((touchMode == 4) && (!directTouch) && (!touchDownLineParamArrow)) {
                    dmlX = (int) Tools.sDeltaRawX;
                    dmlY = -(int) Tools.sDeltaRawY;
                }
                if ((touchMode == 2) && (!directTouch)) {
                    dmmX = (int) Tools.sDeltaRawX;
                    dmmY = -(int) Tools.sDeltaRawY;
                }
                if (touchDownLineParamArrow && (!directTouch)) {
                    dmvY = -(int) Tools.sDeltaRawY;
                }

                Rect imageRect = new Rect(imX, imY, imX2, imY2);
                // A handle over the image uses its shadow variant; occlusion images use the pinch
                // icon for the first handle, drag maps the pinch-rotate icon for the second.
                Bitmap dmlBmp = ((imageType == 1) ? pinchIcon : (imageRect.contains(closedIconCenterX + dmlX, fixedIconCenterY + dmlY) ? moveIconShadow : moveIcon));
                Bitmap dmmBmp = (imageType == 2) ? pinchRotateIcon : (imageRect.contains(colsedIconCenterHigherX + dmmX, fixedIconCenterY + dmmY) ? moveIconShadow : moveIcon);
                int iconTop = fixedIconCenterY - dx;

                canvas.drawBitmap(dmlBmp, closedIconCenterX - dx + dmlX, iconTop + dmlY, p);
                if (showOpenIcon) canvas.drawBitmap(dmmBmp, colsedIconCenterHigherX - dx + dmmX, iconTop + dmmY, p);
                if (showParamIcon) {
                    int paramY = paramIconCenterY + dmvY;
                    canvas.drawBitmap(imageRect.contains(colsedIconCenterVertX, paramY)?vertIconShadow:vertIcon,  colsedIconCenterVertX - dx, paramIconCenterY - dx + dmvY, p);

                    this.selectedItem.drawLPArrows(canvas, colsedIconCenterVertX, paramY, 25 * dip, 90, !mMoveCenter);
                }

                p.setColor(Color.parseColor(mHighlightColor));
                p.setStyle(Paint.Style.FILL);
                float r0 = 10*dip;

                // Occlusion boxes get an arrowed disk offset by two radii toward the corner being
                // resized.
                if (selectedItem instanceof OccludeItem) {
                    if (selectedItem.touchBottomRight) {
                        selectedItem.drawArrowedDisk(canvas, closedIconCenterX + dmlX + Math.round(r0) * 2, fixedIconCenterY + dmlY + Math.round(r0) * 2);
                    } else {
                        selectedItem.drawArrowedDisk(canvas, closedIconCenterX + dmlX - Math.round(r0) * 2, fixedIconCenterY + dmlY - Math.round(r0) * 2);
                    }
                } else if (touchMode == 4) {
                    if (mMoveCenter) {
                        selectedItem.drawDiskWHole(canvas, closedIconCenterX + dmlX, fixedIconCenterY + dmlY);

                    } else {
                        selectedItem.drawOpenCircle(canvas, closedIconCenterX + dmlX, fixedIconCenterY + dmlY);
                    }
                } else if (selectedItem instanceof LabelItem) {
                    canvas.drawCircle(closedIconCenterX + dmlX, fixedIconCenterY + dmlY, r0, p);
                } else if (selectedItem instanceof DragMapItem) {
                    canvas.drawCircle(closedIconCenterX + dmlX, fixedIconCenterY + dmlY, r0, p);
                }

                p.setStrokeWidth(lineWidth);
                p.setStyle(Paint.Style.STROKE);
                if (showOpenIcon && (imageType != 2)) canvas.drawCircle(colsedIconCenterHigherX + dmmX, fixedIconCenterY + dmmY, r0, p);    // for clozes, we can only rotate and translate.


                // Captions are shown only while no handle is moving.
                boolean noDrag = (dmlX == 0) && (dmlY == 0) && (dmmX == 0) && (dmmY == 0) && (dmvY == 0);

                // Stored for selectItemAt, which tests taps against these centers.
                dragOpenIconX = colsedIconCenterHigherX;
                dragOpenIconY = fixedIconCenterY;
                dragClosedIconX = closedIconCenterX;
                dragClosedIconY = fixedIconCenterY;

                if (showParamIcon) {
                    dragLineParamIconX = colsedIconCenterVertX;
                    dragLineParamIconY = paramIconCenterY;
                }

                p.setColor(Color.GRAY);
                p.setTextSize(17*dip);
                p.setTextAlign(Paint.Align.CENTER);
                p.setStyle(Paint.Style.FILL);

                if ((noDrag) && (fineAdjust)) {

                    if (!maxEnlargement) canvas.drawText("Fine-adjust", svgWidth / 2, fixedIconCenterY - dx * 3 / 2, p);

                    // captions below the icons
                    if (selectedItem instanceof LabelItem) {
                        int dTextY = fixedIconCenterY + dx * 3 / 2;
                        if (touchMode == 4) {
                            canvas.drawText("Position", (closedIconCenterX + colsedIconCenterHigherX) / 2, dTextY, p);
                        } else {
                            switch (((LabelItem) selectedItem).labelType) {
                                case 0:
                                    canvas.drawText("Label", closedIconCenterX, dTextY, p);
                                    canvas.drawText("Target", colsedIconCenterHigherX, dTextY, p);
                                    break;
                                case 1:
                                    canvas.drawText("Label", closedIconCenterX, dTextY, p);
                                    break;
                                default:
                                    canvas.drawText("Positions", (closedIconCenterX + colsedIconCenterHigherX) / 2, dTextY, p);
                                    break;
                            }
                        }
                        if (showParamIcon) canvas.drawText("Bend", colsedIconCenterVertX, paramIconCenterY + dx * 3 / 2, p);
                    } else if (selectedItem instanceof OccludeItem) {
                        int dTextY = fixedIconCenterY + dx * 3 / 2;
                        canvas.drawText("Size", closedIconCenterX, dTextY, p);
                        canvas.drawText("Position", colsedIconCenterHigherX, dTextY, p);
                    } else if (selectedItem instanceof DragMapItem) {
                        int dTextY = fixedIconCenterY + dx * 3 / 2;
                        canvas.drawText("Position", closedIconCenterX, dTextY, p);
                        if (showOpenIcon) canvas.drawText("Angle", colsedIconCenterHigherX, dTextY, p);
                    }
                }
            }
        }

        Paint.Align align= Paint.Align.LEFT;

        for (int i=0; i<mItems.size();i++) {
            // Each item prepares before any is drawn.
            mItems.get(i).prepareDraw();
        }

        if (imageType == 2)
        {
            if (drawMode != 0) {
                // More than four cloze points get a translucent gray hull with a wide round stroke
                // behind the map.
                if ((mClozePoints != null)  && (mClozePoints.size() > 4)) {
                    Path mp = convexHull(mClozePoints);
                    p.setColor(Color.GRAY);
                    p.setAlpha(50);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);


                    p.setStrokeWidth( 35*sf);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    canvas.drawPath(mp,p);
                    p.setAlpha(255);


                }
            }
        }


        Math.min(mItems.size() * tagMaxHeight * 4/3, svgMaxHeight * 9 / 10);

        nLeft = mItems.size();
        iLeft = ( imageType == 2)?(mItems.size() - 1) : 0;

        // Items are drawn in modes other than 0, in mode 'b', on the front for 'q', on the back
        // for 'a', and whenever the image has clozes.
        if ((drawMode != 0) || (mShowFrontSide && (mVisibilityMode == 'q')) || (!mShowFrontSide && (mVisibilityMode == 'a')) || (mVisibilityMode == 'b') || (mHasClozes)) {
            for (int i = 0; i < mItems.size(); i++) {

                // Drag maps are drawn in reverse list order.
                AnnotateItem item = (imageType == 2) ? mItems.get(mItems.size() - 1 - i) : mItems.get(i);

                if ((drawMode == 1) && (mShowOrder)) {
                    if (!item.tag.equals(AnnotateItem.DUMMY)) {

                        int cx = bLeft - item.tagWidth / 2;
                        // Tags are spaced evenly down the image: imHeight 600 with 3 tags puts the
                        // first center at imY + 100, plus half a tag height for the baseline.
                        int cy = imY + imHeight * (iLeft * 2 + 1) / 2 / nLeft + item.tagHeight / 2;
                        if (imageType != 2) iLeft++;
                        else iLeft--;
                        Paint.Align tagAlign = Paint.Align.RIGHT; // the tags end at bLeft

                        item.tagCX = cx;
                        item.tagCY = cy - item.tagHeight / 2;

                        p.setTextSize(textSize);

                        // Selected and multi-selected tags, and active clozes in label images, get
                        // a rounded frame.
                        if (((item.isSelected) || (mMultiSel.contains(item)))||((item.isActiveCloze) && (imageType == 0))) {
                            // frame around the tag
                            Rect tagRect = new Rect();
                            tagRect.set(-item.tagWidth, -item.tagHeight, 0, 0);
                            tagRect.offset(bLeft, cy);
                            tagRect.inset(-Math.round(dip*7), -Math.round(dip*7));      // add the padding to the outside;
                            RectF r = new RectF(tagRect);
                            p.setColor(Color.parseColor(mHighlightColor));
                            p.setStyle(Paint.Style.STROKE);
                            if (hasMultiSelect() || (imageType == 2)) p.setAlpha(128);
                            p.setStrokeWidth(lineWidth);
                            canvas.drawRoundRect(r, 7*sf, 7*sf, p);
                        }


                        p.setColor(Color.parseColor(textColor));
                        p.setStyle(Paint.Style.FILL);
                        if (hasMultiSelect() || (imageType == 2)) p.setAlpha(128);
                        p.setTextAlign(tagAlign);
                        canvas.drawText(item.tag, bLeft, cy, p);
                        p.setAlpha(255);

                    }
                }
            }

            // All items are drawn first; in mode 1 the selection is drawn again on top with the
            // last argument false.
            for (int i=0; i<mItems.size();i++) {
                AnnotateItem item = (imageType == 2) ? mItems.get(mItems.size() - 1 - i) : mItems.get(i);
                item.draw(canvas, drawMode, true);
            }

            if (drawMode == 1) {

                // second round: draw only the selected items
                selAllY = -1;
                selAllX = -1;
                if (hasMultiSelect()) {
                    for (AnnotateItem item : mMultiSel) {
                        item.draw(canvas, drawMode,false);
                    }

                    // The select-all icon appears only while not every item is selected.
                    if (mMultiSel.size() < mBaseItems.size()) {
                        selAllX = mSelAllIcon.getWidth()/2;
                        selAllY = mSelAllIcon.getHeight()/2;
                        canvas.drawBitmap(mSelAllIcon, 0, 0, p);

                    }
                } else if (selectedItem != null) {
                    selectedItem.draw(canvas, drawMode, false);
                }

                p.setTextSize(textSize);
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.parseColor(textColor));
                p.setTextAlign(Paint.Align.LEFT);

                if ((mSvgWidthPercentSet) && (mZoomInXSc==-1)) {
                    canvas.drawText("Width: " + mSvgWidthPercent + "%", 10, (svgHeight + fontSize*2), p);
                }
                if (mSvgWidthLandscapePercentSet) {
                    canvas.drawText("Landscape: " + mSvgWidthLandscapePercent + "%", 10, (svgHeight + fontSize*3), p);
                }

                // During a label drag the dragged tag is drawn at the finger height left of the
                // image on a white box.
                if (dragLoc != ' ') {
                    AnnotateItem dragLabelItem = selectedItem;
                    if (dragLabelItem != null) {
                        int fxx = Math.round(2*sf);
                        Point drawPoint = new Point(imX - dragLabelItem.tagWidth - yLowerLimit, imY + dragY + Math.round(dragLabelItem.fontSize / 2));
                        Rect r = new Rect(drawPoint.x - fxx * 2, drawPoint.y - Math.round(dragLabelItem.fontSize) - fxx, drawPoint.x + dragLabelItem.tagWidth + fxx * 2, drawPoint.y + fxx);
                        p.setColor(Color.WHITE);
                        p.setStrokeWidth(lineWidth);
                        p.setAlpha(192);
                        p.setStyle(Paint.Style.FILL);
                        canvas.drawRect(r, p);

                        p.setColor(Color.parseColor(mHighlightColor));
                        p.setAlpha(255);
                        p.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(r, p);
                        p.setTextSize(textSize);
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(Color.parseColor("black"));
                        p.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(dragLabelItem.tag, drawPoint.x, drawPoint.y, p);
                    }

                }
            }
        }
        if ((mFilename.isEmpty()) && (imageType != 2)) {
            svgText = "\n" + modeName + ": No image defined\n";
        } else if  (drawMode == 3) {
            svgText = "<img src=\"file://" + path + "\" alt=\"No image defined\" width=\"" + mSvgWidthPercent + "%\" ";
        }

        // Padding of 10 sf added around every zoom and crop region.
        mExtraBoundary = Math.round(10 * sf);

        String vHeader = "";

        if (drawMode!= 1) {
            if (mClozeItems != null) {
                int indexCount = 0;
                // Each cloze item and its child nodes get doClozeMinMax; indexCount counts them.
                for (AnnotateItem item : mClozeItems) {
                    ((DragMapItem) item).doClozeMinMax(); // we need this call to obtain minLeft etc. needed for the viewBox
                    indexCount ++;
                    for (AnnotateItem node : ((DragMapItem) item).mNodes) {
                        ((DragMapItem) node).doClozeMinMax();
                        indexCount ++;
                    }
                }

                // Product of width and height ratios of the whole map to the cloze region: 1000 by
                // 800 against 400 by 400 gives 2.5 * 2 = 5, so a zoom region exists above 1.5.
                float ar = ((float) (maxRight - minLeft)) / ((float) (maxRightCloze - minLeftCloze));
                float clozeR = ((float) (maxBottom - minTop)) / ((float) (maxBottomCloze - minTopCloze));
                float clozeRatio = ar * clozeR;
                mHasClozeZoomRegion = ((minLeftCloze < maxRightCloze) && (clozeRatio > 1.5f));
                minLeftCore = minLeftCloze;
                maxRightCore = maxRightCloze;
                minTopCore = minTopCloze;
                maxBottomCore = maxBottomCloze;

                // The Core fields keep the extent as it was before this loop, while the
                // doClozeMinMax calls on parents and siblings may change the Cloze fields;
                // allInCore compares the two.
                for (AnnotateItem item: mClozeItems) {

                    if (((DragMapItem) item).parent != null) {
                        ((DragMapItem) item).parent.doClozeMinMax();
                        for (AnnotateItem node : ((DragMapItem) item).parent.mNodes) {
                            ((DragMapItem) node).doClozeMinMax();
                        }
                    }
                }
                float ar1 = ((float) (maxRightCloze - minLeftCloze)) / ((float) (maxRightCore - minLeftCore));
                float clozeR1 = ((float) (maxBottomCloze - minTopCloze)) / ((float) (maxBottomCore - minTopCore));
                float allInCore = ar1 * clozeR1;
                // When the whole map is still more than 1.5 times the wider region, a two-step
                // zoom is used if that region is itself more than 1.5 times the core; otherwise
                // the cloze region falls back to the core.
                if ((clozeRatio / allInCore > 1.5f) && (indexCount > 1))  {
                    mHasTwoStepZoomRegion = (allInCore > 1.5f);
                } else if (indexCount > 1) {
                    minLeftCloze = minLeftCore;
                    maxRightCloze = maxRightCore;
                    minTopCloze  = minTopCore;
                    maxBottomCloze  = maxBottomCore;
                }
                int d = mExtraBoundary;
                minLeftCore -= d;
                maxRightCore += d;
                minTopCore -= d;
                maxBottomCore += d;
                minLeftCloze -= d;
                maxRightCloze += d;
                minTopCloze -= d;
                maxBottomCloze += d;
            }
            int d = mExtraBoundary;
            minLeft -= d;
            maxRight += d;
            minTop -= d;
            maxBottom += d;

            // a label with the scissors character gives the region directly
            boolean foundGivenRect = false;

            if ((imageType == 0) || (imageType == 1)) {
                for (AnnotateItem item : mBaseItems) {
                    if (item instanceof LabelItem) {
                        LabelItem occlusion = (LabelItem) item;
                        // A label whose text is only the scissors character fixes the region to
                        // its inner rectangle.
                        if ((item.rIn != null) && (item.label.equals("\u2704"))) {
                            minLeft = Math.round(item.rIn.left);
                            maxRight = Math.round(item.rIn.right);
                            minTop = Math.round(item.rIn.top);
                            maxBottom = Math.round(item.rIn.bottom);
                            foundGivenRect = true;
                        }
                    }
                }
            }

            if (((drawMode != 0)) && ((imageType == 2) || (((drawMode != 1) && (foundGivenRect))) || (minLeft < imX) || (maxRight > imX2) || (minTop < imY) || (maxBottom > imY2))) {


                int oldWidth = newbmp.getWidth();
                int xl = Math.max(0, minLeft);
                int xt = Math.max(0, minTop);
                // Crops to the region, held inside the bitmap; the downscale shrinks with the
                // crop: 4 at width 1000 cropped to 500 becomes 2.
                newbmp = Bitmap.createBitmap(newbmp, xl, xt, Math.min(newbmp.getWidth() - xl - 1, maxRight - minLeft), Math.min(newbmp.getHeight() - xt - 1, maxBottom - minTop));
                resultDownscale = resultDownscale * newbmp.getWidth() / oldWidth;
            }

            if (drawMode == 0) {
                int[] zoomParams = new int[5];
                if (foundGivenRect) {
                    float ar = (float) (maxRight - minLeft) / (maxBottom - minTop);
                    Log.v("AspectRatios", "ar(region):" + ar);
                    // The SVG height follows the region's aspect: 800 by 400 with svgWidth 900
                    // gives 450.
                    zoomParams[0] = Math.round(svgWidth / ar);
                    zoomParams[1] = minLeft;
                    zoomParams[2] = maxRight;
                    zoomParams[3] = minTop;
                    zoomParams[4] = maxBottom;
                } else {
                    zoomParams = getZoomParams(mHasClozeZoomRegion ? mClozeZoomPos : 0.0f);
                }
                vHeader = " viewBox=\"" + zoomParams[1] + " " + zoomParams[3] + " " + (zoomParams[2] - zoomParams[1]) + " " + (zoomParams[4] - zoomParams[3]) + "\"";
                svgHeight = zoomParams[0];
            }
        }

        if (drawMode == 1) {
            // Converts the drawn extent back to border thousandths of the image size: content 50
            // px left of the image at imWidth 1000 gives 50; only drag maps may keep negative
            // values.
            this.bLeftSc = (imX - minLeft) * 1000 / imWidth;
            this.bRightSc = (maxRight - imX2) * 1000 / imWidth;
            this.bTopSc = (imY - minTop) * 1000 / imHeight;
            this.bBottomSc = (maxBottom - imY2) * 1000 / imHeight;
            if (imageType != 2) {
                this.bLeftSc = Math.max(0, this.bLeftSc);
                this.bRightSc = Math.max(0, this.bRightSc);
                this.bTopSc = Math.max(0, this.bTopSc);
                this.bBottomSc = Math.max(0, this.bBottomSc);
            }
            // the icon of the default annotation in the lower right corner
            if (imageType == 0) {
                int type = mDefaultAnnotation;
                // -1 selects the last icon, the one for no default annotation.
                if (type == -1) type = ANNOTATION_ICON_IDS.length-1;
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), ANNOTATION_ICON_IDS[type]);

                defaultX = svgWidth - bmp.getWidth();
                defaultY = svgMaxHeight - bmp.getHeight()*3/4;
                bmp = Tools.darkenBitmap(bmp);
                p = new Paint();
                int x = defaultX - bmp.getWidth() / 2;
                int y = defaultY - bmp.getHeight() / 2;
                canvas.drawBitmap(bmp, x, y, p);

                p.setColor(Color.rgb(190, 190, 190));
                p.setStrokeWidth(2*dip);
                p.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(defaultX, defaultY, bmp.getWidth()*12/20, p);
            }
        }
        if ((drawMode == 2)) {
            if (resultDownscale > 1) {
                newbmp = Bitmap.createScaledBitmap(newbmp, newbmp.getWidth() / resultDownscale, newbmp.getHeight() / resultDownscale, true);
            }
        }
        // Only downscaled or narrow results, below 400 px, enter the preview cache.
        if (mUsePreviewMap && ((drawMode == 2) && ((resultDownscale > 1) || (newbmp.getWidth() < 400)))) {
            sPreviewMap[mPreviewMode].put(mHashCode, newbmp);
        }

        if ((Tools.isVolkersDevice != null) && (Tools.isVolkersDevice) && (drawMode==0)) {
            float ar = ((float) (maxRight - minLeft)) / ((float) (maxBottom - minTop));
            float arsvg = ((float) svgWidth) / ((float) svgHeight);
            Log.v("AspectRatios", "w(max-min):" + (maxRight - minLeft) + ", svgHeight: " + (maxBottom - minTop));
            Log.v("AspectRatios", "svgWidth:" + svgWidth + ", svgHeight: " + svgHeight);
            Log.v("AspectRatios", "ar(min/max):" + ar + ", ar(svg)): " + arsvg);
            Log.v("AspectRatios", "viewpost:" + vHeader);
        }

        if (Tools.isVolkersDevice == null) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.GRAY);
            canvas.drawCircle(100, 100, 100, p);
        }

        if ((mFilename.isEmpty()) && (imageType != 2)) {
            svgText = "\n" + modeName + ": No image defined\n";
        } else if (drawMode == 0) {     // Answer - Mode
            String bg = (mBackgroundColorSet) ? ("  <rect x=\"0\" y=\"0\" width=\"100%\" height=\"100%\" fill=\"" + mBackgroundColor + "\" />\n") : ("");
            String dirPath = mPath;
            String fileName = mFilename;
            String filePath = dirPath + "/" + fileName;
            // Builds the image path like parseInit without the web case; a missing file is
            // replaced by the cached web file or a bundled placeholder image.
            if (mFilename.startsWith("file://")) {
                fileName = fileName.substring(7);
                dirPath = "";
                filePath = fileName;
            } else if (mFilename.contains("/")) {
                dirPath = Settings.mSdPath;
                if (mFilename.startsWith("/")) {
                    fileName = mFilename.substring(1);
                }
                filePath = dirPath + "/" + fileName;
            }
            filePath = new File(dirPath, fileName).exists() ? filePath : (mCachedFilename.isEmpty() ? "file:///android_asset/Icons/FileNotFoundOrDefined.png" : mCachedFilename);
            filePath = filePath.replace("%20", " ");
            String imageString = mFilename.isEmpty() ? "" : ("  <image href=\"" + filePath + "\" x=\"" + imX + "\" y=\"" + imY + "\" height=\"" + imHeight + "\" width=\"" + imWidth + "\"/>\n");

            svgText = "<svg id=\"annotateImage\" version=\"1.1\"\n";
            svgText += "  width=\"" + svgWidth + "\" height=\"" + svgHeight + "\" " + vHeader + "\n  xmlns=\"http://www.w3.org/2000/svg\">\n" + bg + imageString + sbSVG.toString() + "</svg>\n\n";
            if (mItems.size() == 0) svgText += "\n" + modeName + ": No items defined\n";
        }

        // Only the interactive result is kept for reuse.
        if (drawMode == 1) mCurrResultBitmap = newbmp;
        mCurrResultAccentBitmap = null;
        return newbmp;
    }

    /**
     * Blends from the full region toward the cloze region by fraction; with a two-step region the
     * first half of the range goes to the wider region and the second half on to the core, so 0.75
     * lies midway between them. Returns height, left, right, top, bottom.
     */
    public int[] getZoomParams(float fraction) {

    	// calculate an aspect ratio to preserve aspect ratio of imageview

    	int xMin = 0;
    	int xMax = 0;
    	int yMin = 0;
    	int yMax = 0;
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
    	// The height that keeps the region's aspect at svgWidth.
    	int armax = Math.round(svgWidth / ar);

    	return new int[] {armax, xMin, xMax, yMin, yMax};

    }
    
    // --------------------------------------------------------

    private boolean CCW(Point A, Point B, Point C) {
      // True when the cross product of AB and BC is negative.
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
        Path mPath = new Path();
        // The first point added is the second hull point; close() joins the last one back to it.
        do
        {
            // Search for a point 'q' such that orientation(p, i, q) 
            // is counterclockwise for all points 'i'
            q = (p + 1) % V;
            for (int i = 0; i < V; i++) {
               if (CCW(mPoints[p], mPoints[i], mPoints[q]))
            	  q = i; 
            }
            p = q;  // Set p as q for next iteration

            if (mPath.isEmpty()) {
            	mPath.moveTo(mPoints[q].x, mPoints[q].y);
            } else {
            	mPath.lineTo(mPoints[q].x, mPoints[q].y);
            }
            
        } while (p != l);
        mPath.close();

        return mPath;

    }
    
    /**
     * Order of checks: tip area, default icon, tags, nearest item, a second chance for the
     * selected item, the select-all icon, and finally the drag handles, each later match
     * overriding the touchMode set before.
     */
    public void selectItemAt(int xSc, int ySc)
    {
		int imW = imX2 - imX;
		int imH = imY2 - imY;
		touchOffX = 0;
		touchOffY = 0;
		hadTMCenter = (touchMode == 4);
		touchMode = 0;
		// Tap position in thousandths of the image: imX 100, width 800 and x 500 give 500.
		touchDownXSc = 1000 * (xSc - imX) / imW;
		touchDownYSc = 1000 * (ySc - imY) / imH;
		// For drag maps a tap below the image also counts as inside.
		touchDownInImage 	= ((xSc > imX) && (xSc < imX2) && (ySc > imY) && (ySc < imY2))
				|| ((ySc > imY2) && (imageType == 2));
		touchDownLineParamArrow = false;
		touchDownOpenCross = false;
		touchDownClosedCross = false;
		
		// With no items, the tip area and the default icon are not checked.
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
        				minDist = 0;
        			}
        		// check all items in the row if tap had been outside
        		if ((xSc < imX) && (minDist > 0)) {
        			// Left of the image a tap selects the tag whose top or bottom edge is closest
        			// vertically, within the tolerance.
        			int distT = Math.min((mItem.tagCY + mItem.tagHeight / 2 - ySc) * (mItem.tagCY + mItem.tagHeight / 2 - ySc),
        									(mItem.tagCY - mItem.tagHeight / 2 - ySc) * (mItem.tagCY - mItem.tagHeight / 2 - ySc));
        			if (distT < Math.min(MAX_DIST_SQR, minDist)) {
        				touchMode = 1; minDist = distT; touched = mItem;
        			}
        		}
        	}
        	
            distN = mItem.selectItemAt(xSc, ySc);
        	if (distN < Math.min(MAX_DIST_SQR, minDist)) {
        		// The item's own mode wins, then target, center, frame and item type, in that
        		// order.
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
    		// Uses <= where other items need <, so the selected item wins ties.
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

        if ((selAllX > 0) && (selAllRect.contains(xSc, ySc))) {
        	touched = selectedItem;
        	touchMode = 20;
        	minDist = 0;
        }
        
        itemReselected = false;
        centerRetapped = false;
		prevSelectedItem = selectedItem;
        if ((touched != null)) {   
        	if ((minDist <= MAX_DIST_SQR)) 
        	{
        		if ((touched != null) && (touched == selectedItem)) {
                	// Tapping the selected label again by its body or tag marks a reselection, as
                	// do tag, body or mode 12 taps on a selected drag-map node.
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
        		// A tap that selects an item does not count as a tap on the image.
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
            	orgWidth = ((OccludeItem) selectedItem).targetWidthSc;
            	orgHeight = ((OccludeItem) selectedItem).targetHeightSc;
            }
	    	directTouch = false;
		    dragLoc = ' ';
        }
        
        // A handle is hit inside a square of half the icon width around its center; these checks
        // run last and override the mode.
        int oc3 = moveIcon.getWidth() / 2;
        if ((dragOpenIconX > 0) && (Math.abs(xSc - dragOpenIconX) < oc3) && (Math.abs(ySc - dragOpenIconY) < oc3)) {
            touchMode = 2;
            touchDownOpenCross = true;
        }
        if ((dragClosedIconX > 0) && (Math.abs(xSc - dragClosedIconX) < oc3) && (Math.abs(ySc - dragClosedIconY) < oc3)) {
            touchMode = (selectedItem instanceof LabelItem) ? 3 : (selectedItem instanceof OccludeItem) ? 5 : 6;
            // When the previous tap had touch mode 4, the handle keeps that mode and the center of
            // the item stays marked as touched.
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
        // A tap on a handle never counts as a tap on the image.
        touchDownInImage &= !touchDownOpenCross && !touchDownClosedCross && !touchDownLineParamArrow;
       
    }

    
    // nearest item regardless of the selection distance
    public AnnotateItem getClosestItemTo(int xSc, int ySc) {
    	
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
     * Stores the positions a drag starts from: the target, plus the label position for labels, the
     * size for occlusion boxes and the target again for drag-map nodes.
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
    	// The tag column needs at least two items and two clozes.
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

    public void reIndex() {
    	// Tags become "#1", "#2", ... in mItems order.
    	int i=1;
        for (AnnotateItem mItem : mItems) {
            mItem.tag = "#" + i;
            i++;
        }
    }

    /**
     * Moves a drag-map node under baseItem with all its children; children are inserted in
     * reverse, so each lands right below the moved node and the original order is kept.
     */
    public void moveItemBelowOtherItem(AnnotateItem item, AnnotateItem baseItem, boolean doRecursive) {
    	mBaseItems.remove(item);
    	int pos = mBaseItems.indexOf(baseItem);
    	mBaseItems.add(pos+1, item);
    	DragMapItem dItem = (DragMapItem) item;
    	
    	// fix the level parameter of that item and the children
    	item.level = baseItem.level+1;
    	
    	String sur = item.surroundings.replace("\u21e5", "");
    	String allTabs = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
    	item.surroundings = allTabs.substring(0, item.level) + sur;
    	for (int i=dItem.mNodes.size()-1; i >= 0; i--) {
    		moveItemBelowOtherItem(dItem.mNodes.get(i), item, false);
    	}

    	if (doRecursive) {
    		// The top call resets the offset to length 100 in the same direction: (300, 400)
    		// becomes (60, 80).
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
    	// Clamped to the image height; 150 px down a 600 px image gives 250.
    	int ySc0 = Math.min(imHeight, Math.max(0, ySc - imY));
    	int ySc1 = Math.round(ySc0 * 1000 / imHeight); 
    	dragLoc = 'l';
    	dragY = ySc0;
    	dragSc = ySc1;
    }
	public void removeFromDrawnLabels(AnnotateItem excItem) {
		mItems.clear();
        ArrayList<AnnotateItem> baseItems = new ArrayList<>();
        baseItems.addAll(mBaseItems);
        if (excItem != null) baseItems.remove(excItem);
		nLeft = baseItems.size();
		mItems.addAll(baseItems);
	}
	
    /**
     * Removing a drag-map node also removes the following items with a deeper level, the node's
     * subtree, since the parsed list keeps children right after their parent.
     */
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
		// Integer division first: drag position 700 with 5 slots gives 3500 / 1000 = 3.
		int pos = Math.round(dragSc * n / 1000);
		pos = Math.max(0, Math.min(n-1, pos));
		Log.v("Annotate","Sc:" + dragSc + ", idx: " + pos + ", n: " + n);
		currentItem.loc = dragLoc; 
		baseItems.add(pos, currentItem);	
		nLeft = baseItems.size();
		mItems.addAll(baseItems);
		
	}


    /**
     * Moves the selected item to the drag position in mBaseItems and stores a location index from
     * 0 to 9: drag position 500 gives 10, then (10 - 1) / 2 = 4.
     */
    public void relocateSelectedLabelToDragPos() {
    	
    	addCurrentToUndoList();
    	
    	mItems.clear();
    	AnnotateItem selItem = selectedItem;
    	if ((selItem == null) || (dragLoc == ' ')) {
    		rebuildItems();
    		return;
    	}
		mBaseItems.remove(selItem);
        int n = mBaseItems.size();
        int pos = Math.round(dragSc * (n+1) / 1000);
		pos = Math.max(0, Math.min(n, pos));
    	mBaseItems.add(pos, selItem);
    	int locPos = Math.round(dragSc * 20 / 1000);
    	locPos = Math.round((locPos - 1) / 2);
    	locPos = Math.max(0, Math.min(9, locPos));
    	
    	selItem.locIdx = locPos;
    	
		selItem.loc = dragLoc;
		rebuildItems();
    }
    

	
	/**
	 * Inserts after the selected item when afterSelected is set, otherwise at the end; the
	 * returned item is the re-parsed copy that parseInitKeepSelected selects.
	 */
	public LabelItem addLabel(String label, int dragLoadedX, int dragLoadedY,
			int dragOpenXSc, int dragOpenYSc, String shapeColor,
			String textColor, String lineColor,
			float fontSizeDp, char arrowStart, char arrowEnd,
			char borderWidth, char lineWidth, char shape, int lineParamSc,
			char lineType, boolean afterSelected, String metaData) {

		addCurrentToUndoList();
		
		// Read before clearSelection, which clears selectedItem.
		int pos = mBaseItems.size() - 1;
		if (afterSelected) {
			pos = mBaseItems.indexOf(selectedItem);
		}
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
     * Adds a child under the selected node, or under the root; its direction turns 45 degrees per
     * existing child, and below level 1 it starts from the direction pointing away from the
     * parent's parent.
     */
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
        if (selectedItem != null) parent = (DragMapItem)selectedItem;
        if (!keepSelected) clearSelection();
        if (parent != null) {
            level = parent.level + 1;
            sibIndex = mBaseItems.indexOf(parent);
            sibCount = parent.nChildren;
            parent.nChildren++;
            // The count is raised first: the first child gets 90 degrees.
            deltaAngle = Math.toRadians(45)*(parent.nChildren+1);
            if (level > 1) deltaAngle += Math.atan2(-parent.targetYSc, -parent.targetXSc);
            i = 1;
            // skip past the existing descendants of the parent; the new item goes after them
            while ((sibIndex + i) < mBaseItems.size() && (((DragMapItem) mBaseItems.get(sibIndex + i)).level > parent.level)) {
                prevItem = (DragMapItem) mBaseItems.get(sibIndex + i);
                deltaAngle = Math.atan2(prevItem.targetYSc, prevItem.targetXSc) + Math.toRadians(45);
                i++;
            }
            // The new node sits twice the parent's outer rectangle size away, converted to
            // thousandths.
            x = Math.round(toSCX((int)parent.rOut.width()*2)*(float)Math.cos(deltaAngle));
            y = Math.round(toSCY((int)parent.rOut.height()*2)*(float)Math.sin(deltaAngle));
        }
        String levelSymbolsLarge = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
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
        String state = rebuildInit();
        reIndex();
        parseInitKeepSelected(state);
        return (DragMapItem) selectedItem; // grab new mItems instance
    }

    /**
     * Finds the pixel extent of the chosen nodes, scales the font to fit 90 % of the view,
     * measures again at the new size and moves the root so the extent is centered: extent 2000 px
     * wide in a 1000 px view gives 0.5, so 18 dp becomes 8.1.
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

        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // gives initial guestimate of minLeftZoomIn, etc.
            item.doZoomInMinMaxPixel();
        }
        fScale = Math.min((float)svgWidth/(maxRightZoomIn-minLeftZoomIn), (float)svgMaxHeight/(maxBottomZoomIn-minTopZoomIn));
        setFontSize(mFontSizeDp*fScale*0.9f);
        // reset minLeftZoomIn…  based on pixel size at new font size
        minLeftZoomIn = imX2+imWidth; maxRightZoomIn = imX-imWidth; minTopZoomIn = imY2+imHeight*2; maxBottomZoomIn = imY-imHeight;
        for (DragMapItem item: items) {
            // gives more accurate minLeftZoomIn, etc. based on the actual metrics after font size adjusted
            item.doZoomInMinMaxPixel();
        }
        xTrans = (svgWidth-(maxRightZoomIn-minLeftZoomIn))/2;
        yTrans = (svgMaxHeight-(maxBottomZoomIn-minTopZoomIn))/2;
        mItems.get(0).targetXSc += toSCX(-minLeftZoomIn+xTrans); // centres the zoomed items in the view
        mItems.get(0).targetYSc += toSCY(-minTopZoomIn+yTrans);
        parseInitKeepSelected(rebuildInit()); // re-draw and transform with new font size and location
    }

    /**
     * imWidth 800 turns 400 px into 500 thousandths.
     */
    public int toSCX(int pixels) {return pixels*1000/imWidth;} // converts pixels to thousandths of the image width
    public int toPixelX(int screen) {return screen*imWidth/1000;}
    public int toSCY(int pixels) {return pixels*1000/imHeight;} // converts pixels to thousandths of the image height
    public int toPixelY(int screen) {return screen*imHeight/1000;}
    /**
     * Zoom choices: 0 all nodes, 1 the selection and its first level, 4 parents, siblings and
     * children, 7 parents and siblings; the count returned includes repeats, since a selected node
     * is also among its parent's nodes.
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
     * Records font size and root position at up to three zoom levels; a level is kept only if it
     * covers fewer nodes and differs by more than 0.01 in size or 100 in position. The state is
     * restored at the end, and the result is transposed: font sizes, x and y.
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
     * One point gives a constant, two a straight line ([10, 20] at 0.3 gives 13), three a parabola
     * through relPos 0, 0.5 and 1; when two adjacent points match, the line runs over one half and
     * stays flat in the other.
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
                float m1 = (range[0]-range[1])/(range[1]-range[2]);
                float xTop = (1f/4f-3f/4f*m1)/(2*(1f/2f+1f/2f*m1-1f*m1));
                float v0 = range[0]-(range[0]-range[1])/(xTop*xTop-(0.5f-xTop)*(0.5f-xTop))*xTop*xTop;
                return v0+(range[0]-range[1])/(xTop*xTop-(0.5f-xTop)*(0.5f-xTop))*(relPos-xTop)*(relPos-xTop);
            }
        }
        return range[0];
    }
    public void setZoomInRange(float[][] range, float relPos) {
        // Sets the interpolated font size without an undo entry and moves the root.
        setFontSize(interpolate(range[0], relPos), false);
        mBaseItems.get(0).targetXSc = Math.round(interpolate(range[1], relPos));
        mBaseItems.get(0).targetYSc = Math.round(interpolate(range[2], relPos));
    }

    public void setLayoutOnce(int layout) {
        if (mBaseItems.size() > 1 && imageType == 2 && layout > 0) {
            ((DragMapItem)mBaseItems.get(0)).setLayoutOnce(layout);
            parseInitKeepSelected(rebuildInit()); // re-draw and transform with new font size and location
        }
    }
    public void clearCurrentState() {currentState = "";}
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
     * Skips a state equal to the last entry, then clears the snapshot and the redo list.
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
     * Pushes the current state to redo, drops trailing entries equal to it and restores the
     * previous one: undo [A, B] while in state B restores A and leaves the list empty.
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
                undoList.remove(i);
                clearCurrentState();
                return true;
            }
        }
        return false;
    }
    /**
     * Restores the last entry without removing it.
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
    /**
     * Saves the current state for undo and restores the newest redo state, clearing the selection.
     */
    public boolean redoLastAction() {
        if (redoList.size() > 0) {
            int i = redoList.size() - 1;
            String curState = rebuildInit();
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
        // Entries are joined by "§§§"; substring(3) drops the leading separator.
        for (String s: undoList) {ret.append("§§§").append(s);}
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
    public boolean realMultiSelect() {return mMultiSel.size() > 1;}
    public void restoreUndoList(String ul) {
        String[] lst = ul.split("§§§");
        undoList = new ArrayList<>();
        // An empty string gives an empty list.
        if (!ul.isEmpty()) for (String s: lst) undoList.add(s);
    }
    public void restoreRedoList(String rl) {
        String[] lst = rl.split("§§§");
        redoList = new ArrayList<>();
        // Has no empty check, so an empty string gives one empty entry.
        for (String s: lst) redoList.add(s);
    }
    public void clearHalo() {for (AnnotateItem aI: mBaseItems) aI.showHalo = false;}
}
// class AnnotateImage
