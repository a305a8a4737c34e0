package com.SeldeVo.MemorionV2;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardNode {
	protected ArrayList<CardNode> mNodes; //array of nodes
	protected CardDatabase mDatabase;
	private String mName;
	protected CardTopNode mTopNode;

	protected int nToStudy;
	protected int nDelayed;
	protected int nToAwake;
	protected int nMatured;
	protected int nEstablished;
	protected int nSolid;
	protected int nToReview;
	protected int nCommitted;
	protected int nSuspended;
	protected int nTotal;
	protected int mCombinedLL;
	
	public int getDayCommitted(int lumpLevel, boolean mustBeExact, String exceptFC) {
		String whereOuter = genWhere(lumpLevel, mustBeExact, exceptFC);
		// Zero means not committed, so only positive days enter the minimum.
		return mDatabase.queryCursorGetMath(" min(DayCommmited)", whereOuter + " AND DayCommmited > 0");

	}

	/**
	 * Counts this node plus all descendants, so starting with 0 gives the subtree size.
	 */
	protected int getnTotalNodes(int count) {
		count += 1;
		for (CardNode Node : mNodes) {
			count = Node.getnTotalNodes(count);
		}
		return count;
	}

	public int getn(int lumpLevel, boolean mustBeExact,String exceptFC, String addition) {
		String whereOuter = genWhere(lumpLevel, mustBeExact, exceptFC);
		int rv = mDatabase.queryCursorGetN(whereOuter+addition);
		return rv;
	}
	
	//Called by the node itself to propagate values
	protected StringBuilder getnTotalProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		// Walks the subtree depth-first, building each node's path as "parent/child" (the root has
		// no leading slash) and looking it up in strings. ns must be parallel to strings. A node
		// whose path is not listed gets 0. The other get...Prop methods follow the same rules for
		// their own count.
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nTotal;
		if(idx >= 0) nTotal = ns[idx];
		else nTotal = 0;
		// Only a real change marks the node unsaved and is logged.
		if(nOld != nTotal) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nTotal %d->%d", getFullName(), nOld, nTotal));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnTotalProp(path, strings, ns, regenLog);			
		}
		// Restores path to the caller's prefix, so the next sibling starts from the same parent
		// path.
		path.delete(lenPathOld, path.length());
		return path;
	}

	protected StringBuilder getnToStudyProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);

		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToStudy;
		if(idx >= 0) nToStudy = ns[idx];
		else nToStudy = 0;
		if(nOld != nToStudy) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToStudy %d->%d", getFullName(), nOld, nToStudy));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToStudyProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnDelayedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);

		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nDelayed;
		if(idx >= 0) nDelayed = ns[idx];
		else nDelayed = 0;
		if(nOld != nDelayed) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nDelayed %d->%d", getFullName(), nOld, nDelayed));
		}

		for (CardNode child : mNodes) {
			path = child.getnDelayedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnToAwakeProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToAwake;
		if(idx >= 0) nToAwake = ns[idx];
		else nToAwake = 0;
		if(nOld != nToAwake) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToAwake %d->%d", getFullName(), nOld, nToAwake));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToAwakeProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	
	protected StringBuilder getnMaturedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nMatured;
		if(idx >= 0) nMatured = ns[idx];
		else nMatured = 0;
		if(nOld != nMatured) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nMatured %d->%d", getFullName(), nOld, nMatured));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnMaturedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnEstablishedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nEstablished;
		if(idx >= 0) nEstablished = ns[idx];
		else nEstablished = 0;
		if(nOld != nEstablished) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nEstablished %d->%d", getFullName(), nOld, nEstablished));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnEstablishedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnSolidProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nSolid;
		if(idx >= 0) nSolid = ns[idx];
		else nSolid = 0;
		if(nOld != nSolid) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nSolid %d->%d", getFullName(), nOld, nSolid));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnSolidProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	
	protected StringBuilder getnToReviewProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nToReview;
		if(idx >= 0) nToReview = ns[idx];
		else nToReview = 0;
		if(nOld != nToReview) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nToReview %d->%d", getFullName(), nOld, nToReview));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnToReviewProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnCommittedProp(StringBuilder path, String[] strings,
			int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nCommitted;
		if(idx >= 0) nCommitted = ns[idx];
		else nCommitted = 0;
		if(nOld != nCommitted) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nCommitted %d->%d", getFullName(), nOld, nCommitted));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnCommittedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}
	protected StringBuilder getnSuspendedProp(StringBuilder path, String[] strings,
		int[] ns, StringBuilder regenLog) {
		int lenPathOld = path.length();
		if(lenPathOld > 0) path.append("/");
		path.append(mName);
		
		int idx = Tools.findInStrings(strings, path.toString());
		int nOld = nSuspended;
		if(idx >= 0) nSuspended = ns[idx];
		else nSuspended = 0;
		if(nOld != nSuspended) {
			resetIsSaved(null);
			if(regenLog != null) regenLog.append(String.format("\n%s: nSuspended %d->%d", getFullName(), nOld, nSuspended));
		}
		
		for (CardNode child : mNodes) {
			path = child.getnSuspendedProp(path, strings, ns, regenLog);			
		}
		path.delete(lenPathOld, path.length());
		return path;
	}

	public void changeCommittedBy(int diff) {
		// Starts from getnCommittedDirect() rather than the field, then marks the node unsaved.
		// The other change...By methods work the same way.
		nCommitted = getnCommittedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeSuspendedBy(int diff) {
		nSuspended = getnSuspendedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToStudyBy(int diff) {
		nToStudy = getnToStudyDirect() + diff;
		resetIsSaved(null);
	}
	public void changeDelayedBy(int diff) {
		nDelayed = getnDelayedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToAwakeBy(int diff) {
		nToAwake = getnToAwakeDirect() + diff;
		resetIsSaved(null);
	}
	public void changeMaturedBy(int diff) {
		nMatured = getnMaturedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeEstablishedBy(int diff) {
		nEstablished = getnEstablishedDirect() + diff;
		resetIsSaved(null);
	}
	public void changeSolidBy(int diff) {
		nSolid = getnSolidDirect() + diff;
		resetIsSaved(null);
	}
	public void changeToReviewBy(int diff) {
		nToReview = getnToReviewDirect() + diff;
		resetIsSaved(null);
	}
	public void changeTotalBy(int diff) {
		nTotal = getnTotalDirect() + diff;
		resetIsSaved(null);
	}


	//True when no count of this node or any node below it is negative
	public boolean areNumbersValid() {
		// mCombinedLL is checked as well, while nMatured, nEstablished and nSolid are not. The &=
		// below still visits every child after a failure.
		boolean rv1 = mCombinedLL >= 0 && nToStudy >= 0 && nDelayed >= 0 && nToAwake >= 0
				&& nToReview >= 0 && nCommitted >= 0 && nSuspended >= 0 && nTotal >= 0;
		boolean rv2 = rv1;

		for (CardNode Node : mNodes) {
			rv2 &= Node.areNumbersValid();
		}
		return rv2;
	}

	public int getnNodesSelected() {
		int nSelected = 0;
		for (CardNode node: mNodes) {
			if(node.getSelected()) nSelected++;
		}

		return nSelected;
	}

	/**
	 * Cards selected directly under this exact node, plus the full totals of selected child nodes.
	 */
	public int getnCardsSelectedTotal() {
		int nSelected = getnCardsSelected(true);
		for (CardNode node: mNodes) {
			if(node.getSelected()) {
				nSelected += node.getnTotal(null);
			}
		}
		return nSelected;
	}

	public int getnCardsSelected(boolean mustBeExact) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		String where = mustBeExact ? getSqlFullNameExact() : getSqlFullNameLoose();

		Cursor cursor=db.query("FlashCards",
				new String[]{"count(*)"},
				where+" AND Selected = 1",
				null, null, null, null);
		int rv = 0;
		// When the query returns no row, the result is 0.
		if(cursor.moveToFirst()) {
			rv=cursor.getInt(0);
		}

		cursor.close();

		return rv;
	}

	public int getnWhere(String where) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor=db.query("FlashCards",
				new String[]{"count(*)"},
				where, null, null, null, null);
		int rv = 0;
		if(cursor.moveToFirst()) {
			rv=cursor.getInt(0);
		}

		cursor.close();
		return rv;
	}

	//Returns a comma separated list (without an ending comma) of the _ids of the flash cards that match filterText
	//   and, for match types 4 and 5, the word pattern patternText; if there are no results an empty string is returned
	public String getWhereSearch(String filterText, boolean checkPeer, boolean caseSens,
	                             boolean ignoreAccents, int matchType, int fieldToCheck, String patternText) {
		CardTopNode top = mTopNode;
		top.mSearchTextIsValid = true;
		StringBuilder rvS = new StringBuilder();
		SQLiteDatabase rdb = mDatabase.getReadableDatabase();
		// Makes LIKE in the filter ignore case, which SQLite does for ASCII letters.
		mDatabase.getWritableDatabase().execSQL("PRAGMA case_sensitive_like = false;");

		rdb.beginTransaction();
		boolean usePattern = matchType == 4 || matchType == 5;
		String[] fieldNames = {};
		Pattern patt = null;
		String patternS = null;
		Cursor cursor=null;
		if(usePattern) { //match type 5 also requires a word boundary after the text
			fieldNames= "Field1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t");
			// fieldToCheck 0..7 picks one of Field1..Field8. A negative value searches all eight.
			if(fieldToCheck >= 0) fieldNames = new String[] {fieldNames[fieldToCheck]};
			// The text is matched literally, with \b required before it and, for type 5, after it.
			// With "cat", type 4 matches "category" but type 5 does not.
			patternS = "\\b" + Pattern.quote(patternText) + (matchType != 5 ? "" : "\\b");
			patt = caseSens ? Pattern.compile(patternS) : Pattern.compile(patternS, Pattern.CASE_INSENSITIVE);
		}

		fieldNames= Tools.appendStrings("_id", fieldNames);
		int index_PK = 0;
		int index_lastField = fieldNames.length-1;
		// Taken before PeerId is appended, so it points at PeerId, which is then the last column.
		int index_peerID = index_lastField + 1;
		Set<Long> peerIDs = new HashSet<>();

		if(checkPeer) fieldNames= Tools.appendStrings(fieldNames, "PeerId");

		try {
			// filterText must hold the WHERE clause, a newline, then the tab-separated arguments.
			// Without a newline flitTextParts[1] throws, and the search ends in the catch with an
			// empty result. An empty argument part still yields one empty-string argument.
			String[] flitTextParts = filterText.split("\n", -1);
			cursor = rdb.query("FlashCards",
					fieldNames,
					flitTextParts[0], flitTextParts[1].split("\t",-1), null, null, null);
			// getCount forces the query to run here, so a bad WHERE clause fails inside the try
			// instead of later.
			cursor.getCount(); //find it out if parsing sql causes exception

			StringBuilder fullName;
			// The loop ends early once mSearchTextIsValid is false, and the _ids collected so far
			// are still returned.
			while(cursor.moveToNext() && top.mSearchTextIsValid) {
				int _id = cursor.getInt(index_PK);
				boolean goodTextMatch = !usePattern;
				// This loop runs at most once, because the break makes it act as an if.
				while(!goodTextMatch) {
					fullName = new StringBuilder();
					// Each field is prefixed by a space, so "cat" and "dog" become " cat dog" and
					// a word cannot run across two fields.
					for (int i = index_PK + 1; i < index_lastField + 1; i++) {
						fullName.append(" ").append(cursor.getString(i));
					}
					Matcher matcher = patt.matcher(fullName.toString());
					goodTextMatch = matcher.find();
					break;
				}
				if(!goodTextMatch) continue;



				if(checkPeer) {
					long peerID = cursor.getInt(index_peerID);
					// PeerId 0 means no peer group, and such a card is always kept. Otherwise only
					// the first card seen with each PeerId is kept.
					if(peerID == 0) {
						rvS.append(",");
						rvS.append(_id);
					} else if(!peerIDs.contains(peerID)) {
						peerIDs.add(peerID);
						rvS.append(",");
						rvS.append(_id);
					}

				} else {
					rvS.append(",");
					rvS.append(_id);
				}
			}

			// Only reached without an exception, so transactionFinished is left unchanged when the
			// query fails.
			rdb.setTransactionSuccessful();
			top.transactionFinished = true;
		} catch (Throwable e) {
			Tools.logProg("filterText: " + filterText);
			Tools.handleException(e, false);
		} finally {
			if(cursor != null) cursor.close();
			rdb.endTransaction();
		}
		// Drops the leading comma, so ",3,7" becomes "3,7".
		if(rvS.length() > 0) return rvS.toString().substring(1);
		else return "";
	}

	//Same as above, but checks the fields selected in uniQue, can match patternOriginal as an accent-insensitive
	//   regular expression and returns at most 5000 _ids
	public String getWhereSearch(String filterText, boolean checkPeer, boolean caseSens, boolean ignoreAccents, int matchType, boolean [] uniQue,
	                             String patternOriginal) {
		CardTopNode top = mTopNode;
		top.mSearchTextIsValid = true;
		StringBuilder rvS = new StringBuilder();
		SQLiteDatabase rdb = mDatabase.getReadableDatabase();
		mDatabase.getWritableDatabase().execSQL("PRAGMA case_sensitive_like = false;");

		rdb.beginTransaction();
		boolean usePattern = matchType == 4 || matchType == 5;
		String[] fieldNames = {"_id"};
		Pattern pattAccents;
		Pattern patt;
		String patternS;
		Cursor cursor=null;
		// Without accents or a word pattern only _id (and PeerId) are read, since no text is
		// matched.
		if(ignoreAccents || usePattern) {
			fieldNames= "_id\tField1\tField2\tField3\tField4\tField5\tField6\tField7\tField8".split("\t");
			StringBuilder fieldNamess = new StringBuilder(fieldNames[0]);
			// uniQue[i] selects Field(i+1). The columns after _id follow uniQue's order, which the
			// reading loop below relies on.
			for(int ii = 0; ii < uniQue.length; ii++) {
				if(uniQue[ii]) fieldNamess.append("\t").append(fieldNames[ii+1]);
			}
			fieldNames = fieldNamess.toString().split("\t");
		}

		patternS = patternOriginal;
		if(ignoreAccents) {
			// Replacements run in order on the already changed string, so text inserted for one
			// letter can be rewritten for a later one. The result is compiled as a case-sensitive
			// regular expression, not as literal text.
			for(int ii = 0; ii < 18; ii++) {
				patternS = patternS.replace("aAeEiIoOuUcCnNyYdD".substring(ii,ii+1), Constants.ACCENT_REPLACEMENTS[ii]);
			}
			pattAccents = Pattern.compile(patternS);
		} else pattAccents = null;
		
		if(usePattern) {
			String wordPatternS = "\\b" + Pattern.quote(patternS) + (matchType != 5 ? "" : "\\b");
			patt = caseSens ? Pattern.compile(wordPatternS) : Pattern.compile(wordPatternS, Pattern.CASE_INSENSITIVE);
		} else patt = null;

		int index_PK = 0;
		// Set before PeerId is appended, so it indexes the PeerId column.
		int index_peerID = fieldNames.length;
		Set<Long> peerIDs = new HashSet<>();

		if(checkPeer) fieldNames= Tools.appendStrings(fieldNames, "PeerId");

		try {
			int nReturned = 0;

			String[] flitTextParts = filterText.split("\n", -1);
			cursor = rdb.query("FlashCards",
					fieldNames,
					flitTextParts[0], flitTextParts[1].split("\t",-1), null, null, null);
			cursor.getCount(); //find it out if parsing sql causes exception

			StringBuilder fullName;
			// The 5000 cap counts only _ids actually appended, so skipped peer duplicates don't
			// use it up.
			while(cursor.moveToNext() && top.mSearchTextIsValid && nReturned < 5000) {
				int _id = cursor.getInt(index_PK);
				boolean goodTextMatch = true;
				// A card must pass the word pattern first. When ignoreAccents is also set, the
				// accent pattern then decides.
				while(usePattern || ignoreAccents) {
					fullName = new StringBuilder();
					int jj = 1;
					// jj advances only for selected fields, matching the column order built from
					// uniQue.
					for (int i = 0; i < uniQue.length; i++) {
						if(uniQue[i]) fullName.append(" ").append(cursor.getString(jj++));
					}
					if(usePattern) {
						Matcher matcher = patt.matcher(fullName.toString());
						goodTextMatch = matcher.find();
						if(!goodTextMatch) break;
					}

					if(ignoreAccents) {
						Matcher matcher2 = pattAccents.matcher(fullName.toString());
						goodTextMatch = matcher2.find();
					}

					break;
				}
				if(!goodTextMatch) continue;

				if(checkPeer) {
					long peerID = cursor.getInt(index_peerID);
					if(peerID == 0) {
						rvS.append(",");
						rvS.append(_id);
						nReturned++;
					} else if(!peerIDs.contains(peerID)) {
						peerIDs.add(peerID);
						rvS.append(",");
						rvS.append(_id);
						nReturned++;
					}


				} else {
					rvS.append(",");
					rvS.append(_id);
					nReturned++;
				}
			}

			rdb.setTransactionSuccessful();
			top.transactionFinished = true;
		} catch (Throwable e) {
			Tools.logProg("filterText: " + filterText);
			Tools.handleException(e, false);
		} finally {
			if(cursor != null) cursor.close();
			rdb.endTransaction();
		}
		if(rvS.length() > 0) return rvS.toString().substring(1);
		else return "";
	}
	
}
