package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.util.HashMap;
import java.util.Locale;

/**
 * Bulk operations on the FlashCards table. Each takes groups of card ids, with groups joined by
 * "_" and ids within a group joined by ",".
 */
public class CardTopNode extends CardNode {

	// =================================================================================================================
	// **************** C l a s s V a r i a b l e s ***************************************************************************
	
	public  static String sTransactionResult = "";
	
	/**
	 * Maps a card id to its level. The level filter in selectFilter needs an entry for every id it
	 * looks up.
	 */
	public static HashMap<Integer,Integer> sIdxLevelMap  = null;

	
	/**
	 * Set only when a transaction commits. No method here resets it to false.
	 */
	public boolean transactionFinished;
	
	// =================================================================================================================

	/**
	 * Selects the cards of the given groups (separated by "_") that pass the repetition, level or path filter.
	 * If the filter is restrictive, the cards that do not pass it are unselected.
	 */
	public int selectFilter(final String itemIds, final int filterIdx, final int orderIdx, final String fixedPath,
		final boolean includeSubfolders, boolean[] levelFilter, boolean[] repetitionsFilter, boolean filterIsRestrositive, AsyncTaskEx<Context, Integer, String> task) {
		
		int 						totalResult = 0;
		SQLiteDatabase 				db			= mDatabase.getWritableDatabase();
		Cursor 						cursor 		= null;
		String						order		= null;
		StringBuilder 				selectIdx 	= null; 
		StringBuilder 				unselectIdx = null; 
		
		boolean selectWhenFound = true;
		boolean unselectWhenNotFound = false;
		
		// Example: "3,4_9" gives the groups "3,4" and "9".
		String[] itemIndices = itemIds.split("_");
		
		if(filterIdx >= 0) {
			// A non-negative filterIdx narrows the work to that one group and must be below the
			// group count.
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

           		// A repetitions filter takes precedence over a level filter. Both decide per group
           		// without querying the table.
           		if( repetitionsFilter != null) {

           			String[] itemIdsArray = idxStr.split(",");
           			// The number of cards in the group. Slots 0 to 3 match 2 to 5 cards, slot 4
           			// matches more than 5, and slot 5 matches any size. A single-card group passes
           			// only through slot 5.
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

           			// A group whose cards have mixed levels gets -1 and never passes. A shared
           			// level must also be a valid index into levelFilter.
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
           		// In restrictive mode only cards that are already selected are looked at, so
           		// unselected cards are left as they are.
           		if(filterIsRestrositive) {
           			where.append(" AND ");
           			where.append("Selected");
           			where.append(" = 1");
           		}
           		        	
               	if (fixedPath != null) {
               		order = "CASE "
               					+ " WHEN " + "ItemPath" + " GLOB '"
               					+ fixedPath.replace("'", "''")
               					+ wildCard 
               					+ "' THEN 0 ELSE 1 END";
               	}
               	else {
               		// Orders 2 to 5 only consider cards with DayCommmited above 0. Any other index
               		// leaves the rows unordered.
               		switch(orderIdx) {
               		case 0:
               			order = "DayCreated" + " ASC" ;
               			break;
               		case 1:
               			order = "DayCreated" + " DESC" ;
               			break;
               		case 2:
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
				
				// Without a fixed path, only the first row in the chosen order is selected. With a
				// fixed path, the counter is reset after each hit, so every row on the path is
				// selected. The CASE ordering puts those rows first.
				int selectedTopIdx = 0;
				while (cursor.moveToNext()) {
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
				// The cursor is closed on each pass. The finally block closes it only if an
				// exception left it open.
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			
				if(task != null) {	                	
					task.doPublishProgress(i+1);
	           	}
				
           	}
           	
           	ContentValues cv = new ContentValues();

			// Each id was appended with a leading comma, and substring(1) drops the first one.
			if(selectIdx.length() > 0) {
				cv.put("Selected", selectWhenFound ? 1 : 0);
				totalResult = db.update( "FlashCards", cv, 
						"_id" +  " IN (" + selectIdx.substring(1) + ")", null);
			}
			
			if (unselectIdx.length() > 0) {
				cv.put("Selected", unselectWhenNotFound ? 1 : 0);
				totalResult = db.update( "FlashCards", cv, 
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
           		
				// Only groups without a common link get one. The result counts those groups.
				if(!hasCommonLink(where.toString())) {
					addLinks(where.toString(), "s", 0L);
					totalResult++;
				}
			
				// Progress is published only for every tenth group.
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
		
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();
		
		// Ordering by the field puts equal values next to each other, so one pass can group them.
		Cursor cursor = db.query( "FlashCards", 
				new String[]{ "_id", fieldName },
				whereForDataCollection, 
				null, null, null, fieldName, null
				);
		
		// These placeholders keep the first row from counting as a repeat.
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
	    		// A null field value throws here. That exception is not an SQLException, so it
	    		// escapes the catch, and the transaction ends without commit.
	    		String currentQuestion 	= cursor.getString(1).toLowerCase(Locale.getDefault());
	    		
	    		// A new value only prepares a fresh PeerId, so a card whose value is unique stays
	    		// unchanged. Example: for a, a, a, b, the first repeat writes rows 1 and 2, the
	    		// second repeat writes row 3, b writes nothing, and total is 1.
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
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();
		
		ContentValues  values	= new ContentValues();
		// With no groups, the single empty entry drops the id condition, so all selected cards get
		// one id.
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
			
				// Each group gets its own fresh PeerId.
				long hash36	= Card.genRandomId("");
				values.put("PeerId", hash36);
				retVal = db.update(  "FlashCards", values, where.toString(), null);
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
		
		SQLiteDatabase 		db			= mDatabase.getWritableDatabase();

		boolean deleteNodes = currSelectedIdxs != null;
		
		String selectedNodeIDX = "";

		if(deleteNodes) {
			// The "-1," prefix and ",-1" suffix are three characters each. They are stripped again
			// at the end of the method.
			selectedNodeIDX =  "-1," + currSelectedIdxs.toString() + ",-1" ; 
		}
		
		String allItemIdsStr = path.toString();
		String[] allItemIds = allItemIdsStr.split("_");
		
		String allNodeIDX = "-1," + allItemIdsStr + ",-1" ;
		
		// A single group is queried without the wrapper. The full path turns "_" into "," so all
		// groups form one IN list.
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
     		
    		// The rows are read before the delete or update, so the same WHERE clause still
    		// matches them.
    		cursor = db.query("FlashCards", 
					new String[]{ "_id" },
			        where.toString(),
					null, null, 
					null, null, null);

    		
    		// The count of matched rows is what the method returns.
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
			// Anything longer than "-1,-1" still holds an id. Example: "-1,5,7,-1" becomes "5,7".
			if(selectedNodeIDX.length() > 6) {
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

}
