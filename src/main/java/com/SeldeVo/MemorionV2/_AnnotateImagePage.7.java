package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;

public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
    /**
     * Hint update counters indexed by mImageType (0, 1, 2). They are static, so counts carry over
     * between instances of this page.
     */
    static int[] sUpdates = new int[]{0, 0, 0};
    private int mImageType;
    private int mComStage;
    private CharSequence[] MORE_TEXTS;
    private int[] mMtViewIds;
    private Handler mHandler;
    private ViewGroup mTitlebar;
    private ImageButton mMoreMenuButton;
    private Button mClozeButton;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private boolean mEnableContextHelp;
    private ViewGroup mFunctionsGroup;
    private ImageButton mZoomSelectionButton;
    private float mCurrZoomPos;
    private int mAddAnnotationType;
    private Runnable mUpdateTimeTask;
    private boolean mHasEmptyAnnotationStartUp;
    private boolean mBlinkHelpPanel;
    private Button mAddButton;
    private AnnotateImage mAnnotateImage;
    private ImageButton mImageView;
    /**
     * Built lazily on first use from context help flags 134 to 136, one entry per image type, and
     * kept for the rest of the process.
     */
    private static boolean[] sHideQuickStart;
    private boolean mIsClozeable;
    private int mComCode;

    private void resetAddButton() {
        // -1 means no annotation type is pending; the button shows the plain increase icon again.
        mAddAnnotationType = -1;
        mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_increase_selector, 0, 0);
        mAddButton.setBackgroundResource(R.drawable.none);
    }

    private void comMoreMenu() {
        // Loaded and enriched once per instance. Entries are picked by fixed index, so the order
        // of this array must stay stable.
        if (MORE_TEXTS == null) {
            MORE_TEXTS = getResources().getTextArray(R.array.more_items_annotate_map);
            for (int i = 0; i < MORE_TEXTS.length; i++) {
                MORE_TEXTS[i] = Tools.enrichText(mContext, MORE_TEXTS[i], false);
            }
        }

        // Two-stage command: stage 0 builds and shows the dialog and moves to stage 1. Stage 1
        // runs when the dialog is dismissed and handles the choice.
        if (mComStage == 0) {
            // show more menu dialog

            ArrayList<CharSequence> items = new ArrayList<>();

            // fill items
            switch (mImageType) {
                case 0:
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[3]);
                    if (Settings.isExpertMode) ;
                    break;
                case 1:
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[3]);
                    break;
                case 2:
                    items.add(MORE_TEXTS[0]);
                    items.add(MORE_TEXTS[1]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[8]);
                    if (Settings.isExpertMode) items.add(MORE_TEXTS[2]);
                    break;
            }

            CharSequence[] items2 = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) items2[i] = items.get(i);

            // Parallel to the positions in more_items_annotate_map: entry i is the view id clicked
            // for array item i. Indices 2/3 and 6/7 deliberately share an id. Reordering the array
            // requires reordering this list.
            mMtViewIds = new int[]{R.id.style_button, R.id.layout_button, R.id.set_width_button, R.id.set_width_button, R.id.day_night_button, R.id.crop_general_button, R.id.visibility_mode_button, R.id.visibility_mode_button, R.id.manage_common_button};

            // show dialog
            mComStage = 1;
            // position dialog on screen
            if (Settings.sColorDlgs)
                Alerts.prepareDialogPosition(mTitlebar, 0, 0, 2, mEnableContextHelp, R.style.pull_down_animation);
            else Alerts.sAnimationId = R.style.more_menu_animation;

            // display Alert selection dialog
            Alerts.selectionDialog(mContext, mOnDismissListener, mEnableContextHelp ? getString(R.string.title_show_context_help_of) : "", items2, false);

            // rotate more menu button
            Tools.rotateView(mMoreMenuButton, true, false);
        } else if (mComStage == 1) {
            // execute menu selection

            // turn off rotation animation
            Tools.rotateView(mMoreMenuButton, false, false);

            // check positive result and turn on according action
            if (Alerts.isPositive()) {
                // Matching uses the raw strings, not the enriched MORE_TEXTS. The first item whose
                // text ends with the trimmed dialog result wins, and its index selects the view
                // id. An index past the end of mMtViewIds throws, is logged, and the loop goes on.
                String[] items2 = getResources().getStringArray(R.array.more_items_annotate_map);
                for (int i = 0; i < items2.length; i++) {
                    try {
                        if (items2[i].endsWith(Alerts.sTextResult.trim())) {
                            onClick(mMtViewIds[i]);
                            if (mEnableContextHelp)
                                mComCode = 134;
                            return;
                        }
                    } catch (Exception e) {
                        Tools.handleException(mContext, mHandler, e, "item: " + items2[i], false);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tools.logProg("CardEdit, AR.requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    Alerts.sTextResult = data.getStringExtra("currName");
                    Alerts.sTextResult2 = data.getStringExtra("currPath");
                    // Passes the picked name and path through Alerts' result fields and reuses the
                    // dismiss handler, as if a dialog had just closed.
                    onDismiss(null);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("editText") != null) {
                    // A limit of -1 keeps trailing empty fields, so joining again with "cxg" gives
                    // back the same field count. Fewer than six fields makes split[5] throw, which
                    // is caught and logged.
                    String[] split = Settings.sInsertTexts.split("cxg", -1);
                    try {
                        // Line breaks are stored as "</]" so the joined setting holds no newline.
                        split[5] = data.getStringExtra("editText").replace("\n", "</]");
                        Settings.setInsertTexts(Tools.concatStrings(split, "cxg"));
                    } catch (Exception e) {
                        Tools.logProg("editText: " + data.getStringExtra("editText"));
                        Tools.handleException(mContext, mHandler, e);
                    }
                }
                break;
        }
    }

    private void setEnableContextHelp(boolean enable, boolean rotate) {
        mComCode = 134;
        mEnableContextHelp = enable;
        updateButtonVisibility();
        // set page help
        enablePageHelp(enable, ((TextView) mTitlebar.findViewById(R.id.title_view)).getText().toString());
        // set annotated image context help flag
        mAnnotateImage.mEnableContextHelp = enable;
        mClozeButton.setVisibility(enable || mIsClozeable ? View.VISIBLE : View.GONE);

        // refresh picture
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
            }
        }, 300);

        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(enable, rotate, this, mPageGroup, (ImageButton) mTitlebar.findViewById(R.id.help_button), Tools.sPageColors[0]);

        // set bar background color
        mTitlebar.setBackgroundColor(!enable ? Tools.sBarColorBg : 0);
    }

    @Override
    protected void initBubbleGroup() {
        super.initBubbleGroup();
        mBubbleGroup.setBackgroundResource(R.drawable.ic_info_bulb_cross);
        mBubbleGroup.setOnClickListener(this);
        mBubbleGroup.setClickable(true);
    }

    private void updateBubbleGroup(boolean updateImage) {
        // A resId of 0 lets the method choose the hint itself.
        updateBubbleGroup(updateImage, 0);
    }

    private void updateBubbleGroup(boolean updateImage, int resId) {
        // a given hint resource skips the automatic hint selection
        boolean hasResId = resId != 0;
        int visibility = View.VISIBLE;
        mBlinkHelpPanel = false;
        // Drop any pending mUpdateTimeTask before recomputing the hint state.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // replace the current hint text without animation
        boolean isCurrentText = false;

        // switch function group visibility when creating hint
        if (mAnnotateImage.imageType == 2 && (mAnnotateImage.mBaseItems.size() <= 2)) visibility = View.GONE;

        // reset the update counter while there are fewer than three items
        if (mAnnotateImage.mItems.size() < 3) sUpdates[mImageType] = 0;

        // select resource string according to image type
        if (!hasResId) {
            // No image file yet, and not a mind map: ask for an image, hide the functions and
            // restart the counter at 1.
            if (mAnnotateImage.mFilename.isEmpty() && mAnnotateImage.imageType != 2) {
                resId = mImageType == 0 ? R.string.hint_add_image_to_annotate : R.string.hint_add_image_to_occlude;
                visibility = View.GONE;
                sUpdates[mImageType] = 1;
            } else {
                if (mAnnotateImage.hasMultiSelect()) {
                    resId = R.string.hint_enter_multi_selection;
                    isCurrentText = true;
                } else if (mAnnotateImage.mItems.isEmpty()) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_add_label_to_image;
                            break;
                        case 1:
                            resId = R.string.hint_add_occlusion_to_image;
                            break;
                        case 2:
                            resId = R.string.hint_add_root_to_mindmap;
                            break;
                    }
                } else if (mAnnotateImage.mItems.size() == 1) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_add_or_clone_label;
                            break;
                        case 1:
                            resId = R.string.hint_add_occlusion_to_image;
                            break;
                        case 2:
                            resId = mHasEmptyAnnotationStartUp ? R.string.hint_add_root_to_mindmap : (mAnnotateImage.selectedItem == null ? R.string.hint_tap_to_select_mindmap : R.string.hint_add_element_to_mindmap);
							break;
                    }
                    // Only the first single-item pass after an empty start-up shows the "add root"
                    // mind-map hint.
                    mHasEmptyAnnotationStartUp = false;
                    isCurrentText = true;
                } else if (mAnnotateImage.selectedItem == null) {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_tap_to_select_label;
                            break;
                        case 1:
                            resId = R.string.hint_tap_to_select_occlusion;
                            break;
                        case 2:
                            resId = R.string.hint_tap_to_select_mindmap;
                            break;
                    }
                    // Each repeated "tap to select" or "move" hint moves toward the limit in
                    // updateNum. Reaching the limit hides the bubble.
                    sUpdates[mImageType] += 1;
                    isCurrentText = true;
                } else {
                    switch (mImageType) {
                        case 0:
                            resId = R.string.hint_move_label_and_target;
                            break;
                        case 1:
                            resId = R.string.hint_move_and_resize_occlusion;
                            break;
                        case 2:
                            if (mAnnotateImage.mBaseItems.size() >= 4) {
                                resId = R.string.hint_move_mindmap;
                            } else {
                                resId = R.string.hint_add_element_to_mindmap;
                            }
                            break;
                    }
                    sUpdates[mImageType] += 1;
                    isCurrentText = true;
                }
            }
        }

        // set function group visibility
        mFunctionsGroup.setVisibility(visibility);

        // turn off hint if no more new elements have been added or modified for several times
        int[] updateNum = new int[]{10, 10, 20};
        if (sHideQuickStart == null)
            sHideQuickStart = new boolean[]{!Settings.testInitialContextHelpFlag(134), !Settings.testInitialContextHelpFlag(135), !Settings.testInitialContextHelpFlag(136)};

        // An explicit resId ignores the counter, but still yields to the quick-start hide flags. A
        // resId of 0 always hides the bubble.
        if ((sUpdates[mImageType] >= updateNum[mImageType] && !hasResId) || resId == 0 || sHideQuickStart[mImageType])
        {
            // hide hint group
            mBubbleGroup.setVisibility(View.GONE);
            // The zoom selection button appears only while the bubble is hidden, and only for a
            // mind map with at least six items.
            mZoomSelectionButton.setVisibility((mImageType == 2 && mAnnotateImage.mItems.size() >= 6) ? View.VISIBLE : View.GONE);
            if (mZoomSelectionButton.getVisibility() == View.VISIBLE)
                Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, mAnnotateImage.nightMode);
        } else {
            // show hint group with text
            mBubbleGroup.setVisibility(View.VISIBLE);
            if (isCurrentText)
                mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, Alerts.translateWOFlag(mContext, resId), !Tools.sIsPhablet));
            else
                mBubbleTextSwitcher.setText(Tools.enrichText(mContext, Alerts.translateWOFlag(mContext, resId), !Tools.sIsPhablet));

        }
        if (updateImage) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mImageView.getWidth() > 0) // only draw once the view has been laid out
                        mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
                }
            }, 10);
        }
    }

}
