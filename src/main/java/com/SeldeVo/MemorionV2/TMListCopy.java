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
import java.util.ArrayList;

/**
 * Holds the named items of one table (themes or mappings) whose rows have Name and Definition
 * columns. mNames and mItems are parallel: index i of each describes the same row, sorted by name.
 */
public class TMListCopy
{
	private final String TAG = "TMList";

	protected ArrayList<TMElem> mTMElems;

	protected Context mContext;
	protected CardDatabase mDatabase;
	private CardTopNode mTopNode;
	private String mTableName = "";
	private String mDefaultName = "";
	private String mItemSepa;

	private int nItems = 0;
	protected ArrayList<String[]> mItems = new ArrayList<String[]>();
	protected String[] mNames = new String[0];
	private boolean mRewriteInProgress = false;


	public TMListCopy(Context context, CardDatabase database, CardTopNode top, String tableName, String defaultName,
			String itemSepa)
	{
		mTMElems = new ArrayList<TMElem>();

		mContext = context;
		mDatabase = database;
		mTopNode = top;
		mTableName = tableName;
		mDefaultName = defaultName;
		mItemSepa = itemSepa;
	}

	public void writeDefaultThemesIntoDatabase()
	{
		SystemClock.currentThreadTimeMillis();

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		ContentValues values = new ContentValues();

		// All defaults are written in one transaction. If an exception is caught, endTransaction
		// runs without setTransactionSuccessful, so none of the rows are kept.
		db.beginTransaction();

		try
		{
			for (String theme : Constants.DEFAULT_THEME_NAMES)
			{
				// Load theme from assets and convert to string
				InputStream in = mContext.getAssets().open("Themes/" + theme + "." + Constants.FILETYPE_EXTENSIONS[16]);
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				in.close();
				// Carriage returns are stripped so stored definitions only use "\n" line endings.
				String cont = new String(buffer, "UTF-8").replace("\r", "");				

				// See, if we find entry already
				cursor = db.query(mTableName, new String[] { "_id" }, "Name = '" + theme
					+ "'", null, null, null, null);

				// Write entry into database
				values.put("Name", theme);
				values.put("Definition", cont);

				// An existing row is updated in place, keeping its _id. Otherwise a new row is
				// inserted, so each default name ends up in exactly one row.
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					db.update(mTableName, values, "_id = " + cursor.getString(0), null);
				}
				else
				{
					db.insertOrThrow(mTableName, null, values);
				}

				cursor.close();
				cursor = null;
			}

			db.setTransactionSuccessful();
		}
		catch (IOException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		catch (SQLException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		finally
		{
			db.endTransaction();
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public void writeDefaultMappingsIntoDatabase()
	{
		SystemClock.currentThreadTimeMillis();

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		ContentValues values = new ContentValues();

		db.beginTransaction();

		try
		{
			for (int i = 0; i < Constants.DEFAULT_MAPPING_NAMES.length; i++)
			{
				// Generate mapping from mapping fields array
				String name = Constants.DEFAULT_MAPPING_NAMES[i];
				// Mapping definitions are stored as their fields joined with "<reT>".
				String cont = Tools.concatStrings(Constants.DEFAULT_MAPPING_FIELDS[i], "<reT>");

				// See, if we find entry already
				cursor = db.query(mTableName, new String[] { "_id" }, "Name = '" + name
					+ "'", null, null, null, null);

				// Write entry into database
				values.put("Name", name);
				values.put("Definition", cont);

				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					db.update(mTableName, values, "_id = " + cursor.getString(0), null);
				}
				else
				{
					db.insertOrThrow(mTableName, null, values);
				}

				cursor.close();
				cursor = null;
			}

			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		finally
		{
			db.endTransaction();
			
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public void replaceListInDatabaseWithCurrent()
	{
		SystemClock.currentThreadTimeMillis();

		SQLiteDatabase db = mDatabase.getWritableDatabase();

		ContentValues values = new ContentValues();

		db.beginTransaction();

		// Deleting and re-inserting happen in one transaction, so a failed insert leaves the
		// previous rows in place.
		try
		{
			// Delete all entries
			db.delete(mTableName, null, null);

			// Add all entries
			for (int i = 0; i < mItems.size(); i++)
			{
				values.put("Name", mNames[i]);
				values.put("Definition",
					Tools.concatStrings(mItems.get(i), mTableName.equals("Themes") ? "<!-- section -->\n"
						: "<reT>"));
				db.insertOrThrow(mTableName, null, values);
			}

			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void importIntoDatabase(String fileName, String name)
	{
		// Open database
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		ContentValues values = new ContentValues();

		try
		{
			// Import this value into database
			InputStream in = new FileInputStream(fileName);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			String cont = new String(buffer, "UTF-8").replace("\r", "");

			// Handle mapping fields
			if (mTableName.equals("Mappings"))
			{
				// The -1 limit keeps trailing empty parts, so a line like "Back:" still counts.
				String[] lines = cont.split("<reT>", -1);
				String[] fields = new String[Constants.MAPPING_FIELDS.length];

				for (int i = 0; i < fields.length; i++)
				{
					fields[i] = "";
				}

				for (int i = 0; i < lines.length; i++)
				{
					// Filter real mapping lines
					int pos = lines[i].indexOf(':');
					// Lines with no colon, or starting with one, are not "field:value" lines and
					// are skipped.
					if (pos <= 0)
					{
						continue;
					}

					// Fill into appropriate index
					int nFoundIdx = Tools.findInStrings(Constants.MAPPING_FIELDS, lines[i].substring(0, pos));
					if (nFoundIdx >= 0)
					{
						// Only the first colon splits, so the value may itself contain colons.
						fields[nFoundIdx] = lines[i].substring(pos + 1);
					}
				}

				cont = Tools.concatStrings(fields, "<reT>");
			}

			// See, if we find entry already
			cursor = db.query(mTableName, new String[] { "_id" }, "Name = ?", new String[] { name }, null,
				null, null);

			// Write entry into database
			values.put("Name", name);
			values.put("Definition", cont);

			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				db.update(mTableName, values, "_id = " + cursor.getString(0), null);
			}
			else
			{
				db.insertOrThrow(mTableName, null, values);
			}

			cursor.close();
			cursor = null;
		}
		catch (IOException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		catch (SQLException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// The list is re-read even when the import failed, so memory matches the table.
		readFromDatabase();
	}

	public boolean exportIntoFile(String name, String fileName)
	{
		String cont = "";
		// Export this value to file
		if (mTableName.equals("Themes"))
		{
			cont = Tools.concatStrings(getItem(name), mItemSepa);
		}
		else
		{
			String[] fields = getItem(name);
			StringBuilder sb = new StringBuilder();

			// Writes "field:value" lines joined by "<reT>", the same format the import reads back.
			for (int i = 0; i < Constants.MAPPING_FIELDS.length; i++)
			{
				sb.append("<reT>");
				sb.append(Constants.MAPPING_FIELDS[i]);
				sb.append(":");
				sb.append(fields[i]);
			}

			// Drops the "<reT>" added in front of the first field.
			cont = sb.substring("<reT>".length()).toString();
		}

		// Initialize SD card
		boolean sdWritable = FileIo.getSdState(Tools.getActivity(mContext), false);

		// Write current entry to file
		if (!sdWritable)
		{
			Alerts.oneButton(mContext, "Error: Could not write file: " + fileName);
			return false;
		}

		try
		{
			OutputStream out = new FileOutputStream(fileName);
			try
			{
				out.write(cont.getBytes());
				out.flush();
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			Tools.handleException(e);
			Alerts.oneButton(mContext, e.getMessage());
			return false;
		}

		return true;
	}

	protected void readFromDatabase() throws SQLException
	{
		SystemClock.currentThreadTimeMillis();

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor;
		boolean defaultsWritten = false;

		// An empty table is filled with defaults and queried again. The defaults are written at
		// most once, so the loop ends even if filling them in fails.
		do
		{
			// Read all entries of this table, sorted by name
			cursor = db.query(mTableName, new String[] { "Name",
				"Definition" }, null, null, null, null, "Name");

			nItems = cursor.getCount();

			// Empty table: fill in the defaults and read again
			if (nItems == 0 && !defaultsWritten)
			{
				cursor.close();
				defaultsWritten = true;

				if (mTableName.equals("Themes"))
				{
					writeDefaultThemesIntoDatabase();
				}
				else
				{
					writeDefaultMappingsIntoDatabase();
				}
			}
		} while (nItems == 0 && cursor.isClosed());

		mItems.clear();
		// Sized from the row count so that mNames[nItem++] stays in step with mItems.add.
		mNames = new String[nItems];

		int nItem = 0;
		boolean rewrite = false;
		while (cursor.moveToNext())
		{
			mNames[nItem++] = cursor.getString(0);
			String cont = cursor.getString(1);

			// Curly brackets in mapping definitions are converted to square brackets, and the
			// converted rows are written back below.
			if (mTableName.equals("Mappings") && cont.contains("{"))
			{
				rewrite = true;
				cont = cont.replace("{", "[").replace("}", "]");
			}

			// The -1 limit keeps trailing empty parts, so the number of parts survives a save and
			// reload.
			String[] items = cont.split(mItemSepa, -1);

			// For mappings, append missing parts
			if (!mTableName.equals("Themes"))
			{
				// Pad up to the number of mapping placeholders
				while (items.length < Constants.NUM_MAPPING_PLACEHOLDERS)
				{
					items = Tools.appendStrings(items, "");
				}

				// Insert the hint part before the last part if it is missing
				if (items.length == Constants.NUM_MAPPING_PLACEHOLDERS)
				{
					items = Tools.appendStrings(items, "");
					items[Constants.NUM_MAPPING_PLACEHOLDERS] = items[Constants.NUM_MAPPING_PLACEHOLDERS - 1];
					items[Constants.NUM_MAPPING_PLACEHOLDERS - 1] = "[Hint]";
				}
			}

			mItems.add(items);
		}

		cursor.close();
		cursor = null;

		// If the mapping contained curly brackets, replace them in database
		if (rewrite)
		{
			// Stops setItemParts from calling readFromDatabase during this loop. That call would
			// replace mNames and mItems while they are being iterated, and would re-enter this
			// method.
			mRewriteInProgress = true;

			for (int i = 0; i < mNames.length; i++)
			{
				setItemParts(mNames[i]);
			}

			mRewriteInProgress = false;
		}
	}

	/**
	 * Looks the name up among the first nItems names. If it is missing, falls back to the item
	 * named mDefaultName. Returns null if neither exists.
	 */
	public String[] getItem(String name)
	{
		// Get current item index
		int nItem = Tools.findInStrings(mNames, name, nItems);

		// In case of missing item: fall back to the item with the default name
		if (nItem < 0)
		{
			nItem = Tools.findInStrings(mNames, mDefaultName, nItems);
		}

		return nItem >= 0 ? mItems.get(nItem) : null;
	}

	public int getItemIdx(String name)
	{
		return Tools.findInStrings(mNames, name, nItems);
	}

	public String[] getItem(int idx)
	{
		return mItems.get(idx);
	}

	public void clearList()
	{
		nItems = 0;
		mItems.clear();
		mNames = new String[0];
	}

	/**
	 * Stores the parts joined with mItemSepa, updating the row with this name or inserting a new
	 * one, then reloads the list.
	 */
	public void setItemParts(String name, String[] items)
	{
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		ContentValues values = new ContentValues();

		// See, if we find entry already
		cursor = db.query(mTableName, new String[] { "_id" }, "Name = ?", new String[] { name }, null, null,
			null);

		// Write entry into database
		values.put("Name", name);
		values.put("Definition", Tools.concatStrings(items, mItemSepa));

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			db.update(mTableName, values, "_id = " + cursor.getString(0), null);
		}
		else
		{
			db.insertOrThrow(mTableName, null, values);
		}

		cursor.close();
		cursor = null;

		// Refresh list from database
		if (!mRewriteInProgress)
		{
			readFromDatabase();
		}
	}

	/**
	 * Writes the item's current in-memory parts back to the database.
	 */
	public void setItemParts(String name)
	{
		setItemParts(name, getItem(name));
	}

	/**
	 * Uses the same fallback to the default name as getItem.
	 */
	public String[] getItemParts(String name)
	{
		// Get current item index
		int nItem = Tools.findInStrings(mNames, name, nItems);

		// In case of missing item: fall back to the item with the default name
		if (nItem < 0)
		{
			nItem = Tools.findInStrings(mNames, mDefaultName, nItems);
		}

		// Return item parts
		return nItem >= 0 ? getItem(nItem) : null;
	}

	/**
	 * Each reference in the top node is redirected before the row is deleted, so no reference
	 * points at a removed name. The re-read refills the defaults if this was the last row.
	 */
	public void deleteItem(String name)
	{
		// Replace each reference to this item in top node with the default name
		if (mTableName.equals("Themes"))
		{
			mTopNode.replaceThemeName(name, "DefaultTheme");
		}
		else
		{
			mTopNode.replaceMappingName(name, "Basic 1\u00bb2");
		}

		// Delete this item from database
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.delete(mTableName, "Name = ?", new String[] { name });

		// Reread list
		readFromDatabase();
	}
}
