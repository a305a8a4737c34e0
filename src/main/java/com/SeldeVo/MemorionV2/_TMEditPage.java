/*
 * Implements the screen for editing either a card theme or a card mapping, chosen by the
 * "changeTheme" intent extra, with a live preview in a WebView. onCreate builds a detached working
 * CardNode from intent extras and snapshots the starting theme and mapping. showCard renders that
 * node, and getThemeText turns placeholders into JavaScript links. A tapped link reaches
 * DemoJavaScriptInterface, which posts to the UI thread and opens an editor. Every dialog, editor
 * or file-selector result comes back through onDismiss, which dispatches on the shared mComCode
 * and mComStage fields, so both must be set before the dialog is shown.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for buttons, touches, dialog dismissal and animations, so each callback
 * below has to tell the views and dialogs apart by id, object identity or the current mComCode.
 */
public class _TMEditPage    extends MemoActivity
                        implements  Button.OnClickListener,
                                    Button.OnLongClickListener,
									View.OnTouchListener, 
									DialogInterface.OnDismissListener,
									Animation.AnimationListener {
    private final String TAG = "_TMEditPage";

	// Special constants
	private final int SU_UNDEFINED = -1;
	private final int SU_SHIFT_IN_FROM_RIGHT = 0;
	private final int SU_SHIFT_IN_FROM_LEFT = 1;
	
	// Constants
	private final int AR_NONE = 0;
	/**
	 * Request codes for startActivityForResult, handled in onActivityResult. The 1 and 2 passed to
	 * Alerts.editAndSelectPage are the same values as AR_EDIT_MAPPING and AR_EDIT_THEME, so those
	 * editor results arrive in the matching cases there.
	 */
	private final int AR_EDIT_MAPPING = 1;
	private final int AR_EDIT_THEME = 2;
	private final int AR_EDIT_WHOLE_THEME = 3;
	private final int AR_IMPORT = 4;
	private final int AR_EXPORT = 5;
	/**
	 * Row limit for the card query in showCard. The fling handlers in onTouch keep mCardPos
	 * between 0 and 9, inside this limit.
	 */
	private final int MAX_CARD_POS = 10;
	/**
	 * Preview modes. The view button cycles through them in this order, and HTML mode is skipped
	 * when the mapping holds no closing tag.
	 */
	private final int VM_LAYOUT = 0;
	private final int VM_HTML = 1;
	private final int VM_CARD = 2;
	
    // Variables
	private Activity mActivity;
    /**
     * Animation resources saved by startActivityForResultEx and applied in onActivityResult when
     * the started page returns.
     */
    private int mNextTransitionEnter;
    private int mNextTransitionExit;
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	/**
	 * Working copy of the selected node. The theme and mapping being edited are set on it, and the
	 * preview renders from it.
	 */
	private CardNode mNode;
    private DialogInterface.OnDismissListener mOnDismissListener;
	private LinearLayout mPage;
    
	private TextView mTitleView;
	private Button mNodeButton;
	private TextView mDetailsView;
	private WebView mCardView;
	private WebSettings mCardViewSettings;
    private Button mViewButton,
    			   mDirButton;
    private ImageButton mUndoButton;
	private LinearLayout mComGroup;
	private Card mCard;
	private ImageButton mMoreMenuButton;
	private ViewGroup mTitlebar;
	/**
	 * Index of the previewed card row in VM_CARD mode, 0 to 9.
	 */
	private int mCardPos = 0;
	private boolean mIsCustomMapping = false;
	/**
	 * Which side the preview renders. The flip button toggles it, and the link handlers use it to
	 * choose front or back style classes.
	 */
	private Boolean mShowFrontSide;
	/**
	 * True for theme editing, false for mapping editing. Nearly every branch, help text and file
	 * type choice depends on it.
	 */
	private boolean mChangeTheme;
	private String mThemeName;
	private String mMappingName;
	private MappingElem mMapping;
	private ThemeElem mTheme;
	/**
	 * Baseline values captured in onCreate. Change detection and the undo button compare against
	 * them or restore from them.
	 */
	private String mOldMappingName;
	private MappingElem mOldMapping;
	private String mOldThemeName;
	private ThemeElem mOldTheme;
	private String mFullFilename;
	/**
	 * Display copy of the mapping fields, padded to the placeholder count, with empty entries
	 * replaced by the empty-place-holder string. getThemeText renders from this array rather than
	 * from mMapping.
	 */
	private String[] mMappingGenericReplaced;
	/**
	 * Extra CSS built in onCreate that underlines the clickable style classes. It begins with
	 * "</style>" because getThemeText appends it after the theme's own style text.
	 */
	private String mLinkStyle;
	/**
	 * Selector text such as ".qf {\n\t" set by selectLink and read again by comSelection when the
	 * edited style comes back.
	 */
	private String mStyleToChange;
	
	// Animations
	final int SQUEEZE_DURATION = 300;
	final int FADE_DURATION = 20;
	final int SHIFT_DURATION = 150;
	/**
	 * Animations are used in pairs: when the first half ends, onAnimationEnd reloads the preview
	 * and starts the matching second half.
	 */
	private Animation mVerticalSqueezeIn = null;
	private Animation mVerticalSqueezeOut = null;
	private Animation mHorizontalSqueezeIn = null;
	private Animation mHorizontalSqueezeOut = null;
	private Animation mFadeBack = null;
	private Animation mShiftInFromLeft = null;
	private Animation mShiftOutToLeft = null;
	private Animation mShiftInFromRight = null;
	private Animation mShiftOutToRight = null;
	private Animation mShiftInFromBottom = null;
	private Animation mShiftOutToTop = null;
	private Animation mShiftInFromTop = null;
	private Animation mShiftOutToBottom = null;

	private int mStartup = 0;
	
	// Dialog
	private int mComCode;
	/**
	 * Stage within the current command. mComCode picks the command and mComStage the step, so a
	 * dialog's dismissal re-enters onDismiss at the right point.
	 */
	private int mComStage;
	private Cursor mCardCursor = null;
	/**
	 * Twelve entries, because the split uses -1 and keeps empty trailing items. comSelection only
	 * uses the first eight.
	 */
	private String[] mGenericFieldNamesWithBraces = "[Field1]\t[Field2]\t[Field3]\t[Field4]\t[Field5]\t[Field6]\t[Field7]\t[Field8]\t[Stack]\t[ParentStack]\t[Path]\t[Hint]".split("\t", -1);
	private boolean mEnableContextHelp = false;
	/**
	 * Current preview mode. It is restored from saved state and, for mappings, auto-detected in
	 * onCreate.
	 */
	private int mViewMode = VM_LAYOUT;
	/**
	 * Created on the thread that builds the activity. The JavaScript interface posts to it so that
	 * UI work leaves the WebView's binder thread.
	 */
	private Handler mHandler = new Handler();

	// Options Menu
    private CharSequence[] MORE_TEXTS = null;
	private CharSequence[] mMoreMenu = null;
	/**
	 * Positions in the more_items_mapping array. comMoreMenu's follow-up switch uses the same
	 * literal numbers: 3 import, 4 export, 5 theme in HTML, 7 template.
	 */
	final private int MT_DELETE = 0;
	final private int MT_SAVE = 1;
	final private int MT_SAVE_AS = 2;
	final private int MT_IMPORT = 3;
	final private int MT_EXPORT = 4;
	final private int MT_THEME_IN_HTML = 5;
	final private int MT_MAKE_COPY = 6;
	final private int MT_ANKI_TMPL = 7;
	
	// Stages
	final private int STAGE_0 = 0;
	final private int STAGE_1 = 1;
	/**
	 * Stage values for multi-step commands. They overlap with STAGE_0 and STAGE_1, so a value only
	 * means something together with mComCode. comSelection uses STAGE_CHANGE_THEME to recognise an
	 * edited style.
	 */
	final int STAGE_CHANGE_MAPPING = 0;
	final int STAGE_EDIT_MAPPING = 1;
	final int STAGE_THEME_SELECTED = 2;
	final int STAGE_MAPPING_SELECTED = 3;
	final int STAGE_ASK_TO_SAVE = 4;
	final int STAGE_SAVE_ANSWERED = 5;
	final int STAGE_SAVE_AS = 6;
	final int STAGE_CHANGE_THEME = 7;
	
	
	// Patterns for opening and closing HTML tags
	private Pattern	mTagStartPattern = Pattern.compile("(<[^\\/].*?)(<|>)",Pattern.DOTALL),
					mTagEndPattern = Pattern.compile("(<\\/.+?)(<|>)");
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the node and settings come first, then views, animations, the
        // WebView and the baseline snapshot, then the saved state, which overrides the intent
        // values.
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        setContentView(R.layout.tm_edit_page);

        // Init variables
        mContext = this;
		mActivity = this;
        mOnDismissListener = this;
		
		// The database and node tree are taken from the list page's static fields. Without a top
		// node nothing can be shown, so the page closes immediately.
		mDatabase = _ItemListPage.sDatabase;
        mTopNode = _ItemListPage.sTopNode;
        if (mTopNode == null) {
			finish();
			return;
        }			
				
		// Get settings
		final Intent intent = getIntent();
		// Both the theme and the mapping arrive as names plus saved strings, which the element
		// classes parse.
		mThemeName = intent.getStringExtra("themeName");
		mTheme = new ThemeElem(mThemeName);
		mTheme.analyseSavedString(intent.getStringExtra("theme"));
		mMappingName = intent.getStringExtra("mappingName");
		mMapping = new MappingElem(mMappingName);
		mMapping.analyseSavedString(intent.getStringExtra("mapping"));
		mIsCustomMapping = intent.getBooleanExtra("isCustomMapping", false);
		mChangeTheme = intent.getBooleanExtra("changeTheme", true);
		final String nodeString = intent.getStringExtra("nodeFullName");
		// The node's full name is a slash-separated path. Splitting with -1 keeps empty segments,
		// so the lookup sees the path exactly as sent.
		String[] nodeList = nodeString.split("/", -1);
		final CardNode secondNode = mTopNode.getNode(nodeList);
		// A new CardNode is built from the found node's database, top node, parent and name. The
		// edited theme and mapping are then set on this object rather than on the node found in
		// the tree.
		mNode = new CardNode(secondNode.mDatabase, secondNode.mTopNode, secondNode.getParent(), secondNode.getName(), false, false);
		mNode.copyConfigFrom(secondNode);
		mNode.setThemeName(mThemeName);
		mNode.setCustomTheme(mTheme);
		mNode.setMappingName(mMappingName);
		mNode.setCustomMapping(mMapping);
		Tools.isLargeScreenWidth(mActivity);
		mTopNode.mWidthDivider = 1;
		mTopNode.setIsPortrait(Tools.sIsPortrait);

		// Starting with "</style>" closes the theme's style block before a second one opens, so
		// these underline rules follow the theme's rules.
		StringBuilder linkStyleBuilder = new StringBuilder(
				"</style>\n" +
						"<style>\n" +
						(".h1f" + " {text-decoration:underline;}\n") +
						(".h2f" + " {text-decoration:underline;}\n") +
						(".qf" + " {text-decoration:underline;}\n"));
		// The question mark is only a link when editing a theme, so its underline is added only
		// then.
		if (mChangeTheme)
			linkStyleBuilder.append(".qmark {text-decoration:underline;}\n");
		linkStyleBuilder.append(
						(".af" + " {text-decoration:underline;}\n") +
						(".f1b" + " {text-decoration:underline;}\n") +
						(".f2b" + " {text-decoration:underline;}\n") +
						(".f3b" + " {text-decoration:underline;}\n") +
						(".f4b" + " {text-decoration:underline;}\n"));
		mLinkStyle = linkStyleBuilder.toString();

		
        // init views
    	mPage = (LinearLayout) findViewById(R.id.page);
    	// The title bar and command group are inflated from ViewStubs, so their child views have
    	// to be looked up inside the inflated groups rather than on the page.
    	mTitlebar = (ViewGroup)((ViewStub) findViewById(R.id.titlebar_stub)).inflate();
    	mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
    	mTitleView.setVisibility(View.GONE);
		mNodeButton = (Button) mTitlebar.findViewById(R.id.node_button);
		mMoreMenuButton = (ImageButton) mTitlebar.findViewById(R.id.more_menu_button);
		mMoreMenuButton.setVisibility(View.VISIBLE);
		mDetailsView = (TextView) findViewById(R.id.details_view);
		mComGroup = (LinearLayout) ((ViewStub) findViewById(R.id.com_text_stub)).inflate();
		mDirButton = (Button) mComGroup.findViewById(R.id.dir_button);
		// Direction and view mode apply to mappings only, so theme editing hides both buttons.
		if (mChangeTheme)
			mDirButton.setVisibility(View.GONE);
		ViewGroup tempGroup;
		tempGroup = (ViewGroup)((ViewStub) mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();
		mUndoButton = (ImageButton) tempGroup.findViewById(R.id.undo_button);
		mViewButton = (Button) mComGroup.findViewById(R.id.view_button);
		if (mChangeTheme)
			mViewButton.setVisibility(View.GONE);
		mShowFrontSide = true;

		// Set up animation
		mVerticalSqueezeIn = AnimationUtils.loadAnimation(this, R.anim.vertical_contract_in);
		mVerticalSqueezeOut = AnimationUtils.loadAnimation(this, R.anim.vertical_contract_out);
		mHorizontalSqueezeIn = AnimationUtils.loadAnimation(this, R.anim.horizontal_squeeze_in);
		mHorizontalSqueezeOut= AnimationUtils.loadAnimation(this, R.anim.horizontal_squeeze_out);
		mFadeBack = AnimationUtils.loadAnimation(this, R.anim.fade_back);
		mShiftInFromLeft = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_left);
		mShiftOutToLeft = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
		mShiftInFromRight = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_right);
		mShiftOutToRight = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_right);		
		mShiftInFromBottom = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_bottom);
		mShiftOutToTop = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_top);		
		mShiftInFromTop = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_top);
		mShiftOutToBottom = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_bottom);		
		
		// Every animation reports back to this activity, whose onAnimationEnd starts the second
		// half of each pair.
		mVerticalSqueezeIn.setAnimationListener(this);
		mVerticalSqueezeOut.setAnimationListener(this);
		mHorizontalSqueezeIn.setAnimationListener(this);
		mHorizontalSqueezeOut.setAnimationListener(this);
		mFadeBack.setAnimationListener(this);
		mShiftInFromLeft.setAnimationListener(this);
		mShiftOutToLeft.setAnimationListener(this);
		mShiftInFromRight.setAnimationListener(this);
		mShiftOutToRight.setAnimationListener(this);
		mShiftInFromBottom.setAnimationListener(this);
		mShiftOutToTop.setAnimationListener(this);
		mShiftInFromTop.setAnimationListener(this);
		mShiftOutToBottom.setAnimationListener(this);

		mVerticalSqueezeIn.setDuration(SQUEEZE_DURATION);
		mVerticalSqueezeOut.setDuration(SQUEEZE_DURATION);
		// The horizontal squeeze used for flipping runs two thirds as long as the vertical one:
		// 300 * 2 / 3 = 200 ms.
		mHorizontalSqueezeIn.setDuration(SQUEEZE_DURATION*2/3);
		mHorizontalSqueezeOut.setDuration(SQUEEZE_DURATION*2/3);
		mFadeBack.setDuration(FADE_DURATION);
		mShiftInFromLeft.setDuration(SHIFT_DURATION);
		mShiftOutToLeft.setDuration(SHIFT_DURATION);
		mShiftInFromRight.setDuration(SHIFT_DURATION);
		mShiftOutToRight.setDuration(SHIFT_DURATION);
		mShiftInFromBottom.setDuration(SHIFT_DURATION);
		mShiftOutToTop.setDuration(SHIFT_DURATION);
		mShiftInFromTop.setDuration(SHIFT_DURATION);
		mShiftOutToBottom.setDuration(SHIFT_DURATION);
		
		// Incoming shifts decelerate and outgoing shifts accelerate, so a shift-out followed by a
		// shift-in reads as one continuous motion.
		AccelerateInterpolator accInterpolator = new AccelerateInterpolator(1.0f);
		DecelerateInterpolator decInterpolator = new DecelerateInterpolator(1.0f);
		AccelerateDecelerateInterpolator accDecInterpolator = new AccelerateDecelerateInterpolator();
		mVerticalSqueezeIn.setInterpolator(accDecInterpolator);
		mVerticalSqueezeOut.setInterpolator(accDecInterpolator);
		mHorizontalSqueezeIn.setInterpolator(accDecInterpolator);
		mHorizontalSqueezeOut.setInterpolator(accDecInterpolator);
		mShiftInFromLeft.setInterpolator(decInterpolator);
		mShiftOutToLeft.setInterpolator(accInterpolator);
		mShiftInFromRight.setInterpolator(decInterpolator);
		mShiftOutToRight.setInterpolator(accInterpolator);
		mShiftInFromBottom.setInterpolator(decInterpolator);
		mShiftOutToTop.setInterpolator(accInterpolator);
		mShiftInFromTop.setInterpolator(decInterpolator);
		mShiftOutToBottom.setInterpolator(accInterpolator);

		// setup card view
		mCardView = (WebView) findViewById(R.id.card_view);
		// JavaScript must be on because the preview's links call window.demo.clickOn... functions.
		mStartup = 0;
		mCardView.setOnTouchListener(this);
		mCardView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mCardView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws = mCardView.getSettings();
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(false);
		mCardView.setWebChromeClient(new MyWebChromeClient());
        // The name "demo" must match the "window.demo.clickOn" prefix that getThemeText writes
        // into each link.
        mCardView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
		// File access lets the preview load resources relative to the node's data folder, which
		// showCard uses as the base URL.
		mCardView.getSettings().setAllowFileAccess(true);

		// Copy mapping and theme for cancel dialog
		mOldThemeName = mThemeName;
		// Clones are taken so that later edits to mTheme and mMapping leave the baseline used by
		// undo and the save prompt unchanged.
		mOldTheme = mTheme.clone();
		mOldMappingName = mMappingName;
		mOldMapping = mMapping.clone();
		
		// Auto-detect markup
		if (!mChangeTheme) {
			// Mappings containing a closing tag such as "</b>" start in HTML view, which shows the
			// tags next to their rendered result.
			mViewMode = mMapping.getPartsInOne().contains("</") ? VM_HTML : VM_LAYOUT;
		}
		
        // restore state
        if (savedInstanceState != null) {
        	// On recreation the saved theme and mapping replace those from the intent and are set
        	// on the working node again. The baseline is restored too, so unsaved changes still
        	// count as changes.
        	mViewMode = savedInstanceState.getInt("viewMode");
        	mStartup = savedInstanceState.getInt("startup");
        	mShowFrontSide = savedInstanceState.getBoolean("showFrontSide");
    		mThemeName = savedInstanceState.getString("themeName");
    		mTheme = new ThemeElem(mThemeName);
    		mTheme.analyseSavedString(savedInstanceState.getString("theme"));
    		mNode.setCustomTheme(mTheme);
    		mMappingName = savedInstanceState.getString("mappingName");
    		mMapping = new MappingElem(mMappingName);
    		mMapping.analyseSavedString(savedInstanceState.getString("mapping"));
    		mNode.setCustomMapping(mMapping);
    		mOldThemeName = savedInstanceState.getString("oldThemeName");
    		mOldTheme = new ThemeElem(mOldThemeName);
    		mOldTheme.analyseSavedString(savedInstanceState.getString("oldTheme"));
    		mOldMappingName = savedInstanceState.getString("oldMappingName");
    		mOldMapping = new MappingElem(mOldMappingName);
    		mOldMapping.analyseSavedString(savedInstanceState.getString("oldMapping"));
        }

        // replace fields
        replaceGenericFieldNames();
        
        // setup card
        mCard = new Card("cardForDisplay");

		// Options Menu
		MORE_TEXTS = getResources().getTextArray(R.array.more_items_mapping);
		// The displayed texts are enriched copies. comMoreMenu matches the chosen text against the
		// raw resource strings by suffix for this reason.
		for (int q = 0; q < MORE_TEXTS.length; q++) {
			MORE_TEXTS[q] = Tools.enrichText(mContext, MORE_TEXTS[q], false);
		}

		File[] fonts = new File("/system/fonts").listFiles();
        
        // Update button texts
		setDirButton();
		// The view mode value indexes the mapping_view_mode_entries array directly.
		mViewButton.setText(getResources().getStringArray(R.array.mapping_view_mode_entries)[mViewMode]);
        // Turning help off also triggers a first showCard from inside this call.
        setEnableContextHelp(false, false);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    
    @Override
    protected void onResume() {
    	// The undo button is shown only while the edited element differs from its baseline.
    	// showCard then redraws the preview and the title bar.
    	super.onResume();
    	
    	// Update
    	if (mChangeTheme)
        	showUndoButton(themeHasChanged());
    	else
        	showUndoButton(mappingHasChanged());
    	showCard(null);		// also updates buttons
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// The current and baseline theme and mapping are all stored as save strings, so a
    	// recreated page keeps both the edits and the point to undo to.
    	outState.putInt("viewMode", mViewMode);
    	outState.putBoolean("showFrontSide", mShowFrontSide);
    	outState.putString("themeName", mThemeName);
    	outState.putString("theme", mTheme.generateSaveString(true));
    	outState.putString("mappingName", mMappingName);
    	outState.putString("mapping", mMapping.generateSaveString(true));
    	outState.putString("oldThemeName", mOldThemeName);
    	outState.putString("oldTheme", mOldTheme.generateSaveString(true));
    	outState.putString("oldMappingName", mOldMappingName);
    	outState.putString("oldMapping", mOldMapping.generateSaveString(true));
    	super.onSaveInstanceState(outState);
    }
    

    @Override
    public void onPause() {
        super.onPause();
        // Writes the node tree back to the database each time the page is paused.
        mTopNode.saveToNodeDatabase("Mapping.onPause");
    }


    @Override
    public void onBackPressed() {
		// In help mode the back key shows help instead of leaving.
		if (mEnableContextHelp) {
			Alerts.showContextHelp(this, this, R.string.tm_back_button_help);
		}
    	else {
    		// Default result is "cancelled"
            final Intent intent = getIntent();
            // RESULT_CANCELED is set first, so any way out other than a confirmed save reports
            // cancel.
            setResult(RESULT_CANCELED, intent);

            // Check if Extras field is included (just default) - only for mappings
            if (!mChangeTheme && !mMapping.fields[9].contains("[Extras]")){
                if (!mMapping.fields[9].isEmpty()) {
                    Alerts.oneButton(mContext, R.string.err_ae_has_to_contain_extras);
                    showCard(null);
                    return;
                }
                mMapping.fields[9] = "[Extras]";
            }

    		// Save if changes have been made
    		if (   (mChangeTheme && themeHasChanged())
    			|| (!mChangeTheme && mappingHasChanged())) {
        		// A three-button dialog whose dismissal reaches onDismiss case 141: positive saves
        		// and finishes, neutral discards and finishes, any other answer stays on the page.
        		mComCode = 141;		// back button
    			Alerts.threeButtons(mContext, mOnDismissListener, 
    							    R.string.question_save_changes, R.string.ok_button, R.string.discard_button, R.string.cancel_button);
    		}
    		else
    			finish();
    	}
    }
    
    
    @Override
    public void onClick (View view) {
		// While help mode is on, a tap on any view except the more-menu button shows that view's
		// help instead of acting.
		if (mEnableContextHelp &&
				view.getId() != R.id.more_menu_button) {	// if help is enabled
			showContextHelp(view);
    		return;
    	}

		switch (view.getId()) {
	    	case R.id.cancel_button:
	       		finish();
	    		break;
	
			case R.id.dir_button:
				// onDismiss(null) is called directly with stage 0. A null dialog makes onDismiss
				// treat the call as a positive answer.
				mComCode = 211;		// direction
				mComStage = STAGE_0;
		        onDismiss(null);
				break;

			case R.id.flip_button:
				// Only the first half of the flip is started here. When it ends, onAnimationEnd
				// calls showCard with the second half, which renders the other side.
				mShowFrontSide = ! mShowFrontSide;
	        	mCardView.startAnimation(mHorizontalSqueezeIn);
				break;

			case R.id.help_button:
				setEnableContextHelp(true, true);
				// Undo is shown in help mode even without changes so that it can be tapped for its
				// help.
				mUndoButton.setVisibility(View.VISIBLE);
				break;

			case R.id.more_menu_button:
				mComCode = 274;		// top menu
				mComStage = STAGE_0;
		        onDismiss(null);
				break;
				
			case R.id.node_button:
				Alerts.shortToast(mContext, mNode.getFullName(), Gravity.TOP);
				break;
				
			case R.id.title_image:
				onBackPressed();
				break;
				
			case R.id.undo_button:
				// Revert theme parts back to originals
		   		mTheme.setPartsInOne(mOldTheme.getPartsInOne());
		   		mNode.setCustomTheme(mTheme);
		   		
		   		// Revert template back to originals
		   		mMapping.setPartsInOne(mOldMapping.getPartsInOne());
		   		mNode.setCustomMapping(mMapping);
		   		replaceGenericFieldNames();
		   		
		   		// Update
		        showUndoButton(false);
		        showCard(null);
		        break;

			case R.id.view_button:
				// Steps through 0, 1, 2 and back to 0. For a mapping without "</", HTML mode is
				// skipped: from layout (0) it goes to 1, then to 2 (card). The skip only happens
				// from 1, so the value never goes above 2.
				mViewMode = (++mViewMode) % 3;
				if (mViewMode == VM_HTML && !mMapping.getPartsInOne().contains("</"))
					++mViewMode;
				
				showCard(null);
				mViewButton.setText(getResources().getStringArray(R.array.mapping_view_mode_entries)[mViewMode]);
				break;

			default: break;
		}
    }
    
    
    @Override
    public boolean onLongClick (View view) {
    	
    	// A long press on help turns on help mode without warnings and then shows the page's
    	// general help. Every other long-pressed view reports that it is not finished.
    	switch (view.getId()) {
			case R.id.help_button:
				setEnableContextHelp(true, false);
				if (mChangeTheme)
    				Alerts.showContextHelp(mContext, mOnDismissListener, R.string.theme_edit_page_help);
    			else
    				Alerts.showContextHelp(mContext, mOnDismissListener, R.string.mapping_edit_page_help);
				break;

    		default:
	  			Alerts.oneButton(this, R.string.info_under_construction);
	  			break;
    	}
    	
    	// Returning false means the click listener may also fire after the long press.
    	return false;
    }
    
    
    /**
     * Maps each view id to its help text, choosing the theme or mapping wording where the two
     * differ. Tapping help again in help mode turns help mode off instead.
     */
    private void showContextHelp(View view) {
		switch (view.getId()) {
			case R.id.cancel_button:
				Alerts.showContextHelp(this, this, mChangeTheme ? R.string.theme_cancel_button_help : R.string.mapping_cancel_button_help);
				break;

			case R.id.card_view:
				Alerts.showContextHelp(this, this, mChangeTheme ? R.string.theme_web_view_help : R.string.mapping_web_view_help);
				break;

			case R.id.dir_button:
				Alerts.showContextHelp(this, this, R.string.tm_dir_button_help);
				break;

			case R.id.flip_button:
				Alerts.showContextHelp(this, this, R.string.flip_button_help);
				break;

			case R.id.help_button:
				setEnableContextHelp(false, true);
				showUndoButton(mChangeTheme ? themeHasChanged() : mappingHasChanged());
				break;

			case R.id.node_button:
				Alerts.showContextHelp(this, this, R.string.tm_edit_node_button_help);
				break;
				
			case R.id.title_image:
				Alerts.showContextHelp(this, this, R.string.memorion_button_help);
				break;
				
			case R.id.title_view:
				break;
				
			case R.id.undo_button:
				Alerts.showContextHelp(this, this, mChangeTheme ? R.string.theme_revert_button_help : R.string.mapping_revert_button_help);
				break;

			case R.id.view_button:
				Alerts.showContextHelp(this, this, R.string.tm_view_button_help);
				break;

	    	default:
	    		Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
	    		break;
		}
	
		// Code 134 makes the help dialog's dismissal go to onDismiss's no-action case, which
		// handles its links and its leave-help button.
		mComCode = 134;		// no action
		gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
    }
    
    
    private void setEnableContextHelp(boolean enable, boolean showWarnings) {
    	// Resets mComCode so that a dialog dismissal after toggling help does not replay an
    	// earlier command.
    	mComCode = 134;		// no action
    	mEnableContextHelp = enable;
       	Alerts.sShowMore = false;
       	
    	// In help mode the title bar drawable is removed, which marks the mode visually.
    	mTitlebar.setBackgroundResource(enable ? 0 : R.drawable.ic_titlebar); 
       	Alerts.setEnableContextHelp(enable, showWarnings, this, (ViewGroup) findViewById(R.id.page), 
       							    (ImageButton) mTitlebar.findViewById(R.id.help_button),
       							    Color.BLACK);
       							    
    	if (!enable)
    		showCard(null);		// update
     }


    private void comMoreMenu() {
    	// The help state is read before any dialog is shown, so stage 1 acts on the state at the
    	// time the menu opened.
    	boolean showHelp = mEnableContextHelp;
		
		switch (mComStage) {
			case STAGE_0: {
				// Set up dialog
				ArrayList<CharSequence> menuItemsList = new ArrayList<CharSequence>();
				
				// Special items
				if (mChangeTheme) {
					// The only item added is the theme-in-HTML entry, in theme mode. In mapping
					// mode the list stays empty and stage 0 shows a toast instead.
					menuItemsList.add(MORE_TEXTS[MT_THEME_IN_HTML]);
				}

				// Convert ArrayList to String[]
				int sSize = menuItemsList.size();
				// The selection dialog needs an array, so the list is copied into one of the same
				// size.
				CharSequence[] menuItemCs = new CharSequence[sSize];
				for (int i = 0; i < menuItemsList.size(); ++i)
					menuItemCs[i] = menuItemsList.get(i);
					
				// Show dialog
				if (sSize > 0) {
					// Advancing the stage before showing the dialog makes its dismissal (comCode
					// 274) land in stage 1.
					mComStage = STAGE_1;
	        		if (Settings.sColorDlgs) 
	        			Alerts.prepareDialogPosition(mTitlebar, 2, mEnableContextHelp, R.style.pull_down_animation); 
	        		else
	        			Alerts.sAnimationId = R.style.more_menu_animation;
					Alerts.selectionDialog(mContext,
										   mOnDismissListener,
										   mEnableContextHelp ? getString(R.string.title_show_context_help_of) : "",
										   menuItemCs,
										   false);
					Tools.rotateView(mMoreMenuButton, true, false);
				}
				else
					Alerts.shortToast(mContext, "No menu items available.", Gravity.CENTER);
				break;
			}
			
			case STAGE_1: {
				// Follow-up action
				Tools.rotateView(mMoreMenuButton, false, false);
				// The chosen text is compared with every raw menu string. A string matches when it
				// ends with the trimmed choice, because the displayed texts were enriched from
				// these strings.
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					String[] menuItems = getResources().getStringArray(R.array.more_items_mapping);
					for (int i = 0; i < menuItems.length; ++i) {
						try {
							if (menuItems[i].endsWith(Alerts.sTextResult.trim())) {
								if (!showHelp) {
									// Without help, the first matching index acts and the method
									// returns. With help, matching continues and only import (3)
									// and export (4) have help texts.
									switch (i) {
										// Import sets code 149 at stage 0. The selector reports
										// via AR_IMPORT in onActivityResult, which builds the full
										// path and re-enters onDismiss. Themes and mappings pass
										// different file type codes, 16 and 22.
										case 3: {
											mComCode = 149;		// import
											mComStage = STAGE_0;
											if (mChangeTheme)
												Alerts.fileSelector(this,
																	R.string.title_select_theme_to_import,
																	Settings.mSdPath,
																	"",
																	16,
																	false, false,
																	AR_IMPORT);
											else
												Alerts.fileSelector(this,
																	R.string.title_select_mapping_to_import,
																	Settings.mSdPath,
																	"",
																	22,
																	false, false,
																	AR_IMPORT);
											break;
										}
											
										// Export also starts at stage 0 but suggests the current
										// name as the file name. Its result returns through
										// AR_EXPORT in the same way.
										case 4: {
											mComCode = 150;		// export
											mComStage = STAGE_0;
											if (mChangeTheme)
												Alerts.fileSelector(this,
																	R.string.title_export_theme_as,
																	Settings.mSdPath,
																	mThemeName,
																	16,
																	true, true,
																	AR_EXPORT);
											else
												Alerts.fileSelector(this,
																	R.string.title_export_mapping_as,
																	Settings.mSdPath,
																	mMappingName,
																	22,
																	true, true,
																	AR_EXPORT);
											break;
										}
											
										// Whole-theme editing sends every theme part joined with a
										// section comment. The AR_EDIT_WHOLE_THEME result in
										// onActivityResult stores the edited text back as the
										// theme's parts.
										case 5: {
											Intent cloneIntent = new Intent(this, PEditThemePage.class);
											cloneIntent.putExtra("themeName", mThemeName);
											cloneIntent.putExtra("editText", Tools.concatStrings(mTheme.getParts(), "<!-- section -->\n"));
											startActivityForResultEx(cloneIntent, AR_EDIT_WHOLE_THEME, 0);
											break;
										}
											
										// The mapping's template text is sent to the same editor
										// under the same request code. On return that code's
										// handler writes the result into the theme, not the
										// mapping.
										case 7: {
											Intent cloneIntent = new Intent(this, PEditThemePage.class);
											cloneIntent.putExtra("mappingName", mMappingName);
											cloneIntent.putExtra("editText", mMapping.orgValuesToString());
											startActivityForResultEx(cloneIntent, AR_EDIT_WHOLE_THEME, 0);
											break;
										}
											
										default: {
											Alerts.shortToast(mContext, R.string.not_supported_yet);
											break;
										}
									}
									return;
								}
								else {
									switch (i) {
										case 3:
											Alerts.showContextHelp(this, this, R.string.tm_import_button_help);
											break;
										case 4:
											Alerts.showContextHelp(this, this, R.string.tm_export_button_help);
											break;
									}
								}
							}
						}
						catch (Exception e) {
							// A failure on one menu string is reported and the loop goes on to the
							// next string.
							Tools.handleException(mContext, mHandler, e, "item: " + menuItems[i], false);
						}
					}
				}
				break;
			}
			
			default: break;
		}
	}

    
	@Override
	public boolean onTouch(View view, MotionEvent event) {
    	// Tools.onTouch turns the event into a fling code. Per the cases below, 0 is a tap, 5 a
    	// long fling right and 6 a long fling left.
    	int flingCode = Tools.onTouch(mContext, view, event);
    	
		if (mEnableContextHelp) {
			// In help mode, taps on views other than the preview show help. Returning false for
			// the preview lets its page links run, and those links show help themselves.
			if (flingCode == 0 && view.getId() != R.id.card_view) {		// tap
				showContextHelp(view);
				return true;
			}
			return false;
		}

    	if (view == mCardView) {
    		switch (flingCode) {
    			case 5:		// long fling to the right
    				if (mViewMode == VM_CARD && !mChangeTheme) {
	    				// Moving past row 9 or before row 0 only shows a toast, keeping mCardPos
	    				// inside the MAX_CARD_POS rows that showCard queries.
	    				if (mCardPos < 9) {
	    					++mCardPos;
	    					showCard(null);
	    				}
	    				else
	    					Alerts.shortToast(mContext, "End of preview cards");
    				}
    				break;

    			case 6:		// long fling to the left
    				if (mViewMode == VM_CARD && !mChangeTheme) {
	    				if (mCardPos > 0) {
	    					--mCardPos;
	    					showCard(null);
	    				}
	    				else
	    					Alerts.shortToast(mContext, "End of preview cards");
    				}
    				break;
    		}
    	}
    	
    	// False is returned so the WebView still receives the touch and can scroll and follow
    	// links.
    	return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapping_page_omenu, menu);
        // The delete item is removed unless the user is in expert mode.
        if (Settings.notExpertMode)
			menu.removeItem(R.id.delete_omenu);
    	return super.onCreateOptionsMenu(menu);
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mEnableContextHelp) {
			// In help mode a menu choice only shows help for it.
			showContextHelp(item);
			return true;
		}
		
		int id = item.getItemId();
		switch (id) {
			// Code 40 makes onDismiss rewrite and reload the default themes or mappings on OK. The
			// question lists the names that will be reset.
			case R.id.defaults_omenu: {
				mComCode = 40;		// default values
				if (mChangeTheme)		
					Alerts.twoButtons(mContext, mOnDismissListener,
									  getString(R.string.question_set_to_their_default, Tools.concatStrings(Constants.DEFAULT_THEME_ASSETS, "\n")),
									  R.string.ok_button, R.string.cancel_button);
				else
					Alerts.twoButtons(mContext, mOnDismissListener,
									  getString(R.string.question_set_to_their_default, Tools.concatStrings(Constants.DEFAULT_MAPPING_NAMES, "\n")),
									  R.string.ok_button, R.string.cancel_button);
				return true;
			}
				
			case R.id.delete_omenu:
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	private void showContextHelp(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete_omenu:
				if (mChangeTheme)
					Alerts.showContextHelp(this, this, R.string.delete_theme_menu_help);
				else
					Alerts.showContextHelp(this, this, R.string.delete_mapping_menu_help);
				break;

			default:
				Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
				break;
		}
	}
    	

    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getItemId();
        return super.onContextItemSelected(item);
	}
 

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Central dispatcher for every dialog and page result. A null dialog means the code called
		// this directly, so the answer is forced to positive to take the action path.
		if (dialogInterface == null)
			Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;

		switch (mComCode) {
			case 40:		// default values
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					if (mChangeTheme) {
						mDatabase.mThemeList.writeDefaultThemesIntoDatabase();
						mDatabase.mThemeList.readFromDatabase();
					}
					else {
						mDatabase.mMappingList.writeDefaultMappingsIntoDatabase();
						mDatabase.mMappingList.readFromDatabase();
					}
					// After defaults are reloaded, the display copy is rebuilt and the undo button
					// hidden.
					replaceGenericFieldNames();
			        showUndoButton(false);
			        showCard(null);		// also updates buttons
				}
				break;
					
			case 274:		// top menu
				comMoreMenu();
				break;
			
			case 134:		// no action
				// Help dialogs: a link reopens the last help entry in its expanded form, and the
				// negative button leaves help mode.
				Alerts.sShowMore = false;
				switch (Alerts.sButtonResult) {
					case Alerts.LINK_CLICKED:
						Alerts.sShowMore = true;
						Alerts.showContextHelp(this, this, Alerts.sLastContextHelpId);
						break;
						
					// The negative button leaves help mode.
					case DialogInterface.BUTTON_NEGATIVE:
						setEnableContextHelp(false, false);
						showUndoButton(mChangeTheme ? themeHasChanged() : mappingHasChanged());
						break;
				}
				break;
				
			case 211:		// direction
				switch (mComStage) {
					case 0:
						// Stage 0 opens the direction chooser only for mappings whose name is not
						// among the built-in names, preselecting the current direction. Built-in
						// mappings get a message instead.
						if (Tools.findInStrings(Constants.DEFAULT_MAPPING_NAMES, mMapping.name) < 0) {
							mComStage = STAGE_1;
							String[] dirChoices = {"Undefined", "1\u00BB2", "2\u00BB1", "3\u00BB1", "Manual...", "Automatic..."};
							Alerts.selectSingleItemDialog(mContext, 
														  mOnDismissListener, 
														  R.string.title_sel_dir, 
														  dirChoices, 
														  Tools.findInStrings(dirChoices, mMapping.direction));
						}
						else
							Alerts.oneButton(mContext, "You cannot change the direction of built-in mappings.\n\nMake a copy first.");
						break;
						
					case 1:
						// A negative sIntResult means nothing was chosen. "Automatic..." derives
						// the direction from the mapping parts, "Manual..." is not available, and
						// any other entry is stored as the direction text.
						if (Alerts.sIntResult >= 0) {
							if (Alerts.sTextResult.equals("Automatic..."))
								mMapping.setDirection(mMapping.genDirFromParts());
							else if (Alerts.sTextResult.equals("Manual..."))
								Alerts.shortToast(mContext, R.string.not_supported_yet);
							else
								mMapping.setDirection(Alerts.sTextResult);
							setDirButton();
						}
						break;
				}
				break;
			
			// Each link code passes its mapping field index, or -1 and -2 for the base style and
			// question-mark links, which only appear when editing a theme. In theme mode
			// comSelection runs its STAGE_CHANGE_THEME step instead of using the index.
			case 147:		// base style link
				comSelection(-1);
				break;

			case 148:		// question mark link
				comSelection(-2);
				break;

			case 65:		// header 1 link
				comSelection(0);
				break;

			case 66:		// header 2 link
				comSelection(1);
				break;

			case 67:		// question link
				comSelection(2);
				break;

			case 75:		// question extra link
				comSelection(8);
				break;

			case 76:		// answer extra link
				comSelection(9);
				break;

			case 69:		// answer link
				comSelection(3);
				break;

			case 71:		// footer 1 link
				comSelection(4);
				break;

			case 72:		// footer 2 link
				comSelection(5);
				break;

			case 73:		// footer 3 link
				comSelection(6);
				break;

			case 74:		// footer 4 link
				comSelection(7);
				break;

			case 141:		// back button
	    		// Return value if OK
	            final Intent intent = getIntent();

				// Before the save string is generated, the element names are set back to the
				// page's current names, which import may have changed.
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					Settings.changeLastEditTime(mTopNode, "NNNx Edit " + (mChangeTheme ? "theme" : "mapping"));
					setResult(RESULT_OK, intent);
			   		mTheme.name = mThemeName;
			        mMapping.name = mMappingName;
					intent.putExtra(mChangeTheme ? "theme" : "mapping", mChangeTheme ? mTheme.generateSaveString(true) : mMapping.generateSaveString(true));
					finish();
				}
				else if (Alerts.isNeutral())
					finish();
				break;
					
			case 149:		// import
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					// A negative answer at any stage skips both import steps, so declining to
					// overwrite imports nothing.
					switch (mComStage) {
						case 0:
							// Get file name
							mFullFilename = Alerts.sTextResult;
							
							// Get simple name
							String name = FileIo.extractName(mFullFilename);
							// The stage moves to 1 first. If an item with the same name exists,
							// the overwrite question's OK comes back here at stage 1. Otherwise
							// the case falls through and imports at once.
							mComStage = STAGE_1;
							if (mChangeTheme) {
								if (mDatabase.mThemeList.getItem(name) != null) {
									Alerts.twoButtons(mContext, mOnDismissListener, 
												      getString(R.string.question_overwrite_existing_theme) + name,
												      R.string.ok_button, R.string.cancel_button);
									break;
								}
							}
							else {
								if (mDatabase.mMappingList.getItem(name) != null) {
									Alerts.twoButtons(mContext, mOnDismissListener,
												      getString(R.string.question_overwrite_existing_mapping) + name,
												      R.string.ok_button, R.string.cancel_button);
									break;
								}
							}
							
							// If there is no existing item with same name, fall through (no break) to next stage - must be last stage
							
						case 1:
							// Replace item
		    				if (mChangeTheme) {
		    					// The import result becomes the page's current element only if it
		    					// succeeded. On failure a toast is shown and the current element
		    					// is kept.
		    					ThemeElem editedTheme = (ThemeElem) mDatabase.mThemeList.importFromFile(mFullFilename);
		    					if (editedTheme != null) {
			    			   		mTheme = editedTheme;
			    			        mThemeName = editedTheme.name;
		    					}
		    					else
		        					Alerts.shortToast(mContext, "Something went wrong during import.");    						
		    				}
		    				else {
		    					MappingElem editedMapping = (MappingElem) mDatabase.mMappingList.importFromFile(mFullFilename);
		    					if (editedMapping != null) {
		    						mMapping = editedMapping;
		    						mMappingName = editedMapping.name;
		    					}
		    					else
		        					Alerts.shortToast(mContext, "Something went wrong during import.");    						
		    				}
		    				break;
					}
				}
				break;
				
			case 150:		// export
				if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
					switch (mComStage) {
						case 0:
							// Get file name
							mFullFilename = Alerts.sTextResult;
							// The file type's extension is added when missing before the existence
							// check, so "x" and "x" plus extension count as the same file.
							mFullFilename = FileIo.addExtensionIfMissingName(mFullFilename, mChangeTheme ? 16 : 22);
							
							// Get simple name
							String name = FileIo.extractName(mFullFilename);
							File file = new File(mFullFilename);
							// Only an existing file triggers the overwrite question. A new file
							// falls through to stage 1 and is written straight away.
							if (file.exists()) {
								mComStage = STAGE_1;
								if (mChangeTheme) {
									Alerts.twoButtons(mContext, mOnDismissListener,
												   	  getString(R.string.question_overwrite_existing_theme_file) + name,
												   	  R.string.ok_button, R.string.cancel_button);
									break;
								}
								else {
									Alerts.twoButtons(mContext, mOnDismissListener,
								   					  getString(R.string.question_overwrite_existing_mapping_file) + name,
								   				  R.string.ok_button, R.string.cancel_button);
									break;
								}
							}
							
							// If there is no existing file with same name, fall through (no break) to next stage - must be last stage
							
						case 1:
							// Replace item
		    				if (mChangeTheme)
		    					mDatabase.mThemeList.exportIntoFile(mThemeName, mFullFilename);
		    				else
		    					mDatabase.mMappingList.exportIntoFile(mMappingName, mFullFilename);
		    				break;
					}
				}
				break;
				
			default:
				Alerts.oneButton(this, "Unknown CommandCode", "To bad...");
		}
	}


	private void setDirButton() {
		StringBuilder dirBuilder = new StringBuilder(mMapping.direction);
		// Add separators and non breaking spaces
		if (!mMapping.direction.equals("Undefined"))
			for (int i = dirBuilder.length() - 2; i >= 0; --i)
				if (dirBuilder.charAt(i) != '\u00BB' && dirBuilder.charAt(i + 1) != '\u00BB')
					dirBuilder.insert(i + 1, ',');
				else
					dirBuilder.insert(i + 1, '\u00A0');
		mDirButton.setText(Html.fromHtml("Direction:<br/><small>" + dirBuilder.toString() + "</small>"));
	}
	
	
    private void showUndoButton(boolean visible) {
    	mUndoButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    

    private boolean mappingHasChanged() {
		// Two mappings count as equal when their save strings match, so any field, name or
		// direction difference shows as a change.
		return !mMapping.generateSaveString(true).equals(mOldMapping.generateSaveString(true));
    }
    

    private boolean themeHasChanged() {
		return !mTheme.generateSaveString(true).equals(mOldTheme.generateSaveString(true));
    }
    

    private void setMappingGeneric(int index, String text) {
    	// An empty entry is shown as the place-holder text so the field stays visible and
    	// clickable in the preview.
    	if (text.equals(""))
    		text = getString(R.string.empty_place_holder);
    	mMappingGenericReplaced[index] = text;
    	// The mapping itself stores the text without the place holder and without surrounding
    	// spaces, while the display copy keeps the place holder.
    	String textTemp = text.replace(getString(R.string.empty_place_holder), "").trim();	// get rid of leading and trailing spaces as well as place holder
    	mMapping.setField(index, textTemp);
    	mNode.setCustomMapping(mMapping);
    	
    	// Update
    	showCard(null);		// also updates buttons
	}
	

    private void replaceGenericFieldNames() {
    	// The display copy is padded with empty strings up to NUM_MAPPING_PLACEHOLDERS, so
    	// getThemeText can index every placeholder even when the mapping has fewer fields.
    	mMappingGenericReplaced = mMapping.fields.clone();
		while (mMappingGenericReplaced.length < Constants.NUM_MAPPING_PLACEHOLDERS)
			mMappingGenericReplaced = Tools.appendStrings(mMappingGenericReplaced, "");
    		
    	for (int q = 0; q < Constants.NUM_MAPPING_PLACEHOLDERS; ++q) {
        	if (mMappingGenericReplaced[q].equals("")) {
        		mMappingGenericReplaced[q] = getString(R.string.empty_place_holder);
        	}
        }
    }
    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		switch (requestCode) {
    		// AR_NONE and AR_EDIT_WHOLE_THEME apply the return transitions saved by
    		// startActivityForResultEx.
    		case AR_NONE:
    	    	overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
    			break;
    			
    		case AR_EDIT_MAPPING:
    		case AR_EDIT_THEME:
    	    	// Editor results put the edited text into Alerts.sTextResult and re-enter
    	    	// onDismiss, where mComCode and mComStage still describe the pending edit.
    	    	if (resultCode == RESULT_OK) {
    	    		// Return results to code waiting for dialog
    	    		Alerts.sTextResult = intent.getStringExtra("editText");
                    onDismiss(null);
    	    	}
    	    	break;
    			
    		case AR_EDIT_WHOLE_THEME:
    	    	overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
    	    	if (resultCode == RESULT_OK) {
    	    		// The whole edited text becomes the theme's parts. The undo button then
    	    		// reflects whether the theme now differs from its baseline.
    	    		mTheme.setPartsInOne(intent.getStringExtra("editText"));
        	   		mNode.setCustomTheme(mTheme);
			   		showUndoButton(themeHasChanged());
		            showCard(null);		// also updates buttons
    	    	}
    	    	break;
    			
        	case AR_IMPORT:
        	case AR_EXPORT:
	    		if (resultCode == RESULT_OK) {
					// The file selector returns a folder and a name, which are joined with "/"
					// into the path that the import and export stages read.
					Alerts.sTextResult = intent.getStringExtra("currPath") + "/" + intent.getStringExtra("currName");
					onDismiss(null);
	    		}
	    		break;

			case 207:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
        }
    }
	
	
	private void comSelection(int index) {
		// Only a positive answer acts. Stage 0 opens the field editor, stage 1 stores its result,
		// and STAGE_CHANGE_THEME stores an edited CSS rule.
		if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
			switch (mComStage) {
				case STAGE_0:
		    		// The stage is advanced before the editor opens, so its result re-enters this
		    		// method at STAGE_1 via onActivityResult and onDismiss.
		    		mComStage = STAGE_1;
		    		
		    		// ----------------------- prepare dialog -------------------------------
					String[] headings = mNode.getHeadingsWithBraces();
					String[] fields = mNode.getFieldNames();
					final int MAX_GENERIC_FIELDS = 8;
					// 37 insert choices: 8 generic fields, 8 heading tokens, 8 field name markers,
					// 4 structure tokens, 8 per-field blocks and the tags block. The last write is
					// at index 36, which fills the array exactly.
					String[] choiceList = new String[37];
					int listIndex = 0;

					// Generic Fields
					for (int q = 0; q < MAX_GENERIC_FIELDS; ++q) {
						choiceList[listIndex] = mGenericFieldNamesWithBraces[q];
						++listIndex;
					}
					
					// Headings
					choiceList[listIndex] = "[Tags]";
					++listIndex;
					choiceList[listIndex] = "[Stack]";
					++listIndex;
					choiceList[listIndex] = "[ParentStack]";
					++listIndex;
					choiceList[listIndex] = "[Level_1]";
					++listIndex;
					choiceList[listIndex] = "[Level_2]";
					++listIndex;
					choiceList[listIndex] = "[Level_3]";
					++listIndex;
					choiceList[listIndex] = "[Path]";
					++listIndex;
					choiceList[listIndex] = "[Hint]";
					++listIndex;
					for (int q = 0; q < MAX_GENERIC_FIELDS; ++q) {
						choiceList[listIndex] = Constants.FIELD_NAME_MARKERS[q];
						++listIndex;
					}
					
					// Fields
					choiceList[listIndex] = "<br>";
					++listIndex;
					choiceList[listIndex] = "[#isFrontSide]°°[/isFrontSide]";
					++listIndex;
					choiceList[listIndex] = "[#isBackSide]°°[/isBackSide]";
					++listIndex;
					choiceList[listIndex] = "[else]";
					++listIndex;
					choiceList[listIndex] = "[#Field1]°°[/Field1]";
					++listIndex;
					choiceList[listIndex] = "[#Field2]°°[/Field2]";
					++listIndex;
					choiceList[listIndex] = "[#Field3]°°[/Field3]";
					++listIndex;
					choiceList[listIndex] = "[#Field4]°°[/Field4]";
					++listIndex;
					choiceList[listIndex] = "[#Field5]°°[/Field5]";
					++listIndex;
					choiceList[listIndex] = "[#Field6]°°[/Field6]";
					++listIndex;
					choiceList[listIndex] = "[#Field7]°°[/Field7]";
					++listIndex;
					choiceList[listIndex] = "[#Field8]°°[/Field8]";
					++listIndex;
					choiceList[listIndex] = "[#Tags]°°[/Tags]";
		    		// --------------------------------------------------------------------
		    		
					Alerts.editAndSelectPage(mActivity, 1, true, 
										     R.string.title_edit_mapping, getString(R.string.hint_edit_mapping),
										     mMappingGenericReplaced[index].replace(getString(R.string.empty_place_holder), ""),
										     InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
										     choiceList, 
										     0,0,
										     false, true, true);
					break;
					
				case STAGE_1:
					// The edited text goes into the mapping field at the link's index, and the
					// preview is redrawn.
					setMappingGeneric(index, Alerts.sTextResult);
					showUndoButton(mappingHasChanged());
					break;
					
				case STAGE_CHANGE_THEME:
					// Each line of the edited text becomes one declaration. For example,
					// "color:red\nfont-size:12px" becomes "color:red;\n\tfont-size:12px". The old
					// body, from the selector up to the ";\n\t}" terminator or a bare "}", whichever
					// comes first, is replaced and the terminator itself is kept. String.replace
					// changes every occurrence of that
					// exact text.
					String cssReplacement = Alerts.sTextResult.replace("\n", ";\n\t");
					// Uses the selector stored by selectLink, whose start and end search mirror
					// this one, so the edited body replaces the same text that was shown for
					// editing.
					String css = mTheme.getCss();
					int cssStart = css.indexOf(mStyleToChange);
					if (cssStart >= 0) {
						int cssEnd = css.indexOf(";\n\t}", cssStart);
						int cssEnd2 = css.indexOf("}", cssStart + mStyleToChange.length());
						if ((cssEnd2 >= 0 && cssEnd2 < cssEnd) || (cssEnd < 0))
							cssEnd = cssEnd2;
						if (cssEnd > 0) {
							String cssToReplace = css.substring(cssStart, cssEnd);
							css = css.replace(cssToReplace, mStyleToChange + cssReplacement);
							mTheme.setCss(css);
							mNode.setCustomTheme(mTheme);
							showUndoButton(themeHasChanged());
							mNode.generateTemplateFromThemeAndMapping();
							// onResume is called again to refresh the undo button and redraw the
							// preview with the new CSS.
							onResume();		// to show changes
							return;
						}
					}
					Alerts.oneButton(mContext, "Error: Malformed theme file");
					break;
			}
		}
	}


	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	
	/**
	 * When the first half of a pair ends, showCard renders the current state and starts the second
	 * half. The flip uses horizontal squeezes and the shifts are paired by direction. Second
	 * halves and the fade are not listed here, so they end the chain.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Start the second part of the animation with the updated card
		if (animation.equals(mVerticalSqueezeIn))
			showCard(mVerticalSqueezeOut);		
		else if (animation.equals(mHorizontalSqueezeIn))
			showCard(mHorizontalSqueezeOut);		
		else if (animation.equals(mShiftOutToLeft))
			showCard(mShiftInFromRight);
		else if (animation.equals(mShiftOutToRight))
			showCard(mShiftInFromLeft);
		else if (animation.equals(mShiftOutToTop))
			showCard(mShiftInFromBottom);
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
	}


	private void showCard(Animation animation) {
        // The settings font size is scaled by the node's percentage with integer division: 20 at
        // 150 percent gives 20 * 150 / 100 = 30.
        int cardFontSize = Settings.sCardViewFontSize * mNode.getThemeScaling() / 100;
        String html = "";
        Card officialCard = new Card("");
        officialCard.fields[0] = getString(R.string.err_no_cards_for_preview);
        
        // Card mode previews a real card row, while the other modes render the theme template with
        // placeholders through getThemeText.
        if (mViewMode == VM_CARD) {
            // Get data from node
            officialCard.fields = mNode.getHeadingsWithBraces();
            String[] nodeList = mNode.getFullNameElements();
	    	// Read one card
        	if (!mChangeTheme) {
                String selection = mNode.getSqlFullNameExact();
                // Reads up to MAX_CARD_POS card ids of this node. If mCardPos is past the last
                // row, no card is read and only the headings set above are shown.
                Cursor cursor = mDatabase.getReadableDatabase().query("FlashCards", new String[] {"_id"}, 
		        										selection, 
		        										null, 
		        										null, 
		        										null, 
		        										null, 
		        										String.valueOf(MAX_CARD_POS));
            	if (cursor.moveToPosition(mCardPos))
            		officialCard.readCard(mDatabase, cursor.getInt(0));
            	cursor.close();
        	}
    		html = officialCard.getFormattedText(mContext, mHandler, mNode, mShowFrontSide, false, cardFontSize, mCardView);
        }
        else
        	html = getThemeText(mNode, mShowFrontSide, cardFontSize, Settings.isExpertMode);
		
		// setButtons runs before the page loads. The node button's text it sets is replaced at the
		// end of this method, and only its typeface stays.
		setButtons();
        
		// The node's data folder is the base URL, so relative image and file links in the card
		// HTML resolve there.
		String baseurl = "file://" + mNode.getDataFolderFull() + "/";
		mCardView.loadDataWithBaseURL(baseurl , html, "text/html", "UTF-8", null);
		Card.setBackground(mPage, mNode, mCardView, 0, false);
		
		// Start animation part 2
		if (animation != null)
			mCardView.startAnimation(animation);
		else
			mCardView.startAnimation(mFadeBack);
		
        // Update Title Bar
    	String titleText = getString(R.string.page_title_tm, mCard.getFormattedCaption(mShowFrontSide)) + " Placeholders";
    	// The node button shows whether a theme or a mapping is being edited, and marks a custom
    	// mapping as local.
    	String dnsText = 	mChangeTheme ? "Theme: " + mThemeName :
							"Mapping: " + (mIsCustomMapping ? "[Local: " + mMappingName + "]" : mMappingName);

    	mDetailsView.setText(titleText);
		mNodeButton.setText(dnsText);
	}


	/**
	 * Builds a full HTML page from the theme's front or back part, with each mapping placeholder
	 * turned into visible text and, when embedLinks is set, into a link that calls the matching
	 * clickOn method of the JavaScript interface.
	 */
	private String getThemeText(CardNode node, boolean front, final int baseFontSize, final boolean embedLinks) {
		String styleLine = "<style>\n";
		String htmlText = "";
		if (node.getTemplateFront().equals(""))
			node.generateTemplateFromThemeAndMapping();
		String[] parts = mTheme.getParts();
		// Landscape parts follow the portrait parts if present
		int partIndex = 4;
		// Parts 2 and 3 are the portrait front and back. Parts 4 and 5 are the landscape ones and
		// are used only in landscape and only when the theme has at least 6 parts.
		if (CardNode.sIsPortrait || parts.length < 6)
			partIndex -= 2;

		final String htmlRawText = front ? parts[partIndex] : parts[partIndex + 1];
		htmlText = htmlRawText;
		
		// Part 1 is the style text. Its {{FONT_SIZE}} token gets the scaled font size computed in
		// showCard.
		styleLine += parts[1].replace("{{FONT_SIZE}}", String.valueOf(baseFontSize));
    	
		String opA;
		String lb;
		// A link opens as "<a onClick=\"window.demo.clickOn", and each caller appends the bare
		// name plus "()\">". For example the bare name Q gives a link that calls clickOnQ.
		if (embedLinks) {
			styleLine += mLinkStyle;
			opA = "<a onClick=\"window.demo.clickOn";
			lb = "</a>";
		}
		else {
			opA = "";
			lb = "";
		}
		styleLine += "</style>\n";

		// Expert theme editing shows each placeholder as its rich marker, and every "?" in the
		// part text becomes a link to the question-mark style.
		if (mChangeTheme && Settings.isExpertMode) {
			for (int q = 0; q < Constants.NUM_MAPPING_PLACEHOLDERS; ++q) {
				String idClose = embedLinks ? Constants.MAPPING_PLACEHOLDERS_BARE[q] + "()\">" : "";
				String replacement = opA	+ idClose + Constants.MAPPING_PLACEHOLDERS_RICH[q] + lb;
				htmlText = htmlText.replace(Constants.MAPPING_PLACEHOLDERS[q], replacement);
			}
			htmlText = htmlText.replace("?", opA + (embedLinks ? "QMARK()\">" : "") + "?" + lb);
		}
		else {
			// Otherwise each placeholder shows the mapping's field text from the display copy,
			// preceded by the placeholder's bare name in small green text.
			String headerDotDot = "";
			for (int q = 0; q < Constants.NUM_MAPPING_PLACEHOLDERS; ++q) {
				String idClose = embedLinks ? Constants.MAPPING_PLACEHOLDERS_BARE[q] + "()\">" : "";
				String fieldText = mMappingGenericReplaced[q];
				if (mViewMode != VM_CARD)
					headerDotDot = "<span style=\"font-size:16px;color:green\">(" + Constants.MAPPING_PLACEHOLDERS_BARE[q] + ") </span>";
				if (mViewMode == VM_HTML) {
					// Show the tags as text next to their rendered result
					String brText = fieldText.replaceAll("<\\/?br ?\\/?>\\n?", "[br]");
					StringBuffer endBuffer = new StringBuffer();
					// Each closing tag is placed behind an escaped copy of itself, and each
					// opening tag is followed by an escaped copy. "<b>x</b>" becomes
					// "<b>&lt;b&gt;x&lt;/b&gt;</b>", so the visible tag names appear inside the
					// formatting they produce.
					Matcher endMatcher = mTagEndPattern.matcher(brText);
					while (endMatcher.find()) {
						String tag = endMatcher.group(1);
						if (endMatcher.group(2).equals(">"))
							tag = tag + ">";
						endMatcher.appendReplacement(endBuffer, Matcher.quoteReplacement(tag.replace("<", "&lt;").replace(">", "&gt;") + tag));
					}
					endMatcher.appendTail(endBuffer);
					Matcher startMatcher = mTagStartPattern.matcher(endBuffer.toString());
					StringBuffer startBuffer = new StringBuffer();
					while (startMatcher.find()) {
						String tag = startMatcher.group(1);
						if (startMatcher.group(2).equals(">"))
							tag = tag + ">";
						startMatcher.appendReplacement(startBuffer, Matcher.quoteReplacement(tag + tag.replace("<", "&lt;").replace(">", "&gt;")));
					}
					startMatcher.appendTail(startBuffer);
					// If the result has no visible text once parsed as HTML, the raw source is
					// shown escaped in red with a warning, so a field that renders to nothing
					// still shows up.
					if (Html.fromHtml(startBuffer.toString()).toString().length() == 0)
						fieldText = "<span style=\"font-size:15px;color:red\">"
								+ brText.replace("<", "&lt;").replace(">", "&gt;").replace("[br]", "&lt;br&gt;<br/>")
								+ "<br/><br/>!! Renders to nothing!!</span>";
					else
						fieldText = startBuffer.toString().replace("[br]", "&lt;br&gt;<br/>");
				}
				// Placeholders are replaced in the order of the placeholder constants, and every
				// occurrence of each one in the part is replaced.
				htmlText = htmlText.replace(Constants.MAPPING_PLACEHOLDERS[q], headerDotDot + opA + idClose + 
															fieldText + lb);
			}
		}
		
		// Embed in html template
		htmlText = "<!DOCTYPE html>\n" +
				"<html dir=\"auto\">\n" +
				"<head>\n" +
				styleLine +
			"\n</head>\n" +
				"<body>\n" +
				(embedLinks && mChangeTheme ? "<div class=\"ex\">\n<p class='b' style=\"text-decoration:underline; padding-top:5px;\">" + opA + "BASE()\"> - Base Style -" + lb + "</p>\n</div>" : "") +
				htmlText +
				"</body>\n" +
				"</html>\n";
		
		return htmlText;
	}
	
	
	/**
	 * In theme mode the typeface marks whether the theme name is inherited (italic) or set on this
	 * node (bold).
	 */
	private void setButtons() {
		if (mChangeTheme) {
			mNodeButton.setText(mNode.getThemeName());
	    	mNodeButton.setTypeface(mNode.isThemeNameInherited() ? Typeface.defaultFromStyle(Typeface.ITALIC) : Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else {
			mNodeButton.setText(mNode.getMappingName());
	    	mNodeButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); 
		}
	}
	

    /**
     * JavaScript alerts are confirmed at once without showing a dialog, and returning true tells
     * the WebView the alert was handled.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }
    
    
    /**
     * Methods called from the preview's links. Each one posts to mHandler so that selectLink and
     * its dialogs run on the UI thread, not the WebView's JavaScript thread.
     */
    final class DemoJavaScriptInterface {

        /**
         * The method names must match "clickOn" plus the bare placeholder names used in
         * getThemeText, plus BASE and QMARK, or the links call nothing.
         */
        @JavascriptInterface
        public void clickOnBASE() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
					selectLink(147, "b", "Base", R.string.edit_mapping_link_help, R.string.theme_default_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnH1() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
					selectLink(65, mShowFrontSide ? "h1f" : "h1b", "Header 1", R.string.edit_mapping_link_help, R.string.theme_header_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnH2() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(66, mShowFrontSide ? "h2f" : "h2b", "Header 2", R.string.edit_mapping_link_help, R.string.theme_header_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnQ() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(67, mShowFrontSide ? "qf" : "qb", "Question", R.string.edit_mapping_link_help, R.string.theme_question_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnQMARK() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(148, "qmark", "Question Mark", 0, R.string.theme_question_mark_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnA() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(69, mShowFrontSide ? "af" : "ab", "Answer", R.string.edit_mapping_link_help, R.string.theme_answer_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnF1() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(71, "f1b", "Footer 1", R.string.edit_mapping_link_help, R.string.theme_footer_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnF2() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(72, "f2b", "Footer 2", R.string.edit_mapping_link_help, R.string.theme_footer_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnF3() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(73, "f3b", "Footer 3", R.string.edit_mapping_link_help, R.string.theme_footer_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnF4() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(74, "f4b", "Footer 4", R.string.edit_mapping_link_help, R.string.theme_footer_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnQE() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(75, "qe", "Question Extra", R.string.edit_mapping_link_help, R.string.theme_question_extra_link_help);
        		}
        	});
        }

        @JavascriptInterface
        public void clickOnAE() {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			selectLink(76, "ae", "Answer Extra", R.string.edit_mapping_link_help, R.string.theme_question_extra_link_help);
        		}
        	});
        }

        /**
         * In help mode a link only shows help. Otherwise it records the link's command code and
         * either opens the CSS editor for the style class or, for mappings, opens the field editor
         * through onDismiss.
         */
        private void selectLink(int cc, String ce, String caption, int mappingHelpResId, int themeHelpResId) {
        	if (mEnableContextHelp) {
    			Alerts.showContextHelp(mContext, mOnDismissListener, 
    								   mChangeTheme ? themeHelpResId: mappingHelpResId);
        		return;
        	}
        		
		   	mComCode = cc;
		   	if (mChangeTheme) {
		   		mComStage = STAGE_CHANGE_THEME;
		   		
		   		// Extract relevant style section
		   		mStyleToChange = "." + ce + " {\n\t";
		   		// The selector is built in the form ".qf {\n\t". Rules laid out in any other
		   		// format are not found by this search.
		   		String css = mTheme.getCss();
		   		
		   		// If not existing, add missing style
		   		int cssStart = css.indexOf(mStyleToChange);
		   		// A missing rule is inserted before "</style>" as an empty rule, and "</style>" is
		   		// added first when absent. The theme is updated and a toast reports the repair.
		   		if (cssStart < 0) {
		   			int styleEndPos = css.indexOf("</style>");
		   			if (styleEndPos < 0) {
		   				css += "</style>\n";
		   				styleEndPos = css.indexOf("</style>");
		   			}
		   			css = css.substring(0, styleEndPos) + "\n" + mStyleToChange + ";\n\t}\n</style>\n";	
		   			cssStart = css.indexOf(mStyleToChange);
		   			Alerts.longToast(mContext, "Error: Malformed theme file\nStyle missing: " + ce + "\nFixed.", Gravity.TOP);
		   			mTheme.setCss(css);
		   		}
		   		if (cssStart >= 0) {
		   			// The body ends at ";\n\t}" or at the first "}" after the selector, whichever
		   			// comes first, so the search stays inside this rule.
		   			int cssEnd = css.indexOf(";\n\t}", cssStart + mStyleToChange.length());
		   			// Alternative end delimiter
		   			int cssEnd2 = css.indexOf("}", cssStart + mStyleToChange.length());
		   			if ((cssEnd2 >= 0 && cssEnd2 < cssEnd) || (cssEnd < 0))			// if we found another style's closing bracket
		   				cssEnd = cssEnd2;
		   			if (cssEnd > 0) {
			   			// For editing, the body is turned into one declaration per line:
			   			// "color:red;\n\tfont-size:12px" becomes "color:red\nfont-size:12px".
			   			// comSelection reverses this when the edit returns.
			   			String cssSubstring = css.substring(cssStart + mStyleToChange.length(), cssEnd).replace(";\n\t", "\n");
			   			// A brace inside the extracted body means the search crossed into another
			   			// rule, so editing is refused.
			   			if ((cssSubstring.indexOf('{') < 0) && (cssSubstring.indexOf('}') < 0)) {
			    			// Base and question-mark styles have no side, so " Front" or " Back"
			    			// is added to the editor title only for the other captions.
			    			String style = caption + (!caption.startsWith("B") && !caption.equals("Question Mark") ? 
			    						new StringBuilder(mShowFrontSide ? " Front" : " Back").toString() : "");
							Alerts.editAndSelectPage(mActivity, 2, true,
												getString(R.string.title_edit_style, style),
												getString(R.string.no_syntax_checking), 
												cssSubstring,
												null, null,
												InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, false,
												Constants.STYLES, 0,0, 
												false, true, true,
												false, 0, 0);
			   			}
			   			else
			   				Alerts.oneButton(mContext, "Error: Malformed theme file\nStyle missing: " + ce);
		   			}
		   			else
		   				Alerts.oneButton(mContext, "Error: Malformed theme file\nStyle missing: " + ce);
		   		}
		   		else
		   			Alerts.oneButton(mContext, "Error: Malformed theme file\nStyle missing: " + ce);
	    	}
	    	else {
	    		// For mappings, stage 0 plus a direct onDismiss call leads, through the command
	    		// code, to comSelection stage 0 with this link's field index.
	    		mComStage = STAGE_0;
				onDismiss(null);
	    	}
        }
    } // end DemoJavaScriptInterface
    

	/**
	 * Tools.getTransitions fills its static transition fields. The return pair is kept for
	 * onActivityResult, and the outgoing pair is applied right after the start.
	 */
	private void startActivityForResultEx(Intent newIntent, int orgActivity, int trans) {
		Tools.getTransitions(trans);
	   	mNextTransitionExit = Tools.sNextExit;
	   	mNextTransitionEnter = Tools.sNextEnter;
		startActivityForResult(newIntent, orgActivity);
		overridePendingTransition(Tools.sThisEnter, Tools.sThisExit);
	}
}
