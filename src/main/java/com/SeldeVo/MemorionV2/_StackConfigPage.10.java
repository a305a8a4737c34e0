package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.TextView;

public class _StackConfigPage extends MemoActivity
  implements View.OnClickListener, View.OnLongClickListener,
  DialogInterface.OnDismissListener, View.OnTouchListener {
  private String[] mLanguages;

  private String mNewNodeName;

  private boolean mEnableContextHelp;
  private WebView[] mPreviews;
  private String[] mPreviewData;
  private String[][] mPreviewCardFields;
  private int mPreviewIdx;

  private TextView[] mWizText, mWizInfo, mWizInfo2, mWizInfo3;
  private int[] mWizTextImageId;
  private int[] mPrefLink;
  private int[] mGroupMode;
  private boolean[] mIsWizardTarget;
  private boolean[] mAmbigousInheritance;
  private ViewGroup[] mWizGroup;
  private ViewGroup mCreationGroup;
  private ViewGroup mPreviewGroup;
  final Handler mHandler;
  private boolean mIsSavingToDatabase;
  private int mWizMod, mDirection, mLearningModel;
  private int mNextTransitionEnter;
  private int mNextTransitionExit;
  private String mThemeName;
  private CardTopNode mTopNode;
  private CardNode[] mNodes;
  private Card mCard;
  /**
   * Build the Learning Level strings that get displayed in various places.
   *
   * @param context       The current context
   * @param scoreFail     The required score to start the stack
   * @param learningLevel The level bit mask of the stack
   * @param isLanguage    true for language stacks, false otherwise
   * @return One or two Strings that describe the learning level
   */
  public static String getLearningLevelText(Context context, int scoreFail, int learningLevel, boolean isLanguage) {
    // The array is cloned because the loop below nulls entries, and only this copy should change.
    String[] names = context.getResources().getStringArray(isLanguage ? R.array.language_learning_level_entries :
        R.array.learning_level_entries).clone();
    String text1 = "To pass on: ";
    if(scoreFail == 0)
      text1 += "Level not set";
    else
      text1 += (scoreFail == -3) ?  context.getString(R.string.ambiguous) :
        names[31 - Integer.numberOfLeadingZeros(scoreFail)];
    for(int i = 0; i < Constants.LEARNING_LEVEL_BITS; i++) {
      // null out all names whose corresponding bit in learningLevel is 0
      if((learningLevel & (1 << i)) == 0)
        names[i] = null;
    }
    // A learning level of 0 shows "Level not set". Otherwise each set bit contributes its name;
    // for example, level 5 lists names[0] and names[2].
    text1 += "\nContains: " + ((scoreFail == -3) ? context.getString(R.string.ambiguous) :
        ((learningLevel == 0) ? "Level not set" : Tools.concatStringsRemoveNulls(names, ", ")));
    return text1;
  }

  /**
   * Preview loader function. Prepares and loads the example-card into the web-views
   */
  private void loadPreviews() {
    int columns = 2;
    // Backgrounds are only set when context help is off.
    if(!mEnableContextHelp) {
      // set the backgrounds of the previews
      Card.setBackground(mPreviewGroup, mNodes[0], mPreviews[0], columns, false);
      Card.setBackground(mPreviewGroup, mNodes[0], mPreviews[1], columns, false);
    }
    // the rest is in a separate thread
    new AsyncTask<Void, Void, Void>() {
      // Running on the thread pool executor lets this preview task run alongside other AsyncTasks
      // instead of queuing behind them.
      public void start() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }

      @Override
      protected Void doInBackground(Void... params) {
        // temporarily use the new node name, restored afterwards
        int fontScale = (Settings.sCardViewFontSize * mNodes[0].getThemeScaling() + 300) / 300;
        String oldName  = mNodes[0].getName();
        mNodes[0].setNameDirect(mNewNodeName);
        // get a card and temporarily set its fields to what we want to see
        if(mPreviewIdx != -1 && mPreviewCardFields != null)
          mCard.fields = mPreviewCardFields[mPreviewIdx];
        else {
          mCard.fields = mNodes[0].getHeadingsWithBraces();
        }
        mCard.setItemPath(mNodes[0].getFullName());
        // turn off night mode while getting the formatted text
        boolean temp_saveNightMode = Settings.sSaveNightMode;
        Boolean temp_nightMode = Settings.sNightMode; 
        Settings.sSaveNightMode = false;
        Settings.sNightMode = false;
        mPreviewData[0] = mCard.getFormattedText(mContext, mHandler, mNodes[0], true, true, fontScale, mPreviews[0]);
        mPreviewData[1] = mCard.getFormattedText(mContext, mHandler, mNodes[0], false, true, fontScale, mPreviews[1]);
        mPreviewData[2] = mCard.getCardEditText(mContext, mNodes[0], fontScale);
        Settings.sSaveNightMode = temp_saveNightMode;
        Settings.sNightMode = temp_nightMode;
        // The original name is restored only after all three previews are formatted, since each of
        // them reads the node name.
        mNodes[0].setNameDirect(oldName);
        return null;
      }
      @Override
      protected void onPostExecute(Void result) {
        String pathPrefix;
        // Nodes whose themes differ report the "ambiguous" string as theme name and have no single
        // data folder. Relative links then resolve against a placeholder base instead.
        if(mThemeName.equals(getString(R.string.ambiguous))) {
          // for ambiguous themes, use a fake base URL
          pathPrefix = "fake://fake.de";
        }
        else {
          // use the data folder as base URL
          pathPrefix = "file://" + mNodes[0].getDataFolderFull() + "/";
        }
        // and finally load into the web-view
        mPreviews[0].loadDataWithBaseURL(pathPrefix, mPreviewData[0], "text/html", "UTF-8", null);
        mPreviews[1].loadDataWithBaseURL(pathPrefix, mPreviewData[1], "text/html", "UTF-8", null);
        // The edit-text preview always uses the placeholder base, whatever the theme.
        mPreviews[2].loadDataWithBaseURL("fake://fake.de", mPreviewData[2], "text/html", "UTF-8", null);
      }
    }.start();					
  }

  /**
   * Bit i is set when checked[i] is true, and only the first ten entries are read. For example,
   * checked[0] and checked[3] give 1 + 8 = 9.
   */
  public static int getLearningLevelFromChecked(boolean[] checked) {
    int level = 0;
    if(checked[0])
      level += 1;
    if(checked[1])
      level += 2;
    if(checked[2])
      level += 4;
    if(checked[3])
      level += 8;
    if(checked[4])
      level += 16;
    if(checked[5])
      level += 32;
    if(checked[6])
      level += 64;
    if(checked[7])
      level += 128;
    if(checked[8])
      level += 256;
    if(checked[9])
      level += 512;
    return level;
  }
  /**
   * This is the inverse of getLearningLevelFromChecked. Bits above 512 are dropped, and
   * LEARNING_LEVEL_BITS must be at least 10 for the indices below.
   */
  public static boolean[] getLearningLevelChecked(int level) {
    boolean[] checked = new boolean[Constants.LEARNING_LEVEL_BITS];
    if((level & 1) != 0)
      checked[0] = true;
    if((level & 2) != 0)
      checked[1] = true;
    if((level & 4) != 0)
      checked[2] = true;
    if((level & 8) != 0)
      checked[3] = true;
    if((level & 16) != 0)
      checked[4] = true;
    if((level & 32) != 0)
      checked[5] = true;
    if((level & 64) != 0)
      checked[6] = true;
    if((level & 128) != 0)
      checked[7] = true;
    if((level & 256) != 0)
      checked[8] = true;
    if((level & 512) != 0)
      checked[9] = true;
    return checked;
  }

  /**
   * Joins the given values into a tab-separated config line.
   */
  public static String makeConfig(String name, int value, String text, String extra) {
    StringBuilder builder = new StringBuilder(name);
    builder.append("\t");
    builder.append(value);
    builder.append("\t");
    builder.append(text);
    if(extra != null) {
      builder.append("\t");
      builder.append(extra);
    }
    return builder.toString();
  }

  /**
   * Saves the top node to the node database in a background thread.
   *
   * @param reason Reason passed on to the save
   */
  private void saveToNodeDatabase(final String reason) {
    // wait until the last save is done
    while(mIsSavingToDatabase) {
      try {
        Thread.sleep(20);
      }
      catch(InterruptedException e) {
        Tools.handleException(mContext, mHandler, e);
      }
    }
    new Thread() {
      @Override
      public void run() {
        try {
          mIsSavingToDatabase = true;
          mTopNode.saveToNodeDatabase(reason);
        }
        finally {
          // The flag is cleared in finally so that a save that throws does not leave later callers
          // waiting forever.
          mIsSavingToDatabase = false;
        }
      }}.
    start();
  }
  private void setAutoInfo(TextView mWizInfo, CardNode node, int ivalLevel) {
    // A value of -3 marks an ambiguous setting and is shown in normal type. A concrete setting is
    // shown in bold, and an auto value in a parent takes precedence over the node's own value.
    if(ivalLevel == -3) { // ambiguous
      mWizInfo.setText(this.getString(R.string.ambiguous));
      mWizInfo.setTypeface(mWizInfo.getTypeface(), Typeface.NORMAL);
    }
    else {
      int auto = node.getAuto();
      mWizInfo.setText(node.existAutoAbove() ? this.getString(R.string.auto_set_in_parent) :
        (auto == 0 ? this.getString(R.string.no_auto_awake) :
        this.getString(R.string.auto_awake_info, Integer.valueOf(auto))));
      mWizInfo.setTypeface(mWizInfo.getTypeface(), Typeface.BOLD);
    }
  }

  /**
   * The array must not be empty. If any entry differs from the first, the "ambiguous" string is
   * returned.
   */
  private String getCommon(String[] strings) {
    String ret = strings[0];
    for(int i = 1; i < strings.length; i++) {
      if(!ret.equals(strings[i])) {
        ret = this.getString(R.string.ambiguous);
        break;
      }
    }
    return ret;
  }
  /**
   * Returns -1 when the values differ, and the array must not be empty.
   */
  private int getCommon(int[] ints) {
    int ret = ints[0];
    for(int i = 1; i < ints.length; i++) {
      if(ret != ints[i]) {
        ret = -1;
        break;
      }
    }
    return ret;
  }
  /**
   * The array must not be empty.
   */
  private int getMax(int[] ints) {
    int max = ints[0];
    for(int i = 1; i < ints.length; i++) {
      int el = ints[i];
      if(max < el)
        max = el;
    }
    return max;
  }

  /**
   * Inflates all config stubs of the page.
   */
  private void initStubs() {
    // All arrays hold 39 slots, one for each initStub index from 0 to 38 below.
    mWizGroup = new ViewGroup[39];
    mWizText = new TextView[39];
    mWizTextImageId = new int[39];
    mWizInfo = new TextView[39];
    mWizInfo2 = new TextView[39];
    mWizInfo3 = new TextView[39];
    mPrefLink = new int[39];
    mGroupMode = new int[39];
    mIsWizardTarget = new boolean[39];
    mAmbigousInheritance = new boolean[39];

    initStub(0,  R.id.wizard_stub,           R.string.wizard_text,                2, true,  0,                 false);
    initStub(1,  R.id.wiz_stub,              R.string.wizard_text,                1, true,  0,                 false);
    initStub(2,  R.id.description_stub,      R.string.description_text,           1, false, 0,                 true);
    initStub(3,  R.id.stack_type_stub,       R.string.wizmod_text,                1, true,  0,                 true);
    initStub(4,  R.id.direction_stub,        R.string.direction_text,             1, true,  0,                 false);
    initStub(5,  R.id.features_stub,         R.string.features_text,              1, true,  0,                 false);
    initStub(6,  R.id.language_stub,         R.string.languages_text,             2, true,  0,                 true);
    // A textID of 0 leaves mWizText[7] null, and no preference link is stored for this stub.
    initStub(7,  R.id.use_mp3s_stub,         0,                                4, false, 0,                 true);
    initStub(8,  R.id.field_names_stub,      R.string.field_names_text,           1, true,  0,                 true);
    initStub(9,  R.id.field_styles_stub,     R.string.field_styles_text,          1, true,  0,                 true);
    initStub(10, R.id.sort_order_stub,       R.string.sort_order_text,            1, true,  0,                 true);
    // mLearningModel and mNodes must already be set before the stubs are initialised, since these
    // calls read them.
    initStub(11, R.id.auto_awake_stub,       (mLearningModel > 0) ? R.string.auto_awake_text : R.string.auto_commit_text,
      1, false, 0,                 false);
    initStub(12, R.id.answer_mode_stub,      R.string.answer_mode_text,           1, false, 0,                 true);
    initStub(13, R.id.prefix_stub,           R.string.prefix_qa_text,             2, false, 0,                 true);
    initStub(14, R.id.node_name_stub,        R.string.node_name_text,             1, false, 0,                 true);
    initStub(15, R.id.data_folder_stub,      R.string.data_folder_text,           1, false, 0,                 true);
    initStub(16, R.id.image_size_stub,       R.string.image_size_text,            1, false, 0,                 true);
    initStub(17, R.id.theme_stub,            R.string.theme_text,                 1, false, 0,                 true);
    initStub(18, R.id.color_stub,            R.string.color_text,                 1, false, 0,                 true);
    initStub(19, R.id.font_size_stub,        R.string.font_size_text,             1, false, 0,                 true);
    initStub(20, R.id.mapping_stub,          R.string.mapping_text,               1, true,  0,                 false);
    initStub(21, R.id.hint_field_stub,       R.string.hint_field_text,            1, true,  0,                 true);
    initStub(22, R.id.extras_field_stub,     R.string.extras_field_text,          1, true,  0,                 true);
    initStub(23, R.id.audio_map_stub,        R.string.audio_map_text,             1, (mNodes[0].canHavePremadeMP3Voice()),
      0,                 true);
    initStub(24, R.id.reading_replacements_stub, (Tools.sIsTablet) ? R.string.reading_replacements_text :
      R.string.reading_replacements_short_text, 1, false, R.string.reading_replacements_key, true);
    initStub(25, R.id.first_intervals_stub,  R.string.first_intervals_text,       1, false, 0,                 true);
    initStub(26, R.id.default_diff_stub,     R.string.default_diff_text,          1, false, 0,                 true);
    initStub(27, R.id.easy_bonus_stub,       R.string.easy_bonus_text,            1, false, 0,                 true);
    initStub(28, R.id.interval_mod_stub,     R.string.interval_mod_text,          1, false, 0,                 true);
    initStub(29, R.id.learning_level_stub,   R.string.learning_level_text,        1, false, 0,                 true);
    initStub(30, R.id.commit_order_stub,     R.string.commit_order_text,          1, false, R.string.commit_order_key, true);
    initStub(31, R.id.family_stacks_stub,    R.string.family_stacks_text,         1, false, 0,                 false);
    initStub(32, R.id.source_stub,           R.string.source_text,                1, false, 0,                 false);
    initStub(33, R.id.author_stub,           R.string.author_text,                1, false, 0,                 false);
    initStub(34, R.id.creation_date_stub,    R.string.creation_date_text,         1, false, 0,                 false);
    initStub(35, R.id.download_and_version_stub, R.string.download_and_version_text,  1, false, 0,                 false);
    initStub(36, R.id.keywords_stub,         R.string.keywords_text,              1, false, 0,                 true);
    initStub(37, R.id.play_steps_stub,       R.string.play_steps_text,            1, false, R.string.play_steps_cat, true);
    initStub(38, R.id.enable_auto_read_stub, R.string.enable_auto_read_text,      1, false, R.string.auto_read_key, true);

    mCreationGroup = (ViewGroup) findViewById(R.id.creation_group);
  }
  /**
   * Initiate one of the stub TableLayouts that goes into the content region of the config page
   *
   * @param index            The index of the given stub into the appropriate arrays
   * @param layoutID         The ID of the view stub that shall be inflated
   * @param textID           The string Resource ID for the left-aligned text that describes the info, or 0
   * @param groupMode        in how many columns to group the info
   * @param isWizardTarget   stored as wizard target flag for this stub
   * @param prefLink         linked preference resource, or 0
   * @param enableClickText  if true, will enable long-click events
   */
  private void initStub(int index, int layoutID, int textID, int groupMode,
      boolean isWizardTarget, int prefLink, boolean enableClickText) {
    mWizGroup[index] = (ViewGroup) ((ViewStub) findViewById(layoutID)).inflate();
    // The index tag lets the shared listeners map a view back to its slot in the arrays.
    mWizGroup[index].setTag(index);
    if (textID != 0) {
      mWizText[index] = (TextView) mWizGroup[index].findViewById(R.id.text);
      mWizTextImageId[index] = 0;
      mWizText[index].setText(textID);
      mWizText[index].setTag(index);
      mWizText[index].setOnTouchListener(this);
      // The preference icon is only added on API 26 and above. When it is, the whole group also
      // receives touches.
      if(prefLink != 0 && Build.VERSION.SDK_INT >= 26) {
        mWizText[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_simple_prefs, 0);
        mWizGroup[index].setOnTouchListener(this);
      }
      mPrefLink[index] = prefLink;
    }
    mWizInfo[index] = (TextView) mWizGroup[index].findViewById(R.id.info);
    mWizInfo[index].setTag(index);
    // group modes of 2 and more also have info2 and info3
    if (groupMode >= 2) {
      mWizInfo2[index] = (TextView) mWizGroup[index].findViewById(R.id.info2);
      mWizInfo2[index].setTag(index);
      mWizInfo3[index] = (TextView) mWizGroup[index].findViewById(R.id.info3);
      mWizInfo3[index].setTag(index);
      if(enableClickText) {
        if(mWizText[index] != null)
          mWizText[index].setOnLongClickListener(this);
        mWizInfo[index].setOnLongClickListener(this);
        mWizInfo2[index].setOnLongClickListener(this);
        mWizInfo3[index].setOnLongClickListener(this);
      }
    }
    else if(enableClickText)
      mWizGroup[index].setOnLongClickListener(this);
    mGroupMode[index] = groupMode;
    mIsWizardTarget[index] = isWizardTarget;
  }

  /**
   * Starts an activity for a result with the transitions of the given type.
   */
  private void startActivityForResultEx(Intent intent, int requestCode, int transition) {
    // getTransitions fills the static Tools fields read below. The next-transition values are kept
    // for later use, and overridePendingTransition must follow startActivityForResult.
    Tools.getTransitions(transition);
    mNextTransitionExit = Tools.sNextExit;
    mNextTransitionEnter = Tools.sNextEnter;
    startActivityForResult(intent, requestCode);
    overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
  }

  /**
   * Get the ideal string representations to use for directions.
   *
   * @param forReplace true to add the description of each direction below it
   * @return Ideal string-set to be used
   */
  private Spanned[] getDirectionItems(boolean forReplace) {
    Spanned[] items;
    String[] itemMods;
    final String NATIVE_IDENTIFIER = "{";
    final String FOREIGN_IDENTIFIER = "}";
    if(mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
      // Mode 4 always shows the third-language direction. Mode -2 shows it only when a third
      // language is set and is not the "none" entry.
      boolean showAll = (mWizMod == -2 && !mLanguages[2].equals("")
        && !mLanguages[2].equals(getString(R.string.none))) || mWizMod == 4;
      int len = (showAll) ? 4 : 3;

      items = new Spanned[len];
      // The stored direction is clamped to the number of items shown. With only three items, a
      // saved direction of 3 becomes 2.
      mDirection = Math.min(mDirection, len - 1);
      String lang0 = Tools.getLangShort(mLanguages[0]);
      String lang1 = Tools.getLangShort(mLanguages[1]);
      Tools.getLangLong(mLanguages[1]);
      String lang2 = Tools.getLangShort(mLanguages[2]);
      Tools.getLangLong(mLanguages[2]);
      // set the indicator how the first language will be called
      if (lang0.equals(""))
        lang0 = (mWizMod == 2) ? "<Language 1>" : "<Native>";
      else
        lang0 = NATIVE_IDENTIFIER + lang0 + FOREIGN_IDENTIFIER;

      // set the indicator how the second language will be called
      if(lang1.equals(""))
        lang1 = (mWizMod == 2) ? "<Language 2>" : "<Foreign>";
      else
        lang1 = NATIVE_IDENTIFIER + lang1 + FOREIGN_IDENTIFIER;

      if(lang2.equals(""))
        lang2 = "<3rd Lang.>";
      else
        lang2 = NATIVE_IDENTIFIER + lang2 + FOREIGN_IDENTIFIER;

      // Item order is fixed: 0 is no direction, 1 is first to second language, 2 is second to
      // first, and 3 is third to first.
      items[0] = new SpannableString(getString(R.string.dir_none));
      items[1] = new SpannableString(Tools.addIconsCurly(mContext, lang0 + " >> " +
        lang1, 1));
      items[2] = new SpannableString(Tools.addIconsCurly(mContext, lang1 + " >> " +
        lang0, 1));
      if(showAll) {
        items[3] = new SpannableString(Tools.addIconsCurly(mContext, lang2 + " >> " +
          lang0, 1));
      }
    }
    else if(mWizMod == 5) {
      String[] clozeNames = getResources().getStringArray(R.array.stack_directions_cloze_config);
      items = new Spanned[clozeNames.length];
      mDirection = Math.min(mDirection, clozeNames.length - 1);
      // The description array must have at least as many entries as the names, because both are
      // indexed together.
      itemMods = getResources().getStringArray(R.array.stack_directions_mod_cloze);
      for(int i = 0; i < items.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(clozeNames[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(clozeNames[i]);
      }
    }
    else if(mWizMod == 6) {
      String[] clozeNames = getResources().getStringArray(R.array.stack_directions_verb_config);
      items = new Spanned[clozeNames.length];
      mDirection = Math.min(mDirection, clozeNames.length - 1);
      itemMods = getResources().getStringArray(R.array.stack_directions_mod_verb);
      for(int i = 0; i < items.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(clozeNames[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(clozeNames[i]);
      }
    }
    else {
      // In this branch mDirection is not clamped. Mode 0 takes the simple descriptions and every
      // other mode the extended ones.
      String[] names = getResources().getStringArray(R.array.stack_directions_config);
      items = new Spanned[names.length];
      itemMods = getResources().getStringArray((mWizMod == 0) ? R.array.stack_directions_mod_simple :
        R.array.stack_directions_mod_ext);
      for(int i = 0; i < names.length; i++) {
        if(forReplace)
          items[i] = Html.fromHtml(names[i].toString() + "<br><small><small>" + itemMods[i] + "</small></small>");
        else
          items[i] = new SpannableString(names[i]);
      }
    }
    return items;
  }

}
