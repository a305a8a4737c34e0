package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class _AnnotateImagePage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
	// UI elements
	private ImageButton mImageView;
	private ImageButton mZoomSelectionButton;
	private ImageButton mMoreMenuButton;
	private ImageButton mDayNightButton;
	private Button mVisibilityModeButton;
	private Button mOrderButton;
	private ViewGroup mFunctionsGroup;
	private ViewGroup mTitlebar;
	public Runnable runnablePropsPerItem;
	public Runnable runnablePropsCommon;

	// Image properties
	private AnnotateImage mAnnotateImage;

	// State variables
	private int mComCode, mComStage;
	private int mLayoutType;
	private String mOrgText;

	// User preferences variables

	private float mCurrZoomPos;
	private boolean mIsZoomedOut;
	private float[][] mZoomRange;
	private Boolean mOrderToastShown;
	private boolean mEnableContextHelp;
	private int mImageType;
	private String mPath;
	private DialogInterface.OnDismissListener mOnDismissListener;

	/**
	 * Handles every button of the page by view id. mComCode, and often mComStage, record which
	 * action a following dialog or direct onDismiss(null) call belongs to.
	 */
	public void onClick(int id) {
		// The timestamp is static in Settings and shared, so a second click within 600 ms is
		// dropped. elapsedRealtime is used because it is unaffected by wall-clock changes.
		if (SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600L)
			return;  // Too soon
		Settings.sLastClickTime = SystemClock.elapsedRealtime();

		// The more menu is exempt so it stays usable while context help is on.
		if (mEnableContextHelp && id != R.id.more_menu_button) {
			showContextHelp(id);
			return;
		}

		AnnotateImage pa = mAnnotateImage;
		AnnotateItem selItem = pa.selectedItem;
		switch (id) {
			case R.id.title_image: {
				mComCode = 141;
				pa.recenterIfDragMapAndNeeded(true);
				String newText = pa.rebuildInit();
				// The serialized state is compared with the text from when the page opened. An
				// unchanged image closes without a save prompt.
				if (mOrgText.equals(newText)) {
					onDismiss(null);

					Alerts.shortToast(mContext, R.string.info_nothing_to_save);
				} else {
					// Without a top node there is nowhere to save. The rebuilt text goes to the
					// clipboard, prefixed with the image type, so it can be recovered, and the
					// page finishes when the dialog closes.
					if (_ItemListPage.sTopNode == null) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText("ReCoverStart" + mImageType + ":\n" + pa.rebuildInit());

						Alerts.oneButton(_AnnotateImagePage.this, new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								_AnnotateImagePage.this.finish();
							}
						}, R.string.annotate_missing_topnode, R.string.ok_button);
					} else {
						Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_save_changes, R.string.save_button, R.string.discard_button, R.string.cancel_button);
					}
				}
				break;
			}
			case R.id.title_view:
				int question;
				if (mImageType == 2)
					question = R.string.text_blocks_drag_map_button_help;
				else
					question = R.string.annotation_page_help;
				Alerts.showHelpText(_AnnotateImagePage.this, question);
				break;
			case R.id.plots_group:
				mComCode = 400;
				Alerts.threeButtons(mContext, mOnDismissListener,
						R.string.dlg_annotate_quick_help_exit,
						R.string.temporarily_button,
						R.string.permanently_button,
						R.string.cancel_button);
				break;
			case R.id.plots_text: {
				Alerts.oneButton(this, R.string.dlg_image_view_short_help);
			}
			break;
			case R.id.zoom_selection_left_button:
			case R.id.zoom_selection_right_button:
				pa.addCurrentToUndoList();

				// The undo entry is taken before the zoom flips, so undo restores the previous
				// zoom.
				mIsZoomedOut = !mIsZoomedOut;
				// Zoom is either 0 (zoomed out) or 4. The range is then recomputed for zoom levels
				// 0 to 4 in steps of 1 at the current view size before redrawing.
				pa.setZoom(mIsZoomedOut ? 0 : 4);
				{
					Tools.tic();
					mZoomRange = pa.getZoomRange(mImageView.getWidth(), mImageView.getHeight(), 0, 4, 1);
					Log.v("AnnotateImage", "Draw: " + Tools.toc());
				}
				mImageView.setImageBitmap(pa.draw(mImageView.getWidth(), mImageView.getHeight()));
				break;
			case R.id.day_night_button:
				pa.setNightMode(!pa.nightMode);
				Tools.mZoomSelectIcon = null;
				Tools.setZoomSelectIcon(mZoomSelectionButton, mCurrZoomPos, pa.nightMode);

				pa.setExtraIcons();
				mDayNightButton.setImageResource(pa.nightMode ? R.drawable.ic_button_night : R.drawable.ic_button_day);
				updateImageView();
				break;
			case R.id.style_button:
				mComCode = 450;
				pa.addCurrentToUndoList();
				// Image-specific preferences are used only once they have been set, otherwise the
				// global drag map defaults.
				Alerts.selectDragMapStyle(this, this, pa.mPrefsSet ? pa.genPrefs() : Settings.sDragMapPrefs, pa.rebuildInit(), pa.nightMode, pa.mEffectiveBG);
				break;
			case R.id.shape_button: {
				mComCode = 440;
				String[] entries_orig = getResources().getStringArray(Settings.isExpertMode ? R.array.annotate_shape_entries : R.array.annotate_shape_reduced_entries);
				// Image type 1 drops the last two shape entries. The values array stays untrimmed,
				// so indices still line up with the remaining entries.
				if (mImageType == 1)
					entries_orig = Tools.removeLastString(Tools.removeLastString(entries_orig));
				String[] values = getResources().getStringArray(Settings.isExpertMode ? R.array.annotate_shape_values : R.array.annotate_shape_reduced_values);

				char newItemShape;
				int askItemShape;
				boolean setWidth = false;

				Spanned title;
				// In common mode the default shape gets the marker, and per item the common shape
				// does. setWidth here only selects italics and means the shown shape is inherited,
				// not set.
				if (selItem == null) {
					title = Html.fromHtml("Shape <small>(Common)</small>");
					newItemShape = pa.mShape;
					askItemShape = Tools.findInStrings(values, String.valueOf(pa.mDefShape));
					setWidth = !pa.mShapeSet;
				} else {
					title = Html.fromHtml("Shape <small>(per Item)</small>");

					newItemShape = selItem.shape;
					askItemShape = Tools.findInStrings(values, String.valueOf(pa.mShape));

					// Fall back to the common shape if not set per item
					if (newItemShape == ' ') {
						newItemShape = pa.mShape;
						setWidth = true;
					}
				}

				int newIndex = Tools.findInStrings(values, String.valueOf(newItemShape));

				CharSequence[] entries = new CharSequence[entries_orig.length];
				for (int i = 0; i < entries_orig.length; i++) {
					entries[i] = Tools.enrichHtmlText(mContext, entries_orig[i], false);
				}

				if (selItem == null && Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);

				// The marker needs a found index. In common mode it appears only in expert mode.
				if (askItemShape >= 0 && (Settings.isExpertMode || selItem != null)) {
					SpannableStringBuilder sb = new SpannableStringBuilder(entries[askItemShape]);
					int len = sb.length();
					sb.append(selItem == null ? " (Default)" : " (Common)");
					// Only the appended suffix is shrunk to 70%.
					sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (setWidth)
						sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					entries[askItemShape] = sb;
				}

				if (Settings.sColorDlgs) {
					Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 5, mEnableContextHelp, R.style.pull_up_animation);
				}
				Alerts.sUseSingleSelectHighlights = true;   // Enable highlights
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, title, entries, newIndex);
			}
			break;
			case R.id.icon_button: {
				mComCode = 441;
				mComStage = 0;

				// Settings.sInsertTexts holds fields separated by "cxg", and the -1 limit keeps
				// trailing empty fields. The list is padded to six fields: fields 0 to 4 become
				// empty, and field 5 gets the default icon entries joined by "</]". For example,
				// "xcxgy" has two fields, so three empties are added and then the default icon
				// list.
				String str = Settings.sInsertTexts;
				String[] strs = str.split("cxg", -1);
				while (strs.length < 6) {
					if (strs.length < 5)
						strs = Tools.appendStrings(strs, "");
					else
						strs = Tools.appendStrings(strs,
								Tools.concatStrings(getResources().getStringArray(R.array.annotate_icon_entries), "</]"));
				}
				// Store default values
				str = Tools.concatStrings(strs, "cxg");
				Settings.setInsertTexts(str);

				// Field 5 is split into single icons. "[None]" and the edit entry are always
				// appended as the last two picker items.
				strs = Tools.appendStrings(strs[5].split("</]", -1), new String[]{"[None]", getString(R.string.edit_insert_texts)});
				CharSequence[] items = new CharSequence[strs.length];
				for (int i = 0; i < strs.length; i++) {
					// Center text and enlarge if too small
					SpannableString item = new SpannableString(strs[i]);
					// Entries shorter than four characters are enlarged 1.6 times so short icons
					// stay readable.
					if (strs[i].length() < 4)
						item.setSpan(new RelativeSizeSpan(1.6f), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					item.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					items[i] = item;
				}
				// The picker opens only for text blocks with a selection. An empty icon preselects
				// "[None]".
				if (selItem != null && mImageType == 2) {
					Spanned title = Html.fromHtml("Icon <small>(per Item)</small>");

					int index = Tools.findInStrings(strs, selItem.icon);
					if (selItem.icon.isEmpty())
						index = Tools.findInStrings(strs, "[None]");
					Alerts.sUseSingleSelectHighlights = true;   // Enable highlights
					Alerts.showTablePicker(mContext, mOnDismissListener, title, 0, items, 6, 0, 0, 0, index);
				}
				break;
			}
			case R.id.line_props_button: {
				pa.addCurrentToUndoList();
				resetAddButton();
				mComCode = 449;
				mComStage = -1;
				boolean[] defaultValuesFlags = null;

				// Index order shared by texts, the value arrays and defaultValuesFlags: 0 line
				// width, 1 border width, 2 arrow start, 3 arrow end, 4 line type. The value arrays
				// carry a sixth slot for the line parameter, which holds -1000 unless an item
				// supplies its own.
				final String[] texts = new String[]{"Line Width", "Border Width", "Arrow Start", "Arrow End", "Line Type"};
				Spanned text = Html.fromHtml("Line Properties <small>(per\u00a0Item)</small>");
				String[] widths = getResources().getStringArray(R.array.annotate_border_width_values);
				String[] types = getResources().getStringArray(R.array.annotate_line_type_values);
				String[] arrows = getResources().getStringArray(R.array.annotate_arrow_values);
				char lineWidth = pa.mLineWidth;
				char borderWidth = pa.mBorderWidth;
				char arrowStart = pa.mArrowStart;
				char arrowEnd = pa.mArrowEnd;
				char lineType = pa.mLineType;

				// Positions within the resource value arrays, not the raw characters. Common mode
				// shows these; per-item mode uses them as the defaults to fall back on.
				int[] commonValues = {
						Tools.findInStrings(widths, String.valueOf(lineWidth)),
						Tools.findInStrings(widths, String.valueOf(borderWidth)),
						Tools.findInStrings(arrows, String.valueOf(arrowStart)),
						Tools.findInStrings(arrows, String.valueOf(arrowEnd)),
						Tools.findInStrings(types, String.valueOf(lineType)),
						-1000};   // Line Param

				int[] defaultValues = {Tools.findInStrings(widths, String.valueOf(pa.mDefLineWidth)),
						Tools.findInStrings(widths, String.valueOf(pa.mDefBorderWidth)),
						Tools.findInStrings(arrows, String.valueOf(pa.mDefArrowStart)),
						Tools.findInStrings(arrows, String.valueOf(pa.mDefArrowEnd)),
						Tools.findInStrings(types, String.valueOf(pa.mDefLineType)),
						-1000};
				int[] actualValues;

				if (selItem == null) {
					text = Html.fromHtml("Line Properties <small>(Common)</small>");
					defaultValuesFlags = new boolean[]{
							!pa.mLineWidthSet, !pa.mBorderWidthSet, !pa.mArrowStartSet, !pa.mArrowEndSet, !pa.mLineTypeSet
					};
					actualValues = commonValues;
				} else {
					// Six flags in per-item mode against five in common mode. A slot is true when
					// the item has no own value (' ') and inherits the common one.
					defaultValuesFlags = new boolean[6];
					lineWidth = selItem.lineWidth;
					borderWidth = selItem.borderWidth;
					arrowStart = selItem.arrowStart;
					arrowEnd = selItem.arrowEnd;
					lineType = selItem.lineType;

					if (lineWidth == ' ') {
						lineWidth = pa.mLineWidth;
						defaultValuesFlags[0] = true;
					}
					if (borderWidth == ' ') {
						borderWidth = pa.mBorderWidth;
						defaultValuesFlags[1] = true;
					}
					if (arrowStart == ' ') {
						arrowStart = pa.mArrowStart;
						defaultValuesFlags[2] = true;
					}
					if (arrowEnd == ' ') {
						arrowEnd = pa.mArrowEnd;
						defaultValuesFlags[3] = true;
					}
					if (lineType == ' ') {
						lineType = pa.mLineType;
						defaultValuesFlags[4] = true;
					}

					actualValues = new int[]{
							Tools.findInStrings(widths, String.valueOf(lineWidth)),
							Tools.findInStrings(widths, String.valueOf(borderWidth)),
							Tools.findInStrings(arrows, String.valueOf(arrowStart)),
							Tools.findInStrings(arrows, String.valueOf(arrowEnd)),
							Tools.findInStrings(types, String.valueOf(lineType)),
							selItem.lineParam};   // Line Param
					defaultValues = commonValues;
				}
				// Only image type 0 opens the full line dialog. Other types go straight to border
				// width with a matching title.
				if (mImageType != 0) {
					Alerts.sTitle = "Border Properties";
					Alerts.sTitle += selItem != null ? " (per Item)" : " (Common)";
					Alerts.sTextResult = texts[1];
					onDismiss(null);
					break;
				}

				// The casts assume that items on an image of type 0 are LabelItem.
				if (selItem != null && !pa.realMultiSelect()) {
					LabelItem selLabItem = ((LabelItem) selItem);
					// An item without a vector only offers border width, and labelType 3 only
					// offers line width. Both skip the dialog.
					if (!((LabelItem) selItem).hasVector) {
						Alerts.sTitle = text.toString();
						Alerts.sTextResult = texts[1];
						onDismiss(null);
						break;
					}
					if (selLabItem.labelType == 3) {
						Alerts.sTitle = text.toString();
						Alerts.sTextResult = texts[0];
						onDismiss(null);
						break;
					}
					// dis/enable separate properties
					if (selLabItem.hasVector && !selLabItem.hasLabel)
						actualValues[1] = -2;
				}
				// when not in expert mode, don't touch these
				if (Settings.notExpertMode) {
					actualValues[4] = -2;
					actualValues[5] = -1000;
				}
				if (selItem != null && ((LabelItem) selItem).hasLabel) {
					LabelItem selLabItem = ((LabelItem) selItem);   // label
					actualValues[2] = -2;   // disable arrows
					// Border width is pointless when the border colour is none, whether set on the
					// item or inherited from the common colour through an empty string.
					if (selLabItem.borderColor.equals(AnnotateItem.EQ_NONE) || (
							selLabItem.borderColor.isEmpty() &&
									pa.mBorderColor.equals(AnnotateItem.EQ_NONE)))
						actualValues[1] = -2;   // disable border width
				}
				if (Settings.sColorDlgs)
					Alerts.prepareDialogPosition(mFunctionsGroup, 4, mEnableContextHelp, R.style.pull_up_animation);

				// Stage 30 edits the common properties and stage 31 a single item. The matching
				// runnable is passed to the dialog together with the state bookmarked just before.
				mComStage = selItem == null ? 30 : 31;
				pa.bookmarkCurrentState();
				Runnable runnable = selItem == null ? runnablePropsCommon : runnablePropsPerItem;

				// when not in expert mode, don't touch these
				if (Settings.notExpertMode) {
					// Outside expert mode the common dialog gets no default flags.
					if (selItem == null)
						defaultValuesFlags = null;
				}

				Alerts.linePropsDialog(mContext, mOnDismissListener, runnable, text, actualValues, defaultValues, defaultValuesFlags, selItem != null,
						R.string.line_props_button_help);
			}
			break;
			case R.id.font_size_button: {
				pa.addCurrentToUndoList();
				resetAddButton();
				mComCode = 207;
				// A negative fontSizeDp means the item inherits the common size.
				float size = selItem != null && selItem.fontSizeDp >= 0 ? selItem.fontSizeDp : pa.mFontSizeDp;

				String[] strsSize = getResources().getStringArray(R.array.annotate_font_size_values);
				// The closest match is used because stored sizes need not equal an entry exactly.
				int asksize = Tools.findClosestIdx(strsSize, size);

				// List
				String[] items = getResources().getStringArray(R.array.node_list_font_size_entries);
				items[4] = "Normal";
				CharSequence[] newItems = new CharSequence[items.length];
				for (int i = 0; i < items.length; i++) {
					newItems[i] = Tools.enrichHtmlText(mContext, items[i], false);
				}

				if (selItem == null) {
					Spanned text = Html.fromHtml("Font Size <small>(Common)</small>");

					int defaultIdx = Tools.findClosestIdx(strsSize, pa.mDefFontSizeDp);
					if (defaultIdx >= 0 && Settings.isExpertMode) {
						SpannableStringBuilder sb = new SpannableStringBuilder(newItems[defaultIdx]);
						int len = sb.length();
						sb.append(" (Default)");
						if (!pa.mFontSizeDpSet)
							sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						newItems[defaultIdx] = sb;
					}
					if (Settings.sColorDlgs)
						Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 3, mEnableContextHelp, R.style.pull_up_animation);

					Alerts.sUseSingleSelectHighlights = true;    // Enable highlights
					Alerts.selectSingleItemDialog(mContext, mOnDismissListener, text, newItems, asksize);
				} else {
					// Labels with labelType above 1 and occlude items carry no text size.
					if (selItem instanceof LabelItem && ((LabelItem) selItem).labelType > 1
					|| selItem instanceof OccludeItem)
						Alerts.longToast(mContext, R.string.toast_no_element_font_size_possible);
					else {
						Spanned text = Html.fromHtml("Font Size <small>(per Item)</small>");

						int defaultIdx = Tools.findClosestIdx(strsSize, pa.mDefFontSizeDp);
						if (defaultIdx >= 0) {
							SpannableStringBuilder sb = new SpannableStringBuilder(newItems[defaultIdx]);
							int len = sb.length();
							sb.append(" (Common)");
							if (selItem.fontSizeDp < 0)
								sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							sb.setSpan(new RelativeSizeSpan(0.7f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							newItems[defaultIdx] = sb;
						}
						if (Settings.sColorDlgs)
							Alerts.prepareDialogPosition(mFunctionsGroup, 1, 1, 3, mEnableContextHelp, R.style.pull_up_animation);

						Alerts.sUseSingleSelectHighlights = true;    // Enable highlights
						Alerts.selectSingleItemDialog(mContext, mOnDismissListener, text, newItems, asksize, 0, 0, 0, 0);
					}
				}
			}
			break;
			case R.id.undo_button:
				// Undo and redo can replace the items, so the selection is cleared before
				// redrawing.
				if (!pa.undoLastAction())
					Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
				pa.clearSelection();
				updateImageView();
				updateButtonVisibility();
				break;
			case R.id.redo_button:
				if (!pa.redoLastAction())
					Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
				pa.clearSelection();
				updateImageView();
				updateButtonVisibility();
				break;
			case R.id.help_button:
				setEnableContextHelp(true, false);
				break;
			case R.id.color_button: {
				pa.addCurrentToUndoList();

				resetAddButton();
				mComCode = 381;
				mComStage = -1;

				Spanned spanned;
				String[] colorNames;
				String[] colors;
				boolean[] defaultValuesFlags = null;

				if (pa.selectedItem == null) {
					spanned = Html.fromHtml("Color <small>(Common)</small>");
					colorNames = new String[0];
					colors = new String[0];
					defaultValuesFlags = new boolean[0];

					// The common Background and Highlight entries always come after the
					// type-specific ones. Flags are true where the value is not explicitly set.
					String[] commonNames = {"Background", "Highlight"};
					String[] commonColors = {
							pa.mBackgroundColor, pa.mHighlightColor
					};
					boolean[] commonBools = {!pa.mBackgroundColorSet, !pa.mHighlightColorSet};
					switch (mImageType) {
						case 1:
							if (Settings.isExpertMode) {
								final String[] names = {"Fill", "Border"};
								final String[] values = {
										pa.mShapeColor, pa.mBorderColor
								};
								boolean[] bools = {
										!pa.mShapeColorSet, !pa.mBorderColorSet
								};
								colorNames = Tools.appendStrings(names, commonNames);
								colors = Tools.appendStrings(values, commonColors);
								defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							} else {
								final String[] names = {"Fill"};
								final String[] values = {
										pa.mShapeColor
								};
								boolean[] bools = {
										!pa.mShapeColorSet
								};
								colorNames = Tools.appendStrings(names, commonNames);
								colors = Tools.appendStrings(values, commonColors);
								defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							}
							break;
						case 2:
							final String[] names = {"Border"};
							final String[] values = {
									pa.mBorderColor
							};
							boolean[] bools = {!pa.mBorderColorSet};
							colorNames = Tools.appendStrings(names, commonNames);
							colors = Tools.appendStrings(values, commonColors);
							defaultValuesFlags = Tools.appendBooleans(bools, commonBools);
							break;
						default:
							final String[] names2 = {"Fill", "Border", "Text", "Line"};
							final String[] values2 = {
									pa.mShapeColor, pa.mBorderColor, pa.mTextColor, pa.mLineColor
							};
							boolean[] bools2 = {
									!pa.mShapeColorSet, !pa.mBorderColorSet, !pa.mTextColorSet, !pa.mLineColorSet
							};
							colorNames = Tools.appendStrings(names2, commonNames);
							colors = Tools.appendStrings(values2, commonColors);
							defaultValuesFlags = Tools.appendBooleans(bools2, commonBools);
							break;
					}
				} else {
					spanned = Html.fromHtml("Color <small>(per Item)</small>");
					colorNames = new String[0];
					colors = new String[0];
					defaultValuesFlags = new boolean[0];

					// An empty per-item colour means the item inherits the common colour. That
					// colour is shown instead and flagged as a default.
					String vShape = pa.selectedItem.shapeColor;
					boolean aShape = vShape.isEmpty();
					if (aShape) vShape = pa.mShapeColor;
					String vBorder = pa.selectedItem.borderColor;
					boolean aBorder = vBorder.isEmpty();
					if (aBorder) vBorder = pa.mBorderColor;
					String vText = pa.selectedItem.textColor;
					boolean aText = vText.isEmpty();
					if (aText) vText = pa.mTextColor;
					String vLine = pa.selectedItem.lineColor;
					boolean aLine = vLine.isEmpty();
					if (aLine) vLine = pa.mLineColor;

					switch (mImageType) {
						case 1:
							if (Settings.isExpertMode) {
								final String[] names = {"Fill", "Border"};
								final String[] values = {vShape, vBorder};
								final boolean[] areDefault = {aShape, aBorder};
								colorNames = Tools.appendStrings(colorNames, names);
								colors = Tools.appendStrings(colors, values);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							} else {
								final String[] names = {"Fill"};
								final String[] values = {vShape};
								final boolean[] areDefault = {aShape};
								colorNames = Tools.appendStrings(colorNames, names);
								colors = Tools.appendStrings(colors, values);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							}
							break;
						case 2:
							final String[] names = {"Fill", "Border", "Text"};
							final String[] values = {vShape, vBorder, vText};
							final boolean[] areDefault = {aShape, aBorder, aText};
							colorNames = Tools.appendStrings(colorNames, names);
							colors = Tools.appendStrings(colors, values);
							defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault);
							break;
						default:
							if (pa.realMultiSelect()) {
								final String[] names2 = {"Fill", "Border", "Text", "Line"};
								final String[] values2 = {vShape, vBorder, vText, vLine};
								final boolean[] areDefault2 = {aShape, aBorder, aText, aLine};
								colorNames = Tools.appendStrings(colorNames, names2);
								colors = Tools.appendStrings(colors, values2);
								defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault2);
							} else {    // depending on element
								LabelItem selLabItem = (LabelItem) pa.selectedItem;
								if (selLabItem.hasLabel) {
									final String[] names2 = {"Fill", "Border", "Text"};
									final String[] values2 = {vShape, vBorder, vText};
									final boolean[] areDefault2 = {aShape, aBorder, aText};
									colorNames = Tools.appendStrings(colorNames, names2);
									colors = Tools.appendStrings(colors, values2);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault2);
								}
								if (selLabItem.hasVector) {
									final String[] names3 = {"Line"};
									final String[] values3 = {vLine};
									final boolean[] areDefault3 = {aLine};
									colorNames = Tools.appendStrings(colorNames, names3);
									colors = Tools.appendStrings(colors, values3);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault3);
								}
								if (selLabItem.isFrame) {
									final String[] names3 = {"Border"};
									final String[] values3 = {vBorder};
									final boolean[] areDefault3 = {aBorder};
									colorNames = Tools.appendStrings(colorNames, names3);
									colors = Tools.appendStrings(colors, values3);
									defaultValuesFlags = Tools.appendBooleans(defaultValuesFlags, areDefault3);
								}
							}
							break;
					}
				}
				if (Settings.sColorDlgs) {
					// The horizontal offset depends on the entry count: under 3 gives 1, 3 to 4
					// gives 0, and 5 or more gives 3.
					int xOff = colorNames.length < 3 ? 1 : colorNames.length < 5 ? 0 : 3;
					Alerts.prepareDialogPosition(mFunctionsGroup, 1, xOff, 3, mEnableContextHelp, R.style.pull_up_animation);
				}

				// Outside expert mode the common colour dialog gets no default flags.
				if (Settings.notExpertMode && pa.selectedItem == null)
					defaultValuesFlags = null;

				Alerts.horButtonsDialog(mContext, mOnDismissListener,
						spanned, colorNames, colors, null, defaultValuesFlags, R.string.color_button_help);
			}
			break;
			case R.id.visibility_mode_button:
				// Cycles both, answer only, question only and back to both. The label and toast
				// show the new mode.
				pa.setVisibilityMode(pa.mVisibilityMode == 'b' ? 'a' : pa.mVisibilityMode == 'a' ? 'q' : 'b');
				mVisibilityModeButton.setText(pa.mVisibilityMode == 'b' ? "Q & A" : pa.mVisibilityMode == 'a' ? "A only" : "Q only");
				Alerts.shortToast(mContext, pa.mVisibilityMode == 'b' ? R.string.toast_show_annotations_on_both_sides :
						pa.mVisibilityMode == 'a' ? R.string.toast_show_annotations_on_answer_side_only :
								R.string.toast_show_annotations_on_question_side_only, Gravity.CENTER);
				updateImageView();
				break;
			case R.id.layout_button:
				pa.addCurrentToUndoList();
				mComCode = 444;
				mComStage = 0;

				CharSequence[] layouts = getResources().getTextArray(R.array.drag_map_layout_entries);
				int layoutType = mLayoutType;

				// The layout dialog is anchored to the title bar only when the more menu button is
				// gone.
				if (Settings.sColorDlgs && mMoreMenuButton.getVisibility() == View.GONE) {
					Alerts.prepareDialogPosition(mTitlebar, 1, mEnableContextHelp, R.style.pull_down_animation);
				}

				Alerts.selectSingleItemDialog(this, this,
						"Select Layout", layouts, layoutType);
				break;
			case R.id.add_button:
				mComStage = 0;
				switch (mImageType) {
					case 0: { // Annotate Image
						resetAddButton();
						mComCode = 434;
						mComStage = 0;
						String[] items_orig = getResources().getStringArray(R.array.annotate_item_entries);
						if (Settings.notExpertMode)
							items_orig = Tools.removeLastString(items_orig);

						CharSequence[] items = Tools.enrichHtmlText(mContext, items_orig, false);

						if (Settings.sColorDlgs) {
							Alerts.prepareDialogPosition(mFunctionsGroup, 5, mEnableContextHelp, R.style.pull_up_animation);
						}

						Alerts.selectionDialog(mContext, mOnDismissListener, "Add Annotation", items, false);
					}
					break;
					case 1:  // Bounding Boxes
						mComCode = 435;
						onDismiss(null);
						break;
					case 2:  // Text Blocks (Mindmap / Drag Map)
						mComCode = 438;
						String txt = "";
						// The parent shown is the selection or else the first item, cut to 20
						// characters plus "...". The sibling button appears only when items exist.
						if (selItem != null) txt = selItem.label;
						else if (pa.mItems.size() > 0) txt = pa.mItems.get(0).label;

						if (txt.length() > 20)
							txt = txt.substring(0, 20) + "...";
						Alerts.editInputDialog(this, this, "Add Child Item",
								txt.isEmpty() ? "Add new root item" : "Parent: " + txt.replace("//", " "),
								"", R.string.ok_button,
								pa.hasItems() ? R.string.add_sibling_button : 0,
								R.string.add_child_button,
								InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
								null,
								true, R.string.add_child_drag_map_button_help, R.string.hint_mindmap_item_text);
				}
				break;
			case R.id.clone_button:
				mComStage = 3;
				switch (mImageType) {
					case 0:    // Annotate Image
						mComCode = 434;
						String txt = selItem != null ? selItem.label : "";
						// Labels of type 0 or 1 ask for new label text. Other types clone the
						// picture directly at stage 4, with the label passed through sTextResult.
						if (((LabelItem) selItem).labelType <= 1)
							Alerts.editInputDialog(this, this, "Add Label", "", txt,
									R.string.ok_button, 0, R.string.cancel_button,
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
									null,
									true, R.string.annotate_clone_button_help, R.string.hint_label_text);
						else {
							// clone picture
							mComStage = 4;
							Alerts.sTextResult = txt;
							onDismiss(null);
						}
						break;
					case 1:  // Bounding Boxes
						mComCode = 435;
						mComStage = 2;
						onDismiss(null);
						break;
					case 2:  // Text Blocks
						if (selItem != null) {
							selItem.isSelected = false;
							// The selection moves to the parent, if any, before the dialog opens.
							// An item without a parent stays selected.
							DragMapItem selDmItem = (DragMapItem) selItem;
							if (selDmItem.parent != null)
								selDmItem = selDmItem.parent;
							pa.selectedItem = selDmItem;
							selDmItem.isSelected = true;

							mComCode = 438;
							txt = selDmItem.label;
							if (txt.length() > 20)
								txt = txt.substring(0, 20) + "...";
							Alerts.editInputDialog(this, this, "Add Sibling Item",
									"Parent: " + txt,
									"", R.string.ok_button,
									R.string.add_sibling_button,
									R.string.add_child_button,
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE,
									null,
									true, R.string.add_sibling_drag_map_button_help, R.string.hint_mindmap_item_text);
						} else
							Alerts.shortToast(mContext, R.string.toast_cannot_clone_root);
				}
				break;
			case R.id.delete_button:
				resetAddButton();
				if (selItem != null) {
					mComCode = 4;
					if (pa.imageType == 2) {   // Text Blocks
						// With two or fewer base items a special confirmation is shown. Otherwise
						// only items with children need confirming, and a leaf is deleted at once.
						if (pa.mBaseItems.size() <= 2)
							Alerts.twoButtons(mContext, mOnDismissListener,
									R.string.dlg_delete_first_drag_map_items_branch,
									R.string.delete_button,
									R.string.cancel_button);
						else {
							DragMapItem dmItem = (DragMapItem) selItem;
							if (dmItem.nChildren > 0)
								Alerts.twoButtons(mContext, mOnDismissListener,
										R.string.dlg_delete_drag_map_branch,
										R.string.ok_button,
										R.string.cancel_button);
							else
								onDismiss(null);
						}
					} else
						onDismiss(null);
				}
				break;
			case R.id.change_order_button:
				resetAddButton();
				boolean oo = pa.mOrderEnabled = !pa.mOrderEnabled;
				// A toast is shown on each toggle until order is first switched off, then never
				// again. Text blocks show no toast, but the flag still updates.
				if (!mOrderToastShown) {
					if (mImageType != 2)    // Drag Map
						Alerts.shortToast(mContext, oo ? R.string.toast_order_enabled : R.string.toast_order_disabled, Gravity.CENTER);
					mOrderToastShown = !oo;
				}
				mOrderButton.setBackgroundResource(oo ? Tools.sButtonColorId : 0);
				updateImageView();
				break;
			case R.id.cloze_button:
				if (selItem == null) {
					mComCode = 302;
					// Stage 10 or 11 covers no selection on page or bounding boxes, 20 a
					// multi-selection, and 30 a single item.
					mComStage = mImageType == 0 ? 10 : 11;    // page / bounding boxes
					onDismiss(null);
				} else if (pa.mMultiSel.size() > 1) {
					mComCode = 302;
					mComStage = 20;
					onDismiss(null);
				} else {
					mComCode = 302;
					mComStage = 30;
					onDismiss(null);
				}
				break;
			case R.id.add_image_button: {
				mComCode = 36;
				// The undo entry is recorded before the file selector opens, so adding the chosen
				// image can be undone.
				pa.addCurrentToUndoList();
				Alerts.fileSelector(mActivity, R.string.title_select_image, mPath, "", 9, mPath, false, false, 0, false, 0);
			}
			break;
			case R.id.manage_common_button:
				mComCode = 451;
				mComStage = 0;

				Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
						R.string.annotate_manage_annotation_defaults_button_help,
						R.drawable.ic_simple_prefs,
						R.string.save_button, R.string.restore_button,
						R.string.make_local_button);
				break;
			case R.id.more_menu_button:
				mComCode = 274;
				mComStage = 0;
				onDismiss(null);
				break;
			case R.id.set_width_button:
				pa.addCurrentToUndoList();
				mComCode = 437;
				mComStage = 0;
				Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
						R.string.set_width_button_help,
						0,
						R.string.set_width_button, R.string.set_landscape_button, R.string.cancel_button);
				break;
			default:
				Alerts.oneButton(this, R.string.info_under_construction);
				break;
		}
	}

}
