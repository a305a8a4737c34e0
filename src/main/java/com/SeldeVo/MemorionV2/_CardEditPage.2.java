package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This is the card editor page. It binds eight field slots, each made of a group, a label and an
 * edit, and shows different button sets for expert, non-expert and total fitness modes.
 */
@SuppressWarnings({"PublicConstructor","PrimitiveArrayArgumentToVariableArgMethod","FieldMayBeFinal"})
public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener, View.OnFocusChangeListener, RecognitionListener {

    private int mCardIdx;
    private int mComCode;
    private int mComStage;
    private int mSelStart;
    private int mSelEnd;
    private int mRestoreIdx;
    private boolean mIsTotalFitness;

    @SuppressWarnings("FieldCanBeLocal")
    private View mSwapButton;
    private int mSelIdx;
    private int mPhotoIdx;
    private int mAudioIdx;

    private String mSearchPatternText;
    private Pattern mSearchPattern;
    private _CardEditPage mCardEditPage;

    private int mDisplayOrientation;

    @SuppressWarnings("FieldCanBeLocal")
    private View mAddVoiceButton;

    private View mBufferButton;
    private int mBottomExtraGroupVisibleId;

    private View mClozeAssistantButton;

    private ImageButton mCreateNewButton;

    private Button mCreateNextButton;

    private ImageButton mDownButton;

    private CheckBox mEditHintsCheckbox;
    private ViewGroup mEditHintsGroup;
    private ViewGroup mEditsGroup;
    private CharSequence[] mCartoonTexts;

    private int [] mFieldGroupIds;
    private int [] mFieldNameIds;
    private int [] mFieldEditIds;

    private ViewGroup [] mFieldGroups;
    private TextView [] mFieldLabels;
    private EditText [] mFieldEdits;

    private String [] mDefFields;
    private float mEditTextSize;

    private Button mAnswerModeButton;
    private ImageButton mLearningLevelButton;
    private ImageButton mBookmarkedButton;

    private int mFilterPos;
    private int mFilterMaxPos;
    private String mFilterText;
    private String mOrderBy;
    private int mCardMode;

    private ImageButton mDoneButton;
    private ImageButton mAddCardButton;
    private Button mNextCardButton;
    private Button mCardSwitchButton;

    private ImageButton mAddFamilyButton;

    private ImageButton mSearchButton;
    private ImageButton mLookupButton;
    private View mHelpButton;
    private ImageButton mMoreMenuButton;

    private String mFileName;
    private boolean mShowIconsOnLeft;

    private View mAddStyleButton;
    private ViewGroup mNavigateOverlayGroup;
    private ViewGroup mPreviewGroup;

    final int NUM_LINK_BUTTONS;

    private View mAddMediaButton;
    private View mAddSymbolButton;
    private ViewGroup mBottomGroup;
    private CardDatabase mDatabase;
    private View mDiscardButton;
    private ViewGroup mFunctionsGroup;
    private boolean mIsWizardGenerated;
    private View mMoreButton;
    private Button mNodeButton;
    private View mOkButton;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private ImageButton mOrderButton;
    private Button[] mPeerButtons;
    private TextView mPeerLabel;
    private ImageButton mPeerMoreButton;
    private ImageButton mRedoButton;
    private RelativeLayout mRelGroup;
    private ScrollView mScrollView;
    private ImageButton mSimilarCardsButton;
    private Button mTagsButton;
    private TextView mTagsLabel;
    private View mTextBlocksButton;
    private String mTitle;
    private ImageButton mTitleImage;
    private TextView mTitleView;
    private ViewGroup mTitlebar;
    private CardTopNode mTopNode;
    private ImageButton mUndoButton;
    private ImageButton mUpButton;
    private boolean mRestoreCardInvalid;
    private boolean mInEditMode;
    private String[] mFields;
    private boolean mCopyStickyFields;
    private int mPreviousCardIdx;
    private boolean mIsNewCard;
    private boolean mILGotoCloze;
    private boolean mIsPlayCard;
    private boolean mDirectQuit;
    private boolean mNewClozeCardsAdded;
    private boolean mHasClozeAssistantChanges;
    private HashMap<String, String> mClozeContentIdxMap;
    private boolean mLargeWidth;
    private boolean[] mEnforceFieldToBeTwin;
    private WebView[] mPreview;
    final Handler mHandler;
    private Runnable mAccentTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CardEditPage", "onCreate.start");
        super.onCreate(savedInstanceState);

        final Intent intent;

        {
            // requestWindowFeature must run before setContentView, or Android throws
            // AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Tools.configOrientationChange(this); //before setContentView
            setContentView(R.layout.card_edit_page);

            mDisplayOrientation = getResources().getConfiguration().orientation;

            mContext = this;
            mActivity = this;
            mOnDismissListener = this;
            mCardEditPage = this;

            intent = getIntent();

            mCardIdx = intent.getIntExtra("cardIdx", 0);
            mTitle = intent.getStringExtra("title");

            mRestoreIdx   = intent.getIntExtra("restoreIdx", 0);
            mIsWizardGenerated = intent.getBooleanExtra("isWizardGenerated", false);
            mPreviousCardIdx = intent.getIntExtra("previousCardIdx", 2000000000);
            mIsNewCard = intent.getBooleanExtra("isNewCard", false);
            mILGotoCloze = intent.getBooleanExtra("IL2Cloze", false);
            mIsPlayCard = intent.getBooleanExtra("isPlayCard", false);
            mDefFields = intent.getStringArrayExtra("fields");

            mIsTotalFitness = intent.getBooleanExtra("TotalFitness", false);

            mFilterText = intent.getStringExtra("filterText");
            mOrderBy = intent.getStringExtra("orderBy");
            mFilterPos = intent.getIntExtra("filterPos", 0);
            mFilterMaxPos = intent.getIntExtra("filterMaxPos", -1);
            // When the extra is absent, mCardMode keeps the value it already holds.
            mCardMode = intent.getIntExtra("cardMode", mCardMode);

            mSearchPatternText = intent.getStringExtra("searchPattern");
            // Only new cards start by copying sticky fields.
            mCopyStickyFields = mIsNewCard;

            // Logging is wrapped so that a failure in it is reported instead of ending onCreate.
            try {
                Tools.logProg("CardEditPage.onCreate");
                Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode + ", cardIndex: " + mCardIdx + ", title:" + mTitle + ", restoreIndex:" + mRestoreIdx);
                Tools.logProg("isWizardGenerated: " + mIsWizardGenerated + ", previousCardIndex:" + mPreviousCardIdx + ", isNewCard:" + mIsNewCard + ", cardMode:" + mCardMode);
                if (mDefFields!=null) {
                    Tools.logProg("defFields: " + Tools.concatStringsCheckNulls(mDefFields, "+++"));
                }
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
            }
        }

        mDatabase = _ItemListPage.sDatabase;
        // The page reuses the database and top node held statically by _ItemListPage. When they
        // are absent, both are rebuilt here and stored back so that later pages share them.
        if ((mTopNode = _ItemListPage.sTopNode)==null) {
            try {
                mDatabase = new CardDatabase(this);
                mTopNode = new CardTopNode(mDatabase, null, "Database", false);
                mTopNode.setContext(this);
                FileIo.mTopNode = mTopNode;
                // The node database is read only when no async job is running. Otherwise the
                // rebuilt top node is left unread.
                if (!Settings.sAsyncRunning) {
                    mTopNode.readFromNodeDatabase();
                }
                _ItemListPage.sTopNode = mTopNode;
                _ItemListPage.sDatabase = mDatabase;
                Settings.readSettingsFromContext(getApplication());
                Tools.isLargeScreenWidth(this);
                // This throw is caught just below. The top node and database have already been
                // rebuilt and published to _ItemListPage, so the exception only reports that this
                // page started without a shared top node, and onCreate then carries on.
                throw new Exception("CardEditPage.onCreate: mTopNode==null");
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
            }
        }

        // This is reached when the shared database was null and no new one was made, for example
        // because the CardDatabase constructor threw above. The page reports the problem and
        // closes, since nothing below can work without a database.
        if (mDatabase==null) {
            try {
                throw new Exception("CardEditPage.onCreate: mDatabase==null");
            } catch (Exception ex) {
                Tools.handleException(mContext, mHandler, ex);
                finish();
                return;
            }
        }

        {
            Tools.isLargeScreenWidth(mActivity);
            mTopNode.mWidthDivider = 3;
            mTopNode.setIsPortrait(Tools.sIsPortrait);

            {
                long randSeed = Card.randSeed;
                // The new seed is (nanoTime << k) ^ oldSeed, because << binds tighter than ^. The
                // shift k comes from bits 6 to 10 of the old seed, so it is 0 to 31. For example,
                // if (oldSeed >> 6) & 0x1f is 3, nanoTime is shifted left by 3 before the XOR.
                Card.randSeed = System.nanoTime()<<(int)((randSeed>>6)&0x1f)^randSeed;
            }
            mCartoonTexts = getResources().getTextArray(Settings.notExpertMode ? R.array.edit_cartoons : R.array.edit_expert_cartoons);

            // These six arrays run in parallel: index i refers to the same field slot, 0 to 7, in
            // each of them.
            mFieldGroupIds = new int [8];
            mFieldNameIds = new int [8];
            mFieldEditIds = new int [8];

            mFieldGroups = new ViewGroup [8];
            mFieldLabels = new TextView [8];
            mFieldEdits = new EditText [8];

            mPeerButtons = new Button [4];

            {
                mFieldGroupIds[0] = R.id.edit1_group;
                mFieldGroupIds[1] = R.id.edit2_group;
                mFieldGroupIds[2] = R.id.edit3_group;
                mFieldGroupIds[3] = R.id.edit4_group;
                mFieldGroupIds[4] = R.id.edit5_group;
                mFieldGroupIds[5] = R.id.edit6_group;
                mFieldGroupIds[6] = R.id.edit7_group;
                mFieldGroupIds[7] = R.id.edit8_group;

                mFieldNameIds[0] = R.id.head1_label;
                mFieldNameIds[1] = R.id.head2_label;
                mFieldNameIds[2] = R.id.head3_label;
                mFieldNameIds[3] = R.id.head4_label;
                mFieldNameIds[4] = R.id.head5_label;
                mFieldNameIds[5] = R.id.head6_label;
                mFieldNameIds[6] = R.id.head7_label;
                mFieldNameIds[7] = R.id.head8_label;

                mFieldEditIds[0] = R.id.field1_edit;
                mFieldEditIds[1] = R.id.field2_edit;
                mFieldEditIds[2] = R.id.field3_edit;
                mFieldEditIds[3] = R.id.field4_edit;
                mFieldEditIds[4] = R.id.field5_edit;
                mFieldEditIds[5] = R.id.field6_edit;
                mFieldEditIds[6] = R.id.field7_edit;
                mFieldEditIds[7] = R.id.field8_edit;
            }

            {
                Tools.initColorScheme(mContext);
                mEditsGroup = (ViewGroup)findViewById(R.id.left_over);

                // All eight group, label and edit ids must exist in card_edit_page. A missing one
                // makes findViewById return null, and the next call on it throws.
                for (int i=0; i<8; ++i) {
                    mFieldGroups[i] = (ViewGroup)mEditsGroup.findViewById(mFieldGroupIds[i]);
                    mFieldLabels[i] = (TextView)mFieldGroups[i].findViewById(mFieldNameIds[i]);
                    mFieldLabels[i].setOnClickListener(this);
                    // Labels get tags -1 to -8 and edits get tags 1 to 8. The sign tells a label
                    // from an edit, zero is never used, and the slot is -tag-1 for a label or
                    // tag-1 for an edit.
                    mFieldLabels[i].setTag(-i-1);

                    mFieldEdits[i] = (EditText)mFieldGroups[i].findViewById(mFieldEditIds[i]);
                    mFieldEdits[i].setOnFocusChangeListener(this);
                    mFieldEdits[i].setTag(i+1);
                    mFieldEdits[i].addTextChangedListener(new NewInputTextWatcher());
                    mFieldEdits[i].setOnClickListener(this);
                    mFieldEdits[i].setOnTouchListener(this);
                    mFieldEdits[i].setOnKeyListener(this);

                    Tools.setEditTextBg(mFieldEdits[i]);

                    if (mIsTotalFitness) {
                        mFieldEdits[i].setBackgroundResource(R.drawable.none);
                        mFieldEdits[i].setTextColor(mContext.getResources().getColorStateList(R.color.edit_text_color));
                    }

                    mFieldLabels[i].setTextColor(getResources().getColorStateList(Tools.sIsBlackOnWhite ? R.color.edit_text_color_dark : R.color.edit_text_color));
                }
                // The text size is read from the first edit only, so all eight edits are expected
                // to share one size.
                mEditTextSize = mFieldEdits[0].getTextSize();

                mDownButton = (ImageButton)findViewById(R.id.down_button);
                mUpButton   = (ImageButton)findViewById(R.id.up_button);
                mDownButton.setOnLongClickListener(this);
                mUpButton.setOnLongClickListener(this);
                mOrderButton = (ImageButton)findViewById(R.id.order_button);

                mAnswerModeButton = (Button)findViewById(R.id.answer_mode_button);
                // The learning level button comes from a different view id in expert mode than in
                // other modes.
                mLearningLevelButton = (ImageButton)findViewById(Settings.isExpertMode ? R.id.learning_level_button : R.id.learning_level_button_2);
                mBookmarkedButton = (ImageButton)findViewById(R.id.bookmark_button);

                mPeerButtons[0] = (Button)mEditsGroup.findViewById(R.id.peer_1_button);
                mPeerButtons[1] = (Button)mEditsGroup.findViewById(R.id.peer_2_button);
                mPeerButtons[2] = (Button)mEditsGroup.findViewById(R.id.peer_3_button);
                mPeerButtons[3] = (Button)mEditsGroup.findViewById(R.id.peer_4_button);

                for (Button peerButton : mPeerButtons) {
                    peerButton.setBackgroundResource(Tools.sButtonColorId);
                }

                mPageGroup = (LinearLayout)findViewById(R.id.page);
                mPageGroup.setBackgroundColor(Tools.sPageColors[0]);

                // A ViewStub can be inflated only once, because it removes itself from its parent.
                // Each stub here is therefore inflated exactly once per onCreate.
                mTitlebar = (ViewGroup)((ViewStub)findViewById(R.id.titlebar_stub)).inflate();
                mTitlebar.setBackgroundColor(Tools.sBarColorBg);
                mTitleImage = (ImageButton)mTitlebar.findViewById(R.id.title_image);

                mTitleImage.setOnLongClickListener(this);
                mTitleImage.setOnClickListener(this);
                mTitleImage.setOnTouchListener(this);

                mTitleView = (TextView)mTitlebar.findViewById(R.id.title_view);
                mRelGroup = (RelativeLayout)findViewById(R.id.rel_group);
                mRelGroup.setOnTouchListener(this);
                mScrollView = (ScrollView)findViewById(R.id.scroll_view);
                mScrollView.setOnTouchListener(this);
                mNodeButton = (Button)mTitlebar.findViewById(R.id.node_button);
                mNodeButton.setOnLongClickListener(this);

                mSearchButton = (ImageButton)mTitlebar.findViewById(R.id.search_button);
                mLookupButton = (ImageButton)mTitlebar.findViewById(R.id.lookup_button);
                mSearchButton.setOnLongClickListener(this);
                mHelpButton = mTitlebar.findViewById(R.id.help_button);
                if (Settings.sMoveCtxHelp) {
                    mHelpButton.setVisibility(View.GONE);
                }
                mMoreMenuButton = (ImageButton)mTitlebar.findViewById(R.id.more_menu_button);
                mLookupButton.setOnLongClickListener(this);

                ViewGroup titlebarExtra = (ViewGroup)((ViewStub)mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();
                mUndoButton = (ImageButton)titlebarExtra.findViewById(R.id.undo_button);
                mUndoButton.setVisibility(View.VISIBLE);
                mRedoButton = (ImageButton)titlebarExtra.findViewById(R.id.redo_button);

                mTagsLabel = (TextView)findViewById(R.id.tags_label);
                mTagsButton = (Button)findViewById(R.id.tags_button);
                if (Settings.isExpertMode) {
                    mTagsLabel.setVisibility(View.VISIBLE);
                    mTagsButton.setVisibility(View.VISIBLE);
                }

                mAddFamilyButton = (ImageButton)findViewById(R.id.add_family_button);
                mSimilarCardsButton = (ImageButton)findViewById(R.id.similar_cards_button);
                mSimilarCardsButton.setOnLongClickListener(this);
                if (Settings.isExpertMode) {
                    mSimilarCardsButton.setVisibility(View.VISIBLE);
                }
                mPeerLabel = (TextView)findViewById(R.id.peer_label);
                if (Settings.isExpertMode) {
                    mPeerLabel.setOnLongClickListener(this);
                }
                mPeerMoreButton = (ImageButton)findViewById(R.id.peer_more_button);

                mAddFamilyButton.setBackgroundResource(Tools.sButtonColorId);
                mSimilarCardsButton.setBackgroundResource(Tools.sButtonColorId);
                mPeerMoreButton.setBackgroundResource(Tools.sButtonColorId);

                if (Settings.notExpertMode && !mIsTotalFitness) {
                    mEditHintsGroup = (ViewGroup)findViewById(R.id.edit_hints_group);
                    mEditHintsGroup.setVisibility(View.VISIBLE);
                    mEditHintsCheckbox = (CheckBox)findViewById(R.id.edit_hints_checkbox);
                    mEditHintsCheckbox.setChecked(Settings.testInitialContextHelpFlag(24));
                }

                if (Settings.isExpertMode) {
                    // The null check keeps the overlay stub from being inflated a second time.
                    if (mNavigateOverlayGroup==null) {
                        mNavigateOverlayGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_navigate_overlay)).inflate();
                        mCardSwitchButton = (Button)mNavigateOverlayGroup.findViewById(R.id.card_switch_button);
                        mAddCardButton = (ImageButton)mNavigateOverlayGroup.findViewById(R.id.add_card_button);
                        mNextCardButton = (Button)mNavigateOverlayGroup.findViewById(R.id.next_card_button);
                        mCardSwitchButton.setOnLongClickListener(this);
                        mCardSwitchButton.setOnTouchListener(this);
                        mDoneButton = (ImageButton)mNavigateOverlayGroup.findViewById(R.id.done_button);
                        mDoneButton.setOnLongClickListener(this);
                    }
                    // Of the two navigation buttons, a new card shows the next-card button and an
                    // existing card shows the switch button.
                    if (mIsNewCard) {
                        mNextCardButton.setVisibility(View.VISIBLE);
                    } else {
                        mCardSwitchButton.setVisibility(View.VISIBLE);
                    }
                    // Without a filter, the switch button is hidden again whatever was set above,
                    // and the add button shows only for existing cards.
                    if (mFilterText==null) {
                        mCardSwitchButton.setVisibility(View.GONE);
                        mAddCardButton.setVisibility(mIsNewCard ? View.GONE : View.VISIBLE);
                    } else {
                        mDoneButton.setImageResource(R.drawable.fab_edit_learn);
                    }
                    // Total fitness mode hides the done button in every case.
                    mDoneButton.setVisibility(mIsTotalFitness ? View.GONE : View.VISIBLE);
                }

                // Left-side icons need all three flags at once: the setting, landscape orientation
                // and text buttons enabled. This choice selects the voice and cloze button
                // backgrounds below.
                mShowIconsOnLeft = Settings.sLandscapeTextButtons && Tools.sIsLandscape && Tools.sEnableTextButtons;
                mFunctionsGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_text)).inflate();
                mFunctionsGroup.setBackgroundColor(Tools.sBarColorBg);
                mTextBlocksButton = mFunctionsGroup.findViewById(R.id.text_blocks_button);
                mAddSymbolButton = mFunctionsGroup.findViewById(R.id.add_symbol_button);
                mBufferButton = mFunctionsGroup.findViewById(R.id.buffer_button);
                mClozeAssistantButton = mFunctionsGroup.findViewById(R.id.cloze_assistant_button);
                mAddStyleButton = mFunctionsGroup.findViewById(R.id.add_style_button);
                mAddMediaButton = mFunctionsGroup.findViewById(R.id.add_media_button);
                mAddVoiceButton = mFunctionsGroup.findViewById(R.id.add_voice_button);
                mSwapButton = mFunctionsGroup.findViewById(R.id.swap_button);
                mMoreButton = mFunctionsGroup.findViewById(R.id.more_button);

                // In non-expert mode these lookups replace the text-function references taken from
                // mFunctionsGroup with the copies in the bottom group. The listeners and
                // backgrounds set below must come after this block so that they attach to the
                // buttons actually used.
                if (Settings.notExpertMode) {
                    mBottomGroup = (ViewGroup)((ViewStub)findViewById(R.id.card_edit_stub_bottom_group)).inflate();
                    Tools.revertOrderIfNeeded(mBottomGroup);
                    mOkButton = mBottomGroup.findViewById(R.id.ok_button);
                    mDiscardButton = mBottomGroup.findViewById(R.id.cancel_button);
                    mCreateNewButton = (ImageButton)mBottomGroup.findViewById(R.id.create_new_button);
                    mCreateNextButton = (Button)mBottomGroup.findViewById(R.id.create_next_button);
                    mTextBlocksButton = mBottomGroup.findViewById(R.id.text_blocks_button);
                    mAddSymbolButton = mBottomGroup.findViewById(R.id.add_symbol_button);
                    mAddStyleButton = mBottomGroup.findViewById(R.id.add_style_button);
                    mAddMediaButton = mBottomGroup.findViewById(R.id.add_media_button);
                    mAddVoiceButton = mBottomGroup.findViewById(R.id.add_voice_button);
                    mClozeAssistantButton = mBottomGroup.findViewById(R.id.cloze_assistant_button);

                    mOkButton.setBackgroundResource(Tools.sButtonColorId);
                    mDiscardButton.setBackgroundResource(Tools.sButtonColorId);
                    mCreateNewButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
                    mCreateNextButton.setBackgroundResource(Tools.sDarkButtonColorIds[2]);
                    mCreateNextButton.setVisibility(mIsNewCard ? View.VISIBLE : View.GONE);
                    mTitleImage.setImageResource(R.drawable.ic_tab_edit);
                }

                mTextBlocksButton.setOnClickListener(this);
                mAddSymbolButton.setOnClickListener(this);
                mAddSymbolButton.setOnLongClickListener(this);
                if (Settings.isExpertMode) {
                    mAddSymbolButton.setOnTouchListener(this);
                }
                mAddStyleButton.setOnLongClickListener(this);

                mAddVoiceButton.setVisibility(View.VISIBLE);
                mAddVoiceButton.setBackgroundResource(Settings.isExpertMode ? (mShowIconsOnLeft ? R.drawable.w_black_left_line_button : R.drawable.bottom_button) : Tools.sButtonColorId);

                mAddVoiceButton.setOnLongClickListener(this);
                mClozeAssistantButton.setOnLongClickListener(this);
                mClozeAssistantButton.setBackgroundResource(Settings.isExpertMode ? (mShowIconsOnLeft ? R.drawable.w_black_left_line_button : R.drawable.bottom_button) : Tools.sButtonColorId);

                if (mIsTotalFitness) {
                    setFitnessMode(true);
                    showFitnessStat();
                }

                // && binds tighter than ||, so this reads as (cartoon mode, flag 99 and not
                // expert) or (fewer than 100 days past the reference, flag 106 and expert mode).
                // Either branch also needs a screen taller than 2.5 inches and a tour step of at
                // least 15.
                if ((inCartoonMode() && Settings.testInitialContextHelpFlag(99) && Settings.notExpertMode
                      || Settings.sUniqueDaysUsed<Settings.sSmileyManUniqueDaysRef+100
                        && Settings.testInitialContextHelpFlag(106) && Settings.isExpertMode)
                 && Tools.sScreenHeightInInch>2.5f && Settings.sTourStep>=15
                ) {
                    initBubbleGroup(null);
                }
                // With the bubble group needing step 15 or more, tour steps 13 and 14 get neither
                // the bubble group nor this delayed accent task.
                if (Settings.sTourStep<13) {
                    mHandler.postDelayed(mAccentTask, 100);
                }

                if (Tools.sIsTablet || Tools.sIsLandscape) {
                    if (Tools.sScreenWidthInInch>4) {
                        mPreviewGroup = (ViewGroup)((ViewStub)findViewById(R.id.preview_stub_side)).inflate();
                        mPreview[0] = (WebView)mPreviewGroup.findViewById(R.id.edit_preview_back);
                        mPreview[0].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        mPreview[0].setBackgroundColor(0x00000000); // transparency
                        mPreview[0].getSettings().setAllowFileAccess(true);
                        WebSettings settings = mPreview[0].getSettings();
                        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);

                        settings.setJavaScriptEnabled(true);
                        mPreview[0].setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                        // Media in the preview may start without a tap from the user.
                        settings.setMediaPlaybackRequiresUserGesture(false);
                    }
                }
                setButtonVisibility(true);

                // Peer and family buttons stay enabled only for card mode 0, a missing title, or
                // one of the two default page titles. Any other titled mode disables them.
                if (mCardMode==0 || mTitle==null || mTitle.equals(getString(R.string.card_edit_page)) || mTitle.equals(getString(R.string.add_card_button))) {
                    if (mTitle==null) {
                        try {
                            // The throw and catch only report the missing title. The title is then
                            // set to an empty string so that later uses of it do not hit null.
                            throw new Exception("mTitle == null");
                        } catch (Exception ex) {
                            mTitle = "";
                            Tools.handleException(mContext, mHandler, ex);
                        }
                    }
                } else {
                    // NUM_LINK_BUTTONS must not exceed the four entries of mPeerButtons, or this
                    // loop throws ArrayIndexOutOfBoundsException.
                    for (int i=0; i<NUM_LINK_BUTTONS; ++i) {
                        mPeerButtons[i].setEnabled(false);
                    }
                    mPeerMoreButton.setEnabled(false);
                    mAddFamilyButton.setEnabled(false);
                }
            }

            mLargeWidth = Tools.isLargeScreenWidth(mActivity);
            // Restored state overrides the intent values read above. Keys read without a default
            // come back as 0 when missing, so filterMaxPos becomes 0 here even though the intent
            // default was -1.
            if (savedInstanceState!=null) {
                mRestoreCardInvalid = savedInstanceState.getBoolean("restoreCardInvalid", true);
                mSelStart   = savedInstanceState.getInt("selStart", 0);
                mSelEnd     = savedInstanceState.getInt("selEnd", 0);
                mSelIdx     = savedInstanceState.getInt("selIdx", 0);
                mPhotoIdx   = savedInstanceState.getInt("photoIdx", -1);
                mAudioIdx   = savedInstanceState.getInt("audioIdx", -1);
                mFileName   = savedInstanceState.getString("filename");
                mFields     = savedInstanceState.getStringArray("fields");
                mComCode    = savedInstanceState.getInt("commandCode");
                mComStage   = savedInstanceState.getInt("commandStage");
                mBottomExtraGroupVisibleId = savedInstanceState.getInt("bottomExtraGroupVisibleId");
                mFilterPos  = savedInstanceState.getInt("filterPos");
                mFilterMaxPos = savedInstanceState.getInt("filterMaxPos");
                mInEditMode = savedInstanceState.getBoolean("inEditMode");
                mHasClozeAssistantChanges = savedInstanceState.getBoolean("hasClozeAssistantChanges");
                // A restored page must not copy sticky fields again, even when it was opened as a
                // new card.
                mCopyStickyFields = false;
                String [] clozeContentStrings = savedInstanceState.getStringArray("clozeContents");
                String [] clozeContentIdxStrings = savedInstanceState.getStringArray("clozeCardIdxs");
                mDirectQuit = savedInstanceState.getBoolean("directQuit", false);
                mNewClozeCardsAdded = savedInstanceState.getBoolean("newClozeCardsAdded", false);
                if (clozeContentStrings!=null) {
                    // The capacity of 1.5 times the entry count keeps the map under the 0.75 load
                    // factor. For example, 10 entries give 15, which rounds up to 16 with a
                    // threshold of 12, so no rehash happens while filling.
                    mClozeContentIdxMap = new HashMap<>(clozeContentStrings.length*3/2);
                    // Filling runs from the last entry to the first, so for a duplicate content
                    // string the lowest index wins. clozeCardIdxs must be at least as long as
                    // clozeContents.
                    for (int i=clozeContentStrings.length-1; i>=0; --i) {
                        mClozeContentIdxMap.put(clozeContentStrings[i], clozeContentIdxStrings[i]);
                    }
                }

                mEnforceFieldToBeTwin = savedInstanceState.getBooleanArray("enforceFieldToBeTwin");

                // The empty default also stands in for a null value, so the isEmpty checks never
                // see null.
                String undoList = savedInstanceState.getString("undoList", "");
                String redoList = savedInstanceState.getString("redoList", "");
                if (!undoList.isEmpty()) {
                    restoreUndoList(undoList);
                }
                if (!redoList.isEmpty()) {
                    restoreRedoList(redoList);
                }

                // After a restore, the saved pattern text replaces the one from the intent. When
                // none was saved, the empty default means no pattern is compiled.
                mSearchPatternText = savedInstanceState.getString("searchPatternText", "");
                if (mFields!=null) {
                    Log.d("CardEditPage", "FieldsOC: " + Tools.concatStringsCheckNulls(mFields, "+++"));
                }
            }
            if (mSearchPatternText!=null && !mSearchPatternText.isEmpty()) {
                // Pattern.compile throws PatternSyntaxException for invalid text, and nothing here
                // catches it.
                mSearchPattern = Pattern.compile(mSearchPatternText);
            }

            mEditsGroup.setOnTouchListener(this);

            // Only when the caller asks for the keyboard does the first field take focus.
            // Otherwise the soft keyboard starts hidden.
            if (intent.getBooleanExtra("enableKeyboard", false)) {
                mFieldEdits[0].requestFocus();
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            {
                TextView saveHint = (TextView)findViewById(R.id.save_hint);
                saveHint.setVisibility(View.GONE);
            }
        }

    }

}
