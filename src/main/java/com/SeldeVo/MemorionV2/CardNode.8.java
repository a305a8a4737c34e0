package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardNode {
	public static String SUBPATH_NEWLINE = "\n   ∟ ";

	protected CardTopNode mTopNode;

	protected boolean mIsChildOfTopNode;
	protected CardDatabase mDatabase;

	private CardNode mParent;
	protected int mNodeLevel;
	private String mName;

	protected String mAuthor;

	protected long mStackId;
	protected long mFamilyStackId;
	protected int mUploadId;
	protected String mSource;

	private String[] mNodeNames;
	protected ArrayList<CardNode> mNodes;
	
	/**
	 * onlySelected filters only the direct children. Deeper levels are collected whole, and only
	 * leaves are added.
	 */
	public void getEndNodes(ArrayList<CardNode> nodes, int onlySelected) {
		boolean hasSubnodes = false;

		for (CardNode cardNode : mNodes) {
			if (cardNode.getSelected() || onlySelected == 0) {
				cardNode.getEndNodes(nodes, 0);
				hasSubnodes = true;
			}
		}
		
		if (hasSubnodes) {
			getnTotalDirect();
		} else {
			nodes.add(this);
		}
	}
	
	public boolean hasEmptySubNodes() { //looks for sub-sub-...-...-nodes
		for (CardNode node : mNodes) {
			// This is true if any descendant at any depth has no cards.
			if (node.getnTotal(null) == 0 || node.hasEmptySubNodes()) {
				return true;
			}
		}
		
		return false;
	}
	
	public Locale hasLocaleLanguage2(int onlySelected) {
		if (onlySelected > 0 && getnSelectedNodes() == 0 || onlySelected == 0 && getnTotalDirect() > 0) {
			return _ItemListPage.getLanguageLocale(getLanguage2());
		}
		
		// Only the first child that qualifies is examined. Its result is returned even if it is
		// null.
		for (CardNode node : mNodes) {
			if (onlySelected == 0 || node.getSelected()) {
				if (_ItemListPage.getLanguageLocale(node.getLanguage2()) != null) {
					return _ItemListPage.getLanguageLocale(node.getLanguage2());
				} else {
					return node.hasLocaleLanguage2(0);
				}
			}
		}
		return null;
	}

	public boolean hasMixedStructure() {
		// A node is mixed if it holds cards itself and also has children.
		if (getnTotalDirect() > 0 && mNodes.size() > 0) {
			return true;
		}
		
		for (CardNode node : mNodes) {
			if (node.hasMixedStructure()) {
				return true;
			}
		}
			
		return false;
	}

	public boolean hasInvalidExcelTabName() {
		// Tab names over 31 characters are rejected. The whole subtree is checked.
		if (getName().length() > 31) {
			return true;
		}
		
		String illegalExcelTabNameCharacters = ":\\/?*[]#";
		for (int i = 0; i < illegalExcelTabNameCharacters.length(); i++) {
			if (mName.indexOf(illegalExcelTabNameCharacters.charAt(i)) >= 0) {
				return true;
			}
		}

		for (CardNode node : mNodes) {
			if (node.hasInvalidExcelTabName()) {
				return true;
			}
		}

		return false;
	}

	public void getStackAndUploadIdsAsString(StringBuilder sbStackAndUploadId, boolean onlySelected) {
		// When filtering by selection, the ids of this node itself are left out. Each line is
		// "\n<stackId>\t<uploadId>".
		if (!onlySelected) {
			sbStackAndUploadId.append("\n").append(mStackId).append("\t").append(mUploadId);
		}

		for (CardNode node : getNodes()) {
			if (node.getSelected() || !onlySelected) {
				node.getStackAndUploadIdsAsString(sbStackAndUploadId, false);
			}
		}
	}

	public boolean hasFamilyStacksInTree(boolean onlySelected) {
		if (mNodes.size() > 0) {
			HashSet<Long> usedFamilyIds = new HashSet<Long> ();
			for (CardNode node : getNodes()) {
				if (node.getSelected() || !onlySelected) {
					long familyId = node.getFamilyStackId();
					// Family ids 0 and 1 mean "no family", as in hasFamilyId. Only such nodes are
					// searched deeper. Two siblings with the same real family id make the result
					// true.
					if (familyId == 0	|| familyId == 1) {
						if (node.hasFamilyStacksInTree(false)) {
							return true;
						}
					} else if (usedFamilyIds.contains(familyId)) {
						return true;
					} else {
						usedFamilyIds.add(familyId);
					}
				}
			}
		}

		return false;
	}

	public String getSelectedCommonLanguage(int language) {
		String result = null;
		String x;

		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				switch (language) {
					case 1: {
						x = node.getLanguage1();
						break;
					}
					case 2: {
						x = node.getLanguage2();
						break;
					}
					case 3: {
						x = node.getLanguage3();
						break;
					}
					default: {
						x = null;
						break;
					}
				}

				// A null language taken from one child is replaced by the next child's value.
				// "amb" is returned as soon as two values differ. The result is null if nothing is
				// selected.
				if (result == null) {
					result = x;
				} else {
					if (!result.equals(x)) {
						return "amb";
					}
				}
			}
		}

		return result;
	}

	public void mergeProperties(CardNode otherNode) {
		setDescription(Tools.mergeStrings(getDescriptionDirect(), otherNode.getDescriptionDirect(), "\n"));
		setKeywords(Tools.mergeStrings(getKeywordsDirect(), otherNode.getKeywordsDirect(), ","));
		setAuthor(Tools.mergeStrings(getAuthor(), otherNode.getAuthor(), ","));
		
		// The earlier date wins only if both are set. If either is 0, max picks the one that is
		// set, or 0 if neither is.
		if (getCreationDate() > 0 && otherNode.getCreationDate() > 0) {
			setCreationDate(Math.min(getCreationDate(), otherNode.getCreationDate()));
		} else {
			setCreationDate(Math.max(getCreationDate(), otherNode.getCreationDate()));
		}
		// The result keeps only the highest set bit of either level. For example, levels 2 and 4
		// give 2|4 = 6, and highestOneBit(6) = 4.
		setLearningLevel(Integer.highestOneBit(getLearningLevel() | otherNode.getLearningLevel()));
		setMergedNames(Tools.mergeStrings(getMergedNames(), otherNode.getMergedNames() + "\n" + otherNode.getName(), "\n"));
	}
	
	
	public void setNodeNames(String[] nodeNames) {
		mNodeNames = nodeNames;
	}
	
	public String[] getNodeNamesDirect() {
		return mNodeNames;
	}

	public String[] getNodeNames() {
		return getNodeNames(0, 0, "");
	}
	
	public String[] getNodeNames(int nFromStart, int nFromEnd, String exceptionNodeName) {
		String[] exceptionNodeNames = exceptionNodeName.split("; ", -1);
		int nExceptions = 0;
		for (String exceptionNodeName_: exceptionNodeNames) {
			for (CardNode node : mNodes) {
				if (node.mName.equals(exceptionNodeName_)) {
					nExceptions++;
				}
			}
		}
		
		// The result has nFromStart free slots in front and nFromEnd free slots at the end, left
		// null for the caller. For example, 5 children, 1 at the start, 1 at the end and 1
		// excluded give 6 slots, with 1..4 filled.
		int nNodes = Math.max(0, getnNodes() + nFromStart + nFromEnd - nExceptions);
		String[] nodeNames = new String[nNodes];
		
		if (nNodes == 0) {
			return nodeNames;
		}
		
		// An empty exceptionNodeName splits into one empty string, so this branch also covers the
		// case of no exceptions.
		if (exceptionNodeNames.length == 1) {
			for (CardNode node : mNodes) {
				if (!node.getName().equals(exceptionNodeName)) {
					nodeNames[nFromStart] = node.getName();
					nFromStart++;
				}
			}
		} else {
			for (CardNode node : mNodes) {
				boolean exceptionsFound = false;
				for (int exceptionNodeNameIdx = 0; exceptionNodeNameIdx < exceptionNodeNames.length; exceptionNodeNameIdx++) {
					if (node.getName().equals(exceptionNodeNames[exceptionNodeNameIdx])) {
						exceptionsFound = true;
					}
				}
				if (!exceptionsFound) {
					nodeNames[nFromStart] = node.getName();
					nFromStart++;
				}
			}
		}
		
		return nodeNames;
	}
	
	public void getAllSubNodePaths(StringBuilder sb) {
		sb.append("\n").append(getFullName());
		
		for (CardNode node : mNodes) {
			node.getAllSubNodePaths(sb);
		}
	}
	
	public void getAllSubNodePathsInSelection(StringBuilder sb) {
		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				node.getAllSubNodePaths(sb);
			}	
		}
	}

	public void getAllSubNodePathsOfSelectedCards(StringBuilder sb) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(true, "FlashCards", new String[]{"ItemPath"}, "Selected > 0", null, null, null, null, null);

			cursor.getCount();

			for (int i = 0; cursor.moveToNext(); i++) {
				sb.append("\n").append(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public String[] getSelectedNodeNames() {
		int nNodes = mNodes.size();
		String nodeNames = "";
		CardNode node;
		
		for (int i = 0; i < nNodes; i++) {
			node = getNode(i);
			if (node.getSelected()) {
				nodeNames = nodeNames + "\n" + node.getName();
			}
		}

		// The result is null, not an empty array, when no child is selected.
		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}

	public boolean hasFamilyId() {
		return mFamilyStackId != 0 && mFamilyStackId != 1; 
	}
	
	public String[] getFamilyNodeNames() {
		boolean hasFamilyId = hasFamilyId();
		String nodeNames;
		CardNode nodeParent = getParent();
		CardNode node;

		if (hasFamilyId && nodeParent != null) {
			int nNodes = nodeParent.mNodes.size();
			nodeNames = "";
			
			for (int i = 0; i < nNodes; i++) {
				node = nodeParent.getNode(i);
				if (node != this  && node.getFamilyStackId() == mFamilyStackId) {
					nodeNames = nodeNames + "\n" + node.getName();
				}
			}
		} else {
			nodeNames = "";
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}

	public int changeFilenamesInCards(String oldFilename, String newFilename, String whereClause, AsyncTaskEx<Context, Integer, String> task) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor cursor = null;
		ContentValues cv;
		int nChanged = 0;

		cursor = db.query(true, "FlashCards", new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8"}, whereClause, null, null, null, null, null);
		int nItemsDb = cursor.getCount();
		if (task != null) {
			task.setProgressRange(nItemsDb);
		}

		// Changes are committed only if every row is processed. An exception is passed to
		// Tools.handleException, and endTransaction then rolls back all updates of this call.
		db.beginTransaction();

		// The old filename is quoted with \Q..\E, so dots and other regex characters match
		// literally. It only matches with whitespace on both sides, and the tab between fields
		// counts as whitespace.
		String filenamePattern = "(\\s)(\\Q" + oldFilename + "\\E)(\\s)";
		Pattern pattern = Pattern.compile(filenamePattern);
		cv = new ContentValues();

		try {
			int i = 0;
			
			Matcher matcher;
			boolean foundMatches;
			String[] oldTexts = new String[8];
			String[] newTexts;
			StringBuilder sbAllFields;
			StringBuffer sbReplaced;
			CharSequence sbAllFields_;

			while (cursor.moveToNext()) {
				sbAllFields = new StringBuilder();
				for (int j = 0; j < 8; j++) {
					oldTexts[j] = cursor.getString(j + 1);
					sbAllFields.append("\t").append(oldTexts[j]);
				}
				// The trailing tab gives a filename at the end of the last field the whitespace it
				// needs after it.
				sbAllFields.append("\t");

				sbAllFields.insert(0, "\t"); //for .find() too catch the first \t in findstring

				sbAllFields_ = sbAllFields.toString();
				matcher = pattern.matcher(sbAllFields_);
				sbReplaced = new StringBuffer();
				foundMatches = false;

				while (matcher.find()) {
					foundMatches = true;
					// The captured whitespace is written back around the new name, and the new
					// name is quoted so "$" or "\" in it stay literal.
					matcher.appendReplacement(sbReplaced, matcher.group(1) + Matcher.quoteReplacement(newFilename) + matcher.group(3));
				}
				matcher.appendTail(sbReplaced);

				if (foundMatches) {
					int rowId = cursor.getInt(0);
					newTexts = sbReplaced.substring(1).split("\t", -1);

					cv.clear();
					for (int j = 0; j < 8; j++) {
						cv.put(Constants.ALL_FIELDS[j], newTexts[j]);
					}

					db.update("FlashCards", cv, "_id=" + rowId, null);
					nChanged++;
				}

				// Progress is published on rows 0, 5, 10 and so on, as 1, 6, 11, to limit UI
				// updates.
				if (i % 5 == 0) {
					if (task != null) {
						task.doPublishProgress(i+1);
					}
				}
				i++;
			}
			
			db.setTransactionSuccessful();
			mTopNode.transactionFinished = true;
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();

			if (cursor != null) {
				cursor.close();
			}
		}
		
		return nChanged;
	}
	
	public String getNodesWithThisDataFolder(String dataFolder) {
		StringBuilder s = new StringBuilder();
		
		if (mNodes.size() == 0) {
			if (getDataFolder().equals(dataFolder)) {
				return "," + DatabaseUtils.sqlEscapeString(getFullName());
			} else {
				return "";
			}
		} else {
			for (CardNode node : mNodes) {
				s.append(node.getNodesWithThisDataFolder(dataFolder));
			}
			return s.toString();
		}
	}
	
	public CardNode[] getFamilyNodes() {
		boolean hasFamilyId = hasFamilyId();
		CardNode nodeParent = getParent();
		String nodeNames = "";
		CardNode[] nodes;
		CardNode node;

		if (hasFamilyId && nodeParent != null) {
			int nNodes = nodeParent.mNodes.size();

			for (int i = 0; i < nNodes; i++) {
				node = nodeParent.getNode(i);
				if (node != this && node.getFamilyStackId() == mFamilyStackId) {
					nodeNames = nodeNames + "\n" + node.getName();
				}
			}
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			String[] nodeNamesArr = nodeNames.substring(1).split("\n", -1);
			nodes = new CardNode[nodeNamesArr.length];
			for (int i = 0; i < nodeNamesArr.length; i++) {
				nodes[i] = nodeParent.getNode(nodeNamesArr[i]);
			}
			return nodes;
		}
	}
	
	public String[] appendFamilyNodeNames(String[] nodeNames) {
		CardNode tmpFamNode;
		String[] familyNodeNames;
		String[] result = nodeNames;

		// Family siblings are appended once, after the given names, whose order is kept.
		for (String nodeName : nodeNames) {
			tmpFamNode = getNode(nodeName);
			familyNodeNames = tmpFamNode.getFamilyNodeNames();
			if (familyNodeNames != null) {
				for (String n: familyNodeNames) {
					if (Tools.findInStrings(result, n) < 0) {
						result = Tools.appendStrings(result, n);
					}
				}
			}
		}
		
		return result;
	}
	
	public String[] getNodeNamesNotFulfilled(boolean skipNotSelectedNodes) {
		StringBuilder sb = new StringBuilder();
		String[] nodeNames;

		getNodeNamesNotFulfilled(sb, "", skipNotSelectedNodes, false);
		
		if (sb.length() == 0) {
			nodeNames = null;
		} else {
			// This drops the leading "\n\n" and shows each path level on its own indented line.
			// checkIfNodesHaveAuto splits on SUBPATH_NEWLINE to get the path back.
			String s = sb.toString().substring(2).replace("/", SUBPATH_NEWLINE);
			nodeNames = s.split("\n\n", -1);
		}

		return nodeNames;
	}

	public void getNodeNamesNotFulfilled(StringBuilder sb, String nodePath, boolean skipNotSelectedNodes, boolean hasNotFulfilledParent) {
		CardNode node;
		int nNodes = mNodes.size();
		
		for (int i = 0; i < nNodes; i++) {
			node = getNode(i);

			// Despite its name, true disables the selection filter. Below a node with autos, all
			// children are visited this way.
			if (skipNotSelectedNodes || node.getSelected()) {
				if (node.existAutosBelow()) {
					node.getNodeNamesNotFulfilled(sb, nodePath + node.getName() + "/", true, true);
				} else {
					// Under an auto parent, a child is listed only if it has its own auto and
					// cards to awake.
					if (hasNotFulfilledParent) {
						if (node.getAutoDirect() > 0 && node.getnToAwake(null) > 0) {
							sb.append("\n").append("\n").append(nodePath).append(node.getName());
						}
					} else {
						if (node.getnToAwake(null) > 0) {
							sb.append("\n").append("\n").append(nodePath).append(node.getName());
						}
					}
				}
			}
		}
	}

	public boolean[] checkIfNodesHaveAuto(String[] nodeNames, boolean skipNotSelectedNadesWithAuto) {
		int nNodeNames = nodeNames.length;
		boolean[] result = new boolean[nNodeNames];
		
		for (int i = 0; i < nNodeNames; i++) {
			// Each name is resolved from the top node as this node's path plus the sub-path
			// elements.
			CardNode node = mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodeNames[i].split(SUBPATH_NEWLINE, -1)));
			result[i] = node.getAutoDirect() > 0 && node.getnToAwake(null) > 0 || !skipNotSelectedNadesWithAuto && node.getSelected();
		}
		
		return result;
	} 
	
	public boolean hasRecursion(StringBuilder s) {
		CardNode nodeToRemove = null;
		
		// A node that lists itself as a child is removed only after the loop, because removing it
		// inside the for-each would throw ConcurrentModificationException. The path is appended
		// while the recursion unwinds, so outer names come after inner ones.
		for (CardNode node : mNodes) {
			if (node == this) {
				s.append(getName()).append("/").append(node.getName());
				nodeToRemove = node; //weil ConcurrentModificationException ohne das !!!
				break;
			} else {
				if (node.hasRecursion(s)) {
					s.append(getName()).append("/");
					return true;
				}
			}
		}
	
		if (nodeToRemove != null) {
			mNodes.remove(nodeToRemove);
			return true;
		} else {
			return false;
		}
	}

	public String[] getNodeNamesToMerge(CardNode nodeToCopy) {
	    String nodeNames = "";
	    ArrayList<CardNode> nodesToCheck;

	    nodesToCheck = nodeToCopy.getNodes();

		for (CardNode node : nodesToCheck) {
			if (node.getSelected() && getNodeIdx(node.getName()) >= 0) {
				nodeNames = nodeNames + "\n" + node.getName();
			}
		}

		if (nodeNames.equals("")) {
			return null;
		} else {
			return nodeNames.substring(1).split("\n", -1);
		}
	}
	
	public String[] getNonSelectedNodeNames() {
	    int nNotSelected = 0;
		for (CardNode node : mNodes) {
		    if (!node.getSelected()) {
		        nNotSelected++;
            }
		}
		
		String[] nodeNames = new String[nNotSelected];
		int i = 0;

		for (CardNode node: mNodes) {
		    if (!node.getSelected()) {
				nodeNames[i] = node.getName();
				i++;
            }
        }
		
		return nodeNames;
	}
	
	public int getNodeIdx(String nodeName) {
		if (nodeName != null) {
			int nNodes = getnNodes();

			for (int i = 0; i < nNodes; i++) {
				if (nodeName.equals(mNodes.get(i).getName())) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public CardNode removeNode(CardNode node) {
		mNodes.remove(node);
		mNodes.trimToSize();
		resetIsSaved(true);
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
		return node;
	}
	
	public String getUniqueNodeName(String nodeName) {
		int i = 0;
		
		if (getNodeIdx(nodeName) >= 0) {
			while (true) {
				i++;
				// The new name is "Name (1)", "Name (2)" and so on, using the first number not yet
				// taken among the children.
				if (getNodeIdx(nodeName + " (" + String.valueOf(i) + ")") < 0) {
					nodeName = nodeName + " (" + String.valueOf(i) + ")";
					break;
				}
			}
		}
		
		return nodeName;
	}

	public CardNode insertNode(CardNode newNode, boolean insertWithUniqueName) {
		if (insertWithUniqueName) {
			newNode.setName(getUniqueNodeName(newNode.getName()));
		}
		
		// The level is set for the whole inserted subtree. The top node is flagged only when this
		// node belongs to the top node's tree.
		newNode.mParent = this;
		newNode.setNodeLevel(mNodeLevel + 1);
		mNodes.add(newNode);
		mNodes.trimToSize();
		resetIsSaved(null);
		newNode.resetIsSaved(null);
		
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
		
		return newNode;
	}
	
	public CardNode insertNode(CardNode newNode) {
		return insertNode(newNode, false);
	}

	private void setNodeLevel(int nodeLevel) {
		mNodeLevel = nodeLevel;
		for (CardNode node : mNodes) {
			node.setNodeLevel(nodeLevel + 1);
		}
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	public long insertNewCard(String[] newCardTexts) {
		return insertNewCard(newCardTexts, Card.genRandomId(getFullNameElements()));
	}

	public long insertNewCard(String[] newCardTexts, long familyStackId) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String[] nodeNameElements = getFullNameElements();
		long id;

		Card card = new Card("newCard");

		if (newCardTexts != null) {
			for (int i = 0; i < newCardTexts.length; i++) {
				card.fields[i] = newCardTexts[i] == null ? "" : newCardTexts[i];
			}
		}
		
		card.nodeName = mName;
		// A node at the first path level has no parent name. level1Name is the second element of
		// the path.
		card.parentName = nodeNameElements.length == 1 ? "" : mParent.mName;
		card.level1Name = nodeNameElements.length > 1 ? nodeNameElements[1] : "";
		card.itemPath = getFullName();
		card.familyId = familyStackId;

		invalidateNumbers(256, -1);

		ContentValues cv = card.getAllValues();
		cv.remove("_id");
		id = db.insertOrThrow("FlashCards", null, cv); //returns id

		return id;
	}

	public String[] getHeadingsWithBraces() {
		String[] headings = new String[8];
		String[] fieldNames = getFieldNames();

		// The result always has 8 entries. Fields beyond getFieldsToShow get "".
		for (int i = 0; i < 8; i++) {
			if (i < getFieldsToShow()) {
				headings[i] = "[" + fieldNames[i] + "]";
			} else {
				headings[i] = "";
			}
		}

		return headings;
	}

	public void checkIfStackIdExists(long stackId) {
		// The result is reset at every level before the children are searched, and the loop stops
		// at the first match. A stack id of 0 never matches.
		mTopNode.mNodeToUpdate = null;

		if (mStackId == stackId && stackId != 0) {
			mTopNode.mNodeToUpdate = this;
		} else {
			for (CardNode subnode: mNodes) {
				subnode.checkIfStackIdExists(stackId);
				if (mTopNode.mNodeToUpdate != null) {
					break;
				}
			}
		}
	}

	public boolean checkIfStackIdExists(long[] stackIds) {
		for (long stackId: stackIds) {
			if (mStackId == stackId && stackId != 0) {
				mTopNode.mNodeToUpdate = this;
				return true;
			}
		}

		for (CardNode subnode: mNodes) {
			if (subnode.checkIfStackIdExists(stackIds)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Overload resolution picks this method for an int argument, so passing an int searches by
	 * upload id, not by stack id.
	 */
	public void checkIfStackIdExists(int uploadId) {
		mTopNode.mNodeToUpdate = null;

		if (mUploadId == uploadId && uploadId != 0) {
			mTopNode.mNodeToUpdate = this;
		} else {
			for (CardNode subnode: mNodes) {
				subnode.checkIfStackIdExists(uploadId);
				if (mTopNode.mNodeToUpdate != null) {
					break;
				}
			}
		}
	}

	public HashMap<Integer, CardNode> getDownloadedNodes() {
		HashMap<Integer, CardNode> downloadedNodes = new HashMap<Integer, CardNode>();
		getDownloadedNodes(downloadedNodes);
		return downloadedNodes;
	}

	public void getDownloadedNodes(HashMap<Integer, CardNode> downloadedNodes) {
		// Only nodes from the "LB" source that were written by another author are collected. They
		// are keyed by upload id, so a later node with the same id replaces an earlier one.
		if (mSource.equals("LB") && !mAuthor.equals(Settings.sAuthor)) {
			downloadedNodes.put(mUploadId, this);
		}

		for (CardNode node: mNodes) {
			node.getDownloadedNodes(downloadedNodes);
		}
	}

	public HashMap<Integer, CardNode> getUploadedNodes() {
		HashMap<Integer, CardNode> uploadedNodes = new HashMap<Integer, CardNode>();
		getUploadedNodes(uploadedNodes);
		return uploadedNodes;
	}

	public void getUploadedNodes(HashMap<Integer, CardNode> uploadedNodes) {
		if (mAuthor.equals(Settings.sAuthor)) {
			uploadedNodes.put(mUploadId, this);
		}

		for (CardNode node: mNodes) {
			node.getUploadedNodes(uploadedNodes);
		}
	}

	public boolean addAutoCommitPaths(StringBuilder sbWhereCardsToCommitClause) {
		boolean anyAutoCommit = false;

		for (CardNode node : mNodes) {
			if (node.getAutoDirect() > 0 && node.getAutoLeft(0) > 0) {
				anyAutoCommit = true;
				// Each entry starts with " OR", so the clause must already hold a condition. Nodes
				// with an auto left are not searched below.
				sbWhereCardsToCommitClause.append(" OR (").append(node.genWhere(0, true, "")).append(") ");
			} else {
				anyAutoCommit |= node.addAutoCommitPaths(sbWhereCardsToCommitClause);
			}
		}
		
		return anyAutoCommit;
	}
	
	public void clearSelection(boolean recursive) {
		CardNode node;
		
		for (int i = 0; i < mNodes.size(); i++) {
			node = mNodes.get(i);
			if (node.getSelected()) node.setSelected(false);
			if (recursive) node.clearSelection(recursive);
		}
	}
	
	public String getSqlFullNameExact() {
		return "ItemPath = " + DatabaseUtils.sqlEscapeString(getFullName());
	}

	private CardNode getNodeBelow() { //name below lies necessarily within the same nodeLevel
	    String[] namesBelow;

		if (mParent != null) {
			namesBelow = mParent.getNodeNames();
			// This sentinel is the upper bound. A sibling whose name sorts after it,
			// case-insensitively, is never picked.
			String nameOfCurrentNodeAbove = "zzzzzzz";
			int idx = -1;

			// This finds the sibling whose name comes next after this one, ignoring case. If there
			// is none, the search continues at the parent's level.
			for (int i = 0; i < namesBelow.length; i++) {
				namesBelow[i].compareToIgnoreCase(mName);
				namesBelow[i].compareToIgnoreCase(nameOfCurrentNodeAbove);

				if (namesBelow[i].compareToIgnoreCase(mName) > 0) { //alphabetically below
					if (namesBelow[i].compareToIgnoreCase(nameOfCurrentNodeAbove) < 0) { //most upper of names below
						nameOfCurrentNodeAbove = namesBelow[i];
						idx = i;
					}
				}
			}

			if (idx >= 0) {
				return mParent.getNode(idx);
			} else {
				return mParent.getNodeBelow();
			}
		} else {
			return null;
		}
	}
}
