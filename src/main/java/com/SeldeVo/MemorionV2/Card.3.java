package com.SeldeVo.MemorionV2;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Card {

    public String[] fields;
    public int cardIdx;
    public String nodeName;
    public String parentName;
    public String level1Name;
    public String itemPath;
    public String[] itemPathElems;
    public double dayCreated;
    public int dayCommitted;
    public double dayChanged;
    public int dayLastReview;
    public int dayNextReview;
    public int currInt;
    public int prevInt;
    public int currDiff;
    public int prevDiff;
    public int recalls;
    public int lapses;
    public String answerHist;
    public long randomList;
    public long randomStudy;
    public int isInStudy;
    public long familyId;
    public int selected;
    public int isNode;
    public int lastGrade;
    public long uniqueId;
    public int dayMatured;
    public int dayEstablished;
    public String updateInfo;
    public int gameScore;
    public int answerMode;
    public int learningLevel;
    public String linkIds;
    public int cardFlags;
    public String tags;

    public static Pattern PATTERN_CLOZE_FIELDS_FIND;
    public static Pattern PATTERN_CLOZE_CONFIG;

    private CardTopNode mTopNode;
    private CardDatabase mDatabase;
    private Pattern PATTERN_CLOZE_IDX_ISO;

    /**
     * Layout: slot 0 index, 1..8 fields, 9 nodeName, 10 parentName, 11 level1Name, 12 itemPath,
     * then the numeric and text values up to tags in slot 41, so at least 42 strings are required.
     * With readVersion set, cardIdx is kept and slot 0 is still skipped. A non-numeric value in a
     * parsed slot throws NumberFormatException.
     */
    public void setFromStrings(String[] cardStrings, boolean readVersion) {
        if (!readVersion) {
            cardIdx = Integer.parseInt(cardStrings[0]);
        }
        // the card fields always start after the index slot
        int i = 1;

        for (int j=0; j<8; j++, i++) {
            fields[j] = cardStrings[i];
        }

        nodeName            = cardStrings[i++];
        parentName          = cardStrings[i++];
        level1Name          = cardStrings[i++];
        itemPath            = cardStrings[i++];
        dayCreated          = Double.parseDouble(cardStrings[i++]);
        dayCommitted        = Integer.parseInt(cardStrings[i++]);
        dayLastReview       = Integer.parseInt(cardStrings[i++]);
        dayNextReview       = Integer.parseInt(cardStrings[i++]);
        currInt             = Integer.parseInt(cardStrings[i++]);
        prevInt             = Integer.parseInt(cardStrings[i++]);
        currDiff            = Integer.parseInt(cardStrings[i++]);
        prevDiff            = Integer.parseInt(cardStrings[i++]);
        recalls             = Integer.parseInt(cardStrings[i++]);
        lapses              = Integer.parseInt(cardStrings[i++]);
        answerHist          = cardStrings[i++];
        randomList          = Long.parseLong(cardStrings[i++]);
        randomStudy         = Long.parseLong(cardStrings[i++]);
        isInStudy           = Integer.parseInt(cardStrings[i++]);
        familyId            = Long.parseLong(cardStrings[i++]);
        selected            = Integer.parseInt(cardStrings[i++]);
        isNode              = Integer.parseInt(cardStrings[i++]);
        lastGrade           = Integer.parseInt(cardStrings[i++]);
        uniqueId            = Long.parseLong(cardStrings[i++]);
        dayMatured          = Integer.parseInt(cardStrings[i++]);
        dayEstablished      = Integer.parseInt(cardStrings[i++]);
        updateInfo          = cardStrings[i++];
        gameScore           = Integer.parseInt(cardStrings[i++]);
        answerMode          = Integer.parseInt(cardStrings[i++]);
        learningLevel       = Integer.parseInt(cardStrings[i++]);
        linkIds             = cardStrings[i++];
        cardFlags           = Integer.parseInt(cardStrings[i++]);
        dayChanged          = Double.parseDouble(cardStrings[i++]);
        tags                = cardStrings[i];
    }

    /**
     * Slots 9..12 must stay in step with the order read in setFromStrings.
     */
    public void updatePathValuesInStrings(String[] cardStrings) {
        // path values follow the index slot and the eight card fields
        int i = 9;

        cardStrings[i++] = nodeName;
        cardStrings[i++] = parentName;
        cardStrings[i++] = level1Name;
        cardStrings[i] = itemPath;
    }

    public static Calendar getCalender(int dayNumber) {
        Calendar c = Calendar.getInstance();
        // The long literal keeps the multiplication in 64 bits; as int arithmetic, 86400000 times
        // any day number above 24 would overflow.
        c.setTimeInMillis(dayNumber * 86400000L);
        return c;
    }

    public static String toDateString(double doubleDayNum) {
        if (doubleDayNum >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.sDateFormat.contains("Device") && !Settings.sDateFormat.isEmpty()) {
                // The fractional part of the day number is dropped.
                LocalDate ld = LocalDate.ofEpochDay((long) Math.floor(doubleDayNum));
                // In DateTimeFormatter patterns lowercase 'm' is minute-of-hour and 'M' is month,
                // so a setting such as "dd.mm.yyyy" becomes "dd.MM.yyyy".
                String formPattern = Settings.sDateFormat.replace('m', 'M');
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formPattern);
                return dtf.format(ld);
            } else {
                // Below API 26, or for a "Device" or empty format setting, the device locale style
                // is used: MEDIUM only when the setting contains "medium".
                Date d = new Date(((long) Math.floor(doubleDayNum)) * 86400000L);
                return DateFormat.getDateInstance(Settings.sDateFormat.contains("medium") ? DateFormat.MEDIUM : DateFormat.SHORT).format(d);
            }
        }
        return "N/A";
    }

    // creates a string from a day count in reverse order
    public static String toDateStringReverse(double dayNum) {
        if (dayNum >= 0) {
            // 8.64E07 is milliseconds per day. A fractional day adds the time of day, e.g. 1.5 is
            // noon on the day after the epoch in UTC. Parts are not zero-padded and the time uses
            // '-' as separator.
            Date date = new Date((long) (8.64E07 * dayNum));
            // A fraction under 0.00001 day, about 0.86 s, counts as a whole day and prints only
            // the date.
            if (Math.abs(dayNum - Math.round(dayNum)) > .00001) {
                return (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate()
                        + " " + date.getHours() + "-" + date.getMinutes() + "-" + date.getSeconds();
            } else {
                return (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
            }
        }
        return "N/A";
    }

    public static String toShortDateString(double doubleDayNum) {
        if (doubleDayNum >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LocalDate ld = LocalDate.ofEpochDay((long) Math.floor(doubleDayNum));
                // This fixed pattern ignores the date format setting.
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd.MM.yy");
                return dtf.format(ld);
            } else {
                Date d = new Date(((long) Math.floor(doubleDayNum)) * 86400000L);
                return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
            }
        }
        return "N/A";
    }

    public static int convertToDay(int year4Digit, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(year4Digit, month-1, dayOfMonth);
        // Calendar months are zero-based, so month must be passed as 1..12. set() keeps the
        // current time of day, which is under one day and is dropped by the integer division.
        // Adding the zone and DST offsets makes the count follow the local calendar date. Dates
        // before 1970 give -1, which the date formatters show as "N/A".
        int dayCount = (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L);

        return dayCount < 0 ? -1 : dayCount;
    }

    /**
     * Returns " OR "-joined conditions with the leading " OR " removed, and appends one
     * tab-prefixed argument to args per condition, so placeholders and arguments stay aligned.
     * With no parts, or an empty first part, nothing is appended.
     */
    private String getFriendsString(String fieldName, String[] fieldParts, StringBuilder args, boolean noCase) {
        String LIKE_OR_GLOB;
        StringBuilder tempS = new StringBuilder();

        if (fieldParts.length == 0 || fieldParts[0].isEmpty()) {
            return "";

        } else {
            int i = 0;
            for (String part : fieldParts) {
                // at most 10 parts per field are used
                if (i == 10) {
                    break;
                }
                if (noCase) {
                    LIKE_OR_GLOB = " OR " + fieldName + " LIKE ?";
                    // A '%' inside the block becomes '_' so it matches one character instead of
                    // any run; the added '%' on both sides makes this a substring match.
                    args.append("\t").append("%").append(part.replace("%", "_")).append("%");
                } else {
                    LIKE_OR_GLOB = " OR " + fieldName + " GLOB ?";
                    // GLOB metacharacters '[', ']' and '*' become '?', each matching exactly one
                    // character, and the match is case-sensitive.
                    args.append("\t").append("*").append(part.replace("[", "?").replace("]", "?").replace("*", "?")).append("*");
                }
                tempS.append(LIKE_OR_GLOB);
                ++i;
            }
            // Removes the leading " OR " of the first condition.
            tempS.delete(0, 4);
        }
        return tempS.toString();
    }

    /**
     * Searches for cards with the same or similar content.
     *
     * @param fieldStrings The field contents of the card; may be null, in which case only peers and linked cards
     * are searched.
     * @param attemptReverseMatches If false, linked cards and cards with similar Field1/Field2 content are
     * searched as well.
     * @param showDebugInfo Passed on to Tools.getBlocks when splitting field contents into blocks.
     * @return int array of the results, each element being made up of the cardIdx * 4 + n, such that n divides
     * the elements into blocks that reflect the type of similarity
     */
    public int[] searchPeers(String[] fieldStrings, boolean attemptReverseMatches, boolean showDebugInfo) {
        StringBuilder sFCond = new StringBuilder();
        StringBuilder args = new StringBuilder();
        String whereClause;
        String familyNodeFullName;
        String peerIdString = String.valueOf(familyId);

        // first results: cards with same content ("f"), second: cards with peers ("p"), third cards with similar
        // content ("s"), fourth: cards with same association i.e. which are linked ("c").
        int[] results = new int[999];
        int fIdx = 0;
        boolean noCase = !Settings.sFriendsCaseSensitive;
        CardNode familyNode;

        try {
            // If the node for the item path cannot be resolved, the search returns no results.
            familyNode = mTopNode.getNode(this.itemPathElems).getFamilyRangeNode();
        } catch (Exception e) {
            if (this.itemPathElems == null) {
                Tools.logProg("itemPathElem == null");
            } else {
                Tools.logProg("itemPathElem: " + Tools.concatStrings(this.itemPathElems, "/"));
            }
            Tools.handleException(e, false);
            return new int[0];
        }
        familyNodeFullName = familyNode.getFullName();
        sFCond.append("ItemPath GLOB '");
        // quotes in the node name must not end the SQL string literal
        sFCond.append(familyNodeFullName.replace("'", "''")).append("*'");
        whereClause = sFCond.toString();
        // This is built before whereClause gets the similarity conditions prepended, so it matches
        // only on PeerId and the family path.
        final String WHERE_CLAUSE_BASE = "PeerId = ? AND " + whereClause;

        // obtains list of things to ignore
        String [] valuesToIgnore = Settings.sTokensToIgnore.split("\n", -1);
        HashSet<String> avoidTokenSet = new HashSet<>(Arrays.asList(valuesToIgnore));

        // add additional entries
        valuesToIgnore = new String[] {"Settings", "t", "f", "a", "0", "1", "2", "3", "4", "5", "6" };

        avoidTokenSet.addAll(new HashSet<>(Arrays.asList(valuesToIgnore)));

        String fieldStrings2[];
        String[] tempS1;
        String fieldStringParts1[];
        String fieldStringParts2[];
        int[] tempList;

        if (fieldStrings != null) {
            // copies strings
            fieldStrings2 = fieldStrings.clone();

            // removes advanced text from input strings to make a better comparison
            fieldStrings2[0] = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldStrings2[0]).replaceAll("").trim();
            fieldStrings2[1] = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldStrings2[1]).replaceAll("").trim();

            // removes settings line from input strings to make a better comparison
            fieldStrings2[0] = _ClozeAssistantPage.PATTERN_CLOZE_SETTINGS_FORMAT.matcher(fieldStrings2[0]).replaceAll("");
            fieldStrings2[1] = PATTERN_CLOZE_IDX_ISO.matcher(fieldStrings2[1]).replaceAll("");

            String fieldStrings3[]= fieldStrings2.clone();
            // Tabs become spaces because the LIKE/GLOB arguments are later joined with tabs and
            // split on tabs; a tab inside a block would shift every following argument onto the
            // wrong placeholder.
            fieldStrings3[0] = fieldStrings3[0].replace('\t', ' ');
            fieldStrings3[1] = fieldStrings3[1].replace('\t', ' ');

            // for cloze cards only the first field is compared, without cloze markup
            boolean sameFieldsMatch = PATTERN_CLOZE_FIELDS_FIND.matcher(fieldStrings2[1] + '\t' + fieldStrings2[0]).matches();

            if (sameFieldsMatch) {
                fieldStrings3[1] = "";
                fieldStrings3[0] = PATTERN_CLOZE_IDX_ISO.matcher(fieldStrings3[0]).replaceAll("");
                fieldStrings3[0] = PATTERN_CLOZE_CONFIG.matcher(fieldStrings3[0]).replaceAll("");
            }

            // The delimiter setting holds several delimiters separated by '/'.
            tempS1 =  Settings.getTokenDelimiter().split("/", -1);
            fieldStringParts1 = Tools.getBlocks(fieldStrings3[0], tempS1, false, noCase, showDebugInfo, avoidTokenSet);
            fieldStringParts2 = Tools.getBlocks(fieldStrings3[1], tempS1, false, noCase, showDebugInfo, avoidTokenSet);
            String friendsCommand1 = getFriendsString("Field1", fieldStringParts1, args, noCase);
            String friendsCommand2 =  getFriendsString("Field2", fieldStringParts2, args, noCase);

            // combine friendsCommands
            if (friendsCommand1.isEmpty()) {
                if (!friendsCommand2.isEmpty()) {
                    whereClause = "(" + friendsCommand2 + ") AND " + whereClause;
                }
            } else {
                if (!friendsCommand2.isEmpty()) {
                    whereClause = "(" + friendsCommand1 + " OR " + friendsCommand2 + ") AND " + whereClause;
                } else {
                    whereClause = "(" + friendsCommand1 + ") AND " + whereClause;
                }
            }

            // This turns sFCond into "PeerId = ? AND ItemPath GLOB '...*' AND Field1 = ? ... AND
            // Field8 = ?", nine placeholders matching the nine arguments of the query below.
            sFCond.insert(0, " = ? AND ").insert(0, "PeerId").append(" AND ");
            sFCond.append("Field1").append(" = ? AND ").append("Field2").append(" = ? AND ")
                  .append("Field3").append(" = ? AND ").append("Field4").append(" = ? AND ")
                  .append("Field5").append(" = ? AND ").append("Field6").append(" = ? AND ")
                  .append("Field7").append(" = ? AND ").append("Field8").append(" = ?");

            String whereClause2 = sFCond.toString();

            // find cards with same fields
            if (familyId != 0L) {
                Cursor c = this.mDatabase.queryCursor(false, false, "FlashCards", new String[] { "_id" },
                        whereClause2, new String[] {peerIdString, fieldStrings2[0], fieldStrings2[1],
                                fieldStrings2[2], fieldStrings2[3], fieldStrings2[4], fieldStrings2[5], fieldStrings2[6], fieldStrings2[7]}, null, null, null, null);

                int count = c.getCount();
                tempList = new int[count];

                // The card itself is excluded; slots left unread stay 0.
                for (int j = 0; j < count && c.moveToNext() && fIdx < 999; j++) {
                    tempList[j] = c.getInt(0);
                    if (tempList[j] != cardIdx && fIdx < 999) {
                        results[fIdx++] = tempList[j] * 4;
                    }
                }
                c.close();

            } else {
                tempList = new int[0];
            }
        } else {
            tempList = new int[0];
            fieldStrings2 = fieldStrings;
            tempS1 = null;
            fieldStringParts1 = null;
            fieldStringParts2 = null;
        }

        // also look for peers
        int[] peerCardIdxList = new int[0];

        if (familyId != 0L) {
            Cursor c = this.mDatabase.queryCursor(false, false, "FlashCards", new String[] { "_id" },
                WHERE_CLAUSE_BASE, new String[] {peerIdString}, null, null, null, null);

            int count = c.getCount();
            peerCardIdxList = new int[count];
            for (int j = 0; j < count && c.moveToNext() && fIdx < 999; j++) {
                peerCardIdxList[j] = c.getInt(0);

                // Cards already listed as same-field matches are not repeated as peers, so each
                // card appears once under its first type.
                if (peerCardIdxList[j] != cardIdx && !Tools.contains(tempList, peerCardIdxList[j])) {
                    results[fIdx++] = peerCardIdxList[j] * 4 + 1;
                }
            }
            c.close();
        }

        if (!attemptReverseMatches) {
            // find linked cards
            int[] linkedCardIdxList = this.mTopNode.getLinkedCardIdxList(uniqueId, this.linkIds);

            for (int j = 0; j < linkedCardIdxList.length && fIdx < 999; j++) {
                int linkedCardIdx = linkedCardIdxList[j];

                // -1 marks a link that did not resolve to a card.
                if (linkedCardIdx == cardIdx || linkedCardIdx == -1)
                    continue;
                if (fieldStrings2 != null && (Tools.contains(tempList, linkedCardIdx) ||
                                              Tools.contains(peerCardIdxList, linkedCardIdx))) {
                    continue;
                }
                if (Tools.contains(peerCardIdxList, linkedCardIdx)) {
                    continue;
                }

                results[fIdx++] = linkedCardIdx * 4 + 3;
            }

            // additionally search for cards with similar f1 and/or f2
            if (args.length() > 0 && (!fieldStrings2[0].equals("") || (!fieldStrings2[1].equals("") || !fieldStrings2[0].equals(fieldStrings2[1])))) {

                Log.v("Card", whereClause);

                // substring(1) drops the leading tab from the first argument. Spaces, dots,
                // commas, newlines and semicolons become '_', which LIKE treats as any single
                // character.
                String fieldParts = args.substring(1).toString().replace(' ', '_').replace('.', '_')
                        .replace(',', '_').replace('\n', '_').replace(';', '_');

                Cursor c2 = null;
                try {
                    String[] FIELDS = new String[] { "_id", "Field1", "Field2" };

                    c2 = this.mDatabase.queryCursor(false, false, "FlashCards",
                            FIELDS, whereClause, fieldParts.split("\t", -1), null, null, null, null);

                } catch (Exception e) {
                    Tools.logProg("f1: " + fieldStrings2[0]);
                    Tools.logProg("f2: " + fieldStrings2[1]);
                    try {
                        Tools.logProg("f1: " + URLEncoder.encode(fieldStrings2[0], "UTF-8"));
                        Tools.logProg("f2: " + URLEncoder.encode(fieldStrings2[1], "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        Tools.handleException(e1);
                    }

                    Tools.logProg("fp1: " + Tools.concatStrings(fieldStringParts1, "\t"));
                    Tools.logProg("fp2: " + Tools.concatStrings(fieldStringParts2, "\t"));

                    Tools.logProg("sF: " + whereClause + ", fP: " + fieldParts.replace("\t", ">>>").replace("\n", "<NL>"));

                    Tools.handleException(e);
                }
                if (c2 != null) {
                    // The parts arrays are non-null here because args is non-empty only after they
                    // were built.
                    HashSet<String> fieldStringSet1 = new HashSet<>(Arrays.asList(fieldStringParts1));
                    HashSet<String> fieldStringSet2 = new HashSet<>(Arrays.asList(fieldStringParts2));
                    int cLen = c2.getCount();

                    for (int i = 0; i < cLen && c2.moveToNext() && fIdx < 999; i++) {
                        int linkedCardIdx = c2.getInt(0);
                        if (linkedCardIdx == cardIdx || Tools.contains(tempList, linkedCardIdx) || Tools.contains(peerCardIdxList, linkedCardIdx)) {
                            continue;
                        }
                        if (Tools.contains(linkedCardIdxList, linkedCardIdx)) {
                            continue;
                        }
                        boolean word1Found = false;
                        boolean word2Found = false;
                        String f1 = c2.getString(1);
                        String f2 = c2.getString(2);

                        // Checks words of f1 and f2 with words of fieldString1 and fieldString2
                        if (!fieldStrings2[0].equals("") && !f1.equals("")) {
                            // The SQL match is substring-based; this rechecks that a whole block
                            // of the candidate occurs among the card's own blocks.
                            word1Found = Tools.findAnyStringInSet(Tools.getBlocks(f1, tempS1, true, noCase, showDebugInfo, avoidTokenSet), fieldStringSet1);
                        }

                        if (!fieldStrings2[1].equals("") && !f2.equals("")) {
                            word2Found = Tools.findAnyStringInSet(Tools.getBlocks(f2, tempS1, true, noCase, showDebugInfo, avoidTokenSet), fieldStringSet2);
                        }

                        if (word1Found || word2Found) {
                            if (Tools.contains(peerCardIdxList, linkedCardIdx)) {
                                continue;
                            }
                            results[fIdx++] = linkedCardIdx * 4 + 2;
                        }
                    }
                    c2.close();
                }
            }
        }

        // copies results into an array of proper length
        int[] resultsShort = new int[fIdx];

        for (int j = 0; j < fIdx; j++) {
            resultsShort[j] = results[j];
        }
        return resultsShort;
    }
}
