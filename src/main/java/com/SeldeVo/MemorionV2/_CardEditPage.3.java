package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class _CardEditPage extends MemoActivity implements View.OnClickListener,
        RecognitionListener, DialogInterface.OnDismissListener, Animation.AnimationListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnKeyListener, View.OnFocusChangeListener {

    private int mComCode;
    private int mComStage;
    private CardDatabase mDatabase;
    private CardTopNode mTopNode;
    private Card mCard;
    private int mCardIdx;
    private CardNode mNode;
    private int mSelStart;
    private int mSelIdx;
    private String mNewText;
    private String mFileName;
    private boolean mDoInsertText;
    private Cursor mCursor;

    private Button mNodeButton;
    private EditText[] mFieldEdits;
    private TextView[] mFieldLabels;
    private ImageButton mUpButton;
    private ImageButton mDownButton;
    private Button mCardSwitchButton;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    private ImageButton mBookmarkedButton;

    private ViewFlipper mTextBlocksSwitcher;
    private View mAddStyleButton;
    private ViewGroup mAddStyleGroup;
    private View mAddMediaButton;
    private ViewGroup mAddMediaGroup;
    private View mAddSymbolButton;
    private View mTextBlocksButton;
    private View mAddVoiceButton;
    private ViewGroup mAddVoiceGroup;
    private Button mAnswerModeButton;
    private ImageButton mLearningLevelButton;
    private int mBottomExtraGroupVisibleId;

    private float mEditTextSize;

    private int mCardSwitchLeftId;
    private int mCardSwitchRightId;
    private String mFilterText;
    private int mFilterPos;
    private int mFilterMaxPos;
    private int nFieldsToShow;
    private boolean[] mFieldIsLong;
    private boolean mHasLongFields;
    boolean mHasSearchResults;
    private boolean mIsTotalFitness;
    private boolean mIsNewCard;
    private boolean mCopyStickyFields;
    private boolean mIgnoreWordType;
    private boolean mILGotoCloze;
    private String[] mFields;
    private String[] mDefFields;
    private Pattern mSearchPattern;
    private int[] mSearchMarkPositions;
    private boolean mDirectQuit;
    private boolean mRestoreCardInvalid;
    private int mRestoreIdx;

    private boolean mEnableContextHelp;
    private String[] mAppendToFieldsFromAR;
    private String[] mReplaceFieldsFromAR;
    private boolean mConvertLinks;
    private SpeechRecognizer mRecognizer;
    private String[] mBookmarkedList;
    private ArrayList<String> mUndoList;
    private ArrayList<String> mRedoList;
    final Handler mHandler;
    private boolean mAllowOnTextListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private int[] mLastCursorPosition;
    private int mSelectionStart;
    private Profiler mProfiler;
    private long mTimeResumed;
    private long mLastResume;

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CardEditPage", "onStart.start");
        Tools.logProg("CardEditPage.onStart");
        // setEnableContextHelp runs between saving and restoring mComCode, so any pending command
        // code survives the call unchanged.
        int comCodeSaved = mComCode;

        setEnableContextHelp(false, false);
        mComCode = comCodeSaved;

        mCard = new Card("cardForEdit");
        String[] arOrHe = { "Arabic (Ar)", "Hebrew (He)" };

        if (Settings.isExpertMode) {
            if (mFilterText != null) {
                Log.v("CardEdit", "mFilterPos: " + mFilterPos);

                // In filtered mode the card index comes from column 0 of the cursor row at
                // mFilterPos; with no cursor or an out-of-range position, the previous mCardIdx is
                // kept.
                if (mCursor != null && mCursor.moveToPosition(mFilterPos))
                    mCardIdx = mCursor.getInt(0);

                // The left arrow is dropped on the first filter result (position 0 or less) and
                // for a new card.
                mCardSwitchLeftId = mFilterPos <= 0 || mIsNewCard ? 0
                        : R.drawable.ic_button_prev;
                mCardSwitchRightId = (mFilterPos >= mFilterMaxPos - 1 && mFilterMaxPos != -1 || mIsNewCard)
                                && (!Settings.isExpertMode || !mIsNewCard) ? 0 : R.drawable.ic_button_next;
                mCardSwitchButton.setCompoundDrawablesWithIntrinsicBounds(
                        mCardSwitchLeftId, 0, mCardSwitchRightId, 0
                );
                mCardSwitchButton.setVisibility(
                        mCardSwitchLeftId != 0 || mCardSwitchRightId != 0 ? !mIsNewCard ? View.VISIBLE
                                : View.GONE
                                : View.GONE
                );
            }

            Settings.getBookmarkedList();
            // Bookmarks are a comma-separated list of card indexes; the icon shows whether the
            // current index is in it.
            mBookmarkedList = Settings.sBookmarkedList.split(",");
            mBookmarkedButton.setVisibility(View.VISIBLE);
            mBookmarkedButton.setImageResource(
                    Tools.findInStrings(mBookmarkedList, String.valueOf(mCardIdx)) >= 0
                            ? R.drawable.ic_flash_marked
                            : R.drawable.ic_flash_non_marked
            );
        }

        // Everything below reads mCard, so a failed read stops setup after the alert.
        if (!mCard.readCard(mDatabase, mCardIdx)) {
            Alerts.oneButton(mContext, R.string.error_card_cannot_be_read);
            return;
        }

        mNode = mTopNode.getNode(mCard.itemPathElems);

        if (mNode == null) {
            Tools.logProg("mNode == null, itemPath: "
                    + Tools.concatStrings(mCard.itemPathElems, "/"));
            Settings.setGeneralFlag(2);
            // The exception is thrown and caught at once so Tools.handleException receives a real
            // exception for the missing node before the page closes.
            try {
                throw new Exception("CardEdit: mNode is null");
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
                finish();
            }
            return;
        }


        // Fields past the node's visible count are still shown when they hold text: a node showing
        // 3 fields whose field at index 5 is filled ends with nFieldsToShow = 6. Eight fields are
        // assumed.
        nFieldsToShow = mNode.getFieldsToShow();
        for (int i = nFieldsToShow; i < 8; i++) {
            if (!mCard.fields[i].isEmpty()) {

                nFieldsToShow = i + 1;
            }
            mLastCursorPosition[i] = mCard.fields[i].length();
        }

        if (Settings.isExpertMode || mCard.answerMode >= 0) {
            findViewById(R.id.answer_mode_label).setVisibility(View.VISIBLE);
            mAnswerModeButton.setVisibility(View.VISIBLE);
            mAnswerModeButton.setOnLongClickListener(this);
        }

        if (Settings.isExpertMode || mCard.learningLevel >= 0) {
            mLearningLevelButton.setOnLongClickListener(this);
        }

        if (mCard.fields != null)
            Log.d("CardEditPage", "cFieldsOS: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        // Fields kept from an earlier pass replace those just read from the database; otherwise a
        // copy of the database fields becomes the baseline. The arrays are cloned so edits to one
        // never change the other.
        if (mFields != null) {
            mCard.fields = mFields.clone();
            Log.d("CardEditPage", "mFieldsOS: " + Tools.concatStringsCheckNulls(mFields, "+++"));
        } else
            mFields = mCard.fields.clone();

        hintMerges();

        // Edits 1 to 3 follow the node's three languages; only the exact names "Arabic (Ar)" and
        // "Hebrew (He)" switch a field to right-to-left.
        mFieldEdits[0].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage1()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        mFieldEdits[1].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage2()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        mFieldEdits[2].setTextDirection(Tools.findInStrings(arOrHe, mNode.getLanguage3()) < 0
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);

        // The restore slot takes the card's current state, and an earlier slot holding the same
        // card gets a copy of those fields. The flag is cleared so this runs once.
        if (mRestoreCardInvalid && mRestoreIdx >= 0) {
            mDatabase.cardsForRestore[mRestoreIdx].fields = mCard.fields.clone();
            mDatabase.cardsForRestore[mRestoreIdx].cardIdx = mCard.cardIdx;
            mDatabase.cardsForRestore[mRestoreIdx].answerMode = mCard.answerMode;
            mDatabase.cardsForRestore[mRestoreIdx].learningLevel = mCard.learningLevel;
            mDatabase.cardsForRestore[mRestoreIdx].tags = mCard.tags;

            for (int i = 0; i < mRestoreIdx - 1; i++) {
                if (mDatabase.cardsForRestore[i].cardIdx == mCard.cardIdx) {
                    mDatabase.cardsForRestore[i].fields = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
                    mDatabase.cardsForRestore[i].answerMode = mCard.answerMode;
                    mDatabase.cardsForRestore[i].learningLevel = mCard.learningLevel;
                    mDatabase.cardsForRestore[i].tags = mCard.tags;
                    break;
                }
            }

            mRestoreCardInvalid = false;
        }

        if (Settings.notExpertMode || mIsTotalFitness) {

            setEditHints();
        }

        if (mAddVoiceGroup != null)
            initVoice(Math.max(0, mSelIdx));

        if (mNode.isMappingWithArticleIn3() && _ItemListPage.sLanguageArticles.get(mNode.getLanguage2()) != null) {
            ImageButton btn = (ImageButton) findViewById(R.id.field3_button);
            btn.setVisibility(View.VISIBLE);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_play_gender_me);
            // The icon is scaled to 42/56 of its size, so 56 px becomes 42 px.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*42/56, bitmap.getHeight()*42/56, false);
            btn.setImageBitmap(bitmap);
        }

        _CardViewPage.fillConjugates();
        handleVerbixButton(mCard.fields[4]);
        // && binds tighter than ||: the button shows when the node maps a conjugation table and
        // field 4 is empty, or whenever field 4 starts with "v1".
        if (mNode.isMappingWithConjugationTable() && mFieldEdits[3].getText().length() == 0
                || mFieldEdits[3].getText().toString().startsWith("v1")
        ) {
            ImageButton button = (ImageButton) findViewById(R.id.field4_button);
            button.setVisibility(View.VISIBLE);
            button.setOnLongClickListener(this);
        }

        if (mNode.getFeatures().contains("T")) {
            View btn = findViewById(R.id.field5_button);
            btn.setVisibility(View.VISIBLE);
            btn.setOnLongClickListener(this);
        }
        String[] stickyFields = mNode.getStickyFields();

        if (mCopyStickyFields) {
            StringBuilder message = new StringBuilder();
            // Sticky values fill only empty fields. With fields at index 1 and 4 filled, the
            // message grows to ", #2, #5" and is finished as "Field #2, #5 set to sticky value".
            for (int i = 0; i < 8; i++)
                if (stickyFields[i].length() > 0 && mCard.fields[i].length() == 0) {
                    mCard.fields[i] = stickyFields[i];
                    message.append(", #").append(i + 1);
                }
            if (message.length() > 0) {
                message.delete(0, 1).insert(0, "Field").append(" set to sticky value");
                Alerts.shortToast(mContext, message);
            }
        }
        for (int i = 0; i < nFieldsToShow; i++)
            setStickyIcon(i, stickyFields[i].length() > 0);

        mAnswerModeButton.setTag(mCard.answerMode);
        mLearningLevelButton.setTag(mCard.learningLevel);

        if (mFields == null) {
            // The placeholder tells a missing "fields" entry from a stored empty string; the -1
            // limit keeps trailing empty fields, so "a\t\t" yields three entries.
            String placeholer = "uNdEf";
            String fieldsJoined = getCardPrefs().getString("fields", placeholer);
            if (!fieldsJoined.equals(placeholer))
                mFields = fieldsJoined.split("\t", -1);

            if (mFields != null)
                Log.d("CardEditPage", "mFieldsOS: " + fieldsJoined);
            Log.v("CardEditPage", "mFieldsOR: " + Tools.concatStringsCheckNulls(mFields, "+++"));
        }


        if (mDefFields != null) {
            // A single default value, or one with an empty second part, goes into the first empty
            // of fields 1 and 2, else is appended to field 1 after a space.
            if (mDefFields.length < 2
                    || mDefFields[1].equals("") && mDefFields.length == 2)
                if (mCard.fields[0].equals(""))
                    mCard.fields[0] = mDefFields[0];
                else if (mCard.fields[1].equals(""))
                    mCard.fields[1] = mDefFields[0];
                else
                    mCard.fields[0] = mCard.fields[0] + " " + mDefFields[0];
            else {
                for (int i = 0; i < mDefFields.length; i++) {
                    // A default already at the end of its field is not added again, so "big" with
                    // "cat" becomes "big cat" while "cat" stays "cat".
                    if (!mCard.fields[i].endsWith(mDefFields[i])) {
                        if (mCard.fields[i].equals(""))
                            mCard.fields[i] = mDefFields[i];
                        else
                            mCard.fields[i] = mCard.fields[i] + " " + mDefFields[i];
                    }

                }
            }
        }

        // The share target path has the form itemPath/cardIdx.
        Settings.setLatestShareTargetPath(mCard.itemPath + "/" + mCard.cardIdx);

        if (mNode == null) {
            mComCode = 58;
            Alerts.oneButton(mContext,
                    mOnDismissListener,
                    R.string.err_lost_card,
                    R.id.ok_button,
                    new String[]{mCard.itemPath});
            return;
        }

        setEditVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume within 700 ms of the last handled one is ignored; mLastResume moves only on
        // handled resumes.
        if (System.currentTimeMillis() - mLastResume < 700)
            return;
        mLastResume = System.currentTimeMillis();

        Log.d("CardEditPage", "onResume.start");
        mTimeResumed = System.currentTimeMillis();
        // Text listeners stay disabled while the fields are filled from code, so these changes are
        // not taken as user edits; they are re-enabled only after all fields and inserts are
        // loaded.
        mAllowOnTextListener = false;
        Tools.logProg("CardEditPage.onResume");

        if (mNode == null) {
            finish();
            return;
        }

        mNodeButton.setText(Tools.addIconsCurly(mContext, mCard.nodeName, 1));
        mNodeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        mFieldIsLong = new boolean[8];
        mHasLongFields = false;
        mHasSearchResults = false;

        Log.v("CardEditPage", "card.fieldsOR: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        int selStart = 0;
        int selEnd = 0;

        for (int i = 0; i < 8; i++) {
            mFieldLabels[i].setText(Tools.addIconsCurly(mContext,
                    mNode.getFieldNames()[i].replace("<br>", "\n"), 0));

            mAllowOnTextListener = false;

            // The focused field's selection is read before setText replaces its content and put
            // back only when it still lies inside the new text.
            if (mFieldEdits[i].hasFocus()) {
                selStart = mFieldEdits[i].getSelectionStart();
                selEnd = mFieldEdits[i].getSelectionEnd();
            }

            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[i], mSelectionStart));

            if (mSearchPattern != null)
                addSearchMarks(mFieldEdits[i]);

            // A field with more than 10 line breaks counts as long and brings up the scroll
            // buttons.
            mFieldIsLong[i] = Tools.countOccurrences(mCard.fields[i], '\n') > 10;
            mHasLongFields = mHasLongFields || mFieldIsLong[i];

            // Text of 500 or more characters starts at 80% size; style letters then multiply it,
            // so "Gs" on a 40 px base gives 40 × 1.4 × 0.85 = 47.6 px.
            float textSize = mCard.fields[i].length() < 500 ? mEditTextSize : mEditTextSize * 0.8f;
            String styles = mNode.getFieldStyles()[i];
            if (styles.contains("G")) textSize *= 1.4f;
            if (styles.contains("g")) textSize *= 1.2f;
            if (styles.contains("s")) textSize *= 0.85f;
            mFieldEdits[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            if (mFieldEdits[i].hasFocus() && selStart < mFieldEdits[i].getText().length() && selEnd < mFieldEdits[i].getText().length())
                mFieldEdits[i].setSelection(selStart, selEnd);
        }

        // An advanced text block in field 1 sets it to 80% size, replacing whatever the style
        // letters gave.
        if (Constants.ANY_ADV_TEXT_BLOCK.matcher(mCard.fields[0]).find())
            mFieldEdits[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, mEditTextSize * 0.8f);

        mDownButton.setVisibility(mHasLongFields || mHasSearchResults ? View.VISIBLE : View.GONE);
        mUpButton.setVisibility(mHasLongFields || mHasSearchResults ? View.VISIBLE : View.GONE);

        if (mHasSearchResults) {
            getSearchMarkPositions();
            initBubbleGroup(mSearchMarkPositions.length + " result(s) found");
        }

        if (mHasLongFields || mHasSearchResults)
            mHandler.postDelayed(this::setSaveViewHeight, 1000);

        if (mIsTotalFitness) {
            setFitnessMode(true);
        }

        if (mNode.getFeatures().contains("T")) {
            String wt = mFieldEdits[4].getText().toString();
            View btn = findViewById(R.id.field5b_button);
            // The word-type button appears only for non-empty field 5 text that is neither a known
            // word type nor "[Info]".
            if (!mIgnoreWordType && mNode.getFeatures().contains("T")
                    && !wt.isEmpty() && !Constants.WORD_TYPE_PATTERN.matcher(wt).matches() && !wt.equals("[Info]"))
                btn.setVisibility(View.VISIBLE);
            else
                btn.setVisibility(View.GONE);
        }

        setTitleString();
        setButtonVisibility(true);
        setLinkButton();

        if (mDoInsertText) {
            if (mAppendToFieldsFromAR == null && mReplaceFieldsFromAR == null) {
                // The selection covers the inserted file name, skipping a leading space: mSelStart
                // 10 with " a.jpg" selects 11 to 16. If that range fails, the name is taken to end
                // the text.
                mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, mNewText, mSelectionStart));
                try {
                    mFieldEdits[mSelIdx].setSelection(mSelStart + (mFileName.startsWith(" ") ? 1 : 0),
                            mSelStart + mFileName.length());
                } catch (Exception ex) {
                    try {
                        mSelStart = mFieldEdits[mSelIdx].length() - mFileName.length();
                        mFieldEdits[mSelIdx].setSelection(mSelStart, mSelStart + mFileName.length());
                    } catch (Exception e) {
                        Tools.logProg("mFieldEdits[mSelIdx]: " + mFieldEdits[mSelIdx]);
                        Tools.logProg("mFileName: " + mFileName);
                        Tools.handleException(mContext, mHandler, e);
                    }
                }
            } else {
                // Appended text is set apart from existing content by a newline; only the first
                // four fields take part, and append wins over replace.
                if (mAppendToFieldsFromAR != null) {
                    mFields = mCard.fields.clone();
                    for (int i = 0; i < 4; i++) {
                        if (mAppendToFieldsFromAR[i] != null && !mAppendToFieldsFromAR[i].isEmpty()) {
                            if (!mFields[i].isEmpty()) {
                                mFields[i] += "\n";
                            }
                            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mFields[i] +
                                    mAppendToFieldsFromAR[i], mSelectionStart));
                        }
                    }
                } else if (mReplaceFieldsFromAR != null) {
                    for (int i = 0; i < mReplaceFieldsFromAR.length; i++) {
                        // A null replacement leaves that field as it is.
                        if (mReplaceFieldsFromAR[i] != null)
                            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext,
                                    mReplaceFieldsFromAR[i], mSelectionStart));
                    }
                }
            }
            // The pending insert is cleared so it is applied only once.
            mDoInsertText = false;
        }

        if (mConvertLinks) {
            convertLinks();
        }

        // A direct quit is run as a dismissal with command 141, stage 2, then cleared so it fires
        // once.
        if (mDirectQuit && !isFinishing()) {
            mComCode = 141;
            mComStage = 2;
            onDismiss(null);
            mDirectQuit = false;
        }

        if (Settings.testInitialContextHelpFlag(36))
            mFieldLabels[0].setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_top_tip, 0, 0);
        mAllowOnTextListener = true;
        setAnswerModeFromCard();
        setTagsFromCard();
        setLearningLevelFromCard();
        loadPreviews();

        // A bottom panel open before whose view is not built yet is reopened by resetting the id
        // and replaying its button click; an existing voice panel gets a fresh recognizer in place
        // of the old one.
        if (mBottomExtraGroupVisibleId == R.id.add_voice_group) {
            if (mAddVoiceGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddVoiceButton);
            } else {
                destroyRecognizer();
                mRecognizer = SpeechRecognizer
                        .createSpeechRecognizer(this);
                mRecognizer.setRecognitionListener(this);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.add_media_group) {
            if (mAddMediaGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddMediaButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.text_blocks_group) {
            if (mTextBlocksSwitcher == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mTextBlocksButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.special_group) {
            if (mTextBlocksSwitcher == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddSymbolButton);
            }

        } else if (mBottomExtraGroupVisibleId == R.id.add_style_group) {
            if (mAddStyleGroup == null) {
                mBottomExtraGroupVisibleId = 0;
                onClick(mAddStyleButton);
            }

        }

        if (mILGotoCloze) {
            onClick(R.id.cloze_assistant_button);
        }

        mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
        mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp
                ? View.VISIBLE : View.GONE);

        if (Settings.sShowTimings)
            Toast.makeText(mContext, mProfiler.getTotal(), Toast.LENGTH_SHORT).show();

        Settings.sLastClickTime = SystemClock.elapsedRealtime();
    }

}
