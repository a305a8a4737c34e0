package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Top node of the card tree. It runs table-wide batch operations on FlashCards, each inside one
 * transaction with optional progress reporting.
 */
public class CardTopNode extends CardNode
	{
	public static String sTransactionResult = "";
	public boolean transactionFinished;
	
	/**
	 * Returns the number of cards suspended or released. bRelease selects release.
	 */
	public int suspendWhere(CardNode rootNode, String sqlFilter, boolean bRelease, boolean bIncludeFamilies, int nLearningMask, AsyncTaskEx<Context,Integer,String> asyncTask)
		{
		int nResult = 0;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
	// A new map is made for each call, so entries from an earlier run are not carried over.
	Card.sLinkedFamilyCardsMap = new HashMap<>();
		ContentValues cValues = new ContentValues();
		String sWhere;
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
				// Progress is published on every tenth row, starting with the first.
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
	if (nLearningLevel == -1)
		{
		// level inherited from the node
		nLearningLevel = getNode(cursor.getString(4).split("/")).getLearningLevel();
		}
	// With mask 0 nothing is excluded here, so every row with level 0 or -1 is counted, whatever
	// level its node has.
	if ((nLearningLevel & nLearningMask) == 0 && (nLearningMask > 0))
		{
		//exclude
		continue;
		}
	}
			// -3 - x is its own inverse, so the same two lines both suspend and release. For
			// example, 10 becomes -13 and -13 becomes 10, and -1 becomes -2 and -2 becomes -1.
			// Suspending only picks DayCommmited >= -1, which always maps to values below -1, and
			// release picks exactly those.
			cValues.put("DayCommmited", -3 - nDayCommitedOld);
			cValues.put("DayNextReview", -3 - nDayNextReviewOld);
			dbDB.update("FlashCards", cValues, "_id = '" + sId + "'", null);
			// Counts only rows that were updated. Rows skipped by the mask are not included.
			nResult++;
			}
			dbDB.setTransactionSuccessful();
			// Set only when the commit is marked. Nothing in this class resets it.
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
	// This runs whether or not the transaction committed.
	rootNode.invalidateNumbers(256, -2);
		return nResult;
		}

	public int releaseSelection(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter)
		{
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);

		int nCount = releaseWhere(sWhere);
		selection.invalidateNumbers(256, -2, nMode, sqlFilter);
		selection.invalidateNumbers(256, -2, nMode, sqlFilter);

		calcAwards(null);

		return nCount;
		}
	
	public int releaseWhere (String sWhereRelease)
		{
		// -1 is returned only if a failure happens before the row count is taken.
		int nResult = -1;
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		// Only cards that are in a drill or have a committed day above 0 are reset.
		String sWhere = sWhereRelease + " AND (InDrill != 0 OR DayCommmited > 0)";
		dbDB.beginTransaction();
		Cursor cursor = null;
		try
			{
			// Starts from a fresh card's values and strips the identity, content and bookkeeping
			// columns, so the update rewrites only the scheduling columns set below.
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

	public int invertSelectionWhere (String sWhere, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		SQLiteDatabase dbDB = mDatabase.getWritableDatabase();
		Cursor cursor = dbDB.query("FlashCards",  new String[] {"_id", "Selected"}, sWhere, null, null, null, null, null);
		ContentValues cValues = new ContentValues();
		// Returns the matched count, even when the updates are rolled back.
		int nResult = cursor.getCount(), nNewCounter = 0;
		if (asyncTask != null)
			asyncTask.setProgressRange(nResult);
		dbDB.beginTransaction();
		try {while (cursor.moveToNext())
			{
			int nId = cursor.getInt(0);
			// This flips 0 and 1.
			cValues.put("Selected", 1 - cursor.getInt(1));
			dbDB.update("FlashCards", cValues, "_id = '" + nId + "'", null);
			if (nNewCounter++ % 10 == 0)
				if (asyncTask!= null)
					asyncTask.doPublishProgress(nNewCounter);
			}
			dbDB.setTransactionSuccessful();
			transactionFinished = true;
			}
		catch(SQLException se)
			{
			// Only SQL errors are caught here. The message is appended to a static string that
			// keeps growing across calls and instances.
			sTransactionResult += "SQL Error: " + se.getMessage() + "\n";
			}
		finally
			{
			dbDB.endTransaction();
			if (cursor != null) cursor.close();
			}
		return nResult;
		} // invertSelectionWhere ()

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

	public int getnAllSelectedCards()
		{
		int nResult = 0;
		SQLiteDatabase dbDB = mDatabase.getReadableDatabase();
		// Counts selected cards in the whole table, not only in one selection.
		Cursor cResult = dbDB.query("FlashCards", new String[] {"count(*)"}, "Selected = 1", null, null, null, null);
		if (cResult.moveToFirst())
			{
			nResult = cResult.getInt(0);
			}
		cResult.close();
		return nResult;
		} // getnAllSelectedCards()
	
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
		// Drops the leading comma. Ids 3 and 7 give "3,7", and no rows give "".
		sResult = sResult.length() > 0 ? sResult.substring(1) : "";
		return sResult;
		} // getIdxWhere()
	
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
			// The field range is half-open. A value n >= 0 searches only from nFirstField up to
			// field n, and a negative value searches fields up to 7.
			if (nLastFieldReplace >= 0) // only this field
				nLastField = nLastFieldReplace + 1;
			else // all fields
				{
				nLastFieldReplace = 0;
				nLastField = 8;
				}
			// The first moveToNext lands on 0-based row nFirstIdx. With nFirstIdx 0 the cursor
			// sits before the first row and starts at row 0. With nFirstIdx 3 it starts at the
			// fourth row.
			cursor.moveToPosition(nFirstIdx-1); //SQL position begins at 0, UI at 1
			String[] sOrigCardFields;
			Pattern pattern = Tools.getPatternForSearch(sSearchText, nWhere, bCaseSensitive);
			if (pattern == null) {
				//invalid pattern: nothing to replace
				}
			else
				{
				// replaceAll recompiles from this string, so the replacement uses the same
				// expression text the matcher tested. In sReplaceText, $ and \ are special, as in
				// any Java replacement string.
				sSearchText = pattern.pattern();
		while (cursor.moveToNext()) {
			bChanged = false;
			card.readCard(mDatabase, cursor.getInt(0));
			// Holds the values from before the edit, so setModFlag can compare them with the
			// edited fields.
			sOrigCardFields = card.fields.clone();
			for (int j = nFirstField; j < nLastField; j++) {
				sField = card.fields[j];
				if (pattern.matcher(sField).find()) {
				bChanged = true;
				// This counts changed fields, not cards, so one card can add several.
				nCountChanged++;
				sField = sField.replaceAll(sSearchText, sReplaceText);
				card.fields[j] = sField;
			}
			}
			if (bChanged)
				{
				card.updateInfo = Card.setModFlag(card.updateInfo, sOrigCardFields);
				// Rewrites through the same database object, so the change belongs to the open
				// transaction.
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
      	   	   // bChecks needs at least 8 entries. Only checked fields are searched.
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
            // Only the first card starts at nFirstField. Later cards start at field 0.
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

	public String addToSearch(CardNode selection, String sFilter, String[] sSearchResults, int nOption, boolean bAllFields) {
		int j;
		// -3 matches the text as a prefix and -2 anywhere in the field. Any other option uses
		// sFilter as a LIKE pattern as given.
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
    			// This keeps one argument per placeholder: 2 for Field1 and Field2, plus 6 when
    			// all fields are searched.
    			sArgs = Tools.appendStrings(sArgs, new String[]{sFilter});
    			} // loop over fields 3 to 8
		sFilter = sb.toString();
		if (selection != this) // get full path
			{
			sb = new StringBuilder("");
			sb.append(selection.getSqlFullNameLoose());
			sb.append(" AND ");
			// The parentheses keep the OR chain of field tests under the path condition, because
			// AND binds tighter than OR.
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
		// Each new id is preceded by a comma, for example ",12,15". The result is empty when
		// nothing new is found.
		sResult = sb.toString();
		return sResult;
		} // addToSearch()

	public int[] addFamilyAndLinks(CardNode selection, int nMode, boolean bIncludeFamilies, String sqlFilter, boolean bIncludePeers, boolean bIncludeLinks, boolean bIncludePeersXxx, AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		String sWhere = selection.genWhere(nMode, bIncludeFamilies, sqlFilter);
		String sFields[] = {"_id", "PeerId", "ItemPath", "UniqueId", "BondId"};
		SQLiteDatabase dbDB = mDatabase.getReadableDatabase();
		Cursor cursor = dbDB.query("FlashCards", sFields, sWhere, null, null, null, null, null);
		int nCount = 0;
		// asyncTask is used here without a null check, so callers must pass one.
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
						nNewIdx = card.searchPeers(null, true, false);
						}
					catch (Throwable e)
						{
						Tools.handleException(e);
						}
					if (nNewIdx.length > 0)
						{
						// Each value from searchPeers is integer-divided by 4 before it is
						// collected. For example, 41 becomes 10.
						for (int i=0; i < nNewIdx.length; i++) nNewIdx[i] /= 4;
						nResultIdx = Tools.appendInts(nResultIdx, nNewIdx);
					}
					}	//end peers
				if (bIncludeLinks)
					{
					long lUniqueId = cursor.getLong(3);
					String sBondId = cursor.getString(4);
					// Links are looked up only for cards that have a bond id.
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


	}
