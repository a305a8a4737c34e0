package com.SeldeVo.MemorionV2;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

//---------------------------------------------------------------------
// Class representing a single card
//---------------------------------------------------------------------

public class Card {
    /**
     * The constructor always allocates exactly 8 entries, and every loop over fields in this class
     * assumes that length.
     */
    public String[] fields;
    public String nodeName;
    public String parentName;
    public String level1Name;
    public String itemPath = "UnknownPath";
    /**
     * The whole day from getTodayAsDay is added to the value of getTime, so this value is a
     * double, while the other day fields are ints.
     */
    public double dayCreated = CardDatabase.getTodayAsDay() + CardDatabase.getTime();
    public int dayCommitted = -1;
    public double dayChanged = -1;
    public int dayLastReview = -1;
    public int dayNextReview = -1;
    public int currInt = -1; // current Interval
    public int prevInt = -1; // previous Interval
    public int currDiff = -1;
    public int prevDiff = -1;
    public int recalls = 0;
    public int lapses = 0;
    public String answerHist = "";
    /**
     * Math.random() is in [0, 1), so after scaling by 2^28 and rounding the value lies in
     * 0..268435456 inclusive; for example 0.5 gives 134217728. Every new card draws its own
     * values, and clone copies them.
     */
    public long randomList = Math.round(Math.random() * 268435456);
    public long randomStudy = Math.round(Math.random() * 268435456);
    public int isInStudy = 0;
    public long familyId = 0;
    public int selected = 0;
    public int isNode = 0;
    public int lastGrade = -1;
    public long uniqueId = genRandomId("");
    public int dayMatured = 0;
    public int dayEstablished = 0;
    public String updateInfo = "";
    public int gameScore = 0;
    public int answerMode = -1;
    public int learningLevel = -1;
    public String linkIds = "";
    public int cardFlags = 0;
    public String tags = "";
    public String[] itemPathElems = new String[0];

    public static final String EMPHASIS_STYLE_2 = "<big><b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b></big>";
    public static final String EMPHASIS_STYLE_3 = "<mark>\u00b0\u00b0</mark>";
    public static final String EMPHASIS_STYLE_4 = "<em>\u00b0\u00b0</em>";
    public static final String EMPHASIS_STYLE_DEFAULT = "<b><i><font color=\"#6060e0\">\u00b0\u00b0</font></i></b>";
    static final String LL_INHERITED_W_ICON = "[[R.ic_button_ll_0i]] Level inherited";
    static final String LL_NOT_SET = "Level not set";
    static final String LL_NOT_SET_W_ICON = "[[R.ic_button_ll_0]] Level not set";
    static final String NO_READ = "[NoRead]";
    private static final int MAX_PEER_GROUP_SIZE = 999;
    public static final int CARD_VERSION = 17;
    static final String RANDOM_LIST_POSSIBLE_MARKER = "\u2684 ";
    private static final String TAG = "Card";

    public static String sCloze1st = "";
    public static String sCloze2nd = "";
    public static String sClozeHint = "";
    public static Boolean sHasCloze;
    public static Boolean sHideSpeakButtonOnPage3;
    static HashMap<Integer, String> sLinkedFamilyCardsMap;
    public static String[] sMultipleChoiceAnswers;
    static HashMap<String, Integer> sStacksWithFamilyCardsMap;
    public static int sToggle1stReview;
    public static int sToggle2ndReview;
    public static Boolean sClozeMoreContext = false;
    public static Boolean sClozeShowAll = false;
    public static Boolean sClozeFlipBack = false;
    public static boolean sAnchorInserted = false;
    public static int sClozeLabelOffset = 0;
    public static Pattern PATTERN_CLOZE_INDEX = Pattern.compile("c(?:\\d{1,3}|i)");
    public static Pattern PATTERN_CLOZE_FIELDS_FIND = Pattern.compile("(?s)^(c(?:\\d{1,3}|i))\t.*\\[c\\d{1,3}::.*\\].*");
    public static Pattern PATTERN_CLOZE_FIND = Pattern.compile("\\[c\\d{1,3}::.*\\]");
    public static Pattern PATTERN_CLOZE_CONFIG = Pattern.compile("(?:<small>)?\\[Settings:: ?([pm0-9]?(?:[,|] ?[0-9a]?){0,5}(?:[,|] ?[tf]?){0,7})\\](?:</small>)?");
    public static Pattern PATTERN_CLOZE_CONFIG_V1 = Pattern.compile("(?:<small>)?\\[Settings::([pm0-9](?:, ?[0-6a]?){3}(?:[,|] ?[tf]?){7})\\](?:</small>)?");
    public static Pattern PATTERN_MULTIPLE_CLOZE = Pattern.compile("(?s)\\].*\\[c\\d{1,3}::");
    public static char CLOZE_SEPA = '\n';
    static final Pattern HAS_NUMBERED_LIST_PATTERN = Pattern.compile("(?m)(?:^|<small> )([1aAiI]\\. )[^\\n]*?\\n(\\1[^\\n]*(\\n|$))+");
    public static final Pattern CLOZE_PATTERN = Pattern.compile("\\[(c\\d{1,3})::([^\\]]+)\\]");
    /**
     * For "[c1::answer::hint]", group 1 is "c1", group 2 is "answer" and group 3 is "hint". The
     * lazy group 2 makes the first "::" after the answer start the hint, and the hint group is
     * optional.
     */
    public static final Pattern CLOZE_PATTERN_W_HINTS = Pattern.compile("\\[(c\\d{1,3})::([^\\]]+?)(?:::([^\\]]+))?\\]");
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
    static final Pattern SPECIAL_FORMATS_PATTERN = Pattern.compile("(?s)<(?:(?:fs:(\\d{2,3})%>(.*?)<\\/fs>)|(?:([fm]c):#([0-9a-f]{6})>(.*?)<\\/\\3>))");
    static final Pattern ALL_FORMATS_PATTERN = Pattern.compile("(?s)<(?:(?:fs:(\\d{2,3})%>(.*?)<\\/fs>)|(?:([fm]c):#([0-9a-f]{6})>(.*?)<\\/\\3>)|(?:([bisu])>(.*?)<\\/\\6>)|(?:(big|small|sub|sup)>(.*?)<\\/\\8>))");
    static final Pattern TABLE_REGEX = Pattern.compile("(?:^|ol>|ul>|table>)##(?:\\[([HLGSFClcr1-9]+)\\])?(.*?\\n(?:.*?\\|.*?\\n)+)", Pattern.MULTILINE);
    public static ArrayList<String> sClickableLinks = new ArrayList<>(20);
    /**
     * For " w50%", group 1 is "w" and group 2 is "50". The leading space is required.
     */
    private static Pattern mImageResizePattern = Pattern.compile(" (w|r)(\\d{1,3})%");
    private static ArrayList<Integer> GENDER_COLORS = MemoColorPicker.HSVColors(MemoColorPicker.CM_GENDER);
    public static long randSeed = initRandom();

    /**
     * These initializers read the static values at the moment of construction, so a card created
     * before they are set keeps null.
     */
    private CardDatabase mDatabase = _ItemListPage.sDatabase;
    private CardTopNode mTopNode = _ItemListPage.sTopNode;
    private ArrayList<String> mLinksToLoad = new ArrayList<>();
    private WebView mWebView;

    private String name;
    public String mLastFormattedText = "";

    private String mCardRandomList = "";

    public int cardIdx = -1;

    final String ASSET_LOADING = "file:///android_asset/Icons/loading.gif";
    final String ASSET_WEBLINK_NOT_FOUND = "file:///android_asset/Icons/WeblinkNotFound.png";
    final String ASSET_CANNOT_WRITE_TO_SD_CARD = "file:///android_asset/Icons/CannotWriteToSdCard.png";
    final String ASSET_NO_DATA_CONNECTION = "file:///android_asset/Icons/NoDataConnection.png";
    final String ASSET_FILE_NOT_ON_SD_CARD = "file:///android_asset/Icons/FileNotOnSdCard.png";
    final String ASSET_INVALID_IMAGE_FORMAT = "file:///android_asset/Icons/InvalidImageFormat.png";
    final String ASSET_RETURNS_HTML = "file:///android_asset/Icons/ReturnsHTML.png";
    final String ASSET_EMPTY_LINE = "file:///android_asset/Icons/EmptyLine.png";

    private Pattern PATTERN_CLOZE_IDX_ISO = Pattern.compile("\\bc(?:\\d{1,3}|i)\\b");
    final String VIDEO_MP4 = "\n<div style=\"text-align:center\"><video id=\"videoNNN\" width=\"320\" controls autostart><source src=\"LINK\" type=\"video/mp4\">\n    Your browser does not support HTML5 video.\n  </video>\n</div>\u00b0\u00b0\u00b0\n<script> \ndocument.getElementById(\"videoNNN\").poster = \"file:///android_asset/Icons/invisible_pixel.png\";\n</script>\n\n<p>&#160;</p><p>&#160;</p><p>&#160;</p>\u00b0\u00b0\u00b0\ndocument.getElementsByTagName(\"videoNNN\").play();\n";
    private final String STYLE_LI_FORMAT = "<style>\nli {\n  margin: 0.5em 0;\n}\n</style>";
    final Pattern READ_TEXT_PATTERN = Pattern.compile("(?s)\\[((?:Add)?Read)([123])?:\"(.+?)\"\\]");
    final Pattern READ_TEXT_PATTERN_W_IDX = Pattern.compile("(?s)\\[(AddRead)([123]):\"(.+?)\"\\]");
    final Pattern HTML_TAG_PATTERN = Pattern.compile("<\\/?.+?>");
    final Pattern FIELD_MARKER_PATTERN = Pattern.compile("(?s)\\[Field([1-8])\\]");
    final Pattern ILLEGAL_FILENAME_CHAR_PATTERN = Pattern.compile("[<>:\"\\/\\\\|?*]");
    final Pattern AI_FONT_SIZE_PATTERN = Pattern.compile("-fs:(\\d{2})");
    final Pattern AI_BOUNDARY_PATTERN = Pattern.compile("-bd:(-?\\d{1,3}), ?(-?\\d{1,3}), ?(-?\\d{1,3}), ?(-?\\d{1,3})");
    final Pattern PINYIN_SYLLABLE_W_NUM_PATTERN = Pattern.compile("((?:\\p{L}|[\u25cc\u25cc\u031a\u032f\u25cc\u02b0])+?)([1-5])");
    final Pattern TABLE_POSSIBLE_REGEX = Pattern.compile("##");
    public AnnotateImage mAnnotateImage = null;
    int mTempImageIndex = 0;
    String INSERT_BEFORE_CLOZE_BUTTONS = "<br><br><span class=\"center\">";
    private AudioManager mAudioManager = null;
    public String autoplayText = "";

    /**
     * Only the private name is taken from the argument, and the public nodeName stays null. fields
     * has to exist before eraseFields runs on it.
     */
    public Card(String nodeName) {
        this.name = nodeName;
        fields = new String[8];
        eraseFields();
    }

    @Override // keep name, selected and mDatabase the same here!!!
    public Card clone() {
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
        // Every field of both cards must be non-null, or equals throws. The plain & evaluates
        // every comparison with no early exit. Only text, schedule and study state are compared,
        // so tags, flags, learning level and dayChanged do not affect the result.
        boolean returnValue = true;
        for (int i = 0; i < 8; i++)
            returnValue &= fields[i].equals(c.fields[i]);
        // dayCreated is compared as an exact double.
        returnValue &= (c.dayCreated == dayCreated) & (c.dayCommitted == dayCommitted)
                & (c.dayLastReview == dayLastReview) & (c.dayNextReview == dayNextReview)
                & (c.currInt == currInt) & (c.prevInt == prevInt) & (c.currDiff == currDiff) & (c.prevDiff == prevDiff)
                & (c.recalls == recalls) & (c.lapses == lapses) & (c.answerHist.equals(answerHist))
                & (c.isInStudy == isInStudy);
        return returnValue;
    }

    // ---------------------------------------------------------------------

    public void readObjectsFromPrefs(SharedPreferences prefs, String name) {
        // The key is built from this card's name and the second argument is only the fallback
        // value returned when the key is missing.
        String savedString = prefs.getString(this.name + "_" + this.name, name);
        // The three-character delimiter has to be identical to the one used in saveObjectsToPrefs.
        String delimiter = "\n\t\r";
        analyseSavedString(savedString, delimiter);
    }

    // ---------------------------------------------------------------------

    public void saveObjectsToPrefs(SharedPreferences.Editor prefEdit, String name) {
        String delimiter = "\n\t\r";
        String saveString = generateSaveString(delimiter);
        // The key repeats the argument, so a name "A" is stored under "A_A".
        prefEdit.putString(name + "_" + name, saveString);
    }

    // ---------------------------------------------------------------------

    public String generateSaveString(String delimiter) {
        StringBuilder stringBuilder = new StringBuilder(name);
        stringBuilder.append(delimiter);
        stringBuilder.append(Integer.toString(CARD_VERSION));
        stringBuilder.append(delimiter);
        // A double is written in Java's Double form, so the default -1 becomes "-1.0". The same
        // applies to dayCreated.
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
        // updateInfo may contain tabs and newlines, both of which are part of the delimiter, so
        // they are replaced with text tokens before writing.
        stringBuilder.append(updateInfo.replace("\t", "<OrGs>").replace("\n", "<OrGnl>"));
        stringBuilder.append(delimiter);
        // Ids are written with a text prefix, for example uniqueId 42 becomes "id42". familyId is
        // written the same way.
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
        // level1Name, nodeName and parentName have no initial value, and a null String is appended
        // as the text "null".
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
        // The field count is written before the fields themselves, and it is always 8.
        stringBuilder.append(8);
        for (int i = 0; i < 8; i++)
        {
            stringBuilder.append(delimiter);
            // Tabs inside a field become spaces so a field cannot contain the delimiter sequence.
            // Newlines are kept.
            stringBuilder.append(fields[i].replace('\t', ' '));
        }
        return stringBuilder.toString();
    }

    // ---------------------------------------------------------------------

    public String generateHeaderString(String delimiter) {
        // Each label here names the column at the same position in generateSaveString. The two
        // methods must stay aligned.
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
        // This column holds dayCommitted.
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

}
