package com.SeldeVo.MemorionV2;

import android.database.Cursor;

/**
 * class AnkiCard
 * corresponds to a Card in Anki (in particular Anki uses the term 'card' to
 * refer to a concrete instance of class Card in the sense of Memorion).
 */
class AnkiCard  					// maps to row of table "cards"
{
	/**
	 * Reads columns by position, so the cursor must select FIELDS in exactly this order. mod, usn,
	 * left, odue, odid, flags and data are never read here and keep their defaults.
	 */
	public AnkiCard(final Cursor cursor)
	{
		int i = 0;
		id = cursor.getLong(i++);
		nid = cursor.getLong(i++); 		// id of note this card belongs to
		did = cursor.getLong(i++); 		// id of deck this card relates to
		ord = cursor.getInt(i++); 		// ordinal of template this card relates to
		type = cursor.getInt(i++);
		queue = cursor.getInt(i++);
		due = cursor.getInt(i++);
		ivl = cursor.getInt(i++);
		factor = cursor.getInt(i++);
		reps = cursor.getInt(i++);
		lapses = cursor.getInt(i++);
	}

	/**
	 * The order must match the getLong/getInt sequence in the constructor; reordering either side
	 * shifts every later value.
	 */
	static String[] FIELDS = new String[]{"id", "nid", "did", "ord", "type",
			"queue", "due", "ivl", "factor", "reps", "lapses"};

	long id; // epoch milliseconds of creation, unique id
	long nid; // id of note this card relates to
	long did; // deck id of present card
	int ord; // identifies which of the card templates to use
	int mod; // modification time in epoch seconds
	int usn; // update sequence number
	int type; // 0=new, 1=learning, 2=due, 3=filtered
	int queue; // 0=new, 1=learning, 2=review, 3=in learning, -1=suspended, -2=buried
	int due; // Due is used differently for different card types:
	// new: note id or random int
	// due: integer day, relative to the collection's creation time
	// learning: integer timestamp in second
	int ivl; // interval (for review cards):
	// negative = seconds, positive = days
	int factor; // ease factor in permille
	int reps; // number of reviews
	int lapses; // number of times card answered wrong
	int left; // of the form a*1000+b, with:
	// a the number of reps left today
	// b the number of reps left till graduation
	int odue; // original due: if card in filtered deck, due of the card in its original deck
	int odid; // original did: only used when the card is currently in a filtered deck
	int flags; // unused here
	String data; // unused here
}
