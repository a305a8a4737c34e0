package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {

    private AnnotateImage mAnnotateImage;
    private ViewGroup mFunctionsGroup;

    private int mImageType;

    private int mComCode;
    private int mComStage;

    private boolean mEnableContextHelp;
    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public boolean onLongClick(View v)
    {
        Tools.logProg("_AnnotateImagePage.onLongClick", this, v);

        long currentTime = SystemClock.elapsedRealtime();
        // The 600 ms window is measured against a static shared timestamp, so a click anywhere
        // that updates Settings.sLastClickTime also suppresses this long click.
        if (currentTime - Settings.sLastClickTime < 600)     // Ignore clicks that follow too closely
            return true;
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        // While context help is enabled, a long press only shows help for the pressed view and
        // never changes the annotation.
        if (mEnableContextHelp)
        {
            showContextHelp(v.getId());
            return true;
        }

        // A null selection sends changes to the defaults through the plain setters; otherwise the
        // setThis setters change the selected item.
        AnnotateItem mode = mAnnotateImage.selectedItem;
        switch (v.getId())
        {
            case R.id.shape_button:
                if (mode == null)
                    mAnnotateImage.setShape(' ');
                else
                    mAnnotateImage.setThisShape(' ');
                updateButtonVisibility();
                updateImageView();
                return true;

            case R.id.color_button:
                if (mode != null)
                {
                    mAnnotateImage.setThisShapeColor(null);
                    mAnnotateImage.setThisBorderColor(null, null);
                    mAnnotateImage.setThisTextColor(null);
                    mAnnotateImage.setThisLineColor(null);
                }
                else
                {
                    mAnnotateImage.setShapeColor(null);
                    mAnnotateImage.setTextColor(null);
                    mAnnotateImage.setLineColor(null);
                    mAnnotateImage.setBorderColor(null, null);
                    mAnnotateImage.setBackgroundColor(null);
                    mAnnotateImage.setHighlightColor(null);
                }
                updateButtonVisibility();
                updateImageView();
                return true;

            case R.id.line_props_button:
                if (mode == null)
                {
                    mAnnotateImage.setLineWidth(' ');
                    mAnnotateImage.setBorderWidth(' ');
                    mAnnotateImage.setArrowStart(' ');
                    mAnnotateImage.setArrowEnd(' ');
                    mAnnotateImage.setLineType(' ');
                }
                else
                {
                    mAnnotateImage.setThisLineWidth(' ');
                    mAnnotateImage.setThisBorderWidth(' ');
                    mAnnotateImage.setThisArrowStart(' ');
                    mAnnotateImage.setThisArrowEnd(' ');
                    mAnnotateImage.setThisLineType(' ');
                    // The line parameter is cleared only for a selected item; the defaults have no
                    // matching call.
                    mAnnotateImage.setThisLineParam(0);
                }
                updateButtonVisibility();
                updateImageView();
                return true;

            // This case breaks instead of returning, so the long click is reported as not handled
            // even after the dismissal runs.
            case R.id.title_image:
                mComCode = 141;
                // mComCode must be set before onDismiss(null), which runs here with no dialog.
                onDismiss(null);
                break;

            case R.id.add_button:
                // Only image type 0 opens the dialog; other types still consume the long press.
                if (mImageType == 0)
                {
                    mComCode = 434;
                    mComStage = 10;
                    String[] entries = getResources().getStringArray(R.array.annotate_item_entries);
                    if (Settings.notExpertMode)
                        entries = Tools.removeLastString(entries);
                    // "None" is appended after the non-expert trim, so it is always the last
                    // entry, e.g. 5 entries trimmed to 4, then index 4 is "None".
                    entries = Tools.appendStrings(entries, "[[R.ic_button_empty]] < None >");
                    CharSequence[] contentText = Tools.enrichHtmlText(mContext, entries, false);
                    if (Settings.sColorDlgs)
                        Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);
                    Alerts.sUseSingleSelectHighlights = true;

                    // The last entry ("None") stands for no default annotation
                    int defAnnotation = mAnnotateImage.mDefaultAnnotation;
                    if (defAnnotation == -1)
                        defAnnotation = entries.length - 1;
                    Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Default Annotation", contentText, defAnnotation);
                }
                return true;

            case R.id.icon_button:
                if (mode != null)
                    mAnnotateImage.setThisIcon("");
                updateButtonVisibility();
                updateImageView();
                return true;

            case R.id.font_size_button:
                if (mode != null)
                    mAnnotateImage.setThisFontSize(-1);
                else
                    mAnnotateImage.setFontSize(-1);
                updateButtonVisibility();
                updateImageView();
                return true;

            case R.id.cloze_button:
                if (mode == null)
                {
                    mComCode = 302;
                    // The stage tells apart no selection (0 or 1 by image type), a multi-selection
                    // (20) and a single item (30).
                    mComStage = (mImageType == 0) ? 0 : 1;
                    onDismiss(null);
                }
                else if (mAnnotateImage.mMultiSel.size() > 1)
                {
                    mComCode = 302;
                    mComStage = 20;
                    onDismiss(null);
                }
                else
                {
                    mComCode = 302;
                    mComStage = 30;
                    onDismiss(null);
                }
                return true;
        }
        // Other views return false, so the long click is left unconsumed.
        return false;
    }

}
