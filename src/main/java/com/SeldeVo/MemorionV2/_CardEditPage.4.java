package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class _CardEditPage extends MemoActivity implements
        View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        View.OnKeyListener, DialogInterface.OnDismissListener, Animation.AnimationListener, RecognitionListener {

    private TextView[] mFieldLabels;
    private EditText[] mFieldEdits;
    private EditText mEditText;
    private Button mTagsButton;
    private Button mAnswerModeButton;
    private ImageButton mLearningLevelButton;
    private ImageButton mTogglePreviewButton;
    private int mBottomExtraGroupVisibleId;

    private long mTimeResumed;
    
    private int mSelStart, mSelEnd;
    private int mPhotoIdx;
    private int mAudioIdx;
    private int mSelIdx;
    private int mSelectionStart;
    private int mSelectionEnd;

    private String mFileName;
    private int mComCode;
    private int mComStage;

    private Card mCard;
    private CardNode mNode;
    private CardTopNode mTopNode;
    private CardDatabase mDatabase;
    private int nFieldsToShow;
    private int mFilterPos;
    private int mFilterMaxPos;
    private boolean mInEditMode;
    private Pattern mSearchPattern;
    private String[] mDefFields;

    final Handler mHandler = new Handler();
    private String[] mFields;
    private BitSet mCardChangeFlags;
    private boolean mCardHasBeenRemoved;
    private boolean mRestoreCardInvalid;
    private int mRestoreIdx;
    private boolean mEnableContextHelp;
    private boolean mIsTotalFitness;

    private int mCardMode;

    private boolean mDirectQuit;
    private boolean mNewClozeCardsAdded;
    private boolean mHasClozeAssistantChanges;
    private HashMap<String, String> mClozeContentIdxMap;

    private SpeechRecognizer mRecognizer;
    private boolean[] mEnforceFieldToBeTwin;
    private boolean mConvertLinks;
    private boolean mAllowOnTextListener;

    boolean mHasSearchResults;
    private int[] mSearchMarkPositions;


	@Override
	public void onPause() {

        super.onPause();
        Log.d("CardEditPage", "onPause.start");

        // This records the time spent since onResume.
        int timeSearched = (int) (System.currentTimeMillis() - mTimeResumed);
        Settings.incTrackedValue(mContext, 3, timeSearched, true);

        /* Log for debug. */
        Tools.logProg("CardEditPage.onPause");

        if (mNode != null) {
            SharedPreferences.Editor prefsEditor = getCardPrefs().edit();

            // The current state goes onto the undo list before the per-card preferences are
            // written or cleared.
            addCurrentToUndoList(readoutViewsToCard());
            // A finishing page with no default fields drops its saved draft. Otherwise the fields
            // are kept tab-joined for a later restore.
            if (isFinishing() && mDefFields == null) {
                prefsEditor.clear();
                Log.d("CardEditPage", "FieldsOP: clear");
            } else {
                prefsEditor.putString("fields", Tools.concatStrings(mCard.fields, "\t"));
                if (mCard.fields != null)
                    Log.d("CardEditPage", "FieldsOP: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
                if (mCard.fields != null)
                    mFields = mCard.fields.clone();
                if (mFields != null)
                    Log.d("CardEditPage", "mFieldsOP: " + Tools.concatStringsCheckNulls(mFields, "+++"));
            }
            prefsEditor.apply();

            // The database check is skipped when nothing differs from the restore copy.
            if (!mCardChangeFlags.isEmpty()) {
                rewriteCardIfChanged();
            }
        }

        mTopNode.saveToNodeDatabase("_CardEditPage.onPause");

        mDatabase.addToLastCardsEdited(mCard.cardIdx);

        destroyRecognizer();
    }

	private void destroyRecognizer() {
		if (mRecognizer != null) {
            try {
                stopListening();
                mRecognizer.cancel();
                mRecognizer.destroy();
            } catch (IllegalArgumentException e) {
                // A "Service not registered" failure is swallowed. Anything else is reported, and
                // the recognizer is dropped either way.
                if (!e.getMessage().contains("Service not registered: android.speech.SpeechRecognizer")) {
                    Tools.handleException(mContext, mHandler, e);
                }
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
            }
        	mRecognizer = null;
        }
	}
	
    private final SharedPreferences getCardPrefs() {
    	// Each card gets its own preferences file, keyed by cardIdx, so drafts of different cards
    	// never mix.
    	return getSharedPreferences(getPackageName() + "_cardIdx_" + mCard.cardIdx,
                MODE_PRIVATE);
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putBoolean("restoreCardInvalid", mRestoreCardInvalid);
        outState.putInt("selStart", mSelStart);
        outState.putInt("selEnd", mSelEnd);
        outState.putInt("selIdx", mSelIdx);
        outState.putInt("photoIdx", mPhotoIdx);
        outState.putInt("audioIdx", mAudioIdx);
        outState.putString("filename", mFileName);
        outState.putStringArray("fields", mCard.fields);
        if (mCard.fields != null)
            Log.d("CardEditPage", "FieldsOSIS: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
        outState.putInt("commandCode", mComCode);
        outState.putInt("commandStage", mComStage);
        outState.putInt("bottomExtraGroupVisibleId", mBottomExtraGroupVisibleId);
        outState.putInt("filterPos", mFilterPos);
        outState.putInt("filterMaxPos", mFilterMaxPos);
        outState.putBoolean("inEditMode", mInEditMode);
        outState.putBoolean("hasClozeAssistantChanges", mHasClozeAssistantChanges);
        if (mClozeContentIdxMap != null) {
        	// The cloze map is split into two parallel arrays filled in the same loop, so index n
        	// in both arrays belongs to the same entry.
        	String[] cloze = new String[mClozeContentIdxMap.size()];
        	String[] idxs = new String[mClozeContentIdxMap.size()];
        	int n = 0;
        	for (String key : mClozeContentIdxMap.keySet()) {
        		cloze[n] = key;
        		idxs[n] = mClozeContentIdxMap.get(key);
        		n++;
        	}
            outState.putStringArray("clozeContents", cloze);
            outState.putStringArray("clozeCardIdxs", idxs);
        }
        outState.putBoolean("directQuit", mDirectQuit);
        outState.putBoolean("newClozeCardsAdded", mNewClozeCardsAdded);
        
        outState.putBooleanArray("enforceFieldToBeTwin", mEnforceFieldToBeTwin);
        outState.putString("undoList", getUndoListString());
        outState.putString("redoList", getRedoListString());
		super.onSaveInstanceState(outState);
	}

	@Override
    public boolean onSearchRequested() {
        onClick(R.id.search_button);
        // The page runs its own search, and returning false starts no system search UI.
        return false;
    }

	@Override
	public void onBackPressed() {

        // In context help mode, Back only shows help and does not leave the page.
        if (mEnableContextHelp) {
            Alerts.showContextHelp(_CardEditPage.this, this, R.string.card_edit_back_button_help);
        }
        else
        {
            if (mCardMode == 0) {
                _ItemListPage.mInEditMode = true;
            }
            // Leaving goes through onDismiss with command 141 at stage 0, the same path a dialog
            // dismissal takes.
            mComCode = 141;
            mComStage = 0;
            onDismiss(null);
        }
    }


	private void togglePreview(int selIdx) {
        mSelIdx = selIdx;
        if (mSelIdx >= 0) {
            setEditTextStartEnd(mSelIdx);
        }
        // The views must be read back before the format flips, so the text is converted with the
        // format it was shown in.
        readoutViewsToCard();
        Settings.setPreviewFormat (!Settings.sPreviewFormat);
        setViewsFromCard();
        // The selection is restored only when it still fits the converted text, because switching
        // format can change the text length.
        if (mSelIdx >= 0  &&  mSelectionStart >= 0  &&  mSelectionStart <= mEditText.getText().length()) {
        	if (mSelectionEnd >= 0  &&  mSelectionEnd <= mEditText.getText().length()) {
        		mEditText.setSelection(mSelectionStart, mSelectionEnd);
        	}
        }
        if (mTogglePreviewButton != null)
          mTogglePreviewButton.setImageResource (Settings.sPreviewFormat
                  ?   R.drawable.ic_button_preview
                  :   R.drawable.ic_button_html);
        else
        {
            Alerts.shortToast(mContext,
            		Settings.sPreviewFormat ? "Show Preview" : "Show HTML");
        }
    }

	@Override
	public void onClick(View v) {
		/* Log. */
		Tools.logProg("CardEditPage.onClick", this, v);
		onClick(v.getId());
	}
	
	private String readoutViewsToCard() {
		return 	readoutViewsToCard(false);
	}
	/**
	 * With doGenerateOnly, the views are read into a scratch Card, so mCard and mCardChangeFlags
	 * stay untouched. The undo string then describes that scratch card.
	 */
	private String readoutViewsToCard(boolean doGenerateOnly) {
        String s;

        boolean fieldNamesInherited = mNode.isFieldNamesInherited() || mIsTotalFitness;

    	Card card;
    	if (doGenerateOnly) {
    		card = new Card("");
    	} else {
    		card = mCard;
    	}
        for (int i = 0; i < nFieldsToShow; i++) {
            s = mFieldLabels[i].getText().toString().replace("\t", " ");
            if (!fieldNamesInherited) {
                if (!mNode.getFieldNames()[i].equals(s)) {
                    mNode.setFieldName(i, s);
                }
            }
            // The shift must be reset before each conversion. Only the shift produced by the
            // selected field is applied to the stored selection.
            Tools.sSelectionShift = 0;
            s = Tools.convertBackIfNeeded(mFieldEdits[i]);
            s = removeEmptyTags(s);
            if (i == mSelIdx) {
				mSelectionStart += Tools.sSelectionShift;
				mSelectionEnd += Tools.sSelectionShift;
            }
            /* Cut last spaces to prevent "jumping" spaces in notes. */
            while (s.endsWith(" ")) {
                s = s.substring(0, s.length()-1);
            }
            card.fields[i] = s;
            if (!doGenerateOnly ) {
	            // With no restore copy (mRestoreIdx < 0), every field counts as changed, so
	            // onPause will attempt a rewrite.
	            if (mRestoreIdx >= 0  &&  mCard.fields[i].equals(mDatabase.cardsForRestore[mRestoreIdx].fields[i])) {
	                mCardChangeFlags.clear(i);
	            }
	            else  {
	                mCardChangeFlags.set(i);
	            }
        	}
        }
        // A button without a tag stores -1.
        card.answerMode = (mAnswerModeButton.getTag() != null) ? (Integer) mAnswerModeButton.getTag() : -1;
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) {
			    // Change flags use bits 0 to 7 for fields, 8 for answer mode, 9 for learning level
			    // and 10 for tags. Field indexes must stay below 8 to avoid clashing with these
			    // bits.
			    mCardChangeFlags.clear(8);
			}
			else {
			    mCardChangeFlags.set(8);
					// The throw only reports a missing restore copy through handleException. The
					// readout continues and the flag stays set.
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}
        card.learningLevel = (mLearningLevelButton.getTag() != null) ? (Integer) mLearningLevelButton.getTag() : -1;
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) {
			    mCardChangeFlags.clear(9);
			}
			else {
			    mCardChangeFlags.set(9);
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}
        // The button shows tags joined by " | ". They are stored joined by a single space.
        card.tags = mTagsButton.getText().toString().replace(" | ", " ");
        if (!doGenerateOnly ) {
			if (mRestoreIdx >= 0  &&  mCard.tags.equals(mDatabase.cardsForRestore[mRestoreIdx].tags)) {
			    mCardChangeFlags.clear(10);
			}
			else {
			    mCardChangeFlags.set(10);
					try { if (mRestoreIdx < 0) throw (new Exception("mRestoreIdx < 0")); }
					catch (Exception e) { Tools.handleException(mContext, mHandler, e); }
			}
		}

        return (doGenerateOnly) ? generateUndoString(card) : generateUndoString(mCard);
    }

	private void setViewsFromCard() {
		setViewsFromCard(null);
	}
	private void setViewsFromCard(Card card) {
		if (card == null) {
			card = mCard;
		}
    	// The text listener is disabled while fields are set from code, so filling the views is
    	// not treated as user editing.
    	mAllowOnTextListener = false;
        Log.v("CardEditPage", "card.fields svfc: " + Tools.concatStringsCheckNulls(card.fields, "+++"));
        for (int i = 0; i < nFieldsToShow; i++) {
            Tools.sSelectionShift = 0;
            mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, card.fields[i], mSelectionStart));
            if (i == mSelIdx) {
				mSelectionStart += Tools.sSelectionShift;
				mSelectionEnd += Tools.sSelectionShift;
            }
        }
        if (mConvertLinks)
          convertLinks();
        mAllowOnTextListener = true;
        loadPreviews();
    }

	/**
	 * Removes the colour spans that mark search hits in the given field.
	 */
	private void removeSearchMarks(EditText field) {
		try {
			Editable text = (Editable) field.getEditableText();  
			int len = text.length();
			ForegroundColorSpan[] spans;
			spans = text.getSpans(0, len, ForegroundColorSpan.class);
			for (ForegroundColorSpan span : spans) {  
			    // Only spans with the exact colours used by addSearchMarks are removed. Other
			    // colour spans in the field survive, so both colour values must stay in step.
			    if (span.getForegroundColor() == 0xff000002)
			    	text.removeSpan(span);
			} 
			BackgroundColorSpan[] spansBack;
			spansBack = text.getSpans(0, text.length(), BackgroundColorSpan.class);
			for (BackgroundColorSpan span : spansBack) {  
			    if (span.getBackgroundColor() == 0xC0FFF000)
			    	text.removeSpan(span);
			}  
		} catch (Exception e) {
			Tools.logProg("text: " + field.getText().toString());
			Tools.logProg("pattern: " + mSearchPattern.pattern());
			Tools.handleException(e);
		}
	}

	/**
	 * Marks every match of the search pattern in the given field with colour spans.
	 */
	private void addSearchMarks(EditText field) {
		try {
			Editable text = (Editable) field.getEditableText();  
			// Offsets from the plain string are used on the Editable, which holds the same
			// characters.
			Matcher m = mSearchPattern.matcher(field.getText().toString());
			while (m.find()) {
				text.setSpan(new ForegroundColorSpan(0xFF000002), 
						m.start(), 
						m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new BackgroundColorSpan(0xC0FFF000), 
						m.start(), 
						m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// This flag is only ever set here, never cleared, so the caller has to reset it
				// before a new search.
				mHasSearchResults = true;
			}
		} catch (Exception e) {
			Tools.logProg("text: " + field.getText().toString());
			Tools.logProg("pattern: " + mSearchPattern.pattern());
			Tools.handleException(e);
		}
	}

	/**
	 * Collects the search mark starts as fieldIndex * 1000000 + offset, sorted.
	 */
	private void getSearchMarkPositions() {
		// Each entry packs field and offset as field * 1000000 + offset, so field 2 at offset 15
		// gives 2000015. Sorting then orders marks by field first and by offset second. This only
		// holds while field offsets stay below 1000000.
		mSearchMarkPositions = new int[0];
		ForegroundColorSpan[] spans;
		for (int i = 0; i < 8; i++) {
			spans = mFieldEdits[i].getEditableText().getSpans(0, mFieldEdits[i].getText().length(), ForegroundColorSpan.class);
			for (ForegroundColorSpan span : spans) {  
			    if (span.getForegroundColor() == 0xff000002)
			    	mSearchMarkPositions = Tools.appendInts(mSearchMarkPositions, 
			    			  (i*1000000)
			    			+ mFieldEdits[i].getEditableText().getSpanStart(span)
			    			 );
			}  
		}
		Arrays.sort(mSearchMarkPositions);
	}
    
    
    private void rewriteCardIfChanged() {
		  SQLiteDatabase dbw = mDatabase.getWritableDatabase();
		  Card card = new Card("");
		  // The stored copy is read first, and the card is only written when that read succeeds
		  // and the content actually differs.
		  if(    card.readCard(mDatabase, mCard.cardIdx, !mCardHasBeenRemoved)  
			  &&  mCard.hasDifferentFieldsOrProps(card) ) {
	      	  mCard.rewriteCard(dbw, 0);
		  }
    }
}
