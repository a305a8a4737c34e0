/*
 * Lets the user mark numbered cloze gaps of the form "[cN::text]" or "[cN::text::hint]" in a
 * multi-line text, keep an optional overlapper settings line "[Settings::…]" at its end, preview
 * up to ten resulting cards and hand the edited text back to the calling activity. The edit
 * field's text is the one shared state: every helper reads it and rewrites it with setText, and
 * ClozeTextWatcher turns each change into an undo snapshot and a deferred preview. User actions
 * set mComCode and mComStage, then either open a dialog whose dismissal lands in onDismiss or call
 * onDismiss(null), which counts as a positive answer, so multi-step actions run as a small state
 * machine. readConfig parses the config string into fields and checkboxes, getConfigString writes
 * it back and updateConfig places it into the text. onCreate needs _ItemListPage.sTopNode and
 * sDatabase set beforehand, and doDoneCloze ends the page with the result extras.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for clicks, dialog dismissals, touches, long clicks and focus
 * changes, so each handler below switches on the view id or on mComCode to tell the sources apart.
 */
public class _ClozeAssistantPage extends MemoActivity
  implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener,
    View.OnLongClickListener, View.OnFocusChangeListener {
    private static String TAG = "_OverlapClozesPage";
    /**
     * updateConfig and the ClozeHelper flow replace the "°°" placeholder with
     * "[Settings::<config>]" and put a newline in front; PATTERN_CLOZE_SETTINGS_FORMAT finds the
     * result again, wrapper tags included.
     */
    public static final String CLOZE_SETTINGS_FORMAT = "<small><fc:#b3b3b3>°°</fc></small>";
    /**
     * Config layout as readConfig reads it: grouping, clozes of context before, clozes of context
     * after and context lines, then "|" and the title-line, poem, fully-clozed and suspend flags,
     * then "|" and the more-context, show-all and flip-back button flags, each flag "t" or "f".
     */
    public static String DEFAULT_W_OVERLAPPER    = "1,1,0,0|f,f,t,f|f,f,f";
    /**
     * Starting config when the text has no settings line; onCreate and setEverythingFromClozeText
     * put "5" in place of its fourth value for lists of ten or more lines and leave "a" otherwise.
     */
    private String DEFAULT_WO_OVERLAPPER  = "1,a,a,a|f,f,f,f|f,f,f";
    static final String LINK_VERB_INTERFERENCE = "v";
    final int AR_SHARE_CARD = 0;
    final int AR_EDIT_CLOZE_HINTS = 1;
    /**
     * Fewest non-empty lines, a settings line not counted, for which allowAutoAssign lets clozes
     * be generated automatically.
     */
    final int MIN_AA_LINES  = 3;

    /** settings . . . . . . . . . . . . . . . . . .. */
    private long mFamilyId;
    private int mCardIdx;

    /**
     * Command code and step of the pending action; onDismiss switches on them whenever a dialog
     * closes or a handler calls onDismiss(null). 302 is cloze editing, 134 context help, 407 the
     * final result dialog, and the 40x and 41x codes are the overlapper settings.
     */
    private int mComCode;
    private int mComStage;
    private CardNode mNode = null;
    /**
     * Which hint set the hint picker opens; -1 makes stage 13 only insert or select the "::" hint
     * part, without showing the picker.
     */
    private int mComIdx   = 0;
    private boolean mEnableContextHelp = false;
    /**
     * The six option fields below index the label arrays, and updateConfig uses them as array
     * indexes, so each must stay below its array's length. mGroupClozesBy 0 means one cloze index
     * per paragraph, written "p" in the config; a value N above 0 gives every N non-empty lines
     * one shared cloze index.
     */
    private int mGroupClozesBy  = 1;
    private int mContextLines  = 1;
    private int mContextAfter  = 0;
    private int mContextClozesBefore = 1;
    private int mContextClozesAfter  = 0;
    private int mEllipsisShown = 2;
    /**
     * Matches the settings line with an optional leading newline and any of the small, font-colour
     * or "fc" wrapper tags, so both the stored markup and the HTML form are found and replaced as
     * one piece.
     */
    public  static final Pattern PATTERN_CLOZE_SETTINGS_FORMAT = Pattern.compile("\\n?" +
        "(?:<small>)?(?:<font color=\"#b3b3b3\">)?(?:<fc:#b3b3b3>)?" +
        "\\[Settings::.*?\\]" +
        "(?:</font>)?(?:</fc>)?(?:</small>)?");

    /* field that interact with the clozes */
    private int nClozeIdx   = 0;
    private boolean mManualClozes = false;
    private boolean mIsSimpleCloze = false;
    private boolean mILGotoCloze = false;// true if came from cloze selected in the IL
    /**
     * From the intent: 1 reports the used indices instead of renumbering, 2 runs auto-assign, 3
     * clears all clozes with their hints; onResume ends the page for any value above 0.
     */
    private int mAutoClozeOperation = 0;
    /**
     * -1 means no index. genPreview fills mNextClozeIdx with the first free index when it is below
     * 1, and mLastClozeIdxSet is the index the "again" button reuses.
     */
    private int mNextClozeIdx = -1;
    private int mLastClozeIdxSet = -1;
    /**
     * Working selection shared by the steps of the 302 flow: one step computes it and a later
     * onDismiss call edits the text at these offsets, so the text must not move between the two
     * steps.
     */
    private int mSelStart = 0;             // Selection of edit field
    private int mSelEnd  = 0;
    /**
     * Start of the part removed at the end of a cloze in stage 21: equal to mSelEnd to remove only
     * the "]", or the last "::" to remove the hint together with the bracket.
     */
    private int mSelPreEnd = 0;
    /**
     * Generation counter raised by the text watcher on every change; each preview runnable
     * remembers the value it was made with and does nothing once the text has changed since.
     */
    private int mUpdateIdx = 0;
    /**
     * Each entry is a full snapshot of the edit field's text, not a difference.
     */
    private ArrayList<String> mUndoList = new ArrayList<>();
    private ArrayList<String> mRedoList = new ArrayList<>();
    /**
     * While set, the next snapshot is not pushed unless the undo list is empty;
     * addCurrentToUndoList clears it after one use.
     */
    private boolean mIgnoreUndoOnce = false;

    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Original text from the intent; doDoneCloze compares against it to decide whether anything
     * changed, and the one-argument setEverythingFromClozeText rereads the settings from it.
     */
    private String mOrgText;
    private String mOrgClozeIdx;
    private String mOrgConfig = "";
    private String mLastConfig = "";
    /**
     * -1 and null mean the original text had no settings line; readConfig sets mOrgGroupClozesBy
     * when asked to remember the loaded grouping, and doDoneCloze compares it with the current
     * grouping.
     */
    private int    mOrgGroupClozesBy = -1;
    /**
     * Cloze count when the page opened; doDoneCloze compares it with the current count to report a
     * changed number of cards.
     */
    private int    mOrgNClozeIdx = -1;
    private Boolean mOrgKeepInOder = null;
    /**
     * Queue of row updates built by genPreview; each runnable removes itself from the head and
     * posts the next one.
     */
    ArrayList<Runnable> mPreviewRunnables;
    private String mClozeOverlapperDefault = "";

    /**
     * setLineFlags derives these from the non-empty line count without the settings line: 3 or
     * more shows the grouping option, 10 or more enables the poem option, above 20 shows the
     * scroll buttons.
     */
    private boolean mHas3Lines    = false;
    private boolean mHas10Lines   = false;
    private boolean mIsLongList;
    private boolean mHasClozeConfig;
    /**
     * Gates both the text watcher (undo snapshots and preview posts) and genPreview. It is cleared
     * around programmatic rewrites so they add no undo entries, and set again afterwards, at the
     * latest by the delayed task in updateConfig.
     */
    private boolean mEnablePreviews = true;

    /** modules and module props . . . . . . . . . . */
    private CardTopNode mTopNode;
    private CardDatabase mDatabase;
    private Context mContext;
    protected boolean mKeyboardVisible = true;

    /** views ............*/
    protected ViewGroup mTitlebar;
    protected ImageButton mTitleImage;       // Shortcut for Done button
    private TextView mTitleView;
    private RelativeLayout mRelGroup;
    private ScrollView mScrollView;
    private EditText mClozeEdit;

    private ViewGroup mClozeOverlapperGroup;
    private CheckBox mClozeOverlapperCheckbox;
    private Button mAutoAssignOnceButton;
    private ImageButton mUndoButton;
    private ImageButton mRedoButton;
    private ImageButton mDownButton;
    private ImageButton mUpButton;
    private ProgressBar mProgressView;
    private ViewGroup mAddClozeGroup;
    private ViewGroup mGroupClozesByGroup;
    private CheckBox mMoreSettingsCheckbox;
    private ViewGroup mMoreSettingsGroup;
    private Button mMakeDefaultButton;
    private CheckBox mHasTitleLineCheckbox;
    private CheckBox mListIsPoemCheckbox;
    private CheckBox mCreateFullyClozedCheckbox;
    private CheckBox mSuspendFullyClozedCheckbox;
    private CheckBox mMoreContextButtonCheckbox;
    private CheckBox mShowAllButtonCheckbox;
    private CheckBox mFlipBackButtonCheckbox;
    private Button mGroupClozesByButton;
    private Button mContextLinesButton;
    private Button mContextAfterButton;
    private Button mContextClozesBeforeButton;
    private Button mContextClozesAfterButton;
    private Button mEllipsisShownButton;

    /**
     * Ten preview rows filled by genPreview; clozes beyond ten are only counted in the "more
     * cards" label.
     */
    private TableRow[] mPreviewRows;
    private TextView[] mPreviewQuestionViews;
    private TextView[] mPreviewAnswerViews;

    private TextView mNoClozesLabel;
    private TextView mHasMoreView;
    private Button mDelClozeButton;
    private Button mClozeHintButton;
    private Button mDelClozeAllButton;
    private Button mAgainClozeButton;
    private Button mNextClozeButton;
    private Button mSelectClozeButton;
    private Button mInsertClozeButton;
    private Button mClozeButton;

    /** option labels from the resources .............. */
    String GROUP_CLOZES_BY[];
    String LINE_CONTEXT[];
    String CLOZE_CONTEXT_CHAR[];
    String CLOZE_CONTEXT_BEFORE[];
    String CLOZE_CONTEXT_AFTER[];
    String ELLIPSIS_SHOWN[];
    int GROUP_CLOZES_BY_LEN;

    /**
     * Builds the page, then loads text and config in a fixed order: line flags, more-settings
     * state, settings found in the text, values saved before recreation, cloze cleanup, text load,
     * font size, cloze count and finally updateConfig, which writes the settings line and
     * schedules the first preview.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Tools.configOrientationChange(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cloze_assistant_page);

        mContext        = this;
        mOnDismissListener   = this;
        mTopNode        = _ItemListPage.sTopNode;
        mDatabase       = _ItemListPage.sDatabase;
        
        GROUP_CLOZES_BY   = getResources().getStringArray(R.array.group_clozes_by);
        LINE_CONTEXT      = getResources().getStringArray(R.array.line_context);
        CLOZE_CONTEXT_CHAR = getResources().getStringArray(R.array.cloze_context_char);
        CLOZE_CONTEXT_BEFORE = getResources().getStringArray(R.array.cloze_context_before);
        CLOZE_CONTEXT_AFTER  = getResources().getStringArray(R.array.cloze_context_after);
        ELLIPSIS_SHOWN     = getResources().getStringArray(R.array.ellipsis_shown);
        GROUP_CLOZES_BY_LEN = GROUP_CLOZES_BY.length;

        // The page works on the card tree and database that the list page keeps in static fields;
        // without them it closes at once.
        if( (mTopNode == null) || (mDatabase == null) ) {
            finish(); return;
        }
        Tools.sVerbMap.importMap(mContext);

        /** start doing something . . . . . . . . . . . . . . . . . . . . . */
        final String nodeFullPath;
        Intent intent = getIntent();
        nodeFullPath = intent.getStringExtra("nodeFullPath");
        if (nodeFullPath != null){
            // The node path arrives as one "/"-joined string and is split into its parts for the
            // lookup; mNode stays null when the extra is missing.
            mNode = mTopNode.getNode(nodeFullPath.split("/"));
        }
        mCardIdx        = intent.getIntExtra        ("cardIdx", -1);
        mFamilyId       = intent.getLongExtra       ("familyId", 0);

        mOrgText           = getIntent().getStringExtra("selText");
        mOrgClozeIdx     = getIntent().getStringExtra("clozeIdx");
        mILGotoCloze     = getIntent().getBooleanExtra("IL2Cloze", false);
        mAutoClozeOperation = getIntent().getIntExtra  ("autoClozeOperation", 0);

        mPageGroup = (LinearLayout) findViewById(R.id.page);
        mPageGroup.setBackgroundColor(Tools.sPageColors[0]);

        /**
         / . . Titlebar . . . . . . .................. .. .. ..
         */
        // define color, subscribe gestures:
        mTitlebar = (ViewGroup) ((ViewStub) mPageGroup.findViewById(R.id.titlebar_stub)).inflate();
        mTitlebar.setBackgroundColor(Tools.sBarColorBg);

        /** Add listeners for TitleImage */
        mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
        mTitleImage.setOnLongClickListener(this);

        mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
        // Subscribe listeners:
        mRelGroup = (RelativeLayout) findViewById(R.id.rel_group);
        mRelGroup.setOnTouchListener(this);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mScrollView.setOnTouchListener(this);

        /** Title font size */
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22.0f : 18.0f);
        mTitleView.setText(Tools.enrichText(mContext, "[[B.ic_button_cloze_assistant]] ClozeAssistant", false));
        mTitleView.setOnClickListener(this);

        ((Button) mTitlebar.findViewById(R.id.node_button)).setVisibility(View.GONE);

        // make Text & icons centered:
        mTitleView.setGravity(Gravity.CENTER);

        /**
         / . . Set Extra Titlebar . . . . . . . .................. .. .. ..
         */
        ViewGroup extraBar = (ViewGroup) ((ViewStub) mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();

        mProgressView   = (ProgressBar)  mTitlebar.findViewById(R.id.progress_bar);
        mUndoButton     = (ImageButton) extraBar.findViewById(R.id.undo_button);
        mUndoButton.setVisibility(View.VISIBLE);
        mRedoButton     = (ImageButton) extraBar.findViewById(R.id.redo_button);

        /**
         / . . Cloze Edit Field . . . . . . . .................. .. .. ..
         */
        mClozeEdit = findViewById(R.id.cloze_edit);
        mClozeEdit.setVisibility(View.VISIBLE);
        mClozeEdit.setOnClickListener(this);
        mClozeEdit.setHint("multi line cloze");
        mClozeEdit.setOnFocusChangeListener(this);
        mClozeEdit.addTextChangedListener(new ClozeTextWatcher());
        Tools.setEditTextBg(mClozeEdit);

        // This marker line means the page was opened to cover cards that don't exist yet, so the
        // user is told that leaving the page is enough; the marker is removed from the text before
        // loading.
        if(mOrgText.contains("; ► ClozeAssistant for the other cards\n"))
            Alerts.oneButton(mContext, R.string.info_just_leave_to_create_missing_card );
          
        /* . . . Main Group . . . .................. .. .. .. */
        mClozeOverlapperCheckbox = (CheckBox) findViewById(R.id.cloze_overlapper_checkbox);
        mAutoAssignOnceButton    = (Button)      findViewById(R.id.auto_assign_once_button);
        mAutoAssignOnceButton.setOnLongClickListener(this);
        mClozeOverlapperGroup    = (ViewGroup)   findViewById(R.id.cloze_overlapper_group);
        mDownButton              = (ImageButton) findViewById(R.id.down_button);
        mUpButton                = (ImageButton) findViewById(R.id.up_button);
        findViewById(R.id.done_cloze_button).setOnLongClickListener(this);

        /* . . . Add Cloze Group . . . .................. .. .. .. */
        mAddClozeGroup             = (ViewGroup) findViewById(R.id.add_cloze_group);
        mAddClozeGroup.setBackgroundColor(Tools.sBarColorBg); 
        mMoreSettingsCheckbox     =  (CheckBox) findViewById(R.id.more_settings_checkbox);
        mMakeDefaultButton         =    (Button) findViewById(R.id.make_default_button);

        /* . . . Overlappeer . . . .................. .. .. .. */
        mMoreSettingsGroup           = (ViewGroup) findViewById(R.id.more_settings_group);
        mGroupClozesByGroup       = (ViewGroup) findViewById(R.id.group_clozes_by_group);
        mGroupClozesByButton     =  (Button) mGroupClozesByGroup.findViewById(R.id.group_clozes_by_button);
        mContextLinesButton      =  (Button) findViewById(R.id.context_lines_before_after_button);
        mContextAfterButton      =  (Button) findViewById(R.id.context_after_button);
        mContextClozesBeforeButton =  (Button) findViewById(R.id.context_clozes_before_button);
        mContextClozesAfterButton  =  (Button) findViewById(R.id.context_clozes_after_button);
        mEllipsisShownButton      =  (Button) mMoreSettingsGroup.findViewById(R.id.ellipsis_shown_button);
        mHasTitleLineCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.has_title_line_checkbox);
        mShowAllButtonCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.show_all_button_checkbox);
        mMoreContextButtonCheckbox      = (CheckBox) mMoreSettingsGroup.findViewById(R.id.more_context_button_checkbox);
        mFlipBackButtonCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.flip_back_button_checkbox);
        mCreateFullyClozedCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.create_fully_clozed_checkbox);
        mSuspendFullyClozedCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.suspend_fully_clozed_checkbox);
        mListIsPoemCheckbox = (CheckBox) mMoreSettingsGroup.findViewById(R.id.list_is_poem_checkbox);

        /* . . . Extra Row . . . .................. .. .. .. */
        mHasMoreView = (TextView) findViewById(R.id.has_more_label);

        /* . . . Additional Buttons . . . .................. .. .. .. */
        mAgainClozeButton   = (Button) findViewById(R.id.again_cloze_button);
        mNextClozeButton    = (Button) findViewById(R.id.next_cloze_button);
        mSelectClozeButton  = (Button) findViewById(R.id.select_cloze_button);
        mInsertClozeButton  = (Button) findViewById(R.id.insert_cloze_button);
        mClozeHintButton    = (Button) findViewById(R.id.cloze_hint_button);
        mDelClozeButton     = (Button) findViewById(R.id.del_cloze_button);
        mDelClozeAllButton  = (Button) findViewById(R.id.del_all_cloze_button);
        mAgainClozeButton.setOnLongClickListener(this);
        mNextClozeButton.setOnLongClickListener(this);
        mClozeHintButton.setOnLongClickListener(this);
        mClozeHintButton.setOnTouchListener(this);
        mDelClozeButton.setOnLongClickListener(this);
        mDelClozeAllButton.setOnLongClickListener(this);

        mAutoAssignOnceButton.setBackgroundResource(Tools.sButtonColorId);
        mMakeDefaultButton.setBackgroundResource(Tools.sButtonColorId);

        /* . . . Preview . . . . . . . . . . . . . . .. .. .. .. .. .. .. .. .. .. */
        mNoClozesLabel        = (TextView) findViewById(R.id.no_clozes_text);
        mNoClozesLabel.setText(Alerts.translate(mContext, R.string.no_clozes_label));

        int[] layoutIds = new int[] {  R.id.preview_stub0,R.id.preview_stub1,R.id.preview_stub2,R.id.preview_stub3,
          R.id.preview_stub4, R.id.preview_stub5,R.id.preview_stub6,R.id.preview_stub7,R.id.preview_stub8, R.id.preview_stub9};
        mPreviewRows = new TableRow[10];
        mPreviewQuestionViews = new TextView[10];
        mPreviewAnswerViews = new TextView[10];
        // Each of the ten stubs is inflated exactly once here; genPreview later only changes
        // visibility and text, so the three arrays must hold ten entries that match the ten stub
        // ids.
        for(int i=0; i<10; i++) {
            mPreviewRows[i] = (TableRow) ((ViewStub) findViewById(layoutIds[i])).inflate();
            mPreviewQuestionViews[i] = (TextView) mPreviewRows[i].findViewById(R.id.question_view);
            mPreviewAnswerViews[i] = (TextView) mPreviewRows[i].findViewById(R.id.answer_view);
        }
        
        // Runs on the original text first because the overlapper checkbox, the grouping group and
        // the poem checkbox below are set from the flags it computes, including mHasClozeConfig,
        // which the pattern match further down sets again.
        setLineFlags(mOrgText);                         // condition to show short settings

        mClozeOverlapperCheckbox.setChecked(mHasClozeConfig);
        if(mIsLongList) {
            mDownButton.setVisibility(View.VISIBLE);
            mUpButton.setVisibility(View.VISIBLE);
        }
        if(!mHas3Lines) mGroupClozesByGroup.setVisibility(View.GONE);
        mListIsPoemCheckbox.setEnabled(mHas10Lines);
        // Replaces the fourth config value: for 10 or more lines "1,a,a,a|f,f,f,f|f,f,f" becomes
        // "1,a,a,5|f,f,f,f|f,f,f", otherwise it stays the same. Group 1 takes the first three
        // values with their commas and group 2 the single character after them.
        String config = DEFAULT_WO_OVERLAPPER.replaceAll("(., ?., ?.,) ?(.)(.*)",
          "$1" + (mHas10Lines ? "5" : "a") + "$3");

        // The more-settings state is restored before any config is read, because
        // setEverythingFromClozeText merges the flag part of the config only when this box is
        // checked.
        mMoreSettingsCheckbox.setChecked(Settings.getClozeOverlapperMoreSettings());
        showMoreSettings(mMoreSettingsCheckbox.isChecked(), false);

        Matcher matcher = Card.PATTERN_CLOZE_CONFIG.matcher(mOrgText);
        // Group 1 of the settings match is the stored config; it overrides the default and is kept
        // in mOrgConfig for when the overlapper is turned off and on again.
        mHasClozeConfig = matcher.find();
        if(mHasClozeConfig) {                                                 // . . . enforce current cloze settings
            config = matcher.group(1);
            mOrgConfig = config;
        }
        else {
          mOrgGroupClozesBy = -1;
          mOrgKeepInOder = null;
        }

        // After recreation the saved config wins over the one in the text, and the trimmed undo
        // and redo histories are rebuilt from their "§§§"-joined form.
        if(icicle != null) {
            String config1 = icicle.getString("config");
            if(config1 != null) config = config1;

            String undo = icicle.getString("undoList", "");
            String redo = icicle.getString("redoList", "");
            if(!undo.isEmpty()) restoreUndoList(undo);
            if(!redo.isEmpty()) restoreRedoList(redo);
        }

        cleanupClozes();
        // Set so that loading the text below does not push a snapshot onto a restored, non-empty
        // undo list; on an empty list the snapshot is still added.
        mIgnoreUndoOnce = true;

        String clozeText = mOrgText.replace("; ► ClozeAssistant for the other cards\n", "");
        setEverythingFromClozeText(clozeText, config, mHasClozeConfig);

        // Font example: a 40 px field holding 600 characters with node style "g" ends at 40 × 0.8
        // × 1.2 = 38.4 px. With "G" and "g" both present the size is multiplied by 1.4 and by 1.2,
        // and "s" shrinks it by 0.85.
        float smallFont  = (int) mClozeEdit.getTextSize();
        if(mClozeEdit.getText().length() >= 500) smallFont = smallFont * 0.8f;
        if (mNode != null) {
          String styles              = mNode.getFieldStyles()[0];
          smallFont = styles.contains("G") ? 1.4f * smallFont  :  smallFont;
          smallFont = styles.contains("g") ? 1.2f * smallFont  :  smallFont;
          smallFont = styles.contains("s") ? 0.85f * smallFont : smallFont;
        }
        else {
            // With no node the size keeps only the length scaling; an exception is created just to
            // pass a report with the requested path through Tools.handleException.
            try {
                throw new Exception("mNode == null");
            } catch (Exception e) {
                Tools.logProg("nodeFullPath: " + nodeFullPath);
                Tools.handleException(mContext, mHandler, e);
            }
        }

        mClozeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFont);
        // The count is stored twice: nClozeIdx changes with editing, while mOrgNClozeIdx stays for
        // doDoneCloze to detect a changed number of cards. With exactly one cloze the "again"
        // button starts out targeting c1.
        nClozeIdx = getnClozeIdx();
        mOrgNClozeIdx = nClozeIdx;
        if(nClozeIdx == 1) mLastClozeIdxSet = 1;
        // Writes or removes the settings line to match the checkbox and posts the first preview
        // 100 ms later.
        updateConfig(100);

        // With the overlapper off the cursor starts in the text; with it on, the focus is left
        // where it is.
        if(!mClozeOverlapperCheckbox.isChecked())
          mClozeEdit.requestFocus();
        showClozeOverlapper(mClozeOverlapperCheckbox.isChecked(), false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1.0f;
        mTitleView.setLayoutParams(param);

        mSuspendFullyClozedCheckbox.setEnabled(mCreateFullyClozedCheckbox.isChecked());
    }
    public void onStart() {
       super.onStart();
    }

    protected void onResume() {
        super.onResume();
        Tools.initToast(mContext);

        // Automatic modes: 2 presses auto-assign once, 3 clears all clozes including hints through
        // command 406 with stage 2, and 1 does nothing here. All of them then end the page through
        // the long-press done path, which calls doDoneCloze(true).
        if(mAutoClozeOperation > 0) {
            if(mAutoClozeOperation == 2)
                onClick(mAutoAssignOnceButton);
            else if(mAutoClozeOperation == 3) {
                mComCode = 406;
                mComStage = 2;
                onDismiss(null);
            }

            // Zeroing the shared click time keeps onLongClick's 600 ms debounce from dropping this
            // call and skips its haptic feedback.
            Settings.sLastClickTime = 0;
            onLongClick(findViewById(R.id.done_cloze_button));
        }
        // In context-help mode undo and redo stay reachable so they can be tapped for their help
        // text.
        mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
        mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Back acts like the done button, so leaving always goes through doDoneCloze with its checks
     * and its result dialog.
     */
    public void onBackPressed(){
        onClick(findViewById(R.id.done_cloze_button));
    }

    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The config is saved with its flag part whenever more settings are shown.
        icicle.putString("config", getConfigString(mMoreSettingsCheckbox.isChecked()));
        // Every keystroke keeps the whole text, so only the newest states are saved; the full
        // history of a long text would overflow the Binder transaction and crash the app.
        icicle.putString("undoList", newestListEntries(getUndoListString()));
        icicle.putString("redoList", newestListEntries(getRedoListString()));
    }

    /*********************************************************************************
     *       Part II: Event Listeners                                                *
     *********************************************************************************/
    public void onClick(View v) {
        // Routes every click by view id; in help mode the click shows that view's help instead.
        // Most editing buttons only set mComCode and mComStage and call onDismiss(null), so the
        // same code serves buttons, gestures and dialog answers.
        Tools.haptic(mTitleView, HapticFeedbackConstants.LONG_PRESS);
        int viewId = v.getId();

        if(mEnableContextHelp) {
            showContextHelp(viewId);
            return;
        }

        switch(viewId) {
            case R.id.back_button: return;

            case R.id.done_cloze_button:
                doDoneCloze(mILGotoCloze);
                break;
            case R.id.cancel_button:
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                break;
            case R.id.help_button:
                setEnableContextHelp(true, false);
                break;
            case R.id.auto_assign_once_button:
                // Auto-assign needs at least MIN_AA_LINES lines unless an automatic mode asks for
                // it. When the existing clozes differ from what auto-assign would produce, the
                // user chooses between overwriting, opening the ClozeHelper or cancelling;
                // otherwise onDismiss(null) counts as positive and the clozes are generated at
                // once.
                if(allowAutoAssign(mClozeEdit.getText().toString()) || (mAutoClozeOperation != 0)) {
                    mComCode = 411;
                    mComStage = 0;

                    if(autoClozeTextHasChanged(mHasTitleLineCheckbox.isChecked()) && (mAutoClozeOperation == 0))
                        Alerts.threeButtons(mContext, mOnDismissListener,
                            R.string.dlg_overwrite_manual_clozes, R.string.auto_assign_button,
                            R.string.cloze_helper_button, R.string.cancel_button);
                    else
                       onDismiss(null);
                }
                else Alerts.showHelpText(mContext, R.string.auto_assign_once_help);
                break;
            case R.id.more_settings_checkbox:
                // Previews are paused while the layout animates. The config string is built with
                // the inverse of the new checkbox state, which is the old state, so the stored
                // values carry over; setEverythingFromClozeText then adds or drops the flag part.
                // The task that updateConfig posts with a 17500 ms delay turns previews back on.
                mEnablePreviews = false;
                mClozeEdit.clearFocus();

                showMoreSettings(mMoreSettingsCheckbox.isChecked(), true);
                setEverythingFromClozeText(null, getConfigString(!mMoreSettingsCheckbox.isChecked()), false);
                updateConfig(17500);
                Settings.setClozeOverlapperMoreSettings(mMoreSettingsCheckbox.isChecked());
                break;
          case R.id.cloze_overlapper_checkbox:
              // Stage 1 is chosen when the overlapper is being turned on, the text has no clozes
              // yet and has enough lines: onDismiss then generates clozes after loading the
              // config. Stage 2 only switches the config.
              mEnablePreviews = false;
              mComCode = 409;
              mComStage = 2;

              String text = mClozeEdit.getText().toString();
              if(mClozeOverlapperCheckbox.isChecked() &&
                  !Card.CLOZE_PATTERN.matcher(text).find() &&
                  allowAutoAssign(text))
                  mComStage = 1;
              onDismiss(null);
              break;

            // These flags only change the written settings line and the preview, so updateConfig
            // is all they need.
            case R.id.flip_back_button_checkbox:
            case R.id.more_context_button_checkbox:
            case R.id.show_all_button_checkbox:
            case R.id.list_is_poem_checkbox:
            case R.id.suspend_fully_clozed_checkbox:
            case R.id.create_fully_clozed_checkbox:
                mClozeEdit.clearFocus();
                updateConfig();
                break;

            case R.id.make_default_button:
                mClozeEdit.clearFocus();
                // Stores the config, with flags when more settings are shown;
                // setEverythingFromClozeText and the overlapper toggle read it back through
                // Settings.getClozeOverlapperDefault when the text has no settings of its own.
                Settings.setClozeOverlapperDefault(getConfigString(mMoreSettingsCheckbox.isChecked()));
                Alerts.shortToast(mContext, R.string.toast_settings_saved_as_default);
                break;

          // Stage 1 keeps hints when the clozes are cleared; the long press uses stage 2 to remove
          // the hints as well.
          case R.id.del_all_cloze_button:
                mComCode = 406;
                mComStage = 1;
                Alerts.twoButtons(mContext, mOnDismissListener,
                    Alerts.translate(mContext, R.string.dlg_clear_all_clozes, ""),
                    R.string.clear_button, R.string.cancel_button);
                break;
            // Cloze commands share code 302 and differ by stage: 10 reuses the last index, 11 the
            // next free index, 12 lets the user pick an index, 13 adds a hint, 14 deletes and
            // keeps the hint text, 15 deletes the hint too, 16 inserts a new index. All of them
            // start with the shared selection logic in onDismiss.
            case R.id.del_cloze_button:
                mComCode = 302;
                mComStage = 14;
                onDismiss(null);
                break;
            case R.id.insert_cloze_button:
                mComCode = 302;
                mComStage = 16;
                onDismiss(null);
                break;
            
            case R.id.again_cloze_button:
                mComCode = 302;
                mComStage = 10;
                onDismiss(null);    
                break;
            case R.id.next_cloze_button:
                mComCode = 302;
                mComStage = 11;
                onDismiss(null);
                break;
            case R.id.select_cloze_button:
                mComCode = 302;
                mComStage = 12;
                onDismiss(null);
                break;
            case R.id.title_view:
                Alerts.showHelpText(mContext, R.string.cloze_assistant_page_help);
                break;
            case R.id.title_image:
                onClick(findViewById(R.id.done_cloze_button));
                break;
            // mComIdx -1 makes stage 13 add or select the "::" hint part without opening the hint
            // picker; swipes and the long press choose a hint set instead.
            case R.id.cloze_hint_button:
                mComCode = 302;
                mComStage = 13;
                mComIdx = -1;
                onDismiss(null);
                break;
            
            case R.id.undo_button:
                if(!undoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_undo_available, Gravity.CENTER);
                break;
            case R.id.redo_button:
                if(!redoLastAction())
                    Alerts.shortToast(mContext, R.string.toast_no_redo_available, Gravity.CENTER);
                break;
            // Stage 1 opens the grouping list; onDismiss continues through stages 2 and 3.
            case R.id.group_clozes_by_button:
            case R.id.group_clozes_by_label:
                mComCode = 404;
                mComStage = 1;
                onDismiss(null);
                break;
            // Each list dialog leaves its answer in Alerts.sIntResult, which onDismiss copies into
            // the field that matches mComCode.
            case R.id.context_lines_before_after_button:
                mClozeEdit.clearFocus();
                mComCode = 402;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                  "Extra Lines above/below", LINE_CONTEXT , mContextLines);
                break;
            case R.id.context_lines_label:
                break;
            case R.id.context_after_button:
                mClozeEdit.clearFocus();
                mComCode = 403;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                  "Lines show as context after", CLOZE_CONTEXT_AFTER , mContextAfter);
                break;
            case R.id.context_clozes_before_button:
                mClozeEdit.clearFocus();
                mComCode = 412;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                  "Clozes as context before", CLOZE_CONTEXT_BEFORE , mContextClozesBefore);
                break;
            case R.id.context_clozes_after_button:
                mClozeEdit.clearFocus();
                mComCode = 413;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                  "Clozes as context after", CLOZE_CONTEXT_AFTER , mContextClozesAfter);
                break;
            case R.id.ellipsis_shown_button:
            case R.id.ellipsis_shown_label:
                mClozeEdit.clearFocus();
                mComCode = 405;
                Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                  "Outside Placeholders Shown", ELLIPSIS_SHOWN , mEllipsisShown);
                break;
            // Toggling the title line changes which lines auto-assign may cloze. If the text
            // before the settings line, or after the first line when the option is turned off,
            // matches Card.ALL_CLOZES_PATTERN, stage 1 regenerates the clozes; otherwise stage 2
            // only rewrites the settings line.
            case R.id.has_title_line_checkbox:
                mComCode = 410;
                String text1 = mClozeEdit.getText().toString();
                mComStage = 2;
                // Offset of the second line, 0 for a single-line text: for "Title\nA\nB" it is 6,
                // so substring(0, 6) is the title line with its newline.
                int title = text1.indexOf('\n') + 1;

                mIgnoreUndoOnce = true;
                if(allowAutoAssign(text1)) {
                    if (mHasTitleLineCheckbox.isChecked()) {
                        text1 = text1.substring(0, Math.max(0, text1.indexOf("[Settings::")));
                        if(Card.ALL_CLOZES_PATTERN.matcher(text1).matches()) {
                            mComStage = 1;
                            onDismiss(null);
                            return;
                        }
                    }
                    else {
                        text1 = text1.substring(title, Math.max(title, text1.indexOf("[Settings::")));
                        if(title > 0 && Card.ALL_CLOZES_PATTERN.matcher(text1).matches()) {
                            mComStage = 1;
                            onDismiss(null);
                            return;
                        }
                    }
                }
                // A title line never holds a cloze, so turning the option on while the first line
                // contains one is refused and the box is unchecked again.
                if(mHasTitleLineCheckbox.isChecked() &&
                  Card.CLOZE_PATTERN.matcher(text1.substring(0, title)).find()) {
                       Alerts.oneButton(mContext, R.string.dlg_no_clozes_in_title );
                       mHasTitleLineCheckbox.setChecked(false);
                       return;
                }
                onDismiss(null);
                break;
            case R.id.up_button:
            case R.id.down_button:
                // The threshold lies two group heights above the upper group. Down scrolls first
                // to the threshold, then to the "more cards" label, then reports the bottom. Up
                // returns to the lower group from at or above the threshold, or to the threshold
                // from below it.
                int beforeQuestionTitle = (int) findViewById(R.id.up_group).getY()
                  - findViewById(R.id.up_group).getHeight() * 2;
                if(viewId == R.id.down_button) {           // scroll down
                    if(mScrollView.getScrollY() < beforeQuestionTitle)
                        mScrollView.smoothScrollTo(0, beforeQuestionTitle);
                    else if (mScrollView.getScrollY() < (int) findViewById(R.id.has_more_label).getY()
                      - mScrollView.getHeight())
                            mScrollView.smoothScrollTo(0, (int) findViewById(R.id.has_more_label).getY());
                    else
                        Alerts.shortToast(mContext, R.string.info_already_at_the_bottom, Gravity.CENTER);
                    // Scrolling down also hides the keyboard so the previews get the screen.
                    if(mKeyboardVisible) {
                        Tools.hideKeyboard(mActivity);
                        mClozeEdit.clearFocus();
                        mKeyboardVisible = false;
                    }
                }
                else {
                    if(mScrollView.getScrollY() == 0) {
                        Alerts.shortToast(mContext, R.string.info_already_at_the_top, Gravity.CENTER);
                        break;
                    }
                    if(mScrollView.getScrollY() <= beforeQuestionTitle)
                        mScrollView.smoothScrollTo(0, (int) findViewById(R.id.down_group).getY());
                    else {
                        if (mScrollView.getScrollY() > 0)
                            mScrollView.smoothScrollTo(0, beforeQuestionTitle); 
                    }
                }
                break;
            case R.id.preview_button:
            case R.id.no_clozes_text:
            case R.id.preview_row0:
            case R.id.preview_row1:
            case R.id.preview_row2:
            case R.id.preview_row3:
            case R.id.preview_row4:
            case R.id.preview_row5:
            case R.id.preview_row6:
            case R.id.preview_row7:
            case R.id.preview_row8:
            case R.id.preview_row9:
                // A tap on the preview first renumbers the clozes without gaps, so the rows show
                // c1, c2 and so on in order; previews are paused during the rewrite so it adds no
                // undo snapshot.
                mEnablePreviews = false;
                mClozeEdit.clearFocus();
                cleanupClozes();
                mEnablePreviews = true;
                genPreview(0);
                break;
            case R.id.cloze_edit:
                // A second tap within 1000 ms of the previous one grows the selection; each tap
                // stores its time in Settings.sLastClickTime for the next one.
                long time = SystemClock.elapsedRealtime();
                String text2 = mClozeEdit.getText().toString();
                int txtLen = text2.length();
                boolean allowAutoAssign = allowAutoAssign(text2);
                // The previous selection is clamped because the text may have become shorter since
                // it was stored.
                int prevSelStart = Math.max(0, Math.min(mSelStart, txtLen));
                int prevSelEnd = Math.max(0, Math.min(mSelEnd, txtLen));
                mSelStart = mClozeEdit.getSelectionStart();
                mSelEnd = mClozeEdit.getSelectionEnd();
                mKeyboardVisible = true;
                boolean wholeLine   = false;

                try {
                // previous selection starts at a line start and ends right before a line end
                wholeLine = (prevSelStart == 0 || text2.charAt(prevSelStart-1) == '\n')
                  && (prevSelEnd == txtLen || text2.charAt(prevSelEnd) == '\n');

                // For texts below MIN_AA_LINES, a double tap with no selection grows to the span
                // that Tools.getPrevIncident and getNextIncident find with "\n.", skipping a
                // leading space and taking a trailing period. For list texts it selects the tapped
                // line, unless the previous selection already was a whole line, in which case the
                // selection is left alone.
                if(time - Settings.sLastClickTime < 1000) {
                    if(!allowAutoAssign) {
                        if(mSelStart == mSelEnd) {
                            mSelStart = Tools.getPrevIncident(text2, "\n.", mSelStart) + 1;
                            if(mSelStart < txtLen - 2 && text2.charAt(mSelStart) == ' ')
                                mSelStart += 1;
                            mSelEnd = Tools.getNextIncident(text2, "\n.", mSelEnd);
                            if(mSelEnd < txtLen - 1 && text2.charAt(mSelEnd) == '.')
                                mSelEnd += 1;
                            mClozeEdit.setSelection(mSelStart, mSelEnd);
                        }
                    }
                    else if(!wholeLine) {
                        Log.w("clozeEdit", "txtLen: " + txtLen
                          + ", prevSelStart: " + prevSelStart
                          + ", prevSelStart: " + prevSelStart
                          + ", mSelStart: " + mSelStart
                          + ", mSelEnd: " + mSelEnd);
                        // Line bounds: start after the previous newline, end at the next newline
                        // as Tools.getNextIncident gives it. A leading prefix matched by the
                        // pattern, such as "1. " or "* ", is then left out, so tapping "1. Paris"
                        // selects "Paris".
                        mSelStart = text2.lastIndexOf("\n", mSelStart) + 1;
                        mSelEnd = Tools.getNextIncident(text2, "\n", mSelEnd);
                        if(mSelStart < mSelEnd) {
                            Pattern pattern = Pattern.compile("^([1aAiI]\\. |\\* |\u2684 |\u21e5+)");
                            Matcher matcher = pattern.matcher(text2.substring(mSelStart, mSelEnd));
                            if(matcher.find())
                                mSelStart += matcher.group(1).length();
                            mClozeEdit.setSelection(mSelStart, mSelEnd);
                        }
                    }
                }
                Settings.sLastClickTime = time;
                }
                catch (Exception e) {
                    Log.e("clozeEdit", "txtLen: " + txtLen
                        + ", prevSelStart: " + prevSelStart
                        + ", prevSelStart: " + prevSelStart
                        + ", mSelStart: " + mSelStart
                        + ", mSelEnd: " + mSelEnd);
                    Tools.logProg("txtLen: " + txtLen
                        + ", prevSelStart: " + prevSelStart
                        + ", prevSelStart: " + prevSelStart
                        + ", mSelStart: " + mSelStart
                        + ", mSelEnd: " + mSelEnd);
                    Tools.handleException(mContext, mHandler, e);
                }
                break;
            default:
                Alerts.oneButton(this, R.string.info_under_construction);
        }
    }

    /**
     * Tools.onTouch turns the event into a gesture number or -1, and gestures 16 to 19 are not
     * logged. On the hint button gestures 5, 3 and 6 open the hint picker with hint sets 1, 2 and
     * 3; on the background gestures 17, 19 and 20 scroll. Returning false lets the view handle the
     * event normally.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int gesture = Tools.onTouch(mContext, v, event);
        if((gesture != -1) && ((gesture < 16) || (gesture > 19)))
                Tools.logProg(TAG + ".onTouch: " + gesture, this, v);
        if(mEnableContextHelp && (gesture == 20)) {
            showContextHelp(v.getId());
            return true;
        }

        switch(gesture) {
            case 3:
                if(v == mClozeHintButton) {
                    mComCode = 302;
                    mComStage = 13;
                    mComIdx = 2;
                    onDismiss(null);
                }
                break;
            case 6:
                if(v == mClozeHintButton) {
                    mComCode = 302;
                    mComStage = 13;
                    mComIdx = 3;
                    onDismiss(null);
                }
                break;
            case 5:
                if(v == mClozeHintButton) {
                    mComCode = 302;
                    mComStage = 13;
                    mComIdx = 1;
                    onDismiss(null);
                }
                break;
            case 17:
            case 19:
            case 20:
                 if(v == mRelGroup) {
                    mScrollView.getChildAt(mScrollView.getChildCount() - 1);
                    // Scrolls to a percentage of the distance: with Tools.sCurrPosY at 25 and the
                    // label 2000 px beyond the group's height, the view scrolls to 500 px.
                    int diff = (mNoClozesLabel.getTop() - mRelGroup.getHeight());
                    mScrollView.smoothScrollTo(0, diff * Tools.sCurrPosY / 100);
                    return true;
                }
        }
        return false;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Tracks the keyboard only roughly: focus on the edit field counts as shown, and scrolling
        // down clears the flag.
        if(hasFocus && (v == mClozeEdit))
            mKeyboardVisible = true;
    }

    /**
     * Debounced by 600 ms through the shared click time, which also absorbs the onClick that
     * performClick triggers below. A tap in help mode still toggles a checkbox, and performClick
     * toggles it back while its nested call to this method returns early.
     */
    private void showContextHelp(int viewId) {
        if(SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600) return;
        Settings.sLastClickTime = SystemClock.elapsedRealtime();
        switch(viewId) {
          case R.id.title_image:
          case R.id.done_cloze_button:
              Alerts.showContextHelp(this, this, R.string.cloze_done_button_help);
              break;
          case R.id.help_button:                    // disable help
              setEnableContextHelp(false, true);
              break;
          case R.id.page_help_button:
              Alerts.showContextHelp(this, this, R.string.cloze_assistant_page_help);
              break;
          case R.id.gesture_help_button:
              Alerts.showContextHelp(this, this, R.string.cloze_assistant_gesture_help);
              break;
          case R.id.undo_button:
          case R.id.title_view:
              Alerts.showContextHelp(this, this, R.string.undo_button_help);
              break;
          case R.id.redo_button:
              Alerts.showContextHelp(this, this, R.string.redo_button_help);
              break;

            case R.id.cloze_edit:
                  Alerts.showContextHelp(this, this, R.string.cloze_edit_help); 
                break;
            case R.id.cloze_overlapper_checkbox:
                Alerts.showContextHelp(this, this, R.string.enable_cloze_overlapper_help);
                mClozeOverlapperCheckbox.performClick();
                break;
            case R.id.auto_assign_once_button:
                Alerts.showContextHelp(this, this, R.string.auto_assign_once_help);
                break;
            case R.id.cloze_hint_button:
                Alerts.showContextHelp(this, this, R.string.cloze_hint_button_help);
                break;

            case R.id.more_settings_checkbox:
                Alerts.showContextHelp(this, this, R.string.more_settings_checkbox_help);
                mMoreSettingsCheckbox.performClick();
                break;
            case R.id.group_clozes_by_button:
            case R.id.group_clozes_by_label:
                Alerts.showContextHelp(this, this, R.string.group_clozes_button_help);
                break;
            case R.id.more_context_button_checkbox:
                Alerts.showContextHelp(this, this, R.string.more_context_button_checkbox_help);
                mMoreContextButtonCheckbox.performClick();
                break;
            case R.id.flip_back_button_checkbox:
                Alerts.showContextHelp(this, this, R.string.flip_back_button_checkbox_help);
                mFlipBackButtonCheckbox.performClick();
                break;
            case R.id.show_all_button_checkbox:
                Alerts.showContextHelp(this, this, R.string.show_all_button_checkbox_help);
                mShowAllButtonCheckbox.performClick();
                break;

            case R.id.has_title_line_checkbox:
                Alerts.showContextHelp(this, this, R.string.has_title_line_checkbox_help);
                mHasTitleLineCheckbox.performClick();
                break;
            case R.id.list_is_poem_checkbox:
                Alerts.showContextHelp(this, this, R.string.list_is_poem_checkbox_help);
                mListIsPoemCheckbox.performClick();
                break;
            case R.id.create_fully_clozed_checkbox:
                Alerts.showContextHelp(this, this, R.string.create_fully_clozed_checkbox_help);
                mCreateFullyClozedCheckbox.performClick();
                break;
            case R.id.suspend_fully_clozed_checkbox:
                Alerts.showContextHelp(this, this, R.string.suspend_fully_clozed_checkbox_help);
                mSuspendFullyClozedCheckbox.performClick();
                break;
            case R.id.make_default_button:
                Alerts.showContextHelp(this, this, R.string.make_default_button_help);
                break;

            case R.id.preview_button:
            case R.id.no_clozes_text:
            case R.id.preview_row0:
            case R.id.preview_row1:
            case R.id.preview_row2:
            case R.id.preview_row3:
            case R.id.preview_row4:
            case R.id.preview_row5:
            case R.id.preview_row6:
            case R.id.preview_row7:
            case R.id.preview_row8:
            case R.id.preview_row9:
                Alerts.showContextHelp(this, this, R.string.preview_button_help);
                break;

            case R.id.down_button:
            case R.id.up_button:
                Alerts.showContextHelp(this, this, R.string.cloze_up_down_help);
                break;
            case R.id.del_all_cloze_button:
                Alerts.showContextHelp(this, this, R.string.del_all_cloze_button_help);
                break;
            case R.id.del_cloze_button:
                Alerts.showContextHelp(this, this, R.string.del_cloze_button_help);
                break;
            case R.id.again_cloze_button:
                Alerts.showContextHelp(this, this, R.string.same_cloze_button_help);
                break;
            case R.id.next_cloze_button:
                Alerts.showContextHelp(this, this, R.string.next_cloze_button_help);
                break;
            case R.id.select_cloze_button:
                Alerts.showContextHelp(this, this, R.string.select_cloze_button_help);
                break;
            case R.id.insert_cloze_button:
                Alerts.showContextHelp(this, this, R.string.insert_cloze_button_help);
                break;

            case R.id.context_lines_before_after_button:
            case R.id.context_lines_label:
            case R.id.context_after_button:
                Alerts.showContextHelp(this, this, R.string.context_lines_before_after_button_help);
                break;
            case R.id.context_clozes_label:
            case R.id.context_clozes_before_button:
            case R.id.context_clozes_after_button:
                Alerts.showContextHelp(this, this, R.string.context_clozes_before_after_button_help);
                break;

            case R.id.scroll_view:
              break;

          default:
              Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
              break;
        }
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }

    /**
     * mComCode 134 lets onDismiss end help mode when the help dialog is closed with its negative
     * button. While help is on, controls that may be disabled or hidden are enabled and shown so
     * each one can be tapped for its help; turning help off recomputes the line flags and restores
     * their normal states.
     */
    private void setEnableContextHelp(boolean yesno, boolean doExit) {
        mComCode = 134;
        mEnableContextHelp = yesno;
        mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
        mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);

        if(mEnableContextHelp) {
            mAgainClozeButton.setEnabled(true);
            mSuspendFullyClozedCheckbox.setEnabled(true);
            mGroupClozesByGroup.setVisibility(View.VISIBLE);
            mListIsPoemCheckbox.setEnabled(true);
            Tools.hideKeyboard(mActivity);
        }
        else {
            mAgainClozeButton.setEnabled(mLastClozeIdxSet > 0);
            mSuspendFullyClozedCheckbox.setEnabled(mCreateFullyClozedCheckbox.isChecked());
            setLineFlags(mClozeEdit.getText().toString());
            mGroupClozesByGroup.setVisibility(mHas3Lines ? View.VISIBLE : View.GONE);  // groups by # of lines
            mListIsPoemCheckbox.setEnabled(mHas10Lines);
        }

        enablePageHelp(mEnableContextHelp, "ClozeAssistant");
        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(mEnableContextHelp, doExit, this, mPageGroup,
          (ImageButton) mTitlebar.findViewById(R.id.help_button), Tools.sPageColors[0]);
        mTitlebar.setBackgroundColor(mEnableContextHelp ? 0 : Tools.sBarColorBg);
    }

  /**
   / . . OnLongCkick . . . . . . . . . . . . . . .. .. .. .. .. .. .. .. .. .. .. 
   */
  public boolean onLongClick(View v) {
      // Long presses within 600 ms of the last click are swallowed; a click time of 0, as onResume
      // and the chained calls below leave it, skips the haptic feedback.
      Tools.logProg(TAG + ".onLongClick", this, v);
      if(SystemClock.elapsedRealtime() - Settings.sLastClickTime < 600)       // avoid double click
          return true;
      if(Settings.sLastClickTime != 0)
          Tools.haptic(mTitleView, HapticFeedbackConstants.VIRTUAL_KEY);
      Settings.sLastClickTime = SystemClock.elapsedRealtime();

      if(mEnableContextHelp) {
          // Clears the shared timestamp so the help debounce doesn't drop this call.
          Settings.sLastClickTime = 0;
          showContextHelp(v.getId());
          return true;
      }

    switch (v.getId()) {
        // The long press on auto-assign uses stage 2, which onDismiss turns into a neutral answer,
        // so it opens the ClozeHelper with its presets.
        case R.id.auto_assign_once_button:
            mComCode = 411;
            mComStage = 2;
            onDismiss(null);
            break;
        case R.id.cloze_hint_button:
            mComCode = 302;
            mComStage = 13;
            mComIdx = 0;
            onDismiss(null);
            break;
        
        case R.id.del_all_cloze_button:
            mComCode = 406;
            mComStage = 2;
            Alerts.twoButtons(mContext, mOnDismissListener,
                Alerts.translate(mContext, R.string.dlg_clear_all_clozes, " (incl. Hints)"),
                R.string.clear_button, R.string.cancel_button);
            break;
        case R.id.del_cloze_button:
            mComCode = 302;
            mComStage = 15;
            onDismiss(null);
            break;
        // Adds a cloze with the next free index, then runs the hint button's click, which sets
        // mComIdx to -1 and so adds the "::" hint part without opening a picker.
        case R.id.next_cloze_button:
            onClick(mNextClozeButton);     
            Settings.sLastClickTime = 0;
            onClick(mClozeHintButton);
            break;
        case R.id.again_cloze_button:
            onClick(mAgainClozeButton);
            Settings.sLastClickTime = 0;
            onClick(mClozeHintButton);
            break;

        // A long press on done asks for a direct quit: doDoneCloze then finishes without the
        // result dialog unless a cloze sits in the title line, and passes the flag to the caller
        // only outside automatic modes.
        case R.id.done_cloze_button:
        case R.id.title_image:
            doDoneCloze(true);
            break;
    }
    return true;
  }

    /**
     * Runs the step named by mComCode and mComStage. A null dialog means a direct call and is
     * treated as positive by setting Alerts.sButtonResult. Steps often set the next stage and call
     * this method again, so the assignments made before each recursive call matter.
     */
    public void onDismiss(DialogInterface dialog) {
        if(dialog == null)
            Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        Tools.logProg(TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage);

        switch(mComCode) {
            case 134:
                Alerts.sShowMore = false;
                if(Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
                    setEnableContextHelp(false, false);
                break;
            case 246:
                Alerts.isPositive();
                break;
            case 302:
                String text = mClozeEdit.getText().toString();
                String sel;
                switch (mComStage) {
                    case 17:
                        // Stage 17 follows the hint picker. It continues on a picked item
                        // (sIntResult 0 or more), on the edit button (positive with no item) or on
                        // the empty-hint button (neutral), and a neutral answer inserts an empty
                        // hint.
                        if (Alerts.sIntResult >= 0 || Alerts.isPositive() || Alerts.isNeutral()) {
                            if (Alerts.sTextResult == null) Alerts.sTextResult = "";
                            String hint = Alerts.sTextResult.trim();
                            hint = Alerts.isNeutral() ? "" : hint;
                            if (Alerts.isPositive() && Alerts.sIntResult < 0) {
                                // Hint sets live in Settings.sClozeHints as "cxg"-separated sets
                                // whose items are "</]"-separated. The editor shows the chosen set
                                // one item per line and offers five built-in example sets of
                                // question words in several languages; onActivityResult's
                                // AR_EDIT_CLOZE_HINTS case stores an edited set.
                                String[] prevHints1 = Settings.sClozeHints.split("cxg", -1);
                                String examples = "who</]where</]when</]what</]why</]how</]number</]distance</]country</]city" +
                                  "cxgwer</]wo</]wann</]was</]warum</]wie</]Zahl</]Entfernung</]Land</]Stadt" +
                                  "cxgquien</]dónde</]cuando</]qué</]por qué</]cómo</]número</]distancia</]país</]ciudad" +
                                  "cxgqui</]où</]quand</]quoi</]pourquoi</]comment</]numéro</]distance</]pays</]ville" +
                                  "cxgchi</]dove</]quando</]cosa</]perché</]come</]numero</]distanza</]paese</]città";

                                examples = examples.replace("</]", "\n");
                                String[] prevHints2 = examples.split("cxg");
                                // The index is capped at the last stored set, so mComIdx 3 with
                                // only two stored sets edits the second one.
                                int idx = Math.min(mComIdx, prevHints1.length - 1);

                                Alerts.editAndSelectPage(mActivity, 1, false, R.string.title_edit_cloze_hints,
                                  "", prevHints1[idx].replace("</]", "\n"),
                                  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                                  prevHints2, R.string.examples_button, R.string.examples_button,
                                  false, false, false);
                                break;
                            }

                            SpannableStringBuilder span = new SpannableStringBuilder(mClozeEdit.getText());

                            // mSelEnd sits on the closing "]", and stage 13 has already added a
                            // second "::". If the character before the "]" is not ':', an old hint
                            // follows the last "::" and is deleted first: in "[c1::Rome::city]"
                            // the text "city" is removed, while "[c1::Rome::]" takes the hint
                            // directly. The inserted hint is left selected.
                            if(span.charAt(mSelEnd - 1) != ':') {
                                int separator = span.toString().lastIndexOf("::", mSelEnd);
                                if( (separator > 0) && (separator + 2 < mSelEnd) ) {
                                    span.delete(separator + 2, mSelEnd);
                                    mSelEnd = separator + 2;
                                }
                            }

                            span.insert(mSelEnd, hint);
                            mSelStart = mSelEnd;
                            mSelEnd = mSelStart + hint.length();
                            mClozeEdit.setText(span);
                            mClozeEdit.setSelection(mSelStart, mSelEnd);
                        }
                        break;

                    case 14:
                    case 15:    
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                        // Common start for stages 10 to 16: texts with simple "[...]" gaps are
                        // refused, then the word under the cursor or the current selection becomes
                        // the target.
                        if(mClozeEdit.hasFocus() == false) mClozeEdit.requestFocus();
                        if(text.contains("[...]")) {
                            Alerts.oneButton(mContext, R.string.err_cannot_mix_simple_and_advanced_clozes);
                            return;
                        }

                        Card.sHasCloze = null;
                        getWordUnderCursor(true, "");    // get selected text
                        mSelStart = mClozeEdit.getSelectionStart();
                        mSelEnd = mClozeEdit.getSelectionEnd();
                        // If the cursor stands just after punctuation, as after "Paris.", the word
                        // to its left is tried instead; if that yields nothing the cursor is put
                        // back.
                        if(mSelStart == mSelEnd && mSelStart > 0 && ".,:;?!])\"\'".indexOf(text.charAt(mSelStart - 1)) >= 0) {
                            mClozeEdit.setSelection(mSelStart -1);
                            getWordUnderCursor(true, "");
                            if(mClozeEdit.getSelectionStart() != mClozeEdit.getSelectionEnd()) {
                                mSelStart = mClozeEdit.getSelectionStart();
                                mSelEnd = mClozeEdit.getSelectionEnd();
                            }
                            else
                                mClozeEdit.setSelection(mSelStart);
                        }

                        // With still no selection, the content of a cloze around the cursor is
                        // taken, so a tap inside "[c1::Rome]" targets "Rome".
                        if(mSelStart == mSelEnd)
                            getTextWithinCloze(text, mSelStart);
                        // A selection that holds only one of "[c" and "]", or more than one cloze,
                        // is refused because clozes may not overlap. Deleting with stage 14 uses
                        // the last "]" in the selection; the other stages use the first.
                        if(mSelEnd > mSelStart) {
                            sel = text.substring(mSelStart, mSelEnd);
                            int start = sel.indexOf("[c");
                            int end;
                            if(mComStage == 14)
                                end = sel.lastIndexOf("]");
                            else
                                end = sel.indexOf("]");
                            if( (start >= 0 && end < 0) || (start < 0 && end >= 0) ||
                              Card.PATTERN_MULTIPLE_CLOZE.matcher(sel).find()) {
                                Alerts.oneButton(mContext, R.string.warn_clozes_cannot_overlap);
                                return;
                            }
                            // When the selection contains a cloze it is narrowed to that cloze,
                            // with mSelEnd on its "]": for a selection "x [c1::Rome] y" starting
                            // at offset 10, start 2 and end 11 give mSelStart 12 and mSelEnd 21.
                            if(start >= 0) {
                                mSelEnd = mSelStart + end;
                                mSelStart += start;
                                sel = text.substring(mSelStart, mSelEnd + 1);
                            }
                            else {
                                // Otherwise the selection grows to a cloze that encloses it: an
                                // opening "[c" before it with no "]" in between, and a "]" after
                                // it with no new "[c" in between.
                                int beforeStart = text.lastIndexOf("[c", mSelStart);
                                int beforeEnd = text.lastIndexOf("]", mSelStart);
                                int afterStart = text.indexOf("[c", mSelEnd);
                                int afterEnd = text.indexOf("]", mSelEnd);

                                if(beforeStart >= 0 && beforeEnd < beforeStart &&
                                  afterEnd >= 0 && (afterStart < 0 || afterStart > afterEnd)) {
                                    mSelStart = beforeStart;
                                    mSelEnd   = afterEnd;
                                    sel = text.substring(mSelStart, mSelEnd + 1);

                                }
                            }

                            // Stages 10 and 11 reuse stage 20's wrapping with a fixed index;
                            // sIntResult holds the index minus one because stage 20 adds one back,
                            // as it does for a list answer.
                            if (mComStage == 10) {
                                Alerts.sIntResult = mLastClozeIdxSet - 1;
                                mComStage = 20;
                                onDismiss(null);
                            } else if (mComStage == 11) {
                                Alerts.sIntResult = mNextClozeIdx - 1;
                                mComStage = 20;
                                onDismiss(null);
                            } else if (mComStage == 12 || mComStage == 16) {
                                boolean insertAt = mComStage == 16;
                                // The list offers every existing index plus one new one: with 3
                                // clozes it shows c1 to c4.
                                int nClozes = nClozeIdx + 1;
                                String[] listItems = new String[nClozes];
                                for (int i = 0; i < nClozes; ++i)
                                    listItems[i] = "c" + (i + 1);
                                mComStage = insertAt ? 22 : 20;

                                if (sel.contains("[c") && sel.contains("]")) {
                                    Alerts.shortToast(mContext, R.string.toast_cannot_insert_cloze_here, Gravity.TOP);
                                    break;
                                }

                                CharSequence title = !insertAt ?
                                  Tools.enrichHtmlText(mContext, "Select Cloze Index", false) :
                                  "Insert Cloze at Index";
                                // Up to nine entries use a plain list. Longer lists use a table
                                // picker that gets min(4, n/3) as its layout value, or min(6, n/3)
                                // above 20 entries: 15 entries give 4, 25 give 6.
                                if (nClozes < 10)
                                    Alerts.selectionDialog(mContext, mOnDismissListener, title, listItems);
                                else {
                                    int thirds = nClozes / 3;
                                    int iconLines = Math.min(4, thirds);
                                    iconLines = nClozes > 20 ? Math.min(6, thirds) : iconLines;
                                    Alerts.showTablePicker(mContext, mOnDismissListener, title, 0,
                                      listItems, iconLines, 0, 0, 0);
                                }
                            } else if (mComStage == 13) {
                                // Stage 13 works only inside a cloze. With one "::" it inserts a
                                // second before the "]" and puts the cursor after it, so
                                // "[c2::Rome]" becomes "[c2::Rome::]". With a hint already present
                                // it selects the text after the second "::" so that a new choice
                                // replaces it.
                                if (sel.contains("[c") && sel.contains("]")) {
                                    if (Tools.countOccurrences(sel, "::") == 1) {
                                        mSelStart = text.indexOf("]", mSelStart);
                                        SpannableStringBuilder builder = new SpannableStringBuilder(mClozeEdit.getText());
                                        builder.insert(mSelEnd, "::");
                                        mSelStart = mSelEnd += 2;
                                        mClozeEdit.setText(builder);
                                        mClozeEdit.setSelection(mSelStart);
                                    } else {
                                        mSelStart = text.indexOf("::", text.indexOf("::", mSelStart) + 2);
                                        mSelStart += 2;
                                        mClozeEdit.setSelection(mSelStart, mSelEnd);
                                    }
                                    genPreview(0);
                                    if (mComIdx >= 0) {
                                        mComStage = 17;
                                        String closeHints = Settings.sClozeHints;
                                        String[] hintsArray = closeHints.split("cxg", -1);
                                        int idx = Math.min(mComIdx, hintsArray.length - 1);
                                        String[] prevHints = hintsArray[idx].split("</]");

                                        // The picker's layout value is 1 for fewer than 11 hints,
                                        // 2 for fewer than 21, and 3 above that.
                                        int icons = prevHints.length < 11 ? 1 : prevHints.length < 21 ? 2 : 3;
                                        Alerts.showTablePicker(mContext, mOnDismissListener,
                                          "Hints to add (Selection\u00a0" + (idx + 1) + ")",
                                          0, prevHints, icons, R.string.edit_button, R.string.empty_hint_button, 0);
                                    }
                                } else
                                    Alerts.shortToast(mContext, R.string.toast_not_inside_cloze, Gravity.TOP);
                            } else if (mComStage == 14 || mComStage == 15) {
                                // Stage 14 keeps the hint text by removing only the "]". Stage 15,
                                // on a cloze with a hint, starts the cut at the last "::", so
                                // "[c1::Rome::city]" becomes "Rome" instead of "Rome::city".
                                if (sel.contains("[c") && sel.contains("]")) {
                                    mSelPreEnd = mSelEnd;
                                    if (Tools.countOccurrences(sel, "::") > 1 && mComStage == 15) {
                                        mSelPreEnd = text.lastIndexOf("::", mSelEnd);
                                        mClozeEdit.setSelection(mSelStart, mSelEnd);
                                    }
                                    mComStage = 21;
                                    onDismiss(null);
                                } else
                                    Alerts.shortToast(mContext, R.string.toast_no_cloze_to_delete_here, Gravity.TOP);
                            }
                            break;
                        }

                        Alerts.shortToast(mContext, R.string.toast_no_text, Gravity.TOP);  // no cloze
                        break;

                    // Stage 20 wraps the selection. Checking one extra character catches a "]"
                    // right after it, and a newline inside is refused so that a cloze stays within
                    // one line.
                    case 20:
                        if (Alerts.isPositive()) {
                            sel = text.substring(mSelStart, Math.min(mSelEnd + 1, text.length()));
                            String clozeSel = text.substring(mSelStart, Math.min(mSelEnd, text.length()));

                            if (sel.contains("[c") && sel.contains("]"))
                                Alerts.shortToast(mContext, R.string.toast_cannot_insert_cloze_here, Gravity.TOP);
                            else if (clozeSel.contains("\n"))
                                Alerts.shortToast(mContext, R.string.toast_cannot_contain_a_newline, Gravity.TOP);
                            else {
                                int clozeIdx = Alerts.sIntResult + 1;
                                String clozePre = "[c" + clozeIdx + "::";
                                SpannableStringBuilder builder = new SpannableStringBuilder(mClozeEdit.getText());
                                // The "]" goes in first so the start offset is still valid for the
                                // prefix: "Paris" at 0 to 5 with index 3 becomes "[c3::Paris]",
                                // and the cursor lands at 10, just before the "]".
                                builder.insert(mSelEnd, "]");
                                builder.insert(mSelStart, clozePre);
                                mClozeEdit.setText(builder);
                                mClozeEdit.setSelection(mSelEnd + clozePre.length());

                                // nClozeIdx only grows here because a new index can exceed the old
                                // count; mNextClozeIdx is reset so genPreview picks the next free
                                // index.
                                nClozeIdx = Math.max(nClozeIdx, clozeIdx);
                                mLastClozeIdxSet = clozeIdx;
                                mNextClozeIdx = -1;
                            }
                            genPreview(0);
                        }
                        break;
                    case 21:
                        if (Alerts.isPositive() || Alerts.isNeutral()) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(mClozeEdit.getText());
                            String builtText = builder.toString();
                            // End of the "[cN::" prefix, taken before any deletion. The tail from
                            // mSelPreEnd through the "]" is removed first so the prefix offsets
                            // stay valid, then the prefix goes. For "[c1::Rome::city]" at 0 in
                            // stage 15 this removes "::city]" and then "[c1::", leaving "Rome".
                            int preEnd = builtText.indexOf("::", mSelStart);
                            builder.delete(mSelPreEnd, mSelEnd + 1);
                            builder.delete(mSelStart, preEnd + 2);
                            mClozeEdit.setText(builder);
                            // The "again" index is cleared when its last cloze is gone, and the
                            // cursor moves just inside the next cloze's bracket, if there is one.
                            if (!builder.toString().contains("[c" + mLastClozeIdxSet + "::"))
                                mLastClozeIdxSet = -1;
                            int i = builder.toString().indexOf("[c", mSelStart);
                            if (i >= 0) mSelStart = i + 1;
                            mClozeEdit.setSelection(mSelStart);
                            mNextClozeIdx = -1;
                            genPreview(0);
                        }
                        break;

                    // Stage 22 first shifts every index at or above the chosen one up by one, then
                    // wraps the selection with the freed index through stage 20: inserting at c2
                    // among c1, c2 and c3 renumbers them to c1, c3 and c4 and adds the new c2.
                    case 22:
                        if (Alerts.isPositive()) {
                            int clozeIdx = Alerts.sIntResult + 1;
                            insertGapAt(clozeIdx);
                            mComStage = 20;
                            onDismiss(null);
                        }
                        break;
                }
                break;
            // Answer of doDoneCloze's result dialog: positive keeps the RESULT_OK already set,
            // neutral discards by cancelling, and negative stays on the page.
            case 407:
                if(Alerts.isPositive())
                    finish();
                else if(Alerts.isNeutral()) {
                   setResult(Activity.RESULT_CANCELED, getIntent());
                   finish();
                }
                break;
            case 409:           // clozeOverlapper checkbox
                String config;
                // Turning the overlapper on restores the text's own config, or else the stored
                // default with its fourth value set to "5" for 10 or more lines; without more
                // settings only the part before the first "|" is kept. Turning it off remembers
                // the current config and loads "", which readConfig treats as all defaults.
                if(mClozeOverlapperCheckbox.isChecked()) {
                    config = mOrgConfig.isEmpty() ? Settings.getClozeOverlapperDefault().
                      replaceAll("(., ?., ?.,) ?(.)(.*)", "$1" + (mHas10Lines ? "5" : "a") + "$3" ) : mOrgConfig;
                    if(!Settings.getClozeOverlapperMoreSettings())
                        config = splitConfig(config)[0];
                }
                else {                  // ... hidden
                    mLastConfig = getConfigString(mMoreSettingsCheckbox.isChecked());
                    config = "";
                }
                readConfig(config, false);
                
                // Stage 1 replaces any existing clozes with freshly generated ones and renumbers
                // them.
                if(mComStage == 1 && mClozeOverlapperCheckbox.isChecked()) {
                    mClozeEdit.clearFocus();
                    deleteAllClozes(false);
                    genClozes();
                    cleanupClozes();
                }
                
                // updateConfig adds or removes the settings line to match the checkbox, with the
                // preview 700 ms later.
                updateConfig(700);
                showClozeOverlapper(mClozeOverlapperCheckbox.isChecked(), true);
                break;
            case 410:           // hasTitleLine checkbox
                // Stage 1 regenerates the clozes under the new first-line rule; otherwise only the
                // settings line changes.
                if(mComStage == 1) {
                    deleteAllClozes(false);
                    genClozes();
                }
                mClozeEdit.clearFocus();
                updateConfig();
                break;
            case 411:           // ... from menu or button
                // Stage 1 is the ClozeHelper's answer. Item 0 means no settings, and items 1 to 3
                // pick fixed presets, which are read at once and turned into a settings line.
                if(mComStage == 1) {
                    if (Alerts.isPositive()) {
                        config = "";
                        switch (Alerts.sIntResult) {
                            case 0:
                                break;
                            case 1:
                                config = "1,1,1,a|t,f,f,f|t,t,t";
                                break;
                            case 2:
                                config = "1,0,0,a|t,f,f,f|t,t,t";
                                break;
                            case 3:
                                config = "1,6,6,a|t,f,f,f|t,t,t";
                                break;
                        }
                        String preset = config;
                        if (!config.isEmpty()) {
                            String span = "\n" + CLOZE_SETTINGS_FORMAT.replace("°°", "[Settings::" + config + "]");
                            readConfig(config, false);
                            config = span;
                        }

                        // performClick runs the overlapper checkbox handler, which sets mComCode
                        // to 409 and its own stage, so the command and the preset are restored
                        // before the lines below run.
                        if (!config.isEmpty() ^ mClozeOverlapperCheckbox.isChecked()) {
                            mClozeOverlapperCheckbox.performClick();
                            mComCode = 411;
                            if (!preset.isEmpty())
                                readConfig(preset, false);
                        }
                        // The text is rebuilt with the preset's settings line in place of the old
                        // one, or with it appended; with item 0 an old line is replaced by "",
                        // which removes it.
                        text = Tools.convertBackIfNeeded(mClozeEdit);
                        if (text.contains("[Settings::"))
                            text = PATTERN_CLOZE_SETTINGS_FORMAT.matcher(text).replaceFirst(config);
                        else if (!config.isEmpty())
                            text += config;

                        mClozeEdit.setText(Tools.convertToSpansIfNeeded(this, text, mSelStart));
                        // Stage 0 with onDismiss(null) counts as positive, so auto-assign runs
                        // next with the new config.
                        mComStage = 0;
                        onDismiss(null);
                    }
                }
                else if(mComStage == 2 || mComStage == 0) {
                    // Stage 2 comes from the long press and forces the neutral branch, which opens
                    // the ClozeHelper without asking first.
                    if(mComStage == 2) Alerts.sButtonResult = DialogInterface.BUTTON_NEUTRAL;
                    if(Alerts.isPositive()) {                           // autoAssign
                        Card.HAS_TITLE_PATTERN.matcher(mClozeEdit.getText().toString());
                        mClozeEdit.clearFocus();
                        deleteAllClozes(false);
                        genClozes();
                        cleanupClozes();
                        updateConfig();
                    }
                    else if(Alerts.isNeutral()) {             // ClozeHelper
                        mComStage = 1;
                        text = mClozeEdit.getText().toString();
                        // Preselected helper item: 0 without a settings line, 1 to 3 when one of
                        // the presets is found in the text, -1 for any other settings.
                        int id = text.contains("[Settings::") ? -1 : 0;
                        id = text.contains("1,1,1,a|t,f,f,f") ? 1 : id;
                        id = text.contains("1,0,0,a|t,f,f,f") ? 2 : id;
                        id = text.contains("1,6,6,a|t,f,f,f") ? 3 : id;

                        Alerts.threeButtonsWithHelp(mContext, mOnDismissListener,
                          R.string.dlg_cloze_helper, R.string.continue_button,
                          0, R.string.cancel_button, Tools.removeLastCharSequence(getResources().
                                    getTextArray(R.array.cloze_helper_items)), null,
                          Integer.valueOf(id));
                    }
                }
                break;

            case 412:
                // A negative sIntResult leaves the value unchanged, here and in the other list
                // answers below.
                if(Alerts.sIntResult >= 0) {
                    mContextClozesBefore = Alerts.sIntResult;
                    updateConfig();
                }
                break;
            case 413:
                if(Alerts.sIntResult >= 0) {
                    mContextClozesAfter = Alerts.sIntResult;
                    updateConfig();
                }
                break;
            case 404:
                switch(mComStage) {
                    case 1:
                        mComStage = 2;
                        Alerts.selectSingleItemDialog(mContext, mOnDismissListener,
                          "Cloze grouping by", GROUP_CLOZES_BY , mGroupClozesBy);
                        break;
                    case 2:
                        if(Alerts.sIntResult >= 0) {
                            mGroupClozesBy = Alerts.sIntResult;
                            mClozeEdit.clearFocus();
                            updateConfig();
                            mComStage = 3;
                            // The comparison already uses the new grouping, so any clozes that
                            // differ from its result trigger the question; a text without clozes
                            // goes straight to stage 3 and gets generated ones.
                            if(autoClozeTextHasChanged(mHasTitleLineCheckbox.isChecked())) {
                                Alerts.twoButtons(mContext, mOnDismissListener,
                                  R.string.dlg_overwrite_manual_clozes,
                                  R.string.auto_assign_button, R.string.keep_manual_button);
                            }
                            else
                                onDismiss(null);
                        }
                        break;
                    case 3:
                        if(Alerts.isPositive()) {
                            deleteAllClozes(false);
                            genClozes();
                        }
                        break;
                }
                break;
            case 402:
                if(Alerts.sIntResult >= 0) {
                    mContextLines = Alerts.sIntResult;
                    updateConfig();
                }
                break;
            case 403:
                if(Alerts.sIntResult >= 0) {
                    mContextAfter = Alerts.sIntResult;
                    updateConfig();
                }
                break;
            case 405:
                if(Alerts.sIntResult >= 0) {
                    mEllipsisShown = Alerts.sIntResult;
                    updateConfig();
                }
                break;
            case 406:                      // from menu or button click
                if(Alerts.isPositive()) {
                    // The long press (stage 2) removes the hints too; a click keeps the "::hint"
                    // text.
                    deleteAllClozes(mComStage == 2 ? true : false);
                    genPreview(0);
                }
                break;
            default:
                break;
        }
    }

  /**
   * Request 0 finishes the page. AR_EDIT_CLOZE_HINTS stores the edited hint set: its lines become
   * "</]"-joined items placed at index mComIdx, with empty sets appended until that index exists,
   * and stage 13 then reopens the picker under the current command code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
      switch(requestCode) {
          case 0:
              finish();
              break;
          case AR_EDIT_CLOZE_HINTS:
              _ItemListPage.mInEditMode = false;
              if(resultCode != RESULT_OK || data == null) break;
              if(data.getStringExtra("editText") != null) {
                  String[] hintsArray = Settings.sClozeHints.split("cxg", -1);
                  while(mComIdx >= hintsArray.length)
                      hintsArray = Tools.appendStrings(hintsArray, "");
                  try {
                      hintsArray[mComIdx] = data.getStringExtra("editText").replace("\n", "</]");
                      Settings.setClozeHints(Tools.concatStrings(hintsArray, "cxg"));
                  } catch (Exception e) {
                      Tools.logProg("mComIdx: " + mComIdx);
                      Tools.logProg("editText: " + data.getStringExtra("editText"));
                      Tools.handleException(mContext, mHandler, e);
                  }
                  mComStage = 13;
                  onDismiss(null);
              }
              break;
          case 207:
              super.onActivityResult(requestCode, resultCode, data);
              break;
          default:
              break;
      }
  }

  /*********************************************************************************
 *       Part III: Logic                                                         *
 *********************************************************************************/

    private void setLineFlags(String line) {
        // Counts non-empty lines, one less when a settings line is present: a count of 12 with a
        // settings line becomes 11, which sets the 3-line and 10-line flags but not the long-list
        // flag.
        mHasClozeConfig = line.contains("[Settings::");
        int lines = Tools.nNonEmptyLines(line);

        // if cloze config is present, subtract 1 line
        lines = mHasClozeConfig ? lines - 1 : lines;
        mIsLongList = lines > 20;
        mHas3Lines = lines >= 3;
        mHas10Lines = lines >= 10;
    }

    /**
     * Checks the text and returns the result. Clozes are renumbered without gaps unless mode 1
     * asks for the used indices instead, and an empty hint "::]" stops here so the user can finish
     * it.
     */
    private void doDoneCloze(boolean directQuit) {
        Intent intent = getIntent();
        int[] clozesUsed = null;
        if(mAutoClozeOperation == 1)
            clozesUsed = getUsedClozes();
        else
            cleanupClozes();
        if(hasIncompleteClozes())
            return;         // something left to do
          
        // Automatic modes 1 and 2 count as overlapper even with the box unchecked.
        boolean clozeOverlapper =
          mClozeOverlapperCheckbox.isChecked() || (mAutoClozeOperation == 2 || mAutoClozeOperation == 1);
        boolean nClozesChanged = ((mOrgGroupClozesBy != mGroupClozesBy && clozeOverlapper)  ||
          (mOrgNClozeIdx != nClozeIdx) || mAutoClozeOperation == 1);
        boolean keepInOrder = clozeOverlapper && mListIsPoemCheckbox.isChecked();
        boolean fullyClozed = clozeOverlapper && mCreateFullyClozedCheckbox.isChecked();
        // Cards expected: one per cloze index, plus an info card for poem lists and one fully
        // clozed card; 5 clozes with both options give 7.
        int limit = nClozeIdx + (keepInOrder ? 1 : 0) + (fullyClozed ? 1 : 0);
        int numClozes = intent.getIntExtra("numSiblings", 0);

      setResult(Activity.RESULT_OK, getIntent());
      String span = Tools.convertBackIfNeeded(mClozeEdit);
      // Without any clozes the settings line is removed, since it would have nothing to configure.
      String text = nClozeIdx == 0 ? Card.PATTERN_CLOZE_CONFIG.matcher(span).replaceAll("") : span;

        Intent myIntent = getIntent();
        myIntent.putExtra("newText"       , text);
        myIntent.putExtra("orgText"       , mOrgText);
        myIntent.putExtra("nClozeIdx"    , nClozeIdx);
        myIntent.putExtra("recreate"      , false);
        myIntent.putExtra("nClozesChanged", nClozesChanged);
        myIntent.putExtra("createInfoCard", keepInOrder);
        myIntent.putExtra("createFullyClozed", clozeOverlapper &&
          mCreateFullyClozedCheckbox.isChecked());
        myIntent.putExtra("suspendFullyClozed", clozeOverlapper &&
          mSuspendFullyClozedCheckbox.isChecked());
        myIntent.putExtra("clozeOverlapper",clozeOverlapper);
        myIntent.putExtra("listIsPoem",clozeOverlapper &&
          mListIsPoemCheckbox.isChecked());
        myIntent.putExtra("directQuit"    , directQuit && mAutoClozeOperation == 0);
        if(clozesUsed != null)
            myIntent.putExtra("clozesUsed", clozesUsed);

      mComCode = 407;
      // Text up to the first newline, empty for a single line, is checked for a cloze in the
      // title.
      span = text.substring(0, Math.max(0, text.indexOf('\n')));
      boolean clozeInTitle = mHasTitleLineCheckbox.isChecked() &&
        Card.PATTERN_CLOZE_FIND.matcher(span).find();

        // Finishes directly when the text and card count are unchanged, or on a direct quit with
        // no cloze in the title; && binds before ||.
        if(mOrgText.equals(text) && !nClozesChanged || directQuit && !clozeInTitle )
            finish();
        else {
          String warn = clozeInTitle ? Alerts.translate(mContext, R.string.warn_cloze_in_title).toString() : "";

          // Example with numSiblings 4, meaning 5 existing cards: limit 7 gives diff -2, so 2
          // added, 0 removed and 5 kept; limit 3 gives diff 2, so 0 added, 2 removed and 3 kept.
          int diff = numClozes + 1 - limit;
          int addedClozes = Math.max(0, -diff);
          int removedClozes = Math.max(0, diff);
          int keptClozes = Math.max(1, numClozes + 1 - removedClozes);
          if(keptClozes == 0) {
              keptClozes++;
              removedClozes--;
          }
          Alerts.threeButtons(mContext, this, "", Alerts.translate(mContext,
            R.string.dlg_cloze_assistant_result,
             warn, keptClozes, addedClozes, removedClozes),
            R.string.ok_button, R.string.discard_button, R.string.cancel_button);
      }
    }

    /**
     * Finds the cloze whose content range contains sPos, both ends included, and stores that range
     * as the selection: in "[c1::Rome]" positions 5 to 9 give mSelStart 5 and mSelEnd 9. The
     * content includes any "::hint". With no match the selection fields stay as they were and ""
     * is returned.
     */
    private String getTextWithinCloze(String text, int sPos) {
        Pattern pattern = Pattern.compile("(?s)\\[c\\d{1,3}::(.*?)(\\])");
        Matcher matcher = pattern.matcher(text);
        while(matcher.find()) {
            if(sPos >= matcher.start(1) && sPos <= matcher.end(1)) {
                mSelStart = matcher.start(1);
                mSelEnd   = matcher.end(1);
                return text.substring(matcher.start(1), matcher.end(1));
            }
        }
        return "";
    }

    /**
     * Same counting as setLineFlags but against MIN_AA_LINES: with a settings line, a count of 4
     * becomes 3 and passes.
     */
    private boolean allowAutoAssign(String text) {
        int lines = Tools.nNonEmptyLines(text);
        if(text.contains("[Settings::"))
            lines -= 1;
        return  lines >= MIN_AA_LINES;
    }

    /**
     * Without a selection, the word ends at the nearest of 19 delimiter characters on each side;
     * with setSelection it is selected, otherwise the cursor goes to its end. The loop steps left
     * past a word equal to text without its first character, and with "" as the callers here pass
     * it, it runs once.
     */
    private String getWordUnderCursor(boolean setSelection, String text) {
        mSelStart = 0;
        mSelEnd   = 0;

      String selText = mClozeEdit.getText().toString();

      int selStart, selEnd;
        if(!mClozeEdit.hasSelection()) {
            int cursor = mClozeEdit.getSelectionStart();
            do {
                // "::" becomes "aa", which has the same length, so offsets still match the real
                // text; a cloze's "c1::Rome" stays one word while a single ':' still splits.
                String currText = mClozeEdit.getText().toString().replace("::", "aa");
                selEnd    = currText.length();
                selStart  = 0;
                for(int i=0; i<19; ++i) {
                    char next = " \n,;.:-_()[]!?+~\\\"\'".charAt(i);
                    selStart  = Math.max(selStart, currText.lastIndexOf(next, cursor - 1) + 1);
                    int nextSelEnd = currText.indexOf(next, cursor);
                    if(nextSelEnd >= 0) selEnd = Math.min(selEnd, nextSelEnd);
                }
                if(selStart >= 0 && selEnd >= 0 && selStart <= selEnd)
                    selText  = currText.substring(selStart, selEnd);
                else
                    selText = "";
                if(text.length() > 1 && selText.equals(text.substring(1)) && selStart > 0) cursor = selStart - 1;
            }
            while(text.length() > 1 && selText.equals(text.substring(1)));

            if(setSelection) {
                mClozeEdit.setSelection(selStart, selEnd);
                mSelStart = selStart;
                mSelEnd = selEnd;
            }
            else {
                mClozeEdit.setSelection(selEnd);
                mSelStart = selEnd;
                mSelEnd = selEnd;
            }
            return selText;
        }
        else {
            // With a selection, its bounds are clamped into the text and the selected text is
            // returned.
            mSelStart = mClozeEdit.getSelectionStart();
            mSelEnd   = mClozeEdit.getSelectionEnd();
            mSelStart = Math.max(0, mSelStart);
            mSelStart = Math.min(mSelStart, selText.length());
            mSelEnd   = Math.max(mSelEnd, mSelStart);
            mSelEnd   = Math.min(mSelEnd, selText.length());
            selText = selText.substring(mSelStart, mSelEnd);
            return selText;
        }
    }

    /**
     * Collapsing or expanding runs as a 500 ms ExpandAnimation unless there is nothing to
     * collapse; the checkbox is disabled until it ends so a second tap can't start an overlapping
     * animation. The make-default button is only made invisible, so it keeps its space.
     */
    private void showMoreSettings(boolean show, boolean withAnim) {
      boolean invisible = !show && (mMoreSettingsGroup.getHeight() == 0);
        if(!invisible && withAnim) {
            mMoreSettingsCheckbox.setEnabled(false);
            animation = new ExpandAnimation(mMoreSettingsGroup, 500, show ? 0 : 1, true);
            animation.setHeight(mMoreSettingsGroup, mPageGroup);
            animation.setAfterAnimation(() -> mMoreSettingsCheckbox.setEnabled(true));
            mMoreSettingsGroup.startAnimation(animation);
        }
        else
            mMoreSettingsGroup.setVisibility(show ? View.VISIBLE : View.GONE);
        mMakeDefaultButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    private void showClozeOverlapper(boolean show, boolean withAnim) {
        // Visibility follows the checkbox first, so the group can be measured for the animation
        // below.
        mClozeOverlapperGroup.setVisibility(mClozeOverlapperCheckbox.isChecked() ? View.VISIBLE : View.GONE);

        boolean invisible = !show && (mClozeOverlapperGroup.getHeight() == 0);
        if(!invisible && withAnim) {
            mClozeOverlapperCheckbox.setEnabled(false);
            animation = new ExpandAnimation(mClozeOverlapperGroup, 500, show ? 0 : 1, true);
            animation.setHeight(mClozeOverlapperGroup, mPageGroup);
            animation.setAfterAnimation(() -> mClozeOverlapperCheckbox.setEnabled(true));
            mClozeOverlapperGroup.startAnimation(animation);
        }
        else
            mClozeOverlapperGroup.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the auto-cloze text and sets nClozeIdx to the number of indices used. Lines with a
     * settings entry or a listed directive prefix are skipped without counting; other lines get
     * "[cN::…]", where N advances after every mGroupClozesBy substantial lines, or after each
     * empty line when grouping by paragraph. Label and map formats use their own line patterns,
     * and plain text uses list markers.
     */
    private String getAutoClozeString(String orgText, boolean clozeFirstLine) {
        String[] lines;
        lines = orgText.split("\n");
        boolean annotation = orgText.contains("#Annotation");
        boolean occlusion  = orgText.contains("#Occlusion");
        boolean dragMap    = orgText.contains("#DragMap");
        boolean flowchart  = orgText.contains("#FlowChart");
        boolean mindMap    = orgText.contains("#MindMap");
        // A MindMap text is handled as a drag map.
        dragMap            = mindMap ? true : dragMap;
        mindMap            = mindMap ? false : mindMap;
        boolean labelMap   = flowchart || mindMap;
        boolean isLabelMap = annotation || occlusion;

        Pattern pattern = flowchart ? Constants.FLOW_CHART_LABEL_DEF_PATTERN :
          mindMap    ? Constants.MIND_MAP_LINE_PATTERN   :
            annotation ? Constants.LABEL_IMAGE_LINE_WO_CLOZE_PATTERN :
              occlusion  ? Constants.OCCLUDE_IMAGE_LINE_WO_CLOZE_PATTERN :
                dragMap    ? Constants.DRAG_MAP_LINE_WO_CLOZE_PATTERN :
                Pattern.compile("^([1aAiI]\\. |\\* )(.*)");
        
        // With a title line, lists and drag maps start at the second line; annotation, occlusion
        // and flowchart texts start at the first.
        int lineIdx = clozeFirstLine && !isLabelMap && !labelMap ? 1 : 0;
        int n = 0, substantialLines = 0;
        int nClozes = 0;
        String line = "";
        Matcher matcher = null;
        
        while(lineIdx < lines.length) {
            if(lines[lineIdx].indexOf("[Settings::") >= 0 ||
              Tools.startsWithAny(lines[lineIdx], new String[] {
              "#MindMap", "/MindMap", "#FlowChart", "%%", "/FlowChart", "#PieChart", "/PieChart",
              "#Annotation", "-im:", "-width:", ";",
              "-color:", "-clozeColor:", "-fontsize:", "-wi:", "-wil:", "-lc:", "-bc:", "-hc:", "-bg:",
              "-bd:","-fs:", "/Annotation", "#Occlusion", "/Occlusion"})) {
                ++lineIdx;
                continue;
            }
            else if(lines[lineIdx].isEmpty())
                ;
            else {
                matcher = pattern.matcher(lines[lineIdx]);
                boolean matches = matcher.find();
                // A line that doesn't match the pattern is wrapped whole, except in flowcharts and
                // annotations, where it is left alone.
                if(!matches) {
                    if(!flowchart && !annotation) {
                        lines[lineIdx] = "[c" + (n + 1) + "::" + lines[lineIdx] + "]";
                        ++nClozes;
                    }
                }
                else if(flowchart) {
                    // In a flowchart with a title, the first matching label line stays unclozed
                    // and clears the flag.
                    if(clozeFirstLine)
                        clozeFirstLine = false;
                    else {
                        lines[lineIdx] = matcher.group(1) + matcher.group(2) +
                          "[c" + (n + 1) + "::" + matcher.group(3) + "]" + matcher.group(4);
                        ++nClozes;
                    }
                }
                else if(annotation) {
                    line = matcher.group(2);
                    // A label line made of one of the four listed separator characters is skipped
                    // without being counted.
                    if(line.length() == 1 && "\u2500\u25ac\u25ca\u2704".indexOf(line.charAt(0)) >= 0) {  // separator line
                        ++lineIdx;
                        continue;
                    }
                    else {
                        lines[lineIdx] = matcher.group(1) +
                          "[c" + (n + 1) + "::" + matcher.group(2).trim() + matcher.group(3).trim() + "]";
                        ++nClozes;
                    }
                }
                else if(dragMap) {
                    lines[lineIdx] = matcher.group(1) +
                      "[c" + (n + 1) + "::" + matcher.group(2).trim() + matcher.group(3).trim() + "]";
                    ++nClozes;
                }
                else if(mindMap && clozeFirstLine)
                    clozeFirstLine = false;
                else {
                    lines[lineIdx] = matcher.group(1) +
                      "[c" + (n + 1) + "::" + matcher.group(2).trim() + "]";
                    ++nClozes;
                }
            
                ++substantialLines;
            }
            // Example with grouping 2 and lines "* a", "* b", "* c": a and b get c1, c gets c2 and
            // nClozeIdx ends at 2. With paragraph grouping, "a", "b", "", "c" get c1, c1, nothing,
            // c2.
            if( mGroupClozesBy > 0 && substantialLines >= mGroupClozesBy            // counting each line
              || mGroupClozesBy == 0 && lines[lineIdx].isEmpty() ) {                // counting paragraphs
                ++n;
                substantialLines = 0;
            }
            ++lineIdx;
        }
        
        // Leftover lines short of a full group still get an index, hence n + 1.
        nClozeIdx = substantialLines > 0 ? (1 + n) : n;   
        if(nClozes == 0 && flowchart)
            Alerts.longToast(mContext, R.string.toast_no_suitable_line_for_flow_chart_clozes_found, Gravity.TOP);     
        return Tools.concatStrings(lines, "\n");
    }

  private boolean autoClozeTextHasChanged(boolean clozeFirstLine) {
    // True only when the text has clozes that differ from what auto-assign would produce after
    // stripping them, and no automatic mode runs. As a side effect getAutoClozeString overwrites
    // nClozeIdx.
    String oldSpan = Tools.convertBackIfNeeded(mClozeEdit);
    boolean containsClozes = containsClozes();
        return containsClozes  && !oldSpan.equals(getAutoClozeString(deleteAllClozes(oldSpan), clozeFirstLine)) &&
          mAutoClozeOperation == 0;
    }

    private void genClozes() {
        // Regenerates from the current text, which callers clear of clozes first; the cursor keeps
        // its offset, clamped to the new length.
        String span = Tools.convertBackIfNeeded(mClozeEdit);
        span = getAutoClozeString(span, mHasTitleLineCheckbox.isChecked());

        int selStart = mClozeEdit.getSelectionStart();
        mClozeEdit.setText(Tools.convertToSpansIfNeeded(mContext, span, 0));
        mClozeEdit.setSelection(Math.min(selStart, mClozeEdit.getText().length()));
    }

    /**
     * Shifts every cloze index at or above clozeIdx up by one so that index becomes free: c1, c2,
     * c3 with clozeIdx 2 become c1, c3, c4. A number that fails to parse is treated as 1. The
     * cursor keeps its offset, clamped to the new length.
     */
    private void insertGapAt(int clozeIdx) {
        String text = Tools.convertBackIfNeeded(mClozeEdit);
        // Make a matcher with the input clozes
        Matcher matcher = Card.CLOZE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        // Check all the regexp matches
        while (matcher.find()) {
            int i;
            // With each match, get the cloze number
            try { i = Integer.parseInt(matcher.group(1).substring(1)); }
            catch (NumberFormatException e) { i = 1; }

            // Shift clozes at or after the gap by one
            if (i >= clozeIdx)
                matcher.appendReplacement(sb, Matcher.quoteReplacement("[c" + (++i) + "::" + matcher.group(2) + "]"));
            else
                // No change done, just append the match
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
        }
        // Need to do this, to add remaining input to buffer
        matcher.appendTail(sb);
        text = sb.toString();
        nClozeIdx += 1;
        int selStart = mClozeEdit.getSelectionStart();
        mClozeEdit.setText(Tools.convertToSpansIfNeeded(mContext, text, 0));
        mClozeEdit.setSelection(Math.min(selStart, mClozeEdit.getText().length()));
    }

    /**
     * Counts distinct indices, not the highest one: c1, c1, c3 gives 2.
     */
    private int getnClozeIdx() {
        String text = mClozeEdit.getText().toString();
        Matcher m = Card.CLOZE_PATTERN.matcher(text);

        Set<String> sNums = new HashSet<>();
        while(m.find()) {
           if(sNums.contains(m.group(1)) == false) sNums.add(m.group(1));
        }
        return sNums.size();
    }

    /**
     * Lowest index from 1 to 999 not yet used; if all of them are used it falls back to 1.
     */
    private int getFirstEmptyClozeIdx() {
        SpannableStringBuilder span = new SpannableStringBuilder(mClozeEdit.getText());
        String text = span.toString();
        for(int i=1; i<1000; ++i) {
            if(text.indexOf("[c" + i + "::") < 0)
                return i;
        }
        return 1;

    }

  /**
   * Strips cloze markup but keeps everything inside, hints included: "[c2::Rome::city]" becomes
   * "Rome::city".
   */
  private String deleteAllClozes(String span) {
      Pattern pattern = Pattern.compile("(?s)" + "\\[c\\d{1,3}::(.*?)\\]");
      Matcher matcher = pattern.matcher(span);
      return matcher.replaceAll("$1");
  }

    /**
     * Removes all cloze markup from the edit field and resets the count and both index fields.
     * With inclHints "[c2::Rome::city]" becomes "Rome", without it "Rome::city".
     */
    private void deleteAllClozes(boolean inclHints) {
        SpannableStringBuilder span = new SpannableStringBuilder(mClozeEdit.getText());
        String text = span.toString();
        if(containsClozes()) {
            Pattern pattern = Pattern.compile("(?s)" + "\\[c\\d{1,3}::(.*?)(::.*?)?(\\])");
            Matcher matcher = pattern.matcher(text);

            while(matcher.find()) {
                // The tail goes first so the match offsets for the prefix still hold, and the
                // matcher restarts on the new text after each cloze.
                span.delete(inclHints ? matcher.end(1):
                  matcher.start(3), matcher.end());
                span.delete(matcher.start(), matcher.start(1));
                text = span.toString();
                matcher.reset(text);
            }
            int selStart = mClozeEdit.getSelectionStart();
            mClozeEdit.setText(span);
            mClozeEdit.setSelection(Math.min(selStart, span.length()));
        }
        nClozeIdx = 0;
        mLastClozeIdxSet = -1;
        mNextClozeIdx    = -1;
    }

    /**
     * Renumbers clozes to close gaps, checking indexes 1 to 999 in order: with c1, c3 and c4,
     * index 2 is missing, so c3 becomes c2 and c4 becomes c3, and nClozeIdx becomes 3. Going
     * upward keeps each target number free when a cloze is renamed.
     */
    private void cleanupClozes() {
        SpannableStringBuilder span = new SpannableStringBuilder(mClozeEdit.getText());
        String text = span.toString();
        if(containsClozes()) {
            int nEmpty = 0;
            int nClozes = 0;
            for(int clozeIdx=1; clozeIdx<1000; ++clozeIdx) {
                boolean absent = text.indexOf("[c" + clozeIdx + "::") < 0;

                if(absent)
                    ++nEmpty;
                else {
                    nClozes = clozeIdx - nEmpty;
                    if(nEmpty <= 0)
                        ;
                    else {
                        Pattern pattern = Pattern.compile("\\[c(" + clozeIdx + ")::");
                        Matcher matcher = pattern.matcher(text);
                        while(matcher.find()) {
                            span.replace(matcher.start(1), matcher.end(1), String.valueOf(nClozes));
                            text = span.toString();
                            matcher.reset(text);
                        }
                    }
                }
            }
            nClozeIdx = nClozes;
            int selStart = mClozeEdit.getSelectionStart();
            mClozeEdit.setText(span);
            mClozeEdit.setSelection(Math.min(selStart, span.length()));
        }
    }

    /**
     * Lists the indexes from 1 to 999 that appear, in ascending order and without renumbering; the
     * array is empty when there is no cloze.
     */
    private int[] getUsedClozes() {
        ArrayList<Integer> list = new ArrayList<>();
        String text = new SpannableStringBuilder(mClozeEdit.getText()).toString();
        if(containsClozes()) {
            for(int clozeIdx=1; clozeIdx<1000; ++clozeIdx) {
                if(text.indexOf("[c" + clozeIdx + "::") >= 0)
                    list.add(clozeIdx);
            }
        }
        int[] numbers = new int[list.size()];
        for (int i=0; i < numbers.length; i++)
            numbers[i] = list.get(i).intValue();
        return numbers;
    }

    /**
     * "::]" marks a hint separator with nothing after it; the cursor goes between the "::" and the
     * "]" and doDoneCloze stops.
     */
    private boolean hasIncompleteClozes() {
        String text = mClozeEdit.getText().toString();
        int incompleteSpot = text.indexOf("::]");
        if(incompleteSpot >= 0) {
            mClozeEdit.setSelection(incompleteSpot + 2);
            Alerts.oneButton(mContext, R.string.warn_incomplete_cloze);
            mClozeEdit.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Previews the cloze cards; it returns early, after resetting the queue, when previews are
     * disabled. Each visible row's question and answer are computed now but set by a chain of
     * runnables that post one another, so the rows fill in over successive handler turns, and a
     * text change in between (a new mUpdateIdx) stops the stale chain.
     */
    private void genPreview(int delay) {
        mPreviewRunnables = new ArrayList<>(10);
        final int updateIdx = mUpdateIdx;
        if(!mEnablePreviews)
            return;
        String text = Tools.convertBackIfNeeded(mClozeEdit);
        Card card = new Card("");

        nClozeIdx = getnClozeIdx();
        boolean clozeOverlapper = mClozeOverlapperCheckbox.isChecked();

      // No clozes, or more than 2000 characters, shows only the no-clozes label.
      if(nClozeIdx == 0 || text.length() > 2000) {
            mPreviewRows[0].setVisibility(View.VISIBLE);
            mPreviewQuestionViews[0].setText("");
            mPreviewAnswerViews[0].setText("");
            for(int i=0; i<mPreviewRows.length; ++i) mPreviewRows[i].setVisibility(View.GONE);
            mNoClozesLabel.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        }
        else {
            mNoClozesLabel.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            for(int i=0; i<mPreviewRows.length; ++i) {
              // Rows exist for each index below the count, plus one extra row for the fully clozed
              // card when the overlapper is on; that row uses "c0".
              if(i >= nClozeIdx && !(clozeOverlapper && nClozeIdx > 0 && mCreateFullyClozedCheckbox.isChecked() && i == nClozeIdx))
                    mPreviewRows[i].setVisibility(View.GONE);
                else {
                    String clozeIdx = "c" + (i + 1);
                    if(clozeOverlapper && mCreateFullyClozedCheckbox.isChecked() && i == nClozeIdx)
                        clozeIdx = "c0";

                    card.fields = new String[] { text, clozeIdx, "", "", "", "", "", "" };
                    Card.sHasCloze = null;
                    // Two calls per row: the text the first leaves in Card.sCloze1st goes to the
                    // question view, the second to the answer view. Card.sHasCloze is reset before
                    // each call.
                    Card.isClozeCard(text, clozeIdx, 0, false, 1);
                    String first = Card.sCloze1st;
                    Card.sHasCloze = null;
                    Card.isClozeCard(text, clozeIdx, 1, false, 1);
                    String second = Card.sCloze1st;

                    mPreviewRows[i].setVisibility(View.VISIBLE);
                    SpannableStringBuilder span1 = new SpannableStringBuilder(Html.fromHtml(first.replace("\n", "<br/>")));
                    SpannableStringBuilder span2 = new SpannableStringBuilder(Html.fromHtml(second.replace("\n", "<br/>")));

                    // Button icons only appear with the overlapper on. Size example: a 1080 px
                    // wide portrait screen gives icons 180 px wide and 180 × 153 / 530 = 51 px
                    // high, keeping the 530 × 153 aspect.
                    int nExtraContext = mMoreContextButtonCheckbox.isChecked() ? 1 : 0;
                    int nExtraAnswer  = mShowAllButtonCheckbox.isChecked() ? 1 : 0;
                    nExtraAnswer += mFlipBackButtonCheckbox.isChecked() ? 1 : 0;
                    nExtraContext = clozeOverlapper ? nExtraContext : 0;
                    nExtraAnswer  = clozeOverlapper ? nExtraAnswer : 0;
                    if(nExtraContext > 0) {
                        span1.append("\n   ");
                        int size = Tools.sDm.widthPixels / (Tools.sIsPortrait ? 6 : 11);
                        int height = size * 153 / 530;          // 530 x 153 px
                        if(mMoreContextButtonCheckbox.isChecked()) {
                            Bitmap bitmap = FileIo.getBitmapFromAsset(mContext, "Icons/ic_more_context.png");
                            bitmap = Bitmap.createScaledBitmap(bitmap, size, height, true);
                            ImageSpan bSpan = new ImageSpan(this, bitmap);
                            // The three appended spaces are placeholders: the more-context icon
                            // takes the first; on the answer side show-all takes the second and
                            // flip-back the third.
                            span1.setSpan(bSpan, span1.length() - 3, span1.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if(nExtraAnswer > 0) {
                        span2.append("\n   ");
                        int size = Tools.sDm.widthPixels / (Tools.sIsPortrait ? 6 : 11);
                        int height = size * 153 / 530;
                        if(mShowAllButtonCheckbox.isChecked()) {
                            Bitmap bitmap = FileIo.getBitmapFromAsset(mContext, "Icons/ic_show_all.png");
                            bitmap = Bitmap.createScaledBitmap(bitmap, size, height, true);
                            ImageSpan bSpan = new ImageSpan(this, bitmap);
                            span2.setSpan(bSpan, span2.length() - 2, span2.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if(mFlipBackButtonCheckbox.isChecked()) {
                            Bitmap bitmap = FileIo.getBitmapFromAsset(mContext, "Icons/ic_flip_card.png");
                            bitmap = Bitmap.createScaledBitmap(bitmap, size, height, true);
                            ImageSpan bSpan = new ImageSpan(this, bitmap);
                            span2.setSpan(bSpan, span2.length() - 1, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    final SpannableStringBuilder span1Final = span1;
                    final SpannableStringBuilder span2Final = span2;
                    final TextView pqv = mPreviewQuestionViews[i];
                    final TextView pav = mPreviewAnswerViews[i];

                    // A runnable applies its row only if no text change has raised mUpdateIdx
                    // since this call, then removes itself from the head and posts the next one;
                    // the last one hides the progress bar.
                    mPreviewRunnables.add(new Runnable() {
                        @Override
                        public void run() {
                            if(updateIdx == mUpdateIdx) {
                                pqv.setText(span1Final);
                                pav.setText(span2Final);
                                if(!mPreviewRunnables.isEmpty())
                                    mPreviewRunnables.remove(0);
                                if(!mPreviewRunnables.isEmpty())
                                    mHandler.post(mPreviewRunnables.get(0));
                                else
                                    mProgressView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            if(!mPreviewRunnables.isEmpty()) {          // the runnables chain themselves one after another
                mHandler.post(mPreviewRunnables.get(0));

            }
        }

        // Clozes beyond ten are only counted: 13 clozes show "And 3 more cards.".
        if(nClozeIdx > mPreviewRows.length) {
            mHasMoreView.setVisibility(View.VISIBLE);
            mHasMoreView.setText("And " + (nClozeIdx - mPreviewRows.length) + " more cards.");
        }
        else
            mHasMoreView.setVisibility(View.GONE);
        nClozeIdx = getnClozeIdx();
        mAgainClozeButton.setEnabled(mLastClozeIdxSet > 0);

        if(mAgainClozeButton.isEnabled()) {
            Bitmap bitmap = addYellowCircleWithNum(R.drawable.ic_button_add_cloze_again, mLastClozeIdxSet);
            mAgainClozeButton.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
        }
        else
            mAgainClozeButton.setCompoundDrawablesWithIntrinsicBounds(0,
              R.drawable.ic_button_add_cloze_again_disabled, 0, 0);
        // The next button always shows a number: the first free index when none is pending.
        if(mNextClozeIdx < 1)
            mNextClozeIdx = getFirstEmptyClozeIdx();
        Bitmap bitmap = addYellowCircleWithNum(R.drawable.ic_button_add_cloze_next, mNextClozeIdx);
        mNextClozeButton.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
    }

    /**
     * Copies the drawable into a mutable bitmap so that Tools.addRedCircleWithNumber can draw the
     * "c" number on it; if decoding fails, a blank 32 dp square (88 px at density 2.75) is used
     * instead.
     */
    private Bitmap addYellowCircleWithNum(int id, int num) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), id).copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            int size = (int) Math.ceil(32 * Tools.sDm.density);                        // density included
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Tools.handleException(mContext, mHandler, e);
        }
        return Tools.addRedCircleWithNumber(bitmap, num, "c", 13, true, true, false);
    }

  private void updateConfig() {
    updateConfig(0);
  }
  /**
   * Refreshes the option labels, writes the settings line into the text or removes it according to
   * the overlapper checkbox, and schedules a preview after delay milliseconds with previews turned
   * back on. The setText here goes through the text watcher, so with previews enabled the change
   * becomes an ordinary undo snapshot.
   */
  private void updateConfig(int delay) {
        mGroupClozesByButton.setText(GROUP_CLOZES_BY[mGroupClozesBy]);
        mContextLinesButton.setText(LINE_CONTEXT[mContextLines]);
        mContextAfterButton.setText(CLOZE_CONTEXT_AFTER[mContextAfter]);
        mContextClozesBeforeButton.setText(CLOZE_CONTEXT_BEFORE[mContextClozesBefore]);
        mContextClozesAfterButton.setText(CLOZE_CONTEXT_AFTER[mContextClozesAfter]);
        mEllipsisShownButton.setText(ELLIPSIS_SHOWN[mEllipsisShown]);

        String text = Tools.convertBackIfNeeded(mContext, mClozeEdit.getEditableText(), mSelStart);
        StringBuilder finString = new StringBuilder(text);
        mSuspendFullyClozedCheckbox.setEnabled(mCreateFullyClozedCheckbox.isChecked());

        String settings = "\n" + CLOZE_SETTINGS_FORMAT.replace("°°",
          "[Settings::" + getConfigString(mMoreSettingsCheckbox.isChecked()) + "]");
        Matcher matcher = PATTERN_CLOZE_SETTINGS_FORMAT.matcher(text);
        // With the overlapper on, an existing settings line is replaced in place, or else appended
        // on a new line; with it off, any such line is removed.
        if(mClozeOverlapperCheckbox.isChecked()) {
            if (matcher.find())
                finString.replace(matcher.start(), matcher.end(), settings);
            else
                finString.append(settings);
        }
        else if(matcher.find())
                finString.replace(matcher.start(), matcher.end(), "");
        int selStart = mClozeEdit.getSelectionStart();
        mClozeEdit.setText(Tools.convertToSpansIfNeeded(mContext, finString.toString(), mSelStart));
        mClozeEdit.setSelection(Math.min(selStart, mClozeEdit.getText().length()));
        mAgainClozeButton.setEnabled(mLastClozeIdxSet >=0);
        profiler.addSplit("before genPreview");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEnablePreviews = true;
                genPreview(0);
            }
        }, delay);
        profiler.addSplit("after genPreview");
    }

    /**
     * Splits a config at the first "|" after its four leading values: "1,1,0,0|f,f,t,f|f,f,f"
     * gives "1,1,0,0" and "f,f,t,f|f,f,f". Three values get ",a" appended as context lines, and
     * fewer than three give two empty strings.
     */
    private String[] splitConfig(String config) {
        int postCloId = config.indexOf(',');
        if(postCloId > 0) {
            postCloId++;
            int contextClozesAfter = config.indexOf(',', postCloId);
            if(contextClozesAfter > 0) {
                contextClozesAfter++;
                int contextLines = config.indexOf(',', contextClozesAfter);
                if(contextLines > 0) {
                    contextLines++;
                    int hasTitleLine = config.indexOf('|', contextLines);
                    if(hasTitleLine > 0)
                        return new String[] { config.substring(0, hasTitleLine),
                          config.substring(hasTitleLine + 1) };
                    return new String[] {config, ""};
                }
                return new String[] {config + ",a", ""};
            }
        }
        return new String[] {"", ""};
    }

    /**
     * Reloads using the settings found in the original text, not in clozeText, or else the default
     * with "5" context lines for long lists; the overlapper checkbox ends up matching whether that
     * original had settings.
     */
    private void setEverythingFromClozeText(String clozeText) {
        String config = DEFAULT_WO_OVERLAPPER.replaceAll("(., ?., ?.,) ?(.)(.*)",
          "$1" + (mHas10Lines ? "5" : "a") + "$3");

        Matcher matcher = Card.PATTERN_CLOZE_CONFIG.matcher(mOrgText);
        if( (mHasClozeConfig = matcher.find()) ^ mClozeOverlapperCheckbox.isChecked())
            mClozeOverlapperCheckbox.setChecked(mHasClozeConfig);
        if(mHasClozeConfig) {  // . . . enforce settings
            config = matcher.group(1);
            mOrgConfig = config;
        }
        else {
            mOrgGroupClozesBy = -1;
            mOrgKeepInOder = null;
        }
        setEverythingFromClozeText(clozeText, config, mHasClozeConfig);
    }

    /**
     * Merges the value part of config with, when more settings are shown, the flag part of the
     * original settings, or of the stored default if there are none. With "1,a,a,5" and a default
     * "1,1,0,0|f,f,t,f|f,f,f" the result is "1,a,a,5,f,f,t,f|f,f,f", which readConfig splits on
     * "," and "|" alike. Then the text is loaded unless it is null, and the line flags are
     * recomputed.
     */
    private void setEverythingFromClozeText(String clozeText, String config, boolean hasConfig) {
        String clozeOverlapperDefault;
        if(mOrgConfig.isEmpty())
            clozeOverlapperDefault = Settings.getClozeOverlapperDefault();
        else
            clozeOverlapperDefault = mOrgConfig;
        config = splitConfig(config)[0];

        config = mMoreSettingsCheckbox.isChecked() ?
          (splitConfig(clozeOverlapperDefault)[1].isEmpty() ?
            splitConfig(config)[0] + "," + splitConfig(Settings.getClozeOverlapperDefault())[1] :
            splitConfig(config)[0] + "," + splitConfig(clozeOverlapperDefault)[1]) :
          config;
        readConfig(config, hasConfig);

        if(clozeText != null)
            mClozeEdit.setText(Tools.convertToSpansIfNeeded(mContext, clozeText, 0));
        setLineFlags(mClozeEdit.getText().toString());
    }

    private void readConfig(String config, boolean updateMemory) {
        // Splits on "," or "|" with an optional following space and keeps empty parts; "" gives
        // one part and falls through to the defaults below.
        String[] components = config.split("[,|] ?", -1);

        if(components.length > 1) {
            try {
                mGroupClozesBy = Integer.parseInt(components[0]);
                // A number is capped at the last grouping option; a non-number gives 0 for "p" and
                // 1 otherwise.
                mGroupClozesBy = Math.min(mGroupClozesBy, GROUP_CLOZES_BY.length - 1);
            } catch (NumberFormatException e) {
                mGroupClozesBy = components[0].equals("p") ? 0 : 1;
            }
            try {
                mContextClozesBefore = Integer.parseInt(components[1]);
            }
            catch (NumberFormatException e) {
                // "a" means 5 clozes of context; any other non-number leaves the old value.
                if(components[1].equals("a")) mContextClozesBefore = 5;
            }
            try {
                mContextClozesAfter = Integer.parseInt(components[2]);
            }
            catch (NumberFormatException e) {
                if(components[2].equals("a")) mContextClozesAfter = 5;
            }

        }
        else {
            mGroupClozesBy = 0;
            mContextClozesBefore = 5;
            mContextClozesAfter = 5;
        }
        // A fourth value sets the context lines, capped one below the last option because the last
        // option stands for "a". Flags need at least five parts; a missing later part raises an
        // index error that is caught and reported, leaving the flags before it already set.
        if(components.length > 3) {
            try {
                mContextLines = Integer.parseInt(components[3]);
                mContextLines = Math.min(mContextLines, LINE_CONTEXT.length - 2);
            }
            catch (NumberFormatException e) {
                if(components[3].equals("a")) mContextLines = LINE_CONTEXT.length - 1;
            }
        if(components.length > 4) {
            try {
                mHasTitleLineCheckbox.setChecked(components[4].equals("t"));
                mListIsPoemCheckbox.setChecked(components[5].equals("t"));
                mCreateFullyClozedCheckbox.setChecked(components[6].equals("t"));
                mSuspendFullyClozedCheckbox.setChecked(components[7].equals("t"));
                mMoreContextButtonCheckbox.setChecked(components[8].equals("t"));
                mShowAllButtonCheckbox.setChecked(components[9].equals("t"));
                mFlipBackButtonCheckbox.setChecked(components[10].equals("t"));
            }
            catch (Exception e){
                Tools.logProg("Settings: " + config);
                Tools.handleException(mContext, mHandler, e);
            }
        }
        else {
            mHasTitleLineCheckbox.setChecked(false);
            mListIsPoemCheckbox.setChecked(false);
            mCreateFullyClozedCheckbox.setChecked(false);
            mSuspendFullyClozedCheckbox.setChecked(false);
            mMoreContextButtonCheckbox.setChecked(false);
            mShowAllButtonCheckbox.setChecked(false);
            mFlipBackButtonCheckbox.setChecked(false);
        }
        }
        else {
            // With two or three parts the context lines become 0; with one part, as for an empty
            // config, they take the "a" option.
            mContextLines = components.length > 1 ? 0 : LINE_CONTEXT.length - 1;
            mHasTitleLineCheckbox.setChecked(false);
            mListIsPoemCheckbox.setChecked(false);
            mCreateFullyClozedCheckbox.setChecked(false);
            mSuspendFullyClozedCheckbox.setChecked(false);
            mMoreContextButtonCheckbox.setChecked(false);
            mShowAllButtonCheckbox.setChecked(false);
            mFlipBackButtonCheckbox.setChecked(false);
        }
            // Only callers passing true remember the grouping for doDoneCloze's change check.
            if (updateMemory)
              mOrgGroupClozesBy = mGroupClozesBy;
    }
   
    /**
     * Inverse of readConfig for the values it writes: grouping 0 becomes "p", the last
     * context-line option becomes "a", and the cloze context values go through CLOZE_CONTEXT_CHAR.
     * With saveDefault the seven flags follow as in "|t,f,f,f|t,f,f". mContextAfter is not part of
     * the string.
     */
    private String getConfigString(boolean saveDefault) {
        String groupClozesBy = mGroupClozesBy == 0 ? "p" : String.valueOf(mGroupClozesBy);
        String config = groupClozesBy + "," + CLOZE_CONTEXT_CHAR[mContextClozesBefore];
        config += "," + CLOZE_CONTEXT_CHAR[mContextClozesAfter];
        String lines = mContextLines == LINE_CONTEXT.length - 1 ?
          "a" : String.valueOf(mContextLines);
        config += "," + lines;
        config = saveDefault ? config +         // add settings independent of current group
          "|" + (mHasTitleLineCheckbox.isChecked() ? "t" : "f")        +  "," +
          (mListIsPoemCheckbox.isChecked()         ? "t" : "f")        +  "," +
          (mCreateFullyClozedCheckbox.isChecked()  ? "t" : "f")        +  "," +
          (mSuspendFullyClozedCheckbox.isChecked() ? "t" : "f")        + "|" +
          (mMoreContextButtonCheckbox.isChecked()  ? "t" : "f")   + "," +
          (mShowAllButtonCheckbox.isChecked()      ? "t" : "f")   + "," +
          (mFlipBackButtonCheckbox.isChecked()     ? "t" : "f") : config;
        return config;
    }

  private boolean containsClozes() {
      // The content must be one or more characters other than "]", so an empty "[c1::]" alone
      // doesn't count as a cloze.
      String text = mClozeEdit.getText().toString();
      Pattern pattern = Pattern.compile("\\[c\\d{1,3}::[^]]+\\]");
      Matcher matcher = pattern.matcher(text);
      return matcher.find();
  }

  /*********************************************************************************
	 *       Part X: Undo/Redo name changes                                          *
	 *********************************************************************************/
    private class ClozeTextWatcher implements TextWatcher {

        String preTest = "";
        String preSearch = "";

        final int MAX_SEARCH_LENGTH = 150;

        private ClozeTextWatcher() {
            super();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Before each change of the edit field the old text becomes an undo snapshot, and
            // after it any pending preview task is replaced by a new one; both happen only while
            // mEnablePreviews is set. Bumping the generation also stops preview rows still queued
            // from an older text.
            if(mEnablePreviews) {
                mHandler.removeCallbacks(mPreviewTask);
                ++mUpdateIdx;
                mHandler.post(mPreviewTask);
              }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if(mEnablePreviews)
                addCurrentToUndoList();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Snapshots the current text of the edit field.
     */
    public void addCurrentToUndoList() {
        addCurrentToUndoList(getCurrentString());
    }

    /**
     * Adds a snapshot unless it equals the newest one or a one-time skip is pending; an empty list
     * always takes it. Any new snapshot attempt clears the redo list.
     */
    public void addCurrentToUndoList(String field1) {
        // Put this element in list if the list is empty, or if it differs from the latest
        // inserted element and no skip is pending
        if(mUndoList.size() == 0 || !mUndoList.get(mUndoList.size() - 1).equals(field1) && !mIgnoreUndoOnce)
            mUndoList.add(field1);
        mIgnoreUndoOnce = false;

        mRedoList = new ArrayList<>();

        mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
        mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
    }

    /**
     * Pushes the current text onto redo, drops the newest undo entries equal to it, then restores
     * the next older one and removes it: with undo A, B and current text C, redo gets C, B is
     * restored and undo keeps A. Returns true whenever the list was not empty, even if it held
     * only entries equal to the current text.
     */
    public boolean undoLastAction() {
        if(mUndoList.size() > 0) {
            // Get index of end of list
            int i = mUndoList.size() - 1;

            // Get state before undo was selected
            // Add the latest difference
            String currState = getCurrentString();
            mRedoList.add(currState);

            // Remove all same value not taken into account
            while(i >= 0 && mUndoList.get(i).equals(currState))
                mUndoList.remove(i--);
            if (i >= 0) {
                analyseUndoString(mUndoList.get(i));
                mUndoList.remove(i--);
            }

            // Disable button if undo list is empty
            mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
            mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Mirror of undo. The current text goes straight into the undo list instead of through
     * addCurrentToUndoList, which would clear the redo list being walked; the restore runs with
     * the watcher paused for the same reason.
     */
    public boolean redoLastAction() {
        if(mRedoList.size() > 0) {
            // Get index of end of list
            int i = mRedoList.size() - 1;

            String currState = getCurrentString();
            // Remove all same value not taken into account
            while(i >= 0 && mRedoList.get(i).equals(currState))
                mRedoList.remove(i--);
            mUndoList.add(currState);
            if(i >= 0) {
                analyseUndoString(mRedoList.get(i));
                mRedoList.remove(i--);
            }

            // Disable button if undo list is empty
            mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
            mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Joins the snapshots with "§§§" for the saved instance state; restoreUndoList splits them
     * again.
     */
    public String getUndoListString() {
        StringBuilder builder = new StringBuilder();
        final String separator = "§§§";
        for (String item : mUndoList)
            builder.append(separator + item);
        if(builder.length() > 0)
            return builder.substring(separator.length());
        else
            return "";
    }

    public String getRedoListString() {
        StringBuilder builder = new StringBuilder();
        final String separator = "§§§";
        for (String item : mRedoList)
            builder.append(separator + item);
        if(builder.length() > 0)
            return builder.substring(separator.length());
        else
            return "";
    }

    private static final int MAX_SAVED_LIST_CHARS = 50000;
    /**
     * Keeps the newest whole entries of a "§§§"-joined list within MAX_SAVED_LIST_CHARS
     * characters, or "" if even the newest entry is longer.
     */
    private static String newestListEntries(String list) {
        if(list.length() <= MAX_SAVED_LIST_CHARS)
            return list;
        // Searching from 3 characters before the last 50000 finds a separator whose end falls
        // inside the window: a 60000-character list is searched from 9997, and a separator at
        // 10010 keeps the 49987 characters after it, never more than 50000.
        int pos = list.indexOf("§§§", list.length() - MAX_SAVED_LIST_CHARS - 3);
        return pos < 0 ? "" : list.substring(pos + 3);
    }

    /**
     * Rebuilds the list from the joined form; String.split drops trailing empty entries.
     */
    public void restoreUndoList(String savedList) {
        final String separator = "§§§";
        String[] items = savedList.split(separator);
        mUndoList = new ArrayList<String>();
        for (String item : items)
            mUndoList.add(item);
    }

    public void restoreRedoList(String savedList) {
        final String separator = "§§§";
        String[] items = savedList.split(separator);
        mRedoList = new ArrayList<String>();
        for (String item : items)
            mRedoList.add(item);
    }

    /**
     * Restores a snapshot: the text and config are reloaded, and updateConfig rewrites the
     * settings line from the current checkboxes. With previews paused none of these changes
     * becomes a new undo entry, and updateConfig's delayed task produces the preview.
     */
    public void analyseUndoString(String list) {
        // Disable the text watcher's handling while the text is restored
        mEnablePreviews = false;

        // The one-argument form takes its settings from the original text, not from the snapshot.
        setEverythingFromClozeText(list);
        updateConfig();

        // Enable the text watcher again
        mEnablePreviews = true;
    }

    private String getCurrentString() {
        return Tools.convertBackIfNeeded(mClozeEdit);
    }
    
    Profiler profiler = new Profiler(TAG, "zcb", true);
    /**
     * Created during construction of the activity, so it posts to the thread that creates it,
     * which runs the preview and delayed tasks alongside the views.
     */
    final Handler mHandler = new Handler();

    /**
     * Posted by the text watcher: recomputes the line flags and the controls that depend on them,
     * then previews; it does nothing in help mode or while previews are paused.
     */
    private Runnable mPreviewTask = new Runnable() {
        @Override
        public void run() {
            if(!mEnableContextHelp && mEnablePreviews) {
                setLineFlags(mClozeEdit.getText().toString());
                mGroupClozesByGroup.setVisibility(mHas3Lines ? View.VISIBLE : View.GONE);  // groups by # of lines
                mListIsPoemCheckbox.setEnabled(mHas10Lines);
                if(mIsLongList) {
                    mDownButton.setVisibility(View.VISIBLE);
                    mUpButton.setVisibility(View.VISIBLE);
                }
                genPreview(0);
            }
        }
    };

    private Runnable mUndoTask = new Runnable() {
        @Override
        public void run() {
            if(!mEnableContextHelp && mEnablePreviews)
                addCurrentToUndoList();
        }
    };

    private final int EXPAND_ANIMATION_DURATION = 500; private ExpandAnimation animation = null;
}
