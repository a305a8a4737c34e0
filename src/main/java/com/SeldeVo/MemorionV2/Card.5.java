package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
* 
 * data object for flashcard
 * 
*/
//////////////////////////////////////////////////////////////////////

public class Card {

	public static Boolean sHasCloze;
	public static Boolean sClozeMoreContext;
	public static Boolean sClozeShowAll;
	public static Boolean sClozeFlipBack;
	public static boolean sAnchorInserted;
	public static int sClozeLabelOffset;

	public String answerHist;
	public String[] fields;

	public static void removeCardFromLinkTable(SQLiteDatabase db,
			String sCardId, String sDrillIds) {

		Cursor csrDrillLinks = db.query("Bond", new String[] { "Id",
				"BondedTo" }, "Id IN (" + sDrillIds + ")", null, null, null,
				null);

		ContentValues values = new ContentValues();

		try {
			db.beginTransaction();
			String newDrillsAttached;
			String sLinkedTo;

			while (csrDrillLinks.moveToNext()) {

				newDrillsAttached = csrDrillLinks.getString(0); // ID
				sLinkedTo = csrDrillLinks.getString(1); // BondedTo

				String[] drillsAttached = sLinkedTo.split(",");
				// Only the one entry at the returned index is removed from each row.
				int separ = Tools.findInStrings(drillsAttached, sCardId);

				if (separ >= 0) {
					drillsAttached[separ] = null;
				}
				sLinkedTo = Tools.concatStringsRemoveNulls(drillsAttached, ",");
				values.put("BondedTo", sLinkedTo);
				db.update("Bond", values, "Id = " + newDrillsAttached, null);
			}
			// If any row fails, the exception is handled here and the transaction is never marked
			// successful, so no row is changed.
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			if (csrDrillLinks != null)
				csrDrillLinks.close();
		}
	}

	public static void setColumnToValue(int itemId, String columnName, int value) {

		try {
			ContentValues values = new ContentValues();

			values.put(columnName, value);

			_ItemListPage.sDatabase.getWritableDatabase().update("FlashCards",
					values, "_id='" + String.valueOf(itemId) + "'", null);
		} catch (Exception e) {
			// Errors are logged with the column and value and are not rethrown.
			Tools.logProg("key: " + columnName + ", value: " + value);
			Tools.handleException(e);
		}
	}

	public static void setColumnToValue(int itemId, String columnName,
			String value) {

		try {
			ContentValues values = new ContentValues();

			values.put(columnName, value);

			_ItemListPage.sDatabase.getWritableDatabase().update("FlashCards",
					values, "_id='" + String.valueOf(itemId) + "'", null);
		} catch (Exception e) {
			Tools.logProg("key: " + columnName + ", value: " + value);
			Tools.handleException(e);
		}
	}

	static int getValueFromColumn(int iId, String sCol, int nDefault) {

		// Throws NumberFormatException if the stored value is not numeric.
		return Integer.parseInt(getValueFromColumn(iId, sCol,
				String.valueOf(nDefault)));
	}

	static String getValueFromColumn(int iId, String sCol, String sDefault) {

		String sData;

		Cursor cursor = _ItemListPage.sDatabase.getWritableDatabase().query(
				"FlashCards", new String[] { sCol },
				String.format("%s = '%s'", BaseColumns._ID, iId), null, null,
				null, null);
		// If no card matches, the default is returned.
		if (cursor.moveToFirst())
			sData = cursor.getString(0);
		else
			sData = sDefault;
		cursor.close();
		return sData;
	}

	public static int releaseCards(String sWhere) {
		return releaseCards(sWhere, null);
	}

	public static int releaseCards(String sWhere,
			AsyncTaskEx<Context, Integer, String> progressTask) {

		// Columns removed from this template keep their stored values. All other columns are reset
		// to a new card's defaults or to the values put below.
		ContentValues values = new Card("temp").getValues(2);
		values.remove(BaseColumns._ID);
		values.remove("Node");
		values.remove("Parent");
		values.remove("Level1");
		values.remove("ItemPath");
		values.remove("DayCreated");
		values.remove("AnswerHist");
		values.remove("RandomList");
		values.remove("RandomDrill");
		values.remove("PeerId");
		values.remove("Selected");
		values.remove("IsNode");
		values.remove("UniqueId");
		values.remove("UpdateInfo");
		values.remove("GameScore");
		values.remove("GameScore");
		values.remove("AnswerMode");
		values.remove("LearningLevel");
		values.remove("BondId");
		values.remove("CardFlags");
		values.remove("DayChanged");
		values.remove("Tags");
		values.put("PrevInt", -1);
		values.put("PrevDiff", -1);
		values.put("Recalls", 0);
		values.put("Lapses", 0);
		values.put("InDrill", 0);
		values.put("CurrDiff", -1);
		values.put("DayCommmited", -1);
		values.put("DayLastReview", -1);
		values.put("DayNextReview", -1);
		values.put("CurrInt", -1);
		values.put("LastGrade", -1);

		String sRandom;
		// Cursor for traversing through all Items to update their list
		String[] asRandom = { BaseColumns._ID, "RandomList" };
		final String WHERE_CLAUSE = "%s AND (%s > 0 OR %s != 0)";
		// For example, "Parent=5" becomes "Parent=5 AND (DayCommmited > 0 OR InDrill != 0)", so
		// only committed or drilled cards are released.
		sWhere = String.format(WHERE_CLAUSE, sWhere, "DayCommmited", "InDrill");
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();
		Cursor csrItems = db.query("FlashCards", asRandom, sWhere, null, null,
				null, null);

		int counter = 0;
		int count = csrItems.getCount();

		db.beginTransaction();
		try {
			while (csrItems.moveToNext()) {

				sRandom = csrItems.getString(0);
				// move the list value past the old one by 2^28
				// plus a random offset in [0, 2^28]
				long lNewRandList = 0;

				// For example, an old value of 1000 becomes something from 268436456 to 536871912.
				lNewRandList = csrItems.getInt(1) + 268435456
						+ Math.round(Math.random() * 2.68435456E08);
				values.put("RandomList", lNewRandList);

				db.update("FlashCards", values, "_id = '" + sRandom + "'", null);

				// Publishes on the first row and then every fifth, capped at 99 percent. With no
				// rows the loop never runs, so count is never a divisor of zero.
				if ((counter++ % 5) == 0) {
					if (progressTask != null) {
						progressTask.doPublishProgress(99 * counter / count);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			csrItems.close();
		}
		// This is the number of matching rows, not of rows that changed.
		return count;
	}

	public static int setRandom(String sWhere, boolean isList,
			AsyncTaskEx<Context, Integer, String> progressTask) {

		ContentValues values = new ContentValues();

		// Cursor for traversing through all Items to update their list
		String[] asRandom = { BaseColumns._ID, "InDrill", "Level1" };
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();
		Cursor csrItems = db.query("FlashCards", asRandom, sWhere, null, null,
				null, null);

		int counter = 0;
		int count = csrItems.getCount();

		db.beginTransaction();
		try {
			while (csrItems.moveToNext()) {

				String sCardId = csrItems.getString(0);
				if (isList) {
					// The value is in the range 0 to 2^28.
					values.put("RandomList",
							(int) Math.round(Math.random() * 2.68435456E08));
				} else {
					// A missing Level1 index or an unknown header falls back to group 0.
					Integer iLevel1 = 0;
					if (_ItemListPage.sLevel1Index != null) {
						iLevel1 = _ItemListPage.sLevel1Index.get(csrItems
								.getString(2));
						if (iLevel1 == null) {
							iLevel1 = 0;
						}
					}

					// make drill random and grouped by outlines with same
					// header
					int iDrillByLevel1 = ((csrItems.getInt(1) >> 3) & 7);

					int iGroupValue;
					// Study order 0 puts the Level1 index above the drill bits; any other order
					// puts the drill bits first. Only the low byte of the index is used.
					if (Settings.sStudyOrder == 0) {
						iGroupValue = ((iLevel1 & 0xFF) * 8) + iDrillByLevel1;

					} else {
						iGroupValue = (iDrillByLevel1 << 8) + (iLevel1 & 0xFF);
					}
					// The top 18 bits hold a random value from 0 to 2^18-1, so ordering by
					// RandomDrill keeps each group together and shuffles within it. For example,
					// level index 3, drill bits 2 and study order 0 give group 26, so the value is
					// 6815744 plus r with r below 262144.
					values.put(
							"RandomDrill",
							(iGroupValue << 18)
									+ ((int) Math.floor(Math.random() * 2.68435456E08) >> 10));
				}

				db.update("FlashCards", values, "_id = '" + sCardId + "'", null);

				if ((counter++ % 5) == 0) {
					if (progressTask != null) {
						progressTask.doPublishProgress(99 * counter / count);
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			// A failure to end the transaction is logged with the filter and mode, and the cursor
			// is still closed.
			try {
				db.endTransaction();
			} catch (Exception e) {
				Tools.handleException(e, "filter: " + sWhere + ", forList: "
						+ isList, false);
			}
			csrItems.close();
		}
		return count;
	}

	// get the grades out of score string

	public int[] getGrades() {

		// entries are separated by ';', the grade letter starts each entry

		String[] aList = answerHist.split(";", -1); // keep empty

		int[] aResults = new int[aList.length];
		for (int i = 0; i < aList.length; i++) {
			String sSet = aList[i];
			String[] aRow = sSet.split("/", -1);
			aResults[i] = (aRow[0].charAt(0) - 'A');
		}
		return aResults;
	}

	/**
	 * @param level
	 *            cloze level to look for
	 */
	public boolean checkIfClozeCard(int level) {

		return isClozeCard(fields[0], fields[1], level);
	}

	public boolean checkIfClozeCard(boolean front, boolean isPromptField) {
		return checkIfClozeCard(front, isPromptField, false, 1);
	}

	/**
	 * 
	 * @param front
	 *            front side uses cloze level 0, back side level 1
	 * @param isPromptField
	 *            resets the cached cloze state
	 * @param flipback
	 *            passed on as the more-context flag
	 */
	public boolean checkIfClozeCard(boolean front, boolean isPromptField,
			boolean flipback, int addContext) {

		// Unlike isClozeCardWithReset, this leaves sAnchorInserted and sClozeLabelOffset as they
		// are.
		if (isPromptField) {
			sHasCloze = null;
			sClozeMoreContext = sClozeShowAll = sClozeFlipBack = false;
		}

		int getClozeLevel = 0;
		if (front) {
			getClozeLevel = 0;
		} else {
			getClozeLevel = 1;
		}
		return isClozeCard(fields[0], fields[1], getClozeLevel, flipback,
				addContext);
	}

	/**
	 * @param level
	 *            cloze level to look for, after resetting the cached cloze
	 *            state
	 */
	public static boolean isClozeCardWithReset(String sPrompt, String sAnswer,
			int level) {

		sHasCloze = null;
		sClozeMoreContext = sClozeShowAll = sClozeFlipBack = false;
		sAnchorInserted = false;
		sClozeLabelOffset = 0;
		return isClozeCard(sPrompt, sAnswer, level, false, 1);
	}

	/**
	 * 
	 * @param sPrompt
	 *            text of prompt
	 * @param sAnswer
	 *            text of answer
	 * @param level
	 *            cloze level to look for
	 */
	public static boolean isClozeCard(String sPrompt, String sAnswer, int level) {

		return isClozeCard(sPrompt, sAnswer, level, false, 1);
	}

	/**
	 * 
	 * @param sPrompt
	 *            text of prompt
	 * @param sAnswer
	 *            text of answer
	 * @param level
	 *            cloze level to look for
	 */
	public static boolean isClozeCard(final String sPrompt,
			final String sAnswer, final int level, boolean moreContext,
			int addContext) {

		return isClozeCard(sPrompt, sAnswer, level, moreContext, addContext, "");
	}

}
