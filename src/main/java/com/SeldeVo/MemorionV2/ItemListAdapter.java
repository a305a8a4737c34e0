/*
 * Binds rows of a card and stack cursor to list item views. The constructor resolves cursor column
 * indices from the from[] names, prepares the search pattern, picks a display type for the
 * optional third and fourth text views, and derives text sizes from settings and per-field styles.
 * newView builds a ViewHolder once per row view, and bindView fills it for each row. Node rows
 * look up a CardNode under _ItemListPage.sTopNode and show its counts and icons; card rows show
 * preview text, search matches, bonds and extra columns. Both paths end by choosing the row
 * background and fading the text of faded rows, reading and setting several static fields shared
 * with the page.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemListAdapter extends SimpleCursorAdapter {
  /**
   * Loaded from R.array.grade_entries in the constructor when a column shows LastGrade; being
   * static, every adapter instance sees the array loaded last.
   */
  private static String[] mGradeValues;
  /**
   * Built in the constructor and used by bindView to mark matches in node names and card fields;
   * being static, the adapter constructed last decides it.
   */
  public static Pattern sPattern;
  /**
   * Applied in search mode 6 to strip the text it matches from a field before the search matches
   * are marked.
   */
  public static Matcher sSearchIgnoreMatcher;
  public static final String TAG = "ItemListAdapter";
  public static final int SEARCH_FIELDS_START = 16;
  private final boolean DO_PROFILING = false;
  private final boolean SHOW_NUM_ON_STACK_ICON = true;
  /**
   * Similarity icons indexed by the level index from CardTopNode.sIdxLevelMap (0 to 4) in card
   * list mode 7; FAMILIAR_IDS replaces them when sIsFamiliarCards is set.
   */
  private final int[] SIMILAR_IDS = new int[] {R.drawable.ic_similar_4, R.drawable.ic_similar_3, R.drawable.ic_similar_2, R.drawable.ic_similar_1,
      R.drawable.ic_similar_link};
  private final int[] FAMILIAR_IDS = new int[] {R.drawable.ic_familiar_twin, R.drawable.ic_familiar_sibling, R.drawable.ic_familiar_none, R.drawable.ic_familiar_friend,
      R.drawable.ic_similar_link};

  /**
   * Per-row working values, overwritten in every bindView call; as fields they keep one bind's
   * values until the next bind.
   */
  private CardNode node;
  private int dayLastReview;
  private int dayNextReview;
  private int dayCommitted;
  private int currInt;
  private int isInStudy;
  private int nTotal, nCommitted, nSuspended, nToReview, nToStudy, nDelayed, nToAwake, nToRecall, nCommittable;
  // is set in constructor and used in bindView()
  private int[] mColIdx = new int[23];
  /**
   * Cursor column indices looked up by column name in the constructor, independent of the order of
   * from[]; getColumnIndex gives -1 for an absent name.
   */
  private int currIntIdx;
  private int dayCommittedIdx;
  private int dayNextReviewIdx;
  private int dayLastReviewIdx;
  private String[] fieldStyles = null;
  /** display type of the columns 3 and 4 */
  private int[] mDispType = new int[5];
  /** true if the column is in the 3rd line, preview in the search results */
  private boolean[] mSearchShowIn3rd = new boolean[23];
  public boolean mShowTotal = true;
  private boolean mInCardSearchMode;
  private boolean mInStackSearchMode;
  private boolean mShowFamilyColorAndLinks;
  private boolean mShowLinks;
  public boolean mShowAuto = true;
  public boolean mAllowUpdateNumbers = true;
  /** learning level used for cards inheriting it; negative if unknown */
  public int mLearningLevelNode = -1;
  private int todayAsDay;
  private int linkIdIdx;
  private static String[] mAnswerModeValues;

  private int mTextSize, mNodeSize;
  /** icon resource ids per learning level index */
  private static int[] mLearningLevelIds;
  /**
   * Icons for levels a card inherits from its stack, indexed the same way as mLearningLevelIds.
   */
  private static int[] mLearnginLevelInheritedIds;

  private Profiler profiler = new Profiler(TAG, "", true);

  public static int sLearningModel;
  public static int sCardListMode = 5;

  /** set when the shown counts look inconsistent and should be recounted */
  public static boolean sForceRecount;
  /**
   * Passed to the preview helpers as the node context for images and annotations in card rows.
   */
  public static CardNode sParentNode;
  /**
   * Receives the title TextView of the node row whose name equals sStackNameToAccent during
   * binding.
   */
  public static TextView sStackToAccent;
  public static boolean sNumberMode;
  /** name of stack which is to be accented */
  public static String sStackNameToAccent = "";
  public static boolean sIsFamiliarCards;

  public int mGroupMode = 0;
  public int[] mBgAdd = new int[] {8, 4, 0, 0, -2};

  private String[] mGradeStrings = null;
  /**
   * Number of text lines per row; values above 2 enable the third column and above 3 the fourth.
   */
  private int mNumTextViews;
  private int[] mTextSizes = null;
  private _ItemListPage mItemListPage = null;
  /**
   * Pixel size of the family colour bitmap, computed once from the display density.
   */
  private int familyColorWidth;
  private int familyColorHeight;
  /**
   * Neutral auto drawable, created on the first node row with auto status 5 and reused for later
   * rows.
   */
  private Drawable mAutoDrawableNeutral = null;
  private Drawable mAutoDrawableActive = null;

  /**
   * Blank bitmap built on the first node bind and kept for the lifetime of the adapter.
   */
  Bitmap mEmptyBmp = null;

  /**
   * from[] is read one position ahead of mColIdx, so from[i + 1] feeds mColIdx[i]; indices 0 to 11
   * are always filled and 15 to 22 only in card search mode. When note is not null it supplies the
   * field styles of the two preview fields.
   */
  public ItemListAdapter(_ItemListPage itemListPage, int layout, Cursor c, String[] from, int[] to, int numTextViews, boolean showFamilyColorAndLinks,
      boolean showLinks, String searchText, int searchMode, boolean[] searchFieldsChecked, boolean caseSensitive, boolean showTotal, boolean showAuto, int learningLevel,
      int groupMode, boolean isWordList, CardNode note) {
    super(itemListPage, layout, c, from, to);
    this.mItemListPage = itemListPage;
    this.mNumTextViews = numTextViews;
    String[] cols = c.getColumnNames();

    // from[] is shifted by one against mColIdx
    for (int i = 0; i < 12; i++) {
      mColIdx[i] = Tools.findInStrings(cols, from[i + 1]);
    }
    // Styles default to empty so the size loop below skips them when no note is given.
    String[] styles = new String[] {"", ""};
    if (note != null) {
      // Styles are picked by the position of the column name in Constants.CARD_COLUMNS, for the
      // two preview fields from[2] and from[3].
      styles[0] = note.getFieldStyles()[Tools.findInStrings(Constants.CARD_COLUMNS, from[2])];
      styles[1] = note.getFieldStyles()[Tools.findInStrings(Constants.CARD_COLUMNS, from[3])];
    }
    currIntIdx = c.getColumnIndex("CurrInt");
    dayCommittedIdx = c.getColumnIndex("DayCommmited");
    dayNextReviewIdx = c.getColumnIndex("DayNextReview");
    dayLastReviewIdx = c.getColumnIndex("DayLastReview");
    linkIdIdx = c.getColumnIndex("BondId");
    // Day number compared with DayNextReview in bindView to decide whether a card is due.
    todayAsDay = CardDatabase.getTodayAsDay();
    // Search modes need a non-empty search text; list mode 9 searches cards and mode 10 searches
    // stacks.
    mInCardSearchMode = !searchText.equals("") && sCardListMode == 9;
    mInStackSearchMode = !searchText.equals("") && sCardListMode == 10;

    // prepare the regular expression pattern for the search in cards 
    try {
      // If anything here throws, the catch block falls back to an empty pattern so bindView can
      // still use sPattern.
      sPattern = Tools.getPatternForSearch(searchText, searchMode, caseSensitive);
      if (sPattern == null) {
        Pattern.compile("");
      }
      if (mInCardSearchMode) {
        // Search fields 15 to 22 map to from[16] to from[23] and to searchFieldsChecked[0] to [7];
        // a field goes to the third line only if it is not already one of the two preview lines.
        for (int i = 15; i < mColIdx.length; i++) {
          mColIdx[i] = Tools.findInStrings(cols, from[i + 1]);
          mSearchShowIn3rd[i] = !from[i + 1].equals(from[2]) && !from[i + 1].equals(from[3]);
          mSearchShowMatch[i] = searchFieldsChecked[i - 15];
        }
        // Entries 1 and 2 are switched on so the two preview lines get their matches marked.
        mSearchShowMatch[1] = true;
        mSearchShowMatch[2] = true;
      }
    } catch (Exception e1) {
      // Shows a message, logs the cursor columns, the requested names and the search input, then
      // continues with an empty pattern instead of ending construction.
      Alerts.oneButton(mItemListPage, null, "An unexplicable error occured.\n\n" + "Please put you email address into Preference/General, so that I can contact you about the circumstances.\n\n"
          + "Thank you!", R.string.ok_button);
      Tools.logProg("cols(exists): " + Tools.concatStrings(c.getColumnNames(), ", "));
      Tools.logProg("cols(param): " + Tools.concatStrings(from, ", "));
      Tools.logProg("searchText: " + searchText);
      Tools.logProg("cs: " + caseSensitive + ", st: " + showTotal);
      Tools.handleException(e1);
      sPattern = Pattern.compile("");
    }

    // Display type codes for columns 3 and 4: 1 date, 2 PeerId, 3 yes/no, 4 counts, 6 grade, 7
    // percent, 8 interval, 9 drill status, 10 answer mode, 11 learning level icon, -1 not shown or
    // unknown; codes without their own case in bindView use the default text path.
    for (int i = 3; i < 5; i++) {
      if (this.mNumTextViews < i) {
        mDispType[i] = -1;
      } else if (from[i + 1].equals("DayCreated") || from[i + 1].equals("DayCommmited") || from[i + 1].equals("DayLastReview")
          || from[i + 1].equals("DayNextReview")) {
        mDispType[i] = 1;
      } else if (from[i + 1].equals("Selected")) {
        mDispType[i] = 3;
      } else if (from[i + 1].equals("InDrill")) {
        mDispType[i] = 9;
      } else if (from[i + 1].equals("CurrDiff") || from[i + 1].equals("PrevDiff")) {
        mDispType[i] = 7;
      } else if (from[i + 1].equals("CurrInt") || from[i + 1].equals("PrevInt")) {
        mDispType[i] = 8;
      } else if (from[i + 1].equals("Recalls") || from[i + 1].equals("Lapses")) {
        mDispType[i] = 4;
      } else if (from[i + 1].equals("PeerId")) {
        mDispType[i] = 2;
      } else if (from[i + 1].equals("LastGrade")) {
        mDispType[i] = 6;
        // Arrays a display type needs are loaded only when that type is in use.
        mGradeValues = mItemListPage.getResources().getStringArray(R.array.grade_entries);
      } else if (from[i + 1].equals("AnswerMode")) {
        mDispType[i] = 10;
        mAnswerModeValues = mItemListPage.getResources().getStringArray(R.array.answer_mode_short_entries);
        // Inherited is put at index 0, so a stored value v is shown from index v + 1 in bindView
        // and -1 maps to Inherited.
        mAnswerModeValues = Tools.appendStrings("Inherited", mAnswerModeValues);
      } else if (from[i + 1].equals("LearningLevel")) {
        mDispType[i] = 11;
        // Rows with fewer than four text views get the large icon set, chosen by whether the list
        // is a word list; rows with four get the small set.
        mLearningLevelIds = this.mNumTextViews < 4 ? (isWordList ? Constants.LEARNING_LEVEL_IDS_LANGUAGE: Constants.LEARNING_LEVEL_IDS) : Constants.LEARNING_LEVEL_SMALL_IDS;
        mLearnginLevelInheritedIds = this.mNumTextViews < 4 ? Constants.LEARNING_LEVEL_INHERITED_IDS : Constants.LEARNING_LEVEL_INHERITED_SMALL_IDS;
      } else {
        mDispType[i] = -1;
      }
    }

    this.mShowFamilyColorAndLinks = showFamilyColorAndLinks;
    this.mShowLinks = showLinks;
    this.mShowTotal = showTotal;
    this.mShowAuto = showAuto;
    // highestOneBit keeps only the top set bit: 6 gives 4, 0 stays 0, and any negative value gives
    // Integer.MIN_VALUE, which stays negative and so still counts as unknown in bindView.
    this.mLearningLevelNode = Integer.highestOneBit(learningLevel);

    // Example: a list font size of 18 gives card text 12 and node text 18; on a large screen these
    // become 16 and 24.
    this.mTextSize = Settings.notExpertMode ? 14 : Settings.sItemListFontSize * 2 / 3;
    this.mNodeSize = Settings.notExpertMode ? 20 : Settings.sItemListFontSize;
    if (Tools.sHasLargeScreenSize) {
      mTextSize = mTextSize * 4 / 3;
      mNodeSize = mNodeSize * 4 / 3;
    }
    this.mTextSizes = new int[] {mTextSize, mTextSize};
    // Each style letter scales the size with rounding, and the letters compound in the order G, g,
    // s: 16 with G gives (16*14+5)/10 = 22, and with s as well (22*9+5)/10 = 20.
    for (int i = 0; i < 2; i++) {
      if (styles[i].isEmpty()) {
        continue;
      }
      if (styles[i].contains("G")) {
        mTextSizes[i] = (mTextSizes[i]*14 + 5) / 10;
      }
      if (styles[i].contains("g")) {
        mTextSizes[i] = (mTextSizes[i]*12 + 5) / 10;
      }
      if (styles[i].contains("s")) {
        mTextSizes[i] = (mTextSizes[i]*9 + 5) / 10;
      }
    }
    // One dip in pixels at the current density; at a density of 2.0 the family colour bitmap
    // becomes 18 by 42 pixels.
    float pxsPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mItemListPage.getResources().getDisplayMetrics());
    // 2 extra pixels for the frame
    familyColorWidth = (int) (8 * pxsPerDp) + 2;
    familyColorHeight = (int) (20 * pxsPerDp) + 2;
    this.mGroupMode = groupMode;
    // Grade icon strings, indexed in bindView by the stored grade plus one.
    mGradeStrings = mItemListPage.getResources().getStringArray(R.array.grade_icon_strings);
  }

  /**
   * Creates the row view through the parent adapter and caches its child views in a ViewHolder set
   * as the tag, which bindView reads back. Text views 3 and 4 are shown only when mNumTextViews
   * reaches their index, and view 5 exists only in card search mode. mIsNode starts null so the
   * first bindView always applies the node or card layout.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View v = super.newView(context, cursor, parent);
    ViewHolder vh = new ViewHolder();
    vh.mTopGroup = (ViewGroup) v.findViewById(R.id.top_group);
    vh.mSimilarView = (ImageView) vh.mTopGroup.findViewById(R.id.similar_view);
    vh.mCommitImage = (ImageView) vh.mTopGroup.findViewById(R.id.card_list_status);
    vh.mTextView[1] = (TextView) vh.mTopGroup.findViewById(R.id.card_list_text1);
    vh.mTextView[2] = (TextView) vh.mTopGroup.findViewById(R.id.card_list_text2);
    vh.mTextView[1].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    vh.mTextView[2].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    vh.mText34Group = (ViewGroup) vh.mTopGroup.findViewById(R.id.text34_group);
    vh.mTextView[3] = (TextView) vh.mText34Group.findViewById(R.id.card_list_text3);
    vh.mTextView[4] = (TextView) vh.mText34Group.findViewById(R.id.card_list_text4);
    if (mNumTextViews > 2) {
      vh.mText34Group.setVisibility(View.VISIBLE);
      for (int i = 3; i < 5; i++) {
        vh.mTextView[i].setVisibility(this.mNumTextViews < i ? View.GONE : View.VISIBLE);
      }
      vh.mTextView[3].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
      vh.mTextView[4].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    }
    if (mInCardSearchMode) {
      vh.mTextView[5] = (TextView) v.findViewById(R.id.card_list_text5);
      vh.mTextView[5].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    }
    vh.mTextView[6] = (TextView) v.findViewById(R.id.card_list_text6);
    vh.mTextView[6].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
    vh.mFamilyColor = (ImageView) vh.mTopGroup.findViewById(R.id.family_color_view);
    vh.mMultiImage = (ImageView) v.findViewById(R.id.card_list_study);

    vh.mIsNode = null;
    v.setTag(vh);
    // Every found text view starts in the normal list colour, matching mIsFade = false, so
    // bindView only recolours when the fade state changes.
    for (int i = vh.mTextView.length - 1; i >= 0; i--) {
      if (vh.mTextView[i] != null) {
        vh.mTextView[i].setTextColor(Tools.sListTextColor);
      }
    }
    vh.mIsFade = false;
    return v;
  }

  /**
   * bindView reuses the ViewHolder created in newView()
   */
  @Override
  public void bindView(View v, Context context, Cursor cursor) {
    ViewHolder vh = (ViewHolder) v.getTag();
    if (cursor.isClosed()) {
      return;
    }
    // Column 0 is read as the card id, mColIdx[8] flags node rows and mColIdx[6] selected rows.
    boolean isNode = (cursor.getInt(mColIdx[8]) == 1);
    boolean isSelected = cursor.getInt(mColIdx[6]) == 1;
    int cursorPos = cursor.getPosition();
    int cardId = cursor.getInt(0);

    // adapt a recycled view to the layout of a node or a card
    if (!isNode && (vh.mIsNode == null || vh.mIsNode)) {
      vh.mTextView[2].setVisibility(View.VISIBLE);
      vh.mTextView[1].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      vh.mTextView[1].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizes[0]);
      vh.mTextView[2].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizes[1]);
      // Card rows need the column group when extra columns or link and family markers are shown;
      // view 6 carries those markers.
      if (mNumTextViews > 2 || mShowFamilyColorAndLinks || mShowLinks) {
        vh.mText34Group.setVisibility(View.VISIBLE);
        vh.mTextView[3].setVisibility(mNumTextViews > 2 ? View.VISIBLE : View.GONE);
        vh.mTextView[4].setVisibility(mNumTextViews > 3 ? View.VISIBLE : View.GONE);
        vh.mTextView[6].setVisibility((mShowFamilyColorAndLinks || mShowLinks) ? View.VISIBLE : View.GONE);
        vh.mTextView[3].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        vh.mTextView[3].setSingleLine(true);
        vh.mTextView[4].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
      } else {
        vh.mText34Group.setVisibility(View.GONE);
      }
    } else if (isNode && (vh.mIsNode == null || !vh.mIsNode)) {
      // Node rows hide the second line here; it comes back below only for a review summary or a
      // path.
      vh.mTextView[2].setVisibility(View.GONE);
      vh.mCommitImage.setImageResource(0);
      if (mShowTotal) {
        vh.mText34Group.setVisibility(View.VISIBLE);
        vh.mTextView[3].setVisibility(View.VISIBLE);
      }
      vh.mTextView[4].setVisibility(View.GONE);

      vh.mTextView[1].setTextSize(TypedValue.COMPLEX_UNIT_SP, mNodeSize);
      vh.mTextView[2].setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
      vh.mTextView[6].setVisibility(View.GONE);

    }
    // Remembered after the layout switch so the next bind of this view skips the layout changes
    // when the row kind is the same.
    vh.mIsNode = isNode;

    vh.mMultiImage.setVisibility(View.GONE);
    boolean isFaded;

    if (isNode) {
      String folderName = cursor.getString(mColIdx[9]);
      // Folder and name are joined with a slash; split with limit -1 keeps trailing empty
      // segments. A failed lookup is logged and the row shows undef.
      String itemFullName = (!folderName.isEmpty() ? folderName + "/" : folderName) + cursor.getString(mColIdx[10]);
      try {
        node = _ItemListPage.sTopNode.getNode(itemFullName.split("/", -1));
      } catch (Exception e) {
        Tools.handleException(e, "itemFullName: " + itemFullName, false);
        node = null;
      }
      if (node != null) {
        // With mAllowUpdateNumbers off every count is 0, and 0 total equal to 0 suspended makes
        // the row count as faded below.
        nTotal = this.mAllowUpdateNumbers ? node.getnTotal(null) : 0;
        nCommitted = this.mAllowUpdateNumbers ? node.getnCommitted(null) : 0;
        nSuspended = this.mAllowUpdateNumbers ? node.getnSuspended(null) : 0;
        nToReview = this.mAllowUpdateNumbers ? node.getnToReview(null) : 0;
        nToStudy = this.mAllowUpdateNumbers ? node.getnToStudy(null) : 0;
        nDelayed = this.mAllowUpdateNumbers ? node.getnDelayed(null) : 0;
        nToAwake = this.mAllowUpdateNumbers ? node.getnToAwake(null) : 0;
        // Example: 50 cards with 5 suspended give 45 committable; the completion marker is added
        // when 45 are committed.
        nToRecall = nToReview + nToStudy;
        nCommittable = nTotal - nSuspended;
        // Search matches are marked in the name first; curly icon codes are expanded only when
        // marking added no size-changing span, and the result is copied into a fresh builder.
        SpannableStringBuilder ssb = Tools.addRegExMarks(node.getName(), sPattern);
        if (ssb.getSpans(0, ssb.length(), MetricAffectingSpan.class).length == 0) {
          ssb = Tools.addIconsCurly(mItemListPage, ssb, 1);
          ssb = new SpannableStringBuilder(ssb);
        }
        // Built once per adapter: 1.3 times the button size for font sizes above 19 or non-expert
        // mode, 0.8 times for 17 and below, otherwise the decoded image itself.
        if (mEmptyBmp == null) {
          mEmptyBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_empty);
          if (Settings.sItemListFontSize > 19 || Settings.notExpertMode) {
            mEmptyBmp = Bitmap.createBitmap(mEmptyBmp.getWidth() * 13 / 10, mEmptyBmp.getHeight() * 13 / 10, Bitmap.Config.ARGB_8888);
          } else if (Settings.sItemListFontSize <= 17) {
            mEmptyBmp = Bitmap.createBitmap(mEmptyBmp.getWidth() * 8 / 10, mEmptyBmp.getHeight() * 8 / 10, Bitmap.Config.ARGB_8888);
          }
        }
        if (_ItemListPage.sStackIcons != 1) {
        }
        // Stacks with a library version above 0 may get a re-upload marker when a version step
        // exists and the last transfer date is negative, and an update marker when that date
        // exceeds 100000.
        int versionL = node.getVersionLibrary();
        if (versionL <= 0) {
          // keep icon in default status            
        } else if (node.hasVersionStep()) {
          if (node.mLastUpDownloadDate < 0) {
            Bitmap glassIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_reupload_small);
            ssb.append(" ");
            ssb.setSpan(new ImageSpan(context, glassIcon), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        if (versionL <= 0) {
          // keep
        } else if (node.mLastUpDownloadDate > 100000) {
          Bitmap glassIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_update_small);
          ssb.append(" ");
          ssb.setSpan(new ImageSpan(context, glassIcon), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Each marker is appended as a space carrying an ImageSpan so it flows with the text.
        if ((nTotal > 0) && (nCommitted == nCommittable)) {
          if (_ItemListPage.sStackIcons == 2 && !_ItemListPage.mInEditMode) {
            ssb.append(" ");
            ssb.setSpan(new ImageSpan(context, R.drawable.ic_status_stack_active), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        vh.mTextView[1].setText(ssb);
        if (node.getName().equals(sStackNameToAccent)) {
          sStackToAccent = vh.mTextView[1];
        }
        // set text for right column view ...
        if (!mShowTotal && !isSelected && !sNumberMode && (!Settings.isExpertMode || !_ItemListPage.mInEditMode) && mGroupMode != 7) {
          vh.mText34Group.setVisibility(View.GONE);
          try {
            vh.mTextView[3].setSingleLine(true);
          } catch (Exception e) {
            Tools.handleException(e);
          }
        } else if (!Settings.notExpertMode && !sNumberMode) {
          vh.mText34Group.setVisibility(View.VISIBLE);
          vh.mTextView[3].setVisibility(View.VISIBLE);
          // Example: 47 committable and 3 suspended show 47 with a smaller grey 3 below; without
          // suspended cards only the total is shown on one line.
          if (nSuspended > 0 || mGroupMode == 7) {
            SpannableStringBuilder ss = new SpannableStringBuilder();
            ss.append(String.valueOf(nCommittable));
            int len = ss.length();
            ss.append("\n").append(String.valueOf(nSuspended));
            int color = Color.rgb(130, 130, 130);
            ss.setSpan(new ForegroundColorSpan(color), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.85f), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.mTextView[3].setText(ss);
            vh.mTextView[3].setSingleLine(false);
          } else {
            vh.mTextView[3].setText(String.valueOf(nTotal));
            vh.mTextView[3].setSingleLine(true);
          }
        } else {
          // Lines are committed (green), due for recall plus delayed (yellow), to awake (light
          // grey) and, when present, suspended (grey); the whole block is drawn at 85 percent
          // size.
          SpannableStringBuilder ss = new SpannableStringBuilder();
          int len = ss.length();
          ss.append(String.valueOf(nCommitted)).append("\n");
          int color = Color.GREEN;
          ss.setSpan(new ForegroundColorSpan(color), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          len = ss.length();
          ss.append(String.valueOf(nToRecall + nDelayed)).append("\n");
          ss.setSpan(new ForegroundColorSpan(Color.YELLOW), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          len = ss.length();
          ss.append(String.valueOf(nToAwake));
          ss.setSpan(new ForegroundColorSpan(Color.rgb(180, 180, 180)), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          if (nSuspended > 0) {
            len = ss.length();
            ss.append("\n").append(String.valueOf(nSuspended));
            int color2 = Color.rgb(130, 130, 130);
            ss.setSpan(new ForegroundColorSpan(color2), len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          ss.setSpan(new RelativeSizeSpan(0.85f), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          vh.mText34Group.setVisibility(View.VISIBLE);
          vh.mTextView[3].setVisibility(View.VISIBLE);
          vh.mTextView[3].setText(ss);
          vh.mTextView[3].setSingleLine(false);

        }
        // consistency check of the counts
        if (Settings.notExpertMode) {
          nCommitted = nTotal - nToAwake - nSuspended;
          sForceRecount |= this.mAllowUpdateNumbers && nToAwake > nTotal;
        } else {
          sForceRecount |= this.mAllowUpdateNumbers && nCommitted > nCommittable;
        }
        // Review summary on the second line, for example Review: 3, Study: 2, with empty parts
        // left out; otherwise the line is cleared and hidden.
        if ((nToRecall + nDelayed > 0) && Settings.isExpertMode && (Settings.sLearningModel == 1) && Settings.isExpertMode && !_ItemListPage.mInEditMode) {
          SpannableStringBuilder ss = new SpannableStringBuilder();
          if (nToReview > 0) {
            ss.append("Review: ").append(String.valueOf(nToReview));
          }
          if (nToStudy > 0) {
            if (ss.length() > 0) {
              ss.append(", ");
            }
            ss.append("Study: ").append(String.valueOf(nToStudy));
          }
          if (nDelayed > 0) {
            if (ss.length() > 0) {
              ss.append(", ");
            }
            ss.append("Delayed: ").append(String.valueOf(nDelayed));
          }
          ss.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          vh.mTextView[1].setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          vh.mTextView[2].setText(ss);
          vh.mTextView[2].setVisibility(View.VISIBLE);
        } else {
          vh.mTextView[2].setText("");
          vh.mTextView[2].setVisibility(View.GONE);
        }
        // In stack search mode the second line shows the path without its first segment, with
        // middle segments elided: Top/A/B/C/D becomes A/.../D, while Top/A/B becomes A/B.
        if (this.mItemListPage.mCardListMode == 10) {
          String ts = node.getPath();
          int idxFl1 = ts.indexOf("/");
          if (idxFl1 > 0) {
            ts = ts.substring(idxFl1 + 1);
            idxFl1 = ts.indexOf("/");
          }
          int idxFlLast = ts.lastIndexOf("/");
          // shorten the middle part of the path
          if (idxFl1 > 0 && idxFl1 < idxFlLast - 2) {
            ts = ts.substring(0, idxFl1 + 1) + "..." + ts.substring(idxFlLast);
          }
          vh.mTextView[2].setText(!ts.isEmpty() ? "          " + ts : "");
          vh.mTextView[2].setVisibility(ts.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // set commit image - simply replace the old one
        if (_ItemListPage.sStackIcons == 2) {
          vh.mCommitImage.setImageResource(0);
        } else {
          Tools.addStackIcon(mItemListPage, vh.mCommitImage, node, nCommittable, nCommitted,
              (_ItemListPage.mInEditMode || (Settings.sLearningModel == 1 && Settings.isExpertMode)) ? 0
                  : (2 != _ItemListPage.sStackIcons ? nToReview + nToStudy : 0));
        }

        if (Settings.isExpertMode) {
          // The theme colour is drawn only when the theme colour map has an entry for the node.
          Integer color = _ItemListPage.sThemeColorValues.get(node.getThemeColor());
          if (color != null) {
            setColorWithFrame(vh.mFamilyColor, color);
          }
        } else {
          vh.mFamilyColor.setVisibility(View.GONE);
        }
        // The auto status icon sits to the right of the title; rows that are selected, in edit
        // mode, in number mode or in group mode 7 get none.
        if (!isSelected && !_ItemListPage.mInEditMode && this.mShowAuto && !sNumberMode && mGroupMode != 7) {
          int autoStatus = mShowAuto ? node.getAutoStatus() : 5;
          if (autoStatus != 5) {
            Bitmap bmp = Tools.getAutoDrawable(context, autoStatus, false, mItemListPage.mIsTopNode, false, Settings.notExpertMode);
            if (bmp != null) {
              vh.mTextView[1].setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(context.getResources(), bmp), null);
            }
          } else {
            if (mAutoDrawableNeutral == null) {
              Bitmap bmp = Tools.getAutoDrawable(context, autoStatus, false, mItemListPage.mIsTopNode, true, Settings.notExpertMode);
              if (bmp != null) {
                mAutoDrawableNeutral = new BitmapDrawable(context.getResources(), bmp);
              }
            }
            if (mAutoDrawableNeutral != null) {
              vh.mTextView[1].setCompoundDrawablesWithIntrinsicBounds(null, null, mAutoDrawableNeutral, null);
            }
          }
        } else {
          vh.mTextView[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
      } else {

        vh.mTextView[1].setText("undef");
        vh.mFamilyColor.setVisibility(View.GONE);
      }
      // A stack counts as faded when all of its cards are suspended.
      isFaded = nTotal == nSuspended;
    } else {

      // Flags in isInStudy: bit 0x200 marks the card and 0x400 hides it; dayCommitted below -1
      // fades it. The card is due when dayNextReview is positive and not after today.
      isInStudy = cursor.getInt(mColIdx[5]);
      currInt = cursor.getInt(currIntIdx);
      dayCommitted = cursor.getInt(dayCommittedIdx);
      dayNextReview = cursor.getInt(dayNextReviewIdx);
      dayLastReview = cursor.getInt(dayLastReviewIdx);

      // make icon
      boolean isMarked = (isInStudy & 0x200) != 0;
      isFaded = (dayCommitted < -1);
      boolean isHidden = (isInStudy & 0x400) != 0;
      Tools.addCardIcon(mItemListPage, vh.mCommitImage, (dayNextReview <= todayAsDay && dayNextReview > 0), isMarked, isFaded || isHidden, isInStudy, currInt,
          Settings.isExpertMode ? sLearningModel : 0);
      String str;
      // In card search mode both preview lines wrap and get their matches marked; the chosen
      // search fields not shown there go to view 5, one per line, and only if they contain a
      // match.
      if (mInCardSearchMode) {
        for (int i = 1; i < 3; i++) {
          vh.mTextView[i].setSingleLine(false);
          str = cursor.getString(mColIdx[i]);
          if (mSearchShowMatch[mColIdx[i] - 1] && sPattern != null) {
            // Search mode 6 strips what sSearchIgnoreMatcher matches before marking; if that
            // throws, the unstripped text is marked.
            if (Settings.sSearchMode == 6 && sSearchIgnoreMatcher != null) {
              sSearchIgnoreMatcher.reset(str);
              try {
                str = sSearchIgnoreMatcher.replaceAll("");
              } catch (Exception e) {
                Tools.logProg("str: " + str);
                Tools.logProg("sSearchIgnore: " + sSearchIgnoreMatcher.pattern().pattern());
                Tools.handleException(e);
              }
            }
            vh.mTextView[i].setText(Tools.addRegExMarks(str, sPattern));
          } else {
            vh.mTextView[i].setText(str);
          }
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 15; i < mColIdx.length; i++) {
          if (mSearchShowIn3rd[i] && mSearchShowMatch[i] && sPattern != null) {
            SpannableStringBuilder ssb = Tools.addRegExMarks(cursor.getString(mColIdx[i]), sPattern);
            // only fields containing a match
            if (ssb.getSpans(0, ssb.length(), BackgroundColorSpan.class).length > 0) {
              sb.append(ssb).append("\n");
            }
          }
        }
        if (sb.length() > 0) {
          try {
            vh.mTextView[5].setText(sb);
          } catch (Exception e) {
            Tools.handleException(e);
            // If setting the styled text fails, the plain text without its trailing newline is
            // shown instead.
            str = sb.toString();
            vh.mTextView[5].setText(str.substring(0, str.length() - 1));
          }
          vh.mTextView[5].setVisibility(View.VISIBLE);
        } else {
          vh.mTextView[5].setVisibility(View.GONE);
        }
      } else {

        SpannableStringBuilder s = new SpannableStringBuilder();
        for (int i = 1; i <= 2; i++) {
          str = cursor.getString(mColIdx[i]);
          // Text tagged [html] is shown raw without the tag. Other text with closing tags or
          // entities is converted from HTML only when preview formatting is on and it has no
          // change marks.
          boolean isHtmlTagged = str.startsWith("[html]");
          boolean isChangeTagged = Tools.hasChangeMarks(str);
          try {
            if (Settings.sPreviewFormat &&
            ((str.contains("</") || str.contains("&")) && !isHtmlTagged && !isChangeTagged)) {
              str = Tools.replaceRGBTags(str, 1, false);
              s = new SpannableStringBuilder(Tools.convertHtmlIntoSpans(context, str, 0));
            } else {
              s = isHtmlTagged ? new SpannableStringBuilder(str.substring("[html]".length())) : new SpannableStringBuilder(str);
            }
          
            // Media, images, annotations, links and web icons are added as spans sized to the line
            // height of the view; any failure replaces the line with a placeholder.
            int lineHeight = vh.mTextView[i].getLineHeight();
            Tools.addAudioVideoPath(context, s, vh.mTextView[i], lineHeight);
            Tools.addPreviewImages(s, vh.mTextView[i], sParentNode, 0, -1, 0, 50, true);
            Tools.addPreviewAnnotations(s, vh.mTextView[i], sParentNode, -1, 50, true, false, false, true, 0, null);
            Tools.addPreviewLinks(context, s, true);
            Tools.addWwwAndDriveIcon(mItemListPage, s, lineHeight);
          } catch (Exception e) {
            Tools.logProg("String: " + str);
            Tools.handleException(e);
            str = "<invalid> (tell developer about it)";
            s = new SpannableStringBuilder(str);
          }
          // Change-marked text gets <ins> ranges underlined and <del> ranges struck through. The
          // string is read again between the passes because addSpans deletes the tags from s, so
          // its positions must come from the current text.
          if (isChangeTagged) {
            String y = "";
            try {
              y = s.toString();
              addSpans(y, s, "<ins>", "</ins>", new UnderlineSpan());
              str = s.toString();
              addSpans(str, s, "<del>", "</del>", new StrikethroughSpan());
              str = s.toString();
            } catch (Exception e) {
              Tools.logProg("ts: " + y);
              Tools.logProg("sb: " + s.toString());
              Tools.handleException(e);
              str = y;
            }
          }
          try {
            // Previews are cut at 100 characters in portrait or 200 in landscape, but media
            // references and advanced text blocks count as 20 characters each when deciding.
            // Example: 150 characters in portrait holding an 80-character media path measure 90,
            // so nothing is cut; only text still too long after both replacements is cut and given
            // an ellipsis.
            int maxLength = Tools.sIsPortrait ? 100 : 200;
            if (s.length() > maxLength) {
              String ts = s.toString();
              ts = Constants.MEDIA_PATTERN.matcher(ts).replaceAll("12345678901234567890");
              if (ts.length() > maxLength) {
                // ignore advanced text blocks in the length
                ts = Constants.ANY_ADV_TEXT_BLOCK.matcher(ts).replaceAll("12345678901234567890");
                if (ts.length() > maxLength) {
                  s.delete(maxLength, s.length()).append("...");
                }
              }
            }
            vh.mTextView[i].setText(s);
            vh.mTextView[i].setSingleLine(true);
          } catch (Exception e) {
            vh.mTextView[i].setText(str);
            Tools.logProg("ItemListItem: " + str);
            Tools.handleException(e);
          }
        } // end of preview lines
      }

      // With only links enabled the peer id is ignored; non-expert mode and cards without bonds or
      // peer hide view 6.
      if (mShowFamilyColorAndLinks || mShowLinks) {
        String linkIds = cursor.getString(linkIdIdx);
        long peerId = cursor.getLong(mColIdx[7]);
        if (!mShowFamilyColorAndLinks && mShowLinks) {
          peerId = 0;
        }
        if ((!linkIds.equals("") || peerId != 0) && !Settings.notExpertMode) {
          SpannableStringBuilder ssb = new SpannableStringBuilder();
          SQLiteDatabase db = _ItemListPage.sDatabase.getReadableDatabase();
          try {
            // A leading comma is dropped so the IN list starts with an id; the case is still
            // logged through the exception handler.
            if (linkIds.startsWith(",")) {
              linkIds = linkIds.substring(1);
              throw new SQLException("Link definition corrupted");
            }
          } catch (SQLException e) {
            Tools.logProg("Card with: " + cursor.getString(mColIdx[1]) + ", " + cursor.getString(mColIdx[2]));
            Tools.handleException(e);
          }
          Cursor c2 = null;
          try {
            // get the bonds of the card
            c2 = db.query("Bond", new String[] {"Id", "Type", "BondedTo"}, "Id IN (" + linkIds + ")", null, null, null, null);
            // The walk starts after the last row and goes backwards, and each bond is inserted at
            // the front, so the final text lists bonds in query order.
            c2.moveToPosition(c2.getCount());
            Cursor c3 = null;
            String uniqueId = "";
            try {
              // The UniqueId of the card tells whether it is the first entry in the BondedTo list
              // of a bond.
              c3 = db.query("FlashCards", new String[] {"UniqueId"}, "_id = " + cardId, null, null, null, null);
              if (c3.moveToNext()) {
                uniqueId = c3.getString(0);
              }
            } catch (Exception e) {
              Tools.handleException(e);
            } finally {
              if (c3 != null) {
                c3.close();
              }
            }
            while (c2.moveToPrevious()) {
              long id = c2.getLong(0);
              String type = c2.getString(1);
              String[] bondedTo = c2.getString(2).split(",");
              try {
                if (type == null) {
                  throw new Exception("LinkType not found");
                }
              } catch (Exception e) {
                Tools.logProg("Card with: " + cursor.getString(mColIdx[1]) + ", " + cursor.getString(mColIdx[2]));
                Tools.handleException(e);
                type = "?";
              }
              // Each bond becomes two spaces, its type and a space. A colour derived from the bond
              // id backs characters 1 to 3, so one bond shows the same colour on every card; a
              // superscript one and an underline mark the card listed first in BondedTo.
              ssb.insert(0, "\u00A0").insert(0, type).insert(0, "\u00A0\u00A0");
              ssb.setSpan(new BackgroundColorSpan((((int) id) & 0x7f7f7f) - 14671840), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              if (bondedTo[0].equals(uniqueId)) {
                ssb.insert(3, "\u00B9");
                ssb.setSpan(new UnderlineSpan(), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            } // foreach c2
          } catch (Exception e) {
            Tools.handleException(context, null, e);
          } finally {
            if (c2 != null) {
              c2.close();
            }
          }

          // A family marker of four spaces in the colour from genFamilyColor(peerId) is added when
          // sDatabase.queryCursorHasTwo returns true for this PeerId.
          if ((peerId != 0) && _ItemListPage.sDatabase.queryCursorHasTwo("PeerId = " + peerId)) {
            ssb.insert(0, "\u00A0\u00A0\u00A0\u00A0");
            int color = Tools.genFamilyColor(peerId);
            ssb.setSpan(new BackgroundColorSpan(color), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          if (ssb.length() > 0) {
            // The marker list is prefixed with a bond icon as an image span over its first
            // character, and is right-aligned.
            ssb.insert(0, "\u00A0:");
            ssb.setSpan(new ImageSpan(context, R.drawable.ic_bond_marker), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.mTextView[6].setText(ssb);
            vh.mTextView[6].setVisibility(View.VISIBLE);
            vh.mTextView[6].setGravity(Gravity.RIGHT);
          } else {
            vh.mTextView[6].setVisibility(View.GONE);
          }
        } else {
          vh.mTextView[6].setVisibility(View.GONE);
        }
      } else {
        vh.mTextView[6].setGravity(Gravity.LEFT);
      }
      vh.mFamilyColor.setVisibility(View.GONE);
      // Bookmarked cards show the marked icon in the multi image.
      if ((_ItemListPage.mBookmarkedSet != null) && _ItemListPage.mBookmarkedSet.contains(cardId)) {
        vh.mMultiImage.setImageResource(R.drawable.ic_flash_marked);
        vh.mMultiImage.setVisibility(View.VISIBLE);
      } else {
        vh.mMultiImage.setVisibility(View.GONE);
      }
      // Columns 3 and 4 are formatted by the display type chosen in the constructor.
      if (mNumTextViews > 2) {
        CharSequence text = "";
        for (int i = 3; i < 5; i++) {
          switch (mDispType[i]) {
          case 9:
            // Drill status is packed: bits 0-2 the status, bits 3-5 a level shown in debug mode,
            // and from bit 14 a time value divided by 60 and reduced by getTime() times 1440. The
            // last debug value comes from bits 6-8 of isInStudy. Times down to -99 show as minutes
            // and lower ones as whole hours; -150 shows -2 h.
            int studyStatus = cursor.getInt(mColIdx[i]);
            int status = studyStatus & 7;
            int dimLevel = studyStatus >> 3 & 7;
            int gameStatus = this.isInStudy >> 6 & 7;
            int min = (studyStatus >>> 14) / 60 - (int) (CardDatabase.getTime() * (24 * 60));
            String time = min > -100 ? min + "min" : (min / 60) + " h";
            switch (status) {
            case 0:
              text = "not in Study";
              break;
            case 1:
              text = "Final";
              break;
            case 2:
              text = "Delay 3: " + time;
              break;
            case 3:
              text = "Delay 2: " + time;
              break;
            case 4:
              text = "Delay 1: " + time;
              break;
            case 5:
              text = "Undelayed";
              break;
            case 6:
              text = "Forgot: " + time;
              break;
            case 7:
              text = "Delay: 1 Day";
              break;
            }
            if (status != 0 && Settings.sDebugMode) {
              text = new StringBuilder(text).append("\nPS:").append(dimLevel).toString();
              text = new StringBuilder(text).append("\nCP:").append(gameStatus).toString();
            }
            break;
          case 7:
            // Negative percentages and intervals show N/A.
            text = (cursor.getInt(mColIdx[i]) >= 0) ? cursor.getString(mColIdx[i]) + "%" : "N/A";
            break;
          case 8:
            int count = cursor.getInt(mColIdx[i]);
            text = (count >= 0) ? cursor.getString(mColIdx[i]) : "N/A";
            break;
          case 3:
            text = mItemListPage.getString(cursor.getInt(mColIdx[i]) > 0 ? R.string.yes : R.string.no);
            break;

          case 1:
            // In debug mode small day values, with absolute value under 5, are shown as numbers
            // instead of dates.
            if (Settings.sDebugMode && Math.abs(cursor.getInt(mColIdx[i])) < 5) {
              text = String.valueOf(cursor.getInt(mColIdx[i]));
            } else {
              text = Card.toDateString(cursor.getDouble(mColIdx[i]));
            }
            break;
          case 6:
            // Grades shift by one and clamp at 0: -1 and lower use index 0, and grade 3 uses index
            // 4.
            int index = Math.max(0, cursor.getInt(mColIdx[i]) + 1);
            text = Tools.enrichHtmlText(this.mItemListPage, mGradeStrings[index], false);
            break;
          case 10:
            // A stored -1 picks Inherited at index 0.
            text = mAnswerModeValues[cursor.getInt(mColIdx[i]) + 1];
            break;
          case 11:
            // A negative level is inherited from the stack. With a known node level the inherited
            // icon for that level is shown, otherwise the word Inherited; the icon is dimmed for
            // faded cards.
            int challengeLevel = cursor.getInt(mColIdx[i]);
            boolean isInherited = challengeLevel < 0;
            // without a known level of the node, inherited levels are shown as text 
            if (isInherited && mLearningLevelNode < 0) {
              text = "Inherited";
            } else {
              if (isInherited) {
                challengeLevel = mLearningLevelNode;
              }
              SpannableStringBuilder ssb = new SpannableStringBuilder(" ");
              int resId = isInherited ? mLearnginLevelInheritedIds[Card.getLearningLevelIdx(challengeLevel)] : mLearningLevelIds[Card.getLearningLevelIdx(challengeLevel)];
              Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
              if (isFaded) {
                bmp = Tools.dimStronglyBitmap(bmp);
              }
              ssb.setSpan(new ImageSpan(context, bmp, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              text = ssb;
            }
            break;
          default:
            String fieldText = cursor.getString(mColIdx[i]);
            // Plain fields over 40 characters are broken into lines: over 60 into thirds, so 90
            // characters split after 30 and 60, and 41 to 60 into halves, so 50 split after 25.
            int maxStrLen = 40;
            int textLength = fieldText.length();
            if (textLength > maxStrLen) {
              if (textLength > 3 * maxStrLen / 2) {
                int thirdLength = textLength / 3;
                int twoThirdsLength = textLength * 2 / 3;
                fieldText = fieldText.substring(0, thirdLength) + "\n" + fieldText.substring(thirdLength, twoThirdsLength) + "\n" + fieldText.substring(twoThirdsLength);
              } else {
                int halfLength = textLength / 2; // linebreak
                fieldText = fieldText.substring(0, halfLength) + "\n" + fieldText.substring(halfLength);
              }
            }
            text = Tools.addIconsCurly(this.mItemListPage, fieldText, 0);
          }
          // set the text field texts
          vh.mTextView[i].setText(text);
        } // end setting text3+
      }
      // In non-expert number mode the current interval is shown: 5 gives 5 days, 1 gives 1 day,
      // lower values give new for cards in study and - otherwise.
      if (Settings.notExpertMode && mNumTextViews <= 2 && sNumberMode) {
        vh.mText34Group.setVisibility(View.VISIBLE);
        vh.mTextView[3].setVisibility(View.VISIBLE);
        String text2 = currInt > 1 ? "" + currInt + " days" : currInt == 1 ? "1 day" : (isInStudy != 0) ? "new" : "-";
        vh.mTextView[3].setText(text2);
      }

    }

    int backgroundColor;
    // Selection colour is dark blue when Settings.sIsMatScheme is set or selection colour mode is
    // 1, translucent cyan otherwise, and the bar colour for modes above 1.
    if (Settings.sIsMatScheme || Settings.sSelectionModeColors == 1) {
      backgroundColor = Color.argb(255, 13, 73, 161);
    } else {
      backgroundColor = Color.argb(0xA9, 8, 192, 255); // transparent cyan
    }
    if (Settings.sSelectionModeColors > 1) {
      backgroundColor = Tools.sBarColorBg;
    }

    int bgColor = Color.argb(0, 0, 0, 0);
    // Similarity icons show only in list mode 7, for cards whose level index is below 5; other
    // rows clear the icon.
    if (CardTopNode.sIdxLevelMap != null) {
      Integer cardLevelIdx = CardTopNode.sIdxLevelMap.get(cardId);
      if (cardLevelIdx != null && cardLevelIdx < 5 && sCardListMode == 7) {
        vh.mSimilarView.setVisibility(View.VISIBLE);
        if (sIsFamiliarCards) {
          vh.mSimilarView.setImageResource(FAMILIAR_IDS[cardLevelIdx]);
        } else {
          vh.mSimilarView.setImageResource(SIMILAR_IDS[cardLevelIdx]);
        }
      } else {
        vh.mSimilarView.setImageResource(0);
      }

    }

    // The highlighted card and its connected cards are tinted first. Grouping then overrides that
    // tint (odd groups light, even groups none), and a highlight set overrides again by node path.
    // Grouping and highlighting also brighten the selection colour of the lighter rows.
    if (mItemListPage.mHighlightedCardIdx >= 0) {
      if (cardId == mItemListPage.mHighlightedCardIdx) {
        bgColor = Color.argb(60, 0, 200, 50);
      } else if (mItemListPage.mConnectedCardIdxs.contains(cardId)) {
        bgColor = cursorPos % 2 != 1 ? Color.argb(25, 70, 200, 0) : Color.argb(25, 70, 200, 0);
      }
    }
    if (mItemListPage.mGroupIdx != null) {
      int l1 = 0;
      if (mItemListPage.mSimilarCardIdxs != null) {
        l1 = mItemListPage.mSimilarCardIdxs.length;
      }
      if (mItemListPage.mGroupIdx[cursorPos] % 2 == 1) {
        bgColor = Color.argb(mItemListPage.mSelectionMode > 0 ? 60 : 35, 255, 255, 255);
        backgroundColor = Tools.brightenColor(backgroundColor);
      } else {
        bgColor = 0;
      }
    }
    if (mItemListPage.mHighlightSet != null) {
      if (isNode && node != null && mItemListPage.mHighlightSet.contains(node.getPath())) {
        bgColor = Tools.sCardListExtraBg;
        backgroundColor = Tools.brightenColor(backgroundColor);
      } else {
        bgColor = 0;
      }

    }
    // The selection reference row uses a drawable and selected rows the selection colour. Any tint
    // or active grouping applies bgColor, even when 0, so no alternate striping appears; otherwise
    // odd card rows get the extra background.
    if (cursorPos == _ItemListPage.sSelectionRefPos) {
      if (isSelected) {
        v.setBackgroundResource(R.drawable.bg_ref_selected);
      } else {
        v.setBackgroundResource(R.drawable.bg_ref_unselected);
      }
    } else if (isSelected) {
      v.setBackgroundColor(backgroundColor);
    } else if (bgColor != 0 || mItemListPage.mGroupIdx != null) {
      // if there are similar cards, ensure that bg get not an alternate color
      v.setBackgroundColor(bgColor);
    } else {
      int pageColor = Tools.sPageColors[5];
      v.setBackgroundColor(cursorPos % 2 == 1 && !isNode ? Tools.sCardListExtraBg : bgColor);
    }

    // Fading keeps the colour but masks its alpha down to at most 0xa0.
    int textColor = Tools.sListTextColor;
    if (isFaded) {
      textColor &= 0xa0ffffff;
    }

    // Text colours are rewritten only when the fade state differs from what the recycled view last
    // showed.
    if (vh.mIsFade != isFaded) {
      for (int i = vh.mTextView.length - 1; i >= 0; i--) {
        if (vh.mTextView[i] != null) {
          vh.mTextView[i].setTextColor(textColor);
        }
      }
      vh.mIsFade = isFaded;
    }
  }

  /**
   * Walks str from its last closing tag backwards. The nearest opening tag before each closing tag
   * bounds the range, which gets a copy of span, a dark background and 1.4 times size, and then
   * both tags are deleted from sb. Working from the end and deleting the closing tag first keeps
   * earlier positions in str valid for sb, so str must equal the text of sb on entry. Example:
   * a<ins>bc</ins> gives abc with bc styled.
   */
  private void addSpans(String str, SpannableStringBuilder sb, String tag1, String tag2, CharacterStyle span) {
    int posEndToDeleteFrom = str.lastIndexOf(tag2);
    while (posEndToDeleteFrom > 0) {
      int posStartMarked = str.lastIndexOf(tag1, posEndToDeleteFrom) + tag1.length();
      sb.setSpan(CharacterStyle.wrap(span), posStartMarked, posEndToDeleteFrom, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new BackgroundColorSpan(Color.rgb(50, 50, 80)), posStartMarked, posEndToDeleteFrom, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new RelativeSizeSpan(1.4f), posStartMarked, posEndToDeleteFrom, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.delete(posEndToDeleteFrom, posEndToDeleteFrom + tag2.length());
      sb.delete(posStartMarked - tag1.length(), posStartMarked);
      posEndToDeleteFrom = str.lastIndexOf(tag2, posEndToDeleteFrom - 1);
    }
  }

  // draws the family color with a black frame
  private void setColorWithFrame(ImageView view, int color) {
    // The colour is forced opaque and a one-pixel black stroke runs along the bitmap edge; sizes
    // of 1 or less leave the view unchanged.
    int width = familyColorWidth;
    int height = familyColorHeight;
    if (width > 1 && height > 1) {
      Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      c.drawColor(0xff000000 | color);
      Paint p = new Paint();
      p.setColor(Color.BLACK);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(0);
      c.drawRect(new Rect(0, 0, width - 1, height - 1), p);
      view.setImageBitmap(b);
    }
  }

  /**
   * Cached child views of one row plus two remembered states, mIsFade and mIsNode, that let
   * bindView skip work when a recycled view already matches. mTextView uses indices 1 to 6; index
   * 0 stays null.
   */
  static class ViewHolder {
    private ViewGroup mTopGroup;
    private ViewGroup mText34Group;
    private ImageView mMultiImage;
    private ImageView mCommitImage;
    private ImageView mSimilarView;
    private ImageView mFamilyColor;
    private TextView[] mTextView = new TextView[7];
    private boolean mIsFade = false;

    /**
     * Null until the first bind, then whether the view last showed a node row.
     */
    private Boolean mIsNode = null;
  }

  /** fields whose search matches are marked */
  private boolean[] mSearchShowMatch = new boolean[23];

}
