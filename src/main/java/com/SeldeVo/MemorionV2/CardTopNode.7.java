package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardTopNode extends CardNode {
	public boolean transactionFinished = false;
	
	public int splitField(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
			String FieldName, String NewField, String RemainderField, String Separator, AsyncTaskEx<Context, Integer, String> AsyncTask){
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
									   new String[] {"_id", FieldName, NewField, RemainderField, "UpdateInfo" },
									   Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
														+ " SET " + NewField + " = ?, " + RemainderField + " = ?,"
														+ " UpdateInfo = ? "
														+ " WHERE _id = ?" );
		
		// A caught exception ends the transaction without success, so the whole batch rolls back.
		// totCount is returned either way. transactionFinished is only ever set to true here.
		db.beginTransaction();
		try {
			int i = 0;
			String FullText, Field1, Field2, UpdateInfo, ModValue, Remainder;
			int SepIndex;
			int SepLen = Separator.length ();
			while (FlashCards.moveToNext()) {
				FullText = FlashCards.getString (1);
				Field1 = FlashCards.getString (2);
				Field2 = FlashCards.getString (3);
				UpdateInfo = FlashCards.getString (4);
				
				// Only the first separator splits the text. For "a - b - c" with " - ", NewField
				// gets "a" and RemainderField gets "b - c". Without a separator the whole text
				// goes to NewField and RemainderField becomes empty. Both targets are overwritten,
				// not appended to.
				SepIndex = FullText.indexOf (Separator);
				if (SepIndex >=0) {
					ModValue = FullText.substring (0, SepIndex);
					Remainder = FullText.substring (SepIndex + SepLen);
					FullText = ModValue;
				} else
					Remainder = "";
				
				updateStmt.bindString( 1, FullText );
				updateStmt.bindString( 2, Remainder );
				
				// The mod flag changes only when a target value actually changes. Otherwise the
				// old UpdateInfo is written back, but every row is still updated.
				if(!Field1.equals(FullText) || !Field2.equals(Remainder)){
					Card card = new Card("");
					card.readCard(mDatabase, FlashCards.getInt(0));
					// card.fields.clone() passes a shallow copy of the fields array.
					ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
				} else
					ModValue = UpdateInfo;
				updateStmt.bindString(3, ModValue);
				updateStmt.bindString( 4, FlashCards.getString(0));
				updateStmt.execute();
				
				// Progress is published on rows 0, 5, 10 and so on, with the counts 1, 6 and 11
				// because i is read after the increment.
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	public int extractArticle(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
							  String FieldName, String NewField, String RemainderField, String ArticleList, boolean RemoveExtraSpaces, AsyncTaskEx<Context, Integer, String> AsyncTask){
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
				new String[] {"_id", FieldName, NewField, RemainderField, "UpdateInfo" },
				Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
				+ " SET " + NewField + " = ?, " + RemainderField + " = ?,"
				+ " UpdateInfo = ? "
				+ " WHERE _id = ?" );

		// With -1, empty entries are kept. An empty entry matches any text, moves nothing, and
		// still triggers trimming. The first matching entry wins, and matching is a case-sensitive
		// prefix test, so "die" also matches "dieser".
		String[] ArticleSplit = ArticleList.split(";", -1);
		db.beginTransaction();
		try {
			int i = 0;
			String FullText, Field1, Field2, UpdateInfo, ModValue, NewValue;
			try {
				while (FlashCards.moveToNext ()) {
					FullText = FlashCards.getString (1);
					Field1 = FlashCards.getString (2);
					Field2 = FlashCards.getString (3);
					UpdateInfo = FlashCards.getString (4);

					// If no article matches, NewField keeps its value and RemainderField receives
					// the whole source text.
					NewValue = Field1;
					for (String Article : ArticleSplit) {
						if (FullText.startsWith (Article)) {
							ModValue = FullText.substring (0, Article.length ());
							// Existing NewField content is kept, and the article is appended after
							// a space. For "der Hund", an empty NewField becomes "der" and the
							// remainder becomes "Hund" once trimmed. If NewField was "x", it
							// becomes "x der".
							if(!Field1.isEmpty()) ModValue = Field1 +" "+ ModValue;
							NewValue = ModValue;
							FullText = FullText.substring(Article.length());
							if(RemoveExtraSpaces){
								NewValue = NewValue.trim();
								FullText = FullText.trim();
							}
							break;
						}
					}

					updateStmt.bindString(1, NewValue);
					updateStmt.bindString(2, FullText);

					if(!Field1.equals(NewValue) || !Field2.equals(FullText)){
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
					} else
						ModValue = UpdateInfo;
					updateStmt.bindString(3, ModValue);
					updateStmt.bindString(4, FlashCards.getString(0));
					updateStmt.execute();

					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	public int toLowercase(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
	              String FieldName, AsyncTaskEx<Context, Integer, String> AsyncTask){
		
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			+ " SET " + FieldName + " = ?,"
			+ " UpdateInfo = ? "
			+ " WHERE _id = ?" );
		
		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);
					
					// The result depends on the device's default locale. For example, a Turkish
					// locale lowercases "I" differently.
					ModValue = CurrentField.toLowerCase (Locale.getDefault ());
					updateStmt.bindString( 1, ModValue );
					// Only changed rows are written. The value bound to parameter 1 for an
					// unchanged row is replaced on the next row.
					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());
						
						updateStmt.bindString(2, ModValue);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	public int trimField(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						 String FieldName, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);

					// trim removes only characters up to U+0020 at either end.
					ModValue = CurrentField.trim();
					updateStmt.bindString( 1, ModValue );
					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						ModValue = Card.setModFlag(UpdateInfo, card.fields.clone());

						updateStmt.bindString(2, ModValue);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}
	
	private String P_PATTERN;
	private String DIV_PATTERN;
	private String SPAN_PATTERN;
	private String FONT_PATTERN;
	private String B_PATTERN;
	private String U_PATTERN;
	private String I_PATTERN;
	private String MARK_PATTERN;
	private String EM_PATTERN;

	public int removeHtml(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						   String FieldName, String recChecked, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		String RecMatchStr = "";
		boolean removeAll = recChecked.contains("All");

		// Each pattern string begins with one separator character, which the substring(1) below
		// removes from the first one. At least one pattern must therefore be selected. recChecked
		// is matched by substring, so "All" anywhere selects every pattern.
		if(removeAll || recChecked.contains ("/p")) RecMatchStr += P_PATTERN;
		if(removeAll || recChecked.contains("div")) RecMatchStr += DIV_PATTERN;
		if(removeAll || recChecked.contains("span")) RecMatchStr += SPAN_PATTERN;
		if(removeAll || recChecked.contains("font")) RecMatchStr += FONT_PATTERN;
		if(removeAll || recChecked.contains("/i")) RecMatchStr += I_PATTERN;
		if(removeAll || recChecked.contains("/b")) RecMatchStr += B_PATTERN;
		if(removeAll || recChecked.contains("/u")) RecMatchStr += U_PATTERN;
		if(removeAll || recChecked.contains("mark")) RecMatchStr += MARK_PATTERN;
		if(removeAll || recChecked.contains("/em")) RecMatchStr += EM_PATTERN;

		// Drop the leading separator of the first pattern
		final Pattern p1 = Pattern.compile("("+RecMatchStr.substring (1)+")");
		final boolean removeNbsp = removeAll || recChecked.contains ("&nbsp;");

		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, UpdateInfo, ModValue;
			try {
				while (FlashCards.moveToNext ()) {
					CurrentField = FlashCards.getString (1);
					UpdateInfo = FlashCards.getString (2);
					Matcher matcher = p1.matcher (CurrentField);

					// An empty replacement deletes every match, and no $ group references can
					// appear in it.
					StringBuffer sb = new StringBuffer();
					// Loop through and create a new String
					// with the replacements
					while(matcher.find())
						matcher.appendReplacement(sb, "");
					// Add the last segment of input to
					// the new String
					matcher.appendTail(sb);
					ModValue = sb.toString();
					// The entity is turned into the U+00A0 character, not deleted. String.trim on
					// the next line only strips characters up to U+0020, so U+00A0 at either end
					// stays.
					if(removeNbsp) ModValue = ModValue.replace ("&nbsp;", "\u00a0");
					ModValue = ModValue.trim();

					if(!CurrentField.equals(ModValue) ) {
						Card card = new Card("");
						card.readCard(mDatabase, FlashCards.getInt(0));
						UpdateInfo = Card.setModFlag(UpdateInfo, card.fields.clone());

						updateStmt.bindString( 1, ModValue );
						updateStmt.bindString(2, UpdateInfo);
						updateStmt.bindString( 3, FlashCards.getString(0));
						updateStmt.execute();
					}
					if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
				}
				db.setTransactionSuccessful();
				transactionFinished = true;
			} catch ( Exception e) {
				Tools.handleException (e);
			}
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	private String[] convertPatterns;

	public int convertHtml(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
					 String FieldName, boolean[] recChecked, AsyncTaskEx<Context, Integer, String> AsyncTask){

		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		// The last element is the "convert all" flag. The other elements map one-to-one onto
		// convertPatterns by index.
		boolean convertAll = recChecked[recChecked.length-1];

		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + FieldName + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );

		db.beginTransaction();
		try {
			int i = 0;
			String CurrentField, CardInfo, ModValue;
			String[] Patterns;
			while (FlashCards.moveToNext ()) {
				CurrentField = FlashCards.getString(1);
				CardInfo = FlashCards.getString(2);
				ModValue = CurrentField;

				for( int PatternIdx = 0; PatternIdx < (recChecked.length -1); PatternIdx++ ) {
					if(convertAll || recChecked[PatternIdx]) {
						// Each entry holds "regex|replacement"
						Patterns = convertPatterns[PatternIdx].split("\\|");
						// Patterns run in index order, each on the previous result. Because the
						// entry is split on '|', neither the regex nor the replacement may contain
						// that character. replaceAll treats $n in the replacement as a group
						// reference.
						ModValue = ModValue.replaceAll(Patterns[0], Patterns[1]);
					}
				}
				ModValue =  ModValue.trim();

				if(!CurrentField.equals(ModValue)) {
					Card card = new Card("");
					card.readCard(mDatabase, FlashCards.getInt(0));
					CardInfo = Card.setModFlag(CardInfo, card.fields.clone());

					updateStmt.bindString(1, ModValue);
					updateStmt.bindString(2, CardInfo);
					updateStmt.bindString(3, FlashCards.getString (0) );
					updateStmt.execute ();
				}
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	public int mergeFields(CardNode node, int StackLevel, boolean IncludeSubNodes, String FlashCardFilter,
						   String FieldName1, String FieldName2, String NewField, String Prefix, String Separator, String Postfix,
						   AsyncTaskEx<Context, Integer, String> AsyncTask){
		
		String Where = node.genWhere(StackLevel, IncludeSubNodes, FlashCardFilter);
		SQLiteDatabase db = mDatabase.getWritableDatabase ();
		Cursor FlashCards = db.query ( "FlashCards",
		                               new String[] {"_id", FieldName1, (FieldName2 != null) ? FieldName2 : FieldName1, "UpdateInfo" },
		                               Where, null, null, null, null );
		int totCount = FlashCards.getCount();
		if(AsyncTask != null) AsyncTask.setProgressRange(totCount);
		SQLiteStatement updateStmt = db.compileStatement ( "UPDATE FlashCards"
			                                                   + " SET " + NewField + " = ?,"
			                                                   + " UpdateInfo = ? "
			                                                   + " WHERE _id = ?" );
		
		db.beginTransaction();
		try {
			int i = 0;
			String Field1, Field2, CardInfo;
			while (FlashCards.moveToNext()) {
				Field1 = FlashCards.getString(1);
				Field2 = (FieldName2 != null) ? FlashCards.getString(2) : "";
				CardInfo = FlashCards.getString(3);

				// An empty field drops the separator, while Prefix and Postfix are always added.
				// With "[", ", " and "]", the fields "a" and "b" give "[a, b]", and two empty
				// fields give "[]".
				if(Field1.isEmpty())
					updateStmt.bindString(1, Prefix + Field2 + Postfix);
				else if(Field2.isEmpty())
					updateStmt.bindString(1, Prefix + Field1 + Postfix);
				else
					updateStmt.bindString(1, Prefix + Field1 + Separator + Field2 + Postfix);
				// Every row gets the mod flag, even when the merged value equals what NewField
				// already held.
				Card card = new Card("");
				card.readCard(mDatabase, FlashCards.getInt(0));
				updateStmt.bindString(2, Card.setModFlag(CardInfo, card.fields.clone()));
				updateStmt.bindString(3, FlashCards.getString(0));
				updateStmt.execute();
				if(i++%5==0 && AsyncTask!=null) AsyncTask.doPublishProgress(i);
			}
			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			FlashCards.close ();
			updateStmt.close ();
		}
		return totCount;
	}

	/**
	 * Split one Node into several sub-Nodes.
	 * @param node The node that should be split
	 * @param byTotNum True, split into a total number of Nodes, False, split into Nodes containing a fixed number of cards each
	 * @param nodeCount The number of Nodes or cards per Node
	 * @param orderBy The order in which cards are sorted before they are split
	 * @param AsyncTask Progress task
	 */
	public int splitNode(CardNode node, boolean byTotNum, int nodeCount, String orderBy, AsyncTaskEx<Context, Integer, String> AsyncTask)
	{
		SQLiteDatabase db = null;
		Cursor FlashCards = null;
		int totCardCount = 0;
		int nodeNum;

		String fullNodePath;
		String[] itemPathSplt;

		db = mDatabase.getWritableDatabase ();

		// The transaction covers the card moves, the node inserts and saveToNodeDatabase. If any
		// step throws, endTransaction runs without setTransactionSuccessful and rolls all of them
		// back.
		db.beginTransaction ();
		try {
			FlashCards = mDatabase.queryCursor (true, false, "FlashCards",
					new String[] {"_id"},
					node.getSqlFullNameExact (), null, null, null,
					(orderBy.isEmpty () ? "DayCreated ASC" : orderBy),
					null);

			totCardCount = FlashCards.getCount();
			if(AsyncTask != null) AsyncTask.setProgressRange(totCardCount);

			// Calculate how many cards should belong to each Node
			// The code below results in approximately equally sized nodes
			int cardsPerNode = byTotNum ?
					(int) Math.ceil(1.0 * totCardCount / nodeCount) : nodeCount;
			// When splitting by a fixed card count, nodeCount becomes the resulting number of
			// nodes so the padding below sees the real width. For example, 25 cards at 10 per node
			// gives 3 nodes. By total number, 25 cards into 4 nodes gives ceil(6.25) = 7, so the
			// nodes hold 7, 7, 7 and 4 cards. 9 cards into 4 nodes gives 3 per node and only 3
			// nodes.
			if(!byTotNum) nodeCount = (int) Math.ceil(1.0 * totCardCount / cardsPerNode);

			SQLiteStatement updateStmt = db.compileStatement (
					"UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, Level1 = ? WHERE _id = ?" );

			CardNode newNode;
			String nodeName;

			int nodeCardCount = 0;
			nodeNum = 0;

			// Create new Nodes and insert all cards one by one.
			while(FlashCards.moveToNext ()) {
				// A new node starts every cardsPerNode cards, beginning with the first row because
				// nodeCardCount starts at 0. Parameters 1 to 4 are bound only here. A
				// SQLiteStatement keeps its bindings between execute calls, so the cards that
				// follow reuse this node's path until the next boundary.
				if(nodeCardCount % cardsPerNode == 0) {
					// Create a new node
					nodeNum++;
					nodeName = "";
					// Leading spaces pad the number to the digit width of the largest node number.
					// With 150 nodes, node 7 becomes "Name   7" and node 42 becomes "Name  42".
					if(nodeCount >= 100) {
						if (nodeNum < 10)
							nodeName = "  ";
						else if(nodeNum < 100)
							nodeName = " ";
					} else if (nodeCount >= 10) {
						if (nodeNum < 10)
							nodeName = " ";
					}

					// Add the new node in the Node tree
					newNode = node.insertNode(new CardNode(mDatabase, mTopNode, node, node.getName() + " " + nodeName + nodeNum, true, false), true);
					newNode.copyConfigFrom(node); // Copy config parameters from the parent Node
					// A family stack id of 1 is kept, and any other value becomes 0.
					newNode.setFamilyStackId(node.getFamilyStackId() == 1L ? 1 : 0);
					newNode.setAuto(0);
					
					fullNodePath = newNode.getFullName();
					updateStmt.bindString(1, fullNodePath);
					// Using -1 keeps empty segments. Node gets the last segment, and Parent gets
					// the one before it, or "" at top level. Level1 gets the segment at index 1.
					// For "A/B/C" that is Node C, Parent B and Level1 B.
					itemPathSplt = fullNodePath.split("/", -1);
					updateStmt.bindString(2, itemPathSplt[itemPathSplt.length - 1]);
					updateStmt.bindString(3, itemPathSplt.length > 1 ? itemPathSplt[itemPathSplt.length-2] : "");
					if (itemPathSplt.length > 1) updateStmt.bindString(4, itemPathSplt[1]);
					else updateStmt.bindString(4, "");
				}

				updateStmt.bindString( 5, FlashCards.getString(0));
				updateStmt.execute();
				// nodeCardCount is both the progress counter and the split counter. Its increment
				// here is what moves the boundary check above.
				if(nodeCardCount++ % 5 == 0 && AsyncTask!=null) AsyncTask.doPublishProgress(nodeCardCount);

			}
			// Need to read all Nodes again and count subnodes before data is saved to database
			node.invalidateNumbers(256, -2);
			// Save data to database
			saveToNodeDatabase("splitNode");

			db.setTransactionSuccessful();
			transactionFinished = true;
		} catch ( Exception e) {
			Tools.handleException (e);
		} finally {
			db.endTransaction ();
			if (FlashCards != null)
				FlashCards.close ();
		}
		return  totCardCount;
	}
}
