package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.speech.RecognitionListener;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.BitSet;

public class _CardEditPage extends MemoActivity implements
		View.OnClickListener,
		View.OnLongClickListener,
        View.OnKeyListener,
        Animation.AnimationListener,
        DialogInterface.OnDismissListener,
        View.OnTouchListener,
        View.OnFocusChangeListener,
        RecognitionListener
	{

		private CheckBox mEditHintsCheckbox;
		private ViewGroup mEditHintsGroup;

		private CardNode mNode;
		private Card mCard;
		private int mComCode;
		private int mComStage;
		private int mTargetPos;  
		
		private EditText[] mFieldEdits;
		private BitSet mCardChangeFlags;
		private TextView[] mFieldLabels;
		private CardDatabase mDatabase;
		private boolean mIsTotalFitness;

		// Widgets
		private ImageButton mSearchButton;
		private ImageButton mMoreMenuButton;
		private ImageButton mLookupButton;
		private Button mNodeButton;
		private Button[] mPeerButtons;
		private ImageButton mTitleImage;
		private ViewGroup mBottomGroup;
		private ViewGroup mFunctionsGroup;

		private int nFieldsToShow;


		private void setEditHints() {
			if (mEditHintsGroup != null  &&  mEditHintsCheckbox.isChecked()  ) {
				String[] labels= new String[mFieldEdits.length];
				int fld;
				for(int i=0; i<mFieldEdits.length; ++i) {
					labels[i]= null;
				}
				// When no mode or mapping name matches, labels keeps its all-null entries and
				// every hint is cleared.
				switch (mNode.getWizMod()) {
				case 0:
					if (mNode.getMappingName().equals("Basic 1»2")) {
						// The -1 limit keeps trailing empty entries, so every literal in this
						// switch yields exactly 8 labels, including the verb tables that end in
						// empty columns. The loop below reads one label per field edit, so this
						// relies on no more than 8 field edits.
						labels= "show as question\tshow as answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					} else if(mNode.getMappingName().equals("Basic 2»1")) {
						labels= "show as answer\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					} else if (mNode.getMappingName().equals("Basic 3»1")) {
						labels= "show as answer\tbelow answer\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);
					}
					break;

				case 1:
					if (mNode.getMappingName().equals("Extended 1,3»2")) {
						labels= "show as question\tshow as answer\t2nd line of question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					} else if (mNode.getMappingName().equals("Extended 2,3»1")) {
						labels= "show as answer\tshow as question\t2nd line of question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					} else if (mNode.getMappingName().equals("Extended 3,2»1")) {
						labels= "show as answer\t2nd line of question\tshow as question\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					}
					break;

				case 2:
					labels= "language 1 text\tlanguage 2 text\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					break;

				case 3:
					if (mNode.getMappingName().equals("Language 1»3+2") || mNode.getMappingName().equals("Language 3+2»1")) {
						labels= "native text\tforeign text\tforeign article\tsimilar words, a phrases, ...\tWordType (NVAS...)\tbook, book chapter, etc.\timage link\tsound link".split("\t",-1);
					}
					break;

				case 4:
					if (mNode.getMappingName().equals("Language 1»2,3") || mNode.getMappingName().equals("Language 2»1,3") || mNode.getMappingName().equals("Language 3»1,2")) {
						labels= "native text\tforeign text\t3rd language text\tsimilar words, a phrases, ...\tWordType (NVAS...)\tbook, book chapter, etc.\timage link\tsound link".split("\t",-1);
					}
					break;

				case 5:
					labels= "text with cloze deletions\tindex of cloze to be used (c1, c2...)\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer\tbelow answer".split("\t",-1);						
					break;

				case 6:
					if (mNode.getMappingName().equals("Verb Table")) {
						labels= "has to be 'Conjugation Card'\tinfinitive of conjugated verb\ttranslation\tthe full conjugation table, see help for details\tWordType V\tSource of conjugation\t\t".split("\t",-1);
					} else if (mNode.isTenseMapping()) {
						labels= "define tense and mood of form\tinfinitive of conjugated verb\tinfinitive of translation\tall forms of this tense\tWordType (NVAS...)\t\t\t".split("\t",-1);
					} else {
						labels= "has to be 'Conjugation Card'\tinfinitive of conjugated verb\ttranslation\tthe full conjugation table, see help for details\tWordType V\tSource of conjugation\t\t".split("\t",-1);
					}
					break;

				}

				int len = mFieldEdits.length;
				for(fld=0; fld < len; ++fld) {
					mFieldEdits[fld].setHint(labels[fld]);
				}
				return;
				
			}
			// Reached when there is no hints group or its checkbox is unchecked.
			if (mIsTotalFitness) {
				// The leading separator yields an empty first element, so field 0 gets an empty
				// hint and the four texts go to fields 1 to 4. Later fields keep whatever hint
				// they had. The bar is escaped because split takes a regular expression.
				String [] fitnessHelp = "|Add workout|Add exercises|Optional|Optional".split("\\|");
				int len = fitnessHelp.length;
				for (int i = 0; i < len; ++i) {
					mFieldEdits[i].setHint(fitnessHelp[i]);
				}
			}
			else {
				for (int i = 0; i < mFieldEdits.length; ++i) {
					mFieldEdits[i].setHint(null);
				}
			}
		}


        private void gotoLinkedCard(int targetNum) {
            // A first tap may show context help instead of navigating. Targets beyond the peer
            // buttons skip this check.
            if (targetNum < mPeerButtons.length && isShowingInitialContextHelp(mPeerButtons[targetNum],
                    R.string.peer_button_help, 48))
                return;
            gaUiEvent("btGotoLinkedCard");
            // The current view contents go to the undo list before anything is written or
            // replaced.
            addCurrentToUndoList(readoutViewsToCard());
            int recursionDepth = mDatabase.getRestoreIdx();
            // getRestoreIdx acts as the depth of chained edits. At 10 the jump is refused with an
            // alert.
            if (recursionDepth < 10) {
                // rewrite current card first
                if (!mCardChangeFlags.isEmpty())
                    mCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                mTargetPos = targetNum;
                mComCode = 177;
                // mComCode and mComStage tell onDismiss what to continue. A false result continues
                // at once through onDismiss with stage 1 and no dialog. On true the stage is 0 and
                // nothing more happens here.
                if (updateTargetAll(targetNum, targetNum + 1, false)) {
                    mComStage = 0;
                } else {
                    mComStage = 1;
                    onDismiss(null);
                }
            } else {
                Alerts.oneButton(mContext, R.string.err_max_edit_recursion_depth_reached, R.string.ok_button);
            }
        }

		private ImageButton[] mFitnessExerciseButtons;
		private TextView[] mFitnessWorkoutLabels;
		private boolean SHOW_TABLE_VIEW;
		private TextView[] mFitnessWorkoutEdits;
		private TextView[][] mFitnessExerciseEdits;
		private TextView[] mFitnessExerciseLabels;
		private ViewGroup[] mFitnessTitles;

		private ViewGroup mFitnessGroup;
		private TableRow[] mFitnessExerciseRows;
		private TextView[] mFitnessOtherLabels;
		private TextView[] mFitnessOtherEdits;

		/**
		 * Replace the field edit rows with specific fitness programming rows.
		 */
		private void setFitnessMode(boolean isOn) {
			mIsTotalFitness = true;
			if (mBottomGroup != null)
				mBottomGroup.setVisibility(View.GONE);
			if (mFunctionsGroup != null)
				mFunctionsGroup.setVisibility(View.GONE);
			findViewById(R.id.answer_mode_group).setVisibility(View.GONE);
			findViewById(R.id.peer_group).setVisibility(View.GONE);
			// Inflated only once; a later lookup would no longer find the stub.
			if (mFitnessGroup == null)
				mFitnessGroup = (ViewGroup) ((ViewStub) findViewById(R.id.card_edit_stub_fitness_group)).inflate();
			mSearchButton.setVisibility(View.GONE);
			mLookupButton.setVisibility(View.GONE);
			mMoreMenuButton.setVisibility(View.GONE);
			mFitnessGroup.setBackgroundColor(Tools.sBarColorBg);
			mNodeButton.setText("TotalFitness");
			mNodeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
			String[] subLabels = getResources().getStringArray(R.array.total_fitness_sub_labels);
			// nFieldsToShow is only set when the first field label exists.
			if (mFieldLabels[0] != null) {
				nFieldsToShow = subLabels.length;
				setEditVisibility();
			}
			mTitleImage.setImageResource(R.drawable.ic_button_total_fitness);
			int[] textIds = {R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4, R.id.text_5, R.id.text_6};
			// Index 0 maps to row 2, because row 1 of every table holds the labels.
			int[] rowStubIds = {R.id.fitness_row_2_stub, R.id.fitness_row_3_stub, R.id.fitness_row_4_stub, R.id.fitness_row_5_stub,
					R.id.fitness_row_6_stub, R.id.fitness_row_7_stub, R.id.fitness_row_8_stub, R.id.fitness_row_9_stub,
					R.id.fitness_row_10_stub, R.id.fitness_row_11_stub, R.id.fitness_row_12_stub, R.id.fitness_row_13_stub,
					R.id.fitness_row_14_stub, R.id.fitness_row_15_stub, R.id.fitness_row_16_stub};
			// A ViewStub can be inflated only once. All fitness views are built on the first call
			// and reused afterwards, with mFitnessTitles as the marker.
			if (mFitnessTitles == null) {
				((ViewStub) findViewById(R.id.card_edit_stub_fitness_examples)).inflate();
				mFitnessTitles = new ViewGroup[4];
				mFitnessTitles[0] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title1_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[1] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title2_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[2] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title3_stub)).inflate()
						.findViewById(R.id.title_group);
				mFitnessTitles[3] = (ViewGroup) ((ViewStub) findViewById(R.id.fitness_title4_stub)).inflate()
						.findViewById(R.id.title_group);
				((TextView) mFitnessTitles[0].findViewById(R.id.label)).setText("Workout");
				((TextView) mFitnessTitles[1].findViewById(R.id.label)).setText("Exercises");
				((TextView) mFitnessTitles[2].findViewById(R.id.label)).setText("Other");
				mFitnessTitles[3].findViewById(R.id.title).setVisibility(View.GONE);
				((TextView) mFitnessTitles[3].findViewById(R.id.label)).setText("Comment");
				if (SHOW_TABLE_VIEW) {
					mFitnessWorkoutLabels = new TextView[6];
					mFitnessWorkoutEdits = new EditText[6];
					mFitnessExerciseRows = new TableRow[15];
					mFitnessExerciseLabels = new TextView[6];
					mFitnessExerciseEdits = new EditText[][]{new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6], new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6], new EditText[6], new EditText[6], new EditText[6],
							new EditText[6], new EditText[6]};
					mFitnessExerciseButtons = new ImageButton[15];
					mFitnessOtherLabels = new TextView[6];
					mFitnessOtherEdits = new EditText[6];

					// workout table: label row and edit row
					TableLayout workoutTable = (TableLayout) mFitnessTitles[0].findViewById(R.id.fitness_table);
					TableRow workoutLabelRow = (TableRow) ((ViewStub) workoutTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					for (int i = 0; i < 6; i++) {
						mFitnessWorkoutLabels[i] = (TextView) workoutLabelRow.findViewById(textIds[i]);
						mFitnessWorkoutLabels[i].setText(
								getResources().getStringArray(R.array.total_fitness_sub_labels)[0].split(";")[i].trim());
						mFitnessWorkoutLabels[i].setTextColor(getResources().getColor(R.color.config_info));
					}
					TableRow workoutEditRow = (TableRow) ((ViewStub) workoutTable.findViewById(R.id.fitness_row_2_stub)).inflate();
					String[] workoutDefaults = FitWorkout.DEFAULTS;
					for (int i = 0; i < 6; i++) {
						mFitnessWorkoutEdits[i] = (TextView) workoutEditRow.findViewById(textIds[i]);
						mFitnessWorkoutEdits[i].setHint(workoutDefaults[i]);
					}

					// exercise table: label row and 15 edit rows
					TableLayout exerciseTable = (TableLayout) mFitnessTitles[1].findViewById(R.id.fitness_table);
					TableRow exerciseLabelRow = (TableRow) ((ViewStub) exerciseTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					String[] exerciseLabels = getResources().getStringArray(R.array.total_fitness_sub_labels)[1].split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessExerciseLabels[i] = (TextView) exerciseLabelRow.findViewById(textIds[i]);
						if (i < exerciseLabels.length) {
							mFitnessExerciseLabels[i].setText(exerciseLabels[i].trim());
							mFitnessExerciseLabels[i].setTextColor(getResources().getColor(R.color.config_info));
						} else {
							mFitnessExerciseLabels[i].setVisibility(View.GONE);
						}
					}
					String[] exerciseDefaults = FitExercise.DEFAULTS;
					for (int row = 0; row < 15; row++) {
						mFitnessExerciseRows[row] = (TableRow) ((ViewStub) exerciseTable.findViewById(rowStubIds[row])).inflate();
						for (int col = 0; col < 6; col++) {
							mFitnessExerciseEdits[row][col] = (TextView) mFitnessExerciseRows[row].findViewById(textIds[col]);
							if (col < exerciseLabels.length) {
								// Only columns with a label get a hint, so FitExercise.DEFAULTS
								// must hold at least as many entries as there are exercise labels.
								mFitnessExerciseEdits[row][col].setHint(exerciseDefaults[col]);
							} else {
								mFitnessExerciseEdits[row][col].setVisibility(View.GONE);
							}
						}
						mFitnessExerciseRows[row].findViewById(R.id.exercise_config).setVisibility(View.VISIBLE);
					}

					// other table: label row and edit row
					TableLayout otherTable = (TableLayout) mFitnessTitles[2].findViewById(R.id.fitness_table);
					TableRow otherLabelRow = (TableRow) ((ViewStub) otherTable.findViewById(R.id.fitness_row_1_stub)).inflate();
					String[] otherLabels = getResources().getStringArray(R.array.total_fitness_sub_labels)[2].split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessOtherLabels[i] = (TextView) otherLabelRow.findViewById(textIds[i]);
						if (i < otherLabels.length) {
							mFitnessOtherLabels[i].setText(otherLabels[i].trim());
							mFitnessOtherLabels[i].setTextColor(getResources().getColor(R.color.config_info));
						} else {
							mFitnessOtherLabels[i].setVisibility(View.GONE);
						}
					}
					TableRow otherEditRow = (TableRow) ((ViewStub) otherTable.findViewById(R.id.fitness_row_2_stub)).inflate();
					// There are only 2 defaults, so the other section must have at most 2 labels.
					String[] otherDefaults = "50;Optional".split(";");
					for (int i = 0; i < 6; i++) {
						mFitnessOtherEdits[i] = (TextView) otherEditRow.findViewById(textIds[i]);
						if (i < otherLabels.length) {
							mFitnessOtherEdits[i].setHint(otherDefaults[i]);
						} else {
							mFitnessOtherEdits[i].setVisibility(View.GONE);
						}
					}
				}
			}
			String[] titleSubLabels = getResources().getStringArray(R.array.total_fitness_sub_labels);
			for (int i = 0; i < titleSubLabels.length; i++) {
				// In table view the first three sections are edited through their tables, so their
				// sub-label and the plain field edit are hidden. The fourth section keeps its
				// text. mFitnessTitles has 4 entries, so this expects no more than 4 sub-labels.
				if (SHOW_TABLE_VIEW && (i == 0 || i == 1 || i == 2)) {
					mFitnessTitles[i].findViewById(R.id.sub_label).setVisibility(View.GONE);
					mFieldEdits[i].setVisibility(View.GONE);
				} else {
					((TextView) mFitnessTitles[i].findViewById(R.id.sub_label)).setText(titleSubLabels[i]);
				}
			}
			for (int i = 0; i < titleSubLabels.length; i++) {
				mFieldLabels[i].setVisibility(View.GONE);
			}
			if (SHOW_TABLE_VIEW && mCard != null) {
				// fill the tables from the card fields
				String[] workoutValues = mCard.fields[0].split(";");
				for (int i = 0; i < mFitnessWorkoutEdits.length; i++) {
					mFitnessWorkoutEdits[i].setText(i < workoutValues.length ? workoutValues[i] : "");
				}
				// One exercise per line, with columns separated by ';'. An empty field still
				// splits to one element, so at least one row stays visible. Rows past the line
				// count, up to the fixed 15, are hidden. split drops trailing empty strings, so
				// missing cells are set to empty text.
				String[] exerciseLines = mCard.fields[1].split("\n");
				for (int row = 0; row < 15; row++) {
					String[] exerciseValues;
					if (row < exerciseLines.length) {
						exerciseValues = exerciseLines[row].split(";");
					} else {
						exerciseValues = new String[0];
					}
					for (int col = 0; col < mFitnessExerciseEdits[0].length; col++) {
						mFitnessExerciseEdits[row][col].setText(col < exerciseValues.length ? exerciseValues[col] : "");
					}
					mFitnessExerciseRows[row].setVisibility(row < exerciseLines.length ? View.VISIBLE : View.GONE);
				}
				String[] otherValues = mCard.fields[2].split(";");
				// Both arrays hold 6 entries in table view, so the workout length also bounds the
				// other edits.
				for (int i = 0; i < mFitnessWorkoutEdits.length; i++) {
					mFitnessOtherEdits[i].setText(i < otherValues.length ? otherValues[i] : "");
				}
			}
		}

		/**
		 * Moves the selected lines of the focused edit field one line up or down.
		 */
		private void moveLineUp(boolean up) {
			View focus = getCurrentFocus();
			if (focus != null && focus instanceof EditText) {
				EditText currentFocus = (EditText) focus;
				SpannableStringBuilder builder = new SpannableStringBuilder(currentFocus.getText());
				String text = builder.toString();
				int[] lineRange = extendToFullLines(currentFocus);
				int selectionStart = currentFocus.getSelectionStart();
				int selectionEnd = currentFocus.getSelectionEnd();
				int insertPos = 0;
				int start = lineRange[0];
				int end = lineRange[1];
				// An empty range, such as a caret on an empty line, has nothing to move.
				if (end > start) {
					if (up) {
						// Moving up needs a preceding line. insertPos becomes the newline before
						// the previous line, or 0 when the previous line is the first.
						if (start > 2) {
							int lastIndexOf = text.lastIndexOf('\n', start - 2);
							if (lastIndexOf >= 0) {
								insertPos = lastIndexOf;
							}
							// shift is how far the block moves left. It is applied to the
							// selection so that the selection stays on the moved text.
							int shift = start - insertPos;
							CharSequence lines = builder.subSequence(start, end);
							if (end < text.length()) {
								// The newline after the block is removed before the block itself,
								// while end still points at it. Deleting the block first would
								// shift that position.
								builder.delete(end, end + 1);
							}
							builder.delete(start, end);
							builder.insert(insertPos, lines);
							// At insertPos 0 the block becomes the first line and needs no leading
							// newline.
							if (insertPos > 0) {
								builder.insert(insertPos, "\n");
							}
							currentFocus.setText(builder);
							currentFocus.setSelection(selectionStart - shift, selectionEnd - shift);
						} else {
							Alerts.shortToast(mContext, R.string.toast_cannot_move_further_up);
						}
					} else if (end < text.length()) {
						// Skips the newline that ends the block.
						int nextLineStart = end + 1;
						int nextLineEnd = text.indexOf('\n', nextLineStart);
						if (nextLineEnd < 0) {
							nextLineEnd = text.length();
						}
						// shift is the next line's length plus one for its newline.
						int shift = nextLineEnd - end;
						// The block and then a newline are both inserted at nextLineEnd, so the
						// newline lands in front of the block. Both insertions sit after start, so
						// the delete that follows still uses valid indices. Example: "ab\ncd" with
						// the caret in "ab" gives start 0, end 2, nextLineEnd 5 and shift 3. After
						// the inserts and delete(0, 3) the text is "cd\nab", and a caret at 1
						// moves to 4.
						builder.insert(nextLineEnd, builder.subSequence(start, end));
						builder.insert(nextLineEnd, "\n");
						builder.delete(start, nextLineStart);
						currentFocus.setText(builder);
						currentFocus.setSelection(selectionStart + shift, selectionEnd + shift);
					} else {
						Alerts.shortToast(mContext, R.string.toast_cannot_move_further_down);
					}
				} else {
					Alerts.shortToast(mContext, R.string.toast_no_line_to_move);
				}
			}
		}

		/**
		 * Returns start and end of the selection widened to whole lines.
		 */
		private int[] extendToFullLines(EditText text) {
			String s = text.getText().toString();
			int selectionStart = text.getSelectionStart();
			int selectionEnd = text.getSelectionEnd();
			int length = s.length();
			// With no selection the caret's line is used. The end is the index of the line's
			// closing newline or the text length, never past that newline. Empty text gives 0 and
			// 0.
			if (selectionStart == selectionEnd) {
				if (selectionEnd != length && s.charAt(selectionEnd) != '\n') {
					if (selectionStart != 0 && s.charAt(selectionStart - 1) != '\n') {
						selectionStart = s.lastIndexOf("\n", selectionStart) + 1;
						selectionEnd = s.indexOf("\n", selectionEnd);
						if (selectionEnd == -1) {
							selectionEnd = s.length();
						}
					} else {
						// With the caret at the start of a non-empty line, the search for the
						// closing newline begins at the next character.
						selectionEnd++;
						selectionEnd = s.indexOf("\n", selectionEnd);
						if (selectionEnd == -1) {
							selectionEnd = s.length();
						}
					}
				} else if (selectionStart != 0) {
					int before = selectionStart - 1;
					if (s.charAt(before) != '\n') {
						selectionStart = s.lastIndexOf("\n", before) + 1;
					}
				}
			} else {
				// A real selection is widened from the start of its first line to the end of its
				// last.
				selectionStart = s.lastIndexOf("\n", selectionStart) + 1;
				selectionEnd = s.indexOf("\n", selectionEnd);
				if (selectionEnd == -1) {
					selectionEnd = s.length();
				}
			}
			return new int[]{selectionStart, selectionEnd};
		}

    }
