package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import java.util.Locale;

public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener, RecognitionListener {

	private View mAddStyleButton;
	private ViewGroup mAddStyleGroup;
	private int mComCode;
	private int mComStage;
	private CardDatabase mDatabase;
	private EditText mEditText;
	private EditText[] mFieldEdits;
	private int mNextTransitionEnter;
	private int mNextTransitionExit;
	private CardNode mNode;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private int mRestoreIdx;
	private int mSelEnd;
	private int mSelStart;
	private int mSelectionEnd;
	private int mSelectionStart;
	private ImageButton mTitleImage;
	private boolean mInEditMode;
	private int mSelIdx;
	private boolean mIsLatexInsertText;
	final Handler mHandler;
	private int mBottomExtraGroupVisibleId;
	private boolean[] mSurroundingStyles;
	private boolean[] mIsStyleBoundary;
	private View[] mStyleButtons;

	// Finds (and optionally selects) the word around the cursor of the given field;
	// with asFileName set, dots and dashes belong to the word and a known file extension is included
	private String getWordUnderCursor(int fieldIdx, boolean selectWord, String skipText, boolean keepCursorAtEnd,
			boolean asFileName) {
		int extIdx = 0;
		this.mSelStart = 0;
		this.mSelEnd = 0;
		String word = "";
		if (fieldIdx >= 0) {
			String fieldText = mFieldEdits[fieldIdx].getText().toString();
			if (!mFieldEdits[fieldIdx].hasSelection()) {
				String delimiters;
				if (asFileName) {
					delimiters = " \n,;[]!?+~\\\"'";
				} else {
					delimiters = " \n,;.:-()[]!?+~/\\\"'";
				}
				int cursor = mFieldEdits[fieldIdx].getSelectionStart();
				int wordEnd;
				int wordStart;
				do {
					String text = mFieldEdits[fieldIdx].getText().toString();
					wordEnd = text.length();
					wordStart = 0;
					for (int d = 0; d < delimiters.length(); d++) {
						// lastIndexOf with cursor - 1 = -1 returns -1, so a cursor at 0 starts the
						// word at 0; e.g. "ab cd.txt" at cursor 4 gives "cd", or "cd.txt" in file
						// name mode.
						wordStart = Math.max(wordStart, text.lastIndexOf(delimiters.charAt(d), cursor - 1) + 1);
						int indexOf = text.indexOf(delimiters.charAt(d), cursor);
						if (indexOf >= 0) {
							wordEnd = Math.min(wordEnd, indexOf);
						}
					}
					if (wordStart >= 0 && wordEnd >= 0 && wordStart <= wordEnd) {
						word = text.substring(wordStart, wordEnd);
					} else {
						word = "";
					}
					// step back to the previous word while the found word matches the text to skip
					if (skipText.length() > 1 && word.equals(skipText.substring(1)) && wordStart > 0) {
						cursor = wordStart - 1;
					}
				} while (skipText.length() > 1 && word.equals(skipText.substring(1)) && wordStart > 0);
				// With keepCursorAtEnd and the cursor already at the word's end, the cursor stays
				// there and nothing is selected.
				if (selectWord && (!keepCursorAtEnd || wordEnd != cursor)) {
					mFieldEdits[fieldIdx].setSelection(wordStart, wordEnd);
					this.mSelStart = wordStart;
					this.mSelEnd = wordEnd;
					this.mSelIdx = fieldIdx;
				} else {
					mFieldEdits[fieldIdx].setSelection(wordEnd);
					this.mSelStart = wordEnd;
					this.mSelEnd = wordEnd;
					this.mSelIdx = fieldIdx;
				}
			} else {
				this.mSelStart = mFieldEdits[fieldIdx].getSelectionStart();
				this.mSelEnd = mFieldEdits[fieldIdx].getSelectionEnd();
				// Clamped so that 0 <= start <= end <= text length before substring.
				int start = this.mSelStart = Math.min(Math.max(0, this.mSelStart), fieldText.length());
				int end = this.mSelEnd = Math.min(Math.max(this.mSelEnd, start), fieldText.length());
				this.mSelIdx = fieldIdx;
				word = fieldText.substring(this.mSelStart, end);
			}
			if (!word.isEmpty() && asFileName) {
				String[] extensions = Constants.FILETYPE_EXTENSIONS[9].split("-");
				String text = mFieldEdits[fieldIdx].getText().toString();
				if (Tools.contains(extensions, word.toLowerCase(Locale.US))) {
					int start = this.mSelStart;
					// A word that is itself a listed extension right after a dot: put the cursor
					// before the dot and search again, now selecting the word.
					if (start > 1 && text.charAt(start - 1) == '.') {
						mEditText.setSelection(this.mSelStart - 1);
						return getWordUnderCursor(fieldIdx, true, skipText, false, true);
					}
				}
				int count = extensions.length;
				for (; extIdx < count; extIdx++) {
					String extension = "." + extensions[extIdx];
					// Checked first so the substring below cannot run past the text.
					if (text.length() >= this.mSelEnd + extension.length()) {
						int end = this.mSelEnd;
						// The text is lowercased but the list entry is not, so only lowercase
						// entries can match; e.g. "notes" followed by ".TXT" matches an entry
						// "txt".
						if (text.substring(end, extension.length() + end).toLowerCase(Locale.US).equals(extension)) {
							int newEnd = this.mSelEnd += extension.length();
							mFieldEdits[fieldIdx].setSelection(this.mSelStart, newEnd);
							return text.substring(this.mSelStart, this.mSelEnd);
						}
					}
				}
			}
		}
		return word;
	}

	private String prepareSearchCards(int fieldIdx, boolean lookup, int direction, boolean isLongClick) {
		String wordUnderCursor;
		if (fieldIdx >= 0) {
			wordUnderCursor = getWordUnderCursor(fieldIdx, false, "", false);
		} else {
			wordUnderCursor = "";
		}
		// An empty word leaves the stored lookup or search text unchanged.
		if (!wordUnderCursor.isEmpty()) {
			if (lookup) {
				Settings.setLookupText(wordUnderCursor);
			} else {
				Settings.setSearchText(wordUnderCursor);
			}
		}
		if (lookup) {
			mComCode = 55;
			Tools.logLineNumber("CardEditPage");
			Intent intent = new Intent(this, _LookupPage.class);
			Tools.sLastRegExFound = null;
			intent.putExtra("nodeName", mNode.getFullName());
			intent.putExtra("fieldIdx", fieldIdx);
			intent.putExtra("directDirection", direction);
			intent.putExtra("isLongClick", isLongClick);
			startActivityForResultEx(intent, 7, 44);
		} else {
			Tools.logLineNumber("CardEditPage");
			mInEditMode = _ItemListPage.mInEditMode;
			Intent intent = new Intent(this, _ItemListPage.class);
			intent.putExtra("showLastMode", 9);
			intent.putExtra("nodePath", mNode.getFullNameElements());
			intent.putExtra("filterText", "_id IN (-1)");
			intent.putExtra("inText", "");
			intent.putExtra("searchText", "");
			intent.putExtra("restoreIdx", mDatabase.getRestoreIdx());
			intent.putExtra("fromCardEdit", true);
			startActivityForResultEx(intent, 5, 44);
		}
		return wordUnderCursor;
	}

	private void startActivityForResultEx(Intent intent, int requestCode, int transition) {
		Tools.logProg("CardEditPage.startActForEx, AR:" + requestCode);
		Tools.getTransitions(transition);
		mNextTransitionExit = Tools.sNextExit;
		mNextTransitionEnter = Tools.sNextEnter;
		startActivityForResult(intent, requestCode);
		// Android applies this only if it is called right after startActivityForResult.
		overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
	}

	private void prepareTextBlocks(int blockIdx, int columns) {
		mComCode = 57;
		mComStage = 0;
		// The -1 limit keeps trailing empty blocks; a stored "" splits to one block, and appending
		// three separators raises it to four.
		String[] blocks = Settings.sInsertTexts.split("cxg", -1);
		if (blocks.length < 4) {
			Settings.setInsertTexts(Settings.sInsertTexts + "cxgcxgcxg");
			blocks = Settings.sInsertTexts.split("cxg", -1);
		}
		int blockCount = blocks.length;
		String empty = "";
		if (blockCount < 6) {
			if (blocks.length < 5) {
				blocks = Tools.appendStrings(blocks, "");
			}
			blocks = Tools.appendStrings(blocks,
					Tools.concatStrings(getResources().getStringArray(R.array.annotate_icon_entries), "</]"));
		}
		// merge the second and third block into the first one
		if (!blocks[1].isEmpty()) {
			// The second and third blocks are folded into the first, then all blocks are stored
			// again.
			blocks[0] = blocks[0] + "\n" + blocks[1];
			blocks[1] = "";
		}
		if (!blocks[2].isEmpty()) {
			blocks[0] = blocks[0] + "\n" + blocks[2];
			blocks[2] = "";
		}
		Settings.setInsertTexts(Tools.concatStrings(blocks, "cxg"));
		this.mSelIdx = blockIdx;
		// Blocks below 6 get the localized edit entry as their last item; any other index yields
		// one empty entry.
		String[] entries = (blockIdx < 6 ? blocks[blockIdx] + "</]" + getString(R.string.edit_insert_texts) : empty)
				.split("</]", -1);
		setEditTextStartEnd(-1);
		mIsLatexInsertText = blockIdx == 3;
		// Blocks 2 and 4 show the fixed table or list entries instead of stored text, and
		// mComStage records which.
		if (blockIdx == 2 || blockIdx == 4) {
			mComStage = blockIdx;
			entries = blockIdx == 2 ? Constants.TABLE_ENTRIES : Constants.LIST_ENTRIES;
		}
		// Column count follows the entry count, e.g. 15 entries give 2 columns and 25 give 3.
		if (columns == -1) {
			if (entries.length < 11) {
				columns = 1;
			} else if (entries.length < 21) {
				columns = 2;
			} else {
				columns = 3;
			}
		}
		CharSequence[] sequences = new CharSequence[entries.length];
		for (int idx = entries.length - 1; idx >= 0; idx--) {
			SpannableStringBuilder builder = new SpannableStringBuilder(entries[idx]);
			int entryLength = entries[idx].length();
			float columnFactor = 0.8F;
			float size = 1.0F;
			float lengthFactor = entryLength < 3 ? 1.7F
					: entryLength < 5 ? 1.2F
							: entryLength < 9 ? 1.0F : entryLength < 13 ? 0.9F : entryLength < 20 ? 0.8F : 0.7F;
			if (columns != 1) {
				if (columns == 2) {
					columnFactor = 1.0F;
				} else if (columns == 3) {
					columnFactor = 0.9F;
				}
				// A single column keeps size 1.0; otherwise a 2-character entry in 3 columns gets
				// 1.7 * 0.9 = 1.53.
				size = lengthFactor * columnFactor;
			}
			if (entries[idx].length() < 3) {
				// 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
				builder.setSpan(new RelativeSizeSpan(size), 0, entryLength, 33);
			}
			if (columns > 1) {
				builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, entryLength, 33);
			}
			sequences[idx] = builder;
		}
		Alerts.showTablePicker(mContext, mOnDismissListener, "", 0, sequences, columns, 0, 0, 0);
	}

	private void tapFieldName(int fieldIdx) {
		this.mSelIdx = fieldIdx;
		mComCode = 1600;
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.change_number_of_fields));
		builder.append("\n");
		builder.append(getString(R.string.change_field_name));
		boolean hasSelection = mFieldEdits[fieldIdx].hasSelection();
		Spannable text = mFieldEdits[fieldIdx].getText();
		String fieldText = text.toString();
		ImageSpan[] spans = text.getSpans(0, fieldText.length(), ImageSpan.class);
		if (!fieldText.equals(mDatabase.cardForCopyPaste.fields[fieldIdx])) {
			builder.append("\n");
			builder.append(getString(R.string.replace_with_buffer_menu));
		}
		if (!mDatabase.cardForCopyPaste.fields[fieldIdx].equals("")) {
			builder.append("\n");
			builder.append(getString(R.string.insert_buffer_menu));
		}
		if (!fieldText.equals(mDatabase.cardsForRestore[mRestoreIdx].fields[fieldIdx])) {
			builder.append("\n");
			builder.append(getString(R.string.revert_changes_menu));
		}
		if (hasSelection) {
			builder.append("\n");
			builder.append(getString(R.string.copy_button));
			builder.append("\n");
			builder.append(getString(R.string.cut_button));
			builder.append("\n");
			builder.append(getString(R.string.delete_button));
		} else {
			builder.append("\n");
			builder.append(getString(R.string.copy_field_button));
			builder.append("\n");
			builder.append(getString(R.string.cut_field_button));
			builder.append("\n");
			builder.append(getString(R.string.delete_field_button));
		}
		if (Tools.hasChangeMarks(fieldText)) {
			builder.append("\n");
			builder.append(getString(R.string.accept_change_marks_menu));
			builder.append("\n");
			builder.append(getString(R.string.discard_change_marks_menu));
		}
		builder.append("\n");
		if (mNode.getStickyFields()[fieldIdx].length() > 0) {
			builder.append("Disable Sticky Field\nUpdate Sticky Field");
		} else {
			builder.append("Enable Sticky Field");
		}
		if (fieldIdx == 4 && (mNode.mWizMod == 3 || mNode.mWizMod == 4 || mNode.hasWordType())) {
			builder.append("\n");
			builder.append(getString(R.string.change_word_type_feature_menu));
		}
		// The options are joined and split on newlines, so no label may hold one; the sticky
		// literal above yields two options. Options appear conditionally, so an option's position
		// depends on the field's state.
		Alerts.selectionDialog(mContext, mOnDismissListener, 0, builder.toString().split("\n"));
	}

	private void tapFieldEdit(int fieldIdx) {
		Drawable[] compoundDrawables = mFieldEdits[fieldIdx].getCompoundDrawables();
		this.mSelIdx = fieldIdx;
		// tap on the right-hand drawable of the field
		if (Tools.sDownRawX > mFieldEdits[fieldIdx].getWidth() - mTitleImage.getWidth()
				&& Math.abs(mFieldEdits[fieldIdx].getHeight() / 2 - Tools.sDownRawY) < mTitleImage.getHeight() / 2
				&& compoundDrawables != null && compoundDrawables.length >= 4 && compoundDrawables[2] != null) {
			mComCode = 304;
			mComStage = 1;
			// Runs the drawable command directly, with no dialog.
			onDismiss(null);
		} else {
			// Styles are read 200 ms after the tap, once the field has handled it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_CardEditPage.this.updateSurroundingStyles();
					boolean[] styles = _CardEditPage.this.mSurroundingStyles;
					boolean anyStyle = false;
					for (boolean style : styles) {
						anyStyle |= style;
					}
					Settings.sLastClickTime = 0L;
					// open the style bar when the cursor is inside a styled section
					if (anyStyle && (_CardEditPage.this.mAddStyleGroup == null
							|| _CardEditPage.this.mAddStyleGroup.getVisibility() == 8)
							&& _CardEditPage.this.mBottomExtraGroupVisibleId == 0) {
						_CardEditPage page = _CardEditPage.this;
						page.onClick(page.mAddStyleButton);
					}
				}
			}, 200L);
		}
	}

	/**
	 * Marks which styles enclose the cursor of the focused field, from spans in preview mode or
	 * from text tags otherwise, and highlights their buttons.
	 */
	private void updateSurroundingStyles() {
		if (getCurrentFocus() instanceof EditText) {
			int selectionStart = (mEditText = (EditText) getCurrentFocus()).getSelectionStart();
			boolean isCursor = selectionStart == mEditText.getSelectionEnd();
			Editable text = mEditText.getText();
			if (Settings.sPreviewFormat) {
				for (int styleIdx = 0; styleIdx <= 9; styleIdx++) {
					this.mSurroundingStyles[styleIdx] = false;
					mIsStyleBoundary[styleIdx] = false;
					if (mAddStyleGroup != null) {
						mStyleButtons[styleIdx].setBackgroundResource(R.drawable.bottom_button);
					}
				}
				for (CharacterStyle style : text.getSpans(selectionStart, selectionStart, CharacterStyle.class)) {
					// skip composing spans
					if ((text.getSpanFlags(style) & 0x100) == 0) {
						boolean isStyleSpan = style instanceof StyleSpan;
						int styleIdx = 2;
						if (isStyleSpan) {
							StyleSpan span = (StyleSpan) style;
							// 1 and 2 are Typeface.BOLD and ITALIC; other StyleSpan styles are not
							// counted.
							if (span.getStyle() == 1) {
								styleIdx = 0;
							} else if (span.getStyle() == 2) {
								styleIdx = 1;
							} else {
								styleIdx = -1;
							}
						} else if (style instanceof RelativeSizeSpan) {
							RelativeSizeSpan span = (RelativeSizeSpan) style;
							// Enlarged text maps to 2 and other sizes to 3, but a factor of
							// exactly 0.89 is not counted.
							if (!(span.getSizeChange() > 1.0F)) {
								styleIdx = span.getSizeChange() != 0.89F ? 3 : -1;
							}
						} else if (style instanceof SuperscriptSpan) {
							styleIdx = 4;
						} else if (style instanceof SubscriptSpan) {
							styleIdx = 5;
						} else if (style instanceof UnderlineSpan) {
							styleIdx = 6;
						} else if (style instanceof StrikethroughSpan) {
							styleIdx = 7;
						} else if (style instanceof BackgroundColorSpan) {
							styleIdx = 8;
						} else if (style instanceof ForegroundColorSpan
								&& ((ForegroundColorSpan) style).getForegroundColor() != -16777215) {
							styleIdx = 9;
						} else {
							styleIdx = -1;
						}
						if (styleIdx > -1) {
							this.mSurroundingStyles[styleIdx] = true;
							// cursor on a span boundary that typed text would not extend
							if (isCursor && (text.getSpanStart(style) == selectionStart
									&& (text.getSpanFlags(style) & 0x30) == 32
									|| text.getSpanEnd(style) == selectionStart && (text.getSpanFlags(style) & 3) == 1)) {
								this.mSurroundingStyles[styleIdx] = false;
								mIsStyleBoundary[styleIdx] = true;
							} else if (mAddStyleGroup != null) {
								mStyleButtons[styleIdx].setBackgroundResource(R.drawable.bottom_button_accent);
							}
						}
					}
				}
			} else {
				String plainText = mEditText.getText().toString();
				this.mSelectionStart = mEditText.getSelectionStart();
				this.mSelectionEnd = mEditText.getSelectionEnd();
				int length = plainText.length();
				Tools.setEditStyleCore();
				for (int styleIdx = 0; styleIdx < Constants.EDIT_STYLES.length; styleIdx++) {
					// Each entry holds the opening and closing tag separated by "°°".
					String[] tags = Tools.EDIT_STYLES_CORE[styleIdx].split("\u00b0\u00b0");
					int openLength = tags[0].length();
					tags[1].length();
					int lastOpen;
					if (this.mSelectionStart >= openLength) {
						lastOpen = plainText.lastIndexOf(tags[0], this.mSelectionStart - openLength);
					} else {
						lastOpen = -1;
					}
					int lastClose = this.mSelectionStart >= openLength
							? plainText.lastIndexOf(tags[1], this.mSelectionStart - openLength) : -1;
					int searchFrom = this.mSelectionEnd;
					int lastIdx = length - 1;
					int nextOpen;
					if (searchFrom < lastIdx) {
						searchFrom++;
						nextOpen = plainText.indexOf(tags[0], searchFrom);
					} else {
						// A missing next opening tag counts as one at the text's end, so any later
						// closing tag still encloses the selection.
						nextOpen = length;
					}
					if (nextOpen < 0) {
						nextOpen = length;
					}
					int nextClose;
					if (this.mSelectionEnd < lastIdx) {
						nextClose = plainText.indexOf(tags[1], this.mSelectionEnd);
					} else {
						nextClose = -1;
					}
					int baseStyle = getBaseStyle(styleIdx);
					boolean isVariant = styleIdx != baseStyle;
					// the selection is enclosed by an opening and a closing tag of this style
					boolean inside;
					// Inside means the last tag before the selection opens and the next tag after
					// it closes.
					if (lastOpen >= 0 && lastClose < lastOpen && nextClose >= 0 && nextOpen > nextClose) {
						inside = true;
					} else {
						inside = false;
					}
					if (isVariant) {
						int afterOpen = lastOpen + tags[0].length();
						if (afterOpen < plainText.length() - 4) {
							// These variants also need a '%' at a fixed offset after the opening
							// tag.
							if (styleIdx == 10) {
								inside &= plainText.charAt(afterOpen + 4) == '%';
							}
							if (styleIdx == 11) {
								inside &= plainText.charAt(afterOpen + 3) == '%';
							}
							if (styleIdx == 13) {
								inside &= plainText.charAt(afterOpen + 4) == '%';
							}
							if (styleIdx == 14) {
								inside &= plainText.charAt(afterOpen + 3) == '%';
							}
						}
						// Variants only OR into their base entry while the base assigns it
						// outright, so a variant is only kept if the loop reaches its base before
						// it.
						this.mSurroundingStyles[baseStyle] = inside || this.mSurroundingStyles[baseStyle];
					} else {
						this.mSurroundingStyles[baseStyle] = inside;
					}
					if (mAddStyleGroup != null) {
						mStyleButtons[baseStyle]
								.setBackgroundResource(this.mSurroundingStyles[baseStyle]
										? R.drawable.bottom_button_accent : R.drawable.bottom_button);
					}
				}
			}
		}
	}
}
