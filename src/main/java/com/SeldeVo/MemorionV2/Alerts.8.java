package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * All fields are static, so every call to translateHelp shares the same caches and counters.
 */
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener,
                               CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener,
                               AbsListView.OnScrollListener, View.OnLongClickListener {

    private static HashMap<Long, String[]> mExistingTranslations;
    private static HashMap<String, String[]> mExistingResources;
    private static HashMap<Long, String[]> mOriginalTranslations;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class.
     */
    static final Handler mHandler = new Handler();
    private static HashMap<String, String>[] mGlossaryMaps = null;
    private static String ASSETS_TRANSLATIONS_FOLDER = "Translations/";
    private static int mBlocksTranslatedSaved = 0;
    private static int mBytesTranslatedSaved = 0;

    private static HashMap<String, String> mHashTranslations = null;

    /**
     * There is one slot per format tag; slots without a pattern stay null.
     */
    final static Pattern[] FORMAT_TAG_PATTERNS_IN_OUT = new Pattern[Alerts.FORMAT_TAGS.length];

    /**
     * Group 3 is the text inside [+ +] and group 5 the text inside [- -].
     */
    private static Pattern PATTERN_REMOVE_CORRECTIONS = Pattern.compile("((\\[\\+(.+?)\\+\\])|(\\[\\-(.+?)\\-\\]))");
    private static String PATTERN_REMOVE_CORRECTIONS_REPL = "$3";

    /**
     * Collects the help strings and string arrays, splits them into blocks, looks up their translations (mode 2 also
     * fetches missing ones via the API) and writes the resulting resource and working files to the Temp folder.
     * Mode 0 only writes the statistics of untranslated tags.
     */
    static String translateHelp(final Context context, int mode, AsyncTaskEx<Context, Integer, String> task) {
        final String[] languages = { "de" };

        String resultMessage = "Translation did not work.";

        try {
            // read in the strings to translate
            String helpFile;
            // Modes 0 to 3 read the text from the assets. Any other mode reads help.xml from the
            // Temp folder, and an empty text there yields no entries.
            if (mode != 2 && mode != 3 && mode != 0 && mode != 1) {
                File file = new File(Settings.mSdPath + "/Temp", "help.xml");
                if (file.exists()) {
                    helpFile = FileIo.readFromFile(file.getPath());
                } else {
                    helpFile = "";
                }
            } else {
                helpFile = readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "to_translate.txt");
            }
            final StringBuilder resourceUnequalSample = new StringBuilder();
            final StringBuilder helpResult = new StringBuilder();
            final StringBuilder hashResult[] = new StringBuilder[5];
            for (int i = 0; i < hashResult.length; i++) {
                hashResult[i] = new StringBuilder();
            }

            task.setProgressRange(Tools.countOccurrences(helpFile, '\n'));

            Tools.nanoTic();
            Tools.tic();

            // parse the strings
            Pattern stringPat = Pattern.compile("(?ms)^\\s*(<string name=\"(\\w+?)\">(.+?)<\\/string>|(<!--###.+?-->))");
            Matcher stringMatch = stringPat.matcher(helpFile);
            int resourceTooShort = 0;
            int resourceUnequal = 0;
            int resourceNonEnglish = 0;
            int stringCount = 0;
            int resourceMissing = 0;
            int publishCounter = 0;
            int stringsProcessed = 0;
            int resourceSuppressed = 0;
            while (stringMatch.find()) {
                String id = stringMatch.group(2);
                // A match without an id is a "<!--###" section comment. It is copied into the line
                // list so the section shows in the outputs.
                if (id != null) {
                    stringCount++;
                    // suppress most button names or short abbreviations
                    if (id.endsWith("_button") || id.endsWith("_menu") ||
                        id.endsWith("_page") || id.endsWith("_screen") || id.endsWith("_cat") || id.endsWith("_key") ||
                        id.endsWith("_sum") || id.endsWith("_sum_alt") || id.startsWith("progress_") ||
                        id.startsWith("res_") || id.startsWith("title_") || id.startsWith("page_title_"))
                    {
                        resourceSuppressed++;
                        continue;
                    }
                    Log.e("unescape", stringMatch.group(3));
                    // remove xml comments from the text
                    String translation = StringEscapeUtils.unescapeJava(stringMatch.group(3).replaceAll("<!--[0-9.]+-->", "").replace("\n", ""));
                    // Strings with format placeholders are left out.
                    if (translation.contains("%d") || translation.contains("%s") || translation.contains("%1$")) {
                        resourceSuppressed++;
                        continue;
                    }
                    // get the original resource string for comparison
                    final int resId = context.getResources().getIdentifier(id, "string", context.getPackageName());
                    if (resId == 0) {
                        resourceMissing++;
                        continue;
                    }
                    CharSequence str = context.getText(resId);
                    // The hash is taken from the app's own resource text, not from the assets
                    // text.
                    long hash = getHelpHash(str.toString());

                    // text may be split into "prefix ++ correction ** main text"
                    boolean translated = translation.indexOf("++") > 0 && translation.indexOf("**") > 0 && translation.indexOf("**") > 0;
                    String prefix;
                    String correction;
                    String mainText;
                    // This expects "**" after "++". For example, "Intro ++ fix ** Body" gives
                    // prefix "Intro ", correction " fix " and main text " Body".
                    if (translation.indexOf("++") > 0) {
                        prefix = translation.substring(0, translation.indexOf("++"));
                        correction = translation.substring(translation.indexOf("++") + 2, translation.indexOf("**"));
                        mainText = translation.substring(translation.indexOf("**") + 2);
                    } else {
                        mainText = translation;
                        correction = "";
                        prefix = "";
                    }
                    // strip the HTML and white space for comparison
                    String translationStripped = Html.fromHtml(translation).toString().replaceAll("\\s", "").trim();
                    String originalStringStripped = str.toString().replaceAll("\\s", "").trim();
                    // A correction containing "NT" marks a non-English text, which is skipped
                    // before any comparison.
                    if (correction.contains("NT")) {
                        resourceNonEnglish++;
                        continue;
                    }
                    if (!translationStripped.equals(originalStringStripped)) {
                        resourceUnequal++;
                        resourceUnequalSample.append("\n");
                        resourceUnequalSample.append(id);
                    }
                    // Too-short texts are skipped only after the mismatch check, so they still
                    // appear in the unequal count.
                    if (mainText.length() < 10) {
                        resourceTooShort++;
                        continue;
                    }
                    // put everything together in one line, newlines become block separators
                    String txtFinal = new StringBuilder().append(prefix).append(translated ? "\n" : "")
                            .append(mainText.trim()).toString().replace("\n", " [] ");
                    int codeInt = txtFinal.hashCode();
                    // Line format: resource hash ## id ## correction ## text hash ## split flag ##
                    // text. It is parsed again field by field in the loop over helpLines.
                    helpResult.append(hash);
                    helpResult.append(" ## ");
                    helpResult.append(id);
                    helpResult.append(" ## ");
                    helpResult.append(correction);
                    helpResult.append(" ## ");
                    helpResult.append(codeInt);
                    helpResult.append(" ## ");
                    helpResult.append(translated ? 1 : 0);
                    helpResult.append(" ## ");
                    helpResult.append(txtFinal);
                    helpResult.append("\n");

                    // Entries go to the first of the five builders that is still at most 20000
                    // chars long, so a chunk can exceed that size by its last entry.
                    int pos = 0;
                    while (hashResult[pos].length() > 20000) {
                        pos++;
                    }
                    // "\\t" appends a literal backslash and t, which is the tab escape inside an
                    // Android string resource.
                    hashResult[pos].append(hash).append("\\t").append(id).append("\n");
                    stringsProcessed++;
                } else if (stringMatch.group(1).trim().startsWith("<!--###")) {
                    helpResult.append(stringMatch.group(1).trim());
                    helpResult.append("\n");
                }
                // Progress is published on every fifth match, with the count after that match.
                int nextCounter = publishCounter + 1;
                if (publishCounter % 5 == 0 && task != null) {
                    task.doPublishProgress(nextCounter);
                }
                publishCounter = nextCounter;
            }

            // parse the string arrays
            final Pattern arrayPat = Pattern.compile("(?ms)^\\s*(<string-array name=\"(\\w+?)\">(.+?)<\\/string-array>)");
            final Pattern itemsPat = Pattern.compile("<item>(.+?)<\\/item>");
            Matcher arrayMatch;
            arrayMatch = arrayPat.matcher(helpFile);

            while (arrayMatch.find()) {
                String id = arrayMatch.group(2);
                String itemBlock = arrayMatch.group(3);
                if (id != null && itemBlock != null) {
                    final Matcher itemsMatch = itemsPat.matcher(itemBlock);
                    int resId = context.getResources().getIdentifier(id, "array", context.getPackageName());
                    if (resId == 0) {
                        resourceMissing++;
                        continue;
                    }
                    // Item texts are matched to the app's array by position, so the assets array
                    // must not have more items than the resource array.
                    CharSequence[] items = context.getResources().getTextArray(resId);
                    int itemCounter = 0;
                    while (itemsMatch.find()) {
                        stringCount++;
                        Log.e("unescape", itemsMatch.group(1));
                        String translation = StringEscapeUtils.unescapeJava(itemsMatch.group(1)).trim().replace("\n", " [] ");
                        int codeInt = translation.hashCode();
                        long hash = getHelpHash(items[itemCounter].toString());
                        // The position gives the item id, for example "colors_2" for the third
                        // item of "colors".
                        String itemId = id + "_" + itemCounter;

                        helpResult.append(hash);
                        helpResult.append(" ## ");
                        helpResult.append(itemId);
                        helpResult.append(" ##  ## ");
                        helpResult.append(codeInt);
                        helpResult.append(" ## ");
                        helpResult.append(0);
                        helpResult.append(" ## ");
                        helpResult.append(translation);
                        helpResult.append("\n");

                        int pos = 0;
                        while (hashResult[pos].length() > 20000) {
                            pos++;
                        }
                        hashResult[pos].append(hash).append("\\t").append(itemId).append("\n");

                        itemCounter++;
                        stringsProcessed++;
                        int nextCounter = publishCounter + 1;
                        if (publishCounter % 5 == 0 && task != null) {
                            task.doPublishProgress(nextCounter);
                        }
                        publishCounter = nextCounter;
                    }
                }
            }
            // count the contents of <i> and <x> tags
            Matcher fMatch = Pattern.compile("<[ix]>(.+?)<\\/[ix]>").matcher(helpFile);
            HashMap<String, Integer> fMap = new HashMap<String, Integer>();
            while (fMatch.find()) {
                String tag = fMatch.group(1);
                Integer count = fMap.get(tag);
                if (count == null) {
                    count = 0;
                }
                count++;
                fMap.put(tag, count);
            }

            StringBuilder fResult = new StringBuilder();
            // list the most frequent ones first
            int minOcc = 80;
            // Thresholds run from 80 down to 5. Each tag is listed once, at the first threshold it
            // reaches, and then removed. Tags seen fewer than 5 times never appear, and tags at or
            // above 80 are not ordered among themselves.
            for (int i = minOcc; i >= 5; i--) {
                // The keys are copied into an array so that tags can be removed from the map while
                // looping.
                String items[] = fMap.keySet().toArray(new String[fMap.size()]);
                for (String tag : items) {
                    int count = fMap.get(tag);
                    if (count >= i) {
                        fResult.append("\n");
                        fResult.append(count);
                        fResult.append("\t");
                        fResult.append(tag);
                        fMap.remove(tag);
                    }
                }
            }
            if (fResult.length() > 0) {
                // The file is written only when some tag reached 5 occurrences, so an older file
                // stays otherwise.
                FileIo.writeToFile(fResult.toString(), Settings.mSdPath + "/Temp", "non-translated.txt");
            }

            // Mode 0 stops here, before any caches are reloaded or resource files written.
            if (mode == 0) {
                return "";
            }

            if (mode == 2 || mode == 3) {
                mHashTranslations = null;
            }

            // The caches are cleared so that the read-in calls below fill them for this run.
            mExistingTranslations = null;
            mExistingResources = null;
            mOriginalTranslations = null;
            readInExistingTranslationsAndResources(context);

            readInTranslations(context, null, 5);
            readInGlossaries(context);

            final int PROGRESS_IMPROVEMENT = 1;

            final String[] oldHelpStrings = new String[languages.length];
            final HashMap<String, String>[] helpFromAssets = new HashMap[languages.length];
            final StringBuilder resultForDb[] = new StringBuilder[languages.length];
            final StringBuilder resultForHash[] = new StringBuilder[languages.length];
            final StringBuilder resultForTranslationsDb[] = new StringBuilder[languages.length];
            for (int i = 0; i < languages.length; i++) {
                resultForDb[i] = new StringBuilder();
                resultForHash[i] = new StringBuilder();
                resultForTranslationsDb[i] = new StringBuilder();
                // Entries are keyed by the name without the language suffix. Each stores the whole
                // element with line breaks and the whitespace around them removed.
                oldHelpStrings[i] = FileIo.readFromFile(Settings.mSdPath + "/Temp", "help_" + languages[i] + ".xml");
                helpFromAssets[i] = new HashMap<String, String>(2000);
                Matcher helpPat = Pattern.compile("(?s)<string name=\"([a-z][a-z_0-9]*)_" + languages[i] + "\">.*?<\\/string>").matcher(oldHelpStrings[i]);
                while (helpPat.find()) {
                    String actual = helpPat.group(1);
                    helpFromAssets[i].put(actual, helpPat.group().replaceAll("\\s*?\n\\s*?", ""));
                }
            }
            // Only the even indices from 4 get a pattern, matching either [Fp] or [Fp+1]. The
            // first four slots, the odd slots and the last four stay null.
            for (int p = 4; p < FORMAT_TAGS.length - 4; p += 2) {
                String tag1 = "\\[F" + p + "\\]";
                String tag2 = "\\[F" + (p + 1) + "\\]";
                FORMAT_TAG_PATTERNS_IN_OUT[p] = Pattern.compile("(" + tag1 + "|" + tag2 + ")");
            }

            long timePrepareStrings = Tools.nanoToc();

            int[] stringsExisting = new int[languages.length];
            int[] stringsModified = new int[languages.length];
            int[] valuesChanged = new int[languages.length];
            int[] preTranslationChanged = new int[languages.length];
            int[] stringsUnfinished = new int[languages.length];
            int[] resourcesMissing = new int[languages.length];
            int[] stringsMissing = new int[languages.length];
            int[] blocksToLookUp = new int[languages.length];
            int[] blocksExisted = new int[languages.length];
            int[] blocksCorrected = new int[languages.length];
            int[] bytesExisted = new int[languages.length];
            int[] stringsWithTranslations = new int[languages.length];
            int[] blocksTranslated = new int[languages.length];
            int[] blocksMissing = new int[languages.length];
            int[] translationsFailed = new int[languages.length];
            int[] bytesMissing = new int[languages.length];
            int[] bytesTranslated = new int[languages.length];
            // The saved counters are static and are reset for each run.
            mBlocksTranslatedSaved = 0;
            mBytesTranslatedSaved = 0;

            // The progress range is reset to one step per processed string. Progress is then
            // published once per line.
            task.setProgressRange(stringsProcessed * PROGRESS_IMPROVEMENT);

            final StringBuilder builderAllPreTranslations = new StringBuilder();
            final StringBuilder builderOriginalToTranslate = new StringBuilder();
            final StringBuilder builderChangedBlocks = new StringBuilder();
            final StringBuilder builderTranslatedAndCorrected = new StringBuilder();
            final StringBuilder builderAllResources = new StringBuilder();
            final StringBuilder builderForCaptions = new StringBuilder();
            // These two files are emptied first because the results below are appended to them.
            FileIo.writeToFile("", Settings.mSdPath + "/Temp", "changed_blocks.txt");
            FileIo.writeToFile("", Settings.mSdPath + "/Temp", "rebuildTranslations.txt");
            HashSet<Long> uniqueHashes = new HashSet<Long>(6000);
            HashSet<String> originalUniques = new HashSet<String>();
            String[] helpLines = helpResult.toString().split("\n");
            long timeLookup = 0;
            long timePreCleanUp = 0;
            long timePrepare = 0;
            long timeCleanUp = 0;
            long timeTranslate = 0;
            int blockCounter = 0;
            int uniqueBlocks = 0;
            int reusedBlocks = 0;
            int lineCounter = 0;
            int inc = 1000;
            for (String line : helpLines) {
                if (!line.startsWith("<!--###")) {
                    builderAllResources.append("\n");
                    builderAllResources.append("\n\t-------\t-------\t-------\t-------\t-------\t-------\t-------");

                    // split the line at its five "##" separators
                    int pos1 = line.indexOf("##");
                    if (pos1 < 0) {
                        continue;
                    }
                    int pos2 = line.indexOf("##", pos1 + 1);
                    if (pos2 < 0) {
                        continue;
                    }
                    int pos3 = line.indexOf("##", pos2 + 1);
                    if (pos3 < 0) {
                        continue;
                    }
                    int pos4 = line.indexOf("##", pos3 + 1);
                    if (pos4 < 0) {
                        continue;
                    }
                    int pos5 = line.indexOf("##", pos4 + 1);
                    if (pos5 < 0) {
                        continue;
                    }
                    String id2 = line.substring(pos1 + 2, pos2).trim();
                    String flag = line.substring(pos2 + 2, pos3).trim();
                    // The text hash is String.hashCode of the final text. It is compared with the
                    // first comma-separated value of the "<id>_<lang>_hashes" resource.
                    String checkString = line.substring(pos3 + 2, pos4).trim();
                    // This is the split flag written above. Array items always write 0, so they
                    // never go to the captions file.
                    boolean addToCaptions = line.substring(pos4 + 2, pos5).trim().equals("1");
                    String[] blocks = line.substring(pos5 + 2).trim().split(" \\[\\] ");
                    long blockHashes[] = new long[blocks.length];
                    ArrayList<Long> saveTranslations = new ArrayList<Long>();
                    Log.e("String to translate", id2);
                    for (int lg = 0; lg < 1; lg++) {
                        final String language = languages[lg];
                        String[] savedOriginalHash = new String[] { "", "", "" };
                        // If the resource is absent, the three empty defaults stand in for it, and
                        // savedOriginalHash[2] is passed on as "".
                        int resourceId = context.getResources().getIdentifier(id2 + "_" + language + "_hashes", "string", context.getPackageName());
                        if (resourceId != 0) {
                            savedOriginalHash = context.getString(resourceId).split(",");
                            if (savedOriginalHash[0].equals(checkString)) {
                                Tools.nanoTic();
                                timeLookup += Tools.nanoToc();
                            } else {
                                preTranslationChanged[lg]++;
                            }
                        } else {
                            resourcesMissing[lg]++;
                        }
                        StringBuilder translationBuilder = new StringBuilder();
                        StringBuilder correctionBuilder = new StringBuilder();
                        if (lg == 0) {
                            builderAllPreTranslations.append("\n");
                            // When the running block count passes the next multiple of 1000, a
                            // heavier separator is written; the check runs once per line.
                            if (blockCounter > inc) {
                                builderAllPreTranslations.append("\n===================================\n");
                                inc += 1000;
                            } else {
                                builderAllPreTranslations.append("-----------------------------------");
                            }
                        }
                        boolean allBlocksExist = true;
                        boolean addNewToTranslate = false;
                        int bl = 0;
                        boolean hasNewTranslatedBlock = false;
                        for (String block : blocks) {
                            // Blank blocks, a no-break space and "&#160;" are copied unchanged and
                            // get hash 0.
                            if (!block.trim().isEmpty() && !block.equals("\u00A0") && !block.trim().equals("&#160;")) {
                                Log.e("   Block to process", block);
                                blocksToLookUp[lg]++;
                                Tools.nanoTic();
                                String[] p = prepareBlockForTranslation(block, id2, mGlossaryMaps[lg]);
                                timePrepare += Tools.nanoToc();
                                String toTranslatePrep = p[0];
                                String originalPrep = p[1];
                                if (lg == 0) {
                                    builderAllPreTranslations.append("\n");
                                    builderAllPreTranslations.append(originalPrep);
                                }
                                // The hash covers both prepared texts, so identical blocks in
                                // different strings share one cached row and are translated once.
                                long hash1 = getHelpHash(toTranslatePrep + originalPrep);
                                blockHashes[bl] = hash1;
                                String[] bData = mExistingTranslations.get(hash1);
                                String[] originalData = mOriginalTranslations.get(hash1);
                                if (bData == null) {
                                    // new block: register it with an empty translation
                                    originalUniques.add(toTranslatePrep + originalPrep);
                                    Tools.nanoTic();
                                    StringBuilder newEntry = new StringBuilder();
                                    newEntry.append(blocksTranslated[lg]);
                                    newEntry.append("\t");
                                    newEntry.append(Card.toDateStringReverse(CardDatabase.getTodayAsDay()));
                                    newEntry.append("\t");
                                    newEntry.append(toTranslatePrep);
                                    newEntry.append("\t");
                                    newEntry.append(originalPrep);
                                    newEntry.append("\t");
                                    newEntry.append(preCleanUpTranslationBlock(originalPrep, originalPrep));
                                    builderOriginalToTranslate.append("\n");
                                    builderOriginalToTranslate.append(hash1);
                                    builderOriginalToTranslate.append("\t");
                                    builderOriginalToTranslate.append(newEntry);
                                    // After the leading "0" is inserted, the row reads: 0, running
                                    // count, date, text to translate, original text, pre-cleaned
                                    // original. These are columns 0 to 5, with no translation
                                    // columns yet. The to-translate list gets the same fields with
                                    // the hash in place of the "0".
                                    newEntry.insert(0, "0\t");
                                    bData = newEntry.toString().split("\t");
                                    mExistingTranslations.put(hash1, bData);
                                    originalPrep.length();
                                    addNewToTranslate = true;
                                }
                                // For language lg, the row keeps the machine translation at column
                                // 6 + 2*lg and its correction in the next column; for lg 0 these
                                // are columns 6 and 7.
                                int orgTrIndex1 = lg * 2 + 6;
                                int newTrIndex1 = orgTrIndex1 + 1;
                                // A block counts as existing only when the row reaches the
                                // correction column and the translation column is not empty.
                                if (bData.length > newTrIndex1 && !bData[orgTrIndex1].isEmpty()) {
                                    blocksExisted[lg]++;
                                    bytesExisted[lg] += originalPrep.length();
                                } else {
                                    blocksTranslated[lg]++;
                                    bytesTranslated[lg] += originalPrep.length();
                                    // Only mode 2 calls the API. Modes 1 and 3 just count the
                                    // blocks and bytes that would need translating.
                                    if (mode == 2) {
                                        Tools.nanoTic();
                                        String translatedBlock = translateViaApi(originalPrep, toTranslatePrep, language, lg);
                                        timeTranslate += Tools.nanoToc();
                                        Tools.nanoTic();
                                        // An empty API result is still stored. Its translation
                                        // column stays empty, so the string is reported as
                                        // unfinished.
                                        if (translatedBlock.isEmpty()) {
                                            translationsFailed[lg]++;
                                        }
                                        if (!saveTranslations.contains(hash1)) {
                                            saveTranslations.add(hash1);
                                        }
                                        String corrected = preCleanUpTranslationBlock(originalPrep, translatedBlock);
                                        timePreCleanUp += Tools.nanoToc();
                                        // Rows created above have only columns 0 to 5, so they are
                                        // padded with empty strings until the correction column
                                        // exists.
                                        while (bData.length <= newTrIndex1) {
                                            bData = Tools.appendStrings(bData, "");
                                        }
                                        bData[orgTrIndex1] = corrected;
                                        // An existing correction is kept; it is only seeded from
                                        // the new translation when it is still empty.
                                        if (bData[newTrIndex1].isEmpty()) {
                                            bData[newTrIndex1] = corrected;
                                        }
                                        mExistingTranslations.put(hash1, bData);
                                        // From here on mExistingTranslations and
                                        // mOriginalTranslations hold the same array object, so
                                        // later writes to this row through one map also show
                                        // through the other.
                                        mOriginalTranslations.put(hash1, bData);
                                        hasNewTranslatedBlock = true;
                                    }
                                    addNewToTranslate = true;
                                }
                                if (bData.length > newTrIndex1 && !bData[orgTrIndex1].isEmpty()) {
                                    String bNew = bData[orgTrIndex1];
                                    String bCorr = bData[newTrIndex1];
                                    if (!bNew.equals(bCorr)) {
                                        blocksCorrected[lg]++;
                                    }
                                    translationBuilder.append("\n");
                                    translationBuilder.append(bNew);
                                    correctionBuilder.append("\n");
                                    correctionBuilder.append(bCorr);
                                } else {
                                    allBlocksExist = false;
                                }
                            } else {
                                translationBuilder.append(block);
                                translationBuilder.append("\n");
                                correctionBuilder.append(block);
                                correctionBuilder.append("\n");
                                blockHashes[bl] = 0;
                            }
                            bl++;
                        }
                        String translation;
                        if (allBlocksExist && translationBuilder.length() > 0) {
                            translation = translationBuilder.substring(1);
                            if (correctionBuilder.length() > 0) {
                                String correction = correctionBuilder.substring(1);
                                String pieces_old[] = translation.split("\n");
                                String pieces_cor[] = correction.split("\n");
                                builderTranslatedAndCorrected.append(makeResource(id2, language, "translated", translation));
                                builderTranslatedAndCorrected.append(makeResource(id2, language, "corrected", correction));
                                // Merging runs only when a block was newly translated in this call
                                // and an existing resource pair for this id and language was read
                                // in.
                                if (hasNewTranslatedBlock) {
                                    String captionParts[] = mExistingResources.get(id2 + "_" + language);
                                    if (captionParts != null) {
                                        Log.e("String translated", translation);
                                        String combinedResource = diffMatchPatch(captionParts[0], captionParts[1], translation);
                                        if (!combinedResource.equals(translation)) {
                                            // take over the changed segments as corrections of the new translations
                                            String[] combinedParts = combinedResource.split("\n");
                                            // The merged text and the old translation are compared
                                            // line by line, and each line index is taken as the
                                            // block index into blockHashes.
                                            for (int i = 0; i < pieces_old.length; i++) {
                                                if (!pieces_old[i].equals(combinedParts[i])) {
                                                    long hash = blockHashes[i];
                                                    // Only blocks translated during this call take over
                                                    // the merged line as their correction.
                                                    if (saveTranslations.contains(hash)) {
                                                        String[] tData = mExistingTranslations.get(hash);
                                                        tData[lg * 2 + 6 + 1] = combinedParts[i];
                                                        if (!saveTranslations.contains(hash)) {
                                                            saveTranslations.add(hash);
                                                        }
                                                        mExistingTranslations.put(hash, tData);
                                                        pieces_cor[i] = combinedParts[i];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                StringBuilder correctedBuilder = new StringBuilder();
                                // The final text is rebuilt from the stored corrections of each
                                // block; pieces_cor is used only for blank blocks, whose hash is
                                // 0.
                                for (int i = 0; i < pieces_cor.length; i++) {
                                    long hash = blockHashes[i];
                                    Tools.nanoTic();
                                    String cleanUpString;
                                    if (hash != 0) {
                                        String[] tData = mExistingTranslations.get(hash);
                                        String theOriginal = tData[3];
                                        String theCorrection = tData[lg * 2 + 6 + 1];
                                        // remove the correction markers [- -] and keep the contents of [+ +]
                                        cleanUpString = cleanUpTranslationBlock(PATTERN_REMOVE_CORRECTIONS.matcher(theCorrection)
                                                .replaceAll(PATTERN_REMOVE_CORRECTIONS_REPL), theOriginal, false);
                                    } else {
                                        cleanUpString = pieces_cor[i];
                                    }
                                    correctedBuilder.append("\n");
                                    correctedBuilder.append(cleanUpString);
                                    timeCleanUp += Tools.nanoToc();
                                }
                                if (correctedBuilder.length() > 0) {
                                    translation = correctedBuilder.substring(1);
                                }
                            }
                        } else {
                            translation = "";
                        }
                        // The hash of the final text is passed along with the saved values when
                        // the resource string is written.
                        String hash = String.valueOf(translation.hashCode());
                        valuesChanged[lg]++;
                        if (addNewToTranslate && hasNewTranslatedBlock) {
                            stringsWithTranslations[lg]++;
                        }
                        String extraLine = "";
                        // only write strings whose blocks all have a translation
                        if ((!translation.isEmpty() && allBlocksExist) || !extraLine.isEmpty()) {
                            if (appendResourceString(resultForDb[lg], checkString, hash, savedOriginalHash[2], id2, language, flag, addToCaptions, translation, extraLine)) {
                                stringsExisting[lg]++;
                            }
                        } else {
                            stringsUnfinished[lg]++;
                        }
                    }
                    for (int ch = 0; ch < saveTranslations.size(); ch++) {
                        String bData[] = mExistingTranslations.get(saveTranslations.get(ch));
                        // insert hash code as new first item
                        bData[0] = String.valueOf(saveTranslations.get(ch));
                        builderChangedBlocks.append("\n");
                        builderChangedBlocks.append(Tools.concatStrings(bData, "\t"));
                    }
                    int blockIndex = 0;
                    // Second pass: every distinct block hash is written once to the rebuild file,
                    // numbered by the running blockCounter. Repeats only increase reusedBlocks.
                    for (String block : blocks) {
                        if (!block.trim().isEmpty() && !block.equals("\u00A0") && !block.trim().equals("&#160;")) {
                            // mGlossaryMaps[0] matches the language 0 preparation above, so the
                            // same hashes are found.
                            String[] p = prepareBlockForTranslation(block, id2, mGlossaryMaps[0]);
                            long hash1 = getHelpHash(p[0] + p[1]);
                            String[] bData = mExistingTranslations.get(hash1);
                            if (bData != null) {
                                if (uniqueHashes.contains(hash1)) {
                                    reusedBlocks++;
                                } else {
                                    uniqueBlocks++;
                                    // Cloned so that the running position written into column 1
                                    // and the hash written into column 0 change only the output
                                    // row, not the cached entry.
                                    String[] rowData = bData.clone();
                                    rowData[1] = String.valueOf(blockCounter);
                                    Tools.nanoTic();
                                    if (rowData[5].isEmpty()) {
                                        rowData[5] = preCleanUpTranslationBlock(rowData[4], rowData[4]);
                                    }
                                    timePreCleanUp += Tools.nanoToc();
                                    rowData[0] = String.valueOf(hash1);
                                    builderAllResources.append("\n");
                                    builderAllResources.append(Tools.concatStrings(rowData, "\t"));
                                    // Only the first block position of a flagged string goes to
                                    // captions. If that first block is blank, the string adds
                                    // nothing.
                                    if (addToCaptions && blockIndex == 0) {
                                        builderForCaptions.append("\n");
                                        builderForCaptions.append(Tools.concatStrings(rowData, "\t"));
                                    }
                                    bData[4].length();
                                    uniqueHashes.add(hash1);
                                    blockCounter++;
                                }
                            }
                        }
                        blockIndex++;
                    }
                } else {
                    builderAllResources.append("\n");
                    builderAllResources.append(line);
                    builderAllResources.append("\t");
                    builderAllResources.append(blockCounter);
                    builderOriginalToTranslate.append("\n");
                    builderOriginalToTranslate.append(line);
                    builderChangedBlocks.append("\n");
                    builderChangedBlocks.append(line);
                    builderAllPreTranslations.append("\n\n\n<!--############################################-->\n");
                    builderAllPreTranslations.append(line);
                    builderAllPreTranslations.append("\n<!--############################################-->\n\n");
                    blockCounter++;
                }
                task.doPublishProgress(lineCounter++);
            }
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 1; i++) {
                if (resultForDb[i].length() > 0) {
                    result.append(resultForDb[i]);
                    result.append("\n\n\n");
                }
            }
            // Each builder becomes its own resource, hash_to_name1 to hash_to_name5, even when it
            // is empty. Newlines are escaped as \n.
            for (int i = 0; i < hashResult.length; i++) {
                hashResult[i].insert(0, "<string name=\"hash_to_name" + (i + 1) + "\">").append("</string>");
                result.append(hashResult[i].toString().replace("\n", "\\n"));
                result.append("\n");
            }
            // In the glossary links, newlines become \n and "|" becomes the \t escape.
            result.append("<string name=\"glossary_links\">" + readFileFromAssets(context, ASSETS_TRANSLATIONS_FOLDER + "glossary_links.txt").replace("\n", "\\n").replace("|", "\\t") + "</string>\n\n");
            int bytesUsed = 0;
            // The header and resources root go around everything, so help_int.txt is a complete
            // resource file.
            result.insert(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n").append("\n</resources>");
            FileIo.writeToFile(result.toString(), Settings.mSdPath + "/Temp", "help_int.txt");
            if (builderTranslatedAndCorrected.length() > 0) {
                FileIo.writeToFile(builderTranslatedAndCorrected.toString(), Settings.mSdPath + "/Temp", "translated_and_corrected.txt");
            }
            if (builderChangedBlocks.length() > 0) {
                FileIo.appendToFile(builderChangedBlocks.toString() + "\n\n\n", Settings.mSdPath + "/Temp", "changed_blocks.txt");
            }
            if (builderAllResources.length() > 0) {
                FileIo.appendToFile(builderAllResources.toString(), Settings.mSdPath + "/Temp", "rebuildTranslations.txt");
            }
            if (builderForCaptions.length() > 0) {
                FileIo.appendToFile(builderForCaptions.toString(), Settings.mSdPath + "/Temp", "rebuildCaptions.txt");
            }
            // The cache is dropped after each run.
            mHashTranslations = null;

            resultMessage = "Strings to process: " + stringCount;
            resultMessage += "\nStrings processed: " + stringsProcessed;
            if (resourceMissing > 0) resultMessage +=
                                    "\nStrings missing: " + resourceMissing;
            if (resourceUnequal > 0) resultMessage +=
                                    "\nStrings unequal: " + resourceUnequal;
            if (resourceNonEnglish > 0) resultMessage +=
                                    "\nNon-English: " + resourceNonEnglish;
            if (resourceSuppressed > 0) resultMessage +=
                                    "\nStrings suppressed: " + resourceSuppressed;
            if (resourceTooShort > 0) resultMessage +=
                                    "\nStrings TooShort: " + resourceTooShort;
            if (uniqueBlocks > 0) resultMessage +=
                                    "\nBlocks unique: " + uniqueBlocks;
            if (reusedBlocks > 0) resultMessage +=
                                    "\nBlocks reused: " + reusedBlocks;

            for (int i = 0; i < 1; i++) {
                resultMessage += "\n\nLanguage: " + languages[i];
                if (stringsExisting[i] > 0) resultMessage +=
                                          "\nStrings use existing XML: " + stringsExisting[i];
                if (stringsModified[i] > 0) resultMessage +=
                                          "\nStrings use modified XML: " + stringsModified[i];
                if (valuesChanged[i] > 0) resultMessage +=
                                          "\nStrings transl. changed: " + valuesChanged[i];
                if (preTranslationChanged[i] > 0) resultMessage +=
                                          "\nStrings change preTransl: " + preTranslationChanged[i];
                if (stringsWithTranslations[i] > 0) resultMessage +=
                                          "\nStrings with translations: " + stringsWithTranslations[i];
                if (stringsUnfinished[i] > 0) resultMessage +=
                                          "\nStrings unfinished: " + stringsUnfinished[i];
                if (stringsMissing[i] > 0) resultMessage +=
                                          "\nStrings missing: " + stringsMissing[i];
                if (blocksToLookUp[i] > 0) resultMessage +=
                                          "\nBlocks to lookup: " + blocksToLookUp[i];
                if (blocksExisted[i] > 0) resultMessage +=
                                          "\nBlocks existed: " + blocksExisted[i];
                if (blocksCorrected[i] > 0) resultMessage +=
                                          "\nBlocks corrected: " + blocksCorrected[i];
                if (bytesExisted[i] > 0) resultMessage +=
                                          "\nBytes existed: " + bytesExisted[i];
                if (blocksTranslated[i] > 0) resultMessage +=
                                          "\nBlocks translated: " + blocksTranslated[i];
                if (bytesTranslated[i] > 0) resultMessage +=
                                          "\nBytes translated: " + bytesTranslated[i];
                if (blocksMissing[i] > 0) resultMessage +=
                                          "\nBlocks missing: " + blocksMissing[i];
                if (translationsFailed[i] > 0) resultMessage +=
                                          "\nTranslations failed: " + translationsFailed[i];
                if (bytesMissing[i] > 0) resultMessage +=
                                          "\nBytes missing: " + bytesMissing[i];
                bytesUsed += bytesTranslated[i];
            }
            // Mode 3 translates nothing, so the byte total is only an estimate there.
            resultMessage += "\n\n" + (mode == 3 ? "Total translation bytes to be used: " : "Total translation bytes used: ") + bytesUsed;
            if (mBlocksTranslatedSaved > 0) resultMessage +=
                                          "\nOf which translation blocks were saved: " + mBlocksTranslatedSaved;
            if (mBytesTranslatedSaved > 0) resultMessage +=
                                          "\nOf which translation bytes were saved: " + mBytesTranslatedSaved;
            long tac = Tools.toc();
            resultMessage += "\n\nTotal Duration: " + tac + " ms";
            resultMessage += "\nPrepare Strings: " + timePrepareStrings / 1000000L + " ms";
            resultMessage += "\nCheck Resources: " + timeLookup / 1000000L + " ms";
            resultMessage += "\nPrepare Blocks: " + timePrepare / 1000000L + " ms";
            resultMessage += "\nTranslate: " + timeTranslate / 1000000L + " ms";
            resultMessage += "\nPreCleanUp: " + timePreCleanUp / 1000000L + " ms";
            resultMessage += "\nCleanUp: " + timeCleanUp / 1000000L + " ms";
            // The timers are in nanoseconds and the total is in milliseconds, so the timer sum is
            // converted before subtracting.
            resultMessage += "\nRest: " + (tac - (timePrepareStrings + timePrepare + timeTranslate + timeLookup + timeCleanUp + timePreCleanUp) / 1000000L) + " ms";
            if (resourceUnequal > 0) {
                final String caption = "Strings between Resources and Assets unequal: " + resourceUnequal + resourceUnequalSample;
                // The dialog is posted through mHandler instead of being shown from this method.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Alerts.oneButton(context, caption);
                    }
                }, 200L);
            }
        }
        catch (Exception ex) {
            Tools.handleException(ex);
        }
        return resultMessage;
    }

}
