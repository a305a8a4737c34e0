package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;

public class CardNode {
	private CardNode mParent;
	protected int mNodeLevel;
	private String mName;
	protected int nStars;
	public boolean isSaved;
	protected boolean mNotCompleted;
	protected int sumInterval;
	protected CardDatabase mDatabase;

	protected CardTopNode mTopNode;
	public boolean mSelected;

	protected ArrayList<CardNode> mNodes;

	private String[] mNodeNames;

	protected boolean mIsChildOfTopNode;

	/**
	 * The value isn't correct before getSumIntervalProp has been called
	 */
	public String calcAwards(Context mContext) {
		StringBuilder sbAwards = new StringBuilder();

		// Only the top node recomputes interval sums. Child calls reuse the sumInterval values
		// stored by this pass.
		if (this == mTopNode) {
			// called on top node only:
			mDatabase.queryCursorGetSumProp("CurrInt");
			getSumIntervalProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers);
		}
		for (CardNode node : mNodes) {
			StringBuilder sbAwards1 = null;
			int nStarsOld = node.nStars;
			int sumInterval = node.sumInterval;
			int nCommitted = node.getnCommitted(null);
			int nLearnable = Math.max(0, node.getnTotal(null) - this.getnCommitted(null));
			// Both branches guarantee nCommitted > 0, so the divisions below cannot divide by
			// zero. Nodes that fail this test lose all stars.
			if (nCommitted > 20 || nCommitted > nLearnable * 3 / 4 ) {
				if (node.nStars == 0 && sumInterval / nCommitted > 15 && nCommitted > nLearnable * 3 / 4 || nCommitted == nLearnable)
					node.setnStars(1);
				// The checks run in order on the updated nStars, so one call can climb several
				// levels. An average of 100 with one star goes to 2, 3, 4 and then 5. All averages
				// use integer division.
				if (node.nStars == 1 && sumInterval / nCommitted > 25)
					node.setnStars(2);
				if (node.nStars == 2 && sumInterval / nCommitted > 40)
					node.setnStars(3);
				if (node.nStars == 3 && sumInterval / nCommitted > 60)
					node.setnStars(4);
				if (node.nStars == 4 && sumInterval / nCommitted > 90)
					node.setnStars(5);
				if (node.nStars == 5 && sumInterval / nCommitted > 150)
					node.setnStars(6);
				if (node.nStars == 6 && sumInterval / nCommitted > 250)
					node.setnStars(7);
				if (node.nStars == 7 && sumInterval / nCommitted > 400)
					node.setnStars(8);
				if (node.nStars == 8 && sumInterval / nCommitted > 600)
					node.setnStars(9);
				// Falling thresholds sit at about 90% of the rising ones (600→540, 400→360, 25→22,
				// 15→13). A node just past a threshold therefore does not flip back and forth
				// between two levels.
				if (node.nStars == 9 && sumInterval / nCommitted < 540)
					node.setnStars(8);
				if (node.nStars == 8 && sumInterval / nCommitted < 360)
					node.setnStars(7);
				if (node.nStars == 7 && sumInterval / nCommitted < 225)
					node.setnStars(6);
				if (node.nStars == 6 && sumInterval / nCommitted < 135)
					node.setnStars(5);
				if (node.nStars == 5 && sumInterval / nCommitted < 81)
					node.setnStars(4);
				if (node.nStars == 4 && sumInterval / nCommitted < 54)
					node.setnStars(3);
				if (node.nStars == 3 && sumInterval / nCommitted < 36)
					node.setnStars(2);
				if (node.nStars == 2 && sumInterval / nCommitted < 22)
					node.setnStars(1);
				if (node.nStars == 1 && sumInterval / nCommitted < 13)
					node.setnStars(0);
				// Only increases are reported, one line per node as "\nold\tnew\tname". Drops
				// change stars silently.
				if (node.nStars > nStarsOld) {
					sbAwards1 = new StringBuilder("\n");
					sbAwards1.append(nStarsOld);
					sbAwards1.append("\t");
					sbAwards1.append(node.nStars);
					sbAwards1.append("\t");
					sbAwards1.append(node.getName());
				}
			} else node.setnStars(0);
			if (sbAwards1 != null) sbAwards.append(sbAwards1);
			// recurse only while the node level is shallow enough
			if (getNodeLevel() < 3) sbAwards.append(node.calcAwards(mContext));
		}
		if (sbAwards.length() > 0) return sbAwards.toString();
		else return "";
	}

	/**
	 * Get sum of interval for node including all sub nodes, which sum is stored in return value.
	 * Store sum of interval this node and all sub nodes in this node and all sub nodes.
	 */
	protected int getSumIntervalProp(StringBuilder sParent, String[] itemPaths, int[] itemValues) {
		// The shared builder is cut back to this length afterwards, so siblings reuse the parent
		// path. Parent "A" with node "B" looks up "A/B".
		int nParentChars = sParent.length();
		if (nParentChars > 0) sParent.append("/");
		sParent.append(mName);
		sumInterval = 0;
		int idx = Tools.findInStrings(itemPaths, sParent.toString());
		// A node without a matching path contributes 0 itself.
		if (idx >= 0) sumInterval = itemValues[idx];
		for (CardNode node : mNodes) sumInterval += node.getSumIntervalProp(sParent, itemPaths, itemValues);
		sParent.delete(nParentChars, sParent.length());
		return sumInterval;
	}

	public void saveToStringBuilder(StringBuilder sbSaves, boolean writeNodeLine) {
		saveToStringBuilder(sbSaves, writeNodeLine, true);
	}

	public void saveToStringBuilder(StringBuilder sbSaves, boolean writeNodeLine, boolean writePaths) {
		sbSaves.append(this.generateSaveString(writeNodeLine, writePaths));
		sbSaves.append("\n");
		for (CardNode node : mNodes)
			node.saveToStringBuilder(sbSaves, true, writePaths);
	}

	protected int readFromStrings(String[] sSaves,
										   int nodeLinePos, int mode, int nTestCards, int[] destSels,
										   boolean continueExisting) {
		if (mNodeNames == null) return nodeLinePos;
		for (int i = 0; i < mNodeNames.length; i++) {
			CardNode subNode = new CardNode(mDatabase, mTopNode, this, "newNode",
					mIsChildOfTopNode, false);
			// sSaves must hold a line at nodeLinePos for every name in mNodeNames.
			String field3 = sSaves[nodeLinePos];
			nodeLinePos++;
			// join continuation lines until the next node or card line
			while (nodeLinePos < sSaves.length && !Constants.VALID_CARD_NODE_OR_CARD_PATTERN.matcher(sSaves[nodeLinePos]).find()) {
				// Joined lines are kept apart by the "<ReTuRn>" marker.
				field3 = field3 + "<ReTuRn>" + sSaves[nodeLinePos];
				nodeLinePos++;
			}
			subNode.analyseSavedString(field3, false);
			FileIo.addOrMergeStack(this, subNode, FileIo.sStackImportMode
					!= 3, true, continueExisting);
			// Sub nodes are read depth first, matching the preorder written by
			// saveToStringBuilder. The returned position is the line after this subtree.
			nodeLinePos = subNode.readFromStrings(sSaves, nodeLinePos, mode, nTestCards, destSels, continueExisting);
		}
		return nodeLinePos;
	}

	protected boolean readFromNodeDatabase(Cursor nodeCursor) throws SQLException {
		boolean valid = analyseSavedString(nodeCursor.getString(1));
		isSaved = true;
		if (mNodeNames == null) return valid;
		int nNodeSlashes = Tools.countOccurrences(getFullName(), '/');
		// Rows arrive in preorder. A row nested no deeper than this node, by slash count, belongs
		// to an ancestor's later child. Stepping back lets the caller read that row.
		while (nodeCursor.moveToNext()) {
			String nodeName = nodeCursor.getString(0);
			final int nSlashes = Tools.countOccurrences(nodeCursor.getString(2), '/');
			if (nSlashes <= nNodeSlashes) {
				// Undo Cursor-read
				nodeCursor.moveToPrevious();
				break;
			}
			// deeper rows belong to this node: read them as sub nodes
			CardNode node = new CardNode(mDatabase, mTopNode, this, nodeName,
					mIsChildOfTopNode, true);
			valid &= insertNode(node).readFromNodeDatabase(nodeCursor);
		}
		return valid;
	}

	protected boolean readFromNodeDatabaseOld(Cursor nodeCursor) throws SQLException {
		boolean valid = analyseSavedString(nodeCursor.getString(1));
		isSaved = true;
		for (int i = 0; i < (mNodeNames == null ? 0 : mNodeNames.length); i++) {
			// Each missing child row raises its own alert and marks the result invalid.
			if (!nodeCursor.moveToNext()) {
				Alerts.oneButton(CardTopNode.mContext, "Database ends prematurely reading subnodes " +
						"of " + getFullName());
				valid = false;
			} else {
				String nodeName = nodeCursor.getString(0);
				CardNode node = new CardNode(mDatabase, mTopNode, this, nodeName,
						mIsChildOfTopNode, true);
				valid = valid & insertNode(node).readFromNodeDatabase(nodeCursor);
			}
		}
		return valid;
	}

	protected void compareNodeWithDatabase(Cursor nodeCursor, StringBuilder result) throws SQLException {
		String nodeSaveString = generateSaveString(true);
		String nodeDbLine = nodeCursor.getString(1);
		if (!nodeDbLine.equals(nodeSaveString)) {
			result.append("\n");
			result.append("" + mName + ": data");
			Log.v("NodeInconsistency", nodeSaveString + " ---> " + nodeDbLine);
			resetIsSaved(null);
		}

		if (mNodeNames == null) return;
		for (int i = 0; i < (mNodeNames == null ? 0 : mNodeNames.length); i++) {
			if (!nodeCursor.moveToNext()) {
				result.append("\n");
				result.append("Database ends prematurely reading subnodes " +
						"of " + getFullName());
				continue;
			}
			String nodeDbName = nodeCursor.getString(0);
			// After a name mismatch the cursor no longer lines up with the tree. Comparison stops
			// and the structure is flagged as changed.
			if (!nodeDbName.equals(mNodeNames[i])) {
				result.append("\n");
				result.append(mNodeNames[i] + " -> " + nodeDbName);
				Log.v("NodeInconsistency", mNodeNames[i] + " ---> " + nodeDbName);
				resetIsSaved(null);
				mTopNode.nodeStructureChanged = true;
				return;
			}
			getNode(nodeDbName).compareNodeWithDatabase(nodeCursor, result);
		}
	}

	protected void testOnIsTopNodeChild(StringBuilder result) throws SQLException {
		if (!mIsChildOfTopNode) {
			result.append("\n");
			result.append(mName);
			mIsChildOfTopNode = true;
		}
		for (CardNode node : mNodes)
			node.testOnIsTopNodeChild(result);
	}

	public void saveToNodeDatabase(SQLiteDatabase database, Cursor nodeCursor) {
		ContentValues values = new ContentValues();
		values.put("Node", mName);
		if (mNodeLevel == 0) {
			values.put("Parent", "");
			values.put("Level1", "");
			values.put("Field2", mName);
		} else if (mNodeLevel >= 1 && mNodeLevel <= 10) {
			// Level1 holds the name of the ancestor on the first level
			CardNode level1Node = this;
			// Walk up mNodeLevel - 1 parents. For example, level 3 takes two steps to reach its
			// level-1 ancestor. Levels above 10 get no Parent, Level1 or Field2.
			for (int i = 1; i < mNodeLevel; i++) level1Node = level1Node.mParent;
			values.put("Parent", mParent.mName);
			values.put("Level1", level1Node.mName);
			values.put("Field2", getPath("/") + "/" + mName);
		}
		values.put("DayCreated", CardDatabase.getTodayAsDay());
		values.put("ItemPath", getPath("/"));
		values.put("Field1", mName);
		values.put("IsNode", 1);
		values.put("Selected", mSelected);
		values.put("Field3", generateSaveString(true));
		values.put("Field4", mNotCompleted);
		// With a cursor, each node consumes one existing row in the same preorder, even when
		// already saved, so rows stay aligned. Without a cursor, every node is inserted.
		if (nodeCursor != null) {
			if (!nodeCursor.moveToNext()) {
				mTopNode.nodeStructureChanged = true;
				Log.e("CardNode", "Database ends prematurely reading node object: " + getFullName());
				// Returning here skips this node's whole subtree.
				return;
			}
			if (!isSaved) {
				database.update("NodeTable", values, "_id = ?", new String[] { nodeCursor.getString(0) });
				isSaved = true;
			}
		} else database.insertOrThrow("NodeTable", null, values);
		for (CardNode node : mNodes)
			node.saveToNodeDatabase(database, nodeCursor);
	}

	public StringBuilder getNodeTree(StringBuilder nodes) {
		nodes.append(getFullName());
		nodes.append("\n");
		for (CardNode node: mNodes) {
			node.getNodeTree(nodes);
		}
		return nodes;
	}

	/**
	 * Names run from this node up to the root, each preceded by a newline.
	 */
	public StringBuilder getNodeHierarchy(StringBuilder nodes) {
		nodes.append("\n");
		nodes.append(getName());
		if (mParent != null) mParent.getNodeHierarchy(nodes);
		return nodes;
	}

	public void getStructuredNodeTree(boolean isHeadline) {
		mTopNode.sbSntFullPaths = new StringBuilder("");
		mTopNode.sbSntEntries = new StringBuilder("");
		if (isHeadline) {
			mTopNode.sbSntFullPaths.append("\n").append(getFullName());
			mTopNode.sbSntEntries.append("\n").append(getName());
		}
		int nSubNodes = mNodes.size(), m = 0;
		for (CardNode node : mNodes) {
			node.getStructuredNodeTree(0, m == nSubNodes - 1);
			m++;
		}
		if (mTopNode.sbSntFullPaths.length() > 0) {
			// substring(1) drops the leading newline. The -1 limit keeps trailing empty entries.
			mTopNode.mSntFullPaths = mTopNode.sbSntFullPaths.substring(1).toString()
					.split("\n", -1);
			mTopNode.mSntEntries = mTopNode.sbSntEntries.substring(1).toString()
					.split("\n", -1);
		} else {
			// Null signals that no entries were collected.
			mTopNode.mSntFullPaths = null;
			mTopNode.mSntEntries = null;
		}
	}

	public void getStructuredNodeTree(int nLevel, boolean isLastSubNode) {
		mTopNode.sbSntFullPaths.append("\n").append(getFullName());
		mTopNode.sbSntEntries.append("\n")
				.append("                                                               ".substring(0, 2 * nLevel))
				.append(isLastSubNode ? "\u2514 " : "\u251c ")
				.append(getName());
		int nSubNodes = mNodes.size(), m = 0;
		for (CardNode node : mNodes) {
			node.getStructuredNodeTree(nLevel + 1, m == nSubNodes - 1);
			m++;
		}
	}

	public String generateSaveString(boolean writeName) {
		return generateSaveString(writeName, true);
	}
}
