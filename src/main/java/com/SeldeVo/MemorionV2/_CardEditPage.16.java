package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;

public class _CardEditPage extends MemoActivity 
        implements View.OnClickListener, View.OnLongClickListener, 
        View.OnKeyListener, Animation.AnimationListener,
        DialogInterface.OnDismissListener, View.OnTouchListener,
        View.OnFocusChangeListener, RecognitionListener {

    final Handler mHandler;

    private int mRestoreIdx;
    private boolean mIsNewCard;
    private int mTargetAnswerModeDirectUnchanged;
    private int mTargetAnswerModeDirectChanged;
    private int mTargetAnswerModeUnchanged;
    private int mTargetAnswerModeChanged;
    private boolean mIsTargetAnswerModeInheritedChanged;
    private boolean mIsTargetAnswerModeInheritedUnchanged;
    private int mTargetLearningLevelDirectUnchanged;
    private int mTargetLearningLevelDirectChanged;
    private int mTargetLearningLevelUnchanged;
    private int mTargetLearningLevelChanged;
    private boolean mIsTargetLearningLevelInheritedChanged;
    private boolean mIsTargetLearningLevelInheritedUnchanged;
    private String[] mTargetUnchanged;
    private String[] mTargetChanged;
    private String[] mTargetChangedViaIdx;
    private String mTargetTagsUnchanged;
    private String mTargetTagsChanged;
    private int[] mTargetIdx;
    private CardTopNode mTopNode;
    private CardNode mNode;
    private Card mCard;

    private boolean mNewClozeCardsAdded;

    private int mNumPeers;
    private int[] mPeerLevels;
    private Card[] mPeerCards;

    private int mNumTwins;
    private int mNumSiblings;
    private BitSet mCardChangeFlags;

    private boolean mCommitThisCard;
    private CardDatabase mDatabase;
    private boolean mShowConfirmationDlg;

    private String mJumpTitle;
    private int mIconId;
    ArrayList<CharSequence> mSeqs;
    ArrayList<Integer> mIdxs;
    ArrayList<Boolean> mChecks;
    ArrayList<Integer> mDepends;
    ArrayList<Integer> mBgs;
    ArrayList<Boolean> mMarks;
    ArrayList<CharSequence> mSeqsAll;
    ArrayList<Integer> mIdxsAll;
    ArrayList<Boolean> mChecksAll;
    ArrayList<Integer> mDependsAll;
    ArrayList<Integer> mBgsAll;
    ArrayList<Boolean> mMarksAll;
    private boolean[] mEnforceFieldToBeTwin;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private boolean mHasClozeAssistantChanges;


    /**
     * Builds the change list for the save dialog and opens the matching dialog. A negative
     * countFrom is the pass for this card; countFrom >= 0 is a peer pass, whose title and icon
     * come from mPeerLevels[countFrom]. Returns true when there is something to save; with no
     * change flags, no new card and no cloze assistant changes it touches nothing and returns
     * false.
     */
    private boolean updateTargetAll(
            int countFrom, int countTo,
            boolean noChecksPreset) {
        boolean
            success = false;
        // Only the own-card pass of a new card counts as new; peer passes never offer activation.
        boolean
            isNewCard =
                mIsNewCard && countFrom < 0;
        // All list fields are replaced on every call, so entries from an earlier call never leak
        // into this dialog.
        if (! mCardChangeFlags.isEmpty()) {
            mSeqs = new ArrayList<>(16);
            mIdxs = new ArrayList<>(16);
            mChecks = new ArrayList<>(16);
            mDepends = new ArrayList<>(16);
            mBgs = new ArrayList<>(16);
            mMarks = new ArrayList<>(16);
            mSeqsAll = new ArrayList<>(16);
            mIdxsAll = new ArrayList<>(16);
            mChecksAll = new ArrayList<>(16);
            mDependsAll = new ArrayList<>(16);
            mBgsAll = new ArrayList<>(16);
            mMarksAll = new ArrayList<>(16);

            // Eight field slots per card: slot block 0 for this card and block i + 1 for peer i.
            // This matches the i + 1 passed to updateTargetAppend. Example: 2 peers give 24 slots.
            // The changed copy starts as all nulls of the same size.
            mTargetUnchanged =
                new String[(mNumPeers + 1) * 8];
            mTargetChanged =
                mTargetUnchanged.clone();
            mTargetTagsUnchanged =
                mDatabase.cardsForRestore[mRestoreIdx].tags;
            mTargetTagsChanged =
                mCard.tags;
            // The Direct values decide below whether a change entry is added. The effective
            // values, which take mNode into account, and the inherited flags are only used for the
            // displayed text.
            mTargetAnswerModeDirectUnchanged = mDatabase.cardsForRestore[mRestoreIdx].answerMode;
            mTargetAnswerModeDirectChanged = mCard.answerMode;
            mTargetAnswerModeUnchanged = mDatabase.cardsForRestore[mRestoreIdx].getAnswerMode(mNode);
            mTargetAnswerModeChanged = mCard.getAnswerMode(mNode);
            mIsTargetAnswerModeInheritedChanged = mCard.isAnswerModeInherited();
            mIsTargetAnswerModeInheritedUnchanged = mDatabase.cardsForRestore[mRestoreIdx].isAnswerModeInherited();
            mTargetLearningLevelDirectUnchanged =
                mDatabase.cardsForRestore[mRestoreIdx].learningLevel;
            mTargetLearningLevelDirectChanged =
                mCard.learningLevel;
            mTargetLearningLevelUnchanged = mDatabase.cardsForRestore[mRestoreIdx].getLearningLevel(mNode);
            mTargetLearningLevelChanged = mCard.getLearningLevel(mNode);
            mIsTargetLearningLevelInheritedChanged = mCard.isLearningLevelInherited();
            mIsTargetLearningLevelInheritedUnchanged = mDatabase.cardsForRestore[mRestoreIdx].isLearningLevelInherited();

            CardNode
                workNode = mNode;
            int
                level;
            int
                i = countFrom;
            try {
                for (; i < countTo; i++) {
                    // i = -1 stands for this card, treated as level 3. A peer stored as level 3 is
                    // mapped to 2, which neither branch below handles, so such peers are skipped
                    // through the null check.
                    level =
                        i < 0 ? 3 :
                            mPeerLevels[i] == 3 ?
                                2 :
                            mPeerLevels[i];
                    String[]
                        targetChangedClone = null,
                        targetUnchangedClone = null,
                        peerCloneUnchanged = null;
                    // levels 0 and 1 take the peer card's fields, levels 3 and 4 this card's
                    if (level == 0 ||
                            level == 1) {
                        targetUnchangedClone = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                        targetChangedClone = mCard.fields;
                        peerCloneUnchanged = mPeerCards[i].fields.clone();
                        // Where a field is forced to be a twin, the peer's old value is replaced
                        // by this card's old value, so the peer is treated as having matched this
                        // card.
                        if(mEnforceFieldToBeTwin != null) {
                            for (int ii = 0; ii < 8; ii++) {
                                peerCloneUnchanged[ii] =
                                    ! mEnforceFieldToBeTwin[ii] ? peerCloneUnchanged[ii] :
                                        targetUnchangedClone[ii];
                            }
                        }
                        workNode =
                            mTopNode.getNode(mPeerCards[i].itemPathElems);
                    }
                    if (level == 3 ||
                            level == 4) {
                        targetUnchangedClone = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                        targetChangedClone = mCard.fields;
                        peerCloneUnchanged = targetUnchangedClone.clone();
                        workNode = mNode;
                    }
                    // An unreachable peer ends the whole loop through the catch below; later peers
                    // are not processed. The tags, level and mode entries and the dialog still
                    // follow with what was collected so far.
                    if (workNode == null) {
                        Alerts.oneButton(mContext, R.string.warn_one_of_the_cards_to_be_updated_was_not_accessible);
                        Settings.setGeneralFlag(2);
                        throw new Exception("updateTargetAll: card not accessible");
                    }
                    if (targetChangedClone == null) {
                        continue;
                    }
                    updateTargetAppend(
                        level,
                        targetUnchangedClone,
                        targetChangedClone,
                        peerCloneUnchanged, workNode,
                        i + 1, countFrom >= 0,
                        isNewCard);
                }
            }
            catch (Exception ex) {
                // Logs the index of the card that failed: -1 is this card, otherwise the peer
                // index.
                Tools.logProg("cardIdx: " + i);
                Tools.handleException(mContext, mHandler, ex);
            }
            // The three entries are each inserted at the end of the first group, so they appear in
            // the order learning level, answer mode, tags.
            if (mTargetLearningLevelDirectUnchanged !=
                        mTargetLearningLevelDirectChanged) {
                addLearningLevelChange();
            }
            if (mTargetAnswerModeDirectUnchanged !=
                        mTargetAnswerModeDirectChanged) {
                addAnswerModeChange();
            }
            if (! mTargetTagsUnchanged.equals(
                mTargetTagsChanged)) {
                addTagsChange();
            }
            if (mSeqs.size() > 0) {
                if (isNewCard) {
                    addCardActivation();
                }
                int
                    cnt = mSeqs.size();
                CharSequence[]
                    changeSeqs = new CharSequence[cnt];
                boolean[]
                    changeChecks = new boolean[cnt];
                boolean[]
                    checkDeps = new boolean[cnt];
                mTargetIdx = new int[cnt];
                mTargetChangedViaIdx = new String[cnt];
                // 1004 marks the tags entry, 1003 the learning level entry
                boolean
                    forceCheck =
                        mIdxs.contains(1004)
                            || mIdxs.contains(1003);
                for (int j = 0; j < cnt; j++) {
                    // Indices of 1000 and above are the non-field entries added in this class
                    // (activation 1000/1001, mode 1002, level 1003, tags 1004). For those entries,
                    // mTargetChangedViaIdx stays null.
                    mTargetIdx[j] = mIdxs.get(j);
                    // indices below 1000 refer to card fields
                    if (mTargetIdx[j] >= 0 && mTargetIdx[j] < 1000) {
                        mTargetChangedViaIdx[j] = mTargetChanged[mTargetIdx[j]];
                    }
                    changeSeqs[j] = mSeqs.get(j);
                    // noChecksPreset clears every tick. Otherwise, entries with a negative index
                    // are also ticked when tags or learning level changed.
                    changeChecks[j] =
                        ! noChecksPreset && (mChecks.get(j) ||
                            mIdxs.get(j) < 0 && forceCheck);
                }
                // The "show all" button is offered only when there are twins or siblings, or in
                // expert mode; otherwise it is cancel.
                boolean
                    isSingle = (mNumTwins + mNumSiblings) == 0;
                boolean
                    hasFamily = Settings.isExpertMode || ! isSingle;
                int
                    alternateTextResId = hasFamily
                        ? R.string.show_all_button : R.string.cancel_button;
                // Assigned even when no dialog opens below.
                Alerts.sCheckedResults = changeChecks;
                if (hasFamily) {
                    // The own-card dialog depends on mShowConfirmationDlg; the peer dialog opens
                    // regardless of it.
                    if (countFrom < 0) {
                        if (mShowConfirmationDlg) {
                            if (isNewCard) {
                                mCommitThisCard = true;
                                Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    0,
                                    getString(isSingle
                                        ? R.string.save_new_card : R.string.save_new_cards),
                                    R.string.save_changes_help, changeSeqs, changeChecks,
                                    R.string.ok_button, R.string.create_next_button, R.string.discard_button,
                                    mDepends, mBgs, mChecks);
                            }
                            else {
                                Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    0,
                                    getString(R.string.save_changes_in), R.string.save_changes_help,
                                    changeSeqs, changeChecks, R.string.ok_button, alternateTextResId, R.string.discard_button,
                                    mDepends, mBgs, mChecks);
                            }
                        }
                    }
                    else {
                        mJumpTitle =
                            getString(mPeerLevels[countFrom] ==
                                1 ? R.string.title_update_sibling_in
                                : R.string.title_update_twin_in);
                        mIconId =
                            mPeerLevels[countFrom] ==
                                1 ?
                                    R.drawable.ic_button_siblings :
                                    R.drawable.ic_button_twins;
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                            mIconId,
                            mJumpTitle, R.string.goto_family_help, changeSeqs, changeChecks,
                            R.string.ok_button, R.string.cancel_button, R.string.show_all_button,
                            mDepends, mBgs, mChecks);
                    }
                }
                else {
                    if (mShowConfirmationDlg) {
                        // Uses mIsNewCard rather than isNewCard. With no confirmation dialog,
                        // mCommitThisCard keeps its previous value.
                        mCommitThisCard =
                            mIsNewCard ? true : false;
                        Alerts.threeButtons(mContext, mOnDismissListener,
                            R.string.save_changes, R.string.ok_button,
                            mIsNewCard ? R.string.create_next_button
                                : alternateTextResId, R.string.discard_button);
                    }
                }
            }
            else {
                Alerts.shortToast(mContext, R.string.info_nothing_to_save);
            }
            success = mSeqs.size() > 0;
        }
        else if (isNewCard || mHasClozeAssistantChanges) {
            Tools.logProg("isNewCard in updateTargetAll");
            int
                idx = 0;
            mSeqs = new ArrayList<>(idx);
            mIdxs = new ArrayList<>(idx);
            mChecks = new ArrayList<>(idx);
            mDepends = new ArrayList<>();
            mBgs = new ArrayList<>();
            mTargetChanged = new String[0];
            mTargetUnchanged = mTargetChanged.clone();
            if (isNewCard) {
                addCardActivation();
            }
            // "Activate all" needs cloze assistant changes and either a new card or newly added
            // cloze cards. It lands after the single activation entry because both insert at the
            // end of the list.
            if (isNewCard || mNewClozeCardsAdded) {
                if (mHasClozeAssistantChanges) {
                    addCardActivationAll();
                }
            }
            CharSequence[]
                changeSeqs = new CharSequence[0];
            boolean[]
                changeChecks = new boolean[0];
            mTargetIdx = new int[0];
            mTargetChangedViaIdx = new String[0];
            // At most two entries are shown; only the first has a preset tick and an index, and
            // its changed value stays null.
            if (mSeqs.size() > 0) {
                changeSeqs = new CharSequence[1];
                changeChecks = new boolean[1];
                changeSeqs[0] =
                    mSeqs.get(0);
                changeChecks[0] =
                    ! noChecksPreset && mChecks.get(0);
                mTargetIdx = new int[1];
                mTargetIdx[0] = mIdxs.get(0);
                mTargetChangedViaIdx = new String[1];
            }
            if (mSeqs.size() > 1) {
                changeSeqs =
                    Tools.appendCharSequences(changeSeqs, mSeqs.get(1));
                changeChecks =
                    new boolean[]{changeChecks[0], false};
            }
            // Always commits on this path and always returns true, even when no entry was added
            // and the dialog lists nothing.
            mCommitThisCard = true;
            if (mShowConfirmationDlg) {
                if (isNewCard || mNewClozeCardsAdded) {
                    if (changeSeqs.length > 1) {
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0,
                            getString(R.string.keep_new_card),
                            R.string.save_changes_help, changeSeqs, changeChecks, R.string.ok_button,
                            R.string.create_next_button, R.string.discard_button, mDepends, mBgs, mChecks);
                    }
                    else {
                        Alerts.threeButtons(mContext, mOnDismissListener, getText(R.string.keep_new_card), "",
                            R.string.ok_button, R.string.create_next_button, R.string.discard_button,
                            changeSeqs, changeChecks);
                    }
                }
                else {
                    if (changeSeqs.length > 1) {
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0,
                            getString(R.string.save_changes_in), R.string.save_changes_help,
                            changeSeqs, changeChecks, R.string.ok_button, R.string.cancel_button, 0,
                            mDepends, mBgs, mChecks);
                    }
                    else {
                        Alerts.threeButtons(mContext, mOnDismissListener, getText(R.string.leave_card_edit), "",
                            R.string.ok_button, R.string.cancel_button, 0, changeSeqs, changeChecks);
                    }
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Inserts the "activate this card" entry (index 1000). It is ticked by default only when the
     * database activates new cards and expert mode is on.
     */
    private void addCardActivation() {
        CharSequence
            changeText;
        int
            idx = searchEndOfFirstIdx();
        int
            activationIdx = 1000;
        changeText =
            Tools.enrichHtmlText(mContext,
                "[[r.ic_button_commit]] Activate this card",
                false);
        mSeqs.add(idx, changeText);
        mIdxs.add(idx, activationIdx);
        mChecks.add(idx,
            mDatabase.getActivateNewCard() && Settings.isExpertMode);
        mDepends.add(idx, 0);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Same as addCardActivation, for all cards, under index 1001.
     */
    private void addCardActivationAll() {
        CharSequence
            changeText;
        int
            idx = searchEndOfFirstIdx();
        int
            activationIdx = 1001;
        String
            target = "all";
        changeText =
            Tools.enrichHtmlText(mContext,
                "[[r.ic_button_commit]] Activate " + target + " cards",
                false);
        mSeqs.add(idx, changeText);
        mIdxs.add(idx, activationIdx);
        mChecks.add(idx,
            mDatabase.getActivateNewCard() && Settings.isExpertMode);
        mDepends.add(idx, 0);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the tags entry (1004) as a colored diff of the old against the new tag string.
     */
    private void addTagsChange() {
        SpannableStringBuilder
            changeSeq;
        String
            targetTagNameUnchanged = mTargetTagsUnchanged.replace(" ", " | "),
            targetTagNameChanged = mTargetTagsChanged.replace(" ", " | ");
        DiffMatchPatch
            dmp;
        LinkedList<DiffMatchPatch.Diff>
            diffs;
        dmp = new DiffMatchPatch();
        diffs = dmp.diff_main(
            targetTagNameUnchanged, targetTagNameChanged);
        // Merges character-level edits into whole-word chunks so the diff stays readable.
        dmp.diff_cleanupSemantic(diffs);
        changeSeq =
            new SpannableStringBuilder(Html.fromHtml(dmp.diff_prettyHtmlColored(diffs)));
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1004);
        mChecks.add(idx, true);
        // Also ticks the first entry of the list. The list is never empty here because of the
        // insert just above.
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the answer mode entry (1002): the old value in grey with strikethrough, the new
     * value on the next line. Each value is italic when inherited and bold when set directly. The
     * effective modes must be valid indices into the short-name array.
     */
    private void addAnswerModeChange() {
        SpannableStringBuilder
            changeSeq;
        String
            targetUnchanged,
            targetChanged;
        final String[]
            answerModeShort = getResources().getStringArray(R.array.answer_mode_short_entries);
        targetUnchanged = answerModeShort[mTargetAnswerModeUnchanged];
        changeSeq = new SpannableStringBuilder(targetUnchanged);
        int
            endIndex = changeSeq.length();
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetAnswerModeInheritedUnchanged ? Typeface.ITALIC : Typeface.BOLD),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new StrikethroughSpan(), 0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new ForegroundColorSpan(Color.rgb(180, 180, 180)),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        targetChanged =
            answerModeShort[mTargetAnswerModeChanged];
        changeSeq.append("\n").append(targetChanged);
        // endIndex + 1 skips the newline, so only the new value gets this style.
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetAnswerModeInheritedChanged ? Typeface.ITALIC : Typeface.BOLD),
            endIndex + 1, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Shrinks the whole two-line entry, old and new value alike.
        changeSeq.setSpan(
            new RelativeSizeSpan(0.8F), 0, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1002);
        mChecks.add(idx, true);
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    /**
     * Inserts the learning level entry (1003), laid out like the answer mode entry.
     */
    private void addLearningLevelChange() {
        SpannableStringBuilder
            changeSeq;
        int
            endIndex;
        String
            targetUnchanged,
            targetChanged;
        boolean
            isLanguageStack = mNode.isLanguageStack();
        String[]
            items = getResources().getStringArray(
                isLanguageStack ?
                    R.array.language_learning_level_entries :
                    R.array.learning_level_entries);
        // "Level not set" becomes element 0, shifting the resource entries up by one for the
        // indices from Card.getLearningLevelIdx.
        items =
            Tools.appendStrings("Level not set", items);
        targetUnchanged = items[Card.getLearningLevelIdx(mTargetLearningLevelUnchanged)];
        changeSeq = new SpannableStringBuilder(targetUnchanged);
        endIndex = changeSeq.length();
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetLearningLevelInheritedUnchanged ? Typeface.ITALIC : Typeface.BOLD),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new StrikethroughSpan(), 0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new ForegroundColorSpan(Color.rgb(180, 180, 180)),
            0, endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        targetChanged =
            items[Card.getLearningLevelIdx(mTargetLearningLevelChanged)];
        changeSeq.append("\n").append(targetChanged);
        changeSeq.setSpan(
            new StyleSpan(
                mIsTargetLearningLevelInheritedChanged ? Typeface.ITALIC : Typeface.BOLD),
            endIndex + 1, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeSeq.setSpan(
            new RelativeSizeSpan(0.8F), 0, changeSeq.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int
            idx = searchEndOfFirstIdx();
        mSeqs.add(idx, changeSeq);
        mIdxs.add(idx, 1003);
        mChecks.add(idx, true);
        mChecks.set(0, true);
        mDepends.add(idx, -1);
        mBgs.add(idx, R.drawable.ic_cardlist_transparent);
    }

    // position of the first entry with depend style 2, or the end of the list
    private int searchEndOfFirstIdx() {
        // Returns the list size when no entry has style 2. Example: depends [0, -1, 2, 2] gives 2,
        // so a new entry goes between the -1 and the first 2.
        int
            idx = mDepends.size();
        for (int i = 0; i < mDepends.size(); i++) {
            if (mDepends.get(i) == 2) {
                idx = i;
                break;
            }
        }
        return idx;
    }

}
