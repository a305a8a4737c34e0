package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import java.util.ArrayList;

public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {

    private ViewGroup mFunctionsGroup;
    private Button mVisibilityModeButton;
    private Button mColorButton;
    private Button mFontSizeButton;
    private Button mLineButton;
    private Button mShapeButton;
    private Button mIconButton;
    private Button mClozeButton;
    private Button mCloneButton;
    private Button mAddButton;
    private ImageButton mAddImageButton;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    private ImageButton mDayNightButton;
    private ImageButton mMoreMenuButton;
    private ImageButton mZoomSelectionButton;
    private Button mOrderButton;

    private ImageButton mImageView;

    private AnnotateImage mAnnotateImage;

    private int mImageType;
    private int mLayoutType;
    private boolean mEnableContextHelp;
    private float[][] mZoomRange;
    private float mTargetZoomPos;
    private float mCurrZoomPos;
    private float mFirstTargetZoomPos;
    private Handler mAccentHandler;
    private Runnable mUpdateTimeTask;
    private boolean mBlinkHelpPanel;

    private void updateButtonVisibility() {

        // Cancels a pending blink task so it cannot fire after this refresh; the near-empty case
        // posts it again.
        clearBlinking();

        AnnotateImage annotateImage = mAnnotateImage;
        AnnotateItem selectedItem = annotateImage.selectedItem;

        // The order button appears only for type 1 images.
        mOrderButton.setVisibility((annotateImage.orderCanBeShown()) && mImageType == 1 ? View.VISIBLE : View.GONE);

        // Context help keeps redo, undo and the attribute buttons visible and enabled even with
        // nothing to act on.
        mRedoButton.setVisibility((annotateImage.redoList.size() > 0) || mEnableContextHelp ? View.VISIBLE : View.GONE);

        int colorBg = 0;
        int fontSizeBg = 0;
        int lineBg = 0;
        int shapeBg = 0;
        int iconBg = 0;
        boolean colorEnabled = mEnableContextHelp;
        boolean fontSizeEnabled = mEnableContextHelp;
        boolean lineEnabled = mEnableContextHelp;
        boolean shapeEnabled = mEnableContextHelp;
        boolean iconEnabled = selectedItem != null || mEnableContextHelp;
        boolean clozeEnabled = mImageType != 0 || mEnableContextHelp;

        if (selectedItem != null) {

            ArrayList<AnnotateItem> selItems = new ArrayList<>();

            if (annotateImage.hasMultiSelect()) {
                selItems.addAll(annotateImage.mMultiSel);
            } else if (selectedItem != null) {
                selItems.add(selectedItem);
            }

            for (AnnotateItem item : selItems) {
                switch (mImageType) {
                    case 1:
                        colorEnabled = true;
                        lineEnabled = true;
                        shapeEnabled = true;
                        break;
                    case 0:
                        // Type 0 expects every selected item to be a LabelItem; any other item
                        // throws ClassCastException here.
                        LabelItem labelItem = (LabelItem)item;
                        // With |= a button is enabled when any selected item qualifies; the start
                        // value is mEnableContextHelp.
                        colorEnabled |= labelItem.labelType != 5;
                        fontSizeEnabled |= labelItem.labelType <= 1;
                        lineEnabled |= labelItem.labelType != 5;
                        shapeEnabled |= labelItem.hasLabel || labelItem.isFrame && labelItem.labelType != 5;
                        clozeEnabled |= labelItem.hasLabel;
                        break;
                    case 2:
                        colorEnabled = true;
                        fontSizeEnabled = true;
                        lineEnabled = true;
                        shapeEnabled = true;
                        break;
                }

                // Backgrounds stay marked once any selected item has the attribute set
                if (!item.shapeColor.isEmpty() ||
                        !item.borderColor.isEmpty() ||
                        !item.textColor.isEmpty() ||
                        !item.lineColor.isEmpty()) colorBg = Tools.sButtonColorId;

                // Only a positive size counts as set; zero or less means unset.
                if (item.fontSizeDp > 0) fontSizeBg = Tools.sButtonColorId;

                // A blank char marks an unset line attribute.
                if (item.lineWidth != ' ' ||
                        item.borderWidth != ' ' ||
                        item.arrowStart != ' ' ||
                        item.arrowEnd != ' ' ||
                        item.lineType != ' ') lineBg = Tools.sButtonColorId;

                if (item.shape != ' ') shapeBg = Tools.sButtonColorId;

                // Shape 'n' turns the line button off for the item just visited. In types 1 and 2,
                // and in type 0 when the item's labelType is not 5, a later item sets it on again,
                // so the result follows the order of selItems.
                if (item.shape == 'n') lineEnabled = false;

                if (!item.icon.isEmpty()) iconBg = Tools.sButtonColorId;

            }

        } else {

            // In this branch selectedItem is null, so the result is always true and the LabelItem
            // casts are never evaluated.
            lineEnabled = mImageType != 0
                    || selectedItem == null
                    || ((LabelItem)selectedItem).hasLabel
                    || ((LabelItem)selectedItem).labelType != 5
                    || mEnableContextHelp;

            shapeEnabled = mImageType != 0
                    || selectedItem == null
                    || ((LabelItem)selectedItem).hasLabel
                    || ((LabelItem)selectedItem).labelType == 4
                    || mEnableContextHelp;

            iconEnabled = selectedItem != null || mEnableContextHelp;

            if (mImageType == 0) {
                for (AnnotateItem item : annotateImage.mBaseItems) {
                    clozeEnabled |= ((LabelItem)item).hasLabel;
                }
            }

            // With nothing selected, the backgrounds show the image-wide "set" flags instead of
            // item values.
            colorBg = annotateImage.mShapeColorSet ||
                    annotateImage.mBorderColorSet ||
                    annotateImage.mTextColorSet ||
                    annotateImage.mLineColorSet ||
                    annotateImage.mBackgroundColorSet ||
                    annotateImage.mHighlightColorSet ? Tools.sButtonColorId : 0;

            fontSizeBg = annotateImage.mFontSizeDpSet ? Tools.sButtonColorId : 0;

            lineBg = annotateImage.mLineWidthSet ||
                    annotateImage.mBorderWidthSet ||
                    annotateImage.mArrowStartSet ||
                    annotateImage.mArrowEndSet ||
                    annotateImage.mLineTypeSet ? Tools.sButtonColorId : 0;

            shapeBg = annotateImage.mShapeSet ? Tools.sButtonColorId : 0;

            colorEnabled = true;
            fontSizeEnabled = true;

        }

        // A disabled button never keeps the highlight background, even when an attribute is set.
        if (!colorEnabled) colorBg = 0;
        if (!fontSizeEnabled) fontSizeBg = 0;
        if (!lineEnabled) lineBg = 0;
        if (!shapeEnabled) shapeBg = 0;

        mColorButton.setBackgroundResource(colorBg);
        mFontSizeButton.setBackgroundResource(fontSizeBg);
        mLineButton.setBackgroundResource(lineBg);
        mShapeButton.setBackgroundResource(shapeBg);
        mIconButton.setBackgroundResource(iconBg);
        
        mUndoButton.setEnabled(annotateImage.undoList.size() > 0 || mEnableContextHelp);
        mColorButton.setEnabled(colorEnabled);
        mFontSizeButton.setEnabled(fontSizeEnabled);
        mLineButton.setEnabled(lineEnabled);
        mShapeButton.setEnabled(shapeEnabled);
        mIconButton.setEnabled(iconEnabled);
        mClozeButton.setEnabled(clozeEnabled);
        mCloneButton.setEnabled(selectedItem != null && annotateImage.noMultiSelect() || mEnableContextHelp);
        mAddButton.setEnabled(annotateImage.noMultiSelect() || mEnableContextHelp);

        // Near-empty images: no more than two base items and no redo history, and either type 2 or
        // no items. Buttons go INVISIBLE rather than GONE so they keep their place, and the hint
        // blink is scheduled 100 ms later.
        if ((mImageType == 2 || !annotateImage.hasItems()) && annotateImage.mBaseItems.size() <= 2
                && annotateImage.redoList.size() <= 0) {

            if (mVisibilityModeButton.getVisibility() == View.VISIBLE) mVisibilityModeButton.setVisibility(View.INVISIBLE);
            if (mColorButton.getVisibility() == View.VISIBLE) mColorButton.setVisibility(View.INVISIBLE);
            if (mFontSizeButton.getVisibility() == View.VISIBLE) mFontSizeButton.setVisibility(View.INVISIBLE);
            if (mLineButton.getVisibility() == View.VISIBLE) mLineButton.setVisibility(View.INVISIBLE);
            if (mShapeButton.getVisibility() == View.VISIBLE) mShapeButton.setVisibility(View.INVISIBLE);
            if (mIconButton.getVisibility() == View.VISIBLE) mIconButton.setVisibility(View.INVISIBLE);
            if (mClozeButton.getVisibility() == View.VISIBLE) mClozeButton.setVisibility(View.INVISIBLE);
            if (mCloneButton.getVisibility() == View.VISIBLE) mCloneButton.setVisibility(View.INVISIBLE);
            mDayNightButton.setVisibility(View.INVISIBLE);
            mZoomSelectionButton.setVisibility(View.GONE);
            mUndoButton.setVisibility(annotateImage.redoList.size() > 0 ? View.VISIBLE : View.GONE);

            mAccentHandler.postDelayed(mUpdateTimeTask, 100);

            if (mImageType == 2) mFunctionsGroup.setVisibility(View.GONE);

        } else {
            // Only INVISIBLE children are restored, so buttons set GONE elsewhere, such as order
            // or redo, stay hidden.
            for (int i = mFunctionsGroup.getChildCount() - 1; i >= 0; i--) {
                if (mFunctionsGroup.getChildAt(i).getVisibility() == View.INVISIBLE) {
                    mFunctionsGroup.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            mFunctionsGroup.setVisibility(View.VISIBLE);

            if (mImageType == 2) {
                mDayNightButton.setVisibility(View.GONE);
                mMoreMenuButton.setVisibility(View.VISIBLE);
            }
            if (mImageType == 0) {
                mDayNightButton.setVisibility(View.VISIBLE);
                mMoreMenuButton.setVisibility(View.VISIBLE);
                mVisibilityModeButton.setVisibility(View.VISIBLE);
                // 'b' shows "Q & A" and 'a' shows "A only"; any other mode shows "Q only".
                mVisibilityModeButton.setText(mAnnotateImage.mVisibilityMode == 'b' ? "Q & A" :
                        mAnnotateImage.mVisibilityMode == 'a' ? "A only" : "Q only");
            }
            if (mImageType == 1) {
                mDayNightButton.setVisibility(View.VISIBLE);
                mMoreMenuButton.setVisibility(Settings.isExpertMode ? View.VISIBLE : View.GONE);
            }

            mUndoButton.setVisibility(View.VISIBLE);

            // This overrides the day/night visibility set above. It ends up GONE only for type 2
            // with a background colour set.
            mDayNightButton.setVisibility((mImageType == 2 &&
                    annotateImage.mBackgroundColorSet) ? View.GONE : View.VISIBLE);
            // Zoom selection is offered only for type 2 images with at least six base items.
            mZoomSelectionButton.setVisibility(mImageType == 2 && annotateImage.mBaseItems.size() >= 6
                    ? View.VISIBLE : View.GONE);
            if (mZoomSelectionButton.getVisibility() == View.VISIBLE) {
                Tools.setZoomSelectIcon(mZoomSelectionButton, 0, mAnnotateImage.nightMode);
            }
        }
    }

    private void updateImageView() {
        updateImageView(true);
    }

    private void updateImageView(boolean needsRedraw) {
        
        // For layout types above 2, an extra draw runs before setLayoutOnce, and the final draw
        // below shows the result. It is skipped when there are no base items.
        if (mLayoutType > 2 && needsRedraw && mAnnotateImage.mBaseItems.size() > 0) {
            mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight());
            mAnnotateImage.setLayoutOnce(mLayoutType);
        }
        
        mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
    }

    private void clearBlinking() {
        mAccentHandler.removeCallbacks(mUpdateTimeTask);
        mAddImageButton.setBackgroundResource(0);
        mAddButton.setBackgroundResource(R.drawable.none);
        mCloneButton.setBackgroundResource(0);
        mBlinkHelpPanel = false;
        if (mBubbleGroup != null) mBubbleGroup.setBackgroundResource(R.drawable.ic_info_bulb_cross);
    }

    private Runnable mRunnable;
    long mLastRunnableStart;

    private class ZoomRunnable implements Runnable {

        @Override
        public void run() {
            mRunnable = null;

            // Steps 0.1 toward the target and snaps once within 0.1, or if the value is NaN. From
            // 0 to 0.35 the frames are 0.1, 0.2, then a snap to 0.35.
            mCurrZoomPos += Math.signum(mTargetZoomPos - mCurrZoomPos) * 0.1f;
            if (Math.abs(mTargetZoomPos - mCurrZoomPos) < 0.1f || Float.isNaN(mCurrZoomPos)) mCurrZoomPos = mTargetZoomPos;

            AnnotateImage image = mAnnotateImage;
            image.setZoomInRange(mZoomRange, mCurrZoomPos);

            mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));

            if (mTargetZoomPos != mCurrZoomPos) {
                // Aims at one frame per 20 ms, measured from the end of the previous frame. If 8
                // ms have passed, the next frame waits 12 ms; it never waits less than 0.
                startRunnableDelayed(new ZoomRunnable(), (int)Math.max(20 - (System.currentTimeMillis() - mLastRunnableStart), 0));
            } else if (mFirstTargetZoomPos >= 0) {
                mTargetZoomPos = mCurrZoomPos = mFirstTargetZoomPos;
                mFirstTargetZoomPos = -1;
                updateButtonVisibility();
            } else {
                updateButtonVisibility();
            }

            Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, image.nightMode);
            
            mLastRunnableStart = System.currentTimeMillis();
        }
    }
}
