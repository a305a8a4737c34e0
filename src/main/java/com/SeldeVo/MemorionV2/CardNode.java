/*
 * Models one node of a card-stack tree: its configuration, cached card counters, statistics
 * histograms and children. The cards themselves are FlashCards rows keyed by ItemPath, the
 * slash-joined path that getFullName builds. Configuration fields hold an inherit marker (empty
 * string, -1, null or the text "null") that each getter resolves through mParent. Counters use -1
 * to mean recount this node's own path and -2 to mean recount the subtree with one grouped query.
 * Setters end in resetIsSaved, which clears isSaved and flags the shared top node, so
 * saveToNodeDatabase rewrites only changed rows. generateSaveString and analyseSavedString form
 * one matched tab-separated format.
 */
package com.SeldeVo.MemorionV2;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;
import android.text.TextUtils;
import java.util.Locale;
import java.text.Collator;
import android.database.DatabaseUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.Arrays;
import android.content.ContextWrapper;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class CardNode {

    /**
     * Shared by every node of the tree; all counting, committing, tagging and search queries below
     * go through this object or the SQLiteDatabase it hands out.
     */
    protected CardDatabase mDatabase; // DB where the cards reside.
    /** A reference to the top node of this tree. */
    protected CardTopNode mTopNode;
  private final String TAG = "CardNode";
  /**
   * Matches the version number written into the second column by generateSaveString and the first
   * case handled by the fall-through switch in analyseSavedString.
   */
  public static final int NODE_VERSION = 54;

  //--- member variables ---
  private String mName = "";

  /**
   * Cleared by resetIsSaved and by sortSubNodes when the order changes; saveToNodeDatabase updates
   * this node's NodeTable row only while it is false and then sets it back to true.
   */
  public boolean isSaved = false;
  /**
   * 0 for a node without parent, otherwise the parent's level plus one (see initNode and
   * setNodeLevel); the histogram methods stop descending once a node reaches level 3.
   */
  protected int mNodeLevel = -1;
  /**
   * Ordered children. insertNode and removeNode keep the top node's structure flags in step, and
   * sortSubNodes reorders the list with a Collator.
   */
  protected ArrayList<CardNode> mNodes = new ArrayList<CardNode>();
	                            /* marker in a where clause; genWhere builds the node part from the
	                                 selected sub node paths when it is present and replaces it
	                                 with an ItemPath filter */
	
	private CardNode mParent;
  /**
   * Newline-separated names of stacks folded into this one by mergeProperties; generateSaveString
   * stores the newlines as the token "[reT}" and analyseSavedString turns them back.
   */
  private String mMergedNames = "";
  /**
   * Tri-state: null means inherit, and getIsWizOn then asks the parent, giving true at the root.
   */
  protected Boolean mIsWizOn = null;

  /**
   * From here on most settings use an inherit marker: an empty string, -1 or null tells the
   * matching getter to take the parent's value, and redoNodeInheritance writes these markers back
   * wherever a value equals the parent's.
   */
  protected String mDescription = "";
  protected String mKeywords = "";
  protected String mAuthor = "";
  protected String mAuthorEmail = "";
  /**
   * A day number from CardDatabase.getTodayAsDay. initNode(String) and analyseSavedString reset it
   * to 0, and fixCreationDate later fills a 0 from the cards' earliest DayCreated.
   */
  protected int mCreationDate = CardDatabase.getTodayAsDay();
  protected int mLastUpDownloadDate = 0;
  /**
   * Short source code such as "SM", "TX", "WD", "EX" or "LW" set by fixSourceAndAuthor;
   * getDownloadedNodes treats "LB" as the marker of a downloaded stack.
   */
  protected String mSource = "";
  protected String mThemeName = "";
  protected String mThemeColor = "";
  /**
   * -1 inherits through getThemeScaling; fixThemeScaling rewrites only values of 0 or more.
   */
  protected int mThemeScaling = -1;
  /**
   * Empty inherits, but getMappingName copies the parent's name into this field on first read, so
   * the field rarely stays empty.
   */
  protected String mMappingName = "";
  /**
   * Only applied while its name equals mThemeName (useCustomTheme), so changing the theme name
   * switches back to the shared theme without discarding this object.
   */
  protected ThemeElem mCustomTheme = null;
  /**
   * Likewise only active while its name equals mMappingName (useCustomMapping); setCustomMapping
   * may set it to null.
   */
  protected MappingElem mCustomMapping = null;
  /**
   * Split on "/&/" by insertMappingIntoTheme; entry i is put in front of mapping field i+2. Empty
   * inherits, and the root's effective default is "/&/", which yields two empty entries and so
   * changes nothing.
   */
  protected String mPrefix = "";
  /**
   * -1 inherits and resolves to 0 at the root. When set with copyFeatures it indexes
   * Constants.STACK_TYPE_FEATURES, which then becomes mFeatures.
   */
  protected int mWizMod = 0;
  protected int mAnswerMode = -1;
  /**
   * -1 inherits; getExtraButtonFlags falls back to 27 at the root and masks the result to its low
   * 7 bits.
   */
  protected int mExtraButtonFlags = -1;
  /**
   * A set of letters tested with indexOf: 'L' language stack, 'T' word type, 'V' verb, 'C' cloze,
   * 'A' article in field 3, '3' or 'E' third text. It is never inherited.
   */
  protected String mFeatures = "";
  /**
   * Languages 1 to 3 inherit when null or the literal text "null"; fixLanguageInheritage turns
   * empty own values into null, and fixNulledLanguages does the reverse.
   */
  protected String mLanguage1 = "";
  protected String mLanguage2 = "";
  protected String mLanguage3 = "";
  protected int mEnableAutoRead = -1;
  /**
   * One flag per card face; null inherits, and at the root getUseMP3s creates {0, 0, 0} on first
   * use.
   */
  protected int mUseMP3s[] = null;
  /**
   * A negative value inherits; getValidFieldNames sizes its result from the resolved value.
   */
  protected int mNumFieldsToShow = -1;
  /**
   * Either null (inherit) or exactly 8 names; the save string writes the token "nUlL" for null and
   * stores newlines inside names as "<ReTuRn>".
   */
  protected String mFieldNames[] = null;
  protected String mFieldStyles[] = null;
  /**
   * Not inherited: getStickyFields returns a fresh copy of Constants.EMPTY_FIELDS when this is
   * null.
   */
  protected String mStickyFields[] = null;
  /**
   * Pairs like "ASC=Field1;NONE=Field2" separated by ';'. An empty value inherits; getSortAndOrder
   * turns it into display text.
   */
  protected String mSortConfig = "";
  /**
   * An SQL ORDER BY fragment, e.g. "Field1 COLLATE NOCASE ASC"; it is used by doAuto and
   * doCommitOnce when the commit order is 2, and fixOrderBy adds the NOCASE collation.
   */
  protected String mOrderBy = "";
  /**
   * 0 and 1 both count as "no family" (hasFamilyId); equal values on siblings group them for
   * getFamilyNodes and hasFamilyStacksInTree.
   */
  protected long mFamilyStackId = 1;
  /**
   * Random per new node; initNode(String) zeroes it, and checkIfStackIdExists never matches 0.
   */
  protected long mStackId = Card.randomLongNumber();
  /**
   * A random long truncated to int; it is the key in the maps built by getDownloadedNodes and
   * getUploadedNodes.
   */
  protected int mUploadId = (int) Card.randomLongNumber();

  /**
   * incVersionStep counts changes only while this is above 0; setVersionLibrary pushes the value
   * down to every descendant.
   */
  protected int versionLibrary = 0;
  protected int mVersionSteps = 0;
  protected int mRating = 0;
  protected String mReview = "";
  protected int mAuto = 0;
  protected String mImageSize = "";
  /**
   * null inherits. getDataFolder forces the root to "/Files", and the save string writes "null"
   * for an inherited folder from version 33 on.
   */
  protected String mDataFolder = null;
  /**
   * Copied by copyConfigTo and copyConfigFrom but reset to true by initNode(String).
   */
  public boolean showFrontSide;
  public int lastListTopPos;

  /**
   * Cached counters for cards whose ItemPath equals this node's path exactly, without children. -1
   * asks the getter to query this node alone, -2 asks it to refresh the whole subtree with one
   * grouped query, and the getters add the children's values to the result.
   */
  protected int nToReview = -1;
											// stamp
	public static int sAutoRepeat = 1; // how often auto stacks should be
										// repeated
	public static boolean sIsPortrait = true; // whether phone is in portrait
	/**
	 * Written into RandomDrill for every card activated while the commit order is 0 and increased
	 * once per card, so activation order survives later sorting.
	 */
	public static int sActivationIdx = 0; // incremental index for last activate
  /**
   * Summed up the tree by propagateHists and reset by initHists.
   */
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
  /**
   * Award level 0 to 9 maintained by calcAwards; written to the save string only when verbose.
   */
  protected int nStars = 0;

  protected int[] mAudioMap = null;
  /**
   * Newlines are stored as "<ReTuRn>" in the save string; setReadingReplacements also drops the
   * compiled patterns in mRRPatterns.
   */
  protected String mReadingReplacements = null;

  protected Pattern[] mRRPatterns = null;
  protected ArrayList<Map<String, String>> mRRTokens = new ArrayList<Map<String, String>>();

  /**
   * Interval settings with root defaults in their getters: first intervals 6, default difficulty
   * 40, easy bonus 105, interval modifier 100, learning level 0. copyConfigFrom keeps the first
   * four when preserveIntervals is true.
   */
  protected int mFirstIntervals = -1;
  protected int mDefaultDiff = -1;
  protected int mEasyBonus = -1;
  protected int mIntervalMod = -1;
  protected int mLearningLevel = -1;
  /**
   * OR of the card learning levels below this node; -1 and -2 mark it for recomputation in
   * getCombinedLL, and invalidateNumbers with bit 128 or the value 129 resets it.
   */
  protected int mCombinedLL = -1;
  /**
   * null means getPlaySteps derives the steps from Settings by stack type and answer mode.
   */
  protected String mPlaySteps = null;
  /**
   * -1 falls back to Settings.sCommitOrder. 0 orders new cards by DayCreated, 1 by GameScore then
   * RandomList, and 2 by getOrderBy.
   */
  protected int mCommitOrder = -1;
  protected int[] mDisplayMap = new int[]{6, 8, 8};
  /**
   * -1 inherits; root defaults are hint field 8, hint mode 0, extras field 8 and extras mode 2.
   */
  protected int mHintField = -1;
  protected int mHintMode = -1;
  protected int mExtrasField = -1;
  protected int mExtrasMode = -1;

  /**
   * One bin array per statistic, allocated by initHists and summed upward by propagateHists; the
   * companion arrays below hold per-statistic sums, counts, means (times ten), medians, minima and
   * maxima.
   */
  protected int[][] hists = null;
  protected int[] histMins = null;
  protected int[] histMaxs = null;
  protected int[] histMeans = null;
  protected int[] histMedians = null;
  protected long[] histSums = null;
  protected int[] histCounts = null;
  /**
   * Feed bins 0 and 1 of the card-status histogram in calcCardStatus.
   */
  protected int histUncommitted = 0;
  protected int histSuspended = 0;

  public boolean mSelected;
  /**
   * True while the node still has cards to awake, review or study, or has no cards; see
   * getnToAwake and setNotCompleted.
   */
  protected boolean mNotCompleted = true;
  /**
   * Sum of CurrInt over this subtree, filled by getSumIntervalProp; -1 until then, which is why
   * calcAwards refreshes it first.
   */
  protected int sumInterval = -1;

  /**
   * Kept in case-insensitive order by setTags and getTagsFromDB; written space-joined as the first
   * versioned column of the save string.
   */
  protected String[] tags = new String[0];

  /**
   * Both buffers are refilled by repairCards with the ids and first two fields of hidden and
   * duplicated cards.
   */
  public StringBuilder mHiddenIdxExtracts;

    public StringBuilder mDoubletIdxExtracts;

  /**
   * Child names read from a save string; readFromStrings and readFromNodeDatabaseOld use its
   * length as the number of following sub-node lines or rows.
   */
  private String[] mNodeNames = null;

  /**
   * Gates whether structural changes of this node set the top node's anythingUnsaved and
   * nodeStructureChanged flags.
   */
  protected boolean mIsChildOfTopNode;

  /**
   * Theme parts as used by the template code: [1] style, [2]/[3] portrait front/back, [4]/[5]
   * landscape front/back. Setting theme name, color or scaling sets this to null.
   */
  private String mThemeParts[] = null;
  /**
   * Mapping texts: [0] is replaced by a warning when no direction is defined, [2] is the question
   * and [3] the answer template.
   */
  public String mMappingFields[] = null;
  public Boolean hasCond = null;
  /**
   * Recall rate times 100, rounded, from calcRememberance; -1 when there is no data.
   */
  public int mRecallRate = -1;
  public int mDifficulty = -1;
  /**
   * The four templates are rebuilt lazily: each getter regenerates them while its template is the
   * empty string, and resetTemplates empties them all.
   */
  private String templateStyle = "";
  private String templateFront = "";
  private String templateBack = "";
  private String templateMultipleChoice = "";
  /**
   * Set to the current time by resetIsSaved whenever it is given a non-null argument.
   */
  public long mLastChangeTime = 0;
  /**
   * Counts edits flagged through setHasChanged(true); getNChanges sums it over the subtree.
   */
  public int nChanged = 0;
  public int mShowSuspendMode = 0;

  /** SQL'Elements for checking conditions or selections */
  private static final boolean SHOW_NODE_SAVE = true;

  /**
   * A marker the caller can put into baseWhere. genWhere then builds the node part from the
   * selected sub-node paths and finally rewrites the marker to "ItemPath LIKE ".
   */
  public static String NODE_FILTER = "Node LIKE ";
  /**
   * SQL fragments over FlashCards columns. Each AND_ fragment starts with " AND" so it can be
   * appended directly after a path filter.
   */
  protected final String YESTERDAYS_STUDIES_SHIFTED_TO_NEXT_DAY = "(InDrill < 0 OR InDrill > 1415577600)";
  protected final String YESTERDAYS_UNFINISHED_STUDIES = "(InDrill >= 16384)";
  /**
   * The day is read once when the node is built, so this fragment keeps that day for the node's
   * lifetime.
   */
  protected final String AND_CRAMMABLE = " AND DayCommmited >= -1 AND InDrill = 0 AND (DayNextReview = -1 OR DayNextReview > " + CardDatabase.getTodayAsDay() + ")";
  protected final String AND_TO_BE_COMMITTED = " AND DayCommmited = -1";
  /**
   * Committed cards, or cards in drill without bit 512 of InDrill; the same text is inlined in
   * getnToRelease.
   */
  public final String AND_TO_RELEASE = " AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )";
  protected final String AND_MATURE = " AND CurrInt >= 20";
  protected final String AND_ESTABLISHED = " AND CurrInt >= 100";
  /**
   * The cut points 20, 100 and 500 on CurrInt match the bands that calcCardStatus uses for its
   * card-status bins.
   */
  protected final String AND_SOLID = " AND CurrInt > 500";
  public static final String AND_COMMITTED = " AND DayCommmited > 0";
  public static final String AND_TO_AWAKE = " AND (DayCommmited = -1 AND InDrill = 0)";
  public static final String AND_CRAMMED = " AND DayCommmited >= -1 AND (InDrill & 512) <> 0";
  public static final String AND_IS_NEWLY_ACTIVATED = " AND DayCommmited = -1 AND (InDrill & 512) = 0";
  public static final String AND_IS_FORGOTTEN = AND_COMMITTED + " AND (InDrill & 512) = 0";
  public static final String AND_SUSPENDED = " AND DayCommmited < -1";
  public static final String AND_NOT_SUSPENDED = " AND DayCommmited >= -1";
  public static final String AND_HAS_LEARNING_LEVEL = " AND LearningLevel > 0";
  private final String AND_DAY_CREATED = "";
  private final String AND_DAY_COMMITTED = AND_COMMITTED;

  /**
   * Aggregate expressions passed to mDatabase.queryCursorGetMath; getDayCreated and
   * getDayCommitted inline the same texts.
   */
  private final String MATH_DAY_COMMITTED = " min(DayCommmited)";
  public static final String MATH_DAY_CREATED = " min(DayCreated)";
  private final String MATH_AVERAGE_DIFFICULTY = " AVG(CurrDiff)";

  public CardNode() {
  }

  /**
   * A node without parent (level 0) also gets the built-in default configuration. The tab-joined
   * string is read by initNode(String): theme name, empty color, scaling 100, mapping, 4 fields to
   * show, eight field names, sort config and ORDER BY. This also zeroes the stack and family ids
   * set by the field initialisers.
   */
  public CardNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, Boolean isSaved) {
    initNode(db, topNode, parent, name, isChildOfTopNode, isSaved);
    if (mNodeLevel == 0) {
      initNode("DefaultTheme" + "\t" + "\t" + "100" + "\t" + "Basic 1" + "\u00bb" + "2" + "\t" + "4" + "\t" + "Question" + "\t" + "Answer" + "\t" + "Info1" + "\t" + "Info2" + "\t" + "Info3" + "\t" + "Info4" + "\t" + "Info5" + "\t" + "Info6" + "\t" + "ASC=Field1;NONE=Field2" + "\t" + "Field1 COLLATE NOCASE ASC");
    }
  }

  /**
   * Applies an explicit configuration string in the initNode(String) layout to a node at any
   * level.
   */
  public CardNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, String string, Boolean isSaved) {
    initNode(db, topNode, parent, name, isChildOfTopNode, isSaved);
    initNode(string);
  }

  @Override
  public String toString() {
    return mName;
  }

  /**
   * Links the node to its database, top node and parent and derives its level. It does not add the
   * node to the parent's mNodes; insertNode does that and also fixes levels.
   */
  public void initNode(CardDatabase db, CardTopNode topNode, CardNode parent, String name, boolean isChildOfTopNode, Boolean saved) {
    this.mDatabase = db;
    this.mTopNode = topNode;
    this.mParent = parent;
    this.mName = name;
    this.mIsChildOfTopNode = isChildOfTopNode;

    this.isSaved = saved;

    mNodeLevel = (parent == null) ? 0 : parent.mNodeLevel + 1;
    mCreationDate = CardDatabase.getTodayAsDay();
    mLastUpDownloadDate = 0;
  }

  private final int IDX_NAME = 0;
  private final int IDX_VALUE = 1;
  private final int IDX_PATH = 2;

  final String INVALID_EXCEL_CHARS = ":\\/?*[]#";
												// mode
	public static String SUBPATH_NEWLINE = "\n   \u221f ";// Sample usage:

  /**
   * Resets the node to a fresh configuration. The tab-separated string holds theme, color,
   * scaling, mapping and fields-to-show, then either "NULL" or eight field names, then sort config
   * and ORDER BY. Every other setting returns to its inherit value and every counter to -1.
   */
  public void initNode(String string) {
    // The -1 limit keeps trailing empty columns, so an empty color or ORDER BY still produces an
    // array slot.
    final String[] fs = string.split("\t", -1);
    mMergedNames = "";
    mIsWizOn = null;

    mDescription = "";
    mKeywords = "";
    mAuthor = "";
    mAuthorEmail = "";
    mCreationDate = 0;
    mLastUpDownloadDate = 0;
    mSource = "";

    setThemeName(fs[IDX_NAME]);
    mThemeColor = fs[IDX_VALUE];
    // Despite its name, IDX_PATH is just position 2, which holds the scaling as a number.
    mThemeScaling = Integer.parseInt(fs[IDX_PATH]);
    setMappingName(fs[3]);
    mCustomTheme = null;
    mCustomMapping = null;

    // i points at the first name column; for the default string the names occupy fs[5..12],
    // leaving i = 13 for the sort config and 14 for ORDER BY.
    int i = 5;
    mNumFieldsToShow = Integer.parseInt(fs[4]);
    // The token "NULL" takes a single column, so the sort config then sits at index 6.
    if (fs[5].equals("NULL")) {
      mFieldNames = null;
      i = 6;
    } else {
      mFieldNames = new String[8];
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
    mFamilyStackId = 0;
    mStackId = 0;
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

    // Marks this node and the top node unsaved without stamping mLastChangeTime, which is reset to
    // 0 just below.
    resetIsSaved(null);

    mLastChangeTime = 0;
    nChanged = 0;
  }

	/**
	 * Applies the mapping part of a wizard result with the same tail layout as initNode(String)
	 * minus the theme columns. With exactly 4 columns no names follow; otherwise columns 4 to 11
	 * are the eight field names. Only setMappingName marks the node unsaved; the other fields are
	 * written directly.
	 */
	public void setWizardConfig(String config) {
		String[] fields = config.split("\t",-1);
		setMappingName(fields[0]);
		mCustomTheme = null;
		mCustomMapping = null;
		mNumFieldsToShow = Integer.parseInt(fields[1]);
		mSortConfig = fields[2];
		mOrderBy = fields[3];
		if (fields.length == 4) {  // no field names follow
			mFieldNames = null;
		} else {  // exactly 8 field names will follow
			int idxSrc = 4;  // [0..3] already used above
			mFieldNames = new String[8];
			for(int idxDst=0; idxDst < 8; ++idxDst) {
				mFieldNames[idxDst] = fields[idxSrc++];
			}
		}
	}

	// Copies the node with its configuration; child nodes are not copied.
	@Override
	public CardNode clone() {
		// The copy has the same parent and top node but is not inserted into the parent's child
		// list; its counters start at their field defaults.
		CardNode nnode = new CardNode(mDatabase, mTopNode, mParent, mName, mIsChildOfTopNode, Boolean.valueOf(isSaved));
		copyConfigTo(nnode);
		return nnode;
	}

	/**
	 * Copies every configuration setting and the change counters into dst. Arrays are cloned and
	 * the custom theme and mapping go through their clone methods, so later edits to dst don't
	 * write into this node's arrays. Stack and upload ids, tags, counters and children are not
	 * copied. dst and the top node end up marked unsaved.
	 */
	public void copyConfigTo(CardNode dst) {
		dst.templateStyle = this.templateStyle;
		dst.templateFront = this.templateFront;
		dst.templateBack = this.templateBack;
		dst.templateMultipleChoice = this.templateMultipleChoice;
		dst.mNumFieldsToShow = this.mNumFieldsToShow;
		if(this.mFieldNames != null) {
			dst.mFieldNames = this.mFieldNames.clone();
		} else dst.mFieldNames = null;

		if(this.mFieldStyles != null) {
			dst.mFieldStyles = this.mFieldStyles.clone();
		} else dst.mFieldStyles = null;

		if(this.mStickyFields != null) {
			dst.mStickyFields = this.mStickyFields.clone();
		} else dst.mStickyFields = null;

		dst.mSortConfig = this.mSortConfig;
		dst.mOrderBy = this.mOrderBy;
        dst.mFamilyStackId = this.mFamilyStackId;
		dst.mAuto = this.mAuto;
		dst.mImageSize = this.mImageSize;
		dst.mDataFolder = this.mDataFolder;
		dst.mMergedNames = this.mMergedNames;
		dst.mIsWizOn = this.mIsWizOn;
		dst.mDescription = this.mDescription;
		dst.mKeywords = this.mKeywords;
		dst.mAuthor = this.mAuthor;
		dst.mAuthorEmail = this.mAuthorEmail;
		dst.mCreationDate = this.mCreationDate;
		dst.mLastUpDownloadDate = this.mLastUpDownloadDate;
        dst.mSource = this.mSource;
		dst.mThemeName = this.mThemeName;
		dst.mThemeColor = this.mThemeColor;
		dst.mThemeScaling = this.mThemeScaling;
		dst.mMappingName = this.mMappingName;
		dst.mCustomTheme = this.mCustomTheme != null ? this.mCustomTheme.clone() : null;
		dst.mCustomMapping = this.mCustomMapping != null ? this.mCustomMapping.clone() : null;
		dst.mPrefix = this.mPrefix;
        dst.mWizMod = this.mWizMod;
        dst.mAnswerMode = this.mAnswerMode;
		dst.mExtraButtonFlags = this.mExtraButtonFlags;
        dst.showFrontSide = this.showFrontSide;
        dst.lastListTopPos = this.lastListTopPos;
		dst.mFeatures = this.mFeatures;
		dst.mLanguage1 = this.mLanguage1;
		dst.mLanguage2 = this.mLanguage2;
		dst.mLanguage3 = this.mLanguage3;
		dst.mEnableAutoRead = this.mEnableAutoRead;
		dst.mUseMP3s = this.mUseMP3s != null ? this.mUseMP3s.clone() : null;
		dst.mFirstIntervals = this.mFirstIntervals;
        dst.mDefaultDiff = this.mDefaultDiff;
        dst.mEasyBonus = this.mEasyBonus;
		dst.mIntervalMod = this.mIntervalMod;
        dst.mLearningLevel = this.mLearningLevel;
        dst.mPlaySteps = this.mPlaySteps;
		dst.mCommitOrder = this.mCommitOrder;
		dst.mAudioMap = this.mAudioMap != null ? this.mAudioMap.clone() : null;
		dst.mReadingReplacements = this.mReadingReplacements;
        dst.mHintField = this.mHintField;
        dst.mHintMode = this.mHintMode;
        dst.mExtrasField = this.mExtrasField;
        dst.mExtrasMode = this.mExtrasMode;
        dst.mLastChangeTime = this.mLastChangeTime;
        dst.nChanged = this.nChanged;
		// Assigned directly instead of through resetIsSaved, so dst keeps the copied
		// mLastChangeTime.
		dst.isSaved = false;
		mTopNode.anythingUnsaved = true;
	}

	public void copyConfigFrom(CardNode src) {
		copyConfigFrom(src,true);
	}
	/**
	 * Same field list as copyConfigTo in the other direction. With preserveIntervals true, the
	 * default, this node keeps its own first intervals, default difficulty, easy bonus and
	 * interval modifier, while learning level, play steps and commit order are still copied.
	 */
	public void copyConfigFrom(CardNode src, boolean preserveIntervals) {
		this.templateStyle = src.templateStyle;
		this.templateFront = src.templateFront;
		this.templateBack = src.templateBack;
        this.templateMultipleChoice = src.templateMultipleChoice;
		this.mNumFieldsToShow = src.mNumFieldsToShow;
		if(src.mFieldNames != null) {
			this.mFieldNames = src.mFieldNames.clone();
		} else this.mFieldNames = null;

		if(src.mFieldStyles != null) {
			this.mFieldStyles = src.mFieldStyles.clone();
		} else this.mFieldStyles = null;

		if(src.mStickyFields != null) {
			this.mStickyFields = src.mStickyFields.clone();
		} else this.mStickyFields = null;

		this.mSortConfig = src.mSortConfig;
		this.mOrderBy = src.mOrderBy;
        this.mFamilyStackId = src.mFamilyStackId;
		this.mAuto = src.mAuto;
		this.mImageSize = src.mImageSize;
		this.mDataFolder = src.mDataFolder;
		this.mMergedNames = src.mMergedNames;
		this.mIsWizOn = src.mIsWizOn;
		this.mDescription = src.mDescription;
        this.mKeywords = src.mKeywords;
		this.mAuthor = src.mAuthor;
        this.mAuthorEmail = src.mAuthorEmail;
        this.mCreationDate = src.mCreationDate;
        this.mLastUpDownloadDate = src.mLastUpDownloadDate;
        this.mSource = src.mSource;
		this.mThemeName = src.mThemeName;
		this.mThemeColor = src.mThemeColor;
		this.mThemeScaling = src.mThemeScaling;
		this.mMappingName = src.mMappingName;
		this.mCustomTheme = src.mCustomTheme != null ? src.mCustomTheme.clone() : null;
		this.mCustomMapping = src.mCustomMapping != null ? src.mCustomMapping.clone() : null;
		this.mPrefix = src.mPrefix;
        this.mWizMod = src.mWizMod;
        this.mAnswerMode = src.mAnswerMode;
        this.mExtraButtonFlags = src.mExtraButtonFlags;
        this.showFrontSide = src.showFrontSide;
        this.lastListTopPos = src.lastListTopPos;
		this.mFeatures = src.mFeatures;
		this.mLanguage1 = src.mLanguage1;
		this.mLanguage2 = src.mLanguage2;
		this.mLanguage3 = src.mLanguage3;
		this.mEnableAutoRead = src.mEnableAutoRead;
		this.mUseMP3s = src.mUseMP3s != null ? src.mUseMP3s.clone() : null;
		if(!preserveIntervals) {
			this.mFirstIntervals = src.mFirstIntervals;
			this.mDefaultDiff = src.mDefaultDiff;
            this.mEasyBonus = src.mEasyBonus;
            this.mIntervalMod = src.mIntervalMod;
		}
        this.mLearningLevel = src.mLearningLevel;
        this.mPlaySteps = src.mPlaySteps;
		this.mCommitOrder = src.mCommitOrder;
		this.mAudioMap = src.mAudioMap != null ? src.mAudioMap.clone() : null;
		this.mReadingReplacements = src.mReadingReplacements;
        this.mHintField = src.mHintField;
        this.mHintMode = src.mHintMode;
        this.mExtrasField = src.mExtrasField;
        this.mExtrasMode = src.mExtrasMode;
        this.mLastChangeTime = src.mLastChangeTime;
        this.nChanged = src.nChanged;
		this.isSaved = false;
		mTopNode.anythingUnsaved = true;
	}

	/**
	 * Compares this node's own stored values, inherit markers included, so a node that inherits a
	 * value differs from one that stores the same value explicitly. Arrays are equal only when
	 * both are null or both hold the same elements; counters, ids, tags and the change time are
	 * not compared.
	 */
	public boolean isConfigEqual(CardNode o) {
		boolean eq = true;

		eq &= (this.mNumFieldsToShow == o.mNumFieldsToShow);
		// Checks null-ness first so the element comparison below only runs when both arrays exist.
		eq &= (this.mFieldNames == null && o.mFieldNames == null) || (this.mFieldNames != null && o.mFieldNames != null);
		if(eq && this.mFieldNames != null && o.mFieldNames != null) {
			eq &= Tools.haveSameElements( this.mFieldNames, o.mFieldNames );
		}
		eq &= (this.mFieldStyles == null && o.mFieldStyles == null) || (this.mFieldStyles != null && o.mFieldStyles != null);
		if(eq && this.mFieldStyles != null && o.mFieldStyles != null) {
			eq &= Tools.haveSameElements( this.mFieldStyles, o.mFieldStyles );
		}
		eq &= (this.mStickyFields == null && o.mStickyFields == null) || (this.mStickyFields != null && o.mStickyFields != null);
		if(eq && this.mStickyFields != null && o.mStickyFields != null) {
			eq &= Tools.haveSameElements( this.mStickyFields, o.mStickyFields );
		}
		eq &= (this.mSortConfig.equals(o.mSortConfig));
		eq &= (this.mOrderBy.equals(o.mOrderBy));
		eq &= (this.mFamilyStackId == o.mFamilyStackId);
        eq &= (this.mAuto == o.mAuto);
		eq &= (this.mImageSize.equals(o.mImageSize));
		eq &= ((this.mDataFolder == null && o.mDataFolder == null) || (this.mDataFolder != null && o.mDataFolder != null && this.mDataFolder.equals(o.mDataFolder)));
		eq &= (this.mMergedNames.equals(o.mMergedNames));
		eq &= ((this.mDescription == null && o.mDescription == null) || (this.mDescription != null && o.mDescription != null && this.mDescription.equals(o.mDescription)));
        eq &= (this.mKeywords.equals(o.mKeywords));
        eq &= (this.mAuthor.equals(o.mAuthor));
        eq &= (this.mAuthorEmail.equals(o.mAuthorEmail));
        eq &= (this.mCreationDate == o.mCreationDate);
        eq &= (this.mSource.equals(o.mSource));
		eq &= (this.mThemeName.equals(o.mThemeName));
		eq &= (this.mThemeColor.equals(o.mThemeColor));
        eq &= (this.mThemeScaling == o.mThemeScaling);
		eq &= (this.mMappingName.equals(o.mMappingName));
		if(this.mCustomTheme != null && o.mCustomTheme != null) {
			eq &= Tools.haveSameElements( this.mCustomTheme.htmls, o.mCustomTheme.htmls );
			eq &= this.mCustomTheme.css.equals(o.mCustomTheme.css);
		} else if( (this.mCustomTheme != null && o.mCustomTheme == null) || (this.mCustomTheme == null && o.mCustomTheme != null)) {
			eq = false;
		}
		if(this.mCustomMapping != null && o.mCustomMapping != null) {
			eq &= Tools.haveSameElements( this.mCustomMapping.fields, o.mCustomMapping.fields );
		} else if( (this.mCustomMapping != null && o.mCustomMapping == null) || (this.mCustomMapping == null && o.mCustomMapping != null)) {
			eq = false;
		}
		eq &= (this.mPrefix.equals(o.mPrefix));
        eq &= (this.mWizMod == o.mWizMod);
        eq &= (this.mAnswerMode == o.mAnswerMode);
		eq &= (this.mExtraButtonFlags == o.mExtraButtonFlags);
		eq &= (this.mFeatures.equals(o.mFeatures));
		eq &= (this.mLanguage1.equals(o.mLanguage1));
		eq &= (this.mLanguage2.equals(o.mLanguage2));
		eq &= (this.mLanguage3.equals(o.mLanguage3));
        eq &= (this.mEnableAutoRead == o.mEnableAutoRead);
		if(this.mUseMP3s != null && o.mUseMP3s != null) {
			for(int i=0; i<this.mUseMP3s.length; i++) {
				eq &= ( this.mUseMP3s[i] == o.mUseMP3s[i] );
			}
		} else {
			eq &= ( this.mUseMP3s == null && o.mUseMP3s == null );
		}
		eq &= (this.mFirstIntervals == o.mFirstIntervals);
        eq &= (this.mDefaultDiff == o.mDefaultDiff);
        eq &= (this.mEasyBonus == o.mEasyBonus);
        eq &= (this.mIntervalMod == o.mIntervalMod);
        eq &= (this.mLearningLevel == o.mLearningLevel);
        if(this.mPlaySteps != null && o.mPlaySteps != null) {
			eq &= ( this.mPlaySteps.equals(o.mPlaySteps) );
		} else if( (this.mPlaySteps != null && o.mPlaySteps == null) || (this.mPlaySteps == null && o.mPlaySteps != null) ) {
			eq = false;
		}
		eq &= (this.mCommitOrder == o.mCommitOrder);
		if(this.mAudioMap != null && o.mAudioMap != null) {
			eq &= Tools.haveSameElements( this.mAudioMap, o.mAudioMap );
		} else if( (this.mAudioMap != null && o.mAudioMap == null) || (this.mAudioMap == null && o.mAudioMap != null)) {
			eq = false;
		}
		if(this.mReadingReplacements != null && o.mReadingReplacements != null) {
			eq &= ( this.mReadingReplacements.equals(o.mReadingReplacements) );
		} else if( (this.mReadingReplacements != null && o.mReadingReplacements == null) || (this.mReadingReplacements == null && o.mReadingReplacements != null) ) {
			eq = false;
		}
	    eq &= (this.mHintField == o.mHintField);
        eq &= (this.mHintMode == o.mHintMode);
        eq &= (this.mExtrasField == o.mExtrasField);
        eq &= (this.mExtrasMode == o.mExtrasMode);
		return eq;
	}

	/**
	 * Compares effective values through the getters, so two nodes that inherit the same settings
	 * from different ancestors count as equal. Unlike isConfigEqual it skips the MP3 flags, play
	 * steps and auto-read setting.
	 */
	public boolean isConfigEqualInherited(CardNode o) {
		boolean eq = true;

		eq &= ( this.getFieldsToShow() == o.getFieldsToShow() );
		eq &= Tools.haveSameElements( this.getFieldNames(), o.getFieldNames() );
		eq &= Tools.haveSameElements( this.getFieldStyles(), o.getFieldStyles() );
		eq &= Tools.haveSameElements( this.getStickyFields(), o.getStickyFields() );
		eq &= ( this.getSortConfig().equals(o.getSortConfig()) );
		eq &= ( this.getOrderBy().equals(o.getOrderBy()) );
        eq &= ( this.getFamilyStackId() == o.getFamilyStackId() );
		eq &= ( this.getAuto() == o.getAuto() );
		eq &= ( this.getImageSize().equals(o.getImageSize()) );
		eq &= ( this.getDataFolder().equals(o.getDataFolder()) );
		eq &= ( this.getMergedNames().equals(o.getMergedNames()) );
		eq &= ( this.getDescription().equals(o.getDescription()) );
        eq &= ( this.getKeywords().equals(o.getKeywords()) );
        eq &= ( this.getAuthor().equals(o.getAuthor()) );
        eq &= ( this.getAuthorEmail().equals(o.getAuthorEmail()) );
        eq &= ( this.getCreationDate() == o.getCreationDate() );
        eq &= ( this.getSource().equals(o.getSource()) );
		eq &= ( this.getThemeName().equals(o.getThemeName()) );
		eq &= ( this.getThemeColor().equals(o.getThemeColor()) );
        eq &= ( this.getThemeScaling() == o.getThemeScaling() );
		eq &= ( this.getMappingName().equals(o.getMappingName()) );
		if(this.getCustomTheme() != null && o.getCustomTheme() != null) {
			eq &= Tools.haveSameElements( this.getCustomTheme().htmls, o.getCustomTheme().htmls );
			eq &= this.getCustomTheme().css.equals(o.getCustomTheme().css);
		} else if( (this.mCustomTheme != null && o.getCustomTheme() == null) || (this.getCustomTheme() == null && o.getCustomTheme() != null)) {
			eq = false;
		}
		if(this.getCustomMapping() != null && o.getCustomMapping() != null) {
			eq &= Tools.haveSameElements( this.getCustomMapping().fields, o.getCustomMapping().fields );
		} else if( (this.getCustomMapping() != null && o.getCustomMapping() == null) || (this.getCustomMapping() == null && o.getCustomMapping() != null)) {
			eq = false;
		}
		eq &= ( this.getPrefix().equals(o.getPrefix()) );
        eq &= ( this.getWizMod() == o.getWizMod() );
        eq &= ( this.getAnswerMode() == o.getAnswerMode() );
		eq &= ( this.getExtraButtonFlags() == o.getExtraButtonFlags() );
		eq &= ( this.getFeatures().equals(o.getFeatures()) );
		eq &= ( this.getLanguage1().equals(o.getLanguage1()) );
		eq &= ( this.getLanguage2().equals(o.getLanguage2()) );
		eq &= ( this.getLanguage3().equals(o.getLanguage3()) );
		eq &= (this.getFirstIntervals() == o.getFirstIntervals());
        eq &= (this.getDefaultDiff() == o.getDefaultDiff());
        eq &= (this.getEasyBonus() == o.getEasyBonus());
        eq &= (this.getIntervalMod() == o.getIntervalMod());
        eq &= (this.getLearningLevel() == o.getLearningLevel());
		eq &= ( this.getCommitOrder() == o.getCommitOrder() );
		if(this.getAudioMap() != null && o.getAudioMap() != null) {
			eq &= Tools.haveSameElements( this.getAudioMap(), o.getAudioMap() );
		} else if( (this.getAudioMap() != null && o.getAudioMap() == null) || (this.getAudioMap() == null && o.getAudioMap() != null)) {
			eq = false;
		}
		if(this.getReadingReplacements() != null && o.getReadingReplacements() != null) {
			eq &= ( this.getReadingReplacements().equals(o.getReadingReplacements()) );
		} else if( (this.getReadingReplacements() != null && o.getReadingReplacements() == null) || (this.getReadingReplacements() == null && o.getReadingReplacements() != null) ) {
			eq = false;
		}
        eq &= ( this.getHintField() == o.getHintField() );
        eq &= ( this.getHintMode() == o.getHintMode() );
        eq &= ( this.getExtrasField() == o.getExtrasField() );
        eq &= ( this.getExtrasMode() == o.getExtrasMode() );
		return eq;
	}

	// Turns line breaks and tabs into spaces and removes characters not allowed in names.
	public static String validateName(String root) {
		String rawChars = "\n\t";
		String illegalChars = "%/*][.;\\^'\"!\u00a1?\u00bf";
		for (int i=0; i<rawChars.length(); i++) {
			root = root.replace(rawChars.substring(i,i+1), " ");
		}
		for (int i=0; i<illegalChars.length(); i++) {
			root = root.replace(illegalChars.substring(i,i+1), "");
		}
		if(root.length() > 0) {
			return root;
		} else {
			return "Unknown";
		}
	}

	// Validates the names of the child nodes and of this node; children whose names collide after validation are dropped and reported.
	public void validateNodeName() {

        mNodes.trimToSize();
		int nPre = mNodes.size();
        String[] preNames = new String[nPre];
        for(int i=nPre-1; i>=0; --i) {
            preNames[i] = mNodes.get(i).mName;
        }
        for(CardNode node : mNodes) {
            node.validateNodeName();
        }
        int nPost = mNodes.size();
        String[] postNames = new String[nPost];
        for(int i=nPost-1; i>=0; --i) {
            postNames[i] = mNodes.get(i).mName;
        }
        // Compares every pair from the end. On a clash the later entry j is removed and reported
        // into sTransactionResult as "name j & name k". Because j runs downward, indices below j
        // still line up with postNames.
        for(int j=postNames.length-1; j>=1; --j) {
            for(int k=j-1; k>=0; --k) {
                if (postNames[j].equals(postNames[k])) {
                    CardTopNode.sTransactionResult += "\n" + preNames[j] + " & " + preNames[k];
                    mNodes.remove(j);
                    break;
                }
            }
        }
        // Runs after the children so this node's own rename is what marks it unsaved.
        setName(validateName(mName));
	}

	/**
	 * Bottom-up aggregation. Each child below level 3 first aggregates its own children, then its
	 * bins, sums, counts, minima, maxima and review durations are merged into this node. Means are
	 * rebuilt as ten times the average, so a sum of 45 over a count of 10 gives round(450 / 10) =
	 * 45, read as 4.5. Nodes at level 3 or deeper keep their own values.
	 */
	public void propagateHists()
		{
		if (mNodeLevel < 3)
			{
			// recurse into lower levels and aggregate their values
			for (CardNode subNode : mNodes)
				{
				subNode.propagateHists();
				// aggregate hists
				for (int i1 = 0; i1 < subNode.histMins.length; i1++)
					{
					// The bin count comes from this node's array, so parent and child must have
					// been allocated with the same sizes by initHists.
					int nBins = hists[ i1 ].length;
					for (int i2 = 0; i2 < nBins; i2++)
						{
						hists[ i1 ][ i2 ] += subNode.hists[ i1 ][ i2 ];
						}
					histSums[ i1 ] += subNode.histSums[ i1 ];
					histCounts[ i1 ] += subNode.histCounts[ i1 ];
					histMins[ i1 ] = Math.min(histMins[ i1 ], subNode.histMins[ i1 ]);
					histMaxs[ i1 ] = Math.max(histMaxs[ i1 ], subNode.histMaxs[ i1 ]);
				}

				histSuspended += subNode.histSuspended;
				histUncommitted += subNode.histUncommitted;

				mReviewDurationSum += subNode.mReviewDurationSum;
				nReviewDurations += subNode.nReviewDurations;
				}//for(subNode ...)

			for (int i1 = 0; i1 < histMins.length; i1++)
				{
				// A statistic with no counts gets a mean of 0 instead of dividing by zero.
				histMeans[ i1 ] = histCounts[ i1 ] > 0 ? Math.round(histSums[ i1 ] * 10.0f / histCounts[ i1 ]) : 0;
				}

			}// if not leaf
		}

	////////////////////////////////////
	/// counts invalid names of this node and all its sub nodes
	public int getnInvalidNodeNames()
		{
		int nInvalid = 0;
		String name;

		name = mName;
		nInvalid += name.equals(CardNode.validateName(name)) ? 0 : 1;
		for (CardNode subNode : mNodes)
			{
			nInvalid += subNode.getnInvalidNodeNames();
			}//for-nodeNames
		return (nInvalid);
		}

	////////////////////////////////////
	/// copies the configuration, also into sub nodes with matching names
	public void copyConfigFromWithSubNodes(CardNode srcNode)
		{
		CardNode dstSubNode;
		CardNode srcSubNode;

		copyConfigFrom(srcNode);
		String[] sNames = srcNode.getNodeNames();
		String[] dNames = getNodeNames();
		for (String sName : sNames)
			{
			for (String dName : dNames)
				{
				if (dName.equals(sName))
					{
					dstSubNode = getNode(dName);
					srcSubNode = srcNode.getNode(sName);

					dstSubNode.copyConfigFromWithSubNodes(srcSubNode);
					}
				}
			}
		}

	////////////////////////////////////
	public void mergeSubNodesFrom(CardNode srcNode)
		{
		CardNode dstSubNode;
		CardNode srcSubNode;

		String[] sNames = srcNode.getNodeNames();
		String[] dNames = getNodeNames();
		for (String sName : sNames)
			{
			boolean eq = false;
			for (String dName : dNames)
				{
				eq |= dName.equals(sName);
				}

			srcSubNode = srcNode.getNode(sName);
			dstSubNode = getNode(sName);
			if (eq)
				{
				dstSubNode.mergeSubNodesFrom(srcSubNode);
				} else
				{
				insertNode(srcSubNode);
				}

			srcNode.removeNode(srcSubNode);
			}// for in sNames
		}

	/********************************************************************************
	 * recursiv until leaf (level 3) is reached
	 */
	public boolean histsValid()
		{
		boolean bStatus = (hists != null);

		if (getNodeLevel() < 3)
			{
			for (CardNode node : mNodes)
				{
				if (!node.histsValid())
					{
					bStatus = false;
					break;
					}//if(node.w)
				}//for-mNodes
			}//if not leaf

		return (bStatus);
		}

	/**
	 * Allocates fresh histograms for this subtree. The top node gets the longer
	 * HIST_RANGES_W_TRACK list, other nodes HIST_RANGES, but every bin count is taken from
	 * HIST_RANGES_W_TRACK. Minima start at 10000 and maxima at -10000 so that the first real value
	 * replaces them.
	 */
	public void initHists()
		{
		int nHists;

		if (this instanceof CardTopNode)
			{
			nHists = Constants.HIST_RANGES_W_TRACK.length;
			} else
			{
			nHists = Constants.HIST_RANGES.length;
			}//if

		hists = new int[ nHists ][];
		histSums = new long[ nHists ];
		histCounts = new int[ nHists ];
		histMeans = new int[ nHists ];
		histMedians = new int[ nHists ];
		histMins = new int[ nHists ];
		histMaxs = new int[ nHists ];

		for (int i1 = 0; i1 < nHists; i1++)
			{
			int nBins = Constants.HIST_RANGES_W_TRACK[ i1 ].length;

			hists[ i1 ] = new int[ nBins ];
			for (int i2 = 0; i2 < nBins; i2++)
				{
				hists[ i1 ][ i2 ] = 0;
				}// for-each bin
			histMins[ i1 ] = 10000;
			histMaxs[ i1 ] = -10000;

			histSums[ i1 ] = (long) 0;
			histCounts[ i1 ] = 0;
			}//for each hist

		histUncommitted = 0;
		histSuspended = 0;

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.initHists();
				}
			}// if not leaf

		mReviewDurationSum = 0;
		nReviewDurations = 0;
		}

	/**
	 * Minimum and maximum become the range labels of the first and last non-empty bin, not raw
	 * values. With bins [0, 3, 0, 2] and labels [1, 5, 10, 20] the result is min 5 and max 20.
	 * All-empty histograms keep the 10000 and -10000 sentinels.
	 */
	public void calcHistMinMax()
		{
		int nHists = (this instanceof CardTopNode) ? Constants.HIST_RANGES_W_TRACK.length : Constants.HIST_RANGES.length;

		for (int i1 = 0; i1 < nHists; i1++)
			{
			int lastBin;
			histMins[ i1 ] = 10000;
			histMaxs[ i1 ] = -10000;

			int i2 = 0;
			lastBin = Constants.HIST_RANGES_W_TRACK[ i1 ].length;
			for (; i2 < lastBin; i2++)
				{
				if (hists[ i1 ][ i2 ] > 0)
					{
					histMins[ i1 ] = Constants.HIST_RANGES_W_TRACK[ i1 ][ i2 ];
					break;
					}
				}

			i2 = lastBin - 1;
			for (; i2 >= 0; i2--)
				{
				if (hists[ i1 ][ i2 ] > 0)
					{
					histMaxs[ i1 ] = Constants.HIST_RANGES_W_TRACK[ i1 ][ i2 ];
					break;
					}
				}
			}//for each hist

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcHistMinMax();
				}
			}// if not leaf
		}

	/**
	 * Level 0 returns one row holding a copy of this node's histogram idx; level 1 or more returns
	 * one row per selected child in child order; a negative level returns null.
	 */
	public int[][] getHists(int idx, int level)
		{
		int[][] rtnValues;

		if (level == 0)
			{
			rtnValues = new int[ 1 ][ 0 ];
			rtnValues[ 0 ] = hists[ idx ].clone();
			} else if (level >= 1)
			{
			int nNodes = getnNodes();
			int nSelectedNodes = getnNodesSelected();
			rtnValues = new int[ nSelectedNodes ][ 0 ];

			int iSelected = 0;
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					rtnValues[ iSelected ] = node.hists[ idx ].clone();
					iSelected++;
					}
				}
			} else
			{
			rtnValues = null;
			}//if
		return (rtnValues);
		}

	/**
	 * Level 0 returns a copy of this node's histogram; at deeper levels the selected children's
	 * histograms are added bin by bin. The result is null when no child is selected.
	 */
	public int[] getSumHists(int idx, int level)
		{
		int[] rtnValues = null;

		if (level == 0)
			{
			rtnValues = hists[ idx ].clone();
			} else if (level >= 1)
			{
			int nNodes = getnNodes();
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					if (rtnValues == null)
						{
						rtnValues = node.hists[ idx ].clone();
						} else
						{
						int nHist = node.hists[ idx ].length;
						for (int i1 = 0; i1 < nHist; i1++)
							{
							rtnValues[ i1 ] += node.hists[ idx ][ i1 ];
							}//nHist
						}
					}//if-selected
				}//for-nNodes
			}//if
		return (rtnValues);
		}

	/**
	 * Level 0 returns this node's auto total including unselected children; higher levels return
	 * one entry per selected child, sized by getnSelectedNodes; negative levels return null.
	 */
	public int[] getAuto(int level)
		{
		if (level == 0)
			{
			return new int[]{getAutoTotal(true)};
			}
		if (level >= 1)
			{
			int[] rtnValues = new int[ getnSelectedNodes() ];
			int nNodes = getnNodes();
			int iSelected = 0;
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					rtnValues[ iSelected ] = node.getAutoTotal(true);
					iSelected++;
					}
				}
			return rtnValues;
			}
		return null;
		}//method

	/**
	 * Level 0 reports this node's own statistics; level 1 or more combines the selected children;
	 * negative levels return null.
	 */
	public int[][] getMath(int level)
		{
		// dimension 0: hist index, dimension 1: properties:
		// 0 mean (x10), 2 min, 3 max, 4 count, 5 and 6 averages per day (x10)
		int nDescriptions = 9;
		int[][] rtnValues;

		if (level == 0)
			{
			rtnValues = new int[ this.histMins.length ][ nDescriptions ];

			for (int iHists = 0; iHists < this.histMins.length; iHists++)
				{
				rtnValues[ iHists ][ 2 ] = this.histMins[ iHists ];
				rtnValues[ iHists ][ 3 ] = this.histMaxs[ iHists ];
				// Integer arithmetic on ten times the sum plus 5: a sum of 46 over a count of 10
				// gives (460 + 5) / 10 = 46, read as 4.6.
				rtnValues[ iHists ][ 0 ] = (int) (this.histCounts[ iHists ] > 0 ? (this.histSums[ iHists ] * 10 + 5) / this.histCounts[ iHists ] : 0);
				rtnValues[ iHists ][ 4 ] = this.histCounts[ iHists ];

				rtnValues[ iHists ][ 5 ] = -1; // for init
				rtnValues[ iHists ][ 6 ] = -1; // for init
				}

			// hists with daily aggregated values
			int[] histsDaily = {0,
					Constants.REVIEW_HOUR_A_IDX,
					Constants.REVIEW_HOUR_B_IDX,
					Constants.REVIEW_HOUR_C_IDX,
					Constants.REVIEW_HOUR_D_IDX,
					Constants.DURATION_A_IDX,
					Constants.DURATION_B_IDX,
					Constants.DURATION_C_IDX,
					Constants.DURATION_D_IDX,
					Constants.INTERVAL_SUM_IDX,
					Constants.INTERVALS_FORGET_RATE_IDX,
					Constants.USAGE_DURATION_A_IDX,
					Constants.USAGE_DURATION_B_IDX,
					Constants.USAGE_DURATION_C_IDX,
					Constants.USAGE_DURATION_D_IDX,
					Constants.PROGRESS_A_IDX,
					Constants.PROGRESS_B_IDX,
					Constants.PROGRESS_C_IDX,
					Constants.PROGRESS_D_IDX,
					Constants.REVIEWS_DONE_IDX,
					Constants.TEMP_LAPSES_IDX,
					Constants.TEMP_RECALLS_IDX,
					Constants.CARDS_STUDIED_IDX,
					Constants.GAMES_PLAYED_IDX,
					};

			// Only the listed day-based histograms get per-day averages, and only those the node
			// actually has, which is what the length check guards.
			for (int iHists : histsDaily)
				{
				if (iHists < this.hists.length)
					{
					int[] histD = this.hists[ iHists ];
					int[] histRangesD = Constants.HIST_RANGES_W_TRACK[ iHists ];
					int nBins = histRangesD.length;
					long sumBinValues = 0;
					for (int i2 = 0; i2 < nBins; i2++)
						{
						sumBinValues += histD[ i2 ];
						}

					// A negative minimum label means the histogram reaches that many days back, so
					// column 5 is the total divided by that day span. A sum of 70 over a minimum
					// of -14 gives round(700 / 14) = 50, read as 5.0 per day.
					if (rtnValues[ iHists ][ 2 ] < 0)
						{
						rtnValues[ iHists ][ 5 ] = Math.round(sumBinValues * 10.0f / -rtnValues[ iHists ][ 2 ]);
						// When the data reaches more than 28 days back, column 6 adds only the
						// bins from the label -28 up to, but not including, label 0, and divides
						// by 28.
						if (rtnValues[ iHists ][ 2 ] < -28)
							{
							// average over the last 28 days
							int i1 = Tools.findInInts(Constants.HB_DAY_NEG, (-28));
							int iLast = Tools.findInInts(Constants.HB_DAY_NEG, 0);
							if ((i1 >= 0) && (iLast >= 0) && (i1 < nBins) && (iLast < nBins))
								{
								sumBinValues = 0;
								for (; i1 < iLast; i1++)
									{
									sumBinValues += histD[ i1 ];
									}
								rtnValues[ iHists ][ 6 ] = Math.round(sumBinValues * 10.0f / 28);
								}
							}
						}//if-min
					}//if-iHists
				}//for-iHists
			}// if(level==0)
		else if (level >= 1)
			{
			int nHists = Constants.HIST_RANGES.length;
			int nNodes = getnNodes();
			rtnValues = new int[ nHists ][ nDescriptions ];
			long[] valSums = new long[ nHists ];
			int[] valCounts = new int[ nHists ];

			// Starting values of 10000000 and -10000000 let the first selected child set the real
			// minimum and maximum; with no child selected they remain in the result.
			for (int iHists = 0; iHists < nHists; iHists++)
				{
				rtnValues[ iHists ][ 2 ] = 10000000;
				rtnValues[ iHists ][ 3 ] = -10000000;
				rtnValues[ iHists ][ 0 ] = 0;
				valSums[ iHists ] = 0;
				valCounts[ iHists ] = 0;
				}

			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					for (int iHists = 0; iHists < nHists; iHists++)
						{
						// Logs which of the child's arrays are null before reporting, then carries
						// on with the remaining statistics.
						try
							{
							rtnValues[ iHists ][ 2 ] = Math.min(rtnValues[ iHists ][ 2 ], node.histMins[ iHists ]);
							rtnValues[ iHists ][ 3 ] = Math.max(rtnValues[ iHists ][ 3 ], node.histMaxs[ iHists ]);

							valSums[ iHists ] += node.histSums[ iHists ];
							valCounts[ iHists ] += node.histCounts[ iHists ];
							} catch (Exception e)
							{
							Tools.logProg("subNode.level: " + node.mNodeLevel);
							Tools.logProg("histMins " + ((node.histMins == null) ? " = " : " != ") + "null");
							Tools.logProg("histMaxs " + ((node.histMaxs == null) ? " = " : " != ") + "null");
							Tools.logProg("histSums " + ((node.histSums == null) ? " = " : " != ") + "null");
							Tools.logProg("histCounts " + ((node.histCounts == null) ? " = " : " != ") + "null");
							Tools.handleException(e);
							}
						}//iHists
					} // if(node.w)
				}//for-nNodes

			for (int iHists = 0; iHists < nHists; iHists++)
				{
				rtnValues[ iHists ][ 0 ] = valCounts[ iHists ] > 0 ? Math.round(valSums[ iHists ] * 10.0f / valCounts[ iHists ]) : 0;
				rtnValues[ iHists ][ 4 ] = valCounts[ iHists ];

				rtnValues[ iHists ][ 5 ] = -1;
				rtnValues[ iHists ][ 6 ] = -1;
				}//iHists
			}//if-level
		else
			{
			rtnValues = null;
			}
		return (rtnValues);
		}//method

	/**
	 * Bins 0 and 1 of the card-status histogram take the suspended and uncommitted totals. Bins 2
	 * to 5 group histogram 2 by range label below 20, below 100, below 500 and the rest. Bin i0-2
	 * of histogram 2 is classified by the label at i0. Recurses down to level 3.
	 */
	public void calcCardStatus()
		{
		hists[ Constants.CARD_STATUS_IDX ][ 0 ] = histSuspended;
		hists[ Constants.CARD_STATUS_IDX ][ 1 ] = histUncommitted;

		//init
		for (int i0 = 2; i0 < Constants.HIST_RANGES[ Constants.CARD_STATUS_IDX ].length; i0++)
			{
			hists[ Constants.CARD_STATUS_IDX ][ i0 ] = 0;
			}
		// card status aggregation by range
		for (int i0 = 2; i0 < Constants.HIST_RANGES[ 2 ].length; i0++)
			{
			int nInBin = hists[ 2 ][ i0 - 2 ];
			int range = Constants.HIST_RANGES[ 2 ][ i0 ];

			if (range < 20)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 2 ] += nInBin;
				} else if (range < 100)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 3 ] += nInBin;
				} else if (range < 500)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 4 ] += nInBin;
				} else
				{
				hists[ Constants.CARD_STATUS_IDX ][ 5 ] += nInBin;
				}
			}// for iHists

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcCardStatus();
				}
			}// if not leaf
		}

	/**
	 * Adds 1 and shifts right by 8, i.e. divides by 256: a bin of 511 becomes 2 and 254 becomes 0.
	 * Each call divides again, so it must run once per fresh aggregation.
	 */
	public void rescaleKnowledge()
		{
		int nBins = Constants.HIST_RANGES[ Constants.KNOWLEDGE_IDX ].length;
		for (int bin = 0; bin < nBins; bin++)
			{
			hists[ Constants.KNOWLEDGE_IDX ][ bin ] = ((hists[ Constants.KNOWLEDGE_IDX ][ bin ] + 1) >> 8);
			}
		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.rescaleKnowledge();
				}
			}// if not leaf
		}

	/**
	 * Sorts recall-rate bins into five remembrance bands: negative rates in 4, below 80 in 3,
	 * below 90 in 2, below 100 in 1, and 100 or more in 0. The count at bin-1 is paired with the
	 * label at bin.
	 */
	public void calcRememberance()
		{
		// clear remembrance hist
		for (int bin = 1; bin < Constants.HIST_RANGES[ Constants.REMEMBERANCE_IDX ].length; bin++)
			{
			hists[ Constants.REMEMBERANCE_IDX ][ bin ] = 0;
			}

		int recallSum = 0;
		int recallWeightedSum = 0;

		for (int bin = 1; bin < Constants.HIST_RANGES[ Constants.RECALL_RATE_IDX ].length; bin++)
			{
			int n = hists[ Constants.RECALL_RATE_IDX ][ bin - 1 ];
			int recallRate = Constants.HIST_RANGES[ Constants.RECALL_RATE_IDX ][ bin ];

			recallSum += n;
			recallWeightedSum += n * recallRate;

			if (recallRate < 0)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 4 ] += n;
				} else if (recallRate < 80)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 3 ] += n;
				} else if (recallRate < 90)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 2 ] += n;
				} else if (recallRate < 100)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 1 ] += n;
				} else
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 0 ] += n;
				}
			}// for iHists

		if (recallSum > 0)
			{
			// Weighted mean times 100 with rounding: three cards at 90 and one at 100 give (370 *
			// 100 + 2) / 4 = 9250, read as 92.50.
			mRecallRate = (recallWeightedSum * 100 + recallSum / 2) / recallSum;
			} else
			{
			mRecallRate = -1;
			}

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcRememberance();
				}
			}// if not leaf
		}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void calcIntervalsForgetRate()
		{
		long sumRate = 0;
		long sumIntervals = 0;

		for (int i0 = 0; i0 < Constants.HIST_RANGES[ Constants.INTERVALS_FORGET_RATE_IDX ].length; i0++)
			{
			hists[ Constants.INTERVALS_FORGET_RATE_IDX ][ i0 ] = 0;
			}

		for (int i0 = 0; i0 < Constants.HIST_RANGES[ Constants.INTERVALS_FORGET_RATE_IDX ].length; i0++)
			{
			int nDone = hists[ Constants.INTERVALS_DONE_IDX ][ i0 ];

			if (nDone > 0)
				{
				int forgetRate = hists[ Constants.INTERVALS_FORGOTTEN_IDX ][ i0 ] * 100 / nDone;
				hists[ Constants.INTERVALS_FORGET_RATE_IDX ][ i0 ] = forgetRate;

				sumRate += nDone * forgetRate;
				sumIntervals += nDone;
				}// if nDone>0
			}// for iHists

		histMins[ Constants.INTERVALS_FORGET_RATE_IDX ] = 0;
		histMaxs[ Constants.INTERVALS_FORGET_RATE_IDX ] = histMaxs[ Constants.INTERVALS_DONE_IDX ];
		histCounts[ Constants.INTERVALS_FORGET_RATE_IDX ] = (int) (sumIntervals);
		histSums[ Constants.INTERVALS_FORGET_RATE_IDX ] = sumRate;
		// The overall mean is weighted by how many intervals each bin holds. Bins with 20 done/3
		// forgotten (rate 15) and 10 done/5 forgotten (rate 50) give 800 * 100 / 30 = 2666. With
		// no data the mean is -1.
		histMeans[ Constants.INTERVALS_FORGET_RATE_IDX ] = (int) ((sumIntervals > 0) ? sumRate * 100 / sumIntervals : -1);

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcIntervalsForgetRate();
				}
			}// if not leaf
		}

	/**
	 * Counts today's reviews in this node's subtree by the last entry of each card's AnswerHist.
	 * Row 0 has four answer buckets; row 1 holds a sum of the entry's fourth part, the number of
	 * counted answers, and the average of its second part.
	 */
	public int[][] calcTodaysReviewResults()
		{
		int[][] rv = new int[ 2 ][ 0 ];
		rv[ 0 ] = new int[]{0, 0, 0, 0};
		rv[ 1 ] = new int[]{0, 0, 0};

		SQLiteDatabase db = mDatabase.getReadableDatabase();
		String queryWhere = genWhere(0, false, "");
		queryWhere += " AND DayLastReview = " + CardDatabase.getTodayAsDay();
		Cursor cor = mDatabase.queryCursor(false,
				false,
				"FlashCards",
				new String[]{"AnswerHist"},
				queryWhere,
				null,
				null,
				null,
				null,
				null);
		db.beginTransaction();
		try
			{
			while (cor.moveToNext())
				{
				String ansHistList = cor.getString(0);
				// Entries are ';'-separated and the parts of an entry are '/'-separated. For a
				// last entry split into B, 7, x, 40, bucket 1 rises by one, rv[1][0] by 40 and
				// rv[1][2] by 7.
				String[] answers1 = ansHistList.split(";");
				String sLastAns = answers1[ answers1.length - 1 ];
				String[] ans0 = sLastAns.split("/");

				char answerChoice1 = ans0[ 0 ].charAt(0);
				switch (answerChoice1)
					{
					// J and C share bucket 2 and K and A share bucket 0. Any other letter skips
					// the card entirely, so it adds nothing to the duration sums either.
					case 'J':
						rv[ 0 ][ 2 ]++;
						break;
					case 'K':
						rv[ 0 ][ 0 ]++;
						break;
					case 'A':
						rv[ 0 ][ 0 ]++;
						break;
					case 'B':
						rv[ 0 ][ 1 ]++;
						break;
					case 'C':
						rv[ 0 ][ 2 ]++;
						break;
					case 'D':
						rv[ 0 ][ 3 ]++;
						break;
					default:
						continue;
					}

				rv[ 1 ][ 0 ] += Integer.parseInt(ans0[ 3 ]);
				rv[ 1 ][ 1 ]++;//nDurations
				rv[ 1 ][ 2 ] += Integer.parseInt(ans0[ 1 ]);
				}//while(mCursor.moveToNext())

			db.setTransactionSuccessful();
			} catch (Exception e)
			{
			Tools.handleException(e);
			} finally
			{
			db.endTransaction();
			cor.close();
			}//try-finally
		// Turns the summed second parts into an average per counted answer, guarded against zero
		// answers.
		if (rv[ 1 ][ 1 ] > 0)
			{
			rv[ 1 ][ 2 ] /= rv[ 1 ][ 1 ];
			}
		return (rv);
		}

	/**
	 * The value isn't correct before getSumIntervalProp has been called
	 */
	public String calcAwards(Context mContext) {
		StringBuilder sbAwards = new StringBuilder();

		if (this == mTopNode) {
			// called on top node only:
			mDatabase.queryCursorGetSumProp("CurrInt");
			getSumIntervalProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers);
		}
		for (CardNode node : mNodes) {
			StringBuilder sbAwards1 = null;
			int nStarsOld = node.nStars;
			int sumInterval = node.sumInterval;
			int nCommitted = node.getnCommitted(null);
			int nLearnable = Math.max(0, node.getnTotal(null) - node.getnSuspended(null));
			// The entry test needs more than 20 committed cards, or more than three quarters of
			// the learnable ones, so nCommitted is at least 1 in the divisions below. Otherwise
			// the stars drop to 0.
			if (nCommitted > 20 || nCommitted > nLearnable * 3 / 4 ) {
				// && binds tighter than ||, so a node whose learnable cards are all committed is
				// first set to 1 star; the climb below then continues from 1.
				if (node.nStars == 0 && sumInterval / nCommitted > 15 && nCommitted > nLearnable * 3 / 4 || nCommitted == nLearnable)
					node.setnStars(1);
				// The upward checks run in order and each one needs the level the previous one
				// reached, so a single pass can climb several steps, e.g. from 0 to 9 when the
				// mean exceeds 600.
				if (node.nStars == 1 && sumInterval / nCommitted > 25)
					node.setnStars(2);
				if (node.nStars == 2 && sumInterval / nCommitted > 40)
					node.setnStars(3);
				if (node.nStars == 3 && sumInterval / nCommitted > 60)
					node.setnStars(4);
				if (node.nStars == 4 && sumInterval / nCommitted > 90)
					node.setnStars(5);
				if (node.nStars == 5 && sumInterval / nCommitted > 150)
					node.setnStars(6);
				if (node.nStars == 6 && sumInterval / nCommitted > 250)
					node.setnStars(7);
				if (node.nStars == 7 && sumInterval / nCommitted > 400)
					node.setnStars(8);
				if (node.nStars == 8 && sumInterval / nCommitted > 600)
					node.setnStars(9);
				// The downward thresholds lie below the upward ones (540 against 600, 360 against
				// 400, and so on), so a mean near one threshold doesn't flip the level on every
				// pass. From 3 stars a mean of 30 drops to 2 and stays there, since 30 is not
				// below 22.
				if (node.nStars == 9 && sumInterval / nCommitted < 540)
					node.setnStars(8);
				if (node.nStars == 8 && sumInterval / nCommitted < 360)
					node.setnStars(7);
				if (node.nStars == 7 && sumInterval / nCommitted < 225)
					node.setnStars(6);
				if (node.nStars == 6 && sumInterval / nCommitted < 135)
					node.setnStars(5);
				if (node.nStars == 5 && sumInterval / nCommitted < 81)
					node.setnStars(4);
				if (node.nStars == 4 && sumInterval / nCommitted < 54)
					node.setnStars(3);
				if (node.nStars == 3 && sumInterval / nCommitted < 36)
					node.setnStars(2);
				if (node.nStars == 2 && sumInterval / nCommitted < 22)
					node.setnStars(1);
				if (node.nStars == 1 && sumInterval / nCommitted < 13)
					node.setnStars(0);
				if (node.nStars > nStarsOld) {
					sbAwards1 = new StringBuilder("\n");
					sbAwards1.append(nStarsOld);
					sbAwards1.append("\t");
					sbAwards1.append(node.nStars);
					sbAwards1.append("\t");
					sbAwards1.append(node.getName());
				}
			} else node.setnStars(0);
			if (sbAwards1 != null) sbAwards.append(sbAwards1);
			// recurse only while the node level is shallow enough
			if (getNodeLevel() < 3) sbAwards.append(node.calcAwards(mContext));
		}
		if (sbAwards.length() > 0) return sbAwards.toString();
		else return "";
	}

	/**
	 * Get sum of interval for node including all sub nodes, which sum is stored in return value.
	 * Store sum of interval this node and all sub nodes in this node and all sub nodes.
	 */
	protected int getSumIntervalProp(StringBuilder sParent, String[] itemPaths, int[] itemValues) {
		int nParentChars = sParent.length();
		if (nParentChars > 0) sParent.append("/");
		sParent.append(mName);
		sumInterval = 0;
		int idx = Tools.findInStrings(itemPaths, sParent.toString());
		if (idx >= 0) sumInterval = itemValues[idx];
		for (CardNode node : mNodes) sumInterval += node.getSumIntervalProp(sParent, itemPaths, itemValues);
		sParent.delete(nParentChars, sParent.length());
		return sumInterval;
	}

	public void saveToStringBuilder(StringBuilder sbSaves, boolean writeNodeLine) {
		saveToStringBuilder(sbSaves, writeNodeLine, true);
	}

	/**
	 * Writes the subtree in preorder, one line per node, which is the order readFromStrings
	 * expects when loading.
	 */
	public void saveToStringBuilder(StringBuilder sbSaves, boolean writeNodeLine, boolean writePaths) {
		sbSaves.append(this.generateSaveString(writeNodeLine, writePaths));
		sbSaves.append("\n");
		for (CardNode node : mNodes)
			node.saveToStringBuilder(sbSaves, true, writePaths);
	}

	/**
	 * Reads one save line per name in mNodeNames, in preorder. Lines that don't match
	 * VALID_CARD_NODE_OR_CARD_PATTERN are continuation lines and are joined with "<ReTuRn>". Each
	 * parsed node is handed to FileIo.addOrMergeStack, then its own children are read. Returns the
	 * index of the first unread line.
	 */
	protected int readFromStrings(String[] sSaves,
										   int nodeLinePos, int mode, int nTestCards, int[] destSels,
										   boolean continueExisting) {
		if (mNodeNames == null) return nodeLinePos;
		for (int i = 0; i < mNodeNames.length; i++) {
			CardNode subNode = new CardNode(mDatabase, mTopNode, this, "newNode",
					mIsChildOfTopNode, false);
			String field3 = sSaves[nodeLinePos];
			nodeLinePos++;
			// join continuation lines until the next node or card line
			while (nodeLinePos < sSaves.length && !Constants.VALID_CARD_NODE_OR_CARD_PATTERN.matcher(sSaves[nodeLinePos]).find()) {
				field3 = field3 + "<ReTuRn>" + sSaves[nodeLinePos];
				nodeLinePos++;
			}
			// onlyForCustom false makes the parser take the node name from the line, replacing the
			// placeholder "newNode".
			subNode.analyseSavedString(field3, false);
			FileIo.addOrMergeStack(this, subNode, FileIo.sStackImportMode
					!= 3, true, continueExisting);
			nodeLinePos = subNode.readFromStrings(sSaves, nodeLinePos, mode, nTestCards, destSels, continueExisting);
		}
		return nodeLinePos;
	}

	/**
	 * Rows must arrive depth-first: column 0 is the name, 1 the save string, 2 a path. A row whose
	 * path has no more slashes than this node's full name is not below this node. The cursor then
	 * steps back so the caller's loop reads that row again.
	 */
	protected boolean readFromNodeDatabase(Cursor nodeCursor) throws SQLException {
		boolean valid = analyseSavedString(nodeCursor.getString(1));
		isSaved = true;
		if (mNodeNames == null) return valid;
		int nNodeSlashes = Tools.countOccurrences(getFullName(), '/');
		while (nodeCursor.moveToNext()) {
			String nodeName = nodeCursor.getString(0);
			final int nSlashes = Tools.countOccurrences(nodeCursor.getString(2), '/');
			if (nSlashes <= nNodeSlashes) {
				// Undo Cursor-read
				nodeCursor.moveToPrevious();
				break;
			}
			// deeper rows belong to this node: read them as sub nodes
			CardNode node = new CardNode(mDatabase, mTopNode, this, nodeName,
					mIsChildOfTopNode, true);
			// The result stays false once any sub node fails to parse, but reading continues so
			// the rest of the tree still loads.
			valid &= insertNode(node).readFromNodeDatabase(nodeCursor);
		}
		return valid;
	}

	/**
	 * Reads exactly as many following rows as mNodeNames lists, each as a child, and shows an
	 * alert when the table ends early; deeper levels then use the slash-counting reader.
	 */
	protected boolean readFromNodeDatabaseOld(Cursor nodeCursor) throws SQLException {
		boolean valid = analyseSavedString(nodeCursor.getString(1));
		isSaved = true;
		for (int i = 0; i < (mNodeNames == null ? 0 : mNodeNames.length); i++) {
			if (!nodeCursor.moveToNext()) {
				Alerts.oneButton(CardTopNode.mContext, "Database ends prematurely reading subnodes " +
						"of " + getFullName());
				valid = false;
			} else {
				String nodeName = nodeCursor.getString(0);
				CardNode node = new CardNode(mDatabase, mTopNode, this, nodeName,
						mIsChildOfTopNode, true);
				valid = valid & insertNode(node).readFromNodeDatabase(nodeCursor);
			}
		}
		return valid;
	}

	/**
	 * Walks NodeTable rows in the same preorder as the tree. Differing save strings mark the node
	 * unsaved and are noted in result. A differing child name marks the structure as changed and
	 * stops the comparison for this node.
	 */
	protected void compareNodeWithDatabase(Cursor nodeCursor, StringBuilder result) throws SQLException {
		String nodeSaveString = generateSaveString(true);
		String nodeDbLine = nodeCursor.getString(1);
		if (!nodeDbLine.equals(nodeSaveString)) {
			result.append("\n");
			result.append("" + mName + ": data");
			Log.v("NodeInconsistency", nodeSaveString + " ---> " + nodeDbLine);
			resetIsSaved(null);
		}

		if (mNodeNames == null) return;
		for (int i = 0; i < (mNodeNames == null ? 0 : mNodeNames.length); i++) {
			if (!nodeCursor.moveToNext()) {
				result.append("\n");
				result.append("Database ends prematurely reading subnodes " +
						"of " + getFullName());
				continue;
			}
			String nodeDbName = nodeCursor.getString(0);
			if (!nodeDbName.equals(mNodeNames[i])) {
				result.append("\n");
				result.append(mNodeNames[i] + " -> " + nodeDbName);
				Log.v("NodeInconsistency", mNodeNames[i] + " ---> " + nodeDbName);
				resetIsSaved(null);
				mTopNode.nodeStructureChanged = true;
				return;
			}
			getNode(nodeDbName).compareNodeWithDatabase(nodeCursor, result);
		}
	}

	/**
	 * Sets mIsChildOfTopNode on every node of the subtree and lists the names that had it cleared.
	 */
	protected void testOnIsTopNodeChild(StringBuilder result) throws SQLException {
		if (!mIsChildOfTopNode) {
			result.append("\n");
			result.append(mName);
			mIsChildOfTopNode = true;
		}
		for (CardNode node : mNodes)
			node.testOnIsTopNodeChild(result);
	}

	/**
	 * Without a cursor every node of the subtree is inserted. With a cursor the rows are matched
	 * by position in preorder, each unsaved node updating its row by _id. If the rows run out, the
	 * structure is flagged as changed and this node's children are skipped.
	 */
	public void saveToNodeDatabase(SQLiteDatabase database, Cursor nodeCursor) {
		ContentValues values = new ContentValues();
		values.put("Node", mName);
		if (mNodeLevel == 0) {
			values.put("Parent", "");
			values.put("Level1", "");
			values.put("Field2", mName);
		} else if (mNodeLevel >= 1 && mNodeLevel <= 10) {
			// Level1 holds the name of the ancestor on the first level
			CardNode level1Node = this;
			for (int i = 1; i < mNodeLevel; i++) level1Node = level1Node.mParent;
			values.put("Parent", mParent.mName);
			values.put("Level1", level1Node.mName);
			values.put("Field2", getPath("/") + "/" + mName);
		}
		values.put("DayCreated", CardDatabase.getTodayAsDay());
		values.put("ItemPath", getPath("/"));
		values.put("Field1", mName);
		values.put("IsNode", 1);
		values.put("Selected", mSelected);
		values.put("Field3", generateSaveString(true));
		values.put("Field4", mNotCompleted);
		if (nodeCursor != null) {
			if (!nodeCursor.moveToNext()) {
				mTopNode.nodeStructureChanged = true;
				Log.e("CardNode", "Database ends prematurely reading node object: " + getFullName());
				return;
			}
			if (!isSaved) {
				database.update("NodeTable", values, "_id = ?", new String[] { nodeCursor.getString(0) });
				isSaved = true;
			}
		} else database.insertOrThrow("NodeTable", null, values);
		for (CardNode node : mNodes)
			node.saveToNodeDatabase(database, nodeCursor);
	}

	/**
	 * Appends the full path of every node of the subtree in preorder, one per line.
	 */
	public StringBuilder getNodeTree(StringBuilder nodes) {
		nodes.append(getFullName());
		nodes.append("\n");
		for (CardNode node: mNodes) {
			node.getNodeTree(nodes);
		}
		return nodes;
	}

	/**
	 * Appends this node's name and then each ancestor's, each after a newline, ending with the
	 * root.
	 */
	public StringBuilder getNodeHierarchy(StringBuilder nodes) {
		nodes.append("\n");
		nodes.append(getName());
		if (mParent != null) mParent.getNodeHierarchy(nodes);
		return nodes;
	}

	/**
	 * Rebuilds two parallel line lists on the top node, full paths and indented display entries,
	 * for every node below this one, optionally headed by this node itself. The leading newline is
	 * cut off before splitting, and both lists become null when nothing was added.
	 */
	public void getStructuredNodeTree(boolean isHeadline) {
		mTopNode.sbSntFullPaths = new StringBuilder("");
		mTopNode.sbSntEntries = new StringBuilder("");
		if (isHeadline) {
			mTopNode.sbSntFullPaths.append("\n").append(getFullName());
			mTopNode.sbSntEntries.append("\n").append(getName());
		}
		int nSubNodes = mNodes.size(), m = 0;
		for (CardNode node : mNodes) {
			node.getStructuredNodeTree(0, m == nSubNodes - 1);
			m++;
		}
		if (mTopNode.sbSntFullPaths.length() > 0) {
			mTopNode.mSntFullPaths = mTopNode.sbSntFullPaths.substring(1).toString()
					.split("\n", -1);
			mTopNode.mSntEntries = mTopNode.sbSntEntries.substring(1).toString()
					.split("\n", -1);
		} else {
			mTopNode.mSntFullPaths = null;
			mTopNode.mSntEntries = null;
		}
	}

	/**
	 * Indents two spaces per level, cut from a fixed run of spaces. The last child of each parent
	 * gets the corner connector and every other child the tee connector.
	 */
	public void getStructuredNodeTree(int nLevel, boolean isLastSubNode) {
		mTopNode.sbSntFullPaths.append("\n").append(getFullName());
		mTopNode.sbSntEntries.append("\n")
				.append("                                                               ".substring(0, 2 * nLevel))
				.append(isLastSubNode ? "\u2514 " : "\u251c ")
				.append(getName());
		int nSubNodes = mNodes.size(), m = 0;
		for (CardNode node : mNodes) {
			node.getStructuredNodeTree(nLevel + 1, m == nSubNodes - 1);
			m++;
		}
	}

	public String generateSaveString(boolean writeName) {
		return generateSaveString(writeName, true);
	}

	/*
	 * Generates a tab separated string of this node. ExplicitData selects
	 * this node's own field values instead of the effective (inherited)
	 * ones; verbose includes the statistics counters, otherwise 0 is written.
	 */
	public String generateSaveString(boolean ExplicitData, boolean verbose)
	{
		String stringNode="";
		stringNode += mName;
		stringNode += "\t54\t"+mNodeLevel+"\t"+Tools.concatStrings(tags," ") ;
		if (ExplicitData) {
			stringNode += "\t"+mEnableAutoRead+"\t"+mExtraButtonFlags+"\t" +(mPlaySteps!=null ? mPlaySteps : "null")+"\t";
			stringNode+=(mUseMP3s==null ? "null" : Tools.concatIntsToString(mUseMP3s,","));
			stringNode+="\t"+mCombinedLL;
			stringNode += "\t"+(mReadingReplacements == null ? "null" : mReadingReplacements.replace("\n","<ReTuRn>"));
			stringNode+="\t"+mLastChangeTime+"\t"+nChanged;
			stringNode+="\t"+mExtrasField+"\t"+mExtrasMode;
		} else {
			stringNode += "\t"+mEnableAutoRead+"\t"+getExtraButtonFlags()+"\t"+(mPlaySteps == null ? "null" : mPlaySteps)+"\t";
			stringNode+=(getUseMP3s()==null ? "null" : Tools.concatIntsToString(getUseMP3s(),","));
			stringNode+="\t"+mCombinedLL;
			stringNode += "\t"+(getReadingReplacements() == null ? "null" : getReadingReplacements().replace("\n","<ReTuRn>"));
			stringNode+="\t"+mLastChangeTime+"\t"+nChanged;
			stringNode+="\t"+getExtrasField()+"\t"+getExtrasMode();
		}
		stringNode+="\t"+mVersionSteps;
		if (ExplicitData) {
			// The e-mail goes through Tools.crypt here, and analyseSavedString passes the column
			// through Tools.crypt again when reading.
			stringNode += "\t"+Tools.crypt(mAuthorEmail)+"\t"+mCommitOrder+"\t"+mLearningLevel;
		} else {
			stringNode += "\t"+Tools.crypt(mAuthorEmail)+"\t"+getCommitOrder()+"\t"+getLearningLevel();
		}
		// When verbose is false the counters are written as 0, so two nodes with the same
		// configuration produce the same text whatever their card numbers.
		stringNode += "\t"+mLastUpDownloadDate+"\t"+mRating+"\t"+mReview+"\t"+versionLibrary+"\t"+(verbose ? nSuspended:0);
		// Long ids carry an "id" prefix, which the reader strips with substring(2).
		stringNode+="\tid"+mStackId+"\tid"+mUploadId;
		if (ExplicitData) {
			stringNode += "\t"+mFirstIntervals+"\t"+(mIsWizOn == null ? "null" : ""+mIsWizOn)+"\t"+mFeatures;
		} else {
			stringNode += "\t"+getFirstIntervals()+"\t"+(getIsWizOn()==null ? "null" : ""+getIsWizOn())+"\t"+mFeatures;
		}
		// Sticky fields are written either as the single token "nUlL" (null or all empty) or as
		// exactly 8 columns.
		if (mStickyFields == null || Tools.haveSameElements(mStickyFields, Constants.EMPTY_FIELDS))
			stringNode+= "\tnUlL";
		else
		for (int i=0; i< 8; i++) {
			stringNode+= "\t"+(mStickyFields[i].replace("\n", "<ReTuRn>"));
		}
		stringNode+="\t"+(mCustomTheme == null ? "" : mCustomTheme.generateSaveString(false));
		stringNode += "\t"+(mCustomMapping != null ? mCustomMapping.generateSaveString(false) : "");
		stringNode+="\t"+(ExplicitData ? mHintMode : getHintMode());
		if (ExplicitData) {
			// The audio map is written as its length followed by that many entries; -1 stands for
			// null.
			if (mAudioMap == null) stringNode+="\t-1";
			else {
				stringNode+="\t"+mAudioMap.length;
				for (int i = 0; i < mAudioMap.length; i++) stringNode += "\t"+mAudioMap[i];
			}
		} else {
			if (getAudioMap() == null) stringNode+="\t-1";
			else {
				stringNode+="\t"+getAudioMap().length;
				for (int i = 0; i < getAudioMap().length; i++) stringNode+="\t"+getAudioMap()[i];
			}
		}
		String keywordsCopy=(ExplicitData ? mKeywords : getKeywords());
		stringNode+="\t"+mCreationDate+"\t"+mAuthor+"\t"+mSource+"\t" +(keywordsCopy==null ? null : keywordsCopy.replace("\n", "<ReTuRn>").replace('\t', ' '));
		stringNode+="\t"+(ExplicitData ? mHintField : getHintField());
		stringNode+="\tid"+mFamilyStackId+"\t"+mMergedNames.replace("\n", "[reT}");
		// The extra tab after mNotCompleted leaves an empty column, named "unused" in the header
		// row. The reader skips it in case 18 for versions from 26 on.
		stringNode+="\t"+(verbose ? Boolean.valueOf(mNotCompleted) : 0)+"\t";
		stringNode+="\t"+(ExplicitData ? mEasyBonus : getEasyBonus());
		stringNode+="\t"+(ExplicitData ? mIntervalMod : getIntervalMod());
		stringNode+="\t"+(ExplicitData ? mDefaultDiff : getDefaultDiff());
		stringNode+="\t"+(ExplicitData ? mPrefix : getPrefix());
		String description = ExplicitData ? (mDescription==null ? "null" : mDescription) : getDescription();
		stringNode+="\t"+(description==null ? null : description.replace("\n", "<ReTuRn>").replace('\t', ' '));
		stringNode+="\t"+(ExplicitData ? mLanguage3 : getLanguage3());
		stringNode+="\t"+(ExplicitData ? mAnswerMode : getAnswerMode());
		stringNode+="\t"+(verbose ? nStars:0);
		stringNode+="\t"+mWizMod;
		if (ExplicitData) {
			if (mFieldStyles!=null) stringNode+="\t"+Tools.concatStrings(mFieldStyles,",");
			else stringNode += "\tnUlL";
		} else stringNode+="\t" +Tools.concatStrings(getFieldStyles(),",");
		if (verbose) stringNode+="\t"+nToAwake; else stringNode+="\t0";
		stringNode+="\t"+(ExplicitData ? mLanguage1 : getLanguage1());
		stringNode+="\t"+(ExplicitData ? mLanguage2 : getLanguage2());
		stringNode+="\t"+(ExplicitData ? mThemeName : getThemeName());
		stringNode+="\t"+(ExplicitData ? mThemeColor : getThemeColor());
		stringNode+="\t"+(ExplicitData ? mThemeScaling : getThemeScaling());
		stringNode+="\t"+getMappingName();
		stringNode+="\t"+(ExplicitData ? mNumFieldsToShow : getFieldsToShow());
		if (ExplicitData) {
			if (mFieldNames!=null) {
				for (int i=0; i<8; i++) stringNode+="\t"+mFieldNames[i].replace("\n", "<ReTuRn>");
			} else stringNode+="\tnUlL";
		} else {
			for (int i=0; i<8; i++) stringNode+="\t"+(getFieldNames()[i].replace("\n", "<ReTuRn>"));
		}
		stringNode+="\t"+(ExplicitData ? mSortConfig : getSortConfig());
		stringNode+="\t"+(ExplicitData ? mOrderBy : getOrderBy());
		stringNode+="\t"+mAuto;
		stringNode+="\t"+(ExplicitData ? mImageSize : getImageSize());
		stringNode+="\t"+(ExplicitData ? (mDataFolder==null ? "null" : mDataFolder) : getDataFolder());
		// mSelected sits between nCommitted and nDelayed here, and the reader reads the columns in
		// that same order.
		stringNode+="\t"+nTotal+"\t"+(verbose ? nToReview:0)+"\t"+(verbose ? nToStudy:0)+"\t"+(verbose ? nCommitted:0)+"\t"+mSelected+"\t"+(verbose ? nDelayed:0)+"\t"+(verbose ? lastListTopPos:0);
		// an empty column is left before the node count
		stringNode+= "\t\t"+getnNodes();
		for (CardNode i : mNodes) stringNode+="\t"+i.mName;
		return stringNode;
	}

	// column names matching the layout of generateSaveString
	public String generateHeaderString(boolean ExplicitData) {
		String strName ="nodeName\tnodeVersion\tnodeLevel\ttags\tenableAutoRead\textraButtonFlags\tplaySteps\tuseMP3\tcombinedLL\treadingReplacements\tlastChangeTime\tnChanges\textrasField\textrasMode\tdayLastEdited\tauthorEmail\tcommitOrder\tlearningLevel\tdownloadDate\trating\treview\tversion\tnSuspended\tfamilyId\tuploadId\t2ndInterval\tisWizOn\tfeatures\tstickyFields[8]\tcustomTheme\tcustomMapping\tHintMode";
		if (ExplicitData) {
			if (mAudioMap==null) {
				strName+="\taudioMap";
			} else {
				strName += "\taudioMap";
				for (int i=0; i<mAudioMap.length;i++) strName+= "\tam"+i;
			}
		} else {
			if (getAudioMap()==null) {
				strName+="\taudioMap";
			} else {
				strName += "\taudioMap";
				for (int i=0; i<getAudioMap().length;i++) strName+= "\tam"+i;
			}
		}
		strName+="\tcreationDate\tauthor\tsource\tkeywords\thintField\tfamilyStackId\tmergedNames\tnotCompleted\tunused\teasyBonus\tintervalMod\tdefaultDiff\tprefix\tdescription\tlanguage3\tanswerMode\tnStars\twizMod\tfieldStyles\tnToAwake\tlanguage1\tlanguage2\tthemeName\tthemeColor\tthemeScaling\tmappingName\tfieldsToShow\tfieldNames[8]\tsortConfig\torderBy\tautoAwake\timageSize\tdataFolder" +
				"\tnTotal\tnToReview\tnToStudy\tnActive\tshowFrontSide\tnDelayed\tlastListTopPos\tdummy"+"\tnNodes\tnodes";
		return strName;
	}

	// resets values equal to the parent's so that they are inherited again
	public void redoNodeInheritance(boolean recursive) {
		if (mParent != null) {
			if (getIsWizOn() == mParent.getIsWizOn()) {setIsWizOn(null);}
			if (java.util.Objects.equals(getLanguage1(), mParent.getLanguage1())) {setLanguage1(null);}
			if (java.util.Objects.equals(getLanguage2(), mParent.getLanguage2())) {setLanguage2(null);}
			if (java.util.Objects.equals(getLanguage3(), mParent.getLanguage3())) {setLanguage3(null);}
			{
				int uMP0[] = getUseMP3s();
				int uMP1[] = mParent.getUseMP3s();
				boolean similar = true;
				for (int i = getUseMP3s().length-1; i >= 0; i--) {
					similar &= (uMP0[i] == uMP1[i]);
				}
				if (similar) {setUseMP3s(null);}
			}
			if (getFieldsToShow() == mParent.getFieldsToShow()) {setFieldsToShow(-1);}
			{
				boolean similar = true;
				for (int i = 0; (i < 8); i++) {similar &= (getFieldNames()[i].equals(mParent.getFieldNames()[i]));}
				if (similar) {setFieldNames(null);}
			}
			if (getSortConfig().equals(mParent.getSortConfig())) {setSortConfig("");}
			if (getOrderBy().equals(mParent.getOrderBy())) {setOrderBy("");}
			if (getPrefix().equals(mParent.getPrefix())) {setPrefix("");}
			if (getThemeName().equals(mParent.getThemeName())) {setThemeName("");}
			if (getThemeColor().equals(mParent.getThemeColor())) {setThemeColor("");}
			if (getThemeScaling() == mParent.getThemeScaling()) {setThemeScaling(-1);}
			if (getImageSize().equals(mParent.getImageSize())) {setImageSize("");}
			if (getDataFolder().equals(mParent.getDataFolder())) {setDataFolder(null);}
			if (getHintField() == mParent.getHintField()) {setHintField(-1);}
			if (getHintMode() == mParent.getHintMode()) {setHintMode(-1);}
			if (getExtrasField() == mParent.getExtrasField()) {setExtrasField(-1);}
			if (getExtrasMode() == mParent.getExtrasMode()) {setExtrasMode(-1);}

			{
				int aM0[] = getAudioMap();
				int aM1[] = mParent.getAudioMap();

				if (aM0.length == aM1.length) {
					boolean same=true;
					for (int i=0; i <aM0.length;i++) same&=(aM0[i]==aM1[i]);
					if (same) setAudioMap(null);
				}
			}

			if (getAnswerMode() == mParent.getAnswerMode()) {setAnswerMode(-1);}
			if (getExtraButtonFlags() == mParent.getExtraButtonFlags()) {setExtraButtonFlags(-1);}
			if (getFirstIntervals() == mParent.getFirstIntervals()) {setFirstIntervals(-1);}

			if (getDefaultDiff() == mParent.getDefaultDiff()) {setDefaultDiff(-1);}
			if (getEasyBonus() == mParent.getEasyBonus()) {setEasyBonus(-1);}
			if (getIntervalMod() == mParent.getIntervalMod()) {setIntervalMod(-1);}
			if (getLearningLevel() == mParent.getLearningLevel()) {setLearningLevel(-1);}
			if (getCommitOrder() == mParent.getCommitOrder()) {setCommitOrder(-1);}
			if (getDescription().equals(mParent.getDescription())) {setDescription("");}
			if (getKeywords().equals(mParent.getKeywords())) {setKeywords("");}
		}

		if (recursive) { for (CardNode subNode : mNodes) {subNode.redoNodeInheritance(true);} }
	}

	// stores the effective values explicitly in this node
	public void ignoreInheritance() {
		if (mParent != null) {
			setKeywords(getKeywords());
			setIsWizOn(getIsWizOn());
			setDescription(getDescription());
			setThemeName(getThemeName());
			setThemeColor(getThemeColor());
			setThemeScaling(getThemeScaling());
			setPrefix(getPrefix());
			setAnswerMode(getAnswerMode());
			setExtraButtonFlags(getExtraButtonFlags());
			setFieldsToShow(getFieldsToShow());

			setFieldNames(getFieldNames().clone());

			setLanguage1(getLanguage1());
			setLanguage2(getLanguage2());
			setLanguage3(getLanguage3());
			setSortConfig(getSortConfig());
			setOrderBy(getOrderBy());
			setDataFolder(getDataFolder());
			setImageSize(getImageSize());
			setPlaySteps(getPlaySteps());
			setFirstIntervals(getFirstIntervals());
			setDefaultDiff(getDefaultDiff());
			setEasyBonus(getEasyBonus());
			setIntervalMod(getIntervalMod());
			setLearningLevel(getLearningLevel());
			setCommitOrder(getCommitOrder());

			setAudioMap(getAudioMap());
			setReadingReplacements(getReadingReplacements());
			setHintField(getHintField());
			setHintMode(getHintMode());
			setExtrasField(getExtrasField());
			setExtrasMode(getExtrasMode());
		}
	}

	public boolean analyseSavedString(String stringNode) {
		return analyseSavedString(stringNode,true);
	}

    private static final int NUM_FIELD_COLUMNS = 8;
	private static final int NUM_STICKY_FIELDS = 8;

	/**
	 * Fields follow the version column in the order of the case labels. The switch falls through,
	 * so a version-N line starts at case N and reads every older column down to case 1; older
	 * versions simply lack the newest leading columns. A parse error logs the line with tabs and
	 * newlines made visible and returns false, and fields read before the failure keep their new
	 * values.
	 */
	public boolean analyseSavedString(String mainNodeStr, boolean onlyForCustom) {
		try {
			String[] treeElems = TextUtils.split(mainNodeStr, "\t");
			int i=0;
			// onlyForCustom true keeps the current name and just skips the column.
			if (!onlyForCustom) setName(treeElems[i]);
			i++;
			int treeVers = Integer.parseInt(treeElems[i++]);
			// From version 2 on the level column is skipped; the level is taken from the tree
			// instead.
			if (treeVers>1) i++;
			// Versions below 25 carry no creation date, so it stays 0 for fixCreationDate to fill
			// in later.
			mCreationDate=0;
			// newer versions store additional entries in front, so each version falls through to the older ones
			switch(treeVers) {
				case 54:
					// split may cause empty strings in array so it has to be set to the empty array:
		            tags = treeElems[i++].split(" ");
		            if (tags[0].isEmpty()) tags=new String[0];
				case 53:
		            mEnableAutoRead = Integer.parseInt(treeElems[i++]);
				case 52:
		            mExtraButtonFlags = Integer.parseInt(treeElems[i++]);
				case 51:
					mPlaySteps = treeElems[i++];
					if (mPlaySteps.equals("null")) mPlaySteps=null;
				case 50:
		            {
			            String[] useMp3elems = treeElems[i++].split(",");
			            if (useMp3elems[0].equals("null")) {
							mUseMP3s = null;
			            }else{
				            mUseMP3s = new int[useMp3elems.length];
			            	for(int j=0;j<useMp3elems.length;j++) {
			            		mUseMP3s[j]=Integer.parseInt(useMp3elems[j]);
							}
						}
		            }
				case 49:
					mCombinedLL = Integer.parseInt(treeElems[i++]);
				case 47:
				case 48:
					String reads = treeElems[i++];
					if (reads.equals("null")) {
						mReadingReplacements=null;
					}else if (reads!=null) {
						mReadingReplacements = reads.replace("<ReTuRn>", "\n");
					}
				case 46:
					mLastChangeTime = Long.parseLong(treeElems[i++]);
					nChanged = Integer.parseInt(treeElems[i++]);
				case 45:
					mExtrasField = Integer.parseInt(treeElems[i++]);
					mExtrasMode = Integer.parseInt(treeElems[i++]);
				case 44:
					mVersionSteps = (int) Math.floor(Double.parseDouble(treeElems[i++]));
				case 43:
					mAuthorEmail = Tools.crypt(treeElems[i++]);
				case 42:
					mCommitOrder = Integer.parseInt(treeElems[i++]);
				case 41:
					mLearningLevel = Integer.parseInt(treeElems[i++]);
					if (treeVers < 49 && mLearningLevel >= 0) {
						// Migrates old learning levels. Below version 48, values 0 to 7 are first
						// mapped through the table, indexed by their highest bit (3 has highest
						// bit 2, giving 8). Below 49 the result is then reduced to its highest
						// bit, at most 1024.
						if (treeVers < 48 && mLearningLevel < 8) mLearningLevel = new int[]{0, 1, 8, 9, 64, 65, 72, 73, 512}[Integer.highestOneBit(mLearningLevel)];
						mLearningLevel = Math.min(1024, Integer.highestOneBit(mLearningLevel));
					}
					// Every version is capped at 1 << LEARNING_LEVEL_BITS.
					mLearningLevel = Math.min((1<<Constants.LEARNING_LEVEL_BITS), mLearningLevel);
				case 40:
					mLastUpDownloadDate = Integer.parseInt(treeElems[i++]);
				case 39:
					mRating = Integer.parseInt(treeElems[i++]);
					mReview = treeElems[i++];
				case 38:
					versionLibrary = Integer.parseInt(treeElems[i++]);
				case 37:
					nSuspended = Integer.parseInt(treeElems[i++]);
				case 36:
	            	String elem = treeElems[i++].substring(2);
	            	mStackId=Long.parseLong(elem);
					elem = treeElems[i++].substring(2);
					mUploadId = (int) Long.parseLong(elem);
				case 35:
				case 34:
					mFirstIntervals = Integer.parseInt(treeElems[i++]);
				case 33:
				case 32:
					{
						String wizString = treeElems[i++];
				        if (wizString.equals("null")) mIsWizOn=null; else mIsWizOn=Boolean.parseBoolean(wizString);
					}
				case 31:
					mFeatures = treeElems[i++];
				case 30:
					if (treeElems[i].equals("nUlL")) {
						mStickyFields = null;
						i++;
					}else{
						mStickyFields = new String[NUM_STICKY_FIELDS];
						for (int j=0; j<NUM_STICKY_FIELDS; j++) {
							mStickyFields[j]	= treeElems[i++].replace("<ReTuRn>", "\n");
						}
					}
				case 29:
					{
						String empty = treeElems[i++];
	   					// A non-empty column builds a ThemeElem and copies its name into
	   					// mThemeName; an empty column means no custom theme.
	   					mCustomTheme = empty.equals("") ? null : new ThemeElem(empty);
						if (mCustomTheme!=null) mThemeName=mCustomTheme.name;
					}
				case 28:
					{
						String empty = treeElems[i++];
	   					mCustomMapping = empty.equals("") ? null : new MappingElem(empty);
						if (mCustomMapping!=null) mMappingName=mCustomMapping.name;
					}
				case 27:
					mHintMode = Integer.parseInt(treeElems[i++]);
				case 26:
	           		{
			           	// From version 26 the audio map is a length followed by that many entries,
			           	// with -1 meaning null.
			           	int t_lev = Integer.parseInt(treeElems[i++]);
			           	if (t_lev==-1) {
			           		mAudioMap = null;
			           	}else{
			           		mAudioMap = new int[t_lev];
			           		for (int j=0; j<t_lev; j++) mAudioMap[j] = Integer.parseInt(treeElems[i++]);
			           	} 
	           		}
				case 25:
					mCreationDate = Integer.parseInt(treeElems[i++]);
				case 24:
					mAuthor = treeElems[i++];
					mSource = treeElems[i++];
				case 23:
					setKeywords(treeElems[i++].replace("<ReTuRn>", "\n"));
				case 22:
					mHintField = Integer.parseInt(treeElems[i++]);
				case 21:
					// Before version 35 the family id may be a plain number or in exponent
					// notation, e.g. "1.5E3" gives 1500; later versions use the "id" prefix.
					if (treeVers < 35) {
						String longString = treeElems[i++];
						if (longString.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
							mFamilyStackId = Math.round(Double.parseDouble(longString));
						} else {
							mFamilyStackId = Long.parseLong(longString);
						}
					} else {
						mFamilyStackId = Long.parseLong(treeElems[i++].substring(2));
					}
				case 20:
					mMergedNames = treeElems[i++].replace("[reT}", "\n");
				case 19:
					mNotCompleted = Boolean.parseBoolean(treeElems[i++]);
				case 18:
					// Before version 26 the audio map was a single number: -1 for none, 8 for {8,
					// 8, 8}, any other t for {8, t, 8}, so 2 becomes {8, 2, 8}. From 26 on this
					// slot is the empty column and is skipped.
					if (treeVers< 26) {
	           	        int t_lev = Integer.parseInt(treeElems[i++]);
	                	if (t_lev==-1) {
	                	    mAudioMap = null;
	                	}else{
							int[] newMap;
							if (t_lev==8) {
			                	newMap = new int[]{8, 8, 8};
			                }else{
		    		            newMap = new int[]{8, t_lev, 8};
			                }
		                	mAudioMap = newMap;
		                }
	                }else{
				           	i++;
	                }
				case 17:
	                mEasyBonus = Integer.parseInt(treeElems[i++]);
	                mIntervalMod = Integer.parseInt(treeElems[i++]);
				case 16:
	                mDefaultDiff = Integer.parseInt(treeElems[i++]);
				case 15:
				case 14:
	                setPrefix(treeElems[i++]);
				case 13:
					String extNames = treeElems[i++];
					if (extNames.equals("null")) {
						setDescription(null);
					}else {
						setDescription(extNames.replace("<ReTuRn>", "\n"));
					}
				case 12:
					mLanguage3 = treeElems[i++];
				case 11:
	                mAnswerMode = Integer.parseInt(treeElems[i++]);
				case 10:
					nStars=Integer.parseInt(treeElems[i++]);
				case 9:
		        	mWizMod=Integer.parseInt(treeElems[i++]);
				case 8:
					if (treeElems[i++].equals("nUlL")) {
						mFieldStyles = null;
					}else{
						mFieldStyles = treeElems[i-1].split(",", -1);
					}
				case 7:
	                nToAwake = Integer.parseInt(treeElems[i++]);
				case 6:
				case 5:
				case 4:
				case 3:
	        		mLanguage1 = treeElems[i++];
					mLanguage2 = treeElems[i++];
				case 2:
				case 1:
					setThemeName( treeElems[i++]);
					mThemeColor = treeElems[i++];
					mThemeScaling = Integer.parseInt(treeElems[i++]);
					setMappingName(treeElems[i++]);
					mNumFieldsToShow = Integer.parseInt(treeElems[i++]);
	                if (treeElems[i].equals("nUlL")) {
						mFieldNames = null;
						i++;
	                }else{
		    			mFieldNames = new String[NUM_FIELD_COLUMNS];
						for (int j=0; j<NUM_FIELD_COLUMNS; j++)	mFieldNames[j]=treeElems[i++].replace("<ReTuRn>", "\n");
	                }
					mSortConfig = treeElems[i++];
					mOrderBy = treeElems[i++];
	                mAuto = Integer.parseInt(treeElems[i++]);
	                // Negative quotas are stored as 0 through setAuto, which also marks the node
	                // unsaved.
	                if (mAuto<0) setAuto(0);
					mImageSize = treeElems[i++];
					String dataFolder= treeElems[i++];
					try {
						// From version 33 "null" means an inherited folder. Older versions used an
						// empty value for that and could hold absolute paths under
						// Settings.mSdPath, which are cut to the part after that root. With a root
						// "/storage/card", "/storage/card/Files/a" becomes "/Files/a".
						if (treeVers>32) {
							mDataFolder = dataFolder.equals("null") ? null : dataFolder;
						}else{
							mDataFolder = dataFolder.isEmpty() ? null : dataFolder;
							if (mDataFolder!=null && Settings.mSdPath!=null && mDataFolder.startsWith(Settings.mSdPath)) {
								mDataFolder = mDataFolder.substring(Settings.mSdPath.length());
							}
							setDataFolder(mDataFolder);
						}
					}catch(Exception e) {
						// fall back to the default data folder
						Tools.logProg(mainNodeStr.replace("\t", "|t_").replace("\n", "|n_"));
						Tools.handleException(e);
						setDataFolder("/Files");
					}
	                nTotal = Integer.parseInt(treeElems[i++]);
	                nToReview = Integer.parseInt(treeElems[i++]);
	                nToStudy = Integer.parseInt(treeElems[i++]);
	                nCommitted = Integer.parseInt(treeElems[i++]);
	                mSelected = Boolean.parseBoolean(treeElems[i++]);
	                // Versions up to 14 have a placeholder column here instead of the delayed
	                // count.
	                if (treeVers>14) {
                        nDelayed = Integer.parseInt(treeElems[i++]);
	                }else{
	                    i++;
	                }
	                lastListTopPos = Integer.parseInt(treeElems[i++]);
 					i++; // this entry is skipped
 					// The node count and names end the line; they go into mNodeNames for the tree
 					// readers, which read that many sub nodes next.
 					int nodeNum = Integer.parseInt(treeElems[i++]);
		            mNodeNames = new String[nodeNum];
	            	for(int j=0; j<nodeNum; j++) {
	            		mNodeNames[j]=treeElems[i++];
	            	}
				case 0:
					break;
				// An unknown version records an error message, but the method still runs the
				// post-processing below and returns true.
				default:
					CardTopNode.sTransactionResult = "\n" + CardTopNode.mContext.getString(R.string.err_unknown_node_version);
			}
			// Before version 4 each sort pair was stored as "FieldN=DIR"; the halves are swapped,
			// so "Field1=ASC;Field2=NONE" becomes "ASC=Field1;NONE=Field2".
			if (treeVers<4 && !mSortConfig.equals("")) {
   				String[] fields = mSortConfig.split(";", -1);
   				for(int j=0; j<fields.length; j++) {
   					String[] fieldPartString = fields[j].split("=", -1);
   					fields[j]=fieldPartString[1]+"="+fieldPartString[0];
   				}
   				mSortConfig = Tools.concatStrings(fields, ";");
   			}
			// Before version 9 there was no stack type column, so mWizMod is derived from the
			// mapping name; mappings not listed keep the value read before.
			if (treeVers<9) {
				String mapping = getMappingName();
				if (mapping.equals("Basic 1»2") || mapping.equals("Basic 2»1")|| mapping.equals("Basic 3»1"))
					mWizMod=0;
				else if (mapping.equals("Extended 1,3»2") || mapping.equals("Extended 2,3»1"))
					mWizMod=(getLanguage1().equals("") && getLanguage2().equals("")) ? 1 : 2;
				else if (mapping.equals("Language 1»3+2") || mapping.equals("Language 3+2»1"))
					mWizMod=3;
				else if (mapping.equals("Language 1»2,3") || mapping.equals("Language 2»1,3") || mapping.equals("Language 3»1,2"))
					mWizMod=4;
				else if (mapping.equals("Verb 1»7+2") || mapping.equals("Verb 7+2»1") || mapping.equals("Verb 4»1,2") || mapping.equals("Verb 1,2»4") || mapping.equals("Verb Table"))
					mWizMod=6;
			}

            // Even a freshly read node starts out unsaved; readFromNodeDatabase sets isSaved again
            // right after this returns.
            resetIsSaved(null);
        }catch(Exception ex) {
            Tools.logProg(mainNodeStr.replace("\t", "|t_").replace("\n", "|n_"));
            Tools.logProg(ex.getMessage());
            Tools.handleException(ex);
            return false;
        }
        return true;
    }
														// String[]
														// a.split(CardNode.SUBPATH_NEWLINE
														// ,-1)

	public void sortSubNodes() {
		int n = mNodes.size();
		Collator collator = Collator.getInstance();
		boolean changed = false;
		mNodeNames = null;
		for (int j = 0; j < n; j++) {
			for (int i = 1; i < n; i++) {
				if (collator.compare(mNodes.get(i - 1).getName(), mNodes.get(i).getName()) > 0) {
					CardNode tmp = mNodes.get(i - 1);
					mNodes.set(i - 1, mNodes.get(i));
					mNodes.set(i, tmp);
					changed = true;
				}
			}
		}
		for (int i = 0; i < n; i++)
			mNodes.get(i).sortSubNodes();
		isSaved = isSaved && !changed;
	}

	public void clearAllTemplates() {
		templateFront = "";
		templateBack = "";
		templateMultipleChoice = "";
		templateStyle = "";
		for (CardNode node : mNodes)
			node.clearAllTemplates();
	}

	/**
	 * Resolves theme parts and mapping fields and fills the style, front and back templates. Both
	 * init calls empty every template of this subtree, so the assignments must come after them.
	 */
	public void generateTemplateFromThemeAndMapping() {
		initThemeParts();
		initMappingFields();
		hasCond = Tools.hasAnyCond(mMappingFields);
		templateStyle = mThemeParts[1];
		// landscape front side is used only if the theme has one and it isn't switched off
		int offsetFront = !sIsPortrait && mThemeParts.length >= 6 && !mThemeParts[4].startsWith("<!-- front side landscape OFF -->") ? 2 : 0;
		templateFront = insertMappingIntoTheme(mThemeParts[offsetFront + 2], -1, false);
		templateBack = insertMappingIntoTheme(mThemeParts[offsetFront + 3], -1, Settings.sShowLinked > 0);
	}

	/**
	 * Unlike the front and back, the landscape choice here depends only on orientation and the
	 * number of parts.
	 */
	public void generateMultipleChoiceFromThemeAndMapping(int correctAnswer) {
		if (mThemeParts == null)
			initThemeParts();
		int offsetFront = sIsPortrait || mThemeParts.length < 6 ? 0 : 2;
		templateMultipleChoice = insertMappingIntoTheme(mThemeParts[offsetFront + 2], correctAnswer, false);
	}

	/**
	 * Builds a card template from one theme part. Placeholder 3 stands for the answer: with
	 * correctAnswer 0 or more it becomes five linked options, otherwise it is followed by
	 * {{YOUR_ANSWER}}. Missing conjugation and linked-card markers are inserted, prefixes are
	 * applied, and the first n placeholders get the mapping fields. The theme is returned
	 * unchanged when mapping field 0 is null.
	 */
	private String insertMappingIntoTheme(String theme, int correctAnswer, boolean showLinked) {
		if (mMappingFields[0] == null)
			return theme;
		int n = Math.min(Constants.NUM_MAPPING_PLACEHOLDERS, mMappingFields.length);
		// replace answers with form elements
		if (correctAnswer >= 0) { // if correctAnswer is <0, skip the answer options
			StringBuilder answerOptions = new StringBuilder();
			answerOptions.append("<div style=\"text-align:left\"><ul class=\"b af\" style=\"text-align:left; display: inline-block;\">"); //open
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 1
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 2
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 3
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 4
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "</li></ul></div>"); //answer 5 + close
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[3], answerOptions.toString());
			answerOptions.delete(0, answerOptions.length());
			// fill in answers into form elements
			answerOptions.append(theme);
			// Each pass fills the first remaining placeholder with a link around the answer
			// template, renumbering its field markers to [Field(k*8+j+1)].
			for (int i = 0; i < 5; i++) {
				int placeholderPos = answerOptions.indexOf(Constants.MAPPING_PLACEHOLDERS[3]);
				String answerTemplate = mMappingFields[3];
				for (int j = 0; j < 8; j++) {
					// the correct answer's fields go to the first option, the first option's fields take its place
					int k = i == 0 ? correctAnswer : (i == correctAnswer ? 0 : i);
					answerTemplate = answerTemplate.replace(Constants.ALL_FIELD_MARKERS[j], "[Field" + (k * 8 + j + 1) + "]");
				}
				String templateLink = Settings.sSaveNightMode ? "<a style=\"color:#99f\" href=\"http://www.answer" + i + ".de\" >" + answerTemplate + "</a>"
				 	: "<a style=\"color:#00a\" href=\"http://www.answer" + i + ".de\" >" + answerTemplate + "</a>";
				answerOptions.replace(placeholderPos, placeholderPos + Constants.MAPPING_PLACEHOLDERS[3].length(), templateLink);
			}
			theme = answerOptions.toString();
		}
		else
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[3], Constants.MAPPING_PLACEHOLDERS[3] + "{{YOUR_ANSWER}}");
		// insert conjugate verb infos
		if (theme.indexOf("{{CONJUGATE_VERB}}") < 0)
			theme = insertBeforeTarget(theme, "<p class=\"b f1b\">", "{{CONJUGATE_VERB}}");
		// insert linked cards references
		if (theme.indexOf("{{LINKED_CARDS}}") < 0)
			theme = insertBeforeTarget(theme, "<p class=\"b f1b\">", "{{LINKED_CARDS}}");
		// insert presets into fields
		String[] fields = mMappingFields.clone();
		// Prefix entry i is prepended to mapping field i+2 unless the field already starts with
		// it. "to/&/" turns a question field "{verb}" into "to {verb}" and leaves the answer
		// alone.
		String[] prefixes = getPrefix().split("/&/", -1);
		for (int i = 0; i < prefixes.length; i++) {
			if (prefixes[i].equals(""))
				continue;
			if (!fields[i + 2].startsWith(prefixes[i]))
				fields[i + 2] = prefixes[i] + " " + fields[i + 2];
		}
		for (int i = 0; i < n; i++)
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[i], fields[i]);
		return theme;
	}

	/**
	 * Inserts before the first occurrence only; a theme without the target comes back unchanged.
	 */
	public String insertBeforeTarget(String theme, String target, String insertion) {
		int pos = theme.indexOf(target);
		if (pos >= 0) {
			StringBuilder themeBuilder = new StringBuilder(theme);
			themeBuilder.insert(pos, insertion);
			theme = themeBuilder.toString();
		}
		return theme;
	}

	public void resetTemplates() {
		templateStyle = "";
		templateFront = "";
		templateBack = "";
		templateMultipleChoice = "";
		for (CardNode node : mNodes)
			node.resetTemplates();
	}

	/**
	 * A custom theme is used only while its name matches the theme name; otherwise the parts come
	 * from the database by effective theme name.
	 */
	public void initThemeParts() {
		if (useCustomTheme())
			mThemeParts = mCustomTheme.getParts();
		else
			mThemeParts = mDatabase.getThemeParts(getThemeName(), this);
		resetTemplates();
	}

	/**
	 * Without a query direction, field 0 of a private copy is replaced by a warning, so the shared
	 * mapping array stays unchanged. Non-custom mappings named "Undefined" keep their text.
	 */
	public void initMappingFields() {
		if (useCustomMapping()) {
			mMappingFields = mCustomMapping.fields;
			if (!isMappingDirDefined())
				(mMappingFields = mMappingFields.clone())[0] = "The customized mapping of this card has no query direction defined, please edit mapping.";
		} else {
			mMappingFields = mDatabase.getMappingFields(getMappingName());
			if (!isMappingDirDefined() && !getMappingName().equals("Undefined"))
				(mMappingFields = mMappingFields.clone())[0] = "The customized mapping of this card has no query direction defined, please edit mapping.";
		}
		resetTemplates();
	}

	/**
	 * Changes only nodes that store oldName themselves; nodes that inherit it follow
	 * automatically.
	 */
	public void replaceThemeName(String oldName, String newName) {
		if (mThemeName.equals(oldName))
			setThemeName(newName);
		for (CardNode node : mNodes)
			node.replaceThemeName(oldName, newName);
	}

	public void replaceMappingName(String oldName, String newName) {
		if (mMappingName.equals(oldName))
			setMappingName(newName);
		for (CardNode node : mNodes)
			node.replaceMappingName(oldName, newName);
	}

	public void updateThemeName(String themeNameBefore, String themeNameAfter) {
		if (mThemeName.equals(themeNameBefore))
			setThemeName(themeNameAfter);
		for (CardNode node : mNodes)
			node.replaceThemeName(themeNameBefore, themeNameAfter);
	}

	/**
	 * Uncommitted, non-suspended cards left under quota nodes. At level 0 a node with its own
	 * quota returns total minus committed minus suspended for its subtree, e.g. 50 - 30 - 5 = 15.
	 * Otherwise children are summed, only selected ones when level is not 0.
	 */
	public int getAutoLeft(int level) { // calculates the number of new cards left to be commited in auto nodes
		if (level == 0 && getAutoDirect() > 0)
			return getnTotal(null) - getnCommitted(null) - getnSuspended(null);
		else {
			int sum = 0;
			for (CardNode node : mNodes) {
				if (level != 0 && !node.getSelected())
					continue;
				sum += node.getAutoLeft(0);
			}
			return sum;
		}
	}

	/**
	 * A node with its own quota returns that quota while it still has uncommitted cards and 0 once
	 * none are left, without looking below. Other nodes sum their children, skipping unselected
	 * children only at this first level.
	 */
	public int getAutoTotal(boolean includeUnselected) { // calculates sum of autodirect values but counts only categories which have new cards to be commited
		int sum = getAutoDirect();
		if (sum > 0)
			return getnTotal(null) - getnCommitted(null) - getnSuspended(null) > 0 ? sum : 0;
		for (CardNode node : mNodes) {
			if (!includeUnselected && !node.getSelected())
				continue;
			sum += node.getAutoTotal(true);
		}
		return sum;
	}

	/**
	 * Fills three running sums: [0] every quota, [1] quotas of nodes that still have cards left,
	 * [2] cards that can still be committed, at most the quota per node. A quota of 10 with 4
	 * cards left adds 10, 10 and 4.
	 */
	public int[] getAutoTotal(int[] sums, boolean counting) { // calculates sums of autodirect values counting only categories which have new cards left
		int autoDirect = getAutoDirect();
		sums[0] += autoDirect;
		if (autoDirect > 0) {
			int nLeft = getnTotal(null) - getnCommitted(null) - getnSuspended(null);
			if (nLeft > 0) {
				sums[1] += autoDirect;
				sums[2] += Math.min(nLeft, autoDirect);
			}
		} else
			for (CardNode node : mNodes) {
				if (!counting && !node.getSelected())
					continue;
				sums = node.getAutoTotal(sums, true);
			}
		return sums;
	}

	/**
	 * nodes holds paths relative to this node, with SUBPATH_NEWLINE between levels. With
	 * doDistribute the extra amount is spread over the nodes that already have a quota, at most 10
	 * each. 25 over three such nodes gives 25/3 = 8, then 17/2 = 8, then 9. Returns false only for
	 * an empty list.
	 */
	public boolean distributeAutos(int extra, boolean doDistribute, boolean replace, String nodes[]) {
		int nChildren = nodes.length;
		int nZeroOut = 0;
		for (int i = 0; i < nChildren; i++)
			if (mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodes[i].split(CardNode.SUBPATH_NEWLINE, -1))).getAutoDirect() > 0)
				nZeroOut++;
		int nRemaining = nZeroOut;
		if (nChildren > 0) {
			if (doDistribute) { // spread the amount evenly over the auto nodes, at most 10 each
				for (int i = 0; i < nChildren; i++) {
					CardNode calledNode = mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodes[i].split(SUBPATH_NEWLINE, -1)));
					if (calledNode.getAutoDirect() > 0) {
						int newAuto = Math.min(10, extra / nRemaining);
						// The recursive setAuto also clears quotas on the node's ancestors and
						// descendants.
						calledNode.setAuto(newAuto, true);
						nRemaining--;
						extra -= newAuto;
					}
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Lists nodes that have a quota (and, with tobeactive, cards to awake) or are selected, as
	 * paths with the shortenPath prefix cut off and, with addTimes, a tab and the quota. Other
	 * nodes are searched further down, where unselected children are always included.
	 */
	public StringBuilder getAutoNodesBelow(StringBuilder nodeList, String shortenPath, boolean addTimes, boolean counting, boolean tobeactive) {
		for (CardNode node : mNodes) {
			if (!counting && !node.getSelected())
				continue;
			if (node.getAutoDirect() > 0 && (!tobeactive || node.getnToAwake(null) > 0) || node.getSelected()) {
				nodeList.append("\n");
				nodeList.append(node.getFullName().substring(shortenPath.length()));
				if (addTimes) {
					nodeList.append("	");
					nodeList.append(node.getAutoDirect());
				}
			} else
				nodeList = node.getAutoNodesBelow(nodeList, shortenPath, addTimes, true, tobeactive);
		}
		return nodeList;
	}

	/**
	 * Full path of the nearest ancestor with its own quota, after a newline, or an empty string
	 * when there is none.
	 */
	public String getAutoNodeAbove() {
		CardNode parent = getParent();
		if (parent != null)
			if (parent.getAutoDirect() > 0)
				return "\n" + parent.getFullName();
			else
				return parent.getAutoNodeAbove();
		else
			return "";
	}

	/**
	 * Runs the quota of every node with one, scaled by factor1000 / 1000 with rounding. A quota of
	 * 7 at 1500 gives (10500 + 500) / 1000 = 11. mAuto is restored directly afterwards, so the
	 * scaling leaves no unsaved change.
	 */
	public int doAuto(int factor1000) {
		int originalAuto = mAuto;
		int autoSum = 0;
		if (originalAuto > 0) {
			mAuto = (factor1000 * originalAuto + 500) / 1000;
			autoSum = doAuto();
			mAuto = originalAuto;
		} else
			for (CardNode node : mNodes)
				autoSum += node.doAuto(factor1000);
		return autoSum;
	}

	/**
	 * Activates up to the quota of new cards while the subtree still has uncommitted,
	 * non-suspended ones. With sAutoRepeat 0 this happens inline; otherwise doCommitOnce runs with
	 * quota times sAutoRepeat. A quota node with nothing left is recorded in Settings as
	 * fulfilled. Returns the number of cards activated.
	 */
	public int doAuto() {
		int autoCount = getAuto();
		int counter = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		if (autoCount > 0 && getnCommitted(null) < getnTotal(null) - getnSuspended(null)) { // only if uncommitted cards are left
			if (sAutoRepeat == 0) {
				db = mDatabase.getWritableDatabase();
				db.beginTransaction();
				try {
					String orderBy = "";
					int mode = getCommitOrder();
					switch (mode) { // build order clause
						case 2:
							orderBy = getOrderBy();
							break;
						case 0:
							orderBy = "DayCreated ASC";
							break;
						case 1:
							orderBy = "GameScore DESC, RandomList ASC";
							break;
					}
					cursor = db.query("FlashCards", new String[] { "_id", "InDrill", "Field5" }, getSqlFullNameLoose() + " AND DayCommmited = -1", null, null, null, orderBy, String
							.valueOf(getAuto()));
					while (counter < getAuto() && cursor.moveToNext()) { // iterate stack
						// Only cards with InDrill 0 are activated: InDrill becomes
						// constIsInStudy(), plus 1536 for cards whose Field5 contains "[Info]",
						// and such cards also get AnswerMode 15.
						if (cursor.getInt(1) == 0) {// only activate cards not yet in study
							counter++;
							changeToStudyBy(1);
							int _id = cursor.getInt(0);
							boolean isInfo = cursor.getString(2).contains("[Info]");
							Card.setColumnToValue(_id, "InDrill", constIsInStudy() + (isInfo ? 1536 : 0));
							if (isInfo)
								Card.setColumnToValue(_id, "AnswerMode", 15);
							if (mode == 0)
								Card.setColumnToValue(_id, "RandomDrill", sActivationIdx++);
						}
					}
					// The per-card counter increments above are superseded here: every counter of
					// the subtree is set to -2, so the next read recounts with one grouped query.
					invalidateNumbers(256, -2);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					cursor.close();
				}
			} else
				counter = doCommitOnce(0, getAuto() * sAutoRepeat);
		} else if (autoCount > 0)
			Settings.addToAutoCommitsFulfilled(getFullName());
		return counter;
	}

	/**
	 * Same activation as the inline branch of doAuto, but the filter comes from genWhere(type,
	 * ...) and at most ExtInt cards are activated.
	 */
	public int doCommitOnce(int type, int ExtInt) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String orderBy = "";
		int counter = 0;
		String query;
		Cursor cursor = null;
		query = genWhere(type, false, "") + " AND (DayCommmited = -1 AND InDrill = 0)";
		int mode = getCommitOrder();
		switch (mode) { // build order clause
			case 2:
				orderBy = getOrderBy();
				break;
			case 0:
				orderBy = "DayCreated ASC";
				break;
			case 1:
				orderBy = "GameScore DESC, RandomList ASC";
				break;
		}
		db.beginTransaction();
		try {
			cursor = db.query("FlashCards", new String[] { "_id", "InDrill", "Field5", "Field1" }, query, null, null, null, orderBy, String.valueOf(ExtInt));
			while (counter < ExtInt && cursor.moveToNext()) { // iterate stack
				if (cursor.getInt(1) == 0) {// only activate cards not yet in study
					counter++;
					changeToStudyBy(1);
					int _id = cursor.getInt(0);
					boolean isInfo = cursor.getString(2).contains("[Info]");
					Card.setColumnToValue(_id, "InDrill", constIsInStudy() + (isInfo ? 1536 : 0));
					if (isInfo)
						Card.setColumnToValue(_id, "AnswerMode", 15);
					if (mode == 0)
						Card.setColumnToValue(_id, "RandomDrill", sActivationIdx++);
				}
			}
			invalidateNumbers(256, -2);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
		}
		return counter;
	}

	/**
	 * Status codes: 3 when the parent has a quota and this node still has uncommitted cards. Minus
	 * the total quota below when some quota below is unfulfilled. 5 plus the quota for an own
	 * quota with cards left (a quota of 4 gives 9). 5 for an own quota on an empty node or when no
	 * quota applies. 1 otherwise.
	 */
	public int getAutoStatus() {
		if (existAutoAbove()) { // if there is an auto node above, tell it
			if (!autoFulfilled())
				return 3;
		} else if (mAuto == 0 && existAutosBelow()) { // if there are auto nodes below this one
			if (autoFulfilledBelow() != 1)
				return 0 - getAutoTotal(true);
		} else if (mAuto > 0) { // if this node is auto divider itself
			int nTotal = getnTotal(null);
			if (nTotal - getnSuspended(null) > getnCommitted(null)) // if contains non-already commited words
				return 5 + mAuto;
			if (nTotal <= 0) // if contains no cards
				return 5;
		} else
			return 5;
		return 1;
	}

	/**
	 * Checks only the direct parent's quota, not higher ancestors.
	 */
	public boolean existAutoAbove() {
		return mParent == null ? false : mParent.getAuto() > 0 ? true : false;
	}

	public boolean existAutosBelow() {
		boolean result = false;
		for (CardNode node : mNodes)
			if (node.getAutoDirect() > 0)
				return true;
			else
				result |= node.existAutosBelow();
		return result;
	}

	public boolean autoFulfilled() { // returns whether all non-already commited words are commited
		return getnTotal(null) - getnSuspended(null) == getnCommitted(null);
	}

	/**
	 * Returns 2 as soon as a quota node below has cards left, else 1. Quota nodes are not searched
	 * below, since validateAutos allows no quota under another.
	 */
	public int autoFulfilledBelow() {
		int subAutoTotal = 1;
		for (CardNode node : mNodes)
			if ((subAutoTotal = node.getAutoDirect() > 0 ? (node.autoFulfilled() ? 1 : 2) : 0) == 2)
				return 2; // auto node not fulfilled
			else if (subAutoTotal == 0 && node.autoFulfilledBelow() == 2) // no auto node, but an auto node below it is not fulfilled
				return 2;
		return 1;
	}

	public int getAutoDirect() {
		return mAuto;
	}

	/**
	 * Clears any quota found below an ancestor's quota, top-down, so each root-to-leaf path holds
	 * at most one.
	 */
	public void validateAutos(boolean ancestorHadAuto) {
		if (ancestorHadAuto && mAuto > 0)
			setAuto(0); // cancel myself, because an ancestor already has an auto
		ancestorHadAuto |= mAuto > 0;
		for (CardNode node : mNodes)
			node.validateAutos(ancestorHadAuto); // top-down
	}

	public void resetFulfilledAutos() { // resets commit amounts of those nodes that have been fed already
		if (mAuto > 0 && getnTotal(null) - getnSuspended(null) == getnCommitted(null))
			setAuto(0);
		for (CardNode node : mNodes)
			node.resetFulfilledAutos();
	}

	/**
	 * Element 0 is this node's own name and is skipped, so {"Top", "A", "B"} on the top node
	 * returns child A's child B. The result becomes null as soon as a name is missing.
	 */
	public CardNode getNode(String[] nodeNames) { // don't count the root node
		CardNode node = this;
		if (nodeNames != null)
			for (int i = 1; i < nodeNames.length && node != null; i++)
				node = node.getNode(nodeNames[i]);
		return node;
	}

	public CardNode getNode(String subNodeName) { // gets node direct sub node with this name
		for (CardNode node : mNodes)
			if (subNodeName.equals(node.mName))
				return node;
		return null;
	}

	public CardNode getNode(int subNodeInd) { // gets direct sub node with this index
		return mNodes.get(subNodeInd);
	}

	/**
	 * Preorder search comparing the stored mWizMod, not the inherited value; -1 accepts any stack
	 * type.
	 */
	public CardNode searchNodeByNameAndStackType(String nodeName, int stackType) { // searches recursively down the hierarchy for this node
		if (mName.equals(nodeName))
			if (mWizMod == stackType || stackType == -1) // -1 is entered if stack type doesnt matter
				return this;
		for (CardNode node : mNodes) { // if not found itself, do again one level down
			CardNode result = node.searchNodeByNameAndStackType(nodeName, stackType);
			if (result != null)
				return result;
		}
		return null;
	}

	public int getnNodes() {
		return mNodes.size();
	}

	public int getnSubNodes() { // counts all nodes below this one
		int result = mNodes.size();
		for (CardNode node : mNodes)
			result += node.getnSubNodes();
		return result;
	}

	public boolean hasSubSubNodes() {
		for (CardNode node : mNodes)
			if (node.getnSubNodes() > 0)
				return true;
		return false;
	}

	public int getnCompletedNodes() {
		int result = 0;
		for (CardNode node : mNodes)
			if (!node.mNotCompleted)
				result++;
		return result;
	}

	/**
	 * On an exception the surrounding node names are logged and the count reached so far is
	 * returned.
	 */
	public int getnSelectedNodes() {
		int result = 0;
		CardNode node = null;
		try {
			for (CardNode current : mNodes)
				if ((node = current).getSelected())
					result++;
		} catch (Exception e) {
			if (getParent() != null)
				Tools.logProg("parent node: " + getParent().getName());
			Tools.logProg("node: " + getName());
			if (node != null)
				Tools.logProg("sub node: " + node.getName());
			Tools.handleException(e, false);
		}
		return result;
	}

	/**
	 * Adds the full path of every selected node anywhere below, in preorder; children of
	 * unselected nodes are still visited.
	 */
	public void getAnySelectedSubNodePaths(ArrayList<String> nodePaths) {
		for (CardNode node : mNodes) {
			if (node.getSelected())
				nodePaths.add(node.getFullName());
			node.getAnySelectedSubNodePaths(nodePaths);
		}
	}

	public int getnAnySelectedSubNodes() {
		int result = 0;
		for (CardNode node : mNodes) {
			if (node.getSelected())
				result++;
			result += node.getnAnySelectedSubNodes();
		}
		return result;
	}

	/**
	 * Returns the shared parent node when all selected nodes below share one parent path,
	 * otherwise null. "Top/A/x" and "Top/A/y" give node Top/A; adding "Top/B" gives null.
	 */
	public CardNode getCommonParentOfSelectedSubNodes() {
		ArrayList<String> nodePaths = new ArrayList<String>();
		getAnySelectedSubNodePaths(nodePaths);
		if (nodePaths.size() == 0)
			return null;
		String firstParentPath = nodePaths.get(0).substring(0, nodePaths.get(0).lastIndexOf("/"));
		for (int i = 1; i < nodePaths.size(); i++) {
			String parentPath = nodePaths.get(i).substring(0, nodePaths.get(i).lastIndexOf("/"));
			if (!parentPath.equals(firstParentPath))
				return null;
		}
		return mTopNode.getNode(firstParentPath.split("/"));
	}

	/**
	 * Each selected child counts as itself plus all of its descendants.
	 */
	public int getnSelectedSubNodes() { // returns sum of selected subnodes and their nested subnodes
		int result = 0;
		for (CardNode node : mNodes) {
			if (node.getSelected())
				result += node.getnSubNodes() + 1;
		}
		return result;
	}

	/**
	 * null when no child is selected, the common mapping name when all selected children agree, ""
	 * when they differ.
	 */
	public String getSelectedCommonMapping() {
		String result = null;
		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				if (result == null)
					result = node.getMappingName();
				else if (!result.equals(node.getMappingName()))
					return "";
			}
		}
		return result;
	}
	
	/**
	 * Collects leaf nodes. With onlySelected not 0 only selected children are taken at this first
	 * level, and everything below them is taken. A node whose children were all filtered out
	 * counts as a leaf itself. Inner nodes just fill their own card counter cache.
	 */
	public void getEndNodes(ArrayList<CardNode> nodes, int onlySelected) {
		boolean hasSubnodes = false;

		for (CardNode cardNode : mNodes) {
			if (cardNode.getSelected() || onlySelected == 0) {
				cardNode.getEndNodes(nodes, 0);
				hasSubnodes = true;
			}
		}
		
		if (hasSubnodes) {
			getnTotalDirect();
		} else {
			nodes.add(this);
		}
	}
	
	public boolean hasEmptySubNodes() { //looks for sub-sub-...-...-nodes
		for (CardNode node : mNodes) {
			if (node.getnTotal(null) == 0 || node.hasEmptySubNodes()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the locale of this node's language 2 when selection applies and no child is
	 * selected, or when the node holds cards itself. Otherwise it answers from the first
	 * qualifying child only: that child's locale or, failing that, its own search.
	 */
	public Locale hasLocaleLanguage2(int onlySelected) {
		if (onlySelected > 0 && getnSelectedNodes() == 0 || onlySelected == 0 && getnTotalDirect() > 0) {
			return _ItemListPage.getLanguageLocale(getLanguage2());
		}
		
		for (CardNode node : mNodes) {
			if (onlySelected == 0 || node.getSelected()) {
				if (_ItemListPage.getLanguageLocale(node.getLanguage2()) != null) {
					return _ItemListPage.getLanguageLocale(node.getLanguage2());
				} else {
					return node.hasLocaleLanguage2(0);
				}
			}
		}
		return null;
	}

	/**
	 * True when some node of the subtree holds cards directly and also has children.
	 */
	public boolean hasMixedStructure() {
		if (getnTotalDirect() > 0 && mNodes.size() > 0) {
			return true;
		}
		
		for (CardNode node : mNodes) {
			if (node.hasMixedStructure()) {
				return true;
			}
		}
			
		return false;
	}

	/**
	 * True when this or any descendant name is longer than 31 characters or contains one of the
	 * characters that spreadsheet sheet names forbid.
	 */
	public boolean hasInvalidExcelTabName() {
		if (getName().length() > 31) {
			return true;
		}
		
		String illegalExcelTabNameCharacters = ":\\/?*[]#";
		for (int i = 0; i < illegalExcelTabNameCharacters.length(); i++) {
			if (mName.indexOf(illegalExcelTabNameCharacters.charAt(i)) >= 0) {
				return true;
			}
		}

		for (CardNode node : mNodes) {
			if (node.hasInvalidExcelTabName()) {
				return true;
			}
		}

		return false;
	}

	public void getStackAndUploadIdsAsString(StringBuilder sbStackAndUploadId, boolean onlySelected) {
		if (!onlySelected) {
			sbStackAndUploadId.append("\n").append(mStackId).append("\t").append(mUploadId);
		}

		for (CardNode node : getNodes()) {
			if (node.getSelected() || !onlySelected) {
				node.getStackAndUploadIdsAsString(sbStackAndUploadId, false);
			}
		}
	}

	/**
	 * True when two siblings at the same level share a family id other than 0 or 1. Siblings
	 * without a family id are searched recursively with every child included.
	 */
	public boolean hasFamilyStacksInTree(boolean onlySelected) {
		if (mNodes.size() > 0) {
			HashSet<Long> usedFamilyIds = new HashSet<Long> ();
			for (CardNode node : getNodes()) {
				if (node.getSelected() || !onlySelected) {
					long familyId = node.getFamilyStackId();
					if (familyId == 0	|| familyId == 1) {
						if (node.hasFamilyStacksInTree(false)) {
							return true;
						}
					} else if (usedFamilyIds.contains(familyId)) {
						return true;
					} else {
						usedFamilyIds.add(familyId);
					}
				}
			}
		}

		return false;
	}

	/**
	 * null when no child is selected, the shared language when all selected children agree, "amb"
	 * when they differ.
	 */
	public String getSelectedCommonLanguage(int language) {
		String result = null;
		String x;

		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				switch (language) {
					case 1: {
						x = node.getLanguage1();
						break;
					}
					case 2: {
						x = node.getLanguage2();
						break;
					}
					case 3: {
						x = node.getLanguage3();
						break;
					}
					default: {
						x = null;
						break;
					}
				}

				if (result == null) {
					result = x;
				} else {
					if (!result.equals(x)) {
						return "amb";
					}
				}
			}
		}

		return result;
	}

	/**
	 * Folds another stack's properties into this one. Descriptions are joined with newlines;
	 * keywords and authors with commas. The creation date takes the earlier of two positive dates,
	 * or the only positive one (0 and 500 give 500). The learning level becomes the highest bit of
	 * the OR (8 | 4 gives 8). The other node's merged names and own name are appended.
	 */
	public void mergeProperties(CardNode otherNode) {
		setDescription(Tools.mergeStrings(getDescriptionDirect(), otherNode.getDescriptionDirect(), "\n"));
		setKeywords(Tools.mergeStrings(getKeywordsDirect(), otherNode.getKeywordsDirect(), ","));
		setAuthor(Tools.mergeStrings(getAuthor(), otherNode.getAuthor(), ","));
		
		if (getCreationDate() > 0 && otherNode.getCreationDate() > 0) {
			setCreationDate(Math.min(getCreationDate(), otherNode.getCreationDate()));
		} else {
			setCreationDate(Math.max(getCreationDate(), otherNode.getCreationDate()));
		}
		setLearningLevel(Integer.highestOneBit(getLearningLevel() | otherNode.getLearningLevel()));
		setMergedNames(Tools.mergeStrings(getMergedNames(), otherNode.getMergedNames() + "\n" + otherNode.getName(), "\n"));
	}
	
	
	public void setNodeNames(String[] nodeNames) {
		mNodeNames = nodeNames;
	}
	
	public String[] getNodeNamesDirect() {
		return mNodeNames;
	}

	public String[] getNodeNames() {
		return getNodeNames(0, 0, "");
	}
	
	/**
	 * exceptionNodeName may hold several names separated by "; ". The result leaves nFromStart
	 * empty slots in front and nFromEnd at the end for the caller. 3 children with 1 and 1 and no
	 * exception give a length of 5 with names at 1 to 3.
	 */
	public String[] getNodeNames(int nFromStart, int nFromEnd, String exceptionNodeName) {
		String[] exceptionNodeNames = exceptionNodeName.split("; ", -1);
		int nExceptions = 0;
		for (String exceptionNodeName_: exceptionNodeNames) {
			for (CardNode node : mNodes) {
				if (node.mName.equals(exceptionNodeName_)) {
					nExceptions++;
				}
			}
		}
		
		int nNodes = Math.max(0, getnNodes() + nFromStart + nFromEnd - nExceptions);
		String[] nodeNames = new String[nNodes];
		
		if (nNodes == 0) {
			return nodeNames;
		}
		
		// A single exception is matched against the whole argument string, several are matched one
		// by one.
		if (exceptionNodeNames.length == 1) {
			for (CardNode node : mNodes) {
				if (!node.getName().equals(exceptionNodeName)) {
					nodeNames[nFromStart] = node.getName();
					nFromStart++;
				}
			}
		} else {
			for (CardNode node : mNodes) {
				boolean exceptionsFound = false;
				for (int exceptionNodeNameIdx = 0; exceptionNodeNameIdx < exceptionNodeNames.length; exceptionNodeNameIdx++) {
					if (node.getName().equals(exceptionNodeNames[exceptionNodeNameIdx])) {
						exceptionsFound = true;
					}
				}
				if (!exceptionsFound) {
					nodeNames[nFromStart] = node.getName();
					nFromStart++;
				}
			}
		}
		
		return nodeNames;
	}
	
	public void getAllSubNodePaths(StringBuilder sb) {
		sb.append("\n").append(getFullName());
		
		for (CardNode node : mNodes) {
			node.getAllSubNodePaths(sb);
		}
	}
	
	public void getAllSubNodePathsInSelection(StringBuilder sb) {
		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				node.getAllSubNodePaths(sb);
			}	
		}
	}

	/**
	 * Reads the distinct ItemPaths of all selected cards in the whole table, not only this
	 * subtree.
	 */
	public void getAllSubNodePathsOfSelectedCards(StringBuilder sb) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(true, "FlashCards", new String[]{"ItemPath"}, "Selected > 0", null, null, null, null, null);

			cursor.getCount();

			for (int i = 0; cursor.moveToNext(); i++) {
				sb.append("\n").append(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public String[] getSelectedNodeNames() {
		int nNodes = mNodes.size();
		String nodeNames = "";
		CardNode node;
		
		for (int i = 0; i < nNodes; i++) {
			node = getNode(i);
			if (node.getSelected()) {
				nodeNames = nodeNames + "\n" + node.getName();
			}
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}

	public boolean hasFamilyId() {
		return mFamilyStackId != 0 && mFamilyStackId != 1; 
	}
	
	/**
	 * Names of siblings sharing this node's family id, excluding this node; null when there is no
	 * family id, no parent or no such sibling.
	 */
	public String[] getFamilyNodeNames() {
		boolean hasFamilyId = hasFamilyId();
		String nodeNames;
		CardNode nodeParent = getParent();
		CardNode node;

		if (hasFamilyId && nodeParent != null) {
			int nNodes = nodeParent.mNodes.size();
			nodeNames = "";
			
			for (int i = 0; i < nNodes; i++) {
				node = nodeParent.getNode(i);
				if (node != this  && node.getFamilyStackId() == mFamilyStackId) {
					nodeNames = nodeNames + "\n" + node.getName();
				}
			}
		} else {
			nodeNames = "";
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}

	/**
	 * Renames a media file wherever its name appears as a whole token between whitespace in the
	 * eight fields of the matching cards. Changed cards are written back in one transaction.
	 * Returns the number of cards changed, or 0 after an error that rolled the transaction back.
	 */
	public int changeFilenamesInCards(String oldFilename, String newFilename, String whereClause, AsyncTaskEx<Context, Integer, String> task) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;
		ContentValues cv;
		int nChanged = 0;

		cursor = db.query(true, "FlashCards", new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8"}, whereClause, null, null, null, null, null);
		int nItemsDb = cursor.getCount();
		if (task != null) {
			task.setProgressRange(nItemsDb);
		}

		db.beginTransaction();

		// \Q...\E makes dots and other regex characters in the filename literal; the whitespace
		// groups are put back around the new name, which quoteReplacement protects from '$' and
		// '\'.
		String filenamePattern = "(\\s)(\\Q" + oldFilename + "\\E)(\\s)";
		Pattern pattern = Pattern.compile(filenamePattern);
		cv = new ContentValues();

		try {
			int i = 0;
			
			Matcher matcher;
			boolean foundMatches;
			String[] oldTexts = new String[8];
			String[] newTexts;
			StringBuilder sbAllFields;
			StringBuffer sbReplaced;
			CharSequence sbAllFields_;

			while (cursor.moveToNext()) {
				sbAllFields = new StringBuilder();
				for (int j = 0; j < 8; j++) {
					oldTexts[j] = cursor.getString(j + 1);
					sbAllFields.append("\t").append(oldTexts[j]);
				}
				sbAllFields.append("\t");

				// With tabs before, between and after the fields, a name at the very start or end
				// of a field still has whitespace on both sides: "see pic.jpg" matches as "\tsee
				// pic.jpg\t".
				sbAllFields.insert(0, "\t"); //for .find() too catch the first \t in findstring

				sbAllFields_ = sbAllFields.toString();
				matcher = pattern.matcher(sbAllFields_);
				sbReplaced = new StringBuffer();
				foundMatches = false;

				while (matcher.find()) {
					foundMatches = true;
					matcher.appendReplacement(sbReplaced, matcher.group(1) + Matcher.quoteReplacement(newFilename) + matcher.group(3));
				}
				matcher.appendTail(sbReplaced);

				if (foundMatches) {
					int rowId = cursor.getInt(0);
					// Dropping the leading tab and splitting again gives the eight field texts in
					// order; the ninth, empty piece from the trailing tab is ignored.
					newTexts = sbReplaced.substring(1).split("\t", -1);

					cv.clear();
					for (int j = 0; j < 8; j++) {
						cv.put(Constants.ALL_FIELDS[j], newTexts[j]);
					}

					db.update("FlashCards", cv, "_id=" + rowId, null);
					nChanged++;
				}

				if (i % 5 == 0) {
					if (task != null) {
						task.doPublishProgress(i+1);
					}
				}
				i++;
			}
			
			db.setTransactionSuccessful();
			mTopNode.transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException(e);
			nChanged = 0;
		} finally {
			db.endTransaction();

			if (cursor != null) {
				cursor.close();
			}
		}
		
		return nChanged;
	}
	
	/**
	 * Leaves only: returns ",'escaped path'" for each leaf whose effective data folder equals
	 * dataFolder, ready for an SQL IN list once the first comma is dropped.
	 */
	public String getNodesWithThisDataFolder(String dataFolder) {
		StringBuilder s = new StringBuilder();
		
		if (mNodes.size() == 0) {
			if (getDataFolder().equals(dataFolder)) {
				return "," + DatabaseUtils.sqlEscapeString(getFullName());
			} else {
				return "";
			}
		} else {
			for (CardNode node : mNodes) {
				s.append(node.getNodesWithThisDataFolder(dataFolder));
			}
			return s.toString();
		}
	}
	
	/**
	 * Like getFamilyNodeNames, but returns the sibling nodes themselves, or null.
	 */
	public CardNode[] getFamilyNodes() {
		boolean hasFamilyId = hasFamilyId();
		CardNode nodeParent = getParent();
		String nodeNames = "";
		CardNode[] nodes;
		CardNode node;

		if (hasFamilyId && nodeParent != null) {
			int nNodes = nodeParent.mNodes.size();

			for (int i = 0; i < nNodes; i++) {
				node = nodeParent.getNode(i);
				if (node != this && node.getFamilyStackId() == mFamilyStackId) {
					nodeNames = nodeNames + "\n" + node.getName();
				}
			}
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			String[] nodeNamesArr = nodeNames.substring(1).split("\n", -1);
			nodes = new CardNode[nodeNamesArr.length];
			for (int i = 0; i < nodeNamesArr.length; i++) {
				nodes[i] = nodeParent.getNode(nodeNamesArr[i]);
			}
			return nodes;
		}
	}
	
	/**
	 * The given names must be children of this node; family siblings of each are appended when not
	 * yet in the list.
	 */
	public String[] appendFamilyNodeNames(String[] nodeNames) {
		CardNode tmpFamNode;
		String[] familyNodeNames;
		String[] result = nodeNames;

		for (String nodeName : nodeNames) {
			tmpFamNode = getNode(nodeName);
			familyNodeNames = tmpFamNode.getFamilyNodeNames();
			if (familyNodeNames != null) {
				for (String n: familyNodeNames) {
					if (Tools.findInStrings(result, n) < 0) {
						result = Tools.appendStrings(result, n);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Entries are separated by blank lines. The leading "\n\n" is cut and every '/' becomes
	 * SUBPATH_NEWLINE, so "A/B" turns into the two-line display form of that relative path.
	 */
	public String[] getNodeNamesNotFulfilled(boolean includeUnselectedNodes) {
		StringBuilder sb = new StringBuilder();
		String[] nodeNames;

		getNodeNamesNotFulfilled(sb, "", includeUnselectedNodes, false);
		
		if (sb.length() == 0) {
			nodeNames = null;
		} else {
			String s = sb.toString().substring(2).replace("/", SUBPATH_NEWLINE);
			nodeNames = s.split("\n\n", -1);
		}

		return nodeNames;
	}

	/**
	 * Below a node that has quota nodes under it, only quota nodes with cards to awake are listed.
	 * Elsewhere any node with cards to awake is listed. A node with quotas below is itself only
	 * descended into.
	 */
	public void getNodeNamesNotFulfilled(StringBuilder sb, String nodePath, boolean includeUnselectedNodes, boolean hasNotFulfilledParent) {
		CardNode node;
		int nNodes = mNodes.size();
		
		for (int i = 0; i < nNodes; i++) {
			node = getNode(i);

			// Below a node with autos, all children are visited, selected or not.
			if (includeUnselectedNodes || node.getSelected()) {
				if (node.existAutosBelow()) {
					node.getNodeNamesNotFulfilled(sb, nodePath + node.getName() + "/", true, true);
				} else {
					if (hasNotFulfilledParent) {
						if (node.getAutoDirect() > 0 && node.getnToAwake(null) > 0) {
							sb.append("\n").append("\n").append(nodePath).append(node.getName());
						}
					} else {
						if (node.getnToAwake(null) > 0) {
							sb.append("\n").append("\n").append(nodePath).append(node.getName());
						}
					}
				}
			}
		}
	}

	/**
	 * For each relative path, true when that node has a quota and cards to awake, or, unless
	 * skipped, when it is selected.
	 */
	public boolean[] checkIfNodesHaveAuto(String[] nodeNames, boolean skipNotSelectedNadesWithAuto) {
		int nNodeNames = nodeNames.length;
		boolean[] result = new boolean[nNodeNames];
		
		for (int i = 0; i < nNodeNames; i++) {
			CardNode node = mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodeNames[i].split(SUBPATH_NEWLINE, -1)));
			result[i] = node.getAutoDirect() > 0 && node.getnToAwake(null) > 0 || !skipNotSelectedNadesWithAuto && node.getSelected();
		}
		
		return result;
	} 
	
	/**
	 * Detects a node that lists itself among its own children. The path is appended while the
	 * recursion unwinds. The self-reference is removed only after the loop, since removing during
	 * the for-each would throw ConcurrentModificationException.
	 */
	public boolean hasRecursion(StringBuilder s) {
		CardNode nodeToRemove = null;
		
		for (CardNode node : mNodes) {
			if (node == this) {
				s.append(getName()).append("/").append(node.getName());
				nodeToRemove = node; //weil ConcurrentModificationException ohne das !!!
				break;
			} else {
				if (node.hasRecursion(s)) {
					s.append(getName()).append("/");
					return true;
				}
			}
		}
	
		if (nodeToRemove != null) {
			mNodes.remove(nodeToRemove);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Selected children of nodeToCopy whose names also exist here, i.e. the ones a copy would
	 * merge; null when there are none.
	 */
	public String[] getNodeNamesToMerge(CardNode nodeToCopy) {
	    String nodeNames = "";
	    ArrayList<CardNode> nodesToCheck;

	    nodesToCheck = nodeToCopy.getNodes();

		for (CardNode node : nodesToCheck) {
			if (node.getSelected() && getNodeIdx(node.getName()) >= 0) {
				nodeNames = nodeNames + "\n" + node.getName();
			}
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}
	
	public String[] getNonSelectedNodeNames() {
	    int nNotSelected = 0;
		for (CardNode node : mNodes) {
		    if (!node.getSelected()) {
		        nNotSelected++;
            }
		}
		
		String[] nodeNames = new String[nNotSelected];
		int i = 0;

		for (CardNode node: mNodes) {
		    if (!node.getSelected()) {
				nodeNames[i] = node.getName();
				i++;
            }
        }
		
		return nodeNames;
	}
	
	public int getNodeIdx(String nodeName) {
		if (nodeName != null) {
			int nNodes = getnNodes();

			for (int i = 0; i < nNodes; i++) {
				if (nodeName.equals(mNodes.get(i).getName())) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * The removed node keeps its own mParent reference.
	 */
	public CardNode removeNode(CardNode node) {
		mNodes.remove(node);
		mNodes.trimToSize();
		resetIsSaved(true);
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
		return node;
	}
	
	/**
	 * Appends " (1)", " (2)" and so on until the name is free: "Deck" becomes "Deck (1)" when
	 * "Deck" exists, or "Deck (2)" when that is taken as well.
	 */
	public String getUniqueNodeName(String nodeName) {
		int i = 0;
		
		if (getNodeIdx(nodeName) >= 0) {
			while (true) {
				i++;
				if (getNodeIdx(nodeName + " (" + String.valueOf(i) + ")") < 0) {
					nodeName = nodeName + " (" + String.valueOf(i) + ")";
					break;
				}
			}
		}
		
		return nodeName;
	}

	/**
	 * Re-parents newNode and relevels its whole subtree before adding it at the end of the list;
	 * with insertWithUniqueName a clashing name gets a numbered suffix first.
	 */
	public CardNode insertNode(CardNode newNode, boolean insertWithUniqueName) {
		if (insertWithUniqueName) {
			newNode.setName(getUniqueNodeName(newNode.getName()));
		}
		
		newNode.mParent = this;
		newNode.setNodeLevel(mNodeLevel + 1);
		mNodes.add(newNode);
		mNodes.trimToSize();
		resetIsSaved(null);
		newNode.resetIsSaved(null);
		
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
		
		return newNode;
	}
	
	public CardNode insertNode(CardNode newNode) {
		return insertNode(newNode, false);
	}

	private void setNodeLevel(int nodeLevel) {
		mNodeLevel = nodeLevel;
		for (CardNode node : mNodes) {
			node.setNodeLevel(nodeLevel + 1);
		}
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	public long insertNewCard(String[] newCardTexts) {
		return insertNewCard(newCardTexts, Card.genRandomId(getFullNameElements()));
	}

	/**
	 * Inserts one card on this node's exact path. null texts become empty strings; Node, Parent,
	 * Level1 and ItemPath are taken from the tree, and Parent and Level1 are empty for the root.
	 * Counters are reset to -1 first, and the new row id is returned.
	 */
	public long insertNewCard(String[] newCardTexts, long familyStackId) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String[] nodeNameElements = getFullNameElements();
		long id;

		Card card = new Card("newCard");

		if (newCardTexts != null) {
			for (int i = 0; i < newCardTexts.length; i++) {
				card.fields[i] = newCardTexts[i] == null ? "" : newCardTexts[i];
			}
		}
		
		card.nodeName = mName;
		card.parentName = nodeNameElements.length == 1 ? "" : mParent.mName;
		card.level1Name = nodeNameElements.length > 1 ? nodeNameElements[1] : "";
		card.itemPath = getFullName();
		card.familyId = familyStackId;

		invalidateNumbers(256, -1);

		ContentValues cv = card.getAllValues();
		cv.remove("_id");
		id = db.insertOrThrow("FlashCards", null, cv); //returns id

		return id;
	}

	/**
	 * "[name]" for each field that is shown, "" for the rest, always 8 entries.
	 */
	public String[] getHeadingsWithBraces() {
		String[] headings = new String[8];
		String[] fieldNames = getFieldNames();

		for (int i = 0; i < 8; i++) {
			if (i < getFieldsToShow()) {
				headings[i] = "[" + fieldNames[i] + "]";
			} else {
				headings[i] = "";
			}
		}

		return headings;
	}

	/**
	 * The result is left in mTopNode.mNodeToUpdate. Every call clears it first, so it is non-null
	 * only when this subtree matched, which lets the loop stop at the first hit. Id 0 never
	 * matches.
	 */
	public void checkIfStackIdExists(long stackId) {
		mTopNode.mNodeToUpdate = null;

		if (mStackId == stackId && stackId != 0) {
			mTopNode.mNodeToUpdate = this;
		} else {
			for (CardNode subnode: mNodes) {
				subnode.checkIfStackIdExists(stackId);
				if (mTopNode.mNodeToUpdate != null) {
					break;
				}
			}
		}
	}

	/**
	 * Unlike the single-id variant, it reports through the return value and leaves mNodeToUpdate
	 * untouched when nothing matches.
	 */
	public boolean checkIfStackIdExists(long[] stackIds) {
		for (long stackId: stackIds) {
			if (mStackId == stackId && stackId != 0) {
				mTopNode.mNodeToUpdate = this;
				return true;
			}
		}

		for (CardNode subnode: mNodes) {
			if (subnode.checkIfStackIdExists(stackIds)) {
				return true;
			}
		}

		return false;
	}
	
	public void checkIfStackIdExists(int uploadId) {
		mTopNode.mNodeToUpdate = null;

		if (mUploadId == uploadId && uploadId != 0) {
			mTopNode.mNodeToUpdate = this;
		} else {
			for (CardNode subnode: mNodes) {
				subnode.checkIfStackIdExists(uploadId);
				if (mTopNode.mNodeToUpdate != null) {
					break;
				}
			}
		}
	}

	public HashMap<Integer, CardNode> getDownloadedNodes() {
		HashMap<Integer, CardNode> downloadedNodes = new HashMap<Integer, CardNode>();
		getDownloadedNodes(downloadedNodes);
		return downloadedNodes;
	}

	/**
	 * Collects nodes marked with source "LB" whose author is not the local author, keyed by upload
	 * id.
	 */
	public void getDownloadedNodes(HashMap<Integer, CardNode> downloadedNodes) {
		if (mSource.equals("LB") && !mAuthor.equals(Settings.sAuthor)) {
			downloadedNodes.put(mUploadId, this);
		}

		for (CardNode node: mNodes) {
			node.getDownloadedNodes(downloadedNodes);
		}
	}

	public HashMap<Integer, CardNode> getUploadedNodes() {
		HashMap<Integer, CardNode> uploadedNodes = new HashMap<Integer, CardNode>();
		getUploadedNodes(uploadedNodes);
		return uploadedNodes;
	}

	public void getUploadedNodes(HashMap<Integer, CardNode> uploadedNodes) {
		if (mAuthor.equals(Settings.sAuthor)) {
			uploadedNodes.put(mUploadId, this);
		}

		for (CardNode node: mNodes) {
			node.getUploadedNodes(uploadedNodes);
		}
	}

	/**
	 * Appends " OR (filter)" for each quota node that still has cards left, and searches below
	 * quota nodes that have none; returns whether anything was appended.
	 */
	public boolean addAutoCommitPaths(StringBuilder sbWhereCardsToCommitClause) {
		boolean anyAutoCommit = false;

		for (CardNode node : mNodes) {
			if (node.getAutoDirect() > 0 && node.getAutoLeft(0) > 0) {
				anyAutoCommit = true;
				sbWhereCardsToCommitClause.append(" OR (").append(node.genWhere(0, true, "")).append(") ");
			} else {
				anyAutoCommit |= node.addAutoCommitPaths(sbWhereCardsToCommitClause);
			}
		}
		
		return anyAutoCommit;
	}
	
	public void clearSelection(boolean recursive) {
		CardNode node;
		
		for (int i = 0; i < mNodes.size(); i++) {
			node = mNodes.get(i);
			if (node.getSelected()) node.setSelected(false);
			if (recursive) node.clearSelection(recursive);
		}
	}
	
	/**
	 * DatabaseUtils.sqlEscapeString quotes the path, so apostrophes in node names stay inside the
	 * SQL literal.
	 */
	public String getSqlFullNameExact() {
		return "ItemPath = " + DatabaseUtils.sqlEscapeString(getFullName());
	}

	/**
	 * Finds the sibling whose name comes next in case-insensitive order; without one it asks the
	 * parent for its own next sibling. null at the root.
	 */
	private CardNode getNodeBelow() { //name below lies necessarily within the same nodeLevel
	    String[] namesBelow;

		if (mParent != null) {
			namesBelow = mParent.getNodeNames();
			String nameOfCurrentNodeAbove = "zzzzzzz";
			int idx = -1;

			for (int i = 0; i < namesBelow.length; i++) {
				namesBelow[i].compareToIgnoreCase(mName);
				namesBelow[i].compareToIgnoreCase(nameOfCurrentNodeAbove);

				if (namesBelow[i].compareToIgnoreCase(mName) > 0) { //alphabetically below
					if (namesBelow[i].compareToIgnoreCase(nameOfCurrentNodeAbove) < 0) { //most upper of names below
						nameOfCurrentNodeAbove = namesBelow[i];
						idx = i;
					}
				}
			}

			if (idx >= 0) {
				return mParent.getNode(idx);
			} else {
				return mParent.getNodeBelow();
			}
		} else {
			return null;
		}
	}
	

	
	
	
	public String getSqlFullNameLoose() {
		// exact path or its sub paths when a name from getNodeNames starts with this name, otherwise a prefix match
		StringBuilder whereStr = new StringBuilder();
		String nodeName;
		if (getParent() != null) {
			nodeName = getName();
			for (String n : getParent().getNodeNames(0, 0, nodeName)) {
				if (n.startsWith(nodeName)) {
					whereStr.append("(ItemPath = '"); whereStr.append(getFullName().replace("'", "''")); 
					whereStr.append("' OR ItemPath GLOB '"); whereStr.append(getFullName().replace("'", "''")); whereStr.append("/*')");
					return whereStr.toString();
				}
			}
		}
		whereStr.append("ItemPath GLOB '"); whereStr.append(getFullName().replace("'", "''")); whereStr.append("*'");
		return whereStr.toString();		
	}	

	/**
	 * Element 0 is the top node's name, then the names down to this node, mNodeLevel + 1 entries
	 * in all; the default branch fills seven, matching level 6.
	 */
	public String[] getFullNameElements() {
        String[] names = new String[mNodeLevel + 1];
        switch (mNodeLevel) {
            default:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.mParent.mParent.getName();
				names[2] = mParent.mParent.mParent.mParent.mName;
				names[3] = mParent.mParent.mParent.mName;
				names[4] = mParent.mParent.mName;
				names[5] = mParent.mName;
				names[6] = mName;
                break;
            case 5:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.mParent.getName();
                names[2] = mParent.mParent.mParent.mName;
                names[3] = mParent.mParent.mName;
                names[4] = mParent.mName;
                names[5] = mName;
                break;
            case 4:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.getName();
                names[2] = mParent.mParent.mName;
                names[3] = mParent.mName;
                names[4] = mName;
                break;
            case 3:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.getName();
                names[2] = mParent.mName;
                names[3] = mName;
                break;
            case 2:
                names[0] = mTopNode.getName();
                names[1] = mParent.getName();
                names[2] = mName;
                break;
            case 1:
                names[0] = mTopNode.getName();
                names[1] = mName;
                break;
            case 0:
                names[0] = mTopNode.getName();
                break;
        }
        return names;
    }	
	
	/**
	 * The parent's full path, i.e. the folder holding this node: "Top/A" for node "Top/A/B", "" at
	 * the root.
	 */
	private String getPath(String path) {
		if (mParent != null) {
			return mParent.getFullName();
		} else return "";
	}

	/**
	 * The root is named after the top node, so a level-2 node "B" under "A" yields "Top/A/B".
	 */
	public String getFullName() {
		if (mParent != null) {
			return mParent.getFullName() + "/" + mName;
		} else {
			return mTopNode.getName();
		}
	}

    /**
     * Each level starts on a new line indented by two spaces per level before the corner
     * connector; at level 2 that is a newline plus four spaces.
     */
    public String getPathTree() {
        if (mParent != null) {
            return mParent.getPathTree() + "\n              ".substring(0, mNodeLevel * 2 + 1) + "\u2514\u2500 " + mName;
        } else {
            return mTopNode.getName();
        }
    }
	
    /**
     * Builds the card filter for this node. selected > 0 takes selections into account, 0 filters
     * this subtree only, and a negative value uses only baseWhere with no leading AND. Example:
     * Top/A with selected child B gives "((filter of A AND Selected = 1 ) OR filter of B) AND
     * base".
     */
    public String genWhere(int selected, boolean bCareFullContentSelection, String baseWhere) {
		// create where clause filtering for current node path and its children
		StringBuilder whereStr = new StringBuilder();

		if (selected > 0) {
			// With the marker present, the node part is an OR of the loose filters of every
			// selected node anywhere below, instead of the selected-cards form.
			if (baseWhere.contains(NODE_FILTER)) {	// marker in the where clause: build the node part from all selected sub node paths
				ArrayList<String> paths = new ArrayList<>();
				getAnySelectedSubNodePaths(paths);
				CardNode subnode;
				whereStr.append("(");
				getnNodes();
				for (int i = 0; i < paths.size(); i++) {
					subnode = mTopNode.getNode(paths.get(i).split("/"));
					if (i > 0) whereStr.append(" OR ");
					whereStr.append(subnode.getSqlFullNameLoose());
				}
				whereStr.append(") ");
			}
			else {
				// ONE or more selected Nodes, take the "selected" state into account
				whereStr.append("((");
				// With careful selection only this node's own path counts for individually
				// selected cards; otherwise its whole subtree does.
				if (bCareFullContentSelection) {
					whereStr.append(getSqlFullNameExact());
				} else {
					whereStr.append(getSqlFullNameLoose());
				}
				whereStr.append(" AND Selected = 1 )");
				CardNode n;
				int l = getnNodes();
				for (int k = 0; k < l; k++) {
					n = getNode(k);
					if (n.getSelected()) {
						whereStr.append(" OR ");
						whereStr.append(n.getSqlFullNameLoose());
					}
				}
				whereStr.append(") ");
			}
		} else if (selected == 0) {
			whereStr.append(getSqlFullNameLoose());
		}
		if (baseWhere != null && !baseWhere.equals("")) {
			if (selected != -1) whereStr.append(" AND ");
			whereStr.append(baseWhere);
		}
		return whereStr.toString().replace(NODE_FILTER, "ItemPath LIKE "); // the marker becomes a plain ItemPath filter
	}	

	/**
	 * Like genWhere without child selections: selected > 0 means cards on this exact path with
	 * Selected = 1, otherwise this subtree.
	 */
	public String genWhereExact(int selected, String baseWhere) {
	// create where clause filtering for current node path and its children

		StringBuilder whereStr = new StringBuilder();
		
		if (selected > 0) {
			// ONE or more selected Nodes, take the "selected" state into account
				whereStr.append(getSqlFullNameExact());
				whereStr.append(" AND Selected = 1");
		} else {
			whereStr.append(getSqlFullNameLoose());
		}
		if (!baseWhere.equals("")) {
			whereStr.append(" AND ");
			whereStr.append(baseWhere);
		}
		return whereStr.toString();		
	}	

	public void addNodesWithLearningLevel(StringBuilder whereStr, boolean onlyFromSelectedNodes, int learningLevel) {
		// Only leaf nodes holding cards add a term. AND binds tighter than OR, so each term reads
		// "LearningLevel = -1 AND subtree". A negative mLearningLevel makes the bit test
		// fail.
		if (mNodes.size() == 0 && nTotal > 0 && (Integer.highestOneBit(mLearningLevel) & learningLevel) > 0) {
			whereStr.append(" OR LearningLevel = -1 AND " + genWhere(0, true, ""));
		}
		// Only the first level is filtered by selection; deeper levels are passed false and
		// include every child.
		for (CardNode n : mNodes) {
			if (n.getSelected() || !onlyFromSelectedNodes) 
				n.addNodesWithLearningLevel(whereStr, false, learningLevel);
		}
	}

    /**
     * For a normal direction the question language is language 2 and the answer language 1; a
     * third-direction mapping asks in language 1 and answers in language 3; a reverse mapping
     * swaps the normal pair.
     */
    public String getQuestionOrAnswerLanguage(boolean bQuestion) {
        String lang = "";
        if (bQuestion) {
            if (isMappingNormDir()) {
                lang = getLanguage2();
            } else if (isMappingRevDir() || isMapping3rdDir()) {
                lang = getLanguage1();
            }
        } else {
            if (isMappingNormDir()) {
                lang = getLanguage1();
            } else if (isMapping3rdDir()) {
                lang = getLanguage3();
            } else if (isMappingRevDir()) {
                lang = getLanguage2();
            }
        }
        return lang;
    }
	
	// generate question or answer, replace format markers according to mapping
	public String getQuestionOrAnswerText(String[] contentValues, boolean bAnswer, boolean bRemoveArticles, boolean b3CommutatedQuestion) {
		int[] mapping = new int[3];
		String publicItem;
		int i;
		int c;
		String q = mMappingFields[(bAnswer) ? 3 : 2].trim();
		 
		mapping[0] = 0;
		mapping[1] = 1;
		mapping[2] = 2;
		
		if (isMapping3rdDir()) {
			mapping = new int[] {0, 2};
		} else if (b3CommutatedQuestion) {
			mapping = new int[] {0, 1};
		}
		for (i = 0; i < 8; i++) {
			publicItem = Constants.ALL_FIELD_MARKERS[i];
			if (Tools.contains(mapping, i)) {
				c = i;
			} else {
				c = -1;
			}
			q = q.replace(publicItem, (c >= 0) ? contentValues[c] : ""); 
		}
		q = q.replaceAll("<br><small> *?<\\/small>", ""); // remove empty small tags
		Tools.tic();
		if (bRemoveArticles) q = Tools.removeArticles(q, this);
		q = q.replace("<br>", "\n").trim();
		if (q.startsWith("l' ")) {
			q = "l'" + q.substring(3);
		}
		return q;
	}

	/**
	 * Returns five copies of the answer template in which the multiple-choice markers of every set
	 * r are replaced by the same eight card values.
	 */
	public String[] getAnswerTexts(String[] contentValues) {
        String[] q = new String[5];
		int r;
		int c;
		for (r = 0; r < 5; r++) {
			q[r] = mMappingFields[3].trim();
			for (c = 0; c < 8; c++) {
				q[r] = q[r].replace(Constants.ALL_MC_FIELD_MARKERS[r * 8 + c], contentValues[c]); 
			}
			q[r] = q[r].replace("<br>", "\n").trim();
		}
        return q;
	}

    /**
     * Leaves return their stored tags. Inner nodes merge their children's tags into one
     * case-insensitively sorted list without duplicates, inserting each new tag after the last
     * smaller entry.
     */
    public String[] getTags() { // with sub nodes, collect the tags of the nodes below, sorted
        if (mNodes.size() == 0) return tags;
        ArrayList<String> tags = new ArrayList<>();
        String[] nodeTags;
        for (CardNode n : mNodes){
            nodeTags = n.getTags();
            for (String tag : nodeTags){
                if (tags.contains(tag)) continue;
                if (tags.size() == 0) {
                    tags.add(tag);
                } else {
                    if (tags.get(0).compareToIgnoreCase(tag) > 0) {
                        tags.add(0, tag);
                        continue;
                    }
                    for (int i = 0; i < tags.size(); i++) {
                        if (tags.get(i).compareToIgnoreCase(tag) < 0) {
                            if (i == (tags.size() - 1) || tags.get(i + 1).compareToIgnoreCase(tag) >= 0) {
                                tags.add(i + 1, tag);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (tags.isEmpty()) return new String[0];
        StringBuilder strTags = new StringBuilder();
        for (String s : tags) {
            strTags.append(" ");
            strTags.append(s);
        }
        return strTags.substring(1).split(" ");
    }

    /**
     * Prepares a tri-state tag choice for the matching cards: true for tags present on every row,
     * null for tags on some, false for the rest. Used tags are moved to the front of strings.
     * Results are handed over through Alerts.sStringsResult and Alerts.sTriStateResults.
     */
    public void prepareSelectTags(String[] strings, int selected, boolean bOnlySelectedNodes, String baseWhere,
                                  AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        Boolean[] selections = new Boolean[strings.length];
        HashMap<String, Integer> tags = new HashMap<>();
        String[] allTags;
        String where;
        int n;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        // The query is DISTINCT on Tags, so n and the per-tag counts refer to distinct tag
        // strings, not to individual cards.
        c = db.query(true, "FlashCards", new String[]{"Tags"}, where, null, null, null, null, null);
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        Arrays.fill(selections, false);
        p = 0;
        db.beginTransaction();
        try {
            try {
                while (c.moveToNext()) {
                    allTags = c.getString(0).trim().split(" ");
                    for (String t : allTags) {
                        if (!t.isEmpty()) {
                            if (tags.containsKey(t)) {
                                tags.put(t, tags.get(t) + 1);
                            } else {
                                tags.put(t, 1);
                            }
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        // tags present on every card are set, tags present on some cards are undetermined (null)
        for (String t : tags.keySet()) {
            if ((p = Tools.findInStrings(strings, t)) >= 0) {
                selections[p] = (tags.get(t) == n) ? true : null;
            }
        }
        // move used tags to the front
        n = 0;
        // Swaps every set or mixed tag into the next front slot. [x, y, z] with y set and z mixed
        // becomes [y, z, x], used tags keeping their order.
        for (int x = 0; x < strings.length; x++) {
            if (selections[x] == null || selections[x]) {
                Boolean tmpSelection = selections[x];
                selections[x] = selections[n];
                selections[n] = tmpSelection;
                String tmp = strings[x];
                strings[x] = strings[n];
                strings[n] = tmp;
                n++;
            }
        }
        Alerts.sStringsResult = strings;
        Alerts.sTriStateResults = selections;


    }

    /**
     * Applies a tri-state tag choice: true adds a missing tag, false removes a present one, null
     * leaves it alone. A changed card is written by _id, or to every card sharing its nonzero
     * PeerId. The stored tags of this node and its family siblings are then recomputed. Returns
     * the number of changed cursor rows.
     */
    public int setTags(int selected, boolean bOnlySelectedNodes, String baseWhere, String[] strings, Boolean[] bTriStates, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        String[] allTags;
        ContentValues cv;
        String where;
        int n;
        int id;
        long peerId;
        int nModified = 0;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        c = db.query(false, "FlashCards", new String[] {"_id", "Tags", "PeerId"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);

        cv = new ContentValues();
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    // for each flashcard
                    id = c.getInt(0);
                    allTags = c.getString(1).trim().split(" ");
                    peerId = c.getLong(2);
                    boolean modified = false;
                    int t;
                    for (t = 0; t < strings.length; t++) {
                        if (bTriStates[t] != null) {
                            // set: add the tag where it is missing
                            if (bTriStates[t]) {
                                if (!Tools.contains(allTags, strings[t])) {
                                    allTags = Tools.appendStrings(allTags, strings[t]);
                                    modified = true;
                                }
                            }
                            // unset: remove the tag where it is present
                            else {
                                int found;
                                if ((found = Tools.findInStrings(allTags, strings[t])) >= 0) {
                                    allTags = Tools.remove(allTags, found);
                                    modified = true;
                                }
                            }
                        }
                    }
                    if (modified) {
                        nModified += 1;
                        cv.put("Tags", Tools.concatStrings(allTags, " "));
                        if (peerId == 0) {
                            db.update("FlashCards", cv, "_id = " + id, null);
                        } else {
                            db.update("FlashCards", cv, "PeerId = " + peerId, null);
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        getTagsFromDB(progressTask);			  // recalculate the stored tags of this node and of its family
        CardNode[] familyNodes = getFamilyNodes();
        if (familyNodes != null) {
            for (CardNode n1 : familyNodes) {
                n1.getTagsFromDB(progressTask);
            }
        }
        return nModified;
    }

    /**
     * Turns the words of one field into tags. Punctuation becomes spaces, runs of spaces collapse,
     * and each word not yet among the card's tags is added, so "to go (irr.)" yields to, go and
     * irr. Cards are written back like setTags and the stored tags are recomputed.
     */
    public int addFieldToTags(int selected, boolean bOnlySelectedNodes, String baseWhere, String field, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        String[] allTags;
        ContentValues cv;
        String where;
        int n;
        int id;
        String f;
        long peerId;
        int nModified = 0;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        c = db.query(false, "FlashCards", new String[] {"_id", "Tags", field, "PeerId"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        cv = new ContentValues();
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    // for each flashcard
                    id = c.getInt(0);
                    allTags = c.getString(1).trim().split(" ");
                    f = c.getString(2);
                    peerId = c.getLong(3);
                    boolean modified = false;
                    String [] words = f.replaceAll("[.,:;()\\[\\]{}!/=#+*]", " ").replaceAll(" +", " ").trim().split(" ");
                    for (String w : words) {
                        if (!Tools.contains(allTags, w) && !w.isEmpty()) {
                            allTags = Tools.appendStrings(allTags, w);
                            modified = true;
                        }
                    }
                    if (modified) {
                        nModified += 1;
                        cv.put("Tags", Tools.concatStrings(allTags, " "));
                        if (peerId == 0) {
                            db.update("FlashCards", cv, "_id = " + id, null);
                        } else {
                            db.update("FlashCards", cv, "PeerId = " + peerId, null);
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        getTagsFromDB(progressTask);			  // recalculate the stored tags of this node and of its family
        CardNode[] familyNodes = getFamilyNodes();
        if (familyNodes != null) {
            for (CardNode n1 : familyNodes) {
                n1.getTagsFromDB(progressTask);
            }
        }
        return nModified;
    }

    /**
     * Loads the distinct tags of the cards on this exact path and stores them in tags.
     */
    public String[] getTagsFromDB(AsyncTaskEx<Context,Integer, String> progressTask) {
        return getTagsFromDB(genWhere(0, true, ""), true, progressTask);
    }

    /**
     * With selected children the tags of the selection are returned without storing them;
     * otherwise the stored tags are returned, loaded first when empty.
     */
    public String[] getTagsFromDB(int selected, boolean bOnlySelectedNodes, String baseWhere, AsyncTaskEx<Context,Integer, String> progressTask) {
        String where;
        if (getnSelectedNodes() > 0) {
            where = genWhere(selected, bOnlySelectedNodes, baseWhere);
            return getTagsFromDB(where, false, progressTask);
        } else if (tags.length == 0) {
            return getTagsFromDB(progressTask);
        }
        return tags;
    }

    /**
     * Collects the distinct tags of all cards matching where into a case-insensitively sorted
     * list, storing a copy in tags when bStoreTags is set; no cards give an empty array.
     */
    public String[] getTagsFromDB(String where, boolean bStoreTags, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        ArrayList<String> allUniqueTags = new ArrayList<>();
        String[] allTags;
        String[] result;
        int n;
        int p;

        db = mDatabase.getWritableDatabase();
        c = db.query(true, "FlashCards", new String[] {"Tags"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        //the new cursor is positioned before the first row, so we can read directly from it
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    allTags = c.getString(0).trim().split(" ");
                    for (String t : allTags) {
                        if (!t.isEmpty() && !allUniqueTags.contains(t)) { // keep the list sorted, ignoring case
                            if (allUniqueTags.isEmpty()) {
                                allUniqueTags.add(t);
                            } else {
                                if (allUniqueTags.get(0).compareToIgnoreCase(t) > 0) {
                                    allUniqueTags.add(0, t);
                                    continue;
                                }
                                for (int i = 0; i < allUniqueTags.size(); i++) {
                                    if (allUniqueTags.get(i).compareToIgnoreCase(t) < 0) {
                                        if (i == (allUniqueTags.size() - 1) || allUniqueTags.get(i + 1).compareToIgnoreCase(t) >= 0) {
                                            allUniqueTags.add(i + 1, t);
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        result = new String[0];
        if (!allUniqueTags.isEmpty()) {
            StringBuilder strTags = new StringBuilder();
            for (String s : allUniqueTags) {
                strTags.append(" ");
                strTags.append(s);
            }
            result = strTags.substring(1).split(" ");
        }
        if (bStoreTags) tags = result.clone();
        return result;
    }

    /**
     * Preorder search by stack id; unlike checkIfStackIdExists, an id of 0 can match here.
     */
    public CardNode findNodeWithStackId(long id) {
        if (mStackId == id) return this;
        CardNode n1;
        for (CardNode n : mNodes) {
            if ((n1 = n.findNodeWithStackId(id)) != null) {
                return n1;
            }
        }
        return null;
    }

    /**
     * Returns the given tags used by no other card (excluding card id) on this node's exact path.
     * The GLOB pattern matches only where the tag text is directly followed by a space in the
     * stored Tags string.
     */
    public String[] findUnusedTagsFromDB(String[] tags, int id, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String where = genWhere(0, true, "");
        String [] unusedTags = new String[0];
        db.beginTransaction();
        try {
            for (String t : tags) {
                if (mDatabase.queryCursorGetN(where + " AND _id != " + id + " AND Tags GLOB '*" + t.replace("'", "''") + " *'") == 0) {
                    unusedTags = Tools.appendStrings(unusedTags, t);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
        }
        return unusedTags;
    }


    // fetch the unique peer set for the currently selected items:
    // also returns a list of corresponding folder trees
    // null if no peer is listed:
    public String[] getFamilyNodesAndIdsOfSelection(
            int nNodeFlags, boolean bSetSelectedFlag, String cardIdExtract, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        StringBuilder sbCardIds = new StringBuilder();
        HashSet<String> nodePaths = new HashSet<>();

        String where = genWhere(nNodeFlags, bSetSelectedFlag, cardIdExtract);


        Cursor cursor = null;

        db = mDatabase.getWritableDatabase();

        cursor = db.query("FlashCards", new String[]{"_id", "PeerId", "ItemPath"}, where, null, null, null, null);

        int rows = cursor.getCount();
        if (progress != null) {
            progress.setProgressRange(rows);
        }


        // start transaction:
        db.beginTransaction();

        Cursor peerCursor = null;
        try {

            // set counter for progress display and loop through all cards
            int progressCount = 0;
            int cardIdx = 0;
            String peerId, itemPath;
            while (cursor.moveToNext()) {

                cardIdx = cursor.getInt(0);
                peerId = cursor.getString(1);
                itemPath = cursor.getString(2);

                // Cuts one path level per step, stopping at the first element. With a range of 1,
                // "Top/Lang/A" becomes "Top/Lang", so a peer in "Top/Lang/B" counts and one in
                // "Top/Other" doesn't.
                for (int i = 0; i < Settings.sFamilyRange; i++) {
                    if (itemPath.contains("/")) {
                        itemPath = itemPath.substring(0, itemPath.lastIndexOf("/"));

                    } else {
                        break;
                    }
                }

                if (peerId.equals("0")) {
                    continue;
                }

                // list the peers:
                peerCursor = db.query("FlashCards", new String[]{"_id", "ItemPath"}, "PeerId = " + peerId, null, null, null, null);

                while (peerCursor.moveToNext()) {
                    int peerCardIdx = peerCursor.getInt(0);
                    if (peerCardIdx != cardIdx) {
                        String peerItemPath = peerCursor.getString(1);
                        if (peerItemPath.startsWith(itemPath)) {
                            sbCardIds.append(",");
                            sbCardIds.append(peerCardIdx);
                            if (!nodePaths.contains(peerItemPath)) {
                                nodePaths.add(peerItemPath);
                            }
                        }
                    }
                }
                peerCursor.close();
                peerCursor = null;

                // give regular progress feedback:
                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }

            }

            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;


        } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {

            // end transaction:
            db.endTransaction();

            // close DB cursors:
            if (cursor != null) {
                cursor.close();
            }
            if (peerCursor != null) {
                peerCursor.close();
            }
        }

        if (sbCardIds.length() > 0) {
            StringBuilder sbPaths = new StringBuilder();
            for (String nodePath : nodePaths) {
                sbPaths.append("\n");
                sbPaths.append(nodePath);
            }
            return new String[]{sbPaths.substring(1), sbCardIds.substring(1)};
        } else {
            return null;
        }

    }


    /**
     * Picks the node whose subtree bounds family matching. A range above 4 means the top node.
     * Language stacks below level 1 climb while the parent is a language stack with the same
     * languages 1 and 2, or while this node itself has a family id. Other stacks climb
     * sFamilyRange levels, stopping at the root.
     */
    public CardNode getFamilyRangeNode() {

        // if 5 ancestors, work on top level:
        if (Settings.sFamilyRange > 4) {
            return mTopNode;


        } else if (isLanguageStack()) {

            if (getNodeLevel() > 1) {

                String lang1 = getLanguage1();
                String lang2 = getLanguage2();

                CardNode node = this;

                while (node.getParent() != null &&
                        (node.getParent().isLanguageStack() &&
                                node.getParent().getLanguage1().equals(lang1) &&
                                node.getParent().getLanguage2().equals(lang2) ||
                                hasFamilyId())) {

                    node = node.getParent();
                }

                return node;

            } else {
                return mTopNode;
            }
        } else {

            CardNode node = this;
            for (int i = 0; i < Settings.sFamilyRange; i++) {
                if (node.getParent() != null) {
                    node = node.getParent();
                }
            }

            return node;
        }
    }


    /**
     * Lists nodes whose own language 1 is the literal text "null", indented two dots per level
     * from a fixed run of 20 dots.
     */
    public void getNullLanguages(StringBuilder sb, int iLevel) {

        if (mLanguage1 != null && mLanguage1.equals("null")) {
            sb.append("\n");
            sb.append("....................".substring(0, iLevel * 2));
            sb.append(mName);
        }

        for (CardNode node : mNodes) {
            node.getNullLanguages(sb, iLevel + 1);
        }

    }


    public void getLWNullLanguages(StringBuilder sb, int iLevel) {

        if (getLanguage1().equals("null") && mDescription.startsWith("LanguageWizard")) {
            sb.append("\n");
            sb.append("....................".substring(0, iLevel * 2));
            sb.append(mName);
        }

        for (CardNode node : mNodes) {
            node.getLWNullLanguages(sb, iLevel + 1);
        }

    }


    /**
     * Checks and repairs the matching cards in one transaction. It deletes rows with no BondId and
     * node rows, rewrites duplicated and hidden cards, and moves cards from unknown or top-level
     * paths under OrphanedCards. It rebuilds Node, Parent and Level1 from ItemPath and drops bond
     * ids not in the Bond table. Changes are written only with writeChanges. Returns nine counters
     * in the order of arrCounters.
     */
    public int[] repairCards(int nNodeFlags, boolean bSetSelectedFlag, String cardIdExtract, boolean writeChanges, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        ContentValues values;

        String cardIdx, itemPath, cardNode, cardParent, cardLevel1;
        String[] targetPathFields, bondArray;

        String where = genWhere(nNodeFlags, bSetSelectedFlag, cardIdExtract);


        Cursor cursor = null;

        db = mDatabase.getWritableDatabase();

        cursor = db.query("FlashCards", new String[]{"_id", "ItemPath", "Node", "Parent", "Level1", "BondId", "Field1", "Field2", "IsNode"}, where, null, null, null, null);

        int rows = cursor.getCount();
        if (progress != null) {
            progress.setProgressRange(rows);
        }

        int orphanedCardsWithoutPath = 0;
        int orphanedCardsWithDuplicPath = 0;
        HashSet<String> orphanedNodeNames = new HashSet<>();
        int orphanedPaths = 0;
        int changedFamily = 0;
        int brokenNodeNames = 0;
        int brokenParentNames = 0;
        int brokenLevel1Names = 0;
        int faultyBonds = 0;
        int orphanedBonds = 0;
        int duplicateFields = 0;
        int hiddenCards = 0;
        int deletedCards = 0;

        HashSet<String> reservedPaths;
        // Keyed by _id: a second cursor row with the same _id counts as a duplicate, is logged
        // with both cards' first two fields, deleted and written back once.
        HashMap<String, String> uniqueFields = new HashMap<>(rows * 2);
        String[] pathFields = mTopNode.getAllSubNodePaths();
        reservedPaths = new HashSet<>(pathFields.length * 3 / 2);
        for (String path : pathFields) {
            reservedPaths.add(path);
        }


        // track erroneous cards:
        StringBuilder sbCardIdxs = new StringBuilder();
        values = new ContentValues();
        HashSet<String> bondIds = null;

        // debugging stuff:
        mDoubletIdxExtracts = new StringBuilder();
        mHiddenIdxExtracts = new StringBuilder();


        // start transaction:
        db.beginTransaction();
        try {

            int progressCount = 0;


            // hash existing bond rules:
            boolean foundOrphanedBonds = false;

            bondIds = new HashSet<>();

            Cursor bondCursor = db.query("Bond", new String[]{"Id"}, null, null, null, null, null);
            while (bondCursor.moveToNext()) {
                bondIds.add(bondCursor.getString(0));
            }
            bondCursor.close();

            // Bond ids are cleaned only when the Bond table has any rows at all.
            if (bondIds.size() > 0) {
                foundOrphanedBonds = true;
            }


            // loop through all cards:
            while (cursor.moveToNext()) {

                itemPath = cursor.getString(1);

                targetPathFields = itemPath.split("/", -1);

                cardNode = cursor.getString(2);
                cardParent = cursor.getString(3);
                cardLevel1 = cursor.getString(4);

                String bondIdList = cursor.getString(5);
                cardIdx = cursor.getString(0);


                boolean isNode = cursor.getInt(8) > 0;

                // cards without a bond id list are deleted:
                if (bondIdList == null) {
                    deletedCards++;
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    continue;
                }

                bondArray = cursor.getString(5).split(",", -1);
                values.clear();

                if (isNode) {
                    deletedCards++;
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    continue;

                } else {

                    String fields = uniqueFields.get(cardIdx);
                    if (fields != null) {

                        duplicateFields++;

                        mDoubletIdxExtracts.append("\n\nCardIdx: " + cardIdx + "\n1st Card, Field #1 and #2:\n" +
                                cursor.getString(6) + "\n" + cursor.getString(7) + "\n2nd Card, Field #1 and #2:" + fields);

                        Card card = new Card("");
                        card.readCard(mDatabase, cursor.getInt(0));
                        mDatabase.getWritableDatabase().delete("FlashCards", "_id = '" + cardIdx + "'", null);
                        card.rewriteCard(mDatabase.getWritableDatabase(), 3);


                    } else {
                        uniqueFields.put(cardIdx, "\n" + cursor.getString(6) + "\n" + cursor.getString(7));
                    }
                }


                // A row seen through the wide cursor that a fresh query by _id cannot find counts
                // as hidden; it is re-read, deleted and rewritten.
                Cursor notDeletedCursor = mDatabase.queryCursor(false, false, "FlashCards", Constants.CARD_COLUMNS_WITH_IDX, "_id = '" + cardIdx + "'", null, null, null, null, null);
                int rw = notDeletedCursor.getCount();
                if (rw == 0) {
                    hiddenCards++;

                    mHiddenIdxExtracts.append("\n\nCardIdx: " + cardIdx + "\nField #1 and #2:\n" +
                            cursor.getString(6) + "\n" + cursor.getString(7));

                    // read and re-save the card to heal the hidden one:
                    Card card = new Card("");
                    card.readCard(mDatabase, cursor.getInt(0));
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    card.rewriteCard(mDatabase.getWritableDatabase(), 3);

                }
                notDeletedCursor.close();


                boolean pathExists = reservedPaths.contains(itemPath);
                int size = targetPathFields.length;
                // A single-element path or one that is not a known node path is moved to
                // "Database/OrphanedCards", or to a child named after the card's Node value when
                // that is not empty.
                if (size == 1 || !pathExists) {

                    // cards on top level or with an unknown path are moved to OrphanedCards:

                    if (pathExists) {
                        orphanedCardsWithDuplicPath++;
                    } else {
                        orphanedCardsWithoutPath++;
                    }

                    String parent = "";
                    if (cardNode != null && !cardNode.isEmpty()) {
                        parent = cardNode;
                        values.put("Node", cardNode);
                        values.put("Parent", "OrphanedCards");
                        values.put("Level1", "OrphanedCards");
                        values.put("ItemPath", "Database/OrphanedCards/" + cardNode);
                        if (!orphanedNodeNames.contains(parent)) {
                            orphanedNodeNames.add(parent);
                        }

                    } else {
                        values.put("Node", "OrphanedCards");
                        values.put("Parent", "Database");
                        values.put("Level1", "OrphanedCards");
                        values.put("ItemPath", "Database/OrphanedCards");
                    }
                }

                if (targetPathFields.length > 8) {
                    orphanedPaths++;
                }


                // Only cards that were not moved get their names recomputed. For path "Top/A/B",
                // Node becomes "B", Parent "A" and Level1 "A", each change counted separately.
                if (values.size() == 0) {

                    boolean changedParentNodes = false;

                    int iTfNode = targetPathFields.length - 1;
                    if (!cardNode.equals(targetPathFields[iTfNode])) {
                        brokenNodeNames++;
                        changedParentNodes = true;
                        values.put("Node", targetPathFields[iTfNode]);
                    }

                    if (iTfNode > 0) {
                        iTfNode--;
                        if (!cardParent.equals(targetPathFields[iTfNode])) {
                            brokenParentNames++;
                            changedParentNodes = true;
                            values.put("Parent", targetPathFields[iTfNode]);
                        }
                    }

                    if (targetPathFields.length > 1) {
                        if (!cardLevel1.equals(targetPathFields[1])) {
                            brokenLevel1Names++;
                            changedParentNodes = true;
                            values.put("Level1", targetPathFields[1]);
                        }
                    }

                    if (changedParentNodes) {
                        changedFamily++;
                    }
                }


                boolean cleanBondRules = false;
                // Only lists with more than one entry are checked; empty entries count as faulty,
                // ids missing from the Bond table as orphaned, and both are dropped from the
                // rewritten list.
                if (bondArray.length > 1) {

                    if (foundOrphanedBonds) {

                        // loop through all bond ids, and remove empty or unknown ones:
                        String testId;

                        for (int i = 0; i < bondArray.length; i++) {

                            if (bondArray[i].equals("")) {

                                bondArray[i] = null;
                                faultyBonds++;
                                cleanBondRules = true;

                            } else if (bondArray[i] == null) {

                                continue;

                            } else {
                                testId = bondArray[i];

                                if (!bondIds.contains(testId)) {
                                    bondArray[i] = null;
                                    orphanedBonds++;
                                    cleanBondRules = true;
                                }
                            }
                        }

                        if (cleanBondRules) {
                            values.put("BondId", Tools.concatStringsRemoveNulls(bondArray, ","));
                        }
                    }
                }

                if (values.size() > 0) {

                    String cardId = cursor.getString(0);
                    sbCardIdxs.append(",");
                    sbCardIdxs.append(cardId);
                    if (writeChanges) {

                        db.update("FlashCards", values, "_id=" + cardId, null);
                    }
                }


                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }
            }

            // Creates the OrphanedCards node and the sub nodes named by moved cards when they
            // don't exist yet, then resets their counts and saves the node tree.
            if (orphanedCardsWithoutPath > 0 || orphanedCardsWithDuplicPath > 0) {

                CardNode orphans = mTopNode.getNode("OrphanedCards");
                if (orphans == null) {
                    orphans = mTopNode.insertNode(
                            new CardNode(mDatabase, mTopNode, mTopNode, "OrphanedCards", true, false));
                }
                for (String parent : orphanedNodeNames) {
                    if (orphans.getNode(parent) == null) {
                        orphans.insertNode(
                                new CardNode(mDatabase, mTopNode, orphans, parent, true, false));
                    }
                }

                orphans.invalidateNumbers(256, -1);

                mTopNode.saveToNodeDatabase("repairCards");
            }

            if (sbCardIdxs.length() > 0) {
                CardTopNode.sServiceCardIdxs = sbCardIdxs.toString().substring(1);
                Tools.logProg("brokenNodeNames: " + brokenNodeNames +
                        ", brokenParentNames: " + brokenParentNames +
                        ", brokenLevel1Names: " + brokenLevel1Names);
            }

            Settings.clearGeneralFlag(1);

            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;


        } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }

        int[] arrCounters = {
                orphanedCardsWithoutPath,
                orphanedCardsWithDuplicPath,
                orphanedPaths,
                changedFamily,
                faultyBonds,
                orphanedBonds,
                duplicateFields,
                hiddenCards,
                deletedCards
        };

        return arrCounters;
    }


    /**
     * Finds cards with <ins> or <del> marks in any of the eight fields. With bookmarkAll their ids
     * are added to the bookmark list in Settings. Otherwise Tools.acceptOrDiscardMarks is applied
     * with !unmarkAll and the card is rewritten. Returns the number of matching cards.
     */
    public int handleAllChangedCards(boolean unmarkAll, boolean bookmarkAll, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        ContentValues values;


        db = mDatabase.getWritableDatabase();

        String where = "";
        for (int i = 0; i < 8; i++) {
            where += " OR FIELD" + (i + 1) + " GLOB '*<ins>*' OR FIELD" + (i + 1) + " GLOB '*<del>*'";
        }
        where = where.substring(4);

        Cursor cursor = db.query("FlashCards", Constants.CARD_COLUMNS_WITH_IDX, where, null, null, null, null);

        int rows = cursor.getCount();

        StringBuilder sbCardIdxs = new StringBuilder();
        values = new ContentValues();

        if (progress != null) {
            progress.setProgressRange(rows);
        }

        // start transaction:
        db.beginTransaction();
        try {

            int progressCount = 0;

            HashSet<Integer> bookmarkedCards = new HashSet<>();
            if (!Settings.sBookmarkedList.isEmpty()) {
                String[] ids = Settings.sBookmarkedList.split(",");
                for (String id : ids) {
                    if (!id.isEmpty()) {
                        bookmarkedCards.add(Integer.parseInt(id));
                    }
                }
            }


            Card card = new Card("");
            while (cursor.moveToNext()) {

                card.readCard(cursor);

                if (bookmarkAll) {
                    bookmarkedCards.add(card.cardIdx);

                } else {
                    Tools.acceptOrDiscardMarks(card.fields, !unmarkAll);
                    card.rewriteCard(mDatabase.getWritableDatabase(), 0);
                }

                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }
            }

            if (bookmarkAll) {
                Settings.setBookmarkedList(Tools.concatIntSet(bookmarkedCards, ","));
            }

            if (sbCardIdxs.length() > 0) {
                CardTopNode.sServiceCardIdxs = sbCardIdxs.toString().substring(1);
            }

            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;

       } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }

        return rows;
    }


    /**
     * True when this or any descendant is a verb stack whose name contains "(active)".
     */
    public boolean hasActiveVerbixStacks(){

        if (isMappingWithVerb() && mName.contains("(active)")){
            return true;
        }


        for (CardNode node : mNodes) {

            if (node.hasActiveVerbixStacks()){
                return true;
            }
        }

        return false;
    }

    /**
     * Lists leaf verb stacks whose name contains subString, whose languages 1 and 2 are equal and
     * not empty, and that use one of the five listed verb mappings. With useLang3Inst false,
     * language 3 must differ from language 1. With true, it must equal language 1 or be empty.
     */
    @SuppressWarnings("unused")
    public void getVerbixStackPathsWith(StringBuilder sb, String subString, boolean useLang3Inst) {
        if (isMappingWithVerb() && mName.contains(subString) && mNodes.size() == 0)
        {
            if (getLanguage1().equals(getLanguage2()) && !getLanguage1().isEmpty())
            {
                if ((useLang3Inst == getLanguage1().equals(getLanguage3())) ||
                        (useLang3Inst && getLanguage3().isEmpty()))
                {
                    String mapping = getMappingName();

                    if (mapping.equals("Verb 7+2\u00bb1")
                       || mapping.equals("Verb 1\u00bb7+2")
                       || mapping.equals("Verb Table")
                       || mapping.equals("Verb 4\u00bb1,2")
                       || mapping.equals("Verb 1,2\u00bb4"))
                    { // Include only these 5 mappings
                        sb.append("\n").append(getFullName());
                        getnTotal((StringBuilder) null);
                    }
                }
            }
        }

        for (CardNode node : mNodes)
            node.getVerbixStackPathsWith(sb, subString, useLang3Inst);
    }

    /**
     * Newline-separated paths become an SQL IN list, limited to cards created before the date
     * Settings reports for that update.
     */
    public String getWhereLegacyActiveVerbixCards(ContextWrapper contextWrapper, String paths) {
        float update1230Date = Settings.get1230UpdateDate(contextWrapper);
        // Quotes in paths are doubled so that they stay inside the SQL string literals
        String where = "ItemPath IN ('" + paths.replace("'", "''").replace("\n", "','") + "') AND DayCreated < " + update1230Date;

        return where;
    }

    public int getnLegacyActiveVerbixCards(ContextWrapper contextWrapper) {
        StringBuilder sb = new StringBuilder();
        mTopNode.getVerbixStackPathsWith(sb, "(active)", false);
        if (sb.length() > 0) {
            String legacyActiveItemPathsGrid = sb.substring(1);
            String where = getWhereLegacyActiveVerbixCards(contextWrapper, legacyActiveItemPathsGrid);
            return mDatabase.queryCursorGetN(where);
        }

        return 0;
    }

    /**
     * Sums the own-path card counts of the given slash-separated paths, skipping paths that
     * resolve to no node.
     */
    public int getnTotalPaths(String[] paths) {
        int totalRecords = 0;
        for (String path : paths) {
            String[] fields = path.split("/");
            CardNode node = mTopNode.getNode(fields);
            if (node != null)
                totalRecords += node.getnTotalDirect();
        }
        return totalRecords;
    }

    public void fixHintMode() {
        if (mHintMode  == 3)
            setHintMode(4); // Hint mode 3 is replaced by 4

        for (CardNode node : mNodes)
            node.fixHintMode();
    }

    /**
     * Overwrites mFeatures from the stack type table by the effective stack type, or with "" when
     * it is negative, on every node.
     */
    public void fixFeatures() {
        String features = getWizMod() >= 0 ? Constants.STACK_TYPE_FEATURES[getWizMod()] : "";
        setFeatures(features);

        for (CardNode node : mNodes) {
            node.fixFeatures();
        }
    }

    /**
     * Answer mode 6 becomes 0 with play steps "t", mode 1 becomes 0 with no extra buttons. For
     * mode 11 the phrase cards are fixed first and then the mode becomes 0. Only stored, not
     * inherited, modes are changed.
     */
    public void fixAnswerModesForV13(boolean iterateSubNodes) {
        if (mAnswerMode == 6) {
            setAnswerMode(0);
            setPlaySteps("t");
        } else if (mAnswerMode == 11)
        {
            // Must run while this node still reports answer mode 11, because it checks that value
            // for each card's node before updating it.
            fixTypeItForPhrases();
            setAnswerMode(0);
        } else if (mAnswerMode == 1)
        {
            setAnswerMode(0);
            setExtraButtonFlags(0);
        }

        if (iterateSubNodes) {
            for (CardNode node : mNodes) {
                node.fixAnswerModesForV13(true);
            }
        }
    }

    /**
     * Sets AnswerMode 4 on cards whose Field5 starts with S or F and whose AnswerMode is -1, when
     * their node's effective answer mode is 11 and its features contain T. Returns the number of
     * candidate cards examined.
     */
    private int fixTypeItForPhrases()
    {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String where = genWhere(0, false, "") + " AND (Field5 LIKE 'S%' OR Field5 LIKE 'F%') AND AnswerMode = -1";
        String[] what = new String[] {"_id", "Field5", "ItemPath" };
        Cursor c = db.query("FlashCards", what, where, null, null, null, null);

        int nItems = c.getCount();
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        try {
            Card card = new Card("");
            cv.put("AnswerMode", Integer.valueOf(4));
            while (c.moveToNext()) {
                String where2 = "";
                String idStr = c.getString(0);
                String field5 = c.getString(1);
                String itemPath = c.getString(2); if (itemPath == null) continue;
                CardNode node = mTopNode.getNodeFastDb(itemPath);
                if (node != null) {
                    if (node.getAnswerMode() == 11 &&
                        node.getFeatures().contains("T")) {
                        where2 = "_id = ?";
                        db.update("FlashCards", cv, where2, new String[]{idStr});
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (c != null)
                c.close();
        }

        return nItems;
    }

    @SuppressWarnings("unused")
    public void fixHungarian() {
        if (getLanguage1().equals("Hungarian (Hr)"))
            setLanguage1("Hungarian (Hu)");
        if (getLanguage2().equals("Hungarian (Hr)"))
            setLanguage2("Hungarian (Hu)");
        if (getLanguage3().equals("Hungarian (Hr)"))
            setLanguage3("Hungarian (Hu)");
        for (CardNode node : mNodes) {
            node.fixHungarian();
        }
    } // fixHungarian

    /**
     * Renames three language labels, but only where the node stores the language itself, so
     * inheriting nodes follow their parent.
     */
    public void fixBrazilianPortugueseAndIcelandic() {
        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Portuguese (Pt-PT)"))
                setLanguage1("Portuguese (Pt)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Portuguese (Pt-PT)"))
                setLanguage2("Portuguese (Pt)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Portuguese (Pt-PT)"))
                setLanguage3("Portuguese (Pt)");
        }

        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Brasilian (Pt-BR)"))
                setLanguage1("Brazilian (Pt-BR)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Brasilian (Pt-BR)"))
                setLanguage2("Brazilian (Pt-BR)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Brasilian (Pt-BR)"))
                setLanguage3("Brazilian (Pt-BR)");
        }

        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Islandic (Is)"))
                setLanguage1("Icelandic (Is)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Islandic (Is)"))
                setLanguage2("Icelandic (Is)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Islandic (Is)"))
                setLanguage3("Icelandic (Is)");
        }

        for (CardNode node : mNodes) {
            node.fixBrazilianPortugueseAndIcelandic();
        }
    } // fixBrazilianPortugueseAndIcelandic

    @SuppressWarnings("unused")
    public void fixEmptyFieldNames() {
        // An all-empty set of field names is reported through a thrown and caught exception; for
        // mappings starting with "Basic" the default names replace it.
        if (mFieldNames != null)
        {
            if (Tools.haveSameElements(mFieldNames, Constants.EMPTY_FIELDS))
            {
                try {
                    throw new Exception("Empty field names in stack " + getName() + ", Mapping: " + getMappingName());
                } catch (Exception e) {
                    Tools.handleException(e);
                    String mappingName = getMappingName();
                    if (mappingName.startsWith("Basic"))
                        setFieldNames(Constants.DEFAULT_FIELD_NAMES.clone());
                } // if any basic mapping - replace
            } // if empty
        } // if mFieldNames

        for (CardNode node : mNodes) {
            node.fixEmptyFieldNames();
        }
    } // fixEmptyFieldNames

    public void fixBRInFieldNames() {
        if (mFieldNames != null)
        {
            for (int i = 0; i < 8; i++)
            {
                mFieldNames[i] = mFieldNames[i].replace("<br>", "\n");
            }
            resetIsSaved(false);
        }

        for (CardNode node : mNodes) {
            node.fixBRInFieldNames();
        }
    } // fixBRInFieldNames

    /**
     * Maps the old color names to the current ones by writing the field directly, without marking
     * the node unsaved.
     */
    public void fixThemeColorAssignment() {
        if (mThemeColor.equals("Light"))
            mThemeColor = "Lt Gray";
        else if (mThemeColor.equals("Dark"))
            mThemeColor = "Dk Gray";
        else if (mThemeColor.equals("None"))
            mThemeColor = "Lt Gray";

        for (CardNode node : mNodes) {
            node.fixThemeColorAssignment();
        }
    } // fixThemeColorAssignment

    @SuppressWarnings("unused")
    public void fixAudioMap2() {
        // Clamp audio map entries to 8.
        if (mAudioMap != null)
        {
            for (int i = 0; i < mAudioMap.length; i++)
            {
                if (mAudioMap[i] > 8)
                    mAudioMap[i] = 8;
            }
        }

        for (CardNode node : mNodes) {
            node.fixAudioMap2();
        }
    } // fixAudioMap2

    /**
     * Fills a missing creation date from the earliest DayCreated of the subtree's cards. Values
     * below 100 count as 0, and only a day before today is stored. getDayCreated returns today
     * when nothing is found, so empty stacks stay at 0.
     */
    @SuppressWarnings("unused")
	public void fixCreationDate() {
        if (getCreationDate() == 0)
        {
            int creationDate = getDayCreated();
            if (creationDate < 100) creationDate = 0;
            if (creationDate < CardDatabase.getTodayAsDay())
                setCreationDate(creationDate);
        }

        for (CardNode node : mNodes) {
            node.fixCreationDate();
        }
    } // fixCreationDate

    /**
     * Recognises fixed import descriptions, moves them into a short source code and clears the
     * description; the language-wizard descriptions also set a fixed author.
     */
    @SuppressWarnings("unused")
	public void fixSourceAndAuthor()
    {
        if (mDescription.equals("Imported from SuperMemo (PalmOS)")) {
            mDescription = "";
            mSource = "SM";
        } else if (mDescription.equals("Imported from textfile")) {
            mDescription = "";
            mSource = "TX";
        } else if (mDescription.equals("Imported from Word")) {
            mDescription = "";
            mSource = "WD";
        } else if (mDescription.equals("Imported from Excel")) {
            mDescription = "";
            mSource = "EX";
        } else if (mDescription.equals("LanguageAssistant Stack, \u00ae SeldeVo") || mDescription.equals("LanguageWizard Stack, \u00ae SeldeVo")) {
            mDescription = "";
            mSource = "LW";
            mAuthor = "\u00a9 Sample Publisher";
        }

        for (CardNode node : mNodes) {
            node.fixSourceAndAuthor();
        }
    } // fixSourceAndAuthor

    /**
     * Derives the family id from the topic index in the name and the short codes of languages 1
     * and 2. It is skipped when the index is "-1" or a code is empty; errors are logged and the
     * children are still processed.
     */
    @SuppressWarnings("unused")
	public void fixLWFamilyStackIds()
    {
        try {
            String[] topicNameAsCats = new String[3];
            String lang1Name = Tools.getLangShort(getLanguage1());
            String lang2Name = Tools.getLangShort(getLanguage2());
            topicNameAsCats[0] = FileIo.extractTopicIdxFromName(mName);
            topicNameAsCats[1] = lang1Name;
            topicNameAsCats[2] = lang2Name;
            if (!topicNameAsCats[0].equals("-1") && !topicNameAsCats[1].equals("") && !topicNameAsCats[2].equals(""))
                setFamilyStackId(FileIo.getFamilyIdFromLanguages(topicNameAsCats, false));
        } catch (Exception e) {
            Tools.handleException(e, "name: " + mName, false);
        }

        for (CardNode node : mNodes) {
            node.fixLWFamilyStackIds();
        }
    } // fixLWFamilyStackIds

    /**
     * Converts an explicit scaling (0 or more) as 100 * old / inColumns + 5 and snaps it into
     * Constants.THEME_SCALINGS, which the code treats as descending. It clamps to the first and
     * last entries and otherwise takes the largest entry not above the value. If the buckets were
     * 200, 150, 100, 75, then 300 over 2 columns gives 155, stored as 150.
     */
    public void fixThemeScaling(int inColumns)
    {
        int oldThemeScaling;

        if (mThemeScaling >= 0)
        {
            oldThemeScaling = mThemeScaling;
            int newThemeScaling = 100*oldThemeScaling / inColumns + 5;
            // Snap to one of the scaling buckets
            if (newThemeScaling >= Constants.THEME_SCALINGS[0])
                newThemeScaling = Constants.THEME_SCALINGS[0];
            else if (newThemeScaling <= Constants.THEME_SCALINGS[Constants.THEME_SCALINGS.length-1])
                newThemeScaling = Constants.THEME_SCALINGS[Constants.THEME_SCALINGS.length-1];
            else
            {
                for (int i = 0; i < Constants.THEME_SCALINGS.length - 1; i++)
                {
                    if (newThemeScaling < Constants.THEME_SCALINGS[i] && newThemeScaling >= Constants.THEME_SCALINGS[i+1])
                    {
                        newThemeScaling = Constants.THEME_SCALINGS[i+1];
                        break;
                    }
                }
            }

            setThemeScaling(newThemeScaling);
        }

        for (CardNode node : mNodes) {
            node.fixThemeScaling(inColumns);
        }
    } // fixThemeScaling

    /** Adds the "r" style to fields whose language is in the given RTL list */
    public void fixRTLStyle(String[] rtlLanguages) {
        // Style i belongs to language i+1; the "r" flag is added once and the array is set again
        // so the node is marked unsaved.
        if (mFieldStyles != null)
        {
            boolean changed = false;
            String[] fieldLangs = new String[] { getLanguage1(), getLanguage2(), getLanguage3() };
            for (int i = 0; i < 3; i++) {
                int ii = Tools.findInStrings(rtlLanguages, fieldLangs[i]);
                if (ii >= 0 && !mFieldStyles[i].contains("r")) {
                    mFieldStyles[i] += "r";
                    changed = true;
                }
            }
            if (changed)
                setFieldStyles(mFieldStyles);
        }

        for (CardNode node : mNodes) {
            node.fixRTLStyle(rtlLanguages);
        }
    }

    /**
     * An empty own language becomes null so it inherits again; the top node keeps its values
     * because it has nothing to inherit from.
     */
    public void fixLanguageInheritage() {
        if (!(this instanceof CardTopNode)) {
            if (mLanguage1.equals(""))
                setLanguage1(null);
            if (mLanguage2.equals(""))
                setLanguage2(null);
            if (mLanguage3.equals(""))
                setLanguage3(null);
        }

        for (CardNode node : mNodes) {
            node.fixLanguageInheritage();
        }
    }

    public void fixOrderBy() { // add case insensitivity
        if (!mOrderBy.equals("")) {
            // Any existing collation is removed first so it is never doubled: "Field1 ASC, Field2
            // DESC" becomes "Field1 COLLATE NOCASE ASC, Field2 COLLATE NOCASE DESC".
            String orderBy = mOrderBy.replace(" COLLATE NOCASE", "");
            StringBuilder sb = new StringBuilder(orderBy);
            int startFrom = 0;
            while ((startFrom = sb.indexOf("Field", startFrom)) >= 0) {
                startFrom += 6; // skip "Field" and its one-digit number
                sb.insert(startFrom, " COLLATE NOCASE");
            }

            setOrderBy(sb.toString());
        }

        for (CardNode node : mNodes) {
            node.fixOrderBy();
        }
    } // fixOrderBy

    public void fixWizMod2ndScript() {
        if (mWizMod == 4) {
            setWizMod(3, true);
        }

        for (CardNode node : mNodes) {
            node.fixWizMod2ndScript();
        }
    }

    /**
     * Children run first, so they still resolve through parents whose value is -1. Each node with
     * -1 then stores its effective stack type explicitly along with the matching features.
     */
    public void fixWizModToNonInherited() // looks at parents only
    {
        for (CardNode node : mNodes) {
            node.fixWizModToNonInherited();
        }

        if (mParent != null && mWizMod < 0)
        {
            int wizMod = getWizMod();
            setWizMod(wizMod, true);
        }
    }

    /**
     * Stack types still negative are derived from the mapping name through
     * _StackConfigPage.getWizMod with a default argument of 0.
     */
    public void fixWizModToNonInherited2() // looks at mapping to decide on wizMod
    {
        for (CardNode node : mNodes) {
            node.fixWizModToNonInherited2();
        }

        if (mWizMod < 0)
        {
            int wizMod = _StackConfigPage.getWizMod(getMappingName(), 0);
            setWizMod(wizMod, true);
        }
    }

    /**
     * A mapping that yields -1 leaves the stack type unchanged.
     */
    public void fixWizModAdvLang()
    {
        for (CardNode node : mNodes) {
            node.fixWizModAdvLang();
        }

        String mapping = getMappingName();
        int wizMod = _StackConfigPage.getWizMod(mapping, 0);
        if (wizMod != -1) {
            setWizMod(wizMod, true);
        }
    }

    /**
     * Counts nodes, not languages: a node with any null language adds one. The fields are written
     * directly.
     */
    public int fixNulledLanguages() // replaces null languages with "", returns the number of fixed nodes
    {
        int actualFixedCounter = 0;
        for (CardNode node : mNodes) {
            actualFixedCounter += node.fixNulledLanguages();
        }

        if (mLanguage1 == null || mLanguage2 == null || mLanguage3 == null) actualFixedCounter++;

        if (mLanguage1 == null) mLanguage1 = "";
        if (mLanguage2 == null) mLanguage2 = "";
        if (mLanguage3 == null) mLanguage3 = "";

        return actualFixedCounter;
    }

    /**
     * Only arrays of more than five names are checked; index 4 "Kind" is renamed.
     */
    public void fixKind() {
        if (mFieldNames != null && mFieldNames.length > 5 && mFieldNames[4].equals("Kind"))
            mFieldNames[4] = "W.Type";

        for (CardNode node : mNodes) {
            node.fixKind();
        }
    }

    public void fixFamily() {
        if (mFieldNames != null && mFieldNames.length > 5 && mFieldNames[3].equals("Family") &&
            ( mFieldNames[4].equals("W.Type")
           || mFieldNames[4].equals("Kind")))
            mFieldNames[3] = "Notes";

        for (CardNode node : mNodes) {
            node.fixFamily();
        }
    }

    /**
     * Inherited names or styles are copied into this node first, so the swap never writes into an
     * ancestor's array; the whole subtree is swapped the same way.
     */
    public void swapFieldNames(int field1, int field2) {
        if (isFieldNamesInherited())
            mFieldNames = getFieldNames().clone();
        if (isFieldStylesInherited())
            mFieldStyles = getFieldStyles().clone();

        String tmp = mFieldNames[field1];
        mFieldNames[field1] = mFieldNames[field2];
        mFieldNames[field2] = tmp;
        tmp = mFieldStyles[field1];
        mFieldStyles[field1] = mFieldStyles[field2];
        mFieldStyles[field2] = tmp;

        for (CardNode node : mNodes)
            node.swapFieldNames(field1, field2);
    } // swapFieldNames

    /**
     * Lists nodes whose effective theme matches, indented by four spaces per level; the outermost
     * call with an empty prefix returns "\n\n<None>" when nothing matched.
     */
    public String getNodesWithTheme(String theme, String pfx) {
        StringBuilder sb = new StringBuilder();

        if (getThemeName().equals(theme)) {
            sb.append("\n").append(pfx).append(mName);
        }

        for (CardNode node : mNodes) {
            sb.append(node.getNodesWithTheme(theme, pfx + "    "));
        }

        if (pfx.equals("") && sb.length() == 0)
            return "\n\n<None>";

        return sb.toString();
    }

    /**
     * Collects the curly-brace icon names used in node names and effective field names. With
     * selectedOnly the first level is limited to selected children and this node itself is
     * skipped.
     */
    public void getIconsUsed(HashMap<String, String> iconsUsed, boolean selectedOnly) {
        if (!selectedOnly) {
            String[] icons = Tools.getIconsCurly(mName);

            String[] fieldNames = getFieldNames();
            for (int i = 0; i < 8; i++) {
                icons = Tools.appendStrings(icons, Tools.getIconsCurly(fieldNames[i]));
            }

            for (String icon : icons) {
                iconsUsed.put(icon, "");
            }
        }

        for (CardNode node : mNodes) {
            if (selectedOnly && !node.getSelected())
                continue;
            node.getIconsUsed(iconsUsed, false);
        }
    }

    /**
     * Looks for a child named "{X} » {Y} (C)" where C is one of the chapter names in the
     * language-wizard resource array. The top node always answers false.
     */
    public boolean hasOldLanguageWizardSubNodes(Context context) {
        String[] chapterNames = context.getResources().getStringArray(R.array.language_wizard_chapters);

        if (this instanceof CardTopNode)
            return false;

        for (CardNode node : mNodes) {
            String name = node.getName();
            int startIdx = name.indexOf("{");
            int endIdx = name.indexOf("}");
            int directionIdx = name.indexOf(" \u00bb ");
            if (startIdx >= 0 && endIdx > startIdx && directionIdx > endIdx) {
                String lang1Name = name.substring(startIdx + 1, endIdx);

                startIdx = name.indexOf("{", directionIdx);
                endIdx = name.indexOf("}", directionIdx);
                if (startIdx >= 0 && endIdx > startIdx && endIdx < name.length() - 2) {
                    String lang2Name = name.substring(startIdx + 1, endIdx);

                    startIdx = name.indexOf("(", endIdx);
                    endIdx = name.indexOf(")", endIdx);
                    if (startIdx >= 0 && endIdx > startIdx) {
                        String chapterName = name.substring(startIdx + 1, endIdx);
                        int idx = Tools.findInStrings(chapterNames, chapterName);
                        if (idx >= 0)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Splits the effective keywords on a comma or space followed by any spaces and inserts each
     * new one alphabetically, then does the same for every descendant.
     */
    public String[] getCombinedKeywords(String[] keywords){
        String keywordsStr = getKeywords();
        String[] keywordsLocal = keywordsStr.split("[, ]\\ *");

        for (String keyword : keywordsLocal) {
            int idx = Tools.findInStrings(keywords, keyword);
            if (idx < 0)
                keywords = Tools.insertAlphabetic(keywords, keyword);
        }

        for (CardNode node : mNodes) {
            keywords = node.getCombinedKeywords(keywords);
        }

        return keywords;
    } // getCombinedKeywords

    /** DB-backed; if includeAll is false, only selected sub-nodes are checked */
    public boolean hasLearningLevel(boolean includeAll) {
        // Uses the cached combined learning level and queries the database only when it is
        // negative. Below the first level every child is included.
        if (includeAll) {
            if (mCombinedLL > 0 ||
                mCombinedLL < 0 && getCombinedLL(null) > 0) {
                return true;
            }
        }

        for (CardNode node : mNodes) {
            if (!includeAll && !node.getSelected()) continue;
            if (node.hasLearningLevel(true)) {
                return true;
            }
        }

        return false;
    } // hasLearningLevel

    /** Field-based; if includeAll is false, only selected sub-nodes are combined */
    public int getCombinedLearningLevel(int ll, boolean includeAll) {
        if (includeAll) {
            // Field-based OR of the effective learning levels; with includeAll false this node
            // itself is left out and only selected children count.
            ll |= getLearningLevel();
        }

        for (CardNode node: mNodes) {
            if (!includeAll && !node.getSelected()) continue;
            ll = node.getCombinedLearningLevel(ll, true);
        }

        return ll;
    } // getCombinedLearningLevel

    /** DB-backed */
    public int getCombinedLearningLevel(boolean includeAll) {
        // Adds the learning levels stored on this node's own cards to the field-based result.
        int ll = getCombinedLearningLevel(0, includeAll);

        String where = genWhere(0, true, "");
        ll |= mDatabase.queryCursorGetCombinedLearningLevel(where);

        return ll;
    } // getCombinedLearningLevel DB

	/**
	 * Returns the languages of the first child whose name fits a language-wizard pattern and whose
	 * remaining text is listed in templateTree. The default check expects "{a>b>c} rest" with b
	 * and c known short names. The other form expects "{x} » {y} (rest)". Returns null when
	 * templateTree is null or nothing fits.
	 */
	public String[] getLanguageWizardLanguages(TextNode templateTree, boolean doDefaultCheck) {
		if (templateTree == null) return null;
		if (doDefaultCheck) {
			for (CardNode node : mNodes) {
				String s = node.getName();
				int j = s.indexOf("{");
				int k = s.indexOf("}");
				if (j >= 0 && k > j && k < s.length() - 3) {
					String[] ss = s.substring(j+1, k).split(">", -1);
					if (ss.length == 3) {
						String slf = _ItemListPage.sLanguageGetLongName.get(ss[1].toLowerCase(Locale.US));
						String stl = _ItemListPage.sLanguageGetLongName.get(ss[2].toLowerCase(Locale.US));
						s = s.substring(k + 2);
						if (slf != null && stl != null && templateTree.getNodeInList(s, true))
							return new String[] { node.getLanguage1(), node.getLanguage2(), node.getLanguage3() };
					}
				}
			}
		} else {
			for (CardNode node : mNodes) {
				String s = node.getName();
				int j1 = s.indexOf("{");
				int k1 = s.indexOf("}");
				int a = s.indexOf(" \u00bb ");
				if (j1 >= 0 && k1 > j1 && a > k1) {
					String tll = s.substring(j1 + 1, k1);
					j1 = s.indexOf("{", a);
					k1 = s.indexOf("}", a);
					if (j1 >= 0 && k1 > j1 && k1 < s.length() - 2) {
						String tl = s.substring(j1+1, k1);
						j1 = s.indexOf("(", k1);
						k1 = s.indexOf(")", k1);
						if (j1 >= 0 && k1 > j1) {
							String l2 = _ItemListPage.sLanguageGetLongName.get(tll.toLowerCase(Locale.US));
							String l3 = _ItemListPage.sLanguageGetLongName.get(tl.toLowerCase(Locale.US));
							s = s.substring(j1 + 1, k1);
							if (l2 != null && l3 != null && templateTree.getNodeInList(s, true))
								return new String[] { node.getLanguage1(), node.getLanguage2(), node.getLanguage3() };
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same listing as getNodesWithTheme, matching the effective mapping name.
	 */
	public String getNodesWithMapping(String mTemplateName, String indent) {
		StringBuilder s = new StringBuilder();
		if (getMappingName().equals(mTemplateName)) {
			s.append("\n");
			s.append(indent);
			s.append(mName);
		}
		for (CardNode n : mNodes) {
			s.append(n.getNodesWithMapping(mTemplateName, indent + "    "));
		}
		if (indent.equals("") && s.length() == 0) return "\n\n<None>";
		return s.toString();
	}

	public void setThemeScalingInTree(int scale) {
		setThemeScaling(scale);
		for (CardNode n : mNodes) n.setThemeScalingInTree(scale);
	}

	public boolean isMappingUndefined() {
		return mMappingName.equals("Undefined");
	}

	/**
	 * Checks the stored mapping names of the whole subtree; once true, the remaining recursive
	 * checks are skipped by the short-circuit.
	 */
	public boolean isMappingInUse(String mappingName) {
		boolean result = mMappingName.equals(mappingName);
		for (CardNode n : mNodes) if (result || n.isMappingInUse(mappingName)) result = true;
		return result;
	}

	public boolean isMappingWith3Languages() {
		String mappingName = getMappingName();
		return mappingName.equals("Extended 2,3\u00bb1") ||
				mappingName.equals("Extended 3,2\u00bb1") ||
				mappingName.equals("Extended 1,3\u00bb2") ||
				mappingName.equals("Language 1\u00bb2,3") ||
				mappingName.equals("Language 2\u00bb1,3") ||
				mappingName.equals("Language 3\u00bb1,2");
	}

	public boolean isMappingWithArticleIn3() {
		return mFeatures.indexOf('A') >= 0;
	}

	public boolean isMappingWithVerb() {
		return mFeatures.indexOf('V') >= 0;
	}

	public boolean isMappingWithConjugationTable() {
		return getMappingName().equals("Verb Table");
	}

	/**
	 * The direction text has the form "A»B"; reverse means A starts with 2 and B with 1. If the
	 * lookup fails, an unknown mapping name is replaced by "Basic 1»2" and a 1»2 direction is
	 * assumed. A single-part direction other than "Undefined" is reported but doesn't fail.
	 */
	public boolean isMappingRevDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		return (mappingDirs.length == 2 && mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1"));
	}

	public boolean isMappingNormOrRevDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase != null && mDatabase.mMappingList != null) Tools.logProg(Tools.concatStrings(mDatabase.mMappingList.getNames(), "|"));
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		return (mappingDirs.length == 2 && (mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2") || mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1")));
	}

	/**
	 * Zero-based field indices of the question and answer parts: "3»1" gives {2, 0}. Out-of-range
	 * digits or a direction without two parts give {0, 1}.
	 */
	public int[] getMappingDirIdx() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		int[] result;
		if (mappingDirs.length >= 2) {
			result = new int[2];
			result[0] = mappingDirs[0].charAt(0) - '1';
			result[1] = mappingDirs[1].charAt(0) - '1';
			if (result[0] < 0 || result[0] >= 8 || result[1] < 0 || result[1] >= 8) {
				result[0] = 0;
				result[1] = 1;
			}
		} else {
			result = new int[] { 0, 1 };
			if (!mappingDirs[0].equals("Undefined")) {
				try {
					throw new Exception("Stack Direction not set");
				} catch (Exception e) {
					Tools.handleException(e, "direction: " + mappingDirs[0], false);
				}
			}
		}
		return result;
	}

	public boolean isMappingNormDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		// A single-part direction also counts as normal.
		return (mappingDirs.length == 1 || mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2"));
	}

	public boolean isTenseMapping() {
		String mappingName = getMappingName();
		return (mappingName.equals("Verb 4\u00bb1,2") || mappingName.equals("Verb 1,2\u00bb4"));
	}

	public boolean isMapping3rdDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		return (mappingDirs.length == 2 && mappingDirs[0].startsWith("3") && mappingDirs[1].startsWith("1"));
	}

	/**
	 * True when the direction has at least two parts; a failed lookup gives false without the
	 * fallback the other direction checks apply.
	 */
	public boolean isMappingDirDefined() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) { return false; }
		return (mappingDirs.length > 1);
	}

	/**
	 * Picks the basic mapping with the same first digits, defaulting to "Basic 1»2".
	 */
	public String getSimilarMapping(String direction) {
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs = direction.split("\u00bb");
		if (mappingDirs.length == 2) {
			if (mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2")) return "Basic 1\u00bb2";
			if (mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1")) return "Basic 2\u00bb1";
			if (mappingDirs[0].startsWith("3") && mappingDirs[1].startsWith("1")) return "Basic 3\u00bb1";
		}
		return "Basic 1\u00bb2";
	}

	public boolean isClozeNode() {
		return (mFeatures.indexOf('C') >= 0 &&
						isMappingNormDir());
	}

	public boolean has3rdText() {
		return (mFeatures.indexOf('3') >= 0 || mFeatures.indexOf('E') >= 0);
	}

	/**
	 * Stack types 3 and 4 keep media in field index 6, all others in index 2.
	 */
	public int getMediaIdx() {
		return (getWizMod() == 3 || getWizMod() == 4) ? 6 : 2;
	}

	public boolean isLanguageStack() {
		return (mFeatures.indexOf('L') >= 0);
	}

	public boolean hasWordType() {
		return (mFeatures.indexOf('T') >= 0);
	}

	public boolean canHavePremadeMP3Voice() {
		return (getSource().equals("LW"));
	}

	/**
	 * True only when article typing is off in Settings, the stack is a language stack with word
	 * types, field 4 of the card contains "N", and the card's answer mode is neither 16 nor 17.
	 */
	public boolean suppressArticles(Card card) {
		int answerMode = card.getAnswerMode(this);
		return ((Settings.sTypeArticles == 0) &&
				(isLanguageStack() &&
				hasWordType() &&
				(card.fields[4]).contains("N") &&
				((answerMode != 16) &&
				(answerMode != 17))));
	}

	/**
	 * Appends ", {code}" for each stored, non-empty language 1 or 2 of a language stack that
	 * differs from the native language, skipping codes already in the text. Returns true if any
	 * non-root node of the subtree is not a language stack.
	 */
	public boolean getLanguagesLearned(StringBuilder languages) {
		boolean s = false;
		if (isLanguageStack()) {
			if (!isLanguage1Inherited() && !mLanguage1.equals("") && !mLanguage1.equals(Settings.sNativeLanguage)) {
				String mLanguage = Tools.getLangShort(mLanguage1);
				int j = languages.indexOf(mLanguage);
				if (j < 0) { languages.append(", {"); languages.append(mLanguage); languages.append("}"); }
			}
			if (!isLanguage2Inherited() && !mLanguage2.equals("") && !mLanguage2.equals(Settings.sNativeLanguage)) {
				String mLanguage = Tools.getLangShort(mLanguage2);
				int j = languages.indexOf(mLanguage);
				if (j < 0) { languages.append(", {"); languages.append(mLanguage); languages.append("}"); }
			}
		} else if (mNodeLevel > 0) s = true;
		for (CardNode n : mNodes) s |= n.getLanguagesLearned(languages);
		return s;
	}

	// ----- modify data -----

	public void invalidateNumbers(int nLevelType, int nFlagSelected, int nCards, String searchString) {
		if (nCards > 0) {
			// counters only for all selected cards:
			invalidateNumbers(nLevelType, -1);
			for (CardNode n : mNodes)
				if (n.mSelected) n.invalidateNumbers(nLevelType, nFlagSelected);
		} else invalidateNumbers(nLevelType, nFlagSelected);
	}

	/**
	 * nLevelType is a bit mask: 1 review, 2 study and delayed, 4 awake, 8 committed, 16 total, 32
	 * suspended, 64 matured, established and solid, 128 combined learning level; 256 means all.
	 * 129 is its own case and sets only mCombinedLL. Other combinations are split highest bit
	 * first, so 24 resets total and then committed.
	 */
	public void invalidateNumbers(int nLevelType, int nFlagSelected) {
		resetIsSaved(null);
		final int nLevelTypes = nLevelType; // the loop below uses up nLevelType
		switch (nLevelType) {
			case 1: nToReview = nFlagSelected;
				break;
			case 2: nToStudy = nDelayed = nFlagSelected;
				break;
			case 4: nToAwake = nFlagSelected;
				break;
			case 8: nCommitted = nFlagSelected;
				break;
			case 16: nTotal = nFlagSelected;
				break;
			case 32: nSuspended = nFlagSelected;
				break;
			case 64: nMatured = nEstablished = nSolid = nFlagSelected;
				break;
			case 129: mCombinedLL = nFlagSelected;
				break;
			case 256: nToReview = nToStudy = nDelayed = nToAwake = nCommitted = nMatured =
				nEstablished = nSolid = nSuspended = nTotal = mCombinedLL = nFlagSelected;
				break;
			default:
				// combined level types: handle them one by one, highest bit first
				while (nLevelType > 0) {
					switch (Integer.highestOneBit(nLevelType)) {
						case 1: nLevelType -= 1; nToReview = nFlagSelected;
							break;
						case 2: nLevelType -= 2; nToStudy = nDelayed = nFlagSelected;
							break;
						case 4: nLevelType -= 4; nToAwake = nFlagSelected;
							break;
						case 8: nLevelType -= 8; nCommitted = nFlagSelected;
							break;
						case 16: nLevelType -= 16; nTotal = nFlagSelected;
							break;
						case 32: nLevelType -= 32; nSuspended = nFlagSelected;
							break;
						case 64: nLevelType -= 64; nMatured = nEstablished = nSolid = nFlagSelected;
							break;
						case 128: nLevelType -= 128; mCombinedLL = nFlagSelected;
							break;
						default: nLevelType -= Integer.highestOneBit(nLevelType);
					}
				}
		}
		// Children are reset too only with -2 or when the top node asks for thorough invalidation;
		// a plain -1 touches this node alone.
		if (nFlagSelected == -2 || mTopNode.mInvalidateThorough) {
			for (CardNode n : mNodes) n.invalidateNumbers(nLevelTypes, nFlagSelected);
		}
	}

	public void getnAll() {
		getnToReview(null);
		getnToStudy(null);
		getnDelayed(null);
		getnToAwake(null);
		getnCommitted(null);
		getnSuspended(null);
		getnTotal(null);
	}

	/**
	 * Looks at the whole table, not this subtree. Returns at least 1 day, or 1000 when no future
	 * review exists.
	 */
	public int getDaysToNextReview() {
		// Note: ignores Wizard settings (including SELECTION).
		int n;
		Cursor c = mDatabase.getReadableDatabase().query("FlashCards", new String[] { "DayNextReview" }, // select columns
				"DayNextReview > " + CardDatabase.sCurrDay, // where clause
				null, // where arguments
				null, null, // group by, having
				"DayNextReview ASC", // order by DayNextReview
				"1"); // limit 1
		if (c.moveToFirst())
			n = Math.max(1, (c.getInt(0) - CardDatabase.sCurrDay));
		else n = 1000;
		c.close();
		return n;
	}

	public static String andNotInReview() {
		return String.format(Locale.US, " AND (%s = -1 OR %s > %d)",
						"DayNextReview", "DayNextReview", Integer.valueOf(CardDatabase.getTodayAsDay()));
	}

	/**
	 * The bound on InDrill is computed from CardDatabase.getTime(); with a selection the literal
	 * word PlaceHolder is written in its place.
	 */
	public static String andIsInStudy(boolean gotSelection) {
		return (" AND (InDrill BETWEEN 1 AND " +
			(gotSelection ? "PlaceHolder" : String.valueOf ((int) Math.round(CardDatabase.getTime() * 86400.0) * 16385)) +
			")" + andNotInReview());
	}

	public static String andIsDelayed(boolean gotSelection) {
		return (" AND (InDrill > " +
			(gotSelection ? "PlaceHolder" : String.valueOf ((int) Math.round(CardDatabase.getTime() * 86400.0) * 16385)) +
			")" + andNotInReview());
	}

	/**
	 * Average CurrDiff over committed cards of the filter, or -1 for a subtree without cards; the
	 * value is also kept in mDifficulty.
	 */
	public int getDifficulty(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		if (getnTotal(null) > 0)
			mDifficulty = mDatabase.queryCursorGetMath(" AVG(CurrDiff)", sql + " AND DayCommmited > 0");
		else mDifficulty = -1;
		return mDifficulty;
	}

	public int getnToRelease() {
		return  mDatabase.queryCursorGetN(this.getSqlFullNameLoose() +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToRelease(String searchString) {
		return  mDatabase.queryCursorGetN(searchString +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToRelease(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		return mDatabase.queryCursorGetN(sql +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToReviewDirect() {
		if (nToReview < 0) getnToReview(null);
		return nToReview;
	}

	/**
	 * Reviews due from today minus Settings.sPostponeReview through today: with a postponement of
	 * 2 on day 1000, days 998 to 1000. -2 or a log triggers one grouped query whose counts are
	 * handed to the whole subtree; -1 queries this node's own path. Without a log the children's
	 * totals are added.
	 */
	public int getnToReview(StringBuilder log) {
		String andTimeWhere = " AND DayNextReview BETWEEN " +
				(CardDatabase.getTodayAsDay() - Settings.sPostponeReview) + " AND " +
				CardDatabase.getTodayAsDay();
		// Get leaf count
		CardNode nP = null;
		if (nToReview == -2 || log != null) {
			mDatabase.queryCursorGetNProp(this.getSqlFullNameLoose() + andTimeWhere);
			getnToReviewProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, log);
			resetIsSaved(null);
		} else if (nToReview == -1) {
			nToReview = mDatabase.queryCursorGetN(this.getSqlFullNameExact() + andTimeWhere);
			resetIsSaved(null);
		}
		int result = 0;
		if (log == null) {try {
			for (CardNode n : mNodes) { result += (nP = n).getnToReview(null);
			} } catch (Exception e) {
				if (this.getParent() != null) Tools.logProg("parent node: " + this.getParent().getName());
				Tools.logProg("node: " + this.getName());
				if (nP != null) Tools.logProg("sub node: " + nP.getName());
				Tools.handleException(e, false);
				nToAwake = -1;
			}
		}
		return (nToReview + result);
	}

	/**
	 * With selections and no extra filter this avoids SQL where it can. Level 0 uses the cached
	 * totals, individually selected cards force a query, and otherwise the selected children's
	 * totals are summed.
	 */
	public int getnToReview(int nLevelType, boolean gotSelection, String searchString) {
		if (gotSelection && searchString.equals("")) {
			if (nLevelType == 0) return getnToReview(null);
			if (getnCardsSelected(true) != 0) return getnToReviewSaveAndSlow(nLevelType, gotSelection, searchString);
			int sum = 0;
			for (CardNode n : mNodes) if (n.getSelected()) sum += n.getnToReview(null);
			return sum;
		}
		return getnToReviewSaveAndSlow(nLevelType, gotSelection, searchString);
	}

	public int getnToReviewSaveAndSlow(int nLevelType, boolean gotSelection, String searchString) {
		String andTimeWhere = " AND DayNextReview BETWEEN " +
				(CardDatabase.getTodayAsDay() - Settings.sPostponeReview) + " AND " +
				CardDatabase.getTodayAsDay();
		String sql = genWhere(nLevelType, gotSelection, searchString);
		return mDatabase.queryCursorGetN(sql + andTimeWhere);
	}

	/**
	 * Unlike the cached count, this counts every overdue card from day 1, ignoring the
	 * postponement window.
	 */
	public int getnToReviewWithOverDue(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		return (mDatabase.queryCursorGetN(sql + " AND DayNextReview BETWEEN 1 AND " +
				CardDatabase.getTodayAsDay()));
	}

	public int getnToStudyDirect() {
		if (nToStudy < 0) getnToStudy(null);
		return nToStudy;
	}


    // total to study
    public int getnToStudy(StringBuilder whereOut){

        // Same caching scheme as getnToReview: -2 or an output log means a grouped subtree
        // recount, -1 a recount of this node's own path.
        if (nToStudy == -2 || whereOut != null) {

            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + andIsInStudy(false));
            getnToStudyProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nToStudy == -1) {
                nToStudy = mDatabase.queryCursorGetN(getSqlFullNameExact() + andIsInStudy(false));

                resetIsSaved(null);
            }
        }


        int subtotal = 0;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnToStudy(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        return nToStudy + subtotal;
    }

    // total to study
    public int getnToStudy(int limit, boolean sortByAge, String sortField){
        // Only the plain selection case without an extra filter can use cached counters; any other
        // filter goes straight to SQL.
        if (!sortByAge || !sortField.equals("")) return getnToStudySaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnToStudy(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnToStudySaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnToStudy(null);

        return total;
    }

    // total to study
    public int getnToStudySaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + andIsInStudy(false));

    }

    // delayed direct
    public int getnDelayedDirect(){
        if (nDelayed < 0 )getnDelayed(null);
        return nDelayed;
    }

    // total delayed
    public int getnDelayed(StringBuilder whereOut){

        if (nDelayed == -2 || whereOut != null) {

            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + andIsDelayed(false));
            getnDelayedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nDelayed == -1) {
                nDelayed = mDatabase.queryCursorGetN(getSqlFullNameExact() + andIsDelayed(false));

                resetIsSaved(null);
            }
        }


        int subtotal = 0;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnDelayed(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        return nDelayed + subtotal;
    }

    // total delayed
    public int getnDelayed(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnDelayedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnDelayed(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnDelayedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnDelayed(null);

        return total;
    }

    // total delayed
    public int getnDelayedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + andIsDelayed(false));

    }

    // to awake direct
    public int getnToAwakeDirect(){
        if (nToAwake < 0 )getnToAwake(null);
        return nToAwake;
    }

    // total to awake
    public int getnToAwake(StringBuilder whereOut){

        // After counting, mNotCompleted is refreshed: a node stays not completed while it has
        // cards to awake or no cards at all.
        if (nToAwake == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND (DayCommmited = -1 AND InDrill = 0)");
            getnToAwakeProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nToAwake == -1) {
                nToAwake = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND (DayCommmited = -1 AND InDrill = 0)");
                resetIsSaved(null);
            }
        }

        int total = nToAwake;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnToAwake(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nToAwake = -1;
        }

        setNotCompleted((total>0) || getnTotal(null)==0);

        return total;
    }

    // total to awake
    public int getnToAwake(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnToAwakeSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnToAwake(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnToAwakeSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnToAwake(null);

        return total;

    }

    // total to awake
    public int getnToAwakeSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND (DayCommmited = -1 AND InDrill = 0)");
    }

    // total to awake
    public int getnToAwake(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + " AND (DayCommmited = -1 AND InDrill = 0)");

        return total;
    }

    // matured direct
    public int getnMaturedDirect(){
        if (nMatured < 0 )getnMatured(null);
        return nMatured;
    }

    // total & matured
    public int getnMatured(StringBuilder whereOut){

        // Matured, established and solid use the same caching scheme with the CurrInt thresholds
        // 20, 100 and above 500.
        if (nMatured == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + AND_MATURE);
            getnMaturedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nMatured == -1) {
                nMatured = mDatabase.queryCursorGetN(getSqlFullNameExact() + AND_MATURE);
                resetIsSaved(null);
            }
        }


        int total = nMatured;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnMatured(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nMatured = -1;
        }

        return total;
    }

    // total to Matured
    public int getnMatured(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnMaturedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnMatured(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnMaturedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnMatured(null);

        return total;

    }

    // total & Matured
    public int getnMaturedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + AND_MATURE);
    }

    // total to Matured
    public int getnMatured(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + AND_MATURE);

        return total;
    }

    // established direct
    public int getnEstablishedDirect(){
        if (nEstablished < 0 )getnEstablished(null);
        return nEstablished;
    }

    // total & established
    public int getnEstablished(StringBuilder whereOut){

        if (nEstablished == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + AND_ESTABLISHED);
            getnEstablishedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nEstablished == -1) {
                nEstablished = mDatabase.queryCursorGetN(getSqlFullNameExact() + AND_ESTABLISHED);
                resetIsSaved(null);
            }
        }


        int total = nEstablished;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnEstablished(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nEstablished = -1;
        }

        return total;
    }

    // total to established
    public int getnEstablished(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnEstablishedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnEstablished(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnEstablishedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnEstablished(null);

        return total;

    }

    // total & established
    public int getnEstablishedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + AND_ESTABLISHED);
    }

    // total to established
    public int getnEstablished(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + AND_ESTABLISHED);

        return total;
    }


    // solid direct
    public int getnSolidDirect(){
        if (nSolid < 0 )getnSolid(null);
        return nSolid;
    }

    // total & solid
    public int getnSolid(StringBuilder whereOut){

        if (nSolid == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + AND_SOLID);
            getnSolidProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nSolid == -1) {
                nSolid = mDatabase.queryCursorGetN(getSqlFullNameExact() + AND_SOLID);
                resetIsSaved(null);
            }
        }


        int total = nSolid;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnSolid(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nSolid = -1;
        }

        return total;
    }

    // total to solid
    public int getnSolid(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnSolidSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnSolid(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnSolidSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnSolid(null);

        return total;

    }

    // total & solid
    public int getnSolidSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + AND_SOLID);
    }

    // total to solid
    public int getnSolid(String sWhere, boolean keepIndexes){

        int total = mDatabase.queryCursorGetN(sWhere + AND_SOLID);

        return total;
    }


    // not yet committed
    public int getnToBeCommittedDirect(){
        // Counted directly on every call, without a cached field.
        return mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited = -1");
    }

    // total & committed
    public int getnCommitted(StringBuilder whereOut){

        if (nCommitted == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND DayCommmited > 0");
            getnCommittedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths,mDatabase.mItemNumbers,whereOut);

            resetIsSaved(null);
        } else {
            if (nCommitted == -1) {
                nCommitted = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited > 0");
                resetIsSaved(null);
            }
        }

        int total = nCommitted;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnCommitted(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nCommitted = -1;
        }

        return total;
    }

    // committed direct
    public int getnCommittedDirect(){
        if (nCommitted < 0 )getnCommitted(null);
        return nCommitted;
    }

    // total committed
    public int getnCommitted(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnCommittedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnCommitted(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnCommittedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnCommitted(null);

        return total;
    }

    // total & committed
    public int getnCommittedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND DayCommmited > 0");
    }


    // total & suspended
    public int getnSuspended(StringBuilder whereOut){

        // Suspended cards are those with DayCommmited below -1.
        if (nSuspended == -2 || whereOut != null) {
            mDatabase.queryCursorGetNProp(getSqlFullNameLoose() + " AND DayCommmited < -1");
            getnSuspendedProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nSuspended == -1) {
                nSuspended = mDatabase.queryCursorGetN(getSqlFullNameExact() + " AND DayCommmited < -1");
                resetIsSaved(null);
            }
        }

        int total = nSuspended;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                total += deck.getnSuspended(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nSuspended = -1;
        }

        return total;
    }

    // suspended direct
    public int getnSuspendedDirect(){

        if (nSuspended < 0 )getnSuspended(null);

        return nSuspended;
    }

    // total & suspended
    public int getnSuspended(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnSuspendedSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnSuspended(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnSuspendedSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnSuspended(null);

        return total;
    }

    // total & suspended
    public int getnSuspendedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND DayCommmited < -1");
    }


    // total & crammed
    public int getnCrammedSaveAndSlow(int limit, boolean sortByAge, String sortField){

        // Crammed cards have bit 512 set in InDrill and are not suspended.
        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + " AND DayCommmited >= -1 AND (InDrill & 512) <> 0");
    }
    public int getnCrammableSaveAndSlow(int limit, boolean sortByAge, String sortField){

        String where = genWhere(limit,sortByAge,sortField);

        return mDatabase.queryCursorGetN(where + AND_CRAMMABLE);

    }


    // total
    public int getnTotal(StringBuilder whereOut){

        // The grouped query is tried up to 21 times, counting i down from 20 to 0, until it
        // reports success.
        if (nTotal == -2 || whereOut != null) {
            int i = 20;
            // retry with a decreasing counter until the query succeeds
            while (mDatabase.queryCursorGetNProp(getSqlFullNameLoose(), i--) != true && i >= 0)
                    ;

            getnTotalProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, whereOut);

            resetIsSaved(null);
        } else {
            if (nTotal == -1) {
                nTotal = mDatabase.queryCursorGetN(getSqlFullNameExact());
                resetIsSaved(null);
            }
        }

        int subtotal = 0;
        CardNode node = null;
        if (whereOut == null) try {
            for (CardNode deck : mNodes) {
                node = deck;
                subtotal += deck.getnTotal(null);
            }
        } catch (Exception e){
            if (getParent() != null) Tools.logProg("parent node: " + getParent().getName());
            Tools.logProg("node: " + getName());
            if (node != null) Tools.logProg("sub node: " + node.getName());
            Tools.handleException(e,false);
            nCommitted = -1;
            nSuspended = -1;
        }

        return nTotal + subtotal;
    }

    // total direct
    public int getnTotalDirect(){
        if (nTotal < 0 )getnTotal(null);
        return nTotal;
    }

    // total
    public int getnTotal(int limit, boolean sortByAge, String sortField){
        if (!sortByAge || !sortField.equals("")) return getnTotalSaveAndSlow(limit, sortByAge, sortField);

        if (limit == 0) return getnTotal(null);
        // limit > 0
        if (getnCardsSelected(true) != 0) return getnTotalSaveAndSlow(limit,sortByAge,sortField);
        // no cards are selected
        int total = 0;
        for (CardNode deck : mNodes) if(deck.getSelected()) total += deck.getnTotal(null);

        return total;


    }

    // total
    public int getnTotalSaveAndSlow (int limit, boolean sortByAge, String sortField){
        String where = genWhere(limit,sortByAge,sortField);

        int total = mDatabase.queryCursorGetN(where);

        return total;

    }


    // day added to collection
    public int getDayCreated(){

        int day = mDatabase.queryCursorGetMath( " min(DayCreated)",
                "" + getSqlFullNameLoose());

        if (day < 0) day = getDayCreated(0, false, "DayCreated > 0");

        return day <= 0 ? CardDatabase.getTodayAsDay() : day;
    }
    // day added to collection
    public int getDayCreated(int limit, boolean sortByAge, String sortField){
        String where = genWhere(limit,sortByAge,sortField);

        int day = mDatabase.queryCursorGetMath( " min(DayCreated)",
                "" + where);

        if (day > 0) {
            return day;
        } else {
            return CardDatabase.getTodayAsDay();
        }
    }



    // first day committed
    public int getDayCommitted(){
        return mDatabase.queryCursorGetMath( " min(DayCommmited)",
                "" + getSqlFullNameLoose() + " AND DayCommmited > 0");
    }
	
	public int getDayCommitted(int lumpLevel, boolean mustBeExact, String exceptFC) {
		String whereOuter = genWhere(lumpLevel, mustBeExact, exceptFC);
		return mDatabase.queryCursorGetMath(" min(DayCommmited)", whereOuter + " AND DayCommmited > 0");

	}

	/**
	 * Adds this node and all descendants to count, so getnTotalNodes(0) counts the whole subtree.
	 */
	protected int getnTotalNodes(int count) {
		count += 1;
		for (CardNode Node : mNodes) {
			count = Node.getnTotalNodes(count);
		}
		return count;
	}

	public int getn(int lumpLevel, boolean mustBeExact,String exceptFC, String addition) {
		String whereOuter = genWhere(lumpLevel, mustBeExact, exceptFC);
		int rv = mDatabase.queryCursorGetN(whereOuter+addition);
		return rv;
	}
	
	//Called by the node itself to propagate values
	protected StringBuilder getnTotalProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nTotal;
		if(idx >= 0) nTotal = ns[idx];
		else nTotal = 0;
		if(nOld != nTotal) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nTotal %d->%d", getFullName(), nOld, nTotal));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnTotalProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}

	/**
	 * Same walk as getnTotalProp for the to-study counter.
	 */
	protected StringBuilder getnToStudyProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);

		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToStudy;
		if(idx >= 0) nToStudy = ns[idx];
		else nToStudy = 0;
		if(nOld != nToStudy) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToStudy %d->%d", getFullName(), nOld, nToStudy));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToStudyProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the delayed counter.
	 */
	protected StringBuilder getnDelayedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);

		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nDelayed;
		if(idx >= 0) nDelayed = ns[idx];
		else nDelayed = 0;
		if(nOld != nDelayed) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nDelayed %d->%d", getFullName(), nOld, nDelayed));
		}

		for (CardNode child : mNodes) {
			path = child.getnDelayedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the to-awake counter.
	 */
	protected StringBuilder getnToAwakeProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToAwake;
		if(idx >= 0) nToAwake = ns[idx];
		else nToAwake = 0;
		if(nOld != nToAwake) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToAwake %d->%d", getFullName(), nOld, nToAwake));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToAwakeProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	
	/**
	 * Same walk for the matured counter.
	 */
	protected StringBuilder getnMaturedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nMatured;
		if(idx >= 0) nMatured = ns[idx];
		else nMatured = 0;
		if(nOld != nMatured) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nMatured %d->%d", getFullName(), nOld, nMatured));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnMaturedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the established counter.
	 */
	protected StringBuilder getnEstablishedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nEstablished;
		if(idx >= 0) nEstablished = ns[idx];
		else nEstablished = 0;
		if(nOld != nEstablished) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nEstablished %d->%d", getFullName(), nOld, nEstablished));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnEstablishedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the solid counter.
	 */
	protected StringBuilder getnSolidProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nSolid;
		if(idx >= 0) nSolid = ns[idx];
		else nSolid = 0;
		if(nOld != nSolid) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nSolid %d->%d", getFullName(), nOld, nSolid));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnSolidProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	
	/**
	 * Same walk for the to-review counter.
	 */
	protected StringBuilder getnToReviewProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToReview;
		if(idx >= 0) nToReview = ns[idx];
		else nToReview = 0;
		if(nOld != nToReview) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToReview %d->%d", getFullName(), nOld, nToReview));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToReviewProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the committed counter.
	 */
	protected StringBuilder getnCommittedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nCommitted;
		if(idx >= 0) nCommitted = ns[idx];
		else nCommitted = 0;
		if(nOld != nCommitted) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nCommitted %d->%d", getFullName(), nOld, nCommitted));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnCommittedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	/**
	 * Same walk for the suspended counter.
	 */
	protected StringBuilder getnSuspendedProp(StringBuilder path, String[] strings,
		int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nSuspended;
		if(idx >= 0) nSuspended = ns[idx];
		else nSuspended = 0;
		if(nOld != nSuspended) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nSuspended %d->%d", getFullName(), nOld, nSuspended));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnSuspendedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}

	/**
	 * Each change method adjusts this node's own cached count by diff, recounting first when the
	 * cache is unknown, so the adjustment never starts from -1.
	 */
	public void changeCommittedBy(int diff) {
		nCommitted = getnCommittedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeSuspendedBy(int diff) {
		nSuspended = getnSuspendedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToStudyBy(int diff) {
		nToStudy = getnToStudyDirect() + diff;
		resetIsSaved(null);
	}
	public void changeDelayedBy(int diff) {
		nDelayed = getnDelayedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToAwakeBy(int diff) {
		nToAwake = getnToAwakeDirect() + diff;
		resetIsSaved(null);
	}
	public void changeMaturedBy(int diff) {
		nMatured = getnMaturedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeEstablishedBy(int diff) {
		nEstablished = getnEstablishedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeSolidBy(int diff) {
		nSolid = getnSolidDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToReviewBy(int diff) {
		nToReview = getnToReviewDirect() + diff;
		resetIsSaved(null);
	}
	public void changeTotalBy(int diff) {
		nTotal = getnTotalDirect() + diff;
		resetIsSaved(null);
	}


	//True when no count of this node or any node below it is negative
	public boolean areNumbersValid() {
		boolean rv1 = mCombinedLL >= 0 && nToStudy >= 0 && nDelayed >= 0 && nToAwake >= 0
				&& nToReview >= 0 && nCommitted >= 0 && nSuspended >= 0 && nTotal >= 0;
		boolean rv2 = rv1;

		for (CardNode Node : mNodes) {
			rv2 &= Node.areNumbersValid();
		}
		return rv2;
	}

	public int getnNodesSelected() {
		int nSelected = 0;
		for (CardNode node: mNodes) {
			if(node.getSelected()) nSelected++;
		}

		return nSelected;
	}

	/**
	 * Individually selected cards on this exact path plus every card of the selected children.
	 */
	public int getnCardsSelectedTotal() {
		int nSelected = getnCardsSelected(true);
		for (CardNode node: mNodes) {
			if(node.getSelected()) {
				nSelected += node.getnTotal(null);
			}
		}
		return nSelected;
	}

	public int getnCardsSelected(boolean mustBeExact) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		String where = mustBeExact ? getSqlFullNameExact() : getSqlFullNameLoose();

		Cursor cursor=db.query("FlashCards",
				new String[]{"count(*)"},
				where+" AND Selected = 1",
				null, null, null, null);
		int rv = 0;
		if(cursor.moveToFirst()) {
			rv=cursor.getInt(0);
		}

		cursor.close();

		return rv;
	}

	public int getnWhere(String where) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor=db.query("FlashCards",
				new String[]{"count(*)"},
				where, null, null, null, null);
		int rv = 0;
		if(cursor.moveToFirst()) {
			rv=cursor.getInt(0);
		}

		cursor.close();
		return rv;
	}

	//Returns a comma separated list (without an ending comma) of the _ids of the flash cards that match filterText
	//   and, for match types 4 and 5, the word pattern patternText; if there are no results an empty string is returned
	public String getWhereSearch(String filterText, boolean checkPeer, boolean caseSens,
	                             boolean ignoreAccents, int matchType, int fieldToCheck, String patternText) {
		CardTopNode top = mTopNode;
		top.mSearchTextIsValid = true;
		StringBuilder rvS = new StringBuilder();
		SQLiteDatabase rdb = mDatabase.getReadableDatabase();
		mDatabase.getWritableDatabase().execSQL("PRAGMA case_sensitive_like = false;");

		rdb.beginTransaction();
		boolean usePattern = matchType == 4 || matchType == 5;
		String[] fieldNames = {};
		Pattern patt = null;
		String patternS = null;
		Cursor cursor=null;
		if(usePattern) { //match type 5 also requires a word boundary after the text
			fieldNames= "Field1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t");
			if(fieldToCheck >= 0) fieldNames = new String[] {fieldNames[fieldToCheck]};
			patternS = "\\b" + Pattern.quote(patternText) + (matchType != 5 ? "" : "\\b");
			patt = caseSens ? Pattern.compile(patternS) : Pattern.compile(patternS, Pattern.CASE_INSENSITIVE);
		}

		fieldNames= Tools.appendStrings("_id", fieldNames);
		int index_PK = 0;
		int index_lastField = fieldNames.length-1;
		// PeerId is appended after the last field column, so its index is one past the last field.
		int index_peerID = index_lastField + 1;
		Set<Long> peerIDs = new HashSet<>();

		if(checkPeer) fieldNames= Tools.appendStrings(fieldNames, "PeerId");

		try {
			String[] flitTextParts = filterText.split("\n", -1);
			cursor = rdb.query("FlashCards",
					fieldNames,
					flitTextParts[0], flitTextParts[1].split("\t",-1), null, null, null);
			// Forces the query to run here, so a malformed where clause fails inside the try
			// block.
			cursor.getCount(); //find it out if parsing sql causes exception

			StringBuilder fullName;
			while(cursor.moveToNext() && top.mSearchTextIsValid) {
				int _id = cursor.getInt(index_PK);
				boolean goodTextMatch = !usePattern;
				while(!goodTextMatch) {
					fullName = new StringBuilder();
					for (int i = index_PK + 1; i < index_lastField + 1; i++) {
						fullName.append(" ").append(cursor.getString(i));
					}
					Matcher matcher = patt.matcher(fullName.toString());
					goodTextMatch = matcher.find();
					break;
				}
				if(!goodTextMatch) continue;



				if(checkPeer) {
					long peerID = cursor.getInt(index_peerID);
					if(peerID == 0) {
						rvS.append(",");
						rvS.append(_id);
					} else if(!peerIDs.contains(peerID)) {
						peerIDs.add(peerID);
						rvS.append(",");
						rvS.append(_id);
					}

				} else {
					rvS.append(",");
					rvS.append(_id);
				}
			}

			rdb.setTransactionSuccessful();
			top.transactionFinished = true;
		} catch (Throwable e) {
			Tools.logProg("filterText: " + filterText);
			Tools.handleException(e, false);
		} finally {
			if(cursor != null) cursor.close();
			rdb.endTransaction();
		}
		if(rvS.length() > 0) return rvS.toString().substring(1);
		else return "";
	}

	//Same as above, but checks the fields selected in uniQue, can match patternOriginal as an accent-insensitive
	//   regular expression and returns at most 5000 _ids
	public String getWhereSearch(String filterText, boolean checkPeer, boolean caseSens, boolean ignoreAccents, int matchType, boolean [] uniQue,
	                             String patternOriginal) {
		CardTopNode top = mTopNode;
		top.mSearchTextIsValid = true;
		StringBuilder rvS = new StringBuilder();
		SQLiteDatabase rdb = mDatabase.getReadableDatabase();
		mDatabase.getWritableDatabase().execSQL("PRAGMA case_sensitive_like = false;");

		rdb.beginTransaction();
		boolean usePattern = matchType == 4 || matchType == 5;
		String[] fieldNames = {"_id"};
		Pattern pattAccents;
		Pattern patt;
		String patternS;
		Cursor cursor=null;
		if(ignoreAccents || usePattern) {
			fieldNames= "_id\tField1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t");
			StringBuilder fieldNamess = new StringBuilder(fieldNames[0]);
			for(int ii = 0; ii < uniQue.length; ii++) {
				if(uniQue[ii]) fieldNamess.append("\t").append(fieldNames[ii+1]);
			}
			fieldNames = fieldNamess.toString().split("\t");
		}

		patternS = patternOriginal;
		if(ignoreAccents) {
			for(int ii = 0; ii < 18; ii++) {
				patternS = patternS.replace("aAeEiIoOuUcCnNyYdD".substring(ii,ii+1), Constants.ACCENT_REPLACEMENTS[ii]);
			}
			pattAccents = Pattern.compile(patternS);
		} else pattAccents = null;
		
		if(usePattern) {
			String wordPatternS = "\\b" + (ignoreAccents ? patternS : Pattern.quote(patternS)) + (matchType != 5 ? "" : "\\b");
			patt = caseSens ? Pattern.compile(wordPatternS) : Pattern.compile(wordPatternS, Pattern.CASE_INSENSITIVE);
		} else patt = null;

		int index_PK = 0;
		int index_peerID = fieldNames.length;
		Set<Long> peerIDs = new HashSet<>();

		if(checkPeer) fieldNames= Tools.appendStrings(fieldNames, "PeerId");

		try {
			int nReturned = 0;

			String[] flitTextParts = filterText.split("\n", -1);
			cursor = rdb.query("FlashCards",
					fieldNames,
					flitTextParts[0], flitTextParts[1].split("\t",-1), null, null, null);
			cursor.getCount(); //find it out if parsing sql causes exception

			StringBuilder fullName;
			while(cursor.moveToNext() && top.mSearchTextIsValid && nReturned < 5000) {
				int _id = cursor.getInt(index_PK);
				boolean goodTextMatch = true;
				// Runs at most once (it ends in break); the loop form lets the pattern test exit
				// early with break.
				while(usePattern || ignoreAccents) {
					fullName = new StringBuilder();
					int jj = 1;
					for (int i = 0; i < uniQue.length; i++) {
						if(uniQue[i]) fullName.append(" ").append(cursor.getString(jj++));
					}
					if(usePattern) {
						Matcher matcher = patt.matcher(fullName.toString());
						goodTextMatch = matcher.find();
						if(!goodTextMatch) break;
					}

					if(ignoreAccents) {
						Matcher matcher2 = pattAccents.matcher(fullName.toString());
						goodTextMatch = matcher2.find();
					}

					break;
				}
				if(!goodTextMatch) continue;

				if(checkPeer) {
					long peerID = cursor.getInt(index_peerID);
					if(peerID == 0) {
						rvS.append(",");
						rvS.append(_id);
						nReturned++;
					} else if(!peerIDs.contains(peerID)) {
						peerIDs.add(peerID);
						rvS.append(",");
						rvS.append(_id);
						nReturned++;
					}


				} else {
					rvS.append(",");
					rvS.append(_id);
					nReturned++;
				}
			}

			rdb.setTransactionSuccessful();
			top.transactionFinished = true;
		} catch (Throwable e) {
			Tools.logProg("filterText: " + filterText);
			Tools.handleException(e, false);
		} finally {
			if(cursor != null) cursor.close();
			rdb.endTransaction();
		}
		if(rvS.length() > 0) return rvS.toString().substring(1);
		else return "";
	}



	/**
	 * Lists ids of cards in this subtree where regEx matches any field, or only field field when
	 * that is 0 or more. Before matching, HTML tags and/or rgExIgnore are stripped from each
	 * field. The compiled ignore matcher is kept in ItemListAdapter.sSearchIgnoreMatcher. An
	 * invalid pattern returns "".
	 */
	public String getWhereRegEx (String regEx , int field, boolean isCaseSens,
			boolean usePeerId, boolean isRemoveTags,String rgExIgnore,
			AsyncTaskEx<Context, Integer, String> updateProgress) {

		mTopNode.mSearchTextIsValid = true;
		StringBuilder searchindex = new StringBuilder();
		
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		
		String where = genWhere(0,false,"");

		{
			String[] f = ("Field1"+"\t"+"Field2"+"\t"+"Field3"+"\t"+"Field4"+"\t"+"Field5"+"\t"+"Field6"+"\t"+"Field7"+"\t"+"Field8").split("\t");
			f = Tools.appendStrings("_id",(field >= 0)?new String[]{f[field]}:f);
			int fLen = f.length;

			int i;
			int len = fLen-1;
			boolean isPeerIdFound = false;

			Set<Long> peerIds = new HashSet<Long>();
			long peerId;
			String searchfield;
			int id;
			String[] dFields = (usePeerId)?Tools.appendStrings(f,"PeerId"):f;
			Cursor cursor = null;
			db.beginTransaction();
			try {
				cursor = db.query("FlashCards", dFields, where, null, null, null, null);
				{
					int count = cursor.getCount();
					if (updateProgress != null)
						updateProgress.setProgressRange(count);
					Tools.tic();
				}

				String ignoreRegex = "";
				if (isRemoveTags)
					ignoreRegex = "<\\/?[^>]+>";
				
				if (isRemoveTags && !rgExIgnore.isEmpty())
					ignoreRegex += "|";

				ignoreRegex += rgExIgnore;

				if (ignoreRegex.isEmpty())
					ItemListAdapter.sSearchIgnoreMatcher = null;
				else
					ItemListAdapter.sSearchIgnoreMatcher = Pattern.compile("("+ignoreRegex+")").matcher("start");

				Pattern p = (isCaseSens)?Pattern.compile(regEx):Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher("start");

				int progressCounter = 0;
				while (cursor.moveToNext() && mTopNode.mSearchTextIsValid) {
					id = cursor.getInt(0);
					isPeerIdFound = false;

					i = 0;
					while (i < len && !isPeerIdFound) {
						i++;
						searchfield = cursor.getString(i);
						if (ItemListAdapter.sSearchIgnoreMatcher != null) {
							ItemListAdapter.sSearchIgnoreMatcher.reset(searchfield);
							searchfield = ItemListAdapter.sSearchIgnoreMatcher.replaceAll("");
						}

						m.reset(searchfield);
						if (m.find()) {
							// With usePeerId only cards with a nonzero PeerId not seen before are
							// listed.
							if (usePeerId) {
								peerId = cursor.getInt(fLen);
								if (peerId != 0 && !peerIds.contains(peerId)) {
									isPeerIdFound = true;
									peerIds.add(peerId);
									searchindex.append("," +id);
								}
							} else {
								isPeerIdFound = true;
								searchindex.append("," +id);
							}
						}
					}

					if (progressCounter % 10 == 0 && updateProgress != null)
						updateProgress.doPublishProgress(progressCounter + 1);
					
					++progressCounter;
				}
				Log.e("Search Duration",Tools.toc()+" ms");

				db.setTransactionSuccessful();
				mTopNode.transactionFinished = true;

			} catch (PatternSyntaxException e) {
				return "";
			} catch (Throwable e) {
				Tools.logProg("regEx: "+regEx);
				Tools.handleException(e);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			
		}

		return (searchindex.length() > 0)?searchindex.toString().substring(1):"";
	}

	/**
	 * Same as the single-field variant, but searches the fields flagged in searchSel and stops
	 * after 5000 matches.
	 */
	public String getWhereRegEx (String regEx , boolean[] searchSel, boolean isCaseSens,
			boolean usePeerId,  boolean isRemoveTags, String rgExIgnore,
			AsyncTaskEx<Context, Integer, String> updateProcess) {

		mTopNode.mSearchTextIsValid = true;
		StringBuilder searchindex = new StringBuilder();
		int nearLimit = 5000;
		
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		
		String where = genWhere(0,false,"");

		{
			String[] f = ("Field1"+"\t"+"Field2"+"\t"+"Field3"+"\t"+"Field4"+"\t"+"Field5"+"\t"+"Field6"+"\t"+"Field7"+"\t"+"Field8").split("\t");

			StringBuilder tmpStr = new StringBuilder("_id");
			{
				int l = searchSel.length;
				for (int i = 0; i < l; i++) {
					if (searchSel[i]) {
						tmpStr.append("\t");
						tmpStr.append(f[i]);
					}
				}
			}


			f = tmpStr.toString().split("\t");

			int i;
			int matchCount = 0;
			int fLen = f.length;
			int len = fLen - 1;
			boolean isMatchFound = false;

			Set<Long> peerIds = new HashSet<Long>();
			long peerId;
			String searchField = "";
			int id;
			String[] dFields = (usePeerId)?Tools.appendStrings(f,"PeerId"):f;
			Cursor cursor = null;
			db.beginTransaction();
			try {
				cursor = db.query("FlashCards", dFields, where, null, null, null, null);

				int count = cursor.getCount();
				if (updateProcess != null)
					updateProcess.setProgressRange(count);

				Tools.tic();

				String ignoreRegex = "";
				if (isRemoveTags)
					ignoreRegex = "<\\/?[^>]+>";
				
				if (isRemoveTags && !rgExIgnore.isEmpty())
					ignoreRegex += "|";

				ignoreRegex += rgExIgnore;

				if (ignoreRegex.isEmpty())
					ItemListAdapter.sSearchIgnoreMatcher = null;
				else
					ItemListAdapter.sSearchIgnoreMatcher = Pattern.compile("("+ignoreRegex+")").matcher("start");

				Pattern p = (isCaseSens)?Pattern.compile(regEx):Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher("start");

				int progressCounter = 0;
				while (cursor.moveToNext() && mTopNode.mSearchTextIsValid && matchCount < nearLimit) {
					id = cursor.getInt(0);
					isMatchFound = false;

					i = 0;
					while (i < len && !isMatchFound) {
						i++;
						searchField = cursor.getString(i);
						if (ItemListAdapter.sSearchIgnoreMatcher != null) {
							ItemListAdapter.sSearchIgnoreMatcher.reset(searchField);
							try {
								searchField = ItemListAdapter.sSearchIgnoreMatcher.replaceAll("");
							} catch (Exception e) {
								Tools.logProg("field: "+searchField);
								if (ItemListAdapter.sSearchIgnoreMatcher != null) {
									Tools.logProg("ignore: "+ItemListAdapter.sSearchIgnoreMatcher.pattern().pattern());
								}
								Tools.handleException(e);
							}
						}

						m.reset(searchField);
						if (m.find()) {
							if (usePeerId) {
								peerId = cursor.getInt(fLen);
								if (peerId != 0 && !peerIds.contains(peerId)) {
									isMatchFound = true;
									peerIds.add(peerId);
									searchindex.append("," +id);
									matchCount++;
								}
							} else {
								isMatchFound = true;
								searchindex.append("," +id);
								matchCount++;
							}
						}
					}

					if (progressCounter % 10 == 0 &&
							updateProcess != null)
						updateProcess.doPublishProgress(progressCounter + 1);
					
					++progressCounter;
				}
				Log.e("Search Duration",Tools.toc()+" ms");

				db.setTransactionSuccessful();
				mTopNode.transactionFinished = true;

			} catch (PatternSyntaxException e) {
				return "";
			} catch (Throwable e) {
				if (ItemListAdapter.sSearchIgnoreMatcher != null) {
					Tools.logProg("sSearchIgnoreMatcher pattern: "+ItemListAdapter.sSearchIgnoreMatcher.pattern().toString());
				}
				Tools.logProg("field: "+searchField);
				Tools.logProg("regEx: "+regEx);
				Tools.handleException(e);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			
		}

		return (searchindex.length() > 0)?searchindex.toString().substring(1):"";
	}

	/**
	 * Recomputes combined learning levels when asked with a filter or when this node's value is
	 * negative. -1 covers this exact path, -2 or a filter the whole subtree. Each card level above
	 * 0 ORs its highest bit into its node: levels 3 and 8 give 2 | 8 = 10. A negative card level
	 * uses the node's own level. Returns this node's value ORed with its children's.
	 */
	public int getCombinedLL(StringBuilder browserFilter) {

		if (browserFilter != null || mCombinedLL < 0) {

			SQLiteDatabase db = mDatabase.getReadableDatabase();

			mTopNode.clearNodeMap();

			String whereLL;

			Cursor cursor = null;
			try {
				db.beginTransaction();
				if (browserFilter == null && mCombinedLL != -2) {
					this.mCombinedLL = 0;
					whereLL = getSqlFullNameExact();
				} else {
					setCombinedLLProp(0);
					whereLL = getSqlFullNameLoose();
				}

				whereLL = whereLL + " AND LearningLevel <> 0";
				if (whereLL.startsWith(" AND"))
					whereLL = whereLL.substring(4);


				cursor = mDatabase.queryCursor(false,true,"FlashCards",
						new String[]{"LearningLevel","ItemPath","Field1"},
						whereLL,null,"ItemPath, LearningLevel",null,null,null);

				int LL;

				String itemPath;
				CardNode node;
				while (cursor.moveToNext()) {
					LL = cursor.getInt(0);
					itemPath = cursor.getString(1);

					node = mTopNode.getNodeFastDb(itemPath);
					if (node != null) {
						if (LL > 0) {
							node.setCombinedLL(Integer.highestOneBit(LL) | node.mCombinedLL);
						} else {
							node.setCombinedLL(node.getLearningLevel() | node.mCombinedLL);
						}
					} else {
						Settings.setGeneralFlag(2);
						try {
							throw new Exception("CardNode: node not found");
						} catch (Exception e) {
							Tools.logProg(cursor.getString(2));
							Tools.logProg("itemPath: "+itemPath);
							try {
								Tools.logProg("mTopNode.getNode(itemPath) is valid: "+
										(mTopNode.getNode(itemPath.split("/")) != null));
							} catch (Exception ex) {
								Tools.handleException(ex,false);
							}
							Tools.handleException(e,false);
						}
					}

				}

				db.setTransactionSuccessful();

			} catch (Exception e) {

				if (cursor != null) Tools.logProg("cursor.count(): "+cursor.getCount());
				Tools.handleException(e,false);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			resetIsSaved(null);	
		}

		CardNode tmpNode = null;
		int retLL = 0;
		try {
			if (browserFilter == null)
				// OR together the combined learning levels of all sub nodes
				for (CardNode node: mNodes) {
					tmpNode = node;
					retLL |= node.getCombinedLL(null);
				}
		} catch (Exception e) {
			if (getParent() != null)
				Tools.logProg("parent node: "+getParent().getName());
			Tools.logProg("node: "+getName());

			if (tmpNode != null)
				Tools.logProg("sub node: "+tmpNode.getName());
			Tools.handleException(e,false);
		}

		return this.mCombinedLL | retLL;
	}
	
	/**
	 * Sets this node and its direct children to LL.
	 */
	private void setCombinedLLProp(int LL) {
		mCombinedLL = LL;
		for (CardNode node: mNodes)
			node.setCombinedLL(LL);
	}

	public void setName(String name) {
		mName = name;
		resetIsSaved(true);
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	public void setNameDirect(String name) {
		mName = name;
	}

	public void setParent(CardNode parent) {
		mParent = parent;
		resetIsSaved(true);
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	public void setMergedNames(String mergedNames) {
		mMergedNames = mergedNames;
		resetIsSaved(true);
	}
	
	/**
	 * An equal array changes nothing. Otherwise two or more tags are insertion-sorted
	 * case-insensitively, so ["b", "A", "c"] becomes ["A", "b", "c"]; zero or one tag is stored as
	 * given.
	 */
	public void setTags(String[] tags) {
		if (!Arrays.deepEquals(this.tags,tags)) {

			int len = tags.length;
			if (len > 1) {

				ArrayList<String> tmpTags = new ArrayList<String>(len);
				tmpTags.add(tags[0]);
				String tag;
				int len2;
				for (int i = 1; i < len; i++) {
					tag = tags[i];
					if (tmpTags.get(0).compareToIgnoreCase(tag) < 0) {
						len2 = tmpTags.size();
						for (int j = 0; j < len2; j++) {
							if (tmpTags.get(j).compareToIgnoreCase(tag) < 0 && (j == len2-1 || tmpTags.get(j+1).compareToIgnoreCase(tag) >= 0)) {
								tmpTags.add(j+1,tag);
								break;
							}
						}
					} else {
						tmpTags.add(0,tag);
					}
				}
				this.tags = new String[tmpTags.size()];
				for (int i = 0; i < tmpTags.size(); i++)
					this.tags[i] = tmpTags.get(i);
			} else {
				this.tags = tags;
			}
			resetIsSaved(true);
		}
	}
	
	public void setIsWizOn(Boolean isWizOn) {
		mIsWizOn = isWizOn;
		resetIsSaved(true);
	}
	
	public void setDescription(String description) {
		mDescription = description;
		resetIsSaved(null);
	}

    public void setKeywords(String pKeywords) {
        mKeywords = pKeywords;
        resetIsSaved(null);
    }


    public void setAuthor(String pAuthor) {
        mAuthor = pAuthor;
        resetIsSaved(true);
    }

    public void setAuthorProp(String pAuthor) {
        mAuthor = pAuthor;
        resetIsSaved(true);
        for (CardNode subNode: mNodes)
            subNode.setAuthorProp(pAuthor);
    }
    public void setAuthorEmail(String pAuthorEmail) {
        mAuthorEmail = pAuthorEmail;
        resetIsSaved(true);
    }

    public void setAuthorEmailProp(String pAuthorEmail) {
        mAuthorEmail = pAuthorEmail;
        resetIsSaved(true);
        for (CardNode subNode: mNodes)
            subNode.setAuthorEmailProp(pAuthorEmail);
    }

    public void setCreationDate(int pCreationDate) {mCreationDate= pCreationDate; resetIsSaved(true);}
    /**
     * set the last time this stack was uploaded or downloaded from server. 0 means never
     * */
    public void setLastUpDownloadDate(int pLastUpDownloadDate) {
        mLastUpDownloadDate = pLastUpDownloadDate; resetIsSaved(true);}
    public void setSource(String pSource) {
        mSource = pSource;
        resetIsSaved(true);
    }
    /**
     * Dropping the cached theme parts and templates makes the next template access rebuild them
     * with the new theme.
     */
    public void setThemeName(String pThemeName){
            mThemeName = pThemeName;
            mThemeParts = null;
            resetTemplates();
            resetIsSaved(null);
    };

    public void setThemeColor(String pThemeColor){
        mThemeColor = pThemeColor;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
    };
    public void setThemeScaling(int pThemeScaling){
        mThemeScaling = pThemeScaling;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
    };
    /**
     * With copyFeatures the stack-type features replace mFeatures, or "" for a negative type.
     */
    public void setWizMod(int pWizMod, boolean copyFeatures){
            mWizMod = pWizMod;
            if (copyFeatures) {
                if (pWizMod >= 0) setFeatures(Constants.STACK_TYPE_FEATURES[pWizMod]);
                else setFeatures("");
            }
            resetIsSaved(null);
    }

    public void setAnswerMode(int pAnswerMode){
        mAnswerMode = pAnswerMode;
        resetIsSaved(true);
    }
    public void setExtraButtonFlags(int pExtraButtonFlags){
        mExtraButtonFlags = pExtraButtonFlags;
        resetIsSaved(true);
    }


    /**
     * An empty argument stores the current effective name, which getMappingName may first copy
     * from the parent.
     */
    public void setMappingName(String pMappingName){
        mMappingName = pMappingName.equals("") ? getMappingName() : pMappingName;
        mMappingFields = null;
        hasCond = null;
        this.resetTemplates();
        resetIsSaved(null);
    }

    public void setCustomTheme(ThemeElem pCustomTheme) {
        mThemeName = pCustomTheme.name;
        mCustomTheme = pCustomTheme;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
        mTopNode.anythingUnsaved |= mIsChildOfTopNode;
    }


    public void setCustomMapping(MappingElem pCustomMapping) {


        if (pCustomMapping != null)
            mMappingName = pCustomMapping.name;
        mCustomMapping = pCustomMapping; // may be null
        mMappingFields = null;
        hasCond = null;
        resetTemplates();
        resetIsSaved(null);
        mTopNode.anythingUnsaved |= mIsChildOfTopNode;
    }

    public void setPrefix(String pPrefix){
            mPrefix = pPrefix;
            mMappingFields = null;
            hasCond = null;
            this.resetTemplates();
            resetIsSaved(null);
    }

    public void setFeatures(String pFeatures){
        mFeatures = pFeatures;
        resetIsSaved(null);
    };

    public void setLanguage1(String pLanguage1){
        mLanguage1 = pLanguage1;
        resetIsSaved(null);
    }
    public void setLanguage2(String pLanguage2){
        mLanguage2 = pLanguage2;
        resetIsSaved(null);
    }
    public void setLanguage3(String pLanguage3){
        mLanguage3 = pLanguage3;
        resetIsSaved(null);
    }
    public void setEnableAutoRead(int pEnableAutoRead) {
        mEnableAutoRead = pEnableAutoRead;
        resetIsSaved(null);
    }

    public void setUseMP3s(int[] pUseMP3s) {
        mUseMP3s = pUseMP3s;
        resetIsSaved(null);
    }
    public void setUseMP3s(int face, int value) {
        // copy the inherited values before changing one of them
        if (mUseMP3s == null) mUseMP3s = getUseMP3s().clone();
        mUseMP3s[face] = value;
        resetIsSaved(null);
    }


    public void setFieldsToShow(int pNumFieldsToShow) {
        mNumFieldsToShow = pNumFieldsToShow;
        resetIsSaved(null);
    }

    public void setFieldNames(String[] pFieldNames){
        mFieldNames = pFieldNames;
        resetIsSaved(null);
    };


    /**
     * <br> in the name is stored as a newline, which is the form generateSaveString encodes as
     * "<ReTuRn>".
     */
    public void setFieldName(int index, String pFieldName){;
        if (mFieldNames == null) mFieldNames = getFieldNames().clone();
        mFieldNames[index] = pFieldName.replace("<br>","\n");
        resetIsSaved(null);
    };
    public void setFieldStyles(String[] pFieldStyles){
        mFieldStyles = pFieldStyles;
        resetIsSaved(null);
    };

    public void setFieldStyle(int index, String pFieldStyle){;
        if (mFieldStyles == null)
            mFieldStyles = this.getFieldStyles().clone();
        mFieldStyles[index] = pFieldStyle;
        resetIsSaved(null);
    };
    public void setStickyFields(String[] pStickyFields){
        mStickyFields = pStickyFields;
        resetIsSaved(null);
    };

    /**
     * The first edit starts from an all-empty set of 8 sticky fields.
     */
    public void setStickyField(int index, String pStickyField){;
        if (mStickyFields == null)
            mStickyFields = Constants.EMPTY_FIELDS.clone();
        mStickyFields[index] = pStickyField;
        resetIsSaved(null);
    };
    public void setSortConfig(String p){
        mSortConfig = p; resetIsSaved(null);}
    public void setOrderBy(String p){
        mOrderBy = p; resetIsSaved(null);}
    public void setFamilyStackId(long p){
        mFamilyStackId = p; resetIsSaved(null);}
    public void setStackId(long p){
        mStackId = p; resetIsSaved(null);}

    public void setUploadId(int p){
        mUploadId = p;
        resetIsSaved(null);
    }

    public void incVersionStep() {
        if (getVersionLibrary() > 0) {
            mVersionSteps ++;
            this.resetIsSaved(true);
        }
    }
    public void resetVersionSteps() {
        mVersionSteps = 0;
        this.resetIsSaved(true);
        for (CardNode subNode : mNodes) {
            subNode.resetVersionSteps();
        }
    }


    public void setVersionLibrary(int p){
        versionLibrary = p;
        for (CardNode subNode : mNodes) {
            subNode.setVersionLibrary(p);
        }
        resetIsSaved(true);
    }



    public void setRating(int pRating){
        mRating = pRating;
        resetIsSaved(true);
    }

    public void setAuto(int pAuto) {
        mAuto = pAuto;
        resetIsSaved(true);
    }
    /**
     * With recursive set, quotas on every ancestor are cleared, and every descendant's quota is
     * zeroed level by level. This leaves this node as the only quota on its paths.
     */
    public void setAuto(int pAuto, boolean recursive) {
        if (recursive) {
            if(existAutoAbove()){   //if any ancestor has auto, remove it
                CardNode currNode = getParent();
                do {
                    if (currNode.getAutoDirect() > 0)
                        currNode.setAuto(0);
                } while ((currNode = currNode.getParent()) != null);
            }
            if (existAutosBelow()) {
                //if any descendant has auto, remove it
                for (CardNode currNode : this.getNodes()) {
                    if (currNode.getAutoDirect() >= 0) currNode.setAuto(0);

                    if (currNode.existAutosBelow())
                        currNode.setAuto(currNode.getAutoDirect(), true);
                }
            }
        }
        mAuto = pAuto;
        resetIsSaved(true);
    }


    public void setnStars(int pnStars) {
        nStars = pnStars;
        resetIsSaved(true);
    }
    public void setImageSize(String pImageSize) {
        mImageSize = pImageSize;
        resetIsSaved(true);
    }
    public void setDataFolder(String pDataFolder) {
        mDataFolder = pDataFolder;
        resetIsSaved(true);
    }

    public void setSelected(boolean pSelected) {
        mSelected = pSelected;
        resetIsSaved(true);
    }

    public void setNotCompleted(boolean pNotCompleted) {
        // a node with cards left to review or study counts as not completed
        pNotCompleted |= getnToReview(null) + getnToStudy(null) > 0;
        if (mNotCompleted != pNotCompleted) this.resetIsSaved(true);
        mNotCompleted = pNotCompleted;
    }


    public void setFirstIntervals(int pFirstIntervals){
        mFirstIntervals = pFirstIntervals;
        resetIsSaved(true);
    }
    public void setDefaultDiff(int pDefaultDiff){
        mDefaultDiff = pDefaultDiff;
        resetIsSaved(true);
    }
    public void setEasyBonus(int pEasyBonus){
        mEasyBonus = pEasyBonus;
        resetIsSaved(true);
    }
    public void setIntervalMod(int pIntervalMod){
        mIntervalMod = pIntervalMod;
        resetIsSaved(true);
    }
    /**
     * The combined learning level of the whole subtree depends on this value, so it is reset to -2
     * for a recount.
     */
    public void setLearningLevel(int pLearningLevel){
        mLearningLevel = pLearningLevel;
        resetIsSaved(true);
        invalidateNumbers(129, -2);
    }
    public void setCombinedLL(int pCombinedLL){
        mCombinedLL = pCombinedLL;
        resetIsSaved(true);
    }
    public void setPlaySteps(String pPlaySteps){
        mPlaySteps = pPlaySteps;
        resetIsSaved(true);
    }
    public void setCommitOrder(int pCommitOrder){
        mCommitOrder = pCommitOrder;
        resetIsSaved(true);
    }
    /**
     * Stores a copy so later edits of the caller's array don't reach this node.
     */
    public void setAudioMap(int[] pAudioMap){
        mAudioMap = (pAudioMap != null) ? pAudioMap.clone() : null;
        resetIsSaved(true);
    }
    public void setReadingReplacements(String pReadingReplacements){
        mReadingReplacements = pReadingReplacements;
        mRRPatterns = null;
        resetIsSaved(true);
    }
    public void setHintField(int pHintField){
        mHintField = pHintField;
        resetIsSaved(true);
    }
    public void setHintMode(int pHintMode){
        mHintMode = pHintMode;
        resetIsSaved(true);

    }
    public void setExtrasField(int pHintField){
        mExtrasField = pHintField;
        resetIsSaved(true);

    }
    public void setExtrasMode(int pHintMode){
        mExtrasMode = pHintMode;
        resetIsSaved(true);

    }

    // a non-null argument also records the time of the change
    public void resetIsSaved(Boolean incVersionSteps) {
        if (incVersionSteps != null) {
            mLastChangeTime = System.currentTimeMillis();
        }
        isSaved = false;
        mTopNode.anythingUnsaved = true;
    }

    public void setHasChanged(boolean incVersionSteps) {
        if (incVersionSteps) {
            nChanged ++;
        }
        resetIsSaved(true);
    }

    public void resetNChanges(){
        nChanged = 0;
        for (CardNode subNode : mNodes)
            subNode.resetNChanges();
        resetIsSaved(null);
        }

        public int getNChanges(){
        int nNewChanges = nChanged;
        for (CardNode subNode : mNodes)
            nNewChanges += subNode.getNChanges();
        return nNewChanges;
        }

    /**
     * The flag is static and shared by all nodes; a change clears every template of the tree so
     * the next access picks the other theme parts.
     */
    public void setIsPortrait(boolean isPortrait) {
        if (sIsPortrait != isPortrait) {
            sIsPortrait = isPortrait;
            mTopNode.clearAllTemplates();
        }
    }


    public ArrayList<CardNode> getNodes(){
        return mNodes;
    }



    public String getName(){

        return mName;
    }

    public CardNode getParent(){
        return mParent;
    }
    public CardNode getGrandParent(){
        return mParent != null ? mParent.getParent() : null;
    }
    /**
     * Name of the ancestor directly below the top node, or this node's own name at that level.
     */
    public String getLevel1(){
        return mParent == mTopNode ? mName : mParent.getLevel1();
    }

    public int getNodeLevel(){
        return mNodeLevel;
    }


    public String getPath(){
        return getPath("/");
    }
    public String getMergedNames(){
        return mMergedNames;
    }


    public Boolean getIsWizOn() {
        if (mIsWizOn == null) {
            return mParent == null ? true : mParent.getIsWizOn();
        }
        else
            return mIsWizOn;
    }

    /**
     * The text "null" or null inherits, but nodes directly below the root don't inherit from it
     * and get "".
     */
    public String getDescription() {
        return (mDescription != null && !mDescription.equals("null")) ?
                mDescription : (mParent != null && mParent.mParent != null ? mParent.getDescription() : "");
    }
    /**
     * Keywords inherit the same way; the root's keywords are never passed down.
     */
    public String getKeywords() {
        return (mKeywords != null && !mKeywords.equals("")) ?
                mKeywords : (mParent != null && mParent.mParent != null ? mParent.getKeywords() : "");
    }
    public String getAuthor() {
        return  mAuthor;
    }
    public String getAuthorEmail() {
        return  mAuthorEmail;
    }

    public int getCreationDate() {
        return mCreationDate;
    }
    public int getLastUpDownloadDate() {
        return mLastUpDownloadDate;
    }
    public String getSource() {
        return  mSource;
    }

    /**
     * The root must store a theme name itself, since an empty name asks the parent.
     */
    public String getThemeName(){
        return mThemeName.equals("") ? mParent.getThemeName() : mThemeName;
    }

    public Boolean getIsWizOnDirect(){
        return mIsWizOn;
    }
    public String getDescriptionDirect() {
        return  mDescription;
    }

    public String getKeywordsDirect() {
        return  mKeywords;
    }
    public String getThemeNameDirect(){
        return  mThemeName;
    }

    /**
     * At the root an empty color falls back to Tools.sCardBgColor.
     */
    public String getThemeColor(){
        return mThemeColor.equals("") ? (mParent == null ? Tools.sCardBgColor : mParent.getThemeColor()) : mThemeColor;
    }
    public String getThemeColorDirect(){
        return mThemeColor;
    }
    public int getThemeScaling(){
        return mThemeScaling == -1 ? mParent.getThemeScaling() : mThemeScaling;
    }
    public int getThemeScalingDirect(){
        return mThemeScaling;
    }
    public int getWizModDirect(){
           return mWizMod;
    };


    public int getWizMod(){
        return mWizMod == -1 ? (mParent != null ? mParent.getWizMod() : 0) : mWizMod;
    };

    public int getAnswerMode(){
        return mAnswerMode == -1 ? (mParent != null ? mParent.getAnswerMode() : 0) : mAnswerMode;
    };
    /**
     * Masking with 127 keeps the low 7 bits; the root default 27 passes unchanged.
     */
    public int getExtraButtonFlags(){
        return (mExtraButtonFlags == -1 ? (mParent != null ? mParent.getExtraButtonFlags() : 27) : mExtraButtonFlags) & 127;
    };


    public int getAnswerModeDirect(){
        return mAnswerMode;
    };

    /**
     * Reading also writes: an empty name is copied from the parent and the node is marked unsaved.
     */
    public String getMappingName(){
        // an empty name is taken over from the parent and stored
        if (mMappingName.equals("")){
            mMappingName = mParent.getMappingName();
            resetIsSaved(true);
        }
        return mMappingName;
    }

    public ThemeElem getCustomTheme(){
        return mCustomTheme;
    }
    public boolean useCustomTheme() {
        return mCustomTheme != null && mCustomTheme.name.equals(mThemeName);
    }

    public MappingElem getCustomMapping(){
        return mCustomMapping;
    }
    public boolean useCustomMapping(){
        return mCustomMapping != null && mCustomMapping.name.equals(mMappingName);
    }

    public boolean useCustomCss() {
        return useCustomMapping() && mCustomMapping.css != null;
    }
    public String getPrefix(){
            return mPrefix.equals("") ? (mParent != null ? mParent.getPrefix() : "/&/") : mPrefix;
    }


    public String getMappingNameDirect(){
        return mMappingName;
    }
    public String getFeatures() {
        return mFeatures;
    };
    /**
     * At the root an inherit marker is returned as stored, so null or "null" can reach the caller.
     */
    public String getLanguage1() {
        return mLanguage1 == null || mLanguage1.equals("null") ? mParent == null ? mLanguage1 :
                    mParent.getLanguage1() : mLanguage1;
    }
    public String getLanguage2() {
        return mLanguage2 == null || mLanguage2.equals("null") ? mParent == null ? mLanguage2 :
                mParent.getLanguage2() : mLanguage2;
    }
    public String getLanguage3() {
        return mLanguage3 == null || mLanguage3.equals("null") ? mParent == null ? mLanguage3 :
                mParent.getLanguage3() : mLanguage3;
    }
    public int getEnableAutoRead() {
        return mEnableAutoRead;
    }

    /**
     * At the root a missing array is created as {0, 0, 0}; the array itself is returned, not a
     * copy.
     */
    public int[] getUseMP3s() {
        if (mUseMP3s == null && mParent != null)
            return mParent.getUseMP3s();
        if (mUseMP3s == null)
            mUseMP3s = new int[]{0, 0, 0};
        return mUseMP3s;
    }
    public int getUseMP3s(int face) {
        return getUseMP3s()[face];
    }


    /**
     * A negative root value is returned unchanged.
     */
    public int getFieldsToShow() {
        return this.mNumFieldsToShow < 0 ?
                mParent != null ? mParent.getFieldsToShow() : mNumFieldsToShow
                : mNumFieldsToShow;
    }
    public String[] getFieldNames(){return mFieldNames == null ? mParent.getFieldNames() : mFieldNames;};
    /**
     * The parent's styles come back as a copy; when no ancestor has styles the exception path
     * returns an empty set.
     */
    public String[] getFieldStyles(){
        try {
            return mFieldStyles == null ? mParent.getFieldStyles().clone() : mFieldStyles;
        } catch (Exception e) {
            Tools.handleException(e);
            return Constants.EMPTY_FIELDS.clone();
        }
    };
    public String[] getValidFieldNames(){
        String[] names = new String[getFieldsToShow()];
        String[] fieldNames = getFieldNames();
        for (int i = 0; i < names.length; i++) {
            names[i] = fieldNames[i];
        }
        return names;
    }

    public String[] getStickyFields(){
        return mStickyFields == null ? Constants.EMPTY_FIELDS.clone() : mStickyFields;
    };
    public String getSortConfig(){return mSortConfig.equals("") ? mParent.getSortConfig() : mSortConfig;}
	
	public String getOrderBy(){ if (mOrderBy.equals("")) return mParent.getOrderBy(); else return mOrderBy;} 
	public String getOrderByDirect(){return mOrderBy;}
	public String getSortConfigDirect(){return mSortConfig;}
	public long getFamilyStackId(){   return mFamilyStackId; }
	public long getStackId(){   return mStackId; }
	public int getUploadId(){ 
		return mUploadId;
	}
	public boolean hasVersionStep(){
		boolean hasStep;
		if (mVersionSteps > 0) hasStep = true;
		else hasStep = false;
		for (CardNode c: mNodes){
			if (hasStep == true) return true;
			else hasStep = c.hasVersionStep();
		}
		return hasStep;
	}
	public int getVersionSteps(){
		int thisSteps = mVersionSteps;
		for (CardNode c: mNodes){
			thisSteps = thisSteps + c.getVersionSteps();
		}
		return thisSteps;
	}
	
	public int getVersionLibrary(){   return versionLibrary; }
	public int getRating(){   return mRating; }
	
	/**
	 * Turns the sort config into display text. The names of the shown fields replace FieldN, ';'
	 * becomes a newline, '=' a space, and the directions are localized. "ASC=Field1;NONE=Field2"
	 * with names Question and Answer reads "ASC Question" and "NONE Answer" before localization.
	 */
	public String getSortAndOrder(){
		String sortString = getSortConfig(), fieldNames[] = getFieldNames();
		int numFieldsToShow = getFieldsToShow();
		String [] dummyFieldNames = "Field1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t", -1);
		for (int i=0; i<numFieldsToShow; i++) sortString = sortString.replace(dummyFieldNames[i], fieldNames[i]);
		sortString = sortString.replace(";", "\n");
		sortString = sortString.replace("=", " ");
		
		return sortString.replace("ASC", CardTopNode.mContext.getString(R.string.sort_asc)).replace("NONE", CardTopNode.mContext.getString(R.string.sort_none)).replace("DESC", CardTopNode.mContext.getString(R.string.sort_desc));
		
	}
	
	/**
	 * A negative stored quota reads as 0.
	 */
	public int getAuto() {
		if (mAuto < 0) return 0;
		else return mAuto;
	   }
	public int getnStars(){   return nStars; }

	public String getImageSize(){ if (mImageSize.equals("") && mParent != null) return mParent.getImageSize(); else return mImageSize; } 
	
	/**
	 * Builds the absolute folder in the old format: the root sets its own field to "" and starts
	 * at the storage root plus "/Files". A relative folder is appended to the parent's path, and
	 * one starting with '/' is taken as it is.
	 */
	public String getDataFolderOld(){
		StringBuilder theFolder = new StringBuilder();
		if (mParent == null) {
			theFolder.append(Settings.mSdPath).append("/Files");
			mDataFolder = "";
		} else theFolder.append(mParent.getDataFolderOld());
		
		
		if (mDataFolder.equals("")) return theFolder.toString();
		else if (mDataFolder.startsWith("../")) return "Error in DataFolder (\"../\" not yet implemented";
		else if (mDataFolder.startsWith("/")) return mDataFolder;
		else return theFolder.append("/").append(mDataFolder).toString();
	}
	public String getDataFolderFull(){
		return Settings.mSdPath + getDataFolder();
	}
	
	/**
	 * The root's folder is always "/Files", and reading forces that into the root's field.
	 */
	public String getDataFolder(){
		if (mParent == null){
			mDataFolder = "/Files";
			return mDataFolder;
		}
		else if (mDataFolder == null) return mParent.getDataFolder();
		else return mDataFolder;
	}
	/**
	 * Converts old absolute folders into paths relative to Settings.mSdPath. A folder equal to the
	 * parent's becomes "". Paths under another storage root that contain the app's Files folder
	 * are rebased onto the current root. The children are processed first, but only while the top
	 * node's own folder is not "/Files".
	 */
	public void fixDataFolder(){
		//recurse into all subnodes unless the top node already uses the root folder
		if (!mTopNode.mDataFolder.equals("/Files")) { 
			for (CardNode c: mNodes) c.fixDataFolder();
		}
		if (mParent != null){
			String fractured = getDataFolderOld(); 
			String parentFolder = mParent.getDataFolderOld();
			if (fractured.equals(parentFolder)) mDataFolder = "";
			else if (!fractured.startsWith(Settings.mSdPath)){
				//rebase a path from another location onto the current sd path at "/Memorion/Files"
				int membackslash = fractured.indexOf("/Memorion/Files");
				if (membackslash >= 0) {
					String reborn = Settings.mSdPath.substring(0, Settings.mSdPath.lastIndexOf("/Memorion"))+fractured.substring(membackslash);
					if (reborn.equals(parentFolder)) mDataFolder = ""; 
					else mDataFolder = reborn.substring(Settings.mSdPath.length());
				} else mDataFolder = "";
			}
			else 	mDataFolder = fractured.substring(Settings.mSdPath.length());
		} else mDataFolder = "/Files";
		resetIsSaved(true); 
	}
	public String getDataFolderDirect(){ return mDataFolder; }
	public boolean getSelected(){  return mSelected;}
	
	public String[] getMappingFields() {
		if (mMappingFields == null) generateTemplateFromThemeAndMapping();
		return mMappingFields;
	}
	public String getTemplateStyle() {
		if (templateStyle.equals("")) generateTemplateFromThemeAndMapping();
		return templateStyle;
	}
	public String getTemplateFront() {
		if (templateFront.equals(""))
			generateTemplateFromThemeAndMapping();
		return templateFront;
	}
	public String getTemplateBack() {
		if (templateBack.equals("")) generateTemplateFromThemeAndMapping();
		return templateBack;
	}
	public String getTemplateMultipleChoice() {
		if (templateMultipleChoice.equals("")) generateTemplateFromThemeAndMapping();
		return templateMultipleChoice;
	}

	/**
	 * The interval and hint getters share one pattern: -1 asks the parent, and the root falls back
	 * to the fixed default in the else branch.
	 */
	public int getFirstIntervals(){
		int realFirstIntervals = mFirstIntervals;
		if (realFirstIntervals == -1){  //value for inheritance is -1. here we resolve the inheritance...
			if (mParent != null) realFirstIntervals = mParent.getFirstIntervals();
			else realFirstIntervals = 6;
		}
		return realFirstIntervals;
	}
	
	public int getDefaultDiff(){
		int realDefaultDiff = mDefaultDiff;
		if (realDefaultDiff == -1){
			if (mParent != null) realDefaultDiff = mParent.getDefaultDiff();
			else realDefaultDiff = 40; 
		}
		return realDefaultDiff;
	}
	
	public int getEasyBonus(){
		int realEasyBonus = mEasyBonus;
		if (realEasyBonus == -1){
			if (mParent != null) realEasyBonus = mParent.getEasyBonus();
			else realEasyBonus = 105;
		}
		return realEasyBonus;
	}
	
	public int getIntervalMod(){
		int realIntervalMod = mIntervalMod;
		if (realIntervalMod == -1){
			if (mParent != null) realIntervalMod = mParent.getIntervalMod();
			else realIntervalMod = 100;
		}
		return realIntervalMod;
	}
	
	public int getLearningLevel(){
		int realLearningLevel = mLearningLevel;
		if (realLearningLevel == -1){
			if (mParent != null) realLearningLevel = mParent.getLearningLevel();
			else realLearningLevel = 0;
		}
		return realLearningLevel;
	}
	
	/**
	 * Without stored steps the default comes from Settings. Non-language stacks use the general
	 * steps. Language stacks pick by answer mode: 4 gives the type-it steps and 3 the draw steps.
	 * Mode 0 picks active or passive steps depending on direction and whether language 1 is the
	 * native language.
	 */
	public String getPlaySteps(){
		String playSteps = mPlaySteps;
		if (playSteps == null) {
			int activePlayStep;
			String[] stepStrings = {Settings.sPSDefLangAct, Settings.sPSDefLangPass, Settings.sPSTypeItLang, Settings.sPSSpellMeLang, Settings.sPSFullKbLang, Settings.sPSFullSpellMeLang, Settings.sPSDrawItLang, Settings.sPSLangOther, Settings.sPSOther};
			if (!isLanguageStack()) activePlayStep = 8;
			else {
				//pick the default play steps by answer mode
				switch (getAnswerMode()) {
				case 0:
					if (isMappingRevDir() && getLanguage1().equals(Settings.sNativeLanguage) && !getLanguage2().equals(Settings.sNativeLanguage)) activePlayStep = 1;
					else if (isMapping3rdDir()) activePlayStep = getLanguage1().equals(Settings.sNativeLanguage) ? 1 : 0;
					else if (!isMappingRevDir() && !isMapping3rdDir() && getLanguage1().equals(Settings.sNativeLanguage) && !getLanguage2().equals(Settings.sNativeLanguage)) activePlayStep = 0;
					else activePlayStep = 7;
					break;
				case 4: activePlayStep = 2; break;
				case 7: activePlayStep = 3; break;
				case 9: activePlayStep = 4; break;
				case 10: activePlayStep = 5; break;
				case 3: activePlayStep = 6; break;
				default: activePlayStep = 7; break;
				}
			}
			playSteps = stepStrings[activePlayStep];
		}
		return playSteps;
	}
	
	/**
	 * -1 falls back to Settings.sCommitOrder at every level, not to the parent's value.
	 */
	public int getCommitOrder(){
		if (mCommitOrder == -1) return Settings.sCommitOrder;
		else return mCommitOrder;
	}
	
	public int getCommitOrderDirect(){return mCommitOrder;}
	
	/**
	 * Negative entries are replaced by 8 in place, which marks the node unsaved; the map used is
	 * then copied, so callers can't modify it.
	 */
	public int[] getAudioMap(){
		if (mAudioMap != null) for (int i=0; i<mAudioMap.length; i++) if (mAudioMap[i] < 0) {mAudioMap[i] = 8; resetIsSaved(false);} //negative entries are replaced by 8
		int[] actAudioMap = mAudioMap;
		if (actAudioMap == null) {
			if (mParent != null) actAudioMap = mParent.getAudioMap();
			else actAudioMap = Constants.DEFAULT_AUDIO_MAP;
		}
		return actAudioMap.clone();
	}
	
	public String getReadingReplacements(){
		String actualReadingReplacements = mReadingReplacements;
		if (actualReadingReplacements == null) {
			if (mParent != null) actualReadingReplacements = mParent.getReadingReplacements();
			else actualReadingReplacements = "";
		}
		return actualReadingReplacements;
	}
	
	public int[] getDisplayMap(){
		int[] actDisplayMap = mDisplayMap;
		if (actDisplayMap == null) {
			if (mParent != null) actDisplayMap = mParent.getDisplayMap();
			else actDisplayMap = Constants.DEFAULT_DISPLAY_MAP;
		}
		return  actDisplayMap.clone();
	}
	
	/**
	 * The first audio map entry below 8, or 8 when there is none.
	 */
	public int getFirstValidAudioField(){
		int[] actualAudioMap = getAudioMap();
		for (int i=0; i<actualAudioMap.length; i++){
			int validAF = actualAudioMap[i];
			if (validAF < 8) return validAF;
		}
		return 8;
	}

	public int getHintField() {
		int realHintField = mHintField;
		if (realHintField == -1) {
			if (mParent != null) realHintField = mParent.getHintField();
			else realHintField = 8;
		}
		return realHintField;
	}
	
	
	public int getHintMode() {
		int realHintMode = mHintMode;
		if (realHintMode == -1) {
			if (mParent != null) realHintMode = mParent.getHintMode();
			else realHintMode = 0;
		}
		return realHintMode;
	}
	
	public int getExtrasField() {
		int realExtrasField = mExtrasField;
		if (realExtrasField == -1) {
			if (mParent != null) realExtrasField = mParent.getExtrasField();
			else realExtrasField = 8;
		}
		return realExtrasField;
	}
	
	public int getExtrasMode() {
		int realExtrasMode = mExtrasMode;
		if (realExtrasMode == -1) {
			if (mParent != null) realExtrasMode = mParent.getExtrasMode();
			else realExtrasMode = 2;
		}
		return realExtrasMode;
	}
	
	public static int constIsInStudy() {return 5;}
	
	public void adaptNextReviewDay() {}
	
	public boolean isStickyFieldsInherited() {
		return false;
	}
	public boolean isWizardTypeInherited() {
		return false;
	}
	public boolean isIsWizOnInherited() {
		return mIsWizOn == null;
	}
	public boolean isDescriptionInherited() {
		return mDescription == null || mDescription.equals("null");
	}
	public boolean isKeywordsInherited() {
		// A null keyword field is first normalized to "" through setKeywords; the root never
		// counts as inheriting.
		if (mKeywords == null) setKeywords("");
		return mKeywords.equals("") && mParent != null;
	}
	public boolean isThemeNameInherited() {
		return mThemeName.equals("");
	}
	
	public boolean isThemeColorInherited() {
		return mThemeColor.equals("");
	}
	
	public boolean isThemeScalingInherited() {
		return mThemeScaling == -1;
	}
	
	public boolean isAnswerModeInherited() {
		return mAnswerMode == -1 && mParent != null;
	}
	
	public boolean isExtraButtonFlagsInherited() {
		return mExtraButtonFlags == -1 && mParent != null;
	}
	public boolean isPrefixInherited() {
		return mPrefix.equals("");
	}
	
	public boolean isLanguage1Inherited() {
		return mLanguage1 == null || mLanguage1.equals("null");
	}
	
	public boolean isLanguage2Inherited() {
		return mLanguage2 == null || mLanguage2.equals("null");
	}
	
	public boolean isLanguage3Inherited() {
		return  mLanguage3 == null || mLanguage3.equals("null");
	}
	public boolean isEnableAutoReadsInherited() {
		return mEnableAutoRead == -1;
	}
	
	public boolean isUseMP3sInherited() {
		return mUseMP3s == null;
	}
	
	public boolean isFieldsToShowInherited() {
		return mNumFieldsToShow < 0;
	}
	
	public boolean isFieldNamesInherited() {
		return mFieldNames == null;
	}
	
	public boolean isFieldStylesInherited() {
		return mFieldStyles == null;
	}
	
	public boolean isSortConfigInherited() {
		return mSortConfig.equals("");
	}

	public boolean isOrderByInherited() {
		return mOrderBy.equals("");
	}
	
	public boolean isImageSizeInherited() {
		return mImageSize.equals("") && mParent != null;
	}
	
	public boolean isDataFolderInherited() {
		return mDataFolder == null && mParent != null;
	}
	
	public boolean isFirstIntervalsInherited(){
		return mFirstIntervals == -1 && mParent != null;
	}
	
	public boolean isDefaultDiffInherited(){
		return mDefaultDiff == -1 && mParent != null;
	}
	
	public boolean isEasyBonusInherited(){
		return mEasyBonus == -1 && mParent != null;
	}
	
	public boolean isIntervalModInherited(){
		return mIntervalMod == -1 && mParent != null;
	}
	
	public boolean isLearningLevelInherited(){
		return mLearningLevel == -1 && mParent != null;
	
	}
	
	public boolean isPlayStepsInherited() {
		return mPlaySteps == null;
	}
	
	public boolean isCommitOrderInherited() {
		return mCommitOrder == -1 && mParent != null;
	}
	
	public boolean isAudioMapInherited() {
		return mAudioMap == null && mParent != null;
	}
	
	public boolean isReadingReplacementsInherited() {
		return mReadingReplacements == null && mParent != null;
	}
	
	public boolean isHintFieldInherited() {
		return mHintField == -1 && mParent != null;
	}
	
	public boolean isHintModeInherited() {
		return mHintMode == -1 && mParent != null;
	}
	
	public boolean isExtrasFieldInherited() {
		return mExtrasField == -1 && mParent != null;
	}
	
	public boolean isExtrasModeInherited() {
		return mExtrasMode == -1 && mParent != null;
	}
	
	// throws the given throwable unchecked, without declaring it
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

;
}
