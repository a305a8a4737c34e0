package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener, View.OnFocusChangeListener, RecognitionListener
{
	private EditText[] mFieldEdits;
	private String[] mFields;

	private Button mAltButton;
	private Button mStartButton;
	private ImageButton mPhraseButton;
	private ImageButton mDelButton;
	private ImageButton mStopButton;
	private ImageButton mLanguageButton;
	private ImageButton mUndoButton;
	private ImageButton mRedoButton;

	private ProgressBar mRmsView;
	private int displayIdx;
	private int displayMax;
	private boolean mRestartRms;
	private boolean mRewound;

	private ViewFlipper mTextBlocksSwitcher;
	private boolean mEnableContextHelp;

	private Card mCard;
	private int mSelIdx;

	private int mViewFlipperPos;
	private int mNavigateDirection;

	private boolean mRestoreCardInvalid;

	private SpeechRecognizer mRecognizer;
	private boolean mIsRecognizerRunning;
	private boolean mIsRecognizerStopped;
	private String[] mRecognizerAlternatives;

	private ArrayList<String> mUndoList;
	private ArrayList<String> mRedoList;

	final Handler mHandler;

	private Animation mShiftOutToLeftNew;
	private Animation mShiftOutToLeft;
	private Animation mShiftOutToRight;
	private Animation mBottomExtraGroupReturn;
	private View mViewToHideAfterAnimation;
	private View mViewToSqueezeInAfterAnimation;
	private int mBottomExtraGroupVisibleId;

	private Bitmap mMicTraceBmp;
	private Canvas mMicCanvas;
	private int mMicWidth;
	private int mMicStep;
	private int mMicY0;
	private int mMicX0;
	private int mMicPos;
	private int mMicHeight;

	private String getLanguageCode(int fieldIdx) {
		String lv = Tools.getLangShortLower(getLanguageVoice(fieldIdx));
		if (lv == null) lv = "";
		if (lv.length() >= 2) lv = lv.substring(0, 2) + lv.substring(2);
		return lv;
	}

	private void initVoice(int fieldIdx) { // resets voice state and shows the language flag
		setVoiceState(0);
		mAltButton.setText(R.string.no_alt_button);

		String lc = getLanguageCode(fieldIdx);
		// No voice language falls back to the "ot" flag.
		if (lc.isEmpty()) lc = "ot";
		// A ">" joins two language codes, shown as two flags.
		if (lc.contains(">")) {
			mLanguageButton.setImageBitmap(Tools.makeTwoFlagBmp(mContext, lc.split(">"), 1, 1));
		} else {
			mLanguageButton.setImageBitmap(Tools.getBmpFromCode(mContext, lc, 1));
		}
	}

	@Override
	public void onBeginningOfSpeech() {
		if (mRecognizer != null) {
			setVoiceState(2);
			displayIdx = 0;
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Log.i("CardEditPage", "onBufferReceived: " + buffer);
	}

	@Override
	public void onEndOfSpeech() {
		if (mRecognizer != null) {
			setVoiceState(3);
			mRmsView.setProgress(0);
			mIsRecognizerRunning = false;
			mRestartRms = true;
		}
	}

	@Override
	public void onError(int error) { // shows a retry dialog
		// After a user stop, the error that follows is not shown. The flag is cleared below so the
		// next run reports errors again.
		if ((mRecognizer != null) && (!mIsRecognizerStopped)) {
			mRmsView.setIndeterminate(false);
			String msg = getErrorText(error);

			Log.d("CardEditPage", "FAILED " + msg);

			Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Alerts.isPositive()) {
						// Retry acts as if the start button had been pressed.
						onClick(mStartButton);
					}
				}
			}, msg, R.string.retry_button, R.string.cancel_button);

			setVoiceState(5);
			mIsRecognizerRunning = false;
			mAltButton.setText("No " + getString(R.string.alt_button));
		}
		mRestartRms = true;
		mIsRecognizerStopped = false;
	}

	public static String getErrorText(int errorCode) {
		String msg;
		switch (errorCode) { // need to capture speech recognition errors
			case SpeechRecognizer.ERROR_AUDIO: // = 3
				msg = "Audio recording error";
				break;
			case SpeechRecognizer.ERROR_CLIENT: // = 5
				msg = "Client side error";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // = 9
				msg = "Insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK: // = 2
				msg = "Network error";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // = 1
				msg = "Network timeout";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH: // = 7
				msg = "No match";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // = 8
				msg = "RecognitionService busy";
				break;
			case SpeechRecognizer.ERROR_SERVER: // = 4
				msg = "error from server";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // = 6
				msg = "No speech input";
				break;
			default:
				msg = "Didn't understand, please try again.";
				break;
		}
		return msg;
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.i("CardEditPage", "onEvent");
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Log.i("CardEditPage", "onPartialResults");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		setVoiceState(2);
		mRestartRms = true;
	}

	@Override
	public void onResults(Bundle results) {
		Log.i("CardEditPage", "onResults");
		if (mRecognizer != null) { // may be null when destroying activity
			ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if ((strlist != null) && (strlist.size() > 0)) {
				String res = strlist.get(0);

				// Holds every result except the first, which is inserted. A single result gives an
				// empty array.
				mRecognizerAlternatives = new String[strlist.size() - 1];
				for (int i = 1; i <= mRecognizerAlternatives.length; i++) {
					mRecognizerAlternatives[i - 1] = (i < strlist.size()) ? strlist.get(i) : "";
				}

				int ss = mFieldEdits[mSelIdx].getSelectionStart();
				int se = mFieldEdits[mSelIdx].getSelectionEnd();
				// Mode 1 appends at the end when nothing is selected. Mode 2 replaces the whole
				// field. Otherwise the result replaces the selection or goes in at the cursor.
				switch (Settings.sVoiceInsertMode) {
					case 1:
						if (ss == se) {
							ss = mFieldEdits[mSelIdx].getText().length();
							se = ss;
						}
						break;
					case 2:
						ss = 0;
						se = mFieldEdits[mSelIdx].getText().length();
						break;
					default:
						break;
				}
				res = addSpacesIfNeeded(mFieldEdits[mSelIdx].getText().toString(), res, ss, se);
				// Selection start can be greater than end, hence min and max.
				mFieldEdits[mSelIdx].getText().replace(Math.min(ss, se), Math.max(ss, se), res);
				mFieldEdits[mSelIdx].setSelection(ss, ss + res.length());
			}

			mIsRecognizerRunning = false;
			mIsRecognizerStopped = false;
			mRestartRms = true;
			setVoiceState(4);

			String txt = "No"; // no alternatives
			if ((strlist != null) && (strlist.size() > 1)) txt = String.valueOf(strlist.size() - 1);
			txt += " " + getString(R.string.alt_button);
			mAltButton.setText(txt);
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		updateRmsMeter(rmsdB);
	}

	private void stopListening() {
		// Set before stopping so that the resulting onError is suppressed.
		mIsRecognizerStopped = true;
		mIsRecognizerRunning = false;
		mRecognizer.stopListening();
	}

	private void updateRmsMeter(float rmsdB) {
		// The bitmap is sized from the button, so nothing is drawn before it has a width.
		if ((mStopButton == null) || (mStopButton.getWidth() <= 0)) return;

		// Maps the level to a 0-based bar percentage, e.g. rmsdB 10 gives 10*12/1.2 = 100, and
		// anything at or below -2 gives 0.
		int progress = Math.max(Math.round((10 * (rmsdB + 2) / 1.2f)), 0);
		displayMax = Math.max(displayMax, progress);

		Paint paint = new Paint();

		// A fresh trace is started after speech ends, on error, on ready, or once the previous
		// trace reached the right edge.
		if ((mMicTraceBmp == null) || mRestartRms) {
			mRestartRms = false;
			mMicTraceBmp = Bitmap.createBitmap(mStopButton.getWidth(), mStopButton.getHeight(), Bitmap.Config.ARGB_8888);
			mMicCanvas = new Canvas(mMicTraceBmp);
			mMicCanvas.drawColor(Color.argb(0, 255, 255, 255));

			// The trace spans x from 1/16 to 15/16 of the width. Steps are at least 2 px, e.g. a
			// 160 px button gives width 140 and step 2.
			mMicX0 = mStopButton.getWidth() / 16;
			mMicWidth = mStopButton.getWidth() * 7 / 8;
			mMicStep = Math.max(2, mMicWidth / 400);
			mMicPos = mMicX0;
			// The baseline sits at 14/16 of the height with a 6/8 tall box, so the box top is at
			// 2/16.
			mMicY0 = mMicTraceBmp.getHeight() * 14 / 16;
			mMicHeight = mMicTraceBmp.getHeight() * 6 / 8;

			paint.setARGB(255, 220, 220, 220);
			paint.setStyle(Paint.Style.STROKE);
			mMicCanvas.drawRect(mMicPos, mMicY0 - mMicHeight, mMicPos + mMicWidth, mMicY0, paint);

			paint.setTextSize(mMicHeight * 5 / 8);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			mMicCanvas.drawText("Stop", 0, 4, mMicX0 + mMicWidth / 2, mMicHeight * 14 / 16, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(255, 220, 220, 220));
		// Each call draws one column whose height is at least one step, so silence still leaves a
		// visible tick.
		mMicCanvas.drawRect(mMicPos, mMicY0 - Math.max(mMicStep, displayMax * mMicHeight / 100), mMicPos + mMicStep, mMicY0, paint);
		mMicPos += mMicStep;
		mStopButton.setImageBitmap(mMicTraceBmp);
		displayMax = 0;
		// Past the right edge the position wraps, and the next call redraws the bitmap from
		// scratch.
		if (mMicPos > mMicX0 + mMicWidth) {
			mMicCanvas.drawARGB(0, 0, 0, 0);
			mMicPos = mMicX0;
			mRestartRms = true;
			mRewound = true;
		}
		displayIdx = (displayIdx + 1) % mMicWidth;
	}

	final String[] STATE_TEXTS;

	/**
	 * The state indexes STATE_TEXTS. In states 1 and 2 the stop button with the level trace
	 * replaces the start button. Only state 4 (results present) enables phrase, alternatives and
	 * delete.
	 */
	private void setVoiceState(int state) {
		Log.v("CardEditPage", "state: " + state);
		mStartButton.setText(STATE_TEXTS[state]);
		int micVis = (state == 2) || (state == 1) ? View.VISIBLE : View.GONE;
		int progressVis = (state == 2) || (state == 1) ? View.GONE : View.VISIBLE;
		int othersVis = state == 4 ? View.VISIBLE : View.GONE;
		mStopButton.setVisibility(micVis);
		mStartButton.setVisibility(progressVis);

		// Small screens hide these buttons instead of disabling them, to save room.
		if (Tools.sScreenWidthInInch < 3) {
			mPhraseButton.setVisibility(othersVis);
			mAltButton.setVisibility(othersVis);
			mDelButton.setVisibility(othersVis);
		} else {
			mPhraseButton.setEnabled(state == 4);
			mAltButton.setEnabled(state == 4);
			mDelButton.setEnabled(state == 4);
		}
		mRmsView.setVisibility(View.GONE);
	}

	private boolean mAllowOnTextListener;

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mViewToHideAfterAnimation != null) {
			mViewToHideAfterAnimation.setVisibility(View.GONE);
			// Rewinds the flipper to its first child so it opens there next time.
			if (mViewToHideAfterAnimation instanceof ViewFlipper) {
				while (mViewFlipperPos > 0) {
					mTextBlocksSwitcher.showPrevious();
					mViewFlipperPos--;
				}
			}
			mViewToHideAfterAnimation = null;

			// open the view for media buttons and extras
			if (mViewToSqueezeInAfterAnimation != null) { // restore bottom expander
				if (mBottomExtraGroupReturn == null) {
					mBottomExtraGroupReturn = AnimationUtils.loadAnimation(this, R.anim.vertical_squeeze_out);
					mBottomExtraGroupReturn.setDuration(200);
				}
				mViewToSqueezeInAfterAnimation.setVisibility(View.VISIBLE);
				mViewToSqueezeInAfterAnimation.startAnimation(mBottomExtraGroupReturn);
				mBottomExtraGroupVisibleId = mViewToSqueezeInAfterAnimation.getId();
				mViewToSqueezeInAfterAnimation = null;
			} else mBottomExtraGroupVisibleId = 0;
		} else if ((animation == mShiftOutToLeft) || (animation == mShiftOutToRight)) {
			mNavigateDirection = 0;
			mRestoreCardInvalid = true;
			// Posted so that onStart and onResume run after this callback returns. Clearing
			// mFields forces the card to be read again.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFields = null; // allow update
					onStart();
					onResume();
				}
			});
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	private void initAnimations() {
		mShiftOutToLeftNew = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
		mShiftOutToLeft = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
		mShiftOutToRight = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_right);
		mShiftOutToLeftNew.setAnimationListener(this);
		mShiftOutToLeft.setAnimationListener(this);
		mShiftOutToRight.setAnimationListener(this);
		mShiftOutToLeftNew.setDuration(800);
		mShiftOutToLeft.setDuration(200);
		mShiftOutToRight.setDuration(200);
		AccelerateInterpolator interpolator = new AccelerateInterpolator(1.0f);
		mShiftOutToLeftNew.setInterpolator(interpolator);
		mShiftOutToLeft.setInterpolator(interpolator);
		mShiftOutToRight.setInterpolator(interpolator);
	}

	public void addCurrentToUndoList() {
		addCurrentToUndoList(getCurrentString());
	}

	/**
	 * Consecutive duplicates are not stored. Any new edit invalidates redo history.
	 */
	public void addCurrentToUndoList(String txt) {
		if ((mUndoList.size() == 0) || // there is none
			(!mUndoList.get(mUndoList.size() - 1).equals(txt))) // or this is different from last edit
			mUndoList.add(txt); // add to undo list
		mRedoList = new ArrayList<String>(); // empty redo list
		mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
		mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The current state goes to redo first. Trailing undo entries equal to it are dropped, because
	 * restoring them would change nothing. The entry found is applied and then removed.
	 */
	public boolean undoLastAction() {
		if (mUndoList.size() > 0) { // find last but one undo item
			int idx = mUndoList.size() - 1;
			String id = getCurrentString();
			mRedoList.add(id); // remember current state again for redo
			while ((idx >= 0) && (mUndoList.get(idx).equals(id))) mUndoList.remove(idx--);
			if (idx >= 0) { // properly restore state of given last undo string
				int[] resPara = analyseUndoString(mUndoList.get(idx));
				if (resPara != null) {
					setViewsFromCard(); // re-read card, set as edited
					setAnswerModeFromCard();
					setTagsFromCard();
					setLearningLevelFromCard();
					if (resPara[0] >= 0) {
						int tl = mFieldEdits[resPara[0]].getText().length();
						// Lets the focus change below pass without being treated as a user edit.
						mAllowOnTextListener = false; // ignore setting focus
						mFieldEdits[resPara[0]].requestFocus();
						// Selection values are clamped to the text length, because the stored
						// offsets may exceed the restored text.
						mFieldEdits[resPara[0]].setSelection(Math.min(resPara[1], tl), Math.min(resPara[2], tl));
					}
				}
				mUndoList.remove(idx);
			}
			mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
			mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
			return true;
		} else return false;
	}

	public boolean redoLastAction() {
		if (mRedoList.size() > 0) { // find last exactly fitting redo item
			int idx = mRedoList.size() - 1;
			String id = getCurrentString();
			while ((idx >= 0) && (mRedoList.get(idx).equals(id))) mRedoList.remove(idx--);
			// Unlike undo, the current state is pushed after equal entries are dropped, so that it
			// lands on the undo list.
			mUndoList.add(id); // remember current state again for undo
			if (idx >= 0) { // properly restore state
				int[] resPara = analyseUndoString(mRedoList.get(idx));
				if (resPara != null) {
					setViewsFromCard(); // re-read card, set as edited
					setAnswerModeFromCard();
					setTagsFromCard();
					setLearningLevelFromCard();
					if (resPara[0] >= 0) {
						int tl = mFieldEdits[resPara[0]].getText().length();
						mAllowOnTextListener = false; // ignore setting focus
						mFieldEdits[resPara[0]].requestFocus();
						mFieldEdits[resPara[0]].setSelection(Math.min(resPara[1], tl), Math.min(resPara[2], tl));
					}
				}
				mRedoList.remove(idx);
			}
			mUndoButton.setEnabled((mUndoList.size() > 0) || mEnableContextHelp); // en/disable undo button
			mRedoButton.setVisibility(((mRedoList.size() > 0) || mEnableContextHelp) ? View.VISIBLE : View.GONE);
			return true;
		} else return false;
	}

	public String getUndoListString() {
		StringBuilder sb = new StringBuilder();
		for (String sa : mUndoList) sb.append("§§§").append(sa);
		// Skips the leading 3-character separator, e.g. "§§§a§§§b" becomes "a§§§b".
		if (sb.length() > 0) return sb.substring(3);
		return "";
	}

	public String getRedoListString() {
		StringBuilder sb = new StringBuilder();
		for (String sa : mRedoList) sb.append("§§§").append(sa);
		if (sb.length() > 0) return sb.substring(3);
		return "";
	}

	public void restoreUndoList(String str) {
		// An empty input yields one empty entry, and entries that contain the separator are split
		// apart.
		String[] sl = str.split("§§§");
		mUndoList = new ArrayList<String>();
		for (String s : sl) mUndoList.add(s);
	}

	public void restoreRedoList(String str) {
		String[] sl = str.split("§§§");
		mRedoList = new ArrayList<String>();
		for (String s : sl) mRedoList.add(s);
	}

	private void clearRedoList() {
		mRedoList = new ArrayList<String>();
		mRedoButton.setVisibility(View.GONE);
	}

	private String getCurrentString() {
		return readoutViewsToCard(true);
	}


	/**
	 * The last three values are the focus index and selection, or -1 -1 -1 when no field has
	 * focus.
	 */
	public String generateUndoString(Card card) {
		StringBuilder sb = new StringBuilder(Tools.concatStrings(card.fields, "\t"));
		sb.append("\t").append(card.answerMode);
		sb.append("\t").append(card.tags);
		sb.append("\t").append(card.learningLevel);

		int idx = getFocusedIdx(); // -1 if nothing is focussed
		if (idx >= 0)
			sb.append("\t").append(idx).append("\t").append(mFieldEdits[idx].getSelectionStart()).append("\t").append(mFieldEdits[idx].getSelectionEnd());
		else sb.append("\t").append(idx).append("\t").append(idx).append("\t").append(idx);
		return sb.toString();
	}

	/**
	 * Layout written by generateUndoString: the card fields, then answerMode, tags, learningLevel,
	 * focused index, selection start and selection end, all tab separated. The fixed indexes 8 to
	 * 13 assume exactly 8 fields. Tags containing a tab shift every later value. Any parse failure
	 * is logged and returns null.
	 */
	public int[] analyseUndoString(String txt) {
		try {
			int[] ret = new int[3];
			String[] s = txt.split("\t");
			mCard.answerMode = Integer.parseInt(s[8]);
			mCard.tags = s[9];
			mCard.learningLevel = Integer.parseInt(s[10]);
			ret[0] = Integer.parseInt(s[11]);
			ret[1] = Integer.parseInt(s[12]);
			ret[2] = Integer.parseInt(s[13]);
			// Drops the six trailing values so that only the card fields remain.
			String[] cardFront = Tools.removeLastNStrings(s, 6);
			mCard.fields = cardFront;
			return ret;
		} catch (Exception e) {
			Tools.logProg("txt: " + txt.replace("\t", "<TaB>").replace("\n", "<ReT>"));
			Tools.handleException(e);
		}
		return null;
	}

	private ArrayList<String> mLinksToLoad;

	private void cacheWebLinkIfNeeded(String url) {
		// The extension comes from the last dot, and the file name is a hash of the lower-cased
		// URL plus that extension.
		String ext = url.substring(Math.max(0, url.lastIndexOf(".")));
		String hash = FileIo.getHashFromString(url.toLowerCase()) + ext;
		String fn = Settings.mSdPath + "/Cache/" + hash;
		if (Tools.hasPermissionWriteExternal(this)) { // permission has been granted previously
			File file = new File(fn);
			if (!file.exists() || (file.length() == 0)) {
				if (FileIo.getSdState(this, false) && FileIo.hasNetworkConnection(this)) {
					int uniqueId = (int) Math.round(Math.random() * 1e9);
					// Queue entries are tab separated: URL, target file, and a random id.
					mLinksToLoad.add(url + "\t" + fn + "\t" + uniqueId);
					// The download task is started only for the first queued entry. Later entries
					// are just appended.
					if (mLinksToLoad.size() == 1) new WebLinkDownloadTask().start("");
				}
			}
		}
	}

	private void generateCardsFromSelection() {
	}

	/**
	 * Styles 10 to 16 are mapped onto base styles, and all others pass through unchanged.
	 */
	private int getBaseStyle(int memBaseStyle) {
		switch (memBaseStyle) {
			case 10:
			case 13:
				return 2;
			case 11:
			case 14:
				return 3;
			case 12:
			case 16:
				return 8;
			case 15:
				return 9;
		}
		return memBaseStyle;
	}

	protected void gaUiEvent(String action) {
	}

	protected void onPostExecute(Long result) {
	}
}
