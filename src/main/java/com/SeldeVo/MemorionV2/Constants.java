package com.SeldeVo.MemorionV2;

import android.os.Build;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared tables, column lists, indexes and patterns.
 */
public final class Constants {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Database tables
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Columns of FlashCards and NodeTable after _id, in the order Card.readCard reads them.
	 */
	public static final String[] CARD_COLUMNS = {
			"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8",
			"Node", "Parent", "Level1", "ItemPath",
			"DayCreated", "DayCommmited", "DayLastReview", "DayNextReview", "CurrInt", "PrevInt",
			"CurrDiff", "PrevDiff", "Recalls", "Lapses", "AnswerHist",
			"RandomList", "RandomDrill", "InDrill",
			"PeerId", "Selected", "IsNode", "LastGrade", "UniqueId", "DayMatured", "DaySolid",
			"UpdateInfo", "GameScore", "AnswerMode", "LearningLevel", "BondId", "CardFlags",
			"DayChanged", "Tags"};
	public static final String[] CARD_COL_TYPES = {
			"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
			"TEXT", "TEXT", "TEXT", "TEXT",
			"REAL", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER",
			"INTEGER", "INTEGER", "INTEGER", "INTEGER", "TEXT",
			"INTEGER", "INTEGER", "INTEGER",
			"INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER",
			"TEXT", "INTEGER", "INTEGER", "INTEGER", "TEXT", "INTEGER",
			"REAL", "TEXT"};
	/**
	 * The row id followed by CARD_COLUMNS.
	 */
	public static final String[] CARD_COLUMNS_WITH_IDX = {
			"_id",
			"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8",
			"Node", "Parent", "Level1", "ItemPath",
			"DayCreated", "DayCommmited", "DayLastReview", "DayNextReview", "CurrInt", "PrevInt",
			"CurrDiff", "PrevDiff", "Recalls", "Lapses", "AnswerHist",
			"RandomList", "RandomDrill", "InDrill",
			"PeerId", "Selected", "IsNode", "LastGrade", "UniqueId", "DayMatured", "DaySolid",
			"UpdateInfo", "GameScore", "AnswerMode", "LearningLevel", "BondId", "CardFlags",
			"DayChanged", "Tags"};
	public static final String[] ALL_FIELDS = {
			"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8"};

	public static final String[] THEME_AND_MAPPING_COLUMNS = {"Name", "Definition"};
	public static final String[] THEME_AND_MAPPING_COL_TYPES = {"TEXT", "TEXT"};
	public static final String[] PREFS_COLUMNS = {"Preferences"};
	public static final String[] PREFS_COL_TYPES = {"TEXT"};
	public static final String[] TRACKING_COLUMNS = {"Day", "Data", "Text"};
	public static final String[] TRACKING_COL_TYPES = {"INTEGER", "BLOB", "TEXT"};
	/**
	 * In the order CardLink.readLink reads them.
	 */
	public static final String[] LINK_COLUMNS = {"Id", "Mode", "Type", "BondedTo"};
	public static final String[] LINK_COL_TYPES = {"INTEGER", "TEXT", "TEXT", "TEXT"};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Fields, markers and mappings
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static final String[] DEFAULT_FIELD_NAMES = {
			"Question", "Answer", "Info1", "Info2", "Info3", "Info4", "Info5", "Info6"};
	public static final String[] EMPTY_FIELDS = {"", "", "", "", "", "", "", ""};
	public static final String[] ALL_FIELD_MARKERS = {
			"[Field1]", "[Field2]", "[Field3]", "[Field4]", "[Field5]", "[Field6]", "[Field7]", "[Field8]"};
	/**
	 * Field markers of the five multiple choice answers, 8 per answer.
	 */
	public static final String[] ALL_MC_FIELD_MARKERS = new String[40];
	public static final String[] FIELD_NAME_MARKERS = {
			"[FieldName1]", "[FieldName2]", "[FieldName3]", "[FieldName4]",
			"[FieldName5]", "[FieldName6]", "[FieldName7]", "[FieldName8]"};
	/**
	 * Audio map and display map entries 0 to 7 are fields; 8 means none.
	 */
	public static final int[] DEFAULT_AUDIO_MAP = {8, 8, 8};
	public static final int[] DEFAULT_DISPLAY_MAP = {6, 8, 8};

	/**
	 * The placeholders of a theme, in the order of the mapping parts they are replaced with.
	 */
	public static final int NUM_MAPPING_PLACEHOLDERS = 10;
	public static final String[] MAPPING_PLACEHOLDERS = {
			"{{H1}}", "{{H2}}", "{{Q}}", "{{A}}", "{{F1}}", "{{F2}}", "{{F3}}", "{{F4}}", "{{QE}}", "{{AE}}"};
	public static final String[] MAPPING_PLACEHOLDERS_BARE = {
			"H1", "H2", "Q", "A", "F1", "F2", "F3", "F4", "QE", "AE"};
	public static final String[] MAPPING_PLACEHOLDERS_RICH = {
			"Header 1", "Header 2", "Question", "Answer", "Footer 1", "Footer 2", "Footer 3", "Footer 4",
			"Question Extra", "Answer Extra"};
	/**
	 * Labels of the mapping parts (the placeholders and the direction) in exported mapping files.
	 */
	public static final String[] MAPPING_FIELDS = {
			"Header1", "Header2", "Question", "Answer", "Footer1", "Footer2", "Footer3", "Footer4",
			"QuestionExtra", "AnswerExtra", "Direction"};

	public static final String[] DEFAULT_MAPPING_NAMES = {
			"Basic 1\u00bb2", "Basic 2\u00bb1", "Basic 3\u00bb1",
			"Extended 1,3\u00bb2", "Extended 2,3\u00bb1", "Extended 3,2\u00bb1",
			"Language 1\u00bb3+2", "Language 3+2\u00bb1",
			"Language 1\u00bb2,3", "Language 2\u00bb1,3", "Language 3\u00bb1,2",
			"Verb 1\u00bb7+2", "Verb 7+2\u00bb1", "Verb Table", "Verb 4\u00bb1,2", "Verb 1,2\u00bb4"};
	/**
	 * The parts of each default mapping, in the order of DEFAULT_MAPPING_NAMES.
	 */
	public static final String[][] DEFAULT_MAPPING_FIELDS;

	static {
		String tags = "[#Tags]<br><br><i>Tags: [Tags]</i>[/Tags]";
		DEFAULT_MAPPING_FIELDS = new String[][] {
			{"[Stack]", "[ParentStack]", "[Field1]", "[Field2]", "[Field3]", "[Field4]", "[Field5]",
					"[Field6]<br>[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1\u00bb2"},
			{"[Stack]", "[ParentStack]", "[Field2]", "[Field1]", "[Field3]", "[Field4]", "[Field5]",
					"[Field6]<br>[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "2\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field3]", "[Field1]", "[Field2]", "[Field4]", "[Field5]",
					"[Field6]<br>[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "3\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field1]<br>[Field3]", "[Field2]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1,3\u00bb2"},
			{"[Stack]", "[ParentStack]", "[Field2]<br>[Field3]", "[Field1]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "2,3\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field3]<br>[Field2]", "[Field1]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "3,2\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field1]", "[Field3] [Field2]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1\u00bb3+2"},
			{"[Stack]", "[ParentStack]", "[Field3] [Field2]", "[Field1]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "3+2\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field1]", "[Field2]<br>[Field3]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1\u00bb2,3"},
			{"[Stack]", "[ParentStack]", "[Field2]", "[Field1]<br>[Field3]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "2\u00bb1,3"},
			{"[Stack]", "[ParentStack]", "[Field3]", "[Field1]<br>[Field2]", "[Field4]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "3\u00bb1,2"},
			{"[Stack]", "[ParentStack]", "[Field1]", "[Field7] [Field2]", "[Field6]", "[Field3]", "[Field4]",
					"[Field5]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1\u00bb7+2"},
			{"[Stack]", "[ParentStack]", "[Field7] [Field2]<br>[Field6]", "[Field1]", "[Field3]", "[Field4]", "[Field5]",
					"[Field8]" + tags, "[Hint]", "[Extras]", "7+2\u00bb1"},
			{"[Stack]", "[ParentStack]", "[Field2]", "[Field4]", "[Field3]", "[Field1]", "[Field5]",
					"[Field6]<br>[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "2\u00bb4"},
			{"[Stack]", "[ParentStack]", "[Field4]", "[Field1]<br>[Field2]", "[Field3]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "4\u00bb1,2"},
			{"[Stack]", "[ParentStack]", "[Field1]<br>[Field2]", "[Field4]", "[Field3]", "[Field5]", "[Field6]",
					"[Field7]<br>[Field8]" + tags, "[Hint]", "[Extras]", "1,2\u00bb4"}};
	}

	public static final String[] DEFAULT_THEME_NAMES = {"DefaultTheme"};
	public static final String[] DEFAULT_THEME_ASSETS = {"Themes/DefaultTheme.thm"};

	/**
	 * Stack features by wizard mode: basic, extended, language, language with article, language
	 * with third language, cloze, verb.
	 */
	public static final String[] STACK_TYPE_FEATURES = {"", "E", "L", "LAT", "L3T", "C", "LTV"};
	/**
	 * In the feature order E L A 3 T C V.
	 */
	public static final String[] FEATURE_NAMES = {
			"Has extra questions", "Is a language stack", "Has articles", "Has a 3rd language",
			"Has word types", "Has cloze texts", "Has verbs"};
	public static final String[] FEATURE_SHORT = {
			"Extra Questions", "Language", "Article", "3rd Language", "Word Type", "Cloze", "Verb"};

	/**
	 * A card line ("* " in front of the first answer) marks intrinsic decoys.
	 */
	public static final int MARKER_INTRINSIC_DECOY_LENGTH = 2;
	/**
	 * Learning level bits 1 to 512: 1, 1.1, 1.2, 2, 2.1, 2.2, 3, 3.1, 3.2, expert.
	 */
	public static final int LEARNING_LEVEL_BITS = 10;
	/**
	 * Indexed by Card.getLearningLevelIdx: 0 for none, then one entry per learning level bit.
	 */
	public static final int[] LEARNING_LEVEL_SMALL_IDS = {
			R.drawable.ic_level_0_small, R.drawable.ic_level_1_small, R.drawable.ic_level_11_small,
			R.drawable.ic_level_12_small, R.drawable.ic_level_2_small, R.drawable.ic_level_21_small,
			R.drawable.ic_level_22_small, R.drawable.ic_level_3_small, R.drawable.ic_level_31_small,
			R.drawable.ic_level_32_small, R.drawable.ic_level_ex_small};
	public static final int[] LEARNING_LEVEL_IDS = LEARNING_LEVEL_SMALL_IDS;
	public static final int[] LEARNING_LEVEL_INHERITED_IDS = LEARNING_LEVEL_SMALL_IDS;
	public static final int[] LEARNING_LEVEL_INHERITED_SMALL_IDS = LEARNING_LEVEL_SMALL_IDS;
	/**
	 * Bits 1.1, 1.2, 2.1, 2.2, 3.1, 3.2 and expert are the levels A1 to C2 and expert.
	 */
	public static final int[] LEARNING_LEVEL_IDS_LANGUAGE = {
			R.drawable.ic_level_0_small, R.drawable.ic_level_1_small, R.drawable.ic_button_ll_a1,
			R.drawable.ic_button_ll_a2, R.drawable.ic_level_2_small, R.drawable.ic_button_ll_b1,
			R.drawable.ic_button_ll_b2, R.drawable.ic_level_3_small, R.drawable.ic_button_ll_c1,
			R.drawable.ic_button_ll_c2, R.drawable.ic_button_ll_ex};

	/**
	 * Answer history letters; a grade is the index of its letter.
	 */
	public static final String[] RATING_LABELS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"};
	/**
	 * Seconds added to a delayed repeat, by the delay duration setting.
	 */
	public static final int[] DELAY_FOR_REPEAT = {0, 60, 180, 300, 600, 900, 1800, 3600};

	/**
	 * Regex replacements for "aAeEiIoOuUcCnNyYdD" when accents are ignored.
	 */
	public static final String[] ACCENT_REPLACEMENTS = {
			"[a\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0101\u0103\u0105]",
			"[A\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u0100\u0102\u0104]",
			"[e\u00e8\u00e9\u00ea\u00eb\u0113\u0117\u0119\u011b]",
			"[E\u00c8\u00c9\u00ca\u00cb\u0112\u0116\u0118\u011a]",
			"[i\u00ec\u00ed\u00ee\u00ef\u012b\u012f\u0131]",
			"[I\u00cc\u00cd\u00ce\u00cf\u012a\u012e\u0130]",
			"[o\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u014d\u0151]",
			"[O\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u014c\u0150]",
			"[u\u00f9\u00fa\u00fb\u00fc\u016b\u016f\u0171\u0173]",
			"[U\u00d9\u00da\u00db\u00dc\u016a\u016e\u0170\u0172]",
			"[c\u00e7\u0107\u010d]",
			"[C\u00c7\u0106\u010c]",
			"[n\u00f1\u0144\u0148]",
			"[N\u00d1\u0143\u0147]",
			"[y\u00fd\u00ff]",
			"[Y\u00dd\u0178]",
			"[d\u010f\u0111]",
			"[D\u010e\u0110]"};

	/**
	 * Personal pronoun labels of verb forms and the images Pronouns/<name>_Bar.png shown for them.
	 */
	public static final String[] PP_ELEMS = {"1. Sg.", "2. Sg.", "3. Sg.", "1. Pl.", "2. Pl.", "3. Pl."};
	public static final String[] PP_IRS = {"1Sg", "2Sg", "3Sg", "1Pl", "2Pl", "3Pl"};

	/**
	 * Language pairs of the LEO dictionary and their page names.
	 */
	public static final String[] LEO_LANGUAGE_PAIRS = {
			"ende", "frde", "esde", "itde", "zhde", "rude", "ptde", "plde"};
	public static final String[] LEO_LANGUAGE_PAIRS_CONV = {
			"englisch-deutsch", "franz\u00f6sisch-deutsch", "spanisch-deutsch", "italienisch-deutsch",
			"chinesisch-deutsch", "russisch-deutsch", "portugiesisch-deutsch", "polnisch-deutsch"};

	/**
	 * Copy of the cards that the multi direction wizard imports into each further stack.
	 */
	public static final String WIZARD_FILENAME = "WizardCopy.mtab";

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Files
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Extensions by file type, several separated by "-"; "*" accepts any file.
	 */
	public static final String[] FILETYPE_EXTENSIONS = {
			"*",                                    //  0 any file
			"mem",                                  //  1 Memorion
			"txt",                                  //  2 text
			"csv",                                  //  3 comma separated
			"apkg",                                 //  4 Anki
			"db",                                   //  5 database
			"xml",                                  //  6 xml
			"html-htm",                             //  7 web page
			"pdf",                                  //  8 pdf
			"jpg-jpeg-png-gif-bmp-webp-svg-tif",    //  9 images
			"mp4-webm",                             // 10 videos
			"zip",                                  // 11 zip
			"tsv",                                  // 12 tab separated
			"xlsx",                                 // 13 Excel
			"mp3-ogg-wav-3gpp",                     // 14 audio
			"pdb",                                  // 15 Palm
			"thm",                                  // 16 theme
			"*",                                    // 17 folder
			"txt-csv-tsv",                          // 18 text formats
			"txt",                                  // 19 text export
			"csv",                                  // 20 comma separated export
			"tsv",                                  // 21 tab separated export
			"map",                                  // 22 mapping
			"mtab",                                 // 23 MemTab
			"txt",                                  // 24 text
			"db",                                   // 25 AnyMemo
			"jpg-jpeg-png-gif-bmp-webp-svg-tif-mp3-ogg-wav-3gpp-mp4-webm", // 26 media
			"docx-xlsx-ods",                        // 27 office documents
			"docx",                                 // 28 Word
			"xlsx",                                 // 29 Excel export
			"ods",                                  // 30 spreadsheet
			"mtbx",                                 // 31 MemTabEx
			"memx",                                 // 32 MemorionEx
			"mem",                                  // 33 Memorion
			"memx-mtbx-mtab",                       // 34 Memorion files
			"json",                                 // 35 json
			"html-htm",                             // 36 html
			"ttf-otf",                              // 37 fonts
			"js",                                   // 38 script
			"css",                                  // 39 style sheet
			"txt",                                  // 40 text
			"log",                                  // 41 log
			"mtbx",                                 // 42 MemTabEx, ascii
			"zip"};                                 // 43 zip
	/**
	 * Media endings: NUM_IMAGE_TYPES images, NUM_SOUND_TYPES sounds, NUM_VIDEO_TYPES videos, then
	 * web documents.
	 */
	public static final String[] MMF_ENDINGS = {
			".bmp", ".png", ".tif", ".jpg", ".jpeg", ".gif", ".webp", ".svg",
			".mp3", ".ogg", ".3gpp", ".wav",
			".mp4", ".webm",
			".html", ".htm", ".pdf"};
	public static final int NUM_IMAGE_TYPES = 8;
	public static final int NUM_SOUND_TYPES = 4;
	public static final int NUM_VIDEO_TYPES = 2;

	public static final String[] ENCODINGS = {"UTF-8", "UTF-16", "ISO-8859-1", "windows-1252", "US-ASCII"};
	public static final String[] COLUMN_BREAK_ENTRIES = {"///", "<br>", "\\n", "//", "None"};
	public static final String[] COLUMN_BREAK_VALUES = {"///", "<br>", "\\n", "//", ""};
	public static final String[] COLUMN_DIVIDER_ENTRIES = {"Tab", "Comma", "Semicolon", "Pipe"};
	public static final String[] COLUMN_DIVIDER_VALUES = {"\t", ",", ";", "|"};
	public static final String[] LINE_DIVIDER_ENTRIES = {"New Line", "Empty Line", "Semicolon"};
	public static final String[] LINE_DIVIDER_VALUES = {"\n", "\n\n", ";"};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Editing
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Opening and closing tag of each edit style, separated by "°°". The parameter of the colour
	 * and size styles is written as the placeholder text that Tools replaces.
	 */
	public static final String[] EDIT_STYLES = {
			"<b>\u00b0\u00b0</b>",
			"<i>\u00b0\u00b0</i>",
			"<big>\u00b0\u00b0</big>",
			"<small>\u00b0\u00b0</small>",
			"<sup>\u00b0\u00b0</sup>",
			"<sub>\u00b0\u00b0</sub>",
			"<u>\u00b0\u00b0</u>",
			"<s>\u00b0\u00b0</s>",
			"<mark>\u00b0\u00b0</mark>",
			"<font color=\"#([0-9a-fA-F]{3,8})\">\u00b0\u00b0</font>",
			"<span style=font-size:\\d{3}%>\u00b0\u00b0</span>",
			"<span style=font-size:\\d{2}%>\u00b0\u00b0</span>",
			"<span style=\"background-color:#([0-9a-fA-F]{3,8})\">\u00b0\u00b0</span>",
			"<fs:\\d{3}%>\u00b0\u00b0</fs>",
			"<fs:\\d{2}%>\u00b0\u00b0</fs>",
			"<fc:#([0-9a-fA-F]{3,8})>\u00b0\u00b0</fc>",
			"<mc:#([0-9a-fA-F]{3,8})>\u00b0\u00b0</mc>"};
	/**
	 * Style properties offered when a theme style is edited.
	 */
	public static final String[] STYLES = {
			"color:#000000;", "background-color:#ffffff;", "font-size:100%;", "font-weight:bold;",
			"font-style:italic;", "text-decoration:underline;", "text-align:center;", "text-align:left;",
			"font-family:serif;", "font-family:sans-serif;", "margin:0px;", "padding:0px;"};
	public static final String[] TABLE_ENTRIES = {
			"## \u00b0\u00b0 |  | //  |  | ",
			"## \u00b0\u00b0 |  |  | //  |  |  | ",
			"##[H] \u00b0\u00b0 |  | //  |  | //  |  | ",
			"##[C] \u00b0\u00b0 |  | //  |  | ",
			" \u00b0\u00b0 |  | "};
	public static final String[] LIST_ENTRIES = {
			"* \u00b0\u00b0", "1. \u00b0\u00b0", "a. \u00b0\u00b0", "A. \u00b0\u00b0", "i. \u00b0\u00b0", "I. \u00b0\u00b0"};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Colours and themes
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Theme colour names and their colours, with the same index.
	 */
	public static final String[] THEME_COLOR_NAMES = {
			"Dk Gray", "Gray", "Lt Gray",
			"Dk BlueGray", "BlueGray", "Lt BlueGray",
			"Dk Blue", "Blue", "Lt Blue",
			"Dk Teal", "Teal", "Lt Teal",
			"Dk Green", "Green", "Lt Green",
			"Orange", "Yellow",
			"Dk Red", "Red", "Lt Red",
			"Plum", "Dk Pink", "Pink", "Lt Pink",
			"Dk Purple", "Purple"};
	public static final int[] THEME_COLORS = {
			0xFF424242, 0xFF757575, 0xFFBDBDBD,
			0xFF263238, 0xFF455A64, 0xFF78909C,
			0xFF0D47A1, 0xFF1976D2, 0xFF64B5F6,
			0xFF004D40, 0xFF00796B, 0xFF4DB6AC,
			0xFF1B5E20, 0xFF388E3C, 0xFF81C784,
			0xFFF57C00, 0xFFFBC02D,
			0xFFB71C1C, 0xFFE53935, 0xFFEF9A9A,
			0xFF6A1B4D, 0xFFAD1457, 0xFFEC407A, 0xFFF8BBD0,
			0xFF4A148C, 0xFF7B1FA2};
	/**
	 * Theme scalings in percent, largest first.
	 */
	public static final int[] THEME_SCALINGS = {200, 175, 150, 130, 115, 100, 90, 80, 70, 60, 50};
	public static final String[] THEME_SCALING_NAMES = {
			"Huge (200%)", "Very large (175%)", "Larger (150%)", "Large (130%)", "Slightly larger (115%)",
			"Normal (100%)", "Slightly smaller (90%)", "Small (80%)", "Smaller (70%)", "Very small (60%)",
			"Tiny (50%)"};

	/**
	 * Gender colours (masculine, feminine, neuter) as hex RGB; colour tags use them as blue, red
	 * and green.
	 */
	public static final String[] CG_COLORS_DAY = {"0000c0", "c00000", "008000"};
	public static final String[] CG_COLORS_NIGHT = {"8080ff", "ff7070", "60d060"};
	public static final String[] CG_COLORS_PLAY_BRIGHT = {"a0a0ff", "ff9090", "90ff90"};
	public static final String[] CG_COLORS_PLAY = {"4040ff", "ff4040", "30c030"};

	/**
	 * Default card text colour by day (0) and night (1), and the text colours that can be picked.
	 */
	public static final String[] TEXT_COLORS = {"000000", "ffffff"};
	@SuppressWarnings("unchecked")
	public static final ArrayList<Integer> TEXT_COLORS_DAY = MemoColorPicker.HSVColors(MemoColorPicker.CM_DAY);
	@SuppressWarnings("unchecked")
	public static final ArrayList<Integer> TEXT_COLORS_NIGHT = MemoColorPicker.HSVColors(MemoColorPicker.CM_NIGHT);
	public static final int LIST_TEXT_COLOR_BLACK = 0xFF000000;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Statistics
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Card columns whose position is also their histogram index (0 to 7).
	 */
	public static final String[] PLOT_SOURCES_DIRECT = {
			"DayCommmited", "DayNextReview", "CurrInt", "DayLastReview", "Recalls", "Lapses", "GameScore",
			"CurrDiff"};
	/**
	 * Per column of PLOT_SOURCES_DIRECT: whether the value is a day, counted relative to today.
	 */
	public static final boolean[] HIST_TODAY_OFFSETS = {true, true, false, true, false, false, false, false};
	/**
	 * The graphs of the statistics page, in slot order.
	 */
	public static final String[] PLOT_SOURCES = {
			"cardStatus", "reviewAnswers", "knowledge", "dailyWorkload", "newlyLearned", "reviewsDone",
			"intervalSum", "predictWorkload", "remembrance", "cardInterval", "intervalReview", "recalls",
			"lapses", "forgetRate", "cardDifficulty", "reviewHour", "reviewPromptness", "answerDuration",
			"transitions", "retention", "gameScore", "usageDuration", "maturation", "recallsAndLapses",
			"cardsStudied", "gamesPlayed", "smileys", "halos", "progress"};

	// Histograms of every node; 0 to 7 are the PLOT_SOURCES_DIRECT columns. A, B, C and D are the
	// answers Easy, OK, Close and Wrong.
	public static final int KNOWLEDGE_IDX = 8;
	public static final int RECALL_RATE_IDX = 9;
	public static final int DAYS_PER_REVIEW_IDX = 10;
	public static final int GRADES_IDX = 11;
	public static final int GRADES_LM_IDX = 12;
	public static final int LAST_LAPSES_IDX = 13;
	public static final int REVIEWS_DONE_IDX = 14;
	public static final int INTERVAL_SUM_IDX = 15;
	public static final int DURATION_D_IDX = 16;
	public static final int DURATION_C_IDX = 17;
	public static final int DURATION_B_IDX = 18;
	public static final int DURATION_A_IDX = 19;
	public static final int REVIEW_HOUR_D_IDX = 20;
	public static final int REVIEW_HOUR_C_IDX = 21;
	public static final int REVIEW_HOUR_B_IDX = 22;
	public static final int REVIEW_HOUR_A_IDX = 23;
	public static final int PROMPTNESS_D_IDX = 24;
	public static final int PROMPTNESS_C_IDX = 25;
	public static final int PROMPTNESS_B_IDX = 26;
	public static final int PROMPTNESS_A_IDX = 27;
	public static final int INTERVALS_DONE_IDX = 28;
	public static final int INTERVALS_FORGOTTEN_IDX = 29;
	public static final int INTERVALS_FORGET_RATE_IDX = 30;
	public static final int TRANSITION_A_IDX = 31;
	public static final int TRANSITION_B_IDX = 32;
	public static final int TRANSITION_C_IDX = 33;
	public static final int TRANSITION_D_IDX = 34;
	public static final int MATURE_GRADES_IDX = 35;
	public static final int RETENTION_A_IDX = 36;
	public static final int RETENTION_B_IDX = 37;
	public static final int RETENTION_C_IDX = 38;
	public static final int RETENTION_D_IDX = 39;
	public static final int CARD_STATUS_IDX = 40;
	public static final int REMEMBERANCE_IDX = 41;
	// Histograms of the top node only, from HIST_RANGES.length on, filled from the tracked values
	// of each day: the first 12 take the tracked values 0 to 11 in order (durations A to E, cards
	// activated, matured, established and solid, recalls, lapses and cards studied), games
	// played takes tracked value 15, the smiley and halo histograms values 17 and 18.
	public static final int USAGE_DURATION_A_IDX = 42;
	public static final int USAGE_DURATION_B_IDX = 43;
	public static final int USAGE_DURATION_C_IDX = 44;
	public static final int USAGE_DURATION_D_IDX = 45;
	public static final int USAGE_DURATION_E_IDX = 46;
	public static final int PROGRESS_A_IDX = 47;
	public static final int PROGRESS_B_IDX = 48;
	public static final int PROGRESS_C_IDX = 49;
	public static final int PROGRESS_D_IDX = 50;
	public static final int TEMP_RECALLS_IDX = 51;
	public static final int TEMP_LAPSES_IDX = 52;
	public static final int CARDS_STUDIED_IDX = 53;
	public static final int GAMES_PLAYED_IDX = 54;
	public static final int SMILEYS_IDX = 55;
	public static final int SMILEYS_LM_IDX = 56;
	public static final int HALOS_IDX = 57;
	public static final int HALOS_LM_IDX = 58;

	/**
	 * Day bins relative to today: four weeks back to five years, weeks back to a year, then days.
	 */
	public static final int[] HB_DAY_NEG;
	/**
	 * One bin per day for the progress plot, from 59 days ago to 3 days ahead.
	 */
	public static final int[] HB_DAY_NEG_FEW;
	public static final int TODAY_PROGRESS_POS = 59;
	/**
	 * Lower bin limits of each histogram, and the width of each bin.
	 */
	public static final int[][] HIST_RANGES;
	public static final int[][] HIST_RANGES_W_TRACK;
	public static final int[][] HIST_DIFFS;
	public static final int[][] HIST_DIFFS_W_TRACK;

	static {
		for (int i = 0; i < ALL_MC_FIELD_MARKERS.length; i++)
			ALL_MC_FIELD_MARKERS[i] = "[Field" + (i + 1) + "]";

		int[] dayNeg = new int[52 + 44 + 57];
		int n = 0;
		for (int d = -1820; d <= -392; d += 28) dayNeg[n++] = d;
		for (int d = -364; d <= -63; d += 7) dayNeg[n++] = d;
		for (int d = -56; d <= 0; d++) dayNeg[n++] = d;
		HB_DAY_NEG = dayNeg;

		HB_DAY_NEG_FEW = new int[63];
		for (int i = 0; i < HB_DAY_NEG_FEW.length; i++) HB_DAY_NEG_FEW[i] = i - TODAY_PROGRESS_POS;

		// past and coming days
		int[] days = new int[dayNeg.length + 56 + 44];
		System.arraycopy(dayNeg, 0, days, 0, dayNeg.length);
		n = dayNeg.length;
		for (int d = 1; d <= 56; d++) days[n++] = d;
		for (int d = 63; d <= 364; d += 7) days[n++] = d;

		int[] intervals = new int[31 + 14 + 26 + 12 + 13 + 4];
		n = 0;
		for (int d = 0; d <= 30; d++) intervals[n++] = d;
		for (int d = 35; d <= 100; d += 5) intervals[n++] = d;
		for (int d = 110; d <= 360; d += 10) intervals[n++] = d;
		for (int d = 390; d <= 720; d += 30) intervals[n++] = d;
		for (int d = 800; d <= 2000; d += 100) intervals[n++] = d;
		intervals[n++] = 2500;
		intervals[n++] = 3000;
		intervals[n++] = 4000;
		intervals[n] = 5000;

		int[] counts = new int[31 + 14 + 3];
		n = 0;
		for (int c = 0; c <= 30; c++) counts[n++] = c;
		for (int c = 35; c <= 100; c += 5) counts[n++] = c;
		counts[n++] = 150;
		counts[n++] = 200;
		counts[n] = 500;

		int[] percent = new int[101];
		for (int p = 0; p <= 100; p++) percent[p] = p;

		int[] recallRate = new int[103];
		for (int p = 0; p < recallRate.length; p++) recallRate[p] = p - 1;

		int[] gameScore = new int[101 + 9];
		n = 0;
		for (int p = 0; p <= 100; p++) gameScore[n++] = p;
		for (int p = 200; p <= 1000; p += 100) gameScore[n++] = p;

		int[] seconds = new int[61 + 12 + 3];
		n = 0;
		for (int s = 0; s <= 60; s++) seconds[n++] = s;
		for (int s = 70; s <= 180; s += 10) seconds[n++] = s;
		seconds[n++] = 240;
		seconds[n++] = 300;
		seconds[n] = 600;

		int[] hours = new int[24];
		for (int h = 0; h < 24; h++) hours[h] = h;

		// delay of a review in percent of its interval
		int[] delays = new int[4 + 41 + 5];
		n = 0;
		for (int p = -100; p < 0; p += 25) delays[n++] = p;
		for (int p = 0; p <= 200; p += 5) delays[n++] = p;
		delays[n++] = 250;
		delays[n++] = 300;
		delays[n++] = 400;
		delays[n++] = 500;
		delays[n] = 1000;

		int[] grades = {0, 1, 2, 3};
		int[] cardStatus = {0, 1, 2, 3, 4, 5};
		int[] remembrance = {0, 1, 2, 3, 4};
		int[] smileys = {0, 1, 2, 3, 4, 5, 6, 7};
		int[] halos = {0, 1, 2, 3, 4, 5};

		HIST_RANGES = new int[][] {
				days,           //  0 DayCommmited
				days,           //  1 DayNextReview
				intervals,      //  2 CurrInt
				days,           //  3 DayLastReview
				counts,         //  4 Recalls
				counts,         //  5 Lapses
				gameScore,      //  6 GameScore
				percent,        //  7 CurrDiff
				days,           // KNOWLEDGE
				recallRate,     // RECALL_RATE
				intervals,      // DAYS_PER_REVIEW
				grades,         // GRADES
				grades,         // GRADES_LM
				days,           // LAST_LAPSES
				dayNeg,         // REVIEWS_DONE
				dayNeg,         // INTERVAL_SUM
				seconds, seconds, seconds, seconds,         // DURATION D to A
				hours, hours, hours, hours,                 // REVIEW_HOUR D to A
				delays, delays, delays, delays,             // PROMPTNESS D to A
				intervals,      // INTERVALS_DONE
				intervals,      // INTERVALS_FORGOTTEN
				intervals,      // INTERVALS_FORGET_RATE
				grades, grades, grades, grades,             // TRANSITION A to D
				grades,         // MATURE_GRADES
				dayNeg, dayNeg, dayNeg, dayNeg,             // RETENTION A to D
				cardStatus,     // CARD_STATUS
				remembrance};   // REMEMBERANCE
		HIST_RANGES_W_TRACK = new int[HIST_RANGES.length + 17][];
		System.arraycopy(HIST_RANGES, 0, HIST_RANGES_W_TRACK, 0, HIST_RANGES.length);
		for (int i = USAGE_DURATION_A_IDX; i <= GAMES_PLAYED_IDX; i++) HIST_RANGES_W_TRACK[i] = dayNeg;
		HIST_RANGES_W_TRACK[SMILEYS_IDX] = smileys;
		HIST_RANGES_W_TRACK[SMILEYS_LM_IDX] = smileys;
		HIST_RANGES_W_TRACK[HALOS_IDX] = halos;
		HIST_RANGES_W_TRACK[HALOS_LM_IDX] = halos;

		// The width of a bin is the distance to the next limit; the last bin keeps the width
		// before it.
		HIST_DIFFS_W_TRACK = new int[HIST_RANGES_W_TRACK.length][];
		for (int i = 0; i < HIST_RANGES_W_TRACK.length; i++) {
			int[] ranges = HIST_RANGES_W_TRACK[i];
			int[] diffs = new int[ranges.length];
			for (int b = 0; b < ranges.length - 1; b++) diffs[b] = ranges[b + 1] - ranges[b];
			diffs[ranges.length - 1] = ranges.length > 1 ? diffs[ranges.length - 2] : 1;
			HIST_DIFFS_W_TRACK[i] = diffs;
		}
		HIST_DIFFS = new int[HIST_RANGES.length][];
		System.arraycopy(HIST_DIFFS_W_TRACK, 0, HIST_DIFFS, 0, HIST_RANGES.length);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Help
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static final int[] HELP_BASICS = {
			R.string.title_help, R.string.all_help_button_help, R.string.faq_button_help,
			R.string.tip_button_help, R.string.info_enable_context_help, R.string.info_disable_context_help,
			R.string.ok_next_cancel_help, R.string.done_button_help, R.string.undo_button_help,
			R.string.redo_button_help, R.string.save_changes_help, R.string.report_bug_help};
	public static final int[] ALL_FEATURES = {
			R.string.search_help_user_mode_help, R.string.features_group_help, R.string.compare_wizards_help,
			R.string.change_learning_intervals_help, R.string.commit_order_help, R.string.auto_assign_once_help,
			R.string.goto_family_help, R.string.add_family_button_help, R.string.peer_button_help,
			R.string.lookup_button_help, R.string.translate_online_help, R.string.quizlet_help,
			R.string.total_fitness_help, R.string.progress_generate_help, R.string.import_more_icons_help,
			R.string.more_search_apps_help};
	public static final int[] PREF_PAGE_HELP = {
			R.string.edit_prefs_button_help, R.string.voice_prefs_button_help, R.string.search_help_pref_button_help,
			R.string.type_it_key_help, R.string.drag_map_prefs_help, R.string.more_settings_checkbox_help,
			R.string.change_learning_intervals_help, R.string.commit_order_help, R.string.auto_assign_once_help};
	public static final int[] PREF_PAGE_HELP_EM = PREF_PAGE_HELP;
	public static final int[] PREF_PAGE_HELP_AM = {
			R.string.prefs_title, R.string.edit_prefs_button_help, R.string.voice_prefs_button_help,
			R.string.search_help_pref_button_help, R.string.type_it_key_help};
	public static final int[] FAQS = {R.string.faq_language_wizard_legacy};
	public static final int[] FAQS_BASIC_CONFIG = {R.string.faq_language_wizard_legacy};
	public static final int[] FAQS_LANGUAGE_WIZARD = {R.string.faq_language_wizard_legacy};
	public static final int[] FAQS_CARD_EDIT = {};
	public static final int[] FAQS_EXPERT_CONFIG = {};
	public static final int[] GLOSSARY = {R.string.glos_word_type};
	public static final int[] GLOSSARY_INDEX = {};
	public static final int[] ALL_TIPS_AND_TRICKS = {R.string.learning_of_poems_tips};
	public static final int[] AM_TIPS_AND_TRICKS = {R.string.learning_of_poems_tips};
	/**
	 * Context help flags of the smiley man tips, and the flags cleared when all its tips are hidden.
	 */
	public static final int[] SM_TIPS_LIST = {94, 99, 106};
	public static final int[] SM_TIPS_LIST_SHORT = {94, 99, 106};

	/**
	 * The help texts of each page, in the order of the page help menu.
	 */
	public static final int[][] PAGES_HELP_CH = {
			{R.string.add_node_button_help, R.string.all_help_button_help, R.string.memorion_button_help,
					R.string.search_edit_help, R.string.search_history_button_help, R.string.search_type_button_help,
					R.string.sort_order_button_help, R.string.config_button_help},
			{R.string.preview_cardview_help, R.string.card_view_bookmark_button_help, R.string.flip_button_help,
					R.string.flip_back_button_checkbox_help, R.string.prev_next_card_button_help,
					R.string.answer_mode_button_help, R.string.no_gesture_help, R.string.play_steps_help,
					R.string.voice_start_button_help, R.string.voice_next_line_button_help,
					R.string.voice_phrase_button_help},
			{R.string.card_edit_page_help, R.string.card_edit_back_button_help, R.string.card_edit_crop_button_help,
					R.string.card_edit_gesture_help, R.string.card_edit_learning_level_button_help,
					R.string.card_edit_node_button_help, R.string.card_edit_rename_button_help,
					R.string.card_edit_select_tags_button_help, R.string.card_edit_similar_cards_button_help,
					R.string.card_edit_up_down_help, R.string.card_edit_word_type_format_help,
					R.string.card_edit_word_type_help, R.string.edit_add_card_button_help,
					R.string.edit_done_button_help, R.string.edit_hints_button_help, R.string.edit_mode_button_help,
					R.string.add_media_button_help, R.string.add_image_button_help, R.string.add_mmf_button_help,
					R.string.add_style_button_help, R.string.add_symbol_button_help, R.string.add_voice_button_help,
					R.string.record_audio_button_help, R.string.take_photo_button_help,
					R.string.text_blocks_button_help, R.string.preview_cardedit_help, R.string.field_edit_help,
					R.string.style_button_help, R.string.color_button_help, R.string.tags_button_help},
			{R.string.stack_config_page_help, R.string.stack_config_back_button_help,
					R.string.stack_config_gesture_help, R.string.audio_map_group_help, R.string.author_group_help,
					R.string.auto_awake_group_help, R.string.color_group_help, R.string.created_group_help,
					R.string.data_folder_group_help, R.string.description_group_help, R.string.direction_group_help,
					R.string.enable_auto_read_group_help, R.string.extras_field_group_help,
					R.string.family_stacks_group_help, R.string.features_group_help, R.string.field_names_group_help,
					R.string.field_styles_group_help, R.string.font_size_group_help, R.string.hint_field_group_help,
					R.string.image_size_group_help, R.string.keywords_group_help, R.string.language_group_help,
					R.string.learning_level_group_help, R.string.mapping_group_help, R.string.node_name_group_help,
					R.string.prefix_group_help, R.string.reading_replacements_group_help,
					R.string.sort_and_order_group_help, R.string.source_group_help, R.string.theme_group_help,
					R.string.use_mp3s_group_help, R.string.wiz_group_help, R.string.config_copy_button_help,
					R.string.config_paste_button_help, R.string.config_inherit_button_help,
					R.string.config_revert_button_help, R.string.config_swap_button_help},
			{R.string.language_wizard_page_help, R.string.article_wizard_button_help,
					R.string.kind_wizard_button_help, R.string.card_wizard_help, R.string.compare_wizards_help},
			{R.string.stat_page_help, R.string.stat_card_page_help, R.string.card_status_chart_help,
					R.string.grades_chart_help, R.string.knowledge_plot_help, R.string.daily_workload_plot_help,
					R.string.cards_committed_plot_help, R.string.reviews_done_plot_help,
					R.string.interval_sum_plot_help, R.string.reviews_todo_plot_help, R.string.remembrance_chart_help,
					R.string.card_interval_plot_help, R.string.days_per_review_plot_help, R.string.recalls_plot_help,
					R.string.lapses_plot_help, R.string.forget_rate_plot_help, R.string.card_difficulty_plot_help,
					R.string.review_hour_plot_help, R.string.promptness_plot_help, R.string.duration_plot_help,
					R.string.transitions_plot_help, R.string.retention_plot_help, R.string.game_score_plot_help,
					R.string.usage_duration_plot_help, R.string.maturation_plot_help,
					R.string.recalls_and_lapses_plot_help, R.string.cards_studied_plot_help,
					R.string.games_played_plot_help, R.string.smileys_plot_help, R.string.halos_plot_help,
					R.string.pie_title_plot_help, R.string.bm_plot_gestures_help, R.string.em_plot_gestures_help},
			{R.string.search_help_title_help, R.string.search_help_back_button_help,
					R.string.search_help_details_help, R.string.search_help_gesture_help,
					R.string.search_help_language_button_help, R.string.search_help_list_help,
					R.string.search_help_pref_button_help, R.string.search_help_prev_next_help,
					R.string.search_help_results_help, R.string.search_help_screen_button_help,
					R.string.search_help_texts_help, R.string.search_help_user_mode_help, R.string.hint_search_help},
			{R.string.cloze_assistant_page_help, R.string.cloze_assistant_button_help,
					R.string.cloze_assistant_gesture_help, R.string.cloze_done_button_help, R.string.cloze_edit_help,
					R.string.cloze_hint_button_help, R.string.cloze_up_down_help, R.string.insert_cloze_button_help,
					R.string.del_cloze_button_help, R.string.del_all_cloze_button_help,
					R.string.next_cloze_button_help, R.string.same_cloze_button_help,
					R.string.select_cloze_button_help, R.string.group_clozes_button_help,
					R.string.context_clozes_before_after_button_help,
					R.string.context_lines_before_after_button_help, R.string.create_fully_clozed_checkbox_help,
					R.string.suspend_fully_clozed_checkbox_help, R.string.enable_cloze_overlapper_help,
					R.string.more_context_button_checkbox_help, R.string.show_all_button_checkbox_help},
			{R.string.conjugator_page_help, R.string.conjugate_button_help,
					R.string.conjugate_table_assistant_button_help, R.string.conjugator_clean_up_tenses_help,
					R.string.verbix_help, R.string.verbix_assistant_help},
			{R.string.annotation_page_help, R.string.annotation_gesture_help, R.string.annotate_clone_button_help,
					R.string.annotate_cloze_button_help, R.string.annotate_crop_general_button_help,
					R.string.annotate_day_night_button_help, R.string.annotate_icon_button_help,
					R.string.annotate_image_view_help, R.string.annotate_manage_annotation_defaults_button_help,
					R.string.annotate_order_button_help, R.string.annotate_visibility_mode_button_help,
					R.string.add_annotation_button_help, R.string.add_occlusion_button_help,
					R.string.add_child_drag_map_button_help, R.string.add_sibling_drag_map_button_help,
					R.string.drag_map_layout_button_help, R.string.drag_map_zoom_selection_button_help,
					R.string.shape_button_help, R.string.line_props_button_help, R.string.set_width_button_help},
			{R.string.data_and_sort_page_help, R.string.data_and_sort_back_button_help},
			{R.string.filter_label_help, R.string.filter_history_button_help, R.string.operator_label_help,
					R.string.value_label_help, R.string.field_name_label_help},
			{R.string.multi_edit_page_help, R.string.field_button_help, R.string.replace_button_help,
					R.string.swap_button_help},
			{R.string.text_format_page_help, R.string.has_title_line_checkbox_help},
			{R.string.mapping_edit_page_help, R.string.theme_edit_page_help, R.string.mapping_web_view_help,
					R.string.theme_web_view_help, R.string.edit_mapping_link_help, R.string.mapping_cancel_button_help,
					R.string.mapping_revert_button_help, R.string.theme_cancel_button_help,
					R.string.theme_revert_button_help, R.string.tm_back_button_help, R.string.tm_dir_button_help,
					R.string.tm_edit_node_button_help, R.string.tm_export_button_help, R.string.tm_import_button_help,
					R.string.tm_view_button_help, R.string.delete_mapping_menu_help, R.string.delete_theme_menu_help,
					R.string.theme_header_link_help, R.string.theme_question_link_help,
					R.string.theme_answer_link_help, R.string.theme_footer_link_help,
					R.string.theme_question_extra_link_help, R.string.theme_question_mark_help,
					R.string.theme_default_link_help}};
	/**
	 * The help text of every page.
	 */
	public static final int[] ALL_HELP_PAGES = {
			R.string.card_edit_page_help, R.string.stack_config_page_help, R.string.language_wizard_page_help,
			R.string.stat_page_help, R.string.stat_card_page_help, R.string.cloze_assistant_page_help,
			R.string.conjugator_page_help, R.string.annotation_page_help, R.string.data_and_sort_page_help,
			R.string.multi_edit_page_help, R.string.text_format_page_help, R.string.mapping_edit_page_help,
			R.string.theme_edit_page_help, R.string.commit_page_help, R.string.file_select_page_help,
			R.string.manual_page_help, R.string.translate_page_help, R.string.translate_webbased_page_help,
			R.string.translate_paragon_page_help, R.string.translate_paragon_parts_page_help,
			R.string.quizlet_search_page_help, R.string.quizlet_users_page_help, R.string.palm_import_page_help,
			R.string.tell_others_page_help, R.string.donation_page_help, R.string.danation_page_help};
	/**
	 * The help texts written into the manual, following the help menu.
	 */
	public static final int[] ALL_MANUAL_PAGES;

	static {
		int[][] chapters = {
				{R.string.hmi_basics}, HELP_BASICS,
				{R.string.hmi_tutorial, R.string.tutorial_help, R.string.tutorial_2_help, R.string.expert_tutorial_help},
				{R.string.hmi_page_help}, ALL_HELP_PAGES,
				{R.string.hmi_faqs}, FAQS,
				{R.string.hmi_glossary}, GLOSSARY,
				{R.string.hmi_preferences}, PREF_PAGE_HELP,
				{R.string.hmi_features}, ALL_FEATURES};
		int n = 0;
		for (int[] chapter : chapters) n += chapter.length;
		ALL_MANUAL_PAGES = new int[n];
		n = 0;
		for (int[] chapter : chapters) {
			System.arraycopy(chapter, 0, ALL_MANUAL_PAGES, n, chapter.length);
			n += chapter.length;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Friend of Memorion
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The icons of the levels 0 to 10.
	 */
	public static final int[] SPLASH_IDS = {
			R.drawable.icon, R.drawable.ic_smiley_p1, R.drawable.ic_smiley_p2, R.drawable.ic_smiley_p3,
			R.drawable.ic_smiley_p4, R.drawable.ic_smiley_p5, R.drawable.ic_smiley_p6, R.drawable.ic_smiley_p7,
			R.drawable.ic_star_bronce_lg, R.drawable.ic_star_silver_lg, R.drawable.ic_star_gold_lg};
	/**
	 * Volunteer codes that unlock the extra icons.
	 */
	public static final String[] BONUS_CODES = {};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Devices
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static final boolean IS_LG_DEVICE = "LGE".equalsIgnoreCase(Build.MANUFACTURER);
	public static final boolean IS_VOLKERS_MODEL = false;

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Patterns
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A text block "#Type ... /Type": group 2 is the type, group 3 the inside.
	 */
	public static final Pattern ANY_ADV_TEXT_BLOCK =
			Pattern.compile("(?s)(#)(MindMap|FlowChart|PieChart|Annotation|Occlusion|DragMap)\\b(.*?)/\\2\\b");
	/**
	 * The text blocks drawn as images, with the groups of ANY_ADV_TEXT_BLOCK.
	 */
	public static final Pattern ANY_ANNOTATION_BLOCK =
			Pattern.compile("(?s)(#)(MindMap|FlowChart|Annotation|Occlusion|DragMap)\\b(.*?)/\\2\\b");
	public static final Pattern MIND_MAP_PATTERN = Pattern.compile("(?s)(#)(MindMap)\\b(.*?)/MindMap\\b");
	/**
	 * Group 1 is the line break before the block, 3 the optional direction, 4 the chart.
	 */
	public static final Pattern FLOW_CHART_PATTERN = Pattern.compile(
			"(?s)((?:\\n|<br ?/?>)?)(#FlowChart)[ \\t]*(TB|TD|BT|RL|LR)?[ \\t]*(?:\\n|<br ?/?>)?(.*?)(?:\\n|<br ?/?>)?/FlowChart\\b");
	/**
	 * A node definition "id[label]": group 1 is the id, 2 the opening shape, 3 the label, 4 the
	 * closing shape.
	 */
	public static final Pattern FLOW_CHART_LABEL_DEF_PATTERN = Pattern.compile(
			"(\\b\\w+)(\\(\\(\\(|\\[\\[|\\[\\(|\\(\\[|\\(\\(|\\{\\{|\\[/|\\[\\\\|[\\[({>])(.+?)(\\)\\)\\)|\\]\\]|\\)\\]|\\]\\)|\\)\\)|\\}\\}|/\\]|\\\\\\]|[\\])}])");
	public static final Pattern MIND_MAP_LABEL_DEF_PATTERN = FLOW_CHART_LABEL_DEF_PATTERN;
	public static final Pattern MIND_MAP_LINE_PATTERN = Pattern.compile("^([\\s\u21e5]*)(.+)$");
	public static final Pattern LI_PATTERN = Pattern.compile("(?s)(#Annotation)\\b(.*?)/Annotation\\b");
	public static final Pattern OI_PATTERN = Pattern.compile("(?s)(#Occlusion)\\b(.*?)/Occlusion\\b");
	public static final Pattern LABEL_IMAGE_PATTERN = Pattern.compile("(?s)#Annotation\\b.*?/Annotation\\b");
	public static final Pattern OCCLUDE_IMAGE_PATTERN = Pattern.compile("(?s)#Occlusion\\b.*?/Occlusion\\b");

	/**
	 * "[cN::]label:{x, y | targetX, targetY | options}": group 1 is the indent, 2 the cloze index,
	 * 3 the label, 4 to 7 the coordinates, 8 to 20 the options, 21 the highlighter, 22 the answer.
	 */
	public static final Pattern LABEL_IMAGE_LINE_PATTERN;
	/**
	 * As LABEL_IMAGE_LINE_PATTERN, with the label optional and width and height as 6 and 7.
	 */
	public static final Pattern OCCLUDE_IMAGE_LINE_PATTERN;
	/**
	 * "[cN::]label:{x, y | options}" indented by one tab mark per level: group 1 is the indent, 2
	 * the cloze index, 3 the label, 4 and 5 the position, 6 to 18 the options, 19 the highlighter,
	 * 20 the answer.
	 */
	public static final Pattern DRAG_MAP_LINE_PATTERN;

	static {
		// Item options in the order AnnotateImage writes them: shape, border, text and line
		// colour, font size, arrow start and end, border and line width, shape, icon, line
		// parameter and line type.
		String options = "(?:\\s*\\|\\s*sc:([^|}]*?))?(?:\\s*\\|\\s*bc:([^|}]*?))?(?:\\s*\\|\\s*tc:([^|}]*?))?"
				+ "(?:\\s*\\|\\s*lc:([^|}]*?))?(?:\\s*\\|\\s*fs:(\\d+(?:\\.\\d+)?))?(?:\\s*\\|\\s*as:(.))?"
				+ "(?:\\s*\\|\\s*ae:(.))?(?:\\s*\\|\\s*bw:(.))?(?:\\s*\\|\\s*lw:(.))?(?:\\s*\\|\\s*sh:(.))?"
				+ "(?:\\s*\\|\\s*ic:([^|}]*?))?(?:\\s*\\|\\s*lp:(-?\\d+))?(?:\\s*\\|\\s*lt:(.))?\\s*\\}";
		// an optional cloze end: highlighter marks, then "::" and the answer
		String clozeEnd = "(?:([\u25a0\u25a1\u2591]*)(?:::([^\\]]*))?\\])?";
		LABEL_IMAGE_LINE_PATTERN = Pattern.compile(
				"^(\\s*)(?:\\[c(\\d+)::)?([^{}]*?):\\{\\s*(-?\\d+),\\s*(-?\\d+)\\s*\\|\\s*(-?\\d+),\\s*(-?\\d+)"
				+ options + clozeEnd);
		OCCLUDE_IMAGE_LINE_PATTERN = Pattern.compile(
				"^(\\s*)(?:\\[c(\\d+)::)?(?:([^{}]*?):)?\\{\\s*(-?\\d+),\\s*(-?\\d+)\\s*\\|\\s*(-?\\d+),\\s*(-?\\d+)"
				+ options + clozeEnd);
		DRAG_MAP_LINE_PATTERN = Pattern.compile(
				"^([\u21e5\\t ]*)(?:\\[c(\\d+)::)?([^{}]*?):\\{\\s*(-?\\d+),\\s*(-?\\d+)"
				+ options + clozeEnd);
	}

	/**
	 * Item lines without a cloze: group 1 is the indent, 2 the label, 3 the item.
	 */
	public static final Pattern LABEL_IMAGE_LINE_WO_CLOZE_PATTERN =
			Pattern.compile("^(\\s*)(?!\\[c\\d+::)([^{}]*?)(:\\{[^{}]*\\})\\s*$");
	public static final Pattern DRAG_MAP_LINE_WO_CLOZE_PATTERN =
			Pattern.compile("^([\u21e5\\t ]*)(?!\\[c\\d+::)([^{}]*?)(:\\{[^{}]*\\})\\s*$");
	/**
	 * Occlusion lines without a cloze: group 1 is the indent, 2 the item.
	 */
	public static final Pattern OCCLUDE_IMAGE_LINE_WO_CLOZE_PATTERN =
			Pattern.compile("^(\\s*)(?!\\[c\\d+::)((?:[^{}]*?:)?\\{[^{}]*\\})\\s*$");

	/**
	 * A conditional part "[#Name]true[else]false[/Name]" ("^" instead of "#" for absence): group 1
	 * is the sign, 2 the name, 3 the true part, 6 the optional false part.
	 */
	public static final Pattern PATTERN_HAS_CONDITIONAL_MAPPING = Pattern.compile(
			"(?s)\\[([#^])(isFrontSide|isBackSide|Tags|Field\\d+)\\](.*?)((\\[else\\])(.*?))?\\[/\\2\\]");
	/**
	 * A help link "[text](target)": group 1 is the text, 2 the string name or web address.
	 */
	public static final Pattern HELP_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]\\(([^()\\s]+)\\)");
	public static final Matcher HELP_MATCHER = HELP_PATTERN.matcher("");
	/**
	 * Group 1 is the address, 2 the link text.
	 */
	public static final Pattern HYPERLINK_PATTERN = Pattern.compile("(?s)<a href=\"([^\"]*)\"[^>]*>(.*?)</a>");
	public static final Pattern WEB_ANCHOR_PATTERN =
			Pattern.compile("(?s)<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>");
	/**
	 * A web address outside of tags: group 1 is the protocol, 2 the rest.
	 */
	public static final Pattern HTTP_PATTERN = Pattern.compile("(?<![\"'=/\\w])(https?://)([^\\s<>\"']+)");
	/**
	 * A Google Drive link: groups 1 and 2 give the address, 3 an optional size " w50%" or " r50%".
	 */
	public static final Pattern DRIVE_PATTERN =
			Pattern.compile("(https://drive\\.google\\.com/)(\\S+?)( [wr]\\d{1,3}%)?(?=\\s|$|<)");
	/**
	 * A YouTube link: group 1 is the video id, 2 the start time with hours 3, minutes 4 and
	 * seconds 5.
	 */
	public static final Pattern YOUTUBE_PATTERN = Pattern.compile(
			"https?://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]{11})([?&]t=(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s?)?)?");
	public static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]*>");
	public static final Pattern FIND_CURLY = Pattern.compile("\\{[^}]*\\}");
	public static final Pattern MEDIA_PATTERN = Pattern.compile(
			"(?i)\\S+\\.(?:bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$)");
	/**
	 * An image file name: group 1 is the name without, 2 the extension.
	 */
	public static final Pattern IMAGE_PATTERN = Pattern.compile(
			"(?i)(?<=^|\\s|>)([^\\s<>\"]+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg)(?=\\s|$|<)");
	public static final Matcher IMAGE_MATCHER = IMAGE_PATTERN.matcher("");
	/**
	 * An audio or video file name: group 2 is the path without, 3 the extension.
	 */
	public static final Matcher AUDIO_VIDEO_MATCHER = Pattern.compile(
			"(?i)(^|\\s)(\\S+)\\.(mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$)").matcher("");
	/**
	 * An audio file name with the white space around it.
	 */
	public static final Matcher AUDIO_WITH_WS_MATCHER = Pattern.compile(
			"(?i)\\s*\\S+\\.(?:mp3|ogg|3gpp|wav)(?=\\s|$)\\s*").matcher("");
	/**
	 * Colour tags: group 1 is the colour or verb form mark, 2 the text.
	 */
	public static final Pattern PATTERN_COLOR_TAGS = Pattern.compile("(?s)<(red|green|blue|yellow|irr|ortho|old)>(.*?)</\\1>");
	public static final Pattern REMOVE_COLOR_IRREGULAR = Pattern.compile("</?irr>");
	public static final Pattern REMOVE_EXTRA_LINES = Pattern.compile("[ \\t]*\\r?\\n[ \\t\\r\\n]*");
	public static final Pattern REMOVE_EXTRA_SPACES_AROUND_PIPES = Pattern.compile("[ \\t]*\\|[ \\t]*");
	public static final Pattern PATTERN_PP_REPLACE = Pattern.compile("[1-3]\\. (?:Sg|Pl)\\.");
	/**
	 * A word type as written into field 5, like "N/f" or "Vt".
	 */
	public static final Pattern WORD_TYPE_PATTERN = Pattern.compile("\\s*[NVABDZCPRITSXFcit$]+\\s*(?:/\\s*[a-z]+\\s*)?");
	/**
	 * The start of a node or card line of a saved stack: name, version and a number.
	 */
	public static final Pattern VALID_CARD_NODE_OR_CARD_PATTERN =
			Pattern.compile("^[^\\t]*\\t\\d+\\t-?\\d+(?:\\.\\d+)?(?:E-?\\d+)?\\t");

	// Tags of the help texts
	/**
	 * An image "[[R.name]]": group 1 is the image.
	 */
	public static final Pattern IMAGE_TAG_PATTERN = Pattern.compile("\\[\\[([RrqBbDd]\\.[^\\]]+)\\]\\]");
	public static final Pattern DIRECT_LINK_TAG_PATTERN =
			Pattern.compile("\\[\\[(?:[LKklIaYpP]\\.|https?://|email:)[^\\]]*\\]\\]");
	/**
	 * A link after a word: group 1 is the word, 2 the link.
	 */
	public static final Pattern SINGLE_WORD_LINK_TAG_PATTERN =
			Pattern.compile("([^\\s\\[\\]<>]+)?\\[\\[((?:[LlIaYpP]\\.|https?://|email:)[^\\]]*)\\]\\]");
	/**
	 * A link after several words: groups 1 and 2 are the words, 3 an original text in <i> or <x>
	 * tags, 4 the link.
	 */
	public static final Pattern MULTI_WORD_LINK_TAG_PATTERN =
			Pattern.compile("(\\S+ )?(\\S+)?(\\s*<[ix]>[^<]*</[ix]>)?\\[\\[([KkLl]\\.[^\\]]*)\\]\\]");
	/**
	 * A glossary term: group 1 is the term.
	 */
	public static final Pattern GLOSSARY_TAG_PATTERN = Pattern.compile("<tt>(.+?)</tt>");
}
