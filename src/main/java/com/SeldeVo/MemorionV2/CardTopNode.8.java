package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * The static context and transaction result are shared by all instances.
 */
public class CardTopNode extends CardNode
{
   public static Context             mContext;
   /**
    * A newline-separated list of stack full names. It must be non-null before either Verbix fix
    * method appends to it.
    */
   public        String              mStacksWithDeletedCards;
   public        boolean             transactionFinished;
   /**
    * Set here only when splitNode refuses a split, holding the warning text followed by the value
    * count.
    */
   public static String              sTransactionResult = "";

   public int fixVerbixExtraConjugationCards(ContextWrapper ctx, AsyncTaskEx<Context, Integer, String> progressCounter) {
      StringBuilder sb = new StringBuilder();
      mTopNode.getVerbixStackPathsWith(sb, "Conjugation Cards (", false);
      int              result = 0;
      SQLiteDatabase   db     = null;
      Cursor           cc     = null;
      if (sb.length() > 0) {
         // Drops the first character of the collected paths before splitting them on newlines.
         final String paths = sb.substring(1);
         final String[] pathArray = paths.split("\n");
         final String where = getWhereLegacyActiveVerbixCards(ctx, paths) +
            " AND Field1 LIKE 'Conjugation Card%'";
         db = mDatabase.getWritableDatabase();

         // Get all legacy active conjugation cards.
         final String[] cols = {"_id", "Field3"};
         cc = db.query("FlashCards", cols, where, null, null, null, null);
         final int nCards = cc.getCount();
         if (progressCounter != null)
            progressCounter.setProgressRange(nCards);

         ContentValues cvText = new ContentValues();

         db.beginTransaction();
         try {
            int nCard = 0;
            // For each such card:
            while (cc.moveToNext()) {
               final int    id    = cc.getInt(0);
               final String field3 = cc.getString(1);

               // Only ASCII uppercase first letters qualify, since the char must be below 128. An
               // empty Field3 is skipped. A null Field3 throws, which ends the transaction without
               // success.
               if (field3.length() > 0 && field3.charAt(0) < 128 &&
                   Character.isUpperCase(field3.charAt(0))) {
                  // Delete this card:
                  result += deleteWhere("_id = " + id, false, null, null);
               }

               // Post-increment publishes on cards 1, 6, 11, and so on, with the count already
               // incremented.
               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            // Delete stacks without cards:
            for (String path: pathArray) {
               CardNode stack = mTopNode.getNode(path.split("/"));
               if (stack != null) {
                  final int nTotalOld = stack.nTotal;
                  stack.invalidateNumbers(256, -1);
                  final int nTotalNew = stack.getnTotalDirect();
                  // Records a stack whose card count changed, once per full name. An empty stack
                  // is then removed from the tree.
                  if (nTotalOld > 0   &&   nTotalOld != nTotalNew) {
                     if (!mStacksWithDeletedCards.contains(stack.getFullName()))
                        mStacksWithDeletedCards += "\n" + stack.getFullName();
                  }
                  if (nTotalNew == 0) {
                     // Tree removal is not part of the database transaction and is not undone by a
                     // rollback.
                     stack.getParent().removeNode(stack);
                  }
               }
            }
            // transactionFinished is set only after success. Nothing in this class resets it.
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
         catch (Exception e) {
            Tools.handleException(e);
         } finally {
            db.endTransaction();
            // The cursor and transaction are opened only when paths were found. With none, the
            // method returns 0 without touching the database.
            cc.close();
         }
      }

      return result;
   }

   public int fixVerbixActiveCards(ContextWrapper ctx, boolean deleteOldCardsWithoutPairs,
                                   AsyncTaskEx<Context, Integer, String> progressCounter) {
      StringBuilder   sb = new StringBuilder();
      mTopNode.getVerbixStackPathsWith(sb, "(active)", false);
      int     result = 0;
      if (sb.length() > 0) {
         final String       paths = sb.substring(1);
         final String []    pathArray = paths.split("\n");
         final String       where = getWhereLegacyActiveVerbixCards(ctx, paths);
         final SQLiteDatabase db    = mDatabase.getWritableDatabase();

         // Get all legacy active Verbix cards.
         final String[] cols = {"_id", "PeerId", "ItemPath", "UniqueId"};
         final Cursor   cc   = db.query("FlashCards", cols, where, null,
                                        null, null, null);
         final int nCards = cc.getCount();

         if (progressCounter != null)
            progressCounter.setProgressRange(nCards);

         ContentValues cvText  = new ContentValues();

         db.beginTransaction();
         try {
            final Card    currCard = new Card("curr");
            final Card    otherCard = new Card("other");
            final float   daysSince1230 = Settings.get1230UpdateDate(ctx) + 0.01f;
            final long    now = System.currentTimeMillis();
            int           nCard = 0;
            // These persist across loop iterations. If a card's peer group has no other card with
            // the same ItemPath, the values left by the previous card are used.
            int           nCurrId = -1;
            long          nCurrUniqueId = 0;
            // For each such card:
            while (cc.moveToNext()) {
               int    id2 = cc.getInt(0);
               long   peerId  = cc.getLong(1);
               String path2 = cc.getString(2);
               long   uniqueId2 = cc.getLong(3);

               // Get all cards having the same PeerId.
               String where2 = "PeerId = " + peerId;
               final String[] selectCols = {"_id", "ItemPath", "UniqueId", "InDrill", "DayCommmited"};
               final Cursor   cc2   = db.query("FlashCards", selectCols, where2, null, null,
                                         null, null);
               int  nCardPeer = -1;
               long nCardPeerId = 0;
               while (cc2.moveToNext()) {
                  final int nTestId = cc2.getInt(0);
                  if (id2 != nTestId) { // Exclude curr card
                     final String path1 = cc2.getString(1);
                     final long   uniqueId1 = cc2.getLong(2);

                     if (path2.equals(path1)) {
                        nCurrId = nTestId;
                        nCurrUniqueId = uniqueId1;
                     }
                     else if (path1.contains("(passive)")  &&
                              !path1.contains("(1)")) { // Exclude e.g. Database+Verbix+(active)+(1)+(active)
                        nCardPeer = nTestId;
                        nCardPeerId = uniqueId1;
                     }
                  }
               }
               cc2.close();

               // estimate dayCreated for curr card
               float dayCreated = daysSince1230 + (System.currentTimeMillis() - now) /
                                                   86400000L;

               // Randomize to determine which of the two peer cards to delete
               if (nCardPeer != -1) {
                  Card.randSeed = nCardPeerId + 1000040043876581L;
                  final long rand = Card.randomLongNumber();
                  // When the draw equals the same-path card's unique id, only the two unique ids
                  // are swapped and the row ids stay put. Otherwise only the row ids are swapped,
                  // so nCurrId becomes this card's row and id2 the same-path card's row.
                  if (rand == nCurrUniqueId) {
                     final long swapUniqueId = nCurrUniqueId;
                     nCurrUniqueId = uniqueId2;
                     uniqueId2 = swapUniqueId;
                  }
                  else {
                     final int  swapId = nCurrId;
                     nCurrId = id2;
                     id2 = swapId;
                  }
                  // This holds in the first swap case, since uniqueId2 now holds the drawn value.
                  // In the second case it holds only when the draw equals this card's own unique
                  // id. When it fails, no card is deleted or rewritten.
                  if (rand == uniqueId2) {
                     if (nCurrUniqueId == 0) {
                        if (deleteOldCardsWithoutPairs)
                           result += deleteWhere("_id = " + nCurrId, false, null, null);
                     }
                     else {
                        currCard.readCard(mDatabase, nCurrId);
                        otherCard.readCard(mDatabase, id2);
                        // A dayCommitted of exactly 3 on either card falls through to keeping the
                        // other card.
                        if (Math.abs(currCard.dayCommitted) > 3     &&
                            Math.abs(otherCard.dayCommitted) < 3) { // Keep curr card
                           currCard.uniqueId = otherCard.uniqueId;
                           currCard.dayCreated = dayCreated;
                           result += deleteWhere("_id = " + id2, false, null, null);
                           if (currCard.itemPath.endsWith("(1)"))
                              currCard.setItemPath(otherCard.itemPath);
                           currCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                        }
                        else { // Keep other card
                           result += deleteWhere("_id = " + nCurrId, false, null, null);
                           otherCard.dayCreated = dayCreated;
                           otherCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
                        }
                     }
                  }
                  nCurrId = id2;
               }
               else { // Active card does not have a peer card
                  currCard.readCard(mDatabase, id2);
                  currCard.dayCreated = dayCreated;
                  currCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
               }

               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            // Delete stacks without cards:
            for (String path: pathArray) {
               CardNode stack = mTopNode.getNode(path.split("/"));
               if (stack != null) {
                  final int nTotalOld = stack.nTotal;
                  stack.invalidateNumbers(256, -1);
                  final int nTotalNew = stack.getnTotalDirect();
                  if (nTotalOld > 0   &&   nTotalOld != nTotalNew) {
                     if (!mStacksWithDeletedCards.contains(stack.getFullName()))
                        mStacksWithDeletedCards += "\n" + stack.getFullName();
                  }
                  if (nTotalNew == 0) {
                     stack.getParent().removeNode(stack);
                  }
               }
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
         catch (Exception e) {
            Tools.handleException(e);
         } finally {
            db.endTransaction();
            cc.close();
         }
      }
      return result;
   }

   public static int setCardColumnToValue(String where, String colName, int value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      // Updates every FlashCards row matching where. A null where updates all rows. Returns the
      // number of rows changed.
      return _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", cvNode, where, null);
   }

   public static int setCardColumnToValue(String where, String colName, String value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      return _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", cvNode, where, null);
   }

   public static void setNodeColumnToValue(int id, String colName, int value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      // The id is compared as a quoted literal, and the count of updated rows is discarded.
      _ItemListPage.sDatabase.getWritableDatabase().update("NodeTable", cvNode, "_id='" +
                                                           String.valueOf(id) + "'", null);
   }

   public static void setNodeColumnToValue(int id, String colName, String value) {
      ContentValues cvNode = new ContentValues();
      cvNode.put(colName, value);
      _ItemListPage.sDatabase.getWritableDatabase().update("NodeTable", cvNode, "_id='" +
                                                           String.valueOf(id) + "'", null);
   }

   public int splitNode(CardNode stack, int nField, String where, AsyncTaskEx<Context, Integer, String> progressCounter) {
      SQLiteDatabase   db = mDatabase.getWritableDatabase();
      db.beginTransaction();
      Cursor    cc = null;
      int       result = 0;
      try {
         String    sourceField = Constants.CARD_COLUMNS[nField];
         final String[] cols = {sourceField};
         cc = mDatabase.queryCursor(true, true, "FlashCards", cols,
                                    stack.getSqlFullNameExact(), null, null, null,
                                    where.isEmpty()? "DayCreated ASC" : where, null);

         final int nNodes = cc.getCount();
         // With more than 100 distinct values, no stack is created and no card moved. The
         // transaction ends without success and transactionFinished is left unchanged.
         if (nNodes > 100) {
            sTransactionResult = mContext.getString(R.string.warn_too_many_subnodes) + nNodes;
            result = 0;
         }
         else {
            while (cc.moveToNext()) { // For each field content, create a substack with that node name
                                      // and insert it in the tree.
               String nodeName = cc.getString(0);
               if (nodeName == null  || nodeName.isEmpty())
                  nodeName = "<no name>";
               nodeName = validateName(nodeName);
               CardNode node = stack.insertNode(new CardNode(mDatabase, mTopNode, stack,
                                                             nodeName, true, false), true);
               node.copyConfigFrom(stack);
               // A new substack gets family stack id 1 only if its parent has 1, and 0 otherwise.
               node.setFamilyStackId(stack.getFamilyStackId() == 1? 1 : 0);
               node.setAuto(0);
            }
            cc.close();
            // Move cards to the new stacks:
            final String[] moveCols = {"_id", sourceField};
            cc = mDatabase.queryCursor(true, false, "FlashCards", moveCols,
                                       stack.getSqlFullNameExact(), null, null, null,
                                       null, null);

            result = cc.getCount();

            if (progressCounter != null)
               progressCounter.setProgressRange(result);

            String update = "UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, " +
                            "Level1 = ? WHERE _id = ?";

            final SQLiteStatement upd = db.compileStatement(update);

            int nCard = 0;
            while (cc.moveToNext()) {
               final String nodeName = cc.getString(1);
               // The name mapping must match the one used when the substacks were created above,
               // null or empty to "<no name>" then validateName. Otherwise cards get an ItemPath
               // with no matching stack.
               String path = stack.getFullName() + "/" +
                             validateName((nodeName == null  ||  nodeName.isEmpty()) ? "<no name>" : nodeName);
               upd.bindString(1, path);
               // With -1, empty elements are kept. The path always contains the "/" added above,
               // so split.length is at least 2. For "Database/Lang/Verbs/Past", Node is "Past",
               // Parent "Verbs" and Level1 "Lang".
               String[] split = path.split("/", -1);
               upd.bindString(2, split[split.length-1]);
               upd.bindString(3, split.length > 1? split[split.length-2] : "");
               upd.bindString(4, split.length > 1? split[1] : "");
               upd.bindString(5, cc.getString(0));

               upd.execute();

               if (nCard++ % 5 == 0   &&  progressCounter != null)
                  progressCounter.doPublishProgress(nCard);
            }
            stack.invalidateNumbers(256, -2);
            // The recount and node save run inside the transaction. An exception from either rolls
            // back the card moves too.
            saveToNodeDatabase("splitNode");
            db.setTransactionSuccessful();
            transactionFinished = true;
         }
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
         if (cc != null)
            cc.close();
      }

      return result;
   }

   public int validateNodeNamesInDb(AsyncTaskEx<Context, Integer, String> progressCounter) {
      SQLiteDatabase   db     = mDatabase.getWritableDatabase();
      int              result = 0;
      String[]          cols = {"_id", "ItemPath", "Node", "Parent", "Level1"};
      Cursor             cc = db.query("FlashCards", cols,
                                       null, null, null, null, null);

      int nCards = cc.getCount();

      if (progressCounter != null)
         progressCounter.setProgressRange(nCards);

      ContentValues      cvText = new ContentValues();

      db.beginTransaction();
      try {
         int nCurrCard = 0;
         while (cc.moveToNext()) {
            final String splitPath = cc.getString(1);
            // With -1, empty path elements keep their position, so the joined path has the same
            // number of separators.
            String []    pathElements = splitPath.split("/", -1);
            boolean      newName = false;
            for (int i=0;  i<pathElements.length;  i++) {
               final String newElement = validateName(pathElements[i]);
               newName |= !newElement.equals(pathElements[i]);
               pathElements[i] = newElement;
            }
            // Only rows whose ItemPath changes are rewritten. Node, Parent and Level1 are
            // revalidated only then. All four keys are overwritten each time, so reusing cvText
            // carries no stale values.
            if (newName) {
               result++;
               final String newPath = Tools.concatStrings(pathElements, "/");
               cvText.put("ItemPath", newPath);
               cvText.put("Node",     validateName(cc.getString(2)));
               cvText.put("Parent",   validateName(cc.getString(3)));
               cvText.put("Level1",   validateName(cc.getString(4)));
               db.update("FlashCards", cvText, "_id=" + cc.getInt(0), null);
            }

            if (nCurrCard++ % 5 == 0    &&   progressCounter != null)
               progressCounter.doPublishProgress(nCurrCard);
         }
         validateNodeName();
         saveToNodeDatabase("shortenNodeNames");
         db.setTransactionSuccessful();
         transactionFinished = true;
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
         cc.close();
      }
      return result;
   }

   public int[] getProgressReport(int mode, AsyncTaskEx<Context, Integer, String> progressCounter) {
      final int days = 7;
      // This covers the seven days before today, excluding today. If today is day 20000, the range
      // is BETWEEN 19993 AND 19999.
      final String DAY_MODE = " BETWEEN " + (CardDatabase.getTodayAsDay() - days) +
                              " AND " + (CardDatabase.getTodayAsDay()-1);
      String where = "ItemPath GLOB 'Database*'";
      // Only indices 0, 1, 2, 3 and 5 are filled. The rest stay 0.
      int [] result = new int[10];
      // Unlike the other methods, this one dereferences progressCounter without a null check, so
      // it must not be null.
      progressCounter.doPublishProgress(5);
      // replace binds before +, so the placeholder is substituted in the literal only. where has
      // no "nnn".
      result[ 0] = mDatabase.queryCursorGetN(where + " AND DayLastReviewnnn AND DayMatured >= 0".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(10);
      result[ 5] = mDatabase.queryCursorGetN(where + " AND DayLastReviewnnn AND DayMatured < 0".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(20);
      result[ 1] = mDatabase.queryCursorGetN(where + " AND DayCommmitednnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(30);
      result[ 2] = mDatabase.queryCursorGetN(where + " AND DayMaturednnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(40);
      result[ 3] = mDatabase.queryCursorGetN(where + " AND DaySolidnnn".replace("nnn", DAY_MODE));
      progressCounter.doPublishProgress(50);
      return result;
   }

   public void fixLWDecaleonSuspendedBug() {
      SQLiteDatabase db = mDatabase.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("DayNextReview", -2);
      // This update and releaseWhere run before the transaction begins, so they stay applied even
      // if the loop below fails. The rows moved here have DayCommmited -2 and do not match the
      // query below.
      db.update("FlashCards", cv, "DayCommmited = -2 AND DayNextReview = -1", null);
      releaseWhere("DayCommmited = -1 AND DayNextReview = -2");
      db.beginTransaction();
      try {
         Card card = new Card("temp");
         cv.clear();
         // The remaining columns of a new Card are written to every matching row. The explicit
         // puts below then override the scheduling columns.
         cv = card.getAllValues();
         cv.remove("_id");
         cv.remove("Field1");
         cv.remove("Field2");
         cv.remove("Field3");
         cv.remove("Field4");
         cv.remove("Field5");
         cv.remove("Field6");
         cv.remove("Field7");
         cv.remove("Field8");
         cv.remove("Node");
         cv.remove("Parent");
         cv.remove("Level1");
         cv.remove("ItemPath");
         cv.remove("DayCreated");
         cv.remove("RandomList");
         cv.remove("RandomDrill");
         cv.remove("PeerId");
         cv.remove("AnswerHist");
         cv.remove("Selected");
         cv.remove("IsNode");
         cv.remove("UniqueId");
         cv.remove("UpdateInfo");
         cv.remove("GameScore");
         cv.remove("AnswerMode");
         cv.remove("LearningLevel");
         cv.remove("BondId");
         
         Cursor cc = db.query("FlashCards", new String[] {"_id", "RandomList"},
                              "DayCommmited = -1 AND DayNextReview = -2", null, null, null, null);
         cv.put("PrevInt", -1);
         cv.put("PrevDiff", -1);
         cv.put("Recalls", 0);
         cv.put("Lapses", 0);
         cv.put("InDrill", 0);
         cv.put("CurrDiff", -1);
         cv.put("DayCommmited", -1);
         cv.put("DayLastReview", -1);
         cv.put("DayNextReview", -1);
         cv.put("CurrInt", -1);
         cv.put("LastGrade", -1);
         
         while (cc.moveToNext()) {
            final String id = cc.getString(0);
            // Shifts RandomList up by 2^28 plus a random part of up to 2^28. For example, 1000
            // becomes a value between 268436456 and 536871912.
            cv.put("RandomList", cc.getInt(1) + 268435456 + Math.round(Math.random() * 268435456.0));
            db.update("FlashCards", cv, "_id = '" + id + "'", null);
         }
         if (cc != null)
            cc.close();
         db.setTransactionSuccessful();
         transactionFinished = true;
      }
      catch (Exception e) {
         Tools.handleException(e);
      } finally {
         db.endTransaction();
      }
   }
   
   public void fixPrevInt() {
      SQLiteDatabase db = mDatabase.getWritableDatabase();
      ContentValues cv = new ContentValues();
      cv.put("PrevInt", 2);
      // Caps PrevInt at 2 for cards with CurrInt in 3..8. For example, CurrInt 5 with PrevInt 7
      // gets PrevInt 2.
      db.update("FlashCards", cv, "CurrInt > 2 AND CurrInt <= 8 AND PrevInt > 2", null);
   }

}
