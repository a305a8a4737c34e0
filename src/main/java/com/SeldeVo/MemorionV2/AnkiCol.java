package com.SeldeVo.MemorionV2;

import android.database.Cursor;

/**
 * class AnkiCol
 * corresponds to Anki collection data in one row of table "col"
 */
class AnkiCol  // maps to row of table "col"
{
	public AnkiCol(final Cursor cursor) {
		int i = 0;
		id = cursor.getLong(i++);
		models = cursor.getString(i++);
		decks = cursor.getString(i++);
		String s = cursor.getString(i++);
		// The empty set "{}" gives an empty array; otherwise the outer braces are stripped and the
		// rest split on tabs.
		if(s.equals("{}")) {
			tags = new String[] {};
		} else {
			if(s.startsWith("{")) s = s.substring(1, s.length()-1);
			tags = s.split("\t");
		}
		// crt is in seconds; the long 1000L makes the millisecond product long before getAsDay.
		crt = CardDatabase.getAsDay(cursor.getInt(i++) * 1000L);
		dayCreated = crt;
	}

	public static int ankiTimeToDay(long Time)
	{
		// Whole days from seconds, truncating, e.g. 172800 -> 2.
		return (int) (Time / (24 * 3600));
	}

	static String[] FIELDS = new String[]{"id", "models", "decks", "tags", "crt"};

	long id;
	int crt; // day the collection was created
	int mod;
	int scm; // schema version
	int ver;
	int dty;
	int usn; // update sequence number
	int ls; // last sync time
	// conf, models, decks, dconf: JSON blobs
	String conf; //     the global configuration
	String models; // the models
	String decks; //      the decks
	String dconf; //    config for the decks
	String[] tags; //    tag list of the collection
	int dayCreated; // day, same as crt
}
