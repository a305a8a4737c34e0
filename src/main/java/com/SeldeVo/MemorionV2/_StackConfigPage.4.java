package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

/**
 * Configuration page that edits settings of one or more card nodes at once.
 */
public class _StackConfigPage
		extends MemoActivity
		implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
	private boolean mShowFeatures;
	private boolean mEnableContextHelp;

    /**
     * Only the first nNodesToConfig entries of mNodes are edited together. After a reset, the
     * displayed value is always read back from mNodes[0].
     */
    private int nNodesToConfig;
	private int mSubNodeIdx;
	private int mAnswerMode;
	private int mHintMode;
	private int mExtraButtonFlags;
	private boolean mIsWizOn;
	private int mWizMod;
	private String mPrefix;
	private String mDataFolder;
	private int mHintField;
	private int mExtrasField;
    private int mExtrasMode;
	private int mFieldN;
	private String mSortConfig;
	private int mIntervalMod;
	private int mFirstIntervals;
	private int mDefaultDiff;
	private int mEasyBonus;
	private int mAudioMap[];
	private String mOrderBy;
	private int mLearningLevel;
	private int mCombinedLL;
	private String mKeywords;
	private String mDescription;
	private String mThemeName;
	private String mThemeColor;
	private int mThemeScaling;
	private String mImageSize;
	private int[] mUseMP3s;
	private int[] mUseMP3sFlag;
	private String[] mFieldNames;
	private String[] mFieldStyles;
	private int mCommitOrder;
	private String mPlaySteps;

    private int mEnableAutoRead;

	private String mReadingReplacements;

	/**
	 * Indexed by setting number; tags 6, 7 and 13 on the info views use the same numbers. An entry
	 * is set to false whenever its setting is reset to inherited on all configured nodes, because
	 * they then no longer differ.
	 */
	private boolean[] mAmbigousInheritance;

	private int mComStage;
	private int mComCode;

	private CardNode[] mNodes;

	private String mOldNodeName;
	private String mNewNodeName;

	private DialogInterface.OnDismissListener mOnDismissListener;

	private String[] mLanguages;

	/**
	 * A long press resets the pressed setting to inherited on every configured node and then
	 * reloads the field from node 0. While context help is on, it shows help instead and changes
	 * nothing. Returns true when the press is fully handled.
	 */
	public boolean onLongClick(View sender) {
		Tools.logProg("PStackConfig.onLongClick", this, sender);

		if (mEnableContextHelp) {
			showContextHelp(sender);
			return true;
		}

		// no inherited value on top level
		if (mNodes[0].getParent() == null
				&& sender.getId() != R.id.color_group
				&& sender.getId() != R.id.title_image
			    && sender.getId() != R.id.help_button) {
			// Top-level nodes have no parent to inherit from. Colour, the title image and the help
			// button are exempt because their long press does something else.
			Alerts.longToast(this, R.string.warning_no_inherited_values_on_top_level);
			return true;
		}

		// The undo snapshot is taken before the switch, so every long press that passes the
		// top-level check records one. This includes presses that only show a toast.
		addCurrentToUndoList();

		switch (sender.getId()) {
		case R.id.answer_mode_group:
			// Answer mode and extra button flags are always reset as a pair, and both are reloaded
			// from node 0.
			for (int i = 0; i < this.nNodesToConfig; i++) {
				mNodes[i].setAnswerMode(-1);
				mNodes[i].setExtraButtonFlags(-1);
			}
			mAnswerMode = mNodes[0].getAnswerMode();
			mExtraButtonFlags = mNodes[0].getExtraButtonFlags();
			mAmbigousInheritance[12] = false;
			// When play steps currently show the ambiguous marker, that marker is kept rather than
			// replaced by node 0's value.
			if (!mPlaySteps.equals(getString(R.string.ambiguous)))
				mPlaySteps = mNodes[0].getPlaySteps();
			updateDisplay();
			return true;

		case R.id.audio_map_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setAudioMap(null);
			mAudioMap = mNodes[0].getAudioMap();
			mAmbigousInheritance[23] = false;
			updateDisplay();
			return true;

		case R.id.auto_awake_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.color_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeColor("");
			mThemeColor = mNodes[0].getThemeColor();
			mAmbigousInheritance[18] = false;
			updateDisplay();
			return true;

		case R.id.commit_order_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setCommitOrder(-1);
			mCommitOrder = mNodes[0].getCommitOrder();
			mAmbigousInheritance[30] = false;
			updateDisplay();
			return true;

		case R.id.data_folder_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDataFolder(null);
			mDataFolder = mNodes[0].getDataFolder();
			mAmbigousInheritance[15] = false;
			updateDisplay();
			return true;

		case R.id.default_diff_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDefaultDiff(-1);
			mDefaultDiff = mNodes[0].getDefaultDiff();
			mAmbigousInheritance[26] = false;
			updateDisplay();
			return true;

		case R.id.description_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setDescription(null);
			mDescription = mNodes[0].getDescription();
			mAmbigousInheritance[2] = false;
			updateDisplay();
			return true;

		case R.id.direction_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.easy_bonus_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setEasyBonus(-1);
			mEasyBonus = mNodes[0].getEasyBonus();
			mAmbigousInheritance[27] = false;
			updateDisplay();
			return true;

        case R.id.enable_auto_read_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setEnableAutoRead(-1);
            mEnableAutoRead = mNodes[0].getEnableAutoRead();
            mAmbigousInheritance[38] = false;
            updateDisplay();
            return true;

        case R.id.extras_field_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				mNodes[i].setExtrasField(-1);
                mNodes[i].setExtrasMode(-1);
            }
			mExtrasField = mNodes[0].getExtrasField();
            mExtrasMode = mNodes[0].getExtrasMode();
			mAmbigousInheritance[22] = false;
			updateDisplay();
			return true;

		case R.id.family_stacks_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.features_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		case R.id.field_names_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				mNodes[i].setFieldNames(null);
				mNodes[i].setFieldsToShow(-1);
			}
			mFieldNames = mNodes[0].getFieldNames();
			mFieldN = mNodes[0].getFieldsToShow();
			mAmbigousInheritance[8] = false;
			updateDisplay();
			return true;

		case R.id.field_styles_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setFieldStyles(null);
			mFieldStyles = mNodes[0].getFieldStyles();
			updateDisplay();
			return true;

		case R.id.first_intervals_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setFirstIntervals(-1);
			mFirstIntervals = mNodes[0].getFirstIntervals();
			mAmbigousInheritance[25] = false;
			updateDisplay();
			return true;

		case R.id.font_size_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeScaling(-1);
			mThemeScaling = mNodes[0].getThemeScaling();
			mAmbigousInheritance[19] = false;
			updateDisplay();
			return true;

        // Reached only while context help is off, since the check at the top returns first. This
        // turns context help on and shows the page help. It then breaks, so the method returns
        // false.
        case R.id.help_button:
            setEnableContextHelp(true, false);
            Alerts.showContextHelp(mContext, mOnDismissListener, R.string.stack_config_page_help);
            break;

            case R.id.hint_field_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				mNodes[i].setHintField(-1);
				mNodes[i].setHintMode(-1);
			}
			mHintField = mNodes[0].getHintField();
			mHintMode = mNodes[0].getHintMode();
			mAmbigousInheritance[21] = false;
			updateDisplay();
			return true;

		case R.id.image_size_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setImageSize("");
			mImageSize = mNodes[0].getImageSize();
			mAmbigousInheritance[16] = false;
			updateDisplay();
			return true;

		// These views are shared by several settings. The view id picks the language slot (info2
		// is 1, info3 is 2, anything else is 0), and the Integer tag picks the setting. The tag
		// numbers are the same indexes used in mAmbigousInheritance.
		case R.id.info:
		case R.id.info2:
		case R.id.info3:
		case R.id.text: {

			switch (sender.getId()) {
			default:
				mSubNodeIdx = 0;
				break;
			case R.id.info2:
				mSubNodeIdx = 1;
				break;
			case R.id.info3:
				mSubNodeIdx = 2;
				break;
			}

			// The tag must be a non-null Integer. Otherwise the unboxing cast throws before any
			// reset happens.
			int tag = (Integer) sender.getTag();

			switch (tag) {
			case 13:
				for (int i = 0; i < nNodesToConfig; i++)
					mNodes[i].setPrefix("");
				mPrefix = mNodes[0].getPrefix();
				mAmbigousInheritance[13] = false;
				break;

			case 6:
				switch (mSubNodeIdx) {
				case 0:
					setLanguage(0, null, (mWizMod == 3 || mWizMod == 4)? "Native": "Language1");
					break;
				case 1:
					setLanguage(1, null, (mWizMod == 3 || mWizMod == 4)? "Foreign": "Language2");
					break;
				case 2:
					setLanguage(2, null, (mWizMod == 4)? "3rd Lang.": (mWizMod == 3)? "Article": "Language3");
					break;
				}
				mAmbigousInheritance[6] = false;

				break;

			case 7:
				// The old values are copied before the reset so that afterwards only entries whose
				// value actually changed overwrite mUseMP3sFlag. For example, old {1,0} and new
				// {1,1} set only mUseMP3sFlag[1] to 1; flag 0 keeps whatever it held. The new
				// array must be at least as long as the old one.
				int oldUseMP3s[] = mUseMP3s.clone();
				for (int i = 0; i < nNodesToConfig; i++)
					mNodes[i].setUseMP3s(null);
				mUseMP3s = mNodes[0].getUseMP3s();
				// update flag array
				for (int j = 0; j < oldUseMP3s.length; j++)
					if (oldUseMP3s[j] != mUseMP3s[j])
						mUseMP3sFlag[j] = mUseMP3s[j];
				mAmbigousInheritance[7] = false;
				break;

            // Tag 11 cannot inherit; the display is still refreshed below.
            case 11:
                Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
                break;
			}
			updateDisplay();
			return true;
		}

		case R.id.interval_mod_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setIntervalMod(-1);
			mIntervalMod = mNodes[0].getIntervalMod();
			mAmbigousInheritance[28] = false;
			updateDisplay();
			return true;

        case R.id.keywords_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setKeywords(null);
            mKeywords = mNodes[0].getKeywords();
            mAmbigousInheritance[36] = false;
            updateDisplay();
            return true;

		// Only language slot 0 is reset here, and the display is not refreshed in this branch.
		case R.id.languages_group: {
            mSubNodeIdx = 0;
            mAmbigousInheritance[6] = false;
            setLanguage(0, null, (mWizMod == 3 || mWizMod == 4)? "Native": "Language1");
            break;
            }

		case R.id.learning_level_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setLearningLevel(-1);
			mLearningLevel = mNodes[0].getLearningLevel();
			mCombinedLL = mNodes[0].getCombinedLL(null);
			mAmbigousInheritance[29] = false;
			updateDisplay();
			return true;

		case R.id.mapping_group:
			Toast.makeText(this, R.string.warning_inherited_value_not_possible, Toast.LENGTH_SHORT).show();
			return true;

		// This does not reset anything; it prepends short language codes to the new name. With
		// codes A and B, "Verbs" becomes "{A>B} Verbs" in normal direction, "{B>A} Verbs" when
		// reversed, and "{A|B} Verbs" otherwise. Slot 3 is used only when slot 2 is empty and the
		// mapping is in third direction.
		case R.id.node_name_group:
			// prefix the node name with the short language names
			if (nNodesToConfig == 1) {
				if (!mLanguages[0].isEmpty()) {
					String lang1Str, lang2Str;

					lang1Str = Tools.getLangShort(mLanguages[0]);
					if (!mLanguages[1].isEmpty()) {
						lang2Str = Tools.getLangShort(mLanguages[1]);

						if (mNodes[0].isMappingNormDir())
							mNewNodeName = "{" + lang1Str + ">" + lang2Str + "} " + mNewNodeName;
						else if (mNodes[0].isMappingRevDir())
							mNewNodeName = "{" + lang2Str + ">" + lang1Str + "} " + mNewNodeName;
						else
							mNewNodeName = "{" + lang1Str + "|" + lang2Str + "} " + mNewNodeName;
					} else if (!mLanguages[2].isEmpty() && mNodes[0].isMapping3rdDir()) {
						lang2Str = Tools.getLangShort(mLanguages[2]);
						mNewNodeName = "{" + lang2Str + ">" + lang1Str + "} " + mNewNodeName;
					}

					updateDisplay();
				} else {
					Alerts.shortToast(this, R.string.toast_define_languages_first);
				}
			} else {
				Alerts.shortToast(this, R.string.toast_adding_flag_icons_only_works_on_single_stacks);
			}
			return true;

        case R.id.play_steps_group:
            for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setPlaySteps(null);
            mPlaySteps = mNodes[0].getPlaySteps();
            mAmbigousInheritance[37] = false;
            updateDisplay();
            return true;

        case R.id.prefix_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setPrefix("");
			mPrefix = mNodes[0].getPrefix();
			mAmbigousInheritance[13] = false;
			updateDisplay();
			return true;

		case R.id.reading_replacements_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				mNodes[i].setReadingReplacements(null);
				// mRRPatterns is cleared along with the replacement text so the two stay
				// consistent on each node.
				mNodes[i].mRRPatterns = null;
			}
			mReadingReplacements = mNodes[0].getReadingReplacements();
			mAmbigousInheritance[24] = false;
			updateDisplay();
			return true;

		case R.id.sort_order_group:
			for (int i = 0; i < nNodesToConfig; i++) {
				// Sort config and order-by are reset together with empty strings rather than null.
				mNodes[i].setSortConfig("");
				mNodes[i].setOrderBy("");
			}
			mSortConfig = mNodes[0].getSortConfig();
			mOrderBy = mNodes[0].getOrderBy();
			mAmbigousInheritance[10] = false;
			updateDisplay();
			return true;

		// This reveals the feature groups instead of resetting a value, and it only works for a
		// single node.
		case R.id.stack_type_group:
			if (nNodesToConfig == 1) {
				mShowFeatures = true;
				setGroupVisibility();
			} else {
				Toast.makeText(this, R.string.warning_features_disabled, Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.theme_group:
			for (int i = 0; i < nNodesToConfig; i++)
				mNodes[i].setThemeName("");
			mThemeName = mNodes[0].getThemeName();
			mAmbigousInheritance[17] = false;
			updateDisplay();
			return true;

		// Nothing happens when the configuration is invalid. With unsaved changes, they are
		// discarded through the dismiss handler; otherwise the page is simply left.
		case R.id.title_image: {
			boolean unsavedChanges = hasAnythingChanged();
			if (!isConfigValid())
				return true;

			if (unsavedChanges) {
				mComStage = 0;
				if (mNewNodeName.equals(mOldNodeName) || nNodesToConfig > 1)
					mComCode = 141;
				else
					mComCode = 1;

				// This runs the dismiss handler directly, as if the neutral button of a dialog had
				// been pressed. mComStage and mComCode are set just above so that onDismiss sees
				// them. Code 141 is used when the name is unchanged or several nodes are edited,
				// otherwise code 1.
				Alerts.sButtonResult = DialogInterface.BUTTON_NEUTRAL;
				onDismiss(Alerts.mDialogInterface);

				Alerts.shortToast(mContext, R.string.hint_changes_discarded);
				break;
			}
			Alerts.shortToast(mContext, R.string.info_nothing_to_save);
			onBackPressed();
			break;
		}

		case R.id.wiz_group: {
			// getParent() is non-null here because top-level nodes already returned at the check
			// above, and wiz_group is not exempt from it. Only node 0 is cleared, even when
			// several nodes are configured.
			mIsWizOn = mNodes[0].getParent().getIsWizOn();
			mNodes[0].setIsWizOn(null);
			setGroupVisibility();
			return true;
		}

		default:
			Alerts.oneButton(this, R.string.info_under_construction);
		}

		// Returning false means the long press is not consumed, so the platform may still deliver
		// the normal click. Branches that break instead of returning true end here: help_button,
		// languages_group, title_image and default.
		return false;
	}

	/**
	 * Picks the help text from the view id. For the shared info views it uses the tag, and tags
	 * other than 6, 7 and 13 show nothing.
	 */
	private	void showContextHelp(View sender) {
        String component = "ctxHelp";
		switch (sender.getId()) {
			case R.id.inherit_button:
				Alerts.showContextHelp(this, this, R.string.config_inherit_button_help);
				break;

			case R.id.gesture_help_button:
				Alerts.showContextHelp(this, this, R.string.stack_config_gesture_help);
				break;
			case R.id.revert_button:
				Alerts.showContextHelp(this, this, R.string.config_revert_button_help);
				break;
			case R.id.swap_button:
				Alerts.showContextHelp(this, this, R.string.config_swap_button_help);
				break;
			case R.id.copy_button:
				Alerts.showContextHelp(this, this, R.string.config_copy_button_help);
				break;
			case R.id.paste_button:
				Alerts.showContextHelp(this, this, R.string.config_paste_button_help);
				break;
			case R.id.tip_button:
				Alerts.showContextHelp(this, this, R.string.tip_button_help);
				break;
			case R.id.faq_button:
				Alerts.showContextHelp(this, this, R.string.faq_button_help);
				break;

			case R.id.stack_type_group:
				Alerts.showContextHelp(this, this, R.string.extra_stack_types);
				break;

			case R.id.learning_level_group:
				Alerts.showContextHelp(this, this, R.string.learning_level_group_help);
				break;
			case R.id.direction_group:
				Alerts.showContextHelp(this, this, R.string.direction_group_help);
				break;
			case R.id.reading_replacements_group:
				Alerts.showContextHelp(this, this, R.string.reading_replacements_group_help);
				break;
			case R.id.extras_field_group:
				Alerts.showContextHelp(this, this, R.string.extras_field_group_help);
				break;
			case R.id.hint_field_group:
				Alerts.showContextHelp(this, this, R.string.hint_field_group_help);
				break;
			case R.id.answer_mode_group:
				Alerts.showContextHelp(this, this, R.string.extra_answer_modes);
				break;
			case R.id.sort_order_group:
				Alerts.showContextHelp(this, this, R.string.sort_and_order_group_help);
				break;
			case R.id.interval_mod_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.first_intervals_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.easy_bonus_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.default_diff_group:
				Alerts.showContextHelp(this, this, R.string.change_learning_intervals_help);
				break;
			case R.id.wiz_group:
				Alerts.showContextHelp(this, this, R.string.wiz_group_help);
				break;
			case R.id.audio_map_group:
				Alerts.showContextHelp(this, this, R.string.audio_map_group_help);
				break;
			case R.id.mapping_group:
				Alerts.showContextHelp(this, this, R.string.mapping_group_help);
				break;
			case R.id.info:
			case R.id.info2:
			case R.id.info3:
			case R.id.text: {
				// Same precondition as in onLongClick: the tag must be a non-null Integer.
				int tag = (Integer) sender.getTag();
				switch (tag) {
					case 6:
						Alerts.showContextHelp(this, this, R.string.language_group_help);
						break;

					case 7:
						Alerts.showContextHelp(this, this, R.string.use_mp3s_group_help);
						break;

					case 13:
						Alerts.showContextHelp(this, this, R.string.prefix_group_help);
						break;
				}
                break;
            }

			case R.id.title_view:
				Alerts.showContextHelp(this, this, R.string.node_config_title_button_help);
				break;
			case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.memorion_button_help);
				break;
			case R.id.node_button:
				Alerts.showContextHelp(this, this, R.string.node_config_node_button_help);
				break;
			case R.id.cardedit:
				Alerts.showContextHelp(this, this, R.string.preview_cardedit_help);
				break;
			case R.id.preview_front:
			case R.id.preview_back:
				Alerts.showContextHelp(this, this, R.string.preview_cardview_help);
				break;
			case R.id.undo_button:
				Alerts.showContextHelp(this, this, R.string.undo_button_help);
				break;
			case R.id.redo_button:
				Alerts.showContextHelp(this, this, R.string.redo_button_help);
				break;
			case R.id.page_help_button:
				Alerts.showContextHelp(this, this, R.string.stack_config_page_help);
				break;

			case R.id.source_group:
				Alerts.showContextHelp(this, this, R.string.source_group_help);
				break;
			case R.id.description_group:
				Alerts.showContextHelp(this, this, R.string.description_group_help);
				break;
			case R.id.data_folder_group:
				Alerts.showContextHelp(this, this, R.string.data_folder_group_help);
				break;
			case R.id.keywords_group:
				Alerts.showContextHelp(this, this, R.string.keywords_group_help);
				break;
			case R.id.play_steps_group:
				Alerts.showContextHelp(this, this, R.string.play_steps_help);
				break;
			case R.id.commit_order_group:
				Alerts.showContextHelp(this, this, R.string.commit_order_help);
				break;
			case R.id.author_group:
				Alerts.showContextHelp(this, this, R.string.author_group_help);
				break;
			case R.id.creation_date_group:
				Alerts.showContextHelp(this, this, R.string.created_group_help);
				break;
			case R.id.node_name_group:
				Alerts.showContextHelp(this, this, R.string.node_name_group_help);
				break;
			case R.id.auto_awake_group:
				Alerts.showContextHelp(this, this, R.string.auto_awake_group_help);
				break;
            case R.id.enable_auto_read_group:
                Alerts.showContextHelp(this, this, R.string.enable_auto_read_group_help);
                break;
			case R.id.field_names_group:
				Alerts.showContextHelp(this, this, R.string.field_names_group_help);
				break;
			case R.id.field_styles_group:
				Alerts.showContextHelp(this, this, R.string.field_styles_group_help);
				break;
			case R.id.family_stacks_group:
				Alerts.showContextHelp(this, this, R.string.family_stacks_group_help);
				break;
			case R.id.features_group:
				Alerts.showContextHelp(this, this, R.string.features_group_help);
				break;
			case R.id.theme_group:
				Alerts.showContextHelp(this, this, R.string.theme_group_help);
				break;
			case R.id.color_group:
				Alerts.showContextHelp(this, this, R.string.color_group_help);
				break;
			case R.id.font_size_group:
				Alerts.showContextHelp(this, this, R.string.font_size_group_help);
				break;
			case R.id.image_size_group:
				Alerts.showContextHelp(this, this, R.string.image_size_group_help);
				break;

			// A long press on the help button while context help is on switches the mode off
			// again.
			case R.id.help_button:
				setEnableContextHelp(false, true);
				break;

			default:
				Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);

		}

        // Logged after every branch, including those that showed no help, with whatever caption
        // Alerts.sHelpCaption holds at this point.
        gaHelpEvent(component, Alerts.sHelpCaption);
    }

}
