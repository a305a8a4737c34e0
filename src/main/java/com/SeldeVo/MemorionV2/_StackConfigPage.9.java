package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Activity page that edits the configuration of one or more stacks. mNodes[0] supplies the
 * inheritance flags that decide between ITALIC and BOLD in the summary.
 */
public class _StackConfigPage extends MemoActivity
        implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener,
        View.OnTouchListener {

    private int mHintField;
    private int mHintMode;

    /**
     * Used as an identity marker for mAudioMap: it is compared with == rather than by content.
     */
    private final int[] FLAG_AMBIGOUS_INTS;

    private boolean mIsWizOn;
    private String mNewNodeName;


    private String mThemeName;
    private String mThemeColor;
    private int mThemeScaling;
    private String mImageSize;
    private int mExtrasField;
    private int mExtrasMode;
    private int[] mAudioMap;
    private String mReadingReplacements;
    private int mEnableAutoRead;
    private String mPlaySteps;
    private int mAutoAwake;
    private int mFirstIntervals;
    private int mDefaultDiff;
    private int mEasyBonus;
    private int mIntervalMod;

    private int mCommitOrder;

    private long mFamilyStackId;
    private String mSource;
    private String mAuthor;
    private int mCreationDate;
    private int mLastUpDownloadDate;
    private String mDescription;
    private String mKeywords;
    private int mFieldN;
    private String[] mFieldNames;
    private String[] mFieldStyles;
    private String mPrefix;

    private String[] mLanguages;
    private int[] mUseMP3s;
    private String mDataFolder;

    private String[] m2ndScriptItems;

    private TextView[] mWizText, mWizInfo, mWizInfo2, mWizInfo3;
    private boolean[] mAmbigousInheritance;
    private ViewGroup[] mWizGroup;

    private boolean mShowFeatures;
    private String mFeatures;
    private String mSortConfig;

    private CardNode[] mNodes;
    private int mLearningModel, mLearningLevel, mCombinedLL;
    private int mWizMod;
    private int mDirection;
    private String mMappingName;
    private int mAnswerMode;
    private int mExtraButtonFlags;
    private String mOldNodeName;
    private String[] mNodeNames;
    private int mSelectionMode;
    String[] mWizModTexts;
    private int mVersion;

    private WebView[] mPreviews;

    // Refreshes the summary of the stack configuration, filling each info row from the
    // current settings and the inheritance flags.
    private void updateDisplay() {
        // Runs before any mNodes[0] value below is read. Throughout this method -3 (or the
        // ambiguous text) marks values that differ across the selection and is shown as
        // "ambiguous" in NORMAL. ITALIC means inherited from above, BOLD means set on this stack.
        saveToNodeDatabase("StackConfig.updateDisplay");

        String ambiguous = getString(R.string.ambiguous);
        String ambiguous_inheritance = getString(R.string.ambiguous_inheritance);
        String lang1 = mLanguages[0];
        String lang2 = mLanguages[1];
        String lang3 = mLanguages[2];
        boolean[] ambiguousInheritance = mAmbigousInheritance;

        // Mode 0 shows the single node's name, in bold once it differs from the old name. Any
        // other mode lists every selected name, dimmed and not editable.
        if (mSelectionMode == 0) {
            mWizInfo[14].setText(Tools.addIconsCurly(mContext, mNewNodeName, 0));
            mWizInfo[14].setTypeface(null, mNewNodeName.equals(mOldNodeName) ? Typeface.NORMAL : Typeface.BOLD);
        } else {
            mWizInfo[14].setText(Tools.addIconsCurly(mContext, Tools.concatStrings(mNodeNames, "\n"), 0));
            mWizInfo[14].setTypeface(null, Typeface.NORMAL);
            mWizInfo[14].setTextColor(getResources().getColor(R.color.button_text_unfocussed));
        }

        SpannableStringBuilder sb = new SpannableStringBuilder("");
        if (mIsWizOn) {
            // The digits at offsets 0, 10 and 14 of this exact text ("1", "2" and "3") are
            // overlaid with icons below, so rewording the text means moving those three offsets
            // with it.
            sb.append("1 changes 2 & 3");
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_active_small), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_active_small), 10, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ImageSpan(mContext, R.drawable.ic_wizard_passive_small), 14, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb.append("Change locally");
        }
        mWizInfo[1].setText(sb);
        mWizInfo[1].setTypeface(null, mNodes[0].isIsWizOnInherited() ? Typeface.ITALIC : Typeface.BOLD);

        // A negative mWizMod that is not part of an ambiguous selection is shown as an unknown
        // mapping.
        mWizInfo[3].setText(mWizMod >= 0 ? mWizModTexts[mWizMod]
                : mDirection == -3 ? ambiguous : getString(R.string.hint_unknown_check_mapping));
        // The direction is recomputed from the wizard mode and mapping on every refresh. Only the
        // ambiguous value -3 is kept as it is.
        if (mDirection != -3) mDirection = _StackConfigPage.this.getDirection(mWizMod, mMappingName);

        mWizInfo[4].setText(mDirection >= 0 ? getDirectionItems(false)[mDirection]
                : mDirection == -3 ? ambiguous : getString(R.string.hint_unknown_check_mapping));

        if (mFeatures.equals(ambiguous)) {
            mWizInfo[5].setText(mFeatures);

        } else {
            String featureText = "<None>";
            if (!mFeatures.isEmpty()) {
                StringBuilder sb2 = new StringBuilder("");
                if (mFeatures.contains("E")) sb2.append(", ").append(Constants.FEATURE_SHORT[0]);
                if (mFeatures.contains("L")) sb2.append(", ").append(Constants.FEATURE_SHORT[1]);
                if (mFeatures.contains("A")) sb2.append(", ").append(Constants.FEATURE_SHORT[2]);
                if (mFeatures.contains("3")) sb2.append(", ").append(Constants.FEATURE_SHORT[3]);
                if (mFeatures.contains("T")) sb2.append(", ").append(Constants.FEATURE_SHORT[4]);
                if (mFeatures.contains("C")) sb2.append(", ").append(Constants.FEATURE_SHORT[5]);
                if (mFeatures.contains("V")) sb2.append(", ").append(Constants.FEATURE_SHORT[6]);
                // Every match is prefixed with ", ", so substring(2) drops the first separator.
                // Names follow the fixed check order, not the order of the letters: "AE" shows
                // FEATURE_SHORT[0] before FEATURE_SHORT[2]. If no known letter matches, "<None>"
                // stays.
                featureText = sb2.length() > 2 ? sb2.substring(2) : featureText;
            }
            mWizInfo[5].setText(featureText);
        }
        mWizInfo[5].setTypeface(null, Typeface.NORMAL);
        mWizInfo[5].setTextColor(getResources().getColor(
                (mDirection >= 0) && !mShowFeatures ? R.color.button_text_unfocussed : R.color.config_info
        ));

        if (mWizGroup[6].getVisibility() == View.VISIBLE) {
            // Empty languages get a placeholder that depends on the wizard mode: language labels
            // for modes 3 and 4, enclosed simple labels for mode 2, "none" otherwise. Only mode 4
            // labels a third language.
            if (lang1.equals("")) lang1 = getString(mWizMod == 3 || mWizMod == 4 ? R.string.language1
                    : mWizMod == 2 ? R.string.simple_language1_enclosed : R.string.none);
            if (lang2.equals("")) lang2 = getString(mWizMod == 3 || mWizMod == 4 ? R.string.language2
                    : mWizMod == 2 ? R.string.simple_language2_enclosed : R.string.none);
            if (lang3.equals("")) lang3 = getString(mWizMod == 4 ? R.string.language3 : R.string.none);
            // The inheritance suffix is appended to the first language only, although the flag
            // covers the whole row.
            if (ambiguousInheritance[6]) lang1 += ambiguous_inheritance;

            mWizInfo[6].setText(Tools.addIconsRound(mContext, lang1, 0).insert(0, "#1: "));
            mWizInfo2[6].setText(Tools.addIconsRound(mContext, lang2, 0).insert(0, "#2: "));
            // The raw mLanguages values are checked, not lang1/lang2, which may already carry
            // placeholders or the suffix.
            mWizInfo[6].setTypeface(null, !mLanguages[0].equals(ambiguous) && !ambiguousInheritance[6] ? mNodes[0].isLanguage1Inherited() ? Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);
            mWizInfo2[6].setTypeface(null, !mLanguages[1].equals(ambiguous) && !ambiguousInheritance[6] ? mNodes[0].isLanguage2Inherited() ? Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);


            // Checked against lang2 after placeholder substitution.
            boolean canHave2ndScript = Tools.canHave2ndScript(lang2);
            boolean has2ndScript = mWizMod == 4 || mWizMod == 1
                    || mNodes[0].isMapping3rdDir() || mNodes[0].isMappingWithVerb()
                    || mNodes[0].getFeatures().contains("3");

            if (has2ndScript) {
                if (canHave2ndScript) {
                    // Split with limit -1 so empty trailing items are kept. A second-script
                    // language without one of these prefixes leaves m2ndScriptItems as it was.
                    if (lang2.startsWith("Arabic")) m2ndScriptItems = getString(R.string.arabic_scripts).split("//", -1);
                    else if (lang2.startsWith("Chinese")) m2ndScriptItems = getString(R.string.chinese_scripts).split("//", -1);
                    else if (lang2.startsWith("Hindi")) m2ndScriptItems = getString(R.string.hindi_scripts).split("//", -1);
                    else if (lang2.startsWith("Korean")) m2ndScriptItems = getString(R.string.korean_scripts).split("//", -1);
                    else if (lang2.startsWith("Nepali")) m2ndScriptItems = getString(R.string.nepali_scripts).split("//", -1);
                    else if (lang2.startsWith("Russian")) m2ndScriptItems = getString(R.string.russian_scripts).split("//", -1);
                    else if (lang2.startsWith("Serbian")) m2ndScriptItems = getString(R.string.serbian_scripts).split("//", -1);
                } else m2ndScriptItems = ("<None>, " + Settings.sPreferredLanguages + ", <Show All>").split(", ", -1);
                mWizInfo3[6].setVisibility(View.VISIBLE);
                mWizInfo3[7].setVisibility(View.VISIBLE);
            } else {
                mWizInfo3[6].setText(R.string.none);
                mWizInfo3[6].setVisibility(View.GONE);
                mWizInfo3[7].setVisibility(View.GONE);
            }

            // Depends on the visibility set just above, so the third-language row follows
            // has2ndScript.
            if (mWizInfo3[6].getVisibility() == View.VISIBLE) {
                mWizInfo3[6].setText(Tools.addIconsRound(mContext, lang3.equals("") ? getString(
                        R.string.none) : lang3,
                        0).insert(0, "#3: "));
                mWizInfo3[6].setTypeface(null, !mLanguages[2].equals(ambiguous) &&
                        !ambiguousInheritance[6] ? mNodes[0].isLanguage3Inherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);
            }

            // Only updated while the language group is visible.
            if (mWizGroup[7].getVisibility() == View.VISIBLE) {
                mWizInfo[7].setText(mUseMP3s[0] == -3 ? ambiguous :
                        has2ndScript ? " Use MP3s" : " Use MP3 Voice");
                mWizInfo2[7].setText(mUseMP3s[1] == -3 ? ambiguous :
                        has2ndScript ? " Use MP3s" : " Use MP3 Voice");
                mWizInfo3[7].setText(mUseMP3s[2] == -3 ? ambiguous : " Use MP3s");

                // Ticked only when MP3 use is on and a voice exists for that row's language text.
                mWizInfo[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[0] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang1) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                mWizInfo2[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[1] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang2) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                mWizInfo3[7].setCompoundDrawablesWithIntrinsicBounds(mUseMP3s[2] == 1 &&
                        Tools.isMP3VoiceAvailable(getResources(), lang3) ? R.drawable.btn_check_on :
                        R.drawable.btn_check_off, 0, 0, 0);
                // All three rows take their style from the one shared isUseMP3sInherited flag.
                mWizInfo[7].setTypeface(null, mUseMP3s[0] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
                mWizInfo2[7].setTypeface(null, mUseMP3s[1] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
                mWizInfo3[7].setTypeface(null, mUseMP3s[2] == -3 ? Typeface.NORMAL :
                        mNodes[0].isUseMP3sInherited() ? Typeface.ITALIC : Typeface.BOLD);
            }
        }

        StringBuilder fieldNamesSb = new StringBuilder();
        // Each entry starts with a newline that is removed below. For example "Front" and "Back"
        // become "#1: Front\n#2: Back". With no fields the row shows ambiguous.
        for (int f = 0; f < mFieldN; f++)
            fieldNamesSb.append("\n#").append(f + 1).append(": ").append(mFieldNames[f].replace('\n', ' '));
        if (mFieldN > 0) {
            fieldNamesSb.delete(0, 1);
            // ITALIC only when both the field names and the fields-to-show are inherited.
            mWizInfo[8].setTypeface(null, ambiguousInheritance[8] ? Typeface.NORMAL :
                    mNodes[0].isFieldNamesInherited() && mNodes[0].isFieldsToShowInherited() ? Typeface.ITALIC : Typeface.BOLD);
        } else {
            fieldNamesSb = new StringBuilder(ambiguous);
            mWizInfo[8].setTypeface(null, Typeface.NORMAL);
        }
        if (ambiguousInheritance[8]) fieldNamesSb.append(ambiguous_inheritance);
        mWizInfo[8].setText(Tools.addIconsCurly(mContext, fieldNamesSb.toString(), 0));

        if (mWizGroup[10].getVisibility() == View.VISIBLE) {
            String sortConfig = mSortConfig;
            if (!sortConfig.equals(ambiguous)) {
                // Placeholders exist only for Field1..Field8, so mFieldN must not exceed 8 here.
                String[] fields = "Field1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t", -1);
                for (int f = 0; f < mFieldN; f++) sortConfig = sortConfig.replace(fields[f], mFieldNames[f]);
                // Order matters: embedded newlines become spaces before ";" becomes a newline, so
                // the only line breaks left are the entry separators. For example
                // "Field1=ASC;Field2=DESC" with fields "Front" and "Back" becomes "Front <asc
                // text>" and "Back <desc text>" on two lines.
                sortConfig = sortConfig.replace("\n", " ").replace(";", "\n").replace("=", " ")
                        .replace("ASC", CardTopNode.mContext.getString(R.string.sort_asc))
                        .replace("NONE", CardTopNode.mContext.getString(R.string.sort_none))
                        .replace("DESC", CardTopNode.mContext.getString(R.string.sort_desc));
            }
            // With no fields the sort text is replaced by the ambiguous-field-count message.
            if (mFieldN > 0) {
                mWizInfo[10].setTypeface(null, (sortConfig.equals(ambiguous) || ambiguousInheritance[10]) ?
                        Typeface.NORMAL : mNodes[0].isSortConfigInherited() ?
                        Typeface.ITALIC : Typeface.BOLD);
            } else {
                sortConfig = getString(R.string.n_fields_ambiguous);
                mWizInfo[10].setTypeface(null, Typeface.NORMAL);
            }
            if (ambiguousInheritance[10]) sortConfig += ambiguous_inheritance;
            mWizInfo[10].setText(Tools.addIconsCurly(mContext, sortConfig, 0));
        }

        if (mWizGroup[31].getVisibility() == View.VISIBLE) {
            long fid = mFamilyStackId;
            StringBuilder sb2 = new StringBuilder();
            // Family ids -3, 0 and 1 are status codes. Any other id lists the sibling nodes
            // sharing that id, each after a newline that substring(1) removes. If no sibling
            // matches, "no family stacks" is shown.
            if (fid == -3) {
                sb2.append("\n").append(ambiguous);
            } else if (fid == 0) {
                sb2.append("\n").append(getString(R.string.family_stacks_undefined));
            } else if (fid == 1) {
                sb2.append("\n").append(getString(R.string.no_family_stacks));
            } else {
                CardNode node = mNodes[0];
                for (final String nodename: node.getParent().getNodeNames(0, 0, node.getName()))
                    if (node.getParent().getNode(nodename).getFamilyStackId() == node.getFamilyStackId())
                        sb2.append("\n").append(nodename);
            }
            if (sb2.length() > 0) {
                mWizInfo[31].setText(Tools.addIconsCurly(mContext, sb2.substring(1), 0));
            } else mWizInfo[31].setText(getString(R.string.no_family_stacks));
            mWizInfo[31].setTypeface(null, Typeface.NORMAL);
        }

        if (mNodes[0].useCustomMapping())
            mWizInfo[20].setText("[Local: " + mMappingName + "]");
        else mWizInfo[20].setText(mMappingName);
        mWizInfo[20].setTypeface(null, Typeface.NORMAL);

        // It may contain both prefixes as prefix1/&/prefix2
        String[] prefixes = mPrefix.split("/&/", -1);
        // Without the separator, the value is replaced by two empty prefixes, so prefixes[1]
        // always exists. For example "Q:/&/A:" gives "Q:" and "A:", while "Q:" alone shows both as
        // empty.
        if (prefixes.length < 2) prefixes = "/&/".split("/&/", -1);
        mWizInfo[13].setText(Tools.addIconsCurly(mContext, "Q: " + prefixes[0] +
                (ambiguousInheritance[13] ? ambiguous_inheritance : ""), 0));
        mWizInfo[13].setTypeface(null, (mPrefix.equals(ambiguous) || ambiguousInheritance[13]) ?
                Typeface.NORMAL : mNodes[0].isPrefixInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        mWizInfo2[13].setText(Tools.addIconsCurly(mContext, "A: " + prefixes[1], 0));
        mWizInfo2[13].setTypeface(null, (mPrefix.equals(ambiguous) || ambiguousInheritance[13]) ?
                Typeface.NORMAL : mNodes[0].isPrefixInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        mWizInfo[17].setText(mThemeName + (ambiguousInheritance[17] ? ambiguous_inheritance : ""));
        mWizInfo[17].setTypeface(null, (mThemeName.equals(ambiguous) || ambiguousInheritance[17]) ?
                Typeface.NORMAL : mNodes[0].isThemeNameInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        mWizInfo[18].setText(mThemeColor + (ambiguousInheritance[18] ? ambiguous_inheritance : ""));
        mWizInfo[18].setTypeface(null, (mThemeColor.equals(ambiguous) || ambiguousInheritance[18]) ?
                Typeface.NORMAL : mNodes[0].isThemeColorInherited() ?
                Typeface.ITALIC : Typeface.BOLD);
        // A negative scaling marks an ambiguous value.
        mWizInfo[19].setText((mThemeScaling >= 0 ? mThemeScaling + "% of Normal" : ambiguous) + (ambiguousInheritance[19] ? ambiguous_inheritance : ""));
        mWizInfo[19].setTypeface(null, (mThemeScaling < 0 || ambiguousInheritance[19]) ?
                Typeface.NORMAL : mNodes[0].isThemeScalingInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        final String[] imageResizeValues = getResources().getStringArray(R.array.image_rescale_values);
        final String[] imageResizeItems = getResources().getStringArray(R.array.image_rescale_items);
        int index = Tools.findInStrings(imageResizeValues, mImageSize);
        String title = index < 0 ? ambiguous : imageResizeItems[index];
        if (ambiguousInheritance[16]) title += (ambiguousInheritance[16] ? ambiguous_inheritance : "");
        mWizInfo[16].setText(title);
        mWizInfo[16].setTypeface(null, (mImageSize.equals(ambiguous) || ambiguousInheritance[16]) ?
                Typeface.NORMAL : mNodes[0].isImageSizeInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        if (mWizGroup[9].getVisibility() == View.VISIBLE) {
            SpannableStringBuilder stylesSb = new SpannableStringBuilder();
            for (int f = 0; f < mFieldN; f++) {
                // Spans are set over the length the text has at that moment and are exclusive at
                // both ends, so characters appended later fall outside them. The 'r' arrow gets no
                // size span but does get the b/i/u/m spans set after it. The L/C/R/J markers fall
                // outside every span.
                SpannableStringBuilder sb2 = new SpannableStringBuilder("#").append(String.valueOf(f + 1));
                if (!mFieldStyles[f].isEmpty()) {
                    if (mFieldStyles[f].indexOf('G') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(1.5f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('g') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(1.28f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('s') >= 0)
                        sb2.setSpan(new RelativeSizeSpan(0.80f), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('r') >= 0)
                        sb2.append("\u21D0"); // Arrows pointing left
                    if (mFieldStyles[f].indexOf('b') >= 0)
                        sb2.setSpan(new StyleSpan(Typeface.BOLD), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('i') >= 0)
                        sb2.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('u') >= 0)
                        sb2.setSpan(new UnderlineSpan(), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('m') >= 0)
                        sb2.setSpan(new BackgroundColorSpan(Color.YELLOW), 0, sb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (mFieldStyles[f].indexOf('L') >= 0)
                        sb2.append("\u21E4");
                    if (mFieldStyles[f].indexOf('C') >= 0)
                        sb2.append("\u27F7");
                    if (mFieldStyles[f].indexOf('R') >= 0)
                        sb2.append("\u21E5");
                    if (mFieldStyles[f].indexOf('J') >= 0)
                        sb2.append("\u21B9");
                }
                stylesSb.append(", ").append(sb2);
            }
            if (mFieldN > 0) {
                // Removes the leading ", " of the first entry.
                stylesSb.delete(0, 2);
                mWizInfo[9].setTypeface(null, ambiguousInheritance[9] ? Typeface.NORMAL :
                        mNodes[0].isFieldStylesInherited() ? Typeface.ITALIC : Typeface.BOLD);
            } else {
                stylesSb = new SpannableStringBuilder(getString(R.string.n_fields_ambiguous));
                mWizInfo[9].setTypeface(null, Typeface.NORMAL);
            }
            if (ambiguousInheritance[9]) stylesSb.append(ambiguous_inheritance);
            mWizInfo[9].setText(stylesSb);
        }

        if (Settings.isExpertMode) {
            String folder = mDataFolder.equals(ambiguous) ? ambiguous : "/Memorion" + mDataFolder;
            if (ambiguousInheritance[15]) folder += (ambiguousInheritance[15] ? ambiguous_inheritance : "");
            mWizInfo[15].setText(folder);
            mWizInfo[15].setTypeface(null, (mDataFolder.equals(ambiguous) || ambiguousInheritance[15]) ?
                    Typeface.NORMAL : mNodes[0].isDataFolderInherited() ?
                    Typeface.ITALIC : Typeface.BOLD);
        }

        int field = mHintField;
        // The disabled label is appended after the last field name, so an index one past the
        // fields still resolves. Indexes of 8 and above are shown without a "#n: " prefix.
        String[] fieldNames = Tools.appendStrings(mNodes[0].getFieldNames(), getString(R.string.disabled_label));
        SpannableStringBuilder sbHint = new SpannableStringBuilder();
        if (field < 0) {
            sbHint.append(ambiguous);
        } else {
            sbHint.append((field < 8 ? "#" + (field + 1) + ": " : "") +
                    fieldNames[field].replace("\n", " "));
            sbHint.setSpan(new StyleSpan(ambiguousInheritance[21] ? Typeface.NORMAL :
                    mNodes[0].isHintFieldInherited() ? Typeface.ITALIC : Typeface.BOLD), 0, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Marks where the mode text starts, so the mode spans below cover only that part.
        int len = sbHint.length();

        field = mHintMode;
        if (field < 0) {
            sbHint.append("\nMode: ").append(ambiguous);
        } else if ((mHintField < 0 || mHintField >= 8) && mNodes[0].isHintModeInherited()) {
            // don't append the following if not defined and inherited from a missing field
        } else {
            // Modes above 3 are clamped to the fourth entry; for example a mode of 5 shows entry
            // 3.
            sbHint.append("\nMode: ").append(getResources().getStringArray(R.array.hint_mode_entries)[Math.min(field, 3)]);
        }
        if (sbHint.length() > len) {
            // At this point field holds mHintMode, not mHintField.
            sbHint.setSpan(new StyleSpan(field < 0 || ambiguousInheritance[21] ? Typeface.NORMAL :
                    mNodes[0].isHintModeInherited() ? Typeface.ITALIC : Typeface.BOLD), len, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbHint.setSpan(new RelativeSizeSpan(0.9f), len, sbHint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (ambiguousInheritance[21]) sbHint.append(ambiguous_inheritance);
        mWizInfo[21].setText(sbHint);

        field = mExtrasField;
        fieldNames = Tools.appendStrings(mNodes[0].getFieldNames(), getString(R.string.disabled_label));
        SpannableStringBuilder sbExtras = new SpannableStringBuilder();
        if (field < 0) {
            sbExtras.append(ambiguous);
        } else {
            sbExtras.append((field < 8 ? "#" + (field + 1) + ": " : "") +
                    fieldNames[field].replace("\n", " "));
            sbExtras.setSpan(new StyleSpan(ambiguousInheritance[22] ? Typeface.NORMAL :
                    mNodes[0].isExtrasFieldInherited() ? Typeface.ITALIC : Typeface.BOLD), 0, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        len = sbExtras.length();

        field = mExtrasMode;
        if (field < 0) {
            sbExtras.append("\nMode: ").append(ambiguous);
        } else if ((mExtrasField < 0 || mExtrasField >= 8) && mNodes[0].isExtrasModeInherited()) {
            // don't append the following if not defined and inherited from a missing field
        } else {
            // Modes above 3 are clamped to the fourth entry, as for hints.
            sbExtras.append("\nMode: ").append(getResources().getStringArray(R.array.extras_mode_entries)[Math.min(field, 3)]);
        }
        if (sbExtras.length() > len) {
            // At this point field holds mExtrasMode, not mExtrasField.
            sbExtras.setSpan(new StyleSpan(field < 0 || ambiguousInheritance[22] ? Typeface.NORMAL :
                    mNodes[0].isExtrasModeInherited() ? Typeface.ITALIC : Typeface.BOLD), len, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbExtras.setSpan(new RelativeSizeSpan(0.9f), len, sbExtras.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (ambiguousInheritance[22]) sbExtras.append(ambiguous_inheritance);
        mWizInfo[22].setText(sbExtras);

        // This is a reference comparison with the FLAG_AMBIGOUS_INTS array, not a content
        // comparison: only that very array counts as ambiguous. An empty map shows as disabled.
        // Tabs become line breaks only after embedded newlines have become spaces, so each map
        // entry stays on one line.
        String audioMapText = mAudioMap == FLAG_AMBIGOUS_INTS ? ambiguous :
                mAudioMap.length == 0 ? getString(R.string.disabled_label) :
                        Tools.concatStrings(getAudioMap(Tools.appendStrings(mNodes[0].getFieldNames(), "<Unchanged>"), mAudioMap, false), "\t")
                                .replace("\n", " ").replace("\t", "\n");
        if (ambiguousInheritance[23]) audioMapText += ambiguous_inheritance;
        mWizInfo[23].setText(audioMapText);
        mWizInfo[23].setTypeface(null, mAudioMap == null ? Typeface.NORMAL :
                ambiguousInheritance[23] ? Typeface.NORMAL :
                        mNodes[0].isAudioMapInherited() ? Typeface.ITALIC : Typeface.BOLD);

        String readingReplacementsText = !mReadingReplacements.isEmpty() ? "Adding " +
                (Tools.countOccurrences(mReadingReplacements, '\n') + 1) +
                (mNodes[0].isReadingReplacementsInherited() ?
                        " replacements from a stack above" : " replacements defined in this stack") :
                "Replacements set in Preferences";
        if (ambiguousInheritance[24]) readingReplacementsText += ambiguous_inheritance;
        mWizInfo[24].setText(readingReplacementsText);
        mWizInfo[24].setTypeface(null, ambiguousInheritance[24] ? Typeface.NORMAL :
                mNodes[0].isReadingReplacementsInherited() ? Typeface.ITALIC : Typeface.BOLD);

        // Entry i of enable_auto_read_entries stands for the value i - 1. A value of -1 selects
        // entry 0, which then shows the global auto-read state in angle brackets. The ambiguous
        // value -3 gives index -2 and is shown as ambiguous.
        int autoReadIndex = mEnableAutoRead + 1;
        String[] autoReadItems = getResources().getStringArray(R.array.enable_auto_read_entries);
        String enableAutoReadText = autoReadIndex < 0 ? ambiguous : autoReadItems[autoReadIndex];
        // Side effect on global settings: an out-of-range TTS mode is reset to 1 before it is used
        // as an index below.
        if (Settings.sTtsMode > getResources().getStringArray(R.array.tts_mode_entries).length - 1)
            Settings.setTtsMode(1);
        // Add the modes in <...> behind the selected auto play mode
        enableAutoReadText = autoReadIndex != 0 ? enableAutoReadText :
                "<" + enableAutoReadText + ": " + (Settings.sEnableAutoRead ?
                        "Enabled, " + getResources().getStringArray(R.array.tts_mode_entries)[
                                Settings.sTtsMode].replace(" (Default)", "") : "Disabled") + ">";
        mWizInfo[38].setText(enableAutoReadText);
        mWizInfo[38].setTypeface(null, mEnableAutoRead == -3 ? Typeface.NORMAL :
                mNodes[0].isEnableAutoReadsInherited() ? Typeface.ITALIC : Typeface.BOLD);

        final String[] answerModeItems = getResources().getStringArray(R.array.answer_mode_short_entries);
        SpannableStringBuilder sb2 = new SpannableStringBuilder(
                (mAnswerMode >= 0 ? answerModeItems[mAnswerMode] : ambiguous) +
                (ambiguousInheritance[12] ? ambiguous_inheritance : ""));
        // Button flags are added only when the text equals the first answer mode exactly, so an
        // appended inheritance suffix suppresses them.
        if (sb2.toString().equals(answerModeItems[0])) {
            if (mExtraButtonFlags != -3) {
                CharSequence sb2flags = Alerts.buildOptionsString(mContext, mExtraButtonFlags,
                        mNodes[0].isExtraButtonFlagsInherited(), Color.rgb(234, 192, 96), true, false);
                // Flags longer than 3 characters go on their own indented line, except for the top
                // node.
                if (sb2flags.length() > 3 && !(mNodes[0] instanceof CardTopNode)) sb2.append("\n  ");
                sb2.append(" (").append(sb2flags).append(")");
            } else sb2.append(" ").append(ambiguous);
        }
        mWizInfo[12].setText(Tools.enrichText(mContext, sb2, true));
        mWizInfo[12].setTypeface(null, mAnswerMode < 0 || ambiguousInheritance[12]
                ? Typeface.NORMAL : mNodes[0].isAnswerModeInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String action = Tools.expandPlaySteps(mNodes[0].getPlaySteps());
        // Inherited play steps get an HTML note, so the result is parsed with Html.fromHtml.
        action = mPlaySteps.equals(ambiguous) ? ambiguous :
                mNodes[0].isPlayStepsInherited() ?
                        action + "<br/><small>(Inherited from Preferences)</small>"
                        : action;
        if (ambiguousInheritance[37]) action += ambiguous_inheritance;
        mWizInfo[37].setText(Html.fromHtml(action));
        mWizInfo[37].setTypeface(null, !mPlaySteps.equals(ambiguous) && !ambiguousInheritance[37] ?
                mNodes[0].isPlayStepsInherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);

        // The label depends on whether a learning model is set (greater than 0).
        mWizText[11].setText(mLearningModel > 0 ? R.string.auto_awake_text : R.string.auto_commit_text);
        setAutoInfo(mWizInfo[11], mNodes[0], mAutoAwake);

        String[] intervalsValues = getResources().getStringArray(R.array.first_intervals_values);
        String[] intervalsItems = getResources().getStringArray(R.array.first_intervals_entries);
        index = Tools.findInStrings(intervalsValues, String.valueOf(mFirstIntervals));
        mWizInfo[25].setText((index < 0 ? ambiguous : intervalsItems[index].replace(" (Default)", "")) +
                (ambiguousInheritance[25] ? ambiguous_inheritance : ""));
        mWizInfo[25].setTypeface(null, mFirstIntervals < 0 || ambiguousInheritance[25] ?
                Typeface.NORMAL : mNodes[0].isFirstIntervalsInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] diffValues = getResources().getStringArray(R.array.default_diff_values);
        String[] diffItems = getResources().getStringArray(R.array.default_diff_entries);
        index = Tools.findInStrings(diffValues, String.valueOf(mDefaultDiff));
        mWizInfo[26].setText((index < 0 ? ambiguous : diffItems[index]) +
                (ambiguousInheritance[26] ? ambiguous_inheritance : ""));
        mWizInfo[26].setTypeface(null, mDefaultDiff < 0 || ambiguousInheritance[26] ?
                Typeface.NORMAL : mNodes[0].isDefaultDiffInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] bonusValues = getResources().getStringArray(R.array.easy_bonus_values);
        String[] bonusItems = getResources().getStringArray(R.array.easy_bonus_entries);
        index = Tools.findInStrings(bonusValues, String.valueOf(mEasyBonus));
        mWizInfo[27].setText((index < 0 ? ambiguous : bonusItems[index]) +
                (ambiguousInheritance[27] ? ambiguous_inheritance : ""));
        mWizInfo[27].setTypeface(null, mEasyBonus < 0 || ambiguousInheritance[27] ?
                Typeface.NORMAL : mNodes[0].isEasyBonusInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        String[] modValues = getResources().getStringArray(R.array.interval_mod_values);
        String[] modItems = getResources().getStringArray(R.array.interval_mod_entries);
        index = Tools.findInStrings(modValues, String.valueOf(mIntervalMod));
        mWizInfo[28].setText((index < 0 ? ambiguous : modItems[index]) +
                (ambiguousInheritance[28] ? ambiguous_inheritance : ""));
        mWizInfo[28].setTypeface(null, mIntervalMod < 0 || ambiguousInheritance[28] ?
                Typeface.NORMAL : mNodes[0].isIntervalModInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        final boolean isLanguageStack = mNodes[0].isLanguageStack();
        SpannableStringBuilder sb3 = new SpannableStringBuilder(
                getLearningLevelText(mContext, mLearningLevel, mCombinedLL, isLanguageStack));
        // The learning-level text must contain ": " followed later by a newline. The bold or
        // italic span runs from after ": " up to the first newline, and everything after that
        // newline is shown at 0.8 size.
        int start = sb3.toString().indexOf(": ");
        int end = sb3.toString().indexOf("\n");
        if (mLearningLevel != -3)
            sb3.setSpan(new StyleSpan(ambiguousInheritance[29] ? Typeface.NORMAL :
                            mNodes[0].isLearningLevelInherited() ? Typeface.ITALIC : Typeface.BOLD),
                    start + 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb3.setSpan(new RelativeSizeSpan(0.8f), end, sb3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (ambiguousInheritance[29]) sb3.append(ambiguous_inheritance);
        mWizInfo[29].setText(sb3);

        // An inherited commit order shows the global Settings.sCommitOrder entry. A local value is
        // clamped at 0 so the ambiguous -3 cannot index the array; the next step then replaces the
        // text with the ambiguous label anyway.
        action = getResources().getStringArray(R.array.commit_order_entries)[
                mNodes[0].isCommitOrderInherited() ? Settings.sCommitOrder :
                        Math.max(0, mCommitOrder)].replace(" (Default)", "");
        action = mCommitOrder == -3 ? ambiguous : mNodes[0].isCommitOrderInherited() ?
                action + "<br/><small>(Inherited from Preferences)</small>" : action;
        if (ambiguousInheritance[30]) action += ambiguous_inheritance;
        mWizInfo[30].setText(Html.fromHtml(action));
        mWizInfo[30].setTypeface(null, mCommitOrder == -3 || ambiguousInheritance[30]
                ? Typeface.NORMAL : mNodes[0].isCommitOrderInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        // Source is a short code, and both "VX" and "VXA" map to Verbix. Unknown codes show
        // "<Unknown Source>".
        action = mSource.equals("") ? "<Undefined>" :
                mSource.equals("LW") ? "LanguageAssistant" :
                        mSource.equals("DL") ? "DecaleonAssistant" :
                                mSource.equals("MT") ? "MemTab file" :
                                        mSource.equals("SH") ? "Shared file" :
                                                mSource.equals("WD") ? "MS Word" :
                                                        mSource.equals("EX") ? "MS Excel" :
                                                                mSource.equals("QZ") ? "Quizlet" :
                                                                        mSource.equals("MR") ? "Memrise" :
                                                                                mSource.equals("DC") ? "Decks" :
                                                                                        mSource.equals("RC") ? "Reverso" :
                                                                                                mSource.equals("AM") ? "AnyMemo" :
                                                                                                        mSource.equals("AN") ? "Anki" :
                                                                                                                mSource.equals("VX") || mSource.equals("VXA") ? "Verbix" :
                                                                                                                        mSource.equals("CL") ? "Clipboard" :
                                                                                                                                mSource.equals("LB") ? "Memorion Library" :
                                                                                                                                        mSource.equals("TX") ? "Text file" :
                                                                                                                                                mSource.equals("SF") ? "On device" :
                                                                                                                                                        mSource.equals("SM") ? "SuperMemo for PalmOS" :
                                                                                                                                                                mSource.equals("SS") ? "StudyStack" :
                                                                                                                                                                        "<Unknown Source>";
        mWizInfo[32].setText(action);
        mWizInfo[32].setTypeface(null, Typeface.NORMAL);
        mWizInfo[32].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        action = mAuthor.equals("") ? "<Undefined>" : mAuthor;
        mWizInfo[33].setText(action);
        mWizInfo[33].setTypeface(null, Typeface.NORMAL);
        mWizInfo[33].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        action = mCreationDate == 0 ? "<Undefined>" : Card.toDateString(mCreationDate);
        mWizInfo[34].setText(action);
        mWizInfo[34].setTypeface(null, Typeface.NORMAL);
        mWizInfo[34].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        // The sign encodes the direction: positive means downloaded, negative means uploaded, and
        // the date comes from the absolute value. 0 means undefined, and -3 (ambiguous) shows no
        // date and no version.
        action = mLastUpDownloadDate == 0 ? "<Undefined>" :
                mLastUpDownloadDate == -3 ? "" :
                        Card.toDateString(Math.abs(mLastUpDownloadDate));
        action += mLastUpDownloadDate != -3 ?
                " (v" + mVersion + ")" : "";
        mWizText[35].setText(mLastUpDownloadDate > 0 ? "Downloaded" :
                mLastUpDownloadDate < 0 ? "Uploaded" : "Up/Downloaded");
        mWizInfo[35].setText(action);
        mWizInfo[35].setTypeface(null, Typeface.NORMAL);
        mWizInfo[35].setTextColor(getResources().getColor(R.color.button_text_unfocussed));

        // The description is parsed as HTML, so the placeholder is written with entities to
        // survive Html.fromHtml. Text over 200 characters or with more than 3 newlines is wrapped
        // in small.
        action = mDescription.equals("") ? "&lt;Undefined&gt;" : mDescription;
        action = action.length() > 200 || Tools.countOccurrences(action, "\n") > 3 ?
                "<small>" + action + "</small>" : action;
        mWizInfo[2].setSingleLine(false);

        if (ambiguousInheritance[2]) action += ambiguous_inheritance;
        // Newlines are turned into <br> before parsing because HTML rendering drops raw newlines.
        mWizInfo[2].setText(Tools.addIconsCurly(mContext, new SpannableStringBuilder(Html.fromHtml(action.replace("\n", "<br>"))), 0));
        // Any closing tag, including the small wrapper added above, keeps the typeface NORMAL so
        // the markup's own styling is not overridden.
        mWizInfo[2].setTypeface(null, (mDescription.equals(ambiguous) || ambiguousInheritance[2] || action.contains("</")) ?
                Typeface.NORMAL : mNodes[0].isDescriptionInherited() ?
                Typeface.ITALIC : Typeface.BOLD);

        action = mKeywords.equals("") ? "<Undefined>" : mKeywords;
        if (ambiguousInheritance[36]) action += ambiguous_inheritance;
        mWizInfo[36].setText(Tools.addIconsCurly(mContext, action, 0));
        mWizInfo[36].setTypeface(null, !mKeywords.equals(ambiguous) && !ambiguousInheritance[36] ?
                mNodes[0].isKeywordsInherited() ?
                        Typeface.ITALIC : Typeface.BOLD : Typeface.NORMAL);

        // Previews are reloaded only once the second preview view exists.
        if (mPreviews[1] != null) loadPreviews();
    }
}
