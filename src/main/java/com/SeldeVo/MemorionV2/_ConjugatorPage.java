/*
 * Conjugation screen that downloads a verb's conjugation page for a chosen language, shows it in a
 * WebView, and turns the parsed result into flashcards or into text handed back to the calling
 * screen. ConjugateTask fetches and trims the HTML off the UI thread and loads it into the
 * WebView. When the page finishes loading, a JavaScript bridge sends the rendered body into
 * processContent, which parses it with extractVerbFromHtml and chooses which action buttons to
 * show. Buttons set mComCode and mComStage and then call onDismiss, a step machine that each
 * dialog re-enters when it is dismissed. Card writing goes through writeConjugatedCards, either
 * directly or via CreateCardsTask, and relies on the top node and database held in static fields
 * of _ItemListPage.
 */
package com.SeldeVo.MemorionV2;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance acts as its own click, dialog-dismiss, touch and focus listener, so every button,
 * dialog and edit field on the page reports back to the methods below rather than to separate
 * listener objects.
 */
public class _ConjugatorPage extends
        MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Request code 0; onActivityResult finishes this page whenever a result with request code 0
     * comes back.
     */
    final int AR_SHARE_CARD = 0;
    private static String TAG = "_ConjugatePage";
    static final String VERB_PARENT_NAME = "Verbs";
    static final String LINK_VERB_INTERFERENCE = "v";
    /**
     * Languages for which cards can be made. Tools.contains compares these against mLanguage, so
     * mLanguage must use this exact "Name (Code)" form. ConjugateTask.start and
     * extractVerbFromHtml compare against the same form. Russian has parser rules below but is not
     * listed, so its card buttons show the unsupported-language warning instead.
     */
    public static String[] LANGUAGES_CARDS = {"Brazilian (Pt-BR)", "Bulgarian (Bg)", "Catalan (Ca)", "Danish (Da)", "English (En)",
            "French (Fr)", "German (De)", "Greek (El)", "Hindi (Hi)", "Hungarian (Hu)", "Italian (It)", "Latin (La)", "Norwegian (No)",
            "Persian (Fa)", "Polish (Pl)", "Portuguese (Pt)", "Romanian (Ro)", "Spanish (Es)", "Swahili (Sw)", "Swedish (Sv)", "Turkish (Tr)",
            "Ukrainian (Uk)"};
    private static Context sContext;

    public static Drawable sIcon;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private _ConjugatorPage mPConjugatePage;

    private static String mHtml = "";
    /**
     * Static, so its value carries over between instances of the page. onCreate turns a null value
     * into an empty string, and a non-empty value enables the make-cards and add-play buttons.
     */
    public static String sText = "";
    /**
     * These view references are static and are reassigned in each onCreate. The inner task and
     * bridge classes reach them through the outer class.
     */
    private static WebView mWebView = null;
    private static ImageButton mMakeCardsButton = null;
    private static ImageButton mAddPlayCardButton = null;
    private static ImageButton mCardPlayButton = null;
    /**
     * Filled by getVerbixStackPathsWith in make-cards stage 0 with stack paths separated by
     * newlines. Its first character is skipped with substring(1) wherever it is read.
     */
    private StringBuilder mActiveToDelete;
    /**
     * Set only when the intent carries nodeFullPath. processContent reads it for the mapping
     * check, writeConjugatedCards uses its parent to place a new verbs stack, and stage 5 of the
     * make-cards flow uses it to build the delete filter.
     */
    private CardNode mNode = null;
    private CardTopNode mTopNode;
    private CardDatabase mDatabase;

    private ViewGroup mSearchBar;
    private ViewGroup mSearchGroup;
    private ViewGroup mTranslateGroup;
    private EditText mSearchEdit;
    private EditText mTranslateEdit;
    private TextView mTitleView;
    protected ImageButton mTitleImage;
    protected ViewGroup mTitlebar;
    /**
     * The phrase as typed or passed in, for example "sich freuen auf". ConjugateTask.start cuts
     * the actual query word out of it, while the full phrase is stored on the parsed Verb and used
     * for import.
     */
    private String mInfinitive = null;
    private boolean mIsPaused = false;
    private boolean mIsStopped = false;
    private String mCardStr;
    private String mTranslation = null;
    private String mTranslationLanguage = null;
    private String mTranslationPairs = null;
    private String mLanguage = null;
    private Verb mVerb = null;
    /**
     * When true, processContent finishes the page with batchOK on the intent as soon as a
     * supported language parses, without waiting for the user.
     */
    private boolean mBatchConjugate = false;
    private boolean mKeyboardVisible = true;
    /**
     * The three verb flags below are reset and recomputed on every extractVerbFromHtml call. They
     * decide which buttons appear and which help text showVerbIsInvalid uses.
     */
    private boolean mVerbIsIncomplete = false;
    private boolean mVerbIsInvalid = false;
    private boolean mVerbIsMissingForms = false;

    /**
     * The body HTML exactly as the bridge delivered it, before comments are stripped.
     * showVerbIsInvalid writes it to a file and attaches it to the feedback email.
     */
    private String mOriginalHtml = "";
    private ImageButton mAppendToCardButton = null;
    private Button mBugButton = null;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        Tools.configOrientationChange(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.conjugate_page);

        mContext = this;
        mPConjugatePage = this;
        mOnDismissListener = this;

        // Both come from static fields of the list page. If either is null, the page finishes at
        // once, before any view is set up, because card lookup and card writing need both.
        mTopNode = _ItemListPage.sTopNode;
        mDatabase = _ItemListPage.sDatabase;

        if ((mTopNode == null) || (mDatabase == null)) {
            this.finish();
            return;
        }
        Tools.sVerbMap.importMap(mContext);

        Intent intent = getIntent();
        // The "verb" extra must be present, since it is trimmed without a null check. An optional
        // "nodeFullPath" extra locates the card node (see below).
        mInfinitive = intent.getStringExtra("verb").trim();
        mLanguage = intent.getStringExtra("language");
        mTranslation = intent.getStringExtra("translation");
        if (mTranslation != null) {
            // Curly-brace notes are removed lazily, one pair at a time, so "to go {away}
            // {informal}" becomes "to go" after trimming.
            mTranslation = mTranslation.replaceAll("\\{.+?\\}", "").trim();
        }
        mTranslationLanguage = intent.getStringExtra("translationLanguage");
        mTranslationPairs = intent.getStringExtra("translationPairs");
        String nodeFullPath = intent.getStringExtra("nodeFullPath");
        mBatchConjugate = intent.getBooleanExtra("batchConjugate", false);

        if (nodeFullPath != null) {
            // The path is stored with "/" separators, so "Database/Spanish/Verbs" is looked up as
            // the name sequence Database, Spanish, Verbs.
            mNode = mTopNode.getNode(nodeFullPath.split("/"));
        }

        mPageGroup = (LinearLayout) findViewById(R.id.page);
        RelativeLayout clayoutBottom = (RelativeLayout) mPageGroup.findViewById(R.id.rpage);
        clayoutBottom.setBackgroundColor(Tools.sPageColors[0]);


        ViewStub conjugationZone = (ViewStub) mPageGroup.findViewById(R.id.titlebar_stub);
        mTitlebar = (ViewGroup) conjugationZone.inflate();
        mTitlebar.setBackgroundColor(Tools.sBarColorBg);
        mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
        mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
        // The title uses 22 sp on wide screens and 18 sp otherwise.
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22 : 18);
        mTitleView.setOnClickListener(this);
        ((Button) mTitlebar.findViewById(R.id.node_button)).setVisibility(View.GONE);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setText("Conjugate");
        mTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_verbix, 0, 0, 0);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lparams.weight = 1;
        mTitleView.setLayoutParams(lparams);

        ViewStub m = (ViewStub) findViewById(R.id.var_views_top_stub);
        mSearchGroup = (ViewGroup) m.inflate();
        mSearchEdit = (EditText) mSearchGroup.findViewById(R.id.search_edit);
        mSearchEdit.setVisibility(View.VISIBLE);
        mSearchEdit.setOnClickListener(this);
        mSearchEdit.setOnTouchListener(this);
        // A delete icon is drawn at the end of the search field. The search_edit case in onClick
        // clears the text when the recorded touch position is past 80.
        mSearchEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);
        mTranslateGroup = (ViewGroup) findViewById(R.id.translate_group);
        mTranslateGroup.setBackgroundColor(Tools.sBarColorBg);
        mTranslateEdit = (EditText) mTranslateGroup.findViewById(R.id.translate_edit);
        Tools.setEditTextBg(mSearchEdit);
        Tools.setEditTextBg(mTranslateEdit);

        mSearchEdit.setOnClickListener(this);
        mSearchEdit.setHint("search new verb");
        mSearchEdit.setOnFocusChangeListener(this);
        mTranslateEdit.setHint("set translation");
        mSearchEdit.setText(mInfinitive);
        mTranslateEdit.setText(mTranslation);
        mTitleView.setOnTouchListener(this);

        mWebView = findViewById(R.id.web_view);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setOnTouchListener(this);
        // JavaScript must stay enabled, because onPageFinished reads the page body by loading a
        // javascript: URL into the bridge. Cookies, including third-party ones, are accepted for
        // the loaded page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

        mMakeCardsButton = (ImageButton) clayoutBottom.findViewById(R.id.make_cards_button);
        mAddPlayCardButton = (ImageButton) clayoutBottom.findViewById(R.id.add_play_card_button);
        mCardPlayButton = (ImageButton) clayoutBottom.findViewById(R.id.card_play_button);
        mAppendToCardButton = (ImageButton) clayoutBottom.findViewById(R.id.append_to_card_button);
        mBugButton = (Button) clayoutBottom.findViewById(R.id.bug_button);

        mTitleImage.setOnClickListener(this);
        mTitleView.setOnClickListener(this);
        mMakeCardsButton.setOnClickListener(this);
        mAddPlayCardButton.setOnClickListener(this);
        mCardPlayButton.setOnClickListener(this);
        mAppendToCardButton.setOnClickListener(this);
        mBugButton.setOnClickListener(this);

        // This guard lets the equals call below run on a null static value without a
        // NullPointerException.
        if (sText == null) {
            sText = "";
        }
        if (!sText.equals("")) {
            mMakeCardsButton.setEnabled(true);
            mAddPlayCardButton.setEnabled(true);
        }


        // A preliminary Verb is built from the intent values only so getExistingCard can compute
        // the unique card id before any download. processContent replaces it with the parsed verb.
        mVerb = new Verb(Tools.getLangShortLower(mLanguage), mInfinitive, Tools.getLangShortLower(mTranslationLanguage), mTranslation);
        if (getExistingCard() != null) {
            mCardPlayButton.setVisibility(View.VISIBLE);
        }
        // nTries is reset so the retry budget in processContent starts from zero for this verb.
        // Without a network connection no task starts, and the page shows only the alert.
        if (FileIo.hasNetworkConnection(mContext)) {
            nTries = 0;
            new ConjugateTask().start(mInfinitive, mLanguage);
        } else {
            Alerts.oneButton(mContext, R.string.sorry_network_connection_needed);
        }
    } // onCreate

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle c) {
        // The bundle receives the static page HTML and text.
        c.putString("html", mHtml);
        c.putString("text", sText);
        super.onSaveInstanceState(c);
    }

    /**
     * The handler is created together with the activity on the UI thread, so every post from the
     * bridge thread or a delay runs on the main thread, where views may be changed.
     */
    final Handler mHandler = new Handler();
    /**
     * mComCode selects the flow in onDismiss: 390 adds the play card, 385 appends tenses to the
     * calling card, 395 opens the play card, 386 makes card stacks, 194 accepts a changed play
     * card, and 246 only reads the button result. mComStage is the step within the chosen flow.
     */
    private int mComCode;
    private int mComStage;

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here and set in onStop. ConjugateTask and CreateCardsTask check it before
        // loading the WebView, starting links or showing toasts.
        mIsStopped = false;
    }

    @Override
    public void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        mIsStopped = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        // The toast helper is set up again on every resume, with this activity as its context.
        Tools.initToast(mContext);
    }

    /**
     * This bridge object is registered with the WebView under the name INTERFACE. onPageFinished
     * calls its processContent with the page body, and the call arrives on a WebView background
     * thread.
     */
    class MyJavaScriptInterface {

        private TextView contentView;

        public MyJavaScriptInterface(TextView view) {
            contentView = view;

        }

        @JavascriptInterface
        public void processContent(String aContent) {
            Log.v("Conjugate", "processContent");

            // When the site says the verb cannot be conjugated, callers in batch mode or without a
            // translation language get batchOK with an empty append string, so a batch run can
            // move on. In all other cases the page stays open showing the message, and no parsing
            // is done.
            if (aContent.contains("The verb can't be conjugated in selected language") || aContent
                    .contains("The verb you entered will not be conjugated here")) {
                if (Tools.contains(LANGUAGES_CARDS, mLanguage)) {
                    if (mBatchConjugate || (mTranslationLanguage == null)) {
                        getIntent().putExtra("batchOK", true);
                        getIntent().putExtra("append", "");
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }
                return;
            }

            // WebView calls this method on its own background thread, so parsing and all view
            // changes below are posted to mHandler on the UI thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Parsing runs here on the UI thread because extractVerbFromHtml may show
                    // toasts and dialogs.
                    mVerb = extractVerbFromHtml(aContent);
                    Log.v("Conjugate", "extractVerbFromHtml");
                    if (mVerb.moods.size() > 0) {
                        if (Tools.contains(LANGUAGES_CARDS, mLanguage)) {
                            // In batch mode, or when no translation language was given, the page
                            // reports success and closes without showing any buttons.
                            if (mBatchConjugate || (mTranslationLanguage == null)) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getIntent().putExtra("batchOK", true);
                                        getIntent().putExtra("append", "");
                                        setResult(RESULT_OK, getIntent());
                                        finish();

                                    }
                                }, (mTranslationLanguage == null) ? 30 + Tools.random.nextInt(100) * 20 : 0);
                                return;
                            }

                            mMakeCardsButton.setVisibility(View.VISIBLE);

                            // The stored card text, with " \n" already turned into "\n", is
                            // compared with the new serialisation. An empty string means no play
                            // card exists for this verb.
                            String cardTextOld = getTextOfExistingCard();
                            String cardTextNew = mVerb.serialize(false, false, false);

                            // The branches are tried in order. An invalid verb or one with missing
                            // forms offers only the add button. An identical stored card offers
                            // play. With no stored card and flag 125 not set, the card is written
                            // at once. In every other case, a changed card or flag 125 set, the
                            // add button is offered and made to blink.
                            if (mVerbIsInvalid || mVerbIsMissingForms) {
                                mAddPlayCardButton.setVisibility(View.VISIBLE);
                            } else if (!cardTextOld.isEmpty() && cardTextNew
                                    .equals(cardTextOld)) {
                                mCardPlayButton.setVisibility(View.VISIBLE);
                            } else if (cardTextOld.isEmpty()
                                    && !Settings.testInitialContextHelpFlag(125)) {
                                writeConjugatedCards(true);
                                mCardPlayButton.setVisibility(View.VISIBLE);
                            } else {
                                mAddPlayCardButton.setVisibility(View.VISIBLE);

                                // The blink is four chained steps of 500 ms each: the icon is
                                // cleared at 500 ms, restored at 1000 ms, cleared at 1500 ms and
                                // restored at 2000 ms.
                                mHandler.postDelayed(()-> {
                                    mAddPlayCardButton.setImageDrawable(null);
                                    mHandler.postDelayed(() -> {
                                        mAddPlayCardButton.setImageResource(R.drawable.ic_button_add_play);
                                        mHandler.postDelayed(
                                                ()-> {
                                                    mAddPlayCardButton.setImageDrawable(null);
                                                    mHandler.postDelayed(()-> {
                                                            mAddPlayCardButton.setImageResource(R.drawable.ic_button_add_play);
                                                    }, 500);
                                                }, 500);
                                    }, 500);}, 500);

                                mCardPlayButton.setVisibility(View.GONE);
                            }
                            // The intent flag "showAppendToCard" defaults to true. mNode must be
                            // non-null when this condition is evaluated, because
                            // isMappingWithConjugationTable is called on it.
                            if (!mVerbIsInvalid && getIntent().getBooleanExtra("showAppendToCard", true)
                                    && !mNode.isMappingWithConjugationTable()) {
                                mAppendToCardButton.setVisibility(View.VISIBLE);
                            }
                            mBugButton.setVisibility(View.VISIBLE);
                            // In batch mode the page closes right after the buttons are set up,
                            // with batchOK placed on the intent.
                            if (mBatchConjugate) {
                                getIntent().putExtra("batchOK", true);
                                finish();
                            }
                        } else {
                            // For a language outside LANGUAGES_CARDS only the make-cards button is
                            // shown, and pressing it shows the unsupported-language warning.
                            mMakeCardsButton.setVisibility(View.VISIBLE);
                        }
                        Log.v("Conjugate", "mHandler.post");
                    } else {
                        // nTries is compared before it is incremented, so values 0, 1 and 2 start
                        // a new download. That gives up to four downloads in total before the
                        // invalid-verb dialog appears.
                        if (nTries++ < 3) {
                            new ConjugateTask().start(mInfinitive, mLanguage);
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showVerbIsInvalid(mOnDismissListener);
                                }
                            });
                        }
                    }
                }
            });

        }
    }


    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.title_image:
                onBackPressed();
                break;
            case R.id.title_view:
                mMakeCardsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Alerts.showHelpText(mContext, R.string.verbix_help);
                break;
            case R.id.cancel_button:
                mMakeCardsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                finish();
                break;
            case R.id.add_play_card_button:
                if (Tools.contains(LANGUAGES_CARDS, mLanguage)) {
                    // Each card button sets a flow code and a stage, then calls onDismiss(null).
                    // The null dialog makes the step machine run its first stage at once as if the
                    // user had confirmed.
                    mComCode = 390;
                    mComStage = 0;
                    onDismiss(null);
                } else {
                    Alerts.oneButton(mContext,
                            Alerts.translate(mContext, R.string.warn_language_not_supported, mLanguage));
                }
                break;
            case R.id.append_to_card_button:
                mComCode = 385;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.card_play_button:
                mComCode = 395;
                mComStage = 0;
                onDismiss(null);
                break;
            case R.id.make_cards_button:
                if (Tools.contains(LANGUAGES_CARDS, mLanguage)) {
                    mComCode = 386;
                    // Flag 126 decides the starting stage. When it is not set, stage -1 first
                    // checks for legacy active stacks. When it is set, that check is skipped and
                    // the flow starts at stage 0.
                    mComStage = Settings.testInitialContextHelpFlag(126) ? 0 : -1;
                    // Stage 0 reads sCheckedResults[0]. This reset keeps an earlier dialog's
                    // checkbox result from leaking in when no checkbox dialog precedes stage 0.
                    Alerts.sCheckedResults = new boolean[]{false};
                    onDismiss(null);
                } else {
                    Alerts.oneButton(mContext,
                            Alerts.translate(mContext, R.string.warn_language_not_supported, mLanguage));
                }
                break;
            case R.id.conjugator_button:
                // The typed verb and translation replace the current ones, and the retry count
                // restarts. All action buttons are hidden until processContent shows them again
                // for the new result. The make-cards button is only made invisible, so it keeps
                // its space in the layout.
                mInfinitive = mSearchEdit.getText().toString().trim();
                mTranslation = mTranslateEdit.getText().toString().trim();
                nTries = 0;
                new ConjugateTask().start(mInfinitive, mLanguage);
                mMakeCardsButton.setVisibility(View.INVISIBLE);
                mAddPlayCardButton.setVisibility(View.GONE);
                mCardPlayButton.setVisibility(View.GONE);
                mAppendToCardButton.setVisibility(View.GONE);
                mBugButton.setVisibility(View.GONE);
                break;
            case R.id.search_edit:
                // Only a tap recorded past position 80, where the delete icon sits, clears the
                // text. Any tap marks the keyboard as visible, so the next qualifying touch on the
                // WebView will hide it again.
                if (Tools.sDownPosX > 80) {
                    mSearchEdit.setText("");
                }
                mKeyboardVisible = true;
                break;
            case R.id.back_button:
                mWebView.goBack();
                break;
            case R.id.bug_button: {
                // Only spaces are percent-encoded before the verb and the long language name are
                // put into the prefill query of the report form URL.
                String verb = mInfinitive.replace(" ", "%20");
                String language = Tools.getLangLong(mLanguage);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://airtable.com/FORM_ID_PLACEHOLDER?prefill_Verb=" + verb + "&prefill_Language=" + language));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage("com.android.chrome"); // explicit open in chrome
                // If no activity can handle the targeted browser package, the package is cleared
                // and the intent is retried with any browser. When that also fails, an alert is
                // shown and the exception is reported.
                try {
                    mContext.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // fall back to any browser
                    try {
                        i.setPackage(null);
                        mContext.startActivity(i);
                    } catch (Exception e2) {
                        Alerts.oneButton(mContext, R.string.sorry_browser_could_not_be_started);
                        Tools.handleException(mContext, mHandler, e2);
                    }
                }
            }
            break;
            case R.id.help_button: {
                mMakeCardsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Alerts.showHelpText(mContext, R.string.conjugator_page_help);
            }
            break;
            default:
                Alerts.oneButton(this, R.string.info_under_construction);
        }
    }

    /**
     * Downloads the conjugation page on a pool thread. The UI-thread part then prepares the
     * WebView and loads the trimmed HTML, and the page-finished hook starts parsing through the
     * bridge.
     */
    private class ConjugateTask extends AsyncTask<Void, Void, Long> {

        /**
         * The query word is the first word of the trimmed phrase, or the first two words for
         * German "sich" and for Romance "se" verbs. For "sich freuen auf", the first space is at
         * 4, the next search from 5 finds 11, and the query is "sich%20freuen". For "sich freuen"
         * the second search returns -1, so the whole string is used.
         */
        public void start(String infinitive, String language) {
            String trimmed = infinitive.trim();
            int endPos = trimmed.indexOf(" ");
            if (endPos == -1) {
                endPos = trimmed.length();
            }
            if (language.equals("German (De)") && trimmed.startsWith("sich ")) {
                endPos = trimmed.indexOf(" ", endPos + 1);
            }
            if ((language.equals("French (Fr)") || language.equals("Italian (It)") || language.equals("Portuguese (Pt)")
                    || language.equals("Brazilian (Pt-BR)")) && trimmed.startsWith("se ")) {
                endPos = trimmed.indexOf(" ", endPos + 1);
            }
            verb = trimmed.substring(0, endPos == -1 ? trimmed.length() : endPos).replace(" ", "%20");
            this.language = language;
            // Using the thread-pool executor lets this task run alongside other AsyncTasks instead
            // of waiting in the default serial queue.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        String html;
        String verb;
        String language;
        StringBuilder url;

        protected void onPreExecute() {
            Alerts.shortToast(mContext, R.string.toast_prepare_conjugation, Gravity.TOP);
        }

        private void showDoInBackgroundMessage() {
            Alerts.oneButton(mContext, "Verbix: doInBackground");
        }

        protected Long doInBackground(Void... unused) {
            try {
                url = new StringBuilder();
                url.append("https://www.verbix.com/webverbix/");
                // fillConjugates must run before the map lookup, because it fills VERBIX_HASHMAP.
                // Each "xxx" in the language's link template is replaced by the encoded verb and
                // appended to the base address.
                _CardViewPage.fillConjugates();
                String link = _CardViewPage.VERBIX_HASHMAP.get(language);
                // A language with no template returns 0 and leaves html null. onPostExecute does
                // not look at this result code.
                if (link == null) {
                    return 0L;
                }
                String s = link.replace("xxx", verb);
                url.append(s);
                html = FileIo.downloadStringFromUrl(url.toString(), 2, "");

            } catch (Exception e) {
                // Any download exception is reported through the handler and the task returns 0.
                // html keeps whatever value it had before the exception.
                Tools.handleException(mContext, mHandler, e);
                return 0L;
            }
            return 1L;
        }

        private void showDoInBackgroundMessage3() {
            Alerts.oneButton(mContext, "Verbix: doInBackground3");
        }

        private void showDoInBackgroundMessage2() {
            Alerts.oneButton(mContext, "Verbix: doInBackground2");
        }

        private void showDoInBackgroundCatchMessage() {
            Alerts.oneButton(mContext, "Verbix: doInBackground, catch");
        }

        /**
         * Runs on the UI thread after the download. Nothing is loaded once the page has been
         * stopped. The bridge and the WebViewClient are registered again on every run, including
         * retries.
         */
        protected void onPostExecute(Long result) {
            try {
                if (!mIsStopped) {
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.addJavascriptInterface(new MyJavaScriptInterface(null), "INTERFACE");

                    mWebView.setWebViewClient(new WebViewClient() {

                        // Every link tapped inside the page is opened in an external viewer.
                        // Returning true keeps the WebView on the conjugation page, which the
                        // bridge must read again after any reload.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                if (!mIsStopped) {
                                    mContext.startActivity(i);
                                }
                            } catch (ActivityNotFoundException e) {
                                Tools.logProg("url: " + url);
                                Alerts.oneButton(mContext, R.string.sorry_browser_could_not_be_started);
                                Tools.handleException(mContext, mHandler, e);
                            }
                            return true;
                        }

                        // Once the page has loaded, a javascript: URL passes the body's innerHTML
                        // to processContent. The parser therefore sees the DOM as the WebView
                        // serialises it, not the raw downloaded bytes.
                        public void onPageFinished(WebView view, String url) {
                            Log.v("Conjugate", "onPageFinished");

                            if (!mIsStopped) {
                                view.loadUrl(
                                        "javascript:window.INTERFACE.processContent(document.getElementsByTagName(\"body\")[0].innerHTML);");
                            }
                        }


                    });

                    // The trimming is done only in portrait mode and only when a page was
                    // downloaded. The cookie-consent script tag and every nav block are removed;
                    // the lazy (?s) pattern removes each nav element separately, across line
                    // breaks.
                    if (Tools.sIsPortrait && html != null) {
                        html = html.replace("<script src=\"https://cdn.jsdelivr.net/cookieconsent3/3.0.4/cookieconsent.min.js\"></script>", "");
                        html = html.replaceAll("(?s)<nav.+?<\\/nav>", "");
                        if (mTranslationPairs == null) {
                            // move the first advertising block to the place of the second one
                            Pattern p = Pattern.compile("(?s)<div class=\"advertising\">.*?<\\/div>");
                            Matcher m = p.matcher(html);
                            // If the page has only one advertising block, it is removed and not
                            // put back, because the second search finds nothing to replace.
                            if (m.find()) {
                                String s1 = m.group();
                                html = html.replaceFirst("(?s)<div class=\"advertising\">.*?<\\/div>", "");
                                String s2;
                                m = p.matcher(html);
                                if (m.find()) {
                                    s2 = m.group();
                                    html = html.replaceFirst("(?s)<div class=\"advertising\">.*?<\\/div>", s1 + s2);
                                }
                            }
                        }
                    }

                    Log.v("Conjugate", "before loadDataWithBaseURL");
                    // Using the site as base URL lets the page's relative links and resources
                    // resolve as they would on the site itself.
                    mWebView.loadDataWithBaseURL(
                            "https://www.verbix.com",
                            html, "text/html", "UTF-8", null);
                }
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
            }
        }
    }

    /**
     * Runs writeConjugatedCards(false) on a pool thread behind a progress dialog. It imports the
     * card text that make-cards stage 2 left in mCardStr.
     */
    private class CreateCardsTask extends AsyncTask<Void, Void, Long> {
        public void start() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        ProgressDialog mProgressDialog = null;
        long t0 = 0;

        protected void onPreExecute() {
            mProgressDialog = Alerts.getProgressIndicator(mContext, null, "Creating cards", false);
            mProgressDialog.show();
        }

        protected Long doInBackground(Void... unused) {
            try {
                t0 = System.currentTimeMillis();
                writeConjugatedCards(false);
            } catch (Exception e) {
                // An exception while writing cards is reported and the task returns 0.
                // onPostExecute still dismisses the dialog and shows the merge message.
                Tools.handleException(mContext, mHandler, e);
                return 0L;
            }
            return 1L;
        }

        protected void onPostExecute(Long result) {
            try {
                mProgressDialog.dismiss();
                if (Tools.isVolkersDevice) {
                    System.currentTimeMillis();
                }
                if (!mIsStopped) {
                    // The merge summary built during the import is shown only when the page is
                    // still visible.
                    Alerts.longToast(mContext, FileIo.getMergeResultsMsg(true));
                }
            } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
            }
        }
    }

    /**
     * Every touch is passed to the shared Tools.onTouch classifier. Codes other than -1 and 16 to
     * 19 are logged. Only code 20 on the WebView, while the keyboard counts as visible, hides it.
     * Returning false lets the view go on with its normal touch handling.
     */
    public boolean onTouch(View view, MotionEvent me) {

        int result = Tools.onTouch(mContext, view, me);
        if (result != -1 && (result < 16 || result > 19)) {
            Tools.logProg(TAG + ".onTouch: " + result, this, view);
        }
        if ((result == 20) && (view == mWebView) && mKeyboardVisible) {
            Tools.hideKeyboard(this);
            mKeyboardVisible = false;
        }

        return false;
    }

    public void onFocusChange(View view, boolean arg) {
        // Focusing the search field reveals the translation field below it and gives it at least
        // the search field's current width. The cursor is moved after a 300 ms delay.
        if (arg && (view == mSearchEdit)) {
            mTranslateGroup.setVisibility(View.VISIBLE);
            mTranslateEdit.setMinimumWidth(mSearchEdit.getWidth());
            // move the cursor to the end of the text
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchEdit.setSelection(mSearchEdit.getText().length());
                }
            }, 300);
        }
    }

    /**
     * Counts re-downloads for the current verb. The conjugator button and onCreate reset it to 0,
     * and processContent increments it after each empty parse.
     */
    private int nTries = 0;

    /**
     * A small state machine. mComCode selects the flow and mComStage its step. Calling it with a
     * null dialog advances a step without a dialog, with sButtonResult set to BUTTON_POSITIVE.
     */
    public void onDismiss(DialogInterface dialog) {
        int i;
        String s;

        if (dialog == null) {
            // With a null dialog, the positive result set here makes each stage's isPositive test
            // pass, so stages can be chained directly by calling onDismiss(null).
            Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE; // onDismiss is used outside of dialog context
        }
        Tools.logProg(TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage);
        switch (mComCode) {
            case 194:
                // Reached when the dialog showing the difference to the stored play card is
                // dismissed. Accepting writes the new play card and marks the page result as OK
                // without closing the page.
                if (Alerts.isPositive()) {
                    writeConjugatedCards(true);
                    setResult(RESULT_OK, getIntent());
                }
                break;
            case 246:
                Alerts.isPositive();
                break;
            case 390:
                switch (mComStage) {
                    case 0:
                        mComStage = 1;
                        // Stage 1 is set before any dialog opens, so its dismissal or a direct
                        // call lands in the comparison step. The missing-forms help is shown
                        // without a listener, so that path stops here until the button is pressed
                        // again, which restarts at stage 0.
                        if (mVerbIsInvalid) {
                            showVerbIsInvalid(this);
                        } else {
                            if (mVerbIsMissingForms) {
                                Alerts.showHelpText(mContext, R.string.verbix_verb_missing_forms_help);
                            } else {
                                onDismiss(null);
                            }
                        }
                        break;
                    case 1:
                        if (Alerts.isPositive()) {
                            mComStage = 2;
                            String cardTextOld = getTextOfExistingCard();
                            String cardTextNew = mVerb.serialize(false, false, false);

                            // When no card exists, the add dialog with the automatic-creation
                            // checkbox opens and leads to stage 3. When the text changed, the flow
                            // switches to code 194 and shows a semantic diff of old against new.
                            // An identical card only produces a message.
                            if (cardTextOld.isEmpty()) {
                                mComStage = 3;
                                Alerts.twoButtons(mContext, mOnDismissListener,
                                        Tools.addIconsCurly(mContext, new SpannableStringBuilder(
                                                        Alerts.translate(mContext, R.string.dlg_add_card_to_play, Tools.getLangShort(mLanguage),
                                                                mLanguage.substring(0, mLanguage.indexOf("(")))),
                                                0), R.string.add_button, R.string.cancel_button, new String[]{"Create card automatically (w/o this button)"},
                                        new boolean[]{false});
                            } else if (!cardTextNew.equals(cardTextOld)) {
                                mComCode = 194;
                                DiffMatchPatch d = new DiffMatchPatch();
                                LinkedList<DiffMatchPatch.Diff> diffs = d.diffMain(cardTextOld, cardTextNew);
                                d.diffCleanupSemantic(diffs);
                                int add = Color.rgb(150, 255, 150);
                                int del = Color.rgb(100, 255, 100);
                                int back = Color.rgb(0, 80, 0);
                                Alerts.twoButtons(mContext,
                                        mOnDismissListener, "'Conjugation card (for Play)' has changed",
                                        DiffFormat.prettySpannable(diffs, back, add, del, true), R.string.accept_changes_button, R.string.cancel_button);
                            } else {
                                Alerts.oneButton(mContext, "An identical card already exists.\n\nNothing will be done.");
                            }
                        }
                        break;
                    case 3:
                        // Ticking the checkbox and confirming clears flag 125, the flag that
                        // processContent tests before writing a play card without asking. Stage 3
                        // then falls through into stage 2.
                        if (Alerts.isPositive() && Alerts.sCheckedResults[0]) {
                            Settings.clearInitialContextHelpFlag(125);
                        }
                        // fall through
                    case 2:
                        // The play-card buttons are swapped before the card is written on the UI
                        // thread.
                        if (Alerts.isPositive()) {
                            Alerts.shortToast(mContext, R.string.toast_create_card_to_play);
                            mAddPlayCardButton.setVisibility(View.GONE);
                            mCardPlayButton.setVisibility(View.VISIBLE);
                            writeConjugatedCards(true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 395: {
                // The play page is opened filtered on the existing card's row id. Without a stored
                // card, only a message is shown.
                Card existingCard = getExistingCard();
                if (existingCard != null) {
                    Tools.logLineNumber(TAG);
                    Intent pIntent = new Intent(this, _CardPlayPage.class);
                    pIntent.putExtra("nodePath", existingCard.itemPath);
                    pIntent.putExtra("selectionMode", 0);
                    pIntent.putExtra("subSelectionMode", 6);
                    pIntent.putExtra("searchText", "");
                    pIntent.putExtra("filterText", "_id = " + existingCard.cardIdx);

                    startActivity(pIntent);
                } else {
                    Alerts.oneButton(mContext, "Create a <i>Play</i> card first");
                }
            }
            break;
            case 385:
                switch (mComStage) {
                    case 0:
                        mComStage = 1;
                        // As in the play-card flow, the invalid-verb dialog's Continue button
                        // calls this listener again with a null dialog. That moves on to stage 1
                        // with a positive result.
                        if (mVerbIsInvalid) {
                            showVerbIsInvalid(this);
                        } else {
                            onDismiss(null);
                        }
                        break;
                    case 1:
                        if (Alerts.isPositive()) {
                            mComStage = 2;
                            ArrayList<Integer> modes = new ArrayList<Integer>();
                            CharSequence[] headers = mVerb.generateCheckboxTexts(modes);
                            CharSequence[] entries = Tools.appendCharSequences(Html.fromHtml("<big>All Tenses</big>"), headers);

                            // Earlier choices are saved per language under "<language>:append" as
                            // one character per entry, with "x" for checked and a space for
                            // unchecked. The default is a string of spaces. Entries beyond the
                            // stored string's length start out checked.
                            String hints = Settings.getString(mContext, mLanguage + ":append",
                                    "                                                                           ");
                            boolean[] checks = new boolean[entries.length];
                            for (int j = 0; j < entries.length; j++) {
                                checks[j] = (j >= hints.length() || hints.charAt(j) != ' ');
                            }
                            // Entry 0 is the "All Tenses" row, so a CHANGE_ALL_DEPENDENT mode is
                            // put in front to keep the modes list aligned with the entries. The
                            // line drawable goes on every row except the first whose mode is 1 or
                            // more.
                            modes.add(0, Alerts.CHANGE_ALL_DEPENDENT);
                            ArrayList<Integer> scrollType = new ArrayList<Integer>();
                            for (i = 0; i < modes.size(); i++) {
                                scrollType.add((modes.get(i) >= 1 && i != 0) ?
                                        R.drawable.ic_cardlist_top_line : R.drawable.ic_cardlist_transparent);
                            }
                            Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    R.drawable.ic_button_add_card, "Select tenses", 0,
                                    entries, checks, R.string.append_to_card_button, 0, R.string.cancel_button,
                                    modes, true, scrollType, null);
                        }
                        break;
                    case 2:
                        if (Alerts.isPositive()) {
                            // When the dialog has only one result, it is forced to checked, so the
                            // single tense is always appended.
                            if (Alerts.sCheckedResults.length == 1) {
                                Alerts.sCheckedResults[0] = true;
                            }
                            String hints = "";
                            for (i = 0; i < Alerts.sCheckedResults.length; i++) {
                                hints += Alerts.sCheckedResults[i] ? "x" : " ";
                            }
                            Settings.setString(mContext, mLanguage + ":append", hints);
                            Intent intent = getIntent();
                            // The first character belongs to "All Tenses" and is dropped. Results
                            // true, false, true give hints "x x" and checkedFields " x". An empty
                            // formatted text shows a warning instead of closing the page.
                            String checkedFields = hints.substring(1);
                            if (mVerb.getFormattedText(checkedFields, false).isEmpty()) {
                                Alerts.oneButton(mContext, R.string.warn_nothing_to_append);
                            } else {
                                mMakeCardsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                s = mVerb.getFormattedText(checkedFields, false);
                                // The formatted tenses travel back to the caller in the "append"
                                // extra, and the page closes with RESULT_OK.
                                getIntent().putExtra("append", s != null ? s : "");
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                        break;
                }
                break;
            case 386:
                switch (mComStage) {
                    case -1:
                        mComStage = 0;
                        // Only when legacy active Verbix cards exist is a three-button dialog
                        // shown: continue, delete active, cancel. The flow then waits for it and
                        // re-enters at stage 0.
                        if (mTopNode.hasActiveVerbixStacks() && mTopNode.getnLegacyActiveVerbixCards(this) > 0) {
                            SpannableStringBuilder text = new SpannableStringBuilder(
                                    Alerts.prepareHelpTextWithLink(mContext, R.string.conjugator_active_cards_bug));
                            Alerts.threeButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, text,
                                    Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_action_speak,
                                    getString(R.string.continue_button), getString(R.string.delete_active_button),
                                    getString(R.string.cancel_button),
                                    new String[]{getString(R.string.dont_show_this_tip_again)}, new boolean[]{false});
                            break;
                        }
                        // Otherwise flag 126 is set so this check is skipped next time. The
                        // checkbox result is reset, and control falls through to stage 0 with the
                        // positive result from the null dialog.
                        Settings.setInitialContextHelpFlag(126);
                        Alerts.sCheckedResults = new boolean[]{false};
                        // fall through
                    case 0:
                        if (Alerts.isPositive()) {
                            if (Alerts.sCheckedResults[0]) {
                                Settings.setInitialContextHelpFlag(126);
                            }
                            mComStage = 1;
                            if (mVerbIsInvalid) {
                                showVerbIsInvalid(this);
                            } else {
                                onDismiss(null);
                            }
                        } else if (Alerts.isNeutral()) {
                            // The neutral "delete active" button gathers the paths of stacks
                            // marked "(active)". Stage 5 runs only after the user confirms in the
                            // delete dialog.
                            mActiveToDelete = new StringBuilder();
                            mTopNode.getVerbixStackPathsWith(mActiveToDelete, "(active)", false);
                            if (mActiveToDelete.length() > 0) {
                                mComStage = 5;
                                // The count shown is computed from the newline-split path list.
                                // "Database/" is removed from the listed paths for display only.
                                int nPaths = mTopNode.getnTotalPaths(mActiveToDelete.substring(1).split("\n"));
                                Alerts.twoButtons(this, this,
                                        Tools.addIconsCurly(mContext, new SpannableStringBuilder(
                                                Alerts.translate(mContext, R.string.dlg_delete_active_verbix, nPaths,
                                                        mActiveToDelete.substring(1).replace("Database/", ""))), 0),
                                        R.string.delete_button, R.string.cancel_button);
                            } else {
                                Alerts.oneButton(mContext, R.string.info_nothing_to_delete);
                            }
                        }
                        break;
                    case 1:
                        if (Alerts.isPositive()) {
                            mComStage = 2;
                            ArrayList<Integer> modes = new ArrayList<Integer>();
                            CharSequence[] headers = mVerb.generateCheckboxTexts(modes);
                            CharSequence[] entries = Tools.appendCharSequences(Html.fromHtml("<big>All Tenses</big>"), headers);
                            modes.add(0, Alerts.CHANGE_ALL_DEPENDENT);
                            // The dialog rows are four fixed options, then "All Tenses", then one
                            // row per tense header. Four zero modes are put in front later to keep
                            // modes aligned with these rows.
                            CharSequence[] options = Tools.appendCharSequences(new String[]{"Generate active cards",
                                    "Generate passive cards", "Just one card per tense", "Just irregular forms"}, entries);
                            options[0] = new SpannableStringBuilder(options[0]);
                            // Without irregular forms the "Just irregular forms" row is greyed but
                            // still shown and can still be checked.
                            if (!mVerb.hasIrregular()) {
                                SpannableStringBuilder grayed = new SpannableStringBuilder(options[3]);
                                grayed.setSpan(new ForegroundColorSpan(Color.GRAY), 0, grayed.length(),
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                options[3] = grayed;
                            }
                            modes.add(0, 0);
                            modes.add(0, 0);
                            modes.add(0, 0);
                            modes.add(0, 0);
                            ArrayList<Integer> scrollType = new ArrayList<Integer>();
                            for (i = 0; i < modes.size(); i++) {
                                // Row 2, "Just one card per tense", always gets the line drawable.
                                // The other rows get it only when their mode is 1 or more.
                                scrollType.add((modes.get(i) < 1 && i != 2) ?
                                        R.drawable.ic_cardlist_transparent : R.drawable.ic_cardlist_top_line);
                            }
                            // The saved string is stored under "<language>:makeCards". The default
                            // "x x" checks active cards and one card per tense, and leaves passive
                            // and irregular-only unchecked.
                            String hints = Settings.getString(mContext, mLanguage + ":makeCards",
                                    "x x                                                                          ");
                            boolean[] checks = new boolean[options.length];
                            for (int j = 0; j < options.length; j++) {
                                checks[j] = (j >= hints.length() || hints.charAt(j) != ' ');
                            }
                            Alerts.selectMultiItemDialog(mContext, mOnDismissListener,
                                    R.drawable.ic_button_add_stack, "Select tenses", 0,
                                    options, checks, R.string.create_cards_button, R.string.clean_up_button,
                                    R.string.cancel_button, modes, true, scrollType, null);
                        }
                        break;
                    case 2:
                        // Both Create (positive) and Clean up (neutral) save the choices. After
                        // the four option flags are read, substring(5) also skips the "All Tenses"
                        // character: "x   x xx" means active only, and " xx" is left for the
                        // tenses.
                        if (Alerts.isPositive() || Alerts.isNeutral()) {
                            String checkedFields = "";
                            for (i = 0; i < Alerts.sCheckedResults.length; i++) {
                                checkedFields += Alerts.sCheckedResults[i] ? "x" : " ";
                            }
                            Settings.setString(mContext, mLanguage + ":makeCards", checkedFields);

                            boolean generateActive = checkedFields.charAt(0) != ' ';
                            boolean generatePassive = checkedFields.charAt(1) != ' ';
                            boolean onePerTense = checkedFields.charAt(2) != ' ';
                            boolean irregularOnly = checkedFields.charAt(3) != ' ';
                            checkedFields = checkedFields.substring(5);

                            if (Alerts.isPositive()) {
                                mComStage = 3;
                                // With neither active nor passive chosen, only a warning is shown.
                                // mComStage is already 3, so the next confirm would start the card
                                // task.
                                if (!generatePassive && !generateActive) {
                                    Alerts.oneButton(mContext, getString(R.string.warn_check_either_active_or_passive_or_both));
                                } else {
                                    mCardStr = "";
                                    mVerb.nGeneratedCards = 0;
                                    if (generatePassive) {
                                        mCardStr = mVerb.generateCards(mTranslationLanguage, checkedFields, false, true, false, false,
                                                irregularOnly, false, onePerTense, false);
                                    }
                                    if (generateActive) {
                                        mCardStr += ((generatePassive) ? "\n" : "") + mVerb.generateCards(mTranslationLanguage, checkedFields, false, false, true, false,
                                                        irregularOnly, false, onePerTense, false);
                                    }
                                    // The count from nGeneratedCards, reset to 0 above, is doubled
                                    // when both voices are generated. For example, 35 counted with
                                    // both voices chosen gives 70, which is over 60 and asks for
                                    // confirmation first. At 60 or fewer, onDismiss(null) goes
                                    // straight to stage 3.
                                    int nCardsToBeGenerated = mVerb.nGeneratedCards * ((generatePassive && generateActive) ? 2 : 1);

                                    if (nCardsToBeGenerated == 0) {
                                        Alerts.oneButton(mContext, irregularOnly ? R.string.msg_no_irregular_cards_to_be_generated :
                                                R.string.msg_no_cards_to_be_generated);
                                    } else if (nCardsToBeGenerated > 60) {
                                        Alerts.twoButtons(mContext, mOnDismissListener, Alerts.translate(mContext,
                                                R.string.msg_cards_to_be_generated_n, nCardsToBeGenerated),
                                                R.string.create_cards_button, R.string.cancel_button);
                                    } else {
                                        onDismiss(null);
                                    }
                                }
                            } else {
                                // Clean up collects the unique ids of matching cards instead of
                                // card text. Passive and active ids are joined with commas, so
                                // mCardStr can be placed inside an SQL IN list in stage 4.
                                mCardStr = "";
                                if (generatePassive) {
                                    mCardStr = mVerb.generateCleanUpIds(mTranslationLanguage, checkedFields, false, true, false, false,
                                            irregularOnly, false, onePerTense, false);
                                }
                                if (generateActive) {
                                    mCardStr += (mCardStr.isEmpty() ? "" : ",") + mVerb.generateCleanUpIds(mTranslationLanguage, checkedFields,
                                            false, false, true, false,
                                            irregularOnly, false, onePerTense, false);
                                }
                                if (mCardStr.isEmpty()) {
                                    Alerts.oneButton(mContext, R.string.note_nothing_to_cleanup);
                                } else {
                                    mComStage = 4;
                                    // The help dialog's buttons map to the positive result for
                                    // Suspend, the neutral result for Delete, and cancel.
                                    Alerts.showHelpText(mContext, mOnDismissListener, R.string.conjugator_clean_up_tenses_help,
                                            R.string.suspend_button, R.string.delete_button, R.string.cancel_button);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (Alerts.isPositive()) {
                            new CreateCardsTask().start();
                        }
                        break;
                    case 4:
                        if (Alerts.isPositive()) {
                            int n = mTopNode.suspendWhere(mTopNode, "UniqueId IN (" + mCardStr + ")", false, false, -1, null);
                            Alerts.longToast(mContext, n + " cards cleaned-up");
                        } else if (Alerts.isNeutral()) {
                            int n = mTopNode.deleteWhere("UniqueId IN (" + mCardStr + ")", false, null, null);
                            // After a delete, the cached card counts are invalidated.
                            mTopNode.invalidateNumbers(256, -2);
                            Alerts.longToast(mContext, n + " cards cleaned-up");
                        }
                        break;
                    case 5:
                        if (Alerts.isPositive()) {
                            // All legacy active cards under the collected paths are deleted with
                            // one filter. Each listed stack that then has no direct cards is
                            // removed from its parent. Paths that no longer resolve are skipped.
                            String[] paths = mActiveToDelete.substring(1).split("\n");
                            // delete all active cards
                            String s2 = mNode.getWhereLegacyActiveVerbixCards(this, mActiveToDelete.substring(1));
                            mTopNode.deleteWhere(s2, false, null, null);
                            mTopNode.invalidateNumbers(256, -2);
                            // delete all now empty stacks
                            for (String path : paths) {
                                CardNode stack = mTopNode.getNode(path.split("/"));
                                if (stack != null) {
                                    if (stack.getnTotalDirect() == 0) {
                                        stack.getParent().removeNode(stack);
                                    }
                                }
                            }
                            Alerts.shortToast(mContext, R.string.done_button);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
        // Request code 0 closes this page whenever any result comes back. Only 207 is passed to
        // the superclass, and every other code is ignored.
        if (requestCode == 0) {
            finish();
        } else if (requestCode == 207) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds the play card by the verb's unique id for the translation language, quoting the id
     * with sqlEscapeString. It returns field 3 with " \n" turned into "\n", so it can be compared
     * with mVerb.serialize, or an empty string when no card matches. The cursor is closed in every
     * case.
     */
    private String getTextOfExistingCard() {
        Card card = new Card("");
        Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards",
                new String[]{"_id"},
                "UniqueId = " + DatabaseUtils.sqlEscapeString(String.valueOf(
                        mVerb.getUniqueIdConjugatedCards(Tools.getLangShortLower(mTranslationLanguage)))) + " ",
                null, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                card.readCard(mDatabase, cursor.getInt(0));
                return card.fields[3].replace(" \n", "\n");
            } else {
                return "";
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Same lookup as getTextOfExistingCard, but it returns the whole card, or null when none
     * exists. The cursor is closed before returning.
     */
    private Card getExistingCard() {
        Card card = new Card("");
        Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards",
                new String[]{"_id"},
                "UniqueId = " + DatabaseUtils.sqlEscapeString(String.valueOf(
                        mVerb.getUniqueIdConjugatedCards(Tools.getLangShortLower(mTranslationLanguage)))) + " ",
                null, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                card.readCard(mDatabase, cursor.getInt(0));
                return card;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Imports cards under a per-language verbs stack. With true it first generates the play-card
     * text itself. With false it imports the mCardStr prepared by make-cards stage 2. It is called
     * on the UI thread, and also from CreateCardsTask on a pool thread.
     */
    private void writeConjugatedCards(boolean writeCardToPlay) {
        if (writeCardToPlay) {
            mCardStr = mVerb.generateCards(mTranslationLanguage, null, false, false, false, false, false, false, false, false);
        }
        // The import reads these static FileIo options, so they must be set before
        // importCardsFromString. Any other import running at the same time would share them.
        FileIo.sFormat = FileIo.DEFAULT_VERB_FORMAT.clone();
        FileIo.sStackImportMode = 4;
        FileIo.sMergeOptionsText = 1;
        FileIo.sMergeOptionsTextCM = 0;
        FileIo.sMergeOptionsProgress = 0;
        FileIo.sMergeOptionsFamily = 0;
        FileIo.sMergeOptionsConfig = 0;
        // The stack name is the short language code in braces, then the long language name, then
        // "Verbs". A stack of type 6 with this name anywhere in the tree is reused.
        String name = "{" + Tools.getLangShort(mLanguage) + "} " + Tools.getLangLong(mLanguage) + " " + VERB_PARENT_NAME;
        CardNode verbNodes = null;
        verbNodes = mTopNode.searchNodeByNameAndStackType(name, 6);
        if (verbNodes == null) {
            // When no such stack exists, it is placed under mNode's parent, or one level higher
            // when that parent is not the top node. A same-named child already there is reused
            // instead of creating a duplicate.
            CardNode root = mNode.getParent();
            if (!(root instanceof CardTopNode)) {
                root = root.getParent();
            }
            CardNode verbsNode = root.getNode(name);
            if (verbsNode == null) {
                verbNodes = new CardNode(root.mDatabase, root.mTopNode, root, name, true, false);
                root.insertNode(verbNodes);
            } else {
                verbNodes = verbsNode;
            }
        }
        verbNodes.setWizMod(6, true);
        verbNodes.setMappingName("Undefined");
        verbNodes.setLanguage1(mLanguage);
        verbNodes.setLanguage2(mLanguage);
        verbNodes.setLanguage3(mTranslationLanguage);
        boolean mergeDefault = Settings.sMergeImport;
        // Merge import is forced on for this import only, and the user's setting is restored right
        // after it.
        Settings.sMergeImport = true;
        FileIo.importCardsFromString(mContext, mCardStr, verbNodes.getFullName(), mInfinitive, null);
        Settings.sMergeImport = mergeDefault;
        // The first two fields get the conjugated language's style and the third gets the
        // translation language's style, matching the languages set above.
        verbNodes.setFieldStyle(0, getFieldStyle(mLanguage));
        verbNodes.setFieldStyle(1, getFieldStyle(mLanguage));
        verbNodes.setFieldStyle(2, getFieldStyle(mTranslationLanguage));

        try {
            if (!writeCardToPlay) {
                // Only for the stacks the verb reports as generated. Stacks whose names contain
                // "Tense Cards" are not relinked. The others first lose their old verb links, then
                // cards equal in Field1 are linked again with link type "v".
                if (!mVerb.activeNodeName.isEmpty()) {
                    CardNode actives = verbNodes.getNode(mVerb.activeNodeName);
                    if (!actives.getName().contains("Tense Cards")) {
                        mTopNode.removeAllVerbLinks(mContext, actives.genWhere(0, false, ""), null);
                        mTopNode.linkCardsEqualInOneField(mContext, actives, "Field1", LINK_VERB_INTERFERENCE);
                    }
                    actives.setDescription("Generated by <a href='https://www.verbix.com'>Verbix</a>");
                    actives.setSource("VX");
                }
                if (!mVerb.passiveNodeName.isEmpty()) {
                    CardNode passives = verbNodes.getNode(mVerb.passiveNodeName);
                    if (!passives.getName().contains("Tense Cards")) {
                        mTopNode.removeAllVerbLinks(mContext, passives.genWhere(0, false, ""), null);
                        mTopNode.linkCardsEqualInOneField(mContext, passives, "Field1", LINK_VERB_INTERFERENCE);
                    }
                    passives.setDescription("Generated by <a href='https://www.verbix.com'>Verbix</a>");
                    passives.setSource("VX");
                }
            } else {
                // The play stack is looked up under two names, the shorter one first.
                CardNode playNode = verbNodes.getNode("Conjugation Cards (for Play)");
                if (playNode == null) {
                    playNode = verbNodes.getNode("Conjugation Cards (for Playing)");
                }
                playNode.setDescription("Generated by <a href='https://www.verbix.com'>Verbix</a>");
                playNode.setSource("VX");
                playNode.setAudioMap(new int[]{2, 8, 8});
            }
        } catch (Exception e) {
            // On failure the card text, the verb's translations and names, and the stack's child
            // names are logged with line breaks flattened to "|". Then the exception is reported.
            if (mCardStr != null) {
                Tools.logProg("CardStr: " + mCardStr.replace("\n", "|"));
            }
            if (mVerb != null) {
                if (mVerb.translations != null) {
                    Iterator keys = mVerb.translations.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Tools.logProg("key:" + key + ", value: " + mVerb.translations.get(key));
                    }
                } else {
                    Tools.logProg("mVerb.translations == null");
                }
                Tools.logProg("verb: " + Tools
                        .concatStrings(new String[]{mVerb.infinitive, mVerb.verbLC, mVerb.infinitive, mVerb.activeNodeName, mVerb.passiveNodeName,
                                (mVerb.moods != null) ? String.valueOf(mVerb.moods.size()) : "null"}, " | "));
            }
            if (verbNodes != null) {
                Tools.logProg("verbixNodes: " + Tools.concatStrings(verbNodes.getNodeNames(), " | "));
            }
            Tools.logProg("writeCardToPlay: " + writeCardToPlay);
            Tools.handleException(mContext, mHandler, e);
        }
    }

    /**
     * Builds a style code from resource language lists. "Gg" marks the largest characters and "G"
     * larger ones, and the two are exclusive. "r" is added for right-to-left. A language in both
     * the largest list and the right-to-left list gives "Ggr". An unlisted language gives "".
     */
    private String getFieldStyle(String language) {
        String style = "";
        if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), language) >= 0) {
            style += "Gg";
        } else if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), language) >= 0) {
            style += "G";
        }

        if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), language) >= 0) {
            style += "r";
        }
        return style;
    }


    /**
     * Parses the page body into moods, tenses and forms with regular expressions, then applies
     * fixes per language. It compares the result with the expected numbers of moods and tenses and
     * sets the three verb flags. It also attaches translations and may record the verb in the
     * shared verb map.
     */
    private Verb extractVerbFromHtml(String html) {
        mVerbIsInvalid = false;
        mVerbIsMissingForms = false;
        mVerbIsIncomplete = false;
        Verb verb = new Verb();

        mOriginalHtml = html;
        // HTML comments, with an optional newline in front, are removed first, so they cannot
        // break the patterns below.
        Pattern comment = Pattern.compile("\\n?<!--.+?-->");
        Matcher m = comment.matcher(html);

        html = m.replaceAll("");

        // A mood is an h3 heading followed either by a block of sub-columns or by a single verb
        // table. Group 1 is the mood name and group 2 is the body searched for tenses.
        Pattern pMoods = Pattern
                .compile("(?s)<h3>((?:\\S| )+?)<\\/h3>\\s*?(<div class=\"columns-sub\".*?(<div>.+?<\\/div>)+?\\s*?<\\/div>|<table class=\"verbtense\">.+?<\\/table>)");
        if (mLanguage.equals("Turkish (Tr)")) {
            // For Turkish, a mood body runs from the first h4 up to the next h3, checked by
            // lookahead without consuming it.
            pMoods = Pattern.compile("(?s)<h3>((?:\\S| )+?)<\\/h3>\\s*?(<h4>.+?(?=<h3>))");
        }
        Pattern pTenses = Pattern
                .compile("(?s)<h4>((?:\\S| )+?)<\\/h4>\\s*?(?:<div.+?<\\/div>)?<table class=\"verbtense\">\\s*?<tbody>(.+?)<\\/tbody><\\/table>");
        // One table row is an optional pronoun cell and a span whose class marks the form as
        // irregular or "orto", then the form text and an optional IPA span. Alternative spans
        // separated by "; " are matched but not captured. Only the first form is kept.
        Pattern pForms = Pattern
                .compile("<tr>(?:<td><span class=\"pronoun\">(.*?)<\\/span><\\/td>)?<td><span (?:data-speech=\\\"[^\"]+\" )?class=\"(.+?)\">(.*?)(?:<span class=\"verbixipa\">(.*?)<\\/span>)?(?:<\\/span>; <span (?:data-speech=\\\"[^\"]+\" )?class=\".+?\">.*?)*<\\/span><\\/td><\\/tr>");
        // Removes inner span markup from a form: "</span>X<span …>" becomes X.
        Pattern pIc = Pattern.compile("<\\/span>(.+?)<span..+?>");

        if (mLanguage.equals("Russian (Ru)")) {
            // The Russian pattern captures an empty group 1, so each tense found gets an empty
            // name.
            pTenses = Pattern.compile("(?s)()<table class=\"verbtense\">\\s*?<tbody>(.+?)<\\/tbody><\\/table>");
        }
        if (mLanguage.equals("Latin (La)")) {
            // Latin uses h4 headings for moods and bold paragraphs for tense names.
            pMoods = Pattern.compile("(?s)<h4>((?:\\S| )+?)<\\/h4>(.+?)<\\/div>.*?(?=(<h4>|<div>))");
            pTenses = Pattern.compile("(?s)<p><b>((?:\\S| )+?)<\\/b><br><\\/p><table(.+?)\\s*?<\\/table>");
        }
        m = pMoods.matcher(html);

        while (m.find()) {
            String moodName = m.group(1);
            String indent = m.group(2);
            VerbMood mood = new VerbMood(verb, moodName);
            verb.moods.add(mood);
            Matcher mTenses = pTenses.matcher(indent);
            while (mTenses.find()) {
                String tenseName = mTenses.group(1);
                String indent2 = mTenses.group(2);
                VerbTense tense = new VerbTense(verb, mood, tenseName);
                Matcher mForm = pForms.matcher(indent2);
                while (mForm.find()) {
                    String pronoun = mForm.group(1);
                    String formClass = mForm.group(2);
                    String form = pIc.matcher(mForm.group(3)).replaceAll("$1");
                    String ipa = mForm.group(4);
                    tense.forms.add(new VerbForm(verb, mood, tense, pronoun == null ? "" : pronoun, form, formClass.equals("irregular"), formClass.equals("orto"), false, ipa));
                }
                // Tenses with no matching rows are dropped, so a mood may end with no tenses and
                // then use the fallback below.
                if (tense.forms.size() > 0) {
                    mood.tenses.add(tense);
                }
            }
            if (mood.tenses.size() == 0) {  // no tenses found: read the forms directly from the mood
                Matcher mForm = pForms.matcher(indent);
                // The fallback collects all rows of the mood body into one tense with an empty
                // name.
                VerbTense tense = new VerbTense(verb, mood, "");
                while (mForm.find()) {
                    String pronoun = mForm.group(1);
                    String formClass = mForm.group(2);
                    String form = pIc.matcher(mForm.group(3)).replaceAll("$1");
                    String ipa = mForm.group(4);
                    tense.forms.add(new VerbForm(verb, mood, tense, pronoun == null ? "" : pronoun, form, formClass.equals("irregular"), formClass.equals("orto"), false, ipa));
                }
                if (tense.forms.size() > 0) {
                    mood.tenses.add(tense);
                }
            }
        }
        // -1 means no expected counts are set. Languages without a block below are then never
        // marked invalid by the count check.
        int nMoods = -1;
        int nTenses = -1;
        int i;
        try {

            if (mLanguage.equals("Bulgarian (Bg)")) {
                // For Bulgarian the second mood is removed, and the parse is expected to have 1
                // mood with 4 tenses.
                verb.moods.remove(1);
                nMoods = 4 - 3;
                nTenses = 4;
            }
            // Only one blank form is added in front, so a complete Catalan imperative must have 5
            // rows to reach 6. The pronouns are then set for slots 1 to 5, and any other size
            // marks the verb invalid.
            if (mLanguage.equals("Catalan (Ca)")) {
                if (verb.moods.size() > 2) {
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    if (verb.moods.get(2).tenses.get(0).forms.size() == 6) {
                        verb.setPronounTo(1, "tu");
                        verb.setPronounTo(2, "ell;ella;vostè");
                        verb.setPronounTo(3, "nosaltres");
                        verb.setPronounTo(4, "vosaltres");
                        verb.setPronounTo(5, "ells;elles;vostès");
                    } else {
                        mVerbIsInvalid = true;
                    }
                    verb.moods.get(2).tenses.get(0).addParentheisToPronouns();
                }
                nMoods = 3;
                nTenses = 17;
            }
            if (mLanguage.equals("Danish (Da)")) {
                // Five blanks are added into the third mood's first tense. A single parsed form
                // [a] becomes [blank, a, blank, blank, blank, blank], with a in slot 1.
                if (verb.moods.size() > 2) {
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(4, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 3;
                nTenses = 9;
            }
            if (mLanguage.equals("English (En)")) {
                // Blanks go at 0, 2 and 5 of the fourth mood's first tense. Parsed [a, b, c]
                // becomes [blank, a, blank, b, c, blank], with a in slot 1, b in slot 3 and c in
                // slot 4.
                if (verb.moods.size() > 3) {
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }

                // With more than five moods, the fifth and sixth are renamed to the progressive
                // moods.
                if (verb.moods.size() > 5) {
                    verb.moods.get(4).name = "Indicative Progressive";
                    verb.moods.get(5).name = "Conditional Progressive";
                }
                nMoods = 6;
                nTenses = 17;
                // Listed infinitives are flagged as incomplete. showVerbIsInvalid then explains
                // the verb instead of offering to report a page error.
                mVerbIsIncomplete = Tools.contains(new String[]{"rain"}, mInfinitive);
            }
            if (mLanguage.equals("French (Fr)")) {
                if (verb.moods.size() > 3) {
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 4;
                nTenses = 15;
            }
            if (mLanguage.equals("German (De)")) {
                // Blanks go at 0, 2, 3 and 5. Parsed [a, b] becomes [blank, a, blank, blank, b,
                // blank].
                if (verb.moods.size() > 3) {
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 3 + 1;

                if (verb.moods.size() > 3) {
                    // Split with limit -1, the tense list keeps its trailing empty entry, which
                    // gives 6 + 4 + 2 + 1 = 13 names. The imperative's single tense is named "".
                    // More moods or tenses than the lists hold throw, and that marks the verb
                    // invalid.
                    String[] verbixMoods = "Indikativ|Konjuntiv|Konditional|Imperativ".split("\\|");
                    String[] verbixTenses = ("Präsens|Perfekt|Präteritum|Plusquamperfekt|Futur I|Futur II" +
                            "|Präsens|Perfekt|Präteritum|Plusquamperfekt|" +
                            "Präsens|Perfekt|").split("\\|", -1);
                    try {
                        int iMood = 0;
                        int iTense = 0;
                        for (VerbMood mood : verb.moods) {
                            mood.name = verbixMoods[iMood++];
                            for (VerbTense tense : mood.tenses) {
                                tense.name = verbixTenses[iTense++];
                            }
                        }

                    } catch (Exception e) {
                        mVerbIsInvalid = true;
                    }
                }
                nTenses = 13;
            }
            if (mLanguage.equals("Greek (El)")) {
                // The second mood is removed. In each remaining mood, tenses 4 and 5 take their
                // first two pronouns from forms 1 and 4 of the mood's first tense, and are then
                // padded with blanks.
                if (verb.moods.size() > 1) {
                    verb.moods.remove(1);
                }
                for (VerbMood mood : verb.moods) {
                    VerbTense indikativActive = mood.tenses.get(0);
                    for (i = 4; i < 6; i++) {
                        VerbTense tense = mood.tenses.get(i);
                        tense.forms.get(0).pronoun = indikativActive.forms.get(1).pronoun;
                        tense.forms.get(1).pronoun = indikativActive.forms.get(4).pronoun;
                        tense.forms.add(0, new VerbForm(verb, mood, tense));
                        tense.forms.add(2, new VerbForm(verb, mood, tense));
                        tense.forms.add(3, new VerbForm(verb, mood, tense));
                        tense.forms.add(4, new VerbForm(verb, mood, tense));
                        tense.forms.add(5, new VerbForm(verb, mood, tense));
                        tense.addParentheisToPronouns();
                    }
                }
                nMoods = 1;
                nTenses = 6;
            }
            if (mLanguage.equals("Hindi (Hi)")) {
                // Mood names in the first half get " {m}" and the rest get " {f}". Tenses are
                // removed from the end in steps of two, so for four tenses indices 3 and 1 go and
                // 0 and 2 stay.
                int n = verb.moods.size();
                for (i = 0; i < n; i++) {
                    VerbMood mood = verb.moods.get(i);
                    mood.name += i < n / 2 ? " {m}" : " {f}";
                    for (int j = mood.tenses.size() - 1; j >= 0; j -= 2) {
                        mood.tenses.remove(j);
                    }
                }
                nMoods = 4;
                nTenses = 20;
            }
            if (mLanguage.equals("Hungarian (Hu)")) {
                if (verb.moods.size() > 3) {
                    // The third and fourth moods get parentheses around their pronouns. Their
                    // forms are not changed.
                    for (i = 2; i < 4; i++) {
                        VerbMood mood = verb.moods.get(i);
                        for (VerbTense tense : mood.tenses) {
                            tense.addParentheisToPronouns();
                        }
                    }
                }
                nMoods = 4;
                nTenses = 13;
            }
            if (mLanguage.equals("Italian (It)")) {
                if (verb.moods.size() > 3) {
                    // The fourth mood's first tense gets only one blank, in slot 0.
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 4;
                nTenses = 15;
                mVerbIsIncomplete = Tools.contains(new String[]{"potere"}, mInfinitive);
            }
            if (mLanguage.equals("Latin (La)")) {
                if (verb.moods.size() > 3) {
                    // The third and fourth moods' first tenses are padded: the third at 0, 2 and
                    // 3, the fourth at 0 and 3. Every mood from the fifth on is then named as
                    // passive.
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                    mood = verb.moods.get(3);
                    tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }

                for (i = 4; i < verb.moods.size(); i++) {
                    VerbMood mood = verb.moods.get(i);
                    mood.name = mood.name + " passive";
                }
                // A trailing mood whose name starts with "Verbs referencing" is removed before the
                // count check. Zero moods throws here, which is caught below and marks the verb
                // invalid.
                VerbMood mood = verb.moods.get(verb.moods.size() - 1);
                if (mood.name.startsWith("Verbs referencing")) {
                    verb.moods.remove(mood);
                }
                nMoods = 6;
                nTenses = 22;
            }
            if (mLanguage.equals("Norwegian (No)")) {
                if (verb.moods.size() > 2) {
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(4, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 3;
                nTenses = 9;
            }
            if (mLanguage.equals("Persian (Fa)")) {
                // The removals go from the highest index down, so the earlier indices stay valid.
                // Eight moods leave the original third, fifth and seventh, which matches the
                // expected 3.
                if (verb.moods.size() >= 8) {
                    verb.moods.remove(7);
                    verb.moods.remove(5);
                    verb.moods.remove(3);
                    verb.moods.remove(1);
                    verb.moods.remove(0);
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 3;
                nTenses = 12;
            }
            if (mLanguage.equals("Polish (Pl)")) {
                if (verb.moods.size() > 4) {
                    // The second mood is removed first, so the later indices refer to the
                    // shortened list. Pronouns 1 to 5 of the padded tense are copied from the
                    // third mood's first tense, slot 2 is then overridden, and the padded mood's
                    // second tense is removed.
                    verb.moods.remove(1);
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    VerbMood source = verb.moods.get(2);
                    VerbTense sourceTense = source.tenses.get(0);
                    for (i = 1; i < 6; i++) {
                        tense.forms.get(i).pronoun = sourceTense.forms.get(i).pronoun;
                    }
                    tense.forms.get(2).pronoun = "on;oni";
                    tense.addParentheisToPronouns();
                    mood.tenses.remove(1);
                }
                nMoods = 4;
                nTenses = 11;
            }
            if (mLanguage.equals("Portuguese (Pt)") || mLanguage.equals("Brazilian (Pt-BR)")) {
                if (verb.moods.size() > 4) {
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    // The pronouns of the third mood's first tense are copied into slots 0 to 5 of
                    // every tense in the last mood. Each of those tenses must have at least six
                    // forms.
                    VerbMood source = verb.moods.get(2);
                    VerbTense sourceTense = source.tenses.get(0);
                    source = verb.moods.get(verb.moods.size() - 1);
                    for (VerbTense vt : source.tenses) {
                        for (i = 0; i < 6; i++) {
                            vt.forms.get(i).pronoun = sourceTense.forms.get(i).pronoun;
                        }
                    }
                    verb.moods.get(3).tenses.get(0).addParentheisToPronouns();
                }
                nMoods = 5;
                nTenses = 18;
            }
            if (mLanguage.equals("Romanian (Ro)")) {
                if (verb.moods.size() > 3) {
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 4;
                nTenses = 15;
            }
            if (mLanguage.equals("Spanish (Es)")) {
                if (verb.moods.size() > 3) {
                    // A verb counts as reflexive only by its ending "se". The fourth mood's first
                    // two tenses each get a blank slot 0, and a missing second tense marks the
                    // verb invalid.
                    boolean reflexive = mInfinitive.endsWith("se");
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    VerbTense tensePerfect = null;
                    if (mood.tenses.size() >= 2) {
                        VerbTense tensePresent = tensePerfect = mood.tenses.get(1);
                        tensePresent.forms.add(0, new VerbForm(verb, mood, tensePresent));
                    } else {
                        mVerbIsInvalid = true;
                    }

                    VerbMood source = verb.moods.get(0);
                    VerbTense sourceTense = source.tenses.get(0);
                    if (sourceTense.forms.size() == 6) {
                        if (reflexive) {
                            if (tensePerfect != null) {
                                // For reflexive verbs, a leading "no" plus a two- or three-letter
                                // word, at the start of a form or after a closing tag, is moved
                                // from the form into the pronoun in slots 1 to 5. A form "no te
                                // laves" ends up with pronoun "no te" and form "laves".
                                Pattern p = Pattern.compile("(?:^|>)(no \\w{2,3}) ");
                                for (i = 1; i < 6; i++) {
                                    Matcher mp = p.matcher(tensePerfect.forms.get(i).form);
                                    if (mp.find()) {
                                        String np = mp.group(1);
                                        tensePerfect.forms.get(i).form = tensePerfect.forms.get(i).form.replace(np + " ", "");
                                        tensePerfect.forms.get(i).pronoun = np;
                                    }
                                }
                            }
                            verb.setPronounTo(2, "él se;ella se ;Usted se");
                            verb.setPronounTo(5, "ellos se;ellas se ;Ustedes se");
                            if (tensePerfect != null) {
                                tensePerfect.forms.get(2).pronoun = "(sg.) no se";
                                tensePerfect.forms.get(5).pronoun = "(pl.) no se";
                            }
                        } else {
                            if (tensePerfect != null) {
                                for (i = 1; i < 6; i++) {
                                    tensePerfect.forms.get(i).pronoun = tense.forms.get(i).pronoun;
                                }
                            }
                            verb.setPronounTo(2, "él;ella;Usted");
                            verb.setPronounTo(3, "nosotros;nosotras");
                            verb.setPronounTo(4, "vosotros;vosotras");
                            verb.setPronounTo(5, "ellos;ellas;Ustedes");
                            mood = verb.moods.get(3);
                            mood.tenses.get(0).addParentheisToPronouns();
                            mood.tenses.get(1).addParentheisToPronouns();
                        }
                    }
                    try {
                        // The lists hold 4 mood names and 8 + 8 + 4 = 20 tense names, matching the
                        // expected 20. Any extra mood or tense throws and marks the verb invalid.
                        String[] verbixMoods = "Indicativo|Subjuntivo|Conditional|Imperativo".split("\\|");
                        String[] verbixTenses = ("Presente|Perfecto|Imperfecto|Pluscuamperfecto|Indefinido|Pretérito anterior|Futuro|Futuro compuesto" +
                                "|Presente|Perfecto|Imperfecto 1|Imperfecto 2|Pluscuamperfecto 1|Pluscuamperfecto 2|Futuro|Futuro compuesto|" +
                                "Simple|Compuesto|Affirmativo|Negativo").split("\\|");
                        int iMood = 0;
                        int iTense = 0;
                        for (VerbMood vm : verb.moods) {
                            vm.name = verbixMoods[iMood++];
                            for (VerbTense vt : vm.tenses) {
                                vt.name = verbixTenses[iTense++];
                            }
                        }

                    } catch (Exception e) {
                        mVerbIsInvalid = true;
                    }
                }
                nMoods = 4;
                nTenses = 20;
                mVerbIsIncomplete = Tools.contains(new String[]{"ocurrir"}, mInfinitive);
            }
            if (mLanguage.equals("Swahili (Sw)")) {
                // Blanks go at 0, 2, 3 and 5 of the third mood's first tense.
                if (verb.moods.size() >= 3) {
                    VerbMood mood = verb.moods.get(2);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(3, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 3;
                nTenses = 11;
            }
            if (mLanguage.equals("Swedish (Sv)")) {
                if (verb.moods.size() > 3) {
                    // Blanks go at 0, 2 and 5 of the fourth mood's first tense.
                    VerbMood mood = verb.moods.get(3);
                    VerbTense tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));
                    tense.addParentheisToPronouns();
                }
                nMoods = 4;
                nTenses = 13;
            }

            if (mLanguage.equals("Turkish (Tr)")) {
                // Tenses are named by position in each mood. A fifth tense in any mood throws,
                // which is caught below and marks the verb invalid.
                String[] verbixTenses = {"Affimative", "Interrogative", "Negative", "Negative Interrogative"};
                int n = verb.moods.size();
                String label = "";
                for (i = 0; i < n; i++) {
                    VerbMood mood = verb.moods.get(i);
                    // Labels are chosen by mood index: 0 to 14 get none, 15 to 17 Necessitative,
                    // 18 Imperative, 19 to 22 Conditional, and 23 onward Subjunctive.
                    label = i < 15 ? "" :
                            (i < 18 ? "<b>Necessitative</b><br>" :
                                    (i < 19 ? "<b>Imperative</b><br>" : (i < 23 ? "<b>Conditional</b><br>" : "<b>Subjunctive</b><br>")));
                    mood.name = label + mood.name;
                    for (int j = 0; j < mood.tenses.size(); j++) {
                        VerbTense tense = mood.tenses.get(j);
                        tense.name = verbixTenses[j];
                    }
                }
                // A last mood with no tenses is removed before the expected 27 moods are checked.
                if (verb.moods.size() > 0) {
                    if (verb.moods.get(verb.moods.size() - 1).tenses.size() == 0) {
                        verb.moods.remove(verb.moods.size() - 1);
                    }
                }

                nMoods = 27;
                nTenses = 104;
            }
            if (mLanguage.equals("Ukrainian (Uk)")) {
                // In each mood's first tense, the element at the middle index is removed n/2
                // times, which keeps only the first half. Twelve forms leave the first six.
                if (verb.moods.size() >= 5) {
                    for (VerbMood mood : verb.moods) {
                        if (mood.tenses.size() > 0) {
                            VerbTense tense = mood.tenses.get(0);
                            int n = tense.forms.size();
                            for (i = 0; i < n / 2; i++) {
                                tense.forms.remove(n / 2);
                            }
                        }
                    }
                    // A new Indicative mood takes the first tenses of moods 1, 2 and 0 as Present,
                    // Past and Future, and is put at index 0. Removing index 1 three times and
                    // then index 2 drops the original moods 0, 1, 2 and 4, so the original mood 3
                    // ends at index 1.
                    VerbMood mood = new VerbMood(verb, "Indicative");
                    VerbTense tense = verb.moods.get(1).tenses.get(0);
                    tense.name = "Present";
                    mood.tenses.add(tense);
                    tense = verb.moods.get(2).tenses.get(0);
                    tense.name = "Past";
                    mood.tenses.add(tense);
                    tense = verb.moods.get(0).tenses.get(0);
                    tense.name = "Future";
                    mood.tenses.add(tense);
                    verb.moods.add(0, mood);
                    verb.moods.remove(1);
                    verb.moods.remove(1);
                    verb.moods.remove(1);
                    verb.moods.remove(2);
                    mood = verb.moods.get(0);
                    tense = mood.tenses.get(1);
                    // The Past tense's first four forms are rearranged into six slots. Slots 0 and
                    // 1 hold the first two forms joined, slot 2 holds the first three, and slots 3
                    // to 5 repeat the fourth, each keeping the fourth form's IPA.
                    String I = tense.forms.get(0).form;
                    String he = tense.forms.get(1).form;
                    String she = tense.forms.get(2).form;
                    String it = tense.forms.get(3).form;
                    tense.forms.get(0).form = I + ";" + he;
                    tense.forms.get(1).form = I + ";" + he;
                    tense.forms.get(2).form = I + ";" + he + ";" + she;
                    tense.forms.get(3).form = it;
                    tense.forms.add(new VerbForm(verb, mood, tense, "", it, tense.forms.get(3).ipa));
                    tense.forms.add(new VerbForm(verb, mood, tense, "", it, tense.forms.get(3).ipa));

                    // The remaining mood's first tense is padded at 0, 2 and 5 before the pronouns
                    // are set for all six slots.
                    mood = verb.moods.get(1);
                    tense = mood.tenses.get(0);
                    tense.forms.add(0, new VerbForm(verb, mood, tense));
                    tense.forms.add(2, new VerbForm(verb, mood, tense));
                    tense.forms.add(5, new VerbForm(verb, mood, tense));

                    verb.setPronounTo(0, "я");
                    verb.setPronounTo(1, "ти");
                    verb.setPronounTo(2, "він;вона;воно");
                    verb.setPronounTo(3, "ми");
                    verb.setPronounTo(4, "ви");
                    verb.setPronounTo(5, "вони");
                    tense.addParentheisToPronouns();
                }
                nMoods = 2;
                nTenses = 4;
            }
            // The fixes above write alternatives separated by ";". Here they become "/", so
            // "él;ella;Usted" is stored as "él/ella/Usted".
            for (VerbMood mood : verb.moods) {
                for (VerbTense tense : mood.tenses) {
                    for (VerbForm form : tense.forms) {
                        form.pronoun = form.pronoun.replace(';', '/');
                        form.form = form.form.replace(";", "/");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the fixes per language is logged with the language and verb and
            // marks the verb invalid. The partly fixed verb is still returned.
            Tools.logProg("language: " + mLanguage);
            Tools.logProg("verb: " + mInfinitive);
            Tools.handleException(mContext, mHandler, e);
            mVerbIsInvalid = true;
        }

        // The count check runs only when something was parsed and counts are set. English expects
        // 6 moods and 17 tenses, so a parse with 5 moods sets the invalid flag. The flag is only
        // ever added to here, never cleared.
        mVerbIsInvalid |= (verb.moods.size() > 0 && nMoods > 0 && ((nMoods != verb.moods.size() || nTenses != verb.getNTenses())));
        // Missing forms means the first tense of the first mood does not have exactly six forms.
        // It is computed before the tenses are padded.
        mVerbIsMissingForms = (verb.moods.size() > 0 && verb.moods.get(0).tenses.size() > 0 && verb.moods.get(0).tenses.get(0).forms.size() != 6);
        // All tenses are padded to six forms here, after the checks, so later serialisation and
        // card generation see a six-slot layout.
        verb.fillUpTensesTo(6);

        verb.verbLC = Tools.getLangShortLower(mLanguage);
        verb.infinitive = mInfinitive;
        // A single translation language stores the one translation. Otherwise the pairs string is
        // split on "|", and each part on "►", into a language key and its text: "en►to speak" adds
        // en → "to speak". Parts without "►" are skipped. With neither value, only a toast is
        // shown.
        if (mTranslationLanguage != null) {
            verb.translations.put(Tools.getLangShortLower(mTranslationLanguage), mTranslation);
        } else if (mTranslationPairs != null) {
            String[] pairs = mTranslationPairs.split("\\|", -1);
            for (String pair : pairs) {
                String[] sTranslation = pair.split("►");
                if (sTranslation.length > 1) {
                    verb.translations.put(sTranslation[0], sTranslation[1]);
                }
            }
        } else {
            Alerts.shortToast(mContext, R.string.toast_translation_undefined);
        }

        // Only verbs with translation pairs and at least one mood are offered to the shared verb
        // map. The map is exported only when addVerb reports a change.
        if (verb.moods.size() > 0 && (mTranslationPairs != null) && Tools.sVerbMap.addVerb(verb)) {
            Tools.sVerbMap.exportMap();
        }
        return verb;
    }

    /**
     * Explains an unusable parse. Continue hands a null dialog to the given listener, which moves
     * its flow on. Send, offered only when the verb is not marked incomplete, emails the original
     * page to support.
     */
    private void showVerbIsInvalid(DialogInterface.OnDismissListener onDismiss) {
        CharSequence text;
        if (mVerbIsIncomplete) {
            text = Alerts.prepareHelpTextWithLink(mContext, R.string.verbix_verb_incomplete_help);
        } else {
            text = Alerts.prepareHelpTextWithLink(mContext, R.string.verbix_wrong_format_help);
        }
        Alerts.threeButtons(mContext, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Uri uri;

                if (Alerts.isPositive()) {
                    onDismiss.onDismiss(null);
                } else if (Alerts.isNeutral()) {
                    // The raw page is written to Temp/Verbix.html under the app's storage path and
                    // shared through the FileProvider authority. If no URI can be made, an alert
                    // is shown and no email is started.
                    FileIo.writeToFile(mOriginalHtml, Settings.mSdPath + "/Temp", "Verbix.html");
                    ArrayList<Uri> uris = new ArrayList<>();
                    try {
                        uri = FileProvider.getUriForFile(
                                mActivity, "com.SeldeVo.MemorionV2.provider", new File(Settings.mSdPath + "/Temp/Verbix.html"));
                    } catch (Exception e) {
                        Alerts.oneButton(mContext, R.string.restricted_access_to_folder_text);
                        Tools.handleException(mContext, mHandler, e);
                        return;
                    }
                    uris.add(uri);
                    Alerts.giveEmailFeedback(mContext, "feedback@support.example", "Wrong Verbix page format",
                            "Dear developer,\n" +
                            "The app could not properly parse the Verbix page for\n" +
                            "Language: " + mLanguage + "\n" +
                            "Verb: " + mInfinitive +
                            Alerts.getVersionInfo(mContext), uris);
                }
            }
        }, Alerts.sHelpCaption, text,
                R.string.continue_button, mVerbIsIncomplete ? 0 : R.string.send_button, R.string.cancel_button);
    }


}
