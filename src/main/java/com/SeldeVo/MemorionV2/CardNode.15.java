package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CardNode {

	private String mMergedNames;

	protected CardTopNode mTopNode;
	private String mName;
	private CardNode mParent;
	protected int mCombinedLL;
	protected CardDatabase mDatabase;
	protected ArrayList<CardNode> mNodes;
	protected String mDescription;
	protected String[] tags;
	protected Boolean mIsWizOn;
	protected boolean mIsChildOfTopNode;



	public String getWhereRegEx (String regEx , int field, boolean isCaseSens,
			boolean usePeerId, boolean isRemoveTags,String rgExIgnore,
			AsyncTaskEx<Context, Integer, String> updateProgress) {

		mTopNode.mSearchTextIsValid = true;
		StringBuilder searchindex = new StringBuilder();
		
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		
		String where = genWhere(0,false,"");

		{
			String[] f = ("Field1"+"\t"+"Field2"+"\t"+"Field3"+"\t"+"Field4"+"\t"+"Field5"+"\t"+"Field6"+"\t"+"Field7"+"\t"+"Field8").split("\t");
			// Column 0 is always _id, and the fields to search follow it. With field 2 this gives
			// {"_id","Field3"}, so fLen is 2 and only column 1 is searched.
			f = Tools.appendStrings("_id",(field >= 0)?new String[]{f[field]}:f);
			int fLen = f.length;

			int i;
			int len = fLen-1;
			boolean isPeerIdFound = false;

			Set<Long> peerIds = new HashSet<Long>();
			long peerId;
			String searchfield;
			int id;
			String[] dFields = (usePeerId)?Tools.appendStrings(f,"PeerId"):f;
			Cursor cursor = null;
			db.beginTransaction();
			try {
				cursor = db.query("FlashCards", dFields, where, null, null, null, null);
				{
					int count = cursor.getCount();
					if (updateProgress != null)
						updateProgress.setProgressRange(count);
					Tools.tic();
				}

				String ignoreRegex = "";
				if (isRemoveTags)
					ignoreRegex = "<\\/?[^>]+>";
				
				if (isRemoveTags && !rgExIgnore.isEmpty())
					ignoreRegex += "|";

				ignoreRegex += rgExIgnore;

				if (ignoreRegex.isEmpty())
					ItemListAdapter.sSearchIgnoreMatcher = null;
				else
					ItemListAdapter.sSearchIgnoreMatcher = Pattern.compile("("+ignoreRegex+")").matcher("start");

				Pattern p = (isCaseSens)?Pattern.compile(regEx):Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher("start");

				int progressCounter = 0;
				// Clearing mSearchTextIsValid ends the scan early while keeping the ids already
				// collected.
				while (cursor.moveToNext() && mTopNode.mSearchTextIsValid) {
					id = cursor.getInt(0);
					isPeerIdFound = false;

					i = 0;
					while (i < len && !isPeerIdFound) {
						i++;
						searchfield = cursor.getString(i);
						if (ItemListAdapter.sSearchIgnoreMatcher != null) {
							ItemListAdapter.sSearchIgnoreMatcher.reset(searchfield);
							searchfield = ItemListAdapter.sSearchIgnoreMatcher.replaceAll("");
						}

						m.reset(searchfield);
						if (m.find()) {
							if (usePeerId) {
								// PeerId was appended after the searched columns, so its index
								// equals fLen. Only the first matching card of each nonzero PeerId
								// is kept, and cards with PeerId 0 never match in this mode.
								peerId = cursor.getInt(fLen);
								if (peerId != 0 && !peerIds.contains(peerId)) {
									isPeerIdFound = true;
									peerIds.add(peerId);
									searchindex.append("," +id);
								}
							} else {
								isPeerIdFound = true;
								searchindex.append("," +id);
							}
						}
					}

					// Progress is published on rows 1, 11, 21 and so on.
					if (progressCounter % 10 == 0 && updateProgress != null)
						updateProgress.doPublishProgress(progressCounter + 1);
					
					++progressCounter;
				}
				Log.e("Search Duration",Tools.toc()+" ms");

				db.setTransactionSuccessful();
				mTopNode.transactionFinished = true;

			} catch (PatternSyntaxException e) {
				return "";
			} catch (Throwable e) {
				Tools.logProg("regEx: "+regEx);
				Tools.handleException(e);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			
		}

		// The result drops the leading comma and looks like "3,17,42", ready for an SQL IN list.
		return (searchindex.length() > 0)?searchindex.toString().substring(1):"";
	}

	public String getWhereRegEx (String regEx , boolean[] searchSel, boolean isCaseSens,
			boolean usePeerId,  boolean isRemoveTags, String rgExIgnore,
			AsyncTaskEx<Context, Integer, String> updateProcess) {

		mTopNode.mSearchTextIsValid = true;
		StringBuilder searchindex = new StringBuilder();
		int nearLimit = 5000;
		
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		
		String where = genWhere(0,false,"");

		{
			String[] f = ("Field1"+"\t"+"Field2"+"\t"+"Field3"+"\t"+"Field4"+"\t"+"Field5"+"\t"+"Field6"+"\t"+"Field7"+"\t"+"Field8").split("\t");

			StringBuilder tmpStr = new StringBuilder("_id");
			{
				int l = searchSel.length;
				// Entry i selects Field(i+1), so searchSel may hold at most eight entries. If none
				// is selected, len is 0 and the result is "".
				for (int i = 0; i < l; i++) {
					if (searchSel[i]) {
						tmpStr.append("\t");
						tmpStr.append(f[i]);
					}
				}
			}


			f = tmpStr.toString().split("\t");

			int i;
			int matchCount = 0;
			int fLen = f.length;
			int len = fLen - 1;
			boolean isMatchFound = false;

			Set<Long> peerIds = new HashSet<Long>();
			long peerId;
			String searchField = "";
			int id;
			String[] dFields = (usePeerId)?Tools.appendStrings(f,"PeerId"):f;
			Cursor cursor = null;
			db.beginTransaction();
			try {
				cursor = db.query("FlashCards", dFields, where, null, null, null, null);

				int count = cursor.getCount();
				if (updateProcess != null)
					updateProcess.setProgressRange(count);

				Tools.tic();

				String ignoreRegex = "";
				if (isRemoveTags)
					ignoreRegex = "<\\/?[^>]+>";
				
				if (isRemoveTags && !rgExIgnore.isEmpty())
					ignoreRegex += "|";

				ignoreRegex += rgExIgnore;

				if (ignoreRegex.isEmpty())
					ItemListAdapter.sSearchIgnoreMatcher = null;
				else
					ItemListAdapter.sSearchIgnoreMatcher = Pattern.compile("("+ignoreRegex+")").matcher("start");

				Pattern p = (isCaseSens)?Pattern.compile(regEx):Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher("start");

				int progressCounter = 0;
				// At most nearLimit ids are returned.
				while (cursor.moveToNext() && mTopNode.mSearchTextIsValid && matchCount < nearLimit) {
					id = cursor.getInt(0);
					isMatchFound = false;

					i = 0;
					while (i < len && !isMatchFound) {
						i++;
						searchField = cursor.getString(i);
						if (ItemListAdapter.sSearchIgnoreMatcher != null) {
							ItemListAdapter.sSearchIgnoreMatcher.reset(searchField);
							try {
								searchField = ItemListAdapter.sSearchIgnoreMatcher.replaceAll("");
							} catch (Exception e) {
								Tools.logProg("field: "+searchField);
								if (ItemListAdapter.sSearchIgnoreMatcher != null) {
									Tools.logProg("ignore: "+ItemListAdapter.sSearchIgnoreMatcher.pattern().pattern());
								}
								Tools.handleException(e);
							}
						}

						m.reset(searchField);
						if (m.find()) {
							if (usePeerId) {
								// PeerId sits right after the selected columns. Only the first
								// matching card per nonzero PeerId counts toward the result and
								// toward nearLimit.
								peerId = cursor.getInt(fLen);
								if (peerId != 0 && !peerIds.contains(peerId)) {
									isMatchFound = true;
									peerIds.add(peerId);
									searchindex.append("," +id);
									matchCount++;
								}
							} else {
								isMatchFound = true;
								searchindex.append("," +id);
								matchCount++;
							}
						}
					}

					if (progressCounter % 10 == 0 &&
							updateProcess != null)
						updateProcess.doPublishProgress(progressCounter + 1);
					
					++progressCounter;
				}
				Log.e("Search Duration",Tools.toc()+" ms");

				db.setTransactionSuccessful();
				mTopNode.transactionFinished = true;

			} catch (PatternSyntaxException e) {
				return "";
			} catch (Throwable e) {
				if (ItemListAdapter.sSearchIgnoreMatcher != null) {
					Tools.logProg("sSearchIgnoreMatcher pattern: "+ItemListAdapter.sSearchIgnoreMatcher.pattern().toString());
				}
				Tools.logProg("field: "+searchField);
				Tools.logProg("regEx: "+regEx);
				Tools.handleException(e);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			
		}

		return (searchindex.length() > 0)?searchindex.toString().substring(1):"";
	}

	public int getCombinedLL(StringBuilder browserFilter) {

		if (browserFilter != null || mCombinedLL < 0) {

			SQLiteDatabase db = mDatabase.getReadableDatabase();

			mTopNode.clearNodeMap();

			String whereLL;

			Cursor cursor = null;
			try {
				db.beginTransaction();
				// A negative mCombinedLL means the cached value is stale. -2 forces the loose name
				// match, as does any browserFilter, which also zeroes the direct children first.
				if (browserFilter == null && mCombinedLL != -2) {
					this.mCombinedLL = 0;
					whereLL = getSqlFullNameExact();
				} else {
					setCombinedLLProp(0);
					whereLL = getSqlFullNameLoose();
				}

				whereLL = whereLL + " AND LearningLevel <> 0";
				// With an empty name condition, only "LearningLevel <> 0" remains.
				if (whereLL.startsWith(" AND"))
					whereLL = whereLL.substring(4);


				cursor = mDatabase.queryCursor(false,true,"FlashCards",
						new String[]{"LearningLevel","ItemPath","Field1"},
						whereLL,null,"ItemPath, LearningLevel",null,null,null);

				int LL;

				String itemPath;
				CardNode node;
				while (cursor.moveToNext()) {
					LL = cursor.getInt(0);
					itemPath = cursor.getString(1);

					node = mTopNode.getNodeFastDb(itemPath);
					if (node != null) {
						if (LL > 0) {
							// Only the top bit of a positive level is kept, e.g. LL 13 adds 8 to
							// the node's mask. A negative level adds the node's own learning level
							// instead.
							node.setCombinedLL(Integer.highestOneBit(LL) | node.mCombinedLL);
						} else {
							node.setCombinedLL(node.getLearningLevel() | node.mCombinedLL);
						}
					} else {
						// An unknown ItemPath sets a flag and is logged, and the scan goes on.
						Settings.setGeneralFlag(2);
						try {
							throw new Exception("CardNode: node not found");
						} catch (Exception e) {
							Tools.logProg(cursor.getString(2));
							Tools.logProg("itemPath: "+itemPath);
							try {
								Tools.logProg("mTopNode.getNode(itemPath) is valid: "+
										(mTopNode.getNode(itemPath.split("/")) != null));
							} catch (Exception ex) {
								Tools.handleException(ex,false);
							}
							Tools.handleException(e,false);
						}
					}

				}

				db.setTransactionSuccessful();

			} catch (Exception e) {

				if (cursor != null) Tools.logProg("cursor.count(): "+cursor.getCount());
				Tools.handleException(e,false);
			} finally {
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
			resetIsSaved(null);	
		}

		CardNode tmpNode = null;
		int retLL = 0;
		try {
			// Without a filter, the result ORs in every child's level mask. Children recompute
			// only when their own cache is negative.
			if (browserFilter == null)
				// OR together the combined learning levels of all sub nodes
				for (CardNode node: mNodes) {
					tmpNode = node;
					retLL |= node.getCombinedLL(null);
				}
		} catch (Exception e) {
			if (getParent() != null)
				Tools.logProg("parent node: "+getParent().getName());
			Tools.logProg("node: "+getName());

			if (tmpNode != null)
				Tools.logProg("sub node: "+tmpNode.getName());
			Tools.handleException(e,false);
		}

		return this.mCombinedLL | retLL;
	}
	
	private void setCombinedLLProp(int LL) {
		mCombinedLL = LL;
		for (CardNode node: mNodes)
			node.setCombinedLL(LL);
	}

	public void setName(String name) {
		mName = name;
		resetIsSaved(true);
		// These flags only ever turn on here, and only for children of the top node.
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	/**
	 * Unlike setName, this marks nothing as unsaved.
	 */
	public void setNameDirect(String name) {
		mName = name;
	}

	public void setParent(CardNode parent) {
		mParent = parent;
		resetIsSaved(true);
		mTopNode.anythingUnsaved |= mIsChildOfTopNode;
		mTopNode.nodeStructureChanged |= mIsChildOfTopNode;
	}
	
	public void setMergedNames(String mergedNames) {
		mMergedNames = mergedNames;
		resetIsSaved(true);
	}
	
	public void setTags(String[] tags) {
		if (!Arrays.deepEquals(this.tags,tags)) {

			int len = tags.length;
			if (len > 1) {

				ArrayList<String> tmpTags = new ArrayList<String>(len);
				tmpTags.add(tags[0]);
				String tag;
				int len2;
				for (int i = 1; i < len; i++) {
					tag = tags[i];
					// Case-insensitive insertion sort that keeps duplicates. A tag not after the
					// first entry goes to the front. For example, {"b","A","c"} becomes
					// {"A","b","c"}.
					if (tmpTags.get(0).compareToIgnoreCase(tag) < 0) {
						len2 = tmpTags.size();
						for (int j = 0; j < len2; j++) {
							if (tmpTags.get(j).compareToIgnoreCase(tag) < 0 && (j == len2-1 || tmpTags.get(j+1).compareToIgnoreCase(tag) >= 0)) {
								tmpTags.add(j+1,tag);
								break;
							}
						}
					} else {
						tmpTags.add(0,tag);
					}
				}
				this.tags = new String[tmpTags.size()];
				for (int i = 0; i < tmpTags.size(); i++)
					this.tags[i] = tmpTags.get(i);
			} else {
				// Arrays with zero or one entries are stored as given, not copied.
				this.tags = tags;
			}
			resetIsSaved(true);
		}
	}
	
	public void setIsWizOn(Boolean isWizOn) {
		mIsWizOn = isWizOn;
		resetIsSaved(true);
	}
	
	public void setDescription(String description) {
		mDescription = description;
		resetIsSaved(null);
	}

}
