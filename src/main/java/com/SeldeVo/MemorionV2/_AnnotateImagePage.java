package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class _AnnotateImagePage extends MemoActivity implements
    View.OnClickListener,
    View.OnLongClickListener,
    DialogInterface.OnDismissListener,
    View.OnTouchListener
{

  private static boolean[] sHideQuickStart;
  static int[] sUpdates = {0, 0, 0};

  final String TAG = _AnnotateImagePage.class.getSimpleName();

  // activity results
  final int AR_FILE_SELECTOR = 0,
      AR_INSERT_TEXT = 1;

  //  widgets
  private ImageButton
      mMoreMenuButton,
      mZoomSelectionButton,
      mUndoButton,
      mRedoButton,
      mAddImageButton,
      mDayNightButton,
      mTitleImage;

  private Button
      mColorButton,
      mFontSizeButton,
      mLineButton,
      mShapeButton,
      mIconButton,
      mOrderButton,
      mClozeButton,
      mCloneButton,
      mVisibilityModeButton,
      mAddButton;

  private ViewGroup
      mTitlebar,
      mFunctionsGroup;

  private AnnotateImage mAnnotateImage;

  private ImageButton mImageView;

  private DialogInterface.OnDismissListener mOnDismissListener;


  private String mText = "";

  // keep track of original text when opening edit page
  private String mOrgText = "";

  private String mPath = "";

  private int mImageType = 0; // 0: annotate images; 1: occlusion cards, 2: mind map memo

  private int mComCode;
  private int mComStage;
  private final String RECOVER_START = "ReCoverStart";
  private final int MIN_ITEMS_TO_ZOOM = 6;

  private int mAutoClozeOperation = 0, mAutoClozeIdx = -1;
  private Boolean mOrderToastShown = false;

  private float mTargetZoomPos = 0, mFirstTargetZoomPos = -1, mCurrZoomPos = 0;


  private int mAddAnnotationType = -1;

  private boolean mMultiSelectProcessed = false, mCloneProcessed = false;

  private boolean mEnableContextHelp = false;
  private boolean mHasEmptyAnnotationStartUp = false;

  // navigation help, blinking help panel
  private Handler mHandler = new Handler();
  private boolean mBlinkHelpPanel = false;

  private float mPinchFontSizeSc = 1;

  boolean mHasPresetImage = false;


  private boolean mClozesHaveChanged = false;

  private boolean mIsClozeable = false;

  private int mLayoutType = 0;
  private boolean mIsZoomedOut = false;
  private float[][] mZoomRange = null;


  private boolean mHasPinchGesture = false;
  private long mTapInterval = 10000, mLastTapTime = 0;
  private long DELAY_TO_ZOOM = 300;
  private boolean mIsFirstTouchDownOnItem = false; // first touch is on annotate item


  private boolean mZoomIsVisible = false;

  private int[] mLastPosSc = null;

  long mLastRunnableStart = 0;


  private Runnable mRunnable = null;

  private final float ZOOM_STEPS_SIZE = .1f;

  // applies the line properties chosen in the dialog to the current item
  public Runnable runnablePropsPerItem = new Runnable() {
    @Override
    public void run() {
      AnnotateImage image = mAnnotateImage;
      // A property is applied only where its dialog checkbox was ticked. The chosen index picks an
      // entry from the resource array, and only that entry's first character is passed on.
      if (Alerts.sCheckedResults[0])
        image.setThisLineWidth(getResources()
            .getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResults[0]].charAt(0));
      if (Alerts.sCheckedResults[1])
        image.setThisBorderWidth(getResources()
            .getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResults[1]].charAt(0));
      if (Alerts.sCheckedResults[2])
        image.setThisArrowStart(getResources()
            .getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResults[2]].charAt(0));
      if (Alerts.sCheckedResults[3])
        image.setThisArrowEnd(getResources()
            .getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResults[3]].charAt(0));
      if (Alerts.sCheckedResults[4])
        image.setThisLineType(getResources()
            .getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResults[4]].charAt(0));
      // Index 5 is passed on as the raw selected value, not looked up in a resource array.
      if (Alerts.sCheckedResults[5])
        image.setThisLineParam(Alerts.sIntResults[5]);
      updateImageView();
    }
  };

  // applies the line properties chosen in the dialog as common defaults
  public Runnable runnablePropsCommon = new Runnable() {
    @Override
    public void run() {
      AnnotateImage image = mAnnotateImage;
      // The same checkbox layout as runnablePropsPerItem, but it sets the defaults. Index 5 is not
      // read here.
      if (Alerts.sCheckedResults[0])
        image.setLineWidth(getResources()
            .getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResults[0]].charAt(0));
      if (Alerts.sCheckedResults[1])
        image.setBorderWidth(getResources()
            .getStringArray(R.array.annotate_border_width_values)[Alerts.sIntResults[1]].charAt(0));
      if (Alerts.sCheckedResults[2])
        image.setArrowStart(getResources()
            .getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResults[2]].charAt(0));
      if (Alerts.sCheckedResults[3])
        image.setArrowEnd(getResources()
            .getStringArray(R.array.annotate_arrow_values)[Alerts.sIntResults[3]].charAt(0));
      if (Alerts.sCheckedResults[4])
        image.setLineType(getResources()
            .getStringArray(R.array.annotate_line_type_values)[Alerts.sIntResults[4]].charAt(0));
      updateImageView();
    }
  };

  // more menu entries
  private CharSequence[] MORE_TEXTS = null;
  private final int MT_STYLE = 0,
      MT_LAYOUT = 1,
      MT_WIDTH = 2,
      MT_WIDTH2 = 3,
      MT_DAY_NIGHT = 4,
      MT_CROP = 5,
      MT_VM_BOTH = 6,
      MT_VM_ANSWER = 7,
      MT_MANAGE_COMMONS = 8;
  private int[] mMtViewIds = null;

  // blinking accent on the control the user should use next
  private Handler mAccentHandler = new Handler();
  private boolean mAccentToggle = false;

  private Runnable mUpdateTimeTask = new Runnable() {
    @Override
    public void run() {
      // The hints are checked in priority order. No image file comes first (annotation and
      // occlusion only), then no items, then the help panel. Only the first match blinks.
      if ((mImageType == 0 || mImageType == 1) && !mAnnotateImage.mFilenameSet) {
        mAddImageButton.setBackgroundResource(mAccentToggle ?
            Tools.sButtonAccentColorId : R.drawable.ic_transparent);
      } else if (!mAnnotateImage.hasItems()) {
        mAddButton.setBackgroundResource(mAccentToggle ?
            Tools.sButtonAccentColorId : R.drawable.ic_transparent);
      } else if (mBlinkHelpPanel) {
        mBubbleGroup.setBackgroundResource(mAccentToggle ?
            R.drawable.ic_info_bulb_cross_accent : R.drawable.ic_info_bulb_cross);
        AnnotateImage image = mAnnotateImage;
        if (image.mCurrResultBitmap != null) {
          try {
            if (mAccentToggle) {
              // The framed bitmap is built once and then reused on every accent phase. The copy
              // must be mutable because a Canvas cannot draw into an immutable bitmap.
              if (image.mCurrResultAccentBitmap == null) {
                // frame the image area on a copy of the current result
                image.mCurrResultAccentBitmap = mAnnotateImage.mCurrResultBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(image.mCurrResultAccentBitmap);
                Paint paint = new Paint();
                // The frame is half-transparent grey and 5 dip wide. It is drawn around the image
                // area given by imX, imY, imX2 and imY2.
                paint.setColor(Color.argb(128, 128, 128, 128));
                paint.setStrokeWidth(image.dip * 5);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(new Rect(image.imX, image.imY, image.imX2, image.imY2), paint);
              }
              mImageView.setImageBitmap(image.mCurrResultAccentBitmap);
            } else {
              mImageView.setImageBitmap(image.mCurrResultBitmap);
            }
          } catch (Exception e) {
            Tools.handleException(e);
          }
        }
      }
      mAccentToggle = !mAccentToggle;
      // The accent phase stays up for 300 ms and the plain phase for 1000 ms. After a run draws
      // the accent, the toggle flips to false, which picks the short delay. The task keeps
      // reposting itself until it is removed from mAccentHandler.
      mAccentHandler.postDelayed(this, mAccentToggle ? 1000 : 300);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.annotate_image_page);

    mOnDismissListener = this;

    Tools.isLargeScreenWidth(mActivity);

    // Settings are read only when they have not been loaded yet, which is detected by mSdPath
    // being null.
    if (Settings.mSdPath == null)
      Settings.readSettingsFromContext(this);

    Intent i = getIntent();

    // 0 is annotation, 1 is occlusion and 2 is mind map. This value decides which buttons, title
    // and hints appear below.
    mImageType = i.getIntExtra("imageType", 0);

    mText = getIntent().getStringExtra("text");

    mPath = getIntent().getStringExtra("path");

    mIsClozeable = getIntent().getBooleanExtra("isClozeable", false);

    String undoList = "";
    String redoList = "";
    // Saved state overrides the intent extras. The saved text comes from rebuildInit(), so edits
    // made before recreation are kept.
    if (savedInstanceState != null){
      mText = savedInstanceState.getString("text", "");
      mPath = savedInstanceState.getString("path", "");
      undoList = savedInstanceState.getString("undoList", "");
      redoList = savedInstanceState.getString("redoList", "");
      mAddAnnotationType = savedInstanceState.getInt("addAnnotationType", -1);
      mClozesHaveChanged = savedInstanceState.getBoolean("clozesHaveChanged", false);
    }

    // A null text means a new memo. mOrgText is captured before any "-im:" prefix is added, so it
    // holds the text as passed in.
    if (mText == null) // new
      mText = "";
    mOrgText = mText;
    mHasEmptyAnnotationStartUp = "".equals(mOrgText.trim());
    if ((mImageType == 0 || mImageType == 1) && Tools.isImageFileName(mText.trim())){
      mHasPresetImage = true;
    }

    // The prefix is added only when missing, so a text that already starts with "-im:" is left
    // unchanged.
    if (mHasPresetImage && !mText.startsWith("-im:")){
      mText = "-im:" + mText;
    }


    mAnnotateImage = new AnnotateImage(this, mText, mPath,
        Tools.sDm.density, mImageType
    );

    // Undo and redo lists are restored only after AnnotateImage has been built from the restored
    // text. An empty string means there was nothing to restore.
    if (!"".equals(undoList)){
      mAnnotateImage.restoreUndoList(undoList);
    }

    if (!"".equals(redoList)){
      mAnnotateImage.restoreRedoList(redoList);
    }

    // Set after construction, so the saved value overrides whatever the constructor chose.
    if (savedInstanceState != null){
      mAnnotateImage.mOrderEnabled = savedInstanceState.getBoolean("orderEnabled", false);
    }

    mAnnotateImage.mDefaultAnnotation = Settings.sDefaultAnnotation;

    /***********************************************************************
     * page
     */
    mPageGroup = (LinearLayout)findViewById(R.id.page);
    mPageGroup.setBackgroundColor(Tools.sPageColors[0]);
    /***********************************************************************
     * title bar
     */
    mTitlebar =
      (ViewGroup)((ViewStub)findViewById(R.id.titlebar_stub)).inflate();
    mTitlebar.setBackgroundColor(Tools.sBarColorBg);
    mTitleImage = (ImageButton)mTitlebar.findViewById(R.id.title_image);

    TextView titleView = (TextView)mTitlebar.findViewById(R.id.title_view);

    // The title follows the image type, and any value other than 0 or 1 shows the mind map title.
    titleView.setText(mImageType == 0 ? "Annotation Edit" :
      (mImageType == 1 ? "Occlusion Edit" : "MindMap Edit"));

    ViewGroup extraGroup = (ViewGroup) ((ViewStub)mTitlebar.findViewById(R.id.titlebar_extra_stub)).inflate();
    mUndoButton = (ImageButton)extraGroup.findViewById(R.id.undo_button);
    mUndoButton.setVisibility(View.VISIBLE);
    mRedoButton = (ImageButton)extraGroup.findViewById(R.id.redo_button);
    mAddImageButton = (ImageButton)extraGroup.findViewById(R.id.add_image_button);
    // The add-image button is only offered for annotation and occlusion. Mind maps have no base
    // image.
    if (mImageType == 0 || mImageType == 1)
      mAddImageButton.setVisibility(View.VISIBLE);
    mDayNightButton = (ImageButton)extraGroup.findViewById(R.id.day_night_button);
    mDayNightButton.setVisibility(View.VISIBLE);
    mDayNightButton.setImageResource( R.drawable.ic_button_day);

    mMoreMenuButton = (ImageButton)mTitlebar.findViewById(R.id.more_menu_button);

    mZoomSelectionButton = (ImageButton)findViewById(R.id.zoom_selection_right_button);

    mZoomSelectionButton.setOnTouchListener(this);

    mTitleImage.setOnLongClickListener(this);

    mTitleImage.setOnClickListener(this);

    /***********************************************************************
     * bottom buttons
     */

    mFunctionsGroup = (ViewGroup)
      ((ViewStub)findViewById(R.id.annotate_image_stub_bottom_group)).inflate();

    mFunctionsGroup.setBackgroundColor(Tools.sBarColorBg);

    mColorButton =
      (Button)mFunctionsGroup.findViewById(R.id.color_button);

    mFontSizeButton =
      (Button)mFunctionsGroup.findViewById(R.id.font_size_button);

    mLineButton =
        (Button)mFunctionsGroup.findViewById(R.id.line_props_button);

    mShapeButton =
        (Button)mFunctionsGroup.findViewById(R.id.shape_button);

    mIconButton =
        (Button)mFunctionsGroup.findViewById(R.id.icon_button);

    mOrderButton =
      (Button)mFunctionsGroup.findViewById(R.id.change_order_button);

    mClozeButton =
      (Button)mFunctionsGroup.findViewById(R.id.cloze_button);

    mCloneButton =
        (Button)mFunctionsGroup.findViewById(R.id.clone_button);

    mVisibilityModeButton =
      (Button)mFunctionsGroup.findViewById(R.id.visibility_mode_button);

    mAddButton =
      (Button)mFunctionsGroup.findViewById(R.id.add_button);

    mColorButton.setOnLongClickListener(this);

    mFontSizeButton.setOnLongClickListener(this);

    mLineButton.setOnLongClickListener(this);

    mShapeButton.setOnLongClickListener(this);

    mIconButton.setOnLongClickListener(this);

    // -1 means no annotation type was chosen. Otherwise the saved type indexes ANNOTATION_ICON_IDS
    // to restore the add button's icon.
    if (mAddAnnotationType != -1){
      mAddButton.setCompoundDrawablesWithIntrinsicBounds(0, AnnotateImage.ANNOTATION_ICON_IDS[mAddAnnotationType],0,0);
      mAddButton.setBackgroundResource(Tools.sButtonColorId);
    }

    if (mImageType == 0) {
      mAddButton.setOnLongClickListener(this);
    }

    // The clone button always starts hidden, whatever the image type.
    mCloneButton.setVisibility(View.GONE);

    /*
     *  change button visibility based on image type
     */
    // annotate mode unique
    if (mImageType == 0){
      // turn off icon button
      mIconButton.setVisibility(View.GONE);

      mZoomSelectionButton.setVisibility(View.GONE);

      mVisibilityModeButton.setVisibility(View.VISIBLE);

      mVisibilityModeButton.setText(
          mAnnotateImage.mVisibilityMode == 'b' ? "Q & A" :
          mAnnotateImage.mVisibilityMode == 'a' ? "A only" :
            "Q only");

    }

    // occlusion mode unique
    else if (mImageType == 1){
      // turn off font size, line and icon buttons
      mFontSizeButton.setVisibility(View.GONE);

      mLineButton.setVisibility(View.GONE);

      mIconButton.setVisibility(View.GONE);

      mZoomSelectionButton.setVisibility(View.GONE);

      mVisibilityModeButton.setVisibility(View.GONE);

      // hide advanced menu options
      if (Settings.notExpertMode)
        mMoreMenuButton.setVisibility(View.GONE);

      // In occlusion mode, long-clicking the cloze button is only wired up in expert mode.
      if (Settings.isExpertMode){
        mClozeButton.setOnLongClickListener(this);
      }
    }

    else if (mImageType == 2){
      // turn off add button
      mAddButton.setVisibility(View.GONE);

      // Mind maps use the zoom-selection button, which starts at state 0 and follows night mode.
      Tools.setZoomSelectIcon(mZoomSelectionButton, 0, mAnnotateImage.nightMode);
      mVisibilityModeButton.setVisibility(View.GONE);

      if (Settings.isExpertMode){
        mClozeButton.setOnLongClickListener(this);
      }
    }

    // The cloze button is shown only for clozeable text. Outside expert mode, the original text
    // must also already contain a "[c1::" cloze.
    if (!mIsClozeable || (Settings.notExpertMode && !mOrgText.contains("[c1::")))
      mClozeButton.setVisibility(View.GONE);

    updateButtonVisibility();

    // The order button is highlighted only while ordering is enabled. 0 removes the background.
    mOrderButton.setBackgroundResource(mAnnotateImage.mOrderEnabled?Tools.sButtonColorId:0);

    mAnnotateImage.recenterIfDragMapAndNeeded(true);


    /***********************************************************************
     * image
     */
    mImageView = (ImageButton)findViewById(R.id.image_view);

    mImageView.setOnTouchListener(this);

    /***********************************************************************
     * navigation help panel
     */
    initBubbleGroup();

    // offer to recover when the clipboard holds a recover code for this image type
       String ClipBoard = getIntent().getStringExtra("clipboard");
       // A recover code is "ReCoverStart" followed by one digit equal to the image type. For
       // example, type 1 needs the character '1', since 1 + '0' is '1'.
       if (ClipBoard != null && ClipBoard.startsWith(RECOVER_START) && ClipBoard.charAt(RECOVER_START.length()) == (mImageType + '0')){
         // mComCode is set before the dialog opens, so its answer can be matched to the recover
         // prompt.
         mComCode = 446;
         Alerts.threeButtons(this, this, R.string.annotate_recover, R.string.recover_button,
           R.string.empty_button,
           R.string.cancel_button);
       }

  }

  @Override
  public void onResume() {
    super.onResume();

    updateButtonVisibility();

    // The preset-image hint is shown only on the first resume. The flag is cleared right after, so
    // later resumes fall back to the general hint.
    if (mHasPresetImage) {

      updateBubbleGroup(true, mImageType == 0 ?
        R.string.hint_add_image_to_annotate_w_image_set :
          R.string.hint_add_image_to_occlude_w_image_set);
    } else {
      updateBubbleGroup(true);
    }

    mHasPresetImage = false;
  }

   @Override
   public void onPause() {
      super.onPause();

     clearBlinking();
   }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // The rebuilt text is saved rather than mText, because mText does not track edits made on the
    // image.
    outState.putString("text", mAnnotateImage.rebuildInit());

    outState.putString("path", mPath);

    outState.putString("undoList", mAnnotateImage.getUndoListString());

    outState.putString("redoList", mAnnotateImage.getRedoListString());

    outState.putInt("addAnnotationType", mAddAnnotationType);

    outState.putBoolean("orderEnabled", mAnnotateImage.mOrderEnabled);

    outState.putBoolean("clozesHaveChanged", mClozesHaveChanged);

    super.onSaveInstanceState(outState);
  }

   @Override
   public void onBackPressed() {

     // Back takes the same path as tapping the title image. It goes through onClick(int), not
     // straight to finish().
     onClick(R.id.title_image);
   }

  /**************************************************************************************************
   * event handling
   */
  @Override
  public void onClick(View v) {

    Tools.logProg("_AnnotateImagePage.onClick", this, v);

    int vId = v.getId();

    // Clicks are dispatched by view id. This lets onBackPressed reuse the handler without needing
    // a View.
    onClick(vId);
  }


}
