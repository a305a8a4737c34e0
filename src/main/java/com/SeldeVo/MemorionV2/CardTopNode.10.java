package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * @class        CardTopNode
 * 
 * 
 * @brief        special subclass of CardNode that represents the database itself
 */
public class CardTopNode extends CardNode {
    public static Context mContext;
    public static String sTransactionResult = "";
    public boolean       transactionFinished;


/**
 * <pre>
 * Sets Level1 of every card to the first node name of its item path.
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 */
    public void fixLevel1(AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        Cursor cursor = db.query("FlashCards", new String[] {"_id", "ItemPath", "Level1"}, null, null, null, null, null);
        int count1;
        int count2;

        count1 = cursor.getCount();
        if (parentTask != null)
            parentTask.setProgressRange(count1);

        ContentValues contentValues = new ContentValues();
        String[] strings;
        count2 = 0;

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                // Level1 is the first node below the database name. For "Database/Spanish/Verbs"
                // it is "Spanish". A path without "/" throws, and the catch rolls back every
                // update.
                strings = cursor.getString(1).split("/", -1);
                if (!cursor.getString(2).equals(strings[1])) {
                    contentValues.put("Level1", strings[1]);
                    db.update("FlashCards", contentValues, "_id=" + cursor.getInt(0), null);
                }

                // The post-increment publishes at 1, 6, 11 and so on, i.e. every fifth card.
                if (count2++ % 5 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(count2);
                }
            }
            db.setTransactionSuccessful();
            // This is set only when the loop ran to the end without an exception.
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            cursor.close();
        }
    }


/**
 * <pre>
 * Fix cards in the top level moving them into the node "OrphanedCards".
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 * @return               number of cards found in the top level
 */
    public int fixCardsInTopLevel(AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        CardNode orphanedNode;

        // Only cards whose path is exactly the literal 'Database' are moved, not cards under the
        // top node's current name.
        Cursor cursor = db.query("FlashCards", new String[] {"_id"}, "ItemPath = 'Database'", null, null, null, null);

        int count = cursor.getCount();
        if (parentTask != null)
            parentTask.setProgressRange(count);

        int orphanIdx = 0;
        db.beginTransaction();
        // One Card object is reused; readCard refills it for each row.
        Card card = new Card("test");
        try {
            while (cursor.moveToNext()) {
                card.readCard(mDatabase, cursor.getInt(0));
                card.setItemPath("Database/OrphanedCards");
                card.rewriteCard(db, 0);

                if (orphanIdx++ % 5 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(orphanIdx);
                }

            }

            orphanedNode = getNode("OrphanedCards");
            // The orphan node is created only when at least one card was moved into it.
            if (orphanedNode == null && count > 0) {
                orphanedNode = new CardNode(mDatabase, this, this, "OrphanedCards", mIsChildOfTopNode, false);
                insertNode(orphanedNode);
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            cursor.close();
        }
        // The count is returned even if the transaction was rolled back.
        return count;
    }


/**
 * <pre>
 * Merges several tracking entries without text of the same day into one entry.
 */
    public void fixDoubleTrackingEntries() {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int             day1;
        Cursor          cursor1 = mDatabase.queryCursor(true, true,"Tracking", new String[] {"Day"},
            "Text =  ''", null, null, null, null, null);
        Cursor          cursor2 = null;
        byte[]          blockData2;
        ContentValues   contentValues = new ContentValues();

        try {
            db.beginTransaction();
            while (cursor1.moveToNext()) {
                day1 = cursor1.getInt(0);
                cursor2 = mDatabase.queryCursor(true, false,"Tracking", new String[] {"Day", "Data"},
                    "Day = " + day1 + " AND Text =  ''", null, null, null, null, null);
                // Only days with more than one empty-text entry are merged. If a day comes up
                // again in cursor1, it was already reduced to one row and is skipped.
                if (cursor2.getCount() > 1) {
                    if (cursor2.moveToNext()) {
                        blockData2 = cursor2.getBlob(1);
                        while (cursor2.moveToNext()) {
                            blockData2 = Settings.addToBlockData(blockData2, cursor2.getBlob(1));
                        }

                        // All of the day's empty-text rows are deleted and one merged row is
                        // inserted. The surrounding transaction undoes the delete if the insert
                        // fails.
                        db.delete("Tracking", "Day = " + day1 + " AND Text =  ''", null);
                        contentValues.put("Day", day1);
                        contentValues.put("Text", "");
                        contentValues.put("Data", blockData2);
                        db.insert("Tracking", null, contentValues);
                    }
                }
                // This closes each day's cursor; the finally block closes only the last one again.
                cursor2.close();
            }

            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor1 != null)
                cursor1.close();
            if (cursor2 != null)
                cursor2.close();
        }
    }


/**
 * <pre>
 * Recovers lost cards into the node "OrphanedCards" and creates missing nodes of the card paths.
 * @param cardSet        currently loaded cards
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 */
    public void recoverCards(HashSet<Integer> cardSet, AsyncTaskEx<Context, Integer, String> parentTask) {
        SQLiteDatabase   db = mDatabase.getWritableDatabase();
        int              count;
        int              numCardsFixed = 0;
        int              numCardsDeleted = 0;
        Cursor           cursor = null;
        CardNode         parentNode;
        CardNode         childNode;
        Card             card = new Card("test");
        ContentValues    contentValues;
        String           itemPath;
        String           level1;
        String           nodeStr;
        String           field1;
        String[]         nodeStrings;
        StringBuilder    errors = new StringBuilder();
        String[]         validItemPaths = getAllSubNodePaths();
        // The capacity of 1.5 times the path count keeps the set from rehashing while it is
        // filled.
        HashSet<String>  validItemPathsSet = new HashSet<>(validItemPaths.length * 3 / 2);
        for (String validItemPath : validItemPaths) {
            validItemPathsSet.add(validItemPath);
        }

        db.beginTransaction();
        try {
            cursor = db.query(true, "FlashCards", new String[] {"_id", "ItemPath", "Level1", "Node", "Field1", "Field2"}, "",
                    null, null, null, null, null);
            count = cursor.getCount();
            if (parentTask != null)
                parentTask.setProgressRange(count);

            int numCards = 0;
            contentValues = new ContentValues();

            while (cursor.moveToNext()) {
                itemPath = cursor.getString(1);
                level1 = cursor.getString(2);
                nodeStr = cursor.getString(3);
                field1 = cursor.getString(4);

                // cards with invalid path, level or node: remove them without content, else move them
                if (itemPath == null || itemPath != null && (!validItemPathsSet.contains(itemPath) || itemPath.isEmpty()) || level1 == null || level1 != null && level1.isEmpty() || nodeStr == null || nodeStr != null && nodeStr.isEmpty()) {
                    // A card without Field1 has no content worth keeping, so it is removed instead
                    // of being moved.
                    if (field1 == null) {
                        Card.removeCardFromDatabase("_id = " + cursor.getString(0), false, cardSet,
                                null);
                        numCardsDeleted++;
                        continue;
                    }

                    // Orphans keep their node name as a subnode. With top node "Database" and Node
                    // "Verbs", the path becomes "Database/OrphanedCards/Verbs".
                    itemPath = getName() + "/OrphanedCards";
                    if (nodeStr != null && !nodeStr.isEmpty())
                        itemPath += "/" + nodeStr;
                    card.readCard(mDatabase, cursor.getInt(0));
                    card.setItemPath(itemPath);
                    card.rewriteCard(db, 0);
                    numCardsFixed++;
                }

                // now care for the node structure
                nodeStrings = itemPath.split("/", -1);
                parentNode = this;

                if (getNode(nodeStrings) == null) {
                    // Only the bare orphan node is left out of the report; a path with an added
                    // node name does not end with "OrphanedCards" and is listed.
                    if (!itemPath.endsWith("OrphanedCards")) {
                        errors.append("\n");
                        errors.append(itemPath);
                    }

                    // the node is missing: add all not yet existing nodes in its path
                    for (int i1 = 1; i1 < nodeStrings.length; i1++) {
                        childNode = parentNode.getNode(nodeStrings[i1]);
                        if (childNode == null) {
                            childNode = parentNode.insertNode(new CardNode(mDatabase, this, parentNode,
                                      nodeStrings[i1], parentNode.mIsChildOfTopNode, false));
                            // select an added top level node to make it visible after recovery
                            if (i1 == 1)
                                childNode.setSelected(true);
                        }
                        parentNode = childNode;
                    }
                }

                numCards++;
                // Any number modulo 1 is 0, so progress is published for every card.
                if (numCards % 1 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(numCards);
                }
            }
            // Unlike the other methods, this one never sets transactionFinished.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }

        // ensure correct nodes
        invalidateNumbers(256, -2);
        if (numCardsFixed > 0) {
            errors.append("\n");
            errors.append(numCardsFixed);
            errors.append(" orphaned cards found");
            errors.append("\n");
        }
        if (numCardsDeleted > 0) {
            errors.append("\n");
            errors.append(numCardsDeleted);
            errors.append(" invalid cards found");
            errors.append("\n");
        }

        // write errors that occurred into transaction result string
        errors.append("\n");
        if (errors.length() > 3)
            sTransactionResult = errors.toString();
        else if (_ItemListPage.sComFifo.size() == 0)
            sTransactionResult = mContext.getString(R.string.info_no_lost_cards_found);
    }


/**
 * <pre>
 * Downloads and caches all missing media in this node into mmf cache.
 * @param context        context used for string reading from resources
 * @param node           node used for searching cards
 * @param level          level to be searched for
 * @param properLevel    passed on to genWhere of the node
 * @param color          passed on to genWhere of the node
 * @param parentTask     reference to the AsyncTaskEx calling this method (used for progress messages)
 * @return               numbers of finished downloads, already cached files, links not found, download problems
 *                       and unsupported links
 */
    public int[] downloadLinks(Context context, CardNode node, int level, boolean properLevel, String color,
              AsyncTaskEx<Context, Integer, String> parentTask) {
        String searchWord = node.genWhere(level, properLevel, color);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[] {"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "ItemPath"},
                    searchWord, null, null, null, "ItemPath");
        // The query has ten columns, so numFields is 9. The loop reads indices 1 to 8 (Field1 to
        // Field8), skipping _id at 0 and ItemPath at 9.
        int numFields = cursor.getColumnCount() - 1;    // skip ItemPath (last column)
        int numDownloadsProblems = 0;
        int numDownloadsFinished = 0;
        int numExistingLocalUris = 0;
        int numUnSupportedLinks = 0;
        int numUrisNotFound = 0;
        int numCards = 0;
        int count = cursor.getCount();
        int ind1;
        int uriInd;
        if (parentTask != null)
            parentTask.setProgressRange(count);

        // check if SD card is there
        if (!FileIo.getSdState(Tools.getActivity(context), false)) {
            // This early return leaves every count at zero, with the reason in sTransactionResult.
            sTransactionResult = context.getString(R.string.err_sd_card_not_accessible);
            cursor.close();
            return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
        }

        // ensure that Internet can be accessed
        if (!FileIo.hasNetworkConnection(context)) {
            sTransactionResult = context.getString(R.string.sorry_network_connection_needed);
            cursor.close();
            return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
        }

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                for (ind1 = 1; ind1 < numFields; ind1++) {
                    String fieldStr = cursor.getString(ind1);
                    String fieldStrLc = fieldStr.toLowerCase();     // search in lowercase string

                    // go through list over all endings
                    for (int i1 = Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES, i2 = 0; i2 < i1; i2++) {
                        String ending = Constants.MMF_ENDINGS[i2];
                        uriInd = -1;

                        // handle multiple occurrences
                        while ((uriInd = fieldStrLc.indexOf(ending, uriInd + 1)) >= 0) {
                            // An ending counts only when it closes the text or is followed by a
                            // space or newline, so ".jpgx" inside a word is not taken as a link.
                            if (ending.length() + uriInd == fieldStr.length() || fieldStr.charAt(ending.length() + uriInd) == ' ' || fieldStr.charAt(ending.length() + uriInd) == '\n') {
                                // first search in reverse direction for "http://"
                                int ind3 = Math.max(fieldStrLc.lastIndexOf("http://", uriInd), fieldStrLc.lastIndexOf("https://", uriInd));
                                int ind2 = Math.max(fieldStr.lastIndexOf(" ", uriInd), fieldStr.lastIndexOf("\n", uriInd));
                                String link;
                                // There must be a space or return before http. If you have www.example.com/http://bla.mmv, this is one URI (that works)
                                if (ind3 >= 0 && ind3 < uriInd && ind3 > ind2)
                                    link = fieldStr.substring(ind3, Constants.MMF_ENDINGS[i2].length() + uriInd);
                                else
                                    continue;

                                // now build hash string as file name
                                String fileName = FileIo.getHashFromString(link.toLowerCase()) + Constants.MMF_ENDINGS[i2];

                                // we have an embedded memorion links, replace by real link
                                if (link.startsWith("http://memorion/"))
                                    link = "https://media.example/library/LA/" + link.substring(16);
                                String filePathName = Settings.mSdPath + "/Cache/" + fileName;
                                File cachedFile = (new File(filePathName));
                                // Files already in the cache are counted and not downloaded again.
                                if (cachedFile.exists())
                                    numExistingLocalUris++;
                                else {
                                    try {
                                        int result = FileIo.downloadFileFromUrl(link, filePathName, 3,
                                                i2 < Constants.NUM_IMAGE_TYPES, false);
                                        // Result codes other than 0 to -3 are not counted in any
                                        // total.
                                        switch (result) {
                                            case -3:
                                                numUnSupportedLinks++;
                                                break;
                                            case -2:
                                                numDownloadsProblems++;
                                                break;
                                            case -1:
                                                numUrisNotFound++;
                                                break;
                                            case 0:
                                                numDownloadsFinished++;
                                                break;
                                        }
                                    }
                                    catch (IOException exception) {
                                        numDownloadsProblems++;
                                        Tools.handleException(exception);
                                        sTransactionResult = sTransactionResult + "I/O error: Problem with downloding of: " +
                                                link + "\n";
                                    }
                                }
                            }
                        }
                    }
                }

                numCards++;
                if (numCards % 1 == 0) {
                    if (parentTask != null)
                        parentTask.doPublishProgress(numCards);
                }
            }

            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception exception) {
            Tools.handleException(exception);
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }

        // The result text is cleared at the end, so messages added to it during the loop do not
        // outlast the call.
        sTransactionResult = "";

        return new int[] {numDownloadsFinished, numExistingLocalUris, numUrisNotFound, numDownloadsProblems, numUnSupportedLinks};
    }


} // class CardTopNode
