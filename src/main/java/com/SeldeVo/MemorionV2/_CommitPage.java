/*
 * Lets the user choose how many cards of a stack to take: a repeating count (auto), a one-time
 * count (once), or manual with no count, each offered as a tab. Which tabs appear depends on
 * intent extras and expert mode. onCreate builds the parallel arrays mTabNames, mHintText and
 * mTabComs, all indexed by tab position. onStart resolves the target node, builds the hint and
 * warning texts and opens a tab. The plus/minus buttons and the list dialog change mAuto or mOnce
 * and refresh the cards button, the first tab's title and the hint. OK returns the mode and count
 * in the launching intent, while cancel and back return RESULT_CANCELED.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class _CommitPage extends TabActivity implements View.OnClickListener, DialogInterface.OnDismissListener, TabHost.OnTabChangeListener {

	private static String TAG = "CommitPage";
	/**
	 * Command codes stored in mTabComs and returned as the "mode" extra; every switch below
	 * branches on them.
	 */
	private final int COM_AUTO = 0, COM_ONCE = 1, COM_MANUAL = 2;
	/**
	 * Inclusive bounds: mAuto runs 0..20 and mOnce 0..19, and each value indexes mButtonEntries
	 * directly, so the entry arrays need at least 21 and 20 items.
	 */
	private final int MAX_AUTO = 20, MIN_AUTO = 0, MAX_ONCE = 19, MIN_ONCE = 0;

	private Context mContext = null;
	private Button mCardsButton, mOkButton;
	private TextView mTitleLabel, mHintLabel, mNodeView, mHelpView;
	private ImageButton mIncButton, mDecButton;
	private ViewGroup mIncDecGroup;
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * Per-tab flag, indexed like mTabComs, that enables the cards and OK buttons; only slot 0 is
	 * ever cleared, in onStart.
	 */
	private boolean mEnableIncDec[];	
	/**
	 * Plain hint per tab; mHintTextWarn is the auto-tab variant shown while the count is nonzero.
	 */
	private CharSequence[] mHintText;
	private CharSequence mHintTextWarn;
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	private CardNode mNode;
	/**
	 * Full newline-joined lists of target and warning stack names, shown in a popup when the
	 * shortened labels are tapped; an empty builder means no popup.
	 */
	private SpannableStringBuilder mTargetAll, mWarnAll;
	private int[] mTabComs;
	private String[] mTabNames, mButtonEntries;
	/**
	 * mTabIdx is the current tab position; mComCode records which dialog is open so onDismiss
	 * knows how to read its result.
	 */
	private int mAuto = 0, mTabIdx = 0, mOnce, mComStage, mComCode, mSelectionMode;
	private TabHost mTabHost;
	private Handler mAccentHandler = new Handler();
	private int mAccentFlags = 0;
	private boolean mAccentToggle = false;
	/**
	 * Tab indicator views, one per tab; three slots cover the largest tab set built in onCreate.
	 */
	private View[] mTabViews = new View[3];
    
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.commit_page); 
		mContext = this;
		mOnDismissListener = this;
		// Database and root node come from static fields of _ItemListPage; without a root node the
		// page closes at once.
		mDatabase = _ItemListPage.sDatabase;
		if ((mTopNode = _ItemListPage.sTopNode) == null) {finish(); return;}

		if (Settings.sColorDlgs) findViewById(R.id.page).setBackgroundResource(Tools.sColorDialogBgId);
		mEnableIncDec = new boolean[] {true, true, true};
		// Title and help button are the same TextView.
		mTitleLabel = mHelpView = (TextView) findViewById(R.id.help_button);
		mNodeView = (TextView) findViewById(R.id.node_label);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mIncDecGroup = (ViewGroup) mTabHost.findViewById(R.id.inc_dec_group);
		mCardsButton = (Button) mIncDecGroup.findViewById(R.id.cards_button);
		mIncButton = (ImageButton) mIncDecGroup.findViewById(R.id.inc_button);
		mDecButton = (ImageButton) mIncDecGroup.findViewById(R.id.dec_button);
		mHintLabel = (TextView) mTabHost.findViewById(R.id.hint_label);
		mOkButton = (Button) findViewById(R.id.ok_button);
		mCardsButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		
		Intent intent = getIntent();
		boolean autoOnly = intent.getBooleanExtra("autoOnly", false);
		boolean autoPossible = intent.getBooleanExtra("enableAuto", true);
		mHelpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_commit,0,R.drawable.ic_action_help,0);

		// The branches fill the three arrays in parallel, so index i in each describes the same
		// tab; auto, when present, is always at index 0, which setAutoTitle and the slot-0 logic
		// in onStart rely on.
		if (autoOnly) { 
			mTabNames = new String[] {getString(R.string.auto_tab)};
			mHintText = new CharSequence[] {getString(R.string.hint_learn_new_cards_every_day)};
			mTabComs = new int[] {COM_AUTO};				
		} else if (Settings.isExpertMode) { 
			if (autoPossible) {
				mTabNames = new String[] {getString(R.string.auto_tab), getString(R.string.once_tab), getString(R.string.manual_tab)};
				mHintText = new CharSequence[] {getString(R.string.hint_learn_new_cards_every_day), getString(R.string.hint_add_more_cards_once),
						getString(R.string.hint_commit_manually)};
				mTabComs = new int[] {COM_AUTO, COM_ONCE, COM_MANUAL};				
			} else { 
				mTabNames = new String[] {getString(R.string.once_tab), getString(R.string.manual_tab)};
				mHintText = new CharSequence[] {getString(R.string.hint_add_more_cards_once), 	getString(R.string.hint_commit_manually)};
				mTabComs = new int[] {COM_ONCE, COM_MANUAL};				
			}
		} else {
			if (autoPossible) { 
				mTabNames = new String[] {getString(R.string.auto_tab), getString(R.string.once_tab)};
				mHintText = new CharSequence[] {getString(R.string.hint_learn_new_cards_every_day), getString(R.string.hint_add_more_cards_once)};
				mTabComs = new int[] {COM_AUTO, COM_ONCE};				
			} else { 
				mTabNames = new String[] {getString(R.string.once_tab)};
				mHintText = new CharSequence[] {getString(R.string.hint_add_more_cards_once)};
				mTabComs = new int[] {COM_ONCE};
			}				
		}

		setupTabHost();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		// Each tab's tag is its name, which onTabChanged maps back to an index; the new TextView
		// is the tab's content view.
		for (int idx = 0; idx < mTabNames.length; idx++) mTabViews[idx] = setupTab(new TextView(this), mTabNames[idx]);
		// Blinking of the help icon starts only while this context help flag is set and
		// highlighting is on; opening help clears the flag.
		if (Settings.testInitialContextHelpFlag(10) && Settings.sHighlightNextStep) mAccentHandler.postDelayed(mUpdateTimeTask, 100);			
    }
    
    public void onStart() {
    	super.onStart();
		Intent intent = getIntent();
		String fullPath = intent.getStringExtra("fullPath");
		// Limit -1 keeps trailing empty segments, so the last element is always the final path
		// part, used as the new node's name below.
		String[] nodeNames = fullPath.split("/", -1);
		mNode = mTopNode.getNode(nodeNames);
		// Only the upper bound is applied here; initTab also clamps the lower bound when the auto
		// tab is shown.
		mAuto = Math.min(MAX_AUTO, intent.getIntExtra("auto", MIN_AUTO));
		mSelectionMode = intent.getIntExtra("selectionMode", 0);	
		String title = intent.getStringExtra("title");
    	// Cancelled stays the result unless OK replaces it.
    	setResult(Activity.RESULT_CANCELED, intent);
		boolean startWithOnce = intent.getBooleanExtra("startWithOnce", false);
		boolean autoPossible = intent.getBooleanExtra("enableAuto", true);
		setAutoTitle(mAuto);
		// The once index restarts at 4 every time the page starts.
		mOnce = 4;
		// An unknown path yields a fresh CardNode carrying the passed auto value, so the code
		// below can use mNode without null checks.
		if (mNode == null) {
			mNode = new CardNode(mDatabase, mTopNode, null, nodeNames[nodeNames.length-1], false, false);
			mNode.setAuto(mAuto);
		}

		mEnableIncDec[0] = true;
		mHintTextWarn = mHintText[0]; mWarnAll = new SpannableStringBuilder();
		// On the root stack in single selection the auto tab shows a database-wide hint, or in
		// expert mode is disabled, which also makes onStart open the second tab.
		if ((mSelectionMode == 0) && (mNode == mTopNode) && (mTabComs[0] == COM_AUTO)) {
			if (Settings.notExpertMode) mHintText[0] = getText(R.string.hint_auto_in_database);
			else {
				mEnableIncDec[0] = false;
				mHintText[0] = getText(R.string.hint_no_auto_in_database);
			}
		} else {
			// Multi-selection: a leading newline puts the warning on its own line, the W at offset
			// 1 is drawn as the warning icon, and the affected stack (this one or the one above)
			// is appended; the plain hint is then prefixed.
			if (mSelectionMode >= 2) { 
				CharSequence warn;
				mHintText[0] = "Auto will be set for each stack";
				SpannableStringBuilder warnA = new SpannableStringBuilder();
				if (mNode.getAuto() > 0) {
					warnA.append("\nW Auto of stack above will be reset");
					warnA.setSpan(new ImageSpan(mContext, R.drawable.ic_warn), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					warnA.setSpan(new RelativeSizeSpan((float) 1.1), 1, warnA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (mNode.getAutoDirect() > 0) warn = Tools.addIconsCurly(mContext, "\n" + mNode.getFullName(), 0);
					else warn = Tools.addIconsCurly(mContext, mNode.getAutoNodeAbove(), 0);
					warnA.append(warn);   
				}
				warnA.insert(0, mHintText[0]);
				mHintTextWarn = warnA;
			} else if (mNode.existAutosBelow()) {
				// In each warning the W character is replaced on screen by the warning icon and
				// the rest of the line is enlarged by 10%.
				SpannableStringBuilder warnA = new SpannableStringBuilder("W Auto of substack(s) will be reset:\n");
				warnA.setSpan(new ImageSpan(mContext, R.drawable.ic_warn), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				warnA.setSpan(new RelativeSizeSpan((float) 1.1), 1, warnA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mWarnAll = new SpannableStringBuilder();
				SpannableStringBuilder warn = new SpannableStringBuilder();
				// The first character of the collected text is dropped before it is split into one
				// stack path per line.
				StringBuilder warnD = mNode.getAutoNodesBelow(new StringBuilder(), mNode.getPath(), false, true, false);
				makeTextsWithOverflow(mWarnAll, warn, warnD.substring(1).toString().split("\n"), warnA);
				mHintTextWarn = warn;
			} else if (mNode.existAutoAbove()) {
				SpannableStringBuilder warnA = new SpannableStringBuilder("W Auto of stack above will be reset:");
				warnA.setSpan(new ImageSpan(mContext, R.drawable.ic_warn), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				warnA.setSpan(new RelativeSizeSpan((float) 1.1), 1, warnA.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				CharSequence warn = Tools.addIconsCurly(mContext, mNode.getAutoNodeAbove(), 0);
				warnA.append(warn);  
				mHintTextWarn = warnA;
			}
		}

		mTitleLabel.setText(title);
		
		mTargetAll = new SpannableStringBuilder();
		SpannableStringBuilder target = new SpannableStringBuilder();
		String[] targets;
		String head = "in: ";
		// Single selection shows the prefix "in: " and the node name; multi-selection lists the
		// selected names with no prefix.
		if (mSelectionMode == 0) {
			targets = new String[] {mNode.getName()};
			// 1 = advanced learning model
			if (Settings.sLearningModel == 1) {
				target.append(Html.fromHtml("<small>In the <i>Advanced Learning Model</i> cards will first be <i>Woken up</i><br/><br/>"));				
			}
		} else {
			targets = mNode.getSelectedNodeNames();
			head = "";
		}
		makeTextsWithOverflow(mTargetAll, target, targets, head);
		mNodeView.setText(target);

		// Opens the second tab when the first is disabled or the caller asked to start with once;
		// setCurrentTab fires onTabChanged, which runs initTab, otherwise tab 0 is initialised
		// here.
		if ((!mEnableIncDec[0] || (startWithOnce && autoPossible)) && (mTabComs.length > 1)) mTabHost.setCurrentTab(1);
		else initTab(0);
    }
    
	public void onPause() {
		super.onPause();
		// Stops the help icon blinking while the page is not in front.
		mAccentHandler.removeCallbacks(mUpdateTimeTask);
	}

	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

    public void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState);}
    
	/**
	 * Fills target with every name, one per line, and target2 with head plus a short form: up to
	 * three names in full, otherwise the first two names and a final All line.
	 */
	private void makeTextsWithOverflow(SpannableStringBuilder target, SpannableStringBuilder target2, String[] nodeNames, CharSequence head) {
    	int n = 0;
    	target2.append(head);
    	for (String nodeName : nodeNames) {
    		target.append(nodeName).append("\n");
    		n++;
    	}
    	// Removes the trailing newline; this assumes at least one name, as an empty builder would
    	// give an invalid range.
    	target.delete(target.length()-1, target.length());
    	SpannableStringBuilder roundBrackets = Tools.addIconsCurly(mContext, target, 0);
    	// With three or fewer names the short form is the full list after icon processing.
    	if (n <= 3) target2.append(roundBrackets);
    	else {
        	n = 0;
        	for (String nodeName : nodeNames) {
        		if (n < 2) target2.append(nodeName).append("\n");
        		else if (n == 2) target2.append("All\n");
        		n++;
        	}
        	target2.delete(target2.length()-1, target2.length());
        	target2 = Tools.addIconsCurly(mContext, target2, 0);
    	}
    	// Beyond three names the last three characters, the All, become blue, underlined and 20%
    	// larger; five names a to e give head + "a\nb\nAll" here and all five lines in target.
    	if (n > 3) {
			int color = Color.BLUE;
			target2.setSpan(new ForegroundColorSpan(color), target2.length()-3, target2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			target2.setSpan(new UnderlineSpan(), target2.length()-3, target2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			target2.setSpan(new RelativeSizeSpan((float) 1.2), target2.length()-3, target2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	} else roundBrackets.clear();
	}
    
    public void onClick(View view) {
    	Intent intent = getIntent(); 
    	switch (view.getId()) { 

    	// Opening help also ends the blinking for good by clearing the context help flag.
    	case R.id.help_button:
			CharSequence helpText = Alerts.prepareHelpTextWithLink(mContext, R.string.commit_page_help);
			Alerts.oneButton(mContext, this, Alerts.sHelpCaption, helpText, Alerts.sConfigText, (Alerts.sLinkStart != null), 
					R.drawable.ic_button_commit, getString(R.string.ok_button), null, null);
	    	mAccentHandler.removeCallbacks(mUpdateTimeTask);
	    	Settings.clearInitialContextHelpFlag(10);
			break;		
	    		
    	case R.id.cards_button:
    		// Preselects the active tab's current count; the manual tab keeps 0.
    		int val = 0;
    		switch (mTabComs[mTabIdx]) {
    		case COM_ONCE: val = mOnce; break;
    		case COM_AUTO: val = mAuto; break;
    		}
        	// Tells onDismiss that the closing dialog is the single-item selection.
        	mComCode = 38; // single item selection dialog
    		Alerts.selectSingleItemDialog(mContext, mOnDismissListener, mButtonEntries, val);
    		break;
    		

    	case R.id.hint_label:
    		if (mWarnAll.length() > 0) Alerts.oneButton(mContext, mWarnAll);
    		break;
    		
    	case R.id.node_label:
    		if (mTargetAll.length() > 0) Alerts.oneButton(mContext, mTargetAll);
    		break;
    		
    	case R.id.inc_button:
    	case R.id.dec_button:
    		// Counts stop at their bounds, e.g. mAuto at 20 stays 20; title and hint are refreshed
    		// on both tabs, and setAutoTitle always shows mAuto.
    		int inc = view.getId() == R.id.inc_button ? 1 : 0;
    		switch (mTabComs[mTabIdx]) {
    		case COM_ONCE: 
    			if (inc == 1) { if (mOnce < MAX_ONCE) mOnce++; }
    			else if (mOnce > MIN_ONCE) mOnce--;
    			mCardsButton.setText(mButtonEntries[mOnce]); 
    			break;
    		case COM_AUTO:
    			if (inc == 1) { if (mAuto < MAX_AUTO) mAuto++; }
    			else if (mAuto > MIN_AUTO) mAuto--;
    			mCardsButton.setText(mButtonEntries[mAuto]); 
    			break;
    		}
    		setAutoTitle(mAuto);
    		setHintWarn();
    		break;
    		

 		case R.id.ok_button: 
    		// "mode" carries the command code; "nCards" is mAuto as is for auto but mOnce + 1 for
    		// once, so the default index 4 returns 5; manual returns no count.
    		setResult(Activity.RESULT_OK, intent);
    		intent.putExtra("mode", mTabComs[mTabIdx]);
    		switch (mTabComs[mTabIdx]) {
    		case COM_AUTO:
    			intent.putExtra("nCards", mAuto);
    			break;
    		case COM_ONCE: 
    			intent.putExtra("nCards", mOnce + 1);
    			_ItemListPage.scheduleNotification((Activity)mContext, false, -1);
    			break;
    		case COM_MANUAL: default:
    		}
    		finish(); break;
    	case R.id.cancel_button:
    		setResult(Activity.RESULT_CANCELED, intent);
    		finish(); break;
    	}	
	}
    
	public void onTabChanged(String tabId) {
		// Maps the tag back to its position; tags are the tab names given in setupTab.
		mTabIdx = Tools.findInStrings(mTabNames, tabId); // the index of the current tab 
		initTab(mTabIdx);
		setTabBackground(mTabHost);
	}

	private void initTab(int tabIdx) {
		mTabIdx = tabIdx;
		// Each tab loads its own string array into mButtonEntries, so the cards button text is the
		// entry at the tab's current count.
		switch (mTabComs[tabIdx]) {
		case COM_ONCE: 
			mIncDecGroup.setVisibility(View.VISIBLE);
			mButtonEntries = getResources().getStringArray(R.array.once_entries);
			mCardsButton.setText(mButtonEntries[mOnce]);
			break;
		case COM_AUTO: 
			if (mEnableIncDec[tabIdx]) mIncDecGroup.setVisibility(View.VISIBLE);
			else mIncDecGroup.setVisibility(View.GONE);			
			mButtonEntries = getResources().getStringArray(R.array.auto_awake_entries);
			// Clamps both bounds before indexing, since mAuto may come from the intent or the
			// dialog.
			mAuto = Math.max(MIN_AUTO, Math.min(MAX_AUTO, mAuto));
			mCardsButton.setText(mButtonEntries[mAuto]);
			break;
		case COM_MANUAL: 
			mIncDecGroup.setVisibility(View.GONE); 
			mButtonEntries = null;
			break;
		}
		// A disabled tab greys out both the cards and OK buttons.
		mCardsButton.setEnabled(mEnableIncDec[mTabIdx]);
		mOkButton.setEnabled(mEnableIncDec[mTabIdx]);
		
		// An empty hint hides the label; otherwise setHintWarn may swap in the warning on the auto
		// tab.
		if (mHintText[mTabIdx].equals("")) mHintLabel.setVisibility(View.GONE);
		else {
			mHintLabel.setVisibility(View.VISIBLE); 
			mHintLabel.setText(mHintText[mTabIdx]);
			setHintWarn();
		}
	}	
	
	/**
	 * Marks every tab off, then the current one on.
	 */
	public static void setTabBackground(TabHost tabHost) {
		for (int  i = 0; i < tabHost.getTabWidget().getChildCount(); i++) 
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.ic_gray_bg_off);
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.ic_gray_bg_on);
	}
	
	private void setHintWarn() {
		// Only the auto tab switches texts: a nonzero count shows the warning version, zero the
		// plain hint.
		if (mTabComs[mTabIdx] == COM_AUTO) {
    		 if (mAuto != 0) mHintLabel.setText(mHintTextWarn);
    		 else mHintLabel.setText(mHintText[0]);
		}
	}
	
	public void onDismiss(DialogInterface dialog) {
		switch (mComCode) {
		case 38:
			// A negative result leaves the count unchanged; the hint is refreshed either way.
			if (Alerts.sIntResult >= 0) {
				switch (mTabComs[mTabIdx]) {
				case COM_ONCE: 
					mOnce = Alerts.sIntResult; 
					mCardsButton.setText(mButtonEntries[mOnce]); 
					break;
				case COM_AUTO: 
					mAuto = Alerts.sIntResult;
					setAutoTitle(mAuto);
					mCardsButton.setText(mButtonEntries[mAuto]); 
					break;
				}
			}
			setHintWarn();
			break;
		}
	}

	private void setAutoTitle(int auto) {
		// Only when tab 0 is auto is its indicator rewritten, with an icon span covering the whole
		// number.
		if (mTabComs[0] != COM_AUTO) return;
		SpannableStringBuilder title = new SpannableStringBuilder(String.valueOf(auto));
		Bitmap icon = Tools.getAutoDrawable(mContext, auto + 5, false, true, false, true);
		if (icon != null) {
			ImageSpan iconSpan = new ImageSpan(mContext, icon);
			title.setSpan(iconSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		((TextView)mTabViews[0].findViewById(R.id.tabsText)).setText(title);
	}
	
	/**
	 * Blinks the help icon: the normal icon stays 1000 ms, then the bright one 300 ms, alternating
	 * until the callbacks are removed.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			mHelpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_commit,0,mAccentToggle ? R.drawable.ic_action_help_bright : R.drawable.ic_action_help,0);
			mAccentToggle = !mAccentToggle;
			mAccentHandler.postDelayed(this, mAccentToggle ? 1000: 300);
		}
	};
	
	private void setupTabHost() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before addTab when the TabHost is looked up by id.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Registers a tab with the name as tag and indicator and returns the indicator view, so
	 * setAutoTitle can rewrite its text later.
	 */
	private View setupTab(final View view, final CharSequence tag) {
	    View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag.toString()).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
	        public View createTabContent(String tag) {return view;}});
	    mTabHost.addTab(setContent);
		return tabview;
	}

	private static View createTabView(final Context context, final CharSequence text) {
	    // Inflates the tab indicator layout, whose tabsText view holds the label.
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
		
}
