/*
 * Imports an Anki collection file, opened by this helper under DATABASE_NAME, into the app's
 * CardDatabase as a tree of CardNode groups holding FlashCards rows. importAnki does the whole
 * import in one pass. It reads the col row for the deck and model JSON, loads notes and review
 * logs into maps keyed by id, and counts cards per deck, model and template ord. It then builds
 * node levels for deck, model and template, keeping a level only where it holds more than one
 * value, and inserts card rows inside one transaction on the target database. Static flags raised
 * during the import become a report appended to CardTopNode.sTransactionResult, and remove closes
 * the helper and deletes the file afterwards.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

///////////////////////////////////////////////////////////////////////////////
///
/// AnkiDb class is used to read the anki.db file of an Anki package and
/// create Memorion nodes and cards from it.
///
public class AnkiDb extends SQLiteOpenHelper {
	/**
	 * The helper opens the database of this name in the app's databases directory, so importAnki
	 * reads whatever file sits there under this name, and remove deletes that same path.
	 */
	public static final String DATABASE_NAME = "anki.db";
    private static final int SQL_VERSION = 1;
	private static final String TAG = "AnkiDb";

	private CardDatabase mDatabase;
	private Context mContext;
	private CardTopNode mTopNode;
	private CardNode mListNode;
	private String mNodeName;
	private CardNode mNode;
	/**
	 * Model id to parsed model, filled by importAnki and read again while creating cards, where
	 * each note's mid selects its model.
	 */
	HashMap<Long, AnkiModel> ankiModels;
	public HashMap<String, String> mRenameMap;
	public boolean mLoaded;
	public static AnkiDb sAnkiDb;

    private static final int TYPE_BASIC = 0;
    /**
     * Compared with AnkiModel.type, a cloze model keeps all its card ords in one node and gets the
     * cloze-specific node setup.
     */
    public static final int TYPE_CLOZE = 1;

    public static final String ANKI_CLOZE = " (Cloze)";
    public static final String ANKI_COND = " (Conds)";
    public static final String ANKI_HINT = " (Hint)";
    public static final String ANKI_TYPE = " (Type)";

    public static Calendar sCal = Calendar.getInstance(TimeZone.getDefault());

    /**
     * These flags are static, so importAnki resets them at its start; this file sets only
     * sFlagSpecials and sFlagWrongIntervalType, and all of them are read after the import to build
     * the warning text.
     */
    public static boolean sFlagGeneralException;
    public static boolean sFlagTooManyFields;
    public static boolean sFlagSpecials;
    public static boolean sFlagWrongTypeField;
    public static boolean sFlagWrongIntervalType;

    // Import options.
    public static String[][] sFieldsToImport = null;
    public static String[] sModelsToImport = null;
    public static String[] sExamplesToImport = null;
    public static String[] sDirectionsToImport = null;
    public static boolean sPreviewToImport = false;
    public static boolean sEnforceHasIdIn1stField = false;

    //=========================================================================
	public AnkiDb(Context context, CardTopNode top, CardNode node, CardDatabase database, String name, HashMap<String, String> renameMap) {
        super(context, DATABASE_NAME, null, SQL_VERSION);
		mContext = context;
		mListNode = node;
		mTopNode = top;
		mDatabase = database;
		mNodeName = name;
		mRenameMap = renameMap;
		// Selection on the top node is cleared here, before importAnki marks the new group node as
		// selected.
		mTopNode.clearSelection(false);
	}

	//=========================================================================
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing really to do
	}

	//=========================================================================
	@Override
	public void onDowngrade(SQLiteDatabase db,
                            int oldVersion, int newVersion) {
		// Nothing really to do
	}

	//=========================================================================
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing really to do
	}
    // ---------------------------------------------------------------------------
    public CardNode importAnki(String nodeName, boolean addMappings, StringBuilder prgStr,
                               AsyncTaskEx<Context, Integer, String> at) {
        ContentValues cv = new ContentValues();
        AnkiCol collection = null;
        AnkiNote note;
        AnkiDeck ankiDeck;
        AnkiModel ankiModel;
        AnkiRevLog revLog;
        AnkiTmpl ankiTmpl;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        SQLiteDatabase mDb;
		int progress = 0;
		int total = 0;
		HashMap<Long, AnkiNote> notes;
		HashMap<Long, AnkiRevLog> revLogs;
		// Template string for every node created by the import
		String defaultTmpl = "DefaultTheme\t\t100\tBasic 1\u00bb2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\tASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC";

		// Without this reset, warnings left over from a previous import would appear again in this
		// import's report.
		sFlagGeneralException = false;
		sFlagTooManyFields = false;
		sFlagSpecials = false;
		sFlagWrongTypeField = false;
		sFlagWrongIntervalType = false;

		// mDb is the target database, and the FlashCards inserts happen inside the transaction
		// begun below, which commits only if setTransactionSuccessful is reached.
		mDb = mDatabase.getWritableDatabase();

        try {
			mDb.beginTransaction();
			// The subtitle accumulates text, and each stage appends ": Done" to close the previous
			// stage's label before naming the next stage.
			prgStr.append(": Done\nLoading Models");
			if (at != null) at.changeProgressSubTitle(prgStr);
			//=============
			// Read info from ANKI database, query the collection
			db = this.getReadableDatabase();
			// Only the first col row is used; if the table is empty, collection stays null, the
			// next dereference throws, and the catch block reports it.
			cursor = db.query("col", AnkiCol.FIELDS, null, null, null, null, null);
			// Read the first and only row from col table
			total = cursor.getCount();
			if (cursor.moveToNext()) collection = new AnkiCol(cursor);
			cursor.close();

			//================
			// Process the decks from JSON deck text
			String jsonString = collection.decks;
			// The decks JSON is an object keyed by deck id strings; names() returns null when the
			// object is empty.
			JSONObject decks = (JSONObject) new JSONTokener(jsonString).nextValue();
			JSONArray jsonNames = decks.names();
			if (jsonNames == null) {
                CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nANKI file contains no decks!\n";
                // Returning from inside try still runs finally, which ends the transaction without
                // marking it successful.
                return null;
            }
			HashMap<Long, AnkiDeck> ankiDecks = new HashMap<>();
			for (int i = 0; i < jsonNames.length(); i++) {
				ankiDeck = new AnkiDeck(decks.getJSONObject(jsonNames.getString(i)));
				ankiDecks.put(ankiDeck.id, ankiDeck);
			}

			//================
			// Process the models from JSON model text
			jsonString = collection.models;
			JSONObject models = (JSONObject) new JSONTokener(jsonString).nextValue();
			jsonNames = models.names();
			if (jsonNames == null) {
				CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nANKI file contains no model!\n";
				return null;
			}
			ankiModels = new HashMap<>();
			for (int i = 0; i < jsonNames.length(); i++) {
				ankiModel = new AnkiModel(models.getJSONObject(jsonNames.getString(i)));
				ankiModels.put(ankiModel.id, ankiModel);
			}
            // This stage counter is published between the per-row updates, even though each stage
            // sets its own range from a row count.
            progress++; // **1**
            if (at != null) at.doPublishProgress(progress);

            prgStr.append(": Done\nLoading Notes");
			if (at != null) at.changeProgressSubTitle(prgStr);
			cursor = db.query("notes", AnkiNote.FIELDS, null, null, null, null, null);

			//================
            // Read all notes into a map, keyed by id
			total = cursor.getCount();
			if (at != null) at.setProgressRange(total);
			// Sizing at one and a half times the row count keeps the default 0.75 load factor from
			// forcing a resize: 1000 notes give capacity 1500, which holds 1125 entries.
			notes = new HashMap<>(3*total/2);
			int notePos = 0;
            while (cursor.moveToNext()) {
				notes.put(cursor.getLong(0), new AnkiNote(cursor, this));
				// The test uses the value before the increment, so positions 1, 6, 11 and so on
				// are published.
				if (notePos++ % 5 == 0) {
					if (at != null) at.doPublishProgress(notePos);
				}
			}
            cursor.close();
            progress++; // **2**
            if (at != null) at.doPublishProgress(progress);

            prgStr.append(": Done\nLoading Cards");
			if (at != null) at.changeProgressSubTitle(prgStr);
			//-----------------
			cursor = db.query("cards", AnkiCard.FIELDS, null, null, null, null, null);
			// Deck id -> model id -> template ord -> number of cards
			HashMap<Long, HashMap<Long, HashMap<Integer, Integer>>> cardFamilies = new HashMap<>();
			// Deck id + model id + template ord -> full name of the node for those cards
			HashMap<Long, String> cardParentFullName = new HashMap<>();

			total = cursor.getCount();
			if (at != null) at.setProgressRange(total);
			// ==============
			// Cards from Anki (queried above)
			AnkiCard[] ankiCards = new AnkiCard[total];
			int cardPos = 0;
			while (cursor.moveToNext()) {
				ankiCards[cardPos] = new AnkiCard(cursor);
				// Count the cards per deck, model and template
				HashMap<Long, HashMap<Integer, Integer>> models1 = cardFamilies.get(ankiCards[cardPos].did);
				if (models1 == null)
					models1 = new HashMap<>();
				// The model comes from the card's note, so a card whose nid has no note throws
				// here and aborts the import.
				HashMap<Integer, Integer> ords = models1.get(notes.get(ankiCards[cardPos].nid).mid);
				if (ords == null)
					ords = new HashMap<>();
				Integer a = ords.get(ankiCards[cardPos].ord);
				if (a == null)
					a = 0;
				a = a + 1;
				ords.put(ankiCards[cardPos].ord, a);
				models1.put(notes.get(ankiCards[cardPos].nid).mid, ords);
				cardFamilies.put(ankiCards[cardPos].did, models1);

				if (cardPos % 5 == 0) {
					if (at != null) at.doPublishProgress(cardPos + 1);
				}
				cardPos++;
			}
			cursor.close();
			// End Card parsing loop from Anki
            progress++; // **3**
            if (at != null) at.doPublishProgress(progress);

            prgStr.append(": Done\nLoading Reviews");
			if (at != null) at.changeProgressSubTitle(prgStr);
			//--------------
			cursor = db.query("revlog", AnkiRevLog.FIELDS, null, null, null, null, null);
			// Go through the cursor and put them in a structure
			total = cursor.getCount();
			if (at != null) at.setProgressRange(total);
			int pos = 0;
			revLogs = new HashMap<>();
			while (cursor.moveToNext()) {
				revLog = new AnkiRevLog(cursor);
				// Merge with the entry already read for the same card
				AnkiRevLog pauseLog = revLogs.get(revLog.cid);
				if (pauseLog != null) {
					revLog.update(pauseLog);
				}
				revLogs.put(revLog.cid, revLog);
				if (pos % 5 == 0) {
					if (at != null) at.doPublishProgress(pos + 1);
				}
				pos++;
			}
			// End revlog parsing loop
            progress++; // **4**
            if (at != null) at.doPublishProgress(progress);

            //---------------------------------------------------
			// With a single deck, the group node is named after that deck
			if (cardFamilies.size() == 1) {
				Long onlyDeckKey = (Long) cardFamilies.keySet().toArray()[0];
				ankiDeck = ankiDecks.get(onlyDeckKey);
				if (ankiDeck == null) {
					ankiDeck = new AnkiDeck(onlyDeckKey, "Anki Default", "Anki cards without deck");
					ankiDecks.put(onlyDeckKey, ankiDeck);
				}
				mNodeName = ankiDeck.name;
			}

            Iterator<Long> deckKeys;
			CardNode childNode, child2Node, child3Node;
			String name;
			// Group owner branch
			mNodeName = CardNode.validateName(mNodeName);
			mNode = mListNode.insertNode(new CardNode(
                mDatabase, mTopNode, mListNode, mNodeName, true, defaultTmpl, false), true);
            // The name is read back from the inserted node so that mNodeName matches the name the
            // node actually carries.
            mNodeName = mNode.getName();
            mNode.setSource("AN");
			mNode.setSelected(true);
			//===========================================================
			// FIRST Loop on decks
			//-------------
			deckKeys = cardFamilies.keySet().iterator();
			while (deckKeys.hasNext()) {
				long deckKey = deckKeys.next();
				ankiDeck = ankiDecks.get(deckKey);
				if (ankiDeck == null) {
					ankiDeck = new AnkiDeck(deckKey, "Anki Default", "Anki cards without deck");
					ankiDecks.put(deckKey, ankiDeck);
				}
				if (cardFamilies.size() == 1)
					childNode = mNode;
				else {
					name = CardNode.validateName(ankiDeck.name);
					childNode = mNode.insertNode(new CardNode(mDatabase,
						mTopNode, mNode, name, true, defaultTmpl, false), true);
                }
                childNode.setCreationDate(collection.dayCreated);
				childNode.setDescription(ankiDeck.desc);
				childNode.setSource("AN");
				//===========================================================
				// SECOND Loop on models
				//-------------
				HashMap<Long, HashMap<Integer, Integer>> models1 = cardFamilies.get(deckKey);
				Iterator<Long> modelKeys = models1.keySet().iterator();
				while (modelKeys.hasNext()) {
					long deckModelKey = modelKeys.next();
					ankiModel = ankiModels.get(deckModelKey);

					if (models1.size() == 1) {
						child2Node = childNode;
					} else {
						name = CardNode.validateName(ankiModel.name);
						child2Node = childNode.insertNode(new CardNode(mDatabase,
								mTopNode, childNode, name, true,
								defaultTmpl, false), true);
                    }
					child2Node.setCreationDate(collection.dayCreated);
					child2Node.setSource("AN");
					//===========================================================
					// THIRD Loop on templates
					//-------------
					HashMap<Integer, Integer> ords = models1.get(deckModelKey);
					Iterator<Integer> ordKeys = ords.keySet().iterator();
					while (ordKeys.hasNext()) {
						int ankiCardOrd = ordKeys.next();
						// An ord with no matching template gets no node and no path entry.
						if (ankiCardOrd < ankiModel.tmpls.length)
                                ankiTmpl = ankiModel.tmpls[ankiCardOrd];
                        else
                            continue;
                        // For a cloze model, the ord-0 pass stores the key deck plus model plus 0,
                        // which equals the deck plus model key that card creation uses for every
                        // cloze ord.
                        if ((ords.size() == 1) || (ankiModel.type == TYPE_CLOZE))
                            child3Node = child2Node;
                        else {
							name = CardNode.validateName(ankiTmpl.directionName);
							child3Node = child2Node.insertNode(new CardNode(mDatabase,
								mTopNode, child2Node, name, true, defaultTmpl, false), true);
                        }
                        child3Node.setCreationDate(collection.dayCreated);
                        child3Node.setSource("AN");

						child3Node.setFieldNames(ankiModel.fieldNames);
						child3Node.setTags(collection.tags.clone());

						if (ankiModel.type == TYPE_CLOZE) {
							child3Node.setWizMod(5, true);
							child3Node.setFieldName(1, "ClozeIdx"); // marks the node as cloze-type
							child3Node.setCustomMapping(ankiTmpl.customMapping);
							child3Node.setMappingName("Basic 1\u00bb2");
							child3Node.setSortConfig("ASC=Field1;NONE=Field2");
							child3Node.setOrderBy("Field1 COLLATE NOCASE ASC");
						} else {
							child3Node.setWizMod(ankiTmpl.wizMod, true);
							child3Node.setSortConfig(ankiTmpl.sortConfig);
							child3Node.setOrderBy(ankiTmpl.orderBy);
							child3Node.setCustomMapping(ankiTmpl.customMapping);
							child3Node.setMappingName(ankiTmpl.mappingName);
						}
						// Handle TYPE of answer
                        if (ankiTmpl.hasTypeAnswer) child3Node.setAnswerMode(4);
						child3Node.setHintField(ankiTmpl.hintField);
						if (ankiTmpl.hasTypeAnswer) child3Node.setAnswerMode(9);
						child3Node.setFamilyStackId(ankiModel.familyStackId);
						child3Node.mNumFieldsToShow = ankiModel.nNames;

						// The key is the numeric sum of deck id, model id and ord, so deck 1000,
						// model 2000 and ord 1 give 3001; card creation rebuilds the same sum to
						// find the path.
						cardParentFullName.put(deckKey + deckModelKey + ankiCardOrd, child3Node.getFullName());
                    }
					//=======================================================
					// THIRD Loop END
					//=================
				} // SECOND Loop END
			} // FIRST Loop END
			//=======================================================
			//=================

            prgStr.append(": Done\nCreating Cards");
			if (at != null) at.changeProgressSubTitle(prgStr);
			//=======================================================
			//=================
			Card card2 = new Card("anki");
			if (at != null) at.setProgressRange(ankiCards.length);
			int c = 0;
			int created = 0;

			while (c < ankiCards.length) {
				AnkiCard ankiCard2 = ankiCards[c];
				note = notes.get(ankiCard2.nid);
				revLog = revLogs.get(ankiCard2.id);

				//===========================================
				// Insert flashcard into database
				//
				if (note.flds[0].equals("") && note.flds[1].equals("")) { // skip notes without question and answer
					c++;
					continue;
				}
				card2.resetProgress();
				card2.isNode = 0;
				card2.selected = 0;
				card2.answerHist = "";
				card2.updateInfo = "";
				card2.gameScore = 0;
				card2.linkIds = "";
				// Anki note ids are creation times in milliseconds, so dividing by milliseconds
				// per day gives days; the value is overwritten a few lines below.
				card2.dayCreated = note.id / 8.64E07;
				// The note's own array is assigned rather than copied, so the cloze branch's write
				// to fields[1] also changes note.flds.
				card2.fields = note.flds;
				card2.tags = note.tags;
				ankiModel = ankiModels.get(note.mid);
				long cardLookup;
				if (ankiModel.type != TYPE_CLOZE) {
					// This rebuilds the same summed key that the template loop stored, so the card
					// finds its node's full name.
					cardLookup = ankiCard2.did + note.mid + ankiCard2.ord;
					ankiTmpl = ankiModel.tmpls[ankiCard2.ord];
				} else {
					cardLookup = ankiCard2.did + note.mid;
					// The second field becomes the cloze index: ord 0 gives "c1" and ord 2 gives
					// "c3", matching the "ClozeIdx" field name set on cloze nodes.
					card2.fields[1] = "c" + String.valueOf(ankiCard2.ord + 1);
					ankiTmpl = ankiModel.tmpls[0];
				}
				card2.setItemPath(cardParentFullName.get(cardLookup));
				card2.dayCreated = (CardDatabase.getAsDay(note.id * 1000L) + (float) CardDatabase.getTime(note.id * 1000L) * 1000f) / 1000f;
				// The learning-state branch copies history from the merged review log and sets the
				// current interval to 0; a positive Anki interval on such a card raises the
				// interval warning.
				if (ankiCard2.type == 1) { // type = 1 for learning card
					card2.dayCommitted = revLog.dayCommitted;
					card2.dayLastReview = revLog.dayLastReview;
					card2.dayNextReview = collection.crt + ankiCard2.due;
					card2.currInt = 0;
					card2.prevInt = revLog.prevInt;
					card2.currDiff = AnkiRevLog.factorToDiff(ankiCard2.factor);
					card2.prevDiff = revLog.prevDiff;
					card2.recalls = revLog.recalls;
					card2.lapses = revLog.lapses;
					card2.answerHist = revLog.answerHist;
					card2.isInStudy = CardNode.constIsInStudy();
					card2.lastGrade = revLog.lastGrade;
					if (ankiCard2.ivl > 0) sFlagWrongIntervalType = true;
				} else if (ankiCard2.type == 2) { // Card in 'review' state
					// A review card with interval 0 keeps the progress values cleared by
					// resetProgress, and a negative interval only raises the warning flag.
					if (ankiCard2.ivl != 0) { // If interval is 0, card was reset
						if (ankiCard2.ivl > 0) { // should never be negative
							card2.dayNextReview = collection.crt + ankiCard2.due;
							card2.currInt = ankiCard2.ivl;
							card2.currDiff = AnkiRevLog.factorToDiff(ankiCard2.factor);
							// Review-state cards without a log entry keep their schedule but get
							// no history fields.
							if (revLog != null) {
								card2.dayCommitted = revLog.dayCommitted;
								card2.dayLastReview = revLog.dayLastReview;
								card2.prevInt = revLog.prevInt;
								card2.prevDiff = revLog.prevDiff;
								card2.recalls = revLog.recalls;
								card2.lapses = revLog.lapses;
								card2.answerHist = revLog.answerHist;
								card2.lastGrade = revLog.lastGrade;
							}
						} else sFlagWrongIntervalType = true;
					}
				}

				card2.familyId = note.id;
				// These are random sort keys between 0 and 100000.
				card2.randomList = Math.round(Math.random() * 100000.0);
				card2.randomStudy = Math.round(Math.random() * 100000.0);
				card2.uniqueId = Card.genRandomId("");
				cv = card2.getAllValues();
				// The _id column is removed so that SQLite assigns a new row id on insert.
				cv.remove("_id");
				// Cloze, hint and typed-answer templates only raise the report flag, and their
				// cards are still inserted.
				if (ankiTmpl.hasCloze || ankiTmpl.hasHint || ankiTmpl.hasTypeAnswer)
					sFlagSpecials = true;
				//////////////////////////////////////////////// Check if the template has conditionals and if it fulfills them
				if (ankiTmpl.hasCond) {
					sFlagSpecials = true;
					String condString = "";
					if (ankiTmpl.customMapping != null) {
						// This shifts the fourth mapping field into the empty third one on the
						// shared template object, so later cards of the same template see the
						// already-shifted mapping.
						if (ankiTmpl.customMapping.fields[2].isEmpty()) {
							// Use the fourth mapping field as condition
							ankiTmpl.customMapping.fields[2] = ankiTmpl.customMapping.fields[3];
							ankiTmpl.customMapping.fields[3] = "";
						}
						condString = Tools.parseCond(ankiTmpl.customMapping.fields[2], card2.fields, card2.tags, true, false);
					}
					// An empty condition result skips the card, and a template without a custom
					// mapping leaves condString empty, so its cards are skipped as well.
					if (condString.equals("")) {
						c++;
						continue; // Card does not fulfill condition
					}
				}
				// insertOrThrow raises an exception on failure, which ends the loop, goes to the
				// catch block and leaves the transaction uncommitted.
				mDb.insertOrThrow("FlashCards", null, cv);
				if (created % 5 == 0) {
					if (at != null) at.doPublishProgress(created + 1);
				}
				created++;
				c++;
			}
			// End creating cards

            mDb.setTransactionSuccessful();
		}
        catch (Throwable tr) {
            // Every Throwable is reported here, and execution then continues after finally, so
            // nodes created before a failure can still be returned together with the report.
            Tools.handleException(tr, "filename: " + nodeName, true);
        }
		finally {
			// endTransaction commits only when the transaction was marked successful; the Anki
			// cursor and the helper's database are closed afterwards.
			mDb.endTransaction();
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}

		// mNode is null here when the import stopped before the group node was created.
		if (mNode == null) return null;
		mNode.setSource("AN");
		mNode.invalidateNumbers(256, -2);
		// The report starts with the file name, and each later message is preceded by a dashed
		// line only when an earlier message was already written.
		if (sFlagTooManyFields || sFlagWrongTypeField || sFlagWrongIntervalType || sFlagSpecials)
			CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\n" + nodeName + "\n";
		if (sFlagTooManyFields)
			CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nSome or all cards in this database have " +
				" more than eight text fields, those fields have been ignored.\nThis is a hard limitation in Memorion and cannot be fixed.";
		if (sFlagWrongTypeField) {
			if (sFlagTooManyFields)
				CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\n------------------";
			CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nIn Memorion, typing of the answer is (so far) only supported " +
				"for the first two fields.\nAt least a few cards in this database exceed this limit.";
		}
		if (sFlagWrongIntervalType) {
			if (sFlagTooManyFields || sFlagWrongTypeField)
				CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\n------------------";
			CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nUnexpected values in learning progress.";
		}
		if (sFlagSpecials) {
			if (sFlagTooManyFields || sFlagWrongTypeField || sFlagWrongIntervalType)
				CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\n------------------";
			CardTopNode.sTransactionResult = CardTopNode.sTransactionResult + "\nThis Anki file has SPECIAL CARDS.";
		}
		return mNode;
	}

    //=========================================================================
	public void remove() {
		// The helper is closed first so the file is no longer held open when it is deleted.
		this.close();
		// The same databases path where the helper opened DATABASE_NAME.
		File currentDB = mContext.getDatabasePath(DATABASE_NAME);
		currentDB.delete();
	}
}
