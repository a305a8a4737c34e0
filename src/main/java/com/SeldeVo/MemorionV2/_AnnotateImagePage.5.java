package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.View;

/**
 * Annotation editor page; mImageType selects which help texts apply (0, 1 or 2 each pick a
 * different variant below).
 */
public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
        DialogInterface.OnDismissListener, View.OnTouchListener {

    // annotation page specific variables
    private AnnotateImage mAnnotateImage;

    private int mImageType;

    private int mComCode;
    private int mComStage;

    private Handler mHandler;
    private boolean mZoomIsVisible;
    private long DELAY_TO_ZOOM;

    /**
     * Schedules clearing of all three zoom points after DELAY_TO_ZOOM; repeated calls while
     * already hidden post nothing.
     */
    private void hideZooms() {
        if (!mZoomIsVisible) return;
        mZoomIsVisible = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may have been released before the delayed run, hence the null check.
                if (mAnnotateImage != null) {
                    mAnnotateImage.mZoomInXSc = -1;
                    mAnnotateImage.mZoomInYSc = -1;
                    mAnnotateImage.mZoomInXSc2 = -1;
                    mAnnotateImage.mZoomInYSc2 = -1;
                    mAnnotateImage.mZoomInXSc3 = -1;
                    mAnnotateImage.mZoomInYSc3 = -1;
                    updateImageView();
                }
            }
        }, DELAY_TO_ZOOM);
    }

    private float mCurrZoomPos, mTargetZoomPos;

    /**
     * The target is stored before the early return, so it always holds the latest request.
     */
    private void gotoClozeZoomPos(float target) {
        mTargetZoomPos = target;
        if (mCurrZoomPos == target) return; // nothing to do
        startRunnableDelayed(new ZoomRunnable(), 0);
    }

    private Runnable mRunnable;
    long mLastRunnableStart;

    /**
     * Keeps at most one pending runnable: any earlier one is cancelled first, and passing null
     * only cancels.
     */
    private void startRunnableDelayed(Runnable runnable, int delayMs) {
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        mRunnable = runnable;
        mLastRunnableStart = System.currentTimeMillis();
        if (mRunnable != null) mHandler.postDelayed(mRunnable, delayMs);
    }

    // after dragging the target point, rectify the marker (if top/bottom/left/right placement)
    private void rectifyMarker(boolean relocateTarget) { // false=relocate label
        // Snaps a labelType 3 marker onto a horizontal or vertical line when it is nearly aligned.
        if (mAnnotateImage.selectedItem == null) return;
        if (mAnnotateImage.selectedItem instanceof LabelItem == false) return;
        LabelItem lbl = (LabelItem) mAnnotateImage.selectedItem;
        if (lbl.labelType != 3) return;
        // Aligned when one offset is under a sixth of the other, e.g. dx=60, dy=8: 8 < 60/6=10, so
        // the Y values are made equal. After that dy=0, so the second check cannot also snap.
        if (Math.abs(lbl.targetYSc - lbl.labelYSc) < Math.abs(lbl.targetXSc - lbl.labelXSc) / 6) {
            if (relocateTarget) lbl.targetYSc = lbl.labelYSc; else lbl.labelYSc = lbl.targetYSc;
        }
        if (Math.abs(lbl.targetXSc - lbl.labelXSc) < Math.abs(lbl.targetYSc - lbl.labelYSc) / 6) {
            if (relocateTarget) lbl.targetXSc = lbl.labelXSc; else lbl.labelXSc = lbl.targetXSc;
        }
    }

    /**
     * Adds a drag-map item at the last touch point; with a closest item, its target is stored
     * relative to that item's labelCX/labelBY instead of the image origin.
     */
    private void addDragItemToClosest() {
        String msg;
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        AnnotateItem closest = page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        DragMapItem newItem;
        if (closest != null) {
            String parentText = closest.label;
            // Long parent labels are cut to 20 characters plus "..." for the dialog message.
            if (parentText.length() > 20) parentText = parentText.substring(0, 20) + "...";
            msg = "Parent: " + parentText;
            page.selectedItem = closest;
            newItem = page.addDragItem(LabelItem.TAP_TO_EDIT, "", -1, ' ', "", false, "");
            // Scaled to thousandths of the image size, e.g. offset 200 px on imWidth 400 gives
            // 500.
            newItem.targetXSc = ((int) Tools.sCurrRawX - ((DragMapItem)closest).labelCX) * 1000 / page.imWidth;
            newItem.targetYSc = ((int) Tools.sCurrRawY - ((DragMapItem)closest).labelBY) * 1000 / page.imHeight;
        } else {
            newItem = page.addDragItem(LabelItem.TAP_TO_EDIT, "", -1, ' ', "", false, "");
            newItem.targetXSc = ((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth;
            newItem.targetYSc = ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight;
            msg = "Add new root item";
        }
        page.saveOrgPositions(newItem);
        page.selectedItem = newItem;

        // let the user edit the new item
        mComCode = 433;
        mComStage = -1;
        // Cleared before the dialog opens so the result starts empty.
        Alerts.sTextResult2 = "";
        Alerts.editInputDialog(this, this,
                "Add to the Closest Item", msg, "",
                R.string.ok_button, R.string.add_sibling_button, R.string.add_child_button,
                InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                null, true, 0, R.string.hint_mindmap_item_text);
    }

    /**
     * Places a copy of the closest label's style at the touch point, or a default label if none is
     * close.
     */
    private void cloneClosestLabelItem() {
        int destX, destY;
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        page.clearSelection();
        LabelItem newLbl;
        LabelItem closest = (LabelItem) page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        // Touch position in thousandths of the image: raw x 300, imX 100, imWidth 400 gives 500.
        destX = ((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth;
        destY = ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight;
        if (closest != null) {
            // Half the label-to-target span, so the copy keeps the original's size centred on the
            // touch point.
            int halfW = (closest.targetXSc - closest.labelXSc) / 2;
            int halfH = (closest.targetYSc - closest.labelYSc) / 2;
            // Types 0 and 1 start with the edit placeholder; other types copy the closest label's
            // text.
            String txt = closest.labelType <= 1 ? LabelItem.TAP_TO_EDIT : closest.label;
            // Type 1 is added with 0,0 as its second point and uses touchMode 3; other types span
            // a box and use touchMode 4.
            if (closest.labelType == 1) {
                newLbl = page.addLabel(txt, destX, destY, 0, 0,
                        closest.shapeColor, closest.textColor, closest.lineColor, closest.fontSizeDp,
                        closest.arrowStart, closest.arrowEnd, closest.borderWidth, closest.lineWidth,
                        closest.shape, closest.lineParam, closest.lineType, false, "");
                page.touchMode = 3;
            } else {
                newLbl = page.addLabel(txt, destX - halfW, destY - halfH, destX + halfW, destY + halfH,
                        closest.shapeColor, closest.textColor, closest.lineColor, closest.fontSizeDp,
                        closest.arrowStart, closest.arrowEnd, closest.borderWidth, closest.lineWidth,
                        closest.shape, closest.lineParam, closest.lineType, false, "");
                page.touchMode = 4;
            }
        } else {
            // Default box is 100 thousandths wide centred on the touch, e.g. destX 500 gives 450
            // to 550.
            newLbl = page.addLabel(LabelItem.TAP_TO_EDIT, destX - 50, destY - 50, destX + 50, destY + 50,
                    "", "", "", -1, ' ', ' ', ' ', ' ', ' ', 0, ' ', false, "");
            page.touchMode = 4;
        }
        page.saveOrgPositions(newLbl);
        newLbl.isSelected = true;
        page.selectedItem = newLbl;
        // touchMode is already set and mark the path as a direct drag operation
        page.directTouch = true;
        // With directTouch set, the next move drags the new item instead of starting a fresh touch
        // in the image.
        page.touchDownInImage = false;
    }

    /**
     * Places an occlusion at the touch point sized like the closest one, or 100 by 100 thousandths
     * if none is close.
     */
    private void cloneClosestOcclusion() {
        AnnotateImage page = mAnnotateImage;
        // find the closest item
        page.clearSelection();
        OccludeItem newOcc;
        OccludeItem closest = (OccludeItem) page.getClosestItemTo((int) Tools.sCurrRawX, (int) Tools.sCurrRawY);
        if (closest != null) {
            newOcc = page.addOcclude(((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth,
                    ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight,
                    closest.targetWidthSc, closest.targetHeightSc,
                    closest.shapeColor, closest.borderColor, closest.fontSizeDp, closest.lineWidth,
                    closest.shape, false, "");
        } else {
            newOcc = page.addOcclude(((int) Tools.sCurrRawX - page.imX) * 1000 / page.imWidth,
                    ((int) Tools.sCurrRawY - page.imY) * 1000 / page.imHeight,
                    100, 100, "", "", -1, ' ', ' ', false, "");
        }
        page.saveOrgPositions(newOcc);
        newOcc.isSelected = true;
        page.selectedItem = newOcc;
        // mark the path as a direct drag operation
        page.directTouch = true;
        page.touchMode = 2;
        page.touchDownInImage = false;
    }

    /**
     * Shows the help text for a tapped control while context help mode is on; the event is logged
     * for every id, including unknown ones.
     */
    private void showContextHelp(int id) {
        switch (id) {
        case R.id.color_button:
            Alerts.showContextHelp(this, this, R.string.color_button_help);
            break;
        case R.id.shape_button:
            Alerts.showContextHelp(this, this, R.string.shape_button_help);
            break;
        case R.id.line_props_button:
            Alerts.showContextHelp(this, this, R.string.line_props_button_help);
            break;
        case R.id.font_size_button:
            Alerts.showContextHelp(this, this, R.string.font_size_button_help);
            break;
        case R.id.set_width_button:
            Alerts.showContextHelp(this, this, R.string.set_width_button_help);
            break;
        case R.id.manage_common_button:
            Alerts.showContextHelp(this, this, R.string.annotate_manage_annotation_defaults_button_help);
            break;
        case R.id.gesture_help_button:
            Alerts.showContextHelp(this, this, R.string.annotation_gesture_help);
            break;
        case R.id.redo_button:
            Alerts.showContextHelp(this, this, R.string.redo_button_help);
            break;
        case R.id.undo_button:
            Alerts.showContextHelp(this, this, R.string.undo_button_help);
            break;
        case R.id.add_button:
            Alerts.showContextHelp(this, this, mImageType == 0 ?
                    R.string.add_annotation_button_help : mImageType == 1 ?
                    R.string.add_occlusion_button_help : R.string.add_child_drag_map_button_help);
            break;
        case R.id.clone_button:
            Alerts.showContextHelp(this, this, mImageType == 2 ?
                    R.string.add_sibling_drag_map_button_help : R.string.annotate_clone_button_help);
            break;
        case R.id.icon_button:
            Alerts.showContextHelp(this, this, R.string.annotate_icon_button_help);
            break;
        case R.id.add_image_button:
            Alerts.showContextHelp(this, this, R.string.add_image_button_help);
            break;

        case R.id.zoom_selection_left_button:
        case R.id.zoom_selection_right_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_zoom_selection_button_help);
            break;
        case R.id.style_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_prefs_help);
            break;
        case R.id.layout_button:
            Alerts.showContextHelp(this, this, R.string.drag_map_layout_button_help);
            break;

        case R.id.crop_general_button:
            Alerts.showContextHelp(this, this, R.string.annotate_crop_general_button_help);
            break;
        case R.id.visibility_mode_button:
            Alerts.showContextHelp(this, this, R.string.annotate_visibility_mode_button_help);
            break;
        case R.id.cloze_button:
            Alerts.showContextHelp(this, this, R.string.annotate_cloze_button_help);
            break;
        case R.id.change_order_button:
            Alerts.showContextHelp(this, this, R.string.annotate_order_button_help);
            break;
        case R.id.day_night_button:
            Alerts.showContextHelp(this, this, R.string.annotate_day_night_button_help);
            break;

        case R.id.help_button:
            // Tapping the help button again leaves context help mode instead of showing a text.
            setEnableContextHelp(false, true); // stop the context help mode
            break;
        case R.id.title_image:
            Alerts.showContextHelp(this, this, R.string.cloze_done_button_help);
            break;

        case R.id.image_view:
            Alerts.showContextHelp(this, this, R.string.annotate_image_view_help);
            break;
        case R.id.title_view:
        case R.id.page_help_button:
            Alerts.showContextHelp(this, this, mImageType == 2 ?
                    R.string.text_blocks_drag_map_button_help : R.string.annotation_page_help);
            break;
        default:
            // Ids without a help text get a generic notice.
            Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
            break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }
}
