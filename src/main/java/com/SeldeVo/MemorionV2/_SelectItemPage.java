/*
 * Abstract base activity for pages that let the user walk a slash-separated category path, pick
 * categories or items from a list, preview them and confirm or cancel. onCreate inflates the
 * layout, reads the intent extras and restores any saved tab, path and selection, then
 * setActiveTabButton and showCurrPath ask the subclass hooks for the current category and elements
 * and rebuild the adapter on one of two ListViews in a ViewSwitcher. Clicks flow into
 * setSelection, which keeps mSelectedPos ascending, sets each element's isSelected flag, rebuilds
 * the adapter and updates the title bar through changeSelectionMode. Previews are built either
 * inline on the UI handler or in a DownloadTask, and both paths then post a PreviewRunable. The
 * static fields mCurrTag, mBaseCat and mPreviewShown are shared by all instances, and mHiddenPath
 * must be set before showCurrPath runs, since that method splits it.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

/**
 * The activity is its own listener for list clicks, long clicks, touches, button clicks and dialog
 * dismiss or cancel, so every handler below dispatches on the view id or on the current state.
 */
public abstract class _SelectItemPage extends MemoActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, View.OnTouchListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
	/**
	 * The returned tag is stored in mCurrTag while this page is open, and DownloadTask compares
	 * its captured copy against it before it shows a preview.
	 */
	public abstract String getTAG();
	/**
	 * Shared by all pages. onCreate sets it, and cancel or back clears it to "", so isTagValid
	 * fails for tasks begun on a page that is no longer current.
	 */
	protected static String mCurrTag = "";

	protected abstract int getDefaultTab();
	/**
	 * The array order sets both the tab buttons shown and the order onBackPressed steps back
	 * through, from the current tab to the entry before it.
	 */
	protected abstract int[] getVisibleTabIdxs();
	protected abstract boolean canUploadHere();
	protected abstract String getDefaultPath();
	/**
	 * Called by showCurrPath after getCurrCat; a thrown exception leaves mElems null, which shows
	 * the empty text.
	 */
	protected abstract ArrayList<ListElem> getCurrElems();
	protected abstract void loadCategories();
	/**
	 * May throw; showCurrPath catches that, nulls mBaseCat, reloads the categories and falls back
	 * to the default tab.
	 */
	protected abstract ListCat getCurrCat();
	protected abstract boolean hasSearchMore();

	/**
	 * Passed to every SelectItemAdapter built here; false unless a subclass overrides it.
	 */
	protected boolean hasImagesInList() {
		return false;
	}

	protected abstract boolean hasFilesLabel();
	protected abstract boolean hasPath();
	
	protected abstract boolean showFlipQAButton();
	protected abstract boolean showFlipImageButton();
	protected abstract boolean showAddCatButton();
	protected abstract boolean showAddUserButton();
	protected abstract boolean showAddRatingButton();
	protected abstract boolean showSortOrderButton();
	protected abstract boolean showDeleteButton();
	/**
	 * Checked after each item click and in showButtons to restyle the OK button; only the
	 * background changes, the button stays clickable.
	 */
	protected abstract boolean isOkEnabled();

	/**
	 * When false, showCurrPath skips the path buttons, the category lookup and the adapter
	 * rebuild, and only updates the footer and scroll state.
	 */
	protected abstract boolean checkAvailabilty();
	
	protected abstract boolean hasTabs();
	
	/**
	 * Shared root category. A null value makes showCurrPath call loadCategories again, and
	 * finishEx and cleanStatic reset it so the next page loads fresh.
	 */
	public static ListCat mBaseCat = null;
	protected static final String BASE = "Base";
	protected static final String MEMORION = "Memorion";
	protected static final String SEARCH = "Search";
	protected static final String BROWSE = "Browse";
	protected static final String SUBSCRIPTIONS = "Subscriptions";
	public static String MULTI_SELECT_SEPA = "|";
	/**
	 * Used only when mPreviewElem is null: DownloadTask then generates each item's preview in turn
	 * and closes the page with RESULT_OK.
	 */
	protected ListCat mToDownloadCat;

	public static ListCat mDownloadedCats = null;

	public static ListItem mPreviewItem = null;
	public static boolean mPreviewShown = false;

	/**
	 * These indexes address mTabButtons, which onCreate fills in the same order from the eight tab
	 * views.
	 */
	protected final int TAB_MEMORION_IDX = 0;
	protected final int TAB_DOWNLOAD_IDX = 1;
	protected final int TAB_EXPLORER_IDX = 2;
	protected final int TAB_BROWSE_IDX = 3;
	protected final int TAB_SUBSCRIPTIONS_IDX = 4;
	protected final int TAB_SEARCH_IDX = 5;
	protected final int TAB_DRIVE_IDX = 6;
	protected final int TAB_EMAIL_IDX = 7;

	/**
	 * Stored in mComCode before the HTML preview dialog opens, so a dismiss handler can tell which
	 * dialog closed.
	 */
	final int COM_CHANGE_PREVIEW = 1100;

	protected final String SEARCH_PATH = "Base/Search";
	protected final String SUBSCRIPTIONS_PATH = "Base/Subscriptions";

	protected final int AR_EDIT_TEXT = -2;
	protected final int AR_CONTACT_AUTHOR = 333;

	final int SD_NONE = 0;
	final int SD_LEFT = 1;
	final int SD_RIGHT = 2;

	protected Activity mActivity;
	protected CardTopNode mTopNode;

	/**
	 * Slash-separated path with no leading slash, e.g. "Base/Search/Spanish"; showCurrPath splits
	 * it into mPathElem.
	 */
	protected String mCurrPath;
	/**
	 * Leading part of the path that gets no button. With "Base" here and mCurrPath
	 * "Base/Search/Spanish", nHiddenPathElem is 1 and the buttons show "Search" and "Spanish".
	 */
	protected String mHiddenPath;

	protected ViewGroup mTitlebar;
	private ViewGroup mTitlebarSelect;
	private ImageButton mDoneButton;
	private ImageButton mSelectAllButton;
	private TextView mSelectedView;
	protected TextView mTitleView;
	protected EditText mNameEdit;
	protected static Button mOkButton;
	/**
	 * Two list views alternate inside mListSwitcher so a path change can slide the new list in
	 * while the old one slides out; mCurrListViewIdx points at the visible one.
	 */
	protected ListView[] mListViews;
	protected int mCurrListViewIdx;
	protected TextView[] mConfigLabels;
	protected String[] mConfigs;
	protected View mDeleteButton;
	protected TextView mEmptyText;
	protected TextView mPreviewText;
	protected ImageView mPreviewImage;
	protected ScrollView mPreviewGroup;
	protected TextView mPreviewLabel;
	protected TextView mLanguageButton;
	protected ViewGroup mProgressGroup;
	protected ProgressBar mProgressView;
	protected ProgressBar mSearchProgress;
	protected TextView mProgressLabel;
	protected CheckBox mImagesCheck, mAudiosCheck, mVideosCheck;
	protected HorizontalScrollView mPathScroll;
	protected ViewGroup mPathGroup;
	protected WebView mPreviewWeb;
	protected LinearLayout mPreviewStub;
	protected View mFlipQAButton;
	protected View mFlipImageButton;
	protected ImageButton mTitleImage;
	protected String[] mHiddenPathElem;
	protected Button mNodeButton;
	protected ImageButton mSearchButton;
	protected EditText mSearchEdit;

	protected String[] mPathElem;
	/**
	 * Count of mHiddenPath elements; back and path-button navigation never shorten the path below
	 * this many elements.
	 */
	protected int nHiddenPathElem = 0;

	protected boolean mCanEdit;
	protected boolean mCanMultiSel = false;
	protected boolean mHasDriveEmail = false;

	protected ArrayList<ListElem> mElems;
	protected ListElem mPreviewElem = null;
	protected int mFirstVisiblePos = 0;
	protected int mLastTopFineShift = 0;
	/**
	 * List positions of the selected rows, kept in ascending order by setSelection; categories
	 * come before items, so item k of mCurrCat sits at cats.size() + k.
	 */
	protected ArrayList<Integer> mSelectedPos = new ArrayList<Integer>();
	/**
	 * Only saved and restored here, so it survives rotation for subclasses that read it.
	 */
	protected int mSelectedCatPos = -1;
	protected String mSelectedCatName = "";
	protected boolean mInSelectionMode = false; 

	protected int mActiveTabIdx = 0;
	protected ListView mListView;
	protected SelectItemAdapter mSelectItemAdapter;
	protected View mAddCatButton;
	protected View mAddUserButton;
	protected View mAddRatingButton;
	protected View mSortOrderButton;
	/**
	 * Set when back shortens the path; the next back at the top then shows a warning toast instead
	 * of leaving.
	 */
	private boolean mBackFlag = false;
	
	private boolean mFastScrollEnabled = false;
	protected boolean mKeyboardVisible = true;
	protected ListCat mCurrCat = null;
	protected ListItem mCurrItem = null;

	private Animation mAnimation = null;

	protected int mCurrentPage = 1;
	protected boolean mSearchCompleted = false;

	protected boolean mShowIconsOnLeft = false;

	protected int mFileType;

	protected DialogInterface.OnDismissListener mOnDismissListener;

	protected int mTitleId;
	protected int mComCode;
	protected int mComStage;

	protected int[] mPathButtonIds = {
		R.id.path0_button, R.id.path1_button, R.id.path2_button, R.id.path3_button, R.id.path4_button,
		R.id.path5_button, R.id.path6_button, R.id.path7_button, R.id.path8_button, R.id.path9_button,
	};
	/**
	 * Caps the visible path depth to the number of path buttons; showCurrPath hides deeper
	 * elements.
	 */
	protected final int MAX_PATH_ELEM = mPathButtonIds.length;
	protected Button[] mPathButtons = new Button[MAX_PATH_ELEM];
	protected LinearLayout mSearchGroup = null;
	protected LinearLayout mConfigGroup = null;
	protected LinearLayout mPageGroup;
	protected Button[] mTabButtons = null;
	protected ViewSwitcher mListSwitcher;
	protected TextView mFilesLabel;
	protected TextView mFooterView = null;
	protected Runnable mPreviewRunnable = null;

	/**
	 * Created while the activity is built on the main thread, so anything posted here runs on the
	 * UI thread; DownloadTask uses it to update its dialog from the background.
	 */
	final Handler mHandler = new Handler();
	
	public _SelectItemPage() {
		// Nothing.
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Logs the page tag at the start of creation.
		Tools.logProg("onCreate: _SelectItemPage + " + getTAG());
		super.onCreate(savedInstanceState);
		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_item_page);

		// The activity fills mContext, the dismiss listener and mActivity itself, so dialogs
		// opened with mOnDismissListener report back here.
		mContext = this;
		mOnDismissListener = this;
		mActivity = this;

		mCurrTag = getTAG();
		// The card tree comes from _ItemListPage's static field; without it the page cannot work,
		// so it closes at once and onStart skips its refresh because isFinishing is true.
		mTopNode = _ItemListPage.sTopNode;
		if (mTopNode == null) {
			finishEx();
			return;
		}
		
		Tools.isLargeScreenWidth(this);
		
		Tools.initColorScheme(mContext);
		
		Intent intent = getIntent();
		// The caller may pass a starting path; otherwise the subclass default is used.
		mCurrPath = intent.getStringExtra("defaultPath");
		if (mCurrPath == null) {
			mCurrPath = getDefaultPath();
		}
		// A leading slash is dropped so that split("/") in showCurrPath does not produce an empty
		// first element.
		if (mCurrPath.startsWith("/")) {
			mCurrPath = mCurrPath.substring(1);
		}

		// Categories must be loaded before the tab and path setup further down, which calls
		// getCurrCat.
		loadCategories();

		String defaultName = intent.getStringExtra("defaultName");
		// Colons are stripped from the suggested name before it is placed in the name field.
		if (defaultName != null) defaultName = defaultName.replace(":", "");
		mFileType = intent.getIntExtra("fileType", 0);
		mCanEdit = intent.getBooleanExtra("canEdit", false);
		mCanMultiSel = intent.getBooleanExtra("canMultiSel", false);
		int hintTextId = intent.getIntExtra("hintTextId", -1);
		mTitleId = intent.getIntExtra("titleId", 0);
		mPageGroup = (LinearLayout)findViewById(R.id.page);
		setPageColor(Tools.sPageColors[0]);

		mPageContent = (LinearLayout)mPageGroup.findViewById(R.id.page_content);

		// On wide screens without a preview area, the content is capped at the dialog width and
		// centred; e.g. with a 600 px cap, a 900 px screen (over 780) gets capped and a 700 px
		// screen does not.
		int maxPageWidth = (int)getResources().getDimension(R.dimen.dialog_max_width);
		if (Tools.sDm.widthPixels > maxPageWidth * 1.3 && !hasPreviewArea()) {
			LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(maxPageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			lpContent.weight = 1;
			lpContent.gravity = Gravity.CENTER_HORIZONTAL;
			mPageContent.setLayoutParams(lpContent);
			mPageContent.setBackgroundResource(R.drawable.ic_dkgray_line_left_right);
		}

		mTitlebar = (ViewGroup)((ViewStub)mPageGroup.findViewById(R.id.titlebar_stub)).inflate();
		mTitlebar.setBackgroundColor(Tools.sBarColorBg);
		
		mTitleImage = (ImageButton)mTitlebar.findViewById(R.id.title_image);
		
		mTitleView = (TextView)mTitlebar.findViewById(R.id.title_view);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22.0f : 18.0f);
		mNodeButton = (Button)mTitlebar.findViewById(R.id.node_button);
		mTitleView.setGravity(Gravity.CENTER);
		mProgressView = (ProgressBar)mTitlebar.findViewById(R.id.progress_bar);

		// Eight slots, one per TAB_ constant from 0 to 7; getVisibleTabIdxs decides which become
		// visible.
		mTabButtons = new Button[8];

		// A scrolling tab strip is used when mHasDriveEmail is set before onCreate, otherwise the
		// plain strip.
		View tabGroup = ((ViewStub)mPageContent.findViewById(
			mHasDriveEmail ? R.id.tab_group_scroll_stub : R.id.tab_group_stub)).inflate();

		mTabButtons[0] = (Button)tabGroup.findViewById(R.id.default_tab);
		mTabButtons[1] = (Button)tabGroup.findViewById(R.id.download_tab);
		mTabButtons[2] = (Button)tabGroup.findViewById(R.id.explorer_tab);
		mTabButtons[3] = (Button)tabGroup.findViewById(R.id.browse_tab);
		mTabButtons[4] = (Button)tabGroup.findViewById(R.id.subscriptions_tab);
		mTabButtons[5] = (Button)tabGroup.findViewById(R.id.database_tab);
		mTabButtons[6] = (Button)tabGroup.findViewById(R.id.drive_tab);
		mTabButtons[7] = (Button)tabGroup.findViewById(R.id.email_tab);

		// Path navigation buttons.
		ViewGroup pathGroup = (ViewGroup)((ViewStub)findViewById(R.id.path_scroll_stub)).inflate();
		mPathScroll = (HorizontalScrollView)pathGroup;
		mPathGroup = (ViewGroup)pathGroup.findViewById(R.id.path_group);

		mPathScroll.setBackgroundResource(Tools.sColorBarId[8]);

		// Each path button starts with the dark button background; showCurrPath later sets its
		// text and visibility.
		for (int idx = 0; idx < MAX_PATH_ELEM; idx++) {
			mPathButtons[idx] = (Button)mPathGroup.findViewById(mPathButtonIds[idx]);
			mPathButtons[idx].setBackgroundResource(Tools.sDarkButtonColorIds[2]);
		}

		// Views for the preview area.
		mPreviewGroup = (ScrollView)findViewById(R.id.preview_group);
		mPreviewLabel = (TextView)mPreviewGroup.findViewById(R.id.preview_label);
		mPreviewText = (TextView)mPreviewGroup.findViewById(R.id.preview_text);
		mPreviewImage = (ImageView)mPreviewGroup.findViewById(R.id.preview_image);
		// The preview group is only shown when there is room for inline previews; otherwise
		// previews open as dialogs.
		if (hasPreviewArea()) mPreviewGroup.setVisibility(View.VISIBLE);

		ViewGroup filesGroup = (ViewGroup)findViewById(R.id.files_group);
		mFilesLabel = (TextView)filesGroup.findViewById(R.id.files_label);
		
		// Text buttons on the left are used only in landscape when both the setting and the tool
		// flag allow them.
		mShowIconsOnLeft = Settings.sLandscapeTextButtons && Tools.sIsLandscape && Tools.sEnableTextButtons;
		
		ViewGroup functionsGroup = null;
		
		if (mShowIconsOnLeft) {
			functionsGroup = (ViewGroup)((ViewStub)findViewById(R.id.functions_group_text_stub)).inflate();
		} else {
			functionsGroup = (ViewGroup)((ViewStub)findViewById(R.id.functions_group_stub)).inflate();
 		} 
		
		// The function buttons are reordered first so that the lookups below find the final views.
		Tools.revertOrderIfNeeded(functionsGroup);
		mOkButton = (Button)functionsGroup.findViewById(R.id.ok_button);
		mAddCatButton = functionsGroup.findViewById(R.id.add_cat_button);
		mAddUserButton = functionsGroup.findViewById(R.id.add_user_button);
		mAddRatingButton = functionsGroup.findViewById(R.id.add_rating_button);
		mSortOrderButton = functionsGroup.findViewById(R.id.sort_button);
		mFlipQAButton = functionsGroup.findViewById(R.id.flip_qa_button);
		mFlipImageButton = functionsGroup.findViewById(R.id.flip_image_button);
		
		View cancelButton = functionsGroup.findViewById(R.id.cancel_button);
		cancelButton.setBackgroundResource(Tools.sButtonColorId);

		mDeleteButton = functionsGroup.findViewById(R.id.delete_button);

		mOkButton.setBackgroundResource(Tools.sButtonColorId);
		mAddCatButton.setBackgroundResource(Tools.sButtonColorId);
		mAddUserButton.setBackgroundResource(Tools.sButtonColorId);
		mAddRatingButton.setBackgroundResource(Tools.sButtonColorId);
		mSortOrderButton.setBackgroundResource(Tools.sButtonColorId);
		mFlipQAButton.setBackgroundResource(Tools.sButtonColorId);
		mFlipImageButton.setBackgroundResource(Tools.sButtonColorId);
		mDeleteButton.setBackgroundResource(Tools.sButtonColorId);

		mListSwitcher = (ViewSwitcher)findViewById(R.id.list_switcher);
		// Both lists get the same listeners and the same id list_view_1, so onTouch's switch and
		// the click handlers treat either one alike.
		mListViews = new ListView[2];
		mListViews[0] = (ListView)mListSwitcher.findViewById(R.id.list_view_1);
		mListViews[1] = (ListView)mListSwitcher.findViewById(R.id.list_view_2);

		for (ListView listView : mListViews) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setFastScrollEnabled(false);
			listView.setItemsCanFocus(true);
			listView.setOnTouchListener(this);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setId(R.id.list_view_1);
		}

		mCurrListViewIdx = 0;
		mListView = mListViews[mCurrListViewIdx];
		mEmptyText = (TextView)findViewById(R.id.empty_view);

		mNameEdit = (EditText)findViewById(R.id.name_edit);
		Tools.setEditTextBgFocussed(mNameEdit);
		// Without editing the name field is hidden. With editing it starts with the default name,
		// and the watcher keeps OK enabled only while the text is non-empty.
		if (!mCanEdit) {
			mNameEdit.setVisibility(View.GONE);
		} else {
			mNameEdit.setText(defaultName);
			mNameEdit.addTextChangedListener(new InputTextWatcher());
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		// Tipps
		mPreviewText.setText("\nTap on the folder names above to go up the folder hierarchy.");
		mPreviewText.setVisibility(View.VISIBLE);

		// After rotation the saved tab, path, hidden path and selection replace the defaults;
		// setActiveTabButton runs on both branches and rebuilds the list.
		mActiveTabIdx = getDefaultTab();
		if (savedInstanceState != null) {
			mActiveTabIdx = savedInstanceState.getInt("activeTabIdx");
			setActiveTabButton(mActiveTabIdx);
			mCurrPath = savedInstanceState.getString("currPath");
			mHiddenPath = savedInstanceState.getString("hiddenPath");

			mSelectedCatPos = savedInstanceState.getInt("selectedCatPos");
			// Restored positions are added in saved order, which onSaveInstanceState wrote from
			// the already ascending list.
			int[] selectedPos = savedInstanceState.getIntArray("selectedPos");
			for (int pos : selectedPos) {
				mSelectedPos.add(pos);
			}
			mInSelectionMode = savedInstanceState.getBoolean("inSelectionMode");
			
			showButtons();
			
		} else {
			setActiveTabButton(mActiveTabIdx);
		}
		
		// A restored selection needs the selection title bar shown again.
		if (mSelectedPos.size() > 0) changeSelectionMode();        

		// Both -1 and 0 mean that no hint was requested.
		if (hintTextId != -1 && hintTextId != 0) {
			TextView hintView = (TextView)findViewById(R.id.hint_view);
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(Alerts.translateWOFlag(this, hintTextId));
		}

		// Each page starts with no preview shown.
		mPreviewShown = false;
	} // onCreate

    @Override
    public void onStart()
    {
    	super.onStart();
    	if (!isFinishing()) {
    		// The list is rebuilt on every start so it reflects changes made while the page was
    		// hidden.
    		showCurrPath();
    	}
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    }

	/**
	 * Back first climbs the path, then warns once, then steps to the previous visible tab, and
	 * only leaves on the first tab. E.g. with mPathElem [Base, A, B] and one hidden element, it
	 * calls shortenCurrPath(1), leaving "Base/A".
	 */
	@Override
    public void onBackPressed() {
		if (mPathElem == null) {
			setResult(Activity.RESULT_CANCELED, getIntent());
			mCurrTag = "";
			super.onBackPressed();
		} else if (hasPath() && mPathElem.length > nHiddenPathElem) {
            mBackFlag = true;
            shortenCurrPath(mPathElem.length - nHiddenPathElem - 1);
		} else if (mBackFlag) {
		    Alerts.shortToast(mContext, "BACK again to quit this page");		    
		    mBackFlag = false;            
		} else {
		    // findInInts gives the active tab's index in the visible list; index 0 or not found
		    // ends the page as canceled.
		    int idx = Tools.findInInts(getVisibleTabIdxs(), mActiveTabIdx);
		    if (idx > 0) {
		        setActiveTabButton(getVisibleTabIdxs()[idx - 1]);
            } else {
    			setResult(Activity.RESULT_CANCELED, getIntent());
    			mCurrTag = "";
    			super.onBackPressed();
		    }
        }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putInt("activeTabIdx", mActiveTabIdx);
		outState.putString("currPath", mCurrPath);
		outState.putString("hiddenPath", mHiddenPath);
		outState.putInt("selectedCatPos", mSelectedCatPos);

		// Bundles need an int array, so the selection list is copied element by element.
		int[] selectedPos = new int[mSelectedPos.size()];
		for (int idx = 0; idx < mSelectedPos.size(); idx++) {
			selectedPos[idx] = mSelectedPos.get(idx);
		}
		outState.putIntArray("selectedPos", selectedPos);
		outState.putBoolean("inSelectionMode", mInSelectionMode);

		super.onSaveInstanceState(outState);
	}

	@Override
    public void onClick(View view) {
		Intent intent = getIntent();
		
		// Any click other than on the bubble itself hides the bubble, but only when its text
		// starts with the first 10 characters of the hint string resource.
		if (mBubbleTextSwitcher != null && mBubbleTextSwitcher.getVisibility() == View.VISIBLE &&  view.getId() !=  R.id.bubble_text) {
			if (((TextView)mBubbleTextSwitcher.getCurrentView()).getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
				mBubbleTextSwitcher.setVisibility(View.GONE);
			}
		}
		
		switch (view.getId()) {
			case R.id.cancel_button:
				setResult(Activity.RESULT_CANCELED, intent);
				mCurrTag = "";
				finishEx();
				break;

			case R.id.default_tab:
                setActiveTabButton(TAB_MEMORION_IDX);
                break;

            case R.id.download_tab:
                setActiveTabButton(TAB_DOWNLOAD_IDX);
                break;

            case R.id.explorer_tab:
                setActiveTabButton(TAB_EXPLORER_IDX);
                break;

            case R.id.subscriptions_tab:
                setActiveTabButton(TAB_SUBSCRIPTIONS_IDX);
                break;

            case R.id.browse_tab:
                setActiveTabButton(TAB_BROWSE_IDX);
                break;

            case R.id.database_tab:
                setActiveTabButton(TAB_SEARCH_IDX);
                break;

            case R.id.drive_tab:
                setActiveTabButton(TAB_DRIVE_IDX);
                break;

            case R.id.email_tab:
                setActiveTabButton(TAB_EMAIL_IDX);
                break;

            // The path label climbs one level, like back, while visible elements remain below the
            // hidden prefix.
            case R.id.path_label:
				if (mPathElem.length > nHiddenPathElem) {
                    shortenCurrPath(mPathElem.length - nHiddenPathElem - 1);
				} else {
	                Alerts.shortToast(mContext, "Cannot go further up.");
				}
				break;

			// Path button k keeps k + 1 visible elements, so path0 jumps to the first visible
			// folder.
			case R.id.path0_button:
	            shortenCurrPath(1);
	            break;

            case R.id.path1_button:
	            shortenCurrPath(2);
	            break;

        	case R.id.path2_button:
	            shortenCurrPath(3);
	            break;

        	case R.id.path3_button:
	            shortenCurrPath(4);
	            break;

        	case R.id.path4_button:
	            shortenCurrPath(5);
	            break;

        	case R.id.path5_button:
	            shortenCurrPath(6);
	            break;

        	case R.id.path6_button:
	            shortenCurrPath(7);
	            break;

        	case R.id.path7_button:
	            shortenCurrPath(8);
	            break;

        	case R.id.path8_button:
	            shortenCurrPath(9);
	            break;

        	case R.id.path9_button:
	            shortenCurrPath(10);
	            break;
	            
	        // Selects every item but no category, offsetting by the category count, then calls
	        // setSelection with -2. Since -2 is not in the list, the select branch runs, and a
	        // negative position makes it preview the first selected row.
	        case R.id.select_all_button:
	        	storeListViewPos();
	        	mSelectedPos.clear();
	        	for (int idx = 0; idx < mCurrCat.items.size(); idx++) {
	        		mSelectedPos.add(mCurrCat.cats.size() + idx);
	        	}
				setSelection(-2, true);
				recallListViewPos();
	        	break;
	        	
	        // Leaves selection mode; setSelection(-1, false) takes its clear-all branch because -1
	        // is never stored.
	        case R.id.done_button:
	        	storeListViewPos();
	        	mInSelectionMode = false;
				setSelection(-1, false);
				recallListViewPos();
				break;

	        case R.id.title_image:
	            finishEx();
	            break;
 		}
	}

	/**
	 * Saves the first visible row and its pixel offset, since setting a new adapter resets the
	 * scroll; recallListViewPos puts it back.
	 */
	protected void storeListViewPos() {
		mFirstVisiblePos = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(0);
		mLastTopFineShift = view != null ? view.getTop() : 0;
	}

	protected void recallListViewPos() {
		// The offset is reduced by half the fading edge plus the divider height before the row is
		// restored.
		mListView.setSelectionFromTop(mFirstVisiblePos, mLastTopFineShift -
				(mListView.getVerticalFadingEdgeLength() / 2 + mListView.getDividerHeight()));
	}

	protected void setListViewPos(int firstVisiblePos) {
		mListView.setSelection(firstVisiblePos);
	}

	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long-pressing the only selected row leaves selection mode; any other long press enters
		// it only on pages that allow multi-select.
		mInSelectionMode = (mSelectedPos.size() == 1 && mSelectedPos.contains(position)) ? false : mCanMultiSel;		
		// Categories are never multi-selected: a long press replaces the selection with this
		// category or, if it was already selected, clears everything. Items go on to onItemClick,
		// which then adds to the selection in selection mode.
		if (mCurrCat.getElem(position) instanceof ListCat) {
			storeListViewPos();
			mInSelectionMode = false;
			if (!mSelectedPos.contains(position)) {
				mSelectedPos.clear();
				setSelection(position, true);
			} else {
				setSelection(false);
			}
			recallListViewPos();
		} else {
			if (!mCanMultiSel && !(this instanceof _SelectLibPage)) Alerts.shortToast(mContext, "You cannot multi-select here.");
			onItemClick(parent, view, position, id);
		}

		// Always consumes the long press so no plain click follows.
		return true;
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mPreviewText.setVisibility(View.GONE);

		storeListViewPos();

		try {
			ListElem elem = mElems.get(position);
			if (elem instanceof ListCat) {
				
				// Category taps with Tools.sDownPosX below 75 deselect, select when fileType is
				// 17, or switch the selection to this category when a category is already
				// selected; any other tap opens the category.
				if (mSelectedPos.contains(position) && Tools.sDownPosX < 75) {
					setSelection(false);
				} else if (mFileType == 17 && Tools.sDownPosX < 75) {
					     setSelection(position, true);
				} else if (mSelectedPos.size() > 0 && mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListCat && Tools.sDownPosX < 75) {
				     setSelection(position, true);

				     // On tour step 4 the buttons are refreshed when a category whose name
				     // contains "Memorion" is selected.
				     if (Settings.sTourStep == 4 && elem.name.contains("Memorion")) {
				    	  showButtons();
				     }

				} else {
					// Other rows are disabled so no second tap lands while the new list slides in;
					// showCurrPath then sets a new adapter with fresh rows.
					for (int idx = 0; idx < mListView.getChildCount(); idx++) {
						if (mListView.getChildAt(idx) !=  view) mListView.getChildAt(idx).setEnabled(false);
					}

					// Opening appends the category name, slides the next list in from the right
					// and clears the selection.
					mCurrPath += '/' + ((ListCat)elem).name;
					showCurrPath(1);
					setSelection(-1, false);
				}
			} else {
				boolean isSelection = true;				
				// An item tapped at sDownPosX above 75 on a screen without a preview area opens a
				// preview dialog. If it was already selected, isSelection becomes false so it
				// stays selected and is only previewed.
				if (elem.hasPreview() && Tools.sDownPosX > 75 && !hasPreviewArea() && !mFastScrollEnabled) {
					genPreview(elem, true);
					isSelection = (!mSelectedPos.contains(position));
				}
				
				// A tap during fast scrolling pushes the timer back, so the fast scroller
				// disappears 2 seconds after the last touch.
				if (mFastScrollEnabled) {
					mHandler.removeCallbacks(mFastScroll);
					mHandler.postDelayed(mFastScroll, 2000);
				}
				
				if (!mCanEdit && isSelection) {
					
					// On tour step 5, picking an item whose name contains "EU Capitals" puts an
					// arrow image over the first character of the OK label.
					if (Settings.sTourStep == 5 && elem.name.contains("EU Capitals")) {
						String okButtonString = " OK";
						SpannableStringBuilder ssb = new SpannableStringBuilder(okButtonString);
						ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.ic_further_right);
						ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mOkButton.setText(ssb);						
					}
					
					showCurrPath();
					setSelection(position, true);
				} else if (mCanEdit) {
					// On edit pages an item tap copies its name into the name field instead of
					// selecting it.
					mNameEdit.setText(elem.name);
				}				
			}

			// The OK button style is refreshed after every tap, whichever branch ran.
			enableButton(mOkButton, isOkEnabled());

			recallListViewPos();
		} catch (Exception exc) {
			  Alerts.oneButton(mContext,
			   "Unexpected list element clicked, please tell developer about circumstances");
			  Tools.handleException(mContext, mHandler, exc);
		}
	}

	/**
	 * Built by genPreview and run on the UI thread once mPreviewElem has its preview. mShowDialog
	 * chooses between a dialog and the inline preview area; HTML, image and plain text previews
	 * each have a layout.
	 */
	protected class PreviewRunable implements Runnable {

		boolean mShowDialog;

		public PreviewRunable(boolean showDialog) {
			mShowDialog = showDialog;			
		}

		@Override
        public void run() {
			CharSequence previewText;
			String htmlPreviewText = "";
			// Spaces in the name become non-breaking spaces, so the title does not wrap inside the
			// element name.
			CharSequence title = Tools.addIconsCurly(mContext,
					"Preview: " + mPreviewElem.name.replace(' ', '\u00a0'), 1);
			
			// HTML previews keep the raw text for the web view; other previews are enriched and
			// have their curly icon markers turned into images.
			if (mPreviewElem.hasHtmlPreview()) {
				htmlPreviewText = mPreviewElem.getPreviewText().toString();
				previewText = "";
			} else {
				previewText = Tools.addIconsCurly(mContext, new SpannableStringBuilder(
						Tools.enrichText(mContext, mPreviewElem.getPreviewText(), true)), 0);
				htmlPreviewText = "";
			}			

			if (mShowDialog) {
				if (mPreviewElem.hasHtmlPreview()) {
					// Only the HTML dialog reports to mOnDismissListener; the image and text
					// dialogs pass no listener.
					mComCode = COM_CHANGE_PREVIEW;
					Alerts.oneButtonHtml(mContext, mOnDismissListener, title, htmlPreviewText,
							R.string.ok_button, getPreviewExtralNeutral(), getPreviewExtralNeg());
				} else if (mPreviewElem.hasImagePreview()) {
					Bitmap bmp = BitmapFactory.decodeFile(mPreviewElem.bmpFileName);
					Alerts.oneButtonBmp(mContext, null, title, mPreviewElem.getPreviewText().toString(), bmp, R.string.ok_button, 0, 0);
				} else {
					Alerts.twoButtons(mContext, null, title, previewText, R.string.ok_button, 0);
				}
			} else {				
				if (mPreviewElem.hasHtmlPreview()) {
					// The web view is inflated once from its stub and reused for later HTML
					// previews.
					if (mPreviewWeb == null) {
						mPreviewStub = (LinearLayout)((ViewStub)mPreviewGroup.findViewById(R.id.preview_stub)).inflate();
						mPreviewWeb = (WebView)mPreviewStub.findViewById(R.id.preview_web);
						mPreviewWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						mPreviewWeb.setBackgroundResource(R.drawable.card_boundary_small);
					}
					
					mPreviewWeb.setVisibility(View.VISIBLE);
					mPreviewText.setVisibility(View.GONE);
					mPreviewImage.setVisibility(View.GONE);
					
					mFlipImageButton.setVisibility(showFlipImageButton() ? View.VISIBLE : View.GONE);
					mFlipQAButton.setVisibility(showFlipQAButton() ? View.VISIBLE : View.GONE);
					
					// The HTML is loaded as a string with a placeholder base URL and a file
					// history URL.
					mPreviewWeb.loadDataWithBaseURL("http://dummy.com", htmlPreviewText, "text/html", "UTF-8", "file:///");

				} else if (mPreviewElem.hasImagePreview()) {
					mPreviewImage.setVisibility(View.VISIBLE);
					// A bitmap too large to decode hides the image instead of crashing the page;
					// the caption text is still shown.
					try {
					    mPreviewImage.setImageDrawable(Drawable.createFromPath(mPreviewElem.bmpFileName));
					} catch (OutOfMemoryError e) {
					    mPreviewImage.setVisibility(View.GONE);
					}
					mPreviewText.setVisibility(View.VISIBLE);
					mPreviewText.setText(mPreviewElem.getPreviewText());
					if (mPreviewWeb != null) mPreviewWeb.setVisibility(View.GONE);
				} else {					
					mPreviewLabel.setText(title);
					mPreviewText.setText(previewText);
					mPreviewText.setVisibility(View.VISIBLE);
					if (mPreviewWeb != null) mPreviewWeb.setVisibility(View.GONE);
					mPreviewImage.setVisibility(View.GONE);
				}
			}
			
			// Cleared when done, so DownloadTask's onPostExecute does not post a preview that has
			// already been shown.
			mPreviewRunnable = null;
		}
	}

	/**
	 * Records the element and builds the runnable first. Elements that need a background task go
	 * through DownloadTask, with one task at a time; the others generate their preview and then
	 * show it through two handler posts that run in that order.
	 */
	protected void genPreview(ListElem elem, boolean showDialog) {
		mPreviewElem = elem;
		mPreviewShown = true;
		mPreviewRunnable = new PreviewRunable(showDialog);
		if (elem.usePreviewTask()) {
			if (mDownloadTask != null) {
			    Alerts.shortToast(mContext, "Loading a preview already.");
			} else {
	            mDownloadTask = new DownloadTask();
	            mDownloadTask.execute(this);
			}
		} else {
			mHandler.post(new Runnable() {
                @Override
                public void run() {
					mPreviewElem.genPreview(mContext);
                }
			});
			mHandler.post(mPreviewRunnable);
		}
	}

	/**
	 * Only swaps the background between the normal and the dark style; the button stays clickable.
	 * It is static so the static InputTextWatcher can call it.
	 */
	static protected void enableButton(Button button, boolean isEnabled) {
		try {
			button.setBackgroundResource(isEnabled ? Tools.sButtonColorId : Tools.sDarkButtonColorIds[2]);
		} catch (Exception exc) {
		    Tools.handleException(exc);
		}
	}

	/**
	 * Non-null while a preview or download task runs; genPreview refuses to start another, and
	 * onPostExecute or onCancel clears it.
	 */
	private DownloadTask mDownloadTask = null;

	/**
	 * Extra negative and neutral button ids for the HTML preview dialog; 0 unless a subclass
	 * overrides them.
	 */
	protected int getPreviewExtralNeg() {
		return 0;
	}

	protected int getPreviewExtralNeutral() {
		return 0;
	}

	/**
	 * Generates previews off the UI thread behind a progress dialog: one preview when mPreviewElem
	 * is set, otherwise each item of mToDownloadCat, after which the page closes with RESULT_OK.
	 */
	protected class DownloadTask extends AsyncTask<_SelectItemPage, Integer, Long> {
	    ProgressDialog progressDialog;
	    String html = "default";
	    String currTag = "";

	    @Override
	    protected void onPreExecute() {
	    	// The tag is captured on the UI thread at start, so onPostExecute can tell whether the
	    	// same page is still current.
	    	currTag = getTAG();

	    	progressDialog = Alerts.getProgressIndicator(mContext, null,
	    			mPreviewElem != null ? "Generating Preview" : "Downloading stack(s)", false);
	    }

	    @Override
	    protected Long doInBackground(_SelectItemPage... activities) {

	    	try {
		    	if (mPreviewElem != null) {
		    		preparePreview(mPreviewElem);
		    	} else if (mToDownloadCat != null) {
		    		for (final ListElem elem : mToDownloadCat.items) {
		    			final String name = elem.name;
		    			// Dialog updates must run on the UI thread, so each item's name is posted
		    			// through mHandler before its preview is generated.
		    			mHandler.post(new Runnable() {
				            @Override
				            public void run() {
								progressDialog.setMessage("Downloading " + name);
				            }
		    			});
		    			// preparePreview runs here on the background thread, so subclass overrides
		    			// must not touch views directly.
		    			preparePreview(elem);
		    		}
		    	}
	    	} catch (Exception exc) {
	    		Alerts.shortToast(mContext, "Something went wrong downloading the cards.");
	    		Tools.handleException(mContext, mHandler, exc);
	    	}

	    	// The result is a fixed value that onPostExecute does not read.
	    	return (long)1;
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	        try {
		        // Dismissing can throw if the window is gone; the task then stops without showing
		        // the preview or finishing the page.
		        if (progressDialog != null && progressDialog.isShowing()) {
		            progressDialog.dismiss();
		        }
	        } catch (Exception exc) {
	        	Tools.handleException(mContext, mHandler, exc);
	        	return;
	        }
	        
	        // The preview is shown only if the runnable is still pending and this page's tag is
	        // still mCurrTag.
	        if (mPreviewRunnable != null && isTagValid(currTag)) {
	        	mHandler.post(mPreviewRunnable);
	        }
	        // Cleared so the next genPreview can start a new task.
	        mDownloadTask = null;

	        if (mToDownloadCat != null) {
	        	setResult(RESULT_OK, getIntent());
	        	finishEx();
	        }
	    }
	} // class DownloadTask

	/**
	 * Overridable hook that generates an element's preview; DownloadTask calls it on its
	 * background thread.
	 */
	protected void preparePreview(ListElem elem) {
	    elem.genPreview(mContext);
	}

	@Override
    public void onDismiss( DialogInterface dialogInterface)
	{
	}

    /**
     * Cancels a running preview task and reports whether there was one; the field is cleared so a
     * new preview can start.
     */
    public boolean onCancel() {
		if (mDownloadTask != null) {
		    mDownloadTask.cancel(true);
		    mDownloadTask = null;
		    return true;
		}

		return false;
	}

    @Override
    public void onCancel(DialogInterface dialog) {
    	if (onCancel()) {
    		Alerts.shortToast(mContext, "Canceled.");
    	}
	} // onCancel

	/**
	 * n counts the visible path elements to keep, and the hidden prefix is added on top. E.g. with
	 * "Base/A/B/C", one hidden element and n = 2, it keeps 3 and gives "Base/A/B", then slides the
	 * list in from the left. When the count reaches the full length, nothing changes.
	 */
	private void shortenCurrPath(int n) {
		StringBuilder pathSb = new StringBuilder();

		n += nHiddenPathElem;
		if (n < mPathElem.length) {
			for (int idx = 0; idx < n; idx++) {
	            pathSb.append("/").append(mPathElem[idx]);
			}
			// Each element was added with a leading slash, so the first character is dropped to
			// keep the no-leading-slash form.
			mCurrPath = pathSb.toString().substring(1); // Remove leading '/'.
			if (!mCanEdit) setSelection(-1, false);
			showCurrPath(2);
		}
	}

	/**
	 * Static so it can be created without a page reference; it styles the shared static mOkButton
	 * as enabled only while the name is non-empty.
	 */
	public static class InputTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable text) {
	        enableButton(mOkButton, text.toString().equals("") ? false : true);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}
	}

	/**
	 * Enter or D-pad centre on the key-down event acts as an OK click through this page's onClick.
	 */
	protected class OkKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
				onClick(mOkButton);
				return true;
			}
			return false;
		}
	}

	/**
	 * Attached to the search field in initSearchGroup, so Enter starts the search through onClick.
	 */
	protected class SearchKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
				onClick(mSearchButton);
				return true;
			}
			return false;
		}
	}

	/**
	 * Any edit to the search text resets paging, so the next search starts again at page 1.
	 */
	protected class SelectTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable text) {
			resetSearchCompleted();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}
	}

    /**
     * Landscape or a screen wider than 3 inches gives an inline preview area. This also controls
     * preview dialogs in onItemClick, the content width cap and an adapter flag.
     */
    protected boolean hasPreviewArea() {
		return (Tools.sIsLandscape || Tools.sScreenWidthInInch > 3);
	}

	protected void setSelection(boolean isSelected) {
		setSelection(-1, isSelected);
	}

	/**
	 * With isSelected false, or with an already selected position other than -2, it deselects that
	 * position or clears everything and resets the preview. Otherwise it selects the position, or
	 * for a negative position previews the first selected row. It then rebuilds the adapter and
	 * the buttons.
	 */
	protected void setSelection(int position, boolean isSelected) {
		int doesExist  = mSelectedPos.indexOf(position);

		if (!isSelected || doesExist >=0 && position != -2) {
			if (doesExist >= 0) {
				mSelectedPos.remove(doesExist);
				// The size check only guards the isSelected flag update; the position has already
				// been removed from mSelectedPos.
				if (mElems != null && mElems.size() > position) mElems.get(position).isSelected = false;
			} else {
				mSelectedPos.clear();
				if (mElems != null) for (ListElem elem : mElems) elem.isSelected = false;
			}

			// An empty selection always ends selection mode; otherwise the mode is kept.
			mInSelectionMode = mSelectedPos.size() > 0 ? mInSelectionMode : false;
			mPreviewLabel.setText("Preview");
			mPreviewText.setText("");
			if (mPreviewElem != null && mPreviewElem.hasHtmlPreview() && mPreviewWeb != null) mPreviewWeb.setVisibility(View.GONE);
			mSelectedCatName = "";
			mCurrItem = null;
			if (!mCanEdit) mNameEdit.setText("");

		} else { // Item selection.
			int insertPos = -1;
			if (position >= 0) {
				// Without multi-select or outside selection mode, a new pick replaces the old one.
				if (!mCanMultiSel || !mInSelectionMode) {
					mSelectedPos.clear();
					for (ListElem elem : mElems) elem.isSelected = false;
				}

				// Insertion keeps the list ascending; e.g. [2, 5] plus 3 stops at index 1 and
				// gives [2, 3, 5], while 7 finds no larger entry and is appended.
				for (int idx = 0; idx < mSelectedPos.size(); idx++) {
					if (mSelectedPos.get(idx) > position) {
						insertPos = idx;
						break;
					}
				}

				if (insertPos >= 0) {
					mSelectedPos.add(insertPos, position);
				} else {
					mSelectedPos.add(position);
				}

				mElems.get(position).isSelected = true;
			} else {
				position = mSelectedPos.get(0);
			}
			ListElem elem = mElems.get(position);
			if (elem instanceof ListItem) {
				mCurrItem = (ListItem)elem;
				if (mCurrItem != null) {
					mPreviewText.setText("Preview\n" + mCurrItem.getPreview());
					mDeleteButton.setVisibility(showDeleteButton() ? View.VISIBLE : View.GONE);
				} else {
					Alerts.oneButton(mContext, "mCurrItem == null");
				}
				mNameEdit.setText(mCurrItem.name);
				// Inline previews are built only when there is a preview area; otherwise the
				// inline views are hidden.
				if (hasPreviewArea() && elem.hasPreview()) {
					genPreview(elem, false);
				} else {
					mPreviewText.setVisibility(View.GONE);
					mPreviewImage.setVisibility(View.GONE);
					if (mPreviewWeb != null) mPreviewWeb.setVisibility(View.GONE);				
				}
			} else {
				mSelectedCatName = ((ListCat)elem).name;
			}
		}

		// The adapter is rebuilt on every selection change so rows reflect isSelected and
		// selection mode, with the divider set again on the new adapter's list.
		mCurrCat = getCurrCat();
		if (mCurrCat != null) {
			mSelectItemAdapter = new SelectItemAdapter(this, R.layout.select_list_item, mCurrCat,
				mSelectedPos, hasImagesInList(), mFileType == 17,
				!hasPreviewArea(), mInSelectionMode);
			mListView.setAdapter(mSelectItemAdapter);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.divider_horizontal);
		    mListView.setDivider(new BitmapDrawable(getResources(), bitmap));

		    changeSelectionMode();
		}

		showButtons();		
	} // setSelection

	/**
	 * Resets the shared static state so the next page starts without a cached tree or preview.
	 */
	public static void cleanStatic()
	{
		mBaseCat = null;
		mPreviewItem = null;
		mDownloadedCats = null;
		mPreviewShown = false;
	}

	/**
	 * Visibility of each optional button comes from its subclass hook; OK is restyled from
	 * isOkEnabled.
	 */
	protected void showButtons()
	{
		mFlipImageButton.setVisibility(showFlipImageButton() ? View.VISIBLE : View.GONE);
		mFlipQAButton.setVisibility(showFlipQAButton() ? View.VISIBLE : View.GONE);
		mAddCatButton.setVisibility(showAddCatButton() ? View.VISIBLE : View.GONE);
		mAddUserButton.setVisibility(showAddUserButton() ? View.VISIBLE : View.GONE);
		mAddRatingButton.setVisibility(showAddRatingButton() ? View.VISIBLE : View.GONE);
		mSortOrderButton.setVisibility(showSortOrderButton() ? View.VISIBLE : View.GONE);
		mDeleteButton.setVisibility(showDeleteButton() ? View.VISIBLE : View.GONE);
		enableButton(mOkButton, isOkEnabled());
	}
	
	protected void showCurrPath()
	{
		showCurrPath(0);
	}

	/**
	 * anim chooses the transition: 0 for none, 1 to slide the next list in from the right, 2 to
	 * slide it in from the left.
	 */
	protected void showCurrPath(int anim) {
		
		if (checkAvailabilty()) {
				// The -1 limit keeps trailing empty strings, so "Base/" gives [Base, ""] instead
				// of just [Base].
				mPathElem = mCurrPath.split("/", -1);
				mHiddenPathElem = mHiddenPath.split("/", -1);
				nHiddenPathElem = mHiddenPathElem.length;
						
				try {
					mCurrCat = getCurrCat();
				} catch (Exception exc) {
					mBaseCat = null;
					loadCategories();
					mActiveTabIdx = getDefaultTab();
					setActiveTabButton(mActiveTabIdx);
					mCurrCat = getCurrCat();
	
					Tools.handleException(mContext, mHandler, exc);
				}
	
	        // Button idx shows visible element idx after the hidden prefix; names of 20 or more
	        // characters use an 11 sp font instead of 15 sp.
	        for (int idx = 0; idx < MAX_PATH_ELEM; idx++) {
	        	if (idx < mPathElem.length - nHiddenPathElem) {
	        		String pathElem = mPathElem[nHiddenPathElem + idx];
		        	mPathButtons[idx].setVisibility(View.VISIBLE);
		        	mPathButtons[idx].setText(Tools.addIconsCurly(mContext, pathElem, 0));
		        	mPathButtons[idx].setTextSize(TypedValue.COMPLEX_UNIT_SP, pathElem.length() < 20 ? 15 : 11);
	        	} else {
		        	mPathButtons[idx].setVisibility(View.GONE);
	        	}
	        }
	
			try {
				// A missing tree or category is rebuilt from the default tab, and a failure on
				// that path is logged with the page tag and path.
				if (mBaseCat == null || mCurrCat == null) {
	                      mBaseCat = null;
	                      loadCategories();
						  mActiveTabIdx = getDefaultTab();
						  setActiveTabButton(mActiveTabIdx);
					      mCurrCat = getCurrCat();
				}
			} catch (Exception exc) {
				Tools.handleException(mContext, mHandler, exc, "page: " + getTAG() + ", mCurrPath: " + mCurrPath, false);
 				  mBaseCat = null;
				  loadCategories();
				  mActiveTabIdx = getDefaultTab();
				  setActiveTabButton(mActiveTabIdx);
			      mCurrCat = getCurrCat();
			}
	
			try {
				mElems = getCurrElems();
			} catch (Exception exc) {
				Tools.handleException(mContext, mHandler, exc);
				mElems = null;
			}
			
			mSelectItemAdapter = new SelectItemAdapter(this, R.layout.select_list_item, mCurrCat,
					mSelectedPos, hasImagesInList(), mFileType == 17,
					!hasPreviewArea(), mInSelectionMode);
	
			// Switching flips mCurrListViewIdx between 0 and 1, so the list that becomes visible
			// is the one that gets the new adapter below.
			if (anim == 1) {
				Animation in = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_right);
				Animation out = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_left);
				mListSwitcher.setInAnimation(in);
				mListSwitcher.setOutAnimation(out);
				mListSwitcher.showNext();
				mCurrListViewIdx = 1 - mCurrListViewIdx;
			} else if (anim == 2) {
				Animation in = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_left);
				Animation out = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_right);
				mListSwitcher.setInAnimation(in);
				mListSwitcher.setOutAnimation(out);
				mListSwitcher.showNext();
				mCurrListViewIdx = 1 - mCurrListViewIdx;
			}
	
			mListView = mListViews[mCurrListViewIdx];
			mListView.setAdapter(mSelectItemAdapter);
	
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.divider_horizontal);
		    mListView.setDivider(new BitmapDrawable(getResources(), bitmap));
	
		    if (hasFilesLabel()) {
		    	mFilesLabel.setVisibility(View.VISIBLE);
		    }
			
			// With no elements, or when getCurrElems failed, the empty text replaces the list
			// switcher.
			if (mElems != null && mElems.size() > 0) {
				mListSwitcher.setVisibility(View.VISIBLE);
				mEmptyText.setVisibility(View.GONE);
			} else {
				mEmptyText.setVisibility(View.VISIBLE);
				mListSwitcher.setVisibility(View.GONE);
			}
		}
		
		// The "Search more" footer is added once per list view while the subclass reports more
		// results, and removed again when it stops.
		if (hasSearchMore()) {
			if (mListView.getFooterViewsCount() == 0) {				 
				TextView searchButton = new TextView(mContext);				
				searchButton.setText("Search more");				
				searchButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_search_more, 0,
						R.drawable.ic_button_search_more, 0);				
				searchButton.setTextColor(Tools.sListTextColor);
				searchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.bottom_button_text_size) * 3 / 2);
				searchButton.setGravity(Gravity.CENTER);
				searchButton.setTag(new Integer(R.id.title_image));
				searchButton.setClickable(true);
				searchButton.setOnClickListener(this);
				searchButton.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.functions_height));
				searchButton.setId(R.id.search_button);
				mListView.addFooterView(searchButton, null, false);
				mFooterView = searchButton;
			}
		} else if (mListView.getFooterViewsCount() > 0) {
			if (mFooterView != null) {
		        mListView.removeFooterView(mFooterView);
			    mFooterView = null;
			}
		}
		
		 // Restores the saved first visible row on the current list.
		 mListView.setSelection(mFirstVisiblePos);
		 mPreviewText.setText("");
		
		 // The path bar follows the first path button, so it disappears when no visible path
		 // elements remain.
		 mPathScroll.setVisibility(mPathButtons[0].getVisibility());
		
		 // Scrolling right is delayed by 100 ms until the buttons are laid out, so the deepest
		 // path element ends up in view.
		 mPathScroll.postDelayed(new Runnable() {
	            public void run() {
	            	mPathScroll.fullScroll(View.FOCUS_RIGHT);
	            }
		 }, 100);
	} // showCurrPath

    /**
     * Posted 2 seconds after the last fast-scroll touch, it turns the fast scroller off again.
     */
    private Runnable mFastScroll = new Runnable() {
    	public void run() {
			mListView.setFastScrollEnabled(false);
			mListView.setFastScrollAlwaysVisible(false);
			mFastScrollEnabled = false;
    	}
    };

	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean hasDone = false;

		// Tools.onTouch reduces the touch to a result code, which the branches below test.
		int result = Tools.onTouch(mContext, view, motionEvent);
			
		switch (view.getId()) {
		case R.id.list_view_1:
			if (mBubbleGroup != null) {
				mBubbleGroup.setVisibility(View.GONE);
			}

			// For result codes 17 or 19 from Tools.onTouch, lists with more than 30 rows get a
			// fast scroller when Tools.sLengthMu exceeds 4000. The first such touch also hides the
			// keyboard.
			if (result == 17 || result == 19) {
				
				if (mCurrCat.cats.size() + mCurrCat.items.size() > 30 && Tools.sLengthMu > 4000) {
					mListView.setFastScrollEnabled(true);
					mListView.setFastScrollAlwaysVisible(true);
					mFastScrollEnabled = true;
					
					mHandler.removeCallbacks(mFastScroll);
					mHandler.postDelayed(mFastScroll, 2000);
				}
				
				if (mKeyboardVisible) {
					Tools.hideKeyboard(this);
					mKeyboardVisible = false;
				}
			}

			break;
		
		case R.id.plots_text:

			if (result == 0) {
				
				// Taps on the hint bubble with sDownPosX below 85 open its help text; taps further
				// right offer to hide the hint, and a positive answer clears its context help
				// flag.
				if (((TextView)mBubbleTextSwitcher.getCurrentView()).getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
					if (Tools.sDownPosX < 85) {
						Alerts.showHelpText(mContext, R.string.spanisch_5000_help);
					} else {
						Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (Alerts.isPositive()) {
									Settings.clearInitialContextHelpFlag(107);
								}
								mBubbleTextSwitcher.setVisibility(View.GONE);
							}
						}, "Permanently hide this hint", R.string.hide_button, R.string.cancel_button);				 
					}
				}				
			} 
			// Only touches on the plots text are consumed; list touches return false so scrolling
			// and clicks still work.
			hasDone = true;
			break;
		}

		return hasDone;
	} // onTouch

	/**
	 * Only resets the fields; element isSelected flags and the adapter are left as they are until
	 * the next setSelection or showCurrPath.
	 */
	protected void clearSelection() {
		
		mSelectedPos.clear();
		mInSelectionMode = false;
		mCurrItem = null;

	}

	/**
	 * Highlights the active tab among the visible ones and rebuilds the list for the current path.
	 * It then hides the search group and focuses the search field when the search tab is active.
	 */
	protected void setActiveTabButton(int activeTabIdx) {
		mActiveTabIdx = activeTabIdx;		
		for (int idx : getVisibleTabIdxs()) {
			mTabButtons[idx].setVisibility(View.VISIBLE);
			mTabButtons[idx].setBackgroundResource(idx == activeTabIdx ? Tools.sColorBarId[4] : Tools.sColorBarId[5]);
		}
		showCurrPath();

		if (mSearchGroup != null) {
			mSearchGroup.setVisibility(View.GONE);
			mConfigGroup.setVisibility(View.GONE);
			if (activeTabIdx == TAB_SEARCH_IDX) mSearchEdit.requestFocus();
		}
	}

    /**
     * Matches when the task's captured tag equals the tag of the page now in front.
     */
    protected boolean isTagValid(String tag) {
    	return tag.equals(mCurrTag);
    }

    protected boolean isTagInvalid(String tag) {
    	return !tag.equals(mCurrTag);
    }

    /**
     * Shows the selection title bar with the count while selection mode holds a non-empty
     * selection, and restores the normal title bar and page colour otherwise.
     */
    private void changeSelectionMode() {
    	
		boolean isMat = Settings.sIsMatScheme;
		boolean isDark = Settings.sIsMatScheme;
		boolean neutral = mSelectedPos.size() == 0;
		boolean selApp = neutral || Settings.sSelectionModeColors > 0;

		// This value is not used further in this method.
		int appButtonId = selApp ? Tools.sButtonColorId : Tools.sButtonNeutralColorId;

    	if (!neutral && mInSelectionMode) {

    		if (mTitlebarSelect == null) {
    			mTitlebarSelect = (ViewGroup)((ViewStub)mTitlebar.findViewById(R.id.titlebar_select_stub)).inflate();
				mDoneButton = (ImageButton)mTitlebarSelect.findViewById(R.id.done_button);
				mSelectedView = (TextView)mTitlebarSelect.findViewById(R.id.selected_view);
				mSelectAllButton = (ImageButton)mTitlebarSelect.findViewById(R.id.select_all_button);
    		} else {
    			mTitlebarSelect.setVisibility(View.VISIBLE);
    		}
    		
    		if (!mCanMultiSel) mSelectAllButton.setVisibility(View.GONE);
    		
    		mTitleImage.setVisibility(View.GONE);
    		mTitleView.setVisibility(View.GONE);
    		
    		mSelectedView.setText(mSelectedPos.size() + " Selected");
			// A selection colour setting above 1 uses a colour bar background; a setting of 1 or
			// the mat scheme uses the mat selection background, and everything else uses the plain
			// one.
			mTitlebar.setBackgroundResource(selApp && Settings.sSelectionModeColors > 1 ?
					Tools.sColorBarId[1] : isDark || Settings.sSelectionModeColors == 1 ?
							R.drawable.ic_sel_mt_bg_top : R.drawable.ic_sel_bg_top);
			mNodeButton.setVisibility(View.GONE);
			
			setPageColor(Settings.sSelectionModeColors == 1 ? Tools.sPageColors[0] : Color.BLACK);
		} else {
			mTitlebar.setBackgroundColor(Tools.sBarColorBg);
			if (mTitlebarSelect != null) { 
				mTitlebarSelect.setVisibility(View.GONE);
 	    		mTitleImage.setVisibility(View.VISIBLE);
	    		mTitleView.setVisibility(View.VISIBLE);
			}
			mNodeButton.setVisibility(View.VISIBLE);
			setPageColor(Tools.sPageColors[0]);
		}		
    }

    /**
     * The list's cache colour hint is set to match the page background so scrolled rows are drawn
     * on the same colour.
     */
    private void setPageColor(int color) {
    	if (mListView != null) mListView.setCacheColorHint(color);
    	mPageGroup.setBackgroundColor(color);
    }
    
    /**
     * Clears the static tree and preview item before finishing, so the next page reloads its
     * categories.
     */
    protected void finishEx() {
    	mBaseCat = null;
    	mPreviewItem = null;

    	finish();
    }

	/**
	 * Starts paging again from page 1, removes the "Search more" footer and restores the plain
	 * search icon.
	 */
	protected void resetSearchCompleted() {
		mSearchCompleted = false;
		mCurrentPage = 1;
		try {
			if (mListView.getFooterViewsCount() > 0 && mFooterView != null) {
		        mListView.removeFooterView(mFooterView);
			    mFooterView = null;
			}

		} catch (Exception exc) {
			Tools.handleException(mContext, mHandler, exc);
		}
		
		if (mSearchButton != null) mSearchButton.setImageResource(R.drawable.ic_button_search);
		
	}

	/**
	 * Inflates the search bar of a page without search options (the base class hides this group
	 * with the search bar), its field with the hint.
	 */
	protected void initSearchGroup(String hint) {
		mSearchGroup = (LinearLayout) ((ViewStub) findViewById(R.id.search_stub)).inflate();
		// mConfigGroup points at the same group because setActiveTabButton hides both whenever
		// mSearchGroup is non-null.
		mConfigGroup = mSearchGroup;
		mSearchEdit = (EditText) mSearchGroup.findViewById(R.id.search_edit);
		mSearchEdit.setHint(hint);
		mSearchEdit.setOnKeyListener(new SearchKeyListener());
		Tools.setEditTextBg(mSearchEdit);
		mSearchEdit.setOnClickListener(this);
		mSearchEdit.setOnTouchListener(this);
		mSearchEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);
		mSearchProgress = (ProgressBar) mSearchGroup.findViewById(R.id.search_progress_view);
		mSearchProgress.setVisibility(View.GONE);
		mSearchButton = (ImageButton) mSearchGroup.findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(this);
	}

}
