package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

// Language wizard: creates built-in language stacks, adds empty stacks and edits a stack's basic configuration.
public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener,
		DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener,
		View.OnFocusChangeListener {
	private static java.lang.String TAG = "_LanguageWizardPage";

	private ViewGroup mPageGroup;
	private ScrollView mScrollView;
	private TextView mEmptyView;

	private LinearLayout mBottomGroup;
	private Button mOkButton;
	private Button mCancelButton;
	private Button mContinueButton;
	private Button mCleanUpButton;
	private Button mFullConfigButton;
    private Button mCopyFromButton;
    private Button m3WayButton;

	private ViewGroup mTitlebar;
	private ImageButton mTitleImage;
	private TextView mSwipeView;
	private Button mTitleView;
	private ImageButton mFaqButton;
	private ImageButton mHelpButton;

	private TextView mDescriptionLabel;
	private TextView mStacksView;
	private TextView mStacksTitleView;
	private ViewGroup mWizModGroup;
	private Button mWizModButton;
	private ViewGroup mSettingsGroup;
	private ViewGroup mLanguagesGroup;
	private Button mLanguage1Button;
	private Button mLanguage2Button;
	private Button mLanguage3Button;
	private TextView mLanguagesLabel;
	private ViewGroup mNativeGroup;
	private Button mNativeButton;
	private TextView mNativeLabel;
	private ViewGroup mForeignGroup;
	private Button mForeignButton;
	private TextView mForeignLabel;
	private ViewGroup mThirdLangGroup;
	private Button mThirdLangButton;
	private TextView mThirdLangLabel;
    private ViewGroup mField1Group;
    private EditText mField1Edit;
    private ViewGroup mField2Group;
    private EditText mField2Edit;
    private ViewGroup mField3Group;
    private EditText mField3Edit;
	private ViewGroup mCommitOrderGroup;
	private ViewGroup mDirectionGroup;
	private ViewGroup mLearningLevelChecksGroup;
	private Button[] mLLCheckButtons;
    private CheckBox[] mVoiceMP3sChecks;
	private Button mDirectionButton;
	private Button mCommitOrderButton;
	private ViewGroup mLearningLevelGroup;
	private Button mLearningLevelButton;
	private Button mConjugatorButton;
	private LinearLayout mTenseSelectionGroup;
	private Button mTenseSelectionButton;
	private ViewGroup mVoiceMP3sGroup;
	private Button mConvertVoiceMP3sButton;
	private ViewGroup mNamesGroup;
    private EditText[] mNameEdits;
    private TextView[] mNameLabels;
	private ViewGroup[] mNameGroup;
	private ViewGroup mChangeGroup;

	private Button mDecaleonTab;
	private Button mMemorionTab;
	private Button mVerbixTab;
	private TextView mWizardDescriptionLabel;
	private ViewGroup mWizardSelectorGroup;

	private ListView mListView;
    private int mWizMod;
    private int mDirection;
    private int mLearningLevel;
    private java.lang.String mThemeColor;
    private boolean mIsStartingUpAfterInstall;
	private boolean mModeAddVerbix;
	private boolean mModeAddTopic;
    private boolean mModeAddLanguage;
    private boolean mBasicConfig;
	private boolean mAdvancedAddStack;
	private boolean mUseTopics;
	private boolean mEnableThirdLanguage;
	private boolean mDirectionIsSet;

	private java.lang.String mDescription;
	private java.lang.String mLanguages;
	private java.lang.String[] mFieldNames;
	private java.lang.String mOldConfig;
	private java.lang.String mAcValue;
	private java.lang.String mChapter;
	private boolean[] mLLChecks;
	private java.lang.String mLastCreator;

	private Handler mHandler;
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	private CardNode mParentNode;
	private TextNode mTextNode;
	private DialogInterface.OnDismissListener mOnDismissListener;

	private java.lang.String SELECT;
    private java.lang.String mNative;
    private java.lang.String mForeign;
    private java.lang.String mThirdLang;
    private int mAutoCommit;
    private int mCommitOrder;
	private int mCombinedLL;
	private boolean mOkValid;
	CardNode[] mNodes;
	private boolean mAccentHelp;
	private boolean mFirstEntryAfterCreation;
	private java.lang.String[] mLanguageWizardLanguages;
	private java.lang.String[] mSupportedNativeWizardLanguages;
	private java.lang.String[] mSupportedWizardLanguages;
	private java.lang.String[] mDecaleonWizardLanguages;
	private java.lang.String[] mVerbixWizardLanguages;
	private static java.lang.String[] mChapters;
	private java.lang.String[][] mPreviewCardFields;
    private int nFields;
	private boolean mFinish;


	/**
	 * Every change in any of the three name edits re-reads all names, passing false.
	 */
	private class NewTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged( Editable s ) {
			setNamesFromEdits( false );
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mOnDismissListener = this;
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
        // The tour counts as active before step 13, and only in non-expert mode.
        mInTour = Settings.sTourStep < 13 && Settings.notExpertMode;

        // Without a loaded top node there is nothing to configure, so the page closes at once.
        if (mTopNode == null) {
			finish();
			return;
		}

        Tools.initColorScheme(mContext);
		Intent intent = getIntent();

		java.lang.String nodeName = intent.getStringExtra("node");
		mIsStartingUpAfterInstall = intent.getBooleanExtra( "isStartingUpAfterInstall", false );
		// A missing wizMod extra gives -2, the wizard mode with the built-in topic list.
		mWizMod = intent.getIntExtra( "wizMod", -2 );
        mBasicConfig = intent.getBooleanExtra( "basicConfig", false );
		mDescription = intent.getStringExtra("description");
		mLanguages = intent.getStringExtra("languages");
		boolean allowRename = intent.getBooleanExtra( "allowRename", true );
		boolean allowExpert = intent.getBooleanExtra( "allowExpert", true );
        java.lang.String mp3AssistantToDownload = intent.getStringExtra( "mp3AssistantToDownload" );
        java.lang.String mp3LanguageToDownload = intent.getStringExtra( "mp3LanguageToDownload" );
        boolean useLastConfig = intent.getBooleanExtra( "useLastConfig", false );
        // The advanced add-stack bubble applies only in non-expert mode, when adding an empty
        // stack (wizMod -1) outside basic config.
        mAdvancedAddStack = Settings.notExpertMode && mWizMod == -1 && ! mBasicConfig;
		// In tour step 5, an add-empty request (wizMod -1) is turned into wizMod 0 with direction
		// 1. mAdvancedAddStack was computed from -1 on the line before, so it keeps that value.
		if (Settings.sTourStep == 5 && mWizMod == -1) {
		    mWizMod = 0;
		    mDirection = 1;
        }

        try {
            Tools.logProg(TAG + ".onCreate");
            Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode
				+ ", nodeName: " + nodeName + ", isStartingUpAfterInstall: " + mIsStartingUpAfterInstall
                + ", wizMod: " + mWizMod + ", basicConfig: " + mBasicConfig);
            Tools.logProg( ", languages: " + mLanguages + ", allowRename: " + allowRename
                + ", allowExpert: " + allowExpert);
        } catch (Exception e) {
            Tools.handleException(mContext, mHandler, e);
        }

		SELECT = getString( R.string.select_button );
        CardNode node = null;

        try {
            // The limit -1 keeps trailing empty path segments, so "A/B/" yields "A", "B", "". A
            // null or unresolvable path leaves node null, which leads to the not-found dialog
            // below.
            node = mTopNode.getNode( nodeName.split("/", -1) );
			mLastCreator = Settings.sAuthor;
        } catch (Exception e) {
			Tools.handleException(mContext, mHandler, e);
		}

        // An unknown stack offers a feedback mail and finishes the activity when the dialog is
        // dismissed. mFinish marks that this page is already ending.
        if (node == null) {
            Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Alerts.isPositive())
						Alerts.giveEmailFeedback(mContext, "feedback@support.example",
								"Stack not found", "The stack: '" + nodeName + "' cannot be found." +
										"\n\nCircumstances:" + Alerts.getVersionInfo(mContext), null);
					finish( );
				}
			}, R.string.err_stack_not_found, R.string.email_button, R.string.cancel_button );
			mFinish = true;
			return;
        }

        mLanguageWizardLanguages = getResources().getStringArray(R.array.language_wizard_languages);
        mDecaleonWizardLanguages = getResources().getStringArray(R.array.decaleon_wizard_languages);
        mVerbixWizardLanguages = getResources().getStringArray(R.array.verbix_wizard_languages);
        mSupportedNativeWizardLanguages = mSupportedWizardLanguages = mLanguageWizardLanguages;

		boolean flottaPair = Tools.findInStrings(mSupportedWizardLanguages, node.getLanguage1()) >= 0
            && Tools.findInStrings( mSupportedWizardLanguages, node.getLanguage2()) >= 0
            && ! node.getLanguage1().equals( node.getLanguage2());

        boolean decaleonPair = Tools.findInStrings( mDecaleonWizardLanguages, node.getLanguage1()) >= 0
            && Tools.findInStrings( mDecaleonWizardLanguages, node.getLanguage2()) >= 0
            && ! node.getLanguage1().equals( node.getLanguage2());

        boolean verbixPair = Tools.findInStrings( mVerbixWizardLanguages, node.getLanguage3()) >= 0
            && Tools.findInStrings( mVerbixWizardLanguages, node.getLanguage2()) >= 0
            && node.getLanguage1().equals( node.getLanguage2())
            && ! node.getLanguage3().equals( node.getLanguage2());

		// A stack counts as a built-in language stack if any of the three pairs above holds. In
		// the first two pairs both languages must be in the list and must differ. In the third
		// pair, languages 1 and 2 are equal, and languages 3 and 2 differ and are both in the verb
		// list.
		boolean memorionStack = flottaPair || decaleonPair || verbixPair;
		// <editor-fold defaultstate="collapsed" desc="SHOW ADD TOPIC MODE">
		mModeAddTopic = mWizMod == -2
			&& ! ( node instanceof CardTopNode )
            && memorionStack;
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="SHOW ADD VERBIX MODE">
		mModeAddVerbix = mWizMod == -2
			&& node.isMappingWithVerb()
			&& node.getLanguage1().equals(node.getLanguage2())
			&& ! node.getLanguage1().equals( node.getLanguage3());
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="SHOW ADD LANGUAGE MODE">
		mModeAddTopic &= ! mModeAddVerbix;
		// Verb mode takes precedence over topic mode. Within wizard mode (wizMod -2), exactly one
		// of add-topic and add-language is set. Verb mode can still coincide with add-language.
		mModeAddLanguage = mWizMod == -2 && ! mModeAddTopic;
		// </editor-fold>

		java.lang.String s = "";

        // An unsupported pair with both languages set is announced, and the activity finishes when
        // the dialog is dismissed. Setup continues until then.
        if (mWizMod == -2 && ! mModeAddVerbix && ! flottaPair && ! decaleonPair
            && ! node.getLanguage1().equals(s) && ! node.getLanguage2().equals(s)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(
				Tools.addIconsCurly( mContext, new SpannableStringBuilder(
				Alerts.translateWOFlag( mContext, R.string.warn_this_language_combination_is_not_available_in_lw,
				Tools.getLangLong(node.getLanguage1()), Tools.getLangLong(node.getLanguage2()))), 1 ));

			Alerts.oneButton(mContext, new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish(); }}, ssb.toString(), R.string.ok_button ); }

		// The mode is written back into the launch intent, so later getIntent() reads see it.
		intent.putExtra( "addNewLanguage", mModeAddLanguage );

		// Startup, add-language and add-topic share the startup layout; every other mode uses the
		// standard one.
		if (mIsStartingUpAfterInstall || mModeAddLanguage || mModeAddTopic)
			setContentView(R.layout.language_wizard_page_startup);
		else
			setContentView(R.layout.language_wizard_page);
		mBottomGroup = (LinearLayout) findViewById( R.id.bottom_group );
        Tools.revertOrderIfNeeded(mBottomGroup);
		Tools.isLargeScreenWidth( this );
		mTopNode.mWidthDivider = 3;
        mTopNode.setIsPortrait(Tools.sIsPortrait);

        if (mBasicConfig) {
        	// Basic config edits mNodes[0], which is built from the stack's configuration. Its
        	// child array is the stack's own array, assigned, not copied.
        	if (nodeName != null) try {
        	    mParentNode = node.getParent();
				mNodes[0] = new CardNode( mDatabase, mTopNode, mParentNode,
                node.getName(), true, false);
        	    mNodes[0].copyConfigFrom(node);
        	    mNodes[0].mNodes = node.mNodes;

        	    if ( mLanguages != null && ! mLanguages.equals( "" )) {
        	    	// The languages extra holds two or three tab-separated codes that are mapped
        	    	// to long names. An unknown code becomes "". The third language and the third
        	    	// field name are set only with exactly three entries.
        	    	java.lang.String[] ls = mLanguages.split("\t", -1);
        	    	mNative = _ItemListPage.sLanguageGetLongName.get( ls[0] );
        	    	mForeign = _ItemListPage.sLanguageGetLongName.get( ls[1] );
        	    	if ( ls.length == 3 ) mThirdLang = _ItemListPage.sLanguageGetLongName.get( ls[2] );
        	    	if ( mNative == null ) mNative = "";
        	    	if ( mForeign == null ) mForeign = "";
        	    	if ( mThirdLang == null ) mThirdLang = "";
        	    	mNodes[0].setLanguage1( mNative );
					mNodes[0].setLanguage2( mForeign );
					if ( ls.length == 3 ) mNodes[0].setLanguage3( mThirdLang );
					// All eight field names are reset. The first two, or three, are then named
					// after the languages, and the rest keep the Extra labels.
					mNodes[0].setFieldNames( "Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6".split( "\t", -1 ));
					mNodes[0].setFieldName(0, Tools.getLangLong(mNodes[0].getLanguage1()));
                    mNodes[0].setFieldName(1, Tools.getLangLong(mNodes[0].getLanguage2()));
                    if (ls.length == 3) mNodes[0].setFieldName(2, Tools.getLangLong(mNodes[0].getLanguage3()));
        	    }

        	    // With wizMod -1 the copied stack keeps its own wizMod.
        	    if (mWizMod != -1) mNodes[0].setWizMod( mWizMod, true );
        	} catch (Exception e) {
				Tools.logProg("nodeName: " + nodeName);
				Tools.handleException(mContext, mHandler, e);
        	    Alerts.oneButton( mContext, R.string.warn_memorion_could_not_configure_a_stack );
        	} else
         	    Alerts.oneButton( mContext, R.string.warn_no_stack_to_config );
		} else if (nodeName != null) {
			// Outside basic config, the stack named in the intent becomes the parent of the new
			// stacks. Without a name, the top node is the parent.
			mParentNode = mTopNode.getNode( nodeName.split( "/", -1 ));
		} else mParentNode = mTopNode;

		// A description passed in the intent replaces the one on the edited copy. Otherwise the
		// stack's own description is only shown.
		if (mDescription != null) {
		    mNodes[0].setDescription( mDescription );
		} else mDescription = node.getDescription();

		// Static, so the chapter names are loaded once and shared by all instances.
		if (mChapters == null)
			mChapters = getResources().getStringArray( R.array.language_wizard_chapters );

		mPageGroup = (ViewGroup) findViewById( R.id.page );
		LinearLayout pageContent = (LinearLayout) mPageGroup.findViewById(R.id.page_content );
		int maxWidth = (int) getResources().getDimension( R.dimen.dialog_max_width );

		if ( Tools.sDm.widthPixels > maxWidth ) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( maxWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.weight = 1.0f;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			pageContent.setLayoutParams( lp );
        }

		mOkButton = (Button) mBottomGroup.findViewById(R.id.ok_button );
		mCancelButton = (Button) mBottomGroup.findViewById(R.id.cancel_button );
		mContinueButton = (Button) mBottomGroup.findViewById(R.id.continue_button );
		mCleanUpButton = (Button) mBottomGroup.findViewById(R.id.clean_up_button );
		mFullConfigButton = (Button) mBottomGroup.findViewById(R.id.full_config_button );
		mCopyFromButton = (Button) mBottomGroup.findViewById(R.id.copy_from_button );
        m3WayButton = (Button) mBottomGroup.findViewById(R.id.three_way_button );

		mTitlebar = (ViewGroup) ((ViewStub) findViewById(R.id.titlebar_stub)).inflate();
		mTitlebar.setBackgroundColor( Tools.sBarColorBg );
		mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
		mTitlebar.findViewById(R.id.node_button).setVisibility(View.GONE);
		mTitleView = (Button) mTitlebar.findViewById(R.id.node_button);
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22 : 18);
		mTitleView.setGravity(Gravity.CENTER );

		mFaqButton = (ImageButton) mTitlebar.findViewById(R.id.faq_button );
		mHelpButton = (ImageButton) mTitlebar.findViewById(R.id.help_button );

        // The OK button is dark only when adding an empty stack.
        mOkButton.setBackgroundResource( mWizMod == -1 ? Tools.sDarkButtonColorIds[2] : Tools.sButtonColorId );
        mCancelButton.setBackgroundResource(Tools.sButtonColorId);
        mCleanUpButton.setBackgroundResource( Tools.sButtonColorId );
        mContinueButton.setBackgroundResource( Tools.sDarkButtonColorIds[2] );
        mFullConfigButton.setBackgroundResource( Tools.sButtonColorId );
        mCopyFromButton.setBackgroundResource( Tools.sButtonColorId );
        m3WayButton.setBackgroundResource( Tools.sButtonColorId );
		if (mModeAddLanguage || mModeAddTopic) {
			mTitleView.setText(R.string.tittle_built_in_language_stacks);
			mTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_language_wizard, 0, 0, 0);
			mFaqButton.setVisibility(View.VISIBLE);
			Tools.sVerbMap.importMap(mContext);
		}

		if (mIsStartingUpAfterInstall) {
			mTitleView.setText(Html.fromHtml( "Memorion's built-in cards<br/>" + "<small>Create a language pair</small>"));
			mFaqButton.setVisibility(View.GONE);
		}
		mTitleImage.setVisibility(View.GONE);
		mScrollView = (ScrollView) findViewById( R.id.scroll_view );
		mWizModGroup = (ViewGroup) findViewById( R.id.stack_type_group );
		mSettingsGroup = (ViewGroup) findViewById( R.id.settings_group );
		mNativeGroup = (ViewGroup) findViewById( R.id.native_group );
		mForeignGroup = (ViewGroup) findViewById( R.id.foreign_group );
		mThirdLangGroup = (ViewGroup) findViewById( R.id.script_group );
		mField1Group = (ViewGroup) findViewById( R.id.lw_field1_group );
		mField2Group = (ViewGroup) findViewById( R.id.lw_field2_group );
		mField3Group = (ViewGroup) findViewById( R.id.lw_field3_group );
		mCommitOrderGroup = (ViewGroup) findViewById( R.id.commit_order_group );
		mLearningLevelGroup = (ViewGroup) findViewById( R.id.learning_level_group );
		mDirectionGroup = (ViewGroup) findViewById( R.id.direction_group );
		mNamesGroup = (ViewGroup) findViewById( R.id.names_group );
		mChangeGroup = (ViewGroup) findViewById( R.id.change_group );
		mWizModButton = (Button) mWizModGroup.findViewById( R.id.stack_type_button );
		mLanguagesGroup = (ViewGroup) findViewById( R.id.languages_group );
		mLanguage1Button = (Button) mLanguagesGroup.findViewById( R.id.language_1_button );
		mLanguage2Button = (Button) mLanguagesGroup.findViewById( R.id.language_2_button );
		mLanguage3Button = (Button) mLanguagesGroup.findViewById( R.id.language_3_button );
		mNativeButton = (Button) mNativeGroup.findViewById( R.id.native_button );
		mForeignButton = (Button) mForeignGroup.findViewById( R.id.foreign_button );

		mDescriptionLabel = (TextView) findViewById( R.id.description_label );
		if (mDescriptionLabel != null) mDescriptionLabel.setOnClickListener( this );

		mLanguagesLabel = (TextView) mLanguagesGroup.findViewById( R.id.languages_label );
		mNativeLabel = (TextView) mNativeGroup.findViewById( R.id.native_label );
		mForeignLabel = (TextView) mForeignGroup.findViewById( R.id.foreign_label );
		mThirdLangLabel = (TextView) mThirdLangGroup.findViewById( R.id.script_label );
		mThirdLangButton = (Button) mThirdLangGroup.findViewById( R.id.script_button );
		mDirectionButton = (Button) mDirectionGroup.findViewById( R.id.direction_button );
		mCommitOrderButton = (Button) mCommitOrderGroup.findViewById( R.id.commit_order_button );
		mLearningLevelButton = (Button) mLearningLevelGroup.findViewById( R.id.learning_level_button );
		// In basic config, the first name row is the standalone name group; otherwise it is the
		// first row inside the names group. The label and edit below follow the same rule.
		mNameGroup[0] = (ViewGroup) ((mBasicConfig) ? (ViewGroup) findViewById( R.id.lw_name_group)
            : mNamesGroup.findViewById( R.id.lw_name1_group));
		mNameGroup[1] = (ViewGroup) mNamesGroup.findViewById( R.id.lw_name2_group);
		mNameGroup[2] = (ViewGroup) mNamesGroup.findViewById( R.id.lw_name3_group);
		mStacksTitleView = (TextView) findViewById(R.id.stack_title);
        mStacksView = (TextView) findViewById(R.id.stack_view);
		mField1Edit = (EditText) findViewById( R.id.lw_field1_edit );
		mField2Edit = (EditText) findViewById( R.id.lw_field2_edit );
		mField3Edit = (EditText) findViewById( R.id.lw_field3_edit );
        Tools.setEditTextBg(mField1Edit);
        Tools.setEditTextBg(mField2Edit);
        Tools.setEditTextBg(mField3Edit);
        mField1Edit.setOnTouchListener(this);
        mField1Edit.setOnClickListener(this);
        mField1Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
        mField2Edit.setOnTouchListener(this);
        mField2Edit.setOnClickListener(this);
        mField2Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
        mField3Edit.setOnTouchListener(this);
        mField3Edit.setOnClickListener(this);
        mField3Edit.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );

        mNameLabels[0] = mBasicConfig ? (TextView) findViewById( R.id.lw_name_label)
            : (TextView) findViewById( R.id.lw_name1_label);
        mNameLabels[1] = (TextView) findViewById( R.id.lw_name2_label);
        mNameLabels[2] = (TextView) findViewById( R.id.lw_name3_label);

        mNameEdits[0] = mBasicConfig ? (EditText) findViewById( R.id.lw_name_edit)
            : (EditText) findViewById( R.id.lw_name1_edit);
        mNameEdits[1] = (EditText) findViewById( R.id.lw_name2_edit);
        mNameEdits[2] = (EditText) findViewById( R.id.lw_name3_edit);

        for (int i = 0; i < 3; i++) {
        	mNameEdits[ i ].addTextChangedListener( new NewTextWatcher());
            mNameEdits[ i ].setOnClickListener( this );
            mNameEdits[ i ].setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, R.drawable.ic_thumbs_delete, 0 );
            mNameEdits[ i ].setOnTouchListener(this);
            Tools.setEditTextBg(mNameEdits[i]);
		}

		// The focus listeners are attached only after the delay: 500 ms in basic config, the next
		// handler pass otherwise. Focus changes during the initial setup are therefore not
		// reported.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					mNameEdits[i].setOnFocusChangeListener(_LanguageWizardPage.this);
				}
			}
		}, mBasicConfig ? 500 : 0);

		mNameEdits[0].setEnabled( allowRename );
		mFullConfigButton.setVisibility( allowExpert ? View.VISIBLE : View.GONE );
        mSwipeView = (TextView) findViewById(R.id.swipe_label);

		// The full-config button shows only in basic config, in expert mode, and when allowExpert
		// is set.
		if ( ! mBasicConfig || Settings.notExpertMode )
			mFullConfigButton.setVisibility( View.GONE );
		// Copy-from needs another stack to copy from. In basic config the parent has the edited
		// stack plus at least one more; when adding an empty stack, any existing sibling is
		// enough.
		if ( mParentNode != null && ( mBasicConfig && mParentNode.getnNodes() > 1
            || mWizMod == -1 && mParentNode.getnNodes() > 0 ))
			mCopyFromButton.setVisibility( View.VISIBLE );

        if (mBasicConfig) {
        	mStacksTitleView.setVisibility( View.GONE );
        	mFaqButton.setVisibility( View.VISIBLE );
		}

        // The intro bubble depends on mode: stack-type help for advanced add, extended labels for
        // a plain add, startup or advanced intro otherwise. In expert mode it is shown only for
        // add-language or an empty collection.
        if (Settings.notExpertMode) {
        	if ( mAdvancedAddStack ) {
				if (mBubbleGroup == null) initBubbleGroup();
				mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.add_node_stack_type), false));
			} else if ( ! mIsStartingUpAfterInstall && ! mModeAddLanguage ) {
				((TextView) findViewById(R.id.native_label)).setText(R.string.native_label_ext);
				((TextView) findViewById(R.id.foreign_label)).setText(R.string.foreign_label_ext);
				((TextView) findViewById(R.id.script_label)).setText(R.string.third_label_ext);
			} else {
				if (mBubbleGroup == null) initBubbleGroup();
				mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, mIsStartingUpAfterInstall
	                ? getText(R.string.lw_startup_intro) : getText(R.string.lw_advanced_intro), false));
				((TextView) mBubbleTextSwitcher.getCurrentView()).setOnTouchListener( null );
			}
        } else if (mModeAddLanguage) {
			if (mBubbleGroup == null) initBubbleGroup();
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getText(R.string.lw_advanced_intro), false));
			((TextView) mBubbleTextSwitcher.getCurrentView()).setOnTouchListener(null);
		} else if ( mTopNode.getnTotal( null ) == 0) {
			if ( mBubbleGroup == null ) initBubbleGroup();
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext,
				getText( R.string.lw_reinstall_intro ), false) );
		}

		// This one-time hint appears only for a German native user adding topics to a
		// German–Spanish stack in a non-empty collection.
		if ( Settings.testInitialContextHelpFlag( 107 )
			&& Settings.sNativeLanguage.equals( "German (De)" )
            && mModeAddTopic
            && node != null
			&& node.getLanguage1().equals( "German (De)" )
			&& node.getLanguage2().equals( "Spanish (Es)" )
			&& mTopNode.getnTotal( null ) > 0 ) {
			if ( mBubbleGroup == null ) initBubbleGroup();
            mBubbleTextSwitcher.setBackgroundResource( R.drawable.info_bulb_cross);
			mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, getString( R.string.spanisch_5000_hint ), false));
		}

        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyView = (TextView) findViewById(android.R.id.empty);
		mListView.setCacheColorHint( Tools.sPageColors[ 0 ]);
		mPageGroup.setBackgroundColor( Tools.sPageColors[ 0 ]);

        if (mWizMod == -2) {
			mListView.setOnTouchListener(this);
			mListView.setDrawSelectorOnTop(false);
            mListView.setVerticalFadingEdgeEnabled(true);
            mListView.setItemsCanFocus(false);

			// Wizard source 0 is used after install. The source tabs appear only for the second
			// pair type or in add-language mode. Source 2 is the one chosen for verb stacks.
			if (mIsStartingUpAfterInstall) FileIo.sWizardSource = 0;
			else if (decaleonPair || mModeAddLanguage) {
				mWizardSelectorGroup = (ViewGroup) ((ViewStub) findViewById( R.id.wizard_selector_stub)).inflate();
				mMemorionTab = (Button) mWizardSelectorGroup.findViewById( R.id.memorion_tab );
				mDecaleonTab = (Button) mWizardSelectorGroup.findViewById( R.id.decaleon_tab );
                mVerbixTab = (Button) mWizardSelectorGroup.findViewById( R.id.verbix_tab );

				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_button_verbix);
				// The icon is scaled to 42/50 of its size. The multiplication comes first, so a
				// 100 px side becomes 100 * 42 / 50 = 84 px; dividing first would give 42 / 50 =
				// 0.
				Bitmap scaleBm = Bitmap.createScaledBitmap(bm, bm.getWidth() * 42 / 50, bm.getHeight() * 42 / 50, true);
				BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), scaleBm);
				mVerbixTab.setCompoundDrawablesWithIntrinsicBounds(bd, null, null, null);
                mVerbixTab.setVisibility( mModeAddLanguage ? View.VISIBLE : View.GONE );

                // A verb stack in add-language mode shows only the verb tab and takes its foreign
                // language from language 2.
                if ( mModeAddLanguage && mModeAddVerbix) {
                	mMemorionTab.setVisibility( View.GONE );
                    mDecaleonTab.setVisibility( View.GONE );
                    FileIo.sWizardSource = 2;
                    mForeign = node.getLanguage2();
                }

				mTenseSelectionGroup = (LinearLayout) findViewById( R.id.tense_selection_group );
				mTenseSelectionButton = (Button) mTenseSelectionGroup.findViewById( R.id.tense_selection_button );
				mConjugatorButton = (Button) mTenseSelectionGroup.findViewById( R.id.conjugator_button );
        		if (Tools.isVolkersDevice) mConjugatorButton.setVisibility(View.VISIBLE);

				if ( mModeAddLanguage ) {
					if ( FileIo.sWizardSource == 2) mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext,
                    getText(R.string.lw_verbix_intro), false));
				} else {
					// Outside verb mode, a leftover source 2 from an earlier page falls back to 0.
					if ( ! mModeAddVerbix && FileIo.sWizardSource == 2) {
						FileIo.sWizardSource = 0;
					}

					// With only the second pair type, its tab is forced (source 1). With only the
					// first, the selector is hidden (source 0). With both, the tabs stay and the
					// current source is kept.
					if (decaleonPair && ! flottaPair) {
						mMemorionTab.setVisibility( View.GONE );
						FileIo.sWizardSource = 1;
					} else if (! decaleonPair && flottaPair) {
						mWizardSelectorGroup.setVisibility(View.GONE);
						FileIo.sWizardSource = 0;
					}
				}

				// A pending MP3 download chooses the source: "LW" gives 0, any other value gives
				// 1. This overrides the choice above.
				if ( mp3AssistantToDownload != null )
					FileIo.sWizardSource = ! mp3AssistantToDownload.equals( "LW" ) ? 1 : 0;
				mWizardDescriptionLabel = (TextView) findViewById(R.id.wizard_description_label);
				mWizardDescriptionLabel.setVisibility(View.VISIBLE);
	        }

	        mLearningLevelChecksGroup = (ViewGroup) ((ViewStub)
	            findViewById( mModeAddLanguage ? R.id.learning_level_checks_stub_1 : R.id.learning_level_checks_stub_2 )).inflate();
	        mLearningLevelChecksGroup.setBackgroundResource(Tools.sColorBarId[3]);
	        ((TextView) mLearningLevelChecksGroup.findViewById(R.id.ll_label)).setText(
				Tools.enrichText(mContext, getText(R.string.ready_to_activate), true) );
	        mLLCheckButtons[0] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_a1_check);
	        mLLCheckButtons[1] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_a2_check);
	        mLLCheckButtons[2] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_b1_check);
	        mLLCheckButtons[3] = (Button) mLearningLevelChecksGroup.findViewById(R.id.ll_b2_check);

	        // Learning-level bits map to the four buttons: 0x02 A1, 0x04 A2, 0x10 B1, 0x20 B2. A
	        // top-node parent or level 0 checks all four. For example, level 0x16 checks A1, A2
	        // and B1 and leaves B2 unchecked.
	        if (mParentNode instanceof CardTopNode || mParentNode.getLearningLevel() == 0) {
				mLLChecks[ 0 ] = mLLChecks[ 1 ] = mLLChecks[ 2 ] = mLLChecks[ 3 ] = true;
			} else {
				mLLChecks[ 0 ] = (mParentNode.getLearningLevel() & 0x02) > 0;
				mLLChecks[ 1 ] = (mParentNode.getLearningLevel() & 0x04) > 0;
				mLLChecks[ 2 ] = (mParentNode.getLearningLevel() & 0x10) > 0;
				mLLChecks[ 3 ] = (mParentNode.getLearningLevel() & 0x20) > 0;
			}

	        // Seven icons are listed, but only the first mLLChecks.length are used, in step with
	        // the four buttons bound above.
	        int[] checksIconId = { R.drawable.ic_button_ll_a1, R.drawable.ic_button_ll_a2,
	            R.drawable.ic_button_ll_b1, R.drawable.ic_button_ll_b2,
	            R.drawable.ic_button_ll_c1, R.drawable.ic_button_ll_c2,
	            R.drawable.ic_button_ll_ex };

			for ( int i = 0; i < mLLChecks.length; i++ ) {
				mLLCheckButtons[ i ].setBackgroundResource(
					mLLChecks[ i ] ? R.drawable.button_check : R.drawable.bottom_button );

				Bitmap bm = BitmapFactory.decodeResource( getResources(), checksIconId[ i ]);
				mLLCheckButtons[ i ].setCompoundDrawablesWithIntrinsicBounds( null,
	                new BitmapDrawable( getResources(), bm ), null, null );
			}

			updateLearningLevelTexts(-1);
			mVoiceMP3sGroup = (ViewGroup) ((ViewStub) findViewById(mModeAddLanguage ? R.id.enable_voice_mp3s_stub_1
					: R.id.enable_voice_mp3s_stub_2)).inflate();
			mVoiceMP3sGroup.setVisibility(View.VISIBLE);

			mVoiceMP3sChecks[0] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_1 );
			mVoiceMP3sChecks[1] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_2 );
			mVoiceMP3sChecks[2] = (CheckBox) mVoiceMP3sGroup.findViewById( R.id.voice_mp3s_check_3 );

			mConvertVoiceMP3sButton = (Button) findViewById( mModeAddLanguage ? R.id.convert_voice_mp3s_button_1
					: R.id.convert_voice_mp3s_button_2);
			if ((mModeAddLanguage || mModeAddTopic) && Tools.isVolkersDevice)
	            mConvertVoiceMP3sButton.setVisibility( View.VISIBLE );

			mOkButton.setText( R.string.create_button );
			LinearLayout.LayoutParams lpg;

	        // After install and in add-language mode, the topic list is hidden and the scroll view
	        // takes the full height (weight 1). Otherwise the scroll view only wraps its content.
	        if (mIsStartingUpAfterInstall || mModeAddLanguage) {
	        	if (mIsStartingUpAfterInstall) {
	        	    mContinueButton.setVisibility(View.VISIBLE);
	        	    mOkButton.setVisibility(View.GONE);
				} else {
					mOkButton.setText(FileIo.sWizardSource == 2 ? "Create Cards" : "Create Language");
	                mCleanUpButton.setVisibility(FileIo.sWizardSource == 2 ? View.VISIBLE : View.GONE);
	            }
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.GONE);

	            // With no stacks at all, the buttons offer "use this pair" and "create own
	            // stacks". The forceStack extra removes the second choice.
	            if (mTopNode.getnNodes() == 0) {
					mContinueButton.setText(R.string.use_above_pair_button);
					mCancelButton.setText(R.string.create_own_stacks_button);
					mCancelButton.setBackgroundColor(getResources().getColor(R.color.transparent));
					if (getIntent().getBooleanExtra("forceStack", false))
						mCancelButton.setVisibility(View.GONE);
				}

				lpg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
			} else lpg = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT, 0);

	        setTopics(FileIo.sWizardSource);
	        mScrollView.setLayoutParams(lpg);
		} else {
		    mListView.setVisibility( View.GONE );
            mEmptyView.setVisibility( View.GONE);
		    LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
            mScrollView.setLayoutParams(lpg);
		}

        // Reset so that each mode below starts from an empty native language.
        mNative = "";

		// The device locale code is mapped to a long language name, falling back to English. A
		// mapped name also becomes the stored native language. Settings.mContext is set first,
		// before that call.
		if ( mIsStartingUpAfterInstall ) {
			java.lang.String l = Locale.getDefault().getLanguage();
			l = _ItemListPage.sLanguageGetLongName.get( l );

			if (l == null || l.length() == 0) mNative = "English (En)";
			else {
				mNative = l; Settings.mContext = this;
				Settings.setNativeLanguage( mNative );
            }

        } else if (mModeAddTopic) {
        	mNative = node.getLanguage1();
            mForeign = node.getLanguage2();
            // The third language is taken over only in expert mode and only for wizMod 4.
            mThirdLang = Settings.notExpertMode || node.getWizMod() != 4 ? "" : node.getLanguage3();
            mEnableThirdLanguage = ! mThirdLang.equals( "" );
        } else if (mWizMod == 3 || mWizMod == 4) mNative = Settings.sNativeLanguage;
		else if (mModeAddLanguage && mModeAddVerbix) {
			mNative = node.getLanguage3();
			mForeign = node.getLanguage2();
			mThirdLang = "";
		}

		mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
		mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
		mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
        // An empty native language falls back to the text the native button already shows.
        if ( mNative.equals( "" )) mNative = mNativeButton.getText().toString();
		mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));

        // Outside topic and verb modes, foreign and third language are read back from the button
        // texts.
        if ( ! mModeAddTopic && ! mModeAddVerbix) {
        	mForeign = mForeignButton.getText().toString();
        	mThirdLang = mThirdLangButton.getText().toString();
        }

		if ( Settings.notExpertMode ) {
		    mAutoCommit = 0;
		    mChapter = "Start";
		    mDirection = 1;
		    // Startup and add-language on screens wider than 1.8 inches use direction 2 instead of
		    // 1.
		    if ( ( mIsStartingUpAfterInstall || mModeAddLanguage) && Tools.sScreenWidthInInch > 1.8) mDirection = 2;
		}

        if (mBasicConfig) {
        	CardNode tn = mNodes[0];
			java.lang.String n = null;

            if (mFirstEntryAfterCreation) {
                n = getIntent().getStringExtra("highlightViewByName");
				highLightView(n);
                mFirstEntryAfterCreation = false;
            }

			// Snapshot of the configuration before any change made on this page.
			mOldConfig = mNodes[0].generateSaveString(true);
            mCommitOrderGroup.setVisibility(View.VISIBLE);
            if (mLearningLevelGroup != null && tn != null) {
                mLearningLevelGroup.setVisibility(tn.getCombinedLL(null)
                    + tn.getLearningLevel() > 0 ? View.VISIBLE : View.GONE);
			}

			if ( ! tn.getDescription().equals( "" )) {
				mDescriptionLabel.setVisibility( View.VISIBLE );
				java.lang.String d = tn.getDescription();
				boolean modified = false;

				// Descriptions with more than three line breaks are cut to their first four lines.
				// For example, "a\nb\nc\nd\ne" becomes "a\nb\nc\nd...".
				if ( Tools.countOccurrences( d, "\n" ) > 3 ) {
				    int end = d.indexOf( '\n' ) + 1;       // Start of the second line.
					end = d.indexOf( '\n', end ) + 1;      // Start of the third line.
				    end = d.indexOf( '\n', end ) + 1;      // Start of the fourth line.
				    end = d.indexOf( '\n', end );          // Line break ending the fourth line.
					d = d.substring( 0, end ) + "...";
                    modified = true;
                }

                // After the line cut, the text is also capped at 200 characters plus "...".
                if ( d.length() > 200 ) {
                    d = d.substring( 0, 200 ) + "...";
					modified = true;
				}

                // Only a shortened description gets the smaller font and the preview icon.
                if (modified) {
                    d = "<small>" + d + "</small>";
					mDescriptionLabel.setCompoundDrawablesWithIntrinsicBounds( 0, 0,
						R.drawable.ic_button_preview, 0 );
				}

                // Line breaks are turned into <br> because Html.fromHtml ignores plain newlines.
                mDescriptionLabel.setText(Html.fromHtml(d.replace("\n", "<br>")));
            }

            mWizMod = tn.getWizModDirect();
            mNameEdits[0].setText( Tools.addIconsCurly( mContext, tn.getName(),
                ! mBasicConfig ? 1 : 0));

            mThemeColor = tn.getThemeColor();
            mFieldNames = tn.getFieldNames().clone();
            nFields = tn.getFieldsToShow();
            mAutoCommit = tn.getAuto();
            java.lang.String[] vals = getResources().getStringArray(R.array.auto_awake_values);
			// The stored auto value is capped at the last index of auto_awake_values. With 3
			// values, a stored 7 becomes 2, so the array access below stays in range.
			mAutoCommit = Math.min( mAutoCommit, vals.length - 1 );
			mAcValue = vals[ mAutoCommit ];
            // In basic config the direction is derived from the stack's wizMod and mapping name,
            // not read from the stack.
            mDirection = _StackConfigPage.getDirection( mWizMod, tn.getMappingName());
            mCommitOrder = tn.mCommitOrder;
            mLearningLevel = tn.getLearningLevel();
            mCombinedLL = tn.getCombinedLL(null);

			setCommitOrderButton();

			// WizMods 0, 1, 5 and 6 fill the compact language buttons. WizMods 2, 3 and 4 fill the
			// separate buttons and show SELECT for an empty language.
			switch (mWizMod) {
                case 0:
                case 1:
                    mLanguagesLabel.setText(R.string.languages_label); mNative = tn.getLanguage1();
					mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2();
					mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3();
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;
                case 2:
                    mNativeLabel.setText(R.string.simple_language1_field1);
					mForeignLabel.setText(R.string.simple_language2_field2);
					// falls through to the shared language setup
				case 3:
				case 4:
					if (mWizMod == 3 || mWizMod == 4) {
						mNativeLabel.setText(R.string.native_label_field1);
	                    mForeignLabel.setText(R.string.foreign_label_field2);
	                    mThirdLangLabel.setText(R.string.third_label_field3);
	                }
					mNative = tn.getLanguage1();
	                mNativeButton.setText(Tools.addIconsRound( mContext, mNative.equals( "" ) ? SELECT : mNative, 0 ));
	                mForeign = tn.getLanguage2();
	                mForeignButton.setText(Tools.addIconsRound( mContext, mForeign.equals( "" ) ? SELECT : mForeign, 0 ));
					mThirdLang = tn.getLanguage3();
	                // WizMods 2 and 3 never carry a third language.
	                if (mWizMod == 2 || mWizMod == 3)
	                    mThirdLang = "";
	                mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang.equals( "" ) ? SELECT : mThirdLang, 0 ));
	                break;
                case 5:
                    mLanguagesLabel.setText(R.string.languages_label); mNative = tn.getLanguage1();
					mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2();
					mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3();
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;
                case 6:
					mLanguagesLabel.setText(R.string.conjugation_languages_label);
					mNative = tn.getLanguage1(); mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
					mForeign = tn.getLanguage2(); mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));
					mThirdLang = tn.getLanguage3(); mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					break;

                default:
                    break;
			}

            // An unset wizMod or unknown direction sends the user straight to the full
            // configurator.
            if ( mWizMod == -1 || mDirection == -1) onClick(mFullConfigButton);
            mNameGroup[ 0 ].setVisibility( View.VISIBLE );
			setWizMod(mWizMod);
			mOkValid = true;
		} else {
			if ( mIsStartingUpAfterInstall || mModeAddLanguage) {
				mNativeLabel.setText(R.string.pick_native_label);
				mForeignLabel.setText(R.string.pick_foreign_label);
				mThirdLangLabel.setText(R.string.pick_third_label);
			} else {
				mNativeLabel.setText(R.string.native_label);
				mForeignLabel.setText(R.string.foreign_label);
				mThirdLangLabel.setText(R.string.third_label);
			}

			java.lang.String[] config = Settings.getLanguageWizardConfig().split("\t", -1);
            java.lang.String language1 = intent.getStringExtra("language1");

			// && binds tighter than ||, so the second branch below runs for (more than one config
			// entry and wizMod -2) or for add-topic mode regardless of the config.
			if (language1 != null) {
                mNative = language1;
                mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeign = intent.getStringExtra("language2");
                mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mThirdLang = intent.getStringExtra("language3");
                mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));

            } else if (config.length > 1 && mWizMod == -2 || mModeAddTopic) {
                java.lang.String[] languages = mParentNode.getLanguageWizardLanguages(mTextNode, mUseTopics);

				if (! mModeAddTopic) {
				    if (languages != null) {
				        mNative = languages[0]; mForeign = languages[1]; mThirdLang = languages[2];
				        if ( mNative.equals( "" )) mNative = SELECT;
                        if ( mForeign.equals( "" )) mForeign = SELECT;
                    } else if ( ! mModeAddVerbix) {
                        // Without stored wizard languages, the native language setting is used and
                        // the foreign language is left to be selected.
                        mNative = Settings.sNativeLanguage; mForeign = SELECT; mThirdLang = "";
                    }
                } else mCancelButton.setText("Exit");

                mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));
			    if ( config.length > 9) {
			        mChapter = config[ 3 ];
					mDirection = java.lang.Integer.parseInt( config[ 4 ]);
                    setDirectionButton(getDirectionCharSeq());
                    mAutoCommit = 0;
					mStacksView.setText(Tools.addIconsCurly(mContext, config[9], 1));
                }

            } else if (useLastConfig && Settings.sLastWizMod != -1) {
				// The last add-stack choices are reused. A stored third language of "None" is
				// shown as unselected.
				mWizMod = Settings.sLastWizMod;
				mNative = Settings.sLastLang1;
				mForeign = Settings.sLastLang2;
				mThirdLang = Settings.sLastLang3;
				if ( mThirdLang.equals( "None" )) mThirdLang = SELECT;
				mDirection = Settings.sLastDirection;

				mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
				mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
				mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0 ));
				mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1 ));

                if (! mThirdLang.equals( SELECT )) {
					mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2 ));
					mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));
                }

				// The name is selected, and after 100 ms a synthetic tap on the field follows,
				// with the cursor then moved to the end.
				mNameEdits[ 0 ].setSelection(0, mNameEdits[0].getText().length() );
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mNameEdits[0].dispatchTouchEvent( MotionEvent.obtain
							( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
						mNameEdits[0].dispatchTouchEvent( MotionEvent.obtain
							( SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0));
						mNameEdits[0].setSelection(mNameEdits[0].getText().length());
					}}, 100 );
			}

	        if (mIsStartingUpAfterInstall) mChapter = "Start";
        }

        // Saved state is applied last and overrides the mode-specific values above. Missing
        // direction, commit order and learning level become -1, and missing field count becomes 4.
        if (savedInstanceState != null) {
            mLastCreator = savedInstanceState.getString("lastCreator");
            mNative = savedInstanceState.getString("native");
            mForeign = savedInstanceState.getString("foreign");
            mThirdLang = savedInstanceState.getString("thirdLang");
            mDirection = savedInstanceState.getInt("direction", -1);
            mCommitOrder = savedInstanceState.getInt("commitOrder", -1);
            mLearningLevel = savedInstanceState.getInt("learningLevel", -1);
            mAutoCommit = savedInstanceState.getInt("autoCommit", 0);
            mWizMod = savedInstanceState.getInt("wizMod", mWizMod);
            mEnableThirdLanguage = savedInstanceState.getBoolean("enableThirdLanguage", mEnableThirdLanguage );
            mThemeColor = savedInstanceState.getString("themeColor");
            mFieldNames = savedInstanceState.getStringArray("fieldNames");
            nFields = savedInstanceState.getInt("nFields", 4);
            mDirectionIsSet = savedInstanceState.getBoolean("directionIsSet", false);
            mNativeButton.setText(Tools.addIconsRound( mContext, mNative, 0 ));
            mForeignButton.setText(Tools.addIconsRound( mContext, mForeign, 0 ));
            mThirdLangButton.setText(Tools.addIconsRound( mContext, mThirdLang, 0 ));

            mLanguage1Button.setText(Tools.roundToShortLanguage( mContext, mNative, 1, 0));
            mLanguage2Button.setText(Tools.roundToShortLanguage( mContext, mForeign, 1, 1));
            mLanguage3Button.setText(Tools.roundToShortLanguage( mContext, mThirdLang, 1, 2));
            mChapter = savedInstanceState.getString( "chapter" );

			// Restored theme, field names and field count are pushed into every stack copy that
			// exists.
			for ( int i = 0; i < 3; i++ ) {
				if (mNodes[ i ] != null) {
					mNodes[ i ].setThemeColor( mThemeColor );
					mNodes[ i ].setFieldNames( mFieldNames );
					mNodes[ i ].setFieldsToShow( nFields );
				}
			}

			mOldConfig = savedInstanceState.getString("oldConfig");
			mFirstEntryAfterCreation = false;
        }

		// The direction and learning-level buttons are filled only for a set value (direction 0 or
		// more, learning level above 0).
		if (mDirection >= 0) setDirectionButton( getDirectionCharSeq());
		if (mLearningLevel > 0) setLearningLevelButton();
        if ( mWizMod == -2 ) {
            // Voice MP3s are offered only if the native or foreign language has a voice and the
            // source is 0 or 1.
            boolean isVoiceSupported = ( Tools.isMP3VoiceAvailable( getResources(), mNative )
                || Tools.isMP3VoiceAvailable( getResources(), mForeign ))
                && ( FileIo.sWizardSource == 0 || FileIo.sWizardSource == 1 );

			mVoiceMP3sGroup.setVisibility( isVoiceSupported ? View.VISIBLE : View.GONE );
            if (mModeAddTopic && isVoiceSupported) {
                int[] useMP3s = mParentNode.getUseMP3s();
                // The parent's MP3 flags drive the checkboxes one to one, so getUseMP3s must not
                // return more than three entries.
                for ( int i = 0; i < useMP3s.length; i++ )
                    mVoiceMP3sChecks[ i ].setChecked( useMP3s[ i ] > 0 );

				// After 600 ms, the checkbox of the language whose MP3s are to be downloaded gets
				// an arrow. The third is marked only if the third language is enabled.
				if (mp3LanguageToDownload != null) mHandler.postDelayed( new Runnable() {
					@Override
					public void run() {
						if ( mNative.equals( mp3LanguageToDownload ))
							mVoiceMP3sChecks[ 0 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
						if ( mForeign.equals( mp3LanguageToDownload ))
							mVoiceMP3sChecks[ 1 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
						if ( mThirdLang.equals( mp3LanguageToDownload ) && mEnableThirdLanguage)
							mVoiceMP3sChecks[ 2 ].setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_further_left, 0 );
					}}, 600 );
			}

			setVoiceMP3sChecks();
		}

        // The three-way button appears only in expert mode, add-language, wizard mode without
        // source 2, with a foreign language set and no third language yet.
        m3WayButton.setVisibility( Settings.isExpertMode && ! mEnableThirdLanguage && mWizMod == -2
            && FileIo.sWizardSource != 2 && isLanguageSet( mForeign ) && mModeAddLanguage
            ? View.VISIBLE : View.GONE );

        // Which one-time help flag, or the tour, accents the help button depends on the page mode.
        if ( Settings.sHighlightNextStep ) {
            if ( mBasicConfig ) {
                if ( Settings.testInitialContextHelpFlag( 15 ) || mInTour ) mAccentHelp = true;
            } else {
                if ( mWizMod == -2 ) {
					if ( Settings.testInitialContextHelpFlag( 5 ) && ! mIsStartingUpAfterInstall ) mAccentHelp = true;
                } else if ( mWizMod >= -2 && Settings.testInitialContextHelpFlag( 14 )) mAccentHelp = true;
                else if (mWizMod >= -1 && mInTour) mAccentHelp = true;
            }
        }

        if (mWizMod != -2) {
        	if (mBasicConfig) mTitleView.setText(R.string.basic_config_page); else {
				mTitleView.setText(R.string.add_empty_node_page);
				setDirectionButton("");
			}

			mTitleView.setCompoundDrawablesWithIntrinsicBounds( mBasicConfig
                ? R.drawable.ic_button_config : R.drawable.ic_button_add_stack, 0, 0, 0);
        }

        mSwipeView.setVisibility(View.VISIBLE);
        // In add mode the extra hint is left out (s is "").
        mSwipeView.setText( "Tap the previews." + (mBasicConfig
            ? "\n\nMore properties in Expert (mode) Configurator" : s ));

        // The topic list is built only once a native language is chosen.
        if ( mWizMod == -2 && isLanguageSet( mNative ) ) initAdapter();
        // Up to 10 cards of the edited stack are read, 8 fields each, for the previews. With 3
        // cards the query limit is "3".
        if (! mBasicConfig) setStacks(); else if (mNodes[0].getnTotalDirect() > 0) mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The limit argument is a string, so the count is passed through
                    // String.valueOf.
                    Cursor c = mDatabase.queryCursor(false, false, "FlashCards", new java.lang.String[]
                        {"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8" },
                        mNodes[0].getSqlFullNameExact(), null, null, null, null,
                        java.lang.String.valueOf(Math.min(10, mNodes[0].getnTotalDirect())));

                    int cardCount = c.getCount();
                    mPreviewCardFields = new java.lang.String[cardCount][8];
                    for (int i = 0; i < cardCount; i++) {
                        c.moveToPosition(i);
                        for (int j = 0; j < 8; j++)
                            mPreviewCardFields[i][j] = c.getString(j);
                    }

                    // The swipe hint appears only when at least one preview row was read.
                    if (cardCount > 0)
                        mSwipeView.setText("Tap and swipe the previews.");
                }
            }, 200 );
	}
}
