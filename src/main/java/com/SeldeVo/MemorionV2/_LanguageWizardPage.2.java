package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener,
                                                                     DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener,
                                                                     View.OnFocusChangeListener
{
	private final int MAX_PREVIEWS = 3;

	private final int AR_TELL_OTHERS = 1;
	private final int AR_CONJUGATOR = 2;
	
	private final int N_CARDS_WARN = 500;

	private java.lang.String LW_TENSE_DEF_VALUE = "    x  xx                                                                         ";
	private java.lang.String LW_TENSE_LABEL     = ":LWcards";

	private java.lang.String TTS_FLAG_FILE_NAMES[] =
        {
		 	"LangWiz.flag",
		 	"Decaleon.flag",
		 	"Verbix.flag"
		};

	private java.lang.String TTS_FOLDER_INSERTS[] = { "/LangWiz",
		      												"/Decaleon",
		      												"/Verbix",
		      												"/TryOut" };

    /**
     * Each row splits into four count strings, which must be parsed before use.
     */
    private final java.lang.String[][] CARDS_PER_MEMO_TOPIC = 
    	{
    	    "623,387,175,38".split(",")
    	};

    /**
     * A ",,," row splits into a zero-length array, because String.split drops trailing empty
     * strings. Callers must check the length before indexing such rows.
     */
    private final java.lang.String[][] CARDS_PER_DECA_TOPIC = 
    	{
    		"1584,2771,4204,3333".split(","),
    		",,,".split(","),
    		"131,170,194,164".split(","),
    		"92,114,133,123".split(","),
    		"19,28,86,67".split(","),
    		"96,273,607,513".split(","),
    		"50,31,83,11".split(","),
    		"78,130,117,106".split(","),
    		"63,66,98,62".split(","),
    		",,,".split(","),
    		"27,32,48,27".split(","),
    		"29,106,161,97".split(","),
    		"30,101,173,159".split(","),
    		"29,39,47,23".split(","),
    		"44,66,101,91".split(","),
    		"31,136,202,153".split(","),
    		"24,75,148,74".split(","),
    		"25,40,73,34".split(","),
    		",,,".split(","),
    		"26,85,108,109".split(","),
    		"17,61,101,67".split(","),
    		"77,203,283,364".split(","),
    		"40,187,270,279".split(","),
    		",,,".split(","),
    		"104,67,74,42".split(","),
    		"26,30,46,49".split(","),
    		"71,72,43,20".split(","),
    		"172,305,586,488".split(","),
    		"82,110,197,122".split(","),
    		"201,244,225,89".split(",")
    	};

	private boolean mEnableContextHelp = false;
	
	private java.lang.String mStacksToGen = "";
	
	private int mWizMod = -1;
	private boolean mBasicConfig = false;
	private boolean mAdvancedAddStack = false;
	private boolean mUseTopics = false;
	private boolean mEnableThirdLanguage = false;
	private boolean mLanguageExists = false;
	private boolean mDirectionIsSet = false;
	private java.lang.String mOldConfig = "";
	private boolean mLLChecks[] = new boolean[4];
    private int mLangIdx = 0;
    private int mLineIdx = 0;
    private int nVerbs = 0;
    private java.lang.String[] mExtraVerbs = null;
    private boolean mExtraVerbsActive = false;
	private boolean mIsPaused = false;
	private java.lang.String mNative = "";
	private java.lang.String mForeign = "";
	private java.lang.String mThirdLang = "";
	private int mDirection = -1;
	private int mCommitOrder = -1;
	private int mLearningLevel = -1;
	private int mCombinedLL = -1;
	private int mAutoCommit = 0;
	private java.lang.String[] mScripts = null;
	CardNode[] mNodes = new CardNode[3];
	private int mPreviewIdx = -1;
	private java.lang.String[][] mPreviewCardFields = null;
	private boolean mAccentHelp = false;
	private int mCurrLevel = 0;
	private boolean mFinish = false;
	private Verb mVerb = null;
	private boolean mFirstEntryAfterCreation = true;
	private java.lang.String mVoiceMP3LanguageToDownload = "";
	private int mVoiceMP3LanguageToDownloadIdx = -1;

	private ViewGroup mWizardSelectorGroup = null;
	private TextView  mWizardDescriptionLabel = null;

	private ViewGroup mLearningLevelChecksGroup = null;
	private Button[] mLLCheckButtons = new Button[4];
	  
	private CheckBox mVoiceMP3sChecks[] = new CheckBox[3];
	private ViewGroup mNameGroup[] = new ViewGroup[3];
	private EditText mNameEdits[] = new EditText[3];
	private TextView mNameLabels[] = new TextView[3];
	private ViewGroup mPreviewGroup[] = new ViewGroup[3];
	private WebView mPreview[][] = new WebView[3][3];
	private java.lang.String mPreviewData[][] = new java.lang.String[3][3];
	private Handler mHandler  = new Handler();
	private Handler mAccentHandler  = new Handler();
	private int mAccentFlags = 0;
	private boolean mAccentToggle = false;
	private boolean mOkValid = false;
	private BaseAdapter mAdapter = null;
	private boolean mUncompleteMsgShown = false;
	private int mLastListTopPos = -1;
	private int mLastListTopFineShift = -1;
	private boolean mEdit2ndName = false;
	
	private final int COM_SET_WIZ_MOD   = 1599;
	private final int COM_SET_NATIVE   	= 1600;
	private final int COM_SET_FOREIGN  	= 1601;
	private final int COM_SET_SCRIPT   	= 1602;
	private final int COM_SET_CHAPTER  	= 1603;
	private final int COM_SET_DIRECTION	= 1604;
	private final int COM_SET_AUTO_COMMIT = 1605;
	private final int COM_SET_TOPIC		= 1606;
	private final int COM_GEN_VERBS		= 1607;
	
	private boolean mAllowSetStacks = true;
	
	private TextNode mTextNode;
	private ImageButton mHelpButton = null;
	private Button mContinueButton = null;
	private Button mOkButton = null;
	private Button mWizModButton = null;
	private Button mNativeButton = null;
	private Button mForeignButton = null;
	private Button mDirectionButton = null;

	private ListView mListView;
	private CharSequence[] mEntries;
	private java.lang.String itemTapped;
	private boolean unfolded;
	private boolean isFoldingIn;
	/**
	 * Each fold or unfold step takes 40 ms, so ten items animate in about 400 ms.
	 */
	private java.lang.Integer ANIMATE_DELAY = 40;
	// Steps the folding/unfolding animation of the topic list, one item per call
	private Runnable mAnimateList = new Runnable() {
		public void run() {
			int pos = mTextNode.getIndexInList(itemTapped);
			// The icon column appears only when a third language is set and it is not the "none"
			// entry.
			boolean showIcon = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none)); 
			if (isFoldingIn) {
				if (TextNode.mMaxItemsToUnfold > 0) {
					TextNode.mMaxItemsToUnfold = Math.max(0, TextNode.mMaxItemsToUnfold-1);
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					int newpos = mTextNode.getIndexInList(itemTapped);
					// Keep the list top at or above the line just before the tapped item's new
					// index, and never below 0.
					mLastListTopPos = Math.max(Math.min(mLastListTopPos, newpos-1),0);
					// The same pixel offset is reapplied after each adapter swap so the list stays
					// put while the rows change.
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
				} else {
					// Fully folded. Clear the unfolded state before deciding whether to expand a
					// newly tapped item.
					mTextNode.resetUnfolded();
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					mLastListTopPos = Math.max(Math.min(mLastListTopPos, pos),0);
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					// A false value means the tap targeted a closed item, so unfold it next in the
					// same animation.
					if (unfolded == false) {
						isFoldingIn = false;
						mTextNode.setUnfolded(itemTapped, true); 
						mEntries = mTextNode.getTexts();
						mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
					} else {
						// Empty placeholder lines are dropped only once the animation has
						// finished.
						TextNode.mShowEmptyLines = false;
						mEntries = mTextNode.getTexts();
						mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
		       			setListAdapter(mAdapter);
						mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					}
				}
			} else { // unfold
				// Grow the visible item count by one per step until it reaches nUnfoldedItems.
				if (TextNode.mMaxItemsToUnfold < TextNode.nUnfoldedItems) {
					TextNode.mMaxItemsToUnfold = TextNode.mMaxItemsToUnfold+1;
					mEntries = mTextNode.getTexts();
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
					mListView.setSelectionFromTop(mLastListTopPos, mLastListTopFineShift - (mListView.getVerticalFadingEdgeLength()/2 + mListView.getDividerHeight()));
					mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
				} else {
					TextNode.mShowEmptyLines = false;
					mEntries = mTextNode.getTexts();
					// mCurrLevel ends as the index of the last unfolded node.
					for (int i=0; i<mTextNode.mNodes.size(); i++) {
						if (mTextNode.mNodes.get(i).mUnfolded) {
							mCurrLevel = i;
						}
					}
					mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, showIcon);
	       			setListAdapter(mAdapter);
	       			if (pos >= 0) {
	       				// Step the remembered top one row toward the tapped item per tick.
	       				// Scrolling continues only while the list's first visible row matches that
	       				// step. Otherwise the item is placed just below the fading edge and the
	       				// animation stops.
	       				if (Math.abs(pos-mLastListTopPos) > 0) {
	       					mLastListTopPos = mLastListTopPos + (pos<=mLastListTopPos ? -1 : 1);
	       					mListView.setSelectionFromTop(pos, 0);
	       					if (mListView.getFirstVisiblePosition() == mLastListTopPos) {
	       						mHandler.postDelayed(mAnimateList, ANIMATE_DELAY);
	       					} else {
	       						mListView.setSelectionFromTop(pos, mListView.getVerticalFadingEdgeLength()/2);	       						
	       					}
	       				} else {
	       					mListView.setSelectionFromTop(pos, mListView.getVerticalFadingEdgeLength()/2);	
	       				}
	       			}
				}
			}
		}
	};
	
	private boolean mDescriptionCollapseStarted = false;

	private final boolean CONJUGATE_ALL_LANGUAGES = false;
	private final boolean CONJUGATE_ONLY_ONE_VERB_EACH = false;

	private LanguageWizardTask mTask = null;
	private int mProgressTextId = 0;
	private CharSequence mResultText = "";
	private CharSequence mResultTextDlg = "";

	private final java.lang.String REV_MARKER = " (Rev)";
	private final java.lang.String THIRD_MARKER = " (3rd)";

	// Blinks the accented buttons and the help icon, then reschedules itself
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// The arrow icons on Continue and OK blink only during the tour.
			if (mInTour) {
				mContinueButton.setCompoundDrawablesWithIntrinsicBounds(mAccentToggle ? R.drawable.ic_further_right : R.drawable.ic_button_empty, 0, 0, 0);
				mOkButton.setCompoundDrawablesWithIntrinsicBounds(mAccentToggle ? R.drawable.ic_further_right : R.drawable.ic_button_empty, 0, 0, 0);
			}
			if (mHelpButton != null && mAccentHelp) {
				mHelpButton.setImageResource(mAccentToggle ? R.drawable.ic_action_help_bright : R.drawable.ic_action_help);
			}
			accentButton(mWizModButton);
			accentButton(mNativeButton);
			accentButton(mForeignButton);
			accentButton(mDirectionButton);
			mAccentToggle = !mAccentToggle;
			// The toggle has already been flipped here. A true value means the normal drawables
			// were just set (shown for 1000 ms), and false means the bright ones were (shown for
			// 300 ms).
			mAccentHandler.postDelayed(this, mAccentToggle ? 1000L : 300L);
		}
	};
}
