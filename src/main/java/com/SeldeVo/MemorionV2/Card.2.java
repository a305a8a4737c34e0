package com.SeldeVo.MemorionV2;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * One row of FlashCards: content, tree position and review progress. It is read from a cursor or a
 * delimited saved record and written back as ContentValues.
 */
public class Card {
	public int cardIdx;
	public String[] fields;
	public String nodeName;
	public String parentName;
	public String level1Name;
	public String itemPath;
	public double dayCreated;
	public double dayChanged;
	public int dayCommitted;
	public int dayLastReview;
	public int dayNextReview;
	public int currInt;
	public int prevInt;
	public int currDiff;
	public int prevDiff;
	public int recalls; 
	public int lapses;
	public String answerHist;
	public long randomList;
	public long randomStudy;
	public int isInStudy;
	public long familyId;
	public int selected;
	public int isNode;
	public int cardFlags;
	public int lastGrade;
	public long uniqueId;
	public int dayMatured;
	public int dayEstablished;
	public String updateInfo;
	public int gameScore;
	public int learningLevel;
	public String tags;
	public String linkIds;
	public int answerMode;
	public static Boolean sHasCloze;
	public String[] itemPathElems;
	
	public boolean analyseSavedString(String input, String delim) {
		try {
			String[] pathParts = TextUtils.split(input, delim);
			// Column 0 is never read and column 1 holds the version, so every version starts
			// reading at column 2.
			int pos = 1;
			int version = Integer.parseInt(pathParts[pos++]);
			// Older record versions hold fewer leading columns, so each
			// version starts reading further down the column order below
			switch(version) {
			case 0:
				return true;
			case 1:
				pos = 2;
				break;
			case 2:
				pos = 2;
				break;
			case 3:
			case 4:
				pos = 2;
				break;
			case 5:
				pos = 2;
				break;
			case 6:
				pos = 2;
				break;
			case 7:
				pos = 2;
				break;
			case 8:
				pos = 2;
				break;
				
			case 9:
				pos = 2;
				break;
			case 10:
			case 11:
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 12:
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 13:
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 14:
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 15:
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 16:
				cardFlags = Integer.parseInt(pathParts[pos++]);
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 17:
				dayChanged = Double.parseDouble(pathParts[pos++]); 
				tags = pathParts[pos++]; 
				cardFlags = Integer.parseInt(pathParts[pos++]);
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;	
			default:	
				// An unknown version reads nothing and still returns true. The message is set only
				// if the result does not already end with either version error, so it appears
				// once.
				if(!CardTopNode.sTransactionResult.endsWith(
						CardTopNode.mContext.getString(R.string.err_unknown_node_version)) &&
				   !CardTopNode.sTransactionResult.endsWith(
						CardTopNode.mContext.getString(R.string.err_unknown_card_version)))
					CardTopNode.sTransactionResult = "\n" + 
						CardTopNode.mContext.getString(R.string.err_unknown_card_version) ;
				return true;
			}
			// In version 9 the update info may itself have been split apart. When it holds
			// "<OrG>", the next seven parts are rejoined with tabs, so eight parts become one
			// value.
			if(version == 9) {
				updateInfo = pathParts[pos++];
				if(updateInfo.indexOf("<OrG>") >= 0)
					for(int i = 0; i < 7; i++)
						updateInfo += "\t" + pathParts[pos++];
			}
			if(version >= 8) {
				String uid = pathParts[pos++]; 
				if(version < 11){
					//adjust for error of incorrectly stored scientific notation
					//in UniqueId
					if(uid.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
						uniqueId = Math.round(Double.parseDouble(uid));
					} else {
						uniqueId = Long.parseLong(uid);
					}
					
				}else {
					// From version 11 the id carries a two-character prefix, dropped before
					// parsing.
					uniqueId = Long.parseLong(uid.substring(2));
				}
				dayMatured = Integer.parseInt(pathParts[pos++]);
				dayEstablished = Integer.parseInt(pathParts[pos++]);
			}
			if(version >= 7) {
				dayLastReview = Integer.parseInt(pathParts[pos++]); 
				lastGrade = Integer.parseInt(pathParts[pos++]); 
			}
			
			if(version >= 6) {
				level1Name = pathParts[pos++]; 
			}
			if(version >= 5) {
				nodeName = pathParts[pos++]; 
				parentName = pathParts[pos++];
			}
			if(version >= 3) {
				itemPath = pathParts[pos++];
				// Version 3 records hold one extra column after the item path, skipped here.
				if(version == 3) pos++;
				isNode = Integer.parseInt(pathParts[pos++]);
			}
			if(version >= 2) {
				cardIdx = Integer.parseInt(pathParts[pos++]); 
				// Versions below 4 hold two extra columns after the card index, skipped here.
				if(version < 4) pos += 2;
				dayCreated = Double.parseDouble(pathParts[pos++]); 
				
				dayCommitted = Integer.parseInt(pathParts[pos++]); 
				dayNextReview = Integer.parseInt(pathParts[pos++]); 
				currInt = Integer.parseInt(pathParts[pos++]); 
				prevInt = Integer.parseInt(pathParts[pos++]); 
				currDiff = Integer.parseInt(pathParts[pos++]); 
				prevDiff = Integer.parseInt(pathParts[pos++]); 
				recalls = Integer.parseInt(pathParts[pos++]); 
				lapses = Integer.parseInt(pathParts[pos++]); 
				answerHist = pathParts[pos++]; 
				randomList = Integer.parseInt(pathParts[pos++]); 
				randomStudy = Integer.parseInt(pathParts[pos++]); 
				isInStudy = Integer.parseInt(pathParts[pos++]); 
				String peerId = pathParts[pos++];
				if(version < 11){  
					//adjust for error of incorrectly stored scientific notation
					//in PeerId
					if(peerId.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
						familyId = Math.round(Double.parseDouble(peerId));
					} else {
						familyId = Long.parseLong(peerId);
					}
				}else {
					familyId = Long.parseLong(peerId.substring(2));
				}
				selected = Integer.parseInt(pathParts[pos++]);
			}
			int fieldCount = Integer.parseInt(pathParts[pos++]); 
			fieldCount = Math.min(fieldCount, pathParts.length-pos);
			// Exactly eight field columns are read. A record with fewer left ends in the
			// out-of-bounds branch below.
			fields = new String[8]; 
			for(int i = 0, e = 8; i < e; i++) {
				fields[i] = pathParts[pos++];
			}
		}catch (NumberFormatException nfe) {
			Tools.logProg(input);
			try { 
				Tools.logProg(
						"f1: " + URLEncoder.encode(input, "UTF-8")); 
			}catch (UnsupportedEncodingException use) {
				Tools.handleException(use);
			} 
			return false; 
		}catch (ArrayIndexOutOfBoundsException aioob) { 
			Tools.logProg(input);
			try { Tools.logProg("f1: " + URLEncoder.encode(input, "UTF-8")); }
			catch (UnsupportedEncodingException use) { Tools.handleException(use);}
			// With the "\n\t\r" delimiter a short record is only logged; with any other delimiter
			// it is also reported.
			if(!delim.equals("\n\t\r")) {
				Tools.handleException(aioob);
			}
		} catch (Exception e) {
			Tools.logProg(input);
			try { Tools.logProg("f1: " + URLEncoder.encode(input, "UTF-8")); }
			catch (UnsupportedEncodingException use) { Tools.handleException(use);}
			Tools.handleException(e);
			return false;
		}
		return true;

	}

	public boolean readCard(CardDatabase db, int index){
		return readCard(db, index, true);
	}
	
	public boolean readCard(CardDatabase db, int index, 
			boolean checkGlob){
		Cursor cursor = db.queryCursor(false, false, "FlashCards", 
				Constants.CARD_COLUMNS_WITH_IDX, BaseColumns._ID + " = '" + index + "'",
				null, null, null, null, null);
		boolean success = true;
		// A miss on the exact id falls back to a GLOB match. The result is false either way,
		// though a row found by the fallback is still loaded.
		if(cursor.getCount() == 0){
			cursor.close();
			cursor = db.queryCursor(false, false, "FlashCards", 
					Constants.CARD_COLUMNS_WITH_IDX, BaseColumns._ID + " GLOB '" + index + "'",
					null, null, null, null, null);
			if(checkGlob && index != -1){
				// The exception exists only to report the miss through Tools.handleException;
				// nothing propagates. Index -1 is never reported.
				try { throw new Exception("readCard(CardDatabase db, int cardIdx)");} 
				catch(Exception e) {Tools.logProg("cardIdx: " + index); Tools.handleException(e); }	
			}		
			success = false;
			
		}
		// If the fallback also finds nothing, readCard(cursor) reads nothing and returns false.
		cursor.moveToFirst();
		success &= readCard(cursor);
		cursor.close();
		return success;
	}

	public boolean readCard(CardDatabase db, long uid, 
			boolean checkGlob){
		Cursor cursor = db.queryCursor(false, false, "FlashCards", 
			Constants.CARD_COLUMNS_WITH_IDX, "UniqueId = '" + uid + "'",
			null, null, null, null, null);
		boolean success = true;
		if(cursor.getCount() == 0){
			cursor.close();
			cursor = db.queryCursor(false, false, "FlashCards", 
				Constants.CARD_COLUMNS_WITH_IDX, "UniqueId GLOB '" + uid + "'",
				null, null, null, null, null);
			if(checkGlob){
				try { throw new Exception("readCard(CardDatabase db, int uniqueId)");} 
				catch(Exception e) { Tools.handleException(e); }	
			}		
			success = false;
			
		}
		cursor.moveToFirst();
		success &= readCard(cursor);
		cursor.close();
		return success;
	}

	public boolean readCard(Cursor cursor) {
		return readCard(cursor, true);
	}
	
	/**
	 * Columns are read by position in the order of Constants.CARD_COLUMNS_WITH_IDX, with the row
	 * id first. getAllValuesAsStrings writes the same order, so all three must change together.
	 */
	public boolean readCard(Cursor cursor, boolean sqliteColumns) {
		int idx = 0;
		int idxp = 1;
		// sHasCloze is static, so reading any card clears it for all cards.
		sHasCloze = null;
		try { 
		
			if(cursor.getPosition() < cursor.getCount()) {
				cardIdx = cursor.getInt(idx++);
				fields = new String[8];
		  for(int i = 0, e = 8; i < e; i++){	
			fields[i] = cursor.getString(idxp++);
			if(fields[i] == null){
				fields[i] = "";
			}
			// Tabs become spaces so field text never holds a tab. getValues applies the same rule
			// on write.
			fields[i] = fields[i].replace('\t', ' ');
		  }
		  nodeName = cursor.getString(idxp++);
		  parentName = cursor.getString(idxp++);
		  level1Name = cursor.getString(idxp++);
		  itemPath = cursor.getString(idxp++);
		  if(sqliteColumns){
			dayCreated = cursor.getDouble(idxp++);
			dayCommitted = cursor.getInt(idxp++);
			dayLastReview = cursor.getInt(idxp++);
			dayNextReview = cursor.getInt(idxp++);
			currInt = cursor.getInt(idxp++);
			prevInt = cursor.getInt(idxp++);
			currDiff = cursor.getInt(idxp++);
			prevDiff = cursor.getInt(idxp++);
			recalls = cursor.getInt(idxp++);
			lapses = cursor.getInt(idxp++); 
			answerHist = cursor.getString(idxp++); 		
			randomList = cursor.getInt(idxp++);
			randomStudy = cursor.getInt(idxp++);
			isInStudy = cursor.getInt(idxp++); 
		  }else {
			// Raw column mode skips the eleven columns from DayCreated to AnswerHist, plus InDrill
			// and GameScore below. Those fields keep their previous values.
			idxp += 11;
			randomList = cursor.getInt(idxp++);
			randomStudy = cursor.getInt(idxp++);
			idxp++;
		  }
			familyId = cursor.getLong(idxp++);
			selected = cursor.getInt(idxp++);
			isNode = cursor.getInt(idxp++);
			lastGrade = cursor.getInt(idxp++);
			uniqueId = cursor.getLong(idxp++);
			dayMatured = cursor.getInt(idxp++);
			dayEstablished = cursor.getInt(idxp++);
			updateInfo = cursor.getString(idxp++);
			if(sqliteColumns)
				gameScore = cursor.getInt(idxp++);
			else
				idxp++;
			answerMode = cursor.getInt(idxp++);
			learningLevel = cursor.getInt(idxp++);
			linkIds = cursor.getString(idxp++);
			cardFlags = cursor.getInt(idxp++);
			dayChanged = cursor.getDouble(idxp++);
			// Tags are stored padded with spaces by getValues, and trimming removes them. A null
			// Tags value throws here, and the read returns false.
			tags = cursor.getString(idxp++).trim();
			
			
			// Example: "/Root/Sub/Card" splits to "", "Root", "Sub", "Card", giving node "Card",
			// level1 "Root" and parent "Sub". Only a path containing "/" returns true. A null or
			// slash-free path keeps the column values and returns false.
			if(itemPath != null) {
				itemPathElems  = itemPath.split("/", -1);
				nodeName = itemPathElems[itemPathElems.length-1];
				if(itemPathElems.length > 1) {
					level1Name = itemPathElems[1];
					parentName = itemPathElems[itemPathElems.length-2];
					return true;
				}
			}
		  }
		}catch(Exception e) {
			Tools.handleException(e);
		}
		return false;
	}
	

	/**
	 * Unset days, intervals and difficulties become -1 and counters become 0. Creation date,
	 * content and tags are left untouched.
	 */
	public void resetProgress(){
		dayCommitted = -1;
		dayLastReview = -1;
		dayNextReview = -1;
		currInt = -1;
		prevInt = -1;
		currDiff = -1;
		prevDiff = -1;
		recalls = 0;
		lapses = 0;		
		isInStudy = 0;
		lastGrade = -1;
		dayMatured = 0;
		dayEstablished = 0;
	}

	public long rewriteCard(SQLiteDatabase db, int columnSelection) {
		ContentValues values = getValues(columnSelection);
		// The row id is never written. An insert gets a new one from SQLite, and an update keys on
		// cardIdx instead.
		values.remove(BaseColumns._ID);
		// Selection 3 inserts and returns the new row id, or -1 on failure. Other selections
		// update and return the number of rows changed.
		if(columnSelection == 3)
			return db.insert("FlashCards", null, values);
		else
			return db.update("FlashCards", values, BaseColumns._ID + "= '" 
				  + cardIdx + "'", null);
	}

	public ContentValues getAllValues(){
		return getValues(0);
	}
	
	// columnSelection: 0 all columns, 1 content columns, 2 progress columns,
	// 3 all columns for a new row
	public ContentValues getValues(int columnSelection){
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, cardIdx);
		// Column names must match the FlashCards table exactly, including DayCommmited. Some
		// differ from the fields: randomStudy maps to RandomDrill, familyId to PeerId, linkIds to
		// BondId, isInStudy to InDrill and dayEstablished to DaySolid.
		values.put("Node", nodeName);
		values.put("Parent", parentName);
		values.put("Level1", level1Name);
		values.put("ItemPath", itemPath);
		values.put("RandomList", randomList);
		values.put("RandomDrill", randomStudy);
		values.put("PeerId", familyId);
		values.put("Selected", selected);
		values.put("IsNode", isNode);
		values.put("AnswerMode", answerMode);
		values.put("LearningLevel", learningLevel);
		values.put("BondId", linkIds);
		values.put("CardFlags", cardFlags);
		// Example: "a b" is stored as " a b ", while empty tags stay "".
		values.put("Tags", 
			tags.isEmpty() ? "" : " "+tags+" " );
		if(columnSelection == 0 
		|| columnSelection == 1
		|| columnSelection == 3){
			values.put("Field1", fields[0].replace('\t',' '));
			values.put("Field2", fields[1].replace('\t',' '));
			values.put("Field3", fields[2].replace('\t',' '));
			values.put("Field4", fields[3].replace('\t',' '));
			values.put("Field5", fields[4].replace('\t',' '));
			values.put("Field6", fields[5].replace('\t',' '));
			values.put("Field7", fields[6].replace('\t',' '));
			values.put("Field8", fields[7].replace('\t',' '));
			values.put("UpdateInfo", updateInfo);                                                       
		}
	
		if(columnSelection == 0 
		|| columnSelection == 2
		|| columnSelection == 3){
			values.put("DayCreated", dayCreated);
			values.put("DayChanged", dayChanged);
			values.put("DayCommmited", dayCommitted);
			values.put("DayLastReview", dayLastReview);
			values.put("DayNextReview", dayNextReview);
			values.put("CurrInt", currInt);
			values.put("PrevInt", prevInt);
			values.put("CurrDiff", currDiff);
			values.put("PrevDiff", prevDiff);
			values.put("Recalls", recalls);
			values.put("Lapses", lapses);
			values.put("AnswerHist", answerHist);
			values.put("InDrill", isInStudy);
			values.put("LastGrade", lastGrade);
			// UniqueId belongs to the progress group, so selection 1 never writes it.
			values.put("UniqueId", uniqueId);
			values.put("DayMatured", dayMatured);
			values.put("DaySolid", dayEstablished);
			values.put("GameScore", gameScore);
		}	
		return values;
	}
	
	public String[] getAllValuesAsStrings(){
		// The clone only sets the array length; each slot is overwritten in the order
		// readCard(Cursor) reads.
		String values[] = Constants.CARD_COLUMNS_WITH_IDX.clone();
		int idx = 0;
		values[idx++] = String.valueOf(cardIdx);
  for(int i = 0, e = 8; i < e; i++){ 
		values[idx++] = fields[i];
  }
	  values[idx++] = nodeName;
	  values[idx++] = parentName;
	  values[idx++] = level1Name;
	  values[idx++] = itemPath;
	  values[idx++] = String.valueOf(dayCreated);
	  values[idx++] = String.valueOf(dayCommitted);
	  values[idx++] = String.valueOf(dayLastReview);
	  values[idx++] = String.valueOf(dayNextReview);
	  values[idx++] = String.valueOf(currInt);
	  values[idx++] = String.valueOf(prevInt);
	  values[idx++] = String.valueOf(currDiff);
	  values[idx++] = String.valueOf(prevDiff);
	  values[idx++] = String.valueOf(recalls);
	  values[idx++] = String.valueOf(lapses);
	  values[idx++] = answerHist;
		values[idx++] = String.valueOf(randomList);
		values[idx++] = String.valueOf(randomStudy);
		values[idx++] = String.valueOf(isInStudy);
		values[idx++] = String.valueOf(familyId);
		values[idx++] = String.valueOf(selected);
		values[idx++] = String.valueOf(isNode);
		values[idx++] = String.valueOf(lastGrade);
		values[idx++] = String.valueOf(uniqueId);
		values[idx++] = String.valueOf(dayMatured);
		values[idx++] = String.valueOf(dayEstablished);
		values[idx++] = updateInfo;
		values[idx++] = String.valueOf(gameScore);
		values[idx++] = String.valueOf(answerMode);
		values[idx++] = String.valueOf(learningLevel);
		values[idx++] = linkIds;
		values[idx++] = String.valueOf(cardFlags);
		values[idx++] = String.valueOf(dayChanged);
		values[idx++] = tags;
		return values;
	}
	
}
