package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CardTopNode extends CardNode {
	public static final String ORPHANDED_CARDS = "OrphanedCards";

	public static final int MAX_GAME_POINTS_FOR_SMILEY_STEP = 5000;
	public static final int MAX_CARDS_FOR_SMILEY_STEP = 5000;
	public static final int CARD_SUBSTEPS_DIVIDER = 8;
	public static final int MAX_METER_POINTS = 36;
	public static final int OS_CARDS = 1;
	public static final int OS_DAYS = 0;

	public static Context mContext;
	public static boolean sAskForEmail;
	public static String sEmailSubject = "";
	public static boolean sExceptionHappened;
	public static String sTransactionPostMessage = "";
	public static String sTransactionResult = "";
	public static boolean sTransactionResultComplete;
	public static CharSequence sTransactionCharSeqResult = "";
	public static HashMap<String, Boolean> mLinkMap = new HashMap<>();
	public static String sServiceCardIdxs = "";
	public static int[] sSimilarCardsStats = new int[5];
	public static int[] nSimilarCards = new int[4];
	public static HashMap<Integer, Integer> sIdxLevelMap = null;
	public static String[] sMostFrequentBlocks = null;
	public static int[] sMostFrequency = null;

	public String[] mLinkCardIdxs;
	public String mLinkCardText;
	public String[] mSntEntries;
	public String[] mSntFullPaths;
	public String mStacksWithDeletedCards;
	public StringBuilder sbSntEntries;
	public StringBuilder sbSntFullPaths;

	final String TAG = "CardTopNode";
	public boolean transactionFinished = true;

	public boolean nodeStructureChanged = true;
	public boolean anythingUnsaved = true;
	public boolean mInvalidateThorough = false;
	public String mAttachToErrorLog = "";
	public String mStatFilter = "";

	public HashMap<String, CardNode> mNodeMap = new HashMap<>(100);
	private int mTodaysProgressSmiley = 0;

	public int[] mProgressSmileys = null;
	public int[] mProgressHalos = null;
	public boolean[] mProgressHasGrace = null;
	public String[] mProgressAwards = null;
	public int[] mProgressBonusEarned = null;
	public int[] mProgressCardsSeen = null;
	public int[] mProgressCardsSoon = null;
	public int mProgressCardsToSmiley = -1;
	public int mProgressCardsToSmileyRem = 0;
	public int mProgressSmiley = -1;
	public int mProgressCardsForSmileyStep = -1;
	public int mProgressGamePointsForSmileyStep = -1;
	public int mProgressGamePointsToSmiley = -1;
	public boolean mProgressTodayIsBonusDay = false;
	public int mProgressDaysToHalo = -1;
	public int mProgressMinDay;
	public int mProgressMinSmiley = 20;
	public int mProgressMaxSmiley = 0;
	public int mWidthDivider = 1;

	public boolean mSearchTextIsValid = false;

	public CardNode mNodeToUpdate = null;
	public ArrayList<String[]> mStacksToRename = null;

	public Profiler profiler = new Profiler(TAG, "", true);

	private String P_PATTERN = "|<p.*?>|</p>";
	private String DIV_PATTERN = "|<div.*?>|</div>";
	private String SPAN_PATTERN = "|<span.*?>|</span>";
	private String FONT_PATTERN = "|<font.*?>|</font>";
	private String B_PATTERN = "|<b>|</b>";
	private String U_PATTERN = "|<u>|</u>";
	private String I_PATTERN = "|<i>|</i>";
	private String MARK_PATTERN = "|<mark>|</mark>";
	private String EM_PATTERN = "|<em>|</em>";

	private String[] convertPatterns = new String[]{
			"<br\\/?>|\n", "&lt;br\\/?&gt;|\n",
			"&#10;|\n", "&#13;|\n",
			"&nbsp;|\u00a0", "&#160;|\u00a0",
			// escaping must be undone in reverse order
			"&gt;|>", "&lt;|<", "&amp;|&", "&quot;|\"", "&apos;|'",
	};

	String[] endings = {".png ", ".jpg ", ".jpeg ", ".gif ", ".bmp ", ".svg ", ".wav ", ".mp3 ", ".ogg ", ".mov ", ".mp4 ", ".avi "};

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
	private final int KNOWLEDGE_FULL_SCALE = 1 << KNOWLEDGE_FULL_SCALE_BITS; // 15 bits = 32768
	/**
	 * Shifting right by 7 maps the 0..32768 scale onto 0..256.
	 */
	private final int KNOWLEDGE_SHIFT = KNOWLEDGE_FULL_SCALE_BITS - 8;
	/**
	 * Integer division: 32768/732 = 44.
	 */
	private final int KNOWLEDGE_RANGE_MULT_1_PERCENT = KNOWLEDGE_FULL_SCALE / 732;
	private final int KNOWLEDGE_RANGE_MULT_10_PERCENT = 22;
	/**
	 * Integer division: 32768/3268 = 10.
	 */
	private final int KNOWLEDGE_RANGE_MULT_37_PERCENT = KNOWLEDGE_FULL_SCALE / 3268;

	private final int DAY_MAX_EXTRAPOLATE = 665;
	private final double RETENTION_AFTER_INTERVAL = 0.9;

	public CardTopNode(CardDatabase database, CardNode fiboNode, String cardName, Boolean isChildOfTopNode) {
		mTopNode = this;
		initNode( database, this, fiboNode, cardName, true, isChildOfTopNode);

		// Only a node at level 0 gets this tab-separated default config. Its values (theme,
		// scaling 100, mapping, 4 fields, eight field names, sort config, order by) match the
		// fallbacks in validateTopNodeConfig and the string in clearNodes, so keep all three in
		// step.
		if( mNodeLevel==0 ) {
			// default configuration of the top node
			initNode("DefaultTheme\t\t100\tBasic 1»2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\t" +
					"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC");
		}
		mAnswerMode = 0;
	}

	/**
	 * Unset values (-1, empty or null) get defaults and set ones are kept. Features, languages,
	 * MP3 use, wiz mode and mIsWizOn are always reset, and mAuto is always forced to 0.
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

		if( mNumFieldsToShow==-1 ) setFieldsToShow(4);
		// clone gives the node its own copy of the shared default array.
		if( mFieldNames==null ) setFieldNames(Constants.DEFAULT_FIELD_NAMES.clone());
		if( mFieldStyles==null ) setFieldStyles(Constants.EMPTY_FIELDS.clone()); // EMPTY FIELD LIST
		if( mSortConfig.isEmpty() ) setSortConfig("ASC=Field1;NONE=Field2");
		if( mOrderBy.isEmpty() ) setOrderBy( "Field1 COLLATE NOCASE ASC" );
		if( mPrefix.isEmpty() ) setPrefix( "/&/" );
		if( mAuto!=0 ) setAuto(0);
		// An image size of "95%" is treated like an empty one and replaced.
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

	public static final SharedPreferences getNodePrefs( ContextWrapper cw ) {
		return cw.getSharedPreferences( cw.getPackageName() + "_node_prefs", Context.MODE_PRIVATE );
	}

	public boolean readFromNodeDatabase() {
		profiler.reset(TAG,"readFromNodeDatabase");
		boolean ok = true;
		SQLiteDatabase readableDatabase = mDatabase.getWritableDatabase();
		String[] columns = {"Field1", "Field3", "Field2"};
		Cursor cursor = readableDatabase.query("NodeTable", columns, "",
				null, null, null, "_id ASC");
		// With an empty table, mNodes is left as it is and only the defaults are filled in.
		if( cursor.moveToNext() ) {
			mNodes.clear(); // begin with fresh array
			ok = readFromNodeDatabase(cursor);
		}
		validateTopNodeConfig();
		cursor.close();

		// Memory now matches the table, so a following save writes nothing.
		nodeStructureChanged = false;
		anythingUnsaved = false;
		return ok;
	}

	public void saveToNodeDatabase(String calledFrom) {
		SQLiteDatabase writableDatabase = mDatabase.getWritableDatabase(); // must be writable
		// Nothing is written unless one of the two flags is set. clearNodes and recountAllNodes
		// set flags before calling this.
		if( !anythingUnsaved && !nodeStructureChanged ) return;
		Cursor cursor = null;
		writableDatabase.beginTransaction();
		try {
			// The loop repeats as long as the nested save leaves nodeStructureChanged set. After a
			// structure change the table is emptied and rows are written with a null cursor.
			// Otherwise the existing _id rows, in ascending order, are passed in to be reused.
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
			// Without setTransactionSuccessful, ending the transaction rolls back everything,
			// including the delete of all rows.
			writableDatabase.endTransaction();
			if( cursor!=null ) {
				cursor.close();
			}
		}
		anythingUnsaved = false;
	}

	public void clearNodes() {
		mNodes.clear(); // begin with new array
		// The flags are only raised for a child of the top node, and an already set flag stays
		// set.
		anythingUnsaved |= mIsChildOfTopNode;
		nodeStructureChanged |= mIsChildOfTopNode;
		initNode("DefaultTheme\t\t100\tBasic 1»2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\t" +
				"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC");
		saveToNodeDatabase("clearNodes");
	}

	public void setContext( Context context ) {
		mContext = context;
	}

	// counts the cards of the top node and of all child nodes for the stacks menu, publishing progress
	public void updateStackList( AsyncTaskEx<Context, Integer, String> caller ) {
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		// Counting is skipped when this thread already holds a transaction or the lock, so no
		// transaction is opened on top of it here.
		if( readableDatabase.inTransaction() || readableDatabase.isDbLockedByCurrentThread() ) return;
		readableDatabase.beginTransaction();
		try {
			int nNodes = getnNodes();
			// This must equal the number of switch cases (0..6) below, or some counts are skipped
			// or the progress steps no longer add up.
			int maxStates = 7;
			// There are seven counts for the top node and then seven per child, so progress stays
			// below 99. With nNodes=3, nProzentMulti=28 and the last step gives 27*99/28=95. The
			// +7 also keeps the divisor above zero when there are no children.
			int nProzentMulti = nNodes * maxStates + 7;
			try {
				// A top-node count of -2 is fetched here, before the children are counted.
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
				mInvalidateThorough = true;
				invalidateNumbers( 256, -1);
				mInvalidateThorough = false;
				recoverCards( null, caller );
				caller.doPublishProgress(60);
				Tools.handleException( ex );
			}
			// This is reached even after a caught non-SQL exception, so the recovery done in the
			// handler above is committed.
			readableDatabase.setTransactionSuccessful();
		}
		catch( SQLException ex ) {
			sTransactionResult ="Error in updateStackList: "+ex.getMessage();
		}
		finally {
			readableDatabase.endTransaction();
		}
	}

	// recounts the numbers of all nodes and reports the ones that were not up to date
	public void recountAllNodes( boolean debug, AsyncTaskEx<Context, Integer, String> caller ) {
		try {
			profiler.reset(TAG,"recountAllNodes");
			long startTime = SystemClock.elapsedRealtime();
			StringBuilder errorMessageAboutWrongNumbers = new StringBuilder();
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
				caller.doPublishProgress(79);
				getCombinedLL(errorMessageAboutWrongNumbers);
				caller.doPublishProgress(89);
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
			calcAwards(null);
			nodeStructureChanged = false;
			// This forces the save below to write the new counts into the existing rows.
			anythingUnsaved = true;
			String errorMessage = "";
			String wrongNumbers = errorMessageAboutWrongNumbers.toString();
			String knowledgeMap = errorMessageAboutKnowledgeMap.toString();
			String notChildren = errorMessageIsTopNodeChild.toString();
			if( wrongNumbers.isEmpty() && knowledgeMap.isEmpty() && notChildren.isEmpty() ) {
				// The success message appears only in debug mode; otherwise the result stays
				// empty.
				if( debug ) errorMessage = AsyncTaskEx.mActivity.getString(R.string.info_all_numbers_correct);
			}
			else {
				if( !wrongNumbers.isEmpty() ) errorMessage = "Error: numbers not up to date: " + wrongNumbers;
				if( !notChildren.isEmpty() ) errorMessage += "\nNodes not children: " + notChildren;
			}
			if( !errorMessage.isEmpty() ) {
				long endTime = SystemClock.elapsedRealtime();
				// The duration is appended only when there is a message to show.
				errorMessage += String.format("\nDuration %d ms", (endTime-startTime));
			}
			saveToNodeDatabase("recountAllNodes");
			CardTopNode.sTransactionResult = errorMessage;
		}
		catch( SQLException ex ) {
			Tools.handleException( ex );
		}
	}

	public void checkIfBookmarkedCardsExist( Cursor cursor ) {
		String[] nameFields = Settings.sBookmarkedList.split(",");
		boolean[] cardFound = new boolean[ nameFields.length ];
		// Rewinding to -1 makes the scan cover every row wherever the cursor was left. Column 0 is
		// compared with the bookmarked names.
		for( cursor.moveToPosition(-1); cursor.moveToNext(); ) {
			String item = cursor.getString(0);
			int index;
			if( ( index = Tools.findInStrings(nameFields,item) ) >= 0 ) cardFound[index] = true;
		}
		for( int i= nameFields.length-1; i>=0; i-- )
			if( !cardFound[i] ) nameFields[i] = null; // drop bookmarks whose card no longer exists
		Settings.setBookmarkedList( Tools.concatStringsRemoveNulls(nameFields,",") );
	}

	public StringBuilder compareNodeWithDatabase() {
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		Cursor cursor = readableDatabase.query("NodeTable", new String[]{"Field1", "Field3"}, "",
				null, null, null, "_id ASC");
		StringBuilder errorMessage = new StringBuilder();
		if( cursor.moveToNext() ) {
			compareNodeWithDatabase( cursor, errorMessage );
		}
		cursor.close();
		// Changes flagged while comparing are persisted here, and only if a flag was set.
		saveToNodeDatabase("compareNodeWithDatabase");
		return errorMessage;
	}

	// returns { days overdue of the oldest overdue card, number of overdue cards }
	public int[] getOverdueStats() {
		// This stays empty if the query throws. With no overdue cards it is {0,0}.
		int[] returnValue = {};
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = mDatabase.getReadableDatabase();
		try {
			String[] columns = { "DayNextReview" };
			// Only cards with a positive DayNextReview strictly before today are counted. With
			// today=1000 and the oldest at 990, the result is {10, count}.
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

}
