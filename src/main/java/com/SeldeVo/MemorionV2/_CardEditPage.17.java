package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Card edit page. It builds per-card change lists with diff and merge colouring, swaps field
 * decorations between edit form and preview form on focus changes, and renders an HTML preview.
 */
public class _CardEditPage extends MemoActivity
        implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, Animation.AnimationListener,
        DialogInterface.OnDismissListener,
        View.OnTouchListener, View.OnFocusChangeListener, RecognitionListener {

    private CardNode mNode;
    /**
     * Both arrays hold 8 slots per card. Field i of card m sits at m * 8 + i, so card 2, field 3
     * is slot 19.
     */
    private String[] mTargetUnchanged;
    private String[] mTargetChanged;
    private int mCardMode;
    private Boolean mDeleteClozeCardWithOutClozeIdx;
    private Boolean mMoveSelEnd;

    private ClickableSpan mTextBlockClickable;

    private ClickableSpan mYouTubeClickable;

    private TextView mTitleView;
    private String mTitle;
    private int mOriginalTextIdx;
    private Card mCard;

    private EditText[] mFieldEdits;

    private boolean mIgnoreFocusChange;

    private boolean mIgnoreWordType;

    private boolean mKeyboardVisible;

    private BitSet mCardChangeFlags;
    private boolean mShowConfirmationDlg;
    /**
     * Each "All" list and its plain counterpart are parallel: one index is one row. mSeqs and
     * friends list only changed entries; the "All" lists list every field that is non-empty
     * somewhere.
     */
    ArrayList<CharSequence> mSeqsAll;
    ArrayList<CharSequence> mSeqs;
    ArrayList<Integer> mIdxsAll;
    ArrayList<Integer> mIdxs;
    ArrayList<Integer> mDependsAll;
    ArrayList<Integer> mDepends;
    ArrayList<Boolean> mChecksAll;
    ArrayList<Boolean> mChecks;
    ArrayList<Integer> mBgsAll;
    ArrayList<Integer> mBgs;

    private int mSelIdx;
    private boolean mLargeWidth;
    private String[] mPreviewData;

    private WebView[] mPreview;

    private ViewGroup mPreviewGroup;
    private ViewGroup mAddVoiceGroup;
    private int mBottomExtraGroupVisibleId;

    final Handler mHandler;

    /**
     * Appends the header and field rows of card masterIdx to both row lists and fills its 8 target
     * slots. The pending flags make sure each card header is added at most once per list.
     */
    private void updateTargetAppend(int mergeMode, final String[] uniseDefaults, final String[] unisedContents,
                                    String[] masterFields, CardNode node, int masterIdx, boolean mode, boolean yes) {
        int LIGHT_GREEN = Color.rgb(150, 255, 150);
        int MED_GREEN = Color.rgb(100, 255, 100);
        int DARK_GREEN = Color.rgb(0, 80, 0);

        int LIGHT_BLUE = Color.rgb(200, 200, 255);
        int MED_BLUE = Color.rgb(150, 150, 255);
        int DARK_BLUE = Color.rgb(0, 0, 128);

        int LIGHT_PURPLE = Color.rgb(255, 150, 255);
        int MED_PURPLE = Color.rgb(255, 100, 255);
        int DARK_PURPLE = Color.rgb(64, 0, 64);

        int LIGHT_RED = Color.rgb(255, 150, 150);
        int MED_RED = Color.rgb(255, 100, 100);
        int DARK_RED = Color.rgb(128, 0, 0);

        // colors for fields taken over without merging
        int colorDark = DARK_GREEN;
        // Modes 0 and 1 use blue with a dark blue text colour. Modes 3 and 4 use green. Any other
        // mode passes 0 for all three colours.
        int colorLight = LIGHT_BLUE;
        int colorMed = MED_BLUE;

        if (mergeMode != 0 && mergeMode != 1) {
            if (mergeMode != 3 && mergeMode != 4) {
                colorLight = 0;
                colorMed = 0;
                colorDark = 0;
            } else {
                colorLight = LIGHT_GREEN;
                colorMed = MED_GREEN;
            }
        } else {
            colorDark = DARK_BLUE;
        }

        DiffMatchPatch dmp = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> diffsMore;
        String name = mergeMode == 3 ? "This Card" : node.getName();
        SpannableStringBuilder last = null;
        SpannableStringBuilder seq;
        SpannableStringBuilder seqAll;
        int lastIdxAll = 0;
        int lastIdx = 0;
        boolean allEmpty = true;
        boolean headerPending = true;
        boolean changedAdded = false;
        boolean headerAllPending = true;
        boolean fieldAllAdded = false;
        for (int i = 0; i < 8; i++) {
            // merge
            int finalIdx = masterIdx * 8 + i;
            // Both targets start as the master value. A field skipped below keeps it unchanged.
            mTargetUnchanged[finalIdx] = masterFields[i];
            mTargetChanged[finalIdx] = masterFields[i];
            boolean deleteField = false;
            if (mNode.isClozeNode()) {
                // This sets change flag 0 before the flag test below, so the cleared first field
                // still goes through the diff branch.
                if (i == 0 && masterIdx == 0 &&
                        mDeleteClozeCardWithOutClozeIdx != null && mDeleteClozeCardWithOutClozeIdx &&
                        unisedContents[1].equals("")) {
                    // delete first field of first card when no fill in first blank yet
                    mTargetChanged[finalIdx] = "";
                    mCardChangeFlags.set(0);
                    deleteField = true;
                }
                // For every card but the first, field 1 is skipped entirely: no target change, no
                // row, and no effect on allEmpty.
                if (i == 1 && masterIdx != 0) continue;
            }
            String header = node.getFieldNames()[i];
            boolean merged = false;

            // compare & merge
            if (mCardChangeFlags.get(i)) {
                // The diff runs from defaults to the new content, which is "" when the field is
                // being deleted.
                diffsMore = dmp.diff_main(uniseDefaults[i], deleteField ? "" : unisedContents[i]);
                dmp.diff_cleanupSemantic(diffsMore);
                if (masterFields[i].equals(uniseDefaults[i])) {
                    // master unchanged; just take slave
                    seq = dmp.diff_prettySpannable(diffsMore, colorDark, colorLight, colorMed, true);
                    seqAll = dmp.diff_prettySpannable(diffsMore, colorDark, colorLight, colorMed, false);
                    // no merging
                    mTargetChanged[finalIdx] = unisedContents[i];
                } else if (!unisedContents[i].equals(masterFields[i])) {
                    // Both changed differently --> patch master with override
                    // leads to slave target with possible merge conflicts
                    Object[] results = dmp.patch_apply(dmp.patch_make(uniseDefaults[i], diffsMore), masterFields[i]);
                    // patch_apply returns the patched text and one success flag per patch. Any
                    // false flag makes the result a conflict.
                    boolean allApplied = true;
                    for (boolean b : (boolean[]) results[1]) {
                        allApplied &= b;
                    }
                    String targetWithConflictMarks = (String) results[0];
                    // This must run before the overwrite below. At this point the slot still holds
                    // the master value, or "" when the field is being deleted. True means patching
                    // left that value untouched.
                    boolean mergesUnchanged = targetWithConflictMarks.equals(mTargetChanged[finalIdx]);
                    mTargetChanged[finalIdx] = targetWithConflictMarks;
                    // The display is re-diffed against the master rather than the defaults, so the
                    // rows show what the merge changes in the master.
                    diffsMore = dmp.diff_main(masterFields[i], targetWithConflictMarks);
                    dmp.diff_cleanupSemantic(diffsMore);
                    if (allApplied) {
                        // merged without conflicts
                        seq = dmp.diff_prettySpannable(diffsMore, DARK_PURPLE, LIGHT_PURPLE, MED_PURPLE, true);
                        seqAll = dmp.diff_prettySpannable(diffsMore, DARK_PURPLE, LIGHT_PURPLE, MED_PURPLE, false);
                    } else {
                        // merge conflicts
                        seq = dmp.diff_prettySpannable(diffsMore, DARK_RED, LIGHT_RED, MED_RED, true);
                        seqAll = dmp.diff_prettySpannable(diffsMore, DARK_RED, LIGHT_RED, MED_RED, false);
                        // When no patch landed, the diff would show nothing, so the whole entry is
                        // painted red instead.
                        if (mergesUnchanged) {
                            seq.setSpan(new ForegroundColorSpan(DARK_RED), 0, seq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seq.setSpan(new BackgroundColorSpan(LIGHT_RED), 0, seq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seqAll.setSpan(new ForegroundColorSpan(DARK_RED), 0, seqAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            seqAll.setSpan(new BackgroundColorSpan(LIGHT_RED), 0, seqAll.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    merged = true;
                } else {
                    // Both changed but same values
                    seq = new SpannableStringBuilder(masterFields[i]);
                    seqAll = new SpannableStringBuilder(seq);
                    // no merging
                }
            } else {
                seq = new SpannableStringBuilder(masterFields[i]);
                seqAll = new SpannableStringBuilder(seq);
            }   //if (cardChanged)

            // track whether all target fields of this card are empty
            if (allEmpty && mTargetChanged[finalIdx].equals("")) {
                allEmpty = true;
            } else {
                allEmpty = false;
            }

            // card header
            last = formatCardName(name, mergeMode);
            // A header is rebuilt on every pass so that last always points at a fresh copy. Only
            // the first one is stored.
            if (headerPending) {
                mSeqs.add(last);
                // Header rows use negative indices, -1 - masterIdx, so card 0 is -1. Field rows
                // use finalIdx, which is 0 or more. In mDepends a header gets masterIdx + 1 and
                // its fields get -(masterIdx + 1), which links them by magnitude.
                mIdxs.add(-1 - masterIdx);
                mChecks.add(yes);
                mDepends.add(masterIdx + 1);
                mBgs.add(mBgs.size() == 0 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line);
                lastIdx = mChecks.size() - 1;
                headerPending = false;
            }

            // changed entries
            boolean yesCur = !masterFields[i].equals(mTargetChanged[finalIdx]) || merged;
            // Read as (yesCur && !yes) || merged. A merged field is always listed. Another changed
            // field is listed only when the card itself is not preselected by yes.
            if (yesCur && !yes || merged) {
                mShowConfirmationDlg |= merged || masterIdx > 0;
                formatEntry(seq, header, name, mergeMode, yesCur);
                mSeqs.add(seq);
                mIdxs.add(finalIdx);
                mChecks.add(true);
                mChecks.set(lastIdx, true);
                mDepends.add(-masterIdx - 1);
                // The first changed entry decides the line on the row before it. Every later entry
                // clears the line on its predecessor.
                mBgs.set(mBgs.size() - 1, !changedAdded && mBgs.size() > 1 ? R.drawable.ic_cardlist_top_line : R.drawable.ic_cardlist_transparent);
                mBgs.add(R.drawable.ic_cardlist_transparent);
                changedAdded = true;
            }

            // all fields
            if (masterFields[i].equals("") && unisedContents[i].equals("") &&
                    uniseDefaults[i].equals("")) continue;
            // copy of header in separate array
            if (headerAllPending) {
                mSeqsAll.add(last);
                mIdxsAll.add(-1 - masterIdx);
                mChecksAll.add(false);
                lastIdxAll = mChecksAll.size() - 1;
                mDependsAll.add(masterIdx + 1);
                mBgsAll.add(mBgs.size() == 0 ? R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line);
            }
            // copy of field in separate array
            formatEntry(seqAll, header, name, mergeMode, yesCur);
            // Unchanged fields are shown grey at 0.8 size. Changed fields are shown at 0.9.
            if (!yesCur) {
                seqAll.setSpan(new ForegroundColorSpan(Color.rgb(0xa8, 0xa8, 0xa8)), 0, seqAll.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                seqAll.setSpan(new RelativeSizeSpan(0.8f), 0, seqAll.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                seqAll.setSpan(new RelativeSizeSpan(0.9f), 0, seqAll.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            mSeqsAll.add(seqAll);
            mIdxsAll.add(finalIdx);
            mChecksAll.add(yesCur);
            if (yesCur) mChecksAll.set(lastIdxAll, true);
            mDependsAll.add(-masterIdx - 1);
            // The first field row of the card gives the row before it, its header, the top
            // background.
            mBgsAll.set(mBgsAll.size() - 1, !fieldAllAdded ? R.drawable.ic_cardlist_top : R.drawable.ic_cardlist_transparent);
            mBgsAll.add(R.drawable.ic_cardlist_transparent);
            headerAllPending = false;
            fieldAllAdded = true;
        }   //for fields

        // mark card header with delete icon when all its fields end up empty
        if (allEmpty) {
            // The delete icon replaces the last trailing space of the header. Because last is a
            // newer copy than the stored header, both stored rows are replaced with it.
            int pos = last.length();
            last.setSpan(new ImageSpan(mContext, R.drawable.ic_button_delete), pos - 1, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSeqs.remove(lastIdx);
            mSeqs.add(lastIdx, last);
            mSeqsAll.remove(lastIdxAll);
            mSeqsAll.add(lastIdxAll, last);
        }
    }

    private SpannableStringBuilder formatCardName(String name, int mergeMode) {
        // Produces " [mode icon] " + name + "  ". Mode 1 gets the siblings icon, mode 0 the twins
        // icon, and any other mode the edit icon.
        CharSequence nameWithIcons = Tools.addIconsCurly(mContext, name, 1);
        int COLOR_HEADER = Color.rgb(0xc8, 0xc8, 0xc8);
        int COLOR_HEADER_ICON = Color.rgb(0xf0, 0xf0, 0xf0);
        String pre = "    ";
        SpannableStringBuilder str = new SpannableStringBuilder(pre);
        int icon = mergeMode == 1 ? R.drawable.ic_siblings_small :
                mergeMode == 0 ? R.drawable.ic_twins_small : R.drawable.ic_edit_small;
        str.setSpan(new ImageSpan(mContext, icon), 0, pre.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The first space carries the icon and the name goes after the second space. The two
        // trailing spaces remain, and the last one can later carry the delete icon.
        str.insert(2, nameWithIcons);
        str.setSpan(new RelativeSizeSpan(0.90f), pre.length() - 3, name.length() + pre.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0, name.length() + (pre.length() - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(COLOR_HEADER_ICON), 0, name.length() + (pre.length() - 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    /**
     * Prefixes str in place with " header " and a separator. With header "Front" and text "abc"
     * the result is " Front \nabc" (11 chars). The label spans 0..7 and the size span 0..8. rowIdx
     * and name are not read.
     */
    private void formatEntry(SpannableStringBuilder str, String header, String name, int rowIdx, boolean yes) {
        String post = "  ";
        // The threshold scales with screen width at 13 chars per inch, so a 2.5 inch screen gives
        // 33.
        int MAX_CHARS_ONE_LINE = Math.round(13 * Tools.sScreenWidthInInch);
        int COLOR_HEADER = Color.rgb(64, 64, 64);
        if (yes) COLOR_HEADER = Color.rgb(42, 42, 42);
        int COLOR_HEADER_ICON = Color.rgb(240, 240, 240);
        int start = str.length();
        // An empty field gets a space instead of a line break, so the label is not followed by a
        // blank line.
        str.insert(0, str.length() == 0 ? " " : "\n");
        str.insert(0, post).insert(1, header);
        str.setSpan(new RelativeSizeSpan(0.75f), 0, post.length() + header.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BackgroundColorSpan(COLOR_HEADER), 0, post.length() + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new ForegroundColorSpan(COLOR_HEADER_ICON), 0, post.length() + header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // len is the length of the inserted prefix, so the size span below starts at the original
        // text.
        int len = str.length() - start;
        float relSize = len < MAX_CHARS_ONE_LINE ? 0.80f : len < MAX_CHARS_ONE_LINE * 2 ? 0.70f : 0.60f;
        if (relSize != 1.0) str.setSpan(new RelativeSizeSpan(relSize), len, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new BulletSpan(mLargeWidth ? 6 : 4), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setTitleString() {
        // Narrow screens put each word of the title on its own line. This changes mTitle itself.
        if (!mLargeWidth) {
            mTitle = mTitle.replace(" ", "\n");
        }
        mTitleView.setText(mTitle);
        if (mCardMode == 0 && Settings.isExpertMode) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitle);
        }
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // Any focus change cancels a pending move of the selection to the end.
        mMoveSelEnd = null;
        if (v.getId() == R.id.done_button && hasFocus) {
            return;
        }
        if (hasFocus) {
            // Field tags are 1-based and field indices are 0-based.
            mOriginalTextIdx = (Integer) v.getTag() - 1;
            mKeyboardVisible = true;
            int idx = getFocusedIdx();
            String language = mNode != null
                    ? idx == 0 ? mNode.getLanguage1()
                    : idx == 1 ? mNode.getLanguage2()
                    : idx == 2 ? mNode.getLanguage3()
                    : ""
                    : "";
            // Only fields 0 to 2 have a language. IME hint locales need API 24. restartInput makes
            // the open keyboard pick up the new locale.
            if (!language.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale locale = _ItemListPage.getLanguageLocale(language);
                // check if locale is available
                if (locale != null) {
                    EditText textView = (EditText) v;
                    textView.setImeHintLocales(new LocaleList(locale));
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.restartInput(v);
                }
            }
        } else {
            if (v == mFieldEdits[4]) {
                handleVerbixButton(mFieldEdits[4].getText().toString());
            }
        }
        // Views without a tag give -1 and skip all field handling.
        final int fieldIdx = v != null && v.getTag() != null ? (Integer) v.getTag() - 1 : -1;
        if (fieldIdx >= 0) {
            Editable fieldText = mFieldEdits[fieldIdx].getText();
            final int selStart = mFieldEdits[fieldIdx].getSelectionStart();
            final int selEnd = mFieldEdits[fieldIdx].getSelectionEnd();
            if (hasFocus) {
                // The list margins added on focus loss are stripped again so the field can be
                // edited as plain text.
                LeadingMarginSpan[] marginSpans = fieldText.getSpans(0, fieldText.length(),
                        LeadingMarginSpan.class);
                for(LeadingMarginSpan span: marginSpans) {
                    fieldText.removeSpan(span);
                }
            }
            if (hasFocus && !mIgnoreFocusChange) {
                if (mBottomExtraGroupVisibleId == R.id.add_voice_group && mAddVoiceGroup != null) {
                    Tools.hideKeyboard(this);
                    initVoice(fieldIdx);
                    mSelIdx = fieldIdx;
                }
                // remove icons
                ImageSpan[] imageSpans = fieldText.getSpans(0, fieldText.length(), ImageSpan.class);
                for (ImageSpan span: imageSpans) {
                    fieldText.removeSpan(span);
                }
                final int idxFinal = fieldIdx;
                // Text-block links are removed after 300 ms, not right away. The selection
                // captured above is clamped to the new length, because setText resets it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Editable fieldText = mFieldEdits[idxFinal].getText();
                        // remove ClickableSpans for text blocks
                        for (ClickableSpan span : fieldText.getSpans(0, fieldText.length(), ClickableSpan.class)) {
                            if (span == mTextBlockClickable) {
                                fieldText.removeSpan(span);
                            }
                        }
                        mFieldEdits[idxFinal].setText(fieldText);
                        int len = fieldText.length();
                        mFieldEdits[idxFinal].setSelection(Math.min(selStart, len), Math.min(selEnd, len));
                    }   //run
                }, 300);
                // setText applies the span removals and resets the selection, so the selection is
                // restored right after.
                mFieldEdits[fieldIdx].setText(fieldText);
                mFieldEdits[fieldIdx].setSelection(selStart, selEnd);
            } else {
                // On focus loss the field is decorated for reading: preview images, list formats,
                // annotations, media, YouTube, web and drive icons. A single setText then applies
                // them.
                int lineHeight = mFieldEdits[fieldIdx].getLineHeight();
                Tools.addPreviewImages(fieldText, mFieldEdits[fieldIdx], mNode, 1,
                        1, -1, 50, true);

                if (!hasFocus) {
                    Tools.addListFormats(mFieldEdits[fieldIdx]);
                }
                mFieldEdits[fieldIdx].setTag(R.id.text_blocks_button, "");

                Tools.addPreviewAnnotations(fieldText, mFieldEdits[fieldIdx],
                        mNode, -1, 50, true,
                        true, false,
                        Settings.sEditBg != 2,
                        1, mTextBlockClickable);

                Tools.addAudioVideoPath(mContext, fieldText, mFieldEdits[fieldIdx], lineHeight);

                Tools.addYouTubeIcon(mContext, mFieldEdits[fieldIdx],
                        lineHeight, true, mYouTubeClickable);
                Tools.addWwwAndDriveIcon(mContext, fieldText, lineHeight);
                mFieldEdits[fieldIdx].setText(fieldText);

                // With feature "T", the word-type button next to field index 4 shows only for
                // non-empty text that does not match the word-type pattern and is not "[Info]".
                if (mNode != null && mNode.getFeatures().contains("T") && fieldIdx == 4) {
                    String text = mFieldEdits[fieldIdx].getText().toString();
                    View word_type_button = findViewById(R.id.field5b_button);
                    if (!mIgnoreWordType && !text.isEmpty() &&
                            !Constants.WORD_TYPE_PATTERN.matcher(text).matches() &&
                            !text.equals("[Info]")) {
                        word_type_button.setVisibility(View.VISIBLE);
                    } else {
                        word_type_button.setVisibility(View.GONE);
                    }
                }   //word type
            }   //hasFocus
            // mIgnoreFocusChange suppresses only one focus gain and is reset after every tagged
            // view.
            mIgnoreFocusChange = false;
        }   //fail-safe
    }   //onFocusChange

    /**
     * Shows the conjugation button only for nodes with a word type, text containing "V", and
     * either a VERBIX_HASHMAP entry for language 2 or a conjugation mapping.
     */
    private void handleVerbixButton(String text) {
        boolean verbix = _CardViewPage.VERBIX_HASHMAP.get(mNode.getLanguage2()) != null;
        ImageButton verbixButton = (ImageButton) findViewById(R.id.field2_button);
        if (mNode.hasWordType() &&
                text.contains("V") && (verbix || mNode.isMappingWithConjugationTable())) {
            verbixButton.setVisibility(View.VISIBLE);
            Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_verbix);
            // Scales by 42/56 with multiplication first, so a 112 px image becomes 84 px.
            verbixButton.setImageBitmap(Bitmap.createScaledBitmap(img, 42 * img.getWidth() / 56,
                                                                   42 * img.getHeight() / 56,
                                                                   false));
            verbixButton.setOnLongClickListener(this);
        } else {
            verbixButton.setVisibility(View.GONE);
        }
    }

    private void loadPreviews() {
        if (mPreviewGroup == null) return;

        // set preview background
        Card.setBackground(mPreviewGroup, mNode, mPreview[0], 2, Settings.sSaveNightMode);

        // The preview is rendered in a posted task, not inline.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer division: a font size of 100 with scaling 100 gives (10000 + 250) /
                    // 250 = 41.
                    int fontSize = (Settings.sCardViewFontSize * mNode.getThemeScaling() + 250) / 250;
                    boolean saveNightMode = Settings.sSaveNightMode;
                    Boolean nightMode = Settings.sNightMode;
                    // Night mode is forced off while formatting and restored afterwards.
                    Settings.sSaveNightMode = false;
                    Settings.sNightMode = false;
                    // use copy of mCard so original does not get changed
                    Card tempCard = mCard.clone();
                    // This sets static cloze state on Card, which the next lines read at once.
                    // That is why the clone, not mCard, receives the substituted fields.
                    tempCard.checkIfClozeCard(false, true);
                    if (Card.sHasCloze) {
                        tempCard.fields[0] = Card.sCloze1st;
                        tempCard.fields[1] = Card.sCloze2nd;
                    }
                    mPreviewData[0] = tempCard.getFormattedText(mContext, mHandler, mNode, false, true, fontSize, mPreview[0]);
                    Settings.sSaveNightMode = saveNightMode;
                    Settings.sNightMode = nightMode;
                    // The data folder is the base URL, so relative media paths in the HTML
                    // resolve.
                    String path = "file://" + mNode.getDataFolderFull() + "/";
                    mPreview[0].loadDataWithBaseURL(path, mPreviewData[0], "text/html", "UTF-8", null);
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                    mPreviewData[0] = "Could not generate preview.\n\nPlease contact developer if this bothers you.";
                }   //try-catch
            }
        });
    }

    private void hintMerges() {
        // Fields are joined with tabs so a single check finds change marks in any field.
        String allFields = Tools.concatStrings(mCard.fields, "\t");
        if (Tools.hasChangeMarks(allFields)) {
            Alerts.shortToast(mContext, R.string.hint_tap_field_names_to_accept_discards_merges, Gravity.CENTER);
        }
    }
}
