package com.SeldeVo.MemorionV2;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A node in a tree of card nodes. It holds theme, mapping, field and study settings plus cached
 * counts, and builds SQL filter fragments over the card table.
 */
public class CardNode {

  protected CardDatabase mDatabase;
  protected CardTopNode mTopNode;
  private final String TAG = "CardNode";
  public static final int NODE_VERSION = 54;

  //--- member variables ---
  private String mName = "";

  public boolean isSaved = false;
  protected int mNodeLevel = -1;
  protected ArrayList<CardNode> mNodes = new ArrayList<CardNode>();
  private CardNode mParent;
  private String mMergedNames = "";
  protected Boolean mIsWizOn = null;

  protected String mDescription = "";
  protected String mKeywords = "";
  protected String mAuthor = "";
  protected String mAuthorEmail = "";
  protected int mCreationDate = CardDatabase.getTodayAsDay();
  protected int mLastUpDownloadDate = 0;
  protected String mSource = "";
  protected String mThemeName = "";
  protected String mThemeColor = "";
  protected int mThemeScaling = -1;
  protected String mMappingName = "";
  protected ThemeElem mCustomTheme = null;
  protected MappingElem mCustomMapping = null;
  protected String mPrefix = "";
  protected int mWizMod = 0;
  protected int mAnswerMode = -1;
  protected int mExtraButtonFlags = -1;
  protected String mFeatures = "";
  protected String mLanguage1 = "";
  protected String mLanguage2 = "";
  protected String mLanguage3 = "";
  protected int mEnableAutoRead = -1;
  protected int mUseMP3s[] = null;
  protected int mNumFieldsToShow = -1;
  protected String mFieldNames[] = null;
  protected String mFieldStyles[] = null;
  protected String mStickyFields[] = null;
  protected String mSortConfig = "";
  protected String mOrderBy = "";
  protected long mFamilyStackId = 1;
  protected long mStackId = Card.randomLongNumber();
  protected int mUploadId = (int) Card.randomLongNumber();

  protected int versionLibrary = 0;
  protected int mVersionSteps = 0;
  protected int mRating = 0;
  protected String mReview = "";
  protected int mAuto = 0;
  protected String mImageSize = "";
  protected String mDataFolder = null;
  public boolean showFrontSide;
  public int lastListTopPos;

  protected int nToReview = -1;
  public static int sAutoRepeat = 1;
  public static boolean sIsPortrait = true;
  public static int sActivationIdx = 0;
  public int nReviewDurations;
  public int mReviewDurationSum;
  protected int nCommitted = -1;
  protected int nMatured = -1;
  protected int nEstablished = -1;
  protected int nSolid = -1;
  protected int nSuspended = -1;
  protected int nToStudy = -1;
  protected int nDelayed = -1;
  protected int nToAwake = -1;
  protected int nTotal = -1;
  protected int nStars = 0;

  protected int[] mAudioMap = null;
  protected String mReadingReplacements = null;

  protected Pattern[] mRRPatterns = null;
  protected ArrayList<Map<String, String>> mRRTokens = new ArrayList<Map<String, String>>();

  protected int mFirstIntervals = -1;
  protected int mDefaultDiff = -1;
  protected int mEasyBonus = -1;
  protected int mIntervalMod = -1;
  protected int mLearningLevel = -1;
  protected int mCombinedLL = -1;
  protected String mPlaySteps = null;
  protected int mCommitOrder = -1;
  protected int[] mDisplayMap = new int[]{6, 8, 8};
  protected int mHintField = -1;
  protected int mHintMode = -1;
  protected int mExtrasField = -1;
  protected int mExtrasMode = -1;

  protected int[][] hists = null;
  protected int[] histMins = null;
  protected int[] histMaxs = null;
  protected int[] histMeans = null;
  protected int[] histMedians = null;
  protected long[] histSums = null;
  protected int[] histCounts = null;
  protected int histUncommitted = 0;
  protected int histSuspended = 0;

  public boolean mSelected;
  protected boolean mNotCompleted = true;
  protected int sumInterval = -1;

  protected String[] tags = new String[0];

  public StringBuilder mHiddenIdxExtracts;
  public StringBuilder mDoubletIdxExtracts;

  private String[] mNodeNames = null;

  protected boolean mIsChildOfTopNode;

  private String mThemeParts[] = null;
  public String mMappingFields[] = null;
  public Boolean hasCond = null;
  public int mRecallRate = -1;
  public int mDifficulty = -1;
  private String templateStyle = "";
  private String templateFront = "";
  private String templateBack = "";
  private String templateMultipleChoice = "";
  public long mLastChangeTime = 0;
  public int nChanged = 0;
  public int mShowSuspendMode = 0;

  /** SQL'Elements for checking conditions or selections */
  private static final boolean SHOW_NODE_SAVE = true;

  public static String NODE_FILTER = "Node LIKE ";
  protected final String YESTERDAYS_STUDIES_SHIFTED_TO_NEXT_DAY = "(InDrill < 0 OR InDrill > 1415577600)";
  protected final String YESTERDAYS_UNFINISHED_STUDIES = "(InDrill >= 16384)";
  /**
   * This is an instance field, so the day is read when the node is constructed. A node kept past
   * midnight still filters against the earlier day.
   */
  protected final String AND_CRAMMABLE = " AND DayCommmited >= -1 AND InDrill = 0 AND (DayNextReview = -1 OR DayNextReview > " + CardDatabase.getTodayAsDay() + ")";
  protected final String AND_TO_BE_COMMITTED = " AND DayCommmited = -1";
  public final String AND_TO_RELEASE = " AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )";
  protected final String AND_MATURE = " AND CurrInt >= 20";
  protected final String AND_ESTABLISHED = " AND CurrInt >= 100";
  protected final String AND_SOLID = " AND CurrInt > 500";
  public static final String AND_COMMITTED = " AND DayCommmited > 0";
  public static final String AND_TO_AWAKE = " AND (DayCommmited = -1 AND InDrill = 0)";
  /**
   * Crammed and newly activated cards differ only in bit 512 of InDrill: crammed needs it set,
   * newly activated needs it clear.
   */
  public static final String AND_CRAMMED = " AND DayCommmited >= -1 AND (InDrill & 512) <> 0";
  public static final String AND_IS_NEWLY_ACTIVATED = " AND DayCommmited = -1 AND (InDrill & 512) = 0";
  /**
   * Forgotten means committed with bit 512 of InDrill clear.
   */
  public static final String AND_IS_FORGOTTEN = AND_COMMITTED + " AND (InDrill & 512) = 0";
  public static final String AND_SUSPENDED = " AND DayCommmited < -1";
  public static final String AND_NOT_SUSPENDED = " AND DayCommmited >= -1";
  public static final String AND_HAS_LEARNING_LEVEL = " AND LearningLevel > 0";
  private final String AND_DAY_CREATED = "";
  private final String AND_DAY_COMMITTED = AND_COMMITTED;

  private final String MATH_DAY_COMMITTED = " min(DayCommmited)";
  public static final String MATH_DAY_CREATED = " min(DayCreated)";
  private final String MATH_AVERAGE_DIFFICULTY = " AVG(CurrDiff)";

  public CardNode() {
  }

  /**
   * Only a node without a parent (level 0) gets the default theme and field layout. Child nodes
   * keep the field initializer values.
   */
  public CardNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, Boolean isSaved) {
    initNode(db, topNode, parent, name, isChildOfTopNode, isSaved);
    if (mNodeLevel == 0) {
      initNode("DefaultTheme" + "\t" + "\t" + "100" + "\t" + "Basic 1" + "\u00bb" + "2" + "\t" + "4" + "\t" + "Question" + "\t" + "Answer" + "\t" + "Info1" + "\t" + "Info2" + "\t" + "Info3" + "\t" + "Info4" + "\t" + "Info5" + "\t" + "Info6" + "\t" + "ASC=Field1;NONE=Field2" + "\t" + "Field1 COLLATE NOCASE ASC");
    }
  }

  /**
   * Order matters: the tab-separated string is applied after the tree links, so its values replace
   * the creation date set by the first call.
   */
  public CardNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, String string, Boolean isSaved) {
    initNode(db, topNode, parent, name, isChildOfTopNode, isSaved);
    initNode(string);
  }

  @Override
  public String toString() {
    return mName;
  }

  public void initNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, Boolean saved) {
    this.mDatabase = db;
    this.mTopNode = topNode;
    this.mParent = parent;
    this.mName = name;
    this.mIsChildOfTopNode = isChildOfTopNode;

    this.isSaved = saved;

    // The level is derived from the parent, so the parent's level must already be set. For
    // example, a child of a level-0 node gets level 1.
    mNodeLevel = (parent == null) ? 0 : parent.mNodeLevel + 1;
    mCreationDate = CardDatabase.getTodayAsDay();
    mLastUpDownloadDate = 0;
  }

  private final int IDX_NAME = 0;
  private final int IDX_VALUE = 1;
  private final int IDX_PATH = 2;

  final String INVALID_EXCEL_CHARS = ":\\/?*[]#";

  public static String SUBPATH_NEWLINE = "\n   \u221F ";

  public void initNode(String string) {
    // Splits on tabs with limit -1, so trailing empty fields are kept and the positions stay
    // fixed. The string needs at least 8 fields when field 5 is "NULL", otherwise 15. Fewer fields
    // throw ArrayIndexOutOfBoundsException, and a non-numeric field 2 or 4 throws
    // NumberFormatException.
    final String[] fs = string.split("\t", -1);
    mMergedNames = "";
    mIsWizOn = null;

    mDescription = "";
    mKeywords = "";
    mAuthor = "";
    mAuthorEmail = "";
    // This resets the creation date that the other initNode set to today. The second constructor
    // therefore ends with a creation date of 0.
    mCreationDate = 0;
    mLastUpDownloadDate = 0;
    mSource = "";

    setThemeName(fs[IDX_NAME]);
    mThemeColor = fs[IDX_VALUE];
    mThemeScaling = Integer.parseInt(fs[IDX_PATH]);
    setMappingName(fs[3]);
    mCustomTheme = null;
    mCustomMapping = null;

    // Layout: 0 theme name, 1 color, 2 scaling, 3 mapping name, 4 fields to show, then either
    // "NULL" or eight field names, then sort config and order-by. For the default string in the
    // first constructor, fields 5..12 are the names, field 13 is "ASC=Field1;NONE=Field2" and
    // field 14 is the ORDER BY clause.
    int i = 5;
    mNumFieldsToShow = Integer.parseInt(fs[4]);
    // The literal "NULL" stands for no field names and takes one slot instead of eight. Sort
    // config then sits at index 6 and order-by at 7.
    if (fs[5].equals("NULL")) {
      mFieldNames = null;
      i = 6;
    } else {
      mFieldNames = new String[8];
      // Both i and f advance, so i ends at 13 and points at the sort config.
      for (int f = 0; f < 8; i++, f++)
        mFieldNames[f] = fs[i];
    }

    mStickyFields = null;
    mPrefix = "";
    mWizMod = 0;
    mAnswerMode = -1;
    mExtraButtonFlags = -1;
    mSortConfig = fs[i];
    mOrderBy = fs[i + 1];
    // Both stack ids become 0 here, while the field initializers give mStackId a random value.
    mFamilyStackId = 0;
    mStackId = 0;
    // The cast keeps only the low 32 bits of the random long.
    mUploadId = (int) Card.randomLongNumber();
    versionLibrary = 0;
    mVersionSteps = 0;
    mRating = 0;
    mReview = "";
    mFeatures = "";
    mLanguage1 = "";
    mLanguage2 = "";
    mLanguage3 = "";
    mEnableAutoRead = -1;
    mUseMP3s = null;
    mAuto = 0;
    mImageSize = "";
    mDataFolder = null;

    showFrontSide = true;
    lastListTopPos = -1;
    nToReview = -1;
    nCommitted = -1;
    nMatured = -1;
    nEstablished = -1;
    nSolid = -1;
    nSuspended = -1;
    nToStudy = -1;
    nDelayed = -1;
    nToAwake = -1;
    nTotal = -1;
    nStars = 0;

    mFirstIntervals = -1;
    mDefaultDiff = -1;
    mEasyBonus = -1;
    mIntervalMod = -1;
    mLearningLevel = -1;
    mCombinedLL = -1;
    mPlaySteps = null;
    mCommitOrder = -1;
    mAudioMap = null;
    mReadingReplacements = null;
    mHintField = -1;
    mHintMode = -1;
    mExtrasField = -1;
    mExtrasMode = -1;

    resetIsSaved(null);

    mLastChangeTime = 0;
    nChanged = 0;
  }

}
