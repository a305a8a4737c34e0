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
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws an image with its annotation items. drawMode 1 adds move icons and captions, 2 gives a
 * bitmap that may be downscaled, 0 also builds svgText as SVG, and 3 builds an img tag.
 */
public class AnnotateImage {
    // icons of the default annotation types, the last one stands for "none"
    public static final int[] ANNOTATION_ICON_IDS = {R.drawable.ic_button_label_w_arrow, R.drawable.ic_button_label, R.drawable.ic_button_line, R.drawable.ic_button_marker, R.drawable.ic_button_frame, R.drawable.ic_button_crop, R.drawable.ic_button_none};
    /**
     * One map per preview mode, indexed by mPreviewMode, from mHashCode to a drawn bitmap.
     */
    public static HashMap<Integer, Bitmap>[] sPreviewMap = null;

    private Context mContext;

    protected ArrayList<AnnotateItem> mItems = new ArrayList<>();

    public ArrayList<AnnotateItem> mClozeItems;

    protected ArrayList<AnnotateItem> mBaseItems = new ArrayList<>();
    protected ArrayList<AnnotateItem> mMultiSel = new ArrayList<>();     // the items marked for multiselection operations.

    public boolean mBackgroundColorSet = false;
    protected String mBackgroundColor;
    protected String mHighlightColor;
    public int mDefaultAnnotation = 0;      // index into ANNOTATION_ICON_IDS; -1 selects the last one.

    protected char mVisibilityMode = 'b';

    protected int mEffectiveBG = 0;
    public String mPath;

    public String mFilename = "";
    private String mCachedFilename = "";
    public boolean mFilenameSet = false;

    public boolean mShowFrontSide = false;      // needed for visibility mode

    public int mDrawMode = 1;

    public boolean mHasClozes = false;

    public StringBuilder sbSVG;

    private int bmpHeight = 100;
    private int bmpWidth = 100;

    int imWidth = 1;  // at least 1, because we later divide through those numbers.
    int imHeight = 1;
    int svgWidth = 1;
    int svgHeight = 1;
    int svgMaxHeight = 1;
    public String svgText = "";

    boolean nightMode = false;
    int lineWidth = 2;

    int mSvgWidthPercent = 90;
    boolean mSvgWidthPercentSet = false; // if set to true, the width is shown below the image.
    int mSvgWidthLandscapePercent = 90/2;
    boolean mSvgWidthLandscapePercentSet = false; // if set to true, the landscape width is shown below the image.


    float sf = 1.0F;
    float dip = 1.0F;

    protected float fontSize;
    public float mFontSizeDp;

    Bitmap mBmpRead = null;  // the original bitmap
    int tagMaxHeight = 0;
    public int touchMode = 0;
    public int bLeftSc = 0;      // stores the bLeft-border in thousandth of the image width
    public int bRightSc = 0;
    public int bTopSc = 0;
    public int bBottomSc = 0;

    public boolean mEnableContextHelp = false;

    public float mClozeZoomPos = 0.0F;
    public boolean mHasClozeZoomRegion = false;
    public boolean mHasTwoStepZoomRegion = false;

    protected int selAllX = -10000, selAllY = -1;
    public AnnotateItem selectedItem = null;
    public boolean mMoveCenter = true;
    public boolean directTouch = false;
    public boolean touchDownLineParamArrow = false;
    public boolean draggingLabel = false;
    public char dragLoc = ' ';
    private int dragY = 0;
    public int imageType = 0;
    private String modeName = "";
    int clozeLBorder = 0;

    public boolean mShowOrder = false;        // run-time only, not stored
    public boolean mOrderEnabled = false;

    public int mExtraBoundary = 0;

    private boolean mUsePreviewMap = false;

    public Bitmap mCurrResultBitmap = null;
    public Bitmap mCurrResultAccentBitmap = null;

    public int mLayoutType = 0;
    public boolean alignCenter = true;

    // if hasPinch is true, the drawn image no longer shows the move and scale handles.
    boolean hasPinch = false;

    Bitmap moveIcon;
    Bitmap moveIconShadow;
    Bitmap pinchIcon;
    Bitmap pinchRotateIcon;

    Bitmap vertIcon;
    Bitmap vertIconShadow;

    Bitmap tipIcon;
    Rect mTipRect;
    // icon positions of the last drawn image, for recognition of whether those positions are meant during an ACTION_DOWN
    int dragOpenIconX, dragOpenIconY;
    int dragLineParamIconX, dragLineParamIconY, dragClosedIconX, dragClosedIconY;

    protected int defaultX = -10000, defaultY = -1;

    Path mClozePaths = null;
    ArrayList<Point> mClozePoints = null;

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

    int imX, imY, imX2, imY2;
    public int minLeft, maxRight, minTop, maxBottom, minLeftCloze, maxRightCloze, minTopCloze, maxBottomCloze, minLeftCore, maxRightCore, minTopCore, maxBottomCore;
    int nLeft, iLeft, bLeft, bRight, bTop, bBottom; // needed to compute boundaries of all items.


    /**
     * Returns the drawn bitmap. The icon bitmaps and mHighlightColor must be set before a draw
     * with drawMode 1 or above. Icon and tag positions set here are read later for hit tests.
     */
    public Bitmap draw(int maxWidth, int maxHeight, int drawMode, int resultDownscale, String path) {

        mDrawMode = drawMode;

        alignCenter = ( imageType != 2 );

        sbSVG = new StringBuilder();
        mClozePaths = null;
        mClozePoints = null;

        // The cached bitmap is returned before any layout, so svgText and the layout fields keep
        // their values from the earlier call.
        if (mUsePreviewMap && (mCurrResultBitmap != null)) {   // the illustration has not changed, so the present result is taken.
            return mCurrResultBitmap;
        }

        mCurrResultBitmap = null;

        // Percent of maxWidth. drawMode 1 and above use the full width; otherwise the portrait or
        // landscape setting applies, so 90% of 1000 gives 900.
        svgWidth = (Tools.sIsLandscape ? ((drawMode>=1)? 100: mSvgWidthLandscapePercent) : ((drawMode>=1)? 100: mSvgWidthPercent))*maxWidth/100;
        svgMaxHeight = maxHeight;

        iLeft = ( imageType == 2)?(mItems.size() - 1) : 0;     // used to display the items in the left order (reversed for clozes)

        float textSize = (dip * 16);
        int altHeight = (drawMode>=1)?100:130;

        String textColor = "#"+Tools.getCardFontColor(nightMode);


        setEffectiveBG(); // updates mEffectiveBG
        if ((imageType == 2)) {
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
        // With end index 1, only the 'G' is measured. dy scales its height by altHeight percent:
        // 30 px and 130 give 39.
        p.getTextBounds("Gy", 0, 1, rText);  // the height of this string determines the line height

        int dy = rText.height()*altHeight/100;
        mShowOrder = ((orderCanBeShown()) && (mOrderEnabled));
        int orderedDX = dy*3/2;

        int yLowerLimit = dy/2;
        int xLowerLimit = (drawMode == 1)&&(mShowOrder)?dy:0;
        boolean maxEnlargement = false;
        // While a label is dragged, the margins, image size and bounds of the previous call are
        // reused.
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
                        // Non-breaking spaces are measured as an 'i'. The one-for-one replacement
                        // keeps the length, so item.tag.length() stays a valid end index.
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
                // Margins are stored in thousandths of the image width, and the full width is the
                // image plus both margins. For example, bLeftSc 200, bRightSc 300 and svgWidth 900
                // give bLeft 200*900/1500 = 120, bRight 180, and 600 px for the image.
                bLeft = (bLeftSc * svgWidth / (bLeftSc + 1000 + bRightSc));
                bRight = (bRightSc * svgWidth / (bLeftSc + 1000 + bRightSc));
                bTop = (bTopSc * svgWidth / (bTopSc + 1000 + bBottomSc));
                bBottom = (bBottomSc * svgWidth / (bTopSc + 1000 + bBottomSc));

                // Top and bottom use the horizontal denominator too, so one thousandth maps to the
                // same pixel count in both directions. With the numbers above, bTopSc 100 gives 60
                // px.
                bTop = (bTopSc * svgWidth / (bLeftSc + 1000 + bRightSc)); // we divide by svgWidth, as top & bottom have the same pixel unit.
                bBottom = (bBottomSc * svgWidth / (bLeftSc + 1000 + bRightSc));
            }

            if (drawMode == 1) {
                // In drawMode 1, bLeft so far holds the widest tag width, which is scaled here by
                // textSize/dy. The result is at least twice xLowerLimit, plus clozeLBorder.
                bLeft = Math.max(xLowerLimit * 2, Math.round(bLeft * textSize / dy))+clozeLBorder;
            } else {
                bLeft = Math.max(xLowerLimit * 2, bLeft) + clozeLBorder;
            }

            // A right margin is reserved only for image type 0 in drawMode 1 with the order shown.
            bRight = Math.max(((drawMode == 1) && (imageType == 0)) ? (xLowerLimit * 2) : 0, bRight);
            bTop = Math.max(xLowerLimit, bTop);
            bBottom = Math.max(xLowerLimit, bBottom);

            int labelsHeightEstimate = orderedDX * nLeft;

            // 3. we can already compute imW and imH
            imWidth = svgWidth - bLeft - bRight - yLowerLimit * 2;
            // The height follows the bitmap aspect: imWidth 600 and a 1200x800 bitmap give 400.
            // bmpWidth must not be zero.
            imHeight = (bmpHeight > 0) ? (imWidth * bmpHeight / bmpWidth) : 100;

            if (drawMode==1) {

                // The image would not fit, so its height is cut to the space left, its width
                // follows the bitmap aspect, and the freed width is split between both margins so
                // the image stays centred. For example, svgMaxHeight 700, margins of 100, imWidth
                // 1200 and a 1200x800 bitmap give imHeight 600, imw 900, and 150 more on each
                // side.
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
            if (imageType == 2) {      // cloze
                // Cloze bounds start as an inverted range, with the left bound beyond the right
                // one and the top below the bottom, so the first min/max over the cloze items
                // replaces them.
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

            svgHeight = Math.max(svgHeight, labelsHeightEstimate) + bTop + bBottom + yLowerLimit * 2;

        }

        float dpScaleFactor = 2.75f;

        // Scale for sizes given relative to the image: imWidth 400 gives sf 1.1.
        this.sf = imWidth*dpScaleFactor/1000;

        // lineWidth is relative to the font size, because otherwise the lines for the arrows are too fine
        fontSize = mFontSizeDp * sf;
        // With sf 1.1 and mFontSizeDp 18 the width is 3.3, rounded to 3. It never drops below 1.
        lineWidth = Math.max(1, Math.round(sf * mFontSizeDp / 6f));

        if (drawMode >= 1) {

            // drawMode 1 always uses the full svgMaxHeight, leaving the area below the image for
            // icons and captions.
            newbmp = Bitmap.createBitmap(svgWidth, (drawMode == 1)?svgMaxHeight:svgHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(newbmp);

            if (drawMode == 1) {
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

                // A cloze fills the whole canvas. Otherwise, drawMode 1 fills only the image rect,
                // and other modes fill the svg area.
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
                    // The source square has a half-side of 4% of the bitmap width around the zoom
                    // point, which is given in thousandths. For example, width 2000 and mZoomInXSc
                    // 500 give xImage 1000 and a source from 920 to 1080.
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
                    // The magnifier edge is at least 10*sf, or else a third of the free space
                    // below the image. When the image fills the height, it is at least a third of
                    // svgHeight but no wider than imX, the left margin.
                    int magnifierSize = Math.max(Math.round(10*sf), (svgMaxHeight - svgHeight)/3);
                    if (maxEnlargement) magnifierSize = Math.min(Math.max(magnifierSize, svgHeight/3),imX);
                    int startY = svgHeight + arrowHeadLength;
                    int startX = arrowHeadLength;
                    // In landscape the magnifier goes to the top. It may move right only when
                    // there is no second magnifier, because that one always takes the right side.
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

                        // A third zoom point, when set, replaces the first corner of the region.
                        if (mZoomInXSc3 >= 0) {
                            mZX1 = mZoomInXSc3;
                            mZY1 = mZoomInYSc3;
                        }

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

                        // Corners are sorted and kept at least one thousandth apart, so the region
                        // is never empty and the division below never hits zero.
                        mZX2 = Math.max(mZX2, mZX1 + 1);
                        mZY2 = Math.max(mZY2, mZY1 + 1);

                        Rect originalSource = new Rect(mBmpRead.getWidth() * mZX1 / 1000, mBmpRead.getHeight() * mZY1 / 1000, mBmpRead.getWidth() * mZX2 / 1000, mBmpRead.getHeight() * mZY2 / 1000);

                        int startY2 = startY;
                        int magnifierSize2 = magnifierSize;
                        // The height of the second magnifier keeps the proportion of the region in
                        // thousandths. A region 200 wide and 100 high gives half of
                        // magnifierSize2.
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


            // The tip icon sits 7 dip in from the lower left corner. After drawing, mTipRect grows
            // by 7 dip on each side, so the kept rect is larger than the icon.
            mTipRect = new Rect(0, svgMaxHeight - tipIcon.getHeight(), tipIcon.getWidth(), svgMaxHeight);
            mTipRect.offset(Math.round(7* dip), Math.round(-7* dip));
            canvas.drawBitmap(tipIcon, mTipRect.left, mTipRect.top, p);
            mTipRect.inset(Math.round(-7*dip), Math.round(-7*dip));

            // Icon positions are reset on every draw, so no hit test matches a position of an icon
            // that is not drawn this time.
            dragOpenIconX = dragOpenIconY = dragClosedIconX = dragClosedIconY = dragLineParamIconX = dragLineParamIconY = -1000;
            int dx = moveIcon.getWidth() / 2;     // half the icon width

            if ((selectedItem != null) && !hasPinch && noMultiSelect() && (mLayoutType <= 2)){
                // draw the move icons
                boolean showOpenIcon = (selectedItem instanceof OccludeItem) || ((selectedItem instanceof LabelItem) && (((LabelItem) selectedItem).labelType != 1) && (touchMode != 4)) || ((selectedItem instanceof DragMapItem) && (((DragMapItem) selectedItem).nChildren > 0));

                boolean showParamIcon = (selectedItem instanceof LabelItem) && (((LabelItem)selectedItem).hasParam) && Settings.isExpertMode;
                int closedIconCenterX = svgWidth/3;
                int colsedIconCenterHigherX = svgWidth*2/3;
                int colsedIconCenterVertX = svgWidth*3/4;

                // Default centres are 1/3, 2/3 and 3/4 of the width; for svgWidth 900 that is 300,
                // 600 and 675. Without the open icon, a lone icon moves to 450, or with the param
                // icon the two sit at 300 and 600. With both extra icons they sit at 225, 450 and
                // 675.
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
                // Icons can be centred below the image only when the free space exceeds four half
                // icon widths.
                boolean canCenterIconsAsTwo = ((svgMaxHeight - svgHeight)> dx*4);

                int fixedIconCenterY =(svgMaxHeight + svgHeight)/2;
                int actualCenterTarget = selectedItem.targetY+selectedItem.labelBY;

                // not enough room below the image: put the icons on the side away from the target
                if (!maxEnlargement && !canCenterIconsAsTwo){
                    // Otherwise the icons go to the bottom edge if the target is in the upper
                    // half, and to the top edge if not, and the fine-adjust captions are left out.
                    fixedIconCenterY=((actualCenterTarget<svgMaxHeight/2)?(svgMaxHeight-dx*2):(dx*2));
                    fineAdjust = false;
                }

                int paramIconCenterY = fixedIconCenterY;
                if (maxEnlargement) { // the icons are placed beside the image
                    closedIconCenterX = Math.max(bLeft/2, dx);
                    colsedIconCenterHigherX = Math.min(bRight/2+imX2, svgWidth-dx);
                    colsedIconCenterVertX = svgWidth - dx;
                    if (!showOpenIcon) closedIconCenterX = colsedIconCenterHigherX;
                    fixedIconCenterY =(imY + imY2)/2;
                    // Captions need a right margin over four half icon widths. Without it, the
                    // param icon goes to the top, or below the others when the right margin is
                    // very narrow. If neither applies, the icons move to the edge away from the
                    // target.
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
                // Drag deltas move only the dragged icon: touch modes 3, 4, 5 and 6 move the
                // closed icon, and mode 2 moves the open one. The raw y delta is applied negated.
                // Direct touch leaves all icons at rest.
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
                // Over the image the shadow variant is used. Pinch icons replace the closed icon
                // for image type 1 and the open icon for type 2.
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


                // Captions are shown only while nothing is being dragged.
                boolean noDrag = (dmlX == 0) && (dmlY == 0) && (dmmX == 0) && (dmmY == 0) && (dmvY == 0);

                // Positions are stored without the drag offsets, at the resting centre of each
                // icon.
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
            mItems.get(i).prepareDraw();
        }

        if (imageType == 2)
        {
            if (drawMode != 0) {
                // The hull is drawn only with more than four points. The wide round stroke widens
                // it beyond the points.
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

        // In drawMode 0, items appear for mode 'b', for 'q' only when mShowFrontSide is true, for
        // 'a' only when it is false, and whenever there are clozes. Other modes always draw them.
        if ((drawMode != 0) || (mShowFrontSide && (mVisibilityMode == 'q')) || (!mShowFrontSide && (mVisibilityMode == 'a')) || (mVisibilityMode == 'b') || (mHasClozes)) {
            for (int i = 0; i < mItems.size(); i++) {

                // Clozes are drawn starting from the end of the list.
                AnnotateItem item = (imageType == 2) ? mItems.get(mItems.size() - 1 - i) : mItems.get(i);

                if ((drawMode == 1) && (mShowOrder)) {
                    if (!item.tag.equals(AnnotateItem.DUMMY)) {

                        int cx = bLeft - item.tagWidth / 2;
                        // Tags share the image height in nLeft equal slots, each centred in its
                        // slot. With imHeight 600 and nLeft 3, the centres lie 100, 300 and 500
                        // below imY, and cy is the baseline half a tag height lower. Clozes count
                        // iLeft down while walking the list backwards, so each item still gets the
                        // slot of its index.
                        int cy = imY + imHeight * (iLeft * 2 + 1) / 2 / nLeft + item.tagHeight / 2;
                        if (imageType != 2) iLeft++;
                        else iLeft--;
                        Paint.Align tagAlign = Paint.Align.RIGHT; // the tags end at bLeft

                        item.tagCX = cx;
                        item.tagCY = cy - item.tagHeight / 2;

                        p.setTextSize(textSize);

                        if (((item.isSelected) || (mMultiSel.contains(item)))||((item.isActiveCloze) && (imageType == 0))) {
                            // frame around the tag
                            Rect tagRect = new Rect();
                            // Text is right-aligned at bLeft on baseline cy. The frame therefore
                            // spans tagWidth to the left of bLeft and tagHeight above the
                            // baseline, plus 7 dip of padding.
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

            for (int i=0; i<mItems.size();i++) {
                AnnotateItem item = (imageType == 2) ? mItems.get(mItems.size() - 1 - i) : mItems.get(i);
                item.draw(canvas, drawMode, true);
            }

            // A second pass draws the selection on top of all items, with false as the last
            // argument.
            if (drawMode == 1) {

                // second round: draw only the selected items
                selAllY = -1;
                selAllX = -1;
                if (hasMultiSelect()) {
                    for (AnnotateItem item : mMultiSel) {
                        item.draw(canvas, drawMode,false);
                    }

                    // The select-all icon shows only while some base items are unselected.
                    // selAllX/Y hold its centre for hit tests and stay -1 otherwise.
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

        // Every bound below is widened by 10*sf, for example 11 px for sf 1.1.
        mExtraBoundary = Math.round(10 * sf);

        String vHeader = "";

        if (drawMode!= 1) {
            if (mClozeItems != null) {
                int indexCount = 0;
                for (AnnotateItem item : mClozeItems) {
                    ((DragMapItem) item).doClozeMinMax(); // we need this call to obtain minLeft etc. needed for the viewBox
                    indexCount ++;
                    for (AnnotateItem node : ((DragMapItem) item).mNodes) {
                        ((DragMapItem) node).doClozeMinMax();
                        indexCount ++;
                    }
                }

                // Ratio of the full area to the cloze area. Above 1.5, a zoom onto the clozes is
                // worthwhile: 1000x800 overall and 400x400 for the clozes give 2.5*2 = 5. The
                // check minLeftCloze < maxRightCloze rejects a range that stayed inverted.
                float ar = ((float) (maxRight - minLeft)) / ((float) (maxRightCloze - minLeftCloze));
                float clozeR = ((float) (maxBottom - minTop)) / ((float) (maxBottomCloze - minTopCloze));
                float clozeRatio = ar * clozeR;
                mHasClozeZoomRegion = ((minLeftCloze < maxRightCloze) && (clozeRatio > 1.5f));
                // The core keeps the bounds of the clozes alone, taken before the parents below
                // widen the cloze bounds.
                minLeftCore = minLeftCloze;
                maxRightCore = maxRightCloze;
                minTopCore = minTopCloze;
                maxBottomCore = maxBottomCloze;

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
                // A two-step zoom needs the core to be clearly smaller than the area including
                // parents, and more than one cloze entry. Otherwise, with several entries, the
                // cloze region falls back to the core.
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
                        // A label whose text is the scissors sign sets the region to its inner
                        // rect. If there are several, the last one in mBaseItems wins.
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

            // Crops to the item bounds for clozes, for a scissors region outside drawMode 1, or
            // when items reach past the image. Width and height stay one pixel short of the bitmap
            // edge. The downscale follows the narrower result: oldWidth 1000, a new width of 500
            // and resultDownscale 4 give 2.
            if (((drawMode != 0)) && ((imageType == 2) || (((drawMode != 1) && (foundGivenRect))) || (minLeft < imX) || (maxRight > imX2) || (minTop < imY) || (maxBottom > imY2))) {


                int oldWidth = newbmp.getWidth();
                int xl = Math.max(0, minLeft);
                int xt = Math.max(0, minTop);
                newbmp = Bitmap.createBitmap(newbmp, xl, xt, Math.min(newbmp.getWidth() - xl - 1, maxRight - minLeft), Math.min(newbmp.getHeight() - xt - 1, maxBottom - minTop));
                resultDownscale = resultDownscale * newbmp.getWidth() / oldWidth;
            }

            if (drawMode == 0) {
                int[] zoomParams = new int[5];
                if (foundGivenRect) {
                    float ar = (float) (maxRight - minLeft) / (maxBottom - minTop);
                    Log.v("AspectRatios", "ar(region):" + ar);
                    // The height that keeps the region aspect at svgWidth: a 600x300 region and
                    // svgWidth 900 give 450.
                    zoomParams[0] = Math.round(svgWidth / ar);
                    zoomParams[1] = minLeft;
                    zoomParams[2] = maxRight;
                    zoomParams[3] = minTop;
                    zoomParams[4] = maxBottom;
                } else {
                    zoomParams = getZoomParams(mHasClozeZoomRegion ? mClozeZoomPos : 0.0f);
                }
                // viewBox is x, y, width and height, derived from the left, right, top and bottom
                // bounds.
                vHeader = " viewBox=\"" + zoomParams[1] + " " + zoomParams[3] + " " + (zoomParams[2] - zoomParams[1]) + " " + (zoomParams[4] - zoomParams[3]) + "\"";
                svgHeight = zoomParams[0];
            }
        }

        if (drawMode == 1) {
            // Writes the margins back in thousandths of the image size, the unit read at the start
            // of a later draw with another mode. For example, imX 100, minLeft 40 and imWidth 600
            // give bLeftSc 100. Only clozes keep negative values.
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
                // -1 selects the last icon, which stands for none.
                if (type == -1) type = ANNOTATION_ICON_IDS.length-1;
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), ANNOTATION_ICON_IDS[type]);

                // defaultX/Y is the icon centre kept for hit tests. It lies one icon width from
                // the right edge and three quarters of the icon height from the bottom.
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
        // Only downscaled results, or results under 400 px wide, are cached, per preview mode and
        // keyed by mHashCode. sPreviewMap[mPreviewMode] must exist.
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
            // '%20' becomes a space again in the href.
            filePath = filePath.replace("%20", " ");
            String imageString = mFilename.isEmpty() ? "" : ("  <image href=\"" + filePath + "\" x=\"" + imX + "\" y=\"" + imY + "\" height=\"" + imHeight + "\" width=\"" + imWidth + "\"/>\n");

            svgText = "<svg id=\"annotateImage\" version=\"1.1\"\n";
            svgText += "  width=\"" + svgWidth + "\" height=\"" + svgHeight + "\" " + vHeader + "\n  xmlns=\"http://www.w3.org/2000/svg\">\n" + bg + imageString + sbSVG.toString() + "</svg>\n\n";
            // This note is appended after the closing svg tag.
            if (mItems.size() == 0) svgText += "\n" + modeName + ": No items defined\n";
        }

        // Only the drawMode 1 result is kept for reuse.
        if (drawMode == 1) mCurrResultBitmap = newbmp;
        mCurrResultAccentBitmap = null;
        return newbmp;
    }
}
