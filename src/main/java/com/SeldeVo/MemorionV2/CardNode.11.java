package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;

/** A node in the tree of card stacks.
 *  */
public class CardNode
{
    /** A reference to the top node of this tree. */
    protected CardTopNode mTopNode;

    protected ArrayList<CardNode> mNodes; // Child nodes.
    private CardNode mParent; // Parent node
    @SuppressWarnings("unused")
    protected String mDescription; // description of this stack
    @SuppressWarnings("unused")
    protected String mAuthor;
    @SuppressWarnings("unused")
    protected String mSource;
    @SuppressWarnings("unused")
    protected String mThemeColor;
    protected int mThemeScaling;
    protected int mCombinedLL;
    private String mName;

    protected CardDatabase mDatabase; // DB where the cards reside.

    protected String mLanguage1, mLanguage2, mLanguage3;
    protected String[] mFieldNames, mFieldStyles;

    protected int mHintMode;

    protected int mWizMod; // negative means inherited from the parent chain.

    //------ Audio ------
    protected int[] mAudioMap;

    protected int mAnswerMode;
    protected String mOrderBy;

    @SuppressWarnings("unused")
    public void getVerbixStackPathsWith(StringBuilder sb, String subString, boolean useLang3Inst) {
        // Only leaf stacks are listed, but the recursion below still visits every child.
        if (isMappingWithVerb() && mName.contains(subString) && mNodes.size() == 0)
        {
            if (getLanguage1().equals(getLanguage2()) && !getLanguage1().isEmpty())
            {
                // With useLang3Inst false, only stacks whose third language differs from the first
                // are included; with true, the third language must equal the first or be empty.
                if ((useLang3Inst == getLanguage1().equals(getLanguage3())) ||
                        (useLang3Inst && getLanguage3().isEmpty()))
                {
                    String mapping = getMappingName();

                    if (mapping.equals("Verb 7+2\u00bb1")
                       || mapping.equals("Verb 1\u00bb7+2")
                       || mapping.equals("Verb Table")
                       || mapping.equals("Verb 4\u00bb1,2")
                       || mapping.equals("Verb 1,2\u00bb4"))
                    { // Include only these 5 mappings
                        sb.append("\n").append(getFullName());
                        getnTotal((StringBuilder) null);
                    }
                }
            }
        }

        for (CardNode node : mNodes)
            node.getVerbixStackPathsWith(sb, subString, useLang3Inst);
    }

    public String getWhereLegacyActiveVerbixCards(ContextWrapper contextWrapper, String paths) {
        float update1230Date = Settings.get1230UpdateDate(contextWrapper);
        // Quotes in paths are doubled so that they stay inside the SQL string literals
        String where = "ItemPath IN ('" + paths.replace("'", "''").replace("\n", "','") + "') AND DayCreated < " + update1230Date;

        return where;
    }

    public int getnLegacyActiveVerbixCards(ContextWrapper contextWrapper) {
        StringBuilder sb = new StringBuilder();
        // The search always starts at the top node, whichever node this is called on.
        mTopNode.getVerbixStackPathsWith(sb, "(active)", false);
        if (sb.length() > 0) {
            // Each path was appended with a leading newline, so the first character is dropped
            // before the paths are turned into a list.
            String legacyActiveItemPathsGrid = sb.substring(1);
            String where = getWhereLegacyActiveVerbixCards(contextWrapper, legacyActiveItemPathsGrid);
            return mDatabase.queryCursorGetN(where);
        }

        return 0;
    }

    public int getnTotalPaths(String[] paths) {
        int totalRecords = 0;
        for (String path : paths) {
            String[] fields = path.split("/");
            // Paths are split on "/", and paths that match no node are skipped.
            CardNode node = mTopNode.getNode(fields);
            if (node != null)
                totalRecords += node.getnTotalDirect();
        }
        return totalRecords;
    }

    public void fixHintMode() {
        if (mHintMode  == 3)
            setHintMode(4); // Hint mode 3 is replaced by 4

        for (CardNode node : mNodes)
            node.fixHintMode();
    }

    public void fixFeatures() {
        // A negative wizMod gives empty features; otherwise it must be a valid index into
        // STACK_TYPE_FEATURES.
        String features = getWizMod() >= 0 ? Constants.STACK_TYPE_FEATURES[getWizMod()] : "";
        setFeatures(features);

        for (CardNode node : mNodes) {
            node.fixFeatures();
        }
    }

    public void fixAnswerModesForV13(boolean iterateSubNodes) {
        if (mAnswerMode == 6) {
            setAnswerMode(0);
            setPlaySteps("t");
        } else if (mAnswerMode == 11)
        {
            // This must run while this node still has answer mode 11, because fixTypeItForPhrases
            // only updates cards whose owning node reports mode 11; switching to 0 first would
            // update nothing.
            fixTypeItForPhrases();
            setAnswerMode(0);
        } else if (mAnswerMode == 1)
        {
            setAnswerMode(0);
            setExtraButtonFlags(0);
        }

        if (iterateSubNodes) {
            for (CardNode node : mNodes) {
                node.fixAnswerModesForV13(true);
            }
        }
    }

    private int fixTypeItForPhrases()
    {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String where = genWhere(0, false, "") + " AND (Field5 LIKE 'S%' OR Field5 LIKE 'F%') AND AnswerMode = -1";
        String[] what = new String[] {"_id", "Field5", "ItemPath" };
        Cursor c = db.query("FlashCards", what, where, null, null, null, null);

        // The count includes every candidate row, not just the rows actually updated, and rows
        // skipped for a null path are still counted.
        int nItems = c.getCount();
        ContentValues cv = new ContentValues();
        db.beginTransaction();
        try {
            Card card = new Card("");
            cv.put("AnswerMode", Integer.valueOf(4));
            while (c.moveToNext()) {
                String where2 = "";
                String idStr = c.getString(0);
                String field5 = c.getString(1);
                String itemPath = c.getString(2); if (itemPath == null) continue;
                CardNode node = mTopNode.getNodeFastDb(itemPath);
                if (node != null) {
                    // A matching card is changed from answer mode -1 to 4 only when its owning
                    // stack is in mode 11 and its features contain "T".
                    if (node.getAnswerMode() == 11 &&
                        node.getFeatures().contains("T")) {
                        where2 = "_id = ?";
                        db.update("FlashCards", cv, where2, new String[]{idStr});
                    }
                }
            }

            // This is reached only if the whole loop finishes; after an exception the transaction
            // ends unmarked, so none of the updates are kept.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
            if (c != null)
                c.close();
        }

        return nItems;
    }

    @SuppressWarnings("unused")
    public void fixHungarian() {
        if (getLanguage1().equals("Hungarian (Hr)"))
            setLanguage1("Hungarian (Hu)");
        if (getLanguage2().equals("Hungarian (Hr)"))
            setLanguage2("Hungarian (Hu)");
        if (getLanguage3().equals("Hungarian (Hr)"))
            setLanguage3("Hungarian (Hu)");
        for (CardNode node : mNodes) {
            node.fixHungarian();
        }
    } // fixHungarian

    public void fixBrazilianPortugueseAndIcelandic() {
        // Inherited languages are skipped so that a value read from an ancestor is not written
        // into this node; the node that owns the value renames it on its own visit.
        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Portuguese (Pt-PT)"))
                setLanguage1("Portuguese (Pt)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Portuguese (Pt-PT)"))
                setLanguage2("Portuguese (Pt)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Portuguese (Pt-PT)"))
                setLanguage3("Portuguese (Pt)");
        }

        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Brasilian (Pt-BR)"))
                setLanguage1("Brazilian (Pt-BR)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Brasilian (Pt-BR)"))
                setLanguage2("Brazilian (Pt-BR)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Brasilian (Pt-BR)"))
                setLanguage3("Brazilian (Pt-BR)");
        }

        if (!isLanguage1Inherited()) {
            if (getLanguage1().equals("Islandic (Is)"))
                setLanguage1("Icelandic (Is)");
        }

        if (!isLanguage2Inherited()) {
            if (getLanguage2().equals("Islandic (Is)"))
                setLanguage2("Icelandic (Is)");
        }

        if (!isLanguage3Inherited()) {
            if (getLanguage3().equals("Islandic (Is)"))
                setLanguage3("Icelandic (Is)");
        }

        for (CardNode node : mNodes) {
            node.fixBrazilianPortugueseAndIcelandic();
        }
    } // fixBrazilianPortugueseAndIcelandic

    @SuppressWarnings("unused")
    public void fixEmptyFieldNames() {
        if (mFieldNames != null)
        {
            if (Tools.haveSameElements(mFieldNames, Constants.EMPTY_FIELDS))
            {
                try {
                    // The exception is thrown and caught only so that it is reported through
                    // handleException. Only "Basic" mappings get the defaults, which are cloned so
                    // the shared constant is never changed.
                    throw new Exception("Empty field names in stack " + getName() + ", Mapping: " + getMappingName());
                } catch (Exception e) {
                    Tools.handleException(e);
                    String mappingName = getMappingName();
                    if (mappingName.startsWith("Basic"))
                        setFieldNames(Constants.DEFAULT_FIELD_NAMES.clone());
                } // if any basic mapping - replace
            } // if empty
        } // if mFieldNames

        for (CardNode node : mNodes) {
            node.fixEmptyFieldNames();
        }
    } // fixEmptyFieldNames

    public void fixBRInFieldNames() {
        if (mFieldNames != null)
        {
            // This assumes at least 8 field names and marks the node as unsaved even when no
            // "<br>" was found.
            for (int i = 0; i < 8; i++)
            {
                mFieldNames[i] = mFieldNames[i].replace("<br>", "\n");
            }
            resetIsSaved(false);
        }

        for (CardNode node : mNodes) {
            node.fixBRInFieldNames();
        }
    } // fixBRInFieldNames

    public void fixThemeColorAssignment() {
        if (mThemeColor.equals("Light"))
            mThemeColor = "Lt Gray";
        else if (mThemeColor.equals("Dark"))
            mThemeColor = "Dk Gray";
        else if (mThemeColor.equals("None"))
            mThemeColor = "Lt Gray";

        for (CardNode node : mNodes) {
            node.fixThemeColorAssignment();
        }
    } // fixThemeColorAssignment

    @SuppressWarnings("unused")
    public void fixAudioMap2() {
        // Clamp audio map entries to 8.
        if (mAudioMap != null)
        {
            for (int i = 0; i < mAudioMap.length; i++)
            {
                if (mAudioMap[i] > 8)
                    mAudioMap[i] = 8;
            }
        }

        for (CardNode node : mNodes) {
            node.fixAudioMap2();
        }
    } // fixAudioMap2

    @SuppressWarnings("unused")
	public void fixCreationDate() {
        if (getCreationDate() == 0)
        {
            int creationDate = getDayCreated();
            // A day number below 100 is treated as unset. The creation date is taken only if that
            // day is before today.
            if (creationDate < 100) creationDate = 0;
            if (creationDate < CardDatabase.getTodayAsDay())
                setCreationDate(creationDate);
        }

        for (CardNode node : mNodes) {
            node.fixCreationDate();
        }
    } // fixCreationDate

    @SuppressWarnings("unused")
	public void fixSourceAndAuthor()
    {
        if (mDescription.equals("Imported from SuperMemo (PalmOS)")) {
            mDescription = "";
            mSource = "SM";
        } else if (mDescription.equals("Imported from textfile")) {
            mDescription = "";
            mSource = "TX";
        } else if (mDescription.equals("Imported from Word")) {
            mDescription = "";
            mSource = "WD";
        } else if (mDescription.equals("Imported from Excel")) {
            mDescription = "";
            mSource = "EX";
        } else if (mDescription.equals("LanguageAssistant Stack, \u00ae SeldeVo") || mDescription.equals("LanguageWizard Stack, \u00ae SeldeVo")) {
            mDescription = "";
            mSource = "LW";
            mAuthor = "\u00a9 Sample Publisher";
        }

        for (CardNode node : mNodes) {
            node.fixSourceAndAuthor();
        }
    } // fixSourceAndAuthor

    @SuppressWarnings("unused")
	public void fixLWFamilyStackIds()
    {
        try {
            String[] topicNameAsCats = new String[3];
            String lang1Name = Tools.getLangShort(getLanguage1());
            String lang2Name = Tools.getLangShort(getLanguage2());
            topicNameAsCats[0] = FileIo.extractTopicIdxFromName(mName);
            topicNameAsCats[1] = lang1Name;
            topicNameAsCats[2] = lang2Name;
            // "-1" means the name has no topic index; an empty short language name also skips the
            // update.
            if (!topicNameAsCats[0].equals("-1") && !topicNameAsCats[1].equals("") && !topicNameAsCats[2].equals(""))
                setFamilyStackId(FileIo.getFamilyIdFromLanguages(topicNameAsCats, false));
        } catch (Exception e) {
            Tools.handleException(e, "name: " + mName, false);
        }

        for (CardNode node : mNodes) {
            node.fixLWFamilyStackIds();
        }
    } // fixLWFamilyStackIds

    public void fixThemeScaling(int inColumns)
    {
        int oldThemeScaling;

        // A negative scaling is left unchanged, but children are still processed.
        if (mThemeScaling >= 0)
        {
            oldThemeScaling = mThemeScaling;
            // Integer arithmetic truncates, e.g. scaling 2 with 3 columns gives 200/3 + 5 = 71.
            // inColumns must not be zero.
            int newThemeScaling = 100*oldThemeScaling / inColumns + 5;
            // Snap to one of the scaling buckets
            if (newThemeScaling >= Constants.THEME_SCALINGS[0])
                newThemeScaling = Constants.THEME_SCALINGS[0];
            else if (newThemeScaling <= Constants.THEME_SCALINGS[Constants.THEME_SCALINGS.length-1])
                newThemeScaling = Constants.THEME_SCALINGS[Constants.THEME_SCALINGS.length-1];
            else
            {
                for (int i = 0; i < Constants.THEME_SCALINGS.length - 1; i++)
                {
                    if (newThemeScaling < Constants.THEME_SCALINGS[i] && newThemeScaling >= Constants.THEME_SCALINGS[i+1])
                    {
                        newThemeScaling = Constants.THEME_SCALINGS[i+1];
                        break;
                    }
                }
            }

            setThemeScaling(newThemeScaling);
        }

        for (CardNode node : mNodes) {
            node.fixThemeScaling(inColumns);
        }
    } // fixThemeScaling

    /** Adds the "r" style to fields whose language is in the given RTL list */
    public void fixRTLStyle(String[] rtlLanguages) {
        if (mFieldStyles != null)
        {
            boolean changed = false;
            String[] fieldLangs = new String[] { getLanguage1(), getLanguage2(), getLanguage3() };
            for (int i = 0; i < 3; i++) {
                int ii = Tools.findInStrings(rtlLanguages, fieldLangs[i]);
                // mFieldStyles must have at least 3 entries. "r" is added only once, and
                // setFieldStyles is called only if something changed.
                if (ii >= 0 && !mFieldStyles[i].contains("r")) {
                    mFieldStyles[i] += "r";
                    changed = true;
                }
            }
            if (changed)
                setFieldStyles(mFieldStyles);
        }

        for (CardNode node : mNodes) {
            node.fixRTLStyle(rtlLanguages);
        }
    }

    public void fixLanguageInheritage() {
        // The top node keeps "" because it has no parent to inherit from; in other nodes an empty
        // language becomes null, which marks it as inherited.
        if (!(this instanceof CardTopNode)) {
            if (mLanguage1.equals(""))
                setLanguage1(null);
            if (mLanguage2.equals(""))
                setLanguage2(null);
            if (mLanguage3.equals(""))
                setLanguage3(null);
        }

        for (CardNode node : mNodes) {
            node.fixLanguageInheritage();
        }
    }

    public void fixOrderBy() { // add case insensitivity
        if (!mOrderBy.equals("")) {
            // Any existing collation is removed first, so running this again does not add it
            // twice. For example, "Field2 DESC" becomes "Field2 COLLATE NOCASE DESC".
            String orderBy = mOrderBy.replace(" COLLATE NOCASE", "");
            StringBuilder sb = new StringBuilder(orderBy);
            int startFrom = 0;
            while ((startFrom = sb.indexOf("Field", startFrom)) >= 0) {
                startFrom += 6; // skip "Field" and its one-digit number
                sb.insert(startFrom, " COLLATE NOCASE");
            }

            setOrderBy(sb.toString());
        }

        for (CardNode node : mNodes) {
            node.fixOrderBy();
        }
    } // fixOrderBy

    public void fixWizMod2ndScript() {
        if (mWizMod == 4) {
            setWizMod(3, true);
        }

        for (CardNode node : mNodes) {
            node.fixWizMod2ndScript();
        }
    }

    public void fixWizModToNonInherited() // looks at parents only
    {
        for (CardNode node : mNodes) {
            node.fixWizModToNonInherited();
        }

        // getWizMod resolves a negative value through the parent chain, and the result is then
        // stored on this node. The top node has no parent and is left as it is.
        if (mParent != null && mWizMod < 0)
        {
            int wizMod = getWizMod();
            setWizMod(wizMod, true);
        }
    }

    public void fixWizModToNonInherited2() // looks at mapping to decide on wizMod
    {
        for (CardNode node : mNodes) {
            node.fixWizModToNonInherited();
        }

        if (mWizMod < 0)
        {
            // When the mapping is unknown, the fallback is 0.
            int wizMod = _StackConfigPage.getWizMod(getMappingName(), 0);
            setWizMod(wizMod, true);
        }
    }

    public void fixWizModAdvLang()
    {
        for (CardNode node : mNodes) {
            node.fixWizModAdvLang();
        }

        String mapping = getMappingName();
        int wizMod = _StackConfigPage.getWizMod(mapping, 0);
        // -1 means the mapping gives no wizMod, so the existing value is kept.
        if (wizMod != -1) {
            setWizMod(wizMod, true);
        }
    }

    public int fixNulledLanguages() // replaces null languages with "", returns the number of fixed nodes
    {
        int actualFixedCounter = 0;
        for (CardNode node : mNodes) {
            actualFixedCounter += node.fixNulledLanguages();
        }

        // A node counts once even if several of its languages were null. Children are counted
        // first, so the total covers the whole subtree.
        if (mLanguage1 == null || mLanguage2 == null || mLanguage3 == null) actualFixedCounter++;

        if (mLanguage1 == null) mLanguage1 = "";
        if (mLanguage2 == null) mLanguage2 = "";
        if (mLanguage3 == null) mLanguage3 = "";

        return actualFixedCounter;
    }

    public void fixKind() {
        // The length check guards index 4; a Kind field at index 4 is renamed only when the array
        // has more than five entries.
        if (mFieldNames != null && mFieldNames.length > 5 && mFieldNames[4].equals("Kind"))
            mFieldNames[4] = "W.Type";

        for (CardNode node : mNodes) {
            node.fixKind();
        }
    }

    public void fixFamily() {
        if (mFieldNames != null && mFieldNames.length > 5 && mFieldNames[3].equals("Family") &&
            ( mFieldNames[4].equals("W.Type")
           || mFieldNames[4].equals("Kind")))
            mFieldNames[3] = "Notes";

        for (CardNode node : mNodes) {
            node.fixFamily();
        }
    }

    public void swapFieldNames(int field1, int field2) {
        // An inherited array is cloned before swapping so that the parent's array is not changed.
        if (isFieldNamesInherited())
            mFieldNames = getFieldNames().clone();
        if (isFieldStylesInherited())
            mFieldStyles = getFieldStyles().clone();

        String tmp = mFieldNames[field1];
        mFieldNames[field1] = mFieldNames[field2];
        mFieldNames[field2] = tmp;
        tmp = mFieldStyles[field1];
        mFieldStyles[field1] = mFieldStyles[field2];
        mFieldStyles[field2] = tmp;

        for (CardNode node : mNodes)
            node.swapFieldNames(field1, field2);
    } // swapFieldNames

    public String getNodesWithTheme(String theme, String pfx) {
        StringBuilder sb = new StringBuilder();

        if (getThemeName().equals(theme)) {
            sb.append("\n").append(pfx).append(mName);
        }

        for (CardNode node : mNodes) {
            sb.append(node.getNodesWithTheme(theme, pfx + "    "));
        }

        // Children always get a non-empty prefix, so "<None>" can only come from the outermost
        // call. Each level indents by four spaces.
        if (pfx.equals("") && sb.length() == 0)
            return "\n\n<None>";

        return sb.toString();
    }

    public void getIconsUsed(HashMap<String, String> iconsUsed, boolean selectedOnly) {
        // When selectedOnly is set, this node's own icons are skipped and only selected direct
        // children are scanned; each of them then contributes its whole subtree. The map keys
        // serve as a set.
        if (!selectedOnly) {
            String[] icons = Tools.getIconsCurly(mName);

            String[] fieldNames = getFieldNames();
            // This assumes at least 8 field names.
            for (int i = 0; i < 8; i++) {
                icons = Tools.appendStrings(icons, Tools.getIconsCurly(fieldNames[i]));
            }

            for (String icon : icons) {
                iconsUsed.put(icon, "");
            }
        }

        for (CardNode node : mNodes) {
            if (selectedOnly && !node.getSelected())
                continue;
            node.getIconsUsed(iconsUsed, false);
        }
    }

    public boolean hasOldLanguageWizardSubNodes(Context context) {
        String[] chapterNames = context.getResources().getStringArray(R.array.language_wizard_chapters);

        // The top node never counts, even if its children match.
        if (this instanceof CardTopNode)
            return false;

        for (CardNode node : mNodes) {
            String name = node.getName();
            int startIdx = name.indexOf("{");
            int endIdx = name.indexOf("}");
            int directionIdx = name.indexOf(" \u00bb ");
            // This matches names shaped like "{L1} » {L2} (Chapter)". It returns true as soon as
            // one direct child's chapter is found in the chapter list.
            if (startIdx >= 0 && endIdx > startIdx && directionIdx > endIdx) {
                String lang1Name = name.substring(startIdx + 1, endIdx);

                startIdx = name.indexOf("{", directionIdx);
                endIdx = name.indexOf("}", directionIdx);
                // Requiring the closing brace before the last two characters leaves room for the
                // chapter part that follows.
                if (startIdx >= 0 && endIdx > startIdx && endIdx < name.length() - 2) {
                    String lang2Name = name.substring(startIdx + 1, endIdx);

                    startIdx = name.indexOf("(", endIdx);
                    endIdx = name.indexOf(")", endIdx);
                    if (startIdx >= 0 && endIdx > startIdx) {
                        String chapterName = name.substring(startIdx + 1, endIdx);
                        int idx = Tools.findInStrings(chapterNames, chapterName);
                        if (idx >= 0)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public String[] getCombinedKeywords(String[] keywords){
        String keywordsStr = getKeywords();
        // Keywords are split on a comma or space plus any following spaces, e.g. "a, b c" gives a,
        // b and c. An empty string yields one empty keyword, which is inserted if absent. New
        // keywords are inserted in alphabetical position.
        String[] keywordsLocal = keywordsStr.split("[, ]\\ *");

        for (String keyword : keywordsLocal) {
            int idx = Tools.findInStrings(keywords, keyword);
            if (idx < 0)
                keywords = Tools.insertAlphabetic(keywords, keyword);
        }

        for (CardNode node : mNodes) {
            keywords = node.getCombinedKeywords(keywords);
        }

        return keywords;
    } // getCombinedKeywords

    /** DB-backed; if includeAll is false, only selected sub-nodes are checked */
    public boolean hasLearningLevel(boolean includeAll) {
        if (includeAll) {
            // A positive cached mCombinedLL answers at once; a negative one is recomputed through
            // getCombinedLL; zero means none and needs no query.
            if (mCombinedLL > 0 ||
                mCombinedLL < 0 && getCombinedLL(null) > 0) {
                return true;
            }
        }

        for (CardNode node : mNodes) {
            // The selection filter applies only to direct children; below them every node is
            // included.
            if (!includeAll && !node.getSelected()) continue;
            if (node.hasLearningLevel(true)) {
                return true;
            }
        }

        return false;
    } // hasLearningLevel

    /** Field-based; if includeAll is false, only selected sub-nodes are combined */
    public int getCombinedLearningLevel(int ll, boolean includeAll) {
        if (includeAll) {
            // Learning levels are combined as bits, e.g. 1 | 4 = 5.
            ll |= getLearningLevel();
        }

        for (CardNode node: mNodes) {
            if (!includeAll && !node.getSelected()) continue;
            ll = node.getCombinedLearningLevel(ll, true);
        }

        return ll;
    } // getCombinedLearningLevel

    /** DB-backed */
    public int getCombinedLearningLevel(boolean includeAll) {
        int ll = getCombinedLearningLevel(0, includeAll);

        String where = genWhere(0, true, "");
        // The level found in the database is ORed onto the field-based result.
        ll |= mDatabase.queryCursorGetCombinedLearningLevel(where);

        return ll;
    } // getCombinedLearningLevel DB

}
