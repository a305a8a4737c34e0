package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.speech.RecognitionListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ViewFlipper;
import java.util.ArrayList;

/*
 * Card editing activity: context help for the pressed control, the help mode,
 * the animated extra bottom bars and the check whether clozes may be created.
 */
public class _CardEditPage extends MemoActivity implements
		View.OnClickListener, View.OnLongClickListener,
		View.OnKeyListener,
		Animation.AnimationListener,
		DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener,
		RecognitionListener	// For voice recognition
{

	private CardDatabase mDatabase;
	private CardNode mNode;
	private int mCardMode;
	private int mComCode;

	// GUI
	private ViewGroup mTitlebar;
	private ViewFlipper mTextBlocksSwitcher;
	private EditText[] mFieldEdits;
	private int mNumSiblings;
	private ArrayList<String> mUndoList, mRedoList;
	private ImageButton mCreateNewButton;
	private Button mCreateNextButton;
	private ImageButton mUndoButton, mRedoButton;

	private boolean mIsNewCard, mEnableContextHelp; // Help overlay is
													// currently visible

	private boolean mShowIconsOnLeft;

	// Bottom buttons

	private View mTextBlocksButton, mAddSymbolButton, mAddVoiceButton, mAddStyleButton,
			mAddMediaButton, mHelpButton;

	// Textblocks
	private int mTextBlockMode;

	// Voice/special/style/media button rows
	private ViewGroup mAddSymbolGroup, mAddVoiceGroup, mAddStyleGroup, mAddMediaGroup;

	// Id of the visible extra button row, 0 if none is visible
	private int mBottomExtraGroupVisibleId;
	private View mViewToHideAfterAnimation;
	private View mViewToSqueezeInAfterAnimation;

	// Animations for moving the extra button rows in and out
	private Animation mBottomExtraGroupIn, mBottomExtraGroupOut, mBottomExtraGroupUp;

	/**
	 * Shows the help text for the pressed view while context help mode is on. Ids that share a
	 * case share one text, and any id not listed gets a "no help available" alert instead. Every
	 * branch, including the one for the help button, ends with the help event being logged.
	 */
	private void showContextHelp(int viewId) {
		switch (viewId) {
			case R.id.add_card_button:
				Alerts.showContextHelp(this, this, R.string.edit_add_card_button_help);
				break;
			case R.id.add_family_button:
				Alerts.showContextHelp(this, this, R.string.add_family_button_help);
				break;
			case R.id.tags_button:
			case R.id.tags_label:
				Alerts.showContextHelp(this, this, R.string.tags_button_help);
				break;
			case R.id.swap_button:
				Alerts.showContextHelp(this, this, R.string.swap_button_help);
				break;
			case R.id.order_button:
				Alerts.showContextHelp(this, this, R.string.order_tags_button_help);
				break;
			case R.id.language_button:
				Alerts.showContextHelp(this, this, R.string.voice_language_button_help);
				break;
			case R.id.edit_hints_checkbox:
				Alerts.showContextHelp(this, this, R.string.edit_hints_button_help);
				break;
			case R.id.undo_button:
				Alerts.showContextHelp(this, this, R.string.undo_button_help);
				break;
			case R.id.redo_button:
				Alerts.showContextHelp(this, this, R.string.redo_button_help);
				break;
			case R.id.similar_cards_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_similar_cards_button_help);
				break;
			case R.id.drive_button:
				Alerts.showContextHelp(this, this, R.string.edit_drive_button_help, true);
				break;
			case R.id.search_button:
				Alerts.showContextHelp(this, this, R.string.edit_search_button_help);
				break;
			case R.id.crop_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_crop_button_help);
				break;
			case R.id.learning_level_button:
			case R.id.learning_level_button_2:
				Alerts.showContextHelp(this, this, R.string.card_edit_learning_level_button_help);
				break;
			case R.id.help_button:
				// Pressing the help button while in help mode leaves help mode rather than showing
				// a text about it.
				setEnableContextHelp(false, true);
				break;
			case R.id.gesture_help_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_gesture_help);
				break;
			case R.id.rename_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_rename_button_help);
				break;
			case R.id.page_help_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_page_help);
				break;

			// Title view and title view button 

			case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.edit_title_back_help);
				break;
			case R.id.title_view:
				Alerts.showContextHelp(this, this, R.string.edit_card_title_help);
				break;
			case R.id.take_photo_button:
				Alerts.showContextHelp(this, this, R.string.take_photo_button_help);
				break;
			case R.id.record_audio_button:
				Alerts.showContextHelp(this, this, R.string.record_audio_button_help);
				break;
			case R.id.buffer_button:
				Alerts.showContextHelp(this, this, R.string.buffer_button_help);
				break;

			// Fields
			case R.id.field1_edit:
			case R.id.field2_edit:
			case R.id.field3_edit:
			case R.id.field4_edit:
			case R.id.field5_edit:
			case R.id.field6_edit:
			case R.id.field7_edit:
			case R.id.field8_edit:
				Alerts.showContextHelp(this, this, R.string.field_edit_help);
				break;

			// Node button and node label
			case R.id.node_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_node_button_help);
				break;
			case R.id.peer_1_button:
			case R.id.peer_2_button:
			case R.id.peer_3_button:
			case R.id.peer_4_button:
				Alerts.showContextHelp(this, this, R.string.peer_button_help);
				break;
			case R.id.peer_more_button:
				Alerts.showContextHelp(this, this, R.string.peer_more_button_help);
				break;
			case R.id.peer_label:
				Alerts.showContextHelp(this, this, R.string.peer_label_help);
				break;

			case R.id.field2_button:
				Alerts.showContextHelp(this, this, R.string.conjugate_button_help);
				break;
			case R.id.field3_button:
				Alerts.showContextHelp(this, this, R.string.article_wizard_button_help);
				break;
			case R.id.field4_button:
				Alerts.showContextHelp(this, this, R.string.conjugate_table_assistant_button_help);
				break;
			case R.id.field5_button:
				Alerts.showContextHelp(this, this, R.string.kind_wizard_button_help);
				break;

			// Create and switch cards buttons

			case R.id.create_next_button:
			case R.id.create_new_button:
			case R.id.ok_button:
			case R.id.cancel_button:
				Alerts.showContextHelp(this, this, R.string.ok_next_cancel_help);
				break;
			case R.id.next_card_button:
				Alerts.showContextHelp(this, this, R.string.create_next_card_button_help);
				break;
			case R.id.card_switch_button:
				Alerts.showContextHelp(this, this, R.string.prev_next_card_button_help);
				break;

			// Field names

			case R.id.head1_label:
			case R.id.head2_label:
			case R.id.head3_label:
			case R.id.head4_label:
			case R.id.head5_label:
			case R.id.head6_label:
			case R.id.head7_label:
			case R.id.head8_label:
				Alerts.showContextHelp(this, this, R.string.field_name_label_help);
				break;

			// Text blocks and voice buttons

			case R.id.user_1_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_user_1_button_help);
				break;
			case R.id.user_2_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_user_2_button_help);
				break;
			case R.id.mark_button:
			case R.id.small_button:
			case R.id.big_button:
			case R.id.underline_button:
			case R.id.color_button:
			case R.id.bold_button:
			case R.id.italic_button:
			case R.id.strike_button:
			case R.id.super_button:
			case R.id.sub_button:
				Alerts.showContextHelp(this, this, R.string.style_button_help);
				break;
			case R.id.symbol_icon_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_icon_button_help);
				break;
			case R.id.table_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_table_button_help);
				break;
			case R.id.function_button:
				// The text depends on the text block mode: 0 gives the table text, any other value
				// gives the list text. The add, add-to and convert buttons below follow the same
				// rule.
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
					? R.string.text_blocks_table_button_help
					: R.string.text_blocks_list_button_help);
				break;
			case R.id.text_blocks_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_button_help);
				break;
			case R.id.answer_mode_button:
				Alerts.showContextHelp(this, this, R.string.answer_mode_button_help);
				break;
			case R.id.tip_button:
				Alerts.showContextHelp(this, this, R.string.tip_button_help);
				break;
			case R.id.alt_button:
				Alerts.showContextHelp(this, this, R.string.voice_alt_button_help);
				break;
			case R.id.next_button:
				Alerts.showContextHelp(this, this, R.string.voice_next_line_button_help);
				break;
			case R.id.phrase_button:
				Alerts.showContextHelp(this, this, R.string.voice_phrase_button_help);
				break;
			case R.id.start_button:
				Alerts.showContextHelp(this, this, R.string.voice_start_button_help);
				break;
			case R.id.del_button:
				Alerts.showContextHelp(this, this, R.string.voice_del_button_help);
				break;
			case R.id.voice_prefs_button:
				Alerts.showContextHelp(this, this, R.string.voice_prefs_button_help);
				break;
			case R.id.lookup_button:
				Alerts.showContextHelp(this, this, R.string.lookup_button_help, true);
				break;
			case R.id.web_search_button:
				Alerts.showContextHelp(this, this, R.string.image_search_button_help, true);
				break;
			case R.id.bookmark_button:
				Alerts.showContextHelp(this, this, R.string.card_view_bookmark_button_help);
				break;
			case R.id.add_media_button:
				Alerts.showContextHelp(this, this, R.string.add_media_button_help);
				break;
			case R.id.add_mmf_button:
				Alerts.showContextHelp(this, this, R.string.add_mmf_button_help);
				break;
			case R.id.add_voice_button:
				Alerts.showContextHelp(this, this, R.string.add_voice_button_help);
				break;
			case R.id.add_style_button:
				Alerts.showContextHelp(this, this, R.string.add_style_button_help);
				break;
			case R.id.add_symbol_button:
				Alerts.showContextHelp(this, this, R.string.add_symbol_button_help);
				break;
			case R.id.prefs_button:
				Alerts.showContextHelp(this, this, R.string.edit_prefs_button_help);
				break;
			case R.id.done_button:
				// In card mode 0, an existing card gets the edit mode text for this button. New
				// cards, and every other mode, get the done text.
				Alerts.showContextHelp(this, this,
						mCardMode == 0 && !mIsNewCard
								? R.string.edit_mode_button_help
								: R.string.edit_done_button_help);
				break;
			case R.id.symbol_math_button:
			case R.id.latex_math_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_math_button_help);
				break;
			case R.id.symbol_special_button:
			case R.id.latex_special_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_special_button_help);
				break;
			case R.id.symbol_greek_button:
			case R.id.latex_greek_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_greek_button_help);
				break;
			case R.id.function_2_button:
			case R.id.latex_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_button_help);
				break;
			case R.id.function_3_button:
			case R.id.mind_map_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_drag_map_button_help);
				break;
			case R.id.function_4_button:
			case R.id.flow_chart_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_flow_chart_button_help);
				break;
			case R.id.function_5_button:
			case R.id.pie_chart_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_pie_chart_button_help);
				break;
			case R.id.function_6_button:
			case R.id.label_image_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_label_image_button_help);
				break;
			case R.id.function_7_button:
			case R.id.occlude_image_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_occlude_image_button_help);
				break;
			case R.id.latex_op_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_ops_button_help);
				break;
			case R.id.latex_basic_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_latex_basic_button_help);
				break;
			case R.id.cloze_assistant_button:
				Alerts.showContextHelp(this, this, R.string.cloze_assistant_button_help);
				break;
			case R.id.up_button:
			case R.id.down_button:
				Alerts.showContextHelp(this, this, R.string.card_edit_up_down_help);
				break;
			case R.id.add_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_new_table_button_help
						: R.string.text_blocks_new_list_button_help);
				break;
			case R.id.add_to_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_add_rows_button_help
						: R.string.text_blocks_add_lines_button_help);
				break;
			case R.id.list_button:
				Alerts.showContextHelp(this, this, R.string.text_blocks_list_button_help);
				break;
			case R.id.convert_button:
				Alerts.showContextHelp(this, this, mTextBlockMode == 0
						? R.string.text_blocks_convert_table_button_help
						: R.string.text_blocks_convert_list_button_help);
				break;
			case R.id.faq_button:
				Alerts.showContextHelp(this, this, R.string.faq_button_help);
				break;
			case R.id.toggle_preview_button:
				Alerts.showContextHelp(this, this, R.string.toggle_preview_button_help);
				break;
			case R.id.menu_help_button:
				Alerts.showContextHelp(this, this, R.string.all_help_button_help);
				break;
			default:
				Alerts.oneButton(this, R.string.warning_not_help_available,
						R.string.in_the_future_button);
				break;
		}
		mComCode = 134;
		gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
	}

	// Switches the context help overlay on or off
	private void setEnableContextHelp(boolean enableContextHelp, boolean cancelVisible) {
		mComCode = 134;
		mEnableContextHelp = enableContextHelp;
		enablePageHelp(enableContextHelp, "CardEdit");
		if (enableContextHelp) {
			// The keyboard is hidden when help mode starts so it does not cover the controls that
			// can be tapped for help.
			Tools.hideKeyboard(mActivity);
		}

		// Undo and redo stay reachable in help mode
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp
				? View.VISIBLE : View.GONE);

		Alerts.sShowMore = false;
		Alerts.setEnableContextHelp(enableContextHelp, cancelVisible,
			this, mPageGroup, (ImageButton)mTitlebar.findViewById(R.id.help_button),
			Tools.sPageColors[0]);

		// In help mode the help button is always shown, otherwise only if it
		// was not moved elsewhere
		mHelpButton.setVisibility(enableContextHelp || !Settings.sMoveCtxHelp
				? View.VISIBLE : View.GONE);
		
		// A color value of 0 is fully transparent, so the title bar takes on the help overlay
		// background while help mode is on.
		mTitlebar.setBackgroundColor(enableContextHelp
				? 0 : Tools.sBarColorBg);
	}

	/**
	 * Runs one of three transitions. With no extra row visible, viewToShow slides in. With a row
	 * visible and a new one given, the current row is squeezed away and the new row appears when
	 * the animation ends. With a row visible and viewToShow null, the current row moves out. When
	 * nothing is visible, viewToShow must be non-null.
	 */
	private void showOrExchangeBottomBars(View viewToShow, View button) {
	
		// In non-expert mode, a new card shows the create-new button in place of create-next.
		if (Settings.notExpertMode && mCreateNewButton != null && mIsNewCard) {
			mCreateNewButton.setVisibility(View.VISIBLE);
			mCreateNextButton.setVisibility(View.GONE);		
		}
	
		// The highlight uses the accent color unless expert mode is on with the icons not on the
		// left.
		int currentBackground = Settings.isExpertMode && !mShowIconsOnLeft
				? Tools.sButtonColorId
				: Tools.sButtonAccentColorId;

		if (viewToShow != null) {
			viewToShow.setPadding(0, 0, 0, 0);
		}
	
		final boolean isMatScheme = Settings.sIsMatScheme;
	
		if (mBottomExtraGroupVisibleId != 0) {

			// Determine the visible extra group view and its button
			View newGroupView = null, newGroupButton = null;
			// mBottomExtraGroupVisibleId must be one of these five group ids. Otherwise no button
			// is found for the reset below.
			switch (mBottomExtraGroupVisibleId) {
				case R.id.text_blocks_group:
					newGroupView = mTextBlocksSwitcher;
					newGroupButton = mTextBlocksButton;
					break;
				case R.id.special_group:
					newGroupView = mAddSymbolGroup;
					newGroupButton = mAddSymbolButton;
					break;
				case R.id.add_voice_group:
					newGroupView = mAddVoiceGroup;
					newGroupButton = mAddVoiceButton;
					break;
				case R.id.add_style_group:
					newGroupView = mAddStyleGroup;
					newGroupButton = mAddStyleButton;
					break;
				case R.id.add_media_group:
					newGroupView = mAddMediaGroup;
					newGroupButton = mAddMediaButton;
					break;
			}
	
			// Kept so that the animation listener (this activity) can hide the row once its
			// animation has ended.
			mViewToHideAfterAnimation = newGroupView;
	
			// Reset the highlighted background of this group's button
			newGroupButton.setBackgroundResource(Settings.isExpertMode
					? mShowIconsOnLeft
					? R.drawable.w_black_left_line_button : R.drawable.bottom_button
					: Tools.sButtonColorId);

			// With another group to show, squeeze the current one away and show
			// the new one afterwards, otherwise just move the current one out
			if (viewToShow != null) {

				// Each animation is loaded once and reused at 200 ms. The in and out animations
				// pick their resource by the scheme that is active when they are first loaded, and
				// later calls reuse that choice.
				if (mBottomExtraGroupUp == null) {
					mBottomExtraGroupUp = AnimationUtils.loadAnimation(
							this, R.anim.vertical_squeeze_in);
					mBottomExtraGroupUp.setDuration(200L);
					mBottomExtraGroupUp.setAnimationListener(this);
				}
	
				newGroupView.startAnimation(mBottomExtraGroupUp);

				// The next group is shown when the animation has ended
				mViewToSqueezeInAfterAnimation = viewToShow;	
				// The new row stays gone during the squeeze. The listener shows it when the
				// animation ends, so the two rows never show at the same time.
				mViewToSqueezeInAfterAnimation.setVisibility(View.GONE);
	
				// Highlight the button of the new group
				if (button != null) {
					button.setBackgroundResource(currentBackground);
				}
			}
	
			else { 

				if (mBottomExtraGroupOut == null) {
					mBottomExtraGroupOut = AnimationUtils.loadAnimation(
							this, isMatScheme ? R.anim.shift_out_to_bottom
							: R.anim.vertical_squeeze_out_to_bottom);
					mBottomExtraGroupOut.setDuration(200L);
					mBottomExtraGroupOut.setAnimationListener(this);
				}
	
				if (newGroupView != null) {
					newGroupView.startAnimation(mBottomExtraGroupOut);
				}
			}
		}
		else {

			// Unlike the other two animations, no listener is attached here.
			if (mBottomExtraGroupIn == null) {
				mBottomExtraGroupIn = AnimationUtils.loadAnimation(
						this, isMatScheme ? R.anim.shift_in_from_bottom
						: R.anim.vertical_squeeze_in_from_botton);
				mBottomExtraGroupIn.setDuration(200L);
			}

			viewToShow.startAnimation(mBottomExtraGroupIn);
	
			// Recorded so the next call can tell which row to move out. It must match a case of
			// the switch above.
			mBottomExtraGroupVisibleId = viewToShow.getId();
	
			// Highlight the button of the new group
			if (button != null) {
				button.setBackgroundResource(currentBackground);
			}
		}	
	}

	/**
	 * Runs the checks in order and stops at the first one that fails. That check shows a single
	 * alert and the method returns false, so only the first failing reason is ever shown. Returns
	 * true only when every check passes.
	 */
	private boolean areClozesAllowed() {
		if (!mNode.isMappingNormDir()) {
			Alerts.oneButton(mContext, R.string.cloze_only_work_in_stack_with_right_query_direction);
		}
		else if (mDatabase.getRestoreIdx() > 1) {
			Alerts.oneButton(mContext, R.string.no_cloze_assistant_after_jump);
		}
		else if (mFieldEdits[0].getText().toString().contains("[...]") && mNumSiblings > 0) {
			Alerts.oneButton(mContext, R.string.multiple_simple_cloze_cannot_be_converted);
		}
		else if (mFieldEdits[1].getText().toString().equals("ci") || mFieldEdits[1].getText().toString().equals("c0")) {
			Alerts.oneButton(mContext, R.string.changing_ci_c0_cards_not_allowed);			
		}
		else if(mFieldEdits[1].getText().length() > 1 && !mFieldEdits[1].getText().toString()
				.matches("c\\d{1,3}")) { // Longer than one character and not
						// "c" followed by 1-3 digits
			Alerts.oneButton(mContext, R.string.clozes_will_overwrite_answer);
		}
		// The field must not be empty
		else if (mFieldEdits[0].getText().length() == 0) {
			// The empty first field is checked last, so any earlier reason takes precedence over
			// it.
			Alerts.oneButton(mContext, R.string.clozes_wont_work_on_empty_field);
		}
		else {
			return true;
		}
		return false;
	}
}
