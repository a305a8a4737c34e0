package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CardNode {

	protected CardDatabase mDatabase;
	public static String NODE_FILTER = "Node LIKE "; 
	                            /* marker in a where clause; genWhere builds the node part from the
	                                 selected sub node paths when it is present and replaces it
	                                 with an ItemPath filter */
	
	private CardNode mParent;
	private String mName;                         // short node name
	protected CardTopNode mTopNode;
	protected ArrayList<CardNode> mNodes;
	public  String[] mMappingFields;
	protected long mStackId;
	protected String[] tags;
	protected int nTotal;
	protected int mNodeLevel;
	protected int mLearningLevel;
	

	
	
	
	/**
	 * When a name returned for the parent starts with this node's name, a plain prefix GLOB would
	 * also match that other path, so only the exact path and its "/" sub paths are matched. Single
	 * quotes are doubled for the SQL literal.
	 */
	public String getSqlFullNameLoose() {
		// exact path or its sub paths when a name from getNodeNames starts with this name, otherwise a prefix match
		StringBuilder whereStr = new StringBuilder();
		String nodeName;
		if (getParent() != null) {
			nodeName = getName();
			for (String n : getParent().getNodeNames(0, 0, nodeName)) {
				if (n.startsWith(nodeName)) {
					whereStr.append("(ItemPath = '"); whereStr.append(getFullName().replace("'", "''")); 
					whereStr.append("' OR ItemPath GLOB '"); whereStr.append(getFullName().replace("'", "''")); whereStr.append("/*')");
					return whereStr.toString();
				}
			}
		}
		// Prefix match: for "Lang/Verbs" this gives ItemPath GLOB 'Lang/Verbs*', which also covers
		// every sub path.
		whereStr.append("ItemPath GLOB '"); whereStr.append(getFullName().replace("'", "''")); whereStr.append("*'");
		return whereStr.toString();		
	}	

	public String[] getFullNameElements() {
        // Levels 0 to 6 are filled, with the default branch covering level 6. Index 0 is always
        // the top node name and the last index is this node's name.
        String[] names = new String[mNodeLevel + 1];
        switch (mNodeLevel) {
            default:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.mParent.mParent.getName();
				names[2] = mParent.mParent.mParent.mParent.mName;
				names[3] = mParent.mParent.mParent.mName;
				names[4] = mParent.mParent.mName;
				names[5] = mParent.mName;
				names[6] = mName;
                break;
            case 5:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.mParent.getName();
                names[2] = mParent.mParent.mParent.mName;
                names[3] = mParent.mParent.mName;
                names[4] = mParent.mName;
                names[5] = mName;
                break;
            case 4:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.mParent.getName();
                names[2] = mParent.mParent.mName;
                names[3] = mParent.mName;
                names[4] = mName;
                break;
            case 3:
                names[0] = mTopNode.getName();
                names[1] = mParent.mParent.getName();
                names[2] = mParent.mName;
                names[3] = mName;
                break;
            case 2:
                names[0] = mTopNode.getName();
                names[1] = mParent.getName();
                names[2] = mName;
                break;
            case 1:
                names[0] = mTopNode.getName();
                names[1] = mName;
                break;
            case 0:
                names[0] = mTopNode.getName();
                break;
        }
        return names;
    }	
	
	private String getPath(String path) {
		if (mParent != null) {
			return mParent.getFullName();
		} else return "";
	}

	/**
	 * Slash-joined path starting at the top node name. For example, a top node "Lang", a parent
	 * "Verbs" and this node "Irregular" give "Lang/Verbs/Irregular".
	 */
	public String getFullName() {
		if (mParent != null) {
			return mParent.getFullName() + "/" + mName;
		} else {
			return mTopNode.getName();
		}
	}

    public String getPathTree() {
        if (mParent != null) {
            // The substring gives a newline and mNodeLevel * 2 spaces. For example, level 2 gives
            // a newline, four spaces, then "└─ name". The source string has 15 characters, so
            // levels above 7 throw.
            return mParent.getPathTree() + "\n              ".substring(0, mNodeLevel * 2 + 1) + "\u2514\u2500 " + mName;
        } else {
            return mTopNode.getName();
        }
    }
	
    public String genWhere(int selected, boolean bCareFullContentSelection, String baseWhere) {
		// create where clause filtering for current node path and its children
		StringBuilder whereStr = new StringBuilder();

		if (selected > 0) {
			// Each selected sub node path is matched loosely and the terms are joined with OR. The
			// remaining marker inside baseWhere is rewritten at the end.
			if (baseWhere.contains(NODE_FILTER)) {	// marker in the where clause: build the node part from all selected sub node paths
				ArrayList<String> paths = new ArrayList<>();
				getAnySelectedSubNodePaths(paths);
				CardNode subnode;
				whereStr.append("(");
				getnNodes();
				for (int i = 0; i < paths.size(); i++) {
					subnode = mTopNode.getNode(paths.get(i).split("/"));
					if (i > 0) whereStr.append(" OR ");
					whereStr.append(subnode.getSqlFullNameLoose());
				}
				whereStr.append(") ");
			}
			else {
				// ONE or more selected Nodes, take the "selected" state into account
				whereStr.append("((");
				if (bCareFullContentSelection) {
					whereStr.append(getSqlFullNameExact());
				} else {
					whereStr.append(getSqlFullNameLoose());
				}
				whereStr.append(" AND Selected = 1 )");
				CardNode n;
				int l = getnNodes();
				for (int k = 0; k < l; k++) {
					n = getNode(k);
					if (n.getSelected()) {
						whereStr.append(" OR ");
						whereStr.append(n.getSqlFullNameLoose());
					}
				}
				whereStr.append(") ");
			}
		} else if (selected == 0) {
			whereStr.append(getSqlFullNameLoose());
		}
		if (baseWhere != null && !baseWhere.equals("")) {
			if (selected != -1) whereStr.append(" AND ");
			whereStr.append(baseWhere);
		}
		return whereStr.toString().replace(NODE_FILTER, "ItemPath LIKE "); // the marker becomes a plain ItemPath filter
	}	

	public String genWhereExact(int selected, String baseWhere) {
	// create where clause filtering for current node path and its children

		StringBuilder whereStr = new StringBuilder();
		
		if (selected > 0) {
			// ONE or more selected Nodes, take the "selected" state into account
				whereStr.append(getSqlFullNameExact());
				whereStr.append(" AND Selected = 1");
		} else {
			whereStr.append(getSqlFullNameLoose());
		}
		if (!baseWhere.equals("")) {
			whereStr.append(" AND ");
			whereStr.append(baseWhere);
		}
		return whereStr.toString();		
	}	

	public void addNodesWithLearningLevel(StringBuilder whereStr, boolean onlyFromSelectedNodes, int learningLevel) {
		// Only leaf nodes holding cards add a term. AND binds tighter than OR, so each term reads
		// "LearningLevel = -1 AND subtree". A negative value on either side makes the bit test
		// fail.
		if (mNodes.size() == 0 && nTotal > 0 && (Integer.highestOneBit(mLearningLevel) | learningLevel) > 0) {
			whereStr.append(" OR LearningLevel = -1 AND " + genWhere(0, true, ""));
		}
		for (CardNode n : mNodes) {
			if (n.getSelected() || !onlyFromSelectedNodes) 
				n.addNodesWithLearningLevel(whereStr, false, learningLevel);
		}
	}

    /**
     * A question in the normal direction uses language 2 and its answer language 1. An empty
     * string comes back when no direction matches.
     */
    public String getQuestionOrAnswerLanguage(boolean bQuestion) {
        String lang = "";
        if (bQuestion) {
            if (isMappingNormDir()) {
                lang = getLanguage2();
            } else if (isMappingRevDir() || isMapping3rdDir()) {
                lang = getLanguage1();
            }
        } else {
            if (isMappingNormDir()) {
                lang = getLanguage1();
            } else if (isMapping3rdDir()) {
                lang = getLanguage3();
            } else if (isMappingRevDir()) {
                lang = getLanguage2();
            }
        }
        return lang;
    }
	
	// generate question or answer, replace format markers according to mapping
	public String getQuestionOrAnswerText(String[] contentValues, boolean bAnswer, boolean bRemoveArticles, boolean b3CommutatedQuestion) {
		int[] mapping = new int[3];
		String publicItem;
		int i;
		int c;
		// Index 2 of mMappingFields is the question template and index 3 the answer template.
		String q = mMappingFields[(bAnswer) ? 3 : 2].trim();
		 
		mapping[0] = 0;
		mapping[1] = 1;
		mapping[2] = 2;
		
		// Only the listed content indices fill their markers, and all other markers become empty.
		// The third direction keeps 0 and 2, a commutated question keeps 0 and 1, and otherwise 0
		// to 2 are kept.
		if (isMapping3rdDir()) {
			mapping = new int[] {0, 2};
		} else if (b3CommutatedQuestion) {
			mapping = new int[] {0, 1};
		}
		for (i = 0; i < 8; i++) {
			publicItem = Constants.ALL_FIELD_MARKERS[i];
			if (Tools.contains(mapping, i)) {
				c = i;
			} else {
				c = -1;
			}
			q = q.replace(publicItem, (c >= 0) ? contentValues[c] : ""); 
		}
		// This must run before "<br>" becomes a newline, since the pattern starts with "<br>".
		q = q.replaceAll("<br><small> *?<\\/small>", ""); // remove empty small tags
		Tools.tic();
		if (bRemoveArticles) q = Tools.removeArticles(q, this);
		q = q.replace("<br>", "\n").trim();
		// A leading "l' " is joined to the word that follows.
		if (q.startsWith("l' ")) {
			q = "l'" + q.substring(3);
		}
		return q;
	}

	public String[] getAnswerTexts(String[] contentValues) {
        String[] q = new String[5];
		int r;
		int c;
		for (r = 0; r < 5; r++) {
			q[r] = mMappingFields[3].trim();
			for (c = 0; c < 8; c++) {
				// Answer variant r uses markers r * 8 to r * 8 + 7. For example, r = 2 and c = 3
				// uses marker 19. contentValues needs at least 8 entries.
				q[r] = q[r].replace(Constants.ALL_MC_FIELD_MARKERS[r * 8 + c], contentValues[c]); 
			}
			q[r] = q[r].replace("<br>", "\n").trim();
		}
        return q;
	}

    public String[] getTags() { // with sub nodes, collect the tags of the nodes below, sorted
        // A leaf returns its stored tags. An inner node merges its children's tags, sorted
        // ignoring case, with exact duplicates dropped.
        if (mNodes.size() == 0) return tags;
        ArrayList<String> tags = new ArrayList<>();
        String[] nodeTags;
        for (CardNode n : mNodes){
            nodeTags = n.getTags();
            for (String tag : nodeTags){
                if (tags.contains(tag)) continue;
                if (tags.size() == 0) {
                    tags.add(tag);
                } else {
                    if (tags.get(0).compareToIgnoreCase(tag) > 0) {
                        tags.add(0, tag);
                        continue;
                    }
                    for (int i = 0; i < tags.size(); i++) {
                        if (tags.get(i).compareToIgnoreCase(tag) < 0) {
                            if (i == (tags.size() - 1) || tags.get(i + 1).compareToIgnoreCase(tag) >= 0) {
                                tags.add(i + 1, tag);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // No tags gives an empty array rather than one empty string.
        if (tags.isEmpty()) return new String[0];
        StringBuilder strTags = new StringBuilder();
        for (String s : tags) {
            strTags.append(" ");
            strTags.append(s);
        }
        return strTags.substring(1).split(" ");
    }

    public void prepareSelectTags(String[] strings, int selected, boolean bOnlySelectedNodes, String baseWhere,
                                  AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        Boolean[] selections = new Boolean[strings.length];
        HashMap<String, Integer> tags = new HashMap<>();
        String[] allTags;
        String where;
        int n;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        // The query is DISTINCT, so n counts distinct Tags strings rather than cards, and a tag is
        // "on every card" when it occurs in every distinct string.
        c = db.query(true, "FlashCards", new String[]{"Tags"}, where, null, null, null, null, null);
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        Arrays.fill(selections, false);
        p = 0;
        db.beginTransaction();
        try {
            try {
                while (c.moveToNext()) {
                    allTags = c.getString(0).trim().split(" ");
                    for (String t : allTags) {
                        if (!t.isEmpty()) {
                            if (tags.containsKey(t)) {
                                tags.put(t, tags.get(t) + 1);
                            } else {
                                tags.put(t, 1);
                            }
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        // tags present on every card are set, tags present on some cards are undetermined (null)
        for (String t : tags.keySet()) {
            if ((p = Tools.findInStrings(strings, t)) >= 0) {
                selections[p] = (tags.get(t) == n) ? true : null;
            }
        }
        // move used tags to the front
        n = 0;
        for (int x = 0; x < strings.length; x++) {
            if (selections[x] == null || selections[x]) {
                Boolean tmpSelection = selections[x];
                selections[x] = selections[n];
                selections[n] = tmpSelection;
                String tmp = strings[x];
                strings[x] = strings[n];
                strings[n] = tmp;
                n++;
            }
        }
        Alerts.sStringsResult = strings;
        Alerts.sTriStateResults = selections;


    }

    public int setTags(int selected, boolean bOnlySelectedNodes, String baseWhere, String[] strings, Boolean[] bTriStates, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        String[] allTags;
        ContentValues cv;
        String where;
        int n;
        int id;
        long peerId;
        int nModified = 0;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        c = db.query(false, "FlashCards", new String[] {"_id", "Tags", "PeerId"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);

        cv = new ContentValues();
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    // for each flashcard
                    id = c.getInt(0);
                    allTags = c.getString(1).trim().split(" ");
                    peerId = c.getLong(2);
                    boolean modified = false;
                    int t;
                    for (t = 0; t < strings.length; t++) {
                        // A null tri-state leaves the tag as it is on every card.
                        if ((Boolean)bTriStates[t] != null) {
                            // set: add the tag where it is missing
                            if ((Boolean) bTriStates[t]) {
                                if (!Tools.contains(allTags, strings[t])) {
                                    allTags = Tools.appendStrings(allTags, strings[t]);
                                    modified = true;
                                }
                            }
                            // unset: remove the tag where it is present
                            else {
                                int found;
                                if ((found = Tools.findInStrings(allTags, strings[t])) >= 0) {
                                    // Only the first occurrence found is removed.
                                    allTags = Tools.remove(allTags, found);
                                    modified = true;
                                }
                            }
                        }
                    }
                    if (modified) {
                        nModified += 1;
                        // cv is reused for every row; only the "Tags" key is ever put, so each put
                        // replaces the previous value.
                        cv.put("Tags", Tools.concatStrings(allTags, " "));
                        // With a PeerId, every card sharing it gets the same Tags string, even
                        // outside the where clause. nModified counts the cursor rows changed, not
                        // the database rows.
                        if (peerId == 0) {
                            db.update("FlashCards", cv, "_id = " + id, null);
                        } else {
                            db.update("FlashCards", cv, "PeerId = " + peerId, null);
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        // The PeerId updates can reach cards outside this node, so the stored lists of the family
        // nodes are refreshed as well.
        getTagsFromDB(progressTask);			  // recalculate the stored tags of this node and of its family
        CardNode[] familyNodes = getFamilyNodes();
        if (familyNodes != null) {
            for (CardNode n1 : familyNodes) {
                n1.getTagsFromDB(progressTask);
            }
        }
        return nModified;
    }

    public int addFieldToTags(int selected, boolean bOnlySelectedNodes, String baseWhere, String field, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        String[] allTags;
        ContentValues cv;
        String where;
        int n;
        int id;
        String f;
        long peerId;
        int nModified = 0;
        int p = 0; // progress

        where = genWhere(selected, bOnlySelectedNodes, baseWhere);
        db = mDatabase.getWritableDatabase();
        // field is used as a column name as given and must exist in FlashCards.
        c = db.query(false, "FlashCards", new String[] {"_id", "Tags", field, "PeerId"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        cv = new ContentValues();
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    // for each flashcard
                    id = c.getInt(0);
                    allTags = c.getString(1).trim().split(" ");
                    f = c.getString(2);
                    peerId = c.getLong(3);
                    boolean modified = false;
                    // The listed punctuation becomes spaces and runs of spaces collapse. For
                    // example, "to go (away)" gives "to", "go", "away". Apostrophes and hyphens
                    // stay inside words.
                    String [] words = f.replaceAll("[.,:;()\\[\\]{}!/=#+*]", " ").replaceAll(" +", " ").trim().split(" ");
                    for (String w : words) {
                        if (!Tools.contains(allTags, w) && !w.isEmpty()) {
                            allTags = Tools.appendStrings(allTags, w);
                            modified = true;
                        }
                    }
                    if (modified) {
                        nModified += 1;
                        cv.put("Tags", Tools.concatStrings(allTags, " "));
                        if (peerId == 0) {
                            db.update("FlashCards", cv, "_id = " + id, null);
                        } else {
                            db.update("FlashCards", cv, "PeerId = " + peerId, null);
                        }
                    }
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        getTagsFromDB(progressTask);			  // recalculate the stored tags of this node and of its family
        CardNode[] familyNodes = getFamilyNodes();
        if (familyNodes != null) {
            for (CardNode n1 : familyNodes) {
                n1.getTagsFromDB(progressTask);
            }
        }
        return nModified;
    }

    public String[] getTagsFromDB(AsyncTaskEx<Context,Integer, String> progressTask) {
        return getTagsFromDB(genWhere(0, true, ""), true, progressTask);
    }

    public String[] getTagsFromDB(int selected, boolean bOnlySelectedNodes, String baseWhere, AsyncTaskEx<Context,Integer, String> progressTask) {
        String where;
        if (getnSelectedNodes() > 0) {
            where = genWhere(selected, bOnlySelectedNodes, baseWhere);
            return getTagsFromDB(where, false, progressTask);
        } else if (tags.length == 0) {
            return getTagsFromDB(progressTask);
        }
        return tags;
    }

    public String[] getTagsFromDB(String where, boolean bStoreTags, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db;
        Cursor c;
        ArrayList<String> allUniqueTags = new ArrayList<>();
        String[] allTags;
        String[] result;
        int n;
        int p;

        db = mDatabase.getWritableDatabase();
        c = db.query(true, "FlashCards", new String[] {"Tags"}, where, null, null, null, null, null );
        n = c.getCount();
        if (progressTask != null) progressTask.setProgressRange(n);
        //the new cursor is positioned before the first row, so we can read directly from it
        db.beginTransaction();
        try {
            try {
                p = 0;
                while (c.moveToNext()) {
                    allTags = c.getString(0).trim().split(" ");
                    for (String t : allTags) {
                        // Each new tag is inserted after the last entry that sorts below it,
                        // ignoring case. Exact duplicates are skipped.
                        if (!t.isEmpty() && !allUniqueTags.contains(t)) { // keep the list sorted, ignoring case
                            if (allUniqueTags.isEmpty()) {
                                allUniqueTags.add(t);
                            } else {
                                if (allUniqueTags.get(0).compareToIgnoreCase(t) > 0) {
                                    allUniqueTags.add(0, t);
                                    continue;
                                }
                                for (int i = 0; i < allUniqueTags.size(); i++) {
                                    if (allUniqueTags.get(i).compareToIgnoreCase(t) < 0) {
                                        if (i == (allUniqueTags.size() - 1) || allUniqueTags.get(i + 1).compareToIgnoreCase(t) >= 0) {
                                            allUniqueTags.add(i + 1, t);
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // Progress is published on rows 1, 6, 11 and so on, because p is incremented
                    // after the test.
                    if (p++ % 5 == 0 && progressTask != null) {
                        progressTask.doPublishProgress(p);
                    }
                }
                db.setTransactionSuccessful();
                mTopNode.transactionFinished = true;
            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                db.endTransaction();
            }
        } finally {
            if (c != null) c.close();
        }
        result = new String[0];
        if (!allUniqueTags.isEmpty()) {
            StringBuilder strTags = new StringBuilder();
            for (String s : allUniqueTags) {
                strTags.append(" ");
                strTags.append(s);
            }
            result = strTags.substring(1).split(" ");
        }
        // The field gets a copy, so changes to the returned array do not alter it.
        if (bStoreTags) tags = result.clone();
        return result;
    }

    /**
     * Depth-first search, checking this node before its children. Returns null when no node has
     * the id.
     */
    public CardNode findNodeWithStackId(long id) {
        if (mStackId == id) return this;
        CardNode n1;
        for (CardNode n : mNodes) {
            if ((n1 = n.findNodeWithStackId(id)) != null) {
                return n1;
            }
        }
        return null;
    }

    public String[] findUnusedTagsFromDB(String[] tags, int id, AsyncTaskEx<Context,Integer,String> progressTask) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String where = genWhere(0, true, "");
        String [] unusedTags = new String[0];
        db.beginTransaction();
        try {
            for (String t : tags) {
                // A tag counts as used when another card in this subtree has a Tags value matching
                // its text followed by a space. For example, "verb" becomes GLOB '*verb *'.
                if (mDatabase.queryCursorGetN(where + " AND _id != " + id + " AND Tags GLOB '*" + t.replace("'", "''") + " *'") == 0) {
                    unusedTags = Tools.appendStrings(unusedTags, t);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            db.endTransaction();
        }
        return unusedTags;
    }

}
