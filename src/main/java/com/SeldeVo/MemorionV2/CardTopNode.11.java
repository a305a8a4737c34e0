package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Root of the card tree: caches path-to-node lookups and runs link and bond operations over the
 * FlashCards rows that genWhere selects.
 */
public class CardTopNode extends CardNode {

	/**
	 * Set true after each successful transaction in this class and never reset here.
	 */
	public boolean transactionFinished;
	public HashMap<String, CardNode> mNodeMap;
	String[] endings;
	Pattern[] PATTERN_ITEM_PATH;
	
	// replace links with their words, taken from the word»link lines of the Field8 column
	public int revertToLinks(CardNode node, int itemHeapId, boolean useOrigTable, String itemPath, AsyncTaskEx<android.content.Context,Integer,String> asyncTask) {
		// Counts replacements, not changed rows.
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
		// With the ten queried columns this is index 8, Field8; Field1..Field7 are 1..7, _id is 0
		// and ItemPath is 9.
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
					// Only the leading word»link lines count: parsing stops at the first line that
					// does not split into exactly two parts, or after ten pairs.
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
					// lowercased text, space included, is what gets written back.
					String field = cursor.getString(n).toLowerCase() + ' '; // revert one by one in Field1..Field7
					for (int m = 0; m < endings.length; m++) {
						for (int start = 0; start >= 0;) {
							start = field.indexOf(endings[m], start);
							if (start >= 0) {
								int begin = field.lastIndexOf(" ", start);
								// The word runs from after the previous space to the ending minus
								// its last character; for "i walked " and ending "ed " this is
								// "walked".
								String ending = field.substring(begin + 1, start + endings[m].length() - 1);
								// see if it matches a "link" word
									int n2 = Tools.findInStrings(links, ending, numLinks);
									if (n2 >= 0) {
										field = field.replace(ending, words[n2]);
										initialValues.put(names[n], field);
										// Moves start by the length change so the search resumes
										// after the inserted word.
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
			// Without setTransactionSuccessful this rolls back all updates, but the count reached
			// so far is still returned.
			db.endTransaction();
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

	//-------------------------------------------------------------------------
	
	public String[] getAllSubNodePaths() {
		StringBuilder arrNames = new StringBuilder();
        getAllSubNodePaths(arrNames);
        // An empty tree gives one empty string, not an empty array.
        return arrNames.toString().split("\n");
	}

	public CardNode getNodeFast(String itemPath, int itemHeapId) {
		CardNode retNode = null;
		try {
			int firstSlash = itemPath.indexOf('/', 9);
			if (itemPath.equals("Database"))
				retNode = this;
			else {
				// itemHeapId is 1-based; the path is reduced to the pattern's first capture group.
				// Any exception is reported and null returned.
				String subPath = PATTERN_ITEM_PATH[itemHeapId-1].matcher(itemPath).replaceAll("$1");
				retNode = mTopNode.getNodeFastSub(subPath);
			}
		} catch (Exception e) {
			Tools.handleException(e, "itemPath: " + itemPath, false);
		}
		return retNode;
	}
	
	public CardNode getNodeFast(String itemPath) {
		CardNode retNode = null;
		try {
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
						// Keeps at most three levels below "Database/": "Database/A/B/C/D" is
						// looked up as "A/B/C".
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
		CardNode retNode = mNodeMap.get(itemPath);
		if (retNode == null) {
			// Keys here lack the "Database/" prefix, while getNodeFastDb keys by the full path;
			// both share mNodeMap.
			retNode = getNode(("Database/" + itemPath).split("/"));
			mNodeMap.put(itemPath, retNode);
		}
		return retNode;
	}

	public CardNode getNodeFastDb(String itemPath) {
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
		CardNode di = null;
		String strRR = _ItemListPage.sReplaceLists.get(di.getLanguage2());
		if (strRR == null)
			strRR = "a>;e>;i>;o>;u>;á>;é>;í>;ó>;ú>;à>;è>;ì>;ò>;ù>;ä>;ö>;ü>;";
		// Entries are from>to pairs separated by semicolons, applied in list order.
		rr = strRR.split(";");
		
		String s = "Text to be indexed";
		for (String t : rr) {
			String[] rk = t.split(">");
			s = s.replace(rk[0], rk[1]);
		}
	}
	//-----------------------------------------------------------------------------
	
	public int addLinks(android.content.Context context, int itemHeapId, boolean useOrigTable, String itemPath, String type, long familyId) 
	{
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
		// No matching cards returns 0 before any Bond row is created; otherwise the number of
		// matched cards is returned even if the transaction fails.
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
			// familyId 0 creates a new Bond row with a random id; otherwise the existing BondedTo
			// list is read, the last matching row winning.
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
				// BondId is comma-separated: "" becomes "<familyId>", "45" becomes
				// "45,<familyId>".
				if (bondId.length() > 0) 
					bondId += ",";
				cv2.put("BondId", bondId + familyId);
				db.update("FlashCards", cv2, "_id = " + cursor.getInt(0), null);
				
				bondedTo.append(",");
				bondedTo.append(cursor.getLong(2));
				
				String uniqueId = cursor.getString(2);
				// UniqueIds already in the family are not added twice.
				if (!Tools.contains(bondedToArr, uniqueId))
					bondedToArr = Tools.appendStrings(bondedToArr, uniqueId);
			}
			// Dropping Id and Type leaves BondedTo as the only column the final update sets.
			cv.remove("Id");
			cv.remove("Type");
			cv.put("BondedTo", bondedTo.substring(1));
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
		// No matching cards means no common link.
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
			// A bond is common when its count equals the card count, i.e. every card carries a
			// bond id the first card has; cards "7,9", "9", "9,4" give 9 a count of 3.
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
			
			// Stays null when no parent or bond id was found; after an exception whatever was
			// built is returned.
			if (uniqueIds.length() > 0) {
				String[] linkIds = uniqueIds.substring(1).toString().split(",");
				String[] bondTypesArr = bondTypes.substring(1).toString().split(","); 
				// More than five parents adds a summary entry at index 0 and shifts the rest by
				// one.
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
						// The image covers the id digits inserted before the color box.
						Assemblage.setSpan(new ImageSpan(context, R.drawable.ic_button_friends), 0, linkIds[n].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						Assemblage.append(": ").append("Family bonds");		
					}
					else {
						Assemblage.append("\u00A0").append(bondTypesArr[n]).append("\u00A0");
						// Masking with 0x7F7F7F and subtracting 0xDFDFE0 gives an opaque color
						// with each channel in 0x20..0x9F: id bits 0 give 0xFF202020, all set give
						// 0xFF9F9F9F, so the white text sits on a mid-to-dark background.
						int color = (int)(Long.parseLong(linkIds[n]) & 0x7F7F7F) - 0xDFDFE0;
						Assemblage.setSpan(new BackgroundColorSpan(color), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Assemblage.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						Assemblage.insert(0, " ").insert(0, linkIds[n]);
						Assemblage.setSpan(new ImageSpan(context, R.drawable.ic_button_bond_general), 0, linkIds[n].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
						for (String linkType : linkTypes) {
							String[] parts = linkType.split(":");
							// Each setting line is "prefix:description"; every prefix that starts
							// the type appends its description, with parentheses turned into bold,
							// large text.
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

	//-----------------------------------------------------------------------------
   
}
