/*
 * Holds the metadata of one online-library entry, turns it into list and preview text for the UI,
 * and saves and loads it as a tab-separated string. An item gets its values from a local stack
 * (the CardNode constructor), from a save string (analyseSavedString), or from newer downloaded
 * metadata (updateFrom). generateSaveString(boolean) and analyseSavedString must keep the same
 * field order; the reader follows the version number stored in each string. After loading,
 * deriveNumbers fills the totals that genListExtra and the genPreview… methods read. The static
 * sSearchPattern and sVersionOK are shared by all instances.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibItem extends ListItem {
	private static final String TAG = "ListItem";
	/**
	 * Highest format that analyseSavedString understands; a new saved field needs this raised and
	 * a matching case added at the top of its switch.
	 */
	final int VERSION = 7;			// save string format version

	final int UPDATE_READY_OFFSET = 100000;

	public static final int FLAG_SHOW_ONLY_TO_SUBSCRIBERS	= 0;
	public static final int FLAG_ALLOW_LIBRARY_EMAILS		= 1;
	public static final int FLAG_KEEP_AUTO_COMMIT			= 2;

	/**
	 * Static and shared by every item; it is set to false on a newer format and is not set back to
	 * true anywhere in this class.
	 */
	public static boolean sVersionOK = true;	// false once a save string of a newer format was found
	
	public int uploadId; 			// stack id on the web-library, 0 if not uploaded

	
	public long stackId = -1;		// corresponding local stackId (if exists, otherwise -1)
	
	/**
	 * Set only by analyseSavedString, from the integer part of the third save-string field.
	 */
	public int dateEntry = 0;		// when user has added this item
	public String description = "";
	public String languages = ""; 	// language codes separated by ','
	/**
	 * Stays null until genListText first builds it from languages; genPreviewGeneral reads it and
	 * treats null as one language.
	 */
	public String languagesNonRepeating = null;	// intermediate lang code list
	public String keywords = ""; 	// several keywords separated by ','
	public int learningLevel = 0; 	// int: 0 for no level
	public String author = "";
	public String email = ""; 		// e-mail of author (encrypted in the save string)
	/**
	 * Bit 1 is FLAG_SHOW_ONLY_TO_SUBSCRIBERS, bit 2 FLAG_ALLOW_LIBRARY_EMAILS and bit 4
	 * FLAG_KEEP_AUTO_COMMIT, as packed by setFlags.
	 */
	public int flags = 0; 		// bit set of the FLAG_ options
    public String source = ""; 		// Link to source

	public int nDownloads = 0;		// number of downloads
	public int nUpdates = 0;		// number of updates
	public int nLikes = 0;			// number of upvotes
	public int nDislikes = 0;		// number of downvotes

	public int fileSize = 0; 		// size in bytes (when uploaded / refreshed)
	public int fileSizeCache = 0; 	// alternative size (from cached items), 0 if no cache

	public int nCards = 0;

	public int nStacks = 0;			// number of stacks
	
	public int nLocalImages = 0; 	// embedded images
	public int nLocalAudios = 0; 	// embedded audio
	public int nLocalVideos = 0; 	// embedded video
	public int nWebImages = 0; 		// web images
	public int nWebAudios = 0; 		// web audio
	public int nWebVideos = 0; 		// web video

	public int nCachedAudios = 0; 	// "headers" of respective cached files
	public int nCachedVideos = 0; 	// "headers" of respective cached files

	public int uploadVersion = 0;
	
	/**
	 * The totals from here to nCachedImages are filled by deriveNumbers and are not part of the
	 * save string.
	 */
	public int nTotalImages = 0; 	// embedded and web images
	public int nTotalAudios = 0; 	// embedded and web audio
	public int nTotalVideos = 0; 	// embedded and web video
	public int nWebLinks = 0; 		// nWebImages + nWebAudios + nWebVideos -> sum of web media
	
	public int nCachedImages = 0; 	// "headers" of respective cached files

	public int dateUploaded = 0; 	// int
	public int dateReuploaded = 0; 	// int
	public int dateLastDownloaded = 0; 	// int, not saved in the short save string
	public boolean isPublic = true;

	public int hasFamilyStacks = 0;		// value has no meaning
	
	/**
	 * Saved and loaded from format 4 on; nothing else in this class reads it.
	 */
	public int genChangeMarks = 4;		// 1 primary, 2 secondary, 4 tertiary change in genealogy, default 4 was not set

	public boolean thisUserIsAuthor = false; 	// flag indicating whether the user has uploaded this item at some point
	
	public boolean canUpdate = false; 	// for uploaded showing items: user has obsolete version downloaded or downloadable
	public boolean canReupload = false; // for owned items only: there are new changes in the user's version that can be reuploaded
	public boolean isDownloaded = false; // was downloaded to "Stacks"
	
	/**
	 * Also used as an index into RATING_TEXTS, so it must stay within 0 to 2.
	 */
	public int rating = 0;				// 0 - neutral, 1 - dislike, 2 - like
	public int nCache = 0; 			// number of audio, video and image links cached

	public boolean isTourItem = false; 	// special tour item
	
	// ______________________________________________________________________________________________
	
	public LibItem(ListCat listCat) {
		super(listCat);
	}
	
	// creation from name, description and author
	public LibItem(ListCat listCat, String name, String description, String user) {
		super(listCat);
		this.name = name;
		this.description = description;
		this.author = user;
	}
	
	// creation from a stack (when adding it to the online library)
	public LibItem(ListCat listCat, CardNode sn) {
		super(listCat);
		
		this.name = sn.getName();
		this.uploadId = sn.getUploadId();
		this.stackId = sn.getStackId();

		this.description = sn.getDescription();

		this.languages = "";
		// Builds a list with a leading comma and chops it off below, e.g. only languages 1 and 2
		// set gives ",a,b" and then "a,b". Language 2 is skipped when it equals language 1, and
		// language 3 when it equals language 2.
		if (sn.getLanguage1().length() > 0) languages += "," + Tools.getLangShort(sn.getLanguage1());
		if (sn.getLanguage2().length() > 0 && !sn.getLanguage1().equals(sn.getLanguage2())) languages += "," + Tools.getLangShort(sn.getLanguage2());
		if (sn.getLanguage3().length() > 0 && !sn.getLanguage3().equals(sn.getLanguage2())) languages += "," + Tools.getLangShort(sn.getLanguage3());
		if (languages.length() > 0) languages = languages.substring(1);				// chop the leading ','
		this.keywords = sn.getKeywords();
		this.learningLevel = sn.getCombinedLL(null);
		this.author = Settings.sAuthor;
		this.email = Settings.sUserEmail;
		this.flags = 0;
		this.source = sn.getSource();
		// these values are filled when ITEM IS DOWNLOADED or REFRESHED FROM SERVER
		this.nDownloads = 0;
		this.nUpdates = 0;
		this.nLikes = 0;
		this.nDislikes = 0;
		this.nCards = sn.getnTotal(null);
		this.nStacks = sn.getnSubNodes();
		this.nLocalImages = 0;
		this.nLocalAudios = 0;
		this.nLocalVideos = 0;
		this.nWebImages = 0;
		this.nWebAudios = 0;
		this.nWebVideos = 0;
		this.nWebLinks = 0;
		this.nTotalImages = 0;
		this.nTotalAudios = 0;
		this.nTotalVideos = 0;
		this.nCachedImages = 0;
		this.nCachedAudios = 0;
		this.nCachedVideos = 0;
		this.uploadVersion = sn.getVersionLibrary();
		// dates for client-side update need to be initialised
		this.dateUploaded = CardDatabase.getTodayAsDay();
		this.dateReuploaded = CardDatabase.getTodayAsDay();
		this.dateLastDownloaded = 0;
		this.isPublic = true;
		this.hasFamilyStacks = 0;	// no info at that point
	}
	
	// set the internal integer variable from the flags (checkbox values)
	public int setFlags(boolean[] boArray) {
		// Packs the first three checkbox values into bits 1, 2 and 4; e.g. {true, false, true}
		// gives 5. The array needs at least three entries.
		this.flags = (boArray[0] ? 1 : 0) + (boArray[1] ? 2 : 0) + (boArray[2] ? 4 : 0);
		return flags;
	}

	// returns the flags (checkbox values) from internal integer variable
	public boolean[] getFlags() {
		return new boolean[] { (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0 };
	}
	
	/**
	 * Indexes 0 to 2 match the FLAG_ constants; any other index returns false.
	 */
	public boolean getFlag(int flagIndex) {
		switch (flagIndex) {
		case 0:
			return (flags & 1) != 0;
		case 1:
			return (flags & 2) != 0;
		case 2:
			return (flags & 4) != 0;
		}
		return false;
	}

	// when updating an obsolete downloaded item, numbers are updated from the metadata that was downloaded
	public void updateFrom(LibItem tmpItem) {
		// Copies only version, upload date, visibility and cache size; counts and texts keep their
		// current values.
		this.uploadVersion = tmpItem.uploadVersion;
		this.dateUploaded = tmpItem.dateUploaded;
		// A zero cache size from the server does not overwrite a known one.
		if (tmpItem.fileSizeCache > 0) this.fileSizeCache = tmpItem.fileSizeCache;
		this.isPublic = tmpItem.isPublic;
	}

	public void updateTo(CardNode sn) {
		sn.setVersionLibrary(this.uploadVersion);
	}
	
	// <><><> Helpful functions for web space <><><> ----------------------------------------------
	
	// this shows the additional information shown to a library item, all its descriptive data
	@Override
	public CharSequence getPreview()
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		// Plain text without spans; the dates are printed as their raw day numbers.
		ssb.append(description).append("\nKeyWords: ").append(keywords).append("\nby: ").append(author);
		
		ssb.append("\nUploaded: ").append(Integer.toString(dateUploaded));
		ssb.append("\nLanguages: ").append(languages);
		
		ssb.append("\nnStacks: ").append(Integer.toString(nStacks));
		ssb.append("\nnCards: ").append(Integer.toString(nCards));
		
		int nWebEmbedded = nLocalImages + nLocalAudios + nLocalVideos + nCachedImages  + nCachedAudios + nCachedVideos;
		ssb.append("\nnEmbed. Media: ").append(Integer.toString(nWebEmbedded));
		
		ssb.append("\nnWeblinks: ").append(Integer.toString(nWebLinks));
		
		ssb.append("\nnDownloads: ").append(Integer.toString(nDownloads));
		ssb.append("\nnUpdates: ").append(Integer.toString(nUpdates));
		ssb.append("\nLikes: ").append(Integer.toString(nLikes));
		ssb.append("\nDislikes: ").append(Integer.toString(nDislikes));
	
		ssb.append("\nnVersion: ").append(Integer.toString(uploadVersion));

		ssb.append("\nisPublic: ").append(Boolean.toString(isPublic));
		
		return ssb;
	}

	// ___________________________________________________________________SAVING & LOADING STUFF___________________________________________________________________________-

	@Override
	public String generateSaveString() {
		return "0\twrong function without update"; // must never be called
	}
	
	// short save string leaves out the download, rating and last download numbers
	public String generateSaveString(boolean shortString) {
		// Field order here must match analyseSavedString exactly: id, short flag, timestamp,
		// format version, name, then the fields added from version 6 down to 2, then the version 1
		// fields.
		StringBuilder sb = new StringBuilder(Integer.toString(uploadId));
		// Written as "true" or "false" and read back with Boolean.parseBoolean, which tells the
		// reader whether the four optional fields are there.
		sb.append("\t").append(shortString);
		sb.append("\t").append(CardDatabase.getTodayAsDay() + CardDatabase.getTime());
		sb.append("\t").append(Integer.toString(VERSION));
		sb.append("\t").append(name);
		sb.append("\t").append(nUpdates);			// added in version 6
		sb.append("\t").append(stackId);			// added in version 5
		sb.append("\t").append(genChangeMarks);			// added in version 4
		sb.append("\t").append(hasFamilyStacks);	// saved but without meaning
		sb.append("\t").append(learningLevel);
		// Tabs are the field separator, so they become spaces, and newlines become "[reT}" so the
		// description stays on one line; loading turns "[reT}" back into newlines.
		sb.append("\t").append(description.replace("\t"," ").replace("\n", "[reT}"));
		sb.append("\t").append(languages);	// all language codes
		// Newlines in keywords become commas, so the "[reT}" replacement on load does not restore
		// them.
		sb.append("\t").append(keywords.replace("\t"," ").replace("\n", ","));
		sb.append("\t").append(author);
		// Tools.crypt is applied on both save and load.
		sb.append("\t").append(Tools.crypt(email));
		sb.append("\t").append(flags);
		sb.append("\t").append(source);
		// The short form leaves out nDownloads, nLikes, nDislikes and, further below,
		// dateLastDownloaded.
		if (!shortString) {
			sb.append("\t").append(nDownloads);
			sb.append("\t").append(nLikes);
			sb.append("\t").append(nDislikes);
		}
		sb.append("\t").append(fileSize);
		sb.append("\t").append(fileSizeCache);
		sb.append("\t").append(nCards);
		sb.append("\t").append(nStacks);
		sb.append("\t").append(nLocalImages);
		sb.append("\t").append(nLocalAudios);
		sb.append("\t").append(nLocalVideos);
		sb.append("\t").append(nWebImages);
		sb.append("\t").append(nWebAudios);
		sb.append("\t").append(nWebVideos);
		sb.append("\t").append(nCachedImages);
		sb.append("\t").append(nCachedAudios);
		sb.append("\t").append(nCachedVideos);
		sb.append("\t").append(uploadVersion);
		sb.append("\t").append(dateUploaded);
		sb.append("\t").append(dateReuploaded);
		if (!shortString) {
			sb.append("\t").append(dateLastDownloaded);
		}
		sb.append("\t").append(isPublic?1:0);

		return sb.toString();	
	}

	@Override
	public boolean analyseSavedString(String str) 
	{
		try {
			// Limit -1 keeps trailing empty fields, so an empty text field still takes its place
			// and the later indexes do not shift.
			String[] fields = str.split("\t",-1);
			int n = 0, fi = 0;
			double dateDouble;
			boolean isShort;
			// The id, short flag, timestamp, format and name come first in every format; name is
			// set even when the version check below rejects the string.
			uploadId = Integer.parseInt(fields[fi++]);
			isShort = Boolean.parseBoolean(fields[fi++]);
			dateDouble = Double.parseDouble(fields[fi++]);
			dateEntry = (int) dateDouble;
			n = Integer.parseInt(fields[fi++]);
			name = fields[fi++];
			
			// A string from a newer format is refused before any version-specific field is parsed.
			if (n > VERSION) {
				sVersionOK = false;		// saved by a newer format than this app supports
				return false;
			}
			
			// The cases fall through on purpose: a string of format n reads every field added in n
			// and below, from newest to oldest, just as generateSaveString writes them. A format
			// below 1 matches no case and returns true with only the header fields set.
			switch (n) {
				case 7:
				case 6:
					nUpdates = Integer.parseInt(fields[fi++]);			// added in version 6
				case 5:
					stackId = Long.parseLong(fields[fi++]);			// added in version 5
				case 4:
					genChangeMarks = Integer.parseInt(fields[fi++]);			// added in version 4
				case 3:
					hasFamilyStacks = Integer.parseInt(fields[fi++]);
				case 2:
					int intLevel = Integer.parseInt(fields[fi++]);
					// Before format 7 the level was a plain number from 1 to 7; the table turns it
					// into the bit set read by getLowestLearningLevelId and
					// getHighestLearningLevelId. E.g. old level 3 becomes 9 (bits 1 and 8), shown
					// from ic_level_1_small to ic_level_2_small. Level 0 and format 7 values are
					// kept as they are.
					if (n < 7 && intLevel > 0 && intLevel < 8) {
						int level2 = intLevel;
						int[] levelsV6to7 = new int[] {0, 1, 8, 9, 64, 65, 72, 73, 512};
						learningLevel = levelsV6to7[level2];
					} else {
						learningLevel = intLevel;
					}
				case 1:
					description = fields[fi++].replace("[reT}", "\n");
					languages = fields[fi++];
					keywords = fields[fi++].replace("[reT}", "\n");
					author = fields[fi++];
					email = Tools.crypt(fields[fi++]);
					flags = Integer.parseInt(fields[fi++]);
					source = fields[fi++];
					if (!isShort) {
						nDownloads = Integer.parseInt(fields[fi++]);
						nLikes = Integer.parseInt(fields[fi++]);
						nDislikes = Integer.parseInt(fields[fi++]);
					}
					fileSize = Integer.parseInt(fields[fi++]);
					fileSizeCache = Integer.parseInt(fields[fi++]);
					nCards = Integer.parseInt(fields[fi++]);
					nStacks = Integer.parseInt(fields[fi++]);
					nLocalImages = Integer.parseInt(fields[fi++]);
					nLocalAudios = Integer.parseInt(fields[fi++]);
					nLocalVideos = Integer.parseInt(fields[fi++]);
					nWebImages = Integer.parseInt(fields[fi++]);
					nWebAudios = Integer.parseInt(fields[fi++]);
					nWebVideos = Integer.parseInt(fields[fi++]);
					nCachedImages = Integer.parseInt(fields[fi++]);
					nCachedAudios = Integer.parseInt(fields[fi++]);
					nCachedVideos = Integer.parseInt(fields[fi++]);
					uploadVersion = Integer.parseInt(fields[fi++]);
					dateUploaded = Integer.parseInt(fields[fi++]);
					dateReuploaded = Integer.parseInt(fields[fi++]);
					// Totals are computed before the last fields are read, so they are set even if
					// parsing fails later on.
					deriveNumbers();			// nTotal... and nWebLinks
					if (!isShort) {
						// Read only for long strings, in the same place generateSaveString writes
						// it.
						dateLastDownloaded = Integer.parseInt(fields[fi++]);
					}
					isPublic = fields[fi++].equals("1");
			}
		} catch(Exception ex) {
			// A missing field (index out of range) or a bad number ends up here; fields assigned
			// before the error keep their new values, and the raw string is logged URL-encoded.
			try {
				Tools.logProg("string: " + URLEncoder.encode(str, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Tools.handleException(e);
			}
			Tools.handleException(ex);
			return false;
		}
		return true;	
	}

	/**
	 * Must run whenever the per-type media counts change, because the list and preview text read
	 * only the totals.
	 */
	public void deriveNumbers() {
		nTotalImages = nLocalImages + nWebImages;
		nTotalAudios = nLocalAudios + nWebAudios;
		nTotalVideos = nLocalVideos + nWebVideos;
		nWebLinks = nWebImages + nWebAudios + nWebVideos;
		nCache = nCachedImages + nCachedAudios + nCachedVideos;
	}

	// *************************************************************************** UI STUFF ***************************************************************************

	private final String CODE = "F162DE3938528DD078A9";
	/**
	 * Indexed by rating: 0 adds nothing, 1 the dislike icon token and 2 the like icon token.
	 */
	private final String RATING_TEXTS[] = {"", "[[R.ic_dislike_med]] ", "[[R.ic_like_med]] "};
	/**
	 * Collapsed limits; getShortenedDescription multiplies both by 3 for a selected item.
	 */
	private final int MAX_LIST_DESCRIPTION_LENGTH = 167;
	private final int MAX_LIST_DESCRIPTION_NEWLINES = 2;
	/**
	 * Static and shared by all items; when not null, genListText highlights its matches in every
	 * list text.
	 */
	public static Pattern sSearchPattern = null;
	
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	// removes repetitions in a 'languages' list in single occurrence code format (e.g. en,ja,en,en,de,en => en,ja,de)
	private String removeRedundancyFromLanguages() {
		// Keeps the first occurrence of each code in order and skips empty entries, so an empty or
		// all-comma list gives "". Each entry is compared with every earlier one.
		String[] arrLang = languages.split(",");
		StringBuilder sbLangNonRepeating = new StringBuilder();
		
		for (int i=0; i<arrLang.length; i++) {
			if (!arrLang[i].isEmpty()) {
				boolean matchFound = false;
				for (int j=0; j<i; j++) {
					if (arrLang[j].equals(arrLang[i])) {
						matchFound = true; break;
					}
				} 
				if (!matchFound) {
					sbLangNonRepeating.append(",").append(arrLang[i]);
				}
			}
		}
		
		String languagesNonRepeating = "";
		if (sbLangNonRepeating.length() > 0) languagesNonRepeating = sbLangNonRepeating.toString().substring(1);
		
		return languagesNonRepeating;
	}

	/**
	 * The result ends in "..." only when it was cut; genPreviewGeneral checks that ending, so a
	 * description that already ends in "..." counts as cut too.
	 */
	private String getShortenedDescription() {
		int factor = 1;
		if (isSelected) {	// enlarged view
			factor = 3;
		}

		// Double newlines are collapsed only in the collapsed view, so blank lines do not use up
		// the newline limit there.
		String tmpDescription = isSelected ? description : description.replace("\n\n", "\n");

		int nNewlines = Tools.countOccurrences(tmpDescription, "\n");
		// Cuts before the limit-th newline. E.g. collapsed "a\nb\nc\nd" has 3 newlines, more than
		// 2; the loop finds the second newline at index 3, giving "a\nb...".
		if (nNewlines > MAX_LIST_DESCRIPTION_NEWLINES * factor)  {
			int posSelfdefined = -1;
			for (int n=0; n<MAX_LIST_DESCRIPTION_NEWLINES*factor; n++) {
				posSelfdefined = tmpDescription.indexOf('\n', posSelfdefined + 1);
			}

			tmpDescription = tmpDescription.substring(0, posSelfdefined) + "...";
		}

		// Then caps the length: 167 characters collapsed, 501 selected, plus "...".
		if (tmpDescription.length() > MAX_LIST_DESCRIPTION_LENGTH * factor) {
			tmpDescription = tmpDescription.substring(0, MAX_LIST_DESCRIPTION_LENGTH * factor) + "...";
		}
		
		return tmpDescription;
	}
	
	@Override
	public CharSequence genListText(Context cxt) {
		try {
			StringBuilder sbText = new StringBuilder();
			
			if (isTourItem) sbText.append("[[R.ic_further_right]]");
			
		    // Only one status icon is shown, in this order of priority: update, downloaded,
		    // reupload, own upload. The [[R.…]] tokens stay in the text and are handed to
		    // Tools.addIconsCurly at the end.
		    if (canUpdate) sbText.append("[[R.ic_update_med]] ");
		    else if (isDownloaded) sbText.append("[[R.ic_download_med]] ");
		    else if (canReupload) sbText.append("[[R.ic_reupload_med]] ");
		    else if (thisUserIsAuthor) sbText.append("[[R.ic_upload_med]] ");

		    sbText.append("<big><b>").append(name).append("</b></big><br>");
	
			String text;
			text = getShortenedDescription();
			text = text.replace("\n", "<br>");

			sbText.append(RATING_TEXTS[rating]).append("<small>").append(text).append("</small><br>");
			sbText.append("Author: <i><b>").append(author).append("</b></i>");
			
			if (!keywords.equals("")) sbText.append("<br><small>").append("Keywords: <b>").append(keywords).append("</b></small>");
			if (!languages.equals("")) {
				// Computed once and kept in the field, so later calls and genPreviewGeneral reuse
				// it.
				if (languagesNonRepeating==null) languagesNonRepeating = removeRedundancyFromLanguages(); 
				sbText.append("<br><small>").append("Languages: {").append(languagesNonRepeating.replace(",", "}, {")).append("}</small>");
			}
			
			text = sbText.toString();
			
			if (sSearchPattern!=null) {
				// Searching for matches to the pattern
				Matcher matcher = sSearchPattern.matcher(text);
	
				// Creating a StringBuffer to store the result
				StringBuffer sb = new StringBuffer();
	
				// Searching the string
				while (matcher.find()) {
					// Matches that contain '<' or '>', or that start after a '<' with no closing
					// '>' yet, would break the HTML, so they are left as they are.
					String found = matcher.group();
					// matches that touch or lie inside markup tags are left as they are
					if (found.indexOf('<') >= 0 || found.indexOf('>') >= 0
							|| text.lastIndexOf('<', matcher.start()) > text.lastIndexOf('>', matcher.start())) continue;
					// quoteReplacement keeps '$' and '\' in the matched text from being read as
					// group references.
					matcher.appendReplacement(sb, Matcher.quoteReplacement("<span style=\"color:black; background-color:yellow\">" + found + "</span>")); // Modify matched text
				}
	
				matcher.appendTail(sb); // Append the remaining text
				text = sb.toString();
			}
	
		    SpannableStringBuilder spanSb = new SpannableStringBuilder(Html.fromHtml(text));
		    
		    // Html.fromHtml turns the <br> after the title into the first '\n'. With a rating, the
		    // next newline is used instead, so the span split moves one line further.
		    int firstNewLine = spanSb.toString().indexOf('\n');
		    if (rating > 0) firstNewLine = spanSb.toString().indexOf('\n', 1+firstNewLine);	// 1+: ignore rating image

		    // A hanging indent: the first range has no first-line indent and the rest is indented
		    // by densityDpi/6 pixels, e.g. 80 px at 480 dpi. With no newline, no margin spans are
		    // set.
		    if (firstNewLine >= 0) {
		    	spanSb.setSpan(new LeadingMarginSpan.Standard(0, Tools.sDm.densityDpi / 6), 0, firstNewLine, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	spanSb.setSpan(new LeadingMarginSpan.Standard(Tools.sDm.densityDpi / 6), firstNewLine, spanSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }

			return Tools.enrichText(cxt, Tools.addIconsCurly(cxt, spanSb, 0), false);
		} catch (Exception ex) {
	        Tools.logProg("name: " + name + ", uploadId: " + uploadId);
			Tools.handleException(ex);
			// In case built-in exception occurs, show item
			return Html.fromHtml(name + "<br><small>" + "Item details cannot be shown" + "</small>");
		}
	}
	
	/**
	 * Ten full-block characters; the popularity bar takes one per rating, up to ten.
	 */
	private final String BAR = "\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588";
	
	// extra text: numbers of stacks, cards, media files, popularity, downloads and file size
	@Override
	public CharSequence genListExtra(Context cxt) {
		// Builds a narrow column, one line per part: stacks and levels, cards, media, popularity
		// bar, downloads, then file size above 10 MiB; parts with zero counts are left out.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		// FIRST PART: number of stacks, cards, media files
		
		// first part: number of stacks and learning levels ------- --------------- --------------- --------------- 
		if (nStacks > 0) {
			sb.append(String.valueOf(nStacks)).append(" ");
			sb.setSpan(new ImageSpan(cxt, R.drawable.ic_stack_small), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// Counts are not negative, so the product is positive only when both are set.
		if (nStacks * learningLevel > 0) sb.append(",");
		
		if (learningLevel > 0) {
			// The three characters " - " carry the level icons: with two different icons they
			// replace the two spaces and keep the dash between them; with one icon it covers all
			// three characters.
			sb.append(" - ");
			int learningLevelIdLower = getLowestLearningLevelId(learningLevel, true);
			int learningLevelIdHigher = getHighestLearningLevelId(learningLevel, true);
			if (learningLevelIdLower != learningLevelIdHigher) {
				sb.setSpan(new ImageSpan(cxt, learningLevelIdLower), sb.length()-3, sb.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new ImageSpan(cxt, learningLevelIdHigher), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
			} else {
				sb.setSpan(new ImageSpan(cxt, learningLevelIdLower), sb.length()-3, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
			}
		}
		
		if (nStacks > 0 || learningLevel > 0) sb.append("\n");		

		// add number of cards ------- --------------- --------------- --------------- 

		sb.append(String.valueOf(nCards)).append(" ");
		sb.setSpan(new ImageSpan(cxt, R.drawable.ic_card_small), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// media files embedded and web as small icons ------- --------------- --------------- --------------- 
		
		int nMediaFiles = nTotalImages + nTotalAudios + nTotalVideos;
		if (nMediaFiles > 0) {
			sb.append("\n");	
			
			String separator = ",";
			// When any count has three or more digits, each media type goes on its own line
			// instead of after a comma.
			if (nTotalImages > 99 || nTotalAudios > 99 || nTotalVideos > 99) separator = "\n";
			
			int posGrey = sb.length();
			if (nTotalImages > 0) {
				sb.append(String.valueOf(nTotalImages)).append(genIcon(cxt, R.drawable.ic_image_small));
				// Since counts are not negative, this adds the separator when audio or video
				// follows.
				if (nTotalAudios > 0 || (nTotalAudios == 0 && nTotalVideos > 0)) sb.append(separator);
			}
			if (nTotalAudios > 0) {
				sb.append(String.valueOf(nTotalAudios)).append(genIcon(cxt, R.drawable.ic_audio_small));
				if (nTotalVideos > 0) sb.append(separator);
			}
			if (nTotalVideos > 0) sb.append(String.valueOf(nTotalVideos)).append(genIcon(cxt, R.drawable.ic_video_small));
			sb.setSpan(new ForegroundColorSpan(Color.rgb(170, 170, 243)), posGrey, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// popularity ------- --------------- --------------- --------------- 
		
		int popularity = nLikes + nDislikes;
		if (popularity > 0) {
			sb.append("\n").append(String.valueOf(popularity));
			
			int posStart = sb.length();
			
			// The bar is at most ten characters, so large counts are scaled.
			int maxTen = Math.min(popularity, 10);
			sb.append(" ").append(BAR.substring(0, maxTen));
			sb.setSpan(new RelativeSizeSpan((float)0.4), posStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// Green covers the space and the likes' share of the bar, red the rest. E.g. 20 likes
			// and 5 dislikes: maxTen 10, 20*10/25 = 8, so 8 green and 2 red blocks; 3 likes and 1
			// dislike give 3 green and 1 red.
			int splitPos = posStart + 1 + (nLikes * maxTen) / popularity;
			sb.setSpan(new ForegroundColorSpan(Color.rgb(90, 243, 90)), posStart, splitPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(Color.rgb(243, 110, 110)), splitPos, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// download numbers ------- --------------- --------------- --------------- 
		
		if (nDownloads + nUpdates > 0) {
			int posStart = sb.length();
			sb.append("\n");
			if (nDownloads > 0) {
				sb.append(String.valueOf(nDownloads)).append(" ");
				sb.setSpan(new ImageSpan(cxt, R.drawable.ic_download_small), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if (nDownloads * nUpdates > 0) sb.append(",");
			
			if (nUpdates > 0) {
				sb.append(String.valueOf(nUpdates)).append(" ");
				sb.setSpan(new ImageSpan(cxt, R.drawable.ic_update_small), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// The yellow span starts before the newline, so it covers the whole download line.
			sb.setSpan(new ForegroundColorSpan(Color.rgb(243, 219, 97)), posStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// last part: file size ------- --------------- --------------- --------------- 
		if (fileSize > 10*1024*1024) {
			int posStart = sb.length();
			sb.append("\n");
			String numberStr;
			// Integer division comes before the rounding. E.g. 20,000,000 bytes: 20000000/104800 =
			// 190, divided by 10 gives "19.0 MB"; 200,000,000 bytes: 200000000/1048000 = 190,
			// giving "190 MB".
			if (fileSize > 104800000) numberStr = String.valueOf(Math.round(fileSize / 1048000));
			else numberStr = String.valueOf(Math.round(fileSize / 104800)/10f);
			sb.append(numberStr).append(" MB");
			sb.setSpan(new ForegroundColorSpan(Color.rgb(255, 80, 70)), posStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return sb;
	}

	// this shows the additional information shown to a library item, all its descriptive data
	@Override
	public void genPreview(Context cxt)
	{
		// All four parts are built in online mode; the result is stored in the inherited
		// mPreviewText and not returned.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(genPreviewGeneral(cxt, true));
		ssb.append(genPreviewMediaFiles(cxt, true));
		ssb.append(genPreviewPopularity(cxt, true));
		ssb.append(genPreviewSizeAndVersion(cxt, true));

		mPreviewText = ssb;
	}
	
	public CharSequence genPreviewGeneral(Context cxt, boolean isOnline) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		String description = getShortenedDescription();
		boolean shortDescription = description.endsWith("...");
		// The full description is shown only online and only when the shortened form was cut.
		if (shortDescription && isOnline) {
			text.append(Html.fromHtml("<small>" + this.description.replace("\n", "<br>") + "</small>")).append("\n\n");
		} 
		
		if (isOnline && !keywords.isEmpty()) {
			text.append("Keywords: ").append(keywords);
		}
		
		// This newline is always added; when nothing came before it, the check at the end removes
		// it again.
		text.append("\n");
		if (nStacks > 0) {
			text.append(String.valueOf(nStacks)).append(" ").append(genIcon(cxt, R.drawable.ic_stack_small)).append(" with ");
		}
		
		text.append(String.valueOf(nCards)).append(" ").append(genIcon(cxt, R.drawable.ic_card_small));
		if (nStacks > 0) {
			text.append(" total");
		}
		
		if (isOnline) {
			if (learningLevel > 0) {
				// Passed to getLearningLevelText: true when the cached language list holds more
				// than one code or the keywords contain "anguage", which matches both "Language"
				// and "language".
				boolean languageIntermedMade = false;
				if (languagesNonRepeating!=null) {
					String[] langArray = languagesNonRepeating.split(",");
					if (langArray.length > 1) languageIntermedMade = true;
				}
				if (keywords.contains("anguage")) {
					languageIntermedMade = true;
				}
				
				int learningLevelIdLower = getLowestLearningLevelId(learningLevel, true);
				int learningLevelIdHigher = getHighestLearningLevelId(learningLevel, true);
				
				text.append("\n").append(" - ");
				if (learningLevelIdLower != learningLevelIdHigher) {
					text.setSpan(new ImageSpan(cxt, learningLevelIdLower), text.length()-3, text.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setSpan(new ImageSpan(cxt, learningLevelIdHigher), text.length()-1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
				} else {
					text.setSpan(new ImageSpan(cxt, learningLevelIdLower), text.length()-3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
				}
				text.append(" (").append(_StackConfigPage.getLearningLevelText(cxt, learningLevel, 0, languageIntermedMade)).append(")");
			}
		}
		if (text.toString().startsWith("\n")) text.delete(0, 1);

		// Only the full description, when added, was converted with Html.fromHtml, with newlines
		// turned into <br>, so the icon spans of the rest of the text are kept.
		return text;
	}
	
	/**
	 * The second line compares local and web media counts; cached links are shown only offline.
	 * Returns empty when there are no media.
	 */
	public CharSequence genPreviewMediaFiles(Context cxt, boolean isOnline) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		if ((nTotalImages + nTotalAudios + nTotalVideos) > 0) {
			if (isOnline) {
				text.append("\n");
			}
			if (nTotalImages > 0) {
				text.append(String.valueOf(nTotalImages)).append(" ").append(genIcon(cxt, R.drawable.ic_image_small));
			}
			if (nTotalAudios > 0) {
				if (nTotalImages > 0) text.append(", ");
				text.append(String.valueOf(nTotalAudios)).append(" ").append(genIcon(cxt, R.drawable.ic_audio_small));
			}
			if (nTotalVideos > 0) {
				if ((nTotalImages + nTotalAudios) > 0) text.append(", ");
				text.append(String.valueOf(nTotalVideos)).append(" ").append(genIcon(cxt, R.drawable.ic_video_small));
			}
			
			int nLocal = nLocalImages + nLocalAudios + nLocalVideos;
			int nWeb = nWebImages + nWebAudios + nWebVideos;
			int nCached = nCachedImages + nCachedAudios + nCachedVideos;
			
			text.append("\n");
			text.append(String.valueOf(nLocal)).append(" ").append(genIcon(cxt, R.drawable.ic_local_small));
			text.append(", ").append(String.valueOf(nWeb)).append(" ").append(genIcon(cxt, R.drawable.ic_weblink_small));
			if (nCached > 0 && !isOnline) {
				text.append(" (").append(String.valueOf(nCached)).append(" ").append(genIcon(cxt, R.drawable.ic_cached_link_small)).append(")");
			}
		}
		
		return text;
	}
	
	public CharSequence genPreviewPopularity(Context cxt, boolean isOnline) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		if (isOnline) {
			// The user's own vote counts here, so it is shown even when the server counts are
			// zero. A rating of 1 shows the dislike icon; 2 shows the like icon.
			int nRatings = nLikes + nDislikes + rating;
			if (nRatings > 0) {
				text.append("\n");
				if (nLikes > 0) {
					text.append(String.valueOf(nLikes)).append(" ").append(genIcon(cxt, R.drawable.ic_like_small));
				}
				if (nDislikes > 0) {
					if (nLikes > 0) text.append(", ");
					text.append(String.valueOf(nDislikes)).append(" ").append(genIcon(cxt, R.drawable.ic_dislike_small));
				}
				if (rating > 0) {
					if (nLikes + nDislikes > 0) text.append(", ");
					text.append("You: ").append(genIcon(cxt, rating==1 ? R.drawable.ic_dislike_small : R.drawable.ic_like_small));
				}
			}
			if ((nDownloads + nUpdates) > 0) {
				text.append("\n");
				if (nDownloads > 0) {
					text.append(String.valueOf(nDownloads)).append(" ").append(genIcon(cxt, R.drawable.ic_download_small));
				}
				if ((nDownloads * nUpdates) > 0) text.append(",");
				if (nUpdates > 0) {
					text.append(String.valueOf(nUpdates)).append(" ").append(genIcon(cxt, R.drawable.ic_update_small));
				}
			}
		}
		
		if (!isOnline && text.toString().startsWith("\n")) text.delete(0, 1);
		
		return text;
	}
	
	public CharSequence genPreviewSizeAndVersion(Context cxt, boolean isOnline) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		
		// filesizes ------------------------------------------------------------
		text.append("\n").append(genIcon(cxt, R.drawable.ic_filesize_small)).append(" ");
		text.append(Tools.getFileSizeFormatted(fileSize));
		if (fileSizeCache > 0) {
			text.append(" (").append(genIcon(cxt, R.drawable.ic_cached_link_small));
			text.append(Tools.getFileSizeFormatted(fileSizeCache)).append(")");
		}
		
		// First item with version (should be v1)
		text.append("\n").append(genIcon(cxt, R.drawable.ic_date_upload_small)).append(" ").append(Card.toDateString(dateUploaded)).append(" (v1)");
		
		// Last item with version
		if (uploadVersion > 1) {
			text.append("\n").append(genIcon(cxt, R.drawable.ic_date_reupload_small)).append(" ").append(Card.toDateString(dateReuploaded));
			text.append(" (v").append(String.valueOf(uploadVersion)).append(")");	// upload version
		}
		
		if (!isOnline && text.toString().startsWith("\n")) text.delete(0, 1);
		
		return text;
	}
	
	/**
	 * Wraps the icon in a one-space string so it keeps its ImageSpan wherever it is appended.
	 */
	private CharSequence genIcon(Context cxt, int iconId)
	{
		SpannableStringBuilder sb;
		sb = new SpannableStringBuilder(" ");
		sb.setSpan(new ImageSpan(cxt, iconId), sb.length()-1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}


	/**
	 * Bits 1 to 512 stand for levels from lowest to highest; this checks from the highest bit
	 * down. E.g. 9 (1|8) gives ic_level_2_small. With no bit set it returns ic_level_0_small, or 0
	 * when defaultIfNone is false.
	 */
	public static int getHighestLearningLevelId(int learningLevel, boolean defaultIfNone) {
		int learningLevelId;
		if ((learningLevel & 512) > 0) learningLevelId = R.drawable.ic_level_ex_small;
		else if ((learningLevel & 256) > 0) learningLevelId = R.drawable.ic_level_32_small;
		else if ((learningLevel & 128) > 0) learningLevelId = R.drawable.ic_level_31_small;
		else if ((learningLevel & 64) > 0) learningLevelId = R.drawable.ic_level_3_small;
		else if ((learningLevel & 32) > 0) learningLevelId = R.drawable.ic_level_22_small;
		else if ((learningLevel & 16) > 0) learningLevelId = R.drawable.ic_level_21_small;
		else if ((learningLevel & 8) > 0) learningLevelId = R.drawable.ic_level_2_small;
		else if ((learningLevel & 4) > 0) learningLevelId = R.drawable.ic_level_12_small;
		else if ((learningLevel & 2) > 0) learningLevelId = R.drawable.ic_level_11_small;
		else if ((learningLevel & 1) > 0) learningLevelId = R.drawable.ic_level_1_small;
		else {
			if (defaultIfNone) learningLevelId = R.drawable.ic_level_0_small;
			else learningLevelId = 0;
		}		
		
		return learningLevelId;
	}

	/**
	 * Same bits checked from the lowest up; e.g. 9 gives ic_level_1_small. Equal results from both
	 * methods mean a single icon is shown.
	 */
	public static int getLowestLearningLevelId(int learningLevel, boolean defaultIfNone) {
		int learningLevelId;
		if ((learningLevel & 1) > 0) learningLevelId = R.drawable.ic_level_1_small;
		else if ((learningLevel & 2) > 0) learningLevelId = R.drawable.ic_level_11_small;
		else if ((learningLevel & 4) > 0) learningLevelId = R.drawable.ic_level_12_small;
		else if ((learningLevel & 8) > 0) learningLevelId = R.drawable.ic_level_2_small;
		else if ((learningLevel & 16) > 0) learningLevelId = R.drawable.ic_level_21_small;
		else if ((learningLevel & 32) > 0) learningLevelId = R.drawable.ic_level_22_small;
		else if ((learningLevel & 64) > 0) learningLevelId = R.drawable.ic_level_3_small;
		else if ((learningLevel & 128) > 0) learningLevelId = R.drawable.ic_level_31_small;
		else if ((learningLevel & 256) > 0) learningLevelId = R.drawable.ic_level_32_small;
		else if ((learningLevel & 512) > 0) learningLevelId = R.drawable.ic_level_ex_small;
		else {
			if (defaultIfNone) learningLevelId = R.drawable.ic_level_0_small;
			else learningLevelId = 0;
		}		
		
		return learningLevelId;
	}

	@Override
	public boolean hasPreview() {
		return true;
	}
}
