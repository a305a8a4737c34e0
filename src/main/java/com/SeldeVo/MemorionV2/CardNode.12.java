package com.SeldeVo.MemorionV2;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Locale;

public class CardNode {

	protected int mNodeLevel;
	protected CardDatabase mDatabase;
	protected CardTopNode mTopNode;
	private String mName;
	protected String mLanguage1;
	protected String mLanguage2;
	protected String mMappingName;
	protected MappingElem mCustomMapping;
	protected String mFeatures;
	protected ArrayList<CardNode> mNodes;
	protected int nToReview;
	protected int nToStudy;
	protected int nDelayed;
	protected int nToAwake;
	protected int nCommitted;
	protected int nSuspended;
	protected int nTotal;
	protected int nMatured;
	protected int nEstablished;
	protected int nSolid;
	public boolean mSelected;
	protected int mCombinedLL;
	public int mDifficulty;

	/**
	 * Returns null when templateTree is null or no child name matches the expected pattern.
	 */
	public String[] getLanguageWizardLanguages(TextNode templateTree, boolean doDefaultCheck) {
		if (templateTree == null) return null;
		if (doDefaultCheck) {
			for (CardNode node : mNodes) {
				String s = node.getName();
				int j = s.indexOf("{");
				int k = s.indexOf("}");
				// k < length-3 makes sure text follows the closing brace. substring(k+2) skips "}"
				// and one separator. Example: "{x>en>de} Foo" gives ss = ["x","en","de"] and s =
				// "Foo".
				if (j >= 0 && k > j && k < s.length() - 3) {
					// The limit -1 keeps trailing empty parts, so "{a>b>}" still gives three
					// parts, with an empty third.
					String[] ss = s.substring(j+1, k).split(">", -1);
					if (ss.length == 3) {
						String slf = _ItemListPage.sLanguageGetLongName.get(ss[1].toLowerCase(Locale.US));
						String stl = _ItemListPage.sLanguageGetLongName.get(ss[2].toLowerCase(Locale.US));
						s = s.substring(k + 2);
						if (slf != null && stl != null && templateTree.getNodeInList(s, true))
							return new String[] { node.getLanguage1(), node.getLanguage2(), node.getLanguage3() };
					}
				}
			}
		} else {
			for (CardNode node : mNodes) {
				String s = node.getName();
				int j1 = s.indexOf("{");
				int k1 = s.indexOf("}");
				int a = s.indexOf(" \u00bb ");
				// This branch expects "{tll} » {tl} (name)". Example: "{EN} » {DE} (Basics)" gives
				// tll "EN", tl "DE" and s "Basics". The first matching child's three languages are
				// returned.
				if (j1 >= 0 && k1 > j1 && a > k1) {
					String tll = s.substring(j1 + 1, k1);
					j1 = s.indexOf("{", a);
					k1 = s.indexOf("}", a);
					if (j1 >= 0 && k1 > j1 && k1 < s.length() - 2) {
						String tl = s.substring(j1+1, k1);
						j1 = s.indexOf("(", k1);
						k1 = s.indexOf(")", k1);
						if (j1 >= 0 && k1 > j1) {
							String l2 = _ItemListPage.sLanguageGetLongName.get(tll.toLowerCase(Locale.US));
							String l3 = _ItemListPage.sLanguageGetLongName.get(tl.toLowerCase(Locale.US));
							s = s.substring(j1 + 1, k1);
							if (l2 != null && l3 != null && templateTree.getNodeInList(s, true))
								return new String[] { node.getLanguage1(), node.getLanguage2(), node.getLanguage3() };
						}
					}
				}
			}
		}
		return null;
	}

	public String getNodesWithMapping(String mTemplateName, String indent) {
		StringBuilder s = new StringBuilder();
		if (getMappingName().equals(mTemplateName)) {
			s.append("\n");
			s.append(indent);
			s.append(mName);
		}
		for (CardNode n : mNodes) {
			s.append(n.getNodesWithMapping(mTemplateName, indent + "    "));
		}
		// An empty indent marks the top-level call. Only there does an empty result become
		// "\n\n<None>". Nested calls return "" so the parent can concatenate.
		if (indent.equals("") && s.length() == 0) return "\n\n<None>";
		return s.toString();
	}

	public void setThemeScalingInTree(int scale) {
		setThemeScaling(scale);
		for (CardNode n : mNodes) n.setThemeScalingInTree(scale);
	}

	public boolean isMappingUndefined() {
		return mMappingName.equals("Undefined");
	}

	public boolean isMappingInUse(String mappingName) {
		boolean result = mMappingName.equals(mappingName);
		// Once result is true, the || skips further recursive calls.
		for (CardNode n : mNodes) if (result || n.isMappingInUse(mappingName)) result = true;
		return result;
	}

	public boolean isMappingWith3Languages() {
		String mappingName = getMappingName();
		return mappingName.equals("Extended 2,3\u00bb1") ||
				mappingName.equals("Extended 3,2\u00bb1") ||
				mappingName.equals("Extended 1,3\u00bb2") ||
				mappingName.equals("Language 1\u00bb2,3") ||
				mappingName.equals("Language 2\u00bb1,3") ||
				mappingName.equals("Language 3\u00bb1,2");
	}

	public boolean isMappingWithArticleIn3() {
		return mFeatures.indexOf('A') >= 0;
	}

	public boolean isMappingWithVerb() {
		return mFeatures.indexOf('V') >= 0;
	}

	public boolean isMappingWithConjugationTable() {
		return getMappingName().equals("Verb Table");
	}

	public boolean isMappingRevDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			// A missing mapping gives a null here, and the catch handles it. If the name is
			// unknown, the node is switched to "Basic 1»2" and that direction is used.
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			// This is thrown and caught at once only to report a one-part direction. The method
			// still returns normally.
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		// "2»1" splits into ["2","1"], which counts as reverse. Only the first character of each
		// side is checked.
		return (mappingDirs.length == 2 && mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1"));
	}

	public boolean isMappingNormOrRevDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase != null && mDatabase.mMappingList != null) Tools.logProg(Tools.concatStrings(mDatabase.mMappingList.getNames(), "|"));
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		return (mappingDirs.length == 2 && (mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2") || mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1")));
	}

	public int[] getMappingDirIdx() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		int[] result;
		if (mappingDirs.length >= 2) {
			result = new int[2];
			// The first digit of each side becomes a 0-based index: "2»1" gives {1,0}. Anything
			// outside 0..7 falls back to {0,1}.
			result[0] = mappingDirs[0].charAt(0) - '1';
			result[1] = mappingDirs[1].charAt(0) - '1';
			if (result[0] < 0 || result[0] >= 8 || result[1] < 0 || result[1] >= 8) {
				result[0] = 0;
				result[1] = 1;
			}
		} else {
			// A one-part direction gives {0,1}. Only a value other than "Undefined" is reported.
			result = new int[] { 0, 1 };
			if (!mappingDirs[0].equals("Undefined")) {
				try {
					throw new Exception("Stack Direction not set");
				} catch (Exception e) {
					Tools.handleException(e, "direction: " + mappingDirs[0], false);
				}
			}
		}
		return result;
	}

	public boolean isMappingNormDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		if (mappingDirs.length == 1 && !mappingDirs[0].equals("Undefined")) {
			try {
				throw new Exception("Stack Direction not set");
			} catch (Exception e) {
				Tools.handleException(e, "direction: " + mappingDirs[0], false);
			}
		}
		// Any one-part direction, "Undefined" included, counts as normal direction.
		return (mappingDirs.length == 1 || mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2"));
	}

	public boolean isTenseMapping() {
		String mappingName = getMappingName();
		return (mappingName.equals("Verb 4\u00bb1,2") || mappingName.equals("Verb 1,2\u00bb4"));
	}

	public boolean isMapping3rdDir() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) {
			Tools.handleException(e, "mapping: " + mappingName, false);
			if (mDatabase.mMappingList.getItem(mappingName) == null) setMappingName("Basic 1\u00bb2");
			mappingDirs = "1\u00bb2".split("\u00bb");
		}
		return (mappingDirs.length == 2 && mappingDirs[0].startsWith("3") && mappingDirs[1].startsWith("1"));
	}

	public boolean isMappingDirDefined() {
		String mappingName = getMappingName();
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		String[] mappingDirs;
		try {
			MappingElem mapping = useCustomMapping() ? mCustomMapping : (MappingElem)mDatabase.mMappingList.getItem(mappingName);
			mappingDirs = mapping.direction.split("\u00bb");
		} catch (Exception e) { return false; }
		return (mappingDirs.length > 1);
	}

	public String getSimilarMapping(String direction) {
		mDatabase.readAllMappingsFromDatabaseIfNotExist();
		// Only the leading digits decide the result. Any other shape falls back to "Basic 1»2".
		String[] mappingDirs = direction.split("\u00bb");
		if (mappingDirs.length == 2) {
			if (mappingDirs[0].startsWith("1") && mappingDirs[1].startsWith("2")) return "Basic 1\u00bb2";
			if (mappingDirs[0].startsWith("2") && mappingDirs[1].startsWith("1")) return "Basic 2\u00bb1";
			if (mappingDirs[0].startsWith("3") && mappingDirs[1].startsWith("1")) return "Basic 3\u00bb1";
		}
		return "Basic 1\u00bb2";
	}

	public boolean isClozeNode() {
		return (mFeatures.indexOf('C') >= 0 &&
						isMappingNormDir());
	}

	public boolean has3rdText() {
		return (mFeatures.indexOf('3') >= 0 || mFeatures.indexOf('E') >= 0);
	}

	public int getMediaIdx() {
		// Wizard modes 3 and 4 keep media in field 6; all others use field 2.
		return (getWizMod() == 3 || getWizMod() == 4) ? 6 : 2;
	}

	public boolean isLanguageStack() {
		return (mFeatures.indexOf('L') >= 0);
	}

	public boolean hasWordType() {
		return (mFeatures.indexOf('T') >= 0);
	}

	public boolean canHavePremadeMP3Voice() {
		return (getSource().equals("LW"));
	}

	public boolean suppressArticles(Card card) {
		int answerMode = card.getAnswerMode(this);
		// Articles are hidden only when typing them is off, the node is a language stack with word
		// types, field 4 contains "N", and the answer mode is neither 16 nor 17.
		return ((Settings.sTypeArticles == 0) &&
				(isLanguageStack() &&
				hasWordType() &&
				(card.fields[4]).contains("N") &&
				((answerMode != 16) &&
				(answerMode != 17))));
	}

	/**
	 * Appends ", {XX}" for each own, non-inherited language that is not the native one and not yet
	 * listed. indexOf matches substrings, so a code contained in an existing entry is not added.
	 * Returns true if some non-root node in the subtree is not a language stack.
	 */
	public boolean getLanguagesLearned(StringBuilder languages) {
		boolean s = false;
		if (isLanguageStack()) {
			if (!isLanguage1Inherited() && !mLanguage1.equals("") && !mLanguage1.equals(Settings.sNativeLanguage)) {
				String mLanguage = Tools.getLangShort(mLanguage1);
				int j = languages.indexOf(mLanguage);
				if (j < 0) { languages.append(", {"); languages.append(mLanguage); languages.append("}"); }
			}
			if (!isLanguage2Inherited() && !mLanguage2.equals("") && !mLanguage2.equals(Settings.sNativeLanguage)) {
				String mLanguage = Tools.getLangShort(mLanguage2);
				int j = languages.indexOf(mLanguage);
				if (j < 0) { languages.append(", {"); languages.append(mLanguage); languages.append("}"); }
			}
		} else if (mNodeLevel > 0) s = true;
		for (CardNode n : mNodes) s |= n.getLanguagesLearned(languages);
		return s;
	}

	// ----- modify data -----

	public void invalidateNumbers(int nLevelType, int nFlagSelected, int nCards, String searchString) {
		// When cards are selected, this node gets -1 so its own count is recomputed. Only the
		// selected children get nFlagSelected.
		if (nCards > 0) {
			// counters only for all selected cards:
			invalidateNumbers(nLevelType, -1);
			for (CardNode n : mNodes)
				if (n.mSelected) n.invalidateNumbers(nLevelType, nFlagSelected);
		} else invalidateNumbers(nLevelType, nFlagSelected);
	}

	public void invalidateNumbers(int nLevelType, int nFlagSelected) {
		resetIsSaved(null);
		switch (nLevelType) {
			case 1: nToReview = nFlagSelected;
				break;
			case 2: nToStudy = nDelayed = nFlagSelected;
				break;
			case 4: nToAwake = nFlagSelected;
				break;
			case 8: nCommitted = nFlagSelected;
				break;
			case 16: nTotal = nFlagSelected;
				break;
			case 32: nSuspended = nFlagSelected;
				break;
			case 64: nMatured = nEstablished = nSolid = nFlagSelected;
				break;
			case 129: mCombinedLL = nFlagSelected;
				break;
			case 256: nToReview = nToStudy = nDelayed = nToAwake = nCommitted = nMatured =
				nEstablished = nSolid = nSuspended = nTotal = mCombinedLL = nFlagSelected;
				break;
			default:
				// combined level types: handle them one by one, highest bit first
				while (nLevelType > 0) {
					switch (Integer.highestOneBit(nLevelType)) {
						case 1: nLevelType -= 1; nToReview = nFlagSelected;
							break;
						case 2: nLevelType -= 2; nToStudy = nDelayed = nFlagSelected;
							break;
						case 3: nLevelType -= 4; nToAwake = nFlagSelected;
							break;
						case 4: nLevelType -= 8; nCommitted = nFlagSelected;
							break;
						case 5: nLevelType -= 16; nTotal = nFlagSelected;
							break;
						case 6: nLevelType -= 8; nSuspended = nFlagSelected;
							break;
						case 7: nLevelType -= 64; nMatured = nEstablished = nSolid = nFlagSelected;
							break;
						case 8: nLevelType -= 16; mCombinedLL = nFlagSelected;
					}
				}
		}
		// Children are only touched when the flag is -2 or the top node asks for thorough
		// invalidation. Otherwise their cached counters stay as they are.
		if (nFlagSelected == -2 || mTopNode.mInvalidateThorough) {
			for (CardNode n : mNodes) n.invalidateNumbers(nLevelType, nFlagSelected);
		}
	}

	public void getnAll() {
		getnToReview(null);
		getnToStudy(null);
		getnDelayed(null);
		getnToAwake(null);
		getnCommitted(null);
		getnSuspended(null);
		getnTotal(null);
	}

	public int getDaysToNextReview() {
		// Note: ignores Wizard settings (including SELECTION).
		int n;
		// Not limited to this node's path.
		Cursor c = mDatabase.getReadableDatabase().query("FlashCards", new String[] { "DayNextReview" }, // select columns
				"DayNextReview > " + CardDatabase.sCurrDay, // where clause
				null, // where arguments
				null, null, // group by, having
				"DayNextReview ASC", // order by DayNextReview
				"1"); // limit 1
		if (c.moveToFirst())
			n = Math.max(1, (c.getInt(0) - CardDatabase.sCurrDay));
		else n = 1000;
		c.close();
		return n;
	}

	public static String andNotInReview() {
		// A card is outside review when DayNextReview is -1 or lies after today.
		return String.format(Locale.US, " AND (%s = -1 OR %s > %d)",
						"DayNextReview", "DayNextReview", Integer.valueOf(CardDatabase.getTodayAsDay()));
	}

	public static String andIsInStudy(boolean gotSelection) {
		return (" AND (InDrill BETWEEN 1 AND " +
			(gotSelection ? "PlaceHolder" : String.valueOf ((int) Math.round(CardDatabase.getTime() * 86400.0) * 16385)) +
			")" + andNotInReview());
	}

	public static String andIsDelayed(boolean gotSelection) {
		return (" AND (InDrill > " +
			(gotSelection ? "PlaceHolder" : String.valueOf ((int) Math.round(CardDatabase.getTime() * 86400.0) * 16385)) +
			")" + andNotInReview());
	}

	public int getDifficulty(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		if (getnTotal(null) > 0)
			mDifficulty = mDatabase.queryCursorGetMath(" AVG(CurrDiff)", sql + " AND DayCommmited > 0");
		else mDifficulty = -1;
		return mDifficulty;
	}

	public int getnToRelease() {
		return  mDatabase.queryCursorGetN(this.getSqlFullNameLoose() +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToRelease(String searchString) {
		return  mDatabase.queryCursorGetN(searchString +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToRelease(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		return mDatabase.queryCursorGetN(sql +
				" AND (DayCommmited > 0 OR (InDrill != 0 AND (InDrill & 512) = 0  ) )");
	}

	public int getnToReviewDirect() {
		// A negative cache value means not yet computed.
		if (nToReview < 0) getnToReview(null);
		return nToReview;
	}

	public int getnToReview(StringBuilder log) {
		// The due window is inclusive: with today = 500 and sPostponeReview = 3, it covers days
		// 497..500.
		String andTimeWhere = " AND DayNextReview BETWEEN " +
				(CardDatabase.getTodayAsDay() - Settings.sPostponeReview) + " AND " +
				CardDatabase.getTodayAsDay();
		// Get leaf count
		CardNode nP = null;
		// -2 (or a log request) runs one query over the whole subtree and spreads the results down
		// the paths. -1 recounts only this node's exact path. Any other value is used as cached.
		if (nToReview == -2 || log != null) {
			mDatabase.queryCursorGetNProp(this.getSqlFullNameLoose() + andTimeWhere);
			getnToReviewProp(new StringBuilder(getPath("/")), mDatabase.mItemPaths, mDatabase.mItemNumbers, log);
			resetIsSaved(null);
		} else if (nToReview == -1) {
			nToReview = mDatabase.queryCursorGetN(this.getSqlFullNameExact() + andTimeWhere);
			resetIsSaved(null);
		}
		int result = 0;
		// The children are summed only without a log. If a child throws, the loop stops and the
		// partial sum is returned.
		if (log == null) {try {
			for (CardNode n : mNodes) { result += (nP = n).getnToReview(null);
			} } catch (Exception e) {
				if (this.getParent() != null) Tools.logProg("parent node: " + this.getParent().getName());
				Tools.logProg("node: " + this.getName());
				if (nP != null) Tools.logProg("sub node: " + nP.getName());
				Tools.handleException(e, false);
				nToAwake = -1;
			}
		}
		return (nToReview + result);
	}

	public int getnToReview(int nLevelType, boolean gotSelection, String searchString) {
		if (gotSelection && searchString.equals("")) {
			if (nLevelType == 0) return getnToReview(null);
			// With selected cards counted, the figure comes from SQL. Otherwise it is the sum of
			// the cached counts of the selected children.
			if (getnCardsSelected(true) != 0) return getnToReviewSaveAndSlow(nLevelType, gotSelection, searchString);
			int sum = 0;
			for (CardNode n : mNodes) if (n.getSelected()) sum += n.getnToReview(null);
			return sum;
		}
		return getnToReviewSaveAndSlow(nLevelType, gotSelection, searchString);
	}

	public int getnToReviewSaveAndSlow(int nLevelType, boolean gotSelection, String searchString) {
		String andTimeWhere = " AND DayNextReview BETWEEN " +
				(CardDatabase.getTodayAsDay() - Settings.sPostponeReview) + " AND " +
				CardDatabase.getTodayAsDay();
		String sql = genWhere(nLevelType, gotSelection, searchString);
		return mDatabase.queryCursorGetN(sql + andTimeWhere);
	}

	public int getnToReviewWithOverDue(int nLevelType, boolean gotSelection, String searchString) {
		String sql = genWhere(nLevelType, gotSelection, searchString);
		// Starts at day 1, so all overdue cards count, whatever the postpone window.
		return (mDatabase.queryCursorGetN(sql + " AND DayNextReview BETWEEN 1 AND " +
				CardDatabase.getTodayAsDay()));
	}

	public int getnToStudyDirect() {
		if (nToStudy < 0) getnToStudy(null);
		return nToStudy;
	}

}
