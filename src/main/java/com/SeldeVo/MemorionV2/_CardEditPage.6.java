package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.BitSet;

/**
 * Card editor screen. Long taps on the toolbar and key presses drive field editing, cloze markup,
 * voice input and navigation, sharing one click-time guard through Settings.sLastClickTime.
 */
public class _CardEditPage extends MemoActivity
    implements
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnKeyListener,
        Animation.AnimationListener,
        DialogInterface.OnDismissListener,
        View.OnTouchListener,
        View.OnFocusChangeListener,
        RecognitionListener {

    private CardNode mNode;
    private CardDatabase mDatabase;
    private Card mCard;
    private EditText[] mFieldEdits;
    private ViewGroup[] mFieldGroups;
    private int mComCode;
    private int mComStage;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private int mCardSwitchLeftId;
    private int mCardSwitchRightId;
    private int mNavigateDirection;
    private TextView mTitleView;
    private BitSet mCardChangeFlags;
    private boolean mWordsInsteadOrParts;
    private String mSearchPatternText;
    private boolean mEnableContextHelp;
    private int nFieldsToShow;
    private ViewGroup mEditsGroup;
    private int mRestoreIdx;
    private int mSelectionStart;
    private int mSelectionEnd;
    private ScrollView mScrollView;
    private ViewGroup mAddVoiceGroup;
    private View mAddVoiceButton;
    private ImageButton mNextButton;
    private Button mStartButton;
    private EditText mEditText;
    private boolean mIsRecognizerRunning;
    private long mBackKeyDown;
    private int mSelIdx;
    final Handler mHandler;
    private Runnable mResetMoveSelTask;
    private Boolean mMoveSelEnd;
    private Runnable mBackRunnable;

    @Override
    public boolean onLongClick(View view) {
        Tools.logProg("CardEditPage.onLongClick", this, view);

        // Any tap within 600 ms of the last recorded one is swallowed. Callers that chain taps
        // reset sLastClickTime to 0 first so the chained call gets through.
        if ((SystemClock.elapsedRealtime() - Settings.sLastClickTime) < 600L)
            return true;

        // A reset time of 0 marks a chained call, so no haptic feedback is given for it.
        if (Settings.sLastClickTime != 0) Tools.haptic(mTitleView, 1);
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        if (mEnableContextHelp) {
            showContextHelp(view);
            return true;
        }

        int idx = getFocusedIdx();

        boolean refreshPage = true;
        // This runs before the id is checked, so every long tap, including unhandled ids, pushes
        // the current field contents onto the undo list.
        addCurrentToUndoList(readoutViewsToCard());

        int id = view.getId();
        switch (id) {

            case R.id.mind_map_tabs_button:
                handleTabs(false);

                return true;

            case R.id.card_switch_button:
                gaUiEvent("ltSwitchCard");

                // With neighbours on both sides, a touch-down x below 50 picks left (1) and
                // anything else picks right (2). Otherwise the one non-zero side is used.
                if (mCardSwitchLeftId != 0 && mCardSwitchRightId != 0) { // we switch with touchpoint
                    mNavigateDirection = Tools.sDownPosX < 50 ? 1 : 2;
                } else { // one of them equals 0, so we take the other one
                    mNavigateDirection = mCardSwitchLeftId != 0 ? 1 : 2;
                }

                mComCode = 141;
                mComStage = 2;
                onDismiss(null);

                return true;

            case R.id.similar_cards_button:
            case R.id.peer_label:

                mWordsInsteadOrParts = !mWordsInsteadOrParts;
                setLinkButton();

                Alerts.showToast(mContext,
                        getString(R.string.toast_friends_based_on),
                        48, null, 1,
                        new String[]{mWordsInsteadOrParts ? "Words" : "Parts"});

                return true;

            case R.id.text_blocks_button:
                if (idx >= 0) {
                    prepareTextBlocks(0, 2);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                return true;

            case R.id.help_button:
                setEnableContextHelp(true, false);
                Alerts.showContextHelp(mContext, mOnDismissListener, R.string.card_edit_page_help);
                break;

            case R.id.title_image:
                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                return true;

            case R.id.done_button:
                gaUiEvent("ltDone");

                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                return true;

            case R.id.node_button:
                if (Settings.sNavMenuLongTap == 6) {
                    gaUiEvent("ltCardEditTitle");
                    Alerts.sIntResult = 0;
                    startCom(170, 0);
                } else {
                    Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
                }
                return true;

            case R.id.cloze_assistant_button:
                EditText editField = mFieldEdits[0];
                Editable editable = editField.getText();
                String fullText = editable.toString();
                String fullTextReverted = Tools.convertBackIfNeeded(editField);
                String clozeTextReverted = Tools.convertBackIfNeeded(mFieldEdits[1]);
                String[] clozeAnswersArray = clozeTextReverted.split("\n");
                if (fullText.contains("[...]")) { // already written simple clozes
                    // The -1 limit keeps trailing empty parts, so length - 1 is the marker count
                    // even when the text ends in a marker. Example: "a [...] b [...]" gives 3
                    // parts, 2 markers.
                    String[] occurrences = fullText.split("\\[...]", -1);
                    // Conversion only runs when there is exactly one answer line in the second
                    // field for each marker.
                    if (occurrences.length - 1 == clozeAnswersArray.length && !clozeTextReverted.isEmpty()) {
                        for (int i = 0; i < clozeAnswersArray.length; i++)
                            fullTextReverted = fullTextReverted.replaceFirst("\\[...]", "[c1::"+clozeAnswersArray[i]+"]");

                        editField.setText(Tools.convertToSpansIfNeeded(mContext, fullTextReverted, 0));
                        mFieldEdits[1].setText("c1");
                    } else {
                        Alerts.oneButton(mContext, R.string.simple_cloze_cannot_be_reverted);
                    }
                } else {
                    if (idx == 0) {
                        mSelectionStart = mFieldEdits[idx].getSelectionStart();
                        mSelectionEnd = mFieldEdits[idx].getSelectionEnd();

                        if (mSelectionStart == mSelectionEnd) {
                            getWordUnderCursor(idx, true, "", false);
                            mSelectionStart = mFieldEdits[idx].getSelectionStart();
                            mSelectionEnd = mFieldEdits[idx].getSelectionEnd();
                        }
                        if (mSelectionStart < mSelectionEnd) {
                            // Start >= 5 keeps substring in range. This branch removes an existing
                            // "[c1::" … "]" wrapper around the selection.
                            if (mSelectionStart >= 5 && fullText.substring(mSelectionStart - 5, mSelectionStart).equals("[c1::")
                                    && mSelectionEnd < fullText.length() - 2 && fullText.substring(mSelectionEnd, mSelectionEnd + 1).equals("]")) {
                                // The closing bracket is deleted first so the start offsets before
                                // it stay valid.
                                editable.delete(mSelectionEnd, mSelectionEnd + 1);
                                editable.delete(mSelectionStart - 5, mSelectionStart);
                            } else {
                                // Wrapping is only allowed when the second field is empty or holds
                                // just a tag such as "c1" or "c12" (c plus 1 to 3 digits). Any
                                // other text there would be overwritten.
                                if (clozeTextReverted.isEmpty() || clozeTextReverted.matches("c\\d{1,3}")) {
                                    // "]" goes in at the end before "[c1::" goes in at the start,
                                    // so the end offset is not shifted. The selection then moves
                                    // by 5, the length of "[c1::".
                                    editable.insert(mSelectionEnd, "]");
                                    editable.insert(mSelectionStart, "[c1::");
                                    mFieldEdits[idx].setSelection(mSelectionStart + 5, mSelectionEnd + 5);
                                    if (clozeTextReverted.isEmpty()) mFieldEdits[1].setText("c1");
                                } else {
                                    Alerts.oneButton(mContext, R.string.clozes_will_overwrite_answer);
                                }
                            }
                        } else {
                            Alerts.longToast(mContext, R.string.info_no_text_selected);
                        }
                    } else {
                        Alerts.longToast(mContext, R.string.err_place_cursor_in_first_field);
                    }
                }

                return true;

            case R.id.lookup_button:
                gaUiEvent("ltLookUp");

                if (mNode.getLanguage1().isEmpty() || mNode.getLanguage2().isEmpty()) {
                    Alerts.oneButton(mContext, R.string.warn_both_languages_need_to_be_defined);
                    break;
                }

                if (idx >= 0) {
                    int sideToCheck = 0;
                    // Focus in field 0 checks side 1 and field 1 checks side 2. Any other field
                    // uses 0.
                    if (idx == 0) sideToCheck = 1;
                    if (idx == 1) sideToCheck = 2;
                    prepareSearchCards(idx, true, sideToCheck, true);
                }
                break;

            case R.id.field2_button:
                startConjugatePage(true);
                refreshPage = false;
                break;

            case R.id.field5_button:
                mComCode = 313;
                mComStage = 2;
                onDismiss(null);
                refreshPage = false;
                break;

            case R.id.search_button:
                mComCode = 455;
                Alerts.editInputDialog(this, this, R.string.title_search_on_card, mSearchPatternText, true, 0, R.string.hint_text_to_search);
                refreshPage = false;
                break;

            case R.id.bold_button:
                styleText(idx, 0, true);
                return true;

            case R.id.italic_button:
                styleText(idx, 1, true);
                return true;

            case R.id.underline_button:
                styleText(idx, 6, true);
                return true;

            case R.id.strike_button:
                styleText(idx, 7, true);
                return true;

            case R.id.mark_button:
                styleText(idx, 16, false);
                return true;

            case R.id.super_button:
                styleText(idx, 4, true);
                return true;

            case R.id.sub_button:
                styleText(idx, 5, true);
                return true;

            case R.id.color_button:
                styleText(idx, 15, false);
                return true;

            case R.id.big_button:
                styleText(idx, 13, false);
                return true;

            case R.id.small_button:
                styleText(idx, 14, false);
                return true;

            case R.id.up_button:
                int scrollY = mScrollView.getScrollY();
                int translatedY = (int) mEditsGroup.getY() + (int) mFieldGroups[0].getY();
                if (translatedY < scrollY) {
                    mScrollView.smoothScrollTo(0, translatedY);
                }
                return true;

            case R.id.down_button:
                setSaveViewHeight();
                scrollY = mScrollView.getScrollY();
                // This needs getFieldsToShow() >= 1. The layout height is set before positions are
                // read.
                translatedY = (int) mEditsGroup.getY() + (int) mFieldGroups[mNode.getFieldsToShow()-1].getY();
                if (translatedY > scrollY) {
                    mScrollView.smoothScrollTo(0, translatedY);
                }
                return true;

            case R.id.learning_level_button:
            case R.id.learning_level_button_2:
                mCard.learningLevel = -1;
                try {
                    // Flag 9 is kept equal to "differs from the restore copy". It flips only when
                    // it disagrees with the new comparison. An out-of-range mRestoreIdx lands in
                    // the catch.
                    if (mRestoreIdx >= 0
                            && (mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) == mCardChangeFlags.get(9)) {
                        mCardChangeFlags.flip(9);
                    }
                } catch (Exception e) {
                    Tools.logProg("mRestoreIdx: "+mRestoreIdx);
                    Tools.logProg("learningLevel: "+mCard.learningLevel);
                    Tools.handleException(mContext, mHandler, e);
                }
                setLearningLevelFromCard();
                return true;

            case R.id.answer_mode_button:
                mCard.answerMode = -1;
                try {
                    // Same rule as learning level, using flag 8 for answerMode.
                    if (mRestoreIdx >= 0
                            && (mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) == mCardChangeFlags.get(8)) {
                        mCardChangeFlags.flip(8);
                    }
                } catch (Exception e) {
                    Tools.logProg("mRestoreIdx: "+mRestoreIdx);
                    Tools.logProg("answerMode: "+mCard.answerMode);
                    Tools.handleException(mContext, mHandler, e);
                }
                setAnswerModeFromCard();
                return true;

            case R.id.add_style_button:
                togglePreview(idx);
                return true;

            case R.id.add_voice_button:
                // The click time is cleared before each chained onClick so neither call is
                // measured against the click just recorded.
                Settings.sLastClickTime = 0;
                onClick(mAddVoiceButton);
                Settings.sLastClickTime = 0;
                onClick(mStartButton);
                return true;

            case R.id.next_button:
                Settings.sLastClickTime = 0;
                onClick(mNextButton);
                Settings.sLastClickTime = 0;
                onClick(mStartButton);
                return true;

            default:
                return false;

        }

        // Only cases that break reach here. Cases that return early skip the refresh. Field2,
        // field5 and search are handled but still return false.
        if (refreshPage) setViewsFromCard();

        return refreshPage;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        event.getScanCode();

        switch (keyCode) {

            case 4: // back
                // A back press arms mBackRunnable after 300 ms. onKeyUp cancels it, so only a hold
                // of 300 ms or more lets it run.
                event.startTracking();
                mHandler.postDelayed(mBackRunnable, 300);
                mBackKeyDown = System.currentTimeMillis();
                return true;

            case 24: // volume up
            case 25: // volume down

                // While voice input is shown, volume keys step through fields for dictation.
                // Otherwise they move the cursor or a selection end.
                if (mAddVoiceGroup != null && mAddVoiceGroup.getVisibility() == View.VISIBLE) {
                    if (mIsRecognizerRunning) stopListening();

                    int idx = getFocusedIdx();
                    if (idx < 0) {
                        // With no focused field, dictation starts at field 0.
                        idx = 0;
                        mFieldEdits[idx].requestFocus();
                    }
                    mSelIdx = idx;

                    // An empty field starts recognition at once and does not switch fields.
                    if (mFieldEdits[mSelIdx].getText().toString().isEmpty()) {
                        Settings.sLastClickTime = 0;
                        if (mStartButton != null) onClick(mStartButton);

                    } else {
                        if (keyCode == 25) {
                            Settings.sLastClickTime = 0;
                            // Volume down acts as a long tap on Next. The zeroed click time lets
                            // it pass the 600 ms guard.
                            if (mNextButton != null) onLongClick(mNextButton);
                        } else {  // previous field, wrapping around to the last one
                            // The selection collapses to its end so the field being left keeps no
                            // highlighted range.
                            int end = mFieldEdits[mSelIdx].getSelectionEnd();
                            mFieldEdits[mSelIdx].setSelection(end);
                            mSelIdx--;
                            // Wraps to the last shown field. Example: with 4 fields, 0 - 1 = -1
                            // becomes 3.
                            if (mSelIdx < 0) mSelIdx += nFieldsToShow;
                            mFieldEdits[mSelIdx].requestFocus();
                            Tools.hideKeyboard(this);

                            // Modes below 2 put the cursor at the end so dictation appends. Higher
                            // modes select all so dictation replaces.
                            if (Settings.sVoiceInsertMode < 2) {
                                mFieldEdits[mSelIdx].setSelection(mFieldEdits[mSelIdx].length()); // keep old text
                            } else {
                                mFieldEdits[mSelIdx].setSelection(0, mFieldEdits[mSelIdx].length()); // prepared for replace
                            }
                            initVoice(mSelIdx);

                            Settings.sLastClickTime = 0;
                            if (mStartButton != null) onClick(mStartButton); // press again
                        }
                    }
                } else { // move cursor left or right
                    // mSelIdx stays negative until a field has been picked in voice mode, so keys
                    // do nothing before then.
                    if (mSelIdx < 0) return true;
                    mEditText = mFieldEdits[mSelIdx];
                    int start = mEditText.getSelectionStart();
                    int end = mEditText.getSelectionEnd();
                    int length = mEditText.getText().length();
                    boolean moveRight = keyCode == 25;

                    if (start == end) { // no selection, move simple cursor
                        mMoveSelEnd = null;
                        if (moveRight) {
                            // Cursor moves are clamped to 0..length, so pressing at either end
                            // does nothing.
                            start = Math.min(length, ++start);
                            end = start;
                        } else {
                            start = Math.max(0, --start);
                            end = start;
                        }
                    } else { // there is a selection, so move one of its ends
                        mHandler.removeCallbacks(mResetMoveSelTask);
                        // The first key pressed on a selection decides which end moves. Later
                        // presses keep moving that same end.
                        if (mMoveSelEnd == null) mMoveSelEnd = moveRight;
                        if (mMoveSelEnd) {
                            if (moveRight) end = Math.min(length, ++end);
                            else end = Math.max(0, --end);
                        } else {
                            if (moveRight) start = Math.min(length, ++start);
                            else start = Math.max(0, --start);
                        }
                        // Each press pushes the pending reset back by one second.
                        mHandler.postDelayed(mResetMoveSelTask, 1000);
                    }

                    mEditText.setSelection(start, end);

                }
                return true;

            case 61: // tab key
                // move to next field
                int idx = getFocusedIdx();
                // Tab stops at the last shown field and does not wrap.
                if (idx >= 0 && idx < mNode.mNumFieldsToShow - 1)
                    mFieldEdits[idx + 1].requestFocus();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.removeCallbacks(mBackRunnable);
            // A release within 300 ms counts as a normal back press. Longer holds are left to
            // mBackRunnable.
            if ((System.currentTimeMillis() - mBackKeyDown) < 300 ) {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showContextHelp(View view) {
        int id = view.getId();
        showContextHelp(id);
    }
}
