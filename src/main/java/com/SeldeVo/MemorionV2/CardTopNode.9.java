package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database repair routines that fix flash card and node records, such as Verbix stacks, HTML fonts,
 * file links, tabs and creation dates.
 */
public class CardTopNode extends CardNode {

    /**
     * Must not be null before fixVerbixExtraStacks runs, which appends each stack name with a
     * leading line break.
     */
    public String mStacksWithDeletedCards;
    /**
     * This flag is only ever set to true in this class, never reset, so a caller checking a single
     * run has to clear it first.
     */
    public boolean transactionFinished;        // success flag for use in the calling class
    public boolean nodeStructureChanged;       // true, after the node structure has been changed by the fix methods

    // ----------------------------------------------------------------------------------------------------------
    // Deletes conjugation cards whose first tense has an empty form among its first four forms.
    //
    // Returns the number of deleted cards.
    // ----------------------------------------------------------------------------------------------------------
    public int fixIncompleteConjugationCards(ContextWrapper contextWrapper, AsyncTaskEx<Context, Integer, String> task) {
        int nExtended = 0;

        StringBuilder lSb = new StringBuilder();

        mTopNode.getVerbixStackPathsWith(lSb, "Conjugation Cards (", false);

        // The first character of the builder is dropped, so the list is expected to start with a
        // line break before the first path. Quotes are doubled before the line breaks become
        // "','", so only quotes inside paths are escaped: a/b'c becomes 'a/b''c'.
        if (lSb.length() > 0) {
            // replace line breaks with comma and quotes e.g. for "ItemPath IN ('a/b/c','x/y/z','e/f/g')"
            String lWhere = "ItemPath IN ('" + lSb.substring(1).replace("'", "''").replace("\n", "','") + "')";

            SQLiteDatabase lDB = mDatabase.getWritableDatabase();
            Cursor lCursor = lDB.query("FlashCards", new String[]{"_id", "Field4"}, lWhere, null, null, null, null);
            int lMax = lCursor.getCount();

            if (task != null) task.setProgressRange(lMax);

            ContentValues lCVals = new ContentValues();

            lDB.beginTransaction();
            try {
                while (lCursor.moveToNext()) {
                    int lCardId = lCursor.getInt(0);
                    String lCol4 = lCursor.getString(1);
                    // A fresh Verb for each card keeps parsed data from one card out of the next.
                    Verb lVerb = new Verb("xx", "dummy1", "yy", "dummy2");
                    try {
                        String lError = lVerb.deSerialize(lCol4, false, true);
                        // Cards that fail to deserialize are never deleted.
                        if (lError.length() == 0) {
                            // A first tense with fewer than four forms throws an
                            // IndexOutOfBoundsException here. The inner catch logs Field4, and
                            // that card is kept.
                            if (lVerb.moods.get(0).tenses.get(0).forms.get(0).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(1).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(2).form.length() == 0
                                    || lVerb.moods.get(0).tenses.get(0).forms.get(3).form.length() == 0) {
                                nExtended += lDB.delete("FlashCards", "_id = " + lCardId, null);
                            }
                        }
                    } catch (Exception e) {
                        Tools.logProg(lCol4);
                        Tools.handleException(e);
                    }
                }
                // The outer catch handles anything thrown outside the per-card try. endTransaction
                // then rolls back every delete of this run, and transactionFinished stays
                // unchanged.
                lDB.setTransactionSuccessful();
		    	this.transactionFinished = true;
            } catch (Exception e) {
				Tools.handleException(e);
			} finally {
			    lDB.endTransaction();
                lCursor.close();
            }
        }

        return nExtended;
    }

    // ----------------------------------------------------------------------------------------------------------
    //  Deletes the legacy active Verbix cards of the "(active) (1)" and "(passive) (1)" stacks,
    //  notes stacks that lost cards and removes stacks that became empty.
    //
    //  Returns the number of deleted cards.
    // ----------------------------------------------------------------------------------------------------------
    public int fixVerbixExtraStacks(ContextWrapper contextWrapper) {
        int nDeleted = 0;    // total no. of deleted cards

        StringBuilder lSb = new StringBuilder();

        mTopNode.getVerbixStackPathsWith(lSb, "(active) (1)", true);
        mTopNode.getVerbixStackPathsWith(lSb, "(passive) (1)", true);

        if (lSb.length() > 0) {
            String lPathsList = lSb.substring(1);
            String[] lCategoryPaths = lPathsList.split("\n");

            // The clause must contain " AND", because only the text before it is kept. Without it,
            // indexOf returns -1 and substring throws before anything is deleted.
            String lWhere = getWhereLegacyActiveVerbixCards(contextWrapper, lPathsList);

            // only the part before the first " AND" is used
            lWhere = lWhere.substring(0, lWhere.indexOf(" AND"));

            SQLiteDatabase lDB = mDatabase.getWritableDatabase();
            // No transaction is used here: the delete is committed at once, and
            // transactionFinished is not touched.
            nDeleted = lDB.delete("FlashCards", lWhere, null);

            for (String lPath : lCategoryPaths) {
                CardNode lCNode = mTopNode.getNode(lPath.split("/"));
                if (lCNode != null) {
                    // The old total must be read before invalidateNumbers, so it can be compared
                    // with the recounted total.
                    int nTot = lCNode.nTotal;
                    lCNode.invalidateNumbers(1 << 8, -1);
                    int nAfterDelete = lCNode.getnTotalDirect();
                    // Only stacks that had cards and lost some are listed. contains tests for a
                    // substring, so a name that already occurs in the list, also inside a longer
                    // name, is not added again.
                    if ((nTot > 0) && (nTot != nAfterDelete) && !mStacksWithDeletedCards.contains(lCNode.getFullName())) {
                        mStacksWithDeletedCards += "\n" + lCNode.getFullName();
                    }

                    // Any listed stack that now has no cards is removed, also one that was already
                    // empty before the delete.
                    if (nAfterDelete == 0) {
                        lCNode.getParent().removeNode(lCNode);
                    }
                }
            }
        }

        return nDeleted;
    }

    // ----------------------------------------------------------------------------------------------------------
    // Counts Verbix cards in the old format with "</td><td>" in Field1 or Field4.
    //
    // If idSet is not null, the ids of these cards are added to it.
    // Returns the number of cards found.
    // ----------------------------------------------------------------------------------------------------------
    public int checkVerbixOldFormat(HashSet<Integer> idSet, AsyncTaskEx<Context, Integer, String> task) {
        int nCards = 0;

        // A card whose stack path matches more than one of these patterns is counted once per
        // match in nCards, but idSet holds its id only once.
        for (String lStackPath : new String[]{"Conjugation Cards (", "(active)", "(passive)"}) {
            StringBuilder lSb = new StringBuilder();
            mTopNode.getVerbixStackPathsWith(lSb, lStackPath, false);

            if (lSb.length() > 0) {
                // replace line breaks with comma and quotes e.g. for "ItemPath IN ('a/b/c','x/y/z','e/f/g')"
                String lWhere = "ItemPath IN ('" + lSb.substring(1).replace("'", "''").replace("\n", "','") + "')";

                SQLiteDatabase lDB = mDatabase.getWritableDatabase();
                Cursor lCursor = lDB.query("FlashCards", new String[]{"_id", "Field1", "Field4"}, lWhere, null, null, null, null);
                int lMax = lCursor.getCount();

                if (task != null) task.setProgressRange(lMax);

                ContentValues lCVals = new ContentValues();

                lDB.beginTransaction();
                try {
                    while (lCursor.moveToNext()) {
                        int lCardId = lCursor.getInt(0);
                        String lCol1 = lCursor.getString(1);
                        String lCol4 = lCursor.getString(2);

                        // A NULL Field1 or Field4 makes contains throw. The outer catch then ends
                        // the loop, so the remaining cards for this pattern are not counted.
                        if (lCol1.contains("</td><td>") || lCol4.contains("</td><td>")) {
                            nCards++;

                            if (idSet != null) {
                                if (!idSet.contains(lCardId)) {
                                    idSet.add(lCardId);
                                }
                            }
                        }
                    }

                    lDB.setTransactionSuccessful();
                    transactionFinished = true;
                } catch (Exception e) {
                    Tools.handleException(e);
                } finally {
                    lDB.endTransaction();
                    if (lCursor != null)
                        lCursor.close();
                }
            }
        }

        return nCards;
    }

    // ---------------------------------------------------------------------------------------------------
    // Sets InDrill = 5 for all cards in drill
    // ---------------------------------------------------------------------------------------------------
    public void fixInStudy() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("InDrill", 5);
        // Every card with a nonzero InDrill, whatever its value, is set to 5. Cards with 0 are
        // left out.
        lDB.update("FlashCards", lCVals, "InDrill <> 0", null);

        Settings.setNextDelays("");
    }

    // ---------------------------------------------------------------------------------------------------
    // Sets stacks with wizard mode 4 but without a third language to wizard mode 3
    // ---------------------------------------------------------------------------------------------------
    public void fixLWTripleLanguageStacks() {
        // getLanguage3 must not return null, since isEmpty is called on it.
        for (CardNode lCnode : mNodes) {
            if (lCnode.getWizMod() == 4 && lCnode.getLanguage3().isEmpty()) {
                lCnode.setWizMod(3, true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces "https://farm" links in Field7 by "http://farm"
    // ---------------------------------------------------------------------------------------------------
    public void fixHttpsLinks(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTablesAndColumns = new String[]{"FlashCards", "_id", "Field7"};

        // Comparing against "" excludes empty links. NULL values are excluded too, because a
        // comparison with NULL is never true in SQL.
        String lWhere = "Field7 != ?";
        String[] lWhereArgs = new String[]{""};

        Cursor lCursor = lDB.query(lTablesAndColumns[0], new String[]{lTablesAndColumns[1], lTablesAndColumns[2]}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                String lLink = lCursor.getString(1);
                if (lLink.startsWith("https://farm")) {
                    // lCVals holds only Field7, so each put overwrites the previous card's value.
                    // replace changes every occurrence in the field, not just the leading one.
                    lCVals.put(lTablesAndColumns[2], lLink.replace("https://farm", "http://farm"));
                    lDB.update(lTablesAndColumns[0], lCVals, "_id=" + lCursor.getInt(0), null);
                }
                // n is incremented after the test, so progress is published at rows 1, 6, 11, ...
                // with those values.
                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }
            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces old <font color="#..."> tags by <fc:#...> tags.
    // Returns the number of changed cards.
    // ---------------------------------------------------------------------------------------------------
    public int fixOldFontColor(AsyncTaskEx<Context, Integer, String> task) {
        int nTotalCardsToBeChanged = 0;

        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        final String lMark = "%" + "<font color=" + "%";

        // 8 times "lMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lMark, lMark, lMark, lMark, lMark, lMark, lMark, lMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");
            // (?s) lets the tag content span line breaks, (?i) ignores case, and the reluctant .*?
            // ends at the first </font>. Example: <font color="#f00">red</font> becomes
            // <fc:#f00>red</fc>. Tags with other attributes or single quotes are not matched.
            Pattern lPattern = Pattern.compile("(?si)<font color=\"(#[0-9a-f]{3,8})\">(.*?)<\\/font>");

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId);
                // Fields are joined with tabs and split again with limit -1, so trailing empty
                // fields keep their positions. A tab inside a field would shift all later fields,
                // and a tag opened in one field can be matched up to a closing tag in a later
                // field.
                String lFieldsIn = Tools.concatStrings(lCard.fields, "\t");
                Matcher lMatcher = lPattern.matcher(lFieldsIn);

                StringBuffer lSb = new StringBuffer();
                while (lMatcher.find()) {
                    // quoteReplacement keeps "$" and "\" in the tag content literal in the
                    // replacement.
                    lMatcher.appendReplacement(lSb, Matcher.quoteReplacement("<fc:" + lMatcher.group(1) + ">" + lMatcher.group(2) + "</fc>"));
                }
                lMatcher.appendTail(lSb);
                // Only cards whose text actually changed are counted, but every selected card is
                // rewritten below.
                if (!lFieldsIn.equals(lSb.toString())) {
                    nTotalCardsToBeChanged++;
                }

                lCard.fields = lSb.toString().split("\t", -1);
                lCard.rewriteCard(lDB, 1);

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            if (lCursor != null)
                lCursor.close();
        }

        return nTotalCardsToBeChanged;
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces "file:/" + the start of the sd path by "file://" + the start of the sd path.
    // Returns the number of cards found.
    // ---------------------------------------------------------------------------------------------------
    public int fixFileLinks(Context context, AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        String lFilePageMark = "%file:/" + Settings.mSdPath.substring(0, 5) + "%";

        // 8 times "lFilePageMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");
            String lFilePageM = "file:/" + Settings.mSdPath.substring(0, 5);
            String lFileP = "file://" + Settings.mSdPath.substring(0, 5);

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId, false);
                lCard.fields = Tools.concatStrings(lCard.fields, "\t").replace(lFilePageM, lFileP).split("\t", -1);

                lCard.rewriteCard(mDatabase.getWritableDatabase(), 1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return lMax;
    }

    // ---------------------------------------------------------------------------------------------------
    // Copies files linked from the cache dir into the "Copied" folder on the sd path and relinks them
    //
    // int[0]: no. of copied files, int[1]: no. of missing files
    // ---------------------------------------------------------------------------------------------------
    public int[] fixDataCacheFiles(Context context, HashSet<Integer> idSet, AsyncTaskEx<Context, Integer, String> task) {
        int nTotalCopied = 0;
        int nTotalMissing = 0;

        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";

        final String lCachePath = context.getCacheDir().getPath();

        String lFilePageMark = "%" + lCachePath + "%";

        // 8 times "lFilePageMark" for "_LIKE ? OR "
        String[] lWhereArgs = new String[]{lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark, lFilePageMark};

        Cursor lCursor = lDB.query("FlashCards", new String[]{"_id"}, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            Card lCard = new Card("");

            String lNewPath = Settings.mSdPath + "/Copied";
            final File lPathFile = new File(lNewPath);
            // The result is ignored; if the folder already exists, nothing changes.
            lPathFile.mkdirs();

            // file links into the cache dir with one of the listed file extensions
            Pattern lPattern = Pattern.compile("(?i)\\Qfile:///" + lCachePath + "/\\E(.+?" + "\\.(" + Constants.FILETYPE_EXTENSIONS[26].replace("-","|") + "))(?=(?:\\s|$))");

            while (lCursor.moveToNext()) {
                int lCardId = lCursor.getInt(0);

                lCard.readCard(mDatabase, lCardId, false);
                Matcher lMatcher = lPattern.matcher(Tools.concatStrings(lCard.fields, "\t"));

                StringBuffer lSb = new StringBuffer();
                while (lMatcher.find()) {
                    String lFileName = lMatcher.group(1);
                    File lCacheFile = new File(lCachePath, lFileName);
                    File lSourceFile = new File(lPathFile, lFileName);

                    // A link whose cache file is gone but whose copy already exists under "Copied"
                    // gets no appendReplacement. The next appendReplacement or appendTail copies
                    // the text since the last append, so that link also stays unchanged. Only
                    // links with neither file go into idSet.
                    if (lCacheFile.exists()) {      // file is still in the cache dir
                        nTotalCopied++;
                        // Copied files stay on disk even if the transaction is rolled back later.
                        // A file linked twice is copied and counted twice.
                        FileIo.copyFile(lCacheFile.getAbsolutePath(), lSourceFile.getAbsolutePath(), false);
                        lMatcher.appendReplacement(lSb, "file://" + lSourceFile.getAbsolutePath());
                    } else if (!lSourceFile.exists()) { // destination not found
                        nTotalMissing++;
                        if (idSet != null) {
                            idSet.add(lCardId);
                        }

                        lMatcher.appendReplacement(lSb, lMatcher.group()); // link is kept unchanged
                    }
                }
                lMatcher.appendTail(lSb);

                lCard.fields = lSb.toString().split("\t", -1);
                lCard.rewriteCard(mDatabase.getWritableDatabase(), 1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return new int[]{nTotalCopied, nTotalMissing};
    }

    // ---------------------------------------------------------------------------------------------------
    // Replaces tabs in card fields by spaces.
    // Returns the number of cards found.
    // ---------------------------------------------------------------------------------------------------
    public int fixTabsOnCards(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lColumns = new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8"};

        String lWhere =
                "Field1 LIKE ? OR " +
                        "Field2 LIKE ? OR " +
                        "Field3 LIKE ? OR " +
                        "Field4 LIKE ? OR " +
                        "Field5 LIKE ? OR " +
                        "Field6 LIKE ? OR " +
                        "Field7 LIKE ? OR " +
                        "Field8 LIKE ?";
        String lWhereArg = "%" + "\t" + "%";
        String[] lWhereArgs = new String[]{lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg, lWhereArg};

        Cursor lCursor = lDB.query("FlashCards", lColumns, lWhere, lWhereArgs, null, null, null);
        int lMax = lCursor.getCount();
        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            int n = 0;

            while (lCursor.moveToNext()) {
                // The values are cleared so columns of the previous card are not written again.
                lCVals.clear();
                // CARD_COLUMNS[i] must name the column read at cursor index i + 1. Each tab
                // becomes one space: "a\tb" gives "a b".
                for (int i = 0; i < 8; i++) {
                    // A NULL field makes contains throw, and the whole run is rolled back.
                    String lStr = lCursor.getString(i + 1);
                    if (lStr.contains("\t")) {
                        lCVals.put(Constants.CARD_COLUMNS[i], lStr.replace("\t", " "));
                    }
                }
                lDB.update("FlashCards", lCVals, "_id=" + lCursor.getInt(0), null);

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }

        return lMax;
    }

    // ---------------------------------------------------------------------------------------------------
    // For creation days above 20000 the whole-day part is halved, the fraction of the day is kept.
    // ---------------------------------------------------------------------------------------------------
    public void fixWrongCreationDate(AsyncTaskEx<Context, Integer, String> task) {
        try {
            SQLiteDatabase lDB = mDatabase.getWritableDatabase();

            String[] lTables = new String[]{"FlashCards", "_id", "DayCreated"};

            String lWhere = lTables[2] + " > 20000";

            Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2]}, lWhere, null, null, null, null);
            int lMax = lCursor.getCount();
            if (task != null) task.setProgressRange(lMax);

            ContentValues lCVals = new ContentValues();

            lDB.beginTransaction();
            try {
                int n = 0;

                // Example: 40001.75 has 40001 whole days; floor(40001 / 2.0) = 20000, plus the
                // fraction gives 20000.75. A result can still exceed 20000 (40002.5 gives
                // 20001.5), so a second run halves it again.
                while (lCursor.moveToNext()) {
                    double lDateVal = lCursor.getDouble(1);
                    double lGlobDay = (int) Math.floor(lDateVal);       // whole days without the fraction
                    lDateVal -= lGlobDay;                               // fraction of the day

                    lCVals.put(lTables[2], (Math.floor(lGlobDay / 2.0) + lDateVal));
                    lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);

                    if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
                }

                lDB.setTransactionSuccessful();
                this.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                lDB.endTransaction();
                lCursor.close();
            }
        } catch (Throwable thrown) {
            // passes any throwable on unchanged
            throw rethrow$(thrown);
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Reads the creation days of all nodes; nothing is changed.
    // ---------------------------------------------------------------------------------------------------
    public void testCreationDate(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"NodeTable", "_id", "DayCreated"};

        // An empty selection adds no WHERE clause, so every node row is read.
        String lWhere = "";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2]}, lWhere, null, null, null, null);
        lCursor.getCount();

        ContentValues lCVals = new ContentValues();

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                lCursor.getDouble(1);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Resets the creation day of all nodes with a path to 0
    // ---------------------------------------------------------------------------------------------------
    public void fixNodeCreationDay() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("DayCreated", 0);
        // Rows with a NULL ItemPath are not changed, since comparisons with NULL are never true.
        lDB.update("NodeTable", lCVals, "ItemPath != ?", new String[]{""});

        this.mTopNode.anythingUnsaved = true;
        this.nodeStructureChanged = true;
    }

    // ---------------------------------------------------------------------------------------------------
    // Resets negative game scores to 0
    // ---------------------------------------------------------------------------------------------------
    public void fixNegativeCardScore() {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        ContentValues lCVals = new ContentValues();
        lCVals.put("GameScore", 0);
        lDB.update("FlashCards", lCVals, "GameScore < 0", null);
    }

    // ---------------------------------------------------------------------------------------------------
    // Adds the language markers of the stack to "LW" and "DC" update infos without "->"
    // that have only one part.
    // ---------------------------------------------------------------------------------------------------
    public void fixMissingLanguageMarker(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"FlashCards", "_id", "UpdateInfo", "ItemPath"};

        // This excludes empty entries and also NULL ones, for which the comparison yields NULL.
        String lWhere = "NOT (" + lTables[2] + " = '')";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2], lTables[3]}, lWhere, null, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                String lUpdateInfoShortened = lCursor.getString(1);

                if (lUpdateInfoShortened.startsWith("LW")|| lUpdateInfoShortened.startsWith("DC")) {
                    if (!(lUpdateInfoShortened.indexOf("->") >= 0)) {
                        // split with -1 keeps trailing empty names: "a/b/" gives "a", "b", "".
                        CardNode lCnode = getNode(lCursor.getString(2).split("/", -1));
                        if (lCnode != null) {
                            String lLang1Short = Tools.getLangShort(lCnode.getLanguage1());
                            String lLang2Short = Tools.getLangShort(lCnode.getLanguage2());

                            String[] lStatParts = lUpdateInfoShortened.split(",", -1);
                            // Only an entry without a comma gets the marker. Example: "LW3"
                            // becomes "LW3,<lang1>-><lang2>". Entries that already have a comma
                            // but no "->" are left as they are.
                            if (lStatParts.length == 1) {
                                lCVals.put(lTables[2], (lUpdateInfoShortened + "," + lLang1Short + "->" + lLang2Short));
                                lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);
                            }
                        }
                    }
                }
                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }
            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------------
    // Moves a numeric entry of Field8 into "UpdateInfo" as "LW<number>,<lang1>->MISSING<lang2>" is not used;
    // the entry becomes "LW<number>,<lang1>-><lang2>" with the languages of the stack and Field8 is cleared.
    // Only cards whose "UpdateInfo" doesn't start with "LW" are handled.
    // ---------------------------------------------------------------------------------------------------
    public void fixMissingLanguageMarker2(AsyncTaskEx<Context, Integer, String> task) {
        SQLiteDatabase lDB = mDatabase.getWritableDatabase();

        String[] lTables = new String[]{"FlashCards", "_id",
                "Field8",
                "ItemPath"};

        // SQLite LIKE ignores ASCII case, so an UpdateInfo starting with "lw" is excluded as well.
        // NOT (NULL LIKE ...) is NULL, so a card with a NULL UpdateInfo is not selected either.
        String lWhere = "NOT (" + lTables[2] + " = '') AND NOT UpdateInfo LIKE 'LW%'";

        Cursor lCursor = lDB.query(lTables[0], new String[]{lTables[1], lTables[2], lTables[3]}, lWhere, null, null, null, null);
        int lMax = lCursor.getCount();

        if (task != null) task.setProgressRange(lMax);

        ContentValues lCVals = new ContentValues();
        int n = 0;

        lDB.beginTransaction();
        try {
            while (lCursor.moveToNext()) {
                // Despite its name, this value is Field8 (column 2 of the query), not UpdateInfo.
                String lUpdateInfoShortened = lCursor.getString(1);

                int lCat = -1;
                try {
                    // Integer.parseInt accepts "+5" but rejects " 5" and values beyond the int
                    // range; those cards are left unchanged. A negative number parses but is
                    // skipped by the check below. Example: Field8 "12" becomes UpdateInfo
                    // "LW12,<lang1>-><lang2>" and Field8 is cleared.
                    lCat = Integer.parseInt(lUpdateInfoShortened);
                } catch (Exception e) { }   // not a number: the card is skipped

                if (lCat >= 0) {
                    CardNode lCnode = getNode(lCursor.getString(2).split("/", -1));
                    if (lCnode != null) {
                        String lLang1Short = Tools.getLangShort(lCnode.getLanguage1());
                        String lLang2Short = Tools.getLangShort(lCnode.getLanguage2());

                        String lUpdateInfo = "LW" + lCat +"," + lLang1Short + "->" + lLang2Short;
                        lCVals.put(lTables[2], "");
                        lCVals.put("UpdateInfo", lUpdateInfo);
                        lDB.update(lTables[0], lCVals, "_id=" + lCursor.getInt(0), null);
                    }
                }

                if ((n++ % 5) == 0) if (task != null) task.doPublishProgress(n);
            }

            lDB.setTransactionSuccessful();
            this.transactionFinished = true;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            lDB.endTransaction();
            lCursor.close();
        }
    }
}
