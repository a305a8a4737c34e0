/*
 * Copies an AnyMemo flashcard database file to this helper's own database path, then reads its
 * cards into the app's card database. The constructor first creates a new selected node under the
 * list node and then copies the file. importAnyMemo checks which table set the copy holds and
 * passes the work to the new-format or old-format reader. Each reader walks cursors row by row,
 * turns dates, easiness and grade into card fields, and inserts one "FlashCards" row per card
 * under mNode or under a topic child named after the card's category. remove closes the helper and
 * deletes the copy, so the order is: construct, importAnyMemo, remove.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class AnyMemoDb extends SQLiteOpenHelper {
  private static final String TAG = "AnyMemoDb";
  private static final int SQL_VERSION = 1;
  private CardNode       mListNode;
  private CardTopNode    mTopNode;
  private CardDatabase   mDatabase;
  private CardNode       mNode;
  /**
   * True only when the file copy succeeded; it stays false if storage is unavailable or the copy
   * throws.
   */
  public  boolean        mLoaded;
  private Context        mContext;
  /**
   * One fixed name is shared by the open helper, the copy target in loadFileAnyMemo and the delete
   * in remove.
   */
  static  final String            DATABASE_NAME = "anyMemo2.db";

  public AnyMemoDb(Context context, CardTopNode topNode, CardNode listNode,
	        CardDatabase dbase, String path, String filename){
    super(context, DATABASE_NAME, null, SQL_VERSION);
    mContext = context;
    mListNode = listNode;
    mTopNode = topNode;
    mDatabase = dbase;
    // The filename must contain a dot; for example "deck.db" gives pos 4 and the node name
    // "_deck".
    int pos = filename.lastIndexOf('.');
    String name = "_" + filename.substring(0, pos);
    mTopNode.clearSelection(false); // deselect all
    // The returned node is kept as mNode, and every card and category topic of the import is
    // inserted below it.
    mNode = mListNode.insertNode(new CardNode(mDatabase, mTopNode,
      mListNode, name, true, "DefaultTheme\t\t100\tBasic 1\u00bb2\t4\tQuestion\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6\tASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC", false), true);
      mNode.setFieldName(2, "Note");
      mNode.setFieldName(3, "More");
      mNode.setSource("AM");
    mNode.setSelected(true); // select the new node
    Activity activity = Tools.getActivity(context);
    try {
      // The copy runs only when getSdState reports usable storage; otherwise an alert is shown,
      // but only if file permission was granted.
      if(FileIo.getSdState(activity, true))
        mLoaded = loadFileAnyMemo(path + "/" + filename);
      else if(FileIo.sPermissionFileGranted)
        Alerts.noSDAvailable(mContext, "", true);
    } catch (Exception e) {
      // Logs a null activity next to the handled exception, since getSdState received that
      // activity.
      if(activity == null)
        Tools.logProg("Activity is NULL");
      Tools.handleException(e);
    }
	}

    @Override
  public void onCreate(SQLiteDatabase db) {
  // no code needed, the database file is copied in
    }

	/**
	 * Left empty so that a copied file whose user_version differs from SQL_VERSION still opens;
	 * the default onDowngrade would throw instead.
	 */
	@Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns true only when the source exists and the channel copy finishes; a missing source
	 * returns false without an exception.
	 */
	public boolean loadFileAnyMemo(String filename) {
	  File src;
	  boolean bSuccess = false;
  	
	  try {
		  src = new File(filename);		
	  	FileChannel fcin, fcout;
	  	FileInputStream fis;
	  	FileOutputStream fos;
	    // The copy target must match the path that remove() deletes and the helper opens.
	    File dest = mContext.getDatabasePath(DATABASE_NAME);
	  	 if (src.exists()) {
	  	  fis = new FileInputStream(src);
	  	  fcin = fis.getChannel();
	  	  // FileOutputStream truncates any file left from an earlier import, so no stale bytes
	  	  // remain after the new content.
	  	  fos = new FileOutputStream(dest);
	  	  fcout = fos.getChannel();
	  	  fcout.transferFrom(fcin, 0, fcin.size());
	  	  fcin.close();
	  	  fcout.close();
	  	  fis.close();
	  	  fos.close();
	  	  bSuccess = true;
	  	 }
	  } catch (Exception e) {
			Tools.handleException(e, "filename: " + filename, true);
	  	}
	  return bSuccess;
	}

	/**
	 * Returns the number of source rows reported by the chosen reader, not the number of rows
	 * actually inserted; it is 0 when neither table exists.
	 */
	public int importAnyMemo(String filename, AsyncTaskEx<Context, Integer, String> task) {
		SQLiteDatabase db = null;
		Cursor c1 = null, c2 = null;
		int ncards = 0;
		
		try {
			db = this.getReadableDatabase();
			// Each query returns at most one row, so each count below is 0 or 1 and shows whether
			// that table exists.
			c1 = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'cards'", null);
			c2 = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'dict_tbl'", null);
			int dictnr = (c2 != null ? c2.getCount() : 0);
			int cardsnr = (c1 != null ? c1.getCount() : 0);
			// When both tables exist, only the "cards" tables are read and the warning below is
			// recorded.
			if(cardsnr > 0){ /* new format is more up to date */
				ncards = importAnyMemoNewFormat(task);
			}
			else if(dictnr > 0){
				ncards = importAnyMemoOldFormat(task);
			}
			if(cardsnr > 0 && dictnr > 0)
				CardTopNode.sTransactionResult = "Warning: Mixture of pre-V9.0 and post-V9.0 database contents, just loaded to newer stuff!";
		}
		catch(Exception e){
			Tools.handleException(e, "filename: " + filename, true);
		}
		finally {
			if(c2 != null)
				c2.close();
			if(c1 != null)
			  c1.close();
			if(db != null)
				db.close();
			mNode.setSource("AM");
			mNode.invalidateNumbers(256, -2);
		}
		return ncards;
	}

	/**
	 * Pairs dict_tbl and learn_tbl rows by position and stops at the end of the shorter cursor;
	 * the return value is the dict_tbl row count.
	 */
	public int importAnyMemoOldFormat(AsyncTaskEx<Context, Integer, String> task) {
      SQLiteDatabase db = null;
	  SQLiteDatabase mydb;
	  Cursor c1 = null, c2 = null;
	  ContentValues temp;
	  int dictNr = 0;
      
	  try {
		db = this.getReadableDatabase();
        	c1 = db.query("dict_tbl", new String[]{"*"}, null, null, null, null, null);
        	c2 = db.query("learn_tbl", new String[]{"*"}, null, null, null, null, null);
		dictNr = c1.getCount();
        	int iQuestion = c1.getColumnIndex("question");
        	int iAnswer = c1.getColumnIndex("answer");
        	int iNote = c1.getColumnIndex("note");
        	int iCategory = c1.getColumnIndex("category");
        	int iEasiness = c2.getColumnIndex("easiness");
        	int iGrade = c2.getColumnIndex("grade");
        	int iDateLearn = c2.getColumnIndex("date_learn");       
        	int iInterval = c2.getColumnIndex("interval");
        	int iLapses = c2.getColumnIndex("lapses");
    	int iRetReps = c2.getColumnIndex("ret_reps");
    	int iRetRepsSinceLapse = c2.getColumnIndex("ret_reps_since_lapse");
        
    	mydb = mDatabase.getWritableDatabase();
    	int i = 0;
    	String prevcategory = "";
    	while(c1.moveToNext() && c2.moveToNext()) {
    	  Card c = new Card("");
    	  c.fields[0] = c1.getString(iQuestion);
    	  c.fields[1] = c1.getString(iAnswer);
    	  c.fields[2] = c1.getString(iNote);
    	  String itemPath = c1.getString(iCategory);
    	  String parentPath = mNode.getFullName();
    	  // An empty category leaves the card directly under mNode.
    	  if(!itemPath.equals("")) {
    		parentPath = mNode.getFullName() + "/" + itemPath;
    		// A topic is created when the category differs from the previous row's and is not found
    		// under the import node.
    		if(!prevcategory.equals(itemPath) && mNode.getNodeIdx(itemPath) < 0){
    		  /* create new topic */
    		  CardNode node = mNode.insertNode(new CardNode(mDatabase, mTopNode,
    				  mNode, itemPath, true, false));
    		  // Caches the new topic's name, so consecutive rows with the same category skip the
    		  // node lookup.
    		  prevcategory = node.getName();
                      node.setSource("AM");
              }
    	    }
    	  c.setItemPath(parentPath);
    	  c.dayCreated = CardDatabase.getTodayAsDay();
    	/* Now set the learning data */
    	  int dayLastReviewed = convertOldDateIntoDay(c2.getString(iDateLearn));
    	  // Dates that convert to 1 or less, including the -1 for "2010-01-01", mean never
    	  // reviewed, and the card keeps the defaults from Card("").
    	  if(dayLastReviewed > 1){
	        c.dayLastReview = dayLastReviewed;
	        int dLearnInterval = c2.getInt(iInterval);
	        if(dLearnInterval > 0){ /* already commited to program */
	          c.currInt = dLearnInterval;
	          c.dayNextReview = c.dayLastReview + c.currInt;
              float grade = c2.getFloat(iEasiness);
              // Maps easiness to a 0–100 difficulty: 2.5 gives 100-(1.2*50) = 40, 1.3 gives 100,
              // and 3.5 gives -10, which is clamped to 0.
              c.currDiff = (int)Math.min(100, Math.max(0, Math.round(100f - (grade-1.3)*50f)));
	          // Reverses the grade scale, so grade 5 becomes lastGrade 0 and grade 0 becomes 5; a
	          // grade outside 0–5 matches no case below.
	          c.lastGrade = 5 - c2.getInt(iGrade);
	          // Example: currDiff 40 with lastGrade 2 gives prevDiff 33; currDiff 100 with
	          // lastGrade 0 gives 105, which the next clamp cuts to 100.
	          switch(c.lastGrade) { /* inverse calculation of program heuristics */
	             case 0:
	            	 c.prevDiff = c.currDiff+5;
	            	 break;
	             case 1:
	    	    	 c.prevDiff = c.currDiff;            			
	            	 break;
	             case 2:
	            	 c.prevDiff = c.currDiff-7;            			
	            	 break;
	             case 3:
	            	 c.prevDiff = c.currDiff-8;            			
	            	 break;
	             case 4:
	            	 c.prevDiff = c.currDiff-8;            			
	            	 break;
	             case 5:
	            	 c.prevDiff = c.currDiff-8;            			
	            	 break;
	          }
	          c.prevDiff = Math.min(100, Math.max(0, c.prevDiff));
	          c.lapses = c2.getInt(iLapses);
	          // Retention reps include lapses, so lapses are subtracted; a negative result is
	          // clamped to 0 and a message is recorded.
	          c.recalls = c2.getInt(iRetReps)-c.lapses;
	          if(c.recalls < 0){
	        	Log.e(TAG, "Import AnyMemo: recalls < 0");
	            c.recalls = 0;
	            CardTopNode.sTransactionResult = "AnyMemo importError: please send Database to program author";
	          }
	          c.dayCommitted = CardDatabase.getTodayAsDay();
	          // Integer division, so an interval of 7 gives a prevInt of 3.
	          c.prevInt = c.currInt/2;
	          c.isInStudy = c2.getInt(iRetRepsSinceLapse) == 0 ? CardNode.constIsInStudy(): 0; 
	          c.familyId = Card.genRandomId(c.fields);
	          // Appends to the history string; the new-format reader assigns it instead, because
	          // that reader reuses one Card.
	          c.answerHist += String.format("%s%s%d%s%d", Constants.RATING_LABELS[c.lastGrade],
	        		     "/", c.currInt, "/", c.dayLastReview); 
            }
	        else {
              // A reviewed card with no interval gets 1 or 2 days in turn, through a static
              // counter that keeps counting across rows and across imports.
              c.currInt = (Card.sToggle1stReview++ & 1) + 1;
              c.dayNextReview = c.dayLastReview + c.currInt;
	          float grade = c2.getFloat(iEasiness);
              c.currDiff = (int)Math.min(100, Math.max(0, Math.round(100f - (grade-1.3)*50f)));
              c.dayCommitted = CardDatabase.getTodayAsDay();
              c.isInStudy = CardNode.constIsInStudy();
              c.familyId = Card.genRandomId(c.fields);
	        }
          }
    	  temp = c.getAllValues();
       	  // Drops the card's own id so that SQLite assigns a new row id on insert.
       	  temp.remove("_id");
    	     	
    	  mydb.insert("FlashCards", null, temp);
    	  // Reports progress every fifth row; with dictNr 200 and i 100 it sends 101*99/200 = 49,
    	  // and since i+1 never exceeds dictNr the value stays at or below 99.
    	  if(i%5 == 0 && task != null){
    		task.doPublishProgress((i+1)*99/dictNr);
    	  }
    	  i++;
    	} 
	  } catch(Exception e){
	    Tools.handleException(e);
	  }
	  finally {
		if(c1 != null)
		  c1.close();
		if(c2 != null)
		  c2.close();
		if(db != null)
		  db.close();
		mNode.invalidateNumbers(256, -2);
	  }
      return dictNr;
	}

	/**
	 * Expects "yyyy-mm-dd" at fixed offsets; malformed text throws a parse or index exception into
	 * the caller's catch, which ends the import loop.
	 */
	private int convertOldDateIntoDay(String isoDate){
      int day;
      if(isoDate.equals("2010-01-01"))
    	day = -1; 
      else {
        day = Card.convertToDay(Integer.parseInt(isoDate.substring(0, 4)),
    	    Integer.parseInt(isoDate.substring(5, 7)), Integer.parseInt(isoDate.substring(8, 10)));
      }
      return day;
	}
	
    private int convertNewDateIntoDay(String isoDate){
      // The text must contain a space between date and time, as in "2012-03-04 10:00:00", which is
      // cut to "2012-03-04".
      isoDate = isoDate.substring(0, isoDate.indexOf(' '));
      return convertOldDateIntoDay(isoDate);
	}

	/**
	 * Reads "cards" rows and looks up each card's category name and its learning_data row by id;
	 * the return value is the "cards" row count.
	 */
	public int importAnyMemoNewFormat(AsyncTaskEx<Context, Integer, String> task) {
      SQLiteDatabase db = null;
	  SQLiteDatabase mydb;
	  Cursor c1 = null, c2 = null, c3 = null;
	  int dictNr = 0;
	      
	  try {
		db = this.getReadableDatabase();
        c1 = db.query("cards", new String[]{"*"}, null, null, null, null, null);
        c2 = db.query("categories", new String[]{"*"}, null, null, null, null, null);
        c3 = db.query("learning_data", new String[]{"*"}, null, null, null, null, null);
		dictNr = c1.getCount();
        int iQuestion = c1.getColumnIndex("question");
        int iAnswer = c1.getColumnIndex("answer");
        int iNote = c1.getColumnIndex("note");
        int iCategoryId = c1.getColumnIndex("category_id");
        int iLearnId = c1.getColumnIndex("learningData_id");
        int iCardType = c1.getColumnIndex("cardType");
        int iCreation = c1.getColumnIndex("creationDate");
        int iCatId = c2.getColumnIndex("id");
        int iCatName = c2.getColumnIndex("name");
        int iEasiness = c3.getColumnIndex("easiness");
        int iGrade = c3.getColumnIndex("grade");
        int iLLearnId = c3.getColumnIndex("id");
        int iLastLearn = c3.getColumnIndex("lastLearnDate");
        int iNextLearn = c3.getColumnIndex("nextLearnDate");
        int iLapses = c3.getColumnIndex("lapses");
        
        // The category ids and names are loaded once into parallel arrays, so the index from
        // findInInts on the ids also selects the name.
        int catnr = c2.getCount();
        int[] catIds = new int[catnr];
        String[] catNames = new String[catnr];
        for(int i=0; i<catnr; i++){
          if(c2.moveToNext()){
            catIds[i] = c2.getInt(iCatId);
            catNames[i] = c2.getString(iCatName);
        	}
        }
			
    	// One Card is reused for every row, so each branch below must set every learning field
    	// again, and uniqueId is regenerated per row.
    	Card c = new Card("");
    	mydb = mDatabase.getWritableDatabase();
    	int i = 0;
        while(c1.moveToNext()) {
          c.uniqueId = Card.genRandomId("");
          c.fields[0] = removeImageWrapper(c1.getString(iQuestion)).replace("\t", " ");
          c.fields[1] = removeImageWrapper(c1.getString(iAnswer)).replace("\t", " ");
          c.fields[2] = removeImageWrapper(c1.getString(iNote)).replace("\t", " ");
          int idx = Tools.findInInts(catIds, c1.getInt(iCategoryId)); 
		  String parentPath = mNode.getFullName();
	      // A category id not found in the arrays leaves the card directly under mNode.
	      if(idx >= 0){
	        String itemPath = catNames[idx];
	        if(!itemPath.equals("")) {
			  parentPath = mNode.getFullName() + "/" + itemPath;
              int nodeIdx = mNode.getNodeIdx(itemPath);
			  if(nodeIdx < 0) {
			    /* create new topic */
        	    CardNode node = mNode.insertNode(new CardNode(mDatabase, mTopNode,
        			    mNode, itemPath, true, false));
			    node.getName();
              }
            }
    	    }
    	  c.setItemPath(parentPath);
    	  
    	/* Now set the learning data */
    	  int idData = c1.getInt(iLearnId);
    	  // The first c3 served only to find column indexes; a new query per card fetches just
    	  // that card's learning_data row.
    	  c3.close();
    	  c3 = db.query("learning_data", new String[]{"*"}, "id = " + idData, null, null, null, null);
    	  c3.moveToFirst();
    	  c.dayCreated = convertNewDateIntoDay(c1.getString(iCreation));
    	  // A creation date that converts to a negative day is replaced by today.
    	  c.dayCreated = c.dayCreated < 0 ? CardDatabase.getTodayAsDay() : c.dayCreated;
          int dayLastReviewed = convertNewDateIntoDay(c3.getString(iLastLearn));
          int dayNextReview = convertNewDateIntoDay(c3.getString(iNextLearn));
          // The interval comes from the two dates: last review on day 1000 and next review on day
          // 1007 give 7.
          int dLearnInterval = dayNextReview - dayLastReviewed;
    	  if(dLearnInterval > 0){
	        c.dayCommitted = dayLastReviewed;
	        c.dayLastReview = dayLastReviewed;
	        c.dayNextReview = dayNextReview;
	        c.currInt = dLearnInterval > 0 ? dLearnInterval : c.currInt;
	        float grade = c3.getFloat(iEasiness);
	        c.currDiff = (int)Math.min(100, Math.max(0, Math.round(100f - (grade-1.3)*50f)));
	        c.lastGrade = 5 - c3.getInt(iGrade);
	        switch(c.lastGrade){ /* inverse calculation of program heuristics */
	           case 0:
	          	 c.prevDiff = c.currDiff+5;
	          	 break;
	           case 1:
	  	    	 c.prevDiff = c.currDiff;            			
	          	 break;
	           case 2:
	          	 c.prevDiff = c.currDiff-7;            			
	          	 break;
	           case 3:
	          	 c.prevDiff = c.currDiff-8;            			
	          	 break;
	           case 4:
	          	 c.prevDiff = c.currDiff-8;            			
	          	 break;
	           case 5:
	          	 c.prevDiff = c.currDiff-8;            			
	          	 break;
	        }
	        c.prevDiff = Math.min(100, Math.max(0, c.prevDiff));
	        // Lapse and retention counts are not read from this format, so both start at 0.
	        c.lapses = 0;
	        c.recalls = 0;
	        if(c.recalls < 0){
	          Log.e(TAG, "Import AnyMemo: recalls < 0");
	          c.recalls = 0;
	          CardTopNode.sTransactionResult = "AnyMemo importError: please send Database to program author";
            }
	        c.prevInt = c.currInt/2;
	        c.isInStudy = 0;
	        c.familyId = Card.genRandomId(c.fields);
		    c.answerHist = String.format("%s%s%d%s%d", Constants.RATING_LABELS[c.lastGrade],
		        		     "/", c.currInt, "/", c.dayLastReview); 
          }
	      else { // initial value
	        // Cards with no positive interval are reset to an unscheduled state and count as in
	        // study only if they have a review day above 1.
	        c.isInStudy = dayLastReviewed > 1 ? CardNode.constIsInStudy() : 0;
          c.dayCommitted = -1;
          c.dayLastReview = -1;
          c.dayNextReview = -1;
          c.currInt = 0;
          c.currDiff = 0;
          c.lastGrade = 0;
          c.prevDiff = 0;
          c.lapses = 0;
          c.recalls = 0;
          c.prevInt = -1;
          c.familyId = Card.genRandomId(c.fields);
          c.answerHist = "";
          }
          ContentValues temp2 = c.getAllValues();
          temp2.remove("_id");

          mydb.insert("FlashCards", null, temp2);
          if(i%5 == 0 && task != null){
    	    task.doPublishProgress((i+1)*99/dictNr);
    	  }
          i++;
    	} 
	  } catch(Exception e){
	    Tools.handleException(e);
	  }
	  finally {
		if(c1 != null)
		  c1.close();
		if(c2 != null)
		  c2.close();
		if(c3 != null)
		  c3.close();
		if(db != null)
		  db.close();
		mNode.invalidateNumbers(256, -2);
	  }
      return dictNr;
	}

    /**
     * Removes the `<img src="` prefix and the closing `">` but keeps the path, so `a<img
     * src="p.png">b` becomes `ap.pngb`; a tag with no closing `">` is left as is.
     */
    private String removeImageWrapper(String buffer){
      int pos1;

      for(int pos=0; pos < buffer.length(); pos++){
        pos1 = buffer.indexOf("<img src=\"", pos);
        if(pos1 < 0)
          break;
        // Setting pos to the match lets the loop's increment start the next search just past the
        // start of this tag.
        pos = pos1;
        int pos2 = buffer.indexOf("\">", pos1);
        if(pos2 > 0){
          buffer = buffer.substring(0, pos1) + buffer.substring(pos1 + "<img src=\"".length(), pos2)
        		  + buffer.substring(pos2+2);
        }
      }
      return buffer;
    }

    /**
     * Closes the helper before deleting the copied file at the same path that loadFileAnyMemo
     * wrote.
     */
    public void remove(){
  	  this.close();
      File dest = mContext.getDatabasePath(DATABASE_NAME);
  	  dest.delete();
    }
}
