package com.SeldeVo.MemorionV2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.Collator;
import java.util.ArrayList;

public class CardNode {
	protected CardDatabase mDatabase;
	protected CardTopNode mTopNode;
	private CardNode mParent;
	protected ArrayList<CardNode> mNodes;
	private String[] mNodeNames;
	private String mName; // name
	public boolean isSaved; // whether node's state was saved
	protected String mThemeName;
	protected String mMappingName;
	protected ThemeElem mCustomTheme;
	protected MappingElem mCustomMapping;
	protected int mWizMod; // stack type
	protected int mAuto; // limit for new cards
	protected boolean mNotCompleted; // whether a stack is unfinished
	private String mThemeParts[];
	public String mMappingFields[];
	public Boolean hasCond; // whether this node's mapping has conditional
							// branch
	private String templateStyle;
	private String templateFront;
	private String templateBack;
	private String templateMultipleChoice;
	public static int sActivationIdx = 0; // incremental index for last activate
											// stamp
	public static int sAutoRepeat = 1; // how often auto stacks should be
										// repeated
	public static boolean sIsPortrait = true; // whether phone is in portrait
												// mode
	public static String SUBPATH_NEWLINE = "\n   \u221f ";// Sample usage:
														// String[]
														// a.split(CardNode.SUBPATH_NEWLINE
														// ,-1)

	public void sortSubNodes() {
		// Bubble sort with n passes using the locale collator. Clearing mNodeNames drops the
		// cached name list. Only a reorder at this level marks this node unsaved.
		int n = mNodes.size();
		Collator collator = Collator.getInstance();
		boolean changed = false;
		mNodeNames = null;
		for (int j = 0; j < n; j++) {
			for (int i = 1; i < n; i++) {
				if (collator.compare(mNodes.get(i - 1).getName(), mNodes.get(i).getName()) > 0) {
					CardNode tmp = mNodes.get(i - 1);
					mNodes.set(i - 1, mNodes.get(i));
					mNodes.set(i, tmp);
					changed = true;
				}
			}
		}
		for (int i = 0; i < n; i++)
			mNodes.get(i).sortSubNodes();
		isSaved = isSaved && !changed;
	}

	public void clearAllTemplates() {
		templateFront = "";
		templateBack = "";
		templateMultipleChoice = "";
		templateStyle = "";
		for (CardNode node : mNodes)
			node.clearAllTemplates();
	}

	public void generateTemplateFromThemeAndMapping() {
		initThemeParts();
		initMappingFields();
		hasCond = Tools.hasAnyCond(mMappingFields);
		// Part 1 is the style. Portrait uses parts 2 and 3 as front and back. Landscape with six
		// or more parts uses 4 and 5, unless part 4 opens with the OFF marker.
		templateStyle = mThemeParts[1];
		// landscape front side is used only if the theme has one and it isn't switched off
		int offsetFront = !sIsPortrait && mThemeParts.length >= 6 && !mThemeParts[4].startsWith("<!-- front side landscape OFF -->") ? 2 : 0;
		templateFront = insertMappingIntoTheme(mThemeParts[offsetFront + 2], -1, false);
		templateBack = insertMappingIntoTheme(mThemeParts[offsetFront + 3], -1, Settings.sShowLinked > 0);
	}

	public void generateMultipleChoiceFromThemeAndMapping(int correctAnswer) {
		int offsetFront = sIsPortrait || mThemeParts.length < 6 ? 0 : 2;
		if (mThemeParts == null)
			generateHeaderString(true);
		templateMultipleChoice = insertMappingIntoTheme(mThemeParts[offsetFront + 2], correctAnswer, false);
	}

	private String insertMappingIntoTheme(String theme, int correctAnswer, boolean showLinked) {
		// A mapping with no first field leaves the theme untouched.
		if (mMappingFields[0] == null)
			return theme;
		int n = Math.min(Constants.NUM_MAPPING_PLACEHOLDERS, mMappingFields.length);
		// replace answers with form elements
		if (correctAnswer >= 0) { // if correctAnswer is <0, skip the answer options
			StringBuilder answerOptions = new StringBuilder();
			answerOptions.append("<div style=\"text-align:left\"><ul class=\"b af\" style=\"text-align:left; display: inline-block;\">"); //open
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 1
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 2
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 3
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "<small><small><br/>&#160;</small></small></li>"); //answer 4
			answerOptions.append("<li> " + Constants.MAPPING_PLACEHOLDERS[3] + "</li></ul></div>"); //answer 5 + close
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[3], answerOptions.toString());
			answerOptions.delete(0, answerOptions.length());
			// fill in answers into form elements
			answerOptions.append(theme);
			// Each pass fills the first remaining placeholder, so the five list items are filled
			// top to bottom.
			for (int i = 0; i < 5; i++) {
				int placeholderPos = answerOptions.indexOf(Constants.MAPPING_PLACEHOLDERS[3]);
				String answerTemplate = mMappingFields[3];
				for (int j = 0; j < 8; j++) {
					// the correct answer's fields go to the first option, the first option's fields take its place
					int k = i == 0 ? correctAnswer : (i == correctAnswer ? 0 : i);
					answerTemplate = answerTemplate.replace(Constants.ALL_FIELD_MARKERS[j], "[Field" + (k * 8 + j + 1) + "]");
				}
				String templateLink = Settings.sSaveNightMode ? "<a style=\"color:#99f\" href=\"http://www.answer" + i + ".de\" >" + answerTemplate + "</a>"
				 	: "<a style=\"color:#00a\" href=\"http://www.answer" + i + ".de\" >" + answerTemplate + "</a>";
				answerOptions.replace(placeholderPos, placeholderPos + Constants.MAPPING_PLACEHOLDERS[3].length(), templateLink);
			}
			theme = answerOptions.toString();
		}
		else
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[3], Constants.MAPPING_PLACEHOLDERS[3] + "{{YOUR_ANSWER}}");
		// insert conjugate verb infos
		if (theme.indexOf("{{CONJUGATE_VERB}}") < 0)
			theme = insertBeforeTarget(theme, "<p class=\"b f1b\">", "{{CONJUGATE_VERB}}");
		// insert linked cards references
		if (theme.indexOf("{{LINKED_CARDS}}") < 0)
			theme = insertBeforeTarget(theme, "<p class=\"b f1b\">", "{{LINKED_CARDS}}");
		// insert presets into fields
		String[] fields = mMappingFields.clone();
		String[] prefixes = getPrefix().split("/&/", -1);
		for (int i = 0; i < prefixes.length; i++) {
			if (prefixes[i].equals(""))
				continue;
			if (!fields[i + 2].startsWith(prefixes[i]))
				fields[i + 2] = prefixes[i] + " " + fields[i + 2];
		}
		// Limited both by the number of placeholders and by the number of fields.
		for (int i = 0; i < n; i++)
			theme = theme.replace(Constants.MAPPING_PLACEHOLDERS[i], fields[i]);
		return theme;
	}

	public String insertBeforeTarget(String theme, String target, String insertion) {
		int pos = theme.indexOf(target);
		if (pos >= 0) {
			StringBuilder themeBuilder = new StringBuilder(theme);
			themeBuilder.insert(pos, insertion);
			theme = themeBuilder.toString();
		}
		return theme;
	}

	public void resetTemplates() {
		templateStyle = "";
		templateFront = "";
		templateBack = "";
		templateMultipleChoice = "";
		for (CardNode node : mNodes)
			node.resetTemplates();
	}

	public void initThemeParts() {
		if (useCustomTheme())
			mThemeParts = mCustomTheme.getParts();
		else
			mThemeParts = mDatabase.getThemeParts(getThemeName(), this);
		// New theme parts make every built template in this subtree stale.
		resetTemplates();
	}

	public void initMappingFields() {
		if (useCustomMapping()) {
			mMappingFields = mCustomMapping.fields;
			if (!isMappingDirDefined())
				(mMappingFields = mMappingFields.clone())[0] = "The customized mapping of this card has no query direction defined, please edit mapping.";
		} else {
			mMappingFields = mDatabase.getMappingFields(getMappingName());
			// A mapping named "Undefined" gets no warning text.
			if (!isMappingDirDefined() && !getMappingName().equals("Undefined"))
				(mMappingFields = mMappingFields.clone())[0] = "The customized mapping of this card has no query direction defined, please edit mapping.";
		}
		resetTemplates();
	}

	public void replaceThemeName(String oldName, String newName) {
		if (mThemeName.equals(oldName))
			setThemeName(newName);
		for (CardNode node : mNodes)
			node.replaceThemeName(oldName, newName);
	}

	public void replaceMappingName(String oldName, String newName) {
		if (mMappingName.equals(oldName))
			setMappingName(newName);
		for (CardNode node : mNodes)
			node.replaceMappingName(oldName, newName);
	}

	public void updateThemeName(String themeNameBefore, String themeNameAfter) {
		if (mThemeName.equals(themeNameBefore))
			setThemeName(themeNameAfter);
		for (CardNode node : mNodes)
			node.replaceThemeName(themeNameBefore, themeNameAfter);
	}

	/**
	 * An auto node at level 0 returns its uncommitted, unsuspended count. Otherwise children are
	 * summed. Only the first level filters by selection, because children are called with level 0.
	 */
	public int getAutoLeft(int level) { // calculates the number of new cards left to be commited in auto nodes
		if (level == 0 && getAutoDirect() > 0)
			return getnTotal(null) - getnCommitted(null) - getnSuspended(null);
		else {
			int sum = 0;
			for (CardNode node : mNodes) {
				if (level != 0 && !node.getSelected())
					continue;
				sum += node.getAutoLeft(0);
			}
			return sum;
		}
	}

	/**
	 * An auto node counts its own value only while cards are left and does not descend. Deeper
	 * levels always include unselected nodes.
	 */
	public int getAutoTotal(boolean includeUnselected) { // calculates sum of autodirect values but counts only categories which have new cards to be commited
		int sum = getAutoDirect();
		if (sum > 0)
			return getnTotal(null) - getnCommitted(null) - getnSuspended(null) > 0 ? sum : 0;
		for (CardNode node : mNodes) {
			if (!includeUnselected && !node.getSelected())
				continue;
			sum += node.getAutoTotal(true);
		}
		return sum;
	}

	/**
	 * sums must hold at least three slots and is added to in place. [0] sums all auto values. [1]
	 * sums the auto values of nodes with cards left. [2] sums min(cards left, auto). Auto 10 with
	 * 4 cards left adds 10, 10 and 4.
	 */
	public int[] getAutoTotal(int[] sums, boolean counting) { // calculates sums of autodirect values counting only categories which have new cards left
		int autoDirect = getAutoDirect();
		sums[0] += autoDirect;
		if (autoDirect > 0) {
			int nLeft = getnTotal(null) - getnCommitted(null) - getnSuspended(null);
			if (nLeft > 0) {
				sums[1] += autoDirect;
				sums[2] += Math.min(nLeft, autoDirect);
			}
		} else
			for (CardNode node : mNodes) {
				if (!counting && !node.getSelected())
					continue;
				sums = node.getAutoTotal(sums, true);
			}
		return sums;
	}

	/**
	 * Paths in nodes are relative to this node, split on SUBPATH_NEWLINE. Only nodes that already
	 * have an auto value get a share. Each share is at most 10. Extra 25 over 3 auto nodes gives
	 * 8, 8, 9. Returns true whenever nodes is non-empty, even without distributing.
	 */
	public boolean distributeAutos(int extra, boolean doDistribute, boolean replace, String nodes[]) {
		int nChildren = nodes.length;
		int nZeroOut = 0;
		for (int i = 0; i < nChildren; i++)
			if (mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodes[i].split(CardNode.SUBPATH_NEWLINE, -1))).getAutoDirect() > 0)
				nZeroOut++;
		int nRemaining = nZeroOut;
		if (nChildren > 0) {
			if (doDistribute) { // spread the amount evenly over the auto nodes, at most 10 each
				for (int i = 0; i < nChildren; i++) {
					CardNode calledNode = mTopNode.getNode(Tools.appendStrings(getFullNameElements(), nodes[i].split(SUBPATH_NEWLINE, -1)));
					if (calledNode.getAutoDirect() > 0) {
						int newAuto = Math.min(10, extra / nRemaining);
						calledNode.setAuto(newAuto, true);
						nRemaining--;
						extra -= newAuto;
					}
				}
			}
			return true;
		} else
			return false;
	}

	public StringBuilder getAutoNodesBelow(StringBuilder nodeList, String shortenPath, boolean addTimes, boolean counting, boolean tobeactive) {
		for (CardNode node : mNodes) {
			if (!counting && !node.getSelected())
				continue;
			// Descent stops at an auto node or a selected node. The listed path has shortenPath
			// cut off. Unselected nodes below are still visited, because counting is passed as
			// true.
			if (node.getAutoDirect() > 0 && (!tobeactive || node.getnToAwake(null) > 0) || node.getSelected()) {
				nodeList.append("\n");
				nodeList.append(node.getFullName().substring(shortenPath.length()));
				if (addTimes) {
					nodeList.append("	");
					nodeList.append(node.getAutoDirect());
				}
			} else
				nodeList = node.getAutoNodesBelow(nodeList, shortenPath, addTimes, true, tobeactive);
		}
		return nodeList;
	}

	public String getAutoNodeAbove() {
		CardNode parent = getParent();
		if (parent != null)
			if (parent.getAutoDirect() > 0)
				return "\n" + parent.getFullName();
			else
				return parent.getAutoNodeAbove();
		else
			return "";
	}

	/**
	 * Scales the auto amount per mille, rounding half up. Factor 1500 with auto 7 gives
	 * (10500+500)/1000 = 11. mAuto is restored afterwards, so the scaled value holds only while
	 * doAuto() runs. Non-auto nodes pass the factor on to their children.
	 */
	public int doAuto(int factor1000) {
		int originalAuto = mAuto;
		int autoSum = 0;
		if (originalAuto > 0) {
			mAuto = (factor1000 * originalAuto + 500) / 1000;
			autoSum = doAuto();
			mAuto = originalAuto;
		} else
			for (CardNode node : mNodes)
				autoSum += node.doAuto(factor1000);
		return autoSum;
	}

	/**
	 * With sAutoRepeat 0 the cards are activated in one transaction here. Otherwise the amount is
	 * multiplied by sAutoRepeat.
	 */
	public int doAuto() {
		int autoCount = getAuto();
		int counter = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Nothing is activated when every unsuspended card is already committed. An auto node in
		// that state is recorded as fulfilled instead.
		if (autoCount > 0 && getnCommitted(null) < getnTotal(null) - getnSuspended(null)) { // only if uncommitted cards are left
			if (sAutoRepeat == 0) {
				db = mDatabase.getWritableDatabase();
				db.beginTransaction();
				try {
					String orderBy = "";
					int mode = getCommitOrder();
					switch (mode) { // build order clause
						case 2:
							orderBy = getOrderBy();
							break;
						case 0:
							orderBy = "DayCreated ASC";
							break;
						case 1:
							orderBy = "GameScore DESC, RandomList ASC";
							break;
					}
					// The query filters only on DayCommmited, so InDrill is checked per row below.
					// The row limit is the auto amount.
					cursor = db.query("FlashCards", new String[] { "_id", "InDrill", "Field5" }, getSqlFullNameLoose() + " AND DayCommmited = -1", null, null, null, orderBy, String
							.valueOf(getAuto()));
					while (counter < getAuto() && cursor.moveToNext()) { // iterate stack
						if (cursor.getInt(1) == 0) {// only activate cards not yet in study
							counter++;
							changeToStudyBy(1);
							int _id = cursor.getInt(0);
							boolean isInfo = cursor.getString(2).contains("[Info]");
							Card.setColumnToValue(_id, "InDrill", constIsInStudy() + (isInfo ? 1536 : 0));
							if (isInfo)
								Card.setColumnToValue(_id, "AnswerMode", 15);
							// In creation-date order, each activated card gets the next activation
							// index, so later queries can keep the activation order.
							if (mode == 0)
								Card.setColumnToValue(_id, "RandomDrill", sActivationIdx++);
						}
					}
					invalidateNumbers(256, -2);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					cursor.close();
				}
			} else
				counter = doCommitOnce(0, getAuto() * sAutoRepeat);
		} else if (autoCount > 0)
			Settings.addToAutoCommitsFulfilled(getFullName());
		return counter;
	}

	public int doCommitOnce(int type, int ExtInt) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		String orderBy = "";
		int counter = 0;
		String query;
		Cursor cursor = null;
		// Unlike doAuto(), the SQL already excludes cards in study. ExtInt is both the row limit
		// and the activation cap.
		query = genWhere(type, false, "") + " AND (DayCommmited = -1 AND InDrill = 0)";
		int mode = getCommitOrder();
		switch (mode) { // build order clause
			case 2:
				orderBy = getOrderBy();
				break;
			case 0:
				orderBy = "DayCreated ASC";
				break;
			case 1:
				orderBy = "GameScore DESC, RandomList ASC";
				break;
		}
		db.beginTransaction();
		try {
			cursor = db.query("FlashCards", new String[] { "_id", "InDrill", "Field5", "Field1" }, query, null, null, null, orderBy, String.valueOf(ExtInt));
			while (counter < ExtInt && cursor.moveToNext()) { // iterate stack
				if (cursor.getInt(1) == 0) {// only activate cards not yet in study
					counter++;
					changeToStudyBy(1);
					int _id = cursor.getInt(0);
					boolean isInfo = cursor.getString(2).contains("[Info]");
					Card.setColumnToValue(_id, "InDrill", constIsInStudy() + (isInfo ? 1536 : 0));
					if (isInfo)
						Card.setColumnToValue(_id, "AnswerMode", 15);
					if (mode == 0)
						Card.setColumnToValue(_id, "RandomDrill", sActivationIdx++);
				}
			}
			invalidateNumbers(256, -2);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			cursor.close();
		}
		return counter;
	}

	/**
	 * Returns 3 under an unfulfilled auto parent. Returns the negated auto total when auto nodes
	 * below are unfulfilled. Returns 5 + mAuto for an auto node with cards left. Returns 5 for an
	 * empty auto node or a node with no auto relation. Otherwise returns 1.
	 */
	public int getAutoStatus() {
		if (existAutoAbove()) { // if there is an auto node above, tell it
			if (!autoFulfilled())
				return 3;
		} else if (mAuto == 0 && existAutosBelow()) { // if there are auto nodes below this one
			if (autoFulfilledBelow() != 1)
				return 0 - getAutoTotal(true);
		} else if (mAuto > 0) { // if this node is auto divider itself
			int nTotal = getnTotal(null);
			if (nTotal - getnSuspended(null) > getnCommitted(null)) // if contains non-already commited words
				return 5 + mAuto;
			if (nTotal <= 0) // if contains no cards
				return 5;
		} else
			return 5;
		return 1;
	}

	public boolean existAutoAbove() {
		// Only the direct parent is checked.
		return mParent == null ? false : mParent.getAuto() > 0 ? true : false;
	}

	public boolean existAutosBelow() {
		boolean result = false;
		for (CardNode node : mNodes)
			if (node.getAutoDirect() > 0)
				return true;
			else
				result |= node.existAutosBelow();
		return result;
	}

	public boolean autoFulfilled() { // returns whether all non-already commited words are commited
		return getnTotal(null) - getnSuspended(null) == getnCommitted(null);
	}

	/**
	 * Returns 2 as soon as the nearest auto node on any branch has cards left, and 1 otherwise. It
	 * does not look below an auto node.
	 */
	public int autoFulfilledBelow() {
		int subAutoTotal = 1;
		for (CardNode node : mNodes)
			if ((subAutoTotal = node.getAutoDirect() > 0 ? (node.autoFulfilled() ? 1 : 2) : 0) == 2)
				return 2; // auto node not fulfilled
			else if (subAutoTotal == 0 && node.autoFulfilledBelow() == 2) // no auto node, but an auto node below it is not fulfilled
				return 2;
		return 1;
	}

	public int getAutoDirect() {
		return mAuto;
	}

	/**
	 * Keeps only the topmost auto value on each path. Auto values on descendants of an auto node
	 * are cleared.
	 */
	public void validateAutos(boolean ancestorHadAuto) {
		if (ancestorHadAuto && mAuto > 0)
			setAuto(0); // cancel myself, because an ancestor already has an auto
		ancestorHadAuto |= mAuto > 0;
		for (CardNode node : mNodes)
			node.validateAutos(ancestorHadAuto); // top-down
	}

	public void resetFulfilledAutos() { // resets commit amounts of those nodes that have been fed already
		if (mAuto > 0 && getnTotal(null) - getnSuspended(null) == getnCommitted(null))
			setAuto(0);
		for (CardNode node : mNodes)
			node.resetFulfilledAutos();
	}

	/**
	 * Element 0 names this node itself and is skipped. Returns null as soon as a step is missing,
	 * and returns this for a null array.
	 */
	public CardNode getNode(String[] nodeNames) { // don't count the root node
		CardNode node = this;
		if (nodeNames != null)
			for (int i = 1; i < nodeNames.length && node != null; i++)
				node = node.getNode(nodeNames[i]);
		return node;
	}

	public CardNode getNode(String subNodeName) { // gets node direct sub node with this name
		for (CardNode node : mNodes)
			if (subNodeName.equals(node.mName))
				return node;
		return null;
	}

	public CardNode getNode(int subNodeInd) { // gets direct sub node with this index
		return mNodes.get(subNodeInd);
	}

	/**
	 * Depth-first search that returns the first match, checking this node before its children.
	 */
	public CardNode searchNodeByNameAndStackType(String nodeName, int stackType) { // searches recursively down the hierarchy for this node
		if (mName.equals(nodeName))
			if (mWizMod == stackType || stackType == -1) // -1 is entered if stack type doesnt matter
				return this;
		for (CardNode node : mNodes) { // if not found itself, do again one level down
			CardNode result = node.searchNodeByNameAndStackType(nodeName, stackType);
			if (result != null)
				return result;
		}
		return null;
	}

	public int getnNodes() {
		return mNodes.size();
	}

	public int getnSubNodes() { // counts all nodes below this one
		int result = mNodes.size();
		for (CardNode node : mNodes)
			result += node.getnSubNodes();
		return result;
	}

	public boolean hasSubSubNodes() {
		for (CardNode node : mNodes)
			if (node.getnSubNodes() > 0)
				return true;
		return false;
	}

	public int getnCompletedNodes() {
		int result = 0;
		for (CardNode node : mNodes)
			if (!node.mNotCompleted)
				result++;
		return result;
	}

	public int getnSelectedNodes() {
		int result = 0;
		CardNode node = null;
		try {
			for (CardNode current : mNodes)
				if ((node = current).getSelected())
					result++;
		} catch (Exception e) {
			if (getParent() != null)
				Tools.logProg("parent node: " + getParent().getName());
			Tools.logProg("node: " + getName());
			if (node != null)
				Tools.logProg("sub node: " + node.getName());
			Tools.handleException(e, false);
		}
		return result;
	}

	public void getAnySelectedSubNodePaths(ArrayList<String> nodePaths) {
		for (CardNode node : mNodes) {
			if (node.getSelected())
				nodePaths.add(node.getFullName());
			node.getAnySelectedSubNodePaths(nodePaths);
		}
	}

	public int getnAnySelectedSubNodes() {
		int result = 0;
		for (CardNode node : mNodes) {
			if (node.getSelected())
				result++;
			result += node.getnAnySelectedSubNodes();
		}
		return result;
	}

	public CardNode getCommonParentOfSelectedSubNodes() {
		ArrayList<String> nodePaths = new ArrayList<String>();
		getAnySelectedSubNodePaths(nodePaths);
		if (nodePaths.size() == 0)
			return null;
		// All selected descendants must share one parent path, otherwise null is returned. The
		// path is resolved from the top node, whose own name is skipped.
		String firstParentPath = nodePaths.get(0).substring(0, nodePaths.get(0).lastIndexOf("/"));
		for (int i = 1; i < nodePaths.size(); i++) {
			String parentPath = nodePaths.get(i).substring(0, nodePaths.get(i).lastIndexOf("/"));
			if (!parentPath.equals(firstParentPath))
				return null;
		}
		return mTopNode.getNode(firstParentPath.split("/"));
	}

	/**
	 * A selected child counts together with all its descendants. Unselected children are not
	 * descended into.
	 */
	public int getnSelectedSubNodes() { // returns sum of selected subnodes and their nested subnodes
		int result = 0;
		for (CardNode node : mNodes) {
			if (node.getSelected())
				result += node.getnSubNodes() + 1;
		}
		return result;
	}

	public String getSelectedCommonMapping() {
		// Returns null when nothing is selected and "" when the selected children differ in
		// mapping.
		String result = null;
		for (CardNode node : mNodes) {
			if (node.getSelected()) {
				if (result == null)
					result = node.getMappingName();
				else if (!result.equals(node.getMappingName()))
					return "";
			}
		}
		return result;
	}

}
