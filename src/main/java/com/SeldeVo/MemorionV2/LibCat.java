/*
 * Holds a tree of library categories and the upload records (LibItem) they contain, and builds it
 * from two text sources. The first is a saved tree of tab-separated lines, read recursively
 * through extractFromStrings. The second is a change log read by appendItemsFromString, where each
 * checked line adds, updates, rates or removes an item keyed by upload id in mHashItems. After
 * loading, categorizeItems, subscribeItems, searchItems, searchBadItems and getLatestItems each
 * clear and rebuild one top-level child category ("Browse", "Subscriptions" or "Search") from this
 * category's direct items. Items are placed with addSorted, whose order is set by the static
 * sSortOrder, and list rows get inline icon spans from genListText and genListExtra.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

public class LibCat extends ListCat
{
	/**
	 * Sort keys for sSortOrder; addSorted orders by the matching LibItem field, highest value
	 * first, except SO_NAME, which keeps arrival order.
	 */
	public static final int	SO_NAME = 0;
	public static final int	SO_RATING = 1;
	public static final int	SO_DOWNLOADS = 2;
	public static final int	SO_CARDS = 3;
	public static final int	SO_UPDATED = 4;
	public static final int	SO_LEARNING_LEVEL = 5;
	/**
	 * Static, so it is shared by every instance and a change affects all later addSorted calls in
	 * any category.
	 */
	public static int sSortOrder = 0;
	
	/**
	 * Written by generateSaveString and compared by analyseSavedString; a saved header with any
	 * other value leaves nCats and nItems as they were.
	 */
	final int VERSION = 1;
	public boolean hasBg = false;
	
	public static final String START_SORTING_HERE_MARKER = "Start Sorting Here";
	
	public static String MY_UPLOADS = "<My Uploads>";				// all uploads of this user
	public static String MY_DOWNLOADS = "<My Downloads>";
	
	/**
	 * Checked once per item by searchItems and searchBadItems, so setting it stops a running
	 * search after the current item and leaves partial results in Search.
	 */
	public static boolean sSearchIsCanceled = false;

	/**
	 * Collects every conflict message read by appendItemsFromString across calls; nothing here
	 * resets it.
	 */
	public static String sConflicts = "";
	/**
	 * Must be assigned before appendItemsFromString or getLatestItems run, since both call get on
	 * it without a null check; entries are added for new 'f' records and dropped on 'X'.
	 */
	public HashMap<Integer, LibItem> mHashItems = null;     // items by uploadId

	public LibCat(ListCat parent, String n)
	{
		super(parent, n);
	}
	/**
	 * The header line has four tab-separated fields, e.g. a category Browse with 3 subcategories
	 * and 12 items saves as Browse\t1\t3\t12; extractFromStrings expects exactly this layout.
	 */
	@Override
	public String generateSaveString()
	{
		// 	name, version, number of cats, number of items
		return new StringBuilder(name).append("\t").append(Integer.toString(VERSION)).append("\t").append(cats.size()).
				append("\t").append(items.size()).toString();
	}
	@Override
	public boolean analyseSavedString(String s)
	{
		try
		{
			// The -1 limit keeps trailing empty fields so positions stay fixed; a missing field or
			// a non-number throws and is handled below, returning false.
			String[] parts = s.split("\t", -1);
			name = parts[0];
			
			// Only version 1 headers set the counts; any other version still returns true with
			// just the name taken.
			if(Integer.parseInt(parts[1]) == VERSION)
	    	{
				nCats = Integer.parseInt(parts[2]);
				nItems = Integer.parseInt(parts[3]);
	    	}
			return true;
		}
		catch (Exception e) {
            try {
                // The line is URL-encoded for the log so tabs and other control characters show as
                // escapes such as %09.
                Tools.logProg("string: " + URLEncoder.encode(s, "UTF-8"));
            } catch(UnsupportedEncodingException x) { Tools.handleException(x); }
            Tools.handleException(e);
		}
		return false;
	}

	@Override
	public int extractFromStrings(String[] str, int firstLine)
	{
		int line = firstLine;
		// The header's result is ignored; if parsing throws, nCats and nItems keep their prior
		// values and still drive the loops below.
		this.analyseSavedString(str[line++]);
		for(int i = 0; i < nCats; ++i)
		{
			ListCat c = new LibCat(this, "");
			cats.add(c);
			line = c.extractFromStrings(str, line);
		}
		for(int i = 0; i < nItems; ++i)
		{
			ListItem it = new LibItem(this);
			items.add(it);
			it.analyseSavedString(str[line]);
			line++;
		}
		return line;
	}
	
	@Override
	public CharSequence genListText(Context c)
	{
		// The leading space shifts the name by one character, which the icon span below accounts
		// for with its +1.
		SpannableStringBuilder sp = new SpannableStringBuilder(" ").append(name);
		sp.setSpan(new RelativeSizeSpan(1.5f), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// For a name starting with two ► markers, those sit at positions 1 and 2 of the builder,
		// and the span [1,3) shows both as one arrow icon.
		if(name.startsWith("\u25BA\u25BA"))
			sp.setSpan(new ImageSpan(c, R.drawable.ic_further_right), name.indexOf("\u25BA\u25BA")+1, name.indexOf("\u25BA\u25BA")+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return Tools.addIconsCurly(c, sp, 0);
	}
	
	@Override
	public CharSequence genListExtra(Context c)
	{
		CharSequence sTotal = "";
		int ntotal = getnTotalItems();
		String tourDownloads = "Memorion";
		if(Settings.sTourStep == 4)
			tourDownloads = "\u25BA\u25BA" + tourDownloads;
		// Counts appear only for categories outside Browse, or for ALL and the Memorion category
		// inside it; during tour step 4 the Memorion name carries the ►► prefix, matching the name
		// categorizeItems gives it.
		if(ntotal > 0 && (!parent.name.equals("Browse") || name.equals(_SelectLibPage.ALL) || name.equals(tourDownloads)))
		{
			// Update and reupload counts are computed only for My Downloads and My Uploads, so
			// other categories show just the total.
			int ntoUpdate =  name.equals(MY_DOWNLOADS) ? getnToUpdate() : 0;
			int ntoReupload = name.equals(MY_UPLOADS) ? getnToReupload() : 0;
			sTotal = new SpannableStringBuilder();
			// Each count is followed by a space and a comma, and the span [length-2, length-1)
			// covers the space, which the icon replaces. For 3 updates the text is "3 ," and the
			// span covers index 1.
			if(ntoUpdate > 0)
			{
				((SpannableStringBuilder) sTotal).append(String.valueOf(ntoUpdate) + " ").append(",");
				((SpannableStringBuilder)sTotal).setSpan(new ImageSpan(c, R.drawable.ic_update_small), 
						sTotal.length()-2, sTotal.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(ntoReupload > 0)
			{
				((SpannableStringBuilder) sTotal).append(String.valueOf(ntoReupload) + " ").append(",");
				((SpannableStringBuilder)sTotal).setSpan(new ImageSpan(c, R.drawable.ic_reupload_small), 
						sTotal.length()-2, sTotal.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			((SpannableStringBuilder) sTotal).append(String.valueOf(ntotal) + "  ");
			((SpannableStringBuilder)sTotal).setSpan(new ImageSpan(c, R.drawable.ic_stack_small), 
					sTotal.length()-2, sTotal.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sTotal;
	}
	
	/**
	 * Counts only direct items, not those in subcategories; each item is cast to LibItem, so the
	 * list must hold only LibItems.
	 */
	public int getnToUpdate()
	{
		int nToUpdate = 0;
		LibItem li;
		for(ListItem i:items) {
            li = (LibItem) i;
            if(li.canUpdate)
                ++nToUpdate;
        }
		return nToUpdate;
	}
	/**
	 * Counts direct items the same way as getnToUpdate, but uses canReupload, which
	 * appendItemsFromString sets from the reupload nodes.
	 */
	public int getnToReupload()
	{
		int ret = 0;
		LibItem li;
		for(ListItem i:items) {
            li = (LibItem) i;
            if(li.canReupload)
                ++ret;
        }
		return ret;
	}

	/**
	 * Writes one line per direct item in the form appendItemsFromString checks: the item's save
	 * string, a tab, then the check code of that string as the final character.
	 */
	public void saveItemsToStringBuilder(StringBuilder repoData)
	{
		LibItem li;
		String s;
		for(ListItem i:items)
		{
			li = (LibItem) i;
			s = li.generateSaveString(false);
			repoData.append(s).append("\t").append(Tools.checkCode(s)).append("\n");
		}
	}

	/**
	 * Replaces this category's items from a change log of tab-separated lines. Field 0 is the
	 * upload id (empty means 0), the first character of field 1 selects the operation, and the
	 * last field is a check character. Returns false if any full record fails to parse; a line
	 * that throws is handled and skipped. dlNodes and reuNodes map upload ids to local stacks for
	 * the final pass, and conf is passed to FileIo.appendToFile for conflict messages, or null to
	 * skip recording them.
	 */
	public boolean appendItemsFromString(String str, HashMap<Integer, CardNode> dlNodes, HashMap<Integer, CardNode> reuNodes, String conf)
	{
		String[] lines = str.split("\n");
		LibItem li;
		boolean sorting = false;
		boolean success = true;
		// Only the item list is cleared; mHashItems keeps its entries, so later lines can still
		// find records from earlier calls by id.
		items.clear();
		LibItem.sVersionOK = true;
		for(String s: lines)
		{
			try
			{
				if(s.equals(START_SORTING_HERE_MARKER))
				{	// new entries after this marker are inserted in ascending order
					sorting = true;
					continue;
				}
				if(s.isEmpty())
					continue;
				li = new LibItem(this);
				String[] parts = s.split("\t");
				// the last field is the check code of the rest of the line
                int crcLod = s.lastIndexOf("\t");
                // A line with no tab has no check field and is dropped.
                if (crcLod < 0)
                    continue;
                // The check covers everything before the last tab, so the id, operation and data
                // fields are all covered.
                char crc = Tools.checkCode(s.substring(0, crcLod));

                if(s.charAt(s.length()-1) != crc)
                {	// lines failing the check may still carry a conflict message
                    if (parts[1].startsWith("{") && parts[1].endsWith("}") && conf != null) {
                        // The braces are stripped. When a third field holds a millisecond time,
                        // the entry becomes the formatted date, a tab, the time's last three
                        // digits, a tab, the message and a newline; e.g. field 2 = 5123 gives 123.
                        String errorString = "\t" + parts[1].substring(1, parts[1].length() - 1) + "\n";
                        if (parts.length >= 3) {
                            long date = Long.parseLong(parts[2]);
                            errorString = DateFormat.getInstance().format(date) + "\t" + date % 1000 + errorString;
                        }
                        FileIo.appendToFile(errorString, conf);
                        sConflicts += errorString;
                    }
                    continue;
                }

				int id = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0]);
				LibItem con = mHashItems.get(id);         // id is here: parts[0]
                // Every case ends in continue, which leaves the switch and moves to the next log
                // line. Apart from 'f' and '{', the codes only act on an item already known by id
                // and are ignored otherwise.
                switch(parts[1].charAt(0))
                {
                    case 'D':
                        if (con != null)
                            ++con.nDislikes;
                        continue;
                    case 'd':
                        if (con != null) {
                            con.nDownloads++;
                            // The date field is parsed as a double and truncated, so 812.9 becomes
                            // 812.
                            con.dateLastDownloaded = (int) Double.parseDouble(parts[2]);
                        }
                        continue;
                    case 't':
                        // A resent record re-parses the whole line into the existing item; if that
                        // fails, the item leaves the list but stays in mHashItems.
                        if (con != null && !con.analyseSavedString(s))
                            items.remove(con);
                        continue;
                    // 'k' turns one like into a dislike and 'K' below does the reverse, so the
                    // total number of ratings is unchanged.
                    case 'k':
                        if (con != null) {
                            con.nLikes--;
                            con.nDislikes++;
                        }
                        continue;
                    case 'K':
                        if (con != null) {
                            con.nLikes++;
                            con.nDislikes--;
                        }
                        continue;
                    case 'L':
                        if (con != null)
                            ++con.nLikes;
                        continue;
                    case 'u':
                        if (con != null)
                            con.nUpdates++;
                        continue;
                    case 'X':
                        if (con != null) {
                            // Removal drops the item from both the list and the id map, so later
                            // lines for this id are ignored.
                            items.remove(con);
                            mHashItems.remove(id);
                        }
                        continue;
                    case 'c':
                        if (con != null)
                            con.flags = Integer.parseInt(parts[3]);
                        continue;
                    // Same conflict recording as for lines that fail the check, here for lines
                    // that pass it.
                    case '{':
                        if (parts[1].endsWith("}") && conf != null) {
                            String errorString = "\t" + parts[1].substring(1, parts[1].length() - 1) + "\n";
                            if (parts.length >= 3) {
                                long date = Long.parseLong(parts[2]);
                                errorString = DateFormat.getInstance().format(date) + "\t" + (date % 1000) + errorString;
                            }
                            FileIo.appendToFile(errorString, conf);
                            sConflicts += errorString;
                        }
                        continue;
                    // A full record either refreshes a known item in place or, for a new id, adds
                    // the parsed item: in order through addAscending after the sort marker, at the
                    // end in log order before it. New items are then registered in mHashItems.
                    case 'f':
                        if (con != null) {
                            if (con.analyseSavedString(s) == false) {
                                items.remove(con);
                                success = false;
                            }
                        } else if (li.analyseSavedString(s)) {
                            if (sorting)
                                addAscending(li);
                            else
                                items.add(li);
                            mHashItems.put(li.uploadId, li);
                        } else
                            success = false;
                        continue;
                    default:
                        continue;
                }
            }
			catch (Exception e) { Tools.handleException(e); }
		}

        // This second pass runs after every log line is applied, so counters and versions are
        // final; it derives per-item flags from the current user and the local stacks.
        for(ListItem i: items) {
            li = (LibItem) i;
            if(li != null)
            {
                li.thisUserIsAuthor = li.author.equals(Settings.sAuthor);

                CardNode n = dlNodes.get(li.uploadId);
                if (n != null) {
                    li.isDownloaded = true;
                    // An update is offered when the local stack's library version is below the
                    // uploaded version, e.g. local 3 against upload 4.
                    li.canUpdate = n.getVersionLibrary() < li.uploadVersion;
                    // A last up/download date between 1 and 99999 is raised by 100000 when an
                    // update exists, e.g. 20000 becomes 120000. Values at or above 100000 are left
                    // alone, so repeated loads do not add the offset twice.
                    if(li.canUpdate && n.mLastUpDownloadDate > 0 && n.mLastUpDownloadDate < 100000)
                        n.setLastUpDownloadDate(100000 + n.mLastUpDownloadDate);
                    // For downloaded items, the rating from the local stack replaces the one
                    // parsed from the log.
                    li.rating = n.getRating();
                }
                n = reuNodes.get(li.uploadId);
                if(n != null)
                    li.canReupload = n.hasVersionStep();
            }
            else // debug only
            {
                Tools.logProg("str: " + str);
                try { throw new Exception("LibCat: ListItem is NULL"); }
                catch (Exception e) { Tools.logProg("i: " + i); Tools.handleException(e); }
            }
        }
		return success;
	}
	
	/**
	 * An uploadId already in mHashItems has its existing item updated from li, so a record is not
	 * added twice; only unknown ids reach the base class's ordered insert.
	 */
	public void addAscending(LibItem li)
	{	// an already known item is updated instead of added again
		LibItem con = mHashItems.get(li.uploadId);
		if(con != null)
			con.updateFrom(li);
		else
			super.addAscending(li);
	}
	
	/**
	 * Inserts li before the first item whose chosen field is lower, keeping descending order with
	 * ties in arrival order. Example with likes [9, 5, 5, 2] and a new item with 5: the scan stops
	 * at index 3 and the item goes before the 2.
	 */
	public void addSorted(LibItem li)
	{
		int i = 0;
		switch(sSortOrder)
		{	// highest values first
			case SO_NAME:
				items.add(li);
				break;
			case SO_RATING:	
				int likeval = li.nLikes; 
				for(; i < items.size() && ((LibItem)items.get(i)).nLikes >= likeval; i++);
				items.add(i, li); 
				break;
			case SO_UPDATED:	
				int updval = li.dateReuploaded; 
				for(; i < items.size() && ((LibItem)items.get(i)).dateReuploaded >= updval; i++);
				items.add(i, li); 
				break;
			case SO_DOWNLOADS:	
				int dlval = li.nDownloads; 
				for(; i < items.size() && ((LibItem)items.get(i)).nDownloads >= dlval; i++);
				items.add(i, li); 
				break;
			case SO_CARDS:	
				int cardval = li.nCards; 
				for(; i < items.size() && ((LibItem)items.get(i)).nCards >= cardval; i++);
				items.add(i, li); 
				break;
			case SO_LEARNING_LEVEL:
				int levelval = li.learningLevel; 
				for(; i < items.size() && ((LibItem)items.get(i)).learningLevel >= levelval; i++);
				items.add(i, li);
		}			
	}
	
	/**
	 * Returns the upload ids of other direct items with li's stackId, growing the array by one per
	 * match; a stackId of -1 gives an empty array without scanning.
	 */
	public int[] getAlternatives(LibItem li)
	{
		int[] ids = new int[0];
		if(li.stackId == -1)
			return ids;
		for(ListItem i: items)
		{
			LibItem item = (LibItem)i;
			if(item.stackId == li.stackId && item.uploadId != li.uploadId)
				ids = Tools.appendInts(ids, item.uploadId);
		}
		return ids;
	}
	
	/**
	 * Searches depth-first, this category's own items before each subcategory in order; returns
	 * null if no item in the subtree has the id.
	 */
	public LibItem getItemByUploadId(int id)
	{
		for(ListItem i: items)
		{
			LibItem item = (LibItem)i;
			if(item.uploadId == id)
				return item;
		}
		for(ListCat c : cats)
		{
			LibItem li = ((LibCat)c).getItemByUploadId(id);
			if(li != null)
				return li;
		}
		return null;
	}

	/**
	 * Matches by uploadId across the whole subtree, not by object identity or name.
	 */
	@Override
	public boolean checkIfItemExists(ListItem listItem)
	{	
		for(ListItem i: items)
		{
			if(((LibItem)i).uploadId == ((LibItem)listItem).uploadId)
				return true;
		}
		for(ListCat c : cats)
		{
			if(c.checkIfItemExists(listItem))
				return true;
		}
		return false;
	}

	/**
	 * Only direct subcategories are checked, with an exact, case-sensitive name match.
	 */
	@Override
	public boolean checkIfCatExists(String catName)
	{	
		for(ListCat c : cats)
		{
			if(c.name.equals(catName))
				return true;
		}
		return false;
	}
	
	public boolean checkIfAuthorExists(String author)
	{
		for(ListItem i: items)
		{
			if(((LibItem)i).author.equals(author))
				return true;
		}
		return false;
	}
	/**
	 * Returns the email of the first direct item by this author, or null if no item here has that
	 * author.
	 */
	public String getEmailFromAuthor(String author)
	{
		for(ListItem i: items)
		{
			LibItem it = ((LibItem)i);
			if(it.author.equals(author))
				return it.email;
		}
		return null;
	}
	/**
	 * Keeps arr sorted ignoring case by inserting elem before the first larger entry; an entry
	 * equal ignoring case stops the insert. Example: [apple, Cherry] plus banana inserts at index
	 * 1, while APPLE changes nothing.
	 */
	private void addToSortedArray(ArrayList<String> arr, String elem)
	{	
		int insPoint = 0;
		for(int lauf = 0; lauf < arr.size(); ++lauf)
		{
			String x = arr.get(lauf);
			if(x.compareToIgnoreCase(elem) == 0)
				return;		// already exists
			else if(x.compareToIgnoreCase(elem) > 0)
				break;
			insPoint = lauf + 1;
		}
		arr.add(insPoint, elem);
	}
	public String[] getAllLanguages()
	{	// long names of all languages used, sorted
		HashSet<String> allL = new HashSet<>();
		ArrayList<String> allLSorted = new ArrayList<>();

		for(ListItem i: items)
		{
			String[] arr = ((LibItem)i).languages.split(",");
			for(String x: arr)
			{
				if(!x.isEmpty())
				{
					// Codes are looked up in lower case, and codes with no long name are dropped.
					x = _ItemListPage.sLanguageGetLongName.get(x.toLowerCase());
					if(x != null)
						allL.add(x);
				}
			}
		}
		// The set removes exact duplicates, and addToSortedArray then also drops names that differ
		// only in case.
		for(String x: allL)
		{
			addToSortedArray(allLSorted, x);
		}

		String[] retA = new String[allLSorted.size()];
		int lauf = 0;
		for(String x: allLSorted)
			retA[lauf++] = x;
		return retA;
	}
	/**
	 * Returns the distinct authors of the direct items, sorted ignoring case.
	 */
	public String[] getAllUsers()
	{	
		HashSet<String> authors = new HashSet<>();
		ArrayList<String> authorsSorted = new ArrayList<>();

		for(ListItem i: items)
			authors.add(((LibItem)i).author);
		for(String x : authors)
			addToSortedArray(authorsSorted, x);
		
		String[] retA = new String[authorsSorted.size()];
		int lauf = 0;
		for(String x : authorsSorted)
			retA[lauf++] = x;
		return retA;
	}
	
	/**
	 * Walks the slash-separated path from this category and creates each missing level. The first
	 * segment is skipped as standing for this category, so "Root/A/B" and "/A/B" both ensure A,
	 * then B under it.
	 */
	public void recreatePathIfMissing(String path)
	{
		String[] names = path.split("/");
		ListCat currentCat = this;
		for(int i = 1; i < names.length; ++i)
		{
			ListCat up = currentCat.getCat(names[i]);
			if(up == null)
			{
				up = new LibCat(currentCat, names[i]);
				currentCat.addAscending(up);
			}
			currentCat = up;
		}
	}

	/**
	 * Rebuilds the Browse subtree from this category's direct items, discarding any existing
	 * Browse content so the call can be repeated. A fixed list of grouping categories is created
	 * first; items are then filed by language pair and by each grouping rule, and finally into ALL
	 * or the Memorion category. Items whose keywords contain Memorion are kept out of every
	 * grouping and appear only under Memorion.
	 */
	public void categorizeItems()
	{
		LibCat pbrowse = (LibCat)getCat("Browse");
		if(pbrowse != null)
		{
			pbrowse.cats.clear();
			pbrowse.items.clear();
		}
		else
		{
			pbrowse = new LibCat(this, "Browse");
			add(pbrowse);
		}
		try
		{
			String promotion = "";
			if(Settings.sTourStep == 4)
			{
				promotion = "\u25BA\u25BA";
			}
			// The order matters: index 1 is filled by the language pass, indices 2 to 8 line up
			// with catNames1 rows 0 to 6 in the loop below, and the last entry is the Memorion
			// category, prefixed with ►► during tour step 4.
			String[] catNames0 = {_SelectLibPage.ALL, "By Language", "By Keyword", "By Name", "By #Likes", "By #Downloads", "By #Cards", "By Upload Date", "By Learning Level", promotion + "Memorion"};
			String[] dlKeywords = ("Anatomy,Book,Biology,Business,Chemistry,Computer,Electronics,Entertainment,Exams," +
					"Geography,History,Languages,Law,Math,Medical,Music,Physics,Programming,Religion,Science,Signs,Sports").split(",");
			for(String name: catNames0)
				pbrowse.add(new LibCat(pbrowse, name));
			LibCat plangs = (LibCat)pbrowse.getCat(catNames0[1]);
			for(ListItem i: items)
			{	// for each repository 
				LibItem li = (LibItem)i;
				
				int flags = li.flags;
				if(li.keywords.contains("Memorion"))
					continue;	// items separately later
				
				// Appending two commas before splitting with -1 guarantees at least two fields,
				// e.g. "EN" becomes [en, , ], so langs[0] and langs[1] always exist.
				String[] langs = (li.languages + ",,").toLowerCase(Locale.US).split(",", -1);
				String[] foundlangs = {"", ""};
				int nFound = 0;
				if(!langs[0].isEmpty())
					foundlangs[nFound++] = langs[0]; 
				if(!langs[1].isEmpty())
				{
					// The second language is kept only if it differs from the first; if the first
					// is empty, the second becomes the only one, so nFound is 0, 1 or 2.
					if((nFound == 1 && !langs[0].equals(langs[1])) || nFound == 0)
						foundlangs[nFound++] = langs[1];
				}
				if(nFound > 0)
				{
					String[] langCatNames = 
							{"{" + foundlangs[0] + "} ", 
							"{" + foundlangs[1] + "} "};
					// If building the long name throws, the category keeps the bare "{code} "
					// name.
					try {
                        langCatNames[0] = "{" + foundlangs[0] + "} " + Tools.getLangLong(_ItemListPage.sLanguageGetLongName.get(foundlangs[0]));
                    } catch (Exception e) { }
                    LibCat plangs0 = (LibCat)plangs.getCat(langCatNames[0]);
					if(plangs0 == null)
					{
						plangs0 = new LibCat(this, langCatNames[0]);
						plangs.addAscending(plangs0);
					}
					// Single-language items are listed only if their keywords include Languages.
					if(nFound == 1)
					{
						if(li.keywords.contains("Languages"))
							plangs0.addSorted(li);
					}
					else
					{	// create categories for both languages, nested in both directions
                        try {
                            langCatNames[1] += Tools.getLangLong(_ItemListPage.sLanguageGetLongName.get(foundlangs[1]));
                        } catch (Exception e) { }
                        LibCat plangs1 = (LibCat)plangs0.getCat(langCatNames[1]);
						if(plangs1 == null)
						{
							plangs1 = new LibCat(plangs0, langCatNames[1]);
							plangs0.addAscending(plangs1);
						}
						// The item goes under the first language and then the second, and again
						// under the mirror path of second then first, so it can be reached from
						// either language.
						plangs1.addSorted(li);
						plangs1 = (LibCat)plangs.getCat(langCatNames[1]);
						if(plangs1 == null)
						{
							plangs1 = new LibCat(this, langCatNames[1]);
							plangs.addAscending(plangs1);
						}
						plangs0 = (LibCat)plangs1.getCat(langCatNames[0]);
						if(plangs0 == null)
						{
							plangs0 = new LibCat(plangs1, langCatNames[0]);
							plangs1.addAscending(plangs0);
						}
						plangs0.addSorted(li);
					}
				}
			}
			
			String[][] catNames1 = {
					("Anatomy,Book,Biology,Business,Chemistry,Computer,Electronics,Entertainment,Exams,Geography,"
							+ "History,Languages,Law,Math,Medical,Music,Physics,Programming,Religion,Science,Signs,Sports,<Other>").split(","),		// by keywords
					{"A - E", "F - J", "K - O", "P - T", "U - Z", "<Other>"},					// by name alphabetical
					{"\u226510 Likes", "9 Likes", "8 Likes", "7 Likes", "6 Likes", "5 Likes", "4 Likes", "3 Likes", "2 Likes", "1 Like", "No Likes"},// rating
					{"\u2265300 Downloads", "100-299 Downloads", "30-99 Downloads", "10-29 Downloads", "4-9 Downloads", "1-3 Download", "No Downloads"},	// downloads
					{"\u22653000 Cards", "1000-2999 Cards", "300-999 Cards", "100-299 Cards", "50-99 Cards", "<50 Cards"},			// cards
					{"Today", "Yesterday", "Last Week", "Last Month", "Last 3 Months", "Last Year", "Older"},											// upload date
					{"High", "Medium", "Low", "Undefined"}												// LL
			};
			int today = CardDatabase.getTodayAsDay();
			// Runs lauf from 2 to 8, skipping ALL, By Language and the final Memorion entry, which
			// are filled elsewhere.
			for(int lauf = 2; lauf < catNames0.length - 1; ++lauf)
			{
				String[] catNames = catNames1[lauf - 2];
				LibCat cat = (LibCat)pbrowse.getCat(catNames0[lauf]);
				for(String name: catNames)
					cat.add(new LibCat(cat, name));
				for(ListItem i: items)
				{	// for each repository 
					LibItem li = (LibItem)i;
					int flags = li.flags;
					if(li.keywords.contains("Memorion"))
						continue;
					String catName = "Unclassified";
					switch(lauf)
					{
					case 2:		// keywords, sorted in directly
						// Keywords are split on comma plus space, and an item is filed under every
						// known keyword it has, so it can appear in several buckets.
						String[] catNamesMulti = li.keywords.split(", ");
						boolean failed = true;
						for(String name : catNamesMulti)
                        {
                            int loc = Tools.findInStrings(dlKeywords, name);
                            if(loc >= 0)
							{
								failed = false;
								LibCat newCat = (LibCat)cat.getCat(name);
								if(newCat == null)
								{
									newCat = new LibCat(cat, name);
									cat.addAscending(newCat);
								}
								newCat.addSorted(li);
							}
                        }
						if(failed)		// no known keyword
							((LibCat)cat.getCat("<Other>")).addSorted(li);
						break;
					case 8:		// learning level
						int ll = li.learningLevel;
						// Levels 4 and above are High, 2 to 3 Medium, 1 Low, and anything lower
						// Undefined.
						if(ll >= 4)
							catName = catNames[0];
						else if(ll >= 2)
							catName = catNames[1];
						else if(ll >= 1)
							catName = catNames[2];
						else 
							catName = catNames[3];
						break;
					case 7:		// upload date
						// The age in days since the last reupload picks the bucket, e.g. 3 days is
						// Last Week and 45 days is Last 3 Months.
						int days = today - li.dateReuploaded; 
						if(days == 0)
							catName = catNames[0];
						else if(days == 1)
							catName = catNames[1];
						else if(days < 7)
							catName = catNames[2];
						else if(days < 30)
							catName = catNames[3];
						else if(days < 100)
							catName = catNames[4];
						else if(days < 365)
							catName = catNames[5];
						else
							catName = catNames[6];
						break;
					case 6:		// cards
						if(li.nCards >= 3000)
							catName = catNames[0];
						else if(li.nCards >= 1000)
							catName = catNames[1];
						else if(li.nCards >= 300)
							catName = catNames[2];
						else if(li.nCards >= 100)
							catName = catNames[3];
						else if(li.nCards >= 50)
							catName = catNames[4];
						else
							catName = catNames[5];
						break;
					case 5:		// downloads
						if(li.nDownloads >= 300)
							catName = catNames[0];
						else if(li.nDownloads >= 100)
							catName = catNames[1];
						else if(li.nDownloads >= 30)
							catName = catNames[2];
						else if(li.nDownloads >= 10)
							catName = catNames[3];
						else if(li.nDownloads >= 4)
							catName = catNames[4];
						else if(li.nDownloads >= 1)
							catName = catNames[5];
						else
							catName = catNames[6];
						break;
					case 4:		// likes
						// Index 10 is No Likes, and each like moves the item one bucket up,
						// clamped at 0 for ten or more: 3 likes gives index 7, "3 Likes", and 15
						// likes gives index 0.
						catName = catNames[Math.max(catNames.length - 1 - li.nLikes, 0)];
						break;
					case 3:		// letter name
						// Only the ASCII letters a to z are grouped; digits, symbols and other
						// letters go to <Other>.
						char l = Tools.removeFirstCurly(li.name).toLowerCase(Locale.getDefault()).charAt(0);
						switch(l)
						{
							case 'a': case 'b': case 'c': case 'd': case 'e':
								catName = "A - E";
								break;
							case 'f': case 'g': case 'h': case 'i': case 'j':
								catName = "F - J";
								break;
							case 'k': case 'l': case 'm': case 'n': case 'o':
								catName = "K - O";
								break;
							case 'p': case 'q': case 'r': case 's': case 't':
								catName = "P - T";
								break;
							case 'u': case 'v': case 'w': case 'x': case 'y': case 'z':
								catName = "U - Z";
								break;
							default:
								catName = "<Other>";
						}
						break;
					}
					if(lauf != 2)
					{
						// The bucket is created on demand if its name is not in the table.
						LibCat newCat = (LibCat)cat.getCat(catName);
						if(newCat == null)
						{
							newCat = new LibCat(cat, catName);
							cat.add(newCat);
						}
						newCat.addSorted(li);
					}
				}
				try
				{
					// Walking backwards keeps the remaining indices valid while removing.
					for(int i = cat.cats.size() - 1; i >= 0; --i)
					{	// remove empty categories
						if(cat.cats.get(i).cats.size() + cat.cats.get(i).items.size() == 0)
							cat.cats.remove(i);
					}
				}
				catch(Exception e)
				{
					Tools.handleException(e);
				}
			}
			LibCat all = (LibCat)pbrowse.getCat(_SelectLibPage.ALL);
			LibCat memorion = (LibCat)pbrowse.getCat(catNames0[catNames0.length - 1]);
			// Only ALL and Memorion are marked with hasBg here.
			all.hasBg = true;
			memorion.hasBg = true;
			for(ListItem i: items)
			{
				LibItem li = (LibItem)i;
				int flags = li.flags;
				if(li.keywords.contains("Memorion"))
				{
					// During tour step 4, the item named "{En} Glossary" is flagged as the tour
					// item.
					if(Settings.sTourStep == 4 && li.name.equals("{En} Glossary"))
						li.isTourItem = true;
					memorion.addSorted(li);
				}
				else
					all.addSorted(li);
			}
		}
		catch(ConcurrentModificationException e)
		{
			Tools.handleException(e);
		}
	}
	
	/**
	 * Rebuilds the Subscriptions subtree: My Downloads and My Uploads first, then one category per
	 * non-empty subscribed author. Each direct item goes to its author's category when that author
	 * is subscribed. Independently, it goes to My Uploads if this user wrote it, or else to My
	 * Downloads when dlNodes has its id.
	 */
	public void subscribeItems(String[]subscribeTo, HashMap<Integer, CardNode> dlNodes)
	{
		try
		{
			LibCat pCat = (LibCat)getCat("Subscriptions");
			if(pCat != null)
			{
				pCat.cats.clear();
				pCat.items.clear();
			}
			else
			{
				pCat = new LibCat(this, "Subscriptions");
				add(pCat);
			}
			LibCat cDownloads = new LibCat(pCat, MY_DOWNLOADS);
			LibCat cUploads = new LibCat(pCat, MY_UPLOADS);
			pCat.add(cDownloads);
			pCat.add(cUploads);
			for(String s: subscribeTo)
			{
				if(!s.isEmpty())
					pCat.add(new LibCat(this, s));
			}

			String[] sel = Settings.getRecommendations(false);
			for(ListItem i: items)
			{
				LibItem li = (LibItem)i;
				if(Tools.findInStrings(subscribeTo, li.author) >= 0)
				{
					LibCat c = (LibCat)pCat.getCat(li.author);
					if(c == null)
					{
						c = new LibCat(this, li.author);
						pCat.add(c);
					}
					c.addSorted(li);
				}
				if(li.thisUserIsAuthor)
				{
					cUploads.addSorted(li);
					// An own upload with at least 5 downloads is added to the recommendations as
					// "Lib_" plus its id, e.g. "Lib_42"; checking against the list read at the
					// start keeps it from being added again on later calls.
					if(li.nDownloads >= 5 && Tools.findInStrings(sel, "Lib_" + li.uploadId) < 0)
						Settings.setRecommendations(Settings.sRecommendations + "\nLib_" + li.uploadId);
				}
				else if(dlNodes.get(li.uploadId) != null)
					cDownloads.addSorted(li);
			}
		}
		catch(ConcurrentModificationException e)
		{
			Tools.handleException(e);
		}
	}
	
	/**
	 * Rebuilds the Search category with the direct items that pass the media and language filters
	 * and whose name, description or keywords contain a word starting with expr; an empty expr
	 * leaves Search empty. The pattern is returned even when the search is canceled.
	 */
	public Pattern searchItems(String expr, String language, boolean noImages, boolean noSound, boolean noMovies)
	{
		// Pattern.quote makes the expression match literally. \b requires the match to start at a word
		// boundary, so "cat" finds "Cats" but not "scat".
		Pattern pat = Pattern.compile("\\b" + Pattern.quote(expr), Pattern.CASE_INSENSITIVE);
		LibCat pSearch = (LibCat)getCat("Search");
		if(pSearch != null)
		{
			pSearch.items.clear();
			pSearch.cats.clear();
		}
		else
		{
			pSearch = new LibCat(this, "Search");
			add(pSearch);
		}
		try
		{
			// The language name is turned into its short code, which is then matched as a
			// substring of the item's language list.
			if(!language.isEmpty())
				language = Tools.getLangShort(language);
			if(!expr.isEmpty())
			{
				for(ListItem i: items)
				{
					LibItem li = (LibItem)i;
					// Each flag, when set, requires at least one item of that media type; unset
					// flags do not filter.
					if(	(!noImages	|| li.nTotalImages != 0	)		&&
						(!noSound	|| li.nTotalAudios != 0	)		&&
						(!noMovies	|| li.nTotalVideos != 0	)		&&
						(language.isEmpty() || li.languages.contains(language)))
					{
						if(pat.matcher(new StringBuilder(li.name).append(" ").append(li.description).append(" ").
								append(li.keywords).toString()).find())
							pSearch.addSorted(li);
					}
					if(sSearchIsCanceled)
						return pat;
				}
			}
		}
		catch(ConcurrentModificationException e)
		{
			Tools.handleException(e);
		}
		return pat;
	}
	
	/**
	 * Files each direct item into every problem category it meets, so one item can appear in
	 * several.
	 */
	public void searchBadItems()
	{
		String[] catNames = new String[]{"Too Large", "Banned Authors", "Too few downloads", "Rating too low", "Missing Email"};
		LibCat pSearch = (LibCat)getCat("Search");
		if(pSearch != null)
		{
			pSearch.items.clear();
			pSearch.cats.clear();
		}
		else
		{
			pSearch = new LibCat(this, "Search");
			add(pSearch);
		}
		LibCat[] catArr = new LibCat[catNames.length];
		for(int lauf = 0; lauf < catArr.length; ++lauf)
		{
			catArr[lauf] = new LibCat(pSearch, catNames[lauf]);
			pSearch.add(catArr[lauf]);
		}
		for(ListItem li : items)
		{
			LibItem it = (LibItem)li;
			// A combined file and cache size above 50000 counts as too large.
			if(it.fileSize + it.fileSizeCache > 50000)
				catArr[0].add(it);
			String[] bannedAuthors = "Banned".split(",");
			if(Tools.findInStrings(bannedAuthors, it.author) >= 0)
				catArr[1].add(it);
			// More than 180 days since the last download counts as too few downloads.
			if(CardDatabase.getTodayAsDay() - it.dateLastDownloaded > 180)
				catArr[2].add(it);
			// Only items with more than two likes and more dislikes than likes count, e.g. 3 likes
			// and 4 dislikes; 2 likes and 5 dislikes do not.
			if(it.nDislikes > it.nLikes && it.nLikes > 2)
				catArr[3].add(it);
			if(it.email.isEmpty())
				catArr[4].add(it);
			
			if(sSearchIsCanceled)
				return;
		}
	}
	
	/**
	 * Builds Search with Upload, Download and Rating categories from a change log in the same
	 * checked line format as appendItemsFromString, reading from the last line back. Only lines
	 * with a valid check character and a known id count.
	 */
	public void getLatestItems(String str)
	{
		String[] catNames = new String[]{"Upload", "Download", "Rating"};
		LibCat pSearch = (LibCat)getCat("Search");
		if(pSearch != null)
		{
			pSearch.items.clear();
			pSearch.cats.clear();
		}
		else
		{
			pSearch = new LibCat(this, "Search");
			add(pSearch);
		}
		LibCat[] catArr = new LibCat[catNames.length];
		for(int lauf = 0; lauf < catArr.length; ++lauf)
		{
			catArr[lauf] = new LibCat(pSearch, catNames[lauf]);
			pSearch.add(catArr[lauf]);
		}
		String[] lines = str.split("\n");
		LibItem li;
		LibItem.sVersionOK = true;
		int uploads = 0, downloads = 0, ratings = 0;
		for(int count = lines.length - 1; count >= 0; --count)
		{	// newest entries first, at most 9 per category
			String s = lines[count];
			if(!s.isEmpty())
			{
				try
				{
					li = new LibItem(this);
					String[] parts = s.split("\t");
					int crcLod = s.lastIndexOf("\t");
					if(crcLod >= 0)
					{
						char crc = Tools.checkCode(s.substring(0, crcLod));
					
						if(s.charAt(s.length()-1) == crc)
						{
							int id = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0]);
							LibItem con = mHashItems.get(id);
							if(con != null)
							{
								switch(parts[1].charAt(0))
								{
								// 'f' and 't' count as uploads, 'd' as downloads, and the four
								// rating codes as ratings; other codes are ignored.
								case 'f':
								case 't':
									// The counter rises for every matching line, so only the first
									// nine per category from the end of the log are added; the
									// same item can appear more than once.
									if(++uploads < 10)
										catArr[0].add(con);
									break;
								case 'd':
									if(++downloads < 10)
										catArr[1].add(con);
									break;
								case 'D':
								case 'L':
								case 'K':
								case 'k':
									if(++ratings < 10)
										catArr[2].add(con);
									break;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					Tools.handleException(e);
				}
			}
		}
	}


}
