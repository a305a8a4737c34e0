package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.paragon.open.dictionary.api.Language;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

/**
 * The start page: the stacks and cards of one stack, in one list (ItemListAdapter). A stack opens
 * on a tap, Up and Back go to the parent stack. It also shows the cards of a filter or a search
 * when another page starts it with the extras "nodePath" (the path elements of the stack),
 * "filterText" (where clause on the cards), "searchText" and "showLastMode".
 *
 * On its first start it creates the database, the stack tree and the other shared objects held in
 * the static members below, which the other pages use.
 */
public class _ItemListPage extends MemoListActivity implements View.OnClickListener, DialogInterface.OnDismissListener {
	private static final String TAG = "_ItemListPage";

	// request codes of the pages started here
	private static final int AR_CARD_EDIT = 1;
	private static final int AR_STACK_CONFIG = 2;
	private static final int AR_LANGUAGE_WIZARD = 3;
	private static final int AR_PLAY = 4;
	private static final int AR_PREFS = 5;
	private static final int AR_COMMIT = 6;
	private static final int AR_SELECT_FILE = 7;
	private static final int AR_TEXT_FORMAT = 8;
	private static final int AR_REPLACE = 10;
	private static final int AR_QUIZLET = 12;

	// command codes: dialogs (mComCode) and background work (sComFifo)
	private static final int COM_MENU = 1;
	private static final int COM_STACK_MENU = 2;
	private static final int COM_SEARCH = 56;
	private static final int COM_IMPORT = 110;
	private static final int COM_EXPORT = 111;
	private static final int COM_MERGE_OPTIONS = 112;

	/**
	 * File types (Constants.FILETYPE_EXTENSIONS) offered for an import into the stack shown and for
	 * an export of it, as CardTopNode.importCardsFromFile and exportCardsToFile name them, with
	 * AnyMemo (25) and the backups (mem, memx) restored through CardDatabase.
	 */
	private static final int[] IMPORT_TYPES = {18, 23, 31, 42, 27, 4, 15, 25, 33, 32};
	private static final int[] EXPORT_TYPES = {19, 23, 31, 42, 29, 1, 32};
	private static final int COM_CARD_MENU = 120;
	private static final int COM_REPLACE_ALL = 121;
	/** Alerts' help dialog on Quizlet, whose positive button is "Quizlet". */
	private static final int COM_QUIZLET_HELP = 153;

	/** Card list modes (ItemListAdapter.sCardListMode): a stack, a filter, similar cards, card and stack search. */
	private static final int MODE_STACK = 5, MODE_FILTER = 1, MODE_SIMILAR = 7, MODE_CARD_SEARCH = 9, MODE_STACK_SEARCH = 10;

	/**
	 * The columns of every list row; nodes and cards share the columns of the FlashCards table.
	 * ItemListAdapter marks search matches in the two texts by their column index minus one, which
	 * it always sets for 1 and 2, so Field1 and Field2 are the columns 2 and 3.
	 */
	private static final String[] COLUMNS = {"_id", "Node", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6",
			"Field7", "Field8", "InDrill", "Selected", "PeerId", "IsNode", "ItemPath", "DayCreated", "CurrInt",
			"DayCommmited", "DayNextReview", "DayLastReview", "BondId"};
	/**
	 * The columns ItemListAdapter reads, shifted by one: [2],[3] the texts, [6] the study flags, [7]
	 * selected, [8] the peer id, [9] 1 for a stack, [10],[11] path and name of a stack, [16..23] the
	 * fields searched.
	 */
	private static final String[] FROM = {"_id", "_id", "Field1", "Field2", "Field3", "Field4", "InDrill", "Selected",
			"PeerId", "IsNode", "ItemPath", "Node", "DayCreated", "_id", "_id", "_id", "Field1", "Field2", "Field3",
			"Field4", "Field5", "Field6", "Field7", "Field8"};

	// ----- shared state of the program

	public static CardDatabase sDatabase;
	public static CardTopNode sTopNode;
	/** The list page in front, used where a page needs an activity to start others. */
	public static Context sContext;
	/** Stacks the language wizard made, handed over on its return. */
	public static CardNode[] sSubNodes;
	/** Index of each first-level stack by name, for grouping drills (Card.setRandom). */
	public static HashMap<String, Integer> sLevel1Index;
	/** True while the user edits cards from the list; the card page sets and clears it. */
	public static boolean mInEditMode = false;
	/** Command of the dialog open on the list page; Alerts restores it when a dialog closes. */
	public static int mComCode = 0;
	public static OpenDictionaryAPI sOpenDicApi = null;
	/** Long language name, e.g. "German (De)", by its lower-case code, e.g. "de". */
	public static HashMap<String, String> sLanguageGetLongName;
	/** Locale by long language name; null until the languages are read. */
	public static HashMap<String, Locale> sLanguageLocale;
	/** Dictionary language by long language name. */
	public static HashMap<String, Language> sDicLanguage;
	/**
	 * Articles by long language name: one group per gender (male;female;neuter), each a list of
	 * articles; a leading "." ties an article to the start of the text. All groups have the same
	 * number of entries.
	 */
	public static final HashMap<String, String> sLanguageArticles = new HashMap<String, String>();
	/** Languages whose third field holds the article. */
	public static final Set<String> sHasArticleField = sLanguageArticles.keySet();
	/** Letters dropped for the similarity index ("from>to;" pairs), by long language name. */
	public static final HashMap<String, String> sReplaceLists = new HashMap<String, String>();
	/** Language pairs (codes, e.g. "deen") with an online dictionary. */
	public static final HashMap<String, String> sPonsLanguagePairs = new HashMap<String, String>();
	public static final HashMap<String, String> sLeoLanguagePairs = new HashMap<String, String>();
	/** Text read for a gap "[...]", by line of the card. */
	public static final HashMap<String, String> sGapTexts = new HashMap<String, String>();
	/** Stack icon style (Settings.sStackIcons) of the list shown. */
	public static int sStackIcons = 0;
	/** Color by theme color name, and the color scheme nearest to it. */
	public static final HashMap<String, Integer> sThemeColorValues = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> sThemeToScheme = new HashMap<String, Integer>();
	public static final int[] mSmileyIds = new int[] {R.drawable.ic_smiley_m1, R.drawable.ic_smiley_0,
			R.drawable.ic_smiley_p1, R.drawable.ic_smiley_p2, R.drawable.ic_smiley_p3, R.drawable.ic_smiley_p4,
			R.drawable.ic_smiley_p5, R.drawable.ic_smiley_p6, R.drawable.ic_smiley_p7};
	/** Files whose import reported a problem, each after a "|"; sent along with a bug report. */
	public static String sCrashingFilePath = "";
	/** Commands of the list pages waiting for the background thread, which runs one after the other. */
	public static final LinkedList<Runnable> sComFifo = new LinkedList<Runnable>();
	private static Thread sWorker = null;
	public static Profiler mProfiler = new Profiler(TAG, "", true);
	/** Cards bookmarked on the card page, by id. */
	public static HashSet<Integer> mBookmarkedSet = null;
	/** Friend of Memorion level and icon (see _FoMPage). */
	public static int mFoMLevel = 0;
	public static int mFoMIcon = 0;
	/** List position of the reference row of a selection; -1 for none. */
	public static int sSelectionRefPos = -1;
	/** Set by the help page to start the step-by-step tour on return. */
	public static boolean sStartStepByStep = false;

	// ----- this page, read by ItemListAdapter and SearchPatternRunnable

	int mCardListMode = MODE_STACK;
	boolean mIsTopNode = true;
	int mHighlightedCardIdx = -1;
	HashSet<Integer> mConnectedCardIdxs = new HashSet<Integer>();
	/** Group of each list row (similar cards: their level); null when not grouped. */
	int[] mGroupIdx = null;
	int[] mSimilarCardIdxs = null;
	int mSelectionMode = 0;
	HashSet<String> mHighlightSet = null;
	String mSearchText = "";
	int mSearchMode = 2;
	boolean mSearchCaseSensitive = false;

	private CardNode mNode;
	private CardNode mMenuNode;
	/** The import or export under way: the file type chosen, the folder and the names of the files ("|" between them). */
	private boolean mExport = false;
	private int mFileType;
	private String mFilePath, mFileNames;
	private int mMenuCardIdx;
	/** What the replace page's Replace all handed back, for the background replace. */
	private Intent mReplaceData;
	private String mFilterText = null;
	private String mTitle = null;
	private boolean mFromCardEdit = false;
	private Cursor mCursor = null;
	private int mNodeRows = 0;
	private final Handler mHandler = new Handler();
	private SearchPatternRunnable mSearchRunnable;

	private TextView mTitleView;
	private ImageView mTitleImage;
	private Button mUpButton;
	private EditText mSearchEdit;
	private View mButtonGroup;

	static {
		for (int i = 0; i < Constants.THEME_COLOR_NAMES.length; i++) {
			int color = Constants.THEME_COLORS[i];
			sThemeColorValues.put(Constants.THEME_COLOR_NAMES[i], color);
			// the scheme whose color, or darker color, comes nearest
			int best = 0;
			int bestDistance = Integer.MAX_VALUE;
			for (int k = 0; k < Tools.sSchemeColors.length; k++) {
				int distance = Math.min(colorDistance(color, Tools.sSchemeColors[k]),
						colorDistance(color, Tools.sSchemeDarkerColors[k]));
				if (distance < bestDistance) {
					bestDistance = distance;
					best = k;
				}
			}
			sThemeToScheme.put(Constants.THEME_COLOR_NAMES[i], best);
		}

		sLanguageArticles.put("German (De)", ".der ,.ein ;.die ,.eine ;.das ,.ein ");
		sLanguageArticles.put("French (Fr)", ".le ,.un ,.l';.la ,.une ,.l'");
		sLanguageArticles.put("Spanish (Es)", ".el ,.un ;.la ,.una ");
		sLanguageArticles.put("Italian (It)", ".il ,.lo ,.un ,.uno ;.la ,.l',.una ,.un'");
		sLanguageArticles.put("Portuguese (Pt)", ".o ,.um ;.a ,.uma ");
		sLanguageArticles.put("Greek (El)", ".ο ,.ένας ;.η ,.μία ;.το ,.ένα ");

		sReplaceLists.put("Greek (El)", "α>;ε>;η>;ι>;ο>;υ>;ω>;ά>;έ>;ή>;ί>;ό>;ύ>;ώ>;");
		sReplaceLists.put("Russian (Ru)", "а>;е>;ё>;и>;о>;у>;ы>;э>;ю>;я>;");

		for (String lang : new String[] {"en", "fr", "es", "it", "pl", "pt", "ru", "sl", "tr", "zh", "el", "la", "nl",
				"sv", "no", "da", "cs", "hu", "ar"}) {
			sPonsLanguagePairs.put("de" + lang, "de" + lang);
		}
		for (String lang : new String[] {"fr", "es", "it", "pl", "pt", "ru", "sl", "tr", "zh", "el", "la", "nl", "ar"}) {
			sPonsLanguagePairs.put("en" + lang, "en" + lang);
		}
		for (String lang : new String[] {"en", "fr", "es", "it", "zh", "ru", "pt", "pl"}) {
			sLeoLanguagePairs.put("de" + lang, "de" + lang);
		}
	}

	private static int colorDistance(int c1, int c2) {
		int r = Color.red(c1) - Color.red(c2), g = Color.green(c1) - Color.green(c2), b = Color.blue(c1) - Color.blue(c2);
		return r * r + g * g + b * b;
	}

	// ----- static members used by other pages

	/** The locale of a long language name, e.g. "German (De)"; null when unknown. */
	public static Locale getLanguageLocale(String languageName) {
		return sLanguageLocale == null || languageName == null ? null : sLanguageLocale.get(languageName);
	}

	/** Draws the view as it is laid out now into a new bitmap. */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Creates the Memorion folder and its sub folders where they are missing. */
	public static void createDirectoryStructure(Context context) {
		String sdPath = Settings.mSdPath != null ? Settings.mSdPath : Settings.getSdPath((ContextWrapper) context);
		for (String folder : new String[] {"", "/Files", "/Help", "/Temp", "/Cache", "/Icons", "/Private", "/TTS", "/Sync"}) {
			File dir = new File(sdPath + folder);
			if (!dir.exists() && !dir.mkdirs()) {
				Tools.logProg("mkdirs failed: " + dir.getPath());
			}
		}
	}

	/**
	 * Sets a reminder that NotificationReceiver shows: at nextReviewTime (ms) when that is
	 * positive, else Settings.sNotificationDelay days from now. A delay of 0 turns reminders off.
	 */
	public static void scheduleNotification(Activity activity, boolean forReview, long nextReviewTime) {
		Intent intent = new Intent(activity, NotificationReceiver.class);
		intent.putExtra("titleKey", activity.getString(R.string.app_name));
		intent.putExtra("subjectKey", forReview ? "Cards to review" : "Cards to learn");
		intent.putExtra("bodyKey", forReview ? "Some of your cards are due for review." : "New cards are waiting to be learnt.");
		intent.putExtra("forReview", forReview);
		intent.putExtra("nextReviewTime", nextReviewTime);
		PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("MemorionNotifications", "Reminders",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		alarmManager.cancel(pending);
		if (nextReviewTime <= 0 && Settings.sNotificationDelay <= 0) return;
		long time = nextReviewTime > 0 ? nextReviewTime : System.currentTimeMillis() + Settings.sNotificationDelay * 86400000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
	}

	/** True while the step-by-step tour runs on the list page. */
	static boolean inTourMode() {
		return sContext instanceof _ItemListPage && ((_ItemListPage) sContext).mInTour;
	}

	/**
	 * The first part of the key for the online translation (Tools.generateSomething). The key is
	 * not part of this source, so the service refuses these requests until one is put here.
	 */
	static String getDefValue() {
		return "";
	}

	// ----- start

	/**
	 * Reads the settings and opens the database and the stack tree, as the other pages expect to
	 * find them.
	 */
	private void startUp() {
		Settings.readSettingsFromContext(getApplication());
		if (Tools.isVolkersDevice == null)
			Tools.isVolkersDevice = Constants.IS_VOLKERS_MODEL && (new File(Settings.getSdPath(this), "isVolkersDevice.flag")).exists();
		mProfiler.addSplit("settings");
		createDirectoryStructure(this);
		sDatabase = new CardDatabase(this);
		sTopNode = new CardTopNode(sDatabase, null, "Database", false);
		sTopNode.setContext(this);
		FileIo.mTopNode = sTopNode;
		if (!Settings.sAsyncRunning) {
			sTopNode.readFromNodeDatabase();
		}
		mProfiler.addSplit("database");
		sLevel1Index = new HashMap<String, Integer>();
		String[] level1Names = sTopNode.getNodeNames();
		for (int i = 0; i < level1Names.length; i++) {
			sLevel1Index.put(level1Names[i], i);
		}
		String[] recommendations = Settings.getRecommendations(false);
		if (recommendations.length > 2) {
			mFoMLevel = Integer.parseInt(recommendations[1]);
			mFoMIcon = Integer.parseInt(recommendations[2]);
		}
	}

	/** Builds the language tables from the program's languages and those the user added. */
	private void initLanguages() {
		sLanguageGetLongName = new HashMap<String, String>();
		sLanguageLocale = new HashMap<String, Locale>();
		sDicLanguage = new HashMap<String, Language>();
		for (String longName : Settings.getAllLanguages(this)) {
			String code = Tools.getLangShort(longName);
			if (code.isEmpty()) continue;
			sLanguageGetLongName.put(code.toLowerCase(Locale.US), longName);
			// "Zh-CN" gives the language zh of the country CN
			String[] parts = code.split("-", 2);
			sLanguageLocale.put(longName, parts.length > 1 ? new Locale(parts[0].toLowerCase(Locale.US), parts[1].toUpperCase(Locale.US))
					: new Locale(parts[0].toLowerCase(Locale.US)));
			for (Language language : Language.values()) {
				if (language.name().equals(Tools.getLangLong(longName))) sDicLanguage.put(longName, language);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProfiler.reset(TAG, "onCreate");
		sContext = this;
		if (sTopNode == null) {
			startUp();
		}
		if (sLanguageGetLongName == null) {
			initLanguages();
		}
		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_list_page);
		Tools.isLargeScreenWidth(this);
		Tools.initColorScheme(this);

		findViewById(R.id.page).setBackgroundColor(Tools.sPageColors[0]);
		findViewById(R.id.item_list_titlebar).setBackgroundColor(Tools.sBarColorBg);
		mTitleView = (TextView) findViewById(R.id.item_list_title);
		mTitleView.setTextColor(Tools.sListTextColor);
		mTitleImage = (ImageView) findViewById(R.id.item_list_title_image);
		mUpButton = (Button) findViewById(R.id.item_list_up_button);
		mSearchEdit = (EditText) findViewById(R.id.item_list_search_edit);
		mButtonGroup = findViewById(R.id.item_list_buttons);
		mUpButton.setOnClickListener(this);
		findViewById(R.id.item_list_menu_button).setOnClickListener(this);
		findViewById(R.id.item_list_add_card_button).setOnClickListener(this);
		findViewById(R.id.item_list_add_stack_button).setOnClickListener(this);
		findViewById(R.id.item_list_learn_button).setOnClickListener(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CardNode node = getNodeAt(position);
				if (node == null) {
					mMenuCardIdx = ((Cursor) getListAdapter().getItem(position)).getInt(0);
					mComCode = COM_CARD_MENU;
					Alerts.selectionDialog(_ItemListPage.this, _ItemListPage.this, "Card", new String[] {"Statistics"});
					return true;
				}
				showStackMenu(node);
				return true;
			}
		});

		mSearchRunnable = new SearchPatternRunnable(this);
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSearchText = s.toString();
				mSearchMode = Settings.sSearchMode;
				mSearchCaseSensitive = Settings.sSearchCaseSensitive;
				mHandler.removeCallbacks(mSearchRunnable);
				mHandler.postDelayed(mSearchRunnable, 300);
			}
		});

		readIntent(getIntent());
		if (savedInstanceState == null) {
			handleSharedText(getIntent());
		} else if (mCardListMode == MODE_STACK && savedInstanceState.getStringArray("nodePath") != null) {
			CardNode node = sTopNode.getNode(savedInstanceState.getStringArray("nodePath"));
			if (node != null) mNode = node;
		}
		mProfiler.addSplit("views");
		if (Settings.sDebugMode) mProfiler.dumpToLog();
	}

	/** Takes the stack and the list mode another page asks for. */
	private void readIntent(Intent intent) {
		String[] nodePath = intent.getStringArrayExtra("nodePath");
		mNode = nodePath != null ? sTopNode.getNode(nodePath) : null;
		if (mNode == null) mNode = sTopNode;
		mFilterText = intent.getStringExtra("filterText");
		mTitle = intent.getStringExtra("title");
		if (mTitle == null) mTitle = intent.getStringExtra("filterDescription");
		mFromCardEdit = intent.getBooleanExtra("fromCardEdit", false);
		switch (intent.getIntExtra("showLastMode", 0)) {
			case 9:
				mCardListMode = MODE_CARD_SEARCH;
				break;
			case 11:
				mCardListMode = MODE_STACK_SEARCH;
				break;
			case -3:
				mCardListMode = MODE_SIMILAR;
				break;
			default:
				mCardListMode = mFilterText != null ? MODE_FILTER : MODE_STACK;
		}
		mHighlightedCardIdx = intent.getIntExtra("highlightedCardIdx", -1);
		mConnectedCardIdxs.clear();
		mSimilarCardIdxs = null;
		String inText = intent.getStringExtra("inText");
		if (inText != null && !inText.isEmpty()) {
			String[] ids = inText.split(",");
			mSimilarCardIdxs = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				mSimilarCardIdxs[i] = Integer.parseInt(ids[i].trim());
				mConnectedCardIdxs.add(mSimilarCardIdxs[i]);
			}
		}
		boolean search = mCardListMode == MODE_CARD_SEARCH || mCardListMode == MODE_STACK_SEARCH;
		mSearchEdit.setVisibility(search ? View.VISIBLE : View.GONE);
		String searchText = intent.getStringExtra("searchText");
		if (search && searchText != null && !searchText.isEmpty()) mSearchEdit.setText(searchText);
	}

	/**
	 * Text shared with the program: "sharedCard" makes a new card of it, "appendToCard" appends it
	 * to the card shared to last; "shareStack" imports it as a new stack.
	 */
	private void handleSharedText(Intent intent) {
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text == null) return;
		// "itemPath/cardIdx" of the card shared to last
		String target = Settings.getLatestShareTargetPath();
		int slash = target.lastIndexOf('/');
		CardNode targetNode = slash > 0 ? sTopNode.getNode(target.substring(0, slash).split("/", -1)) : null;
		if (intent.getBooleanExtra("shareStack", false)) {
			// the cards go into a new stack named by the subject, below the top
			String name = subject == null || subject.trim().isEmpty() ? "Shared" : CardNode.validateName(subject.trim());
			CardNode node = FileIo.importCardsFromString(this, text, sTopNode.getFullName(), name, null);
			sTopNode.saveToNodeDatabase(TAG);
			if (node != null) {
				node.invalidateNumbers(256, -2);
				mNode = node;
			}
		} else if ("appendToCard".equals(subject) && targetNode != null && cardExists(target.substring(slash + 1))) {
			editCard(Integer.parseInt(target.substring(slash + 1)), text.split("\t", -1), false);
		} else if ("sharedCard".equals(subject) || "appendToCard".equals(subject)) {
			if (targetNode == null || targetNode == sTopNode) targetNode = mNode != sTopNode ? mNode
					: sTopNode.getnSubNodes() > 0 ? sTopNode.getNode(0) : null;
			if (targetNode == null) {
				Alerts.longToast(this, "Add a stack first to keep the shared card in.");
				return;
			}
			long idx = targetNode.insertNewCard(null);
			editCard((int) idx, text.split("\t", -1), true);
		}
	}

	private boolean cardExists(String id) {
		Cursor cursor = sDatabase.getReadableDatabase().query("FlashCards", new String[] {"_id"}, "_id = ?",
				new String[] {id}, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("nodePath", mNode.getFullNameElements());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readIntent(intent);
		handleSharedText(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sContext = this;
		doDailyCommit();
		if (sStartStepByStep) {
			sStartStepByStep = false;
			mInTour = true;
			Alerts.longToast(this, "Step by step: tap a stack to open it, tap \"Learn\" to learn its cards "
					+ "and \"Add card\" to make new ones.");
		}
		refresh(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mInTour = false;
		mHandler.removeCallbacks(mSearchRunnable);
		sTopNode.saveToNodeDatabase(TAG);
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) mCursor.close();
		super.onDestroy();
	}

	/**
	 * On the first start on a new day the auto stacks get their daily count of new cards
	 * (CardNode.doAuto), unless days without activation are left; the counters of the day start
	 * anew, and the days of use (Settings.sUniqueDaysUsed) count one more.
	 */
	private void doDailyCommit() {
		CardDatabase.sCurrDay = -1; // the day is read anew
		int today = CardDatabase.getTodayAsDay();
		if (today == Settings.sLastReviewDay) return;
		Settings.setLastReviewDay(today);
		Settings.incUniqueDaysUsed();
		int committed = 0;
		if (Settings.sSkipActivationDays > 0) Settings.setSkipActivationDays(this, Settings.sSkipActivationDays - 1);
		else committed = sTopNode.doAuto(1000);
		Settings.setCommittedToday(committed);
		Settings.setManCommittedToday(0);
		sTopNode.saveToNodeDatabase(TAG);
		// the auto stacks that had no new card left
		String fulfilled = Settings.getAutoCommitsFulfilled();
		if (!fulfilled.isEmpty()) {
			Alerts.longToast(this, "No new cards left to commit in:\n" + fulfilled);
			Settings.setAutoCommitsFulfilled("");
		}
	}

	// ----- the list

	/** Shows the current stack, filter or search anew; keepPosition keeps the scroll position. */
	private void refresh(boolean keepPosition) {
		if (mCardListMode == MODE_CARD_SEARCH && !mSearchText.isEmpty()
				|| mCardListMode == MODE_STACK_SEARCH && !mSearchText.isEmpty()) {
			queueToExecuteInBackground(COM_SEARCH);
			return;
		}
		showCursor(queryList(), keepPosition);
	}

	/**
	 * The rows of the list: in a stack its sub stacks and then its cards; otherwise the cards of
	 * the filter, or the stacks of a stack search.
	 */
	private Cursor queryList() {
		if (ItemListAdapter.sForceRecount) {
			ItemListAdapter.sForceRecount = false;
			sTopNode.invalidateNumbers(256, -2);
		}
		String orderBy = mNode.getOrderBy();
		mNodeRows = 0;
		switch (mCardListMode) {
			case MODE_STACK:
				MatrixCursor nodes = new MatrixCursor(COLUMNS);
				String path = mNode.getFullName();
				for (int i = 0; i < mNode.mNodes.size(); i++) {
					CardNode node = mNode.mNodes.get(i);
					nodes.addRow(new Object[] {-(i + 1), node.getName(), node.getName(), "", "", "", "", "", "", "", 0,
							node.getSelected() ? 1 : 0, 0, 1, path, 0, 0, 0, 0, 0, ""});
				}
				mNodeRows = nodes.getCount();
				return new MergeCursor(new Cursor[] {nodes, queryTable("FlashCards", mNode.getSqlFullNameExact(), null, orderBy)});
			case MODE_STACK_SEARCH:
				sTopNode.saveToNodeDatabase(TAG);
				return queryTable("NodeTable", mFilterText, null, "Node COLLATE NOCASE ASC");
			default:
				return queryTable("FlashCards", mFilterText, null, orderBy);
		}
	}

	private Cursor queryTable(String table, String where, String[] args, String orderBy) {
		String[] columns = COLUMNS.clone();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].startsWith("Field") || columns[i].equals("BondId") || columns[i].equals("Node")) {
				columns[i] = "IFNULL(" + columns[i] + ", '') AS " + columns[i];
			} else if (columns[i].equals("IsNode")) {
				columns[i] = "IFNULL(IsNode, 0) AS IsNode";
			}
		}
		return sDatabase.getReadableDatabase().query(table, columns, where, args, null, null, orderBy);
	}

	/** Puts the rows into the list. */
	private void showCursor(Cursor cursor, boolean keepPosition) {
		int firstPos = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		int top = first == null ? 0 : first.getTop();

		mIsTopNode = mNode == sTopNode;
		sStackIcons = Settings.sStackIcons;
		ItemListAdapter.sCardListMode = mCardListMode;
		ItemListAdapter.sParentNode = mNode;
		ItemListAdapter.sLearningModel = Settings.sLearningModel;
		ItemListAdapter.sIsFamiliarCards = mCardListMode == MODE_SIMILAR;
		mBookmarkedSet = new HashSet<Integer>();
		for (String id : Settings.getBookmarkedList().split(",")) {
			if (id.trim().matches("\\d+")) mBookmarkedSet.add(Integer.parseInt(id.trim()));
		}
		mGroupIdx = null;
		if (mCardListMode == MODE_SIMILAR && CardTopNode.sIdxLevelMap != null) {
			// similar cards are grouped by their level
			mGroupIdx = new int[cursor.getCount()];
			for (int pos = 0; cursor.moveToPosition(pos); pos++) {
				Integer level = CardTopNode.sIdxLevelMap.get(cursor.getInt(0));
				mGroupIdx[pos] = level == null ? 0 : level;
			}
		}
		String searchText = mCardListMode == MODE_CARD_SEARCH || mCardListMode == MODE_STACK_SEARCH ? mSearchText : "";
		ItemListAdapter adapter = new ItemListAdapter(this, R.layout.item_list_page_row, cursor, FROM, new int[FROM.length], 2,
				false, false, searchText, mSearchMode, Settings.sSearchFields, mSearchCaseSensitive, true, true, -1, 0,
				false, mNode);
		setListAdapter(adapter);
		if (mCursor != null && mCursor != cursor) mCursor.close();
		mCursor = cursor;
		if (keepPosition) getListView().setSelectionFromTop(firstPos, top);

		updateTitle();
	}

	private void updateTitle() {
		boolean inStack = mCardListMode == MODE_STACK;
		String path = mNode.getFullName();
		String name = mNode == sTopNode ? getString(R.string.app_name) : path.substring(path.indexOf('/') + 1);
		mTitleView.setText(inStack || mTitle == null ? Tools.addIconsCurly(this, name, 1) : mTitle);
		mUpButton.setVisibility(inStack && mNode != sTopNode ? View.VISIBLE : View.INVISIBLE);
		mButtonGroup.setVisibility(inStack ? View.VISIBLE : View.GONE);
		findViewById(R.id.item_list_add_card_button).setVisibility(mNode != sTopNode ? View.VISIBLE : View.GONE);
		if (mFoMLevel > 0) {
			mTitleImage.setImageResource(Constants.SPLASH_IDS[mFoMIcon % Constants.SPLASH_IDS.length]);
			mTitleImage.setVisibility(View.VISIBLE);
		}
	}

	/** The stack of a list row; null for a card row. */
	private CardNode getNodeAt(int position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		if (cursor == null || cursor.getInt(cursor.getColumnIndex("IsNode")) != 1) return null;
		String fullName = cursor.getString(cursor.getColumnIndex("ItemPath")) + "/" + cursor.getString(cursor.getColumnIndex("Node"));
		return sTopNode.getNode(fullName.split("/", -1));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		CardNode node = getNodeAt(position);
		if (node != null) {
			openNode(node);
		} else {
			Cursor cursor = (Cursor) getListAdapter().getItem(position);
			editCard(cursor.getInt(0), position - mNodeRows);
		}
	}

	/** Shows the stack in the list, leaving a filter or search. */
	private void openNode(CardNode node) {
		mNode = node;
		mCardListMode = MODE_STACK;
		mFilterText = null;
		mSearchEdit.setVisibility(View.GONE);
		refresh(false);
	}

	@Override
	public void onBackPressed() {
		if (mCardListMode == MODE_STACK && mNode != sTopNode && mNode.getParent() != null) {
			openNode(mNode.getParent());
			return;
		}
		if (mFromCardEdit && !mSearchText.isEmpty()) {
			// the card page inserts the text searched for
			setResult(RESULT_OK, getIntent().putExtra("searchText", mSearchText));
		}
		super.onBackPressed();
	}

	// ----- background commands

	/** Runs the command of this page on the background thread after those queued before. */
	void queueToExecuteInBackground(final int comCode) {
		synchronized (sComFifo) {
			sComFifo.add(new Runnable() {
				@Override
				public void run() {
					executeInBackground(comCode);
				}
			});
			if (sWorker != null) return;
			sWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable command;
						synchronized (sComFifo) {
							if (sComFifo.isEmpty()) {
								sWorker = null;
								return;
							}
							command = sComFifo.poll();
						}
						command.run();
					}
				}
			});
			sWorker.start();
		}
	}

	private void executeInBackground(int comCode) {
		try {
			switch (comCode) {
				case COM_SEARCH:
					final Cursor cursor = querySearch();
					cursor.getCount(); // fills the cursor here rather than on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) cursor.close();
							else showCursor(cursor, false);
						}
					});
					break;
				case COM_REPLACE_ALL:
					// the page replaced up to the card and field shown; the rest of its cards follow here
					sTopNode.replaceSearchText(mReplaceData.getStringExtra("inText"), mReplaceData.getIntExtra("cardPos", 0),
							mReplaceData.getIntExtra("fieldPos", 0), Settings.getSearchText(), Math.min(6, Settings.getSearchMode()),
							Settings.getSearchCaseSensitive(), -1, mReplaceData.getStringExtra("replaceText"), null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) refresh(true);
						}
					});
					break;
			}
		} catch (Exception e) {
			Tools.handleException(e);
		}
	}

	/**
	 * Card search: the cards of the stack and its sub stacks with the text in one of the fields
	 * searched (Settings.sSearchFields). Stack search: the stacks below with the text in the name.
	 */
	private Cursor querySearch() {
		if (mSearchText.isEmpty()) return queryList(); // as refresh: empty text is no search
		ArrayList<String> args = new ArrayList<String>();
		String where = searchWhere(args);
		if (mCardListMode == MODE_STACK_SEARCH) {
			sTopNode.saveToNodeDatabase(TAG);
			return queryTable("NodeTable", where, args.toArray(new String[0]), "Node COLLATE NOCASE ASC");
		}
		return queryTable("FlashCards", where, args.toArray(new String[0]), mNode.getOrderBy());
	}

	/** The where clause of the search, its values put into args. */
	private String searchWhere(ArrayList<String> args) {
		String pattern = mSearchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		// search modes 0 whole text, 1 starts with, 3 ends with, else anywhere
		pattern = (mSearchMode == 0 || mSearchMode == 1 ? "" : "%") + pattern + (mSearchMode == 0 || mSearchMode == 3 ? "" : "%");
		StringBuilder where = new StringBuilder(mNode.getSqlFullNameLoose()).append(" AND (");
		if (mCardListMode == MODE_STACK_SEARCH) {
			where.append("Node LIKE ? ESCAPE '\\'");
			args.add(pattern);
		} else {
			for (int i = 0; i < 8; i++) {
				if (!Settings.sSearchFields[i]) continue;
				where.append(args.isEmpty() ? "" : " OR ").append("Field").append(i + 1).append(" LIKE ? ESCAPE '\\'");
				args.add(pattern);
			}
			if (args.isEmpty()) where.append("0");
		}
		where.append(")");
		return where.toString();
	}

	// ----- pages started from here

	/**
	 * Opens the card on the card page. In a stack the page can step through the stack's cards
	 * (position is the card's place among them); fields are texts to put into the card.
	 */
	private void editCard(int cardIdx, int position) {
		Intent intent = new Intent(this, _CardEditPage.class);
		intent.putExtra("cardIdx", cardIdx);
		intent.putExtra("title", getString(R.string.card_edit_page));
		intent.putExtra("restoreIdx", sDatabase.getRestoreIdxAndInc());
		if (mCardListMode == MODE_STACK) {
			intent.putExtra("filterText", mNode.getSqlFullNameExact());
			intent.putExtra("orderBy", mNode.getOrderBy());
			intent.putExtra("filterPos", position);
			intent.putExtra("filterMaxPos", mCursor.getCount() - mNodeRows);
		}
		mInEditMode = true;
		startActivityForResult(intent, AR_CARD_EDIT);
	}

	private void editCard(int cardIdx, String[] fields, boolean isNewCard) {
		Intent intent = new Intent(this, _CardEditPage.class);
		intent.putExtra("cardIdx", cardIdx);
		intent.putExtra("title", getString(isNewCard ? R.string.add_card_button : R.string.card_edit_page));
		intent.putExtra("restoreIdx", sDatabase.getRestoreIdxAndInc());
		intent.putExtra("isNewCard", isNewCard);
		intent.putExtra("fields", fields);
		mInEditMode = true;
		startActivityForResult(intent, AR_CARD_EDIT);
	}

	private void learn(CardNode node) {
		Intent intent = new Intent(this, _CardPlayPage.class);
		intent.putExtra("nodePath", node.getFullNameElements());
		intent.putExtra("selectionMode", 0);
		intent.putExtra("searchText", "");
		intent.putExtra("filterText", "");
		mInEditMode = false;
		startActivityForResult(intent, AR_PLAY);
	}

	/** The commit page: new cards of the stack into study, once or daily (auto). */
	private void commit(CardNode node, boolean startWithOnce) {
		Intent intent = new Intent(this, _CommitPage.class);
		intent.putExtra("fullPath", node.getFullName());
		intent.putExtra("selectionMode", 0);
		intent.putExtra("auto", node.getAuto());
		intent.putExtra("title", "Activate Cards");
		intent.putExtra("startWithOnce", startWithOnce);
		intent.putExtra("enableAuto", true);
		startActivityForResult(intent, AR_COMMIT);
	}

	private void configure(CardNode node) {
		Intent intent = new Intent(this, _StackConfigPage.class);
		intent.putExtra("nodeFullName", node.getFullName());
		startActivityForResult(intent, AR_STACK_CONFIG);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.item_list_up_button) {
			onBackPressed();
		} else if (id == R.id.item_list_add_card_button) {
			editCard((int) mNode.insertNewCard(null), null, true);
		} else if (id == R.id.item_list_add_stack_button) {
			Intent intent = new Intent(this, _LanguageWizardPage.class);
			intent.putExtra("node", mNode.getFullName());
			// a language stack gets the wizard's own mode (no wizMod): its topics with their words
			if (!mNode.isLanguageStack()) intent.putExtra("wizMod", -1);
			startActivityForResult(intent, AR_LANGUAGE_WIZARD);
		} else if (id == R.id.item_list_learn_button) {
			learn(mNode);
		} else if (id == R.id.item_list_menu_button) {
			mComCode = COM_MENU;
			Alerts.selectionDialog(this, this, "Menu", new String[] {"Search cards", "Search stacks", "Filter cards",
					"Statistics", "Configure the stack", "Preferences", "Import cards", "Export the stack", "Language wizard", "Replace", "Donate", "Quizlet"});
		}
	}

	private void showStackMenu(CardNode node) {
		mMenuNode = node;
		mComCode = COM_STACK_MENU;
		Alerts.selectionDialog(this, this, node.getName(), new String[] {"Learn", "Configure", "Add card", "Statistics", "Commit cards", "Multi edit"});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mComCode == COM_MERGE_OPTIONS) {
			// the merge options leave no item chosen
			if (Alerts.isPositive()) startFileTask();
			return;
		}
		if (mComCode == COM_QUIZLET_HELP) {
			if (Alerts.isPositive()) selectQuizlet();
			return;
		}
		if (!Alerts.isPositive() || Alerts.sIntResult < 0) return;
		switch (mComCode) {
			case COM_MENU:
				switch (Alerts.sIntResult) {
					case 0:
						_SearchHelpPage.gotoCardSearch(this, mNode, TAG, false);
						break;
					case 1:
						_SearchHelpPage.gotoStackSearch(this, mNode, TAG, false);
						break;
					case 2:
						Intent filter = new Intent(this, _FilterPage.class);
						filter.putExtra("node", mNode.getFullName());
						filter.putExtra("orderBy", mNode.getOrderBy());
						filter.putExtra("sortConfig", mNode.getSortConfig());
						startActivity(filter);
						break;
					case 3:
						showStatistics(mNode);
						break;
					case 4:
						configure(mNode);
						break;
					case 5:
						startActivityForResult(new Intent(this, _PrefPage.class), AR_PREFS);
						break;
					case 6:
					case 7:
						mExport = Alerts.sIntResult == 7;
						mComCode = mExport ? COM_EXPORT : COM_IMPORT;
						int[] types = mExport ? EXPORT_TYPES : IMPORT_TYPES;
						String[] names = new String[types.length];
						for (int i = 0; i < types.length; i++)
							names[i] = "*." + Constants.FILETYPE_EXTENSIONS[types[i]].replace("-", ", *.") + (types[i] == 42 ? " (ASCII)" : "");
						Alerts.selectionDialog(this, this, mExport ? "Export the stack" : "Import cards", names);
						break;
					case 8:
						// no wizMod: the wizard's own mode, adding a language (or a topic to a language stack)
						startActivityForResult(new Intent(this, _LanguageWizardPage.class).putExtra("node", mNode.getFullName()), AR_LANGUAGE_WIZARD);
						break;
					case 9:
						replace();
						break;
					case 10:
						startActivity(new Intent(this, _DanationPage.class));
						break;
					case 11:
						Alerts.showContextHelp(this, this, new SpannableStringBuilder(getText(R.string.quizlet_help)), COM_QUIZLET_HELP, false);
						break;
				}
				break;
			case COM_STACK_MENU:
				switch (Alerts.sIntResult) {
					case 0:
						learn(mMenuNode);
						break;
					case 1:
						configure(mMenuNode);
						break;
					case 2:
						editCard((int) mMenuNode.insertNewCard(null), null, true);
						break;
					case 3:
						showStatistics(mMenuNode);
						break;
					case 4:
						commit(mMenuNode, false);
						break;
					case 5:
						Intent multiEdit = new Intent(this, _MultiEditPage.class);
						multiEdit.putExtra("op", 87);
						multiEdit.putExtra("nodeFullName", mMenuNode.getFullName());
						multiEdit.putExtra("selectionMode", 0);
						multiEdit.putExtra("lookExact", true);
						multiEdit.putExtra("filterText", "");
						startActivity(multiEdit);
						break;
				}
				break;
			case COM_CARD_MENU:
				startActivity(new Intent(this, _StatCardPage.class).putExtra("cardIdx", mMenuCardIdx));
				break;
			case COM_IMPORT:
			case COM_EXPORT:
				// an export names its file, an import picks existing ones
				mFileType = (mExport ? EXPORT_TYPES : IMPORT_TYPES)[Alerts.sIntResult];
				Alerts.fileSelector(this, R.string.select_file_page, Settings.mSdPath + "/Files",
						mExport ? mNode.getName() + "." + Constants.FILETYPE_EXTENSIONS[mFileType] : "", mFileType, mExport, mExport,
						AR_SELECT_FILE, false, 0);
				break;
		}
	}

	/** The import or export type of the file by its ending; the type chosen where the ending is unknown or shared (mtbx). */
	private int fileTypeOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (mExport && (ext.equals("csv") || ext.equals("tsv"))) return ext.equals("csv") ? 20 : 21;
		for (int type : mExport ? EXPORT_TYPES : IMPORT_TYPES) {
			if (Arrays.asList(Constants.FILETYPE_EXTENSIONS[type].split("-")).contains(ext)) return type == 31 && mFileType == 42 ? 42 : type;
		}
		return mFileType;
	}

	/** Asks for the merge options before an import that may merge with the cards there, then imports or exports. */
	private void importOrExport() {
		int type = fileTypeOf(mFileNames.split("\\|")[0]);
		if (!mExport && Settings.sMergeImport && type != 4 && type != 25 && type != 33 && type != 32) {
			mComCode = COM_MERGE_OPTIONS;
			Alerts.reuseCardsConfigDialog(this, this, Settings.getMoText(this), Settings.getMoTextCM(this), Settings.getMoProgress(this),
					Settings.getMoFamily(this), Settings.getMoConfig(this), Settings.getMoTM(this), false);
		} else {
			startFileTask();
		}
	}

	private void startFileTask() {
		Settings.sAsyncRunning = true;
		new FileTask(mExport ? COM_EXPORT : COM_IMPORT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	/** Imports the files chosen into the stack shown, or exports that stack to the file, then shows the outcome. */
	private class FileTask extends AsyncTaskEx<Context, Integer, String> {
		private final CardNode mStack = mNode;
		private final String mPath = mFilePath, mNames = mFileNames;

		FileTask(int comCode) {
			super(_ItemListPage.this, null, comCode, R.string.progress_undefined, true, true, false);
		}

		@Override
		protected String doInBackground(Context... params) {
			Context context = params[0];
			StringBuilder results = new StringBuilder();
			int nCards = 0;
			CardTopNode.sExceptionHappened = false;
			for (String name : mNames.split("\\|")) {
				CardTopNode.sTransactionResult = "";
				int type = fileTypeOf(name);
				if (comCode == COM_EXPORT) {
					nCards += sTopNode.exportCardsToFile(context, mPath, name, mStack, 0, false, "", type, true, true, true, this);
				} else if (type == 33 || type == 32) {
					// a backup replaces all stacks and cards
					new CardDatabase(context, mPath, name, type, true, this);
				} else if (type == 25) {
					AnyMemoDb anyMemo = new AnyMemoDb(context, sTopNode, mStack, sDatabase, mPath, name);
					if (anyMemo.mLoaded) nCards += anyMemo.importAnyMemo(name, this);
					anyMemo.remove();
				} else {
					sTopNode.importCardsFromFile(context, null, mPath, name, mStack.getFullName(), type, null, this);
				}
				results.append(CardTopNode.sTransactionResult);
			}
			CardTopNode.sTransactionResult = results.toString();
			return comCode == COM_EXPORT ? nCards + " cards exported" : nCards > 0 ? nCards + " cards imported" : FileIo.getMergeResultsMsg(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Settings.sAsyncRunning = false;
			// a backup brings its own stacks, the one shown may be gone
			CardNode node = sTopNode.getNode(mNode.getFullNameElements());
			mNode = node != null ? node : sTopNode;
			sTopNode.saveToNodeDatabase(TAG);
			refresh(false);
			Tools.handlePostExecuteMessages(_ItemListPage.this, result, 0, Gravity.BOTTOM);
		}
	}

	/**
	 * Search and replace in the cards of the card search shown (none outside a search), in the
	 * order of CardTopNode.getIdxWhere's query, as replaceSearchText counts them after Replace all.
	 */
	private void replace() {
		StringBuilder ids = new StringBuilder();
		if (mCardListMode == MODE_CARD_SEARCH && !mSearchText.isEmpty()) {
			Settings.setSearchText(mSearchText);
			ArrayList<String> args = new ArrayList<String>();
			Cursor cursor = sDatabase.getReadableDatabase().query("FlashCards", new String[] {"_id"},
					searchWhere(args), args.toArray(new String[0]), null, null, null);
			while (cursor.moveToNext()) ids.append(ids.length() > 0 ? "," : "").append(cursor.getInt(0));
			cursor.close();
		}
		Intent intent = new Intent(this, _ReplacePage.class);
		intent.putExtra("searchNodeName", mNode.getFullName());
		if (ids.length() > 0) intent.putExtra("inText", ids.toString());  // without cards found none
		intent.putExtra("inSelection", false);
		intent.putExtra("subTitle", "\"" + mSearchText);
		startActivityForResult(intent, AR_REPLACE);
	}

	/** Quizlet sets to become stacks below the open stack, searched by its name. */
	private void selectQuizlet() {
		_SelectItemPage.cleanStatic();
		Intent intent = new Intent(this, _SelectQuizletPage.class);
		intent.putExtra("source", mNode == sTopNode ? "" : mNode.getName());
		intent.putExtra("language", mNode.getLanguage2());
		intent.putExtra("canMultiSel", true);  // its OK takes every set chosen
		startActivityForResult(intent, AR_QUIZLET);
	}

	private void showStatistics(CardNode node) {
		Intent intent = new Intent(this, _StatPage.class);
		intent.putExtra("nodePath", node.getFullName());
		intent.putExtra("searchText", "");
		intent.putExtra("filterText", "");
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case AR_LANGUAGE_WIZARD:
				// the wizard asks for the full configuration of the stacks it made
				if (resultCode == RESULT_FIRST_USER && sSubNodes != null && sSubNodes.length > 0 && sSubNodes[0] != null) {
					configure(sSubNodes[0]);
				} else if (resultCode == RESULT_OK && sSubNodes != null && data.getBooleanExtra("addNewLanguage", false)) {
					// a new language: its stack ("{Es} Spanish", as the wizard names it) takes the topic's stacks with their words
					String foreign = sSubNodes[0].getLanguage2();
					CardNode language = sTopNode.insertNode(new CardNode(sDatabase, sTopNode, sTopNode, "{" + Tools.getLangShort(foreign) + "} " + Tools.getLangLong(foreign), true, false));
					language.copyConfigFrom(sSubNodes[0]);
					language.setLearningLevel(data.getIntExtra("learningLevel", 0)); // chosen levels (wizard source 1)
					language.setUseMP3s(data.getIntArrayExtra("useMP3s")); // voice MP3s chosen; none given: inherited
					for (CardNode node : FileIo.importCardsFromDicTable(this, language, sSubNodes, data.getStringExtra("chapters").split("\t"), true, false, null))
						if (node != null) node.setSelected(false);
					sTopNode.saveToNodeDatabase(TAG);
					refresh(false);
				} else if (resultCode == RESULT_OK && sSubNodes != null) {
					// the wizard hands over the new stacks; they go below their parent stack
					for (CardNode node : sSubNodes)
						if (node != null && node.getParent().getNode(node.getName()) == null) node.getParent().insertNode(node);
					sTopNode.saveToNodeDatabase(TAG);
					refresh(false);
				}
				break;
			case AR_PREFS:
				// colors, orientation and font sizes are taken over when the page is built
				recreate();
				break;
			case AR_CARD_EDIT:
				// the card page moved the card up to the stack of this level
				if (resultCode == RESULT_OK && data != null && data.hasExtra("targetLevel")) {
					CardNode node = mNode;
					while (node.getParent() != null && node.getNodeLevel() > data.getIntExtra("targetLevel", 0)) {
						node = node.getParent();
					}
					openNode(node);
				}
				break;
			case AR_STACK_CONFIG:
				// the configuration page hands a rename back: the stack and its cards move to the new name
				if (resultCode == RESULT_OK && data != null && data.getIntExtra("comCode", 0) == 1) {
					sTopNode.moveSelection(sTopNode.getNode(data.getStringExtra("sourceNodeFullName").split("/", -1)), 0, true, "",
							sTopNode.getNode(data.getStringExtra("targetNodeParentFullName").split("/", -1)), data.getStringExtra("targetNodeName"), null);
					sTopNode.saveToNodeDatabase(TAG);
					refresh(false);
				}
				break;
			case AR_SELECT_FILE:
				// the file page gives the folder and the names of the files chosen, "|" between them
				if (resultCode == RESULT_OK && data != null) {
					String path = data.getStringExtra("currPath");
					mFilePath = path.startsWith("/") ? path : "/" + path;
					mFileNames = data.getStringExtra("currName");
					int type = fileTypeOf(mFileNames.split("\\|")[0]);
					if (type < 18 || type > 21) {
						importOrExport();
						break;
					}
					// a text file: its format first
					String[] f = FileIo.sFormat == null ? FileIo.DEFAULT_FORMAT : FileIo.sFormat;
					Intent format = new Intent(this, _TextFormatPage.class);
					format.putExtra("function", mExport ? "exportToTextfile" : "importFromTextfile");
					format.putExtra("columnBreak", f[0]);
					format.putExtra("columnDivider", f[1]);
					format.putExtra("lineDivider", f[2]);
					format.putExtra("encoding", f[3]);
					format.putExtra("previewText", "");
					format.putExtra("previewPath", mFilePath);
					format.putExtra("previewFilename", mExport ? "" : mFileNames.split("\\|")[0]);
					format.putExtra("textFormatMode", mExport ? 1 : 0);
					startActivityForResult(format, AR_TEXT_FORMAT);
				}
				break;
			case AR_TEXT_FORMAT:
				// the format the text import and export read; an export takes the file ending chosen
				if (resultCode == RESULT_OK && data != null) {
					FileIo.sFormat = new String[] {data.getStringExtra("columnBreak"), data.getStringExtra("columnDivider"),
							data.getStringExtra("lineDivider"), data.getStringExtra("encoding"), String.valueOf(data.getIntExtra("ignoreLines", 0)),
							data.getBooleanExtra("firstColumnIsCardId", false) ? "true" : ""};
					String ext = data.getStringExtra("fileExt");
					if (mExport && ext != null) {
						int dot = mFileNames.lastIndexOf('.');
						mFileNames = (dot > 0 ? mFileNames.substring(0, dot) : mFileNames) + "." + ext;
					}
					importOrExport();
				}
				break;
			case 200:
				// the translate page (started with this page as its context) returns a word pair
				if (resultCode == RESULT_OK && data != null && !data.getStringExtra("target").isEmpty()) {
					CardNode node = sTopNode.getNode(data.getStringExtra("node").split("/", -1));
					if (node == null || node == sTopNode) break;
					String source = data.getStringExtra("source"), target = data.getStringExtra("target");
					String[] fields = data.getBooleanExtra("translate1To2", true) ? new String[] {source, target} : new String[] {target, source};
					if (data.getBooleanExtra("editCard", false)) {
						editCard((int) node.insertNewCard(null), fields, true);
					} else {
						node.insertNewCard(fields);
						refresh(true);
					}
				}
				break;
			case AR_PLAY:
				// the play page found nothing to learn: new cards can be committed instead
				if (resultCode == RESULT_FIRST_USER && data != null) commit(sTopNode.getNode(data.getStringArrayExtra("nodePath")), true);
				break;
			case AR_COMMIT:
				// mode 1 (Once) commits nCards new cards now; Auto sets the daily count as the
				// configuration does, and Manual, without nCards, turns it off
				if (resultCode == RESULT_OK && data != null) {
					CardNode node = sTopNode.getNode(data.getStringExtra("fullPath").split("/", -1));
					int nCards = data.getIntExtra("nCards", 0);
					if (data.getIntExtra("mode", 0) == 1) {
						int committed = node.doCommitOnce(0, nCards);
						Settings.setCommittedToday(Settings.sCommittedToday + committed);
						Settings.setManCommittedToday(Settings.sManCommittedToday + committed);
					} else node.setAuto(nCards, nCards > 0);
					sTopNode.saveToNodeDatabase(TAG);
					refresh(true);
				}
				break;
			case AR_REPLACE:
				if (resultCode == RESULT_OK && data != null) {
					mReplaceData = data;
					queueToExecuteInBackground(COM_REPLACE_ALL);
				}
				break;
			case AR_QUIZLET:
				// each set chosen becomes a stack of its cards below the open stack
				if (resultCode == RESULT_OK && _SelectItemPage.mDownloadedCats != null) {
					String[] f = FileIo.sFormat == null ? FileIo.DEFAULT_FORMAT : FileIo.sFormat;
					for (ListItem elem : _SelectItemPage.mDownloadedCats.items) {
						QuizletItem set = (QuizletItem) elem;
						StringBuilder text = new StringBuilder();
						for (QuizletCardItem card : set.cards)
							text.append(set.isReverse ? card.definition : card.term).append(f[1])
									.append(set.isReverse ? card.term : card.definition).append(f[2]);
						CardNode node = FileIo.importCardsFromString(this, text.toString(), mNode.getFullName(), CardNode.validateName(set.name), null);
						if (node != null) node.setSource("QZ");
					}
					sTopNode.saveToNodeDatabase(TAG);
					refresh(false);
				}
				_SelectItemPage.cleanStatic();
				break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
}
