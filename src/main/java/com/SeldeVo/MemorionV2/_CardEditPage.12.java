package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;

public class _CardEditPage extends MemoActivity 
implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, Animation.AnimationListener,
DialogInterface.OnDismissListener, View.OnTouchListener, View.OnFocusChangeListener, RecognitionListener {

	/**
	 * Maps a view's Integer tag to an index in mGraphs. Unboxing into int throws
	 * NullPointerException if the tag has no entry or the map is still null.
	 */
	public static HashMap<Integer, Integer> mMapToGraph = null;
	private static int mFitPlotMode = 0;
		
	private ScrollView mScrollView;
	private RelativeLayout mRelGroup;
	
	// Field edits
	private EditText[] mFieldEdits;

	private View mAddSymbolButton, mTextBlocksButton;
	
	private String[] mSelectedParts;
	private TextView mTitleView;
	
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	private int mComCode;
	private int mComStage;
	private CardDatabase mDatabase;
	private GraphBase[] mGraphs;
	private CardNode mNode;
	private int mRestoreIdx;
	private int mSelectionStart;
	private boolean mEnableContextHelp;
	private MotionEvent mLastMotionEvent;
	final Handler mHandler;
	private int mGraphIdx;
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = Tools.onTouch(mContext, view, event);
		if (action != -1)
			Tools.logProg("CardEditPage.onTouch: " + action, this, view);
		// Field tags are 1-based, so idx stays -1 when the focused view has no tag.
		int idx = -1;
		View oFld = getCurrentFocus();
		if (oFld != null && oFld.getTag() != null)
			idx = (Integer) oFld.getTag() - 1;
		// With context help on, action 20 shows help for every view except the add-symbol button.
		if (mEnableContextHelp && action == 20 && view != mAddSymbolButton) {
			showContextHelp(view);
			return true;
		}
		if (!mEnableContextHelp) {
			int id = view.getId();
			if (id == R.id.title_image) {
				if (action == 0) {
					onClick(view);
					return true;
				}
				if (action == 1) onLongClick(view);
			} else if (id == R.id.rel_group) {
				// For scrolling:
				ScrollView scrollView = (ScrollView) mScrollView;
				View view1 = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
				// Diff is how far the content may be scrolled:
		        int diff = (view1.getBottom() - mRelGroup.getHeight());
				if (Tools.contains(new int[] {16, 17, 19, 20}, action)) {
					mScrollView.smoothScrollTo(0, diff * Tools.sCurrPosY / 100);
					return true;
				}
			}
		}
		mLastMotionEvent = event;
		// ImageViews other than the text-blocks button are graph views. All other views use the
		// switch below.
		if (view instanceof ImageView && view != mTextBlocksButton) {
			switch(action) {
			case 18:
				view.getParent().requestDisallowInterceptTouchEvent(true);
				// falls through to shifting and zooming
			case 16:
			case 19:
				// Without sDragAndZoom, action 19 breaks out and the method returns false, so the
				// event is not consumed.
				if (action == 19 && !GraphBase.sDragAndZoom) break;
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].shiftAndZoom(mContext, Tools.sDownPosX, Tools.sCurrPosX,
							Tools.sDownPosY, Tools.sCurrPosY);
					mGraphs[graphIdx].draw(mContext);
					// Linked plots are zoomed after the redraw so they follow the master's new
					// range.
					if (mGraphs[graphIdx] instanceof PlotBase) {
						PlotBase plot = (PlotBase) mGraphs[graphIdx];
						plot.zoomSlaves(mContext);
					}
				}
				return true;
			case 0:
				if (view.getId() == R.id.toggle_preview_button) {
					togglePreview(idx);
					return true;
				}
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					// Stored before any dialog opens so the dismissal can find the graph. Case 12
					// relies on it matching graphIdx.
					mGraphIdx = graphIdx;
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					int regionId = mGraphs[graphIdx].getTapRegion(mContext, 
							Tools.sDownPosX, Tools.sDownPosY);
					switch (regionId) {
					case 4: // to filter the graph
						if (mGraphs[graphIdx].filterTexts == null) {
							Alerts.shortToast(mContext, getString(R.string.under_construction),
									Gravity.TOP);
							break;
						}
						// Code and stage are set before the dialog so its result is routed by
						// them.
						mComCode = 204;
						// Pies filter by legend entry. Any other graph with filterTexts must be a
						// PlotBase or the cast fails.
						if (mGraphs[graphIdx] instanceof GraphPie) {
							mComStage = 0;
							Alerts.selectionDialog(mContext, mOnDismissListener,
									R.string.title_filter_by_category, 
									((GraphPie) mGraphs[graphIdx]).legends);
						} else {
							mComStage = 1;
							Alerts.twoButtons(mContext, mOnDismissListener,
									"Filter " + mGraphs[graphIdx].title + " by",
									"Range: " + ((PlotBase) mGraphs[graphIdx]).xMin + " to " + 
									((PlotBase) mGraphs[graphIdx]).xMax + 
									((PlotBase) mGraphs[graphIdx]).xUnitText,
									R.string.ok_button, R.string.cancel_button);
						}
						break;
					case 1:
					case 2: // to select different scaling option 
						mComCode = 203;
						// Regions 1 and 2 share the same entries. Only the stage tells vertical
						// from cumulative scaling.
						mComStage = regionId == 1 ? 1 : 2;
						int titleId = regionId == 1 ?
								R.string.title_select_vertical_scaling :
									R.string.title_select_cumulative_scaling;
						Alerts.selectionDialog(mContext, mOnDismissListener, titleId,
								getResources().getStringArray(R.array.vertical_ranges_entries));
						break;
					case 0: // to select special range
						// Without special ranges this region is ignored.
						if (mGraphs[graphIdx].specialRanges != null) {
							mComCode = 203;
							mComStage = 0;
							mGraphIdx = graphIdx;
							Alerts.selectionDialog(mContext, mOnDismissListener,
									R.string.title_select_horizontal_range,
									mGraphs[graphIdx].specialRanges);
						}
						break;
						
					case 11: 
						{
							mGraphs[graphIdx].setToggleVisible();
							mGraphs[graphIdx].draw(mContext);
						}
						break;
					case 10:
						PlotBase pplot = (PlotBase) mGraphs[graphIdx];
						pplot.doPercent = ! pplot.doPercent;
						mGraphs[graphIdx].draw(mContext);
						break;
					case 5:
						((PlotBase) mGraphs[graphIdx]).showMath(mContext);
						break;
					case 12:
						// The flag is static, so it changes every pie, not just this one.
						GraphPie.showLastMonth = !GraphPie.showLastMonth;
						mGraphs[mGraphIdx].draw(mContext);
						((GraphPie) mGraphs[mGraphIdx]).rangeSlaves(mContext);
						break;
					case 13:
						mComCode = 363;
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
								"Select Plot",
								"Workout per Day|Workout per Week|Workout per Month|Time of Day|Day of Week".split("\\|", -1),
								mFitPlotMode);
						break;
					case 6:
						Spannable legend = mGraphs[graphIdx].getLegend(mNode.getSelectedNodeNames());
						// An empty legend shows nothing.
						if (legend.length() > 0) {
							Alerts.longToast(mContext, 
									Tools.addIconsCurly(mContext, (SpannableStringBuilder) legend, 1),
									Gravity.TOP);
						}
						break;
					default:
						// Only region -1 is a plain tap. Other unlisted regions do nothing.
						if (regionId == -1) {
							mGraphs[graphIdx].doTap(mContext, Tools.sDownPosX);
							mGraphs[graphIdx].draw(mContext);
						} 
						break;
					}
				}
				return true;
			case 1:
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].getTapRegion(mContext, Tools.sDownPosX, Tools.sDownPosY);
					// Each long press flips long-tap mode, then the tap is re-run at the current
					// X.
					mGraphs[graphIdx].inOnLongTapMode ^= true;
					mGraphs[graphIdx].doTap(mContext, Tools.sCurrPosX);
					mGraphs[graphIdx].draw(mContext);
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				return true;
			case 20:
				if (view.getTag() != null) {
					int graphIdx = mMapToGraph.get(((Integer) view.getTag()));
					mGraphs[graphIdx].touchDown(Tools.sDownPosX, Tools.sDownPosY);
					// keep the parent from scrolling while dragging on the sides of the graph
					view.getParent().requestDisallowInterceptTouchEvent(
							mGraphs[graphIdx].tappedOnSides && GraphBase.sDragAndZoom);
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				}
				return true;
			case 21:
				if (view.getId() == R.id.toggle_preview_button) {
					togglePreview(idx);
					return true;
				}
				break;
			}
		} else 
			switch(action) {
		case 0:
			switch(view.getId()) {
			case R.id.toggle_preview_button:
				return true;
			// Field ids map to 0-based field indices 0 to 7.
			case R.id.field1_edit:
				tapFieldEdit(0);
				break;
			case R.id.field2_edit:
				tapFieldEdit(1);
				break;
			case R.id.field3_edit:
				tapFieldEdit(2);
				break;
			case R.id.field4_edit:
				tapFieldEdit(3);
				break;
			case R.id.field5_edit:
				tapFieldEdit(4);
				break;
			case R.id.field6_edit:
				tapFieldEdit(5);
				break;
			case R.id.field7_edit:
				tapFieldEdit(6);
				break;
			case R.id.field8_edit:
				tapFieldEdit(7);
				break;
			case R.id.add_symbol_button:
				Settings.sLastClickTime = 0;
				view.performClick();
				return true;
			}
			break;
		// These actions only act on the add-symbol button. Other views fall through and return
		// false.
		case 6:
		case 23:
		case 27:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				Tools.haptic(mTitleView, 2);
				Settings.sLastClickTime = 0;
				onClick(R.id.symbol_math_button);
				return true;
			}
			break;
		case 3:
		case 25:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				onClick(R.id.symbol_greek_button);
				return true;
			}
			break;
		case 5:
		case 22:
		case 26:
			switch(view.getId()) {
			case R.id.add_symbol_button:
				onClick(R.id.symbol_special_button);
				return true;
			}
			break;
		case 20:
		case 21:
			if (view.getId() == R.id.toggle_preview_button) {
				togglePreview(idx);
				return true;
			}
			break;
		case 4:
			// Needs a focused field. The paste replaces the whole field and then moves the cursor
			// to the start.
			if (view.getId() == R.id.paste_button && idx >= 0) {
				gaUiEvent("swPasteDown");
				Tools.haptic(mTitleView, 2);
				EditText pasted = doContextItem(idx, true);
				if (pasted != null)
					pasted.setSelection(0, 0);
				Alerts.shortToast(this, R.string.toast_buffer_line_inserted);
				return true;
			}
			if (view.getId() == R.id.title_image) {
				int swipeItem = Settings.sNavMenuSwipeDown;
				if (swipeItem == 3) {	
					gaUiEvent("swCardEditNav");
					Alerts.sIntResult = 0;
					startCom(170, 0);
				} else {
					Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
				}
				return true;
			}
			if (view.getId() == R.id.node_button) {
				int swipeItem = Settings.sMemorionSwipeDown;
				if (swipeItem == 6) {	
					gaUiEvent("swCardEditTitle");
					Alerts.sIntResult = 0;
					startCom(170, 0);
				} else {
					Alerts.shortToast(mContext, R.string.toast_shortcut_not_set_do_it_in_prefs);
				}
			}
			// Action 4 is consumed for every view, even without a shortcut.
			return true;
		}
		return false;
	}
	
	// KONTEXTMENÜ
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// Show append / restore / copy paste option only if long tap on EditText:
		if (view.getClass().toString().endsWith(".EditText")) {
			// The class-name test only matches plain EditText, not subclasses.
			getMenuInflater().inflate(R.menu.card_edit_field_cmenu, menu);
		}
		// Focus is requested first so getCurrentFocus returns the long-pressed view.
		view.requestFocus();
	    View oFld = getCurrentFocus();
	    if (oFld != null && oFld.getTag() != null) {
			int idx = (Integer) oFld.getTag() - 1;
			Spannable focusText = mFieldEdits[idx].getText();
			String fullEntry = focusText.toString();
			// Revert is offered only if the text differs from the restore copy. Replace is offered
			// only if it differs from the copy buffer.
			boolean currOrig = fullEntry.equals(mDatabase.cardsForRestore[mRestoreIdx].fields[idx]);
			if (currOrig)
				menu.removeItem(R.id.revert_changes_cmenu);
			boolean isCurrTarget = fullEntry.equals(mDatabase.cardForCopyPaste.fields[idx]);
			if (isCurrTarget)
				menu.removeItem(R.id.replace_with_cmenu);
			ImageSpan spans[] = focusText.getSpans(0, fullEntry.length(), ImageSpan.class);
			if (spans.length == 0)
				menu.removeItem(R.id.show_weblink_cmenu);
			if (!Tools.hasChangeMarks(fullEntry)) {
				menu.removeItem(R.id.accept_change_marks_cmenu);
				menu.removeItem(R.id.discard_change_marks_cmenu);
			}
			EditText edt = (EditText)oFld;
			menu.removeItem(R.id.gen_cards_cmenu);
		}
	    super.onCreateContextMenu(menu, view, info);
	}

	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int oFldIdx = getFocusedIdx();
		View oFld = getCurrentFocus();
		switch (item.getItemId()) {
		case R.id.gen_cards_cmenu:
			EditText editText = (EditText)oFld;
			editText.clearComposingText();
			SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText()
					.subSequence(editText.getSelectionStart(), editText.getSelectionEnd()));
			String editText2 = Tools.convertBackIfNeeded(mContext, ssb, mSelectionStart);
			String[] parts = editText2.split("\n");
			String[] lines = new String[0];
			for (String part: parts) {
				part = part.trim();
				int pos = part.indexOf(':');
				// Keeps lines whose colon is neither first nor last, e.g. "a:b" is kept while ":b"
				// and "a:" are dropped.
				if (pos > 0 && pos < part.length() - 1)
					lines = Tools.appendStrings(lines, part);
			}
			if (lines.length > 0) {
				mSelectedParts = lines;
				mComCode = 217;
				mComStage = 0;
				// Dispatched straight through onDismiss, without showing a dialog.
				onDismiss(null);
			} else 
				Alerts.shortToast(mContext, R.string.toast_no_colons_inside_selection);
			return true;
		case R.id.replace_with_cmenu:
			doContextItem(oFldIdx, true);
			return true;
		case R.id.revert_changes_cmenu:
			if (oFldIdx >= 0)
				((EditText) oFld).setText(mDatabase.cardsForRestore[mRestoreIdx].fields[oFldIdx]);
			return true;
		case R.id.show_weblink_cmenu:
			if (oFldIdx >= 0) {
				Editable focusText = mFieldEdits[oFldIdx].getText();
				// Removing every ImageSpan and setting the text again shows the raw text behind
				// the icons.
				ImageSpan[] spans = focusText.getSpans(0, focusText.length(), ImageSpan.class);
				for (ImageSpan span: spans)
					focusText.removeSpan(span);
				mFieldEdits[oFldIdx].setText(focusText);
			}
			return true;
		}
		// Any unhandled item shows the under-construction notice before the default handling runs.
		Alerts.oneButton(this, R.string.info_under_construction);
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Runs a command through the same onDismiss path a closing dialog uses.
	 */
	private void startCom(int com, int stage) {
		mComCode = com;
		mComStage = stage;
		onDismiss(null);
	}
	
	
	/**
	 * newIdx selects the copy-buffer field, but the text goes into whichever edit has focus. With
	 * replace the whole text is set. Without it the buffer is inserted at the cursor. Returns null
	 * for a negative index, an empty buffer field or no focus.
	 */
	private EditText doContextItem(int newIdx, boolean replace) {
		if (newIdx >= 0) {
			if (!mDatabase.cardForCopyPaste.fields[newIdx].equals("")) {
				EditText editText = (EditText)getCurrentFocus();
				if (editText != null) {
					if (replace) {
						editText.setText(mDatabase.cardForCopyPaste.fields[newIdx]);
					} else {
						Editable s = editText.getText();
						s.insert(editText.getSelectionStart(), mDatabase.cardForCopyPaste.fields[newIdx]);
						editText.setText(s);
					}
					return editText;
				} else {
					try {
						// Thrown and caught at once so handleException gets a stack trace from
						// this point.
						throw new Exception("CardEditPage.doContextItem");
					} catch (Exception e) {
						Tools.logProg("idx: " + newIdx);
						Tools.handleException(mContext, mHandler, e);
						Alerts.oneButton(this, R.string.err_do_context_item_not_working);
					}
				}
			} else 
				Alerts.shortToast(this, R.string.warning_paste_buffer_empty);
		}
		return null;
	}

}
