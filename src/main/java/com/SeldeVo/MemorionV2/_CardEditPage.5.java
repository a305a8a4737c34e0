package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The card editing page. Buttons, dialogs and listeners are all routed through onClick(int). Most
 * dialog results come back through the mComCode/mComStage pair.
 */
public class _CardEditPage extends MemoActivity
        implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener,
        Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
        View.OnFocusChangeListener,
        RecognitionListener {
    final Handler mHandler;
    /**
     * Table size choices, shown by showTablePicker four per row.
     */
    private static final String[] TABLE_SIZES = {"1x1", "2x1", "3x1", "4x1",
            "1x2", "2x2", "3x2", "4x2",
            "3x1", "3x2", "3x3", "3x4",
            "4x1", "4x2", "4x3", "4x4",
            "5x1", "5x2", "5x3", "5x4",
            "6x1", "6x2", "6x3", "6x4",
            "7x1", "7x2", "7x3", "7x4"};
    /**
     * This is static, so the 1000 ms double-tap window is shared by every field and every instance
     * of this page.
     */
    private static long sLastEditClickTime = 0;
    private static boolean mShowSets = false;
    private static boolean mSplitByWorkout = false;
    private EditText[] mFieldEdits;
    private TextView[] mFieldLabels;
    private TextView mTitleView;
    private CharSequence[] mCartoonTexts;
    private ScrollView mScrollView;
    private ImageButton mNextButton;
    private ImageButton mDelButton;
    private ImageButton mBookmarkedButton;
    private Button mStartButton;
    private ImageButton mStopButton;
    private Button mAltButton;
    private View mAddStyleButton;
    private ViewGroup mAddStyleGroup;
    private View mAddSymbolButton;
    private ViewGroup mAddSymbolGroup;
    private CheckBox mEditHintsCheckbox;
    private View mTakePhotoButton;
    private View mRecordAudioButton;
    private View mCropButton;
    private View mClozeAssistantButton;
    private View mRenameButton;
    private View mAddMediaButton;
    private ViewGroup mAddMediaGroup;
    private View mDriveButton;
    private View mAddMmfButton;
    private View mWebSearchButton;
    private View mTextBlocksButton;
    private ViewFlipper mTextBlocksSwitcher;
    private ImageButton mPhraseButton;
    private ImageButton mLanguageButton;
    private ProgressBar mRmsView;
    private View mAddVoiceButton;
    private ViewGroup mAddVoiceGroup;
    private Button mTagsButton;
    private Button mAnswerModeButton;
    private Button mFitCumulativeButton;
    private Button mFitMinutesSetsButton;
    private Button mFitSplitByWorkoutButton;
    private ImageButton mTogglePreviewButton;


    final int NUM_LINK_BUTTONS;
    private int mNavigateDirection;
    private int mCardSwitchLeftId;
    private int mCardSwitchRightId;
    private int mCardMode;
    private boolean mInEditMode;
    private String mSearchPatternText;
    private String[] mFields;
    private int[] mPeerLevels;
    private Card[] mPeerCards;
    private String mPeerCardsIdxs;
    private int mNumPeers;
    private int mNumSiblings;
    private boolean mEnableContextHelp;
    private boolean mILGotoCloze;
    private int mAutoClozeOperation;
    private int mSelectionStart;
    private int mSelectionEnd;
    private EditText mEditText;
    private int mComCode;
    private int mComStage;
    private boolean mIsTotalFitness;
    private int mViewFlipperPos;
    private int mTextBlockMode;     // 0=Table, 1=List, 2=LaTeX
    private int mSelIdx;
    private int mWebSearchIdx;
    private int mSelStart;
    private int mSelEnd;
    private boolean mShowIconsOnLeft;
    private CardNode mNode;
    private String[] mNodeNames;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private String mFileName;
    private String mFileExt;
    private String[] mReplaceFieldsFromAR;
    private HashMap<String, String> mClozeContentIdxMap;
    private boolean mShowMore;
    private boolean mIsLatexInsertText;

    private Intent mRecognizerIntent;
    private SpeechRecognizer mRecognizer;
    private boolean mIsRecognizerRunning;
    private int N_ALTERNATIVES;
    private String[] mRecognizerAlternatives;

    private String mTitle;
    private CardDatabase mDatabase;
    private Card mCard;
    private CardTopNode mTopNode;
    private int nFieldsToShow;
    private String[] mBookmarkedList;

    private int mCartoonIdx;
    private boolean mIsTipsMode;
    private int mBottomExtraGroupVisibleId;
    private boolean mTextAdded;

    // Search and Replace
    boolean mHasSearchResults;
    /**
     * Each hit is stored as fieldIndex * 1000000 + offset, so one ascending list covers every
     * field. Example: offset 37 in field 2 is stored as 2000037. Offsets must stay below 1000000
     * for the field part to decode correctly.
     */
    private int[] mSearchMarkPositions;
    private ImageButton mAddFamilyButton;
    private View[] mStyleButtons;
    private HashMap<Integer, Integer> mIdxLevelMap;

    /**
     * Dispatches a tap by view id. It is rate-limited, and it is bypassed by context-help mode.
     */
    public void onClick(int id) {
        // Taps less than 600 ms after the previous one are dropped, except for the up and down
        // buttons, which may repeat. Example: a tap at t=1000 ms followed by one at t=1400 ms is
        // ignored. The timestamp lives in Settings, so this debounce is shared with other pages.
        if ((SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600) && (id != R.id.up_button && id != R.id.down_button)) {
            return;
        }
        // A zero timestamp marks a call that reset Settings.sLastClickTime on purpose before
        // re-entering onClick, so no haptic pulse is given for that nested call.
        if (Settings.sLastClickTime != 0) {
            Tools.haptic(mTitleView, HapticFeedbackConstants.LONG_PRESS);
        }
        // The time is stored before the dispatch. Any case below that calls onClick again must
        // first set Settings.sLastClickTime to 0, or the nested call is swallowed by the 600 ms
        // check.
        Settings.sLastClickTime = SystemClock.elapsedRealtime();

        // In context-help mode a tap shows help for the button instead of running it. The
        // more-menu button is exempt so the menu stays reachable.
        if (mEnableContextHelp && id != R.id.more_menu_button) {
            showContextHelp(id);
            return;
        }

        // Below, a negative value is treated as "no field focused".
        int nCurField = getFocusedIdx();
        View v = getCurrentFocus();
        EditText fieldEdit = null;
        if (v != null && v instanceof EditText) {
            fieldEdit = (EditText) v;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // This default is replaced only in the text-block branch, by an image file name found
        // inside a new block.
        String newText = "\n";
        EditText edit;
        switch (id) {
            // The default case sits first, but that has no effect on Java switch matching.
            default:
                Alerts.oneButton(this, R.string.info_under_construction);
                break;
            case R.id.help_button:
                if (mIsTotalFitness) {
                    Alerts.showHelpText(mContext, R.string.total_fitness_help);
                } else {
                    setEnableContextHelp(true, true);
                }
                break;
            case R.id.prefs_button:
                Tools.logLineNumber("CardEditPage");
                Intent prefsIntent = new Intent(getBaseContext(), _PrefPage.class);
                prefsIntent.putExtra("cardEdit", true);
                prefsIntent.putExtra("gotoSubPage", _PrefPage.APPEARANCE_IDX);
                startActivityForResult(prefsIntent, 4);
                break;
            // Only card mode 0 clears the list page's edit mode.
            case R.id.done_button:
                if (mCardMode == 0) {
                    _ItemListPage.mInEditMode = false;
                }
                // The code and stage are set before onDismiss(null) is called directly, with no
                // dialog shown. The same order is used in every case below that calls it.
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.title:
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.title_image:
            case R.id.title_view:
                onBackPressed();
                break;
            // This lists the peers that did not fit on the NUM_LINK_BUTTONS peer buttons. The
            // array size is mNumPeers - NUM_LINK_BUTTONS, so this expects more peers than buttons.
            // Example: 7 peers and 4 buttons give 3 entries, taken from mPeerCards[4..6].
            case R.id.peer_more_button: {
                gaUiEvent("btPeerMore");
                mComCode = 49;
                int mNumMorePeers = mNumPeers - NUM_LINK_BUTTONS;
                SpannableStringBuilder[] peerStrings = new SpannableStringBuilder[mNumMorePeers];
                int linkIconId = 0;
                for (int i = 0; i < mNumMorePeers; i++) {
                    // Two leading spaces: the first character is covered by the icon span over
                    // [0,1), and the second separates the icon from the name.
                    peerStrings[i] = new SpannableStringBuilder("  ");
                    peerStrings[i].append(mPeerCards[i + NUM_LINK_BUTTONS].nodeName);
                    switch (mPeerLevels[i + NUM_LINK_BUTTONS]) {
                        case 0:
                            linkIconId = R.drawable.ic_twins_small;
                            break;
                        case 1:
                            linkIconId = R.drawable.ic_siblings_small;
                            break;
                        case 2:
                            linkIconId = R.drawable.ic_friends_small;
                            break;
                        case 3:
                            linkIconId = R.drawable.ic_bond_small;
                            break;
                    }
                    // Level-3 peers get a bitmap generated from the link type they share with this
                    // card, not a fixed drawable.
                    if (mPeerLevels[i + NUM_LINK_BUTTONS] == 3) {
                        // split with limit -1 keeps trailing empty ids, so both lists keep their
                        // full length.
                        Bitmap iconBitmap = Tools.genLinkIcon(mContext,
                                CardLink.getCommonType(mDatabase, mCard.linkIds.split(",", -1),
                                        mPeerCards[i + NUM_LINK_BUTTONS].linkIds.split(",", -1)), false);
                        peerStrings[i].setSpan(new ImageSpan(mContext, iconBitmap), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        peerStrings[i].setSpan(new ImageSpan(mContext, linkIconId), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    peerStrings[i] = Tools.addIconsCurly(mContext, peerStrings[i], 1);
                }
                Alerts.selectionDialog(mContext, mOnDismissListener, peerStrings);
                break;
            }
            case R.id.function_2_button:
                Alerts.showHelpText(this, R.string.text_blocks_latex_button_help);
                break;
            case R.id.function_3_button:
                Alerts.showHelpText(this, R.string.text_blocks_mind_map_button_help);
                break;
            case R.id.function_4_button:
                Alerts.showHelpText(this, R.string.text_blocks_flow_chart_button_help);
                break;
            case R.id.function_5_button:
                Alerts.showHelpText(this, R.string.text_blocks_pie_chart_button_help);
                break;
            case R.id.function_6_button:
                Alerts.showHelpText(this, R.string.text_blocks_label_image_button_help);
                break;
            case R.id.function_7_button:
                Alerts.showHelpText(this, R.string.text_blocks_occlude_image_button_help);
                break;
            case R.id.function_button:
                Alerts.showHelpText(this, mTextBlockMode == 0 ? R.string.text_blocks_table_button_help :
                        R.string.text_blocks_list_button_help);
                break;
            case R.id.faq_button:
                _SearchHelpPage.gotoSearchHelp(this, mNode, "CardEditPage", 4, Constants.FAQS_CARD_EDIT, false);
                break;
            case R.id.menu_help_button:
                _SearchHelpPage.gotoSearchHelp(this, mNode, "CardEditPage", 3, true, false);
                break;
            case R.id.more_button:
                mShowMore ^= true;
                setButtonVisibility(false);
                break;
            case R.id.more_menu_button:
                mComCode = 274;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.edit_hints_checkbox:
                if (mEditHintsCheckbox.isChecked()) {
                    Settings.setInitialContextHelpFlag(24);
                } else {
                    Settings.clearInitialContextHelpFlag(24);
                }
                setEditHints();
                break;
            case R.id.search_button:
            case R.id.lookup_button:
                try {
                    gaUiEvent("btSearch");
                    if (nCurField >= 0) {
                        mSelIdx = nCurField;
                        // The selection is read before prepareSearchCards, and these saved values
                        // are what mSelStart and mSelEnd end up holding.
                        int savStart = mFieldEdits[nCurField].getSelectionStart();
                        int savEnd = mFieldEdits[nCurField].getSelectionEnd();
                        prepareSearchCards(nCurField, id == R.id.lookup_button, 0, false);
                        mSelStart = savStart;
                        mSelEnd = savEnd;
                    } else {
                        prepareSearchCards(nCurField, id == R.id.lookup_button, 0, false);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Alerts.oneButton(mContext, R.string.info_select_a_text_field_first);
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                }
                break;
            case R.id.field1_edit:
            case R.id.field2_edit:
            case R.id.field3_edit:
            case R.id.field4_edit:
            case R.id.field5_edit:
            case R.id.field6_edit:
            case R.id.field7_edit:
            case R.id.field8_edit:
                edit = findViewById(id);
                if (edit.hasFocus()) {
                    // A field that holds ImageSpans is not given the double-tap text selection. If
                    // tag 0 is set and non-empty the tap does nothing; otherwise it is handled as
                    // a focus gain.
                    if (edit.getText().getSpans(0, edit.getText().length(), ImageSpan.class).length > 0) {
                        if (edit.getTag(0) != null && !edit.getTag(0).equals("")) {
                            break;
                        } else {
                            onFocusChange(edit, true);
                        }
                    } else { // text fields: a second tap within a second selects a bracket or a line
                        long timeNow = SystemClock.elapsedRealtime();
                        long deltaTime = ((timeNow - sLastEditClickTime));
                        String sEdit = edit.getText().toString();
                        int txtLen = sEdit.length();
                        // The stored selection may come from longer text, so it is clamped into
                        // 0..txtLen before any charAt. Example: mSelStart 40 with 25 characters
                        // becomes 25.
                        int prevSelStart = mSelStart;
                        int prevSelEnd = mSelEnd;
                        prevSelStart = Math.max(0, Math.min(prevSelStart, txtLen));
                        prevSelEnd = Math.max(0, Math.min(prevSelEnd, txtLen));
                        mSelStart = edit.getSelectionStart();
                        mSelEnd = edit.getSelectionEnd();
                        try {
                            // True when the previous selection ran from a line start to the text
                            // end, or to one character before a newline. A quick second tap then
                            // does not select again.
                            boolean isFormattedNL = (prevSelStart == 0 || sEdit.charAt(prevSelStart - 1) == '\n')
                                    && (prevSelEnd == txtLen || (prevSelEnd < txtLen - 1 && sEdit.charAt(prevSelEnd + 1) == '\n'));

                            // True when the previous selection began with an opening bracket and
                            // ended with a closing one, i.e. an earlier double tap already
                            // selected a bracket group.
                            boolean mHasBrackets = (prevSelStart < txtLen && "({[".indexOf(sEdit.charAt(prevSelStart)) >= 0)
                                    && (prevSelEnd <= txtLen) && (prevSelEnd > 0)
                                    && ("}])".indexOf(sEdit.charAt(Math.max(0, prevSelEnd - 1))) >= 0);
                            // A bracket or line is selected only on a second tap within 1000 ms,
                            // and only when the previous selection was not already such a
                            // selection.
                            if (deltaTime < 1000 && !isFormattedNL && !mHasBrackets) {
                                // This finds the nearest opening bracket of any of the three kinds
                                // at or before mSelStart + 1. Example: in "a (b [c] d)" with the
                                // cursor at 6, q is 5, the '['.
                                int q = Math.max(sEdit.lastIndexOf('(', mSelStart + 1), Math.max(sEdit.lastIndexOf('{', mSelStart + 1), sEdit.lastIndexOf('[', mSelStart + 1)));
                                if (q >= 0) {
                                    mSelStart = q;
                                    char c = sEdit.charAt(q);
                                    // The opening bracket is mapped to its closing partner by its
                                    // position in the two parallel strings "({[" and ")}]".
                                    c = ")}]".charAt("({[".indexOf(c));
                                    // The + 1 puts the closing bracket inside the selection.
                                    mSelEnd = Tools.getNextIncident(sEdit, String.valueOf(c), mSelEnd) + 1;
                                    // q1 is the next bracket of the same opening kind after
                                    // mSelStart. If it lies inside the range, the group is nested.
                                    int q1 = sEdit.indexOf(sEdit.charAt(mSelStart), mSelStart + 1);
                                    // Setting mSelEnd to 0 cancels the bracket selection in three
                                    // cases: the range runs to the end of the text without the
                                    // last character being the closer, the range crosses a
                                    // newline, or a same-kind opening bracket lies inside it. Only
                                    // single-line, unnested groups get selected.
                                    if (mSelEnd >= txtLen && txtLen > 1 && sEdit.charAt(txtLen - 1) != c || sEdit.substring(mSelStart, mSelEnd - 1).indexOf('\n') >= 0
                                            || q1 > 0 && q1 < mSelEnd) {
                                        mSelEnd = 0;                      // prevent over selection
                                    }
                                    if (mSelStart < mSelEnd) {
                                        mHasBrackets = true;
                                        mSelEnd = Math.min(mSelEnd, sEdit.length());
                                        edit.setSelection(mSelStart, mSelEnd);
                                    }
                                    // The stored values go back to the previous tap's selection.
                                    // If no bracket group was set, the line selection below starts
                                    // from these values.
                                    mSelStart = prevSelStart;
                                    mSelEnd = prevSelEnd;
                                }

                                if (!mHasBrackets) { // select the line without its list prefix or tabs
                                    // This is the line start. lastIndexOf returns -1 on the first
                                    // line, so + 1 gives 0.
                                    mSelStart = sEdit.lastIndexOf("\n", mSelStart) + 1;
                                    mSelEnd = Tools.getNextIncident(sEdit, "\n", mSelEnd);
                                    if (mSelStart < mSelEnd) {
                                        Pattern mPattern = Pattern.compile("^([1aAiI]\\. |\\* |\u2684 |\u21e5+)");
                                        Matcher mMatcher = mPattern.matcher(sEdit.substring(mSelStart, mSelEnd));
                                        if (mMatcher.find()) {
                                            String listKeyword = mMatcher.group(1);
                                            mSelStart += listKeyword.length();
                                        }
                                        edit.setSelection(mSelStart, mSelEnd);
                                    }
                                }
                            }
                            // The tap time is recorded whenever no exception occurred, whether or
                            // not a selection was made. That starts the next 1000 ms window.
                            sLastEditClickTime = timeNow;
                        } catch (Exception e) {
                            Log.e("clozeEdit", "txtLen: " + txtLen + ", prevSelStart: " + prevSelStart
                                    + ", prevSelStart: " + prevSelStart + ", mSelStart: " + mSelStart + ", mSelEnd: " + mSelEnd);
                            Tools.logProg("txtLen: " + txtLen + ", prevSelStart: " + prevSelStart
                                    + ", prevSelStart: " + prevSelStart + ", mSelStart: " + mSelStart + ", mSelEnd: " + mSelEnd);
                            Tools.handleException(mContext, mHandler, e);
                        }
                    }
                }
                break;
            // Each field button saves the current state to the undo list before its action.
            case R.id.field2_button:
                addCurrentToUndoList();
                mComCode = 382;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field3_button:
                addCurrentToUndoList();
                mComCode = 316;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field4_button:
                addCurrentToUndoList();
                mComCode = 389;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field5_button:
                addCurrentToUndoList();
                mComCode = 313;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.field5b_button:
                Alerts.threeButtons(mContext, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Alerts.isNeutral()) {
                            // replace removes every "T" from the node's features. The neutral
                            // choice hides both buttons, the negative one only this button.
                            mNode.setFeatures(mNode.getFeatures().replace("T", ""));
                            findViewById(R.id.field5_button).setVisibility(View.GONE);
                            findViewById(R.id.field5b_button).setVisibility(View.GONE);
                        }
                        if (Alerts.isNegative()) {
                            findViewById(R.id.field5b_button).setVisibility(View.GONE);
                        }
                    }
                }, R.string.card_edit_word_type_format_help, 0, R.string.change_field_5_button,
                        R.string.disable_button, R.string.cancel_button);
                break;
            case R.id.head1_label:
                if (!isShowingInitialContextHelp(mFieldLabels[0], R.string.field_name_label_help, 36)) {
                    tapFieldName(0);
                }
                break;
            case R.id.head2_label:
                tapFieldName(1);
                break;
            case R.id.head3_label:
                tapFieldName(2);
                break;
            case R.id.head4_label:
                tapFieldName(3);
                break;
            case R.id.head5_label:
                tapFieldName(4);
                break;
            case R.id.head6_label:
                tapFieldName(5);
                break;
            case R.id.head7_label:
                tapFieldName(6);
                break;
            case R.id.head8_label:
                tapFieldName(7);
                break;
            case R.id.node_button:
                if (mNode == null) {
                    Alerts.oneButton(mContext, "Path of card not defined: " + mCard.itemPath);
                    return;
                }
                // The stack dialog is offered in card mode 0 or when this is the plain edit or add
                // page. Otherwise the card's path is shown as a toast.
                if (mCardMode == 0 || mTitle.equals(getString(R.string.card_edit_page)) || mTitle.equals(getString(R.string.add_card_button))) {
                    gaUiEvent("btStack");
                    mComCode = 170;
                    String[] nodeNames = mNode.getFullNameElements();
                    nodeNames = Tools.appendStrings(nodeNames, "Edit Card...");
                    // Each level is indented by 2 * (i - 1) spaces cut from a 14-space string, so
                    // at most index 8 fits. Example: i = 3 gives 4 spaces before "└ ".
                    for (int i = 1; i < nodeNames.length; i++) {
                        nodeNames[i] = "              ".substring(0, 2 * (i - 1)) + "└ " + nodeNames[i];
                    }
                    Alerts.selectSingleItemDialog(this, this, R.string.title_select_node_level, nodeNames, mNode.getNodeLevel() + 1);
                } else {
                    Alerts.shortToast(mContext, mCard.itemPath, Gravity.TOP);
                }
                break;
            case R.id.peer_1_button:
                gotoLinkedCard(0);
                break;
            case R.id.peer_3_button:
                gotoLinkedCard(2);
                break;
            case R.id.peer_2_button:
                gotoLinkedCard(1);
                break;
            case R.id.peer_4_button:
                gotoLinkedCard(3);
                break;
            case R.id.peer_label:
                break;
            case R.id.add_button:
                if (nCurField >= 0) {
                    mComStage = 0;
                    setEditTextStartEnd();
                    // For tables, a bare cursor moves to the next line and opens the size picker.
                    // A selection is split into columns by a chosen divider (stage 6).
                    if (mTextBlockMode == 0) { // for tables only
                        mComCode = 351;
                        if (mSelectionStart == mSelectionEnd) {
                            if (!moveCursorToNextLineAndCheckIfOutsideTable(true)) {
                                return;
                            }
                            Alerts.showTablePicker(mContext, mOnDismissListener, "Full Table Size", 0,
                                    TABLE_SIZES, 4, 0, 0, 0);
                        } else {
                            mComStage = 6;
                            String[] dividerChars = getResources().getStringArray(R.array.table_column_divider_entries);
                            Alerts.twoButtons(mContext, mOnDismissListener, "", "Split Columns by",
                                    R.string.ok_button, R.string.cancel_button,
                                    dividerChars, new boolean[]{true, true, true, true});
                        }
                    } else { // for LISTs only
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        mComCode = 352;
                        char type = moveCursorToEOLAndReturnType();
                        // A new list is allowed only when the cursor is not in an existing list,
                        // which is what type ' ' means.
                        if (type == ' ') {
                            Alerts.selectionDialog(mContext, mOnDismissListener, "New List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        } else {
                            Alerts.oneButton(mContext, R.string.cannot_create_a_new_list_within_old_one);
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.add_to_button:
                if (nCurField >= 0) {
                    mComStage = 3;
                    if (mTextBlockMode == 0) { // for tables only
                        if (!moveCursorToNextLineAndCheckIfOutsideTable(false)) {
                            return;
                        }
                        mComCode = 351;
                        Alerts.showTablePicker(mContext, mOnDismissListener, "Table Size to Add", 0,
                                TABLE_SIZES, 4, 0, 0, 0);
                    } else { // for LISTs only
                        mComCode = 352;
                        char type = moveCursorToEOLAndReturnType();
                        if (type == ' ') {
                            Alerts.selectionDialog(mContext, mOnDismissListener, "New List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        } else {
                            // Inside an existing list, its type character is mapped to an index
                            // and preset as the dialog result, so new lines follow the same list
                            // type. Any other character leaves sIntResult unchanged.
                            switch (type) {
                                case '*':
                                    Alerts.sIntResult = 0;
                                    break;
                                case '1':
                                    Alerts.sIntResult = 1;
                                    break;
                                case 'a':
                                    Alerts.sIntResult = 2;
                                    break;
                                case 'A':
                                    Alerts.sIntResult = 3;
                                    break;
                                case 'i':
                                    Alerts.sIntResult = 4;
                                    break;
                                case 'I':
                                    Alerts.sIntResult = 5;
                                    break;
                                case '\u2684':
                                    Alerts.sIntResult = 6;
                                    break;
                            }
                            onDismiss(null);
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.add_card_button: {
                // A single random peer id is shared by the new card and by the new card of every
                // peer node in the same family stack.
                long newPeerId = Card.randomLongNumber();
                CardNode parentNode = mNode.getParent();
                String[] peerNames = parentNode.getNodeNames(0, 0, mNode.getName());
                int nPeers = peerNames.length;

                if (mNode.hasFamilyId()) {
                    // Family peers get a new card holding the current fields. The current node's
                    // own new card is inserted empty.
                    for (int i = 0; i < nPeers; i++) {
                        CardNode peerNode = parentNode.getNode(peerNames[i]);
                        if (peerNode.getFamilyStackId() == mNode.getFamilyStackId()) {
                            peerNode.insertNewCard(mFields, newPeerId);
                            peerNode.setFamilyStackId(mNode.getFamilyStackId());
                        }
                    }
                }
                long idx = mNode.insertNewCard(null, newPeerId);
                Tools.logLineNumber("CardEditPage");
                Intent intent = new Intent(this, _CardEditPage.class);
                // The index is cut to int to fit the "cardIdx" extra.
                intent.putExtra("cardIdx", (int) idx);
                intent.putExtra("title", getString(R.string.add_card_button));
                intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
                intent.putExtra("isNewCard", true);
                startActivity(intent);
                break;
            }
            case R.id.answer_mode_button:
                if (!isShowingInitialContextHelp(mAnswerModeButton, R.string.answer_mode_button_help, 39)) {
                    mComCode = 306;
                    int answerMode = mNode.getAnswerMode();
                    int parentExtraButtonFlags = mNode.getParent().getExtraButtonFlags();
                    int cardAnswerMode;
                    // When both the card and its node inherit, -2 is passed. When only the card
                    // inherits, the node's mode is shown as the card's mode and the parent's as
                    // the stack default.
                    if (mCard.isAnswerModeInherited()) {
                        if (mNode.isAnswerModeInherited()) {
                            cardAnswerMode = -2;
                        } else {
                            cardAnswerMode = answerMode;
                            answerMode = mNode.getParent().getAnswerMode();
                        }
                    } else {
                        cardAnswerMode = mCard.answerMode;
                    }
                    Alerts.selectAnswerModeDialog(mContext, mOnDismissListener, cardAnswerMode, answerMode,
                            mNode.getExtraButtonFlags(), parentExtraButtonFlags,
                            mNode.isExtraButtonFlagsInherited());
                }
                break;
            case R.id.ok_button:
                mComCode = 141;
                mComStage = 2;
                onDismiss(null);
                break;
            case R.id.cancel_button:
                mComCode = 141;
                mComStage = 7;
                onDismiss(null);
                break;
            case R.id.redo_button:
                if (!redoLastAction()) {
                    Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
                }
                break;
            case R.id.undo_button:
                if (!undoLastAction()) {
                    Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
                }
                break;
            case R.id.card_switch_button:
                mDatabase.addToLastCardsEdited(mCard.cardIdx);

                // If a side has no card, the move goes to the other side. Otherwise a tap with x
                // below 50 picks direction 1, anything else direction 2.
                if (mCardSwitchLeftId == 0 || (mCardSwitchRightId == 0)) {
                    mNavigateDirection = mCardSwitchLeftId == 0 ? 2 : 1;
                } else {
                    mNavigateDirection = Tools.sDownPosX < 50 ? 1 : 2;
                }
                mComCode = 141;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.bookmark_button:
                int idxAt = Tools.findInStrings(mBookmarkedList, String.valueOf(mCard.cardIdx));

                if (idxAt >= 0) {
                    // A removed bookmark is nulled in place. The list written to Settings drops
                    // nulls and empty entries.
                    mBookmarkedList[idxAt] = null;
                    mBookmarkedButton.setImageResource(R.drawable.ic_flash_non_marked);
                } else {
                    mBookmarkedList = Tools.appendStrings(mBookmarkedList, String.valueOf(mCard.cardIdx));
                    mBookmarkedButton.setImageResource(R.drawable.ic_flash_marked);
                    Alerts.shortToast(mContext, R.string.toast_card_has_been_bookmarked);
                }
                Settings.setBookmarkedList(Tools
                        .concatStringsRemoveNullsAndEmpties(mBookmarkedList, ","));
                break;
            case R.id.buffer_button:
                mComCode = 239;
                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_card_buffer, getResources().getStringArray(R.array.buffer_functions));
                break;
            case R.id.create_new_button:
            case R.id.create_next_button:
            case R.id.next_card_button:
                mDatabase.addToLastCardsEdited(mCard.cardIdx);

                // Moving to the next card needs text in this card first. The card is recorded as
                // last edited either way.
                if (mTextAdded) {
                    mComCode = 141;
                    mComStage = 5;
                    mNavigateDirection = 3;
                    onDismiss(null);
                } else {
                    Alerts.shortToast(mContext, R.string.toast_fill_out_this_card_before_creating_next);
                }
                break;
            case R.id.add_style_button:
                boolean isClosing = mAddStyleGroup != null && mAddStyleGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // Closing sets mBottomExtraGroupVisibleId to this group's id just for the
                    // showOrExchangeBottomBars call, then resets it to 0.
                    mBottomExtraGroupVisibleId = R.id.add_style_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddStyleButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddStyleButton.setVisibility(View.VISIBLE);
                    if (mAddStyleGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_add_style_stub);
                        mAddStyleGroup = (ViewGroup) stub.inflate();
                        mAddStyleGroup.setBackgroundResource(Tools.sButtonColorId);
                        // Ten style buttons; only big, small and mark get long-click handling.
                        mStyleButtons = new View[10];
                        mStyleButtons[0] = mAddStyleGroup.findViewById(R.id.bold_button);
                        mStyleButtons[1] = mAddStyleGroup.findViewById(R.id.italic_button);
                        mStyleButtons[2] = mAddStyleGroup.findViewById(R.id.big_button);
                        mStyleButtons[3] = mAddStyleGroup.findViewById(R.id.small_button);
                        mStyleButtons[4] = mAddStyleGroup.findViewById(R.id.super_button);
                        mStyleButtons[5] = mAddStyleGroup.findViewById(R.id.sub_button);
                        mStyleButtons[6] = mAddStyleGroup.findViewById(R.id.underline_button);
                        mStyleButtons[7] = mAddStyleGroup.findViewById(R.id.strike_button);
                        mStyleButtons[8] = mAddStyleGroup.findViewById(R.id.mark_button);
                        mStyleButtons[9] = mAddStyleGroup.findViewById(R.id.color_button);
                        mStyleButtons[2].setOnLongClickListener(this);
                        mStyleButtons[3].setOnLongClickListener(this);
                        mStyleButtons[8].setOnLongClickListener(this);

                        mTogglePreviewButton = mAddStyleGroup.findViewById(R.id.toggle_preview_button);
                        mTogglePreviewButton.setVisibility(View.VISIBLE);
                        mTogglePreviewButton.setOnTouchListener(this);
                        updateSurroundingStyles();
                        mTogglePreviewButton.setImageResource(Settings.sPreviewFormat ? R.drawable.ic_button_preview : R.drawable.ic_button_html);
                    } else {
                        mAddStyleGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Style' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddStyleGroup, mAddStyleButton);
                }
                break;
            case R.id.add_symbol_button:
                isClosing = mAddSymbolGroup != null && mAddSymbolGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    mBottomExtraGroupVisibleId = R.id.special_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddSymbolButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddSymbolButton.setVisibility(View.VISIBLE);
                    if (mAddSymbolGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_special_stub_text);
                        mAddSymbolGroup = (ViewGroup) stub.inflate();
                        mAddSymbolGroup.setBackgroundResource(Tools.sButtonColorId);
                    } else {
                        mAddSymbolGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Symbol' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddSymbolGroup, mAddSymbolButton);
                }
                break;
            case R.id.bold_button:
                styleText(nCurField, 0, false);
                break;
            case R.id.italic_button:
                styleText(nCurField, 1, false);
                break;
            case R.id.big_button:
                styleText(nCurField, 2, false);
                break;
            case R.id.small_button:
                styleText(nCurField, 3, false);
                break;
            case R.id.super_button:
                styleText(nCurField, 4, false);
                break;
            case R.id.sub_button:
                styleText(nCurField, 5, false);
                break;
            case R.id.underline_button:
                styleText(nCurField, 6, false);
                break;
            case R.id.strike_button:
                styleText(nCurField, 7, false);
                break;
            case R.id.mark_button:
                styleText(nCurField, 8, false);
                break;
            // Colour uses style index 15, not the next index in the button array.
            case R.id.color_button:
                styleText(nCurField, 15, false);
                break;
            case R.id.toggle_preview_button:
                togglePreview(nCurField);
                break;
            case R.id.list_button:
            case R.id.table_button:
                // Tables and lists cannot be started inside another text block.
                if (isWithinTextBlockOtherThan("")) {
                    return;
                }
                // One showNext moves the flipper from page 0 to page 1. The mode is 0 for table
                // and 1 for list, and the button labels follow it.
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 1;
                mTextBlockMode = id == R.id.table_button ? 0 : 1;
                ((ImageButton) mTextBlocksSwitcher.findViewById(R.id.function_button)).setImageResource(mTextBlockMode == 0 ? R.drawable.ic_button_table : R.drawable.ic_button_list);
                ((TextView) mTextBlocksSwitcher.findViewById(R.id.add_button)).setText(mTextBlockMode == 0 ? R.string.new_table_button : R.string.new_list_button);
                ((TextView) mTextBlocksSwitcher.findViewById(R.id.add_to_button)).setText(mTextBlockMode == 0 ? R.string.add_rows_button : R.string.add_lines_button);
                break;
            case R.id.exercise_config:
                Alerts.selectionDialog(mContext, mOnDismissListener, "Exercise", getResources().getStringArray(R.array.config_ops));
                break;
            case R.id.config_button:
                if (Settings.isExpertMode) {
                    Tools.logLineNumber("CardEditPage");
                    Intent statsPageIntent = new Intent(this, _StackConfigPage.class);
                    statsPageIntent.putExtra("nodeFullName", mCard.itemPath);
                    statsPageIntent.putExtra("editNodeNameFirst", false);
                    statsPageIntent.putExtra("useSelection", false);
                    statsPageIntent.putExtra("editName", false);
                    startActivity(statsPageIntent);
                }
                break;
            case R.id.convert_button:
                if (nCurField >= 0) {
                    setEditTextStartEnd();
                    if (mTextBlockMode == 0) {
                        String nfValue = extractTableConfig();
                        // Without a table config at the cursor, a selection is turned into a new
                        // table through the add button. A bare cursor only shows a hint.
                        if (nfValue == null) {
                            if (mSelectionStart != mSelectionEnd) {
                                Settings.sLastClickTime = 0; // Allow immediate consecutive call
                                onClick(R.id.add_button);
                            } else {
                                Alerts.oneButton(mContext, R.string.info_please_move_cursor_to_first_line_of_table);
                            }
                            return;
                        }
                        mComCode = 358;
                        String[] tableFormatChars = getResources().getStringArray(R.array.table_form_entries);
                        tableFormatChars = Tools.remove(tableFormatChars, 0);
                        boolean[] selection = new boolean[tableFormatChars.length];
                        for (int i = 0; i < tableFormatChars.length; i++) {
                            // Each checkbox is pre-checked if nfValue contains the character at
                            // the same position in "FLGSClcr". This relies on table_form_entries,
                            // after its first entry is removed, being in that order and having at
                            // most 8 entries. Example: nfValue "FC" checks the first and fifth
                            // boxes.
                            selection[i] = nfValue.contains("FLGSClcr".substring(i, i + 1));
                        }
                        Alerts.selectMultiItemDialog(mContext, mOnDismissListener, "Change Table Format",
                                tableFormatChars, selection, R.string.ok_button, 0, R.string.cancel_button);
                    } else { // for lists
                        // These three arrays run in parallel, index for index. The first two are
                        // patterns handed with the list to convertListIntoStandard, and convertTo
                        // holds the standard prefix for each.
                        String[] convertedElements = {
                                "(?ms).*^[2-9][.):] .*",
                                "(?ms).*^[b-h][.):] .*",
                                "(?ms).*^[B-H][.):] .*",
                                "(?ms).*^(ii|iii)[.):] .*",
                                "(?ms).*^[2-9][.):] .*"};
                        String[] convertPatterns = {
                                "(?m)^[1-9][.):] ",
                                "(?m)^[a-h][.):] ",
                                "(?m)^[A-H][.):] ",
                                "(?m)^[iv]+?[.):] ",
                                "(?m)^[IV]+?[.):] "};
                        String[] convertTo = {
                                "1. ",
                                "a. ",
                                "A. ",
                                "i. ",
                                "I. ",};
                        boolean wasConverted = convertListIntoStandard(convertedElements, convertPatterns, convertTo);
                        if (wasConverted) {
                            Alerts.shortToast(mContext, R.string.toast_list_format_has_been_adapted);
                        } else {
                            mComCode = 359;
                            Alerts.selectionDialog(mContext, mOnDismissListener, "Change List Type",
                                    getResources().getStringArray(R.array.list_type_entries));
                        }
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.smiley_man_view:
                // A tap in the top 75 px shows help. Lower down it offers to hide the figure.
                if (Tools.sDownPosY < 75) {
                    Alerts.showContextHelp(this, this, R.string.cartoon_text_button_help);
                } else {
                    mComCode = 259;
                    Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_hide_smiley_man, R.string.hide_this_button, R.string.hide_most_button, R.string.cancel_button);
                }
                break;
            case R.id.del_button:
                // Deletes the selected text in the field mSelIdx points to. With an empty
                // selection nothing changes.
                @SuppressWarnings("deprecation")
                Editable strBuilder = mFieldEdits[mSelIdx].getText();
                int defStart = mFieldEdits[mSelIdx].getSelectionStart();
                int defEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                strBuilder.replace(defStart, defEnd, "");
                initVoice(mSelIdx);
                break;
            case R.id.next_button:
                defEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                mFieldEdits[mSelIdx].setSelection(defEnd);
                // manually advance to next field
                mSelIdx = (mSelIdx + 1) % nFieldsToShow;
                mFieldEdits[mSelIdx].requestFocus();
                Tools.hideKeyboard(this);
                // Below voice insert mode 2 the cursor goes to the end of the next field.
                // Otherwise the whole field is selected so dictation replaces it.
                if (Settings.sVoiceInsertMode < 2) {
                    mFieldEdits[mSelIdx].setSelection(mFieldEdits[mSelIdx].length());
                } else { // Select to replace field contents
                    mFieldEdits[mSelIdx].setSelection(0, mFieldEdits[mSelIdx].length());
                }
                initVoice(mSelIdx);
                break;
            case R.id.up_button:
                if (!mHasSearchResults) {
                    mScrollView.pageScroll(View.FOCUS_UP);
                    if (mScrollView.getScrollY() == 0) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_top, Gravity.CENTER);
                    }
                } else { // search active
                    if (fieldEdit == null) {
                        mFieldEdits[0].requestFocus();
                        nCurField = 0;
                    }
                    getSearchMarkPositions();
                    // The cursor is encoded the same way as the hits (field * 1000000 + offset) so
                    // it can be compared with them directly. If no field had focus, field 0 was
                    // just focused and nCurField set to 0.
                    int curSelStart = ((EditText) getCurrentFocus()).getSelectionStart() + nCurField * 1000000;
                    if ((mSearchMarkPositions.length > 0) && (curSelStart <= mSearchMarkPositions[0])) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_top, Gravity.CENTER);
                    } else {
                        int sarchHitIdx;
                        // This scans backwards for the last hit before the cursor. It stops at
                        // index 0 without testing it, so if no earlier hit is found it jumps to
                        // the first hit. An empty list leaves the index at -1, and nothing moves.
                        for (sarchHitIdx = mSearchMarkPositions.length - 1; sarchHitIdx > 0; sarchHitIdx--) {
                            if (curSelStart > mSearchMarkPositions[sarchHitIdx]) {
                                break;
                            }
                        }
                        if (sarchHitIdx >= 0) {
                            EditText ed = mFieldEdits[mSearchMarkPositions[sarchHitIdx] / 1000000];
                            final int pos2 = sarchHitIdx;
                            final EditText cView = ed;
                            boolean hasFocus = ed.hasFocus();
                            if (!hasFocus) {
                                ed.requestFocus();
                            }
                            // The selection is applied after a delay and then again 50 ms later.
                            // Setting it at once could be overridden while the field is still
                            // taking focus.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // % 1000000 strips the field part of the encoded hit and
                                    // leaves the offset within that field.
                                    cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                    // set the selection once more after a short delay
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                        }
                                    }, 50);
                                }
                            }, hasFocus ? 150 : 500);  // longer delay if the field has to get the focus first
                        }
                    }
                }
                break;
            case R.id.down_button:
                if (!mHasSearchResults) {
                    mScrollView.pageScroll(View.FOCUS_DOWN);
                } else { // search active
                    if (fieldEdit == null) {
                        mFieldEdits[0].requestFocus();
                        nCurField = 0;
                    }
                    getSearchMarkPositions();
                    int curSelStart = ((EditText) getCurrentFocus()).getSelectionStart() + nCurField * 1000000;
                    // A cursor at or past the last hit only shows a toast. The "already at the
                    // top" check above mirrors this for the first hit.
                    if ((mSearchMarkPositions.length > 0) && (curSelStart >= mSearchMarkPositions[mSearchMarkPositions.length - 1])) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_bottom, Gravity.CENTER);
                    } else {
                        int sarchHitIdx;
                        // This scans forward for the first hit after the cursor. If none is found
                        // the index ends at the array length, and the guard below skips the move.
                        for (sarchHitIdx = 0; sarchHitIdx < mSearchMarkPositions.length; sarchHitIdx++) {
                            if (curSelStart < mSearchMarkPositions[sarchHitIdx]) {
                                break;
                            }
                        }
                        if (sarchHitIdx < mSearchMarkPositions.length) {
                            EditText ed = mFieldEdits[mSearchMarkPositions[sarchHitIdx] / 1000000];
                            final int pos2 = sarchHitIdx;
                            final EditText cView = ed;
                            boolean hasFocus = ed.hasFocus();
                            if (!hasFocus) {
                                ed.requestFocus();
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                    // set the selection once more after a short delay
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cView.setSelection(mSearchMarkPositions[pos2] % 1000000);
                                        }
                                    }, 50);
                                }
                            }, hasFocus ? 150 : 500);  // longer delay if the field has to get the focus first
                        }
                    }
                }
                break;
            case R.id.start_button:
                try {
                    // The start button toggles listening: a second tap while running stops it.
                    if (mIsRecognizerRunning) {
                        stopListening();
                        mIsRecognizerRunning = false;
                    } else {
                        // If permission is not yet granted nothing starts; the user has to tap
                        // again.
                        if (Tools.requestPermissionRecordAudio(mActivity, R.string.warn_need_access_to_audio_recording_for_dictation)) {
                            gaUiEvent("btVoiceRecognize");
                            mSelIdx = nCurField;
                            String voiceLanguage = getLanguageCode(nCurField);
                            mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            // A language code holding ">" lists several languages. The first is
                            // the main one and all of them are passed as additional languages.
                            // Example: "de-DE>en-US" sets de-DE as main and both as additional. A
                            // single code also restricts results to that language.
                            if (!voiceLanguage.isEmpty()) {
                                if (voiceLanguage.contains(">")) {
                                    mRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", voiceLanguage.split(">"));
                                    voiceLanguage = voiceLanguage.split(">")[0];
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, voiceLanguage);
                                } else {
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, voiceLanguage);
                                    mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
                                    mRecognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{voiceLanguage});
                                }
                            }
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            // Asks for the best result plus N_ALTERNATIVES alternatives.
                            mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, N_ALTERNATIVES + 1);
                            // The recognizer is created only once and reused, but the listener is
                            // set again before every start.
                            if (mRecognizer == null) {
                                mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                            }
                            mRecognizer.setRecognitionListener(this);
                            mRecognizer.startListening(mRecognizerIntent);
                            setVoiceState(1);
                            mIsRecognizerRunning = true;
                        }
                    }
                } catch (Exception e) {
                    Tools.handleException(mContext, mHandler, e);
                    Alerts.oneButton(mContext, R.string.err_voice_recognition);
                }
                break;
            case R.id.stop_button:
                if (mIsRecognizerRunning) {
                    stopListening();
                }
                setVoiceState(0);
                break;
            case R.id.alt_button:
                if (mRecognizerAlternatives.length > 0) {
                    mComCode = 315;
                    Alerts.selectionDialog(mContext, mOnDismissListener, "Alternative Texts",
                            mRecognizerAlternatives, false, 0, R.string.redo_button, 0, R.string.cancel_button);
                }
                break;
            // The && pairs bind before ||, so each button checks only its own initial help. If
            // that help is shown, the tap does nothing else.
            case R.id.take_photo_button:
            case R.id.record_audio_button:
                gaUiEvent("bt" + (id == R.id.take_photo_button ? "TakePhoto" : "RecordAudio"));
                // check if SDCard is available or mounted before showing the file selection dialog.
                if (FileIo.getSdState(mActivity, false)) {
                    if (id == R.id.take_photo_button && !isShowingInitialContextHelp(mTakePhotoButton, R.string.take_photo_button_help, 45) ||
                            id == R.id.record_audio_button && !isShowingInitialContextHelp(mRecordAudioButton, R.string.record_audio_button_help, 46)) {
                        mComCode = 174;
                        mComStage = id == R.id.take_photo_button ? 2 : 3; // 2=jpg, 3= 3gpp
                        mFileExt = id == R.id.take_photo_button ? ".jpg" : ".3gpp";
                        // The file name comes from the word under the cursor, with spaces turned
                        // into underscores. With no such word, the name is asked for, and stage 0
                        // or 1 is used instead of 2 or 3.
                        mFileName = getWordUnderCursor(nCurField, true, mFileExt, false);
                        mFileName = mFileName.replace(' ', '_');
                        if (!mFileName.equals("")) {
                            extentSelectedWordWithExtension(nCurField, mFileExt);
                            onDismiss(null);
                        } else {
                            mComStage = id == R.id.take_photo_button ? 0 : 1;
                            Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.title_edit_filename, "", true, 0, R.string.hint_filename);
                        }
                        setButtonVisibility(true);
                    }
                } else if (FileIo.sPermissionFileGranted) {
                    Alerts.noSDAvailable(mContext, "", false);
                }
                break;
            case R.id.add_media_button:
                isClosing = mAddMediaGroup != null && mAddMediaGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    mBottomExtraGroupVisibleId = R.id.add_media_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddMediaButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mAddMediaButton.setVisibility(View.VISIBLE);
                    if (mAddMediaGroup == null) {
                        ViewStub stub = findViewById(R.id.card_edit_add_media_stub_text);
                        mAddMediaGroup = (ViewGroup) stub.inflate();
                        mAddMediaGroup.setBackgroundResource(Tools.sButtonColorId);
                        mAddMmfButton = mAddMediaGroup.findViewById(R.id.add_mmf_button);
                        mWebSearchButton = mAddMediaGroup.findViewById(R.id.web_search_button);
                        mDriveButton = mAddMediaGroup.findViewById(R.id.drive_button);
                        mTakePhotoButton = mAddMediaGroup.findViewById(R.id.take_photo_button);
                        mRecordAudioButton = mAddMediaGroup.findViewById(R.id.record_audio_button);
                        mRenameButton = mAddMediaGroup.findViewById(R.id.rename_button);
                        mCropButton = mAddMediaGroup.findViewById(R.id.crop_button);
                    } else {
                        mAddMediaGroup.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Add Media' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mAddMediaGroup, mAddMediaButton);
                }
                break;
            case R.id.add_mmf_button:
                gaUiEvent("btAddMmf");

                if (nCurField >= 0) {
                    mSelIdx = nCurField;
                    mSelStart = mFieldEdits[nCurField].getSelectionStart();
                    mSelEnd = mFieldEdits[nCurField].getSelectionEnd();

                    // If cursor in annotation block for mmf image or annotations: replace full line.
                    int[] gr = isWithinTextBlock(new String[]{"Annotation", "Occlusion"}, "-im:");
                    // When the cursor is on a -im: line inside an Annotation or Occlusion block,
                    // the new selection runs from gr[1] to the end of that line.
                    if (gr != null) {
                        int[] linerange = extendToFullLines(mFieldEdits[nCurField]);
                        if (linerange[1] == gr[1]) {
                            @SuppressWarnings("deprecation")
                            Editable ed = mFieldEdits[nCurField].getText();
                            ed.insert(gr[1], "");
                            linerange[1] += 1;
                        }
                        mSelStart = gr[1];
                        mSelEnd = linerange[1];
                    }
                    mComCode = 36;
                    Alerts.fileSelector(mActivity, R.string.title_select_mmf,
                            mNode.getDataFolderFull(), "", 26, mNode.getDataFolderFull(), false, false,
                            0, false, 0);
                    setButtonVisibility(true);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.web_search_button:
                gaUiEvent("btImageSearch");

                Tools.logLineNumber("CardEditPage");
                if (nCurField >= 0) {
                    mSelIdx = nCurField;

                    int idx = mWebSearchIdx;
                    mComStage = 1;
                    mComCode = 408;
                    // A stored web search index is reused directly, preset as the dialog result.
                    // Otherwise the user picks the field, with the media field preselected.
                    if (idx >= 0) {
                        Alerts.sIntResult = idx;
                        onDismiss(null);
                    } else {
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_field_to_add_to, mNode.getFieldNames(), mNode.getMediaIdx());
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            case R.id.drive_button:
                if (!isShowingInitialContextHelp(mDriveButton, R.string.edit_drive_button_help, 41)) {
                    gaUiEvent("btDrive");
                    Tools.logLineNumber("CardEditPage");
                    try {
                        PackageManager pkm = getApplicationContext().getPackageManager();
                        String appName = "com.google.android.apps.docs";
                        // getLaunchIntentForPackage returns null when the app is not installed.
                        // addFlags then throws, and the catch shows the not-installed message.
                        Intent appInfo = pkm.getLaunchIntentForPackage(appName);
                        appInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (nCurField >= 0) {
                            if (nCurField < 0) {
                                nCurField = mNode.getMediaIdx();
                            }
                            mSelIdx = nCurField;

                            mSelStart = mFieldEdits[nCurField].getSelectionStart();
                            mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                            // With an empty selection, the result is inserted at the end of the
                            // field.
                            if (mSelStart == mSelEnd) { // empty selection: insert at end
                                mSelStart = mSelEnd = mFieldEdits[mSelIdx].getText().length();
                            }
                            EditText cEdit = mFieldEdits[mSelIdx];
                            // Scrolls the target field into view before the other app opens.
                            cEdit.requestRectangleOnScreen(new Rect(0, 0, 0, cEdit.getHeight()));
                            startActivityForResult(appInfo, 208);
                        } else {
                            Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                            return;
                        }
                    } catch (Exception e) {
                        Alerts.oneButton(mContext, R.string.err_drive_not_installed);
                    }
                }
                break;
            case R.id.phrase_button:
                makeSelectionPhrase();
                break;
            case R.id.language_button:
                Alerts.showHelpText(this, R.string.voice_language_button_help);
                break;
            case R.id.voice_prefs_button:
                Tools.logLineNumber("CardEditPage");
                Intent prefsIntent2 = new Intent(getBaseContext(), _PrefPage.class);
                prefsIntent2.putExtra("gotoSubPage", _PrefPage.LANGUAGES_IDX);
                prefsIntent2.putExtra("voice", true);
                startActivityForResult(prefsIntent2, 4);
                break;
            case R.id.add_voice_button:
                isClosing = mAddVoiceGroup != null && mAddVoiceGroup.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // A running recognizer is stopped through the start button's toggle before the
                    // group closes.
                    if (mIsRecognizerRunning) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(mStartButton);
                    }
                    mBottomExtraGroupVisibleId = R.id.add_voice_group;
                    showOrExchangeBottomBars(null, null);
                    mBottomExtraGroupVisibleId = 0;
                } else { // expand group
                    mSelIdx = nCurField;
                    mAddVoiceButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    if (mAddVoiceGroup == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.card_edit_voice_stub);
                        mAddVoiceGroup = (ViewGroup) stub.inflate();
                        mAddVoiceGroup.setBackgroundResource(Tools.sButtonColorId);
                        mPhraseButton = mAddVoiceGroup.findViewById(R.id.phrase_button);
                        mLanguageButton = mAddVoiceGroup.findViewById(R.id.language_button);
                        mRmsView = mAddVoiceGroup.findViewById(R.id.rms_view);
                        mStartButton = mAddVoiceGroup.findViewById(R.id.start_button);
                        mStopButton = mAddVoiceGroup.findViewById(R.id.stop_button);
                        mAltButton = mAddVoiceGroup.findViewById(R.id.alt_button);
                        mNextButton = mAddVoiceGroup.findViewById(R.id.next_button);
                        mDelButton = mAddVoiceGroup.findViewById(R.id.del_button);
                        mNextButton.setOnLongClickListener(this);
                    } else {
                        mAddVoiceGroup.setVisibility(View.VISIBLE);
                    }
                    // Every time the group opens, the recognizer is destroyed and created anew.
                    destroyRecognizer();
                    mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                    mRecognizer.setRecognitionListener(this);
                    if (nCurField < 0) { // in case we use 'Add Voice' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    Tools.hideKeyboard(this);
                    Tools.initSetTextWithIcons(this, Tools.sHasLargeScreenSize);
                    initVoice(mSelIdx);
                    showOrExchangeBottomBars(mAddVoiceGroup, mAddVoiceButton);
                }
                break;
            case R.id.text_blocks_button:
                isClosing = mTextBlocksSwitcher != null && mTextBlocksSwitcher.getVisibility() == View.VISIBLE;
                if (isClosing) { // collapse group
                    // Closing first steps the flipper back to page 0. Only a tap while already on
                    // page 0 hides the group.
                    if (mViewFlipperPos > 0) {
                        while (mViewFlipperPos > 0) {
                            mTextBlocksSwitcher.showPrevious();
                            mViewFlipperPos--;
                        }
                    } else {
                        mBottomExtraGroupVisibleId = R.id.text_blocks_group;
                        showOrExchangeBottomBars(null, null);
                        mBottomExtraGroupVisibleId = 0;
                    }
                } else { // expand group
                    mSelIdx = nCurField;
                    mTextBlocksButton.setBackgroundResource(Settings.isExpertMode && !mShowIconsOnLeft ? Tools.sButtonColorId : Tools.sButtonAccentColorId);
                    mTextBlocksButton.setVisibility(View.VISIBLE);
                    // The stub is inflated on first use, and later taps only toggle visibility.
                    // The same pattern holds for the style, symbol, media and voice groups.
                    if (mTextBlocksSwitcher == null) {
                        ViewStub stub = (ViewStub) findViewById(R.id.card_edit_text_blocks_stub_text);
                        mTextBlocksSwitcher = (ViewFlipper) stub.inflate();
                        mTextBlocksSwitcher.setBackgroundResource(Tools.sButtonColorId);
                        Animation enlargeIn = AnimationUtils.loadAnimation(this, R.anim.enlarge_enter);
                        mTextBlocksSwitcher.setInAnimation(enlargeIn);

                        // The extra block buttons are shown only in expert mode, and only when the
                        // stub is first inflated.
                        if (Settings.isExpertMode) {
                            mTextBlocksSwitcher.findViewById(R.id.mind_map_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.mind_map_tabs_button).setOnLongClickListener(this);
                            mTextBlocksSwitcher.findViewById(R.id.flow_chart_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.label_image_button).setVisibility(View.VISIBLE);
                            mTextBlocksSwitcher.findViewById(R.id.occlude_image_button).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mTextBlocksSwitcher.setVisibility(View.VISIBLE);
                    }
                    if (nCurField < 0) { // in case we use 'Text Blocks' button to activate a field
                        mSelIdx = 0;
                        mFieldEdits[0].requestFocus();
                    }
                    showOrExchangeBottomBars(mTextBlocksSwitcher, mTextBlocksButton);

                    // Sub-bar indexes 6 to 9 hand over to the matching button, and 10 asks whether
                    // to add an annotation or an occlusion. Any other index steps the flipper
                    // forward to that page and becomes the text block mode. The loop only moves
                    // forward.
                    int textBlockSubBarIdx = getTextBlockSubBarIdx();

                    if (textBlockSubBarIdx == 6) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.label_image_button);
                    } else if (textBlockSubBarIdx == 7) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.occlude_image_button);
                    } else if (textBlockSubBarIdx == 8) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.drag_map_button);
                    } else if (textBlockSubBarIdx == 9) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.mind_map_button);
                    } else if (textBlockSubBarIdx == 10) {
                        mComCode = 442;
                        Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_ask_to_add_annotation_or_occlusion,
                                R.string.add_annotation_button,
                                R.string.add_occlusion_button,
                                R.string.cancel_button);
                    } else {
                        while (mViewFlipperPos < textBlockSubBarIdx) {
                            mTextBlocksSwitcher.showNext();
                            mViewFlipperPos++;
                        }
                        mTextBlockMode = textBlockSubBarIdx;
                    }
                }
                break;
            // A tap in the left 80 px cycles the bubble texts, wrapping around. Example: with 5
            // texts, index 4 goes to 0.
            case R.id.plots_text:
                if (Tools.sDownPosX < 80) {
                    mCartoonIdx = ++mCartoonIdx % mCartoonTexts.length;
                    mBubbleTextSwitcher.setText(Tools.enrichText(mContext, mCartoonTexts[mCartoonIdx], !Tools.sIsPhablet));
                } else {
                    // The hide question appears only outside tips mode and with no search pattern.
                    // Otherwise the bubble just closes.
                    if (!mIsTipsMode && (mSearchPatternText == null || mSearchPatternText.isEmpty())) {
                        mComCode = 259;
                        Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_hide_smiley_man,
                                R.string.hide_this_button, R.string.hide_most_button, R.string.only_now_button);
                    } else {
                        mBubbleGroup.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.tip_button: {
                mCartoonTexts = getResources().getTextArray(R.array.edit_expert_tips);
                // The tips are followed by the cartoon texts minus their first entry, starting
                // again from index 0.
                CharSequence[] cartoons = Tools.removeFirstCharSequence(getResources().getTextArray(R.array.edit_expert_cartoons));
                mCartoonTexts = Tools.appendCharSequences(mCartoonTexts, cartoons);
                mIsTipsMode = true;
                mCartoonIdx = 0;
                initBubbleGroup(null);
                break;
            }
            case R.id.save_hint:
                Settings.clearInitialContextHelpFlag(53);
                TextView hint = findViewById(R.id.save_hint);
                hint.setVisibility(View.GONE);
                break;
            case R.id.rename_button:
                // This expects a focused field; a negative nCurField would index mFieldEdits out
                // of range. The crop case below has the same need.
                mSelIdx = nCurField;
                mSelStart = mFieldEdits[nCurField].getSelectionStart();
                mSelEnd = mFieldEdits[nCurField].getSelectionEnd();
                mComCode = 1;
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.crop_button:
                mSelIdx = nCurField;
                mSelStart = mFieldEdits[nCurField].getSelectionStart();
                mSelEnd = mFieldEdits[nCurField].getSelectionEnd();
                mComCode = 457;
                mComStage = 1;
                onDismiss(null);
                break;
            case R.id.similar_cards_button:
                // This is expert-only. The list page's edit mode is saved before the similar-cards
                // page opens.
                if (Settings.isExpertMode) {
                    if (!isShowingInitialContextHelp(mAddFamilyButton, R.string.card_edit_similar_cards_button_help, 6)) {
                        mInEditMode = _ItemListPage.mInEditMode;
                        Tools.startFamilarCardsPage(this, mDatabase, mNode, mCard.cardIdx, mPeerCardsIdxs, mIdxLevelMap, 2);
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.toast_needs_em);
                }
                break;
            case R.id.add_family_button:
                if (!isShowingInitialContextHelp(mAddFamilyButton, R.string.add_family_button_help, 49)) {
                    gaUiEvent("btAddFamily");
                    mComCode = 59;
                    CardNode topNode = mNode.getParent();
                    if (topNode != null) {
                        mNodeNames = topNode.getNodeNames();
                        Alerts.selectionDialog(mContext, mOnDismissListener,
                                R.string.title_select_add_family_member, mNodeNames);
                    }
                }
                break;
            case R.id.swap_button: {
                gaUiEvent("btSwap");
                if (mNode == null) {
                    Alerts.oneButton(mContext, R.string.no_stacks_defined_reenter_cardedit);
                    return;
                }
                // Names are joined and split on tabs with limit -1, so empty field names keep
                // their places.
                String[] swapFieldNames = Tools.concatStrings(mNode.getFieldNames(), nFieldsToShow, nCurField, "\t")
                        .split("\t", -1);
                mSelIdx = nCurField;
                if (nCurField >= 0) {
                    mComCode = 87;
                    Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                            getString(R.string.title_select_swap_field_with, mNode.getFieldNames()[nCurField]),
                            swapFieldNames, -1, 0);
                    setButtonVisibility(true);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            }
            case R.id.drag_map_button:
            case R.id.flow_chart_add_button:
            case R.id.flow_chart_cloze_assistant_button:
            case R.id.label_image_add_button:
            case R.id.label_image_assistant_button:
            case R.id.label_image_button:
            case R.id.label_image_move_line_down_button:
            case R.id.label_image_move_line_up_button:
            case R.id.label_image_sample_button:
            case R.id.mind_map_add_button:
            case R.id.mind_map_indent_button:
            case R.id.mind_map_tabs_button:
            case R.id.occlude_image_add_button:
            case R.id.occlude_image_assistant_button:
            case R.id.occlude_image_button:
            case R.id.occlude_image_move_line_down_button:
            case R.id.occlude_image_move_line_up_button:
            case R.id.occlude_image_sample_button:
            case R.id.pie_chart_add_button:
            case R.id.symbol_icon_button:
            case R.id.user_1_button:
            case R.id.user_2_button:
                if (nCurField >= 0) {
                    switch (id) {
                        case R.id.drag_map_button:
                        case R.id.label_image_button:
                        case R.id.label_image_add_button:
                        case R.id.label_image_assistant_button:
                        case R.id.occlude_image_button:
                        case R.id.occlude_image_add_button:
                        case R.id.occlude_image_assistant_button:
                            mComCode = 436;
                            int type = 0;
                            mReplaceFieldsFromAR = null;
                            if (id == R.id.label_image_button || id == R.id.label_image_add_button || id == R.id.label_image_assistant_button) {
                                type = 1;
                            }
                            if (id == R.id.drag_map_button) {
                                type = 2;
                            }
                            // Clozes are offered only from the first field, and only when the
                            // second field is at most one character or a "c" followed by 1 to 3
                            // digits, e.g. "c12".
                            boolean isClozable = nCurField == 0 && (mFieldEdits[1].getText().length() <= 1 || mFieldEdits[1].getText().toString().matches("c[0-9]{1,3}"));
                            // Inside an existing block, that block's inner range is selected and
                            // edited. Otherwise a new block is inserted first and then located.
                            int[] gr = isWithinTextBlock(new String[]{
                                            "Annotation",
                                            "Occlusion",
                                            "DragMap",
                                            "MindMap"},
                                    "[inner}");
                            mSelIdx = nCurField;
                            if (gr != null) {
                                addCurrentToUndoList();
                                boolean word = isWithinTextBlock(new String[]{"Annotation"}, "[inner}") != null;
                                fieldEdit.setSelection(gr[0], gr[1]);
                                mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
                                mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                                Intent intent1 = new Intent(this, _AnnotateImagePage.class);
                                // imageType is 2 for the drag map, 0 for an Annotation block, and
                                // 1 otherwise.
                                intent1.putExtra("imageType", !word || type == 2 ? (type == 2 ? 2 : 1) : 0);
                                intent1.putExtra("text", fieldEdit.getText().toString().substring(gr[0], gr[1]));
                                intent1.putExtra("path", mNode.getDataFolderFull());
                                intent1.putExtra("isClozeable", isClozable);
                                // Clipboard text, if any, is handed to the image page together
                                // with the block text.
                                if (clipboard.hasText()) {
                                    intent1.putExtra("clipboard", clipboard.getText().toString());
                                }
                                startActivityForResult(intent1, 13);
                            } else {
                                // Text blocks may not be nested, so inserting inside a different
                                // block is refused.
                                if (isWithinTextBlockOtherThan("")) {
                                    Alerts.shortToast(mContext, R.string.toast_no_text_blocks_nesting);
                                    return;
                                }
                                startTextBlockInsert(type == 1 ? "#Annotation\n\u00b0\u00b0\n/Annotation" :
                                        type == 2 ? "#MindMap\n\u00b0\u00b0\n/MindMap" : "#Occlusion\n\u00b0\u00b0\n/Occlusion", false);
                                // The template was just inserted, so its inner range is looked up
                                // again to select it.
                                gr = isWithinTextBlock(new String[]{
                                                "Annotation",
                                                "Occlusion",
                                                "MindMap"},
                                        "[inner}");
                                fieldEdit.setSelection(gr[0], gr[1]);
                                mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
                                mSelEnd = mFieldEdits[mSelIdx].getSelectionEnd();
                                String sText = fieldEdit.getText().toString().substring(gr[0], gr[1]);
                                // The inner text is passed on only if it is an image file name.
                                // Otherwise newText keeps its "\n" default.
                                if (Tools.isImageFileName(sText.trim())) {
                                    newText = sText;
                                }
                                mComCode = 436;

                                Intent i1 = new Intent(this, _AnnotateImagePage.class);
                                i1.putExtra("imageType", type == 1 ? 0 : type == 2 ? 2 : 1); // 0 = annotation, 1 = occlusion, 2 = mind map
                                i1.putExtra("text", newText);
                                i1.putExtra("path", mNode.getDataFolderFull());
                                i1.putExtra("isClozeable", isClozable);
                                startActivityForResult(i1, 13);
                            }
                            break;
                        case R.id.flow_chart_cloze_assistant_button:
                        case R.id.mind_map_cloze_assistant_button:
                            mComCode = 302;
                            mComStage = id == R.id.mind_map_cloze_assistant_button ? 0 : 1;
                            mSelIdx = 0; // cloze idx has to be in first field.
                            onDismiss(null);
                            break;
                        case R.id.occlude_image_move_line_up_button:
                        case R.id.label_image_move_line_up_button:
                            moveLineUp(true);
                            break;
                        case R.id.occlude_image_move_line_down_button:
                        case R.id.label_image_move_line_down_button:
                            moveLineUp(false);
                            break;
                        case R.id.occlude_image_sample_button:
                            startTextBlockInsert("  {50, 50: 10, 10}", false);
                            break;
                        case R.id.label_image_sample_button:
                            startTextBlockInsert("  Example:[50, 50]", false);
                            break;
                        case R.id.mind_map_indent_button:
                            addTabs();
                            break;
                        case R.id.mind_map_tabs_button:
                            handleTabs(true);
                            break;
                        case R.id.mind_map_add_button:
                            startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
                            addTabs();
                            break;
                        case R.id.flow_chart_add_button:
                            startTextBlockInsert("#FlowChart \n\u00b0\u00b0\n/FlowChart", false);
                            break;
                        case R.id.pie_chart_add_button:
                            startTextBlockInsert("#PieChart\n\u00b0\u00b0\n/PieChart", false);
                            break;
                        case R.id.symbol_icon_button:
                            prepareTextBlocks(5, 6);
                            break;
                        case R.id.user_1_button:
                            prepareTextBlocks(0, -1);
                            break;
                        case R.id.user_2_button:
                            prepareTextBlocks(3, -1);
                            break;
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            // A MindMap block is inserted only when the cursor is not already in one. The drag map
            // button is then run to open the editor.
            case R.id.mind_map_2_button:
            case R.id.mind_map_button:
                if (fieldEdit != null) {
                    if (isWithinTextBlockOtherThan("MindMap")) {
                        return;
                    }
                    if (isWithinTextBlock(new String[]{"MindMap"}, "") == null) {
                        startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
                    }
                    Settings.sLastClickTime = 0; // Allow immediate consecutive call
                    onClick(R.id.drag_map_button);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                }
                break;
            case R.id.flow_chart_button:
                if (isWithinTextBlockOtherThan("FlowChart")) {
                    return;
                }
                if (isWithinTextBlock(new String[]{"FlowChart"}, "") == null) {
                    startTextBlockInsert("#FlowChart \n\u00b0\u00b0\n/FlowChart", false);
                }
                // Four showNext calls reach page 4 only if the flipper starts at page 0.
                // ViewFlipper wraps around, so from another page this lands elsewhere. The pie
                // chart case uses five steps for page 5.
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 4;
                mTextBlockMode = 4;
                break;
            case R.id.pie_chart_button:
                if (isWithinTextBlockOtherThan("PieChart")) {
                    return;
                }
                if (isWithinTextBlock(new String[]{"PieChart"}, "") == null) {
                    startTextBlockInsert("#PieChart \n\u00b0\u00b0\n/PieChart", false);
                }
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 5;
                mTextBlockMode = 5;
                break;
            case R.id.flow_chart_connect_button:
            case R.id.flow_chart_sample_button:
            case R.id.flow_chart_shapes_button:
            case R.id.mind_map_sample_button:
            case R.id.mind_map_shape_button: {
                if (fieldEdit == null) {
                    break;
                }
                mIsLatexInsertText = false;
                mComCode = 431;
                String[] entries = null;
                String title = "";
                boolean multiLineAllowed;
                switch (id) {
                    case R.id.flow_chart_connect_button:
                        entries = getResources().getStringArray(R.array.flow_chart_line_entries);
                        title = "Add Connection";
                        multiLineAllowed = false;
                        break;
                    case R.id.flow_chart_sample_button:
                        entries = getResources().getStringArray(R.array.flow_chart_add_entries);
                        title = "Add";
                        multiLineAllowed = true;
                        break;
                    case R.id.flow_chart_shapes_button:
                        entries = getResources().getStringArray(R.array.flow_chart_shape_entries);
                        title = "Add Shape";
                        multiLineAllowed = false;
                        break;
                    case R.id.mind_map_sample_button:
                        entries = getResources().getStringArray(R.array.mind_map_add_entries);
                        title = "Add";
                        multiLineAllowed = true;
                        break;
                    case R.id.mind_map_shape_button:
                        entries = getResources().getStringArray(R.array.mind_map_format_entries);
                        title = "Add Shape";
                        multiLineAllowed = false;
                        break;
                    default:
                        multiLineAllowed = false;
                        break;
                }

                CharSequence[] entrySequences = new CharSequence[entries.length];

                // The text after the first newline is shrunk more the longer it is. patternLength
                // counts from the newline itself. Example: 30 characters from the newline give
                // 0.65. Entries with no newline, or one at index 0, stay unstyled.
                for (int i = entries.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(entries[i]);
                    int pos = entries[i].indexOf("\n");

                    int patternLength = ssmb.length() - pos;

                    if (ssmb.length() > 0 && pos > 0) {
                        float relSize;
                        if (patternLength < 25) {
                            relSize = 0.8f;
                        } else if (patternLength < 40) {
                            relSize = 0.65f;
                        } else if (patternLength < 70) {
                            relSize = 0.5f;
                        } else {
                            relSize = 0.4f;
                        }
                        ssmb.setSpan(new RelativeSizeSpan(relSize), pos, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    entrySequences[i] = ssmb;
                }

                String sText = fieldEdit.getText().toString();
                // A selection that spans lines is silently ignored for inserts that allow only one
                // line.
                if (sText.substring(fieldEdit.getSelectionStart(), fieldEdit.getSelectionEnd()).indexOf('\n') >= 0 && !multiLineAllowed) {
                    break;
                }
                if (id == R.id.mind_map_shape_button) {
                    int start = fieldEdit.getSelectionStart();
                    if (start > 0 && sText.charAt(start - 1) != '\u21e5'
                            && sText.charAt(start - 1) != '\n') {
                        start -= 1;
                    }
                    int sol = Math.max(sText.lastIndexOf('\u21e5', start) + 1, sText.lastIndexOf('\n', start) + 1);
                    int eol = sText.indexOf('\n', fieldEdit.getSelectionEnd());
                    eol = eol < 0 ? sText.length() : eol;
                    fieldEdit.setSelection(Math.min(sol, eol), eol);
                }
                if (id == R.id.flow_chart_connect_button) {
                    Alerts.showTablePicker(mContext, mOnDismissListener, title, 0,
                            entrySequences, 3, 0, 0, 0);
                } else {
                    Alerts.selectionDialog(mContext, mOnDismissListener, title, entrySequences, false);
                }
                break;
            }
            case R.id.latex_basic_button:
                mComCode = 355;
                String[] specials = getResources().getStringArray(R.array.latex_general_entries);
                CharSequence[] charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(specials[i]);
                    ssmb.setSpan(new RelativeSizeSpan(0.8f), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    charSequences[i] = ssmb;
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 4, 0, 0, 0);
                break;
            case R.id.latex_op_button:
                mComCode = 356;
                mComStage = 0;
                specials = getResources().getStringArray(R.array.latex_op_entries);
                charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb = new SpannableStringBuilder(specials[i]);
                    ssmb.setSpan(new RelativeSizeSpan(ssmb.length() > 12 ? 0.7f : 0.8f), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    charSequences[i] = ssmb;
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 4, 0, 0, 0);
                break;
            case R.id.latex_special_button:
            case R.id.symbol_special_button:
            case R.id.latex_math_button:
            case R.id.symbol_math_button:
            case R.id.latex_greek_button:
            case R.id.symbol_greek_button:
            case R.id.symbol_arrow_button:
                mIsLatexInsertText = false;
                mComCode = 357;
                boolean doClear = true;
                switch (id) {
                    case R.id.latex_special_button:
                    case R.id.symbol_special_button:
                        specials = getResources().getStringArray(R.array.special_entries);
                        break;
                    case R.id.latex_math_button:
                    case R.id.symbol_math_button:
                        specials = getResources().getStringArray(R.array.latex_math_entries);
                        break;
                    case R.id.latex_greek_button:
                    case R.id.symbol_greek_button:
                        specials = getResources().getStringArray(R.array.greek_entries);
                        doClear = false;
                        break;
                    case R.id.symbol_arrow_button:
                        specials = getResources().getStringArray(R.array.arrow_entries);
                        doClear = false;
                        break;
                    default:
                        specials = new String[0];
                        break;
                }
                charSequences = new CharSequence[specials.length];
                for (int i = specials.length - 1; i >= 0; i--) {
                    SpannableStringBuilder ssmb;
                    // Entries longer than 2 characters: with doClear only the first character is
                    // kept; otherwise the first character is drawn at 1.3x and the text from index
                    // 2 at 0.65x. Example: a 4-character Greek entry gets the 1.3x span on [0,1)
                    // and 0.65x on [2,4).
                    if (specials[i].length() > 2) { // long strings as icons only
                        ssmb = new SpannableStringBuilder(specials[i]);
                        if (doClear) {
                            ssmb.delete(1, ssmb.length());
                        }
                        // After doClear the builder has length 1, so 1.6x is used and the second
                        // span below is skipped.
                        float rel = ssmb.length() > 2 ? 1.3f : 1.6f;
                        ssmb.setSpan(new RelativeSizeSpan(rel), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (ssmb.length() > 1) {
                            ssmb.setSpan(new RelativeSizeSpan(0.65f), 2, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        ssmb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ssmb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        charSequences[i] = ssmb;
                    } else {
                        Spannable span = new SpannableString(specials[i]);
                        span.setSpan(new RelativeSizeSpan(1.6f), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        charSequences[i] = span;
                    }
                }
                Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, charSequences, 5, 0, 0, 0);
                break;
            case R.id.latex_button:     // latex table active
                if (isWithinTextBlockOtherThan("")) {
                    return;
                }
                // Two showNext calls reach page 2 under the same rule: the flipper must start at
                // page 0.
                mTextBlocksSwitcher.showNext();
                mTextBlocksSwitcher.showNext();
                mViewFlipperPos = 2;
                mTextBlockMode = 2;
                setEditTextStartEnd();

                if (mEditText != null) {
                    String sEdit = mEditText.getText().toString();
                    // No environment is offered when any LaTeX opener ($$, \begin{, \(, \[) occurs
                    // before the cursor and the matching kind of closer occurs after it. The two
                    // need not belong to the same pair.
                    if ((sEdit.lastIndexOf("$$", mSelectionStart) >= 0 && sEdit.indexOf("$$", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\begin{", mSelectionStart) >= 0 && sEdit.indexOf("\\end{", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\(", mSelectionStart) >= 0 && sEdit.indexOf("\\)", mSelectionStart) >= 0) ||
                            (sEdit.lastIndexOf("\\[", mSelectionStart) >= 0 && sEdit.indexOf("\\]", mSelectionStart) >= 0)) {
                        break;
                    }

                    mComCode = 360;
                    mComStage = 1;
                    String[] environments = getResources().getStringArray(R.array.latex_environment_entries);
                    // indexOf(int) with 160 searches for U+00A0, the no-break space. Text from
                    // there to the end is shown smaller and italic, so every entry must contain
                    // that character or setSpan gets -1.
                    final int space = 160;
                    SpannableStringBuilder[] strings = new SpannableStringBuilder[environments.length];
                    for (int i = 0; i < environments.length; i++) {
                        strings[i] = new SpannableStringBuilder(environments[i]);
                        strings[i].setSpan(new RelativeSizeSpan(0.8f), environments[i].indexOf(space), environments[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        strings[i].setSpan(new StyleSpan(Typeface.ITALIC), environments[i].indexOf(space), environments[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    Alerts.selectionDialog(mContext, mOnDismissListener, "Add LaTeX Environment", strings, false, 0, 0, 0, R.string.skip_button);
                } else {
                    Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
                    return;
                }
                break;
            case R.id.start_fitness_button: {
                // The views are read back into the card first, so the fitness page gets the
                // current field text.
                readoutViewsToCard();
                Intent intent = new Intent(this, _TotalFitnessPage.class);
                intent.putExtra("fields", mCard.fields);
                startActivityForResult(intent, 9);
                break;
            }
            case R.id.fitness_video_button:
                // The third field is split on ';' and its second part is taken as the link. Every
                // "https" becomes "http", only YouTube watch links are accepted, and the rest of
                // the link is the video id.
                String[] list = mFieldEdits[2].getText().toString().split(";");
                if (list.length > 1) {
                    String address = list[1].trim();
                    address = address.replace("https", "http");
                    if (address.startsWith("http://www.youtube.com/watch?v=")) {
                        address = address.substring("http://www.youtube.com/watch?v=".length());
                        mComCode = 287;
                        Tools.videoHelper(mContext, mOnDismissListener, R.string.video_button, address);
                    } else {
                        Alerts.shortToast(mContext, R.string.toast_no_valid_video_link);
                    }
                } else {
                    Alerts.shortToast(mContext, R.string.toast_no_video_in_other);
                }
                break;
            case R.id.fitness_minutes_sets_button:
                // These toggles are static, so they persist across instances of this page. Only
                // the split toggle calls updateFitness with true.
                mShowSets = !mShowSets;
                mFitMinutesSetsButton.setText(mShowSets ? "Sets" : "Minutes");
                updateFitness(false);
                break;
            case R.id.fitness_spilt_by_workout:
                mSplitByWorkout = !mSplitByWorkout;
                mFitSplitByWorkoutButton.setBackgroundResource(mSplitByWorkout ?
                        R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                updateFitness(true);
                break;
            case R.id.fitness_cumulative:
                GraphBase.sCummulative = !GraphBase.sCummulative;
                mFitCumulativeButton.setBackgroundResource(GraphBase.sCummulative ?
                        R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
                updateFitness(false);
                break;
            case R.id.fitness_examples_button:
                String[] exampleNames = getResources().getStringArray(R.array.total_fitness_example_names);
                mComCode = 362;
                Alerts.selectionDialog(mContext, mOnDismissListener,
                        "Example Workouts", exampleNames);
                break;
            // Each "[...]" in the first field is replaced, in order, by one line of the second
            // field as a c1 cloze, and the index then becomes "c1". Example: "A [...] B [...]"
            // with "x\ny" gives "A [c1::x] B [c1::y]". Lines beyond the number of placeholders
            // change nothing.
            case R.id.cloze_assistant_button: {
                if (areClozesAllowed()) {
                    if (mClozeAssistantButton != null) {
                        mClozeAssistantButton.setVisibility(View.VISIBLE);
                    }
                    String cloze = Tools.convertBackIfNeeded(mFieldEdits[0]);
                    String clozeIdxr = Tools.convertBackIfNeeded(mFieldEdits[1]);
                    if (cloze.contains("[...]") && !clozeIdxr.isEmpty()) {
                        String clozeIdxrs[] = clozeIdxr.split("\n");
                        for (int i = 0; i < clozeIdxrs.length; i++) {
                            // quoteReplacement keeps any $ or \ in the line literal in the
                            // replacement.
                            cloze = cloze.replaceFirst("\\[\\.\\.\\.]", "[c1::" + Matcher.quoteReplacement(clozeIdxrs[i]) + "]");
                        }
                        clozeIdxr = "c1";
                    }
                    mClozeContentIdxMap = new HashMap<String, String>();

                    // For family cards, the map is keyed by each row's Card.sCloze2nd. Cloze rows
                    // append their id to a comma-joined list, while a non-cloze row overwrites the
                    // key with its own id.
                    if (mCard.familyId != 0) { // card has family members
                        Cursor cItmPath = null;
                        try {
                            cItmPath = mDatabase.queryCursor(false, false, "FlashCards", new String[]{"_id",
                                            "Field1", "Field2"},
                                    "PeerId = " + mCard.familyId, null, null, null, null, null);
                            int itmPathSize = cItmPath.getCount();
                            for (int i = 0; i < itmPathSize; i++) {
                                cItmPath.moveToNext();
                                String idx = cItmPath.getString(0);
                                String f1 = cItmPath.getString(1);
                                String f2 = cItmPath.getString(2);
                                // Card.sHasCloze is cleared before every row, and Card.sCloze2nd
                                // is read straight after isClozeCard for the same row.
                                Card.sHasCloze = null;
                                boolean isHClozeCard = Card.isClozeCard(f1, f2, 2);
                                String idxs = mClozeContentIdxMap.get(Card.sCloze2nd);
                                if (isHClozeCard) {
                                    if (idxs == null) {
                                        mClozeContentIdxMap.put(Card.sCloze2nd, idx);
                                    } else {
                                        mClozeContentIdxMap.put(Card.sCloze2nd, idxs + "," + idx);
                                    }
                                } else {
                                    mClozeContentIdxMap.put(Card.sCloze2nd, idx);
                                }
                            }
                        } catch (Exception e) {
                            Tools.handleException(mContext, mHandler, e);
                        } finally {
                            // The cursor is closed in finally, so it is released even when a row
                            // fails.
                            if (cItmPath != null) {
                                cItmPath.close();
                            }
                        }
                    }

                    Tools.logLineNumber("CardEditPage");
                    Intent intent = new Intent(this, _ClozeAssistantPage.class);
                    intent.putExtra("selText", cloze);
                    intent.putExtra("clozeIdx", clozeIdxr);
                    intent.putExtra("cardIdx", mCard.cardIdx);
                    intent.putExtra("IL2Cloze", mILGotoCloze);
                    intent.putExtra("autoClozeOperation", mAutoClozeOperation);
                    intent.putExtra("numSiblings", mNumSiblings);
                    intent.putExtra("isSimpleCloze", mNode.mWizMod != 5);
                    intent.putExtra("isSimpleCloze", mNode.mWizMod == 5 ? false : true);
                    intent.putExtra("nodeFullPath", mNode.getFullName());
                    startActivityForResult(intent, 11);
                }
                // The jump-to-cloze flag is used once. It is cleared on every tap of this button,
                // even when clozes are not allowed.
                mILGotoCloze = false;
                break;
            }
            case R.id.order_button:
                // Tags are taken from the button's text, split on " | ".
                String[] tags = mTagsButton.getText().toString().split(" \\| ");
                String[] tagNames = new String[tags.length];
                Arrays.fill(tagNames, "");
                mComCode = 447;
                Alerts.dragNDropDialog(mContext, mOnDismissListener, R.string.title_change_order_tags, tags, tagNames, tags, true,
                        R.string.order_tags_button_help);
                break;
            case R.id.tags_button:
                addCurrentToUndoList();
                mComStage = 0;
                // If prepareSelectTags returns true, the node's tags are reloaded from the
                // database and saved, and this case runs again to show the selection. The outer
                // call then returns without a dialog.
                if (Alerts.prepareSelectTags(mNode.tags, mCard.tags.split(" "))) {
                    Tools.tic();
                    mNode.getTagsFromDB(null);
                    mTopNode.saveToNodeDatabase("tags");
                    if (Settings.sLastClickTime > 100) {
                        Settings.sLastClickTime = 0; // Allow immediate consecutive call
                        onClick(R.id.tags_button);
                        Log.v("getTagsDur", Tools.toc() + " ms");
                    }
                    return;
                }
                mComCode = 456;
                // The boolean results are copied element by element into a Boolean tri-state array
                // of the same length.
                Alerts.sTriStateResults = new Boolean[Alerts.sCheckedResults.length];
                for (int i = 0; i < Alerts.sCheckedResults.length; i++) {
                    Alerts.sTriStateResults[i] = Alerts.sCheckedResults[i];
                }

                // When there are no tags at all, the first one is asked for (stage 2). Otherwise
                // onDismiss continues with the prepared selection.
                if (Alerts.sStringsResult.length == 0) {
                    mComStage = 2;
                    Alerts.editInputDialog(this, this, "Add Tag", "", true, R.string.card_edit_select_tags_button_help, R.string.hint_tag);
                } else {
                    onDismiss(null);
                }
                break;
            case R.id.learning_level_button:
            case R.id.learning_level_button_2:
                mComCode = 338;
                boolean isLanguage = mNode.isLanguageStack();
                String[] elements = getResources().getStringArray(
                        isLanguage ? R.array.language_learning_level_resort_w_icons_entries :
                                R.array.learning_level_resort_w_icons_entries);
                // A "Level not set" entry is added at index 0, which moves every listed level down
                // by one.
                elements = Tools.appendStrings("[[R.ic_button_ll_0]] Level not set", elements);
                CharSequence[] charSeq = Tools.enrichHtmlText(mContext, elements, false);
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.learning_level_text,
                        charSeq, Card.getLearningLevelIdx(mCard.getLearningLevel(mNode)));
                break;
        }
    }

}
