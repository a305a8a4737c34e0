package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import java.util.HashSet;

/**
 * Card links live in two mirrored comma lists: Bond.BondedTo holds the UniqueIds of the linked
 * cards, and FlashCards.BondId holds the Bond ids of each card. Every change here must keep both
 * sides in step.
 */
public class CardTopNode extends CardNode {
    /**
     * Set true only after a commit succeeds in getAllLinksList or linkCardsEqualInOneField. It is
     * never reset here.
     */
    public boolean transactionFinished;

    public void breakLinks(Context c, int uniqueId, boolean selected, String specialWhere, String what) {
        breakLinks(c, mTopNode.genWhere(uniqueId, selected, specialWhere), what);
    }



    /**
     * Removes surplus bonds of type "v". On cards whose Node has no "Tense Cards", one "v" bond is
     * kept. On cards whose Node contains it, every "v" bond is broken.
     */
    public void removeAllVerbLinks(Context c, String where, AsyncTaskEx<Context, Integer, String> asyncTask) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        db.beginTransaction();
        Cursor cardCur = null, bondCur = null;
        Tools.tic();
        try {
            // get ids of all bonds involved with this
            cardCur = db.query("FlashCards", new String[] {"BondId", "Node"}, where + " AND BondId != \"\"", null, null, null, null);
            int i=0, counter = cardCur.getCount();
            if (asyncTask != null) asyncTask.setProgressRange(counter);
            while (cardCur.moveToNext()) {
                String others = cardCur.getString(0);
                // The flag is true when Node does not contain "Tense Cards".
                boolean isTense = !cardCur.getString(1).contains("Tense Cards");
                if (others != null && !others.isEmpty()) {
                    String[] bondarray = others.split(",");
                    boolean foundOne = true;

                    //request each individual bond
                    for (int j = bondarray.length - 1; j >= 0; j--) {
                        bondCur = db.query("Bond", new String[]{"Type", "BondedTo"}, "Id = " + bondarray[j], null, null, null, null);
                        if (bondCur.moveToFirst()) { // bond does exist - otherwise that means that the database is not correctly linked
                            if (bondCur.getString(0).equals("v")) {
                                // Breaks every "v" bond after the first one met, or all of them
                                // when isTense is false.
                                if (!foundOne || !isTense) {
                                    // The "id V" form matters because breakLinks reads the bond id
                                    // before the first space. Its transaction nests in this one,
                                    // so an exception in any call rolls back the whole run.
                                    breakLinks(c, "UniqueId IN (" + bondCur.getString(1) + ")",
                                            bondarray[j] + " V");
                                }
                                foundOne = false;
                            }
                        }
                        bondCur.close();
                    }
                }
                // Publishes 1, 6, 11, ... to keep the progress updates cheap.
                if (i % 5 == 0 && asyncTask != null) //every 5 items is enough
                    asyncTask.doPublishProgress(i + 1);
                i++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCur != null) cardCur.close();
            if (bondCur != null) bondCur.close();
        }
        Log.v("removeAllVerbLinks", Tools.toc() + " ms");
    }

    public void removeLinkOnAllCards(Context c, String what) {
        // The bond id precedes the first space, as in "42 V". A string without a space changes
        // nothing.
        int pos = what.indexOf(' ');
        if (pos < 0) return;
        String linkedId = what.substring(0, pos);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor bondCursor = db.query("Bond", new String[]{"_id", "Type", "BondedTo"},
                "Id = " + linkedId, null, null, null, null);
        bondCursor.moveToFirst();
        breakLinks(c, "UniqueId IN (" + bondCursor.getString(2) + ")", what);
        bondCursor.close();
    }



    /**
     * "what" is "<id> <text>". Four no-break spaces mark a family entry, where the id is a PeerId.
     * Anything else names a Bond id.
     */
    public void breakLinks(Context c, String where, String what) { // can be one, a couple of or all cards
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        int pos = what.indexOf(' ');
        if (pos < 0) return;
        String linkedId = what.substring(0, pos);
        ContentValues theChange = new ContentValues();

        // This string contains spaces, so it passes the check above. It ignores "where" and clears
        // PeerId on all selected cards.
        if (what.equals("[-All Familie Bonds-]")) { // special handling for the whole family
            theChange.put("PeerId", 0);
            db.update("FlashCards", theChange, "Selected = 1", null);
            return;
        }
        if (what.indexOf("\u00a0\u00a0\u00a0\u00a0") >= 0) { // family bond entry
            theChange.put("PeerId", 0);
            db.update("FlashCards", theChange, where + " AND PeerId = " + linkedId, null);
            return;
        }
        // The card cursor is opened before the transaction begins, and it only reads.
        Cursor cardCursor = db.query("FlashCards", new String[]{"_id", "BondId", "UniqueId"}, where, null, null, null, null);
        Cursor bondCursor = null; // bond to be broken
        db.beginTransaction();
        try {
            bondCursor = db.query("Bond", new String[]{"_id", "Type", "BondedTo"}, "Id = " + linkedId, null, null, null, null);
            bondCursor.moveToFirst();
            String[] cardIds = bondCursor.getString(2).split(","); // cards bonded by this bond
            int bondRowId = bondCursor.getInt(0);

            final ContentValues newBondId = new ContentValues();
            final ContentValues newBondedTo = new ContentValues();
            while (cardCursor.moveToNext()) {
                // Drops the bond from the card's list, e.g. BondId "3,7,9" with linkedId "7"
                // becomes "3,9".
                String[] currentBondIds = cardCursor.getString(1).split(",");
                int pos1 = Tools.findInStrings(currentBondIds, linkedId);
                if (pos1 >= 0) currentBondIds[pos1] = null;
                newBondId.put("BondId", Tools.concatStringsRemoveNulls(currentBondIds, ","));
                db.update("FlashCards", newBondId, "_id = " + cardCursor.getString(0), null);

                // remove this card from the bond's card list
                int pos2 = Tools.findInStrings(cardIds, cardCursor.getString(2));
                if (pos2 >= 0) cardIds[pos2] = null;
            }
            // Cards outside "where" stay in BondedTo. When no card is left, the bond row itself is
            // deleted.
            String newString = Tools.concatStringsRemoveNulls(cardIds, ",");
            if (newString.length() > 0) {
                newBondedTo.put("BondedTo", newString);
                db.update("Bond", newBondedTo, "_id = " + bondRowId, null); //renew BondTo on bond to be removed
            } else {
                db.delete("Bond", "_id = " + bondRowId, null);  //remove bond
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCursor != null) cardCursor.close();
            if (bondCursor != null) bondCursor.close();
        }
    }



    public SpannableStringBuilder[] getAllLinksList(Context c) {
        String[] linkDescription;
        Cursor curType = null;

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String mLinkTypes = Settings.sLinkTypes;
        linkDescription = mLinkTypes.split("\n");
        db.beginTransaction();
        SpannableStringBuilder[] typeArray = null;
        try {
            curType = db.query("Bond", new String[]{"Type", "count(Type)"}, null, null, null, null, "Type ASC");
            typeArray = new SpannableStringBuilder[curType.getCount()];
            int j = 0;
            while (curType.moveToNext()) {
                String bondedTo = curType.getString(0);
                int count = curType.getInt(1);
                typeArray[j] = new SpannableStringBuilder();
                typeArray[j].append("\u00a0").append(bondedTo).append("\u00a0");
                // The inserted space is a slot that the ImageSpan over range 0..1 replaces with
                // the bond icon.
                typeArray[j].insert(0, " ");
                typeArray[j].setSpan(new ImageSpan(c, R.drawable.ic_button_bond_general), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (String aLinkDescription : linkDescription) {
                    // Settings lines read "prefix:text". Lines without a colon are skipped, and
                    // every prefix matching the start of the type adds its text. Parentheses turn
                    // into bold big text, e.g. "v:verb (tense)" shows "tense" emphasized.
                    String[] tempType = aLinkDescription.split(":");
                    if (bondedTo.startsWith(tempType[0]) && tempType.length > 1)
                        typeArray[j].append(": ").append(
                                Html.fromHtml(tempType[1].replace("(", "<b><big>").replace(")", "</big></b>")));
                }
                typeArray[j].append(" (").append(String.valueOf(count)).append(")");
                j++;
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (curType != null) curType.close();
        }
        return typeArray;
    }



    /**
     * Repairs both link lists. First, each bond keeps only the cards that list it back, and bonds
     * with none are deleted. Then each card drops the bond ids that did not survive. The counters
     * tally each kind of change.
     */
    public void validateLinks() {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cardCur=null, bondCur=null;
        ContentValues newBondedTo = new ContentValues();
        int[] count = new int[5];
        db.beginTransaction();
        try {
            bondCur = db.query("Bond", new String[] {"Id", "BondedTo"}, null, null, null, null, null);
            StringBuilder collectIds = new StringBuilder();
            while (bondCur.moveToNext()) {
                String id = bondCur.getString(0);
                String uniqueIds = bondCur.getString(1);
                cardCur = db.query("FlashCards", new String[] {"UniqueId", "BondId"}, "UniqueId IN (" + uniqueIds + ")", null, null, null, null);
                StringBuilder newBondedToString = new StringBuilder();
                while (cardCur.moveToNext()) {
                    String uniqueId = cardCur.getString(0);
                    String bondIds = cardCur.getString(1);
                    // A card counts as bonded only if its own BondId list names this bond.
                    if (Tools.findInStrings(bondIds.split(","), id) >= 0) {
                        newBondedToString.append(",").append(uniqueId);
                    }
                }
                if (newBondedToString.length() > 0) {
                    collectIds.append(",").append(id);                          // all used bonds collected in collectIds
                    newBondedToString.delete(0, 1); // remove leading comma
                    // Any difference in text rewrites BondedTo, even a mere reorder. That case is
                    // counted in count[1], and a changed membership in count[0].
                    if (!newBondedToString.toString().equals(uniqueIds)) {
                        if (Tools.haveSameElements(newBondedToString.toString(), uniqueIds, ",")) {
                            count[1]++;
                        } else {
                            count[0]++;
                        }
                        newBondedTo.put("BondedTo", newBondedToString.toString());
                        db.update("Bond", newBondedTo, "Id = " + id, null);
                    } else {
                        count[1]++;
                    }
                } else {
                    count[2]++;
                    db.delete("Bond", "Id = " + id, null); // bond not used
                }
                cardCur.close();
            }
            // This must run after the loop above, since it holds only the bonds that were kept.
            String[] bIds = collectIds.toString().split(",");
            cardCur = db.query("FlashCards", new String[] {"_id", "BondId"}, "BondId != ''", null, null, null, null);
            ContentValues newBondIds = new ContentValues();
            while (cardCur.moveToNext()) {
                int rowId = cardCur.getInt(0);
                String[] bondIds = cardCur.getString(1).split(",");
                for (int i=0; i< bondIds.length; i++) {
                    if (Tools.findInStrings(bIds, bondIds[i]) < 0) {
                        bondIds[i] = null;
                    }
                }
                String newBondIdsString = Tools.concatStringsRemoveNulls(bondIds, ",");
                if (!newBondIdsString.equals(cardCur.getString(1))) {
                    count[3]++;
                    newBondIds.put("BondId", newBondIdsString);
                    db.update("FlashCards", newBondIds, "_id = " + rowId, null);
                } else {
                    count[4]++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cardCur != null) cardCur.close();
            if (bondCur != null) bondCur.close();
        }
    }



    /**
     * Groups the selected cards by equal values in column "typ" and links each group of two or
     * more with newBondType.
     */
    public void linkCardsEqualInOneField(Context context, CardNode currentNode, String typ, String newBondType) {
        // if more then 2 cards have equal value in one field, than all need to be linked with n:n relations
        Tools.tic();

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cur=null;
        db.beginTransaction();
        try {
            // Sorting by typ makes equal values adjacent, so one forward pass finds every group.
            cur = db.query("FlashCards", new String[]{"_id", typ, "BondId"}, currentNode.genWhere(0, true, ""), null, null, null, typ + " ASC");
            int count = cur.getCount();
            if (count > 1) {
                cur.moveToNext();
                int pos = 0, found = 1;
                String curValue;
                do {
                    curValue = cur.getString(1);
                    HashSet<String> hsGroupBonds = new HashSet<>(); // bond ids found in this group
                    hsGroupBonds.add(cur.getString(2)); //  store first item
                    StringBuilder foundIds = new StringBuilder(cur.getString(0));
                    while (cur.moveToNext()) {
                        pos++;
                        if (curValue.equals(cur.getString(1))) { // same value as the first card of the group
                            foundIds.append(", ").append(cur.getString(0));
                            hsGroupBonds.add(cur.getString(2));
                            found++;
                        }
                        // pos counts the rows past the first one, so pos == count - 1 means the
                        // last row was just read.
                        if ((pos == count - 1) || !curValue.equals(cur.getString(1))) { // if at the end or another value is found
                            if (found > 1) {
                                foundIds.insert(0, "_id IN (").append(")");
                                // hsGroupBonds holds whole BondId strings. Different lists mean
                                // the group is partly bonded, so an existing newBondType link is
                                // broken and the group is then relinked. An identical non-empty
                                // list means there is nothing to do.
                                if (hsGroupBonds.size() > 1) { // there are already more then 1 different keywords in the elements of this group: rearrange
                                    SpannableStringBuilder[] typeArray = getLinksList(context, foundIds.toString(), false); // all elements of this keyword
                                    for (int i = 0; i < typeArray.length; i++) {
                                        String bond = typeArray[i].toString();
                                        int posStart = bond.indexOf('\u00a0');
                                        if (posStart < 0) break;
                                        // Only one character is compared, so newBondType is
                                        // expected to be a single letter.
                                        if (bond.substring(posStart + 1, posStart + 2).equals(newBondType)) {
                                            breakLinks(context, foundIds.toString(), bond);
                                            break;
                                        }
                                    }
                                    addLinks(foundIds.toString(), newBondType, 0L);
                                } else if (hsGroupBonds.contains("")) {
                                    addLinks(foundIds.toString(), newBondType, 0L);
                                }
                            }
                            found = 1;
                            // The cursor now rests on the first card of the next group, which the
                            // outer loop takes up as that group's first item. A last card left
                            // alone ends the loop without forming a group.
                            break;
                        }
                    }
                } while (!cur.isAfterLast());
            }
            db.setTransactionSuccessful();
            transactionFinished = true;
        } catch (Exception e) {
            if (currentNode == null) Tools.logProg("node == null");
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (cur != null) cur.close();
        }
    }



}
