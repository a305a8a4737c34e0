package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener, View.OnLongClickListener
{
	private static HashMap<String,String> mHashGlossaryLinks = null; // Word -> Link

	private static String ASSETS_TRANSLATIONS_FOLDER = "Translations/";

	private static HashMap<String,String> mHashTranslations = null;		// only one language pack can be cached
	private static HashMap<String,String> mGlossaryMaps[] = null;
	private static HashMap<Long,String[]> mExistingTranslations, mOriginalTranslations;
	private static HashMap<String,String[]> mExistingResources;

	private static Pattern PATTERN_TAG_TO_DEEPL = Pattern.compile("\\[(L\\d{0,2}|P\\d{1,2}|I\\d{1,2})\\]");
	private static String PATTERN_TAG_TO_DEEPL_REPL = "<$1/>";
	private static Pattern PATTERN_DEEPL_TO_TAG = Pattern.compile("<(L\\d{0,2}|P\\d{1,2}|I\\d{1,2})/>");
	private static String PATTERN_DEEPL_TO_TAG_REPL = "[$1]";
	private static Pattern PATTERN_TAG_BILINGUAL = Pattern.compile("<bl>(.+?)<\\/bl>");
	private static String PATTERN_DEEPL_TAG_BILINGUAL_REPL = "<bl>$1 (<i>$1</i>)</bl>";
	private static Pattern PATTERN_TAG_BILINGUAL_REV = Pattern.compile("<BL>(.+?)<\\/BL>");
	private static String PATTERN_DEEPL_TAG_BILINGUAL_REPL_REV = "<bl><x>$1</x> (<tt>$1</tt>)</bl>";
	static final Pattern PATTERN_TT_TAGS = Pattern.compile("<tt>(.+?)</tt>");
	static final Pattern PATTERN_ESCAPE_LEADING_APOSTROPHES = Pattern.compile("^'");
	// Pattern to parse strings.xml resource files into key value pairs.
	private static Pattern PATTERN_PARSE_RESOURCE = Pattern.compile("(?s)<string name=\"(\\w+?)\">(.*?)<\\/string>");
	private static Pattern PATTERN_REMOVE_CORRECTIONS = Pattern.compile("((\\[\\+(.+?)\\+\\])|(\\[\\-(.+?)\\-\\]))");
	private static String PATTERN_REMOVE_CORRECTIONS_REPL = "$3";

	static String translateViaApi(String originalText, String sourceLanguage, String targetLanguage, int nIndexGlossaryMap)
	{
		Log.e("Translation", originalText);
		try
		{
			// Glossary tags without a translation in the chosen glossary are replaced by the plain word
			Matcher m = Constants.GLOSSARY_TAG_PATTERN.matcher(originalText);
			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				String word = m.group(1);
				// nIndexGlossaryMap must be 0..9 and readInGlossaries must have run first. Tags
				// with a translation are not replaced, so the next appendReplacement or appendTail
				// copies them unchanged.
				String translation = mGlossaryMaps[nIndexGlossaryMap].get(word);
				if (translation == null || translation.isEmpty())
					m.appendReplacement(sb, word);
			}
			m.appendTail(sb);
			originalText = sb.toString();
			// Bracket tags become self-closing XML, e.g. [P3] becomes <P3/>, so DeepL's XML
			// handling keeps them. They are converted back after the response.
			originalText = PATTERN_TAG_TO_DEEPL.matcher(originalText).replaceAll(PATTERN_TAG_TO_DEEPL_REPL);
			for (int i = 0; i < DEEPL_TAGS_FROM.length; i++)
				originalText = originalText.replace(DEEPL_TAGS_FROM[i], DEEPL_TAGS_TO[i]);
			// With tag_handling=xml and ignore_tags=x,i, the <i> copy stays untranslated. For
			// example, <bl>Deck</bl> becomes <bl>Deck (<i>Deck</i>)</bl>, so the output shows the
			// translation followed by the original.
			originalText = PATTERN_TAG_BILINGUAL.matcher(originalText).replaceAll(PATTERN_DEEPL_TAG_BILINGUAL_REPL);
			// The reverse form keeps the <x> copy untranslated and lets the <tt> copy be
			// translated.
			originalText = PATTERN_TAG_BILINGUAL_REV.matcher(originalText).replaceAll(PATTERN_DEEPL_TAG_BILINGUAL_REPL_REV);
			StringBuilder urlString = new StringBuilder("https://api.deepl.com/v2/translate");
			urlString.append("?auth_key=").append("YOUR_DEEPL_AUTH_KEY");
			urlString.append("&text=").append(URLEncoder.encode(originalText, "UTF-8"));
			urlString.append("&source_lang=").append("EN");
			urlString.append("&target_lang=").append(targetLanguage);
			urlString.append("&tag_handling=xml&ignore_tags=x%2Ci&outline_detection=0");
			String formalLanguages = "de,fr";				// DeepL language codes
			// formality=less is requested only for de and fr.
			if (Tools.findInStrings(formalLanguages.split(","), targetLanguage) >= 0)
				urlString.append("&formality=less");			// informal form of address

			String json = FileIo.downloadStringFromUrl(urlString.toString(),2,"");
			String lead = "\"text\":\"";
			int nI = json.indexOf(lead);
			if (nI >= 0)
			{
				nI += lead.length();
				int nI2 = json.indexOf("\"}]}", nI);
				if (nI2 >= 0)
				{
					// Only the first "text" value is taken, by plain string search. JSON escapes
					// inside it are not decoded.
					String translatedString = json.substring(nI, nI2);
					for (int i = 0; i < DEEPL_TAGS_FROM.length; i++)
						translatedString = translatedString.replace(DEEPL_TAGS_TO[i], DEEPL_TAGS_FROM[i]);
					translatedString = PATTERN_DEEPL_TO_TAG.matcher(translatedString).replaceAll(PATTERN_DEEPL_TO_TAG_REPL);
					// Before translation a leading apostrophe was escaped to \' and the JSON
					// response doubles that backslash, so "\\'" at the start is turned back into
					// "\'".
					translatedString = translatedString.replaceFirst("^\\\\\\\\'", "\\\\'");		// Collapse a leading double-escaped apostrophe
					return translatedString;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.handleException(ex);
		}
		// Any exception or unexpected response yields "", never null.
		return "";
	}

	// Read in a file (or resource) with another language
	// Parameters:
	// sLanguageCode Language prefix
	// nMode:		1 = raw text from the SD card, 4 = help from assets (falling back to the SD card), 5 = resource strings and glossary links
	private static void readInTranslations(Context context, String sLanguageCode, int nMode)
	{
		// The language code is stored as a marker key. Loading another language replaces the whole
		// map.
		if (mHashTranslations == null || mHashTranslations.get(sLanguageCode) == null)
		{
			String string = "";
			String mainPageTranslation = "";
			String[] strings = new String[] { };
			String[] words = null;
			if (nMode == 4)
			{
				strings = readHelpFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + sLanguageCode + "_help.txt");
				// Fall back to the copy on the SD card if the assets hold no translation
				if (strings.length == 0)
				{
					File fileM = new File(Settings.mSdPath + "/Temp", sLanguageCode + "_help.txt");
					if (fileM.exists())
						strings = FileIo.readFromFile(fileM.getPath()).split("\n");
				}
			}
			else if (nMode == 1)
			{
				File fileM = new File(Settings.mSdPath + "/Temp", sLanguageCode + "_raw.txt");
				if (fileM.exists())
					strings = FileIo.readFromFile(fileM.getPath()).split("\n");
			}
			else if (nMode == 5)
			{
				// Read in link information related to a short list of resource words
				string = context.getString(R.string.hash_to_name1) + "\n" +
						context.getString(R.string.hash_to_name2) + "\n" +
						context.getString(R.string.hash_to_name3) + "\n" +
						context.getString(R.string.hash_to_name4) + "\n" +
						context.getString(R.string.hash_to_name5);
				strings = string.split("\n");
				mainPageTranslation = context.getString(R.string.glossary_links);
				words = mainPageTranslation.split("\n");
			}
			// Mode 5 lines are tab-separated, other modes use "##".
			String delim = (nMode == 5) ? "\t" : "##";
			if (sLanguageCode != null)
			{
				mHashTranslations = new HashMap<>();
				mHashTranslations.put(sLanguageCode, "marker for language in this Hashmap");
				for (String line : strings)
				{
					int n = line.indexOf(delim);
					if (n >= 0)
					{
						String key = line.substring(0, n).trim();
						String translation = line.substring(n + delim.length()).trim();
						mHashTranslations.put(key, translation);
					}
				}
			}
			// words is only set in mode 5, so the glossary links are rebuilt only then.
			if (words != null)
			{
				mHashGlossaryLinks = new HashMap<>();
				for (String line : words)
				{
					int n = line.indexOf(delim);
					if (n >= 0)
					{
						String word = line.substring(0, n).trim();
						StringBuilder sbUrl = new StringBuilder(line.substring(n + delim.length()).trim());
						switch (Tools.countOccurrences(word, ' '))
						{
							case 1: sbUrl.insert(0, "K."); break;		// 2-words
							case 2: sbUrl.insert(0, "k."); break;		// 3-words
							default: sbUrl.insert(0, "L."); break;		// 1-word or more than three
						}
						// For example, word "deck list" with link "x" becomes "[[K.x]]".
						sbUrl.insert(0, "[[").append("]]");
						mHashGlossaryLinks.put(word.toLowerCase(Locale.US), sbUrl.toString());
					}
				}
			}
		}
	}

	// Read in existing translations and resources from assets, once
	private static void readInExistingTranslationsAndResources(Context context)
	{
		// Loaded once per process. Later calls keep the cached maps.
		if (mExistingTranslations == null)
		{
			mExistingTranslations = new HashMap<>();
			mOriginalTranslations = new HashMap<>();
			String translations = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "translations.txt");
			// Apply corrections: keep the text of [+...+], drop the text of [-...-]
			translations = PATTERN_REMOVE_CORRECTIONS.matcher(translations).replaceAll(PATTERN_REMOVE_CORRECTIONS_REPL);
			String[] lines = translations.split("\n");
			for (String line : lines)
			{
				Long key;
				int n = line.indexOf("\t");
				// Lines starting with '#' or a tab are skipped.
				if (n >= 0 && !line.startsWith("#") && !line.startsWith("\t"))
				{
					try
					{
						key = Long.parseLong(line.substring(0, n).trim());
						// The key column is replaced by "0" so that indices match the file's
						// columns. Splitting with -1 keeps trailing empty fields, so those indices
						// stay stable.
						line = "0\t" + line.substring(n + 1);
						String[] strings = line.split("\t", -1);
						String[] existingStrings = mExistingTranslations.get(key);
						if (existingStrings == null)
							mExistingTranslations.put(key, strings);
						else
						{
							// For a repeated key, columns 0-5 come from the first line. Later
							// lines only overwrite non-empty columns from 6 on.
							for (int i = 6; i < strings.length; i++)
							{
								if (!strings[i].isEmpty())
								{
									// The stored row is padded with empty strings until index i
									// exists.
									while (existingStrings.length < i + 1)
										existingStrings = Tools.appendStrings(existingStrings, "");
									existingStrings[i] = strings[i];
								}
							}
							mExistingTranslations.put(key, existingStrings);
						}
					}
					catch (NumberFormatException nfe)
					{
						// lines without a numeric key are skipped
					}
				}
			}
			mExistingResources = new HashMap<>();
			Matcher matcher = PATTERN_PARSE_RESOURCE.matcher(translations);
			String strings = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "translated_and_corrected.txt");
			matcher = PATTERN_PARSE_RESOURCE.matcher(strings);
			while (matcher.find())
			{
				String name = matcher.group(1);
				String value = matcher.group(2);
				// The key is the name without its last "_" suffix; the _translated entry must come before the other one.
				String key = name.substring(0, name.lastIndexOf('_'));
				if (name.endsWith("translated"))
					mExistingResources.put(key, new String[] { value });
				else
				{
					String[] values = mExistingResources.get(key);
					if (values != null)
						mExistingResources.put(key, new String[] { values[0], value });
				}
			}
		}
	}

	private static void readInGlossaries(Context context)
	{
		if (mGlossaryMaps == null)
		{
			// Column i of glossary.txt (i >= 1) goes into map i - 1. More than ten translation
			// columns would overflow this array.
			mGlossaryMaps = new HashMap[10];
			for (int i = 0; i < mGlossaryMaps.length; i++)
				mGlossaryMaps[i] = new HashMap<>();

			// Read in glossary entries from assets
			String[] strings = readHelpFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary.txt");
			for (String line : strings)
			{
				String[] elements = line.split("\t");
				for (int i = 1; i < elements.length; i++)
				{
					if (!elements[0].isEmpty() && !elements[i].isEmpty())
						mGlossaryMaps[i - 1].put(elements[0], elements[i]);
				}
			}
		}
		// Read in all glossary word/link pairs
		mHashGlossaryLinks = new HashMap<>();
		// Files need this simple format: word|link per line.
		String line = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary_links.txt");
		String[] lines = line.split("\n");
		for (String wordAndLink : lines)
		{
			String[] elements = wordAndLink.split("\\|");
			// A line with more '|' separators uses only its first two fields.
			if (elements.length > 1 && !elements[0].isEmpty() && !elements[1].isEmpty())
			{
				String word = elements[0].trim();
				StringBuilder sbUrl = new StringBuilder(elements[1].trim());
				switch (Tools.countOccurrences(word, ' '))
				{
					case 1: sbUrl.insert(0, "K."); break;		// 2-words
					case 2: sbUrl.insert(0, "k."); break;		// 3-words
					default: sbUrl.insert(0, "L."); break;		// 1-word or more than three
				}
				sbUrl.insert(0, "[[").append("]]");
				mHashGlossaryLinks.put(word.toLowerCase(Locale.US), sbUrl.toString());
			}
		}
	}

	// Method to prepare the text content of a block for translation by translation API and insert additional glossary jump links
	static String[] prepareBlockForTranslation(String originalBlock, String targetLanguageCode, HashMap<String,String> hashMapGlossary)
	{
		StringBuilder sbPictures = new StringBuilder();
		// The <x> wrapper keeps {new} and {update} out of translation.
		String originalBlockMarked = originalBlock.replace("{new}", "<x>{new}</x>").replace("{update}", "<x>{update}</x>");
		Integer nGlossaryLink = 0, nPictures = 0;
		HashMap<String, Integer> hashMapPicturesLinks = new HashMap<>();
		Matcher m = PATTERN_TT_TAGS.matcher(originalBlockMarked);
		int nAdditionalGlossaryLinksToSet = 0;
		// Collect additional glossary links for the words in "<tt>" sections
		HashMap<String, Integer> linkPosToInsert = new HashMap<>();
		while (m.find())
		{
			int nEnd = m.end();
			String word = m.group(1).toLowerCase(Locale.US);
			String gloLink = mHashGlossaryLinks.get(word);
			if (gloLink == null)
				gloLink = mHashGlossaryLinks.get(word.substring(0, word.length() - 1));
			// Links already in the block are skipped, and so are links ending in "." plus the
			// target code before "]]".
			if (gloLink != null && !originalBlockMarked.contains(gloLink) && !gloLink.contains("." + targetLanguageCode + "]"))
			{
				Integer nLinkPosXX = linkPosToInsert.get(gloLink);
				if (nLinkPosXX == null || nLinkPosXX > nEnd)
					linkPosToInsert.put(gloLink, nEnd);			// only store the smallest position of all
				// This counts every match, including repeated words, so it can exceed the number
				// of links inserted.
				nAdditionalGlossaryLinksToSet++;
			}
		}
		// Insert additional glossary tags into temp
		if (nAdditionalGlossaryLinksToSet > 0)
		{
			// Sort by descending position so that each insert leaves the earlier positions valid
			ArrayList<Integer> positions = new ArrayList<>();
			ArrayList<String> links = new ArrayList<>();
			for (String sLink : linkPosToInsert.keySet())
			{
				Integer nPos = linkPosToInsert.get(sLink);
				int nIndex = -1;
				for (int i = 0; i < positions.size(); i++)
				{
					if (nPos >= positions.get(i))
						break;
					nIndex = i;
				}
				// Positions stay in descending order: nIndex ends on the last entry greater than
				// nPos. For example, positions [40, 10] and nPos 25 give nIndex 0, so the list
				// becomes [40, 25, 10]. An equal position goes before the existing one.
				if (nIndex + 1 == positions.size())
				{
					positions.add(nPos);
					links.add(sLink);
				}
				else
				{
					positions.add(nIndex + 1, nPos);
					links.add(nIndex + 1, sLink);
				}
			}

			StringBuilder originalBlockWithGlo = new StringBuilder(originalBlockMarked);
			for (int i = 0; i < positions.size(); i++)
			{
				int nGloPos = positions.get(i);
				String sLinkText = links.get(i);
				originalBlockWithGlo.insert(nGloPos, sLinkText);
			}
			originalBlockMarked = originalBlockWithGlo.toString();
			Log.v("HelpStats", "GlosLinksToSet: " + nAdditionalGlossaryLinksToSet);
		}

		// Replace image tags with [P<n>]
		// Collect occurences in sbPictures
		m = Constants.IMAGE_TAG_PATTERN.matcher(originalBlockMarked);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String s1 = m.group(1);
			// Check whether S1 occurred already
			Integer nWord = hashMapPicturesLinks.get(s1);
			// A repeated image source reuses its first number, so [P0] can appear several times.
			if (nWord != null)
				m.appendReplacement(sb, "[P" + nWord + "]");
			else
			{
				m.appendReplacement(sb, "[P" + nPictures + "]");
				sbPictures.append("|P" + nPictures + "=" + s1);
				hashMapPicturesLinks.put(s1, nPictures);
				nPictures++;
			}
		}
		m.appendTail(sb);
		String originalBlockTransformed = sb.toString();

		// Replace single-word link tags with [L<n>]
		// Collect occurences in sbPictures
		m = Constants.SINGLE_WORD_LINK_TAG_PATTERN.matcher(originalBlockTransformed);
		sb = new StringBuffer();
		while (m.find())
		{
			String sBefore = m.group(1);
			String s1 = m.group(2);
			// Check whether S1 occurred already
			Integer nWord = hashMapPicturesLinks.get(s1);
			if (sBefore == null)
				sBefore = "";
			// Text containing a non-breaking space gets a leading [L]
			if (sBefore.contains("\u00A0"))
				sBefore = "[L]" + sBefore;
			if (nWord != null)
				m.appendReplacement(sb, sBefore + "[L" + nWord + "]");
			else
			{
				m.appendReplacement(sb, sBefore + "[L" + nGlossaryLink + "]");
				sbPictures.append("|L" + nGlossaryLink + "=" + s1);
				hashMapPicturesLinks.put(s1, nGlossaryLink);
				nGlossaryLink++;
			}
		}
		m.appendTail(sb);
		originalBlockTransformed = sb.toString();

		// Replace multi-word link tags with their text followed by [L<n>]
		// Collect occurences in sbPictures
		m = Constants.MULTI_WORD_LINK_TAG_PATTERN.matcher(originalBlockTransformed);
		sb = new StringBuffer();
		while (m.find())
		{
			String sBefore = m.group(1) != null ? m.group(1) : "";
			String mGroup2 = m.group(2) != null ? m.group(2) : "";
			String sAfter = m.group(3) != null ? m.group(3) : "";
			String sLinkText = m.group(4);
			// Where the [L] marker goes depends on the link's type prefix
			switch (sLinkText.charAt(0))
			{
				case 'K':
					if (mGroup2.isEmpty())
						sBefore = "[L]" + sBefore;
					else
						sBefore = sBefore + "[L]" + mGroup2;
					break;
				case 'k':
					sBefore = "[L]" + sBefore + mGroup2;
					break;
				case 'L':
					// The [L] marker is omitted when the text after the link holds an <i> or <x>
					// tag.
					if (sAfter.contains("<i>") || sAfter.contains("<x>"))
						sBefore = sBefore + mGroup2;
					else
						sBefore = sBefore + mGroup2 + "[L]";
					break;
				default:
					sBefore = sBefore + mGroup2;
					break;
			}
			Integer nWord = hashMapPicturesLinks.get(sLinkText);
			if (nWord != null)
				m.appendReplacement(sb, sBefore + sAfter + "[L" + nWord + "]");
			else
			{
				m.appendReplacement(sb, sBefore + sAfter + "[L" + nGlossaryLink + "]");
				sbPictures.append("|L" + nGlossaryLink + "=" + sLinkText);
				hashMapPicturesLinks.put(sLinkText, nGlossaryLink);
				nGlossaryLink++;
			}
		}
		m.appendTail(sb);

		originalBlockTransformed = sb.toString();
		// A leading apostrophe is escaped as \'.
		originalBlockTransformed = PATTERN_ESCAPE_LEADING_APOSTROPHES.matcher(originalBlockTransformed).replaceAll("\\\\'");
		// Returns { mapping, text }, with the mapping like "P0=a.png|L0=..." minus its leading
		// '|'. The mapping is "" when nothing was collected.
		return new String[]{ sbPictures.length() > 0 ? sbPictures.substring(1) : "", originalBlockTransformed };
	}

}
