package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import java.util.regex.Matcher;

/******************************************************************************************
 * This is the "Stack Configuration" page, allowing you to change the properties of a
 * stack, like the direction, mapping, etc.
 ******************************************************************************************/
public class _StackConfigPage extends MemoActivity implements View.OnClickListener,
                                                              View.OnLongClickListener,
                                                              DialogInterface.OnDismissListener,
                                                              View.OnTouchListener
{

    /**
     * mComCode names the pending action and mComStage the step within it; both are read when a
     * dialog is dismissed.
     */
    private int                mSubNodeIdx, mComStage, mComCode, mWizMod;
    private int                nNodesToConfig, mFieldN;
    /**
     * mCartoonIdx indexes mCartoonTexts and always stays below its length.
     */
    private int                mCartoonIdx, mDirection;
    private CardDatabase       mDatabase;
    private View               mLastViewClicked;
    private CardNode[]         mNodes;         // Nodes being configured
    private DialogInterface.OnDismissListener mOnDismissListener;
    private String             mNewNodeName, mOldNodeName, mThemeColor, mDescription;
    private int                mThemeScaling, mDefaultDiff, mEasyBonus;
    private int                mIntervalMod, mFirstIntervals;
    private boolean            mIsWizOn, mEnableContextHelp, mShowFeatures;
    /**
     * mOldConfigs is indexed like mNodes and used by the revert button; mChangedAutoNodes is empty
     * when no outside node's auto value was changed.
     */
    private String             mOldConfigs[], mChangedAutoNodes;
    private CardTopNode        mTopNode;
    private int[]              mPrefLink;
    private TextView           mTitleView;         // Text view of the title
    private CharSequence[]     mCartoonTexts;

    /**
     * Handles every tap on the page. Most branches add an undo entry first, set mComCode (and
     * often mComStage), then either open a dialog whose dismissal goes to mOnDismissListener or
     * call onDismiss(null) to continue at once. Top-node checks return before anything changes.
     */
    @Override
    public void onClick(View vv)
    {
        Tools.logProg("PStackConfig.onClick", this, vv);
        String[]                pStringArray;
        CharSequence[]          pSeqs;


        // This first section is to detect whether to ignore the click, if the previous
        // click was less than 0.6 seconds ago.
        if (SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600)
            return;
        Settings.sLastClickTime = SystemClock.elapsedRealtime();
        // In context-help mode the click only shows help and returns before mLastViewClicked is
        // set, so no setting changes.
        if (mEnableContextHelp)  // Context help: one click will give help
        {
            showContextHelp(vv);
            // Each action code is set before its dialog is opened or onDismiss(null) is called, so
            // the dismiss path can tell which action ended. The numeric values must match what
            // onDismiss expects.
            mComCode = 134;    // ************** Remember ****************** //
            return;
        }
        mLastViewClicked = vv;
        switch (vv.getId())
        {
            case R.id.stack_type_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 140;    // *************** Remember **************** //
                pStringArray = getResources().getStringArray(R.array.wizard_modifier_entries);
                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.stack_type_label,
                        pStringArray);
                break;
            case R.id.node_name_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // Renaming needs exactly one node. The suggestions list comes from the parent, so
                // this relies on the first node having a parent, which checkIsTopNode is expected
                // to guard.
                if (nNodesToConfig == 1)    {
                    mComCode = 137;  // ********** Remember ******** //
                    String[] nodeOldNamesArray = mNodes[0].getParent().getNodeNames(0, 0, mOldNodeName);
                    Tools.setIconAndFlagListInAlerts(mActivity);
                    Alerts.editAndSelectPage(mActivity, 1, true, R.string.node_name_text,
                            getString(R.string.change_name_of, mNewNodeName),
                            mNewNodeName, 1, true, nodeOldNamesArray, R.string.add_name_button,
                            0, true, true, true, false, R.string.node_name_group_help, 0);
                }
                else    Alerts.oneButton(mContext, R.string.warn_no_rename_in_multi_select);
                break;
            case R.id.data_folder_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 52;    // ******* Remember ****** //
                Alerts.fileSelector(mActivity, R.string.title_browse_to_data_folder,
                        mNodes[0].getDataFolderFull(), "", 17, false, true, 3);
                break;
            case R.id.direction_group:
                mComCode = 220; // ******** Remember ******** //
                addCurrentToUndoList();
                // A negative mWizMod means the custom stack type, where the direction can't be
                // changed here and only a warning is shown.
                if (mWizMod >= 0)
                {  // Custom stack type doesn't allow custom mapping
                    // Stage 1 is used when the first node has no committed cards or no direct
                    // total; otherwise stage 0.
                    mComStage = mNodes[0].getnCommitted(null) <= 0 ||
                            mNodes[0].getnTotalDirect() <= 0 ? 1 : 0;
                    onDismiss(null);
                }
                else    Alerts.oneButton(mContext,
                        R.string.warn_for_custom_stack_type_change_dir_w_mapping);
                break;
            case R.id.mapping_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 221;    // ******* Remember ****** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field_styles_group:
                addCurrentToUndoList();
                // Field styles need a field count above zero first.
                if (mFieldN > 0)    {
                    mComCode = 182;    // *** Remember **** //
                    mComStage = 0;
                    onDismiss(null);
                }
                else
                    Alerts.oneButton(mContext, R.string.warn_first_set_ambiguous_n_fields);
                break;
            case R.id.field_names_group:
                addCurrentToUndoList();
                genFieldNamesDialog();
                break;
            case R.id.sort_order_group:
                addCurrentToUndoList();
                genSortAndOrderDialog();
                break;
            case R.id.wiz_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mIsWizOn = !mIsWizOn;
                mNodes[0].setIsWizOn(mIsWizOn);
                setGroupVisibility();
                break;
            case R.id.auto_awake_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                genAutoAwakeDialog();
                break;
            case R.id.default_diff_group:
                // While the first context help for learning intervals is showing, the click ends
                // here, before any undo entry or dialog.
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 260;    // ********** Remember ********* //
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.default_diff_entries));
                String[] pStringsDefault = getResources().
                        getStringArray(R.array.default_diff_values);
                CardNode parentDiffNode = mNodes[0].getParent();
                CardNode parentDiffNodeOrSelf = parentDiffNode == null ? mNodes[0] : parentDiffNode;
                int parentDifficulty = parentDiffNodeOrSelf.getDefaultDiff();
                // Slot 0 comes from the prepended empty string and is replaced by the parent's
                // entry (or this node's own when it has no parent), with " (Default)" removed. The
                // "+ 1" skips that prepended slot.
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf(parentDifficulty)) + 1].replace(" (Default)", "");
                pSeqs = addInherit(pStringArray);
                // A node value of -1 means inherited and selects entry 0; any other value selects
                // its entry shifted by one.
                int idx = mNodes[0].mDefaultDiff == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mDefaultDiff)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.default_diff_text, pSeqs, idx);
                break;
            case R.id.interval_mod_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 262;    // ********* Remember ******* //
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.interval_mod_entries));
                String[] pStrings = getResources().getStringArray(R.array.interval_mod_values);
                CardNode parentNode = mNodes[0].getParent();
                // The same layout as the default difficulty list: slot 0 is the inherited entry,
                // and real entries start at 1.
                pStringArray[0] = pStringArray[Tools.findInStrings(pStrings,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getIntervalMod())) + 1].replace(" (Default)", "");
                pSeqs = addInherit(pStringArray);
                idx = mNodes[0].mIntervalMod == -1 ? 0 : Tools.findInStrings(
                        pStrings, String.valueOf(mIntervalMod)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.interval_mod_text, pSeqs, idx);
                break;
            case R.id.easy_bonus_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 261;    // ********** Remember ********* //
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.easy_bonus_entries));
                pStringsDefault = getResources().getStringArray(R.array.easy_bonus_values);
                parentNode = mNodes[0].getParent();
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getEasyBonus())) + 1].replace(" (Default)",
                        "");
                pSeqs = addInherit(pStringArray);
                idx = mNodes[0].mEasyBonus == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mEasyBonus)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.easy_bonus_text, pSeqs, idx);
                break;
            case R.id.first_intervals_group:
                if (isShowingInitialContextHelp(vv, R.string.change_learning_intervals_help,
                        116))
                    break;
                addCurrentToUndoList();
                mComCode = 320;    // ********** Remember ********* //
                pStringArray = Tools.appendStrings("",
                        getResources().getStringArray(R.array.first_intervals_entries));
                pStringsDefault = getResources().getStringArray(R.array.first_intervals_values);
                parentNode = mNodes[0].getParent();
                pStringArray[0] = pStringArray[Tools.findInStrings(pStringsDefault,
                        String.valueOf((parentNode == null ? mNodes[0] :
                                parentNode).getFirstIntervals())) + 1].replace(" (Default)",
                        "");
                pSeqs = addInherit(pStringArray);
                idx = mNodes[0].mFirstIntervals == -1 ? 0 : Tools.findInStrings(
                        pStringsDefault, String.valueOf(mFirstIntervals)) + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.first_intervals_text, pSeqs, idx);
                break;
            case R.id.image_size_group:
                addCurrentToUndoList();
                if (checkIsTopNode())
                    return;
                genImageRescalingDialog();
                break;
            case R.id.info:
            case R.id.info2:
            case R.id.info3:
            case R.id.text:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // mSubNodeIdx chooses which sub-node the following dialog edits; plain "info" and
                // "text" both use 0.
                switch (vv.getId())    {
                    case R.id.info2:
                        mSubNodeIdx = 1;
                        break;
                    case R.id.info3:
                        mSubNodeIdx = 2;
                        break;
                    case R.id.text:
                        mSubNodeIdx = 0;
                        break;
                    default:
                        mSubNodeIdx = 0;
                        break;
                }
                // The view tag must hold an Integer, since the unboxing cast throws on any other
                // or null tag. Tags other than 6, 7 and 13 do nothing.
                switch ((int) vv.getTag())    {
                    case 6:
                        genLanguageDialog(mSubNodeIdx);
                        break;
                    case 7:
                        genUseMP3sDialog(mSubNodeIdx);
                        break;
                    case 13:
                        genPrefixDialog(mSubNodeIdx);
                        break;
                }
                break;
            case R.id.color_group:
                addCurrentToUndoList();
                mComCode = 138;    // ********* Remember ********* //
                pSeqs = Tools.genThemeColorTexts(mContext, "");
                CardNode pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                pSeqs = Tools.appendCharSequences(
                        pSeqs[Tools.findInStrings(Constants.THEME_COLOR_NAMES,
                                pNode.getThemeColor())], pSeqs);
                pSeqs[0] = addInherit(pSeqs[0]);
                idx = mNodes[0].mThemeColor.isEmpty() ? 0 : 1 + Tools.findInStrings(
                        Constants.THEME_COLOR_NAMES, mThemeColor);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.title_select_theme_color, pSeqs, idx);
                break;
            case R.id.font_size_group:
                addCurrentToUndoList();
                mComCode = 139;    // ******* Remember ********** //
                String[] nameString = Constants.THEME_SCALING_NAMES.clone();
                pNode = mNodes[0].getParent();
                // Entry 0 shows the parent's scaling as a percentage, for example "120% ",
                // followed by the named scalings; -1 selects it.
                pSeqs = addInherit(Tools.appendStrings((pNode == null ?
                        mNodes[0] : pNode).getThemeScaling() + "% ", nameString));
                idx = mNodes[0].mThemeScaling == -1 ? 0 :
                        (1 + Tools.findInInts(Constants.THEME_SCALINGS, mThemeScaling));
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.title_select_theme_scale, pSeqs, idx);
                break;
            case R.id.features_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                // The features dialog is blocked only when mDirection is not negative and the
                // features are hidden.
                if (mDirection >= 0 && !mShowFeatures)
                {  // Only for custom stack type, when feature is hidden
                    Alerts.oneButton(mContext,
                            R.string.warn_features_are_only_visible_for_custom_stack_type);
                }
                else
                {
                    mComCode = 229;    // ******* Remember ********** //
                    mComStage = 0;
                    onDismiss(null);
                }
                break;
            case R.id.revert_button:
                if (hasAnythingChanged())
                {
                    // mOldConfigs holds one saved string per configured node, in the same order as
                    // mNodes, so each node is restored from its own snapshot.
                    for (int idx1 = 0; idx1 < nNodesToConfig; idx1++)
                        mNodes[idx1].analyseSavedString(mOldConfigs[idx1]);
                    if (!mChangedAutoNodes.equals(""))
                    {
                        // Change back the auto property of all nodes out of the current stack
                        String[] pAutoNodes = mChangedAutoNodes.split("\n", -1);
                        for (int idx2 = 0; idx2 < pAutoNodes.length; idx2++)
                        {
                            String[] pParts = pAutoNodes[idx2].split("\t", -1);
                            CardNode pNode2 = mTopNode.getNode(pParts[0].split("/"));
                            pNode2.setAuto(Integer.parseInt(pParts[1]));
                        }
                    }
                    // The restored node values are copied into the local fields before the display
                    // is refreshed; otherwise updateDisplay would show the values from before the
                    // revert.
                    readNodeVarToLocal();
                    updateDisplay();
                    Alerts.shortToast(mContext, R.string.toast_reverted_to_original);
                }
                else
                    Alerts.shortToast(mContext, getString(R.string.toast_nothing_to_revert));
                break;
            case R.id.description_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                Matcher matcher = Constants.WEB_ANCHOR_PATTERN.matcher(mDescription);
                // Only the first web anchor in the description is used. A link ending in "/" is
                // reported as invalid, and the description editor opens instead of a browser.
                if (matcher.find())
                {
                    if (FileIo.hasNetworkConnection(mContext))
                    {
                        if (matcher.group(1).endsWith("/"))
                        {
                            Alerts.shortToast(mContext, R.string.toast_internet_link_invalid);
                            mComCode = 219;  // *** Remember this! Then confirm and put code in onDismiss ***//
                            mComStage = 0;
                            onDismiss(null);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(matcher.group(1)));
                            mContext.startActivity(intent);
                        }
                    }
                    else    Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
                }
                else
                {
                    // A description without a link opens the editor directly.
                    mComCode = 219;  // *** Remember this! Then confirm and put code in onDismiss ***//
                    mComStage = 0;
                    onDismiss(null);
                }
                break;
            case R.id.help_button:
                setEnableContextHelp(true, true);
                break;
            case R.id.preview_back:
            case R.id.preview_front:
                Alerts.showContextHelp(this, this, R.string.preview_cardview_help);
                break;
            case R.id.title_view:    // **** Lets the user pick a level of the current stack's path,
                // including the top level
                Alerts.sAnimationId = R.style.action_animation;
                mComCode = 170;  // *** Remember this! Then confirm and put code in onDismiss ***//
                String[] nodeNameElements = mNodes[0].getFullNameElements();
                // Each deeper level is indented two more spaces than the one above. The 28-space
                // pad covers path elements up to index 15; element 0, the top level, gets no
                // prefix.
                for (int idx3 = 1; idx3 < nodeNameElements.length; idx3++)
                    nodeNameElements[idx3] = "                            ".substring(0, 2 * (idx3 - 1)) +
                            "└─ " + nodeNameElements[idx3];
                // The dialog opens with the current node's level selected, so a plain confirm
                // leaves the level unchanged.
                Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level,
                        nodeNameElements, mNodes[0].getNodeLevel());
                break;
            case R.id.hint_field_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 283;  // ************** Remember ****************** //
                mComStage = 0;
                pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                int fieldTmp = pNode.getHintField();
                int modeTmp = pNode.getHintMode();
                pStringArray = new String[2];
                // A field value of 8 is shown as disabled, and any other value indexes the field
                // names. The parent's mode indexes the mode entries unclamped, so it must stay
                // inside that array.
                pStringArray[0] = (fieldTmp == 8 ? getString(R.string.disabled_label) :
                        mNodes[0].getFieldNames()[fieldTmp]) + ", " +
                        getResources().getStringArray(R.array.hint_mode_entries)[modeTmp];
                pStringArray[1] = getString(R.string.disabled_label);
                pStringArray = Tools.appendStrings(pStringArray, mNodes[0].getFieldNames());
                // Selection index: -1 (inherited) gives 0, field 8 (shown as disabled) gives 1,
                // and any other field f gives 2 + f. For example, field 3 gives index 5.
                idx = mNodes[0].mHintField == -1 ? 0 : (mNodes[0].getHintField() ==
                        8 ? 1 : 2 + mNodes[0].getHintField());
                SpannableStringBuilder buffer = new SpannableStringBuilder(
                        getString(R.string.hint_field_text));
                int length = buffer.length();
                // The mode line in the title is clamped to entry 0 or 1, so every higher hint mode
                // shows entry 1.
                buffer.append("\n(Mode: " + getResources().getStringArray(
                        R.array.hint_mode_entries)[Math.min(mNodes[0].getHintMode(), 1)] + ")");
                buffer.setSpan(new RelativeSizeSpan(0.9f), length, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs = addInherit(pStringArray);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, buffer, pSeqs, idx, 0,
                        R.string.ok_button, R.string.hint_mode_button, R.string.cancel_button);
                // Note: "OK" and "hint Mode" buttons
                break;
            case R.id.extras_field_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 353;  // ************** Remember ****************** //
                mComStage = 0;
                pNode = mNodes[0].getParent();
                if (pNode == null)
                    pNode = mNodes[0];
                fieldTmp = pNode.getExtrasField();
                modeTmp = pNode.getExtrasMode();
                pStringArray = new String[2];
                pStringArray[0] = (fieldTmp == 8 ? getString(R.string.disabled_label) :
                        mNodes[0].getFieldNames()[fieldTmp]) + ", " +
                        getResources().getStringArray(R.array.extras_mode_entries)[modeTmp];
                pStringArray[1] = getString(R.string.disabled_label);
                pStringArray = Tools.appendStrings(pStringArray, mNodes[0].getFieldNames());
                // Same index mapping as for the hint field: -1 gives 0, 8 gives 1, and field f
                // gives 2 + f.
                idx = mNodes[0].mExtrasField == -1 ? 0 : (mNodes[0].getExtrasField() ==
                        8 ? 1 : 2 + mNodes[0].getExtrasField());
                buffer = new SpannableStringBuilder(
                        getString(R.string.extras_field_text));
                length = buffer.length();
                // The mode line is clamped to entries 0 to 3, so every higher extras mode shows
                // entry 3.
                buffer.append("\n(Mode: " + getResources().getStringArray(
                        R.array.extras_mode_entries)[Math.min(mNodes[0].getExtrasMode(), 3)] + ")");
                buffer.setSpan(new RelativeSizeSpan(0.9f), length, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs = addInherit(pStringArray);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, buffer, pSeqs, idx, 0,
                        R.string.ok_button, R.string.extras_mode_button, R.string.cancel_button);
                // Note: "OK" and "extras Mode" buttons
                break;
            case R.id.keywords_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 295;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.reading_replacements_group:
                addCurrentToUndoList();
                // The tap position from the last touch-down decides between the preference
                // shortcut and the normal dialog. The undo entry has already been added either
                // way.
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        // Request code 8 is used for all preference shortcuts on this page; the
                        // mPrefLink index selects the property that page shows.
                        intent1.putExtra("showThisProperty", getString(mPrefLink[24]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                }
                else
                {
                    if (checkIsTopNode())
                        return;
                    mComCode = 296;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.audio_map_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 264;  // ************** Remember ****************** //
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.languages_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mSubNodeIdx = 0;
                genLanguageDialog(mSubNodeIdx);
                break;
            case R.id.play_steps_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        intent1.putExtra("showThisProperty", getString(mPrefLink[37]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                    else    Alerts.longToast(mContext, R.string.toast_android_to_old);
                }
                else
                {
                    mComCode = 286;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.enable_auto_read_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        intent1.putExtra("showThisProperty", getString(mPrefLink[38]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }

                }
                else
                {
                    if (checkIsTopNode())
                        return;
                    mComCode = 425;  // ************** Remember ****************** //
                    mComStage = 1;
                    onDismiss(null);
                }
                break;
            case R.id.tip_button:
                // The tip bubble group is only started on screens taller than 2.5 inches.
                if (Tools.sScreenHeightInInch > 2.5f)
                    initBubbleGroup();
                break;
            case R.id.plots_text:    // **** Cycles the cartoon texts, or offers to hide them
                if (Tools.sDownPosX < 80)    {
                    // A tap on the left part cycles the cartoon texts and wraps to the first after
                    // the last.
                    mCartoonIdx = (mCartoonIdx + 1) % mCartoonTexts.length;
                    mBubbleTextSwitcher.
                            setText(Tools.enrichText(mContext, mCartoonTexts[mCartoonIdx], !Tools.sIsPhablet));
                }
                else
                {
                    // The question about hiding is asked only when a mapping direction is defined
                    // or the mapping is named "Undefined"; otherwise the bubble is just hidden.
                    if (mNodes[0].isMappingDirDefined() || mNodes[0].getMappingName().equals("Undefined"))    {
                        mTitleView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        mComCode = 259;  // ************** Remember ****************** //
                        Alerts.threeButtons(mContext, mOnDismissListener,
                                R.string.question_hide_smiley_man, R.string.hide_this_button,
                                R.string.hide_most_button, R.string.cancel_button);
                    }
                    else    mBubbleGroup.setVisibility(View.GONE);
                }
                break;
            case R.id.undo_button:
                if (!undoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
                break;
            case R.id.redo_button:
                if (!redoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
                break;
            case R.id.node_button:
                Alerts.sAnimationId = R.style.action_animation;
                mComCode = 170;  // *** Remember this! Then confirm and put code in onDismiss ***//
                // Same level picker as the title view; the same padding limit applies.
                nodeNameElements = mNodes[0].getFullNameElements();
                for (int idx2 = 1; idx2 < nodeNameElements.length; idx2++)
                    nodeNameElements[idx2] = "                            ".substring(0, 2 * (idx2 - 1)) +
                            "└─ " + nodeNameElements[idx2];
                Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level,
                        nodeNameElements, mNodes[0].getNodeLevel());
                break;
            case R.id.inherit_button:
                mComCode = 223;  // *** Remember this! Then confirm and put code in onDismiss ***//
                addCurrentToUndoList();
                // Nodes with sub-nodes get a third, propagate choice. A node without a parent gets
                // 0 in place of the OK label.
                if (mNodes[0].getnSubNodes() > 0)
                    Alerts.threeButtons(mContext, mOnDismissListener,
                            getText(R.string.title_use_inheritance),
                            new SpannableStringBuilder(getText(R.string.sum_use_inheritance)).
                                    append(getText(R.string.sum_use_inheritance_add_on)).
                                    append(getText(R.string.sum_use_inheritance_details)),
                            mNodes[0].getParent() == null ? 0 : R.string.ok_button,
                            R.string.propagate_button, R.string.cancel_button);
                else    Alerts.twoButtons(mContext, mOnDismissListener,
                        getString(R.string.title_use_inheritance),
                        new SpannableStringBuilder(getText(R.string.sum_use_inheritance)).
                                append(getText(R.string.sum_use_inheritance_details)),
                        R.string.ok_button, R.string.cancel_button);
                break;
            // The clipboard text is read before anything is written, because the current
            // configuration then overwrites the clipboard. Reading after that write would apply
            // this stack's own configuration back to it and lose the swapped-in one.
            case R.id.swap_button:
                String pStr = mDatabase.getConfigFromClipBoard();
                addCurrentToUndoList();
                if (pStr.equals(""))
                    Alerts.oneButton(mContext, R.string.hint_clipboard_for_configurations_is_empty);
                else
                {
                    mDatabase.writeConfigFromClipBoard(mNodes[0].generateSaveString(false));
                    mNodes[0].analyseSavedString(pStr, true);
                    readNodeVarToLocal();
                    updateDisplay();
                    Alerts.shortToast(mContext, R.string.toast_config_swapped_with_clipboard);
                }

                break;
            case R.id.copy_button:
                // Copy overwrites the configuration clipboard without adding an undo entry, since
                // the node is not changed.
                mDatabase.writeConfigFromClipBoard(mNodes[0].generateSaveString(false));
                Alerts.shortToast(mContext, R.string.toast_config_copied_to_clipboard);
                break;
            case R.id.paste_button:
                String pTmp = mDatabase.getConfigFromClipBoard();
                addCurrentToUndoList();
                // An empty configuration clipboard only warns. The undo entry was already added
                // just before.
                if (pTmp.equals(""))
                    Alerts.oneButton(mContext, R.string.hint_clipboard_for_configurations_is_empty);
                else
                {
                    mComCode = 22;  // *** Remember this! Then confirm and put code in onDismiss ***//
                    Alerts.selectionDialog(mContext, mOnDismissListener,
                            R.string.title_paste_from_clipboard,
                            getResources().getStringArray(R.array.paste_entries));
                }
                break;
            case R.id.faq_button:
                _SearchHelpPage.gotoSearchHelp(this, mNodes[0], "PStackConfig", 4,
                        Constants.FAQS_EXPERT_CONFIG, false);
                break;
            case R.id.author_group:
            case R.id.creation_date_group:
            case R.id.source_group:
                Alerts.shortToast(mContext, R.string.toast_cannot_be_changed, Gravity.TOP);
                break;
            case R.id.title_image:    // Click on the logo goes back
                onBackPressed();
                break;
            case R.id.answer_mode_group:
                addCurrentToUndoList();
                mComCode = 306;  // ************** Remember ****************** //
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.cardedit:
                Alerts.showContextHelp(this, this, R.string.preview_cardedit_help);
                break;
            case R.id.commit_order_group:
                addCurrentToUndoList();
                if (Tools.sDownPosX > 80 && Tools.sDownPosY < 50)
                {
                    // Shortcut: a tap in the top area opens the matching item on the
                    // preference page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        Tools.logLineNumber("PStackConfig");
                        Intent intent1 = new Intent(this, _PrefPage.class);
                        intent1.putExtra("showThisProperty", getString(mPrefLink[30]));
                        intent1.putExtra("fullPath", mNodes[0].getFullName());
                        startActivityForResult(intent1, 8);
                    }
                    // A tap in the top area never falls through to the dialog, even on Android
                    // versions before O, where nothing happens.
                    break;
                }
                mComCode = 341;  // ************** Remember ****************** //
                pStringArray = getResources().getStringArray(R.array.commit_order_entries);
                // Entry 0 reflects the global commit order from Settings, not the parent node,
                // with a second line naming that source.
                pSeqs = Tools.stringsToSeqs(Tools.appendStrings(
                        pStringArray[Settings.sCommitOrder].replace(" (Default)", "") +
                                "\n<Inherited from Preferences/LearnMode>", pStringArray));
                // The inherited entry is italic, with its second line smaller
                buffer = new SpannableStringBuilder(pSeqs[0]);
                buffer.setSpan(new StyleSpan(Typeface.ITALIC), 0, buffer.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The newline always exists because it is appended just above, so the smaller size
                // covers exactly the second line.
                buffer.setSpan(new RelativeSizeSpan(0.8f), buffer.toString().indexOf("\n"),
                        buffer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                pSeqs[0] = buffer;
                // The direct commit order is shifted by one for the prepended inherited entry, so
                // -1 selects entry 0.
                idx = mNodes[0].getCommitOrderDirect() + 1;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        R.string.commit_order_text, pSeqs, idx);
                break;
            case R.id.family_stacks_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 277;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.learning_level_group:
                if (checkIsTopNode())
                    return;
                addCurrentToUndoList();
                mComCode = 338;  // ************** Remember ****************** //
                mComStage = 0;
                boolean isLanguageStack = mNodes[0].isLanguageStack();
                pStringArray = getResources().getStringArray(isLanguageStack
                        ? R.array.language_learning_level_resort_w_icons_entries
                        : R.array.learning_level_resort_w_icons_entries);
                pStringArray = Tools.appendStrings(
                        new String[]{"", "[[R.ic_button_ll_0]] No Learning Level set"}, pStringArray);
                pNode = mNodes[0].getParent();
                int learningLevel = (pNode == null ? mNodes[0] : pNode).getLearningLevel();
                // Index of the highest set bit of the learning level, or -1 if none is set
                pStringArray[0] = pStringArray[(learningLevel == 0 ? -1 :
                        31 - Integer.numberOfLeadingZeros(learningLevel)) + 2];
                pSeqs = Tools.enrichHtmlText(mContext, pStringArray, false);
                pSeqs[0] = addInherit(pSeqs[0]);
                // Entries 2, 5, 8 and 11 (every third item from the first real level) are drawn
                // 1.2 times larger.
                for (int idx4 = 2; idx4 < 12; idx4 += 3)
                {
                    buffer = new SpannableStringBuilder(pSeqs[idx4]);
                    buffer.setSpan(new RelativeSizeSpan(1.2f), 0, buffer.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pSeqs[idx4] = buffer;
                }
                learningLevel = mNodes[0].getLearningLevel();
                // The node's own level is mapped the same way, but a node field of -1 selects the
                // inherited entry 0 instead.
                idx = learningLevel == 0 ? -1 : 31 - Integer.numberOfLeadingZeros(learningLevel);
                idx = mNodes[0].mLearningLevel == -1 ? 0 : idx + 2;
                // The action code is also passed to this dialog as an argument, and it has only a
                // cancel button label.
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                        getString(R.string.title_set_stack_learning_level), pSeqs, idx, mComCode,
                        0, 0, R.string.cancel_button);
                break;
            case R.id.theme_group:
                addCurrentToUndoList();
                mComCode = 123;  // ************** Remember ****************** //
                mComStage = 0;
                onDismiss(null);
                break;
            default:
                Alerts.oneButton(mContext, R.string.info_under_construction);
                break;
        }
    }

}
