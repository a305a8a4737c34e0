package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseLongArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CardTopNode extends CardNode
{
	// Statistics of the last search
	public static int[] sSimilarCardsStats = new int[5];
	public static int[] nSimilarCards = new int[4];  // Number of similar cards per remaining level
	public static HashMap<Integer,Integer> sIdxLevelMap = null;  // Card ID -> level (from the last search)
	public static String[] sMostFrequentBlocks = null;  // The most frequent tokens (from the last search)
	public static int[] sMostFrequency = null;  // Frequency of tokens in sMostFrequentBlocks (from the last search)


	public boolean transactionFinished;


	public String findSimilarCards (
		CardNode node, int topLevelMode, boolean topLevelInclude, String topLevelWhere,
		Card baseCard, boolean skipEmptyFields, boolean removeIdenticalCards, boolean includeLanguage,
		boolean treatEndingVowels, AsyncTaskEx<Context, Integer, String> task
	)
	{
		Tools.tic();

		final String originalWhere = node.genWhere(topLevelMode, topLevelInclude, topLevelWhere);
		nSimilarCards = new int[]{0, 0, 0, 0};

		// Select cards from DB to analyse
		String where, orderBy;
		String[] whereArgs;
		// The limit -1 keeps trailing empty entries.
		String[] allTokens = Settings.getTokenDelimiter().split("/", -1);  // Token delimiters (separated by "/")
		HashSet<String> tokensToIgnore = new HashSet<>(Arrays.asList(Settings.sTokensToIgnore.split("\n", -1)));
		boolean treatCaps = !Settings.sFriendsCaseSensitive;
		final int maxSimilarCards;
		if (skipEmptyFields) {
			maxSimilarCards = node.getnTotal(topLevelMode, topLevelInclude, topLevelWhere);
			// Rows matching the selection sort first (0 before 1), so the selection can later be
			// told apart by row position alone.
			orderBy = "CASE  WHEN " + originalWhere + " THEN 0 ELSE 1 END";
			if (topLevelMode == 1 && node.getnSelectedNodes() == 0 && baseCard != null) {
				where = originalWhere;
				// Get all tokens from baseCard and find all similar cards
				String[][] baseTokens = new String[][]{
					Tools.getBlocks(baseCard.fields[0], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore),
					Tools.getBlocks(baseCard.fields[1], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore)
				};
				StringBuilder sbWhere = new StringBuilder();
				String searchWord;
				whereArgs = new String[0];
				for (int iField = 0; iField < 2; iField++) {
					for (int iBlock = 0; iBlock < baseTokens[iField].length; iBlock++) {
						if (baseTokens[iField][iBlock].length() > 0 && !tokensToIgnore.contains(baseTokens[iField][iBlock])) {
							sbWhere.append(" OR Field").append(iField +1).append(" LIKE ?");
							// A '%' inside a token would act as a wildcard, so it becomes a space;
							// the outer '%' make it a substring match.
							searchWord = "%" + baseTokens[iField][iBlock].replace('%', ' ') + "%";
							whereArgs = Tools.appendStrings(whereArgs, searchWord);
						}
					}
				}
				if (sbWhere.length() > 0) {
					// Drops the leading " OR " (4 characters), e.g. " OR Field1 LIKE ? OR Field2
					// LIKE ?" becomes "(Field1 LIKE ? OR Field2 LIKE ?)". If no token qualifies,
					// where stays originalWhere.
					sbWhere.delete(0, 4).insert(0, "(").append(")");
					where = sbWhere.toString();
				}
			}
			else {
				where = null;
				whereArgs = null;
			}
		}
		else {
			where = originalWhere;
			orderBy = "";
			whereArgs = null;
			maxSimilarCards = 100000000;
		}
		String[] columns = new String[]{"_id","Field1","Field2","Field3","Field4","Field5","Field6","Field7","Field8","PeerId","BondId"};
		if (includeLanguage)  columns = Tools.appendStrings(columns, "ItemPath");  // Add column ItemPath to find card language
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor = db.query("FlashCards", columns, where, whereArgs, null,null, orderBy, null);

		// Set up progress display
		task.setMaxMajorSteps(6);
		task.setProgressRange(100);

		ArrayList<ArrayList<SparseLongArray>> arrLevels = new ArrayList<>();  // Groups of similar cards per level
		ArrayList<HashMap<Integer, Integer>> arrLevelIdxs = new ArrayList<>();  // Per level: card ID -> group index
		ArrayList<HashMap<String, SparseLongArray>> mapLevels;

		HashMap<Integer,Boolean> mapWhereIds = new HashMap<>();
		HashMap<String,String> mapLangsIds = new HashMap<>();
		HashMap<String,Integer> mapTokenFrequency = new HashMap<>();

		// Levels: {all fields, Field1-2, Field1, Field2, tokens of Field1, tokens of Field2}
		int nLevels = 6;

		mapLevels = new ArrayList<>();
		for (int i = 0; i < nLevels; i++)  mapLevels.add(new HashMap<String, SparseLongArray>());

		String[][] arrDesks = new String[nLevels][];  // All names for a given card: Field1, Field2, token1, token2, ...
		String resultStr = "";

		db.beginTransaction();
	try
	{
		// Fill levels with cards and get all fields for further processing
		int totalCards = cursor.getCount();
		int nWhere = 0, cardId;
		long peerId;
		while (cursor.moveToNext())
		{
			nWhere++;
			// Publishes about 100 updates. Math.max avoids a modulo by zero below 100 cards; the
			// division is safe because the loop only runs when totalCards > 0.
			if ((nWhere - 1) % Math.max(1, totalCards/100) == 0)  task.doPublishProgress(nWhere * 100 / totalCards);
			cardId = cursor.getInt(0);

			// Get all values needed for further processing
			String[] arrFields = new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3),
												cursor.getString(4), cursor.getString(5), cursor.getString(6),
												cursor.getString(7), cursor.getString(8)};
			// Relies on the ORDER BY above: rows matching originalWhere come first, so the first
			// maxSimilarCards rows are taken as selected.
			if (skipEmptyFields)  mapWhereIds.put(cardId, nWhere <= maxSimilarCards);
			peerId = cursor.getLong(9);
			cursor.getString(10);

			// Fill arrDesks with content
			arrDesks[0] = new String[]{Tools.concatStrings(arrFields, "\t")};
			arrDesks[1] = new String[]{arrFields[0] + "\t" + arrFields[1]};
			arrDesks[2] = new String[]{arrFields[0]};
			arrDesks[3] = new String[]{arrFields[1]};
			// Split off endings ignoring words to ignore
			arrDesks[4] = Tools.getBlocks(arrFields[0], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore);
			arrDesks[5] = Tools.getBlocks(arrFields[1], allTokens, true, treatCaps, treatEndingVowels, tokensToIgnore);
			for (int level=2; level < 6; level++) {
				for (int j=0; j < arrDesks[level].length; j++) {
					arrDesks[level][j] = arrDesks[level][j].trim();
					// Remove ignored tokens (interrupt chains of similar cards over this word)
					if (tokensToIgnore.contains(arrDesks[level][j]))
						arrDesks[level][j] = null;
				}
			}
			// Add all words to common token array for further analyses
			for (int i=4; i < 6; i++) {
				for (int j = 0; j < arrDesks[i].length; j++) {
					if (arrDesks[i][j] != null) {
						Integer freq = mapTokenFrequency.get(arrDesks[i][j]);
						if (freq != null)  mapTokenFrequency.put(arrDesks[i][j], freq + 1);
						else  mapTokenFrequency.put(arrDesks[i][j], 1);
					}
				}
			}

			if (includeLanguage)
			{
				String path = cursor.getString(11);

				// Get languages to append them to names (to distinguish similar words)
				String languages = mapLangsIds.get(path);
				if (languages == null) {
					CardNode tmpNode = getNode(path.split("/"));  // Only to get languages
					languages = Tools.getLangShort(tmpNode.getLanguage1())  +  Tools.getLangShort(tmpNode.getLanguage2());
				}
				// Append languages to names to distinguish similar words (ignored names stay null)
				for (int i=0; i < 4; i++)  if (arrDesks[i][0] != null)  arrDesks[i][0] += languages;
				for (int i=4; i < 6; i++)  for (int j=0; j < arrDesks[i].length; j++)  if (arrDesks[i][j] != null)  arrDesks[i][j] += languages;
			}

			// Add card and its peer ID to all names on every level
			for (int level=0; level < mapLevels.size(); level++)
			{
				HashMap<String,SparseLongArray> mapLevel = mapLevels.get(level);
				for (String name : arrDesks[level])
				{
					if (name != null) {  // Can be null (after removing ignored words)
						SparseLongArray chain = mapLevel.get(name);
						if (mapLevel.get(name) == null) {
							mapLevel.put(name, new SparseLongArray());
							chain = mapLevel.get(name);
						}
						// Keyed by card ID, so a name repeated on one card stores that card only
						// once.
						chain.put(cardId, peerId);
					}
				}
			}
		}
		task.incMajorStep();

		// Find max. 20 most frequent token(s) used on more than 4 cards as context help
		final int nMaxFrequentTokens = 20;
		ArrayList<String> listFrequentToken  = new ArrayList<>(nMaxFrequentTokens);
		ArrayList<Integer> listTokenFrequency  = new ArrayList<>(nMaxFrequentTokens);
		int frequency;
		int lastIdx;
		for (int i=0; i < nMaxFrequentTokens; i++) {
			listFrequentToken.add("");  listTokenFrequency.add(0);  // Init for comparing
		}
		for (String token : mapTokenFrequency.keySet())
		{
			frequency = mapTokenFrequency.get(token);
			if (frequency > 4) {
				for (lastIdx=0; lastIdx < nMaxFrequentTokens; lastIdx++) {
					// Strict ">" keeps an earlier token ahead of a later one with equal frequency.
					// The list stays sorted descending, and removing index 20 keeps its size at
					// 20.
					if (frequency > listTokenFrequency.get(lastIdx)) {
						listTokenFrequency.add(lastIdx, frequency);
						listFrequentToken.add(lastIdx, token);
						listTokenFrequency.remove(nMaxFrequentTokens);
						listFrequentToken.remove(nMaxFrequentTokens);
						break;
					}
				}
			}
		}
		// Remove all not initialised entries
		for (lastIdx = nMaxFrequentTokens -1; lastIdx  >= 0; lastIdx--) {
			// Zero entries can only sit at the tail, so the first size() tokens still line up with
			// their frequencies.
			if (listTokenFrequency.get(lastIdx) == 0)  listTokenFrequency.remove(lastIdx);
		}
		// Copy lists into arrays. Replace no elements with null.
		if (listTokenFrequency.size() > 0) {
			sMostFrequency = new int[listTokenFrequency.size()];
			sMostFrequentBlocks = new String[listTokenFrequency.size()];
			for (int i = 0; i < listTokenFrequency.size(); i++) {
				sMostFrequentBlocks[i] = listFrequentToken.get(i);
				sMostFrequency[i] = listTokenFrequency.get(i);
			}
		}
		else {
			sMostFrequency = null;
			sMostFrequentBlocks = null;
		}

		for (int i=0; i < nLevels; i++) {
			arrLevels.add(new ArrayList<SparseLongArray>());
			arrLevelIdxs.add(new HashMap<Integer, Integer>(100));
		}

		// Collect groups of cards sharing a name; a group is also added to the following levels
		int nSelected = mapLevels.size();
		// Number of distinct Field2 tokens.
		sSimilarCardsStats[0] = mapLevels.get(nSelected - 1).size();
		int idx = 0;  // Running group index over all levels
		for (int level=0; level < nSelected; level++)
		{
			HashMap<String,SparseLongArray> mapLevelToCheck = mapLevels.get(level);
			// With treatEndingVowels, groups from the field levels spread only up to level 3, not
			// into the token levels.
			int nMax = (treatEndingVowels && level < 4) ? 4 : nSelected;
			Iterator<String> iCardsToCheck = mapLevelToCheck.keySet().iterator();
			while (iCardsToCheck.hasNext())
			{
				String name = iCardsToCheck.next();
				SparseLongArray nArr = mapLevelToCheck.get(name);
				if (nArr.size() > 1)  // A name exists on at least two cards
				{
					for (int level2 = level; level2 < nMax; level2++) {
						// A clone per level, so merging at one level does not change the copy held
						// at another.
						arrLevels.get(level2).add(nArr.clone());
						HashMap<Integer,Integer> arrLevelIdx2 = arrLevelIdxs.get(level2);
						for (int i2 = 0; i2 < nArr.size(); i2++) {
							int key = nArr.keyAt(i2);
							// Keeps only the first (smallest) group index per card; the merge
							// below depends on this.
							if (arrLevelIdx2.get(key) == null)  arrLevelIdx2.put(key, idx);
						}
					}
					idx++;
				}
			}
			// Free space
			mapLevels.remove(level);  mapLevels.add(level, null);
			// Display progress
			task.doPublishProgress(level * 100 / nSelected);
		}
		sSimilarCardsStats[1] = arrLevels.get(nSelected - 1).size();
		task.incMajorStep();

		// Drop the levels of whole Field1 and of tokens of Field1
		arrLevels.remove(4);  arrLevelIdxs.remove(4);
		arrLevels.remove(2);  arrLevelIdxs.remove(2);
		int level2ndLast = arrLevels.size();
		if (treatEndingVowels)  level2ndLast--;  // Skip the token level
		// Merge each group into the group with the smallest index of its cards
		for (int level=0; level < level2ndLast; level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			HashMap<Integer,Integer> arrLevelIdx = arrLevelIdxs.get(level);
			int nGroups = arrLevelValues.size();
			// Groups are processed from last to first, so chains collapse. Example: A{1,2} idx 0,
			// B{2,3} idx 1, C{3,4} idx 2. C joins B (card 3 has 1), then B joins A (card 2 has 0),
			// giving {1,2,3,4}.
			for (idx = nGroups -1; idx >= 0; idx--)
			{
				SparseLongArray valIndex = arrLevelValues.get(idx);
				// nGroups is larger than any group position, so any card index found replaces it.
				int idxSmallest = nGroups;
				for (int i2=0; i2 < valIndex.size(); i2++)
					idxSmallest = Math.min(idxSmallest, arrLevelIdx.get(valIndex.keyAt(i2)));
				if (idxSmallest < idx) {
					SparseLongArray valIndexTop = arrLevelValues.get(idxSmallest);
					for (int i2 = 0; i2 < valIndex.size(); i2++) {
						int key = valIndex.keyAt(i2);
						// A card already in the target group keeps its stored peer ID.
						if (valIndexTop.get(key, -1L) == -1L)
							valIndexTop.put(key, valIndex.get(key));
						arrLevelIdx.remove(key);
						arrLevelIdx.put(key, idxSmallest);
					}
					arrLevelValues.remove(idx);
				}
			}
			// Display progress
			task.doPublishProgress(level * 100 / 4);
		}
		sSimilarCardsStats[2] = arrLevels.get(arrLevels.size() -1).size();
		task.incMajorStep();

		// Keep only groups mixing selected and not selected cards
		if (skipEmptyFields) {
			for (int level=0; level < arrLevels.size(); level++) {
				ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
				HashMap<Integer,Integer> arrLevelIdx = arrLevelIdxs.get(level);
				for (int i2 = arrLevelValues.size() - 1; i2 >= 0; i2--) {
					SparseLongArray nArr = arrLevelValues.get(i2);
					boolean someCardsSelected = false;
					boolean allCardsSelected = true;
					for (int pos = 0; pos < nArr.size(); pos++) {
						// Every card read has an entry when skipEmptyFields is set, so the
						// unboxing never sees null.
						boolean selected = mapWhereIds.get(nArr.keyAt(pos));
						someCardsSelected |= selected;
						allCardsSelected &= selected;
					}
					if (!someCardsSelected  ||  allCardsSelected) {
						for (int pos=0; pos < nArr.size(); pos++) {
							// Removed cards must also leave the index map, otherwise sIdxLevelMap
							// would still list them.
							arrLevelIdx.remove(nArr.keyAt(pos));
						}
						// Remove whole group of cards
						arrLevelValues.remove(i2);
					}
				}
				task.doPublishProgress(level * 100 / 4);
			}
		}

		sSimilarCardsStats[3] = arrLevels.get(arrLevels.size() -1).size();
		task.incMajorStep();

		// Remove groups with less than 2 cards and, optionally, groups of cards with the same peer ID
		for (int level=0; level < arrLevels.size(); level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			for (int i2=arrLevelValues.size() -1; i2 >= 0; i2--)
			{
				SparseLongArray nArr = arrLevelValues.get(i2);
				int nPeerIds = 0;
				long lastPeerId = 0L;
				for (int pos=0; pos < nArr.size(); pos++)
				{
					long peerIdPos = nArr.get(nArr.keyAt(pos));
					// A peer ID of 0 always counts as a new one
					if (lastPeerId != peerIdPos  ||  peerIdPos == 0L) {
						nPeerIds++;
						lastPeerId = peerIdPos;
					}
				}
				if (nArr.size() < 2)
					arrLevelValues.remove(i2);
				else if (nPeerIds == 1  &&  removeIdenticalCards)
					arrLevelValues.remove(i2);
			}
			task.doPublishProgress(level * 100 / 4);
		}
		task.incMajorStep();

		// Count card numbers for all levels incl. card IDs
		StringBuilder arrLevelsStats = new StringBuilder();
		int nLevelValues2;
		for (int level=0; level < arrLevels.size(); level++)
		{
			ArrayList<SparseLongArray> arrLevelValues = arrLevels.get(level);
			nLevelValues2 = arrLevelValues.size();
			arrLevelsStats.append("\n");
			int nCardsForCurrentLevel = 0;
			for (int j=0; j < nLevelValues2; j++)
			{
				arrLevelsStats.append("_");
				SparseLongArray group = arrLevelValues.get(j);
				nCardsForCurrentLevel += group.size();
				for (int i2=0; i2 < group.size(); i2++)  arrLevelsStats.append(",").append(group.keyAt(i2));
			}
			nSimilarCards[level] = nCardsForCurrentLevel;
			task.doPublishProgress(level * 100 / 4);
		}

		// Map every card ID to the lowest level containing it
		HashMap<Integer,Integer> idxLevelMap = new HashMap<>(arrLevels.get(arrLevels.size()-1).size()*2);
		// Runs from the last level down, so each card ends up mapped to the lowest level
		// containing it.
		for (int level = arrLevels.size() -1; level >= 0; level--) {
			for (Integer id : arrLevelIdxs.get(level).keySet()) {
				idxLevelMap.put(id, level);
			}
		}
		sIdxLevelMap = idxLevelMap;

		// Remove empty entries at beginning of arrLevelsStats
		if (arrLevelsStats.length() > 0) {
			// Example: "\n_,1,2_,3,4\n_,5" becomes "1,2_3,4\n5": one line per level, groups split
			// by "_", card IDs by ",".
			resultStr = arrLevelsStats.substring(1)
					.replace("_,", "_").replace("\n_", "\n");
			if (resultStr.startsWith("_"))  resultStr = resultStr.substring(1);  // Remove leading "_" for 1st level
		}
		else {
			// Four empty lines, one per level, in the same format.
			resultStr = "\n\n\n";
		}

		db.setTransactionSuccessful();
		// Set only when the whole analysis succeeded. On an exception the error goes to
		// Tools.handleException, and the method still returns, possibly "".
		transactionFinished = true;
	}
	catch (Throwable e)
	{
		Tools.handleException(e);
	}
	finally
	{
		// Stop transaction and release db access for other threads
		db.endTransaction();
		if (cursor != null)  cursor.close();
	}
		sSimilarCardsStats[4] = Tools.toc();
		System.gc();
		return resultStr;
	}
}
