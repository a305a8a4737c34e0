package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CardNode {

    protected CardDatabase mDatabase;
    protected CardTopNode mTopNode;
    private String mName;
    protected String mDescription;
    protected String mLanguage1;


    protected ArrayList<CardNode> mNodes;

    /**
     * Both are reset at each repairCards call and filled with reports on doublet and hidden cards.
     */
    public StringBuilder mDoubletIdxExtracts;
    public StringBuilder mHiddenIdxExtracts;


    // fetch the unique peer set for the currently selected items:
    // also returns a list of corresponding folder trees
    // null if no peer is listed:
    public String[] getFamilyNodesAndIdsOfSelection(
            int nNodeFlags, boolean bSetSelectedFlag, String cardIdExtract, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        // Ids are not deduplicated: a peer reached from several selected cards is appended once
        // per card. Paths are unique through the set.
        StringBuilder sbCardIds = new StringBuilder();
        HashSet<String> nodePaths = new HashSet<>();

        String where = genWhere(nNodeFlags, bSetSelectedFlag, cardIdExtract);


        Cursor cursor = null;

        db = mDatabase.getWritableDatabase();

        cursor = db.query("FlashCards", new String[]{"_id", "PeerId", "ItemPath"}, where, null, null, null, null);

        int rows = cursor.getCount();
        if (progress != null) {
            progress.setProgressRange(rows);
        }


        // start transaction:
        db.beginTransaction();

        Cursor peerCursor = null;
        try {

            // set counter for progress display and loop through all cards
            int progressCount = 0;
            int cardIdx = 0;
            String peerId, itemPath;
            while (cursor.moveToNext()) {

                cardIdx = cursor.getInt(0);
                peerId = cursor.getString(1);
                itemPath = cursor.getString(2);

                // Drops up to Settings.sFamilyRange trailing segments, stopping when no "/" is
                // left. With range 2, "Database/A/B/C" becomes "Database/A". Peers match by plain
                // string prefix on this value.
                for (int i = 0; i < Settings.sFamilyRange; i++) {
                    if (itemPath.contains("/")) {
                        itemPath = itemPath.substring(0, itemPath.lastIndexOf("/"));

                    } else {
                        break;
                    }
                }

                // PeerId "0" means the card has no peers.
                if (peerId.equals("0")) {
                    continue;
                }

                // list the peers:
                peerCursor = db.query("FlashCards", new String[]{"_id", "ItemPath"}, "PeerId = " + peerId, null, null, null, null);

                while (peerCursor.moveToNext()) {
                    int peerCardIdx = peerCursor.getInt(0);
                    // The selected card itself is never listed as its own peer.
                    if (peerCardIdx != cardIdx) {
                        String peerItemPath = peerCursor.getString(1);
                        if (peerItemPath.startsWith(itemPath)) {
                            sbCardIds.append(",");
                            sbCardIds.append(peerCardIdx);
                            if (!nodePaths.contains(peerItemPath)) {
                                nodePaths.add(peerItemPath);
                            }
                        }
                    }
                }
                peerCursor.close();
                // Nulled so the finally block only closes a peer cursor left open by an exception.
                peerCursor = null;

                // give regular progress feedback:
                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }

            }

            // Only a loop that finished without exception marks the transaction successful and
            // sets transactionFinished.
            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;


        } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {

            // end transaction:
            db.endTransaction();

            // close DB cursors:
            if (cursor != null) {
                cursor.close();
            }
            if (peerCursor != null) {
                peerCursor.close();
            }
        }

        if (sbCardIds.length() > 0) {
            StringBuilder sbPaths = new StringBuilder();
            for (String nodePath : nodePaths) {
                sbPaths.append("\n");
                sbPaths.append(nodePath);
            }
            // Returns newline-separated paths and comma-separated ids, with the leading separator
            // dropped. Path order follows the HashSet and is unspecified.
            return new String[]{sbPaths.substring(1), sbCardIds.substring(1)};
        } else {
            return null;
        }

    }


    public CardNode getFamilyRangeNode() {

        // if 5 ancestors, work on top level:
        if (Settings.sFamilyRange > 4) {
            return mTopNode;


        } else if (isLanguageStack()) {

            if (getNodeLevel() > 1) {

                String lang1 = getLanguage1();
                String lang2 = getLanguage2();

                CardNode node = this;

                // && binds tighter than ||. When hasFamilyId() is true for this node, the loop
                // climbs all the way to the root.
                while (node.getParent() != null &&
                        (node.getParent().isLanguageStack() &&
                                node.getParent().getLanguage1().equals(lang1) &&
                                node.getParent().getLanguage2().equals(lang2) ||
                                hasFamilyId())) {

                    node = node.getParent();
                }

                return node;

            } else {
                return mTopNode;
            }
        } else {

            CardNode node = this;
            // Climbs the same number of levels that getFamilyNodesAndIdsOfSelection trims from
            // ItemPath, stopping early at the root.
            for (int i = 0; i < Settings.sFamilyRange; i++) {
                if (node.getParent() != null) {
                    node = node.getParent();
                }
            }

            return node;
        }
    }


    public void getNullLanguages(StringBuilder sb, int iLevel) {

        if (mLanguage1 != null && mLanguage1.equals("null")) {
            sb.append("\n");
            // The dot string has 20 characters, so iLevel must stay between 0 and 10. Matches the
            // literal text "null", not a Java null.
            sb.append("....................".substring(0, iLevel * 2));
            sb.append(mName);
        }

        for (CardNode node : mNodes) {
            node.getNullLanguages(sb, iLevel + 1);
        }

    }


    public void getLWNullLanguages(StringBuilder sb, int iLevel) {

        // The literal "null" language only counts on nodes whose description starts with
        // "LanguageWizard". mDescription must not be null.
        if (getLanguage1().equals("null") && mDescription.startsWith("LanguageWizard")) {
            sb.append("\n");
            sb.append("....................".substring(0, iLevel * 2));
            sb.append(mName);
        }

        for (CardNode node : mNodes) {
            node.getLWNullLanguages(sb, iLevel + 1);
        }

    }


    /**
     * Counters come back in this fixed order: orphaned without known path, orphaned top-level
     * cards, paths over 8 segments, changed family, empty bond ids, unknown bond ids, duplicate
     * ids, hidden cards, deleted cards. Only the final update honours writeChanges. Deletions,
     * rewrites and orphan node creation always run.
     */
    public int[] repairCards(int nNodeFlags, boolean bSetSelectedFlag, String cardIdExtract, boolean writeChanges, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        ContentValues values;

        String cardIdx, itemPath, cardNode, cardParent, cardLevel1;
        String[] targetPathFields, bondArray;

        String where = genWhere(nNodeFlags, bSetSelectedFlag, cardIdExtract);


        Cursor cursor = null;

        db = mDatabase.getWritableDatabase();

        cursor = db.query("FlashCards", new String[]{"_id", "ItemPath", "Node", "Parent", "Level1", "BondId", "Field1", "Field2", "IsNode"}, where, null, null, null, null);

        int rows = cursor.getCount();
        if (progress != null) {
            progress.setProgressRange(rows);
        }

        int orphanedCardsWithoutPath = 0;
        int orphanedCardsWithDuplicPath = 0;
        HashSet<String> orphanedNodeNames = new HashSet<>();
        int orphanedPaths = 0;
        int changedFamily = 0;
        int brokenNodeNames = 0;
        int brokenParentNames = 0;
        int brokenLevel1Names = 0;
        int faultyBonds = 0;
        int orphanedBonds = 0;
        int duplicateFields = 0;
        int hiddenCards = 0;
        int deletedCards = 0;

        HashSet<String> reservedPaths;
        // Keyed by _id, so any repeated _id in the cursor marks a duplicate row.
        HashMap<String, String> uniqueFields = new HashMap<>(rows * 2);
        String[] pathFields = mTopNode.getAllSubNodePaths();
        // All node paths of the tree. A card whose ItemPath is not among them has no folder.
        reservedPaths = new HashSet<>(pathFields.length * 3 / 2);
        for (String path : pathFields) {
            reservedPaths.add(path);
        }


        // track erroneous cards:
        StringBuilder sbCardIdxs = new StringBuilder();
        values = new ContentValues();
        HashSet<String> bondIds = null;

        // debugging stuff:
        mDoubletIdxExtracts = new StringBuilder();
        mHiddenIdxExtracts = new StringBuilder();


        // start transaction:
        db.beginTransaction();
        try {

            int progressCount = 0;


            // hash existing bond rules:
            boolean foundOrphanedBonds = false;

            bondIds = new HashSet<>();

            Cursor bondCursor = db.query("Bond", new String[]{"Id"}, null, null, null, null, null);
            while (bondCursor.moveToNext()) {
                bondIds.add(bondCursor.getString(0));
            }
            bondCursor.close();

            // Bond cleanup runs only when the Bond table has at least one row. With an empty
            // table, bond lists are left as they are.
            if (bondIds.size() > 0) {
                foundOrphanedBonds = true;
            }


            // loop through all cards:
            while (cursor.moveToNext()) {

                itemPath = cursor.getString(1);

                targetPathFields = itemPath.split("/", -1);

                cardNode = cursor.getString(2);
                cardParent = cursor.getString(3);
                cardLevel1 = cursor.getString(4);

                String bondIdList = cursor.getString(5);
                cardIdx = cursor.getString(0);


                boolean isNode = cursor.getInt(8) > 0;

                // cards without a bond id list are deleted:
                if (bondIdList == null) {
                    deletedCards++;
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    continue;
                }

                bondArray = cursor.getString(5).split(",", -1);
                values.clear();

                // Node rows in FlashCards are deleted and counted together with cards lacking a
                // bond list.
                if (isNode) {
                    deletedCards++;
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    continue;

                } else {

                    // A second row with an _id already seen is a doublet. The card is read once,
                    // every row with that id is deleted, and the card is written back, leaving a
                    // single row.
                    String fields = uniqueFields.get(cardIdx);
                    if (fields != null) {

                        duplicateFields++;

                        mDoubletIdxExtracts.append("\n\nCardIdx: " + cardIdx + "\n1st Card, Field #1 and #2:\n" +
                                cursor.getString(6) + "\n" + cursor.getString(7) + "\n2nd Card, Field #1 and #2:" + fields);

                        Card card = new Card("");
                        card.readCard(mDatabase, cursor.getInt(0));
                        mDatabase.getWritableDatabase().delete("FlashCards", "_id = '" + cardIdx + "'", null);
                        card.rewriteCard(mDatabase.getWritableDatabase(), 3);


                    } else {
                        uniqueFields.put(cardIdx, "\n" + cursor.getString(6) + "\n" + cursor.getString(7));
                    }
                }


                // After any rewrite, a card for which this lookup finds no row counts as hidden.
                // It is read, deleted and written again.
                Cursor notDeletedCursor = mDatabase.queryCursor(false, false, "FlashCards", Constants.CARD_COLUMNS_WITH_IDX, "_id = '" + cardIdx + "'", null, null, null, null, null);
                int rw = notDeletedCursor.getCount();
                if (rw == 0) {
                    hiddenCards++;

                    mHiddenIdxExtracts.append("\n\nCardIdx: " + cardIdx + "\nField #1 and #2:\n" +
                            cursor.getString(6) + "\n" + cursor.getString(7));

                    // read and re-save the card to heal the hidden one:
                    Card card = new Card("");
                    card.readCard(mDatabase, cursor.getInt(0));
                    mDatabase.getWritableDatabase().delete("FlashCards", "_id GLOB '" + cardIdx + "'", null);
                    card.rewriteCard(mDatabase.getWritableDatabase(), 3);

                }
                notDeletedCursor.close();


                boolean pathExists = reservedPaths.contains(itemPath);
                int size = targetPathFields.length;
                // Top-level cards (one path segment) and cards whose path is no known node path
                // are moved. A card with a Node name goes to Database/OrphanedCards/<Node>, and
                // that name is remembered so a matching subnode is created after the loop.
                if (size == 1 || !pathExists) {

                    // cards on top level or with an unknown path are moved to OrphanedCards:

                    if (pathExists) {
                        orphanedCardsWithDuplicPath++;
                    } else {
                        orphanedCardsWithoutPath++;
                    }

                    String parent = "";
                    if (cardNode != null && !cardNode.isEmpty()) {
                        parent = cardNode;
                        values.put("Node", cardNode);
                        values.put("Parent", "OrphanedCards");
                        values.put("Level1", "OrphanedCards");
                        values.put("ItemPath", "Database/OrphanedCards/" + cardNode);
                        if (!orphanedNodeNames.contains(parent)) {
                            orphanedNodeNames.add(parent);
                        }

                    } else {
                        values.put("Node", "OrphanedCards");
                        values.put("Parent", "Database");
                        values.put("Level1", "OrphanedCards");
                        values.put("ItemPath", "Database/OrphanedCards");
                    }
                }

                // Overlong paths are only counted, never changed.
                if (targetPathFields.length > 8) {
                    orphanedPaths++;
                }


                // Node, Parent and Level1 are only checked when the card was not moved. For
                // "Database/Lang/Verbs" they must be "Verbs", "Lang" and "Lang". They must be
                // non-null here, since an exception rolls back the whole repair.
                if (values.size() == 0) {

                    boolean changedParentNodes = false;

                    int iTfNode = targetPathFields.length - 1;
                    if (!cardNode.equals(targetPathFields[iTfNode])) {
                        brokenNodeNames++;
                        changedParentNodes = true;
                        values.put("Node", targetPathFields[iTfNode]);
                    }

                    if (iTfNode > 0) {
                        iTfNode--;
                        if (!cardParent.equals(targetPathFields[iTfNode])) {
                            brokenParentNames++;
                            changedParentNodes = true;
                            values.put("Parent", targetPathFields[iTfNode]);
                        }
                    }

                    if (targetPathFields.length > 1) {
                        if (!cardLevel1.equals(targetPathFields[1])) {
                            brokenLevel1Names++;
                            changedParentNodes = true;
                            values.put("Level1", targetPathFields[1]);
                        }
                    }

                    if (changedParentNodes) {
                        changedFamily++;
                    }
                }


                boolean cleanBondRules = false;
                // Single-entry bond lists are never checked. split with -1 keeps empty entries, so
                // "3,,7" yields "3", "" and "7", and the empty one counts as faulty.
                if (bondArray.length > 1) {

                    if (foundOrphanedBonds) {

                        // loop through all bond ids, and remove empty or unknown ones:
                        String testId;

                        for (int i = 0; i < bondArray.length; i++) {

                            if (bondArray[i].equals("")) {

                                bondArray[i] = null;
                                faultyBonds++;
                                cleanBondRules = true;

                            } else if (bondArray[i] == null) {

                                continue;

                            } else {
                                testId = bondArray[i];

                                if (!bondIds.contains(testId)) {
                                    bondArray[i] = null;
                                    orphanedBonds++;
                                    cleanBondRules = true;
                                }
                            }
                        }

                        if (cleanBondRules) {
                            values.put("BondId", Tools.concatStringsRemoveNulls(bondArray, ","));
                        }
                    }
                }

                // The id is recorded whenever a change is pending, even if writeChanges is false.
                // values is cleared per card, so it holds only this card's changes.
                if (values.size() > 0) {

                    String cardId = cursor.getString(0);
                    sbCardIdxs.append(",");
                    sbCardIdxs.append(cardId);
                    if (writeChanges) {

                        db.update("FlashCards", values, "_id=" + cardId, null);
                    }
                }


                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }
            }

            // OrphanedCards and each remembered subnode are inserted only if missing, then the
            // node tree is saved.
            if (orphanedCardsWithoutPath > 0 || orphanedCardsWithDuplicPath > 0) {

                CardNode orphans = mTopNode.getNode("OrphanedCards");
                if (orphans == null) {
                    orphans = mTopNode.insertNode(
                            new CardNode(mDatabase, mTopNode, mTopNode, "OrphanedCards", true, false));
                }
                for (String parent : orphanedNodeNames) {
                    if (orphans.getNode(parent) == null) {
                        orphans.insertNode(
                                new CardNode(mDatabase, mTopNode, orphans, parent, true, false));
                    }
                }

                orphans.invalidateNumbers(256, -1);

                mTopNode.saveToNodeDatabase("repairCards");
            }

            if (sbCardIdxs.length() > 0) {
                CardTopNode.sServiceCardIdxs = sbCardIdxs.toString().substring(1);
                Tools.logProg("brokenNodeNames: " + brokenNodeNames +
                        ", brokenParentNames: " + brokenParentNames +
                        ", brokenLevel1Names: " + brokenLevel1Names);
            }

            // Cleared only after the loop and orphan handling completed without an exception.
            Settings.clearGeneralFlag(1);

            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;


        } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }

        int[] arrCounters = {
                orphanedCardsWithoutPath,
                orphanedCardsWithDuplicPath,
                orphanedPaths,
                changedFamily,
                faultyBonds,
                orphanedBonds,
                duplicateFields,
                hiddenCards,
                deletedCards
        };

        return arrCounters;
    }


    /**
     * Selects cards whose FIELD1 to FIELD8 contain "<ins>" or "<del>". GLOB is case-sensitive.
     * Returns the number of matching rows even if processing stops early.
     */
    public int handleAllChangedCards(boolean unmarkAll, boolean bookmarkAll, AsyncTaskEx<Context, Integer, String> progress) {

        SQLiteDatabase db;

        ContentValues values;


        db = mDatabase.getWritableDatabase();

        String where = "";
        for (int i = 0; i < 8; i++) {
            where += " OR FIELD" + (i + 1) + " GLOB '*<ins>*' OR FIELD" + (i + 1) + " GLOB '*<del>*'";
        }
        where = where.substring(4);

        Cursor cursor = db.query("FlashCards", Constants.CARD_COLUMNS_WITH_IDX, where, null, null, null, null);

        int rows = cursor.getCount();

        StringBuilder sbCardIdxs = new StringBuilder();
        values = new ContentValues();

        if (progress != null) {
            progress.setProgressRange(rows);
        }

        // start transaction:
        db.beginTransaction();
        try {

            int progressCount = 0;

            HashSet<Integer> bookmarkedCards = new HashSet<>();
            if (!Settings.sBookmarkedList.isEmpty()) {
                String[] ids = Settings.sBookmarkedList.split(",");
                for (String id : ids) {
                    // Empty entries are skipped. A non-numeric entry throws and rolls back the
                    // whole run.
                    if (!id.isEmpty()) {
                        bookmarkedCards.add(Integer.parseInt(id));
                    }
                }
            }


            Card card = new Card("");
            while (cursor.moveToNext()) {

                card.readCard(cursor);

                if (bookmarkAll) {
                    // Bookmarking leaves the card's marks untouched, and the set removes repeats.
                    bookmarkedCards.add(card.cardIdx);

                } else {
                    Tools.acceptOrDiscardMarks(card.fields, true);
                    card.rewriteCard(mDatabase.getWritableDatabase(), 0);
                }

                if (progressCount++ % 5 == 0) {
                    if (progress != null) {
                        progress.doPublishProgress(progressCount);
                    }
                }
            }

            if (bookmarkAll) {
                Settings.setBookmarkedList(Tools.concatIntSet(bookmarkedCards, ","));
            }

            if (sbCardIdxs.length() > 0) {
                CardTopNode.sServiceCardIdxs = sbCardIdxs.toString().substring(1);
            }

            db.setTransactionSuccessful();
            mTopNode.transactionFinished = true;

       } catch (Exception ex) {
            Tools.handleException(ex);

        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }

        return rows;
    }


    public boolean hasActiveVerbixStacks(){

        // Depth-first search that stops at the first verb mapping whose name contains "(active)".
        if (isMappingWithVerb() && mName.contains("(active)")){
            return true;
        }


        for (CardNode node : mNodes) {

            if (node.hasActiveVerbixStacks()){
                return true;
            }
        }

        return false;
    }
}
