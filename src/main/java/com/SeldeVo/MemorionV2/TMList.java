/*
 * Keeps the themes or mappings of one SQLite table, chosen by the table name, as an in-memory map
 * from name to element, mirrored in rows with Name and Definition columns. readFromDatabase
 * rebuilds the map from the table sorted by name, seeds an empty table with built-in defaults,
 * converts older mapping layouts and writes converted rows back. Edits go through writeItemToDb,
 * which inserts or updates one row and then reloads the whole map, so element objects held from
 * before a write are replaced by new ones. Items can also be imported from and exported to text
 * files.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class TMList {
	private final String TAG = "TMList";
	protected CardDatabase mDatabase;
	protected Context mContext;
	private CardTopNode mTopNode;
	private String mTableName;
	private String mDefaultName;
	private String mItemSepa;
	/**
	 * Row count of the last query in readFromDatabase, also used there as the retry test.
	 */
	private int nItems = 0;
	protected HashMap<String, TMElem> mTMItems = new HashMap<String, TMElem>();
	/**
	 * Set while readFromDatabase writes every item back, so writeItemToDb skips its reload until
	 * the whole rewrite is done.
	 */
	private boolean mRewriteInProgress = false;

	public TMList(Context context, CardDatabase database, CardTopNode topNode,
		String tablename, String defaultName, String itemSepa) {
		mContext = context;
		mDatabase = database;
		mTopNode = topNode;
		mTableName = tablename;
		mDefaultName = defaultName;
		mItemSepa = itemSepa;
	}

	/**
	 * Loads each built-in theme definition from the assets, drops carriage returns and inserts it
	 * or overwrites the row of the same name. All rows go in one transaction, so an IO or SQL
	 * error rolls back every theme written so far and shows an alert.
	 */
	public void writeDefaultThemesIntoDatabase() {
		SystemClock.currentThreadTimeMillis();
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		ContentValues tco = new ContentValues();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			for (String themeName : Constants.DEFAULT_THEME_NAMES) {

				InputStream inputStream = mContext.getAssets().open(
					"Themes/" + themeName + "."
						+ Constants.FILETYPE_EXTENSIONS[16]);
				int size = inputStream.available();
				byte[] buffer = new byte[size];
				inputStream.read(buffer);
				inputStream.close();
				String definition = new String(buffer, "UTF-8").replace("\r", "");

				cursor = db.query(mTableName, new String[] { "_id" }, "Name = '"
					+ themeName + "'", null, null, null, null);
				tco.put("Name", themeName);
				tco.put("Definition", definition);
				// Updating by _id keeps the existing row and replaces only its values.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String rowId = cursor.getString(0);
					db.update(mTableName, tco, "_id = " + rowId, null);
				} else {
					db.insertOrThrow(mTableName, null, tco);
				}
				cursor.close();
			}
			db.setTransactionSuccessful();

		} catch (IOException ioex) {
			Tools.handleException(ioex);
			Alerts.oneButton(mContext, ioex.getMessage());
		} catch (SQLException sqlex) {
			Tools.handleException(sqlex);
			Alerts.oneButton(mContext, sqlex.getMessage());
		} finally {
			db.endTransaction();
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same upsert as for themes, but each definition joins the field array at the same index as
	 * the name with the <reT> separator, so the field arrays must have an entry for every name.
	 */
	public void writeDefaultMappingsIntoDatabase() {
		SystemClock.currentThreadTimeMillis();
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		ContentValues tco = new ContentValues();
		Cursor cursor = null;
		db.beginTransaction();
		try {
			for (int i = 0; i < Constants.DEFAULT_MAPPING_NAMES.length; i++) {

				String mappingName = Constants.DEFAULT_MAPPING_NAMES[i];

				String definition = Tools
					.concatStrings(
						Constants.DEFAULT_MAPPING_FIELDS[i],
						"<reT>");
				cursor = db.query(mTableName, new String[] { "_id" }, "Name = '"
					+ mappingName + "'", null, null, null, null);
				tco.put("Name", mappingName);
				tco.put("Definition", definition);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String rowId = cursor.getString(0);
					db.update(mTableName, tco, "_id = " + rowId, null);
				} else {
					db.insertOrThrow(mTableName, null, tco);
				}
				cursor.close();
			}
			db.setTransactionSuccessful();

		} catch (SQLException sqlex) {
			Tools.handleException(sqlex);
			Alerts.oneButton(mContext, sqlex.getMessage());
		} finally {
			db.endTransaction();
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Replaces the whole table with the map inside one transaction; if an insert fails the
	 * deletion is rolled back too and the old rows stay. The map is not reloaded afterwards.
	 */
	public void replaceListInDatabaseWithCurrent() {
		SystemClock.currentThreadTimeMillis();
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		ContentValues tco = new ContentValues();
        db.beginTransaction();
        try {
			db.delete(mTableName, null, null);
            for (String name : mTMItems.keySet()) {
                // One ContentValues is reused; each put overwrites the previous row's values.
                tco.put("Name", name);
                tco.put("Definition", mTMItems.get(name).getPartsInOne());
                db.insertOrThrow(mTableName, null, tco);
            }
            db.setTransactionSuccessful();

        } catch (SQLException sqlex) {
			Tools.handleException(sqlex);
		} finally {
            db.endTransaction();
        }
    }

	/**
	 * Reads a definition file and stores it under mappingName by insert or update, then reloads
	 * the map even when reading or writing failed.
	 */
	public void importIntoDatabase(String pathName, final String mappingName) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		ContentValues tco = new ContentValues();
		Cursor cursor = null;
		try {
			InputStream inputStream = new FileInputStream(pathName);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			String mapping = new String(buffer, "UTF-8").replace("\r", "");

			if(mTableName.equals("Mappings")){
				// Parts are stored as "label:value"; reorder them by the known field labels
				String[] mapParts = mapping.split("<reT>", -1);
				String[] fixedParts = new String[Constants.MAPPING_FIELDS.length];
				for (int i = 0; i < fixedParts.length; i++) {
					fixedParts[i] = "";
				}
				// Each part is split at its first colon, so values may contain colons; parts with
				// no colon, an empty label or an unknown label are dropped, and fields absent from
				// the file stay empty. With fields X, Y, Z, the text Z:3<reT>X:1 becomes
				// 1<reT><reT>3.
				for (int i = 0; i < mapParts.length; i++) {
					int pos = mapParts[i].indexOf(':');
					if (pos > 0) {
						String label = mapParts[i].substring(0, pos);
						int fixedPartId = Tools.findInStrings(Constants.MAPPING_FIELDS, label);
						if (fixedPartId >= 0) {
							fixedParts[fixedPartId] = mapParts[i].substring(pos+1);
						}
					}
				}
				mapping = Tools.concatStrings(fixedParts, "<reT>");
			}

			cursor = db.query(mTableName, new String[] { "_id" }, "Name = ?",
				new String[] { mappingName }, null, null, null);
			tco.put("Name", mappingName);
			tco.put("Definition", mapping);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String rowId = cursor.getString(0);
				db.update(mTableName, tco, "_id = " + rowId, null);
			} else {
				db.insertOrThrow(mTableName, null, tco);
			}
		} catch (IOException ioex) {
			Tools.handleException(ioex);
			Alerts.oneButton(mContext, ioex.getMessage());
		} catch (SQLException sqlex) {
			Tools.handleException(sqlex);
			Alerts.oneButton(mContext, sqlex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		readFromDatabase();
	}

	/**
	 * Parses a file into a new element without adding it to the map or table; returns null after
	 * an alert if the file cannot be read.
	 */
	public TMElem importFromFile(String pathName) {
		try {
			InputStream inputStream = new FileInputStream(pathName);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			String parts = new String(buffer, "UTF-8").replace("\r", "");
			TMElem retVal;
			if (mTableName.equals("Mappings"))
				retVal = new MappingElem(parts);
			else
				retVal = new ThemeElem(parts);
			return retVal;

		} catch (IOException ioex) {
			Tools.handleException(ioex);
			Alerts.oneButton(mContext, ioex.getMessage());
		} catch (SQLException sqlex) {
			Tools.handleException(sqlex);
			Alerts.oneButton(mContext, sqlex.getMessage());
		}
		return null;
	}

	public boolean exportIntoFile(String itemName, String pathName) {
		String parts = "";
		boolean retVal;
		// Themes are written as their joined parts; mappings as label:value pairs in
		// MAPPING_FIELDS order joined by <reT>, the layout importIntoDatabase reads back. The item
		// must exist and, for mappings, hold at least one part per field.
		if (mTableName.equals("Themes")) {
			TMElem tme = getItem(itemName);
			parts = tme.getPartsInOne();
		} else {
			TMElem tme = getItem(itemName);
			String sa[] = tme.getParts();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Constants.MAPPING_FIELDS.length; i++) {
				sb.append("<reT>");
				sb.append(Constants.MAPPING_FIELDS[i]).append(':').append(sa[i]);
			}
			// Drops the separator placed before the first pair.
			parts = sb.substring("<reT>".length()).toString();
		}
		// Nothing is written when the storage check fails; the alert names the target path.
		if (!FileIo.getSdState(Tools.getActivity(mContext), false)) {
			Alerts.oneButton(mContext, "Error: Could not write file: " + pathName);
			return false;
		} else {
			try {
				OutputStream outputStream = new FileOutputStream(pathName);
				try {
					outputStream.write(parts.getBytes());
					outputStream.flush();
				} finally {
					outputStream.close();
				}
				retVal = true;
			} catch (IOException ioex) {
				Tools.handleException(ioex);
				Alerts.oneButton(mContext, ioex.getMessage());
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Writes the element's own file form from generateSaveString(true) rather than the per-field
	 * layout.
	 */
	public boolean exportIntoFile(TMElem elem, String pathName) {
		boolean retVal;
		String parts = elem.generateSaveString(true);
		if (!FileIo.getSdState(false)) {
			Alerts.oneButton(mContext, "Error: Could not write file: " + pathName);
			return false;
		} else {
			try {
				OutputStream outputStream = new FileOutputStream(pathName);
				try {
					outputStream.write(parts.getBytes());
					outputStream.flush();
				} finally {
					outputStream.close();
				}
				retVal = true;
			} catch (IOException ioex) {
				Tools.handleException(ioex);
				Alerts.oneButton(mContext, ioex.getMessage());
				retVal = false;
			}
		}
		return retVal;
	}

	protected void readFromDatabase() throws SQLException {
		SystemClock.currentThreadTimeMillis();
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		boolean rewriteNeeded = false;
		boolean defaultsWritten = false;
		Cursor cursor = null;

		try {
			// An empty table is seeded with defaults and queried again. The defaults are written
			// at most once, so the loop ends even if seeding fails.
			do {
				cursor = db.query(mTableName, new String[] { "Name", "Definition" }, null, null, null, null, "Name");
				nItems = cursor.getCount();
				if (nItems == 0 && !defaultsWritten) {
					cursor.close();
					defaultsWritten = true;
					if (mTableName.equals("Themes"))
						writeDefaultThemesIntoDatabase();
					else
						writeDefaultMappingsIntoDatabase();
				}
			} while (nItems == 0 && cursor.isClosed());
		} catch(Exception e) {
			Tools.logProg("mTableName: " + mTableName);
			Tools.handleException(e);
		}

		// The map is rebuilt from scratch, so every element object is new after each read.
		mTMItems.clear();
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			String parts = cursor.getString(1);

			if (mTableName.equals("Mappings") && parts.contains("{")) {  // Replace braces by brackets
				parts = parts.replace("{", "[");
				parts = parts.replace("}", "]");
			    rewriteNeeded = true;
			}
			// The -1 limit keeps trailing empty parts, so empty last fields still count.
			String sa[] = parts.split(mItemSepa, -1);
			if(mTableName.equals("Mappings")){
				// Short mapping rows are padded with empty parts up to the placeholder count.
				while (sa.length < Constants.NUM_MAPPING_PLACEHOLDERS) {
					sa = Tools.appendStrings(sa, "");
				}
				// Counts line feeds in the first part by comparing its length with and without
				// them; 8 or 9 of them with empty third and fourth parts marks the older one-part
				// layout.
				int nLf = sa[0].length() - sa[0].replace("\n", "").length();
				if(nLf >= 8 && nLf <= 9 && sa[2].equals("") && sa[3].equals("")){ // First part holds all parts separated by line feeds
					sa = sa[0].split("\n", -1);
					rewriteNeeded = true;
				}
				if (sa.length == Constants.NUM_MAPPING_PLACEHOLDERS) {  // Insert "[Extras]" before the last part
					// With parts p0 to pN-1 the result is p0 to pN-2, then [Extras], then pN-1.
					sa = Tools.appendStrings(sa, "");
					sa[Constants.NUM_MAPPING_PLACEHOLDERS] = sa[Constants.NUM_MAPPING_PLACEHOLDERS-1];
					sa[Constants.NUM_MAPPING_PLACEHOLDERS-1] = "[Extras]";
				}
			}
			TMElem item;
			if(mTableName.equals("Themes"))
				item = new ThemeElem(name, sa);
			else
				item = new MappingElem(name, sa);

			// A later row with the same name replaces an earlier one in the map.
			mTMItems.put(name, item);
		}        
		cursor.close();
		// Every item is written back, not only the converted ones.
		if (rewriteNeeded) {
			mRewriteInProgress = true;
			for (String name : mTMItems.keySet()) {
				writeItemToDb(name);				
			}
			mRewriteInProgress = false;
		}
	}

	public TMElem getItem(String name) {
		return mTMItems.get(name);
	}

	/**
	 * Changes only the map and returns the element previously stored under the name, or null.
	 */
	public TMElem addItem(String name, TMElem elem) {
		return mTMItems.put(name, elem);
	}

	/**
	 * Empties the map only; the table is untouched.
	 */
	public void clearList() {
		nItems = 0;
		mTMItems.clear();
	}

	/**
	 * Creates an element of the table's type when the name is new, otherwise replaces its parts,
	 * then persists it.
	 */
	public void setItemParts(final String itemName, final String[] parts) {
        TMElem tMappingElem;
        tMappingElem = getItem(itemName);
        if(tMappingElem == null){
            if(mTableName.equals("Mappings"))
				tMappingElem = new MappingElem(itemName, parts);
			else
				tMappingElem = new ThemeElem(itemName, parts);
			mTMItems.put(itemName, tMappingElem);
        } else {
            tMappingElem.setParts(parts);
        }
        writeItemToDb(itemName);		
	}

    /**
     * Stores the element under its own name, replacing any element of that name, then persists it.
     */
    public void writeItemToDb(final TMElem tElem) {
        mTMItems.put(tElem.name, tElem);
		writeItemToDb(tElem.name);
    }

    /**
     * The name must already be in the map, since the row's definition comes from that element's
     * joined parts.
     */
    public void writeItemToDb(final String name) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        ContentValues tco = new ContentValues();
        Cursor cursor = db.query(mTableName, new String[] { "_id" },
                "Name = ?", new String[] { name }, null, null, null);
		TMElem tElem = mTMItems.get(name);
		String parts = tElem.getPartsInOne();
        tco.put("Name", name);
        tco.put("Definition", parts);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String rowId = cursor.getString(0);
            db.update(mTableName, tco, "_id = " + rowId, null);
        } else {
            db.insertOrThrow(mTableName, null, tco);
        }
        cursor.close();
		if (mRewriteInProgress == false)  //Skipped while all items are rewritten
			readFromDatabase();
    }
    
	/**
	 * Top-node references are switched to the built-in fallback name before the row is deleted;
	 * deleting the last item makes the reload seed the defaults again.
	 */
	public void deleteItem(String name) {
		if (mTableName.equals("Themes"))
			mTopNode.replaceThemeName(name, "DefaultTheme");
		else
			mTopNode.replaceMappingName(name, "Basic 1\u00bb2");

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.delete(mTableName, "Name = ?", new String[] { name });
		readFromDatabase();		
	}

	/**
	 * Returns a new array of the names in sorted order; changing it does not affect the map.
	 */
	public String[] getNames() {
		int i = 0;
		String[] sa = new String[mTMItems.size()];
		for (String k : mTMItems.keySet()) {
			sa[i++] = k;
		}
		Arrays.sort(sa);
		return sa;
	}
}
