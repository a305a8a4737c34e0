package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;
import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import android.util.SparseLongArray;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import android.database.DatabaseUtils;
import java.util.regex.Matcher;
import java.io.IOException;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.Spannable;
import android.util.Log;
import android.graphics.Bitmap;
import java.io.FileOutputStream;

/**
 * Root of the stack tree. The constructor makes the instance its own mTopNode, and new nodes
 * created here get mTopNode or this as their top, so the tree points back to this object; the
 * methods work on the child nodes in mNodes, the FlashCards rows and the Bond rows through the
 * shared mDatabase.
 */
public class CardTopNode extends CardNode {
	/**
	 * Name of the stack that fixCardsInTopLevel and recoverCards move stray cards into; both write
	 * the same name as a literal, so changing this constant alone does not change where they put
	 * cards.
	 */
	public static final String ORPHANDED_CARDS = "OrphanedCards";

	/**
	 * calcProgressStats uses the same number 5000 literally for its step and distance values once
	 * the top smiley or the game point limit is reached, so a display comparing against these
	 * constants can tell that no further step exists.
	 */
	public static final int MAX_GAME_POINTS_FOR_SMILEY_STEP = 5000;
	public static final int MAX_CARDS_FOR_SMILEY_STEP = 5000;
	/**
	 * calcProgressStats divides trackingValues[21] by the literal 8 in the same way: the quotient
	 * adds to the cards seen, the remainder is kept as mProgressCardsToSmileyRem.
	 */
	public static final int CARD_SUBSTEPS_DIVIDER = 8;
	/**
	 * Matches the cap in calcProgressStats, which returns today's game points limited with
	 * Math.min(points, 36).
	 */
	public static final int MAX_METER_POINTS = 36;
	public static final int OS_CARDS = 1;
	public static final int OS_DAYS = 0;
  // static context used for generating link icons
  public static Context mContext;
	public static boolean sAskForEmail;
	public static String sEmailSubject = "";
    /**
     * Reset at the start of every export and every import, together with the two result texts.
     */
    public static boolean sExceptionHappened = false;
	public static String sTransactionPostMessage = "";

	// =================================================================================================================
	// **************** C l a s s V a r i a b l e s ***************************************************************************
	
	public  static String sTransactionResult = "";
    /**
     * Set to false at the start of an import and to true only when a file of length 0 stops the
     * import early.
     */
    public static boolean sTransactionResultComplete = false;
	/**
	 * Cleared together with sTransactionResult by export and import.
	 */
	public static CharSequence sTransactionCharSeqResult = "";

  /** This map is being used for remembering, for which words we had already generated link icon files. */
  public static HashMap<String, Boolean> mLinkMap = new HashMap<String, Boolean>();
	public static String sServiceCardIdxs = "";
	// Statistics of the last search
	public static int[] sSimilarCardsStats = new int[5];
	/**
	 * Filled by findSimilarCards with the number of cards per level; four entries because two of
	 * the six similarity levels are dropped before the counting, leaving all fields, Field1 and
	 * Field2 together, Field2, and the tokens of Field2.
	 */
	public static int[] nSimilarCards = new int[4];  // Number of similar cards per remaining level
	
	/**
	 * Card id to the lowest similarity level that holds it, set by findSimilarCards. selectFilter
	 * unboxes its values for every id of a group, so it must contain each id it is asked about;
	 * combineCards removes ids of cards it merges.
	 */
	public static HashMap<Integer,Integer> sIdxLevelMap  = null;
	/**
	 * findSimilarCards keeps at most 20 tokens here, each seen more than four times, ordered by
	 * falling frequency; both this array and sMostFrequency become null when no token qualifies.
	 */
	public static String[] sMostFrequentBlocks = null;  // The most frequent tokens (from the last search)
	public static int[] sMostFrequency = null;  // Frequency of tokens in sMostFrequentBlocks (from the last search)
    /**
     * Row ids of the cards found by the last getLinkedText call, in the order they were read,
     * including cards that the display filters later hid.
     */
    public String[] mLinkCardIdxs;

  /** Comma separated list of the indexes of the linked cards, as found by getLinkedCardIdxList */
  public String mLinkCardText;
	public String[] mSntEntries;
	public String[] mSntFullPaths;
   /**
    * Newline-separated list of stacks that lost cards during the repair passes. Those passes call
    * contains on it before appending "\n" plus the stack name, so it has to hold a string before
    * they run; each name is added only once.
    */
   public        String              mStacksWithDeletedCards;
	public StringBuilder sbSntEntries;
	public StringBuilder sbSntFullPaths;

	final String TAG = "CardTopNode";
    /**
     * Set to true after a transaction of this class has been marked successful; the methods here
     * only ever set it to true.
     */
    public boolean transactionFinished = false;

	/**
	 * When true, saveToNodeDatabase deletes every NodeTable row and writes the whole tree anew;
	 * when only anythingUnsaved is true the existing rows are passed on by _id for updating. Both
	 * start true so the first save writes everything.
	 */
	public boolean nodeStructureChanged = true;
	/**
	 * Dirty flag for node values; saveToNodeDatabase returns at once when this and
	 * nodeStructureChanged are both false.
	 */
	public boolean anythingUnsaved = true;
	/**
	 * Raised only around the invalidateNumbers(256, -1) call in the error paths of updateStackList
	 * and recountAllNodes, then lowered again.
	 */
	public boolean mInvalidateThorough = false;
	public String mAttachToErrorLog = "";
	/**
	 * Where clause of the last calcAllStats call; an empty string means all cards. It stays set
	 * after the call.
	 */
	public String mStatFilter = "";

	/**
	 * Cache from a path string to its node for getNodeFastSub and getNodeFastDb. A path without a
	 * node is cached as null and keeps returning null until clearNodeMap replaces the map, which
	 * is why import and calcAllStats clear it first.
	 */
	public HashMap<String, CardNode> mNodeMap = new HashMap<>(100);
	private int mTodaysProgressSmiley = 0;

	/**
	 * Per-day history arrays of the progress view, indexed like Constants.HB_DAY_NEG_FEW; they are
	 * allocated by the first calcProgressStats run that has useDemoData set while they are still
	 * null.
	 */
	public int[] mProgressSmileys = null;
	public int[] mProgressHalos = null;
	public boolean[] mProgressHasGrace = null;
	/**
	 * Whether yesterday fell below smiley 2 in a way that today's reviews can still excuse; null
	 * until calcProgressStats has looked at the history.
	 */
	public Boolean mProgressYesterdayCanHaveGrace = null;
	/**
	 * Per day, one letter per award kind: up to seven "b", then up to seven "s", then up to three
	 * "g", built from trackingValues 12 to 14 in calcProgressStats.
	 */
	public String[] mProgressAwards = null;
	public int[] mProgressBonusEarned = null;
	public int[] mProgressCardsSeen = null;
	/**
	 * Expected cards for today (index 0) and the following 14 days, filled by calcProgressStats
	 * when useDemoData is set; index 0 is capped at 160.
	 */
	public int[] mProgressCardsSoon = null;
	/**
	 * The mProgress values from here to mProgressDaysToHalo describe today and are reset to -1 or
	 * 0 at the start of each calcProgressStats call; -1 means not computed.
	 */
	public int mProgressCardsToSmiley = -1;
	public int mProgressCardsToSmileyRem = 0;
	public int mProgressSmiley = -1;
	public int mProgressCardsForSmileyStep = -1;
	public int mProgressGamePointsForSmileyStep = -1;
	public int mProgressGamePointsToSmiley = -1;
	public boolean mProgressTodayIsBonusDay = false;
	public int mProgressDaysToHalo = -1;
	/**
	 * Smallest day offset relative to today met among the tracking rows; a full calcProgressStats
	 * run starts it at 0 and the halo loop skips history slots older than it.
	 */
	public int mProgressMinDay;
	/**
	 * Starts at 20, above any smiley, so the first smiley of the days -5 to -1 always lowers it;
	 * mProgressMaxSmiley starts at 0 for the same reason.
	 */
	public int mProgressMinSmiley = 20;
	public int mProgressMaxSmiley = 0;
	public int mWidthDivider = 1;

	public boolean mSearchTextIsValid = false;

	public CardNode mNodeToUpdate = null;
	public ArrayList<String[]> mStacksToRename = null;

	/**
	 * Timing helper; readFromNodeDatabase and recountAllNodes reset it with their own name.
	 */
	public Profiler profiler = new Profiler(TAG, "", true);

	/**
	 * Every pattern starts with "|" so any selection of them can be concatenated; removeHtml
	 * strips the first character before compiling. With the p and b patterns chosen the text is
	 * "|<p.*?>|</p>|<b>|</b>", compiled as "(<p.*?>|</p>|<b>|</b>)". The lazy ".*?" stops each
	 * opening tag at its first ">".
	 */
	private String P_PATTERN = "|<p.*?>|</p>";
	private String DIV_PATTERN = "|<div.*?>|</div>";
	private String SPAN_PATTERN = "|<span.*?>|</span>";
	private String FONT_PATTERN = "|<font.*?>|</font>";
	private String B_PATTERN = "|<b>|</b>";
	private String U_PATTERN = "|<u>|</u>";
	private String I_PATTERN = "|<i>|</i>";
	private String MARK_PATTERN = "|<mark>|</mark>";
	private String EM_PATTERN = "|<em>|</em>";

	/**
	 * Each entry is "regex|replacement", split on "|" by convertHtml; the array index equals the
	 * index of the matching check box in its recChecked argument. Line breaks come first, then
	 * spaces, then entities, with "&amp;" after "&gt;" and "&lt;": "&amp;lt;" therefore becomes
	 * "&lt;" and not "<".
	 */
	private String[] convertPatterns = new String[]{
			"<br\\/?>|\n", "&lt;br\\/?&gt;|\n",
			"&#10;|\n", "&#13;|\n",
			"&nbsp;|\u00a0", "&#160;|\u00a0",
			// escaping must be undone in reverse order
			"&gt;|>", "&lt;|<", "&amp;|&", "&quot;|\"", "&apos;|'",
	};

	/**
	 * Every ending carries a trailing space; revertToLinks appends a space to each field, so a
	 * file name at the very end of a field still matches.
	 */
	String[] endings = {".png ", ".jpg ", ".jpeg ", ".gif ", ".bmp ", ".svg ", ".wav ", ".mp3 ", ".ogg ", ".mov ", ".mp4 ", ".avi "};

	/**
	 * Used by getNodeFast(itemPath, itemHeapId) with index itemHeapId - 1. Each group stops before
	 * a slash or the end. replaceAll keeps the text outside the match, so entry 0 turns
	 * "Database/Lang/Verbs" into "Lang/Verbs".
	 */
	Pattern[] PATTERN_ITEM_PATH = new Pattern[] {
			Pattern.compile("Database\\/([^\\/]+?)(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,1})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,2})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,3})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,4})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,5})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,6})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,7})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,8})(?=$|\\/)"),
			Pattern.compile("DatabaseDatabase\\/([^\\/]+?(?:\\/[^\\/]+?){0,9})(?=$|\\/)"),
	};

	private final int KNOWLEDGE_FULL_SCALE_BITS = 15;
	/**
	 * 1 << 15 = 32768, the fixed-point value of a fully known card in incHistKnowledge.
	 */
	private final int KNOWLEDGE_FULL_SCALE = 1 << KNOWLEDGE_FULL_SCALE_BITS; // 15 bits = 32768
	/**
	 * 15 - 8 = 7, so a full 32768 shifted right by 7 adds 256 to a bin.
	 */
	private final int KNOWLEDGE_SHIFT = KNOWLEDGE_FULL_SCALE_BITS - 8;
	/**
	 * 32768 / 732 = 44 in integer division, and 0.9 to the power 44 is about 0.0097, so after 44
	 * forget intervals less than 1 % is left; incHistKnowledge stops its extrapolation there.
	 */
	private final int KNOWLEDGE_RANGE_MULT_1_PERCENT = KNOWLEDGE_FULL_SCALE / 732;
	/**
	 * 0.9 to the power 22 is about 0.098, near 10 % left after 22 intervals.
	 */
	private final int KNOWLEDGE_RANGE_MULT_10_PERCENT = 22;
	/**
	 * 32768 / 3268 = 10, and 0.9 to the power 10 is about 0.35, near 37 % left.
	 */
	private final int KNOWLEDGE_RANGE_MULT_37_PERCENT = KNOWLEDGE_FULL_SCALE / 3268;

	/**
	 * incHistKnowledge stops at the first bin whose day, relative to today, is past 665.
	 */
	private final int DAY_MAX_EXTRAPOLATE = 665;
	/**
	 * Share of knowledge left after one forget interval without a review: 0.9 after one interval,
	 * 0.81 after two, 0.73 after three.
	 */
	private final double RETENTION_AFTER_INTERVAL = 0.9;

	public CardTopNode(CardDatabase database, CardNode fiboNode, String cardName, Boolean isChildOfTopNode) {
		// Set before initNode so the node being initialised is already its own top node.
		mTopNode = this;
		initNode( database, this, fiboNode, cardName, true, isChildOfTopNode);

		// Only the root at level 0 gets the tab-separated default configuration; it holds the same
		// values that validateTopNodeConfig fills in one by one (theme, scaling 100, mapping, 4
		// fields shown, eight field names, sort config, order by).
		if( mNodeLevel==0 ) {
			// default configuration of the top node
			initNode("DefaultTheme\t\t100\tBasic 1»2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\t" +
					"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC");
		}
		// Set after initNode, so it overrides whatever answer mode the configuration applied.
		mAnswerMode = 0;
	}

	/**
	 * Brings the root configuration to a usable state after reading NodeTable: fields still at
	 * their unset markers (-1, empty string or null) get defaults, while the lines right below
	 * reset features, languages, MP3 use and the wizard on every call.
	 */
	public void validateTopNodeConfig() {
		if( mThemeName.isEmpty() ) setThemeName("DefaultTheme");
		if( mThemeScaling==-1 ) setThemeScaling(100);
		if( mMappingName.isEmpty() ) setMappingName("Basic 1»2");
		mIsWizOn = true;
		setFeatures("");
		setLanguage1("");
		setLanguage2("");
		setLanguage3("");
		setUseMP3s( new int[]{0,0,0} );
		setWizMod(0,true);

		// From here each setter runs only when the value still holds its unset marker, so values
		// loaded from NodeTable survive.
		if( mNumFieldsToShow==-1 ) setFieldsToShow(4);
		if( mFieldNames==null ) setFieldNames(Constants.DEFAULT_FIELD_NAMES.clone());
		if( mFieldStyles==null ) setFieldStyles(Constants.EMPTY_FIELDS.clone()); // EMPTY FIELD LIST
		if( mSortConfig.isEmpty() ) setSortConfig("ASC=Field1;NONE=Field2");
		if( mOrderBy.isEmpty() ) setOrderBy( "Field1 COLLATE NOCASE ASC" );
		if( mPrefix.isEmpty() ) setPrefix( "/&/" );
		if( mAuto!=0 ) setAuto(0);
		// Both an empty size and the value "95%" are replaced by width="50%".
		if( mImageSize.isEmpty() || mImageSize.equals("95%") )
			setImageSize("width=\"50%\"");
		if( mAudioMap==null ) setAudioMap(Constants.DEFAULT_AUDIO_MAP);
		if( mHintField==-1 ) setHintField(8);
		if( mStickyFields==null ) setStickyFields( Constants.EMPTY_FIELDS.clone() ); // EMPTY FIELD LIST
		if( mDataFolder==null || mDataFolder.isEmpty() ) setDataFolder( "/Files" );
		if( mFirstIntervals==-1 ) setFirstIntervals(6);
		if( mEasyBonus==-1 ) setEasyBonus(105);
		if( mDefaultDiff==-1 ) setDefaultDiff(40);
		if( mIntervalMod==-1 ) setIntervalMod(100);
		if( mIntervalMod==-1 ) setIntervalMod(0);
	}

	/**
	 * The preferences file is private and named after the package plus "_node_prefs", so each
	 * installed package keeps its own node settings.
	 */
	public static final SharedPreferences getNodePrefs( ContextWrapper cw ) {
		return cw.getSharedPreferences( cw.getPackageName() + "_node_prefs", Context.MODE_PRIVATE );
	}

	/**
	 * Reads the tree from NodeTable ordered by _id and then validates the root configuration. With
	 * an empty table the current children stay, validateTopNodeConfig still runs and the method
	 * returns true; the columns are handed on in the order Field1, Field3, Field2.
	 */
	public boolean readFromNodeDatabase() {
		profiler.reset(TAG,"readFromNodeDatabase");
		boolean ok = true;
		SQLiteDatabase readableDatabase = mDatabase.getWritableDatabase();
		String[] columns = {"Field1", "Field3", "Field2"};
		Cursor cursor = readableDatabase.query("NodeTable", columns, "",
				null, null, null, "_id ASC");
		// The children are cleared only once at least one row exists, so a failed or empty read
		// does not empty the tree.
		if( cursor.moveToNext() ) {
			mNodes.clear(); // begin with fresh array
			ok = readFromNodeDatabase(cursor);
		}
		validateTopNodeConfig();
		cursor.close();

		// The tree now matches the table, so neither dirty flag is left set.
		nodeStructureChanged = false;
		anythingUnsaved = false;
		return ok;
	}

	/**
	 * Writes the tree into NodeTable inside one transaction; calledFrom only names the caller. A
	 * structure change deletes all rows and writes every node again; otherwise the existing rows
	 * are updated in _id order.
	 */
	public void saveToNodeDatabase(String calledFrom) {
		SQLiteDatabase writableDatabase = mDatabase.getWritableDatabase(); // must be writable
		// Returns before any transaction when nothing is dirty; recountAllNodes,
		// compareNodeWithDatabase and the split methods rely on this to call it freely.
		if( !anythingUnsaved && !nodeStructureChanged ) return;
		Cursor cursor = null;
		writableDatabase.beginTransaction();
		try {
			// If the writing overload raises nodeStructureChanged again, the table is wiped and
			// written once more inside the same transaction, until a pass leaves the flag false.
			do {
				if( nodeStructureChanged ) {
					// the node structure changed, so all existing rows are rewritten
					writableDatabase.delete("NodeTable", null, null );
					nodeStructureChanged = false;
					if( cursor!=null ) {
						cursor.close();
						cursor = null;
					}
				}
				else {
					// The overload receives the existing row ids in ascending order for updating;
					// after a delete it receives null instead.
					cursor = writableDatabase.query("NodeTable", new String[]{"_id"}, "", null,
							null, null, "_id ASC");
				}
				saveToNodeDatabase(writableDatabase, cursor);
			} while( nodeStructureChanged );
			writableDatabase.setTransactionSuccessful();
		}
		catch( Exception ey ) {
			Tools.handleException( ey );
		}
		finally {
			// The transaction is ended in every case; without setTransactionSuccessful the writes
			// are rolled back.
			writableDatabase.endTransaction();
			if( cursor!=null ) {
				cursor.close();
			}
		}
		anythingUnsaved = false;
	}

	/**
	 * Drops all children, applies the default root configuration and saves at once.
	 */
	public void clearNodes() {
		mNodes.clear(); // begin with new array
		// The dirty flags are only raised when mIsChildOfTopNode is set; otherwise the save right
		// after returns without writing.
		anythingUnsaved |= mIsChildOfTopNode;
		nodeStructureChanged |= mIsChildOfTopNode;
		initNode("DefaultTheme\t\t100\tBasic 1»2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\t" +
				"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC");
		saveToNodeDatabase("clearNodes");
	}

	/**
	 * The context is stored in a static field, so the last call wins for every instance and for
	 * the static helpers that use mContext.
	 */
	public void setContext( Context context ) {
		mContext = context;
	}

	// counts the cards of the top node and of all child nodes for the stacks menu, publishing progress
	public void updateStackList( AsyncTaskEx<Context, Integer, String> caller ) {
		// Computes any unknown card counts of the root and of each child for the stacks list,
		// inside one transaction, publishing progress as it goes.
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		// Returns at once when the handle is already in a transaction or locked by this thread, so
		// the counting never nests inside another operation's transaction.
		if( readableDatabase.inTransaction() || readableDatabase.isDbLockedByCurrentThread() ) return;
		readableDatabase.beginTransaction();
		try {
			int nNodes = getnNodes();
			int maxStates = 7;
			// Seven counts per node plus seven for the root. With 3 children nProzentMulti is 28,
			// so the root's steps publish 0, 3, 7, 10 and so on up to 99 for the last child count.
			int nProzentMulti = nNodes * maxStates + 7;
			try {
				// -2 marks a count that is not known yet, so the root only computes the counts
				// that are missing before the children.
				if( nCommitted ==-2 ) getnCommitted(null);
				caller.doPublishProgress(0*99/nProzentMulti);
				if( nSuspended ==-2 ) getnSuspended(null);
				caller.doPublishProgress(1*99/nProzentMulti);
				if( nToReview ==-2 ) getnToReview(null);
				caller.doPublishProgress(2*99/nProzentMulti);
				if( nToStudy ==-2 ) getnToStudy(null);
				caller.doPublishProgress(3*99/nProzentMulti);
				if( nDelayed ==-2 ) getnDelayed(null);
				caller.doPublishProgress(4*99/nProzentMulti);
				if( nToAwake ==-2 ) getnToAwake(null);
				caller.doPublishProgress(5*99/nProzentMulti);
				if( nTotal ==-2 ) getnTotal(null);
				caller.doPublishProgress(6*99/nProzentMulti);
				int nProzentCounter = maxStates;
				// For each child all seven getters run in a fixed order, with one progress step
				// after each.
				for( CardNode node : mNodes ) {
					for( int i=0; i<maxStates; i++ ) {
						switch( i ){
							case 0:
								node.getnCommitted(null);
								break;
							case 1:
								node.getnSuspended(null);
								break;
							case 2:
								node.getnToReview(null);
								break;
							case 3:
								node.getnToStudy(null);
								break;
							case 4:
								node.getnDelayed(null);
								break;
							case 5:
								node.getnToAwake(null);
								break;
							case 6:
								node.getnTotal(null);
						}
						caller.doPublishProgress(nProzentCounter*99/nProzentMulti );
						nProzentCounter++;
					}
				}
				// After the children the root's seven counts are queried once more.
				getnCommitted(null);
				getnSuspended(null);
				getnToReview(null);
				getnToStudy(null);
				getnDelayed(null);
				getnToAwake(null);
				getnTotal(null);
			}
			catch( SQLException ex ) {
				Tools.handleException( ex );
			}
			catch( Exception ex ) {
				// On any error other than an SQLException the numbers are invalidated thoroughly,
				// recoverCards rebuilds missing nodes and moves stray cards, and progress jumps to
				// 60.
				mInvalidateThorough = true;
				invalidateNumbers( 256, -1);
				mInvalidateThorough = false;
				recoverCards( null, caller );
				caller.doPublishProgress(60);
				Tools.handleException( ex );
			}
			// The transaction is committed even after a handled exception in the inner block.
			readableDatabase.setTransactionSuccessful();
		}
		catch( SQLException ex ) {
			// Only an SQLException raised outside the inner block reaches this handler; it
			// replaces the result text.
			sTransactionResult ="Error in updateStackList: "+ex.getMessage();
		}
		finally {
			readableDatabase.endTransaction();
		}
	}

	// recounts the numbers of all nodes and reports the ones that were not up to date
	public void recountAllNodes( boolean debug, AsyncTaskEx<Context, Integer, String> caller ) {
		// Recounts every number of the root, passing a builder into each getter that collects the
		// counts that differed from the stored ones, then reports all differences as one message
		// in sTransactionResult.
		try {
			profiler.reset(TAG,"recountAllNodes");
			long startTime = SystemClock.elapsedRealtime();
			StringBuilder errorMessageAboutWrongNumbers = new StringBuilder();
			// Runs before the transaction; it compares NodeTable with the tree and saves the tree.
			StringBuilder errorMessageAboutKnowledgeMap = compareNodeWithDatabase();
			StringBuilder errorMessageIsTopNodeChild = new StringBuilder();
			SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
			readableDatabase.beginTransaction();
			try {
				getnTotal(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(9);
				getnToStudy(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(19);
				getnDelayed(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(29);
				getnToAwake(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(39);
				getnToReview(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(49);
				getnCommitted(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(59);
				getnSuspended(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(69);
				// Two progress steps follow each other here with no work between them.
				caller.doPublishProgress(79);
				getCombinedLL(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(89);
				// Collects nodes that are not children of the top node into the third message.
				testOnIsTopNodeChild( errorMessageIsTopNodeChild );
				caller.doPublishProgress(99);
				readableDatabase.setTransactionSuccessful();
			}
			catch( SQLException ex ) {
				Tools.handleException( ex );
			}
			catch( Exception ex ) {
				mInvalidateThorough = true;
				invalidateNumbers( 256, -1);
				mInvalidateThorough = false;
				recoverCards( null, caller );
				caller.doPublishProgress(60);
				Tools.handleException( ex );
			}
			finally {
				readableDatabase.endTransaction();
			}
			// Awards are recalculated after the counts; the structure counts as unchanged but
			// anythingUnsaved is raised so the save below updates the existing rows with the new
			// numbers.
			calcAwards(null);
			nodeStructureChanged = false;
			anythingUnsaved = true;
			String errorMessage = "";
			String wrongNumbers = errorMessageAboutWrongNumbers.toString();
			String knowledgeMap = errorMessageAboutKnowledgeMap.toString();
			String notChildren = errorMessageIsTopNodeChild.toString();
			// With no difference the message stays empty unless debug is set, then it is the "all
			// numbers correct" string.
			if( wrongNumbers.isEmpty() && knowledgeMap.isEmpty() && notChildren.isEmpty() ) {
				if( debug ) errorMessage = AsyncTaskEx.mActivity.getString(R.string.info_all_numbers_correct);
			}
			else {
				if( !wrongNumbers.isEmpty() ) errorMessage = "Error: numbers not up to date: " + wrongNumbers;
				if( !knowledgeMap.isEmpty() ) errorMessage += "\nKnowledge map: " + knowledgeMap;
				if( !notChildren.isEmpty() ) errorMessage += "\nNodes not children: " + notChildren;
			}
			// The duration in ms is added only when there is a message to show.
			if( !errorMessage.isEmpty() ) {
				long endTime = SystemClock.elapsedRealtime();
				errorMessage += String.format("\nDuration %d ms", (endTime-startTime));
			}
			saveToNodeDatabase("recountAllNodes");
			CardTopNode.sTransactionResult = errorMessage;
		}
		catch( SQLException ex ) {
			Tools.handleException( ex );
		}
	}

	/**
	 * Keeps only the bookmarks whose name appears in column 0 of the cursor. For the list "a,b,c"
	 * and rows a and c the stored list becomes "a,c".
	 */
	public void checkIfBookmarkedCardsExist( Cursor cursor ) {
		String[] nameFields = Settings.sBookmarkedList.split(",");
		boolean[] cardFound = new boolean[ nameFields.length ];
		// Moving to position -1 first makes the loop start at the first row whatever the cursor's
		// earlier position.
		for( cursor.moveToPosition(-1); cursor.moveToNext(); ) {
			String item = cursor.getString(0);
			int index;
			if( ( index = Tools.findInStrings(nameFields,item) ) >= 0 ) cardFound[index] = true;
		}
		for( int i= nameFields.length-1; i>=0; i-- )
			if( !cardFound[i] ) nameFields[i] = null; // drop bookmarks whose card no longer exists
		Settings.setBookmarkedList( Tools.concatStringsRemoveNulls(nameFields,",") );
	}

	/**
	 * Compares the tree with NodeTable only when the table has rows, collecting differences in the
	 * returned builder, then saves the tree.
	 */
	public StringBuilder compareNodeWithDatabase() {
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		Cursor cursor = readableDatabase.query("NodeTable", new String[]{"Field1", "Field3"}, "",
				null, null, null, "_id ASC");
		StringBuilder errorMessage = new StringBuilder();
		if( cursor.moveToNext() ) {
			compareNodeWithDatabase( cursor, errorMessage );
		}
		cursor.close();
		saveToNodeDatabase("compareNodeWithDatabase");
		return errorMessage;
	}

	// returns { days overdue of the oldest overdue card, number of overdue cards }
	public int[] getOverdueStats() {
		int[] returnValue = {};
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		try {
			String[] columns = { "DayNextReview" };
			cursor = readableDatabase.query( "FlashCards", columns,
					"DayNextReview > 0 AND DayNextReview<"+CardDatabase.getTodayAsDay(),
					null, null, null, "DayNextReview ASC");
			returnValue = new int[]{0,0};
			returnValue[1] = cursor.getCount();
			if( returnValue[1] > 0 ) {
				cursor.moveToFirst();
				returnValue[0] = CardDatabase.getTodayAsDay() - cursor.getInt(0);
			}
		}
		catch( Exception ey ) {
			Tools.handleException( ey );
		}
		finally {
			if( cursor != null )
				cursor.close();
		}
		return returnValue;
	}
	
	/**
	 * Gives the overdue cards new review days, nCards per day from today on, starting with the
	 * shortest current interval; returns the number of overdue cards. With nCards 3 and 7 cards,
	 * three get today, three tomorrow and one the day after; with nCards 1 or less every card gets
	 * its own day.
	 */
	public int spreadOverdue(int unused, int nCards, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		SQLiteDatabase myDbRd = mDatabase.getReadableDatabase();
		Cursor cursor = null;
		int oldDue = 0;
		try {
	        String[] dbFields = new String[1];
	        dbFields[0] = "_id";
			// Ordering by CurrInt ascending puts short intervals on the earliest new days.
			cursor = myDbRd.query("FlashCards", dbFields, "DayNextReview > 0 AND DayNextReview<" + CardDatabase.getTodayAsDay(), null, null, null, "CurrInt ASC");
	        
	        oldDue = cursor.getCount();
	        int today = CardDatabase.getTodayAsDay();
	        ContentValues values = new ContentValues();
	        int counter = 0, c = 0;

	        while (cursor.moveToNext()) {
	            int cardId = cursor.getInt(0);
				values.put("DayNextReview", today);
				myDbRd.update("FlashCards", values, "_id = "+cardId, null);
				
				// find new day
				if (++c >= nCards) {
	                c = 0;
	                today++;
	            } 				
					
	            // Progress is published for every fifth card as a share of 99.
	            if ((counter++ % 5 == 0) &&(asyncTaskExResult!=null)) 
	            	asyncTaskExResult.doPublishProgress(counter*99/oldDue);
	        }
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		return oldDue;
	}
	
    /**
     * Writes the cards of sourceNode to a file in the format picked by exportType and returns the
     * number of cards written, 0 when storage is not available or the format is unknown. The
     * filter settings are handed to FileIo through its static fields sLookExact, sFilter and, for
     * the tab formats, sSelectionMode.
     */
    public int exportCardsToFile(Context context, String filePath, String filename, CardNode sourceNode, int selectionMode, boolean lookExact, String filterWhereClause, int exportType, boolean exportAutoColImg, boolean exportAutoColSnd, boolean exportAutoColTtsField, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		Tools.logProg("exportCardsToFile: "+filePath+"/"+filename);
        sTransactionResult = "";
        sTransactionCharSeqResult = "";
        sExceptionHappened = false;
        FileIo.sLookExact = lookExact;
        FileIo.sFilter = filterWhereClause;
        int cardCount = 0;
        // The extension of the format is appended only when the name does not already end with it:
        // for extension "ext" the name "deck" becomes "deck.ext", while "deck.ext" stays as it is.
        String filenameFull = filePath + "/" + (filename.endsWith("." + Constants.FILETYPE_EXTENSIONS[exportType]) ? filename : filename + "." + Constants.FILETYPE_EXTENSIONS[exportType]);
       	if (FileIo.getSdState(Tools.getActivity(context), false)) {
       		try {
       			// The numbers pick the export routine; only the three tab formats (23, 31, 42) use
       			// the selection mode, and 42 differs from 31 only in its ascii flag.
       			switch (exportType) {
	       			case 1: //Memorion
	       				cardCount = FileIo.exportCardsToMemorion(filenameFull);
	       				break;
	       			case 23: //MemTab
	        			FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTab(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, asyncTaskExResult); 
	       				break;
	       			case 29: //Excel
	       				cardCount = FileIo.exportCardsToExcel(filenameFull, sourceNode.getFullName(), asyncTaskExResult);
	       				break;
	       			case 31: //MemTabEx
	       				FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTabEx(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, false, asyncTaskExResult); 
	       				break;
					case 42: //MemTabEx, ascii
	       				FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTabEx(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, true, asyncTaskExResult); 
	       				break;
					case 18: //text file formats
					case 19:
					case 20:
					case 21:
						cardCount = FileIo.exportCardsToTextfile(filenameFull, sourceNode.getFullName(), asyncTaskExResult);
						break;
	       			case 32: //MemorionEx
	       				cardCount = FileIo.exportCardsToMemorionEx(filenameFull, asyncTaskExResult);
	       				break;
	       			default:
	       				sTransactionResult = "Bug: Unknown Exportformat";
       			}
       			if (!filenameFull.startsWith("LOCAL_STORAGE") && !filenameFull.startsWith("drive://") && !filenameFull.startsWith("email://")) {
       				// check for an empty result file
	    	    	if ((new File(filenameFull)).length() == 0 && sTransactionResult.length() == 0)
	    	    		sTransactionResult = "Writing error: resulting file has the size 0!\n" +
							"Available memory would be: " + FileIo.getAvailableInternalMemorySize() + "\n\n" +
							"This could happen, if Memorion is installed on the SD card, please move it back to the internal storage.";
       			}
	        } catch (Exception e) {
	        	Tools.handleException(e);
	        }
        } else
        	sTransactionResult += context.getString(R.string.err_sd_card_not_accessible);
		return cardCount;
    }

    /**
     * Imports a file or stream into the stack named destNodeFullName and returns the imported
     * node, or null when the file name has no extension, the file is empty, or the import fails.
     * The numbers of the destination stack are invalidated before and after, and the selection of
     * tree and database is cleared first.
     */
    public CardNode importCardsFromFile(Context context, InputStream is, String directory, String sourceFilename, String destNodeFullName, int importType, boolean[] sel, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		Tools.logProg("importCardsFromFile: " +directory+"/"+sourceFilename);
        CardNode importedNode = null;
        String extensionlessFilename = "";
        
        if (sourceFilename != null) {
            int fileExtensionStartIdx = sourceFilename.lastIndexOf(".");
            // A dot at index 0 or no dot at all rejects the name before anything is changed.
            if (fileExtensionStartIdx < 1)
                return null; //no extension at all, not a legal import filename
            // The base name lies between the last "/" before the dot and the dot: "dir/My
            // Deck.csv" gives "My Deck".
            int localFilenameStartIdx = sourceFilename.lastIndexOf("/", fileExtensionStartIdx)+1;
            extensionlessFilename = sourceFilename.substring(localFilenameStartIdx, fileExtensionStartIdx).trim();
            
        }
        
        // The -1 limit keeps empty trailing parts of the path.
        String[] destNodeNames = destNodeFullName.split("/", -1);
    	CardNode destNode = getNode(destNodeNames);
    	destNode.invalidateNumbers(256, -1);
        sTransactionResultComplete = false;
    	sTransactionResult = "";
        sTransactionCharSeqResult = "";
    	sExceptionHappened = false; 
    	//deselect all Cards
    	clearSelection(true);
        mDatabase.clearSelection();

    	if (FileIo.getSdState(Tools.getActivity(context), true)) {
	        String fullFileName = directory + "/" + sourceFilename;
	        // check for 0 size file
	        if ((is == null) && (!directory.equals("LOCAL_STORAGE")) && ((new File(fullFileName)).length() == 0)) {
	        	sTransactionResult += "File has the length 0 kB and cannot be loaded.";
		        sTransactionResultComplete = true;
	        	return null;
	        }
	        			
		    try {
	            switch (importType) {
	            	case 4: //Anki
        				// Type 4 is refused with a message when the app runs from the SD card.
        				if (FileIo.isInstalledOnSDCard(context)) 
	            			sTransactionResult += "\n"+context.getString(R.string.no_anki_import_when_installed_on_sd)+"\n";
        				else 
        					importedNode = FileIo.importCardsFromAnki(is, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult); 
	            		break;
					case 15: //MemorionPalm
						importedNode = FileIo.importCardsFromPalmOS(fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
						break;
					case 18: //text file
						importedNode = FileIo.importCardsFromTextfile(context, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
						break;
	            	case 23: //MemTab
	            		importedNode = FileIo.importCardsFromMemTab(is, fullFileName, destNodeFullName, sel, asyncTaskExResult);
	            		break;
	            	case 27: //Office
	            		importedNode = FileIo.importCardsFromOffice(context, is, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
	            		break;
	            	case 31: //MemTabEx
	            		importedNode = FileIo.importCardsFromMemTabEx(is, fullFileName, destNodeFullName, sel, false, asyncTaskExResult);
	            		break;
	            	case 42: //MemTabEx, ascii
	            		importedNode = FileIo.importCardsFromMemTabEx(is, fullFileName, destNodeFullName, sel, true, asyncTaskExResult);
	            		break;
					default:
						sTransactionResult = "Bug: Unknown Importformat";
	            }
	            // Any result text records the path in _ItemListPage.sCrashingFilePath, appended
	            // after a "|".
	            if (sTransactionResult.length() > 0)
	                _ItemListPage.sCrashingFilePath += "|"+fullFileName;
		    } catch (Exception e) {
		    	Tools.handleException(e);
		    }
       	} else {
	        sTransactionResult+=context.getString(R.string.err_sd_card_not_accessible)+"\n";
		}
    	// Recounts after the import; the node map is cleared because it may still hold null for
    	// paths the import has just created.
    	destNode.invalidateNumbers(256, -2, 1, "");
        nodeStructureChanged |= mIsChildOfTopNode;
        anythingUnsaved |= mIsChildOfTopNode;
    	clearNodeMap();
        return importedNode;    
	}
	
	/**
	 * Capacity is twice the number of subnodes so the map rarely has to grow while it fills.
	 */
	public void clearNodeMap() {
		mNodeMap = new HashMap<String, CardNode>(getnSubNodes()*2);
	}

    /**
     * Moves the cards chosen by genWhere below targetParentNode, optionally under targetName,
     * updating ItemPath, Node, Parent and Level1 in FlashCards and then moving or merging the
     * nodes in the tree. Returns the number of cards matched, -1 when sourceNode is null or the
     * update loop fails.
     */
    public int moveSelection(CardNode sourceNode, int selectionMode, boolean lookExact, String filter, CardNode targetParentNode, String targetName, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
    	Cursor cursor = null;
    	SQLiteStatement updateQuery = null;
    	
    	if (sourceNode != null) {
        	String sourceRootNodeFullName = sourceNode.getFullName();
    		String targetRootNodeFullName = targetParentNode.getFullName()+(targetName.isEmpty()?"":"/"+targetName);         
            String whereClause = sourceNode.genWhere(selectionMode, lookExact, filter);
    		// Ordering by ItemPath puts cards of the same path next to each other, so the path
    		// columns are bound once per path and only the id changes per card.
    		cursor = myDb.query("FlashCards", new String[]{"_id","ItemPath"}, whereClause, null, null, null, "ItemPath");
    		changedEntries = cursor.getCount();
            if (asyncTaskExResult != null) asyncTaskExResult.setProgressRange(changedEntries);
		    myDb.beginTransaction();
            try {
                try {
                    updateQuery = myDb.compileStatement("UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, Level1 = ? WHERE _id = ?");
                    // With selectionMode -1 every card gets the target path itself; otherwise the
                    // part of the old path after the source name is kept.
                    String oldItemPath = "", newItemPath=targetRootNodeFullName;
                    int counter = 0;
                    while (cursor.moveToNext()) {
                    	if (!oldItemPath.equals(cursor.getString(1))) {
                    		oldItemPath = cursor.getString(1);
                    		// Renaming "Database/A" to C under "Database" gives the target root
                    		// "Database/C", and a card in "Database/A/x" moves to "Database/C/x".
                    		if (selectionMode != -1) newItemPath = targetRootNodeFullName+oldItemPath.substring(sourceRootNodeFullName.length());
                    		updateQuery.bindString(1, newItemPath);
                    		// For "Database/C/x" Node becomes "x", Parent "C" and Level1 "C",
                    		// element 1 being the first name below the root.
                    		String[] parentNames = newItemPath.split("/", -1);
                			updateQuery.bindString(2, parentNames[parentNames.length-1]);
                			updateQuery.bindString(3, parentNames.length > 1 ? parentNames[parentNames.length-2] : "");
                    		updateQuery.bindString(4, parentNames.length > 1 ? parentNames[1] : "");
                    	}
                		// The statement keeps bindings 1 to 4 from the last path change, so for
                		// cards of the same path only the id is bound again.
                		updateQuery.bindString(5, cursor.getString(0));
                    	updateQuery.execute();
                        if (counter++%5==0 && asyncTaskExResult!=null) {
                            asyncTaskExResult.doPublishProgress(counter); 
                        }
                    }
                } catch (Exception e) {
                	// A failing update returns -1; the finally block ends the transaction without
                	// marking it successful, so every update is rolled back.
                	Tools.handleException(e);
                	return -1;
                }
            	// also in the CardNode structure
            	if (selectionMode > 0) {
                    // merge all selected nodes on the same level
                	for (String nodeName : sourceNode.getNodeNames()) {
                		CardNode currNode = sourceNode.getNode(nodeName);
	                    if (currNode != null && currNode.getSelected()) {
                            currNode.setSelected(false);
                            // merge also subnodes
	                        if (targetParentNode.getNodeIdx(nodeName) >= 0) {
	                        	if (currNode != targetParentNode.getNode(nodeName)) {
		                        	targetParentNode.getNode(nodeName).mergeSubNodesFrom(currNode);
		                        	sourceNode.removeNode(currNode);
	                        	}
	                        } else {
	                        	// Inheritance is cut only when the node moves to another parent
	                        	// path.
	                        	if (!sourceRootNodeFullName.equals(targetRootNodeFullName))
	                        		currNode.ignoreInheritance();
	                        	targetParentNode.insertNode(currNode);
	                        	sourceNode.removeNode(currNode);
	                        }
	                	}
                	}
            	} else if (selectionMode != -1) {
                	CardNode sourceParentNode = sourceNode.getParent();
                	if (targetName.isEmpty()) {
                        if (targetParentNode.getNodeIdx(sourceNode.getName()) >= 0) {
                        	sourceParentNode.removeNode(sourceNode);
                        	targetParentNode.getNode(sourceNode.getName()).mergeSubNodesFrom(sourceNode);
                        } else {
                        	sourceParentNode.removeNode(sourceNode);
                        	targetParentNode.insertNode(sourceNode);
                        }
                	} else if (targetParentNode.getNodeIdx(targetName) >= 0) {
                		sourceParentNode.removeNode(sourceNode);
                		targetParentNode.getNode(targetName).mergeSubNodesFrom(sourceNode);
                	} else {
                		sourceNode.setName(targetName);
                		if (sourceParentNode != targetParentNode) {
                			sourceParentNode.removeNode(sourceNode);
                			targetParentNode.insertNode(sourceNode);
                		}
                	}
            	}
                StringBuilder resultMsg = new StringBuilder();
            	// A move that made a node its own ancestor is logged; an exception is raised and
            	// caught only so that handleException records the debug information, and a note is
            	// appended to the result text.
            	if (sourceNode.hasRecursion(resultMsg) || targetParentNode.hasRecursion(resultMsg)) {
                    Tools.logProg("sourceNode: "+sourceNode.getName()+", targetParentNode: "+targetParentNode.getName()+", targetName: "+targetName);
            		try {
            			throw new Exception("Recursive stacks generated");
            		} catch (Exception e2) {
                        Tools.logProg(resultMsg.toString());
            			Tools.handleException(e2); // let's try to create the debug info
                        sTransactionResult += "\nThis move generated a recursive stack. It has been fixed, nevertheless contact the developer.\n";  			
            		}
            	}
    			// Both trees are invalidated and the structure flag is raised so the next save
    			// rewrites NodeTable.
    			sourceNode.invalidateNumbers(256, -2);
    			targetParentNode.invalidateNumbers(256, -2);
                nodeStructureChanged |= mIsChildOfTopNode;
                myDb.setTransactionSuccessful();
		        transactionFinished = true;
            } catch (Exception e) {
            	Tools.handleException(e);
            } finally {
            	myDb.endTransaction();
            	//Cleanup-------------------------------------------
    			if (cursor != null) 
    	    		cursor.close();
    	    	// Bindings are cleared before the statement is closed.
    	    	if (updateQuery != null) updateQuery.clearBindings();
    	    	if (updateQuery != null) updateQuery.close();
			}
        } else {
        	sTransactionResult="moveSelection, sourceNode is null";
        }
        return changedEntries;
    }

    /**
     * Splits the direct cards of sourceNode over several target stacks: the cards are selected,
     * exported to a local tab file, moved into the target at moveTargetIdx, and the file is
     * imported into every other target as a copy. Returns the number of direct cards before the
     * move; with one target or fewer nothing happens.
     */
    public int applyMultiDirWizard(CardNode sourceNode, CardNode[] targetNodes, int nTargets, int moveTargetIdx, boolean reuseExistingNodes, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        int nTotalDirect = sourceNode.getnTotalDirect();
        if (nTargets > 1) {
            // Number of major steps: one per import plus four fixed steps, one more when a move
            // target is given, plus one. With 3 targets and moveTargetIdx 0 this is 2 + 4 + 1 + 1
            // = 8.
            asyncTaskExResult.setMaxMajorSteps(nTargets - 1 + 4 + (moveTargetIdx >= 0 ? 1 : 0) + 1);
            setCardColumnToValue(sourceNode.getSqlFullNameExact(), "Selected", 1);
            asyncTaskExResult.incMajorStep();
            // keep a copy of the cards for the other target nodes
            exportCardsToFile(mContext, "LOCAL_STORAGE", Constants.WIZARD_FILENAME, sourceNode, 1, true, "", 23, true, true, true, asyncTaskExResult);
            CardNode moveTargetNode = sourceNode.getNode(targetNodes[moveTargetIdx].getName());
            // Without reuseExistingNodes a new node is inserted even when a child of that name
            // exists.
            if (moveTargetNode == null || !reuseExistingNodes)
                moveTargetNode = sourceNode.insertNode(targetNodes[moveTargetIdx], true);
            moveSelection(sourceNode, 1, true, "", moveTargetNode, "", asyncTaskExResult);
            asyncTaskExResult.incMajorStep();
            moveTargetNode.invalidateNumbers(256, -1);
            mDatabase.clearSelection();
            clearSelection(true);
            asyncTaskExResult.incMajorStep();
            for (int targetIdx = 0; targetIdx < nTargets; targetIdx++) {
                if (moveTargetIdx != targetIdx) {
                    CardNode targetNode = sourceNode.getNode(targetNodes[targetIdx].getName());
                    if (targetNode == null || !reuseExistingNodes)
                        targetNode = sourceNode.insertNode(targetNodes[targetIdx], true);
                    // Import selection flags handed to FileIo unchanged; merged import is switched
                    // off before each copy.
                    boolean[] sel = {false, true, true, false};
                    FileIo.sAllowMergedImport = false;
                    importCardsFromFile(mContext, null, "LOCAL_STORAGE", Constants.WIZARD_FILENAME, targetNode.getFullName(), 23, sel, asyncTaskExResult);
                    asyncTaskExResult.incMajorStep();
                    targetNode.invalidateNumbers(256, -1);
                }
            }
            mDatabase.clearSelection();
        }
        return nTotalDirect;
    }

    /**
     * renamePairs holds alternating old and new names separated by tabs; each pair renames a child
     * of parentNode through moveSelection with mode 0. A trailing odd name is ignored, and a pair
     * whose old name has no child adds -1 to the returned count.
     */
    public int renameSubNodesWizard(CardNode parentNode, String renamePairs, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        // tab separated list of old and new node names
        String[] names = renamePairs.split("\t", -1);
        asyncTaskExResult.setMaxMajorSteps(names.length / 2);
        int changedEntries = 0;
        for (int pairIdx = 0; pairIdx < names.length / 2; pairIdx++) {
            int oldNameIdx = pairIdx * 2;
            changedEntries += moveSelection(parentNode.getNode(names[oldNameIdx]), 0, true, "", parentNode, names[oldNameIdx + 1], asyncTaskExResult);
            asyncTaskExResult.incMajorStep();
        }
        return changedEntries;
    }

    /**
     * With a positive selection mode, counts the siblings of sourceNode whose name already exists
     * under the target, meaning nodes that would be merged; otherwise 1 if sourceNode's own name
     * exists there, else 0.
     */
    public int countNodesToMerge(CardNode sourceNode, int selectionMode, CardNode targetParentNode) {
        int nodesToMerge = 0;
        if (selectionMode > 0) {
            for (CardNode siblingNode : sourceNode.getParent().getNodes()) {
                if (targetParentNode.getNode(siblingNode.getName()) != null)
                    nodesToMerge++;
            }
            return nodesToMerge;
        }
        return targetParentNode.getNodeIdx(sourceNode.getName()) >= 0 ? 1 : nodesToMerge;
    }
    
    /**
     * Deletes the cards chosen by genWhere and removes the matching nodes from the tree, all in
     * one transaction; returns the number of deleted cards, -1 when the deletion throws.
     */
    public int deleteSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean askDeletionOfMedia, HashSet<Integer> cardsNotPurged, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getReadableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        myDb.beginTransaction();
	    try {
    		changedEntries = deleteWhere(filterWhereClause, askDeletionOfMedia, cardsNotPurged, asyncTaskExResult);
			// also in the CardNode structure
        	if (selectionMode > 0) {
        		// Walking the children from the last index down keeps the remaining indices valid
        		// while selected children are removed.
        		for (int i = currNode.getnNodes()-1; i >= 0; i--) {
        			CardNode currSubNode = currNode.getNode(i);
	    			if (currSubNode.getSelected())
	    				currNode.getNodes().remove(currSubNode);
	    		}
        	} else {
        		CardNode sourceParentNode = currNode.getParent();
        		// Mode 0 or less removes currNode itself from its parent.
        		sourceParentNode.getNodes().remove(currNode);
        	}
			currNode.invalidateNumbers(256, -1);
	        currNode.isSaved = false;
	        myDb.setTransactionSuccessful();
	        transactionFinished = true;
        } catch (Exception e) {
        	Tools.handleException(e);
        } finally {
        	myDb.endTransaction();
		}
        nodeStructureChanged |= mIsChildOfTopNode;
        return changedEntries;
    }

    /**
     * Deletes the cards matching the clause through Card.removeCardFromDatabase, which also takes
     * care of media and of cardsNotPurged, then invalidates all numbers of the root and marks it
     * unsaved.
     */
    public int deleteWhere(String filterWhereClause, boolean askDeletionOfMedia, HashSet<Integer> cardsNotPurged, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        mDatabase.getWritableDatabase();
        int changedEntries;
        changedEntries = Card.removeCardFromDatabase(filterWhereClause, askDeletionOfMedia, cardsNotPurged, asyncTaskExResult);
		
        invalidateNumbers(256, -1);
        isSaved = false;
        return changedEntries;
    }

    /**
     * Activates inactive cards: only cards with DayCommmited -1 and InDrill 0 are put into study.
     * Cards whose Field5 contains "[Info]" get 1536 added to InDrill and AnswerMode 15. Returns -1
     * in every case.
     */
    public int awakeInactiveSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter) + " AND (DayCommmited = -1 AND InDrill = 0)";
        myDb.beginTransaction();
	    Cursor cursor = null;
	    try {
	        try {
		        String[] CHECKED_CARD_PROPERTIES = new String[3];
		        CHECKED_CARD_PROPERTIES[0] = "_id";
		        CHECKED_CARD_PROPERTIES[1] = "ItemPath";
		        CHECKED_CARD_PROPERTIES[2] = "Field5";
		
		        cursor = myDb.query("FlashCards", CHECKED_CARD_PROPERTIES, filterWhereClause, null, null, null, null);
		        int changedEntries = cursor.getCount();
		        if (asyncTaskExResult != null) asyncTaskExResult.setProgressRange(changedEntries);
	            while (cursor.moveToNext()) {
	                int cardId = cursor.getInt(0);
		            String itemPath = cursor.getString(1);
	            	boolean containsInfo = cursor.getString(2).contains("[Info]");
	                Card.setColumnToValue(cardId, "InDrill", CardNode.constIsInStudy()+(containsInfo?1536:0));
	                if (containsInfo) Card.setColumnToValue(cardId, "AnswerMode", 15);
	                CardNode itemNode = getNode(itemPath.split("/"));
	                // In stacks with commit order 0 each card gets the next sActivationIdx as
	                // RandomDrill, so cards keep the order in which they were activated.
	                if (itemNode != null && itemNode.getCommitOrder() == 0) 
	        			Card.setColumnToValue(cardId, "RandomDrill", sActivationIdx++);
	                // Progress is published with 0 for every card.
	                if (asyncTaskExResult != null) asyncTaskExResult.doPublishProgress(0);
	            }
		        myDb.setTransactionSuccessful();
                transactionFinished = true;
	        } catch (Exception e) {
	        	Tools.handleException(e);
	        }
	    } finally {
        	if (cursor != null) {
    			cursor.close();
    		}
        	myDb.endTransaction();
		}
        currNode.invalidateNumbers(256, -2, selectionMode, filter);
        return -1;
    }

    /**
     * Sets InDrill of the chosen cards to isInStudy; returns the number of rows changed.
     */
    public int setIsInStudySelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, int isInStudy) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        // Only cards whose state changes are touched: isInStudy 0 picks cards with InDrill not 0,
        // any other value picks cards with InDrill 0, so cards already in study keep their InDrill
        // flags.
        String stateChangerWhereClause = filterWhereClause+(isInStudy==0?" AND InDrill != 0":" AND InDrill == 0");
        myDb.beginTransaction();
        try {
	        ContentValues values = new ContentValues();
	        values.put("InDrill", isInStudy);
	        changedEntries = myDb.update("FlashCards", values, stateChangerWhereClause, null);
	        currNode.invalidateNumbers(6, -2, selectionMode, filter);
	        myDb.setTransactionSuccessful();
                transactionFinished = true;
        } catch (Exception e) {
        	Tools.handleException(e);
        } finally {
        	myDb.endTransaction();
        }
        currNode.invalidateNumbers(256, -2, selectionMode, filter);
        return changedEntries;
    }
    
    
    /**
     * Tags or untags the chosen cards for cramming in one update without a transaction; returns
     * the number of rows changed.
     */
    public int cramSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean removeSelected, boolean readAloud, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        ContentValues values = new ContentValues();
        if (removeSelected) {
            // Removing picks committed or uncommitted cards (DayCommmited >= -1) that carry bit
            // 512, and sets InDrill to 0.
            filterWhereClause += " AND DayCommmited >= -1 AND (InDrill & 512) <> 0";
            values.put("InDrill", 0); // remove cram tags of selected items
        } else {
            filterWhereClause += AND_CRAMMABLE;
            // Tagging sets bit 512 plus the in-study value, and adds 1024 when readAloud is set.
            values.put("InDrill", (readAloud?1024:0)+512+CardNode.constIsInStudy());
        }
        changedEntries = myDb.update("FlashCards", values, filterWhereClause, null);
        currNode.invalidateNumbers(256, -2);
        return changedEntries;
    }
    
    /**
     * The last flag is handed on as suspendWhere's bIncludeFamilies, and a mask of -1 turns the
     * learning level filter off.
     */
    public int suspendSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean removeSelected, boolean excludeInfoCards, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        return suspendWhere(currNode, filterWhereClause, removeSelected, excludeInfoCards, -1, asyncTaskExResult);
    }
	
	/**
	 * Suspends (bRelease false) or releases (bRelease true) cards by mapping DayCommmited and
	 * DayNextReview with x -> -3 - x. The map is its own inverse: a committed day 100 becomes -103
	 * and -103 comes back as 100, an uncommitted -1 becomes -2. Returns the number of cards
	 * changed.
	 */
	public int suspendWhere(CardNode rootNode, String sqlFilter, boolean bRelease, boolean bIncludeFamilies, int nLearningMask, AsyncTaskEx<Context,Integer,String> asyncTask)
		{
		int nResult = 0;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
	// The static family map is reset before each run.
	Card.sLinkedFamilyCardsMap = new HashMap<>();
		ContentValues cValues = new ContentValues();
		String sWhere;
		// Releasing only picks suspended cards (below -1), suspending only cards at -1 or above,
		// so no card is mapped twice.
		if (bRelease)
			sWhere = sqlFilter + " AND (DayCommmited < -1)";
		else
			sWhere = sqlFilter + " AND (DayCommmited >= -1)";
		cValues.put("InDrill", 0);
		dbDB.beginTransaction(); // begin transaction
		Cursor cursor = null;
		String sTmpWhere = sWhere;
		try
			{
			// With bIncludeFamilies the linked family cards of the selection are handled first by
			// Card.buildLinkedFamilyCardsMapAndHandleLinkedCards.
			if (bIncludeFamilies)
				{
				Card.buildLinkedFamilyCardsMapAndHandleLinkedCards(  //peers/links of selection
						dbDB,
						sWhere,
						false,
						bIncludeFamilies,
						null,
						asyncTask
						);
				}
			String sFieldNames[];
			if (nLearningMask < 0)
				sFieldNames = new String[] {"_id", "DayCommmited", "DayNextReview"};
			else
				{
								sFieldNames = new String[] {"_id", "DayCommmited", "DayNextReview", "LearningLevel", "ItemPath"};
				// A positive mask keeps rows where LearningLevel & mask is not 0; the inherited
				// level -1 passes this SQL test because -1 has every bit set, and is checked in
				// Java below. A mask of 0 keeps levels 0 and -1.
				if (nLearningMask  > 0)
					sTmpWhere += " AND LearningLevel & " + nLearningMask;
				else
					sTmpWhere += " AND LearningLevel IN (0, -1)";
				}
			cursor = dbDB.query("FlashCards", sFieldNames, sTmpWhere, null, null, null, null);
			String sId;
			int nDayCommitedOld, nDayNextReviewOld;
			int nTotal = cursor.getCount();
			if (asyncTask != null)
				asyncTask.setProgressRange(nTotal);
			for (int i=0; cursor.moveToNext(); i++)
				{
				if (i % 10 == 0)
					if (asyncTask!= null)
						asyncTask.doPublishProgress(i + 1);
			sId = cursor.getString(0);
			nDayCommitedOld = cursor.getInt(1);
			nDayNextReviewOld = cursor.getInt(2);
int nLearningLevel = 0;						
if (nLearningMask >= 0)
	{	//include only if a certain bit mask of LearningLevel is set
	nLearningLevel = cursor.getInt(3);
	// An inherited level is replaced by the level of the card's stack. With mask 2 and a stack
	// level of 4 the card is skipped, because 4 & 2 is 0.
	if (nLearningLevel == -1)
		{
		// level inherited from the node
		nLearningLevel = getNode(cursor.getString(4).split("/")).getLearningLevel();
		}
	if ((nLearningLevel & nLearningMask) == 0 && (nLearningMask > 0))
		{
		//exclude
		continue;
		}
	}
			// x -> -3 - x for both day columns: -1 and -2 swap, 0 becomes -3, positive days become
			// -4 and below.
			cValues.put("DayCommmited", -3 - nDayCommitedOld);
			cValues.put("DayNextReview", -3 - nDayNextReviewOld);
			dbDB.update("FlashCards", cValues, "_id = '" + sId + "'", null);
			nResult++;
			}
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(Exception e)
			{
			Tools.handleException(e);
			}
		finally
			{
			if (cursor != null) cursor.close();
			dbDB.endTransaction(); // end transaction
			}
	rootNode.invalidateNumbers(256, -2);
		return nResult;
		}

	/**
	 * Releases the chosen cards and recalculates the awards; returns the number of cards reset.
	 */
	public int releaseSelection(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter)
		{
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);

		int nCount = releaseWhere(sWhere);
		selection.invalidateNumbers(256, -2, nMode, sqlFilter);
		selection.invalidateNumbers(256, -2, nMode, sqlFilter);

		calcAwards(null);

		return nCount;
		}
	
	/**
	 * Resets the learning state of cards in drill or committed to that of an unlearned card,
	 * inside one transaction, and returns the number of cards found.
	 */
	public int releaseWhere (String sWhereRelease)
		{
		int nResult = -1;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		String sWhere = sWhereRelease + " AND (InDrill != 0 OR DayCommmited > 0)";
		dbDB.beginTransaction();
		Cursor cursor = null;
		try
			{
			// The values start from a blank card; identity, content, placement and history columns
			// are removed, so only scheduling columns are written, and those are set explicitly
			// below.
			ContentValues cValues = new Card("temp").getAllValues();
			cValues.remove("_id");
			cValues.remove("Field1");
			cValues.remove("Field2");
			cValues.remove("Field3");
			cValues.remove("Field4");
			cValues.remove("Field5");
			cValues.remove("Field6");
			cValues.remove("Field7");
			cValues.remove("Field8");
			cValues.remove("Node");
			cValues.remove("Parent");
			cValues.remove("Level1");
			cValues.remove("ItemPath");
			cValues.remove("DayCreated");
			cValues.remove("RandomList");
			cValues.remove("RandomDrill");
			cValues.remove("PeerId");
			cValues.remove("AnswerHist");
			cValues.remove("Selected");
			cValues.remove("IsNode");
			cValues.remove("UniqueId");
			cValues.remove("UpdateInfo");
			cValues.remove("GameScore");
			cValues.remove("AnswerMode");
			cValues.remove("LearningLevel");
			cValues.remove("BondId");
			cursor = dbDB.query("FlashCards", new String[] {"_id", "RandomList"}, sWhere, null, null, null, null);
			String sId;
			cValues.put("PrevInt", -1);
			cValues.put("PrevDiff", -1);
			cValues.put("Recalls", 0);
			cValues.put("Lapses", 0);
			cValues.put("InDrill", 0);
			cValues.put("CurrDiff", -1);
			cValues.put("DayCommmited", -1);
			cValues.put("DayLastReview", -1);
			cValues.put("DayNextReview", -1);
			cValues.put("CurrInt", -1);
			cValues.put("LastGrade", -1);
			double nRandom1;
			long nRandom2, nRandom3;
			nResult = cursor.getCount();
			while (cursor.moveToNext())
				{
				sId = cursor.getString(0);
				nRandom1 = Math.random();
				// 0x10000000 is 268435456. The new RandomList is the old value plus 268435456 plus
				// a random part of up to 268435456, so released cards go behind existing list
				// positions: an old value of 5 becomes a value between 268435461 and 536870917.
				nRandom2 = Math.round(nRandom1*0x10000000);
				// move the card behind the current list positions
				nRandom3 = cursor.getInt(1) + 0x10000000 + nRandom2;
				cValues.put("RandomList", nRandom3);
				dbDB.update("FlashCards", cValues, "_id = '" + sId + "'", null);
				}
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(Exception e)
			{
			Tools.handleException(e);
			}
		finally
			{
			dbDB.endTransaction();
			if (cursor != null) cursor.close();
			}
		return nResult;
		}

	
	/**
	 * Flips the selection of the direct children of the node in the tree and, when the node has
	 * cards of its own, flips the cards matched by genWhere; returns the number of cards flipped.
	 */
	public int invertSelection(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter, AsyncTaskEx<Context, Integer, String> asyncTask) {
		int nResult = 0;
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);
		//invert the selection of the child nodes
		if (selection.getnNodes() > 0)
			for (CardNode cardNode : selection.getNodes())
				cardNode.setSelected(!cardNode.getSelected());
		if (selection.getnTotalDirect() > 0)
			nResult = invertSelectionWhere(sWhere, asyncTask);
		return nResult;
		} // invertSelection()

	/**
	 * Flips Selected of each matching card with 1 - Selected, so 0 and 1 swap; the cursor is
	 * opened before the transaction. Returns the number of rows found.
	 */
	public int invertSelectionWhere (String sWhere, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		Cursor cursor = dbDB.query("FlashCards",  new String[] {"_id", "Selected"}, sWhere, null, null, null, null, null);
		ContentValues cValues = new ContentValues();
		int nResult = cursor.getCount(), nNewCounter = 0;
		if (asyncTask != null)
			asyncTask.setProgressRange(nResult);
		dbDB.beginTransaction();
		try {while (cursor.moveToNext())
			{
			int nId = cursor.getInt(0);
			cValues.put("Selected", 1 - cursor.getInt(1));
			dbDB.update("FlashCards", cValues, "_id = '" + nId + "'", null);
			// Progress is published for every tenth card.
			if (nNewCounter++ % 10 == 0)
				if (asyncTask!= null)
					asyncTask.doPublishProgress(nNewCounter);
			}
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(SQLException se)
			{
			// Only SQL errors are caught; they are appended to the result text and the transaction
			// is rolled back.
			sTransactionResult += "SQL Error: " + se.getMessage() + "\n";
			}
		finally
			{
			dbDB.endTransaction();
			if (cursor != null) cursor.close();
			}
		return nResult;
		} // invertSelectionWhere ()

	/**
	 * Selects the direct children of the node and, when the node has cards of its own, all cards
	 * matched by genWhere; returns the number of cards updated.
	 */
	public int selectAll(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		int nResult = 0;
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);
		if (selection.getnNodes() > 0)
			for (CardNode cardNode : selection.getNodes())
				cardNode.setSelected(true);
		if (selection.getnTotalDirect() > 0)
			nResult += selectAllWhere(sWhere, asyncTask);
		return nResult;
		} // selectAll()

	/**
	 * Sets Selected to 1 on all matching rows in one update.
	 */
	public int selectAllWhere (String sWhere, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		int nResult = 0;
		dbDB.beginTransaction();
		try {
			ContentValues cValues = new ContentValues();
			cValues.put("Selected", "1");
			nResult = dbDB.update("FlashCards", cValues, sWhere, null);
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(SQLException se)
			{
			sTransactionResult += "SQL Error: " + se.getMessage() + "\n";
			}
		finally
			{
			dbDB.endTransaction();
			}
		return nResult;
		} // selectAllWhere ()

	/**
	 * Sets Selected to 0 on all matching rows in one update and returns their number.
	 */
	public int deselectAllWhere(String sWhere, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		int nResult = 0;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		dbDB.beginTransaction();
		try {
			ContentValues cValues = new ContentValues();
			cValues.put("Selected",  "0");
			nResult = dbDB.update("FlashCards", cValues, sWhere, null);
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(SQLException se)
			{
			sTransactionResult += "SQL Error: " + se.getMessage() + "\n";
			}
		finally
			{
			dbDB.endTransaction();
			}
		return nResult;
		} // deselectAllWhere()

	/**
	 * Counts all selected cards of the database, 0 when the count query gives no row.
	 */
	public int getnAllSelectedCards()
		{
		int nResult = 0;
		SQLiteDatabase dbDB = mDatabase.getReadableDatabase();
		Cursor cResult = dbDB.query("FlashCards", new String[] {"count(*)"}, "Selected = 1", null, null, null, null);
		if (cResult.moveToFirst())
			{
			nResult = cResult.getInt(0);
			}
		cResult.close();
		return nResult;
		} // getnAllSelectedCards()
	
	/**
	 * Returns the ids of the matching cards as one comma-separated list: ids 3 and 7 give "3,7",
	 * no match gives an empty string.
	 */
	public String getIdxWhere (String sFilter, AsyncTaskEx<Context, Integer, String> asyncTask) {
		SQLiteDatabase dbDB = mDatabase.getReadableDatabase();
		Cursor cursor = dbDB.query("FlashCards", new String[] {"_id"}, sFilter, null, null, null, null);
		String sResult = "";
		StringBuilder sb = new StringBuilder();
		int nCountAll = cursor.getCount();
		if (asyncTask != null)
			asyncTask.setProgressRange(nCountAll);

		dbDB.beginTransaction();
		try {int i=0;
		while (cursor.moveToNext()) {
			sb.append(",");
			sb.append(cursor.getString(0));
			if (i++ % 5 == 0) {
				if (asyncTask!= null)
					asyncTask.doPublishProgress(i);
				}
			}
		dbDB.setTransactionSuccessful();
		transactionFinished = true;
		}
		catch(Exception e) {
			Tools.handleException(e);
			}
		finally {
			dbDB.endTransaction();
			cursor.close();
			}
		sResult = sb.toString();
		// Every id was added with a leading comma, so the first character is dropped.
		sResult = sResult.length() > 0 ? sResult.substring(1) : "";
		return sResult;
		} // getIdxWhere()
	
	/**
	 * Replaces matches of the search pattern in fields of the cards listed in sSearchIdx, starting
	 * near the card at nFirstIdx; returns the number of fields changed, not of cards. A negative
	 * nLastFieldReplace means all eight fields.
	 */
	public int replaceSearchText (String sSearchIdx, int nFirstIdx, int nFirstField, String sSearchText, int nWhere, boolean bCaseSensitive, int nLastFieldReplace, String sReplaceText, AsyncTaskEx<Context, Integer, String> asyncTask) {
		String sWhere = "_id IN (" + sSearchIdx + ")";
		Card card = new Card("temp");
		int nCountAll, nCountChanged = 0, nCountResult;
		String sField;
		boolean bChanged;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		Cursor cursor = dbDB.query("FlashCards", new String[] {"_id"}, sWhere, null, null, null, null);
		nCountAll = cursor.getCount();
		int nProgressCount=0;
		if (asyncTask != null)
			asyncTask.setProgressRange(nCountAll);

		dbDB.beginTransaction();
		try {
			int nLastField;
			// With one field chosen, the loop covers fields nFirstField to nLastFieldReplace. Only
			// the first card can start at a later field: with nFirstField 3 and field 5 chosen,
			// the first card checks fields 3 to 5 and every later card only field 5.
			if (nLastFieldReplace >= 0) // only this field
				nLastField = nLastFieldReplace + 1;
			else // all fields
				{
				nLastFieldReplace = 0;
				nLastField = 8;
				}
			// moveToPosition places the cursor on row nFirstIdx - 1, and each moveToNext of the
			// loop advances from there.
			cursor.moveToPosition(nFirstIdx-1); //SQL position begins at 0, UI at 1
			String[] sOrigCardFields;
			Pattern pattern = Tools.getPatternForSearch(sSearchText, nWhere, bCaseSensitive);
			if (pattern == null) {
				//invalid pattern: nothing to replace
				}
			else
				{
				// The replacement uses the text of the compiled search pattern as its regex.
				sSearchText = pattern.pattern();
		while (cursor.moveToNext()) {
			bChanged = false;
			card.readCard(mDatabase, cursor.getInt(0));
			sOrigCardFields = card.fields.clone();
			for (int j = nFirstField; j < nLastField; j++) {
				sField = card.fields[j];
				if (pattern.matcher(sField).find()) {
				bChanged = true;
				nCountChanged++;
				sField = sField.replaceAll(sSearchText, sReplaceText);
				card.fields[j] = sField;
			}
			}
			// Only changed cards are rewritten, with the modification flag set from a copy of
			// their fields taken before the change.
			if (bChanged)
				{
				card.updateInfo = Card.setModFlag(card.updateInfo, sOrigCardFields);
				card.rewriteCard(dbDB, 1);
				}
			if (nProgressCount++ % 5 == 0) {
					if (asyncTask!= null)
						asyncTask.doPublishProgress(nProgressCount);
					}
			// the following cards start at the field to replace in
			nFirstField = nLastFieldReplace;
		}
		}
		dbDB.setTransactionSuccessful();
		transactionFinished = true;
		} // try
		catch(Exception se) {
			Tools.handleException(se);
		}
		finally {
			dbDB.endTransaction();
			cursor.close();
			}
		nCountResult = nCountChanged;
		return nCountResult;
		} // replaceSearchText()
	
	
	/**
	 * Variant with a check box per field: only fields with bChecks set are searched; the first
	 * card starts at nFirstField, every later card at field 0.
	 */
	public int replaceSearchText (String sSearchIdx, int nFirstIdx, int nFirstField, String sSearchText, int nWhere, boolean bCaseSensitive, boolean[] bChecks, String sReplaceText, AsyncTaskEx<Context, Integer, String> asyncTask) {
	   String sWhere = "_id IN (" + sSearchIdx + ")";
	   Card card = new Card("temp");
	
	   boolean bChanged;
	   int nCountAll, nCountChanged=0, nCountResult;
	   String sField;
	   SQLiteDatabase dbDB = mDatabase.getWritableDatabase();

	   Cursor cursor = dbDB.query("FlashCards", new String[] {"_id"}, sWhere, null, null, null, null);

	   nCountAll = cursor.getCount();
	   int nProgressCount=0;
	   if (asyncTask != null)
		   asyncTask.setProgressRange(nCountAll);
	
	   dbDB.beginTransaction();
	   try {
	   cursor.moveToPosition(nFirstIdx-1);
	   String[] sOrigCardFields;
			Pattern pattern = Tools.getPatternForSearch(sSearchText, nWhere, bCaseSensitive);
	   if (pattern == null) {
		   //invalid pattern: nothing to replace
	   }
	   else {
  	   	sSearchText = pattern.pattern();
    	   while (cursor.moveToNext()) {
      	   	   card.readCard(mDatabase, cursor.getInt(0));
      	   	   sOrigCardFields = card.fields.clone();
      	   	   bChanged = false;
      	   	   for (int i = nFirstField;  i < 8;  i++) {
      	   	   	   if (bChecks[i]) { //selected
               		   sField = card.fields[i];
               		   if (pattern.matcher(sField).find()) {
        	           		bChanged = true;
        	           		nCountChanged++;
        	           		sField = sField.replaceAll(sSearchText, sReplaceText);
                    		card.fields[i] = sField;
                		}
            		}
   	   	   	        }
            if (bChanged)
    	   	   	    {
       	   	    card.updateInfo = Card.setModFlag(card.updateInfo, sOrigCardFields);
               		   card.rewriteCard(dbDB, 1);
            }
            if (nProgressCount++ % 5 == 0) {
            	if (asyncTask != null)
            		asyncTask.doPublishProgress(nProgressCount);
            }
            nFirstField = 0;
    	   } // while next
	   }
	   dbDB.setTransactionSuccessful();
	   transactionFinished = true;
	   } // try
	   catch(Exception e) {
		   Tools.handleException(e);
	   }
	   finally {
	   dbDB.endTransaction();
	   cursor.close();
	   }
	   nCountResult = nCountChanged;
	   return nCountResult;
	} // replaceSearchText()

	/**
	 * Returns a string of ",id" entries for cards whose Field1 or Field2 (with bAllFields also
	 * Field3 to Field8) are LIKE sFilter, leaving out ids already in sSearchResults. The leading
	 * comma is kept, so the result can be appended to an existing list; at most 1666 rows are
	 * read.
	 */
	public String addToSearch(CardNode selection, String sFilter, String[] sSearchResults, int nOption, boolean bAllFields) {
		int j;
		// nOption -3 searches for a prefix ("word%"), -2 for a substring ("%word%"); any other
		// value uses the text as given, including wildcards typed by the user.
		if (nOption == -3) //prefix mode
			sFilter  = sFilter + "%";
		if (nOption == -2) //substring mode
			sFilter = "%" + sFilter + "%";
		
		String sResult = "";
		StringBuilder sb = new StringBuilder("");
		String[] sArgs = new String[]{sFilter, sFilter};
			sb.append("Field");
			sb.append(1);
			sb.append(" LIKE ? OR ");
			sb.append("Field");
			sb.append(2);
			sb.append(" LIKE ?");
		String sFieldName = "";
		if (bAllFields)
    		for (j = 3; j <= 8; j++)
    			{
 				sb.append(" OR ");
     			sb.append("Field");
     			sb.append(j);
    			sb.append(" LIKE ?");
    			// One more argument per added field, so argument count and placeholders stay
    			// equal.
    			sArgs = Tools.appendStrings(sArgs, new String[]{sFilter});
    			} // loop over fields 3 to 8
		sFilter = sb.toString();
		// Below the top node the search is limited to the loose path of the selection.
		if (selection != this) // get full path
			{
			sb = new StringBuilder("");
			sb.append(selection.getSqlFullNameLoose());
			sb.append(" AND ");
			sb.append("(");
			sb.append(sFilter);
			sb.append(")");
			sFilter = sb.toString();
		}
		sb.setLength(0);
		String sTmpWhere = sFilter;
		Cursor cursor = mDatabase.getReadableDatabase().query("FlashCards", new String[]
				{"_id"}, sTmpWhere, sArgs, null, null, null, "1666");
		while  (cursor.moveToNext()) {
			sFieldName = cursor.getString(0);

			// skip ids already in the search results
			if (Tools.findInStrings (sSearchResults, sFieldName) < 0) {
				sb.append(",");
				sb.append(sFieldName);
				}
			}
		cursor.close();
		sResult = sb.toString();
		return sResult;
		} // addToSearch()

	/**
	 * Collects the row ids of family peers and linked cards of the chosen cards. Peer values from
	 * Card.searchPeers are divided by 4 before being appended; link ids come from
	 * getLinkedCardIdxList for cards with a non-empty BondId.
	 */
	public int[] addFamilyAndLinks(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter, boolean bIncludePeers, boolean bIncludeLinks, boolean bIncludePeersXxx, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);
		String sFields[] = {"_id", "PeerId", "ItemPath", "UniqueId", "BondId"};
		SQLiteDatabase dbDB = mDatabase.getReadableDatabase();
		Cursor cursor = dbDB.query("FlashCards", sFields, sWhere, null, null, null, null, null);
		int nCount = 0;
		asyncTask.setProgressRange(cursor.getCount());
		dbDB.beginTransaction();
		Card card = new Card("");
		int nNewIdx[] = new int[0], nResultIdx[] = new int[]{};
		try
			{
			while (cursor.moveToNext())
				{
				int nIdx = cursor.getInt(0);
				if (bIncludePeers)
					{
					card.readCard(mDatabase, nIdx);
					try
						{
						// A failure in searchPeers is logged and the last peer values are reused
						// for this card.
						nNewIdx = card.searchPeers(null, true, false);
						}
					catch (Throwable e)
						{
						Tools.handleException(e);
						}
					if (nNewIdx.length > 0)
						{
						for (int i=0; i < nNewIdx.length; i++) nNewIdx[i] /= 4;
						nResultIdx = Tools.appendInts(nResultIdx, nNewIdx);
					}
					}	//end peers
				if (bIncludeLinks)
					{
					long lUniqueId = cursor.getLong(3);
					String sBondId = cursor.getString(4);
					if (sBondId.length() > 0)
						{
						int[] nLinkedIdx = getLinkedCardIdxList(lUniqueId, sBondId);
						if (nLinkedIdx.length > 0)
							{
							nResultIdx = Tools.appendInts(nResultIdx, nLinkedIdx);
						}
						}
					} //end links
				if (nCount++ % 5 == 0 && asyncTask != null)
					asyncTask.doPublishProgress(nCount);
				}
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch (Exception e)
			{
			Tools.handleException(e);
			}
		finally
			{
			dbDB.endTransaction();
			if (cursor != null) cursor.close();
			}
		return nResultIdx;
		} // addFamilyAndLinks()


	/**
	 * Groups cards that share text on six levels: all fields, Field1 and Field2 together, Field1,
	 * Field2, the tokens of Field1 and the tokens of Field2. Groups are merged, filtered and
	 * returned as one string: levels separated by "\n", groups by "_", ids by ",". Also fills
	 * nSimilarCards, sSimilarCardsStats, sIdxLevelMap and the most frequent tokens.
	 */
	public String findSimilarCards (
		CardNode node, int topLevelMode, boolean topLevelInclude, String topLevelWhere,
		Card baseCard, boolean skipEmptyFields, boolean removeIdenticalCards, boolean includeLanguage,
		boolean treatEndingVowels, AsyncTaskEx<Context, Integer, String> task
	)
	{
		Tools.tic();

		final String originalWhere = node.genWhere(topLevelMode, topLevelInclude, topLevelWhere);
		nSimilarCards = new int[]{0, 0, 0, 0};

		// Select cards from DB to analyse
		String where, orderBy;
		String[] whereArgs;
		String[] allTokens = Settings.getTokenDelimiter().split("/", -1);  // Token delimiters (separated by "/")
		HashSet<String> tokensToIgnore = new HashSet<>(Arrays.asList(Settings.sTokensToIgnore.split("\n", -1)));
		boolean treatCaps = !Settings.sFriendsCaseSensitive;
		final int maxSimilarCards;
		// With skipEmptyFields set, all cards (or those sharing a token with baseCard) are read,
		// ordered so the cards of the node come first; the first maxSimilarCards rows count as
		// chosen, the rest as partners to compare with.
		if (skipEmptyFields) {
			maxSimilarCards = node.getnTotal(topLevelMode, topLevelInclude, topLevelWhere);
			// The CASE expression gives 0 to the node's cards, so with 12 cards in the node the
			// first 12 rows are the node's own.
			orderBy = "CASE  WHEN " + originalWhere + " THEN 0 ELSE 1 END";
			// With mode 1, no selected subnodes and a base card, only cards sharing a token of the
			// base card's Field1 or Field2 are read.
			if (topLevelMode == 1 && node.getnSelectedNodes() == 0 && baseCard != null) {
				where = originalWhere;
				// Get all tokens from baseCard and find all similar cards
				String[][] baseTokens = new String[][]{
					Tools.getBlocks(baseCard.fields[0], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore),
					Tools.getBlocks(baseCard.fields[1], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore)
				};
				StringBuilder sbWhere = new StringBuilder();
				String searchWord;
				whereArgs = new String[0];
				for (int iField = 0; iField < 2; iField++) {
					for (int iBlock = 0; iBlock < baseTokens[iField].length; iBlock++) {
						if (baseTokens[iField][iBlock].length() > 0 && !tokensToIgnore.contains(baseTokens[iField][iBlock])) {
							sbWhere.append(" OR Field").append(iField +1).append(" LIKE ?");
							// A "%" in a token would act as a wildcard, so it is turned into a
							// space.
							searchWord = "%" + baseTokens[iField][iBlock].replace('%', ' ') + "%";
							whereArgs = Tools.appendStrings(whereArgs, searchWord);
						}
					}
				}
				if (sbWhere.length() > 0) {
					// delete(0, 4) removes the leading " OR ". For the tokens "red" and "car" in
					// Field1 the clause is "(Field1 LIKE ? OR Field1 LIKE ?)" with "%red%" and
					// "%car%".
					sbWhere.delete(0, 4).insert(0, "(").append(")");
					where = sbWhere.toString();
				}
			}
			else {
				where = null;
				whereArgs = null;
			}
		}
		else {
			where = originalWhere;
			orderBy = "";
			whereArgs = null;
			// Without skipEmptyFields every read card counts as chosen, because no row number
			// reaches this limit.
			maxSimilarCards = 100000000;
		}
		String[] columns = new String[]{"_id","Field1","Field2","Field3","Field4","Field5","Field6","Field7","Field8","PeerId","BondId"};
		if (includeLanguage)  columns = Tools.appendStrings(columns, "ItemPath");  // Add column ItemPath to find card language
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor = db.query("FlashCards", columns, where, whereArgs, null,null, orderBy, null);

		// Set up progress display
		task.setMaxMajorSteps(6);
		task.setProgressRange(100);

		ArrayList<ArrayList<SparseLongArray>> arrLevels = new ArrayList<>();  // Groups of similar cards per level
		ArrayList<HashMap<Integer, Integer>> arrLevelIdxs = new ArrayList<>();  // Per level: card ID -> group index
		ArrayList<HashMap<String, SparseLongArray>> mapLevels;

		HashMap<Integer,Boolean> mapWhereIds = new HashMap<>();
		HashMap<String,String> mapLangsIds = new HashMap<>();
		HashMap<String,Integer> mapTokenFrequency = new HashMap<>();

		// Levels: {all fields, Field1-2, Field1, Field2, tokens of Field1, tokens of Field2}
		int nLevels = 6;

		mapLevels = new ArrayList<>();
		for (int i = 0; i < nLevels; i++)  mapLevels.add(new HashMap<String, SparseLongArray>());

		String[][] arrDesks = new String[nLevels][];  // All names for a given card: Field1, Field2, token1, token2, ...
		String resultStr = "";

		db.beginTransaction();
	try
	{
		// Fill levels with cards and get all fields for further processing
		int totalCards = cursor.getCount();
		int nWhere = 0, cardId;
		long peerId;
		while (cursor.moveToNext())
		{
			nWhere++;
			// Progress about once per percent; Math.max keeps the step at least 1 for fewer than
			// 100 cards.
			if ((nWhere - 1) % Math.max(1, totalCards/100) == 0)  task.doPublishProgress(nWhere * 100 / totalCards);
			cardId = cursor.getInt(0);

			// Get all values needed for further processing
			String[] arrFields = new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3),
												cursor.getString(4), cursor.getString(5), cursor.getString(6),
												cursor.getString(7), cursor.getString(8)};
			// Row number within the limit marks the card as chosen for the filter that keeps only
			// mixed groups.
			if (skipEmptyFields)  mapWhereIds.put(cardId, nWhere <= maxSimilarCards);
			peerId = cursor.getLong(9);
			cursor.getString(10);

			// Fill arrDesks with content
			arrDesks[0] = new String[]{Tools.concatStrings(arrFields, "\t")};
			arrDesks[1] = new String[]{arrFields[0] + "\t" + arrFields[1]};
			arrDesks[2] = new String[]{arrFields[0]};
			arrDesks[3] = new String[]{arrFields[1]};
			// Split off endings ignoring words to ignore
			arrDesks[4] = Tools.getBlocks(arrFields[0], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore);
			arrDesks[5] = Tools.getBlocks(arrFields[1], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore);
			// Levels 0 and 1 keep their text untrimmed; on levels 2 to 5 names are trimmed and
			// ignored words become null, so they join no group.
			for (int level=2; level < 6; level++) {
				for (int j=0; j < arrDesks[level].length; j++) {
					arrDesks[level][j] = arrDesks[level][j].trim();
					// Remove ignored tokens (interrupt chains of similar cards over this word)
					if (tokensToIgnore.contains(arrDesks[level][j]))
						arrDesks[level][j] = null;
				}
			}
			// Add all words to common token array for further analyses
			for (int i=4; i < 6; i++) {
				for (int j = 0; j < arrDesks[i].length; j++) {
					if (arrDesks[i][j] != null) {
						Integer freq = mapTokenFrequency.get(arrDesks[i][j]);
						if (freq != null)  mapTokenFrequency.put(arrDesks[i][j], freq + 1);
						else  mapTokenFrequency.put(arrDesks[i][j], 1);
					}
				}
			}

			// Appending the short codes of the stack's first two languages keeps equal words of
			// different language pairs in separate groups.
			if (includeLanguage)
			{
				String path = cursor.getString(11);

				// Get languages to append them to names (to distinguish similar words)
				String languages = mapLangsIds.get(path);
				if (languages == null) {
					CardNode tmpNode = getNode(path.split("/"));  // Only to get languages
					languages = Tools.getLangShort(tmpNode.getLanguage1())  +  Tools.getLangShort(tmpNode.getLanguage2());
				}
				// Append languages to names to distinguish similar words (ignored names stay null)
				for (int i=0; i < 4; i++)  if (arrDesks[i][0] != null)  arrDesks[i][0] += languages;
				for (int i=4; i < 6; i++)  for (int j=0; j < arrDesks[i].length; j++)  if (arrDesks[i][j] != null)  arrDesks[i][j] += languages;
			}

			// Add card and its peer ID to all names on every level
			for (int level=0; level < mapLevels.size(); level++)
			{
				HashMap<String,SparseLongArray> mapLevel = mapLevels.get(level);
				for (String name : arrDesks[level])
				{
					if (name != null) {  // Can be null (after removing ignored words)
						SparseLongArray chain = mapLevel.get(name);
						if (mapLevel.get(name) == null) {
							mapLevel.put(name, new SparseLongArray());
							chain = mapLevel.get(name);
						}
						chain.put(cardId, peerId);
					}
				}
			}
		}
		task.incMajorStep();

		// Find max. 20 most frequent token(s) used on more than 4 cards as context help
		final int nMaxFrequentTokens = 20;
		ArrayList<String> listFrequentToken  = new ArrayList<>(nMaxFrequentTokens);
		ArrayList<Integer> listTokenFrequency  = new ArrayList<>(nMaxFrequentTokens);
		int frequency;
		int lastIdx;
		for (int i=0; i < nMaxFrequentTokens; i++) {
			listFrequentToken.add("");  listTokenFrequency.add(0);  // Init for comparing
		}
		// Insertion into a list kept sorted by falling frequency: a token goes before the first
		// smaller entry and the 21st entry is dropped, keeping 20. Tokens with equal frequency
		// stay in the order the HashMap returns them.
		for (String token : mapTokenFrequency.keySet())
		{
			frequency = mapTokenFrequency.get(token);
			if (frequency > 4) {
				for (lastIdx=0; lastIdx < nMaxFrequentTokens; lastIdx++) {
					if (frequency > listTokenFrequency.get(lastIdx)) {
						listTokenFrequency.add(lastIdx, frequency);
						listFrequentToken.add(lastIdx, token);
						listTokenFrequency.remove(nMaxFrequentTokens);
						listFrequentToken.remove(nMaxFrequentTokens);
						break;
					}
				}
			}
		}
		// Remove all not initialised entries
		for (lastIdx = nMaxFrequentTokens -1; lastIdx  >= 0; lastIdx--) {
			if (listTokenFrequency.get(lastIdx) == 0)  listTokenFrequency.remove(lastIdx);
		}
		// Copy lists into arrays. Replace no elements with null.
		if (listTokenFrequency.size() > 0) {
			sMostFrequency = new int[listTokenFrequency.size()];
			sMostFrequentBlocks = new String[listTokenFrequency.size()];
			for (int i = 0; i < listTokenFrequency.size(); i++) {
				sMostFrequentBlocks[i] = listFrequentToken.get(i);
				sMostFrequency[i] = listTokenFrequency.get(i);
			}
		}
		else {
			sMostFrequency = null;
			sMostFrequentBlocks = null;
		}

		for (int i=0; i < nLevels; i++) {
			arrLevels.add(new ArrayList<SparseLongArray>());
			arrLevelIdxs.add(new HashMap<Integer, Integer>(100));
		}

		// Collect groups of cards sharing a name; a group is also added to the following levels
		int nSelected = mapLevels.size();
		// Statistic 0 is the number of distinct names on the last level, the tokens of Field2.
		sSimilarCardsStats[0] = mapLevels.get(nSelected - 1).size();
		int idx = 0;  // Running group index over all levels
		for (int level=0; level < nSelected; level++)
		{
			HashMap<String,SparseLongArray> mapLevelToCheck = mapLevels.get(level);
			// With treatEndingVowels a group found on levels 0 to 3 is copied up to level 3 only,
			// so whole-text groups do not spill into the token levels.
			int nMax = (treatEndingVowels && level < 4) ? 4 : nSelected;
			Iterator<String> iCardsToCheck = mapLevelToCheck.keySet().iterator();
			while (iCardsToCheck.hasNext())
			{
				String name = iCardsToCheck.next();
				SparseLongArray nArr = mapLevelToCheck.get(name);
				// A name on at least two cards forms a group; it is added to its level and all
				// following levels up to nMax, and each card remembers the first group index it
				// got per level. idx runs on across all levels.
				if (nArr.size() > 1)  // A name exists on at least two cards
				{
					for (int level2 = level; level2 < nMax; level2++) {
						arrLevels.get(level2).add(nArr.clone());
						HashMap<Integer,Integer> arrLevelIdx2 = arrLevelIdxs.get(level2);
						for (int i2 = 0; i2 < nArr.size(); i2++) {
							int key = nArr.keyAt(i2);
							if (arrLevelIdx2.get(key) == null)  arrLevelIdx2.put(key, idx);
						}
					}
					idx++;
				}
			}
			// Free space
			mapLevels.remove(level);  mapLevels.add(level, null);
			// Display progress
			task.doPublishProgress(level * 100 / nSelected);
		}
		// Statistic 1 is the number of groups on the last level before merging.
		sSimilarCardsStats[1] = arrLevels.get(nSelected - 1).size();
		task.incMajorStep();

		// Drop the levels of whole Field1 and of tokens of Field1
		arrLevels.remove(4);  arrLevelIdxs.remove(4);
		arrLevels.remove(2);  arrLevelIdxs.remove(2);
		int level2ndLast = arrLevels.size();
		// With treatEndingVowels the token level is not merged.
		if (treatEndingVowels)  level2ndLast--;  // Skip the token level
		// Merge each group into the group with the smallest index of its cards
		for (int level=0; level < level2ndLast; level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			HashMap<Integer,Integer> arrLevelIdx = arrLevelIdxs.get(level);
			int nGroups = arrLevelValues.size();
			for (idx = nGroups -1; idx >= 0; idx--)
			{
				SparseLongArray valIndex = arrLevelValues.get(idx);
				int idxSmallest = nGroups;
				for (int i2=0; i2 < valIndex.size(); i2++)
					idxSmallest = Math.min(idxSmallest, arrLevelIdx.get(valIndex.keyAt(i2)));
				if (idxSmallest < idx) {
					SparseLongArray valIndexTop = arrLevelValues.get(idxSmallest);
					for (int i2 = 0; i2 < valIndex.size(); i2++) {
						int key = valIndex.keyAt(i2);
						if (valIndexTop.get(key, -1L) == -1L)
							valIndexTop.put(key, valIndex.get(key));
						arrLevelIdx.remove(key);
						arrLevelIdx.put(key, idxSmallest);
					}
					arrLevelValues.remove(idx);
				}
			}
			// Display progress
			task.doPublishProgress(level * 100 / 4);
		}
		// Statistic 2 is the number of groups on the last level after merging.
		sSimilarCardsStats[2] = arrLevels.get(arrLevels.size() -1).size();
		task.incMajorStep();

		// Keep only groups mixing selected and not selected cards
		if (skipEmptyFields) {
			for (int level=0; level < arrLevels.size(); level++) {
				ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
				HashMap<Integer,Integer> arrLevelIdx = arrLevelIdxs.get(level);
				for (int i2 = arrLevelValues.size() - 1; i2 >= 0; i2--) {
					SparseLongArray nArr = arrLevelValues.get(i2);
					boolean someCardsSelected = false;
					boolean allCardsSelected = true;
					for (int pos = 0; pos < nArr.size(); pos++) {
						boolean selected = mapWhereIds.get(nArr.keyAt(pos));
						someCardsSelected |= selected;
						allCardsSelected &= selected;
					}
					if (!someCardsSelected  ||  allCardsSelected) {
						for (int pos=0; pos < nArr.size(); pos++) {
							arrLevelIdx.remove(nArr.keyAt(pos));
						}
						// Remove whole group of cards
						arrLevelValues.remove(i2);
					}
				}
				task.doPublishProgress(level * 100 / 4);
			}
		}

		// Statistic 3 is the group count of the last level after this filter.
		sSimilarCardsStats[3] = arrLevels.get(arrLevels.size() -1).size();
		task.incMajorStep();

		// Remove groups with less than 2 cards and, optionally, groups of cards with the same peer ID
		for (int level=0; level < arrLevels.size(); level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			for (int i2=arrLevelValues.size() -1; i2 >= 0; i2--)
			{
				SparseLongArray nArr = arrLevelValues.get(i2);
				int nPeerIds = 0;
				long lastPeerId = 0L;
				for (int pos=0; pos < nArr.size(); pos++)
				{
					long peerIdPos = nArr.get(nArr.keyAt(pos));
					// A peer ID of 0 always counts as a new one
					if (lastPeerId != peerIdPos  ||  peerIdPos == 0L) {
						nPeerIds++;
						lastPeerId = peerIdPos;
					}
				}
				if (nArr.size() < 2)
					arrLevelValues.remove(i2);
				else if (nPeerIds == 1  &&  removeIdenticalCards)
					arrLevelValues.remove(i2);
			}
			task.doPublishProgress(level * 100 / 4);
		}
		task.incMajorStep();

		// Count card numbers for all levels incl. card IDs
		StringBuilder arrLevelsStats = new StringBuilder();
		int nLevelValues2;
		for (int level=0; level < arrLevels.size(); level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			nLevelValues2 = arrLevelValues.size();
			arrLevelsStats.append("\n");
			int nCardsForCurrentLevel = 0;
			for (int j=0; j < nLevelValues2; j++)
			{
				arrLevelsStats.append("_");
				SparseLongArray group = arrLevelValues.get(j);
				nCardsForCurrentLevel += group.size();
				for (int i2=0; i2 < group.size(); i2++)  arrLevelsStats.append(",").append(group.keyAt(i2));
			}
			nSimilarCards[level] = nCardsForCurrentLevel;
			task.doPublishProgress(level * 100 / 4);
		}

		// Map every card ID to the lowest level containing it
		HashMap<Integer,Integer> idxLevelMap = new HashMap<>(arrLevels.get(arrLevels.size()-1).size()*2);
		for (int level = arrLevels.size() -1; level >= 0; level--) {
			for (Integer id : arrLevelIdxs.get(level).keySet()) {
				idxLevelMap.put(id, level);
			}
		}
		sIdxLevelMap = idxLevelMap;

		// Remove empty entries at beginning of arrLevelsStats
		if (arrLevelsStats.length() > 0) {
			resultStr = arrLevelsStats.substring(1)
					.replace("_,", "_").replace("\n_", "\n");
			if (resultStr.startsWith("_"))  resultStr = resultStr.substring(1);  // Remove leading "_" for 1st level
		}
		else {
			// Fallback for an empty result: four empty levels.
			resultStr = "\n\n\n";
		}

		db.setTransactionSuccessful();
		transactionFinished = true;
	}
	catch (Throwable e)
	{
		Tools.handleException(e);
	}
	finally
	{
		// Stop transaction and release db access for other threads
		db.endTransaction();
		if (cursor != null)  cursor.close();
	}
		// Statistic 4 is the elapsed time measured since Tools.tic at the start.
		sSimilarCardsStats[4] = Tools.toc();
		System.gc();
		return resultStr;
	}
	
	// =================================================================================================================

	/**
	 * Selects the cards of the given groups (separated by "_") that pass the repetition, level or path filter.
	 * If the filter is restrictive, the cards that do not pass it are unselected.
	 */
	public int selectFilter(final String itemIds, final int filterIdx, final int orderIdx, final String fixedPath,
		final boolean includeSubfolders, boolean[] levelFilter, boolean[] repetitionsFilter, boolean filterIsRestrositive, AsyncTaskEx<Context, Integer, String> task) {
		
		// Selects or unselects the cards of the "_"-separated groups in itemIds, as produced by
		// findSimilarCards; filterIdx 0 or more limits the work to that one group. A repetitions
		// filter or a level filter decides per group; otherwise each group is queried and, with
		// fixedPath null, only its first card in the chosen order is selected. Returns the number
		// of cards selected by the final update.
		int 						totalResult = 0;
		SQLiteDatabase 				db			= mDatabase.getWritableDatabase();
		Cursor 						cursor 		= null;
		String						order		= null;
		StringBuilder 				selectIdx 	= null; 
		StringBuilder 				unselectIdx = null; 
		
		// Cards collected for selection get Selected 1 and, with the restrictive filter, the other
		// cards get 0.
		boolean selectWhenFound = true;
		boolean unselectWhenNotFound = false;
		
		String[] itemIndices = itemIds.split("_");
		
		if(filterIdx >= 0) {
			String tmpItemIndices = itemIndices[filterIdx];
			itemIndices = new String[1];
			itemIndices[0] = tmpItemIndices;
		}
			
		String wildCard = includeSubfolders ? "*" : "";

		
        // Begin transaction
		db.beginTransaction();
		try {
			
			selectIdx	 	= new StringBuilder();
			unselectIdx = new StringBuilder();
			
           	if(task != null) {	                	
				task.setProgressRange(itemIndices.length);
           	}
			
           	for(int i = 0; i < itemIndices.length; i++) {
           		
           		String idxStr = itemIndices[i];

           		if( repetitionsFilter != null) {

           			String[] itemIdsArray = idxStr.split(",");
           			// The number of ids in the group decides: flags 0 to 4 stand for 2, 3, 4, 5
           			// and more than 5 cards, flag 5 accepts every group.
           			int repetitions = itemIdsArray.length;

           			boolean includeItem = 
           					(repetitionsFilter[0] && repetitions == 2) ||
           					(repetitionsFilter[1] && repetitions == 3) ||
           					(repetitionsFilter[2] && repetitions == 4) ||
           					(repetitionsFilter[3] && repetitions == 5) ||
           					(repetitionsFilter[4] && repetitions > 5) ||
           					repetitionsFilter[5];

           			if(includeItem) {
           				selectIdx.append(",");
           				selectIdx.append(idxStr);
           			}
           			else 
           				if(filterIsRestrositive) {
           					unselectIdx.append(",");
           					unselectIdx.append(idxStr);
           				}
           			
           			if(task != null) {
           				task.doPublishProgress(i+1);
           			}
           			continue;
           		}
           		else if(levelFilter != null) {

           			String[] itemIdsArray = idxStr.split(",");

           			// The group keeps a level only if all its cards share it
           			int itemLevel =  sIdxLevelMap.get(Integer.parseInt(itemIdsArray[0]));
           			for (int j = 0; j < itemIdsArray.length; j++) {
           				int levelItem = sIdxLevelMap.get(Integer.parseInt(itemIdsArray[j]));
           				if(itemLevel != levelItem) {
           					itemLevel = -1;
           					break;
           				}
           			}

           			if(itemLevel >= 0 && levelFilter[itemLevel]) {
           				selectIdx.append(",");
           				selectIdx.append(idxStr);
           			}
           			else {
           				if(filterIsRestrositive) {
           					unselectIdx.append(",");
           					unselectIdx.append(idxStr);
           				}
           			}
           			if(task != null) {
           				task.doPublishProgress(i+1);
           			}
           			continue;
           		}
           		
           		StringBuilder where = new StringBuilder();
           		where.append("_id");
           		where.append(" IN (");
           		where.append(idxStr);
           		where.append(")");
           		// With the restrictive filter only cards that are still selected are considered.
           		if(filterIsRestrositive) {
           			where.append(" AND ");
           			where.append("Selected");
           			where.append(" = 1");
           		}
           		        	
               	// With a fixed path the cards inside that path (and with includeSubfolders below
               	// it) sort first; quotes in the path are doubled for the SQL literal.
               	if (fixedPath != null) {
               		order = "CASE "
               					+ " WHEN " + "ItemPath" + " GLOB '"
               					+ fixedPath.replace("'", "''")
               					+ wildCard 
               					+ "' THEN 0 ELSE 1 END";
               	}
               	else {
               		switch(orderIdx) {
               		case 0:
               			order = "DayCreated" + " ASC" ;
               			break;
               		case 1:
               			order = "DayCreated" + " DESC" ;
               			break;
               		case 2:
               			// Orders 2 to 5 sort by interval or commit day and only consider committed
               			// cards.
               			order = "CurrInt" + " DESC" ;
        				where.append(" AND ");
        				where.append("DayCommmited");
        				where.append(" > 0");
               			break;
               		case 3:
               			order = "CurrInt" + " ASC" ;
        				where.append(" AND ");
        				where.append("DayCommmited");
        				where.append(" > 0");
               			break;
               		case 4:
               			order = "DayCommmited" + " ASC" ;
        				where.append(" AND ");
        				where.append("DayCommmited");
        				where.append(" > 0");
               			break;
               		case 5:
               			order = "DayCommmited" + " DESC" ;
        				where.append(" AND ");
        				where.append("DayCommmited");
        				where.append(" > 0");
               			break;
               		default:
               			order = "" ;
               			break;
               		}               		
               	}
               	
				cursor = db.query("FlashCards",
						new String[] { "_id", "ItemPath"},
				        where.toString(),
						null, null,
						null, order, null);
				
				int selectedTopIdx = 0;
				while (cursor.moveToNext()) {
					// Without a fixed path selectedTopIdx stays 1 after the first hit, so only the
					// first row of each group is selected. With a fixed path it is reset after
					// each hit, so every card in the path is selected.
					if(selectedTopIdx == 0
							&& (fixedPath == null ||
								   cursor.getString(1).equals(fixedPath)
								|| (cursor.getString(1).startsWith(fixedPath) && includeSubfolders) 
							)) {
						selectIdx.append(",");
						selectIdx.append(cursor.getString(0));
						totalResult++;
						selectedTopIdx++;
						if(fixedPath != null) {
							selectedTopIdx = 0;
						}
					}
					else {
						if(filterIsRestrositive) {
							unselectIdx.append(",");
							unselectIdx.append(cursor.getString(0));
						}
					}
				}
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			
				if(task != null) {	                	
					task.doPublishProgress(i+1);
	           	}
				
           	}
           	
           	ContentValues cv = new ContentValues();

			if(selectIdx.length() > 0) {
				cv.put("Selected", selectWhenFound ? 1 : 0);
				// totalResult is replaced by the number of rows the update changed.
				totalResult = db.update( "FlashCards", cv, 
						"_id" +  " IN (" + selectIdx.substring(1) + ")", null);
			}
			
			if (unselectIdx.length() > 0) {
				cv.put("Selected", unselectWhenNotFound ? 1 : 0);
				db.update( "FlashCards", cv, 
						"_id" +  " IN (" + unselectIdx.substring(1) + ")", null);
			}

			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			sTransactionResult += "SQL Error: " + e.getMessage() + "\n";
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			if(cursor != null) {
				cursor.close();
			}
		}
		return totalResult;
	}
			
	
	
	/**
	 * Adds a common link to each group of cards that has none yet.
	 */
	public int addSimilarLinkToEachGroup(final String itemIds,
			AsyncTaskEx<Context, Integer, String> task) {
		
		// Gives each "_"-separated group without a common link a new link of type "s" and returns
		// the number of groups linked. hasCommonLink also reports true when all cards share a
		// non-zero peer id, so such groups are skipped as well.
		int					totalResult = 0;
		int 				max			= -1;	
		
		mDatabase.getWritableDatabase();

			String[] itemIndices = itemIds.split("_");
			
			max = itemIndices.length;
						
           	if(task != null) {
           		task.setProgressRange(max);
           	}
			
           	for(int i = 0; i < itemIndices.length; i++) {
           		
           		String idxStr = itemIndices[i];
           		
           		StringBuilder where = new StringBuilder();
           		where.append("_id");
           		where.append(" IN (");
           		where.append(idxStr);
           		where.append(")");
           		
				if(!hasCommonLink(where.toString())) {
					addLinks(where.toString(), "s", 0L);
					totalResult++;
				}
			
				// Progress is published for every tenth group.
				if(task != null && i%10 == 0) {	                	
					task.doPublishProgress(i+1);
	           	}
			}
           	
		return totalResult;
	}
    
	/**
	 * Gives the cards that share the same value (ignoring case) in the given field a common family id.
	 */
	public int makeSeparateFamilies(final String fieldName, final String whereForDataCollection,
			AsyncTaskEx<Context, Integer, String> task) {
		
		// Gives cards with the same value in fieldName, compared in lower case after sorting, one
		// shared PeerId; returns the number of such families. Cards with a unique value are left
		// alone.
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();
		
		Cursor cursor = db.query( "FlashCards", 
				new String[]{ "_id", fieldName },
				whereForDataCollection, 
				null, null, null, fieldName, null
				);
		
		// Starting values for the comparison; the first card is compared with these instead of a
		// real value.
		String	lastQuestion	= "aajshgj"; // dummy value
		
		String	prelastQuestion	= "kjyylkcjl"; // dummy value
		int		prelastID		= -1;
		
		int		total		 = 0;
		int		reccnt		 = 0;
		
		ContentValues  values	= new ContentValues();
	    
    	int max = cursor.getCount();

		if(task != null) {	                	
			task.setProgressRange(max);
       	}

        // Begin transaction
		db.beginTransaction();
		try {
			
	    	while(cursor.moveToNext() ) {
	    		
	    		int idx 					= cursor.getInt(0);
	    		String currentQuestion 	= cursor.getString(1).toLowerCase(Locale.getDefault());
	    		
	    		// For the values a, a, b: the first "a" sets PeerId to the id made from "a"; the
	    		// second finds the previous value equal and the one before it different, so the
	    		// first card and then itself are updated; "b" only prepares a new id.
	    		if(currentQuestion.equals(lastQuestion)) {
	    			// The first card of a new family is updated together with its first partner
	    			if(!lastQuestion.equals(prelastQuestion)) {
	    				db.update(  "FlashCards", values, 
	    						"_id" + " = " + prelastID, null);
	    				total++;
	    				
	    			}
	    			db.update(  "FlashCards", values, 
        							"_id" + " = " + idx, null);
	    		}
	    		else {
					// The id is made from the value, so equal values in separate runs get the same
					// id.
					long		hash36	= Card.genRandomId(currentQuestion);
					values.put("PeerId", hash36);
	    		}
				if(reccnt%10 == 0 && task != null) {	                	
					task.doPublishProgress(reccnt+1);
	           	}
				reccnt++;
	    		
	    		prelastQuestion	= lastQuestion;
	    		prelastID		= idx;
	    		lastQuestion = currentQuestion;
	    	}
			
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (SQLException e) {
			sTransactionResult += "SQL Error: " + e.getMessage() + "\n";
		} finally {
			db.endTransaction();
			cursor.close();
		}
		return total;
	}
    
	/**
	 * Puts one new family id on all selected cards.
	 */
	public int makeOneFamily(AsyncTaskEx<Context, Integer, String> task) {
		// Gives all selected cards one new PeerId in a single update without a transaction;
		// returns the number of cards.
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();

		ContentValues  values	= new ContentValues();
		long	hash36	= Card.genRandomId("");
		values.put("PeerId", hash36);
		return  db.update(  "FlashCards", values, 
				"Selected" + " = 1", null);
	}

	/**
	 * Puts a new family id on the selected cards of each group, or on all selected cards if no groups are given.
	 */
	public int makeFamily(final String currentNodes, AsyncTaskEx<Context, Integer, String> task) {
		// Gives the selected cards of each "_"-separated group of ids their own new PeerId; with
		// currentNodes null a single pass covers all selected cards. Returns the number of cards
		// updated.
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();
		
		ContentValues  values	= new ContentValues();
		String []nodeArray 		= {""};
		int retVal 				= 0;
		
		if(currentNodes != null) {
			nodeArray = currentNodes.split("_");
		}
		
	
        // Begin transaction
		db.beginTransaction();
		try {
			
	    	for(int i = 0; i < nodeArray.length; i++) {
		    	String nodeString = nodeArray[i];

				StringBuilder where = new StringBuilder();
				
				if(nodeString.length() > 0) {
					where.append("_id");
					where.append(" IN (");
					where.append(nodeString);
					where.append(")");
					where.append(" AND ");
				}
				where.append("Selected");
				where.append(" = 1");
			
				long hash36	= Card.genRandomId("");
				values.put("PeerId", hash36);
				retVal += db.update(  "FlashCards", values, where.toString(), null);
			}
			
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (SQLException e) {
			sTransactionResult += "SQL Error: " + e.getMessage() + "\n";
			Tools.handleException(e);
		} finally {

			db.endTransaction();
		}
		return retVal;
	}

	/**
	 * Unselects (or deletes, if selected indices are given) the cards of the path whose selection state matches,
	 * and removes them from the given index lists.
	 */
	public int hideItems(int filterLevel, StringBuilder path, StringBuilder currSelectedIdxs,
			boolean showSelected, AsyncTaskEx<Context, Integer, String> task) {
		
		// Takes the cards of the given groups whose Selected state equals showSelected and either
		// deletes them (when currSelectedIdxs is given) or unselects them, then removes their ids
		// from path and from currSelectedIdxs. Returns the number of cards found.
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();

		boolean deleteNodes = currSelectedIdxs != null;
		
		String selectedNodeIDX = "";

		if(deleteNodes) {
			// Wrapping with "-1," and ",-1" gives every id a separator on both sides, as
			// removeEntry expects.
			selectedNodeIDX =  "-1," + currSelectedIdxs.toString() + ",-1" ; 
		}
		
		String allItemIdsStr = path.toString();
		String[] allItemIds = allItemIdsStr.split("_");
		
		String allNodeIDX = "-1," + allItemIdsStr + ",-1" ;
		
		// filterLevel 0 or more picks one group; otherwise all groups are searched, "_" turned
		// into ",".
		String queryNodeIDX = filterLevel >= 0 ? allItemIds[filterLevel] : allNodeIDX.replace("_", ",");
		
		int 				noDeletedElements			= 0;
        
		// Begin transaction
		db.beginTransaction();

		ContentValues cv = new ContentValues();
		cv.put("Selected", 0);
		
		Cursor cursor = null;
		
		try {
			
			StringBuilder where = new StringBuilder();
    		where.append("_id");
    		where.append(" IN (");
    		where.append(queryNodeIDX);
    		where.append(")");
    		where.append(" AND ");
    		where.append("Selected");
    		where.append(" = ");
    		where.append(showSelected ? "1" : "0" );
     		
    		cursor = db.query("FlashCards", 
					new String[]{ "_id" },
			        where.toString(),
					null, null, 
					null, null, null);

    		
    		noDeletedElements = cursor.getCount();
    		
    		while(cursor.moveToNext()) {
    			String idx = String.valueOf(cursor.getInt(0));
    			
    			allNodeIDX			= removeEntry(allNodeIDX, idx);

    			if(deleteNodes) {
    				selectedNodeIDX		= removeEntry(selectedNodeIDX, idx);
    			} 

    		}

    		if(deleteNodes) {
	    		db.delete( "FlashCards", where.toString(), null );
    		}
    		else {
	            db.update( "FlashCards", cv, where.toString(), null);
    		}
	
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			sTransactionResult += "SQL Error: " + e.getMessage() + "\n";
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			if(cursor != null) {
				cursor.close();
			}
		}
		
		if(deleteNodes) {
			currSelectedIdxs.setLength(0);
			if(selectedNodeIDX.length() > 6) {
				// The three-character wrappers are removed again: "-1,3,8_4,9,-1" without 8
				// becomes "-1,3_4,9,-1" and then "3_4,9". A length of 6 or less means only the
				// wrappers remain, and the list becomes empty.
				currSelectedIdxs.append(selectedNodeIDX.substring(3, selectedNodeIDX.length()-3));
			}
			invalidateNumbers(256, -2);
		}
		
		path.setLength(0);
		if(allNodeIDX.length() > 6) {
			path.append(allNodeIDX.substring(3, allNodeIDX.length()-3));
		}
		
		return noDeletedElements;
	}

    /**
     * Combines the cards of each group into the group's first card: Field1 and Field2 gain the
     * tokens they lack, Field3 to Field8 gain the lines they lack, links are joined, and the other
     * cards are deleted. Returns the cards combined (the base card included), the groups combined
     * and the number of groups. With filter null the selected cards form one group.
     */
    public int[] combineCards(StringBuilder filter, int selected, int order, boolean filterByItemPath, String itemPath, boolean inclSubpaths, StringBuilder cardIds, boolean keepSelection, HashSet<Integer> rowList, AsyncTaskEx<Context, Integer, String> task) {
        try {
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            boolean byId = filter != null;
            String[] idList = {""};
            HashSet<String> hashset = new HashSet<>();
            db.beginTransaction();
            String selIds = "";
            String cclIds = "";
            if (byId) {
                // The id lists are wrapped with "-1," and ",-1" so removeEntry finds every id with
                // a separator on both sides; they are unwrapped again at the end.
                cclIds = "-1," + cardIds.toString() + ",-1";
                String filterStr = filter.toString();
                idList = filterStr.split("_");
                selIds = "-1," + filterStr + ",-1";
                if (selected >= 0)
                    idList = new String[]{idList[selected]};
            }
            String subpathWildcard = inclSubpaths ? "*" : "";
            Cursor cursor = null;
            int combined = 0;
            int groups = 0;
            try {
                for (int group = 0; group < idList.length; group++) {
                    String groupIds = idList[group];
                    StringBuilder where = new StringBuilder();
                    if (byId) {
                        where.append("_id");
                        where.append(" IN (");
                        where.append(groupIds);
                        where.append(")");
                        if (!filterByItemPath) {
                            where.append(" AND ");
                            where.append("Selected");
                            where.append(" = 1");
                        }
                    } else {
                        where.append("Selected");
                        where.append(" = 1");
                    }
                    // Order of the cards, which decides the base card: a given itemPath puts cards
                    // in that path first; otherwise filterByItemPath puts selected cards first;
                    // otherwise order 0 sorts by CurrInt descending, then DayCreated ascending,
                    // order 1 by DayCommmited descending, then DayCreated descending, and other
                    // orders leave the database order.
                    String orderBy = itemPath != null ? "CASE  WHEN ItemPath GLOB " + DatabaseUtils.sqlEscapeString(itemPath + subpathWildcard) + " THEN 0 ELSE 1 END" : filterByItemPath ? "Selected DESC" : order != 0 ? order != 1 ? "" : "DayCommmited DESC, DayCreated DESC" : "CurrInt DESC, DayCreated ASC";
                    String[] columns = new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "BondId"};
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = db.query("FlashCards", columns, where.toString(), null, null, null, orderBy, null);
                    ContentValues values = new ContentValues();
                    values.put("Selected", 0);
                    cursor.getCount();
                    Card card2 = new Card("");
                    String[][] extTokens = new String[2][];
                    String[] linkIds = new String[0];
                    String[] block = Settings.getTokenDelimiter().split("/", -1);
                    String combineWith = Settings.sCombineWith;
                    // The joining text gets a trailing space unless it is a line break.
                    if (!combineWith.equals("\n"))
                        combineWith = combineWith + " ";
                    boolean ignoreCase = true;
                    if (Settings.sFriendsCaseSensitive) {
                        ignoreCase = false;
                    }
                    int nBlanks = 0;
                    boolean firstCard = true;
                    while (cursor.moveToNext()) {
                        int cardIdx = cursor.getInt(0);
                        if (firstCard) {
                            // the first card of a group is the one the others are merged into
                            card2.readCard(mDatabase, cardIdx);
                            // The base card has to be selected and, when a path is given, lie in
                            // it or with inclSubpaths below it; otherwise the whole group is
                            // skipped.
                            if (!(card2.selected == 1 && (filterByItemPath || itemPath == null
                                    || card2.itemPath.equals(itemPath) || card2.itemPath.startsWith(itemPath) && inclSubpaths))) {
                                break;
                            }
                            extTokens[0] = Tools.getBlocks(card2.fields[0], block, true, ignoreCase, false, hashset);
                            extTokens[1] = Tools.getBlocks(card2.fields[1], block, true, ignoreCase, false, hashset);
                            linkIds = card2.linkIds.split(",");
                            if (linkIds[0].length() == 0) {
                                linkIds = new String[0];
                            }
                            // The base card is unselected in the database and removed from
                            // sIdxLevelMap, since it now stands for the combined card.
                            db.update("FlashCards", values, "_id = " + card2.cardIdx, null);
                            HashMap<Integer, Integer> idxLevelMap = sIdxLevelMap;
                            if (idxLevelMap != null) {
                                idxLevelMap.remove(Integer.valueOf(cardIdx));
                            }
                            if (!keepSelection && byId) {
                                selIds = removeEntry(selIds, String.valueOf(cardIdx));
                                cclIds = removeEntry(cclIds, String.valueOf(cardIdx));
                                card2.selected = 0;
                            }
                            combined++;
                            groups++;
                            firstCard = false;
                        } else {
                            for (int ix = 0; ix < 8; ix++) {
                                String item = cursor.getString(ix + 1);
                                if (ix < 2) {
                                    // Tokens of Field1 and Field2 are added only when the field
                                    // text differs and the token is not yet in the base list.
                                    if (!card2.fields[ix].equals(item)) {
                                        for (String curEntry : Tools.getBlocks(item, block, true, ignoreCase, false, hashset)) {
                                            if (Tools.findInStrings(extTokens[ix], curEntry) < 0)
                                                extTokens[ix] = Tools.appendStrings(extTokens[ix], curEntry);
                                        }
                                    }
                                } else if (!item.isEmpty() && !card2.fields[ix].equals(item) && !item.equals(card2.fields[ix])) {
                                    // Field3 to Field8 are merged line by line: lines of the other
                                    // card that the base lacks are appended, and an empty base
                                    // field takes the other card's text whole.
                                    if (!card2.fields[ix].isEmpty()) {
                                        String[] curEntries = card2.fields[ix].split("\n");
                                        String[] newEntries = item.split("\n");
                                        for (int jx = 0; jx < newEntries.length; jx++) {
                                            if (Tools.findInStrings(curEntries, newEntries[jx]) < 0)
                                                curEntries = Tools.appendStrings(curEntries, newEntries[jx]);
                                            card2.fields[ix] = Tools.concatStrings(curEntries, "\n");
                                        }
                                    } else {
                                        card2.fields[ix] = item;
                                    }
                                }
                            }
                            // Field1 and Field2 are rebuilt from the token lists joined with
                            // combineWith after each absorbed card.
                            card2.fields[0] = Tools.concatStrings(extTokens[0], combineWith);
                            card2.fields[1] = Tools.concatStrings(extTokens[1], combineWith);
                            // Bond ids of the absorbed card are added to the base card so its
                            // links carry over.
                            String[] bondIds = cursor.getString(9).split(",");
                            if (bondIds[0].length() > 0) {
                                for (String bondId : bondIds) {
                                    if (Tools.findInStrings(linkIds, bondId) < 0)
                                        linkIds = Tools.appendStrings(linkIds, bondId);
                                }
                                if (linkIds.length > 0)
                                    card2.linkIds = Tools.concatStrings(linkIds, ",");
                            }
                            // The base card is written before the absorbed card is removed.
                            card2.rewriteCard(db, 0);
                            Card.removeCardFromDatabase("_id = " + cardIdx, false, rowList, null);
                            if (byId) {
                                selIds = removeEntry(selIds, String.valueOf(cardIdx));
                                cclIds = removeEntry(cclIds, String.valueOf(cardIdx));
                            }
                            combined++;
                        }
                        // Progress per ten cards is published only for empty group ids.
                        if (groupIds.isEmpty()) {
                            nBlanks++;
                            if (nBlanks % 10 == 0 && task != null) {
                                task.doPublishProgress(nBlanks);
                            }
                        }
                    }
                    if (task != null) {
                        task.doPublishProgress((group + 1) * 99 / idList.length);
                    }
                }
                db.setTransactionSuccessful();
                transactionFinished = true;
            } catch (Exception e) {
                sTransactionResult = sTransactionResult + "SQL Error: " + e.getMessage() + "\n";
                Tools.handleException(e);
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (byId) {
                cardIds.setLength(0);
                if (cclIds.length() > 6) {
                    cardIds.append(cclIds.substring(3, cclIds.length() - 3));
                }
                filter.setLength(0);
                if (selIds.length() > 6) {
                    filter.append(selIds.substring(3, selIds.length() - 3));
                }
            }
            return new int[]{combined, groups, idList.length};
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged.
            throw rethrow$(thrown);
        }
    }

    /**
     * Removes one id from an id list that uses "," between ids, "_" between groups and "\n"
     * between levels. Each case keeps the separator that still separates neighbours: for
     * "-1,3,8_4,9,-1" and id 8 the first rule removes ",8" before "_" and gives "-1,3_4,9,-1". An
     * id alone on a level leaves "\n\n", an empty level. The id is inserted into the regex as is.
     */
    private String removeEntry(String string, String entryStr) {
        String oldLen = string;
        String newLen = oldLen;
        newLen = newLen.replaceAll("(," + entryStr + ")(?=[_,\n])", "");
        newLen = newLen.replaceAll("(_" + entryStr + ",)", "_");
        newLen = newLen.replaceAll("(_" + entryStr + "\n)", "\n");
        newLen = newLen.replaceAll("(_" + entryStr + "_)", "_");
        newLen = newLen.replaceAll("(\n" + entryStr + ",)", "\n");
        newLen = newLen.replaceAll("(\n" + entryStr + "_)", "\n");
        return newLen.replaceAll("(\n" + entryStr + "\n)", "\n\n");
    }

    /**
     * Swaps the contents of two columns for the cards chosen by genWhere and, with swapFieldNames,
     * swaps the field names too; returns the number of cards.
     */
    public int swapFields(CardNode selNode, int order, boolean filterByItemPath, String itemPath, String fldNameStr1, String fldNameStr2, boolean swapFieldNames, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        String fldNameArr1 = fldNameStr1;
        String fldNameArr2 = fldNameStr2;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id", fldNameArr1, fldNameArr2, "UpdateInfo"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        SQLiteStatement update = db.compileStatement("UPDATE FlashCards SET " + fldNameArr1 + " = ?, " + fldNameArr2 + " = ?, UpdateInfo = ?  WHERE _id = ?");
        db.beginTransaction();
        try {
            int i_card = 0;
            while (cursor.moveToNext()) {
                String fldContents1 = cursor.getString(1);
                String fldContents2 = cursor.getString(2);
                String updateInfo = cursor.getString(3);
                update.bindString(1, fldContents2);
                update.bindString(2, fldContents1);
                // The modification flag is computed only when the two contents differ, from the
                // fields as read before this update; equal contents keep UpdateInfo.
                if (!fldContents2.equals(fldContents1)) {
                    int cardIdx = cursor.getInt(0);
                    Card card = new Card("");
                    card.readCard(mDatabase, cardIdx);
                    updateInfo = Card.setModFlag(updateInfo, card.fields.clone());
                }
                update.bindString(3, updateInfo);
                update.bindString(4, cursor.getString(0));
                update.execute();
                int i_card2 = i_card + 1;
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            if (swapFieldNames) {
                int fldNum1 = Tools.findInStrings(Constants.CARD_COLUMNS, fldNameArr1);
                int fldNum2 = Tools.findInStrings(Constants.CARD_COLUMNS, fldNameArr2);
                // With mode 0 the names of selNode are swapped, otherwise the names of its
                // selected children.
                if (order == 0) {
                    selNode.swapFieldNames(fldNum1, fldNum2);
                } else {
                    for (CardNode node : selNode.getNodes()) {
                        if (node.getSelected())
                            node.swapFieldNames(fldNum1, fldNum2);
                    }
                }
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
            update.close();
        }
        return numCards;
    }

    /**
     * Moves the content of field toField to field fromField and shifts the fields between them one
     * step towards toField. From 1 to 3, fields [a, b, c, d] become [a, d, b, c]; from 3 to 1 they
     * become [a, c, d, b]. Returns the number of cards.
     */
    public int rotateFields(CardNode selNode, int order, boolean filterByItemPath, String itemPath, int fromField, int toField, boolean rotateFieldNames, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        db.beginTransaction();
        try {
            int i_card = 0;
            Card card = new Card("");
            while (cursor.moveToNext()) {
                int i = 0;
                card.readCard(mDatabase, cursor.getInt(0));
                String tmpFld = card.fields[toField];
                if (fromField < toField) {
                    for (i = toField - 1; i >= fromField; i--) {
                        card.fields[i + 1] = card.fields[i];
                    }
                } else {
                    for (i = toField; i < fromField; i++) {
                        card.fields[i] = card.fields[i + 1];
                    }
                }
                card.fields[fromField] = tmpFld;
                card.rewriteCard(mDatabase.getWritableDatabase(), 1);
                int i_card2 = i_card + 1;
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            // The names are rotated with adjacent swaps in the same direction: from 1 to 3 the
            // swaps (2, 3) then (1, 2) turn [A, B, C, D] into [A, D, B, C], matching the contents.
            if (rotateFieldNames) {
                if (fromField < toField) {
                    for (int i = toField - 1; i >= fromField; i--) {
                        int fldNum2 = i + 1;
                        if (order == 0) {
                            selNode.swapFieldNames(i, fldNum2);
                        } else {
                            for (CardNode node : selNode.getNodes()) {
                                if (node.getSelected())
                                    node.swapFieldNames(i, fldNum2);
                            }
                        }
                    }
                } else {
                    for (int i2 = toField; i2 < fromField; i2++) {
                        int fldNum1 = i2;
                        int fldNum22 = fldNum1 + 1;
                        if (order == 0) {
                            selNode.swapFieldNames(fldNum1, fldNum22);
                        } else {
                            for (CardNode node2 : selNode.getNodes()) {
                                if (node2.getSelected())
                                    node2.swapFieldNames(fldNum1, fldNum22);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return numCards;
    }

    /**
     * Writes fldContents into the named column of every chosen card and returns the number of
     * cards; only cards whose content changes get a new modification flag.
     */
    public int setField(CardNode selNode, int order, boolean filterByItemPath, String itemPath, String fldNameStr, String fldContents, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        String fldNameArr1 = fldNameStr;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id", fldNameArr1, "UpdateInfo"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        SQLiteStatement update = db.compileStatement("UPDATE FlashCards SET " + fldNameArr1 + " = ?, UpdateInfo = ?  WHERE _id = ?");
        db.beginTransaction();
        try {
            int i_card = 0;
            while (cursor.moveToNext()) {
                String fldContents1 = cursor.getString(1);
                String updateInfo = cursor.getString(2);
                update.bindString(1, fldContents);
                if (!fldContents1.equals(fldContents)) {
                    int cardIdx = cursor.getInt(0);
                    Card card = new Card("");
                    card.readCard(mDatabase, cardIdx);
                    updateInfo = Card.setModFlag(updateInfo, card.fields.clone());
                }
                update.bindString(2, updateInfo);
                update.bindString(3, cursor.getString(0));
                update.execute();
                int i_card2 = i_card + 1;
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
            update.close();
        }
        return numCards;
    }
	
	/**
	 * Splits the text of FieldName at the first Separator: the part before goes to NewField, the
	 * rest to RemainderField. "dog|Hund" with "|" gives "dog" and "Hund"; without a separator
	 * NewField gets the whole text and RemainderField an empty string. Returns the number of
	 * cards.
	 */
	public int splitField(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
			String FieldName, String NewField, String RemainderField, String Separator, AsyncTaskEx<Context, Integer, String> AsyncTask){
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
									   new String[] {"_id", FieldName, NewField, RemainderField, "UpdateInfo" },
									   Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
														+ " SET " + NewField + " = ?, " + RemainderField + " = ?,"
														+ " UpdateInfo = ? "
														+ " WHERE _id = ?" );
		
		db.beginTransaction();
		try {
			int i = 0;
			String FullText, Field1, Field2, UpdateInfo, ModValue, Remainder;
			int SepIndex;
			int SepLen = Separator.length ();
			while (FlashCards.moveToNext()) {
				FullText = FlashCards.getString (1);
				Field1 = FlashCards.getString (2);
				Field2 = FlashCards.getString (3);
				UpdateInfo = FlashCards.getString (4);
				
				SepIndex = FullText.indexOf (Separator);
				if (SepIndex >=0) {
					ModValue = FullText.substring (0, SepIndex);
					Remainder = FullText.substring (SepIndex + SepLen);
					FullText = ModValue;
				} else
					Remainder = "";
				
				updateStmt.bindString( 1, FullText );
				updateStmt.bindString( 2, Remainder );
				
				// The modification flag is computed only when one of the two target fields
				// changes.
				if(!Field1.equals(FullText) || !Field2.equals(Remainder)){
					Card card = new Card("");
					card.readCard(mDatabase, FlashCards.getInt(0));
					ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
				} else
					ModValue = UpdateInfo;
				updateStmt.bindString(3, ModValue);
				updateStmt.bindString( 4, FlashCards.getString(0));
				updateStmt.execute();
				
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Moves a leading article of FieldName into NewField and writes the rest into RemainderField.
	 * With the list "der ;die " and "der Hund", an empty NewField and trimming on, NewField
	 * becomes "der" and RemainderField "Hund"; a non-empty NewField gets a space and the article
	 * appended. Without a matching article NewField keeps its value and RemainderField gets the
	 * whole text.
	 */
	public int extractArticle(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
							  String FieldName, String NewField, String RemainderField, String ArticleList, boolean RemoveExtraSpaces, AsyncTaskEx<Context, Integer, String> AsyncTask){
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
				new String[] {"_id", FieldName, NewField, RemainderField, "UpdateInfo" },
				Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
				+ " SET " + NewField + " = ?, " + RemainderField + " = ?,"
				+ " UpdateInfo = ? "
				+ " WHERE _id = ?" );

		// The -1 limit keeps empty entries, and an empty article matches every text; it moves
		// nothing but ends the search.
		String[] ArticleSplit = ArticleList.split(";", -1);
		db.beginTransaction();
		try {
			int i = 0;
			String FullText, Field1, Field2, UpdateInfo, ModValue, NewValue;
			try {
				while (FlashCards.moveToNext ()) {
					FullText = FlashCards.getString (1);
					Field1 = FlashCards.getString (2);
					Field2 = FlashCards.getString (3);
					UpdateInfo = FlashCards.getString (4);

					NewValue = Field1;
					for (String Article : ArticleSplit) {
						if (FullText.startsWith (Article)) {
							ModValue = FullText.substring (0, Article.length ());
							if(!Field1.isEmpty()) ModValue = Field1 +" "+ ModValue;
							NewValue = ModValue;
							FullText = FullText.substring(Article.length());
							if(RemoveExtraSpaces){
								NewValue = NewValue.trim();
								FullText = FullText.trim();
							}
							break;
						}
					}

					updateStmt.bindString(1, NewValue);
					updateStmt.bindString(2, FullText);

					if(!Field1.equals(NewValue) || !Field2.equals(FullText)){
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
					} else
						ModValue = UpdateInfo;
					updateStmt.bindString(3, ModValue);
					updateStmt.bindString(4, FlashCards.getString(0));
					updateStmt.execute();

					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Lower-cases the field with the default locale; only cards whose text changes are written.
	 * Returns the number of cards read.
	 */
	public int toLowercase(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
	              String FieldName, AsyncTaskEx<Context, Integer, String> AsyncTask){
		
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			+ " SET " + FieldName + " = ?,"
			+ " UpdateInfo = ? "
			+ " WHERE _id = ?" );
		
		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);
					
					ModValue = CurrentField.toLowerCase (Locale.getDefault ());
					updateStmt.bindString( 1, ModValue );
					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
						
						updateStmt.bindString(2, ModValue);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Trims the field; only cards whose text changes are written. Returns the number of cards
	 * read.
	 */
	public int trimField(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						 String FieldName, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);

					ModValue = CurrentField.trim();
					updateStmt.bindString( 1, ModValue );
					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());

						updateStmt.bindString(2, ModValue);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Removes the HTML tags chosen in recChecked from the field, optionally turns "&nbsp;" into a
	 * non-breaking space character, and trims; "All" picks every tag. Only changed cards are
	 * written; returns the number of cards read.
	 */
	public int removeHtml(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						   String FieldName, String recChecked, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		String RecMatchStr = "";
		boolean removeAll = recChecked.contains("All");

		if(removeAll || recChecked.contains ("/p")) RecMatchStr += P_PATTERN;
		if(removeAll || recChecked.contains("div")) RecMatchStr += DIV_PATTERN;
		if(removeAll || recChecked.contains("span")) RecMatchStr += SPAN_PATTERN;
		if(removeAll || recChecked.contains("font")) RecMatchStr += FONT_PATTERN;
		if(removeAll || recChecked.contains("/i")) RecMatchStr += I_PATTERN;
		if(removeAll || recChecked.contains("/b")) RecMatchStr += B_PATTERN;
		if(removeAll || recChecked.contains("/u")) RecMatchStr += U_PATTERN;
		if(removeAll || recChecked.contains("mark")) RecMatchStr += MARK_PATTERN;
		if(removeAll || recChecked.contains("/em")) RecMatchStr += EM_PATTERN;

		// Drop the leading separator of the first pattern
		final Pattern p1 = Pattern.compile("("+RecMatchStr.substring (1)+")");
		final boolean removeNbsp = removeAll || recChecked.contains ("&nbsp;");

		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);
					Matcher matcher = p1.matcher (CurrentField);

					// Each tag match is replaced with nothing, and appendTail adds the text after
					// the last match.
					StringBuffer sb = new StringBuffer();
					// Loop through and create a new String
					// with the replacements
					while(matcher.find())
						matcher.appendReplacement(sb, "");
					// Add the last segment of input to
					// the new String
					matcher.appendTail(sb);
					ModValue = sb.toString();
					if(removeNbsp) ModValue = ModValue.replace ("&nbsp;", "\u00a0");
					ModValue = ModValue.trim();

					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						UpdateInfo = Card.setModFlag(UpdateInfo, card.fields.clone());

						updateStmt.bindString( 1, ModValue );
						updateStmt.bindString(2, UpdateInfo);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Applies the replacements of convertPatterns whose check box is set; the last check box
	 * stands for all of them. Patterns run in array order, the result is trimmed, and only changed
	 * cards are written. Returns the number of cards read.
	 */
	public int convertHtml(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
					 String FieldName, boolean[] recChecked, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		boolean convertAll = recChecked[recChecked.length-1];

		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, CardInfo, ModValue;
			String[] Patterns;
			while (FlashCards.moveToNext ()) {
				CurrentField = FlashCards.getString(1);
				CardInfo = FlashCards.getString(2);
				ModValue = CurrentField;

				for( int PatternIdx = 0; PatternIdx < (recChecked.length -1); PatternIdx++ ) {
					if(convertAll || recChecked[PatternIdx]) {
						// Each entry holds "regex|replacement"
						Patterns = convertPatterns[PatternIdx].split("\\|");
						ModValue = ModValue.replaceAll(Patterns[0], Patterns[1]);
					}
				}
				ModValue =  ModValue.trim();

				if(!CurrentField.equals(ModValue)) {
					Card card = new Card("");
					card.readCard(mDatabase, FlashCards.getInt(0));
					CardInfo = Card.setModFlag(CardInfo, card.fields.clone());

					updateStmt.bindString(1, ModValue);
					updateStmt.bindString(2, CardInfo);
					updateStmt.bindString(3, FlashCards.getString (0) );
					updateStmt.execute ();
				}
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Writes Prefix + Field1 + Separator + Field2 + Postfix into NewField; when one source is
	 * empty the separator is left out, so with an empty Field1 the result is Prefix + Field2 +
	 * Postfix. "a", "b" with "(", ", " and ")" give "(a, b)". Every card is rewritten and flagged;
	 * returns the number of cards.
	 */
	public int mergeFields(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						   String FieldName1, String FieldName2, String NewField, String Prefix, String Separator, String Postfix,
						   AsyncTaskEx<Context, Integer, String> AsyncTask){
		
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		// Without a second field the first column is read twice to keep the column positions, and
		// the second value is treated as empty.
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName1, (FieldName2 != null) ? FieldName2 : FieldName1, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + NewField + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );
		
		db.beginTransaction();
		try {
			int i = 0;
			String Field1, Field2, CardInfo;
			while (FlashCards.moveToNext()) {
				Field1 = FlashCards.getString(1);
				Field2 = (FieldName2 != null) ? FlashCards.getString(2) : "";
				CardInfo = FlashCards.getString(3);

				if(Field1.isEmpty())
					updateStmt.bindString(1, Prefix + Field2 + Postfix);
				else if(Field2.isEmpty())
					updateStmt.bindString(1, Prefix + Field1 + Postfix);
				else
					updateStmt.bindString(1, Prefix + Field1 + Separator + Field2 + Postfix);
				Card card = new Card("");
				card.readCard(mDatabase, FlashCards.getInt(0));
				updateStmt.bindString(2, Card.setModFlag(CardInfo, card.fields.clone()));
				updateStmt.bindString(3, FlashCards.getString(0));
				updateStmt.execute();
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Split one Node into several sub-Nodes.
	 * @param node The node that should be split
	 * @param byTotNum True, split into a total number of Nodes, False, split into Nodes containing a fixed number of cards each
	 * @param nodeCount The number of Nodes or cards per Node
	 * @param orderBy The order in which cards are sorted before they are split
	 * @param AsyncTask Progress task
	 */
	public int splitNode(CardNode node, boolean byTotNum, int nodeCount, String orderBy, AsyncTaskEx<Context, Integer, String> AsyncTask)
	{
		// Distributes the direct cards of node, in orderBy order, over new child stacks named
		// after the node plus a number, and saves the tree. byTotNum gives the number of stacks,
		// otherwise the number of cards per stack. Returns the number of cards moved.
		SQLiteDatabase db = null;
		Cursor FlashCards = null;
		int totCardCount = 0;
		int nodeNum;

		String fullNodePath;
		String[] itemPathSplt;

		db = mDatabase.getWritableDatabase ();

		db.beginTransaction ();
		try {
			FlashCards = mDatabase.queryCursor (true, false, "FlashCards",
					new String[] {"_id"},
					node.getSqlFullNameExact (), null, null, null,
					(orderBy.isEmpty () ? "DayCreated ASC" : orderBy),
					null);

			totCardCount = FlashCards.getCount();
			if(AsyncTask != null) AsyncTask.setProgressRange(totCardCount);

			// Calculate how many cards should belong to each Node
			// The code below results in approximately equally sized nodes
			int cardsPerNode = byTotNum ?
					(int) Math.ceil(1.0 * totCardCount / nodeCount) : nodeCount;
			// By cards per stack, the number of stacks follows from the card count: 23 cards at 10
			// per stack give 3 stacks.
			if(!byTotNum) nodeCount = (int) Math.ceil(1.0 * totCardCount / cardsPerNode);

			SQLiteStatement updateStmt = db.compileStatement (
					"UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, Level1 = ? WHERE _id = ?" );

			CardNode newNode;
			String nodeName;

			int nodeCardCount = 0;
			nodeNum = 0;

			// Create new Nodes and insert all cards one by one.
			while(FlashCards.moveToNext ()) {
				// A new stack starts whenever the running card count reaches a multiple of
				// cardsPerNode.
				if(nodeCardCount % cardsPerNode == 0) {
					// Create a new node
					nodeNum++;
					nodeName = "";
					// Leading spaces pad the numbers so the names sort in order: with 12 stacks of
					// "A" the names are "A  1" to "A  9", "A 10", "A 11", "A 12".
					if(nodeCount >= 100) {
						if (nodeNum < 10)
							nodeName = "  ";
						else if(nodeNum < 100)
							nodeName = " ";
					} else if (nodeCount >= 10) {
						if (nodeNum < 10)
							nodeName = " ";
					}

					// Add the new node in the Node tree
					newNode = node.insertNode(new CardNode(mDatabase, mTopNode, node, node.getName() + " " + nodeName + nodeNum, true, false), true);
					// Each new stack copies the parent's configuration, keeps a family stack id of
					// 1 when the parent has one, otherwise 0, and gets auto mode 0.
					newNode.copyConfigFrom(node); // Copy config parameters from the parent Node
					newNode.setFamilyStackId(node.getFamilyStackId() == 1L ? 1 : 0);
					newNode.setAuto(0);
					
					fullNodePath = newNode.getFullName();
					// The path columns are bound once per new stack; the statement keeps them
					// while only the card id changes.
					updateStmt.bindString(1, fullNodePath);
					itemPathSplt = fullNodePath.split("/", -1);
					updateStmt.bindString(2, itemPathSplt[itemPathSplt.length - 1]);
					updateStmt.bindString(3, itemPathSplt.length > 1 ? itemPathSplt[itemPathSplt.length-2] : "");
					if (itemPathSplt.length > 1) updateStmt.bindString(4, itemPathSplt[1]);
					else updateStmt.bindString(4, "");
				}

				updateStmt.bindString( 5, FlashCards.getString(0));
				updateStmt.execute();
				if(nodeCardCount++ % 5 == 0 && AsyncTask!=null) AsyncTask.doPublishProgress(nodeCardCount);

			}
			updateStmt.close();
			// Need to read all Nodes again and count subnodes before data is saved to database
			node.invalidateNumbers(256, -2);
			// Save data to database
			saveToNodeDatabase("splitNode");

			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			if (FlashCards != null)
				FlashCards.close ();
		}
		return  totCardCount;
	}

   /**
    * Deletes the extra conjugation cards of the stacks whose paths contain "Conjugation Cards (",
    * then notes the stacks that lost cards and removes the stacks left empty. Returns the number
    * of deleted cards.
    */
   public int fixVerbixExtraConjugationCards(ContextWrapper ctx, AsyncTaskEx<Context, Integer, String> progressCounter) {
      StringBuilder sb = new StringBuilder();
      mTopNode.getVerbixStackPathsWith(sb, "Conjugation Cards (", false);
      int              result = 0;
      SQLiteDatabase   db     = null;
      Cursor           cc     = null;
      if (sb.length() > 0) {
         // The first character, the separator before the first path, is dropped, then the
         // newline-separated paths are split.
         final String paths = sb.substring(1);
         final String[] pathArray = paths.split("\n");
         final String where = getWhereLegacyActiveVerbixCards(ctx, paths) +
            " AND Field1 LIKE 'Conjugation Card%'";
         db = mDatabase.getWritableDatabase();

         // Get all legacy active conjugation cards.
         final String[] cols = {"_id", "Field3"};
         cc = db.query("FlashCards", cols, where, null, null, null, null);
         final int nCards = cc.getCount();
         if (progressCounter != null)
            progressCounter.setProgressRange(nCards);

         ContentValues cvText = new ContentValues();

         db.beginTransaction();
         try {
            int nCard = 0;
            // For each such card:
            while (cc.moveToNext()) {
               final int    id    = cc.getInt(0);
               final String field3 = cc.getString(1);

               // A card whose Field3 starts with an ASCII upper-case letter is deleted: "Present"
               // goes, "present" and "Élan" stay, the latter because its first character is above
               // 127.
               if (field3.length() > 0 && field3.charAt(0) < 128 &&
                   Character.isUpperCase(field3.charAt(0))) {
                  // Delete this card:
                  result += deleteWhere("_id = " + id, false, null, null);
               }

               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            // Delete stacks without cards:
            for (String path: pathArray) {
               CardNode stack = mTopNode.getNode(path.split("/"));
               if (stack != null) {
                  // The count before the recount is compared with the direct count after it, so a
                  // stack is listed once when it lost cards, and removed when none are left.
                  final int nTotalOld = stack.nTotal;
                  stack.invalidateNumbers(256, -1);
                  final int nTotalNew = stack.getnTotalDirect();
                  if (nTotalOld > 0   &&   nTotalOld != nTotalNew) {
                     if (!mStacksWithDeletedCards.contains(stack.getFullName()))
                        mStacksWithDeletedCards += "\n" + stack.getFullName();
                  }
                  if (nTotalNew == 0) {
                     stack.getParent().removeNode(stack);
                  }
               }
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
         catch (Exception e) {
            Tools.handleException(e);
         } finally {
            db.endTransaction();
            cc.close();
         }
      }

      return result;
   }

   /**
    * Cleans up the legacy active cards of the stacks whose paths contain "(active)". For each
    * card, cards with the same PeerId are looked up: a twin in the same path and a partner in a
    * "(passive)" path. Depending on a seeded pseudo-random value one of the twins is deleted and
    * the kept card gets an estimated creation day. Returns the number of deleted cards.
    */
   public int fixVerbixActiveCards(ContextWrapper ctx, boolean deleteOldCardsWithoutPairs,
                                   AsyncTaskEx<Context, Integer, String> progressCounter) {
      StringBuilder   sb = new StringBuilder();
      mTopNode.getVerbixStackPathsWith(sb, "(active)", false);
      int     result = 0;
      if (sb.length() > 0) {
         final String       paths = sb.substring(1);
         final String []    pathArray = paths.split("\n");
         final String       where = getWhereLegacyActiveVerbixCards(ctx, paths);
         final SQLiteDatabase db    = mDatabase.getWritableDatabase();

         // Get all legacy active Verbix cards.
         final String[] cols = {"_id", "PeerId", "ItemPath", "UniqueId"};
         final Cursor   cc   = db.query("FlashCards", cols, where, null,
                                        null, null, null);
         final int nCards = cc.getCount();

         if (progressCounter != null)
            progressCounter.setProgressRange(nCards);

         ContentValues cvText  = new ContentValues();

         db.beginTransaction();
         try {
            final Card    currCard = new Card("curr");
            final Card    otherCard = new Card("other");
            // Estimated creation day: the day count from Settings plus the whole days passed since
            // the method started.
            final float   daysSince1230 = Settings.get1230UpdateDate(ctx) + 0.01f;
            final long    now = System.currentTimeMillis();
            int           nCard = 0;
            int           nCurrId = -1;
            long          nCurrUniqueId = 0;
            // For each such card:
            while (cc.moveToNext()) {
               int    id2 = cc.getInt(0);
               long   peerId  = cc.getLong(1);
               String path2 = cc.getString(2);
               long   uniqueId2 = cc.getLong(3);

               // Get all cards having the same PeerId.
               String where2 = "PeerId = " + peerId;
               final String[] selectCols = {"_id", "ItemPath", "UniqueId", "InDrill", "DayCommmited"};
               final Cursor   cc2   = db.query("FlashCards", selectCols, where2, null, null,
                                         null, null);
               int  nCardPeer = -1;
               long nCardPeerId = 0;
               while (cc2.moveToNext()) {
                  final int nTestId = cc2.getInt(0);
                  if (id2 != nTestId) { // Exclude curr card
                     final String path1 = cc2.getString(1);
                     final long   uniqueId1 = cc2.getLong(2);

                     if (path2.equals(path1)) {
                        nCurrId = nTestId;
                        nCurrUniqueId = uniqueId1;
                     }
                     else if (path1.contains("(passive)")  &&
                              !path1.contains("(1)")) { // Exclude e.g. Database+Verbix+(active)+(1)+(active)
                        nCardPeer = nTestId;
                        nCardPeerId = uniqueId1;
                     }
                  }
               }
               cc2.close();

               // estimate dayCreated for curr card
               float dayCreated = daysSince1230 + (System.currentTimeMillis() - now) /
                                                   86400000L;

               // Randomize to determine which of the two peer cards to delete
               if (nCardPeer != -1) {
                  // Seeding with the partner's unique id makes the value repeatable, so the same
                  // pair is resolved the same way on every run.
                  Card.randSeed = nCardPeerId + 1000040043876581L;
                  final long rand = Card.randomLongNumber();
                  if (rand == nCurrUniqueId) {
                     final long swapUniqueId = nCurrUniqueId;
                     nCurrUniqueId = uniqueId2;
                     uniqueId2 = swapUniqueId;
                  }
                  else {
                     final int  swapId = nCurrId;
                     nCurrId = id2;
                     id2 = swapId;
                  }
                  // When the value matches the remaining unique id, the pair is resolved: without
                  // a twin the card is deleted only when deleteOldCardsWithoutPairs is set;
                  // otherwise the card with a commit day beyond 3 is kept when the other is below
                  // 3, taking over the other's unique id, and in every other case the other card
                  // is kept.
                  if (rand == uniqueId2) {
                     if (nCurrUniqueId == 0) {
                        if (deleteOldCardsWithoutPairs)
                           result += deleteWhere("_id = " + nCurrId, false, null, null);
                     }
                     else {
                        currCard.readCard(mDatabase, nCurrId);
                        otherCard.readCard(mDatabase, id2);
                        if (Math.abs(currCard.dayCommitted) > 3     &&
                            Math.abs(otherCard.dayCommitted) < 3) { // Keep curr card
                           currCard.uniqueId = otherCard.uniqueId;
                           currCard.dayCreated = dayCreated;
                           result += deleteWhere("_id = " + id2, false, null, null);
                           // A kept card from a path ending in "(1)" takes over the other card's
                           // path.
                           if (currCard.itemPath.endsWith("(1)"))
                              currCard.setItemPath(otherCard.itemPath);
                           currCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                        }
                        else { // Keep other card
                           result += deleteWhere("_id = " + nCurrId, false, null, null);
                           otherCard.dayCreated = dayCreated;
                           otherCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                        }
                     }
                  }
                  nCurrId = id2;
               }
               else { // Active card does not have a peer card
                  currCard.readCard(mDatabase, id2);
                  currCard.dayCreated = dayCreated;
                  currCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
               }

               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            // Delete stacks without cards:
            for (String path: pathArray) {
               CardNode stack = mTopNode.getNode(path.split("/"));
               if (stack != null) {
                  final int nTotalOld = stack.nTotal;
                  stack.invalidateNumbers(256, -1);
                  final int nTotalNew = stack.getnTotalDirect();
                  if (nTotalOld > 0   &&   nTotalOld != nTotalNew) {
                     if (!mStacksWithDeletedCards.contains(stack.getFullName()))
                        mStacksWithDeletedCards += "\n" + stack.getFullName();
                  }
                  if (nTotalNew == 0) {
                     stack.getParent().removeNode(stack);
                  }
               }
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
         catch (Exception e) {
            Tools.handleException(e);
         } finally {
            db.endTransaction();
            cc.close();
         }
      }
      return result;
   }

   /**
    * Sets one integer column of all cards matching where through the shared static database,
    * without a transaction; returns the number of rows.
    */
   public static int setCardColumnToValue(String where, String colName, int value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      return _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", cvNode, where, null);
   }

   public static int setCardColumnToValue(String where, String colName, String value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      return _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", cvNode, where, null);
   }

   /**
    * Sets one column of the NodeTable row with the given _id through the shared static database.
    */
   public static void setNodeColumnToValue(int id, String colName, int value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      _ItemListPage.sDatabase.getWritableDatabase().update("NodeTable", cvNode, "_id='" +
                                                           String.valueOf(id) + "'", null);
   }

   public static void setNodeColumnToValue(int id, String colName, String value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      _ItemListPage.sDatabase.getWritableDatabase().update("NodeTable", cvNode, "_id='" +
                                                           String.valueOf(id) + "'", null);
   }

   /**
    * Creates one substack per value of the given field and moves each card into the substack of
    * its value; more than 100 values stop the split with a warning. Empty values go into "<no
    * name>", and names pass validateName. The where argument is used as the sort order. Returns
    * the number of cards moved.
    */
   public int splitNode(CardNode stack, int nField, String where, AsyncTaskEx<Context, Integer, String> progressCounter) {
      SQLiteDatabase   db = mDatabase.getWritableDatabase();
      db.beginTransaction();
      Cursor    cc = null;
      int       result = 0;
      try {
         String    sourceField = Constants.CARD_COLUMNS[nField];
         final String[] cols = {sourceField};
         cc = mDatabase.queryCursor(true, true, "FlashCards", cols,
                                    stack.getSqlFullNameExact(), null, null, null,
                                    where.isEmpty()? "DayCreated ASC" : where, null);

         final int nNodes = cc.getCount();
         if (nNodes > 100) {
            sTransactionResult = mContext.getString(R.string.warn_too_many_subnodes) + nNodes;
            result = 0;
         }
         else {
            while (cc.moveToNext()) { // For each field content, create a substack with that node name
                                      // and insert it in the tree.
               String nodeName = cc.getString(0);
               if (nodeName == null  || nodeName.isEmpty())
                  nodeName = "<no name>";
               nodeName = validateName(nodeName);
               CardNode node = stack.insertNode(new CardNode(mDatabase, mTopNode, stack,
                                                             nodeName, true, false), true);
               node.copyConfigFrom(stack);
               node.setFamilyStackId(stack.getFamilyStackId() == 1? 1 : 0);
               node.setAuto(0);
            }
            cc.close();
            // Move cards to the new stacks:
            final String[] moveCols = {"_id", sourceField};
            cc = mDatabase.queryCursor(true, false, "FlashCards", moveCols,
                                       stack.getSqlFullNameExact(), null, null, null,
                                       null, null);

            result = cc.getCount();

            if (progressCounter != null)
               progressCounter.setProgressRange(result);

            String update = "UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, " +
                            "Level1 = ? WHERE _id = ?";

            final SQLiteStatement upd = db.compileStatement(update);

            int nCard = 0;
            while (cc.moveToNext()) {
               final String nodeName = cc.getString(1);
               // The card's path is rebuilt from its own value with the same validation, so it
               // names the substack created above.
               String path = stack.getFullName() + "/" +
                             validateName((nodeName == null  ||  nodeName.isEmpty()) ? "<no name>" : nodeName);
               upd.bindString(1, path);
               String[] split = path.split("/", -1);
               upd.bindString(2, split[split.length-1]);
               upd.bindString(3, split.length > 1? split[split.length-2] : "");
               upd.bindString(4, split.length > 1? split[1] : "");
               upd.bindString(5, cc.getString(0));

               upd.execute();

               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            upd.close();
            stack.invalidateNumbers(256, -2);
            saveToNodeDatabase("splitNode");
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
         if (cc != null)
            cc.close();
      }

      return result;
   }

   /**
    * Runs validateName over every part of every card's path and writes back the rows where any
    * part changed, with Node, Parent and Level1 validated as well; then validates the tree's names
    * and saves. Returns the number of cards changed.
    */
   public int validateNodeNamesInDb(AsyncTaskEx<Context, Integer, String> progressCounter) {
      SQLiteDatabase   db     = mDatabase.getWritableDatabase();
      int              result = 0;
      String[]          cols = {"_id", "ItemPath", "Node", "Parent", "Level1"};
      Cursor             cc = db.query("FlashCards", cols,
                                       null, null, null, null, null);

      int nCards = cc.getCount();

      if (progressCounter != null)
         progressCounter.setProgressRange(nCards);

      ContentValues      cvText = new ContentValues();

      db.beginTransaction();
      try {
         int nCurrCard = 0;
         while (cc.moveToNext()) {
            final String splitPath = cc.getString(1);
            String []    pathElements = splitPath.split("/", -1);
            boolean      newName = false;
            for (int i=0;  i<pathElements.length;  i++) {
               final String newElement = validateName(pathElements[i]);
               newName |= !newElement.equals(pathElements[i]);
               pathElements[i] = newElement;
            }
            if (newName) {
               result++;
               final String newPath = Tools.concatStrings(pathElements, "/");
               cvText.put("ItemPath", newPath);
               cvText.put("Node",     validateName(cc.getString(2)));
               cvText.put("Parent",   validateName(cc.getString(3)));
               cvText.put("Level1",   validateName(cc.getString(4)));
               db.update("FlashCards", cvText, "_id=" + cc.getInt(0), null);
            }

            if (nCurrCard++ % 5 == 0    &&   progressCounter != null)
               progressCounter.doPublishProgress(nCurrCard);
         }
         validateNodeName();
         saveToNodeDatabase("shortenNodeNames");
         db.setTransactionSuccessful();
         transactionFinished = true;
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
         cc.close();
      }
      return result;
   }

   /**
    * Counts cards over the last seven days: "nnn" is replaced by a BETWEEN clause, which for today
    * 1000 is "BETWEEN 993 AND 999", so today is left out. Entry 0 counts reviews with DayMatured 0
    * or more, 5 those below 0, 1 commits, 2 maturings, 3 solid cards; the other entries stay 0.
    */
   public int[] getProgressReport(int mode, AsyncTaskEx<Context, Integer, String> progressCounter) {
      final int days = 7;
      final String DAY_MODE = " BETWEEN " + (CardDatabase.getTodayAsDay() - days) +
                              " AND " + (CardDatabase.getTodayAsDay()-1);
      String where = "ItemPath GLOB 'Database*'";
      int [] result = new int[10];
      progressCounter.doPublishProgress(5);
      result[ 0] = mDatabase.queryCursorGetN(where + " AND DayLastReviewnnn AND DayMatured >= 0".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(10);
      result[ 5] = mDatabase.queryCursorGetN(where + " AND DayLastReviewnnn AND DayMatured < 0".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(20);
      result[ 1] = mDatabase.queryCursorGetN(where + " AND DayCommmitednnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(30);
      result[ 2] = mDatabase.queryCursorGetN(where + " AND DayMaturednnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(40);
      result[ 3] = mDatabase.queryCursorGetN(where + " AND DaySolidnnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(50);
      return result;
   }

   /**
    * Repairs two day combinations. Suspending an uncommitted card maps (-1, -1) to (-2, -2), so
    * rows with DayCommmited -2 and DayNextReview -1 get DayNextReview -2. Rows with DayCommmited
    * -1 and DayNextReview -2 are released, then reset to the unlearned state below.
    */
   public void fixLWDecaleonSuspendedBug() {
      SQLiteDatabase db = mDatabase.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("DayNextReview", -2);
      db.update("FlashCards", cv, "DayCommmited = -2 AND DayNextReview = -1", null);
      releaseWhere("DayCommmited = -1 AND DayNextReview = -2");
      db.beginTransaction();
      try {
         Card card = new Card("temp");
         cv.clear();
         cv = card.getAllValues();
         cv.remove("_id");
         cv.remove("Field1");
         cv.remove("Field2");
         cv.remove("Field3");
         cv.remove("Field4");
         cv.remove("Field5");
         cv.remove("Field6");
         cv.remove("Field7");
         cv.remove("Field8");
         cv.remove("Node");
         cv.remove("Parent");
         cv.remove("Level1");
         cv.remove("ItemPath");
         cv.remove("DayCreated");
         cv.remove("RandomList");
         cv.remove("RandomDrill");
         cv.remove("PeerId");
         cv.remove("AnswerHist");
         cv.remove("Selected");
         cv.remove("IsNode");
         cv.remove("UniqueId");
         cv.remove("UpdateInfo");
         cv.remove("GameScore");
         cv.remove("AnswerMode");
         cv.remove("LearningLevel");
         cv.remove("BondId");
         
         Cursor cc = db.query("FlashCards", new String[] {"_id", "RandomList"},
                              "DayCommmited = -1 AND DayNextReview = -2", null, null, null, null);
         cv.put("PrevInt", -1);
         cv.put("PrevDiff", -1);
         cv.put("Recalls", 0);
         cv.put("Lapses", 0);
         cv.put("InDrill", 0);
         cv.put("CurrDiff", -1);
         cv.put("DayCommmited", -1);
         cv.put("DayLastReview", -1);
         cv.put("DayNextReview", -1);
         cv.put("CurrInt", -1);
         cv.put("LastGrade", -1);
         
         while (cc.moveToNext()) {
            final String id = cc.getString(0);
            // As in releaseWhere, 268435456 moves the card behind existing list positions plus a
            // random part of the same size.
            cv.put("RandomList", cc.getInt(1) + 268435456 + Math.round(Math.random() * 268435456.0));
            db.update("FlashCards", cv, "_id = '" + id + "'", null);
         }
         if (cc != null)
            cc.close();
         db.setTransactionSuccessful();
         transactionFinished = true;
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
      }
   }
   
   /**
    * Sets PrevInt to 2 where CurrInt is above 2 and at most 8 while PrevInt is above 2.
    */
   public void fixPrevInt() {
      SQLiteDatabase db = mDatabase.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("PrevInt", 2);
      db.update("FlashCards", cv, "CurrInt > 2 AND CurrInt <= 8 AND PrevInt > 2", null);
   }

    // ----------------------------------------------------------------------------------------------------------
    // Deletes conjugation cards whose first tense has an empty form among its first four forms.
    //
    // Returns the number of deleted cards.
    // ----------------------------------------------------------------------------------------------------------
    public int fixIncompleteConjugationCards(ContextWrapper contextWrapper, AsyncTaskEx<Context, Integer, String> task) {
        int nExtended = 0;

        StringBuilder lSb = new StringBuilder();

        mTopNode.getVerbixStackPathsWith(lSb, "Conjugation Cards (", false);

        if (lSb.length() > 0) {
            // replace line breaks with comma and quotes e.g. for "ItemPath IN ('a/b/c','x/y/z','e/f/g')"
            String lWhere = "ItemPath IN ('" + lSb.substring(1).replace("'", "''").replace("\n", "','") + "')";

            SQLiteDatabase lDB = mDatabase.getWritableDatabase();
            Cursor lCursor = lDB.query("FlashCards", new String[]{"_id", "Field4"}, lWhere, null, null, null, null);
            int lMax = lCursor.getCount();

            if (task != null) task.setProgressRange(lMax);

            ContentValues lCVals = new ContentValues();

            lDB.beginTransaction();
            try {
                while (lCursor.moveToNext()) {
                    int lCardId = lCursor.getInt(0);
                    String lCol4 = lCursor.getString(1);
                    Verb lVerb = new Verb("xx", "dummy1", "yy", "dummy2");
                    try {
                        // An empty error string means Field4 was read as a verb; a card that
                        // cannot be read is logged and kept.
                        String lError = lVerb.deSerialize(lCol4, false, true);
                        if (lError.length() == 0) {
                            if (lVerb.moods.get(0).tenses.get(0).forms.get(0).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(1).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(2).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(3).form.length() == 0) {
                                // Deleted straight through the database, so no numbers are
                                // invalidated here.
                                nExtended += lDB.delete("FlashCards", "_id = " + lCardId, null);
                            }
                        }
                    } catch (Exception e) {
                        Tools.logProg(lCol4);
                        Tools.handleException(e);
                    }
                }
                lDB.setTransactionSuccessful();
		    	this.transactionFinished = true;
            } catch (Exception e) {
				Tools.handleException(e);
			} finally {
			    lDB.endTransaction();
                lCursor.close();
            }
        }

        return nExtended;
    }

    // ----------------------------------------------------------------------------------------------------------
    //  Deletes the legacy active Verbix cards of the "(active) (1)" and "(passive) (1)" stacks,
    //  notes stacks that lost cards and removes stacks that became empty.
    //
    //  Returns the number of deleted cards.
    // ----------------------------------------------------------------------------------------------------------
    public int fixVerbixExtraStacks(ContextWrapper contextWrapper) {
        int nDeleted = 0;    // total no. of deleted cards

        StringBuilder lSb = new StringBuilder();

        // Both path kinds are collected into one list before the deletion.
        mTopNode.getVerbixStackPathsWith(lSb, "(active) (1)", true);
        mTopNode.getVerbixStackPathsWith(lSb, "(passive) (1)", true);

        if (lSb.length() > 0) {
            String lPathsList = lSb.substring(1);
            String[] lCategoryPaths = lPathsList.split("\n");

            String lWhere = getWhereLegacyActiveVerbixCards(contextWrapper, lPathsList);

            // only the part before the first " AND" is used
            lWhere = lWhere.substring(0, lWhere.indexOf(" AND"));

            SQLiteDatabase lDB = mDatabase.getWritableDatabase();
            nDeleted = lDB.delete("FlashCards", lWhere, null);

            for (String lPath : lCategoryPaths) {
                CardNode lCNode = mTopNode.getNode(lPath.split("/"));
                if (lCNode != null) {
                    int nTot = lCNode.nTotal;
                    lCNode.invalidateNumbers(1 << 8, -1);
                    int nAfterDelete = lCNode.getnTotalDirect();
                    if ((nTot > 0) && (nTot != nAfterDelete) && !mStacksWithDeletedCards.contains(lCNode.getFullName())) {
                        mStacksWithDeletedCards += "\n" + lCNode.getFullName();
                    }

                    if (nAfterDelete == 0) {
                        lCNode.getParent().removeNode(lCNode);
                    }
                }
            }
        }

        return nDeleted;
    }

    // ----------------------------------------------------------------------------------------------------------
    // Counts Verbix cards in the old format with "</td><td>" in Field1 or Field4.
    //
    // If idSet is not null, the ids of these cards are added to it.
    // Returns the number of cards found.
    // ----------------------------------------------------------------------------------------------------------
    public int checkVerbixOldFormat(HashSet<Integer> idSet, AsyncTaskEx<Context, Integer, String> task) {
        int nCards = 0;

        // A card in a path that holds more than one of the three markers is counted once per
        // marker, while idSet keeps its id once.
        for (String lStackPath : new String[]{"Conjugation Cards (", "(active)", "(passive)"}) {
            StringBuilder lSb = new StringBuilder();
            mTopNode.getVerbixStackPathsWith(lSb, lStackPath, false);

            if (lSb.length() > 0) {
                // replace line breaks with comma and quotes e.g. for "ItemPath IN ('a/b/c','x/y/z','e/f/g')"
                String lWhere = "ItemPath IN ('" + lSb.substring(1).replace("'", "''").replace("\n", "','") + "')";

                SQLiteDatabase lDB = mDatabase.getWritableDatabase();
                Cursor lCursor = lDB.query("FlashCards", new String[]{"_id", "Field1", "Field4"}, lWhere, null, null, null, null);
                int lMax = lCursor.getCount();

                if (task != null) task.setProgressRange(lMax);

                ContentValues lCVals = new ContentValues();

                lDB.beginTransaction();
                try {
                    while (lCursor.moveToNext()) {
                        int lCardId = lCursor.getInt(0);
                        String lCol1 = lCursor.getString(1);
                        String lCol4 = lCursor.getString(2);

                        if (lCol1.contains("</td><td>") || lCol4.contains("</td><td>")) {
                            nCards++;

                            if (idSet != null) {
                                if (!idSet.contains(lCardId)) {
                                    idSet.add(lCardId);
                                }
                            }
                        }
                    }

                    lDB.setTransactionSuccessful();
                    transactionFinished = true;
                } catch (Exception e) {
                    Tools.handleException(e);
                } finally {
                    lDB.endTransaction();
                    if (lCursor != null)
                        lCursor.close();
                }
            }
        }

        return nCards;
    }

    // ---------------------------------------------------------------------------------------------------
    // Sets InDrill = 5 for all cards in drill
    // ---------------------------------------------------------------------------------------------------
    public void fixInStudy() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("InDrill", 5);
        // Every card with a non-zero InDrill gets 5, and the stored next delays are cleared.
        lDB.update("FlashCards", lCVals, "InDrill <> 0", null);

        Settings.setNextDelays("");
    }

    // ---------------------------------------------------------------------------------------------------
    // Sets stacks with wizard mode 4 but without a third language to wizard mode 3
    // ---------------------------------------------------------------------------------------------------
    public void fixLWTripleLanguageStacks() {
        // Only the direct children of the root are checked.
        for (CardNode lCnode : mNodes) {
            if (lCnode.getWizMod() == 4 && lCnode.getLanguage3().isEmpty()) {
                lCnode.setWizMod(3, true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces "https://farm" links in Field7 by "http://farm"
    // ---------------------------------------------------------------------------------------------------
    public void fixHttpsLinks(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTablesAndColumns = new String[]{"FlashCards", "_id", "Field7"};

        String lWhere = "Field7 != ?";
        String[] lWhereArgs = new String[]{""};

        Cursor lCursor = lDB.query(lTablesAndColumns[0], new String[]{lTablesAndColumns[1], lTablesAndColumns[2]}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                String lLink = lCursor.getString(1);
                // Links in Field7 with this secure prefix are switched to the plain prefix; other
                // values are left as they are.
                if (lLink.startsWith("https://farm")) {
                    lCVals.put(lTablesAndColumns[2], lLink.replace("https://farm", "http://farm"));
                    lDB.update(lTablesAndColumns[0], lCVals, "_id=" + lCursor.getInt(0), null);
                }
                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }
            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces old <font color="#..."> tags by <fc:#...> tags.
    // Returns the number of changed cards.
    // ---------------------------------------------------------------------------------------------------
    public int fixOldFontColor(AsyncTaskEx<Context, Integer, String> task) {
        int nTotalCardsToBeChanged = 0;

        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        final String lMark = "%" + "<font color=" + "%";

        // 8 times "lMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lMark, lMark, lMark, lMark, lMark, lMark, lMark, lMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");
            // Case-insensitive and dot-all, so a tag may span lines: <font color="#f00">hi</font>
            // becomes <fc:#f00>hi</fc>. quoteReplacement keeps "$" and "\" in the text literal.
            Pattern lPattern = Pattern.compile("(?si)<font color=\"(#[0-9a-f]{3,8})\">(.*?)<\\/font>");

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId);
                // The fields are joined with tabs, changed, and split again with -1 so empty
                // fields keep their positions. Every matched card is rewritten; only cards whose
                // text changed are counted.
                String lFieldsIn = Tools.concatStrings(lCard.fields, "\t");
                Matcher lMatcher = lPattern.matcher(lFieldsIn);

                StringBuffer lSb = new StringBuffer();
                while (lMatcher.find()) {
                    lMatcher.appendReplacement(lSb, Matcher.quoteReplacement("<fc:" + lMatcher.group(1) + ">" + lMatcher.group(2) + "</fc>"));
                }
                lMatcher.appendTail(lSb);
                if (!lFieldsIn.equals(lSb.toString())) {
                    nTotalCardsToBeChanged++;
                }

                lCard.fields = lSb.toString().split("\t", -1);
                lCard.rewriteCard(lDB, 1);

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            if (lCursor != null)
                lCursor.close();
        }

        return nTotalCardsToBeChanged;
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces "file:/" + the start of the sd path by "file://" + the start of the sd path.
    // Returns the number of cards found.
    // ---------------------------------------------------------------------------------------------------
    public int fixFileLinks(Context context, AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        String lFilePageMark = "%file:/" + Settings.mSdPath.substring(0, 5) + "%";

        // 8 times "lFilePageMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");
            String lFilePageM = "file:/" + Settings.mSdPath.substring(0, 5);
            String lFileP = "file://" + Settings.mSdPath.substring(0, 5);

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId, false);
                lCard.fields = Tools.concatStrings(lCard.fields, "\t").replace(lFilePageM, lFileP).split("\t", -1);

                lCard.rewriteCard(mDatabase.getWritableDatabase(), 1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return lMax;
    }

    // ---------------------------------------------------------------------------------------------------
    // Copies files linked from the cache dir into the "Copied" folder on the sd path and relinks them
    //
    // int[0]: no. of copied files, int[1]: no. of missing files
    // ---------------------------------------------------------------------------------------------------
    public int[] fixDataCacheFiles(Context context, HashSet<Integer> idSet, AsyncTaskEx<Context, Integer, String> task) {
        int nTotalCopied = 0;
        int nTotalMissing = 0;

        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        final String lCachePath = context.getCacheDir().getPath();

        String lFilePageMark = "%" + lCachePath + "%";

        // 8 times "lFilePageMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");

            String lNewPath = Settings.mSdPath + "/Copied";
            final File lPathFile = new File(lNewPath);
            lPathFile.mkdirs();

            // file links into the cache dir with one of the listed file extensions
            Pattern lPattern = Pattern.compile("(?i)\\Qfile:///" + lCachePath + "/\\E(.+?" + "\\.(" + Constants.FILETYPE_EXTENSIONS[26].replace("-","|") + "))(?=(?:\\s|$))");

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId, false);
                Matcher lMatcher = lPattern.matcher(Tools.concatStrings(lCard.fields, "\t"));

                StringBuffer lSb = new StringBuffer();
                while (lMatcher.find()) {
                    String lFileName = lMatcher.group(1);
                    File lCacheFile = new File(lCachePath, lFileName);
                    File lSourceFile = new File(lPathFile, lFileName);

                    // A file still in the cache is copied to the "Copied" folder and the link
                    // points there. A file missing both in the cache and in "Copied" is counted
                    // and its card noted. In the remaining case no replacement is appended, so the
                    // matched link text is carried over unchanged.
                    if (lCacheFile.exists()) {      // file is still in the cache dir
                        nTotalCopied++;
                        FileIo.copyFile(lCacheFile.getAbsolutePath(), lSourceFile.getAbsolutePath(), false);
                        lMatcher.appendReplacement(lSb, "file://" + lSourceFile.getAbsolutePath());
                    } else if (!lSourceFile.exists()) { // destination not found
                        nTotalMissing++;
                        if (idSet != null) {
                            idSet.add(lCardId);
                        }

                        lMatcher.appendReplacement(lSb, lMatcher.group()); // link is kept unchanged
                    }
                }
                lMatcher.appendTail(lSb);

                lCard.fields = lSb.toString().split("\t", -1);
                lCard.rewriteCard(mDatabase.getWritableDatabase(), 1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return new int[]{nTotalCopied, nTotalMissing};
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces tabs in card fields by spaces.
    // Returns the number of cards found.
    // ---------------------------------------------------------------------------------------------------
    public int fixTabsOnCards(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lColumns = new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8"};

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";
        String lWhereArg = "%" + "\t" + "%";
        String[] lWhereArgs = new String[]{lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg};

        Cursor lCursor = lDB.query("FlashCards", lColumns, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();
        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            int n = 0;

            while (lCursor.moveToNext()) {
                lCVals.clear();
                // Tabs inside a field would break the join-with-tab and split-on-tab rewrites of
                // fixOldFontColor, fixFileLinks and fixDataCacheFiles; only the columns that held
                // a tab are written.
                for (int i = 0; i < 8; i++) {
                    String lStr = lCursor.getString(i + 1);
                    if (lStr.contains("\t")) {
                        lCVals.put(Constants.CARD_COLUMNS[i], lStr.replace("\t", " "));
                    }
                }
                lDB.update("FlashCards", lCVals, "_id=" + lCursor.getInt(0), null);

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return lMax;
    }

    // ---------------------------------------------------------------------------------------------------
    // For creation days above 20000 the whole-day part is halved, the fraction of the day is kept.
    // ---------------------------------------------------------------------------------------------------
    public void fixWrongCreationDate(AsyncTaskEx<Context, Integer, String> task) {
        try {
            SQLiteDatabase lDB = mDatabase.getWritableDatabase();

            String[] lTables = new String[]{"FlashCards", "_id", "DayCreated"};

            String lWhere = lTables[2] + " > 20000";

            Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2]}, lWhere, null, null, null, null);
            int lMax = lCursor.getCount();
            if (task != null) task.setProgressRange(lMax);

            ContentValues lCVals = new ContentValues();

            lDB.beginTransaction();
            try {
                int n = 0;

                while (lCursor.moveToNext()) {
                    // The whole days are halved and the fraction of the day is kept: 30000.25
                    // becomes 15000.25 and 30001.5 becomes 15000.5.
                    double lDateVal = lCursor.getDouble(1);
                    double lGlobDay = (int) Math.floor(lDateVal);       // whole days without the fraction
                    lDateVal -= lGlobDay;                               // fraction of the day

                    lCVals.put(lTables[2], (Math.floor(lGlobDay / 2.0) + lDateVal));
                    lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);

                    if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
                }

                lDB.setTransactionSuccessful();
                this.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                lDB.endTransaction();
                lCursor.close();
            }
        } catch (Throwable thrown) {
            // passes any throwable on unchanged
            throw rethrow$(thrown);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Reads the creation days of all nodes; nothing is changed.
    // ---------------------------------------------------------------------------------------------------
    public void testCreationDate(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"NodeTable", "_id", "DayCreated"};

        String lWhere = "";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2]}, lWhere, null, null, null, null);
        lCursor.getCount();

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                lCursor.getDouble(1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Resets the creation day of all nodes with a path to 0
    // ---------------------------------------------------------------------------------------------------
    public void fixNodeCreationDay() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("DayCreated", 0);
        // Rows with an empty path are left alone; both dirty flags are raised so the next save
        // rewrites NodeTable.
        lDB.update("NodeTable", lCVals, "ItemPath != ?", new String[]{""});

        this.mTopNode.anythingUnsaved = true;
        this.nodeStructureChanged = true;
    }

    // ---------------------------------------------------------------------------------------------------
    // Resets negative game scores to 0
    // ---------------------------------------------------------------------------------------------------
    public void fixNegativeCardScore() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("GameScore", 0);
        lDB.update("FlashCards", lCVals, "GameScore < 0", null);
    }

    // ---------------------------------------------------------------------------------------------------
    // Adds the language markers of the stack to "LW" and "DC" update infos without "->"
    // that have only one part.
    // ---------------------------------------------------------------------------------------------------
    public void fixMissingLanguageMarker(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"FlashCards", "_id", "UpdateInfo", "ItemPath"};

        String lWhere = "NOT (" + lTables[2] + " = '')";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2], lTables[3]}, lWhere, null, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                String lUpdateInfoShortened = lCursor.getString(1);

                // Only update infos starting with "LW" or "DC", without "->" and without a comma
                // get the language codes of their stack: with the codes "de" and "en", "LW3"
                // becomes "LW3,de->en".
                if (lUpdateInfoShortened.startsWith("LW")|| lUpdateInfoShortened.startsWith("DC")) {
                    if (!(lUpdateInfoShortened.indexOf("->") >= 0)) {
                        CardNode lCnode = getNode(lCursor.getString(2).split("/", -1));
                        if (lCnode != null) {
                            String lLang1Short = Tools.getLangShort(lCnode.getLanguage1());
                            String lLang2Short = Tools.getLangShort(lCnode.getLanguage2());

                            String[] lStatParts = lUpdateInfoShortened.split(",", -1);
                            if (lStatParts.length == 1) {
                                lCVals.put(lTables[2], (lUpdateInfoShortened + "," + lLang1Short + "->" + lLang2Short));
                                lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);
                            }
                        }
                    }
                }
                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }
            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Moves a numeric entry of Field8 into "UpdateInfo" as "LW<number>,<lang1>->MISSING<lang2>" is not used;
    // the entry becomes "LW<number>,<lang1>-><lang2>" with the languages of the stack and Field8 is cleared.
    // Only cards whose "UpdateInfo" doesn't start with "LW" are handled.
    // ---------------------------------------------------------------------------------------------------
    public void fixMissingLanguageMarker2(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"FlashCards", "_id",
                "Field8",
                "ItemPath"};

        String lWhere = "NOT (" + lTables[2] + " = '') AND NOT UpdateInfo LIKE 'LW%'";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2], lTables[3]}, lWhere, null, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                String lField8 = lCursor.getString(1);

                int lCat = -1;
                try {
                    // Field8 must hold a number of 0 or more: "7" becomes the update info
                    // "LW7,de->en" with the stack's codes, and Field8 is cleared; other texts are
                    // skipped.
                    lCat = Integer.parseInt(lField8);
                } catch (Exception e) { }   // not a number: the card is skipped

                if (lCat >= 0) {
                    CardNode lCnode = getNode(lCursor.getString(2).split("/", -1));
                    if (lCnode != null) {
                        String lLang1Short = Tools.getLangShort(lCnode.getLanguage1());
                        String lLang2Short = Tools.getLangShort(lCnode.getLanguage2());

                        String lUpdateInfo = "LW" + lCat +"," + lLang1Short + "->" + lLang2Short;
                        lCVals.put(lTables[2], "");
                        lCVals.put("UpdateInfo", lUpdateInfo);
                        lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);
                    }
                }

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }


/**
 * <pre>
 * Sets Level1 of every card to the first node name of its item path.
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 */
    public void fixLevel1(AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        Cursor cursor = db.query("FlashCards", new String[] {"_id", "ItemPath", "Level1"}, null, null, null, null, null);
        int count1;
        int count2;

        count1 = cursor.getCount();
        if (parentTask != null)
            parentTask.setProgressRange(count1);

        ContentValues contentValues = new ContentValues();
        String[] strings;
        count2 = 0;

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                // The -1 limit keeps empty parts; element 1 is the first name below the root, so
                // "Database/A/B" gives "A".
                strings = cursor.getString(1).split("/", -1);
                if (!cursor.getString(2).equals(strings[1])) {
                    contentValues.put("Level1", strings[1]);
                    db.update("FlashCards", contentValues, "_id=" + cursor.getInt(0), null);
                }

                if (count2++ % 5 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(count2);
                }
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            cursor.close();
        }
    }


/**
 * <pre>
 * Fix cards in the top level moving them into the node "OrphanedCards".
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 * @return               number of cards found in the top level
 */
    public int fixCardsInTopLevel(AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        CardNode orphanedNode;

        Cursor cursor = db.query("FlashCards", new String[] {"_id"}, "ItemPath = 'Database'", null, null, null, null);

        int count = cursor.getCount();
        if (parentTask != null)
            parentTask.setProgressRange(count);

        int orphanIdx = 0;
        db.beginTransaction();
        Card card = new Card("test");
        try {
            while (cursor.moveToNext()) {
                card.readCard(mDatabase, cursor.getInt(0));
                // Every card lying directly in the root moves to the OrphanedCards stack; the node
                // is created after the cards have moved, and only if any were found.
                card.setItemPath("Database/OrphanedCards");
                card.rewriteCard(db, 0);

                if (orphanIdx++ % 5 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(orphanIdx);
                }

            }

            orphanedNode = getNode("OrphanedCards");
            if (orphanedNode == null && count > 0) {
                orphanedNode = new CardNode(mDatabase, this, this, "OrphanedCards", mIsChildOfTopNode, false);
                insertNode(orphanedNode);
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return count;
    }


/**
 * <pre>
 * Merges several tracking entries without text of the same day into one entry.
 */
    public void fixDoubleTrackingEntries() {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int             day1;
        Cursor          cursor1 = mDatabase.queryCursor(true, true,"Tracking", new String[] {"Day"},
            "Text =  ''", null, null, null, null, null);
        Cursor          cursor2 = null;
        byte[]          blockData2;
        ContentValues   contentValues = new ContentValues();

        try {
            db.beginTransaction();
            while (cursor1.moveToNext()) {
                day1 = cursor1.getInt(0);
                cursor2 = mDatabase.queryCursor(true, false,"Tracking", new String[] {"Day", "Data"},
                    "Day = " + day1 + " AND Text =  ''", null, null, null, null, null);
                // Several text-less tracking rows of one day are added together with
                // Settings.addToBlockData and replaced by a single row. When the same day comes up
                // again it has one row left and stays as it is.
                if (cursor2.getCount() > 1) {
                    if (cursor2.moveToNext()) {
                        blockData2 = cursor2.getBlob(1);
                        while (cursor2.moveToNext()) {
                            blockData2 = Settings.addToBlockData(blockData2, cursor2.getBlob(1));
                        }

                        db.delete("Tracking", "Day = " + day1 + " AND Text =  ''", null);
                        contentValues.put("Day", day1);
                        contentValues.put("Text", "");
                        contentValues.put("Data", blockData2);
                        db.insert("Tracking", null, contentValues);
                    }
                }
                cursor2.close();
            }

            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor1 != null)
                cursor1.close();
            if (cursor2 != null)
                cursor2.close();
        }
    }


/**
 * <pre>
 * Recovers lost cards into the node "OrphanedCards" and creates missing nodes of the card paths.
 * @param cardSet        currently loaded cards
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 */
    public void recoverCards(HashSet<Integer> cardSet, AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase   db = mDatabase.getWritableDatabase();
        int              count;
        int              numCardsFixed = 0;
        int              numCardsDeleted = 0;
        Cursor           cursor = null;
        CardNode         parentNode;
        CardNode         childNode;
        Card             card = new Card("test");
        ContentValues    contentValues;
        String           itemPath;
        String           level1;
        String           nodeStr;
        String           field1;
        String[]         nodeStrings;
        StringBuilder    errors = new StringBuilder();
        // Every path of the tree is put into a set so the check for each card is a single lookup.
        String[]         validItemPaths = getAllSubNodePaths();
        HashSet<String>  validItemPathsSet = new HashSet<>(validItemPaths.length * 3 / 2);
        for (String validItemPath : validItemPaths) {
            validItemPathsSet.add(validItemPath);
        }

        db.beginTransaction();
        try {
            cursor = db.query(true, "FlashCards", new String[] {"_id", "ItemPath", "Level1", "Node", "Field1", "Field2"}, "",
                    null, null, null, null, null);
            count = cursor.getCount();
            if (parentTask != null)
                parentTask.setProgressRange(count);

            int numCards = 0;
            contentValues = new ContentValues();

            while (cursor.moveToNext()) {
                itemPath = cursor.getString(1);
                level1 = cursor.getString(2);
                nodeStr = cursor.getString(3);
                field1 = cursor.getString(4);

                // cards with invalid path, level or node: remove them without content, else move them
                if (itemPath == null || itemPath != null && (!validItemPathsSet.contains(itemPath) || itemPath.isEmpty()) || level1 == null || level1 != null && level1.isEmpty() || nodeStr == null || nodeStr != null && nodeStr.isEmpty()) {
                    if (field1 == null) {
                        Card.removeCardFromDatabase("_id = " + cursor.getString(0), false, cardSet,
                                null);
                        numCardsDeleted++;
                        continue;
                    }

                    itemPath = getName() + "/OrphanedCards";
                    if (nodeStr != null && !nodeStr.isEmpty())
                        itemPath += "/" + nodeStr;
                    card.readCard(mDatabase, cursor.getInt(0));
                    card.setItemPath(itemPath);
                    card.rewriteCard(db, 0);
                    numCardsFixed++;
                }

                // now care for the node structure
                nodeStrings = itemPath.split("/", -1);
                parentNode = this;

                // When the card's path has no node, the missing nodes along it are created; paths
                // not ending in OrphanedCards are listed in the message, and a new node directly
                // below the root is selected.
                if (getNode(nodeStrings) == null) {
                    if (!itemPath.endsWith("OrphanedCards")) {
                        errors.append("\n");
                        errors.append(itemPath);
                    }

                    // the node is missing: add all not yet existing nodes in its path
                    for (int i1 = 1; i1 < nodeStrings.length; i1++) {
                        childNode = parentNode.getNode(nodeStrings[i1]);
                        if (childNode == null) {
                            childNode = parentNode.insertNode(new CardNode(mDatabase, this, parentNode,
                                      nodeStrings[i1], parentNode.mIsChildOfTopNode, false));
                            // select an added top level node to make it visible after recovery
                            if (i1 == 1)
                                childNode.setSelected(true);
                        }
                        parentNode = childNode;
                    }
                }

                numCards++;
                // The remainder by 1 is always 0, so progress is published for every card.
                if (numCards % 1 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(numCards);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }

        // ensure correct nodes
        invalidateNumbers(256, -2);
        if (numCardsFixed > 0) {
            errors.append("\n");
            errors.append(numCardsFixed);
            errors.append(" orphaned cards found");
            errors.append("\n");
        }
        if (numCardsDeleted > 0) {
            errors.append("\n");
            errors.append(numCardsDeleted);
            errors.append(" invalid cards found");
            errors.append("\n");
        }

        // write errors that occurred into transaction result string
        errors.append("\n");
        // errors always ends with "\n", so a length above 3 means something was reported, for
        // example "\n2 orphaned cards found\n\n"; otherwise the "no lost cards" text is shown
        // unless the command queue still holds entries.
        if (errors.length() > 3)
            sTransactionResult = errors.toString();
        else if (_ItemListPage.sComFifo.size() == 0)
            sTransactionResult = mContext.getString(R.string.info_no_lost_cards_found);
    }


/**
 * <pre>
 * Downloads and caches all missing media in this node into mmf cache.
 * @param context        context used for string reading from resources
 * @param node           node used for searching cards
 * @param level          level to be searched for
 * @param properLevel    passed on to genWhere of the node
 * @param color          passed on to genWhere of the node
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 * @return               numbers of finished downloads, already cached files, links not found, download problems
 *                       and unsupported links
 */
    public int[] downloadLinks(Context context, CardNode node, int level, boolean properLevel, String color,
              AsyncTaskEx<Context, Integer, String> parentTask) {
        // Downloads the media files linked in the fields of the chosen cards into the Cache folder
        // of the SD path. Returns downloads finished, files already cached, links not found,
        // download problems and unsupported links, in that order.
        String searchWord = node.genWhere(level, properLevel, color);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[] {"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "ItemPath"},
                    searchWord, null, null, null, "ItemPath");
        // The last column is ItemPath, so fields run from column 1 up to numFields - 1.
        int numFields = cursor.getColumnCount() - 1;    // skip ItemPath (last column)
        int numDownloadsProblems = 0;
        int numDownloadsFinished = 0;
        int numExistingLocalUris = 0;
        int numUnSupportedLinks = 0;
        int numUrisNotFound = 0;
        int numCards = 0;
        int count = cursor.getCount();
        int ind1;
        int uriInd;
        if (parentTask != null)
            parentTask.setProgressRange(count);

        // check if SD card is there
        if (!FileIo.getSdState(Tools.getActivity(context), false)) {
            sTransactionResult = context.getString(R.string.err_sd_card_not_accessible);
            cursor.close();
            return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
        }

        // ensure that Internet can be accessed
        if (!FileIo.hasNetworkConnection(context)) {
            sTransactionResult = context.getString(R.string.sorry_network_connection_needed);
            cursor.close();
            return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
        }

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                for (ind1 = 1; ind1 < numFields; ind1++) {
                    String fieldStr = cursor.getString(ind1);
                    String fieldStrLc = fieldStr.toLowerCase();     // search in lowercase string

                    // go through list over all endings
                    for (int i1 = Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES, i2 = 0; i2 < i1; i2++) {
                        String ending = Constants.MMF_ENDINGS[i2];
                        uriInd = -1;

                        // handle multiple occurrences
                        while ((uriInd = fieldStrLc.indexOf(ending, uriInd + 1)) >= 0) {
                            if (ending.length() + uriInd == fieldStr.length() || fieldStr.charAt(ending.length() + uriInd) == ' ' || fieldStr.charAt(ending.length() + uriInd) == '\n') {
                                // first search in reverse direction for "http://"
                                int ind3 = Math.max(fieldStrLc.lastIndexOf("http://", uriInd), fieldStrLc.lastIndexOf("https://", uriInd));
                                int ind2 = Math.max(fieldStr.lastIndexOf(" ", uriInd), fieldStr.lastIndexOf("\n", uriInd));
                                String link;
                                // There must be a space or return before http. If you have www.example.com/http://bla.mmv, this is one URI (that works)
                                if (ind3 >= 0 && ind3 < uriInd && ind3 > ind2)
                                    link = fieldStr.substring(ind3, Constants.MMF_ENDINGS[i2].length() + uriInd);
                                else
                                    continue;

                                // now build hash string as file name
                                String fileName = FileIo.getHashFromString(link.toLowerCase()) + Constants.MMF_ENDINGS[i2];

                                // we have an embedded memorion links, replace by real link
                                if (link.startsWith("http://memorion/"))
                                    link = "https://media.example/library/LA/" + link.substring(16);
                                String filePathName = Settings.mSdPath + "/Cache/" + fileName;
                                File cachedFile = (new File(filePathName));
                                if (cachedFile.exists())
                                    numExistingLocalUris++;
                                else {
                                    try {
                                        int result = FileIo.downloadFileFromUrl(link, filePathName, 3,
                                                i2 < Constants.NUM_IMAGE_TYPES, false);
                                        // -3 unsupported, -2 a download problem, -1 not found, 0
                                        // downloaded; any other code is not counted.
                                        switch (result) {
                                            case -3:
                                                numUnSupportedLinks++;
                                                break;
                                            case -2:
                                                numDownloadsProblems++;
                                                break;
                                            case -1:
                                                numUrisNotFound++;
                                                break;
                                            case 0:
                                                numDownloadsFinished++;
                                                break;
                                        }
                                    }
                                    catch (IOException exception) {
                                        numDownloadsProblems++;
                                        Tools.handleException(exception);
                                        sTransactionResult = sTransactionResult + "I/O error: Problem with downloding of: " +
                                                link + "\n";
                                    }
                                }
                            }
                        }
                    }
                }

                numCards++;
                if (numCards % 1 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(numCards);
                }
            }

            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }

        sTransactionResult = "";

        return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
    }
	
	// replace links with their words, taken from the word»link lines of the Field8 column
	public int revertToLinks(CardNode node, int itemHeapId, boolean useOrigTable, String itemPath, AsyncTaskEx<android.content.Context,Integer,String> asyncTask) {
		// Replaces file names in Field1 to Field7 with the words they stand for, using the
		// "word»link" lines at the start of Field8; returns the number of replacements.
		int count = 0;
		String where = node.genWhere(itemHeapId, useOrigTable, itemPath);
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = db.query("FlashCards", new String[] {
				"_id", 
				"Field1", 
				"Field2", 
				"Field3", 
				"Field4", 
				"Field5", 
				"Field6", 
				"Field7", 
				"Field8", 
				"ItemPath"}, 
					where, null, null, null, "ItemPath");
		ContentValues initialValues = new ContentValues();
		String[] names = cursor.getColumnNames();
		int numColumns = cursor.getColumnCount();
		int numRecords = cursor.getCount();
		if (asyncTask != null) {
			asyncTask.setProgressRange(numRecords);
		}
		String[] links = new String[10], words  = new String[10];
		int numLinks = 0;
		// numColumns - 2 is column 8, Field8.
		int field6column = numColumns - 2;
		int updateProgressEvery = 1;
		db.beginTransaction();
		String[] msgParts;
		int recCount = 0;
        try {
			while (cursor.moveToNext()) {
				initialValues.clear();
				if (field6column < numColumns)
				{
					msgParts = cursor.getString(field6column).split("\n", -1);
					String[] parts = msgParts[0].split("»", -1);
					numLinks = 0;
					// Lines are read until the first one that does not split into exactly two
					// parts, and at most 10.
					while (parts.length == 2) {
						if (numLinks >= 10)
							break;
						words[numLinks] = parts[0];
						links[numLinks] = parts[1];
						numLinks++;
						if (numLinks < msgParts.length)
							parts = msgParts[numLinks].split("»", -1);
						else
							parts = new String[1];
					}
				}
				for (int n = 1; n < field6column; n++) {
					// The added space lets an ending that ends in a space match the last word; the
					// search runs on a lowercased copy, and the text is written back without the
					// added space.
					String field = cursor.getString(n) + ' '; // revert one by one in Field1..Field7
					String lowerField = field.toLowerCase();
					for (int m = 0; m < endings.length; m++) {
						for (int start = 0; start >= 0;) {
							start = lowerField.indexOf(endings[m], start);
							if (start >= 0) {
								// The name runs from the space before it to the end of the ending.
								// In "a cat.png " the ending starts at 5, the space before it is
								// at 1, so "cat.png" is compared with the links and, with the line
								// "cat»cat.png", becomes "a cat".
								int begin = lowerField.lastIndexOf(" ", start);
								String ending = lowerField.substring(begin + 1, start + endings[m].length() - 1);
								// see if it matches a "link" word
									int n2 = Tools.findInStrings(links, ending, numLinks);
									if (n2 >= 0) {
										field = field.replace(field.substring(begin + 1, start + endings[m].length() - 1), words[n2]);
										lowerField = field.toLowerCase();
										initialValues.put(names[n], field.substring(0, field.length() - 1));
										// The search position is moved by the change in length so
										// it stays behind the replaced word.
										start += words[n2].length() - ending.length();
										count++;
									}
								start++;
							}
						}
					}
				}
				if (initialValues.size() > 0) {
					db.update("FlashCards", initialValues, "_id = '" + cursor.getString(0) + "'", null);
				}
				recCount++;
				if (recCount % updateProgressEvery == 0 && asyncTask != null) {
					asyncTask.doPublishProgress(recCount);
				}
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	//-------------------------------------------------------------------------
	
	public String[] getAllSubNodePaths() {
		// Each path is written into the builder on its own line.
		StringBuilder arrNames = new StringBuilder();
        getAllSubNodePaths(arrNames);
        return arrNames.toString().split("\n");
	}

	/**
	 * Finds the node for a card path through the pattern chosen by itemHeapId, "Database" itself
	 * being the root; errors are logged and give null.
	 */
	public CardNode getNodeFast(String itemPath, int itemHeapId) {
		CardNode retNode = null;
		try {
			int firstSlash = itemPath.indexOf('/', 9);
			if (itemPath.equals("Database"))
				retNode = this;
			else {
				String subPath = PATTERN_ITEM_PATH[itemHeapId-1].matcher(itemPath).replaceAll("$1");
				retNode = mTopNode.getNodeFastSub(subPath);
			}
		} catch (Exception e) {
			Tools.handleException(e, "itemPath: " + itemPath, false);
		}
		return retNode;
	}
	
	/**
	 * Finds the node of a card path, keeping at most three names below the root:
	 * "Database/A/B/C/D" looks up "A/B/C", because the slash after C sits at 14 and substring(9,
	 * 14) is "A/B/C". Cards deeper down are thus counted for their third-level stack.
	 */
	public CardNode getNodeFast(String itemPath) {
		CardNode retNode = null;
		try {
			// The search starts at 9, right after "Database/".
			int firstSlash = itemPath.indexOf('/', 9);
			if (itemPath.equals("Database"))
				retNode = this;
			else if (firstSlash < 0)
				retNode = mTopNode.getNodeFastSub(itemPath.substring(9));
			else {
				int secondSlash = itemPath.indexOf('/', firstSlash+1);
				if (secondSlash < 0)
					retNode = mTopNode.getNodeFastSub(itemPath.substring(9));
				else {
					int thirdSlash = itemPath.indexOf('/', secondSlash+1);
					if (thirdSlash < 0)
						retNode = mTopNode.getNodeFastSub(itemPath.substring(9));
					else {
						retNode = mTopNode.getNodeFastSub(itemPath.substring(9, thirdSlash));
					}
				}
			}
		} catch (Exception e) {
			Tools.handleException(e, "itemPath: " + itemPath, false);
		}
		return retNode;
	}
	//-------------------------------------------------------------------------
	
	public CardNode getNodeFastSub(String itemPath) {
		// Looks up a path below "Database/" through the cache and caches null results too.
		CardNode retNode = mNodeMap.get(itemPath);
		if (retNode == null) {
			retNode = getNode(("Database/" + itemPath).split("/"));
			mNodeMap.put(itemPath, retNode);
		}
		return retNode;
	}

	public CardNode getNodeFastDb(String itemPath) {
		// Same cache for a full path that already starts with the root name.
		CardNode retNode = mNodeMap.get(itemPath);
		if (retNode == null) {
			retNode = getNode(itemPath.split("/"));
			mNodeMap.put(itemPath, retNode);
		}
		return retNode;
	}

	//-----------------------------------------------------------------------------
	
	public void generateSimilarityIndex() {
		String[] rr;
		CardNode di = this;
		String strRR = _ItemListPage.sReplaceLists.get(di.getLanguage2());
		if (strRR == null)
			strRR = "a>;e>;i>;o>;u>;á>;é>;í>;ó>;ú>;à>;è>;ì>;ò>;ù>;ä>;ö>;ü>;";
		// Entries have the form "from>to"; split with -1 keeps an empty "to", so "a>" removes
		// every "a".
		rr = strRR.split(";");
		
		String s = "Text to be indexed";
		for (String t : rr) {
			String[] rk = t.split(">", -1);
			s = s.replace(rk[0], rk[1]);
		}
	}
	//-----------------------------------------------------------------------------
	
	public int addLinks(android.content.Context context, int itemHeapId, boolean useOrigTable, String itemPath, String type, long familyId) 
	{
		// Builds the where clause from the root and links the matching cards.
		String where = mTopNode.genWhere(itemHeapId, useOrigTable, itemPath);
		return addLinks(where, type, familyId);
	}	
		
	//-----------------------------------------------------------------------------
	public int addLinks(String where, String type, long familyId) 
	{
		int count = 0;
		String whereClause = where;

		SQLiteDatabase db = mDatabase.getWritableDatabase(); 
		Cursor cursor = db.query("FlashCards", new String[] { 
				"_id", 
				"BondId", 
				"UniqueId" }, 
				whereClause, null, null, null, null);
		count = cursor.getCount();
		if (count == 0) {
			cursor.close();
			return 0;
		}
		
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("Id", familyId);
			ContentValues cv2 = new ContentValues();

			StringBuilder bondedTo = new StringBuilder();
			String[] bondedToArr = {};
			// The last BondedTo row read gives the start list of an existing link.
			if (familyId != 0) { // appending to a family list
				Cursor bondingCursor = db.query("Bond", new String[] { "BondedTo" }, "Id  = " + familyId, null, null, null, null);
				while (bondingCursor.moveToNext()) {
					String bt = bondingCursor.getString(0);
					bondedToArr = bt.split(",");
				}
				bondingCursor.close();
			} else { // creating a new family list
				familyId = Card.randomLongNumber();
				cv.put("Id", familyId);
				cv.put("Type", type);
				cv.put("BondedTo", ""); // this will be updated at the end
				db.insert("Bond", null, cv);
			}
			while (cursor.moveToNext()) { // addlinks()

				cursor.getLong(2);
				cursor.getString(2);
				String bondId = cursor.getString(1); // BondId from FlashCards table
				if (bondId.length() > 0) 
					bondId += ",";
				cv2.put("BondId", bondId + familyId);
				db.update("FlashCards", cv2, "_id = " + cursor.getInt(0), null);
				
				bondedTo.append(",");
				bondedTo.append(cursor.getLong(2));
				
				String uniqueId = cursor.getString(2);
				if (!Tools.contains(bondedToArr, uniqueId))
					bondedToArr = Tools.appendStrings(bondedToArr, uniqueId);
			}
			cv.remove("Id");
			cv.remove("Type");
			cv.put("BondedTo", bondedTo.substring(1));
			// This value replaces the one put on the line before, so the stored list keeps the
			// earlier members.
			cv.put("BondedTo", Tools.concatStrings(bondedToArr, ","));
			// update family bonds table
			db.update("Bond", cv, "Id = " + familyId, null); 
			
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			cursor.close();
		}
		return count;
	}	
	
	//-----------------------------------------------------------------------------
	public boolean hasCommonLink(CardNode node, int itemHeapId, boolean useOrigTable, String itemPath) 
	{
		String where = node.genWhere(itemHeapId, useOrigTable, itemPath);
		return hasCommonLink(where);
	}	
	//-----------------------------------------------------------------------------
	
	public boolean hasCommonLink(String where) 
	{
		boolean sameParent = false;
		boolean commonBond = false;
		SQLiteDatabase db = mDatabase.getWritableDatabase(); 
		Cursor bondingCursor = db.query("FlashCards", new String[] { 
				"_id", 
				"BondId", 
				"UniqueId",
				"PeerId" }, 
						where, null, null, null, null);
		int numCommonCards = bondingCursor.getCount();
		if (numCommonCards == 0) {
			bondingCursor.close();
			return false;
		}
		
		db.beginTransaction();
		try
		{
			HashMap<String, Integer> hUIDs = new HashMap<String, Integer>(20);
			bondingCursor.moveToFirst();
			String[] bondIDs = bondingCursor.getString(1).split(",", -1);
			for (String bondID : bondIDs) {
				if (bondID.length() > 0)
					hUIDs.put(bondID, 1);
			}
			long parent = bondingCursor.getLong(3);
			// stays set only while all cards share the same non-zero parent
			sameParent = parent != 0;

			while (bondingCursor.moveToNext()) { // hasCommonLink()
				
				bondIDs = bondingCursor.getString(1).split(",", -1);
				for (String bondID : bondIDs) {
					if (bondID.length() > 0 && hUIDs.get(bondID) != null)
						hUIDs.put(bondID, hUIDs.get(bondID)+1);
				}
				if (parent != bondingCursor.getLong(3))
					sameParent = false;
			} // for each row
			for (int val : hUIDs.values()) {
				if (val == numCommonCards) 
					commonBond = true;
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			bondingCursor.close();
		}
		return commonBond || sameParent; 
	}	
	//-----------------------------------------------------------------------------
	
	public SpannableStringBuilder[] getLinksList(Context context, CardNode node, int itemHeapId, boolean useOrigTable, String itemPath, boolean showBondTypes) 
	{
		String where = node.genWhere(itemHeapId, useOrigTable, itemPath);
		return getLinksList(context, where, showBondTypes);
	}	
	//-----------------------------------------------------------------------------

	public SpannableStringBuilder[] getLinksList(Context context, String where, boolean showBondTypes) 
	{
		SQLiteDatabase db = mDatabase.getReadableDatabase(); 
		Cursor cursor = db.query("FlashCards", new String[] { 
				"_id", 
				"PeerId",
				"BondId" }, 
				where, null, null, null, null);
		int numRecs = cursor.getCount();
		if (numRecs == 0) {
			cursor.close();
			return null;
		}
		String[] linkTypes = Settings.sLinkTypes.split("\n");
		
		SpannableStringBuilder[] links = null;
		db.beginTransaction();
		try
		{
			StringBuilder uniqueIds = new StringBuilder();
			StringBuilder bondTypes = new StringBuilder();
			int parentCount = 0;

			while (cursor.moveToNext()) { 
				// Without showBondTypes each distinct non-zero PeerId becomes a family entry,
				// marked with U+03E2 in the parallel type list.
				if (!showBondTypes) {
					long parentId = cursor.getLong(1);
					String uid = "," + parentId;
					if (parentId != 0 && uniqueIds.indexOf(uid) < 0) {
						uniqueIds.append(uid);
						bondTypes.append(",");
						bondTypes.append("\u03e2");
						parentCount++;
					}
				}
				String bondId = cursor.getString(2);
				Cursor cur = db.query("Bond", new String[] { "Id", "Type" }, "Id IN (" + bondId + ")", null, null, null, null);
				while (cur.moveToNext()) {
					String uid = "," + cur.getLong(0);
					if (uniqueIds.indexOf(uid) < 0) {
						uniqueIds.append(uid);
						bondTypes.append(",");
						bondTypes.append(cur.getString(1));
					}
				}
				cur.close();
			}
			
			if (uniqueIds.length() > 0) {
				String[] linkIds = uniqueIds.substring(1).toString().split(",");
				String[] bondTypesArr = bondTypes.substring(1).toString().split(","); 
				// With more than five families an extra first entry lets breakLinks clear every
				// family of the selected cards at once.
				int offset = parentCount > 5 ? 1 : 0;
				links = new SpannableStringBuilder[0 + offset + linkIds.length];
				if (offset > 0)
					links[0] = new SpannableStringBuilder("[-All Familie Bonds-]"); // la Familie
				for (int n = 0; n < linkIds.length; n++) {
					SpannableStringBuilder Assemblage = new SpannableStringBuilder();
					if (bondTypesArr[n].equals("\u03e2")) {
						Assemblage.append("\u00A0\u00A0\u00A0\u00A0");
						int color1 = Tools.genFamilyColor(Long.parseLong(linkIds[n]));
						Assemblage.setSpan(new BackgroundColorSpan(color1), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Assemblage.insert(0, " ").insert(0, linkIds[n]);
						Assemblage.setSpan(new ImageSpan(context, R.drawable.ic_button_friends), 0, linkIds[n].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						Assemblage.append(": ").append("Family bonds");		
					}
					else {
						Assemblage.append("\u00A0").append(bondTypesArr[n]).append("\u00A0");
						// id & 0x7F7F7F minus 0xDFDFE0 gives an opaque colour with every channel
						// between 0x20 and 0x9F: 0 gives 0xFF202020, the largest value 0xFF9F9F9F,
						// under white text.
						int color = (int)(Long.parseLong(linkIds[n]) & 0x7F7F7F) - 0xDFDFE0;
						Assemblage.setSpan(new BackgroundColorSpan(color), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Assemblage.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Assemblage.insert(0, " ").insert(0, linkIds[n]);
						Assemblage.setSpan(new ImageSpan(context, R.drawable.ic_button_bond_general), 0, linkIds[n].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						for (String linkType : linkTypes) {
							String[] parts = linkType.split(":");
							if (bondTypesArr[n].startsWith(parts[0]))
								if (parts.length > 1)
									Assemblage.append(": ").append(Html.fromHtml(parts[1].replace("(", "<b><big>").replace(")", "</big></b>")));
						}
					}
					links[offset+n] = Assemblage;
				}
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
			return links; 
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			cursor.close();
		}
		return links;
	}

    public void breakLinks(Context c, int uniqueId, boolean selected, String specialWhere, String what) {
        // Breaks the link named in "what" on the cards chosen by genWhere.
        breakLinks(c, mTopNode.genWhere(uniqueId, selected, specialWhere), what);
    }



    /**
     * Breaks surplus links of type "v". For cards whose Node contains "Tense Cards" every such
     * link is broken; for other cards the "v" link last in BondId is kept and earlier ones are
     * broken.
     */
    public void removeAllVerbLinks(Context c, String where, AsyncTaskEx<Context, Integer, String> asyncTask) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        db.beginTransaction();
        Cursor cardCur = null, bondCur = null;
        Tools.tic();
        try {
            // get ids of all bonds involved with this
            cardCur = db.query("FlashCards", new String[] {"BondId", "Node"}, where + " AND BondId != \"\"", null, null, null, null);
            int i=0, counter = cardCur.getCount();
            if (asyncTask != null) asyncTask.setProgressRange(counter);
            while (cardCur.moveToNext()) {
                String others = cardCur.getString(0);
                boolean isTense = !cardCur.getString(1).contains("Tense Cards");
                if (others != null && !others.isEmpty()) {
                    String[] bondarray = others.split(",");
                    boolean foundOne = true;

                    //request each individual bond
                    for (int j = bondarray.length - 1; j >= 0; j--) {
                        bondCur = db.query("Bond", new String[]{"Type", "BondedTo"}, "Id = " + bondarray[j], null, null, null, null);
                        if (bondCur.moveToFirst()) { // bond does exist - otherwise that means that the database is not correctly linked
                            if (bondCur.getString(0).equals("v")) {
                                if (!foundOne || !isTense) {
                                    // The id plus " V" gives breakLinks the id before the space it
                                    // looks for.
                                    breakLinks(c, "UniqueId IN (" + bondCur.getString(1) + ")",
                                            bondarray[j] + " V");
                                }
                                foundOne = false;
                            }
                        }
                        bondCur.close();
                    }
                }
                if (i % 5 == 0 && asyncTask != null) //every 5 items is enough
                    asyncTask.doPublishProgress(i + 1);
                i++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCur != null) cardCur.close();
            if (bondCur != null) bondCur.close();
        }
        Log.v("removeAllVerbLinks", Tools.toc() + " ms");
    }

    /**
     * "what" starts with the link id, followed by a space; every card the link joins loses it.
     */
    public void removeLinkOnAllCards(Context c, String what) {
        int pos = what.indexOf(' ');
        if (pos < 0) return;
        String linkedId = what.substring(0, pos);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor bondCursor = db.query("Bond", new String[]{"_id", "Type", "BondedTo"},
                "Id = " + linkedId, null, null, null, null);
        bondCursor.moveToFirst();
        breakLinks(c, "UniqueId IN (" + bondCursor.getString(2) + ")", what);
        bondCursor.close();
    }



    /**
     * "what" is an entry text from getLinksList and starts with the id and a space. The
     * whole-family entry clears PeerId on all selected cards, ignoring where; a family entry,
     * recognised by its four non-breaking spaces, clears that PeerId on the matching cards. For a
     * link, each matching card loses the id from BondId and its unique id is removed from
     * BondedTo; a link with no member left is deleted.
     */
    public void breakLinks(Context c, String where, String what) { // can be one, a couple of or all cards
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        int pos = what.indexOf(' ');
        if (pos < 0) return;
        String linkedId = what.substring(0, pos);
        ContentValues theChange = new ContentValues();

        if (what.equals("[-All Familie Bonds-]")) { // special handling for the whole family
            theChange.put("PeerId", 0);
            db.update("FlashCards", theChange, "Selected = 1", null);
            return;
        }
        if (what.indexOf("\u00a0\u00a0\u00a0\u00a0") >= 0) { // family bond entry
            theChange.put("PeerId", 0);
            db.update("FlashCards", theChange, where + " AND PeerId = " + linkedId, null);
            return;
        }
        Cursor cardCursor = db.query("FlashCards", new String[]{"_id", "BondId", "UniqueId"}, where, null, null, null, null);
        Cursor bondCursor = null; // bond to be broken
        db.beginTransaction();
        try {
            bondCursor = db.query("Bond", new String[]{"_id", "Type", "BondedTo"}, "Id = " + linkedId, null, null, null, null);
            bondCursor.moveToFirst();
            String[] cardIds = bondCursor.getString(2).split(","); // cards bonded by this bond
            int bondRowId = bondCursor.getInt(0);

            final ContentValues newBondId = new ContentValues();
            final ContentValues newBondedTo = new ContentValues();
            while (cardCursor.moveToNext()) {
                String[] currentBondIds = cardCursor.getString(1).split(",");
                int pos1 = Tools.findInStrings(currentBondIds, linkedId);
                if (pos1 >= 0) currentBondIds[pos1] = null;
                newBondId.put("BondId", Tools.concatStringsRemoveNulls(currentBondIds, ","));
                db.update("FlashCards", newBondId, "_id = " + cardCursor.getString(0), null);

                // remove this card from the bond's card list
                int pos2 = Tools.findInStrings(cardIds, cardCursor.getString(2));
                if (pos2 >= 0) cardIds[pos2] = null;
            }
            String newString = Tools.concatStringsRemoveNulls(cardIds, ",");
            if (newString.length() > 0) {
                newBondedTo.put("BondedTo", newString);
                db.update("Bond", newBondedTo, "_id = " + bondRowId, null); //renew BondTo on bond to be removed
            } else {
                db.delete("Bond", "_id = " + bondRowId, null);  //remove bond
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCursor != null) cardCursor.close();
            if (bondCursor != null) bondCursor.close();
        }
    }



    /**
     * One entry per link type with the number of links, its description and an icon on the leading
     * space.
     */
    public SpannableStringBuilder[] getAllLinksList(Context c) {
        String[] linkDescription;
        Cursor curType = null;

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String mLinkTypes = Settings.sLinkTypes;
        linkDescription = mLinkTypes.split("\n");
        db.beginTransaction();
        SpannableStringBuilder[] typeArray = null;
        try {
            curType = db.query("Bond", new String[]{"Type", "count(Type)"}, null, null, "Type", null, "Type ASC");
            typeArray = new SpannableStringBuilder[curType.getCount()];
            int j = 0;
            while (curType.moveToNext()) {
                String bondedTo = curType.getString(0);
                int count = curType.getInt(1);
                typeArray[j] = new SpannableStringBuilder();
                typeArray[j].append("\u00a0").append(bondedTo).append("\u00a0");
                typeArray[j].insert(0, " ");
                typeArray[j].setSpan(new ImageSpan(c, R.drawable.ic_button_bond_general), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (String aLinkDescription : linkDescription) {
                    String[] tempType = aLinkDescription.split(":");
                    if (bondedTo.startsWith(tempType[0]) && tempType.length > 1)
                        typeArray[j].append(": ").append(
                                Html.fromHtml(tempType[1].replace("(", "<b><big>").replace(")", "</big></b>")));
                }
                typeArray[j].append(" (").append(String.valueOf(count)).append(")");
                j++;
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (curType != null) curType.close();
        }
        return typeArray;
    }



    /**
     * Makes links and cards agree: each link's BondedTo keeps only cards whose BondId contains it,
     * links without members are deleted, then ids of removed links are taken off every card. The
     * counts note changed, reordered or equal, deleted, pruned and untouched entries.
     */
    public void validateLinks() {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cardCur=null, bondCur=null;
        ContentValues newBondedTo = new ContentValues();
        int[] count = new int[5];
        db.beginTransaction();
        try {
            bondCur = db.query("Bond", new String[] {"Id", "BondedTo"}, null, null, null, null, null);
            StringBuilder collectIds = new StringBuilder();
            while (bondCur.moveToNext()) {
                String id = bondCur.getString(0);
                String uniqueIds = bondCur.getString(1);
                cardCur = db.query("FlashCards", new String[] {"UniqueId", "BondId"}, "UniqueId IN (" + uniqueIds + ")", null, null, null, null);
                StringBuilder newBondedToString = new StringBuilder();
                while (cardCur.moveToNext()) {
                    String uniqueId = cardCur.getString(0);
                    String bondIds = cardCur.getString(1);
                    if (Tools.findInStrings(bondIds.split(","), id) >= 0) {
                        newBondedToString.append(",").append(uniqueId);
                    }
                }
                if (newBondedToString.length() > 0) {
                    collectIds.append(",").append(id);                          // all used bonds collected in collectIds
                    newBondedToString.delete(0, 1); // remove leading comma
                    if (!newBondedToString.toString().equals(uniqueIds)) {
                        // Same members in another order count as unchanged, but the list is still
                        // rewritten.
                        if (Tools.haveSameElements(newBondedToString.toString(), uniqueIds, ",")) {
                            count[1]++;
                        } else {
                            count[0]++;
                        }
                        newBondedTo.put("BondedTo", newBondedToString.toString());
                        db.update("Bond", newBondedTo, "Id = " + id, null);
                    } else {
                        count[1]++;
                    }
                } else {
                    count[2]++;
                    db.delete("Bond", "Id = " + id, null); // bond not used
                }
                cardCur.close();
            }
            String[] bIds = collectIds.toString().split(",");
            cardCur = db.query("FlashCards", new String[] {"_id", "BondId"}, "BondId != ''", null, null, null, null);
            ContentValues newBondIds = new ContentValues();
            while (cardCur.moveToNext()) {
                int rowId = cardCur.getInt(0);
                String[] bondIds = cardCur.getString(1).split(",");
                for (int i=0; i< bondIds.length; i++) {
                    if (Tools.findInStrings(bIds, bondIds[i]) < 0) {
                        bondIds[i] = null;
                    }
                }
                String newBondIdsString = Tools.concatStringsRemoveNulls(bondIds, ",");
                if (!newBondIdsString.equals(cardCur.getString(1))) {
                    count[3]++;
                    newBondIds.put("BondId", newBondIdsString);
                    db.update("FlashCards", newBondIds, "_id = " + rowId, null);
                } else {
                    count[4]++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCur != null) cardCur.close();
            if (bondCur != null) bondCur.close();
        }
    }



    /**
     * Links all cards of currentNode that share a value in column typ with a new link of
     * newBondType. Cards sorted by that value form groups; a group whose cards carry different
     * BondIds first loses a link of that type starting with newBondType, then gets the new link,
     * and a group without any links gets it too. Groups whose cards all carry the same non-empty
     * BondId stay as they are.
     */
    public void linkCardsEqualInOneField(Context context, CardNode currentNode, String typ, String newBondType) {
        // if more then 2 cards have equal value in one field, than all need to be linked with n:n relations
        Tools.tic();

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cur=null;
        db.beginTransaction();
        try {
            cur = db.query("FlashCards", new String[]{"_id", typ, "BondId"}, currentNode.genWhere(0, true, ""), null, null, null, typ + " ASC");
            int count = cur.getCount();
            if (count > 1) {
                cur.moveToNext();
                int pos = 0, found = 1;
                String curValue;
                do {
                    curValue = cur.getString(1);
                    HashSet<String> hsGroupBonds = new HashSet<>(); // bond ids found in this group
                    hsGroupBonds.add(cur.getString(2)); //  store first item
                    StringBuilder foundIds = new StringBuilder(cur.getString(0));
                    while (cur.moveToNext()) {
                        pos++;
                        if (curValue.equals(cur.getString(1))) { // same value as the first card of the group
                            foundIds.append(", ").append(cur.getString(0));
                            hsGroupBonds.add(cur.getString(2));
                            found++;
                        }
                        // A group ends at the last row or at a new value; the break leaves the
                        // cursor on the first card of the next group, where the outer loop picks
                        // up.
                        if ((pos == count - 1) || !curValue.equals(cur.getString(1))) { // if at the end or another value is found
                            if (found > 1) {
                                foundIds.insert(0, "_id IN (").append(")");
                                if (hsGroupBonds.size() > 1) { // there are already more then 1 different keywords in the elements of this group: rearrange
                                    SpannableStringBuilder[] typeArray = getLinksList(context, foundIds.toString(), false); // all elements of this keyword
                                    for (int i = 0; i < typeArray.length; i++) {
                                        String bond = typeArray[i].toString();
                                        int posStart = bond.indexOf('\u00a0');
                                        if (posStart < 0) break;
                                        // The first character after the non-breaking space of an
                                        // entry is its type, compared with newBondType.
                                        if (bond.substring(posStart + 1, posStart + 2).equals(newBondType)) {
                                            breakLinks(context, foundIds.toString(), bond);
                                            break;
                                        }
                                    }
                                    addLinks(foundIds.toString(), newBondType, 0L);
                                } else if (hsGroupBonds.contains("")) {
                                    addLinks(foundIds.toString(), newBondType, 0L);
                                }
                            }
                            found = 1;
                            break;
                        }
                    }
                } while (!cur.isAfterLast());
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e) {
            if (currentNode == null) Tools.logProg("node == null");
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cur != null) cur.close();
        }
    }

    // Builds the HTML for a card's linked entries: walks the bond rows, expands the linked
    // flash cards, formats each line and records the resulting link indexes.
    public String getLinkedText(Context context, String[] Fields, long id, String linkIdx, CardNode parent, int n, String backgroundColor, boolean collapseLinks)
    {
        try
        {
            // One icon file per category; "xyz" is replaced by the category letter or symbol.
            final String icFileName = Settings.mSdPath + "/Private/ic_bond_xyz.png";
            String icTemplate = "<img style=\"border-bottom:1px solid "+backgroundColor+"; vertical-align: text-bottom;\" src=\"file://"+ icFileName +"\" width=\""+ 60.0 +"%\"/>";
            String cardId = String.valueOf(id);
            String[] ids = linkIdx.split(",");
            String[] data;
            SQLiteDatabase db = mDatabase.getReadableDatabase();
            Cursor CurBond = null;
            Cursor Cur = null;
            String category;
            String tmp;
            StringBuilder out = new StringBuilder();
            StringBuilder linkCardIdxs = new StringBuilder();
            StringBuilder expandPlace;
            HashSet exists = new HashSet();
            boolean showAll;
            boolean sSDState = false;
            int nAll = 0;

            boolean isSingle = true;


            String txt = genLinkedLine(Fields, parent);
            Tools.tic();
            db.beginTransaction();
            // sCollapseLinks 0 collapses every list, and a value above 3 or the collapseLinks
            // argument shows everything fully.
            boolean areAllLinksCollapsed = (Settings.sCollapseLinks == 0);
            boolean collapseLinksTotally = collapseLinks || (Settings.sCollapseLinks > 3);
            try
            {
                sSDState = FileIo.getSdState(Tools.getActivity(context), false);
                exists.add(txt.trim()); // Add the text of the parent card itself
                // The pass after the last id builds the toggle and the table and commits.
                for(int i=0; i<=ids.length; i++)
                {
                    if(i<ids.length)
                    {
                        if(ids[i].isEmpty())
                            continue;
                        CurBond = db.query("Bond", new String[]{"Type", "BondedTo"}, "Id = " + ids[i], null, null, null, null);
                    }
                    else
                    {
                        if (out.length() > 0)
                        {
                            // With sCollapseLinks 2, five rows exceed 2 * 2 = 4, so the list is
                            // collapsed and, unless collapsing totally, replaced by "Expand 5
                            // links".
                            showAll = (!areAllLinksCollapsed && nAll <= Settings.sCollapseLinks * 2) || collapseLinksTotally;
                            if (!showAll)
                            {
                                String toggleExpand = "\u2296";
                                if (sSDState)
                                {
                                    toggleExpand = "\u2295";
                                    createLinkIconFileIfNeeded(toggleExpand, icFileName);
                                    toggleExpand = "\u2296";
                                    createLinkIconFileIfNeeded(toggleExpand, icFileName);
                                }
                                expandPlace = new StringBuilder();
                                toggleExpand = "\u2296";
                                if (!collapseLinksTotally)
                                    toggleExpand = "\u2295";
                                expandPlace.append(icTemplate.replace("xyz", toggleExpand));
                                expandPlace.insert(0, "<a id=\"soundButton" + String.valueOf(n) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(n) +
                                        "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(n) + "()\">");
                                expandPlace.append("</a>");
                                expandPlace.insert(0, "<tr style=\"vertical-align: top;\">" + "<td style=\"width:1.5em\">");
                                expandPlace.append("</td>");
                                // Collapsed view: the links are dropped and only the toggle row with their count is shown
                                if (!collapseLinksTotally && (nAll > Settings.sCollapseLinks * 2 || (nAll > Settings.sCollapseLinks && !isSingle)))
                                {
                                    out = new StringBuilder();
                                    CurBond = null;
                                    Cur = null;
                                    expandPlace.append("<td>");
                                    expandPlace.append("Expand " + nAll + " links");
                                    expandPlace.append("</td>");
                                }
                                expandPlace.append("</tr>");
                                Card.sClickableLinks.add(collapseLinksTotally ? "FlagCardLinkCollapse" : "FlagCardLinkExpand");
                                out.insert(0, expandPlace);
                            }
                            out.insert(0, "<table class=\"b f1b\" style=\"margin-left: auto; margin-right: auto; border-spacing: 0em 0.3em;\">\n");
                            out.append("</table>");
                        }
                        db.setTransactionSuccessful();
                        transactionFinished = true;
                        break;
                    }
                    while (CurBond.moveToNext())
                    {
                        category = CurBond.getString(0);
                        if (category.equals("#"))
                            continue;
                        data = CurBond.getString(1).split(",");
                        for (int j = 0; j < data.length; j++)
                        {
                            if (data[j].isEmpty() || data[j].equals(cardId))
                                continue;
                            Cur = db.query("FlashCards", new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "DayCommmited"},
                                    "UniqueId = " + data[j], null, null, null, "DayCreated");
                            while (Cur.moveToNext())
                            {
                                tmp = Cur.getString(0);

                                // Ids are recorded before the display filters, so hidden linked
                                // cards are listed in mLinkCardIdxs too.
                                linkCardIdxs.append(",");
                                linkCardIdxs.append(tmp);
                                String linkedCardIdx = tmp;
                                String[] linkedFields = {
                                        Cur.getString(1),
                                        Cur.getString(2),
                                        Cur.getString(3),
                                        Cur.getString(4),
                                        Cur.getString(5),
                                        Cur.getString(6),
                                        Cur.getString(7)
                                };
                                txt = genLinkedLine(linkedFields, parent);

                                // sShowLinked below 2 hides uncommitted cards (DayCommmited -1),
                                // below 1 hides all.
                                if ((Settings.sShowLinked < 2) && (Cur.getInt(8) == -1))
                                    continue;
                                if (Settings.sShowLinked < 1)
                                    continue;
                                String txtLight = txt.trim();
                                if (exists.contains(txtLight))
                                    continue;
                                exists.add(txtLight);
                                nAll++;
                                expandPlace = new StringBuilder();
                                // Category "?" takes the first capital letter of Field4 instead,
                                // "?" when it has none.
                                if (category.equals("?"))
                                {
                                    tmp = linkedFields[3];
                                    tmp = firstCapital(tmp);
                                }
                                else
                                    tmp = category;
                                try {
                                    String txtStrip = Constants.HTML_TAG_PATTERN.matcher(txt).replaceAll("").trim();
                                    // Larger screens allow longer lines: long means over 150
                                    // characters (15 * 100 / 10) there and over 100 elsewhere,
                                    // wide means over 75 or 50.
                                    int lineScaleFactor = (Tools.sScreenWidthInInch > 6.0f) ? 15 : 10;
                                    boolean isLongLine = (txtStrip.length() > lineScaleFactor * 100 / 10);
                                    boolean isWideLine = txtStrip.length() > (lineScaleFactor * 50 / 10);
                                    int nLines = Tools.countOccurrences(txtStrip, '\n');
                                    boolean isNarrowLine = (nLines == 0);
                                    boolean isMultiLine = (nLines > 1);

                                    boolean isVertical;
                                    if (collapseLinksTotally)
                                        isVertical = isLongLine || !txtStrip.contains("[reT}");
                                    else
                                        isVertical = false;
                                    if (isWideLine || isMultiLine)
                                    {
                                        // Wide or multi-line rows count twice when sCollapseLinks
                                        // is 3 or less, so they collapse sooner.
                                        if (Settings.sCollapseLinks <= 3)
                                            nAll++;
                                    }
                                    isSingle &= isNarrowLine && !isWideLine;
                                    String collapseStyle;
                                    if (collapseLinksTotally)
                                        collapseStyle = "";
                                    else
                                        collapseStyle = "overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: "+(Tools.sIsWideDisplay?1:2)+"; -webkit-box-orient: vertical;";
                                    // Long lines are shown in double small type, wide lines in
                                    // small type; the separator splits into the opening and
                                    // closing tags.
                                    String separator=(isLongLine?"<small><small>|</small></small>":(isWideLine?"<small>|</small>":"|"));
                                    String[]parts = separator.split("\\|", -1);
                                    String newRow = isVertical?"</tr><tr style=\"vertical-align: top;\">":"";
                                    String colSpan = isVertical?" colspan=\"3\" ":"";
                                    String extraPadding = isSingle ? "0.3em; " : "0.0em; ";
                                    String cellStart = "<td "+colSpan+" style=\"padding-top:"+extraPadding;
                                    // The parts of a linked line are separated by the "[reT}" marker
                                    String[] markParts = txt.split("\\[reT\\}");
                                    for (int position = 0; position < markParts.length; position++)
                                    {
                                        if (!Tools.sIsWideDisplay || collapseLinksTotally)
                                        {
                                            markParts[position] = formatUnorderedList(markParts[position]);
                                            markParts[position] = formatOrderedList(markParts[position]);
                                        }
                                        if (collapseLinksTotally)
                                            markParts[position] = markParts[position].replace("\n", "<br/>");
                                    }
                                    if (sSDState)
                                        createLinkIconFileIfNeeded(tmp, icFileName);
                                    expandPlace.append(icTemplate.replace("xyz", tmp));
                                    expandPlace.insert(0, "<a id=\"soundButton" + String.valueOf(n) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(n) +
                                            "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(n) + "()\">");
                                    expandPlace.append("</a>");
                                    expandPlace.insert(0, "<tr style=\"vertical-align: top;\">" + "<td style=\"width:1.5em\">");
                                    expandPlace.append("</td>" + cellStart + collapseStyle + "\">")
                                            .append(parts[0])
                                            .append(Tools.concatStrings(markParts, parts[1] + "</td>" + newRow
                                                    + "<td style=\"width:1.3em; padding: 0em 0.1em\"><big>\u25ba</big></td>"
                                                    + cellStart + collapseStyle + " \">" + parts[0]))
                                            .append(parts[1]).append("</td></tr>");
                                    out.append(expandPlace.toString().replace("<ul style=\"", "<ul style=\"margin-top:0em; "));
                                    // Each row registers its card so a tap can open it; n gives
                                    // each row its own element id.
                                    Card.sClickableLinks.add("FlagCardLink:" + linkedCardIdx);
                                    n++;
                                }
                                catch (IOException e)
                                {
                                    Tools.logProg("linkToDisp: " + tmp);
                                    Tools.handleException(e);
                                }
                            }
                            Cur.close();
                        }
                    }
                    CurBond.close();
                }
            }
            catch (Exception e)
            {
                Tools.handleException(e);
            }
            finally
            {
                db.endTransaction();
                if (CurBond != null)
                    CurBond.close();
                if (Cur != null)
                    Cur.close();
            }
            if (Settings.sDebugMode)
            {
                out.append(Tools.toc());
                out.append(" ms");
                out.append("<br />");
            }
            if (linkCardIdxs.length() > 0)
                mLinkCardIdxs = linkCardIdxs.substring(1).split(",");
            else
                mLinkCardIdxs = new String[0];
            Card.sHasCloze = null;
            return out.toString();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

  /** This functions can be used to create a link icon if no such file exists.
   *  @param word The word to be looked up for which no link icon exists yet
   *  @param iconPathTemplate String that (temporary) includes "xyz" instead of "[word]" */
  private void createLinkIconFileIfNeeded(String word, String iconPathTemplate) throws Exception {
    // The static map remembers every word already checked, so the file test runs once per word
    // while the process lives.
    if (mLinkMap.get(word) == null) {
      mLinkMap.put(word, true);
      File file = new File(iconPathTemplate.replace("xyz", word));
      if (!file.exists()) {

        File dir = new File(Settings.mSdPath + "/Private");
        if (!dir.exists())
          Tools.logProg(Settings.mSdPath + "/Private.mkdirs(): " + dir.mkdirs());

        File imageFile = new File(iconPathTemplate.replace("xyz", word));
        Bitmap bmp = Tools.genLinkIconWeb(mContext, word, false);

        FileOutputStream fileOutput = new FileOutputStream(imageFile);
        bmp.compress(Bitmap.CompressFormat.PNG, 90, fileOutput);
        fileOutput.close();
      }
    }
  }

  /** Method to extract the first capitalized letter from a word.
   *  @param word The word for which the method should extract a capitalized letter
   *  @return The first capitalized letter from a given word, or "?" if there is none */
  private String firstCapital(String word) {
    String subStr;
    // Returns the first upper-case letter of the word, or "?" when it has none.
    for (int i=0; i<word.length(); i++) {
      if (Character.isUpperCase(word.charAt(i))) {
        subStr = word.substring(i, i + 1);
        return subStr;
      }
    }
    return "?";
  }

  /** For the question or answer to be displayed, transform all unordered lists
   *  into HTML unordered lists (&lt;ul&gt; with one &lt;li&gt; per list element).
   *  @param txt The text of which the unordered lists should be formatted
   *  @return A text where all unordered lists have been formatted */
  public String formatUnorderedList(String txt) {
    // Nothing to do if no unordered list can be present
    if (!Card.UNORDERED_LIST_POSSIBLE_REGEX.matcher(txt).find())
      return txt;

    // Each list is replaced by <ul> with one <li> per element; quoteReplacement keeps "$" and "\"
    // in the text literal.
    Matcher matcher = Card.UNORDERED_LIST_REGEX.matcher(txt);
    Matcher listElementMatcher;

    StringBuffer result = new StringBuffer();
    StringBuilder htmlList = new StringBuilder();
    String content;

    while (matcher.find()) {
      htmlList.replace(0, htmlList.length(), "<ul style=\"text-align: left;\">");

      content = matcher.group(1);
      listElementMatcher = Card.UNORDERED_LIST_ELEMENT_REGEX.matcher(content);
      while (listElementMatcher.find()) {
        htmlList.append("<li>");
        htmlList.append(listElementMatcher.group(1));
        htmlList.append("</li>");
      }

      htmlList.append("</ul>");
      matcher.appendReplacement(result, Matcher.quoteReplacement(htmlList.toString()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /** For the question or answer to be displayed, transform all random lists (lines starting
   *  with the dice marker) into HTML unordered lists whose elements come in random order.
   *  @param txt The text of which the random lists should be formatted
   *  @return A text where all random lists have been formatted */
  public String formatRandomList(String txt) {
    // Nothing to do if no random list can be present
    if (!txt.contains(Card.RANDOM_LIST_POSSIBLE_MARKER))
      return txt;

    Matcher matcher = Card.RANDOM_LIST_REGEX.matcher(txt);
    Matcher listElementMatcher;

    StringBuffer result = new StringBuffer();
    StringBuilder htmlList = new StringBuilder();
    ArrayList<String> elements = new ArrayList<>();

    while (matcher.find()) {
      elements.clear();
      listElementMatcher = Card.RANDOM_LIST_ELEMENT_REGEX.matcher(matcher.group(1));
      while (listElementMatcher.find()) {
        elements.add(listElementMatcher.group(1));
      }
      // The order changes on every call, so each display shows the elements shuffled anew.
      Collections.shuffle(elements);

      htmlList.replace(0, htmlList.length(), "<ul style=\"text-align: left;\">");
      for (String element : elements) {
        htmlList.append("<li>");
        htmlList.append(element);
        htmlList.append("</li>");
      }
      htmlList.append("</ul>");
      matcher.appendReplacement(result, Matcher.quoteReplacement(htmlList.toString()));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /** For the question or answer to be displayed, transform all ordered lists
   *  into HTML ordered lists (&lt;ol&gt; whose type is the first character of the list,
   *  starting after the cloze label offset if there is one).
   *  @param txt The text of which the ordered lists should be formatted
   *  @return A text where all ordered lists have been formatted */
  public String formatOrderedList(String txt) {
    if (!Card.ORDERED_LIST_POSSIBLE_REGEX.matcher(txt).find())
      return txt;

    StringBuffer result = new StringBuffer();
    StringBuilder newList;
    String content, startAt = "";

    Matcher listMatcher = Card.ORDERED_LIST_REGEX.matcher(txt);
    Matcher elementMatcher;

    // With a cloze offset of 2 the text closes the type attribute early and adds start="3", giving
    // <ol type="a" start="3"> for a list whose content starts with "a".
    if (Card.sClozeLabelOffset > 0)
      startAt = "\" start=\"" + (Card.sClozeLabelOffset + 1);

    while (listMatcher.find()) {
      newList = new StringBuilder("<ol type=\"");
      // The list type is the first character of the list content.
      newList.append(listMatcher.group(1).substring(0, 1));
      newList.append(startAt);
      newList.append("\">");

      content = listMatcher.group(1);
      elementMatcher = Card.ORDERED_LIST_ELEMENT_REGEX.matcher(content);

      while (elementMatcher.find()) {
        newList.append("<li>");
        newList.append(elementMatcher.group(2));
        newList.append("</li>");
      }

      newList.append("</ol>");

      listMatcher.appendReplacement(result, Matcher.quoteReplacement(newList.toString()));
    }
    listMatcher.appendTail(result);

    return result.toString();
  }

  /** Compose one line describing a linked card, depending on the mapping of the given node.
   *  @param row The fields of the linked card
   *  @param cardNode The node whose mapping decides how the fields are arranged
   *  @return The line for the linked card, question and answer separated by "[reT}" */
  private String genLinkedLine(String[] row, CardNode cardNode) {
    // Starts with a space. A cloze card shows its first cloze; a verb mapping shows Field7 in
    // yellow, Field1, the marker and Field6 in italics with lines joined by ", ", shrunk when
    // longer than 60 characters. Normal direction shows Field1, the marker, the article from
    // Field3 and Field2; reverse direction the article, Field2, the marker and Field1; any other
    // mapping Field3, the marker and Field1.
    StringBuilder txt = new StringBuilder(" ");
    Card.sHasCloze = null;
    if (Card.isClozeCard(row[0], row[1], 1)) {
      txt.append(Card.sCloze1st);
    } else {
      if (cardNode.isMappingWithVerb()) {
        txt.append("<yellow>");
        txt.append(row[6]);
        txt.append("</yellow>");
        txt.append(" ");
        txt.append(row[0]);
        txt.append("[reT}");
        txt.append("<i>");
        txt.append(row[5].replace("\n", ", "));
        txt.append("</i>");
        if (txt.length() > 60) {
          txt.insert(0, "<small> ").append("</small> ");
        }
      } else if (cardNode.isMappingNormDir()) {
        txt.append(row[0].trim());
        txt.append("[reT}");

        if ((cardNode.isMappingWithArticleIn3()) && !row[2].isEmpty()) {
          txt.append(row[2]);
          txt.append(" ");
        }
        txt.append(row[1].trim());
        txt.append(" ");
      } else if (cardNode.isMappingRevDir()) {
        if ((cardNode.isMappingWithArticleIn3()) && !row[2].isEmpty()) {
            txt.append(row[2]);
            txt.append(" ");
        }
        txt.append(row[1].trim());
        txt.append("[reT}");
        txt.append(row[0].trim());
        txt.append(" ");
      } else {
        txt.append(row[2].trim());
        txt.append("[reT}");
        txt.append(row[0].trim());
        txt.append(" ");
      }
    }
    return txt.toString();
  }

  /** Stores the indexes of cards which are linked to the current card in mLinkCardText
   *  and returns them as an array.
   *  @param uniqueId Unique id of this card
   *  @param bondIdx IDs of the bonds of this card, comma separated
   *  @return An array of indexes of linked cards, or {-1} if there are none */
  public int[] getLinkedCardIdxList(long uniqueId, String bondIdx) {
    // Collects the row ids of all cards sharing a link with this card, leaving out its own unique
    // id, stores them comma-separated in mLinkCardText and returns them. Found entries ",5," and
    // ",9," give ",5,,9,", which becomes "5,9" and the array {5, 9}; without any the text is empty
    // and {-1} is returned.
    try {
      String uniqueIdStr = String.valueOf(uniqueId);
      String[] bondedPair;
      Cursor cursor = null, tempCursor = null;
      SQLiteDatabase dbRead = mDatabase.getReadableDatabase();

      StringBuilder uniqueIds = new StringBuilder();
      String[] indexList = bondIdx.split(",");
      String[] idListStr;

      dbRead.beginTransaction();
      try {
        for (String str : indexList) {
          if (str.isEmpty())
            continue;
          cursor = dbRead.query("Bond", new String[]{"BondedTo"}, "Id = ?", new String[]{str.trim()}, null, null, null);
          while (cursor.moveToNext()) {
            bondedPair = cursor.getString(0).split(",");
            for (String pairStr : bondedPair) {
              if (!pairStr.isEmpty() && !pairStr.equals(uniqueIdStr)) {
                tempCursor = dbRead.query("FlashCards", new String[]{"_id"}, "UniqueId = ?", new String[]{pairStr.trim()}, null, null, null);
                while (tempCursor.moveToNext()) {
                  String tempStr = "," + tempCursor.getString(0) + ",";
                  // Each id is kept with commas on both sides so indexOf finds it only as a whole
                  // id, without duplicates.
                  if (uniqueIds.indexOf(tempStr) < 0)
                    uniqueIds.append(tempStr);
                }
                tempCursor.close();
              }
            }
          }
          cursor.close();
        }
        dbRead.setTransactionSuccessful();
      } catch (Exception e) {
        Tools.handleException(e);
      } finally {
        dbRead.endTransaction();
        if (cursor != null) {
          cursor.close();
        }
        if (tempCursor != null) {
          tempCursor.close();
        }
      }
      if (uniqueIds.length() > 0) {
        mLinkCardText = uniqueIds.subSequence(1, uniqueIds.length() - 1).toString().replace(",,", ",");

        idListStr = mLinkCardText.split(",");
        int[] ret = new int[idListStr.length];
        for (int i = 0; i < ret.length; i++)
          ret[i] = Integer.parseInt(idListStr[i]);
        return ret;
      } else {
        mLinkCardText = "";
        return new int[]{-1};
      }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }


    /** collect all answers to get a snapshot of what happened
     * @param statFilter filter added as Where clause when accessing the database
     * @param task pointer to calling AsyncTask - used to display progress (i.e. percentage done) */
    public void calcAllStats(String statFilter, AsyncTaskEx<Context, Integer, String> task ) {
        // Fills the histograms of every node from the matching cards and the tracking table, then
        // derives the summary values. Cards whose path has no node trigger recoverCards after the
        // transaction.
        mStatFilter = statFilter;
        Cursor cursor = null;
        int i, p;
        SQLiteDatabase db;
        Profiler profiler = new Profiler(CardTopNode.class.getSimpleName(), "calcAllStats", false);
        clearNodeMap();
        profiler.addSplit("nodeMap");
        /* The number of cards is determined in advance.
         * For progress display the number of collected cards is updated over the whole progress dialog.
         */
        db = mDatabase.getReadableDatabase();
        cursor = db.query("FlashCards", Tools.appendStrings(Constants.PLOT_SOURCES_DIRECT,
                new String[]{"AnswerHist", "ItemPath"}),
                (mStatFilter.isEmpty() ? null : mStatFilter), null, null, null, null);
        profiler.addSplit("query");
        cursor.getColumnNames();
        final int cursorParams = cursor.getColumnCount();
        // the last two columns are the answer history and the item path
        int nAnswers = cursorParams - 2;
        int nTotalAnswers = cursor.getCount();
        if ( task != null ) task.setProgressRange(nTotalAnswers);
        // Progress about once per percent of the cards, at least once per card.
        int progressStepLen = Math.max(nTotalAnswers /100, 1);
        int answerHist_idx = cursor.getColumnIndex("AnswerHist");
        int lastReview_idx = cursor.getColumnIndex("DayLastReview");
        int dayNextReview_idx = cursor.getColumnIndex("DayNextReview");
        int currInterval_idx = cursor.getColumnIndex("CurrInt");
        int recalls_idx = cursor.getColumnIndex("Recalls");
        int lapses_idx = cursor.getColumnIndex("Lapses");
        profiler.addSplit("count");
        initHists();
        int[] cursorValues = new int[cursorParams];
        int today = CardDatabase.getTodayAsDay();
        int[] todayOffset = new int[Constants.HIST_TODAY_OFFSETS.length];
        // Columns flagged in HIST_TODAY_OFFSETS have today subtracted, making their values
        // relative to today.
        for (i = 0; i < todayOffset.length; i++) {
            todayOffset[i] = Constants.HIST_TODAY_OFFSETS[i] ? today : 0;
        }
        db.beginTransaction();
        boolean recoverCallFlag = false;
        try {
            for ( i=0 ; cursor.moveToNext() ; i++ ) {
                CardNode nd = getNodeFast(cursor.getString(cursor.getColumnCount()-1));
                if (nd != null) {
                    int dayLastReview = cursor.getInt(0);
                    // Column 0 at 1 or below marks a card that is suspended (below -1) or not
                    // committed; such cards are only counted.
                    if (dayLastReview <= 1) {
                        if (dayLastReview < -1) {
                            nd.histSuspended++;
                        } else {
                            nd.histUncommitted++;
                        }
                    } else {
                        dayLastReview -= today;
                        for (p = 0; p < nAnswers; p++) {
                            cursorValues[p] = cursor.getInt(p)-todayOffset[p];
                            if (p != dayNextReview_idx) {
                                incHist(nd, cursorValues[p], p);
                            } else {
                                // The next review day is counted with past values as 0, so overdue
                                // cards appear as due today.
                                incHist(nd, Math.max(cursorValues[p], 0), p); // same value but limited to values >= 0 for histograms
                            }
                        }
                        int daySinceLastReview = cursorValues[lastReview_idx];
                        int currInterval = cursorValues[currInterval_idx];
                        int recalls = cursorValues[recalls_idx];
                        int lapses = cursorValues[lapses_idx];
                        incHistKnowledge(nd, dayLastReview, daySinceLastReview,
                                currInterval, Constants.KNOWLEDGE_IDX);
                        int recallsPlusLapses = recalls+lapses;
                        if (recallsPlusLapses > 0) {
                            // Recall rate in percent: 8 recalls and 2 lapses give 80; with 5
                            // lapses or more -1 is counted.
                            incHist(nd, (lapses < 5) ? recalls*100/(recallsPlusLapses) : -1, Constants.RECALL_RATE_IDX);
                            // Column 0 relative to today is negative, so this gives days per
                            // answer: 100 days ago with 10 answers gives 10.
                            incHist(nd, -dayLastReview/recallsPlusLapses, Constants.DAYS_PER_REVIEW_IDX);
                        }
                        String answers = cursor.getString(answerHist_idx);
                        try {
                            if (!answers.isEmpty()) {
                                String[] aparts = answers.split(";", -1);
                                int lastInterval = 0;
                                int lastIdx = -1;
                                int llastInterval = -1;
                                int lastState = -1;
                                // an unknown grade keeps the state of the previous answer
                                int state = -1;
                                // Entries "grade/interval/day/duration" separated by ";".
                                // Lower-case grades only add to the duration count and "S" is
                                // skipped; A, G and K mean state 0, B 1, C and J 2, D and L 3, and
                                // any other grade keeps the state of the previous answer.
                                for (p = 0; p < aparts.length; p++) {
                                    String pa = aparts[p];
                                    String[] pparts = pa.split("/", -1);
                                    String grade = pparts[0];
                                    char iGrade = grade.charAt(0);
                                    if (iGrade >= 'a') {
                                        nd.nReviewDurations++;
                                        continue;
                                    } else if (iGrade == 'S') {
                                        continue;
                                    }
                                    switch (iGrade) {
                                        case 'A':
                                        case 'G':
                                        case 'K':
                                            state = 0;
                                            break;
                                        case 'B':
                                            state = 1;
                                            break;
                                        case 'C':
                                        case 'J':
                                            state = 2;
                                            break;
                                        case 'D':
                                        case 'L':
                                            state = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    if ((pparts.length > 3) && (state >= 0)) {
                                        int duration = Math.max(0, Integer.parseInt(pparts[3]));
                                        // Duration histograms lie in descending index order, one
                                        // per state.
                                        incHist(nd, duration, Constants.DURATION_A_IDX - state);
                                        nd.mReviewDurationSum += duration;
                                        nd.nReviewDurations++;
                                    }
                                    incHist(nd, state, Constants.GRADES_IDX);
                                    double review_day = Double.parseDouble(pparts[2]);
                                    int idxDay = (int) Math.floor(review_day - today);
                                    if (idxDay >= -30) {
                                        incHist(nd, state, Constants.GRADES_LM_IDX);
                                    }
                                    // The time of day in quarter hours, minus one, divided by 4: a
                                    // fraction of 0.5 gives 47 / 4, hour bin 11, and a fraction at
                                    // 49 quarter hours gives bin 12.
                                    int idxHour = (int) Math.floor(Math.floor((review_day - Math.floor(review_day)) * 96 - 1) / 4);
                                    if (state == 3) {
                                        incHist(nd, idxDay, Constants.LAST_LAPSES_IDX);
                                    }
                                    if (idxHour >= 0) {
                                        incHist(nd, idxHour, Constants.REVIEW_HOUR_A_IDX - state);
                                    }
                                    int interval = Integer.parseInt(pparts[1]);
                                    incHist(nd, idxDay, interval - lastInterval,
                                            Constants.INTERVAL_SUM_IDX);
                                    incHist(nd, idxDay, Constants.REVIEWS_DONE_IDX);
                                    incHist(nd, idxDay, dayNextReview_idx);
                                    // Promptness in percent of the last interval: reviewed on day
                                    // -30 with interval 10 and again on day -15 is 5 days late,
                                    // 50.
                                    if ((lastIdx >= -10000) && (lastInterval > 0)) {
                                        int daysTooLate = idxDay - lastIdx - lastInterval;
                                        incHist(nd, (daysTooLate * 100) / lastInterval,
                                                Constants.PROMPTNESS_A_IDX - state);
                                    }
                                    // llastInterval is the index of the previous graded answer;
                                    // its interval is counted as done (not for grade G) and as
                                    // forgotten after a state 3, and the change from its state to
                                    // this one is counted.
                                    if (llastInterval >= 0) {
                                        String[] lpparts = aparts[llastInterval].split("/", -1);
                                        if (iGrade != 'G') {
                                            incHist(nd, Integer.parseInt(lpparts[1]), Constants.INTERVALS_DONE_IDX);
                                        }
                                        if (state == 3) {
                                            incHist(nd, Integer.parseInt(lpparts[1]), Constants.INTERVALS_FORGOTTEN_IDX);
                                        }
                                        if ((lastState >= 0) && (state >= 0)) {
                                            incHist(nd, state, Constants.TRANSITION_A_IDX + lastState);
                                        }
                                    }
                                    // Only answers after an interval of 20 days or more count for
                                    // the mature grade and retention histograms.
                                    if (lastInterval >= 20) { // long intervals only...
                                        incHist(nd, state, Constants.MATURE_GRADES_IDX);
                                        incHist(nd, idxDay, Constants.RETENTION_A_IDX + state );
                                    }
                                    llastInterval = p;
                                    lastIdx = idxDay;
                                    lastInterval = interval;
                                    lastState = state;
                                }
                            } else {
                                // A card without history adds its current interval to the interval
                                // sum at day -1400.
                                incHist(nd, -1400, currInterval, Constants.INTERVAL_SUM_IDX);
                            }
                        } catch (Exception e) {
                            if (answers != null) {
                                Tools.logProg("answerHist: "+answers);
                            }
                            Tools.handleException(e);
                        }
                    }
                } else {
                    recoverCallFlag = true;
                }
                if ((task != null) && ((i%progressStepLen) == 0)) {
                    task.doPublishProgress(i+1);
                }
            }
            cursor.close();
            if (db.isOpen()) {
                cursor = db.query("Tracking",
                        new String[] {"Day", "Text", "Data"},
                        "", null,null, null, null);
                String text = "undef";
                int day = 0;
                int[] data = new int[25];
                try {
                    while (cursor.moveToNext()) {
                        // Tracking rows without text hold a block of daily values relative to
                        // today; entry 17 is a smiley counted minus one when at least 1, entry 18
                        // a halo counted when 0 or more, and the last 30 days also go into the LM
                        // histograms.
                        day = cursor.getInt(0)-today;
                        text = cursor.getString(1);
                        if (text.isEmpty()) {
                            Settings.analyseBlockData(cursor.getBlob(2), data);
                            incHistVector(day, Constants.HIST_RANGES.length, 8, data);
                            if (data[17] >= 1) {
                                incHist(this, data[17]-1, Constants.SMILEYS_IDX);
                                if (day >= -30) {
                                    incHist(this, data[17]-1, Constants.SMILEYS_LM_IDX);
                                }
                            }
                            if (data[18] >= 0) {
                                incHist(this, data[18], Constants.HALOS_IDX);
                                if (day >= -30) {
                                    incHist(this, data[18],Constants.HALOS_LM_IDX);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Tools.logProg("day: "+day+", type: "+text);
                    Tools.handleException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
            // Derived values are computed once all cards are counted, in this order.
            rescaleKnowledge();
            calcCardStatus();
            calcRememberance();
            adaptNextReviewDay();
            propagateHists();
            calcIntervalsForgetRate();
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e)  {
            Tools.handleException(e);
        } finally {
            // The transaction is ended only when the handle is still open.
            if (db.isOpen()) {
                db.endTransaction();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (recoverCallFlag) {
            recoverCards(null, task);
        }
        profiler.addSplit("calcAllStats: end");
        profiler.dumpToLog();
    }

    /** Counts value once in hist idx of node nd. */
    private void incHist(CardNode nd, int value, int idx) {
        // Counts value once; same as the four-argument form with count 1.
        incHist(nd, value, 1, idx);
    }

    /**
     * Adds count to the bin of hist idx of node nd that holds value, and takes value count times
     * into that hist's sum, count, min and max. A bin holds the values from its lower limit in
     * HIST_RANGES_W_TRACK up to the next limit; values below the first limit fall into the first
     * bin, values from the last limit on into the last bin.
     */
    private void incHist(CardNode nd, int value, int count, int idx) {
        // A count of 0 returns before the minimum and maximum can be changed by a value that was
        // never counted.
        if (count == 0) return;
        int[] ranges = Constants.HIST_RANGES_W_TRACK[idx];
        int bin = Arrays.binarySearch(ranges, value);
        if (bin < 0) {
            // -(insertion point)-1 was returned: the bin below the insertion point holds the value
            bin = Math.max(-bin - 2, 0);
        }
        nd.hists[idx][bin] += count;
        nd.histSums[idx] += (long) value * count;
        nd.histCounts[idx] += count;
        nd.histMins[idx] = Math.min(nd.histMins[idx], value);
        nd.histMaxs[idx] = Math.max(nd.histMaxs[idx], value);
    }

    /**
     * Adds what a card keeps memorized to each day bin of hist idx, 256 for a card fully known
     * (rescaleKnowledge turns the sums back into cards): fully known from the day it was committed
     * to its last review, after that falling to RETENTION_AFTER_INTERVAL with each interval
     * without a review, until less than 1 % is left or the day passes DAY_MAX_EXTRAPOLATE.
     * Days are relative to today.
     */
    private void incHistKnowledge(CardNode nd, int dayCommitted, int dayLastReview, int interval, int idx) {
        // With interval 10 and the last review on day -20, the bin of day -5 is 15 days later: 0.9
        // to the power 1.5 is about 0.854, 32768 times that is 27977, and shifted by 7 this adds
        // 218 of 256.
        int[] ranges = Constants.HIST_RANGES_W_TRACK[idx];
        int lastReview = Math.max(dayLastReview, dayCommitted);
        int forgetInterval = Math.max(interval, 1);
        int lastDay = dayCommitted;
        for (int bin = 0; bin < ranges.length; bin++) {
            int day = ranges[bin];
            if (day < dayCommitted) continue;
            // The loop ends past day 665 or more than 44 intervals after the last review, where
            // less than 1 % is left.
            if ((day > DAY_MAX_EXTRAPOLATE) || (day - lastReview > forgetInterval * KNOWLEDGE_RANGE_MULT_1_PERCENT)) break;
            int knowledge = KNOWLEDGE_FULL_SCALE;
            if (day > lastReview) {
                knowledge = (int) (KNOWLEDGE_FULL_SCALE * Math.pow(RETENTION_AFTER_INTERVAL, (day - lastReview) / (double) forgetInterval));
            }
            nd.hists[idx][bin] += knowledge >> KNOWLEDGE_SHIFT;
            lastDay = day;
        }
        nd.histCounts[idx]++;
        nd.histMins[idx] = Math.min(nd.histMins[idx], dayCommitted);
        nd.histMaxs[idx] = Math.max(nd.histMaxs[idx], lastDay);
    }

    /**
     * Adds one day of tracked values to the tracker hists of this top node, values[i] to hist
     * firstIdx + i: the usage durations (USAGE_DURATION_A to E) and after them nCounts counts.
     */
    private void incHistVector(int day, int firstIdx, int nCounts, int[] values) {
        // The usage durations come first, then nCounts counts; each value[i] is counted as day in
        // hist firstIdx + i, values[i] times.
        int nValues = Constants.USAGE_DURATION_E_IDX - Constants.USAGE_DURATION_A_IDX + 1 + nCounts;
        for (int i = 0; i < nValues; i++) {
            incHist(this, day, values[i], firstIdx + i);
        }
    }

    /** Sets the slot of hist whose entry in days is day; a day without a slot is skipped. */
    private void setHist(int day, int value, int[] hist, int[] days) {
        // Days without a slot in the days array are skipped.
        int slot = Tools.findInInts(days, day);
        if (slot >= 0) hist[slot] = value;
    }

    private void setHist(int day, boolean value, boolean[] hist, int[] days) {
        int slot = Tools.findInInts(days, day);
        if (slot >= 0) hist[slot] = value;
    }

    private void setHist(int day, String value, String[] hist, int[] days) {
        int slot = Tools.findInInts(days, day);
        if (slot >= 0) hist[slot] = value;
    }

    /**
     * Sets the statistics which will be used for the progress view.
     *
     * @return today's game points, at most 36
     */
    public int calcProgressStats(Context context, boolean useDemoData) {
        // Computes the smiley, halo and progress values of today and, on the first run with
        // useDemoData, of the tracked history days; past days missing a smiley or on a bonus day
        // are recomputed and written back. Returns today's game points, at most 36.
        int i, n;
        boolean calcAllDays;
        mProgressSmiley = -1;
        mProgressCardsToSmiley = -1;
        mProgressCardsToSmileyRem = 0;
        mProgressCardsForSmileyStep = -1;
        mProgressGamePointsForSmileyStep = -1;
        mProgressGamePointsToSmiley = -1;
        // The full history is loaded only while the arrays are still null and useDemoData is set;
        // later calls recompute today only.
        calcAllDays = (mProgressSmileys == null) && useDemoData;
        int        today = CardDatabase.getTodayAsDay();

        Profiler profiler = new Profiler("CardTopNode", "calcProgressStats", false);

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor c = null;

        if (calcAllDays) {
            // Tracking rows without text from HB_DAY_NEG_FEW[1] days back, oldest first.
            c = db.query("Tracking", new String[]{"Day", "Data"}, "Day >= " + (today + Constants.HB_DAY_NEG_FEW[1]) +
                    " AND Text =  ''", null, null, null, "Day ASC");
        }
        int[] trackingValues = new int[25];
        boolean[] graceCandidates = new boolean[Constants.HB_DAY_NEG_FEW.length];
        if (calcAllDays) {
            mProgressSmileys = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressHalos = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressHasGrace = new boolean[Constants.HB_DAY_NEG_FEW.length];
            mProgressAwards = new String[Constants.HB_DAY_NEG_FEW.length];
            mProgressBonusEarned = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressCardsSeen = new int[Constants.HB_DAY_NEG_FEW.length];
            mProgressCardsSoon = new int[15];
            for (i = 0; i < mProgressHalos.length; i++) {
                // -3 marks a halo not yet computed; the last loop lifts every remaining halo to at
                // least -1.
                mProgressHalos[i] = -3;
                mProgressAwards[i] = "";
                mProgressBonusEarned[i] = 0;
                mProgressCardsSeen[i] = 0;
            }
            for (i = 0; i < mProgressCardsSoon.length; i++) {
                mProgressCardsSoon[i] = 0;
            }
            mProgressMinDay = 0;
            db.beginTransaction();
        } else {
            mTodaysProgressSmiley = 0;
            if (useDemoData) {
                mProgressSmileys[Constants.TODAY_PROGRESS_POS] = 0;
                graceCandidates[Constants.TODAY_PROGRESS_POS] = false;
                mProgressHasGrace[Constants.TODAY_PROGRESS_POS] = false;
                mProgressBonusEarned[Constants.TODAY_PROGRESS_POS] = 0;
                mProgressCardsSeen[Constants.TODAY_PROGRESS_POS] = 0;
                mProgressCardsSoon[0] = 0;
            }
        }

        // Compute mProgressCardsSoon separately in both cases
        if (useDemoData) {
            // Cards due on each of today and the next 14 days, counted from DayNextReview.
            for (int j = 0; j <= 14; j++) {
                i = CardDatabase.getTodayAsDay() + j;
                mProgressCardsSoon[j] = mDatabase.queryCursorGetN("DayNextReview = " + i);
            }
        }

        // glavna zanka
        boolean next1st3rd = true;
        int points = 0;
        int result = 0;
        try {
            // first pass: today's tracked values, then the stored days of the cursor
            do {
                int dayAs;
                int drillCount;
                // The first pass uses today's live tracked values, with the current review count
                // stored first, plus cards in drill; later passes read stored days from the
                // cursor.
                if (next1st3rd) {
                    Settings.setTrackedValue(mContext, 16, getnToReview(null), true);
                    trackingValues = Settings.getTrackedValues(mContext);
                    // Na danasnjo statistiko pristejem izpite v teku
                    drillCount = mDatabase.queryCursorGetN("(InDrill > 0 AND InDrill < 7) OR InDrill > 7");
                    dayAs = 0;
                    points = 0;
                } else {
                    dayAs = c.getInt(0) - today;
                    // Today was handled in the first pass, so its stored row is skipped.
                    if (dayAs == 0) {
                        // today was already handled in the first pass
                        continue;
                    }
                    Settings.analyseBlockData(c.getBlob(1), trackingValues);
                    mProgressMinDay = dayAs < mProgressMinDay ? dayAs : mProgressMinDay;
                    drillCount = 0;
                }
                int bonusEarned = trackingValues[24];
                int reviewedCount = trackingValues[9] + trackingValues[10];
                int toReviewCount = trackingValues[16];
                int totalCount = reviewedCount + toReviewCount;
                int newCount = trackingValues[5];
                int matureCount = trackingValues[10];

                if (next1st3rd && useDemoData) {
                    // Spread the expected reviews over the next days
                    n = getAutoTotal(true);
                    i = 14;
                    int reviewDay = 6;
                    while (i > 0) {
                        int due = n + (mProgressCardsSoon[i] + 5) / 10;
                        int extra = (mProgressCardsSoon[i] + 3) / 6;
                        mProgressCardsSoon[i] += due + extra;
                        if (i + 1 <= 14) {
                            mProgressCardsSoon[i + 1] += (due + 1) / 2 + extra;
                        }
                        if (i + 2 <= 14) {
                            mProgressCardsSoon[i + 2] += (due + 0) / 2;
                        }
                        reviewDay = i + 6;
                        if (reviewDay <= 14) {
                            mProgressCardsSoon[reviewDay] += (due + 3) * 1 / 6;
                        }
                        if (reviewDay + 1 <= 14) {
                            mProgressCardsSoon[reviewDay + 1] += (due + 2) * 2 / 6;
                        }
                        if (reviewDay + 2 <= 14) {
                            mProgressCardsSoon[reviewDay + 2] += (due + 1) * 2 / 6;
                        }
                        if (reviewDay + 3 <= 14) {
                            mProgressCardsSoon[reviewDay + 3] += due * 1 / 6;
                        }
                        i -= 1;
                    }
                    n = mDatabase.queryCursorGetN("InDrill & 7 = 7");
                    // Today's new and mature cards are spread the same way: 12 cards add 6 plus
                    // the cards in drill to day 1, 6 to day 2, and 2, 4, 4 and 2 to days 7 to 10.
                    int todayCount = newCount + matureCount;
                    mProgressCardsSoon[1] += (todayCount + 1) / 2 + n;
                    mProgressCardsSoon[2] += todayCount / 2;
                    mProgressCardsSoon[reviewDay] += (todayCount + 3) * 1 / 6;
                    mProgressCardsSoon[reviewDay + 1] += (todayCount + 2) * 2 / 6;
                    mProgressCardsSoon[reviewDay + 2] += (todayCount + 1) * 2 / 6;
                    mProgressCardsSoon[reviewDay + 3] += todayCount * 1 / 6;
                }

                // Cards seen: reviews, entry 11, new cards and one eighth of entry 21; entry 21 =
                // 19 adds 2 and leaves 3 as remainder.
                int seenTotal = reviewedCount + trackingValues[11] + newCount + trackingValues[21] / 8;
                int seenRem = trackingValues[21] % 8;
                int gameCount = trackingValues[15];
                // With entries 12, 13, 14 of 2, 0 and 1 the award string is "bbg".
                String awards = "bbbbbbbb".substring(0, Math.min(trackingValues[12], 7))
                        + "ssssssss".substring(0, Math.min(trackingValues[13], 7))
                        + "gggg".substring(0, Math.min(trackingValues[14], 3));
                int smiley = trackingValues[17];
                boolean smileyMissing = smiley < 0;
                // A day inside the bonus window from Settings, or one flagged in entry 23, counts
                // as a bonus day.
                boolean bonusDay = (dayAs >= Settings.sReviewBonusFirstDay - today
                        && dayAs <= Settings.sReviewBonusLastDay - today) || trackingValues[23] > 0;

                if (smileyMissing || next1st3rd || bonusDay) {
                    int newPoints;
                    int cardsForStep;
                    int cardsToSmiley;
                    // Without due cards the smiley follows the cards seen: 35 seen gives smiley 3
                    // and 15 cards to smiley 4 at 50.
                    if (totalCount <= 0 && !bonusDay) {
                        newPoints = points + seenTotal / 2;
                        if (seenTotal < 5) {
                            smiley = 0;
                            cardsForStep = 5;
                            cardsToSmiley = 5 - seenTotal;
                        } else if (seenTotal < 10) {
                            smiley = 1;
                            cardsForStep = 5;
                            cardsToSmiley = 10 - seenTotal;
                        } else if (seenTotal < 30) {
                            smiley = 2;
                            cardsForStep = 20;
                            cardsToSmiley = 30 - seenTotal;
                        } else if (seenTotal < 50) {
                            smiley = 3;
                            cardsForStep = 20;
                            cardsToSmiley = 50 - seenTotal;
                        } else if (seenTotal < 70) {
                            smiley = 4;
                            cardsForStep = 20;
                            cardsToSmiley = 70 - seenTotal;
                        } else if (seenTotal < 90) {
                            smiley = 5;
                            cardsForStep = 20;
                            cardsToSmiley = 90 - seenTotal;
                        } else {
                            smiley = 6;
                            cardsForStep = 5000;
                            cardsToSmiley = 5000;
                        }
                    } else {
                        // With due cards the share reviewed decides: 30 of 70 is 42 %, smiley 0
                        // and (40 - 30 + 1) / 2 = 5 cards to go; 60 of 100 is 60 %, smiley 1 and
                        // 90 - 60 = 30 cards to go.
                        int percent = bonusDay ? 100 : reviewedCount * 100 / totalCount;
                        cardsToSmiley = (toReviewCount - reviewedCount + 1) / 2;
                        cardsForStep = totalCount / 2;
                        newPoints = points + percent / 8;
                        if (percent < 50 && !bonusDay) {
                            smiley = 0;
                        } else {
                            cardsToSmiley = (totalCount * 9 + 5) / 10 - reviewedCount;
                            cardsForStep = totalCount * 4 / 10;
                            smiley = 1;
                        }
                        // Having reviewed 90 % or on a bonus day, the smiley rises once more and
                        // again at 21, 41, 61, 81, 101 and 121 cards seen.
                        if (cardsToSmiley <= 0 || bonusDay) {
                            if (cardsToSmiley <= 0) {
                                bonusDay = false;
                            }
                            smiley++;
                            cardsToSmiley = 21 - seenTotal;
                            newPoints += seenTotal / 5;
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 41 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 61 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 81 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 101 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                cardsToSmiley = 121 - seenTotal;
                                smiley++;
                            }
                            if (cardsToSmiley <= 0) {
                                smiley++;
                                cardsToSmiley = 5000;
                                cardsForStep = 5000;
                            } else {
                                cardsForStep = 20;
                            }
                        }
                    }
                    // Half the game points add to the points, and each full 8 game points up to 64
                    // raise the smiley by one.
                    points = newPoints + gameCount * 4 / 8;
                    int pointsToSmiley = 8 - gameCount;
                    if (gameCount >= 8) {
                        pointsToSmiley = 16 - gameCount;
                        smiley++;
                    }
                    if (gameCount >= 16) {
                        smiley++;
                        pointsToSmiley = 24 - gameCount;
                    }
                    if (gameCount >= 24) {
                        smiley++;
                        pointsToSmiley = 32 - gameCount;
                    }
                    if (gameCount >= 32) {
                        smiley++;
                        pointsToSmiley = 40 - gameCount;
                    }
                    if (gameCount >= 40) {
                        smiley++;
                        pointsToSmiley = 48 - gameCount;
                    }
                    if (gameCount >= 48) {
                        smiley++;
                        pointsToSmiley = 56 - gameCount;
                    }
                    if (gameCount >= 56) {
                        smiley++;
                        pointsToSmiley = 64 - gameCount;
                    }
                    int pointsForStep;
                    if (gameCount >= 64) {
                        smiley++;
                        pointsToSmiley = 5000;
                        pointsForStep = 5000;
                    } else {
                        pointsForStep = 8;
                    }
                    // The smiley is capped at 8, and every distance shows 5000 once it is reached.
                    if (smiley >= 8) {
                        seenRem = 0;
                        cardsForStep = 5000;
                        pointsForStep = 5000;
                        smiley = 8;
                        pointsToSmiley = 5000;
                        cardsToSmiley = 5000;
                    }
                    if (!next1st3rd) {
                        // store the recalculated smiley of a past day
                        trackingValues[17] = smiley;
                        mDatabase.updateTrackingTable(dayAs + today, Settings.genBlockData(trackingValues, false));
                    } else {
                        mProgressCardsToSmiley = cardsToSmiley;
                        mProgressCardsToSmileyRem = seenRem;
                        mProgressSmiley = smiley;
                        mProgressCardsForSmileyStep = cardsForStep;
                        mProgressGamePointsToSmiley = pointsToSmiley;
                        mProgressTodayIsBonusDay = bonusDay;
                        mProgressGamePointsForSmileyStep = pointsForStep;
                        result = Math.min(points, 36);
                        // Today's expected count is the cards to review plus those in drill,
                        // capped at 160.
                        if (mProgressCardsSoon != null) {
                            mProgressCardsSoon[0] = Math.min(toReviewCount + drillCount, 160);
                        }
                        next1st3rd = false;
                    }
                }
                // Lowest and highest smiley of the last five days, today left out.
                if (smiley >= 0 && dayAs >= -5 && dayAs < 0) {
                    mProgressMinSmiley = Math.min(mProgressMinSmiley, smiley);
                    mProgressMaxSmiley = Math.max(mProgressMaxSmiley, smiley);
                }
                // A day with nothing left to review and at least one review can grant grace to the
                // day before.
                if (toReviewCount == 0 && reviewedCount > 0) {
                    setHist(dayAs, true, graceCandidates, Constants.HB_DAY_NEG_FEW);
                }
                if (mProgressSmileys == null && useDemoData) {
                    // history arrays are missing: close this run and recalculate
                    if (calcAllDays) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        c.close();
                        c = null;
                    }
                    calcProgressStats(context, false);
                    return 0;
                }
                if (useDemoData) {
                    setHist(dayAs, smiley, mProgressSmileys, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, awards, mProgressAwards, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, trackingValues[18], mProgressHalos, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, bonusEarned, mProgressBonusEarned, Constants.HB_DAY_NEG_FEW);
                    setHist(dayAs, seenTotal, mProgressCardsSeen, Constants.HB_DAY_NEG_FEW);
                }
            } while (calcAllDays && c.moveToNext());

            int dataLdx = 1;
            // first history day that has data
            int dayIdx = 1;
            // Skips the history slots older than the oldest tracked day.
            while (mProgressMinDay > Constants.HB_DAY_NEG_FEW[dayIdx]) {
                dayIdx++;
            }
            if (useDemoData) {
                int length = mProgressHalos.length;
                int streak = 0;
                for (i = dayIdx; i < length; i++) {
                    // A drop from smiley 2 or more to below 2 is forgiven when the next day is a
                    // grace candidate and the halo before was 4 or more; the day then counts as
                    // smiley 2.
                    if ((mProgressSmileys[i - 1] >= 2) && (mProgressSmileys[i] < 2)) {
                        // Preveri, al velja grace
                        if (i < length - 1) {
                            if (graceCandidates[i + 1]) {
                                if (i + 100 > 14) {
                                    if (mProgressHalos[i - 1] >= 4) {
                                        mProgressHasGrace[i] = true;
                                        mProgressSmileys[i] = 2;
                                    }
                                }
                            }
                        }
                    }
                    int daysHalo = mProgressHalos[i];
                    // Consecutive days with smiley 2 or more raise the halo: 3 days give 2, 6 give
                    // 3, 10 give 4, 30 give 5. A streak of 7 shows halo 3 with 10 - 7 = 3 days to
                    // the next.
                    streak = (mProgressSmileys[i] >= 2) ? (streak + 1) : 0;
                    int daysToHalo;
                    if (mProgressSmileys[i] >= 1) {
                        int max = i - 3;
                        max = dayIdx > max ? dayIdx : max;
                        int graceEligible = 0;
                        for (int j = max; j < i; j++) {
                            if ((mProgressSmileys[j] >= 2) || mProgressHasGrace[i]) {
                                graceEligible++;
                            }
                        }
                        if (graceEligible > 0) {
                            mProgressHalos[i] = 1;
                            daysToHalo = 3 - streak;
                        } else if (dayIdx < max) {
                            mProgressHalos[i] = 0;
                            daysToHalo = 0;
                        } else {
                            daysToHalo = -1; // Ne morem nastavt
                        }
                        if (streak >= 3) {
                            mProgressHalos[i] = 2;
                            daysToHalo = 6 - streak;
                        }
                        if (streak >= 6) {
                            mProgressHalos[i] = 3;
                            daysToHalo = 10 - streak;
                        }
                        if (streak >= 10) {
                            mProgressHalos[i] = 4;
                            daysToHalo = 30 - streak;
                        }
                        if (streak >= 30) {
                            mProgressHalos[i] = 5;
                            daysToHalo = -1; // Ne morem nastavt
                        }
                    } else {
                        daysToHalo = -1;
                    }
                    if (i == Constants.TODAY_PROGRESS_POS) {
                        mProgressDaysToHalo = daysToHalo;
                    } else {
                        // A past halo of -2 is written back into that day's tracking row.
                        if (daysHalo == -2) {
                            c.close();
                            c = null;
                            c = db.query("Tracking", new String[]{"Day", "Data"}, "Day = " +
                                            (today + Constants.HB_DAY_NEG_FEW[i]) +
                                            " AND Text =  ''",
                                    null, null,
                                    null, null);
                            if (c.moveToFirst()) {
                                mProgressHalos[i] = Math.max(mProgressHalos[i], -1);
                                Settings.analyseBlockData(c.getBlob(dataLdx), trackingValues);
                                trackingValues[18] = mProgressHalos[i];
                                // popravim bazo
                                mDatabase.updateTrackingTable(today + Constants.HB_DAY_NEG_FEW[i],
                                        Settings.genBlockData(trackingValues, false));
                            }
                        }
                    }
                }
                // Yesterday dropped from smiley 2+ after a halo of 4 or more, and today has not
                // yet earned the grace that would excuse it.
                int yesterday = Constants.TODAY_PROGRESS_POS - 1;
                // Yesterday can still be forgiven when it was not yet, it fell from 2 or more to
                // below 2, and the halo before it was 4 or more.
                mProgressYesterdayCanHaveGrace = !mProgressHasGrace[yesterday]
                        && (mProgressSmileys[yesterday - 1] >= 2) && (mProgressSmileys[yesterday] < 2)
                        && (mProgressHalos[yesterday - 1] >= 4);
                for (i = 0; i < length; i++) {
                    mProgressHalos[i] = Math.max(mProgressHalos[i], -1);
                }
                if (calcAllDays) {
                    db.setTransactionSuccessful();
                }
                transactionFinished = true;
            }
        } catch (Exception e) {
            Tools.logProg("progressSmileys" +
                    (mProgressSmileys == null ? ": null" : "Len: " + mProgressSmileys.length));
            Tools.logProg("progressHalos" +
                    (mProgressHalos == null ? ": null" : "Len: " + mProgressHalos.length));
            Tools.logProg("progressAwards" +
                    (mProgressAwards == null ? ": null" : "Len: " + mProgressAwards.length));
            Tools.logProg("progressBonusEarned" +
                    (mProgressBonusEarned == null ? ": null" : "Len: " + mProgressBonusEarned.length));
            Tools.logProg("progressCardsSeen" +
                    (mProgressCardsSeen == null ? ": null" : "Len: " + mProgressCardsSeen.length));
            Tools.handleException(e);
        } finally {
            try {
                // Ends the full-run transaction if it is still open and closes the cursor, logging
                // any error.
                if (calcAllDays) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        profiler.addSplit("calcProgressStats: end");
        profiler.dumpToLog();

        return result;
    }

}
// class CardTopNode
