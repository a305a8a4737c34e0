/*
 * Models one flashcard: eight text fields plus scheduling state, with conversions to and from a
 * delimited save string, SharedPreferences, a string array and rows of the FlashCards table.
 * isClozeCard parses cloze markup once and leaves its result in static fields. getFormattedText
 * then reads those fields while it merges the card's fields into a CardNode template, builds the
 * complete HTML page for a WebView and registers each tappable element in sClickableLinks.
 * getNextInterval and getNextIntervalInStudy grade an answer and update intervals, the packed
 * isInStudy word and answerHist, then call validateReviewSpacing to spread siblings sharing a
 * familyId. Static helpers delete, release and re-randomise cards chosen by raw SQL WHERE clauses.
 */
package com.SeldeVo.MemorionV2;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import android.os.Build;
import android.util.Log;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import android.content.Context;
import java.util.Set;
import java.util.regex.Matcher;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import android.view.View;
import android.graphics.Color;
import android.view.ViewGroup;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import java.io.FileNotFoundException;
import java.io.IOException;

//---------------------------------------------------------------------
// Class representing a single card
//---------------------------------------------------------------------

public class Card {
    /**
     * Eight text fields; the constructor, readCard and analyseSavedString each leave exactly eight
     * slots. Cloze detection, peer search and conjugation treat index 0 as the prompt and index 1
     * as the answer. readCard turns database nulls into empty strings, so equals() comparisons
     * elsewhere do not meet null.
     */
    public String[] fields;
    public String nodeName;
    public String parentName;
    public String level1Name;
    public String itemPath = "UnknownPath";
    /**
     * Day number of creation with the current fraction of the day added, so the value is
     * fractional; toDateStringReverse prints a time part for such values.
     */
    public double dayCreated = CardDatabase.getTodayAsDay() + CardDatabase.getTime();
    /**
     * -1 means never committed. Values below -1 mark a suspended card: setSuspended maps d to -3 -
     * d (100 becomes -103). isActivated, isSuspended and isDue all test against -1.
     */
    public int dayCommitted = -1;
    public double dayChanged = -1;
    public int dayLastReview = -1;
    /**
     * Day number of the next due date, or -1 when there is none. getNextInterval sets it to today
     * plus the new interval, and setSuspended mirrors it with the same -3 - d mapping as
     * dayCommitted.
     */
    public int dayNextReview = -1;
    public int currInt = -1; // current Interval
    public int prevInt = -1; // previous Interval
    /**
     * Penalty points in the range 0 to 100 after each graded review; higher values shrink the
     * interval multiplier in getNextInterval.
     */
    public int currDiff = -1;
    public int prevDiff = -1;
    /**
     * Counts of successful and failed reviews; getNextInterval resets both to 0 on the first
     * commit, after the increment for that grade.
     */
    public int recalls = 0;
    public int lapses = 0;
    /**
     * Answer history: entries separated by ';', each split by '/'. Graded entries read
     * label/interval/day.fraction/seconds (makeAnswerHistReview); study-session entries read S or
     * R/count/day/seconds (makeAnswerHistStudy).
     */
    public String answerHist = "";
    /**
     * Sort keys drawn from 0 to 2^28. releaseCards pushes randomList above that range. The low 12
     * bits of randomStudy add a ±10% jitter to review intervals, and its lowest bit picks between
     * two first intervals in study.
     */
    public long randomList = Math.round(Math.random() * 268435456);
    public long randomStudy = Math.round(Math.random() * 268435456);
    /**
     * Packed study state, 0 when the card is not in study. Bits 0-2 hold the step id, bits 3-5 the
     * repeat count and bits 6-8 a timestamp value. Bit 9 (512) marks cram mode, bit 10 (1024)
     * suspend after cramming, and from bit 14 up sits the time returned by appendNextTime.
     */
    public int isInStudy = 0;
    /**
     * 0 means the card has no family; cards sharing a non-zero value are siblings, found by
     * searchPeers and kept apart in time by validateReviewSpacing.
     */
    public long familyId = 0;
    public int selected = 0;
    public int isNode = 0;
    public int lastGrade = -1;
    /**
     * Drawn from the shared xorshift sequence in randomLongNumber; the Bond table and linked-card
     * lookups refer to cards by this value, not by the row index.
     */
    public long uniqueId = genRandomId("");
    /**
     * A positive value is the day the interval first reached 20 days (matured) or 200/1000 days
     * (established). getNextInterval stores negative values when that status is lost: -today on a
     * drop, and -10000 - today in dayMatured after a failure.
     */
    public int dayMatured = 0;
    public int dayEstablished = 0;
    public String updateInfo = "";
    public int gameScore = 0;
    /**
     * -1 means the value is inherited from the owning CardNode; getAnswerMode and getLearningLevel
     * resolve it.
     */
    public int answerMode = -1;
    public int learningLevel = -1;
    /**
     * Comma-separated Bond table ids, placed verbatim into an SQL IN list by
     * removeCardFromLinkTable; empty when the card has no links.
     */
    public String linkIds = "";
    /**
     * Bit set addressed through getCardFlag and setCardFlag; validateReviewSpacing skips cards
     * with bit 0 set.
     */
    public int cardFlags = 0;
    /**
     * Space-separated tags held without outer spaces; getValues writes them padded as ' tags ' and
     * readCard trims the padding again.
     */
    public String tags = "";
    /**
     * itemPath split on '/'. Element 0 is the part before the first slash, element 1 the level-1
     * name and the last element the node name; used to find this card's CardNode.
     */
    public String[] itemPathElems = new String[0];

    /**
     * Emphasis wrappers for the active cloze; '°°' marks where the text goes and callers split on
     * it.
     */
    public static final String EMPHASIS_STYLE_2 = "<big><b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b></big>";
    public static final String EMPHASIS_STYLE_3 = "<mark>\u00b0\u00b0</mark>";
    public static final String EMPHASIS_STYLE_4 = "<em>\u00b0\u00b0</em>";
    public static final String EMPHASIS_STYLE_DEFAULT = "<b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b>";
    static final String LL_INHERITED_W_ICON = "[[R.ic_button_ll_0i]] Level inherited";
    static final String LL_NOT_SET = "Level not set";
    static final String LL_NOT_SET_W_ICON = "[[R.ic_button_ll_0]] Level not set";
    static final String NO_READ = "[NoRead]";
    private static final int MAX_PEER_GROUP_SIZE = 999;
    /**
     * Written as the second column by generateSaveString; analyseSavedString reads versions 0 to
     * 17 and reports any other as unknown.
     */
    public static final int CARD_VERSION = 17;
    /**
     * Line prefix for random-order lists, matched by RANDOM_LIST_REGEX and
     * RANDOM_LIST_ELEMENT_REGEX.
     */
    static final String RANDOM_LIST_POSSIBLE_MARKER = "\u2684 ";
    private static final String TAG = "Card";

    /**
     * Outputs of isClozeCard: the rendered prompt, the hidden answers joined by CLOZE_SEPA, and
     * the hint of the active cloze. getFormattedText copies them into fields 0 and 1 when
     * sHasCloze is true.
     */
    public static String sCloze1st = "";
    public static String sCloze2nd = "";
    public static String sClozeHint = "";

	/**
	 * Cache flag for isClozeCard. null makes the next call recompute every cloze static; true or
	 * false makes later calls return at once without looking at their arguments. readCard,
	 * checkIfClozeCard with isPromptField, and isClozeCardWithReset set it back to null.
	 */
	public static Boolean sHasCloze = null;
    /**
     * Set to true by getFormattedText when extras are hidden. While it is non-null, every Read or
     * AddRead tag is rendered without its speak button.
     */
    public static Boolean sHideSpeakButtonOnPage3;
    /**
     * Maps card index to item path for family members of cards chosen for deletion. Rebuilt by the
     * static removeCardFromDatabase and read by getFamilyCardsFromStacks and
     * extractStacksWithFamilyCards.
     */
    static HashMap<Integer, String> sLinkedFamilyCardsMap;
    public static String[] sMultipleChoiceAnswers;
    /**
     * Item path to number of such family cards, rebuilt by extractStacksWithFamilyCards.
     */
    static HashMap<String, Integer> sStacksWithFamilyCardsMap;

    /**
     * Incremented on every committed grade; their lowest bit alternates, adding one day to some
     * early intervals every other time.
     */
    public static int sToggle1stReview;
    public static int sToggle2ndReview;
    public static Boolean sClozeMoreContext = false;
    public static Boolean sClozeShowAll = false;
    public static Boolean sClozeFlipBack = false;
    public static boolean sAnchorInserted = false;
    public static int sClozeLabelOffset = 0;
    /**
     * Active-cloze selector in the answer field: 'c' with up to three digits, or 'ci' for showing
     * every cloze resolved.
     */
    public static Pattern PATTERN_CLOZE_INDEX = Pattern.compile("c(?:\\d{1,3}|i)");
    /**
     * Matches the string answer + tab + prompt when the answer is a cloze selector and the prompt
     * holds at least one [cN::...], e.g. c2 + tab + 'The [c1::sun] is a [c2::star]'.
     */
    public static Pattern PATTERN_CLOZE_FIELDS_FIND = Pattern.compile("(?s)^(c(?:\\d{1,3}|i))\t.*\\[c\\d{1,3}::.*\\].*");
    public static Pattern PATTERN_CLOZE_FIND = Pattern.compile("\\[c\\d{1,3}::.*\\]");
    /**
     * Settings marker such as '[Settings::p,2,1,3,t]', optionally wrapped in <small>. Group 1
     * holds the comma- or pipe-separated values, which isClozeCard splits into before, after,
     * context-line and flag entries.
     */
    public static Pattern PATTERN_CLOZE_CONFIG = Pattern.compile("(?:<small>)?\\[Settings:: ?([pm0-9]?(?:[,|] ?[0-9a]?){0,5}(?:[,|] ?[tf]?){0,7})\\](?:</small>)?");
    public static Pattern PATTERN_CLOZE_CONFIG_V1 = Pattern.compile("(?:<small>)?\\[Settings::([pm0-9](?:, ?[0-6a]?){3}(?:[,|] ?[tf]?){7})\\](?:</small>)?");
    public static Pattern PATTERN_MULTIPLE_CLOZE = Pattern.compile("(?s)\\].*\\[c\\d{1,3}::");
    /**
     * Separator between the answers of several occurrences of the active cloze in sCloze2nd.
     */
    public static char CLOZE_SEPA = '\n';
    /**
     * Two or more consecutive lines starting with the same marker '1. ', 'a. ', 'A. ', 'i. ' or
     * 'I. ' (also after '<small> '). Group 1 is that marker, used to relabel visible items.
     */
    static final Pattern HAS_NUMBERED_LIST_PATTERN = Pattern.compile("(?m)(?:^|<small> )([1aAiI]\\. )[^\\n]*?\\n(\\1[^\\n]*(\\n|$))+");
    /**
     * Group 1 is the cloze id such as 'c3' and group 2 its content, which may still carry a
     * '::hint' suffix; the hinted variant below splits the hint into group 3.
     */
    public static final Pattern CLOZE_PATTERN = Pattern.compile("\\[(c\\d{1,3})::([^\\]]+)\\]");
    public static final Pattern CLOZE_PATTERN_W_HINTS = Pattern.compile("\\[(c\\d{1,3})::([^\\]]+?)(?:::([^\\]]+))?\\]");
    /**
     * Three or more cloze items on consecutive lines, each optionally preceded by a list marker.
     */
    public static final Pattern ALL_CLOZES_PATTERN = Pattern.compile("\\n*(?:[1aAiI]. |\\* )?\\[c\\d{1,3}::([^\\]]+)\\](\\n+?(?:(?:[1aAiI]. |\\* )?\\[c\\d{1,3}::([^\\]]+)\\])){2,}\\n*");
    public static final Pattern HAS_TITLE_PATTERN = Pattern.compile("^.+\n\n");
    public static boolean sHasMath = false;
    public static boolean sHasBootstrap = false;
    static final Pattern UNORDERED_LIST_POSSIBLE_REGEX = Pattern.compile("\\* ");
    static final Pattern UNORDERED_LIST_REGEX = Pattern.compile("(?m)(?:^|<small> )((?:\\* [^\\n]*?\\n(\\* [^\\n]*(\\n|$))+))");
    static final Pattern UNORDERED_LIST_ELEMENT_REGEX = Pattern.compile("\\* ([^\\n]*)(\\n|$)");
    static final Pattern RANDOM_LIST_REGEX = Pattern.compile("(?m)(?:^|<small> )((?:\u2684 [^\\n]*?\\n(\u2684 [^\\n]*(\\n|$))+))");
    static final Pattern RANDOM_LIST_ELEMENT_REGEX = Pattern.compile("\u2684 ([^\\n]*)(\\n|$)");
    static final Pattern ORDERED_LIST_POSSIBLE_REGEX = Pattern.compile("[1aAiI]\\. ");
    static final Pattern ORDERED_LIST_REGEX = Pattern.compile("(?m)(?:^|<small> )((?:[1aAiI]\\. [^\\n]*?\\n([1aAiI]\\. [^\\n]*(\\n|$))+))");
    static final Pattern ORDERED_LIST_ELEMENT_REGEX = Pattern.compile("([1aAiI])\\. ([^\\n]*)(\\n|$)");
    static final Pattern ANY_LIST_ELEMENT_REGEX = Pattern.compile("(\\*|[1aAiI]\\.) ([^\\n]*)(\\n|$)");
    static final Pattern ANY_LIST_LINE_BEGIN = Pattern.compile("(?m)(^)((\\*|[1aAiI]\\.|\u2684) )");
    /**
     * Custom inline formats. '<fs:120%>text</fs>' (groups 1-2) sets a size;
     * '<fc:#rrggbb>text</fc>' or '<mc:#rrggbb>text</mc>' (groups 3-5) set colours.
     * convertCustomTags turns them into HTML.
     */
    static final Pattern SPECIAL_FORMATS_PATTERN = Pattern.compile("(?s)<(?:(?:fs:(\\d{2,3})%>(.*?)<\\/fs>)|(?:([fm]c):#([0-9a-f]{6})>(.*?)<\\/\\3>))");
    static final Pattern ALL_FORMATS_PATTERN = Pattern.compile("(?s)<(?:(?:fs:(\\d{2,3})%>(.*?)<\\/fs>)|(?:([fm]c):#([0-9a-f]{6})>(.*?)<\\/\\3>)|(?:([bisu])>(.*?)<\\/\\6>)|(?:(big|small|sub|sup)>(.*?)<\\/\\8>))");
    /**
     * Table source: '##' at a line start or right after a closing ol, ul or table tag, then
     * optional flags in brackets (group 1), then a header line and at least one line containing
     * '|' (group 2).
     */
    static final Pattern TABLE_REGEX = Pattern.compile("(?:^|ol>|ul>|table>)##(?:\\[([HLGSFClcr1-9]+)\\])?(.*?\\n(?:.*?\\|.*?\\n)+)", Pattern.MULTILINE);
    /**
     * Targets of the tappable elements in the page last built by getFormattedText, in the order
     * the elements were emitted. Cleared at the start of each build; the download task also
     * appends to it.
     */
    public static ArrayList<String> sClickableLinks = new ArrayList<>(20);
    /**
     * Size suffix after a media file name: ' w40%' sets an absolute width, ' r50%' scales the
     * stack's default size.
     */
    private static Pattern mImageResizePattern = Pattern.compile(" (w|r)(\\d{1,3})%");
    /**
     * Palette consulted by codeGenderColor, indexed through the gender colour settings.
     */
    private static ArrayList<Integer> GENDER_COLORS = MemoColorPicker.HSVColors(MemoColorPicker.CM_GENDER);
    /**
     * State of the xorshift generator, seeded from System.nanoTime when the class loads and
     * advanced by every randomLongNumber call.
     */
    public static long randSeed = initRandom();

    /**
     * Taken from _ItemListPage statics when the card is constructed, so a card created before
     * those are set holds null references.
     */
    private CardDatabase mDatabase = _ItemListPage.sDatabase;
    private CardTopNode mTopNode = _ItemListPage.sTopNode;
    /**
     * Queue of pending downloads with entries 'url TAB cacheFile TAB token'. It is guarded by
     * synchronizing on the list itself, because WebLinkDownloadTask consumes it on a worker
     * thread.
     */
    private ArrayList<String> mLinksToLoad = new ArrayList<>();
    private WebView mWebView;

    private String name;
    /**
     * HTML returned by the last getFormattedText call; the download task patches finished media
     * into it and reloads the WebView with it.
     */
    public String mLastFormattedText = "";

    /**
     * Newline-separated tokens of downloads started by the latest formatting. A finished download
     * patches the page only if its token is still listed, and each build resets the list.
     */
    private String mCardRandomList = "";

    /**
     * Row id (_id) in FlashCards, -1 for a card not read from the table.
     */
    public int cardIdx = -1;

    /**
     * Placeholder images for remote media: one while loading, others when storage, connection,
     * format or download fails.
     */
    final String ASSET_LOADING = "file:///android_asset/Icons/loading.gif";
    final String ASSET_WEBLINK_NOT_FOUND = "file:///android_asset/Icons/WeblinkNotFound.png";
    final String ASSET_CANNOT_WRITE_TO_SD_CARD = "file:///android_asset/Icons/CannotWriteToSdCard.png";
    final String ASSET_NO_DATA_CONNECTION = "file:///android_asset/Icons/NoDataConnection.png";
    final String ASSET_FILE_NOT_ON_SD_CARD = "file:///android_asset/Icons/FileNotOnSdCard.png";
    final String ASSET_INVALID_IMAGE_FORMAT = "file:///android_asset/Icons/InvalidImageFormat.png";
    final String ASSET_RETURNS_HTML = "file:///android_asset/Icons/ReturnsHTML.png";
    final String ASSET_EMPTY_LINE = "file:///android_asset/Icons/EmptyLine.png";

    /**
     * Selector tokens 'cN' or 'ci' standing alone as words; removed from a cloze prompt before the
     * peer search tokenises it.
     */
    private Pattern PATTERN_CLOZE_IDX_ISO = Pattern.compile("\\bc(?:\\d{1,3}|i)\\b");
    /**
     * Video block template in three parts split by '°°°': the inline player, trailing spacer HTML
     * and an autoplay script line. NNN and LINK are placeholders.
     */
    final String VIDEO_MP4 = "\n<div style=\"text-align:center\"><video id=\"videoNNN\" width=\"320\" controls autostart><source src=\"LINK\" type=\"video/mp4\">\n    Your browser does not support HTML5 video.\n  </video>\n</div>\u00b0\u00b0\u00b0\n<script> \ndocument.getElementById(\"videoNNN\").poster = \"file:///android_asset/Icons/invisible_pixel.png\";\n</script>\n\n<p>&#160;</p><p>&#160;</p><p>&#160;</p>\u00b0\u00b0\u00b0\ndocument.getElementsByTagName(\"videoNNN\").play();\n";
    private final String STYLE_LI_FORMAT = "<style>\nli {\n  margin: 0.5em 0;\n}\n</style>";
    /**
     * '[Read:"text"]' or '[AddRead2:"text"]'. Group 1 is Read or AddRead, group 2 an optional
     * field number 1-3 choosing the language, group 3 the text to speak.
     */
    final Pattern READ_TEXT_PATTERN = Pattern.compile("(?s)\\[((?:Add)?Read)([123])?:\"(.+?)\"\\]");
    /**
     * Same tag, but only AddRead with a field digit; applied to the assembled page after the
     * fields are merged.
     */
    final Pattern READ_TEXT_PATTERN_W_IDX = Pattern.compile("(?s)\\[(AddRead)([123]):\"(.+?)\"\\]");
    final Pattern HTML_TAG_PATTERN = Pattern.compile("<\\/?.+?>");
    /**
     * '[Field3]' inside a field is replaced by the text of field 3 of the same group of eight.
     */
    final Pattern FIELD_MARKER_PATTERN = Pattern.compile("(?s)\\[Field([1-8])\\]");
    final Pattern ILLEGAL_FILENAME_CHAR_PATTERN = Pattern.compile("[<>:\"\\/\\\\|?*]");
    final Pattern AI_FONT_SIZE_PATTERN = Pattern.compile("-fs:(\\d{2})");
    final Pattern AI_BOUNDARY_PATTERN = Pattern.compile("-bd:(-?\\d{1,3}), ?(-?\\d{1,3}), ?(-?\\d{1,3}), ?(-?\\d{1,3})");
    /**
     * Pinyin syllable followed by a tone digit 1-5; group 2 is the digit used for tone colouring.
     */
    final Pattern PINYIN_SYLLABLE_W_NUM_PATTERN = Pattern.compile("((?:\\p{L}|[\u25cc\u25cc\u031a\u032f\u25cc\u02b0])+?)([1-5])");
    final Pattern TABLE_POSSIBLE_REGEX = Pattern.compile("##");
    /**
     * Annotation image of field 0 when it has a cloze zoom region, set by getFormattedText; null
     * otherwise.
     */
    public AnnotateImage mAnnotateImage = null;
    /**
     * Counter naming the temporary PNG files written by annotation drawing; reset at the start of
     * each getFormattedText.
     */
    int mTempImageIndex = 0;
    /**
     * Opens a centred span placed between cloze text and the buttons appended after it;
     * getFormattedText closes it.
     */
    String INSERT_BEFORE_CLOZE_BUTTONS = "<br><br><span class=\"center\">";
    private AudioManager mAudioManager = null;
    /**
     * JavaScript collected from video blocks for the caller to run after the page loads; cleared
     * at the start of each build.
     */
    public String autoplayText = "";

    /**
     * name is kept apart from nodeName, and getFormattedText reuses it as scratch space for
     * matched link text. eraseFields fills all eight slots with empty strings.
     */
    public Card(String nodeName) {
        this.name = nodeName;
        fields = new String[8];
        eraseFields();
    }

    @Override // keep name, selected and mDatabase the same here!!!
    public Card clone() {
        // The constructor draws a fresh uniqueId and random keys, which are then overwritten with
        // this card's values. mTopNode, mLinksToLoad and the formatting state are not copied; the
        // new card takes mTopNode from _ItemListPage.
        Card newCard = new Card(name);
        newCard.name = name;
        newCard.cardIdx = cardIdx;
        newCard.fields = fields.clone();
        newCard.nodeName = nodeName;
        newCard.parentName = parentName;
        newCard.level1Name = level1Name;
        newCard.itemPath = itemPath;
        newCard.dayCreated = dayCreated;
        newCard.dayCommitted = dayCommitted;
        newCard.dayLastReview = dayLastReview;
        newCard.dayNextReview = dayNextReview;
        newCard.currInt = currInt;
        newCard.prevInt = prevInt;
        newCard.currDiff = currDiff;
        newCard.prevDiff = prevDiff;
        newCard.recalls = recalls;
        newCard.lapses = lapses;
        newCard.answerHist = answerHist;
        newCard.randomList = randomList;
        newCard.randomStudy = randomStudy;
        newCard.isInStudy = isInStudy;
        newCard.familyId = familyId;
        newCard.selected = selected;
        newCard.isNode = isNode;
        newCard.lastGrade = lastGrade;
        newCard.uniqueId = uniqueId;
        newCard.dayMatured = dayMatured;
        newCard.dayEstablished = dayEstablished;
        newCard.updateInfo = updateInfo;
        newCard.mDatabase = mDatabase;
        newCard.itemPathElems = itemPathElems.clone();
        newCard.gameScore = gameScore;
        newCard.answerMode = answerMode;
        newCard.learningLevel = learningLevel;
        newCard.linkIds = linkIds;
        newCard.cardFlags = cardFlags;
        newCard.dayChanged = dayChanged;
        newCard.tags = tags;
        return newCard;
    }

    // ---------------------------------------------------------------------

    // Returns true when text and progress data of both cards are equal
    public boolean hasChangedInTextOrProgress(Card c) {
        // Starts at true and ANDs in each comparison, so the result stays true only when all eight
        // fields and every listed progress value match. The non-short-circuit & evaluates every
        // term. Ids, tags, flags and dayChanged are not compared.
        boolean returnValue = true;
        for (int i = 0; i < 8; i++)
            returnValue &= fields[i].equals(c.fields[i]);
        returnValue &= (c.dayCreated == dayCreated) & (c.dayCommitted == dayCommitted)
                & (c.dayLastReview == dayLastReview) & (c.dayNextReview == dayNextReview)
                & (c.currInt == currInt) & (c.prevInt == prevInt) & (c.currDiff == currDiff) & (c.prevDiff == prevDiff)
                & (c.recalls == recalls) & (c.lapses == lapses) & (c.answerHist.equals(answerHist))
                & (c.isInStudy == isInStudy);
        return returnValue;
    }

    // ---------------------------------------------------------------------

    public void readObjectsFromPrefs(SharedPreferences prefs, String name) {
        String savedString = prefs.getString(this.name + "_" + this.name, name);
        String delimiter = "\n\t\r";
        analyseSavedString(savedString, delimiter);
    }

    // ---------------------------------------------------------------------

    public void saveObjectsToPrefs(SharedPreferences.Editor prefEdit, String name) {
        String delimiter = "\n\t\r";
        String saveString = generateSaveString(delimiter);
        prefEdit.putString(name + "_" + name, saveString);
    }

    // ---------------------------------------------------------------------

    public String generateSaveString(String delimiter) {
        StringBuilder stringBuilder = new StringBuilder(name);
        stringBuilder.append(delimiter);
        stringBuilder.append(Integer.toString(CARD_VERSION));
        stringBuilder.append(delimiter);
        stringBuilder.append(dayChanged);
        stringBuilder.append(delimiter);
        stringBuilder.append(tags);
        stringBuilder.append(delimiter);
        stringBuilder.append(cardFlags);
        stringBuilder.append(delimiter);
        stringBuilder.append(learningLevel);
        stringBuilder.append(delimiter);
        stringBuilder.append(answerMode);
        stringBuilder.append(delimiter);
        stringBuilder.append(linkIds);
        stringBuilder.append(delimiter);
        stringBuilder.append(gameScore);
        stringBuilder.append(delimiter);
        stringBuilder.append(updateInfo.replace("\t", "<OrGs>").replace("\n", "<OrGnl>"));
        stringBuilder.append(delimiter);
        stringBuilder.append("id").append(uniqueId);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayMatured);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayEstablished);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayLastReview);
        stringBuilder.append(delimiter);
        stringBuilder.append(lastGrade);
        stringBuilder.append(delimiter);
        stringBuilder.append(level1Name);
        stringBuilder.append(delimiter);
        stringBuilder.append(nodeName);
        stringBuilder.append(delimiter);
        stringBuilder.append(parentName);
        stringBuilder.append(delimiter);
        stringBuilder.append(itemPath);
        stringBuilder.append(delimiter);
        stringBuilder.append(isNode);
        stringBuilder.append(delimiter);
        stringBuilder.append(cardIdx);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayCreated);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayCommitted);
        stringBuilder.append(delimiter);
        stringBuilder.append(dayNextReview);
        stringBuilder.append(delimiter);
        stringBuilder.append(currInt);
        stringBuilder.append(delimiter);
        stringBuilder.append(prevInt);
        stringBuilder.append(delimiter);
        stringBuilder.append(currDiff);
        stringBuilder.append(delimiter);
        stringBuilder.append(prevDiff);
        stringBuilder.append(delimiter);
        stringBuilder.append(recalls);
        stringBuilder.append(delimiter);
        stringBuilder.append(lapses);
        stringBuilder.append(delimiter);
        stringBuilder.append(answerHist);
        stringBuilder.append(delimiter);
        stringBuilder.append(randomList);
        stringBuilder.append(delimiter);
        stringBuilder.append(randomStudy);
        stringBuilder.append(delimiter);
        stringBuilder.append(isInStudy);
        stringBuilder.append(delimiter);
        stringBuilder.append("id").append(familyId);
        stringBuilder.append(delimiter);
        stringBuilder.append(selected);
        stringBuilder.append(delimiter);
        stringBuilder.append(8);
        for (int i = 0; i < 8; i++)
        {
            stringBuilder.append(delimiter);
            stringBuilder.append(fields[i].replace('\t', ' '));
        }
        return stringBuilder.toString();
    }

    // ---------------------------------------------------------------------

    public String generateHeaderString(String delimiter) {
        StringBuilder stringBuilder = new StringBuilder("name");
        stringBuilder.append(delimiter);
        stringBuilder.append("cardVersion");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayChanged");
        stringBuilder.append(delimiter);
        stringBuilder.append("tags");
        stringBuilder.append(delimiter);
        stringBuilder.append("cardFlags");
        stringBuilder.append(delimiter);
        stringBuilder.append("learningLevel");
        stringBuilder.append(delimiter);
        stringBuilder.append("answerMode");
        stringBuilder.append(delimiter);
        stringBuilder.append("linkIds");
        stringBuilder.append(delimiter);
        stringBuilder.append("gameScore");
        stringBuilder.append(delimiter);
        stringBuilder.append("updateInfo");
        stringBuilder.append(delimiter);
        stringBuilder.append("uniqueId");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayMatured");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayEstablished");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayLastReview");
        stringBuilder.append(delimiter);
        stringBuilder.append("lastGrade");
        stringBuilder.append(delimiter);
        stringBuilder.append("level1Name");
        stringBuilder.append(delimiter);
        stringBuilder.append("nodeName");
        stringBuilder.append(delimiter);
        stringBuilder.append("parentName");
        stringBuilder.append(delimiter);
        stringBuilder.append("itemPath");
        stringBuilder.append(delimiter);
        stringBuilder.append("isNode");
        stringBuilder.append(delimiter);
        stringBuilder.append("cardIdx");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayCreated");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayActivated");
        stringBuilder.append(delimiter);
        stringBuilder.append("dayNextReview");
        stringBuilder.append(delimiter);
        stringBuilder.append("currInt");
        stringBuilder.append(delimiter);
        stringBuilder.append("prevInt");
        stringBuilder.append(delimiter);
        stringBuilder.append("currDiff");
        stringBuilder.append(delimiter);
        stringBuilder.append("prevDiff");
        stringBuilder.append(delimiter);
        stringBuilder.append("recalls");
        stringBuilder.append(delimiter);
        stringBuilder.append("lapses");
        stringBuilder.append(delimiter);
        stringBuilder.append("answerHist");
        stringBuilder.append(delimiter);
        stringBuilder.append("randomList");
        stringBuilder.append(delimiter);
        stringBuilder.append("randomStudy");
        stringBuilder.append(delimiter);
        stringBuilder.append("isInStudy");
        stringBuilder.append(delimiter);
        stringBuilder.append("familyId");
        stringBuilder.append(delimiter);
        stringBuilder.append("selected");
        stringBuilder.append(delimiter);
        stringBuilder.append("N_FIELDS");
        for (int i = 0; i < 8; i++) {
            stringBuilder.append(delimiter);
            stringBuilder.append("fields[").append(i).append("]");
        }
        return stringBuilder.toString();
    }
	
	public boolean analyseSavedString(String input, String delim) {
		try {
			String[] pathParts = TextUtils.split(input, delim);
			int pos = 1;
			int version = Integer.parseInt(pathParts[pos++]);
			// Older record versions hold fewer leading columns, so each
			// version starts reading further down the column order below
			switch(version) {
			case 0:
				return true;
			case 1:
				pos = 2;
				break;
			case 2:
				pos = 2;
				break;
			case 3:
			case 4:
				pos = 2;
				break;
			case 5:
				pos = 2;
				break;
			case 6:
				pos = 2;
				break;
			case 7:
				pos = 2;
				break;
			case 8:
				pos = 2;
				break;
				
			case 9:
				pos = 2;
				break;
			case 10:
			case 11:
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 12:
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 13:
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 14:
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 15:
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 16:
				cardFlags = Integer.parseInt(pathParts[pos++]);
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;				
			case 17:
				dayChanged = Double.parseDouble(pathParts[pos++]); 
				tags = pathParts[pos++]; 
				cardFlags = Integer.parseInt(pathParts[pos++]);
				learningLevel = Integer.parseInt(pathParts[pos++]);
				answerMode = Integer.parseInt(pathParts[pos++]);
				linkIds = pathParts[pos++];
				gameScore = Integer.parseInt(pathParts[pos++]);
				updateInfo = pathParts[pos++].replace("<OrGs>", "\t").
					replace("<OrGnl>", "\n");
				break;	
			default:	
				if(!CardTopNode.sTransactionResult.endsWith(
						CardTopNode.mContext.getString(R.string.err_unknown_node_version)) &&
				   !CardTopNode.sTransactionResult.endsWith(
						CardTopNode.mContext.getString(R.string.err_unknown_card_version)))
					CardTopNode.sTransactionResult = "\n" + 
						CardTopNode.mContext.getString(R.string.err_unknown_card_version) ;
				return true;
			}
			if(version == 9) {
				updateInfo = pathParts[pos++];
				if(updateInfo.indexOf("<OrG>") >= 0)
					for(int i = 0; i < 7; i++)
						updateInfo += "\t" + pathParts[pos++];
			}
			if(version >= 8) {
				String uid = pathParts[pos++]; 
				if(version < 11){
					//adjust for error of incorrectly stored scientific notation
					//in UniqueId
					if(uid.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
						uniqueId = Math.round(Double.parseDouble(uid));
					} else {
						uniqueId = Long.parseLong(uid);
					}
					
				}else {
					uniqueId = Long.parseLong(uid.substring(2));
				}
				dayMatured = Integer.parseInt(pathParts[pos++]);
				dayEstablished = Integer.parseInt(pathParts[pos++]);
			}
			if(version >= 7) {
				dayLastReview = Integer.parseInt(pathParts[pos++]); 
				lastGrade = Integer.parseInt(pathParts[pos++]); 
			}
			
			if(version >= 6) {
				level1Name = pathParts[pos++]; 
			}
			if(version >= 5) {
				nodeName = pathParts[pos++]; 
				parentName = pathParts[pos++];
			}
			if(version >= 3) {
				itemPath = pathParts[pos++];
				if(version == 3) pos++;
				isNode = Integer.parseInt(pathParts[pos++]);
			}
			if(version >= 2) {
				cardIdx = Integer.parseInt(pathParts[pos++]); 
				if(version < 4) pos += 2;
				dayCreated = Double.parseDouble(pathParts[pos++]); 
				
				dayCommitted = Integer.parseInt(pathParts[pos++]); 
				dayNextReview = Integer.parseInt(pathParts[pos++]); 
				currInt = Integer.parseInt(pathParts[pos++]); 
				prevInt = Integer.parseInt(pathParts[pos++]); 
				currDiff = Integer.parseInt(pathParts[pos++]); 
				prevDiff = Integer.parseInt(pathParts[pos++]); 
				recalls = Integer.parseInt(pathParts[pos++]); 
				lapses = Integer.parseInt(pathParts[pos++]); 
				answerHist = pathParts[pos++]; 
				randomList = Integer.parseInt(pathParts[pos++]); 
				randomStudy = Integer.parseInt(pathParts[pos++]); 
				isInStudy = Integer.parseInt(pathParts[pos++]); 
				String peerId = pathParts[pos++];
				if(version < 11){  
					//adjust for error of incorrectly stored scientific notation
					//in PeerId
					if(peerId.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
						familyId = Math.round(Double.parseDouble(peerId));
					} else {
						familyId = Long.parseLong(peerId);
					}
				}else {
					familyId = Long.parseLong(peerId.substring(2));
				}
				selected = Integer.parseInt(pathParts[pos++]);
			}
			int fieldCount = Integer.parseInt(pathParts[pos++]); 
			fieldCount = Math.min(fieldCount, pathParts.length-pos);
			fields = new String[8]; 
			for(int i = 0, e = 8; i < e; i++) {
				fields[i] = pathParts[pos++];
			}
		}catch (NumberFormatException nfe) {
			Tools.logProg(input);
			try { 
				Tools.logProg(
						"f1: " + URLEncoder.encode(input, "UTF-8")); 
			}catch (UnsupportedEncodingException use) {
				Tools.handleException(use);
			} 
			return false; 
		}catch (ArrayIndexOutOfBoundsException aioob) { 
			Tools.logProg(input);
			try { Tools.logProg("f1: " + URLEncoder.encode(input, "UTF-8")); }
			catch (UnsupportedEncodingException use) { Tools.handleException(use);}
			if(!delim.equals("\n\t\r")) {
				Tools.handleException(aioob);
			}
		} catch (Exception e) {
			Tools.logProg(input);
			try { Tools.logProg("f1: " + URLEncoder.encode(input, "UTF-8")); }
			catch (UnsupportedEncodingException use) { Tools.handleException(use);}
			Tools.handleException(e);
			return false;
		}
		return true;

	}

	public boolean readCard(CardDatabase db, int index){
		return readCard(db, index, true);
	}
	
	public boolean readCard(CardDatabase db, int index, 
			boolean checkGlob){
		Cursor cursor = db.queryCursor(false, false, "FlashCards", 
				Constants.CARD_COLUMNS_WITH_IDX, BaseColumns._ID + " = '" + index + "'",
				null, null, null, null, null);
		boolean success = true;
		if(cursor.getCount() == 0){
			cursor.close();
			cursor = db.queryCursor(false, false, "FlashCards", 
					Constants.CARD_COLUMNS_WITH_IDX, BaseColumns._ID + " GLOB '" + index + "'",
					null, null, null, null, null);
			if(checkGlob && index != -1){
				try { throw new Exception("readCard(CardDatabase db, int cardIdx)");} 
				catch(Exception e) {Tools.logProg("cardIdx: " + index); Tools.handleException(e); }	
			}		
			success = false;
			
		}
		cursor.moveToFirst();
		success &= readCard(cursor);
		cursor.close();
		return success;
	}

	public boolean readCard(CardDatabase db, long uid, 
			boolean checkGlob){
		Cursor cursor = db.queryCursor(false, false, "FlashCards", 
			Constants.CARD_COLUMNS_WITH_IDX, "UniqueId = '" + uid + "'",
			null, null, null, null, null);
		boolean success = true;
		if(cursor.getCount() == 0){
			cursor.close();
			cursor = db.queryCursor(false, false, "FlashCards", 
				Constants.CARD_COLUMNS_WITH_IDX, "UniqueId GLOB '" + uid + "'",
				null, null, null, null, null);
			if(checkGlob){
				try { throw new Exception("readCard(CardDatabase db, int uniqueId)");} 
				catch(Exception e) { Tools.handleException(e); }	
			}		
			success = false;
			
		}
		cursor.moveToFirst();
		success &= readCard(cursor);
		cursor.close();
		return success;
	}

	public boolean readCard(Cursor cursor) {
		return readCard(cursor, true);
	}
	
	public boolean readCard(Cursor cursor, boolean sqliteColumns) {
		int idx = 0;
		int idxp = 1;
		sHasCloze = null;
		try { 
		
			if(cursor.getPosition() < cursor.getCount()) {
				cardIdx = cursor.getInt(idx++);
				fields = new String[8];
		  for(int i = 0, e = 8; i < e; i++){	
			fields[i] = cursor.getString(idxp++);
			if(fields[i] == null){
				fields[i] = "";
			}
			fields[i] = fields[i].replace('\t', ' ');
		  }
		  nodeName = cursor.getString(idxp++);
		  parentName = cursor.getString(idxp++);
		  level1Name = cursor.getString(idxp++);
		  itemPath = cursor.getString(idxp++);
		  if(sqliteColumns){
			dayCreated = cursor.getDouble(idxp++);
			dayCommitted = cursor.getInt(idxp++);
			dayLastReview = cursor.getInt(idxp++);
			dayNextReview = cursor.getInt(idxp++);
			currInt = cursor.getInt(idxp++);
			prevInt = cursor.getInt(idxp++);
			currDiff = cursor.getInt(idxp++);
			prevDiff = cursor.getInt(idxp++);
			recalls = cursor.getInt(idxp++);
			lapses = cursor.getInt(idxp++); 
			answerHist = cursor.getString(idxp++); 		
			randomList = cursor.getInt(idxp++);
			randomStudy = cursor.getInt(idxp++);
			isInStudy = cursor.getInt(idxp++); 
		  }else {
			idxp += 11;
			randomList = cursor.getInt(idxp++);
			randomStudy = cursor.getInt(idxp++);
			idxp++;
		  }
			familyId = cursor.getLong(idxp++);
			selected = cursor.getInt(idxp++);
			isNode = cursor.getInt(idxp++);
			lastGrade = cursor.getInt(idxp++);
			uniqueId = cursor.getLong(idxp++);
			dayMatured = cursor.getInt(idxp++);
			dayEstablished = cursor.getInt(idxp++);
			updateInfo = cursor.getString(idxp++);
			if(sqliteColumns)
				gameScore = cursor.getInt(idxp++);
			else
				idxp++;
			answerMode = cursor.getInt(idxp++);
			learningLevel = cursor.getInt(idxp++);
			linkIds = cursor.getString(idxp++);
			cardFlags = cursor.getInt(idxp++);
			dayChanged = cursor.getDouble(idxp++);
			tags = cursor.getString(idxp++).trim();
			
			
			if(itemPath != null) {
				itemPathElems  = itemPath.split("/", -1);
				nodeName = itemPathElems[itemPathElems.length-1];
				if(itemPathElems.length > 1) {
					level1Name = itemPathElems[1];
					parentName = itemPathElems[itemPathElems.length-2];
					return true;
				}
			}
		  }
		}catch(Exception e) {
			Tools.handleException(e);
		}
		return false;
	}
	

	public void resetProgress(){
		dayCommitted = -1;
		dayLastReview = -1;
		dayNextReview = -1;
		currInt = -1;
		prevInt = -1;
		currDiff = -1;
		prevDiff = -1;
		recalls = 0;
		lapses = 0;		
		isInStudy = 0;
		lastGrade = -1;
		dayMatured = 0;
		dayEstablished = 0;
	}

	public long rewriteCard(SQLiteDatabase db, int columnSelection) {
		ContentValues values = getValues(columnSelection);
		values.remove(BaseColumns._ID);
		if(columnSelection == 3)
			return db.insert("FlashCards", null, values);
		else
			return db.update("FlashCards", values, BaseColumns._ID + "= '" 
				  + cardIdx + "'", null);
	}

	public ContentValues getAllValues(){
		return getValues(0);
	}
	
	// columnSelection: 0 all columns, 1 content columns, 2 progress columns,
	// 3 all columns for a new row
	public ContentValues getValues(int columnSelection){
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, cardIdx);
		values.put("Node", nodeName);
		values.put("Parent", parentName);
		values.put("Level1", level1Name);
		values.put("ItemPath", itemPath);
		values.put("RandomList", randomList);
		values.put("RandomDrill", randomStudy);
		values.put("PeerId", familyId);
		values.put("Selected", selected);
		values.put("IsNode", isNode);
		values.put("AnswerMode", answerMode);
		values.put("LearningLevel", learningLevel);
		values.put("BondId", linkIds);
		values.put("CardFlags", cardFlags);
		values.put("Tags", 
			tags.isEmpty() ? "" : " "+tags+" " );
		if(columnSelection == 0 
		|| columnSelection == 1
		|| columnSelection == 3){
			values.put("Field1", fields[0].replace('\t',' '));
			values.put("Field2", fields[1].replace('\t',' '));
			values.put("Field3", fields[2].replace('\t',' '));
			values.put("Field4", fields[3].replace('\t',' '));
			values.put("Field5", fields[4].replace('\t',' '));
			values.put("Field6", fields[5].replace('\t',' '));
			values.put("Field7", fields[6].replace('\t',' '));
			values.put("Field8", fields[7].replace('\t',' '));
			values.put("UpdateInfo", updateInfo);                                                       
		}
	
		if(columnSelection == 0 
		|| columnSelection == 2
		|| columnSelection == 3){
			values.put("DayCreated", dayCreated);
			values.put("DayChanged", dayChanged);
			values.put("DayCommmited", dayCommitted);
			values.put("DayLastReview", dayLastReview);
			values.put("DayNextReview", dayNextReview);
			values.put("CurrInt", currInt);
			values.put("PrevInt", prevInt);
			values.put("CurrDiff", currDiff);
			values.put("PrevDiff", prevDiff);
			values.put("Recalls", recalls);
			values.put("Lapses", lapses);
			values.put("AnswerHist", answerHist);
			values.put("InDrill", isInStudy);
			values.put("LastGrade", lastGrade);
			values.put("UniqueId", uniqueId);
			values.put("DayMatured", dayMatured);
			values.put("DaySolid", dayEstablished);
			values.put("GameScore", gameScore);
		}	
		return values;
	}
	
	public String[] getAllValuesAsStrings(){
		String values[] = Constants.CARD_COLUMNS_WITH_IDX.clone();
		int idx = 0;
		values[idx++] = String.valueOf(cardIdx);
  for(int i = 0, e = 8; i < e; i++){ 
		values[idx++] = fields[i];
  }
	  values[idx++] = nodeName;
	  values[idx++] = parentName;
	  values[idx++] = level1Name;
	  values[idx++] = itemPath;
	  values[idx++] = String.valueOf(dayCreated);
	  values[idx++] = String.valueOf(dayCommitted);
	  values[idx++] = String.valueOf(dayLastReview);
	  values[idx++] = String.valueOf(dayNextReview);
	  values[idx++] = String.valueOf(currInt);
	  values[idx++] = String.valueOf(prevInt);
	  values[idx++] = String.valueOf(currDiff);
	  values[idx++] = String.valueOf(prevDiff);
	  values[idx++] = String.valueOf(recalls);
	  values[idx++] = String.valueOf(lapses);
	  values[idx++] = answerHist;
		values[idx++] = String.valueOf(randomList);
		values[idx++] = String.valueOf(randomStudy);
		values[idx++] = String.valueOf(isInStudy);
		values[idx++] = String.valueOf(familyId);
		values[idx++] = String.valueOf(selected);
		values[idx++] = String.valueOf(isNode);
		values[idx++] = String.valueOf(lastGrade);
		values[idx++] = String.valueOf(uniqueId);
		values[idx++] = String.valueOf(dayMatured);
		values[idx++] = String.valueOf(dayEstablished);
		values[idx++] = updateInfo;
		values[idx++] = String.valueOf(gameScore);
		values[idx++] = String.valueOf(answerMode);
		values[idx++] = String.valueOf(learningLevel);
		values[idx++] = linkIds;
		values[idx++] = String.valueOf(cardFlags);
		values[idx++] = String.valueOf(dayChanged);
		values[idx++] = tags;
		return values;
	}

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
        c.setTimeInMillis(dayNumber * 86400000L);
        return c;
    }

    public static String toDateString(double doubleDayNum) {
        if (doubleDayNum >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.sDateFormat.contains("Device") && !Settings.sDateFormat.isEmpty()) {
                LocalDate ld = LocalDate.ofEpochDay((long) Math.floor(doubleDayNum));
                String formPattern = Settings.sDateFormat.replace('m', 'M');
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern(formPattern);
                return dtf.format(ld);
            } else {
                Date d = new Date(((long) Math.floor(doubleDayNum)) * 86400000L);
                return DateFormat.getDateInstance(Settings.sDateFormat.contains("medium") ? DateFormat.MEDIUM : DateFormat.SHORT).format(d);
            }
        }
        return "N/A";
    }

    // creates a string from a day count in reverse order
    public static String toDateStringReverse(double dayNum) {
        if (dayNum >= 0) {
            Date date = new Date((long) (8.64E07 * dayNum));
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
        int dayCount = (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L);

        return dayCount < 0 ? -1 : dayCount;
    }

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
                    args.append("\t").append("%").append(part.replace("%", "_")).append("%");
                } else {
                    LIKE_OR_GLOB = " OR " + fieldName + " GLOB ?";
                    args.append("\t").append("*").append(part.replace("[", "?").replace("]", "?").replace("*", "?")).append("*");
                }
                tempS.append(LIKE_OR_GLOB);
                ++i;
            }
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
            fieldStrings2[1] = _ClozeAssistantPage.PATTERN_CLOZE_SETTINGS_FORMAT.matcher(fieldStrings2[1]).replaceAll("");

            String fieldStrings3[]= fieldStrings2.clone();
            fieldStrings3[0] = fieldStrings3[0].replace('\t', ' ');
            fieldStrings3[1] = fieldStrings3[1].replace('\t', ' ');

            // for cloze cards only the first field is compared, without cloze markup
            boolean sameFieldsMatch = PATTERN_CLOZE_FIELDS_FIND.matcher(fieldStrings2[1] + '\t' + fieldStrings2[0]).matches();

            if (sameFieldsMatch) {
                fieldStrings3[1] = "";
                fieldStrings3[0] = PATTERN_CLOZE_IDX_ISO.matcher(fieldStrings3[0]).replaceAll("");
                fieldStrings3[0] = PATTERN_CLOZE_CONFIG.matcher(fieldStrings3[0]).replaceAll("");
            }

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
					familyList.get(jj).currInt = familyList.get(jj).dayNextReview - familyList.get(jj).dayLastReview;
					familyList.get(jj).hasChanged = true;

					// We just changed parameter. Check whether this card is to be inserted now at another position in list to keep
					// list sorted by date (next review)
					for(int kk=jj; kk < nbEntries - 1; kk++)
						{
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
			db.endTransaction();
			if (allLinkedCards != null)
				allLinkedCards.close();
			}
		}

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

					jj++;
					}

				ContentValues values = new ContentValues();
				for (jj = 0; jj < nbEntries; jj++)
					{
					if (familyList.get(jj).hasChanged)
						{
						values.put("DayNextReview", familyList.get(jj).dayNextReview);
						values.put("CurrInt", familyList.get(jj).currInt);
						db.update("FlashCards", values, "_id = ?", new String[] {String.valueOf(familyList.get(jj).cardIdx)});
						}
					}

				allLinkedCards.close();
				allLinkedCards = null;

				// Publish progress for asynchronous execution
				if (offLoadingNbCounter++ % 5 == 0)
					{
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
		db.delete("FlashCards", where, null);

		// Remove link from link table
		if (linkIds.length() > 0)
			removeCardFromLinkTable(db, String.valueOf(uniqueId), linkIds);
		}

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

		if (familyCardIdxs.length() > 0)
			return(familyCardIdxs.toString().substring(1));
		else
			return("");
		}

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
			String nbCardsTxt = "\u00a0\u00a0\u00a0<small>" + "(" + nbCards + (nbCards == 1 ? " card" : " cards") + ")</small>";
			stacksWithFamilyCards.append("\n").append(currName).append("<br>").append(nbCardsTxt);
			}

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

		sLinkedFamilyCardsMap = new HashMap<Integer,String>();
		try
			{
			db.beginTransaction();

			// Clean up link table entries and collect family cards before deleting
			if (removeFamilyCards == true || cardsToRemove != null)
				{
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

	public static void removeCardFromLinkTable(SQLiteDatabase db,
			String sCardId, String sDrillIds) {

		Cursor csrDrillLinks = db.query("Bond", new String[] { "Id",
				"BondedTo" }, "Id IN (" + sDrillIds + ")", null, null, null,
				null);

		ContentValues values = new ContentValues();

		try {
			db.beginTransaction();
			String newDrillsAttached;
			String sLinkedTo;

			while (csrDrillLinks.moveToNext()) {

				newDrillsAttached = csrDrillLinks.getString(0); // ID
				sLinkedTo = csrDrillLinks.getString(1); // BondedTo

				String[] drillsAttached = sLinkedTo.split(",");
				int separ = Tools.findInStrings(drillsAttached, sCardId);

				if (separ >= 0) {
					drillsAttached[separ] = null;
				}
				sLinkedTo = Tools.concatStringsRemoveNulls(drillsAttached, ",");
				values.put("BondedTo", sLinkedTo);
				db.update("Bond", values, "Id = " + newDrillsAttached, null);
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			db.endTransaction();
			if (csrDrillLinks != null)
				csrDrillLinks.close();
		}
	}

	public static void setColumnToValue(int itemId, String columnName, int value) {

		try {
			ContentValues values = new ContentValues();

			values.put(columnName, value);

			_ItemListPage.sDatabase.getWritableDatabase().update("FlashCards",
					values, "_id='" + String.valueOf(itemId) + "'", null);
		} catch (Exception e) {
			Tools.logProg("key: " + columnName + ", value: " + value);
			Tools.handleException(e);
		}
	}

	public static void setColumnToValue(int itemId, String columnName,
			String value) {

		try {
			ContentValues values = new ContentValues();

			values.put(columnName, value);

			_ItemListPage.sDatabase.getWritableDatabase().update("FlashCards",
					values, "_id='" + String.valueOf(itemId) + "'", null);
		} catch (Exception e) {
			Tools.logProg("key: " + columnName + ", value: " + value);
			Tools.handleException(e);
		}
	}

	static int getValueFromColumn(int iId, String sCol, int nDefault) {

		return Integer.parseInt(getValueFromColumn(iId, sCol,
				String.valueOf(nDefault)));
	}

	static String getValueFromColumn(int iId, String sCol, String sDefault) {

		String sData;

		Cursor cursor = _ItemListPage.sDatabase.getWritableDatabase().query(
				"FlashCards", new String[] { sCol },
				String.format("%s = '%s'", BaseColumns._ID, iId), null, null,
				null, null);
		if (cursor.moveToFirst())
			sData = cursor.getString(0);
		else
			sData = sDefault;
		cursor.close();
		return sData;
	}

	public static int releaseCards(String sWhere) {
		return releaseCards(sWhere, null);
	}

	public static int releaseCards(String sWhere,
			AsyncTaskEx<Context, Integer, String> progressTask) {

		ContentValues values = new Card("temp").getValues(2);
		values.remove(BaseColumns._ID);
		values.remove("Node");
		values.remove("Parent");
		values.remove("Level1");
		values.remove("ItemPath");
		values.remove("DayCreated");
		values.remove("AnswerHist");
		values.remove("RandomList");
		values.remove("RandomDrill");
		values.remove("PeerId");
		values.remove("Selected");
		values.remove("IsNode");
		values.remove("UniqueId");
		values.remove("UpdateInfo");
		values.remove("GameScore");
		values.remove("GameScore");
		values.remove("AnswerMode");
		values.remove("LearningLevel");
		values.remove("BondId");
		values.remove("CardFlags");
		values.remove("DayChanged");
		values.remove("Tags");
		values.put("PrevInt", -1);
		values.put("PrevDiff", -1);
		values.put("Recalls", 0);
		values.put("Lapses", 0);
		values.put("InDrill", 0);
		values.put("CurrDiff", -1);
		values.put("DayCommmited", -1);
		values.put("DayLastReview", -1);
		values.put("DayNextReview", -1);
		values.put("CurrInt", -1);
		values.put("LastGrade", -1);

		String sRandom;
		// Cursor for traversing through all Items to update their list
		String[] asRandom = { BaseColumns._ID, "RandomList" };
		final String WHERE_CLAUSE = "%s AND (%s > 0 OR %s != 0)";
		sWhere = String.format(WHERE_CLAUSE, sWhere, "DayCommmited", "InDrill");
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();
		Cursor csrItems = db.query("FlashCards", asRandom, sWhere, null, null,
				null, null);

		int counter = 0;
		int count = csrItems.getCount();

		db.beginTransaction();
		try {
			while (csrItems.moveToNext()) {

				sRandom = csrItems.getString(0);
				// move the list value past the old one by 2^28
				// plus a random offset in [0, 2^28]
				long lNewRandList = 0;

				lNewRandList = csrItems.getInt(1) + 268435456
						+ Math.round(Math.random() * 2.68435456E08);
				values.put("RandomList", lNewRandList);

				db.update("FlashCards", values, "_id = '" + sRandom + "'", null);

				if ((counter++ % 5) == 0) {
					if (progressTask != null) {
						progressTask.doPublishProgress(99 * counter / count);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			csrItems.close();
		}
		return count;
	}

	public static int setRandom(String sWhere, boolean isList,
			AsyncTaskEx<Context, Integer, String> progressTask) {

		ContentValues values = new ContentValues();

		// Cursor for traversing through all Items to update their list
		String[] asRandom = { BaseColumns._ID, "InDrill", "Level1" };
		SQLiteDatabase db = _ItemListPage.sDatabase.getWritableDatabase();
		Cursor csrItems = db.query("FlashCards", asRandom, sWhere, null, null,
				null, null);

		int counter = 0;
		int count = csrItems.getCount();

		db.beginTransaction();
		try {
			while (csrItems.moveToNext()) {

				String sCardId = csrItems.getString(0);
				if (isList) {
					values.put("RandomList",
							(int) Math.round(Math.random() * 2.68435456E08));
				} else {
					Integer iLevel1 = 0;
					if (_ItemListPage.sLevel1Index != null) {
						iLevel1 = _ItemListPage.sLevel1Index.get(csrItems
								.getString(2));
						if (iLevel1 == null) {
							iLevel1 = 0;
						}
					}

					// make drill random and grouped by outlines with same
					// header
					int iDrillByLevel1 = ((csrItems.getInt(1) >> 3) & 7);

					int iGroupValue;
					if (Settings.sStudyOrder == 0) {
						iGroupValue = ((iLevel1 & 0xFF) * 8) + iDrillByLevel1;

					} else {
						iGroupValue = (iDrillByLevel1 << 8) + (iLevel1 & 0xFF);
					}
					values.put(
							"RandomDrill",
							(iGroupValue << 18)
									+ ((int) Math.floor(Math.random() * 2.68435456E08) >> 10));
				}

				db.update("FlashCards", values, "_id = '" + sCardId + "'", null);

				if ((counter++ % 5) == 0) {
					if (progressTask != null) {
						progressTask.doPublishProgress(99 * counter / count);
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
				Tools.handleException(e, "filter: " + sWhere + ", forList: "
						+ isList, false);
			}
			csrItems.close();
		}
		return count;
	}

	// get the grades out of score string

	public int[] getGrades() {

		// entries are separated by ';', the grade letter starts each entry

		String[] aList = answerHist.split(";", -1); // keep empty

		int[] aResults = new int[aList.length];
		for (int i = 0; i < aList.length; i++) {
			String sSet = aList[i];
			String[] aRow = sSet.split("/", -1);
			aResults[i] = (aRow[0].charAt(0) - 'A');
		}
		return aResults;
	}

	/**
	 * @param level
	 *            cloze level to look for
	 */
	public boolean checkIfClozeCard(int level) {

		return isClozeCard(fields[0], fields[1], level);
	}

	public boolean checkIfClozeCard(boolean front, boolean isPromptField) {
		return checkIfClozeCard(front, isPromptField, false, 1);
	}

	/**
	 * 
	 * @param front
	 *            front side uses cloze level 0, back side level 1
	 * @param isPromptField
	 *            resets the cached cloze state
	 * @param flipback
	 *            passed on as the more-context flag
	 */
	public boolean checkIfClozeCard(boolean front, boolean isPromptField,
			boolean flipback, int addContext) {

		if (isPromptField) {
			sHasCloze = null;
			sClozeMoreContext = sClozeShowAll = sClozeFlipBack = false;
		}

		int getClozeLevel = 0;
		if (front) {
			getClozeLevel = 0;
		} else {
			getClozeLevel = 1;
		}
		return isClozeCard(fields[0], fields[1], getClozeLevel, flipback,
				addContext);
	}

	/**
	 * @param level
	 *            cloze level to look for, after resetting the cached cloze
	 *            state
	 */
	public static boolean isClozeCardWithReset(String sPrompt, String sAnswer,
			int level) {

		sHasCloze = null;
		sClozeMoreContext = sClozeShowAll = sClozeFlipBack = false;
		sAnchorInserted = false;
		sClozeLabelOffset = 0;
		return isClozeCard(sPrompt, sAnswer, level, false, 1);
	}

	/**
	 * 
	 * @param sPrompt
	 *            text of prompt
	 * @param sAnswer
	 *            text of answer
	 * @param level
	 *            cloze level to look for
	 */
	public static boolean isClozeCard(String sPrompt, String sAnswer, int level) {

		return isClozeCard(sPrompt, sAnswer, level, false, 1);
	}

	/**
	 * 
	 * @param sPrompt
	 *            text of prompt
	 * @param sAnswer
	 *            text of answer
	 * @param level
	 *            cloze level to look for
	 */
	public static boolean isClozeCard(final String sPrompt,
			final String sAnswer, final int level, boolean moreContext,
			int addContext) {

		return isClozeCard(sPrompt, sAnswer, level, moreContext, addContext, "");
	}

	public static boolean isClozeCard(String cloze1st, String cloze2nd, int difficulty, boolean showAll, int contextWidth, String configuration) {
		if (sHasCloze == null) {
			sClozeHint = "";
			sCloze2nd = "";
			sCloze1st = "";
			sHasCloze = PATTERN_CLOZE_FIELDS_FIND.matcher(cloze2nd + "\t" + cloze1st).matches();
			sClozeShowAll = false;
			sClozeFlipBack = false;
			sClozeLabelOffset = 0;
			boolean custom = !configuration.isEmpty();
			if (!sHasCloze) {
				sCloze1st = cloze1st;
				sCloze2nd = cloze2nd;
				sClozeHint = "";
				sClozeMoreContext = false;
				sClozeShowAll = false;
				sClozeFlipBack = false;
				sClozeLabelOffset = 0;
				return false;
			}
			boolean isMindMap = Constants.MIND_MAP_PATTERN.matcher(cloze1st).find(),
					// the mind-map styling of the active cloze is never switched on
					mindMapLayout = false,
					flowchart = Constants.FLOW_CHART_PATTERN.matcher(cloze1st).find(),
					isImage = Constants.LABEL_IMAGE_PATTERN.matcher(cloze1st).find(),
					isOcclusion = Constants.OCCLUDE_IMAGE_PATTERN.matcher(cloze1st).find(),
					fancyLayout, useWhiteSpace, lowerLimit, upperLimit;
			if (mindMapLayout || flowchart) {
				fancyLayout = true;
			} else {
				fancyLayout = false;
			}
			if (isImage || isOcclusion || isMindMap) {
				useWhiteSpace = true;
			} else {
				useWhiteSpace = false;
			}
			sAnchorInserted = false;
			if (cloze2nd.substring(1).equals("i")) {
				sCloze1st = CLOZE_PATTERN_W_HINTS.matcher(cloze1st).replaceAll("$2");
				sCloze1st = sCloze2nd = PATTERN_CLOZE_CONFIG.matcher(sCloze1st).replaceAll("");
				sClozeHint = "";
				return true;
			}
			int nModifier = Integer.parseInt(cloze2nd.substring(1)),
					sClozeNbrBefore = 10000, sClozeNbrAfter = 10000, contextLines = 10000;
			Matcher m = PATTERN_CLOZE_CONFIG.matcher(cloze1st);
			boolean showOneItem, showHeading = false;
			if (m.find()) {
				String[] wts = m.group(1).split("[,|] ?", -1);
				if (custom) {
					String[] wtsJ = configuration.split("[,|] ?", -1);
					if (wts.length > 4) wtsJ[4] = wts[4];
					wts = wtsJ;
				}
				try {
					sClozeNbrBefore = Integer.parseInt(wts[1]);
					if(isOcclusion) sClozeNbrBefore = (sClozeNbrBefore+5) % 10;
					if (lowerLimit = sClozeNbrBefore > 5) sClozeNbrBefore -= 5;
				} catch (NumberFormatException ignore) {
					if (isOcclusion) sClozeNbrBefore = 0;
					lowerLimit = false;
				}
				try {
					sClozeNbrAfter = Integer.parseInt(wts[2]);
					if(isOcclusion) sClozeNbrAfter = (sClozeNbrAfter + 5) % 10;
					if (upperLimit = sClozeNbrAfter > 5) sClozeNbrAfter -= 5;
				} catch (NumberFormatException ignore) {
					if (isOcclusion) sClozeNbrAfter = 0;
					upperLimit = false;
				}
				if (wts.length > 3) {
					try {
						contextLines = Integer.parseInt(wts[3]);
					} catch (Exception ignore) {
					}
					if (wts.length > 4) {
						showHeading = wts[4].equals("t");
						try {
							sClozeMoreContext = wts[8].equals("t");
							sClozeShowAll = wts[9].equals("t");
							sClozeFlipBack = wts[10].equals("t");
						} catch (Exception e) {
							Tools.logProg("Settings: " + m.group(1));
							Tools.handleException(e);
						}
					}
				} else {
					contextLines = 0;
				}
				showOneItem = contextLines > -1;
				cloze1st = m.replaceAll("");
			} else {
				showOneItem = lowerLimit = upperLimit = false;
			}
			boolean oneItemEnabled = contextLines < 5000;
			// collect the cloze numbers on the same mind-map level as the active cloze
			ArrayList<Integer> nComponentsList = new ArrayList<>();
			int nMindMapItem = -1;
			if (isMindMap) {
				Pattern p4 = Pattern.compile("(\n⇥*)\\[(c" + nModifier + "::)");
				Matcher m4 = p4.matcher(cloze1st);
				if (m4.find()) {
					String s = m4.group(1);
					if (s.length() > 1) {
						String targetStr = s.substring(0, s.length() - 1) + "[c";
						int pg = cloze1st.lastIndexOf(targetStr, m4.start());
						int ng = cloze1st.indexOf(targetStr, m4.start());
						if (ng < 0) ng = cloze1st.length();
						m4 = Pattern.compile(s + "\\[(c(\\d{1,3})::)").matcher(cloze1st);
						while (m4.find()) {
							int nCurrentMindMapItem = Integer.parseInt(m4.group(2));
							if (m4.start() <= pg || m4.start() >= ng) continue;
							nComponentsList.add(nCurrentMindMapItem);
						}
					}
				}
				nMindMapItem = nComponentsList.indexOf(nModifier);
			}
			m = CLOZE_PATTERN.matcher(cloze1st);
			StringBuffer sb = new StringBuffer();
			sCloze2nd = "";
			StringBuilder sbCloze = new StringBuilder();
			String s1 = ((mindMapLayout) ? "))°°((" : ((flowchart) ? "\"`***°°***`\"" : ((useWhiteSpace) ?
					"°°" : Settings.sEmphasisStyle)));
			String[] sa0 = s1.split("°°", -1);
			if (sa0.length == 1) {
				Settings.setEmphasisStyle("<b><i><font color=\"#6060e0\">°°</font></i></b>");
				sa0 = Settings.sEmphasisStyle.split("°°", -1);
			}
			// show all clozes
			if (showAll) {
				if(isOcclusion) {
					contextLines = sClozeNbrBefore = sClozeNbrAfter = 0;
				} else {
					contextLines = sClozeNbrBefore = sClozeNbrAfter = 10000;
				}
			}
			// decide context width
			if (contextWidth > 1) {
				if ((contextWidth -= 1) != 0 && (lowerLimit ^ isOcclusion)) {
					sClozeNbrBefore = Math.max(0, sClozeNbrBefore - contextWidth);
				} else {
					sClozeNbrBefore += contextWidth;
				}
				if (contextWidth != 0 && (upperLimit ^ isOcclusion)) {
					sClozeNbrAfter = Math.max(0, sClozeNbrAfter - contextWidth);
				} else {
					sClozeNbrAfter += contextWidth;
				}
			}
			while (m.find()) {
				String tooltipIndex = m.group(1);
				int nComponent = Integer.parseInt(tooltipIndex.substring(1)),
						nCurrentMindMapItem = nComponentsList.indexOf(nComponent);
				// not the active cloze, and an active cloze is set
				if ((nComponent != nModifier) && nModifier != 0) {
					// outside the cloze window
					if (!isMindMap && ((((nModifier - nComponent) > sClozeNbrBefore) ^ lowerLimit) && (nComponent < nModifier) ||
							(((nComponent - nModifier) > sClozeNbrAfter) ^ upperLimit) && (nComponent > nModifier))) {
						m.appendReplacement(sb, (((nComponent < nModifier) && lowerLimit) || ((nComponent > nModifier) && upperLimit) ? "⁂" : "").concat("…"));
					}
					// mind map: outside the window of items on the same level
					else if (!showAll && isMindMap && nCurrentMindMapItem >= 0 && ((((nMindMapItem - nCurrentMindMapItem) > sClozeNbrBefore) ^ lowerLimit)
							&& (nCurrentMindMapItem < nMindMapItem) ||
							(((nCurrentMindMapItem - nMindMapItem) > sClozeNbrAfter) ^ upperLimit) && (nCurrentMindMapItem > nMindMapItem))) {
						m.appendReplacement(sb, Matcher.quoteReplacement((((nCurrentMindMapItem < nMindMapItem) && lowerLimit) || ((nCurrentMindMapItem > nMindMapItem) && upperLimit) ? "⁂" : "").concat("…") + ":" + m.group(2).substring(m.group(2).indexOf(":") + 1)));
					} else {
						// other cloze: show its text without the hint
						boolean condition1 = (nComponent < nModifier) && !lowerLimit,
								condition2 = (nComponent > nModifier) && !upperLimit;
						boolean show = condition1 || condition2;
						s1 = m.group(2);
						int offset = s1.indexOf("::");
						// hint available
						if (offset >= 0) {
							s1 = s1.substring(0, offset);
						}
						m.appendReplacement(sb, Matcher.quoteReplacement((show ? "⁂" : "").concat(s1)));
					}
				}
				// the active cloze
				else {
					s1 = m.group(2);
					int offset = s1.indexOf("::");
					String repl = (mindMapLayout ? "【...】" : (useWhiteSpace ? s1 + "■" : "[...]")),
							markManagement = useWhiteSpace ? "□" : "";
					// a hint is set: show it instead of the placeholder
					if (offset >= 0 && !(sClozeHint = s1.substring(offset + 2)).isEmpty()) {
						s1 = s1.substring(0, offset);
						if (fancyLayout) repl = "【" + sClozeHint + "】";
						else if (!useWhiteSpace) repl = "[" + sClozeHint + "]";
					}
					sbCloze.append(CLOZE_SEPA).append(s1);
					String tooltip;
					if (sAnchorInserted || oneItemEnabled || fancyLayout || useWhiteSpace) {
						tooltip = "";
					} else {
						tooltip = "<span id=\"activeCloze\"></span>";
						sAnchorInserted = true;
					}
					switch (difficulty) {
						case 0:
							m.appendReplacement(sb, Matcher.quoteReplacement(tooltip + sa0[0] + "※ " + repl + " ※" + sa0[1]));
							break;
						case 1:
							m.appendReplacement(sb, Matcher.quoteReplacement(tooltip + sa0[0] + "※" + s1.replace("\n", "<br/>") + markManagement + "※" + sa0[1]));
							break;
						case 2:
							m.appendReplacement(sb, Matcher.quoteReplacement("※" + repl + "※"));
							break;
						case 3:
							m.appendReplacement(sb, Matcher.quoteReplacement("<b><i>※" + repl + "※</b></i>"));
					}
				}
			}
			m.appendTail(sb);
			s1 = sCloze1st = sb.toString();

			// optionally show the first line underlined as a heading
			String underlinedHeading;
			if (showHeading && !fancyLayout && !useWhiteSpace) {
				int pos = s1.indexOf('\n') + 1;
				if (pos > 1) {
					if (pos < sCloze1st.length() && sCloze1st.charAt(pos) == '\n') {
						pos++;
					}
					String replMind = sCloze1st.substring(0, pos).replace("\n\n", "\n");
					underlinedHeading = "<small><u>" + replMind.substring(0, replMind.length() - 1) + "</u></small>\n";
					sCloze1st = sCloze1st.substring(pos);
				} else {
					underlinedHeading = "";
				}
			} else {
				underlinedHeading = "";
			}
			if (sCloze1st.contains("[Settings::")) {
				sCloze1st = PATTERN_CLOZE_CONFIG.matcher(sCloze1st).replaceAll("");
				if (contextLines >= 0) {
					String[] lines = sCloze1st.split("\n", -1),
							linesTooltip = new String[lines.length];
					boolean[] lineTakeAll = new boolean[lines.length],
							lineVisible = new boolean[lines.length],
							lineOuter = new boolean[lines.length],
							lineStart = new boolean[lines.length];
					Matcher mPrefix = HAS_NUMBERED_LIST_PATTERN.matcher(sCloze1st);
					String sCloseBullet = "";
					if (mPrefix.find()) {
						sCloseBullet = mPrefix.group(1);
						for (int i = 0; i < lines.length; i++) {
							lineStart[i] = lines[i].startsWith(sCloseBullet);
						}
					}
					Settings.getEmphasisStyle().replace("/", "\\/").replace("\"", "\\\"").replace("°°", "※.+?※");

					for (int i = 0; i < lines.length; i++) {
						lineVisible[i] = lines[i].contains("⁂") || lines[i].contains("※");
						lineOuter[i] = false;
					}
					for (int i = 0; i < lines.length; i++) {
						lineTakeAll[i] = false;
						if (linesTooltip[i] == null)
							linesTooltip[i] = "";
						if (!lines[i].isEmpty() && lines[i].contains("※")) {
							linesTooltip[i] = lines[i];
							lineTakeAll[i] = true;
							// j counts the lines taken or skipped above the active line
							int j = 0;
							if (showOneItem) {
								for (int k = 1; k <= i; k++) {
									if (i - k < 0 || !lineVisible[i - k] && !lines[i - k].isEmpty()) {
										break;
									}
									linesTooltip[i - k] = lines[i - k];
									lineOuter[i - k] = true;
									j++;
								}
							}
							boolean spacer = false;
							for (int k = 1; k <= contextLines; k++) {
								if (i - k - j < 0 || lineTakeAll[i - k - j])
									break;
								if (lines[i - k - j].isEmpty()) {
									k--;
									j++;
								} else if (k <= contextLines) {
									linesTooltip[i - k - j] = lines[i - k - j];
									lineOuter[i] = true;
								} else if (linesTooltip[i - k - j].isEmpty()) {
									linesTooltip[i - k - j] = "…";
									spacer = true;
								}
							}
							if (!spacer && i - contextLines - j -1 >= 0 && linesTooltip[i - contextLines - j -1].isEmpty())
								linesTooltip[i - contextLines - j -1] = "…";
							boolean b = false;
							// j counts the lines taken or skipped below the active line
							j = 0;
							if (showOneItem) {
								for (int k = 1; k <= lines.length; k++) {
									if (i + k >= lines.length || !lineVisible[i + k] && !lines[i + k].isEmpty()) {
										break;
									}
									linesTooltip[i + k] = lines[i + k];
									j++;
								}
							}
							for (int k = 1; k <= contextLines; k++) {
								if (i + k + j >= lines.length)
									break;
								if (lines[i + k + j].isEmpty()) {
									k--;
									j++;
								} else if (k <= contextLines) {
									linesTooltip[i + k + j] = lines[i + k + j];
								} else {
									linesTooltip[i + k + j] = "…";
									b = true;
								}
							}
							if (!b && i + contextLines + j + 1 < lines.length)
								linesTooltip[i + contextLines + j + 1] = "…";
						}
					}
					if (!sCloseBullet.isEmpty()) {
						String[] sa1 = new String[0];
						s1 = sCloseBullet.substring(0, 1);
						switch (s1) {
							case "1":
								sa1 = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50".split(",");
								break;
							case "A":
								sa1 = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",");
								break;
							case "a":
								sa1 = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");
								break;
							case "I":
								sa1 = "I,II,III,IV,V,VI,VII,VIII,IX,X,XI,XII,XIII,XIV,XV,XVI,XVII,XVIII,XIX,XX".split(",");
								break;
							case "i":
								sa1 = "i,ii,iii,iv,v,vi,vii,viii,ix,x,xi,xii,xiii,xiv,xv,xvi,xvii,xviii,xix,xx".split(",");
						}
						int j = 0;
						boolean flag = false;
						for (int i = 0; i < lines.length; i++) {
							if (lineStart[i] && (linesTooltip[i].equals("…") || lines[i].startsWith(sCloseBullet) && linesTooltip[i].isEmpty())) {
								if (flag) {
									break;
								}
								sClozeLabelOffset++;
							} else if (difficulty == 3){
								if (!flag) j = sClozeLabelOffset;
								if (linesTooltip[i].startsWith(sCloseBullet) && j < sa1.length) {
									linesTooltip[i] = sa1[j] + linesTooltip[i].substring(1);
									j += 1;
									flag = true;
								}
							} else
								break;
						}
					}

					if (sAnchorInserted) {
						if (oneItemEnabled) {
							for (int i = lines.length -1; i>=0; i--) {
								if(!linesTooltip[i].isEmpty()) {
									linesTooltip[i] = "<span id=\"activeClozeEnd\"></span>" + linesTooltip[i];
									break;
								}
							}
							for (int i = 0; i < lines.length; i++) {
								if(lineOuter[i]) {
									linesTooltip[i] = "<span id=\"activeCloze\"></span>" + linesTooltip[i];
									break;
								}
							}
						} else {
							for (int i = lines.length - 1; i >= 0; i--) {
								if (lineTakeAll[i]) {
									linesTooltip[Math.min(i + 1, lines.length - 1)] = "<span id=\"activeClozeEnd\"></span>" + linesTooltip[Math.min(i + 1, lines.length - 1)];
									break;
								}
							}
						}
					}
					sCloze1st = Tools.concatStrings(linesTooltip, "\n");
				}
			}
			if (flowchart) {
				sCloze1st = sCloze1st.replace("※ ", "").replace(" ※", "");
			}
			sCloze1st = sCloze1st.replace("※", "").replace("⁂", "");
			if (difficulty == 3) {
				sCloze1st = sCloze1st.replace("…", "<small>…</small>");
			}
			sCloze1st = underlinedHeading.replace("※", "").replace("⁂", "") + sCloze1st.replaceAll("^\n+", "")
					.replaceAll("(\n([*1aAiI]\\. )?)*$", "").replaceAll("\n{3,}", "\n\n");
			if (sbCloze.length() > 0) {
				sCloze2nd = sbCloze.substring(1);
			}
		}
		return sHasCloze;
	}

	/** Builds the card edit (card preview) HTML without modifying this card's field values. */
	public String getCardEditText(Context context, CardNode cardNode, int fontSize) {
		String[] fieldValues = fields.clone(),
				headers = cardNode.getFieldNames();

		if (cardNode.getTemplateFront().equals("")) {
			cardNode.generateTemplateFromThemeAndMapping();
		}

		// Simple HTML rendering -----------------------
		String result = "<div class=\"ex\">\n<table style=\"width:\"100%\"; font-size:" + fontSize +
				"; margin:0px; text-align:left; background-color:transparent;\">\n";
		int nMax = cardNode.getFieldsToShow();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nMax; i++) {
			sb.append("<tr>\n")
					.append("<td class=\"b\" style=\"color:white\"; width:40%; text-align:left;>")
					.append(headers[i])
					.append("</td><td style=\"color:white; background-color:white; color:black; margin:1px; padding:1px\">")
					.append(fieldValues[i]
							.replace("\n", " ")).append("</td>\n")
					.append("</tr>\n");
		}
		result += sb + "</table>\n</div>\n";

		String sCSS;
		sCSS = cardNode.getTemplateStyle().replace("{{FONT_SIZE}}", String.valueOf(fontSize));
		sCSS += "\n<style>\n* {margin:0px;padding:0px;}\ndiv.ex { padding:2px;}\n.f1b { margin-top: 3px;}\n</style>\n";

		int iCSSposStart = -1;
		if (sCSS.indexOf("<style type=\"text/css\">") >= 0) {
			iCSSposStart = 23;
		} else if (sCSS.indexOf("<style>") >= 0) {
			iCSSposStart = 8;
		}
		if(iCSSposStart >= 0) {
			sCSS = sCSS.substring(0, iCSSposStart) + "\n" +
					"*{\n" +
					"  user-select: none;\n" +
					"  -moz-user-select: -moz-zone;\n" +
					"  -khtml-user-select: none;\n" +
					"  -webkit-user-select: none;\n" +
					"}\n" +
					sCSS.substring(iCSSposStart);
		}
		sCSS += "<style>body{margin:0;padding:0; }</style>";
		return "<!DOCTYPE html>\n" +
				"<html dir=\"auto\">\n" +
				"<head>\n" + sCSS + "</head>\n" +
				"<body>\n" +
				"<div class=\"ex\" style=\"background-color:transparent\"><p class=\"title\">\nCardEdit page</p></div>" + result.replace("<reT>", "\n") + "</body>\n</html>\n";
	}

	private class AdvTextBockContainer {
		AnnotateImage annotateImage = null;
		boolean hasMerMaid = false;

		public AdvTextBockContainer() {
			annotateImage = null;
			hasMerMaid = false;
		}
	}

	private String convertCustomTags(String format) {
		Matcher matcher = SPECIAL_FORMATS_PATTERN.matcher(format);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String scale = matcher.group(1);
			String text1 = matcher.group(2);
			String modifier = matcher.group(3);
			String color = matcher.group(4);
			String text2 = matcher.group(5);

			String text = (text1 != null) ? text1 : text2;

			String[] parts;

			if (scale != null) {
				parts = Constants.EDIT_STYLES[10].replace(":\\d{3}%", ":" + scale + "%").split("°°");
			} else if (modifier.equals("fc")) {
				parts = Constants.EDIT_STYLES[9].replace("([0-9a-fA-F]{3,8})", color).split("°°");
			} else {
				parts = Constants.EDIT_STYLES[12].replace("([0-9a-fA-F]{3,8})", color).split("°°");
			}

			matcher.appendReplacement(sb, parts[0] + text + parts[1]);

		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public String getFormattedText(
			Context context,
			Handler handler,
			CardNode node,
			boolean question,
			boolean middleTable,
			int fontSize,
			WebView webView
	) {
		return getFormattedText(context, handler, node, question, middleTable, fontSize, webView,
				0, "", null, null, null, false, null, false, null,
				-1, null, false, false, false, "", false, false, -1, false, false, false, false, false, false,
				0, false, 0.0F, -1, false, Boolean.valueOf(Settings.getNightMode(context)), false);
	}

	public String getFormattedText(
			Context context,
			Handler handler,
			CardNode node,
			boolean question,
			boolean middleTable,
			int fontSize,
			WebView webView,

			int cardType,
			String typedAnswer,
			String[] textsToRecognize,
			int[] recognitionConfidences,
			Boolean correctAnswer,
			boolean hasRecording,
			Bitmap bitmap,
			boolean suppressAnswer,
			String[] multipleChoiceFields,
			int multipleChoicePos,
			Boolean positiveFeedback,
			boolean playSound,
			boolean reverseSide,
			boolean multipleChoice,
			String yourAnswer,
			boolean yourAnswerInField,
			boolean noFieldAggregation,
			int hintIndex,
			boolean noExtrasButton,
			boolean hideExtras,
			boolean guessPhrase,
			boolean showConjugation,
			boolean noLinkedCards,
			boolean isFACircles,
			int numShownMC,
			boolean isRevMC,
			float imgTargetWidth,
			int reviewMode,
			boolean highlight,
			Boolean nightModeOverride,
			boolean stripDecoy
	) {
		boolean nightMode = nightModeOverride == null ? Settings.getNightMode(context) : nightModeOverride.booleanValue();
		autoplayText = "";
		sHideSpeakButtonOnPage3 = null;
		Activity activity = Tools.getActivity(context);
		sClickableLinks.clear();
		String[] fieldTexts = (multipleChoiceFields == null ? this.fields.clone() : multipleChoiceFields.clone());
		if (!question && stripDecoy) {
			fieldTexts[1] = fieldTexts[1].split("\n\\* ", -1)[0].substring(Constants.MARKER_INTRINSIC_DECOY_LENGTH);
			for (int i = 2; i < 8 && fieldTexts[i].startsWith("* "); i++) {
				fieldTexts[i] = "";
			}
		}
		if (isFACircles) {
			fieldTexts[1] = "c0";
		}
		mWebView = webView;
		Profiler profiler = new Profiler("Card", "getFormattedText", true);
		profiler.addSplit("start");
		mTempImageIndex = 0;
		if (node.getTemplateFront().equals("")) {

			node.generateTemplateFromThemeAndMapping();
			profiler.addSplit("generateTemplateFromTheme");
		}

		// Resolve [Field n] references within the same group of 8 fields
		for (int i = 0; i < fieldTexts.length; i++) {
			int offset = (i / 8) * 8;
			if (fieldTexts[i].contains("[Field")) {
				Matcher matcher = FIELD_MARKER_PATTERN.matcher(fieldTexts[i]);
				StringBuffer sb = new StringBuffer();
				while (matcher.find()) {
					int index = Integer.parseInt(matcher.group(1)) - 1 + offset;
					matcher.appendReplacement(sb, fieldTexts[index].replace(" ", "%20"));
				}
				matcher.appendTail(sb);
				fieldTexts[i] = sb.toString();
			}
		}

		String paddingText;
		if (middleTable) {
			paddingText = "\n<style>\n" + "* {margin:0px;padding:0px;}\n" +
					"div.ex { padding:3px;}\n" +
					".f1b { margin-top: 3px;}\n</style>\n";
		} else paddingText = "";
		profiler.addSplit("padding");
		String CSS = node.getTemplateStyle().replace("{{FONT_SIZE}}", String.valueOf(fontSize)) + paddingText;

		int pos = CSS.contains("<style type=\"text/css\">") ? 23 : CSS.contains("<style>") ? 8 : -1;
		if (pos >= 0) {
			String start = CSS.substring(0, pos);
			String end = CSS.substring(pos);

			String insert = "\n*{\n" +
					"  user-select: none;\n" +
					"  -moz-user-select: -moz-zone;\n" +
					"  -khtml-user-select: none;\n" +
					"  -webkit-user-select: none;\n" +
					"}\n";

			CSS = start + insert + end;
		}

		if (node.useCustomCss()) {
			CSS += node.getCustomMapping().css;
		}

		String front = "";
		profiler.addSplit("set caption");
		if (middleTable) {
			String cardNameFormatted = getFormattedCaption(question);
			front = "<div class=\"ex\"><p class=\"title\">\n" + cardNameFormatted + "</p></div>";
		}

		String template;
		if (question) {
			template = node.getTemplateFront();
		} else {
			template = node.getTemplateBack();
		}

		if (!question && hideExtras) {
			if (Tools.sIsLandscape) {
				template = template.replaceAll("(?s)<table.+#555\"\\/>", "");
			} else {
				template = template.replaceAll("(?s)<p class=\"b h1f.*?\\{\\{YOUR_ANSWER\\}\\} <\\/p>", "");
			}
			template = template.replaceAll("(?s)<p class=\"b f1b\">.+<\\/p>", "");
		}

		boolean noOnclickTag = template.contains("<suppressJavaOnClick/>");
		boolean shiftHoverTag = template.contains("<javaCursorsRequireShift/>");
		boolean canShowAnswerButtons = (multipleChoiceFields == null);

		if (canShowAnswerButtons && (!multipleChoice || !question)) {
			template = template.replace("{{VERTICAL_ALIGN}}", "vertical-align:middle");
		} else {
			node.generateMultipleChoiceFromThemeAndMapping(multipleChoicePos);
			template = node.getTemplateMultipleChoice();
			template = template.replace("{{VERTICAL_ALIGN}}", "vertical-align:top");
			CSS = CSS.replace("padding: 3px 10px 0px 10px;", "padding: 3px 5px 0px 5px;");
		}
		profiler.addSplit("getTemplateFront");

		if (Settings.isStarterMode) {
			if (!node.getMappingFields()[0].equals("&nbsp;")) {
				template = template.replace(node.getMappingFields()[0], "&nbsp;");
			}
			if (!node.getMappingFields()[1].equals("&nbsp;")) {
				template = template.replace(node.getMappingFields()[1], "&nbsp;");
			}
		}

		if (question &&
				(!suppressAnswer) &&
				canShowAnswerButtons) {
			template = template.replace(node.getMappingFields()[3], "");

			if (Tools.contains(new int[]{16, 22}, cardType)) {
				String answerField = node.getMappingFields()[2];
				String modifiedAnswerField = "(<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\""
						+ (Tools.sIsPortrait ? 7 : 8) + "%\" style=\"vertical-align:bottom\">)\u00A0" + answerField;
				template = template.replace(node.getMappingFields()[2], modifiedAnswerField);
			}

			if (cardType == 17) {
				String qmarkReplacement = "?\u00A0\u25BA\u00A0<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\"" +
						(Tools.sIsPortrait ? 13 : 15) + "%\">";

				boolean showArticles = node.hasWordType() && this.fields[4].contains("N");
				boolean hasArticle = false;

				if (showArticles) {
					boolean suppressArticles = node.suppressArticles(this) && cardType != 17 && cardType != 16;

					String wordType = node.getQuestionOrAnswerText(fieldTexts, !reverseSide, suppressArticles, node.has3rdText()).trim();
					wordType = wordType.replace("\n", "<br/>");
					wordType = Html.fromHtml(wordType).toString();
					wordType = wordType.replaceAll("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)", "");

					String language = node.getQuestionOrAnswerLanguage(true);

					String articles = _ItemListPage.sLanguageArticles.get(language);
					if (language.equals("English (En)")) {
						articles = ".a,.an,.the";
					}

					if (articles != null) {
						articles = articles.replace(',', '|').replace(';', '|');
						String[] allArticles = articles.split("\\|");

						for (String article : allArticles) {
							if (article.startsWith(".")) {
								String articleWithoutDot = article.substring(1);

								if (wordType.startsWith(articleWithoutDot)) {
									hasArticle = true;
									break;
								}
							}
						}

						hasArticle |= wordType.startsWith("l'");
					}
				}

				// Replace the "?" in the question mark paragraph
				template = template.replace("<p class=\"b qmark\">?</p>",
						"<p class=\"b qmark\">?</p>".replace("?",
								showArticles && hasArticle
										? qmarkReplacement + "<br><small><small><small><small><small><small>"
										+ "<br>include article"
										+ "</small></small></small></small></small></small>"
										: qmarkReplacement));
			}

			profiler.addSplit("replaceMapping3");
		}

		if (question && guessPhrase) {
			template = template.replace(node.getMappingFields()[2], "<< Guess Phrase >>");
			profiler.addSplit("replaceMapping3");
		}

		int startId = 0;
		if (sHasCloze != null && sHasCloze) {
			fieldTexts[0] = sCloze1st;
			int hiddenWordLength = fieldTexts[0].length();
			if (typedAnswer.equals("") && (!question) && (cardType != 13)) {
				if (canShowAnswerButtons) {
					fieldTexts[1] = "";
				}
			} else {
				fieldTexts[1] = sCloze2nd;
			}

			if (question) {
				if (sClozeMoreContext && canShowAnswerButtons) {
					sClickableLinks.add("FlagClozeMoreContext");
					fieldTexts[0]
							+= "<a id=\"soundButton" + String.valueOf(startId)
							+ "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_more_context.png\" width=\""
							+ (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
					startId++;
				}
			} else if (sClozeShowAll && !isFACircles) {
				sClickableLinks.add("FlagClozeShowAll");
				fieldTexts[0] += "\u00A0<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_show_all.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
				startId++;
			}

			if (isInStudy > 0 && sClozeFlipBack && !Tools.contains(new int[]{4}, reviewMode) && !question) {
				sClickableLinks.add("FlagClozeFlip");
				fieldTexts[0] += "\u00A0<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_flip_card.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
				startId++;
			}

			if (fieldTexts[0].length() > hiddenWordLength) {
				StringBuilder tempStr = new StringBuilder(fieldTexts[0]);
				tempStr.insert(hiddenWordLength, INSERT_BEFORE_CLOZE_BUTTONS);
				tempStr.append("</span>");
				fieldTexts[0] = tempStr.toString();
			}
		}

		String middleContentStr;
		if (suppressAnswer) {
			String[] mapping = node.getMappingFields();
			middleContentStr = template;
			for (int idx = 0; idx < mapping.length; idx++) {
				if (idx != 3 && !mapping[idx].equals("")) {
					middleContentStr = middleContentStr.replace(mapping[idx], "");
				}
			}
			middleContentStr = middleContentStr.replace("<hr padding=\"0\"/>", "Answer:").replace("?", "");
		} else {
			middleContentStr = template;
		}

		if (!typedAnswer.equals("")) {
			String strippedAnswer =
					Html.fromHtml(
									node.getQuestionOrAnswerText(fieldTexts, !reverseSide,
											node.suppressArticles(this) && cardType != 17 && cardType != 16,
											node.has3rdText()
									)
											.trim().replace("\n", "<br/>")
							)
							.toString()
							.replaceAll(
									"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
									"");

			String answer = typedAnswer.replace("<br>", "\n").trim();

			String labelColor = nightMode ? "dfd8cb" : "111";
			String textColor = nightMode ? "77f" : "00a";

			int percentage = recognitionConfidences != null && recognitionConfidences.length > 0
					? recognitionConfidences[0]
					: -1;

			String recognitionColor = percentage > 0 && (percentage < 60 || !correctAnswer.booleanValue()) ? "b60" : textColor;

			String recognitionMsg;
			if (percentage > 0) {
				recognitionMsg = "<br/><br/><small><span style=\"color:#" + recognitionColor + "\"><i>Confidence: " + percentage + "%</i></span></small> ";
			} else {
				recognitionMsg = "";
			}

			if (correctAnswer != null && correctAnswer) {
				if (percentage > 60) {
					recognitionMsg += "<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">";
				}
				if (cardType == 17) {
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", recognitionMsg);
				} else {
					middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + recognitionMsg);
				}
			} else if (percentage < 0) {
				if (strippedAnswer.equals(answer)) {
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}",
							"<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">");
				} else {
					DiffMatchPatch dmp = new DiffMatchPatch();
					LinkedList diffs = dmp.diffMain(answer, strippedAnswer);
					dmp.diffCleanupSemantic(diffs);
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}",
							"<small><small><br/><br/><span style=\"color:#" + labelColor
									+ "\">Your Answer: </span></small><span style=\"color:#" + recognitionColor + "\">"
									+ dmp.diffPrettyHtml(diffs) + "</span></small>");
				}
			} else {
				StringBuilder recognizedTexts = new StringBuilder("<small><br/><br/><span style=\\\"color:#\" + col + \"\\\">Texts recognized:</span></small>");

				for (int i = 0; i < textsToRecognize.length; i++) {
					recognizedTexts.append("<br/>")
							.append("<span style=\"color:#")
							.append(recognitionColor)
							.append("\">\u25CF ")
							.append(textsToRecognize[i])
							.append("</span>")
							.append(": <i><span style=\"color:#")
							.append(labelColor)
							.append("\">")
							.append(recognitionConfidences[i])
							.append("%</span></i>");
				}

				if (!question) {
					recognizedTexts.insert(0, "<small><small>").append("</small></small>");
				} else {
					if (Tools.sIsPortrait) {
						middleContentStr = middleContentStr.replace("<p class=\"b qmark\">?</p>", "");
					}
					if (textsToRecognize.length > 3 && cardType != 17) {
						recognizedTexts.insert(0, "<small>").append("</small>");
					}
					recognizedTexts.append("<br/><br/><br/>")
							.append("\u25BA ").append("<small>").append("Tap ")
							.append("<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\"").append(Tools.sIsPortrait ? 5 : 6)
							.append("%\" style=\"vertical-align:bottom\">").append(" or ")
							.append("<img src=\"file:///android_asset/Icons/ic_button_flip.png\" width=\"").append(Tools.sIsPortrait ? 5 : 6)
							.append("%\" style=\"vertical-align:bottom\">").append(" below").append("</small>");
				}

				if (cardType == 17) {
					recognizedTexts.insert(0, "<p class=\"b qf\">").append("</p>");
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", recognizedTexts);
				} else if (Tools.sIsPortrait) {
					middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + recognizedTexts);
				} else {
					recognizedTexts.insert(0, "<p class=\"b qf\">").append("</p>");
					middleContentStr = middleContentStr.replace("<p class=\"b qmark\">?</p>", recognizedTexts);
				}
			}
		}

		if (!yourAnswer.equals("") && question) {
			middleContentStr = middleContentStr.replace(yourAnswerInField ? node.getMappingFields()[2] : "{{YOUR_ANSWER}}", yourAnswer);
		}

		if (positiveFeedback != null && positiveFeedback) {
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">");
		}

		if (Tools.contains(new int[]{2, 4, 3}, reviewMode)
				&& lapses > Settings.sAutoMultipleChoice
				&& question
				&& Tools.contains(new int[]{0, 19}, cardType)) {

			sClickableLinks.add("FlagAutoMC");
			String autoMultipleChoiceReplacement = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_auto_multiple_choice.png\" width=\"" + (Tools.sIsPortrait ? 30 : 20) + "%\"/></a>";
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", autoMultipleChoiceReplacement);
			startId++;
		}

		if (playSound && question) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}

			int volumePercent = (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			boolean boostVolumeToMaxPercent = (volumePercent < 25);

			sClickableLinks.add("FlagReadQuestion");
			String newNodeStr = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"12%\"/></a><br/>"
					+ (boostVolumeToMaxPercent ? "<small>Increase volume and tap.</small>" : "Tap to replay");
			middleContentStr = middleContentStr.replace(node.getMappingFields()[2], newNodeStr);
			startId++;
		}

		if (node.isMappingWithConjugationTable()) {
			fieldTexts[3] = fieldTexts[3].replaceAll("(?m)^ *?\\d ?\\| ?", "");
			fieldTexts[3] = fieldTexts[3].replaceAll("v\\d+? ?\n", "");
			fieldTexts[3] = fieldTexts[3].replace("T | ", "##[FSlC46]|");
			fieldTexts[3] = fieldTexts[3].
					replaceAll(
							"M \\| (.*?)\n ?",
							"\n<big><big><big><b>$1</b></big></big></big>");
		}

		if (hasRecording && (cardType == 5 || cardType == 18)) {
			sClickableLinks.add("file://" + Settings.mSdPath + "/TempAudio.3gpp");
			String newNodeStr = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_play_recording.png\" width=\"40%\"/></a>";
			if (cardType == 5) {
				middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "<br/><br/>" + newNodeStr);
			} else if (cardType == 18) {
				middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + "<br/>" + newNodeStr);
			}
			startId++;
		}

		if (bitmap != null) {
			boolean saved = false;
			FileOutputStream out = null;
			try {
				File fileToSave = new File(Settings.mSdPath + "/WB.png");
				if (fileToSave.exists()) {
					fileToSave.delete();
				}

				out = new FileOutputStream(fileToSave);
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Throwable e) {
				Log.e(TAG, "Cannot save whiteboard image", e);
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable e) {
				}
			}

			webView.clearCache(true);

			int picWidth = bitmap.getWidth();
			int picHeight = bitmap.getHeight();
			picWidth = (picWidth / picHeight) > 3 ? 80 : (picWidth / picHeight) > 2 ? 66
					: (picHeight / picWidth) > 0.8 ? (30 * picWidth / picHeight) : 50;

			String replacement = saved ? "<br/><br/><img src=\"" + Settings.mSdPath + "/WB.png" + "\" width=\"" + picWidth + "%\">" : "";
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", replacement);
		}

		middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "");
		middleContentStr = middleContentStr.replace("<p class=\"b af\"></p>", "");

		String linkedCards = "";
		boolean linkedHasAnnotation = false;
		if (!question && !this.linkIds.equals("") && (Settings.sShowLinked > 0) && !noLinkedCards) {
			String cloze1st = Card.sCloze1st;
			String cloze2nd = Card.sCloze2nd;
			String clozeHint = Card.sClozeHint;
			int clickableLinkCount = Card.sClickableLinks.size();
			String linkedText = mTopNode.getLinkedText(context, this.fields, uniqueId, linkIds, node, startId, nightMode ? "#9090ff" : "blue", highlight);
			startId += (Card.sClickableLinks.size() - clickableLinkCount);
			Card.sCloze1st = cloze1st;
			Card.sCloze2nd = cloze2nd;
			Card.sClozeHint = clozeHint;

			if (linkedText.contains("#")) {
				AdvTextBockContainer blocks = new AdvTextBockContainer();
				linkedCards = handleAdvTextBlocks(context, webView, node, question, linkedText, blocks, false, 0.0F, true);
				linkedHasAnnotation = blocks.annotateImage != null;
			} else {
				linkedCards = linkedText;
			}
		}
		middleContentStr = middleContentStr.replace("{{LINKED_CARDS}}", linkedCards);

		if (!question) {
			for (int i = 0; i < 8; i++) {
				if (Tools.hasChangeMarks(this.fields[i]) && canShowAnswerButtons) {
					sClickableLinks.add("FlagHasChangeMarks");
					String newNodeStr = "<p class=\"center\">"
							+ "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img class=\"center\" src=\"file:///android_asset/Icons/ic_has_change_marks.png\" width=\"" + (Tools.sIsPortrait ? 70 : 52) + "%\"/></a></p>";
					startId++;
					middleContentStr += newNodeStr;
					break;
				}
			}
		}

		profiler.addSplit("set fields");
		mCardRandomList = ""; // Reset
		_CardViewPage.sCardTapBottom = 80; // Default value
		String[] styles = node.getFieldStyles();

		int fieldCount = fieldTexts.length;
		_CardViewPage.sSupressCardViewTap = (noOnclickTag);
		_CardViewPage.sJavaCursorsRequireShift = (shiftHoverTag);
		_CardViewPage.sDelayCardViewTap = false;
		sHasBootstrap = false;
		sHasMath = middleContentStr.contains("$$");

		boolean[] useMathJax = new boolean[fieldCount];
		boolean[] hasAdvTextBlock = new boolean[fieldCount];
		boolean anyAdvTextBlock = false;
		for (int i = 0; i < fieldCount; i++) {
			useMathJax[i] =
					(!fieldTexts[i].startsWith("[latex]"))
							&& (
							((fieldTexts[i].indexOf("\\(") >= 0) && (fieldTexts[i].indexOf("\\)") >= 0))
									|| ((fieldTexts[i].indexOf("\\[") >= 0) && (fieldTexts[i].indexOf("\\]") >= 0))
									|| (fieldTexts[i].indexOf("$$") >= 0)
									|| (fieldTexts[i].indexOf("\\end{align*}") >= 0)
					)
			;
			hasAdvTextBlock[i] = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldTexts[i]).find();
			anyAdvTextBlock |= hasAdvTextBlock[i];
			sHasMath |= useMathJax[i];
		}

		final int hintField = node.getHintField();
		final int hintMode = node.getHintMode();
		String hintText = "";
		if ((hintField < 8)
				&& canShowAnswerButtons
				&& (question)
				&& (Settings.notStarterMode)) {
			String hintFieldText = Constants.ALL_MC_FIELD_MARKERS[hintField];

			if (fieldCount > 8 && !noFieldAggregation) {
				StringBuilder finalHintFieldText = new StringBuilder(hintFieldText);
				String newNodeStr = middleContentStr.replace(hintFieldText, "");
				for (int i = hintField + 8; i < fieldCount; i += 8) {
					finalHintFieldText.append(Constants.ALL_MC_FIELD_MARKERS[i]);
					newNodeStr = newNodeStr.replace(Constants.ALL_MC_FIELD_MARKERS[i], "");
				}
				hintFieldText = finalHintFieldText.toString();
				middleContentStr = newNodeStr.replace("de\" ><br>", "de\" >");
			}

			for (int i = 0; i < fieldCount; i++) {
				hintFieldText = hintFieldText.replace(Constants.ALL_MC_FIELD_MARKERS[i], fieldTexts[i]);
			}

			if (hintFieldText.length() > 0) {
				hintText = doHintText(hintFieldText, hintMode, noFieldAggregation, hintIndex, false, startId, fieldCount);
				startId += Tools.countOccurrences(hintText, "<a id=\\\"soundButton\"");
			} else {
				hintText = hintFieldText;
			}
		} else if (
				question && Settings.notStarterMode && canShowAnswerButtons &&
						(cardType == 0 || cardType == 1 || cardType == 9 || cardType == 10 || cardType == 13)
		) {
			String q1 =
					node.getQuestionOrAnswerText(fieldTexts, !reverseSide, node.suppressArticles(this), node.has3rdText())
							.trim()
			;

			if (q1.length() > Settings.sAutoLbl) {
				q1 = Html.fromHtml(q1.replace("\n", "<br/>")).toString();

				if (q1.length() > Settings.sAutoLbl) {
					q1 = q1.replaceAll(
							"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
							""
					);
				}
			}

			if (q1.length() > Settings.sAutoLbl && node.isLanguageStack() || (cardType == 13 && !q1.isEmpty())) {
				String q = Html.fromHtml(q1.replace("\n", "<br/>")).toString();

				q = q.replaceAll(
						"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
						""
				);

				hintText = doHintText(q, hintMode, noFieldAggregation, hintIndex, true, startId, fieldCount);

				startId += Tools.countOccurrences(hintText, "<a id=\\\"soundButton\"");

				_CardViewPage.sAutoHintLbl = true;
			}
		}

		int extrasField = node.getExtrasField();
		final int extrasMode = node.getExtrasMode();

		String extrasText = "";
		if (extrasField < 8 && !this.fields[extrasField].isEmpty()) {
			extrasText = Constants.ALL_MC_FIELD_MARKERS[extrasField];
		}

		if ((extrasText.length() > 0)
				&& (!question)) {
			middleContentStr = middleContentStr.replace(extrasText, "");
			if (hideExtras) {
				sClickableLinks.add("FlagHideExtras");
				extrasText = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img class=\"center\" src=\"file:///android_asset/Icons/ic_no_extras.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a><br><br>" + extrasText;
				startId++;
				sHideSpeakButtonOnPage3 = true;
			} else {
				if (!noExtrasButton) {
					sClickableLinks.add("FlagShowExtras");
					String icon = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img class=\"center\" src=\""
							+ (extrasMode == 2 ? "file:///android_asset/Icons/ic_page_3.png" : "file:///android_asset/Icons/ic_extras.png")
							+ "\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>"
							;
					startId++;

					extrasText = icon;
				}
			}
		}

		middleContentStr = middleContentStr.replace("[Extras]", extrasText);

		middleContentStr = middleContentStr.replace("[Hint]", hintText.replace("\n", "<br/>"));

		_CardViewPage.fillConjugates();
		boolean hasVerbix = _CardViewPage.VERBIX_HASHMAP.get(node.getLanguage2()) != null;
		if (showConjugation && node.hasWordType() && this.fields[4].contains("V") && !question && hasVerbix) {
			String verb = Html.fromHtml(this.fields[1]).toString()
					.replaceAll("(\\{.+?\\}|\\(.+?\\)|\\[.+?\\])", "").trim();
			String verbLanguage = Tools.getLangShortLower(node.getLanguage2());
			String translationLanguage = Tools.getLangShortLower(node.getLanguage1());
			if (node.isMappingWithVerb()) {
				translationLanguage = Tools.getLangShortLower(node.getLanguage3());
			}
			long conjugatedCardsId = new Verb(verbLanguage, verb, translationLanguage, this.fields[0])
					.getUniqueIdConjugatedCards(translationLanguage);
			Card conjugatedCard = new Card("");
			boolean readCard = conjugatedCard.readCard(mDatabase, conjugatedCardsId, false);
			String conjugatedCardId = readCard ? String.valueOf(conjugatedCard.uniqueId) : "";
			String irregularSuffix;
			if (readCard) {
				if (conjugatedCard.fields[3].contains("<irr>")) {
					irregularSuffix = conjugatedCard.fields[3].contains("<ortho>") ? "_irr_both" : "_irr_form";
				} else if (conjugatedCard.fields[3].contains("<ortho>")) {
					irregularSuffix = "_irr_ortho";
				} else {
					irregularSuffix = "";
				}
			} else {
				irregularSuffix = "";
			}
			sClickableLinks.add("FlagConjugate" + conjugatedCardId);
			String buttons = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_conjugate_verbix.png\" width=\"" + (Tools.sIsPortrait ? 37 : 22) + "%\"/></a>";
			int playId = startId + 1;
			if (Tools.contains(_ConjugatorPage.LANGUAGES_CARDS, node.getLanguage2())) {
				sClickableLinks.add("FlagPlay" + conjugatedCardId);
				String playButton = "<a id=\"soundButton" + String.valueOf(playId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(playId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(playId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_conjugate" + (readCard ? "" : "_add") + "_play" + irregularSuffix
						+ ".png\" width=\"" + Math.round((Tools.sIsPortrait ? 37 : 22) * 102 / 462.0F) + "%\"/></a>";
				buttons = readCard ? buttons + "\u00A0\u00A0\u00A0" + playButton : playButton + "\u00A0\u00A0\u00A0" + buttons;
				startId += 2;
			} else {
				startId = playId;
			}
			String centeredButtons = "<span class=\"center\">" + buttons + "</span>";
			middleContentStr = node.isMappingRevDir()
					? middleContentStr.replace(node.getMappingFields()[2],
					node.getMappingFields()[2] + "<small><br/><br/></small>" + centeredButtons)
					.replace("{{CONJUGATE_VERB}}", "")
					: middleContentStr.replace("{{CONJUGATE_VERB}}", "<p class=\"b f1b\">" + centeredButtons + "</p>");
		} else {
			middleContentStr = middleContentStr.replace("{{CONJUGATE_VERB}}", "");
		}

		if (node.hasWordType() && !fieldTexts[4].isEmpty()
				&& (Constants.WORD_TYPE_PATTERN.matcher(fieldTexts[4]).matches()
				|| fieldTexts[4].equals("[Info]"))
		) {
			StringBuilder newNodeStr = new StringBuilder();

			String subTypes[] = fieldTexts[4].split("/");
			String wordTypes[] = context.getResources().getStringArray(R.array.all_word_type_entries);
			String complexWordTypes[] = context.getResources().getStringArray(R.array.complex_word_type_entries);
			String smallWordTypes[] = context.getResources().getStringArray(
					subTypes.length > 1 && subTypes[1].trim().length() > 2 ? R.array.small_word_type_abbr_entries : R.array.small_word_type_entries
			);

			for (int k = 0; k < subTypes.length; k++) {
				if (k == 0) {
					String value = subTypes[0].trim();
					for (int i = 0; i < value.length(); i++) {
						switch (value.charAt(i)) {
							case 'N':
								newNodeStr.append(wordTypes[0]);
								break;
							case 'V':
								newNodeStr.append(wordTypes[1]);
								break;
							case 'A':
								newNodeStr.append(wordTypes[2]);
								break;
							case 'B':
								newNodeStr.append(wordTypes[3]);
								break;
							case 'D':
								newNodeStr.append(wordTypes[4]);
								break;
							case 'Z':
								newNodeStr.append(wordTypes[5]);
								break;
							case 'C':
								newNodeStr.append(wordTypes[6]);
								break;
							case 'P':
								newNodeStr.append(wordTypes[7]);
								break;
							case 'R':
								newNodeStr.append(wordTypes[8]);
								break;
							case 'I':
								newNodeStr.append(wordTypes[9]);
								break;
							case 'T':
								newNodeStr.append(wordTypes[10]);
								break;
							case 'S':
								newNodeStr.append(wordTypes[11]);
								break;
							case 'X':
								newNodeStr.append(wordTypes[12]);
								break;
							case 'F':
								newNodeStr.append(wordTypes[13]);
								break;
							case 'c':
								newNodeStr.append(wordTypes[14]);
								break;
							case '$':
								newNodeStr.append("<small>").append(wordTypes[15]).append("</small>");
								break;
							case 'i':
								newNodeStr.append("<small>(i) </small>");
								break;
							case 't':
								newNodeStr.append("<small>(t) </small>");
								break;
							default:
								newNodeStr.append(value.charAt(i));
								break;
						}
					}
					if (subTypes.length > 1)
						newNodeStr.append(" / ");
				} else {
					String value = subTypes[1].trim();
					for (int i = 0; i < value.length(); i++) {
						switch (value.charAt(i)) {
							case 'n':
								newNodeStr.append("<small>").append(smallWordTypes[0]).append("</small>");
								break;
							case 'p':
								newNodeStr.append("<small>").append(smallWordTypes[7]).append("</small>");
								break;
							case 'r':
								newNodeStr.append("<small>").append(smallWordTypes[8]).append("</small>");
								break;
							case 'v':
								newNodeStr.append("<small>").append(smallWordTypes[1]).append("</small>");
								break;
							case 'a':
								newNodeStr.append("<small>").append(smallWordTypes[2]).append("</small>");
								break;
							case 'b':
								newNodeStr.append("<small>").append(smallWordTypes[3]).append("</small>");
								break;
							case 'c':
								newNodeStr.append("<small>").append(smallWordTypes[6]).append("</small>");
								break;
							case 'd':
								newNodeStr.append("<small>").append(smallWordTypes[4]).append("</small>");
								break;
							case 'z':
								newNodeStr.append("<small>").append(smallWordTypes[5]).append("</small>");
								break;
							case 't':
								newNodeStr.append("<small>").append(smallWordTypes[10]).append("</small>");
								break;
							case 'm':
								newNodeStr.append("<small>").append(smallWordTypes[12]).append("</small>");
								break;
							case 'f':
								newNodeStr.append("<small>").append(smallWordTypes[16]).append("</small>");
								break;
							case 'y':
								newNodeStr.append("<small>").append(smallWordTypes[13]).append("</small>");
								break;
							case 'o':
								newNodeStr.append("<small>").append(smallWordTypes[14]).append("</small>");
								break;
							case 's':
								newNodeStr.append("<small>").append(smallWordTypes[11]).append("</small>");
								break;
							case 'u':
								newNodeStr.append("<small>").append(smallWordTypes[15]).append("</small>");
								break;
							case 'i':
								newNodeStr.append("<small>").append(smallWordTypes[9]).append("</small>");
								break;
							case 'h':
								newNodeStr.append("<small>").append(smallWordTypes[17]).append("</small>");
								break;
							case 'x':
								newNodeStr.append("<small>").append(smallWordTypes[18]).append("</small>");
								break;
							default:
								newNodeStr.append(value.charAt(i));
								break;
						}
					}
				}
			}
			fieldTexts[4] = newNodeStr.toString().replaceAll("(\\d) ?", "<small>$1x </small>").replace("\u00A0</small><small>", ", ");
			for (int i = 0; i < 4; i++) {
				fieldTexts[4] = fieldTexts[4].replace(wordTypes[i] + "f", complexWordTypes[i]);
			}
			fieldTexts[4] = fieldTexts[4].replace(wordTypes[7] + "f", complexWordTypes[4]);
		}

		String mathJaxCode = "";
		String trailingHtml = "";
		String lastCacheFile = "";
		boolean hasImages = false;
		int videoCount = 0;
		for (int i = 0; i < fieldCount; i++) {
			if (fieldTexts[i].startsWith("[latex]")) {
				fieldTexts[i] = fieldTexts[i].substring(7)
						.replace("\\(", "\\&#40;")
						.replace("\\end{", "\\end&#40;")
						.replace("\\[", "\\&#91;")
						.replace("$$", "&#36;&#36;");
			} else if (fieldTexts[i].startsWith("MathJax:")) {
				mathJaxCode = fieldTexts[i].substring(8);
				fieldTexts[i] = "";
			} else if (fieldTexts[i].startsWith("[html]")) {
				fieldTexts[i] = fieldTexts[i].substring(6).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			}

			String fieldText = HTML_TAG_PATTERN.matcher(fieldTexts[i]).replaceAll("");
			if (fieldText.length() > Settings.sReduceTextSize) {
				if (fieldTexts[i].contains("##")) fieldTexts[i] = "\n" + fieldTexts[i] + "\n";

				fieldTexts[i] = "<small> " + fieldTexts[i] + " </small>";
			}

			if (middleContentStr.contains(Constants.ALL_MC_FIELD_MARKERS[i])) {
				int styleIndex = i % 8;

				// Move <style> sections of the field into the page head
				int searchPos = 0;
				while (true) {
					int startPos = fieldTexts[i].indexOf("<style>", searchPos);
					if (startPos < 0) {
						break;
					}
					int endPos = fieldTexts[i].indexOf("</style>", searchPos);
					if (endPos < 0) {
						break;
					}
					if (startPos > endPos) {
						fieldTexts[i] += "\n" + "Something wrong with &lt;style&gt; tag.";
						break;
					}
					endPos += 8;
					CSS = CSS + "\n" + fieldTexts[i].substring(startPos, endPos) + "\n";
					fieldTexts[i] = fieldTexts[i].substring(0, startPos) + fieldTexts[i].substring(endPos);
					searchPos = startPos;
				}

				fieldTexts[i] = fieldTexts[i].replace("<br \\>", "[br}").replace("<br\\>", "[br}").replace("<br>", "[br}");
				fieldTexts[i] = fieldTexts[i].replace("assets://flag", "file:///android_asset/Flags/flag");

				// Escape angle brackets that do not belong to a complete tag
				if (!useMathJax[i] && !hasAdvTextBlock[i]) {
					fieldTexts[i] += " ";
					int endPos = 0;
					while (endPos >= 0) {
						int startPos = fieldTexts[i].indexOf('<', endPos);
						endPos = fieldTexts[i].indexOf('>', endPos);
						int nextPos = startPos >= 0 ? fieldTexts[i].indexOf('<', startPos + 1) : -1;
						if ((startPos >= 0) && (endPos > startPos)) {
							if ((nextPos < 0) || (nextPos >= endPos)) {
								endPos++;
							} else {
								fieldTexts[i] = fieldTexts[i].substring(0, startPos) + "&lt;" + fieldTexts[i].substring(startPos + 1);
								endPos = startPos;
							}
						} else if ((startPos >= 0) && (endPos < 0)) {
							fieldTexts[i] = fieldTexts[i].substring(0, startPos) + "&lt;" + fieldTexts[i].substring(startPos + 1);
							endPos = startPos;
						} else if (endPos >= 0) {
							fieldTexts[i] = fieldTexts[i].substring(0, endPos) + "&gt;" + fieldTexts[i].substring(endPos + 1);
						} else {
							endPos = startPos;
						}
					}
				}

				Matcher matcher = Constants.YOUTUBE_PATTERN.matcher(fieldTexts[i]);
				StringBuffer sb = new StringBuffer();
				while (matcher.find()) {
					String youtubeLink = matcher.group(1);
					if (matcher.group(2) != null) {
						try {
							int seconds = 0;
							if (matcher.group(3) != null) {
								seconds = Integer.parseInt(matcher.group(3)) * 3600;
							}
							if (matcher.group(4) != null) {
								seconds += Integer.parseInt(matcher.group(4)) * 60;
							}
							if (matcher.group(5) != null) {
								seconds += Integer.parseInt(matcher.group(5));
							}
							youtubeLink = youtubeLink + "?start=" + seconds + "&end=" + 20000;
						} catch (Exception e) {
						}
					}

					String settings = matcher.group(6);
					boolean autoplay = (settings != null) && settings.contains("A");
					boolean mute = (settings != null) && settings.contains("M");
					boolean loop = (settings != null) && settings.contains("L");
					boolean controls = !((settings != null) && settings.contains("c"));

					trailingHtml += ("\n" +
							"<iframe width=\"100%\" \n" +
							"src=\"https://www.youtube.com/embed/LINK?autoplay=_AUTO_PLAY_ & mute=_MUTE_& loop=_LOOP_& control=_CONTROL_\">\n" +
							"</iframe>\n" +
							"<p>&#160;</p><p>&#160;</p><p>&#160;</p>")
							.replace("LINK", youtubeLink)
							.replace("_AUTO_PLAY_", autoplay ? "1" : "0")
							.replace("_MUTE_", mute ? "1" : "0")
							.replace("_LOOP_", loop ? "1" : "0")
							.replace("_CONTROL_", controls ? "1" : "0");

					String matched = matcher.group();
					this.name = matched;
					if (settings != null) {
						this.name = matched.substring(0, matched.length() - settings.length() - 3);
					}
					sClickableLinks.add(this.name);
					String youtubeButton = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart"
							+ String.valueOf(startId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay"
							+ String.valueOf(startId) + "()\">"
							+ "<img src=\"file:///android_asset/Icons/youtube.png\" width=\"" + (Tools.sIsPortrait ? 15 : 18) + "%\"/></a>";
					startId++;

					matcher.appendReplacement(sb, youtubeButton);
					_CardViewPage.sSupressCardViewTap = true;
					_CardViewPage.sDelayCardViewTap = true;
				}
				if (_CardViewPage.sSupressCardViewTap) {
					matcher.appendTail(sb);
					fieldTexts[i] = sb.toString();
				}

				Tools.nanoTic();
				try {
					fieldTexts[i] = node.mTopNode.formatUnorderedList(fieldTexts[i]);
					fieldTexts[i] = node.mTopNode.formatRandomList(fieldTexts[i]);
					fieldTexts[i] = node.mTopNode.formatOrderedList(fieldTexts[i]);
				} catch (Exception e) {
					Tools.logProg("f[i]: " + fieldTexts[i]);
					Tools.handleException(e);
				}

				// Replace media file names by images, play buttons, links and videos
				for (int j = 0; j < Constants.MMF_ENDINGS.length; j++) {
					String mmfEnding = Constants.MMF_ENDINGS[j];
					String imgSize = node.getImageSize();
					if (multipleChoiceFields != null && question) {
						imgSize = scaleImageSize(imgSize, 0.6F);
					}
					int searchFrom = 0;
					while (true) {
						int startPos = fieldTexts[i].toLowerCase(Locale.getDefault()).indexOf(mmfEnding, searchFrom);
						if (startPos < 0) {
							break;
						}
						int endPos = startPos + mmfEnding.length();

						if ((endPos != fieldTexts[i].length())
								&& !Character.isSpaceChar(fieldTexts[i].charAt(endPos))
								&& (fieldTexts[i].charAt(endPos) != ',') && (fieldTexts[i].charAt(endPos) != ';')
								&& (fieldTexts[i].charAt(endPos) != '\n') && (fieldTexts[i].charAt(endPos) != ':')) {
							searchFrom = startPos + 1;
							continue;
						}

						int startName = Math.max(Math.max(fieldTexts[i].lastIndexOf(" ", startPos) + 1, fieldTexts[i].lastIndexOf("\n", startPos) + 1), fieldTexts[i].lastIndexOf(">", startPos) + 1);
						if (startName <= 0)
							startName = 0;
						String mediaFile = fieldTexts[i].substring(startName, startPos + mmfEnding.length());
						String sizeSuffix = "";

						if (endPos + 4 < fieldTexts[i].length()) {
							String tempFieldFormatted = fieldTexts[i].substring(endPos);
							Matcher matcher1;
							if ((tempFieldFormatted.startsWith(" w") || tempFieldFormatted.startsWith(" r"))
									&& (matcher1 = mImageResizePattern.matcher(tempFieldFormatted)).lookingAt()) {
								String newSize;
								if (matcher1.group(1).equals("w")) {
									newSize = "width=\"" + matcher1.group(2) + "%\"";
									if (multipleChoiceFields != null && question) {
										newSize = scaleImageSize(newSize, 0.6F);
									}
								} else {
									newSize = scaleImageSize(imgSize, Float.parseFloat(matcher1.group(2)) / 100.0F);
								}
								sizeSuffix = " " + matcher1.group(1) + matcher1.group(2) + "%";
								imgSize = newSize;
							}
						}

						String fileUrl;
						boolean missingFile = false;
						if (((mediaFile.startsWith("http://") || mediaFile.startsWith("https://")) && (j < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES)))
								|| ((mediaFile.startsWith("-im:http://") || mediaFile.startsWith("-im:https://")) && (j < Constants.NUM_IMAGE_TYPES))) {
							boolean cachingImages = mediaFile.startsWith("-im:http");
							String url = cachingImages ? mediaFile.substring(4) : mediaFile;

							String hash = FileIo.getHashFromString(url.toLowerCase());
							String cacheFile = Settings.mSdPath + "/Cache/" + hash + mmfEnding;
							lastCacheFile = cacheFile;

							if (Tools.hasPermissionWriteExternal(activity)) {
								File f = new File(cacheFile);
								if (f.exists() && f.length() != 0L) {
									fileUrl = "file://" + cacheFile;
								} else {
									if (FileIo.getSdState(activity, Boolean.FALSE)) {
										if (FileIo.hasNetworkConnection(context)) {
											double rand = (Math.random() * 1E09);
											int randNum = (int) Math.round(rand);
											mCardRandomList += "\n" + randNum;

											synchronized (mLinksToLoad) {
												mLinksToLoad.add(url + "\t" + cacheFile + "\t" + randNum);

												if (mLinksToLoad.size() == 1) {
													WebLinkDownloadTask mTaskLinks = new WebLinkDownloadTask();
													mTaskLinks.start("");
												}
											}
											fileUrl = "file:///android_asset/Icons/loading.gif";
										} else if (Settings.isExpertMode) {
											fileUrl = "file:///android_asset/Icons/NoDataConnection.png";
										} else
											fileUrl = "";
									} else if (Settings.isExpertMode) {
										fileUrl = "file:///android_asset/Icons/CannotWriteToSdCard.png";
									} else
										fileUrl = "";
									missingFile = true;
								}

								if (cachingImages) {
									searchFrom = startPos + 1;
									continue;
								}
							} else if (FileIo.hasNetworkConnection(context)) {
								fileUrl = mediaFile.replace("http://memorion/", "https://www.media-server.example/memorion3726/LA/");
							} else {
								fileUrl = "";
							}
							mediaFile = url;
						} else {
							if (mediaFile.startsWith("-im:")) {
								searchFrom = startPos + 1;
								continue;
							}
							if (mediaFile.startsWith("file:///android_asset")) {
								imgSize = scaleImageSize(imgSize, 0.5F);
								fileUrl = mediaFile;
							} else if (mediaFile.startsWith("file://")) {
								if (new File(mediaFile.substring(7).replace("%20", " ")).exists()) {
									fileUrl = mediaFile;
								} else {
									fileUrl = "file:///android_asset/Icons/FileNotOnSdCard.png";
									missingFile = true;
								}
							} else {
								String filePath = mediaFile.startsWith("/")
										? Settings.mSdPath + "/" + mediaFile
										: node.getDataFolderFull() + "/" + mediaFile;
								if (new File(filePath.replace("%20", " ")).exists()) {
									fileUrl = "file://" + filePath;
								} else {
									fileUrl = "file:///android_asset/Icons/FileNotOnSdCard.png";
									missingFile = true;
								}
							}
						}

						if (j < Constants.NUM_IMAGE_TYPES) {
							String imgTag = "";
							if (!fileUrl.equals("")) {
								String cssStyle = extractImageSize(imgSize) >= 15 ? "regular_img" : "inline_img";

								imgTag = "<img class=\"" + cssStyle + "\" src=\"" + fileUrl +
										"\" " + ((imgSize.equals("Original")) ? "" : imgSize) +
										" alt=\"" + "Image not found" + "\"/>";
								hasImages = true;
							}
							fieldTexts[i] = fieldTexts[i].replace(mediaFile + sizeSuffix, imgTag);
							startPos = fieldTexts[i].indexOf("file not found\"", startPos);
							if (!sizeSuffix.isEmpty()) {
								imgSize = node.getImageSize();

								if (multipleChoiceFields != null && question) {
									imgSize = scaleImageSize(imgSize, 0.6F);
								}
							}
						} else if (j < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES)) {
							if (missingFile) {
								sClickableLinks.add(lastCacheFile);
								String imgTag = "<img src=\"" + fileUrl + "\" " +
										node.getImageSize() +
										" alt=\"" + "Image not found" + "\"/>";
								fieldTexts[i] = fieldTexts[i].replace(mediaFile, imgTag);
								startPos += imgTag.length();
								startId++;
							} else {
								String playButton;
								if (canShowAnswerButtons) {
									sClickableLinks.add(fileUrl);
									playButton = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"" + (Tools.sIsPortrait ? 10 : 12) + "%\"/></a>";
									startId++;
									_CardViewPage.sDelayCardViewTap = true;
								} else {
									playButton = "";
								}
								fieldTexts[i] = fieldTexts[i].replace(mediaFile, playButton);
								startPos++;
							}
							_CardViewPage.sCardTapBottom = 20;
						} else if (j >= (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES)) {
							int hostStart = mediaFile.indexOf("//") + 2;
							int firstSlash = mediaFile.indexOf('/', hostStart);
							int lastSlash = mediaFile.lastIndexOf('/');
							String shortName;
							if (firstSlash >= 0 && lastSlash >= 0 && firstSlash <= lastSlash) {
								shortName = mediaFile.substring(hostStart, firstSlash + 1) + ".." + mediaFile.substring(lastSlash);
							} else {
								shortName = mediaFile;
							}
							String linkHtml;
							if (canShowAnswerButtons) {
								sClickableLinks.add(mediaFile);
								linkHtml = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
										+ " ontouchend=\"window.demo.onTouchEnd()\""
										+ " ontouchcancel=\"window.demo.onTouchEnd()\""
										+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
										+ shortName + "</a>";
								startId++;
							} else {
								linkHtml = "ToDo: Fix this";
							}
							fieldTexts[i] = fieldTexts[i].replace(mediaFile, linkHtml);
							startPos = fieldTexts[i].indexOf("</a>", startPos);
						} else {
							String videoDlFormat = ("\n" +
									"<div style=\"text-align:center\"><video id=\"videoNNN\" width=\"320\" controls autostart><source src=\"LINK\" type=\"video/mp4\">\n" +
									"    Your browser does not support HTML5 video.\n" +
									"  </video>\n" +
									"</div>°°°\n" +
									"<script> \n" +
									"document.getElementById(\"videoNNN\").poster = \"file:///android_asset/Icons/invisible_pixel.png\";\n" +
									"</script>\n" +
									"\n" +
									"<p>&#160;</p><p>&#160;</p><p>&#160;</p>°°°\n" +
									"document.getElementsByTagName(\"videoNNN\").play();\n").replace("LINK", fileUrl);
							if (Constants.MMF_ENDINGS[j].toLowerCase(Locale.US).endsWith("webm")) {
								videoDlFormat = videoDlFormat.replace("video/mp4", "video/webm");
							}
							String[] tmpStrings = videoDlFormat.replace("NNN", String.valueOf(videoCount)).
									split("°°°", -1);
							trailingHtml += tmpStrings[1];
							autoplayText += tmpStrings[2];
							fieldTexts[i] = fieldTexts[i].replace(mediaFile, tmpStrings[0]);
							startPos += mediaFile.length();

							_CardViewPage.sSupressCardViewTap = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
								}
							});
							videoCount++;
						}
						searchFrom = startPos;
					}
				}

				try {
					String linkColor = nightMode ? "9090ff" : "blue";

					Matcher helpMatcher = Constants.HELP_PATTERN.matcher(fieldTexts[i]);
					StringBuffer helpSb = new StringBuffer();
					while (helpMatcher.find()) {
						if (helpMatcher.group(2).startsWith("http")) {
							this.name = helpMatcher.group(2);
						} else {
							Resources resources = context.getResources();
							if (resources.getIdentifier(helpMatcher.group(2), "string", context.getPackageName()) != 0) {
								this.name = "help://" + helpMatcher.group(2);
							} else {
								helpMatcher.appendReplacement(helpSb, helpMatcher.group());
								continue;
							}
						}
						sClickableLinks.add(this.name);
						helpMatcher.appendReplacement(helpSb, "<a id=\"soundButton"
								+ startId
								+ "\" style=\"color:"
								+ linkColor + ";text-decoration: underline;\""
								+ "ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
								+ " ontouchend=\"window.demo.onTouchEnd()\""
								+ " ontouchcancel=\"window.demo.onTouchEnd()\""
								+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
								+ helpMatcher.group(1) + "</a>");
						startId++;
					}
					helpMatcher.appendTail(helpSb);
					fieldTexts[i] = helpSb.toString();

					Matcher driveMatcher = Constants.DRIVE_PATTERN.matcher(fieldTexts[i]);
					StringBuffer driveSb = new StringBuffer();
					while (driveMatcher.find()) {
						String imageSize = node.getImageSize();
						this.name = (driveMatcher.group(1) + driveMatcher.group(2))
								.replace("file/d/", "uc?view=export&id=")
								.replaceAll("/view\\?usp=\\w+?$", "");
						String size;
						if (driveMatcher.group(3) == null) {
							size = imageSize;
						} else {
							String sizeSpec = driveMatcher.group(3).trim();
							if (sizeSpec.startsWith("w")) {
								size = "width=\"" + sizeSpec.substring(1) + "\"";
								if (multipleChoiceFields != null && question) {
									size = scaleImageSize(size, 0.6F);
								}
							} else {
								size = scaleImageSize(imageSize,
										Float.parseFloat(sizeSpec.substring(1, sizeSpec.length() - 1)) / 100.0F);
							}
						}
						String cssStyle = extractImageSize(size) >= 15 ? "regular_img" : "inline_img";
						String imgTag = "<img class=\"" + cssStyle + "\" src=\"" + this.name + "\" "
								+ (size.equals("Original") ? "" : size)
								+ " alt=\"" + "Image not found\"" + "/>";
						hasImages = true;
						driveMatcher.appendReplacement(driveSb, imgTag);
					}
					driveMatcher.appendTail(driveSb);
					fieldTexts[i] = driveSb.toString();

					Matcher linkMatcher = Constants.HYPERLINK_PATTERN.matcher(fieldTexts[i]);
					StringBuffer linkSb = new StringBuffer();
					while (linkMatcher.find()) {
						this.name = linkMatcher.group(1);
						sClickableLinks.add(this.name);
						linkMatcher.appendReplacement(linkSb, "<a id=\"soundButton"
								+ startId
								+ "\" style=\"color:"
								+ linkColor + ";text-decoration: underline;\""
								+ "ontouchstart=\"window.demo.onTouchStart" + startId + "()\""
								+ " ontouchend=\"window.demo.onTouchEnd()\""
								+ " ontouchcancel=\"window.demo.onTouchEnd()\""
								+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
								+ linkMatcher.group(2) + "</a>");
						startId++;
					}
					linkMatcher.appendTail(linkSb);
					fieldTexts[i] = linkSb.toString();

					Matcher httpMatcher = Constants.HTTP_PATTERN.matcher(fieldTexts[i]);
					StringBuffer httpSb = new StringBuffer();
					while (httpMatcher.find()) {
						if (!httpMatcher.group(2).startsWith("drive.google")) {
							this.name = httpMatcher.group(1) + httpMatcher.group(2);
							int dotPos = httpMatcher.group(2).lastIndexOf('.');
							if (dotPos >= 0 && Tools.findInStrings(Constants.MMF_ENDINGS,
									httpMatcher.group(2).substring(dotPos).toLowerCase(Locale.US)) < 0) {
								sClickableLinks.add(this.name);
								httpMatcher.appendReplacement(httpSb, "<a id=\"soundButton"
										+ startId
										+ "\" style=\"color:"
										+ linkColor + ";text-decoration: underline;\""
										+ "ontouchstart=\"window.demo.onTouchStart" + startId + "()\""
										+ " ontouchend=\"window.demo.onTouchEnd()\""
										+ " ontouchcancel=\"window.demo.onTouchEnd()\""
										+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
										+ httpMatcher.group(2) + "</a>");
								startId++;
							} else {
								httpMatcher.appendReplacement(httpSb, this.name);
							}
						}
					}
					httpMatcher.appendTail(httpSb);
					fieldTexts[i] = httpSb.toString();

					StringBuffer readSb = new StringBuffer();
					if (fieldTexts[i].contains("[Read:") || fieldTexts[i].contains("[AddRead:")) {
						Matcher readMatcher = READ_TEXT_PATTERN.matcher(fieldTexts[i]);
						while (readMatcher.find()) {
							String lang = Settings.sNativeLanguage;
							int readFld;
							try {
								readFld = Integer.parseInt(readMatcher.group(2)) - 1;
							} catch (NumberFormatException e1) {
								readFld = i;
							}

							switch (readFld) {
								case 0:
									lang = node.getLanguage1();
									break;
								case 1:
									lang = node.getLanguage2();
									break;
								case 2:
									lang = node.getLanguage3();
									break;
							}

							String replaceWith;
							String readLanguage = Tools.getLangShort(lang);
							if (readLanguage.isEmpty()) {
								replaceWith = "<b>Error</b>: Language not defined!";
							} else {
								String spokenTerm = readMatcher.group(3);
								boolean showReadText = readMatcher.group(1).equals("AddRead");
								sClickableLinks.add(readMatcher.group(1) + ":" + readLanguage + ":" + spokenTerm);
								if (sHideSpeakButtonOnPage3 != null) {
									sHideSpeakButtonOnPage3 = false;
									replaceWith = "";
								} else {
									replaceWith = (showReadText ? spokenTerm : "")
											+ "<a id=\"soundButton" + String.valueOf(startId)
											+ "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img class=\"center\" style=\"text-align: center;\" src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\""
											+ ((Tools.sIsPortrait ? 15 : 18) * 2 / (showReadText ? 3 : 2)) + "%\"/></a>";
								}
								startId++;
							}
							readMatcher.appendReplacement(readSb, replaceWith);
						}
						readMatcher.appendTail(readSb);
						fieldTexts[i] = readSb.toString();
					}
				} catch (Exception e) {
					Tools.logProg("READ_TEXT_PATTERN: " + READ_TEXT_PATTERN.toString());
					Tools.handleException(context, null, e, "f[i]: " + fieldTexts[i], false);
				}

				if (!useMathJax[i] && !styles[styleIndex].equals("")) {
					StringBuilder tempStr = new StringBuilder(fieldTexts[i]);
					if (styles[styleIndex].indexOf('G') >= 0) {
						tempStr.insert(0, "<big><big>").append("</big></big>");
					}
					if (styles[styleIndex].indexOf('g') >= 0) {
						tempStr.insert(0, "<big>").append("</big>");
					}
					if (styles[styleIndex].indexOf('s') >= 0) {
						tempStr.insert(0, "<small>").append("</small>");
					}
					if (styles[styleIndex].indexOf('r') >= 0) {
						tempStr.insert(0, "<span dir=\"rtl\">").append("</span>");
					}
					if (styles[styleIndex].indexOf('b') >= 0) {
						tempStr.insert(0, "<b>").append("</b>");
					}
					if (styles[styleIndex].indexOf('i') >= 0) {
						tempStr.insert(0, "<i>").append("</i>");
					}
					if (styles[styleIndex].indexOf('u') >= 0) {
						tempStr.insert(0, "<u>").append("</u>");
					}
					if (styles[styleIndex].indexOf('m') >= 0) {
						tempStr.insert(0, "<mark>").append("</mark>");
					}
					if (styles[styleIndex].indexOf('L') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: left;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('C') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: center;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('R') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: right;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('J') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: justify;\">").append("</div>");
					}
					fieldTexts[i] = tempStr.toString();
				}

				if ((useMathJax[i] == false)
						&& (fieldTexts[i].contains("##"))) {
					fieldTexts[i] = expandHtmlTables(fieldTexts[i], nightMode);
				} else if ((useMathJax[i] == false)
						&& (fieldTexts[i].startsWith("##"))) {
					String[] rows = fieldTexts[i].substring(2).split("\n", -1);
					StringBuilder table = new StringBuilder("<table class=\"b f1b\">");
					String[] columns;
					if (rows[0].length() > 0) {
						table.append("<tr>");
						columns = rows[0].split("\\\\", -1);
						for (int j = 0; j < columns.length; j++) {
							table.append("<th>").append(columns[j]).append("</th>");
						}
						table.append("</tr>");
					}
					for (int j = 1; j < rows.length; j++) {
						table.append("<tr>");
						columns = rows[j].split("\\\\", -1);
						for (int k = 0; k < columns.length; k++) {
							table.append("<td>").append(columns[k]).append("</td>");
						}
						table.append("</tr>");
					}

					fieldTexts[i] = table.append("</table>").toString();
				}

				fieldTexts[i] = fieldTexts[i].trim();
			}
		}

		profiler.addSplit("replaced fields");

		String fontColor = Tools.getCardFontColor(nightMode);
		if (nightMode) {
			CSS += "<style>\n" +
					"div.ex {color:#" + fontColor + ";}\n" +
					"  th {color:#" + fontColor + ";}\n" +
					"  td {color:#" + fontColor + ";}\n" +
					"  hr {border:solid #" + fontColor + " 1px;height:0px;}\n" +
					"a {color:#9090ff; text-decoration:underline}\n" +
					"</style>\n";
		} else {
			CSS += "<style>\n" +
					"div.ex {color:#" + fontColor + ";}\n" +
					"  th {color:#" + fontColor + ";}\n" +
					"  td {color:#" + fontColor + ";}\n" +
					"  hr {border:solid #" + fontColor + " 1px;height:0px;}\n" +
					"a {color:blue; text-decoration:underline}\n" +
					"</style>\n";
		}

		mAnnotateImage = null;
		boolean hasMermaid = false;
		if (anyAdvTextBlock) {
			for (int i = 0; i < fieldTexts.length; i++) {
				AdvTextBockContainer atbc = new AdvTextBockContainer();
				fieldTexts[i] =
						handleAdvTextBlocks(
								context,
								webView,
								node,
								question,
								fieldTexts[i],
								atbc,
								isRevMC,
								imgTargetWidth,
								false
						)
				;
				if (atbc.annotateImage != null) {
					if (i == 0) {
						if (atbc.annotateImage.mHasClozeZoomRegion) {
							mAnnotateImage = atbc.annotateImage;
						}
					}
				}
				hasMermaid |= atbc.hasMerMaid;
			}
		}

		if (Settings.sPinyinCoding) {
			for (int k = 0; k < fieldTexts.length; k++) {
				int column = k % 8;
				if (
						(column == 0 && (node.getLanguage1().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage1().equals("Chinese IPA (Zh-IP)")))
								|| (column == 1 && (node.getLanguage2().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage2().equals("Chinese IPA (Zh-IP)")))
								|| (column == 2 && (node.getLanguage3().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage3().equals("Chinese IPA (Zh-IP)")))
				) {
					StringBuffer sb = new StringBuffer();

					Matcher matcher = PINYIN_SYLLABLE_W_NUM_PATTERN.matcher(fieldTexts[k]);
					while (matcher.find()) {
						String color = "";
						switch (matcher.group(2).charAt(0)) {
							case '1':
								color = "#ff0000";
								break;
							case '2':
								color = "#c89000";
								break;
							case '3':
								color = "#00c000";
								break;
							case '4':
								color = nightMode ? "#a0a0ff" : "#5050ff";
								break;
						}
						if (!color.isEmpty()) {
							matcher.appendReplacement(sb, "<font color=\"" + color + "\">" + matcher.group() + "</font>");
						}
					}
					matcher.appendTail(sb);
					fieldTexts[k] = sb.toString();
				}
			}
		}

		if (hasImages) {
			CSS += "<style>\n" +
					"img.regular_img {vertical-align: middle; margin: 10px}\n" +
					"img.inline_img {vertical-align: text-bottom; margin: 0px}\n" +
					"</style>\n\n";
		}

		String substitutes[] = convertCustomTags(Tools.concatStrings(fieldTexts, "\t")).split("\t", -1);

		String headerSubstitute1 = "";
		String headerSubstitute2 = "";
		String headerSubstitute3 = "";
		String headerSubstitute4;
		String headerSubstitute5;
		String headerSubstitute6 = "";

		String[] levels = node.getFullNameElements();

		if (levels.length > 1) headerSubstitute1 = levels[1];
		if (levels.length > 2) headerSubstitute2 = levels[2];
		if (levels.length > 3) headerSubstitute3 = levels[3];
		headerSubstitute4 = node.getName();
		headerSubstitute5 = node.getPath();

		CardNode parentNode = node.getParent();
		if ((parentNode != null) && (parentNode.getParent() != null)) {
			headerSubstitute6 = parentNode.getName();
		}

		String formattedCond;
		if ((node.hasCond != null) && (node.hasCond)) {
			formattedCond = Tools.parseCond(middleContentStr, this.fields, this.tags, false, question);
		} else {
			formattedCond = middleContentStr;
		}

		try {
			if (Settings.sShowFlags) {
				int width = webView.getWidth();
				if (width == 0) {
					width = Tools.sDm.widthPixels / this.mTopNode.mWidthDivider;
				}

				Tools.convertLangCodeToHtmlFlag(context, extrasText, node, width);
				Tools.convertLangCodeToHtmlFlag(context, hintText, node, width);

				headerSubstitute1 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute1, node, width);
				headerSubstitute2 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute2, node, width);
				headerSubstitute3 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute3, node, width);
				headerSubstitute4 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute4, node, width);
				headerSubstitute6 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute6, node, width);

				CSS += "<style>\n" +
						"img.header_img {vertical-align: middle}\n" +
						"</style>\n\n";
			}
		} catch (Exception e) {
			Tools.logProg("card.path: " + Tools.concatStringsCheckNulls(levels, "/"));
			try {
				Tools.logProg("card.itemPath: " + node.getFullName());
			} catch (Exception e2) {
				Tools.handleException(context, null, e2);
			}

			Tools.handleException(context, null, e);
			headerSubstitute1 = headerSubstitute1 != null ? headerSubstitute1 : "";
			headerSubstitute2 = headerSubstitute2 != null ? headerSubstitute2 : "";
			headerSubstitute3 = headerSubstitute3 != null ? headerSubstitute3 : "";
			headerSubstitute4 = headerSubstitute4 != null ? headerSubstitute4 : "";
			headerSubstitute6 = headerSubstitute6 != null ? headerSubstitute6 : "";
			Settings.setGeneralFlag(1);
			if (Tools.isVolkersDevice) {
				Alerts.oneButton(context, "Check Cards: Settings.sShowFlags");
			}
		}

		formattedCond = formattedCond.replace("\n", "<reT>");
		try {
			formattedCond = formattedCond.replace("[Level_1]", headerSubstitute1);
			formattedCond = formattedCond.replace("[Level_2]", headerSubstitute2);
			formattedCond = formattedCond.replace("[Level_3]", headerSubstitute3);
			formattedCond = formattedCond.replace("[Stack]", headerSubstitute4);
			formattedCond = formattedCond.replace("[ParentStack]", headerSubstitute6);
			formattedCond = formattedCond.replace("[Path]", headerSubstitute5);
			for (int i = 0; i < 8; i++) {
				formattedCond = formattedCond.replace(Constants.FIELD_NAME_MARKERS[i], node.getFieldNames()[i]);
			}
			formattedCond = formattedCond.replace("[Tags]", this.tags.replace(" ", ", "));
		} catch (Exception e) {
			Tools.handleException(context, null, e, "levels: " + Tools.concatStrings(levels, ",")
					+ ", " + headerSubstitute4
					+ ", " + headerSubstitute6
					+ ", " + headerSubstitute5
					, false);
		}

		node.getDisplayMap();

		for (int i = 0; i < fieldCount; i++) {
			if (!useMathJax[i] && !hasAdvTextBlock[i]) {
				substitutes[i] = substitutes[i].replace("{", "<small>{").replace("}", "}</small>");
			}
		}

		for (int i = 0; i < fieldCount; i++) {
			formattedCond = formattedCond.replace(Constants.ALL_MC_FIELD_MARKERS[i], substitutes[i]);
		}

		String[] tmpStrings;

		tmpStrings = Settings.sEmphasisStyle.split("°°");
		if ((tmpStrings.length == 1)) {
			Settings.setEmphasisStyle("<b><i><font color=\"#6060e0\">" + "°°" + "</font></i></b>");
			tmpStrings = Settings.sEmphasisStyle.split("°°");
		}

		formattedCond = formattedCond.replace("<em>", tmpStrings[0]);
		formattedCond = formattedCond.replace("</em>", tmpStrings[1]);

		sMultipleChoiceAnswers = null;
		if (multipleChoiceFields != null) {
			sMultipleChoiceAnswers = node.getAnswerTexts(styles);
		}

		formattedCond = formattedCond.replace("[br}", "<br>");

		if (!sHasMath) {
			formattedCond = formattedCond.replace("[[+", "<ins><b><span style=\"background-color:#ccf\">")
					.replace("+]]", "</span></b></ins>");
			if (formattedCond.indexOf("[-") >= 0 && formattedCond.indexOf("-]") >= 0) {
				formattedCond = formattedCond.replace("[[-", "<del><b><span style=\"background-color:#ccf\">")
						.replace("-]]", "</span></b></del>");
			}
			formattedCond = formattedCond.replace("'[", "<big>").replace("]'", "</big>")
					.replace("'{", "<small>").replace("}'", "</small>").replace("'/", "<i>").replace("/'", "</i>")
					.replace("'(", "<b>").replace(")'", "</b>").replace("'_", "<sub>").replace("_'", "</sub>")
					.replace("'^", "<sup>").replace("^'", "</sup>");
		}

		if (multipleChoiceFields != null) {
			formattedCond = formattedCond.replace("<br><br>", "<br>");
		}

		if (Settings.sGenderCoding && node.getFeatures().contains("T") && this.fields[4].contains("N")) {
			String articles = _ItemListPage.sLanguageArticles.get(node.getLanguage2());
			if (articles != null && !articles.equals("")) {
				String[] genders = articles.split(";", -1);
				String[][] genderArticles = new String[genders.length][];
				for (int i = 0; i < genders.length; i++) {
					genderArticles[i] = genders[i].split(",", -1);
				}
				int questionStart = formattedCond.indexOf("<p class=\"b qf\">");
				if (questionStart < 0) {
					questionStart = formattedCond.indexOf("<p class=\"b qf qb\">");
				}
				if (questionStart >= 0) {
					int textStart = formattedCond.indexOf('>', questionStart) + 1;
					int textEnd = formattedCond.indexOf("</p>", textStart);
					String coloredText = codeGenderColor(genders, formattedCond.substring(textStart, textEnd), nightMode);
					formattedCond = formattedCond.substring(0, textStart) + coloredText + formattedCond.substring(textEnd);
				}
				int answerStart = formattedCond.indexOf("<p class=\"b af ab\">");
				if (answerStart >= 0) {
					int textStart = formattedCond.indexOf('>', answerStart) + 1;
					int textEnd = formattedCond.indexOf("</p>", textStart);
					String coloredText = codeGenderColor(genders, formattedCond.substring(textStart, textEnd), nightMode);
					formattedCond = formattedCond.substring(0, textStart) + coloredText + formattedCond.substring(textEnd);
				}
			}
		}

		Matcher ppMatcher = Constants.PATTERN_PP_REPLACE.matcher(formattedCond);
		StringBuffer ppSb = new StringBuffer();
		while (ppMatcher.find()) {
			int ppIndex = Tools.findInStrings(Constants.PP_ELEMS, ppMatcher.group());
			ppMatcher.appendReplacement(ppSb,
					ppIndex >= 0
							? "<img class=\"regular_img\" src=\"file:///android_asset/Pronouns/"
							+ Constants.PP_IRS[ppIndex] + "_Bar.png\" "
							+ "width=\"" + (Tools.sIsPortrait ? 10 : 7) + "%\""
							+ " alt=\"Image not found\"/>"
							: "");
		}
		ppMatcher.appendTail(ppSb);
		formattedCond = ppSb.toString();

		String mathJaxHeaderStr = mathJaxCode;
		if (sHasMath && mathJaxCode.equals("")) {
			if (Settings.sCustomMathJax.equals("")) {
				mathJaxHeaderStr =
						"<script type=\"text/javascript\" \n" +
								" src=\"https://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"> \n" +
								" </script>";
			} else {
				mathJaxHeaderStr = Settings.sCustomMathJax;
			}
			if (mathJaxHeaderStr.startsWith("MathJax:")) {
				mathJaxHeaderStr = mathJaxHeaderStr.substring(8);
			}
		}

		if (Tools.sReadNoDisplayPattern == null) {
			Tools.sReadNoDisplayPattern = Pattern.compile(Tools.READ_NO_DISPLAY_REGEX);
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = Tools.sReadNoDisplayPattern.matcher(formattedCond);
		while (matcher.find()) {
			matcher.appendReplacement(sb, "");
		}
		matcher.appendTail(sb);
		formattedCond = Tools.replaceRGBTags(sb.toString(), nightMode ? 1 : 0, true);

		try {
			sb = new StringBuffer();

			if (formattedCond.contains("[AddRead")) {
				Matcher matcher1 = READ_TEXT_PATTERN_W_IDX.matcher(formattedCond);
				while ((matcher1.find())) {
					String lang = Settings.sNativeLanguage;
					int readFld;
					try {
						readFld = Integer.parseInt(matcher1.group(2)) - 1;
					} catch (NumberFormatException e1) {
						readFld = 1;
					}

					switch (readFld) {
						case 0:
							lang = node.getLanguage1();
							break;
						case 1:
							lang = node.getLanguage2();
							break;
						case 2:
							lang = node.getLanguage3();
							break;
					}

					String replaceWith;
					String addReadLanguage = Tools.getLangShort(lang);
					if (addReadLanguage.isEmpty()) {
						replaceWith = "<b>Error</b>: Language not defined!";
					} else {
						String spokenTerm = matcher1.group(3);

						boolean showReadText = matcher1.group(1).equals("AddRead");
						sClickableLinks.add("AddRead:" + addReadLanguage + ":" + spokenTerm);
						if (sHideSpeakButtonOnPage3 == null) {
							if (!showReadText) {
								spokenTerm = "";
							}
							replaceWith =
									spokenTerm +
											"<a id=\"soundButton" + String.valueOf(startId) +
											"\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img class=\"center\" style=\"text-align: center;\" src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"" + ((Tools.sIsPortrait ? 15 : 18) * 2 / (showReadText ? 3 : 2)) + "%\"/></a>"
							;
						} else {
							sHideSpeakButtonOnPage3 = false;
							replaceWith = "";
						}
						++startId;
					}
					matcher1.appendReplacement(sb, replaceWith);
				}
				matcher1.appendTail(sb);
				formattedCond = sb.toString();
			}
		} catch (Exception e) {
			Tools.handleException(context, null, e, "res: " + formattedCond, false);
		}

		String jumpsStr = "";
		if (startId > 0) {
			jumpsStr = "<style>\n" + "	.highlight {" + "background-color:yellow;" + "}\n" + "</style>\n" +
					"<script type=\"text/javascript\">\n" +
					"  function sound_script()\n" +
					"  {\n" +
					"       document.getElementById(myElement).className = \"highlight\";\n" +
					"  }\n" +
					"</script>\n";
		}

		formattedCond = formattedCond.replace("\n", "<br>");
		formattedCond = formattedCond.replace("<reT>", "\n");

		if (formattedCond.contains("<a href=")) {
			String color;
			if (nightMode) {
				color = "9090ff";
			} else
				color = "blue";
			matcher = Constants.HYPERLINK_PATTERN.matcher(formattedCond);
			sb = new StringBuffer();
			int linkId = startId;
			while (matcher.find()) {
				String hyperlink = matcher.group(1);
				sClickableLinks.add(hyperlink);
				matcher.appendReplacement(sb, "<a id=\"soundButton"
						+ linkId
						+ "\" style=\"color:"
						+ color + ";text-decoration: underline;\""
						+ "ontouchstart=\"window.demo.onTouchStart" + linkId + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(linkId) + "()\">"
						+ matcher.group(2) + "</a>");
				linkId++;
			}
			matcher.appendTail(sb);
			formattedCond = sb.toString();
		}


		formattedCond = formattedCond.replace("<br></p>", "</p>");
		if (sClickableLinks.size() > 30) {
			Alerts.shortToast(context, "Too many clickable links, some are ignored");
		}

		String finalizerStr;
		String bootStrapStr =
				sHasBootstrap
						? "  <meta charset=\"utf-8\">\n" +
						"  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
						"  <link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/css/bootstrap.min.css\">\n" +
						"  <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.4.0/jquery.min.js\"></script>\n" +
						"  <script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/js/bootstrap.min.js\"></script>\n"
						: ""
				;

		if (hasMermaid) {
			CSS += "<style>\n" +
					"  .markmap > svg {\n" +
					"    width: 100%;\n" +
					"    height: 300px;\n" +
					"  }\n" +
					"</style>\n";

			finalizerStr = "" +
					"    <script type=\"module\">\n" +
					"      import mermaid from 'https://cdn.jsdelivr.net/npm/mermaid@10/dist/mermaid.esm.min.mjs';\n" +
					"mermaid.initialize({\n" +
					"  logLevel: \"debug\",\n" +
					"  securityLevel: \"strict\",\n" +
					"})    \n" +
					"</script>\n" +
					"</body>\n" +
					"</html>";
		} else {
			finalizerStr = "</body>\n" +
					"</html>\n";
		}

		if (anyAdvTextBlock || linkedHasAnnotation) {
			formattedCond = formattedCond.replace("#br>", "\n");
		}

		String prefetchStr =
				"<!DOCTYPE html>\n" +
						"<html dir=\"auto\">\n" +
						"<head>\n" +
						bootStrapStr +
						(formattedCond.contains("<li>")
								? CSS + "<style>\n" +
								"li {\n" +
								"  margin: 0.5em 0;\n" +
								"}\n" +
								"</style>"
								: CSS) +
						mathJaxHeaderStr +
						jumpsStr +
						"</head>\n" +
						"<body>\n" +
						front +
						formattedCond +
						trailingHtml +
						finalizerStr
		;
		profiler.addSplit("end");
		mLastFormattedText = prefetchStr;
		return prefetchStr;
	}


	public boolean hasOwnDecoys() {
		CardNode node = mTopNode.getNode(itemPathElems);
		return fields[1].startsWith("* ") && node.isMappingNormDir() && getAnswerMode(node) == 2;
	}


	private String handleAdvTextBlocks(Context context, View v, CardNode node, boolean card1, String output,
									   AdvTextBockContainer advContainer, boolean clozeZoomIntoRegion, float clozeZoomPos, boolean is_listening) {
		// each block type works on its own copy, so a malformed block leaves the text of the earlier stages
		try {
			if (output.contains("#MindMap")) {
				Matcher mm = Constants.MIND_MAP_PATTERN.matcher(output);
				String mmOutput = output;
				while (mm.find()) {
					String itemFolder = node.getDataFolderFull();
					String astr = mm.group(3).trim();
					if (!astr.isEmpty()) {
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, astr.replace("<br/>", "\n"), itemFolder, 1f, 2);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						advContainer.annotateImage = annoImage;
						annoImage.mClozeZoomIntoRegion = clozeZoomIntoRegion;
						annoImage.mClozeZoomPos = clozeZoomPos;
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp/temp" + (mTempImageIndex++) + ".png");
						mmOutput = mmOutput.replace(mm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = mmOutput;
			}
			if (output.contains("#FlowChart")) {
				Matcher fm = Constants.FLOW_CHART_PATTERN.matcher(output);
				while (fm.find()) {
					advContainer.hasMerMaid = true;
					StringBuffer fsb = new StringBuffer();
					do {
						StringBuilder dgram = new StringBuilder(fm.group(1)).append("<pre class=\"mermaid\">\nflowchart");
						dgram.append((fm.group(3) != null) ? (" " + fm.group(3)) : "").append("\n");
						String txt = removeCommentLines(fm.group(4));
						StringBuffer sb = new StringBuffer();
						Matcher ld = Constants.FLOW_CHART_LABEL_DEF_PATTERN.matcher(txt);
						while (ld.find()) {
							String label = ld.group(3);
							if (label.contains("//")) {
								label = (label.startsWith("\"`") ? label : ("\"`" + label + "`\"")).replace("//", "\n");
								label = new StringBuilder(label).insert(0, ld.group(2)).insert(0, ld.group(1)).append(ld.group(4)).toString();
								ld.appendReplacement(sb, label);
							} else if (label.length() > 20) {
								label = label.startsWith("\"`") ? label : ("\"`" + label + "`\"");   //change into markdown label
								String[] splitted_words = label.split(" ");
								StringBuilder new_label = new StringBuilder();
								int cl = 0;
								for (String word : splitted_words) {
									if (new_label.length() + word.length() - cl > 20) {   //do the line feed
										new_label.append("\n");
										new_label.append(word);
										cl = new_label.length();
									} else {
										new_label.append(" ");
										new_label.append(word);
									}
								}
								new_label.insert(1, ld.group(2)).insert(1, ld.group(1)).append(ld.group(4));
								ld.appendReplacement(sb, new_label.substring(1));
							} else {
								ld.appendReplacement(sb, ld.group());
							}
						}
						ld.appendTail(sb);
						dgram.append(sb.toString());
						dgram.append("\n").append("</pre>");
						fm.appendReplacement(fsb, dgram.toString().replace("\n", "#br>"));
					} while (fm.find());
					fm.appendTail(fsb);
					output = fsb.toString().replace("⇥", "  ");
				}
			}
			if (output.contains("#Annotation")) {
				Matcher mm = Constants.LI_PATTERN.matcher(output);
				String annoOutput = output;
				while (mm.find()) {
					String itemFolder = node.getDataFolderFull();
					String astr = mm.group(2).trim();
					if (!astr.isEmpty()) {
						Tools.nanoTic();
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, astr.replace("<br/>", "\n"), itemFolder, 1f, 0);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp" + "/temp" + mTempImageIndex++ + ".png");
						annoOutput = annoOutput.replace(mm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = annoOutput;
			}
			if (output.contains("#Occlusion")) {
				Matcher occm = Constants.OI_PATTERN.matcher(output);
				String occOutput = output;
				while (occm.find()) {
					String itemFolder = node.getDataFolderFull();
					String occiText = occm.group(2).trim();
					if (!occiText.isEmpty()) {
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, occiText.replace("<br/>", "\n"), itemFolder, 1f, 1);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp" + "/temp" + mTempImageIndex++ + ".png");
						occOutput = occOutput.replace(occm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = occOutput;
			}
		} catch (Exception handlerStrEx) {
			Tools.logProg("str: " + output.replace("\n", "<ReT>"));
			output += "\n\nError: TextBlock is malformed";
			Tools.handleException(handlerStrEx);
		}
		return output;
	}


	private String removeCommentLines(String txt) {
		String[] mpha = txt.split("\n");
		for (int i = (mpha.length - 1); i >= 0; i--) {
			if (mpha[i].isEmpty() || mpha[i].startsWith(";")) mpha[i] = null;
		}
		return Tools.concatStringsRemoveNulls(mpha, "\n");
	}


	private String doHintText(String str, int hintOkSetting, boolean isAnswer, int noOfChars, boolean b, int viewId, int htmlLength) {
		str = mTopNode.formatRandomList(str);
		int sl = str.length();
		int numChars = 0;
		if (!isAnswer || noOfChars >= 0) {
			if (noOfChars >= 0) {
				StringBuilder hintString = new StringBuilder(str);
				int charNo = 0;
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) == ' ' || str.charAt(i) == '\n') {   // we count spaces as important chars
						charNo = 0;
					} else {
						if (charNo >= noOfChars) {
							if (".,:;!\"'?=()[]{}".indexOf(hintString.charAt(i)) >= 0) {
								if (noOfChars < 3) hintString.setCharAt(i, '_');
							} else {
								hintString.setCharAt(i, '_');
								numChars++;
							}
						}
						charNo++;
					}
				}
				int wordIndex;
				int characterIndex;
				String[] text = str.split("[ \n]");
				String[] separators = str.split("\\S+", -1);
				// Insert hint strings into each word
				String[] newWords = new String[text.length];
				String hintChars = "__________________________________________________________________________________________________________________________________________________________________";
				int rand = (int) (randomStudy + randomList);
				for (wordIndex = 0; wordIndex < text.length; wordIndex++) {
					// all unrecognized characters are by default underscore
					StringBuilder sb = new StringBuilder(hintChars.substring(0, text[wordIndex].length()));
					rand = Math.max(1000000, rand) + 47;
					// we set back the most important characters
					for (characterIndex = 0; characterIndex < text[wordIndex].length(); characterIndex++) {
						if (".,:;!\"'?=()[]{}~".indexOf(text[wordIndex].charAt(characterIndex)) >= 0) {
							sb.setCharAt(characterIndex, text[wordIndex].charAt(characterIndex));
						}
					}
					int wordRand = rand;
					for (int stage = 1; stage <= noOfChars; stage++) {
						if (stage == 0 || stage == 1) {   // first
							for (int i = 0; i < text[wordIndex].length(); i++) {
								if (sb.charAt(i) == '_') {
									sb.setCharAt(i, text[wordIndex].charAt(i));
									break;
								}
							}
						} else if (((stage == 2 && text[wordIndex].length() >= 4) ||    //last
								(stage == 3 && text[wordIndex].length() >= 6)) ||   //first two
								stage > 3) {
							for (int ch = 0; ch < text[wordIndex].length(); ch++) {
								int temp = wordRand % text[wordIndex].length();
								wordRand = (wordRand + 97);
								if (sb.charAt(temp) == '_') {
									sb.setCharAt(temp, text[wordIndex].charAt(temp));
									break;
								}
							}
						}
					}
					newWords[wordIndex] = sb.toString();
				}
				StringBuilder sb = new StringBuilder(newWords[0]);
				for (wordIndex = 1; wordIndex < text.length && wordIndex < separators.length; wordIndex++) {
					sb.append(separators[wordIndex]).append(newWords[wordIndex]);
				}
				// Replace works without overlap in one pass, so it runs twice: "___" becomes
				// "_&#8239;__" and then "_&#8239;_&#8239;_", leaving every blank visibly separate.
				str = sb.append("\n\n").toString().replace("'_", "'&#8209;_").replace("__", "_&#8239;_").replace("__", "_&#8239;_").replace(" ", " &nbsp; ");
			} else {
				if (noOfChars != -2) str = "";
			}
		} else if (htmlLength > 8) str = "";
		if (!isAnswer || numChars > 0) {
			if (noOfChars == -2 || noOfChars == -3) str = "";

			int imageSize = Tools.sIsPortrait ? 30 : 40;
			if (noOfChars == -2 || noOfChars == -3) {
				// reset to defaults
				imageSize = Tools.sIsPortrait ? 20 : 27;
				String hintLabelImage = "ic_hint_lbl";
				String hintImage = "ic_hint";
				// process the different cases that have changed the defaults
				switch (hintOkSetting) {
					case 0:
						imageSize = Tools.sIsPortrait ? 20 : 27;
						break;
					case 2:
						imageSize = Tools.sIsPortrait ? 30 : 40;
						hintImage = "ic_hint_lbl";
						break;
					case 3:
						imageSize = Tools.sIsPortrait ? 29 : 38;
						hintImage = "ic_hint_speaker";
						break;
					default:
				}
				if (answerMode == 13) {   //exception
					imageSize = Tools.sIsPortrait ? 30 : 40;
					str += ("<a id=\"soundButton" + String.valueOf(viewId)) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(viewId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" " +
							"ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(viewId) + "()\">" +
							"<img src=\"file:///android_asset/Icons/" + hintLabelImage + ".png\" width=\"" + imageSize + "%\"/></a>";
				} else {
					str += ("<a id=\"soundButton" + String.valueOf(viewId)) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(viewId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" " +
							"ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(viewId) + "()\">" +
							"<img src=\"file:///android_asset/Icons/" + hintImage + ".png\" width=\"" + imageSize + "%\"/></a>";
				}

				sClickableLinks.add("FlagShowHint");
			} else {
				// SoundButton
				if (b && noOfChars == -1) {
					str += ("<a id=\"soundButton" + viewId) + "\" ontouchstart=\"window.demo.onTouchStart" + viewId + "()\" ontouchend=\"window.demo.onTouchEnd()\" "
							+ "ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + viewId + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_hint_lbl.png\" width=\"" + (Tools.sIsPortrait ? 30 : 40) + "%\"/></a>";
					sClickableLinks.add("FlagShowHint+0");
				} else {
					str += ("<a id=\"soundButton" + viewId) + "\" ontouchstart=\"window.demo.onTouchStart" + viewId + "()\" ontouchend=\"window.demo.onTouchEnd()\" "
							+ "ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + viewId + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_hint_lbl.png\" width=\"" + (Tools.sIsPortrait ? 30 : 40) + "%\"/></a>";
					sClickableLinks.add("FlagShowHint+0");
				}
			}
			_CardViewPage.sDelayCardViewTap = true; // disallow tap via tap delay
		}
		if (sl < Settings.sReduceTextSize) str = "<big> " + str + " </big>";
		return str;
	}


	public static String expandHtmlTables(String text, boolean darkTheme) {
		Matcher m = TABLE_REGEX.matcher(text + "\n\n");
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String firstTableRow;
			if (m.group(1) != null) {
				firstTableRow = m.group(1);
			} else firstTableRow = "";
			String baseColor = "#ccc";
			if (darkTheme) baseColor = "#666";
			String base = baseColor + "; ";
			StringBuilder colgroup = new StringBuilder();
			String tempc = "";
			Pattern pattern2a = Pattern.compile("\\d");
			Matcher matcher2a = pattern2a.matcher(firstTableRow);
			while (matcher2a.find()) {
				tempc += matcher2a.group();
			}
			if (!tempc.isEmpty()) {
				colgroup.append("<colgroup>");
				for (int i = 0; i < tempc.length(); i++) {
					colgroup.append("  <col span=\"1\" style=\"width: ").append(tempc.charAt(i)).append("0%;\"/>");
				}
				colgroup.append("</colgroup>");
			}
			String atabstyl = "";
			String borderStr = "1px solid " + base;
			if (firstTableRow.contains("G")) {
				atabstyl = "border: " + borderStr + "  border-collapse: collapse;";
			}
			// row and cell styles start with the grid style of the table
			String rowstyl = atabstyl;
			String astystyl = atabstyl;
			String asstring = atabstyl;
			String amedium = atabstyl;
			String astring = atabstyl;
			if (firstTableRow.contains("F")) {
				atabstyl += "width:100%; ";       //wide and flexible
			}
			if (firstTableRow.contains("L")) {        //Border lines
				rowstyl = rowstyl + "border-bottom: " + borderStr;
				astystyl = astystyl + "border-bottom: " + borderStr;
				asstring = asstring + "border-bottom: 2px solid " + base;
			}
			if (firstTableRow.contains("S")) {
				astystyl = astystyl + " background-color: " + base;
			}
			if (!firstTableRow.contains("C")) {        //Cellpadding
				asstring = asstring + "padding: 9px;";
				rowstyl = rowstyl + "padding: 9px;";
				astystyl = astystyl + "padding: 9px;";
				amedium = amedium + "padding: 9px;";
				astring = astring + "padding: 9px;";
			}
			if (firstTableRow.contains("l")) {
				asstring = asstring + "text-align: left;";
				rowstyl = rowstyl + "text-align: left;";
				astystyl = astystyl + "text-align: left;";
				amedium = amedium + "text-align: left;";
				astring = astring + "text-align: left;";
			}
			if (firstTableRow.contains("c")) {
				asstring = asstring + "text-align: center;";
				rowstyl = rowstyl + "text-align: center;";
				astystyl = astystyl + "text-align: center;";
				amedium = amedium + "text-align: center;";
				astring = astring + "text-align: center;";
			}
			if (firstTableRow.contains("r")) {
				asstring = asstring + "text-align: right;";
				rowstyl = rowstyl + "text-align: right;";
				astystyl = astystyl + "text-align: right;";
				amedium = amedium + "text-align: right;";
				astring = astring + "text-align: right;";
			}
			if (!atabstyl.isEmpty()) atabstyl = " style=\"" + atabstyl + "\"";
			if (!asstring.isEmpty()) asstring = "<tr style=\"" + asstring + "\">";
			else asstring = "<tr>";
			if (!rowstyl.isEmpty()) rowstyl = "<tr style=\"" + rowstyl + "\">";
			else rowstyl = "<tr>";
			if (!astystyl.isEmpty()) astystyl = "<tr style=\"" + astystyl + "\">";
			else astystyl = "<tr>";
			if (!amedium.isEmpty()) amedium = "<th style=\"" + amedium + "\">";
			else amedium = "<th>";
			if (!astring.isEmpty()) astring = "<td style=\"" + astring + "\">";
			else astring = "<td>";
			String tableRows = m.group(2);
			String[] rows = tableRows.split("\n", -1);
			if (rows.length > 1) {
				StringBuilder sb2 = new StringBuilder("<table class" + "=\"b f1b " + "\"" + atabstyl + ">");
				sb2.append(colgroup);
				int mrow = 1;
				if (!rows[0].isEmpty()) {
					sb2.append(asstring);
					String[] cells = rows[0].split("\\|", -1);
					for (String cell : cells) {
						sb2.append(amedium);
						sb2.append(cell);
						sb2.append("</th>");
					}
					sb2.append("</tr>");
				}
				while (mrow < rows.length && !rows[mrow].isEmpty()) {
					sb2.append((mrow % 2 == 1) ? astystyl : rowstyl);
					String[] cells = rows[mrow].split("\\|", -1);
					for (String cell : cells) {
						sb2.append(astring);
						sb2.append(cell);
						sb2.append("</td>");
					}
					sb2.append("</tr>");
					mrow++;
				}
				sb2.append("</table>");
				m.appendReplacement(sb, sb2.toString());
			} else {
				m.appendReplacement(sb, m.group());
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}


	private int extractImageSize(String str) {
		int imageSize = -1;
		try {
			int idx1 = str.indexOf("\"") + 1;
			int idx2 = str.indexOf("\"", idx1);
			if (idx2 < 0) return imageSize;
			if (str.contains("%")) --idx2;
			String item = str.substring(idx1, idx2);
			imageSize = Math.round(Float.parseFloat(item));
		} catch (NumberFormatException nfex) {
			Tools.handleException(nfex, "imageSize: " + str, false);
		}
		return imageSize;
	}


	private String scaleImageSize(String str, float factor) {
		try {
			int idx1 = str.indexOf("\"") + 1;
			int idx2 = str.indexOf("\"", idx1);
			if (idx2 < 0) return str;
			if (str.contains("%")) --idx2;
			String item = str.substring(idx1, idx2);
			int isize = Math.round(Float.parseFloat(item));
			int scaledSize = Math.round(isize * factor);
			str = str.substring(0, idx1) + scaledSize + str.substring(idx2);
		} catch (NumberFormatException nfex) {
			Tools.handleException(nfex, "imageSize: " + str, false);
		}
		return str;
	}

    private String codeGenderColor(String[] ruleArray, String caption, boolean inv) {
        caption = caption.replace("<br>", "\n");
        caption = caption.trim();
        String[] lines = caption.split("\n", -1);
        String[] outputLines = lines.clone();
        String[] rgb = (inv ?Constants.CG_COLORS_NIGHT :Constants.CG_COLORS_DAY).clone();

        for (int i=0; i<rgb.length; i++) {
            int maxLenOfItem = Settings.getGenderColorIdx(i);
            if (maxLenOfItem >= 0) {
                // zero-padded to six hex digits
                String hexColor = "000000" + Integer.toHexString(GENDER_COLORS.get(maxLenOfItem + (inv ? MemoColorPicker.HSV_COLORS_OFFSET : 0)));
                rgb[i] = hexColor.substring(hexColor.length() - 6);
            }
        }
        String[] colorStartTag = new String[]{"<span style=\"color:#xxx\">".replace("xxx", rgb[0]),
                      "<span style=\"color:#xxx\">".replace("xxx", rgb[1]),
                      "<span style=\"color:#xxx\">".replace("xxx", rgb[2])};
        boolean somethingChanged = false;
        for (int j=0; j<lines.length; j++) {
            for (int k=0; k<ruleArray.length; k++) {
              String[] matcherArray = ruleArray[k].split(",", -1);
              for (int l=0; l<matcherArray.length; l++) {
                if (matcherArray[l].length() > 0) {
                    // a leading '.' matches the start of the line, otherwise anywhere in it
                    if (matcherArray[l].charAt(0) == '.') {
                        if (lines[j].startsWith(matcherArray[l].substring(1))) {
                            somethingChanged = true;
                            outputLines[j] = colorStartTag[k] + outputLines[j] + "</span>";
                        }
                    } else if (lines[j].contains(matcherArray[l])) {
                        somethingChanged = true;
                        outputLines[j] = colorStartTag[k] + lines[j] + "</span>";
                    }
                }
              }
            }
        }
        return somethingChanged ? Tools.concatStrings(outputLines, "<br>") : caption;
    }

    public String getFormattedCaption(boolean show) {
        return show ? "Front Side" : "Back Side";
    }

    public static int setBackground(ViewGroup parentView, CardNode currNode, WebView cardView, int position, boolean invertedTheme) {
        Settings.sCardViewBackground = currNode.getThemeColor();
        Integer cardViewBackgroundColor = _ItemListPage.sThemeColorValues.get(Settings.sCardViewBackground);
        Tools.initColorScheme(parentView.getContext());
        try {
            if (cardViewBackgroundColor == null) {
                Alerts.oneButton(parentView.getContext(),
                        "Card background color invalid.\n\nPlease go to stack configurator to set the color.");
                throw new Exception("Invalid card BG color");
            }
            if (invertedTheme) {
                // darken each channel to 192/255
                cardViewBackgroundColor = Color.argb(255, ((cardViewBackgroundColor.intValue() >>> 16) & 255) * 192 / 255, ((cardViewBackgroundColor.intValue() >>> 8) & 255) * 192 / 255, (cardViewBackgroundColor.intValue() & 255) * 192 / 255);
            }
        } catch (Exception e) {
            Tools.handleException(parentView.getContext(), null, e, "themeColor: " + currNode.getThemeColor(), false);
        }
        int tempCardBackground = cardViewBackgroundColor != null ? cardViewBackgroundColor : 0;
        cardView.setBackgroundColor(Color.TRANSPARENT);
        if (cardViewBackgroundColor == null) {
            cardView.setBackgroundResource(R.drawable.black);
        } else if (!invertedTheme) {
            switch (position) {
                case 0:
                    cardView.setBackgroundResource(R.drawable.card_boundary);
                    break;
                case 1:
                    cardView.setBackgroundResource(R.drawable.card_boundary_front);
                    break;
                case 2:
                    cardView.setBackgroundResource(R.drawable.card_boundary_small);
                    break;
                case 3:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top);
                    break;
                case 4:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_bottom);
                    break;
                case 5:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    cardView.setBackgroundResource(R.drawable.card_boundary);
                    break;
                case 1:
                    cardView.setBackgroundResource(R.drawable.card_boundary_front_inv);
                    break;
                case 2:
                    cardView.setBackgroundResource(R.drawable.card_boundary_small);
                    break;
                case 3:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_top_inv);
                    break;
                case 4:
                    cardView.setBackgroundResource(R.drawable.card_boundary_answer_card_bottom_inv);
                    break;
            }
        }
        if (parentView != null) {
            parentView.setBackgroundColor(tempCardBackground);
        }
        return tempCardBackground;
    }

    public int getNextInterval(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep) {
        return getNextInterval(context, currNode, grade, tempStudy, longLearningStep, false, CardDatabase.getTodayAsDay(), -1, -1L);
    }

    public int getNextInterval(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep, boolean commit, int today, int commitInterval, long totalTime) {

        int penaltyPoints;
        int optimalInterval = commitInterval;
        int divider;

        penaltyPoints = currDiff;
        if (isInStudy != 0 && (dayNextReview < 0 || today < ((double)dayNextReview - Math.max(1.0, (double)currInt * 0.1)))) {
            return getNextIntervalInStudy(context, currNode, grade, tempStudy, longLearningStep, commit, today, commitInterval, totalTime);
        }

        if (grade != 0) {
            switch (grade) {
                case 2:
                    penaltyPoints += 7;
                    break;
                case 3:
                    penaltyPoints += 16;
                    break;
                case 4:
                    penaltyPoints += 27;
                    break;
                case 5:
                    penaltyPoints += 40;
                    break;
                case 6:
                    penaltyPoints = currDiff;
                    if (penaltyPoints == -1 || recalls + lapses == 0) {
                        penaltyPoints = 40;
                    }
                    break;
                case 9:
                    penaltyPoints += 12;
                    break;
                case 10:
                    penaltyPoints += -10;
                    break;
            }
        } else {
            penaltyPoints += -5;
        }
        penaltyPoints = Math.min(100, Math.max(0, penaltyPoints));
        int delay = Math.min(Math.max(0, today - dayNextReview), 100);
        boolean learnedLongTime = currNode.getFirstIntervals() > 6;
        if (grade != 9 && grade != 10) {
            if (grade == 6) {
                optimalInterval = (sToggle1stReview & 1) + ((learnedLongTime ?1 :0) + 1);
            } else if (grade > 2) {
                int forgetInterval = grade == 3 ?Math.min(Settings.sForgetDivider == 0 ?(int) Math.round(Math.sqrt(currInt)) : currInt / Settings.sForgetDivider, Settings.sMaxForgetInterval) : 0;
                if (forgetInterval > currNode.getFirstIntervals() + 3) {
                    grade = 11;
                    optimalInterval = forgetInterval;
                } else {
                    optimalInterval = 0;
                }
            } else {
                float forgetMultiplier = (((100 - penaltyPoints) * 0.02f) + 1.3f) * ((float)currNode.getIntervalMod()) / 100.0f;
                if (grade == 0) {
                    forgetMultiplier *= ((float)currNode.getEasyBonus()) / 105.0f;
                }
                float randomStudyFactor = ((((float) (randomStudy & 4095)) * 0.2f) / 4095.0f) + 0.9f;
                float intervalFactor = forgetMultiplier * randomStudyFactor;
                int responseOffset2 = grade == 0 ? 1 : 0;
                if (grade == 2) {
                    responseOffset2 = -1;
                }
                int shortLimit = (learnedLongTime ? 1 : 0) + 2;
                if (currInt <= shortLimit) {
                    optimalInterval = responseOffset2 + currNode.getFirstIntervals() + ((currNode.getFirstIntervals() >= 5 ? sToggle2ndReview & 1 : 0));
                } else if (prevInt < 1 && currInt <= 9) {
                    optimalInterval = (currInt - 2) + currNode.getFirstIntervals() + responseOffset2 + ((currNode.getFirstIntervals() > 5 ? sToggle2ndReview & 1 : 0));
                } else if (prevInt >= 1 && prevInt <= shortLimit && currInt <= 10) {
                    optimalInterval = (int) ((currInt + delay / 4) * intervalFactor) + responseOffset2;
                } else {
                    if (grade == 0) {
                        divider = 1;
                    } else if (grade == 1) {
                        divider = 2;
                    } else if (grade == 2) {
                        divider = 3;
                    } else if (grade == 9) {
                        divider = 4;
                    } else {
                        divider = 1;
                    }
                    optimalInterval = (int) ((currInt + delay / divider) * intervalFactor) + responseOffset2;
                    if (grade != 0) {
                        if (grade == 1) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 19 / 20);
                        } else if (grade == 2) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 18 / 20);
                        } else if (grade == 9) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval * 15 / 20);
                        } else if (grade == 10) {
                            optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval);
                        }
                    } else {
                        optimalInterval = Math.min(optimalInterval, Settings.sMaxInterval);
                    }
                }
            }
        }

        if (commit) {
            Settings.changeLastLearnTime(currNode);
            if (grade < 6 || grade == 9 || grade == 10 || grade == 11) {
                prevDiff = currDiff;
                prevInt = currInt;
                dayLastReview = today;
                if (grade == 2 || grade == 3 || grade == 9 || grade == 11) {
                    if (isInStudy == 0) {
                        if (Settings.sDelayedRepeatMode == 0) {
                            currNode.changeToStudyBy(1);
                        } else {
                            currNode.changeDelayedBy(1);
                        }
                    } else if (Settings.sDelayedRepeatMode != 0) {
                        currNode.changeToStudyBy(-1);
                        currNode.changeDelayedBy(1);
                    }
                }
                currNode.changeToReviewBy(-1);
                Settings.incTrackedValue(context, grade == 3 || grade == 11 ? 10 : 9, 1, true);
                if (optimalInterval >= 20 && prevInt < 20) {
                    dayMatured = today;
                    Settings.incTrackedValue(context, 6, 1, false);
                } else if (optimalInterval < 5 && prevInt >= 20) {
                    dayMatured = -today;
                } else if (grade == 3 || (grade == 11 && optimalInterval < 20 && prevInt >= 20)) {
                    dayMatured = -10000 - today;
                }
                if (optimalInterval >= 200 && prevInt < 200) {
                    dayEstablished = today;
                    Settings.incTrackedValue(context, 7, 1, false);
                } else if (optimalInterval > 20 && optimalInterval < 200 && prevInt >= 200) {
                    dayEstablished = -today;
                }
                if (optimalInterval >= 1000 && prevInt < 1000) {
                    dayEstablished = today;
                    Settings.incTrackedValue(context, 8, 1, false);
                }
            }
            currInt = optimalInterval;
            currDiff = penaltyPoints;
            sToggle1stReview++;
            sToggle2ndReview++;
            randomStudy = Math.round(Math.random() * 268435456.0d);
            if (grade > 2 && grade != 9 && grade != 10) {
                if (grade <= 5 || grade == 11) {
                    lapses++;
                }
            } else {
                recalls++;
            }
            if (dayCommitted == -1) {
                dayCommitted = today;
                recalls = 0;
                lapses = 0;
            }
            int timeStampValue = (isInStudy >> 6) & 7;
            if ((grade > 1 && grade < 6) || grade == 9 || grade == 11) {
                if (Settings.sDelayedRepeatMode != 0) {
                    isInStudy = (appendNextTime() << 14) + 6 + (timeStampValue << 6);
                } else {
                    isInStudy = (timeStampValue << 6) + 5;
                }
            } else if (grade == 6) {
                Alerts.oneButton(context, "getNextInterval: shouldn't happen: (rating == 6)");
            }
            if (optimalInterval > 0) {
                dayNextReview = today + optimalInterval;
                validateReviewSpacing();
            } else {
                dayNextReview = -1;
            }
            addGrade(grade, today, totalTime);
        }
        return optimalInterval;
    }

    public void addGrade(int grade, int today, long totalTime) {
        if (!answerHist.equals("")) {
            answerHist = answerHist + ";";
        }
        lastGrade = grade;
        // time rounded up to quarter hours, keeping the digits after the leading one
        String str = String.valueOf((int) Math.ceil(CardDatabase.getTime() * 24.0d * 4.0d) / 96.0f) + "000";
        answerHist = answerHist + makeAnswerHistReview(grade, currInt, today + str.substring(1, 4), totalTime);
    }

    public static String makeAnswerHistReview(int i, int i2, String time, long thinkTime) {
        return Constants.RATING_LABELS[i] + "/" + i2 + "/" + time + "/" + ((thinkTime + 500) / 1000);
    }

    public boolean getIsLastDelayedStep(Context context, int step) {
        switch (step) {
            case 0:
                return false;
            case 2:
                return Settings.sDelayedRepeatMode <= 3;
            case 3:
                return Settings.sDelayedRepeatMode <= 2;
            case 4:
                return Settings.sDelayedRepeatMode <= 1;
            case 5:
            case 6:
                return Settings.sDelayedRepeatMode == 0;
            default:
                return true;
        }
    }

    public boolean getIsSemiLastDelayedStep(Context context, int step, boolean hasMinQuality) {
        boolean result = true;
        switch (step) {
            case 0:
                Alerts.oneButton(context, "getIsSemiLastStep: shouldn't happen: IS_NONE");
                return hasMinQuality;
            case 1:
            case 2:
            case 7:
                return false;
            case 3:
                if (Settings.sDelayedRepeatMode != 3) {
                    result = false;
                }
                break;
            case 4:
                if (Settings.sDelayedRepeatMode != 2) {
                    result = false;
                }
                break;
            case 5:
                if (Settings.sDelayedRepeatMode != 1) {
                    result = false;
                }
                break;
            case 6:
                if (Settings.sDelayedRepeatMode != 1) {
                    result = false;
                }
                break;
            default:
                return hasMinQuality;
        }
        return result & hasMinQuality;
    }

    public int getNextIntervalInStudy(Context context, CardNode currNode, int grade, boolean tempStudy, boolean longLearningStep, boolean commit, int today, int commitInterval, long totalTime) {
        int nextInterval = currInt;
        int studyState = isInStudy;
        int currStepId = studyState & 7;
        int repeatCount = (studyState >> 3) & 7;
        int timeStampValue = ((studyState >>> 6) & 7) << 6;
        boolean cramMode = inCramMode();
        boolean suspendThisCard = (isInStudy & 1024) != 0;
        int suspendScore = suspendThisCard ? 1024 : 0;
        boolean hasMinQuality = currInt >= 3;
        boolean isLastStep = getIsLastDelayedStep(context, currStepId) && !cramMode;
        boolean isSemiLastStep = getIsSemiLastDelayedStep(context, currStepId, hasMinQuality) && !cramMode;
        isLastStep = isLastStep | grade == 6;
        int learnedLongTime = currNode.getFirstIntervals() > 6 ? 1 : 0;

        int optimalInterval;
        int shortInterval;
        if (nextInterval > 0) {
            if (isLastStep) {
                optimalInterval = currInt;
                shortInterval = (int) Math.ceil(Math.sqrt(nextInterval));
            } else if (isSemiLastStep) {
                optimalInterval = currInt;
                shortInterval = 1;
            } else {
                optimalInterval = currInt;
                shortInterval = -1;
            }
        } else if (isLastStep && Settings.sLearningModel == 0) {
            optimalInterval = learnedLongTime + 2;
            shortInterval = learnedLongTime + 1;
        } else {
            optimalInterval = learnedLongTime + 1 + ((int) randomStudy & 1);
            shortInterval = -1;
        }
        if (cramMode) {
            optimalInterval = suspendThisCard ? -3 : -2;
        }
        if (grade == 9 || grade == 10) {
            optimalInterval = commitInterval;
        }
        if (grade != 0) {
            if (grade == 1) {
                nextInterval = shortInterval;
            } else if (grade == 2 || grade == 3) {
                nextInterval = 0;
            } else if (grade == 6 || grade == 10) {
                nextInterval = optimalInterval;
            }
        } else {
            nextInterval = optimalInterval;
        }

        if (commit) {
            Settings.changeLastLearnTime(currNode);
            boolean suspendAfter;
            boolean addStudyHist;
            if (grade != 0 && grade != 10 && (!isLastStep || grade != 1) && grade != 6) {
                if (isSemiLastStep && grade == 1 || !hasMinQuality && (grade == 0 || grade == 10)) {
                    isInStudy = -16377;
                    currNode.changeToStudyBy(-1);
                } else {
                    int cramFlag = cramMode ? 512 : 0;
                    if (grade == 1) {
                        int baseState = (appendNextTime() << 14) + timeStampValue + cramFlag + suspendScore;
                        switch (currStepId) {
                            case 0:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_NONE");
                                break;
                            case 1:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_FINAL");
                                break;
                            case 2:
                                isInStudy = baseState + 2;
                                break;
                            case 3:
                                isInStudy = baseState + 2;
                                break;
                            case 4:
                                isInStudy = baseState + 3;
                                break;
                            case 5:
                            case 6:
                                isInStudy = baseState + 4;
                                break;
                            case 7:
                                Alerts.oneButton(context, "updateCard: shouldn't happen: IS_DELAY_DAY");
                                break;
                            default:
                                break;
                        }
                        currNode.changeDelayedBy(1);
                        currNode.changeToStudyBy(-1);
                        Settings.incTrackedValue(context, 21, 1, true);
                    } else if (grade == 2) {
                        isInStudy = ((repeatCount + 1) << 3) + currStepId + timeStampValue + cramFlag + suspendScore;
                        Settings.incTrackedValue(context, 21, 1, true);
                        randomStudy &= ~3L;
                    } else if (grade == 3) {
                        Settings.incTrackedValue(context, 21, 1, true);
                        randomStudy &= ~3L;
                    }
                }
                suspendAfter = false;
                addStudyHist = true;
            } else {
                isInStudy = 0;
                if (cramMode) {
                    int cramInterval = currInt;
                    if (dayCommitted > 0) {
                        dayNextReview = cramInterval + today;
                        suspendAfter = false;
                    } else {
                        suspendAfter = suspendThisCard;
                    }
                } else {
                    if (isLastStep && grade == 1 && hasMinQuality) {
                        currInt = prevInt;
                        dayNextReview = today + nextInterval;
                    } else {
                        currInt = nextInterval;
                        dayNextReview = today + nextInterval;
                    }
                    suspendAfter = false;
                }
                sToggle1stReview++;
                sToggle2ndReview++;
                currNode.changeToStudyBy(-1);
                if (cramMode) {
                    Settings.incTrackedValue(context, grade == 0 ? 22 : 11, 1, true);
                    addStudyHist = false;
                } else if (dayCommitted == -1) {
                    dayCommitted = today;
                    dayLastReview = today;
                    currDiff = currNode.getDefaultDiff();
                    addStudyHist = false;
                    recalls = 0;
                    lapses = 0;
                    addGrade(6, today, totalTime);
                    currNode.changeCommittedBy(1);
                    Settings.incTrackedValue(context, 5, 1, true);
                } else {
                    addStudyHist = false;
                    Settings.incTrackedValue(context, 11, 1, true);
                }
                if (nextInterval > 0 || cramMode && dayCommitted > 0) {
                    validateReviewSpacing();
                }
            }
            if ((grade == 2 || grade == 3) && isLastStep && Settings.sDelayedRepeatMode > 0) {
                int baseState = isInStudy & ~7;
                switch (currStepId) {
                    case 1:
                        switch (Settings.sDelayedRepeatMode) {
                            case 1:
                                isInStudy = baseState + 5;
                                break;
                            case 2:
                                isInStudy = baseState + 4;
                                break;
                            case 3:
                                isInStudy = baseState + 3;
                                break;
                            case 4:
                                isInStudy = baseState + 2;
                                break;
                        }
                        break;
                    case 2:
                        isInStudy = baseState + 3;
                        break;
                    case 3:
                        isInStudy = baseState + 4;
                        break;
                    case 4:
                        isInStudy = baseState + 5;
                        break;
                    case 7:
                        Alerts.oneButton(context, "updateCard: shouldn't happen: IS_DELAY_DAY");
                        break;
                    default:
                        Alerts.oneButton(context, "updateCard: shouldn't happen: " + currStepId);
                        break;
                }
            }
            if (addStudyHist) {
                incStudyInHist(today, totalTime, cramMode);
            }
            if (suspendAfter) {
                setSuspended(true);
            }
        }
        return nextInterval;
    }

	public void incStudyInHist(int seconds, long cumulTime, boolean isReview) {
		String[] answerHistArray = answerHist.split(";");
		int i = -1;
		int[] g_s = new int[] { 0, 0 };
		String str = null;
		String[] answerHistItemArray = null;
		String sessionId = String.valueOf(seconds);
		for (i = 0; i < answerHistArray.length; i++) {
			answerHistItemArray = answerHistArray[i].split("/");
			if (answerHistItemArray.length > 2) {
				if (answerHistItemArray[0].equals(isReview ? "R" : "S")) {
					if (answerHistItemArray[2].equals(sessionId)) {
						g_s[0] = Integer.parseInt(answerHistItemArray[1]);
						if (answerHistItemArray.length > 3) {
							g_s[1] = Integer.parseInt(answerHistItemArray[3]);
						}
						break; // stops the loop with 'i' at the matching entry
					}
				}
			}
		}
		if (i == answerHistArray.length) {
			i = -1; // no matching entry found
		}
		if (i >= 0) {
			answerHistItemArray[1] = String.valueOf(g_s[0] + 1);
			if (answerHistItemArray.length > 3) {
				answerHistItemArray[3] = String.valueOf(g_s[1] + (cumulTime + 500) / 1000);
			}
			str = Tools.concatStrings(answerHistItemArray, "/");
			answerHistArray[i] = str;
			answerHist = Tools.concatStrings(answerHistArray, ";");
		} else {
			// answerHist was empty before, or studySession (or reviewSession)
			// not found in answerHist
			if (!answerHist.equals("")) {
				answerHist += ";";
			}
			answerHist += makeAnswerHistStudy(sessionId, cumulTime, isReview);
		}
	}

	public static String makeAnswerHistStudy(String sessionId, long cumulTime, boolean isReview) {
		return (isReview ? "R" : "S") + "/1/" + sessionId + "/" + (cumulTime + 500) / 1000;
	}

	public static int appendNextTime() {
		int nextTime = (int) (CardDatabase.getTime() * (double) (24 * 3600))
				+ Constants.DELAY_FOR_REPEAT[Settings.sDelayDuration];
		String prevTime;
		String nextTimeStr = String.valueOf(nextTime);
		prevTime = Settings.sNextDelays.substring(Settings.sNextDelays.lastIndexOf((char) 9) + 1, Settings.sNextDelays.length());
		if (!Settings.sNextDelays.equals(""))
			if (!prevTime.equals(nextTimeStr)) {
				nextTimeStr = Settings.sNextDelays + "\t" + nextTimeStr;
			}
		Settings.setNextDelays(nextTimeStr);
		return nextTime;
	}

	public boolean isEmpty() {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals("")) {
				return false;
			}
		}
		return true;
	}

	public void eraseFields() {
		for (int i = 0; i < 8; i++) {
			fields[i] = "";
		}
	}

	public boolean hasDifferentFieldsOrProps(Card aCard) {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals(aCard.fields[i])) {
				return true;
			}
		}
		if ((!tags.equals(aCard.tags))
				|| (answerMode != aCard.answerMode) || (learningLevel != aCard.learningLevel)) {
			return true;
		}
		return false;
	}

	public void copyFieldsFrom(Card sourceCard) {
		fields = sourceCard.fields.clone();
	}

	public void swapFieldsWith(Card aCard) {
		String str;
		for (int i = 0; i < 8; i++) {
			str = fields[i];
			fields[i] = aCard.fields[i];
			aCard.fields[i] = str;
		}
	}

	public boolean areFieldsEqual(Card aCard) {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals(aCard.fields[i])) {
				return false;
			}
		}
		return true;
	}

	public void copyProgressFrom(Card sourceCard) {
		dayCommitted = sourceCard.dayCommitted;
		dayLastReview = sourceCard.dayLastReview;
		dayNextReview = sourceCard.dayNextReview;
		currInt = sourceCard.currInt;
		prevInt = sourceCard.prevInt;
		currDiff = sourceCard.currDiff;
		prevDiff = sourceCard.prevDiff;
		recalls = sourceCard.recalls;
		lapses = sourceCard.lapses;
		isInStudy = sourceCard.isInStudy;
		lastGrade = sourceCard.lastGrade;
		dayMatured = sourceCard.dayMatured;
		dayEstablished = sourceCard.dayEstablished;
		answerHist = sourceCard.answerHist;
	}

	public static long genIdFromFields(String[] fields) {
		long id = 0;
		if (fields != null) {
			if (fields.length >= 2) {
				id = ((long) (fields[0].hashCode()) << 32) + fields[1].hashCode();
			}
			for (int i = 2; i < fields.length; i++)
				id += ((long) (fields[i].hashCode())) << 4 * (i - 1);
		}
		return id;
	}

	public static long genRandomId(String[] fields)
	{
		return randomLongNumber();
	}

	public static long genRandomId(String itemPath) {
		return randomLongNumber();
	}

	public static long initRandom() {
		randSeed += System.nanoTime();
		return randSeed;
	}

	public static long randomLongNumber() {

		// xorshift step; zero is never returned
		randSeed ^= (randSeed << 13);
		randSeed ^= (randSeed >> 7);
		randSeed ^= (randSeed << 17);
		if (randSeed == 0) {
			randomLongNumber();
		}
		return randSeed;
	}

	public void setItemPath(String ItemPath) {
		itemPath = ItemPath;
		itemPathElems = itemPath.split("/", -1);
		nodeName = itemPathElems[itemPathElems.length - 1];
		parentName = itemPathElems.length > 1 ? itemPathElems[itemPathElems.length - 2] : "";
		level1Name = itemPathElems.length > 1 ? itemPathElems[1] : "";
	}

	public static String setModFlag(String text, String[] card) {
		String[] texts;
		String[] orgTexts;
		String[] textParts;
		String[] textPart;
		int modDate;
		try {
			if (text.startsWith("LW") || text.startsWith("DC") || text.startsWith("VX")) {
				if (text.indexOf("MOD") >= 0) {
					texts = text.split("<EnG>", -1);
					orgTexts = texts[0].split("<OrG>", -1);
					textParts = orgTexts[0].split(",", -1);
					for (int i = 0; i < textParts.length; i++) {
						if (textParts[i].startsWith("MOD")) {
							textPart = textParts[i].split("-", -1);
							modDate = Integer.parseInt(textPart[0].substring(3));
							if (modDate == 0) {
								modDate = CardDatabase.getTodayAsDay();
							}
							textParts[i] = "MOD" + modDate + "-c";
							break;
						}
					}
					text = Tools.concatStrings(textParts, ",");
					if (orgTexts.length > 1) {
						text += "<OrG>" + orgTexts[1];
					} else {
						if ((card != null) && (card[0] != null) && (card[1] != null) && (card[2] != null)) {
							text += "<OrG>" + Tools.concatStrings(card, "\t");
						}
					}
					if (texts.length > 1) {
						text += "<EnG>" + texts[1];
					}
				} else {
					text += "," + "MOD" + CardDatabase.getTodayAsDay() + "-c";
					text += "<OrG>" + Tools.concatStrings(card, "\t");
				}
			}
		} catch (NumberFormatException e) {
			Tools.handleException(e);
		}
		return text;
	}

	public int getAnswerMode(CardNode parent) {
		return answerMode >= 0 ? answerMode : parent.getAnswerMode();
	}

	public boolean isAnswerModeInherited() {
		return (answerMode < 0);
	}

	public int getLearningLevel(CardNode parent) {
		return (learningLevel >= 0) ? learningLevel : Integer.highestOneBit(parent.getLearningLevel());
	}

	public boolean isLearningLevelInherited() {
		return (learningLevel < 0);
	}

	public static int getLearningLevelIdx(int learningLevel) {
		int learningLevelIdx;
		for (int i = 0, lvl = 1; i < Constants.LEARNING_LEVEL_BITS; lvl <<= 1, i++) {
			if ((learningLevel & lvl) != 0) {
				// match at lowest set bit
				learningLevelIdx = i + 1;
				return learningLevelIdx;
			}
		}
		return 0;

	}

	public boolean getCardFlag(int givenFlag) {
		int flagBit = 1 << givenFlag;
		return ((cardFlags & flagBit) > 0);
	}

	public void setCardFlag(int givenFlag, boolean flagState) {
		int flagBit = 1 << givenFlag;
		cardFlags = flagState ? cardFlags | flagBit : cardFlags & ~flagBit;
	}

	public boolean inCramMode() {
		return ((isInStudy & 0x200) != 0);
	}

	public boolean isCrammable() {
		return ((isInStudy == 0)
				&& ((dayNextReview > CardDatabase.getTodayAsDay()) || (dayNextReview == -1)) && (dayCommitted >= -1));
	}

	public boolean isActivated() {
		return (dayCommitted >= -1);
	}

	public boolean isDue() {
		return ((dayNextReview <= CardDatabase.getTodayAsDay()) && (dayCommitted >= -1));
	}

	public void setCramMode(boolean cramMode) {
		if (cramMode != inCramMode()) {
			isInStudy = cramMode && isCrammable() ? CardNode.constIsInStudy() + 512 : 0;
			rewriteCard(mDatabase.getWritableDatabase(), 2);
		}
	}

	public boolean isSuspended() {
		return (dayCommitted < -1);
	}

	public void setSuspended(boolean isSuspended) {
		if (isSuspended != isSuspended()) {
			dayCommitted = -3 - dayCommitted;
			dayNextReview = -3 - dayNextReview;
			rewriteCard(mDatabase.getWritableDatabase(), 2);
		}
	}

	private class WebLinkDownloadTask extends AsyncTask<String, Integer, Long> {
		private boolean mSearchOk = false;

		@Override
		protected void onPreExecute() {

		}

		public void start(String URL) {
			String[] URLs = new String[] { URL };
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLs);
		}

		@Override
		protected Long doInBackground(String... params) {
			int result;
			String item;
			String currLink;
			String currDestin;
			String newSrc;

			boolean isImage;
			boolean isVideo;

			int start, i;
			int end;
			while (true) {
				synchronized (mLinksToLoad) {
					item = mLinksToLoad.get(0);
				}
				String[] itemSplit = item.split("\t", -1);
				currLink = itemSplit[0];
				currDestin = itemSplit[1];
				if (currLink.startsWith("http://memorion/")) {
					currLink = "https://www.downloads.example/media/LA/" + currLink.substring(16);
				}
				isImage = false;
				for (i = 0; i < Constants.NUM_IMAGE_TYPES; i++) {
					isImage |= currDestin.endsWith(Constants.MMF_ENDINGS[i]);
				}
				isVideo = false;
				i = Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES;
				for (; i < Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES; i++) {
					isVideo |= currDestin.endsWith(Constants.MMF_ENDINGS[i]);
				}
				result = -2; // SD card not writable or download failed
				if (FileIo.getSdState(false)) {
					// a failed download (-1) is retried once with the other protocol
					boolean infLoopPrevent = false;
					do {
						try {
							result = FileIo.downloadFileFromUrl(currLink, currDestin, 5, isImage, false);
							if (result == -1) {
								if (currLink.startsWith("https")) {
									currLink = "http" + currLink.substring(5);
								} else {
									currLink = "https" + currLink.substring(4);
								}
							}
						} catch (IOException e) {
							result = -2;
							break;
						}
						if (result != -1) {
							break;
						}
						infLoopPrevent = !infLoopPrevent;
					} while (infLoopPrevent);
				}
				if (Tools.findInStrings(mCardRandomList.split("\n", -1), itemSplit[2]) >= 0) {
					start = mLastFormattedText.indexOf("file:///android_asset/Icons/loading.gif");
					end = start + 39;
					if (start > 0) {
						newSrc = "file:///android_asset/Icons/EmptyLine.png";
						if (result == 0) {
							if (isImage) {
								BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
								sizeOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(currDestin, sizeOptions);
								// the decoded bitmap is null because of
								// inJustDecodeBounds=true but out* variables have
								// been set.
								int origWidth = sizeOptions.outWidth;
								int origHeight = sizeOptions.outHeight;
								int scaledWidth;
								int scaledHeight;
								int limitedScaling;

								if ((origWidth > 1100) || (origHeight > 1100)) {

									if (currDestin.matches(".*\\.(png|jpg|jpeg|webp)$")) { // only scale raster images
										limitedScaling = Math.min(1000000 / origWidth, 1000000 / origHeight);

										scaledWidth = origWidth * limitedScaling / 1000;
										scaledHeight = limitedScaling * origHeight / 1000;
										Bitmap scaled_down = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(currDestin), scaledWidth,
												scaledHeight, false);
										// Scale down the image.
										FileOutputStream out;
										try {
											out = new FileOutputStream(currDestin);
											scaled_down.compress(
													Tools.getExt(currDestin).equals("png") ? Bitmap.CompressFormat.PNG : Tools.getExt(
															currDestin).equals("webp") ? Bitmap.CompressFormat.WEBP
															: Bitmap.CompressFormat.JPEG, 80, out);
											out.close();
										} catch (IOException e) {
											Tools.handleException(e);
										}
									}
								}
								newSrc = "file://" + currDestin;
							} else {
								if (isVideo) {
									newSrc = "file://" + currDestin;
								} else {
									// replace the whole image tag by a play button
									end = mLastFormattedText.indexOf("/>", start) + 2;
									start = mLastFormattedText.lastIndexOf("<img src=\"", start);
									int soundButtonNumber;
									soundButtonNumber = sClickableLinks.size();
									newSrc = "<a id=\"soundButton" + soundButtonNumber + "\" ontouchstart=\"window.demo.onTouchStart()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + soundButtonNumber + "()\">";
									newSrc += "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"12%\"/></a>";
									sClickableLinks.add(currLink);

								}
							}

						} else if (Settings.isExpertMode) {
							switch (result) {
							case -2:
								newSrc = "file:///android_asset/Icons/CannotWriteToSdCard.png";
								break;
							case -3:
								newSrc = "file:///android_asset/Icons/InvalidImageFormat.png";
								break;
							case -4:
								newSrc = "file:///android_asset/Icons/ReturnsHTML.png";
								break;
							default:
								break;
							}
						}

						try {
							mLastFormattedText = mLastFormattedText.substring(0, start) + newSrc
									+ mLastFormattedText.substring(end);
						} catch (Exception e) {
							Tools.logProg("loadedOK: " + result);
							Tools.logProg("mLastFormattedText: " + mLastFormattedText);
							Tools.logProg("start: " + start);
							Tools.logProg("end: " + end);
							Tools.handleException(e);
						}
					}
					publishProgress(0);
				}
				synchronized (mLinksToLoad) {
					mLinksToLoad.remove(0);
					mLinksToLoad.trimToSize();
					if (mLinksToLoad.isEmpty()) {
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			String url;
			if ((mWebView != null) && (!mLastFormattedText.equals(""))) {
				url = mWebView.getUrl();
				mWebView.loadDataWithBaseURL(url, mLastFormattedText, "text/html", "UTF-8", null);
			}
		}

		@Override
		protected void onPostExecute(Long aLong) {

		}
	}

}
