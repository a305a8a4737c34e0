/*
 * Holds one row of the Bond table (id, mode, type and target) and moves it between three forms: a
 * separator-joined text line, the current row of a database cursor, and ContentValues for an
 * update. Static helpers query, count or rename link types across the whole table. Both
 * constructors copy the database and top node from static fields of _ItemListPage, so those must
 * be set before any instance is built.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class CardLink {

	public static final String LINK_MODE_DEFAULT = "O";

	private static final String TAG = "CardBond";

	final int CARD_LINK_VERSION = 2;

	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	public String name = "";
	public long linkId = 0;
	public String linkMode = LINK_MODE_DEFAULT;
	public String linkType;
	public String linkedTo;

	public CardLink(long linkId, String linkMode, String linkType, String linkedTo) {
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
		name = "";
		this.linkId = linkId;
		this.linkMode = linkMode;
		this.linkType = linkType;
		this.linkedTo = linkedTo;
	}

	public CardLink(String name) {
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
		this.name = name;
		linkId = 0;
		linkType = "";
		linkedTo = "";
	}

	/**
	 * Fields go out as name, format version, mode, "id"+linkId, type, "to"+linkedTo; for example,
	 * with separator "\t", id 5, type "syn" and target "12" the line is
	 * "name\t2\tO\tid5\tsyn\tto12". analyseSavedString strips the "id" and "to" prefixes again
	 * with substring(2).
	 */
	public String generateSaveString(String Separator) {
		return new StringBuilder(name)
		.append(Separator).append(Integer.toString(CARD_LINK_VERSION))
		.append(Separator).append(linkMode)
		.append(Separator).append("id").append(linkId)
		.append(Separator).append(linkType)
		.append(Separator).append("to").append(linkedTo)
		.toString();
	}

	/**
	 * Column titles follow the same order as generateSaveString.
	 */
	public String generateHeaderString(String Separator) {
		return "name"+Separator+"bondVersion"+Separator+"linkMode"+Separator+"linkId"+Separator+"linkType"+Separator+"linkedTo";
	}

	public void analyseSavedString(String line, String cellSeparator) {
		try {
			String[] parts = TextUtils.split(line, cellSeparator);
			int ver = Integer.parseInt(parts[1]);
			// The mode is reset first so that version 1 lines, which carry no mode, end up with
			// the default.
			linkMode = LINK_MODE_DEFAULT;
			switch (ver) {
			// Case 2 falls through into case 1, and the column indexes are then chosen by version:
			// id, type and target sit at 2, 3, 4 in version 1 and at 3, 4, 5 in version 2. Any
			// other version changes only linkMode.
			case 2:
				linkMode = parts[2];
			case 1: // version 1 lines have no link mode column
				linkId = Long.parseLong(parts[ver == 1 ? 2 : 3].substring(2));
				linkType = parts[ver == 1 ? 3 : 4];
				linkedTo = parts[ver == 1 ? 4 : 5].substring(2);
			}
			
		} catch (NumberFormatException e) {
			Tools.logProg(line.replace("\t","|t_").replace("\n","|n_"));
			Integer.parseInt("abc");
			line.substring(1);
		} catch (Exception e) {
			Tools.logProg(line.replace("\t","|t_").replace("\n","|n_"));
			((String)null).substring(1);
		}
	}

	public boolean readCardLink(CardDatabase DataB, long CardId)
	{
		// moveToFirst places the cursor on the first matching row before readLink checks its
		// position.
		Cursor cursor = DataB.queryCursor(false, false, "Bond", Constants.LINK_COLUMNS, "Id = '"+CardId+"'", null, null, null, null, null);
		cursor.moveToFirst();
		boolean result = readLink(cursor, cursor.getCount());
		cursor.close();
		return result;
	}

	/**
	 * Fills the fields from the cursor's current row, reading columns 0 to 3 as id, mode, type and
	 * target. It returns false once the position is not below count, so an empty result leaves the
	 * fields untouched.
	 */
	public boolean readLink(Cursor cursor, int count)
	{
		if (cursor.getPosition() < count)
		{
			linkId = cursor.getLong(0);
			linkMode = cursor.getString(1);
			linkType = cursor.getString(2);
			linkedTo = cursor.getString(3);
			return true;
		}
		else
			return false;
	}

	public void rewriteLink(SQLiteDatabase DataB) {
		// Updates the row whose Id equals linkId with all four values from getAllValues.
		DataB.update("Bond", getAllValues(), "Id= '"+String.valueOf(linkId)+"'", null);
	}

	public ContentValues getAllValues() {
		ContentValues Vals = new ContentValues();
		Vals.put("Id", linkId);
		Vals.put("Mode", linkMode);
		Vals.put("Type", linkType);
		Vals.put("BondedTo", linkedTo);
		return Vals;
	}

	public static String[] getAllLinkTypes(CardDatabase Db) {
		// Distinct Type values in ascending order are joined with commas and then split again. The
		// result is null when the table has no rows.
		Cursor cursor = Db.queryCursor(false, true, "Bond", new String[]{"Type"}, null, null, null, null, "Type ASC", null);
		StringBuilder allNames = new StringBuilder();
		while (cursor.moveToNext()) {
			allNames.append(",").append(cursor.getString(0));
		}
		cursor.close();
		return allNames.length()>0?allNames.substring(1).split(","):null;
	}
	
	public static String getCommonType(CardDatabase Db, String[] Ids, String allTypes[]) {
		// the type of the first id that is listed in allTypes is returned
		int posType = -1;
		// Scans Ids for the first entry that findInStrings locates in allTypes. After the loop,
		// idIndex points at that entry.
		int idIndex = 0;
		while (idIndex < Ids.length) {
			posType = Tools.findInStrings(allTypes, Ids[idIndex]);
			if (posType >= 0)
				break;
			idIndex++;
		}
		// No id matched, so there is no type to look up.
		if (posType < 0)
			return "";
		String type = "";
		Cursor cursor = null;
		try {
			// Reads the stored Type of the matched id. Any exception goes to handleException, and
			// the empty string is returned.
			cursor = Db.queryCursor(false, true, "Bond", new String[]{"Type"}, "Id = ?", new String[]{Ids[idIndex]}, null, null, null, null);
            if (cursor.moveToNext()) {
            	type = cursor.getString(0);
            }
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor!=null) cursor.close();
		}
        return type;
	}

	public static int countLinkType(CardDatabase Db, String linkType) {
		Cursor cursor = Db.queryCursor(false, false, "Bond", new String[]{"count(*)"}, "Type = ?",
				new String[] { linkType }, null, null, null, null);
		// Returns 0 when no row is returned.
		int result = cursor.moveToFirst()?cursor.getInt(0):0;
		cursor.close();
		return result;
	}

	public static int renameLinkType(CardDatabase Db, String linkTypeSource, String linkTypeTarget) {
		ContentValues linkValues = new ContentValues();
		linkValues.put("Type", linkTypeTarget);
		// Returns the number of rows whose type changed.
		return Db.getWritableDatabase().update("Bond", linkValues, "Type = ?", new String[]{linkTypeSource});
	}

}
