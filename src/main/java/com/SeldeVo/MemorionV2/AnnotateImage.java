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

/**
 * This class holds the items, colours, styles, selection and touch state of one annotated image.
 * It also holds the drawing icons and a static per-mode cache of preview bitmaps.
 */
public class AnnotateImage {

	public final static float DEFAULT_FONT_SIZE = 18;
	public float mFontSizeDp;
	public boolean mFontSizeDpSet;
	static final String LEVEL_TABS = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5";
	
	public final static int[] ANNOTATION_ICON_IDS = { R.drawable.ic_button_label_w_arrow, R.drawable.ic_button_label, R.drawable.ic_button_line,
		R.drawable.ic_button_marker, R.drawable.ic_button_frame, R.drawable.ic_button_crop, R.drawable.ic_button_none };

	String[] STYLE_CODES;
	
	/**
	 * The array is indexed by preview mode and each map is keyed by the hash of init string plus
	 * mode. The cache is created lazily in init.
	 */
	public static HashMap<Integer, Bitmap>[] sPreviewMap = null;

	int MAX_DIST_LIN = 0;
	int MAX_DIST_SQR = 0;
	static final int IU = 1000;

	protected ArrayList<AnnotateItem> mItems = new ArrayList<AnnotateItem>();
	protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<AnnotateItem>();
	protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<AnnotateItem>();
	public ArrayList<AnnotateItem> mClozeItems;
	protected String mBackgroundColor;
	protected String mShapeColor;
	protected String mBorderColor;
	public String mTextColor;
	protected String mTextDefaultColor;
	public String mLineColor;
	protected String mHighlightColor;
	protected String mHighlightTextColor;
	public String mDefShapeColor = "";
	public String mDefBorderColor = "";
	public String mDefTextColor = "";
	public String mDefLineColor = "";
	public String mDefBackgroundColor = "";
	public String mDefHighlightColor = "";
	public float mDefFontSizeDp = DEFAULT_FONT_SIZE;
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

	public boolean mPrefsSet = false;
	public int mDefaultAnnotation = 0; 

	protected char mVisibilityMode = 'b';
	protected int mEffectiveBG = 0;
	public String mFilename = "";
	private String mCachedFilename = "";
	public boolean mFilenameSet = false;
	public boolean mShowFrontSide = false;
	private String extraInit = "";

	public int mDrawMode = 1;
	
	public boolean mHasClozes = false;

	private int bmpHeight = 100;
	private int bmpWidth = 100;
	int imWidth = 1;
	int imHeight = 1;
	int imX;
	int imY;
	int imX2;
	int imY2;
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

	int bLeft;
	int bRight;
	int bTop;
	int bBottom;
	int nLeft;

	int mSvgWidthPercent = 90;
	boolean mSvgWidthPercentSet = false;
	/**
	 * This is computed once from the initial 90, giving 45. Later changes to mSvgWidthPercent do
	 * not update it.
	 */
	int mSvgWidthLandscapePercent = mSvgWidthPercent / 2;
	boolean mSvgWidthLandscapePercentSet = false;

	float sf = 1;
	float dip = 1;
	Bitmap mBmpRead = null;

	int tagMaxHeight = 0;
	public int touchMode = 0;
	public int bLeftSc = 0;
	public int bRightSc = 0;
	public int bTopSc = 0;
	public int bBottomSc = 0;
	public boolean mEnableContextHelp = false;
	public boolean mClozeZoomIntoRegion = false;
	public float mClozeZoomPos = 0.f;
	public boolean mHasClozeZoomRegion = false;
	public boolean mHasTwoStepZoomRegion = false;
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

	public AnnotateItem selectedItem = null;
	public AnnotateItem prevSelectedItem = null;
	public boolean itemReselected = false;
	public boolean centerRetapped = false;
	public boolean mMoveCenter = true;
	public boolean directTouch = false;

	public boolean touchDownInImage = false;

	public int touchDownXSc;
	public int touchDownYSc;
	public boolean touchDownClosedCross = false;
	public boolean touchDownOpenCross = false;
	public boolean touchDownLineParamArrow = false;

	public int orgDragOpenXSc = 0;
	public int orgDragOpenYSc = 0;
	public int orgDragClosedXSc = 0;
	public int orgDragClosedYSc = 0;
	public int orgDragLineParamSc = 0;
	public int orgWidth = 0;
	public int orgHeight = 0;

	public boolean draggingLabel = false;
	public char dragLoc = ' ';
	private int dragY = 0;
	private int dragSc = 0;
	public int touchOffX;
	public int touchOffY;

	public int imageType = 0;
	private int mode = 0;
	private String modeName = "";

	boolean hasLabelHighlight = false;
	Rect mTipRect;
	int iLeft;
	int clozeLBorder = 0;
	public boolean mShowOrder = false;
	public boolean mOrderEnabled = false;
	public int mExtraBoundary = 0;

	public ArrayList<String> undoList = new ArrayList<String>();
	public ArrayList<String> redoList = new ArrayList<String>();
    private String mInit = "";
    private boolean mUsePreviewMap = false;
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
	boolean hasPinch = false; 
	
	Bitmap moveIcon;
	Bitmap vertIcon;
	Bitmap pinchIcon;
	Bitmap pinchRotateIcon;
	Bitmap tipIcon;
	Bitmap moveIconShadow;
	Bitmap vertIconShadow;
	
	int dragLineParamIconX = 0;
	int dragLineParamIconY = 0;
	int dragOpenIconY = 0;
	int dragOpenIconX = 0;
	int dragClosedIconX = 0;
	int dragClosedIconY = 0;

	protected int defaultX = -10000;
	protected int defaultY = -1;
	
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
	Path mClozePaths = null;
	ArrayList<Point> mClozePoints = null;
	public boolean mHasClozeChanges = false;
	public int mLayoutType = 0;

    public Bitmap mDeleteIcon = null;
    public Bitmap mAddIcon = null;
    public Bitmap mNextIcon = null;
    public Bitmap mCloneIcon = null;
    public Bitmap mSelSibIcon = null;
    public Bitmap mSelBelowIcon = null;
	public Bitmap mSelAllIcon = null;
	public int mPreviewMode = -1;

    public int mZoomInXSc = -1;
    public int mZoomInYSc = -1;
    public int mZoomInXSc2 = -1;
    public int mZoomInYSc2 = -1;
    public int mZoomInXSc3 = -1;
    public int mZoomInYSc3 = -1;
	public boolean mZoomOnRight = false;
	public int mZoomAlpha = 128;
	
    int mHashCode = 0;
    public boolean hadTMCenter = false;
    public String currentState = "";
    public int bookmarkPos = 0;
	
    /**
     * This constructor never reads or fills the preview cache, because previewMode -1 fails the
     * cache condition in init.
     */
    public AnnotateImage(Context context, String strInit, String path, float pixDensity, int type) {
		init(context, strInit, path, pixDensity, type, false, -1);
	}
    
	public AnnotateImage(Context context, String strInit, String path, float pixDensity, int type, boolean usePreviewMap, int previewMode) {
		init(context, strInit, path, pixDensity, type, usePreviewMap, previewMode);
	}

	/**
	 * sPreviewMap is static and shared by every instance, so cached previews outlive this object.
	 * It holds three maps, so a previewMode of 3 or more throws in the cache lookup below.
	 * STYLE_CODES, the context and the init string are set before that lookup, so they are filled
	 * even when a cached preview returns early.
	 */
	private void init(Context context, String strInit, String path, float pixDensity, int type, boolean usePreviewMap, int previewMode) {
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
            // The key hashes the init string with the mode appended as text, e.g. "abc" in mode 2
            // hashes "abc2". Each mode has its own map, so the same init string can be cached once
            // per mode.
            mHashCode = Tools.myHash(strInit + previewMode);
            mCurrResultBitmap = sPreviewMap[mPreviewMode].get(mHashCode);
            // On a cache hit, parsing, the type, the mode name and all icons are skipped. Only
            // mCurrResultBitmap and mFilenameSet are usable on such an instance.
            if (mCurrResultBitmap != null) {
                mFilenameSet = true;
                return;
            }
        }
		imageType = type;
		mFontSizeDp = DEFAULT_FONT_SIZE;
		parseInit(strInit, path, pixDensity);
		initStr = strInit;
		// Type 0 and 1 have their own names, and any other value falls through to "Drag Map".
		modeName = imageType == 0 ? "AnnotationImage" : imageType == 1 ? "OcclusionImage" : "Drag Map";
		
		moveIconShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_around_shadow);
		moveIconShadow = Tools.darkenStrongBitmap(moveIconShadow);
		vertIconShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_vert_shadow);
		vertIconShadow = Tools.darkenStrongBitmap(vertIconShadow);
		
		moveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_around_big);
		vertIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_move_vert_big);
		
		// The big icons are drawn onto the shadow bitmaps before the icons themselves are
		// darkened. The composite therefore keeps the undarkened icon over the strongly darkened
		// shadow. Darkening first would change the composite.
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

		setExtraIcons();
        
	}

	/**
	 * This re-parses the init string and re-attaches the single selection and the multi-selection
	 * by list position, not by identity. It only carries over correctly if the parse yields items
	 * in the same order. The path and density from the previous parse are reused.
	 */
	public void parseInitKeepSelected(String strInit) {
		ArrayList<Integer> oldMulti = new ArrayList<Integer>();
		int s = -1;
		for (int i = 0; i < mItems.size(); i++) {
			// If several items have isSelected set, the last one in the list wins.
			if (mItems.get(i).isSelected) {
				s = i;
			}
			if (mMultiSel.contains(mItems.get(i))) {
				oldMulti.add(i);
			}
		}
		parseInit(strInit, mPath, dip);
		int sz = mItems.size();
		// A remembered index past the end of the new list is dropped, leaving selectedItem as
		// parseInit left it.
		if (s >= 0 && s < sz) {
			selectedItem = mItems.get(s);
			selectedItem.isSelected = true;
		}
		// Entries are written back with set(), overwriting mMultiSel in place, so mMultiSel must
		// already hold at least as many entries as are restored.
		for (int i = 0; i < oldMulti.size() && i < sz; i++) {
			mMultiSel.set(i, mItems.get(oldMulti.get(i)));
		}
	}
}
