package com.SeldeVo.MemorionV2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import java.util.ArrayList;

public class _StackConfigPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {

	private boolean mEnableContextHelp;

	private WebView mPreviews[];
	private int mPreviewIdx;
	private int mWizMod;

	private String mImageSize;
	private int mAnswerMode;
	private int mAutoAwake;
	private int mFieldN;
	private int mFieldIdx;
	private Button mNodeButton;
	private int mSubNodeIdx;
	private CardNode mNodes[];
	private int nNodesToConfig;
	private View mLastViewClicked;
	private String mPreviewCardFields[][];

	private int mComCode;
	private ArrayList<String> mRedoList, mUndoList;
	private ViewGroup mTitlebar;
	private ImageButton mUndoButton;
	private ImageButton mRedoButton;

	final Handler mHandler;
	private Runnable mBackRunnable;
	private long mBackKeyDown;

	private DialogInterface.OnDismissListener mOnDismissListener;

	private View mInitialContextHelpView;

	private boolean isShowingInitialContextHelp(View view, int titleId, int helpId) {
		// Only one initial help dialog at a time: a pending view blocks another until it is
		// cleared. A true return tells the caller the help was shown.
		if(Settings.testInitialContextHelpFlag(helpId) && mInitialContextHelpView == null) {
			mComCode = 171;
			mInitialContextHelpView = view;
			Alerts.oneButton(mContext, mOnDismissListener, titleId, 0, helpId, R.string.dont_show_this_again);
			return true;
		}
		return false;
	}
	private boolean checkIsTopNode() {
		if(mNodes[0] instanceof CardTopNode) {
			Alerts.oneButton(mContext, R.string.warn_function_not_available_in_top_level);
			return true;
		}
		else return false;
	}
	private void setEnableContextHelp(boolean enable, boolean showToast) {
		mEnableContextHelp = enable;
		Alerts.sShowMore = false;
		enablePageHelp(enable, "ExpertConfigurator");
		// In context-help mode undo and redo stay reachable so they can be tapped for their help,
		// even with empty lists.
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
		mTitlebar.setBackgroundColor(enable ? 0x00000000 : Tools.sBarColorBg);
		Alerts.setEnableContextHelp(enable, showToast, this, (ViewGroup)findViewById(R.id.page),
			(ImageButton)mTitlebar.findViewById(R.id.help_button), Tools.sPageColors[0]);
		if(mPreviews != null && mPreviews[0] != null) {
			mPreviews[2].setBackgroundColor(!enable ? 0xFF000000 : 0);
			loadPreviews();
		}
	}
	private CharSequence[] addInherit(String words[]) {
		CharSequence words2[] = Tools.stringsToSeqs(words);
		words2[0] = addInherit(words2[0]);
		return words2;
	}
	private CharSequence addInherit(CharSequence txt) {
		SpannableStringBuilder ssb = new SpannableStringBuilder("<Inherit>");
		if(txt.length() > 0) ssb.append(": ").append(txt);
		// 0x21 is SPAN_EXCLUSIVE_EXCLUSIVE. The italic covers "<Inherit>" plus any appended text,
		// and empty text gives plain "<Inherit>".
		ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.length(), 0x21);
		return ssb;
	}

	private void genLanguageDialog(int nodeIdx) {
		mComCode = 43;
		mSubNodeIdx = nodeIdx;
		final String languages[] = {mNodes[0].mLanguage1, mNodes[0].mLanguage2, mNodes[0].mLanguage3};
		final String language = languages[nodeIdx];
		final String item = language == null || language.isEmpty() || language.equals("null") || Tools.findInStrings(Settings.sPreferredLanguages.split(", ", -1), language) >= 0 ? "" : ", " + language;
		// Row layout: 0 is replaced below by the inherited language, 1 is "<None>", then the
		// preferred languages, then the current language if it is not among them, then "<Show
		// All>". With preferred "English, German" and current "French", the rows are [inherited,
		// <None>, English, German, French, <Show All>].
		final String items[] = (" , <None>, " + Settings.sPreferredLanguages + item + ", <Show All>").split(", ", -1);
		CardNode parent = mNodes[0].getParent();
		if(parent == null)
			parent = mNodes[0];
		String inheritedLangs[] = {parent.getLanguage1(), parent.getLanguage2(), parent.getLanguage3()};
		final int items4Labels[] = mWizMod == 3 || mWizMod == 4 ? new int[] { R.string.native_label, R.string.foreign_label, R.string.script_label } :
			new int[] { R.string.language_field_1_label, R.string.language_field_2_label, R.string.language_field_3_label };
		if(nodeIdx == 3) nodeIdx = 0;
		items[0] = inheritedLangs[nodeIdx];
		if(items[0].isEmpty())
			items[0] = "<None>";
		final CharSequence items2[] = Tools.addIconsRound(mContext, items, 1);
		items2[0] = addInherit(items2[0]);
		// A null or "null" language means inherit (row 0), an empty one means none (row 1),
		// anything else is looked up among the rows.
		int ii = language == null || language.equals("null") ? 0 : language.isEmpty() ? 1 : Tools.findInStrings(items, language);
		Alerts.selectSingleItemDialog(mContext, mOnDismissListener, items4Labels[nodeIdx], items2, ii);
	}
	private void genUseMP3sDialog(int nodeIdx) {
		mComCode = 46;
		mSubNodeIdx = nodeIdx;
		final String languages[] = {mNodes[0].getLanguage1(), mNodes[0].getLanguage2(), mNodes[0].getLanguage3()};
		if(mNodes[0].canHavePremadeMP3Voice() && Tools.isMP3VoiceAvailable(getResources(), languages[nodeIdx])) {
			if(mNodes[0].mNodes.size() > 0)
			Alerts.threeButtons(mContext, mOnDismissListener, 0, R.string.use_mp3s_sum,
				R.string.enable_button, R.string.try_out_button, R.string.disable_button);
			else Alerts.oneButton(mContext, R.string.use_mp3s_warn);
		}
		else Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getText(R.string.title_use_mp3s_w_voice),
			"Conchita, Lucia, Enrique".split(", "), 0, 0, R.string.enable_button, R.string.try_out_button, R.string.disable_button);
	}
	private void genFieldNamesDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		final String field_names[] = Tools.appendStrings("", mFieldN < 0 ? new String[]{getString(R.string.number_of_fields)} :
			Tools.appendStrings(getString(R.string.number_of_fields), mNodes[0].getValidFieldNames()));
		final String fields[] = Tools.replaceMultipleSpaces(Tools.replaceNewLines(field_names));
		final CharSequence fields2[] = Tools.addIconsCurly(mContext, fields, 1);
		fields2[0] = addInherit(fields2[0]);
		builder.setTitle(R.string.field_names_text);

		builder.setItems(fields2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows 0 and 1 are the inherit and field-count rows, so field rows start at 2 and
				// mFieldIdx becomes -2 or -1 for those first two rows.
				mFieldIdx = which - 2;
				if(which >= 2) {
					String field = field_names[which];
					if(field.contains(": "))
						field = field.substring(field.indexOf(": ") + 2);
					mComCode = 89;
					Tools.setIconAndFlagListInAlerts(mActivity);
					Alerts.editAndSelectPage(mActivity, 1, true, R.string.field_names_button,
						getString(R.string.enter_field_name, which - 1), field,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						true, null, R.string.add_name_button, 0, false, true, true, false, 0, R.string.hint_fieldname);
				}
				else if(which == 0) onLongClick(mLastViewClicked);
				else if(which == 1) genNumFieldsDialog();
				dialog.dismiss();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genSortAndOrderDialog() {
		// Sorting needs a fixed field count first.
		if(mFieldN > 0) {
			Tools.logLineNumber("PStackConfig");
			Intent intent = new Intent(this, _DataAndSortPage.class);
			intent.putExtra("nodeFullName", mNodes[0].getFullName());
			intent.putExtra("filterText", "");
			intent.putExtra("cardListMode", 5);
			intent.putExtra("reason", "stackConfigPage");
			startActivityForResult(intent, 2);
		}
		else Alerts.oneButton(mContext, R.string.warn_first_set_ambiguous_n_fields);
	}
	private void genAutoAwakeDialog() {
		mComCode = 38;
		Tools.logLineNumber("PStackConfig");
		Intent intent = new Intent(this, _CommitPage.class);
		intent.putExtra("title", "Activate Cards");
		intent.putExtra("auto", mAutoAwake);
		intent.putExtra("fullPath", mNodes[0].getFullName());
		intent.putExtra("selectionMode", 0);
		intent.putExtra("autoOnly", true);
		startActivityForResultEx(intent, 4, 0);
	}
	private void genAnswerModeDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		final String[] answer_modes = Tools.appendStrings("", getResources().getStringArray(R.array.answer_mode_short_entries));
		CardNode parent = mNodes[0].getParent();
		// The array is shifted by one empty entry, so mode m is at row m+1. Row 0 takes the
		// parent's label, or the node's own label when there is no parent.
		answer_modes[0] = answer_modes[(parent == null ? mNodes[0] : parent).getAnswerMode() + 1];
		final CharSequence[] items2 = addInherit(answer_modes);
		// A node answer mode of -1 means inherited and checks row 0.
		int checkedItem = mNodes[0].mAnswerMode == -1 ? 0 : mAnswerMode + 1;

		builder.setTitle(R.string.answer_mode_text);

		builder.setSingleChoiceItems(items2, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) onLongClick(mLastViewClicked);
				else if(which > 0) {
					mAnswerMode = which - 1;

					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setAnswerMode(mAnswerMode);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genImageRescalingDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		CardNode parent = mNodes[0].getParent();
		CardNode node = parent == null ? mNodes[0] : parent;
		final String[] entries = getResources().getStringArray(R.array.image_rescale_items);
		final String[] values = getResources().getStringArray(R.array.image_rescale_values);
		// An image size not found in values gives -1, which is clamped to the first entry for the
		// inherited label.
		final CharSequence[] items2 = Tools.appendCharSequences(entries[Math.max(0, Tools.findInStrings(values, node.getImageSize()))], entries);
		items2[0] = addInherit(items2[0]);
		// An empty image size on the node means inherited.
		int checkedItem = mNodes[0].mImageSize.isEmpty() ? 0 : Tools.findInStrings(values, mImageSize) + 1;// look for its value
		builder.setTitle(R.string.image_size_text);

		builder.setSingleChoiceItems(items2, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) onLongClick(mLastViewClicked);
				else if(which > 0) {
					// Rows are shifted by one for the inherit row.
					mImageSize = values[which - 1].toString();

					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setImageSize(mImageSize);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genNumFieldsDialog() {
		final AlertDialog.Builder builder = Alerts.getAlertDialog(this);
		final String[] fields = "2\n4\n6\n7\n8".split("\n", -1);
		builder.setTitle(R.string.select_n_fields);
		builder.setItems(fields, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFieldIdx = which;

				if(which >= 0) {
					mFieldN = Integer.parseInt(fields[which]);

					// The choice is applied to every node being configured, not just the first.
					for(int i = 0; i < nNodesToConfig; i++)
						mNodes[i].setFieldsToShow(mFieldN);
				}
				dialog.dismiss();
				updateDisplay();
			}
		});

		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	private void genPrefixDialog(int idx) {
		mSubNodeIdx = idx;
		// The question and answer prefixes are stored in one string separated by "/&/". The -1
		// limit keeps an empty answer part.
		String stringsA[] = mNodes[0].getPrefix().split("/&/", -1);
		mComCode = 222;
		Alerts.editInputDialog(mActivity, mOnDismissListener,
			idx == 0 ? R.string.prefix_question_text : R.string.prefix_answer_text,
			idx == 0 ? R.string.hint_prefix_question : R.string.hint_prefix_answer,
			stringsA[idx], InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0,
			idx == 0 ? R.string.hint_prefix : R.string.hint_postfix);
	}

	public boolean onTouch(View view, MotionEvent event) {
		final int eventAction = Tools.onTouch(mContext, view, event);
		if(eventAction != -1) Tools.logProg("PStackConfig.onTouch: " + eventAction, this, view);
		// In help mode every event is consumed, and help is shown only once per touch, on the down
		// event.
		if(mEnableContextHelp) {
			if(eventAction == MotionEvent.ACTION_DOWN)
				showContextHelp(view);
			return true;
		}

		switch(eventAction) {
		case MotionEvent.ACTION_DOWN:
			if(view.getId() == R.id.cardedit) {
				mLastViewClicked = findViewById(R.id.field_names_group);
				genFieldNamesDialog();
			}
			else if(view.getId() == R.id.preview_front || view.getId() == R.id.preview_back)
				onClick(findViewById(R.id.color_group));
			// Returning false lets the view's own touch handling still run after opening a dialog.
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		// Horizontal swipe (event code 21 from Tools.onTouch) over the editor or either preview.
		// It needs more than 100 px between down and current position; a right-to-left swipe steps
		// forward, a left-to-right swipe steps back.
		case 21:// horizontal swipe over the previews steps through the cards
			if((view.getId() == R.id.cardedit || view.getId() == R.id.preview_front
				|| view.getId() == R.id.preview_back) && Math.abs(Tools.sDownPosX - Tools.sCurrPosX) > 100) {
				if(mPreviewCardFields != null) {
					if(Tools.sDownPosX - Tools.sCurrPosX > 100)
						mPreviewIdx = ++mPreviewIdx > mPreviewCardFields.length -1 ? -1 : mPreviewIdx;
					else if(Tools.sDownPosX - Tools.sCurrPosX < -100)
						mPreviewIdx = --mPreviewIdx < -1 ? mPreviewCardFields.length -1 : mPreviewIdx;

					if(mPreviewIdx != -1)
						Alerts.showToast(mContext, getText(R.string.toast_preview_for_card_i_of_n), 48, null, 0,
							new String[] {String.valueOf(mPreviewIdx+1), String.valueOf(mPreviewCardFields.length)});
					loadPreviews();
					mNodeButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					return true;
				}
				else Alerts.shortToast(mContext, R.string.toast_no_cards_directly_in_this_stack_to_show);
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		event.getScanCode();
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A held BACK key runs mBackRunnable, a short press is handled in onKeyUp
			event.startTracking();
			mHandler.postDelayed(mBackRunnable, 300L);
			mBackKeyDown = System.currentTimeMillis();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mHandler.removeCallbacks(mBackRunnable);
			// A release within 300 ms counts as a short press. After a longer hold, mBackRunnable
			// has already run, so removing it above only matters for short presses.
			if(System.currentTimeMillis() - mBackKeyDown < 300L)
				onBackPressed();
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
}
