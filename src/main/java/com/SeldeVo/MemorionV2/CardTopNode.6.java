package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.util.HashMap;
import java.util.HashSet;

public class CardTopNode extends CardNode {
    public static String sTransactionResult = "";
    public static HashMap<Integer, Integer> sIdxLevelMap = null;
    public boolean transactionFinished;

    /**
     * Merges cards into the first card of each group and returns {cards consumed, groups merged,
     * groups tried}. With a filter, it holds groups split by "_", each a comma list of ids;
     * cardIds is a parallel id list. Both are rewritten on return to hold only the ids still left.
     * Without a filter, all selected cards form one group.
     */
    public int[] combineCards(StringBuilder filter, int selected, int order, boolean filterByItemPath, String itemPath, boolean inclSubpaths, StringBuilder cardIds, boolean keepSelection, HashSet<Integer> rowList, AsyncTaskEx<Context, Integer, String> task) {
        try {
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            boolean byId = filter != null;
            String[] idList = {""};
            HashSet<String> hashset = new HashSet<>();
            db.beginTransaction();
            String selIds = "";
            String cclIds = "";
            if (byId) {
                // The "-1," and ",-1" sentinels make every real id sit between separators, so
                // removeEntry can match ids at either end. They are stripped again before writing
                // back.
                cclIds = "-1," + cardIds.toString() + ",-1";
                String filterStr = filter.toString();
                idList = filterStr.split("_");
                selIds = "-1," + filterStr + ",-1";
                if (selected >= 0)
                    idList = new String[]{idList[selected]};
            }
            String subpathWildcard = inclSubpaths ? "*" : "";
            Cursor cursor = null;
            int combined = 0;
            int groups = 0;
            try {
                for (int group = 0; group < idList.length; group++) {
                    String groupIds = idList[group];
                    StringBuilder where = new StringBuilder();
                    if (byId) {
                        where.append("_id");
                        where.append(" IN (");
                        where.append(groupIds);
                        where.append(")");
                        if (!filterByItemPath) {
                            where.append(" AND ");
                            where.append("Selected");
                            where.append(" = 1");
                        }
                    } else {
                        where.append("Selected");
                        where.append(" = 1");
                    }
                    // With itemPath set, cards whose ItemPath GLOBs the path sort first, so one of
                    // them becomes the merge target. For example, "A/B" with subpaths becomes
                    // 'A/B*'. Order 0 sorts by interval, order 1 by commit date, and any other
                    // order leaves SQLite's order.
                    String orderBy = itemPath != null ? "CASE  WHEN ItemPath GLOB " + DatabaseUtils.sqlEscapeString(itemPath + subpathWildcard) + " THEN 0 ELSE 1 END" : filterByItemPath ? "Selected DESC" : order != 0 ? order != 1 ? "" : "DayCommmited DESC, DayCreated DESC" : "CurrInt DESC, DayCreated ASC";
                    String[] columns = new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "BondId"};
                    cursor = db.query("FlashCards", columns, where.toString(), null, null, null, orderBy, null);
                    ContentValues values = new ContentValues();
                    values.put("Selected", 0);
                    cursor.getCount();
                    Card card2 = new Card("");
                    String[][] extTokens = new String[2][];
                    String[] linkIds = new String[0];
                    // The -1 limit keeps trailing empty pieces of the delimiter spec.
                    String[] block = Settings.getTokenDelimiter().split("/", -1);
                    String combineWith = Settings.sCombineWith;
                    if (!combineWith.equals("\n"))
                        combineWith = combineWith + " ";
                    boolean ignoreCase = true;
                    if (Settings.sFriendsCaseSensitive) {
                        ignoreCase = false;
                    }
                    int nBlanks = 0;
                    boolean firstCard = true;
                    while (cursor.moveToNext()) {
                        int cardIdx = cursor.getInt(0);
                        if (firstCard) {
                            // the first card of a group is the one the others are merged into
                            card2.readCard(mDatabase, cardIdx);
                            // A non-selected first card, or one outside itemPath, skips the whole
                            // group. Because of the sort order, no later card in the group can
                            // qualify either.
                            if (!(card2.selected == 1 && (filterByItemPath || itemPath == null
                                    || card2.itemPath.equals(itemPath) || card2.itemPath.startsWith(itemPath) && inclSubpaths))) {
                                break;
                            }
                            extTokens[0] = Tools.getBlocks(card2.fields[0], block, true, ignoreCase, false, hashset);
                            extTokens[1] = Tools.getBlocks(card2.fields[1], block, true, ignoreCase, false, hashset);
                            linkIds = card2.linkIds.split(",");
                            // "".split(",") yields one empty element, so an empty link list is
                            // turned into an empty array.
                            if (linkIds[0].length() == 0) {
                                linkIds = new String[0];
                            }
                            // The target card is deselected in the database and dropped from the
                            // level map. It stays in the id lists when keepSelection is set.
                            db.update("FlashCards", values, "_id = " + card2.cardIdx, null);
                            HashMap<Integer, Integer> idxLevelMap = sIdxLevelMap;
                            if (idxLevelMap != null) {
                                idxLevelMap.remove(Integer.valueOf(cardIdx));
                            }
                            if (!keepSelection && byId) {
                                selIds = removeEntry(selIds, String.valueOf(cardIdx));
                                cclIds = removeEntry(cclIds, String.valueOf(cardIdx));
                                card2.selected = 0;
                            }
                            combined++;
                            groups++;
                            firstCard = false;
                        } else {
                            // Cursor columns 1 to 8 are Field1 to Field8, so ix indexes
                            // card2.fields directly.
                            for (int ix = 0; ix < 8; ix++) {
                                String item = cursor.getString(ix + 1);
                                // The first two fields are merged as a deduplicated set of
                                // delimiter blocks. They are rejoined with combineWith below.
                                if (ix < 2) {
                                    if (!card2.fields[ix].equals(item)) {
                                        for (String curEntry : Tools.getBlocks(item, block, true, ignoreCase, false, hashset)) {
                                            if (Tools.findInStrings(extTokens[ix], curEntry) < 0)
                                                extTokens[ix] = Tools.appendStrings(extTokens[ix], curEntry);
                                        }
                                    }
                                } else if (!item.isEmpty() && !card2.fields[ix].equals(item) && !item.equals(card2.fields[ix])) {
                                    // The other fields are merged line by line, adding only lines
                                    // the target lacks. An empty target field simply takes the
                                    // incoming text.
                                    if (!card2.fields[ix].isEmpty()) {
                                        String[] curEntries = card2.fields[ix].split("\n");
                                        String[] newEntries = item.split("\n");
                                        for (int jx = 0; jx < newEntries.length; jx++) {
                                            if (Tools.findInStrings(curEntries, newEntries[jx]) < 0)
                                                curEntries = Tools.appendStrings(curEntries, newEntries[jx]);
                                            card2.fields[ix] = Tools.concatStrings(curEntries, "\n");
                                        }
                                    } else {
                                        card2.fields[ix] = item;
                                    }
                                }
                            }
                            card2.fields[0] = Tools.concatStrings(extTokens[0], combineWith);
                            card2.fields[1] = Tools.concatStrings(extTokens[1], combineWith);
                            String[] bondIds = cursor.getString(9).split(",");
                            // An empty BondId splits to {""}, so it contributes no links.
                            if (bondIds[0].length() > 0) {
                                for (String bondId : bondIds) {
                                    if (Tools.findInStrings(linkIds, bondId) < 0)
                                        linkIds = Tools.appendStrings(linkIds, bondId);
                                }
                                if (linkIds.length > 0)
                                    card2.linkIds = Tools.concatStrings(linkIds, ",");
                            }
                            // The target is rewritten after each absorbed card and the absorbed
                            // card is deleted. A one-card group therefore only gets its Selected
                            // flag cleared.
                            card2.rewriteCard(db, 0);
                            Card.removeCardFromDatabase("_id = " + cardIdx, false, rowList, null);
                            if (byId) {
                                selIds = removeEntry(selIds, String.valueOf(cardIdx));
                                cclIds = removeEntry(cclIds, String.valueOf(cardIdx));
                            }
                            combined++;
                        }
                        // Progress for the unfiltered case is published every 10 cards.
                        if (groupIds.isEmpty()) {
                            nBlanks++;
                            if (nBlanks % 10 == 0 && task != null) {
                                task.doPublishProgress(nBlanks);
                            }
                        }
                    }
                    if (task != null) {
                        // Progress is scaled to 0 to 99 per group. For example, 3 groups give 33,
                        // 66 and 99.
                        task.doPublishProgress((group + 1) * 99 / idList.length);
                    }
                }
                db.setTransactionSuccessful();
                transactionFinished = true;
            } catch (Exception e) {
                // Without setTransactionSuccessful, endTransaction rolls back every merge in this
                // call. The error text is appended for the caller.
                sTransactionResult = sTransactionResult + "SQL Error: " + e.getMessage() + "\n";
                Tools.handleException(e);
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (byId) {
                cardIds.setLength(0);
                // Six characters is the length of the two sentinels alone. For example, "-1,5,-1"
                // after removing 5 becomes "-1,-1", which yields an empty list.
                if (cclIds.length() > 6) {
                    cardIds.append(cclIds.substring(3, cclIds.length() - 3));
                }
                filter.setLength(0);
                if (selIds.length() > 6) {
                    filter.append(selIds.substring(3, selIds.length() - 3));
                }
            }
            return new int[]{combined, groups, idList.length};
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Removes one id from a list that uses "," inside groups, "_" between groups and "\n" between
     * lines, while keeping the separators consistent. The lookahead stops "5" from matching inside
     * ",57". Ids come from String.valueOf(int), so they carry no regex metacharacters.
     */
    private String removeEntry(String string, String entryStr) {
        String oldLen = string;
        String newLen = oldLen;
        newLen = newLen.replaceAll("(," + entryStr + ")(?=[_,\n])", "");
        newLen = newLen.replaceAll("(_" + entryStr + ",)", "_");
        newLen = newLen.replaceAll("(_" + entryStr + "\n)", "\n");
        newLen = newLen.replaceAll("(_" + entryStr + "_)", "_");
        newLen = newLen.replaceAll("(\n" + entryStr + ",)", "\n");
        newLen = newLen.replaceAll("(\n" + entryStr + "_)", "\n");
        return newLen.replaceAll("(\n" + entryStr + "\n)", "\n\n");
    }

    /**
     * Swaps the contents of two columns on every card matched by genWhere and returns the number
     * of matched cards. The column names are inserted into the SQL text, so they must be real
     * column names.
     */
    public int swapFields(CardNode selNode, int order, boolean filterByItemPath, String itemPath, String fldNameStr1, String fldNameStr2, boolean swapFieldNames, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        String fldNameArr1 = fldNameStr1;
        String fldNameArr2 = fldNameStr2;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id", fldNameArr1, fldNameArr2, "UpdateInfo"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        SQLiteStatement update = db.compileStatement("UPDATE FlashCards SET " + fldNameArr1 + " = ?, " + fldNameArr2 + " = ?, UpdateInfo = ?  WHERE _id = ?");
        db.beginTransaction();
        try {
            int i_card = 0;
            while (cursor.moveToNext()) {
                String fldContents1 = cursor.getString(1);
                String fldContents2 = cursor.getString(2);
                String updateInfo = cursor.getString(3);
                // bindString throws on null, so a null field ends the loop in the catch and rolls
                // back all swaps.
                update.bindString(1, fldContents2);
                update.bindString(2, fldContents1);
                // The modification flag is set only when the swap actually changes the card. It is
                // computed from a copy of the fields read before the update.
                if (!fldContents2.equals(fldContents1)) {
                    int cardIdx = cursor.getInt(0);
                    Card card = new Card("");
                    card.readCard(mDatabase, cardIdx);
                    updateInfo = Card.setModFlag(updateInfo, (String[]) card.fields.clone());
                }
                update.bindString(3, updateInfo);
                update.bindString(4, cursor.getString(0));
                update.execute();
                int i_card2 = i_card + 1;
                // Progress is published on cards 1, 6, 11 and so on, using the count done so far.
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            if (swapFieldNames) {
                int fldNum1 = Tools.findInStrings(Constants.CARD_COLUMNS, fldNameArr1);
                int fldNum2 = Tools.findInStrings(Constants.CARD_COLUMNS, fldNameArr2);
                // Order 0 stores field names on selNode itself. Otherwise, each selected child
                // node holds its own names.
                if (order == 0) {
                    selNode.swapFieldNames(fldNum1, fldNum2);
                } else {
                    for (CardNode node : selNode.getNodes()) {
                        if (node.getSelected())
                            node.swapFieldNames(fldNum1, fldNum2);
                    }
                }
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
            update.close();
        }
        return numCards;
    }

    /**
     * Moves field toField into position fromField and shifts the fields between them by one. Both
     * indexes must be valid for card.fields, and equal indexes leave the card unchanged.
     */
    public int rotateFields(CardNode selNode, int order, boolean filterByItemPath, String itemPath, int fromField, int toField, boolean rotateFieldNames, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        db.beginTransaction();
        try {
            int i_card = 0;
            Card card = new Card("");
            while (cursor.moveToNext()) {
                int i = 0;
                card.readCard(mDatabase, cursor.getInt(0));
                String tmpFld = card.fields[toField];
                // For example, from=1, to=3 turns [a,b,c,d] into [a,d,b,c], and from=3, to=1 turns
                // it into [a,c,d,b].
                if (fromField < toField) {
                    for (i = toField - 1; i >= fromField; i--) {
                        card.fields[i + 1] = card.fields[i];
                    }
                } else {
                    for (i = toField; i < fromField; i++) {
                        card.fields[i] = card.fields[i + 1];
                    }
                }
                card.fields[fromField] = tmpFld;
                card.rewriteCard(mDatabase.getWritableDatabase(), 1);
                int i_card2 = i_card + 1;
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            // The names are rotated by adjacent swaps in the same order as the fields, so they end
            // in the same arrangement. For example, [A,B,C,D] with swaps (2,3) then (1,2) gives
            // [A,D,B,C].
            if (rotateFieldNames) {
                if (fromField < toField) {
                    for (int i = toField - 1; i >= fromField; i--) {
                        int fldNum2 = i + 1;
                        if (order == 0) {
                            selNode.swapFieldNames(i, fldNum2);
                        } else {
                            for (CardNode node : selNode.getNodes()) {
                                if (node.getSelected())
                                    node.swapFieldNames(i, fldNum2);
                            }
                        }
                    }
                } else {
                    for (int i2 = toField; i2 < fromField; i2++) {
                        int fldNum1 = i2;
                        int fldNum22 = fldNum1 + 1;
                        if (order == 0) {
                            selNode.swapFieldNames(fldNum1, fldNum22);
                        } else {
                            for (CardNode node2 : selNode.getNodes()) {
                                if (node2.getSelected())
                                    node2.swapFieldNames(fldNum1, fldNum22);
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
        }
        return numCards;
    }

    /**
     * Writes fldContents into one column of every matched card. The count returned includes cards
     * that already held that value.
     */
    public int setField(CardNode selNode, int order, boolean filterByItemPath, String itemPath, String fldNameStr, String fldContents, AsyncTaskEx<Context, Integer, String> task) {
        String where = selNode.genWhere(order, filterByItemPath, itemPath);
        String fldNameArr1 = fldNameStr;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Cursor cursor = db.query("FlashCards", new String[]{"_id", fldNameArr1, "UpdateInfo"}, where, null, null, null, null);
        int numCards = cursor.getCount();
        if (task != null) {
            task.setProgressRange(numCards);
        }
        SQLiteStatement update = db.compileStatement("UPDATE FlashCards SET " + fldNameArr1 + " = ?, UpdateInfo = ?  WHERE _id = ?");
        db.beginTransaction();
        try {
            int i_card = 0;
            while (cursor.moveToNext()) {
                String fldContents1 = cursor.getString(1);
                String updateInfo = cursor.getString(2);
                // A null fldContents makes bindString throw, which rolls back the whole update.
                update.bindString(1, fldContents);
                // Only cards whose value changes get the modification flag.
                if (!fldContents1.equals(fldContents)) {
                    int cardIdx = cursor.getInt(0);
                    Card card = new Card("");
                    card.readCard(mDatabase, cardIdx);
                    updateInfo = Card.setModFlag(updateInfo, (String[]) card.fields.clone());
                }
                update.bindString(2, updateInfo);
                update.bindString(3, cursor.getString(0));
                update.execute();
                int i_card2 = i_card + 1;
                if (i_card % 5 == 0 && task != null) {
                    task.doPublishProgress(i_card2);
                }
                i_card = i_card2;
            }
            db.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            cursor.close();
            update.close();
        }
        return numCards;
    }
}
