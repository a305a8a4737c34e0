package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edit page for one card and its family of peer cards. Every dialog it opens reports back through
 * onDismiss, which dispatches on mComCode and mComStage.
 */
public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener, RecognitionListener {

	/**
	 * Static, so the chosen fitness plot mode is shared by every instance of this page and kept
	 * while the process lives.
	 */
	private static int mFitPlotMode = 0;
	private ViewGroup mAddStyleGroup;
	ArrayList<Integer> mBgsAll;
	private Card mCard;
	private int mCardIdx;
	private String mChangeReport;
	ArrayList<Boolean> mChecksAll;
	private View mClozeAssistantButton;
	/**
	 * mComCode picks the dialog flow that onDismiss handles, and mComStage is the step within that
	 * flow. Both are set before a dialog opens, so the dismissal lands in the right branch.
	 */
	private int mComCode;
	private int mComStage;
	private CardDatabase mDatabase;
	ArrayList<Integer> mDependsAll;
	private boolean mDiscardAll;
	private ImageButton mDownButton;
	private EditText mEditText;
	private EditText[] mFieldEdits;
	private TextView[] mFieldLabels;
	private String mFileExt;
	private String mFileName;
	private String mFullName;
	private int mIconId;
	ArrayList<Integer> mIdxOfCards;
	/**
	 * Each row of the confirmation list maps to a code. 1000 to 1004 are card settings. A negative
	 * code is a whole card: -1 is this card and -2 onward are its peers. 0 to 7 is a field of this
	 * card, and 8 or more is field idx % 8 of peer idx / 8 - 1.
	 */
	ArrayList<Integer> mIdxs;
	ArrayList<Integer> mIdxsAll;
	private boolean mIsWizardGenerated;
	private String mJumpTitle;
	private String mNewText;
	private CardNode mNode;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private Button[] mPeerButtons;
	private int mRestoreIdx;
	private int mSelEnd;
	private int mSelStart;
	private int mSelectionEnd;
	private int mSelectionStart;
	ArrayList<CharSequence> mSeqs;
	ArrayList<CharSequence> mSeqsAll;
	private boolean mShowConfirmationDlg;
	private ImageButton mSimilarCardsButton;
	private Button mStartButton;
	/**
	 * Field texts of this card and its peers, 8 entries per card, with this card first. Card c
	 * starts at c * 8.
	 */
	private String[] mTargetChanged;
	private String[] mTargetChangedViaIdx;
	private int[] mTargetIdx;
	private int mTargetPos;
	private String[] mTargetUnchanged;
	private TextView mTitleView;
	private CardTopNode mTopNode;
	private ImageButton mUpButton;
	final int NUM_LINK_BUTTONS;
	private boolean mCardHasBeenRemoved;
	private boolean mStage1stTime;
	private int nFieldsToShow;
	private int mNavigateDirection;
	private boolean mInEditMode;
	private boolean mHasLongFields;
	private String mSearchPatternText;
	private Pattern mSearchPattern;
	private int[] mPeerLevels;
	private Card[] mPeerCards;
	private int mNumPeers;
	private int mNumTwins;
	private int mNumSiblings;
	/**
	 * Bits 8, 9 and 10 are set exactly while the answer mode, learning level or tags differ from
	 * the restore snapshot.
	 */
	private BitSet mCardChangeFlags;
	private int mPreviousCardIdx;
	private boolean mIsNewCard;
	private int mAutoClozeOperation;
	private int mAutoClozeIdx;
	private boolean mIsTotalFitness;
	private boolean mCommitThisCard;
	private int mPreviousIntResult;
	private String mPreviousTextResult;
	private int mSelIdx;
	private int mWebSearchIdx;
	private int mPhotoIdx;
	private int mAudioIdx;
	private boolean mDoInsertText;
	private boolean mNewClozeCardsAdded;
	private boolean mHasClozeAssistantChanges;
	private boolean mIsLatexInsertText;
	/**
	 * Tri-state. Null means the user has not yet been asked about a cloze card with an empty
	 * second field. True means delete the card, and false means keep it.
	 */
	private Boolean mDeleteClozeCardWithOutClozeIdx;
	private View mInitialContextHelpView;
	private int mContextHelpFlag;
	final Handler mHandler;
	/**
	 * While false, programmatic setText calls on the fields are not treated as user edits.
	 */
	private boolean mAllowOnTextListener;
	boolean mHasSearchResults;
	private int[] mSearchMarkPositions;

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			Tools.logProg("CardEditPage.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
			// a programmatic call counts as a positive answer
			if (dialog == null) {
				Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
			}

			switch (mComCode) {

			case 1: { // rename a media file and all references to it
				// Stage 1 takes the filename under the cursor. Stage 2 checks the new name. Stage
				// 3 renames the file and its references. Stage 10 restarts after an invalid name
				// when the user chooses to change it.
				int stage = mComStage;
				if (stage == 1) {
					if (mSelIdx >= 0) {
						getWordUnderCursor(mSelIdx, true, "", false, true);
						String fileName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						// The selection must be a single non-space token that ends in one of the
						// listed image, audio or video extensions.
						if (fileName.matches("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)")) {
							mComStage = 2;
							Alerts.editInputDialog(this, this, R.string.rename_file_button, R.string.rename_media_file_summary,
									fileName.replace("%20", " "), InputType.TYPE_CLASS_TEXT, true, 0, 0);
							break;
						}
						Alerts.shortToast(mContext, R.string.warn_select_a_filename_to_rename);
					}
				} else if (stage == 2) {
					mComStage = 3;
					if (Alerts.isPositive()) {
						// Names are stored with spaces written as %20, so the existence check uses
						// the encoded form.
						if (new File(mNode.getDataFolderFull(), Alerts.sTextResult.replace(" ", "%20")).exists()) {
							Alerts.twoButtons(this, this, R.string.warn_filename_exists, R.string.overwrite_button, R.string.cancel_button);
							break;
						}
						String oldName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						String extension = oldName.substring(oldName.lastIndexOf('.'));
						String newName = Alerts.sTextResult.replace(" ", "%20");
						// The old extension is added only when the new name lacks it, so both
						// "photo" and "photo.jpg" pass as "photo.jpg". A valid name re-enters at
						// stage 3 directly.
						if ((!newName.endsWith(extension) ? newName + extension : newName)
								.matches("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)")) {
							onDismiss(null);
							break;
						}
						mComStage = 10;
						Alerts.twoButtons(this, this, R.string.warn_not_a_valid_filename, R.string.change_button, R.string.cancel_button);
					}
				} else if (stage == 3) {
					if (Alerts.isPositive()) {
						String oldName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						String extension = oldName.substring(oldName.lastIndexOf('.'));
						String newName = Alerts.sTextResult;
						if (!newName.endsWith(extension)) {
							newName = newName + extension;
						}
						// The first character of the returned node list is dropped before the list
						// goes into the SQL IN clause.
						String selection = "ItemPath IN (" + mTopNode.getNodesWithThisDataFolder(mNode.getDataFolder()).substring(1) + ")";
						// References in stored cards are rewritten before the file itself is
						// renamed.
						int changedCards = mTopNode.changeFilenamesInCards(oldName, newName, selection, null);
						new File(mNode.getDataFolderFull(), oldName).renameTo(new File(mNode.getDataFolderFull(), newName));
						Pattern pattern = Pattern.compile("(?mi)(\\s|^|\\A|:)(\\Q" + oldName + "\\E)(?=\\s|$|\\Z)");
						for (int i = 0; i < 8; i++) {
							// The matcher is rebuilt after every replacement because the
							// replacement changes the text length. The loop ends only when the old
							// name no longer occurs after whitespace, a line start or a colon.
							for (Matcher matcher = pattern.matcher(mFieldEdits[i].getText().toString()); matcher.find(); matcher = pattern
									.matcher(mFieldEdits[i].getText().toString())) {
								mFieldEdits[i].getEditableText().replace(matcher.start(2), matcher.end(2), newName);
							}
						}
						Alerts.longToast(mContext, changedCards + " cards changed.");
					}
				} else if (stage == 10 && Alerts.isPositive()) {
					mComStage = 1;
					onDismiss(null);
				}
				break;
			}

			case 36: {
				// An empty result means nothing was picked, and the field stays untouched.
				if (!Alerts.sTextResult.equals("")) {
					if (Alerts.sTextResult.contains("%20"))
						Alerts.oneButton(mContext, R.string.warn_a_file_with_html_space_might_cause_problems);

					String dataFolder = Alerts.sTextResult2;
					if (!dataFolder.startsWith("/"))
						dataFolder = "/" + dataFolder;
					// Several picked files arrive separated by '|'. Each becomes its own line in
					// the field.
					String[] files = Alerts.sTextResult.replace(" ", "%20").split("\\|");

					if (!dataFolder.equals(mNode.getDataFolderFull())) { // not the current stack
						String folder = dataFolder.replace(" ", "%20");
						for (int i = 0; i < files.length; i++)
							files[i] = "file://" + folder + "/" + files[i];
					}

					mFileName = Tools.concatStrings(files, "\n");

					EditText editText = mFieldEdits[mSelIdx];
					// A newline is put before the names so they never join existing text on the
					// same line.
					if (editText.getText().length() > 0)
						mFileName = "\n" + mFileName;

					mSelStart = editText.getSelectionStart();
					mSelEnd = editText.getSelectionEnd();
					if (mSelStart == mSelEnd) // no selection: append at the end
						mSelStart = mSelEnd = editText.getText().length();

					editText.getText().replace(mSelStart, mSelEnd, mFileName);
					mNewText = Tools.convertBackIfNeeded(editText);
					mDoInsertText = true;
					// Widens the visible field count when the media went into a field beyond the
					// ones shown.
					if (mSelIdx + 1 > nFieldsToShow)
						mNode.setFieldsToShow(mSelIdx + 1);
					readoutViewsToCard();
				}
				break;
			}

			case 49: {
				if (Alerts.isPositive()) {
					// The selected index counts only the links beyond the fixed link buttons, so
					// NUM_LINK_BUTTONS is added back.
					gotoLinkedCard(Alerts.sIntResult + NUM_LINK_BUTTONS);
				}
				break;
			}

			case 54: {
				if (Alerts.isPositive()) {
					mFieldLabels[mSelIdx].setText(Tools.addIconsCurly(mContext, Alerts.sTextResult, 0));
					// The full name list is stored again before the single entry changes. This
					// order is kept on purpose.
					mNode.setFieldNames(mNode.getFieldNames());
					mNode.setFieldName(mSelIdx, Alerts.sTextResult);
				}
				break;
			}

			case 57: { // insert text templates
				if (Alerts.isPositive() || Alerts.sIntResult >= 0) {
					int stage = mComStage;
					// Stage 2 is the answer to the "LaTeX environment" hint. Stage 0 or 1 with the
					// last list item opens the template editor. Any other choice inserts a
					// template.
					if (stage != 0 && stage != 1) {
						if (stage == 2 && Alerts.isPositive()) {
							mSelectionStart = 0;
							mSelectionEnd = mEditText.getText().toString().length();
							mEditText.setSelection(mSelectionStart, mSelectionEnd);

							// Switches to code 360. After a pick, that branch cuts the label at
							// the no-break space and re-enters this case with the environment
							// text.
							mComCode = 360;
							mComStage = 1;
							String[] environments = getResources().getStringArray(R.array.latex_environment_entries);
							SpannableStringBuilder[] entries = new SpannableStringBuilder[environments.length];
							for (int i = 0; i < environments.length; i++) {
								entries[i] = new SpannableStringBuilder(environments[i]);
								// Each environment entry must contain a no-break space. The text
								// after it is shown smaller and in italics. If the no-break space
								// is missing, indexOf returns -1 and setSpan fails.
								entries[i].setSpan(new RelativeSizeSpan(0.8f), environments[i].indexOf('\u00a0'), environments[i].length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								entries[i].setSpan(new StyleSpan(Typeface.ITALIC), environments[i].indexOf('\u00a0'), environments[i].length(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							Alerts.selectionDialog(mContext, mOnDismissListener, "Add LaTeX Environment", entries, false, 0, 0, 0, R.string.skip_button);
						}
					} else if (stage <= 0 && Alerts.sIntResult >= Alerts.sItems.length - 1) { // last item: edit the templates
						// Templates for all fields are stored in one string separated by "cxg",
						// indexed by field. "</]" stands for a line break inside a template.
						String[] items = Settings.sInsertTexts.split("cxg", -1);
						String[] examples = {
								"<i>\u00b0\u00b0</i></]<b>\u00b0\u00b0</b></]<big>\u00b0\u00b0</big></]<small>\u00b0\u00b0</small></]<sup>\u00b0\u00b0</sup></]<span style=\"color:red\">\u00b0\u00b0</span></]<span style=\"color:green\">\u00b0\u00b0</span></]<span style=\"color:blue\">\u00b0\u00b0</span></]<span style=\"background-color:lightgrey\">\u00b0\u00b0</span></]"
										.replace("</]", "\n"),
								"<table>//\u00a0\u00a0<tr>//\u00a0\u00a0\u00a0\u00a0<td>\u00b0\u00b0</td>//\u00a0\u00a0\u00a0\u00a0<td></td>//\u00a0\u00a0</tr>//</table></]\u00a0\u00a0<tr>//\u00b0\u00b0//\u00a0\u00a0</tr>//</]\u00a0\u00a0\u00a0\u00a0<th>\u00b0\u00b0</th>//</]\u00a0\u00a0\u00a0\u00a0<td>\u00b0\u00b0</td>//</]## | // |  | // |  | </] |  |  | </]"
										.replace("</]", "\n"),
								"\\( \u00b0\u00b0 \\)</]\\[ \u00b0\u00b0 \\]</]{\u00b0\u00b0}</]\\frac{\u00b0\u00b0}{}</]\\sqrt{\u00b0\u00b0}</]\\tilde{\u00b0\u00b0}</]\\vec{\u00b0\u00b0}</]\\dot{\u00b0\u00b0}</]\\overline{\u00b0\u00b0}</]\\int_0^\\infty</]\\sum_{i=0}^n</]\\lim_{n \\rightarrow \\infty</]\\infty</]\\alpha</]\\beta</]\\gamma"
										.replace("</]", "\n") };
						Alerts.editAndSelectPage(mActivity, 3, false, R.string.title_edit_insert_texts, "", items[mSelIdx].replace("</]", "\n"),
								InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, examples, R.string.examples_button,
								R.string.examples_button, false, false, false);
					} else {
						// "//" in a template becomes a line break, and an escaped "\/\/" becomes a
						// literal "//". Example: "a//b" gives "a", a newline, then "b".
						String newLine = Alerts.sTextResult.replace("//", "\n").replace("\\/\\/", "//");
						// "°°" marks where the current selection goes. For example "<b>°°</b>"
						// with "cat" selected gives "<b>cat</b>", and the cursor is placed where
						// "cat" starts.
						int markPos = newLine.indexOf("\u00b0\u00b0");
						SpannableStringBuilder builder = new SpannableStringBuilder(newLine);
						if (markPos >= 0) {
							builder.replace(markPos, markPos + 2, mEditText.getText().subSequence(mSelectionStart, mSelectionEnd));
						}
						// The selection may run backwards, so min and max give the range to
						// replace.
						mEditText.getText().replace(Math.min(mSelectionStart, mSelectionEnd), Math.max(mSelectionStart, mSelectionEnd), builder);
						if (markPos >= 0)
							mEditText.setSelection(mSelectionStart + markPos);

						if (mIsLatexInsertText) {
							String fullText = mEditText.getText().toString();
							int startIndex = mEditText.getSelectionStart();
							// Checks only that an opening delimiter lies before the cursor and a
							// closing one lies after it, for each of \( \), \[ \], $$ and \begin{
							// \end{. Nesting is not checked.
							if ((fullText.lastIndexOf("\\(", startIndex) < 0 || fullText.indexOf("\\)", startIndex) < 0)
									&& (fullText.lastIndexOf("\\[", startIndex) < 0 || fullText.indexOf("\\]", startIndex) < 0)
									&& (fullText.lastIndexOf("$$", startIndex) < 0 || fullText.indexOf("$$", startIndex) < 0)
									&& (fullText.lastIndexOf("\\begin{", startIndex) < 0 || fullText.indexOf("\\end{", startIndex) < 0)) {
								mComStage = 2;
								Alerts.twoButtons(mContext, mOnDismissListener, R.string.hint_dont_forget_latex_environment, R.string.add_now_button,
										R.string.not_now_button);
							}
						}
					}
				}
				// Reset on every exit, so the LaTeX check runs only for the insertion that
				// requested it.
				mIsLatexInsertText = false;
				break;
			}

			case 58:
				finish();
				break;

			case 59:
			case 303: {
				if (Alerts.isPositive()) {
					// With a family range of zero or less, a family card may not be created in the
					// same stack.
					if (Settings.sFamilyRange <= 0 && !Alerts.sTextResult.equals(mNode.getName())) {
						Alerts.oneButton(mContext, R.string.warn_family_range_set_to_same_stack);
						break;
					}
					int restoreIdx = mDatabase.getRestoreIdx();
					// Caps nested edit pages at 10 restore slots. Code 303 opens no new page, so
					// it is exempt.
					if (restoreIdx >= 10 && mComCode != 303) {
						Alerts.oneButton(mContext, R.string.err_max_edit_recursion_depth_reached, R.string.ok_button);
						break;
					}
					readoutViewsToCard();
					CardNode parent = mNode.getParent();
					if (parent != null) {
						int newCardIdx = (int) parent.getNode(Alerts.sTextResult).insertNewCard(new String[] { "" });
						// The family id is created on first use, so this card and the new card
						// share it.
						if (mCard.familyId == 0L)
							mCard.familyId = Card.genRandomId(mNode.getFullNameElements());

						Card card = new Card("family");
						card.readCard(mDatabase, newCardIdx);
						card.copyFieldsFrom(mCard);
						card.familyId = mCard.familyId;
						card.rewriteCard(mDatabase.getWritableDatabase(), 0);

						if (mComCode == 59) {
							Tools.logLineNumber("CardEditPage");
							Intent intent = new Intent(this, _CardEditPage.class);
							intent.putExtra("cardIdx", newCardIdx);
							intent.putExtra("title", getString(R.string.page_title_twin_edit));
							// The new page gets its own restore slot, and the counter advances for
							// the next nesting level.
							intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
							intent.putExtra("cardMode", 8);
							startActivity(intent);
						}
					}
				}
				break;
			}

			case 87: { // swap the contents of two fields
				if (Alerts.sButtonResult != DialogInterface.BUTTON_POSITIVE)
					break;
				// The choice list leaves out the current field, so picks at or after it shift up
				// by one. Example: with field 2 selected, item 2 means field 3.
				if (Alerts.sIntResult >= mSelIdx)
					Alerts.sIntResult++;
				// Listeners are muted so the swap is not seen as two separate user edits.
				mAllowOnTextListener = false;
				Editable text = mFieldEdits[mSelIdx].getText();
				mFieldEdits[mSelIdx].setText(mFieldEdits[Alerts.sIntResult].getText());
				mFieldEdits[Alerts.sIntResult].setText(text);
				mAllowOnTextListener = true;
				loadPreviews();
				break;
			}

			case 100: {
				if (Alerts.isPositive()) {
					nFieldsToShow = Integer.parseInt(Alerts.sTextResult);
					mNode.setFieldsToShow(nFieldsToShow);
					setEditVisibility();
					mTopNode.saveToNodeDatabase("PEditCard");
					String[] stickyFields = mNode.getStickyFields();
					// Assumes the node holds a sticky entry for each shown field, up to
					// nFieldsToShow.
					for (int i = 0; i < nFieldsToShow; i++)
						setStickyIcon(i, stickyFields[i].length() > 0);
				}
				break;
			}

			case 105: {
				int buttonResult = Alerts.sButtonResult;
				// Neutral swaps the card with the copy buffer. Positive replaces the card's fields
				// with the buffer.
				if (buttonResult == DialogInterface.BUTTON_NEUTRAL) {
					Tools.haptic(mTitleView, 0);
					mCard.swapFieldsWith(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_swapped);
					setViewsFromCard();
				} else if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
					Tools.haptic(mTitleView, 0);
					mCard.copyFieldsFrom(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_pasted);
					setViewsFromCard();
					readoutViewsToCard();
				}
				break;
			}

			case 134:
				Alerts.sShowMore = false;
				if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
					setEnableContextHelp(false, false);
				break;

			case 141: { // save changes and leave the card
				Intent intent = getIntent();
				// These extras start neutral and are changed only by a successful commit.
				intent.putExtra("cardIdx", mCard.cardIdx);
				intent.putExtra("updateCardRestore", false);
				intent.putExtra("updatePreviousCard", (String) null);
				Tools.logProg("COM_SAVE_CHANGES, stage: " + mComStage);
				// Without a node, nothing can be saved. The user is offered an error mail instead,
				// handled by code 246.
				if (mNode == null) {
					mComCode = 246;
					Alerts.twoButtons(mContext, mOnDismissListener, R.string.dlg_please_help_me_by_emailing_me_the_circumstances,
							R.string.email_me_button, R.string.finish_button);
					return;
				}
				readoutViewsToCard();
				boolean createNextCard = true;
				// Stages 0, 2 and 7 never create a next card. Stage 7 discards the changes. These
				// three share the checks of stage 5, which keeps createNextCard true.
				switch (mComStage) {
				case 0:
				case 2:
				case 7:
					createNextCard = false;
				// Falls through on purpose. Stages 0, 2 and 7 only clear createNextCard before
				// running the shared checks.
				case 5:
					if (Alerts.isUndefined() || Alerts.isItemUnset())
						return;
					// The checks run once. After the friend warning, mStage1stTime is false and
					// the next dismissal goes straight to saving.
					if (mStage1stTime) {
						if (mComStage == 7) {
							// Discarding restores the snapshot into the card before the checks
							// look at it.
							mCard.copyFieldsFrom(mDatabase.cardsForRestore[mRestoreIdx]);
							setViewsFromCard();
						}
						mCardHasBeenRemoved = false;
						// A cloze card with text but an empty second field gets one question,
						// whose answer stage 6 stores. Later passes skip the question because the
						// flag is no longer null.
						if (mNode.isClozeNode() && mFieldEdits[0].getText().length() > 0 && mFieldEdits[1].getText().length() == 0
								&& mDeleteClozeCardWithOutClozeIdx == null) {
							mComStage = 6;
							Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_this_card_has_no_cloze_add_one, R.string.delete_button,
									R.string.keep_button, R.string.cancel_button);
							return;
						}
						// && binds tighter than ||. The page leaves without saving when an
						// existing card has no changes at all, or when a new or wizard card is
						// still empty.
						if (mCardChangeFlags.isEmpty() && !mHasClozeAssistantChanges && !mIsNewCard
								|| mCard.isEmpty() && (mIsWizardGenerated || mIsNewCard)) {
							if (mCard.isEmpty()) {
								mCard.removeCardFromDatabase();
								mCardHasBeenRemoved = true;
								mNode.invalidateNumbers(256, -1);
								intent.putExtra("cardIdx", -1);
								// Only twins (level 0) of a removed empty card are removed with
								// it.
								for (int i = 0; i < mNumPeers; i++) {
									if (mPeerLevels[i] == 0) {
										mPeerCards[i].removeCardFromDatabase();
										mTopNode.getNode(mPeerCards[i].itemPathElems).invalidateNumbers(256, -1);
									}
								}
								Alerts.shortToast(mContext, mIsNewCard ? R.string.info_not_create_card : R.string.info_delete_card);
							} else {
								Alerts.shortToast(mContext, mComStage == 7 ? R.string.info_changes_discarded : R.string.info_nothing_to_save);
							}
							finishOrSwitchCard(-1);
							return;
						}
						if (mIsNewCard) {
							if (mCard.isEmpty())
								mComStage = 2;
							int[] peers = new int[0];
							try {
								// A failed peer search is logged and treated as having no peers,
								// so saving continues.
								peers = mCard.searchPeers(mCard.fields, false, false);
							} catch (Throwable e) {
								if (mCard != null && mCard.fields != null)
									Tools.logProg(Tools.concatStrings(mCard.fields, "___"));
								Tools.handleException(mContext, mHandler, e);
							}
							mNode.invalidateNumbers(256, -1);
							int numFriends = 0;
							for (int peer : peers) {
								// A peer whose low two bits equal 2 counts as a friend card.
								if ((peer & 3) == 2)
									numFriends++;
							}
							// No warning when discarding changes or in total-fitness mode.
							if (numFriends > 0 && mComStage != 7 && !mIsTotalFitness) {
								mStage1stTime = false;
								Alerts.threeButtons(mContext, mOnDismissListener,
										numFriends == 1 ? R.string.warn_this_new_card_has_friend_card : R.string.warn_this_new_card_has_friend_cards,
										R.string.continue_button, R.string.show_friends_button, 0, new String[] { String.valueOf(numFriends) });
								return;
							}
						} else {
							mStage1stTime = true;
						}
						// Forces a positive result so the code after the switch carries on to
						// saving.
						Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
					}
					break;

				case 1:
					createNextCard = false;
					break;

				case 3: { // commit the selected changes
					SQLiteDatabase db = mDatabase.getWritableDatabase();
					// Discarding everything is passed on as list result -3.
					if (mDiscardAll)
						Alerts.sIntResult = -3;
					// For a new card, neutral means save and then create the next card.
					if (mIsNewCard && Alerts.sButtonResult == DialogInterface.BUTTON_NEUTRAL) {
						Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
						intent.putExtra("createNextCard", true);
						Alerts.shortToast(mContext, R.string.info_saving_changes_and_create_new);
					}
					int buttonResult = Alerts.sButtonResult;

					if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
						mAllowOnTextListener = false;
						boolean stickyChanged = false;
						// A sticky text is cleared for each shown field left empty.
						for (int i = 0; i < nFieldsToShow; i++) {
							String stickyField = mNode.getStickyFields()[i];
							if (mCard.fields[i].length() == 0) {
								mNode.setStickyField(i, "");
								stickyChanged = true;
							}
						}
						mIdxOfCards = new ArrayList<>();
						// Collects the rows for whole cards. Position c in this list is the row of
						// card c, where 0 is this card.
						for (int i = 0; i < mIdxs.size(); i++) {
							if (mIdxs.get(i) < 0)
								mIdxOfCards.add(i);
						}
						if (stickyChanged)
							mTopNode.saveToNodeDatabase("sticky");

						db.beginTransaction();
						boolean anyFieldChanged = false;
						boolean mainFieldChanged = false;
						int numPeers = -2;
						try {
							try {
								int size = mSeqs.size();
								// The card starts again from a copy of the snapshot, and only
								// checked rows are applied on top. Cloning keeps the snapshot
								// unchanged.
								mCard.fields = mDatabase.cardsForRestore[mRestoreIdx].fields.clone();
								// mTargetChanged holds 8 entries per card, so length / 8 - 1 is
								// the number of peers it covers. A length of 24 gives 2. A length
								// of 0 gives -1, and then no card is written.
								numPeers = Math.min(mNumPeers, mTargetChanged.length / 8 - 1);
								if (mHasClozeAssistantChanges)
									numPeers = Math.max(0, numPeers);
								if (mHasClozeAssistantChanges && (mIsNewCard || mNewClozeCardsAdded))
									numPeers = mNumPeers;
								int numCards = numPeers + 1;
								// At least one slot exists whenever there are rows, so the flags
								// for this card can be set even if numCards is 0.
								boolean[] changed = new boolean[Math.max(size > 0 ? 1 : 0, numCards)];
								for (int i = 0; i < numCards; i++)
									changed[i] = false;

								// apply the checked rows of the confirmation dialog
								for (int row = 0; row < size; row++) {
									int idx = mIdxs.get(row);
									if (idx == 1000) { // activate card
										if (Settings.isExpertMode) {
											mDatabase.setActivateNewCard(Alerts.sCheckedResults[row]);
											if (Alerts.sCheckedResults[row] != (mCard.isInStudy != 0)) {
												if (Alerts.sCheckedResults[row]) {
													mCard.isInStudy = CardNode.constIsInStudy();
													Settings.setCommittedToday(Settings.sCommittedToday + 1);
													Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
												} else {
													mCard.isInStudy = 0;
												}
												changed[0] = true;
											}
										}
									} else if (idx == 1001) { // commit family
										if (Settings.isExpertMode) {
											// Only cards never committed (dayCommitted -1) and not
											// yet in study are put into study.
											for (int c = 0; c < numCards; c++) {
												Card card = c == 0 ? mCard : mPeerCards[c - 1];
												if (card.dayCommitted == -1 && card.isInStudy == 0) {
													card.isInStudy = CardNode.constIsInStudy();
													Settings.setCommittedToday(Settings.sCommittedToday + 1);
													Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
													changed[c] = true;
												}
											}
										}
									} else if (idx == 1002) { // answer mode
										if (Settings.isExpertMode) {
											mCard.answerMode = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).answerMode;
											changed[0] |= Alerts.sCheckedResults[row];
										}
									} else if (idx == 1004) { // tags
										if (Settings.isExpertMode) {
											mCard.tags = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
											changed[0] |= Alerts.sCheckedResults[row];
											for (int c = 1; c < numCards; c++) {
												Card card = mPeerCards[c - 1];
												// Peers without a row of their own are skipped.
												if (c >= mIdxOfCards.size())
													continue;
												int peerRow = mIdxOfCards.get(c);
												boolean peerChecked = Alerts.sCheckedResults[row] && Alerts.sCheckedResults[peerRow];
												card.tags = (peerChecked ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
												changed[c] |= peerChecked;
											}
										}
									} else if (idx == 1003) { // learning level
										mCard.learningLevel = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).learningLevel;
										changed[0] |= Alerts.sCheckedResults[row];
										for (int c = 1; c < numCards; c++) {
											Card card = mPeerCards[c - 1];
											int peerRow = mIdxOfCards.get(c);
											boolean peerChecked = Alerts.sCheckedResults[row] && Alerts.sCheckedResults[peerRow];
											card.tags = (peerChecked ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
											changed[c] |= peerChecked;
										}
									} else if (idx < 0) { // a whole card: -1 is this card, -2.. its peers
										int peerNumber = -idx - 1;
										if (peerNumber == 0) {
											// Of the 8 fields, only 0, 1, 2 and 4 count as main
											// fields for the error report.
											for (int f = 0; f < 8; f++) {
												mCard.fields[f] = Alerts.sCheckedResults[row] ? mTargetChanged[f] : mTargetUnchanged[f];
												if (f < 3 || f == 4)
													mainFieldChanged |= !mTargetChanged[f].equals(mTargetUnchanged[f]);
												anyFieldChanged |= !mTargetChanged[f].equals(mTargetUnchanged[f]);
												mFieldEdits[f].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[f], mSelectionStart));
											}
										} else {
											for (int f = 0; f < 8; f++) {
												mPeerCards[peerNumber - 1].fields[f] = Alerts.sCheckedResults[row] ? mTargetChanged[peerNumber * 8 + f]
														: mTargetUnchanged[peerNumber * 8 + f];
											}
										}
									} else if (idx < 8) { // a single field of this card
										mCard.fields[idx] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
										mFieldEdits[idx].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[idx], mSelectionStart));
										if (idx < 3 || idx == 4)
											mainFieldChanged |= !mTargetChanged[idx].equals(mTargetUnchanged[idx]);
										anyFieldChanged |= !mTargetChanged[idx].equals(mTargetUnchanged[idx]);
									} else { // a single field of a peer card
										// Example: idx 19 is field 3 of mPeerCards[1], the second
										// peer.
										mPeerCards[idx / 8 - 1].fields[idx % 8] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
									}
								}

								// write the changed cards
								for (int c = 0; c < numCards; c++) {
									intent.putExtra("updateCardRestore", true);
									if (mTargetUnchanged != null && mTargetUnchanged.length >= 8) {
										for (int f = 0; f < 8; f++) {
											// The non-short-circuit | keeps a change already
											// flagged by the settings rows while the fields are
											// compared with the snapshot.
											changed[c] = !(c == 0 ? mCard.fields[f].equals(mTargetUnchanged[f])
													: mPeerCards[c - 1].fields[f].equals(mTargetUnchanged[c * 8 + f])) | changed[c];
										}
									}
									// Marked changes or cloze-assistant changes force this card to
									// be written even when its fields match the snapshot.
									if (c == 0 && (mCommitThisCard || mHasClozeAssistantChanges))
										changed[c] = true;
									if (!changed[c]) {
										// An unchanged peer created for a new card is removed
										// while it is still empty.
										if (mIsNewCard && c > 0 && mPeerCards[c - 1].isEmpty())
											mPeerCards[c - 1].removeCardFromDatabase();
										continue;
									}
									Card card;
									if (c == 0) {
										card = mCard;
										// The user chose to delete the cloze card without a cloze,
										// so its fields are emptied and the card is removed
										// further down.
										if (mDeleteClozeCardWithOutClozeIdx != null && mDeleteClozeCardWithOutClozeIdx) {
											card.fields = new String[8];
											for (int f = 0; f < 8; f++)
												card.fields[f] = "";
										}
										// An emptied main card reports cardIdx -1 and a cancelled
										// result to the caller.
										if (card.isEmpty()) {
											intent.putExtra("cardIdx", -1);
											setResult(RESULT_CANCELED, intent);
										} else {
											setResult(RESULT_OK, intent);
										}
									} else {
										card = mPeerCards[c - 1];
									}
									// The page that opened this one receives the card's updated
									// fields, joined with tabs.
									if (mPreviousCardIdx == card.cardIdx)
										intent.putExtra("updatePreviousCard", Tools.concatStrings(card.fields, "\t"));
									if (!card.isEmpty()) {
										if (mTargetUnchanged != null && mTargetUnchanged.length >= 8) {
											String[] original = new String[8];
											for (int f = 0; f < 8; f++)
												original[f] = mTargetUnchanged[c * 8 + f];
											// The modification flag is computed against the fields
											// as they were before editing.
											card.updateInfo = Card.setModFlag(card.updateInfo, original);
										}
										card.rewriteCard(db, 0);
										if (c == 0) {
											gaUiEvent("edCard");
											Settings.changeLastEditTime(mNode, "NNN cardSSS edited");
										} else {
											gaUiEvent("edFamily");
										}
										continue;
									}
									Settings.changeLastEditTime(mNode, "NNN CardSSS deleted");
									card.removeCardFromDatabase();
									mCardHasBeenRemoved |= c == 0;
									try {
										mTopNode.getNode(card.itemPathElems).invalidateNumbers(256, -1);
									} catch (Exception e) {
										Tools.logProg("card.itemPath: " + card.itemPath);
										Tools.logProg("mCard.itemPath: " + card.itemPath);
										Tools.handleException(mContext, mHandler, e);
									}
								}
								// Marked successful only after every card is written. Any
								// exception rolls the whole batch back in the finally block.
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Tools.logProg("mIsNewCard: " + mIsNewCard);
								if (mCardChangeFlags != null)
									Tools.logProg("mNumPeers: " + mCardChangeFlags.toString());
								Tools.logProg("mNumPeers: " + mNumPeers);
								Tools.logProg("numPeers: " + numPeers);
								if (mSeqs != null) {
									Tools.logProg("mSeqs.size: " + mSeqs.size());
									Tools.logProg("mSeqs: " + Tools.concatStringsCheckNull(mSeqs, " >>> "));
								}
								Tools.logProg("fields: " + Tools.concatStringsCheckNulls(mCard.fields, ">>>"));
								if (mTargetUnchanged != null)
									Tools.logProg("mTargetUnchanged.len: " + mTargetUnchanged.length);
								else
									Tools.logProg("mTargetUnchanged == null ");
								if (mTargetChanged != null)
									Tools.logProg("mTargetChanged.len: " + mTargetChanged.length);
								else
									Tools.logProg("mTargetChanged == null ");
								Tools.handleException(mContext, mHandler, e);
							}
						} finally {
							db.endTransaction();
							mAllowOnTextListener = true;
						}

						boolean isConjugationCard = mCard.fields[0].startsWith("Conjugation Card") && mNode.isMappingWithConjugationTable();
						boolean isVerbixCard = mCard.updateInfo.startsWith("VXA");

						// offer to report corrections of generated cards
						if (mainFieldChanged && (mCard.updateInfo.startsWith("LW") || mCard.updateInfo.startsWith("DC"))) {
							mComStage = 4;
							mChangeReport = mCard.updateInfo.substring(0, mCard.updateInfo.indexOf(",", 7));
							mChangeReport = mChangeReport + "\n\nChange:\n" + mTargetUnchanged[0] + "\n" + mTargetUnchanged[1] + "\n" + mTargetUnchanged[2]
									+ "\n\nInto:\n" + mTargetChanged[0] + "\n" + mTargetChanged[1] + "\n" + mTargetChanged[2];
							String[] parts = mCard.updateInfo.split("<EnG>", -1);
							mChangeReport = mChangeReport + "\n\nLanguage #1: " + mNode.getLanguage1() + "\nLanguage #2: " + mNode.getLanguage2();
							if (!mNode.getLanguage3().isEmpty())
								mChangeReport = mChangeReport + "\nLanguage #3: " + mNode.getLanguage3();
							if (parts.length > 1)
								mChangeReport = mChangeReport + "\n\nEnglish original:\n" + parts[1];
							if (!mTargetUnchanged[4].equals(mTargetChanged[4]))
								mChangeReport = mChangeReport + "\n\nWordType: " + mTargetUnchanged[4] + " -> " + mTargetChanged[4];
							boolean isDecaleon = mCard.updateInfo.startsWith("DC");
							String[] referenceLanguages = { "German (De)", "English (En)" };
							boolean referenceChanged = false;
							// Set when a field in a reference language was changed. It is cleared
							// again when both language 1 and language 2 are reference languages.
							for (int k = 0; k < 3; k++) {
								referenceChanged |= Tools.findInStrings(referenceLanguages,
										k == 0 ? mNode.getLanguage1() : k == 1 ? mNode.getLanguage2() : mNode.getLanguage3()) >= 0
										&& !mTargetChanged[k].equals(mTargetUnchanged[k]);
							}
							referenceChanged &= !(Tools.findInStrings(referenceLanguages, mNode.getLanguage1()) >= 0
									&& Tools.findInStrings(referenceLanguages, mNode.getLanguage2()) >= 0);
							mChangeReport = mChangeReport.replace("\n\n\n", "\n\n");
							mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
							Alerts.threeButtons(mContext, mOnDismissListener,
									isDecaleon ? R.string.question_report_decaleon_bug
											: referenceChanged ? R.string.question_report_lw_bug_ref_changed : R.string.question_report_lw_bug,
									R.string.send_mail_button, R.string.dont_send_button,
									referenceChanged && !isDecaleon ? R.string.correct_other_button : 0);
							return;
						}
						// offer to report corrections of library cards to their author
						if (anyFieldChanged && !mNode.getAuthorEmail().isEmpty() && !mCard.updateInfo.startsWith("LW")
								&& !mCard.updateInfo.startsWith("DC") && !mNode.getAuthor().equals(Settings.sAuthor)) {
							mComStage = 8;
							String before = Tools.concatStrings(mTargetUnchanged, nFieldsToShow, -1, "\n");
							String after = Tools.concatStrings(mTargetChanged, nFieldsToShow, -1, "\n");
							DiffMatchPatch patch = new DiffMatchPatch();
							LinkedList<DiffMatchPatch.Diff> diffs = patch.diff_main(before, after);
							patch.diff_cleanupSemantic(diffs);
							mChangeReport = patch.diff_prettyHtml(diffs).replace("\n\n\n\n", "\n\n").replace("\n\n\n", "\n\n");
							mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
							Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_report_library_bug, R.string.send_mail_button,
									R.string.dont_send_button);
							return;
						}
						// Ordinary cards finish here. Conjugation and generated verb cards are
						// checked below first.
						if (!isConjugationCard && !isVerbixCard) {
							finishOrSwitchCard(0);
							return;
						}
						if (isConjugationCard) {
							Verb verb = new Verb(Tools.getLangShortLower(mNode.getLanguage2()), mCard.fields[1],
									Tools.getLangShortLower(mNode.getLanguage3()), mCard.fields[2]);
							String table = mCard.fields[3];
							// If the table cannot be parsed, the user may correct it or accept it.
							// Only the negative button, accept, leaves the page.
							String error = verb.deSerialize(table, false, true);
							if (!error.isEmpty()) {
								Alerts.twoButtons(mContext, di -> {
									if (Alerts.isNegative())
										finishOrSwitchCard(0);
								}, Alerts.translate(mContext, R.string.warn_syntax_of_verb_conjugation_not_correct) + "\n\n" + error,
										R.string.correct_it_button, R.string.accept_button);
								return;
							}
							String serialized = verb.serialize(false, false, true);
							String cleaned = Constants.REMOVE_EXTRA_LINES.matcher(table).replaceAll("\n").replace("\n\n", "\n");
							// Parsing and rewriting must reproduce the table with blank lines and
							// spaces around pipes removed. Otherwise the page stays open with a
							// warning.
							if (!serialized.equals(Constants.REMOVE_EXTRA_SPACES_AROUND_PIPES.matcher(cleaned).replaceAll("|"))) {
								Alerts.oneButton(mContext, R.string.warn_syntax_of_verb_conjugation_not_correct);
								return;
							}
						}
						if (isVerbixCard) {
							// The conjugation table in field 3 is compared for conjugation cards
							// and for nodes named "Tense Cards". Field 0 is compared otherwise.
							int fieldIdx = !isConjugationCard && !mNode.getName().contains("Tense Cards") ? 0 : 3;
							if (!mTargetChanged[fieldIdx].equals(mTargetUnchanged[fieldIdx])) {
								mChangeReport = "Verb: " + mTargetUnchanged[1] + "\nLanguage: " + mNode.getLanguage2() + "\n\n";
								if (fieldIdx == 3) {
									DiffMatchPatch patch = new DiffMatchPatch();
									LinkedList<DiffMatchPatch.Diff> diffs = patch.diff_main(mTargetUnchanged[fieldIdx], mTargetChanged[fieldIdx]);
									patch.diff_cleanupSemantic(diffs);
									mChangeReport = mChangeReport + patch.diff_prettyHtmlColored(diffs);
								} else {
									mChangeReport = mChangeReport + "\n\nChange:\n" + mTargetUnchanged[0] + "\n" + mTargetUnchanged[1] + "\n"
											+ mTargetUnchanged[2] + "\n\nInto:\n" + mTargetChanged[0] + "\n" + mTargetChanged[1] + "\n" + mTargetChanged[2];
								}
								mChangeReport = mChangeReport + "\n\nThe reason for the change: ";
								mComStage = 10;
								Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_report_verbix_bug, R.string.send_mail_button,
										R.string.dont_send_button);
								return;
							}
						}
						finishOrSwitchCard(0);
						return;
					}

					if (buttonResult == DialogInterface.BUTTON_NEGATIVE) { // discard all changes
						// Discarding restores the snapshot fields and settings and writes them
						// back inside one transaction.
						mCard.copyFieldsFrom(mDatabase.cardsForRestore[mRestoreIdx]);
						mAllowOnTextListener = false;
						for (int i = 0; i < nFieldsToShow; i++)
							mFieldEdits[i].setText(Tools.convertToSpansIfNeeded(mContext, mCard.fields[i], mSelectionStart));
						mCard.answerMode = mDatabase.cardsForRestore[mRestoreIdx].answerMode;
						mCard.learningLevel = mDatabase.cardsForRestore[mRestoreIdx].learningLevel;
						db.beginTransaction();
						try {
							try {
								for (int c = 0; c < mNumPeers + 1; c++) {
									// Peers above level 1 are never touched when discarding.
									if (c > 0 && mPeerLevels[c - 1] > 1)
										continue;
									Card card;
									if (c == 0) {
										card = mCard;
										if (card.isEmpty() || mIsNewCard)
											intent.putExtra("cardIdx", -1);
									} else {
										card = mPeerCards[c - 1];
									}
									boolean empty = card.isEmpty();
									// A card created with this new card is removed, that is the
									// main card or a peer below level 2. So is any card left
									// empty. Other cards are kept.
									if (!empty && !(mIsNewCard && (c == 0 || mPeerLevels[c - 1] < 2))) {
										// Starts false for this card, so the main card is always
										// rewritten. Peers are rewritten only when they differ
										// from the snapshot.
										boolean unchanged = c != 0;
										for (int f = 0; f < 8; f++)
											unchanged &= card.fields[f].equals(mTargetUnchanged[c * 8 + f]);
										if (!unchanged)
											card.rewriteCard(db, 0);
										continue;
									}
									card.removeCardFromDatabase();
									mCardHasBeenRemoved |= c == 0;
									try {
										mTopNode.getNode(card.itemPathElems).invalidateNumbers(256, -1);
									} catch (Exception e) {
										Tools.logProg("card.itemPath: " + card.itemPath);
										Tools.logProg("mCard.itemPath: " + card.itemPath);
										Tools.handleException(mContext, mHandler, e);
									}
								}
								db.setTransactionSuccessful();
							} catch (Exception e) {
								Tools.handleException(mContext, mHandler, e);
							}
						} finally {
							db.endTransaction();
							mAllowOnTextListener = true;
						}
						finishOrSwitchCard(0);
						return;
					}

					if (buttonResult != DialogInterface.BUTTON_NEUTRAL)
						return;
					// Reads as (not expert and no family) or (only cloze-assistant changes with no
					// card flags). Either way the detailed list is not offered.
					if (!Settings.isExpertMode && mNumTwins + mNumSiblings <= 0 || mHasClozeAssistantChanges && mCardChangeFlags.isEmpty())
						return;
					int size = mSeqsAll.size();
					CharSequence[] items = new CharSequence[size];
					boolean[] checks = new boolean[size];
					mTargetIdx = new int[size];
					mTargetChangedViaIdx = new String[size];
					for (int i = 0; i < size; i++) {
						mTargetIdx[i] = mIdxsAll.get(i);
						if (mTargetIdx[i] >= 0)
							mTargetChangedViaIdx[i] = mTargetChanged[mTargetIdx[i]];
						items[i] = mSeqsAll.get(i);
						checks[i] = mChecksAll.get(i);
					}
					Alerts.selectMultiItemDialog(mContext, mOnDismissListener, 0, getString(R.string.save_changes_in), R.string.save_changes_help,
							items, checks, R.string.ok_button, R.string.discard_button, 0, mDependsAll, mBgsAll, mChecksAll);
					// From here on the confirmation rows are the full list.
					mSeqs = mSeqsAll;
					mIdxs = mIdxsAll;
					return;
				}

				case 4: { // mail report for generated cards
					String name = mNode.getName();
					// Titles over 12 characters are cut and end in an ellipsis. Example: "Spanish
					// Verbs Basic" becomes "Spanish Verb…".
					String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
					String original = mTargetUnchanged[0];
					String shortOriginal = original.length() > 12 ? original.substring(0, 12) + "\u2026" : original;
					boolean isLw = mCard.updateInfo.startsWith("LW");
					String address = isLw ? "developer@mail.example" : "partner@mail.example";
					String salutation = isLw ? "Dear Alex from Memorion." : "Dear Sam from Decaleon.";
					String subject = (isLw ? "LanguageAssistant error report" : "Decaleon error report.") + ": " + shortName + " -> " + shortOriginal;
					boolean mailSent = false;
					if (Alerts.isPositive()) {
						Alerts.giveEmailFeedback(mContext, null, address, subject,
								salutation + "\n\nI changed the following card:\n\n" + mChangeReport, null, mNavigateDirection == 0);
						mailSent = true;
					} else if (!Alerts.isNeutral()) {
						return;
					}
					// Neutral, don't send, also finishes. Any other result keeps the page open.
					finishOrSwitchCard(0, !mailSent);
					return;
				}

				case 6:
					if (!Alerts.isPositive() && !Alerts.isNeutral())
						return;
					// Positive means delete and neutral means keep. Saving then restarts at stage
					// 0.
					mDeleteClozeCardWithOutClozeIdx = Alerts.isPositive();
					mComStage = 0;
					onDismiss(null);
					return;

				case 8:
					if (Alerts.isPositive()) {
						mComStage = 9;
						String name = mNode.getName();
						// The parent's name is prefixed only when the parent has a download date.
						String stackName = mNode.getParent().getLastUpDownloadDate() > 0 ? mNode.getParent().getName() + "/" + name : name;
						Alerts.editInputPage(mActivity, 6, false, "Memorion Library Card Change", "Text to send",
								"Dear " + mNode.getAuthor() + ".\nI have changed a card in the stack:\n<b>" + stackName + "</b>\n\n" + mChangeReport,
								"Your email (optional, allows author to contact you, e.g. in case of faulty corrections)", Settings.sUserEmail,
								R.string.send_button, 0, R.string.cancel_button, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
								true, true, 0, 0, R.string.add_email_button);
						return;
					}
					finishOrSwitchCard(0);
					return;

				case 9:
					if (Alerts.isPositive()) {
						String userEmail = Alerts.sTextResult2;
						String name = mNode.getName();
						String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
						String original = mTargetUnchanged[0];
						String shortOriginal = (original.length() > 20 ? original.substring(0, 20) + "\u2026" : original).replace("\n", " ");
						String subject = "Memorion Library Card Change: " + shortName + " -> " + shortOriginal
								+ (userEmail.isEmpty() ? " (Do not reply)" : "");
						new Tools.SendEmailTask().start(mContext, subject,
								Alerts.sTextResult.replace("I have", (userEmail.isEmpty() ? "Anonymous" : userEmail) + " has"),
								"developer@mail.example", userEmail, userEmail, mNode.getAuthorEmail());
					}
					finishOrSwitchCard(0);
					return;

				case 10:
					if (Alerts.isPositive()) {
						mComStage = 11;
						mNode.getName();
						if (mNode.getParent().getLastUpDownloadDate() > 0)
							mNode.getParent().getName();
						Alerts.editInputPage(mActivity, 6, false, "Verbix Card Change", "Text to send",
								"Dear Developer.\nI have changed a Verbix card:\n\n" + mChangeReport,
								"Your email (optional, allows the developer to contact you, e.g. in case of faulty corrections)", Settings.sUserEmail,
								R.string.send_button, 0, R.string.cancel_button, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
								true, true, 0, 0, R.string.add_email_button);
						return;
					}
					finishOrSwitchCard(0);
					return;

				case 11:
					if (Alerts.isPositive()) {
						String userEmail = Alerts.sTextResult2;
						String name = mNode.getName();
						String shortName = name.length() > 12 ? name.substring(0, 12) + "\u2026" : name;
						String original = mTargetUnchanged[1];
						String shortOriginal = (original.length() > 20 ? original.substring(0, 20) + "\u2026" : original).replace("\n", " ");
						String subject = "Verbix Card Change: " + shortName + " -> " + shortOriginal + (userEmail.isEmpty() ? " (Do not reply)" : "");
						new Tools.SendEmailTask().start(mContext, subject,
								Alerts.sTextResult.replace("I have", (userEmail.isEmpty() ? "Anonymous" : userEmail) + " has"),
								"developer@mail.example", userEmail, userEmail, "developer@mail.example");
					}
					finishOrSwitchCard(0);
					return;

				default:
					return;
				}

				Tools.logProg("COM_SAVE_CHANGES, stage: " + mComStage + ", sButtonResult: " + Alerts.sButtonResult);
				mCommitThisCard = false;
				int buttonResult = Alerts.sButtonResult;
				if (buttonResult == DialogInterface.BUTTON_POSITIVE) {
					int stage = mComStage;
					mShowConfirmationDlg = stage != 2 && stage != 5 && stage != 7;
					mDiscardAll = stage == 7;
					// False means nothing needs saving, so the page leaves with an OK result.
					if (!updateTargetAll(-1, mNumPeers, stage == 7)) {
						setResult(RESULT_OK, intent);
						finishOrSwitchCard(-1);
						return;
					}
					mComStage = 3;
					// Without a confirmation dialog, stages 2, 5 and 7 commit at once through
					// stage 3 while the button result is still positive.
					if (!mShowConfirmationDlg) {
						// Set before the commit so that setResult at stage 3 carries the flag.
						if (createNextCard && mIsNewCard)
							intent.putExtra("createNextCard", true);
						onDismiss(null);
						if (createNextCard && mIsNewCard) {
							Alerts.shortToast(mContext, R.string.info_saving_changes_and_create_new);
							break;
						}
						if (mNumTwins + mNumSiblings > 0) {
							Alerts.showToast(mContext, getString(R.string.info_saving_changes_with_family), 1,
									new String[] { String.valueOf(mNumTwins + mNumSiblings) });
							break;
						}
						Alerts.shortToast(mContext, R.string.info_saving_changes);
					}
				} else if (buttonResult == DialogInterface.BUTTON_NEGATIVE) {
					// Answers to the friend warning. Negative moves focus to the first peer, and
					// neutral also opens the similar-cards view.
					setLinkButton();
					if (mNumPeers > 0)
						mPeerButtons[0].requestFocus();
				} else if (buttonResult == DialogInterface.BUTTON_NEUTRAL) {
					setLinkButton();
					if (mNumPeers > 0) {
						mPeerButtons[0].requestFocus();
						onClick(mSimilarCardsButton);
					}
				}
				break;
			}

			case 170: {
				// Only levels up to the node's own level are accepted. The request then goes
				// through saving at stage 0.
				if (Alerts.isPositive() && Alerts.sIntResult <= mNode.mNodeLevel) {
					_ItemListPage.mInEditMode = true;
					Intent intent = getIntent();
					intent.putExtra("targetLevel", Alerts.sIntResult);
					setResult(RESULT_OK, intent);
					mComCode = 141;
					mComStage = 0;
					onDismiss(null);
				}
				break;
			}

			case 171:
				Alerts.sShowMore = false;
				try {
					if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
						onClick(mInitialContextHelpView);
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e, "mContextHelpFlag: " + mContextHelpFlag, false);
				}
				mInitialContextHelpView = null;
				break;

			case 174: { // take a photo or record audio into a field
				// Stage 0 is a photo and stage 1 is audio. Each step adds 2: choose the target
				// field, capture, and for photos the crop result at stage 8.
				switch (mComStage) {
				case 0:
				case 1:
					if (Alerts.isPositive()) {
						mFileName = Alerts.sTextResult;
						mComStage += 2;
						onDismiss(null);
					}
					break;
				case 2:
				case 3: {
					if (!mFileName.endsWith(mFileExt))
						mFileName = mFileName + mFileExt;
					int stage = mComStage;
					int targetIdx = stage == 2 ? mPhotoIdx : mAudioIdx;
					mComStage = stage + 2;
					String text = mFieldEdits[mSelIdx].getText().toString();
					boolean empty = text.isEmpty();
					// A field that is not empty, with no media name selected, needs a target
					// field. The field chosen last time is reused when there is one.
					if (!text.substring(mSelStart, mSelEnd).endsWith(mFileExt) && !empty) {
						if (targetIdx >= 0) {
							Alerts.sIntResult = targetIdx;
							onDismiss(null);
							break;
						}
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_field_to_add_to, mNode.getFieldNames(),
								mNode.getMediaIdx());
						break;
					}
					Alerts.sIntResult = mSelIdx;
					onDismiss(null);
					break;
				}
				case 4:
				case 5:
					if (Alerts.isPositive()) {
						if (mComStage == 4)
							mPhotoIdx = Alerts.sIntResult;
						else
							mAudioIdx = Alerts.sIntResult;
						mComStage += 2;
						onDismiss(null);
					}
					break;
				case 6:
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					Tools.capturePhoto(mActivity, mNode, mFileName.trim());
					mComStage = 8;
					break;
				case 7:
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					Tools.recordAudio(mActivity, mNode, mFileName.trim());
					break;
				case 8:
					if (Alerts.isPositive()) {
						Bitmap croppedImage = Alerts.sCropImage.getCroppedImage();
						int width = croppedImage.getWidth();
						int height = croppedImage.getHeight();
						// limit the longer edge to 1000 pixels
						if (width > height && width > 1000) {
							// Example: 4000 x 3000 becomes 1000 x 750, and 3000 x 4000 becomes 750
							// x 1000. Integer division rounds down.
							height = height * 1000 / width;
							width = 1000;
						} else if (height > 1000) {
							width = width * 1000 / height;
							height = 1000;
						}
						Bitmap bitmap = Bitmap.createScaledBitmap(croppedImage, width, height, true);
						FileIo.writeBitmapToFile(mContext, bitmap, mFullName);
						Alerts.sBmpResult = null;
						String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mPhotoIdx]);
						String fileName = mFileName.replace(" ", "%20");
						if (!fieldText.contains(mFileName)) {
							if (fieldText.length() > 0)
								fieldText = fieldText + "\n";
							mSelStart = fieldText.length();
							String newText = fieldText + fileName;
							mSelIdx = mPhotoIdx;
							mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, newText, mSelStart));
							try {
								// A leading space is kept out of the selection.
								mFieldEdits[mSelIdx].setSelection(mSelStart + (fileName.startsWith(" ") ? 1 : 0), mSelStart + fileName.length());
							} catch (Exception e) {
								try {
									// Fallback: selects the last fileName.length() characters of
									// the field.
									int start = mFieldEdits[mSelIdx].length() - fileName.length();
									mSelStart = start;
									mFieldEdits[mSelIdx].setSelection(start, fileName.length() + start);
								} catch (Exception e1) {
									Tools.logProg("mFieldEdits[mSelIdx]: " + mFieldEdits[mSelIdx]);
									Tools.logProg("filename: " + fileName);
									Tools.handleException(mContext, mHandler, e1);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				break;
			}

			case 177: { // go to a family card, optionally saving the selected changes first
				if (Alerts.isPositive()) {
					// Declared outside the try so the error report can name the row and field
					// being handled.
					int row = 0;
					int fieldIdx = 0;
					try {
						mAllowOnTextListener = false;
						// Stage 0 saves the checked changes of the target peer before its page
						// opens.
						if (mComStage == 0) {
							int size = mSeqs.size();
							boolean changed = false;
							for (row = 0; row < size; row++) {
								int idx = mIdxs.get(row);
								if (idx == 1000) {
									if (Settings.isExpertMode) {
										mDatabase.setActivateNewCard(Alerts.sCheckedResults[row]);
										if (Alerts.sCheckedResults[row]) {
											mCard.isInStudy = CardNode.constIsInStudy();
											Settings.setCommittedToday(Settings.sCommittedToday + 1);
											Settings.setManCommittedToday(Settings.sManCommittedToday + 1);
											changed = true;
										}
									}
								} else if (idx == 1002) {
									if (Settings.isExpertMode) {
										mCard.answerMode = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).answerMode;
										changed |= Alerts.sCheckedResults[row];
									}
								} else if (idx == 1004) {
									if (Settings.isExpertMode) {
										mCard.tags = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).tags;
										changed |= Alerts.sCheckedResults[row];
									}
								} else if (idx != 1003) {
									// A whole-card row sets all 8 fields of the target peer, whose
									// entries start at (mTargetPos + 1) * 8.
									if (idx < 0) {
										for (fieldIdx = 0; fieldIdx < 8; fieldIdx++) {
											mPeerCards[mTargetPos].fields[fieldIdx] = Alerts.sCheckedResults[row]
													? mTargetChanged[(mTargetPos + 1) * 8 + fieldIdx]
													: mTargetUnchanged[(mTargetPos + 1) * 8 + fieldIdx];
										}
									} else {
										mPeerCards[mTargetPos].fields[idx % 8] = Alerts.sCheckedResults[row] ? mTargetChanged[idx] : mTargetUnchanged[idx];
									}
								} else {
									mCard.learningLevel = (Alerts.sCheckedResults[row] ? mCard : mDatabase.cardsForRestore[mRestoreIdx]).learningLevel;
									changed |= Alerts.sCheckedResults[row];
								}
								// Any checked row counts as a change, including field rows.
								changed = changed || Alerts.sCheckedResults[row];
							}
							if (changed) {
								String[] original = new String[8];
								for (int f = 0; f < 8; f++)
									original[f] = mTargetUnchanged[(mTargetPos + 1) * 8 + f];
								Card card = mPeerCards[mTargetPos];
								card.updateInfo = Card.setModFlag(card.updateInfo, original);
								mPeerCards[mTargetPos].rewriteCard(mDatabase.getWritableDatabase(), 0);
							}
						}
						Tools.logLineNumber("CardEditPage");
						Intent intent = new Intent(this, _CardEditPage.class);
						intent.putExtra("cardIdx", mPeerCards[mTargetPos].cardIdx);
						int level = mPeerLevels[mTargetPos];
						// The title follows the peer level: 0 twin, 1 sibling, 3 link, anything
						// else friend.
						if (level == 0)
							intent.putExtra("title", getString(R.string.page_title_twin_edit));
						else if (level == 1)
							intent.putExtra("title", getString(R.string.page_title_sibling_edit));
						else if (level == 3)
							intent.putExtra("title", getString(R.string.page_title_link_edit));
						else
							intent.putExtra("title", getString(R.string.page_title_friend_edit));
						intent.putExtra("previousCardIdx", mCard.cardIdx);
						intent.putExtra("restoreIdx", mDatabase.getRestoreIdxAndInc());
						intent.putExtra("cardMode", 8);
						startActivityForResult(intent, 1);
						mAllowOnTextListener = true;
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e, "mTargetPos: " + mTargetPos + ", ri" + row + ", fi" + fieldIdx, false);
					}
					break;
				}
				if (Alerts.isNeutral()) {
					mAllowOnTextListener = false;
					int size = mSeqsAll.size();
					CharSequence[] items = new CharSequence[size];
					boolean[] checks = new boolean[size];
					mTargetIdx = new int[size];
					mTargetChangedViaIdx = new String[size];
					for (int i = 0; i < size; i++) {
						mTargetIdx[i] = mIdxsAll.get(i);
						if (mTargetIdx[i] >= 0)
							mTargetChangedViaIdx[i] = mTargetChanged[mTargetIdx[i]];
						items[i] = mSeqsAll.get(i);
						checks[i] = mChecksAll.get(i);
					}
					Alerts.selectMultiItemDialog(mContext, mOnDismissListener, mIconId, mJumpTitle, R.string.goto_family_help, items, checks,
							R.string.ok_button, 0, R.string.cancel_button, null, mBgsAll, mChecksAll);
					mSeqs = mSeqsAll;
					mIdxs = mIdxsAll;
					mAllowOnTextListener = true;
					break;
				}
				mAllowOnTextListener = true;
				break;
			}

			case 183: { // cut fields to the buffer or empty the card
				int buttonResult = Alerts.sButtonResult;
				if (buttonResult == DialogInterface.BUTTON_NEUTRAL || buttonResult == DialogInterface.BUTTON_POSITIVE) {
					// Positive cuts the fields into the buffer. Neutral only empties the card.
					if (buttonResult == DialogInterface.BUTTON_POSITIVE)
						mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
					mCard.eraseFields();
					setViewsFromCard();
					readoutViewsToCard();
					if (Alerts.isPositive())
						Alerts.shortToast(this, R.string.info_fields_cut);
					else
						Alerts.shortToast(this, R.string.info_card_emptied);
				}
				break;
			}

			case 217: {
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					// The family option is offered only when the parent holds more than one node.
					if (mNode.getParent().getnNodes() > 1) {
						Alerts.threeButtons(mContext, mOnDismissListener, R.string.generate_cards_from_selection, R.string.ok_button,
								R.string.add_family_button, R.string.cancel_button);
						break;
					}
					Alerts.twoButtons(mContext, mOnDismissListener, R.string.generate_cards_from_selection_short, R.string.ok_button,
							R.string.cancel_button);
				} else if (stage == 1) {
					mComStage = 2;
					String[] nodeNames = mNode.getParent().getNodeNames(0, 0, mNode.getName());
					boolean[] checks = new boolean[nodeNames.length];
					if (Alerts.isPositive()) {
						// Positive without the family list means no other nodes are chosen.
						Alerts.sCheckedResults = checks;
						onDismiss(null);
					} else if (Alerts.isNeutral()) {
						Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.add_family_button, nodeNames, checks, R.string.ok_button,
								R.string.cancel_button);
					}
				} else if (stage == 2 && Alerts.isPositive()) {
					generateCardsFromSelection();
				}
				break;
			}

			case 229: // word type feature
				if (Alerts.isPositive()) {
					// The flag is removed first so "T" appears only once.
					mNode.setFeatures(mNode.getFeatures().replace("T", "") + "T");
					findViewById(R.id.field5_button).setVisibility(View.VISIBLE);
				}
				if (Alerts.isNeutral()) {
					mNode.setFeatures(mNode.getFeatures().replace("T", ""));
					findViewById(R.id.field5_button).setVisibility(View.GONE);
				}
				break;

			case 239: { // buffer menu
				readoutViewsToCard();
				// Item 1 copies into the buffer and falls through to item 0, which empties the
				// card. Both then fall into item 2, whose copy runs only when the card is not
				// empty.
				switch (Alerts.sIntResult) {
				case 1:
					gaUiEvent("ltEmpty");
					mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
				case 0:
					gaUiEvent("ltCut");
					mCard.eraseFields();
					setViewsFromCard();
					if (Alerts.sIntResult == 1)
						Alerts.shortToast(this, R.string.info_fields_cut);
					else
						Alerts.shortToast(this, R.string.info_card_emptied);
				case 2:
					gaUiEvent("ltCopy");
					if (!mCard.isEmpty()) {
						readoutViewsToCard();
						if (mCard.areFieldsEqual(mDatabase.cardForCopyPaste)) {
							Alerts.shortToast(this, R.string.info_fields_and_buffer_identical);
							break;
						}
						mDatabase.cardForCopyPaste.copyFieldsFrom(mCard);
						Alerts.shortToast(this, R.string.info_fields_copied);
					}
					break;
				case 3:
					gaUiEvent("ltPaste");
					Tools.haptic(mTitleView, 0);
					mCard.copyFieldsFrom(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_pasted);
					setViewsFromCard();
					readoutViewsToCard();
					break;
				case 4:
					gaUiEvent("ltSwap");
					Tools.haptic(mTitleView, 0);
					mCard.swapFieldsWith(mDatabase.cardForCopyPaste);
					Alerts.shortToast(this, R.string.info_fields_swapped);
					setViewsFromCard();
					break;
				case 5: {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						gaUiEvent("btMultiLineClip");
						Tools.haptic(mTitleView, 0);
						Tools.logLineNumber("CardEditPage");
						Intent intent = new Intent(mContext, _CopyPage.class);
						intent.putExtra("searchText", "");
						intent.putExtra("directToCopy", true);
						intent.putExtra("copyMode", 0);
						intent.putExtra("dictIdx", -1);
						intent.putExtra("html", "");
						intent.putExtra("createCard", true);
						intent.putExtra("text", clipboard.getText());
						mActivity.startActivityForResult(intent, 8);
					}
					break;
				}
				default:
					break;
				}
				break;
			}

			case 246:
				if (Alerts.isPositive()) {
					Alerts.giveEmailFeedback(mContext, "developer@mail.example", "Stack undefined in CardEdit on exit",
							"Dear Developer,\n\nI encontered this error above.\n\nCircumstances:" + Alerts.getVersionInfo(mContext), null);
					break;
				}
				if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
					finish();
				break;

			case 259: { // hide the smiley tips
				int buttonResult = Alerts.sButtonResult;
				// Neutral hides all tips. Negative hides only the bubble. Positive hides this tip,
				// and hides all when no tips from the list remain.
				if (buttonResult != DialogInterface.BUTTON_NEUTRAL) {
					if (buttonResult == DialogInterface.BUTTON_NEGATIVE) {
						mBubbleGroup.setVisibility(View.GONE);
						break;
					}
					if (buttonResult != DialogInterface.BUTTON_POSITIVE)
						break;
					gaUiEvent("hideSmileySingle");
					mBubbleGroup.setVisibility(View.GONE);
					if (mAddStyleGroup != null && mAddStyleGroup.getVisibility() == View.VISIBLE)
						Settings.clearInitialContextHelpFlag(40);
					Settings.clearInitialContextHelpFlag(Settings.notExpertMode ? 99 : 106);
					Settings.setSmileyManStatus(false);
					if (Settings.testAnyInitialContextHelpFlag(Constants.SM_TIPS_LIST))
						break;
				}
				gaUiEvent("hideSmileyAll");
				Settings.sSmileyManUniqueDaysRef = -100;
				Settings.sSmileyManCommittedRef = -100;
				Settings.writeSettingsToContext(this);
				mBubbleGroup.setVisibility(View.GONE);
				Settings.setSmileyManStatus(false);
				Settings.clearInitialContextHelpFlags(Tools.appendInts(Constants.SM_TIPS_LIST_SHORT, new int[] { Settings.notExpertMode ? 99 : 106 }));
				break;
			}

			case 274:
				comMoreMenu();
				break;

			case 287: {
				if (Tools.sActivities != null && Alerts.sIntResult >= 0 && Alerts.sIntResult < Tools.sActivities.size()) {
					ResolveInfo item = Tools.sActivities.get(Alerts.sIntResult);
					Tools.sIntent.setClassName(item.activityInfo.packageName, item.activityInfo.name);
					startActivity(Tools.sIntent);
				}
				// Cleared on every result, so a stale list is never reused.
				Tools.sActivities = null;
				break;
			}

			case 302: { // cloze settings for mind maps and flow charts
				String[] values = getResources().getStringArray(R.array.cloze_helper_values);
				String text = mFieldEdits[mSelIdx].getText().toString();
				int stage = mComStage;
				// Stages 0 and 1 pick a setting for a mind map or a flow chart. Stage 5 applies
				// the dialog result.
				if (stage != 0 && stage != 1) {
					if (stage != 5 || !Alerts.isNonNegativeButton())
						break;
					mSelStart = mFieldEdits[mSelIdx].getSelectionStart();
					String setting = "";
					if (Alerts.isPositive()) {
						setting = values[Alerts.sIntResult];
						// Item 4 opens the cloze assistant without changing the settings line.
						if (Alerts.sIntResult == 4) {
							Settings.sLastClickTime = 0L;
							onClick(mClozeAssistantButton);
							mAutoClozeOperation = 0;
							return;
						}
						// 1 means mind map, 2 means flow chart and 3 means the settings are
						// deleted. The value is read while the assistant runs and reset to 0
						// afterwards.
						mAutoClozeOperation = text.contains("FlowChart") ? 2 : 1;
					} else if (Alerts.isNeutral()) {
						mAutoClozeOperation = 3;
					}
					if (!setting.isEmpty())
						setting = "\n" + "<small><fc:#b3b3b3>\u00b0\u00b0</fc></small>".replace("\u00b0\u00b0", setting);
					String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
					// An existing "[Settings::" block is replaced. Otherwise the new setting is
					// appended.
					if (fieldText.contains("[Settings::"))
						fieldText = _ClozeAssistantPage.PATTERN_CLOZE_SETTINGS_FORMAT.matcher(fieldText).replaceFirst(setting);
					else if (!setting.isEmpty())
						fieldText = fieldText + setting;
					mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(this, fieldText, mSelStart));
					Settings.sLastClickTime = 0L;
					onClick(mClozeAssistantButton);
					mAutoClozeOperation = 0;
					break;
				}
				if (areClozesAllowed()) {
					// preselect the setting already present in the text
					int preset = text.contains("FlowChart") ? 0 : 4;
					preset = text.contains("[Settings::") ? preset : 0;
					preset = !text.contains(values[1]) ? preset : 1;
					preset = text.contains(values[2]) ? 2 : preset;
					preset = text.contains(values[3]) ? 3 : preset;
					Alerts.threeButtonsWithHelp(mContext, mOnDismissListener, mComStage == 0 ? R.string.dlg_mind_map_cloze : R.string.dlg_flow_chart_cloze,
							R.string.add_update_button, R.string.delete_button, R.string.cancel_button,
							getResources().getTextArray(R.array.cloze_helper_items), null, preset);
					mComStage = 5;
				}
				break;
			}

			case 304: { // sticky field
				String[] stickyFields = mNode.getStickyFields();
				String stickyText = stickyFields[mSelIdx];
				String fieldText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
				switch (mComStage) {
				case 0:
					if (stickyText.length() == 0) {
						if (fieldText.length() == 0) {
							Alerts.shortToast(mContext, "Field is empty, cannot make sticky");
							break;
						}
						mNode.setStickyField(mSelIdx, fieldText);
						setStickyIcon(mSelIdx, true);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Enable sticky field");
						break;
					}
					mNode.setStickyField(mSelIdx, "");
					setStickyIcon(mSelIdx, false);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Disable sticky field");
					break;
				case 1:
					// With a sticky text, the user chooses between update and disable. Without
					// one, the field becomes sticky.
					mComStage = !stickyText.isEmpty() ? 5 : 0;
					onDismiss(null);
					break;
				case 2:
					mNode.setStickyField(mSelIdx, "");
					setStickyIcon(mSelIdx, false);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Disable sticky field");
					break;
				case 5:
					mComStage = 6;
					Alerts.threeButtons(this, this, R.string.dlg_ask_update_disable_sticky, R.string.update_button, R.string.disable_button,
							R.string.cancel_button);
					break;
				case 6:
					if (Alerts.isPositive()) {
						mNode.setStickyField(mSelIdx, fieldText);
						setStickyIcon(mSelIdx, true);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Update sticky field");
						break;
					}
					if (Alerts.isNeutral()) {
						mNode.setStickyField(mSelIdx, "");
						setStickyIcon(mSelIdx, false);
						mTopNode.saveToNodeDatabase("sticky");
						Alerts.shortToast(mContext, "Disable sticky field");
					}
					break;
				case 7:
					mNode.setStickyField(mSelIdx, fieldText);
					setStickyIcon(mSelIdx, true);
					mTopNode.saveToNodeDatabase("sticky");
					Alerts.shortToast(mContext, "Update sticky field");
					break;
				default:
					break;
				}
				break;
			}

			case 306: { // answer mode
				// Proceeds when either result is 0 or more, or -2. -2 resets the answer mode to -1
				// or the button flags to -1.
				if (Alerts.sIntResult < 0 && (Alerts.sIntResult != -2 && Alerts.sIntResult2 < 0 && Alerts.sIntResult2 != -2))
					break;
				addCurrentToUndoList(readoutViewsToCard(true));

				if (Alerts.sIntResult == -2)
					mCard.answerMode = -1;
				else
					mCard.answerMode = Alerts.sIntResult;

				if (Alerts.sIntResult2 == -2)
					mNode.setExtraButtonFlags(-1);
				else if (Alerts.sIntResult2 >= 0)
					mNode.setExtraButtonFlags(Alerts.sIntResult2);

				try {
					if (mRestoreIdx >= 0)
						if ((mCard.answerMode == mDatabase.cardsForRestore[mRestoreIdx].answerMode) == mCardChangeFlags.get(8)) {
							mCardChangeFlags.flip(8);
						}
				} catch (Exception e) {
					Tools.logProg("mRestoreIdx: " + mRestoreIdx);
					Tools.logProg("answerMode: " + mCard.answerMode);
					Tools.handleException(mContext, mHandler, e);
				}

				setAnswerModeFromCard();
				break;
			}

			case 313: { // word type
				int stage = mComStage;
				// Stages 0 and 2 ask for the main word type. Stage 2 goes on to the family word
				// types at stage 4.
				if (stage == 0 || stage == 2) {
					mComStage = stage + 1;
					Alerts.selectionDialog(mContext, mOnDismissListener, getString(R.string.title_set_main_word_type),
							getResources().getTextArray(R.array.main_word_type_entries), false, R.string.word_type_button, R.string.more_tips_button,
							R.string.cancel_button);
				} else if (stage == 1 || stage == 3) {
					if (Alerts.isNeutral()) {
						// Both help buttons reopen the same dialog and show the help on top of it.
						mComStage--;
						onDismiss(null);
						Alerts.showHelpText(mContext, R.string.kind_wizard_button_help);
						break;
					}
					if (Alerts.isPositive()) {
						mComStage--;
						onDismiss(null);
						Alerts.showHelpText(mContext, R.string.glos_word_type);
						break;
					}
					if (Alerts.sIntResult >= 0) {
						String wordType = getResources().getStringArray(R.array.main_word_type_values)[Alerts.sIntResult];
						mFieldEdits[4].setText(wordType);
						if (mComStage == 3) {
							mComStage = 4;
							CharSequence[] entries = getResources().getTextArray(R.array.family_word_type_entries);
							boolean[] checks = new boolean[entries.length];
							Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_set_family_word_type, entries, checks,
									R.string.ok_button, 0);
							// For English cards from wizard mode 3, an empty article field is
							// filled according to the word type.
							if (mNode.getWizMod() == 3 && mNode.getLanguage2().equals("English (En)")
									&& mFieldEdits[2].getText().toString().isEmpty()) {
								if (wordType.equals("N"))
									mFieldEdits[2].setText("the");
								if (wordType.equals("V"))
									mFieldEdits[2].setText("to");
							}
						}
					}
				} else if (stage == 4 && Alerts.isPositive()) {
					String familyTypes = "";
					for (int i = 0; i < Alerts.sCheckedResults.length; i++) {
						if (Alerts.sCheckedResults[i])
							familyTypes = familyTypes + getResources().getStringArray(R.array.family_word_type_values)[i];
					}
					if (familyTypes.length() > 0) {
						EditText editText = mFieldEdits[4];
						editText.setText(editText.getText().append(" / ").append(familyTypes));
					}
				}
				break;
			}

			case 315:
				if (Alerts.isPositive()) {
					Settings.sLastClickTime = 0L;
					onClick(mStartButton);
					break;
				}
				if (Alerts.isNeutral()) {
					makeSelectionPhrase();
					break;
				}
				if (Alerts.sButtonResult == -10) {
					int selectionStart = mFieldEdits[mSelIdx].getSelectionStart();
					int selectionEnd = mFieldEdits[mSelIdx].getSelectionEnd();
					mFieldEdits[mSelIdx].getText().replace(selectionStart, selectionEnd, " " + Alerts.sTextResult + " ");
					mFieldEdits[mSelIdx].setSelection(selectionStart, Alerts.sTextResult.length() + selectionStart + 2);
				}
				break;

			case 316: { // article
				int stage = mComStage;
				if (stage != 0) {
					if (stage != 1 || !Alerts.isPositive())
						break;
					// A result with "{" is appended to field 1. Other results replace the article
					// in field 2.
					if (Alerts.sTextResult.contains("{")) {
						EditText editText = mFieldEdits[1];
						editText.setText(editText.getText().append(" ").append(Alerts.sTextResult));
						if ((mNode.getLanguage2().equals("Italian (It)") || mNode.getLanguage2().equals("French (Fr)"))
								&& !mFieldEdits[2].getText().toString().contains("l'")) {
							mFieldEdits[2].getText().insert(0, "l'");
						}
					} else {
						mFieldEdits[2].setText(Alerts.sTextResult);
					}
					// An article implies a noun, so "N" is added to the word type when missing.
					if (!mFieldEdits[4].getText().toString().contains("N")) {
						EditText editText = mFieldEdits[4];
						editText.setText(editText.getText().insert(0, "N"));
					}
					break;
				}
				_ItemListPage.sLanguageArticles.get(mNode.getLanguage2());
				mComStage = 1;
				// Spaces and dots are removed. The empty alternative in the group matches nothing,
				// so only ",," goes. Empty groups are merged.
				String articles = _ItemListPage.sLanguageArticles.get(mNode.getLanguage2()).replaceAll("( |\\.||,,)", "").replace(";;", ";");
				String[] groups = articles.split(";");
				String[][] table = new String[groups.length][0];
				for (int i = 0; i < groups.length; i++)
					table[i] = groups[i].split(",");
				StringBuilder builder = new StringBuilder();
				// Column by column, so the options list the first article of every group, then the
				// second, and so on. Empty cells are skipped.
				for (int col = 0; col < table[0].length; col++) {
					for (int row = 0; row < groups.length; row++) {
						if (!table[row][col].isEmpty()) {
							builder.append(",");
							builder.append(table[row][col]);
						}
					}
				}
				String title = getString(R.string.title_set_article);
				String dialogTitle = articles.contains("{") ? title + " ({} -> #2)" : title;
				String options = builder.substring(1);
				Alerts.selectionDialog(mContext, mOnDismissListener, dialogTitle, options.split(","), false, 0);
				break;
			}

			case 338: { // learning level
				if (Alerts.sIntResult >= 0) {
					addCurrentToUndoList(readoutViewsToCard(true));
					// Item 0, 1 and 2 give that level. From item 3 the levels double, so item i
					// gives 2^(i-1) up to 512. Example: item 5 gives 16.
					switch (Alerts.sIntResult) {
					case 0:
						mCard.learningLevel = 0;
						break;
					case 1:
						mCard.learningLevel = 1;
						break;
					case 2:
						mCard.learningLevel = 2;
						break;
					case 3:
						mCard.learningLevel = 4;
						break;
					case 4:
						mCard.learningLevel = 8;
						break;
					case 5:
						mCard.learningLevel = 16;
						break;
					case 6:
						mCard.learningLevel = 32;
						break;
					case 7:
						mCard.learningLevel = 64;
						break;
					case 8:
						mCard.learningLevel = 128;
						break;
					case 9:
						mCard.learningLevel = 256;
						break;
					case 10:
						mCard.learningLevel = 512;
						break;
					default:
						break;
					}
					try {
						if (mRestoreIdx >= 0)
							if ((mCard.learningLevel == mDatabase.cardsForRestore[mRestoreIdx].learningLevel) == mCardChangeFlags.get(9)) {
								mCardChangeFlags.flip(9);
							}
					} catch (Exception e) {
						Tools.logProg("mRestoreIdx: " + mRestoreIdx);
						Tools.logProg("learningLevel: " + mCard.learningLevel);
						Tools.handleException(mContext, mHandler, e);
					}
					setLearningLevelFromCard();
				}
				break;
			}

			case 351: { // insert a table
				setEditTextStartEnd();
				if (mEditText == null) {
					Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
					break;
				}
				int stage = mComStage;
				// Stage 0 leads to stage 1, a table with a header. Stage 3 leads to stage 4,
				// without a header. Stage 6 leads to stage 7, which converts the selected lines.
				if (stage == 0 || stage == 3 || stage == 6) {
					if (stage == 6) { // convert the selected lines into a table
						if (!Alerts.isPositive())
							break;
						String sep = Alerts.sCheckedResults[0] ? "|," : "";
						if (Alerts.sCheckedResults[1])
							sep = sep + "|;";
						if (Alerts.sCheckedResults[2])
							sep = sep + "|\\|";
						// The regex needs a double backslash as the divider, escaped once for Java
						// and once for the regex.
						if (Alerts.sCheckedResults[3])
							sep = sep + "|\\\\\\\\";
						if (sep.isEmpty())
							Alerts.oneButton(mContext, R.string.warn_at_least_one_column_divider_has_to_be_selected);
						else
							sep = "\\ ?(" + sep.substring(1) + ")\\ ?";
						String[] lines = mEditText.getText().toString().substring(mSelectionStart, mSelectionEnd).split("\n");
						if (lines[0].startsWith("##"))
							lines[0] = lines[0].substring(2);
						int maxLen = 0;
						for (String l : lines)
							maxLen = Math.max(maxLen, l.split(sep).length);
						for (int i = 0; i < lines.length; i++) {
							int actLen = lines[i].split(sep).length;
							// Short lines are padded with empty cells, 3 characters each. The
							// padding string holds only 3 of them, so a line may lack at most 3
							// cells.
							lines[i] = lines[i].replaceAll(sep, " | ") + " |  |  | ".substring(0, (maxLen - actLen) * 3);
						}
						mPreviousTextResult = Tools.concatStrings(lines, "\n");
						// Encodes the size as cols - 1 + (rows - 1) * 4. Example: 3 lines with up
						// to 3 columns give 10.
						Alerts.sIntResult = maxLen - 1 + (lines.length - 1) * 4;
					}
					if (!Alerts.isPositive())
						break;
					mComStage++;
					mPreviousIntResult = Alerts.sIntResult;
					if (mComStage == 1 || mComStage == 7) {
						Alerts.selectMultiItemDialog(mContext, mOnDismissListener, "Table Features",
								getResources().getStringArray(R.array.table_form_entries),
								new boolean[] { true, true, false, false, false, false, false, false, false }, R.string.ok_button, 0, 0);
						break;
					}
				} else if (stage != 1 && stage != 4 && stage != 7) {
					break;
				}
				if (Alerts.isPositive()) {
					boolean withHeader = mComStage == 1 || mComStage == 7;
					boolean[] bools = Alerts.sCheckedResults;
					// Decodes the size index. Example: 9 gives 3 rows and 1 column. The column
					// count is 0 to 3.
					int rows = mPreviousIntResult / 4 + 1;
					int cols = mPreviousIntResult % 4;
					StringBuilder sb = new StringBuilder();
					boolean useShort = Settings.sUseShorthand;
					String line = " |  |  | ".substring(0, cols * 3);

					int pos = -1;
					if (withHeader) {
						String shape = "";
						for (int i = 1; i < bools.length; i++)
							if (bools[i])
								shape += "HFLGSClcr".charAt(i);
						sb.append("##");
						if (!shape.isEmpty()) {
							sb.append("[");
							sb.append(shape);
							sb.append("] ");
						} else
							sb.append(" ");
						int headerLength = sb.length();
						// Stage 7 puts the converted lines after the header and adds no empty
						// rows.
						if (mComStage == 7)
							sb.append(mPreviousTextResult);
						else if (bools[0]) {
							sb.append(line);
							// The cursor mark goes into the header row when it has cells.
							// Otherwise it goes after the header's trailing space.
							pos = headerLength;
						} else
							pos = headerLength + 1;
						sb.append("\n");
					} else {
						pos = 0;
					}
					if (mComStage != 7)
						for (int i = 0; i < rows; i++) {
							sb.append(line);
							sb.append("\n");
						}

					// cursor mark
					if (pos >= 0)
						sb.insert(pos, "\u00b0\u00b0");
					startTextBlockInsert(sb.toString(), false);
					// No mark was inserted, so the cursor is put back at the old selection start.
					if (pos < 0)
						mEditText.setSelection(mSelectionStart);
				}
				break;
			}

			case 352: { // insert a list
				// Each prefix starts with a newline. The index matches the list-type dialog.
				String[] prefixes = "\n* ,\n1. ,\na. ,\nA. ,\ni. ,\nI. ,\n\u2684 ".split(",");
				int stage = mComStage;
				if (stage == 0 || stage == 3) {
					if (Alerts.isPositive()) {
						mComStage++;
						mPreviousIntResult = Alerts.sIntResult;
						Alerts.selectionDialog(mContext, mOnDismissListener, "#Lines to add in List",
								getResources().getStringArray(R.array.list_line_entries));
					}
				} else if (stage == 1 || stage == 4) {
					if (Alerts.isPositive()) {
						boolean withListTags = mComStage == 1;
						int lineCount = Alerts.sIntResult + 1;
						int idx = mPreviousIntResult;
						StringBuilder sb = new StringBuilder();
						int pos;
						if (Settings.sUseShorthand) {
							String prefix = prefixes[idx];
							pos = prefix.length();
							for (int i = 0; i < lineCount; i++)
								sb.append(prefix);
							if (((EditText) getCurrentFocus()).getText().toString().length() == 0
									|| ((EditText) getCurrentFocus()).getSelectionStart() == 0) {
								// At the start of an empty field, or with the cursor at position
								// 0, the leading newline is dropped and the mark moves back by
								// one.
								pos--;
								sb.delete(0, 1);
							}
						} else {
							String closing = "";
							int start;
							if (withListTags) {
								String opening;
								if (idx != 0) {
									opening = "<ol type=\"" + " 1aAiI".charAt(idx) + "\">\n";
									closing = "</ol>\n";
								} else {
									opening = "<ul>\n";
									closing = "</ul>";
								}
								// 6 is the length of "  <li>", so the mark lands inside the first
								// item.
								start = opening.length() + 6;
								sb.append(opening);
							} else {
								start = 6;
							}
							for (int i = 0; i < lineCount; i++)
								sb.append("  <li></li>\n");
							if (withListTags)
								sb.append(closing);
							pos = start;
						}
						sb.insert(pos, "\u00b0\u00b0");
						startTextBlockInsert(sb.toString(), false);
					}
				}
				break;
			}

			case 355:
				if (Alerts.isPositive())
					startTextBlockInsert(Alerts.sTextResult, true);
				break;

			case 356: { // LaTeX formula with boundaries, argument and differentials
				if (!Alerts.isPositive() && (Alerts.sIntResult < 0 || Alerts.sTextResult.isEmpty()))
					break;
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					String result = Alerts.sTextResult;
					// The first line of the chosen entry is a label and is dropped.
					mPreviousTextResult = result.substring(result.indexOf('\n') + 1);
					// "⋮" marks where boundaries go and "…" marks the argument. Boundaries are
					// asked for first.
					if (mPreviousTextResult.contains("\u22ee")) {
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Boundaries", getResources().getStringArray(R.array.latex_boundary_entries),
								false, 0, R.string.skip_button, 0, 0);
						break;
					}
					if (mPreviousTextResult.contains("\u2026")) {
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Argument", getResources().getStringArray(R.array.latex_arg_entries), false,
								0, R.string.skip_button, 0, 0);
						break;
					}
					Alerts.sTextResult = mPreviousTextResult;
				} else if (stage == 1) {
					if (mPreviousTextResult.contains("\u22ee"))
						Alerts.sTextResult = mPreviousTextResult.replace("\u22ee", Alerts.sTextResult);
					else if (mPreviousTextResult.contains("\u2026"))
						Alerts.sTextResult = mPreviousTextResult.replace("\u2026", Alerts.sTextResult);
					// Any formula containing "int" also asks for differentials.
					if (Alerts.sTextResult.contains("int")) {
						mComStage = 2;
						mPreviousTextResult = Alerts.sTextResult;
						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Differentials",
								getResources().getStringArray(R.array.latex_differential_entries), false, 0, R.string.skip_button, 0, 0);
						break;
					}
				} else if (stage == 2) {
					Alerts.sTextResult = mPreviousTextResult + " \u00b0\u00b0 " + Alerts.sTextResult;
				}
				startTextBlockInsert(Alerts.sTextResult, true);
				break;
			}

			case 357:
				if (Alerts.isPositive()) {
					// Results longer than 2 characters keep only the first character.
					if (Alerts.sTextResult.length() > 2)
						Alerts.sTextResult = Alerts.sTextResult.substring(0, 1);
					startTextBlockInsert(Alerts.sTextResult, mIsLatexInsertText);
				}
				break;

			case 358:
				if (Alerts.isPositive()) {
					boolean[] bools = Alerts.sCheckedResults;
					String config = "";
					for (int i = 0; i < bools.length; i++) {
						if (bools[i])
							config = config + "HFLGSClcr".charAt(i + 1);
					}
					insertTableConfig(config);
				}
				break;

			case 359: { // change the list type
				if (Alerts.isPositive()) {
					mEditText = (EditText) getCurrentFocus();
					Editable text = mEditText.getText();
					String content = text.toString();
					char listType = moveCursorToEOLAndReturnType();
					// an html list is converted to shorthand first
					if (Pattern.compile("(?s)<([ou])l[^>]*?>(.*)<\\/\\1l>").matcher(content).find()) {
						// An HTML list is first turned into "* " lines, so the prefix swap below
						// works on shorthand.
						content = content.replaceAll("(?s)<([ou])l[^>]*?>(.*)<\\/\\1l>", "$2").replaceAll("<li[^>]*?>(.+?)<\\/li>\\s*?", "* $1\n");
						mEditText.getSelectionStart();
						mEditText.getSelectionEnd();
						text.replace(0, text.length(), content);
						listType = '*';
					}
					String oldPrefix = "\n" + (listType != '*' && listType != '\u2684' ? listType + "." : String.valueOf(listType));
					String newPrefix = "\n" + (Alerts.sIntResult == 0 ? "*"
							: Alerts.sIntResult == 6 ? "\u2684" : "*1aAiI".charAt(Alerts.sIntResult) + ".");
					int selectionStart = mEditText.getSelectionStart();
					int selectionEnd = mEditText.getSelectionEnd();
					int from = 0;
					// Without a selection, the whole text from the start is converted.
					if (selectionStart == selectionEnd)
						selectionEnd = text.length();
					else
						from = selectionStart;
					// Walks backwards so earlier offsets in the original text stay valid after
					// prefixes of different length are replaced.
					for (int pos = content.lastIndexOf(oldPrefix, selectionEnd); pos >= from; pos--, pos = content.lastIndexOf(oldPrefix, pos)) {
						text.replace(pos, oldPrefix.length() + pos, newPrefix);
					}
					// A list line at the start of the range has no newline before it, so it is
					// handled separately.
					if (content.substring(from).startsWith(oldPrefix.substring(1)))
						text.replace(from, oldPrefix.length() + from - 1, newPrefix.substring(1));
				}
				break;
			}

			case 360:
				if (!Alerts.isPositive() && Alerts.sButtonResult != -10)
					break;
				// Keeps the environment text before the no-break space and re-enters code 57 to
				// insert it.
				Alerts.sTextResult = Alerts.sTextResult.substring(0, Alerts.sTextResult.indexOf('\u00a0'));
				mComCode = 57;
				onDismiss(null);
				break;

			case 362:
				if (Alerts.isPositive()) {
					// Entries are tab-separated, one value per field from field 0.
					String[] content = getResources().getStringArray(R.array.total_fitness_example_content)[Alerts.sIntResult].split("\t");
					for (int i = 0; i < content.length; i++)
						mFieldEdits[i].setText(content[i]);
				}
				break;

			case 363:
				if (Alerts.isPositive()) {
					mFitPlotMode = Alerts.sIntResult;
					updateFitness(true);
				}
				break;

			case 381: // font color
				if (Alerts.itemTapped()) {
					try {
						if (Settings.sPreviewFormat) {
							// With preview formatting, the style is applied as a span. Otherwise
							// markup is inserted through the template branch of code 57.
							ForegroundColorSpan span = new ForegroundColorSpan(Alerts.sColorResult);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// The alpha is dropped and six hex digits remain. Example: 0xFF3366CC
							// becomes "3366cc".
							Alerts.sTextResult = Constants.EDIT_STYLES[15].replace("([0-9a-fA-F]{3,8})",
									String.format("%06x", Alerts.sColorResult & 0xffffff));
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				} else if (Alerts.isNeutral()) {
					// Neutral switches between day and night mode and reopens the picker.
					Settings.setNightMode(!Settings.getNightMode(this));
					Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0, MemoColorPicker.CM_FONT,
							Settings.sSaveNightMode, true, -1, 0, Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode,
							R.string.cancel_button);
				}
				updateSurroundingStyles();
				break;

			case 382:
				if (mComStage == 0)
					startConjugatePage(false);
				break;

			case 389: { // conjugation table assistant
				int stage = mComStage;
				if (stage == 0) {
					Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards", new String[] { "Field4" },
							"ItemPath = " + DatabaseUtils.sqlEscapeString(mNode.getFullName())
									+ " AND Field1 GLOB 'Conjugation Card*' AND Field4 GLOB 'v*'",
							null, null, null, null, null);
					if (cursor.moveToFirst()) {
						String template = cursor.getString(0);
						Verb verb = new Verb("xx", "dummy1", "yy", "dummy2");
						String error = verb.deSerialize(template, false, false);
						if (error.isEmpty()) {
							verb.clearForms();
							String serialized = verb.serialize(false, true, false);
							mFieldEdits[0].setText("Conjugation Card");
							mFieldEdits[3].setText(serialized);
							break;
						}
						Alerts.oneButton(mContext, R.string.err_could_not_read_template_card, new String[] { error });
						break;
					}
				} else if (stage == 2) {
					if (!Alerts.isPositive())
						break;
					String[] pronouns = Alerts.sTextResult.split("\n");
					if (pronouns.length == 6) {
						Settings.setPronouns(this, Alerts.sTextResult, Tools.getLangShortLower(mNode.getLanguage2()));
						String table = "\n\n##[FSC] \n1 | \u00b0\u00b0 | \n2 | \u00b0\u00b0 | \n3 | \u00b0\u00b0 | \n4 | \u00b0\u00b0 | \n5 | \u00b0\u00b0 | \n6 | \u00b0\u00b0 | ";
						for (int i = 0; i < pronouns.length; i++)
							table = table.replaceFirst("\u00b0\u00b0", pronouns[i]);
						String addition = mFieldEdits[3].getText().toString().isEmpty() ? "v1\n\nM | " + table : table;
						mFieldEdits[0].setText("Conjugation Card");
						mFieldEdits[3].setText(mFieldEdits[3].getText() + addition);
						break;
					}
					mComStage = 1;
					onDismiss(null);
					Alerts.shortToast(mContext, R.string.warn_not_6_pronouns);
					break;
				} else if (stage != 1) {
					break;
				}
				mComStage = 2;
				String pronouns = Settings.getPronouns(this, Tools.getLangShortLower(mNode.getLanguage2()));
				Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.title_conjugation_table_assistant, R.string.sum_simple_conjugator_assistant,
						pronouns, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0, R.string.hint_simple_conjugator_assistant);
				break;
			}

			case 408: { // web image search
				if (mComStage != 1 || !Alerts.isPositive())
					break;
				int fieldIdx = Alerts.sIntResult;
				mWebSearchIdx = fieldIdx;
				mSelStart = mSelEnd = mFieldEdits[fieldIdx].getText().length();
				mFieldEdits[fieldIdx].requestRectangleOnScreen(new Rect(0, 0, 0, mFieldEdits[fieldIdx].getHeight()));
				Intent intent = new Intent(this, _SelectImagePage.class);
				_SelectItemPage.cleanStatic();
				intent.putExtra("source", getWordUnderCursor(mSelIdx, false, "", false));
				intent.putExtra("canMultiSel", true);
				startActivityForResult(intent, 201);
				break;
			}

			case 422: // bigger font
				if (Alerts.isPositive()) {
					try {
						float size = getResources().getIntArray(R.array.font_size_bigger_values)[Alerts.sIntResult] / 100.0F;
						// 125 % and 85 % use the plain big and small styles instead of an explicit
						// size.
						if (Math.abs(size - 1.25F) < 0.01F) {
							styleText(getFocusedIdx(), 2, false);
							return;
						}
						if (Settings.sPreviewFormat) {
							RelativeSizeSpan span = new RelativeSizeSpan(size);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// String.replace is literal, so the style template must contain the
							// exact text ":\d{3}%". Example: 150 gives ":150%".
							Alerts.sTextResult = Constants.EDIT_STYLES[13].replace(":\\d{3}%", ":" + Math.round(size * 100.0F) + "%");
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				}
				updateSurroundingStyles();
				break;

			case 423: // smaller font
				if (Alerts.isPositive()) {
					try {
						float size = getResources().getIntArray(R.array.font_size_smaller_values)[Alerts.sIntResult] / 100.0F;
						if (Math.abs(size - 0.85F) < 0.01F) {
							styleText(getFocusedIdx(), 3, false);
							return;
						}
						if (Settings.sPreviewFormat) {
							RelativeSizeSpan span = new RelativeSizeSpan(size);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							// As above, the template must contain the literal ":\d{2}%".
							Alerts.sTextResult = Constants.EDIT_STYLES[14].replace(":\\d{2}%", ":" + Math.round(size * 100.0F) + "%");
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				}
				updateSurroundingStyles();
				break;

			case 424: // background color
				if (Alerts.itemTapped()) {
					try {
						int color = Alerts.sColorResult;
						if (Settings.sPreviewFormat) {
							BackgroundColorSpan span = new BackgroundColorSpan(color);
							mEditText.getText().setSpan(span, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(-16777215);
							mEditText.getText().setSpan(foregroundSpan, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						} else {
							Alerts.sTextResult = Constants.EDIT_STYLES[16].replace("([0-9a-fA-F]{3,8})", String.format("%06x", color & 0xffffff));
							Alerts.sIntResult = 0;
							Alerts.sItems = Constants.EDIT_STYLES;
							mComCode = 57;
							mComStage = 0;
							((_CardEditPage) mThis).onDismiss(null);
						}
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e);
						Alerts.shortToast(mContext, R.string.toast_could_not_set_color);
					}
				} else if (Alerts.isNeutral()) {
					Settings.setNightMode(!Settings.getNightMode(this));
					Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0, MemoColorPicker.CM_FONT,
							Settings.sSaveNightMode, true, -1, 0, Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode,
							R.string.cancel_button);
				}
				updateSurroundingStyles();
				break;

			case 431: { // insert a cloze template, removing brackets around the selection
				if (Alerts.isPositive()) {
					EditText currentFocus = (EditText) getCurrentFocus();
					String selection = currentFocus.getText().toString().substring(currentFocus.getSelectionStart(), currentFocus.getSelectionEnd());
					int bracketLength = 0;
					if (selection.startsWith("[\"`") && selection.endsWith("`\"]"))
						bracketLength = 3;
					else if (selection.startsWith("((") && selection.endsWith("))") || selection.startsWith("))") && selection.endsWith("(("))
						bracketLength = 2;
					else if (selection.startsWith("(") && selection.endsWith(")") || selection.startsWith(")") && selection.endsWith("(")
							|| selection.startsWith("[") && selection.endsWith("]"))
						bracketLength = 1;
					if (bracketLength > 0) {
						// The closing brackets are deleted first so the start offset is still
						// valid for the opening ones.
						currentFocus.getEditableText().delete(currentFocus.getSelectionEnd() - bracketLength, currentFocus.getSelectionEnd());
						currentFocus.getEditableText().delete(currentFocus.getSelectionStart(), currentFocus.getSelectionStart() + bracketLength);
					}
					String template = Alerts.sTextResult;
					// The first line of a template is its label. "//" becomes a line break.
					int lineEnd = template.indexOf('\n');
					if (lineEnd > 0)
						template = template.substring(lineEnd + 1).replace("//", "\n");
					if (Alerts.isPositive() && !template.isEmpty()) {
						startTextBlockInsert(template.replace(";\u25baClozeHelp\n", "; \u25ba ClozeAssistant for the other cards\n").replace(
								";\u25baFlowClozeHelp",
								"; define labels for clozes in the beginning, otherwise Memorion cannot fill-in the clozes correctly\n; each label needs to have its own shape, the brackets form the cloze do not count"),
								mIsLatexInsertText);
					}
				}
				break;
			}

			case 436: {
				if (!Alerts.sTextResult.equals("")) {
					EditText editText = mFieldEdits[mSelIdx];
					editText.getText().replace(mSelStart, mSelEnd, Alerts.sTextResult);
					mNewText = Tools.convertBackIfNeeded(editText);
					mDoInsertText = true;
					readoutViewsToCard();
					if (mAutoClozeOperation != 0) {
						// After 300 ms the cloze settings flow re-enters at stage 5 and reopens
						// the assistant.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Alerts.sIntResult = _CardEditPage.this.mAutoClozeIdx;
								_CardEditPage.this.mComCode = 302;
								_CardEditPage.this.mComStage = 5;
								_CardEditPage.this.onDismiss(null);
							}
						}, 300L);
					}
				}
				break;
			}

			case 439:
				if (Alerts.isPositive()) {
					onClick(R.id.drag_map_button);
					break;
				}
				if (isWithinTextBlock(new String[] { "MindMap" }, "") == null)
					startTextBlockInsert("#MindMap\n\u00b0\u00b0\n/MindMap", false);
				onClick(R.id.mind_map_2_button);
				break;

			case 442:
				if (Alerts.isPositive()) {
					onClick(R.id.label_image_button);
					break;
				}
				if (Alerts.isNeutral())
					onClick(R.id.occlude_image_button);
				break;

			case 447:
				if (Alerts.isPositive()) {
					mCard.tags = Tools.concatStrings(Alerts.sStringsResult, " ");
					setTagsFromCard();
				}
				break;

			case 452: { // YouTube link with start time and options
				if (Alerts.isPositive()) {
					String url = Alerts.sTextResult;
					Matcher matcher = Constants.YOUTUBE_PATTERN.matcher(url);
					if (matcher.find()) {
						String link = "https://www.youtu.be/LINK".replace("LINK", matcher.group(1));
						// Only non-zero parts are added. Example: 0 h, 2 m and 5 s give "?t=2m5s".
						if (Alerts.sIntResults[0] + Alerts.sIntResults[1] + Alerts.sIntResults[2] > 0) {
							link = link + "?t=";
							if (Alerts.sIntResults[0] != 0)
								link = link + Alerts.sIntResults[0] + "h";
							if (Alerts.sIntResults[1] != 0)
								link = link + Alerts.sIntResults[1] + "m";
							if (Alerts.sIntResults[2] != 0)
								link = link + Alerts.sIntResults[2] + "s";
						}
						String options = "";
						if (Alerts.sCheckedResults[0])
							options = "A";
						if (Alerts.sCheckedResults[1])
							options = options + "M";
						if (Alerts.sCheckedResults[2])
							options = options + "L";
						if (Alerts.sCheckedResults[3])
							options = options + "c";
						String replacement = !options.isEmpty() ? link + " [" + options + "]" : link;
						EditText editText = mFieldEdits[mSelIdx];
						// The entered URL must still be present in the field. If it is not, start
						// is -1 and replace throws.
						int start = editText.getText().toString().indexOf(url);
						editText.getEditableText().replace(start, url.length() + start, replacement);
					}
				}
				break;
			}

			case 455: { // search in the fields
				if (Alerts.isPositive()) {
					String searchText = Alerts.sTextResult;
					mSearchPatternText = searchText;
					// Matching is literal and case-insensitive. An empty text clears the search.
					if (searchText != null && !searchText.isEmpty())
						mSearchPattern = Pattern.compile("(?i)" + Pattern.quote(mSearchPatternText));
					else
						mSearchPattern = null;
					mHasSearchResults = false;
					for (int i = 0; i < 8; i++) {
						removeSearchMarks(mFieldEdits[i]);
						addSearchMarks(mFieldEdits[i]);
					}
					if (mSearchPatternText.isEmpty()) {
						mBubbleGroup.setVisibility(View.GONE);
					} else {
						getSearchMarkPositions();
						initBubbleGroup("Searching for: " + mSearchPatternText + "\n" + mSearchMarkPositions.length + " result(s) found");
					}
					// The scroll arrows show when fields are long or the search found something.
					mDownButton.setVisibility(!mHasLongFields && !mHasSearchResults ? View.GONE : View.VISIBLE);
					mUpButton.setVisibility(!mHasLongFields && !mHasSearchResults ? View.GONE : View.VISIBLE);
				}
				break;
			}

			case 456: { // tags
				int stage = mComStage;
				if (stage == 0) {
					mComStage = 1;
					Alerts.selectTags(this, this, "Tags", Alerts.sStringsResult, Alerts.sTriStateResults, false, true, R.string.ok_button, 0,
							R.string.cancel_button, R.string.card_edit_select_tags_button_help);
				} else if (stage == 1) {
					if (Alerts.isPositive()) {
						String[] oldTags = mCard.tags.split(" ");
						StringBuilder builder = new StringBuilder();
						boolean nodeTagsChanged = false;
						for (int i = 0; i < Alerts.sTriStateResults.length; i++) {
							String tag = Alerts.sStringsResult[i];
							// null keeps the previous state of the card
							if (Alerts.sTriStateResults[i] == null && Tools.contains(oldTags, tag)
									|| Alerts.sTriStateResults[i] != null && Alerts.sTriStateResults[i]) {
								builder.append(" ");
								builder.append(tag);
								if (!Tools.contains(mNode.tags, tag)) {
									String[] nodeTags = Tools.appendStrings(mNode.tags, tag);
									mNode.setTags(nodeTags);
									nodeTagsChanged = true;
								}
							}
						}
						if (builder.length() > 0)
							builder.delete(0, 1);
						mCard.tags = builder.toString();
						setTagsFromCard();
						String[] newTags = mCard.tags.split(" ");
						String[] removedTags = new String[0];
						for (String tag : oldTags) {
							if (!Tools.contains(newTags, tag))
								removedTags = Tools.appendStrings(removedTags, tag);
						}
						String[] tags = mNode.tags;
						// A tag removed from this card is dropped from the node only when no other
						// card uses it.
						if (removedTags.length > 0) {
							String[] unusedTags = mNode.findUnusedTagsFromDB(removedTags, mCardIdx, null);
							for (String tag : unusedTags) {
								int found = Tools.findInStrings(tags, tag);
								if (found >= 0) {
									tags = Tools.removeFromStrings(tags, found);
									nodeTagsChanged = true;
								}
							}
						}
						if (nodeTagsChanged) {
							mNode.setTags(tags);
							CardNode[] familyNodes = mNode.getFamilyNodes();
							if (familyNodes != null) {
								for (CardNode node : familyNodes)
									node.setTags(tags);
							}
						}
						// Flips bit 10 exactly when its state no longer matches "tags differ from
						// the snapshot".
						if (mRestoreIdx >= 0 && mCard.tags.equals(mDatabase.cardsForRestore[mRestoreIdx].tags) == mCardChangeFlags.get(10))
							mCardChangeFlags.flip(10);
						break;
					}
					if (Alerts.sButtonResult == -14) { // add tag
						mComStage = 2;
						if (Alerts.sTextResult.isEmpty()) {
							Alerts.editInputDialog(this, this, "Add Tag", "", true, 0, R.string.hint_tag);
							break;
						}
						onDismiss(null);
					}
				} else if (stage == 2 && Alerts.isPositive()) {
					// Punctuation is stripped. Words already in the list are dropped, and new ones
					// are added at the front, checked.
					String[] words = Alerts.sTextResult.replaceAll("[.,:;()\\[\\]{}!/=#+*]", "").split(" ");
					String[] tags = mNode.getTags();
					boolean nodeTagsChanged = false;
					for (int i = words.length - 1; i >= 0; i--) {
						int found = Tools.findInStrings(Alerts.sStringsResult, words[i]);
						if (found >= 0) {
							words = Tools.remove(words, i);
						} else if (!Tools.contains(tags, words[i])) {
							tags = Tools.appendStrings(words[i], tags);
							nodeTagsChanged = true;
						}
					}
					if (nodeTagsChanged) {
						mNode.setTags(tags);
						CardNode[] familyNodes = mNode.getFamilyNodes();
						if (familyNodes != null) {
							for (CardNode node : familyNodes)
								node.setTags(tags);
						}
					}
					Boolean[] states = new Boolean[words.length];
					Arrays.fill(states, Boolean.TRUE);
					if (words.length > 0) {
						Alerts.sStringsResult = Tools.appendStrings(words, Alerts.sStringsResult);
						Alerts.sTriStateResults = Tools.appendBooleans(states, Alerts.sTriStateResults);
					}
					mComStage = 0;
					onDismiss(null);
				}
				break;
			}

			case 457: { // crop an image
				int stage = mComStage;
				if (stage == 1) {
					if (mSelIdx >= 0) {
						getWordUnderCursor(mSelIdx, true, "", false, true);
						mFileName = mFieldEdits[mSelIdx].getText().toString().substring(mSelStart, mSelEnd);
						// The name must be a single token ending in an image extension, standing
						// alone between spaces or line breaks.
						if (mFileName.matches("(?mi)(?<=^| |\n)([^\\n\\ >]+?)\\.(jpg|png|jpeg|gif|tif|bmp|webp|svg)(?=( |\\n|$))")) {
							mComStage = 2;
							mFullName = mNode.getDataFolderFull() + "/" + mFileName.replace("%20", " ");
							if (new File(mFullName).exists()) {
								Alerts.cropImageDialog(this, this, "Crop Image", BitmapFactory.decodeFile(mFullName), R.string.ok_button, 0,
										R.string.cancel_button);
								break;
							}
							Alerts.shortToast(mContext, R.string.warn_image_file_does_not_exist);
							break;
						}
						Alerts.shortToast(mContext, R.string.warn_select_an_image_to_crop);
					}
				} else if (stage == 2) {
					mComStage = 3;
					if (Alerts.isPositive()) {
						Bitmap croppedImage = Alerts.sCropImage.getCroppedImage();
						// The cropped image overwrites the original file.
						FileIo.writeBitmapToFile(mContext, croppedImage, mFullName);
						Alerts.sBmpResult = null;
					}
				}
				break;
			}

			case 1600: { // field context menu
				if (Alerts.isPositive() && mSelIdx >= 0) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					EditText editText = mFieldEdits[mSelIdx];
					// The first two items are matched by index and the rest by their label text.
					if (Alerts.sIntResult == 0) {
						gaUiEvent("btNFields");
						String[] counts = "2\n4\n6\n7\n8".split("\n", -1);
						Alerts.selectionDialog(mContext, mOnDismissListener, R.string.select_n_fields, counts);
						mComCode = 100;
						break;
					}
					if (Alerts.sIntResult == 1) {
						gaUiEvent("btFieldName");
						mComCode = 54;
						if (Settings.notExpertMode) {
							Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_edit_field_name, mSelIdx + 1),
									mFieldLabels[mSelIdx].getText().toString(), true, 0, R.string.hint_fieldname);
							break;
						}
						Tools.setIconAndFlagListInAlerts(mActivity);
						Alerts.editAndSelectPage(mActivity, 6, true, R.string.field_names_button, getString(R.string.enter_field_name, mSelIdx + 1),
								mFieldLabels[mSelIdx].getText().toString(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, null,
								R.string.add_name_button, 0, false, true, true, false, 0, R.string.hint_fieldname);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.replace_with_buffer_menu))) {
						gaUiEvent("btReplaceWBuffer");
						doContextItem(mSelIdx, true);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.insert_buffer_menu))) {
						gaUiEvent("btInsertBuffer");
						doContextItem(mSelIdx, false);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.copy_field_button))) {
						gaUiEvent("btCopyAll");
						clipboard.setText(editText.getText());
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.cut_field_button))) {
						gaUiEvent("btCutAll");
						clipboard.setText(editText.getText());
						editText.setText("");
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.delete_field_button))) {
						gaUiEvent("btDeleteAll");
						editText.setText("");
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.copy_button))) {
						gaUiEvent("btCopyAll");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						clipboard.setText(editText.getText().subSequence(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.cut_button))) {
						gaUiEvent("btCutAll");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						Editable text = editText.getText();
						clipboard.setText(text.subSequence(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						editText.setText(text.delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.delete_button))) {
						gaUiEvent("btDeleteEdit");
						int selectionStart = editText.getSelectionStart();
						int selectionEnd = editText.getSelectionEnd();
						editText.setText(editText.getText().delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd)));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.revert_changes_menu))) {
						gaUiEvent("btRevertChanges");
						editText.setText(Tools.convertToSpansIfNeeded(mContext, mDatabase.cardsForRestore[mRestoreIdx].fields[mSelIdx], mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.accept_change_marks_menu))) {
						gaUiEvent("btAcceptChangeMarks");
						String text = Tools.acceptOrDiscardMarks(Tools.convertBackIfNeeded(editText), true);
						editText.setText(Tools.convertToSpansIfNeeded(mContext, text, mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.discard_change_marks_menu))) {
						gaUiEvent("btDiscardChangeMarks");
						String text = Tools.acceptOrDiscardMarks(Tools.convertBackIfNeeded(editText), false);
						mFieldEdits[mSelIdx].setText(Tools.convertToSpansIfNeeded(mContext, text, mSelectionStart));
						break;
					}
					if (Alerts.sTextResult.contains("Sticky Field")) {
						gaUiEvent("btSticky");
						mComCode = 304;
						// A label containing "Disable" leads to stage 2. Any other sticky label
						// updates the field through stage 7.
						mComStage = Alerts.sTextResult.contains("Disable") ? 2 : 7;
						onDismiss(null);
						break;
					}
					if (Alerts.sTextResult.equals(getString(R.string.change_word_type_feature_menu))) {
						mComCode = 229;
						Alerts.threeButtonsWithHelp(mContext, mOnDismissListener, R.string.card_edit_word_type_help, 0, R.string.enable_button,
								R.string.disable_button, R.string.cancel_button);
					}
				}
				break;
			}

			default:
				// Any code without a branch shows this message instead of failing silently.
				Alerts.oneButton(mContext, "OnDismiss: Com not implemented: " + mComCode, "OK");
				break;
			}
		} catch (Throwable t) {
			throw rethrow$(t);
		}
	}
}
