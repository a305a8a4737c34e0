package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

/**
 * This page edits an annotated image. Every dialog result returns through onDismiss and is
 * dispatched by mComCode and mComStage.
 */
public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
        DialogInterface.OnDismissListener, View.OnTouchListener {
    /**
     * This is indexed by mImageType (0..2) and is static, so it is shared by every instance of
     * this page.
     */
    static private boolean[] sHideQuickStart;
    private int mImageType;
    private String mPath;
    private String mText;

    /**
     * mComCode picks the dialog being handled, and mComStage picks the step within it. A stage
     * must be set before its dialog opens so the result lands in the right branch.
     */
    private int mComCode;
    private int mComStage;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private int mAutoClozeOperation;
    private int mAutoClozeIdx;
    private int mAddAnnotationType;
    private boolean mEnableContextHelp;
    private Handler mHandler;
    private boolean mBlinkHelpPanel;
    private boolean mClozesHaveChanged;
    private int mLayoutType;
    private boolean mIsZoomedOut;
    public Runnable runnablePropsPerItem;
    public Runnable runnablePropsCommon;
    private Handler mAccentHandler;
    private Runnable mUpdateTimeTask;

    private ImageButton mImageView;
    private ImageButton mTitleImage;
    private Button mAddButton;

    private AnnotateImage mAnnotateImage;

    private ViewGroup mFunctionsGroup;

    @Override
    public void onDismiss(DialogInterface dialog) {
        Tools.logProg("_AnnotateImagePage.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
        if (dialog == null) {
            // A null dialog marks an internal re-entry. -1 is the value of
            // DialogInterface.BUTTON_POSITIVE (case 134 compares against the same constants), so
            // chained calls arrive carrying a positive button result.
            Alerts.sButtonResult = -1;
        }
        final AnnotateImage aI = mAnnotateImage;
        switch (mComCode) {
            case 4: // Delete selected item
                if (Alerts.isPositive() && aI.selectedItem != null) {
                    aI.deleteSelectedItem();
                    aI.reIndex();
                    updateButtonVisibility();
                    updateBubbleGroup(true);
                }
                break;
            case 36: // Background image picked
                if (Alerts.isPositive() && !Alerts.sTextResult.isEmpty()) {
                    String image = Alerts.sTextResult;
                    String path = Alerts.sTextResult2;
                    if (new File(path, image).exists()) {
                        // A leading "/" is added so the path compares equal to mPath. A picture in
                        // the page's own folder is stored by name only; one under Settings.mSdPath
                        // is stored relative to it. For example, "/x/pics" with mSdPath "/x"
                        // stores "/pics/img.png".
                        path = path.startsWith("/") ? path : ("/" + path);
                        if (path.equals(mPath)) {
                            aI.setFilename(image); // no path necessary
                        } else {
                            if (path.startsWith(Settings.mSdPath)) {
                                path = path.substring(Settings.mSdPath.length());
                            }
                            aI.setFilename(path + "/" + image);
                        }
                    }
                    // This runs even if the picked file does not exist, and then rebuilds from the
                    // unchanged image.
                    mText = aI.rebuildInit();
                    updateImageView();
                }
                break;
            case 134: // Context help dialog closed
                Alerts.sShowMore = false;
                if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE) {
                    setEnableContextHelp(false, false);
                }
                break;
            case 141: // Close the page, with or without saving
                if (Alerts.isPositive()) {
                    Intent intent = getIntent();
                    intent.putExtra("result", aI.rebuildInit());
                    // Any cloze change overrides the chosen operation with operation 1 at index 0.
                    if (mClozesHaveChanged) {
                        mAutoClozeOperation = 1;
                        mAutoClozeIdx = 0;
                    }
                    intent.putExtra("autoClozeOperation", mAutoClozeOperation);
                    // autoClozeIdx is only put when an operation is set, so a receiver must handle
                    // the extra being absent.
                    if (mAutoClozeOperation != 0) {
                        intent.putExtra("autoClozeIdx", mAutoClozeIdx);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (Alerts.isNeutral()) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                break;
            case 207: // Font size
                // -1.0f is the size new items get at 578 and 660, so neutral resets the item to
                // having no own size.
                if (Alerts.isNeutral() && aI.selectedItem != null) {
                    aI.setThisFontSize(-1.0f);
                    updateImageView();
                } else if (Alerts.sIntResult >= 0) {
                    // sIntResult indexes annotate_font_size_values, whose entries must parse as
                    // integers. Without a selection the size becomes the common one.
                    if (aI.selectedItem == null) {
                        aI.setFontSize(Integer.parseInt(getResources().getStringArray(
                            R.array.annotate_font_size_values)[Alerts.sIntResult]));
                    } else {
                        aI.setThisFontSize(Integer.parseInt(getResources().getStringArray(
                            R.array.annotate_font_size_values)[Alerts.sIntResult]));
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            case 250: // Help
                if (Alerts.isNeutral()) {
                    Alerts.showHelpText(this, R.string.annotate_image_view_help);
                }
                break;
            case 274: // More menu
                comMoreMenu();
                break;
            case 302: // Cloze operations
                // Positive saves and closes, neutral closes without saving, and negative leaves
                // the page open.
                if (mComStage == 0 || mComStage == 1) {
                    Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
                            (mComStage == 0 ? R.string.dlg_label_image_cloze : R.string.dlg_occlude_image_cloze),
                            R.string.add_update_button, R.string.delete_button, R.string.cancel_button,
                            getResources().getTextArray(R.array.cloze_helper_items), null, Integer.valueOf(0));
                    mComStage = 5;
                } else if (mComStage == 5) {
                    if (Alerts.isNonNegativeButton()) {
                        if (Alerts.isPositive()) {
                            mAutoClozeIdx = Alerts.sIntResult;
                            mAutoClozeOperation = 1;
                        } else if (Alerts.isNeutral()) {
                            mAutoClozeIdx = -1;
                            mAutoClozeOperation = 3;
                        }
                        // Cleared before every programmatic click in this method (also 535 and
                        // 542).
                        Settings.sLastClickTime = 0;
                        onLongClick(mTitleImage);
                    }
                } else if (mComStage == 30) {
                    int nCloze = aI.getNClozes(); // before
                    aI.toggleClozeOfSelection();
                    int nClozeAfter = aI.getNClozes();
                    // The order hint appears only when an occlusion image (type 1) goes from fewer
                    // than 2 clozes to at least 2.
                    if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                        updateBubbleGroup(false, R.string.hint_order_became_active);
                    }
                    // The change flag is sticky: once set it stays set, and the page flag and the
                    // AnnotateImage flag are kept equal.
                    mClozesHaveChanged = aI.mHasClozeChanges = mClozesHaveChanged | (nClozeAfter != nCloze);
                    updateImageView();
                    updateButtonVisibility();
                } else if (mComStage == 10 || mComStage == 11) {
                    mComStage = 12;
                    Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
                            R.string.annotate_cloze_button_help, 0,
                            R.string.enable_all_button, R.string.disable_all_button, R.string.cancel_button);
                } else if (mComStage == 12) {
                    if (Alerts.isNonNegativeButton()) {
                        int nCloze = aI.getNClozes(); // before
                        // isNonNegativeButton lets neutral through too; neutral passes false and
                        // so disables all.
                        aI.changeAllClozes(Alerts.isPositive());
                        int nClozeAfter = aI.getNClozes();
                        if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                            updateBubbleGroup(false, R.string.hint_order_became_active);
                        }
                        mClozesHaveChanged |= nClozeAfter != nCloze;
                        // More than 10 clozes after a bulk change prompts keep or undo. Undo is
                        // handled at stage 13.
                        if (nClozeAfter > 10) {
                            mComStage = 13;
                            Alerts.twoButtons(this, this, R.string.warn_too_many_clozes,
                                    R.string.keep_button, R.string.undo_button);
                        }
                        updateImageView();
                        updateButtonVisibility();
                    }
                } else if (mComStage == 13) {
                    if (Alerts.isNegative()) {
                        onClick(R.id.undo_button);
                    }
                } else if (mComStage == 20) {
                    mComStage = 21;
                    Alerts.threeButtons(this, this, R.string.dlg_clozes_with_single_or_multiple_idxs,
                            R.string.same_button, R.string.different_button, R.string.clear_button);
                } else if (mComStage == 21) {
                    if (Alerts.isPositive()) {
                        mComStage = 22;
                        // The list always has at least 8 entries and grows to idx+1, so the
                        // current index is always listed. For example, idx 10 gives c1..c11. The
                        // preselection is idx-1 because list position i stands for cloze index
                        // i+1, as at 221.
                        final int nCloze = Math.max(8, aI.selectedItem.idx + 1);
                        String names[] = new String[nCloze];
                        for (int i=0; i<nCloze; i++) {
                            names[i] = "c" + (i+1);
                        }
                        Alerts.selectSingleItemDialog(this, this, "Select Cloze Index", names, aI.selectedItem.idx-1);
                    } else if (Alerts.isNeutral() || Alerts.isNegative()) {
                        int nCloze = aI.getNClozes(); // before
                        aI.setClozeOfSelection(Alerts.isNeutral());
                        int nClozeAfter = aI.getNClozes();
                        if (nCloze < 2 && nClozeAfter >= 2 && mImageType == 1) {
                            updateBubbleGroup(false, R.string.hint_order_became_active);
                        }
                        mClozesHaveChanged = aI.mHasClozeChanges = mClozesHaveChanged | (nClozeAfter != nCloze);
                        updateImageView();
                        updateButtonVisibility();
                    }
                } else if (mComStage == 22) {
                    if (Alerts.sIntResult >= 0) {
                        aI.setClozeIndexTo(Alerts.sIntResult + 1);
                        updateImageView();
                        updateButtonVisibility();
                    }
                }
                break;
            case 381: { // Color properties
                if (mComStage == -1) {
                    final String propSpec = Alerts.sTextResult;
                    int titleId;
                    int nullId;
                    int equalId = 0;
                    // Keyword matching runs top to bottom and later matches overwrite mComStage
                    // and titleId, so for a spec with several keywords Line beats Text, Text beats
                    // Border, and Border beats Fill. If nothing matches, titleId stays 0 and no
                    // picker opens.
                    if (Alerts.sTitle.contains("Item")) {
                        if (propSpec.contains("Fill")) {
                            mComStage = 21;
                            titleId = aI.realMultiSelect() ? R.string.these_shapes_color_button : R.string.this_shape_color_button;
                            if (aI.selectedItem.shapeColor.isEmpty()) {
                                String shapeColor = aI.mShapeColor;
                            }
                        } else {
                            titleId = 0;
                        }
                        // Only border colours offer "none" and, for types other than 1, an "equals
                        // line" button. Other per-item colours offer "use common" instead.
                        if (propSpec.contains("Border")) {
                            mComStage = 22;
                            titleId = aI.realMultiSelect() ? R.string.these_borders_color_button : R.string.this_border_color_button;
                            equalId = mImageType != 1 ? R.string.equals_line_button : 0;
                            nullId = R.string.none_button;
                        } else {
                            nullId = R.string.use_common_button;
                            equalId = 0;
                        }
                        if (propSpec.contains("Text")) {
                            mComStage = 23;
                            titleId = aI.realMultiSelect() ? R.string.these_texts_color_button : R.string.this_text_color_button;
                        }
                        if (propSpec.contains("Line")) {
                            mComStage = 24;
                            titleId = aI.realMultiSelect() ? R.string.these_lines_color_button : R.string.this_line_color_button;
                        }
                    } else {
                        if (propSpec.contains("Background")) {
                            mComStage = 1;
                            titleId = R.string.background_color_button;
                        } else {
                            titleId = 0;
                        }
                        if (propSpec.contains("Highlight")) {
                            mComStage = 2;
                            titleId = R.string.highlight_color_button;
                        }
                        if (propSpec.contains("Fill")) {
                            mComStage = 11;
                            titleId = R.string.default_shape_color_button;
                        }
                        if (propSpec.contains("Border")) {
                            mComStage = 12;
                            equalId = mImageType != 1 ? R.string.equals_line_button : 0;
                            nullId = R.string.none_button;
                            titleId = R.string.default_border_color_button;
                        } else {
                            nullId = R.string.default_button;
                        }
                        if (propSpec.contains("Text")) {
                            mComStage = 13;
                            titleId = R.string.default_text_color_button;
                        }
                        if (propSpec.contains("Line")) {
                            mComStage = 14;
                            titleId = R.string.default_line_color_button;
                        }
                    }

                    if (titleId != 0) {
                        Alerts.showColorPicker(mContext, mOnDismissListener,
                            getText(titleId), 0, MemoColorPicker.CM_ANNOTATE, Settings.sSaveNightMode, false, -1, nullId, equalId, R.string.cancel_button);
                    }
                } else {
                    switch (mComStage) {
                        case 1: {
                            if (Alerts.itemTapped()) {
                                aI.setBackgroundColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setBackgroundColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 2: {
                            if (Alerts.itemTapped()) {
                                aI.setHighlightColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setHighlightColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 11: {
                            if (Alerts.itemTapped()) {
                                aI.setShapeColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setShapeColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 12: {
                            if (Alerts.itemTapped()) {
                                aI.setBorderColor(Alerts.sColorResult, null);
                            }
                            // The positive button here is the "none" button. For type 2 it passes
                            // EQ_NONE explicitly; the neutral "equals line" button passes EQ_LINE
                            // for the other types.
                            if (Alerts.isPositive()) {
                                aI.setBorderColor(null, mImageType==2 ? AnnotateItem.EQ_NONE : null);
                            }
                            if (Alerts.isNeutral()) {
                                aI.setBorderColor(null, mImageType==2 ? null : AnnotateItem.EQ_LINE);
                            }
                            updateImageView();
                            break;
                        }
                        case 13: {
                            if (Alerts.itemTapped()) {
                                aI.setTextColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setTextColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 14: {
                            if (Alerts.itemTapped()) {
                                aI.setLineColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setLineColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 21: {
                            if (Alerts.itemTapped()) {
                                aI.setThisShapeColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisShapeColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 22: {
                            if (Alerts.itemTapped()) {
                                aI.setThisBorderColor(Alerts.sColorResult, null);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisBorderColor(null, mImageType==2 ? AnnotateItem.EQ_NONE : null);
                            }
                            if (Alerts.isNeutral()) {
                                aI.setThisBorderColor(null, mImageType==2 ? null : AnnotateItem.EQ_LINE);
                            }
                            updateImageView();
                            break;
                        }
                        case 23: {
                            if (Alerts.itemTapped()) {
                                aI.setThisTextColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisTextColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        case 24: {
                            if (Alerts.itemTapped()) {
                                aI.setThisLineColor(Alerts.sColorResult);
                            }
                            if (Alerts.isPositive()) {
                                aI.setThisLineColor(null);
                            }
                            updateImageView();
                            break;
                        }
                        default:
                            break;
                    }
                }
                updateButtonVisibility();
                break;
            }
            case 400: // Hide quick start panel
                if (Alerts.isNonNegativeButton()) {
                    mBubbleGroup.setVisibility(View.GONE);
                    // The hidden state is stored per image type. Neutral also clears context help
                    // flag mImageType+134; for example, type 2 clears 136.
                    sHideQuickStart[mImageType] = true;
                    if (Alerts.isNeutral()) {
                        Settings.clearInitialContextHelpFlag(mImageType + 134);
                    }
                }
                break;
            case 437: // Set width
                if (mComStage == 0) {
                    if (Alerts.isPositive() || Alerts.isNeutral()) {
                        mComStage = Alerts.isNeutral() ? 2 : 1;
                        final int id = Alerts.isNeutral() ? R.string.set_landscape_button : R.string.set_width_button;
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, id, getResources().getStringArray(R.array.annotation_width_entries), -1);
                    }
                } else if (mComStage == 1) {
                    if (Alerts.isPositive()) {
                        // Entries are parsed up to the '%', so "75%" sets 75. Every entry in
                        // annotation_width_entries must contain a '%'.
                        mAnnotateImage.setWidth(Integer.parseInt(Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('%'))));
                        updateImageView();
                    }
                } else if (mComStage == 2) {
                    if (Alerts.isPositive()) {
                        mAnnotateImage.setWidthLandscape(Integer.parseInt(Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('%'))));
                        updateImageView();
                    }
                }
                break;
            case 438: // Add drag map item
                if (Alerts.isAnyButton()) {
                    if (!Alerts.sTextResult.isEmpty()) {
                        // Newlines become "//" and tabs become spaces, the same encoding labels
                        // get. Neutral passes true for a sibling.
                        DragMapItem newItem = aI.addDragItem(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            "", -1.0f, ' ', "", Alerts.isNeutral(), "");
                        aI.orgDragClosedXSc = newItem.targetXSc;
                        aI.orgDragClosedYSc = newItem.targetYSc;
                        if (Alerts.isNeutral() || Alerts.isNegative()) {
                            Alerts.shortToast(mContext, R.string.toast_node_added);
                            // The input dialog reports back to this case, so items keep being
                            // added until OK is pressed or the text is left empty.
                            final int helpId = Alerts.isNeutral() ?
                                    R.string.add_sibling_drag_map_button_help : R.string.add_child_drag_map_button_help;
                            final String title = Alerts.isNeutral() ? "Add Sibling Item" : "Add Child Item";
                            String label = aI.selectedItem.label;
                            // The parent label is cut to 20 characters plus "...". For example, a
                            // 25-character label shows its first 20 characters followed by "...".
                            if (label.length() > 20) {
                                label = label.substring(0, 20) + "...";
                            }
                            Alerts.editInputDialog(this, this, title, "Parent: " + label, "", R.string.ok_button,
                                R.string.add_sibling_button, R.string.add_child_button,
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
                                null, true, helpId, R.string.hint_mindmap_item_text);
                        }
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                }
                break;
            case 440: { // Set shape
                if (Alerts.isNeutral()) {
                    if (aI.selectedItem == null) {
                        // ' ' is the blank shape value new items get, meaning no shape of their
                        // own.
                        aI.setShape(' ');
                    } else {
                        aI.setThisShape(' ');
                    }
                    updateImageView();
                } else if (Alerts.sIntResult >= 0) {
                    // The index must refer to the same array the dialog listed, which is the
                    // reduced one unless expert mode is on.
                    final char shape = getResources().getStringArray(Settings.isExpertMode ?
                        R.array.annotate_shape_values : R.array.annotate_shape_reduced_values)[Alerts.sIntResult].charAt(0);
                    if (aI.selectedItem == null) {
                        aI.setShape(shape);
                    } else {
                        aI.setThisShape(shape);
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            }
            case 441: // Set icon / insert text
                if (mComStage == 0) {
                    if (Alerts.isNeutral() && aI.selectedItem != null) {
                        aI.setThisIcon("");
                        updateImageView();
                    } else if (Alerts.sIntResult >= 0) {
                        // The limit -1 keeps trailing empty fields, so the field count does not
                        // depend on empty trailing texts. Field 5 holds the insert texts,
                        // separated by "</]".
                        String[] inserts = Settings.sInsertTexts.split("cxg", -1);
                        String[] insaText = inserts[5].split("</]");
                        String ins;
                        ins = Alerts.sIntResult < insaText.length ? insaText[Alerts.sIntResult] : "";
                        // An index at or past the list length yields an empty insert. Exactly
                        // length+1 opens the text editor instead, and the return skips the refresh
                        // below.
                        if (Alerts.sIntResult == insaText.length + 1) { // Edit Texts
                            mComStage = 1;
                            Alerts.editAndSelectPage(mActivity, 1, false,
                                    R.string.title_edit_insert_texts, "", inserts[5].replace("</]", "\n"),
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, insaText, 0, 0, false, false, false);
                            return;
                        }
                        if (aI.selectedItem != null) {
                            aI.setThisIcon(ins);
                        }
                        updateImageView();
                    }
                    updateButtonVisibility();
                }
                break;
            case 433: { // Edit label
                if (Alerts.isPositive()) {
                    // Newlines are stored as "//". Tabs, ":{" and "]" are replaced by spaces, so a
                    // label never contains them.
                    aI.selectedItem.setLabel(Alerts.sTextResult.replace("\n", "//").replaceAll("(\t|:\\{|])", " "));
                    if (Alerts.sTextResult2 != null) {
                        aI.selectedItem.hint = Alerts.sTextResult2.replace("\n", "//").replaceAll("(\t|:\\{|])", " ");
                    }
                    resetAddButton();
                } else if (Alerts.isNeutral()) {
                    // A stage of 10 or more means the label was created while choosing a default
                    // annotation. The chain goes on into 434 stage 0 with the annotation type
                    // stage-10; for example, stage 12 gives type 2.
                    if (mComStage >= 10) {
                        aI.selectedItem.setLabel(Alerts.sTextResult.replace("\n", "//").replaceAll("(\t|:\\{|])", " "));
                        // continue with the default annotation selection
                        Alerts.sIntResult = mComStage - 10;
                        mComCode = 434;
                        mComStage = 0;
                        onDismiss(null);
                    } else if (mComStage >= 0) {
                        onClick(R.id.icon_button);
                    } else {
                        onClick(R.id.clone_button);
                    }
                } else {
                    resetAddButton();
                    if (mComStage < 0) {
                        Settings.sLastClickTime = 0;
                        onClick(R.id.add_button);
                    } else if (mComStage < 10 || !aI.selectedItem.label.isEmpty()) {
                        if (aI.selectedItem.label.trim().isEmpty()) {
                            aI.selectedItem.setLabel(LabelItem.TAP_TO_EDIT);
                        }
                    } else {
                        Settings.sLastClickTime = 0;
                        onClick(R.id.delete_button);
                    }
                }
                // The blink flag is captured before the refresh below and set again afterwards, so
                // a running blink carries over.
                final boolean blink = mBlinkHelpPanel;
                updateButtonVisibility();
                // A negative type means no hint. Type 1 shows the label hint, type 0 the
                // arrow-with-label hint, and any other type the arrow hint.
                updateBubbleGroup(true, mAddAnnotationType < 0 ? 0 :
                    mAddAnnotationType == 1 ? R.string.hint_tap_to_add_label :
                    mAddAnnotationType == 0 ? R.string.hint_tap_to_add_arrow_w_label : R.string.hint_tap_to_add_arrow);
                if (blink) {
                    mAddButton.setBackgroundResource(Tools.sButtonColorId);
                    mBlinkHelpPanel = true;
                    mAccentHandler.postDelayed(mUpdateTimeTask, 2000);
                }
                break;
            }
            case 434: // Add annotation
                if (mComStage == 0) {
                    if (Alerts.isPositive()) {
                        mComStage = 1;
                        mAddAnnotationType = Alerts.sIntResult;
                        aI.clearSelection();
                        // mAddAnnotationType indexes ANNOTATION_ICON_IDS, so it must be a valid
                        // index there.
                        mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, AnnotateImage.ANNOTATION_ICON_IDS[mAddAnnotationType], 0,0);
                        mAddButton.setBackgroundResource(Tools.sButtonColorId);
                        updateBubbleGroup(true,
                            mAddAnnotationType == 1 ? R.string.hint_tap_to_add_label :
                            mAddAnnotationType == 0 ? R.string.hint_tap_to_add_arrow_w_label : R.string.hint_tap_to_add_arrow);
                        mBlinkHelpPanel = true;
                        // Any pending blink task is removed first, so only one stays queued.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler.postDelayed(mUpdateTimeTask, 2000);
                    } else {
                        resetAddButton();
                    }
                } else if (mComStage==1 || mComStage==2) {
                    if (Alerts.isPositive()) {
                        // Stage 1 creates the label with its target offset by 50; stage 2 places
                        // the target at 0,0.
                        final int offset = (mComStage == 1 ? 50 : 0);
                        LabelItem newLabel = aI.addLabel(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            20, 10, offset, offset,
                            "", "", "", -1.0f, ' ', ' ', ' ',
                            ' ', ' ', 0, ' ',
                            false, "");
                        // The drag origins are taken from the new item, so a following drag starts
                        // from its position.
                        aI.orgDragOpenXSc = newLabel.targetXSc;
                        aI.orgDragOpenYSc = newLabel.targetYSc;
                        aI.orgDragClosedXSc = newLabel.labelXSc;
                        aI.orgDragClosedYSc = newLabel.labelYSc;
                        updateButtonVisibility();
                        updateBubbleGroup(true); // Immediate visibility of undo button
                    }
                } else if (mComStage==3 || mComStage==4) {
                    if (Alerts.isPositive()) {
                        final LabelItem labelItem = (LabelItem) aI.selectedItem;
                        int targetXSc, targetYSc, labelXSc, labelYSc;
                        int diffX = labelItem.targetXSc - labelItem.labelXSc;
                        int diffY = labelItem.targetYSc - labelItem.labelYSc;
                        // The copy is shifted 50 units, on the 0..999 scale, perpendicular to the
                        // arrow: (-diffY, diffX)*50/dist. For example, diff (300,400) gives dist
                        // 500 and offset (40,30), so the label moves by (-40,+30).
                        int dist = Math.round((float) Math.sqrt(diffX*diffX + diffY*diffY));
                        // offset of the copy, perpendicular to the arrow
                        int offsetX = 50*diffY/dist;
                        int offsetY = 50*diffX/dist;
                        labelXSc = labelItem.labelXSc - offsetX;
                        labelYSc = labelItem.labelYSc + offsetY;
                        targetXSc = labelItem.targetXSc - offsetX;
                        targetYSc = labelItem.targetYSc + offsetY;
                        // A label of type 1 has no arrow. It is copied 50 units down-right and its
                        // target is zeroed.
                        if (labelItem.labelType == 1) {
                            labelXSc = labelItem.labelXSc + 50;
                            labelYSc = labelItem.labelYSc + 50;
                            targetXSc = 0;
                            targetYSc = 0;
                        }
                        // In stage 4 the copy keeps the original arrow vector and is centred on
                        // the touch-down point. For example, a touch at (500,500) with diff
                        // (300,400) gives label (350,300) and target (650,700).
                        if (mComStage == 4) {
                            // Center the copy on the touch-down point
                            int steadyXSc = aI.touchDownXSc;
                            int steadyYSc = aI.touchDownYSc;
                            labelXSc = steadyXSc - diffX/2;
                            labelYSc = steadyYSc - diffY/2;
                            targetXSc = steadyXSc + diffX/2;
                            targetYSc = steadyYSc + diffY/2;
                        }

                        // All four coordinates are clamped into 0..999 after every placement rule,
                        // so a copy near the image edge stays inside the image.
                        labelXSc = Math.max(0, Math.min(999, labelXSc));
                        labelYSc = Math.max(0, Math.min(999, labelYSc));
                        targetXSc = Math.max(0, Math.min(999, targetXSc));
                        targetYSc = Math.max(0, Math.min(999, targetYSc));

                        LabelItem newLabel = aI.addLabel(Alerts.sTextResult.replace("\n", "//").replace('\t', ' '),
                            labelXSc, labelYSc, targetXSc, targetYSc, labelItem.shapeColor, labelItem.textColor, labelItem.lineColor,
                            labelItem.fontSizeDp, labelItem.arrowStart, labelItem.arrowEnd, labelItem.borderWidth,
                            labelItem.lineWidth, labelItem.shape, labelItem.lineParam, labelItem.lineType, true, labelItem.hint);
                        aI.orgDragOpenXSc = newLabel.targetXSc;
                        aI.orgDragOpenYSc = newLabel.targetYSc;
                        aI.orgDragClosedXSc = newLabel.labelXSc;
                        aI.orgDragClosedYSc = newLabel.labelYSc;
                        updateImageView();
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                } else if (mComStage == 10) {
                    if (Alerts.isPositive()) {
                        aI.mDefaultAnnotation = Alerts.sIntResult;
                        // This exact entry text stands for "no default" and is stored as -1.
                        if (Alerts.sTextResult.equals("["+"[R.ic_button_empty]] < None >")) {
                            aI.mDefaultAnnotation = -1;
                        }
                        Settings.setDefaultAnnotation(aI.mDefaultAnnotation);
                        updateImageView();
                        updateButtonVisibility();
                        updateBubbleGroup(true);
                    }
                }
                break;
            case 435: // Add occlusion
                if (Alerts.isPositive()) {
                    OccludeItem mcItem = null;
                    // Stage 0 puts a new occlusion at the centre (500,500). It copies the selected
                    // item's size and style, or uses 100x100 when nothing is selected.
                    if (mComStage == 0) {
                        if (aI.selectedItem != null) {
                            final OccludeItem aItem = (OccludeItem) aI.selectedItem;
                            mcItem = aI.addOcclude(500, 500,
                                aItem.targetWidthSc, aItem.targetHeightSc, aItem.shapeColor, aItem.borderColor, aItem.fontSizeDp,
                                aItem.lineWidth, aItem.shape, false, aItem.hint);
                        } else {
                            mcItem = aI.addOcclude(500, 500, 100, 100, "", "", -1.0f, ' ', ' ',
                                false, "");
                        }
                    } else if (mComStage==2 || mComStage==3 || mComStage==4) {
                        int x, y; // scaled coordinates (0..999) of the new item
                        final OccludeItem aItem = (OccludeItem) aI.selectedItem;
                        if (mComStage == 2) {
                            // The new occlusion is placed at the selected item's target x minus
                            // half its width and target y plus half its height. For example,
                            // target (400,300) with size 200x100 gives (300,350).
                            x = aI.selectedItem.targetXSc - ((OccludeItem) aI.selectedItem).targetWidthSc / 2;
                            y = aI.selectedItem.targetYSc + ((OccludeItem) aI.selectedItem).targetHeightSc / 2;
                        } else {
                            // This converts the raw screen touch into the 0..999 image scale. For
                            // example, with imX 100, imX2 600 and rawX 350: (350-100)*1000/500 =
                            // 500.
                            x = ((int) Tools.sCurrRawX - aI.imX)*1000/(aI.imX2 - aI.imX);
                            y = ((int) Tools.sCurrRawY - aI.imY)*1000/(aI.imY2 - aI.imY);
                        }
                        x = Math.max(0, Math.min(999, x));
                        y = Math.max(0, Math.min(999, y));
                        if (aItem == null) {
                            mcItem = aI.addOcclude(x, y, 100, 100, "", "", -1.0f, ' ', ' ',
                                true, "");
                        } else {
                            mcItem = aI.addOcclude(x, y, aItem.targetWidthSc, aItem.targetHeightSc, aItem.shapeColor, aItem.borderColor,
                                aItem.fontSizeDp, aItem.lineWidth, aItem.shape, true, aItem.hint);
                        }
                        aI.directTouch = true;
                        aI.touchDownInImage = false;
                        aI.touchMode = 2;
                    }
                    // For occlusions the "closed" pair holds width and height, not a position as
                    // it does for labels at 585, so these fields mean different things depending
                    // on the item kind.
                    aI.orgDragClosedXSc = mcItem.targetWidthSc;
                    aI.orgDragClosedYSc = mcItem.targetHeightSc;
                    aI.orgDragOpenXSc = mcItem.targetXSc;
                    aI.orgDragOpenYSc = mcItem.targetYSc;
                    updateButtonVisibility();
                    updateBubbleGroup(true);
                }
                break;
            case 444: // Change Layout
                if (Alerts.isPositive()) {
                    mLayoutType = Alerts.sIntResult;
                    if (mComStage == 0) {
                        aI.setLayoutOnce(mLayoutType);
                    } else if (mLayoutType > 0) {
                        // Outside stage 0, values above 0 are shifted by 2 (1 becomes 3). The
                        // value 0 is stored unchanged.
                        mLayoutType += 2;
                    }
                    aI.mLayoutType = mLayoutType;

                    updateImageView();
                    updateButtonVisibility();
                }
                break;
            case 445: // Set Zoom
                if (Alerts.isPositive()) {
                    mIsZoomedOut = !mIsZoomedOut;
                    mAnnotateImage.setZoom(mIsZoomedOut);
                    mImageView.setImageBitmap(mAnnotateImage.draw(mImageView.getWidth(), mImageView.getHeight()));
                }
                break;
            case 446: { // Import clipboard string
                if (Alerts.isPositive()) {
                    final String clipboard = getIntent().getStringExtra("clipboard");
                    aI.addCurrentToUndoList();
                    // The first clipboard line is skipped. Without a newline, indexOf returns -1,
                    // so parsing starts at 0 and reads the whole string. An undo snapshot is taken
                    // first, so the import can be undone.
                    aI.parseInit(clipboard.substring(clipboard.indexOf("\n") + 1), aI.mPath, aI.dip);
                    mImageView.setImageBitmap(aI.draw(mImageView.getWidth(), mImageView.getHeight()));
                    updateButtonVisibility();
                }
                if (Alerts.isNonNegativeButton()) {
                    ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // clearPrimaryClip exists only from API 28 (P). Older versions overwrite the
                    // clip with empty text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        clipBoard.clearPrimaryClip();
                    else
                        clipBoard.setText("");
                }
                break;
            }
            case 449: { // Line and arrow properties
                if (mComStage == -1) {
                    final String propSpec = Alerts.sTextResult;
                    String[] keys;
                    String[] values;
                    char currPropVal = ' ';
                    int commonIdx = -1; // index of the common value
                    int titleId;
                    boolean marked;
                    final boolean perItem = Alerts.sTitle.contains("Item");
                    // The order of these tests matters. "Line Type" also contains "Line", so
                    // "Type" must be tested before "Line". Anything that matches none of them is
                    // treated as a border width.
                    if (propSpec.contains("Start")) {
                        keys = getResources().getStringArray(R.array.annotate_arrow_start_entries);
                        values = getResources().getStringArray(R.array.annotate_arrow_values);
                    } else if (propSpec.contains("End")) {
                        keys = getResources().getStringArray(R.array.annotate_arrow_end_entries);
                        values = getResources().getStringArray(R.array.annotate_arrow_values);
                    } else if (propSpec.contains("Type")) {
                        keys = getResources().getStringArray(R.array.annotate_line_type_entries);
                        values = getResources().getStringArray(R.array.annotate_line_type_values);
                    } else if (propSpec.contains("Line")) {
                        keys = getResources().getStringArray(R.array.annotate_line_width_entries);
                        values = getResources().getStringArray(R.array.annotate_line_width_values);
                    } else { // Border width
                        keys = getResources().getStringArray(R.array.annotate_border_width_entries);
                        values = getResources().getStringArray(R.array.annotate_border_width_values);
                    }
                    // In the per-item branch a later keyword match overwrites the stage and title
                    // set by an earlier one. A blank ' ' on the item means it uses the common
                    // value, which is then shown preselected and marked italic.
                    if (perItem) {
                        if (propSpec.contains("Border Width")) {
                            mComStage = 21;
                            currPropVal = aI.selectedItem.borderWidth;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mBorderWidth));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mBorderWidth;
                                marked = true;
                            } else {
                                marked = false;
                            }
                            titleId = R.string.these_border_widths_button;
                        } else {
                            currPropVal = ' ';
                            marked = false;
                            titleId = 0;
                        }
                        if (propSpec.contains("Line Width")) {
                            mComStage = 22;
                            currPropVal = aI.selectedItem.lineWidth;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mLineWidth));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mLineWidth;
                                marked = true;
                            }
                            titleId = R.string.these_line_widths_button;
                        }
                        if (propSpec.contains("Type")) {
                            mComStage = 23;
                            currPropVal = aI.selectedItem.lineType;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mLineType));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mLineType;
                                marked = true;
                            }
                            titleId = R.string.these_line_types_button;
                        }
                        if (propSpec.contains("Start")) {
                            mComStage = 24;
                            currPropVal = aI.selectedItem.arrowStart;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mArrowStart));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mArrowStart;
                                marked = true;
                            }
                            titleId = R.string.these_arrow_start_button;
                        }
                        if (propSpec.contains("End")) {
                            mComStage = 25;
                            currPropVal = aI.selectedItem.arrowEnd;
                            commonIdx = Tools.findInStrings(values, String.valueOf(aI.mArrowEnd));
                            if (currPropVal == ' ') {
                                currPropVal = aI.mArrowEnd;
                                marked = true;
                            }
                            titleId = R.string.these_arrow_end_button;
                        }
                    } else { // commonProps
                        if (propSpec.contains("Border Width")) {
                            mComStage = 11;
                            currPropVal = aI.mBorderWidth;
                            // In the common branch, marked means the value was not set locally.
                            marked = !aI.mBorderWidthSet;
                            titleId = R.string.default_border_width_button;
                        } else {
                            marked = false;
                            titleId = 0;
                        }
                        if (propSpec.contains("Line Width")) {
                            mComStage = 12;
                            currPropVal = aI.mLineWidth;
                            marked = !aI.mLineWidthSet;
                            titleId = R.string.default_line_width_button;
                        }
                        if (propSpec.contains("Type")) {
                            mComStage = 13;
                            currPropVal = aI.mLineType;
                            marked = !aI.mLineTypeSet;
                            titleId = R.string.default_line_type_button;
                        }
                        if (propSpec.contains("Start")) {
                            mComStage = 14;
                            currPropVal = aI.mArrowStart;
                            marked = !aI.mArrowStartSet;
                            titleId = R.string.default_arrow_start_button;
                        }
                        if (propSpec.contains("End")) {
                            mComStage = 15;
                            currPropVal = aI.mArrowEnd;
                            marked = !aI.mArrowEndSet;
                            titleId = R.string.default_arrow_end_button;
                        }
                    }

                    CharSequence[] trKeys = Tools.enrichHtmlText(mContext, keys, false);
                    if (titleId != 0) {
                        int currValue = Tools.findInStrings(values, String.valueOf(currPropVal));
                        // Only the per-item branch sets commonIdx, so the "(Common)" suffix
                        // appears only there. The suffix is drawn at 0.7 size.
                        if (commonIdx >= 0) { // mark the common value in the list
                            SpannableStringBuilder format;
                            int start;
                            format = new SpannableStringBuilder(trKeys[commonIdx]);
                            start = format.length();
                            format.append(perItem ? " (Common)" : " (Default)");
                            format.setSpan(new RelativeSizeSpan(0.7f), start, format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (marked) {
                                format.setSpan(new StyleSpan(Typeface.ITALIC), 0, format.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            trKeys[commonIdx] = format;
                        }
                        if (Settings.sColorDlgs) {
                            Alerts.prepareDialogPosition(mFunctionsGroup, 1,
                                    0, 4, Boolean.valueOf(mEnableContextHelp), R.style.pull_up_animation);
                        }
                        Alerts.sUseSingleSelectHighlights = true;
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(titleId), trKeys, currValue);
                    }
                } else if (mComStage == 30) {
                    // The bookmarked state is restored first, so whatever was changed while the
                    // list was open is undone before the real choice is applied.
                    aI.recallBookmarkedState();
                    if (!Alerts.isUndefined() && !Alerts.isItemUnset()) {
                        if (Alerts.isPositive()) {
                            // Posting the runnable defers reopening the properties panel until
                            // this dismiss has finished.
                            mHandler.post(runnablePropsCommon);
                        } else {
                            updateImageView();
                        }
                    }
                } else if (mComStage == 31) {
                    aI.recallBookmarkedState();
                    if (!Alerts.isUndefined() && !Alerts.isItemUnset()) {
                        if (Alerts.isPositive()) {
                            mHandler.post(runnablePropsPerItem);
                        } else {
                            updateImageView();
                        }
                    }
                } else if (mComStage == 11) {
                    if (Alerts.isPositive()) {
                        // sIntResult indexes the same values array the list was built from, and
                        // only the first character is stored.
                        aI.setBorderWidth(getResources().getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setBorderWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 12) {
                    if (Alerts.isPositive()) {
                        aI.setLineWidth(getResources().getStringArray(R.array.annotate_line_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setLineWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 13) {
                    if (Alerts.isPositive()) {
                        aI.setLineType(getResources().getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setLineType(' ');
                    }
                    updateImageView();
                } else if (mComStage == 14) {
                    if (Alerts.isPositive()) {
                        aI.setArrowStart(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setArrowStart(' ');
                    }
                    updateImageView();
                } else if (mComStage == 15) {
                    if (Alerts.isPositive()) {
                        aI.setArrowEnd(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setArrowEnd(' ');
                    }
                    updateImageView();
                } else if (mComStage == 21) {
                    if (Alerts.isPositive()
                            && !aI.setThisBorderWidth(getResources().getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResult].charAt(0))) {
                        if (mImageType == 2) {
                            aI.setThisBorderColor(null, AnnotateItem.EQ_LINE);
                        } else {
                            // This branch runs only when setThisBorderWidth returned false. A drag
                            // map (type 2) gets a border that equals the line; other types are
                            // sent to the border colour picker.
                            mComCode = 381; // Redirect to the color properties
                            mComStage = -1;
                            // 381 stage -1 reads only sTextResult and sTitle, so both must be set
                            // before the re-entry below. "Item" in the title selects the per-item
                            // branch and "Border" selects stage 22, which is this item's border
                            // colour.
                            Alerts.sTextResult = "Border";
                            Alerts.sTitle = "Border Width (per Item)";
                            onDismiss(null); // Set a border color
                            Alerts.shortToast(mContext, R.string.toast_no_border_color_set, Gravity.CENTER);
                        }
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisBorderWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 22) {
                    if (Alerts.isPositive()) {
                        aI.setThisLineWidth(getResources().getStringArray(R.array.annotate_line_width_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisLineWidth(' ');
                    }
                    updateImageView();
                } else if (mComStage == 23) {
                    if (Alerts.isPositive()) {
                        aI.setThisLineType(getResources().getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisLineType(' ');
                    }
                    updateImageView();
                } else if (mComStage == 24) {
                    if (Alerts.isPositive()) {
                        aI.setThisArrowStart(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisArrowStart(' ');
                    }
                    updateImageView();
                } else if (mComStage == 25) {
                    if (Alerts.isPositive()) {
                        aI.setThisArrowEnd(getResources().getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResult].charAt(0));
                    }
                    if (Alerts.isNeutral()) {
                        aI.setThisArrowEnd(' ');
                    }
                    updateImageView();
                }
                updateButtonVisibility();
                break;
            }
            case 450: // Use ItemStyle
                if (Alerts.isPositive()) {
                    aI.setStyle(Alerts.sTextResult);
                    updateImageView();
                    updateButtonVisibility();
                }
                break;
            case 451: // Common properties and defaults
                if (mComStage != 0) {
                    break;
                }
                // Image types 0, 1 and 2 map to the label image, occlusion image and drag map
                // defaults.
                if (Alerts.isPositive()) {
                    switch (mImageType) {
                        case 0: Settings.setDefLabelImage(aI.genDefaultString()); break;
                        case 1: Settings.setDefOccludeImage(aI.genDefaultString()); break;
                        case 2: Settings.setDefDragMap(aI.genDefaultString()); break;
                    }
                    Alerts.longToast(mContext, R.string.toast_common_saved_as_default, Gravity.CENTER);
                } else if (Alerts.isNeutral()) {
                    // An undo snapshot is taken before both reset and make-local, so either can be
                    // undone.
                    aI.addCurrentToUndoList();
                    aI.resetAllSetValues(true);
                    Alerts.longToast(mContext, R.string.toast_common_restored_from_default, Gravity.CENTER);
                } else if (Alerts.isNegative()) {
                    aI.addCurrentToUndoList();
                    aI.setAllSetValues(true);
                    Alerts.longToast(mContext, R.string.toast_common_made_local, Gravity.CENTER);
                }
                updateButtonVisibility();
                updateImageView();
                break;
            default:
                Alerts.oneButton(mContext, "OnDismiss: Com not implemented: " + mComCode, "OK");
                break;
        }
    }

}
