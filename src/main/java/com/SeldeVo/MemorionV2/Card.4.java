package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Card
{
	public int cardIdx;		// Database RowID
	public String[] fields;
	public String linkIds;
	public int cardFlags;
	public long uniqueId;
	public int currInt;
	public int dayLastReview;
	public int dayNextReview;
	public int dayCommitted;

	public String[] itemPathElems;
	public long familyId;

	private CardDatabase mDatabase;
	private CardTopNode mTopNode;

	static HashMap<Integer,String>	sLinkedFamilyCardsMap;
	static HashMap<String,Integer>	sStacksWithFamilyCardsMap;

	/**
	 * The Org copies keep the values from before the shift for the log text.
	 */
	private class LinkSpaceItem
		{
		int cardIdx;
		int currInt;
		int dayNextReview;
		int dayNextReviewOrg;
		int dayLastReview;
		int dayLastReviewOrg;
		int currIntOrg;
		boolean hasChanged = false;

		String linkText;

		public LinkSpaceItem(int calcCardIdx, int calcCurrInt, int calcDayLastReview, int calcDayNextReview, String calcLinkText)
			{
			cardIdx = calcCardIdx;
			currInt = calcCurrInt;
			dayLastReview = calcDayLastReview;
			dayNextReview = calcDayNextReview;

			currIntOrg = calcCurrInt;
			dayLastReviewOrg = calcDayLastReview;
			dayNextReviewOrg = calcDayNextReview;

			linkText = calcLinkText;
			}

		}

	/**
	 * This leaves the card unchanged when bit 1 of cardFlags is set, when it is not committed,
	 * when sibling spacing is off, when it has no family, or when it has no next review date.
	 */
	public void validateReviewSpacing()
		{
		// Exit if this card is flagged or not committed
		if ((this.cardFlags&1) != 0)
			return;
		if (this.dayCommitted < 0)
			return;

		// Exit if family space is disabled or that card does not belong to a family
		int spaceBetweenReviews = Settings.sSiblingSpacing;
		if (spaceBetweenReviews == 0 || this.familyId == 0)
			return;

		// Exit it this card is to be reviewed for the first time
		if (this.dayNextReview <= 0)
			return;

		// Create list with all related families
		ArrayList<LinkSpaceItem> familyList = new ArrayList<LinkSpaceItem>();
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor allLinkedCards = null;

		try
			{
			db.beginTransaction();

			// GLOB with a trailing "*" restricts the query to cards whose ItemPath starts with the
			// family range node's full name. GLOB matching is case-sensitive.
			String familyRange = mTopNode.getNode(itemPathElems).getFamilyRangeNode().getFullName();
			String where =
					"PeerId = ?" +
					" AND " + "ItemPath GLOB ?" +
					" AND " + "DayCommmited > 0";

			allLinkedCards = mDatabase.queryCursor
					(
					false, false,
					"FlashCards",
					new String[] {"_id", "CurrInt", "DayLastReview", "DayNextReview", "Field8"},
					where,
					new String[] {String.valueOf(this.familyId), familyRange + "*"},
					null,
					null,
					null,
					null
					);

			int cnt = allLinkedCards.getCount();

			// First insert this card into list
			allLinkedCards.moveToFirst();
			// This card comes from the object's in-memory values, not from its row, so its own row
			// is skipped in the loop below.
			int calcCardIdx = this.cardIdx;
			int calcCurrInt = this.currInt;
			int calcDayLastReview = this.dayLastReview;
			int calcDayNextReview = this.dayNextReview;
			String calcLinkText = this.fields[7];
			familyList.add
					((new LinkSpaceItem(calcCardIdx, calcCurrInt, calcDayLastReview, calcDayNextReview, calcLinkText)));

			// Now insert all linked cards into list
			for(int ii=0; ii < cnt; ii++, allLinkedCards.moveToNext())
				{
				int itemIdx = allLinkedCards.getInt(0);
				int itemCurrInt = allLinkedCards.getInt(1);
				int itemLastReview = allLinkedCards.getInt(2);
				int itemNextReview = allLinkedCards.getInt(3);
				allLinkedCards.getString(4);

				// Cards without a next review date are not considered
				if (itemNextReview <= 0)
					continue;

				// Skip the given card (we already have this one...)
				if (this.cardIdx != itemIdx)
					{
					// Determine slot inside list where to insert this card
					// into its correct position based on next review date
					int insertPos = 0;
					int listCnt = familyList.size();
					while(true)
						{
						// No slot found: insert card at the top of the list
						if (insertPos >= listCnt)
							{
							insertPos = 0;
							break;
							}

						if (itemNextReview <= familyList.get(insertPos).dayNextReview ||
							(insertPos != listCnt-1 && itemNextReview >= familyList.get(insertPos+1).dayNextReview))
							{
							if (familyList.get(insertPos).dayNextReview != itemNextReview)
								{
								insertPos++;
								continue;
								}

							// Same review day: insert before this entry
							if (familyList.get(insertPos).currInt >= itemIdx)
								break;
							}

						// Insert card behind the entry at this position
						insertPos++;
						break;
						}

					if (insertPos == familyList.size())
						familyList.add(new LinkSpaceItem(itemIdx, itemCurrInt, itemLastReview, itemNextReview, "family"));
					else
						familyList.add(insertPos, new LinkSpaceItem(itemIdx, itemCurrInt, itemLastReview, itemNextReview, "family"));

					}
				}

			// Shift review dates so that consecutive cards in list keep the required minimum spacing
			int nbEntries = familyList.size();
			// Entry 0 is never moved. After an adjustment jj is stepped back before the increment,
			// so the same index is checked again against the entry that now occupies it.
			int jj = 1;
			LinkSpaceItem prevEntry = familyList.get(0);
			while(jj < nbEntries)
				{
				// Calculate new 'next review date' for this card
				int minimumOffset = prevEntry.dayNextReview + Math.min(prevEntry.currInt * spaceBetweenReviews / 100, 30);
				if (familyList.get(jj).dayNextReview <= minimumOffset)
					{
					// If that new date breaks the required minimum interval between this card and previous one,
					// then adjust 'next review date' for this card
					familyList.get(jj).dayNextReview = minimumOffset + 1;
					// The interval is recomputed from the last review, so the card keeps the new
					// spacing when later intervals grow from it.
					familyList.get(jj).currInt = familyList.get(jj).dayNextReview - familyList.get(jj).dayLastReview;
					familyList.get(jj).hasChanged = true;

					// We just changed parameter. Check whether this card is to be inserted now at another position in list to keep
					// list sorted by date (next review)
					for(int kk=jj; kk < nbEntries - 1; kk++)
						{
						// Only the adjusted entry is out of order, and its date only moved later,
						// so one forward pass carries it to its sorted place. Equal dates are
						// ordered by currInt.
						if (familyList.get(kk).dayNextReview > familyList.get(kk+1).dayNextReview ||
							(familyList.get(kk).dayNextReview == familyList.get(kk+1).dayNextReview &&
							 familyList.get(kk).currInt > familyList.get(kk+1).currInt))
							{
							LinkSpaceItem tempEntry = familyList.get(kk);
							familyList.set(kk, familyList.get(kk+1));
							familyList.set(kk+1, tempEntry);
							}
						}

					// Restart loop at former position of card we just changed as its 'next review' date has been potentially modified
					jj--;
					}

				// Set previous entry and increment index
				prevEntry = familyList.get(jj++);
				}

			// One ContentValues is reused, and each row overwrites the same keys before its
			// update.
			ContentValues	values = new ContentValues();
			for(jj=0; jj < nbEntries; jj++)
				{
				if (familyList.get(jj).hasChanged)
					{
					String logText;

					calcLinkText = familyList.get(jj).linkText;
					logText = calcLinkText + "\n" + "SiblingShift";
					logText += "\n" + familyList.get(jj).dayNextReviewOrg + " -> " + familyList.get(jj).dayNextReview;
					logText +=  "\n" + familyList.get(jj).currIntOrg + " -> " + familyList.get(jj).currInt;

					// For this card only the object's fields change. No row is written for it
					// here.
					if (familyList.get(jj).cardIdx != this.cardIdx)
						{
						values.put("DayNextReview", familyList.get(jj).dayNextReview);
						values.put("CurrInt", familyList.get(jj).currInt);

						// On the test device, log the shift into field 8
						if (Tools.isVolkersDevice)
							{
							values.put("Field8", logText);
							}

						mDatabase.getWritableDatabase().update("FlashCards", values, "_id = " + familyList.get(jj).cardIdx, null);
						}

					else
						{
						this.dayNextReview = familyList.get(jj).dayNextReview;
						this.currInt = familyList.get(jj).currInt;

						// On the test device, log the shift into field 8
						if (Tools.isVolkersDevice)
							{
							this.fields[7] = logText;
							}
						}
					}
				}

			db.setTransactionSuccessful();
			}

		catch(Exception e)
			{
			Tools.handleException(e);
			}

		finally
			{
			// Ending without setTransactionSuccessful rolls back, so an exception discards every
			// update made above.
			db.endTransaction();
			if (allLinkedCards != null)
				allLinkedCards.close();
			}
		}

	/**
	 * This returns the number of adjustments, so a card shifted twice counts twice. All families
	 * share one transaction.
	 */
	public int fixReviewSpacing(AsyncTaskEx<Context, Integer, String> asyncTask)
		{
		int totalCnt = 0;

		// Create list with all related families
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor allLinkedCards = null;
		Cursor allFamilyIds = null;

		try
			{
			db.beginTransaction();

			// First create a list of all family Ids across the entire collection
			allFamilyIds = mDatabase.queryCursor
					(
							false, true,
							"FlashCards",
							new String[] {"PeerId"},
							null,
							null,
							null,
							null,
							null,
							null
					);

			int familyCnt = allFamilyIds.getCount();
			int offLoadingNbCounter = 0;
			while(allFamilyIds.moveToNext())
				{
				long familyID = allFamilyIds.getLong(0);
				// A PeerId of 0 means the card has no family.
				if (familyID == 0)
					continue;

				// Now create a list of all cards linked to current family Id
				ArrayList<LinkSpaceItem> familyList = new ArrayList<LinkSpaceItem>();
				String where = "PeerId = ?";

				allLinkedCards = mDatabase.queryCursor
						(
								false, false,
								"FlashCards",
								new String[] {"_id", "CurrInt", "DayLastReview", "DayNextReview"},
								where,
								new String[] {String.valueOf(familyID)},
								null,
								null,
								null,
								null
						);

				int cnt = allLinkedCards.getCount();

				// Now insert all linked cards into list
				allLinkedCards.moveToFirst();
				for(int ii=0; ii < cnt; ii++, allLinkedCards.moveToNext())
					{
					int itemIdx = allLinkedCards.getInt(0);
					int itemCurrInt = allLinkedCards.getInt(1);
					int itemLastReview = allLinkedCards.getInt(2);
					int itemNextReview = allLinkedCards.getInt(3);

					// Cards without a next review date are not considered
					if (itemNextReview <= 0)
						continue;

					// Determine slot inside list where to insert this card
					// into its correct position based on next review date
					int insertPos = 0;
					int listCnt = familyList.size();
					while(insertPos < listCnt)
						{
						// Insert before the first entry reviewed later, or on the same day with a smaller value
						if (familyList.get(insertPos).dayNextReview > itemNextReview ||
							(familyList.get(insertPos).dayNextReview == itemNextReview &&
							 familyList.get(insertPos).currInt < itemIdx))
							break;

						insertPos++;
						}

					if (insertPos == familyList.size())
						familyList.add(new LinkSpaceItem(itemIdx, itemCurrInt, itemLastReview, itemNextReview, "family"));
					else
						familyList.add(insertPos, new LinkSpaceItem(itemIdx, itemCurrInt, itemLastReview, itemNextReview, "family"));
					}

				// Shift review dates so that consecutive cards in list keep a minimum spacing of 10% of the interval
				int nbEntries = familyList.size();
				int jj = 1;
				while(jj < nbEntries)
					{
					// Here the gap is 10% of the moved card's own interval, with no cap. For
					// example, with the previous review on day 200 and an interval of 40, the gap
					// is 4, so the card moves to day 205.
					if (familyList.get(jj).dayNextReview <= familyList.get(jj-1).dayNextReview + familyList.get(jj).currInt * 10 / 100)
						{
						// If that new date breaks the required minimum interval between this card and previous one,
						// then adjust 'next review date' for this card
						familyList.get(jj).dayNextReview = familyList.get(jj-1).dayNextReview + familyList.get(jj).currInt * 10 / 100 + 1;
						familyList.get(jj).currInt = familyList.get(jj).dayNextReview - familyList.get(jj).dayLastReview;
						familyList.get(jj).hasChanged = true;
						totalCnt++;

						// We just changed parameter. Check whether this card is to be inserted now at another position in list to keep
						// list sorted by date (next review)
						for(int kk=jj; kk < nbEntries - 1; kk++)
							{
							if (familyList.get(kk).dayNextReview > familyList.get(kk+1).dayNextReview)
								{
								LinkSpaceItem tempEntry = familyList.get(kk);
								familyList.set(kk, familyList.get(kk+1));
								familyList.set(kk+1, tempEntry);
								}
							}

						// Restart loop at former position of card we just changed as its 'next review' date has been potentially modified
						jj--;
						}

					// The step back after an adjustment combines with this increment to check the
					// same index again.
					jj++;
					}

				allLinkedCards.close();
				// The cursor is set to null so that the finally block does not close it a second
				// time.
				allLinkedCards = null;

				// Publish progress for asynchronous execution
				if (offLoadingNbCounter++ % 5 == 0)
					{
					// Progress is published every fifth family as 0..99 percent. familyCnt is at
					// least 1 whenever this loop runs, so the division is safe.
					if (asyncTask != null)
						{
						asyncTask.doPublishProgress(offLoadingNbCounter * 99 / familyCnt);
						}
					}
				}

			db.setTransactionSuccessful();
			}

		catch(Exception e)
			{
			Tools.handleException(e);
			}

		finally
			{
			db.endTransaction();
			if (allLinkedCards != null)
				allLinkedCards.close();

			if (allFamilyIds != null)
				allFamilyIds.close();
			}

		mTopNode.invalidateNumbers(256, -2);
		return(totalCnt);
		}

	public void removeCardFromDatabase()
		{
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();

		// Remove card from card table in database
		String where = "_id='" + String.valueOf(cardIdx) + "'";
		// The _id is matched as a quoted literal.
		db.delete("FlashCards", where, null);

		// Remove link from link table
		if (linkIds.length() > 0)
			removeCardFromLinkTable(db, String.valueOf(uniqueId), linkIds);
		}

	/**
	 * This returns comma-separated card indices whose stored path matches one of the given names,
	 * or "" when none do. sLinkedFamilyCardsMap must already be built, otherwise it is null.
	 */
	public static String getFamilyCardsFromStacks(String[] givenLinkNames)
		{
		StringBuilder familyCardIdxs = new StringBuilder();

		Set<Integer> cardsIdxs = sLinkedFamilyCardsMap.keySet();
		for (Integer cardIdx : cardsIdxs)
			{
			String currLinkName = sLinkedFamilyCardsMap.get(cardIdx);
			if (Tools.findInStrings(givenLinkNames, currLinkName) >= 0)
				familyCardIdxs.append(",").append(cardIdx);
			}

		// The leading comma from the first append is dropped.
		if (familyCardIdxs.length() > 0)
			return(familyCardIdxs.toString().substring(1));
		else
			return("");
		}

	/**
	 * This counts the collected sibling cards per stack path. The order follows the HashMap and is
	 * not fixed.
	 */
	public static String[] extractStacksWithFamilyCards()
		{
		Set<Integer> cardsIdxs;

		sStacksWithFamilyCardsMap = new HashMap<String, Integer>();
		cardsIdxs = sLinkedFamilyCardsMap.keySet();
		for (Integer cardIdx : cardsIdxs)
			{
			String currStack = sLinkedFamilyCardsMap.get(cardIdx);
			Integer currCnt = sStacksWithFamilyCardsMap.get(currStack);
			sStacksWithFamilyCardsMap.put(currStack, (currCnt == null ? 1 : currCnt+1));
			}

		StringBuilder stacksWithFamilyCards = new StringBuilder();
		for (String currName : sStacksWithFamilyCardsMap.keySet())
			{
			Integer nbCards = sStacksWithFamilyCardsMap.get(currName);
			// The non-breaking spaces and the small tag format the count for display after the
			// stack name. The text is singular for exactly one card.
			String nbCardsTxt = "\u00a0\u00a0\u00a0<small>" + "(" + nbCards + (nbCards == 1 ? " card" : " cards") + ")</small>";
			stacksWithFamilyCards.append("\n").append(currName).append("<br>").append(nbCardsTxt);
			}

		// Entries are joined with "\n" and then split, after the leading newline is removed.
		if (stacksWithFamilyCards.length() > 0)
			return(stacksWithFamilyCards.toString().substring(1).split("\n"));

		else
			return(new String[0]);
		}

	public static int removeCardFromDatabase
			(
			String where,
			boolean removeFamilyCards,
			HashSet<Integer> cardsToRemove,
			AsyncTaskEx<Context, Integer, String> asyncTask
			)
		{
		int removedCnt = 0;
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();

		// The map is rebuilt on every call, and the family helpers read it afterwards.
		sLinkedFamilyCardsMap = new HashMap<Integer,String>();
		try
			{
			db.beginTransaction();

			// Clean up link table entries and collect family cards before deleting
			if (removeFamilyCards == true || cardsToRemove != null)
				{
				// Link cleanup and family collection run inside the same transaction as the
				// delete.
				buildLinkedFamilyCardsMapAndHandleLinkedCards
						(
						db,
						where,
						true,
						removeFamilyCards,
						cardsToRemove,
						asyncTask
						);
				}

			// Remove card from card table in database
			removedCnt = db.delete("FlashCards", where, null);
			// Without this call, endTransaction rolls back the delete and the link cleanup.
			db.setTransactionSuccessful();
			}

		catch(Exception e)
			{
			Tools.handleException(e);
			}

		finally
			{
			db.endTransaction();
			}

		return(removedCnt);
		}

	public static void buildLinkedFamilyCardsMapAndHandleLinkedCards
			(
			SQLiteDatabase db,
			String where,
			boolean preserveLinkTable,
			boolean selectFamilyCards,
			HashSet<Integer> cardsToRemove,
			AsyncTaskEx<Context, Integer, String> asyncTask
			)
		{
		Cursor rawResults = db.query
				(
						"FlashCards",
						new String[] {"_id", "PeerId", "UniqueId", "BondId"},
						where,
						null,
						null,
						null,
						null,
						null
				);

		// The range is 120% of the row count. For example, 50 rows give a range of 60. Progress is
		// published every fifth row.
		int ii = 0;
		if (asyncTask != null)
			asyncTask.setProgressRange(rawResults.getCount() * 120 / 100);

		// Handle potential cards in link table as well as family cards
		while(rawResults.moveToNext())
			{
			int cardIdx = rawResults.getInt(0);
			long familyId = rawResults.getLong(1);
			String oldLinkIds = rawResults.getString(3);

			if (preserveLinkTable == true)
				{
				// If there are potential links in link table, remove the related link entries from link table
				if (oldLinkIds.length() > 0)
					removeCardFromLinkTable(db, rawResults.getString(2), oldLinkIds);

				// Remove potential link from selected link list in card manager page
				if (cardsToRemove != null && cardsToRemove.contains(cardIdx))
					cardsToRemove.remove(cardIdx);
				}

			// Add any cards belonging to the same family to a dedicated map
			if (familyId != 0 && selectFamilyCards == true)
				{
				// If this card is already in the family map, remove it from the map.
				String currFamilyId = sLinkedFamilyCardsMap.get(cardIdx);
				// A card found here was collected as a sibling of an earlier selected card and is
				// itself being deleted. It is dropped, and its family is not queried again. The
				// map therefore ends up holding only the siblings that are not selected.
				if (currFamilyId != null)
					sLinkedFamilyCardsMap.remove(cardIdx);

				// Else add any related family cards to map
				else
					{
					Cursor familyCards = db.query
							(
							"FlashCards",
							new String[] {"_id", "ItemPath"},
							"PeerId = " + familyId,
							null,
							null,
							null,
							null,
							null
							);

					while(familyCards.moveToNext())
						{
						int linkedCardIdx = familyCards.getInt(0);
						// The selected card itself is never added as its own sibling.
						if (linkedCardIdx != cardIdx)
							{
							String currLinkedItemPath = familyCards.getString(1);
							sLinkedFamilyCardsMap.put(linkedCardIdx, currLinkedItemPath);
							}
						}

					familyCards.close();
					}
				}

			if (ii++ % 5 == 0)
				{
				if (asyncTask != null)
					asyncTask.doPublishProgress(ii);
				}
			}

		rawResults.close();
		}
	}
