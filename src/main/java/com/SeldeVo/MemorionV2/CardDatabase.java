/*
 * Keeps the app's cards in one SQLite database. It creates the seven tables, moves older schemas
 * forward one column at a time, maintains indices, can import a card file while it is being built,
 * and answers counting and grouping queries over FlashCards. Every constructor calls initDatabase,
 * which stores the instance and its context in FileIo's static fields, so other code reaches the
 * most recently built instance there. Some state lives outside SQLite in two SharedPreferences
 * files: one for the clipboard, undo, filters, recent cards and the index version, and one that is
 * wiped on import and by clearDatabase.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class CardDatabase extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper by every constructor. A file that stores a lower schema version
	 * goes through onUpgrade, starting at the case for its old version.
	 */
	public final static int SQL_VERSION = 29;
    /**
     * Index version that onCreate records for a newly created file. enableIndex records whatever
     * version it is given instead.
     */
    public final static int INDEX_VERSION = 29;
	private static final String TAG = "CardDatabase";
	/**
	 * Static, so every instance shares the context of the most recently constructed one. All
	 * preference helpers cast it to ContextWrapper, so it must be one.
	 */
	private static Context mContext;
	private String mThemeName = "DefaultTheme";
    public int themeScaling = 100;
    public String themeColor = "";
    /**
     * When true, onUpgrade shows a long toast with the old and new schema version numbers.
     */
    public boolean showUpgrade = false;
	public String name;
	public String orderBy;
	public String sortConfig;
	public TMList mThemeList = null;
	public TMList mMappingList = null;
	/**
	 * Upper bound on the entries kept in the tab-separated lastCardsSeen and lastCardsEdited
	 * lists.
	 */
	final int MAX_ENTRIES = 30;
	/**
	 * Cached counts where -1 means not computed yet. initDatabase resets both, and getnYoung fills
	 * nYoung on first use.
	 */
	private int nYoung, nMature;
	/**
	 * Created once when the class loads. getAsDay and getTime(long) read the zone and DST offsets
	 * that were valid at that moment, not at the time passed in.
	 */
	static Calendar sCal = Calendar.getInstance(TimeZone.getDefault());
	/**
	 * Cached day number of today. It is -1 until getTodayAsDay first computes it.
	 */
	public static int sCurrDay = -1;
	public String templateCss = "";
	public Card cardForCopyPaste = null;
	public boolean transactionFinished = true;
	public final int MAX_NUM_CARDS_FOR_RESTORE = 10;
	/**
	 * Fixed pool of ten Card slots, each filled with a new Card by initDatabase. restoreIdx points
	 * into it through the accessors near the end of the class.
	 */
	public Card[] cardsForRestore = new Card[MAX_NUM_CARDS_FOR_RESTORE];
	private int restoreIdx = 0;
	public String filterText = "";
	public String stackSearchText = "";
    public int lastReviewDay = -1;
    public int lastStackShownPos = 0;
	/**
	 * Parallel arrays filled by queryCursorGetNProp and queryCursorGetSumProp. Entry i holds an
	 * ItemPath and its count or sum.
	 */
	String[] mItemPaths;
	int[] mItemNumbers;
	private String[] stackNames = null;
    private String[] configNames = null;
    /**
     * Index names used by enableIndex. The INDEX_ names and a few IDX_ names appear there only in
     * DROP statements, which remove indices with those names from files that still have them.
     */
    private static final String IDX_FAMILY_ID = "Idx_FamilyId";
    private static final String IDX_FIELD2 = "Idx_Field2";
    private static final String IDX_FIELD1 = "Idx_Field1";
    private static final String IDX_UNIQUE_ID = "Idx_UniqueId";
    private static final String IDX_ITEMPATH_DAY_COMMITTED = "Idx_ItemPath_DayCommitted";
    private static final String IDX_ITEMPATH = "Idx_ItemPath";
    private static final String IDX_DAY_COMMITTED_IS_IN_STUDY = "Idx_DayCommitted_IsInStudy";
    private static final String IDX_ITEMPATH_DAY_NEXT_REVIEW = "Idx_ItemPath_DayNextReview";
    private static final String IDX_ITEMPATH_IS_IN_STUDY = "Idx_ItemPath_IsInStudy";
    private static final String IDX_ITEMPATH_IS_IN_STUDY_DAY_COMMITTED = "Idx_ItemPath_IsInStudy_DayCommitted";
    private static final String IDX_DAY_LAST_REVIEW_DAY_MATURED = "Idx_DayLastReview_DayMatured";
    private static final String IDX_DAY_LAST_REVIEW_CURR_INT = "Idx_DayLastReview_CurrInt";
    private static final String IDX_DAY_MATURED = "Idx_DayMatured";
    private static final String IDX_LINK_ID_TYPE_LINKED = "Idx_BondIdTypeBonded";
    private static final String IDX_DAY_SOLID = "Idx_DaySolid";
    private static final String IDX_CURR_INT = "Idx_CurrInt";
    private static final String IDX_ITEMPATH_FAMILY_ID = "Idx_ItemPath_FamilyId";
    private static final String IDX_ITEMPATH_FIELD2 = "Idx_ItemPath_Field2";
    private static final String IDX_ITEMPATH_FIELD12 = "Idx_ItemPath_Field12";
    private static final String IDX_ITEMPATH_SELECTED = "Idx_ItemPath_Selected";
    private static final String IDX_SELECTED = "Idx_Selected";
    private static final String IDX_IS_IN_STUDY = "Idx_IsInStudy";
    private static final String IDX_NODE_ITEMPATH_FIELD12 = "IdxNode_ItemPath_Field12";
    private static final String IDX_GAME_SCORE_RANDOM_LIST = "Idx_GameScoreRandomList";
    private static final String INDEX_ITEMPATH_DAY_COMMITTED = "Index_ItemPath_DayCommitted";
    private static final String IDX_DAY_LAST_REVIEW = "Idx_DayLastReview";
    private static final String INDEX_ITEMPATH_DAY_NEXT_REVIEW = "Index_ItemPath_DayNextReview";
    private static final String IDX_ITEMPATH_DAY_COMMITTED_IS_IN_STUDY = "Idx_ItemPath_DayCommitted_IsInStudy";
    private static final String INDEX_ITEMPATH_IS_IN_STUDY = "Index_ItemPath_IsInStudy";
    private static final String INDEX_ITEMPATH_FIELD12 = "IndexItemPathField12";
    private static final String INDEX_ITEMPATH_FIELD2 = "IndexItemPathField2";
    private static final String INDEX_ITEMPATH_SELECTED = "IndexItemPathSelected";
    private static final String INDEX_SELECTED = "IndexSelected";
    private static final String IDX_DAY_COMMITTED = "Idx_Committed";
    private static final String INDEX_IS_IN_STUDY = "IndexIsInStudy";
    private static final String IDX_DAY_NEXT_REVIEW = "Idx_DayNextReview";
    private static final String INDEX_DAY_NEXT_REVIEW = "IndexDayNextReview";
    private static final String INDEX_ITEMPATH_FAMILY_ID = "IndexItemPathFamilyId";
    private static final String IDX_ITEMPATH_LEARNING_LEVEL = "Idx_ItemPath_LearningLevel";
    private static final String IDX_DAY_DATA = "Idx_Day_Data";

    /**
     * Builds a CREATE statement with an autoincrementing _id column followed by one column per
     * name. iType goes between CREATE and TABLE, and the callers here pass an empty string. Name
     * T, columns {A, B} and types {TEXT, INTEGER} give "CREATE  TABLE T (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT, A TEXT, B INTEGER);". iColumnTypes must be at least as long as iColumns.
     */
    public String buildTableCreator(String iName, String iType, String[] iColumns, String[] iColumnTypes) {
		StringBuilder strBld = new StringBuilder("CREATE "+iType+" TABLE "+iName+
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i=0; i<iColumns.length; i++) {
			strBld.append(", ").append(iColumns[i]).append(" ").append(iColumnTypes[i]);
		}
		strBld.append(");");
		return strBld.toString();
	}

	/**
	 * Joins Constants.CARD_COLUMNS with commas into a select list, so {a, b, c} gives "a, b, c".
	 * Element 0 seeds the builder, so the array must hold at least one entry.
	 */
	public String buildColumnNames() {
		StringBuilder strBld = new StringBuilder(Constants.CARD_COLUMNS[0]);
		for (int i=1; i<Constants.CARD_COLUMNS.length; i++) {
			strBld.append(", ").append(Constants.CARD_COLUMNS[i]);
		}
		return strBld.toString();
	}

	/**
	 * Turns a millisecond timestamp into a local day number by adding the zone and DST offsets
	 * read from sCal, then dividing by the 86400000 ms of a day. A shifted value of 36 hours past
	 * the epoch gives day 1.
	 */
	static public int getAsDay(long time) {
        long timeZoneOffset = sCal.get(Calendar.ZONE_OFFSET);
        long dstOffset = sCal.get(Calendar.DST_OFFSET);
		time += timeZoneOffset + dstOffset % 86400000L;
		return (int) (time / 86400000L);
	}

	/**
	 * Returns the local time of day as a fraction of a day. The shifted value is reduced modulo
	 * 86400000 ms and divided by 8.64E07, so 18:00 local gives 64800000 / 86400000 = 0.75.
	 */
	static public double getTime(long time) {
        long timeZoneOffset = sCal.get(Calendar.ZONE_OFFSET);
        long dstOffset = sCal.get(Calendar.DST_OFFSET);
		time += timeZoneOffset + dstOffset;
		time %= 86400000L;
		return time / 8.64E07;
	}

	/**
	 * Computes today's local day number only on the first call and caches it in sCurrDay. Later
	 * calls return the cached value even after midnight, until sCurrDay is set back to -1.
	 */
	public static int getTodayAsDay() {
		if (sCurrDay == -1) {
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			long timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET);
			long dstOffset = calendar.get(Calendar.DST_OFFSET);
			long time = calendar.getTimeInMillis() + timeZoneOffset + dstOffset % 86400000L;
			sCurrDay = (int) (time / 86400000L);
		}
		return sCurrDay;
	}

	/**
	 * Takes today's day number relative to day 5394, modulo 7. Java's % keeps the sign of the left
	 * operand, so the result lies in 0..6 only while today is day 5394 or later.
	 */
	public static int getWeekDay() {
		return (CardDatabase.getTodayAsDay()-5394)%7;
	}

	/**
	 * Parses year, month and day separated by '-'. The month is decremented because Calendar
	 * months start at 0. Calendar.set with three fields keeps the current time of day, which the
	 * division by a whole day then discards. Malformed input throws NumberFormatException or
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	public static int getDay(String date) {
		String[] dateSplit = date.split("-");
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1,
				Integer.parseInt(dateSplit[2]));
		//noinspection PointlessArithmeticExpression,ConstantConditions
		long time = calendar.getTimeInMillis() + (long)calendar.get(Calendar.ZONE_OFFSET) +
			(long)calendar.get(Calendar.DST_OFFSET) % 86400000L;
		return (int) (time / 86400000L);
	}

	/**
	 * Day of the month, 1 to 31, in the default time zone.
	 */
	public static int getDayOfMonth() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

	/**
	 * Gives the same fraction-of-day result as getTime(long), but for the current instant and with
	 * offsets from a new Calendar, so DST is taken for now.
	 */
	public static double getTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		long timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET);
		long dstOffset = calendar.get(Calendar.DST_OFFSET);
		long time = calendar.getTimeInMillis() + timeZoneOffset + dstOffset;
		time %= 86400000L;
		return time / 8.64E07;
	}

	// Opens the current database and imports the cards from the file at path/fileName
	public CardDatabase(Context context, String path, String fileName, int version, boolean saveAndImport,
			AsyncTaskEx<Context,Integer,String> task) {
		// The file name comes from FileIo.getCurrDbName(false). initDatabase runs before the
		// import so that FileIo.mDatabase and its other static fields already refer to this
		// instance when the import functions run.
		super(context, FileIo.getCurrDbName(false), null, SQL_VERSION);
		mContext = context;
		initDatabase();
		// The import runs only when FileIo.getSdState reports storage as available. Otherwise an
		// alert is shown, and only if file permission had been granted.
		if (FileIo.getSdState(Tools.getActivity(context), true)) {
			FileIo.sContext = context;
			String filePath = path + "/" + fileName;
			try {
				FileInputStream inStream;
				// A path starting with LOCAL_STORAGE names a file in app-private storage.
				// substring(14) drops the 13-character prefix and the slash after it, so
				// LOCAL_STORAGE/cards.mem opens cards.mem through openFileInput.
				if (filePath.startsWith("LOCAL_STORAGE")) {
					inStream = context.openFileInput(filePath.substring(14));
                } else if ((path.startsWith(Settings.sSafAccessibleFolder)) && (Settings.sSafAccessibleFolder.length() > 0)) {
                    String subPath = path.substring(Settings.sSafAccessibleFolder.length()+1);
					Uri tree = Uri.parse(Settings.sSafAccessibleFolder);
                    DocumentFile folder = DocumentFile.fromTreeUri(mContext, tree).findFile(subPath);
                    DocumentFile file = folder.findFile(fileName);
					ParcelFileDescriptor inDesc = mContext.getContentResolver().openFileDescriptor(file.getUri(), "r");
                    inStream = new ParcelFileDescriptor.AutoCloseInputStream(inDesc);
                } else {
					inStream = new FileInputStream(filePath);
				}
				// Version 32 selects importCardsFromMemorionEx, which also receives saveAndImport
				// and the task. Every other version goes through importCardsFromMemorion.
				if (version == 32) {
                    FileIo.importCardsFromMemorionEx(inStream, filePath, saveAndImport, task);
                } else {
                    FileIo.importCardsFromMemorion(inStream, filePath);
                }
			} catch (Exception e) {
				// Any failure while opening or importing is logged with the full path and handed
				// to Tools.handleException, and construction still completes.
				Tools.logProg("fileName: " + filePath);
				Tools.handleException(context, null, e);
			};
			// Reset the card database preferences
			SharedPreferences prefs = getCardDatabasePrefs((ContextWrapper) mContext);
			// The card database preferences are cleared after every import attempt, whether or not
			// it succeeded.
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.apply();
		} else if (FileIo.sPermissionFileGranted){
			Alerts.noSDAvailable(mContext, "", true);
		}
	}

	/**
	 * Opens the named database file instead of the current one, with no import.
	 */
	public CardDatabase(Context context, String dbName) {
		super(context, dbName, null, SQL_VERSION);
		mContext = context;
		initDatabase();
	}

	/**
	 * Opens the current database file with no import.
	 */
	public CardDatabase(Context context) {
		super(context, FileIo.getCurrDbName(false), null, SQL_VERSION);
        mContext = context;
		initDatabase();
	}

	/**
	 * Resets per-instance state and stores this instance, its context, the top node and the card
	 * columns in FileIo's static fields. Every constructor calls it after super. Each call
	 * replaces the copy-and-paste card and all ten restore slots with new Card objects.
	 */
	public void initDatabase() {
		name = "FlashCards";
		nYoung = -1;
        nMature = -1;
        templateCss = "";
        cardForCopyPaste = new Card("cardForCopyPaste");
        for (int i = 0; i<MAX_NUM_CARDS_FOR_RESTORE; i++) {
            cardsForRestore[i] = new Card("cardForRestore");
        }
        // Default sort is Field1 ascending, case-insensitive. sortConfig and orderBy state this
        // same order in two forms.
        sortConfig = "ASC=Field1;NONE=Field2";
        orderBy = "Field1 COLLATE NOCASE ASC";
		filterText = "";
		stackSearchText = "";
		FileIo.mDatabase = this;
		FileIo.mTopNode = _ItemListPage.sTopNode;
		FileIo.sContext = mContext;
		FileIo.sColumns = Constants.CARD_COLUMNS;
	}

	/**
	 * SQLiteOpenHelper calls this for a new file. It creates seven tables: FlashCards and
	 * NodeTable share one column set, and Themes and Mappings share another. It then records
	 * INDEX_VERSION as the index version without creating any index.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(buildTableCreator("FlashCards", "",
				Constants.CARD_COLUMNS, Constants.CARD_COL_TYPES));
		database.execSQL(buildTableCreator("NodeTable", "",
				Constants.CARD_COLUMNS, Constants.CARD_COL_TYPES));
		database.execSQL(buildTableCreator("Themes", "",
				Constants.THEME_AND_MAPPING_COLUMNS, Constants.THEME_AND_MAPPING_COL_TYPES));
		database.execSQL(buildTableCreator("Mappings", "",
				Constants.THEME_AND_MAPPING_COLUMNS, Constants.THEME_AND_MAPPING_COL_TYPES));
		database.execSQL(buildTableCreator("Prefs", "",
				Constants.PREFS_COLUMNS, Constants.PREFS_COL_TYPES));
		database.execSQL(buildTableCreator("Tracking", "",
				Constants.TRACKING_COLUMNS, Constants.TRACKING_COL_TYPES));
		database.execSQL(buildTableCreator("Bond", "",
				Constants.LINK_COLUMNS, Constants.LINK_COL_TYPES));
		setDatabaseIndexVersion(INDEX_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Old versions below 5, and version 28, reach default and leave the schema unchanged. A
        // file at version 20, for example, runs every step from case 19 or 20 through case 27.
        Log.v(TAG, "onUpgrade:"+oldVersion+"->"+newVersion);
        if (showUpgrade) Toast.makeText(mContext, "Upgrading Database "+oldVersion+"->"+newVersion, Toast.LENGTH_LONG).show();
        // Each case falls through so that all later upgrade steps are applied as well
        switch (oldVersion) {
            // Versions 5 to 9 lose all their cards: FlashCards and NodeTable are dropped and
            // recreated empty with the current card columns before the later steps run.
            case 5: case 6: case 7: case 8: case 9:
                database.execSQL("DROP TABLE IF EXISTS FlashCards");
                database.execSQL("DROP TABLE IF EXISTS NodeTable");
                database.execSQL(buildTableCreator("FlashCards", "",
                        Constants.CARD_COLUMNS, Constants.CARD_COL_TYPES));
                database.execSQL(buildTableCreator("NodeTable", "",
                        Constants.CARD_COLUMNS, Constants.CARD_COL_TYPES));
            case 10: case 11:
                // Themes and Mappings are rebuilt empty for files up to version 11.
                database.execSQL("DROP TABLE IF EXISTS Themes");
                database.execSQL("DROP TABLE IF EXISTS Mappings");
                database.execSQL(buildTableCreator("Themes", "",
                        Constants.THEME_AND_MAPPING_COLUMNS, Constants.THEME_AND_MAPPING_COL_TYPES));
                database.execSQL(buildTableCreator("Mappings", "",
                        Constants.THEME_AND_MAPPING_COLUMNS, Constants.THEME_AND_MAPPING_COL_TYPES));
            case 12:
                database.execSQL(buildTableCreator("Prefs", "",
                        Constants.PREFS_COLUMNS, Constants.PREFS_COL_TYPES));
            case 13:
                // Each column step first checks for one marker column, so a step does nothing on a
                // file that already has that column.
                if (!testIfColumnExists(database, "FlashCards", "DayLastReview"))
                    addDayLastReviewAddLastGrade(database);
            case 14:
                if (!testIfColumnExists(database, "NodeTable", "DayLastReview")) {
                    // Add the columns DayLastReview and LastGrade to the NodeTable
                    database.execSQL("ALTER TABLE NodeTable ADD DayLastReview INTEGER");
                    database.execSQL("ALTER TABLE NodeTable ADD LastGrade INTEGER");
                }
            case 15:
                if (!testIfColumnExists(database, "FlashCards", "UniqueId"))
                    addUniqueIdDayMaturedSolid(database);
            case 16:
                if (!testIfColumnExists(database, "FlashCards", "UpdateInfo"))
                    addUpdateInfo(database);
            case 17:
                database.execSQL(buildTableCreator("Tracking", "",
                        Constants.TRACKING_COLUMNS, Constants.TRACKING_COL_TYPES));
            case 18:
                if (!testIfColumnExists(database, "FlashCards", "GameScore"))
                    addGameScore(database);
            case 19: case 20:
                // The Bond table is created here. FlashCards and NodeTable get BondId only when
                // FlashCards lacks it.
                database.execSQL(buildTableCreator("Bond", "",
                        Constants.LINK_COLUMNS, Constants.LINK_COL_TYPES));
                if (!testIfColumnExists(database, "FlashCards", "BondId")) {
                    addLinkIds(database);
                }
            case 21:
                if (!testIfColumnExists(database, "Bond", "Id")) {
                    // Add the column Id to the Bond table
                    database.execSQL("ALTER TABLE Bond ADD Id INTEGER");
                }
            case 22:
                if (!testIfColumnExists(database, "Tracking", "Text")) {
                    addTrackingText(database);
                }
            case 23:
				if (!testIfColumnExists(database, "FlashCards", "AnswerMode")) {
					addAnswerMode(database);
				}
            case 24:
				if (!testIfColumnExists(database, "FlashCards", "LearningLevel")) {
					addLearningLevel(database);
				}
            case 25:
                if (!testIfColumnExists(database, "FlashCards", "CardFlags")) {
                    addCardFlags(database);
                }
            case 26:
                // Add the column bonded mode name
                if (!testIfColumnExists(database, "Bond", "Mode")) {
                    addLinkMode(database);
                }
            case 27:
				if (!testIfColumnExists(database, "FlashCards", "Tags")) {
					addChangedAndTags(database);
				}
				break;
            default:
                break;
        }
	}

    /**
     * Reads the column names from a one-row query; the names are available even when the table is
     * empty. A missing table raises an exception that is logged, and the result is then false.
     */
    private boolean testIfColumnExists(SQLiteDatabase database, String table, String col) {
        Cursor cursor = null;
        boolean ret = false;
        try {
            String query = "select * from " + table + " limit 1";
            cursor = database.rawQuery(query, null);
            String[] columnNames = cursor.getColumnNames();
            if (Tools.findInStrings(columnNames, col) >= 0) {
                ret = true;
            }
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            if (cursor!=null) cursor.close();
        }
        return ret;
    }

    /**
     * Private preferences file named after the package with the _copy_paste_prefs suffix. Besides
     * clipboard data it holds the undo card, the filter text and history, the recent-card lists,
     * the activateNewCard flag and the index version.
     */
    static private final SharedPreferences getClipboardPrefs(ContextWrapper contextWrapper) {
        return contextWrapper.getSharedPreferences(
                contextWrapper.getPackageName() + "_copy_paste_prefs", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unused")
    private void initializeDateChanged(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            database.beginTransaction();
            database.execSQL("UPDATE FlashCards SET DayChanged = DayCreated");
            database.execSQL("UPDATE NodeTable SET DayChanged = DayCreated");
            ContentValues cv = new ContentValues();
            cv.put("DayMatured", 0);
            cv.put("DaySolid", 0);
            database.update("FlashCards", cv, null, null);
            cv.clear();
            cursor = database.query("FlashCards",
                    new String[]{"_id", "Field1", "Field2"}, null, null, null, null, null);
            String field1, field2;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                field1 = cursor.getString(1);
                field2 = cursor.getString(2);
                cv.put("UniqueId", Card.genRandomId(field1 + field2));
                String where = "_id = " + id;
                database.update("FlashCards", cv, where, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    @SuppressWarnings("unused")
    private void addUniqueIdDayMaturedSolid(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD UniqueId INTEGER");
            database.execSQL("ALTER TABLE FlashCards ADD DayMatured INTEGER");
            database.execSQL("ALTER TABLE FlashCards ADD DaySolid INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD UniqueId INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD DayMatured INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD DaySolid INTEGER");
            ContentValues cv = new ContentValues();
            cv.put("DayMatured", 0);
            cv.put("DaySolid", 0);
            database.update("FlashCards", cv, null, null);
            // Cleared so that the per-row updates below write only UniqueId.
            cv.clear();
            cursor = database.query("FlashCards",
                    new String[]{"_id", "Field1", "Field2"}, null, null, null, null, null);
            String field1, field2;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                field1 = cursor.getString(1);
                field2 = cursor.getString(2);
                cv.put("UniqueId", Card.genRandomId(field1 + field2));
                String where = "_id = " + id;
                database.update("FlashCards", cv, where, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    // Moves language update infos from Field8 into the new column UpdateInfo
    @SuppressWarnings("unused")
    private void addUpdateInfo(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD UpdateInfo TEXT");
            database.execSQL("ALTER TABLE NodeTable ADD UpdateInfo TEXT");
            ContentValues cv = new ContentValues();
            cv.put("UpdateInfo", "");
            database.update("FlashCards", cv, null, null);
            cv.clear();
            // The condition NOT (Field8 = '') also excludes rows whose Field8 is NULL, since that
            // comparison yields NULL in SQL. Only values starting with LW or DC are moved, and
            // their Field8 is emptied. Other Field8 values stay in place, and NodeTable gets the
            // column without being filled.
            cursor = database.query("FlashCards",
                    new String[]{"_id", "Field8", "ItemPath"},
                    "NOT (Field8 = '')",
                    null, null, null, null);
            String updateInfo;
            while (cursor.moveToNext()) {
                updateInfo = cursor.getString(1);
                if (updateInfo.startsWith("LW") || updateInfo.startsWith("DC")) {
                    // A value without -> gets the short codes of the node's two languages
                    // appended, giving LW,a->b with a and b the codes. The node is found by
                    // splitting ItemPath on '/'. The value stays as it is when the top node or the
                    // node is missing.
                    if (updateInfo.indexOf("->") < 0) {
                        if (_ItemListPage.sTopNode != null) {
                            CardNode node = _ItemListPage.sTopNode.getNode(cursor.getString(2).split("/", -1));
                            if (node != null) {
                                updateInfo += "," + Tools.getLangShort(node.getLanguage1()) +
                                        "->" + Tools.getLangShort(node.getLanguage2());
                            }
                        }
                    }
                    cv.put("Field8", "");
                    cv.put("UpdateInfo", updateInfo);
                    String where = "_id=" + cursor.getInt(0);
                    database.update("FlashCards", cv, where, null);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    @SuppressWarnings("unused")
    private void addTrackingText(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE Tracking ADD Text TEXT");
            ContentValues cv = new ContentValues();
            cv.put("Text", "");
            database.update("Tracking", cv, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
        }
    }

    @SuppressWarnings("unused")
    private void addAnswerMode(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD AnswerMode INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD AnswerMode INTEGER");
            ContentValues cv = new ContentValues();
            cv.put("AnswerMode", -1);
            database.update("FlashCards", cv, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
        }
    }

    @SuppressWarnings("unused")
    private void addLearningLevel(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD LearningLevel INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD LearningLevel INTEGER");
            ContentValues cv = new ContentValues();
            cv.put("LearningLevel", 0);
            database.update("FlashCards", cv, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
        }
    }

    @SuppressWarnings("unused")
    private void addCardFlags(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			database.execSQL("ALTER TABLE FlashCards ADD CardFlags INTEGER");
			database.execSQL("ALTER TABLE NodeTable ADD CardFlags INTEGER");
			ContentValues cv = new ContentValues();
			cv.put("CardFlags", 0);
			database.update("FlashCards", cv, null, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
		}
	}

	@SuppressWarnings("unused")
	private void addChangedAndTags(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			database.execSQL("ALTER TABLE FlashCards ADD DayChanged REAL");
			database.execSQL("ALTER TABLE FlashCards ADD Tags TEXT");
			database.execSQL("ALTER TABLE NodeTable ADD DayChanged REAL");
			database.execSQL("ALTER TABLE NodeTable ADD Tags TEXT");
			ContentValues cv = new ContentValues();
			cv.put("DayChanged", 0);
			cv.put("Tags", "");
			database.update("FlashCards", cv, null, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
		}
	}

	@SuppressWarnings("unused")
	private void addLinkMode(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			// Add the column bonded mode name
			database.execSQL("ALTER TABLE Bond ADD Mode TEXT");
			ContentValues cv = new ContentValues();
			cv.put("Mode", "O");
			database.update("Bond", cv, null, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
		}
	}

    @SuppressWarnings("unused")
	private void addLinkIds(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			database.execSQL("ALTER TABLE FlashCards ADD BondId TEXT");
			database.execSQL("ALTER TABLE NodeTable ADD BondId TEXT");
			ContentValues cv = new ContentValues();
			cv.put("BondId", "");
			database.update("FlashCards", cv, null, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
		}
	}

    @SuppressWarnings("unused")
    private void addGameScore(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD GameScore INTEGER");
            database.execSQL("ALTER TABLE NodeTable ADD GameScore INTEGER");
            ContentValues cv = new ContentValues();
            cv.put("GameScore", 0);
            database.update("FlashCards", cv, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Recomputes UniqueId for every card from Field1 followed by Field2 in one transaction. Cards
     * whose two fields are equal pass the same string to Card.genRandomId.
     */
    public void	redoUniqueIds(SQLiteDatabase database) {
        ContentValues cv = null;
        Cursor cursor = null;
        try {
            database.beginTransaction();
            cv = new ContentValues();
            cursor = database.query("FlashCards", new String[]{"_id",
                            "Field1", "Field2"}, null, null, null, null,
                    null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String field1 = cursor.getString(1);
                String field2 = cursor.getString(2);
                cv.put("UniqueId", Card.genRandomId(field1 + field2));
                String where = "_id = " + id;
                database.update("FlashCards", cv, where, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    // Derives the last review day and the last grade from the review interval and the answer history
    private void addDayLastReviewAddLastGrade(SQLiteDatabase database) {
        // All cards start with -1 in both new columns, and values are derived only for rows with
        // DayCommmited and PrevInt above 0. DayLastReview is DayNextReview minus CurrInt, so 120
        // and 7 give 113.
        Cursor cursor = null;
        try {
            database.beginTransaction();
            database.execSQL("ALTER TABLE FlashCards ADD DayLastReview INTEGER");
            database.execSQL("ALTER TABLE FlashCards ADD LastGrade INTEGER");
            ContentValues cv = new ContentValues();
            cv.put("DayLastReview", -1);
            cv.put("LastGrade", -1);
            database.update("FlashCards", cv, null, null);
            cv.clear();
            cursor = database.query("FlashCards",
                    new String[]{"_id", "DayNextReview", "CurrInt", "AnswerHist"},
                    "DayCommmited > 0 AND PrevInt > 0", null, null, null, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                cv.put("DayLastReview", cursor.getInt(1) - cursor.getInt(2));
                String answerHist = cursor.getString(3);
                if (answerHist.equals("")) {
                    // cv is shared across rows. Removing LastGrade for an empty history stops the
                    // previous row's grade from being written here, so this row keeps -1.
                    cv.remove("LastGrade");
                } else {
                    String[] answers = answerHist.split(";", -1);
                    // The grade is the first letter of the last ';'-separated entry, before any
                    // '/', counted from A. A history ending in ;C/x gives 2.
                    cv.put("LastGrade", answers[answers.length - 1].split("/", -1)[0].charAt(0) - 'A');
                }
                String where = "_id = " + id;
                database.update("FlashCards", cv, where, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

	/**
	 * Creates and drops the indices for the given version and for every case below it, then
	 * records that version. Because cases run top to bottom, an index dropped in a higher case can
	 * be created again in a lower one. Starting from 29, Idx_Committed is dropped at 19 and
	 * recreated at 10, and Idx_ItemPath and Idx_ItemPath_DayCommitted are dropped at 18 and
	 * recreated at 8 and 6. Values without a case, such as 21 or 22, run nothing but are still
	 * recorded.
	 */
	public void enableIndex(int version){
		SQLiteDatabase database = getWritableDatabase();

        // Each case falls through so that all indices of the older versions are set up as well
        switch (version) {
			case 29:
                String sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_LEARNING_LEVEL, "FlashCards", "ItemPath", "LearningLevel");
				database.execSQL(sql);
            case 27: case 28:
                sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
                        IDX_GAME_SCORE_RANDOM_LIST, "FlashCards", "GameScore", "RandomList");
                database.execSQL(sql);
            case 26:
                sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
                        IDX_UNIQUE_ID, "FlashCards", "UniqueId");
                database.execSQL(sql);
                sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s, %s)",
                        IDX_LINK_ID_TYPE_LINKED, "Bond", "Id", "Type", "BondedTo");
                database.execSQL(sql);
            case 25:
                sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
                        IDX_DAY_DATA, "Tracking", "Day", "Data");
                database.execSQL(sql);
            case 24:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_CURR_INT, "FlashCards", "CurrInt");
				database.execSQL(sql);
            case 23:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_DAY_LAST_REVIEW_DAY_MATURED, "FlashCards", "DayLastReview", "DayMatured");
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						IDX_DAY_LAST_REVIEW_CURR_INT);
				database.execSQL(sql);
			case 20:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_DAY_MATURED, "FlashCards", "DayMatured");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_DAY_SOLID, "FlashCards", "DaySolid");
				database.execSQL(sql);
			case 19:
				sql = String.format("DROP INDEX IF EXISTS %s",
						IDX_DAY_COMMITTED);
				database.execSQL(sql);
            case 18:
				sql = String.format("DROP INDEX IF EXISTS %s",
						IDX_ITEMPATH_DAY_COMMITTED);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						IDX_ITEMPATH);
				database.execSQL(sql);
			case 17:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_DAY_COMMITTED_IS_IN_STUDY, "FlashCards", "DayCommmited", "InDrill");
				database.execSQL(sql);
            case 16:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s, %s)",
						IDX_ITEMPATH_DAY_COMMITTED_IS_IN_STUDY, "FlashCards", "ItemPath",
						"DayCommmited", "InDrill");
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						IDX_ITEMPATH_IS_IN_STUDY_DAY_COMMITTED);
				database.execSQL(sql);
			case 11: case 12: case 13: case 14:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s, %s)",
						IDX_NODE_ITEMPATH_FIELD12, "NodeTable", "ItemPath", "Field1", "Field2");
				database.execSQL(sql);
            case 10:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_DAY_COMMITTED, "FlashCards", "DayCommmited");
				database.execSQL(sql);
			case 9: case 8:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_ITEMPATH, "FlashCards", "ItemPath");
				database.execSQL(sql);
			case 7:
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_FAMILY_ID, "FlashCards", "PeerId");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_FIELD1, "FlashCards", "Field1");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_FIELD2, "FlashCards", "Field2");
				database.execSQL(sql);
			case 6:
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_DAY_COMMITTED);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_DAY_NEXT_REVIEW);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_IS_IN_STUDY);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_SELECTED);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_IS_IN_STUDY);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_DAY_NEXT_REVIEW);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_FIELD12);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_FIELD2);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_FAMILY_ID);
				database.execSQL(sql);
				sql = String.format("DROP INDEX IF EXISTS %s",
						INDEX_ITEMPATH_SELECTED);
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_DAY_COMMITTED, "FlashCards", "ItemPath", "DayCommmited");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_DAY_NEXT_REVIEW, "FlashCards", "ItemPath", "DayNextReview");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_IS_IN_STUDY, "FlashCards", "ItemPath", "InDrill");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s, %s)",
						IDX_ITEMPATH_FIELD12, "FlashCards", "ItemPath", "Field1", "Field2");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_FIELD2, "FlashCards", "ItemPath", "Field2");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_FAMILY_ID, "FlashCards", "ItemPath", "PeerId");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
						IDX_ITEMPATH_SELECTED, "FlashCards", "ItemPath", "Selected");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_SELECTED, "FlashCards", "Selected");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_IS_IN_STUDY, "FlashCards", "InDrill");
				database.execSQL(sql);
				sql = String.format("CREATE INDEX IF NOT EXISTS %s ON %s (%s)",
						IDX_DAY_NEXT_REVIEW, "FlashCards", "DayNextReview");
				database.execSQL(sql);
				break;
			default:
				break;
		}
		setDatabaseIndexVersion(version);
    }

	// Removes where clauses that select the whole database
	private String optimizeWhere(String sel) {
		if (sel != null) {
			// The exact clause ItemPath GLOB 'Database*' becomes null, which means no WHERE clause
			// at all.
			if (sel.equals("ItemPath GLOB 'Database*'")) {
				sel = null;
			} else if (sel.startsWith("Default AND ")) {
				try {
					throw new NullPointerException("'Default' encountered");
				} catch (Exception e) {
					if (_ItemListPage.sTopNode != null) {
						Tools.logProg("DB: " + _ItemListPage.sTopNode.getName());
					} else {
						Tools.logProg("DB: sTopNode = null");
					}
					Tools.handleException(e);
					sel = sel.substring(12);
				}
			} else if (sel.startsWith("ItemPath GLOB 'Database*' AND ")) {
				// Removes the 30-character prefix, so ItemPath GLOB 'Database*' AND Selected = 1
				// becomes Selected = 1.
				sel = sel.substring(30);
			}
		}
		return sel;
	}

	/**
	 * Restores the card saved by saveFullCardForUndo. Tracked settings under the undo_ prefix are
	 * restored first, even if parsing then fails. The string is parsed with the \n\t\r separator
	 * used when saving, and failing that with \n\t\n. On success the node for the card's ItemPath
	 * has its numbers invalidated. An empty undo slot returns false.
	 */
	public boolean recoverFullCardFromUndo(Card card, CardTopNode topNode) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		String savedCard = prefs.getString("undoCard", "");
		if (!savedCard.isEmpty()) {
			Settings.restoreTrackedValues(mContext, "undo_");
			if (!card.analyseSavedString(savedCard, "\n\t\r") && !card.analyseSavedString(savedCard, "\n\t\n")) {
				return false;
			}
			topNode.getNode(card.itemPathElems).invalidateNumbers(256, -2);
			return true;
		}
		return false;
	}

	/**
	 * Stores the card with the \n\t\r separator under undoCard and saves tracked settings under
	 * the undo_ prefix. Each save replaces the previous undo card.
	 */
	public void saveFullCardForUndo(Card card) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("undoCard", card.generateSaveString("\n\t\r"));
		Settings.saveTrackedValues(mContext, "undo_");
		editor.apply();
	}

	/**
	 * Splits the stored mapping on tabs with limit -1 so trailing empty parts survive: a\t\t gives
	 * three parts. With nothing stored it returns an array of NUM_MAPPING_PLACEHOLDERS nulls.
	 */
	public String[] getMappingFromClipBoard() {
       	SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
       	String temp = prefs.getString("mapping", "");
		if (!temp.equals("")) {
			return temp.split("\t", -1);
		} else {
			return new String[Constants.NUM_MAPPING_PLACEHOLDERS];
		}
	}

	/**
	 * Uses the same scheme as getMappingFromClipBoard for the card clipboard, also sized by
	 * NUM_MAPPING_PLACEHOLDERS when empty.
	 */
	public String[] getCardContendFromClipBoard() {
       	SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
       	String temp = prefs.getString("card", "");
		if (!temp.equals("")) {
			return temp.split("\t", -1);
		} else {
			return new String[Constants.NUM_MAPPING_PLACEHOLDERS];
		}
	}

	/**
	 * Returns the empty string when no configuration has been copied.
	 */
	public String getConfigFromClipBoard() {
       return getClipboardPrefs((ContextWrapper) mContext).getString("configClip", "");
	}

    /**
     * Writes the same configClip key as setClipBoardToConfig.
     */
    public void writeConfigFromClipBoard(String index) {
        SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("configClip", index);
        editor.apply();
    }

	public void writeFilterText() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("filterText", filterText);
		editor.apply();
	}

	/**
	 * Loads the text saved by writeFilterText, or the empty string if none was saved.
	 */
	public void readFilterText() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		filterText = prefs.getString("filterText", "");
	}

	/**
	 * History entries are stored joined by newlines. With nothing stored the result is one empty
	 * string, not an empty array.
	 */
	public String[] readFilterHistory() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		String filterHistory = prefs.getString("filterHistory", "");
		return filterHistory.split("\n", -1);
	}

	public void writeFilterHistory(String[] history) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("filterHistory", Tools.concatStrings(history, "\n"));
		editor.apply();
	}

	/**
	 * Stored joined by tabs, the form that getMappingFromClipBoard splits again.
	 */
	public void setClipBoardToMapping(String[] textList) {
       	SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mapping", Tools.concatStrings(textList, "\t"));
		editor.apply();
	}

	public void setClipBoardToCardContend(String[] textList) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("card", Tools.concatStrings(textList, "\t"));
		editor.apply();
	}

	public void setClipBoardToConfig(String config) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("configClip", config);
		editor.apply();
	}

	/**
	 * Index version last recorded by onCreate or enableIndex, or 0 when none has been recorded.
	 */
	public int getDatabaseIndexVersion() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		return prefs.getInt("indexVersion", 0);
	}

	public void setDatabaseIndexVersion(int version) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("indexVersion", version);
		editor.apply();
	}

	public boolean getActivateNewCard() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		return prefs.getBoolean("activateNewCard", false);
	}

	/**
	 * The default -1 is returned until a card has been added to the list.
	 */
	public String getLastCardsEdited() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		return prefs.getString("lastCardsEdited", "-1");
	}

	public String getLastCardsSeen() {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		return prefs.getString("lastCardsSeen", "-1");
	}

	/**
	 * Moves or adds the id to the front of a tab-separated list. For a known id, its position is
	 * passed to Tools.concatStrings with the full length. For an unknown id in a list of
	 * MAX_ENTRIES or more, the list is rebuilt from MAX_ENTRIES-1 entries. The id is then
	 * prepended, so the first call with id 42 on the default -1 stores 42\t-1.
	 */
	public void addToLastCardsSeen(int itemId) {
		String lastCardsSeen = getLastCardsSeen();
		String itemIdStr = String.valueOf(itemId);
		String[] loc = lastCardsSeen.split("\t", -1);
		int pos = Tools.findInStrings(loc, itemIdStr);
		if (pos >= 0){
			lastCardsSeen = Tools.concatStrings(loc, loc.length, pos, "\t");
		} else if (loc.length >= MAX_ENTRIES) {
			lastCardsSeen = Tools.concatStrings(loc, MAX_ENTRIES-1, pos, "\t");
		}
		lastCardsSeen = itemIdStr + "\t" + lastCardsSeen;
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastCardsSeen", lastCardsSeen);
		editor.apply();
	}

	/**
	 * Works like addToLastCardsSeen, except that nothing changes when the id is already first; the
	 * unchanged string is still written back.
	 */
	public void addToLastCardsEdited(int itemId) {
		String lastCardsEdited = getLastCardsEdited();
		String itemIdStr = String.valueOf(itemId);
		String[] loe = lastCardsEdited.split("\t", -1);
		if (!loe[0].equals(itemIdStr)) {
			int pos = Tools.findInStrings(loe, itemIdStr);
			if (pos >= 0) {
				lastCardsEdited = Tools.concatStrings(loe, loe.length, pos, "\t");
			} else if (loe.length >= MAX_ENTRIES) {
				lastCardsEdited = Tools.concatStrings(loe, MAX_ENTRIES - 1, pos, "\t");
			}
			lastCardsEdited = itemIdStr + "\t" + lastCardsEdited;
		}
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastCardsEdited", lastCardsEdited);
		editor.apply();
	}

	public void setActivateNewCard(boolean state) {
		SharedPreferences prefs = getClipboardPrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("activateNewCard", state);
		editor.apply();
	}

	/**
	 * Separate preferences file that is cleared after each import and by clearDatabase. It also
	 * stores the card folder for each user.
	 */
	public static final SharedPreferences getCardDatabasePrefs(ContextWrapper contextWrapper) {
		return contextWrapper.getSharedPreferences(
				"com.SeldeVo.MemorionV2_card_database_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Replaces the Prefs table with exactly two rows in one transaction: the settings string
	 * first, then the header string. If Settings.nEntries differs from nHeaders, only an alert is
	 * raised and the rows are still committed. An SQLException rolls back the drop as well.
	 */
	public void savePrefsToDatabase() {
		SQLiteDatabase database = getWritableDatabase();
		try {
			database.beginTransaction();
			database.execSQL("DROP TABLE IF EXISTS Prefs");
			database.execSQL(buildTableCreator("Prefs", "",
					Constants.PREFS_COLUMNS, Constants.PREFS_COL_TYPES));
			ContentValues cv = new ContentValues();
			cv.put("Preferences", Settings.generateSaveString());
			database.insertOrThrow("Prefs", null, cv);
			cv.put("Preferences", Settings.generateHeaderString(mContext));
			database.insertOrThrow("Prefs", null, cv);
			if (Settings.nEntries != Settings.nHeaders) {
				Alerts.oneButton(mContext, "Settings header inconsistent with entries: " +
						"(" + Settings.nHeaders + ", " + Settings.nEntries + ")");
			}
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
		}
	}

    /**
     * Reads the first Prefs row as the settings string and the second, if present, as the header,
     * in the order the cursor returns them. An empty table resets the tracked values and counts as
     * success. A null settings string sets CardTopNode.sTransactionResult, logs both values with
     * tabs and newlines shown as |t_ and |n_, and returns false. Otherwise the result of
     * Settings.analyseSavedString is returned. Whenever a row existed, the settings are written to
     * the context.
     */
    public boolean readPrefsFromDatabase(ContextWrapper contextWrapper, int version) {
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = null;
		String prefBlob = null;
		String header = "";
        boolean noError = false;
		try {
			database.beginTransaction();
			cursor = database.query("Prefs", new String[] {"Preferences"},
					null, null, null, null, null);
			if (cursor.moveToFirst()) {
				Settings.mContext = contextWrapper;
				prefBlob = cursor.getString(0);
				if (cursor.moveToNext()) {
					header = cursor.getString(0);
				}
				if ((prefBlob == null) && (header != null)) {
					CardTopNode.sTransactionResult = "\nCould not read the preferences from the database.\n";
                    Tools.logProg((prefBlob == null)?"settings == null":prefBlob.replace("\t", "|t_").replace("\n", "|n_"));
                    Tools.logProg((header == null)?"header == null":header.replace("\t", "|t_").replace("\n", "|n_"));
					try {
						throw new Exception("Could not read the preferences from the database");
					} catch (Exception e) {
						Tools.handleException(e);
					}
				} else {
					noError = Settings.analyseSavedString(contextWrapper, prefBlob, header, version);
				}
				Settings.writeSettingsToContext(contextWrapper);
			} else {
				Settings.resetTrackedValues(contextWrapper);
                noError = true;
            }
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			Tools.handleException(contextWrapper, null, e);
		} finally {
			database.endTransaction();
			if (cursor != null) cursor.close();
		}
		return noError;
	}

	/**
	 * Drops the card, node, theme, mapping, prefs, tracking and bond tables and recreates the schema
	 * through onCreate. It also clears the card database preferences.
	 */
	public void clearDatabase(){
		SQLiteDatabase database = getWritableDatabase();
		database.execSQL("DROP TABLE IF EXISTS FlashCards");
		database.execSQL("DROP TABLE IF EXISTS NodeTable");
		database.execSQL("DROP TABLE IF EXISTS Themes");
		database.execSQL("DROP TABLE IF EXISTS Mappings");
		database.execSQL("DROP TABLE IF EXISTS Prefs");
		database.execSQL("DROP TABLE IF EXISTS Tracking");
		database.execSQL("DROP TABLE IF EXISTS Bond");
		onCreate(database);
		templateCss = "";
		filterText = "";
		stackSearchText = "";
		// Set five days before the cached today. If getTodayAsDay has not run yet, sCurrDay is -1
		// and this gives -6.
		lastReviewDay = sCurrDay - 5;
		SharedPreferences prefs = getCardDatabasePrefs((ContextWrapper) mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

	// Merges the tracking data of the day into a single row
	public void addToTrackingTable(int day, byte[] data) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The cursor is read on the writable connection before the transaction starts. Rows with
		// an empty Text hold data; rows with text belong to the other overload.
		Cursor cursor = queryCursor(true, false,
				"Tracking", new String[]{"Day", "Data"},
				"Day = " + day +
				" AND Text =  ''", null, null, null, null, null);
		try {
			database.beginTransaction();
			int nDays = cursor.getCount();
			byte[] concatData;
			// With earlier rows, the new data is combined with each row's blob in cursor order, so
			// rows b1 and b2 give addToBlockData(addToBlockData(data, b1), b2). Those rows are
			// then deleted and one merged row is inserted. There is no catch: an exception rolls
			// the transaction back and propagates.
			if (nDays > 0) {
				concatData = data;
				while (cursor.moveToNext()) {
					concatData = Settings.addToBlockData(concatData, cursor.getBlob(1));
				}
				String where = "Day = " + day + " AND Text =  ''";
				database.delete("Tracking", where, null);
			} else {
				concatData = data;
			}
			cv.put("Day", day);
			cv.put("Text", "");
			cv.put("Data", concatData);
			database.insert("Tracking", null, cv);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			if (cursor != null) cursor.close();
		}
	}

	// Merges the tracking texts of the day into a single row
	public void addToTrackingTable(int day, String text) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues cv = new ContentValues();
		Cursor cursor = queryCursor(true, false,
				"Tracking", new String[]{"Day", "Text"},
				"Day = " + day +
						" AND Text !=  ''", null, null, null, null, null);
		try {
			database.beginTransaction();
			int nDays = cursor.getCount();
			// Existing texts are joined with ; in cursor order and the new text is appended, so a
			// and b plus c become a;b;c. The result is stored as a single row without Data.
			if (nDays > 0) {
				StringBuilder strBdr = new StringBuilder("");
				while (cursor.moveToNext()) {
					if (strBdr.length() != 0) strBdr.append(";");
					strBdr.append(cursor.getString(1));
				}
				strBdr.append(";").append(text);
				String where = "Day = " + day + " AND Text !=  ''";
				database.delete("Tracking", where, null);
				cv.put("Day", day);
				cv.put("Text", strBdr.toString());
				database.insert("Tracking", null, cv);
			} else {
				cv.put("Day", day);
				cv.put("Text", text);
				database.insert("Tracking", null, cv);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Overwrites the data row of the day. When the day has no data row, nothing is inserted.
	 */
	public void updateTrackingTable(int day, byte[] data) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("Data", data);
		String where = "Day = " + day + " AND Text =  ''";
		database.update("Tracking", cv, where, null);
	}

	/**
	 * Returns the text rows ordered by Day. If reading stops part way, the unread slots stay null;
	 * if the query itself fails, the result is null.
	 */
	public String[] readTrackingTable() {
		Cursor cursor = null;
		String[] result = null;
		try {
			cursor = queryCursor(false, false,
					"Tracking", new String[]{"Day", "Text"},
					"Text !=  ''", null, null, null, "Day ASC", null);
			int nDays = cursor.getCount();
			result = new String[nDays];
			for (int i = 0; (i<nDays) && cursor.moveToNext(); i++) {
				result[i] = cursor.getString(1);
			}
		} catch (Throwable e) {
			// Errors are ignored, whatever could be read is returned
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public void writeMemorionFolder(Context context) {
		SharedPreferences prefs = getCardDatabasePrefs((ContextWrapper) context);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored per user under MemorionFolder followed by the user name.
		editor.putString("MemorionFolder" + Settings.sCurrUser, Settings.mSdPath);
		editor.apply();
	}

	/**
	 * Returns the empty string when no folder has been saved for the user.
	 */
	public String readMemorionFolder(Context context, String currUser) {
		SharedPreferences prefs = getCardDatabasePrefs((ContextWrapper) context);
		return prefs.getString("MemorionFolder" + currUser, "");
	}

	// Deselects all cards and nodes and returns the number of changes
	public int clearSelection() {
		String.format("%s = %d", "Selected", 1);
		ContentValues cv = new ContentValues();
		cv.put("Selected", 0);
		SQLiteDatabase database = getWritableDatabase();
		// The transaction starts before the try, so endTransaction in finally always matches it.
		// On an exception nothing is cleared, yet the counts gathered so far are still returned.
		database.beginTransaction();
		Cursor cursor = null;
		int nCards = 0;
		int nNodes = 0;
		try {
			// Both tables are counted first, and then only tables that have selected rows are
			// updated. The returned sum is the number of rows that were selected before the call.
			// The first cursor is closed before the variable is reused.
			cursor = queryCursor(true, false, "FlashCards", new String[]{"count(*)"},
					"Selected = 1", null, null, null, null, null);
			if (cursor.moveToFirst()) {
				nCards = cursor.getInt(0);
			} else {
				nCards = 0;
			}
			cursor.close();
			cursor = queryCursor(true, false, "NodeTable", new String[]{"count(*)"},
					"Selected = 1", null, null, null, null, null);
			if (cursor.moveToFirst()) {
				nNodes = cursor.getInt(0);
			}
			if (nCards > 0) {
				database.update("FlashCards", cv, "Selected = 1", null);
			}
			if (nNodes > 0) {
				database.update("NodeTable", cv, "Selected = 1", null);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			database.endTransaction();
			if (cursor != null) cursor.close();
		}
		return nCards + nNodes;
	}

	@SuppressWarnings("unused")
	private void initAnswerHistoryForDay() {
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.query("TableAnswerHistory", new String[]{"TAHIdx", "Day"},
				"Day = " + getTodayAsDay(), null, null, null, null);
		if (cursor.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("Day", getTodayAsDay());
			cv.put("AnswerA", 0);
			cv.put("AnswerB", 0);
			cv.put("AnswerC", 0);
			cv.put("AnswerD", 0);
			cv.put("AnswerE", 0);
			cv.put("AnswerF", 0);
			cv.put("Sub21", 0);
			cv.put("Sub100", 0);
			cv.put("Sub1000", 0);
			cv.put("Above1000", 0);
			database.insert("TableAnswerHistory", null, cv);
		}
		cursor.close();
	}

	public String formStackString(String iItemPath) {
		return "";
	}

	public String formStackAndCatString(String iItemPath, String category) {
		return "";
	}

	/**
	 * A negative value is reported through Tools.handleException.
	 */
	public void setRestoreIdx(int value){
		if (value<0) {
			restoreIdx = 0;
			try{
				throw new Exception("restoreIdx < 0");
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
		restoreIdx=value;
	}

	/**
	 * A negative index is read as 0 and stored back.
	 */
	public int getRestoreIdx(){
		if (restoreIdx<0) restoreIdx = 0;
		return restoreIdx;
	}

	/**
	 * Returns the current index, then advances it by one.
	 */
	public int getRestoreIdxAndInc(){
		if (restoreIdx<0) restoreIdx = 0;
		return restoreIdx++;
	}

	/**
	 * Steps back one slot. At 0 the index stays 0 and the underflow is reported.
	 */
	public void decRestoreIdx(){
		if (restoreIdx>0) {
			--restoreIdx;
		} else {
			restoreIdx = 0;
			try {
				throw new Exception("restoreIdx < 0");
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
	}

	/**
	 * Counts matching cards. A null or whole-database selection counts every card. A failure is
	 * logged together with the selection and gives 0.
	 */
	public int queryCursorGetN(String sel) {
		sel = optimizeWhere(sel);
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = queryCursor(false, false,
					"FlashCards", new String[]{"count(*)"},
					sel, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			Tools.handleException(e, "sel: " + sel, false);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Asks for at most two rows with LIMIT 2, so it is true when two or more cards match without
	 * counting them all.
	 */
	public boolean queryCursorHasTwo(String sel) {
		sel = optimizeWhere(sel);
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = queryCursor(false, false,
					"FlashCards", null,
					sel, null,
					null, null, null, "2");
			int count = cursor.getCount();
			if (count == 2) {
				result = true;
			}
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public int queryCursorGetCombinedLearningLevel(String sel) {
		// The selection is narrowed to cards with LearningLevel above 0 and DayCommmited of at
		// least -1. DISTINCT reads each level once, and the levels are ORed together, so levels 1,
		// 2 and 4 give 7. No match gives 0.
		sel = optimizeWhere(sel + " AND LearningLevel > 0 AND DayCommmited >= -1");
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = queryCursor(false, true,
					"FlashCards", new String[]{"LearningLevel"},
					sel, null,
					null, null, null, null);
			while (cursor.moveToNext()) {
				int lle = cursor.getInt(0);
				if (lle > 0) result |= lle;
			}
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Returns {count, sum of findprop} for the matching cards, or null when the query fails.
	 * findprop is inserted into the SQL text as it is.
	 */
	public int[] queryCursorGetNAndSum(String findprop, String sel) {
		sel = optimizeWhere(sel);
		Cursor cursor = null;
		int[] result = null;
		try {
			cursor = queryCursor(false, false,
					"FlashCards", new String[]{
							"count(*)",
							"sum(" + findprop + ")"
					},
					sel, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				result = new int[]{cursor.getInt(0), cursor.getInt(1)};
			}
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * displayProp is an SQL expression whose value in the first row is returned as an int. It
	 * gives 0 when there is no row or the query fails.
	 */
	public int queryCursorGetMath(String displayProp, String sel) {
		sel = optimizeWhere(sel);
		Cursor cursor = null;
		int result = 0;
		try {
			cursor = queryCursor(false, false,
					"FlashCards", new String[]{displayProp},
					sel, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Logs SQLite's EXPLAIN QUERY PLAN for a query, one line per plan row, showing the last column
	 * of each row.
	 */
	private void explainQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		String fullSql = "EXPLAIN QUERY PLAN " + sql;
		Cursor cursor = db.rawQuery(fullSql, selectionArgs);
		Log.d("EXPLAIN", sql + "; " + Arrays.toString(selectionArgs));
		while (cursor.moveToNext()) {
			int colIdx = cursor.getColumnCount() - 1;
			Log.v("EXPLAIN", cursor.getColumnName(colIdx) + ":" + cursor.getString(colIdx));
		}
		cursor.close();
	}

	/**
	 * Runs any query and logs the column names and values of its first row, using the SQL text as
	 * the log tag.
	 */
	public void singleAnswerQuery(String sql) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			StringBuilder str = new StringBuilder("");
			for (int i=0; i<cursor.getColumnCount(); i++) {
				str.append(cursor.getColumnName(i)).append(":")
						.append(cursor.getString(i)).append(", ");
			}
			Log.v(sql, str.toString());
		}
		cursor.close();
	}

	/**
	 * Every selection passes through optimizeWhere before SQLiteQueryBuilder assembles the
	 * statement. The caller owns the returned cursor and must close it.
	 */
	public Cursor queryCursor(boolean writable, boolean distinct, String table, String[] selectedColumns, String sel, String[] selArgs, String groupBy, String having, String orderBy, String limit) {
		String sql = SQLiteQueryBuilder.buildQueryString(distinct, table, selectedColumns, optimizeWhere(sel), groupBy, having, orderBy, limit);
		SQLiteDatabase db = writable ? getWritableDatabase() : getReadableDatabase();
		return db.rawQuery(sql, selArgs);
	}

    public boolean queryCursorGetNProp(String sel) {
        return queryCursorGetNProp(sel, 0);
    }

    /**
     * Groups matching cards by ItemPath and stores each path with its count in mItemPaths and
     * mItemNumbers, sorted by path. Any exception is swallowed and false is returned, and the
     * arrays may then be partly filled.
     */
    public boolean queryCursorGetNProp(String sel, int nBaseItems) {
        sel = optimizeWhere(sel);
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = queryCursor(false, false,
                    "FlashCards", new String[]{"ItemPath", "count(ItemPath)"},
                    sel, null,
                    "ItemPath", null, "ItemPath", null);
            int count = cursor.getCount();
            mItemPaths = new String[count];
            mItemNumbers = new int[count];
            String iItemPath;
            int iNumItems = 0;
            int counter = 0;
            while (cursor.moveToNext()) {
                iItemPath = cursor.getString(0);
                iNumItems = cursor.getInt(1);
                mItemPaths[counter] = iItemPath;
                mItemNumbers[counter] = iNumItems;
                counter++;
            }
            result = true;
        } catch (Exception e) {
            // A failed query is reported through the return value
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

	/**
	 * Here sel is a column expression to sum, not a condition. Only cards with DayCommmited above
	 * 0 are summed, per ItemPath, into mItemPaths and mItemNumbers.
	 */
	public void queryCursorGetSumProp(String sel) {
		Cursor cursor = null;
		try {
			cursor = queryCursor(false, false,
					"FlashCards", new String[]{"ItemPath", "sum(" + sel + ")"},
					"DayCommmited > 0", null,
					"ItemPath", null, "ItemPath", null);
			int count = cursor.getCount();
			mItemPaths = new String[count];
			mItemNumbers = new int[count];
			String iItemPath;
			int iNum;
			int i = 0;
			while (cursor.moveToNext() && (i < count)) {
				iItemPath = cursor.getString(0);
				iNum = cursor.getInt(1);
				mItemPaths[i] = iItemPath;
				mItemNumbers[i] = iNum;
				i++;
			}
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Counts cards whose CurrInt is between 1 and 19 once, then caches the number in nYoung until
	 * initDatabase resets it to -1.
	 */
	public int getnYoung() {
		if (nYoung<0){
			SQLiteDatabase database = getReadableDatabase();
			String sel = String.format("%s > 0 AND %s < %d",
					"CurrInt", "CurrInt", 20);
			String[] columns = new String[]{"count(*)"};
			Cursor cursor = database.query("FlashCards", columns, sel, null, null, null, null);
			if (cursor.moveToFirst()) {
				nYoung = cursor.getInt(0);
			} else nYoung = 0;
			cursor.close();
		}
		return nYoung;
	}

	/**
	 * The filter is used as the raw WHERE clause, without optimizeWhere, so null counts all cards.
	 */
	public int getnFilter(String filter) {
		SQLiteDatabase database = getReadableDatabase();
		int result = 0;
		String[] columns = new String[]{"count(*)"};
		Cursor cursor = database.query("FlashCards", columns, filter, null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Creates each list on first use, then writes the default themes or mappings into the database
	 * and reloads the list. The defaults are therefore present after every call.
	 */
	public void createThemesAndMappings() {
		CardTopNode topNode = _ItemListPage.sTopNode;
		if (mThemeList == null) {
			mThemeList = new TMList(mContext, this, topNode, "Themes",
					"DefaultTheme", "<!-- section -->\n");
		}
		mThemeList.writeDefaultThemesIntoDatabase();
		mThemeList.readFromDatabase();
		if (mMappingList == null) {
			mMappingList = new TMList(mContext, this, topNode, "Mappings",
					"Basic 1\u00bb2", "<reT>");
		} 
		mMappingList.writeDefaultMappingsIntoDatabase();
		mMappingList.readFromDatabase();
	}

	/**
	 * Returns the parts of the named theme. If the theme is missing or its comment is null, the
	 * DefaultTheme parts are returned, the node is switched to DefaultTheme and the node database
	 * is saved. If the theme has no parts, the node is switched but not saved. Both cases end in
	 * an exception that is only logged, so the fallback parts are still returned.
	 */
	public String[] getThemeParts(String themeName, CardNode node) {
		String[] themeParts = null;
		TMElem theme = null;
		try {
			readAllThemesFromDatabaseIfNotExist();
			theme = mThemeList.getItem(themeName);
			if ((theme == null)||(((ThemeElem)theme).comment == null)) {
				mThemeList.writeDefaultThemesIntoDatabase();
				mThemeList.readFromDatabase();
				themeParts = mThemeList.getItem("DefaultTheme").getParts();
				node.setThemeName("DefaultTheme");
				node.mTopNode.saveToNodeDatabase("getThemeParts");
				throw new Exception("Theme not found!");
			} else {
				themeParts = theme.getParts();
				if ((themeParts == null)) {
					mThemeList.writeDefaultThemesIntoDatabase();
					mThemeList.readFromDatabase();
					node.setThemeName("DefaultTheme");
					themeParts = mThemeList.getItem("DefaultTheme").getParts();
					throw new Exception("Theme has no parts!");
				}
			}
		} catch (Exception e) {
			Tools.handleException(e, "themeName: " + themeName, false);
		}
		return themeParts;
	}

	/**
	 * Loads both lists if needed, points them at this instance and replaces their stored rows with
	 * the in-memory lists.
	 */
	public void saveThemesAndMappingsIntoDatabase() {
		readAllThemesFromDatabaseIfNotExist();
		readAllMappingsFromDatabaseIfNotExist();
		mThemeList.mDatabase = this;
		mMappingList.mDatabase = this;
		mThemeList.replaceListInDatabaseWithCurrent();
		mMappingList.replaceListInDatabaseWithCurrent();
	}

	/**
	 * When the mapping is missing or reading it throws, the exception is logged and a built-in
	 * mapping is returned. It is split on <reT> into eleven parts, the last being 1»2.
	 */
	public String[] getMappingFields(String mappingName) {
		readAllMappingsFromDatabaseIfNotExist();
		mMappingList.getItem(mappingName);
		try {
			return mMappingList.getItem(mappingName).getParts();
		} catch (Exception e) {
			Tools.handleException(e, "mappingName: " + mappingName, false);
			String defaultMappingStr = "[Stack]<reT>[ParentStack]<reT>[Field1]<reT>[Field2]<reT>[Field3]<reT>[Field4]<reT>[Field5]<reT>[Field6]<br>[Field7]<br>[Field8][#Tags]<br><br><i>Tags: [Tags]</i>[/Tags]<reT>[Hint]<reT>[Extras]<reT>1\u00bb2";
    		return defaultMappingStr.split("<reT>", -1);
		}
	}

	// Loads the mappings from the database if mMappingList does not exist
	public void readAllMappingsFromDatabaseIfNotExist() {
		// Unlike createThemesAndMappings, this does not write the default mappings first.
		if (mMappingList == null) {
			mMappingList = new TMList(mContext, this, _ItemListPage.sTopNode, "Mappings",
					"Basic 1\u00bb2", "<reT>");
			mMappingList.readFromDatabase();
		}
	}

	// Loads the themes from the database if mThemeList does not exist
	public void readAllThemesFromDatabaseIfNotExist() {
		// Unlike createThemesAndMappings, this does not write the default themes first.
		if (mThemeList == null) {
			mThemeList = new TMList(mContext, this, _ItemListPage.sTopNode, "Themes",
					"DefaultTheme", "<!-- section -->\n");
			mThemeList.readFromDatabase();
		}
	}

	// Brings every mapping to exactly 10 parts, the last one holding the direction
	public void fixMappingParts() {
		readAllMappingsFromDatabaseIfNotExist();
		String[] names = mMappingList.getNames();
		boolean updateDb = false;
		for (String name : names) {
			MappingElem currMapping = (MappingElem) mMappingList.getItem(name);
			String[] mappingParts = currMapping.getParts();
			// Extra parts are dropped from the end and missing ones are padded with empty strings.
			// For example, 8 parts get two empty ones, and the empty last part is then filled from
			// genDirFromParts. Any existing mapping sets updateDb, so the lists are saved whenever
			// at least one mapping exists.
			while (mappingParts.length > 10) {
				mappingParts = Tools.removeLastString(mappingParts);
			}
			while (mappingParts.length < 10) {
				mappingParts = Tools.appendStrings(mappingParts, "");
			}
			if (mappingParts[9].equals("")) mappingParts[9] = currMapping.genDirFromParts();
			currMapping.setParts(mappingParts);
			updateDb = true;
		}
		if (updateDb) {
			saveThemesAndMappingsIntoDatabase();
		}
	}
}
