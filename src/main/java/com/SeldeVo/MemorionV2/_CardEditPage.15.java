package com.SeldeVo.MemorionV2;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener, RecognitionListener {

	private void finishOrSwitchCard (int result) {
		finishOrSwitchCard(result, true);
	}
	
	/**
	 * Only RESULT_CANCELED skips setResult. With mNavigateDirection 0, or with no cursor, the page
	 * finishes; otherwise it animates to a neighbouring row of the filtered list.
	 */
	private void finishOrSwitchCard (int result, boolean finish) {
		if (result != Activity.RESULT_CANCELED)
			setResult(result, getIntent());
		Settings.setLatestShareTargetPath(mCard.itemPath + "/");
		if (mNavigateDirection > 0)
			if (mNavigateDirection == 3) {
				// Delay in ms before the slide-out animation starts.
				final int STAY = 100; 
				mHandler.postDelayed(new Runnable() { public void run() {
					if (mShiftOutToLeft == null)
						initAnimations();
					mScrollView.startAnimation(mShiftOutToLeftNew);
					mNavigateDirection = 0;
				}}, STAY);
			}
			else {
				if (mCursor != null)
					mCursor.close();
				mCursor = mDatabase.queryCursor(false, false, 
						"FlashCards", new String[] { "_id" }, 
						mFilterText, null, null, null, mOrderBy, null);
				mFilterMaxPos = mCursor.getCount();
				// The position is clamped to the last row. With an empty result it becomes -1, and
				// moveToPosition below then fails, so nothing is animated.
				mFilterPos = Math.min(mFilterPos, mFilterMaxPos-1); // sicher ist sicher
				if (mShiftOutToLeft == null)
					initAnimations();
				if (mCursor.moveToPosition(mFilterPos) && (mFilterMaxPos > 0)) {
					// This branch runs unless expert mode is on and the row at mFilterPos still
					// holds the edited card.
					if ( ! ((mCursor.getInt(0) == mCardIdx) && Settings.isExpertMode)) {
						mCursor.moveToFirst();
						int i;
						// The loop looks for the edited card only among the rows before
						// mFilterPos. If it is not found, i becomes -1.
						for (i=0; i<mFilterPos; ++i)
							if (mCursor.getInt(0) == mCardIdx)
								break;
							else
								mCursor.moveToNext();
						if (i == mFilterPos)
							i = -1;
						// Direction 1 steps back and direction 2 steps forward. The position moves
						// only when the card was found before mFilterPos, and it is clamped to the
						// valid rows either way.
						if (mNavigateDirection == 1) {
							if (i != -1)
								--mFilterPos;
							mFilterPos = Math.max(mFilterPos, 0);
							mScrollView.startAnimation(mShiftOutToRight);
						}
						else if (mNavigateDirection == 2) {
							if (i != -1)
								++mFilterPos;
							mFilterPos = Math.min(mFilterPos, mFilterMaxPos-1);
							mScrollView.startAnimation(mShiftOutToLeft);
						}
					}
					else {
						// In expert mode the arrow at a list edge is dropped. For example,
						// stepping back from row 0 gives -1 and clears the left icon.
						mCardSwitchLeftId  = R.drawable.ic_button_prev;
						mCardSwitchRightId = R.drawable.ic_button_next;
						if (mNavigateDirection == 1) {
							--mFilterPos;
							if (mFilterPos >= 0)
								mScrollView.startAnimation(mShiftOutToRight);
							else
								mCardSwitchLeftId  = 0;
						}
						else if (mNavigateDirection == 2) {
							++mFilterPos;
							if (mFilterPos < mFilterMaxPos)
								mScrollView.startAnimation(mShiftOutToLeft);
							else
								mCardSwitchRightId = 0;
						}
						mCardSwitchButton.setCompoundDrawablesWithIntrinsicBounds(mCardSwitchLeftId, 0, mCardSwitchRightId, 0);
						// The switch button is hidden when neither arrow remains, or for a new
						// card.
						mCardSwitchButton.setVisibility(((mCardSwitchLeftId == 0) && (mCardSwitchRightId == 0)) || mIsNewCard ? View.GONE : View.VISIBLE);
					}
				}
			}	
		if ((mCursor == null) || (mNavigateDirection == 0)) {
			mDatabase.decRestoreIdx();
			if (mIsPlayCard)
				Alerts.longToast(mContext, R.string.info_edit_will_have_effect_later);
			Settings.setLatestShareTargetPath(mCard.itemPath + "/");
			if (finish)
				finish();
		}
		mNavigateDirection = 0;
	}

	private void startConjugatePage(boolean isBatchConjugate) {
		Tools.logLineNumber("CardEditPage");
		Class<?> nextPage = _ConjugatorPage.class;
		Intent intent = new Intent(this, nextPage);
		String verb = Html.fromHtml(mFieldEdits[1].getText().toString()).toString();
		// Non-greedy removal of {...}, (...) and [...] groups. For example, "go (went) [irr]"
		// becomes "go  ".
		verb = verb.replaceAll("(\\{.+?\\}|\\(.+?\\)|\\[.+?\\])", "");
		// Only the part before the first comma, semicolon or newline is kept. For example, "run,
		// ran" gives "run".
		verb = verb.split(",")[0].split(";")[0].split("\n")[0];
		// A selection overrides the cleaned verb. It is cut from the raw field text, without HTML
		// or bracket stripping.
		if (mFieldEdits[1].getSelectionStart() != mFieldEdits[1].getSelectionEnd())
			verb = mFieldEdits[1].getText().toString().substring(mFieldEdits[1].getSelectionStart(), mFieldEdits[1].getSelectionEnd());
		String lang2 = mNode.getLanguage2();
		intent.putExtra("verb", lang2.equals("Arabic (Ar)") ? Tools.transliterateForArabic(verb) : verb);
		intent.putExtra("language", lang2);
		if (mNode.isMappingWithVerb()) {
			// Verb mapping needs language 1 equal to language 2, a language 3 that is set and
			// differs from language 1, and a non-empty third field.
			if ( ! mNode.getLanguage1().equals(lang2)
					|| mNode.getLanguage3().isEmpty()
					|| mNode.getLanguage3().equals(mNode.getLanguage1())
					|| mFieldEdits[2].getText().toString().isEmpty()	) {
					Alerts.oneButton(mContext, R.string.warn_verb_form_requirements_missed);
					return;
				}
			intent.putExtra("translation", mFieldEdits[2].getText().toString());
			intent.putExtra("translationLanguage", mNode.getLanguage3());
		} else {
			intent.putExtra("translation", mFieldEdits[0].getText().toString());
			intent.putExtra("translationLanguage", mNode.getLanguage1());			
		}
		intent.putExtra("nodeFullPath", mNode.getFullName());
		intent.putExtra("batchConjugate", isBatchConjugate);
		startActivityForResult(intent, 10);
	}
	

	/**
	 * Returns false only when a list item is requested inside a table line, which is a line
	 * containing "|".
	 */
	private boolean moveCursorToNextLineAndCheckIfOutsideTable(boolean isForListItem) {
		mEditText = (EditText) getCurrentFocus();
		String text = mEditText.getText().toString();
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		if (start == end) {
			end = text.indexOf("\n", start);
			if (end == -1) {
				end = text.length();
				if (end > 0)
					mEditText.getEditableText().append("\n");
			}
			if (isForListItem) {
				// The line starts after the previous newline. When there is none, -1 + 1 gives 0.
				String line = text.substring(text.lastIndexOf("\n", start-1) + 1, end);
				if (line.contains("|")) {
					Alerts.oneButton(mContext, R.string.warn_cannot_create_table_within_table);
					return false;
				}
			}
			// text is the snapshot taken before the newline append, so this clamp uses the old
			// length.
			mEditText.setSelection(Math.min(end+1, text.length()));
		}
		return true;
	}
	
	
	private char moveCursorToEOLAndReturnType () {
		mEditText = (EditText) getCurrentFocus();
		String text = mEditText.getText().toString();
		int len = text.length();
		int posEOL = mEditText.getSelectionStart();
		int pos = posEOL;
		while ((pos > 0) && (text.charAt(pos-1) != '\n'))
			--pos;
		char ret = ' ';
		String next = text.substring(pos);
		if (next.matches("(?s)(\\*|\u2684|[1aAiI]\\.) .*"))
			ret = text.charAt(pos);
		else if (pos > 0) {
			int prevEOL = pos-1;
			while ((pos > 0) && (text.charAt(pos-1) != '\n'))
				--pos;
			next = text.substring(pos);
			if (next.matches("(?s)(\\*|\u2684|[1aAiI]\\.) .*")) {
				ret = text.charAt(pos);
				posEOL = prevEOL;
			}
		}
		while ((posEOL < len) && (text.charAt(posEOL) != '\n'))
			++posEOL;
		mEditText.setSelection(posEOL);
		return ret;

	}
	
	private String extractTableConfig() {
		mEditText = (EditText) getCurrentFocus();
		String curr = mEditText.getText().toString();
		int start = curr.length();
		start = mEditText.getSelectionStart();
		while ((start > 0) && (curr.charAt(start-1) != '\n'))
			--start;
		// For a line "##[3,l]\n" starting at 0, the selection goes to 2 (the '[') and "3,l" is
		// returned. The ']' must come before a newline on the same line.
		if (curr.substring(start).startsWith("##[")) {
			int stop  = curr.indexOf(']', start);
			int nl    = curr.indexOf('\n', start);
			if ((stop > 0) && (nl > stop)) {
				mEditText.setSelection(start + 3-1);
				return curr.substring(start + 3-1 + 1, stop);
			}
		}
		else if (curr.substring(start).startsWith("##")) {
			// A bare "##" puts the cursor after it and returns "". Any other line returns null.
			mEditText.setSelection(start + 2-1 + 1);
			return "";
		}
		return null;
	}

	/**
	 * Counterpart of extractTableConfig. With the cursor on '[', the old "[...]" up to ']' is
	 * replaced, and an empty config removes it. Otherwise the config is inserted at the cursor.
	 */
	private void insertTableConfig(String config) {
		mEditText = (EditText) getCurrentFocus();
		String curr = mEditText.getText().toString();
		// -2 shows up in the log if reading the selection throws.
		int start = -2;
		try {
			int selStart = mEditText.getSelectionStart();
			if ( ! config.isEmpty())
				config = "[" + config + "]";
			start = selStart;
			int stop = start;
			if (start < curr.length() && curr.charAt(start) == '[')
				stop = curr.indexOf(']', start) + 1;
			mEditText.getEditableText().replace(start, stop, config);
		}
		catch (Exception e) {
			Tools.logProg("curr: " + curr);
			Tools.logProg("config: " + config);
			Tools.logProg("start: " + start);
			Tools.handleException(mContext, mHandler, e);
		}
	}	
	
	/**
	 * The three arrays are parallel. Only the first condition that matches the whole text is
	 * applied, and its replacement follows Matcher group syntax such as $1.
	 */
	private boolean convertListIntoStandard (String[] conditions, String[] find, String[] replace) {
		String text = mEditText.getText().toString();
		for (int i=0; i<conditions.length; ++i)
			if (text.matches(conditions[i])) {
				Pattern p = Pattern.compile(find[i]);
				Matcher m = p.matcher(text);
				StringBuffer sb = new StringBuffer();
				while (m.find())
					m.appendReplacement(sb, replace[i]);
				m.appendTail(sb);
				mEditText.setText(sb);
				return true;
			}
		return false;
	}

	
	private void startTextBlockInsert (String text, boolean isLatex) {
		// The undo state is saved before the text changes.
		addCurrentToUndoList();
		Alerts.sTextResult = text;
		setEditTextStartEnd();
		if (mEditText != null) {
			mIsLatexInsertText = isLatex;
			mComCode  = 57;
			mComStage = 1;
			// Calls the dismiss handler directly, so stage 1 of command 57 runs as if a dialog had
			// closed.
			onDismiss(null);
		}
		else
			Alerts.shortToast(mContext, "Cursor not in edit field");
	
	}
	
	private void setEditTextStartEnd () {
		setEditTextStartEnd(-1);
	}
	
	private void setEditTextStartEnd (int pos) {
		mEditText = pos == -1 ? (EditText) getCurrentFocus() : mFieldEdits[pos];
		if (mEditText != null) {
			mSelectionStart = mEditText.getSelectionStart();	
			mSelectionEnd = mEditText.getSelectionEnd();
			int textLen = mEditText.getText().length();
			// Selection positions can be -1 and can be outside the text. They are clamped to [0,
			// length] with end >= start. For example, -1/-1 on length 5 gives 0/0.
			mSelectionStart = Math.min(Math.max(0, mSelectionStart), textLen);
			mSelectionEnd   = Math.min(Math.max(mSelectionEnd, mSelectionStart), textLen);
		}
	}
	
	private void makeSelectionPhrase() {
		int start = mFieldEdits[mSelIdx].getSelectionStart();
		int end   = mFieldEdits[mSelIdx].getSelectionEnd();
		// At least two characters must be selected.
		if ((end - start) > 1) {
			String text = mFieldEdits[mSelIdx].getText().toString().substring(start, end).trim();
			Locale loc = _ItemListPage.getLanguageLocale(getLanguageVoice(mSelIdx));
			if (loc == null)
				loc = Locale.US;
			// The first letter is uppercased with the field's voice locale, or US, and a period is
			// appended. For example, "hello world" becomes "Hello world.".
			String first = text.substring(0, 1).toUpperCase(loc);
			text = first + text.substring(1) + ".";
			String html = addSpacesIfNeeded(mFieldEdits[mSelIdx].getText().toString(), text, start, end); 
			mFieldEdits[mSelIdx].getText().replace(start, end, html);
			mFieldEdits[mSelIdx].setSelection(start, start + html.length());
			// Wizard mode 3 (first two fields) or 4 (first three) adds the "S" flag to field 4
			// once.
			if ((mNode.getWizMod() == 3 && mSelIdx < 2) || (mNode.getWizMod() == 4 && mSelIdx < 3)) {
				if ( ! mFieldEdits[4].getText().toString().contains("S"))
					mFieldEdits[4].setText(mFieldEdits[4].getText().insert(0, "S"));
			}
		} 
		else      
			Alerts.shortToast (mContext, "Nothing selected, no phrase conversion..");
	}
	
	private String addSpacesIfNeeded (String text, String html, int start, int end) {
		// A space is prepended when the selection directly follows a non-space, non-newline
		// character.
		if ((start > 0) && (text.charAt(start-1) != ' ') && (text.charAt(start-1) != '\n'))
			html = " " + html;
		if ((end < text.length()-1) && (text.charAt(end+1) != ' ') && (text.charAt(end+1) != '\n')
				&& (text.charAt(end+1) != '.') && (text.charAt(end+1) != ',')
				&& (text.charAt(end+1) != ':') && (text.charAt(end+1) != ';'))
			html = html + " ";
		return html;
	}
	
	private int getFocusedIdx () {
		View focus = getCurrentFocus();
		// View tags are 1-based, so this returns the 0-based field index, or -1 when nothing is
		// focused or the focused view has no tag.
		return (focus != null) && (focus.getTag() != null) ? ((Integer) focus.getTag()).intValue()-1 : -1;
	}

	private void comMoreMenu () {
		// The enriched menu texts are built once and then reused.
		if (MORE_TEXTS == null) {
			MORE_TEXTS = getResources().getTextArray(R.array.more_items_edit);
			for (int i=0; i<MORE_TEXTS.length; ++i)
				MORE_TEXTS[i] = Tools.enrichText(mContext, MORE_TEXTS[i], false);
		}
		switch (mComStage) {
			case 0:
				ArrayList<CharSequence> contentList = new ArrayList<>();
				contentList.add(MORE_TEXTS[16]);
				if (Settings.notExpertMode) {
					contentList.add(MORE_TEXTS[0]);
					contentList.add(MORE_TEXTS[17]);
					contentList.add(MORE_TEXTS[11]);
					contentList.add(MORE_TEXTS[12]);
					contentList.add(MORE_TEXTS[2]);
					contentList.add(MORE_TEXTS[7]);
					if (Settings.sMoveCtxHelp)
						contentList.add(MORE_TEXTS[13]);
					contentList.add(MORE_TEXTS[18]);
					contentList.add(MORE_TEXTS[10]);
				} 
				else {
					contentList.add(MORE_TEXTS[15]);
					if (Settings.sMoveCtxHelp)
						contentList.add(MORE_TEXTS[13]);
					contentList.add(MORE_TEXTS[18]);
					contentList.add(MORE_TEXTS[9]);
					contentList.add(MORE_TEXTS[10]);
				}
				contentList.add(MORE_TEXTS[1]);
				CharSequence[] content = new CharSequence[contentList.size()]; 
				for (int i=0; i<contentList.size(); ++i)
					content[i] = contentList.get(i);
			// mMtViewIds must follow the order of R.array.more_items_edit, because the chosen
			// index i below maps to mMtViewIds[i].
			mMtViewIds = new int[] { 
					R.id.text_blocks_button,
					R.id.buffer_button,
					R.id.swap_button,
					R.id.add_mmf_button,
					R.id.take_photo_button,
					R.id.record_audio_button,
					R.id.text_blocks_button,
					R.id.cloze_assistant_button,
					R.id.search_button,				
					R.id.config_button,
					R.id.prefs_button,				
					R.id.add_style_button,
					R.id.add_media_button,
					R.id.help_button,
					R.id.lookup_button,
					R.id.tip_button,
					R.id.faq_button,
					R.id.add_symbol_button,
					R.id.menu_help_button,
					};
				mComStage = 1;
				if (Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mTitlebar, 2, mEnableContextHelp, R.style.pull_down_animation);
				else
					Alerts.sAnimationId = R.style.more_menu_animation;
				Alerts.selectionDialog(mContext, mOnDismissListener, mEnableContextHelp ? getString(R.string.title_show_context_help_of) : "", content, false);
				Tools.rotateView(mMoreMenuButton, true, false);
				break;
			case 1:
				Tools.rotateView(mMoreMenuButton, false, false);
				if (Alerts.isPositive()) {
					String[] item = getResources().getStringArray(R.array.more_items_edit);
					for (int i=0; i<item.length; ++i)
						try {
							// The chosen item is found by suffix match against the raw array
							// strings.
							if (item[i].endsWith(Alerts.sTextResult.trim())) {
								onClick(mMtViewIds[i]);
								if (mEnableContextHelp)
									mComCode = 134;
								break;
							}
						} 
						catch (Exception e) {
							Tools.handleException(mContext, mHandler, e, "item: " + item[i], false);
						}
				}
				break;
		}
	}
	
	
	private void setStickyIcon (int idx, boolean on) {
		if (on)
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_button_sticky, 0);
		else if (Tools.sIsTablet)
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_button_non_sticky, 0);
		else
			mFieldEdits[idx].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	private Button mCardSwitchButton;
	
	
	private EditText mEditText;
	private ScrollView mScrollView;
	
	private int mSelectionStart;

	private CardDatabase mDatabase;
	
	private int mCardIdx;
	private CardNode mNode;
	private Card mCard;

	private int mComStage;
	private int mComCode;
	private EditText[] mFieldEdits;
	private int mSelectionEnd;
	private String mFilterText, mOrderBy;
	private int mFilterMaxPos;
	private int mFilterPos;	
	private int mNavigateDirection;
	private Cursor mCursor;
	private int mCardSwitchLeftId, mCardSwitchRightId;
	private ViewGroup mTitlebar;
	private boolean mEnableContextHelp;
	
	private boolean mIsNewCard;
	private boolean mIsPlayCard;
	private ImageButton mMoreMenuButton;
	private int mSelIdx;
	private boolean mIsLatexInsertText;
	final Handler mHandler;
	
	/* ++++++++++++++++++++++ animations ++++++++++++++++++++ */
	
	private Animation mShiftOutToLeftNew;
	private Animation mShiftOutToLeft;
	private Animation mShiftOutToRight;
	
	private CharSequence[] MORE_TEXTS;
	private int[] mMtViewIds;
}
