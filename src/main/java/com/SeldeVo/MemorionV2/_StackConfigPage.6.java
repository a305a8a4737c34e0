package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;

public class _StackConfigPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
  private int mComCode;
  private int mComStage;

  private String mDescription;
  private int mLearningLevel;
  private int mCommitOrder;
  private int mIntervalMod;
  private int mDefaultDiff;
  private int mEasyBonus;

  private int mEnableAutoRead;
  private int mFirstIntervals;
  private String mMappingName;
  private int mWizMod;
  private int mDirection;
  private String mFeatures;
  private String mThemeColor;
  private String mThemeName;
  private int    mThemeScaling;
  private String mPlaySteps;

  private String mReadingReplacements;
  private String mKeywords;
  private String mDataFolder;
  private int mAnswerMode;
  private int mExtraButtonFlags;
  private String[] mFieldNames;
  private String[] mFieldStyles;
  private int mFieldIdx;
  private int mAudioMapIdx;
  private int[] mAudioMap;
  private int[] mUseMP3sFlag;
  private int mHintMode;
  private int mHintField;
  private int mCombinedLL;
  private int mExtrasMode;
  private int mExtrasField;
  private String mOldNodeName;
  private long mFamilyStackId;

  private String[] mLanguages;
  private String[] mOldConfigs;
  private String mNewNodeName;
  private String mPrefix;
  private String mNewName;
  private String mChangedAutoNodes;  // lines of <NodeFullName>\t<AutoFlag>, separated by \n
  private int nNodesToConfig;
  private int mSelectionMode;
  private int mSubNodeIdx;

  private CardDatabase mDatabase;
  private CardNode[] mNodes;
  private CardTopNode mTopNode;
  private DialogInterface.OnDismissListener mOnDismissListener;
  private View mLastViewClicked;
  private View mInitialContextHelpView;

  //////////////////////////////////////////////////
  // OnDismissListener
  //////////////////////////////////////////////////

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // Internal calls pass a null dialog to move to the next stage without showing anything.
    // Forcing sButtonResult to -1 (the value of DialogInterface.BUTTON_POSITIVE) makes that next
    // stage act as if OK had been pressed.
    if (dialog == null)
      Alerts.sButtonResult = -1;

    Tools.logProg("PStackConfig.onDismiss, CC: " + mComCode + ", CS: " + mComStage);
    switch (mComCode)
    {
      /////////////////////////////////////////////////
      // ****** Parent Stack Config ******
      /////////////////////////////////////////////////
      case 170:
        // open the config page of the chosen parent stack
        if (Alerts.isPositive() && (Alerts.sIntResult < mNodes[0].mNodeLevel))
        {
          Tools.logLineNumber("PStackConfig");
          String[] fullNameElements = mNodes[0].getFullNameElements();
          // The array is one longer than sIntResult because indices 0 to sIntResult are copied,
          // both ends included.
          String[] parentElements = new String[Alerts.sIntResult + 1];
          for (int i = 0; i <= Alerts.sIntResult; i++)
            parentElements[i] = fullNameElements[i];

          String parentFullName = Tools.concatStrings(parentElements, "/");
          Intent intent = new Intent(this, _StackConfigPage.class);
          intent.putExtra("nodeFullName", parentFullName);
          intent.putExtra("selectionMode", mSelectionMode);
          intent.putExtra("selectionMode", 0);
          intent.putExtra("editNodeNameFirst", false);
          intent.putExtra("useSelection", false);
          intent.putExtra("editName", false);
          startActivityForResultEx(intent, 9, 45);
        }
        break;
      case 171:
        //////////////////////////////
        Alerts.sShowMore = false;
        // A positive answer passes the view that started the initial context help on to onClick.
        if (Alerts.sButtonResult == -1)
          onClick(mInitialContextHelpView);

        mInitialContextHelpView = null;
        break;
      /////////////////////////////////////////////////
      // ****** Keywords ******
      /////////////////////////////////////////////////
      case 295:
        // Undefined with empty text is accepted besides a positive answer. Stage 0 opens the
        // editor, and the following pass stores the result.
        if (Alerts.isPositive() || (Alerts.isUndefined() && Alerts.sTextResult.equals("")))
        {
          if (mComStage == 0)
          {
            // The regex splits on a comma or space plus any trailing spaces. This list has no
            // spaces, so it yields 22 entries.
            Alerts.editAndSelectPage(mActivity, 1, true, R.string.keywords_text, "", mKeywords, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false, "Anatomy,Book,Biology,Business,Chemistry,Computer,Electronics,Entertainment,Exams,Geography,History,Languages,Law,Math,Medical,Music,Physics,Programming,Religion,Science,Signs,Sports".split("[, ]\\ *"), R.string.select_button, 0, false, true, true, true, R.string.keywords_group_help, R.string.hint_keywords);
            mComStage = 1;
          }
          else
          {
            mKeywords = Tools.formatKeywords(Alerts.sTextResult);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setKeywords(mKeywords);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Reading Replacements ******
      /////////////////////////////////////////////////
      case 296:
        // This sequence starts at stage 1: stage 1 opens the editor, and stage 2 stores the text
        // on every selected node.
        if (mComStage == 1)
        {
          mComStage = 2;
          String defaultValues = mNodes[0].getReadingReplacements();
          Alerts.sSelectionComments = getResources().getStringArray(R.array.predefined_rr_entries_comments);
          String more = Settings.sReadingReplacements;
          // Replacements from the preferences are shown as a read-only footer and are never stored
          // on the node. The ampersand is escaped because the footer uses HTML tags.
          if (!more.isEmpty())
          {
            more = "<small><b>More replacements (from <i>Preferences\u25BALanguageTTS&amp;Dictionary</i>):</b>\n"
              + more + "</small>";
          }
          else
          {
            more = "<small>No additional replacements from <i>Preferences\u25BALanguageTTS&amp;Dictionary</i></small>";
          }

          Alerts.editAndSelectPage(this, 7, false, getString(R.string.reading_replacements), "", defaultValues, more, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false, getResources().getStringArray(R.array.predefined_rr_entries), R.string.predefined_button, R.string.predefined_button, false, false, false, false, R.string.reading_replacements_help, R.string.reading_replacements_hint);
        }
        else if (mComStage == 2)
        {
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setReadingReplacements(Alerts.sTextResult);

          mReadingReplacements = Alerts.sTextResult;
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Rename Stack ******
      /////////////////////////////////////////////////
      case 1:
        if (mComStage == 0)
        {
          if (Alerts.sButtonResult == -3)  // discard the changes
          {
            // Each node is restored from its own snapshot before the page closes unchanged.
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].analyseSavedString(mOldConfigs[i]);

            setResult(RESULT_CANCELED, getIntent());
            finish();
          }
          else if (Alerts.sButtonResult == -1)
          {
            Settings.changeLastEditTime(mNodes[0], "NNN stackSSS renamed");
            Intent intent = getIntent();
            // The old name is put back before the paths are read. The caller gets the source path
            // under the old name and receives the new name separately as targetNodeName.
            mNodes[0].setNameDirect(mOldNodeName);
            intent.putExtra("comCode", 1);
            intent.putExtra("sourceNodeFullName", mNodes[0].getFullName());
            intent.putExtra("targetNodeParentFullName", mNodes[0].getParent().getFullName());
            intent.putExtra("targetNodeName", mNewNodeName);
            setResult(RESULT_OK, intent);
            finish();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Paste config from clipboard ******
      /////////////////////////////////////////////////
      case 22:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // The clipboard is parsed into a temporary node, so only the parts chosen below reach
          // the selected nodes.
          String config = mDatabase.getConfigFromClipBoard();
          CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
          tmpNode.analyseSavedString(config, true);
          for (int n = 0; n < nNodesToConfig; n++)
          {
            // The indices mean: 0 the whole config, 1 the description, 2 the shown fields and
            // field names, 3 the styles, 4 the prefix, 5 the data folder. Any other index changes
            // nothing.
            switch (Alerts.sIntResult)
            {
              case 0:
                mNodes[n].copyConfigFrom(tmpNode, false);
                break;
              case 1:
                mNodes[n].setDescription(tmpNode.getDescription());
                break;
              case 2:
                mNodes[n].setFieldsToShow(tmpNode.getFieldsToShow());
                // Each node receives its own clone of the array, so it shares none with the
                // temporary node.
                mNodes[n].setFieldNames(tmpNode.getFieldNames().clone());
                break;
              case 3:
                mNodes[n].setFieldStyles(tmpNode.getFieldStyles().clone());
                break;
              case 4:
                mNodes[n].setPrefix(tmpNode.getPrefix());
                break;
              case 5:
                mNodes[n].setDataFolder(tmpNode.getDataFolder());
                break;
            }
          }

          // Several values may have changed at once, so all local copies are re-read from the
          // first node.
          readNodeVarToLocal();
          updateDisplay();
        }

        break;
      /////////////////////////////////////////////////
      // ****** Languages ******
      /////////////////////////////////////////////////
      case 43:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // "<Inherit>" takes the same path as a long press on the view that opened the dialog.
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            if (Alerts.sTextResult.equals("<None>"))
              Alerts.sTextResult = "";
            else if (Alerts.sTextResult.equals("<Add More>"))
            {
              Tools.logLineNumber("PStackConfig");
              Intent intent = new Intent(getBaseContext(), _PrefPage.class);
              intent.putExtra("addLang", true);
              intent.putExtra("gotoSubPage", _PrefPage.LANGUAGES_IDX);
              startActivity(intent);
              Alerts.oneButton(mContext, R.string.hint_add_more_languages_in_non_standard_languages);
              // "<Add More>" opens the language preferences and leaves the language unchanged.
              break;
            }
            else if (Alerts.sTextResult.equals("<Show All>"))
            {
              // "<Show All>" reopens the picker with every language, "<None>" first and "<Add
              // More>" last, and preselects the slot's current language.
              String[] ttsList = Settings.getAllLanguages(this);
              ttsList = Tools.appendStrings("<None>", ttsList);
              ttsList = Tools.appendStrings(ttsList, "<Add More>");
              // Slot 0 is the native language, 1 the foreign one, and anything else the third.
              String lang0 = (mSubNodeIdx == 0) ? mLanguages[0] : ((mSubNodeIdx == 1) ? mLanguages[1] : mLanguages[2]);
              Alerts.selectSingleItemDialog(mContext, mOnDismissListener, Tools.addIconsRound(mContext, ttsList, 1), Tools.findInStrings(ttsList, lang0));
              break;
            }

            Alerts.sTextResult = Tools.moveRoundToEnd(Alerts.sTextResult);
            if (mSubNodeIdx == 0)
            {
              // A language already in the other slot only causes a warning, and only for stack
              // types 3 and 4. It is still set, and empty values never warn.
              if (Alerts.sTextResult.equals(mLanguages[1]) && (Alerts.sTextResult.length() > 0))
              {
                if ((mWizMod == 3) || (mWizMod == 4))
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(0, Alerts.sTextResult, "Native");
            }
            else if (mSubNodeIdx == 1)
            {
              if (Alerts.sTextResult.equals(mLanguages[0]) && (Alerts.sTextResult.length() > 0))
              {
                if ((mWizMod == 3) || (mWizMod == 4))
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(1, Alerts.sTextResult, "Foreign");
              // For stack type 3, the third language is set again with its current value after the
              // foreign one changes.
              if (mWizMod == 3)
                setLanguage(2, mLanguages[2], "");
            }
            else
            {
              // The third language is compared only with the foreign one, and the warning shows
              // only for stack type 4.
              if (Alerts.sTextResult.equals(mLanguages[1]) && (Alerts.sTextResult.length() > 0))
              {
                if (mWizMod == 4)
                  Alerts.shortToast(mContext, R.string.language_already_chosen);
              }

              setLanguage(2, Alerts.sTextResult, "3rd Lang.");
            }

            setGroupVisibility();
          }
        }

        break;
      case 46:
        //////////////////////////////
        if (Alerts.isPositive() || Alerts.isNegative())
        {
          // Positive stores 1 and negative stores 0. Neutral shows a toast and opens the dialog
          // again.
          setUseMP3(mSubNodeIdx, Alerts.isPositive() ? 1 : 0);
          setGroupVisibility();
          updateDisplay();
        }
        else if (Alerts.isNeutral())
        {
          Alerts.shortToast(mContext, "Play example sound file");
          genUseMP3sDialog(mSubNodeIdx);
        }
        break;
      /////////////////////////////////////////////////
      // ****** Data Folder ******
      /////////////////////////////////////////////////
      case 52:
        if (Alerts.isPositive())
        {
          // The folder must lie under Settings.mSdPath and is stored relative to it. Example: with
          // a base of "/r/", "/r/a/b" is stored as "a/b".
          if (Alerts.sTextResult.startsWith(Settings.mSdPath))
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDataFolder(Alerts.sTextResult.substring(Settings.mSdPath.length()));

            mDataFolder = mNodes[0].getDataFolder();
            updateDisplay();
          }
          else
          {
            Alerts.oneButton(mContext, R.string.warn_data_folder_has_to_be_within_Memorion_folder);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Field Name ******
      /////////////////////////////////////////////////
      case 89:
        if (Alerts.isPositive())
        {
          mFieldNames[mFieldIdx] = Alerts.sTextResult;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setFieldName(mFieldIdx, mFieldNames[mFieldIdx]);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme ******
      /////////////////////////////////////////////////
      case 123:
        //////////////////////////////
        if (mComStage == 0)
        {
          mComStage = 2;
          if (mDatabase.mThemeList == null)
            mDatabase.createThemesAndMappings();

          String[] names = mDatabase.mThemeList.getNames();
          CardNode parentNode = mNodes[0].getParent();
          if (parentNode == null)
            parentNode = mNodes[0];

          // The first entry is the parent's theme name plus a trailing space, and it stands for
          // inheriting. A node without its own theme preselects this entry.
          names = Tools.appendStrings(parentNode.getThemeName() + " ", names);
          int selectedIdx = mNodes[0].mThemeName.isEmpty() ? 0 : Tools.findInStrings(names, mThemeName);
          if (mNodes[0].getCustomTheme() != null)
          {
            // A local theme is appended last. It is preselected when the current name is not found
            // among the global themes.
            names = Tools.appendStrings(names, "[Local: " + mNodes[0].getCustomTheme().name + "]");
            if (selectedIdx < 0)
              selectedIdx = names.length - 1;
          }

          CharSequence[] frameMenu = addInherit(names);
          Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_select_theme_source), frameMenu, selectedIdx, 0, R.string.edit_button, R.string.copy_edit_button, R.string.delete_button);
        }
        else if (mComStage == 2)
        {
          switch (Alerts.sButtonResult)
          {
            case -10:  // a theme was picked from the list
              if (Alerts.sTextResult.startsWith("<Inherit>"))
              {
                onLongClick(mLastViewClicked);
              }
              else if (Alerts.sTextResult.startsWith("[Local: ") && Alerts.sTextResult.endsWith("]"))
              {
                // This strips the 8-character "[Local: " prefix and the closing "]". Example:
                // "[Local: Blue]" becomes "Blue".
                mThemeName = Alerts.sTextResult.substring(8, Alerts.sTextResult.length() - 1);
                for (int i = 0; i < nNodesToConfig; i++)
                  mNodes[i].setThemeName(mThemeName);

                updateDisplay();
              }
              else
              {
                mThemeName = Alerts.sTextResult;
                for (int i = 0; i < nNodesToConfig; i++)
                  mNodes[i].setThemeName(mThemeName);

                updateDisplay();
              }
              break;
            case -3:  // copy and edit
              if (mThemeName.equals(getString(R.string.ambiguous)))
              {
                Alerts.shortToast(mContext, R.string.toast_cannot_copy_ambiguous_themes);
              }
              else
              {
                mComStage = 3;
                mNewName = mThemeName;
                int okButton = !(mNodes[0].useCustomMapping()) ? R.string.ok_button : 0;
                int altButton = !(mNodes[0].useCustomMapping()) ? R.string.make_local_button : R.string.make_global_button;
                Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_name_of_copy), "", mNewName, "", "", okButton, altButton, R.string.cancel_button, InputType.TYPE_CLASS_TEXT, null, false, true, 0, R.string.hint_theme_name, 0);
              }
              break;
            case -2:  // delete
              // Ambiguous, local and standard themes cannot be deleted. Any other theme needs
              // confirmation, and a usage of "\n<None>" means no stack uses it.
              if (mThemeName.equals(getString(R.string.ambiguous)))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_ambiguous_themes);
              }
              else if (mNodes[0].useCustomTheme())
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_local_theme);
              }
              else if (Tools.findInStrings(Constants.DEFAULT_THEME_NAMES, mThemeName) >= 0)
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_cannot_delete_standard_theme, Gravity.BOTTOM);
              }
              else if (mDatabase.mThemeList.getItem(mThemeName) != null)
              {
                String usage = mTopNode.getNodesWithTheme(mThemeName, "");
                mComStage = 5;
                String message = usage.equals("\n<None>") ? getString(R.string.question_delete_theme, mThemeName) : getString(R.string.question_delete_theme_these_stacks_are_affected, mThemeName) + usage;
                Alerts.twoButtons(mContext, mOnDismissListener, Tools.addIconsCurly(mContext, message, 0), R.string.delete_button, R.string.cancel_button);
              }
              break;
            case -1:  // edit
              // Editing is allowed only when a single node is configured.
              if (nNodesToConfig == 1)
              {
                Tools.logLineNumber("PStackConfig");
                Intent intent = new Intent(this, _TMEditPage.class);
                intent.putExtra("themeName", mThemeName);
                intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));
                intent.putExtra("mappingName", mMappingName);
                if (mNodes[0].useCustomMapping())
                  intent.putExtra("mapping", mNodes[0].mCustomMapping.generateSaveString(true));
                else
                  intent.putExtra("mapping", mDatabase.mMappingList.getItem(mMappingName).generateSaveString(true));

                if (mNodes[0].useCustomTheme())
                  intent.putExtra("theme", mNodes[0].mCustomTheme.generateSaveString(true));
                else
                  intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));

                intent.putExtra("nodeFullName", mNodes[0].getFullName());
                intent.putExtra("changeTheme", true);
                startActivityForResultEx(intent, 5, 0);
              }
              else
              {
                Alerts.oneButton(mContext, R.string.warn_in_multiselection_theme_cannot_be_edited);
              }
              break;
          }
        }
        else if ((mComStage == 3) && (Alerts.isPositive()))
        {
          // A copy needs a name different from the source. The same name ends the sequence with a
          // toast.
          if (!Alerts.sTextResult.equals(mNewName))
          {
            mNewName = Alerts.sTextResult;
            mComStage = 4;

            // A name that clashes with a standard or existing theme needs confirmation first.
            // Otherwise onDismiss(null) enters stage 4 with a positive result, and the copy is
            // made without asking.
            if (Tools.findInStrings(Constants.DEFAULT_THEME_NAMES, mNewName) >= 0)
              Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_theme, mNewName), R.string.ok_button, R.string.cancel_button);
            else if (Tools.findInStrings(mDatabase.mThemeList.getNames(), mNewName) >= 0)
              Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_theme, mNewName), R.string.ok_button, R.string.cancel_button);
            else
              onDismiss(null);
          }
          else
          {
            mComStage = 1;
            onDismiss(null);
            Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
          }
        }
        else if (mComStage == 4)
        {
          if (Alerts.isPositive())
          {
            // A local theme is copied from its own parts. Otherwise the parts come from the
            // database theme as resolved for the first node.
            if (mNodes[0].useCustomTheme())
              mDatabase.mThemeList.setItemParts(mNewName, mNodes[0].getCustomTheme().getParts());
            else
              mDatabase.mThemeList.setItemParts(mNewName, mDatabase.getThemeParts(mThemeName, mNodes[0]));

            mThemeName = mNewName;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeName(mThemeName);

            updateDisplay();
            // Setting stage 2 and calling onDismiss(null) sends sButtonResult -1 into the stage-2
            // switch. That is the "edit" branch, so the new copy opens in the theme editor
            // straight away.
            mComStage = 2;
            onDismiss(null);
          }
        }
        else if (mComStage == 5)
        {
          if (Alerts.isPositive())
          {
            mDatabase.mThemeList.deleteItem(mThemeName);
            // After a delete, the selected nodes fall back to "DefaultTheme".
            mThemeName = "DefaultTheme";
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeName(mThemeName);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Context Help ******
      /////////////////////////////////////////////////
      case 134:
        Alerts.sShowMore = false;
        // A negative answer turns context help off.
        if (Alerts.sButtonResult == -2)
          setEnableContextHelp(false, false);

        break;
      //////////////////////////////
      // ****** Field Styles ******
      //////////////////////////////
      case 182:
        if (Alerts.isPositive())
        {
          if (mComStage == 0)
          {
            // Fields are shown as "#n: name", for example "#1: Front". An empty entry is
            // prepended, so sIntResult - 1 below is the field index.
            String[] items = mNodes[0].getValidFieldNames();
            for (int i = 0; i < items.length; i++)
              items[i] = "#" + (i + 1) + ": " + items[i];

            items = Tools.appendStrings("", items);
            CharSequence[] frameMenu = addInherit(items);
            mComStage = 1;
            Alerts.selectionDialog(mContext, mOnDismissListener, R.string.field_styles_text, frameMenu, true);
          }
          else if (mComStage == 1)
          {
            if (Alerts.sTextResult.startsWith("<Inherit>"))
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              mFieldIdx = Alerts.sIntResult - 1;
              String[] styles = {"Large", "Big", "Small", "Right-To-Left (\u21D0)", "Bold", "Italic", "Underlined", "Marked", "Align left (\u21E4)", "Align center (\u27F7)", "Align right (\u21E5)", "Justify (\u21B9)"};
              // The index is capped at the last style entry, so a field beyond the style array
              // edits the last style.
              mFieldIdx = Math.min(mFieldStyles.length - 1, mFieldIdx);

              String selectedStyles = mFieldStyles[mFieldIdx];
              // The letter codes are G Large, g Big, s Small, r right-to-left, b Bold, i Italic, u
              // Underlined, m Marked, L/C/R/J alignment. Their order must match the styles array
              // above and the rebuild in stage 2. Example: "Gb" preselects Large and Bold.
              boolean[] preselection = {selectedStyles.indexOf('G') >= 0, selectedStyles.indexOf('g') >= 0, selectedStyles.indexOf('s') >= 0, selectedStyles.indexOf('r') >= 0,
                                        selectedStyles.indexOf('b') >= 0, selectedStyles.indexOf('i') >= 0, selectedStyles.indexOf('u') >= 0, selectedStyles.indexOf('m') >= 0,
                                        selectedStyles.indexOf('L') >= 0, selectedStyles.indexOf('C') >= 0, selectedStyles.indexOf('R') >= 0, selectedStyles.indexOf('J') >= 0};
              mComStage = 2;
              Alerts.selectMultiItemDialog(mContext, mOnDismissListener, styles, preselection, R.string.ok_button, R.string.cancel_button);
            }
          }
          else if (mComStage == 2)
          {
            // The term is rebuilt in the fixed letter order, so a stored "bG" comes back as "Gb".
            String term = "";
            if (Alerts.sCheckedResults[0])
              term += "G";

            if (Alerts.sCheckedResults[1])
              term += "g";

            if (Alerts.sCheckedResults[2])
              term += "s";

            if (Alerts.sCheckedResults[3])
              term += "r";

            if (Alerts.sCheckedResults[4])
              term += "b";

            if (Alerts.sCheckedResults[5])
              term += "i";

            if (Alerts.sCheckedResults[6])
              term += "u";

            if (Alerts.sCheckedResults[7])
              term += "m";

            if (Alerts.sCheckedResults[8])
              term += "L";

            if (Alerts.sCheckedResults[9])
              term += "C";

            if (Alerts.sCheckedResults[10])
              term += "R";

            if (Alerts.sCheckedResults[11])
              term += "J";

            mFieldStyles[mFieldIdx] = term;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setFieldStyle(mFieldIdx, term);

            updateDisplay();
          }
        }
        break;
      //////////////////////////////
      // ****** Stack Features ******
      //////////////////////////////
      case 229:
        if (Alerts.isPositive())
        {
          if (mComStage == 0)
          {
            mComStage = 1;
            // Indices 0 to 6 stand for the letters E L A 3 T C V, so FEATURE_NAMES needs at least
            // 7 entries.
            String[] featureNames = Constants.FEATURE_NAMES.clone();
            boolean[] preselection = new boolean[featureNames.length];
            if (mFeatures.contains("E"))
              preselection[0] = true;

            if (mFeatures.contains("L"))
              preselection[1] = true;

            if (mFeatures.contains("A"))
              preselection[2] = true;

            if (mFeatures.contains("3"))
              preselection[3] = true;

            if (mFeatures.contains("T"))
              preselection[4] = true;

            if (mFeatures.contains("C"))
              preselection[5] = true;

            if (mFeatures.contains("V"))
              preselection[6] = true;

            Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_stack_features, featureNames, preselection, R.string.ok_button, R.string.cancel_button);
          }
          else if (mComStage == 1)
          {
            boolean[] checked = Alerts.sCheckedResults;
            // remove combinations of features that exclude each other
            if (checked[0] && (checked[1] || checked[2] || checked[3] || checked[4] || checked[5]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_extra_questions_cannot_be_combined);
              checked[1] = false;
              checked[2] = false;
              checked[3] = false;
              checked[4] = false;
              checked[5] = false;
            }

            if (checked[5] && (checked[1] || checked[2] || checked[3] || checked[4]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_cloze_text_cannot_be_combined);
              checked[1] = false;
              checked[2] = false;
              checked[3] = false;
              checked[4] = false;
            }

            // This runs after the E and C rules, so it can never turn L back on next to E or C.
            // Those rules have already cleared every feature that would trigger it.
            if (!checked[1] && (checked[2] || checked[3] || checked[4]))
            {
              Alerts.oneButton(mContext, R.string.warn_feature_is_language_stack_added_to_this_combination);
              checked[1] = true;
            }

            if (checked[2] && checked[3])
            {
              Alerts.oneButton(mContext, R.string.warn_feature_has_article_and_has_3rd_language_cannot_be_combined);
              checked[3] = false;
            }

            // The feature string is rebuilt in the fixed order E L A 3 T C V, whatever order the
            // old string had. Example: checks 1, 2 and 6 give "LAV".
            StringBuilder features = new StringBuilder();
            if (checked[0])
              features.append("E");

            if (checked[1])
              features.append("L");

            if (checked[2])
              features.append("A");

            if (checked[3])
              features.append("3");

            if (checked[4])
              features.append("T");

            if (checked[5])
              features.append("C");

            if (checked[6])
              features.append("V");

            setFeatures(features.toString());
            updateDisplay();
          }
        }
        break;
      //////////////////////////////
      // ****** Audio Map ******
      //////////////////////////////
      case 264:
        if (mComStage == 1)
        {
          mComStage = 2;
          // An empty entry goes at the top and "Help" at the bottom, so sIntResult - 1 below is
          // the field index.
          String[] mapSources = mNodes[0].getFieldNames();
          mapSources = Tools.appendStrings(mapSources, "<Unchanged>");
          int[] fm = mNodes[0].getAudioMap();
          String[] items = getAudioMap(mapSources, fm, true);
          items = Tools.appendStrings(items, "Help");
          items = Tools.appendStrings("", items);
          CharSequence[] frameMenu = addInherit(items);
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.change_audio_remap_of_field, frameMenu);
        }
        else if (mComStage == 2)
        {
          if (Alerts.isPositive())
          {
            mComStage = 3;
            if (Alerts.sTextResult.startsWith("<Inherit>"))
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              if (Alerts.sTextResult.equals("Help"))
              {
                Alerts.showHelpText(mContext, R.string.audio_map_group_help);
              }
              else
              {
                mAudioMapIdx = Alerts.sIntResult - 1;
                // Fields beyond the stored map default to 8, which is the index of "<Unchanged>"
                // when there are 8 field names.
                int audioTargetOfIdx = mAudioMapIdx < mNodes[0].getAudioMap().length ? mNodes[0].getAudioMap()[mAudioMapIdx] : 8;
                String[] targets = mNodes[0].getFieldNames().clone();
                // The code relies on getFieldNames returning at least 8 entries. Only the first 8
                // get the arrow.
                for (int i = 0; i < 8; i++)
                  targets[i] = "\u2192 " + targets[i];

                targets = Tools.appendStrings(targets, "<Unchanged>");
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Change reading of field #" + (mAudioMapIdx + 1) + " to", targets, audioTargetOfIdx, 0);
              }
            }
          }
        }
        else if ((mComStage == 3) && Alerts.isPositive())
        {
          int[] audioMap = mNodes[0].getAudioMap();
          // The list index is the target field. Picking the field being edited is refused, because
          // a field cannot be read as itself.
          if (Alerts.sIntResult != mAudioMapIdx)
          {
            audioMap[mAudioMapIdx] = Alerts.sIntResult;
            mAudioMap = audioMap;
            // Each node gets its own clone of the map, so later edits to one node's map do not
            // reach the others.
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAudioMap(mAudioMap.clone());

            updateDisplay();
          }
          else
          {
            Alerts.shortToast(mContext, R.string.toast_field_cannot_target_itself);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Family Stack Settings ******
      /////////////////////////////////////////////////
      case 277:
        if (mComStage == 2)
        {
          // The three buttons map to ids: positive ("no family stacks") gives 1, neutral
          // ("undefined") gives 0, and cancel gives -1, which changes nothing.
          long id = Alerts.isPositive() ? 1 : (Alerts.isNeutral() ? 0 : -1);
          if (id != -1)
          {
            mFamilyStackId = id;
            mNodes[0].setFamilyStackId(mFamilyStackId);
            updateDisplay();
          }
        }
        else if (Alerts.isPositive())
        {
          CardNode thisNode = mNodes[0];
          // The final list entry is always overwritten with the "undefined" label, so the last
          // checkbox never stands for a sibling.
          String[] nodeNames = thisNode.getParent().getNodeNames(0, 1, thisNode.getName());
          nodeNames[nodeNames.length - 1] = getString(R.string.family_stacks_undefined);
          if (mComStage == 0)
          {
            // More than one entry means at least one sibling exists besides the "undefined" label.
            // With no siblings, only the three-button status dialog is offered.
            if (nodeNames.length > 1)
            {
              mComStage = 1;
              boolean[] preselection = new boolean[nodeNames.length];
              if (thisNode.getFamilyStackId() != 0)
              {
                // Siblings are preselected only when they share this node's id and that id is a
                // real group. Ids 0 (undefined) and 1 (no family) preselect nothing.
                for (int i = 0; i < nodeNames.length - 1; i++)
                  preselection[i] = (thisNode.getParent().getNode(nodeNames[i]).getFamilyStackId() == thisNode.getFamilyStackId()) && (thisNode.getFamilyStackId() != 1);
              }

              Alerts.selectMultiItemDialog(mContext, mOnDismissListener, R.string.title_select_family_stacks, nodeNames, preselection, R.string.ok_button, R.string.cancel_button);
            }
            else
            {
              mComStage = 2;
              Alerts.threeButtons(mContext, mOnDismissListener, R.string.dlg_choose_family_stacks_status, R.string.no_family_stacks, R.string.family_stacks_undefined, R.string.cancel_button);
            }
          }
          else if (mComStage == 1)
          {
            // A checked "undefined" overrides everything and gives 0. No checks give 1. Otherwise
            // every checked sibling and this node share one newly generated id.
            if (Alerts.sCheckedResults[Alerts.sCheckedResults.length - 1])
            {
              mFamilyStackId = 0;
            }
            else
            {
              int nChecked = 0;
              for (boolean b : Alerts.sCheckedResults)
              {
                if (b)
                  nChecked++;
              }

              if (nChecked == 0)
              {
                mFamilyStackId = 1;
              }
              else
              {
                mFamilyStackId = Card.genRandomId(thisNode.getName());
                for (int i = 0; i < nodeNames.length; i++)
                  if (Alerts.sCheckedResults[i])
                    thisNode.getParent().getNode(nodeNames[i]).setFamilyStackId(mFamilyStackId);
              }
            }

            thisNode.setFamilyStackId(mFamilyStackId);
            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Hint Mode ******
      /////////////////////////////////////////////////
      case 283:
        //////////////////////////////
        if (mComStage == 0)
        {
          if ((Alerts.isPositive()) || (Alerts.sButtonResult == -10))
          {
            // Index 0 is <Inherit> and index 1 means field 8. Index n ≥ 2 means field n - 2, so
            // for example 3 means field 1. Neutral switches to choosing the hint mode.
            if (Alerts.sIntResult == 0)
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              if (Alerts.sIntResult == 1)
                mHintField = 8;
              else
                mHintField = Alerts.sIntResult - 2;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setHintField(mHintField);

              updateDisplay();
            }
          }
          else if (Alerts.isNeutral())
          {
            mComStage = 1;
            String[] labels = getResources().getStringArray(R.array.hint_mode_entries);
            int cidx = Math.min(mNodes[0].getHintMode(), labels.length - 1);
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_hint_mode, labels, cidx);
          }
        }
        else if (mComStage == 1)
        {
          if (Alerts.isPositive() && (Alerts.sIntResult >= 0))
          {
            mHintMode = Alerts.sIntResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setHintMode(mHintMode);
          }

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Play Steps ******
      /////////////////////////////////////////////////
      case 286:
        //////////////////////////////
        if (mComStage == 1)
        {
          mComStage = 2;
          getResources().getStringArray(R.array.play_steps_entries);
          String pattern = mNodes[0].getPlaySteps();
          Alerts.selectPlayStepsDialog(mContext, mOnDismissListener, R.string.title_select_play_steps, pattern, "", pattern, "MDT");
        }
        else if ((mComStage == 2) && (Alerts.sTextResult != null))
        {
          // An empty result stores null, while a result starting with "n" stores an empty string.
          // setPlaySteps gets these two as different values.
          if (Alerts.sTextResult.isEmpty())
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setPlaySteps(null);
          }
          else
          {
            if (Alerts.sTextResult.startsWith("n"))
              Alerts.sTextResult = "";

            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setPlaySteps(Alerts.sTextResult);
          }

          // The local copy is read back from the node rather than taken from the dialog text.
          mPlaySteps = mNodes[0].getPlaySteps();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Answer Mode ******
      /////////////////////////////////////////////////
      case 306:
        if (mComStage == 1)
        {
          mComStage = 2;
          int answerMode = mNodes[0].getAnswerMode();
          int parentFlags = (mNodes[0].getParent() != null) ? mNodes[0].getParent().getExtraButtonFlags() : 0;
          int selectedMode;
          // A selectedMode of -2 tells the dialog that the mode is inherited. Otherwise the dialog
          // is passed the parent's mode as the reference. A top node has no parent, so it keeps
          // its own mode.
          if (mNodes[0].isAnswerModeInherited())
          {
            selectedMode = -2;
          }
          else
          {
            CardNode node = mNodes[0];
            selectedMode = answerMode;
            if (!(node instanceof CardTopNode))
              answerMode = node.getParent().getAnswerMode();
          }

          Alerts.selectAnswerModeDialog(mContext, mOnDismissListener, selectedMode, answerMode, mExtraButtonFlags, parentFlags, mNodes[0].isExtraButtonFlagsInherited());
        }
        else if ((mComStage == 2) && !((Alerts.sIntResult < 0) && (Alerts.sIntResult != -2) && (Alerts.sIntResult2 < 0) && (Alerts.sIntResult2 != -2)))
        {
          // -2 means: inherit from the parent
          if (Alerts.sIntResult == -2)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAnswerMode(-1);
          }
          else if (Alerts.sIntResult >= 0)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setAnswerMode(Alerts.sIntResult);
          }

          if (Alerts.sIntResult2 == -2)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtraButtonFlags(-1);
          }
          else if (Alerts.sIntResult2 >= 0)
          {
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtraButtonFlags(Alerts.sIntResult2);
          }

          mAnswerMode = mNodes[0].getAnswerMode();
          mExtraButtonFlags = mNodes[0].getExtraButtonFlags();
          // An ambiguous value from a multi-selection stays ambiguous. Otherwise the play steps
          // are re-read from the first node after the answer mode changes.
          if (!mPlaySteps.equals(getString(R.string.ambiguous)))
            mPlaySteps = mNodes[0].getPlaySteps();

          updateDisplay();
        }
        break;
      case 320:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // Entry 0 of the list is <Inherit>, so the value array is indexed with sIntResult - 1.
            mFirstIntervals = Integer.parseInt(getResources().getStringArray(R.array.first_intervals_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setFirstIntervals(mFirstIntervals);

            updateDisplay();
          }
        }
        break;
      case 338:
        //////////////////////////////
        if (mComStage == 0)
        {
          if (Alerts.isPositive())
          {
            if (Alerts.sTextResult.startsWith("<Inherit>"))
              onLongClick(mLastViewClicked);
            else
            {
              int lls = Alerts.sIntResult - 1;
              // List entry 0 is <Inherit> and entry 1 means level 0. Each later entry is one bit.
              // Example: sIntResult 4 gives lls 3 and a level of 1 << 2 = 4. sIntResult 1 gives 0.
              mLearningLevel = (lls > 0) ? 1 << (lls - 1) : 0;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setLearningLevel(mLearningLevel);

              mCombinedLL = mNodes[0].getCombinedLL(null);
              updateDisplay();
            }
          }
        }
        break;
      case 341:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          // The list starts at -1, so the order is sIntResult - 1. It is then read back from the
          // first node.
          mCommitOrder = Alerts.sIntResult - 1;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setCommitOrder(mCommitOrder);

          mCommitOrder = mNodes[0].getCommitOrder();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Extras Mode ******
      /////////////////////////////////////////////////
      case 353:
        //////////////////////////////
        if (mComStage == 0)
        {
          if ((Alerts.isPositive()) || (Alerts.sButtonResult == -10))
          {
            // The indices follow the hint field: 0 is <Inherit>, 1 means field 8, and n ≥ 2 means
            // field n - 2.
            if (Alerts.sIntResult == 0)
            {
              onLongClick(mLastViewClicked);
            }
            else
            {
              if (Alerts.sIntResult == 1)
                mExtrasField = 8;
              else
                mExtrasField = Alerts.sIntResult - 2;

              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].setExtrasField(mExtrasField);

              updateDisplay();
              // After the extras field changes, the theme is checked for extras. A later stage 3
              // with neutral adapts the theme.
              checkIfThemeMissesExtras(mThemeName);
            }
          }
          else if (Alerts.isNeutral())
          {
            mComStage = 1;
            String[] labels = getResources().getStringArray(R.array.extras_mode_entries);
            int cidx = Math.min(mNodes[0].getExtrasMode(), labels.length - 1);
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_set_extras_mode, labels, cidx);
          }
        }
        else if (mComStage == 1)
        {
          if (Alerts.isPositive() && (Alerts.sIntResult >= 0))
          {
            mExtrasMode = Alerts.sIntResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setExtrasMode(mExtrasMode);
          }

          updateDisplay();
          checkIfThemeMissesExtras(mThemeName);
        }
        else if ((mComStage == 3) && (Alerts.isNeutral()))
        {
          String msg = modifyThemeForExtras(mThemeName);
          Alerts.oneButton(mContext, msg);
        }
        break;
      /////////////////////////////////////////////////
      // ****** Auto Read ******
      /////////////////////////////////////////////////
      case 425:
        //////////////////////////////
        if (mComStage == 1)
        {
          mComStage = 2;
          String[] labels = getResources().getStringArray(R.array.enable_auto_read_entries);
          // Auto-read values start at -1, so list index = value + 1. Example: a stored -1 selects
          // entry 0, and entry 0 stores -1.
          int cidx = mNodes[0].getEnableAutoRead() + 1;
          Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.enable_auto_read_text, labels, cidx);
        }
        else if ((mComStage == 2) && Alerts.isPositive())
        {
          mEnableAutoRead = Alerts.sIntResult - 1;
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setEnableAutoRead(mEnableAutoRead);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Node Name ******
      /////////////////////////////////////////////////
      case 137:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          mNewNodeName = Alerts.sTextResult;
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme Color ******
      /////////////////////////////////////////////////
      case 138:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else if (Alerts.sTextResult.length() > 3)
          {
            // The first three characters of the result are skipped. Results of three characters or
            // fewer are rejected with a warning.
            mThemeColor = Alerts.sTextResult.substring(3);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeColor(mThemeColor);

            updateDisplay();
          }
          else
          {
            Alerts.oneButton(mContext, R.string.warn_setting_theme_color_failed);
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Theme Scaling ******
      /////////////////////////////////////////////////
      case 139:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // Entry 0 is <Inherit>, so the scaling table index is sIntResult - 1.
            mThemeScaling = Constants.THEME_SCALINGS[Alerts.sIntResult - 1];
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setThemeScaling(mThemeScaling);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Stack Type ******
      /////////////////////////////////////////////////
      case 140:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          setWizMod(Alerts.sIntResult);
          // The stack type sets its default features from a table indexed by type. A negative type
          // uses entry 0.
          setFeatures(Constants.STACK_TYPE_FEATURES[Math.max(0, mWizMod)]);
          setGroupVisibility();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Leaving the Config Page ******
      /////////////////////////////////////////////////
      case 141:
        //////////////////////////////
        if (mComStage == 0)
        {
          switch (Alerts.sButtonResult)
          {
            case -3:  // discard the changes
              setResult(RESULT_CANCELED, getIntent());
              for (int i = 0; i < nNodesToConfig; i++)
                mNodes[i].analyseSavedString(mOldConfigs[i]);

              // Discarding also puts back the auto flags changed meanwhile. Each line is "<full
              // name>\t<flag>", and the name is split on "/" to find the node.
              if (!mChangedAutoNodes.equals(""))
              {
                // restore the automatic flags
                String[] lines = mChangedAutoNodes.split("\n", -1);
                for (int i = 0; i < lines.length; i++)
                {
                  String[] x = lines[i].split("\t", -1);
                  mTopNode.getNode(x[0].split("/")).setAuto(Integer.parseInt(x[1]));
                }
              }

              finish();
              break;
            case -1:  // keep the changes
            {
              Intent intent = getIntent();
              intent.putExtra("useMP3sFlag", mUseMP3sFlag);
              setResult(RESULT_OK, intent);
              CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
              // With several nodes selected, the first node gets its name back from its snapshot,
              // so a name edit takes effect only when one node is configured.
              if (nNodesToConfig > 1)
              {
                tmpNode.analyseSavedString(mOldConfigs[0], false);
                mNodes[0].setName(tmpNode.getName());
              }

              boolean dataChanged = false;
              for (int i = 0; i < nNodesToConfig; i++)
              {
                tmpNode.analyseSavedString(mOldConfigs[i]);
                dataChanged |= !(tmpNode.getDataFolder().equals(mNodes[i].getDataFolder()));
                // The last edit time moves only for nodes whose configuration differs from their
                // snapshot. mOldConfigs[i] always belongs to mNodes[i].
                if (!tmpNode.isConfigEqual(mNodes[i]))  // if config is unchanged: also last edit time remains unchanged
                  Settings.changeLastEditTime(mNodes[i], "NNN stackSSS configured");
              }

              // A changed data folder first asks whether the files should be copied. Stage 1 then
              // finishes the page either way.
              if (dataChanged)
              {
                mComStage = 1;
                Alerts.twoButtons(mContext, mOnDismissListener, R.string.question_copy_files, R.string.copy_files_button, R.string.dont_copy_button);
              }
              else
              {
                finish();
              }
            }
            break;
          }
        }
        else if (mComStage == 1)
        {
          if (Alerts.isPositive())  // copy the files to the new data folders
          {
            CardNode tmpNode = new CardNode(mDatabase, mTopNode, mNodes[0].getParent(), "", true, false);
            // The first line holds a boolean. After it comes one "<full name>-><old folder>-><new
            // folder>" entry per node whose data folder changed.
            String dataFoldersToChange = "" + Alerts.isNeutral() + "\n";
            for (int i = 0; i < nNodesToConfig; i++)
            {
              tmpNode.analyseSavedString(mOldConfigs[i]);
              if (!tmpNode.getDataFolder().equals(mNodes[i].getDataFolder()))
                dataFoldersToChange += mNodes[i].getFullName() + "->" + tmpNode.getDataFolderFull() + "->" + mNodes[i].getDataFolderFull();
            }

            // The extra is added to the same Intent object that was passed to setResult above,
            // which is how the list reaches the caller.
            getIntent().putExtra("dataFoldersToChange", dataFoldersToChange);
            finish();
          }
          else if (Alerts.isNegative())
          {
            finish();
          }
        }

        break;
      //////////////////////////////
      // ****** Description ******
      //////////////////////////////
      case 219:
        // As with keywords, stage 0 opens the editor, and the following pass stores the text on
        // every node.
        if (Alerts.isPositive() || (Alerts.isUndefined() && Alerts.sTextResult.equals("")))
        {
          if (mComStage == 0)
          {
            Alerts.editInputDialog(mActivity, mOnDismissListener, R.string.description_text, mDescription, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true, 0, R.string.hint_description);
            mComStage = 1;
          }
          else
          {
            mDescription = Alerts.sTextResult;
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDescription(mDescription);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Direction ******
      /////////////////////////////////////////////////
      case 220:
        if (Alerts.isPositive())
        {
          if (mComStage == 0)
          {
            mComStage = 1;
            // Changing the direction asks for confirmation first. Stage 1 shows the picker, and
            // stage 2 applies the choice.
            Alerts.twoButtons(mContext, mOnDismissListener, R.string.warning_changing_direction, R.string.continue_button, R.string.cancel_button);
          }
          else if (mComStage == 1)
          {
            mComStage = 2;
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.direction_label, getDirectionItems(true), mDirection);
          }
          else if (mComStage == 2)
          {
            setDirection(Alerts.sIntResult);
            setGroupVisibility();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Mapping ******
      /////////////////////////////////////////////////
      case 221:
        //////////////////////////////
        if ((mComStage == 0) || (mComStage == 1))
        {
          if (mComStage == 0)
          {
            mComStage = 1;
            // When a multi-selection has differing mappings, a warning listing each distinct
            // mapping comes first. The break waits for its answer, which returns here with stage
            // 1.
            if ((mSelectionMode > 1) && mMappingName.equals(getString(R.string.ambiguous)))
            {
              StringBuilder mappingNames = new StringBuilder();
              for (int i = 0; i < nNodesToConfig; i++)
              {
                String mappingName = mNodes[i].getMappingName();
                // Each mapping name is added once. Repeats are found by searching the lines
                // gathered so far.
                if (Tools.findInStrings(mappingNames.toString().split("\n", -1), mappingName) < 0)
                {
                  mappingNames.append("\n");
                  mappingNames.append(mappingName);
                }
              }

              mappingNames.insert(0, "This might change the learning direction of the selected stacks from different to the same.\nDo you really want to continue?\n\nMappings to be overwritten:");
              Alerts.twoButtons(mContext, mOnDismissListener, getString(R.string.warning), mappingNames, R.string.continue_button, R.string.cancel_button);
              break;
            }
          }

          if (Alerts.isPositive())
          {
            mComStage = 2;
            if (mDatabase.mMappingList == null)
              mDatabase.createThemesAndMappings();

            String[] names = mDatabase.mMappingList.getNames();
            // A local mapping is appended last and is preselected while the node uses it.
            int selectedIdx = Tools.findInStrings(names, mMappingName);
            if (mNodes[0].getCustomMapping() != null)
            {
              names = Tools.appendStrings(names, "[Local: " + mNodes[0].getCustomMapping().name + "]");
              if (mNodes[0].useCustomMapping())
                selectedIdx = names.length - 1;
            }

            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, getString(R.string.title_select_mapping_source), names, selectedIdx, 0, R.string.edit_button, R.string.copy_edit_button, R.string.delete_button);
          }
        }
        else if (mComStage == 2)
        {
          switch (Alerts.sButtonResult)
          {
            case -10:  // a mapping was picked from the list
              // "[Local: " is 8 characters long, so the substring strips it and the closing
              // bracket. Example: "[Local: Mine]" becomes "Mine".
              mMappingName = Alerts.sTextResult;
              if (mMappingName.startsWith("[Local: ") && mMappingName.endsWith("]"))
                mMappingName = mMappingName.substring(8, mMappingName.length() - 1);

              // The stack type follows from the mapping chosen, so it is worked out again and
              // written to every node.
              mWizMod = getWizMod(mMappingName, mWizMod);
              for (int i = 0; i < nNodesToConfig; i++)
              {
                mNodes[i].setMappingName(mMappingName);
                mNodes[i].setWizMod(mWizMod, false);
              }

              setGroupVisibility();
              break;
            case -3:  // copy and edit
              if (mMappingName.equals(getString(R.string.ambiguous)))
              {
                Alerts.shortToast(mContext, R.string.toast_cannot_copy_ambiguous_mappings);
              }
              else
              {
                mComStage = 3;
                mNewName = mMappingName;
                int okButton = !(mNodes[0].useCustomMapping()) ? R.string.ok_button : 0;
                // The alternate button reads "make global" when the node uses its own mapping. It
                // reads "make local" when no local mapping exists. It is hidden (0) when a local
                // mapping exists but is not in use.
                int altButton = mNodes[0].useCustomMapping() ? R.string.make_global_button : ((mNodes[0].getCustomMapping() == null) ? R.string.make_local_button : 0);
                Alerts.editInputDialog(mActivity, mOnDismissListener, getString(R.string.title_name_of_copy), "", mNewName, "", "", okButton, altButton, R.string.cancel_button, InputType.TYPE_CLASS_TEXT, null, false, true, 0, R.string.hint_mapping_name, 0);
              }
              break;
            case -2:  // delete
              if (mMappingName.equals(getString(R.string.ambiguous)))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.shortToast(mContext, R.string.toast_cannot_delete_ambiguous_mappings);
              }
              else if (mNodes[0].useCustomMapping())
              {
                // Deleting a local mapping offers the similar mapping of the same direction as its
                // replacement, or a pick of one.
                mComStage = 5;
                CardNode node = mNodes[0];
                String similarMapping = node.getSimilarMapping(node.getCustomMapping().direction);
                Alerts.threeButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_delete_local_mapping_and_replace_with, similarMapping), R.string.delete_button, R.string.delete_and_select_button, R.string.cancel_button);
              }
              else if ((Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mMappingName) >= 0) && (!Tools.isVolkersDevice || !Settings.sDebugMode))
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_cannot_delete_standard_mappings, Gravity.BOTTOM);
              }
              else if (mDatabase.mMappingList.getItem(mMappingName) != null)
              {
                String usage = mTopNode.getNodesWithMapping(mMappingName, "");
                mComStage = 5;
                String message = usage.equals("\n<None>") ? getString(R.string.question_delete_mapping, mMappingName) : getString(R.string.question_delete_mapping_these_nodes_are_affected, mMappingName) + usage;
                // The mapping list must be loaded before the current mapping's direction is looked
                // up below.
                mDatabase.readAllMappingsFromDatabaseIfNotExist();
                message = message + "\n\nThe new mapping will be:\n  " + mNodes[0].getSimilarMapping(((MappingElem) mDatabase.mMappingList.getItem(mNodes[0].getMappingName())).direction) + "\n\nor you select the theme.";
                Alerts.threeButtons(mContext, mOnDismissListener, Tools.addIconsCurly(mContext, message, 0), R.string.delete_button, R.string.delete_and_select_button, R.string.cancel_button);
              }
              break;
            case -1:  // edit
              if (nNodesToConfig == 1)
              {
                // The editor needs an existing theme. A missing one is replaced by "DefaultTheme"
                // on the nodes first.
                if (mDatabase.mThemeList.getItem(mThemeName) == null)
                {
                  mThemeName = "DefaultTheme";
                  for (int i = 0; i < nNodesToConfig; i++)
                    mNodes[i].setThemeName(mThemeName);
                }

                Tools.logLineNumber("PStackConfig");
                Intent intent = new Intent(this, _TMEditPage.class);
                intent.putExtra("themeName", mThemeName);
                intent.putExtra("theme", mDatabase.mThemeList.getItem(mThemeName).generateSaveString(true));
                intent.putExtra("mappingName", mMappingName);
                if (mNodes[0].useCustomMapping())
                {
                  // The local mapping takes the displayed name so the editor shows it under that
                  // name.
                  mNodes[0].mCustomMapping.name = mMappingName;
                  intent.putExtra("mapping", mNodes[0].mCustomMapping.generateSaveString(true));
                  intent.putExtra("isCustomMapping", true);
                }
                else
                {
                  intent.putExtra("mapping", mDatabase.mMappingList.getItem(mMappingName).generateSaveString(true));
                }

                intent.putExtra("nodeFullName", mNodes[0].getFullName());
                intent.putExtra("changeTheme", false);
                startActivityForResultEx(intent, 6, 0);
              }
              else
              {
                Alerts.oneButton(mContext, R.string.warn_in_multiselection_mapping_cannot_be_edited);
              }
              break;
          }
        }
        else if (mComStage == 3)
        {
          // At stage 3, positive copies the mapping as a global one and neutral makes it global or
          // local.
          if (Alerts.isPositive())  // copy as a global mapping
          {
            if (!Alerts.sTextResult.equals(mNewName))
            {
              mNewName = Alerts.sTextResult;
              mComStage = 4;

              // The name-clash handling mirrors the theme copy: a clash asks first, otherwise
              // stage 4 runs at once with a positive result.
              if (Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mNewName) >= 0)
                Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
              else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) >= 0)
                Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
              else
                onDismiss(null);
            }
            else
            {
              mComStage = 1;
              onDismiss(null);
              Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
            }
          }
          else if (Alerts.isNeutral())  // make global or make local
          {
            if (!Alerts.sTextResult.equals(mNewName))
            {
              mNewName = Alerts.sTextResult;
              // A node on a local mapping makes it global through stage 4. Otherwise the current
              // global mapping becomes the node's local one, under a name not yet used in the
              // global list.
              if (mNodes[0].useCustomMapping())
              {
                mComStage = 4;
                if (Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mNewName) >= 0)
                  Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_standard_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
                else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) >= 0)
                  Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext, R.string.dlg_overwrite_existing_mapping, mNewName), R.string.ok_button, R.string.cancel_button);
                else
                  onDismiss(null);
              }
              else if (Tools.findInStrings(mDatabase.mMappingList.getNames(), mNewName) < 0)
              {
                MappingElem item = (MappingElem) mDatabase.mMappingList.getItem(mMappingName);
                mMappingName = mNewName;
                mWizMod = getWizMod(mMappingName, mWizMod);
                for (int i = 0; i < nNodesToConfig; i++)
                {
                  mNodes[i].setMappingName(mMappingName);
                  mNodes[i].setCustomMapping(item);
                  mNodes[i].setWizMod(mWizMod, false);
                }

                updateDisplay();
                // Stage 2 plus onDismiss(null) lands in the "edit" branch with sButtonResult -1,
                // so the renamed mapping opens in the editor straight away.
                mComStage = 2;
                onDismiss(null);
              }
              else
              {
                mComStage = 1;
                onDismiss(null);
                Alerts.longToast(mContext, R.string.toast_give_the_local_mapping_a_new_name, Gravity.BOTTOM);
              }
            }
            else
            {
              mComStage = 1;
              onDismiss(null);
              Alerts.longToast(mContext, R.string.toast_give_the_copy_a_new_name, Gravity.BOTTOM);
            }
          }
        }
        else if (mComStage == 4)
        {
          if (Alerts.isPositive())
          {
            if (mNodes[0].useCustomMapping())
              mDatabase.mMappingList.setItemParts(mNewName, mNodes[0].getCustomMapping().getMappingFields());
            else
              mDatabase.mMappingList.setItemParts(mNewName, mDatabase.getMappingFields(mMappingName));

            mMappingName = mNewName;
            mWizMod = getWizMod(mMappingName, mWizMod);
            for (int i = 0; i < nNodesToConfig; i++)
            {
              mNodes[i].setMappingName(mMappingName);
              mNodes[i].setWizMod(mWizMod, false);
            }

            updateDisplay();
            // As after making a mapping local, this re-enters stage 2 with -1, so the new global
            // copy opens in the editor.
            mComStage = 2;
            onDismiss(null);
          }
        }
        else if ((mComStage == 5) || (mComStage == 6))
        {
          // Stage 5 positive replaces with the similar mapping of the same direction. Stage 5
          // neutral opens a picker (stage 6) with that mapping preselected. The positive block
          // below serves both stage 5 and the stage-6 pick.
          if ((mComStage == 5) && (Alerts.isPositive() || Alerts.isNeutral()))
          {
            if (mNodes[0].useCustomMapping())
            {
              CardNode node = mNodes[0];
              Alerts.sTextResult = node.getSimilarMapping(node.getCustomMapping().direction);
            }
            else
            {
              Alerts.sTextResult = mNodes[0].getSimilarMapping(((MappingElem) mDatabase.mMappingList.getItem(mNodes[0].getMappingName())).direction);
            }

            if (Alerts.isNeutral())  // let the user select the replacement
            {
              mComStage = 6;
              Alerts.selectSingleItemDialog(mContext, mOnDismissListener, "Select new mapping", mDatabase.mMappingList.getNames(), Tools.findInStrings(mDatabase.mMappingList.getNames(), Alerts.sTextResult), 0);
            }
          }

          // delete the mapping and replace it by the similar or the selected one
          if (Alerts.isPositive())
          {
            // The old name is read before the nodes are switched, so the right global entry is
            // deleted afterwards.
            String oldMappingName = mNodes[0].getMappingName();
            mMappingName = Alerts.sTextResult;
            boolean useCustomMapping = mNodes[0].useCustomMapping();
            mWizMod = getWizMod(mMappingName, mWizMod);
            for (int i = 0; i < nNodesToConfig; i++)
            {
              mNodes[i].setMappingName(mMappingName);
              mNodes[i].setWizMod(mWizMod, false);
            }

            // A local mapping is dropped from the first node only. A global one is removed from
            // the database list.
            if (useCustomMapping)
              mNodes[0].setCustomMapping(null);
            else
              mDatabase.mMappingList.deleteItem(oldMappingName);

            updateDisplay();
          }
        }
        break;
      /////////////////////////////////////////////////
      // ****** Prefix ******
      /////////////////////////////////////////////////
      case 222:
        if (Alerts.isPositive())
        {
          // Prefixes hold one part per sub node, joined by "/&/". Example: "a/&/b/&/c" with sub
          // node 1 set to "x" becomes "a/&/x/&/c". The -1 limit keeps empty parts.
          String[] x = mPrefix.split("/&/", -1);
          x[mSubNodeIdx] = Alerts.sTextResult;
          mPrefix = Tools.concatStrings(x, "/&/");
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].setPrefix(mPrefix);

          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Inheritance ******
      /////////////////////////////////////////////////
      case 223:
        if ((Alerts.isPositive()) || (Alerts.isNeutral()))
        {
          // Neutral passes true and positive passes false. The local copies are refreshed
          // afterwards because inheritance may change every value.
          for (int i = 0; i < nNodesToConfig; i++)
            mNodes[i].redoNodeInheritance(Alerts.isNeutral());

          readNodeVarToLocal();
          updateDisplay();
        }
        break;
      /////////////////////////////////////////////////
      // ****** Tips ******
      /////////////////////////////////////////////////
      case 259:
        //////////////////////////////
        if ((Alerts.sButtonResult == -1) || (Alerts.sButtonResult == -3))
        {
          // Positive hides the bubble and clears tip 94, but stops while other tips are still
          // flagged. Neutral, or positive with no tips left, turns tips off completely and resets
          // both references to -100.
          if (Alerts.sButtonResult == -1)
          {
            mBubbleGroup.setVisibility(View.GONE);
            Settings.setSmileyManStatus(false);
            Settings.clearInitialContextHelpFlag(94);
            if (Settings.testAnyInitialContextHelpFlag(Constants.SM_TIPS_LIST))
              break;
          }

          Settings.setSmileyManStatus(false);
          Settings.sSmileyManUniqueDaysRef = -100;
          Settings.sSmileyManCommittedRef = -100;
          Settings.writeSettingsToContext(this);
          mBubbleGroup.setVisibility(View.GONE);
          Settings.setSmileyManStatus(false);
          Settings.clearInitialContextHelpFlags(Tools.appendInts(Constants.SM_TIPS_LIST_SHORT, new int[]{94}));
        }
        break;
      case 260:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // Entry 0 is <Inherit>, so the value array index is sIntResult - 1.
            mDefaultDiff = Integer.parseInt(getResources().getStringArray(R.array.default_diff_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setDefaultDiff(mDefaultDiff);

            updateDisplay();
          }
        }
        break;
      case 261:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // Entry 0 is <Inherit>, so the value array index is sIntResult - 1.
            mEasyBonus = Integer.parseInt(getResources().getStringArray(R.array.easy_bonus_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setEasyBonus(mEasyBonus);

            updateDisplay();
          }
        }
        break;
      case 262:
        //////////////////////////////
        if (Alerts.isPositive())
        {
          if (Alerts.sTextResult.startsWith("<Inherit>"))
          {
            onLongClick(mLastViewClicked);
          }
          else
          {
            // Entry 0 is <Inherit>, so the value array index is sIntResult - 1.
            mIntervalMod = Integer.parseInt(getResources().getStringArray(R.array.interval_mod_values)[Alerts.sIntResult - 1]);
            for (int i = 0; i < nNodesToConfig; i++)
              mNodes[i].setIntervalMod(mIntervalMod);

            updateDisplay();
          }
        }
        break;
    }
  }
}
