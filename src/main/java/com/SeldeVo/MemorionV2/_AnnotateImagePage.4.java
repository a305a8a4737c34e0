package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import java.util.ArrayList;

/**
 * Touch handling for the annotation editor. Positions ending in Sc are image units where 1000
 * spans the image, and y is subtracted when dragging items. mImageType 0, 1 and 2 select the
 * label, occlusion and drag-map behaviour below.
 */
public class _AnnotateImagePage
  extends MemoActivity
  implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
  private static boolean[] sHideQuickStart;
  /**
   * Indexed by mImageType, so image types must stay within 0..2.
   */
  static int[] sUpdates = { 0, 0, 0 };
  private Button mAddButton;
  private AnnotateImage mAnnotateImage;
  private int mComCode;
  private int mComStage;
  private ImageButton mImageView;
  private ImageButton mTitleImage;
  private ImageButton mZoomSelectionButton;
  private int mImageType;
  private float mFirstTargetZoomPos;
  private float mCurrZoomPos;
  private int mAddAnnotationType;
  private boolean mMultiSelectProcessed;
  private boolean mCloneProcessed;
  private boolean mEnableContextHelp;
  private Handler mHandler;
  private float mPinchFontSizeSc;
  /**
   * Rows hold font size, root x and root y ranges, each with two or three stops. Null means no
   * zoom slide is active.
   */
  private float[][] mZoomRange;
  private boolean mHasPinchGesture;
  private long mTapInterval;
  private long mLastTapTime;
  private long DELAY_TO_ZOOM;
  private boolean mIsFirstTouchDownOnItem;
  private boolean mZoomIsVisible;
  private int[] mLastPosSc;
  
  @Override
  public boolean onTouch(View ctrl, MotionEvent m)
  {
    int touchCode = Tools.onTouch(this.mContext, ctrl, m);
    if (touchCode != -1) {
      Tools.logProg("_AnnotateImagePage.onTouch: " + touchCode, this, ctrl);
      Log.v("_AnnotateImagePage", String.valueOf(touchCode));
    }
    // In context-help mode every touch is consumed, and only code 20 shows help.
    if (this.mEnableContextHelp)
    {
      if (touchCode == 20) {
        showContextHelp(ctrl.getId());
      }
      return true;
    }
    // On the title image, code 0 is consumed as a click. Code 1 calls onLongClick and then
    // continues through the normal handling.
    if ((!this.mEnableContextHelp) && (ctrl.getId() == R.id.title_image)) {
      if (touchCode == 0) {
        onClick(ctrl);
        return true;
      }
      if (touchCode == 1) {
        onLongClick(ctrl);
      }
    }
    // Reset on every event. Only a mode 3 drag with the zoom visible sets it again.
    this.mAnnotateImage.mZoomOnRight = false;
    
    AnnotateItem li = this.mAnnotateImage.selectedItem;
    if (touchCode == -1) {
      return false;
    }
    switch (touchCode)
    {
    case 16: 
    case 17: 
    case 18: 
    case 19: 
      if (ctrl == this.mImageView)
      {
        // Zoom markers are cleared every frame. Only the branches below that apply set them again,
        // so stale markers never remain.
        this.mZoomRange = null;
        this.mZoomIsVisible = System.currentTimeMillis() - Tools.sLastDownTime > this.DELAY_TO_ZOOM;
        this.mAnnotateImage.mZoomInXSc = -1;
        this.mAnnotateImage.mZoomInYSc = -1;
        this.mAnnotateImage.mZoomInXSc2 = -1;
        this.mAnnotateImage.mZoomInYSc2 = -1;
        this.mAnnotateImage.mZoomInXSc3 = -1;
        this.mAnnotateImage.mZoomInYSc3 = -1;
        // the zoom fades in once the finger has been down longer than DELAY_TO_ZOOM
        long heldTime = System.currentTimeMillis() - Tools.sLastDownTime;
        // Alpha rises linearly from 0 to 255 over a second DELAY_TO_ZOOM period. With a delay of
        // 400 ms and 600 ms held, alpha is 200 * 255 / 400 = 127. DELAY_TO_ZOOM must be non-zero,
        // because this is long division.
        this.mAnnotateImage.mZoomAlpha = (int)Math.min(255L, Math.max(0L, (heldTime - this.DELAY_TO_ZOOM) * 255L / this.DELAY_TO_ZOOM));
        if ((!this.mHasPinchGesture) && (Tools.sNFingers <= 1))
        {
          // The same length threshold of 3000 gates creating an occlusion, creating a label and
          // panning. Shorter movements change nothing here.
          if ((this.mAnnotateImage.touchMode == 13) && (Tools.sLengthMu > 3000))
          {
            // Converts the raw finger position to image units, where 1000 spans the image from imX
            // to imX2. Integer division, so imX2 must differ from imX. For example, a finger 150
            // px into a 600 px image gives 250.
            int xSc = Math.round(Tools.sCurrRawX - this.mAnnotateImage.imX) * 1000 / (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            int ySc = Math.round(Tools.sCurrRawY - this.mAnnotateImage.imY) * 1000 / (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            // The new occlusion is centred halfway between the down point and the finger, with
            // size twice the distance from that down point. A down point at 200 with the finger at
            // 300 gives centre 250 and width 200.
            this.mAnnotateImage.orgDragOpenXSc = (this.mAnnotateImage.touchDownXSc + xSc) / 2;
            this.mAnnotateImage.orgDragOpenYSc = (this.mAnnotateImage.touchDownYSc + ySc) / 2;
            this.mAnnotateImage.orgDragClosedXSc = Math.abs(xSc - this.mAnnotateImage.touchDownXSc) * 2;
            this.mAnnotateImage.orgDragClosedYSc = Math.abs(ySc - this.mAnnotateImage.touchDownYSc) * 2;
            this.mAnnotateImage.selectedItem = this.mAnnotateImage.addOcclude(this.mAnnotateImage.orgDragOpenXSc, 
              this.mAnnotateImage.orgDragOpenYSc, this.mAnnotateImage.orgDragClosedXSc, 
              this.mAnnotateImage.orgDragClosedYSc, "", "", -1.0F, ' ', ' ', false, "");
            this.mAnnotateImage.directTouch = true;
            // Switching to mode 5 makes the following frames resize the occlusion just created.
            this.mAnnotateImage.touchMode = 5;
            this.mAnnotateImage.touchDownInImage = false;
            this.mAnnotateImage.touchDownOpenCross = false;
            this.mAnnotateImage.touchDownClosedCross = false;
            break;
          }
          if ((this.mAnnotateImage.touchMode == 14) && (Tools.sLengthMu > 3000))
          {
            // Falls back to the default annotation type. If that is negative too, the touch is
            // consumed and nothing is added.
            if (this.mAddAnnotationType < 0) {
              this.mAddAnnotationType = this.mAnnotateImage.mDefaultAnnotation;
            }
            if (this.mAddAnnotationType < 0) {
              return true;
            }
            int type = Math.max(0, this.mAddAnnotationType);
            // The string is two spaces followed by four symbols. Types 0 and 1 give a space, 2 to
            // 5 give a symbol, and any type above 5 throws.
            String symbol = "  \u2500\u25ac\u25ca\u2704".substring(type, type + 1);
            this.mAnnotateImage.clearSelection();
            // For every type except 1, the target starts one unit off the down point and mode 2 is
            // entered. Later drag frames then move the target while the label stays where the
            // finger landed.
            if (this.mAddAnnotationType != 1)
            {
              this.mAnnotateImage.selectedItem = this.mAnnotateImage.addLabel(symbol, 
                this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 
                this.mAnnotateImage.touchDownXSc + 1, this.mAnnotateImage.touchDownYSc + 1, "", "", 
                "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
              this.mAnnotateImage.touchMode = 2;
              this.mAnnotateImage.orgDragOpenXSc = this.mAnnotateImage.touchDownXSc + 1;
              this.mAnnotateImage.orgDragOpenYSc = this.mAnnotateImage.touchDownYSc + 1;
              this.mAnnotateImage.orgDragClosedXSc = this.mAnnotateImage.touchDownXSc;
              this.mAnnotateImage.orgDragClosedYSc = this.mAnnotateImage.touchDownYSc;
              this.mAnnotateImage.directTouch = true;
              this.mAnnotateImage.touchDownInImage = false;
              this.mAnnotateImage.touchDownOpenCross = true;
              this.mAnnotateImage.touchDownClosedCross = false;
              this.mAnnotateImage.touchDownLineParamArrow = false;
              break;
            }
            // Type 1 places a zero-size label at the down point and leaves it in mode 0 with the
            // closed cross marked as touched.
            LabelItem label = this.mAnnotateImage.addLabel(symbol, this.mAnnotateImage.touchDownXSc, 
              this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 
              0, ' ', false, "");
            this.mAnnotateImage.touchMode = 0;
            this.mAnnotateImage.directTouch = true;
            this.mAnnotateImage.selectedItem = label;
            this.mAnnotateImage.touchDownClosedCross = true;
            break;
          }
          // Pans the whole map by moving the root, clamped to ±9999. On a drag map, the first
          // touch on a newly selected item also pans instead of moving that item.
          if (((this.mAnnotateImage.touchMode == 7) && (Tools.sLengthMu > 3000)) || 
            ((this.mImageType == 2) && (this.mIsFirstTouchDownOnItem)))
          {
            int dxSc = Math.round(Tools.sDeltaRawX * 1000.0F / this.mAnnotateImage.imWidth);
            int dySc = Math.round(Tools.sDeltaRawY * 1000.0F / this.mAnnotateImage.imHeight);
            int newXSc = this.mAnnotateImage.orgDragClosedXSc + dxSc;
            int newYSc = this.mAnnotateImage.orgDragClosedYSc - dySc;
            DragMapItem root = (DragMapItem)this.mAnnotateImage.mItems.get(0);
            root.targetXSc = Math.min(9999, Math.max(-9999, newXSc));
            root.targetYSc = Math.min(9999, Math.max(-9999, newYSc));
            updateImageView(false);
            break;
          }
          if (li != null)
          {
            // drags not started directly on the item move it five times slower
            float divisor = this.mAnnotateImage.directTouch ? 1.0F : 5.0F;
            int dxSc = Math.round(Tools.sDeltaRawX * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dySc = Math.round(Tools.sDeltaRawY * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            // Snapshot taken before this frame changes the item, for the rollback applied after
            // the gesture ends.
            this.mLastPosSc = li.getPositions();
            if (this.mAnnotateImage.touchMode == 2)
            {
              if ((li instanceof DragMapItem))
              {
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
              }
              else
              {
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc;
                  if ((li instanceof LabelItem))
                  {
                    LabelItem label = (LabelItem)li;
                    if ((label.isFrame) && (label.labelType != 4))
                    {
                      this.mAnnotateImage.mZoomInXSc2 = li.labelXSc;
                      this.mAnnotateImage.mZoomInYSc2 = li.labelYSc;
                    }
                  }
                  if ((li instanceof OccludeItem))
                  {
                    OccludeItem occlude = (OccludeItem)li;
                    this.mAnnotateImage.mZoomInXSc2 = li.targetXSc - occlude.targetWidthSc / 2;
                    this.mAnnotateImage.mZoomInYSc2 = li.targetYSc - occlude.targetHeightSc / 2;
                    this.mAnnotateImage.mZoomInXSc3 = li.targetXSc + occlude.targetWidthSc / 2;
                    this.mAnnotateImage.mZoomInYSc3 = li.targetYSc + occlude.targetHeightSc / 2;
                  }
                }
              }
            }
            else if ((this.mAnnotateImage.touchMode == 4) && (!this.mAnnotateImage.touchDownLineParamArrow))
            {
              if ((!this.mAnnotateImage.mMoveCenter) && (!this.mAnnotateImage.touchDownOpenCross))
              {
                LabelItem label = (LabelItem)li;
                float vx = label.targetX - label.labelCX;
                float vy = label.targetY - label.labelBY;
                // len is 0 when target and label anchor coincide. The division then yields NaN,
                // and Math.round of NaN is 0, so lineParam is left at its saved value.
                float len = (float)Math.sqrt(vx * vx + vy * vy);
                float ux = vx / len;
                float uy = vy / len;
                char lineType = li.lineType;
                if (lineType == ' ') {
                  lineType = this.mAnnotateImage.mLineType;
                }
                if (lineType == 'd')
                {
                  // Projects the drag onto the line's normal and halves it. Since (ux, uy) is a
                  // unit vector, the denominator is 1 unless len was 0.
                  int delta = Math.round((dxSc * uy + dySc * ux) * 0.5F / (ux * ux + uy * uy));
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc + delta));
                }
                else if (lineType == 'h')
                {
                  // 'h' and 'v' add a quarter of the drag, truncated toward zero, to the saved
                  // value. A drag of 10 adds 2. 's' instead sets lineParam absolutely rather than
                  // relative to orgDragLineParamSc.
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc + dxSc / 4));
                }
                else if (lineType == 's')
                {
                  label.lineParam = Math.min(99, Math.max(-99, 
                    Math.round((dxSc * uy + dySc * ux) * 0.5F / (ux * ux + uy * uy))));
                }
                else if (lineType == 'v')
                {
                  label.lineParam = Math.min(99, Math.max(-99, this.mAnnotateImage.orgDragLineParamSc - dySc / 4));
                }
              }
              else
              {
                LabelItem label = (LabelItem)li;
                label.labelXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dxSc));
                label.labelYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedYSc - dySc));
                li.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
                li.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc - dySc));
                if ((this.mZoomIsVisible) && (label.isFrame) && (label.labelType != 4))
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc;
                  this.mAnnotateImage.mZoomInXSc2 = li.labelXSc;
                  this.mAnnotateImage.mZoomInYSc2 = li.labelYSc;
                }
              }
            }
            else if (this.mAnnotateImage.touchMode == 3)
            {
              LabelItem label = (LabelItem)li;
              label.labelXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dxSc));
              label.labelYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragClosedYSc - dySc));
              if (this.mZoomIsVisible)
              {
                this.mAnnotateImage.mZoomInXSc = li.labelXSc;
                this.mAnnotateImage.mZoomInYSc = li.labelYSc;
                this.mAnnotateImage.mZoomOnRight = true;
                if (((li instanceof LabelItem)) && (label.isFrame) && (label.labelType != 4))
                {
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc;
                }
              }
            }
            else if (this.mAnnotateImage.touchMode == 5)
            {
              // Resizing moves the centre by half the drag and the size by the full drag, so the
              // opposite corner stays put. For example, a drag of dxSc 40 moves the centre by +20
              // and widens by 40. Width and height never drop below 20.
              if (li.touchBottomRight)
              {
                li.targetXSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenXSc + dxSc / 2));
                li.targetYSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenYSc - dySc / 2));
                OccludeItem occlude = (OccludeItem)li;
                occlude.targetWidthSc = Math.max(20, this.mAnnotateImage.orgDragClosedXSc + dxSc);
                occlude.targetHeightSc = Math.max(20, this.mAnnotateImage.orgDragClosedYSc - dySc);
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc + occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc + occlude.targetHeightSc / 2;
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc - occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc - occlude.targetHeightSc / 2;
                }
              }
              else
              {
                li.targetXSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenXSc + dxSc / 2));
                li.targetYSc = Math.max(0, Math.min(999, this.mAnnotateImage.orgDragOpenYSc - dySc / 2));
                OccludeItem occlude = (OccludeItem)li;
                occlude.targetWidthSc = Math.max(20, this.mAnnotateImage.orgDragClosedXSc - dxSc);
                occlude.targetHeightSc = Math.max(20, this.mAnnotateImage.orgDragClosedYSc + dySc);
                if (this.mZoomIsVisible)
                {
                  this.mAnnotateImage.mZoomInXSc = li.targetXSc - occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc = li.targetYSc - occlude.targetHeightSc / 2;
                  this.mAnnotateImage.mZoomInXSc2 = li.targetXSc + occlude.targetWidthSc / 2;
                  this.mAnnotateImage.mZoomInYSc2 = li.targetYSc + occlude.targetHeightSc / 2;
                }
              }
            }
            else if ((this.mAnnotateImage.touchMode != 6) && (this.mAnnotateImage.touchMode != 12))
            {
              if (this.mAnnotateImage.touchDownLineParamArrow)
              {
                // The line-parameter arrow follows vertical drag only, clamped to ±99.
                int lineParam = this.mAnnotateImage.orgDragLineParamSc - dySc;
                ((LabelItem)li).lineParam = Math.min(99, Math.max(-99, lineParam));
              }
              else if ((this.mAnnotateImage.touchMode == 1) && (Tools.sLengthMu > 3000))
              {
                this.mAnnotateImage.draggingLabel = true;
                this.mAnnotateImage.positionSelectedItem((int)Tools.sCurrRawX, (int)Tools.sCurrRawY);
                this.mAnnotateImage.addNullLabelAtDragPos();
              }
            }
            else
            {
              int newXSc = this.mAnnotateImage.orgDragClosedXSc + dxSc;
              int newYSc = this.mAnnotateImage.orgDragClosedYSc - dySc;
              DragMapItem item = (DragMapItem)li;
              if (item.parent != null)
              {
                // Child nodes may move within ±1999 relative to their parent. The root is limited
                // to -999..1999 and may recentre the map.
                item.targetXSc = Math.min(1999, Math.max(-1999, newXSc));
                item.targetYSc = Math.min(1999, Math.max(-1999, newYSc));
              }
              else
              {
                item.targetXSc = Math.min(1999, Math.max(-999, newXSc));
                item.targetYSc = Math.min(1999, Math.max(-999, newYSc));
                this.mAnnotateImage.recenterIfDragMapAndNeeded(false);
              }
              this.mAnnotateImage.clearHalo();
              // Highlights a possible drop target under the finger, excluding the item's own
              // parent and the item's direct children.
              DragMapItem ki = (DragMapItem)item.getOthersItemAt(Tools.sCurrRawX, Tools.sCurrRawY);
              if ((ki != null) && (item.parent != ki) && (ki.parent != li)) {
                ki.showHalo = true;
              }
            }
            updateImageView(false);
          }
          break;
        }
        // On the first pinch frame only, the starting font size is recorded and the state is
        // pushed to undo once. Later frames multiply mPinchFontSizeSc by the per-frame factor, so
        // it accumulates.
        if (!this.mHasPinchGesture)
        {
          this.mPinchFontSizeSc = this.mAnnotateImage.mFontSizeDp;
          this.mAnnotateImage.addCurrentToUndoList();
        }
        this.mHasPinchGesture = true;
        this.mAnnotateImage.hasPinch = true;
        // Types other than 0 and 2: a pinch on a selected occlusion moves its centre with the
        // focus point and resizes it with the finger span. The divisor is 5 unless the touch
        // started inside the image. It redraws directly and returns.
        if ((this.mImageType != 2) && (this.mImageType != 0))
        {
          if ((this.mImageType == 1) && (this.mAnnotateImage.selectedItem != null))
          {
            OccludeItem occlude = (OccludeItem)this.mAnnotateImage.selectedItem;
            float divisor = this.mAnnotateImage.touchDownInImage ? 1.0F : 5.0F;
            int dxSc = Math.round((Tools.sFocusX - Tools.sDownFocusX) * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dySc = Math.round((Tools.sFocusY - Tools.sDownFocusY) * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            int dwSc = Math.round((Tools.sSpanX - Tools.sDownSpanX) * 1000.0F / this.mAnnotateImage.imWidth / divisor);
            int dhSc = Math.round((Tools.sSpanY - Tools.sDownSpanY) * 1000.0F / this.mAnnotateImage.imHeight / divisor);
            occlude.targetXSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenXSc + dxSc));
            occlude.targetYSc = Math.min(999, Math.max(1, this.mAnnotateImage.orgDragOpenYSc + dySc));
            occlude.targetWidthSc = Math.max(1, this.mAnnotateImage.orgDragClosedXSc + dwSc);
            occlude.targetHeightSc = Math.max(1, this.mAnnotateImage.orgDragClosedYSc + dhSc);
            this.mImageView.setImageBitmap(this.mAnnotateImage.draw(this.mImageView.getWidth(), 
              this.mImageView.getHeight()));
            return true;
          }
          updateImageView(false);
          break;
        }
        if (li == null)
        {
          this.mPinchFontSizeSc *= Tools.sIncrementalScalingFactor;
          // Drag maps allow font sizes of 1 to 40, labelled images 5 to 30.
          float minSize = (this.mImageType == 2) ? 1.0F : 5.0F;
          float maxSize = (this.mImageType == 2) ? 40.0F : 30.0F;
          this.mPinchFontSizeSc = Math.max(minSize, Math.min(this.mPinchFontSizeSc, maxSize));
          this.mAnnotateImage.setFontSize(this.mPinchFontSizeSc, false);
          // The root is shifted only while the font size is strictly inside its clamp range. Once
          // the size stops changing, the map must not keep sliding under the fingers.
          if ((this.mImageType == 2) && (this.mAnnotateImage.hasItems()) && 
            (this.mPinchFontSizeSc > minSize) && (this.mPinchFontSizeSc < maxSize))
          {
            // keep the pinch focus point in place while the map scales
            float focusXSc = (Tools.sDownFocusX - this.mAnnotateImage.imX) * 1000.0F / 
              (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            float focusYSc = (Tools.sDownFocusY - this.mAnnotateImage.imY) * 1000.0F / 
              (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            float shiftXSc = Tools.sFocusXChange * 1.0F * 1000.0F / (this.mAnnotateImage.imX2 - this.mAnnotateImage.imX);
            float shiftYSc = Tools.sFocusYChange * 1.0F * 1000.0F / (this.mAnnotateImage.imY2 - this.mAnnotateImage.imY);
            // Keeps the pinch focus fixed on screen. With focus 600, root 500 and factor 1.1, the
            // root moves by -(600 - 500) * 0.1 = -10 to 490, so the focus-to-root distance grows
            // from 100 to 110 like everything else.
            this.mAnnotateImage.mItems.get(0).targetXSc += Math.round(shiftXSc - (focusXSc - 
              this.mAnnotateImage.mItems.get(0).targetXSc) * 1.0F * (Tools.sIncrementalScalingFactor - 1.0F));
            this.mAnnotateImage.mItems.get(0).targetYSc += Math.round(shiftYSc - (focusYSc - 
              this.mAnnotateImage.mItems.get(0).targetYSc) * 1.0F * (Tools.sIncrementalScalingFactor - 1.0F));
          }
        }
        else if (this.mImageType == 2)
        {
          // On a drag map, pinching an item scales and rotates that item, or every item of a
          // multi-selection.
          if (this.mAnnotateImage.noMultiSelect())
          {
            DragMapItem item = (DragMapItem)li;
            item.scaleAllDistancesAndFontSizes(Tools.sIncrementalScalingFactor);
            this.mAnnotateImage.rotateDragMap(item, Tools.sSpanAngleChange, true);
          }
          else
          {
            for (AnnotateItem ki : this.mAnnotateImage.mMultiSel)
            {
              DragMapItem item = (DragMapItem)ki;
              item.scaleAllDistancesAndFontSizes(Tools.sIncrementalScalingFactor);
              this.mAnnotateImage.rotateDragMap(item, Tools.sSpanAngleChange, true);
            }
          }
        }
        else
        {
          // Label and occlusion font sizes stay between 10 and 30.
          float fontSize = Math.max(10.0F, Math.min(li.getFontSizeDp() * Tools.sIncrementalScalingFactor, 30.0F));
          this.mAnnotateImage.setThisFontSize(fontSize, false);
        }
        this.mImageView.setImageBitmap(this.mAnnotateImage.draw(this.mImageView.getWidth(), 
          this.mImageView.getHeight()));
        return true;
      }
      if (ctrl == this.mZoomSelectionButton)
      {
        // Maps the finger's y on the slider to a position. y 20 gives 1, y 80 gives 0, and y 50
        // gives 0.5. Values outside 0..1 are ignored here.
        float zoomPos = 1.0F - (Tools.sCurrPosY - 20) / 60.0F;
        if ((!(zoomPos > 1.0F)) && (!(zoomPos < 0.0F)) && (this.mZoomRange != null))
        {
          this.mFirstTargetZoomPos = -1.0F;
          gotoClozeZoomPos(zoomPos);
        }
        return true;
      }
      break;
    case 20: 
      // Code 20 starts a gesture: all per-gesture flags are reset before the item under the down
      // point is selected.
      this.mHasPinchGesture = false;
      this.mIsFirstTouchDownOnItem = false;
      
      this.mAnnotateImage.hasPinch = false;
      this.mZoomIsVisible = false;
      
      this.mLastPosSc = null;
      
      if (ctrl == this.mImageView)
      {
        AnnotateItem prevSelectedItem = this.mAnnotateImage.selectedItem;
        
        this.mZoomRange = null;
        this.mCloneProcessed = false;
        

        this.mAnnotateImage.rememberCurrentState();
        
        this.mAnnotateImage.draggingLabel = false;
        this.mAnnotateImage.selectItemAt((int)Tools.sDownRawX, (int)Tools.sDownRawY);
        // True only when the touch selected a different, non-null item than before.
        this.mIsFirstTouchDownOnItem = ((this.mAnnotateImage.selectedItem != null) && (this.mAnnotateImage.selectedItem != prevSelectedItem));
        if ((this.mIsFirstTouchDownOnItem) && (this.mImageType == 2)) {
          this.mAnnotateImage.saveOrgPositions(this.mAnnotateImage.mBaseItems.get(0));
        }
        if (this.mAnnotateImage.directTouch)
        {
          // The tap interval is measured only between direct touches. It feeds the 500 ms
          // double-tap check.
          this.mTapInterval = (System.currentTimeMillis() - this.mLastTapTime);
          this.mLastTapTime = System.currentTimeMillis();
          resetAddButton();
        }
        // On a labelled image with a file, a touch in the image arms mode 14, so a drag then
        // creates a label. Type 1 instead adds an empty label at once.
        if ((this.mImageType == 0) && (this.mAnnotateImage.touchDownInImage) && 
          (this.mAnnotateImage.mFilenameSet) && 
          (this.mAnnotateImage.touchMode != 11))
        {
          if (this.mAddAnnotationType != 1)
          {
            this.mAnnotateImage.touchMode = 14;
          }
          else
          {
            LabelItem label = this.mAnnotateImage.addLabel("", this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
            
            this.mAnnotateImage.touchMode = 0;
            this.mAnnotateImage.directTouch = true;
            this.mAnnotateImage.selectedItem = label;
            this.mAnnotateImage.touchDownClosedCross = true;
          }
        }
        else if ((this.mImageType == 2) && (this.mAnnotateImage.hasItems()))
        {
          if (li != null)
          {
            DragMapItem item = ((DragMapItem)li);
            item.validateChildPositions();
          }
          // A drag map touch in empty image space pans. The root's positions are saved so panning
          // works from them.
          if ((this.mAnnotateImage.touchDownInImage) && 
            (this.mAnnotateImage.touchMode != 15))
          {
            this.mAnnotateImage.touchMode = 7;
            this.mAnnotateImage.saveOrgPositions(this.mAnnotateImage.mItems.get(0));
          }
        }
        else if (((this.mImageType == 0) || (this.mImageType == 1)) && 
          (this.mAnnotateImage.touchMode == 11) && (this.mAnnotateImage.mFilenameSet))
        {
          // Mode 11 clones the selected item on this touch. For labelled images, only labels with
          // labelType above 1 go straight into mode 4.
          this.mAnnotateImage.addCurrentToUndoList();
          onClick(R.id.clone_button);
          if (this.mImageType == 0)
          {
            if (((LabelItem)this.mAnnotateImage.selectedItem).labelType > 1)
            {
              this.mAnnotateImage.touchMode = 4;
              this.mAnnotateImage.selectedItem.centerTouched = true;
              this.mCloneProcessed = true;
            }
          }
          else
          {
            this.mAnnotateImage.touchMode = 2;
            this.mCloneProcessed = true;
          }
          this.mAnnotateImage.directTouch = true;
        }
        else if ((this.mImageType == 1) && (this.mAnnotateImage.touchDownInImage) && 
          (this.mAnnotateImage.mFilenameSet)) {
          this.mAnnotateImage.touchMode = 13;
        }
        updateImageView();
        

        this.mMultiSelectProcessed = false;
      }
      else if (ctrl == this.mZoomSelectionButton)
      {

        this.mAnnotateImage.addCurrentToUndoList();
      }
      break;
    default: 
      // Only codes 0 to 28 and 32 with exactly one finger reach this handling.
      if ((((touchCode >= 0) && (touchCode <= 28)) || (touchCode == 32)) && (Tools.sNFingers == 1))
      {
        if (ctrl == this.mImageView)
        {
          this.mAnnotateImage.draggingLabel = false;
          if (touchCode == 32) {
            this.mAnnotateImage.addCurrentToUndoList();
          }
          if ((touchCode == 1) && (this.mAnnotateImage.touchDownInImage))
          {
            if ((this.mImageType == 0) && 
              (this.mAnnotateImage.mDefaultAnnotation == 1))
            {
              Tools.haptic(this.mTitleImage, 1);
              
              LabelItem label = this.mAnnotateImage.addLabel("", this.mAnnotateImage.touchDownXSc, this.mAnnotateImage.touchDownYSc, 0, 0, "", "", "", -1.0F, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
              
              this.mAnnotateImage.touchMode = 0;
              this.mAnnotateImage.directTouch = true;
              this.mAnnotateImage.selectedItem = label;
              this.mAnnotateImage.touchDownClosedCross = true;
              this.mComCode = 433;
              this.mComStage = 11;
              
              Alerts.editInputDialog(this, this, "Edit Label", "", "", "", "", R.string.ok_button, R.string.new_button, R.string.cancel_button, 393217, null, true, true, 0, 0, 0);
            }
          }
          int messageId = 0;
          if (li != null) {
            // mLastPosSc is captured at the start of every move frame, before that frame changes
            // anything. Restoring it here rolls the item back to where it stood before the last
            // move frame. It is null after code 20 until a move happens, so a plain tap restores
            // nothing.
            if (this.mLastPosSc != null) {
              li.getPositions(this.mLastPosSc);
            }
            if ((this.mAnnotateImage.touchDownInImage) && (touchCode == 1))
            {
              if (this.mImageType == 2)
              {
                Tools.haptic(this.mTitleImage, 1);
                addDragItemToClosest();

              }
              
            }
            else if ((!this.mAnnotateImage.touchDownInImage) && 
              (!this.mAnnotateImage.touchDownOpenCross))
            {
              // Re-tapping the centre toggles whether the centre moves.
              if ((this.mAnnotateImage.centerRetapped) && (touchCode == 0))
              {
                this.mAnnotateImage.mMoveCenter = !this.mAnnotateImage.mMoveCenter;
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.touchDownClosedCross)
              {
                if (touchCode == 0)
                {
                  if (((this.mAnnotateImage.selectedItem instanceof LabelItem)) && 
                    (((LabelItem)li).labelType != 1))
                  {
                    // A tap on the closed cross toggles between modes 3 and 4 for labels other
                    // than type 1. For occlusions it toggles which corner is dragged.
                    if (this.mAnnotateImage.touchMode == 4) {
                      this.mAnnotateImage.touchMode = 3;
                    } else {
                      this.mAnnotateImage.touchMode = 4;
                    }
                    li.centerTouched = !li.centerTouched;
                  }
                  else if ((this.mAnnotateImage.selectedItem instanceof OccludeItem))
                  {
                    li.touchBottomRight = !li.touchBottomRight;
                  }
                }
                rectifyMarker(false);
                
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.touchDownLineParamArrow)
              {
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();


              }
              else if (this.mAnnotateImage.hasPinch)
              {
                this.mAnnotateImage.saveOrgPositions(li);
                this.mAnnotateImage.addCurrentToUndoList();
                this.mAnnotateImage.hasPinch = false;


              }
              else if ((this.mAnnotateImage.touchMode == 8) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.delete_button);


              }
              else if ((this.mAnnotateImage.touchMode == 9) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.add_button);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 15))
              {
                // The quick-start bubble for this image type is shown again.
                Settings.setInitialContextHelpFlag(this.mImageType + 134);
                sUpdates[this.mImageType] = 0;
                sHideQuickStart[this.mImageType] = false;
                updateBubbleGroup(true);


              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 21))
              {
                Settings.sLastClickTime = 0L;
                onLongClick(this.mAddButton);


              }
              else if ((this.mAnnotateImage.touchMode == 10) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                onClick(R.id.clone_button);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode == 16) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                
                DragMapItem item = ((DragMapItem)li);
                // Adds the item's siblings without duplicates. The item must have a parent.
                for (AnnotateItem ki : item.parent.mNodes) {
                  if (!this.mAnnotateImage.mMultiSel.contains(ki)) {
                    this.mAnnotateImage.mMultiSel.add(ki);
                  }
                }
              }
              else if ((this.mAnnotateImage.touchMode == 17) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                ((DragMapItem)li).selectAllBelow();
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode == 20) && 
                (touchCode == 0) && (li != null))
              {
                this.mAnnotateImage.addCurrentToUndoList();
                // A fresh list with every base item replaces the multi-selection.
                this.mAnnotateImage.mMultiSel = new ArrayList<>();
                this.mAnnotateImage.mMultiSel.addAll(this.mAnnotateImage.mBaseItems);
                this.mAnnotateImage.directTouch = true;


              }
              else if ((this.mAnnotateImage.touchMode != 11) || 
                (li == null))
              {
                boolean isLabel = li instanceof LabelItem;
                if ((isLabel) && (((LabelItem)li).isFrame))
                {
                  // Frames are normalised so the target holds the larger x and y and the label the
                  // smaller ones.
                  if (li.targetXSc < li.labelXSc)
                  {
                    int bb = li.targetXSc;
                    li.targetXSc = li.labelXSc;
                    li.labelXSc = bb;
                  }
                  if (li.targetYSc < li.labelYSc)
                  {
                    int zz = li.targetYSc;
                    li.targetYSc = li.labelYSc;
                    li.labelYSc = zz;
                  }
                  updateImageView();
                }
                if (this.mAnnotateImage.directTouch) {
                  if (touchCode == 1)
                  {
                    Tools.haptic(this.mTitleImage, 1);
                    // A long press toggles the item in the multi-selection. When an item is added,
                    // the previously selected item is added too if absent, so a new
                    // multi-selection can start with two items.
                    if (!this.mAnnotateImage.mMultiSel.contains(li))
                    {
                      if (this.mAnnotateImage.noMultiSelect()) {
                        messageId = R.string.hint_enter_multi_selection;
                      }
                      this.mAnnotateImage.mMultiSel.add(li);
                      if ((this.mAnnotateImage.prevSelectedItem != null) && 
                        (!this.mAnnotateImage.mMultiSel.contains(this.mAnnotateImage.prevSelectedItem))) {
                        this.mAnnotateImage.mMultiSel.add(this.mAnnotateImage.prevSelectedItem);
                      }
                    }
                    else
                    {
                      this.mAnnotateImage.mMultiSel.remove(li);
                      li.isSelected = false;
                      if (this.mAnnotateImage.hasMultiSelect())
                      {
                        // After removing an item, the selection falls to the last item still in
                        // the multi-selection, or is cleared when none remain.
                        this.mAnnotateImage.selectedItem = this.mAnnotateImage.mMultiSel
                          .get(this.mAnnotateImage.mMultiSel.size() - 1);
                      }
                      else {
                        this.mAnnotateImage.clearSelection();
                      }
                    }
                    updateImageView();
                    

                    this.mAnnotateImage.directTouch = true;
                    this.mMultiSelectProcessed = true;
                  }
                  else
                  {
                    // A short tap (length under 1000) while a multi-selection exists toggles the
                    // item. mMultiSelectProcessed limits this to once per gesture.
                    if ((this.mAnnotateImage.hasMultiSelect()) && 
                      (!this.mMultiSelectProcessed) && (Tools.sLengthMu < 1000))
                    {
                      this.mMultiSelectProcessed = true;
                      if (!this.mAnnotateImage.mMultiSel.contains(li))
                      {
                        this.mAnnotateImage.mMultiSel.add(li);
                      }
                      else
                      {
                        this.mAnnotateImage.mMultiSel.remove(li);
                        li.isSelected = false;
                        if (this.mAnnotateImage.hasMultiSelect())
                        {
                          this.mAnnotateImage.selectedItem = this.mAnnotateImage.mMultiSel
                            .get(this.mAnnotateImage.mMultiSel.size() - 1);
                          this.mAnnotateImage.selectedItem.isSelected = true;
                        }
                        else {
                          this.mAnnotateImage.clearSelection();
                        }
                      }
                    }
                    if ((this.mAnnotateImage.touchMode == 3) || 
                      (this.mAnnotateImage.touchMode == 4) || ((this.mAnnotateImage.touchMode == 5) && ((li instanceof OccludeItem))) || 
                      
                      (this.mAnnotateImage.touchMode == 6))
                    {
                      if (isLabel) {
                        rectifyMarker(false);
                      } else if ((li instanceof DragMapItem))
                      {
                        DragMapItem item = (DragMapItem)li;
                        
                        DragMapItem ki = (DragMapItem)item.getOthersItemAt(Tools.sCurrRawX, 
                          Tools.sCurrRawY);
                        if ((ki != null) && (item.parent != ki) && 
                          (ki.parent != li) && 
                          (!this.mIsFirstTouchDownOnItem))
                        {
                          // Reparents the item under the drop target. Child positions are
                          // validated 200 ms later on the handler. The runnable casts the
                          // selection to DragMapItem.
                          this.mAnnotateImage.moveItemBelowOtherItem(li, ki, true);
                          
                          this.mHandler.postDelayed(new Runnable()
                          {
                            @Override
                            public void run()
                            {
                              if ((_AnnotateImagePage.this.mAnnotateImage.selectedItem != null) && 
                                (((DragMapItem)_AnnotateImagePage.this.mAnnotateImage.selectedItem).validateChildPositions())) {
                                _AnnotateImagePage.this.updateImageView();
                              }
                            }
                          }, 200L);

                        }
                        else
                        {

                          if ((this.mAnnotateImage.selectedItem != null) && 
                            (((DragMapItem)this.mAnnotateImage.selectedItem).validateChildPositions())) {
                            updateImageView();
                          }
                          
                          if ((this.mAnnotateImage.selectedItem != null) && (((DragMapItem)this.mAnnotateImage.selectedItem).parent != null) && 
                            (((DragMapItem)this.mAnnotateImage.selectedItem).parent
                            .validateChildPositions()))
                          {
                            updateImageView();
                          }
                        }
                      }
                      this.mAnnotateImage.saveOrgPositions(li);
                      
                      this.mAnnotateImage.addCurrentToUndoList();
                    }
                    else
                    {
                      if (isLabel) {
                        rectifyMarker(false);
                      } else if ((li instanceof DragMapItem))
                      {
                        // Scrolls the map so an item dropped off screen comes back with its whole
                        // box visible. With labelCX -30, box width 60 and imWidth 600, dx is -100
                        // and the root moves right by 100.
                        Rect cb = new Rect(
                          0, 0, this.mImageView.getWidth(), this.mImageView.getHeight());
                        
                        DragMapItem item = (DragMapItem)li;
                        // scroll the map so that an item dropped off screen comes back into view
                        if (!cb.contains(item.labelCX, item.labelBY))
                        {
                          int dx;
                          if (item.labelCX < 0)
                          {
                            dx = Math.round((item.labelCX - 
                              li.rOut.width() / 2.0F) * 1000.0F / this.mAnnotateImage.imWidth);
                          }
                          else if (item.labelCX > cb.width())
                          {
                            dx = Math.round((item.labelCX - cb.width() + 
                              li.rOut.width() / 2.0F) * 1000.0F / this.mAnnotateImage.imWidth);
                          }
                          else {
                            dx = 0;
                          }
                          int dy;
                          if (item.labelBY < 0)
                          {
                            dy = Math.round((item.labelBY - 
                              li.rOut.height()) * 1000.0F / this.mAnnotateImage.imHeight);
                          }
                          else if (item.labelBY > cb.height())
                          {
                            dy = Math.round((item.labelBY - cb.height() + 
                              li.rOut.height()) * 1000.0F / this.mAnnotateImage.imHeight);
                          }
                          else {
                            dy = 0;
                          }
                          this.mAnnotateImage.mBaseItems.get(0).targetXSc -= dx;
                          this.mAnnotateImage.mBaseItems.get(0).targetYSc -= dy;
                          updateImageView();
                        }
                      }
                      this.mAnnotateImage.orgDragOpenXSc = li.targetXSc;
                      this.mAnnotateImage.orgDragOpenYSc = li.targetYSc;
                      this.mAnnotateImage.addCurrentToUndoList();


                    }
                    

                  }
                  
                }
                else if ((this.mAnnotateImage.touchDownInImage) && 
                  (touchCode == 1) && ((li instanceof OccludeItem)))
                {
                  Tools.haptic(this.mTitleImage, 1);
                  this.mComCode = 435;
                  this.mComStage = 2;
                  onDismiss(null);
                  updateImageView();
                  this.mAnnotateImage.directTouch = true;
                  break;
                }
                
                // A second tap on the same item within 500 ms opens the editor, unless a
                // multi-selection is active. "//" in the stored text is shown as a line break.
                if ((this.mAnnotateImage.itemReselected) && (this.mTapInterval < 500L) && 
                  (touchCode == 0) && 
                  (this.mAnnotateImage.noMultiSelect()) && 
                  (!this.mMultiSelectProcessed))
                {
                  if (this.mAnnotateImage.touchMode == 12)
                  {
                    onClick(R.id.icon_button);
                  }
                  else
                  {
                    this.mComCode = 433;
                    this.mComStage = 0;
                    if (isLabel) {
                      this.mComStage = (((LabelItem)li).labelType + 10);
                    }
                    String label = li.label.replace(LabelItem.TAP_TO_EDIT, "").replace("//", "\n");
                    String hint = li.hint.replace(LabelItem.TAP_TO_EDIT, "").replace("//", "\n");
                    Alerts.editInputDialog(this, this, "Edit Label", "", label, (li.containsCloze) ? "💡 Hint" : "", hint, R.string.ok_button, 
                    
                      (this.mImageType == 2) ? R.string.icon_button : 
                      R.string.new_button, R.string.cancel_button, 393217, null, true, true, 0, 0, 0);
                  }
                } else if (this.mAnnotateImage.touchMode == 1)
                {
                  this.mAnnotateImage.relocateSelectedLabelToDragPos();
                  this.mAnnotateImage.reIndex();
                }
                this.mAnnotateImage.dragLoc = ' ';

              }
              else
              {
                this.mCloneProcessed = false;
              }
              
            }
            else
            {

              rectifyMarker(true);
              
              if (this.mAddAnnotationType >= 0)
              {
                boolean isLabel = li instanceof LabelItem;
                if (isLabel) {
                  // A label whose target lies within 50 units of the label is pushed out by a
                  // factor of 50 along the same direction. An offset of 1 becomes 50.
                  if ((((LabelItem)li).labelType != 1) && 
                    (Math.sqrt((li.targetXSc - ((LabelItem)li).labelXSc) * (li.targetXSc - ((LabelItem)li).labelXSc) + (li.targetYSc - 
                    ((LabelItem)li).labelYSc) * (li.targetYSc - ((LabelItem)li).labelYSc)) < 50.0D))
                  {
                    li.targetXSc = (((LabelItem)li).labelXSc + (li.targetXSc - ((LabelItem)li).labelXSc) * 50);
                    li.targetYSc = (((LabelItem)li).labelYSc + (li.targetYSc - ((LabelItem)li).labelYSc) * 50);
                  }
                }
                resetAddButton();
                if (li.label.trim().isEmpty())
                {
                  this.mComCode = 433;
                  this.mComStage = (((LabelItem)li).labelType + 10);
                  
                  Alerts.sTextResult2 = "";
                  Alerts.editInputDialog(this, this, "Add Label", "", "", R.string.ok_button, R.string.new_button, R.string.cancel_button, 393217, null, true, R.string.add_annotation_button_help, R.string.hint_label_text);
                }
                if ((isLabel) && (((LabelItem)li).isFrame))
                {
                  if (li.targetXSc < li.labelXSc)
                  {
                    int bb = li.targetXSc;
                    li.targetXSc = li.labelXSc;
                    li.labelXSc = bb;
                  }
                  if (li.targetYSc < li.labelYSc)
                  {
                    int zz = li.targetYSc;
                    li.targetYSc = li.labelYSc;
                    li.labelYSc = zz;
                  }
                  updateImageView();
                }
              }
              else if ((touchCode == 0) && (this.mAnnotateImage.touchDownOpenCross))
              {
                if (((this.mAnnotateImage.selectedItem instanceof LabelItem)) && 
                  (((LabelItem)li).labelType != 1))
                {
                  if (this.mAnnotateImage.touchMode == 4) {
                    this.mAnnotateImage.touchMode = 3;
                  } else {
                    this.mAnnotateImage.touchMode = 4;
                  }
                  li.centerTouched = (!li.centerTouched);
                }
              }
              this.mAnnotateImage.saveOrgPositions(li);
              
              this.mAnnotateImage.addCurrentToUndoList();
            }
          }
          else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 15))
          {
            Settings.setInitialContextHelpFlag(this.mImageType + 134);
            sUpdates[this.mImageType] = 0;
            sHideQuickStart[this.mImageType] = false;
            updateBubbleGroup(true);


          }
          else if ((touchCode == 0) && (this.mAnnotateImage.touchMode == 21))
          {
            Settings.sLastClickTime = 0L;
            onLongClick(this.mAddButton);


          }
          else if ((touchCode == 1) && (this.mAnnotateImage.touchDownInImage))
          {
            if (this.mImageType == 2)
            {
              Tools.haptic(this.mTitleImage, 1);
              addDragItemToClosest();
            }
          }
          else if (this.mImageType == 2)
          {
            this.mAnnotateImage.recenterIfDragMapAndNeeded(false);
            if (this.mAnnotateImage.mItems.size() < 3) {
              messageId = R.string.hint_tap_to_select_mindmap;
            }
          }
          else if (!this.mAnnotateImage.mFilename.isEmpty())
          {
            if (this.mAnnotateImage.hasItems())
            {
              if (this.mImageType == 0) {
                messageId = R.string.hint_tap_to_select_label;
              } else if (this.mImageType == 1) {
                messageId = R.string.hint_tap_to_select_occlusion;
              }
            }
          }
          Tools.sDeltaRawY = 0.0F;
          Tools.sDeltaRawX = 0.0F;
          // A plain tap that hit no item and no handle clears the selection.
          if ((touchCode == 0) && (!this.mAnnotateImage.directTouch) && 
            (!this.mAnnotateImage.touchDownOpenCross) && 
            (!this.mAnnotateImage.touchDownClosedCross) && 
            (!this.mAnnotateImage.touchDownLineParamArrow)) {
            this.mAnnotateImage.clearSelection();
          }
          updateImageView();
          
          updateBubbleGroup(false, messageId);
          
          hideZooms();
          
          this.mAnnotateImage.clearCurrentState();


        }
        else if (ctrl == this.mZoomSelectionButton)
        {
          Tools.haptic(ctrl, 0);
          boolean startingNew = this.mZoomRange == null;
          
          this.mZoomRange = this.mAnnotateImage.getZoomRange(this.mImageView
            .getWidth(), this.mImageView.getHeight(), 0, 4, 1);
          if (this.mZoomRange[0].length == 2)
          {
            // mCurrZoomPos is where the current font size lies in the range. With three stops,
            // each half of the slider covers one interval. Stops {10, 20, 40} at font 30 give (30
            // - 20) / 20 / 2 + 0.5 = 0.75.
            this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
              this.mZoomRange[0][0]) / (this.mZoomRange[0][(this.mZoomRange[0].length - 1)] - 
              this.mZoomRange[0][0]));
          }
          else if (this.mZoomRange[0].length == 3)
          {
            if (this.mAnnotateImage.mFontSizeDp < this.mZoomRange[0][1])
            {
              this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
                this.mZoomRange[0][0]) / (this.mZoomRange[0][1] - this.mZoomRange[0][0]) / 2.0F);
            }
            else
            {
              this.mCurrZoomPos = ((this.mAnnotateImage.mFontSizeDp - 
                this.mZoomRange[0][1]) / (this.mZoomRange[0][2] - this.mZoomRange[0][1]) / 2.0F + 0.5F);
              
            }
          }
          else {
            this.mCurrZoomPos = 0.0F;
          }
          // Clamped to 0.01..0.99, so the checks against 0.25 and 0.75 below can always tell which
          // end it is near.
          this.mCurrZoomPos = Math.max(0.01F, Math.min(0.99F, this.mCurrZoomPos));
          
          // touches above or below the slider jump to the ends, or to the middle of a three-step range
          float touchZoomPos = 1.0F - (Tools.sCurrPosY - 20) / 60.0F;
          float targetZoomPos = 0.5F;
          if (touchZoomPos > 1.0F)
          {
            // A touch above the slider jumps to 1, except with three stops while near the bottom,
            // where it stops at the middle 0.5. A touch below mirrors this.
            if ((!(this.mCurrZoomPos < 0.25F)) || (this.mZoomRange[0].length <= 2)) {
              targetZoomPos = 1.0F;
            }
          }
          else if (touchZoomPos < 0.0F)
          {
            if ((!(this.mCurrZoomPos > 0.75F)) || (this.mZoomRange[0].length <= 2)) {
              targetZoomPos = 0.0F;
            }
          }
          else
          {
            targetZoomPos = Math.max(0.0F, Math.min(1.0F, touchZoomPos));
          }
          float gotoZoomPos = 1.0F;
          if (startingNew)
          {
            // Rebuilds mZoomRange as two-point ranges from the current state to the target. Row 0
            // is font size, row 1 is root x and row 2 is root y. gotoClozeZoomPos(1) then lands on
            // the target.
            this.mZoomRange = new float[][] { { this.mAnnotateImage.mFontSizeDp, 
              this.mAnnotateImage.interpolate(this.mZoomRange[0], targetZoomPos) }, { this.mAnnotateImage.mBaseItems.get(0)
              .targetXSc, this.mAnnotateImage.interpolate(this.mZoomRange[1], targetZoomPos) }, { this.mAnnotateImage.mBaseItems
              .get(0).targetYSc, this.mAnnotateImage.interpolate(this.mZoomRange[2], targetZoomPos) } };
            
            this.mFirstTargetZoomPos = targetZoomPos;
            this.mCurrZoomPos = 0.0F;
          }
          else
          {
            this.mFirstTargetZoomPos = -1.0F;
            gotoZoomPos = targetZoomPos;
          }
          gotoClozeZoomPos(gotoZoomPos);
          return true;
        }
        updateButtonVisibility();
      }
      hideZooms();
      break;
    }
    return false;
  }
}
